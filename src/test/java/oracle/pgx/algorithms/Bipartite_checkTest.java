/*
 * Checks the bipartite test, which sends sources to the left side and their targets to the right
 * and writes the side into a boolean vertex property. The result is true when the split holds. A
 * breach ends the walk, so vertices it never entered keep false.
 */
package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Bipartite_checkTest {
  @Test
  void newAndLegacyPutSourcesLeftAndStopAtTheFirstBreach() throws Exception {
    for (String algorithm : new String[] {"Bipartite_check", "legacy.Bipartite_check"}) {
      GraphFile graph = GraphFile.parse("v a\nv b\nv c\nv d\ne a c\ne a d\ne b d\n");
      assertEquals(true, Host.call(graph, algorithm, "left:boolean").result());
      // a and b have only out-edges, so they go left; c and d, their targets, go right.
      Check.values(graph, "left", true, true, false, false);
      // b, at level 1, has an out-edge; c is never entered.
      GraphFile path = GraphFile.parse("v a\nv b\nv c\ne a b\ne b c\n");
      assertEquals(false, Host.call(path, algorithm, "left:boolean").result());
      // a is left and b right. b's out-edge breaks the split, so the result is false and c keeps
      // false.
      Check.values(path, "left", true, false, false);
    }
  }

  @Test
  void undirectedAndMultiTable() throws Exception {
    // Every undirected root has in-edges, so the first BFS fails and later roots are only marked.
    GraphFile undirected = GraphFile.parse("undirected\nv a\nv b\nv c\nv d\ne a c\ne b d\n");
    assertEquals(false, Host.call(undirected, "Bipartite_check", "left:boolean").result());
    // All four end up true even though a-c joins two of them, because every root is still marked
    // after the failure.
    Check.values(undirected, "left", true, true, true, true);
    GraphFile multiTable = GraphFile.parse("v u L\nv w L\nv i R\nv j R\ne u i likes\ne u j likes\ne w j likes\n");
    // Table L holds the sources and table R the targets, and every likes edge runs from L to R.
    assertEquals(true, Host.call(multiTable, "Bipartite_check", "left:boolean").result());
    Check.values(multiTable, "left", true, true, false, false);
  }

  @Test
  void anIntegerSideIsRefused() {
    GraphFile graph = GraphFile.parse("v a\nv b\ne a b\n");
    // An int side property fails with ClassCastException.
    assertThrows(ClassCastException.class, () -> Host.call(graph, "Bipartite_check", "left:int"));
  }
}
