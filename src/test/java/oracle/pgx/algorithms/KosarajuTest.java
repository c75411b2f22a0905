/*
 * Checks strongly connected component ids, numbered in decreasing finish order, with the component
 * count as the call's result; multi-table graphs and int ids are refused.
 */
package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class KosarajuTest {
  @Test
  void newAndLegacyNumberComponentsInDecreasingFinishOrder() throws Exception {
    for (String algorithm : new String[] {"Kosaraju", "legacy.Kosaraju"}) {
      GraphFile graph = GraphFile.parse("v a\nv b\nv c\nv d\ne a b\ne b a\ne b c\ne c d\ne d c\n");
      // {a, b} and {c, d} are the two components, and the edge b->c joins them only one way.
      assertEquals(2L, Host.call(graph, algorithm, "scc:long").result());
      Check.values(graph, "scc", 0L, 0L, 1L, 1L);
      // a finishes first, so b, finished last, gets id 0.
      GraphFile isolated = GraphFile.parse("v a\nv b\n");
      assertEquals(2L, Host.call(isolated, algorithm, "scc:long").result());
      Check.values(isolated, "scc", 1L, 0L);
    }
  }

  @Test
  void undirectedAndMultiTable() throws Exception {
    GraphFile undirected = GraphFile.parse("undirected\nv a\nv b\nv c\nv d\ne a b\ne c b\n");
    assertEquals(2L, Host.call(undirected, "Kosaraju", "scc:long").result());
    // Undirected, a, b and c form one component and d forms another, and d gets id 0.
    Check.values(undirected, "scc", 1L, 1L, 1L, 0L);
    GraphFile multiTable = GraphFile.parse("v a P\nv b Q\ne a b\n");
    // Two vertex tables end in an UnsupportedOperationException.
    assertThrows(UnsupportedOperationException.class, () -> Host.call(multiTable, "Kosaraju", "scc:long"));
  }

  @Test
  void anIntegerIdIsRefused() {
    // The id property must be long, so int is refused.
    assertThrows(ClassCastException.class, () -> Host.call(GraphFile.parse("v a\n"), "Kosaraju", "scc:int"));
  }
}
