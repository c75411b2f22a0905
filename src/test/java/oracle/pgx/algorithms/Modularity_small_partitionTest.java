package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Modularity_small_partitionTest {
  // m = 5; communities {a, b} and {c, d} have (out, in) degree sums (3, 2) and (2, 3); 4 edges stay inside.
  private static final String EDGES = "e a b\ne b a\ne b c\ne c d\ne d c\n";

  @Test
  void newAndLegacySubtractTheDegreeProductsOfTheCountedCommunities() throws Exception {
    for (String algorithm : new String[] {"Modularity_small_partition", "legacy.Modularity_small_partition"}) {
      GraphFile graph = GraphFile.parse("vertex-property m long\nv a m=0\nv b m=0\nv c m=1\nv d m=1\n" + EDGES);
      assertEquals(4.0 / 5 - 12.0 / 25, (Double) Host.call(graph, algorithm, "m", "2").result(), 1e-9);
      assertEquals(4.0 / 5, (Double) Host.call(graph, algorithm, "m", "0").result(), 1e-9);
    }
  }

  @Test
  void undirectedAndMultiTable() throws Exception {
    // 7 edges, each seen from both ends: 12 inside, and degree sums of 7 each way for both triangles.
    GraphFile undirected = GraphFile.parse("undirected\nvertex-property m long\n"
        + "v a m=0\nv b m=0\nv c m=0\nv d m=1\nv e m=1\nv f m=1\ne a b\ne b c\ne c a\ne d e\ne e f\ne f d\ne c d\n");
    assertEquals(12.0 / 7 - 2, (Double) Host.call(undirected, "Modularity_small_partition", "m", "2").result(), 1e-9);
    GraphFile multiTable = GraphFile.parse("vertex-property m long\nv a P m=0\nv b P m=0\nv c Q m=1\nv d Q m=1\n"
        + "e a b l\ne b a l\ne b c m\ne c d n\ne d c n\n");
    assertEquals(4.0 / 5 - 12.0 / 25, (Double) Host.call(multiTable, "Modularity_small_partition", "m", "2").result(),
        1e-9);
  }
}
