/*
 * Computes closeness centrality into a named double vertex property, choosing a path by graph
 * kind: undirected, directed multi-table, or directed single-table. The two single-table paths
 * split the source vertices into batches and run one multi-source BFS per batch in parallel. Each
 * visit adds the visited vertex's BFS level to a per-source level sum and counts the vertex as
 * reached, and a source that reaches the whole graph with a nonzero sum gets 1/sum. The
 * multi-table path instead runs one single-source BFS per vertex of each vertex table, one after
 * another. If any source fails, a second pass writes 0 to every vertex and the procedure returns
 * false.
 */
package oracle.pgx.algorithms;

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
import oracle.pgx.runtime.bfs.BatchBfs;
import oracle.pgx.runtime.bfs.Bfs;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.scalar.GmAtomicBoolean;
import oracle.pgx.runtime.scalar.GmAtomicLong;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Loops pass the TaskContext origin given here to checkCancellation, so cancelling that context
 * stops work between batches or segments.
 */
public final class Closeness_centrality extends App {

  public Closeness_centrality() {
    this(null);
  }

  public Closeness_centrality(TaskContext origin) {
    super(origin);
  }

  /**
   * Calculate closeness centrality on the input graph and store it in a vertex property.
   * The closeness of a vertex is the inverse of the sum of its breadth-first search distances to
   * all vertices of the graph. If some vertex does not reach every vertex, all values are set
   * to 0.
   * :return: whether every vertex reaches all vertices of the graph
   */
  @ProxyProcedure
  public boolean closeness_centrality(GmGraphWithProperties _G_WithProperties,
      @Node String _G_cc_name) throws InterruptedException {
    // The undirected test comes first, so an undirected graph takes the undirected path even when
    // it is multi-table.
    if (_G_WithProperties.getGraph() instanceof UndirectedGmGraph) {
      return closeness_centralityUndirected0(_G_WithProperties, _G_cc_name);
    } else {
      // Only directed graphs reach this test: multi-table ones use the sequential per-table BFS,
      // and single-table ones use the batched parallel BFS.
      if (_G_WithProperties.getGraph().isMultitable()) {
        return closeness_centralityHeterogeneous0(_G_WithProperties, _G_cc_name);
      } else {
        return closeness_centralityDirected0(_G_WithProperties, _G_cc_name);
      }
    }
  }

  /**
   * Parallel loop body in which each index s names a whole batch of source vertices, from
   * getBatchStart to getBatchEnd, not a single vertex.
   */
  private final class _foreach0 extends ThreadPool.ForEachInt {

    private final RuntimeConfig __runtimeConfig;

    private final TaskContext __origin;

    DoubleProperty _G_cc;

    GmGraph G0;

    /**
     * Must be set before Parallel.foreach, because each segment sizes its per-slot arrays from it.
     */
    int batchSize0 = 0;

    /**
     * Shared by all workers: the caller sets it true before the loop, and each segment ANDs its
     * own result into it, so a single failing source anywhere makes it false.
     */
    GmAtomicBoolean connected = new GmAtomicBoolean(false);

    GmGraphWithProperties _G0_WithProperties;

    GmVertexTableWithProperties __G0VertexTable;

    GmEdgeTableWithProperties __G0EdgeTable;

    GmVertexTableWithProperties __sVertexTable;

    private _foreach0(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
      this.setTaskLen(1);
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName("_foreach0")
    public void doSegment(int _s_from, int _s_to) throws InterruptedException {
      // One flag per batch slot, local to this segment, so workers touch the shared atomic only
      // once per slot at the end.
      boolean[] connected_prv = new boolean[batchSize0];

      for (int batch0 = 0; batch0 < batchSize0; batch0++) {
        connected_prv[batch0] = true;
      }

      for (int s = _s_from; s < _s_to; s++) {
        int batchStart0 = 0;
        // batchEnd0 is computed from the graph, so batchLength0 can be smaller than batchSize0.
        // Only the first batchLength0 slots of the arrays below are read back.
        batchStart0 = BatchBfs.getBatchStart(s, batchSize0);
        int batchEnd0 = 0;
        batchEnd0 = BatchBfs.getBatchEnd(s, G0, batchSize0);
        int batchLength0 = 0;
        batchLength0 = batchEnd0 - batchStart0;
        // Fresh arrays for each batch, so the counts and sums from one batch never carry into the
        // next.
        long[] foundNodes = new long[batchSize0];
        long[] levelSum = new long[batchSize0];

        for (int batch2 = 0; batch2 < batchLength0; batch2++) {
          foundNodes[batch2] = 0L;
        }
        // The BFS gets these arrays by reference and visitFw writes into them, so they must be
        // assigned before prepare and doBfsForward. It is registered with the App via addResource
        // and closed right after the forward traversal.
        _msBfs0 batchBfs1 = new _msBfs0(G0, batchSize0, getDataStructureFactory(), getRuntimeConfig());
        addResource(batchBfs1);
        batchBfs1.s = s;
        batchBfs1.__sVertexTable = __sVertexTable;
        batchBfs1.batchEnd0 = batchEnd0;
        batchBfs1.batchStart0 = batchStart0;
        batchBfs1.levelSum = levelSum;
        batchBfs1.foundNodes = foundNodes;
        batchBfs1.prepare(batchStart0, batchEnd0);
        batchBfs1.doBfsForward();
        batchBfs1.close();

        for (int batch3 = 0; batch3 < batchLength0; batch3++) {
          // A source counts only if it reached as many vertices as the table holds and its level
          // sum is nonzero. The sum test keeps 1.0/0, which would be Infinity for a double, out of
          // the property. Example: visits at levels 1, 1 and 2 (plus any level-0 visit, which adds
          // nothing) give levelSum 4 and closeness 1.0/4 = 0.25.
          if (foundNodes[batch3] == __G0VertexTable.numVertices() && levelSum[batch3] != 0) {
            // batchStart0 + batch3 is the vertex id of the source that used slot batch3.
            _G_cc.set(batchStart0 + batch3, 1.0 / levelSum[batch3]);
          } else {
            if (connected_prv[batch3]) {
            }

            // Nothing is written for a failed source here, because the zeroing pass in the caller
            // overwrites the whole property once the shared flag turns false.
            connected_prv[batch3] = false;
          }
        }
        // Cancellation is checked once per batch, so the slowest response is one full multi-source
        // BFS.
        checkCancellation(getOrigin());
      }

      // Slots at or beyond batchLength0 were never cleared and stay true, so they leave the AND
      // unchanged.
      for (int batch1 = 0; batch1 < batchSize0; batch1++) {
        connected.atomicAnd(connected_prv[batch1]);
      }
    }
  }

  /**
   * Per-batch BFS callbacks. batchIndex0 says which source of the batch reached v, and level0 is
   * v's BFS level from that source; both index into arrays owned by the caller.
   */
  private final class _msBfs0 extends BatchBfs {

    long[] foundNodes;

    long[] levelSum;

    int batchStart0 = 0;

    int batchEnd0 = 0;

    int s;

    GmVertexTableWithProperties __sVertexTable;

    private _msBfs0(GmGraph graph, int __batchSize, DataStructureFactory __structureFactory,
        RuntimeConfig __runtimeConfig) {
      super(graph, __batchSize, __structureFactory, false, false, __runtimeConfig);
    }

    public final void visitFw(int v, int batchIndex0, int level0) throws InterruptedException {
      // Together with foundNodes, this gives each source's total BFS distance and its count of
      // reached vertices, which the caller turns into 1/sum.
      levelSum[batchIndex0] = levelSum[batchIndex0] + level0;
      foundNodes[batchIndex0] = foundNodes[batchIndex0] + 1;
    }

    /**
     * Left empty: only doBfsForward is ever called on this object, so the reverse pass does not
     * run.
     */
    public final void visitRv(int v, int batchIndex0, int level0) throws InterruptedException {

    }

    /**
     * Accepts every candidate, so the traversal filters no edges and reaches every vertex
     * reachable from each source.
     */
    public final boolean checkNavigator(int v, long v_idx0) throws InterruptedException {
      return true;
    }
  }

  /**
   * Zeroing pass over all vertex ids. It runs only after some source failed, so a false result
   * leaves no partial centrality values behind.
   */
  private final class _foreach5 extends ThreadPool.ForEachInt {

    private final RuntimeConfig __runtimeConfig;

    private final TaskContext __origin;

    DoubleProperty _G_cc;

    GmGraph G0;

    GmGraphWithProperties _G0_WithProperties;

    GmVertexTableWithProperties __G0VertexTable;

    GmEdgeTableWithProperties __G0EdgeTable;

    GmVertexTableWithProperties __grp_ccVertexTable;

    private _foreach5(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName("_foreach5")
    public void doSegment(int _grp_cc_from, int _grp_cc_to) throws InterruptedException {
      for (int grp_cc = _grp_cc_from; grp_cc < _grp_cc_to; grp_cc++) {
        _G_cc.set(grp_cc, 0.0);
      }
      // Checked once per segment, after all of its vertices are written.
      checkCancellation(getOrigin());
    }
  }

  /**
   * Requires a semi-sorted graph and a property whose size equals the vertex count, and throws
   * IllegalArgumentException otherwise. The size check sits inside try, so cleanup() still runs
   * when it throws.
   */
  @Procedure
  public boolean closeness_centralityDirected0(GmGraphWithProperties _G0_WithProperties,
      @Node String _G_cc_name) throws InterruptedException {
    GmGraph G0 = _G0_WithProperties.getGraph();
    GmVertexTableWithProperties __G0VertexTable = _G0_WithProperties.getMainVertexTable();
    GmEdgeTableWithProperties __G0EdgeTable = _G0_WithProperties.getMainEdgeTable();
    if (!G0.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + G0 + " is not semi-sorted");
    }
    try {
      // The named property must be a DoubleProperty; any other property type fails this cast with
      // ClassCastException.
      DoubleProperty _G_cc = (DoubleProperty) _G0_WithProperties.getVertexPropertyByName(_G_cc_name);
      if (_G_cc.size() != G0.numVertices()) {
        throw new IllegalArgumentException(_G_cc + " is not a valid " + "node" + " property for "
            + G0);
      }
      boolean connected = false;
      connected = true;
      int batchSize0 = 0;
      batchSize0 = BatchBfs.getBatchSize(G0, 0, 0, getRuntimeConfig());
      _foreach0 _foreach01 = new _foreach0(getRuntimeConfig(), getOrigin());
      // Seeds the shared flag true, so that it turns false only if some worker ANDs in a false.
      _foreach01.connected.set(connected);
      _foreach01.batchSize0 = batchSize0;
      _foreach01.G0 = G0;
      _foreach01._G0_WithProperties = _G0_WithProperties;
      _foreach01.__G0VertexTable = __G0VertexTable;
      _foreach01.__G0EdgeTable = __G0EdgeTable;
      _foreach01._G_cc = _G_cc;
      _foreach01.from = 0;
      // The loop range is the number of batches, not the number of vertices, because each index
      // covers one batch of sources.
      _foreach01.to = BatchBfs.getNumberOfBatches(G0, batchSize0);
      Parallel.foreach(_foreach01);
      // Read after Parallel.foreach returns, when every segment has already folded in its flags.
      connected = _foreach01.connected.get();
      // Created before the branch but configured and run only in the disconnected case.
      _foreach5 _foreach51 = new _foreach5(getRuntimeConfig(), getOrigin());
      if (connected) {
        return true;
      } else {
        _foreach51.G0 = G0;
        _foreach51._G0_WithProperties = _G0_WithProperties;
        _foreach51.__G0VertexTable = __G0VertexTable;
        _foreach51.__G0EdgeTable = __G0EdgeTable;
        _foreach51._G_cc = _G_cc;
        _foreach51.from = 0;
        // Covers every vertex, including those already given 1/sum in the first pass, so the
        // property ends all zeros.
        _foreach51.to = __G0VertexTable.numVertices();
        Parallel.foreach(_foreach51);
        return false;
      }
    } finally {
      cleanup();
    }
  }

  /**
   * Undirected counterpart of _foreach0, with the same batch slots, flags and success test, run on
   * an UndirectedGmGraph.
   */
  private final class _foreach6 extends ThreadPool.ForEachInt {

    private final RuntimeConfig __runtimeConfig;

    private final TaskContext __origin;

    DoubleProperty _G_cc;

    UndirectedGmGraph G1;

    int batchSize1 = 0;

    GmAtomicBoolean connected = new GmAtomicBoolean(false);

    GmGraphWithProperties _G1_WithProperties;

    GmVertexTableWithProperties __G1VertexTable;

    GmEdgeTableWithProperties __G1EdgeTable;

    GmVertexTableWithProperties __sVertexTable;

    private _foreach6(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
      this.setTaskLen(1);
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName("_foreach6")
    public void doSegment(int _s_from, int _s_to) throws InterruptedException {
      // Per-segment flags, one per batch slot, all starting true and folded into the shared atomic
      // after the last batch.
      boolean[] connected_prv = new boolean[batchSize1];

      for (int batch4 = 0; batch4 < batchSize1; batch4++) {
        connected_prv[batch4] = true;
      }

      for (int s = _s_from; s < _s_to; s++) {
        int batchStart1 = 0;
        batchStart1 = BatchBfs.getBatchStart(s, batchSize1);
        int batchEnd1 = 0;
        // batchLength1 can fall below batchSize1, so only the first batchLength1 slots are read
        // back.
        batchEnd1 = BatchBfs.getBatchEnd(s, G1, batchSize1);
        int batchLength1 = 0;
        batchLength1 = batchEnd1 - batchStart1;
        long[] foundNodes = new long[batchSize1];
        long[] levelSum = new long[batchSize1];

        for (int batch6 = 0; batch6 < batchLength1; batch6++) {
          foundNodes[batch6] = 0L;
        }
        // Shared arrays are assigned before prepare, because visitFw fills them during
        // doBfsForward.
        _msBfs1 batchBfs0 = new _msBfs1(G1, batchSize1, getDataStructureFactory(), getRuntimeConfig());
        addResource(batchBfs0);
        batchBfs0.s = s;
        batchBfs0.__sVertexTable = __sVertexTable;
        batchBfs0.batchEnd1 = batchEnd1;
        batchBfs0.batchStart1 = batchStart1;
        batchBfs0.levelSum = levelSum;
        batchBfs0.foundNodes = foundNodes;
        batchBfs0.prepare(batchStart1, batchEnd1);
        batchBfs0.doBfsForward();
        batchBfs0.close();

        for (int batch7 = 0; batch7 < batchLength1; batch7++) {
          // Same success rule as the directed loop: reach as many vertices as the table holds,
          // with a nonzero level sum.
          if (foundNodes[batch7] == __G1VertexTable.numVertices() && levelSum[batch7] != 0) {
            _G_cc.set(batchStart1 + batch7, 1.0 / levelSum[batch7]);
          } else {
            if (connected_prv[batch7]) {
            }

            connected_prv[batch7] = false;
          }
        }
        checkCancellation(getOrigin());
      }

      // Unused slots stay true and do not change the shared result.
      for (int batch5 = 0; batch5 < batchSize1; batch5++) {
        connected.atomicAnd(connected_prv[batch5]);
      }
    }
  }

  /**
   * Undirected counterpart of _msBfs0, with the same accumulation into caller-owned per-slot
   * arrays.
   */
  private final class _msBfs1 extends BatchBfs {

    long[] foundNodes;

    long[] levelSum;

    int batchStart1 = 0;

    int batchEnd1 = 0;

    int s;

    GmVertexTableWithProperties __sVertexTable;

    private _msBfs1(GmGraph graph, int __batchSize, DataStructureFactory __structureFactory,
        RuntimeConfig __runtimeConfig) {
      super(graph, __batchSize, __structureFactory, false, false, __runtimeConfig);
    }

    public final void visitFw(int v, int batchIndex1, int level1) throws InterruptedException {
      levelSum[batchIndex1] = levelSum[batchIndex1] + level1;
      foundNodes[batchIndex1] = foundNodes[batchIndex1] + 1;
    }

    public final void visitRv(int v, int batchIndex1, int level1) throws InterruptedException {

    }

    /**
     * Accepts every candidate, so no edge is filtered out of the traversal.
     */
    public final boolean checkNavigator(int v, long v_idx0) throws InterruptedException {
      return true;
    }
  }

  /**
   * Zeroing pass for the undirected path, run only when the shared flag came back false.
   */
  private final class _foreach11 extends ThreadPool.ForEachInt {

    private final RuntimeConfig __runtimeConfig;

    private final TaskContext __origin;

    DoubleProperty _G_cc;

    UndirectedGmGraph G1;

    GmGraphWithProperties _G1_WithProperties;

    GmVertexTableWithProperties __G1VertexTable;

    GmEdgeTableWithProperties __G1EdgeTable;

    GmVertexTableWithProperties __grp_ccVertexTable;

    private _foreach11(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName("_foreach11")
    public void doSegment(int _grp_cc_from, int _grp_cc_to) throws InterruptedException {
      for (int grp_cc = _grp_cc_from; grp_cc < _grp_cc_to; grp_cc++) {
        _G_cc.set(grp_cc, 0.0);
      }
      checkCancellation(getOrigin());
    }
  }

  /**
   * Same flow as the directed procedure; the cast on the next line requires the graph to be an
   * UndirectedGmGraph.
   */
  @Procedure
  public boolean closeness_centralityUndirected0(GmGraphWithProperties _G1_WithProperties,
      @Node String _G_cc_name) throws InterruptedException {
    UndirectedGmGraph G1 = (UndirectedGmGraph) _G1_WithProperties.getGraph();
    GmVertexTableWithProperties __G1VertexTable = _G1_WithProperties.getMainVertexTable();
    GmEdgeTableWithProperties __G1EdgeTable = _G1_WithProperties.getMainEdgeTable();
    if (!G1.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + G1 + " is not semi-sorted");
    }
    try {
      DoubleProperty _G_cc = (DoubleProperty) _G1_WithProperties.getVertexPropertyByName(_G_cc_name);
      if (_G_cc.size() != G1.numVertices()) {
        throw new IllegalArgumentException(_G_cc + " is not a valid " + "node" + " property for "
            + G1);
      }
      boolean connected = false;
      connected = true;
      int batchSize1 = 0;
      // The batch size comes from the graph and the runtime config, and it fixes both the per-slot
      // array length and the batch count.
      batchSize1 = BatchBfs.getBatchSize(G1, 0, 0, getRuntimeConfig());
      _foreach6 _foreach61 = new _foreach6(getRuntimeConfig(), getOrigin());
      _foreach61.connected.set(connected);
      _foreach61.batchSize1 = batchSize1;
      _foreach61.G1 = G1;
      _foreach61._G1_WithProperties = _G1_WithProperties;
      _foreach61.__G1VertexTable = __G1VertexTable;
      _foreach61.__G1EdgeTable = __G1EdgeTable;
      _foreach61._G_cc = _G_cc;
      _foreach61.from = 0;
      _foreach61.to = BatchBfs.getNumberOfBatches(G1, batchSize1);
      Parallel.foreach(_foreach61);
      connected = _foreach61.connected.get();
      _foreach11 _foreach111 = new _foreach11(getRuntimeConfig(), getOrigin());
      if (connected) {
        return true;
      } else {
        _foreach111.G1 = G1;
        _foreach111._G1_WithProperties = _G1_WithProperties;
        _foreach111.__G1VertexTable = __G1VertexTable;
        _foreach111.__G1EdgeTable = __G1EdgeTable;
        _foreach111._G_cc = _G_cc;
        _foreach111.from = 0;
        // Zeroes every vertex, so a false result never leaves partial values.
        _foreach111.to = __G1VertexTable.numVertices();
        Parallel.foreach(_foreach111);
        return false;
      }
    } finally {
      cleanup();
    }
  }

  /**
   * Single-source BFS for the multi-table path. One instance is reused for every source, so the
   * caller resets both counters before each prepare.
   */
  private final class _bfs0 extends Bfs {

    private final RuntimeConfig __runtimeConfig;

    private final TaskContext __origin;

    GmAtomicLong foundNodes = new GmAtomicLong(0);

    GmAtomicLong levelSum = new GmAtomicLong(0);

    int s;

    GmVertexTableWithProperties __sVertexTable;

    private _bfs0(GmGraph g, DataStructureFactory __structureFactory, RuntimeConfig __runtimeConfig,
        TaskContext __origin) {
      super(g, false, false, false, false, __structureFactory, __runtimeConfig);
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    public void visitFw(GmVertexTableWithProperties __vVertexTable, int v)
        throws InterruptedException {
      // A get followed by a set on an atomic is not one atomic step, so the lock makes each add
      // indivisible if visits arrive on several threads.
      synchronized (this) {
        // getCurrentLevel is the level being visited, so summing it over all visits gives the
        // source's total BFS distance.
        levelSum.set(levelSum.get() + getCurrentLevel());
        foundNodes.set(foundNodes.get() + 1);
      }
    }

    public void visitRv(GmVertexTableWithProperties __vVertexTable, int v)
        throws InterruptedException {

    }

    public boolean checkNavigator(GmVertexTableWithProperties __vVertexTable, int v,
        GmEdgeTableWithProperties __v_idx0EdgeTable, long v_idx0) throws InterruptedException {
      return true;
    }
  }

  /**
   * Zeroing pass for one vertex table of a multi-table graph, run once for each table.
   */
  private final class _foreach13 extends ThreadPool.ForEachInt {

    private final RuntimeConfig __runtimeConfig;

    private final TaskContext __origin;

    String _G_cc_name;

    GmGraph G2;

    GmGraphWithProperties _G2_WithProperties;

    GmVertexTableWithProperties __grp_ccVertexTable;

    GmSetProperty<String> __grp_ccLabels;

    private _foreach13(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName("_foreach13")
    public void doSegment(int _grp_cc_from, int _grp_cc_to) throws InterruptedException {
      // Each vertex table holds its own copy of the property, so it is looked up by name in the
      // table being zeroed.
      DoubleProperty __grp_cc__G_cc = (DoubleProperty) __grp_ccVertexTable.getPropertyByName(
          _G_cc_name);
      for (int grp_cc = _grp_cc_from; grp_cc < _grp_cc_to; grp_cc++) {
        __grp_cc__G_cc.set(grp_cc, 0.0);
      }
      checkCancellation(getOrigin());
    }
  }

  /**
   * Runs sequentially, with one full BFS per vertex of every vertex table. It checks that the
   * graph is semi-sorted but, unlike the other paths, does no property-size check.
   */
  @Procedure
  public boolean closeness_centralityHeterogeneous0(GmGraphWithProperties _G2_WithProperties,
      @Node String _G_cc_name) throws InterruptedException {
    GmGraph G2 = _G2_WithProperties.getGraph();
    if (!G2.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + G2 + " is not semi-sorted");
    }
    try {
      boolean connected = false;
      connected = true;
      // A single BFS object serves every source and is closed only after all tables are done.
      _bfs0 _bfs01 = new _bfs0(G2, getDataStructureFactory(), getRuntimeConfig(), getOrigin());
      addResource(_bfs01);
      for (GmVertexTableWithProperties __sVertexTable : _G2_WithProperties.getVertexTables()) {
        // The property is fetched per table by name and must be a DoubleProperty in each of them.
        DoubleProperty __s__G_cc = (DoubleProperty) __sVertexTable.getPropertyByName(_G_cc_name);
        // s is a row index within __sVertexTable, and the BFS also gets that table through its
        // field.
        for (int s = 0; s < __sVertexTable.numVertices(); s++) {
          long foundNodes = 0L;
          long levelSum = 0L;
          foundNodes = 0L;
          _bfs01.s = s;
          _bfs01.__sVertexTable = __sVertexTable;
          // Resetting both counters is required because the BFS object is reused; otherwise sums
          // would pile up across sources.
          _bfs01.levelSum.set(levelSum);
          _bfs01.foundNodes.set(foundNodes);
          _bfs01.prepare(s);
          _bfs01.doBfsForward();
          levelSum = _bfs01.levelSum.get();
          foundNodes = _bfs01.foundNodes.get();
          // Compared against the whole graph's vertex count. The zero-sum test again keeps 1.0/0
          // out of the property.
          if (foundNodes == G2.numVertices() && levelSum != 0) {
            __s__G_cc.set(s, 1.0 / levelSum);
          } else {
            // There is no early exit: the remaining sources are still traversed, and the zeroing
            // pass clears their values afterwards.
            connected = false;
          }
        }
      }
      _bfs01.close();
      _foreach13 _foreach131 = new _foreach13(getRuntimeConfig(), getOrigin());
      if (connected) {
        return true;
      } else {
        // Zeroes the property in every vertex table, so a false result leaves only zeros anywhere
        // in the graph.
        for (GmVertexTableWithProperties __grp_ccVertexTable : _G2_WithProperties.getVertexTables()) {
          GmSetProperty<String> __grp_ccLabels = __grp_ccVertexTable.getVertexLabels();
          _foreach131.__grp_ccVertexTable = __grp_ccVertexTable;
          _foreach131.__grp_ccLabels = __grp_ccLabels;
          _foreach131.from = 0;
          _foreach131.to = __grp_ccVertexTable.numVertices();
          _foreach131.G2 = G2;
          _foreach131._G2_WithProperties = _G2_WithProperties;
          _foreach131._G_cc_name = _G_cc_name;
          Parallel.foreach(_foreach131);
        }
        return false;
      }
    } finally {
      cleanup();
    }
  }

  /**
   * For every procedure, argument 0 (the graph) is an input and argument 1 (the property name) is
   * an output. An unknown name throws, and any other index falls through to the final throw.
   */
  public boolean isOutArg(String procedureName, int argIndex) {
    if (procedureName == null) {
      throw new NullPointerException("procedureName must not be null");
    }
    switch (procedureName) {
      case "closeness_centrality" : {
        switch (argIndex) {
          case 0: {
            return false;
          }
          case 1: {
            return true;
          }
        }
      }
      // Reached only when argIndex is neither 0 nor 1, leading to the invalid-index exception
      // below.
      break;
      case "closeness_centralityDirected0" : {
        switch (argIndex) {
          case 0: {
            return false;
          }
          case 1: {
            return true;
          }
        }
      }
      break;
      case "closeness_centralityUndirected0" : {
        switch (argIndex) {
          case 0: {
            return false;
          }
          case 1: {
            return true;
          }
        }
      }
      break;
      case "closeness_centralityHeterogeneous0" : {
        switch (argIndex) {
          case 0: {
            return false;
          }
          case 1: {
            return true;
          }
        }
      }
      break;
      default:
        throw new IllegalArgumentException("unknown procedure name: " + procedureName);
    }
    // Thrown for a known procedure with an argument index other than 0 or 1.
    throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
  }
}
