// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.util.vectors;

import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDoubleArray;

/**
 * A vertex property holding a vector of vectorLength doubles per vertex, zero-filled, in one block of native
 * memory: vertex n's vector starts n * vectorLength doubles past getAddress().
 */
public class DoubleVectProperty implements MemoryResource {
  private final UnsafeDoubleArray array;
  private final long size;
  private final int vectorLength;

  public DoubleVectProperty(long size, int vectorLength) {
    this.array = new UnsafeDoubleArray(size * vectorLength);
    this.size = size;
    this.vectorLength = vectorLength;
  }

  /** The address of vertex n's vector, for DoubleVectors. */
  public long get(long n) {
    return array.getAddressOf(n * vectorLength);
  }

  public long getAddress() {
    return array.getAddressOf(0);
  }

  /** The number of vectors. */
  public long size() {
    return size;
  }

  public int getVectorLength() {
    return vectorLength;
  }

  @Override
  public void close() {
    array.close();
  }
}
