// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.scalar;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A double shared by parallel segments; atomicAdd is an atomic read-modify-write.
 */
public class GmAtomicDouble {
  private final AtomicLong bits = new AtomicLong();

  public GmAtomicDouble(double value) {
    set(value);
  }

  public double get() {
    return Double.longBitsToDouble(bits.get());
  }

  public void set(double value) {
    bits.set(Double.doubleToRawLongBits(value));
  }

  public void atomicAdd(double value) {
    bits.accumulateAndGet(0, (old, ignored) -> Double.doubleToRawLongBits(Double.longBitsToDouble(old) + value));
  }
}
