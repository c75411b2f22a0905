// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime;

import java.util.concurrent.atomic.AtomicIntegerArray;

import oracle.pgx.runtime.collection.set.VertexSet;

/**
 * The loop bodies that Parallel.foreach runs in segments.
 */
public final class ThreadPool {
  private static final int LOCK_STRIPES = 1 << 12;

  private ThreadPool() {
  }

  /**
   * A loop over the ints [from, to). doSegment is called on this object for disjoint sub-ranges that cover
   * the range, each at most taskLen long when taskLen is set.
   */
  public abstract static class ForEachInt {
    public int from;
    public int to;
    private long taskLen;
    private volatile AtomicIntegerArray locks;

    public ForEachInt() {
    }

    public ForEachInt(int to) {
      this(0, to, 0);
    }

    public ForEachInt(int from, int to, int taskLen) {
      this.from = from;
      this.to = to;
      this.taskLen = taskLen;
    }

    protected void setTaskLen(long taskLen) {
      this.taskLen = taskLen;
    }

    long getTaskLen() {
      return taskLen;
    }

    public abstract void doSegment(int from, int to) throws InterruptedException;

    protected void initSpinlocks() {
      if (locks == null) {
        synchronized (this) {
          if (locks == null) {
            locks = new AtomicIntegerArray(LOCK_STRIPES);
          }
        }
      }
    }

    /** Takes the lock of vertex v if no other thread holds it; vertices share LOCK_STRIPES locks. */
    protected boolean tryAcquireSpinLockFor(int v) {
      return locks.compareAndSet(v & (LOCK_STRIPES - 1), 0, 1);
    }

    protected void releaseSpinLockFor(int v) {
      locks.set(v & (LOCK_STRIPES - 1), 0);
    }
  }

  /**
   * A loop over the longs [from, to), as ForEachInt.
   */
  public abstract static class ForEachLong {
    public long from;
    public long to;

    public ForEachLong() {
    }

    public ForEachLong(long to) {
      this.to = to;
    }

    public abstract void doSegment(long from, long to) throws InterruptedException;
  }

  /**
   * A loop over the elements of a vertex set: processElement is called on this object once for each
   * element.
   */
  public abstract static class ForEachIntElement {
    private final VertexSet set;

    public ForEachIntElement(VertexSet set) {
      this.set = set;
    }

    VertexSet getSet() {
      return set;
    }

    public abstract void processElement(int element) throws InterruptedException;
  }
}
