// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.commonneighbor;

import oracle.pgx.runtime.GmGraph;

/**
 * An index over the forward adjacency lists of a graph: every list of at least minDegree neighbours is cut
 * into segments of segmentLength positions, and the first neighbour of each segment is kept, so a search
 * for a neighbour picks its segment first. Built whole in the constructor and never changed after, so any
 * number of threads may read it at once.
 */
public class SegmentIndexStore {
  private final GmGraph graph;
  private final int segmentLength;
  private final int[][] segmentFirsts;

  public SegmentIndexStore(GmGraph graph, int minDegree, int segmentLength) {
    this.graph = graph;
    this.segmentLength = segmentLength;
    this.segmentFirsts = new int[graph.numNodes()][];
    for (int v = 0; v < graph.numNodes(); v++) {
      long degree = graph.outDegree(v);
      if (degree >= minDegree && degree > 0) {
        int[] firsts = new int[(int) ((degree - 1) / segmentLength + 1)];
        for (int k = 0; k < firsts.length; k++) {
          firsts[k] = graph.nodeIdx(graph.begin(v) + (long) k * segmentLength);
        }
        segmentFirsts[v] = firsts;
      }
    }
  }

  /** The first position from `from` on in v's list whose neighbour is at least value, or the list's end. */
  long seek(int v, long from, int value) {
    long low = from;
    long high = graph.begin(v + 1);
    int[] firsts = segmentFirsts[v];
    if (firsts != null) {
      // Segments before the last one starting below value end below it; the next one starts at or above it.
      int segment = countBelow(firsts, value) - 1;
      low = Math.max(low, graph.begin(v) + (long) Math.max(segment, 0) * segmentLength);
      high = Math.min(high, graph.begin(v) + (long) (segment + 1) * segmentLength);
    }
    return SimpleCommonNeighborIterator.firstAtLeast(graph, low, high, value);
  }

  private static int countBelow(int[] sorted, int value) {
    int low = 0;
    int high = sorted.length;
    while (low < high) {
      int mid = (low + high) >>> 1;
      if (sorted[mid] < value) {
        low = mid + 1;
      } else {
        high = mid;
      }
    }
    return low;
  }
}
