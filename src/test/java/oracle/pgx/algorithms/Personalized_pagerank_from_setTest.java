/*
 * Checks that Personalized_pagerank_from_set, given a comma-separated source list, matches
 * Personalized_pagerank for one source. For several sources it divides by their count.
 */
package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Personalized_pagerank_from_setTest {
  /**
   * The edges are a->b, a->c and b->c, so c is a sink.
   */
  private static final String PATH = "v a\nv b\nv c\ne a b\ne a c\ne b c\n";

  @Test
  void newAndLegacyTeleportToEachSourceThenDivideByTheirCount() throws Exception {
    for (String algorithm : new String[] {"Personalized_pagerank_from_set", "legacy.Personalized_pagerank_from_set"}) {
      GraphFile graph = GraphFile.parse(PATH);
      Host.call(graph, algorithm, "a", "0", "0.85", "1", "false", "rank:double");
      // These are the same values as Personalized_pagerank from a.
      Check.doubles(graph, "rank", 0.15, 0.425, 0.425);
      Host.call(graph, algorithm, "a,b", "0", "0.85", "1", "false", "rank");
      // Each source starts at 1/2 and teleports 0.15, and the sums are halved: b = (0.15 + 0.85 *
      // 0.5 / 2) / 2 = 0.18125 and c = 0.85 * (0.25 + 0.5) / 2 = 0.31875.
      Check.doubles(graph, "rank", 0.075, 0.18125, 0.31875);
      // Second round: the sink c spreads 0.85 * 0.425 / 3 to every vertex.
      Host.call(graph, algorithm, "a", "0", "0.85", "2", "true", "rank");
      Check.doubles(graph, "rank", 0.2704167, 0.1841667, 0.5454167);
    }
  }

  @Test
  void undirectedFollowsEveryEdgeBothWaysAndMultiTableIsRefused() throws Exception {
    GraphFile undirected = GraphFile.parse("undirected\nv a\nv b\nv c\ne a b\ne b c\n");
    Host.call(undirected, "Personalized_pagerank_from_set", "a", "0", "0.85", "2", "false", "rank:double");
    // These are the same values as Personalized_pagerank on the path a-b-c from a.
    Check.doubles(undirected, "rank", 0.51125, 0.1275, 0.36125);
    GraphFile multiTable = GraphFile.parse("v x A\nv y B\ne x y l\n");
    assertThrows(UnsupportedOperationException.class, () -> Host.call(multiTable,
        "Personalized_pagerank_from_set", "x", "0", "0.85", "1", "false", "rank:double"));
  }
}
