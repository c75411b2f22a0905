/*
 * Checks matrix factorisation by gradient descent over the rated edges from left vertices. The
 * returned value is the error measured on the last step, and the vectors are written to v.
 * threeSteps fixes the rate at 0 so the vectors never move and the error is known in advance.
 */
package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Matrix_factorization_gradient_descentTest {
  /**
   * Left vertices a and b rate x with the weights 4 and 3.
   */
  private static final String RATINGS = "vertex-property left boolean\nedge-property w double\n"
      + "v a left=true\nv b left=true\nv x\ne a x w=4\ne b x w=3\n";

  /**
   * Three steps at rate 0 from vectors of length 1 in [0, 1): the vectors stay, every prediction is
   * clamped to 1, and each step measures the same error.
   */
  private static Object threeSteps(GraphFile graph, String algorithm) throws Exception {
    return Host.call(graph, algorithm, "left", "w", "0", "0.9", "0.05", "3", "1", "v:vector:1").result();
  }

  @Test
  void newAndLegacyStartRandomAndMeasureEachStepAlone() throws Exception {
    for (String algorithm : new String[] {"Matrix_factorization_gradient_descent",
        "legacy.Matrix_factorization_gradient_descent"}) {
      GraphFile graph = GraphFile.parse(RATINGS);
      // Zero steps returns 0.0 and leaves the random starting vectors, each entry in [0, 1).
      assertEquals(0.0, Host.call(graph, algorithm, "left", "w", "0.1", "0.9", "0.05", "0", "2", "v:vector:2").result());
      for (Object vector : graph.vertexValues("v")) {
        // Vector values come back as text, with entries split by a semicolon.
        for (String value : ((String) vector).split(";")) {
          assertTrue(Double.parseDouble(value) >= 0 && Double.parseDouble(value) < 1, vector.toString());
        }
      }
      // (4 - 1)^2 + (3 - 1)^2, once from each end, over twice the edge count.
      assertEquals(Math.sqrt(26.0 / 4), (Double) threeSteps(GraphFile.parse(RATINGS), algorithm), 1e-9);
    }
  }

  @Test
  void undirectedMultiTableAndWhatIsRefused() throws Exception {
    // The new version gives the same error on an undirected graph.
    assertEquals(Math.sqrt(26.0 / 4), (Double) threeSteps(GraphFile.parse("undirected\n" + RATINGS),
        "Matrix_factorization_gradient_descent"), 1e-9);
    // The legacy version refuses undirected graphs.
    assertThrows(UnsupportedOperationException.class, () -> threeSteps(GraphFile.parse("undirected\n" + RATINGS),
        "legacy.Matrix_factorization_gradient_descent"));
    GraphFile multiTable = GraphFile.parse("vertex-property left boolean\nedge-property w double\n"
        + "v a user left=true\nv b user left=true\nv x item\nv y item\ne a x r w=4\ne b x r w=3\ne b y r w=2\n");
    // The errors 3, 2 and 1 squared sum to 14. Doubled, that is 28, divided by twice the three
    // edges.
    assertEquals(Math.sqrt(28.0 / 6), (Double) threeSteps(multiTable, "Matrix_factorization_gradient_descent"), 1e-9);
    // A double property in place of a vector ends in a ClassCastException.
    assertThrows(ClassCastException.class, () -> Host.call(GraphFile.parse(RATINGS),
        "Matrix_factorization_gradient_descent", "left", "w", "0.1", "0.9", "0.05", "1", "1", "v:double"));
  }
}
