// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.commonneighbor;

/**
 * Receives the common out-neighbours that a common-neighbour iterator finds.
 */
public interface CommonNeighborContext {
  /** A common neighbour alone; the iterators here report through nextFull only. */
  void next(int commonNeighbor);

  /**
   * A common neighbour, with the forward positions of the edges from the source and from the destination
   * to it.
   */
  void nextFull(int commonNeighbor, long srcNeighborIdx, long destNeighborIdx);
}
