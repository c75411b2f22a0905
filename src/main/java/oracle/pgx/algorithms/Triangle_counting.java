/*
 * Counts triangles in a property graph and returns the total as a long. The dispatcher picks one
 * of three procedures: undirected, multi-table, or directed single-table. The directed and
 * undirected procedures run a parallel loop over the main vertex table. For each edge u→v with v >
 * u, they start a SimpleCommonNeighborIterator bounded below by v + 1, and every nextFull callback
 * adds one to a count carried in a fresh context object. The heterogeneous procedure runs one
 * parallel loop per vertex table, orders vertices with compare, and confirms the closing edge
 * through Reachability.hasEdgeHeterogeneous; each loop segment adds its local count to a shared
 * atomic total once.
 */
package oracle.pgx.algorithms;

import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.UndirectedGmGraph;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.annotation.ProxyProcedure;
import oracle.pgx.runtime.commonneighbor.SimpleCommonNeighborIterator;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.scalar.GmAtomicLong;
import oracle.pgx.runtime.util.arrays.LongArray;

public final class Triangle_counting extends App {


  /**
   * Delegates to the context constructor with a null TaskContext.
   */
  public Triangle_counting() {
    this(null);
  }

  public Triangle_counting(TaskContext _ctx) {
    super(_ctx);
  }

  /*
   * Triangle Counting
   */


  @ProxyProcedure
  public long triangle_counting(GmGraphWithProperties graphWithProperties) throws InterruptedException {
    // The undirected check runs first, so an undirected graph takes this path even when it is also
    // multi-table.
    if (graphWithProperties.getGraph() instanceof UndirectedGmGraph) {
      return triangle_countingUndirected0(graphWithProperties);
    } else if (graphWithProperties.getGraph().isMultitable()) {
      return triangle_countingHeterogeneous0(graphWithProperties);
    } else {
      // Reached only for graphs that are neither undirected nor multi-table.
      return triangle_countingDirected0(graphWithProperties);
    }
  }


  /**
   * Shared by every thread of one Parallel.foreach run; triangle_countingDirected0 fills its
   * fields before the loop starts, and only total is written during the run.
   */
  private final class DirectedForEach extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;

    private final TaskContext origin;

    GmGraph graph;
    /**
     * Atomic because segments on different threads add their counts concurrently.
     */
    GmAtomicLong total = new GmAtomicLong(0L);

    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties uVertexTable;

    private DirectedForEach(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    @Override
    @LoopName("_foreach33")
    public void doSegment(int _from, int _to) throws InterruptedException {
      // Accumulated per segment so the shared atomic total is touched once per segment rather than
      // once per triangle.
      long localCount = 0L;
      localCount = 0L;
      for (int u = _from; u < _to; u++) {
        // The adjacency of u spans edge indices begin(u) up to begin(u + 1), so the table must
        // hold an entry for u + 1.
        final long _edges_nbr_end = edgeTable.begin(u + 1);
        for (long v_nbr_idx = edgeTable.begin(u); v_nbr_idx < _edges_nbr_end; v_nbr_idx += 1) {
          GmEdgeTableWithProperties _local_edgeTable = edgeTable;
          int v = edgeTable.nodeIdx(v_nbr_idx);
          GmVertexTableWithProperties vVertexTable = _local_edgeTable.getDestinationTable();

          // Each pair is handled only from its smaller endpoint, and setMinValue(v + 1) admits
          // only third vertices above v, so each triangle u < v < w is counted once; for triangle
          // {1,2,3}, pair (1,2) finds 3, pair (1,3) needs w ≥ 4 and skips 2, and pair (2,3) needs
          // w ≥ 4 and skips 1.
          if (v > u) {
            DirectedContext uvContext = new DirectedContext(getPrintHelper());
            SimpleCommonNeighborIterator iterator = new SimpleCommonNeighborIterator(graph, uvContext, getRuntimeConfig());
            uvContext.v = v;
            uvContext.vVertexTable = vVertexTable;

            uvContext.graph = graph;
            uvContext.graphWithProperties = graphWithProperties;
            uvContext.vertexTable = vertexTable;
            uvContext.edgeTable = edgeTable;
            uvContext.u = u;
            uvContext.uVertexTable = uVertexTable;
            // Seeds the context with the running count so nextFull continues it; the value is
            // copied back after the search.
            uvContext.localCount = localCount;
            iterator.setSourceAndDestination(u, v);
            iterator.setMinValue(v + 1);
            iterator.startSearch();
            localCount = uvContext.localCount;
          }
        }
      }

      total.atomicAdd(localCount);
      // Checked once per segment, after its count is already added to total.
      checkCancellation(getOrigin());
    }
  }

  /**
   * Callback target for the iterator; localCount is the only field read back by the caller.
   */
  private final class DirectedContext extends AbstractCommonNeighborContext {
    long localCount = 0L;
    int u;
    GmVertexTableWithProperties uVertexTable;
    GmGraph graph;
    int v;
    GmVertexTableWithProperties vVertexTable;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;


    private DirectedContext(PrintHelper printer) {
      super(printer);
    }



    @Override
    public void next(int w) {

    }

    @Override
    public void nextFull(int w, long v_w_idx, long u_w_idx) {
      // Adds one per call; the edge indices of w are not used.
      localCount = localCount + 1L;
    }




  }


  /**
   * Requires a semi-sorted graph and scans every vertex of the main vertex table.
   */
  @Procedure
  public long triangle_countingDirected0(GmGraphWithProperties graphWithProperties) throws InterruptedException {

    GmGraph graph = graphWithProperties.getGraph();
    GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
    GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();


    // Thrown before the try block, so cleanup is not reached on this path.
    if (!graph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
    }

    try {
      long count = 0L;
      count = 0L;

      // Every field the segments read must be set here, before Parallel.foreach, because workers
      // only read them.
      DirectedForEach directedWorker = new DirectedForEach(getRuntimeConfig(), getOrigin());
      directedWorker.total.set(count);
      directedWorker.graph = graph;
      directedWorker.graphWithProperties = graphWithProperties;
      directedWorker.vertexTable = vertexTable;
      directedWorker.edgeTable = edgeTable;
      directedWorker.from = 0;
      // The loop range is [0, numVertices) of the main vertex table.
      directedWorker.to = vertexTable.numVertices();
      Parallel.foreach(directedWorker);
      // The total is read only after foreach returns, once all segment counts have been added.
      count = directedWorker.total.get();

      return count;
    }finally {
      // Runs on normal return and on any exception, including InterruptedException from the loop
      // or a cancellation check.
      cleanup();
    }
  }




  /**
   * Same loop as the directed worker, but its graph field is typed as UndirectedGmGraph.
   */
  private final class UndirectedForEach extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;

    private final TaskContext origin;

    UndirectedGmGraph graph;
    GmAtomicLong total = new GmAtomicLong(0L);

    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties uVertexTable;

    private UndirectedForEach(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    @Override
    @LoopName("_foreach36")
    public void doSegment(int _from, int _to) throws InterruptedException {
      long localCount = 0L;
      localCount = 0L;
      for (int u = _from; u < _to; u++) {
        final long _edges_nbr_end = edgeTable.begin(u + 1);
        for (long v_nbr_idx = edgeTable.begin(u); v_nbr_idx < _edges_nbr_end; v_nbr_idx += 1) {
          GmEdgeTableWithProperties _local_edgeTable = edgeTable;
          int v = edgeTable.nodeIdx(v_nbr_idx);
          GmVertexTableWithProperties vVertexTable = _local_edgeTable.getDestinationTable();

          // Same ordering rule as the directed loop: pairs with v ≤ u are skipped, and the
          // iterator only admits third vertices above v.
          if (v > u) {
            UndirectedContext uvContext = new UndirectedContext(getPrintHelper());
            SimpleCommonNeighborIterator iterator = new SimpleCommonNeighborIterator(graph, uvContext, getRuntimeConfig());
            uvContext.v = v;
            uvContext.vVertexTable = vVertexTable;

            uvContext.graph = graph;
            uvContext.graphWithProperties = graphWithProperties;
            uvContext.vertexTable = vertexTable;
            uvContext.edgeTable = edgeTable;
            uvContext.u = u;
            uvContext.uVertexTable = uVertexTable;
            uvContext.localCount = localCount;
            iterator.setSourceAndDestination(u, v);
            iterator.setMinValue(v + 1);
            iterator.startSearch();
            localCount = uvContext.localCount;
          }
        }
      }

      total.atomicAdd(localCount);
      checkCancellation(getOrigin());
    }
  }

  /**
   * Holds the count for one (u, v) pair while the iterator runs; the caller reads localCount back
   * afterwards.
   */
  private final class UndirectedContext extends AbstractCommonNeighborContext {
    long localCount = 0L;
    int u;
    GmVertexTableWithProperties uVertexTable;
    UndirectedGmGraph graph;
    int v;
    GmVertexTableWithProperties vVertexTable;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;


    private UndirectedContext(PrintHelper printer) {
      super(printer);
    }



    @Override
    public void next(int w) {

    }

    @Override
    public void nextFull(int w, long v_w_idx, long u_w_idx) {
      // One increment per callback, with no filtering on w or its edge indices.
      localCount = localCount + 1L;
    }




  }


  /**
   * The cast relies on the dispatcher's instanceof check; a direct call with another graph type
   * fails with ClassCastException.
   */
  @Procedure
  public long triangle_countingUndirected0(GmGraphWithProperties graphWithProperties) throws InterruptedException {

    UndirectedGmGraph graph = (UndirectedGmGraph) graphWithProperties.getGraph();
    GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
    GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();


    if (!graph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
    }

    try {
      long count = 0L;
      count = 0L;

      UndirectedForEach undirectedWorker = new UndirectedForEach(getRuntimeConfig(), getOrigin());
      undirectedWorker.total.set(count);
      undirectedWorker.graph = graph;
      undirectedWorker.graphWithProperties = graphWithProperties;
      undirectedWorker.vertexTable = vertexTable;
      undirectedWorker.edgeTable = edgeTable;
      undirectedWorker.from = 0;
      undirectedWorker.to = vertexTable.numVertices();
      Parallel.foreach(undirectedWorker);
      count = undirectedWorker.total.get();

      return count;
    }finally {
      cleanup();
    }
  }




  /**
   * Processes one source vertex table per run; the procedure reassigns uVertexTable and the range
   * before each Parallel.foreach.
   */
  private final class HeterogeneousForEach extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;

    private final TaskContext origin;

    GmGraph graph;
    GmAtomicLong total = new GmAtomicLong(0L);

    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties uVertexTable;
    GmSetProperty<String> uLabels;

    private HeterogeneousForEach(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    @Override
    @LoopName("_foreach39")
    public void doSegment(int _from, int _to) throws InterruptedException {
      long localCount = 0L;
      localCount = 0L;
      for (int u = _from; u < _to; u++) {
        // Each outgoing edge table of u's table has its own begin array, indexed by u's position
        // within that table.
        for (GmEdgeTableWithProperties vEdgeTable: uVertexTable.getEdgeTablesWhereSource()) {
          LongArray vBegin = vEdgeTable.getBegin();
          GmVertexTableWithProperties vVertexProps = vEdgeTable.getDestinationTable();
          vVertexProps.getVertexLabels();
          GmVertexTableWithProperties vVertexTable = vEdgeTable.getDestinationTable();
          final long _edges_nbr_end = vBegin.get(u + 1);
          for (long v_nbr_idx = vBegin.get(u); v_nbr_idx < _edges_nbr_end; v_nbr_idx += 1) {
            int v = vEdgeTable.nodeIdx(v_nbr_idx);
            // compare orders vertices across tables; only neighbours v ordered after u go on, so
            // each unordered pair is handled from one side.
            if (compare(graphWithProperties, vVertexTable, v, uVertexTable, u) > 0) {
              // w is drawn again from u's own out-edges, so u→v and u→w are both edges here, and
              // only the v–w edge is left to test.
              for (GmEdgeTableWithProperties wEdgeTable: uVertexTable.getEdgeTablesWhereSource()) {
                LongArray wBegin = wEdgeTable.getBegin();
                GmVertexTableWithProperties wVertexProps = wEdgeTable.getDestinationTable();
                wVertexProps.getVertexLabels();
                GmVertexTableWithProperties wVertexTable = wEdgeTable.getDestinationTable();
                final long _edges_nbr_end_0 = wBegin.get(u + 1);
                for (long w_nbr_idx = wBegin.get(u); w_nbr_idx < _edges_nbr_end_0; w_nbr_idx += 1) {
                  int w = wEdgeTable.nodeIdx(w_nbr_idx);
                  // Requiring w after v gives the order u < v < w, so a triangle whose edges meet
                  // this pattern is counted once.
                  if (compare(graphWithProperties, wVertexTable, w, vVertexTable, v) > 0) {
                    // The triangle is counted only when this returns true for v in vVertexTable
                    // and w in wVertexTable.
                    if (Reachability.hasEdgeHeterogeneous(graphWithProperties, vVertexTable, v, wVertexTable, w)) {
                      localCount = localCount + 1L;
                    }
                  }
                }
              }
            }
          }
        }
      }

      // As in the other workers, one atomic add per segment.
      total.atomicAdd(localCount);
      checkCancellation(getOrigin());
    }
  }


  @Procedure
  public long triangle_countingHeterogeneous0(GmGraphWithProperties graphWithProperties) throws InterruptedException {

    GmGraph graph = graphWithProperties.getGraph();


    if (!graph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
    }

    try {
      long count = 0L;
      count = 0L;

      HeterogeneousForEach heterogeneousWorker = new HeterogeneousForEach(getRuntimeConfig(), getOrigin());
      // Tables are processed one after another, each with its own parallel run on the same worker
      // object.
      for (GmVertexTableWithProperties _local_uVertexTable: graphWithProperties.getVertexTables()) {
        GmSetProperty<String> _local_uLabels = _local_uVertexTable.getVertexLabels();
        heterogeneousWorker.uVertexTable = _local_uVertexTable;
        heterogeneousWorker.uLabels = _local_uLabels;
        heterogeneousWorker.from = 0;
        heterogeneousWorker.to = _local_uVertexTable.numVertices();
        // Resets total to the sum so far, so counts carry across tables; if table A yields 3 and
        // table B yields 2, total starts B at 3 and ends at 5.
        heterogeneousWorker.total.set(count);
        heterogeneousWorker.graph = graph;
        heterogeneousWorker.graphWithProperties = graphWithProperties;
        Parallel.foreach(heterogeneousWorker);
        count = heterogeneousWorker.total.get();

      }

      return count;
    }finally {
      cleanup();
    }
  }


  /**
   * Throws NullPointerException for a null name and IllegalArgumentException for a name not in the
   * switch.
   */
  @Override
  public boolean isOutArg(String procedureName, int argIndex) {
    if (procedureName == null) {
      throw new NullPointerException("procedureName must not be null");
    }
    switch (procedureName) {
      case "triangle_counting":
         return isTriangle_countingOutArg(argIndex);
      case "triangle_countingDirected0":
         return isTriangle_countingDirected0OutArg(argIndex);
      case "triangle_countingUndirected0":
         return isTriangle_countingUndirected0OutArg(argIndex);
      case "triangle_countingHeterogeneous0":
         return isTriangle_countingHeterogeneous0OutArg(argIndex);
      default:         throw new IllegalArgumentException("unknown procedure name: " + procedureName);
    }

  }

  /**
   * Index 0, the graph, is the only valid argument and is an input; any other index throws.
   */
  private boolean isTriangle_countingOutArg(int argIndex) {
    switch(argIndex) {
      case 0:
        return false;
      default:
        break;
    }
    throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure triangle_counting");
  }

  /**
   * Same rule as the dispatcher: only index 0 is valid, and it is an input.
   */
  private boolean isTriangle_countingDirected0OutArg(int argIndex) {
    switch(argIndex) {
      case 0:
        return false;
      default:
        break;
    }
    throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure triangle_countingDirected0");
  }

  /**
   * Same rule: only index 0 is valid, and it is an input.
   */
  private boolean isTriangle_countingUndirected0OutArg(int argIndex) {
    switch(argIndex) {
      case 0:
        return false;
      default:
        break;
    }
    throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure triangle_countingUndirected0");
  }

  /**
   * Same rule: only index 0 is valid, and it is an input.
   */
  private boolean isTriangle_countingHeterogeneous0OutArg(int argIndex) {
    switch(argIndex) {
      case 0:
        return false;
      default:
        break;
    }
    throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure triangle_countingHeterogeneous0");
  }
}
