// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.map;

import java.util.Set;

/**
 * A map that a procedure takes as an argument. get returns the map's default value for an absent key.
 */
public interface GmMap<K, V> {
  V get(K key);

  void put(K key, V value);

  /** The keys, through which the host prints the map. */
  Set<K> keySet();
}
