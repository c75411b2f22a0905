package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Triangle_countingTest {
  private static final String VERTICES = "v a\nv b\nv c\nv d\n";

  @Test
  void newAndLegacyCountEachTriangleOnceAlongTheEdgeDirections() throws Exception {
    for (String algorithm : new String[] {"Triangle_counting", "legacy.Triangle_counting"}) {
      // Triangles a-b-c and c-d-e share c; e-f closes nothing.
      GraphFile two = GraphFile.parse(VERTICES + "v e\nv f\ne a b\ne a c\ne b c\ne c d\ne c e\ne d e\ne e f\n");
      assertEquals(2L, Host.call(two, algorithm).result());
      // A cycle has no vertex pointing at both others.
      GraphFile cycle = GraphFile.parse(VERTICES + "e a b\ne b c\ne c a\n");
      assertEquals(0L, Host.call(cycle, algorithm).result());
    }
  }

  @Test
  void undirectedAndMultiTable() throws Exception {
    GraphFile complete = GraphFile.parse("undirected\n" + VERTICES + "e a b\ne a c\ne a d\ne b c\ne b d\ne c d\n");
    assertEquals(4L, Host.call(complete, "Triangle_counting").result());
    // Tables P (a, b, c) and I (x); x comes after a and b, so x->a, x->b, a->b is not counted.
    GraphFile multiTable = GraphFile.parse("v a P\nv b P\nv c P\nv x I\ne a b f\ne a c f\ne b c f\n"
        + "e x a l\ne x b l\n");
    assertEquals(1L, Host.call(multiTable, "Triangle_counting").result());
    // a0->a1, a0->b0 and a1->b0 span tables A and B: the closing edge leads from one to the other.
    GraphFile spanning = GraphFile.parse("v a0 A\nv a1 A\nv b0 B\ne a0 a1 l\ne a1 b0 m\ne a0 b0 m\n");
    assertEquals(1L, Host.call(spanning, "Triangle_counting").result());
  }
}
