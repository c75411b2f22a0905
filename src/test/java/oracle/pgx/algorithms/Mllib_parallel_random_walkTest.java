/*
 * Checks parallel random walks stored as text per vertex. checkWalks runs the algorithm, then
 * splits each vertex's text into walks and steps and tests every step against the graph's edges.
 * Multi-table graphs are refused.
 */
package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Mllib_parallel_random_walkTest {
  /** Each vertex with out-edges holds walks walks of length vertices from itself along edges, each ended by |. */
  private static void checkWalks(GraphFile graph, int length, int walks) throws Exception {
    Host.call(graph, "Mllib_parallel_random_walk", String.valueOf(length), String.valueOf(walks), "walks:string");
    for (String key : graph.keys()) {
      String text = (String) graph.vertexValue("walks", key);
      // A vertex with no out-edges must get no value.
      if (graph.graph().getGraph().outDegree(graph.vertex(key).index()) == 0) {
        assertNull(text, key);
        continue;
      }
      assertTrue(text.endsWith("|"), text);
      // split drops the empty piece after the final |, so the count must equal the number of walks
      // asked for.
      String[] walkList = text.split("\\|");
      assertEquals(walks, walkList.length, text);
      for (String walk : walkList) {
        // Steps within a walk are separated by a carriage return.
        String[] steps = walk.split("\r");
        assertEquals(length, steps.length, walk);
        // The first step is the vertex itself, and the length counts vertices with the start
        // included.
        assertEquals(key, steps[0], walk);
        // Each later step must be reachable by an edge from the step before it.
        for (int i = 1; i < length; i++) {
          assertTrue(graph.graph().getGraph().hasEdgeTo(graph.vertex(steps[i - 1]).index(),
              graph.vertex(steps[i]).index()), walk);
        }
      }
    }
  }

  @Test
  void everyWalkFollowsEdgesFromItsVertex() throws Exception {
    // z has no out-edges and gets no walks.
    checkWalks(GraphFile.parse("v a\nv b\nv c\nv z\ne a b\ne a c\ne b c\ne c a\ne c b\n"), 5, 3);
  }

  @Test
  void undirectedAndMultiTable() throws Exception {
    // The undirected path a-b-c is checked the same way, with walks of 4 vertices and 2 walks per
    // vertex.
    checkWalks(GraphFile.parse("undirected\nv a\nv b\nv c\ne a b\ne b c\n"), 4, 2);
    GraphFile multiTable = GraphFile.parse("v a P\nv b Q\ne a b l\ne b a m\n");
    // Two vertex tables end in an UnsupportedOperationException.
    assertThrows(UnsupportedOperationException.class,
        () -> Host.call(multiTable, "Mllib_parallel_random_walk", "3", "1", "walks:string"));
  }
}
