/*
 * Checks that Mllib_property_count_int stores on every vertex, as a long, how many vertices in the
 * whole graph hold its int value of q. Each case parses a text graph and runs the algorithm by
 * name through Host.call with the property and the output spec. It then compares the per-vertex
 * results in vertex order.
 */
package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Mllib_property_count_intTest {
  @Test
  void countsAreSummedOverAllSegments() throws Exception {
    StringBuilder text = new StringBuilder("vertex-property q int\n");
    Object[] expected = new Object[40];
    for (int i = 0; i < 40; i++) {
      text.append("v ").append(i).append(" q=").append(i % 3).append('\n');
      // Value 0 falls on i = 0, 3, ..., 39, fourteen times, while 1 and 2 fall thirteen times
      // each.
      expected[i] = i % 3 == 0 ? 14L : 13L;
    }
    GraphFile graph = GraphFile.parse(text.toString());
    Host.call(graph, "Mllib_property_count_int", "q", "count:long");
    Check.values(graph, "count", expected);
  }

  @Test
  void undirectedMultiTableAndALongProperty() throws Exception {
    GraphFile undirected = GraphFile.parse("undirected\nvertex-property q int\nv a q=5\nv b q=7\nv c q=5\ne a b\n");
    Host.call(undirected, "Mllib_property_count_int", "q", "count:long");
    // a and c share 5, so both count 2, and b alone counts 1.
    Check.values(undirected, "count", 2L, 1L, 2L);
    GraphFile multiTable = GraphFile.parse(
        "vertex-property q int\nv a A q=3\nv b A q=3\nv x B q=3\nv y B q=4\ne a x l\n");
    Host.call(multiTable, "Mllib_property_count_int", "q", "count:long");
    Check.values(multiTable, "count", 3L, 3L, 3L, 1L);
    // A long property given to the int variant must fail with ClassCastException.
    assertThrows(ClassCastException.class, () -> Host.call(GraphFile.parse("vertex-property p long\nv a\n"),
        "Mllib_property_count_int", "p", "count:long"));
  }
}
