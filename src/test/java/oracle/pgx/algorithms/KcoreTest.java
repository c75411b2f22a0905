package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class KcoreTest {
  // A triangle a, b, c with a tail c->d; every edge counts at both of its ends.
  private static final String EDGES = "e a b\ne b c\ne c a\ne c d\n";

  @Test
  void newAndLegacyPeelLevelByLevel() throws Exception {
    for (String algorithm : new String[] {"Kcore", "legacy.Kcore"}) {
      GraphFile graph = GraphFile.parse("v a\nv b\nv c\nv d\n" + EDGES);
      assertEquals(2L, Host.call(graph, algorithm, "0", "100", "core:long").result());
      Check.values(graph, "core", 2L, 2L, 2L, 1L);
      // No level runs when min_core is past max_core.
      GraphFile empty = GraphFile.parse("v a\nv b\nv c\nv d\n" + EDGES);
      assertEquals(3L, Host.call(empty, algorithm, "5", "1", "core:long").result());
      Check.values(empty, "core", 0L, 0L, 0L, 0L);
    }
  }

  @Test
  void undirectedAndMultiTable() throws Exception {
    // Each undirected edge counts once at each of its ends, as a directed edge does.
    GraphFile undirected = GraphFile.parse("undirected\nv a\nv b\nv c\nv d\n" + EDGES);
    assertEquals(2L, Host.call(undirected, "Kcore", "0", "100", "core:long").result());
    Check.values(undirected, "core", 2L, 2L, 2L, 1L);
    GraphFile multiTable = GraphFile.parse("v a P\nv b P\nv c Q\nv d Q\ne a b l\ne b c m\ne c a n\ne c d o\n");
    assertEquals(2L, Host.call(multiTable, "Kcore", "0", "100", "core:long").result());
    Check.values(multiTable, "core", 2L, 2L, 2L, 1L);
  }
}
