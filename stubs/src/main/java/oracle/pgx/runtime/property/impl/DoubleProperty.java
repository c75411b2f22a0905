// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.property.impl;

import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.util.UnsafeAtomicUtils;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDoubleArray;

public class DoubleProperty implements MemoryResource {
  public final UnsafeDoubleArray array;

  public DoubleProperty(UnsafeDoubleArray array) {
    this.array = array;
  }

  public double get(long index) {
    return array.get(index);
  }

  public void set(long index, double value) {
    array.set(index, value);
  }

  public void atomicAdd(long index, double value) {
    UnsafeAtomicUtils.atomicAdd(array.getAddressOf(index), value);
  }

  public long size() {
    return array.length();
  }

  @Override
  public void close() {
    array.close();
  }
}
