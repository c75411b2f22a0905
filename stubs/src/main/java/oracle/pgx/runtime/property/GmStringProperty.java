// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.property;

import oracle.pgx.common.util.MemoryResource;

public class GmStringProperty implements MemoryResource {
  private final String[] values;

  public GmStringProperty(long size) {
    this.values = new String[(int) size];
  }

  public String get(long index) {
    return values[(int) index];
  }

  public void set(long index, String value) {
    values[(int) index] = value;
  }

  public long size() {
    return values.length;
  }

  @Override
  public void close() {
  }
}
