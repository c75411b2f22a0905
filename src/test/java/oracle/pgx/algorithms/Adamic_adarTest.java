/*
 * Runs Adamic_adar through Host on directed, undirected and multi-table graphs and checks each
 * edge's score in table and id order, and expects an int score property to be refused.
 */
package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Adamic_adarTest {
  /**
   * The weight one common neighbour of degree 2 contributes, and below, of degree 3.
   */
  private static final double INV_LN2 = 1 / Math.log(2);
  private static final double INV_LN3 = 1 / Math.log(3);

  @Test
  void newAndLegacySumOverCommonOutNeighbours() throws Exception {
    for (String algorithm : new String[] {"Adamic_adar", "legacy.Adamic_adar"}) {
      // Only 0->1 has a common out-neighbour (2, of out-degree 2); 2->0 does not make 0 one of 1's.
      GraphFile graph = GraphFile.parse("edge-property score double\nv 0\nv 1\nv 2\nv 3\n"
          + "e 0 1\ne 0 2\ne 1 2\ne 2 0\ne 2 3\n");
      // score is declared in the file, so no :TYPE suffix is needed.
      Host.call(graph, algorithm, "score");
      // Values follow sorted edge order: 0->1, 0->2, 1->2, 2->0, 2->3.
      Check.edgeValues(graph, "score", INV_LN2, 0.0, 0.0, 0.0, 0.0);
    }
  }

  @Test
  void undirectedAndMultiTable() throws Exception {
    GraphFile undirected = GraphFile.parse("undirected\nv 0\nv 1\nv 2\nv 3\ne 0 1\ne 0 2\ne 1 2\ne 2 3\n");
    // The undirected graph declares no score, so score:double creates it.
    Host.call(undirected, "Adamic_adar", "score:double");
    Check.edgeValues(undirected, "score", INV_LN3, INV_LN2, INV_LN2, 0.0);
    // Table P holds a triangle linked both ways and d->a; table I holds x, with x->a and x->b.
    GraphFile multiTable = GraphFile.parse("v a P\nv b P\nv c P\nv d P\nv x I\ne a b f\ne a c f\ne b a f\n"
        + "e b c f\ne c a f\ne c b f\ne d a f\ne x a l\ne x b l\n");
    Host.call(multiTable, "Adamic_adar", "score:double");
    Check.edgeValues(multiTable, "score", INV_LN2, INV_LN2, INV_LN2, INV_LN2, INV_LN2, INV_LN2, 0.0, INV_LN2, INV_LN2);
  }

  @Test
  void anIntegerPropertyIsRefused() {
    GraphFile graph = GraphFile.parse("v a\nv b\ne a b\n");
    // score:int creates an int property before the call, so the failure is a ClassCastException
    // that call() passes on rather than an input error.
    assertThrows(ClassCastException.class, () -> Host.call(graph, "Adamic_adar", "score:int"));
  }
}
