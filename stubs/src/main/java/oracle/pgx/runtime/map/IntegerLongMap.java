// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.ints.IntSet;

/**
 * A map of int keys to long values.
 */
public interface IntegerLongMap extends GmMap<Integer, Long> {
  long get(int key);

  void put(int key, long value);

  /** Adds the other map's entries into this one, summing the values of equal keys. */
  void mergeUsingSum(IntegerLongMap other);

  @Override
  IntSet keySet();

  @Override
  default Long get(Integer key) {
    return get(key.intValue());
  }

  @Override
  default void put(Integer key, Long value) {
    put(key.intValue(), value.longValue());
  }
}
