// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.util.arrays;

import oracle.pgx.common.util.MemoryResource;

public interface IntArray extends MemoryResource {
  int get(long index);

  long length();
}
