// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.util.vectors;

import oracle.pgx.runtime.util.UnsafeUtils;
import sun.misc.Unsafe;

/**
 * Vectors of doubles in native memory, handled by their raw address: component i lies i doubles past it.
 */
public final class DoubleVectors {
  private static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();

  private DoubleVectors() {
  }

  /** A new zero-filled vector of length doubles; destroyVector frees it. */
  public static long createVector(int length) {
    return UnsafeUtils.allocateMemory(length * UnsafeUtils.SIZE_OF_Double, true);
  }

  public static void destroyVector(long address, int length) {
    UnsafeUtils.freeMemory(address, length * UnsafeUtils.SIZE_OF_Double);
  }

  public static double getValue(long address, int i) {
    return UNSAFE.getDouble(null, address + i * UnsafeUtils.SIZE_OF_Double);
  }

  public static void setValue(long address, int i, double value) {
    UNSAFE.putDouble(null, address + i * UnsafeUtils.SIZE_OF_Double, value);
  }

  /** The sum of a[i] * b[i] over the first length components. */
  public static double innerProduct(long a, long b, int length) {
    double sum = 0;
    for (int i = 0; i < length; i++) {
      sum += getValue(a, i) * getValue(b, i);
    }
    return sum;
  }
}
