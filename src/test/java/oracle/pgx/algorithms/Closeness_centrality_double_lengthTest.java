/*
 * Checks closeness centrality over a double edge length: each value is the inverse of the sum of
 * weighted shortest distances. When some vertex cannot reach another, the result is false and
 * every value is zero.
 */
package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Closeness_centrality_double_lengthTest {
  private static final String VERTICES = "edge-property w double\nv a\nv b\nv c\n";

  @Test
  void newAndLegacyInvertTheDistanceSumsOrZeroAllWhenOneIsUnreachable() throws Exception {
    for (String algorithm : new String[] {"Closeness_centrality_double_length",
        "legacy.Closeness_centrality_double_length"}) {
      GraphFile cycle = GraphFile.parse(VERTICES + "e a b w=1\ne b c w=2\ne c a w=3\n");
      assertEquals(true, Host.call(cycle, algorithm, "w", "cc:double").result());
      // a reaches b at 1 and c at 1 + 2, summing 4. b sums 2 + (2 + 3) = 7. c sums 3 + (3 + 1) =
      // 7.
      Check.doubles(cycle, "cc", 1.0 / 4, 1.0 / 7, 1.0 / 7);
      GraphFile path = GraphFile.parse(VERTICES + "e a b w=1\ne b c w=2\n");
      assertEquals(false, Host.call(path, algorithm, "w", "cc:double").result());
      // Nothing leads back from c, so all values are zero.
      Check.doubles(path, "cc", 0, 0, 0);
    }
  }

  @Test
  void undirectedAndMultiTable() throws Exception {
    GraphFile undirected = GraphFile.parse("undirected\n" + VERTICES + "e a b w=1\ne b c w=2\ne c a w=4\n");
    assertEquals(true, Host.call(undirected, "Closeness_centrality_double_length", "w", "cc:double").result());
    // Undirected, the direct c-a edge at 4 loses to c-b-a at 3. So a sums 1 + 3 = 4, b sums 1 + 2
    // = 3, and c sums 3 + 2 = 5.
    Check.doubles(undirected, "cc", 1.0 / 4, 1.0 / 3, 1.0 / 5);
    GraphFile multiTable = GraphFile.parse("edge-property w double\nv a P\nv b Q\ne a b l w=1\ne b a m w=1\n");
    // A multi-table graph is refused.
    assertThrows(UnsupportedOperationException.class,
        () -> Host.call(multiTable, "Closeness_centrality_double_length", "w", "cc:double"));
  }
}
