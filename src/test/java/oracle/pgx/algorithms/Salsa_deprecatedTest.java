/*
 * Checks the deprecated Salsa variant through the lines it prints, which Check.printed collects.
 * Each side is listed under its heading, in descending rank. The hub argument names the boolean
 * property that marks a side.
 */
package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Salsa_deprecatedTest {
  // Hubs a, b and authorities c, d; after one round a and d rank 0.7125, b and c 0.2875.
  static final String GRAPH = "vertex-property hub boolean\nvertex-property ihub int\n"
      + "v a hub=true\nv b hub=true\nv c\nv d\ne a c\ne a d\ne b d\n";
  /**
   * a ranks above b, and d above c, following the one-round ranks given for GRAPH.
   */
  static final List<String> RANKED = List.of("hubs:", "  a", "  b", "auths:", "  d", "  c");

  @Test
  void newAndLegacyListEachSideByDescendingRank() throws Exception {
    // The same arguments go to both names, so the new and legacy output must be identical.
    for (String algorithm : new String[] {"Salsa_deprecated", "legacy.Salsa_deprecated"}) {
      GraphFile graph = GraphFile.parse(GRAPH);
      assertEquals(RANKED, Check.printed(Host.call(graph, algorithm, "hub", "0.85", "2", "1", "0", "hubs", "auths")));
      // This reuses the graph from the call above. Lowering the third argument from 2 to 1
      // shortens each list to its top vertex only.
      assertEquals(List.of("hubs:", "  a", "auths:", "  d"),
          Check.printed(Host.call(graph, algorithm, "hub", "0.85", "1", "1", "0", "hubs", "auths")));
    }
  }

  @Test
  void undirectedMultiTableAndAnIntHubFlag() throws Exception {
    // In the undirected copy of GRAPH each edge can be followed both ways, yet the printed order
    // must stay the same as in the directed case.
    GraphFile undirected = GraphFile.parse("undirected\n" + GRAPH);
    assertEquals(RANKED,
        Check.printed(Host.call(undirected, "Salsa_deprecated", "hub", "0.85", "2", "1", "0", "hubs", "auths")));
    // x is in table A and y is in table B, so this variant is expected to refuse the graph.
    GraphFile multiTable = GraphFile.parse("vertex-property hub boolean\nv x A hub=true\nv y B\ne x y l\n");
    assertThrows(UnsupportedOperationException.class,
        () -> Host.call(multiTable, "Salsa_deprecated", "hub", "0.85", "1", "1", "0", "hubs", "auths"));
    // ihub is declared int, so passing it where a boolean hub flag is read must fail the cast.
    assertThrows(ClassCastException.class, () -> Host.call(GraphFile.parse(GRAPH), "Salsa_deprecated", "ihub",
        "0.85", "1", "1", "0", "hubs", "auths"));
  }
}
