// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.property.impl;

import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeIntArray;

public class IntegerProperty implements MemoryResource {
  public final UnsafeIntArray array;

  public IntegerProperty(UnsafeIntArray array) {
    this.array = array;
  }

  public int get(long index) {
    return array.get(index);
  }

  public void set(long index, int value) {
    array.set(index, value);
  }

  public void atomicAdd(long index, int value) {
    array.atomicAdd(index, value);
  }

  public long size() {
    return array.length();
  }

  @Override
  public void close() {
    array.close();
  }
}
