/*
 * Computes, for every node, the shortest weighted distance to a single root by running
 * Bellman-Ford over reverse edges. It writes the distance, the next node toward the root and the
 * edge taken into three vertex properties named by the caller. Each round reads distances from
 * G_dist, relaxes only the in-edges of nodes whose distance changed in the previous round, and
 * writes improvements into the G_dist_nxt buffer under a per-node spinlock. A second parallel pass
 * then copies the buffers back and clears the next-round flags, and rounds repeat until one
 * changes no node. isOutArg tells the runtime which procedure arguments are outputs.
 */
package oracle.pgx.algorithms.legacy;

import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.Node;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.property.impl.EdgeProperty;
import oracle.pgx.runtime.property.impl.NodeProperty;
import oracle.pgx.runtime.scalar.GmAtomicBoolean;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeBooleanArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDoubleArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeIntArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeLongArray;

public final class Bellman_ford_backward extends App {
    public Bellman_ford_backward() {
        this(null);
    }

    public Bellman_ford_backward(TaskContext origin) {
        super(origin);
    }

    /**
     * root is a node index compared directly with the loop index t0, so only a root in [0,
     * numNodes) gets distance 0; with any other value no node starts in the frontier, the first
     * round updates nothing and every distance stays +infinity.
     */
    @Procedure
    public void bellman_ford_backward(GmGraphWithProperties _G_WithProperties, String G_len_ext, @Node int root, String G_dist_ext, String G_prev_ext, String G_prev_edge_ext) throws InterruptedException {
        try {
            final GmGraph G = _G_WithProperties.getGraph();
            final GmGraph.EdgeIdGetter edgeIdGetter = G.getEdgeIdGetter();

            // Undirected input is rejected before any property is read or written.
            if (!G.isDirected()) {
                throw new UnsupportedOperationException("running algorithms on undirected graphs not supported.");
            }

            final DoubleProperty G_len = (DoubleProperty) _G_WithProperties.getEdgePropertyByName(G_len_ext);
            // Each property is reached through the raw base address of its backing array, with
            // element i at base + i * element size; each cast throws ClassCastException unless the
            // property is backed by the matching unsafe array type.
            final long G_len_addr = ((UnsafeDoubleArray) G_len.array).getAddressOf(0);
            final DoubleProperty G_dist = (DoubleProperty) _G_WithProperties.getVertexPropertyByName(G_dist_ext);
            final long G_dist_addr = ((UnsafeDoubleArray) G_dist.array).getAddressOf(0);
            final NodeProperty G_prev = (NodeProperty) _G_WithProperties.getVertexPropertyByName(G_prev_ext);
            final long G_prev_addr = ((UnsafeIntArray) G_prev.array).getAddressOf(0);
            final EdgeProperty G_prev_edge = (EdgeProperty) _G_WithProperties.getVertexPropertyByName(G_prev_edge_ext);
            final long G_prev_edge_addr = ((UnsafeLongArray) G_prev_edge.array).getAddressOf(0);
            //-- -------------------------------------------------------
            //-- Bellman-Ford over reverse edges: distance from every node to root
            //-- -------------------------------------------------------
            //-- Note: potential problem of negative cycles
            G.makeReverseEdges();
            boolean fin = false;
            // Double buffers: G_updated is the frontier of nodes whose distance changed last
            // round, and the _nxt arrays collect this round's results, so the G_dist values read
            // during relaxation are not changed by concurrent writes in the same round.
            BooleanProperty G_updated = new BooleanProperty(this.getArrayFactory().allocateBooleanArray((int) G.numNodes()));
            // Registered with the app as resources; cleanup() in the finally block runs on every
            // exit path, including exceptions and cancellation.
            addResource(G_updated);
            final long G_updated_addr = ((UnsafeBooleanArray) G_updated.array).getAddressOf(0);
            BooleanProperty G_updated_nxt = new BooleanProperty(this.getArrayFactory().allocateBooleanArray((int) G.numNodes()));
            addResource(G_updated_nxt);
            final long G_updated_nxt_addr = ((UnsafeBooleanArray) G_updated_nxt.array).getAddressOf(0);
            DoubleProperty G_dist_nxt = new DoubleProperty(this.getArrayFactory().allocateDoubleArray((int) G.numNodes()));
            addResource(G_dist_nxt);
            final long G_dist_nxt_addr = ((UnsafeDoubleArray) G_dist_nxt.array).getAddressOf(0);
            fin = false;
            {
                //Initializing
                Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                                     @Override public void doSegment(int t0_from, int t0_to) throws InterruptedException {
                                         for (int t0 = t0_from; t0 < t0_to; t0++) {
                                             // The root starts at distance 0 and every other node
                                             // at +infinity, and only the root is in the first
                                             // frontier.
                                             UNSAFE.putDouble(null, G_dist_addr + (t0) * UnsafeUtils.SIZE_OF_Double, t0 == root ? 0 : Double.POSITIVE_INFINITY);

                                             UNSAFE.putBoolean(null, G_updated_addr + (t0) * UnsafeUtils.SIZE_OF_Boolean, t0 == root);

                                             // The nxt copies start equal to the current values,
                                             // so a relaxation only wins when it beats the best
                                             // distance known so far.
                                             UNSAFE.putDouble(null, G_dist_nxt_addr + (t0) * UnsafeUtils.SIZE_OF_Double, UNSAFE.getDouble(null, G_dist_addr + (t0) * UnsafeUtils.SIZE_OF_Double));

                                             UNSAFE.putBoolean(null, G_updated_nxt_addr + (t0) * UnsafeUtils.SIZE_OF_Boolean, UNSAFE.getBoolean(null, G_updated_addr + (t0) * UnsafeUtils.SIZE_OF_Boolean));

                                             // -1 marks a node with no path found yet; nodes that
                                             // cannot reach root keep -1 here and +infinity in
                                             // dist at the end.
                                             UNSAFE.putInt(null, G_prev_addr + (t0) * UnsafeUtils.SIZE_OF_Int, -1);

                                             // Stores the edge id the getter yields for index -1,
                                             // matching prev = -1 for nodes with no chosen edge.
                                             UNSAFE.putLong(null, G_prev_edge_addr + (t0) * UnsafeUtils.SIZE_OF_Long, edgeIdGetter.getEdgeId(-1));

                                         }
                                         checkCancellation();
                                     }
                                 }
            );
            }
            // Example: root 0, edges 1->0 of length 2 and 2->1 of length 3. Round 1 expands node 0
            // and sets dist[1] = 2, prev[1] = 0. Round 2 expands node 1 and sets dist[2] = 5,
            // prev[2] = 1. Round 3 expands node 2, which has no in-edges, so no flag is set and
            // the loop ends.
            while (!fin) {
                final GmAtomicBoolean anyUpdated = new GmAtomicBoolean(false);

                {
                    fin = true;
                    anyUpdated.set(false);
                    //For all nodes (in parallel)
                    Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                                         @Override public void doSegment(int n_from, int n_to) throws InterruptedException {
                                             for (int n = n_from; n < n_to; n++) {
                                                 // Only frontier nodes are expanded, because a node
                                                 // whose distance did not change cannot offer its
                                                 // in-neighbours a shorter path than before.
                                                 if (UNSAFE.getBoolean(null, G_updated_addr + (n) * UnsafeUtils.SIZE_OF_Boolean)) {
                                                     //-- For all reverse neighbors
                                                     for (long s_idx = G.rBegin(n); s_idx < G.rBegin(n + 1); s_idx += 1) {
                                                         // s is the source of an edge s -> n, so relaxing
                                                         // that edge gives s a route to root through n of
                                                         // length dist[n] + len(e).
                                                         int s = G.rNodeIdx(s_idx);
                                                         long e = -1;
                                                         // G_len is indexed by edge id, so the forward edge
                                                         // index from the reverse mapping is passed through
                                                         // edgeIdGetter before the length is read.
                                                         e = G.e_rev2idx(s_idx);
                                                         //e_rev:
                                                         //maps a reverse-neighbor index to its corresponding edge
                                                         //index in the forward direction. assumption: reverse
                                                         //edges have already been created in the graph
                                                         double G_dist_nxt_new = UNSAFE.getDouble(null, G_dist_addr + (n) * UnsafeUtils.SIZE_OF_Double) + UNSAFE.getDouble(null, G_len_addr + (edgeIdGetter.getEdgeId(e)) * UnsafeUtils.SIZE_OF_Double);
                                                         //If new distance gets
                                                         //shorter (atomically),
                                                         if (UNSAFE.getDouble(null, G_dist_nxt_addr + (s) * UnsafeUtils.SIZE_OF_Double) > G_dist_nxt_new) {
                                                             // UPDATE
                                                             //Updates it with the
                                                             //new distance and marks
                                                             //the node for
                                                             //processing
                                                             boolean G_updated_nxt_arg = true;
                                                             // prev[s] receives n, the next node on the way from
                                                             // s to root.
                                                             int G_prev_arg = n;
                                                             long G_prev_edge_arg = edgeIdGetter.getEdgeId(e);


                                                             // start the inlined atomicMin(G_dist_nxt[s], G_dist_nxt_new, s)
                                                             initSpinlocks();
                                                             // Check, lock, recheck: the loop ends once
                                                             // dist_nxt[s] is no longer above the candidate,
                                                             // whether this thread or another stored the smaller
                                                             // value, and spins while another thread holds the
                                                             // lock for s.
                                                             while (UNSAFE.getDouble(null, G_dist_nxt_addr + (s) * UnsafeUtils.SIZE_OF_Double) > G_dist_nxt_new) {
                                                                 if (tryAcquireSpinLockFor(s)) {

                                                                     // Rechecked under the lock because another thread
                                                                     // may have stored a smaller value between the outer
                                                                     // test and the acquire; without it a longer path
                                                                     // could overwrite a shorter one.
                                                                     if (UNSAFE.getDouble(null, G_dist_nxt_addr + (s) * UnsafeUtils.SIZE_OF_Double) > G_dist_nxt_new) {
                                                                         UNSAFE.putDouble(null, G_dist_nxt_addr + (s) * UnsafeUtils.SIZE_OF_Double, G_dist_nxt_new);
                                                                         // The flag, prev and prev_edge are written in the
                                                                         // same locked step as the distance, so the recorded
                                                                         // node and edge belong to the stored distance.
                                                                         UNSAFE.putBoolean(null, G_updated_nxt_addr + (s) * UnsafeUtils.SIZE_OF_Boolean, G_updated_nxt_arg);
                                                                         UNSAFE.putInt(null, G_prev_addr + (s) * UnsafeUtils.SIZE_OF_Int, G_prev_arg);
                                                                         UNSAFE.putLong(null, G_prev_edge_addr + (s) * UnsafeUtils.SIZE_OF_Long, G_prev_edge_arg);
                                                                     }

                                                                     releaseSpinLockFor(s);
                                                                 }
                                                             }


                                                             // end the inlined atomicMin(G_dist_nxt[s], G_dist_nxt_new, s)
                                                         }
                                                     }
                                                 }
                                             }
                                             // Polled once per segment, after its nodes are
                                             // processed.
                                             checkCancellation();
                                         }
                                     }
                    );
                }

                {
                    // Runs only after the relaxation pass has finished and publishes the round:
                    // dist takes the nxt values, the frontier becomes the nodes flagged this
                    // round, and the nxt flags are cleared for the next round.
                    Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                                         @Override public void doSegment(int t6_from, int t6_to) throws InterruptedException {
                                             // Per-segment result, ORed into the shared atomic
                                             // once per segment rather than once per node.
                                             boolean anyUpdatedPrv = false;
                                             anyUpdatedPrv = false;
                                             for (int t6 = t6_from; t6 < t6_to; t6++) {
                                                 UNSAFE.putDouble(null, G_dist_addr + (t6) * UnsafeUtils.SIZE_OF_Double, UNSAFE.getDouble(null, G_dist_nxt_addr + (t6) * UnsafeUtils.SIZE_OF_Double));
                                                 UNSAFE.putBoolean(null, G_updated_addr + (t6) * UnsafeUtils.SIZE_OF_Boolean, UNSAFE.getBoolean(null, G_updated_nxt_addr + (t6) * UnsafeUtils.SIZE_OF_Boolean));
                                                 UNSAFE.putBoolean(null, G_updated_nxt_addr + (t6) * UnsafeUtils.SIZE_OF_Boolean, false);
                                                 //Check if a fixed point has
                                                 //been reached and exit the
                                                 //loop if so.
                                                 anyUpdatedPrv = anyUpdatedPrv || UNSAFE.getBoolean(null, G_updated_addr + (t6) * UnsafeUtils.SIZE_OF_Boolean);
                                             }
                                             anyUpdated.atomicOr(anyUpdatedPrv);
                                             checkCancellation();
                                         }
                                     }
                    );
                }
                // Taken from the copy pass, which has seen every flag set in the finished round;
                // fin becomes true only when no node was flagged.
                fin = !anyUpdated.get();
                checkCancellation();
            }
            // Only the temporary buffers allocated above are closed here; the three output
            // properties are not.
            G_dist_nxt.close();
            G_updated_nxt.close();
            G_updated.close();
        } finally {
            this.cleanup();
        }

    }

    /**
     * For bellman_ford_backward, arguments 0 to 2 (graph, length property name, root) are inputs
     * and 3 to 5 (dist, prev and prev_edge names) are outputs; a null name throws
     * NullPointerException, and any other index or procedure name throws IllegalArgumentException.
     */
    @Override
    public boolean isOutArg(String procedureName, int argIndex) {
        if (procedureName == null) {
            throw new NullPointerException("procedureName must not be null");
        }
        switch (procedureName) {
            case "bellman_ford_backward":
                switch (argIndex) {
                    case 0:
                        return false;
                    case 1:
                        return false;
                    case 2:
                        return false;
                    case 3:
                        return true;
                    case 4:
                        return true;
                    case 5:
                        return true;
                    default:
                        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
                }
            default:
                throw new IllegalArgumentException("unknown procedure name: " + procedureName);
        }
    }
}
