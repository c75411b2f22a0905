/*
 * Computes each vertex's eccentricity, the deepest BFS level reached from it, and returns either
 * the largest one (the diameter) or the smallest one (the radius), depending on diameterOn.
 * Vertices are cut into batches of BFS roots, and the batches run in parallel. Each batch runs one
 * multi-source BFS, writes its roots' eccentricities straight into the off-heap property array,
 * and folds its max and min into shared atomic totals. If any root fails to reach every vertex,
 * every eccentricity becomes Integer.MAX_VALUE and that value is returned instead.
 */
package oracle.pgx.algorithms.legacy;

import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.bfs.BatchBfs;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.scalar.GmAtomicInteger;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeIntArray;

public final class Diameter extends App {

  public Diameter() {
    this(null);
  }

  public Diameter(TaskContext tc) {
    super(tc);
  }

  /**
   * G_eccentricity_ext names an int vertex property that receives the per-vertex results. The
   * return value is the diameter, the radius, or Integer.MAX_VALUE when some root misses a vertex.
   */
  @Procedure
  public int diameter(
      GmGraphWithProperties _G_WithProperties,
      boolean diameterOn,
      String G_eccentricity_ext
  ) throws InterruptedException {
    try {
      final GmGraph G = _G_WithProperties.getGraph();
      G.getEdgeIdGetter();
      final IntegerProperty G_eccentricity = (IntegerProperty) _G_WithProperties.getVertexPropertyByName(G_eccentricity_ext);
      // Element i of the property lives at this address plus i * SIZE_OF_Int, and the parallel
      // loops read and write it through UNSAFE.
      final long G_eccentricity_addr = ((UnsafeIntArray) G_eccentricity.array).getAddressOf(0);

      {
        // mutable state shared with the parallel tasks
        final class State {
          /**
           * The number of vertices a root must count, itself included, for the graph to stay
           * connected.
           */
          int nodeCount;
          /**
           * Set by any batch whose root falls short of nodeCount; once it is set, batches that
           * start later skip their BFS.
           */
          boolean disconnected;
        }

        final State state = new State();
        final GmAtomicInteger diameter = new GmAtomicInteger(0);
        final GmAtomicInteger radius = new GmAtomicInteger(0);
        state.nodeCount = 0;
        state.disconnected = false;

        diameter.set(0);
        // Starting the radius at Integer.MAX_VALUE and the diameter at 0 lets the first atomicMin
        // and atomicMax take the batch values.
        radius.set(Integer.MAX_VALUE);
        state.nodeCount = G.numNodes();
        state.disconnected = false;

        Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
          public void doSegment(int __start, int __end) throws InterruptedException {
            for (int node = __start; node < __end; ++node) {
              UNSAFE.putInt(null, G_eccentricity_addr + node * UnsafeUtils.SIZE_OF_Int, 0);
            }
            Diameter.this.checkCancellation();
          }
        });

        final long availableMemory = getAvailableOffHeapMemory();
        // The batch size is derived from free off-heap memory and the runtime config; numBatches
        // is the count of such batches needed to cover all vertices.
        final int batchSize = BatchBfs.getBatchSize(availableMemory, G, 0, 0, getRuntimeConfig());
        final int numBatches = BatchBfs.getNumberOfBatches(G, batchSize);

        final int finalBatchSize = batchSize;
        Parallel.foreach(new ThreadPool.ForEachInt(0, numBatches, 1) {
          public void doSegment(int __start, int __end) throws InterruptedException {
            // Seeding the partials from the shared totals makes the merge at the end of the
            // segment neutral when every batch in it was skipped.
            int diameterPartial = 0;
            int radiusPartial = 0;
            diameterPartial = diameter.get();
            radiusPartial = radius.get();

            for (int batch = __start; batch < __end; ++batch) {
              int rootsStart = BatchBfs.getBatchStart(batch, finalBatchSize);
              int rootsEnd = BatchBfs.getBatchEnd(batch, G, finalBatchSize);
              int rootsLength = rootsEnd - rootsStart;

              if (!state.disconnected) {
                // Sized for a full batch; the last batch may hold fewer roots, and only the first
                // rootsLength slots are used.
                final int[] visited = new int[finalBatchSize];
                final int[] maxLevel = new int[finalBatchSize];

                BatchBfs diameterBfs = new BatchBfs(G, finalBatchSize, Diameter.this.getArrayFactory(), false, false, false, Diameter.this.getRuntimeConfig()) {
                  public final void visitFw(int n, int idx, int depth) throws InterruptedException {
                    // idx is the root's slot in the batch, so rootsStart + idx is the root itself;
                    // skipping it keeps the root out of the count, because the count already
                    // starts at 1 for it.
                    if (n != rootsStart + idx) {
                      maxLevel[idx] = Math.max(maxLevel[idx], depth);
                      visited[idx] = visited[idx] + 1;
                    }
                  }

                  public final void visitRv(int n, int idx, int depth) throws InterruptedException {
                  }

                  // Accepting every edge makes the BFS follow the whole graph.
                  public final boolean checkNavigator(int parent, long e) throws InterruptedException {
                    return true;
                  }
                };
                Diameter.this.addResource(diameterBfs);

                int batchMaxLevel = 0;
                int batchMinLevel = 0;

                for (int b = 0; b < rootsLength; ++b) {
                  visited[b] = 1;
                  maxLevel[b] = 0;
                }

                batchMaxLevel = Integer.MIN_VALUE;
                batchMinLevel = Integer.MAX_VALUE;

                diameterBfs.prepare(rootsStart, rootsEnd);
                diameterBfs.doBfsForward();

                // Example: with 5 vertices, a root that reaches 3 others ends with visited 4,
                // which is below 5, so the graph is marked disconnected.
                for (int b = 0; b < rootsLength; ++b) {
                  if (visited[b] < state.nodeCount) {
                    state.disconnected = true;
                  }
                  batchMaxLevel = Math.max(batchMaxLevel, maxLevel[b]);
                }

                diameterPartial = Math.max(diameterPartial, batchMaxLevel);

                for (int b = 0; b < rootsLength; ++b) {
                  // Example: maxLevel values of 2, 1, 2 give batchMaxLevel 2 and batchMinLevel 1.
                  batchMinLevel = Math.min(batchMinLevel, maxLevel[b]);
                }

                radiusPartial = Math.min(radiusPartial, batchMinLevel);

                for (int b = 0; b < rootsLength; ++b) {
                  // Vertex rootsStart + b receives the eccentricity of the root in slot b.
                  UNSAFE.putInt(null, G_eccentricity_addr + (rootsStart + b) * UnsafeUtils.SIZE_OF_Int, maxLevel[b]);
                }

                diameterBfs.close();
              }
            }

            // Each segment merges into the shared totals only once, after all of its batches.
            diameter.atomicMax(diameterPartial);
            radius.atomicMin(radiusPartial);
            Diameter.this.checkCancellation();
          }
        });

        // Distances are unbounded when some vertex cannot be reached, so every eccentricity is
        // overwritten with Integer.MAX_VALUE.
        if (state.disconnected) {
          Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
            public void doSegment(int __start, int __end) throws InterruptedException {
              for (int node = __start; node < __end; ++node) {
                UNSAFE.putInt(null, G_eccentricity_addr + node * UnsafeUtils.SIZE_OF_Int, Integer.MAX_VALUE);
              }
              Diameter.this.checkCancellation();
            }
          });
          return Integer.MAX_VALUE;
        } else if (diameterOn) {
          return diameter.get();
        } else {
          return radius.get();
        }
      }
    } finally {
      cleanup();
    }
  }

  /**
   * Argument indexes count from the graph at 0. Only index 2, the eccentricity property, is
   * written by the procedure.
   */
  public boolean isOutArg(String procedureName, int argIndex) {
    if (procedureName == null) {
      throw new NullPointerException("procedureName must not be null");
    }
    switch (procedureName) {
      case "diameter":
        switch (argIndex) {
          case 0:
            return false;
          case 1:
            return false;
          case 2:
            return true;
          default:
            throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
        }
      default:
        throw new IllegalArgumentException("unknown procedure name: " + procedureName);
    }
  }
}
