/*
 * Finds a shortest weighted path from src to dst in a directed graph by running two Dijkstra
 * searches at once: one goes forward from src over out-edges, the other goes backward from dst
 * over reverse edges. Each round expands whichever frontier queue is smaller. The two searches
 * share minCost, the best combined distance found so far, and mid, the node where their trees
 * meet. Once no better meeting can appear the loop stops, and the reverse tree from mid to dst is
 * folded into the caller's parent and parent-edge properties. The procedure returns false when the
 * graph is empty or the searches never meet.
 */
package oracle.pgx.algorithms.legacy;

import static oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Boolean;
import static oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Double;
import static oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Int;
import static oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Long;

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
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeBooleanArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDoubleArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeIntArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeLongArray;

public final class Bidirectional_dijkstra extends App {
  public Bidirectional_dijkstra() {
    this(null);
  }

  public Bidirectional_dijkstra(TaskContext origin) {
    super(origin);
  }

  /**
   * Edge weights are read by edge id from G_weight_ext. On success, each node on the path after
   * src holds in G_parent_ext its predecessor and in G_parent_edge_ext the edge used to reach it.
   */
  @Procedure
  public boolean bidirectional_dijkstra(GmGraphWithProperties _G_WithProperties, String G_weight_ext,
      @Node int src, @Node int dst, String G_parent_ext, String G_parent_edge_ext)
      throws InterruptedException {
    try {
      GmGraph G = _G_WithProperties.getGraph();
      GmGraph.EdgeIdGetter edgeIdGetter = G.getEdgeIdGetter();
      // The backward search walks reverse edges, and only directed graphs are accepted.
      if (!G.isDirected()) {
        throw new UnsupportedOperationException("running algorithms on undirected graphs not supported.");
      }
      DoubleProperty G_weight = (DoubleProperty) _G_WithProperties.getEdgePropertyByName(G_weight_ext);
      // Each property is used as raw off-heap memory: element n sits at the base address plus n
      // times the element size, and it is read and written through UNSAFE.
      long G_weight_addr = ((UnsafeDoubleArray) (Object) G_weight.array).getAddressOf(0);
      NodeProperty G_parent = (NodeProperty) _G_WithProperties.getVertexPropertyByName(G_parent_ext);
      long G_parent_addr = ((UnsafeIntArray) (Object) G_parent.array).getAddressOf(0);
      EdgeProperty G_parent_edge = (EdgeProperty) _G_WithProperties.getVertexPropertyByName(G_parent_edge_ext);
      long G_parent_edge_addr = ((UnsafeLongArray) (Object) G_parent_edge.array).getAddressOf(0);

      // Builds the reverse adjacency that rBegin, rNodeIdx and e_rev2idx rely on in the backward
      // search.
      G.makeReverseEdges();
      // Min-priority queues keyed by node, with the tentative distance as priority; FReachable is
      // the forward frontier and RReachable the backward one.
      PriorityMinIntegerDoubleMap FReachable = new PriorityMinIntegerDoubleMap(-1, 0);
      PriorityMinIntegerDoubleMap RReachable = new PriorityMinIntegerDoubleMap(-1, 0);
      double curMinFCost = 0.0;
      double curMinRCost = 0.0;
      double minCost = 0.0;
      double minUnitCost = 0.0;
      int mid = -1;
      boolean terminate = false;
      // Per-node state for the backward search (parent, edge, finalized flag, distance) mirrors
      // the forward state, while G_parent and G_parent_edge serve as the forward tree.
      NodeProperty G_r_parent = new NodeProperty(getArrayFactory().allocateIntArray(G.numNodes()));
      addResource(G_r_parent);
      long G_r_parent_addr = ((UnsafeIntArray) (Object) G_r_parent.array).getAddressOf(0);
      EdgeProperty G_r_parent_edge = new EdgeProperty(getArrayFactory().allocateLongArray(G.numNodes()));
      addResource(G_r_parent_edge);
      long G_r_parent_edge_addr = ((UnsafeLongArray) (Object) G_r_parent_edge.array).getAddressOf(0);
      BooleanProperty G_FFinalized = new BooleanProperty(getArrayFactory().allocateBooleanArray(G.numNodes()));
      addResource(G_FFinalized);
      long G_FFinalized_addr = ((UnsafeBooleanArray) (Object) G_FFinalized.array).getAddressOf(0);
      BooleanProperty G_RFinalized = new BooleanProperty(getArrayFactory().allocateBooleanArray(G.numNodes()));
      addResource(G_RFinalized);
      long G_RFinalized_addr = ((UnsafeBooleanArray) (Object) G_RFinalized.array).getAddressOf(0);
      DoubleProperty G_FCost = new DoubleProperty(getArrayFactory().allocateDoubleArray(G.numNodes()));
      addResource(G_FCost);
      long G_FCost_addr = ((UnsafeDoubleArray) (Object) G_FCost.array).getAddressOf(0);
      DoubleProperty G_RCost = new DoubleProperty(getArrayFactory().allocateDoubleArray(G.numNodes()));
      addResource(G_RCost);
      long G_RCost_addr = ((UnsafeDoubleArray) (Object) G_RCost.array).getAddressOf(0);
      // An empty graph has no path; when src equals dst the path is empty and the parent
      // properties are returned unchanged.
      if (G.numNodes() == 0) {
        return false;
      }
      if (src == dst) {
        return true;
      }
      // Every node starts unreached, with no parent in either tree, not finalized, and an infinite
      // distance on both sides; the no-edge marker is whatever id the getter returns for index -1.
      for (int n = 0; n < G.numNodes(); n++) {
        UNSAFE.putInt(null, (G_parent_addr + n * SIZE_OF_Int), -1);
        UNSAFE.putLong(null, (G_parent_edge_addr + n * SIZE_OF_Long), edgeIdGetter.getEdgeId(-1));
        UNSAFE.putInt(null, (G_r_parent_addr + n * SIZE_OF_Int), -1);
        UNSAFE.putBoolean(null, (G_FFinalized_addr + n * SIZE_OF_Boolean), false);
        UNSAFE.putBoolean(null, (G_RFinalized_addr + n * SIZE_OF_Boolean), false);
        UNSAFE.putDouble(null, (G_FCost_addr + n * SIZE_OF_Double), Double.POSITIVE_INFINITY);
        UNSAFE.putDouble(null, (G_RCost_addr + n * SIZE_OF_Double), Double.POSITIVE_INFINITY);
        checkCancellation();
      }

      terminate = false;
      mid = -1;
      // minUnitCost stays 0, so the stop test reduces to curMinFCost + curMinRCost >= minCost.
      minUnitCost = 0.0;
      minCost = Double.POSITIVE_INFINITY;
      curMinRCost = 0.0;
      curMinFCost = 0.0;
      RReachable.put(dst, 0);
      FReachable.put(src, 0);
      UNSAFE.putDouble(null, (G_RCost_addr + dst * SIZE_OF_Double), 0.000000);
      UNSAFE.putDouble(null, (G_FCost_addr + src * SIZE_OF_Double), 0.000000);
      // The loop also ends when either frontier empties, because that side can reach nothing new
      // and so no new meeting node can appear.
      while (((!terminate) && (FReachable.size() != 0 && RReachable.size() != 0))) {
        // Expanding the smaller queue keeps the two searches balanced; ties go to the forward
        // side.
        if (FReachable.size() <= RReachable.size()) {
          int fnext = -1;
          double fdist = 0.0;
          fnext = FReachable.getMinKey();
          // Once popped, a node is finalized, and later relaxations skip finalized neighbours, so
          // its forward distance is never lowered again.
          UNSAFE.putBoolean(null, (G_FFinalized_addr + fnext * SIZE_OF_Boolean), true);
          FReachable.removeMin();
          curMinFCost = UNSAFE.getDouble(null, (G_FCost_addr + fnext * SIZE_OF_Double));
          // With non-negative weights, any path through an unfinalized node costs at least the
          // last forward plus the last backward popped distance. Once that sum reaches minCost,
          // the best meeting already found cannot be beaten.
          if (curMinFCost + curMinRCost + minUnitCost >= minCost) {
            terminate = true;
          }
          fdist = UNSAFE.getDouble(null, (G_FCost_addr + fnext * SIZE_OF_Double));
          // The out-edges of fnext occupy indices begin(fnext) up to begin(fnext+1)-1, and each
          // index is also the edge index passed to the id getter.
          for (long v_idx = G.begin(fnext) ; v_idx < G.begin(fnext + 1); v_idx += 1) {
            int v = G.nodeIdx(v_idx);
            if (UNSAFE.getBoolean(null, (G_FFinalized_addr + v * SIZE_OF_Boolean)) == false) {
              long e = -1L;
              e = v_idx;
              // An edge is relaxed only if it shortens v's distance and, after adding the smallest
              // backward distance, cannot exceed minCost; edges that could only lead to a worse
              // total are pruned.
              if (fdist + UNSAFE.getDouble(null, (G_weight_addr + edgeIdGetter.getEdgeId(e) * SIZE_OF_Double)) + curMinRCost <= minCost && UNSAFE.getDouble(null, (G_FCost_addr + v * SIZE_OF_Double)) > fdist + UNSAFE.getDouble(null, (G_weight_addr + edgeIdGetter.getEdgeId(e) * SIZE_OF_Double))) {
                UNSAFE.putDouble(null, (G_FCost_addr + v * SIZE_OF_Double), (fdist + UNSAFE.getDouble(null, (G_weight_addr + edgeIdGetter.getEdgeId(e) * SIZE_OF_Double))));
                FReachable.put(v, UNSAFE.getDouble(null, (G_FCost_addr + v * SIZE_OF_Double)));
                UNSAFE.putInt(null, (G_parent_addr + v * SIZE_OF_Int), fnext);
                UNSAFE.putLong(null, (G_parent_edge_addr + v * SIZE_OF_Long), edgeIdGetter.getEdgeId(e));
                // A finite backward distance means v is already in the reverse tree, so the two
                // half-paths meet at v and their sum is a candidate length. Example: with FCost 3
                // and RCost 2 at v, minCost drops from infinity to 5 and mid becomes v.
                if (!(UNSAFE.getDouble(null, (G_RCost_addr + v * SIZE_OF_Double)) == Double.POSITIVE_INFINITY)) {
                  double newCost = 0.0;
                  newCost = UNSAFE.getDouble(null, (G_FCost_addr + v * SIZE_OF_Double)) + UNSAFE.getDouble(null, (G_RCost_addr + v * SIZE_OF_Double));
                  if (minCost > newCost) {
                    minCost = newCost;
                    mid = v;
                  }
                }
              }
            }
          }
        } else {
          // This branch is the mirror image of the forward step, using reverse adjacency, RCost,
          // the backward finalized flags and the last forward distance as the pruning term.
          int rnext = -1;
          double rdist = 0.0;
          rnext = RReachable.getMinKey();
          UNSAFE.putBoolean(null, (G_RFinalized_addr + rnext * SIZE_OF_Boolean), true);
          RReachable.removeMin();
          curMinRCost = UNSAFE.getDouble(null, (G_RCost_addr + rnext * SIZE_OF_Double));
          if (curMinFCost + curMinRCost + minUnitCost >= minCost) {
            terminate = true;
          }
          rdist = UNSAFE.getDouble(null, (G_RCost_addr + rnext * SIZE_OF_Double));
          for (long v0_idx = G.rBegin(rnext) ; v0_idx < G.rBegin(rnext + 1); v0_idx += 1) {
            int v0 = G.rNodeIdx(v0_idx);
            if (UNSAFE.getBoolean(null, (G_RFinalized_addr + v0 * SIZE_OF_Boolean)) == false) {
              long e1 = -1L;
              // The reverse index is mapped back to the forward edge index, so the weight and the
              // stored edge id refer to the original edge from v0 to rnext.
              e1 = G.e_rev2idx(v0_idx);
              if (rdist + UNSAFE.getDouble(null, (G_weight_addr + edgeIdGetter.getEdgeId(e1) * SIZE_OF_Double)) + curMinFCost <= minCost && UNSAFE.getDouble(null, (G_RCost_addr + v0 * SIZE_OF_Double)) > rdist + UNSAFE.getDouble(null, (G_weight_addr + edgeIdGetter.getEdgeId(e1) * SIZE_OF_Double))) {
                UNSAFE.putDouble(null, (G_RCost_addr + v0 * SIZE_OF_Double), (rdist + UNSAFE.getDouble(null, (G_weight_addr + edgeIdGetter.getEdgeId(e1) * SIZE_OF_Double))));
                RReachable.put(v0, UNSAFE.getDouble(null, (G_RCost_addr + v0 * SIZE_OF_Double)));
                // In the reverse tree, each node's parent is its next node toward dst, here rnext.
                UNSAFE.putInt(null, (G_r_parent_addr + v0 * SIZE_OF_Int), rnext);
                UNSAFE.putLong(null, (G_r_parent_edge_addr + v0 * SIZE_OF_Long), edgeIdGetter.getEdgeId(e1));
                if (!(UNSAFE.getDouble(null, (G_FCost_addr + v0 * SIZE_OF_Double)) == Double.POSITIVE_INFINITY)) {
                  double newCost2 = 0.0;
                  newCost2 = UNSAFE.getDouble(null, (G_FCost_addr + v0 * SIZE_OF_Double)) + UNSAFE.getDouble(null, (G_RCost_addr + v0 * SIZE_OF_Double));
                  if (minCost > newCost2) {
                    minCost = newCost2;
                    mid = v0;
                  }
                }
              }
            }
          }
        }
        checkCancellation();
      }
      // mid stays -1 when the searches never met, meaning dst is unreachable from src.
      if (mid == -1) {
        return false;
      }
      // follow the reverse search tree from mid to dst and store it as forward parent links
      int cur = -1;
      cur = mid;
      while (cur != dst) {
        int prev = -1;
        // prev is the next node toward dst. Writing cur as prev's forward parent, together with
        // the edge from cur to prev, extends the forward chain past mid. Example: for a reverse
        // tree mid to x to dst, parent[x] becomes mid and parent[dst] becomes x.
        prev = UNSAFE.getInt(null, (G_r_parent_addr + cur * SIZE_OF_Int));
        UNSAFE.putInt(null, (G_parent_addr + prev * SIZE_OF_Int), cur);
        UNSAFE.putLong(null, (G_parent_edge_addr + prev * SIZE_OF_Long), UNSAFE.getLong(null, (G_r_parent_edge_addr + cur * SIZE_OF_Long)));
        cur = prev;
        checkCancellation();
      }
      return true;
    } finally {
      // Runs on every exit, including the early returns and any exception.
      cleanup();
    }
  }

  /**
   * Reports which arguments the procedure writes; indices follow its parameter order with the
   * graph at 0, so only the parent and parent-edge names (4 and 5) are outputs.
   */
  public boolean isOutArg(String procedureName, int argIndex) {
    if (procedureName == null) {
      throw new NullPointerException("procedureName must not be null");
    }
    switch (procedureName) {
      case "bidirectional_dijkstra":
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
