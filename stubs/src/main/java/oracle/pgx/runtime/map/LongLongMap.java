// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.longs.LongSet;

/**
 * A map of long keys to long values.
 */
public interface LongLongMap extends GmMap<Long, Long> {
  long get(long key);

  void put(long key, long value);

  boolean hasKey(long key);

  void remove(long key);

  void clear();

  long size();

  /** The key of the largest value (the smallest such key on a tie); the default key if the map is empty. */
  long getMaxKey();

  /** Adds the other map's entries into this one, summing the values of equal keys. */
  void mergeUsingSum(LongLongMap other);

  @Override
  LongSet keySet();

  @Override
  default Long get(Long key) {
    return get(key.longValue());
  }

  @Override
  default void put(Long key, Long value) {
    put(key.longValue(), value.longValue());
  }
}
