// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.collection.sequence;

/**
 * A vertex sequence used at both ends.
 */
public class VertexArrayDeque extends VertexSequence {
}
