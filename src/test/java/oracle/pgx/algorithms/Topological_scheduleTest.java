/*
 * Checks that Topological_schedule gives each vertex its hop distance from the nearest source in a
 * comma-separated list, and -1 when no source reaches it.
 */
package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Topological_scheduleTest {
  /**
   * The edges are a->b, b->c and d->c, and e is isolated.
   */
  private static final String GRAPH = "v a\nv b\nv c\nv d\nv e\ne a b\ne b c\ne d c\n";

  @Test
  void newAndLegacyKeepTheNearestSource() throws Exception {
    for (String algorithm : new String[] {"Topological_schedule", "legacy.Topological_schedule"}) {
      GraphFile graph = GraphFile.parse(GRAPH);
      Host.call(graph, algorithm, "a,d", "level:int");
      // c is 1 hop from d, which is nearer than its 2 hops from a, so it gets 1.
      Check.values(graph, "level", 0, 1, 1, 0, -1);
      // An empty source list resets every vertex to -1, including the levels written on this graph
      // by the call above.
      Host.call(graph, algorithm, "", "level:int");
      Check.values(graph, "level", -1, -1, -1, -1, -1);
    }
  }

  @Test
  void undirectedAndMultiTable() throws Exception {
    GraphFile undirected = GraphFile.parse("undirected\n" + GRAPH);
    Host.call(undirected, "Topological_schedule", "a", "level:int");
    // Undirected edges let the path run a-b-c-d, so d ends up 3 hops from a.
    Check.values(undirected, "level", 0, 1, 2, 3, -1);
    GraphFile multiTable = GraphFile.parse("v a P\nv b Q\ne a b\n");
    // Vertices in tables P and Q are expected to be refused.
    assertThrows(UnsupportedOperationException.class,
        () -> Host.call(multiTable, "Topological_schedule", "a", "level:int"));
  }

  @Test
  void aLongLevelIsRefused() {
    // The level must be an int, so a long property fails the cast.
    assertThrows(ClassCastException.class,
        () -> Host.call(GraphFile.parse(GRAPH), "Topological_schedule", "a", "level:long"));
  }
}
