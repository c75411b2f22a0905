/*
 * Checks the backward Bellman_ford variants, which measure the distance to a root along edges
 * taken in their stored direction. Each vertex records the next vertex and the next edge on its
 * way to the root. The graphs are reused from Bellman_fordTest.
 */
package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Bellman_ford_backwardTest {
  @Test
  void newAndLegacyFollowEdgesTowardsTheRoot() throws Exception {
    for (String algorithm : new String[] {"Bellman_ford_backward", "legacy.Bellman_ford_backward"}) {
      GraphFile graph = GraphFile.parse(Bellman_fordTest.GRAPH);
      // The root is b. a gets there through c at 1 + 2 = 3, cheaper than its direct edge of 4. d
      // has no path to b.
      Host.call(graph, algorithm, "len", "b", "dist:double", "next:vertex", "edge:edge");
      Check.doubles(graph, "dist", 3, 0, 2, Double.POSITIVE_INFINITY);
      Check.values(graph, "next", "c", "none", "b", "none");
      Check.values(graph, "edge", "a->c", "none", "c->b", "none");
    }
    GraphFile undirected = GraphFile.parse("undirected\n" + Bellman_fordTest.GRAPH);
    // The legacy variant refuses an undirected graph with UnsupportedOperationException. The new
    // variant is run on one below.
    assertThrows(UnsupportedOperationException.class, () -> Host.call(undirected, "legacy.Bellman_ford_backward",
        "len", "b", "dist:double", "next:vertex", "edge:edge"));
  }

  @Test
  void undirectedAndMultiTable() throws Exception {
    GraphFile undirected = GraphFile.parse("undirected\n" + Bellman_fordTest.GRAPH);
    // Undirected, with root a, the results mirror the forward run from a: b's next vertex is c, at
    // distance 3.
    Host.call(undirected, "Bellman_ford_backward", "len", "a", "dist:double", "next:vertex", "edge:edge");
    Check.doubles(undirected, "dist", 0, 3, 1, Double.POSITIVE_INFINITY);
    Check.values(undirected, "next", "none", "c", "a", "none");
    Check.values(undirected, "edge", "none", "c->b", "a->c", "none");
    GraphFile multiTable = GraphFile.parse(Bellman_fordTest.MULTI_TABLE);
    // With root y, a goes a->x->b->y for 1 + 2 + 1 = 4, which beats a->b->y at 5 + 1 = 6.
    Host.call(multiTable, "Bellman_ford_backward", "len", "y", "dist:double", "next:vertex", "edge:edge");
    Check.doubles(multiTable, "dist", 4, 1, 3, 0);
    Check.values(multiTable, "next", "x", "y", "b", "none");
    Check.values(multiTable, "edge", "a->x", "b->y", "x->b", "none");
  }
}
