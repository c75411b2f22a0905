package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Reachability_undirectedTest {
  private static Object hops(String graph, String... args) throws Exception {
    return Host.call(GraphFile.parse(graph), "Reachability_undirected", args).result();
  }

  @Test
  void edgesCountInBothDirectionsInTheScanAndTheBfs() throws Exception {
    assertEquals(2, hops("v a\nv b\nv c\ne a b\ne c b\n", "a", "c", "2"));
    assertEquals(-1, hops("v a\nv b\nv c\ne a b\ne c b\n", "a", "c", "1"));
    String chain = "v a\nv b\nv c\nv d\nv e\nv f\ne a b\ne b c\ne c d\ne d e\ne e f\n";
    assertEquals(3, hops(chain, "d", "a", "3"));
    assertEquals(5, hops(chain, "f", "a", "5"));
    assertEquals(-1, hops(chain, "f", "a", "4"));
    assertEquals(5, hops("undirected\n" + chain, "a", "f", "6"));
  }

  @Test
  void multiTableStartsItsBfsInTheSourceTable() throws Exception {
    // q-a-b-c-d with the source q in table Q and the rest in P; the BFS starts from q, not from a.
    String graph = "v a P\nv b P\nv c P\nv d P\nv q Q\ne q a l\ne b a m\ne b c m\ne d c m\n";
    assertEquals(4, hops(graph, "q", "d", "4"));
    assertEquals(-1, hops(graph, "q", "d", "3"));
    // a0 and b1 have the same index in their tables, a0 and a1 are joined; b1 is out of reach.
    assertEquals(-1, hops("v a0 A\nv a1 A\nv b0 B\nv b1 B\ne a0 a1 l\n", "a0", "b1", "3"));
  }
}
