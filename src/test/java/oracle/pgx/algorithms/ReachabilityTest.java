/*
 * Checks the hop count that Reachability returns from a source to a target within a hop limit. It
 * returns -1 when the target lies beyond the limit or out of reach. hops parses the text graph and
 * hands back the call's result.
 */
package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class ReachabilityTest {
  private static Object hops(String graph, String... args) throws Exception {
    return Host.call(GraphFile.parse(graph), "Reachability", args).result();
  }

  @Test
  void theScanAnswersTheShortestPathNotTheFirstFound() throws Exception {
    // 0->1->3->4 is met first, 0->2->4 is shorter.
    String edges = "e 0 1 x\ne 0 2 y\ne 1 3 x\ne 3 4 x\ne 2 4 y\n";
    String vertices = "v 0\nv 1\nv 2\nv 3\nv 4\n";
    // The limits of 4 and 5 must both give 2.
    assertEquals(2, hops(vertices + edges.replaceAll(" [xy]\n", "\n"), "0", "4", "4"));
    assertEquals(2, hops(vertices + edges.replaceAll(" [xy]\n", "\n"), "0", "4", "5"));
    // The x and y labels put the edges into two tables, first undirected and then directed.
    assertEquals(2, hops("undirected\n" + vertices + edges, "0", "4", "4"));
    assertEquals(2, hops(vertices + edges, "0", "4", "4"));
  }

  @Test
  void beyondFourHopsTheBfsCountsUpToMaxHops() throws Exception {
    String chain = "v 0\nv 1\nv 2\nv 3\nv 4\nv 5\ne 0 1\ne 1 2\ne 2 3\ne 3 4\ne 4 5\n";
    assertEquals(5, hops(chain, "0", "5", "5"));
    // Five hops are needed, but only four are allowed.
    assertEquals(-1, hops(chain, "0", "5", "4"));
    // Edges only point up the chain, so 0 is out of reach from 5.
    assertEquals(-1, hops(chain, "5", "0", "9"));
    // A vertex reaches itself in 0 hops, even with a limit of 0.
    assertEquals(0, hops(chain, "3", "3", "0"));
    assertEquals(1, hops(chain, "3", "4", "1"));
  }

  @Test
  void aMultiTableEdgeJoinsVerticesOfItsOwnTables() throws Exception {
    // a0 and b1 have the same index in their tables, a0 and a1 are joined; b1 is out of reach.
    assertEquals(-1, hops("v a0 A\nv a1 A\nv b0 B\nv b1 B\ne a0 a1 l\n", "a0", "b1", "3"));
  }
}
