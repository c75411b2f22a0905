package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Filtered_bfsTest {
  private static final int INF = Integer.MAX_VALUE;
  // The navigator nav keeps b and d out, so e is cut off; rec holds where nav does not.
  static final String GRAPH = "vertex-property nav boolean\nvertex-property rec boolean\n"
      + "v a nav=true\nv b rec=true\nv c nav=true\nv d rec=true\nv e nav=true\nv f nav=true\n"
      + "e a b\ne a c\ne b e\ne c d\ne c f\ne d e\n";

  @Test
  void theNavigatorAndMaxDepthCutTheSearch() throws Exception {
    GraphFile graph = GraphFile.parse(GRAPH);
    Host.call(graph, "Filtered_bfs", "a", "true", "rec", "nav", "3", "dist:int", "parent:vertex");
    Check.values(graph, "dist", 0, INF, 1, INF, INF, 2);
    Check.values(graph, "parent", "none", "none", "a", "none", "none", "c");
    // Level 1 is the last one expanded.
    Host.call(graph, "Filtered_bfs", "a", "false", "rec", "nav", "1", "dist:int", "parent:vertex");
    Check.values(graph, "dist", 0, -1, 1, -1, -1, -1);
    Check.values(graph, "parent", "none", "none", "a", "none", "none", "none");
  }

  @Test
  void undirectedAndMultiTable() throws Exception {
    // f reaches a through c, its neighbour by the edge stored as c->f.
    GraphFile undirected = GraphFile.parse("undirected\n" + GRAPH);
    Host.call(undirected, "Filtered_bfs", "f", "false", "rec", "nav", "5", "dist:int", "parent:vertex");
    Check.values(undirected, "dist", 2, -1, 1, -1, -1, 0);
    Check.values(undirected, "parent", "c", "none", "f", "none", "none", "none");
    GraphFile multiTable = GraphFile.parse("vertex-property nav boolean\nv a P nav=true\nv b Q nav=true\ne a b\n");
    assertThrows(UnsupportedOperationException.class, () -> Host.call(multiTable, "Filtered_bfs", "a", "false",
        "nav", "nav", "5", "dist:int", "parent:vertex"));
  }

  @Test
  void wrongArgumentsAreRefused() {
    GraphFile graph = GraphFile.parse("vertex-property n int\nvertex-property nav boolean\nv a\nv b\ne a b\n");
    assertThrows(ClassCastException.class,
        () -> Host.call(graph, "Filtered_bfs", "a", "true", "nav", "nav", "1", "dist:double", "parent:vertex"));
    // A filter names a boolean property that the graph has.
    assertThrows(IllegalArgumentException.class,
        () -> Host.call(graph, "Filtered_bfs", "a", "true", "n", "nav", "1", "dist:int", "parent:vertex"));
    assertThrows(IllegalArgumentException.class,
        () -> Host.call(graph, "Filtered_bfs", "a", "true", "nav", "x", "1", "dist:int", "parent:vertex"));
  }
}
