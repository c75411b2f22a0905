/*
 * Checks the map that Outdegree_distribution prints, read through Check.printed as a header line
 * and then one line per out-degree. Each line gives the degree and the number of vertices that
 * have it.
 */
package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Outdegree_distributionTest {
  /**
   * Out-degrees are a 3, b 1, c 0 and d 0, so degree 0 has two vertices.
   */
  static final String GRAPH = "v a\nv b\nv c\nv d\ne a b\ne a c\ne a d\ne b c\n";
  /**
   * Each edge counts at both ends: a has 2, and b and c have 1 each.
   */
  static final String UNDIRECTED = "undirected\nv a\nv b\nv c\ne a b\ne a c\n";
  /**
   * x has 2 edges over tables l and m, y has 1 and z has 0.
   */
  static final String MULTI_TABLE = "v x A\nv y A\nv z B\ne x y l\ne x z m\ne y z m\n";

  @Test
  void newAndLegacyCountVerticesByOutDegree() throws Exception {
    for (String algorithm : new String[] {"Outdegree_distribution", "legacy.Outdegree_distribution"}) {
      assertEquals(List.of("d:", "  0 2", "  1 1", "  3 1"),
          Check.printed(Host.call(GraphFile.parse(GRAPH), algorithm, "d")));
    }
  }

  @Test
  void undirectedAndMultiTable() throws Exception {
    assertEquals(List.of("d:", "  1 2", "  2 1"),
        Check.printed(Host.call(GraphFile.parse(UNDIRECTED), "Outdegree_distribution", "d")));
    // Degrees count every edge table; equal degrees of different vertex tables share a key.
    assertEquals(List.of("d:", "  0 1", "  1 1", "  2 1"),
        Check.printed(Host.call(GraphFile.parse(MULTI_TABLE), "Outdegree_distribution", "d")));
  }
}
