/*
 * Checks Pagerank with damping 0.85 and one iteration from the uniform start of 1/3, with the
 * dangling share off and on. It also covers undirected and multi-table graphs.
 */
package oracle.pgx.algorithms;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class PagerankTest {
  private static final String PATH = "v a\nv b\nv c\ne a b\ne a c\ne b c\n";

  @Test
  void newAndLegacyTakeOneStepWithAndWithoutDanglingShare() throws Exception {
    for (String algorithm : new String[] {"Pagerank", "legacy.Pagerank"}) {
      GraphFile graph = GraphFile.parse(PATH);
      Host.call(graph, algorithm, "0", "0.85", "1", "false", "rank:double");
      // a has no in-edges, so a = 0.15 / 3 = 0.05; b = 0.05 + 0.85 * (1/3) / 2 = 0.1916667; c =
      // 0.05 + 0.85 * (1/6 + 1/3) = 0.475.
      Check.doubles(graph, "rank", 0.05, 0.1916667, 0.475);
      Host.call(graph, algorithm, "0", "0.85", "1", "true", "rank");
      // The sink c's 0.85 * (1/3) / 3 = 0.0944444 is added to every vertex.
      Check.doubles(graph, "rank", 0.1444444, 0.2861111, 0.5694444);
    }
  }

  @Test
  void undirectedFollowsEveryEdgeBothWays() throws Exception {
    GraphFile graph = GraphFile.parse("undirected\nv a\nv b\nv c\ne a b\ne b c\n");
    Host.call(graph, "Pagerank", "0", "0.85", "1", "false", "rank:double");
    // b receives all of a's and c's 1/3: 0.05 + 0.85 * 2/3 = 0.6166667.
    Check.doubles(graph, "rank", 0.1916667, 0.6166667, 0.1916667);
  }

  @Test
  void multiTableSumsOverEveryTable() throws Exception {
    GraphFile graph = GraphFile.parse("v x A\nv z A\nv y B\ne x y l\ne z y l\n");
    Host.call(graph, "Pagerank", "0", "0.85", "1", "false", "rank:double");
    // y, listed last, takes x's and z's whole rank across the two tables.
    Check.doubles(graph, "rank", 0.05, 0.05, 0.6166667);
  }
}
