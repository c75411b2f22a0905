/*
 * Computes weighted closeness centrality for each vertex by running a Bellman-Ford style
 * relaxation from every vertex in turn, then storing the reciprocal of that root's summed
 * distances in the output property. For each root it resets double-buffered distance and frontier
 * arrays, runs relaxation rounds that write into the _nxt buffers under per-vertex spinlocks, and
 * copies the buffers back until a round flags no vertex. If any vertex is unreachable from a root,
 * every output value is set to 0 and the procedure returns false. isOutArg reports the third
 * procedure argument as the only output.
 */
package oracle.pgx.algorithms.legacy;

import java.util.Objects;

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
import oracle.pgx.runtime.scalar.GmAtomicDouble;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeBooleanArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDoubleArray;

/**
 * Works on raw off-heap addresses of property arrays, so every index it computes must stay below
 * G.numNodes() for vertex arrays or below the edge count for the weight array.
 */
public final class Closeness_centrality_double_length extends App {

    /**
     * Creates an App.
     */
    public Closeness_centrality_double_length() {
        this(null);
    }

    /**
     * Creates an App with an origin.
     *
     * @param origin task context
     */
    public Closeness_centrality_double_length(TaskContext origin) {
        super(origin);
    }

    /**
     * This algorithm computes the closeness centrality of all vertices in a graph with edge weights.
     *
     * <p>
     * Closeness centrality measures how many steps it is required to access every other vertex from a given vertex.
     * For each selected vertex <em>v</em> its associated value is defined to be the reciprocal of the sum of all
     * shortest path from <em>v</em> to all other vertices. The shortest path is computed w.r.t. a weight associated to
     * each edge.
     * </p>
     * <p>
     * The algorithm iterates over all selected vertices in the graph and computes the shortest paths between all pairs
     * of vertices.
     * </p>
     *
     * @param _G_WithProperties this algorithm works on a snapshot, i.e. a suborder of the vertices and edges
     * from a graph G
     * @param G_weight double property for weights for each edge of the subgraph
     * @param G_cc vertex-centric result i.e. the centrality value for each vertex
     */
    @Procedure
    public boolean closeness_centrality_double_length(GmGraphWithProperties _G_WithProperties, String G_weight_ext,
            String G_cc_ext) throws InterruptedException {

        // The finally block makes cleanup run on every exit: a normal return, the early false
        // return, or an InterruptedException thrown by checkCancellation.
        try {
            GmGraph G = _G_WithProperties.getGraph();
            GmGraph.EdgeIdGetter edgeIdGetter = G.getEdgeIdGetter();
            DoubleProperty G_weight = ((DoubleProperty) _G_WithProperties.getEdgePropertyByName(G_weight_ext));
            // Weights are read at the edge id returned by edgeIdGetter, not at the CSR position,
            // so this base address is offset by edge id times SIZE_OF_Double.
            final long G_weight_addr = ((UnsafeDoubleArray) G_weight.array).getAddressOf(0);
            DoubleProperty G_cc = ((DoubleProperty) _G_WithProperties.getVertexPropertyByName(G_cc_ext));
            final long G_cc_addr = ((UnsafeDoubleArray) G_cc.array).getAddressOf(0);

            // Anonymous segment classes can only capture effectively final locals, so the current
            // root lives in this mutable holder instead of a loop variable.
            final class RootHolder {
                int root;
            }
            final RootHolder rootHolder = new RootHolder();

            // updated marks the frontier, meaning vertices whose distance improved in the previous
            // round; updated_nxt collects the improvements made in the current round.
            final BooleanProperty G_updated =
                    new BooleanProperty(getArrayFactory().allocateBooleanArray(G.numNodes()));
            final long G_updated_addr = ((UnsafeBooleanArray) G_updated.array).getAddressOf(0);
            final BooleanProperty G_updated_nxt =
                    new BooleanProperty(getArrayFactory().allocateBooleanArray(G.numNodes()));
            final long G_updated_nxt_addr = ((UnsafeBooleanArray) G_updated_nxt.array).getAddressOf(0);

            // dist holds the distances settled up to the previous round and is the only array read
            // as the source side of a relaxation; dist_nxt receives the improvements, so writes
            // within a round do not affect which vertices push in that same round.
            final DoubleProperty G_dist =
                    new DoubleProperty(getArrayFactory().allocateDoubleArray(G.numNodes()));
            final long G_dist_addr = ((UnsafeDoubleArray) G_dist.array).getAddressOf(0);
            final DoubleProperty G_dist_nxt =
                    new DoubleProperty(getArrayFactory().allocateDoubleArray(G.numNodes()));
            final long G_dist_nxt_addr = ((UnsafeDoubleArray) G_dist_nxt.array).getAddressOf(0);
            // Fills every distance with positive infinity before the first root is processed.
            Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                @Override
                public void doSegment(int from, int to) throws InterruptedException {
                    for (int i = from; i < to; i++) {
                        UNSAFE.putDouble(null, G_dist_addr + i * UnsafeUtils.SIZE_OF_Double,
                                Double.POSITIVE_INFINITY);

                    }
                    Closeness_centrality_double_length.this.checkCancellation();
                }
            });
            rootHolder.root = 0;
            while (rootHolder.root < G.numNodes()) {

                final GmAtomicBoolean hasUnreachable = new GmAtomicBoolean(false);
                final GmAtomicDouble distanceSum = new GmAtomicDouble(0.0);
                hasUnreachable.set(false);
                distanceSum.set(0.0);
                boolean fin = false;
                fin = false;
                // Seeds the search from the root. For root 0 in a 3-vertex graph this gives dist =
                // [0, inf, inf] and updated = [true, false, false], and the _nxt arrays start as
                // copies so that improvements are compared against these values.
                Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                    @Override
                    public void doSegment(int from, int to) throws InterruptedException {
                        for (int i = from; i < to; i++) {
                            UNSAFE.putDouble(null, G_dist_addr + i * UnsafeUtils.SIZE_OF_Double,
                                    i == rootHolder.root ? 0.0 : Double.POSITIVE_INFINITY);

                            UNSAFE.putBoolean(null, G_updated_addr + i * UnsafeUtils.SIZE_OF_Boolean,
                                    i == rootHolder.root);

                            UNSAFE.putDouble(null, G_dist_nxt_addr + i * UnsafeUtils.SIZE_OF_Double,
                                    UNSAFE.getDouble(null, G_dist_addr + i * UnsafeUtils.SIZE_OF_Double));

                            UNSAFE.putBoolean(null, G_updated_nxt_addr + i * UnsafeUtils.SIZE_OF_Boolean,
                                    UNSAFE.getBoolean(null,
                                            G_updated_addr + i * UnsafeUtils.SIZE_OF_Boolean));
                        }
                        Closeness_centrality_double_length.this.checkCancellation();
                    }
                });
                // Each round reads dist from the previous round, so after k rounds every path of
                // at most k edges has been considered. The loop stops on the first round that
                // improves no vertex.
                while (!fin) {

                    final GmAtomicBoolean changed = new GmAtomicBoolean(false);
                    fin = true;
                    changed.set(false);
                    Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                        @Override
                        public void doSegment(int n_from, int n_to) throws InterruptedException {
                            for (int n = n_from; n < n_to; n++) {
                                // Only vertices improved in the previous round push along their
                                // out-edges; the others have nothing new to offer.
                                if (UNSAFE.getBoolean(null, G_updated_addr + n * UnsafeUtils.SIZE_OF_Boolean)) {
                                    for (long s_idx = G.begin(n); s_idx < G.begin(n + 1); s_idx++) {

                                        int s = G.nodeIdx(s_idx);
                                        long e = -1;
                                        {
                                            // e is the CSR position of the out-edge from n to s;
                                            // getEdgeId turns it into the index used for the
                                            // weight array.
                                            e = s_idx;
                                            // Candidate distance to s through n. For example, with
                                            // dist[n] = 2.5 and an edge weight of 1.0, the value
                                            // 3.5 is offered to s if dist_nxt[s] is larger.
                                            double G_dist_nxt_new = UNSAFE.getDouble(null,
                                                    G_dist_addr + n * UnsafeUtils.SIZE_OF_Double)
                                                    + UNSAFE.getDouble(null,
                                                            G_weight_addr + edgeIdGetter.getEdgeId(e)
                                                                    * UnsafeUtils.SIZE_OF_Double);

                                            // An unlocked pre-check skips the lock when the
                                            // candidate cannot improve s. The loop condition below
                                            // is re-read on every spin, so if another thread
                                            // stores a smaller value first, the loop exits without
                                            // acquiring the lock.
                                            if (UNSAFE.getDouble(null,
                                                    G_dist_nxt_addr + s * UnsafeUtils.SIZE_OF_Double) > G_dist_nxt_new) {
                                                boolean G_updated_nxt_arg = true;

                                                for (initSpinlocks(); (UNSAFE.getDouble(null,
                                                        G_dist_nxt_addr + s * UnsafeUtils.SIZE_OF_Double)
                                                        > G_dist_nxt_new);)
                                                    if (!tryAcquireSpinLockFor(s))
                                                        continue;
                                                    else {
                                                        // Re-checked under the lock because another thread
                                                        // may have written a smaller distance between the
                                                        // spin test and the acquire; without this check a
                                                        // larger value could overwrite a smaller one.
                                                        if (UNSAFE.getDouble(null,
                                                                G_dist_nxt_addr + s * UnsafeUtils.SIZE_OF_Double) > G_dist_nxt_new) {
                                                            UNSAFE.putDouble(null,
                                                                    G_dist_nxt_addr + s * UnsafeUtils.SIZE_OF_Double,
                                                                    G_dist_nxt_new);
                                                            UNSAFE.putBoolean(null,
                                                                    G_updated_nxt_addr + s * UnsafeUtils.SIZE_OF_Boolean,
                                                                    G_updated_nxt_arg);
                                                        }
                                                        // Released only after both writes, so the distance
                                                        // and the flag for s change together as seen by
                                                        // other lock holders.
                                                        releaseSpinLockFor(s);
                                                    }
                                            }
                                        }
                                    }
                                }
                            }
                            Closeness_centrality_double_length.this.checkCancellation();
                        }
                    });
                    // Runs after the relaxation pass. It promotes dist_nxt and updated_nxt to the
                    // current arrays and clears updated_nxt so the next round flags only newly
                    // improved vertices. Each segment ORs its local flag into changed once to
                    // reduce atomic traffic.
                    Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                        @Override
                        public void doSegment(int from, int to) throws InterruptedException {
                            boolean changedLocal = false;
                            changedLocal = false;
                            for (int i = from; i < to; i++) {
                                UNSAFE.putDouble(null, G_dist_addr + i * UnsafeUtils.SIZE_OF_Double,
                                        UNSAFE.getDouble(null,
                                                G_dist_nxt_addr + i * UnsafeUtils.SIZE_OF_Double));

                                UNSAFE.putBoolean(null,
                                        G_updated_addr + i * UnsafeUtils.SIZE_OF_Boolean,
                                        UNSAFE.getBoolean(null,
                                                G_updated_nxt_addr + i * UnsafeUtils.SIZE_OF_Boolean));

                                UNSAFE.putBoolean(null,
                                        G_updated_nxt_addr + i * UnsafeUtils.SIZE_OF_Boolean, false);
                                changedLocal =
                                        changedLocal || UNSAFE.getBoolean(null,
                                                G_updated_addr + i * UnsafeUtils.SIZE_OF_Boolean);
                            }
                            changed.atomicOr(changedLocal);
                            Closeness_centrality_double_length.this.checkCancellation();
                        }
                    });
                    // If no vertex was promoted to the frontier, the distances for this root are
                    // final.
                    fin = !changed.get();
                    Closeness_centrality_double_length.this.checkCancellation();
                }
                // Sums all distances for the root, including its own 0, records whether any vertex
                // stayed at infinity, and resets dist to infinity in the same pass.
                Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                    @Override
                    public void doSegment(int from, int to) throws InterruptedException {
                        boolean hasUnreachableLocal = false;
                        double distanceSumLocal = 0.0;
                        hasUnreachableLocal = false;
                        distanceSumLocal = 0.0;
                        for (int i = from; i < to; i++) {
                            distanceSumLocal += UNSAFE.getDouble(null, G_dist_addr + i * UnsafeUtils.SIZE_OF_Double);
                            hasUnreachableLocal =
                                    hasUnreachableLocal
                                            || UNSAFE.getDouble(null, G_dist_addr + i
                                                    * UnsafeUtils.SIZE_OF_Double) == Double.POSITIVE_INFINITY;
                            UNSAFE.putDouble(null, G_dist_addr + i * UnsafeUtils.SIZE_OF_Double,
                                    Double.POSITIVE_INFINITY);
                        }
                        hasUnreachable.atomicOr(hasUnreachableLocal);
                        distanceSum.atomicAdd(distanceSumLocal);
                        Closeness_centrality_double_length.this.checkCancellation();
                    }
                });
                // A single unreachable vertex for any root makes the whole result 0, which also
                // overwrites the values already written for earlier roots, and the procedure
                // reports false.
                if (hasUnreachable.get()) {
                    Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                        @Override
                        public void doSegment(int from, int to) throws InterruptedException {
                            for (int i = from; i < to; i++) {
                                UNSAFE.putDouble(null, G_cc_addr + i * UnsafeUtils.SIZE_OF_Double, 0.0);

                            }
                            Closeness_centrality_double_length.this.checkCancellation();
                        }
                    });
                    return false;
                }
                // Stores the reciprocal of the distance sum. For distances [0, 1.5, 2.5] the sum
                // is 4.0 and the centrality is 0.25. In a one-vertex graph the sum is 0.0, so Java
                // double division gives positive infinity.
                UNSAFE.putDouble(null, G_cc_addr + rootHolder.root * UnsafeUtils.SIZE_OF_Double,
                        1.0 / distanceSum.get());
                Closeness_centrality_double_length.this.checkCancellation();
                rootHolder.root++;
            }

            // Reached only when every root reached every vertex, or when the graph has no vertices
            // and the root loop never runs.
            return true;
        } finally {
            cleanup();
        }
    }

    /**
     * Argument 2, the name of the centrality property, is the only output; the graph and the
     * weight property name are inputs, and any other index or procedure name throws
     * IllegalArgumentException.
     */
    @Override
    public boolean isOutArg(String procedureName, int argIndex) {
        // Rejects a null name with a clear message before the string switch, which would otherwise
        // throw its own NullPointerException.
        Objects.requireNonNull(procedureName, "procedureName must not be null");

        switch (procedureName) {
        case "closeness_centrality_double_length":
            switch (argIndex) {
            case 0:
                return false;
            case 1:
                return false;
            case 2:
                return true;
            default:
                throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
            }
        default:
            throw new IllegalArgumentException("unknown procedure name: " + procedureName);
        }
    }

}
