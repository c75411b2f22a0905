/*
 * Finds a least-weight path from root to dest by Dijkstra's method, using double edge weights. A
 * priority map holds the tentative distance of each discovered vertex that is not yet settled, and
 * a boolean array marks settled vertices. Each time a vertex is settled, the out-edges it has to
 * unsettled vertices are relaxed, and the parent and parent-edge properties record the best
 * predecessor found so far. The search stops when dest reaches the front of the map, or when the
 * map runs empty.
 */
package oracle.pgx.algorithms.legacy;

import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.Node;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.map.PriorityMinIntegerDoubleMap;
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.property.impl.EdgeProperty;
import oracle.pgx.runtime.property.impl.NodeProperty;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeBooleanArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDoubleArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeIntArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeLongArray;

public final class Dijkstra extends App {

  public Dijkstra() {
    this(null);
  }

  public Dijkstra(TaskContext tc) {
    super(tc);
  }

  /**
   * root and dest are vertex indexes. On a true result, following G_parent and G_parent_edge
   * backward from dest gives a shortest path that ends at root, whose parent stays -1.
   */
  @Procedure
  public boolean dijkstra(
      GmGraphWithProperties _G_WithProperties,
      String G_weight_ext,
      @Node int root,
      @Node int dest,
      String G_parent_ext,
      String G_parent_edge_ext
  ) throws InterruptedException {
    try {
      final GmGraph G = _G_WithProperties.getGraph();
      final GmGraph.EdgeIdGetter edgeIdGetter = G.getEdgeIdGetter();
      final DoubleProperty G_weight = (DoubleProperty) _G_WithProperties.getEdgePropertyByName(G_weight_ext);
      final long G_weight_addr = ((UnsafeDoubleArray) G_weight.array).getAddressOf(0);
      final NodeProperty G_parent = (NodeProperty) _G_WithProperties.getVertexPropertyByName(G_parent_ext);
      final long G_parent_addr = ((UnsafeIntArray) G_parent.array).getAddressOf(0);
      final EdgeProperty G_parent_edge = (EdgeProperty) _G_WithProperties.getVertexPropertyByName(G_parent_edge_ext);
      final long G_parent_edge_addr = ((UnsafeLongArray) G_parent_edge.array).getAddressOf(0);

      // The body always returns during its first pass.
      while (true) {
        // Keys are discovered vertices that are not yet settled, and values are their tentative
        // distances; the minimum key is the next vertex to settle.
        PriorityMinIntegerDoubleMap reachable = new PriorityMinIntegerDoubleMap(-1, 0.0);
        boolean found = false;
        boolean failed = false;

        // Allocated anew on each call and registered with addResource, so that cleanup() in the
        // finally block handles it.
        BooleanProperty G_reached = new BooleanProperty(getArrayFactory().allocateBooleanArray(G.numNodes()));
        addResource(G_reached);
        final long G_reached_addr = ((UnsafeBooleanArray) G_reached.array).getAddressOf(0);

        // an empty graph has no path
        if (G.numNodes() == 0) {
          return false;
        }

        for (int n = 0; n < G.numNodes(); ++n) {
          // A parent of -1 means no predecessor; root keeps it, which ends the backward walk.
          UNSAFE.putInt(null, G_parent_addr + n * UnsafeUtils.SIZE_OF_Int, -1);
          // The no-edge marker is whatever the edge-id getter returns for -1.
          UNSAFE.putLong(null, G_parent_edge_addr + n * UnsafeUtils.SIZE_OF_Long, edgeIdGetter.getEdgeId(-1));
          UNSAFE.putBoolean(null, G_reached_addr + n * UnsafeUtils.SIZE_OF_Boolean, false);
          checkCancellation();
        }

        failed = false;
        found = false;

        reachable.put(root, 0.0);
        // The search ends when dest becomes the minimum, at which point its distance can no longer
        // shrink, or when no discovered vertex is left.
        while ((!found) && (!failed)) {
          if (reachable.size() == 0) {
            failed = true;
          } else {
            int next = -1;
            next = reachable.getMinKey();
            // When root equals dest, this holds on the first pass: the result is true and every
            // parent stays -1.
            if (next == dest) {
              found = true;
            } else {
              {
                double dist = 0.0;
                // Marking next as settled before relaxing means that a self-loop, or any later
                // edge back into next, is ignored.
                UNSAFE.putBoolean(null, G_reached_addr + next * UnsafeUtils.SIZE_OF_Boolean, true);
                dist = reachable.getMinValue();
                reachable.removeMin();

                // next's out-edges are the adjacency slots from begin(next) up to begin(next + 1);
                // a slot index is mapped through edgeIdGetter to reach the weight array.
                for (long v_idx = G.begin(next); v_idx < G.begin(next + 1); ++v_idx) {
                  final int v = G.nodeIdx(v_idx);
                  if (!UNSAFE.getBoolean(null, G_reached_addr + v * UnsafeUtils.SIZE_OF_Boolean)) {
                    long e = -1;
                    e = v_idx;
                    if (!reachable.hasKey(v)) {
                      reachable.put(v, dist + UNSAFE.getDouble(null, G_weight_addr + edgeIdGetter.getEdgeId(e) * UnsafeUtils.SIZE_OF_Double));
                      UNSAFE.putInt(null, G_parent_addr + v * UnsafeUtils.SIZE_OF_Int, next);
                      UNSAFE.putLong(null, G_parent_edge_addr + v * UnsafeUtils.SIZE_OF_Long, edgeIdGetter.getEdgeId(e));
                    } else if (reachable.get(v) > (dist + UNSAFE.getDouble(null, G_weight_addr + edgeIdGetter.getEdgeId(e) * UnsafeUtils.SIZE_OF_Double))) {
                      reachable.put(v, dist + UNSAFE.getDouble(null, G_weight_addr + edgeIdGetter.getEdgeId(e) * UnsafeUtils.SIZE_OF_Double));
                      UNSAFE.putInt(null, G_parent_addr + v * UnsafeUtils.SIZE_OF_Int, next);
                      UNSAFE.putLong(null, G_parent_edge_addr + v * UnsafeUtils.SIZE_OF_Long, edgeIdGetter.getEdgeId(e));
                    }
                  }
                }
              }
            }
          }
          checkCancellation();
        }
        // failed is set only when the map empties before dest is settled, which means dest cannot
        // be reached from root.
        return !failed;
      }
    } finally {
      cleanup();
    }
  }

  /**
   * Argument indexes count from the graph at 0. Indexes 4 and 5, the parent and parent-edge
   * properties, are written by the procedure.
   */
  public boolean isOutArg(String procedureName, int argIndex) {
    if (procedureName == null) {
      throw new NullPointerException("procedureName must not be null");
    }
    switch (procedureName) {
      case "dijkstra":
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
