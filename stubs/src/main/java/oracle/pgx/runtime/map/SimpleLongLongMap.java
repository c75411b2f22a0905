// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongSet;

/**
 * A hash map of long keys to long values; safe to use from several threads.
 */
public class SimpleLongLongMap implements LongLongMap {
  private final Long2LongOpenHashMap map = new Long2LongOpenHashMap();
  private final long defaultKey;

  /** defaultValue is what get returns for an absent key, defaultKey what getMaxKey returns on an empty map. */
  public SimpleLongLongMap(long defaultKey, long defaultValue) {
    this.defaultKey = defaultKey;
    map.defaultReturnValue(defaultValue);
  }

  @Override
  public synchronized long get(long key) {
    return map.get(key);
  }

  @Override
  public synchronized void put(long key, long value) {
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

  @Override
  public synchronized void clear() {
    map.clear();
  }

  @Override
  public synchronized long size() {
    return map.size();
  }

  @Override
  public synchronized long getMaxKey() {
    long maxKey = defaultKey;
    long max = 0;
    boolean first = true;
    for (Long2LongMap.Entry entry : map.long2LongEntrySet()) {
      long key = entry.getLongKey();
      long value = entry.getLongValue();
      if (first || value > max || (value == max && key < maxKey)) {
        maxKey = key;
        max = value;
        first = false;
      }
    }
    return maxKey;
  }

  @Override
  public synchronized void mergeUsingSum(LongLongMap other) {
    for (long key : other.keySet()) {
      map.addTo(key, other.get(key));
    }
  }

  @Override
  public synchronized LongSet keySet() {
    return map.keySet();
  }
}
