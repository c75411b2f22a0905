/*
 * Computes a closeness score for every node as the reciprocal of the sum of BFS hop levels from
 * it, using batched BFS so that one traversal serves many roots. Batches of consecutive node ids
 * are spread over threads, and each batch's visitFw counts reached nodes and sums levels per root.
 * A root that does not reach every node, or whose level sum is zero, clears a thread-local flag
 * that is ANDed into the shared connected flag. If any root fails, every score is overwritten with
 * 0 and the call returns false.
 */
package oracle.pgx.algorithms.legacy;

import static oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Double;

import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.bfs.BatchBfs;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.scalar.GmAtomicBoolean;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDoubleArray;

public final class Closeness_centrality extends App {
  public Closeness_centrality() {
    this(null);
  }

  public Closeness_centrality(TaskContext origin) {
    super(origin);
  }

  @Procedure
  public boolean closeness_centrality(GmGraphWithProperties _G_WithProperties, String G_cc_ext)
      throws InterruptedException {
    try {
      GmGraph G = _G_WithProperties.getGraph();
      G.getEdgeIdGetter();
      DoubleProperty G_cc = (DoubleProperty) _G_WithProperties.getVertexPropertyByName(G_cc_ext);
      long G_cc_addr = ((UnsafeDoubleArray) (Object) G_cc.array).getAddressOf(0);
      GmAtomicBoolean connected = new GmAtomicBoolean(false);
      connected.set(true);
      // The batch size is derived from available off-heap memory, the graph and the runtime
      // config; getNumberOfBatches then splits the node ids into that many consecutive ranges, one
      // per loop index.
      long availableMemory5 = getAvailableOffHeapMemory();
      int batchSize4 = BatchBfs.getBatchSize(availableMemory5, G, 0L, 0L, getRuntimeConfig());
      Parallel.foreach(new ThreadPool.ForEachInt(0, BatchBfs.getNumberOfBatches(G, batchSize4), 1) {
        public void doSegment(int s_from, int s_to) throws InterruptedException {
          // Each thread keeps a local flag and merges it into the shared flag with one atomicAnd
          // per segment, instead of once per root.
          boolean connected_prv = false;
          connected_prv = true;
          for (int s = s_from; s < s_to; s++) {
            int batchRoots_start = BatchBfs.getBatchStart(s, batchSize4);
            int batchRoots_end = BatchBfs.getBatchEnd(s, G, batchSize4);
            int batchRoots_length = batchRoots_end - batchRoots_start;
            // Both arrays are indexed by a root's position within the batch; for each reached
            // node, visitFw adds one to that root's count and the node's level to its sum.
            long[] foundNodes = new long[batchSize4];
            long[] levelSum = new long[batchSize4];
            BatchBfs closeness_centralityBfs = new BatchBfs(G, batchSize4,
                getArrayFactory(), false, false, false, getRuntimeConfig()) {
              public final void visitFw(int v, int G_batchIndex, int G_level) throws InterruptedException {
                foundNodes[G_batchIndex] = foundNodes[G_batchIndex] + 1;
                levelSum[G_batchIndex] = levelSum[G_batchIndex] + G_level;
              }

              public final void visitRv(int v, int G_batchIndex, int G_level) throws InterruptedException {
              }

              public final boolean checkNavigator(int v, long v_idx) throws InterruptedException {
                return true;
              }
            };
            addResource(closeness_centralityBfs);
            // Only the first batchRoots_length entries are used, because the last batch can be
            // shorter than batchSize4.
            for (int b = 0; b < batchRoots_length; b++) {
              foundNodes[b] = 0;
            }
            closeness_centralityBfs.prepare(batchRoots_start, batchRoots_end);
            closeness_centralityBfs.doBfsForward();
            for (int batch_i = 0; batch_i < batchRoots_length; batch_i++) {
              // A score is written only for a root that reached every node; for example, hop
              // levels summing to 4 give 1.0 / 4 = 0.25. A zero sum is excluded, so no infinite
              // score is written.
              if ((foundNodes[batch_i] == G.numNodes()) && (levelSum[batch_i] != 0)) {
                UNSAFE.putDouble(null, (G_cc_addr + (batchRoots_start + batch_i) * SIZE_OF_Double), 1.0 / levelSum[batch_i]);
              } else {
                boolean lr1 = false;
                lr1 = true;
                lr1 = false;
                // A root that fails the test gets no score here and turns this thread's flag
                // false.
                connected_prv = connected_prv && lr1;
              }
            }
            closeness_centralityBfs.close();
          }
          // Once any thread contributes false, the shared flag stays false for the rest of the
          // run.
          connected.atomicAnd(connected_prv);
          checkCancellation();
        }
      });
      // Scores are kept only when every root reached every node; otherwise the second pass resets
      // them all to 0.
      if (connected.get()) {
        return true;
      } else {
        Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
          public void doSegment(int t0_from, int t0_to) throws InterruptedException {
            for (int t0 = t0_from; t0 < t0_to; t0++) {
              UNSAFE.putDouble(null, (G_cc_addr + t0 * SIZE_OF_Double), 0.0);
            }
            checkCancellation();
          }
        });
        return false;
      }
    } finally {
      cleanup();
    }
  }

  /**
   * Only the score property name at index 1 is written by the procedure.
   */
  public boolean isOutArg(String procedureName, int argIndex) {
    if (procedureName == null) {
      throw new NullPointerException("procedureName must not be null");
    }
    switch (procedureName) {
      case "closeness_centrality":
        switch (argIndex) {
          case 0:
            return false;
          case 1:
            return true;
          default:
            throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
        }
      default:
        throw new IllegalArgumentException("unknown procedure name: " + procedureName);
    }
  }
}
