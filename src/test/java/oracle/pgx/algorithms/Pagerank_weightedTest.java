/*
 * Checks that Pagerank_weighted splits each vertex's rank over its out-edges in proportion to w.
 * It also checks that the legacy variant refuses undirected graphs.
 */
package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Pagerank_weightedTest {
  @Test
  void newAndLegacyShareByWeightWithAndWithoutDanglingShare() throws Exception {
    for (String algorithm : new String[] {"Pagerank_weighted", "legacy.Pagerank_weighted"}) {
      GraphFile graph = GraphFile.parse(Pagerank_approximateTest.PATH);
      Host.call(graph, algorithm, "0", "0.85", "1", "false", "w", "rank:double");
      // a's weights sum to 4: b = 0.05 + 0.85 * (1/3) / 4 = 0.1208333 and c = 0.05 + 0.85 * (1/4 +
      // 1/3) = 0.5458333.
      Check.doubles(graph, "rank", 0.05, 0.1208333, 0.5458333);
      Host.call(graph, algorithm, "0", "0.85", "1", "true", "w", "rank");
      // The sink c adds 0.85 * (1/3) / 3 = 0.0944444 to every vertex.
      Check.doubles(graph, "rank", 0.1444444, 0.2152778, 0.6402778);
    }
    GraphFile undirected = GraphFile.parse(Pagerank_approximateTest.UNDIRECTED);
    assertThrows(UnsupportedOperationException.class, () -> Host.call(undirected, "legacy.Pagerank_weighted",
        "0", "0.85", "1", "false", "w", "rank:double"));
  }

  @Test
  void undirectedAndMultiTable() throws Exception {
    GraphFile undirected = GraphFile.parse(Pagerank_approximateTest.UNDIRECTED);
    Host.call(undirected, "Pagerank_weighted", "0", "0.85", "1", "false", "w", "rank:double");
    // b's weights sum to 4, so a gets 0.05 + 0.85 * (1/3) / 4 and c gets three times that share
    // plus 0.05, which is 0.2625.
    Check.doubles(undirected, "rank", 0.1208333, 0.6166667, 0.2625);
    GraphFile multiTable = GraphFile.parse(Pagerank_approximateTest.MULTI_TABLE);
    Host.call(multiTable, "Pagerank_weighted", "0", "0.85", "1", "true", "w", "rank:double");
    Check.doubles(multiTable, "rank", 0.1444444, 0.2152778, 0.6402778);
  }
}
