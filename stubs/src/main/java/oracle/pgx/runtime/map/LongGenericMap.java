// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.map;

import java.util.function.Supplier;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongSet;

/**
 * A hash map of long keys to objects; get creates, stores and returns a new value for an absent key.
 */
public class LongGenericMap<V> {
  private final Long2ObjectOpenHashMap<V> map = new Long2ObjectOpenHashMap<>();
  private final Supplier<V> newValue;

  /** newValue makes the value of each key read before it was stored; this map has no use for a default key. */
  public LongGenericMap(long defaultKey, Supplier<V> newValue) {
    this.newValue = newValue;
  }

  public synchronized V get(long key) {
    V value = map.get(key);
    if (value == null) {
      value = newValue.get();
      map.put(key, value);
    }
    return value;
  }

  public synchronized LongSet keySet() {
    return map.keySet();
  }
}
