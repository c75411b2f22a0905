package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

/** Vertices are visited in a random order, so these check what holds for every order: the grouping. */
class Weighted_infomapTest {
  private static final String PROPERTIES = "vertex-property rank double\nedge-property weight double\n";
  private static final String[] ARGS = {"rank", "weight", "0.15", "0.001", "10", "module:long"};

  @Test
  void denseGroupsBecomeModulesAndAnIsolatedVertexStaysAlone() throws Exception {
    // Two triangles linked both ways and g, which no edge reaches; g keeps the largest id, so it is renumbered 2.
    GraphFile graph = GraphFile.parse(PROPERTIES + "v a rank=0.15\nv b rank=0.15\nv c rank=0.15\n"
        + "v d rank=0.15\nv e rank=0.15\nv f rank=0.15\nv g rank=0.1\n"
        + "e a b weight=1\ne b a weight=1\ne b c weight=2\ne c b weight=2\ne c a weight=1\ne a c weight=1\n"
        + "e d e weight=1\ne e d weight=1\ne e f weight=1\ne f e weight=1\ne f d weight=3\ne d f weight=1\n");
    assertEquals(3L, Host.call(graph, "Weighted_infomap", ARGS).result());
    List<Object> module = graph.vertexValues("module");
    assertEquals(List.of(module.get(0), module.get(0), module.get(0), module.get(3), module.get(3), module.get(3),
        2L), module);
    assertNotEquals(module.get(0), module.get(3));
    // A module property of another type fails the cast.
    assertThrows(ClassCastException.class, () -> Host.call(graph, "Weighted_infomap", "rank", "weight", "0.15",
        "0.001", "10", "rank"));
  }

  @Test
  void undirectedAndMultiTable() throws Exception {
    // A 4-cycle: with equal weights it becomes one module; heavy a-b and c-d split it into those two pairs.
    String cycle = "undirected\n" + PROPERTIES + "v a rank=0.25\nv b rank=0.25\nv c rank=0.25\nv d rank=0.25\n";
    GraphFile even = GraphFile.parse(cycle + "e a b weight=1\ne b c weight=1\ne c d weight=1\ne d a weight=1\n");
    assertEquals(1L, Host.call(even, "Weighted_infomap", ARGS).result());
    Check.values(even, "module", 0L, 0L, 0L, 0L);
    GraphFile heavy = GraphFile.parse(cycle + "e a b weight=10\ne b c weight=1\ne c d weight=10\ne d a weight=1\n");
    assertEquals(2L, Host.call(heavy, "Weighted_infomap", ARGS).result());
    List<Object> module = heavy.vertexValues("module");
    assertEquals(List.of(module.get(0), module.get(0), module.get(2), module.get(2)), module);
    assertNotEquals(module.get(0), module.get(2));
    // The multi-table variant's local procedures always throw.
    GraphFile multiTable = GraphFile.parse(PROPERTIES + "v a P rank=0.5\nv b Q rank=0.5\ne a b l weight=1\n");
    assertThrows(UnsupportedOperationException.class, () -> Host.call(multiTable, "Weighted_infomap", ARGS));
  }
}
