// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveAction;
import java.util.concurrent.atomic.AtomicReference;

import oracle.pgx.runtime.collection.VertexIterator;

/**
 * Runs loop bodies in segments on a pool of threads and returns when every segment is done. A segment's
 * exception is thrown again to the caller once all segments have ended.
 */
public final class Parallel {
  private static final int SEGMENTS_PER_THREAD = 4;
  private static final ForkJoinPool POOL = new ForkJoinPool(Runtime.getRuntime().availableProcessors());
  private static volatile boolean sequential;

  private Parallel() {
  }

  /** With true, every loop runs its segments one after another on the calling thread. */
  public static void setSequential(boolean runSequentially) {
    sequential = runSequentially;
  }

  public static void foreach(ThreadPool.ForEachInt loop) throws InterruptedException {
    run(loop.from, loop.to, loop.getTaskLen(), (from, to) -> loop.doSegment((int) from, (int) to));
  }

  public static void foreach(ThreadPool.ForEachLong loop) throws InterruptedException {
    run(loop.from, loop.to, 0, loop::doSegment);
  }

  /** Takes the set's elements as they are now and processes them in segments. */
  public static void foreach(ThreadPool.ForEachIntElement loop) throws InterruptedException {
    int[] elements = new int[Math.toIntExact(loop.getSet().size())];
    VertexIterator iterator = loop.getSet().iterator();
    for (int i = 0; i < elements.length; i++) {
      elements[i] = iterator.nextInt();
    }
    run(0, elements.length, 0, (from, to) -> {
      for (long i = from; i < to; i++) {
        loop.processElement(elements[(int) i]);
      }
    });
  }

  interface Segment {
    void run(long from, long to) throws InterruptedException;
  }

  static void run(long from, long to, long taskLen, Segment body) throws InterruptedException {
    if (to <= from) {
      return;
    }
    long length = to - from;
    long grain = taskLen > 0 ? taskLen
        : sequential ? length : Math.max(1, -Math.floorDiv(-length, POOL.getParallelism() * SEGMENTS_PER_THREAD));
    if (sequential || grain >= length) {
      for (long start = from; start < to; start += grain) {
        body.run(start, Math.min(start + grain, to));
      }
      return;
    }
    AtomicReference<Throwable> failure = new AtomicReference<>();
    List<RecursiveAction> segments = new ArrayList<>();
    for (long start = from; start < to; start += grain) {
      long segmentFrom = start;
      long segmentTo = Math.min(start + grain, to);
      segments.add(new RecursiveAction() {
        @Override
        protected void compute() {
          try {
            body.run(segmentFrom, segmentTo);
          } catch (Throwable t) {
            failure.compareAndSet(null, t);
          }
        }
      });
    }
    if (ForkJoinTask.getPool() == POOL) {
      ForkJoinTask.invokeAll(segments);
    } else {
      POOL.invoke(new RecursiveAction() {
        @Override
        protected void compute() {
          invokeAll(segments);
        }
      });
    }
    Throwable t = failure.get();
    if (t instanceof InterruptedException) {
      throw (InterruptedException) t;
    } else if (t instanceof RuntimeException) {
      throw (RuntimeException) t;
    } else if (t instanceof Error) {
      throw (Error) t;
    }
  }
}
