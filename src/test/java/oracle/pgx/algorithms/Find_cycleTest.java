/*
 * Checks the printed result of the cycle search for the new and legacy versions. The output is a
 * return line, then the cycle's vertices under nodes: and its edges under edges:, each indented
 * two spaces, with the first vertex repeated at the end. printed turns a host call's output into
 * lines, and printedWithin5s adds a time limit. CYCLE, MULTI_TABLE and WALKS are reused by
 * Find_cycle_from_nodeTest.
 */
package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Find_cycleTest {
  /**
   * a leads into the cycle b->c->d->b, so a never appears in the reported cycle.
   */
  static final String CYCLE = "v a\nv b\nv c\nv d\ne a b\ne b c\ne c d\ne d b\n";
  /**
   * Two vertex tables, x and y, which both cycle searches refuse.
   */
  static final String MULTI_TABLE = "v a x\nv b y\ne a b l\n";
  // From a, each graph's path meets a vertex on it by more than one edge: d reaches b and c, b->d and a->c
  // skip ahead, and c is finished before d reaches it.
  static final Map<String, List<String>> WALKS = Map.of(
      "v a\nv b\nv c\nv d\ne a c\ne c b\ne b d\ne d b\ne d c\n",
      List.of("return true", "nodes:", "  b", "  d", "  b", "edges:", "  b->d", "  d->b"),
      "v a\nv b\nv c\nv d\ne a b\ne b c\ne c d\ne d a\ne b d\n",
      List.of("return true", "nodes:", "  a", "  b", "  c", "  d", "  a", "edges:", "  a->b", "  b->c", "  c->d", "  d->a"),
      "v a\nv b\nv c\ne a b\ne b c\ne c a\ne a c\n",
      List.of("return true", "nodes:", "  a", "  b", "  c", "  a", "edges:", "  a->b", "  b->c", "  c->a"),
      "v a\nv b\nv c\nv d\ne a b\ne a c\ne a d\ne c b\ne d c\n", List.of("return false", "nodes:", "edges:"));

  /** What the host prints for the call, line by line. */
  static List<String> printed(Host.Call call) {
    // Collects the print output in memory; lines() then splits it and drops the line ends, so
    // expected entries carry no newline.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    call.print(new PrintStream(bytes, true));
    return bytes.toString().lines().toList();
  }

  @Test
  void newAndLegacyGiveTheCycleFromThePivotOrNothing() throws Exception {
    for (String algorithm : new String[] {"Find_cycle", "legacy.Find_cycle"}) {
      assertEquals(List.of("return true", "nodes:", "  b", "  c", "  d", "  b", "edges:", "  b->c", "  c->d", "  d->b"),
          printed(Host.call(GraphFile.parse(CYCLE), algorithm, "nodes", "edges")));
      GraphFile diamond = GraphFile.parse("v a\nv b\nv c\nv d\ne a b\ne a c\ne b d\ne c d\n");
      // The diamond has two paths into d but no cycle, so both lists stay empty.
      assertEquals(List.of("return false", "nodes:", "edges:"), printed(Host.call(diamond, algorithm, "nodes", "edges")));
    }
  }

  /** What the host prints for the call, which a wrong walk back along the cycle would never end. */
  static List<String> printedWithin5s(String graph, String algorithm, String... args) {
    // assertTimeoutPreemptively runs the call on another thread and abandons it after 5 seconds,
    // so a walk that loops fails the test instead of hanging it.
    return assertTimeoutPreemptively(Duration.ofSeconds(5),
        () -> printed(Host.call(GraphFile.parse(graph), algorithm, args)));
  }

  @Test
  void newAndLegacyWalkBackAlongTheCycleItself() {
    for (String algorithm : new String[] {"Find_cycle", "legacy.Find_cycle"}) {
      // Every WALKS graph is checked against both versions.
      WALKS.forEach((graph, lines) -> assertEquals(lines, printedWithin5s(graph, algorithm, "nodes", "edges")));
    }
  }

  @Test
  void undirectedGoesBackOverItsFirstEdgeAndMultiTableIsRefused() throws Exception {
    GraphFile undirected = GraphFile.parse("undirected\nv a\nv b\nv c\ne a b\ne b c\n");
    // On the undirected path, the search walks back over its first edge a->b, giving the cycle a,
    // b, a with a->b listed twice.
    assertEquals(List.of("return true", "nodes:", "  a", "  b", "  a", "edges:", "  a->b", "  a->b"),
        printed(Host.call(undirected, "Find_cycle", "nodes", "edges")));
    // Two vertex tables end in an UnsupportedOperationException.
    assertThrows(UnsupportedOperationException.class,
        () -> Host.call(GraphFile.parse(MULTI_TABLE), "Find_cycle", "nodes", "edges"));
  }
}
