/*
 * Checks Node_betweenness_centrality_approximate, which takes a seed count and a double output
 * property, against hand-computed betweenness on tiny graphs. It also checks how the legacy
 * variant draws its seeds on a cycle.
 */
package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Node_betweenness_centrality_approximateTest {
  @Test
  void asManySeedsAsVerticesGiveTheExactValues() throws Exception {
    GraphFile diamond = GraphFile.parse("v a\nv b\nv c\nv d\ne a b\ne b c\ne a d\ne d c\n");
    // b and d each lie on one of the two shortest a->c paths, so each gets 0.5; ten seeds exceed
    // the four vertices.
    Host.call(diamond, "Node_betweenness_centrality_approximate", "10", "bc:double");
    Check.doubles(diamond, "bc", 0, 0.5, 0, 0.5);
    // With no seeds nothing is accumulated, and the earlier 0.5 values are overwritten with 0.
    Host.call(diamond, "Node_betweenness_centrality_approximate", "0", "bc:double");
    Check.doubles(diamond, "bc", 0, 0, 0, 0);
    GraphFile undirected = GraphFile.parse("undirected\nv a\nv b\nv c\ne a b\ne b c\n");
    Host.call(undirected, "Node_betweenness_centrality_approximate", "3", "bc:double");
    // b is the midpoint of the shortest a-c path in both directions: 1 + 1 = 2.
    Check.doubles(undirected, "bc", 0, 2, 0);
  }

  @Test
  void legacyDrawsEachSeedAnew() throws Exception {
    // On a 3-cycle every source adds 1 to its successor, so five draws add up to 5 whoever is drawn.
    GraphFile cycle = GraphFile.parse("v a\nv b\nv c\ne a b\ne b c\ne c a\n");
    Host.call(cycle, "legacy.Node_betweenness_centrality_approximate", "5", "bc:double");
    assertEquals(5.0, cycle.vertexValues("bc").stream().mapToDouble(v -> (Double) v).sum(), 1e-9);
    Host.call(cycle, "Node_betweenness_centrality_approximate", "5", "bc:double");
    // The new variant yields 1 on each vertex, a total of 3 rather than 5, so each vertex serves
    // as a source once.
    Check.doubles(cycle, "bc", 1, 1, 1);
  }

  @Test
  void anIntegerResultIsRefused() {
    GraphFile graph = GraphFile.parse("v a\nv b\ne a b\n");
    assertThrows(ClassCastException.class,
        () -> Host.call(graph, "Node_betweenness_centrality_approximate", "1", "bc:int"));
  }
}
