/*
 * Checks that degree centrality writes each vertex's in-degree plus out-degree into an int
 * property.
 */
package oracle.pgx.algorithms;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Degree_centralityTest {
  @Test
  void newAndLegacyAgreeOnADirectedGraph() throws Exception {
    for (String algorithm : new String[] {"Degree_centrality", "legacy.Degree_centrality"}) {
      GraphFile graph = GraphFile.parse("v a\nv b\nv c\ne a b\ne a c\ne b c\ne c a\n");
      Host.call(graph, algorithm, "degree:int");
      // a has out-edges to b and c and one in-edge from c, giving 3.
      Check.values(graph, "degree", 3,2,3);
    }
  }

  @Test
  void undirectedAndMultiTable() throws Exception {
    GraphFile undirected = GraphFile.parse("undirected\nv a\nv b\nv c\ne a b\ne b c\n");
    Host.call(undirected, "Degree_centrality", "degree:int");
    // An undirected edge counts at each of its ends, so b, which sits on both edges, gets 2.
    Check.values(undirected, "degree", 1,2,1);
    GraphFile multiTable = GraphFile.parse("v x A\nv z A\nv y B\ne x y l\ne z y l\n");
    Host.call(multiTable, "Degree_centrality", "degree:int");
    // y in table B receives both edges that start in table A.
    Check.values(multiTable, "degree", 1,1,2);
  }
}
