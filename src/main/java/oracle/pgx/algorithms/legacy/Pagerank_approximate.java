/*
 * Computes an approximate PageRank by pushing rank changes forward along out-edges, and writes the
 * result into a named vertex double property. Only vertices whose last change was at least tol
 * push. Two off-heap per-vertex arrays hold the state. One pairs each rank with the change it
 * receives this round; the other pairs the change the vertex last made with the reciprocal of its
 * out-degree. Each round, active vertices first add their change times that reciprocal to every
 * out-neighbour's incoming total. Then each vertex turns its incoming total into a new rank and
 * decides whether it stays active; rounds stop when none does or after max_iter rounds.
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
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.scalar.GmAtomicBoolean;
import oracle.pgx.runtime.util.UnsafeAtomicUtils;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeBooleanArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDoubleArray;

import sun.misc.Unsafe;

public final class Pagerank_approximate
extends App {
    public Pagerank_approximate() {
        this(null);
    }

    public Pagerank_approximate(final TaskContext origin) {
        super(origin);
    }

    /**
     * Entries are two doubles: the current rank and the change collected from in-neighbours during
     * the push phase. The update phase reads and rewrites both for the same vertex.
     */
    private static final class CombinedRankNewDelta
    implements MemoryResource {

        private static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();


        private static final long ENTRY_SIZE = UnsafeUtils.SIZE_OF_Double + UnsafeUtils.SIZE_OF_Double;
        private static final long G_rank_offset = 0;
        private static final long new_delta_offset = G_rank_offset+UnsafeUtils.SIZE_OF_Double;

        private final long baseAddress;
        private final long size;

        private boolean allocated = true;

        private CombinedRankNewDelta(long size) {
            baseAddress = UnsafeUtils.allocateMemory(size * ENTRY_SIZE, false);
            this.size = size;
        }


        private long getG_rankAddress(final long index) {
                return baseAddress + index*ENTRY_SIZE + G_rank_offset;
        }
        /**
         * Exposed as a raw address so the push phase can add to it with
         * UnsafeAtomicUtils.atomicAdd, because several vertices may push to the same target at
         * once.
         */
        private long getnew_deltaAddress(final long index) {
                return baseAddress + index*ENTRY_SIZE + new_delta_offset;
        }

        private double G_rank(final long index) {
            return UNSAFE.getDouble(null, getG_rankAddress(index));
        }
        private double new_delta(final long index) {
            return UNSAFE.getDouble(null, getnew_deltaAddress(index));
        }

        private void G_rank(final long index, final double value) {
            UNSAFE.putDouble(null, getG_rankAddress(index), value);
        }
        private void new_delta(final long index, final double value) {
            UNSAFE.putDouble(null, getnew_deltaAddress(index), value);
        }

        @Override
        public void close() {
            if(allocated) {
                UnsafeUtils.freeMemory(baseAddress, size * ENTRY_SIZE);
                allocated = false;
            }
        }
    }

    /**
     * Entries are two doubles: the change the vertex made in its last update and the reciprocal of
     * its out-degree. The push phase reads both for the pushing vertex.
     */
    private static final class CombinedMyDeltaOutDegree
    implements MemoryResource {

        private static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();


        private static final long ENTRY_SIZE = UnsafeUtils.SIZE_OF_Double + UnsafeUtils.SIZE_OF_Double;
        private static final long my_delta_offset = 0;
        private static final long out__degree_offset = my_delta_offset+UnsafeUtils.SIZE_OF_Double;

        private final long baseAddress;
        private final long size;

        private boolean allocated = true;

        private CombinedMyDeltaOutDegree(long size) {
            baseAddress = UnsafeUtils.allocateMemory(size * ENTRY_SIZE, false);
            this.size = size;
        }


        private long getmy_deltaAddress(final long index) {
                return baseAddress + index*ENTRY_SIZE + my_delta_offset;
        }
        private long getout__degreeAddress(final long index) {
                return baseAddress + index*ENTRY_SIZE + out__degree_offset;
        }

        private double my_delta(final long index) {
            return UNSAFE.getDouble(null, getmy_deltaAddress(index));
        }
        /**
         * Returns the reciprocal stored at init, not the degree itself; it is a double so that
         * zero out-degree can be held as Infinity.
         */
        private double out__degree(final long index) {
            return UNSAFE.getDouble(null, getout__degreeAddress(index));
        }

        private void my_delta(final long index, final double value) {
            UNSAFE.putDouble(null, getmy_deltaAddress(index), value);
        }
        private void out__degree(final long index, final double value) {
            UNSAFE.putDouble(null, getout__degreeAddress(index), value);
        }

        @Override
        public void close() {
            if(allocated) {
                UnsafeUtils.freeMemory(baseAddress, size * ENTRY_SIZE);
                allocated = false;
            }
        }
    }

    /**
     * No reverse edges are built here, because ranks move forward along out-edges. tol is compared
     * with each vertex's own change. With max_iter of 0 or less, every rank stays at 1/N. cleanup
     * runs in finally on every exit.
     */
    @Procedure
    public void approximate_pagerank(final GmGraphWithProperties _G_WithProperties, final double tol, final double damp, final int max_iter, final String G_rank_ext)
    throws InterruptedException
    {
        try {

        final GmGraph G = _G_WithProperties.getGraph();
        G.getEdgeIdGetter();
            final DoubleProperty G_rank = (DoubleProperty) _G_WithProperties.getVertexPropertyByName(G_rank_ext); // out
            // The final loop writes vertex i at this base plus i doubles; the cast throws
            // ClassCastException if the property is not backed by an UnsafeDoubleArray.
            final long G_rank_addr = ((UnsafeDoubleArray) (Object) G_rank.array).getAddressOf(0);
        // Holder for values that the anonymous loop bodies read and that change between rounds;
        // iteration selects which update formula runs.
        class Captured {
                double initial_rank_value;
                int iteration;
        }
            final Captured captured = new Captured();
        captured.initial_rank_value = 0.0;
        // Set by any vertex that stays active during a round; the while condition reads it after
        // both phases have run.
        final GmAtomicBoolean nodes_active = new GmAtomicBoolean(false);
        captured.iteration = 0;
        double N = 0.0;

            // Activity flags: set for every vertex at init, rewritten by each update phase and
            // read by the next push phase.
            final BooleanProperty G_active = new BooleanProperty(getArrayFactory().allocateBooleanArray(G.numNodes()));
            addResource(G_active);
            final long G_active_addr = ((UnsafeBooleanArray) (UnsafeBooleanArray)(Object) G_active.array).getAddressOf(0);
            // combined struct
            final CombinedRankNewDelta combinedRankNewDelta = new CombinedRankNewDelta(G.numNodes());
            addResource(combinedRankNewDelta);
            // combined struct
            final CombinedMyDeltaOutDegree combinedMyDeltaOutDegree = new CombinedMyDeltaOutDegree(G.numNodes());
            addResource(combinedMyDeltaOutDegree);

        // 1.0 makes this a double division, so 4 vertices give 0.25. With zero vertices the value
        // is infinite, but no loop body ever reads it.
        captured.initial_rank_value = (1.0 / (G.numNodes()));
        nodes_active.set(true);
        captured.iteration = 0;
        N = (G.numNodes());
        // init1 loop opt
            Parallel.foreach(
            new ThreadPool.ForEachInt(G.numNodes()) {
                public void doSegment(
                    int from,
                    int to
                )
                        throws InterruptedException {

                    for (
                        int i = from;
                        i < to;
                        ++i
                    ) {
                            // Storing 1/out-degree lets the push multiply instead of divide. A
                            // vertex with no out-edges gets Infinity, which is never used because
                            // the push loop visits no edges for it.
                            combinedMyDeltaOutDegree.out__degree(i,((G.outDegree(i) == 0L) ? Double.POSITIVE_INFINITY : (1.0 / (G.outDegree(i)))));
                            UNSAFE.putBoolean(null, G_active_addr + i*UnsafeUtils.SIZE_OF_Boolean, true);
                            // my_delta starts at the initial rank, so the first push sends the
                            // whole 1/N value rather than a change.
                            combinedMyDeltaOutDegree.my_delta(i,captured.initial_rank_value);
                            combinedRankNewDelta.new_delta(i,0.0);
                                                        combinedRankNewDelta.G_rank(i,captured.initial_rank_value);
                    }
                    Pagerank_approximate.this.checkCancellation();
                }
            });

                        while (nodes_active.get() && (captured.iteration < max_iter)) {
                // Cleared before the phases so that only vertices still active in this round can
                // set it again.
                nodes_active.set(false);
                        Parallel.foreach(
                new ThreadPool.ForEachInt(G.numNodes()) {
                    public void doSegment(
                        int from,
                        int to
                    )
                            throws InterruptedException {

                            for (
                            int n = from;
                            n < to;
                            ++n
                        ) {
                            // Inactive vertices push nothing, but their own ranks are still
                            // updated from what others push.
                            if (UNSAFE.getBoolean(null, G_active_addr + n*UnsafeUtils.SIZE_OF_Boolean)) {
                                        for (
                                    long k_idx = G.begin(n);
                                    k_idx < G.begin(n+1);
                                    k_idx++
                                ) {
                                    int k = G.nodeIdx(k_idx);
                                    double combined_rank_new_delta__k_prv = 0.0;
                                    combined_rank_new_delta__k_prv = 0.0;
                                    // Example: my_delta 0.25 and out-degree 2 push 0.25 * 0.5 =
                                    // 0.125 to each out-neighbour.
                                    combined_rank_new_delta__k_prv+=combinedMyDeltaOutDegree.my_delta(n) * combinedMyDeltaOutDegree.out__degree(n);
                                    // Several vertices can push into the same k concurrently, so
                                    // the add must be atomic.
                                    UnsafeAtomicUtils.atomicAdd(combinedRankNewDelta.getnew_deltaAddress(k), combined_rank_new_delta__k_prv);
                                }

                            }
                        }
                        Pagerank_approximate.this.checkCancellation();
                    }
                });
                            Parallel.foreach(
                new ThreadPool.ForEachInt(G.numNodes()) {
                    public void doSegment(
                        int from,
                        int to
                    )
                            throws InterruptedException {

                        boolean nodes_active_prv = false;
                        nodes_active_prv = false;
                            for (
                            int n = from;
                            n < to;
                            ++n
                        ) {
                            double new_page_rank = (0.0);
                            double normalized_delta = (0.0);
                                // In round 0 the incoming total holds whole ranks, so the rank is
                                // rebuilt from the teleport share; later rounds add only the
                                // damped incoming change. Example: initial 0.25, damp 0.85 and
                                // incoming 0.125 give 0.0375 + 0.10625 = 0.14375, a change of
                                // -0.10625.
                                if (captured.iteration == 0) {
                                    new_page_rank = (captured.initial_rank_value * (1 - damp) + damp * combinedRankNewDelta.new_delta(n));
                                    normalized_delta = (new_page_rank - captured.initial_rank_value);
                            } else {
                                    new_page_rank = (combinedRankNewDelta.G_rank(n) + damp * combinedRankNewDelta.new_delta(n));
                                    normalized_delta = (damp * combinedRankNewDelta.new_delta(n));
                            }
                            // The incoming total must be zero before the next push phase adds to
                            // it again.
                            combinedRankNewDelta.new_delta(n,0.0);
                                                        combinedRankNewDelta.G_rank(n,new_page_rank);
                            // The signed change is kept for the next push; only its magnitude is
                            // tested against tol.
                            combinedMyDeltaOutDegree.my_delta(n,normalized_delta);
                            if (normalized_delta < 0) {
                                normalized_delta = -1 * normalized_delta;
                            }
                                // A change below tol deactivates the vertex; a change at or above
                                // tol keeps it active and keeps the round loop going.
                                if (normalized_delta < tol) {
                                    UNSAFE.putBoolean(null, G_active_addr + n*UnsafeUtils.SIZE_OF_Boolean, false);
                            } else {
                                    UNSAFE.putBoolean(null, G_active_addr + n*UnsafeUtils.SIZE_OF_Boolean, true);
                                nodes_active_prv |= true;
                            }
                        }
                                // One atomic OR per segment instead of one per vertex.
                                nodes_active.atomicOr(nodes_active_prv);
                        Pagerank_approximate.this.checkCancellation();
                    }
                });
                // iteration counts finished rounds and is compared with max_iter in the while
                // condition.
                captured.iteration++;
                checkCancellation();
            }

            // Copies the final ranks into the caller's property.
            Parallel.foreach(
            new ThreadPool.ForEachInt(G.numNodes()) {
                public void doSegment(
                    int from,
                    int to
                )
                        throws InterruptedException {

                        for (
                        int i = from;
                        i < to;
                        ++i
                    ) {
                            UNSAFE.putDouble(null, G_rank_addr + i*UnsafeUtils.SIZE_OF_Double, combinedRankNewDelta.G_rank(i));
                    }
                    Pagerank_approximate.this.checkCancellation();
                }
            });
                // The allocated flag of each combined struct makes a later close of it free
                // nothing.
                combinedMyDeltaOutDegree.close();
                combinedRankNewDelta.close();
                G_active.close();

        } finally {
            cleanup();
        }
    }

    /**
     * Only argument 4, the rank property name, is an output. Other indices and procedure names
     * throw IllegalArgumentException, and a null name throws NullPointerException.
     */
    @Override
    public boolean isOutArg(final String procedureName, final int argIndex) {
        if (procedureName == null) {
            throw new NullPointerException("procedureName must not be null");
        }
        switch (procedureName) {
            case "approximate_pagerank":
                switch(argIndex) {
                    case 0:
                        return false;
                    case 1:
                        return false;
                    case 2:
                        return false;
                    case 3:
                        return false;
                    case 4:
                        return true; //property
                    default:
                        throw new IllegalArgumentException("invalid argument index "+argIndex+" for procedure "+procedureName);
                }
            default:
                throw new IllegalArgumentException("unknown procedure name: "+procedureName);
        }
    }
}
