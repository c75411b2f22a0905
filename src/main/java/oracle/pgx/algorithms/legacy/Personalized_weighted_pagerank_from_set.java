/*
 * Computes a personalized weighted PageRank whose teleport targets are the vertices of the set w,
 * and writes the result into the vertex property named pg_rank_. One parallel pass computes
 * outgoing weight sums, zeroes ranks and clears a start-vertex flag. A serial pass then gives each
 * vertex of w rank 1/M, with M = |w|, and sets its flag. Each iteration pulls rank along reverse
 * edges by weight over the source's weight sum, adds 1 - damp to flagged vertices, and optionally
 * spreads the rank of vertices without out-edges. Iteration stops when the summed absolute change
 * is at most tol or max_iter rounds have run, and the ranks are then divided by M and copied out.
 */
package oracle.pgx.algorithms.legacy;

import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.collection.VertexIterator;
import oracle.pgx.runtime.collection.set.VertexSet;
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.scalar.GmAtomicDouble;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeBooleanArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDoubleArray;

import sun.misc.Unsafe;

/**
 * This is PGX algorithm named personalized_weighted_pagerank_from_set.
 * <p>
 * Original code:
 * <pre>
 * {@code
 * <p>
 * procedure personlaized_weighted_pagerank_from_set(
 * graph G, nodeseq w,
 * double e, double d, int max,
 * edgeProp<double> weight,
 * bool norm,
 * vertexProp<double> pg_rank
 * )
 * {
 * double diff;
 * int cnt = 0;
 * // N is |V|
 * double N = G.num_nodes();
 * double M = w.size() ;
 * <p>
 * bool is_start(G);
 * nodeProp<double> I(G);
 * G.e_rev();
 * diff = 0.0;
 * <p>
 * // initializing weight sum
 * nodeProp<double> weight_sum(G) ;
 * Foreach(n: G.nodes())
 * {
 * double sum_w = 0.0;
 * <p>
 * Foreach(out: n.outEdges())
 * {
 * sum_w += out.weight ;
 * }
 * n.weight_sum = sum_w;
 * <p>
 * //e_{v}
 * n.I = 0.0;
 * is_start.attachToNodeProperty(false) ;
 * }
 * <p>
 * Foreach (v : w)
 * {
 * v.I = 1/M;
 * v.is_start = true ;
 * }
 * <p>
 * // initializing pagerank value by personalized node
 * <p>
 * <p>
 * // dangling vertex extra factor
 * double dangling_factor=0.0;
 * nodeProp<double> pg_rank_nxt(G); // each pagerank iter
 * Do
 * {
 * dangling_factor=0.0;
 * diff = 0.0;
 * if(norm)
 * {
 * dangling_factor = 0.0;
 * double dangling_sum = 0.0;
 * // find sum of pageranks of all dangling nodes
 * Foreach (t: G.nodes()) {
 * if(t.outDegree() == 0) {
 * dangling_sum += I[t]; // I[t] is the old pagerank
 * }
 * }
 * // I[t] -> pageranks of previous iteration
 * // adding this to scale the pagerank
 * dangling_factor = (d / N) * dangling_sum;
 * }
 * <p>
 * Foreach (t: G.nodes())
 * {
 * double val1=0.0;
 * double val2=0.0;
 * double val=0.0;
 * <p>
 * if(t.is_start)
 * val1=(1.0-d);
 * else
 * val1=0.0;
 * <p>
 * Foreach (src: t.inNbrs())
 * {
 * if(true)
 * val2 += I[src] * src.weight / src.weight_sum ;
 * else
 * val2 += I[src] * src.weight ;
 * }
 * val2 = d * val2;
 * val = (val1 + val2 + dangling_factor);
 * diff += | val - I[t]|;  // I[t] will have old PR value
 * pg_rank_nxt[t] = val;
 * }
 * <p>
 * // swaping the pg_rank and pg_rank_nxt
 * Foreach (i: G.nodes())
 * I[i]= pg_rank_nxt[i];
 * // incrementing iteration count
 * cnt++;
 * }while( (diff > e) && (cnt < max));
 * <p>
 * // assiging the PR value to return
 * Foreach (n: G.nodes())
 * pg_rank[n] =  I[n] / M ;
 * }
 * }
 * </pre>
 */
public final class Personalized_weighted_pagerank_from_set extends App {
    public Personalized_weighted_pagerank_from_set() {
        this((TaskContext) null);
    }

    public Personalized_weighted_pagerank_from_set(TaskContext origin) {
        super(origin);
    }

    /**
     * Off-heap table holding the current rank and the outgoing weight sum of each vertex side by side.
     */
    private static final class CombinedRankWeightSum implements MemoryResource {
        private static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();

        /**
         * Each entry is two doubles, the rank first and the outgoing weight sum right after it, so
         * the two values read for a source vertex in the update loop share one entry.
         */
        private static final long ENTRY_SIZE = UnsafeUtils.SIZE_OF_Double + UnsafeUtils.SIZE_OF_Double;

        private static final long rankOffset = 0;
        /**
         * Entry i starts at baseAddress + i * ENTRY_SIZE. For i = 5 the rank is at baseAddress + 5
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
            // The constructor writes no entries. The initialization passes set every rank and
            // weight sum before any read.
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
     * w holds the start vertices, and damp weights the pulled rank against the teleport term. tol
     * bounds the summed absolute change, and norm enables spreading dangling rank over all
     * vertices.
     */
    @SuppressWarnings({"checkstyle:VariableDeclarationUsageDistance", "checkstyle:EmptyForInitializerPad", "checkstyle:LocalVariableName", "checkstyle:MagicNumber", "checkstyle:MemberName", "checkstyle:NeedBraces", "checkstyle:StaticMethodName"})
    @Procedure
    public void personlaized_weighted_pagerank_from_set(GmGraphWithProperties graph_with_props, VertexSet w, double tol, double damp, int max_iter, boolean norm, String weight_, String pg_rank_) throws InterruptedException {
        try {
            GmGraph G_ = graph_with_props.getGraph();
            GmGraph.EdgeIdGetter edgeIdGetter = G_.getEdgeIdGetter();
            // Undirected graphs are rejected before any property lookup or allocation.
            if (!G_.isDirected()) {
                throw new UnsupportedOperationException("running algorithms on undirected graphs not supported.");
            }
            DoubleProperty weight = (DoubleProperty) graph_with_props.getEdgePropertyByName(weight_);
            // The weight array is indexed by edge id rather than by CSR position, which is why
            // loops below map positions through edgeIdGetter.
            long weightAddr = ((UnsafeDoubleArray) weight.array).getAddressOf(0);
            DoubleProperty pgRank = (DoubleProperty) graph_with_props.getVertexPropertyByName(pg_rank_);
            long rankAddr = ((UnsafeDoubleArray) pgRank.array).getAddressOf(0);
            // Builds the reverse adjacency read by rBegin, rNodeIdx and e_rev2idx in the update
            // pass.
            G_.makeReverseEdges();
            // These values live in fields because the anonymous segment classes can only capture
            // effectively final locals. dangling_factor changes every iteration, and M is read in
            // the final scaling pass.
            final class Scalars {
                double M;
                double dangling_factor;
            }
            Scalars var = new Scalars();
            /**
             * number of vertices
             */
            double N = 0;
            var.M = 0;
            // Atomic because parallel segments each add their partial change to it.
            GmAtomicDouble diff = new GmAtomicDouble(0);
            int cnt = 0;
            /**
             * is start vertex for personalised pagerank
             */
            BooleanProperty isStart = new BooleanProperty(getArrayFactory().allocateBooleanArray(G_.numNodes()));
            addResource(isStart);
            long isStartAddr = ((UnsafeBooleanArray) isStart.array).getAddressOf(0);
            // Next-iteration ranks go here, so the update pass reads only previous-iteration ranks
            // from the combined table.
            DoubleProperty rankNext = new DoubleProperty(getArrayFactory().allocateDoubleArray(G_.numNodes()));
            addResource(rankNext);
            long rankNextAddr = ((UnsafeDoubleArray) rankNext.array).getAddressOf(0);
            CombinedRankWeightSum combined = new CombinedRankWeightSum(G_.numNodes());
            addResource(combined);
            N = G_.numNodes();
            // w.size() is narrowed to int before being stored in the double M, the number of start
            // vertices.
            var.M = (int) w.size();
            // One pass sets each vertex's outgoing weight sum, zeroes its rank and clears its
            // start flag. For out-edge weights 1 and 3 the sum is 4, and a vertex with no
            // out-edges gets 0.
            Parallel.foreach(new ThreadPool.ForEachInt(G_.numNodes()) {
                public void doSegment(int n_from, int n_to) throws InterruptedException {
                    double sumWeights = 0;
                    for (int n = n_from; n < n_to; n++) {
                        sumWeights = 0;
                        for (long out = G_.begin(n); out < G_.begin(n + 1); out++) {
                            sumWeights += UNSAFE.getDouble(null, weightAddr + edgeIdGetter.getEdgeId(out) * UnsafeUtils.SIZE_OF_Double);
                        }
                        combined.weightSum(n, sumWeights);
                        combined.rank(n, 0.0);
                        UNSAFE.putBoolean(null, isStartAddr + n * UnsafeUtils.SIZE_OF_Boolean, false);
                    }
                    checkCancellation();
                }
            });
            // Must run after the parallel reset above so its rank and flag writes are not
            // overwritten. With M = 4 each start vertex begins at 0.25, so the initial ranks sum
            // to 1.
            VertexIterator w_iter = w.iterator();
            while (w_iter.hasNext()) {
                int v = w_iter.next();
                // The float 1.f is widened to double before dividing, and since 1 is exact in
                // float the result equals 1.0 / M.
                combined.rank(v, 1.f / var.M);
                UNSAFE.putBoolean(null, isStartAddr + v * UnsafeUtils.SIZE_OF_Boolean, true);
                checkCancellation();
            }
            // Being a do-while, the loop runs at least one iteration even when max_iter is 0 or
            // less.
            do {
                var.dangling_factor = 0;
                diff.set(0);
                var.dangling_factor = 0;
                // With norm set, rank held by vertices without outgoing edges is spread evenly.
                // For damp 0.85, N = 10 and a dangling sum of 0.2, every vertex gets 0.85 / 10 *
                // 0.2 = 0.017.
                if (norm) {
                    GmAtomicDouble danglingSum = new GmAtomicDouble(0);
                    danglingSum.set(0);
                    Parallel.foreach(new ThreadPool.ForEachInt(G_.numNodes()) {
                        public void doSegment(int n3_from, int n3_to) throws InterruptedException {
                            // Each segment sums locally and adds to the atomic once, so there is
                            // one atomic add per segment.
                            double danglingPrv = 0.0;
                            for (int n3 = n3_from; n3 < n3_to; n3++) {
                                if (G_.outDegree(n3) == 0) {
                                    danglingPrv = danglingPrv + combined.rank(n3);
                                }
                            }
                            danglingSum.atomicAdd(danglingPrv);
                            checkCancellation();
                        }
                    });
                    // Uses the previous iteration's ranks, since it is computed before the update
                    // pass writes anything.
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
                            // Every flagged vertex gets the teleport term 1 - damp, so with M
                            // start vertices and damp 0.85 the teleport mass added per iteration
                            // is M * 0.15.
                            if (UNSAFE.getBoolean(null, isStartAddr + t * UnsafeUtils.SIZE_OF_Boolean))
                                val1 = 1 - damp;
                            else
                                val1 = 0;
                            val2 = 0;
                            // Walks t's incoming edges. e_rev2idx maps each reverse position to
                            // the forward edge position, whose edge id selects the weight.
                            for (long src_idx = G_.rBegin(t); src_idx < G_.rBegin(t + 1); src_idx++) {
                                int src = G_.rNodeIdx(src_idx);
                                long in = -1;
                                in = G_.e_rev2idx(src_idx);
                                // Each source passes on rank in proportion to this edge's share of
                                // its outgoing weight. Rank 0.4 with edge weight 1 out of a total
                                // of 4 adds 0.1, which becomes 0.085 after damping with 0.85.
                                val2 += combined.rank(src) * UNSAFE.getDouble(null, weightAddr + edgeIdGetter.getEdgeId(in) * UnsafeUtils.SIZE_OF_Double) / combined.weightSum(src);
                            }
                            val2 = damp * val2;
                            val = val1 + val2 + var.dangling_factor;
                            // Accumulates the absolute change between t's old and new rank into a
                            // per-segment partial sum.
                            diff_prv += Math.abs(val - combined.rank(t));
                            UNSAFE.putDouble(null, rankNextAddr + t * UnsafeUtils.SIZE_OF_Double, val);
                        }
                        diff.atomicAdd(diff_prv);
                        checkCancellation();
                    }
                });
                // Ranks are copied back only after the whole update pass, so every new rank was
                // computed from previous-iteration ranks only.
                Parallel.foreach(new ThreadPool.ForEachInt(G_.numNodes()) {
                    public void doSegment(int i8_from, int i8_to) throws InterruptedException {
                        for (int i8 = i8_from; i8 < i8_to; i8++) {
                            combined.rank(i8, UNSAFE.getDouble(null, rankNextAddr + i8 * UnsafeUtils.SIZE_OF_Double));
                        }
                        checkCancellation();
                    }
                });
                // cnt counts completed iterations for the max_iter bound.
                cnt++;
                checkCancellation();
            } while (diff.get() > tol && cnt < max_iter);
            // Divides each final rank by M in place before the copy-out pass. A rank of 0.3 with M
            // = 2 becomes 0.15.
            Parallel.foreach(new ThreadPool.ForEachInt(G_.numNodes()) {
                public void doSegment(int n4_from, int n4_to) throws InterruptedException {
                    for (int n4 = n4_from; n4 < n4_to; n4++) {
                        combined.rank(n4, combined.rank(n4) / var.M);
                    }
                    checkCancellation();
                }
            });
            // Writes the scaled ranks into the output property's array by raw address.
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
            isStart.close();
        } finally {
            cleanup();
        }
    }

    /**
     * Only argument index 7, pg_rank_, is an output, and indices 0 to 6 are inputs. Other indices
     * and other procedure names throw IllegalArgumentException, a null name throws
     * NullPointerException, and the name must match the case label character for character.
     */
    public boolean isOutArg(String procedureName, int argIndex) {
        if (procedureName == null) {
            throw new NullPointerException("procedureName must not be null");
        }
        switch (procedureName) {
            case "personlaized_weighted_pagerank_from_set":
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
                        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
                }
            default:
                throw new IllegalArgumentException("unknown procedure name: " + procedureName);
        }
    }
}
