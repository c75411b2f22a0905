// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntSet;

/**
 * A hash map of int keys to int values, which the host passes where a procedure takes one.
 */
public class SimpleIntegerIntegerMap implements IntegerIntegerMap {
  private final Int2IntOpenHashMap map = new Int2IntOpenHashMap();

  /** defaultValue is what get returns for an absent key; this map has no use for a default key. */
  public SimpleIntegerIntegerMap(int defaultKey, int defaultValue) {
    map.defaultReturnValue(defaultValue);
  }

  @Override
  public synchronized int get(int key) {
    return map.get(key);
  }

  @Override
  public synchronized void put(int key, int value) {
    map.put(key, value);
  }

  @Override
  public synchronized IntSet keySet() {
    return map.keySet();
  }
}
