package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class WtfTest {
  // From a, one PageRank step ranks b and c 0.425 and d, e 0; b->a leads back to the source. Hubs b (to e)
  // and c (to d, e): SALSA scores c and e 2/3, b and d 1/3, against index order.
  static final String VERTICES = "v a\nv b\nv c\nv d\nv e\n";
  static final List<String> RANKED = List.of("hubs:", "  c", "  b", "auths:", "  e", "  d");

  static List<String> run(GraphFile graph, String algorithm, String topK, String circle) throws Exception {
    return Check.printed(Host.call(graph, algorithm, "a", topK, circle, "1", "0", "0.85", "100", "1e-9", "hubs",
        "auths"));
  }

  @Test
  void newAndLegacyListTheCircleBySalsaScore() throws Exception {
    GraphFile graph = GraphFile.parse(VERTICES + "e a b\ne a c\ne b a\ne b e\ne c d\ne c e\n");
    for (String algorithm : new String[] {"Wtf", "legacy.Wtf"}) {
      assertEquals(RANKED, run(graph, algorithm, "2", "2"));
      assertEquals(List.of("hubs:", "  c", "auths:", "  e"), run(graph, algorithm, "1", "2"));
      // A circle of 3 adds d, which points nowhere: it is dropped, and is an authority again.
      assertEquals(RANKED, run(graph, algorithm, "3", "3"));
      // No vertex but the source: the circle is empty, and so are both lists.
      assertEquals(List.of("hubs:", "auths:"), run(GraphFile.parse("v a\n"), algorithm, "2", "2"));
    }
  }

  @Test
  void undirectedAndMultiTable() throws Exception {
    GraphFile undirected = GraphFile.parse("undirected\n" + VERTICES + "e a b\ne a c\ne b e\ne c d\ne c e\n");
    assertEquals(RANKED, run(undirected, "Wtf", "2", "2"));
    GraphFile multiTable = GraphFile.parse("v a A\nv b B\ne a b l\n");
    assertThrows(UnsupportedOperationException.class, () -> run(multiTable, "Wtf", "1", "1"));
  }
}
