/*
 * Checks hub and authority scores, each vector-normalised, for the new and legacy versions, and
 * over undirected and multi-table graphs.
 */
package oracle.pgx.algorithms;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class HitsTest {
  @Test
  void newAndLegacyNormaliseAuthoritiesThenHubs() throws Exception {
    for (String algorithm : new String[] {"Hits", "legacy.Hits"}) {
      GraphFile graph = GraphFile.parse("v a\nv b\nv c\ne a b\ne a c\ne b c\n");
      Host.call(graph, algorithm, "1", "auth:double", "hub:double");
      // With hubs starting at 1, the authorities are the in-degrees 0, 1 and 2, divided by
      // sqrt(5). Each hub then sums the normalised authorities it points to, giving 1.342, 0.894
      // and 0, divided by sqrt(2.6).
      Check.doubles(graph, "auth", 0, 0.4472136, 0.8944272);
      Check.doubles(graph, "hub", 0.8320503, 0.5547002, 0);
    }
  }

  @Test
  void undirectedCountsEachNeighbourOnce() throws Exception {
    GraphFile graph = GraphFile.parse("undirected\nv a\nv b\nv c\ne a b\ne b c\n");
    Host.call(graph, "Hits", "1", "auth:double", "hub:double");
    // Authorities 1, 2 and 1 are divided by sqrt(6). Every hub then sums to 0.816, so each
    // normalises to 1/sqrt(3).
    Check.doubles(graph, "auth", 0.4082483, 0.8164966, 0.4082483);
    Check.doubles(graph, "hub", 0.5773503, 0.5773503, 0.5773503);
  }

  @Test
  void multiTableNormalisesOverAllTables() throws Exception {
    GraphFile graph = GraphFile.parse("v x A\nv z A\nv y B\ne x y l\ne z y l\n");
    Host.call(graph, "Hits", "1", "auth:double", "hub:double");
    // y, in table B, is listed last; it has both in-edges, so it takes all the authority.
    Check.doubles(graph, "auth", 0, 0, 1);
    Check.doubles(graph, "hub", 0.7071068, 0.7071068, 0);
  }
}
