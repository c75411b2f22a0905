// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.property;

/**
 * A set-valued property. The algorithms only keep a vertex table's label set and never read it.
 */
public class GmSetProperty<T> {
}
