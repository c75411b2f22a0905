/*
 * Checks Dijkstra with a boolean edge filter: only edges whose filter property is true are
 * followed. The result says whether the destination was reached, and parents are left on the
 * vertices. The graphs here are also used by Bidirectional_dijkstra_filterTest.
 */
package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Dijkstra_filterTest {
  // ok cuts b->c, so a->c (5) replaces a->b->c (2); no3 cuts c->d, the only way into d.
  static final String GRAPH = "edge-property w double\nedge-property iw int\n"
      + "edge-property ok boolean\nedge-property no3 boolean\nv a\nv b\nv c\nv d\n"
      + "e a b w=1 ok=true no3=true\ne a c w=5 ok=true no3=true\ne b c w=1 no3=true\ne c d w=1 ok=true\n";
  // Positions and ids differ here: ok cuts the edge stored as c->b, whose id is not its position.
  static final String UNDIRECTED = "undirected\nedge-property w double\nedge-property ok boolean\n"
      + "v a\nv b\nv c\nv d\ne b a w=1 ok=true\ne a c w=5 ok=true\ne c b w=1\ne d c w=1 ok=true\n";

  @Test
  void theSearchGoesAroundTheEdgesTheFilterCuts() throws Exception {
    GraphFile graph = GraphFile.parse(GRAPH);
    assertEquals(true, Host.call(graph, "Dijkstra_filter", "w", "a", "d", "ok", "p:vertex", "pe:edge").result());
    // Because b->c is cut, c takes its parent a through the cost-5 edge.
    Check.values(graph, "p", "none", "a", "a", "c");
    Check.values(graph, "pe", "none", "a->b", "a->c", "c->d");
    // Under no3, d cannot be reached, so the result is false.
    assertEquals(false, Host.call(graph, "Dijkstra_filter", "w", "a", "d", "no3", "p", "pe").result());
  }

  @Test
  void undirectedMultiTableAndAnIntWeight() throws Exception {
    GraphFile undirected = GraphFile.parse(UNDIRECTED);
    assertEquals(true, Host.call(undirected, "Dijkstra_filter", "w", "a", "d", "ok", "p:vertex", "pe:edge").result());
    // c->b has no ok value, so c comes from a at 5 and d through d->c. pe shows each edge as
    // stored.
    Check.values(undirected, "p", "none", "a", "a", "c");
    Check.values(undirected, "pe", "none", "b->a", "a->c", "d->c");
    GraphFile multiTable = GraphFile.parse("edge-property w double\nedge-property ok boolean\nv x A\nv y B\n"
        + "e x y l w=1 ok=true\n");
    // A multi-table graph is refused.
    assertThrows(UnsupportedOperationException.class,
        () -> Host.call(multiTable, "Dijkstra_filter", "w", "x", "y", "ok", "p:vertex", "pe:edge"));
    // An int weight fails with ClassCastException.
    assertThrows(ClassCastException.class, () -> Host.call(GraphFile.parse(GRAPH), "Dijkstra_filter", "iw", "a",
        "d", "ok", "p:vertex", "pe:edge"));
  }
}
