/*
 * Checks that the Salsa procedure and its legacy counterpart produce fixed rank values on a small
 * graph whose boolean left property marks a and b as one side. Each case parses a fresh graph,
 * runs the procedure through Host.call and compares the rank property, in vertex order, with
 * Check.doubles.
 */
package oracle.pgx.algorithms;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class SalsaTest {
  // Hubs a, b and authorities x, y.
  static final String GRAPH = "vertex-property left boolean\nv a left=true\nv b left=true\nv x\nv y\n"
      + "e a x\ne a y\ne b y\n";
  static final String MULTI_TABLE = "vertex-property left boolean\nv a H left=true\nv b H left=true\nv x A\nv y A\n"
      + "e a x\ne a y\ne b y\n";

  @Test
  void newAndLegacyWalkBackAndForth() throws Exception {
    // Both names take the same arguments, so one loop checks that they agree. The expected ranks
    // move from 0.625/0.375 to 0.65625/0.34375 when the third argument goes from 1 to 2.
    for (String algorithm : new String[] {"Salsa", "legacy.Salsa"}) {
      GraphFile graph = GraphFile.parse(GRAPH);
      Host.call(graph, algorithm, "left", "0", "1", "rank:double");
      Check.doubles(graph, "rank", 0.625, 0.375, 0.375, 0.625);
      Host.call(graph, algorithm, "left", "0", "2", "rank");
      Check.doubles(graph, "rank", 0.65625, 0.34375, 0.34375, 0.65625);
    }
  }

  @Test
  void undirectedAndMultiTable() throws Exception {
    // The undirected copy of GRAPH and the multi-table copy, with a and b in table H and x and y
    // in A, must match the directed single-table result for the same arguments.
    for (String text : new String[] {"undirected\n" + GRAPH, MULTI_TABLE}) {
      GraphFile graph = GraphFile.parse(text);
      Host.call(graph, "Salsa", "left", "0", "2", "rank:double");
      Check.doubles(graph, "rank", 0.65625, 0.34375, 0.34375, 0.65625);
    }
  }
}
