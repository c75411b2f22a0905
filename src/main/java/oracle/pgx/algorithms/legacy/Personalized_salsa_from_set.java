/*
 * Computes personalized SALSA scores on a graph whose vertices are split into hubs (left) and
 * authorities (right) by a boolean property, with the walk restarting at a given source set, and
 * writes the scores into a named double property. It first derives per-vertex degrees, counts the
 * sources on each side and the number of hubs, and seeds the initial ranks. It then repeats sweeps
 * in which each vertex with edges sums the previous sweep's rank over two-step paths: forward then
 * back for hubs, back then forward for authorities. Sweeps stop once the total absolute change is
 * at most tol or max_iter sweeps have run, and each side's scores are then divided by that side's
 * source count. isOutArg reports that only the last argument, the rank property name, is written.
 */
package oracle.pgx.algorithms.legacy;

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
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.scalar.GmAtomicDouble;
import oracle.pgx.runtime.scalar.GmAtomicInteger;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeBooleanArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDoubleArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeIntArray;

/**
 * Runs as a PGX runtime App, so the parallel loops, cancellation checks, array factory and cleanup
 * come from the App base class.
 */
public final class Personalized_salsa_from_set extends App {

    /**
     * Creates the algorithm with no originating task context by passing null to the other
     * constructor.
     */
    public Personalized_salsa_from_set() {
        this(null);
    }

    public Personalized_salsa_from_set(TaskContext origin) {
        super(origin);
    }


    /**
     * Reads the side flags from G_is_left_ext and leaves the result in G_rank_ext; damp is the
     * restart weight given to source vertices, tol bounds the summed absolute change per sweep,
     * and max_iter caps the number of sweeps.
     */
    @Procedure
    public void personalized_salsa_from_set(GmGraphWithProperties _G_WithProperties, VertexSet source, String G_is_left_ext, double damp, double tol, int max_iter, String G_rank_ext) throws InterruptedException {

        try {
            GmGraph G = _G_WithProperties.getGraph();
            G.getEdgeIdGetter();
            BooleanProperty G_is_left = ((BooleanProperty) _G_WithProperties.getVertexPropertyByName(G_is_left_ext));
            // The property arrays are reached through raw base addresses, so every later access is
            // base + node * element size with no bounds check; node ids must lie in [0, numNodes).
            long G_is_left_addr = ((UnsafeBooleanArray) (Object) G_is_left.array).getAddressOf(0L);

            DoubleProperty G_rank = ((DoubleProperty) _G_WithProperties.getVertexPropertyByName(G_rank_ext));
            long G_rank_addr = ((UnsafeDoubleArray) (Object) G_rank.array).getAddressOf(0L);

            // Reverse edges are required because inDegree, rBegin and rNodeIdx are used below to
            // walk incoming edges.
            G.makeReverseEdges();
            // Locals captured by the anonymous parallel bodies must be effectively final, so
            // counters that are assigned after those bodies are created live as fields of this
            // holder instead.
            final class OuterAccessWrapper {
                int num_hubs;
                int num_auths;
                int leftSourceCount;
                int rightSourceCount;
            }

            OuterAccessWrapper wrapper = new OuterAccessWrapper();
            int N = 0;
            int M = 0;
            // Atomic because every parallel segment of a sweep adds its partial change into it
            // concurrently.
            GmAtomicDouble diff = new GmAtomicDouble(0.0);
            int cnt = 0;
            wrapper.num_hubs = 0;
            wrapper.num_auths = 0;
            GmAtomicInteger hubCounter;
            // Atomic so that the parallel hub-counting segments can add their partial counts
            // without losing updates.
            hubCounter = new GmAtomicInteger(0);
            wrapper.leftSourceCount = 0;
            wrapper.rightSourceCount = 0;
            // G_deg, G_is_start, the two degree arrays and G_rank_nxt are scratch properties that
            // exist only for this run.
            DoubleProperty G_deg = (DoubleProperty) new DoubleProperty(getArrayFactory().allocateDoubleArray(G.numNodes()));
            long G_deg_addr = ((UnsafeDoubleArray)(UnsafeDoubleArray) (Object) G_deg.array).getAddressOf(0L);

            BooleanProperty G_is_start = (BooleanProperty) new BooleanProperty(getArrayFactory().allocateBooleanArray(G.numNodes()));
            long G_is_start_addr = ((UnsafeBooleanArray)(UnsafeBooleanArray) (Object) G_is_start.array).getAddressOf(0L);

            IntegerProperty G_in__degree = (IntegerProperty) new IntegerProperty(getArrayFactory().allocateIntArray(G.numNodes()));
            long G_in__degree_addr = ((UnsafeIntArray)(UnsafeIntArray) G_in__degree.array).getAddressOf(0L);

            IntegerProperty G_out__degree = (IntegerProperty) new IntegerProperty(getArrayFactory().allocateIntArray(G.numNodes()));
            long G_out__degree_addr = ((UnsafeIntArray)(UnsafeIntArray) G_out__degree.array).getAddressOf(0L);

            DoubleProperty G_rank_nxt = (DoubleProperty) new DoubleProperty(getArrayFactory().allocateDoubleArray(G.numNodes()));
            long G_rank_nxt_addr = ((UnsafeDoubleArray)(UnsafeDoubleArray) (Object) G_rank_nxt.array).getAddressOf(0L);


            N = G.numNodes();
            M = (int) source.size();
            // node level / vertex level computational code section
            Parallel.foreach(new ThreadPool.ForEachInt((int) G.numNodes()) {
                @Override
                public void doSegment(int nodeFrom, int nodeTo) throws InterruptedException {
                    for (int node = nodeFrom; node < nodeTo; node++) {
                        // Degrees are cached once so the sweeps can read them from flat arrays
                        // instead of querying the graph again.
                        UNSAFE.putInt(null, G_out__degree_addr + node * UnsafeUtils.SIZE_OF_Int, (int) (G.outDegree(node)));
                        UNSAFE.putInt(null, G_in__degree_addr + node * UnsafeUtils.SIZE_OF_Int, (int) (G.inDegree(node)));

                    }
                    checkCancellation();
                }
            });

            // With an empty source set or an empty graph nothing is computed and G_rank keeps
            // whatever it held before.
            if (M != 0 && N != 0) {

                // node level / vertex level computational code section
                Parallel.foreach(new ThreadPool.ForEachInt((int) G.numNodes()) {
                    @Override
                    public void doSegment(int nodeFrom, int nodeTo) throws InterruptedException {
                        for (int node = nodeFrom; node < nodeTo; node++) {
                            // Clears the source markers so that only the seeding loop below
                            // decides which vertices count as starts.
                            UNSAFE.putBoolean(null, G_is_start_addr + node * UnsafeUtils.SIZE_OF_Boolean, (boolean) false);

                            // A hub's degree is its out-degree and an authority's is its
                            // in-degree; a hub with 3 outgoing edges gets 3.0, an authority with 2
                            // incoming edges gets 2.0.
                            UNSAFE.putDouble(null, G_deg_addr + node * UnsafeUtils.SIZE_OF_Double, (double) ((UNSAFE.getBoolean(null, G_is_left_addr + node * UnsafeUtils.SIZE_OF_Boolean)) ? (UNSAFE.getInt(null, G_out__degree_addr + node * UnsafeUtils.SIZE_OF_Int)) : (UNSAFE.getInt(null, G_in__degree_addr + node * UnsafeUtils.SIZE_OF_Int))));
                        }
                        checkCancellation();
                    }
                });

                // count the right-side source vertices
                wrapper.rightSourceCount = 0;
                // Counted sequentially over the source set; these counts choose the seeding branch
                // below and are the divisors for seeding and for the final normalization.
                VertexIterator rightIt = source.iterator();
                // Loop through all source vertices
                while (rightIt.hasNext()) {
                    int node = rightIt.next();

                    if ((UNSAFE.getBoolean(null, G_is_left_addr + node * UnsafeUtils.SIZE_OF_Boolean)) == false) {
                        wrapper.rightSourceCount = wrapper.rightSourceCount + 1;
                    }
                    checkCancellation();
                }

                // count the left-side source vertices
                wrapper.leftSourceCount = 0;
                VertexIterator leftIt = source.iterator();
                // Loop through all source vertices
                while (leftIt.hasNext()) {
                    int node = leftIt.next();

                    if ((UNSAFE.getBoolean(null, G_is_left_addr + node * UnsafeUtils.SIZE_OF_Boolean)) == true) {
                        wrapper.leftSourceCount = wrapper.leftSourceCount + 1;
                    }
                    checkCancellation();
                }
                hubCounter.set(0);
                // loop through all nodes

                // node level / vertex level computational code section
                Parallel.foreach(new ThreadPool.ForEachInt((int) G.numNodes()) {
                    @Override
                    public void doSegment(int nodeFrom, int nodeTo) throws InterruptedException {
                        // Each segment counts its hubs locally and makes a single atomic add, so
                        // the counter is touched once per segment rather than once per hub.
                        int hubPrv = 0;
                        hubPrv = 0;
                        for (int node = nodeFrom; node < nodeTo; node++) {
                            if ((UNSAFE.getBoolean(null, G_is_left_addr + node * UnsafeUtils.SIZE_OF_Boolean)) == true) {
                                hubPrv = hubPrv + 1;
                            }

                        }
                        hubCounter.atomicAdd(hubPrv);
                        checkCancellation();
                    }
                });
                wrapper.num_hubs = 0;
                cnt = 0;
                wrapper.num_hubs = hubCounter.get();
                // Every vertex that is not a hub is counted as an authority, e.g. 10 vertices with
                // 6 hubs give 4 authorities.
                wrapper.num_auths = N - wrapper.num_hubs;

                // Because the source set is non-empty, at least one side has sources, so exactly
                // one of these three initializations runs; when both sides have sources every
                // vertex starts at 0 before the sources are seeded.
                if ((wrapper.leftSourceCount > 0) && (wrapper.rightSourceCount > 0)) {
                    Parallel.foreach(new ThreadPool.ForEachInt((int) G.numNodes()) {
                        @Override
                        public void doSegment(int nodeFrom, int nodeTo) throws InterruptedException {
                            for (int node = nodeFrom; node < nodeTo; node++) {
                                UNSAFE.putDouble(null, G_rank_addr + node * UnsafeUtils.SIZE_OF_Double, (double) (0D));
                            }
                            checkCancellation();
                        }
                    });
                } else {
                    if ((wrapper.leftSourceCount > 0) && (wrapper.rightSourceCount == 0)) {
                        Parallel.foreach(new ThreadPool.ForEachInt((int) G.numNodes()) {
                            @Override
                            public void doSegment(int nodeFrom, int nodeTo) throws InterruptedException {
                                for (int node = nodeFrom; node < nodeTo; node++) {
                                    // With sources only on the hub side, hubs start at 0 and
                                    // authorities start uniform; 4 authorities give each 0.25.
                                    UNSAFE.putDouble(null, G_rank_addr + node * UnsafeUtils.SIZE_OF_Double, (double) (((UNSAFE.getBoolean(null, G_is_left_addr + node * UnsafeUtils.SIZE_OF_Boolean))) ? (0D) : ((1D / wrapper.num_auths))));
                                }
                                checkCancellation();
                            }
                        });
                    } else {
                        if ((wrapper.leftSourceCount == 0) && (wrapper.rightSourceCount > 0)) {
                            Parallel.foreach(new ThreadPool.ForEachInt((int) G.numNodes()) {
                                @Override
                                public void doSegment(int nodeFrom, int nodeTo) throws InterruptedException {
                                    for (int node = nodeFrom; node < nodeTo; node++) {
                                        // With sources only on the authority side, the roles swap:
                                        // each hub starts at 1 / num_hubs and authorities at 0.
                                        UNSAFE.putDouble(null, G_rank_addr + node * UnsafeUtils.SIZE_OF_Double, (double) (((UNSAFE.getBoolean(null, G_is_left_addr + node * UnsafeUtils.SIZE_OF_Boolean))) ? ((1D / wrapper.num_hubs)) : (0D)));
                                    }
                                    checkCancellation();
                                }
                            });
                        }
                    }

                }
                // mark the sources and give them their initial rank
                VertexIterator seedIt = source.iterator();
                // Loop through all source vertices
                while (seedIt.hasNext()) {
                    int node = seedIt.next();

                    // Sources overwrite the value set above with an even share of their own side;
                    // two hub sources get 0.5 each.
                    UNSAFE.putBoolean(null, G_is_start_addr + node * UnsafeUtils.SIZE_OF_Boolean, (boolean) true);
                    if ((UNSAFE.getBoolean(null, G_is_left_addr + node * UnsafeUtils.SIZE_OF_Boolean)) == true) {
                        if (wrapper.leftSourceCount > 0) {
                            UNSAFE.putDouble(null, G_rank_addr + node * UnsafeUtils.SIZE_OF_Double, (double) ((double)1 / wrapper.leftSourceCount));
                        }
                        checkCancellation();
                    } else {
                        if (wrapper.rightSourceCount > 0) {
                            UNSAFE.putDouble(null, G_rank_addr + node * UnsafeUtils.SIZE_OF_Double, (double) ((double)1 / wrapper.rightSourceCount));
                        }
                        checkCancellation();
                    }

                }

                // A do-while, so at least one sweep runs even if tol is already met or max_iter is
                // below 1.
                do
                {
                    diff.set(0.0);

                    Parallel.foreach(new ThreadPool.ForEachInt((int) G.numNodes()) {
                        @Override
                        public void doSegment(int nodeFrom, int nodeTo) throws InterruptedException {
                            for (int node = nodeFrom; node < nodeTo; node++) {
                                // Copying the current ranks first means vertices skipped below for
                                // having no edges keep their rank when rank_nxt is copied back.
                                UNSAFE.putDouble(null, G_rank_nxt_addr + node * UnsafeUtils.SIZE_OF_Double, (double) (UNSAFE.getDouble(null, G_rank_addr + node * UnsafeUtils.SIZE_OF_Double)));
                            }
                            checkCancellation();
                        }
                    });
                    // node level / vertex level computational code section
                    Parallel.foreach(new ThreadPool.ForEachInt((int) G.numNodes()) {
                        @Override
                        public void doSegment(int nodeFrom, int nodeTo) throws InterruptedException {
                            double diff_prv = 0.0;
                            diff_prv = 0.0;
                            for (int node = nodeFrom; node < nodeTo; node++) {
                                // Vertices with neither incoming nor outgoing edges are skipped
                                // and add nothing to diff.
                                if ((UNSAFE.getInt(null, G_out__degree_addr + node * UnsafeUtils.SIZE_OF_Int) + UNSAFE.getInt(null, G_in__degree_addr + node * UnsafeUtils.SIZE_OF_Int)) > 0) {

                                    double val = 0.0;
                                    val = (double) 0;

                                    if (UNSAFE.getBoolean(null, G_is_left_addr + node * UnsafeUtils.SIZE_OF_Boolean)) {
                                        // hub: walk forward to an authority, then back to a hub
                                        for (long v_idx = G.begin(node); v_idx < G.begin(node + 1); v_idx += 1) {
                                            int v = G.nodeIdx(v_idx);


                                            double sum = 0.0;
                                            sum = (double) 0;
                                            for (long w_idx = G.rBegin(v); w_idx < G.rBegin(v + 1); w_idx += 1) {
                                                int w = G.rNodeIdx(w_idx);
                                                // Each two-step path h to v to w contributes rank[w]
                                                // / (deg[v] * deg[w]); with deg[v] = 2, a path
                                                // through w with deg[w] = 1 and rank 0.4 adds 0.2,
                                                // and one through w with deg[w] = 3 and rank 0.3
                                                // adds 0.05.
                                                sum = sum + (UNSAFE.getDouble(null, G_rank_addr + w * UnsafeUtils.SIZE_OF_Double) / (UNSAFE.getDouble(null, G_deg_addr + v * UnsafeUtils.SIZE_OF_Double) * UNSAFE.getDouble(null, G_deg_addr + w * UnsafeUtils.SIZE_OF_Double)));
                                            }
                                            val = val + sum;
                                        }

                                        if (wrapper.leftSourceCount > 0) {
                                            // The restart term applies only when this side has
                                            // sources: a source with damp 0.15 and walk sum 0.4
                                            // becomes 0.15 + 0.85 * 0.4 = 0.49, a non-source
                                            // becomes 0.85 * 0.4 = 0.34; otherwise the plain walk
                                            // sum is kept.
                                            val = (((double) ((UNSAFE.getBoolean(null, G_is_start_addr + node * UnsafeUtils.SIZE_OF_Boolean)) ? (damp) : (0D))) + ((1D - damp) * val));
                                        }

                                    } else {
                                        // authority: walk back to a hub, then forward to an authority
                                        for (long v_idx = G.rBegin(node); v_idx < G.rBegin(node + 1); v_idx += 1) {
                                            int v = G.rNodeIdx(v_idx);


                                            double sum = 0.0;
                                            sum = (double) 0;
                                            // Mirror of the hub case: the first step follows an
                                            // incoming edge to a hub v, the second follows v's
                                            // outgoing edges to authorities w, with the same
                                            // rank[w] / (deg[v] * deg[w]) weighting.
                                            for (long w_idx = G.begin(v); w_idx < G.begin(v + 1); w_idx += 1) {
                                                int w = G.nodeIdx(w_idx);
                                                sum = sum + (UNSAFE.getDouble(null, G_rank_addr + w * UnsafeUtils.SIZE_OF_Double) / (UNSAFE.getDouble(null, G_deg_addr + v * UnsafeUtils.SIZE_OF_Double) * UNSAFE.getDouble(null, G_deg_addr + w * UnsafeUtils.SIZE_OF_Double)));
                                            }
                                            val = val + sum;
                                        }
                                        // Same restart rule as for hubs, but keyed to whether any
                                        // authority is a source.
                                        if (wrapper.rightSourceCount > 0) {
                                            val = (((double) ((UNSAFE.getBoolean(null, G_is_start_addr + node * UnsafeUtils.SIZE_OF_Boolean)) ? (damp) : (0D))) + ((1D - damp) * val));
                                        }

                                    }

                                    // The convergence measure is the L1 change summed over all
                                    // visited vertices, compared with the rank from before this
                                    // sweep.
                                    diff_prv = (diff_prv + Math.abs(val - UNSAFE.getDouble(null, G_rank_addr + node * UnsafeUtils.SIZE_OF_Double)));
                                    UNSAFE.putDouble(null, G_rank_nxt_addr + node * UnsafeUtils.SIZE_OF_Double, (double) val);
                                }
                            }
                            // One atomic add per segment merges that segment's share of the
                            // change.
                            diff.atomicAdd(diff_prv);
                            checkCancellation();
                        }
                    });

                    Parallel.foreach(new ThreadPool.ForEachInt((int) G.numNodes()) {
                        @Override
                        public void doSegment(int nodeFrom, int nodeTo) throws InterruptedException {
                            for (int node = nodeFrom; node < nodeTo; node++) {
                                // Publishes the sweep's results so the next sweep, or the
                                // normalization, reads them from G_rank.
                                UNSAFE.putDouble(null, G_rank_addr + node * UnsafeUtils.SIZE_OF_Double, (double) (UNSAFE.getDouble(null, G_rank_nxt_addr + node * UnsafeUtils.SIZE_OF_Double)));
                            }
                            checkCancellation();
                        }
                    });

                    // cnt counts completed sweeps; the loop below ends as soon as diff is at most
                    // tol or cnt has reached max_iter.
                    cnt = cnt + 1;
                    checkCancellation();
                } while((diff.get() > tol) && (cnt < max_iter));
                // normalize hub , auth score
                Parallel.foreach(new ThreadPool.ForEachInt((int) G.numNodes()) {
                    @Override
                    public void doSegment(int nodeFrom, int nodeTo) throws InterruptedException {
                        for (int node = nodeFrom; node < nodeTo; node++) {
                            // Each side with sources is divided by its source count, e.g. a hub
                            // score of 0.49 with 2 hub sources becomes 0.245; a side without
                            // sources keeps its raw score.
                            if ((UNSAFE.getBoolean(null, G_is_left_addr + node * UnsafeUtils.SIZE_OF_Boolean)) && (wrapper.leftSourceCount > 0)) {
                                UNSAFE.putDouble(null, G_rank_addr + node * UnsafeUtils.SIZE_OF_Double, (double) (UNSAFE.getDouble(null, G_rank_addr + node * UnsafeUtils.SIZE_OF_Double) / wrapper.leftSourceCount));
                            } else {
                                if ((!(UNSAFE.getBoolean(null, G_is_left_addr + node * UnsafeUtils.SIZE_OF_Boolean))) && (wrapper.rightSourceCount > 0)) {
                                    UNSAFE.putDouble(null, G_rank_addr + node * UnsafeUtils.SIZE_OF_Double, (double) (UNSAFE.getDouble(null, G_rank_addr + node * UnsafeUtils.SIZE_OF_Double) / wrapper.rightSourceCount));
                                }
                            }
                        }
                        checkCancellation();
                    }
                });

                // The five scratch properties are released once the result is in G_rank.
                G_rank_nxt.close();
                G_out__degree.close();
                G_in__degree.close();
                G_is_start.close();
                G_deg.close();
            }
        }

        finally {
            // Runs on every exit path, including cancellation, interruption and exceptions thrown
            // by the sweeps.
            cleanup();
        }
    }

    /**
     * Tells the runtime which positional arguments of the procedure are outputs.
     */
    @Override
    public boolean isOutArg(String procedureName, int argIndex) {
        if (procedureName == null) {
            // A null name is rejected up front rather than letting the string switch fail on it.
            throw new NullPointerException("procedureName must not be null");
        }
        switch (procedureName) {
            case "personalized_salsa_from_set":
                // Indices 0 to 5 (graph, source set, side property name, damp, tol, max_iter) are
                // inputs; only index 6, the rank property name, is written.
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
                        return true;
                    default:
                        // Indices outside 0 to 6 do not exist for this procedure and are reported
                        // as invalid.
                        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
                }
            default:
                // Any procedure name other than personalized_salsa_from_set is unknown to this
                // App.
                throw new IllegalArgumentException("unknown procedure name: " + procedureName);
        }
    }
}
