// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime;

import it.unimi.dsi.fastutil.ints.IntArrays;

/**
 * Compressed adjacency of one edge list: forward positions grouped by source and sorted by destination, and
 * reverse positions grouped by destination and sorted by source. A symmetric Csr stores each edge in both
 * directions, both positions carrying the edge's id; otherwise the forward position is the id, so the
 * edges must be handed in sorted by source, then destination.
 */
final class Csr {
  final int numSources;
  final int numDestinations;
  final long numEdges;
  final long[] begin;
  final int[] nodeIdx;
  final int[] nodeIdxSrc;
  final long[] edgeIds;
  final long[] rBegin;
  final int[] rNodeIdx;
  final long[] eRev2Idx;

  Csr(int numSources, int numDestinations, int[] src, int[] dst, boolean symmetric) {
    this.numSources = numSources;
    this.numDestinations = numDestinations;
    this.numEdges = src.length;
    int positions = src.length;
    if (symmetric) {
      for (int e = 0; e < src.length; e++) {
        positions += src[e] == dst[e] ? 0 : 1;
      }
    }
    int[] from = new int[positions];
    int[] to = new int[positions];
    long[] ids = new long[positions];
    int p = 0;
    for (int e = 0; e < src.length; e++) {
      from[p] = src[e];
      to[p] = dst[e];
      ids[p++] = e;
      if (symmetric && src[e] != dst[e]) {
        from[p] = dst[e];
        to[p] = src[e];
        ids[p++] = e;
      }
    }
    int[] order = sorted(from, to, positions);
    begin = new long[numSources + 1];
    nodeIdx = new int[positions];
    nodeIdxSrc = new int[positions];
    edgeIds = symmetric ? new long[positions] : null;
    for (int i = 0; i < positions; i++) {
      int k = order[i];
      begin[from[k] + 1]++;
      nodeIdx[i] = to[k];
      nodeIdxSrc[i] = from[k];
      if (symmetric) {
        edgeIds[i] = ids[k];
      }
    }
    prefixSum(begin);

    int[] reverse = sorted(nodeIdx, nodeIdxSrc, positions);
    rBegin = new long[numDestinations + 1];
    rNodeIdx = new int[positions];
    eRev2Idx = new long[positions];
    for (int r = 0; r < positions; r++) {
      int forward = reverse[r];
      rBegin[nodeIdx[forward] + 1]++;
      rNodeIdx[r] = nodeIdxSrc[forward];
      eRev2Idx[r] = forward;
    }
    prefixSum(rBegin);
  }

  /** Positions ordered by (major, minor, position). */
  private static int[] sorted(int[] major, int[] minor, int length) {
    int[] order = new int[length];
    for (int i = 0; i < length; i++) {
      order[i] = i;
    }
    IntArrays.quickSort(order, (a, b) -> major[a] != major[b] ? Integer.compare(major[a], major[b])
        : minor[a] != minor[b] ? Integer.compare(minor[a], minor[b]) : Integer.compare(a, b));
    return order;
  }

  private static void prefixSum(long[] offsets) {
    for (int i = 1; i < offsets.length; i++) {
      offsets[i] += offsets[i - 1];
    }
  }

  long outDegree(int v) {
    return begin[v + 1] - begin[v];
  }

  long inDegree(int v) {
    return rBegin[v + 1] - rBegin[v];
  }

  long edgeId(long position) {
    return position < 0 || edgeIds == null ? position : edgeIds[(int) position];
  }

  boolean hasEdgeTo(int source, int destination) {
    int low = (int) begin[source];
    int high = (int) begin[source + 1] - 1;
    while (low <= high) {
      int mid = (low + high) >>> 1;
      if (nodeIdx[mid] < destination) {
        low = mid + 1;
      } else if (nodeIdx[mid] > destination) {
        high = mid - 1;
      } else {
        return true;
      }
    }
    return false;
  }
}
