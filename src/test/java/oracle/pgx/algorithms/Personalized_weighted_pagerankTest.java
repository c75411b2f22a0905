/*
 * Checks that Personalized_weighted_pagerank restarts at one vertex and splits rank by w. It also
 * checks that the legacy variant refuses undirected graphs.
 */
package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Personalized_weighted_pagerankTest {
  @Test
  void newAndLegacyRestartAtTheVertexAndShareByWeight() throws Exception {
    for (String algorithm : new String[] {"Personalized_weighted_pagerank", "legacy.Personalized_weighted_pagerank"}) {
      GraphFile graph = GraphFile.parse(Pagerank_approximateTest.PATH);
      Host.call(graph, algorithm, "a", "0", "0.85", "1", "false", "w", "rank:double");
      // a's 1 splits 1:3 by weight, so b = 0.85 / 4 = 0.2125 and c = 0.6375, while a keeps 0.15.
      Check.doubles(graph, "rank", 0.15, 0.2125, 0.6375);
    }
    GraphFile undirected = GraphFile.parse(Pagerank_approximateTest.UNDIRECTED);
    assertThrows(UnsupportedOperationException.class, () -> Host.call(undirected,
        "legacy.Personalized_weighted_pagerank", "a", "0", "0.85", "1", "false", "w", "rank:double"));
  }

  @Test
  void undirectedAndMultiTable() throws Exception {
    GraphFile undirected = GraphFile.parse(Pagerank_approximateTest.UNDIRECTED);
    Host.call(undirected, "Personalized_weighted_pagerank", "b", "0", "0.85", "1", "false", "w", "rank:double");
    // b's undirected edges weigh 1 to a and 3 to c, which gives the same split with a and b
    // swapped.
    Check.doubles(undirected, "rank", 0.2125, 0.15, 0.6375);
    GraphFile multiTable = GraphFile.parse(Pagerank_approximateTest.MULTI_TABLE);
    Host.call(multiTable, "Personalized_weighted_pagerank", "b", "0", "0.85", "1", "false", "w", "rank:double");
    // b's only out-edge goes to c, which gets all of the 0.85, and a gets nothing.
    Check.doubles(multiTable, "rank", 0, 0.15, 0.85);
  }
}
