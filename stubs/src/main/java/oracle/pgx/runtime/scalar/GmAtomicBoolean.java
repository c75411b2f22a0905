// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.scalar;

import java.util.concurrent.atomic.AtomicBoolean;

public class GmAtomicBoolean {
  private final AtomicBoolean value;

  public GmAtomicBoolean(boolean value) {
    this.value = new AtomicBoolean(value);
  }

  public boolean get() {
    return value.get();
  }

  public void set(boolean newValue) {
    value.set(newValue);
  }

  public void atomicOr(boolean other) {
    if (other) {
      value.set(true);
    }
  }

  public void atomicAnd(boolean other) {
    if (!other) {
      value.set(false);
    }
  }
}
