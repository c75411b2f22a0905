/*
 * Checks the Sparsification procedure, which writes an int count per vertex and a double score per
 * edge. Check.values reads the counts in vertex order and Check.edgeValues reads the scores in
 * edge order. The expected counts equal the out-degree raised to the first argument, rounded down.
 */
package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class SparsificationTest {
  @Test
  void newAndLegacyScoreEdgesAndLeaveVerticesWithoutOutEdges() throws Exception {
    for (String algorithm : new String[] {"Sparsification", "legacy.Sparsification"}) {
      // d has no out-edge and keeps its 7.
      GraphFile graph = GraphFile.parse("vertex-property keep int\nedge-property sim double\n"
          + "v 0\nv 1\nv 2\nv d keep=7\ne 0 1\ne 0 2\ne 1 2\ne 2 0\n");
      // The call passes the names of existing properties without a type. Vertex 0 has two
      // out-edges, so its count is 2.
      Host.call(graph, algorithm, "1.0", "keep", "sim");
      // d has no out-edge, so it keeps its preset 7 rather than getting a count.
      Check.values(graph, "keep", 2, 1, 1, 7);
      Check.edgeValues(graph, "sim", 0.5, 0.0, 0.0, 0.0);
    }
  }

  @Test
  void undirectedAndMultiTable() throws Exception {
    GraphFile undirected = GraphFile.parse("undirected\nv 0\nv 1\nv 2\nv 3\ne 0 1\ne 0 2\ne 1 2\ne 2 3\n");
    // Counts in the undirected graph follow the degree squared: vertex 2 has degree 3 and gets 9,
    // and vertex 3 has degree 1 and gets 1.
    Host.call(undirected, "Sparsification", "2", "keep:int", "sim:double");
    Check.values(undirected, "keep", 4, 4, 9, 1);
    Check.edgeValues(undirected, "sim", 1 / 3.0, 0.25, 0.25, 0.0);
    GraphFile multiTable = GraphFile.parse("v a P\nv b P\nv c P\nv x I\ne a b f\ne a c f\ne b c f\n"
        + "e x a l\ne x b l\n");
    // The exponent is 0.5: vertices a and x have 2 out-edges and get 1, while c has none and is
    // left at the new property's 0.
    Host.call(multiTable, "Sparsification", "0.5", "keep:int", "sim:double");
    Check.values(multiTable, "keep", 1, 1, 0, 1);
    Check.edgeValues(multiTable, "sim", 0.5, 0.0, 0.0, 1 / 3.0, 0.0);
  }

  @Test
  void aDoubleKeepCountIsRefused() {
    // The count must be an int, so asking for a double keep property fails the cast.
    GraphFile graph = GraphFile.parse("v a\nv b\ne a b\n");
    assertThrows(ClassCastException.class, () -> Host.call(graph, "Sparsification", "1", "keep:double", "sim:double"));
  }
}
