/*
 * Checks the eccentricity job. With true it returns the diameter, and with false the radius. It
 * also writes each vertex's hop eccentricity. When a vertex misses another, every value and the
 * result become Integer.MAX_VALUE.
 */
package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class DiameterTest {
  private static final int NONE = Integer.MAX_VALUE;

  @Test
  void newAndLegacyGiveDiameterOrRadiusOrNoneWhenOneIsNotReached() throws Exception {
    for (String algorithm : new String[] {"Diameter", "legacy.Diameter"}) {
      GraphFile graph = GraphFile.parse("v a\nv b\nv c\ne a b\ne b a\ne b c\ne c a\n");
      // The eccentricities are a 2 (c via b), b 1 and c 2 (b via a). The largest is 2 and the
      // smallest is 1.
      assertEquals(2, Host.call(graph, algorithm, "true", "ecc:int").result());
      assertEquals(1, Host.call(graph, algorithm, "false", "ecc").result());
      Check.values(graph, "ecc", 2, 1, 2);
      GraphFile sink = GraphFile.parse("v 0\nv 1\nv 2\ne 1 2\ne 2 0\ne 2 1\n");
      assertEquals(NONE, Host.call(sink, algorithm, "true", "ecc:int").result());
      // Vertex 0 has no out-edges, so every eccentricity and the result are NONE.
      Check.values(sink, "ecc", NONE, NONE, NONE);
    }
  }

  @Test
  void undirectedMultiTableAndADoublePropertyIsRefused() throws Exception {
    GraphFile path = GraphFile.parse("undirected\nv a\nv b\nv c\nv d\ne a b\ne b c\ne c d\n");
    assertEquals(2, Host.call(path, "Diameter", "false", "ecc:int").result());
    // The ends of the path are 3 hops from the far end and the inner vertices 2, so the radius is
    // 2.
    Check.values(path, "ecc", 3, 2, 2, 3);
    // Tables p (a, c) and q (b): a->b->c, c->b, b->a.
    GraphFile multiTable = GraphFile.parse("v a p\nv b q\nv c p\ne a b l\ne b c m\ne c b l\ne b a m\n");
    assertEquals(2, Host.call(multiTable, "Diameter", "true", "ecc:int").result());
    // Values come in table order: a and c from p, then b from q. a needs 2 hops to reach c, c
    // reaches a through b in 2, and b is one hop from both.
    Check.values(multiTable, "ecc", 2, 2, 1);
    // A double output property fails with ClassCastException.
    assertThrows(ClassCastException.class, () -> Host.call(path, "Diameter", "true", "d:double"));
  }
}
