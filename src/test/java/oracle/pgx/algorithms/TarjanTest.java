/*
 * Checks that Tarjan numbers strongly connected components in the order they complete, and that it
 * returns the number of components.
 */
package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class TarjanTest {
  @Test
  void newAndLegacyNumberComponentsAsTheyComplete() throws Exception {
    // {c, d} completes before {a, b}; e starts a second search, and its edge into a is left out.
    for (String algorithm : new String[] {"Tarjan", "legacy.Tarjan"}) {
      // The edges form the cycles a-b and c-d, with b->c joining them and e->a leading in from
      // outside.
      GraphFile graph = GraphFile.parse("v a\nv b\nv c\nv d\nv e\ne a b\ne b a\ne b c\ne c d\ne d c\ne e a\n");
      assertEquals(3L, Host.call(graph, algorithm, "scc:long").result());
      // {c, d} is numbered 0, {a, b} is numbered 1, and e alone is numbered 2.
      Check.values(graph, "scc", 1L, 1L, 0L, 0L, 2L);
    }
  }

  @Test
  void undirectedGivesConnectedPartsAndMultiTableIsRefused() throws Exception {
    // On an undirected graph the components are the connected parts: a-b-c forms one and d forms
    // the other.
    GraphFile undirected = GraphFile.parse("undirected\nv a\nv b\nv c\nv d\ne a b\ne b c\n");
    assertEquals(2L, Host.call(undirected, "Tarjan", "scc:long").result());
    Check.values(undirected, "scc", 0L, 0L, 0L, 1L);
    GraphFile multiTable = GraphFile.parse("v a x\nv b y\ne a b l\n");
    // A graph whose vertices sit in tables x and y is expected to be refused.
    assertThrows(UnsupportedOperationException.class, () -> Host.call(multiTable, "Tarjan", "scc:long"));
  }
}
