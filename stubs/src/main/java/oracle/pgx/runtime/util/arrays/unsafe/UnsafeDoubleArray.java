// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.util.arrays.unsafe;

import oracle.pgx.runtime.util.UnsafeUtils;

public class UnsafeDoubleArray extends UnsafeArray {
  public UnsafeDoubleArray(long length) {
    super(length, UnsafeUtils.SIZE_OF_Double);
  }

  public double get(long index) {
    return UNSAFE.getDouble(null, getAddressOf(index));
  }

  public void set(long index, double value) {
    UNSAFE.putDouble(null, getAddressOf(index), value);
  }
}
