/*
 * Peels the graph into k-cores, starting at k = min_core. It repeatedly removes active vertices
 * with fewer than k active neighbours, counting both out- and in-edges, and records k - 1 as each
 * removed vertex's core number. k then rises until max_core is passed or no vertex stays active.
 * Each peeling round is two parallel passes: the first takes every vertex flagged just_deleted and
 * atomically decrements the counts of its out- and in-neighbours, and the second retires those
 * vertices and flags new ones whose count fell below k. Reverse edges are built first because the
 * first pass walks in-neighbours.
 */
package oracle.pgx.algorithms.legacy;

import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.property.impl.LongProperty;
import oracle.pgx.runtime.scalar.GmAtomicBoolean;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeBooleanArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeIntArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeLongArray;

public final class Kcore extends App {
  public Kcore() {
    this(null);
  }

  public Kcore(TaskContext _task) {
    super(_task);
  }

  @Procedure
  public long k_core(GmGraphWithProperties graphWithProperties, long min_core, long max_core, String G_k_core_ext)
      throws InterruptedException {
    try {
      final GmGraph G = graphWithProperties.getGraph();
      G.getEdgeIdGetter();
      final LongProperty G_k_core = (LongProperty) graphWithProperties.getVertexPropertyByName(G_k_core_ext);
      final long G_k_core_addr = ((UnsafeLongArray) G_k_core.array).getAddressOf(0L);
      G.makeReverseEdges();
      // Anonymous segment classes can only capture effectively final locals, so the mutable k
      // lives in a field of this holder.
      final class CoreCounter {
        long current_k_core;
      }
      CoreCounter wrapper = new CoreCounter();
      wrapper.current_k_core = ((long) (0L));
      GmAtomicBoolean nodes_just_deleted = new GmAtomicBoolean(((boolean) (false)));
      GmAtomicBoolean active_nodes_left = new GmAtomicBoolean(((boolean) (false)));
      final IntegerProperty G_active_nbrs =
          new IntegerProperty(this.getArrayFactory().allocateIntArray(G.numNodes()));
      final long G_active_nbrs_addr =
          ((UnsafeIntArray) (UnsafeIntArray) G_active_nbrs.array).getAddressOf(0L);
      final BooleanProperty G_active =
          new BooleanProperty(this.getArrayFactory().allocateBooleanArray(G.numNodes()));
      final long G_active_addr =
          ((UnsafeBooleanArray) (UnsafeBooleanArray) (Object) G_active.array).getAddressOf(0L);
      final BooleanProperty G_just_deleted =
          new BooleanProperty(this.getArrayFactory().allocateBooleanArray(G.numNodes()));
      final long G_just_deleted_addr =
          ((UnsafeBooleanArray) (UnsafeBooleanArray) (Object) G_just_deleted.array).getAddressOf(0L);
      Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
        @Override
        public void doSegment(int fromNode, int toNode) throws InterruptedException {
          for (int node = fromNode; node < toNode; ++node) {
            UNSAFE.putLong((null), (long) ((G_k_core_addr) + (node) * (UnsafeUtils.SIZE_OF_Long)),
                ((long) 0L));
            UNSAFE.putBoolean((null), (long) ((G_active_addr) + (node) * (UnsafeUtils.SIZE_OF_Boolean)),
                ((boolean) (true)));
            UNSAFE.putBoolean((null), (long) ((G_just_deleted_addr) + (node) * (UnsafeUtils.SIZE_OF_Boolean)),
                ((boolean) (false)));
            // The starting count sums out- and in-degree, so a neighbour linked in both directions
            // counts twice.
            UNSAFE.putInt((null), (long) ((G_active_nbrs_addr) + (node) * (UnsafeUtils.SIZE_OF_Int)),
                ((int) (G.outDegree(node) + G.inDegree(node))));
          }
          Kcore.this.checkCancellation();
        }
      });
      // If min_core exceeds max_core, the loop never runs and the result is min_core - 2.
      wrapper.current_k_core = min_core;
      nodes_just_deleted.set(((boolean) (false)));
      active_nodes_left.set(((boolean) (true)));
      while ((wrapper.current_k_core <= max_core) && (active_nodes_left.get())) {
        // Peeling repeats at the same k until a round flags nothing, because each removal can drop
        // neighbours below k.
        do {
          active_nodes_left.set(((boolean) (false)));
          nodes_just_deleted.set(((boolean) (false)));
          Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
            @Override
            public void doSegment(int n_from, int n_to) throws InterruptedException {
              for (int n = n_from; n < n_to; ++n) {
                if (UNSAFE.getBoolean((null), (long) ((G_just_deleted_addr) + (n) * (UnsafeUtils.SIZE_OF_Boolean)))) {
                  for (long k_idx = G.begin(n); k_idx < G.begin(n + 1); k_idx += 1L) {
                    final int k = G.nodeIdx(k_idx);
                    int active_nbrs_k_prv = ((int) (0));
                    active_nbrs_k_prv = 0;
                    active_nbrs_k_prv--;
                    // The add is atomic because several deleted vertices in different segments can
                    // share a neighbour. A vertex stays flagged just_deleted for one round only,
                    // so its decrements are applied exactly once.
                    G_active_nbrs.atomicAdd(k, active_nbrs_k_prv);
                  }
                  for (long k4_idx = G.rBegin(n); k4_idx < G.rBegin(n + 1); k4_idx += 1L) {
                    final int k4 = G.rNodeIdx(k4_idx);
                    int active_nbrs_k4_prv = ((int) (0));
                    active_nbrs_k4_prv = 0;
                    active_nbrs_k4_prv--;
                    G_active_nbrs.atomicAdd(k4, active_nbrs_k4_prv);
                  }
                }
              }
              Kcore.this.checkCancellation();
            }
          });
          Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
            @Override
            public void doSegment(int fromNode, int toNode) throws InterruptedException {
              // Flags are gathered per segment and merged with a single atomicOr each, which
              // limits contention on the shared booleans.
              boolean nodes_just_deleted_prv = ((boolean) (false));
              boolean active_nodes_left_prv = ((boolean) (false));
              nodes_just_deleted_prv = false;
              active_nodes_left_prv = false;
              for (int node = fromNode; node < toNode; ++node) {
                if (UNSAFE.getBoolean((null), (long) ((G_active_addr) + (node) * (UnsafeUtils.SIZE_OF_Boolean)))) {
                  // A vertex flagged in the previous round has now had its removal propagated by
                  // the first pass, so it is retired here.
                  if (UNSAFE.getBoolean((null), (long) ((G_just_deleted_addr) + (node) * (UnsafeUtils.SIZE_OF_Boolean)))) {
                    UNSAFE.putBoolean((null), (long) ((G_just_deleted_addr) + (node) * (UnsafeUtils.SIZE_OF_Boolean)),
                        ((boolean) (false)));
                    UNSAFE.putBoolean((null), (long) ((G_active_addr) + (node) * (UnsafeUtils.SIZE_OF_Boolean)),
                        ((boolean) (false)));
                  } else if (UNSAFE.getInt((null), (long) ((G_active_nbrs_addr) + (node) * (UnsafeUtils.SIZE_OF_Int))) < wrapper.current_k_core) {
                    // Newly flagged vertices still count as active in this round, which keeps the
                    // loops going until they are retired.
                    UNSAFE.putBoolean((null), (long) ((G_just_deleted_addr) + (node) * (UnsafeUtils.SIZE_OF_Boolean)),
                        ((boolean) (true)));
                    UNSAFE.putLong((null), (long) ((G_k_core_addr) + (node) * (UnsafeUtils.SIZE_OF_Long)),
                        ((long) wrapper.current_k_core - 1L));
                    active_nodes_left_prv = true;
                    nodes_just_deleted_prv = true;
                  } else {
                    active_nodes_left_prv = true;
                  }
                }
              }
              nodes_just_deleted.atomicOr(nodes_just_deleted_prv);
              active_nodes_left.atomicOr(active_nodes_left_prv);
              Kcore.this.checkCancellation();
            }
          });
          checkCancellation();
        } while (nodes_just_deleted.get());
        wrapper.current_k_core += 1L;
        checkCancellation();
      }
      // Example: a directed triangle with min_core 1 keeps each count at 2 through k = 2. At k =
      // 3, all three vertices are flagged with core 2, the next round retires them, k becomes 4
      // and 4 - 2 = 2 is returned. Vertices still active when max_core stops the loop keep the
      // core number 0 from initialization.
      return ((long) wrapper.current_k_core - 2L);
    } finally {
      cleanup();
    }
  }

  @Override
  public boolean isOutArg(String procedureName, int argIndex) {
    if (procedureName == null) {
      throw new NullPointerException("procedureName must not be null");
    }
    switch (procedureName) {
      case "k_core":
        switch (argIndex) {
          case 0:
            return false;
          case 1:
            return false;
          case 2:
            return false;
          case 3:
            return true;
          default:
            throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
        }
      default:
        throw new IllegalArgumentException("unknown procedure name: " + procedureName);
    }
  }
}
