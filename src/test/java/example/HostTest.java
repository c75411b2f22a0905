/*
 * Checks that Host refuses bad input with its reason as the message prefix, and that parallel
 * edges are printed separately, each with its own value.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

class HostTest {
  /**
   * Two vertices with one edge a->b, and declared double properties v on vertices and w on edges.
   */
  private static final String GRAPH = "vertex-property v double\nedge-property w double\nv a v=1\nv b\ne a b w=1\n";

  @Test
  void wrongInputIsRefusedWithItsReason() {
    // Each call is matched by position with the reason at the same index below.
    String[][] calls = {
        {"NoSuchAlgorithm", "x:double"},
        {"algorithm"},
        {"Wcc", "missing"},
        {"Wcc"},
        {"Wcc", "c:long", "extra"},
        {"Pagerank", "0", "0.85", "one", "true", "rank:double"},
        {"legacy.Pagerank", "0", "0.85", "1", "maybe", "rank:double"},
        {"Wcc", "w"},
    };
    String[] reasons = {"unknown algorithm", "unknown algorithm", "unknown property", "too few arguments", "too many arguments",
        "not a number", "not a boolean", "not a vertex property"};
    for (int i = 0; i < calls.length; i++) {
      String[] call = calls[i];
      IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> Host.call(GraphFile.parse(GRAPH),
          call[0], java.util.Arrays.copyOfRange(call, 1, call.length)));
      // Only the text before the first ':' is compared, so details after it may vary.
      assertEquals(reasons[i], e.getMessage().split(":")[0]);
    }
    IllegalArgumentException legacy = assertThrows(IllegalArgumentException.class,
        () -> Host.call(GraphFile.parse("v a A\nv b B\n"), "legacy.Wcc", "c:long"));
    assertEquals("a legacy algorithm takes a single-table graph", legacy.getMessage());
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> GraphFile.parse("e a b\n"));
    assertEquals("unknown vertex: a", e.getMessage());
  }

  @Test
  void parallelEdgesArePrintedEachWithItsValue() throws Exception {
    // Stable sorting keeps file order, so edge 0 has w=2 and edge 1 has w=1, and both print as
    // a->b.
    GraphFile graph = GraphFile.parse("undirected\nedge-property w double\nv a\nv b\ne a b w=2\ne a b w=1\n");
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    Host.call(graph, "Prim", "w", "in:boolean").print(new PrintStream(printed, true));
    // Only the second parallel edge, with the smaller weight, is marked in the output.
    assertEquals(List.of("return 1.0", "in:", "  a->b false", "  a->b true"), printed.toString().lines().toList());
  }
}
