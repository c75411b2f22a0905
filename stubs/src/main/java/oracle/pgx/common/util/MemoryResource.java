// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.common.util;

/**
 * Something that holds memory until it is closed. Closing twice must be harmless.
 */
public interface MemoryResource {
  void close();
}
