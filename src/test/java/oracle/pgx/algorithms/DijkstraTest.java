/*
 * Checks Dijkstra from a source to a destination. The result says whether the destination was
 * reached, and each reached vertex records its parent vertex and parent edge. The graphs here are
 * also used by Bidirectional_dijkstraTest.
 */
package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class DijkstraTest {
  /**
   * a->b->c costs 2 against a->c at 5. e has no edges. iw is declared but never set, for the
   * int-weight check.
   */
  static final String GRAPH = "edge-property w double\nedge-property iw int\nv a\nv b\nv c\nv d\nv e\n"
      + "e a b w=1\ne a c w=5\ne b c w=1\ne c d w=1\n";
  // Edges written against the direction the search takes them: the parent edge is the edge id.
  static final String UNDIRECTED = "undirected\nedge-property w double\nv a\nv b\nv c\nv d\n"
      + "e b a w=1\ne a c w=5\ne c b w=1\ne d c w=1\n";

  @Test
  void newAndLegacyKeepTheCheapestParentsAndFailOnAnUnreachableDestination() throws Exception {
    for (String algorithm : new String[] {"Dijkstra", "legacy.Dijkstra"}) {
      GraphFile graph = GraphFile.parse(GRAPH);
      assertEquals(true, Host.call(graph, algorithm, "w", "a", "d", "p:vertex", "pe:edge").result());
      // e is never reached and keeps none.
      Check.values(graph, "p", "none", "a", "b", "c", "none");
      Check.values(graph, "pe", "none", "a->b", "b->c", "c->d", "none");
      // e is unreachable, so the result is false. p and pe already exist and are passed without a
      // type.
      assertEquals(false, Host.call(graph, algorithm, "w", "a", "e", "p", "pe").result());
    }
  }

  @Test
  void undirectedMultiTableAndAnIntWeight() throws Exception {
    GraphFile undirected = GraphFile.parse(UNDIRECTED);
    assertEquals(true, Host.call(undirected, "Dijkstra", "w", "a", "d", "p:vertex", "pe:edge").result());
    Check.values(undirected, "p", "none", "a", "b", "c");
    // a-b-c-d costs 3 and beats a-c at 5. Each pe is the stored edge, which runs against the walk.
    Check.values(undirected, "pe", "none", "b->a", "c->b", "d->c");
    GraphFile multiTable = GraphFile.parse("edge-property w double\nv x A\nv y B\ne x y l w=1\n");
    // A multi-table graph is refused.
    assertThrows(UnsupportedOperationException.class,
        () -> Host.call(multiTable, "Dijkstra", "w", "x", "y", "p:vertex", "pe:edge"));
    // An int weight fails with ClassCastException.
    assertThrows(ClassCastException.class,
        () -> Host.call(GraphFile.parse(GRAPH), "Dijkstra", "iw", "a", "d", "p:vertex", "pe:edge"));
  }
}
