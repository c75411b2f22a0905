/*
 * Finds a lowest-weight path between vertices src and dst using only edges that an edge filter
 * accepts. It runs two Dijkstra searches, one outward from src and one backward from dst, and
 * writes the result into caller-named parent and parent-edge vertex properties. The proxy entry
 * point picks a directed, an undirected or a heterogeneous variant from the graph kind; the
 * heterogeneous variant only throws. The directed and undirected variants work the same way. Each
 * allocates off-heap cost storage and temporary per-vertex properties, initializes them with two
 * parallel loops and alternately expands the smaller frontier while tracking the cheapest meeting
 * vertex. It then splices the backward parent chain into the forward parent properties. isOutArg
 * reports which argument positions are outputs.
 */
package oracle.pgx.algorithms;

import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.filter.evaluation.ConcurrentFilterEvaluator;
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
import oracle.pgx.runtime.map.PriorityMinIntegerDoubleMap;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.property.impl.EdgeProperty;
import oracle.pgx.runtime.property.impl.NodeProperty;
import oracle.pgx.runtime.util.UnsafeUtils;

import sun.misc.Unsafe;

/**
 * Both search variants return true when src equals dst or a meeting vertex was found, and false
 * when the vertex table is empty or the searches never meet. Per-run state lives in locals and in
 * properties that are registered on the graph and released before return.
 */
public final class Bidirectional_dijkstra_filter extends App {
  public Bidirectional_dijkstra_filter() {
    this(null);
  }

  public Bidirectional_dijkstra_filter(TaskContext origin) {
    super(origin);
  }

  /**
   * Dispatch checks UndirectedGmGraph first, so an undirected graph takes the undirected variant
   * even if it is also multitable. Only non-undirected multitable graphs reach the heterogeneous
   * variant.
   */
  @ProxyProcedure
  public boolean bidirectional_dijkstra_filter(GmGraphWithProperties _G_WithProperties,
      @Edge String _G_weight_name, @Node int src, @Node GmVertexTableWithProperties __srcVertexTableProperties,
      @Node int dst, @Node GmVertexTableWithProperties __dstVertexTableProperties,
      @Edge ConcurrentFilterEvaluator filter, @Node String _G_parent_name,
      @Node String _G_parent_edge_name) throws InterruptedException {
    if ((_G_WithProperties.getGraph() instanceof oracle.pgx.runtime.UndirectedGmGraph)) {
      return bidirectional_dijkstra_filterUndirected0(_G_WithProperties, _G_weight_name,
          src, __srcVertexTableProperties, dst, __dstVertexTableProperties, filter,
          _G_parent_name, _G_parent_edge_name);
    } else if (_G_WithProperties.getGraph().isMultitable()) {
      return bidirectional_dijkstra_filterHeterogeneous0(_G_WithProperties, _G_weight_name, src,
          __srcVertexTableProperties, dst, __dstVertexTableProperties, filter, _G_parent_name,
          _G_parent_edge_name);
    } else {
      return bidirectional_dijkstra_filterDirected0(_G_WithProperties, _G_weight_name, src,
          __srcVertexTableProperties, dst, __dstVertexTableProperties, filter, _G_parent_name,
          _G_parent_edge_name);
    }
  }

  /**
   * Off-heap array of two-double records indexed by vertex. For each vertex the first double holds
   * the cost accumulated from src and the second the cost accumulated toward dst. Keeping both in
   * one record puts the two values the meeting test adds together side by side in memory.
   */
  private static final class DirectedCosts extends AbstractMergedProperty implements
      MemoryResource {
    private static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();
    /**
     * The zero terms contribute nothing, so an entry is exactly two doubles. With 8-byte doubles,
     * vertex 3's record starts at byte 48 and its second value at byte 56.
     */
    private static final long ENTRY_SIZE = UnsafeUtils.SIZE_OF_Double + 0
        + UnsafeUtils.SIZE_OF_Double + 0 * UnsafeUtils.SIZE_OF_Byte;
    private static final long _G_f_costOffset = 0;
    private static final long _G_r_costOffset = _G_f_costOffset + UnsafeUtils.SIZE_OF_Double;
    /**
     * Raw address from UnsafeUtils.allocateMemory. It is valid only until close frees it, and
     * every accessor below dereferences it without checks.
     */
    private final long baseAddress;
    private final long size;
    /**
     * Makes close idempotent: only the first call frees the block. The search methods call close
     * on this object several times on the same path.
     */
    private boolean allocated;

    private DirectedCosts(long size) {
      this.allocated = true;
      // Callers must write an entry before reading it. The two init loops in the search methods
      // set both doubles of every index from 0 to size before the search reads any of them.
      this.baseAddress = UnsafeUtils.allocateMemory(size * ENTRY_SIZE, false);
      this.size = size;
    }

    @Override
    public void close() {
      if (allocated) {
        UnsafeUtils.freeMemory(baseAddress, size * ENTRY_SIZE);
        allocated = false;
      }
    }

    /**
     * Pure address arithmetic with no bounds check. The index must be in [0, size) or the read or
     * write lands outside the allocated block.
     */
    private long get_G_f_costAddress(long index) {
      return baseAddress + index * ENTRY_SIZE + _G_f_costOffset;
    }

    private double get_G_f_cost(long index) {
      return UNSAFE.getDouble(null, get_G_f_costAddress(index));
    }

    private void set_G_f_cost(long index, double value) {
      UNSAFE.putDouble(null, get_G_f_costAddress(index), value);
    }

    private long get_G_r_costAddress(long index) {
      return baseAddress + index * ENTRY_SIZE + _G_r_costOffset;
    }

    private double get_G_r_cost(long index) {
      return UNSAFE.getDouble(null, get_G_r_costAddress(index));
    }

    private void set_G_r_cost(long index, double value) {
      UNSAFE.putDouble(null, get_G_r_costAddress(index), value);
    }
  }

  /**
   * Parallel body that resets the per-vertex search state. Parent and reverse parent become -1,
   * the parent edge becomes -1L, both finalized flags become false and the src-side cost becomes
   * +infinity. The caller fills the fields before Parallel.foreach runs it.
   */
  private final class InitDirectedLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;
    DirectedCosts costs;
    BooleanProperty _G_r_finalized;
    BooleanProperty _G_f_finalized;
    NodeProperty _G_r_parent;
    EdgeProperty _G_parent_edge;
    GmGraph graph;
    NodeProperty _G_parent;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties mergedVertexTable;

    private InitDirectedLoop(RuntimeConfig __runtimeConfig,
        TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    /**
     * Parallel.foreach hands each worker a sub-range [fromIndex, toIndex) of from..to.
     * Cancellation is polled once per finished segment, not once per vertex.
     */
    @LoopName(value = "_foreach67")
    public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
      for (int i = fromIndex; i < toIndex; ++i) {
        _G_parent.set(i, -1);
        _G_parent_edge.set(i, -1L);
        _G_r_parent.set(i, -1);
        _G_f_finalized.set(i, false);
        _G_r_finalized.set(i, false);
        costs.set_G_f_cost(i, Double.POSITIVE_INFINITY);
      }
      Bidirectional_dijkstra_filter.checkCancellation(getOrigin());
    }
  }

  /**
   * Separate pass that sets the dst-side cost of every vertex to +infinity. It must finish before
   * set_G_r_cost(dst, 0.0) in the caller, or that zero would be overwritten.
   */
  private final class InitDirectedCostLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;
    DirectedCosts costs;
    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties grpRCostVertexTable;

    private InitDirectedCostLoop(RuntimeConfig __runtimeConfig,
        TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName(value = "_foreach68")
    public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
      for (int i = fromIndex; i < toIndex; ++i) {
        costs.set_G_r_cost(i, Double.POSITIVE_INFINITY);
      }
      Bidirectional_dijkstra_filter.checkCancellation(getOrigin());
    }
  }

  @Procedure
  public boolean bidirectional_dijkstra_filterDirected0(GmGraphWithProperties graphWithProperties,
      @Edge String _G_weight_name, @Node int src,
      @Node GmVertexTableWithProperties __srcVertexTableProperties, @Node int dst,
      @Node GmVertexTableWithProperties __dstVertexTableProperties,
      @Edge ConcurrentFilterEvaluator filter, @Node String _G_parent_name,
      @Node String _G_parent_edge_name) throws InterruptedException {
    GmGraph graph = graphWithProperties.getGraph();
    GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
    GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
    // This check sits before the try block, so a non-semi-sorted graph throws without reaching
    // cleanup(). All later argument errors do go through the finally.
    if (!graph.isSemiSorted()) {
      throw new IllegalArgumentException(
          "graph " + graph + " is not semi-sorted");
    }
    try {
      // A property of another type fails this cast with ClassCastException. One of the right type
      // but the wrong length is rejected just below.
      DoubleProperty _G_weight = (DoubleProperty)graphWithProperties
          .getEdgePropertyByName(_G_weight_name);
      if ((_G_weight.size() != graph.numEdges())) {
        throw new IllegalArgumentException(
            _G_weight + " is not a valid " + "edge"
            + " property for " + graph);
      }
      GmVertexTableWithProperties srcVertexTable = __srcVertexTableProperties;
      GmVertexTableWithProperties dstVertexTable = __dstVertexTableProperties;
      NodeProperty _G_parent = (NodeProperty)graphWithProperties
          .getVertexPropertyByName(_G_parent_name);
      if ((_G_parent.size() != graph.numVertices())) {
        throw new IllegalArgumentException(
            _G_parent + " is not a valid " + "node"
            + " property for " + graph);
      }
      // The parent-edge output is a vertex property holding one edge index per vertex, so it is
      // looked up with getVertexPropertyByName and sized by vertex count.
      EdgeProperty _G_parent_edge = (EdgeProperty)graphWithProperties
          .getVertexPropertyByName(_G_parent_edge_name);
      if ((_G_parent_edge.size() != graph.numVertices())) {
        throw new IllegalArgumentException(
            _G_parent_edge + " is not a valid " + "node"
            + " property for " + graph);
      }
      String costsName = "$mergedProperty6$0";
      // One record per vertex of the main vertex table. The property is registered on the graph
      // and with addResource before the early exits, so every return path has it tracked.
      DirectedCosts directedCosts = new DirectedCosts(vertexTable.numVertices());
      graphWithProperties.addVertexPropertyByName(costsName, directedCosts);
      addResource(directedCosts);
      // An empty vertex table yields false before any parent or cost is written. The cost block is
      // freed right away.
      if ((vertexTable.numVertices() == 0)) {
        directedCosts.close();
        return false;
      }
      // src equal to dst counts as found at once. The caller's parent properties are not reset or
      // written on this path.
      if ((src == dst)) {
        directedCosts.close();
        return true;
      }
      String _G_r_parent_name = "$_G_r_parent$3";
      NodeProperty _G_r_parent = NodeProperty
          .createProperty(graphWithProperties, vertexTable.numVertices(),
              getDataStructureFactory());
      graphWithProperties.addVertexPropertyByName(_G_r_parent_name, _G_r_parent);
      addResource(_G_r_parent);
      String _G_r_parent_edge_name = "$_G_r_parent_edge$3";
      EdgeProperty _G_r_parent_edge = EdgeProperty
          .createProperty(graphWithProperties, vertexTable.numVertices(),
              getDataStructureFactory());
      graphWithProperties.addVertexPropertyByName(_G_r_parent_edge_name, _G_r_parent_edge);
      addResource(_G_r_parent_edge);
      String _G_f_finalized_name = "$_G_f_finalized$3";
      BooleanProperty _G_f_finalized = new BooleanProperty(
          getDataStructureFactory().allocateBooleanArray(vertexTable.numVertices()));
      graphWithProperties.addVertexPropertyByName(_G_f_finalized_name, _G_f_finalized);
      addResource(_G_f_finalized);
      String _G_r_finalized_name = "$_G_r_finalized$3";
      BooleanProperty _G_r_finalized = new BooleanProperty(
          getDataStructureFactory().allocateBooleanArray(vertexTable.numVertices()));
      graphWithProperties.addVertexPropertyByName(_G_r_finalized_name, _G_r_finalized);
      addResource(_G_r_finalized);
      // Min-priority maps keyed by vertex id, with cost as priority. They are the two search
      // frontiers; getMinKey returns the cheapest pending vertex.
      PriorityMinIntegerDoubleMap f_reachable = new PriorityMinIntegerDoubleMap(-1, 0.0d);
      PriorityMinIntegerDoubleMap r_reachable = new PriorityMinIntegerDoubleMap(-1, 0.0d);
      double curMinFCost = 0.0d;
      double curMinRCost = 0.0d;
      double minCost = 0.0d;
      double minUnitCost = 0.0d;
      int mid = -1;
      GmVertexTableWithProperties midVertexTable = null;
      boolean terminate = false;
      terminate = false;
      mid = -1;
      midVertexTable = vertexTable;
      minUnitCost = 0.0d;
      // The best src-to-dst total seen so far. It starts at +infinity so the first meeting always
      // improves it and so that the pruning tests accept every edge until then.
      minCost = Double.POSITIVE_INFINITY;
      curMinRCost = 0.0d;
      curMinFCost = 0.0d;
      // Each frontier is seeded with its own endpoint at cost 0. The matching cost entries are set
      // to 0 after the parallel inits, which would otherwise overwrite them.
      r_reachable.put(dst, 0.0d);
      f_reachable.put(src, 0.0d);
      InitDirectedLoop initLoop = new InitDirectedLoop(getRuntimeConfig(), getOrigin());
      initLoop._G_parent = _G_parent;
      initLoop.graph = graph;
      initLoop.graphWithProperties = graphWithProperties;
      initLoop.vertexTable = vertexTable;
      initLoop.edgeTable = edgeTable;
      initLoop._G_parent_edge = _G_parent_edge;
      initLoop._G_r_parent = _G_r_parent;
      initLoop._G_f_finalized = _G_f_finalized;
      initLoop._G_r_finalized = _G_r_finalized;
      initLoop.costs = directedCosts;
      initLoop.from = 0;
      initLoop.to = vertexTable.numVertices();
      // Blocks until every segment has run. Only then is src's cost set to 0.0, because the loop
      // writes +infinity to every index including src.
      Parallel.foreach(initLoop);
      directedCosts.set_G_f_cost(src, 0.0d);
      InitDirectedCostLoop initCostLoop = new InitDirectedCostLoop(getRuntimeConfig(), getOrigin());
      initCostLoop.graph = graph;
      initCostLoop.graphWithProperties = graphWithProperties;
      initCostLoop.vertexTable = vertexTable;
      initCostLoop.edgeTable = edgeTable;
      initCostLoop.costs = directedCosts;
      initCostLoop.from = 0;
      initCostLoop.to = vertexTable.numVertices();
      Parallel.foreach(initCostLoop);
      directedCosts.set_G_r_cost(dst, 0.0d);
      // The searches stop when the termination test fires or when either frontier runs empty. In
      // either case no further meeting can lower minCost through this loop.
      while (((!terminate && (Math.toIntExact(f_reachable.size()) != 0)) && (Math
          .toIntExact(r_reachable.size()) != 0))) {
        // The smaller frontier is expanded, and ties go to the src side. With 3 pending on the src
        // side and 5 on the dst side, the src side expands.
        if ((Math.toIntExact(f_reachable.size()) <= Math.toIntExact(r_reachable.size()))) {
          int fnext = -1;
          GmVertexTableWithProperties fnextVertexTable = null;
          double fdist = 0.0d;
          // The distance is read from the cost record rather than the map priority. The cost
          // record always holds the vertex's lowest relaxed cost.
          fnext = f_reachable.getMinKey();
          fnextVertexTable = vertexTable;
          fdist = directedCosts.get_G_f_cost(fnext);
          curMinFCost = directedCosts.get_G_f_cost(fnext);
          // Once the cheapest pending src-side cost plus the last dst-side minimum reaches
          // minCost, no unexplored meeting can be cheaper. For example, 3 + 4 >= 7 stops the loop.
          // The flag only ends the loop at its next test, so this vertex is still expanded.
          if (((curMinFCost + curMinRCost) + minUnitCost >= minCost)) {
            terminate = true;
          }
          // The vertex is marked finalized before its edges are scanned, so a self-loop back to
          // fnext is skipped by the finalized test.
          _G_f_finalized.set(fnext, true);
          f_reachable.removeMin();
          // Out-edges of fnext occupy the index range begin(fnext) to begin(fnext + 1) of the edge
          // table, and nodeIdx gives each edge's destination.
          long bound45 = edgeTable.begin((fnext + 1));
          for (long _v6_nbrEdge = edgeTable.begin(fnext); _v6_nbrEdge < bound45;
              _v6_nbrEdge = _v6_nbrEdge + 1) {
            GmEdgeTableWithProperties ___v6_nbrEdgeEdgeTable = edgeTable;
            final int v6 = edgeTable.nodeIdx(_v6_nbrEdge);
            ___v6_nbrEdgeEdgeTable.getDestinationTable();
            if (!_G_f_finalized.get(v6)) {
              long e6 = -1L;
              GmEdgeTableWithProperties e6EdgeTable = null;
              e6 = _v6_nbrEdge;
              e6EdgeTable = edgeTable;
              // The filter receives the edge's source vertex, destination vertex and edge index.
              // Rejected edges are never relaxed, so the path uses only accepted edges.
              if (filter.evaluate(edgeTable.nodeIdxSrc(e6), edgeTable.nodeIdx(e6), e6)) {
                // Prunes edges that cannot beat the current best. With fdist 2, weight 3,
                // curMinRCost 1 and minCost 5, the sum 6 exceeds 5, so the edge is skipped.
                if (((fdist + _G_weight.get(e6)) + curMinRCost <= minCost)) {
                  // Strict comparison: an equal-cost alternative keeps the first recorded parent
                  // and is not pushed again.
                  if (directedCosts.get_G_f_cost(v6) > fdist + _G_weight.get(e6)) {
                    _G_parent_edge.set(v6, e6);
                    _G_parent.set(v6, fnext);
                    directedCosts.set_G_f_cost(v6, fdist + _G_weight.get(e6));
                    // A finite dst-side cost means the backward search has already reached v6, so
                    // src to v6 to dst is a complete candidate. For example, 4 + 3 = 7 below
                    // minCost makes v6 the new mid.
                    if (directedCosts.get_G_r_cost(v6) != Double.POSITIVE_INFINITY) {
                      double newCost2 = 0.0d;
                      newCost2 = directedCosts.get_G_f_cost(v6) + directedCosts.get_G_r_cost(v6);
                      if (minCost > newCost2) {
                        minCost = newCost2;
                        mid = v6;
                        midVertexTable = vertexTable;
                      }
                    }
                    // Inserts v6 or re-prioritizes it with its lowered cost, so it can be chosen
                    // by getMinKey later.
                    f_reachable.put(v6, directedCosts.get_G_f_cost(v6));
                  }
                }
              }
            }
          }
        } else {
          // Mirror of the src-side step over incoming edges, building costs and parents toward
          // dst.
          int rnext = -1;
          GmVertexTableWithProperties rnextVertexTable = null;
          double rdist = 0.0d;
          rnext = r_reachable.getMinKey();
          rnextVertexTable = vertexTable;
          rdist = directedCosts.get_G_r_cost(rnext);
          curMinRCost = directedCosts.get_G_r_cost(rnext);
          if (((curMinFCost + curMinRCost) + minUnitCost >= minCost)) {
            terminate = true;
          }
          _G_r_finalized.set(rnext, true);
          r_reachable.removeMin();
          // Reverse adjacency: rBegin gives the range of edges entering rnext. eRev2Idx maps each
          // reverse position back to the forward edge index, so weights, filter and stored parent
          // edges all use the same edge ids.
          long bound46 = edgeTable.rBegin((rnext + 1));
          for (long __v7_nbrEdge_rev = edgeTable.rBegin(rnext); __v7_nbrEdge_rev < bound46;
              __v7_nbrEdge_rev = __v7_nbrEdge_rev + 1) {
            long _v7_nbrEdge = edgeTable.eRev2Idx(__v7_nbrEdge_rev);
            GmEdgeTableWithProperties ___v7_nbrEdgeEdgeTable = edgeTable;
            final int v7 = edgeTable.rNodeIdx(__v7_nbrEdge_rev);
            ___v7_nbrEdgeEdgeTable.getSourceTable();
            if (!_G_r_finalized.get(v7)) {
              long e7 = -1L;
              GmEdgeTableWithProperties e7EdgeTable = null;
              e7 = _v7_nbrEdge;
              e7EdgeTable = edgeTable;
              // The filter is called in the edge's stored direction, with source v7 and
              // destination rnext, just as on the src side.
              if (filter.evaluate(edgeTable.nodeIdxSrc(e7), edgeTable.nodeIdx(e7), e7)) {
                if (((rdist + _G_weight.get(e7)) + curMinFCost <= minCost)) {
                  if (directedCosts.get_G_r_cost(v7) > rdist + _G_weight.get(e7)) {
                    // Records the edge and the next vertex toward dst. These are used only by the
                    // splice after the loop.
                    _G_r_parent_edge.set(v7, e7);
                    _G_r_parent.set(v7, rnext);
                    directedCosts.set_G_r_cost(v7, rdist + _G_weight.get(e7));
                    if (directedCosts.get_G_f_cost(v7) != Double.POSITIVE_INFINITY) {
                      double newCost3 = 0.0d;
                      newCost3 = directedCosts.get_G_f_cost(v7) + directedCosts.get_G_r_cost(v7);
                      if (minCost > newCost3) {
                        minCost = newCost3;
                        mid = v7;
                        midVertexTable = vertexTable;
                      }
                    }
                    r_reachable.put(v7, directedCosts.get_G_r_cost(v7));
                  }
                }
              }
            }
          }
        }
        // Cancellation is polled once per expanded vertex.
        checkCancellation(getOrigin());
      }
      // mid stays -1 unless some vertex was reached from both sides with a total below +infinity.
      if ((mid != -1)) {
        int cur = -1;
        GmVertexTableWithProperties curVertexTable = null;
        cur = mid;
        curVertexTable = vertexTable;
        // Walks the backward chain from mid to dst, pointing each vertex's forward parent at the
        // vertex before it. For the chain mid=a, then b, then dst, this sets parent[b]=a with the
        // edge stored at a, then parent[dst]=b. Following _G_parent from dst then leads through
        // mid and on to src.
        while ((cur != dst)) {
          int prev = -1;
          GmVertexTableWithProperties prevVertexTable = null;
          prev = _G_r_parent.get(cur);
          _G_parent_edge.set(prev, _G_r_parent_edge.get(cur));
          _G_parent.set(prev, cur);
          cur = prev;
          curVertexTable = vertexTable;
          checkCancellation(getOrigin());
        }
        // The temporaries are released before returning. The answer survives in the caller's
        // _G_parent and _G_parent_edge.
        _G_r_parent.close();
        _G_r_parent_edge.close();
        _G_f_finalized.close();
        _G_r_finalized.close();
        directedCosts.close();
        return true;
      }
      // No meeting vertex: the method returns false. The caller's parent properties keep whatever
      // the src-side search wrote.
      _G_r_parent.close();
      _G_r_parent_edge.close();
      _G_f_finalized.close();
      _G_r_finalized.close();
      directedCosts.close();
      _G_r_parent.close();
      _G_r_parent_edge.close();
      _G_f_finalized.close();
      _G_r_finalized.close();
      directedCosts.close();
      return false;
    } finally {
      // Runs on every exit from the try block, including the argument exceptions and the early
      // returns.
      cleanup();
    }
  }

  /**
   * Same two-double-per-vertex off-heap layout as DirectedCosts, used by the undirected variant.
   */
  private static final class UndirectedCosts extends AbstractMergedProperty implements
      MemoryResource {
    private static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();
    private static final long ENTRY_SIZE = UnsafeUtils.SIZE_OF_Double + 0
        + UnsafeUtils.SIZE_OF_Double + 0 * UnsafeUtils.SIZE_OF_Byte;
    private static final long _G_f_costOffset = 0;
    private static final long _G_r_costOffset = _G_f_costOffset + UnsafeUtils.SIZE_OF_Double;
    private final long baseAddress;
    private final long size;
    private boolean allocated;

    private UndirectedCosts(long size) {
      this.allocated = true;
      this.baseAddress = UnsafeUtils.allocateMemory(size * ENTRY_SIZE, false);
      this.size = size;
    }

    @Override
    public void close() {
      if (allocated) {
        UnsafeUtils.freeMemory(baseAddress, size * ENTRY_SIZE);
        allocated = false;
      }
    }

    private long get_G_f_costAddress(long index) {
      return baseAddress + index * ENTRY_SIZE + _G_f_costOffset;
    }

    private double get_G_f_cost(long index) {
      return UNSAFE.getDouble(null, get_G_f_costAddress(index));
    }

    private void set_G_f_cost(long index, double value) {
      UNSAFE.putDouble(null, get_G_f_costAddress(index), value);
    }

    private long get_G_r_costAddress(long index) {
      return baseAddress + index * ENTRY_SIZE + _G_r_costOffset;
    }

    private double get_G_r_cost(long index) {
      return UNSAFE.getDouble(null, get_G_r_costAddress(index));
    }

    private void set_G_r_cost(long index, double value) {
      UNSAFE.putDouble(null, get_G_r_costAddress(index), value);
    }
  }

  /**
   * Undirected counterpart of InitDirectedLoop over an UndirectedGmGraph.
   */
  private final class InitUndirectedLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;
    UndirectedCosts costs;
    BooleanProperty _G_r_finalized;
    BooleanProperty _G_f_finalized;
    NodeProperty _G_r_parent;
    EdgeProperty _G_parent_edge;
    UndirectedGmGraph graph;
    NodeProperty _G_parent;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties mergedVertexTable;

    private InitUndirectedLoop(RuntimeConfig __runtimeConfig,
        TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName(value = "_foreach71")
    public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
      for (int i = fromIndex; i < toIndex; ++i) {
        _G_parent.set(i, -1);
        // The -1L reset passes through the graph's edge-id getter. Every parent edge this variant
        // stores later goes through the same mapping.
        _G_parent_edge.set(i, graph.getEdgeIdGetter().getEdgeId(-1L));
        _G_r_parent.set(i, -1);
        _G_f_finalized.set(i, false);
        _G_r_finalized.set(i, false);
        costs.set_G_f_cost(i, Double.POSITIVE_INFINITY);
      }
      Bidirectional_dijkstra_filter.checkCancellation(getOrigin());
    }
  }

  /**
   * Sets every dst-side cost to +infinity. It must run before set_G_r_cost(dst, 0.0).
   */
  private final class InitUndirectedCostLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;
    UndirectedCosts costs;
    UndirectedGmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties grpRCostVertexTable;

    private InitUndirectedCostLoop(RuntimeConfig __runtimeConfig,
        TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName(value = "_foreach72")
    public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
      for (int i = fromIndex; i < toIndex; ++i) {
        costs.set_G_r_cost(i, Double.POSITIVE_INFINITY);
      }
      Bidirectional_dijkstra_filter.checkCancellation(getOrigin());
    }
  }

  /**
   * Same algorithm as the directed variant. The difference is that each edge index is mapped
   * through graph.getEdgeIdGetter() before the weight lookup and before it is stored as a parent
   * edge. The filter still receives the unmapped index.
   */
  @Procedure
  public boolean bidirectional_dijkstra_filterUndirected0(GmGraphWithProperties graphWithProperties,
      @Edge String _G_weight_name, @Node int src,
      @Node GmVertexTableWithProperties __srcVertexTableProperties, @Node int dst,
      @Node GmVertexTableWithProperties __dstVertexTableProperties,
      @Edge ConcurrentFilterEvaluator filter, @Node String _G_parent_name,
      @Node String _G_parent_edge_name) throws InterruptedException {
    // This cast holds because the proxy routes only UndirectedGmGraph instances here. A direct
    // call with another graph kind throws ClassCastException.
    UndirectedGmGraph graph = (UndirectedGmGraph)graphWithProperties.getGraph();
    GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
    GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
    if (!graph.isSemiSorted()) {
      throw new IllegalArgumentException(
          "graph " + graph + " is not semi-sorted");
    }
    try {
      DoubleProperty _G_weight = (DoubleProperty)graphWithProperties
          .getEdgePropertyByName(_G_weight_name);
      if ((_G_weight.size() != graph.numEdges())) {
        throw new IllegalArgumentException(
            _G_weight + " is not a valid " + "edge"
            + " property for " + graph);
      }
      GmVertexTableWithProperties srcVertexTable = __srcVertexTableProperties;
      GmVertexTableWithProperties dstVertexTable = __dstVertexTableProperties;
      NodeProperty _G_parent = (NodeProperty)graphWithProperties
          .getVertexPropertyByName(_G_parent_name);
      if ((_G_parent.size() != graph.numVertices())) {
        throw new IllegalArgumentException(
            _G_parent + " is not a valid " + "node"
            + " property for " + graph);
      }
      EdgeProperty _G_parent_edge = (EdgeProperty)graphWithProperties
          .getVertexPropertyByName(_G_parent_edge_name);
      if ((_G_parent_edge.size() != graph.numVertices())) {
        throw new IllegalArgumentException(
            _G_parent_edge + " is not a valid " + "node"
            + " property for " + graph);
      }
      String costsName = "$mergedProperty7$0";
      UndirectedCosts undirectedCosts = new UndirectedCosts(vertexTable.numVertices());
      graphWithProperties.addVertexPropertyByName(costsName, undirectedCosts);
      addResource(undirectedCosts);
      // An empty vertex table returns false and a src equal to dst returns true, exactly as in the
      // directed variant.
      if ((vertexTable.numVertices() == 0)) {
        undirectedCosts.close();
        return false;
      }
      if ((src == dst)) {
        undirectedCosts.close();
        return true;
      }
      String _G_r_parent_name = "$_G_r_parent$2";
      NodeProperty _G_r_parent = NodeProperty
          .createProperty(graphWithProperties, vertexTable.numVertices(),
              getDataStructureFactory());
      graphWithProperties.addVertexPropertyByName(_G_r_parent_name, _G_r_parent);
      addResource(_G_r_parent);
      String _G_r_parent_edge_name = "$_G_r_parent_edge$2";
      EdgeProperty _G_r_parent_edge = EdgeProperty
          .createProperty(graphWithProperties, vertexTable.numVertices(),
              getDataStructureFactory());
      graphWithProperties.addVertexPropertyByName(_G_r_parent_edge_name, _G_r_parent_edge);
      addResource(_G_r_parent_edge);
      String _G_f_finalized_name = "$_G_f_finalized$2";
      BooleanProperty _G_f_finalized = new BooleanProperty(
          getDataStructureFactory().allocateBooleanArray(vertexTable.numVertices()));
      graphWithProperties.addVertexPropertyByName(_G_f_finalized_name, _G_f_finalized);
      addResource(_G_f_finalized);
      String _G_r_finalized_name = "$_G_r_finalized$2";
      BooleanProperty _G_r_finalized = new BooleanProperty(
          getDataStructureFactory().allocateBooleanArray(vertexTable.numVertices()));
      graphWithProperties.addVertexPropertyByName(_G_r_finalized_name, _G_r_finalized);
      addResource(_G_r_finalized);
      PriorityMinIntegerDoubleMap f_reachable = new PriorityMinIntegerDoubleMap(-1, 0.0d);
      PriorityMinIntegerDoubleMap r_reachable = new PriorityMinIntegerDoubleMap(-1, 0.0d);
      double curMinFCost = 0.0d;
      double curMinRCost = 0.0d;
      double minCost = 0.0d;
      double minUnitCost = 0.0d;
      int mid = -1;
      GmVertexTableWithProperties midVertexTable = null;
      boolean terminate = false;
      terminate = false;
      mid = -1;
      midVertexTable = vertexTable;
      minUnitCost = 0.0d;
      minCost = Double.POSITIVE_INFINITY;
      curMinRCost = 0.0d;
      curMinFCost = 0.0d;
      // Seeds the frontiers. The matching zero costs are written only after the parallel init
      // loops, which would otherwise reset them to +infinity.
      r_reachable.put(dst, 0.0d);
      f_reachable.put(src, 0.0d);
      InitUndirectedLoop initLoop = new InitUndirectedLoop(getRuntimeConfig(), getOrigin());
      initLoop._G_parent = _G_parent;
      initLoop.graph = graph;
      initLoop.graphWithProperties = graphWithProperties;
      initLoop.vertexTable = vertexTable;
      initLoop.edgeTable = edgeTable;
      initLoop._G_parent_edge = _G_parent_edge;
      initLoop._G_r_parent = _G_r_parent;
      initLoop._G_f_finalized = _G_f_finalized;
      initLoop._G_r_finalized = _G_r_finalized;
      initLoop.costs = undirectedCosts;
      initLoop.from = 0;
      initLoop.to = vertexTable.numVertices();
      Parallel.foreach(initLoop);
      undirectedCosts.set_G_f_cost(src, 0.0d);
      InitUndirectedCostLoop initCostLoop = new InitUndirectedCostLoop(getRuntimeConfig(),
          getOrigin());
      initCostLoop.graph = graph;
      initCostLoop.graphWithProperties = graphWithProperties;
      initCostLoop.vertexTable = vertexTable;
      initCostLoop.edgeTable = edgeTable;
      initCostLoop.costs = undirectedCosts;
      initCostLoop.from = 0;
      initCostLoop.to = vertexTable.numVertices();
      Parallel.foreach(initCostLoop);
      undirectedCosts.set_G_r_cost(dst, 0.0d);
      while (((!terminate && (Math.toIntExact(f_reachable.size()) != 0)) && (Math
          .toIntExact(r_reachable.size()) != 0))) {
        // Expands the smaller frontier, with ties going to the src side.
        if ((Math.toIntExact(f_reachable.size()) <= Math.toIntExact(r_reachable.size()))) {
          int fnext = -1;
          GmVertexTableWithProperties fnextVertexTable = null;
          double fdist = 0.0d;
          fnext = f_reachable.getMinKey();
          fnextVertexTable = vertexTable;
          fdist = undirectedCosts.get_G_f_cost(fnext);
          curMinFCost = undirectedCosts.get_G_f_cost(fnext);
          // Stops once the two frontier minima together reach the best total found. The current
          // vertex is still expanded before the loop condition sees the flag.
          if (((curMinFCost + curMinRCost) + minUnitCost >= minCost)) {
            terminate = true;
          }
          _G_f_finalized.set(fnext, true);
          f_reachable.removeMin();
          // Edge-table adjacency of fnext, read exactly as in the directed variant.
          long bound43 = edgeTable.begin((fnext + 1));
          for (long _v6_nbrEdge = edgeTable.begin(fnext); _v6_nbrEdge < bound43;
              _v6_nbrEdge = _v6_nbrEdge + 1) {
            GmEdgeTableWithProperties ___v6_nbrEdgeEdgeTable = edgeTable;
            final int v6 = edgeTable.nodeIdx(_v6_nbrEdge);
            ___v6_nbrEdgeEdgeTable.getDestinationTable();
            if (!_G_f_finalized.get(v6)) {
              long e6 = -1L;
              GmEdgeTableWithProperties e6EdgeTable = null;
              e6 = _v6_nbrEdge;
              e6EdgeTable = edgeTable;
              if (filter.evaluate(edgeTable.nodeIdxSrc(e6), edgeTable.nodeIdx(e6), e6)) {
                // The weight is looked up by the mapped edge id while the filter above received
                // the raw index. Both refer to the same edge e6.
                if (((fdist + _G_weight.get(graph.getEdgeIdGetter().getEdgeId(e6)))
                    + curMinRCost <= minCost)) {
                  if (undirectedCosts.get_G_f_cost(v6) > fdist + _G_weight
                      .get(graph.getEdgeIdGetter().getEdgeId(e6))) {
                    _G_parent_edge.set(v6, graph.getEdgeIdGetter().getEdgeId(e6));
                    _G_parent.set(v6, fnext);
                    undirectedCosts.set_G_f_cost(v6, fdist + _G_weight
                        .get(graph.getEdgeIdGetter().getEdgeId(e6)));
                    // A finite dst-side cost makes v6 a meeting candidate. Its summed cost
                    // replaces minCost and mid only if strictly smaller.
                    if (undirectedCosts.get_G_r_cost(v6) != Double.POSITIVE_INFINITY) {
                      double newCost2 = 0.0d;
                      newCost2 = (undirectedCosts.get_G_f_cost(v6) + undirectedCosts
                          .get_G_r_cost(v6));
                      if (minCost > newCost2) {
                        minCost = newCost2;
                        mid = v6;
                        midVertexTable = vertexTable;
                      }
                    }
                    f_reachable.put(v6, undirectedCosts.get_G_f_cost(v6));
                  }
                }
              }
            }
          }
        } else {
          int rnext = -1;
          GmVertexTableWithProperties rnextVertexTable = null;
          double rdist = 0.0d;
          rnext = r_reachable.getMinKey();
          rnextVertexTable = vertexTable;
          rdist = undirectedCosts.get_G_r_cost(rnext);
          curMinRCost = undirectedCosts.get_G_r_cost(rnext);
          if (((curMinFCost + curMinRCost) + minUnitCost >= minCost)) {
            terminate = true;
          }
          _G_r_finalized.set(rnext, true);
          r_reachable.removeMin();
          // Neighbors reached through rBegin/eRev2Idx, as in the directed variant. The parent edge
          // stored for v7 is again the mapped id.
          long bound44 = edgeTable.rBegin((rnext + 1));
          for (long __v7_nbrEdge_rev = edgeTable.rBegin(rnext); __v7_nbrEdge_rev < bound44;
              __v7_nbrEdge_rev = __v7_nbrEdge_rev + 1) {
            long _v7_nbrEdge = edgeTable.eRev2Idx(__v7_nbrEdge_rev);
            GmEdgeTableWithProperties ___v7_nbrEdgeEdgeTable = edgeTable;
            final int v7 = edgeTable.rNodeIdx(__v7_nbrEdge_rev);
            ___v7_nbrEdgeEdgeTable.getSourceTable();
            if (!_G_r_finalized.get(v7)) {
              long e7 = -1L;
              GmEdgeTableWithProperties e7EdgeTable = null;
              e7 = _v7_nbrEdge;
              e7EdgeTable = edgeTable;
              if (filter.evaluate(edgeTable.nodeIdxSrc(e7), edgeTable.nodeIdx(e7), e7)) {
                if (((rdist + _G_weight.get(graph.getEdgeIdGetter().getEdgeId(e7)))
                    + curMinFCost <= minCost)) {
                  if (undirectedCosts.get_G_r_cost(v7) > rdist + _G_weight
                      .get(graph.getEdgeIdGetter().getEdgeId(e7))) {
                    _G_r_parent_edge.set(v7, graph.getEdgeIdGetter().getEdgeId(e7));
                    _G_r_parent.set(v7, rnext);
                    undirectedCosts.set_G_r_cost(v7, rdist + _G_weight
                        .get(graph.getEdgeIdGetter().getEdgeId(e7)));
                    if (undirectedCosts.get_G_f_cost(v7) != Double.POSITIVE_INFINITY) {
                      double newCost3 = 0.0d;
                      newCost3 = (undirectedCosts.get_G_f_cost(v7) + undirectedCosts
                          .get_G_r_cost(v7));
                      if (minCost > newCost3) {
                        minCost = newCost3;
                        mid = v7;
                        midVertexTable = vertexTable;
                      }
                    }
                    r_reachable.put(v7, undirectedCosts.get_G_r_cost(v7));
                  }
                }
              }
            }
          }
        }
        checkCancellation(getOrigin());
      }
      // Splices the backward chain into the forward parents, so that following _G_parent from dst
      // leads to src.
      if ((mid != -1)) {
        int cur = -1;
        GmVertexTableWithProperties curVertexTable = null;
        cur = mid;
        curVertexTable = vertexTable;
        while ((cur != dst)) {
          int prev = -1;
          GmVertexTableWithProperties prevVertexTable = null;
          prev = _G_r_parent.get(cur);
          _G_parent_edge.set(prev, _G_r_parent_edge.get(cur));
          _G_parent.set(prev, cur);
          cur = prev;
          curVertexTable = vertexTable;
          checkCancellation(getOrigin());
        }
        _G_r_parent.close();
        _G_r_parent_edge.close();
        _G_f_finalized.close();
        _G_r_finalized.close();
        undirectedCosts.close();
        return true;
      }
      // No meeting vertex: the method frees the temporaries and returns false.
      _G_r_parent.close();
      _G_r_parent_edge.close();
      _G_f_finalized.close();
      _G_r_finalized.close();
      undirectedCosts.close();
      _G_r_parent.close();
      _G_r_parent_edge.close();
      _G_f_finalized.close();
      _G_r_finalized.close();
      undirectedCosts.close();
      return false;
    } finally {
      cleanup();
    }
  }

  /**
   * Heterogeneous graphs are not supported by this algorithm; always throws after the
   * semi-sorted check.
   */
  @Procedure
  public boolean bidirectional_dijkstra_filterHeterogeneous0(GmGraphWithProperties graphWithProperties,
      @Edge String _G_weight_name, @Node int src,
      @Node GmVertexTableWithProperties __srcVertexTable, @Node int dst,
      @Node GmVertexTableWithProperties __dstVertexTable,
      @Edge ConcurrentFilterEvaluator filter, @Node String _G_parent_name,
      @Node String _G_parent_edge_name) throws InterruptedException {
    GmGraph graph = graphWithProperties.getGraph();
    if (!graph.isSemiSorted()) {
      throw new IllegalArgumentException(
          "graph " + graph + " is not semi-sorted");
    }
    try {
      throw new UnsupportedOperationException(
          "the following features are not supported for heterogeneous graphs: filter types, collections containing graph types");
    } finally {
      // cleanup() still runs even though the try body always throws.
      cleanup();
    }
  }

  /**
   * Returns whether the parameter of a procedure is an OUT parameter or not.
   *
   * @param procedureName The name of the procedure, where the out flag of the parameter should be
   * checked
   * @param argIndex The index of the argument in the procedure signature, whose out flag will be
   * checked
   */
  public boolean isOutArg(String procedureName, int argIndex) {
    if ((procedureName == null)) {
      throw new NullPointerException("procedureName must not be null");
    }
    // Each of the four accepted names maps indices 0 to 6 the same way: 5 and 6 return true, 0 to
    // 4 return false, and any other index throws. For example, ("bidirectional_dijkstra_filter",
    // 5) returns true, and index 7 throws IllegalArgumentException.
    switch (procedureName) {
      case "bidirectional_dijkstra_filter":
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
          case 6:
            return true;
          default:
            throw new IllegalArgumentException(
                ("invalid argument index " + argIndex) + " for procedure " + procedureName);
        }
      case "bidirectional_dijkstra_filterDirected0":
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
          case 6:
            return true;
          default:
            throw new IllegalArgumentException(
                ("invalid argument index " + argIndex) + " for procedure " + procedureName);
        }
      case "bidirectional_dijkstra_filterHeterogeneous0":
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
          case 6:
            return true;
          default:
            throw new IllegalArgumentException(
                ("invalid argument index " + argIndex) + " for procedure " + procedureName);
        }
      case "bidirectional_dijkstra_filterUndirected0":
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
          case 6:
            return true;
          default:
            throw new IllegalArgumentException(
                ("invalid argument index " + argIndex) + " for procedure " + procedureName);
        }
      // Names other than the four listed, including differently cased ones, are rejected because
      // switch on String matches exactly.
      default:
        throw new IllegalArgumentException("unknown procedure name: " + procedureName);
    }
  }
}
