// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.ints.IntSet;

/**
 * A map of int keys to int values.
 */
public interface IntegerIntegerMap extends GmMap<Integer, Integer> {
  int get(int key);

  void put(int key, int value);

  @Override
  IntSet keySet();

  @Override
  default Integer get(Integer key) {
    return get(key.intValue());
  }

  @Override
  default void put(Integer key, Integer value) {
    put(key.intValue(), value.intValue());
  }
}
