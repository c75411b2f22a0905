// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.scalar;

import java.util.concurrent.atomic.AtomicLong;

public class GmAtomicLong {
  private final AtomicLong value;

  public GmAtomicLong(long value) {
    this.value = new AtomicLong(value);
  }

  public long get() {
    return value.get();
  }

  public void set(long newValue) {
    value.set(newValue);
  }

  public void atomicAdd(long delta) {
    value.addAndGet(delta);
  }
}
