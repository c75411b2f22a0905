/*
 * Computes a local clustering coefficient for every vertex into a double vertex property, from
 * counts of common neighbors between the vertex and each of its out-neighbors. A parallel pass
 * gives each segment one cmnbr_ctx_n and one IndexedCommonNeighborIterator built over a shared
 * SegmentIndexStore. For each out-neighbor m of t0, the iterator searches common neighbors above m
 * and the context counts them. isOutArg marks the property argument as the only output.
 */
package oracle.pgx.algorithms.legacy;

public final class Local_clustering_coefficient extends oracle.pgx.runtime.App {

    public Local_clustering_coefficient() {

        this(null);
    }

    public Local_clustering_coefficient(oracle.pgx.runtime.TaskContext origin) {

        super(origin);
    }

    /**
     * Callback state for the common-neighbor iterator. lcount is loaded before each search,
     * increased by one in nextFull for each reported common neighbor, and read back afterwards;
     * next adds nothing.
     */
    private static final class cmnbr_ctx_n implements oracle.pgx.runtime.commonneighbor.CommonNeighborContext {

        private final oracle.pgx.runtime.App.PrintHelper printHelper;

        private oracle.pgx.runtime.GmGraph G;

        private int t0;

        private int m;

        private long lcount;

        private cmnbr_ctx_n(oracle.pgx.runtime.App.PrintHelper printHelper, oracle.pgx.runtime.GmGraph G) {

            this.printHelper = printHelper;
            this.G = G;
        }

        @java.lang.Override
        public void next(int m_outnbr) {

        }

        @java.lang.Override
        public void nextFull(int m_outnbr, long n_outedge_idx, long m_outedge_idx) {

            lcount = lcount + 1;
        }

        private oracle.pgx.runtime.App.PrintHelper getPrintHelper() {

            return printHelper;
        }
    }

    @oracle.pgx.runtime.annotation.Procedure
    public void local_clustering_coefficient(oracle.pgx.runtime.GmGraphWithProperties _G_WithProperties, java.lang.String G_lcc_ext)
                                                                                                                                   throws java.lang.InterruptedException {
        try {
            oracle.pgx.runtime.GmGraph G = _G_WithProperties.getGraph();
            G.getEdgeIdGetter();
            final oracle.pgx.runtime.property.impl.DoubleProperty G_lcc = (oracle.pgx.runtime.property.impl.DoubleProperty)_G_WithProperties.getVertexPropertyByName(G_lcc_ext);
            long G_lcc_addr = ((oracle.pgx.runtime.util.arrays.unsafe.UnsafeDoubleArray)G_lcc.array).getAddressOf(0);

            // Graphs that are not semi-sorted are rejected with IllegalStateException before any
            // coefficient is written.
            if (!G.isSemiSorted()) {
                throw new java.lang.IllegalStateException("Graph must be semi-sorted");
            }

            oracle.pgx.runtime.commonneighbor.SegmentIndexStore commonNeighborIndexG = new oracle.pgx.runtime.commonneighbor.SegmentIndexStore(G, 65536, 1024);

            //------------------------------------------------
            // local clustering coefficient
            //------------------------------------------------
            oracle.pgx.runtime.Parallel.foreach(new oracle.pgx.runtime.ThreadPool.ForEachInt(G.numNodes()) {
                @Override
                public void doSegment(int t0_from, int t0_to) throws InterruptedException {
                    // One context and one iterator are created per segment and reused for all of
                    // its vertices, so no two threads share them.
                    cmnbr_ctx_n cni_context = new cmnbr_ctx_n(getPrintHelper(), G);

                    oracle.pgx.runtime.commonneighbor.IndexedCommonNeighborIterator cni_iterator = new oracle.pgx.runtime.commonneighbor.IndexedCommonNeighborIterator(G, commonNeighborIndexG, cni_context, getRuntimeConfig());
                    for (int t0 = t0_from; t0 < t0_to; t0++) {

                        // Vertices with fewer than two out-neighbors keep 0.0, which also keeps
                        // the divisor below from being zero.
                        UNSAFE.putDouble(null, G_lcc_addr + (t0) * oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Double, 0.0);
                        if (G.outDegree(t0) >= 2) {
                            long lcount = 0;
                            lcount = 0;
                            // count common neighbors of t0 and m that are greater than m
                            for (long m_idx = G.begin(t0); m_idx < G.begin(t0 + 1); m_idx = m_idx + 1) {
                                int m = G.nodeIdx(m_idx);
                                // The running count is handed to the context before each search
                                // and read back after it, so the counts from all out-neighbors of
                                // t0 add up.
                                cni_context.lcount = lcount;
                                cni_context.m = m;
                                cni_context.t0 = t0;
                                cni_iterator.setSourceAndDestination(t0, m);
                                // Restricting the search to neighbors above m counts each
                                // unordered pair {m, k} once rather than twice.
                                cni_iterator.setMinValue(m + 1);
                                cni_iterator.startSearch();
                                lcount = cni_context.lcount;
                            }

                            // 2 * lcount / (d * (d - 1)) is lcount over the d(d-1)/2 possible
                            // neighbor pairs; the 1.0 makes the product a double, so it cannot
                            // overflow int. Example: d = 4 and lcount = 3 give 6 / 12 = 0.5.
                            UNSAFE.putDouble(null, G_lcc_addr + (t0) * oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Double, (2.0 * lcount) / (G.outDegree(t0) * (G.outDegree(t0) - 1.0)));
                        }
                    }

                    checkCancellation();
                }
            });
        } finally {
            cleanup();
        }
    }

    /**
     * Only index 1, the coefficient property, is an output. Unknown indices or procedure names
     * throw IllegalArgumentException, and a null name throws NullPointerException.
     */
    @Override
    public boolean isOutArg(java.lang.String procedureName, int argIndex) {

        if (procedureName == null) {
            throw new java.lang.NullPointerException("procedureName must not be null");
        }

        switch (procedureName) {
        case "local_clustering_coefficient":
            switch (argIndex) {
            case 0:
                return false; //_G_WithProperties
            case 1:
                return true; //G_lcc_ext
            default:
                throw new java.lang.IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
            }

        default:
            throw new java.lang.IllegalArgumentException("unknown procedure name: " + procedureName);
        }
    }

}
