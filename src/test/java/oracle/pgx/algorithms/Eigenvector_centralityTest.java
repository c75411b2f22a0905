/*
 * Checks eigenvector centrality. Each round sums neighbour scores and then normalises them. The
 * traced numbers show that the first argument is the round count, the third selects L2
 * normalisation and the fourth selects in-neighbours.
 */
package oracle.pgx.algorithms;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Eigenvector_centralityTest {
  @Test
  void newAndLegacySumInOrOutNeighboursAndNormalise() throws Exception {
    for (String algorithm : new String[] {"Eigenvector_centrality", "legacy.Eigenvector_centrality"}) {
      GraphFile graph = GraphFile.parse("v a\nv b\nv c\ne a b\ne a c\ne b c\ne c a\n");
      Host.call(graph, algorithm, "2", "0", "false", "true", "ec:double");
      // Two rounds over in-neighbours, starting from equal scores. The first round gives (1/4,
      // 1/4, 1/2) after dividing by the sum. The second gives (1/2, 1/4, 1/2), which over its sum
      // 1.25 is (0.4, 0.2, 0.4).
      Check.doubles(graph, "ec", 0.4, 0.2, 0.4);
      // Out-neighbours once: (2/3, 1/3, 1/3) over its L2 norm.
      Host.call(graph, algorithm, "1", "0", "true", "false", "ec");
      Check.doubles(graph, "ec", 0.8164966, 0.4082483, 0.4082483);
    }
  }

  @Test
  void undirectedAndMultiTable() throws Exception {
    GraphFile undirected = GraphFile.parse("undirected\nv a\nv b\nv c\ne a b\ne b c\n");
    Host.call(undirected, "Eigenvector_centrality", "1", "0", "false", "true", "ec:double");
    // After one round, b sums a and c while each end has only b, giving (1, 2, 1)/4.
    Check.doubles(undirected, "ec", 0.25, 0.5, 0.25);
    GraphFile multiTable = GraphFile.parse("v a P\nv b P\nv c Q\ne a b l\ne a c m\ne b c m\n");
    Host.call(multiTable, "Eigenvector_centrality", "1", "0", "false", "true", "ec:double");
    // a has no in-edges, b gets a, and c gets a and b, giving (0, 1, 2)/3.
    Check.doubles(multiTable, "ec", 0, 1.0 / 3, 2.0 / 3);
  }
}
