/*
 * Checks the cycle search that starts at a given vertex, using the printed format and shared
 * graphs of Find_cycleTest. The reported cycle begins where the search first meets it. When no
 * cycle is reachable from the start, the result is false and both lists are empty.
 */
package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Find_cycle_from_nodeTest {
  @Test
  void newAndLegacyStartAtTheGivenVertex() throws Exception {
    // e is isolated, so no cycle is reachable from it.
    for (String algorithm : new String[] {"Find_cycle_from_node", "legacy.Find_cycle_from_node"}) {
      GraphFile graph = GraphFile.parse(Find_cycleTest.CYCLE + "v e\n");
      // From a, the search enters the cycle at b, so the cycle is printed from b.
      assertEquals(List.of("return true", "nodes:", "  b", "  c", "  d", "  b", "edges:", "  b->c", "  c->d", "  d->b"),
          Find_cycleTest.printed(Host.call(graph, algorithm, "a", "nodes", "edges")));
      // Starting on the cycle at d, the cycle is printed from d.
      assertEquals(List.of("return true", "nodes:", "  d", "  b", "  c", "  d", "edges:", "  d->b", "  b->c", "  c->d"),
          Find_cycleTest.printed(Host.call(graph, algorithm, "d", "nodes", "edges")));
      assertEquals(List.of("return false", "nodes:", "edges:"),
          Find_cycleTest.printed(Host.call(graph, algorithm, "e", "nodes", "edges")));
    }
  }

  @Test
  void newAndLegacyWalkBackAlongTheCycleItself() {
    for (String algorithm : new String[] {"Find_cycle_from_node", "legacy.Find_cycle_from_node"}) {
      // The WALKS graphs started at a must give the same lines as Find_cycle.
      Find_cycleTest.WALKS.forEach((graph, lines) ->
          assertEquals(lines, Find_cycleTest.printedWithin5s(graph, algorithm, "a", "nodes", "edges")));
    }
  }

  @Test
  void undirectedGoesBackOverItsFirstEdgeAndMultiTableIsRefused() throws Exception {
    GraphFile undirected = GraphFile.parse("undirected\nv a\nv b\nv c\ne a b\ne b c\n");
    // From c, the search goes back over the stored edge b->c, so that edge is listed twice.
    assertEquals(List.of("return true", "nodes:", "  c", "  b", "  c", "edges:", "  b->c", "  b->c"),
        Find_cycleTest.printed(Host.call(undirected, "Find_cycle_from_node", "c", "nodes", "edges")));
    assertThrows(UnsupportedOperationException.class,
        () -> Host.call(GraphFile.parse(Find_cycleTest.MULTI_TABLE), "Find_cycle_from_node", "a", "nodes", "edges"));
  }
}
