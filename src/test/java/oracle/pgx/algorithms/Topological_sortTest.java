/*
 * Checks that Topological_sort writes each vertex's position in the order and returns whether a
 * full order exists.
 */
package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Topological_sortTest {
  @Test
  void sourcesComeFirstInIndexOrderAndACycleResetsEveryVertex() throws Exception {
    // Sources c and d take positions 0 and 1 in index order. Then a takes position 2, and b, which
    // waits for both a and d, takes 3.
    GraphFile graph = GraphFile.parse("v a\nv b\nv c\nv d\ne c a\ne a b\ne d b\n");
    assertEquals(true, Host.call(graph, "Topological_sort", "order:int").result());
    Check.values(graph, "order", 2, 3, 0, 1);
    GraphFile cycle = GraphFile.parse("v a\nv b\nv c\ne a b\ne b a\n");
    assertEquals(false, Host.call(cycle, "Topological_sort", "order:int").result());
    // On failure every vertex is set to -1, including c, which is on no cycle.
    Check.values(cycle, "order", -1, -1, -1);
  }

  @Test
  void undirectedEdgeIsACycleMultiTableAndLongAreRefused() throws Exception {
    GraphFile undirected = GraphFile.parse("undirected\nv a\nv b\nv c\ne a b\n");
    // A single undirected edge a-b counts as a cycle, so the result is false and all positions are
    // -1.
    assertEquals(false, Host.call(undirected, "Topological_sort", "order:int").result());
    Check.values(undirected, "order", -1, -1, -1);
    GraphFile multiTable = GraphFile.parse("v x A\nv y B\ne x y l\n");
    assertThrows(UnsupportedOperationException.class, () -> Host.call(multiTable, "Topological_sort", "order:int"));
    // The order must be an int, so a long property fails the cast even on a one-vertex graph.
    assertThrows(ClassCastException.class, () -> Host.call(GraphFile.parse("v a\n"), "Topological_sort", "order:long"));
  }
}
