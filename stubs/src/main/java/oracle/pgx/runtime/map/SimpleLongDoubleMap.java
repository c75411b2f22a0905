// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.longs.Long2DoubleMap;
import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongSet;

/**
 * A hash map of long keys to double values; safe to use from several threads.
 */
public class SimpleLongDoubleMap implements LongDoubleMap {
  private final Long2DoubleOpenHashMap map = new Long2DoubleOpenHashMap();
  private final long defaultKey;

  /** defaultValue is what get returns for an absent key, defaultKey what getMinKey returns on an empty map. */
  public SimpleLongDoubleMap(long defaultKey, double defaultValue) {
    this.defaultKey = defaultKey;
    map.defaultReturnValue(defaultValue);
  }

  @Override
  public synchronized double get(long key) {
    return map.get(key);
  }

  @Override
  public synchronized void put(long key, double value) {
    map.put(key, value);
  }

  @Override
  public synchronized boolean hasKey(long key) {
    return map.containsKey(key);
  }

  @Override
  public synchronized void remove(long key) {
    map.remove(key);
  }

  public synchronized void clear() {
    map.clear();
  }

  @Override
  public synchronized long size() {
    return map.size();
  }

  @Override
  public synchronized long getMinKey() {
    long minKey = defaultKey;
    double min = 0;
    boolean first = true;
    for (Long2DoubleMap.Entry entry : map.long2DoubleEntrySet()) {
      long key = entry.getLongKey();
      int byValue = Double.compare(entry.getDoubleValue(), min);
      if (first || byValue < 0 || (byValue == 0 && key < minKey)) {
        minKey = key;
        min = entry.getDoubleValue();
        first = false;
      }
    }
    return minKey;
  }

  @Override
  public synchronized LongSet keySet() {
    return map.keySet();
  }
}
