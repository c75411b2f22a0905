// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.util.arrays;

public interface LongArray {
  long get(long index);
}
