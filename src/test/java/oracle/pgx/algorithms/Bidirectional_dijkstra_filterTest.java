/*
 * Checks bidirectional Dijkstra with a boolean edge filter: the searches take only the edges whose
 * filter property is true. The result tells whether the destination was reached, and parent
 * vertices and edges are left on the vertices. Edges with no value for the filter, like a->d here,
 * are not taken.
 */
package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Bidirectional_dijkstra_filterTest {
  @Test
  void theSearchesMeetAroundTheEdgesTheFilterCuts() throws Exception {
    // ok cuts a->d (2.5), so a->b->c->d->e->f (5) beats a->f (10); the reverse search reaches d and e.
    GraphFile chain = GraphFile.parse("edge-property w double\nedge-property ok boolean\n"
        + "v a\nv b\nv c\nv d\nv e\nv f\ne a b w=1 ok=true\ne b c w=1 ok=true\ne c d w=1 ok=true\n"
        + "e d e w=1 ok=true\ne e f w=1 ok=true\ne a d w=2.5\ne a f w=10 ok=true\n");
    assertEquals(true, Host.call(chain, "Bidirectional_dijkstra_filter", "w", "a", "f", "ok", "p:vertex", "pe:edge")
        .result());
    // With a->d cut, every vertex on the chain a-b-c-d-e-f holds its predecessor. This differs
    // from the unfiltered run, where c kept none.
    Check.values(chain, "p", "none", "a", "b", "c", "d", "e");
    Check.values(chain, "pe", "none", "a->b", "b->c", "c->d", "d->e", "e->f");
    GraphFile graph = GraphFile.parse(Dijkstra_filterTest.GRAPH);
    // In Dijkstra_filterTest's graph, no3 cuts c->d, the only edge into d, so the result is false.
    assertEquals(false, Host.call(graph, "Bidirectional_dijkstra_filter", "w", "a", "d", "no3", "p:vertex",
        "pe:edge").result());
  }

  @Test
  void undirectedMultiTableAndAnIntWeight() throws Exception {
    // d's parent edge d->c comes from the reverse search, which stores it as an edge id.
    GraphFile undirected = GraphFile.parse(Dijkstra_filterTest.UNDIRECTED);
    assertEquals(true, Host.call(undirected, "Bidirectional_dijkstra_filter", "w", "a", "d", "ok", "p:vertex",
        "pe:edge").result());
    // b comes from a through b->a. c comes from a through a->c at 5, because c->b has no ok value.
    // d joins through d->c.
    Check.values(undirected, "p", "none", "a", "a", "c");
    Check.values(undirected, "pe", "none", "b->a", "a->c", "d->c");
    GraphFile multiTable = GraphFile.parse("edge-property w double\nedge-property ok boolean\nv x A\nv y B\n"
        + "e x y l w=1 ok=true\n");
    // A multi-table graph is refused.
    assertThrows(UnsupportedOperationException.class,
        () -> Host.call(multiTable, "Bidirectional_dijkstra_filter", "w", "x", "y", "ok", "p:vertex", "pe:edge"));
    // An int weight fails with ClassCastException.
    assertThrows(ClassCastException.class, () -> Host.call(GraphFile.parse(Dijkstra_filterTest.GRAPH),
        "Bidirectional_dijkstra_filter", "iw", "a", "d", "ok", "p:vertex", "pe:edge"));
  }
}
