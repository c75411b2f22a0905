// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.util.arrays.unsafe;

import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.LongArray;

public class UnsafeLongArray extends UnsafeArray implements LongArray {
  public UnsafeLongArray(long length) {
    super(length, UnsafeUtils.SIZE_OF_Long);
  }

  @Override
  public long get(long index) {
    return UNSAFE.getLong(null, getAddressOf(index));
  }

  public void set(long index, long value) {
    UNSAFE.putLong(null, getAddressOf(index), value);
  }
}
