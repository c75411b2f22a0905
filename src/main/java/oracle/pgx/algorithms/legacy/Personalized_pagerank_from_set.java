/*
 * Computes personalized PageRank seeded by a set of vertices and writes the scores into a named
 * vertex property. Each seed starts with rank 1/M, where M is the size of the set, and is flagged
 * in a boolean array that decides which vertices receive the teleport term. Ranks and out-degrees
 * share an off-heap array of fixed-size records. Each round optionally spreads the rank of
 * vertices without out-edges, computes new ranks from in-neighbors into a separate buffer, then
 * copies that buffer back. Once the loop stops on tol or max_iter, every rank is divided by M and
 * copied into the caller's property.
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
import oracle.pgx.runtime.collection.VertexIterator;
import oracle.pgx.runtime.collection.set.VertexSet;
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.scalar.GmAtomicDouble;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeBooleanArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDoubleArray;

/**
 * Apply several Pagerank steps using a set of non-null seeds
 */

public final class Personalized_pagerank_from_set extends App {
  public Personalized_pagerank_from_set() {
    this(null);
  }

  public Personalized_pagerank_from_set(TaskContext origin) {
    super(origin);
  }

  private static final sun.misc.Unsafe UNSAFE = UnsafeUtils.getUnsafe();

  /**
   * Off-heap array of per-vertex records, each holding a double rank at offset 0 and an int
   * out-degree right after it. ENTRY_SIZE also counts four boolean-sized bytes that nothing here
   * reads or writes. Keeping both values together lets the inner loop read a neighbor's rank and
   * degree from one record.
   */
  private static final class combined_rank_out__degree_0_t implements MemoryResource {
    private static final sun.misc.Unsafe UNSAFE = UnsafeUtils.getUnsafe();

    private static final long ENTRY_SIZE =
        0L + UnsafeUtils.SIZE_OF_Double + UnsafeUtils.SIZE_OF_Int + 4L * UnsafeUtils.SIZE_OF_Boolean;

    private static final long G_rank_offset = 0 + 0L;

    private static final long out__degree_offset = 0 + UnsafeUtils.SIZE_OF_Double;

    private final long baseAddress;

    private final long size;

    private boolean allocated = true;

    private combined_rank_out__degree_0_t(long size) {
      baseAddress = UnsafeUtils.allocateMemory((size * ENTRY_SIZE), false);
      this.size = size;
    }

    private long getG_rankAddress(long index) {
      // The record start is index times ENTRY_SIZE; there is no bounds check, so index must lie in
      // [0, size).
      return baseAddress + (index * ENTRY_SIZE) + G_rank_offset;
    }

    private long getout__degreeAddress(long index) {
      return baseAddress + (index * ENTRY_SIZE) + out__degree_offset;
    }

    private double G_rank(long index) {
      return (double) UNSAFE.getDouble(null, getG_rankAddress(index));
    }

    private int out__degree(long index) {
      return (int) UNSAFE.getInt(null, getout__degreeAddress(index));
    }

    private void G_rank(long index, double value) {
      UNSAFE.putDouble(null, getG_rankAddress(index), value);
    }

    private void out__degree(long index, int value) {
      UNSAFE.putInt(null, getout__degreeAddress(index), value);
    }

    @Override
    public void close() {
      // The allocated flag makes close idempotent, so a repeated call frees nothing.
      if (allocated) {
        UnsafeUtils.freeMemory(baseAddress, (size * ENTRY_SIZE));
        allocated = false;
      }
    }
  }

  /**
   * If there is convergence, iterate up to max_iter iterations until the difference is less than tol.
   */
  @Procedure
  public void personalized_pagerank_from_set(GmGraphWithProperties _G_WithProperties,
      VertexSet source, double tol, double damp, int max_iter,
      boolean norm, String G_rank_ext) throws InterruptedException {
    try {
      GmGraph G = _G_WithProperties.getGraph();

      G.getEdgeIdGetter();

      DoubleProperty G_rank = (DoubleProperty) _G_WithProperties.getVertexPropertyByName(G_rank_ext);
      // This is the raw address of element 0. The final copy writes vertex t at this address plus
      // t doubles, so the property must be backed by a contiguous UnsafeDoubleArray.
      long G_rank_addr = ((UnsafeDoubleArray) G_rank.array).getAddressOf(0L);

      // Pre-process
      G.makeReverseEdges();

      // Holds values that the anonymous loop bodies read after they are reassigned; plain locals
      // used there would have to be effectively final.
      class Scalars {

        int M;
        double dangling_factor;
      }
      final Scalars wrapper = new Scalars();

      double N = (double) 0.0;

      wrapper.M = (int) 0;

      GmAtomicDouble diff = new GmAtomicDouble(0.0);

      int cnt = (int) 0;

      // Seed flags: the prepare pass clears them for every vertex, the initialize loop sets them
      // for members of source, and the compute pass reads them to decide who gets the teleport
      // term.
      BooleanProperty G_is_start =
          new BooleanProperty(getArrayFactory().allocateBooleanArray(G.numNodes()));
      long G_is_start_addr = ((UnsafeBooleanArray) G_is_start.array).getAddressOf(0L);
      // New ranks go into this buffer, so within a round every vertex reads only the previous
      // round's ranks, whatever the segment scheduling.
      DoubleProperty G_rank_nxt =
          new DoubleProperty(getArrayFactory().allocateDoubleArray(G.numNodes()));
      long G_rank_nxt_addr = ((UnsafeDoubleArray) G_rank_nxt.array).getAddressOf(0L);

      combined_rank_out__degree_0_t G_combined_rank_out__degree_ =
          new combined_rank_out__degree_0_t(G.numNodes());
      addResource(G_combined_rank_out__degree_);

      // prepare
      N = (double) G.numNodes();
      // M is the seed count; it fixes each seed's starting rank 1/M and the final division.
      wrapper.M = (int) source.size();
      cnt = 0;
      // Must run before the seeds are set, because it zeroes every rank and clears every flag,
      // including those of vertices in source.
      Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
        public void doSegment(int t0_from, int t0_to) throws InterruptedException {
          for (int t0 = t0_from; t0 < t0_to; t0++) {
            G_combined_rank_out__degree_.out__degree(t0, (int) ((int) G.outDegree(t0)));
            G_combined_rank_out__degree_.G_rank(t0, 0.000000);
            UNSAFE.putBoolean(null, G_is_start_addr + (t0 * UnsafeUtils.SIZE_OF_Boolean), false);
          }

          checkCancellation();
        }
      });

      // Initialize.
      for (VertexIterator n_I = source.iterator(); n_I.hasNext();) {
        // Sequential walk over the seed set. Each seed gets 1/M, so three seeds each start at one
        // third and together sum to 1.
        int n = n_I.next();
        {
          {
            G_combined_rank_out__degree_.G_rank(n, (double) (1.0 / (double) wrapper.M));
            UNSAFE.putBoolean(null, G_is_start_addr + (n * UnsafeUtils.SIZE_OF_Boolean), true);
          }
        }
        checkCancellation();
      }

      // Main loop
      do {
        // The do-while runs at least one round even when max_iter is zero or negative, because the
        // test follows the body.
        wrapper.dangling_factor = 0.000000;
        diff.set(0.0);
        wrapper.dangling_factor = 0.000000;
        // With norm set, dangling_factor is damp / N times the total rank on vertices with no
        // out-edges, and it is added to every vertex. Example: N = 5, damp = 0.8 and a dangling
        // total of 0.5 add 0.08 to each vertex.
        if (norm) {
          final GmAtomicDouble dangling_total = new GmAtomicDouble(0.0);
          dangling_total.set(0.0);
          Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
            public void doSegment(int n3_from, int n3_to) throws InterruptedException {
              // Each segment sums into a local and makes one atomic add to the shared total.
              double dangling_total_prv = (double) 0.000000;
              dangling_total_prv = 0.000000;
              for (int n3 = n3_from; n3 < n3_to; n3++) {
                if ((((int) G_combined_rank_out__degree_.out__degree(n3) == 0))) {
                  dangling_total_prv += (double) G_combined_rank_out__degree_.G_rank(n3);
                }
              }

              dangling_total.atomicAdd(dangling_total_prv);

              checkCancellation();
            }
          });

          wrapper.dangling_factor = (damp / N) * dangling_total.get();
        }

        Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
          public void doSegment(int t_from, int t_to) throws InterruptedException {
            double diff_prv = (double) 0.000000;
            diff_prv = (double) 0.000000;
            for (int t = t_from; t < t_to; t++) {
              double val1 = (double) 0;
              double val2 = (double) 0;
              double val = (double) 0;
              double in_sum = (double) 0;
              // Every flagged seed receives the full teleport term 1 - damp, not a share of it.
              val1 = UNSAFE.getBoolean(null, G_is_start_addr + (t * UnsafeUtils.SIZE_OF_Boolean))
                  ? (double) ((1.000000 - damp))
                  : (double) ((double) 0.000000);
              in_sum = 0.000000;
              // Walks the in-neighbors through the reverse edges. Each w has an edge to t, so its
              // out-degree is at least one and the division is defined.
              for (long w_idx = G.rBegin(t); (w_idx < G.rBegin(t + 1)); w_idx = w_idx + 1L) {
                int w = (int) G.rNodeIdx(w_idx);
                in_sum += (double) G_combined_rank_out__degree_.G_rank(w)
                    / (double) ((int) G_combined_rank_out__degree_.out__degree(w));
              }

              val2 = (double) (damp * in_sum);
              // The new rank is the teleport term plus damp times the rank flowing in, plus the
              // dangling share.
              val = (double) ((val1 + val2) + wrapper.dangling_factor);
              // diff accumulates the L1 distance between the old and new rank vectors, per segment
              // first and then atomically.
              diff_prv += (double) Math
                  .abs(((double) (val - G_combined_rank_out__degree_.G_rank(t))));
              UNSAFE.putDouble(null, G_rank_nxt_addr + (t * UnsafeUtils.SIZE_OF_Double), val);
            }
            diff.atomicAdd(diff_prv);

            checkCancellation();
          }
        });

        // The copy-back runs only after the compute pass finishes, because that pass still reads
        // the old ranks of arbitrary neighbors.
        Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
          public void doSegment(int i8_from, int i8_to) throws InterruptedException {
            for (int i8 = i8_from; i8 < i8_to; i8++) {
              G_combined_rank_out__degree_.G_rank(i8,
                  UNSAFE.getDouble(null, G_rank_nxt_addr + (i8 * UnsafeUtils.SIZE_OF_Double)));
            }

            checkCancellation();
          }
        });

        // The loop then stops if diff is at most tol or cnt has reached max_iter.
        cnt++;

        checkCancellation();
      } while ((((diff.get() > tol)) && ((cnt < max_iter))));
      // Divides every rank by M after the loop. Example: a seed with no in-edges, with damp =
      // 0.85, norm off and M = 2, holds 0.15 when the loop ends and is stored as 0.075.
      Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
        public void doSegment(int n4_from, int n4_to) throws InterruptedException {
          for (int n4 = n4_from; n4 < n4_to; n4++) {
            G_combined_rank_out__degree_.G_rank(n4,
                (double) G_combined_rank_out__degree_.G_rank(n4) / (double) wrapper.M);
          }

          checkCancellation();
        }
      });

      // Copies the scaled ranks into the caller's property, which is where the procedure's result
      // ends up.
      Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
        public void doSegment(int it10_from, int it10_to) throws InterruptedException {
          for (int it10 = it10_from; it10 < it10_to; it10++) {
            UNSAFE.putDouble(null, G_rank_addr + (it10 * UnsafeUtils.SIZE_OF_Double),
                G_combined_rank_out__degree_.G_rank(it10));
          }

          checkCancellation();
        }
      });

      // Frees the off-heap records here; the allocated flag makes any later close on the same
      // object do nothing.
      G_combined_rank_out__degree_.close();

      G_rank_nxt.close();

      G_is_start.close();

    } finally {
      // Runs whether the body finishes or throws, including the InterruptedException raised by
      // checkCancellation.
      cleanup();
    }
  }

  @Override
  public boolean isOutArg(String procedureName, int argIndex) {
    if (procedureName == null) {
      throw new NullPointerException("procedureName must not be null");
    }
    // Indices follow the procedure's parameter order, with 0 being the graph and 1 the seed set.
    // Only index 6, the rank property name, is reported as output; any other index or name throws
    // IllegalArgumentException.
    switch (procedureName) {
      case "personalized_pagerank_from_set":
        switch (argIndex) {
          case 0: {
            return false;
          }
          case 1: {
            return false;
          }
          case 2: {
            return false;
          }
          case 3: {
            return false;
          }
          case 4: {
            return false;
          }
          case 5: {
            return false;
          }
          case 6: {
            return true;
          }
          default:
            throw new IllegalArgumentException(
                "invalid argument index " + argIndex + " for procedure " + procedureName);
        }
      default:
        throw new IllegalArgumentException("unknown procedure name: " + procedureName);
    }
  }
}
