// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.util.arrays.unsafe;

import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.util.UnsafeUtils;
import sun.misc.Unsafe;

/**
 * One contiguous, zero-filled block of native memory holding length elements of one size. The address stays
 * fixed until close(), which frees the block once.
 */
public abstract class UnsafeArray implements MemoryResource {
  protected static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();

  private final long address;
  private final long length;
  private final long elementSize;
  private boolean allocated = true;

  protected UnsafeArray(long length, long elementSize) {
    this.length = length;
    this.elementSize = elementSize;
    this.address = UnsafeUtils.allocateMemory(length * elementSize, true);
  }

  public long getAddressOf(long index) {
    return address + index * elementSize;
  }

  public long length() {
    return length;
  }

  @Override
  public synchronized void close() {
    if (allocated) {
      UnsafeUtils.freeMemory(address, length * elementSize);
      allocated = false;
    }
  }
}
