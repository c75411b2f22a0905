/*
 * Computes weighted PageRank on a directed graph, where each node passes its rank to its
 * out-neighbours in proportion to each edge's weight over the node's total outgoing weight. A
 * first parallel pass fills an off-heap buffer that holds, per node, the current rank next to that
 * outgoing weight sum. Each iteration can spread the rank of nodes without out-edges evenly, then
 * pulls new ranks along reverse edges into a scratch property and copies them back. Iteration ends
 * once the summed absolute change is at most tol or max_iter passes have run, and the final ranks
 * are written into the named vertex property.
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
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.scalar.GmAtomicDouble;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDoubleArray;

import sun.misc.Unsafe;

/**
 * Runs as a task of the App runtime; both constructors only hand the optional parent context on.
 */
public final class Pagerank_weighted extends App
{

    public Pagerank_weighted()
    {
        this(null);
    }

    public Pagerank_weighted(TaskContext parent)
    {
        super(parent);
    }

    // off-heap storage interleaving each node's rank and outgoing weight sum
    private static final class CombinedRankWeightSum implements MemoryResource {
        private static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();
        /**
         * An entry is two doubles, 16 bytes: rank at byte 0 and weight sum at byte 8, so for index
         * 3 the rank sits at baseAddress + 48 and the weight sum at baseAddress + 56.
         */
        private static final long ENTRY_SIZE = UnsafeUtils.SIZE_OF_Double + UnsafeUtils.SIZE_OF_Double;

        private final static long rankOffset = 0;
        private final static long weightSumOffset = rankOffset + UnsafeUtils.SIZE_OF_Double;

        private final long baseAddress;

        private final long size;

        /**
         * Makes close idempotent, so the buffer is freed once even though it is closed directly
         * and also registered through addResource.
         */
        private boolean allocated = true;

        private CombinedRankWeightSum(long size) {
            this.baseAddress = UnsafeUtils.allocateMemory(size * ENTRY_SIZE, false);
            this.size = size;
        }

        /**
         * No bounds check is made; callers must pass an index in [0, size).
         */
        private long getRankAddress(long index) {
            return baseAddress + (index * ENTRY_SIZE) + rankOffset;
        }

        private long getWeightSumAddress(long index) {
            return baseAddress + (index * ENTRY_SIZE) + weightSumOffset;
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

        @Override
        public void close() {
            if (allocated) {
                UnsafeUtils.freeMemory(baseAddress, size * ENTRY_SIZE);
                allocated = false;
            }
        }
    }

    /**
     * tol bounds the summed change per pass, damp is the damping factor, norm enables the
     * redistribution of rank held by nodes with no out-edges, G_weight_ext names a double edge
     * property and G_rank_ext the double vertex property that receives the result.
     */
    @Procedure
    public void pagerank_weighted(GmGraphWithProperties _G_WithProperties, double tol, double damp, int max_iter,
            boolean norm, String G_weight_ext, String G_rank_ext) throws InterruptedException {
        try {

            GmGraph G = _G_WithProperties.getGraph();
            final GmGraph.EdgeIdGetter edgeIdGetter = G.getEdgeIdGetter();
            if (!G.isDirected()) {
                throw new UnsupportedOperationException("running algorithms on undirected graphs not supported.");
            }

            DoubleProperty G_weight = (DoubleProperty) _G_WithProperties.getEdgePropertyByName(G_weight_ext);

            // The property must be backed by an unsafe array; the weight of an edge with id e is
            // read at this address plus e times the size of a double.
            final long G_weight_addr = ((UnsafeDoubleArray) G_weight.array).getAddressOf(0);

            DoubleProperty G_rank = (DoubleProperty) _G_WithProperties.getVertexPropertyByName(G_rank_ext);

            final long G_rank_addr = ((UnsafeDoubleArray) G_rank.array).getAddressOf(0);

            // The update loop walks each node's incoming edges through rBegin, rNodeIdx and
            // e_rev2idx, which rely on the reverse edges built here.
            G.makeReverseEdges();

            // shared state
            final class SharedState
            {
                double n;
                double danglingFactor;
            }

            final SharedState shared = new SharedState();
            shared.n = 0.0;

            final GmAtomicDouble diff = new GmAtomicDouble(0);

            int cnt = 0;
            // Second rank buffer: new values go here so that every node in a pass reads only the
            // previous pass's ranks.
            DoubleProperty G_rank_nxt = new DoubleProperty(getArrayFactory().allocateDoubleArray(G.numNodes()));
            addResource(G_rank_nxt);
            final long G_rank_nxt_addr = ((UnsafeDoubleArray) G_rank_nxt.array).getAddressOf(0);
            final CombinedRankWeightSum rankWeightSum = new CombinedRankWeightSum(G.numNodes());

            addResource(rankWeightSum);
            shared.n = G.numNodes();

            cnt = 0;

            Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes())
            {
                @Override
                public void doSegment(int t0_from, int t0_to) throws InterruptedException
                {

                    for (int t0 = t0_from; t0 < t0_to; t0++) {

                        double sum = 0.0d;

                        // Every node starts with the same share, for example 0.25 each when n is
                        // 4.
                        rankWeightSum.rank(t0, (1.0 / shared.n));

                        sum = 0.0D;
                        // Out-edges of t0 occupy the index range begin(t0) to begin(t0 + 1); each
                        // index is mapped to an edge id before its weight is read.
                        for (long out = G.begin(t0); out < G.begin(t0 + 1); out++) {
                            sum +=
                                    UNSAFE.getDouble(null, G_weight_addr + (edgeIdGetter.getEdgeId(out) * UnsafeUtils.SIZE_OF_Double));
                        }

                        rankWeightSum.weightSum(t0, sum);

                    }
                    checkCancellation();
                }
            });

            do {
                shared.danglingFactor = 0.0D;
                diff.set(0d);
                shared.danglingFactor = 0.0D;

                // Rank held by nodes without out-edges is otherwise not passed to anyone; with
                // norm it is shared equally among all nodes.
                if (norm) {
                    final GmAtomicDouble danglingSum = new GmAtomicDouble(0d);

                    danglingSum.set(0d);

                    Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes())
                    {
                        @Override
                        public void doSegment(int v_from, int v_to) throws InterruptedException
                        {

                            double danglingSumPrv = 0d;

                            danglingSumPrv = 0.0D;

                            for (int v = v_from; v < v_to; v++) {

                                if (G.outDegree(v) == 0) {
                                    danglingSumPrv += rankWeightSum.rank(v);
                                }

                            }

                            // Each segment sums privately and adds once, keeping atomic updates to
                            // one per segment.
                            danglingSum.atomicAdd(danglingSumPrv);
                            checkCancellation();
                        }
                    });

                    // For example, with damp 0.85, n 4 and one dangling node of rank 0.25, each
                    // node gains 0.85 / 4 * 0.25 = 0.053125.
                    shared.danglingFactor = ((damp / shared.n) * danglingSum.get());

                }

                Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes())
                {
                    @Override
                    public void doSegment(int t_from, int t_to) throws InterruptedException
                    {

                        double diff_prv = 0d;

                        diff_prv = 0.0D;

                        for (int t = t_from; t < t_to; t++) {

                            double s = 0.0d;
                            double val = 0.0d;

                            s = 0.0D;

                            // Reverse index src_idx gives the source node, and e_rev2idx turns it
                            // into the forward edge index whose id selects the weight.
                            for (long src_idx = G.rBegin(t); src_idx < G.rBegin(t + 1); src_idx++) {

                                int src = G.rNodeIdx(src_idx);

                                long in = -1L;
                                in = G.e_rev2idx(src_idx);

                                // The source hands out rank times this edge's share of its
                                // outgoing weight, for example 0.25 * 2 / 5 = 0.1.
                                s += (rankWeightSum.rank(src) *
                                                UNSAFE.getDouble(null, G_weight_addr + (edgeIdGetter.getEdgeId(in) * UnsafeUtils.SIZE_OF_Double))) /
                                        rankWeightSum.weightSum(src);

                            }

                            // With n 4, damp 0.85 and s 0.1 this gives 0.0375 + 0.085 = 0.1225,
                            // plus the dangling share when norm is set.
                            val = (((1 - damp) / shared.n) + (damp * s)) + shared.danglingFactor;

                            // Change is measured against the rank still in the combined buffer,
                            // because that buffer is only overwritten in the next pass.
                            diff_prv += Math.abs(val - rankWeightSum.rank(t));

                            UNSAFE.putDouble(null, G_rank_nxt_addr + (t * UnsafeUtils.SIZE_OF_Double), val);

                        }

                        diff.atomicAdd(diff_prv);
                        checkCancellation();
                    }
                });

                // The copy runs as its own pass so that no node's new rank replaces the old one
                // while other nodes may still be reading it.
                Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes())
                {
                    @Override
                    public void doSegment(int i4_from, int i4_to) throws InterruptedException
                    {

                        for (int i4 = i4_from; i4 < i4_to; i4++) {
                            rankWeightSum.rank(i4, UNSAFE.getDouble(null, G_rank_nxt_addr + (i4 * UnsafeUtils.SIZE_OF_Double)));
                        }
                        checkCancellation();
                    }
                });

                // The do-while always runs at least one pass, even when max_iter is 0.
                cnt++;
                checkCancellation();
            } while ((diff.get() > tol) && (cnt < max_iter));

            Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes())
            {
                @Override
                public void doSegment(int it6_from, int it6_to) throws InterruptedException
                {

                    for (int it6 = it6_from; it6 < it6_to; it6++) {
                        // Final ranks are copied from the combined buffer into the caller's output
                        // property.
                        UNSAFE.putDouble(null, G_rank_addr + (it6 * UnsafeUtils.SIZE_OF_Double), rankWeightSum.rank(it6));
                    }
                    checkCancellation();
                }
            });
            rankWeightSum.close();
            G_rank_nxt.close();
        } finally {
            cleanup();
        }
    }


    /**
     * Only argument 6, the output rank property name, is an out argument; an unknown procedure
     * name or index throws.
     */
    @Override
    public boolean isOutArg(String name, int index)
    {
        if (name == null) throw new NullPointerException("procedureName must not be null");
        switch(name) {
        case "pagerank_weighted":
            switch(index) {
            case 0: return false;
            case 1: return false;
            case 2: return false;
            case 3: return false;
            case 4: return false;
            case 5: return false;
            case 6: return true;
            default: throw new IllegalArgumentException("invalid argument index " + index + " for procedure " + name);
            }
        default: throw new IllegalArgumentException("unknown procedure name: " + name);
        }
    }

}
