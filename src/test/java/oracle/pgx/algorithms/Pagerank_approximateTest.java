/*
 * Checks Pagerank_approximate, which passes on only the changes that reach tol, against exact
 * iteration at tol 0 and against a cutoff case. PATH, UNDIRECTED and MULTI_TABLE are also read by
 * the weighted and personalized tests.
 */
package oracle.pgx.algorithms;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Pagerank_approximateTest {
  static final String PATH = "edge-property w double\nv a\nv b\nv c\ne a b w=1\ne a c w=3\ne b c w=1\n";
  static final String MULTI_TABLE = "edge-property w double\nv a P\nv b P\nv c Q\ne a b l w=1\ne a c m w=3\n"
      + "e b c m w=1\n";
  static final String UNDIRECTED = "undirected\nedge-property w double\nv a\nv b\nv c\ne a b w=1\ne b c w=3\n";

  @Test
  void newAndLegacyPushChangesWhileTheyReachTol() throws Exception {
    for (String algorithm : new String[] {"Pagerank_approximate", "legacy.Pagerank_approximate"}) {
      GraphFile graph = GraphFile.parse(PATH);
      Host.call(graph, algorithm, "0", "0.85", "0", "rank:double");
      // With zero iterations the uniform start stays.
      Check.doubles(graph, "rank", 1.0 / 3, 1.0 / 3, 1.0 / 3);
      Host.call(graph, algorithm, "0", "0.85", "2", "rank");
      // Round 2 starts from 0.05, 0.1916667 and 0.475: b = 0.05 + 0.85 * 0.05 / 2 = 0.07125.
      Check.doubles(graph, "rank", 0.05, 0.07125, 0.2341667);
      // After the first round only a changed by 0.2 or more, so only a pushes again, and then no one.
      Host.call(graph, algorithm, "0.2", "0.85", "3", "rank");
      // a's change of -0.2833 is pushed but b's -0.1417 is not, so c = 0.475 - 0.85 * 0.2833 / 2 =
      // 0.3545833.
      Check.doubles(graph, "rank", 0.05, 0.07125, 0.3545833);
    }
  }

  @Test
  void undirectedAndMultiTable() throws Exception {
    GraphFile undirected = GraphFile.parse(UNDIRECTED);
    Host.call(undirected, "Pagerank_approximate", "0", "0.85", "1", "rank:double");
    Check.doubles(undirected, "rank", 0.1916667, 0.6166667, 0.1916667);
    GraphFile multiTable = GraphFile.parse(MULTI_TABLE);
    Host.call(multiTable, "Pagerank_approximate", "0", "0.85", "2", "rank:double");
    // Splitting the vertices and edges over tables leaves PATH's result unchanged.
    Check.doubles(multiTable, "rank", 0.05, 0.07125, 0.2341667);
  }
}
