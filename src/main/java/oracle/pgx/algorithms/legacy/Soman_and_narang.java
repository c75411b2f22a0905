/*
 * Partitions a directed graph's vertices into communities and writes each vertex's community
 * number into the named long vertex property, returning the number of communities. First it counts
 * triangles per edge, and it seeds every vertex as its own root weighted by its largest edge
 * triangle count. A sequential breadth-first sweep then merges roots of equal weight. After that,
 * repeated two-phase parallel rounds move each vertex to the in-neighbor community with the best
 * degree-penalised triangle score. Community membership and weight live together in one off-heap
 * record array. Per-community out-degree totals are kept in step with every move so the penalty
 * stays current.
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
import oracle.pgx.runtime.bfs.Bfs;
import oracle.pgx.runtime.commonneighbor.CommonNeighborContext;
import oracle.pgx.runtime.commonneighbor.IndexedCommonNeighborIterator;
import oracle.pgx.runtime.commonneighbor.SegmentIndexStore;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.property.impl.LongProperty;
import oracle.pgx.runtime.property.impl.NodeProperty;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDoubleArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeIntArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeLongArray;

import sun.misc.Unsafe;

public final class Soman_and_narang extends App {
  public Soman_and_narang() {
    this(null);
  }

  public Soman_and_narang(TaskContext origin) {
    super(origin);
  }

  /** Off-heap per-vertex records holding a weight and a community id side by side. */
  private static final class CombinedCommunityWeight implements MemoryResource {
    private static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();
    /**
     * Each record is a double weight followed by a long-sized slot; only the first int of that
     * slot is read or written as the community id.
     */
    private static final long ENTRY_SIZE = UnsafeUtils.SIZE_OF_Double + UnsafeUtils.SIZE_OF_Long;
    private static final long weight_offset = 0;
    private static final long community_offset = 0 + UnsafeUtils.SIZE_OF_Double;
    private final long baseAddress;
    private final long size;
    /**
     * Guards close so that a second call does not free the block again.
     */
    private boolean allocated = true;

    private CombinedCommunityWeight(long size) {
      this.baseAddress = UnsafeUtils.allocateMemory(size * ENTRY_SIZE, false);
      this.size = size;
    }

    /**
     * With 8-byte doubles and longs, index 3 puts the weight at baseAddress + 48 and the community
     * at baseAddress + 56.
     */
    private long getweightAddress(long index) {
      return baseAddress + index * ENTRY_SIZE + weight_offset;
    }

    private long getcommunityAddress(long index) {
      return baseAddress + index * ENTRY_SIZE + community_offset;
    }

    private double weight(long index) {
      return UNSAFE.getDouble(null, getweightAddress(index));
    }

    private int community(long index) {
      return UNSAFE.getInt(null, getcommunityAddress(index));
    }

    private void weight(long index, double value) {
      UNSAFE.putDouble(null, getweightAddress(index), value);
    }

    private void community(long index, int value) {
      UNSAFE.putInt(null, getcommunityAddress(index), value);
    }

    @Override
    public void close() {
      // Frees exactly the size * ENTRY_SIZE bytes allocated in the constructor.
      if (allocated) {
        UnsafeUtils.freeMemory(baseAddress, size * ENTRY_SIZE);
        allocated = false;
      }
    }
  }

  /**
   * Receives callbacks from the common-neighbor iterator for one edge at a time and counts only
   * nextFull calls; the caller resets numTriangles before each search and reads it back
   * afterwards.
   */
  private static final class TriangleContext implements CommonNeighborContext {
    private final PrintHelper printHelper;
    private GmGraph G;
    private int src;
    private int dest;
    private int numTriangles;

    private TriangleContext(PrintHelper printHelper, GmGraph G) {
      this.printHelper = printHelper;
      this.G = G;
    }

    @Override
    public void next(int commonNeighbor) {
    }

    @Override
    public void nextFull(int commonNeighbor, long srcNeighborIdx, long destNeighborIdx) {
      numTriangles++;
    }

    private PrintHelper getPrintHelper() {
      return printHelper;
    }
  }

  /**
   * Requires a directed, semi-sorted graph. Argument 2 names the output property, and the result
   * is the count of vertices that remain their own community root.
   */
  @Procedure
  public long community_detection(
      GmGraphWithProperties _G_WithProperties, int max_iterations, String G_community_id_ext)
      throws InterruptedException {
    try {
      final GmGraph G = _G_WithProperties.getGraph();
      final GmGraph.EdgeIdGetter edgeIdGetter = G.getEdgeIdGetter();

      if (!G.isDirected()) {
        throw new UnsupportedOperationException("running algorithms on undirected graphs not supported.");
      }

      final LongProperty G_community_id = (LongProperty)(_G_WithProperties.getVertexPropertyByName(G_community_id_ext));
      // The raw address lets the final numbering passes write longs straight into the output
      // property.
      final long G_community_id_addr = ((UnsafeLongArray)(G_community_id.array)).getAddressOf(0);
      // Reverse edges must exist before the voting phase walks incoming edges with rBegin and
      // e_rev2idx.
      G.makeReverseEdges();

      if (!G.isSemiSorted()) {
        throw new IllegalStateException("Graph must be semi-sorted");
      }
      final SegmentIndexStore commonNeighborIndexG = new SegmentIndexStore(G, 65536, 1024);
      // Holds mutable state shared by the anonymous classes: vertex is the current BFS root read
      // by the traversal callbacks, and stable is cleared by any round that moves a vertex.
      final class LoopState {
        int vertex;
        boolean stable;
      }
      ;
      final LoopState state = new LoopState();
      int iteration = 0;
      state.stable = false;
      // Counts community roots during final numbering and becomes the return value.
      long id = 0;
      final IntegerProperty G_triangles = new IntegerProperty(getArrayFactory().allocateIntArray(G.numEdges()));
      addResource(G_triangles);
      final long G_triangles_addr = ((UnsafeIntArray)(G_triangles.array)).getAddressOf(0);
      final DoubleProperty G_edge_weight = new DoubleProperty(getArrayFactory().allocateDoubleArray(G.numEdges()));
      addResource(G_edge_weight);
      final long G_edge_weight_addr = ((UnsafeDoubleArray)(G_edge_weight.array)).getAddressOf(0);
      final CombinedCommunityWeight G_combined_community_weight_ = new CombinedCommunityWeight(G.numNodes());
      addResource(G_combined_community_weight_);
      // Holds each vertex's proposed community so that the proposal phase reads only the previous
      // round's memberships; the apply phase copies it back afterwards.
      final NodeProperty G_community_aux = new NodeProperty(getArrayFactory().allocateIntArray(G.numNodes()));
      addResource(G_community_aux);
      final long G_community_aux_addr = ((UnsafeIntArray)(G_community_aux.array)).getAddressOf(0);
      // Indexed by community id, this holds the summed out-degree of the community's members and
      // feeds the score penalty.
      final IntegerProperty G_community_degree = new IntegerProperty(getArrayFactory().allocateIntArray(G.numNodes()));
      addResource(G_community_degree);
      final long G_community_degree_addr = ((UnsafeIntArray)(G_community_degree.array)).getAddressOf(0);
      final IntegerProperty G_out__degree = new IntegerProperty(getArrayFactory().allocateIntArray(G.numNodes()));
      addResource(G_out__degree);
      final long G_out__degree_addr = ((UnsafeIntArray)(G_out__degree.array)).getAddressOf(0);
      // Pulls every vertex reachable through community roots of equal weight into the current root's community.
      final Bfs community_detectionBfs = new Bfs(
          G, false, false, false, false,
          getDataStructureFactory(),
          getRuntimeConfig()) {
        @Override
        public final void visitFw(int v) throws InterruptedException {
          // Moves v into the current root's community and shifts v's out-degree from the old
          // community total to the new one.
          int old = -1;
          int new22 = -1;
          old = G_combined_community_weight_.community(v);
          new22 = G_combined_community_weight_.community(state.vertex);
          G_combined_community_weight_.community(v, new22);
          G_community_degree.atomicAdd(old, (-1) * UNSAFE.getInt(null, G_out__degree_addr + v * UnsafeUtils.SIZE_OF_Int));
          G_community_degree.atomicAdd(new22, UNSAFE.getInt(null, G_out__degree_addr + v * UnsafeUtils.SIZE_OF_Int));
        }

        @Override
        public final void visitRv(int v) throws InterruptedException {
        }

        @Override
        public final boolean checkNavigator(int node, long edge) throws InterruptedException {
          // Edges are followed only into vertices that are still their own root and whose weight
          // equals the current root's, e.g. two roots both weighted 3.0 merge, while a root
          // weighted 2.0 stops the traversal.
          return (((G_combined_community_weight_.community(node)) == node) && ((G_combined_community_weight_.weight(node)) == (G_combined_community_weight_
              .weight(state.vertex))));
        }
      }
          ;
      addResource(community_detectionBfs);

      iteration = 0;
      state.stable = false;
      // Caches out-degrees as ints; the BFS, the initial community degrees and the move phase all
      // read this array.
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
      // Count the triangles each edge takes part in.
      Parallel.foreach(
          new ThreadPool.ForEachInt(G.numNodes()) {
            @Override
            public void doSegment(int _n18_from, int _n18_to) throws InterruptedException {
              // Each segment gets its own context and iterator, so threads never share a triangle
              // counter.
              final TriangleContext cni_context = new TriangleContext(getPrintHelper(), G);
              final IndexedCommonNeighborIterator cni_iterator = new IndexedCommonNeighborIterator(
                  G, commonNeighborIndexG, cni_context, getRuntimeConfig());
              for (int _n18 = _n18_from; _n18 < _n18_to; ++_n18) {
                for (long _t19_idx = G.begin(_n18); _t19_idx < G.begin(_n18 + 1); ++_t19_idx) {
                  final int _t19 = G.nodeIdx(_t19_idx);
                  int src = -1;
                  int dest = -1;
                  int numTriangles = 0;
                  long e = -1;
                  e = _t19_idx;
                  src = _n18;
                  dest = _t19;
                  numTriangles = 0;
                  cni_context.src = src;
                  // Resets the shared counter before each edge's search so that counts from
                  // earlier edges do not carry over.
                  cni_context.numTriangles = numTriangles;
                  cni_iterator.setSourceAndDestination(src, dest);
                  cni_iterator.startSearch();
                  numTriangles = cni_context.numTriangles;
                  UNSAFE.putInt(null, G_triangles_addr + edgeIdGetter.getEdgeId(e) * UnsafeUtils.SIZE_OF_Int, numTriangles);
                  // Zeroed here; the next pass overwrites it only for vertices whose out-edge
                  // triangle total is nonzero.
                  UNSAFE.putDouble(null, G_edge_weight_addr + edgeIdGetter.getEdgeId(e) * UnsafeUtils.SIZE_OF_Double, 0.0);
                }
              }
              checkCancellation();
            }
          }
      );
      Parallel.foreach(
          new ThreadPool.ForEachInt(G.numNodes()) {
            @Override
            public void doSegment(int n_from, int n_to) throws InterruptedException {
              for (int n = n_from; n < n_to; ++n) {
                int sum = 0;
                int max = 0;
                sum = 0;
                for (long out = G.begin(n); out < G.begin(n + 1); ++out) {
                  sum = sum + UNSAFE.getInt(null, G_triangles_addr + edgeIdGetter.getEdgeId(out) * UnsafeUtils.SIZE_OF_Int);
                }
                // A zero total would divide by zero, so such edges keep weight 0. With triangle
                // counts 1 and 3, the weights become 0.25 and 0.75.
                if (sum != 0) {
                  for (long e3 = G.begin(n); e3 < G.begin(n + 1); ++e3) {
                    UNSAFE.putDouble(null, G_edge_weight_addr + edgeIdGetter.getEdgeId(e3) * UnsafeUtils.SIZE_OF_Double,
                        ((UNSAFE.getInt(null, G_triangles_addr + edgeIdGetter.getEdgeId(e3) * UnsafeUtils.SIZE_OF_Int) / (double) sum)));
                  }
                }
                // Every vertex starts as a singleton root, and its proposal starts as itself.
                G_combined_community_weight_.community(n, n);
                UNSAFE.putInt(null, G_community_aux_addr + n * UnsafeUtils.SIZE_OF_Int, n);
                // A vertex with no out-edges keeps Integer.MIN_VALUE, so its weight is
                // -2147483648.0.
                max = Integer.MIN_VALUE;
                for (long e5 = G.begin(n); e5 < G.begin(n + 1); ++e5) {
                  max = Math.max(max, UNSAFE.getInt(null, G_triangles_addr + edgeIdGetter.getEdgeId(e5) * UnsafeUtils.SIZE_OF_Int));
                }
                G_combined_community_weight_.weight(n, max);
                // A singleton community's degree is its own out-degree.
                UNSAFE.putInt(null, G_community_degree_addr + n * UnsafeUtils.SIZE_OF_Int,
                    UNSAFE.getInt(null, G_out__degree_addr + n * UnsafeUtils.SIZE_OF_Int));
              }
              checkCancellation();
            }
          }
      );
      // The sweep is sequential and runs in increasing vertex id. A root absorbed by an earlier
      // BFS fails the check and is skipped, so lower ids claim equal-weight roots first.
      state.vertex = 0;
      while ((state.vertex < G.numNodes())) {
        if ((G_combined_community_weight_.community(state.vertex)) == (state.vertex)) {
          {
            community_detectionBfs.prepare(state.vertex);
            community_detectionBfs.doBfsForward();
          }
        }
        checkCancellation();
        ++state.vertex;
      }
      {
        // The loop ends after a round with no moves or after max_iterations rounds; a
        // max_iterations of 0 or less skips voting entirely.
        while (((!(state.stable)) && (iteration < max_iterations))) {
          state.stable = true;
          // Each vertex picks the in-neighbor community with the best triangle score.
          Parallel.foreach(
              new ThreadPool.ForEachInt(G.numNodes()) {
                @Override
                public void doSegment(int n8_from, int n8_to) throws InterruptedException {
                  for (int n8 = n8_from; n8 < n8_to; ++n8) {
                    double maxValue = 0;
                    int c = -1;

                    // Starting at negative infinity means the first qualifying in-neighbor is
                    // always accepted, even with a zero or negative score. With none qualifying, c
                    // stays the current community.
                    maxValue = Double.NEGATIVE_INFINITY;
                    c = G_combined_community_weight_.community(n8);
                    for (long e9_r_e = G.rBegin(n8); e9_r_e < G.rBegin(n8 + 1); ++e9_r_e) {
                      // The reverse index is mapped back to the forward edge index so that
                      // getEdgeId reads the same triangle slot written earlier.
                      final long e9 = G.e_rev2idx(e9_r_e);
                      int sum = 0;
                      int i = -1;
                      int comm = -1;
                      i = G.nodeIdxSrc(e9);
                      comm = G_combined_community_weight_.community(i);
                      sum = 0;
                      for (long z = G.begin(i); z < G.begin(i + 1); ++z) {
                        sum = sum + UNSAFE.getInt(null, G_triangles_addr + edgeIdGetter.getEdgeId(z) * UnsafeUtils.SIZE_OF_Int);
                      }
                      // The sum serves only as a filter: in-neighbors with no triangles on any
                      // out-edge cannot be chosen.
                      if (sum != 0) {
                        // Score = triangles on the edge × (1 − community degree / 2E). For
                        // example, 3 triangles, a community degree of 4 and 10 edges give 3 × (1 −
                        // 4/20) = 2.4.
                        if ((maxValue < (UNSAFE.getInt(null, G_triangles_addr + edgeIdGetter.getEdgeId(e9) * UnsafeUtils.SIZE_OF_Int)
                            * (1 - (UNSAFE.getInt(null, G_community_degree_addr + comm * UnsafeUtils.SIZE_OF_Int) / (double) (((2L) * (G.numEdges()))))))) == true) {
                          maxValue = UNSAFE.getInt(null, G_triangles_addr + edgeIdGetter.getEdgeId(e9) * UnsafeUtils.SIZE_OF_Int)
                              * (1 - (UNSAFE.getInt(null, G_community_degree_addr + comm * UnsafeUtils.SIZE_OF_Int) / (double) (((2L) * (G.numEdges())))));
                          c = comm;
                        }
                      }
                    }
                    UNSAFE.putInt(null, G_community_aux_addr + n8 * UnsafeUtils.SIZE_OF_Int, c);
                  }
                  checkCancellation();
                }
              }
          );
          // The apply phase starts only after every proposal is written, so no vertex sees another
          // vertex's move from the same round.
          Parallel.foreach(
              new ThreadPool.ForEachInt(G.numNodes()) {
                @Override
                public void doSegment(int n10_from, int n10_to) throws InterruptedException {
                  for (int n10 = n10_from; n10 < n10_to; ++n10) {
                    int old11 = -1;
                    int new12 = -1;

                    old11 = G_combined_community_weight_.community(n10);
                    new12 = UNSAFE.getInt(null, G_community_aux_addr + n10 * UnsafeUtils.SIZE_OF_Int);
                    if ((old11 != new12) == true) {
                      G_combined_community_weight_.community(n10, new12);
                      // Degree totals use atomicAdd because many vertices may leave or join the
                      // same community concurrently.
                      G_community_degree.atomicAdd(old11, (-1) * UNSAFE.getInt(null, G_out__degree_addr + n10 * UnsafeUtils.SIZE_OF_Int));
                      G_community_degree.atomicAdd(new12, UNSAFE.getInt(null, G_out__degree_addr + n10 * UnsafeUtils.SIZE_OF_Int));
                      state.stable = false;
                    }
                  }
                  checkCancellation();
                }
              }
          );
          ++iteration;
          checkCancellation();
        }
      }

      // Number the community roots consecutively, then give every vertex its root's number.
      for (int x = 0; x < G.numNodes(); ++x) {
        // A root gets the next consecutive number, so ids run from 0 to one less than the root
        // count.
        if ((G_combined_community_weight_.community(x)) == x) {
          UNSAFE.putLong(null, G_community_id_addr + x * UnsafeUtils.SIZE_OF_Long, id);
          id = id + 1;
        }
        checkCancellation();
      }

      for (int x13 = 0; x13 < G.numNodes(); ++x13) {
        int n14 = -1;
        n14 = G_combined_community_weight_.community(x13);
        // Each vertex copies the number stored at its community's slot; for a root this is its own
        // number.
        UNSAFE.putLong(null, G_community_id_addr + x13 * UnsafeUtils.SIZE_OF_Long, UNSAFE.getLong(null, G_community_id_addr + n14 * UnsafeUtils.SIZE_OF_Long));
        checkCancellation();
      }
      community_detectionBfs.close();
      return id;
    } finally {
      cleanup();
    }

  }

  /**
   * Only argument 2, the community id property name, is an output; any other index or procedure
   * name throws.
   */
  public boolean isOutArg(String procedureName, int argIndex) {
    if (procedureName == null) {
      throw new NullPointerException("procedureName must not be null");
    }

    switch (procedureName) {
      case "community_detection":
        switch (argIndex) {
          case 0:
            return false;
          case 1:
            return false;
          case 2:
            return true;
          default:
            throw new IllegalArgumentException("invalid argument index "+argIndex+" for procedure "+procedureName);
        }

      default:
        throw new IllegalArgumentException("unknown procedure name: "+procedureName);
    }
  }

}
