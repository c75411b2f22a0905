// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.property;

import java.util.Set;

/**
 * A set-valued property; here the labels of a vertex table, the same set for each of its vertices.
 */
public class GmSetProperty<T> {
  private final Set<T> values;

  public GmSetProperty(Set<T> values) {
    this.values = values;
  }

  public Set<T> get(long index) {
    return values;
  }
}
