// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.collection.set;

import oracle.pgx.runtime.collection.VertexIterator;

/**
 * A set of vertex indices.
 */
public interface VertexSet {
  void add(int vertex);

  void remove(int vertex);

  void clear();

  long size();

  VertexIterator iterator();

  /** A copy that changes independently of this set. */
  VertexSet clone();
}
