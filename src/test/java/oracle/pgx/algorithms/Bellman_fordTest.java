/*
 * Runs the new and legacy Bellman_ford jobs through the example host on small parsed graphs. For
 * each vertex in key order it checks the distance, the predecessor vertex and the predecessor
 * edge. A vertex that is never reached keeps an infinite distance and "none" for both links.
 */
package oracle.pgx.algorithms;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Bellman_fordTest {
  // a->c->b (1 + 2) beats a->b (4); d is unreachable.
  static final String GRAPH = "edge-property len double\nv a\nv b\nv c\nv d\ne a b len=4\ne a c len=1\ne c b len=2\n";
  // Tables P (a, b) and Q (x, y): a->x->b (1 + 2) beats a->b (5).
  static final String MULTI_TABLE = "edge-property len double\nv a P\nv b P\nv x Q\nv y Q\n"
      + "e a x l len=1\ne x b m len=2\ne a b n len=5\ne b y l len=1\n";

  @Test
  void newAndLegacyRelaxUntilNothingChanges() throws Exception {
    for (String algorithm : new String[] {"Bellman_ford", "legacy.Bellman_ford"}) {
      // The graph is parsed inside the loop, so each algorithm starts from a fresh graph and
      // neither run reads the outputs the other wrote.
      GraphFile graph = GraphFile.parse(GRAPH);
      // The arguments are the weight property, the source key, then the output properties given as
      // name:type.
      Host.call(graph, algorithm, "len", "a", "dist:double", "prev:vertex", "edge:edge");
      Check.doubles(graph, "dist", 0, 3, 1, Double.POSITIVE_INFINITY);
      Check.values(graph, "prev", "none", "c", "a", "none");
      Check.values(graph, "edge", "none", "c->b", "a->c", "none");
    }
  }

  @Test
  void undirectedAndMultiTable() throws Exception {
    GraphFile undirected = GraphFile.parse("undirected\n" + GRAPH);
    Host.call(undirected, "Bellman_ford", "len", "b", "dist:double", "prev:vertex", "edge:edge");
    // From b, undirected: b-c costs 2 and c-a adds 1, so a is at 3, which beats the direct a-b at
    // 4. The edge is still named as stored, a->c.
    Check.doubles(undirected, "dist", 3, 0, 2, Double.POSITIVE_INFINITY);
    Check.values(undirected, "prev", "c", "none", "b", "none");
    Check.values(undirected, "edge", "a->c", "none", "c->b", "none");
    GraphFile multiTable = GraphFile.parse(MULTI_TABLE);
    Host.call(multiTable, "Bellman_ford", "len", "a", "dist:double", "prev:vertex", "edge:edge");
    // y hangs off b through b->y at 1, so it sits at 3 + 1 = 4 across the table boundary.
    Check.doubles(multiTable, "dist", 0, 3, 1, 4);
    Check.values(multiTable, "prev", "none", "x", "a", "b");
    Check.values(multiTable, "edge", "none", "x->b", "a->x", "b->y");
  }
}
