/*
 * Checks the printed in-degree distribution: a d: header, then one indented line per entry. It
 * runs on the graphs that Outdegree_distributionTest defines, for the new and legacy versions and
 * for undirected and multi-table input.
 */
package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Indegree_distributionTest {
  @Test
  void newAndLegacyCountVerticesByInDegree() throws Exception {
    for (String algorithm : new String[] {"Indegree_distribution", "legacy.Indegree_distribution"}) {
      // The whole printed output is compared, so both versions must print the same entries in the
      // same order.
      assertEquals(List.of("d:", "  0 1", "  1 2", "  2 1"),
          Check.printed(Host.call(GraphFile.parse(Outdegree_distributionTest.GRAPH), algorithm, "d")));
    }
  }

  @Test
  void undirectedAndMultiTable() throws Exception {
    assertEquals(List.of("d:", "  1 2", "  2 1"), Check.printed(
        Host.call(GraphFile.parse(Outdegree_distributionTest.UNDIRECTED), "Indegree_distribution", "d")));
    assertEquals(List.of("d:", "  0 1", "  1 1", "  2 1"), Check.printed(
        Host.call(GraphFile.parse(Outdegree_distributionTest.MULTI_TABLE), "Indegree_distribution", "d")));
  }
}
