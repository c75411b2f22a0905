/*
 * Checks closeness centrality: each vertex's value is the inverse of its summed hop distances to
 * all other vertices. When some vertex cannot reach every other one, the result is false and every
 * value is zero.
 */
package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Closeness_centralityTest {
  @Test
  void newAndLegacyInvertTheDistanceSumsOrZeroAll() throws Exception {
    // The ring a->b->...->j->a with the chord a->f.
    for (String algorithm : new String[] {"Closeness_centrality", "legacy.Closeness_centrality"}) {
      GraphFile ring = GraphFile.parse(Betweenness_centralityTest.TEN
          + "e a b\ne b c\ne c d\ne d e\ne e f\ne f g\ne g h\ne h i\ne i j\ne j a\ne a f\n");
      assertEquals(true, Host.call(ring, algorithm, "cc:double").result());
      // a reaches b through j at 1, 2, 3, 4, 1, 2, 3, 4, 5 using the chord, for a sum of 25. b has
      // no chord ahead of it and walks the ring for 1 + ... + 9 = 45. g uses the chord after a,
      // for a sum of 41.
      Check.doubles(ring, "cc", 1 / 25., 1 / 45., 1 / 45., 1 / 45., 1 / 45., 1 / 45., 1 / 41., 1 / 37., 1 / 33., 1 / 29.);
      // c reaches nothing.
      GraphFile sink = GraphFile.parse("v a\nv b\nv c\ne a b\ne b c\ne b a\n");
      assertEquals(false, Host.call(sink, algorithm, "cc:double").result());
      // c has no out-edges, so the result is false and all three values are zero.
      Check.doubles(sink, "cc", 0, 0, 0);
    }
  }

  @Test
  void undirectedMultiTableAndAnIntegerPropertyIsRefused() throws Exception {
    GraphFile path = GraphFile.parse("undirected\nv a\nv b\nv c\ne a b\ne b c\n");
    assertEquals(true, Host.call(path, "Closeness_centrality", "cc:double").result());
    // b is one hop from each end, so its sum is 2. a and c each sum 1 + 2.
    Check.doubles(path, "cc", 1 / 3., 1 / 2., 1 / 3.);
    // Tables p (a, c) and q (b, d): the cycle a->b->c->d->a.
    GraphFile multiTable = GraphFile.parse("v a p\nv b q\nv c p\nv d q\ne a b l\ne b c m\ne c d l\ne d a m\n");
    assertEquals(true, Host.call(multiTable, "Closeness_centrality", "cc:double").result());
    // Across the two tables, each vertex reaches the other three at 1, 2 and 3, for a sum of 6.
    Check.doubles(multiTable, "cc", 1 / 6., 1 / 6., 1 / 6., 1 / 6.);
    // An int output property fails with ClassCastException.
    assertThrows(ClassCastException.class, () -> Host.call(path, "Closeness_centrality", "n:int"));
  }
}
