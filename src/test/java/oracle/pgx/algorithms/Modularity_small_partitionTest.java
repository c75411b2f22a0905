package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Modularity_small_partitionTest {
  @Test
  void newAndLegacySubtractTheDegreeProductsOfTheCountedCommunities() throws Exception {
    // m = 5; communities 0 and 1 have (out, in) degree sums (3, 2) and (2, 3); 4 edges stay inside.
    for (String algorithm : new String[] {"Modularity_small_partition", "legacy.Modularity_small_partition"}) {
      GraphFile graph = GraphFile.parse(ConductanceTest.DIRECTED);
      assertEquals(4.0 / 5 - 12.0 / 25, (Double) Host.call(graph, algorithm, "m", "2").result(), 1e-9);
      assertEquals(4.0 / 5, (Double) Host.call(graph, algorithm, "m", "0").result(), 1e-9);
    }
  }

  @Test
  void undirectedAndMultiTable() throws Exception {
    // 7 edges, each counted from both ends: m = 14, 12 inside, degree sums of 7 each way for both triangles.
    assertEquals(12.0 / 14 - 98.0 / 196,
        (Double) Host.call(GraphFile.parse(ConductanceTest.UNDIRECTED), "Modularity_small_partition", "m", "2").result(),
        1e-9);
    assertEquals(4.0 / 5 - 12.0 / 25,
        (Double) Host.call(GraphFile.parse(ConductanceTest.MULTI_TABLE), "Modularity_small_partition", "m", "2").result(),
        1e-9);
  }
}
