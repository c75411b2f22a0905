/*
 * Checks the conductance summary over numbered partitions. The call returns the average
 * conductance of the partitions, and the minimum is printed under the output named min. Partitions
 * run from 0 up to below the given count, so a vertex in partition 2 counts in neither.
 */
package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Conductance_small_partitionTest {
  // Partition 0 = {a, b}: 1 crossing edge over min(3, 3); partition 1 = {c, d}: 1 over min(2, 4); e is in
  // neither partition.
  private static final String MEMBERS = "vertex-property m long\n";
  private static final String EDGES = "e a b\ne b a\ne b c\ne c d\ne d e\ne e a\n";

  /** Runs the job and checks the returned average and the minimum it leaves in min_cond. */
  private static void check(String graph, String algorithm, double average, double minimum) throws Exception {
    // The arguments are the membership property m, the partition count 2 and the output named min.
    Host.Call call = Host.call(GraphFile.parse(graph), algorithm, "m", "2", "min");
    assertEquals(average, (Double) call.result(), 1e-9);
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    call.print(new PrintStream(printed, true));
    // The host prints a line "min:" followed by the value, and the text after that line is parsed.
    assertEquals(minimum, Double.parseDouble(printed.toString().split("min:\n")[1].trim()), 1e-9, algorithm);
  }

  @Test
  void newAndLegacyTakeTheMinimumOverThePartitions() throws Exception {
    String graph = MEMBERS + "v a m=0\nv b m=0\nv c m=1\nv d m=1\nv e m=2\n" + EDGES;
    for (String algorithm : new String[] {"Conductance_small_partition", "legacy.Conductance_small_partition"}) {
      // The average of 1/3 and 1/2 is 5/12, and the minimum is partition 0's 1/3.
      check(graph, algorithm, (1.0 / 3 + 1.0 / 2) / 2, 1.0 / 3);
    }
  }

  @Test
  void undirectedAndMultiTable() throws Exception {
    // Both triangles score 1/7, so the average and the minimum agree.
    check(ConductanceTest.UNDIRECTED, "Conductance_small_partition", 1.0 / 7, 1.0 / 7);
    // The same memberships, split over tables P and Q, give the same numbers.
    check(MEMBERS + "v a P m=0\nv b P m=0\nv c Q m=1\nv d Q m=1\nv e Q m=2\n" + EDGES,
        "Conductance_small_partition", (1.0 / 3 + 1.0 / 2) / 2, 1.0 / 3);
  }
}
