// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.collection.sequence;

/**
 * A vertex sequence used mostly at its back.
 */
public class VertexArrayList extends VertexSequence {
}
