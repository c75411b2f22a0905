/*
 * Computes a personalized weighted PageRank seeded at the single vertex v and writes the result
 * into the vertex property named pg_rank_. Edge weights come from the edge property named weight_.
 * Each vertex's outgoing weight sum is computed once. Each iteration then pulls rank along reverse
 * edges, giving each edge a share equal to its weight over the source's weight sum. Current ranks
 * sit in an off-heap table next to those sums, and each iteration's results go to a separate
 * next-rank array before being copied back. Iteration stops when the summed absolute change is at
 * most tol or max_iter rounds have run, and the ranks are then copied out.
 */
package oracle.pgx.algorithms.legacy;

import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.Node;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.scalar.GmAtomicDouble;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDoubleArray;

import sun.misc.Unsafe;

/**
 * This is PGX algorithm named personalized_weighted_pagerank.
 * <p>
 * Original code:
 *
 * <pre>
 * {@code
 * procedure personalized_weighted_pagerank(
 *     graph G, node v,
 *     double e, double d, int max,
 *     edgeProp<double> weight,
 *     bool norm,
 *
 *     vertexProp<double> pg_rank
 * )
 * {
 *     double diff;
 *     int cnt = 0;
 *     // N is |V|
 *     double N = G.num_nodes();
 *
 *
 *     G.e_rev();
 *     diff = 0.0;
 *
 *     // initializing weight sum
 *     nodeProp<double> weight_sum(G) ;
 *     Foreach(n: G.nodes())
 *     {
 *         double sum_w = 0.0;
 *         Foreach(out: n.outEdges())
 *         {
 *             sum_w += out.weight ;
 *         }
 *         n.weight_sum = sum_w;
 *     }
 *
 *
 *     // initializing pagerank value
 *     nodeProp<double> I(G);
 *     Foreach(x:G.nodes())
 *         x.I = 0.0;
 *
 *     v.I = 1;
 *     // initializing pagerank value by personalized node
 *
 *
 *     // dangling vertex extra factor
 *     double dangling_factor=0.0;
 *     nodeProp<double> pg_rank_nxt(G); // each pagerank iter
 *
 *
 *     Do
 *     {
 *         dangling_factor=0.0;
 *         diff = 0.0;
 *
 *         if(norm)
 *         {
 *             dangling_factor = 0.0;
 *             double dangling_sum = 0.0;
 *
 *             // find sum of pageranks of all dangling nodes
 *             Foreach (t: G.nodes()) {
 *                 if(t.outDegree() == 0) {
 *                     dangling_sum += I[t]; // I[t] is the old pagerank
 *                 }
 *             }
 *             // I[t] ->	pageranks of previous iteration
 *
 *             // adding this to scale the pagerank
 *             dangling_factor = (d / N) * dangling_sum;
 *         }
 *
 *         Foreach (t: G.nodes())
 *         {
 *             double val1=0.0;
 *             double val2=0.0;
 *             double val=0.0;
 *
 *             if( t == v)
 *                 val1=(1.0-d);
 *             else
 *                 val1=0.0;
 *
 *             Foreach (w: t.inNbrs())
 *             {
 *
 *                 val2 += ( I[w] * w.weight) / (w.weight_sum) ;
 *             }
 *
 *             val2 = d * val2;
 *             val = (val1 + val2 + dangling_factor);
 *
 *             diff += | val - I[t]|;  // I[t] will have old PR value
 *             pg_rank_nxt[t] = val;
 *         }
 *
 *         // swaping the pg_rank and pg_rank_nxt
 *         Foreach (i: G.nodes())
 *             I[i]= pg_rank_nxt[i];
 *
 *         // incrementing iteration count
 *         cnt++;
 *     }while( (diff > e) && (cnt < max));
 *
 *
 *     // assiging the PR value to return
 *     Foreach (item: G.nodes())
 *         pg_rank[item] = I[item];
 * }
 * }
 * </pre>
 */
public final class Personalized_weighted_pagerank extends App {
    public Personalized_weighted_pagerank() {
        this((TaskContext) null);
    }

    public Personalized_weighted_pagerank(TaskContext origin) {
        super(origin);
    }

    /**
     * Off-heap table holding the current rank and the outgoing weight sum of each vertex side by side.
     */
    private static final class CombinedRankWeightSum implements MemoryResource {
        private static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();

        /**
         * Each entry is two doubles, the rank first and the outgoing weight sum right after it, so
         * the two values the update loop reads for a source vertex sit in one entry.
         */
        private static final long ENTRY_SIZE = UnsafeUtils.SIZE_OF_Double + UnsafeUtils.SIZE_OF_Double;

        private static final long rankOffset = 0;
        /**
         * Entry i starts at baseAddress + i * ENTRY_SIZE. For i = 3 the rank is at baseAddress + 3
         * * ENTRY_SIZE and the weight sum one double further on.
         */
        private static final long weightSumOffset = rankOffset + UnsafeUtils.SIZE_OF_Double;

        private final long baseAddress;
        private final long size;

        /**
         * Cleared by close so the block is freed at most once, however often close is called.
         */
        private boolean allocated = true;

        private CombinedRankWeightSum(long size) {
            // The constructor writes no entries. The procedure's initialization passes fill every
            // rank and weight sum before any of them is read.
            this.baseAddress = UnsafeUtils.allocateMemory(size * ENTRY_SIZE, false);
            this.size = size;
        }

        /**
         * No range check is made, so callers must pass a vertex index in [0, size).
         */
        private long getRankAddress(long index) {
            return this.baseAddress + index * ENTRY_SIZE + rankOffset;
        }

        private long getWeightSumAddress(long index) {
            return this.baseAddress + index * ENTRY_SIZE + weightSumOffset;
        }

        private double rank(long index) {
            return UNSAFE.getDouble(null, getRankAddress(index));
        }

        private double weightSum(long index) {
            return UNSAFE.getDouble(null, getWeightSumAddress(index));
        }

        private void rank(long index, double val) {
            UNSAFE.putDouble(null, getRankAddress(index), val);
        }

        private void weightSum(long index, double val) {
            UNSAFE.putDouble(null, getWeightSumAddress(index), val);
        }

        public void close() {
            if (this.allocated) {
                UnsafeUtils.freeMemory(this.baseAddress, this.size * ENTRY_SIZE);
                this.allocated = false;
            }
        }
    }

    /**
     * v is a vertex index, and damp weights the pulled rank against the teleport term. tol bounds
     * the summed absolute change, and norm enables spreading the rank of vertices with no outgoing
     * edges over all vertices.
     */
    @SuppressWarnings({"checkstyle:VariableDeclarationUsageDistance", "checkstyle:EmptyForInitializerPad",
            "checkstyle:FallThrough", "checkstyle:LocalVariableName", "checkstyle:MagicNumber",
            "checkstyle:MemberName", "checkstyle:MethodName", "checkstyle:NeedBraces", "checkstyle:OneStatementPerLine",
            "checkstyle:StaticMethodName"})
    @Procedure
    public void personlaized_weighted_pagerank(GmGraphWithProperties graph_with_props, @Node int v, double tol,
            double damp, int max_iter, boolean norm, String weight_, String pg_rank_) throws InterruptedException {
        try {
            GmGraph G_ = graph_with_props.getGraph();
            GmGraph.EdgeIdGetter edgeIdGetter = G_.getEdgeIdGetter();
            // Undirected graphs are rejected before any property lookup or allocation.
            if (!G_.isDirected()) {
                throw new UnsupportedOperationException("running algorithms on undirected graphs not supported.");
            }
            DoubleProperty weight = (DoubleProperty) graph_with_props.getEdgePropertyByName(weight_);
            // The weight array is indexed by edge id rather than by CSR position, which is why
            // each loop below maps positions through edgeIdGetter. The base address is read once
            // so the loops can use raw offsets.
            long weightAddr = ((UnsafeDoubleArray) weight.array).getAddressOf(0);
            DoubleProperty pgRank = (DoubleProperty) graph_with_props.getVertexPropertyByName(pg_rank_);
            long rankAddr = ((UnsafeDoubleArray) pgRank.array).getAddressOf(0);
            // Builds the reverse adjacency that rBegin, rNodeIdx and e_rev2idx read in the update
            // pass.
            G_.makeReverseEdges();
            // Holds dangling_factor in a field because the anonymous segment classes can only
            // capture effectively final locals, and this value is reassigned every iteration.
            final class Scalars {
                double dangling_factor;
            }
            /**
             * number of vertices
             */
            double N = 0;
            // Atomic because segments running in parallel each add their partial change to it.
            GmAtomicDouble diff = new GmAtomicDouble(0);
            int cnt = 0;
            // Next-iteration ranks are written here, so the update pass reads only the previous
            // iteration's ranks from the combined table.
            DoubleProperty rankNext = new DoubleProperty(getArrayFactory().allocateDoubleArray(G_.numNodes()));
            addResource(rankNext);
            long rankNextAddr = ((UnsafeDoubleArray) rankNext.array).getAddressOf(0);
            CombinedRankWeightSum combined = new CombinedRankWeightSum(G_.numNodes());
            addResource(combined);
            N = G_.numNodes();
            Scalars var = new Scalars();
            // Zeroes every rank. This pass has to be complete before v is set to 1 on the
            // following line, or a segment could overwrite that value.
            Parallel.foreach(new ThreadPool.ForEachInt(G_.numNodes()) {
                public void doSegment(int t0_from, int t0_to) throws InterruptedException {
                    for (int t0 = t0_from; t0 < t0_to; t0++) {
                        combined.rank(t0, 0.0);
                    }
                    checkCancellation();
                }
            });
            // All starting mass sits on v, so the initial ranks sum to 1.
            combined.rank(v, 1);
            // Sums the weights of each vertex's outgoing edges. For out-edge weights 2 and 6 the
            // entry gets 8, and a vertex with no out-edges gets 0.
            Parallel.foreach(new ThreadPool.ForEachInt(G_.numNodes()) {
                public void doSegment(int n_from, int n_to) throws InterruptedException {
                    double sumWeights = 0;
                    for (int n = n_from; n < n_to; n++) {
                        sumWeights = 0;
                        // G_.begin(n) to G_.begin(n + 1) is the CSR range of n's outgoing edges.
                        for (long out = G_.begin(n); out < G_.begin(n + 1); out++) {
                            sumWeights += UNSAFE.getDouble(null,
                                    weightAddr + edgeIdGetter.getEdgeId(out) * UnsafeUtils.SIZE_OF_Double);
                        }
                        combined.weightSum(n, sumWeights);
                    }
                    checkCancellation();
                }
            });
            // Being a do-while, the loop runs at least one iteration even when max_iter is 0 or
            // less.
            do {
                var.dangling_factor = 0;
                diff.set(0);
                var.dangling_factor = 0;
                // With norm set, rank held by vertices without outgoing edges is spread evenly
                // over all vertices. For damp 0.85, N = 4 and a dangling sum of 0.4, every vertex
                // gets 0.85 / 4 * 0.4 = 0.085.
                if (norm) {
                    GmAtomicDouble danglingSum = new GmAtomicDouble(0);
                    danglingSum.set(0);
                    Parallel.foreach(new ThreadPool.ForEachInt(G_.numNodes()) {
                        public void doSegment(int n1_from, int n1_to) throws InterruptedException {
                            // Each segment sums locally and adds to the atomic once, so there is
                            // one atomic add per segment rather than per vertex.
                            double danglingPrv = 0.0;
                            for (int n1 = n1_from; n1 < n1_to; n1++) {
                                if (G_.outDegree(n1) == 0) {
                                    danglingPrv = danglingPrv + combined.rank(n1);
                                }
                            }
                            danglingSum.atomicAdd(danglingPrv);
                            checkCancellation();
                        }
                    });
                    // Computed from the previous iteration's ranks, before the update pass writes
                    // any new rank.
                    var.dangling_factor = (damp / N) * danglingSum.get();
                }
                Parallel.foreach(new ThreadPool.ForEachInt(G_.numNodes()) {
                    public void doSegment(int t_from, int t_to) throws InterruptedException {
                        double val;
                        double val1 = 0;
                        double val2 = 0;
                        double diff_prv = 0.0;
                        for (int t = t_from; t < t_to; t++) {
                            val1 = 0;
                            val2 = 0;
                            val = 0;
                            // Only v receives the teleport term 1 - damp, which is 0.15 for damp
                            // 0.85.
                            if (t == v) {
                                val1 = 1 - damp;
                            } else {
                                val1 = 0;
                            }
                            val2 = 0;
                            // Walks t's incoming edges through the reverse index. e_rev2idx maps
                            // each reverse position to the forward edge position, whose edge id
                            // selects the weight.
                            for (long src_idx = G_.rBegin(t); src_idx < G_.rBegin(t + 1); src_idx++) {
                                int src = G_.rNodeIdx(src_idx);
                                long in = -1;
                                in = G_.e_rev2idx(src_idx);
                                // Each source passes on rank in proportion to this edge's share of
                                // its outgoing weight. Rank 0.5 with edge weight 2 out of a total
                                // of 8 adds 0.125 here, which damp 0.85 scales to 0.10625 in the
                                // next statement.
                                val2 += combined.rank(src)
                                        * UNSAFE.getDouble(null,
                                                weightAddr + edgeIdGetter.getEdgeId(in) * UnsafeUtils.SIZE_OF_Double)
                                        / combined.weightSum(src);
                            }
                            val = val1 + damp * val2 + var.dangling_factor;
                            // Accumulates the absolute change between t's old and new rank into a
                            // per-segment partial sum.
                            diff_prv += Math.abs(val - combined.rank(t));
                            UNSAFE.putDouble(null, rankNextAddr + t * UnsafeUtils.SIZE_OF_Double, val);
                        }
                        diff.atomicAdd(diff_prv);
                        checkCancellation();
                    }
                });
                // Ranks are copied back only after the whole update pass, so no vertex's new rank
                // was computed from a rank of the current iteration.
                Parallel.foreach(new ThreadPool.ForEachInt(G_.numNodes()) {
                    public void doSegment(int i5_from, int i5_to) throws InterruptedException {
                        for (int i5 = i5_from; i5 < i5_to; i5++) {
                            combined.rank(i5, UNSAFE.getDouble(null, rankNextAddr + i5 * UnsafeUtils.SIZE_OF_Double));
                        }
                        checkCancellation();
                    }
                });
                // cnt counts completed iterations for the max_iter bound.
                cnt++;
                checkCancellation();
            } while (diff.get() > tol && cnt < max_iter);
            // Writes the final ranks into the output property's array by raw address.
            Parallel.foreach(new ThreadPool.ForEachInt(G_.numNodes()) {
                public void doSegment(int item_from, int item_to) throws InterruptedException {
                    for (int item = item_from; item < item_to; item++) {
                        UNSAFE.putDouble(null, rankAddr + item * UnsafeUtils.SIZE_OF_Double, combined.rank(item));
                    }
                    checkCancellation();
                }
            });
            // The off-heap blocks are released once the results are written. cleanup in the
            // finally block runs on every exit path, including exceptions.
            combined.close();
            rankNext.close();
        } finally {
            cleanup();
        }
    }

    /**
     * Only argument index 7, pg_rank_, is an output, and indices 0 to 6 are inputs. Other indices
     * and any other procedure name throw IllegalArgumentException, a null name throws
     * NullPointerException, and the name must match the case label character for character.
     */
    public boolean isOutArg(String procedureName, int argIndex) {
        if (procedureName == null) {
            throw new NullPointerException("procedureName must not be null");
        }
        switch (procedureName) {
            case "personlaized_weighted_pagerank":
                switch (argIndex) {
                    case 0:
                        return false;
                    case 1:
                        return false;
                    case 2:
                        return false;
                    case 3:
                        return false;
                    case 4:
                        return false;
                    case 5:
                        return false;
                    case 6:
                        return false;
                    case 7:
                        return true;
                    default:
                        throw new IllegalArgumentException(
                                "invalid argument index " + argIndex + " for procedure " + procedureName);
                }

            default:
                throw new IllegalArgumentException("unknown procedure name: " + procedureName);
        }
    }
}
