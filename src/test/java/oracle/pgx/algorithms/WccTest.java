/*
 * Checks that Wcc ignores edge direction when it groups vertices, and that it returns the number
 * of groups.
 */
package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class WccTest {
  /**
   * The edges a->b and c->b join a, b and c. d->e joins d and e, and f stands alone.
   */
  private static final String GRAPH = "v a\nv b\nv c\nv d\nv e\nv f\ne a b\ne c b\ne d e\n";

  @Test
  void newAndLegacyNumberComponentsByTheirLargestVertex() throws Exception {
    for (String algorithm : new String[] {"Wcc", "legacy.Wcc"}) {
      GraphFile graph = GraphFile.parse(GRAPH);
      assertEquals(3L, Host.call(graph, algorithm, "comp:long").result());
      // In this graph the three groups get the ids 0, 1 and 2 in vertex order.
      Check.values(graph, "comp", 0L, 0L, 0L, 1L, 1L, 2L);
    }
  }

  @Test
  void undirectedAndMultiTable() throws Exception {
    GraphFile undirected = GraphFile.parse("undirected\n" + GRAPH);
    assertEquals(3L, Host.call(undirected, "Wcc", "comp:long").result());
    // Marking the graph undirected must not change the grouping or the ids.
    Check.values(undirected, "comp", 0L, 0L, 0L, 1L, 1L, 2L);
    // Tables person (a, b, c) and item (i, j): a-b-i and c-j are the two parts.
    GraphFile multiTable = GraphFile.parse("v a person\nv b person\nv c person\nv i item\nv j item\n"
        + "e a b follows\ne b i likes\ne c j likes\n");
    assertEquals(2L, Host.call(multiTable, "Wcc", "comp:long").result());
    // The values are in vertex order a, b, c, i, j, so a, b and i share 0, while c and j share 1.
    Check.values(multiTable, "comp", 0L, 0L, 1L, 0L, 1L);
  }

  @Test
  void anIntegerPropertyIsRefused() {
    GraphFile graph = GraphFile.parse(GRAPH);
    // The component id must be a long, so an int property fails the cast.
    assertThrows(ClassCastException.class, () -> Host.call(graph, "Wcc", "comp:int"));
  }
}
