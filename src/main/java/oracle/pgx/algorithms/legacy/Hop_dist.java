/*
 * Computes each vertex's hop count from root with a breadth-first search, together with the vertex
 * and edge through which the vertex was reached. The three output properties are reset in parallel
 * to infinity and -1 markers, and root is then set to distance 0. The Bfs callback fills in level,
 * parent and parent edge for each vertex it visits. Vertices the search does not reach keep their
 * reset values.
 */
package oracle.pgx.algorithms.legacy;

import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.Node;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.bfs.Bfs;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDoubleArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeIntArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeLongArray;

public final class Hop_dist extends App
{
    public Hop_dist() { this(null); }
    public Hop_dist(TaskContext origin) {
        super(origin);
    }

    @Procedure
    public void hop_dist(GmGraphWithProperties _G_WithProperties, @Node int root, String G_dist_ext, String G_prev_ext, String G_prev_edge_ext) throws InterruptedException
    {
        try {
            GmGraph G = _G_WithProperties.getGraph();
            final GmGraph.EdgeIdGetter edgeIdGetter = G.getEdgeIdGetter();
            oracle.pgx.runtime.property.impl.DoubleProperty G_dist = (oracle.pgx.runtime.property.impl.DoubleProperty) _G_WithProperties.getVertexPropertyByName(G_dist_ext);
            final long G_dist_addr = ((UnsafeDoubleArray) (Object) G_dist.array).getAddressOf(0);
            oracle.pgx.runtime.property.impl.NodeProperty G_prev = (oracle.pgx.runtime.property.impl.NodeProperty) _G_WithProperties.getVertexPropertyByName(G_prev_ext);
            final long G_prev_addr = ((UnsafeIntArray) (Object) G_prev.array).getAddressOf(0);
            oracle.pgx.runtime.property.impl.EdgeProperty G_prev_edge = (oracle.pgx.runtime.property.impl.EdgeProperty) _G_WithProperties.getVertexPropertyByName(G_prev_edge_ext);
            final long G_prev_edge_addr = ((UnsafeLongArray) (Object) G_prev_edge.array).getAddressOf(0);
            // An empty graph returns before any write, because root would otherwise index into
            // empty arrays.
            if (G.numNodes() == 0) {
                return;
            }

            oracle.pgx.runtime.Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                public void doSegment(int t2_from, int t2_to) throws InterruptedException {
                    for (int t2 = t2_from; t2 < t2_to; t2++) {
                        // The edge id mapped from -1 serves as the no-edge marker, matching the -1
                        // stored for no parent.
                        UNSAFE.putLong(null, G_prev_edge_addr + t2 * UnsafeUtils.SIZE_OF_Long, edgeIdGetter.getEdgeId(-1));
                        UNSAFE.putInt(null, G_prev_addr + t2 * UnsafeUtils.SIZE_OF_Int, -1);
                        UNSAFE.putDouble(null, G_dist_addr + t2 * UnsafeUtils.SIZE_OF_Double, Double.POSITIVE_INFINITY);
                    }
                    checkCancellation();
                }
            });
            // Root is written after the parallel reset, because the reverse order would let the
            // reset overwrite its distance of 0.
            UNSAFE.putDouble(null, G_dist_addr + root * UnsafeUtils.SIZE_OF_Double, 0);
            UNSAFE.putInt(null, G_prev_addr + root * UnsafeUtils.SIZE_OF_Int, -1);
            UNSAFE.putLong(null, G_prev_edge_addr + root * UnsafeUtils.SIZE_OF_Long, edgeIdGetter.getEdgeId(-1));
            final Bfs hop_distBfs = new Bfs(G, false, false, true, true, getDataStructureFactory(), getRuntimeConfig()) {
                public final void visitFw(int n) throws InterruptedException {
                    // The current BFS level is the hop count. It is stored as a double so that
                    // unreached vertices can keep positive infinity.
                    UNSAFE.putDouble(null, G_dist_addr + n * UnsafeUtils.SIZE_OF_Double, getCurrLevel());
                    UNSAFE.putInt(null, G_prev_addr + n * UnsafeUtils.SIZE_OF_Int, getParentNode(n));
                    UNSAFE.putLong(null, G_prev_edge_addr + n * UnsafeUtils.SIZE_OF_Long, edgeIdGetter.getEdgeId(getParentEdge(n)));
                }

                public final void visitRv(int n) throws InterruptedException {
                }

                // Every vertex may be navigated, so the search covers everything reachable from
                // root.
                public final boolean checkNavigator(int n, long n_idx) throws InterruptedException {
                    return true;
                }
            };

            addResource(hop_distBfs);
            hop_distBfs.prepare(root);
            hop_distBfs.doBfsForward();
            hop_distBfs.close();
        } finally {
            cleanup();
        }
    }

    @Override
    public boolean isOutArg(String procedureName, int argIndex) {
        if (procedureName == null) {
            throw new NullPointerException("procedureName must not be null");
        }
        switch (procedureName) {
            case "hop_dist":
                switch (argIndex) {
                    case 0: return false;
                    case 1: return false;
                    case 2: return true;
                    case 3: return true;
                    case 4: return true;
                    default:
                        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
                }
            default:
                throw new IllegalArgumentException("unknown procedure name: " + procedureName);
        }
    }

}
