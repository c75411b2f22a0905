/*
 * Checks the depth-first search limited by a navigator property, a filter property and a maximum
 * depth. It shares Filtered_bfsTest.GRAPH, so both searches are held to the same distances and
 * parents. The second argument picks the mark for vertices left without a distance: INF when true,
 * -1 when false.
 */
package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Filtered_dfsTest {
  /**
   * Integer.MAX_VALUE, the mark expected for unreached vertices when the second argument is true.
   */
  private static final int INF = Integer.MAX_VALUE;

  @Test
  void theNavigatorAndMaxDepthCutTheSearch() throws Exception {
    GraphFile graph = GraphFile.parse(Filtered_bfsTest.GRAPH);
    Host.call(graph, "Filtered_dfs", "a", "true", "rec", "nav", "3", "dist:int", "parent:vertex");
    // Same result as the breadth-first search: only the navigator vertices a, c and f get depths.
    Check.values(graph, "dist", 0, INF, 1, INF, INF, 2);
    Check.values(graph, "parent", "none", "none", "a", "none", "none", "c");
    GraphFile path = GraphFile.parse("vertex-property t boolean\nv 0 t=true\nv 1 t=true\nv 2 t=true\nv 3 t=true\n"
        + "e 0 1\ne 1 2\ne 2 3\n");
    Host.call(path, "Filtered_dfs", "0", "false", "t", "t", "2", "dist:int", "parent:vertex");
    // With a maximum depth of 2, vertex 2 at depth 2 is still reached, while vertex 3 at depth 3
    // stays at -1.
    Check.values(path, "dist", 0, 1, 2, -1);
    Check.values(path, "parent", "none", "0", "1", "none");
  }

  @Test
  void aRootOutsideTheNavigatorCountsOnlyWhenTheFilterTakesIt() throws Exception {
    GraphFile graph = GraphFile.parse("vertex-property nav boolean\nvertex-property keep boolean\n"
        + "v a keep=true\nv b nav=true\nv c nav=true\ne a b\ne b c\n");
    // The root a has only keep set, so it lies outside the navigator nav; with keep as the filter,
    // b and c are reached at depths 1 and 2.
    Host.call(graph, "Filtered_dfs", "a", "false", "keep", "nav", "5", "dist:int", "parent:vertex");
    Check.values(graph, "dist", 0, 1, 2);
    Check.values(graph, "parent", "none", "a", "b");
    // Without a visited root, b and c find no parent.
    Host.call(graph, "Filtered_dfs", "a", "false", "nav", "nav", "5", "dist:int", "parent:vertex");
    Check.values(graph, "dist", 0, -1, -1);
    Check.values(graph, "parent", "none", "none", "none");
  }

  @Test
  void undirectedAndMultiTable() throws Exception {
    GraphFile undirected = GraphFile.parse("undirected\n" + Filtered_bfsTest.GRAPH);
    Host.call(undirected, "Filtered_dfs", "f", "false", "rec", "nav", "5", "dist:int", "parent:vertex");
    // From f, c is a neighbour through the stored edge c->f, and a follows through a->c; b, d and
    // e stay at -1.
    Check.values(undirected, "dist", 2, -1, 1, -1, -1, 0);
    Check.values(undirected, "parent", "c", "none", "f", "none", "none", "none");
    GraphFile multiTable = GraphFile.parse("vertex-property nav boolean\nv a P nav=true\nv b Q nav=true\ne a b\n");
    // Two vertex tables end in an UnsupportedOperationException.
    assertThrows(UnsupportedOperationException.class, () -> Host.call(multiTable, "Filtered_dfs", "a", "false",
        "nav", "nav", "5", "dist:int", "parent:vertex"));
  }

  @Test
  void aParentOfTheWrongTypeIsRefused() {
    GraphFile graph = GraphFile.parse("vertex-property nav boolean\nv a\nv b\ne a b\n");
    // A parent property of type int ends in a ClassCastException.
    assertThrows(ClassCastException.class,
        () -> Host.call(graph, "Filtered_dfs", "a", "true", "nav", "nav", "1", "dist:int", "parent:int"));
  }
}
