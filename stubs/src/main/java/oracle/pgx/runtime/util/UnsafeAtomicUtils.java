// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.util;

import sun.misc.Unsafe;

/**
 * Atomic read-modify-write on raw addresses.
 */
public final class UnsafeAtomicUtils {
  private static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();

  private UnsafeAtomicUtils() {
  }

  public static void atomicAdd(long address, double value) {
    long old;
    do {
      old = UNSAFE.getLongVolatile(null, address);
    } while (!UNSAFE.compareAndSwapLong(null, address, old,
        Double.doubleToRawLongBits(Double.longBitsToDouble(old) + value)));
  }
}
