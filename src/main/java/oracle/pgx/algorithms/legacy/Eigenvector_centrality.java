/*
 * Computes eigenvector centrality by power iteration. Every vertex starts at 1/N. Each round sums
 * the current scores of each vertex's in-neighbors or out-neighbors into a scratch array, then
 * rescales those sums by their L2 or L1 norm and writes them back as the new scores. The L1
 * distance between the old and new scores is summed atomically across threads, and the rounds stop
 * once it drops to max_diff or below, or once max_iter rounds have run. The normalization factor
 * is set between parallel passes and is shared with them through a small holder object.
 */
package oracle.pgx.algorithms.legacy;

import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.scalar.GmAtomicDouble;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDoubleArray;

public final class Eigenvector_centrality extends App {

  public Eigenvector_centrality() {
    this(null);
  }

  public Eigenvector_centrality(TaskContext tc) {
    super(tc);
  }

  /**
   * G_ec_ext names a double vertex property that receives the final scores. use_inEdges picks
   * which neighbors feed a vertex's score, and use_l2norm picks the norm used to rescale.
   */
  @Procedure
  public void eigenvector_centrality(
      GmGraphWithProperties _G_WithProperties,
      int max_iter,
      double max_diff,
      boolean use_l2norm,
      boolean use_inEdges,
      String G_ec_ext
  ) throws InterruptedException {
    try {
      final GmGraph G = _G_WithProperties.getGraph();
      G.getEdgeIdGetter();
      final DoubleProperty G_ec = (DoubleProperty) _G_WithProperties.getVertexPropertyByName(G_ec_ext);
      final long G_ec_addr = ((UnsafeDoubleArray) G_ec.array).getAddressOf(0);
      // Builds the reverse adjacency that rBegin and rNodeIdx read in in-edge mode.
      G.makeReverseEdges();

      {
        // normalization factor shared with the parallel tasks
        final class ScaleHolder {
          /**
           * The main thread writes this between parallel passes, and the final pass of each round
           * reads it.
           */
          double scale;
        }
        final ScaleHolder holder = new ScaleHolder();
        int iter = 0;
        final GmAtomicDouble diff = new GmAtomicDouble(0.0);
        // A separate output array keeps every read of G_ec in the summing pass on the previous
        // round's values, because the new scores are written back only in the last pass.
        DoubleProperty G_ec_unnormal = new DoubleProperty(getArrayFactory().allocateDoubleArray(G.numNodes()));
        addResource(G_ec_unnormal);
        final long G_ec_unnormal_addr = ((UnsafeDoubleArray) G_ec_unnormal.array).getAddressOf(0);
        iter = 0;
        diff.set(0.0);

        Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
          public void doSegment(int __start, int __end) throws InterruptedException {
            for (int node = __start; node < __end; ++node) {
              // A uniform start: with 4 vertices, every score begins at 0.25.
              UNSAFE.putDouble(null, G_ec_addr + node * UnsafeUtils.SIZE_OF_Double, (1.0 / G.numNodes()));
            }
            Eigenvector_centrality.this.checkCancellation();
          }
        });

        do {
          holder.scale = 0.0;
          diff.set(0.0);

          Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
            public void doSegment(int __start, int __end) throws InterruptedException {
              for (int n = __start; n < __end; ++n) {
                // In-edge mode sums scores over the reverse adjacency; otherwise the sum runs over
                // out-neighbors.
                if (use_inEdges) {
                  double sum = 0.0;
                  sum = 0.0;
                  for (long v_idx = G.rBegin(n); v_idx < G.rBegin(n + 1); ++v_idx) {
                    final int v = G.rNodeIdx(v_idx);
                    sum += UNSAFE.getDouble(null, G_ec_addr + v * UnsafeUtils.SIZE_OF_Double);
                  }
                  UNSAFE.putDouble(null, G_ec_unnormal_addr + n * UnsafeUtils.SIZE_OF_Double, sum);
                } else {
                  double sum = 0.0;
                  sum = 0.0;
                  for (long v_idx = G.begin(n); v_idx < G.begin(n + 1); ++v_idx) {
                    final int v = G.nodeIdx(v_idx);
                    sum += UNSAFE.getDouble(null, G_ec_addr + v * UnsafeUtils.SIZE_OF_Double);
                  }
                  UNSAFE.putDouble(null, G_ec_unnormal_addr + n * UnsafeUtils.SIZE_OF_Double, sum);
                }
              }
              Eigenvector_centrality.this.checkCancellation();
            }
          });

          if (use_l2norm) {
            final GmAtomicDouble squaredSum = new GmAtomicDouble(0.0);
            squaredSum.set(0.0);

            Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
              public void doSegment(int __start, int __end) throws InterruptedException {
                double squaredSumPartial = 0.0;
                squaredSumPartial = 0.0;
                for (int n = __start; n < __end; ++n) {
                  squaredSumPartial += UNSAFE.getDouble(null, G_ec_unnormal_addr + n * UnsafeUtils.SIZE_OF_Double) * UNSAFE.getDouble(null, G_ec_unnormal_addr + n * UnsafeUtils.SIZE_OF_Double);
                }
                squaredSum.atomicAdd(squaredSumPartial);
                Eigenvector_centrality.this.checkCancellation();
              }
            });

            // Example: sums of 3 and 4 give a squared sum of 25 and a scale of 0.2, so the new
            // scores are 0.6 and 0.8. An all-zero vector keeps a scale of 1.0, which avoids
            // dividing by zero.
            holder.scale = ((squaredSum.get() == 0.0) ? (1.0) : (1.0 / Math.sqrt(squaredSum.get())));
          } else {
            final GmAtomicDouble absSum = new GmAtomicDouble(0.0);
            absSum.set(0.0);

            Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
              public void doSegment(int __start, int __end) throws InterruptedException {
                double absSumPartial = 0.0;
                absSumPartial = 0.0;
                for (int n = __start; n < __end; ++n) {
                  absSumPartial += Math.abs(UNSAFE.getDouble(null, G_ec_unnormal_addr + n * UnsafeUtils.SIZE_OF_Double));
                }
                absSum.atomicAdd(absSumPartial);
                Eigenvector_centrality.this.checkCancellation();
              }
            });

            // Example: sums of 1 and 3 give an absolute sum of 4 and a scale of 0.25, so the new
            // scores are 0.25 and 0.75.
            holder.scale = ((absSum.get() == 0.0) ? (1.0) : (1.0 / absSum.get()));
          }

          Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
            public void doSegment(int __start, int __end) throws InterruptedException {
              double diffPartial = 0.0;
              diffPartial = 0.0;
              for (int n = __start; n < __end; ++n) {
                double val = 0.0;
                val = UNSAFE.getDouble(null, G_ec_unnormal_addr + n * UnsafeUtils.SIZE_OF_Double) * holder.scale;
                // diff accumulates the L1 distance between the old and new score vectors.
                diffPartial += Math.abs((UNSAFE.getDouble(null, G_ec_addr + n * UnsafeUtils.SIZE_OF_Double) - val));
                UNSAFE.putDouble(null, G_ec_addr + n * UnsafeUtils.SIZE_OF_Double, val);
              }
              diff.atomicAdd(diffPartial);
              Eigenvector_centrality.this.checkCancellation();
            }
          });

          iter++;
          checkCancellation();
        } while ((iter < max_iter) && (diff.get() > max_diff));
        G_ec_unnormal.close();
      }
    } finally {
      cleanup();
    }
  }

  /**
   * Argument indexes count from the graph at 0. Only index 5, the centrality property, is written
   * by the procedure.
   */
  public boolean isOutArg(String procedureName, int argIndex) {
    if (procedureName == null) {
      throw new NullPointerException("procedureName must not be null");
    }
    switch (procedureName) {
      case "eigenvector_centrality":
        switch (argIndex) {
          case 0:
            return false;
          case 1:
            return false;
          case 2:
            return false;
          case 3:
            return false;
          case 4:
            return false;
          case 5:
            return true;
          default:
            throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
        }
      default:
        throw new IllegalArgumentException("unknown procedure name: " + procedureName);
    }
  }
}
