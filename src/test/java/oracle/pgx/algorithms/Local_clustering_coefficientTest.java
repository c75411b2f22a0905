/*
 * Checks local clustering coefficients written to a double property for the new and legacy
 * versions, and over undirected and multi-table graphs; an int property is refused.
 */
package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Local_clustering_coefficientTest {
  @Test
  void newAndLegacyCountOnlyPairsLinkedFromTheLowerNeighbour() throws Exception {
    for (String algorithm : new String[] {"Local_clustering_coefficient", "legacy.Local_clustering_coefficient"}) {
      // Of a's pairs, b->c counts and d->c does not (c comes before d); b and d have one out-edge.
      GraphFile graph = GraphFile.parse("v a\nv b\nv c\nv d\ne a b\ne a c\ne a d\ne b c\ne d c\n");
      Host.call(graph, algorithm, "lcc:double");
      // a has three neighbour pairs and one of them counts, giving 1/3. b, c and d have fewer than
      // two out-edges and get 0.
      Check.doubles(graph, "lcc", 1 / 3.0, 0, 0, 0);
    }
  }

  @Test
  void undirectedAndMultiTable() throws Exception {
    GraphFile undirected = GraphFile.parse("undirected\nv a\nv b\nv c\nv d\ne a b\ne a c\ne b c\ne c d\n");
    Host.call(undirected, "Local_clustering_coefficient", "lcc:double");
    // a and b each have one pair of neighbours, and it is linked. c has three pairs and only a-b
    // is linked, giving 1/3. d has a single neighbour.
    Check.doubles(undirected, "lcc", 1, 1, 1 / 3.0, 0);
    GraphFile multiTable = GraphFile.parse("v a P\nv b P\nv c P\nv x I\ne a b f\ne a c f\ne b c f\n"
        + "e x a l\ne x b l\n");
    Host.call(multiTable, "Local_clustering_coefficient", "lcc:double");
    // Edges across tables count: x points to a and b, which a->b links, so x gets 1.
    Check.doubles(multiTable, "lcc", 1, 0, 0, 1);
  }

  @Test
  void anIntegerPropertyIsRefused() {
    GraphFile graph = GraphFile.parse("v a\nv b\ne a b\n");
    assertThrows(ClassCastException.class, () -> Host.call(graph, "Local_clustering_coefficient", "lcc:int"));
  }
}
