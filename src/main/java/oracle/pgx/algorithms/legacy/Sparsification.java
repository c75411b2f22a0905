/*
 * Computes an edge similarity and a per-vertex edge budget for sparsifying a semi-sorted graph.
 * For every edge j→i, the code counts common neighbors with an indexed common-neighbor iterator
 * and writes common divided by (outdeg(i) + outdeg(j) − common) into the named double edge
 * property. For every vertex with out-degree above zero, it writes the out-degree raised to the
 * power e, truncated to an int, into the named int vertex property. Out-degrees are cached in a
 * temporary array first, because the similarity reads the degrees of both endpoints.
 */
package oracle.pgx.algorithms.legacy;

import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.commonneighbor.CommonNeighborContext;
import oracle.pgx.runtime.commonneighbor.IndexedCommonNeighborIterator;
import oracle.pgx.runtime.commonneighbor.SegmentIndexStore;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDoubleArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeIntArray;

public final class Sparsification extends App {
  public Sparsification() {
    this(null);
  }

  public Sparsification(TaskContext origin) {
    super(origin);
  }

  /**
   * Counts common neighbors of one edge through nextFull callbacks; the caller resets common
   * before each search and reads it back after it.
   */
  private static final class CommonCountContext implements CommonNeighborContext {
    private final PrintHelper printHelper;
    private GmGraph G;
    private int j;
    private int i;
    private int common;

    private CommonCountContext(PrintHelper printHelper, GmGraph G) {
      this.printHelper = printHelper;
      this.G = G;
    }

    @Override
    public void next(int commonNeighbor) {
    }

    @Override
    public void nextFull(int commonNeighbor, long srcNeighborIdx, long destNeighborIdx) {
      common++;
    }

    private PrintHelper getPrintHelper() {
      return printHelper;
    }
  }

  @Procedure
  public void sparsification(GmGraphWithProperties _G_WithProperties, double e, String G_keepCount_ext,
      String G_sim_ext) throws InterruptedException {
    try {
      final GmGraph G = _G_WithProperties.getGraph();
      final GmGraph.EdgeIdGetter edgeIdGetter = G.getEdgeIdGetter();

      // Both properties are looked up by the given names and written through raw addresses;
      // arguments 2 and 3 are the outputs.
      final IntegerProperty G_keepCount = (IntegerProperty)(_G_WithProperties.getVertexPropertyByName(G_keepCount_ext));
      final long G_keepCount_addr = ((UnsafeIntArray)(G_keepCount.array)).getAddressOf(0);
      final DoubleProperty G_sim = (DoubleProperty)(_G_WithProperties.getEdgePropertyByName(G_sim_ext));
      final long G_sim_addr = ((UnsafeDoubleArray)(G_sim.array)).getAddressOf(0);

      if (!G.isSemiSorted()) {
        throw new IllegalStateException("Graph must be semi-sorted");
      }
      final SegmentIndexStore commonNeighborIndexG = new SegmentIndexStore(G, 65536, 1024);
      final IntegerProperty G_out__degree = new IntegerProperty(getArrayFactory().allocateIntArray(G.numNodes()));
      addResource(G_out__degree);
      final long G_out__degree_addr = ((UnsafeIntArray)(G_out__degree.array)).getAddressOf(0);

      Parallel.foreach(
          new ThreadPool.ForEachInt(G.numNodes()) {
            @Override
            public void doSegment(int t0_from, int t0_to) throws InterruptedException {
              for (int t0 = t0_from; t0 < t0_to; t0++) {
                UNSAFE.putInt(null, G_out__degree_addr + t0 * UnsafeUtils.SIZE_OF_Int, (int) G.outDegree(t0));
              }
              checkCancellation();
            }
          }
      );
      Parallel.foreach(
          new ThreadPool.ForEachInt(G.numNodes()) {
            @Override
            public void doSegment(int j_from, int j_to) throws InterruptedException {
              // Each segment builds its own context and iterator, so threads never share a
              // counter.
              final CommonCountContext cni_context = new CommonCountContext(getPrintHelper(), G);
              final IndexedCommonNeighborIterator cni_iterator = new IndexedCommonNeighborIterator(
                  G, commonNeighborIndexG, cni_context, getRuntimeConfig());

              for (int j = j_from; j < j_to; ++j) {
                for (long out = G.begin(j); out < G.begin(j + 1); ++out) {
                  int i = -1;
                  int common = 0;
                  i = G.nodeIdx(out);
                  common = 0;
                  cni_context.j = j;
                  cni_context.common = common;
                  cni_iterator.setSourceAndDestination(j, i);
                  cni_iterator.startSearch();
                  // Example: 2 common neighbors with out-degrees 4 and 5 give 2 / (9 − 2) ≈ 0.286.
                  common = cni_context.common;
                  // Jaccard similarity of the two endpoints' neighborhoods
                  UNSAFE.putDouble(null, G_sim_addr + edgeIdGetter.getEdgeId(out) * UnsafeUtils.SIZE_OF_Double,
                      (common / (double) (((UNSAFE.getInt(null, G_out__degree_addr + i * UnsafeUtils.SIZE_OF_Int) + UNSAFE
                          .getInt(null, G_out__degree_addr + j * UnsafeUtils.SIZE_OF_Int))) - common)));
                }
                // Vertices with out-degree 0 are skipped and keep whatever keepCount value they
                // already had.
                if ((UNSAFE.getInt(null, G_out__degree_addr + j * UnsafeUtils.SIZE_OF_Int) > 0) == true) {
                  double p = 0;
                  // Example: out-degree 10 with e = 0.5 gives 3.162…, stored as 3.
                  p = Math.pow(UNSAFE.getInt(null, G_out__degree_addr + j * UnsafeUtils.SIZE_OF_Int), e);
                  UNSAFE.putInt(null, G_keepCount_addr + j * UnsafeUtils.SIZE_OF_Int, (int) p);
                }
              }
              checkCancellation();
            }
          }
      );
      // The degree cache is released right after the loop; cleanup in the finally block still runs
      // on every exit.
      G_out__degree.close();
    } finally {
      cleanup();
    }

  }

  /**
   * Only arguments 2 and 3, the keepCount and similarity property names, are outputs; any other
   * index or procedure name throws.
   */
  public boolean isOutArg(String procedureName, int argIndex) {
    if (procedureName == null) {
      throw new NullPointerException("procedureName must not be null");
    }

    switch (procedureName) {
      case "sparsification":
        switch (argIndex) {
          case 0:
            return false;
          case 1:
            return false;
          case 2:
            return true;
          case 3:
            return true;
          default:
            throw new IllegalArgumentException("invalid argument index "+argIndex+" for procedure "+procedureName);
        }

      default:
        throw new IllegalArgumentException("unknown procedure name: "+procedureName);
    }
  }

}
