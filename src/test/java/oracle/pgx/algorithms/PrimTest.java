/*
 * Checks that Prim returns the weight of a minimum spanning tree and marks the tree's edges in a
 * boolean edge property. Each variant runs five times on a graph that holds each edge in both
 * directions.
 */
package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class PrimTest {
  // The tree a-b, b-c, c-d (weight 6) is the only minimum one, whatever root is drawn.
  static final String EDGES = "e a b w=2\ne a c w=5\ne b c w=1\ne c d w=3\n";
  /**
   * iw is an int weight, used to check that non-double weights are refused.
   */
  static final String HEAD = "edge-property w double\nedge-property iw int\nedge-property in boolean\n"
      + "v a\nv b\nv c\nv d\n";

  @Test
  void newAndLegacyMarkOneCopyOfEachTreeEdgeFromAnyRoot() throws Exception {
    // Each edge in both directions: the root decides which copy is taken, not which pairs.
    String graphText = HEAD + EDGES + EDGES.replaceAll("e (\\w) (\\w)", "e $2 $1");
    for (String algorithm : new String[] {"Prim", "legacy.Prim"}) {
      for (int run = 0; run < 5; run++) {
        GraphFile graph = GraphFile.parse(graphText);
        // The tree a-b, b-c, c-d weighs 2 + 1 + 3 = 6.
        assertEquals(6.0, Host.call(graph, algorithm, "w", "in").result());
        Set<String> pairs = new TreeSet<>();
        graph.edgeValues("in").forEach(edge -> {
          if ((Boolean) edge.getValue()) {
            String[] ends = edge.getKey().split("->");
            Arrays.sort(ends);
            // Sorting the two ends names both copies of an edge alike, so add returns false if
            // both copies were marked, and the edge key becomes the failure message.
            assertEquals(true, pairs.add(String.join("-", ends)), edge.getKey());
          }
        });
        assertEquals(Set.of("a-b", "b-c", "c-d"), pairs);
      }
    }
  }

  @Test
  void undirectedMultiTableAndAnIntWeight() throws Exception {
    GraphFile undirected = GraphFile.parse("undirected\n" + HEAD + EDGES);
    assertEquals(6.0, Host.call(undirected, "Prim", "w", "in").result());
    // In file order only a-c, the heaviest edge on the cycle a-b-c, is left out.
    Check.edgeValues(undirected, "in", true, false, true, true);
    GraphFile multiTable = GraphFile.parse("edge-property w double\nv x A\nv y B\ne x y l w=1\n");
    assertThrows(UnsupportedOperationException.class, () -> Host.call(multiTable, "Prim", "w", "in:boolean"));
    assertThrows(ClassCastException.class, () -> Host.call(GraphFile.parse(HEAD + EDGES), "Prim", "iw", "in"));
  }
}
