/*
 * Checks that Mllib_property_count_long stores on every vertex, as a long, the number of vertices
 * holding its long value of p. Graphs are parsed from text and the algorithm runs by name through
 * Host.call. Check.values then compares the results in vertex order.
 */
package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Mllib_property_count_longTest {
  @Test
  void countsAreSummedOverAllSegments() throws Exception {
    // 40 vertices with values i % 3: the loop runs in several segments, whose counts must add up.
    StringBuilder text = new StringBuilder("vertex-property p long\n");
    Object[] expected = new Object[40];
    for (int i = 0; i < 40; i++) {
      text.append("v ").append(i).append(" p=").append(i % 3).append('\n');
      // Among i % 3 for i below 40, 0 occurs 14 times, and 1 and 2 occur 13 times each.
      expected[i] = i % 3 == 0 ? 14L : 13L;
    }
    GraphFile graph = GraphFile.parse(text.toString());
    Host.call(graph, "Mllib_property_count_long", "p", "count:long");
    Check.values(graph, "count", expected);
  }

  @Test
  void undirectedMultiTableAndAnIntProperty() throws Exception {
    GraphFile undirected = GraphFile.parse("undirected\nvertex-property p long\nv a p=5\nv b p=7\nv c p=5\ne a b\n");
    Host.call(undirected, "Mllib_property_count_long", "p", "count:long");
    // a and c share 5, so both count 2, and b alone counts 1.
    Check.values(undirected, "count", 2L, 1L, 2L);
    // The counts are over the whole graph, not per table.
    GraphFile multiTable = GraphFile.parse(
        "vertex-property p long\nv a A p=3\nv b A p=3\nv x B p=3\nv y B p=4\ne a x l\n");
    Host.call(multiTable, "Mllib_property_count_long", "p", "count:long");
    Check.values(multiTable, "count", 3L, 3L, 3L, 1L);
    // An int property given to the long variant must fail with ClassCastException.
    assertThrows(ClassCastException.class, () -> Host.call(GraphFile.parse("vertex-property q int\nv a\n"),
        "Mllib_property_count_long", "q", "count:long"));
  }
}
