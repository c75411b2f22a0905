// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.property.impl;

import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeBooleanArray;

public class BooleanProperty implements MemoryResource {
  public final UnsafeBooleanArray array;

  public BooleanProperty(UnsafeBooleanArray array) {
    this.array = array;
  }

  public boolean get(long index) {
    return array.get(index);
  }

  public void set(long index, boolean value) {
    array.set(index, value);
  }

  public long size() {
    return array.length();
  }

  @Override
  public void close() {
    array.close();
  }
}
