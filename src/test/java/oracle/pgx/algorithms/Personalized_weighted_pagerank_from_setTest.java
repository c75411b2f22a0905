/*
 * Checks Personalized_weighted_pagerank_from_set: rank starts on the listed sources and splits
 * over out-edges by w. For several sources it is divided by their count. The legacy variant
 * refuses undirected graphs, and the new one refuses several vertex tables.
 */
package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Personalized_weighted_pagerank_from_setTest {
  private static final String GRAPH = "edge-property w double\nv a\nv b\nv c\ne a b w=1\ne a c w=3\ne b c w=1\n";

  @Test
  void newAndLegacySplitRankByWeight() throws Exception {
    for (String algorithm : new String[] {"Personalized_weighted_pagerank_from_set",
        "legacy.Personalized_weighted_pagerank_from_set"}) {
      GraphFile graph = GraphFile.parse(GRAPH);
      Host.call(graph, algorithm, "a", "0", "0.85", "1", "false", "w", "rank:double");
      Check.doubles(graph, "rank", 0.15, 0.2125, 0.6375);
      Host.call(graph, algorithm, "a,b", "0", "0.85", "1", "false", "w", "rank");
      // Each source starts at 1/2 and teleports 0.15, then the sums are halved: b = (0.15 + 0.85 *
      // 0.5 / 4) / 2 = 0.128125 and c = 0.85 * (0.375 + 0.5) / 2 = 0.371875.
      Check.doubles(graph, "rank", 0.075, 0.128125, 0.371875);
      // Second round: the sink c spreads 0.85 * 0.6375 / 3 to every vertex.
      Host.call(graph, algorithm, "a", "0", "0.85", "2", "true", "w", "rank");
      // a = 0.15 + 0.180625 = 0.330625, and b = 0.85 * 0.15 / 4 + 0.180625 = 0.2125.
      Check.doubles(graph, "rank", 0.330625, 0.2125, 0.456875);
    }
  }

  @Test
  void undirectedAndMultiTable() throws Exception {
    String undirected = "undirected\nedge-property w double\nv a\nv b\nv c\ne a b w=1\ne b c w=3\n";
    GraphFile graph = GraphFile.parse(undirected);
    Host.call(graph, "Personalized_weighted_pagerank_from_set", "a", "0", "0.85", "2", "false", "w", "rank:double");
    // Round 1 puts 0.85 on b, and round 2 splits it 1:3 to a and c: a = 0.15 + 0.180625 and c =
    // 0.541875, while b = 0.85 * 0.15.
    Check.doubles(graph, "rank", 0.330625, 0.1275, 0.541875);
    assertThrows(UnsupportedOperationException.class, () -> Host.call(GraphFile.parse(undirected),
        "legacy.Personalized_weighted_pagerank_from_set", "a", "0", "0.85", "2", "false", "w", "rank:double"));
    GraphFile multiTable = GraphFile.parse("v x A\nv y B\ne x y l\n");
    assertThrows(UnsupportedOperationException.class, () -> Host.call(multiTable,
        "Personalized_weighted_pagerank_from_set", "x", "0", "0.85", "1", "false", "w:double", "rank:double"));
  }
}
