/*
 * Computes personalized PageRank from a set of source vertices and writes the scores into a double
 * vertex property that the caller names. The entry procedure picks a directed, undirected or
 * multi-table variant by graph type. The directed and undirected variants run the same sequence of
 * parallel loops. Each loop is an inner class whose fields the procedure fills in before handing
 * it to Parallel.foreach. Per-vertex rank and inverse out-degree sit side by side in an off-heap
 * two-double table, and a start-marker property and a next-rank property are allocated for each
 * run and registered as resources. Each round sums the optional dangling mass, computes new ranks
 * while summing the L1 change, and copies the new ranks back; after the last round the ranks are
 * divided by the source count and copied out.
 */
package oracle.pgx.algorithms;

import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.Node;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.UndirectedGmGraph;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.annotation.ProxyProcedure;
import oracle.pgx.runtime.collection.set.VertexSet;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.scalar.GmAtomicDouble;
import oracle.pgx.runtime.util.UnsafeUtils;

import sun.misc.Unsafe;

/**
 * The loop classes are inner (non-static), and _foreach90 and _foreach100 use that to call the
 * outer getOrigin(). The procedures keep no instance state of their own; they use only what App
 * provides through getRuntimeConfig(), getOrigin(), getDataStructureFactory(), addResource and
 * cleanup().
 */
public final class Personalized_pagerank_from_set extends App {


  /**
   * Delegates with a null origin context; what App does with a null origin is decided by App, not
   * here.
   */
  public Personalized_pagerank_from_set() {
    this(null);
  }

  /**
   * App keeps the origin context and returns it from getOrigin(); the procedures pass it to every
   * loop, and the loops hand it to checkCancellation.
   */
  public Personalized_pagerank_from_set(TaskContext origin) {

    super(origin);
  }


  /**
   * Personalized PageRank starting from a set of source vertices.
   *
   */
  @ProxyProcedure
  public void personalized_pagerank_from_set(GmGraphWithProperties _G_WithProperties, VertexSet source,
      double tol, double damp, int max_iter, boolean norm, @Node String _G_rank_name)
      throws InterruptedException {

    // UndirectedGmGraph is tested first, so an undirected graph takes that variant even if it also
    // reports being multi-table; only graphs that fail both tests reach the directed variant.
    if (_G_WithProperties.getGraph() instanceof UndirectedGmGraph) {
      personalized_pagerank_from_setUndirected0(_G_WithProperties, source, tol, damp, max_iter,
          norm, _G_rank_name);
    } else if (_G_WithProperties.getGraph().isMultitable()) {
      // Multi-table graphs go to a variant that does nothing but its semi-sorted check and then
      // throws UnsupportedOperationException.
      personalized_pagerank_from_setHeterogeneous0(_G_WithProperties, source, tol, damp, max_iter,
          norm, _G_rank_name);
    } else {
      // All arguments pass through unchanged, including _G_rank_name, the property that receives
      // the output ranks.
      personalized_pagerank_from_setDirected0(_G_WithProperties, source, tol, damp, max_iter, norm,
          _G_rank_name);
    }
  }


  /**
   * Off-heap table with one fixed-size entry per vertex holding two doubles: the inverse
   * out-degree at offset 0 and the working rank right after it. Keeping both in one entry puts an
   * in-neighbour's rank and inverse degree at adjacent addresses when _foreach92 reads them
   * together. No bounds checks are made, so every index must lie in [0, size).
   */
  private static final class mergedProperty6 extends AbstractMergedProperty
      implements MemoryResource {

    private static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();

    /**
     * The zero-weighted byte terms add nothing, so the entry is exactly two doubles; with 8-byte
     * doubles that is 16 bytes per vertex.
     */
    private static final long ENTRY_SIZE =
        0L * UnsafeUtils.SIZE_OF_Byte + UnsafeUtils.SIZE_OF_Double
            + 0L * UnsafeUtils.SIZE_OF_Byte + UnsafeUtils.SIZE_OF_Double
                + 0L * UnsafeUtils.SIZE_OF_Byte;

    private static final long GInverseDegreeOffset = 0;

    /**
     * The rank sits one double past the start of the entry; with 8-byte doubles, vertex 3's rank
     * is at baseAddress + 3*16 + 8 = baseAddress + 56.
     */
    private static final long _G_rankOffset = GInverseDegreeOffset + UnsafeUtils.SIZE_OF_Double;

    private final long baseAddress;

    private final long size;

    /**
     * Guards close() so that a second call does not free the same block again.
     */
    private boolean allocated = true;

    private mergedProperty6(long size) {

      // No values are written here; the procedure's loops write every rank (_foreach87 and then
      // _foreach89) and every inverse degree (_foreach88) over [0, numVertices) before the
      // iteration reads any entry.
      this.baseAddress = UnsafeUtils.allocateMemory(size * ENTRY_SIZE, false);
      this.size = size;
    }

    @Override
    public void close() {
      if (allocated) {
        // The length freed matches the allocation because both use the same final size and the
        // constant ENTRY_SIZE.
        UnsafeUtils.freeMemory(baseAddress, size * ENTRY_SIZE);
        allocated = false;
      }
    }

    private long getGInverseDegreeAddress(long index) {
      return baseAddress + index * ENTRY_SIZE + GInverseDegreeOffset;
    }

    private double getGInverseDegree(long index) {
      // Passing null as the base object makes Unsafe treat the long as a raw memory address, so
      // the read goes straight into the block allocated in the constructor.
      return UNSAFE.getDouble(null, getGInverseDegreeAddress(index));
    }

    private void setGInverseDegree(long index, double val) {
      UNSAFE.putDouble(null, getGInverseDegreeAddress(index), val);
    }

    private long get_G_rankAddress(long index) {
      return baseAddress + index * ENTRY_SIZE + _G_rankOffset;
    }

    private double get_G_rank(long index) {
      return UNSAFE.getDouble(null, get_G_rankAddress(index));
    }

    private void set_G_rank(long index, double val) {
      UNSAFE.putDouble(null, get_G_rankAddress(index), val);
    }
  }

  /**
   * Foreach
   *
   * _foreach87
   **/
  private final class _foreach87 extends ThreadPool.ForEachInt {


    /**
     * Only the config and origin are fixed at construction; the procedure assigns the other fields
     * and from/to, and then Parallel.foreach calls doSegment on sub-ranges of [from, to).
     */
    private _foreach87(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    // Values for uniform
    Personalized_pagerank_from_set.mergedProperty6 mergedProperty6_2;
    DoubleProperty _G_rank;
    GmGraph G9;
    GmGraphWithProperties _G9_WithProperties;
    GmVertexTableWithProperties __G9VertexTable;
    GmEdgeTableWithProperties __G9EdgeTable;

    // Values for bulk bulk
    GmVertexTableWithProperties __iter12VertexTable;

    @Override
    @LoopName("_foreach87")
    public void doSegment(int _iter12_from, int _iter12_to) throws InterruptedException {

      int iter12;

      for (iter12 = _iter12_from; iter12 < _iter12_to; iter12 += 1) {
        // Copies the caller's rank property into the working table, indexed by the same vertex id;
        // the procedure then runs _foreach89, which sets every working rank to 0.
        mergedProperty6_2.set_G_rank(iter12, _G_rank.get(iter12));
      }

      // Cancellation is checked once per segment, after the whole sub-range is done, not once per
      // vertex.
      checkCancellation(getOrigin());
    }
  }

  /**
   * Foreach
   *
   * _foreach88
   **/
  private final class _foreach88 extends ThreadPool.ForEachInt {


    private _foreach88(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    // Values for uniform
    Personalized_pagerank_from_set.mergedProperty6 mergedProperty6_2;
    GmGraph G9;
    GmGraphWithProperties _G9_WithProperties;
    GmVertexTableWithProperties __G9VertexTable;
    GmEdgeTableWithProperties __G9EdgeTable;

    // Values for bulk bulk
    GmVertexTableWithProperties __iterVertexTable;

    @Override
    @LoopName("_foreach88")
    public void doSegment(int _iter_from, int _iter_to) throws InterruptedException {

      int iter;

      for (iter = _iter_from; iter < _iter_to; iter += 1) {
        // The division is in double, so out-degree 4 stores 0.25 and out-degree 0 stores 1.0/0 =
        // Infinity. The value is read only for vertices w found in another vertex's reverse-edge
        // range in _foreach92.
        mergedProperty6_2.setGInverseDegree(iter, ((1.0) / (int) __G9VertexTable.outDegree(iter)));
      }

      checkCancellation(getOrigin());
    }
  }

  /**
   * Foreach
   *
   * _foreach89
   **/
  private final class _foreach89 extends ThreadPool.ForEachInt {


    private _foreach89(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    // Values for uniform
    BooleanProperty _G_is_start;
    Personalized_pagerank_from_set.mergedProperty6 mergedProperty6_2;
    GmGraph G9;
    GmGraphWithProperties _G9_WithProperties;
    GmVertexTableWithProperties __G9VertexTable;
    GmEdgeTableWithProperties __G9EdgeTable;

    // Values for bulk bulk
    GmVertexTableWithProperties __merged19VertexTable;

    @Override
    @LoopName("_foreach89")
    public void doSegment(int _merged19_from, int _merged19_to) throws InterruptedException {

      int merged19;

      for (merged19 = _merged19_from; merged19 < _merged19_to; merged19 += 1) {
        // Resets every vertex to rank 0 and not-a-source. The procedure runs _foreach90 after this
        // loop completes, so a source marked there cannot be cleared again here.
        mergedProperty6_2.set_G_rank(merged19, 0);
        _G_is_start.set(merged19, false);
      }

      checkCancellation(getOrigin());
    }
  }

  /**
   * Foreach
   *
   * _foreach90
   **/
  private final class _foreach90 extends ThreadPool.ForEachIntElement {

    /**
     * This loop walks the elements of the collection passed to super instead of an index range;
     * the procedure sets no from/to for it, and each element reaches processElement.
     */
    private _foreach90(VertexSet __collection, RuntimeConfig __runtimeConfig,
        TaskContext __origin) {
      super(__collection);
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    // Values for uniform
    VertexSet source;
    BooleanProperty _G_is_start;
    GmGraph G9;
    GmGraphWithProperties _G9_WithProperties;
    GmVertexTableWithProperties __G9VertexTable;
    GmEdgeTableWithProperties __G9EdgeTable;
    /**
     * The source count, copied in by the procedure; it keeps the default 0 until the procedure
     * assigns it.
     */
    int M = ((int) 0);
    Personalized_pagerank_from_set.mergedProperty6 mergedProperty6_2;

    @Override
    public void processElement(int n2) throws InterruptedException {

      GmVertexTableWithProperties __n2VertexTable = this.__G9VertexTable;

      _G_is_start.set(n2, true);

      // Each source starts at 1/M; with 4 sources each gets 0.25, so the initial ranks sum to 1. A
      // vertex outside the set keeps the 0 written by _foreach89.
      mergedProperty6_2.set_G_rank(n2, (1.0) / M);

      // Uses the outer instance's origin, because this class has no getOrigin() of its own.
      checkCancellation(Personalized_pagerank_from_set.this.getOrigin());
    }
  }

  /**
   * Foreach
   *
   * _foreach91
   **/
  private final class _foreach91 extends ThreadPool.ForEachInt {


    private _foreach91(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    // Values for uniform
    GmGraph G9;
    GmGraphWithProperties _G9_WithProperties;
    GmVertexTableWithProperties __G9VertexTable;
    GmEdgeTableWithProperties __G9EdgeTable;
    Personalized_pagerank_from_set.mergedProperty6 mergedProperty6_2;

    // Values for scalar
    GmAtomicDouble sum_n1 = new GmAtomicDouble(0.0);

    // Values for bulk bulk
    GmVertexTableWithProperties __n3VertexTable;

    @Override
    @LoopName("_foreach91")
    public void doSegment(int _n3_from, int _n3_to) throws InterruptedException {

      int n3;

      {
        // Each segment sums into a local first and adds to the shared atomic once, so threads
        // contend on sum_n1 once per segment instead of once per vertex.
        double sum_n1_prv = (0.0);

        sum_n1_prv = 0.0;
        for (n3 = _n3_from; n3 < _n3_to; n3 += 1) {

          // UpdateVertexPropertyNode:sum +=
          if ((int) __G9VertexTable.outDegree(n3) == 0) {
            // Only vertices with out-degree 0 contribute; their rank has no out-edge to flow
            // along, so it is gathered here and spread over all vertices through dangling_factor.
            sum_n1_prv += mergedProperty6_2.get_G_rank(n3);
          }
        }

        // The atomic add makes the total independent of how segments interleave, apart from
        // floating-point ordering.
        sum_n1.atomicAdd(sum_n1_prv);
      }

      checkCancellation(getOrigin());
    }
  }

  /**
   * Foreach
   *
   * _foreach92
   **/
  private final class _foreach92 extends ThreadPool.ForEachInt {


    private _foreach92(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    // Values for uniform
    GmGraph G9;
    GmGraphWithProperties _G9_WithProperties;
    GmVertexTableWithProperties __G9VertexTable;
    GmEdgeTableWithProperties __G9EdgeTable;
    BooleanProperty _G_is_start;
    double damp;
    /**
     * The same value is added to every vertex this round; it stays 0 unless the procedure computed
     * it because norm is set.
     */
    double dangling_factor = ((double) 0.0);
    Personalized_pagerank_from_set.mergedProperty6 mergedProperty6_2;
    /**
     * Receives the new ranks. Keeping them apart from the working table means every segment reads
     * only last round's ranks while other segments write this round's.
     */
    DoubleProperty _G_rank_next2;

    // Values for scalar
    GmAtomicDouble diff = new GmAtomicDouble(0.0);

    // Values for bulk bulk
    GmVertexTableWithProperties __merged18VertexTable;

    @Override
    @LoopName("_foreach92")
    public void doSegment(int _merged18_from, int _merged18_to) throws InterruptedException {

      int merged18;

      {
        // Per-segment part of the L1 change, added to the shared diff once at the end of the
        // segment.
        double diff_prv = (0.0);

        diff_prv = 0.0;
        for (merged18 = _merged18_from; merged18 < _merged18_to; merged18 += 1) {

          _G_rank_next2.set(merged18, mergedProperty6_2.get_G_rank(merged18));

          // G.in_nbrs.foreach w: UpdateVertexPropertyNode:val +=
          double val1 = (0.0);
          double val2 = (0.0);
          double sum_w2 = (0);

          double val;
          sum_w2 = 0;
          // The end bound is the start of vertex merged18+1's reverse range, so the loop covers
          // exactly [rBegin(v), rBegin(v+1)), the reverse edges of vertex v.
          long bound16 = __G9EdgeTable.rBegin(merged18 + 1);

          {

            long __w_nbrEdge_rev;

            for (__w_nbrEdge_rev = __G9EdgeTable.rBegin(merged18); __w_nbrEdge_rev < bound16; __w_nbrEdge_rev +=
                1) {

              __G9EdgeTable.eRev2Idx(__w_nbrEdge_rev);
              GmEdgeTableWithProperties ___w_nbrEdgeEdgeTable = __G9EdgeTable;
              // w is the vertex at the other end of this reverse edge, the in-neighbour whose rank
              // flows into merged18.
              int w = __G9EdgeTable.rNodeIdx(__w_nbrEdge_rev);
              // direction already confirmed for edge iter...
              GmVertexTableWithProperties ___w_nbrEdgeVertexTable =
                  ___w_nbrEdgeEdgeTable.getSourceTable();

              // Each in-neighbour passes on rank[w] / outDegree(w); for example, rank 0.3 with
              // out-degree 3 adds 0.1.
              sum_w2 +=
                  mergedProperty6_2.get_G_rank(w) * mergedProperty6_2.getGInverseDegree(w);
            }

          }

          // The teleport term goes only to sources and is the full (1 - damp) for each source, not
          // split by M; the later division by M in _foreach95 rescales. With damp 0.85 a source
          // gets 0.15 here and every other vertex gets 0.
          val1 = _G_is_start.get(merged18) ? (1 - damp) : 0;
          val2 = damp * sum_w2;
          // For a source with damp 0.85, sum_w2 0.2 and dangling_factor 0.01, this gives 0.15 +
          // 0.17 + 0.01 = 0.33.
          val = val1 + val2 + dangling_factor;

          _G_rank_next2.set(merged18, val);

          // The working rank is not modified by this loop, so the term is this vertex's change
          // between rounds; a new rank of 0.33 against an old rank of 0.25 adds 0.08.
          diff_prv += (Math.abs(val - mergedProperty6_2.get_G_rank(merged18)));
        }

        // Combined as in _foreach91, so after Parallel.foreach the diff field holds the L1
        // distance over all vertices.
        diff.atomicAdd(diff_prv);
      }

      checkCancellation(getOrigin());
    }
  }

  /**
   * Foreach
   *
   * _foreach94
   **/
  private final class _foreach94 extends ThreadPool.ForEachInt {


    private _foreach94(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    // Values for uniform
    Personalized_pagerank_from_set.mergedProperty6 mergedProperty6_2;
    DoubleProperty _G_rank_next2;
    GmGraph G9;
    GmGraphWithProperties _G9_WithProperties;
    GmVertexTableWithProperties __G9VertexTable;
    GmEdgeTableWithProperties __G9EdgeTable;

    // Values for bulk bulk
    GmVertexTableWithProperties __tVertexTable;

    @Override
    @LoopName("_foreach94")
    public void doSegment(int _t_from, int _t_to) throws InterruptedException {

      int t;

      for (t = _t_from; t < _t_to; t += 1) {

        // The copy-back makes the new ranks current for the next round. It must wait until
        // _foreach92 has finished everywhere, because that loop reads other vertices' working
        // ranks.
        mergedProperty6_2.set_G_rank(t, _G_rank_next2.get(t));
      }

      checkCancellation(getOrigin());
    }
  }

  /**
   * Foreach
   *
   * _foreach95
   **/
  private final class _foreach95 extends ThreadPool.ForEachInt {


    private _foreach95(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    // Values for uniform
    GmGraph G9;
    GmGraphWithProperties _G9_WithProperties;
    GmVertexTableWithProperties __G9VertexTable;
    GmEdgeTableWithProperties __G9EdgeTable;
    int M = ((int) 0);
    Personalized_pagerank_from_set.mergedProperty6 mergedProperty6_2;

    // Values for bulk bulk
    GmVertexTableWithProperties __n4VertexTable;

    @Override
    @LoopName("_foreach95")
    public void doSegment(int _n4_from, int _n4_to) throws InterruptedException {

      int n4;

      for (n4 = _n4_from; n4 < _n4_to; n4 += 1) {

        // Divides each rank by the source count. When norm is set, or no vertex has out-degree 0,
        // a round maps total rank T to M*(1 - damp) + damp*T, whose fixed point is M, so this
        // division moves the total toward 1. For example, with M = 2 a rank of 0.6 becomes 0.3.
        mergedProperty6_2.set_G_rank(n4, (mergedProperty6_2.get_G_rank(n4) / M));
      }

      checkCancellation(getOrigin());
    }
  }

  /**
   * Foreach
   *
   * _foreach96
   **/
  private final class _foreach96 extends ThreadPool.ForEachInt {


    private _foreach96(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    // Values for uniform
    GmGraph G9;
    GmGraphWithProperties _G9_WithProperties;
    GmVertexTableWithProperties __G9VertexTable;
    GmEdgeTableWithProperties __G9EdgeTable;
    Personalized_pagerank_from_set.mergedProperty6 mergedProperty6_2;
    DoubleProperty _G_rank;

    // Values for bulk bulk
    GmVertexTableWithProperties __iter13VertexTable;

    @Override
    @LoopName("_foreach96")
    public void doSegment(int _iter13_from, int _iter13_to) throws InterruptedException {

      int iter13;

      for (iter13 = _iter13_from; iter13 < _iter13_to; iter13 += 1) {

        // Writes the final ranks into the caller's property, the only output of the procedure
        // (argument 6 in isOutArg).
        _G_rank.set(iter13, mergedProperty6_2.get_G_rank(iter13));
      }

      checkCancellation(getOrigin());
    }
  }

  /**
   * Procedure personalized_pagerank_from_setDirected0
   **/

  @Procedure
  public void personalized_pagerank_from_setDirected0(GmGraphWithProperties _G9_WithProperties,
      VertexSet source, double tol, double damp, int max_iter, boolean norm,
      @Node String _G_rank_name) throws InterruptedException {

    // Preamble
    GmGraph G9 = _G9_WithProperties.getGraph();
    GmVertexTableWithProperties __G9VertexTable = _G9_WithProperties.getMainVertexTable();
    GmEdgeTableWithProperties __G9EdgeTable = _G9_WithProperties.getMainEdgeTable();

    // This check is made before the try, so cleanup() is not called when it throws.
    if (!G9.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + G9 + " is not semi-sorted");
    }

    try {

      // Alloc and init vertex and edge property
      DoubleProperty _G_rank = (DoubleProperty) _G9_WithProperties.getVertexPropertyByName(
          _G_rank_name);

      // A property whose length differs from the vertex count is rejected, because every loop
      // indexes it by vertex 0..numVertices-1. A named property that is not a DoubleProperty fails
      // earlier, on the cast, with ClassCastException.
      if (_G_rank.size() != G9.numVertices()) {
        throw new IllegalArgumentException(
            _G_rank + " is not a valid " + "node" + " property for " + G9);
      }

      String mergedProperty6_name = "$mergedProperty6" + "$" + "0";
      // The table gets one entry per vertex of the main vertex table, the same range that every
      // index loop below covers.
      mergedProperty6 mergedProperty6_ = new mergedProperty6(__G9VertexTable.numVertices());
      _G9_WithProperties.addVertexPropertyByName(mergedProperty6_name, mergedProperty6_);
      // addResource registers the table with App; cleanup() then runs in the finally block on
      // every exit from the try.
      addResource(mergedProperty6_);

      // Bulk 0

      // G.nodes.foreach t: V
      _foreach87 _foreach87_ = new _foreach87(getRuntimeConfig(), getOrigin());
      _foreach87_.G9 = G9;
      _foreach87_._G9_WithProperties = _G9_WithProperties;
      _foreach87_.__G9VertexTable = __G9VertexTable;
      _foreach87_.__G9EdgeTable = __G9EdgeTable;
      _foreach87_._G_rank = _G_rank;
      _foreach87_.mergedProperty6_2 = mergedProperty6_;
      // Every index loop in this procedure covers the whole vertex range [0, numVertices).
      _foreach87_.from = 0;
      _foreach87_.to = __G9VertexTable.numVertices();

      Parallel.foreach(_foreach87_);

      // G.nodes.foreach t: UpdateVertexPropertyNode:outDegree()/int...
      _foreach88 _foreach88_ = new _foreach88(getRuntimeConfig(), getOrigin());
      _foreach88_.G9 = G9;
      _foreach88_._G9_WithProperties = _G9_WithProperties;
      _foreach88_.__G9VertexTable = __G9VertexTable;
      _foreach88_.__G9EdgeTable = __G9EdgeTable;
      _foreach88_.mergedProperty6_2 = mergedProperty6_;
      _foreach88_.from = 0;
      _foreach88_.to = __G9VertexTable.numVertices();

      Parallel.foreach(_foreach88_);

      // Values for uniform control flow
      double N = ((int) 0);
      int M = ((int) 0);
      double diff = ((double) 0.0);
      int cnt = ((int) 0);
      // This name ends in $1, while the undirected procedure uses $0, so the two variants register
      // different property names on the graph.
      String _G_is_start_name = "$_G_is_start" + "$" + "1";
      BooleanProperty _G_is_start = new BooleanProperty(
          getDataStructureFactory().allocateBooleanArray(__G9VertexTable.numVertices()));
      _G9_WithProperties.addVertexPropertyByName(_G_is_start_name, _G_is_start);
      addResource(_G_is_start);
      cnt = 0;
      // G.nodes.foreach n: V
      _foreach89 _foreach89_ = new _foreach89(getRuntimeConfig(), getOrigin());
      _foreach89_.G9 = G9;
      _foreach89_._G9_WithProperties = _G9_WithProperties;
      _foreach89_.__G9VertexTable = __G9VertexTable;
      _foreach89_.__G9EdgeTable = __G9EdgeTable;
      _foreach89_.mergedProperty6_2 = mergedProperty6_;
      _foreach89_._G_is_start = _G_is_start;
      _foreach89_.from = 0;
      _foreach89_.to = __G9VertexTable.numVertices();

      Parallel.foreach(_foreach89_);

      // Math.toIntExact throws ArithmeticException if the source set holds more than
      // Integer.MAX_VALUE vertices. M is needed both for the initial 1/M ranks and for the final
      // division.
      M = Math.toIntExact(source.size());

      // source.foreach n: mark start vertices
      _foreach90 _foreach90_ = new _foreach90(source, getRuntimeConfig(), getOrigin());
      _foreach90_.G9 = G9;
      _foreach90_._G9_WithProperties = _G9_WithProperties;
      _foreach90_.__G9VertexTable = __G9VertexTable;
      _foreach90_.__G9EdgeTable = __G9EdgeTable;
      _foreach90_.source = source;
      _foreach90_._G_is_start = _G_is_start;
      _foreach90_.M = M;
      _foreach90_.mergedProperty6_2 = mergedProperty6_;

      Parallel.foreach(_foreach90_);
      // N holds the vertex count as a double, so damp / N below is floating-point division.
      N = __G9VertexTable.numVertices();
      String _G_rank_next2_name = "$_G_rank_next2" + "$" + "1";

      DoubleProperty _G_rank_next2 = new DoubleProperty(
          getDataStructureFactory().allocateDoubleArray(__G9VertexTable.numVertices()));
      _G9_WithProperties.addVertexPropertyByName(_G_rank_next2_name, _G_rank_next2);
      addResource(_G_rank_next2);

      // WhileNode
      _foreach91 _foreach91_ = new _foreach91(getRuntimeConfig(), getOrigin());
      // The three loop objects are built once and reused each round; the procedure reassigns their
      // fields and resets their atomic accumulators in every iteration.
      _foreach92 _foreach92_ = new _foreach92(getRuntimeConfig(), getOrigin());
      _foreach94 _foreach94_ = new _foreach94(getRuntimeConfig(), getOrigin());

      // The do-while always runs at least one round and stops once diff <= tol or cnt reaches
      // max_iter. With max_iter 0, cnt becomes 1 and 1 < 0 is false, so exactly one update is
      // done.
      do {
        double dangling_factor = ((double) 0.0);
        cnt = cnt + 1;

        // normalize if needed;

        dangling_factor = ((double) 0.0);

        // Dangling mass is gathered only when norm is set; otherwise dangling_factor stays 0 and
        // the rank held by out-degree-0 vertices is not passed on.
        if (norm) {
          double sum_n1 = (0.0);

          sum_n1 = 0.0;

          // Resets the accumulator reused from the previous round; without this it would start
          // from last round's sum.
          _foreach91_.sum_n1.set(sum_n1);
          _foreach91_.mergedProperty6_2 = mergedProperty6_;
          _foreach91_.G9 = G9;
          _foreach91_._G9_WithProperties = _G9_WithProperties;
          _foreach91_.__G9VertexTable = __G9VertexTable;
          _foreach91_.__G9EdgeTable = __G9EdgeTable;
          _foreach91_.from = 0;
          _foreach91_.to = __G9VertexTable.numVertices();

          Parallel.foreach(_foreach91_);
          sum_n1 = _foreach91_.sum_n1.get();
          // Spreads damp times the dangling mass evenly over all N vertices; damp 0.85, N 4 and
          // dangling mass 0.2 give 0.0425 added to each vertex.
          dangling_factor = (damp / N) * sum_n1;
        }

        diff = 0.0;

        // Same reset for the reused diff accumulator; it must happen before every run, or earlier
        // rounds' change would keep the loop going.
        _foreach92_.diff.set(diff);
        _foreach92_.mergedProperty6_2 = mergedProperty6_;
        _foreach92_._G_rank_next2 = _G_rank_next2;
        _foreach92_.G9 = G9;
        _foreach92_._G9_WithProperties = _G9_WithProperties;
        _foreach92_.__G9VertexTable = __G9VertexTable;
        _foreach92_.__G9EdgeTable = __G9EdgeTable;
        _foreach92_.damp = damp;
        _foreach92_._G_is_start = _G_is_start;
        _foreach92_.dangling_factor = dangling_factor;
        _foreach92_.from = 0;
        _foreach92_.to = __G9VertexTable.numVertices();

        Parallel.foreach(_foreach92_);
        // diff now holds the sum of |new - old| over all vertices for this round, which the loop
        // condition compares with tol.
        diff = _foreach92_.diff.get();
        // G.nodes.foreach t: UpdateVertexPropertyNode:_G_rank_ne...

        _foreach94_.G9 = G9;
        _foreach94_._G9_WithProperties = _G9_WithProperties;
        _foreach94_.__G9VertexTable = __G9VertexTable;
        _foreach94_.__G9EdgeTable = __G9EdgeTable;
        _foreach94_._G_rank_next2 = _G_rank_next2;
        _foreach94_.mergedProperty6_2 = mergedProperty6_;
        _foreach94_.from = 0;
        _foreach94_.to = __G9VertexTable.numVertices();

        // The copy-back runs before the loop test, so the working table holds the latest round
        // whether the loop ends on tolerance or on count.
        Parallel.foreach(_foreach94_);
        // Adds one cancellation check per round on top of the per-segment checks inside each loop.
        checkCancellation(getOrigin());
      } while (diff > tol && cnt < max_iter);
      // iter loop
      // G.nodes.foreach t: UpdateVertexPropertyNode:_G_rank /...

      _foreach95 _foreach95_ = new _foreach95(getRuntimeConfig(), getOrigin());
      _foreach95_.G9 = G9;
      _foreach95_._G9_WithProperties = _G9_WithProperties;
      _foreach95_.__G9VertexTable = __G9VertexTable;
      _foreach95_.__G9EdgeTable = __G9EdgeTable;
      _foreach95_.M = M;
      _foreach95_.mergedProperty6_2 = mergedProperty6_;
      _foreach95_.from = 0;
      _foreach95_.to = __G9VertexTable.numVertices();

      // Scaling runs on the working table before _foreach96 copies it out, so the caller receives
      // the divided ranks.
      Parallel.foreach(_foreach95_);

      // G.nodes.foreach t: t._G_rank.set(Gen_foreach.foreach96...
      _foreach96 _foreach96_ = new _foreach96(getRuntimeConfig(), getOrigin());
      _foreach96_.G9 = G9;
      _foreach96_._G9_WithProperties = _G9_WithProperties;
      _foreach96_.__G9VertexTable = __G9VertexTable;
      _foreach96_.__G9EdgeTable = __G9EdgeTable;
      _foreach96_.mergedProperty6_2 = mergedProperty6_;
      _foreach96_._G_rank = _G_rank;
      _foreach96_.from = 0;
      _foreach96_.to = __G9VertexTable.numVertices();

      Parallel.foreach(_foreach96_);
      // The finally block still runs cleanup() after this return, and also when any loop throws,
      // including InterruptedException.
      return;
    } finally {
      cleanup();
    }
  }

  /**
   * Same two-double off-heap layout as mergedProperty6, with identical ENTRY_SIZE and offsets,
   * used by the undirected procedure.
   */
  private static final class mergedProperty7 extends AbstractMergedProperty
      implements MemoryResource {

    private static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();

    private static final long ENTRY_SIZE =
        0L * UnsafeUtils.SIZE_OF_Byte + UnsafeUtils.SIZE_OF_Double
            + 0L * UnsafeUtils.SIZE_OF_Byte + UnsafeUtils.SIZE_OF_Double
                + 0L * UnsafeUtils.SIZE_OF_Byte;

    private static final long GInverseDegreeOffset = 0;

    private static final long _G_rankOffset = GInverseDegreeOffset + UnsafeUtils.SIZE_OF_Double;

    private final long baseAddress;

    private final long size;

    private boolean allocated = true;

    private mergedProperty7(long size) {

      // Like mergedProperty6, nothing is written here; _foreach97/_foreach99 and _foreach98 fill
      // every entry over [0, numVertices) before _foreach102 reads any.
      this.baseAddress = UnsafeUtils.allocateMemory(size * ENTRY_SIZE, false);
      this.size = size;
    }

    @Override
    public void close() {
      if (allocated) {
        // Frees the same size * ENTRY_SIZE bytes that were allocated; the flag below makes
        // repeated close() calls no-ops.
        UnsafeUtils.freeMemory(baseAddress, size * ENTRY_SIZE);
        allocated = false;
      }
    }

    private long getGInverseDegreeAddress(long index) {
      return baseAddress + index * ENTRY_SIZE + GInverseDegreeOffset;
    }

    private double getGInverseDegree(long index) {
      return UNSAFE.getDouble(null, getGInverseDegreeAddress(index));
    }

    private void setGInverseDegree(long index, double val) {
      UNSAFE.putDouble(null, getGInverseDegreeAddress(index), val);
    }

    private long get_G_rankAddress(long index) {
      return baseAddress + index * ENTRY_SIZE + _G_rankOffset;
    }

    private double get_G_rank(long index) {
      return UNSAFE.getDouble(null, get_G_rankAddress(index));
    }

    private void set_G_rank(long index, double val) {
      UNSAFE.putDouble(null, get_G_rankAddress(index), val);
    }
  }

  /**
   * Foreach
   *
   * _foreach97
   **/
  private final class _foreach97 extends ThreadPool.ForEachInt {


    private _foreach97(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    // Values for uniform
    Personalized_pagerank_from_set.mergedProperty7 mergedProperty7_2;
    DoubleProperty _G_rank;
    UndirectedGmGraph G10;
    GmGraphWithProperties _G10_WithProperties;
    GmVertexTableWithProperties __G10VertexTable;
    GmEdgeTableWithProperties __G10EdgeTable;

    // Values for bulk bulk
    GmVertexTableWithProperties __iter14VertexTable;

    @Override
    @LoopName("_foreach97")
    public void doSegment(int _iter14_from, int _iter14_to) throws InterruptedException {

      int iter14;

      for (iter14 = _iter14_from; iter14 < _iter14_to; iter14 += 1) {
        // Mirrors _foreach87: copies the caller's ranks in, and _foreach99 later sets every
        // working rank to 0.
        mergedProperty7_2.set_G_rank(iter14, _G_rank.get(iter14));
      }

      checkCancellation(getOrigin());
    }
  }

  /**
   * Foreach
   *
   * _foreach98
   **/
  private final class _foreach98 extends ThreadPool.ForEachInt {


    private _foreach98(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    // Values for uniform
    Personalized_pagerank_from_set.mergedProperty7 mergedProperty7_2;
    UndirectedGmGraph G10;
    GmGraphWithProperties _G10_WithProperties;
    GmVertexTableWithProperties __G10VertexTable;
    GmEdgeTableWithProperties __G10EdgeTable;

    // Values for bulk bulk
    GmVertexTableWithProperties __iterVertexTable;

    @Override
    @LoopName("_foreach98")
    public void doSegment(int _iter_from, int _iter_to) throws InterruptedException {

      int iter;

      for (iter = _iter_from; iter < _iter_to; iter += 1) {
        // As in _foreach88, out-degree 4 gives 0.25 and out-degree 0 gives Infinity; the degree
        // comes from the undirected graph's vertex table.
        mergedProperty7_2.setGInverseDegree(iter,
            ((1.0) / (int) __G10VertexTable.outDegree(iter)));
      }

      checkCancellation(getOrigin());
    }
  }

  /**
   * Foreach
   *
   * _foreach99
   **/
  private final class _foreach99 extends ThreadPool.ForEachInt {


    private _foreach99(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    // Values for uniform
    BooleanProperty _G_is_start;
    Personalized_pagerank_from_set.mergedProperty7 mergedProperty7_2;
    UndirectedGmGraph G10;
    GmGraphWithProperties _G10_WithProperties;
    GmVertexTableWithProperties __G10VertexTable;
    GmEdgeTableWithProperties __G10EdgeTable;

    // Values for bulk bulk
    GmVertexTableWithProperties __merged21VertexTable;

    @Override
    @LoopName("_foreach99")
    public void doSegment(int _merged21_from, int _merged21_to) throws InterruptedException {

      int merged21;

      for (merged21 = _merged21_from; merged21 < _merged21_to; merged21 += 1) {
        // Resets rank and start flag for every vertex; this loop completes before _foreach100
        // marks the sources.
        mergedProperty7_2.set_G_rank(merged21, 0);
        _G_is_start.set(merged21, false);
      }

      checkCancellation(getOrigin());
    }
  }

  /**
   * Foreach
   *
   * _foreach100
   **/
  private final class _foreach100 extends ThreadPool.ForEachIntElement {

    /**
     * Like _foreach90, it walks the source collection given to super and sets no from/to.
     */
    private _foreach100(VertexSet __collection, RuntimeConfig __runtimeConfig, TaskContext __origin) {
      super(__collection);
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    // Values for uniform
    VertexSet source;
    BooleanProperty _G_is_start;
    UndirectedGmGraph G10;
    GmGraphWithProperties _G10_WithProperties;
    GmVertexTableWithProperties __G10VertexTable;
    GmEdgeTableWithProperties __G10EdgeTable;
    int M = ((int) 0);
    Personalized_pagerank_from_set.mergedProperty7 mergedProperty7_2;

    @Override
    public void processElement(int n2) throws InterruptedException {

      GmVertexTableWithProperties __n2VertexTable = this.__G10VertexTable;

      _G_is_start.set(n2, true);

      // Same 1/M start value as the directed variant; 5 sources give each 0.2.
      mergedProperty7_2.set_G_rank(n2, (1.0) / M);

      checkCancellation(Personalized_pagerank_from_set.this.getOrigin());
    }
  }

  /**
   * Foreach
   *
   * _foreach101
   **/
  private final class _foreach101 extends ThreadPool.ForEachInt {


    private _foreach101(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    // Values for uniform
    UndirectedGmGraph G10;
    GmGraphWithProperties _G10_WithProperties;
    GmVertexTableWithProperties __G10VertexTable;
    GmEdgeTableWithProperties __G10EdgeTable;
    Personalized_pagerank_from_set.mergedProperty7 mergedProperty7_2;

    // Values for scalar
    GmAtomicDouble sum_n1 = new GmAtomicDouble(0.0);

    // Values for bulk bulk
    GmVertexTableWithProperties __n3VertexTable;

    @Override
    @LoopName("_foreach101")
    public void doSegment(int _n3_from, int _n3_to) throws InterruptedException {

      int n3;

      {
        // Per-segment local sum, added to the shared atomic once per segment.
        double sum_n1_prv = (0.0);

        sum_n1_prv = 0.0;
        for (n3 = _n3_from; n3 < _n3_to; n3 += 1) {

          // UpdateVertexPropertyNode:sum +=
          if ((int) __G10VertexTable.outDegree(n3) == 0) {
            // Counts only vertices whose out-degree in the undirected graph's vertex table is 0.
            sum_n1_prv += mergedProperty7_2.get_G_rank(n3);
          }
        }

        sum_n1.atomicAdd(sum_n1_prv);
      }

      checkCancellation(getOrigin());
    }
  }

  /**
   * Foreach
   *
   * _foreach102
   **/
  private final class _foreach102 extends ThreadPool.ForEachInt {


    private _foreach102(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    // Values for uniform
    UndirectedGmGraph G10;
    GmGraphWithProperties _G10_WithProperties;
    GmVertexTableWithProperties __G10VertexTable;
    GmEdgeTableWithProperties __G10EdgeTable;
    BooleanProperty _G_is_start;
    double damp;
    double dangling_factor = ((double) 0.0);
    Personalized_pagerank_from_set.mergedProperty7 mergedProperty7_2;
    DoubleProperty _G_rank_next2;

    // Values for scalar
    GmAtomicDouble diff = new GmAtomicDouble(0.0);

    // Values for bulk bulk
    GmVertexTableWithProperties __merged20VertexTable;

    @Override
    @LoopName("_foreach102")
    public void doSegment(int _merged20_from, int _merged20_to) throws InterruptedException {

      int merged20;

      {
        double diff_prv = (0.0);

        diff_prv = 0.0;
        for (merged20 = _merged20_from; merged20 < _merged20_to; merged20 += 1) {

          _G_rank_next2.set(merged20, mergedProperty7_2.get_G_rank(merged20));

          // _directed_graph.in_nbrs.foreach w: UpdateVertexPropert...
          double val1 = (0.0);
          double val2 = (0.0);
          double sum_w2 = (0);

          double val;
          sum_w2 = 0;
          // Bounds the reverse range of vertex merged20 as [rBegin(v), rBegin(v+1)) in the
          // undirected graph's edge table.
          long bound15 = __G10EdgeTable.rBegin(merged20 + 1);

          {

            long __w_nbrEdge_rev;

            for (__w_nbrEdge_rev = __G10EdgeTable.rBegin(merged20); __w_nbrEdge_rev < bound15; __w_nbrEdge_rev +=
                1) {

              __G10EdgeTable.eRev2Idx(__w_nbrEdge_rev);
              GmEdgeTableWithProperties ___w_nbrEdgeEdgeTable = __G10EdgeTable;
              int w = __G10EdgeTable.rNodeIdx(__w_nbrEdge_rev);
              // direction already confirmed for edge iter...
              GmVertexTableWithProperties ___w_nbrEdgeVertexTable =
                  ___w_nbrEdgeEdgeTable.getSourceTable();

              // Adds rank[w] / outDegree(w) from the same table entry; rank 0.4 with degree 2 adds
              // 0.2.
              sum_w2 +=
                  mergedProperty7_2.get_G_rank(w) * mergedProperty7_2.getGInverseDegree(w);
            }

          }

          // Teleport term as in _foreach92: the full (1 - damp) goes to sources and 0 to all other
          // vertices.
          val1 = _G_is_start.get(merged20) ? (1 - damp) : 0;
          val2 = damp * sum_w2;
          val = val1 + val2 + dangling_factor;

          _G_rank_next2.set(merged20, val);

          // Measures the change against the unmodified working rank, so the shared diff ends up as
          // the L1 distance between rounds.
          diff_prv += (Math.abs(val - mergedProperty7_2.get_G_rank(merged20)));
        }

        diff.atomicAdd(diff_prv);
      }

      checkCancellation(getOrigin());
    }
  }

  /**
   * Foreach
   *
   * _foreach104
   **/
  private final class _foreach104 extends ThreadPool.ForEachInt {


    private _foreach104(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    // Values for uniform
    Personalized_pagerank_from_set.mergedProperty7 mergedProperty7_2;
    DoubleProperty _G_rank_next2;
    UndirectedGmGraph G10;
    GmGraphWithProperties _G10_WithProperties;
    GmVertexTableWithProperties __G10VertexTable;
    GmEdgeTableWithProperties __G10EdgeTable;

    // Values for bulk bulk
    GmVertexTableWithProperties __tVertexTable;

    @Override
    @LoopName("_foreach104")
    public void doSegment(int _t_from, int _t_to) throws InterruptedException {

      int t;

      for (t = _t_from; t < _t_to; t += 1) {

        // Must run after _foreach102 has finished, since that loop reads neighbours' working ranks
        // from this table.
        mergedProperty7_2.set_G_rank(t, _G_rank_next2.get(t));
      }

      checkCancellation(getOrigin());
    }
  }

  /**
   * Foreach
   *
   * _foreach105
   **/
  private final class _foreach105 extends ThreadPool.ForEachInt {


    private _foreach105(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    // Values for uniform
    UndirectedGmGraph G10;
    GmGraphWithProperties _G10_WithProperties;
    GmVertexTableWithProperties __G10VertexTable;
    GmEdgeTableWithProperties __G10EdgeTable;
    int M = ((int) 0);
    Personalized_pagerank_from_set.mergedProperty7 mergedProperty7_2;

    // Values for bulk bulk
    GmVertexTableWithProperties __n4VertexTable;

    @Override
    @LoopName("_foreach105")
    public void doSegment(int _n4_from, int _n4_to) throws InterruptedException {

      int n4;

      for (n4 = _n4_from; n4 < _n4_to; n4 += 1) {

        // Same final rescaling as _foreach95; with M = 4 a rank of 0.8 becomes 0.2.
        mergedProperty7_2.set_G_rank(n4, (mergedProperty7_2.get_G_rank(n4) / M));
      }

      checkCancellation(getOrigin());
    }
  }

  /**
   * Foreach
   *
   * _foreach106
   **/
  private final class _foreach106 extends ThreadPool.ForEachInt {


    private _foreach106(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    // Values for uniform
    DoubleProperty _G_rank;
    Personalized_pagerank_from_set.mergedProperty7 mergedProperty7_2;
    UndirectedGmGraph G10;
    GmGraphWithProperties _G10_WithProperties;
    GmVertexTableWithProperties __G10VertexTable;
    GmEdgeTableWithProperties __G10EdgeTable;

    // Values for bulk bulk
    GmVertexTableWithProperties __iter15VertexTable;

    @Override
    @LoopName("_foreach106")
    public void doSegment(int _iter15_from, int _iter15_to) throws InterruptedException {

      int iter15;

      for (iter15 = _iter15_from; iter15 < _iter15_to; iter15 += 1) {

        // Writes the result into the caller's property, argument 6 in isOutArg.
        _G_rank.set(iter15, mergedProperty7_2.get_G_rank(iter15));
      }

      checkCancellation(getOrigin());
    }
  }

  /**
   * Procedure personalized_pagerank_from_setUndirected0
   **/

  @Procedure
  public void personalized_pagerank_from_setUndirected0(GmGraphWithProperties _G10_WithProperties,
      VertexSet source, double tol, double damp, int max_iter, boolean norm,
      @Node String _G_rank_name) throws InterruptedException {

    // Preamble
    UndirectedGmGraph G10 = (UndirectedGmGraph) _G10_WithProperties.getGraph();
    GmVertexTableWithProperties __G10VertexTable = _G10_WithProperties.getMainVertexTable();
    GmEdgeTableWithProperties __G10EdgeTable = _G10_WithProperties.getMainEdgeTable();

    // Thrown before the try, so cleanup() is not called for this case.
    if (!G10.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + G10 + " is not semi-sorted");
    }

    try {

      // Alloc and init vertex and edge property
      DoubleProperty _G_rank = (DoubleProperty) _G10_WithProperties.getVertexPropertyByName(
          _G_rank_name);

      // Length check as in the directed procedure; a named property of another type fails on the
      // cast with ClassCastException before this check.
      if (_G_rank.size() != G10.numVertices()) {
        throw new IllegalArgumentException(
            _G_rank + " is not a valid " + "node" + " property for " + G10);
      }

      String mergedProperty7_name = "$mergedProperty7" + "$" + "0";
      // One entry per vertex of the main vertex table, registered by name on the graph and,
      // through addResource, with App for cleanup().
      mergedProperty7 mergedProperty7_ = new mergedProperty7(__G10VertexTable.numVertices());
      _G10_WithProperties.addVertexPropertyByName(mergedProperty7_name, mergedProperty7_);
      addResource(mergedProperty7_);

      // Bulk 1

      // G.nodes.foreach t: V
      _foreach97 _foreach97_ = new _foreach97(getRuntimeConfig(), getOrigin());
      _foreach97_.G10 = G10;
      _foreach97_._G10_WithProperties = _G10_WithProperties;
      _foreach97_.__G10VertexTable = __G10VertexTable;
      _foreach97_.__G10EdgeTable = __G10EdgeTable;
      _foreach97_._G_rank = _G_rank;
      _foreach97_.mergedProperty7_2 = mergedProperty7_;
      _foreach97_.from = 0;
      _foreach97_.to = __G10VertexTable.numVertices();

      Parallel.foreach(_foreach97_);

      // G.nodes.foreach t: UpdateVertexPropertyNode:outDegree()/int...
      _foreach98 _foreach98_ = new _foreach98(getRuntimeConfig(), getOrigin());
      _foreach98_.G10 = G10;
      _foreach98_._G10_WithProperties = _G10_WithProperties;
      _foreach98_.__G10VertexTable = __G10VertexTable;
      _foreach98_.__G10EdgeTable = __G10EdgeTable;
      _foreach98_.mergedProperty7_2 = mergedProperty7_;
      _foreach98_.from = 0;
      _foreach98_.to = __G10VertexTable.numVertices();

      Parallel.foreach(_foreach98_);

      // Values for uniform control flow
      double N = ((int) 0);
      int M = ((int) 0);
      double diff = ((double) 0.0);
      int cnt = ((int) 0);
      // The $0 suffix keeps this name apart from the $1 name registered by the directed procedure.
      String _G_is_start_name = "$_G_is_start" + "$" + "0";
      BooleanProperty _G_is_start = new BooleanProperty(
          getDataStructureFactory().allocateBooleanArray(__G10VertexTable.numVertices()));
      _G10_WithProperties.addVertexPropertyByName(_G_is_start_name, _G_is_start);
      addResource(_G_is_start);
      cnt = 0;
      // G.nodes.foreach n: V
      _foreach99 _foreach99_ = new _foreach99(getRuntimeConfig(), getOrigin());
      _foreach99_.G10 = G10;
      _foreach99_._G10_WithProperties = _G10_WithProperties;
      _foreach99_.__G10VertexTable = __G10VertexTable;
      _foreach99_.__G10EdgeTable = __G10EdgeTable;
      _foreach99_.mergedProperty7_2 = mergedProperty7_;
      _foreach99_._G_is_start = _G_is_start;
      _foreach99_.from = 0;
      _foreach99_.to = __G10VertexTable.numVertices();

      Parallel.foreach(_foreach99_);

      // Throws ArithmeticException if the set size does not fit in an int; this M feeds both
      // _foreach100 and _foreach105.
      M = Math.toIntExact(source.size());

      // source.foreach n: mark start vertices
      _foreach100 _foreach100_ = new _foreach100(source, getRuntimeConfig(), getOrigin());
      _foreach100_.G10 = G10;
      _foreach100_._G10_WithProperties = _G10_WithProperties;
      _foreach100_.__G10VertexTable = __G10VertexTable;
      _foreach100_.__G10EdgeTable = __G10EdgeTable;
      _foreach100_.source = source;
      _foreach100_._G_is_start = _G_is_start;
      _foreach100_.M = M;
      _foreach100_.mergedProperty7_2 = mergedProperty7_;

      Parallel.foreach(_foreach100_);
      // The double vertex count used for damp / N in the dangling factor.
      N = __G10VertexTable.numVertices();
      String _G_rank_next2_name = "$_G_rank_next2" + "$" + "0";

      DoubleProperty _G_rank_next2 = new DoubleProperty(
          getDataStructureFactory().allocateDoubleArray(__G10VertexTable.numVertices()));
      _G10_WithProperties.addVertexPropertyByName(_G_rank_next2_name, _G_rank_next2);
      addResource(_G_rank_next2);

      // WhileNode
      _foreach101 _foreach101_ = new _foreach101(getRuntimeConfig(), getOrigin());
      // Built once and reused each round, as in the directed procedure.
      _foreach102 _foreach102_ = new _foreach102(getRuntimeConfig(), getOrigin());
      _foreach104 _foreach104_ = new _foreach104(getRuntimeConfig(), getOrigin());

      // At least one round always runs; the loop ends once diff <= tol or cnt reaches max_iter.
      do {
        double dangling_factor = ((double) 0.0);
        cnt = cnt + 1;

        // normalize if needed;

        dangling_factor = ((double) 0.0);

        // Without norm, dangling_factor stays 0 for every round.
        if (norm) {
          double sum_n1 = (0.0);

          sum_n1 = 0.0;

          _foreach101_.sum_n1.set(sum_n1);
          _foreach101_.mergedProperty7_2 = mergedProperty7_;
          _foreach101_.G10 = G10;
          _foreach101_._G10_WithProperties = _G10_WithProperties;
          _foreach101_.__G10VertexTable = __G10VertexTable;
          _foreach101_.__G10EdgeTable = __G10EdgeTable;
          _foreach101_.from = 0;
          _foreach101_.to = __G10VertexTable.numVertices();

          Parallel.foreach(_foreach101_);
          sum_n1 = _foreach101_.sum_n1.get();
          // For example, damp 0.85, N 10 and dangling mass 0.5 add 0.0425 to every vertex.
          dangling_factor = (damp / N) * sum_n1;
        }

        diff = 0.0;

        _foreach102_.diff.set(diff);
        _foreach102_.mergedProperty7_2 = mergedProperty7_;
        _foreach102_._G_rank_next2 = _G_rank_next2;
        _foreach102_.G10 = G10;
        _foreach102_._G10_WithProperties = _G10_WithProperties;
        _foreach102_.__G10VertexTable = __G10VertexTable;
        _foreach102_.__G10EdgeTable = __G10EdgeTable;
        _foreach102_.damp = damp;
        _foreach102_._G_is_start = _G_is_start;
        _foreach102_.dangling_factor = dangling_factor;
        _foreach102_.from = 0;
        _foreach102_.to = __G10VertexTable.numVertices();

        Parallel.foreach(_foreach102_);
        // Read only after Parallel.foreach returns; this is the value tested against tol in the
        // loop condition.
        diff = _foreach102_.diff.get();
        // G.nodes.foreach t: UpdateVertexPropertyNode:_G_rank_ne...

        _foreach104_.G10 = G10;
        _foreach104_._G10_WithProperties = _G10_WithProperties;
        _foreach104_.__G10VertexTable = __G10VertexTable;
        _foreach104_.__G10EdgeTable = __G10EdgeTable;
        _foreach104_._G_rank_next2 = _G_rank_next2;
        _foreach104_.mergedProperty7_2 = mergedProperty7_;
        _foreach104_.from = 0;
        _foreach104_.to = __G10VertexTable.numVertices();

        // The copy-back precedes the loop test, so the final scaling always sees the last computed
        // round.
        Parallel.foreach(_foreach104_);
        checkCancellation(getOrigin());
      } while (diff > tol && cnt < max_iter);
      // iter loop
      // G.nodes.foreach t: UpdateVertexPropertyNode:_G_rank /...

      _foreach105 _foreach105_ = new _foreach105(getRuntimeConfig(), getOrigin());
      _foreach105_.G10 = G10;
      _foreach105_._G10_WithProperties = _G10_WithProperties;
      _foreach105_.__G10VertexTable = __G10VertexTable;
      _foreach105_.__G10EdgeTable = __G10EdgeTable;
      _foreach105_.M = M;
      _foreach105_.mergedProperty7_2 = mergedProperty7_;
      _foreach105_.from = 0;
      _foreach105_.to = __G10VertexTable.numVertices();

      // Scaling happens in the working table before _foreach106 copies it into the caller's
      // property.
      Parallel.foreach(_foreach105_);

      // G.nodes.foreach t: t._G_rank.set(Gen_foreach.foreach106...
      _foreach106 _foreach106_ = new _foreach106(getRuntimeConfig(), getOrigin());
      _foreach106_.G10 = G10;
      _foreach106_._G10_WithProperties = _G10_WithProperties;
      _foreach106_.__G10VertexTable = __G10VertexTable;
      _foreach106_.__G10EdgeTable = __G10EdgeTable;
      _foreach106_.mergedProperty7_2 = mergedProperty7_;
      _foreach106_._G_rank = _G_rank;
      _foreach106_.from = 0;
      _foreach106_.to = __G10VertexTable.numVertices();

      Parallel.foreach(_foreach106_);
      // cleanup() in the finally block runs after this return and on any exception thrown inside
      // the try.
      return;
    } finally {
      cleanup();
    }
  }

  /**
   * Procedure personalized_pagerank_from_setHeterogeneous0
   **/

  @Procedure
  public void personalized_pagerank_from_setHeterogeneous0(GmGraphWithProperties _G11_WithProperties,
      VertexSet source, double tol, double damp, int max_iter, boolean norm,
      @Node String _G_rank_name) throws InterruptedException {

    // Preamble
    GmGraph G11 = _G11_WithProperties.getGraph();

    // The semi-sorted check still runs first, so an unsorted multi-table graph gets
    // IllegalArgumentException rather than the unsupported-feature error.
    if (!G11.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + G11 + " is not semi-sorted");
    }

    try {

      // Every call that passes the check ends here; the finally block still runs cleanup() before
      // the exception propagates.
      throw new UnsupportedOperationException(
          "the following features are not supported for heterogeneous graphs: collections containing graph types");
    } finally {
      cleanup();
    }
  }

  /**
   * Tells the caller which argument positions are outputs. All four procedure names share one
   * argument layout: indices 0 to 5 are inputs, and index 6, the rank property name, is the only
   * output. For example, ("personalized_pagerank_from_setDirected0", 6) gives true, index 2 gives
   * false, and index 7 throws IllegalArgumentException.
   */
  @Override
  public boolean isOutArg(final String procedureName, final int argIndex) {
    // Checked before the switch, since switching on a null String would throw a
    // NullPointerException without this message.
    if (procedureName == null) {
      throw new NullPointerException("procedureName must not be null");
    }

    switch (procedureName) {
      case "personalized_pagerank_from_set":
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
            return false;
          case 6:
            // Index 6 is the property name that _foreach96 or _foreach106 writes the final ranks
            // into.
            return true;
          default:
            throw new IllegalArgumentException(
                "invalid argument index " + argIndex + " for procedure " + procedureName);
        }
      case "personalized_pagerank_from_setDirected0":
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
            return false;
          case 6:
            return true;
          default:
            throw new IllegalArgumentException(
                "invalid argument index " + argIndex + " for procedure " + procedureName);
        }
      case "personalized_pagerank_from_setUndirected0":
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
            return false;
          case 6:
            return true;
          default:
            throw new IllegalArgumentException(
                "invalid argument index " + argIndex + " for procedure " + procedureName);
        }
      case "personalized_pagerank_from_setHeterogeneous0":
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
            return false;
          case 6:
            return true;
          default:
            throw new IllegalArgumentException(
                "invalid argument index " + argIndex + " for procedure " + procedureName);
        }
      default:
        // Any name other than the four procedures, including one with different case, is rejected
        // here.
        throw new IllegalArgumentException("unknown procedure name: " + procedureName);
    }
  }



}
