// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime;

/**
 * The task an algorithm runs for. The algorithms only hand it on.
 */
public class TaskContext {
}
