package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Random_walk_with_restartTest {
  @Test
  void newAndLegacyCountEveryStepWithoutAndWithCertainRestarts() throws Exception {
    // A cycle 0->1->2->0 and the dead end 3; the map's keys are vertex indices.
    GraphFile graph = GraphFile.parse("v 0\nv 1\nv 2\nv 3\ne 0 1\ne 1 2\ne 2 0\n");
    for (String algorithm : new String[] {"Random_walk_with_restart", "legacy.Random_walk_with_restart"}) {
      assertEquals(List.of("v:", "  0 1", "  1 2", "  2 2"),
          Check.printed(Host.call(graph, algorithm, "0", "5", "0", "v")));
      assertEquals(List.of("v:", "  0 5"), Check.printed(Host.call(graph, algorithm, "0", "5", "1", "v")));
      // A vertex without out-edges sends the walk back to the source.
      assertEquals(List.of("v:", "  3 3"), Check.printed(Host.call(graph, algorithm, "3", "3", "0", "v")));
      assertEquals(List.of("v:"), Check.printed(Host.call(graph, algorithm, "0", "0", "0", "v")));
    }
  }

  @Test
  void undirectedAndMultiTable() throws Exception {
    // The edge is written 1->0, which a directed walk from 0 could not take.
    GraphFile undirected = GraphFile.parse("undirected\nv 0\nv 1\ne 1 0\n");
    assertEquals(List.of("v:", "  0 2", "  1 2"),
        Check.printed(Host.call(undirected, "Random_walk_with_restart", "0", "4", "0", "v")));
    GraphFile multiTable = GraphFile.parse("v x A\nv y B\ne x y l\n");
    assertThrows(UnsupportedOperationException.class,
        () -> Host.call(multiTable, "Random_walk_with_restart", "x", "2", "0", "v"));
  }
}
