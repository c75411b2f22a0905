// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.commonneighbor;

import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.GmGraph;

/**
 * A common-neighbour iterator that finds its place in the adjacency lists through the shared
 * SegmentIndexStore; it reports what SimpleCommonNeighborIterator reports. One iterator serves one thread.
 */
public class IndexedCommonNeighborIterator extends SimpleCommonNeighborIterator {
  private final SegmentIndexStore store;

  public IndexedCommonNeighborIterator(GmGraph graph, SegmentIndexStore store, CommonNeighborContext context,
      RuntimeConfig config) {
    super(graph, context, config);
    this.store = store;
  }

  @Override
  long seek(int v, long from, int value) {
    return store.seek(v, from, value);
  }
}
