package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

// The visiting order is random, so these check what holds for every order; 100 rounds leave time to settle.
class Label_propagationTest {
  @Test
  void newLegacyAndBuiltinGiveEachTriangleOneLabel() throws Exception {
    // A triangle settles only when its three vertices agree; labels never cross to another component.
    String graph = "v a\nv b\nv c\nv d\nv e\nv f\nv g\ne a b\ne b c\ne c a\ne d e\ne e f\ne f d\n";
    for (String algorithm : new String[] {"Label_propagation", "legacy.Label_propagation",
        "pgx_builtin_c1_community_detection_label_propagation"}) {
      GraphFile triangles = GraphFile.parse(graph);
      assertEquals(3L, Host.call(triangles, algorithm, "100", "label:long").result());
      Check.values(triangles, "label", 0L, 0L, 0L, 1L, 1L, 1L, 2L);
    }
  }

  @Test
  void aVertexTakesTheLabelMostOfItsNeighboursHold() throws Exception {
    // A self-loop counts twice, so a, b and c keep their labels (b's tie with y's two edges keeps its own);
    // y sees b's label twice and a's and c's once each, whatever the order.
    String graph = "v a\nv b\nv c\nv y\ne a a\ne b b\ne c c\ne y a\ne y b\ne y b\ne y c\n";
    for (String algorithm : new String[] {"Label_propagation", "legacy.Label_propagation"}) {
      GraphFile anchored = GraphFile.parse(graph);
      assertEquals(3L, Host.call(anchored, algorithm, "100", "label:long").result());
      Check.values(anchored, "label", 0L, 1L, 2L, 1L);
    }
  }

  @Test
  void undirectedMultiTableAndAnIntLabel() throws Exception {
    // Triangle a-b-c with d hanging on c: d follows c, and c follows the triangle.
    GraphFile undirected = GraphFile.parse("undirected\nv a\nv b\nv c\nv d\ne a b\ne b c\ne c a\ne c d\n");
    assertEquals(1L, Host.call(undirected, "Label_propagation", "100", "label:long").result());
    Check.values(undirected, "label", 0L, 0L, 0L, 0L);
    GraphFile multiTable = GraphFile.parse("v x A\nv y B\ne x y l\n");
    assertThrows(UnsupportedOperationException.class,
        () -> Host.call(multiTable, "Label_propagation", "10", "label:long"));
    assertThrows(ClassCastException.class,
        () -> Host.call(GraphFile.parse("v a\nv b\ne a b\n"), "Label_propagation", "10", "label:int"));
  }
}
