/*
 * Checks the rating estimate written to r: the root's vector dotted with each other vertex's, with
 * 0 for left vertices and for vertices the root has rated, over directed, undirected and
 * multi-table graphs, plus a refused argument type.
 */
package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Estimate_ratingTest {
  private static final String RATINGS = "vertex-property left boolean\nvertex-property f vector:2\n"
      + "v u left=true f=1;2\nv a f=3;1\nv b f=0.5;1\nv c f=2;0\n";

  @Test
  void newAndLegacySkipLeftAndRatedVertices() throws Exception {
    for (String algorithm : new String[] {"Estimate_rating", "legacy.Estimate_rating"}) {
      GraphFile graph = GraphFile.parse(RATINGS + "e u a\ne b u\n");
      Host.call(graph, algorithm, "u", "left", "2", "f", "r:double");
      // With u = (1, 2), b gets 0.5 + 2 = 2.5 and c gets 2 + 0 = 2, while a, rated through u->a,
      // stays 0; b->u points into u, so b is still estimated.
      Check.doubles(graph, "r", 0, 0, 2.5, 2);
    }
  }

  @Test
  void undirectedMultiTableAndAWrongType() throws Exception {
    GraphFile undirected = GraphFile.parse("undirected\n" + RATINGS + "e u a\ne b u\n");
    Host.call(undirected, "Estimate_rating", "u", "left", "2", "f", "r:double");
    // Undirected, the edge b-u counts as a rating by u, so b drops to 0 as well.
    Check.doubles(undirected, "r", 0, 0, 0, 2);
    GraphFile multiTable = GraphFile.parse("vertex-property left boolean\nvertex-property f vector:2\n"
        + "v u user left=true f=1;2\nv w user left=true f=1;1\nv a item f=3;1\nv b item f=0.5;1\ne w a rated\n");
    Host.call(multiTable, "Estimate_rating", "u", "left", "2", "f", "r:double");
    // Only w rated anything, so u's estimates stand: a gets 3 + 2 = 5 and b gets 2.5.
    Check.doubles(multiTable, "r", 0, 0, 5, 2.5);
    // Passing the vector property f where the left flag goes ends in a ClassCastException.
    assertThrows(ClassCastException.class, () -> Host.call(GraphFile.parse(RATINGS), "Estimate_rating",
        "u", "f", "2", "f", "r:double"));
  }
}
