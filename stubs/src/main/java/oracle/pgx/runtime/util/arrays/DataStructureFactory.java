// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.util.arrays;

import oracle.pgx.runtime.util.arrays.unsafe.UnsafeBooleanArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDoubleArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeIntArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeLongArray;

/**
 * Allocates zero-filled off-heap arrays.
 */
public class DataStructureFactory {
  public UnsafeBooleanArray allocateBooleanArray(long length) {
    return new UnsafeBooleanArray(length);
  }

  public UnsafeDoubleArray allocateDoubleArray(long length) {
    return new UnsafeDoubleArray(length);
  }

  public UnsafeIntArray allocateIntArray(long length) {
    return new UnsafeIntArray(length);
  }

  public UnsafeLongArray allocateLongArray(long length) {
    return new UnsafeLongArray(length);
  }
}
