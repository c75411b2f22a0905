/*
 * Checks hop distances that follow edges against their direction from a root, with the parent
 * vertex and edge for each vertex. Undirected graphs give the same results as the forward search,
 * and the distance property must be double.
 */
package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Hop_dist_backwardTest {
  private static final double INF = Double.POSITIVE_INFINITY;

  @Test
  void newAndLegacyFollowEdgesBackwards() throws Exception {
    for (String algorithm : new String[] {"Hop_dist_backward", "legacy.Hop_dist_backward"}) {
      GraphFile graph = GraphFile.parse("v a\nv b\nv c\nv d\nv e\ne a e\ne b a\ne c a\ne d b\ne d c\n");
      Host.call(graph, algorithm, "a", "dist:double", "prev:vertex", "edge:edge");
      // b and c point into a and d points into b, while a->e leads away from the root, so e stays
      // at infinity.
      Check.doubles(graph, "dist", 0, 1, 1, 2, INF);
      Check.values(graph, "prev", "none", "a", "a", "b", "none");
      Check.values(graph, "edge", "none", "b->a", "c->a", "d->b", "none");
    }
  }

  @Test
  void undirectedAndMultiTable() throws Exception {
    // The root c has a neighbour only through the edge stored as b->c.
    GraphFile undirected = GraphFile.parse("undirected\nv a\nv b\nv c\ne a b\ne b c\n");
    Host.call(undirected, "Hop_dist_backward", "c", "dist:double", "prev:vertex", "edge:edge");
    // Undirected, direction does not matter, so the distances match the forward search.
    Check.doubles(undirected, "dist", 2, 1, 0);
    Check.values(undirected, "prev", "b", "c", "none");
    Check.values(undirected, "edge", "a->b", "b->c", "none");
    // The root x is the first vertex of the second table.
    GraphFile multiTable = GraphFile.parse("v a P\nv b P\nv x Q\nv y Q\ne x a r\ne a b t\ne b y r\ne y x s\n");
    Host.call(multiTable, "Hop_dist_backward", "x", "dist:double", "prev:vertex", "edge:edge");
    // Going backwards from x, y->x gives y 1, b->y gives b 2 and a->b gives a 3.
    Check.doubles(multiTable, "dist", 3, 2, 0, 1);
    Check.values(multiTable, "prev", "b", "y", "none", "x");
    Check.values(multiTable, "edge", "a->b", "b->y", "none", "y->x");
  }

  @Test
  void aDistanceOfTheWrongTypeIsRefused() {
    GraphFile graph = GraphFile.parse("v a\nv b\ne a b\n");
    // An int distance property ends in a ClassCastException.
    assertThrows(ClassCastException.class, () -> Host.call(graph, "Hop_dist_backward", "a", "dist:int", "p:vertex", "e:edge"));
  }
}
