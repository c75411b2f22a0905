// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.ints.IntSet;

/**
 * A map of int keys to double values.
 */
public interface IntegerDoubleMap extends GmMap<Integer, Double> {
  double get(int key);

  void put(int key, double value);

  void clear();

  @Override
  IntSet keySet();

  @Override
  default Double get(Integer key) {
    return get(key.intValue());
  }

  @Override
  default void put(Integer key, Double value) {
    put(key.intValue(), value.doubleValue());
  }
}
