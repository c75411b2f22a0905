// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.collection.sequence;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;

/**
 * A sequence of edges, held as adjacency positions; GmGraph.getEdgeIdGetter() maps them to edge ids.
 */
public class EdgeSequence {
  private final LongArrayList edges = new LongArrayList();

  public void pushFront(long edge) {
    edges.add(0, edge);
  }

  public long size() {
    return edges.size();
  }

  public LongIterator iterator() {
    return edges.iterator();
  }
}
