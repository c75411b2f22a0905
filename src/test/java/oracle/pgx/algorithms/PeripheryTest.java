/*
 * Checks that Periphery prints the vertices of greatest eccentricity when the flag is true and of
 * least eccentricity when it is false. It prints every vertex once some vertex cannot reach all
 * the others.
 */
package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Set;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class PeripheryTest {
  /** The set the call printed; parallel segments add in no fixed order. */
  private static Set<String> set(GraphFile graph, String algorithm, String peripheryOn) throws Exception {
    // The lines are turned into a set, so the comparisons test only which lines were printed.
    return Set.copyOf(Find_cycleTest.printed(Host.call(graph, algorithm, peripheryOn, "set")));
  }

  @Test
  void newAndLegacyTakeTheExtremesOrEveryVertexWhenOneIsNotReached() throws Exception {
    for (String algorithm : new String[] {"Periphery", "legacy.Periphery"}) {
      // Eccentricities a 2, b 1, c 2.
      GraphFile connected = GraphFile.parse("v a\nv b\nv c\ne a b\ne b a\ne b c\ne c a\n");
      assertEquals(Set.of("set:", "  a", "  c"), set(connected, algorithm, "true"));
      assertEquals(Set.of("set:", "  b"), set(connected, algorithm, "false"));
      // 0 reaches nothing; 1 and 2, later in the same batch, reach every vertex.
      GraphFile sink = GraphFile.parse("v 0\nv 1\nv 2\ne 1 2\ne 2 0\ne 2 1\n");
      // Both flags give every vertex, since 0 cannot reach the others.
      assertEquals(Set.of("set:", "  0", "  1", "  2"), set(sink, algorithm, "true"));
      assertEquals(Set.of("set:", "  0", "  1", "  2"), set(sink, algorithm, "false"));
    }
  }

  @Test
  void undirectedPathAndMultiTableIsRefused() throws Exception {
    GraphFile path = GraphFile.parse("undirected\nv a\nv b\nv c\ne a b\ne b c\n");
    // The ends of the path have eccentricity 2, and b has 1.
    assertEquals(Set.of("set:", "  a", "  c"), set(path, "Periphery", "true"));
    assertEquals(Set.of("set:", "  b"), set(path, "Periphery", "false"));
    // The multi-table graph is refused with UnsupportedOperationException.
    assertThrows(UnsupportedOperationException.class,
        () -> Host.call(GraphFile.parse(Find_cycleTest.MULTI_TABLE), "Periphery", "true", "set"));
  }
}
