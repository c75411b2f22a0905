package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import example.GraphFile;
import example.Host;

/** Runs jobs through the example host and compares vertex values in key order, edge values in edge order. */
final class Check {
  private Check() {
  }

  /** What the host prints for the call, line by line. */
  static List<String> printed(Host.Call call) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    call.print(new PrintStream(bytes, true));
    return bytes.toString().lines().toList();
  }

  static void doubles(GraphFile graph, String property, double... expected) {
    List<Object> actual = graph.vertexValues(property);
    assertEquals(expected.length, actual.size(), property + " " + actual);
    for (int i = 0; i < expected.length; i++) {
      assertEquals(expected[i], (Double) actual.get(i), 1e-6, property + " " + actual);
    }
  }

  static void values(GraphFile graph, String property, Object... expected) {
    assertEquals(List.of(expected), graph.vertexValues(property), property);
  }

  /** Edge values in table and id order. */
  static void edgeValues(GraphFile graph, String property, Object... expected) {
    assertEquals(List.of(expected), graph.edgeValues(property).stream().map(Map.Entry::getValue).toList(), property);
  }
}
