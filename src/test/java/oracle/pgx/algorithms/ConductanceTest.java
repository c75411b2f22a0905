package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class ConductanceTest {
  // Members of 0 have out-degrees 1 and 2, of 1 have 1 and 1; one edge goes from 0 to 1.
  static final String DIRECTED = "vertex-property m long\nv a m=0\nv b m=0\nv c m=1\nv d m=1\n"
      + "e a b\ne b a\ne b c\ne c d\ne d c\n";
  static final String MULTI_TABLE = "vertex-property m long\nv a P m=0\nv b P m=0\nv c Q m=1\nv d Q m=1\n"
      + "e a b l\ne b a l\ne b c m\ne c d n\ne d c n\n";
  // Two triangles joined by c-d: each side has degree sum 7 and one crossing edge.
  static final String UNDIRECTED = "undirected\nvertex-property m long\n"
      + "v a m=0\nv b m=0\nv c m=0\nv d m=1\nv e m=1\nv f m=1\ne a b\ne b c\ne c a\ne d e\ne e f\ne f d\ne c d\n";

  @Test
  void newAndLegacyDivideCrossingEdgesByTheSmallerDegreeSum() throws Exception {
    for (String algorithm : new String[] {"Conductance", "legacy.Conductance"}) {
      GraphFile graph = GraphFile.parse(DIRECTED);
      assertEquals(0.5, Host.call(graph, algorithm, "m", "0").result());
      assertEquals(0.0, Host.call(graph, algorithm, "m", "7").result());
      // The outside has no degree but an edge crosses to it.
      GraphFile sink = GraphFile.parse("vertex-property m long\nv a m=0\nv b m=1\ne a b\n");
      assertEquals(Double.POSITIVE_INFINITY, Host.call(sink, algorithm, "m", "0").result());
    }
  }

  @Test
  void undirectedAndMultiTable() throws Exception {
    assertEquals(1.0 / 7, (Double) Host.call(GraphFile.parse(UNDIRECTED), "Conductance", "m", "0").result(), 1e-9);
    assertEquals(0.5, Host.call(GraphFile.parse(MULTI_TABLE), "Conductance", "m", "0").result());
  }
}
