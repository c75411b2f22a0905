/*
 * Runs bidirectional Dijkstra from a source to a destination. It checks the boolean result and the
 * parent vertex and parent edge left on each vertex. The forward and reverse searches each fill in
 * only the vertices they set, so a vertex off the chosen path can keep a parent while another
 * keeps "none".
 */
package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Bidirectional_dijkstraTest {
  @Test
  void newAndLegacyJoinTheTwoSearchesOnTheCheapestPath() throws Exception {
    // a->d->e->f (4.5) beats a->b->c->d->e->f (5) and a->f (10); the reverse search reaches d, e.
    String chain = "edge-property w double\nv a\nv b\nv c\nv d\nv e\nv f\n"
        + "e a b w=1\ne b c w=1\ne c d w=1\ne d e w=1\ne e f w=1\ne a d w=2.5\ne a f w=10\n";
    for (String algorithm : new String[] {"Bidirectional_dijkstra", "legacy.Bidirectional_dijkstra"}) {
      GraphFile graph = GraphFile.parse(chain);
      assertEquals(true, Host.call(graph, algorithm, "w", "a", "f", "p:vertex", "pe:edge").result());
      // b keeps a from the forward search although it is off the chosen path, while c keeps none.
      // d, e and f carry the winning chain.
      Check.values(graph, "p", "none", "a", "none", "a", "d", "e");
      Check.values(graph, "pe", "none", "a->b", "none", "a->d", "d->e", "e->f");
      // f has no path to a, so the call returns false. p and pe already exist, so they are passed
      // without a type.
      assertEquals(false, Host.call(graph, algorithm, "w", "f", "a", "p", "pe").result());
    }
  }

  @Test
  void undirectedMultiTableAndAnIntWeight() throws Exception {
    GraphFile undirected = GraphFile.parse(DijkstraTest.UNDIRECTED);
    // Undirected, a-b-c-d costs 3 against 5 through a-c. Each pe names the edge as stored, so the
    // step from a to b shows b->a.
    assertEquals(true, Host.call(undirected, "Bidirectional_dijkstra", "w", "a", "d", "p:vertex", "pe:edge").result());
    Check.values(undirected, "p", "none", "a", "b", "c");
    Check.values(undirected, "pe", "none", "b->a", "c->b", "d->c");
    // The legacy variant refuses an undirected graph.
    assertThrows(UnsupportedOperationException.class, () -> Host.call(GraphFile.parse(DijkstraTest.UNDIRECTED),
        "legacy.Bidirectional_dijkstra", "w", "a", "d", "p:vertex", "pe:edge"));
    GraphFile multiTable = GraphFile.parse("edge-property w double\nv x A\nv y B\ne x y l w=1\n");
    // Vertex tables A and B make this a multi-table graph, which the new variant refuses too.
    assertThrows(UnsupportedOperationException.class,
        () -> Host.call(multiTable, "Bidirectional_dijkstra", "w", "x", "y", "p:vertex", "pe:edge"));
    // An int weight property, iw, fails with ClassCastException.
    assertThrows(ClassCastException.class, () -> Host.call(GraphFile.parse(DijkstraTest.GRAPH),
        "Bidirectional_dijkstra", "iw", "a", "d", "p:vertex", "pe:edge"));
  }
}
