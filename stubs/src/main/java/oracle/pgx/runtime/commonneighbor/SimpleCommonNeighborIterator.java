// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.commonneighbor;

import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.GmGraph;

/**
 * Finds the common out-neighbours of two vertices by merging their sorted forward adjacency lists, and hands
 * each to the context's nextFull once, in ascending order, before startSearch returns. A neighbour listed
 * twice (parallel edges) is reported once, at its first positions. The minimum stays set for later searches.
 */
public class SimpleCommonNeighborIterator {
  private final GmGraph graph;
  private final CommonNeighborContext context;
  private int source;
  private int destination;
  private int minValue = Integer.MIN_VALUE;

  public SimpleCommonNeighborIterator(GmGraph graph, CommonNeighborContext context, RuntimeConfig config) {
    this.graph = graph;
    this.context = context;
  }

  public void setSourceAndDestination(int source, int destination) {
    this.source = source;
    this.destination = destination;
  }

  /** Only common neighbours of at least this index are reported. */
  public void setMinValue(int minValue) {
    this.minValue = minValue;
  }

  public void startSearch() {
    long s = seek(source, graph.begin(source), minValue);
    long d = seek(destination, graph.begin(destination), minValue);
    long sourceEnd = graph.begin(source + 1);
    long destinationEnd = graph.begin(destination + 1);
    while (s < sourceEnd && d < destinationEnd) {
      int a = graph.nodeIdx(s);
      int b = graph.nodeIdx(d);
      if (a < b) {
        s = seek(source, s + 1, b);
      } else if (a > b) {
        d = seek(destination, d + 1, a);
      } else {
        context.nextFull(a, s, d);
        s = seek(source, s + 1, a + 1);
        d = seek(destination, d + 1, a + 1);
      }
    }
  }

  /** The first position from `from` on in v's list whose neighbour is at least value, or the list's end. */
  long seek(int v, long from, int value) {
    long end = graph.begin(v + 1);
    long low = from;
    long bound = from;
    // Gallop: steps of 1, 2, 4, ... until a neighbour of at least value, then search the last step.
    for (long step = 1; bound < end && graph.nodeIdx(bound) < value; step <<= 1) {
      low = bound + 1;
      bound = Math.min(end, bound + step);
    }
    return firstAtLeast(graph, low, bound, value);
  }

  /** The first position in [low, high) whose neighbour is at least value, or high; the range is sorted. */
  static long firstAtLeast(GmGraph graph, long low, long high, int value) {
    while (low < high) {
      long mid = (low + high) >>> 1;
      if (graph.nodeIdx(mid) < value) {
        low = mid + 1;
      } else {
        high = mid;
      }
    }
    return low;
  }
}
