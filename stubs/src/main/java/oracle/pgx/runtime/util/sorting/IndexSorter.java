// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.util.sorting;

import it.unimi.dsi.fastutil.ints.IntArrays;
import it.unimi.dsi.fastutil.ints.IntComparator;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.property.impl.LongProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeIntArray;

/**
 * Orders vertex indices by the values of a vertex property.
 */
public final class IndexSorter {
  public enum Ordering {
    ASCENDING,
    DESCENDING
  }

  private IndexSorter() {
  }

  /**
   * Every index of the property, ordered by its value; equal values keep their index order. The flag does not
   * change the result here: the order is always stable. The caller closes the array.
   */
  public static IntArray createIntIndex(DoubleProperty property, Ordering ordering, boolean stable,
      DataStructureFactory factory) {
    return sort(property.size(), (a, b) -> Double.compare(property.get(a), property.get(b)), ordering, factory);
  }

  public static IntArray createIntIndex(LongProperty property, Ordering ordering, boolean stable,
      DataStructureFactory factory) {
    return sort(property.size(), (a, b) -> Long.compare(property.get(a), property.get(b)), ordering, factory);
  }

  private static IntArray sort(long size, IntComparator byValue, Ordering ordering, DataStructureFactory factory) {
    int[] indices = new int[Math.toIntExact(size)];
    for (int i = 0; i < indices.length; i++) {
      indices[i] = i;
    }
    IntArrays.mergeSort(indices, ordering == Ordering.ASCENDING ? byValue : (a, b) -> byValue.compare(b, a));
    UnsafeIntArray index = factory.allocateIntArray(size);
    for (int i = 0; i < indices.length; i++) {
      index.set(i, indices[i]);
    }
    return index;
  }
}
