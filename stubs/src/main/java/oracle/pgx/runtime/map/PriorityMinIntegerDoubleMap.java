// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.map;

/**
 * A map of int keys to double values that finds the key of the smallest value; on a tie, the smallest key.
 */
public class PriorityMinIntegerDoubleMap extends PriorityIntegerDoubleMap {
  /** defaultValue is what get returns for an absent key, defaultKey what getMinKey returns on an empty map. */
  public PriorityMinIntegerDoubleMap(int defaultKey, double defaultValue) {
    super(defaultKey, defaultValue, false);
  }

  public double get(int key) {
    return value(key);
  }

  public boolean hasKey(int key) {
    return contains(key);
  }

  public int getMinKey() {
    return firstKey();
  }

  public double getMinValue() {
    return firstValue();
  }

  /** Removes the entry of getMinKey(). */
  public void removeMin() {
    removeFirst();
  }
}
