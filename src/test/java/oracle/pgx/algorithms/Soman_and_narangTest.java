package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Soman_and_narangTest {
  private static final String VERTICES = "v a\nv b\nv c\nv d\nv e\n";

  @Test
  void newAndLegacyGroupByEqualWeightThenMoveToTheBestInNeighbour() throws Exception {
    for (String algorithm : new String[] {"Soman_and_narang", "legacy.Soman_and_narang"}) {
      // a->b and b->c close one triangle each: weights a 1, b 1, c 0, d 0, e none, so the search groups
      // {a, b}, {c, d}, {e}; then c and d move to a's community through their in-edges from a and b.
      String graph = VERTICES + "e a b\ne a c\ne b c\ne b d\ne c d\ne d e\n";
      GraphFile grouped = GraphFile.parse(graph);
      assertEquals(3L, Host.call(grouped, algorithm, "0", "cid:long").result());
      Check.values(grouped, "cid", 0L, 0L, 1L, 1L, 2L);
      GraphFile refined = GraphFile.parse(graph);
      assertEquals(2L, Host.call(refined, algorithm, "5", "cid:long").result());
      Check.values(refined, "cid", 0L, 0L, 0L, 0L, 1L);
    }
  }

  @Test
  void undirectedAndMultiTable() throws Exception {
    // Triangle a-b-c and the tail c-d-e: d moves to a, and e keeps pointing at d, which is no root.
    GraphFile undirected = GraphFile.parse("undirected\n" + VERTICES + "e a b\ne a c\ne b c\ne c d\ne d e\n");
    assertEquals(1L, Host.call(undirected, "Soman_and_narang", "5", "cid:long").result());
    Check.values(undirected, "cid", 0L, 0L, 0L, 0L, 0L);
    assertThrows(UnsupportedOperationException.class,
        () -> Host.call(undirected, "legacy.Soman_and_narang", "5", "cid:long"));
    // Table Q's x takes b (equal weight 1) in its search, then a, c and d; P's isolated e is numbered first.
    GraphFile multiTable = GraphFile.parse("v a P\nv b P\nv c P\nv d P\nv e P\nv x Q\n"
        + "e a b f\ne b c f\ne b d f\ne c d f\ne x a g\ne x b g\ne x c g\n");
    assertEquals(2L, Host.call(multiTable, "Soman_and_narang", "5", "cid:long").result());
    Check.values(multiTable, "cid", 1L, 1L, 1L, 1L, 0L, 1L);
  }
}
