/*
 * Checks hop distances from a root, with the breadth-first parent vertex and edge for each vertex.
 * It covers the new and legacy versions and undirected and multi-table graphs, and the distance
 * property must be double.
 */
package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Hop_distTest {
  /**
   * Distance expected for unreached vertices.
   */
  private static final double INF = Double.POSITIVE_INFINITY;

  @Test
  void newAndLegacyWriteLevelsAndBfsParents() throws Exception {
    for (String algorithm : new String[] {"Hop_dist", "legacy.Hop_dist"}) {
      GraphFile graph = GraphFile.parse("v a\nv b\nv c\nv d\nv e\ne a b\ne a c\ne b d\ne c d\n");
      Host.call(graph, algorithm, "a", "dist:double", "prev:vertex", "edge:edge");
      // d is reached at level 2 through b, the first parent found, not through c; e has no in-edge
      // and keeps infinity.
      Check.doubles(graph, "dist", 0, 1, 1, 2, INF);
      Check.values(graph, "prev", "none", "a", "a", "b", "none");
      Check.values(graph, "edge", "none", "a->b", "a->c", "b->d", "none");
    }
  }

  @Test
  void undirectedAndMultiTable() throws Exception {
    // The root c has a neighbour only through the edge stored as b->c.
    GraphFile undirected = GraphFile.parse("undirected\nv a\nv b\nv c\ne a b\ne b c\n");
    Host.call(undirected, "Hop_dist", "c", "dist:double", "prev:vertex", "edge:edge");
    // a is two hops out through b, and its edge is named as stored, a->b.
    Check.doubles(undirected, "dist", 2, 1, 0);
    Check.values(undirected, "prev", "b", "c", "none");
    Check.values(undirected, "edge", "a->b", "b->c", "none");
    // The root x is the first vertex of the second table.
    GraphFile multiTable = GraphFile.parse("v a P\nv b P\nv x Q\nv y Q\ne x a r\ne a b t\ne b y r\ne y x s\n");
    Host.call(multiTable, "Hop_dist", "x", "dist:double", "prev:vertex", "edge:edge");
    // Vertices are listed by table, a and b before x and y. The edge y->x is never followed
    // forward, so y ends up three hops out.
    Check.doubles(multiTable, "dist", 1, 2, 0, 3);
    Check.values(multiTable, "prev", "x", "a", "none", "b");
    Check.values(multiTable, "edge", "x->a", "a->b", "none", "b->y");
  }

  @Test
  void aDistanceOfTheWrongTypeIsRefused() {
    GraphFile graph = GraphFile.parse("v a\nv b\ne a b\n");
    // An int distance property ends in a ClassCastException.
    assertThrows(ClassCastException.class, () -> Host.call(graph, "Hop_dist", "a", "dist:int", "p:vertex", "e:edge"));
  }
}
