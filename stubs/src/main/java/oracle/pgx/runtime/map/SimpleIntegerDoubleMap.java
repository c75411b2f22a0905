// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.ints.Int2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntSet;

/**
 * A hash map of int keys to double values; safe to use from several threads.
 */
public class SimpleIntegerDoubleMap implements IntegerDoubleMap {
  private final Int2DoubleOpenHashMap map = new Int2DoubleOpenHashMap();

  /** defaultValue is what get returns for an absent key; this map has no use for a default key. */
  public SimpleIntegerDoubleMap(int defaultKey, double defaultValue) {
    map.defaultReturnValue(defaultValue);
  }

  @Override
  public synchronized double get(int key) {
    return map.get(key);
  }

  @Override
  public synchronized void put(int key, double value) {
    map.put(key, value);
  }

  @Override
  public synchronized void clear() {
    map.clear();
  }

  @Override
  public synchronized IntSet keySet() {
    return map.keySet();
  }
}
