// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.util;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Raw off-heap memory. Addresses are absolute, so they are read and written with a null base object.
 */
public final class UnsafeUtils {
  public static final long SIZE_OF_Boolean = 1;
  public static final long SIZE_OF_Byte = 1;
  public static final long SIZE_OF_Int = 4;
  public static final long SIZE_OF_Long = 8;
  public static final long SIZE_OF_Double = 8;

  private static final Unsafe UNSAFE;

  static {
    try {
      Field field = Unsafe.class.getDeclaredField("theUnsafe");
      field.setAccessible(true);
      UNSAFE = (Unsafe) field.get(null);
    } catch (ReflectiveOperationException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  private UnsafeUtils() {
  }

  public static Unsafe getUnsafe() {
    return UNSAFE;
  }

  /**
   * Allocates a block of at least one byte; with zero set, the block is filled with zeros.
   */
  public static long allocateMemory(long bytes, boolean zero) {
    long size = Math.max(bytes, 1);
    long address = UNSAFE.allocateMemory(size);
    if (zero) {
      UNSAFE.setMemory(address, size, (byte) 0);
    }
    return address;
  }

  public static void freeMemory(long address, long bytes) {
    UNSAFE.freeMemory(address);
  }
}
