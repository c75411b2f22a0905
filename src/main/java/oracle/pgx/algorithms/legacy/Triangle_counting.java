/*
 * Counts triangles in the graph in parallel over ranges of vertices. For each edge from u to v
 * with v greater than u, an indexed common-neighbor iterator looks for shared neighbors w above v
 * and reports each one to a CmnbrCtxW context, which bumps a counter. Each segment keeps its own
 * context, iterator and running count, and merges that count into a shared atomic total once at
 * the end. The SegmentIndexStore built up front is shared by the iterators of all segments.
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
import oracle.pgx.runtime.scalar.GmAtomicLong;

public final class Triangle_counting extends App {
    
    public Triangle_counting() {
        this((TaskContext) null);
    }
    
    public Triangle_counting(TaskContext __tc) {
        super(__tc);
    }
    
    /**
     * Callback target for one iterator; t_prv carries the running count into and out of each
     * search, and only nextFull changes it.
     */
    private static final class CmnbrCtxW implements CommonNeighborContext {
        
        private final App.PrintHelper printHelper;
        
        private GmGraph G;
        private int u;
        private int v;
        private long t_prv;
        
        private CmnbrCtxW(final App.PrintHelper printHelper, GmGraph G) {
            this.printHelper = printHelper;
            this.G = G;
        }
        
        @Override
        public void next(int w) {
        }
        
        // every common neighbor closes one triangle
        @Override
        public void nextFull(int w, long w_idx, long e2) {
            t_prv = t_prv + 1l;
        }
        
        private App.PrintHelper getPrintHelper() {
            return printHelper;
        }
    }
    
    @Procedure
    public long triangle_counting(GmGraphWithProperties _G_WithProperties) throws InterruptedException {
        try {
            final GmGraph G = _G_WithProperties.getGraph();
            G.getEdgeIdGetter();
            // The semi-sorted check runs before the common-neighbor index is built, so an unsorted
            // graph fails before any counting.
            if (!G.isSemiSorted()) {
                throw new IllegalStateException("Graph must be semi-sorted");
            }
            final SegmentIndexStore commonNeighborIndexG
                    = new SegmentIndexStore(G, 65536, 1024);
            final GmAtomicLong t;
            t = new GmAtomicLong(0);
            t.set(0);
            // Each segment creates its own context and iterator, so these objects are never shared
            // between threads.
            Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                @Override
                public void doSegment(int u_from, int u_to) throws InterruptedException {
                    final CommonNeighborContext cni_context;
                    final CmnbrCtxW cni_context_casted;
                    cni_context_casted = new CmnbrCtxW(Triangle_counting.this.getPrintHelper(), G);
                    cni_context = cni_context_casted;
                    final IndexedCommonNeighborIterator cni_iterator;
                    cni_iterator = new IndexedCommonNeighborIterator(G, commonNeighborIndexG,
                            cni_context, Triangle_counting.this.getRuntimeConfig());
                    // Per-segment sum: it is handed to the context before each search and read
                    // back after it, so the counts from all of the segment's edges accumulate
                    // here.
                    long t_prv = 0l;
                    t_prv = 0;
                    for (int u = u_from; u < u_to; u++) {
                        for (long v_idx = G.begin(u); v_idx < G.begin(u + 1); v_idx++) {
                            final int v;
                            v = G.nodeIdx(v_idx);
                            // count each triangle once, ordered u < v < w
                            if (v > u) {
                                cni_context_casted.u = u;
                                cni_context_casted.v = v;
                                cni_context_casted.t_prv = t_prv;
                                cni_iterator.setSourceAndDestination(u, v);
                                // The bound v + 1 keeps only w greater than v. Example: for a
                                // triangle on vertices 1, 2 and 3, if 3 is reported as a common
                                // neighbor of 1 and 2, the edge 1 to 2 counts it, while the edges
                                // 1 to 3 and 2 to 3 need w of at least 4, so the triangle adds
                                // exactly one.
                                cni_iterator.setMinValue(v + 1);
                                cni_iterator.startSearch();
                                t_prv = cni_context_casted.t_prv;
                            }
                        }
                    }
                    // One atomic add per segment merges the local sum into the shared total.
                    t.atomicAdd(t_prv);
                    
                    Triangle_counting.this.checkCancellation();
                }
            });
            
            return t.get();
        } finally {
            cleanup();
        }
    }
    
    /**
     * The procedure takes only the graph, which is an input; any other index or name throws
     * IllegalArgumentException.
     */
    @Override
    public boolean isOutArg(String procedureName, int argIndex) {
        if (procedureName == null) {
            throw new NullPointerException("procedureName must not be null");
        }
        switch (procedureName) {
        case "triangle_counting":
            switch (argIndex) {
            case 0:
                return false;
            default:
                throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
            }
        default:
            throw new IllegalArgumentException("unknown procedure name: " + procedureName);
        }
    }
}
