// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.map;

/**
 * A map of int keys to double values that finds the key of the largest value; on a tie, the smallest key.
 */
public class PriorityMaxIntegerDoubleMap extends PriorityIntegerDoubleMap {
  /** defaultValue is what get returns for an absent key, defaultKey what getMaxKey returns on an empty map. */
  public PriorityMaxIntegerDoubleMap(int defaultKey, double defaultValue) {
    super(defaultKey, defaultValue, true);
  }

  public int getMaxKey() {
    return firstKey();
  }

  /** Removes the entry of getMaxKey(). */
  public void removeMax() {
    removeFirst();
  }
}
