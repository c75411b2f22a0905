/*
 * Computes, for every vertex, the largest bottleneck capacity over paths from a root, where a
 * path's width is its smallest edge capacity. It also records the parent vertex and edge through
 * which that width was reached. A Dijkstra-style search uses a max-priority map keyed by vertex:
 * the vertex with the widest queued path is taken next, and its out-edges relax its neighbors.
 * Widths, parents and parent edges are written straight into the three output property arrays,
 * which the search also reads back. isOutArg marks those three property-name arguments as outputs.
 */
package oracle.pgx.algorithms.legacy;

import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.Node;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.map.PriorityMaxIntegerDoubleMap;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.property.impl.EdgeProperty;
import oracle.pgx.runtime.property.impl.NodeProperty;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDoubleArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeIntArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeLongArray;

/**
 * Computes the capacity of the widest path from the root to every vertex. (Very similar to
 * shortest path computation.)
 */
public final class Fattest_path extends App {
    public Fattest_path() {
        this(null);
    }

    public Fattest_path(TaskContext origin) {
        super(origin);
    }

    /**
     * Capacities are read by edge id through the edge-id getter, while neighbor lookups use the
     * adjacency index e directly, so both forms of each edge are used in the loop.
     */
    @Procedure
    public void fattest_path(GmGraphWithProperties _G_WithProperties, String G_capacity_ext, @Node int root,
            String G_parent_node_ext, String G_parent_edge_ext, String G_fat_ext) throws InterruptedException {
        try {
            GmGraph G = _G_WithProperties.getGraph();
            GmGraph.EdgeIdGetter edgeIdGetter = G.getEdgeIdGetter();
            DoubleProperty G_capacity = (DoubleProperty) _G_WithProperties.getEdgePropertyByName(G_capacity_ext);
            long G_capacity_addr = ((UnsafeDoubleArray) G_capacity.array).getAddressOf(0);
            NodeProperty G_parent_node = (NodeProperty) _G_WithProperties.getVertexPropertyByName(G_parent_node_ext);
            long G_parent_node_addr = ((UnsafeIntArray) G_parent_node.array).getAddressOf(0);
            EdgeProperty G_parent_edge = (EdgeProperty) _G_WithProperties.getVertexPropertyByName(G_parent_edge_ext);
            long G_parent_edge_addr = ((UnsafeLongArray) G_parent_edge.array).getAddressOf(0);
            DoubleProperty G_fat = (DoubleProperty) _G_WithProperties.getVertexPropertyByName(G_fat_ext);
            long G_fat_addr = ((UnsafeDoubleArray) G_fat.array).getAddressOf(0);
            PriorityMaxIntegerDoubleMap Q = new PriorityMaxIntegerDoubleMap(-1, 0.0);
            // An empty graph returns with nothing written, before the root index is used against
            // any array.
            if (G.numNodes() == 0) {
                return;
            }
            // Every vertex starts unreached, with parent -1, the edge id the getter gives for -1,
            // and width 0. Because the relaxation test is strict, an edge whose capacity is 0 or
            // less can never raise a width of 0, so a vertex reachable only through such edges
            // stays unreached.
            for (int n = 0; n < G.numNodes(); ++n) {
                UNSAFE.putInt(null, G_parent_node_addr + (n * UnsafeUtils.SIZE_OF_Int), -1);
                UNSAFE.putLong(null, G_parent_edge_addr + (n * UnsafeUtils.SIZE_OF_Long), edgeIdGetter.getEdgeId(-1));
                UNSAFE.putDouble(null, G_fat_addr + (n * UnsafeUtils.SIZE_OF_Double), 0);
                checkCancellation();
            }
            // The root starts with infinite width, so the width through any of its out-edges is
            // just that edge's capacity.
            Q.put(root, Double.POSITIVE_INFINITY);
            UNSAFE.putDouble(null, G_fat_addr + (root * UnsafeUtils.SIZE_OF_Double), Double.POSITIVE_INFINITY);
            while (Q.size() > 0) {
                int u = -1;
                // Vertices are taken in decreasing order of queued width, as in shortest path with
                // the min-distance choice replaced by max-width.
                u = Q.getMaxKey();
                Q.removeMax();
                for (long e = G.begin(u); e < G.begin(u + 1); ++e) {
                    int v = -1;
                    double minCap = 0;
                    v = G.nodeIdx(e);
                    // The width via u is the smaller of u's width and the edge capacity. For
                    // example, with fat[u] = 5 and capacity 3, minCap is 3.
                    minCap = UNSAFE.getDouble(null, G_fat_addr + (u * UnsafeUtils.SIZE_OF_Double)) < UNSAFE.getDouble(null,
                            G_capacity_addr + (edgeIdGetter.getEdgeId(e) * UnsafeUtils.SIZE_OF_Double))
                                    ? UNSAFE.getDouble(null, G_fat_addr + (u * UnsafeUtils.SIZE_OF_Double))
                                    : UNSAFE.getDouble(null, G_capacity_addr + (edgeIdGetter.getEdgeId(e) * UnsafeUtils.SIZE_OF_Double));
                    // Only a strictly wider path replaces the current one, so on ties the first
                    // parent found is kept. With fat[v] = 2 and minCap = 3, v's width becomes 3, v
                    // is queued with that priority, and u and e become its parents.
                    if (UNSAFE.getDouble(null, G_fat_addr + (v * UnsafeUtils.SIZE_OF_Double)) < minCap) {
                        UNSAFE.putDouble(null, G_fat_addr + (v * UnsafeUtils.SIZE_OF_Double), minCap);
                        Q.put(v, UNSAFE.getDouble(null, G_fat_addr + (v * UnsafeUtils.SIZE_OF_Double)));
                        UNSAFE.putInt(null, G_parent_node_addr + (v * UnsafeUtils.SIZE_OF_Int), u);
                        UNSAFE.putLong(null, G_parent_edge_addr + (v * UnsafeUtils.SIZE_OF_Long), edgeIdGetter.getEdgeId(e));
                    }
                }
                // Cancellation is checked once per vertex taken from the queue.
                checkCancellation();
            }
        } finally {
            cleanup();
        }
    }

    /**
     * Returns `true` if the argument at the given index is an output argument for the procedure with the given name.
     *
     * @throws NullPointerException     if `procedureName` is `null`
     * @throws IllegalArgumentException if there is no procedure with given name, or there is no argument with given index
     */
    @Override
    public boolean isOutArg(String procedureName, int argIndex) {
        // Indices 3, 4 and 5 (the parent-node, parent-edge and width property names) are outputs.
        // Indices 0 to 2 are inputs.
        if (procedureName == null) throw new NullPointerException("procedureName must not be null");
        switch (procedureName) {
        case "fattest_path":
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
                throw new IllegalArgumentException(
                                "invalid argument index " + argIndex + " for procedure " + procedureName);
            }
        default:
            throw new IllegalArgumentException("unknown procedure name: " + procedureName);
        }
    }
}
