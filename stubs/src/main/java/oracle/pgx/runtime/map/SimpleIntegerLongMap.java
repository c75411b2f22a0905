// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntSet;

/**
 * A hash map of int keys to long values; safe to use from several threads.
 */
public class SimpleIntegerLongMap implements IntegerLongMap {
  private final Int2LongOpenHashMap map = new Int2LongOpenHashMap();

  /** defaultValue is what get returns for an absent key; this map has no use for a default key. */
  public SimpleIntegerLongMap(int defaultKey, long defaultValue) {
    map.defaultReturnValue(defaultValue);
  }

  @Override
  public synchronized long get(int key) {
    return map.get(key);
  }

  @Override
  public synchronized void put(int key, long value) {
    map.put(key, value);
  }

  @Override
  public synchronized void mergeUsingSum(IntegerLongMap other) {
    for (int key : other.keySet()) {
      map.addTo(key, other.get(key));
    }
  }

  @Override
  public synchronized IntSet keySet() {
    return map.keySet();
  }
}
