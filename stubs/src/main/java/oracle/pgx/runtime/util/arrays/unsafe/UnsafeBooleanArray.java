// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.util.arrays.unsafe;

import oracle.pgx.runtime.util.UnsafeUtils;

public class UnsafeBooleanArray extends UnsafeArray {
  public UnsafeBooleanArray(long length) {
    super(length, UnsafeUtils.SIZE_OF_Boolean);
  }

  public boolean get(long index) {
    return UNSAFE.getBoolean(null, getAddressOf(index));
  }

  public void set(long index, boolean value) {
    UNSAFE.putBoolean(null, getAddressOf(index), value);
  }
}
