/*
 * Checks Personalized_salsa, given a source vertex, the boolean side property left, 0.15, 0 and
 * one iteration. It runs on SalsaTest's graph in directed, undirected and multi-table form.
 */
package oracle.pgx.algorithms;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Personalized_salsaTest {
  @Test
  void newAndLegacyRestartOnTheVertexSide() throws Exception {
    for (String algorithm : new String[] {"Personalized_salsa", "legacy.Personalized_salsa"}) {
      GraphFile graph = GraphFile.parse(SalsaTest.GRAPH);
      Host.call(graph, algorithm, "a", "left", "0.15", "0", "1", "rank:double");
      Check.doubles(graph, "rank", 0.7875, 0.2125, 0.375, 0.625);
      Host.call(graph, algorithm, "y", "left", "0.15", "0", "1", "rank");
      // From y the four ranks are a's ranks in reverse order.
      Check.doubles(graph, "rank", 0.625, 0.375, 0.2125, 0.7875);
    }
  }

  @Test
  void undirectedAndMultiTable() throws Exception {
    GraphFile undirected = GraphFile.parse("undirected\n" + SalsaTest.GRAPH);
    Host.call(undirected, "Personalized_salsa", "a", "left", "0.15", "0", "1", "rank:double");
    // Reading the edges as undirected leaves the ranks from a unchanged.
    Check.doubles(undirected, "rank", 0.7875, 0.2125, 0.375, 0.625);
    // y is the second vertex of the authorities' table.
    GraphFile multiTable = GraphFile.parse(SalsaTest.MULTI_TABLE);
    Host.call(multiTable, "Personalized_salsa", "y", "left", "0.15", "0", "1", "rank:double");
    // Spread over tables, the ranks from y are those of the single-table run.
    Check.doubles(multiTable, "rank", 0.625, 0.375, 0.2125, 0.7875);
  }
}
