/*
 * Computes weighted PageRank on a graph and writes each vertex's score into a named vertex
 * property. The entry method picks one of three procedures by graph kind: undirected, multi-table,
 * or otherwise directed. Each procedure checks that the graph is semi-sorted, builds per-vertex
 * out-degree and out-weight sums, and sets every rank to 1/N. It then repeats a two-phase step:
 * one parallel loop computes every vertex's next rank from its in-neighbours' current ranks into a
 * scratch property, and a second loop copies those values back. Threads split vertex index ranges
 * through Parallel.foreach, and per-segment partial sums are folded into shared atomic
 * accumulators. The loop runs at least once and stops when the summed absolute rank change is at
 * most tol or when max_iter steps have run.
 */
package oracle.pgx.algorithms;

import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.App;
import oracle.pgx.runtime.Edge;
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
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.scalar.GmAtomicDouble;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.LongArray;

import sun.misc.Unsafe;

/**
 * Each _foreachNN inner class is one parallel loop body. The owning procedure fills its fields
 * before every Parallel.foreach call, so a field the procedure never sets stays null or zero
 * inside doSegment.
 */
public final class Pagerank_weighted extends App {
  /**
   * Passes a null TaskContext, which every loop body later hands to checkCancellation through
   * getOrigin().
   */
  public Pagerank_weighted() {
    this(null);
  }
  
  public Pagerank_weighted(TaskContext origin) {
    super(origin);
  }
  
  /**
   * The order of the tests decides the path. A graph that is an UndirectedGmGraph always takes the
   * undirected procedure, even if it is also multi-table, because that test comes first. Only
   * other multi-table graphs take the heterogeneous path, and every remaining graph is treated as
   * directed. All three procedures receive the same seven arguments.
   */
  @ProxyProcedure
  public void pagerank_weighted(GmGraphWithProperties _G_WithProperties, double tol, double damp,
      int max_iter, boolean norm, @Edge String _G_weight_name, @Node String _G_rank_name)
      throws InterruptedException {
    if (_G_WithProperties.getGraph() instanceof UndirectedGmGraph) {
      pagerank_weightedUndirected0(_G_WithProperties, tol, damp, max_iter, norm, _G_weight_name,
          _G_rank_name);
    } else if (_G_WithProperties.getGraph().isMultitable()) {
      pagerank_weightedHeterogeneous0(_G_WithProperties, tol, damp, max_iter, norm, _G_weight_name,
          _G_rank_name);
    } else {
      pagerank_weightedDirected0(_G_WithProperties, tol, damp, max_iter, norm, _G_weight_name,
          _G_rank_name);
    }
  }
  
  // Off-heap storage holding rank and weight sum side by side for each vertex
  private static final class mergedProperty2 extends AbstractMergedProperty implements MemoryResource {
    private static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();
    
    /**
     * An entry is two doubles, so with 8-byte doubles ENTRY_SIZE is 16 and the byte term adds
     * nothing. For example, vertex 3's rank sits at baseAddress + 48 and its weight sum at
     * baseAddress + 56.
     */
    private static final long ENTRY_SIZE = UnsafeUtils.SIZE_OF_Double + (UnsafeUtils.SIZE_OF_Double + 0 * UnsafeUtils.SIZE_OF_Byte);
    
    private static final long _G_rankOffset = 0;
    
    private static final long _G_weight_sumOffset = (0 + UnsafeUtils.SIZE_OF_Double);
    
    /**
     * This is an absolute native address. Every read and write goes through Unsafe with a null
     * base object, so the block lies outside any Java array.
     */
    private final long baseAddress;
    
    private final long size;
    
    /**
     * Makes close() idempotent: a second call skips freeMemory instead of releasing the same block
     * twice.
     */
    private boolean allocated = true;
    
    /**
     * size is the vertex count of the main table. Nothing here writes the entries, so each
     * vertex's rank and weight sum must be stored before they are read.
     */
    private mergedProperty2(long size) {
      this.baseAddress = UnsafeUtils.allocateMemory(size * ENTRY_SIZE, false);
      this.size = size;
    }
    
    @Override
    public void close() {
      if (this.allocated) {
        UnsafeUtils.freeMemory(this.baseAddress, size * ENTRY_SIZE);
        this.allocated = false;
      }
    }
    
    /**
     * There is no bounds check. index must lie in [0, size), otherwise the computed address falls
     * outside the allocated block.
     */
    private long get_G_rankAddress(long index) {
      return this.baseAddress + index * ENTRY_SIZE + _G_rankOffset;
    }
    
    private double get_G_rank(long index) {
      return UNSAFE.getDouble(null, get_G_rankAddress(index));
    }
    
    private void set_G_rank(long index, double value) {
      UNSAFE.putDouble(null, get_G_rankAddress(index), value);
    }
    
    /**
     * The weight sum is stored right after the rank in the same entry, so one vertex's two values
     * are adjacent in memory.
     */
    private long get_G_weight_sumAddress(long index) {
      return this.baseAddress + index * ENTRY_SIZE + _G_weight_sumOffset;
    }
    
    private double get_G_weight_sum(long index) {
      return UNSAFE.getDouble(null, get_G_weight_sumAddress(index));
    }
    
    private void set_G_weight_sum(long index, double value) {
      UNSAFE.putDouble(null, get_G_weight_sumAddress(index), value);
    }
  }
  
  private final class _foreach40 extends ThreadPool.ForEachInt {
    DoubleProperty _G_rank;
    
    mergedProperty2 mergedProperty2_2;
    
    GmGraph G3;
    
    GmGraphWithProperties _G3_WithProperties;
    
    GmVertexTableWithProperties __G3VertexTable;
    
    GmEdgeTableWithProperties __G3EdgeTable;
    
    GmVertexTableWithProperties __iter4VertexTable;
    
    private final RuntimeConfig __runtimeConfig;
    
    private final TaskContext __origin;
    
    private _foreach40(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }
    
    private RuntimeConfig getRuntimeConfig() {
      return this.__runtimeConfig;
    }
    
    private TaskContext getOrigin() {
      return this.__origin;
    }
    
    @LoopName("_foreach40")
    public void doSegment(int _iter4_from, int _iter4_to) throws InterruptedException {
      // Loads the caller's rank value for every vertex in this segment into the rank slot of the
      // merged storage.
      for (int iter4 = _iter4_from; iter4 < _iter4_to; iter4++) {
        mergedProperty2_2.set_G_rank(iter4, _G_rank.get(iter4));
      }
      // Runs once per segment after its loop, so cancellation is checked between segments, not for
      // each vertex.
      checkCancellation(getOrigin());
      return;
    }
  }
  
  private final class _foreach41 extends ThreadPool.ForEachInt {
    IntegerProperty GDegree;
    
    GmGraph G3;
    
    GmGraphWithProperties _G3_WithProperties;
    
    GmVertexTableWithProperties __G3VertexTable;
    
    GmEdgeTableWithProperties __G3EdgeTable;
    
    GmVertexTableWithProperties __iterVertexTable;
    
    private final RuntimeConfig __runtimeConfig;
    
    private final TaskContext __origin;
    
    private _foreach41(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }
    
    private RuntimeConfig getRuntimeConfig() {
      return this.__runtimeConfig;
    }
    
    private TaskContext getOrigin() {
      return this.__origin;
    }
    
    @LoopName("_foreach41")
    public void doSegment(int _iter_from, int _iter_to) throws InterruptedException {
      for (int iter = _iter_from; iter < _iter_to; iter++) {
        // Records the main-table out-degree of each vertex. A zero here is the test _foreach44
        // uses to treat the vertex as dangling.
        GDegree.set(iter, (int) __G3VertexTable.outDegree(iter));
      }
      checkCancellation(getOrigin());
      return;
    }
  }
  
  private final class _foreach42 extends ThreadPool.ForEachInt {
    DoubleProperty _G_weight;
    
    GmGraph G3;
    
    mergedProperty2 mergedProperty2_2;
    
    /**
     * Vertex count held as a double, so 1.0 / N is floating-point division; with 4 vertices every
     * rank starts at 0.25.
     */
    double N = 0;
    
    GmGraphWithProperties _G3_WithProperties;
    
    GmVertexTableWithProperties __G3VertexTable;
    
    GmEdgeTableWithProperties __G3EdgeTable;
    
    GmVertexTableWithProperties __merged10VertexTable;
    
    private final RuntimeConfig __runtimeConfig;
    
    private final TaskContext __origin;
    
    private _foreach42(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }
    
    private RuntimeConfig getRuntimeConfig() {
      return this.__runtimeConfig;
    }
    
    private TaskContext getOrigin() {
      return this.__origin;
    }
    
    @LoopName("_foreach42")
    public void doSegment(int _merged10_from, int _merged10_to) throws InterruptedException {
      for (int merged10 = _merged10_from; merged10 < _merged10_to; merged10++) {
        // Sets each vertex's starting rank to the uniform value 1/N.
        mergedProperty2_2.set_G_rank(merged10, 1.0 / N);
        double sum_out0 = (double) (0.0);
        sum_out0 = (double) (0.0);
        {
          // begin(v) to begin(v + 1) bound v's out-edges in the forward adjacency. The same
          // position indexes the weight property directly in the directed graph.
          long bound11 = __G3EdgeTable.begin(merged10 + 1);
          for (long out = __G3EdgeTable.begin(merged10); out < bound11; out += 1) {
            GmEdgeTableWithProperties __outEdgeTable = __G3EdgeTable;
            sum_out0 += _G_weight.get(out);
          }
        }
        // A vertex with out-edge weights 1 and 3 stores 4. A vertex with no out-edges stores 0,
        // but it never appears as a source in _foreach45's in-edge loop, so that 0 is never a
        // divisor there.
        mergedProperty2_2.set_G_weight_sum(merged10, sum_out0);
      }
      checkCancellation(getOrigin());
      return;
    }
  }
  
  private final class _foreach44 extends ThreadPool.ForEachInt {
    IntegerProperty GDegree;
    
    /**
     * Shared by all worker threads of one run. The procedure resets it with set(0) before each
     * use.
     */
    GmAtomicDouble sum_v1 = new GmAtomicDouble((double) (0.0));
    
    GmGraph G3;
    
    mergedProperty2 mergedProperty2_2;
    
    GmGraphWithProperties _G3_WithProperties;
    
    GmVertexTableWithProperties __G3VertexTable;
    
    GmEdgeTableWithProperties __G3EdgeTable;
    
    GmVertexTableWithProperties __vVertexTable;
    
    private final RuntimeConfig __runtimeConfig;
    
    private final TaskContext __origin;
    
    private _foreach44(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }
    
    private RuntimeConfig getRuntimeConfig() {
      return this.__runtimeConfig;
    }
    
    private TaskContext getOrigin() {
      return this.__origin;
    }
    
    @LoopName("_foreach44")
    public void doSegment(int _v_from, int _v_to) throws InterruptedException {
      // Each segment sums into this private local first, so threads touch the shared atomic once
      // per segment instead of once per vertex.
      double sum_v1_prv = (double) (0.0);
      sum_v1_prv = (double) (0.0);
      for (int v = _v_from; v < _v_to; v++) {
        // A dangling vertex, one with out-degree 0, passes no rank along edges. Its rank is
        // collected here so it can be spread evenly over all vertices through dangling_factor.
        if (GDegree.get(v) == 0) {
          sum_v1_prv += mergedProperty2_2.get_G_rank(v);
        }
      }
      // Example: two segments with dangling totals 0.1 and 0.15 leave sum_v1 at 0.25, whatever
      // order their atomicAdd calls run in.
      sum_v1.atomicAdd(sum_v1_prv);
      checkCancellation(getOrigin());
      return;
    }
  }
  
  private final class _foreach45 extends ThreadPool.ForEachInt {
    double damp;
    
    double N = 0;
    
    /**
     * The same additive term for every vertex in one iteration: damp / N times the total rank of
     * dangling vertices, or 0 when norm is false.
     */
    double dangling_factor = 0;
    
    DoubleProperty _G_weight;
    
    GmGraph G3;
    
    DoubleProperty _G_rank_next0;
    
    mergedProperty2 mergedProperty2_2;
    
    /**
     * Total absolute rank change of one iteration, summed atomically across segments.
     */
    GmAtomicDouble diff = new GmAtomicDouble((double) (0.0));
    
    GmGraphWithProperties _G3_WithProperties;
    
    GmVertexTableWithProperties __G3VertexTable;
    
    GmEdgeTableWithProperties __G3EdgeTable;
    
    GmVertexTableWithProperties __merged9VertexTable;
    
    private final RuntimeConfig __runtimeConfig;
    
    private final TaskContext __origin;
    
    private _foreach45(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }
    
    private RuntimeConfig getRuntimeConfig() {
      return this.__runtimeConfig;
    }
    
    private TaskContext getOrigin() {
      return this.__origin;
    }
    
    @LoopName("_foreach45")
    public void doSegment(int _merged9_from, int _merged9_to) throws InterruptedException {
      double diff_prv = (double) (0.0);
      diff_prv = (double) (0.0);
      for (int merged9 = _merged9_from; merged9 < _merged9_to; merged9++) {
        _G_rank_next0.set(merged9, mergedProperty2_2.get_G_rank(merged9));
        double s = (double) (0.0);
        double val = (double) (0.0);
        s = (double) (0.0);
        {
          // rBegin(v) to rBegin(v + 1) bound the reverse-adjacency positions of v's in-edges.
          // eRev2Idx turns each position into the forward edge index used to read the weight, and
          // rNodeIdx gives the source vertex.
          long bound10 = __G3EdgeTable.rBegin(merged9 + 1);
          for (long __src_nbrEdge_rev = __G3EdgeTable.rBegin(merged9); __src_nbrEdge_rev < bound10; __src_nbrEdge_rev += 1) {
            long _src_nbrEdge = __G3EdgeTable.eRev2Idx(__src_nbrEdge_rev);
            GmEdgeTableWithProperties ___src_nbrEdgeEdgeTable = __G3EdgeTable;
            int src = __G3EdgeTable.rNodeIdx(__src_nbrEdge_rev);
            GmVertexTableWithProperties __srcVertexTableProperties = ___src_nbrEdgeEdgeTable.getSourceTable();
            long in = -1;
            GmEdgeTableWithProperties __inEdgeTable = null;
            in = _src_nbrEdge;
            __inEdgeTable = __G3EdgeTable;
            // Each in-neighbour src passes on the share of its rank given by this edge's weight
            // over src's total out-weight. For example, src with rank 0.25 and out-weights 1 and 3
            // sends 0.25 * 3 / 4 = 0.1875 along the weight-3 edge. The division follows double
            // arithmetic, so a source whose out-weights sum to 0 gives an infinite or NaN term.
            s += mergedProperty2_2.get_G_rank(src) * _G_weight.get(in) / mergedProperty2_2.get_G_weight_sum(src);
          }
        }
        // Teleport share plus damped incoming share plus the dangling share. Example: damp 0.85, N
        // 4, s 0.1875 and dangling_factor 0 give 0.0375 + 0.159375 = 0.196875.
        val = (1 - damp) / N + damp * s + dangling_factor;
        _G_rank_next0.set(merged9, val);
        // Old ranks come from the merged storage, which this loop never writes. Every vertex is
        // therefore computed from the same previous-step ranks, whatever the thread interleaving,
        // and diff is the L1 distance between consecutive steps.
        diff_prv += Math.abs((double) (val - mergedProperty2_2.get_G_rank(merged9)));
      }
      // Folds this segment's partial change into the shared total with one atomic add.
      diff.atomicAdd(diff_prv);
      checkCancellation(getOrigin());
      return;
    }
  }
  
  private final class _foreach47 extends ThreadPool.ForEachInt {
    DoubleProperty _G_rank_next0;
    
    GmGraph G3;
    
    mergedProperty2 mergedProperty2_2;
    
    GmGraphWithProperties _G3_WithProperties;
    
    GmVertexTableWithProperties __G3VertexTable;
    
    GmEdgeTableWithProperties __G3EdgeTable;
    
    GmVertexTableWithProperties __tVertexTable;
    
    private final RuntimeConfig __runtimeConfig;
    
    private final TaskContext __origin;
    
    private _foreach47(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }
    
    private RuntimeConfig getRuntimeConfig() {
      return this.__runtimeConfig;
    }
    
    private TaskContext getOrigin() {
      return this.__origin;
    }
    
    @LoopName("_foreach47")
    public void doSegment(int _t_from, int _t_to) throws InterruptedException {
      for (int t = _t_from; t < _t_to; t++) {
        // This is the second phase. It runs only after _foreach45 has finished every vertex, so no
        // in-neighbour read in that computation sees a rank from the current step.
        mergedProperty2_2.set_G_rank(t, _G_rank_next0.get(t));
      }
      checkCancellation(getOrigin());
      return;
    }
  }
  
  private final class _foreach48 extends ThreadPool.ForEachInt {
    DoubleProperty _G_rank;
    
    GmGraph G3;
    
    GmGraphWithProperties _G3_WithProperties;
    
    GmVertexTableWithProperties __G3VertexTable;
    
    GmEdgeTableWithProperties __G3EdgeTable;
    
    GmVertexTableWithProperties __iter5VertexTable;
    
    mergedProperty2 mergedProperty2_2;
    
    private final RuntimeConfig __runtimeConfig;
    
    private final TaskContext __origin;
    
    private _foreach48(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }
    
    private RuntimeConfig getRuntimeConfig() {
      return this.__runtimeConfig;
    }
    
    private TaskContext getOrigin() {
      return this.__origin;
    }
    
    @LoopName("_foreach48")
    public void doSegment(int _iter5_from, int _iter5_to) throws InterruptedException {
      for (int iter5 = _iter5_from; iter5 < _iter5_to; iter5++) {
        // Writes the final ranks into the caller's property. In the directed path this is the only
        // loop that writes to it.
        _G_rank.set(iter5, mergedProperty2_2.get_G_rank(iter5));
      }
      checkCancellation(getOrigin());
      return;
    }
  }
  
  @Procedure
  public void pagerank_weightedDirected0(GmGraphWithProperties _G3_WithProperties, double tol,
      double damp, int max_iter, boolean norm, @Edge String _G_weight_name,
      @Node String _G_rank_name) throws InterruptedException {
    GmGraph G3 = _G3_WithProperties.getGraph();
    GmVertexTableWithProperties __G3VertexTable = _G3_WithProperties.getMainVertexTable();
    GmEdgeTableWithProperties __G3EdgeTable = _G3_WithProperties.getMainEdgeTable();
    // The check sits before the try block, so a graph that is not semi-sorted throws without
    // reaching cleanup().
    if (!G3.isSemiSorted()) {
      throw new IllegalArgumentException((("graph " + G3) + " is not semi-sorted"));
    }
    try {
      // The cast throws ClassCastException if the named property is not a DoubleProperty. The size
      // checks that follow reject an edge property not sized to numEdges and a vertex property not
      // sized to numVertices. Because they sit inside the try block, cleanup() still runs on these
      // failures.
      DoubleProperty _G_weight = (DoubleProperty) _G3_WithProperties
          .getEdgePropertyByName(_G_weight_name);
      if (_G_weight.size() != G3.numEdges()) {
        throw new IllegalArgumentException(((((_G_weight + " is not a valid ") + "edge") + " property for ") + G3));
      }
      DoubleProperty _G_rank = (DoubleProperty) _G3_WithProperties
          .getVertexPropertyByName(_G_rank_name);
      if (_G_rank.size() != G3.numVertices()) {
        throw new IllegalArgumentException(((((_G_rank + " is not a valid ") + "node") + " property for ") + G3));
      }
      String mergedProperty2_name = "$mergedProperty2$0";
      // One merged entry per main-table vertex. It is registered as a vertex property under an
      // internal name and passed to addResource; cleanup() runs in the finally block whether the
      // procedure returns or throws.
      mergedProperty2 mergedProperty21 = new mergedProperty2(__G3VertexTable.numVertices());
      _G3_WithProperties.addVertexPropertyByName(mergedProperty2_name, mergedProperty21);
      addResource(mergedProperty21);
      _foreach40 _foreach401 = new _foreach40(getRuntimeConfig(), getOrigin());
      _foreach401.G3 = G3;
      _foreach401._G3_WithProperties = _G3_WithProperties;
      _foreach401.__G3VertexTable = __G3VertexTable;
      _foreach401.__G3EdgeTable = __G3EdgeTable;
      _foreach401._G_rank = _G_rank;
      _foreach401.mergedProperty2_2 = mergedProperty21;
      _foreach401.from = 0;
      _foreach401.to = __G3VertexTable.numVertices();
      Parallel.foreach(_foreach401);
      String GDegree_name = "$GDegree$2";
      // Scratch out-degree property, registered and handed to addResource in the same way as the
      // merged storage.
      IntegerProperty GDegree = new IntegerProperty(
          getDataStructureFactory().allocateIntArray((__G3VertexTable.numVertices())));
      _G3_WithProperties.addVertexPropertyByName(GDegree_name, GDegree);
      addResource(GDegree);
      _foreach41 _foreach411 = new _foreach41(getRuntimeConfig(), getOrigin());
      _foreach411.G3 = G3;
      _foreach411._G3_WithProperties = _G3_WithProperties;
      _foreach411.__G3VertexTable = __G3VertexTable;
      _foreach411.__G3EdgeTable = __G3EdgeTable;
      _foreach411.GDegree = GDegree;
      _foreach411.from = 0;
      _foreach411.to = __G3VertexTable.numVertices();
      Parallel.foreach(_foreach411);
      double N = (double) (0.0);
      double diff = (double) (0.0);
      int cnt = (int) (0);
      cnt = (int) (0);
      // The rank formula reads N as a double. With an empty graph every loop below has no
      // iterations, so the do-while runs once and ends with diff 0, which stops it whenever tol is
      // not negative.
      N = (double) (__G3VertexTable.numVertices());
      _foreach42 _foreach421 = new _foreach42(getRuntimeConfig(), getOrigin());
      _foreach421.N = N;
      _foreach421.mergedProperty2_2 = mergedProperty21;
      _foreach421.G3 = G3;
      _foreach421._G3_WithProperties = _G3_WithProperties;
      _foreach421.__G3VertexTable = __G3VertexTable;
      _foreach421.__G3EdgeTable = __G3EdgeTable;
      _foreach421._G_weight = _G_weight;
      _foreach421.from = 0;
      _foreach421.to = __G3VertexTable.numVertices();
      // Must finish before the main loop, because _foreach45 divides by the weight sums and reads
      // the 1/N starting ranks written here.
      Parallel.foreach(_foreach421);
      String _G_rank_next0_name = "$_G_rank_next0$5";
      // Holds next-step ranks so the current ranks stay unchanged while _foreach45 runs.
      DoubleProperty _G_rank_next0 = new DoubleProperty(
          getDataStructureFactory().allocateDoubleArray((__G3VertexTable.numVertices())));
      _G3_WithProperties.addVertexPropertyByName(_G_rank_next0_name, _G_rank_next0);
      addResource(_G_rank_next0);
      // The three loop bodies are built once and reused every iteration. Each pass refreshes their
      // fields and resets their atomic accumulators with set(...).
      _foreach44 _foreach441 = new _foreach44(getRuntimeConfig(), getOrigin());
      _foreach45 _foreach451 = new _foreach45(getRuntimeConfig(), getOrigin());
      _foreach47 _foreach471 = new _foreach47(getRuntimeConfig(), getOrigin());
      // Body-first loop, so at least one step runs even when max_iter is 0 or negative. With tol
      // 0.001 and max_iter 100 it stops at the first step whose diff is at most 0.001, or after
      // the 100th step.
      do {
        double dangling_factor = (double) (0.0);
        cnt++;
        dangling_factor = (double) (0.0);
        // When norm is false, dangling_factor stays 0 and rank held by dangling vertices is not
        // passed back to the other vertices. With dangling vertices present, the total of all
        // ranks then drops below 1 over the steps.
        if (norm) {
          {
            double sum_v1 = (double) (0.0);
            sum_v1 = (double) (0.0);
            _foreach441.G3 = G3;
            _foreach441._G3_WithProperties = _G3_WithProperties;
            _foreach441.__G3VertexTable = __G3VertexTable;
            _foreach441.__G3EdgeTable = __G3EdgeTable;
            _foreach441.sum_v1.set(sum_v1);
            _foreach441.mergedProperty2_2 = mergedProperty21;
            _foreach441.GDegree = GDegree;
            _foreach441.from = 0;
            _foreach441.to = __G3VertexTable.numVertices();
            Parallel.foreach(_foreach441);
            sum_v1 = (double) _foreach441.sum_v1.get();
            // Example: damp 0.85, N 4 and dangling ranks totalling 0.25 give 0.85 / 4 * 0.25 =
            // 0.053125, added to every vertex's next rank.
            dangling_factor = damp / N * sum_v1;
          }
        }
        diff = (double) (0.0);
        // Resets the shared change total so it holds only this step's change.
        _foreach451.diff.set(diff);
        _foreach451.mergedProperty2_2 = mergedProperty21;
        _foreach451._G_rank_next0 = _G_rank_next0;
        _foreach451.G3 = G3;
        _foreach451._G3_WithProperties = _G3_WithProperties;
        _foreach451.__G3VertexTable = __G3VertexTable;
        _foreach451.__G3EdgeTable = __G3EdgeTable;
        _foreach451._G_weight = _G_weight;
        _foreach451.dangling_factor = dangling_factor;
        _foreach451.N = N;
        _foreach451.damp = damp;
        _foreach451.from = 0;
        _foreach451.to = __G3VertexTable.numVertices();
        Parallel.foreach(_foreach451);
        // Read after Parallel.foreach returns, when every segment has added its partial change.
        diff = (double) _foreach451.diff.get();
        _foreach471.G3 = G3;
        _foreach471._G3_WithProperties = _G3_WithProperties;
        _foreach471.__G3VertexTable = __G3VertexTable;
        _foreach471.__G3EdgeTable = __G3EdgeTable;
        _foreach471._G_rank_next0 = _G_rank_next0;
        _foreach471.mergedProperty2_2 = mergedProperty21;
        _foreach471.from = 0;
        _foreach471.to = __G3VertexTable.numVertices();
        // Runs strictly after the compute loop: copying earlier would let later vertices read
        // ranks from the current step.
        Parallel.foreach(_foreach471);
        // An extra cancellation check once per step, in addition to the per-segment checks inside
        // the loops.
        checkCancellation(getOrigin());
      } while (((diff > tol) && (cnt < max_iter)));
      // After the loop the merged storage holds the last step's ranks, and this pass moves them
      // into the caller's property.
      _foreach48 _foreach481 = new _foreach48(getRuntimeConfig(), getOrigin());
      _foreach481.G3 = G3;
      _foreach481._G3_WithProperties = _G3_WithProperties;
      _foreach481.__G3VertexTable = __G3VertexTable;
      _foreach481.__G3EdgeTable = __G3EdgeTable;
      _foreach481.mergedProperty2_2 = mergedProperty21;
      _foreach481._G_rank = _G_rank;
      _foreach481.from = 0;
      _foreach481.to = __G3VertexTable.numVertices();
      Parallel.foreach(_foreach481);
    } finally {
      // Runs on normal return and on any exception thrown inside the try block.
      cleanup();
    }
  }
  
  // Off-heap storage holding rank and weight sum side by side for each vertex
  private static final class mergedProperty3 extends AbstractMergedProperty implements MemoryResource {
    private static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();
    
    /**
     * Same two-double layout as mergedProperty2: the rank at offset 0 and the weight sum
     * immediately after it.
     */
    private static final long ENTRY_SIZE = UnsafeUtils.SIZE_OF_Double + (UnsafeUtils.SIZE_OF_Double + 0 * UnsafeUtils.SIZE_OF_Byte);
    
    private static final long _G_rankOffset = 0;
    
    private static final long _G_weight_sumOffset = (0 + UnsafeUtils.SIZE_OF_Double);
    
    private final long baseAddress;
    
    private final long size;
    
    /**
     * Guards close() against freeing the block twice.
     */
    private boolean allocated = true;
    
    private mergedProperty3(long size) {
      this.baseAddress = UnsafeUtils.allocateMemory(size * ENTRY_SIZE, false);
      this.size = size;
    }
    
    @Override
    public void close() {
      if (this.allocated) {
        UnsafeUtils.freeMemory(this.baseAddress, size * ENTRY_SIZE);
        this.allocated = false;
      }
    }
    
    /**
     * Like mergedProperty2, there is no bounds check, so index must lie in [0, size).
     */
    private long get_G_rankAddress(long index) {
      return this.baseAddress + index * ENTRY_SIZE + _G_rankOffset;
    }
    
    private double get_G_rank(long index) {
      return UNSAFE.getDouble(null, get_G_rankAddress(index));
    }
    
    private void set_G_rank(long index, double value) {
      UNSAFE.putDouble(null, get_G_rankAddress(index), value);
    }
    
    private long get_G_weight_sumAddress(long index) {
      return this.baseAddress + index * ENTRY_SIZE + _G_weight_sumOffset;
    }
    
    private double get_G_weight_sum(long index) {
      return UNSAFE.getDouble(null, get_G_weight_sumAddress(index));
    }
    
    private void set_G_weight_sum(long index, double value) {
      UNSAFE.putDouble(null, get_G_weight_sumAddress(index), value);
    }
  }
  
  private final class _foreach49 extends ThreadPool.ForEachInt {
    DoubleProperty _G_rank;
    
    UndirectedGmGraph G4;
    
    GmGraphWithProperties _G4_WithProperties;
    
    GmVertexTableWithProperties __G4VertexTable;
    
    GmEdgeTableWithProperties __G4EdgeTable;
    
    GmVertexTableWithProperties __iter6VertexTable;
    
    mergedProperty3 mergedProperty3_2;
    
    private final RuntimeConfig __runtimeConfig;
    
    private final TaskContext __origin;
    
    private _foreach49(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }
    
    private RuntimeConfig getRuntimeConfig() {
      return this.__runtimeConfig;
    }
    
    private TaskContext getOrigin() {
      return this.__origin;
    }
    
    @LoopName("_foreach49")
    public void doSegment(int _iter6_from, int _iter6_to) throws InterruptedException {
      for (int iter6 = _iter6_from; iter6 < _iter6_to; iter6++) {
        // Loads the caller's rank for each vertex of the undirected graph into the merged storage.
        mergedProperty3_2.set_G_rank(iter6, _G_rank.get(iter6));
      }
      checkCancellation(getOrigin());
      return;
    }
  }
  
  private final class _foreach50 extends ThreadPool.ForEachInt {
    IntegerProperty GDegree;
    
    UndirectedGmGraph G4;
    
    GmGraphWithProperties _G4_WithProperties;
    
    GmVertexTableWithProperties __G4VertexTable;
    
    GmEdgeTableWithProperties __G4EdgeTable;
    
    GmVertexTableWithProperties __iterVertexTable;
    
    private final RuntimeConfig __runtimeConfig;
    
    private final TaskContext __origin;
    
    private _foreach50(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }
    
    private RuntimeConfig getRuntimeConfig() {
      return this.__runtimeConfig;
    }
    
    private TaskContext getOrigin() {
      return this.__origin;
    }
    
    @LoopName("_foreach50")
    public void doSegment(int _iter_from, int _iter_to) throws InterruptedException {
      for (int iter = _iter_from; iter < _iter_to; iter++) {
        // Degree as reported by the undirected graph's main vertex table. A zero marks the vertex
        // as dangling for _foreach53.
        GDegree.set(iter, (int) __G4VertexTable.outDegree(iter));
      }
      checkCancellation(getOrigin());
      return;
    }
  }
  
  private final class _foreach51 extends ThreadPool.ForEachInt {
    DoubleProperty _G_weight;
    
    UndirectedGmGraph G4;
    
    mergedProperty3 mergedProperty3_2;
    
    double N = 0;
    
    GmGraphWithProperties _G4_WithProperties;
    
    GmVertexTableWithProperties __G4VertexTable;
    
    GmEdgeTableWithProperties __G4EdgeTable;
    
    GmVertexTableWithProperties __merged12VertexTable;
    
    private final RuntimeConfig __runtimeConfig;
    
    private final TaskContext __origin;
    
    private _foreach51(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }
    
    private RuntimeConfig getRuntimeConfig() {
      return this.__runtimeConfig;
    }
    
    private TaskContext getOrigin() {
      return this.__origin;
    }
    
    @LoopName("_foreach51")
    public void doSegment(int _merged12_from, int _merged12_to) throws InterruptedException {
      for (int merged12 = _merged12_from; merged12 < _merged12_to; merged12++) {
        // Uniform start of 1/N per vertex, as in the directed path.
        mergedProperty3_2.set_G_rank(merged12, 1.0 / N);
        double sum_out0 = (double) (0.0);
        sum_out0 = (double) (0.0);
        {
          long bound9 = __G4EdgeTable.begin(merged12 + 1);
          for (long out = __G4EdgeTable.begin(merged12); out < bound9; out += 1) {
            GmEdgeTableWithProperties __outEdgeTable = __G4EdgeTable;
            // The weight is read at the id returned by the graph's edge-id getter, not at the
            // adjacency position out. The weight property's size was checked against numEdges,
            // while out ranges over adjacency positions.
            sum_out0 += _G_weight.get(G4.getEdgeIdGetter().getEdgeId(out));
          }
        }
        // The sum of weights over v's adjacency entries; it divides the rank v passes along each
        // entry in _foreach54.
        mergedProperty3_2.set_G_weight_sum(merged12, sum_out0);
      }
      checkCancellation(getOrigin());
      return;
    }
  }
  
  private final class _foreach53 extends ThreadPool.ForEachInt {
    IntegerProperty GDegree;
    
    GmAtomicDouble sum_v1 = new GmAtomicDouble((double) (0.0));
    
    UndirectedGmGraph G4;
    
    mergedProperty3 mergedProperty3_2;
    
    GmGraphWithProperties _G4_WithProperties;
    
    GmVertexTableWithProperties __G4VertexTable;
    
    GmEdgeTableWithProperties __G4EdgeTable;
    
    GmVertexTableWithProperties __vVertexTable;
    
    private final RuntimeConfig __runtimeConfig;
    
    private final TaskContext __origin;
    
    private _foreach53(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }
    
    private RuntimeConfig getRuntimeConfig() {
      return this.__runtimeConfig;
    }
    
    private TaskContext getOrigin() {
      return this.__origin;
    }
    
    @LoopName("_foreach53")
    public void doSegment(int _v_from, int _v_to) throws InterruptedException {
      double sum_v1_prv = (double) (0.0);
      sum_v1_prv = (double) (0.0);
      // The same dangling-rank sum as _foreach44, read from mergedProperty3.
      for (int v = _v_from; v < _v_to; v++) {
        if (GDegree.get(v) == 0) {
          sum_v1_prv += mergedProperty3_2.get_G_rank(v);
        }
      }
      // One atomic add per segment.
      sum_v1.atomicAdd(sum_v1_prv);
      checkCancellation(getOrigin());
      return;
    }
  }
  
  private final class _foreach54 extends ThreadPool.ForEachInt {
    double damp;
    
    double N = 0;
    
    double dangling_factor = 0;
    
    DoubleProperty _G_weight;
    
    UndirectedGmGraph G4;
    
    DoubleProperty _G_rank_next0;
    
    mergedProperty3 mergedProperty3_2;
    
    GmAtomicDouble diff = new GmAtomicDouble((double) (0.0));
    
    GmGraphWithProperties _G4_WithProperties;
    
    GmVertexTableWithProperties __G4VertexTable;
    
    GmEdgeTableWithProperties __G4EdgeTable;
    
    GmVertexTableWithProperties __merged11VertexTable;
    
    private final RuntimeConfig __runtimeConfig;
    
    private final TaskContext __origin;
    
    private _foreach54(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }
    
    private RuntimeConfig getRuntimeConfig() {
      return this.__runtimeConfig;
    }
    
    private TaskContext getOrigin() {
      return this.__origin;
    }
    
    @LoopName("_foreach54")
    public void doSegment(int _merged11_from, int _merged11_to) throws InterruptedException {
      double diff_prv = (double) (0.0);
      diff_prv = (double) (0.0);
      for (int merged11 = _merged11_from; merged11 < _merged11_to; merged11++) {
        _G_rank_next0.set(merged11, mergedProperty3_2.get_G_rank(merged11));
        double s = (double) (0.0);
        double val = (double) (0.0);
        s = (double) (0.0);
        {
          // The in-edge range of the vertex in the reverse adjacency. Positions map to edge
          // indexes through eRev2Idx and to the neighbour through rNodeIdx.
          long bound8 = __G4EdgeTable.rBegin(merged11 + 1);
          for (long __src_nbrEdge_rev = __G4EdgeTable.rBegin(merged11); __src_nbrEdge_rev < bound8; __src_nbrEdge_rev += 1) {
            long _src_nbrEdge = __G4EdgeTable.eRev2Idx(__src_nbrEdge_rev);
            GmEdgeTableWithProperties ___src_nbrEdgeEdgeTable = __G4EdgeTable;
            int src = __G4EdgeTable.rNodeIdx(__src_nbrEdge_rev);
            GmVertexTableWithProperties __srcVertexTableProperties = ___src_nbrEdgeEdgeTable.getSourceTable();
            long in = -1;
            GmEdgeTableWithProperties __inEdgeTable = null;
            in = _src_nbrEdge;
            __inEdgeTable = __G4EdgeTable;
            // The edge index is translated through getEdgeId before the weight is read, matching
            // _foreach51, so a neighbour's share uses the same weights that built its weight sum.
            s += mergedProperty3_2.get_G_rank(src) * _G_weight.get(G4.getEdgeIdGetter().getEdgeId(in)) / mergedProperty3_2.get_G_weight_sum(src);
          }
        }
        // Same formula as the directed path: (1 - damp) / N + damp * s + dangling_factor.
        val = (1 - damp) / N + damp * s + dangling_factor;
        _G_rank_next0.set(merged11, val);
        // L1 change against the merged ranks, which this loop only reads.
        diff_prv += Math.abs((double) (val - mergedProperty3_2.get_G_rank(merged11)));
      }
      diff.atomicAdd(diff_prv);
      checkCancellation(getOrigin());
      return;
    }
  }
  
  private final class _foreach56 extends ThreadPool.ForEachInt {
    DoubleProperty _G_rank_next0;
    
    UndirectedGmGraph G4;
    
    mergedProperty3 mergedProperty3_2;
    
    GmGraphWithProperties _G4_WithProperties;
    
    GmVertexTableWithProperties __G4VertexTable;
    
    GmEdgeTableWithProperties __G4EdgeTable;
    
    GmVertexTableWithProperties __tVertexTable;
    
    private final RuntimeConfig __runtimeConfig;
    
    private final TaskContext __origin;
    
    private _foreach56(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }
    
    private RuntimeConfig getRuntimeConfig() {
      return this.__runtimeConfig;
    }
    
    private TaskContext getOrigin() {
      return this.__origin;
    }
    
    @LoopName("_foreach56")
    public void doSegment(int _t_from, int _t_to) throws InterruptedException {
      for (int t = _t_from; t < _t_to; t++) {
        // Copy phase; it must follow the full run of _foreach54.
        mergedProperty3_2.set_G_rank(t, _G_rank_next0.get(t));
      }
      checkCancellation(getOrigin());
      return;
    }
  }
  
  private final class _foreach57 extends ThreadPool.ForEachInt {
    DoubleProperty _G_rank;
    
    UndirectedGmGraph G4;
    
    GmGraphWithProperties _G4_WithProperties;
    
    GmVertexTableWithProperties __G4VertexTable;
    
    GmEdgeTableWithProperties __G4EdgeTable;
    
    GmVertexTableWithProperties __iter7VertexTable;
    
    mergedProperty3 mergedProperty3_2;
    
    private final RuntimeConfig __runtimeConfig;
    
    private final TaskContext __origin;
    
    private _foreach57(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }
    
    private RuntimeConfig getRuntimeConfig() {
      return this.__runtimeConfig;
    }
    
    private TaskContext getOrigin() {
      return this.__origin;
    }
    
    @LoopName("_foreach57")
    public void doSegment(int _iter7_from, int _iter7_to) throws InterruptedException {
      for (int iter7 = _iter7_from; iter7 < _iter7_to; iter7++) {
        // Final write of the ranks into the caller's property.
        _G_rank.set(iter7, mergedProperty3_2.get_G_rank(iter7));
      }
      checkCancellation(getOrigin());
      return;
    }
  }
  
  @Procedure
  public void pagerank_weightedUndirected0(GmGraphWithProperties _G4_WithProperties, double tol,
      double damp, int max_iter, boolean norm, @Edge String _G_weight_name,
      @Node String _G_rank_name) throws InterruptedException {
    // The dispatcher sends only UndirectedGmGraph instances here, which makes this cast succeed
    // when called through pagerank_weighted.
    UndirectedGmGraph G4 = (UndirectedGmGraph) _G4_WithProperties.getGraph();
    GmVertexTableWithProperties __G4VertexTable = _G4_WithProperties.getMainVertexTable();
    GmEdgeTableWithProperties __G4EdgeTable = _G4_WithProperties.getMainEdgeTable();
    // Thrown before the try block, so cleanup() is not reached.
    if (!G4.isSemiSorted()) {
      throw new IllegalArgumentException((("graph " + G4) + " is not semi-sorted"));
    }
    try {
      // The same type and size checks as the directed path, inside the try block.
      DoubleProperty _G_weight = (DoubleProperty) _G4_WithProperties
          .getEdgePropertyByName(_G_weight_name);
      if (_G_weight.size() != G4.numEdges()) {
        throw new IllegalArgumentException(((((_G_weight + " is not a valid ") + "edge") + " property for ") + G4));
      }
      DoubleProperty _G_rank = (DoubleProperty) _G4_WithProperties
          .getVertexPropertyByName(_G_rank_name);
      if (_G_rank.size() != G4.numVertices()) {
        throw new IllegalArgumentException(((((_G_rank + " is not a valid ") + "node") + " property for ") + G4));
      }
      String mergedProperty3_name = "$mergedProperty3$0";
      // Sized by the main vertex table's vertex count, matching the range every loop below covers.
      mergedProperty3 mergedProperty31 = new mergedProperty3(__G4VertexTable.numVertices());
      _G4_WithProperties.addVertexPropertyByName(mergedProperty3_name, mergedProperty31);
      addResource(mergedProperty31);
      _foreach49 _foreach491 = new _foreach49(getRuntimeConfig(), getOrigin());
      _foreach491.G4 = G4;
      _foreach491._G4_WithProperties = _G4_WithProperties;
      _foreach491.__G4VertexTable = __G4VertexTable;
      _foreach491.__G4EdgeTable = __G4EdgeTable;
      _foreach491._G_rank = _G_rank;
      _foreach491.mergedProperty3_2 = mergedProperty31;
      _foreach491.from = 0;
      _foreach491.to = __G4VertexTable.numVertices();
      Parallel.foreach(_foreach491);
      String GDegree_name = "$GDegree$1";
      IntegerProperty GDegree = new IntegerProperty(
          getDataStructureFactory().allocateIntArray((__G4VertexTable.numVertices())));
      _G4_WithProperties.addVertexPropertyByName(GDegree_name, GDegree);
      addResource(GDegree);
      _foreach50 _foreach501 = new _foreach50(getRuntimeConfig(), getOrigin());
      _foreach501.G4 = G4;
      _foreach501._G4_WithProperties = _G4_WithProperties;
      _foreach501.__G4VertexTable = __G4VertexTable;
      _foreach501.__G4EdgeTable = __G4EdgeTable;
      _foreach501.GDegree = GDegree;
      _foreach501.from = 0;
      _foreach501.to = __G4VertexTable.numVertices();
      Parallel.foreach(_foreach501);
      double N = (double) (0.0);
      double diff = (double) (0.0);
      int cnt = (int) (0);
      cnt = (int) (0);
      // N as a double; an empty graph ends after one step with diff 0, as in the directed path.
      N = (double) (__G4VertexTable.numVertices());
      _foreach51 _foreach511 = new _foreach51(getRuntimeConfig(), getOrigin());
      _foreach511.N = N;
      _foreach511.mergedProperty3_2 = mergedProperty31;
      _foreach511.G4 = G4;
      _foreach511._G4_WithProperties = _G4_WithProperties;
      _foreach511.__G4VertexTable = __G4VertexTable;
      _foreach511.__G4EdgeTable = __G4EdgeTable;
      _foreach511._G_weight = _G_weight;
      _foreach511.from = 0;
      _foreach511.to = __G4VertexTable.numVertices();
      Parallel.foreach(_foreach511);
      String _G_rank_next0_name = "$_G_rank_next0$4";
      DoubleProperty _G_rank_next0 = new DoubleProperty(
          getDataStructureFactory().allocateDoubleArray((__G4VertexTable.numVertices())));
      _G4_WithProperties.addVertexPropertyByName(_G_rank_next0_name, _G_rank_next0);
      addResource(_G_rank_next0);
      _foreach53 _foreach531 = new _foreach53(getRuntimeConfig(), getOrigin());
      _foreach54 _foreach541 = new _foreach54(getRuntimeConfig(), getOrigin());
      _foreach56 _foreach561 = new _foreach56(getRuntimeConfig(), getOrigin());
      // At least one step runs; the stop rule matches the directed path.
      do {
        double dangling_factor = (double) (0.0);
        cnt++;
        dangling_factor = (double) (0.0);
        if (norm) {
          {
            double sum_v1 = (double) (0.0);
            sum_v1 = (double) (0.0);
            _foreach531.G4 = G4;
            _foreach531._G4_WithProperties = _G4_WithProperties;
            _foreach531.__G4VertexTable = __G4VertexTable;
            _foreach531.__G4EdgeTable = __G4EdgeTable;
            _foreach531.sum_v1.set(sum_v1);
            _foreach531.mergedProperty3_2 = mergedProperty31;
            _foreach531.GDegree = GDegree;
            _foreach531.from = 0;
            _foreach531.to = __G4VertexTable.numVertices();
            Parallel.foreach(_foreach531);
            sum_v1 = (double) _foreach531.sum_v1.get();
            // Example: damp 0.85, N 4 and dangling ranks totalling 0.25 give 0.053125 per vertex.
            dangling_factor = damp / N * sum_v1;
          }
        }
        diff = (double) (0.0);
        _foreach541.diff.set(diff);
        _foreach541.mergedProperty3_2 = mergedProperty31;
        _foreach541._G_rank_next0 = _G_rank_next0;
        _foreach541.G4 = G4;
        _foreach541._G4_WithProperties = _G4_WithProperties;
        _foreach541.__G4VertexTable = __G4VertexTable;
        _foreach541.__G4EdgeTable = __G4EdgeTable;
        _foreach541._G_weight = _G_weight;
        _foreach541.dangling_factor = dangling_factor;
        _foreach541.N = N;
        _foreach541.damp = damp;
        _foreach541.from = 0;
        _foreach541.to = __G4VertexTable.numVertices();
        Parallel.foreach(_foreach541);
        // diff now holds the change summed over every segment of this step.
        diff = (double) _foreach541.diff.get();
        _foreach561.G4 = G4;
        _foreach561._G4_WithProperties = _G4_WithProperties;
        _foreach561.__G4VertexTable = __G4VertexTable;
        _foreach561.__G4EdgeTable = __G4EdgeTable;
        _foreach561._G_rank_next0 = _G_rank_next0;
        _foreach561.mergedProperty3_2 = mergedProperty31;
        _foreach561.from = 0;
        _foreach561.to = __G4VertexTable.numVertices();
        // Copying only after the compute pass keeps every read in _foreach54 on the previous
        // step's ranks.
        Parallel.foreach(_foreach561);
        checkCancellation(getOrigin());
      } while (((diff > tol) && (cnt < max_iter)));
      _foreach57 _foreach571 = new _foreach57(getRuntimeConfig(), getOrigin());
      _foreach571.G4 = G4;
      _foreach571._G4_WithProperties = _G4_WithProperties;
      _foreach571.__G4VertexTable = __G4VertexTable;
      _foreach571.__G4EdgeTable = __G4EdgeTable;
      _foreach571.mergedProperty3_2 = mergedProperty31;
      _foreach571._G_rank = _G_rank;
      _foreach571.from = 0;
      _foreach571.to = __G4VertexTable.numVertices();
      // Moves the last step's ranks into the caller's property.
      Parallel.foreach(_foreach571);
    } finally {
      cleanup();
    }
  }
  
  private final class _foreach58 extends ThreadPool.ForEachInt {
    String GDegree_name;
    
    GmGraph G5;
    
    GmGraphWithProperties _G5_WithProperties;
    
    GmVertexTableWithProperties __iterVertexTable;
    
    GmSetProperty<String> __iterLabels;
    
    private final RuntimeConfig __runtimeConfig;
    
    private final TaskContext __origin;
    
    private _foreach58(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }
    
    private RuntimeConfig getRuntimeConfig() {
      return this.__runtimeConfig;
    }
    
    private TaskContext getOrigin() {
      return this.__origin;
    }
    
    @LoopName("_foreach58")
    public void doSegment(int _iter_from, int _iter_to) throws InterruptedException {
      // Each segment resolves the degree property of its vertex table by name. The table changes
      // from one Parallel.foreach call to the next.
      IntegerProperty __iter_GDegree = (IntegerProperty) __iterVertexTable
          .getPropertyByName(GDegree_name);
      // Sets each vertex's out-degree in the current table's degree property; a zero marks the
      // vertex as dangling for _foreach61.
      for (int iter = _iter_from; iter < _iter_to; iter++) {
        ((IntegerProperty) __iterVertexTable.getPropertyByName(GDegree_name)).set(iter,
            (int) __iterVertexTable.outDegree(iter));
      }
      checkCancellation(getOrigin());
      return;
    }
  }
  
  private final class _foreach59 extends ThreadPool.ForEachInt {
    String _G_weight_sum_name;
    
    String _G_weight_name;
    
    GmGraph G5;
    
    String _G_rank_name;
    
    double N = 0;
    
    GmGraphWithProperties _G5_WithProperties;
    
    GmVertexTableWithProperties __merged14VertexTable;
    
    GmSetProperty<String> __merged14Labels;
    
    private final RuntimeConfig __runtimeConfig;
    
    private final TaskContext __origin;
    
    private _foreach59(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }
    
    private RuntimeConfig getRuntimeConfig() {
      return this.__runtimeConfig;
    }
    
    private TaskContext getOrigin() {
      return this.__origin;
    }
    
    @LoopName("_foreach59")
    public void doSegment(int _merged14_from, int _merged14_to) throws InterruptedException {
      // The heterogeneous path has no merged storage. Starting ranks go straight into the caller's
      // rank property of each vertex table, and weight sums go into the table's scratch property.
      DoubleProperty __merged14__G_rank = (DoubleProperty) __merged14VertexTable
          .getPropertyByName(_G_rank_name);
      DoubleProperty __merged14__G_weight_sum = (DoubleProperty) __merged14VertexTable
          .getPropertyByName(_G_weight_sum_name);
      for (int merged14 = _merged14_from; merged14 < _merged14_to; merged14++) {
        __merged14__G_rank.set(merged14, 1.0 / N);
        double sum_out0 = (double) (0.0);
        sum_out0 = (double) (0.0);
        // Sums this vertex's out-weights over every edge table whose source is the current vertex
        // table. In each table, getBegin() at the local vertex index and at that index + 1 bound
        // the vertex's out-edges.
        for (GmEdgeTableWithProperties __outEdgeTable : __merged14VertexTable
            .getEdgeTablesWhereSource()) {
          LongArray outBegin0 = __outEdgeTable.getBegin();
          GmStringProperty ___out_nbrEdgeLabels = (GmStringProperty) __outEdgeTable.getLabels();
          DoubleProperty __out__G_weight = (DoubleProperty) __outEdgeTable
              .getPropertyByName(_G_weight_name);
          {
            long bound7 = outBegin0.get(merged14 + 1);
            for (long out = outBegin0.get(merged14); out < bound7; out += 1) {
              sum_out0 += __out__G_weight.get(out);
            }
          }
        }
        // For example, out-edges of weight 2 in one edge table and 3 in another give a sum of 5.
        __merged14__G_weight_sum.set(merged14, sum_out0);
      }
      checkCancellation(getOrigin());
      return;
    }
  }
  
  private final class _foreach61 extends ThreadPool.ForEachInt {
    String GDegree_name;
    
    String _G_rank_name;
    
    GmAtomicDouble sum_v1 = new GmAtomicDouble((double) (0.0));
    
    GmGraph G5;
    
    GmGraphWithProperties _G5_WithProperties;
    
    GmVertexTableWithProperties __vVertexTable;
    
    GmSetProperty<String> __vLabels;
    
    private final RuntimeConfig __runtimeConfig;
    
    private final TaskContext __origin;
    
    private _foreach61(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }
    
    private RuntimeConfig getRuntimeConfig() {
      return this.__runtimeConfig;
    }
    
    private TaskContext getOrigin() {
      return this.__origin;
    }
    
    @LoopName("_foreach61")
    public void doSegment(int _v_from, int _v_to) throws InterruptedException {
      // Rank and degree properties belong to the vertex table currently being processed.
      DoubleProperty __v__G_rank = (DoubleProperty) __vVertexTable.getPropertyByName(_G_rank_name);
      IntegerProperty __v_GDegree = (IntegerProperty) __vVertexTable.getPropertyByName(GDegree_name);
      double sum_v1_prv = (double) (0.0);
      sum_v1_prv = (double) (0.0);
      for (int v = _v_from; v < _v_to; v++) {
        // Vertices with out-degree 0 in their own table count as dangling.
        if (__v_GDegree.get(v) == 0) {
          sum_v1_prv += __v__G_rank.get(v);
        }
      }
      // Adds onto the value the procedure seeded with set(...), so the total carries across
      // tables.
      sum_v1.atomicAdd(sum_v1_prv);
      checkCancellation(getOrigin());
      return;
    }
  }
  
  private final class _foreach62 extends ThreadPool.ForEachInt {
    double damp;
    
    double N = 0;
    
    double dangling_factor = 0;
    
    String _G_weight_name;
    
    String _G_weight_sum_name;
    
    GmGraph G5;
    
    String _G_rank_next0_name;
    
    String _G_rank_name;
    
    GmAtomicDouble diff = new GmAtomicDouble((double) (0.0));
    
    GmGraphWithProperties _G5_WithProperties;
    
    GmVertexTableWithProperties __merged13VertexTable;
    
    GmSetProperty<String> __merged13Labels;
    
    private final RuntimeConfig __runtimeConfig;
    
    private final TaskContext __origin;
    
    private _foreach62(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }
    
    private RuntimeConfig getRuntimeConfig() {
      return this.__runtimeConfig;
    }
    
    private TaskContext getOrigin() {
      return this.__origin;
    }
    
    @LoopName("_foreach62")
    public void doSegment(int _merged13_from, int _merged13_to) throws InterruptedException {
      // Looked up once per segment: this table's current rank, its next-rank scratch, and its
      // weight sums.
      DoubleProperty __merged13__G_rank = (DoubleProperty) __merged13VertexTable
          .getPropertyByName(_G_rank_name);
      DoubleProperty __merged13__G_rank_next0 = (DoubleProperty) __merged13VertexTable
          .getPropertyByName(_G_rank_next0_name);
      DoubleProperty __merged13__G_weight_sum = (DoubleProperty) __merged13VertexTable
          .getPropertyByName(_G_weight_sum_name);
      double diff_prv = (double) (0.0);
      diff_prv = (double) (0.0);
      for (int merged13 = _merged13_from; merged13 < _merged13_to; merged13++) {
        __merged13__G_rank_next0.set(merged13, __merged13__G_rank.get(merged13));
        double s = (double) (0.0);
        double val = (double) (0.0);
        s = (double) (0.0);
        // In-edges can come from any edge table whose destination is this vertex table. The source
        // may belong to another vertex table, so the source's rank and weight sum are read from
        // that source table's properties.
        for (GmEdgeTableWithProperties ___src_nbrEdgeEdgeTable : __merged13VertexTable
            .getEdgeTablesWhereDestination()) {
          LongArray srcBegin0 = ___src_nbrEdgeEdgeTable.getRBegin();
          GmVertexTableWithProperties __srcVertexTableProperties = ___src_nbrEdgeEdgeTable
              .getSourceTable();
          GmSetProperty<String> __srcLabels = __srcVertexTableProperties.getVertexLabels();
          ___src_nbrEdgeEdgeTable.getSourceTable();
          DoubleProperty __src__G_weight_sum = (DoubleProperty) __srcVertexTableProperties
              .getPropertyByName(_G_weight_sum_name);
          DoubleProperty __src__G_rank = (DoubleProperty) __srcVertexTableProperties
              .getPropertyByName(_G_rank_name);
          DoubleProperty __in__G_weight = (DoubleProperty) ___src_nbrEdgeEdgeTable
              .getPropertyByName(_G_weight_name);
          {
            // getRBegin() is indexed by the destination's local index in this table; eRev2Idx maps
            // each reverse position to the edge index of the weight property.
            long bound6 = srcBegin0.get(merged13 + 1);
            for (long __src_nbrEdge_rev = srcBegin0.get(merged13); __src_nbrEdge_rev < bound6; __src_nbrEdge_rev += 1) {
              long _src_nbrEdge = ___src_nbrEdgeEdgeTable.eRev2Idx(__src_nbrEdge_rev);
              int src = ___src_nbrEdgeEdgeTable.rNodeIdx(__src_nbrEdge_rev);
              long in = -1;
              GmEdgeTableWithProperties __inEdgeTable = null;
              in = _src_nbrEdge;
              __inEdgeTable = ___src_nbrEdgeEdgeTable;
              // The same share as the directed path: source rank times edge weight over the
              // source's total out-weight.
              s += __src__G_rank.get(src) * ((DoubleProperty) __inEdgeTable
                  .getPropertyByName(_G_weight_name)).get(in)
                  / __src__G_weight_sum.get(src);
            }
          }
        }
        // N counts vertices over all tables, so 4 vertices split across 2 tables still give a
        // teleport share of (1 - damp) / 4.
        val = (1 - damp) / N + damp * s + dangling_factor;
        __merged13__G_rank_next0.set(merged13, val);
        // The old value comes from the caller's rank property, which the compute phase only reads.
        diff_prv += Math.abs((double) (val - __merged13__G_rank.get(merged13)));
      }
      diff.atomicAdd(diff_prv);
      checkCancellation(getOrigin());
      return;
    }
  }
  
  private final class _foreach64 extends ThreadPool.ForEachInt {
    String _G_rank_name;
    
    String _G_rank_next0_name;
    
    GmGraph G5;
    
    GmGraphWithProperties _G5_WithProperties;
    
    GmVertexTableWithProperties __tVertexTable;
    
    GmSetProperty<String> __tLabels;
    
    private final RuntimeConfig __runtimeConfig;
    
    private final TaskContext __origin;
    
    private _foreach64(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }
    
    private RuntimeConfig getRuntimeConfig() {
      return this.__runtimeConfig;
    }
    
    private TaskContext getOrigin() {
      return this.__origin;
    }
    
    @LoopName("_foreach64")
    public void doSegment(int _t_from, int _t_to) throws InterruptedException {
      DoubleProperty __t__G_rank_next0 = (DoubleProperty) __tVertexTable
          .getPropertyByName(_G_rank_next0_name);
      DoubleProperty __t__G_rank = (DoubleProperty) __tVertexTable.getPropertyByName(_G_rank_name);
      for (int t = _t_from; t < _t_to; t++) {
        // Copies next ranks into the caller's rank property for this table. That property is also
        // the current-rank input of the next step.
        __t__G_rank.set(t, __t__G_rank_next0.get(t));
      }
      checkCancellation(getOrigin());
      return;
    }
  }
  
  @Procedure
  public void pagerank_weightedHeterogeneous0(GmGraphWithProperties _G5_WithProperties, double tol,
      double damp, int max_iter, boolean norm, @Edge String _G_weight_name,
      @Node String _G_rank_name) throws InterruptedException {
    // Unlike the other two paths, no property type or size checks run here; the properties are
    // resolved by name inside each loop.
    GmGraph G5 = _G5_WithProperties.getGraph();
    if (!G5.isSemiSorted()) {
      throw new IllegalArgumentException((("graph " + G5) + " is not semi-sorted"));
    }
    try {
      String GDegree_name = "$GDegree$0";
      // One degree property per vertex table, all under the same internal name, so loops can look
      // it up by name in whichever table they process.
      for (GmVertexTableWithProperties table8Properties : _G5_WithProperties.getVertexTables()) {
        IntegerProperty partialGDegree = new IntegerProperty(
            getDataStructureFactory().allocateIntArray((table8Properties.numVertices())));
        table8Properties.addPropertyByName(GDegree_name, partialGDegree);
        addResource(partialGDegree);
      }
      _foreach58 _foreach581 = new _foreach58(getRuntimeConfig(), getOrigin());
      // Tables are processed one after another, each with its own parallel run. The single loop
      // body instance is re-pointed at each table before the run starts.
      for (GmVertexTableWithProperties __iterVertexTable : _G5_WithProperties.getVertexTables()) {
        GmSetProperty<String> __iterLabels = __iterVertexTable.getVertexLabels();
        _foreach581.__iterVertexTable = __iterVertexTable;
        _foreach581.__iterLabels = __iterLabels;
        _foreach581.from = 0;
        _foreach581.to = __iterVertexTable.numVertices();
        _foreach581.G5 = G5;
        _foreach581._G5_WithProperties = _G5_WithProperties;
        _foreach581.GDegree_name = GDegree_name;
        Parallel.foreach(_foreach581);
      }
      double N = (double) (0.0);
      String _G_weight_sum_name = "$_G_weight_sum$0";
      // Weight-sum properties are created per table before _foreach59 runs, which fills them.
      for (GmVertexTableWithProperties table7Properties : _G5_WithProperties.getVertexTables()) {
        DoubleProperty partial_G_weight_sum = new DoubleProperty(
            getDataStructureFactory().allocateDoubleArray((table7Properties.numVertices())));
        table7Properties.addPropertyByName(_G_weight_sum_name, partial_G_weight_sum);
        addResource(partial_G_weight_sum);
      }
      double diff = (double) (0.0);
      int cnt = (int) (0);
      cnt = (int) (0);
      // The total vertex count across every vertex table, used for the 1/N start and the teleport
      // share.
      N = (double) (G5.numVertices());
      _foreach59 _foreach591 = new _foreach59(getRuntimeConfig(), getOrigin());
      // Sets every table's starting ranks and weight sums. This must finish for all tables before
      // the main loop, because in-edges can read another table's values.
      for (GmVertexTableWithProperties __merged14VertexTable : _G5_WithProperties
          .getVertexTables()) {
        GmSetProperty<String> __merged14Labels = __merged14VertexTable.getVertexLabels();
        _foreach591.__merged14VertexTable = __merged14VertexTable;
        _foreach591.__merged14Labels = __merged14Labels;
        _foreach591.from = 0;
        _foreach591.to = __merged14VertexTable.numVertices();
        _foreach591.N = N;
        _foreach591._G_rank_name = _G_rank_name;
        _foreach591.G5 = G5;
        _foreach591._G5_WithProperties = _G5_WithProperties;
        _foreach591._G_weight_name = _G_weight_name;
        _foreach591._G_weight_sum_name = _G_weight_sum_name;
        Parallel.foreach(_foreach591);
      }
      String _G_rank_next0_name = "$_G_rank_next0$3";
      // Next-rank scratch per vertex table, under a shared internal name.
      for (GmVertexTableWithProperties table6Properties : _G5_WithProperties.getVertexTables()) {
        DoubleProperty partial_G_rank_next0 = new DoubleProperty(
            getDataStructureFactory().allocateDoubleArray((table6Properties.numVertices())));
        table6Properties.addPropertyByName(_G_rank_next0_name, partial_G_rank_next0);
        addResource(partial_G_rank_next0);
      }
      _foreach61 _foreach611 = new _foreach61(getRuntimeConfig(), getOrigin());
      _foreach62 _foreach621 = new _foreach62(getRuntimeConfig(), getOrigin());
      _foreach64 _foreach641 = new _foreach64(getRuntimeConfig(), getOrigin());
      // Runs at least once; it stops when the L1 change over all tables is at most tol or when cnt
      // reaches max_iter.
      do {
        double dangling_factor = (double) (0.0);
        cnt++;
        dangling_factor = (double) (0.0);
        if (norm) {
          {
            double sum_v1 = (double) (0.0);
            sum_v1 = (double) (0.0);
            for (GmVertexTableWithProperties __vVertexTable : _G5_WithProperties
                .getVertexTables()) {
              GmSetProperty<String> __vLabels = __vVertexTable.getVertexLabels();
              _foreach611.__vVertexTable = __vVertexTable;
              _foreach611.__vLabels = __vLabels;
              _foreach611.from = 0;
              _foreach611.to = __vVertexTable.numVertices();
              _foreach611.G5 = G5;
              _foreach611._G5_WithProperties = _G5_WithProperties;
              // Seeds the accumulator with the total so far rather than 0, so after the last table
              // sum_v1 holds the dangling rank of all tables. For example, table totals 0.1 and
              // 0.15 end at 0.25.
              _foreach611.sum_v1.set(sum_v1);
              _foreach611._G_rank_name = _G_rank_name;
              _foreach611.GDegree_name = GDegree_name;
              Parallel.foreach(_foreach611);
              sum_v1 = (double) _foreach611.sum_v1.get();
            }
            // Spreads the dangling rank over all N vertices, as in the other paths.
            dangling_factor = damp / N * sum_v1;
          }
        }
        diff = (double) (0.0);
        // Next ranks of all tables are computed before any table copies them back in the loop
        // below. An in-edge from another table must still see that table's previous-step rank.
        for (GmVertexTableWithProperties __merged13VertexTable : _G5_WithProperties
            .getVertexTables()) {
          GmSetProperty<String> __merged13Labels = __merged13VertexTable.getVertexLabels();
          _foreach621.__merged13VertexTable = __merged13VertexTable;
          _foreach621.__merged13Labels = __merged13Labels;
          _foreach621.from = 0;
          _foreach621.to = __merged13VertexTable.numVertices();
          // Seeds diff with the running total, so after the last table it holds the change summed
          // over all tables.
          _foreach621.diff.set(diff);
          _foreach621._G_rank_name = _G_rank_name;
          _foreach621._G_rank_next0_name = _G_rank_next0_name;
          _foreach621.G5 = G5;
          _foreach621._G5_WithProperties = _G5_WithProperties;
          _foreach621._G_weight_sum_name = _G_weight_sum_name;
          _foreach621._G_weight_name = _G_weight_name;
          _foreach621.dangling_factor = dangling_factor;
          _foreach621.N = N;
          _foreach621.damp = damp;
          Parallel.foreach(_foreach621);
          diff = (double) _foreach621.diff.get();
        }
        // There is no separate write-back after the loop. This copy writes into the caller's rank
        // property each step, so it already holds the last step's ranks when the loop ends.
        for (GmVertexTableWithProperties __tVertexTable : _G5_WithProperties.getVertexTables()) {
          GmSetProperty<String> __tLabels = __tVertexTable.getVertexLabels();
          _foreach641.__tVertexTable = __tVertexTable;
          _foreach641.__tLabels = __tLabels;
          _foreach641.from = 0;
          _foreach641.to = __tVertexTable.numVertices();
          _foreach641.G5 = G5;
          _foreach641._G5_WithProperties = _G5_WithProperties;
          _foreach641._G_rank_next0_name = _G_rank_next0_name;
          _foreach641._G_rank_name = _G_rank_name;
          Parallel.foreach(_foreach641);
        }
        checkCancellation(getOrigin());
      } while (((diff > tol) && (cnt < max_iter)));
    } finally {
      // Runs whether the loop ends normally, through cancellation, or through an exception.
      cleanup();
    }
  }
  
  /**
   * Same rule for all four procedures: argument index 6, the rank property name, is the only
   * output; indexes 0 to 5 are inputs. Any other index throws IllegalArgumentException, and so
   * does an unknown procedure name.
   */
  @Override
  public boolean isOutArg(String procedureName, int argIndex) {
    // A switch on a null String would throw a NullPointerException without a message; this check
    // gives one.
    if (procedureName == null) {
      throw new NullPointerException("procedureName must not be null");
    }
    switch (procedureName) {
    case "pagerank_weighted": {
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
            (((("invalid argument index " + argIndex) + " for procedure ") + procedureName)));
      }
    }
    case "pagerank_weightedDirected0": {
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
            (((("invalid argument index " + argIndex) + " for procedure ") + procedureName)));
      }
    }
    case "pagerank_weightedUndirected0": {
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
            (((("invalid argument index " + argIndex) + " for procedure ") + procedureName)));
      }
    }
    case "pagerank_weightedHeterogeneous0": {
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
            (((("invalid argument index " + argIndex) + " for procedure ") + procedureName)));
      }
    }
    // Names outside the four procedures declared in this class are rejected.
    default:
      throw new IllegalArgumentException(("unknown procedure name: " + procedureName));
    }
  }
}
