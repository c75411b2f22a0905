/*
 * Computes single-source shortest distances and predecessors in synchronous rounds over
 * double-buffered node state. Initialization sets root distance 0 and all other distances to
 * infinity, clears predecessors, and copies the current buffers into the next-round buffers. Each
 * round has two parallel passes. In the first, nodes flagged as updated relax their out-edges into
 * dist_nxt under a per-target spinlock, writing prev and prev_edge in the same step. In the
 * second, the next-round buffers are committed into the current ones, the next flags are cleared,
 * and a shared atomic records whether any node is still flagged. The loop stops after the first
 * round that leaves no node flagged.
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

/**
 * Implementation of the Bellman-Ford algorithm.
 * It solves the shortest path problem of a given graph (G), edge weight function (G.len), and a
 * root node (root) <br>
 * Parameter Description <br>
 * G: input directed graph <br>
 * root: a root node (root) we are computing shortest paths from <br>
 * G.dist: (Output) distance from the root <br>
 * G.prev: (Output) the previous node in the shortest path from the root (this can be used for
 * retrieving the actual shortest path) <br>
 * G.prev_edge: (Output) the previous edge in the shortest path from the root (this can be used for
 * retrieving the actual shortest path)
 */
public final class Bellman_ford extends App {

    /**
     * Passes a null origin to the other constructor.
     */
    public Bellman_ford() {
        this(null);
    }

    public Bellman_ford(TaskContext __origin__) {
        super(__origin__);
    }

    /**
     * Arguments 0 to 2 (graph, length property, root) are inputs and 3 to 5 (dist, prev,
     * prev_edge) are outputs, matching isOutArg below.
     */
    @Procedure
    public void bellman_ford(GmGraphWithProperties _G_WithProperties, String G_len_ext, @Node int root,
                             String G_dist_ext, String G_prev_ext, String G_prev_edge_ext) throws InterruptedException {
        try {
            final GmGraph G = _G_WithProperties.getGraph();
            final GmGraph.EdgeIdGetter __G_edgeIdGetter = G.getEdgeIdGetter();
            final DoubleProperty G_len = (DoubleProperty) _G_WithProperties.getEdgePropertyByName(G_len_ext);
            final long G_len_addr = ((UnsafeDoubleArray) G_len.array).getAddressOf(0);
            final DoubleProperty G_dist = (DoubleProperty) _G_WithProperties.getVertexPropertyByName(G_dist_ext);
            final long G_dist_addr = ((UnsafeDoubleArray) G_dist.array).getAddressOf(0);
            final NodeProperty G_prev = (NodeProperty) _G_WithProperties.getVertexPropertyByName(G_prev_ext);
            final long G_prev_addr = ((UnsafeIntArray) G_prev.array).getAddressOf(0);
            // prev_edge holds one edge id per node, so it is looked up as a vertex property backed
            // by a long array.
            final EdgeProperty G_prev_edge = (EdgeProperty) _G_WithProperties.getVertexPropertyByName(G_prev_edge_ext);
            final long G_prev_edge_addr = ((UnsafeLongArray) G_prev_edge.array).getAddressOf(0);
            boolean fin = false;
            // Flags for nodes whose distance changed in the previous round; only these relax edges
            // in the next round.
            final BooleanProperty G_updated = new BooleanProperty(getArrayFactory().allocateBooleanArray(G.numNodes()));
            addResource(G_updated);
            final long G_updated_addr = ((UnsafeBooleanArray) G_updated.array).getAddressOf(0);
            final BooleanProperty G_updated_nxt = new BooleanProperty(getArrayFactory().allocateBooleanArray(G.numNodes()));
            addResource(G_updated_nxt);
            final long G_updated_nxt_addr = ((UnsafeBooleanArray) G_updated_nxt.array).getAddressOf(0);
            // Relaxation reads G_dist but writes dist_nxt, so improvements made in a round are not
            // seen until the commit pass.
            final DoubleProperty G_dist_nxt = new DoubleProperty(getArrayFactory().allocateDoubleArray(G.numNodes()));
            addResource(G_dist_nxt);
            final long G_dist_nxt_addr = ((UnsafeDoubleArray) G_dist_nxt.array).getAddressOf(0);
            fin = false;
            Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                @Override
                public void doSegment(int t0_from, int t0_to) throws InterruptedException {
                    for (int t0 = t0_from; t0 < t0_to; t0++) {
                        // The root starts at 0 and every other node at positive infinity, so any
                        // finite candidate beats an unreached node.
                        UNSAFE.putDouble(null, (G_dist_addr + (t0 * UnsafeUtils.SIZE_OF_Double)),
                                (t0 == root ? (0) : Double.POSITIVE_INFINITY));
                        // Only the root is flagged, so the first round relaxes just the root's
                        // out-edges.
                        UNSAFE.putBoolean(null, (G_updated_addr + (t0 * UnsafeUtils.SIZE_OF_Boolean)),
                                (t0 == root));
                        UNSAFE.putDouble(null, (G_dist_nxt_addr
                                        + (t0 * UnsafeUtils.SIZE_OF_Double)),
                                (UNSAFE.getDouble(null, (G_dist_addr
                                        + (t0 * UnsafeUtils.SIZE_OF_Double)))));
                        // updated_nxt starts as a copy, so the root stays flagged after round one.
                        // A root with no out-edges therefore takes two rounds: round one relaxes
                        // nothing but commits root = true, and round two commits all false.
                        UNSAFE.putBoolean(null, (G_updated_nxt_addr
                                        + (t0 * UnsafeUtils.SIZE_OF_Boolean)),
                                (UNSAFE.getBoolean(null, (G_updated_addr
                                        + (t0 * UnsafeUtils.SIZE_OF_Boolean)))));
                        // -1 marks a node with no predecessor yet.
                        UNSAFE.putInt(null, (G_prev_addr + (t0 * UnsafeUtils.SIZE_OF_Int)), -1);
                        // prev_edge starts as the id the getter returns for edge index -1.
                        UNSAFE.putLong(null, (G_prev_edge_addr
                                        + (t0 * UnsafeUtils.SIZE_OF_Long)),
                                (__G_edgeIdGetter.getEdgeId(-1)));
                    }
                    checkCancellation();
                }
            });
            while (!(fin)) {
                // Collects, across all segments, whether any node is still flagged after the
                // commit pass.
                final GmAtomicBoolean __E10 = new GmAtomicBoolean(false);
                fin = true;
                __E10.set(false);
                Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                    @Override
                    public void doSegment(int n_from, int n_to) throws InterruptedException {
                        for (int n = n_from; n < n_to; n++) {
                            // Unflagged nodes skip all their edges this round.
                            if ((UNSAFE.getBoolean(null, (G_updated_addr
                                    + (n * UnsafeUtils.SIZE_OF_Boolean))))) {
                                for (long s_idx = G.begin(n); s_idx < G.begin(n + 1); s_idx++) {
                                    int s = G.nodeIdx(s_idx);
                                    long e = -1;
                                    e = s_idx;
                                    // The candidate distance is dist[n] plus the length of edge e;
                                    // for example, 3 + 2 = 5 replaces a dist_nxt[s] of 7.
                                    double G_dist_nxt_new = (UNSAFE.getDouble(null, (G_dist_addr
                                            + (n * UnsafeUtils.SIZE_OF_Double))) + (UNSAFE.getDouble(null, (G_len_addr + (__G_edgeIdGetter.getEdgeId(e) * UnsafeUtils.SIZE_OF_Double)))));
                                    // This unlocked test skips locking when the candidate cannot
                                    // improve the target.
                                    if ((UNSAFE.getDouble(null, (G_dist_nxt_addr + (s * UnsafeUtils.SIZE_OF_Double)))
                                            > G_dist_nxt_new)) {
                                        {
                                            boolean G_updated_nxt_arg = true;
                                            int G_prev_arg = n;
                                            long G_prev_edge_arg = __G_edgeIdGetter.getEdgeId(e);
                                            initSpinlocks();
                                            // Keeps trying for the lock only while the candidate
                                            // still improves; if another thread has already
                                            // lowered dist_nxt[s] to or below it, the loop exits
                                            // without writing.
                                            while ((UNSAFE.getDouble(null, (G_dist_nxt_addr + (s * UnsafeUtils.SIZE_OF_Double))) > G_dist_nxt_new)) {
                                                if (tryAcquireSpinLockFor(s)) {
                                                    {
                                                        // Rechecked under the lock because another thread
                                                        // may have written between the unlocked test and
                                                        // acquiring the lock.
                                                        if ((UNSAFE.getDouble(null, (G_dist_nxt_addr + (s * UnsafeUtils.SIZE_OF_Double))) > G_dist_nxt_new)) {
                                                            // Distance, flag, predecessor and predecessor edge
                                                            // change together under one lock, so prev and
                                                            // prev_edge always match the smallest committed
                                                            // candidate.
                                                            UNSAFE.putDouble(null, (G_dist_nxt_addr + (s * UnsafeUtils.SIZE_OF_Double)), G_dist_nxt_new);
                                                            UNSAFE.putBoolean(null, (G_updated_nxt_addr + (s * UnsafeUtils.SIZE_OF_Boolean)), G_updated_nxt_arg);
                                                            UNSAFE.putInt(null, (G_prev_addr + (s * UnsafeUtils.SIZE_OF_Int)), G_prev_arg);
                                                            UNSAFE.putLong(null, (G_prev_edge_addr + (s * UnsafeUtils.SIZE_OF_Long)), G_prev_edge_arg);
                                                        }
                                                    }
                                                    // Released only on the branch that acquired it; a
                                                    // failed try spins back to the while test.
                                                    releaseSpinLockFor(s);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        checkCancellation();
                    }
                });
                // Commit pass, which runs only after every relaxation of the round has finished.
                Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                    @Override
                    public void doSegment(int t6_from, int t6_to) throws InterruptedException {
                        // Flags are ORed locally per segment so the shared atomic is touched once
                        // per segment, not once per node.
                        boolean __E10_prv = false;
                        __E10_prv = false;
                        for (int t6 = t6_from; t6 < t6_to; t6++) {
                            UNSAFE.putDouble(null, (G_dist_addr + (t6 * UnsafeUtils.SIZE_OF_Double)),
                                    (UNSAFE.getDouble(null, (G_dist_nxt_addr
                                            + (t6 * UnsafeUtils.SIZE_OF_Double)))));
                            UNSAFE.putBoolean(null, (G_updated_addr + (t6 * UnsafeUtils.SIZE_OF_Boolean)),
                                    (UNSAFE.getBoolean(null, (G_updated_nxt_addr
                                            + (t6 * UnsafeUtils.SIZE_OF_Boolean)))));
                            // Clearing here means the next round flags only nodes improved in that
                            // round.
                            UNSAFE.putBoolean(null, (G_updated_nxt_addr
                                            + (t6 * UnsafeUtils.SIZE_OF_Boolean)),
                                    false);
                            __E10_prv =
                                    (__E10_prv
                                            || (UNSAFE.getBoolean(null, (G_updated_addr
                                            + (t6 * UnsafeUtils.SIZE_OF_Boolean)))));
                        }
                        // Merges this segment's result into the shared flag.
                        __E10.atomicOr(__E10_prv);
                        checkCancellation();
                    }
                });
                // The loop ends only after a round that leaves no node flagged.
                fin = !(__E10.get());
                checkCancellation();
            }
            // The temporary buffers are closed after the loop ends normally; on an exception only
            // the finally block's cleanup runs.
            G_dist_nxt.close();
            G_updated_nxt.close();
            G_updated.close();
        } finally {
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
            case "bellman_ford":
                switch (argIndex) {
                    case 0:
                        return false;
                    case 1:
                        return false;
                    case 2:
                        return false;
                    // Indexes 3, 4 and 5 (dist, prev, prev_edge) are the written properties.
                    case 3:
                        return true;
                    case 4:
                        return true;
                    case 5:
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
