/*
 * Checks the widest-bottleneck path from a root over a capacity property. fat holds the best
 * bottleneck, and p and pe hold the previous vertex and edge on that path. The root gets infinity,
 * and vertices no path reaches get 0 and none. Multi-table graphs and an int capacity are refused.
 */
package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Fattest_pathTest {
  static final String GRAPH = "edge-property cap double\nedge-property icap int\nv a\nv b\nv c\nv d\nv e\n"
      + "e a b cap=5\ne a c cap=2\ne b c cap=4\ne c d cap=3\n";

  @Test
  void newAndLegacyKeepTheWidestBottleneck() throws Exception {
    for (String algorithm : new String[] {"Fattest_path", "legacy.Fattest_path"}) {
      GraphFile graph = GraphFile.parse(GRAPH);
      Host.call(graph, algorithm, "cap", "a", "p:vertex", "pe:edge", "fat:double");
      // c takes min(5, 4) = 4 through b over the direct 2, and d gets min(4, 3) = 3; e has no
      // in-edge.
      Check.doubles(graph, "fat", Double.POSITIVE_INFINITY, 5, 4, 3, 0);
      Check.values(graph, "p", "none", "a", "b", "c", "none");
      Check.values(graph, "pe", "none", "a->b", "b->c", "c->d", "none");
    }
  }

  @Test
  void undirectedMultiTableAndAnIntCapacity() throws Exception {
    GraphFile undirected = GraphFile.parse("undirected\nedge-property cap double\nv a\nv b\nv c\nv d\n"
        + "e b a cap=5\ne a c cap=2\ne c b cap=4\ne d c cap=6\n");
    Host.call(undirected, "Fattest_path", "cap", "d", "p:vertex", "pe:edge", "fat:double");
    // From d, c gets 6 and b gets min(6, 4) = 4. a gets min(4, 5) = 4 through b, which beats the 2
    // straight from c. pe names edges as stored, so a's edge is b->a.
    Check.doubles(undirected, "fat", 4, 4, 6, Double.POSITIVE_INFINITY);
    Check.values(undirected, "p", "b", "c", "d", "none");
    Check.values(undirected, "pe", "b->a", "c->b", "d->c", "none");
    GraphFile multiTable = GraphFile.parse("edge-property cap double\nv x A\nv y B\ne x y l cap=1\n");
    // Two vertex tables end in an UnsupportedOperationException.
    assertThrows(UnsupportedOperationException.class,
        () -> Host.call(multiTable, "Fattest_path", "cap", "x", "p:vertex", "pe:edge", "fat:double"));
    // An int capacity property ends in a ClassCastException.
    assertThrows(ClassCastException.class,
        () -> Host.call(GraphFile.parse(GRAPH), "Fattest_path", "icap", "a", "p:vertex", "pe:edge", "fat:double"));
  }
}
