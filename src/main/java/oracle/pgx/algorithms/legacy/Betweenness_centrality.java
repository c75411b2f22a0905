/*
 * Computes betweenness centrality for every node by running a BFS from each root and accumulating
 * shortest-path dependencies, grouping roots into batches that run in parallel. Each batch owns an
 * off-heap CombinedSigmaDelta buffer holding, for every root lane and node, the number of shortest
 * paths from the root (sigma) and the root's dependency on the node (delta). A forward BFS fills
 * sigma level by level from upper neighbours. A reverse BFS then fills delta from lower neighbours
 * and adds each non-root node's delta into the shared bc property with an atomic add. isOutArg
 * marks the bc property name as the only output argument.
 */
package oracle.pgx.algorithms.legacy;

import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.bfs.BatchBfs;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDoubleArray;

import sun.misc.Unsafe;

public final class Betweenness_centrality extends App {
    public Betweenness_centrality() {
        this(null);
    }

    public Betweenness_centrality(TaskContext origin) {
        super(origin);
    }

    /**
     * Off-heap table whose entries are two adjacent doubles, sigma then delta, so both values of
     * one (lane, node) pair sit together; callers address lane b, node v at index numNodes * b +
     * v, which must stay below size because no access is bounds-checked.
     */
    private static final class CombinedSigmaDelta implements MemoryResource {
        private static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();
        private static final long ENTRY_SIZE = UnsafeUtils.SIZE_OF_Double + UnsafeUtils.SIZE_OF_Double;
        private static final long sigma_offset = 0;
        private static final long delta_offset = sigma_offset + UnsafeUtils.SIZE_OF_Double;
        private final long baseAddress;
        private final long size;
        /**
         * Makes close idempotent: the block is freed on the first call only, and later calls do
         * nothing.
         */
        private boolean allocated = true;

        private CombinedSigmaDelta(long size) {
            this.baseAddress = UnsafeUtils.allocateMemory(size * ENTRY_SIZE, false);
            this.size = size;
        }

        private long getsigmaAddress(long index) {
            return baseAddress + index * ENTRY_SIZE + sigma_offset;
        }
        private long getdeltaAddress(long index) {
            return baseAddress + index * ENTRY_SIZE + delta_offset;
        }

        private double sigma(long index) {
            return UNSAFE.getDouble(null, getsigmaAddress(index));
        }
        private double delta(long index) {
            return UNSAFE.getDouble(null, getdeltaAddress(index));
        }
        private void sigma(long index, double value) {
            UNSAFE.putDouble(null, getsigmaAddress(index), value);
        }
        private void delta(long index, double value) {
            UNSAFE.putDouble(null, getdeltaAddress(index), value);
        }

        @Override
        public void close() {
            if (allocated) {
                UnsafeUtils.freeMemory(baseAddress, size * ENTRY_SIZE);
                allocated = false;
            }
        }
    }

    @Procedure
    public void bc_full(GmGraphWithProperties _G_WithProperties, String G_bc_ext) throws InterruptedException {
        try {
            final GmGraph G = _G_WithProperties.getGraph();
            G.getEdgeIdGetter();

            final DoubleProperty G_bc = (DoubleProperty) _G_WithProperties.getVertexPropertyByName(G_bc_ext);
            final long G_bc_addr = ((UnsafeDoubleArray) G_bc.array).getAddressOf(0);
            //-- -------------------------------------------------------
            //-- Initialize
            //-- -------------------------------------------------------
            G.makeReverseEdges();
            {
                //Initializing
                Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                                     @Override public void doSegment(int t0_from, int t0_to) throws InterruptedException {
                                         for (int t0 = t0_from; t0 < t0_to; t0++) {
                                             // bc must start at zero because every batch only adds
                                             // into it.
                                             UNSAFE.putDouble(null, G_bc_addr + (t0) * UnsafeUtils.SIZE_OF_Double, 0);


                                         }
                                         checkCancellation();
                                     }
                                 }
            );
            }
            //-- -------------------------------------------------------
            //-- Compute betweenness score by BFS from root
            //-- For each root, it will use following properties
            //-- (1) sigma[v] := number of shortest paths from root to v
            //-- (2) delta[v] := dependency of root on v
            //-- -------------------------------------------------------
            long availableMemory = this.getAvailableOffHeapMemory();
            // Roots per batch, derived from the free off-heap memory and the byte cost of one
            // CombinedSigmaDelta entry per node, since each batch allocates batchSize * numNodes
            // entries.
            final int batchSize = BatchBfs.getBatchSize(availableMemory, G, 0 + CombinedSigmaDelta.ENTRY_SIZE, 0, getRuntimeConfig());
             {
                 // Batches, not single roots, are the unit of parallel work; batch s covers roots
                 // batchRoots_start to batchRoots_end - 1, and lane b of that batch belongs to
                 // root batchRoots_start + b.
                 Parallel.foreach(new ThreadPool.ForEachInt(0, BatchBfs.getNumberOfBatches(G, batchSize), 1) {
                                      @Override public void doSegment(int s_from, int s_to) throws InterruptedException {
                                          for (int s = s_from; s < s_to; s++) {
                                              // Batch roots
                                              final int batchRoots_start = BatchBfs.getBatchStart(s, batchSize);
                                              final int batchRoots_end = BatchBfs.getBatchEnd(s, G, batchSize);
                                              int batchRoots_length = batchRoots_end - batchRoots_start;

                                              // Allocated per batch and sized by batchSize, so the
                                              // buffer has one lane of numNodes entries for each
                                              // possible root in the batch.
                                              CombinedSigmaDelta G_combined_sigma_delta_ = new CombinedSigmaDelta((long) batchSize * G.numNodes());
                                              addResource(G_combined_sigma_delta_);
                                              BatchBfs bc_fullBfs = new BatchBfs(G, batchSize, getArrayFactory(), false, true, false, getRuntimeConfig()) {

                                                  @Override
                                                  public final void visitFw(int v, int G_batchIndex, int G_level) throws InterruptedException {

                                                      // the root of this batch keeps its initial sigma
                                                      if (v != batchRoots_start + G_batchIndex) {
                                                         // Every non-root node's sigma is the sum over
                                                         // in-neighbours one level closer to the root.
                                                         // Example: if v has in-neighbours a and b on the
                                                         // previous level with sigma 1 and 2, sigma(v)
                                                         // becomes 3. The root's own entry keeps the 1 stored
                                                         // before the BFS.
                                                         double sum = 0;
                                                          sum = 0;
                                                          //For incoming edges w-->v
                                                          for (long w_idx = G.rBegin(v); w_idx < G.rBegin(v + 1); w_idx += 1) {
                                                              // Incoming edges come from the reverse adjacency
                                                              // built by makeReverseEdges above.
                                                              int w = G.rNodeIdx(w_idx);
                                                              //If w is in higher level
                                                              if (isUpNeighbor(w, G_batchIndex)) {
                                                                  //partial sum of sigma
                                                                  sum += G_combined_sigma_delta_.sigma((long) G.numNodes() * G_batchIndex + (w));
                                                              }
                                                          }
                                                          G_combined_sigma_delta_.sigma((long) G.numNodes() * G_batchIndex + (v), sum);
                                                      }
                                                  }

                                                  @Override
                                                  public final void visitRv(int v, int G_batchIndex, int G_level) throws InterruptedException {
                                                      // Skips the root, so a root never adds its own
                                                      // dependency to its score. For other nodes, delta(v)
                                                      // = sigma(v) * sum over out-neighbours w one level
                                                      // further from the root of (1 + delta(w)) /
                                                      // sigma(w). Example: sigma(v) = 1 with one such w
                                                      // having sigma 2 and delta 0 gives delta(v) = 0.5,
                                                      // so v gains 0.5 for this root.
                                                      if (v !=  batchRoots_start + G_batchIndex) {
                                                          double localBc = 0;
                                                          double sumRv = 0;
                                                          sumRv = 0;
                                                          localBc = 0 ;
                                                          for (long wIdx = G.begin(v); wIdx < G.begin(v + 1); wIdx += 1) {
                                                              int w = G.nodeIdx(wIdx);
                                                              //if w is one level down the chain
                                                              if (isDownNeighbor(w, G_batchIndex)) {
                                                                  //partial sum of delta contribution
                                                                  sumRv += ((1 + G_combined_sigma_delta_.delta((long) G.numNodes() * G_batchIndex + (w))) / G_combined_sigma_delta_.sigma((long) G.numNodes() * G_batchIndex + (w)));
                                                              }
                                                          }
                                                          //delta(v) := sigma(v) * sumRv
                                                          G_combined_sigma_delta_.delta((long) G.numNodes() * G_batchIndex + (v), sumRv * G_combined_sigma_delta_.sigma((long) G.numNodes() * G_batchIndex + (v)));
                                                          localBc += G_combined_sigma_delta_.delta((long) G.numNodes() * G_batchIndex + (v));
                                                          // Atomic because batches run in parallel and roots
                                                          // in different batches add to the same v.
                                                          G_bc.atomicAdd(v, localBc);
                                                      }
                                                  }

                                                  @Override
                                                  public final boolean checkNavigator(int v, long v_idx) throws InterruptedException {
                                                      // Returns true for every vertex, so this check
                                                      // excludes no vertex from the traversal.
                                                      return true;
                                                  }
                                              };
                                              addResource(bc_fullBfs);
                                              {
                                                  //Initializing
                                                  for (int i = 0 ; i < G.numNodes(); i++) {
                                                      for (int b = 0; b < batchRoots_length; b++) {
                                                          G_combined_sigma_delta_.sigma((long) G.numNodes() * b  + (batchRoots_start + b), 0);
                                                      }
                                                      checkCancellation();
                                                  }
                                              }
                                              {
                                                  // Each root's entry in its own lane gets sigma 1,
                                                  // the base count that visitFw sums from.
                                                  for (int rootIndex = 0; rootIndex < batchRoots_length; rootIndex++) {
                                                      G_combined_sigma_delta_.sigma((long) G.numNodes() * rootIndex + (batchRoots_start + rootIndex), 1);
                                                  }
                                              }
                                              // Forward must run before reverse because visitRv
                                              // reads the sigma values visitFw wrote for the same
                                              // batch.
                                              bc_fullBfs.prepare(batchRoots_start, batchRoots_end);
                                              bc_fullBfs.doBfsForward();
                                              bc_fullBfs.doBfsReverse();
                                              // Freed at the end of each batch so a worker thread
                                              // holds only one buffer at a time; the allocated
                                              // flag turns any later close into a no-op.
                                              G_combined_sigma_delta_.close();
                                              bc_fullBfs.close();
                                          }
                                          checkCancellation();
                                      }
                                      }
                 );
             }
        } finally {
            // Runs on both normal and exceptional exit.
            this.cleanup();
        }

    }

    /**
     * For bc_full, argument 0 (the graph) is an input and argument 1 (the bc property name) is an
     * output; a null name throws NullPointerException, and any other index or procedure name
     * throws IllegalArgumentException.
     */
    @Override
    public boolean isOutArg(String procedureName, int argIndex) {
        if (procedureName == null) {
            throw new NullPointerException("procedureName must not be null");
        }
        switch (procedureName) {
            case "bc_full":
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
