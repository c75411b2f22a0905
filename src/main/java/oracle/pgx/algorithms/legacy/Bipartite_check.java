/*
 * Labels nodes left or right by BFS level parity and reports whether, under that labelling, edges
 * run only from left nodes to right nodes. A BFS starts from each unvisited node that has
 * out-edges. Its visitFw assigns each reached node a side and clears a flag held in
 * OuterAccessWrapper when an even-level node has incoming edges or an odd-level node has outgoing
 * ones. checkNavigator returns that flag, so once it is false the traversal stops following edges.
 * The procedure returns the flag after all roots are processed.
 */
package oracle.pgx.algorithms.legacy;

import static oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Boolean;

import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.bfs.Bfs;
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeBooleanArray;

public final class Bipartite_check extends App {
  public Bipartite_check() {
    this(null);
  }

  public Bipartite_check(TaskContext origin) {
    super(origin);
  }

  @Procedure
  public boolean bipartite_check(GmGraphWithProperties _G_WithProperties, String G_is_left_ext)
      throws InterruptedException {
    try {
      GmGraph G = _G_WithProperties.getGraph();
      G.getEdgeIdGetter();
      BooleanProperty G_is_left = (BooleanProperty) _G_WithProperties.getVertexPropertyByName(G_is_left_ext);
      long G_is_left_addr = ((UnsafeBooleanArray) (Object) G_is_left.array).getAddressOf(0);

      // mutable holder so the anonymous BFS can update the result flag
      final class OuterAccessWrapper {
        boolean is_bipartite_graph;
      }
      OuterAccessWrapper wrapper = new OuterAccessWrapper();

      // The flag starts false and is only set true after the BFS object exists, just before the
      // labels are cleared and the traversal loop runs.
      wrapper.is_bipartite_graph = false;
      BooleanProperty G_visited = new BooleanProperty(getArrayFactory().allocateBooleanArray(G.numNodes()));
      addResource(G_visited);
      long G_visited_addr = ((UnsafeBooleanArray) (Object) G_visited.array).getAddressOf(0);
      Bfs bipartite_checkBfs = new Bfs(G, false, false, false, false, getDataStructureFactory(), getRuntimeConfig()) {
        public final void visitFw(int n) throws InterruptedException {
          boolean level_is_left = false;
          // The root is level 0, so even levels are left; for example, a node one hop from the
          // root is right and a node two hops away is left.
          level_is_left = getCurrLevel() % 2 == 0;
          UNSAFE.putBoolean(null, (G_visited_addr + n * SIZE_OF_Boolean), true);
          UNSAFE.putBoolean(null, (G_is_left_addr + n * SIZE_OF_Boolean), level_is_left);
          // A left node with incoming edges, or a right node with outgoing edges, breaks the
          // left-to-right rule and marks the graph as not bipartite.
          if (level_is_left && G.inDegree(n) > 0L) {
            wrapper.is_bipartite_graph = false;
          } else if (!level_is_left && G.outDegree(n) > 0L) {
            wrapper.is_bipartite_graph = false;
          }
        }

        public final void visitRv(int n) throws InterruptedException {
        }

        public final boolean checkNavigator(int n, long n_idx) throws InterruptedException {
          return wrapper.is_bipartite_graph;
        }
      };
      addResource(bipartite_checkBfs);
      wrapper.is_bipartite_graph = true;
      // Clears every label and visited mark in parallel before any BFS runs.
      Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
        public void doSegment(int t0_from, int t0_to) throws InterruptedException {
          for (int t0 = t0_from; t0 < t0_to; t0++) {
            UNSAFE.putBoolean(null, (G_is_left_addr + t0 * SIZE_OF_Boolean), false);
            UNSAFE.putBoolean(null, (G_visited_addr + t0 * SIZE_OF_Boolean), false);
          }
          checkCancellation();
        }
      });

      for (int root_node = 0; root_node < G.numNodes(); root_node++) {
        // Nodes visited by an earlier BFS are skipped. Nodes without out-edges are never roots, so
        // they keep is_left false unless some BFS reaches them.
        if ((UNSAFE.getBoolean(null, (G_visited_addr + root_node * SIZE_OF_Boolean)) == false) && (G.outDegree(root_node) > 0L)) {
          UNSAFE.putBoolean(null, (G_is_left_addr + root_node * SIZE_OF_Boolean), true);
          bipartite_checkBfs.prepare(root_node);
          bipartite_checkBfs.doBfsForward();
        }
        checkCancellation();
      }
      bipartite_checkBfs.close();
      return wrapper.is_bipartite_graph;
    } finally {
      cleanup();
    }
  }

  /**
   * Only the is_left property name at index 1 is written by the procedure.
   */
  public boolean isOutArg(String procedureName, int argIndex) {
    if (procedureName == null) {
      throw new NullPointerException("procedureName must not be null");
    }
    switch (procedureName) {
      case "bipartite_check":
        switch (argIndex) {
          case 0:
            return false;
          case 1:
            return true;
          default:
            throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
        }
      default:
        throw new IllegalArgumentException("unknown procedure name: " + procedureName);
    }
  }
}
