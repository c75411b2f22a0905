package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Betweenness_centralityTest {
  static final String TEN = "v a\nv b\nv c\nv d\nv e\nv f\nv g\nv h\nv i\nv j\n";

  @Test
  void newAndLegacySplitPathsOverTwoBatches() throws Exception {
    // A diamond a->{b, d}->c, then the path c->e->...->j; the last two roots make a second batch.
    for (String algorithm : new String[] {"Betweenness_centrality", "legacy.Betweenness_centrality"}) {
      GraphFile graph = GraphFile.parse(TEN + "e a b\ne a d\ne b c\ne d c\ne c e\ne e f\ne f g\ne g h\ne h i\ne i j\n");
      Host.call(graph, algorithm, "bc:double");
      Check.doubles(graph, "bc", 0, 3.5, 18, 3.5, 20, 20, 18, 14, 8, 0);
    }
  }

  @Test
  void undirectedCountsBothDirectionsAndAnIntegerPropertyIsRefused() throws Exception {
    GraphFile square = GraphFile.parse("undirected\nv a\nv b\nv c\nv d\ne a b\ne b c\ne c d\ne d a\n");
    Host.call(square, "Betweenness_centrality", "bc:double");
    Check.doubles(square, "bc", 1, 1, 1, 1);
    assertThrows(ClassCastException.class, () -> Host.call(square, "Betweenness_centrality", "n:int"));
  }

  @Test
  void multiTableTellsTheEdgeTablesOfAPositionApart() throws Exception {
    // t's in-positions 0 in f (k->t, k not reached from s) and in h (m2->t) coincide, as do its out-positions 0
    // in f (t->m, back up) and in g (t->u). bc(t) = 1 (s to u) + 2 (k to m, u) + 1 (m to u) + 2 (m2 to m, u).
    GraphFile graph = GraphFile.parse("v t P\nv k P\nv s P\nv m P\nv m2 Q\nv u Q\n"
        + "e s m f\ne m t f\ne t m f\ne k t f\ne s m2 g\ne t u g\ne m2 t h\n");
    Host.call(graph, "Betweenness_centrality", "bc:double");
    Check.doubles(graph, "bc", 6, 0, 0, 1, 1, 0);
  }
}
