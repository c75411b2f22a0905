/*
 * Checks that both variants of Node_betweenness_centrality_approximate_from_seeds sum dependencies
 * over a comma-separated list of seed vertices, counting a repeated seed once.
 */
package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Node_betweenness_centrality_approximate_from_seedsTest {
  /**
   * b and d each carry one of the two shortest a->c paths.
   */
  private static final String DIAMOND = "v a\nv b\nv c\nv d\ne a b\ne b c\ne a d\ne d c\n";

  @Test
  void newAndLegacySumTheDependenciesOfDistinctSeeds() throws Exception {
    for (String algorithm : new String[] {"Node_betweenness_centrality_approximate_from_seeds",
        "legacy.Node_betweenness_centrality_approximate_from_seeds"}) {
      GraphFile graph = GraphFile.parse(DIAMOND);
      // Seeding a twice gives the same 0.5 as seeding it once.
      Host.call(graph, algorithm, "a,a", "bc:double");
      Check.doubles(graph, "bc", 0, 0.5, 0, 0.5);
      // From b the only shortest path is b->c, with no vertex inside it, so every value drops to
      // 0.
      Host.call(graph, algorithm, "b", "bc:double");
      Check.doubles(graph, "bc", 0, 0, 0, 0);
    }
  }

  @Test
  void undirectedAndMultiTable() throws Exception {
    GraphFile undirected = GraphFile.parse("undirected\nv a\nv b\nv c\ne a b\ne b c\n");
    // b sits between a and c as seen from either seed: 1 + 1 = 2.
    Host.call(undirected, "Node_betweenness_centrality_approximate_from_seeds", "a,c", "bc:double");
    Check.doubles(undirected, "bc", 0, 2, 0);
    GraphFile multiTable = GraphFile.parse("v a P\nv b Q\ne a b\n");
    // Vertices in two tables are refused with UnsupportedOperationException.
    assertThrows(UnsupportedOperationException.class,
        () -> Host.call(multiTable, "Node_betweenness_centrality_approximate_from_seeds", "a", "bc:double"));
  }
}
