// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.util.arrays.unsafe;

import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.IntArray;

public class UnsafeIntArray extends UnsafeArray implements IntArray {
  public UnsafeIntArray(long length) {
    super(length, UnsafeUtils.SIZE_OF_Int);
  }

  @Override
  public int get(long index) {
    return UNSAFE.getInt(null, getAddressOf(index));
  }

  public void set(long index, int value) {
    UNSAFE.putInt(null, getAddressOf(index), value);
  }

  public void atomicAdd(long index, int value) {
    UNSAFE.getAndAddInt(null, getAddressOf(index), value);
  }
}
