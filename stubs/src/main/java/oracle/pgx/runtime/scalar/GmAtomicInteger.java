// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.scalar;

import java.util.concurrent.atomic.AtomicInteger;

public class GmAtomicInteger {
  private final AtomicInteger value;

  public GmAtomicInteger(int value) {
    this.value = new AtomicInteger(value);
  }

  public int get() {
    return value.get();
  }

  public void set(int newValue) {
    value.set(newValue);
  }

  public void atomicAdd(int delta) {
    value.addAndGet(delta);
  }

  public void atomicMin(int other) {
    value.accumulateAndGet(other, Math::min);
  }

  public void atomicMax(int other) {
    value.accumulateAndGet(other, Math::max);
  }
}
