/*
 * Walks every edge in parallel and stores, for each edge, the sum of 1/ln(outDegree) over the
 * common neighbors of its endpoints. Each node segment gets its own context and indexed iterator,
 * and all segments share one segment index. For each edge, the loop resets the context's sum,
 * points the iterator at the edge's endpoints and runs the search. The search adds one term per
 * nextFull callback, and the final sum is written straight into the edge property's native memory.
 * The graph must be semi-sorted, which is checked before any work starts.
 */
package oracle.pgx.algorithms.legacy;

import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.commonneighbor.CommonNeighborContext;
import oracle.pgx.runtime.commonneighbor.IndexedCommonNeighborIterator;
import oracle.pgx.runtime.commonneighbor.SegmentIndexStore;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDoubleArray;

/**
 * Computes the Adamic-Adar coefficient for every edge (src, dst) of the graph. <br/>
 * <br/>
 * aa(src,dst) = sum( 1/log(outDegree(n)) ) for n in CN(src,dst) <br/>
 * <br/>
 * where CN is the set of common neighbors of src and dst.
 */
public final class Adamic_adar extends App {

    /**
     * Passes a null origin to the other constructor.
     */
    public Adamic_adar() {
        this(null);
    }

    public Adamic_adar(TaskContext __origin__) {
        super(__origin__);
    }

    /**
     * Mutable per-segment callback state; one instance is reused for every edge in a segment, so
     * it must never be shared between threads.
     */
    private final static class cmnbr_ctx_n implements CommonNeighborContext {
        private final PrintHelper __printHelper;
        private GmGraph G;
        private int src;
        private int dst;
        /**
         * Running sum for the current edge; the caller zeroes it before each search and reads it
         * back afterwards.
         */
        private double __S0;

        private cmnbr_ctx_n(PrintHelper __printHelper, GmGraph G) {
            this.__printHelper = __printHelper;
            this.G = G;
        }

        /**
         * Plain callbacks carry no score, so this does nothing.
         */
        @Override
        public void next(int n) {

        }

        @Override
        public void nextFull(int n, long n_idx, long e2) {
            // For example, common neighbors with out-degrees 2 and 4 add 1/0.693 + 1/1.386 ≈ 1.443
            // + 0.721 = 2.164.
            __S0 += 1.0 / Math.log(G.outDegree(n));
        }

        private PrintHelper getPrintHelper() {
            return __printHelper;
        }
    }

    /**
     * Argument 0 is the graph and argument 1 names the output edge property of doubles.
     */
    @Procedure
    public void adamic_adar(GmGraphWithProperties _G_WithProperties, String G_aa_ext) throws InterruptedException {
        try {
            final GmGraph G = _G_WithProperties.getGraph();
            final GmGraph.EdgeIdGetter __G_edgeIdGetter = G.getEdgeIdGetter();
            final DoubleProperty G_aa = (DoubleProperty) _G_WithProperties.getEdgePropertyByName(G_aa_ext);
            // Base address of element 0; an edge's slot is found by offsetting it by the edge id
            // times the double size.
            final long G_aa_addr = ((UnsafeDoubleArray) G_aa.array).getAddressOf(0);
            // Checked before any allocation or parallel work starts.
            if (!G.isSemiSorted()) {
                throw new IllegalStateException("Graph must be semi-sorted");
            }
            // Built once here and read by every segment's iterator.
            final SegmentIndexStore commonNeighborIndexG =
                    new SegmentIndexStore(G, 0x1 << 16, 0x1 << 10);
            Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                @Override
                public void doSegment(int _n1_from, int _n1_to) throws InterruptedException {
                    // A fresh context and iterator per segment keep the mutable sum local to one
                    // thread.
                    cmnbr_ctx_n cni_context = new cmnbr_ctx_n(getPrintHelper(), G);
                    IndexedCommonNeighborIterator cni_iterator =
                            new IndexedCommonNeighborIterator(G, commonNeighborIndexG, cni_context, getRuntimeConfig());
                    for (int _n1 = _n1_from; _n1 < _n1_to; _n1++) {
                        // The out-edges of _n1 occupy the index range from begin(_n1) up to, but
                        // not including, begin(_n1 + 1).
                        for (long _t2_idx = G.begin(_n1); _t2_idx < G.begin(_n1 + 1); _t2_idx++) {
                            int _t2 = G.nodeIdx(_t2_idx);
                            {
                                int src = -1;
                                int dst = -1;
                                double __S0 = 0;
                                long e = -1;
                                e = _t2_idx;
                                src = _n1;
                                dst = _t2;
                                // The sum is zeroed for every edge, so edges with no common
                                // neighbors get 0.
                                __S0 = 0;
                                cni_context.src = src;
                                cni_context.__S0 = __S0;
                                cni_iterator.setSourceAndDestination(src, dst);
                                // The sum is read back only after the search returns.
                                cni_iterator.startSearch();
                                __S0 = cni_context.__S0;
                                // The edge index is mapped to its edge id before addressing; for
                                // example, id 5 lands 40 bytes past the base when doubles are 8
                                // bytes.
                                UNSAFE.putDouble(null, (G_aa_addr + (__G_edgeIdGetter.getEdgeId(e) * UnsafeUtils.SIZE_OF_Double)), __S0);
                            }
                        }
                    }
                    // Cancellation is checked once per segment, after all of its edges are done.
                    checkCancellation();
                }
            });
        } finally {
            // Runs on both normal and exceptional exit.
            cleanup();
        }
    }

    // Tells whether the given argument of the given procedure is an output argument
    public boolean isOutArg(String procedureName, int argIndex) {
        // A null name is rejected explicitly, before the switch on it is reached.
        if (procedureName == null) {
            throw new NullPointerException("procedureName must not be null");
        }
        switch (procedureName) {
            case "adamic_adar":
                switch (argIndex) {
                    case 0:
                        return false;
                    // Index 1, the aa property name, is the only output; index 0, the graph, is
                    // input.
                    case 1:
                        return true;
                    default:
                        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure "
                                + procedureName);
                }
            default:
                throw new IllegalArgumentException("unknown procedure name: " + procedureName);
        }
    }
}
