/*
 * Checks Personalized_pagerank, where all rank starts on one vertex and the 0.15 teleport returns
 * only to it.
 */
package oracle.pgx.algorithms;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Personalized_pagerankTest {
  @Test
  void newAndLegacyRestartAtTheVertex() throws Exception {
    for (String algorithm : new String[] {"Personalized_pagerank", "legacy.Personalized_pagerank"}) {
      GraphFile graph = GraphFile.parse(Pagerank_approximateTest.PATH);
      Host.call(graph, algorithm, "a", "0", "0.85", "1", "false", "rank:double");
      // a's 1 splits over b and c, 0.85 / 2 = 0.425 each, and a keeps 0.15.
      Check.doubles(graph, "rank", 0.15, 0.425, 0.425);
      // The second round shares c's 0.425 among all three.
      Host.call(graph, algorithm, "a", "0", "0.85", "2", "true", "rank");
      // a = 0.15 + 0.85 * 0.425 / 3 = 0.2704167.
      Check.doubles(graph, "rank", 0.2704167, 0.1841667, 0.5454167);
    }
  }

  @Test
  void undirectedAndMultiTable() throws Exception {
    GraphFile undirected = GraphFile.parse(Pagerank_approximateTest.UNDIRECTED);
    Host.call(undirected, "Personalized_pagerank", "a", "0", "0.85", "2", "false", "rank:double");
    // Round 1 gives a 0.15, b 0.85 and c 0; round 2 gives a = 0.15 + 0.85 * 0.85 / 2 = 0.51125 and
    // c = 0.36125.
    Check.doubles(undirected, "rank", 0.51125, 0.1275, 0.36125);
    // c is the first vertex of its table.
    GraphFile multiTable = GraphFile.parse(Pagerank_approximateTest.MULTI_TABLE);
    Host.call(multiTable, "Personalized_pagerank", "c", "0", "0.85", "1", "false", "rank:double");
    Check.doubles(multiTable, "rank", 0, 0, 0.15);
  }
}
