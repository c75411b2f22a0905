// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.longs.LongSet;

/**
 * A map of long keys to double values.
 */
public interface LongDoubleMap extends GmMap<Long, Double> {
  double get(long key);

  void put(long key, double value);

  boolean hasKey(long key);

  void remove(long key);

  long size();

  /** The key of the smallest value (the smallest such key on a tie); the default key if the map is empty. */
  long getMinKey();

  @Override
  LongSet keySet();

  @Override
  default Double get(Long key) {
    return get(key.longValue());
  }

  @Override
  default void put(Long key, Double value) {
    put(key.longValue(), value.doubleValue());
  }
}
