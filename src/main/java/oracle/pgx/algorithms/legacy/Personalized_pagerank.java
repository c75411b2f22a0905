/*
 * Computes personalized PageRank from a single seed vertex and writes the scores into a named
 * vertex property. Ranks and out-degrees share an off-heap array of fixed-size records. Each round
 * optionally totals the rank held by vertices without out-edges, then computes every vertex's new
 * rank from its in-neighbors into a separate buffer, then copies that buffer back. The loop ends
 * once the summed absolute change is at most tol or after max_iter rounds. The final ranks are
 * then copied into the caller's property, and isOutArg reports the property-name argument as the
 * only output.
 */
package oracle.pgx.algorithms.legacy;

import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.Node;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.scalar.GmAtomicDouble;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDoubleArray;

/**
 * Apply several Pagerank steps using a single non-null seed
 */

public final class Personalized_pagerank extends App {
  public Personalized_pagerank() {
    this(null);
  }

  public Personalized_pagerank(TaskContext origin) {
    super(origin);
  }

  private static final sun.misc.Unsafe UNSAFE = UnsafeUtils.getUnsafe();

  /**
   * Off-heap array of per-vertex records, each holding a double rank at offset 0 and an int
   * out-degree right after it. ENTRY_SIZE also counts four boolean-sized bytes that nothing here
   * reads or writes. Keeping both values in one record lets the inner loop fetch a neighbor's rank
   * and degree from one place.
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
      // The allocated flag makes close idempotent, so a second call frees nothing.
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
  public void personalized_pagerank(GmGraphWithProperties _G_WithProperties, @Node int v,
      double tol, double damp, int max_iter, boolean norm,
      String G_rank_ext) throws InterruptedException {
    try {
      GmGraph G = _G_WithProperties.getGraph();

      G.getEdgeIdGetter();

      DoubleProperty G_rank = (DoubleProperty) _G_WithProperties.getVertexPropertyByName(G_rank_ext);
      // This is the raw address of element 0. The final copy writes vertex t at this address plus
      // t doubles, so the property must be backed by a contiguous UnsafeDoubleArray.
      long G_rank_addr = ((UnsafeDoubleArray) G_rank.array).getAddressOf(0L);

      // Pre-process
      G.makeReverseEdges();

      // Holds a value that the anonymous loop bodies read after it is reassigned; a plain local
      // used there would have to be effectively final.
      class Scalars {

        double dangling_factor;
      }
      final Scalars wrapper = new Scalars();

      double N = (double) 0.0;

      GmAtomicDouble diff = new GmAtomicDouble(0.0);

      int cnt = (int) 0;

      // New ranks go into this buffer, so within a round every vertex reads only the previous
      // round's ranks, however the parallel segments are scheduled.
      DoubleProperty G_rank_nxt =
          new DoubleProperty(getArrayFactory().allocateDoubleArray(G.numNodes()));
      long G_rank_nxt_addr = ((UnsafeDoubleArray) G_rank_nxt.array).getAddressOf(0L);

      combined_rank_out__degree_0_t G_combined_rank_out__degree_ =
          new combined_rank_out__degree_0_t(G.numNodes());
      addResource(G_combined_rank_out__degree_);

      // prepare
      N = (double) G.numNodes();
      cnt = 0;
      // Writes every record's out-degree and a zero rank before any read, so later passes never
      // see unset record fields.
      Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
        public void doSegment(int t0_from, int t0_to) throws InterruptedException {
          for (int t0 = t0_from; t0 < t0_to; t0++) {
            G_combined_rank_out__degree_.out__degree(t0, (int) ((int) G.outDegree(t0)));
            G_combined_rank_out__degree_.G_rank(t0, 0.000000);
          }

          checkCancellation();
        }
      });

      // Initialize.
      G_combined_rank_out__degree_.G_rank(v, (double) 1.0);

      // Main loop
      do {
        // The do-while runs at least one round even when max_iter is zero or negative, because the
        // test comes after the body.
        wrapper.dangling_factor = 0.000000;
        diff.set(0.0);
        wrapper.dangling_factor = 0.000000;
        // With norm set, rank held by vertices with no out-edges is spread over all vertices:
        // dangling_factor is damp / N times their total. Example: N = 4, damp = 0.85 and a
        // dangling total of 0.2 add 0.0425 to each vertex.
        if (norm) {
          final GmAtomicDouble dangling_total = new GmAtomicDouble(0.0);
          dangling_total.set(0.0);
          Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
            public void doSegment(int n_from, int n_to) throws InterruptedException {
              // Each segment sums into a local and makes one atomic add to the shared total.
              double dangling_total_prv = (double) 0.000000;
              dangling_total_prv = 0.000000;
              for (int n = n_from; n < n_to; n++) {
                if ((((int) G_combined_rank_out__degree_.out__degree(n) == 0))) {
                  dangling_total_prv += (double) G_combined_rank_out__degree_.G_rank(n);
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
              double val = (double) 0;
              double val1 = (double) 0;
              double val2 = (double) 0;
              double in_sum = (double) 0;
              // Only the seed v receives the teleport term 1 - damp.
              val1 = (t == v)
                  ? (double) ((1.000000 - damp))
                  : (double) ((double) 0.000000);
              in_sum = 0.000000;
              // Walks the in-neighbors through the reverse edges. Every w here has an edge to t,
              // so its out-degree is at least one and the division is defined.
              for (long w_idx = G.rBegin(t); (w_idx < G.rBegin(t + 1)); w_idx = w_idx + 1L) {
                int w = (int) G.rNodeIdx(w_idx);
                in_sum += (double) G_combined_rank_out__degree_.G_rank(w)
                    / (double) ((int) G_combined_rank_out__degree_.out__degree(w));
              }

              val2 = (double) (damp * in_sum);
              // Example for round one with damp = 0.85, where only v holds rank 1: if v has two
              // out-neighbors, each gets 0.85 * 0.5 = 0.425. v itself gets 0.15 plus whatever
              // flows back to it, and every vertex also gets dangling_factor.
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

        // The copy-back must start only after the compute pass finishes, because that pass still
        // reads old ranks of arbitrary neighbors.
        Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
          public void doSegment(int i5_from, int i5_to) throws InterruptedException {
            for (int i5 = i5_from; i5 < i5_to; i5++) {
              G_combined_rank_out__degree_.G_rank(i5,
                  UNSAFE.getDouble(null, G_rank_nxt_addr + (i5 * UnsafeUtils.SIZE_OF_Double)));
            }

            checkCancellation();
          }
        });

        // The loop then stops if diff is at most tol or cnt has reached max_iter.
        cnt++;

        checkCancellation();
      } while ((((diff.get() > tol)) && ((cnt < max_iter))));
      // Copies the final ranks into the caller's property, which is where the procedure's result
      // ends up.
      Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
        public void doSegment(int it7_from, int it7_to) throws InterruptedException {
          for (int it7 = it7_from; it7 < it7_to; it7++) {
            UNSAFE.putDouble(null, G_rank_addr + (it7 * UnsafeUtils.SIZE_OF_Double),
                G_combined_rank_out__degree_.G_rank(it7));
          }

          checkCancellation();
        }
      });

      G_combined_rank_out__degree_.close();

      G_rank_nxt.close();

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
    // Indices follow the procedure's parameter order, with 0 being the graph. Only index 6, the
    // rank property name, is reported as output; any other index or name throws
    // IllegalArgumentException.
    switch (procedureName) {
      case "personalized_pagerank":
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
