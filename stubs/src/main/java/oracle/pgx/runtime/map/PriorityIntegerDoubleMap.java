// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.ints.Int2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntComparator;
import it.unimi.dsi.fastutil.ints.IntRBTreeSet;

/**
 * A map of int keys to double values kept in value order: a hash map of the values and a tree of the keys
 * sorted by value, then by key, so that the first key is the one of the smallest (or largest) value, and
 * the smallest such key on a tie.
 */
abstract class PriorityIntegerDoubleMap {
  private final Int2DoubleOpenHashMap values = new Int2DoubleOpenHashMap();
  private final IntRBTreeSet order;
  private final int defaultKey;

  /** defaultValue is what get returns for an absent key, defaultKey the first key of an empty map. */
  PriorityIntegerDoubleMap(int defaultKey, double defaultValue, boolean largestFirst) {
    this.defaultKey = defaultKey;
    values.defaultReturnValue(defaultValue);
    int sign = largestFirst ? -1 : 1;
    IntComparator byValueThenKey = (a, b) -> {
      int byValue = sign * Double.compare(values.get(a), values.get(b));
      return byValue != 0 ? byValue : Integer.compare(a, b);
    };
    order = new IntRBTreeSet(byValueThenKey);
  }

  /** Inserts the key or changes its value. */
  public synchronized void put(int key, double value) {
    order.remove(key);
    values.put(key, value);
    order.add(key);
  }

  public synchronized int size() {
    return values.size();
  }

  synchronized double value(int key) {
    return values.get(key);
  }

  synchronized boolean contains(int key) {
    return values.containsKey(key);
  }

  synchronized int firstKey() {
    return order.isEmpty() ? defaultKey : order.firstInt();
  }

  synchronized double firstValue() {
    return values.get(firstKey());
  }

  synchronized void removeFirst() {
    if (!order.isEmpty()) {
      int key = order.firstInt();
      order.remove(key);
      values.remove(key);
    }
  }
}
