/*
 * Computes hop distances from one root vertex by breadth-first search, and records for each vertex
 * it reaches the parent vertex and the edge that led to it. The proxy procedure picks one of three
 * variants: plain directed graphs, undirected graphs, or heterogeneous graphs whose vertices sit
 * in several tables. Each variant follows the same order. It checks that the graph is semi-sorted,
 * validates or resolves the three output properties, and fills them in parallel with sentinel
 * values (positive infinity, -1, -1L). It then sets the root entries and runs a Bfs subclass whose
 * forward visit overwrites the entries of visited vertices. Entries the BFS does not overwrite
 * keep their sentinel values, so the initialisation must finish before the traversal starts.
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
import oracle.pgx.runtime.bfs.Bfs;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.property.impl.EdgeProperty;
import oracle.pgx.runtime.property.impl.NodeProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Keeps no per-call state in its own fields. Each procedure builds fresh loop and BFS helper
 * objects and hands them the properties, tables and origin for that call.
 */
public final class Hop_dist extends App
{
  /**
   * Passes a null TaskContext to App. Every helper object later receives whatever this.getOrigin()
   * returns as its origin.
   */
  public Hop_dist() {
    this(null);
  }

  public Hop_dist(final TaskContext __origin) {
    super(__origin);
  }

  // Dispatches to the variant matching the graph kind: undirected, multi-table or plain directed.
  @ProxyProcedure
  public void hop_dist(final GmGraphWithProperties _G_WithProperties, @Node final int root, @Node final GmVertexTableWithProperties __rootVertexTableProperties, @Node final String _G_dist_name, @Node final String _G_prev_name, @Node final String _G_prev_edge_name) throws InterruptedException {
    // The undirected test runs first, so an undirected graph takes the undirected path even if it
    // also reports itself as multi-table.
    if (_G_WithProperties.getGraph() instanceof UndirectedGmGraph) {
      hop_distUndirected0(_G_WithProperties, root, __rootVertexTableProperties, _G_dist_name, _G_prev_name, _G_prev_edge_name);
    } else {
      if (_G_WithProperties.getGraph().isMultitable()) {
        hop_distHeterogeneous0(_G_WithProperties, root, __rootVertexTableProperties, _G_dist_name, _G_prev_name, _G_prev_edge_name);
      } else {
        hop_distDirected0(_G_WithProperties, root, __rootVertexTableProperties, _G_dist_name, _G_prev_name, _G_prev_edge_name);
      }
    }
  }

  /**
   * Parallel body that resets the distance property. The caller sets from and to and then runs
   * Parallel.foreach, and each doSegment call covers a half-open slice of vertex indices.
   * doSegment reads only _G_dist; the graph and table fields are filled by the caller alongside
   * it.
   */
  private final class InitDistLoop extends ThreadPool.ForEachInt
  {
    private final RuntimeConfig __runtimeConfig;

    private final TaskContext __origin;

    /**
     * Must be assigned before Parallel.foreach runs, because doSegment writes through it for every
     * index in its slice.
     */
    DoubleProperty _G_dist;

    GmGraph graph;

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties mainVertexTable;

    GmEdgeTableWithProperties mainEdgeTable;

    GmVertexTableWithProperties __grp_distVertexTable;

    private InitDistLoop(final RuntimeConfig __runtimeConfig, final TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName("_foreach99")
    public void doSegment(final int _grp_dist_from, final int _grp_dist_to) throws InterruptedException {
      for (int grp_dist = _grp_dist_from; grp_dist < _grp_dist_to; grp_dist++) {
        // Positive infinity marks a vertex as not yet reached. The caller writes 0.0 for the root
        // only after the whole loop has returned.
        _G_dist.set(grp_dist, Double.POSITIVE_INFINITY);
      }
      // Cancellation is polled once per segment, after its writes, rather than once per vertex. A
      // cancelled task therefore stops between segments.
      Hop_dist.checkCancellation(getOrigin());
    }
  }

  /**
   * Same parallel pattern as InitDistLoop, but it resets the parent-vertex property.
   */
  private final class InitPrevLoop extends ThreadPool.ForEachInt
  {
    private final RuntimeConfig __runtimeConfig;

    private final TaskContext __origin;

    NodeProperty _G_prev;

    GmGraph graph;

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties mainVertexTable;

    GmEdgeTableWithProperties mainEdgeTable;

    GmVertexTableWithProperties __grp_prevVertexTable;

    private InitPrevLoop(final RuntimeConfig __runtimeConfig, final TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName("_foreach100")
    public void doSegment(final int _grp_prev_from, final int _grp_prev_to) throws InterruptedException {
      for (int grp_prev = _grp_prev_from; grp_prev < _grp_prev_to; grp_prev++) {
        // -1 lies outside the valid index range 0 to n-1, so it marks a vertex without a BFS
        // parent.
        _G_prev.set(grp_prev, -1);
      }
      Hop_dist.checkCancellation(getOrigin());
    }
  }

  /**
   * Same parallel pattern again, for the parent-edge property, whose values are long edge ids.
   */
  private final class InitPrevEdgeLoop extends ThreadPool.ForEachInt
  {
    private final RuntimeConfig __runtimeConfig;

    private final TaskContext __origin;

    EdgeProperty _G_prev_edge;

    GmGraph graph;

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties mainVertexTable;

    GmEdgeTableWithProperties mainEdgeTable;

    GmVertexTableWithProperties __grp_prev_edgeVertexTable;

    private InitPrevEdgeLoop(final RuntimeConfig __runtimeConfig, final TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName("_foreach101")
    public void doSegment(final int _grp_prev_edge_from, final int _grp_prev_edge_to) throws InterruptedException {
      for (int grp_prev_edge = _grp_prev_edge_from; grp_prev_edge < _grp_prev_edge_to; grp_prev_edge++) {
        // -1L marks that no tree edge has led into this vertex. Unlike the undirected variant, the
        // directed variant stores this value raw, without an edge-id translation.
        _G_prev_edge.set(grp_prev_edge, -1L);
      }
      Hop_dist.checkCancellation(getOrigin());
    }
  }

  /**
   * BFS callback object for directed single-table graphs. The procedure sets its fields directly
   * before calling prepare. Forward visits write the results, the reverse visit does nothing, and
   * the navigator accepts every step.
   */
  private final class DirectedBfs extends Bfs
  {
    private final RuntimeConfig __runtimeConfig;

    private final TaskContext __origin;

    DoubleProperty _G_dist;

    NodeProperty _G_prev;

    EdgeProperty _G_prev_edge;

    GmGraph graph;

    int root;

    GmVertexTableWithProperties __rootVertexTable;

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties mainVertexTable;

    GmEdgeTableWithProperties mainEdgeTable;

    private DirectedBfs(final GmGraph g, final DataStructureFactory __structureFactory, final RuntimeConfig __runtimeConfig, final TaskContext __origin) {
      // Passes the same four flags to Bfs as the undirected and heterogeneous helpers do, so all
      // three variants traverse with identical settings.
      super(g, false, false, true, true, __structureFactory, __runtimeConfig);
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @Override
    public void visitFw(final int n) throws InterruptedException {
      // Writes the parent edge, the parent vertex and the current level for the vertex being
      // visited. The level is stored as a double distance, so a vertex found on level 2 gets 2.0.
      _G_prev_edge.set(n, this.getParentEdge(n));
      _G_prev.set(n, this.getParentVertex(n));
      _G_dist.set(n, this.getCurrentLevel());
    }

    /**
     * Left empty, because the procedure only runs doBfsForward and records nothing on a reverse
     * pass.
     */
    @Override
    public void visitRv(final int n) throws InterruptedException {
    }

    @Override
    public boolean checkNavigator(final int n, final long n_idx3) throws InterruptedException {
      return true;
    }
  }

  /**
   * Directed single-table variant. It requires a semi-sorted graph and three vertex-sized
   * properties, which it resolves by name. An empty main vertex table returns without writing
   * anything.
   */
  @Procedure
  public void hop_distDirected0(final GmGraphWithProperties graphWithProperties, @Node final int root, @Node final GmVertexTableWithProperties __rootVertexTableProperties, @Node final String _G_dist_name, @Node final String _G_prev_name, @Node final String _G_prev_edge_name) throws InterruptedException {
    final GmGraph graph = graphWithProperties.getGraph();
    final GmVertexTableWithProperties mainVertexTable = graphWithProperties.getMainVertexTable();
    final GmEdgeTableWithProperties mainEdgeTable = graphWithProperties.getMainEdgeTable();
    // This check sits outside the try block, so an exception thrown here skips cleanup(). Checks
    // inside the try still reach cleanup() through finally.
    if (!graph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
    }
    try {
      final GmVertexTableWithProperties __rootVertexTable = __rootVertexTableProperties;
      // Each property is looked up by name and cast to its expected type. The size check rejects a
      // property whose length differs from the vertex count, so every later index write stays in
      // range.
      final DoubleProperty _G_dist = (DoubleProperty) graphWithProperties.getVertexPropertyByName(_G_dist_name);
      if (_G_dist.size() != graph.numVertices()) {
        throw new IllegalArgumentException(_G_dist + " is not a valid " + "node" + " property for " + graph);
      }
      final NodeProperty _G_prev = (NodeProperty) graphWithProperties.getVertexPropertyByName(_G_prev_name);
      if (_G_prev.size() != graph.numVertices()) {
        throw new IllegalArgumentException(_G_prev + " is not a valid " + "node" + " property for " + graph);
      }
      // The parent-edge property is resolved as a vertex property and sized per vertex, because it
      // holds one edge id per vertex rather than one value per edge.
      final EdgeProperty _G_prev_edge = (EdgeProperty) graphWithProperties.getVertexPropertyByName(_G_prev_edge_name);
      if (_G_prev_edge.size() != graph.numVertices()) {
        throw new IllegalArgumentException(_G_prev_edge + " is not a valid " + "node" + " property for " + graph);
      }
      // The early return still passes through finally, so cleanup() runs even when there is
      // nothing to compute.
      if (mainVertexTable.numVertices() == 0) {
        return;
      }
      final InitDistLoop initDistLoop = new InitDistLoop(getRuntimeConfig(), this.getOrigin());
      initDistLoop.graph = graph;
      initDistLoop.graphWithProperties = graphWithProperties;
      initDistLoop.mainVertexTable = mainVertexTable;
      initDistLoop.mainEdgeTable = mainEdgeTable;
      initDistLoop._G_dist = _G_dist;
      // The slice spans the whole main vertex table; for example, 5 vertices give indices 0 to 4.
      initDistLoop.from = 0;
      initDistLoop.to = mainVertexTable.numVertices();
      Parallel.foreach(initDistLoop);
      // Must come after Parallel.foreach returns; written before the loop, it would be overwritten
      // with infinity.
      _G_dist.set(root, 0.0);
      final InitPrevLoop initPrevLoop = new InitPrevLoop(getRuntimeConfig(), this.getOrigin());
      initPrevLoop.graph = graph;
      initPrevLoop.graphWithProperties = graphWithProperties;
      initPrevLoop.mainVertexTable = mainVertexTable;
      initPrevLoop.mainEdgeTable = mainEdgeTable;
      initPrevLoop._G_prev = _G_prev;
      initPrevLoop.from = 0;
      initPrevLoop.to = mainVertexTable.numVertices();
      Parallel.foreach(initPrevLoop);
      // The root keeps the same no-parent marker that the loop wrote, since it is the start of
      // every BFS path.
      _G_prev.set(root, -1);
      final InitPrevEdgeLoop initPrevEdgeLoop = new InitPrevEdgeLoop(getRuntimeConfig(), this.getOrigin());
      initPrevEdgeLoop.graph = graph;
      initPrevEdgeLoop.graphWithProperties = graphWithProperties;
      initPrevEdgeLoop.mainVertexTable = mainVertexTable;
      initPrevEdgeLoop.mainEdgeTable = mainEdgeTable;
      initPrevEdgeLoop._G_prev_edge = _G_prev_edge;
      initPrevEdgeLoop.from = 0;
      initPrevEdgeLoop.to = mainVertexTable.numVertices();
      Parallel.foreach(initPrevEdgeLoop);
      _G_prev_edge.set(root, -1L);
      // addResource registers the BFS with the App before it runs. close() releases it on the
      // normal path, and the finally block calls cleanup() on every path through the try.
      final DirectedBfs bfs = new DirectedBfs(graph, getDataStructureFactory(), getRuntimeConfig(), this.getOrigin());
      addResource(bfs);
      bfs.root = root;
      bfs.__rootVertexTable = __rootVertexTable;
      bfs.graph = graph;
      bfs.graphWithProperties = graphWithProperties;
      bfs.mainVertexTable = mainVertexTable;
      bfs.mainEdgeTable = mainEdgeTable;
      bfs._G_prev_edge = _G_prev_edge;
      bfs._G_prev = _G_prev;
      bfs._G_dist = _G_dist;
      // Every field that visitFw reads must be set before prepare(root), and prepare must precede
      // doBfsForward.
      bfs.prepare(root);
      bfs.doBfsForward();
      bfs.close();
    } finally {
      cleanup();
    }
  }

  /**
   * Mirrors InitDistLoop, but holds the graph typed as UndirectedGmGraph.
   */
  private final class InitDistUndirectedLoop extends ThreadPool.ForEachInt
  {
    private final RuntimeConfig __runtimeConfig;

    private final TaskContext __origin;

    DoubleProperty _G_dist;

    UndirectedGmGraph graph;

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties mainVertexTable;

    GmEdgeTableWithProperties mainEdgeTable;

    GmVertexTableWithProperties __grp_distVertexTable;

    private InitDistUndirectedLoop(final RuntimeConfig __runtimeConfig, final TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName("_foreach102")
    public void doSegment(final int _grp_dist_from, final int _grp_dist_to) throws InterruptedException {
      for (int grp_dist = _grp_dist_from; grp_dist < _grp_dist_to; grp_dist++) {
        _G_dist.set(grp_dist, Double.POSITIVE_INFINITY);
      }
      Hop_dist.checkCancellation(getOrigin());
    }
  }

  /**
   * Mirrors InitPrevLoop for the undirected variant, with -1 as the no-parent marker.
   */
  private final class InitPrevUndirectedLoop extends ThreadPool.ForEachInt
  {
    private final RuntimeConfig __runtimeConfig;

    private final TaskContext __origin;

    NodeProperty _G_prev;

    UndirectedGmGraph graph;

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties mainVertexTable;

    GmEdgeTableWithProperties mainEdgeTable;

    GmVertexTableWithProperties __grp_prevVertexTable;

    private InitPrevUndirectedLoop(final RuntimeConfig __runtimeConfig, final TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName("_foreach103")
    public void doSegment(final int _grp_prev_from, final int _grp_prev_to) throws InterruptedException {
      for (int grp_prev = _grp_prev_from; grp_prev < _grp_prev_to; grp_prev++) {
        _G_prev.set(grp_prev, -1);
      }
      Hop_dist.checkCancellation(getOrigin());
    }
  }

  /**
   * Mirrors InitPrevEdgeLoop, except the sentinel goes through the graph's edge-id getter.
   */
  private final class InitPrevEdgeUndirectedLoop extends ThreadPool.ForEachInt
  {
    private final RuntimeConfig __runtimeConfig;

    private final TaskContext __origin;

    EdgeProperty _G_prev_edge;

    UndirectedGmGraph graph;

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties mainVertexTable;

    GmEdgeTableWithProperties mainEdgeTable;

    GmVertexTableWithProperties __grp_prev_edgeVertexTable;

    private InitPrevEdgeUndirectedLoop(final RuntimeConfig __runtimeConfig, final TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName("_foreach104")
    public void doSegment(final int _grp_prev_edge_from, final int _grp_prev_edge_to) throws InterruptedException {
      for (int grp_prev_edge = _grp_prev_edge_from; grp_prev_edge < _grp_prev_edge_to; grp_prev_edge++) {
        // The stored sentinel is whatever the graph's edge-id getter maps -1L to. The root entry
        // and UndirectedBfs.visitFw use the same getter, so all three writes agree on the same
        // mapping.
        _G_prev_edge.set(grp_prev_edge, graph.getEdgeIdGetter().getEdgeId(-1L));
      }
      Hop_dist.checkCancellation(getOrigin());
    }
  }

  /**
   * BFS callback object for undirected graphs. It differs from DirectedBfs only in typing the
   * graph as UndirectedGmGraph and translating the parent edge through the edge-id getter before
   * storing it.
   */
  private final class UndirectedBfs extends Bfs
  {
    private final RuntimeConfig __runtimeConfig;

    private final TaskContext __origin;

    DoubleProperty _G_dist;

    NodeProperty _G_prev;

    EdgeProperty _G_prev_edge;

    UndirectedGmGraph graph;

    int root;

    GmVertexTableWithProperties __rootVertexTable;

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties mainVertexTable;

    GmEdgeTableWithProperties mainEdgeTable;

    private UndirectedBfs(final GmGraph g, final DataStructureFactory __structureFactory, final RuntimeConfig __runtimeConfig, final TaskContext __origin) {
      super(g, false, false, true, true, __structureFactory, __runtimeConfig);
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @Override
    public void visitFw(final int n) throws InterruptedException {
      // The raw parent edge from Bfs passes through getEdgeId, matching how the initial -1L
      // sentinel was stored for this graph.
      _G_prev_edge.set(n, graph.getEdgeIdGetter().getEdgeId(this.getParentEdge(n)));
      _G_prev.set(n, this.getParentVertex(n));
      _G_dist.set(n, this.getCurrentLevel());
    }

    @Override
    public void visitRv(final int n) throws InterruptedException {
    }

    @Override
    public boolean checkNavigator(final int n, final long n_idx3) throws InterruptedException {
      return true;
    }
  }

  /**
   * Undirected variant. It casts the graph to UndirectedGmGraph, which the proxy guarantees
   * through its instanceof test. A direct caller with another graph type gets a ClassCastException
   * before the try block, so cleanup() does not run.
   */
  @Procedure
  public void hop_distUndirected0(final GmGraphWithProperties graphWithProperties, @Node final int root, @Node final GmVertexTableWithProperties __rootVertexTableProperties, @Node final String _G_dist_name, @Node final String _G_prev_name, @Node final String _G_prev_edge_name) throws InterruptedException {
    final UndirectedGmGraph graph = (UndirectedGmGraph) graphWithProperties.getGraph();
    final GmVertexTableWithProperties mainVertexTable = graphWithProperties.getMainVertexTable();
    final GmEdgeTableWithProperties mainEdgeTable = graphWithProperties.getMainEdgeTable();
    if (!graph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
    }
    try {
      final GmVertexTableWithProperties __rootVertexTable = __rootVertexTableProperties;
      final DoubleProperty _G_dist = (DoubleProperty) graphWithProperties.getVertexPropertyByName(_G_dist_name);
      // Same size rules as the directed variant: each of the three properties must have exactly
      // graph.numVertices() entries.
      if (_G_dist.size() != graph.numVertices()) {
        throw new IllegalArgumentException(_G_dist + " is not a valid " + "node" + " property for " + graph);
      }
      final NodeProperty _G_prev = (NodeProperty) graphWithProperties.getVertexPropertyByName(_G_prev_name);
      if (_G_prev.size() != graph.numVertices()) {
        throw new IllegalArgumentException(_G_prev + " is not a valid " + "node" + " property for " + graph);
      }
      final EdgeProperty _G_prev_edge = (EdgeProperty) graphWithProperties.getVertexPropertyByName(_G_prev_edge_name);
      if (_G_prev_edge.size() != graph.numVertices()) {
        throw new IllegalArgumentException(_G_prev_edge + " is not a valid " + "node" + " property for " + graph);
      }
      // An empty main vertex table returns early, and cleanup() still runs via finally.
      if (mainVertexTable.numVertices() == 0) {
        return;
      }
      final InitDistUndirectedLoop initDistLoop = new InitDistUndirectedLoop(getRuntimeConfig(), this.getOrigin());
      initDistLoop.graph = graph;
      initDistLoop.graphWithProperties = graphWithProperties;
      initDistLoop.mainVertexTable = mainVertexTable;
      initDistLoop.mainEdgeTable = mainEdgeTable;
      initDistLoop._G_dist = _G_dist;
      initDistLoop.from = 0;
      initDistLoop.to = mainVertexTable.numVertices();
      Parallel.foreach(initDistLoop);
      // Written only after the parallel reset has returned, so the root keeps distance 0.0.
      _G_dist.set(root, 0.0);
      final InitPrevUndirectedLoop initPrevLoop = new InitPrevUndirectedLoop(getRuntimeConfig(), this.getOrigin());
      initPrevLoop.graph = graph;
      initPrevLoop.graphWithProperties = graphWithProperties;
      initPrevLoop.mainVertexTable = mainVertexTable;
      initPrevLoop.mainEdgeTable = mainEdgeTable;
      initPrevLoop._G_prev = _G_prev;
      initPrevLoop.from = 0;
      initPrevLoop.to = mainVertexTable.numVertices();
      Parallel.foreach(initPrevLoop);
      _G_prev.set(root, -1);
      final InitPrevEdgeUndirectedLoop initPrevEdgeLoop = new InitPrevEdgeUndirectedLoop(getRuntimeConfig(), this.getOrigin());
      initPrevEdgeLoop.graph = graph;
      initPrevEdgeLoop.graphWithProperties = graphWithProperties;
      initPrevEdgeLoop.mainVertexTable = mainVertexTable;
      initPrevEdgeLoop.mainEdgeTable = mainEdgeTable;
      initPrevEdgeLoop._G_prev_edge = _G_prev_edge;
      initPrevEdgeLoop.from = 0;
      initPrevEdgeLoop.to = mainVertexTable.numVertices();
      Parallel.foreach(initPrevEdgeLoop);
      // The root's parent edge uses the same getter-translated sentinel as every other vertex.
      _G_prev_edge.set(root, graph.getEdgeIdGetter().getEdgeId(-1L));
      final UndirectedBfs bfs = new UndirectedBfs(graph, getDataStructureFactory(), getRuntimeConfig(), this.getOrigin());
      addResource(bfs);
      bfs.root = root;
      bfs.__rootVertexTable = __rootVertexTable;
      bfs.graph = graph;
      bfs.graphWithProperties = graphWithProperties;
      bfs.mainVertexTable = mainVertexTable;
      bfs.mainEdgeTable = mainEdgeTable;
      bfs._G_prev_edge = _G_prev_edge;
      bfs._G_prev = _G_prev;
      bfs._G_dist = _G_dist;
      // All of the helper's fields are assigned above, because visitFw dereferences them during
      // doBfsForward.
      bfs.prepare(root);
      bfs.doBfsForward();
      bfs.close();
    } finally {
      cleanup();
    }
  }

  /**
   * Per-table distance reset for heterogeneous graphs. It holds the property name rather than the
   * property, because each vertex table has its own property instance. The caller reuses one
   * instance for every table, reassigning the table and range before each Parallel.foreach.
   */
  private final class InitDistTableLoop extends ThreadPool.ForEachInt
  {
    private final RuntimeConfig __runtimeConfig;

    private final TaskContext __origin;

    String _G_dist_name;

    GmGraph graph;

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties __grp_distVertexTable;

    GmSetProperty<String> __grp_distLabels;

    private InitDistTableLoop(final RuntimeConfig __runtimeConfig, final TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName("_foreach105")
    public void doSegment(final int _grp_dist_from, final int _grp_dist_to) throws InterruptedException {
      // The property is resolved once per segment from the current table, outside the inner loop.
      // Indices here are local to that table.
      final DoubleProperty __grp_dist__G_dist = (DoubleProperty) __grp_distVertexTable.getPropertyByName(_G_dist_name);
      for (int grp_dist = _grp_dist_from; grp_dist < _grp_dist_to; grp_dist++) {
        __grp_dist__G_dist.set(grp_dist, Double.POSITIVE_INFINITY);
      }
      Hop_dist.checkCancellation(getOrigin());
    }
  }

  /**
   * Per-table parent reset. Each entry pairs a vertex index with the table that vertex belongs to,
   * so the value needs a table as well as an index.
   */
  private final class InitPrevTableLoop extends ThreadPool.ForEachInt
  {
    private final RuntimeConfig __runtimeConfig;

    private final TaskContext __origin;

    String _G_prev_name;

    GmGraph graph;

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties __grp_prevVertexTable;

    GmSetProperty<String> __grp_prevLabels;

    private InitPrevTableLoop(final RuntimeConfig __runtimeConfig, final TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName("_foreach106")
    public void doSegment(final int _grp_prev_from, final int _grp_prev_to) throws InterruptedException {
      final NodeProperty __grp_prev__G_prev = (NodeProperty) __grp_prevVertexTable.getPropertyByName(_G_prev_name);
      // Each entry gets a null table and -1, meaning the vertex has no parent in any table.
      for (int grp_prev = _grp_prev_from; grp_prev < _grp_prev_to; grp_prev++) {
        ((NodeProperty) __grp_prevVertexTable.getPropertyByName(_G_prev_name)).set(grp_prev, (GmVertexTableWithProperties) null, -1);
      }
      Hop_dist.checkCancellation(getOrigin());
    }
  }

  /**
   * Per-table parent-edge reset. Each entry pairs an edge id with its edge table, and the sentinel
   * is a null table with -1L.
   */
  private final class InitPrevEdgeTableLoop extends ThreadPool.ForEachInt
  {
    private final RuntimeConfig __runtimeConfig;

    private final TaskContext __origin;

    String _G_prev_edge_name;

    GmGraph graph;

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties __grp_prev_edgeVertexTable;

    GmSetProperty<String> __grp_prev_edgeLabels;

    private InitPrevEdgeTableLoop(final RuntimeConfig __runtimeConfig, final TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName("_foreach107")
    public void doSegment(int _grp_prev_edge_from, int _grp_prev_edge_to) throws InterruptedException {
      final EdgeProperty __grp_prev_edge__G_prev_edge = (EdgeProperty) __grp_prev_edgeVertexTable.getPropertyByName(_G_prev_edge_name);
      // The parent-edge property is looked up by name in the current vertex table, because edge
      // results are stored per vertex.
      for (int grp_prev_edge = _grp_prev_edge_from; grp_prev_edge < _grp_prev_edge_to; grp_prev_edge++) {
        ((EdgeProperty) __grp_prev_edgeVertexTable.getPropertyByName(_G_prev_edge_name)).set(grp_prev_edge, (GmEdgeTableWithProperties) null, -1L);
      }
      Hop_dist.checkCancellation(getOrigin());
    }
  }

  /**
   * BFS callback object for multi-table graphs. It keeps property names and resolves them in the
   * visited vertex's own table on each visit. The named properties are therefore expected to exist
   * in every vertex table the BFS reaches.
   */
  private final class HeterogeneousBfs extends Bfs
  {
    private final RuntimeConfig __runtimeConfig;

    private final TaskContext __origin;

    String _G_dist_name;

    String _G_prev_name;

    String _G_prev_edge_name;

    GmGraph graph;

    int root;

    GmVertexTableWithProperties __rootVertexTable;

    GmGraphWithProperties graphWithProperties;

    private HeterogeneousBfs(final GmGraph g, final DataStructureFactory __structureFactory, final RuntimeConfig __runtimeConfig, final TaskContext __origin) {
      super(g, false, false, true, true, __structureFactory, __runtimeConfig);
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @Override
    public void visitFw(final GmVertexTableWithProperties __nVertexTable, final int n) throws InterruptedException {
      // The three properties are resolved from the table passed in for this vertex, so n is an
      // index local to that table.
      final DoubleProperty __n__G_dist = (DoubleProperty) __nVertexTable.getPropertyByName(_G_dist_name);
      final NodeProperty __n__G_prev = (NodeProperty) __nVertexTable.getPropertyByName(_G_prev_name);
      final EdgeProperty __n__G_prev_edge = (EdgeProperty) __nVertexTable.getPropertyByName(_G_prev_edge_name);
      ((EdgeProperty) __nVertexTable.getPropertyByName(_G_prev_edge_name)).set(n, this.getParentEdgeTable(__nVertexTable, n), this.getParentEdge(n));
      ((NodeProperty) __nVertexTable.getPropertyByName(_G_prev_name)).set(n, this.getParentVertexTable(__nVertexTable, n), this.getParentVertex(n));
      // Parent edge and parent vertex are stored together with their tables from
      // getParentEdgeTable and getParentVertexTable, because a bare index does not identify an
      // element across tables. The distance is stored as a double level, as in the single-table
      // variants.
      __n__G_dist.set(n, this.getCurrentLevel());
    }

    @Override
    public void visitRv(final GmVertexTableWithProperties __nVertexTable, final int n) throws InterruptedException {
    }

    @Override
    public boolean checkNavigator(final GmVertexTableWithProperties __nVertexTable, final int n, final GmEdgeTableWithProperties __n_idx3EdgeTable, final long n_idx3) throws InterruptedException {
      return true;
    }
  }

  /**
   * Multi-table variant. The root is identified by its table plus a local index. Unlike the other
   * variants it performs no property size checks, and it tests emptiness with graph.numVertices()
   * rather than one table's count.
   */
  @Procedure
  public void hop_distHeterogeneous0(final GmGraphWithProperties graphWithProperties, @Node final int root, @Node final GmVertexTableWithProperties __rootVertexTable, @Node final String _G_dist_name, @Node final String _G_prev_name, @Node final String _G_prev_edge_name) throws InterruptedException {
    final GmGraph graph = graphWithProperties.getGraph();
    if (!graph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
    }
    try {
      // The early return still runs cleanup() through finally.
      if (graph.numVertices() == 0) {
        return;
      }
      final InitDistTableLoop initDistLoop = new InitDistTableLoop(getRuntimeConfig(), this.getOrigin());
      // One loop object is reused across tables. Each Parallel.foreach returns before the next
      // table is assigned, so the reassigned fields never change under a running loop. For
      // example, tables with 3 and 4 vertices give two runs over [0,3) and [0,4), each indexed
      // locally.
      for (final GmVertexTableWithProperties __grp_distVertexTable : graphWithProperties.getVertexTables()) {
        final GmSetProperty<String> __grp_distLabels = __grp_distVertexTable.getVertexLabels();
        initDistLoop.__grp_distVertexTable = __grp_distVertexTable;
        initDistLoop.__grp_distLabels = __grp_distLabels;
        initDistLoop.from = 0;
        initDistLoop.to = __grp_distVertexTable.numVertices();
        initDistLoop.graph = graph;
        initDistLoop.graphWithProperties = graphWithProperties;
        initDistLoop._G_dist_name = _G_dist_name;
        Parallel.foreach(initDistLoop);
      }
      ((DoubleProperty) __rootVertexTable.getPropertyByName(_G_dist_name)).set(root, 0.0);
      final InitPrevTableLoop initPrevLoop = new InitPrevTableLoop(getRuntimeConfig(), this.getOrigin());
      // Same per-table sweep, for parent vertices.
      for (final GmVertexTableWithProperties __grp_prevVertexTable : graphWithProperties.getVertexTables()) {
        final GmSetProperty<String> __grp_prevLabels = __grp_prevVertexTable.getVertexLabels();
        initPrevLoop.__grp_prevVertexTable = __grp_prevVertexTable;
        initPrevLoop.__grp_prevLabels = __grp_prevLabels;
        initPrevLoop.from = 0;
        initPrevLoop.to = __grp_prevVertexTable.numVertices();
        initPrevLoop.graph = graph;
        initPrevLoop.graphWithProperties = graphWithProperties;
        initPrevLoop._G_prev_name = _G_prev_name;
        Parallel.foreach(initPrevLoop);
      }
      ((NodeProperty) __rootVertexTable.getPropertyByName(_G_prev_name)).set(root, (GmVertexTableWithProperties) null, -1);
      final InitPrevEdgeTableLoop initPrevEdgeLoop = new InitPrevEdgeTableLoop(getRuntimeConfig(), this.getOrigin());
      // Same per-table sweep, for parent edges.
      for (final GmVertexTableWithProperties __grp_prev_edgeVertexTable : graphWithProperties.getVertexTables()) {
        final GmSetProperty<String> __grp_prev_edgeLabels = __grp_prev_edgeVertexTable.getVertexLabels();
        initPrevEdgeLoop.__grp_prev_edgeVertexTable = __grp_prev_edgeVertexTable;
        initPrevEdgeLoop.__grp_prev_edgeLabels = __grp_prev_edgeLabels;
        initPrevEdgeLoop.from = 0;
        initPrevEdgeLoop.to = __grp_prev_edgeVertexTable.numVertices();
        initPrevEdgeLoop.graph = graph;
        initPrevEdgeLoop.graphWithProperties = graphWithProperties;
        initPrevEdgeLoop._G_prev_edge_name = _G_prev_edge_name;
        Parallel.foreach(initPrevEdgeLoop);
      }
      ((EdgeProperty) __rootVertexTable.getPropertyByName(_G_prev_edge_name)).set(root, (GmEdgeTableWithProperties) null, -1L);
      // Receives property names instead of property objects, because visitFw resolves them per
      // table. Registering with addResource and calling close() follow the same pattern as the
      // single-table variants.
      final HeterogeneousBfs bfs = new HeterogeneousBfs(graph, getDataStructureFactory(), getRuntimeConfig(), this.getOrigin());
      addResource(bfs);
      bfs.root = root;
      bfs.__rootVertexTable = __rootVertexTable;
      bfs.graph = graph;
      bfs.graphWithProperties = graphWithProperties;
      bfs._G_prev_edge_name = _G_prev_edge_name;
      bfs._G_prev_name = _G_prev_name;
      bfs._G_dist_name = _G_dist_name;
      // The root's table is stored on the helper, but prepare receives only the local index.
      bfs.prepare(root);
      bfs.doBfsForward();
      bfs.close();
    } finally {
      cleanup();
    }
  }

  /**
   * Reports, for each procedure name and argument index, whether that argument is an output.
   * Indices 0 and 1 return false, 2 to 4 return true, and any other index throws
   * IllegalArgumentException. A null name throws NullPointerException and an unknown name throws
   * IllegalArgumentException.
   */
  public boolean isOutArg(String procedureName, int argIndex) {
    if (procedureName == null) {
      throw new NullPointerException("procedureName must not be null");
    }
    switch(procedureName) {
    // Every inner case returns or throws, so control never falls through into the next procedure's
    // case.
    case "hop_dist" : {
      switch(argIndex) {
      case 0: {
        return false;
      }
      case 1: {
        return false;
      }
      case 2: {
        return true;
      }
      case 3: {
        return true;
      }
      case 4: {
        return true;
      }
      default: {
        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
      }
      }
    }
    // Gives the same answers as for hop_dist, so the proxy and each variant report identical
    // output positions.
    case "hop_distDirected0" : {
      switch(argIndex) {
      case 0: {
        return false;
      }
      case 1: {
        return false;
      }
      case 2: {
        return true;
      }
      case 3: {
        return true;
      }
      case 4: {
        return true;
      }
      default: {
        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
      }
      }
    }
    // Same index answers as the directed variant.
    case "hop_distUndirected0" : {
      switch(argIndex) {
      case 0: {
        return false;
      }
      case 1: {
        return false;
      }
      case 2: {
        return true;
      }
      case 3: {
        return true;
      }
      case 4: {
        return true;
      }
      default: {
        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
      }
      }
    }
    // Same index answers again; the multi-table variant's different root parameter does not change
    // them.
    case "hop_distHeterogeneous0" : {
      switch(argIndex) {
      case 0: {
        return false;
      }
      case 1: {
        return false;
      }
      case 2: {
        return true;
      }
      case 3: {
        return true;
      }
      case 4: {
        return true;
      }
      default: {
        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
      }
      }
    }
    // Any name other than the four procedures is rejected here.
    default: {
      throw new IllegalArgumentException("unknown procedure name: " + procedureName);
    }
    }
  }
}
