// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.collection;

import it.unimi.dsi.fastutil.ints.IntIterator;

/**
 * Iterates the vertex indices of a set or sequence.
 */
public interface VertexIterator extends IntIterator {
}
