/*
 * Computes a local clustering coefficient for each vertex and stores it in a caller-named double
 * vertex property. The proxy entry picks one of three procedures by graph shape: undirected,
 * multitable (heterogeneous), or otherwise directed single-table. The directed and undirected
 * procedures fill a loop object with the graph tables and the property, then run it in parallel
 * over every vertex of the main table. Each vertex's triangle count is gathered by a
 * common-neighbor iterator whose callback context holds a running total. The heterogeneous
 * procedure runs the loop once per vertex table and tests edges between pairs of out-neighbors
 * across every out-edge table; all three procedures reject graphs that are not semi-sorted and
 * call cleanup in a finally block.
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
import oracle.pgx.runtime.commonneighbor.SimpleCommonNeighborIterator;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.util.arrays.LongArray;

public final class Local_clustering_coefficient extends App {
  /**
   * Builds the app without an origin task context by passing null to the other constructor.
   */
  public Local_clustering_coefficient() {
    this(null);
  }

  public Local_clustering_coefficient(TaskContext origin) {
    super(origin);
  }

  /**
   * The undirected test comes first, so an undirected graph takes the undirected path even if it
   * is also multitable; only non-undirected multitable graphs reach the heterogeneous path.
   */
  @ProxyProcedure
  public void local_clustering_coefficient(GmGraphWithProperties graphWithProperties,
      @Node String _G_lcc_name) throws InterruptedException {
    if (graphWithProperties.getGraph() instanceof UndirectedGmGraph) {
      local_clustering_coefficientUndirected0(graphWithProperties, _G_lcc_name);
    } else if (graphWithProperties.getGraph().isMultitable()) {
      local_clustering_coefficientHeterogeneous0(graphWithProperties, _G_lcc_name);
    } else {
      local_clustering_coefficientDirected0(graphWithProperties, _G_lcc_name);
    }
  }

  /**
   * Parallel worker for the directed case; the procedure must assign the property, graph and
   * tables before handing it to Parallel.foreach, because doSegment reads them without checks.
   */
  private final class DirectedLccLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;

    GmGraph graph;
    DoubleProperty _G_lcc;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties mergedVertexTable;

    private DirectedLccLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    @LoopName("_foreach180")
    public void doSegment(int start, int end) throws InterruptedException {
      // Every vertex in the segment is first reset to 0.0, so vertices skipped by the degree test
      // still end with a defined value.
      for (int vertex = start; vertex < end; vertex++) {
        _G_lcc.set(vertex, 0.0);
        // A vertex with out-degree 0 or 1 would make the denominator d*(d-1) zero (0*-1 or 1*0),
        // so it keeps 0.0 and no triangle search is run.
        if ((int) vertexTable.outDegree(vertex) >= 2) {
          long lcount = 0L;
          lcount = 0L;
          // Out-edges of a vertex occupy the range from begin(vertex) up to begin(vertex + 1), so
          // the next vertex's start is this vertex's exclusive end.
          long bound = edgeTable.begin(vertex + 1);
          for (long neighborEdge = edgeTable.begin(vertex); neighborEdge < bound; neighborEdge++) {
            GmEdgeTableWithProperties neighborEdgeTable = edgeTable;
            int neighbor = edgeTable.nodeIdx(neighborEdge);
            GmVertexTableWithProperties neighborVertexTable = neighborEdgeTable.getDestinationTable();
            // A fresh context and iterator are built for each neighbor; the running lcount is
            // copied into the context here and read back after the search, so the total carries
            // across all neighbors of the vertex.
            DirectedCommonNeighborContext context = new DirectedCommonNeighborContext(getPrintHelper());
            SimpleCommonNeighborIterator iterator = new SimpleCommonNeighborIterator(graph, context, getRuntimeConfig());
            context.neighbor = neighbor;
            context.neighborVertexTable = neighborVertexTable;
            context.graph = graph;
            context.graphWithProperties = graphWithProperties;
            context.vertexTable = vertexTable;
            context.edgeTable = edgeTable;
            context.vertex = vertex;
            context.mergedVertexTable = mergedVertexTable;
            context.lcount = lcount;
            iterator.setSourceAndDestination(vertex, neighbor);
            // only common neighbors above the current neighbor, so each triangle is counted once
            iterator.setMinValue(neighbor + 1);
            // During the search each call to the context's nextFull adds one to its lcount, which
            // is the only callback that changes state.
            iterator.startSearch();
            lcount = context.lcount;
          }
          // Divides twice the triangle count by d*(d-1), where d is the out-degree; for example d
          // = 4 and lcount = 3 give 2*3 / (4*3) = 0.5.
          _G_lcc.set(vertex, 2.0 * lcount / ((double) (int) vertexTable.outDegree(vertex) * ((int) vertexTable.outDegree(vertex) - 1)));
        }
      }
      // Cancellation is checked once per segment, after all its vertices are done, not once per
      // vertex.
      checkCancellation(getOrigin());
    }
  }

  /**
   * Callback target for the directed common-neighbor search; next does nothing and nextFull
   * counts, so lcount ends as the number of hits reported in full form.
   */
  private final class DirectedCommonNeighborContext extends App.AbstractCommonNeighborContext {
    long lcount = 0L;
    int vertex;
    GmVertexTableWithProperties mergedVertexTable;
    GmGraph graph;
    int neighbor;
    GmVertexTableWithProperties neighborVertexTable;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;

    private DirectedCommonNeighborContext(App.PrintHelper printHelper) {
      super(printHelper);
    }

    public void next(int ignore) {
    }

    public void nextFull(int node, long nodeIndex, long toEdge) {
      lcount++;
    }
  }

  /**
   * The semi-sorted check sits before the try block, so that exception leaves without calling
   * cleanup, while failures inside the try still reach it.
   */
  @Procedure
  public void local_clustering_coefficientDirected0(GmGraphWithProperties graphWithProperties,
      @Node String _G_lcc_name) throws InterruptedException {
    GmGraph graph = graphWithProperties.getGraph();
    GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
    GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
    if (!graph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
    }
    try {
      // The named property must be a DoubleProperty and hold exactly one slot per graph vertex; a
      // size mismatch throws IllegalArgumentException before any work starts.
      DoubleProperty _G_lcc = (DoubleProperty) graphWithProperties.getVertexPropertyByName(_G_lcc_name);
      if (_G_lcc.size() != graph.numVertices()) {
        throw new IllegalArgumentException(_G_lcc + " is not a valid " + "node" + " property for " + graph);
      }
      DirectedLccLoop directedLoop = new DirectedLccLoop(getRuntimeConfig(), getOrigin());
      directedLoop._G_lcc = _G_lcc;
      directedLoop.graph = graph;
      directedLoop.graphWithProperties = graphWithProperties;
      directedLoop.vertexTable = vertexTable;
      directedLoop.edgeTable = edgeTable;
      // The loop range is from 0 up to the main table's vertex count, exclusive, so every vertex
      // of that table is visited once.
      directedLoop.from = 0;
      directedLoop.to = vertexTable.numVertices();
      Parallel.foreach(directedLoop);
    } finally {
      cleanup();
    }
  }

  /**
   * Same per-vertex triangle count and formula as the directed worker, but the graph field is
   * typed as an undirected graph for the iterator.
   */
  private final class UndirectedLccLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;

    UndirectedGmGraph graph;
    DoubleProperty _G_lcc;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties mergedVertexTable;

    private UndirectedLccLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    @LoopName("_foreach183")
    public void doSegment(int start, int end) throws InterruptedException {
      for (int vertex = start; vertex < end; vertex++) {
        _G_lcc.set(vertex, 0.0);
        if ((int) vertexTable.outDegree(vertex) >= 2) {
          long lcount = 0L;
          lcount = 0L;
          long bound = edgeTable.begin(vertex + 1);
          for (long neighborEdge = edgeTable.begin(vertex); neighborEdge < bound; neighborEdge++) {
            GmEdgeTableWithProperties neighborEdgeTable = edgeTable;
            int neighbor = edgeTable.nodeIdx(neighborEdge);
            GmVertexTableWithProperties neighborVertexTable = neighborEdgeTable.getDestinationTable();
            UndirectedCommonNeighborContext context = new UndirectedCommonNeighborContext(getPrintHelper());
            SimpleCommonNeighborIterator iterator = new SimpleCommonNeighborIterator(graph, context, getRuntimeConfig());
            context.neighbor = neighbor;
            context.neighborVertexTable = neighborVertexTable;
            context.graph = graph;
            context.graphWithProperties = graphWithProperties;
            context.vertexTable = vertexTable;
            context.edgeTable = edgeTable;
            context.vertex = vertex;
            context.mergedVertexTable = mergedVertexTable;
            context.lcount = lcount;
            iterator.setSourceAndDestination(vertex, neighbor);
            // only common neighbors above the current neighbor, so each triangle is counted once
            iterator.setMinValue(neighbor + 1);
            iterator.startSearch();
            lcount = context.lcount;
          }
          _G_lcc.set(vertex, 2.0 * lcount / ((double) (int) vertexTable.outDegree(vertex) * ((int) vertexTable.outDegree(vertex) - 1)));
        }
      }
      checkCancellation(getOrigin());
    }
  }

  /**
   * Undirected twin of the directed context: next is ignored and each nextFull call adds one to
   * lcount.
   */
  private final class UndirectedCommonNeighborContext extends App.AbstractCommonNeighborContext {
    long lcount = 0L;
    int vertex;
    GmVertexTableWithProperties mergedVertexTable;
    UndirectedGmGraph graph;
    int neighbor;
    GmVertexTableWithProperties neighborVertexTable;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;

    private UndirectedCommonNeighborContext(App.PrintHelper printHelper) {
      super(printHelper);
    }

    public void next(int ignore) {
    }

    public void nextFull(int node, long nodeIndex, long toEdge) {
      lcount++;
    }
  }

  @Procedure
  public void local_clustering_coefficientUndirected0(GmGraphWithProperties graphWithProperties,
      @Node String _G_lcc_name) throws InterruptedException {
    // Direct callers must pass an undirected graph, since this cast throws ClassCastException
    // otherwise; the proxy only sends graphs that passed the instanceof test.
    UndirectedGmGraph graph = (UndirectedGmGraph) graphWithProperties.getGraph();
    GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
    GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
    if (!graph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
    }
    try {
      DoubleProperty _G_lcc = (DoubleProperty) graphWithProperties.getVertexPropertyByName(_G_lcc_name);
      // As in the directed procedure, a property whose size differs from the vertex count is
      // rejected before the loop runs.
      if (_G_lcc.size() != graph.numVertices()) {
        throw new IllegalArgumentException(_G_lcc + " is not a valid " + "node" + " property for " + graph);
      }
      UndirectedLccLoop undirectedLoop = new UndirectedLccLoop(getRuntimeConfig(), getOrigin());
      undirectedLoop._G_lcc = _G_lcc;
      undirectedLoop.graph = graph;
      undirectedLoop.graphWithProperties = graphWithProperties;
      undirectedLoop.vertexTable = vertexTable;
      undirectedLoop.edgeTable = edgeTable;
      undirectedLoop.from = 0;
      undirectedLoop.to = vertexTable.numVertices();
      Parallel.foreach(undirectedLoop);
    } finally {
      cleanup();
    }
  }

  /**
   * Parallel worker for multitable graphs; it holds the property name rather than the property
   * itself, because each vertex table has its own property instance.
   */
  private final class HeterogeneousLccLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;

    GmGraph graph;
    String _G_lcc_name;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmSetProperty<String> labels;

    private HeterogeneousLccLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    @LoopName("_foreach186")
    public void doSegment(int start, int end) throws InterruptedException {
      // Looked up once per segment from the current vertex table, so every vertex table must carry
      // a double property under this name.
      DoubleProperty lccProperty = (DoubleProperty) vertexTable.getPropertyByName(_G_lcc_name);
      for (int vertex = start; vertex < end; vertex++) {
        lccProperty.set(vertex, 0.0);
        if ((int) vertexTable.outDegree(vertex) >= 2) {
          long lcount = 0L;
          lcount = 0L;
          // Walks each edge table that has this vertex table as its source, using that table's own
          // begin array to find the vertex's out-edge range.
          for (GmEdgeTableWithProperties neighborEdgeTable : vertexTable.getEdgeTablesWhereSource()) {
            LongArray neighborBegin = neighborEdgeTable.getBegin();
            GmVertexTableWithProperties neighborVertexTableProperties = neighborEdgeTable.getDestinationTable();
            neighborVertexTableProperties.getVertexLabels();
            GmVertexTableWithProperties neighborVertexTable = neighborEdgeTable.getDestinationTable();
            long neighborBound = neighborBegin.get(vertex + 1);
            for (long neighborEdge = neighborBegin.get(vertex); neighborEdge < neighborBound; neighborEdge++) {
              int neighbor = neighborEdgeTable.nodeIdx(neighborEdge);
              // For each neighbor, every out-edge table is walked again so the neighbor is paired
              // with every out-neighbor of the vertex, whatever table it lives in.
              for (GmEdgeTableWithProperties otherEdgeTable : vertexTable.getEdgeTablesWhereSource()) {
                LongArray otherBegin = otherEdgeTable.getBegin();
                GmVertexTableWithProperties otherVertexTableProperties = otherEdgeTable.getDestinationTable();
                otherVertexTableProperties.getVertexLabels();
                GmVertexTableWithProperties otherVertexTable = otherEdgeTable.getDestinationTable();
                long otherBound = otherBegin.get(vertex + 1);
                for (long otherEdge = otherBegin.get(vertex); otherEdge < otherBound; otherEdge++) {
                  int other = otherEdgeTable.nodeIdx(otherEdge);
                  // ordered pair check so each neighbor pair is counted once
                  if (compare(graphWithProperties, neighborVertexTable, neighbor, otherVertexTable, other) < 0) {
                    // Counts the pair when an edge runs from the neighbor to the other
                    // out-neighbor, using the tables each one was found in.
                    if (Reachability.hasEdgeHeterogeneous(graphWithProperties, neighborVertexTable, neighbor, otherVertexTable, other)) {
                      lcount++;
                    }
                  }
                }
              }
            }
          }
          // Uses the same 2*lcount / (d*(d-1)) formula; for example d = 3 with one connected pair
          // gives 2*1 / (3*2), about 0.333.
          lccProperty.set(vertex, 2.0 * lcount / ((double) (int) vertexTable.outDegree(vertex) * ((int) vertexTable.outDegree(vertex) - 1)));
        }
      }
      checkCancellation(getOrigin());
    }
  }

  @Procedure
  public void local_clustering_coefficientHeterogeneous0(GmGraphWithProperties graphWithProperties,
      @Node String _G_lcc_name) throws InterruptedException {
    GmGraph graph = graphWithProperties.getGraph();
    if (!graph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
    }
    try {
      HeterogeneousLccLoop heterogeneousLoop = new HeterogeneousLccLoop(getRuntimeConfig(), getOrigin());
      // The same loop object is reused for each vertex table, and its table, labels, range and
      // name fields are reassigned before each parallel run.
      for (GmVertexTableWithProperties vertexTable : graphWithProperties.getVertexTables()) {
        GmSetProperty<String> labels = vertexTable.getVertexLabels();
        heterogeneousLoop.vertexTable = vertexTable;
        heterogeneousLoop.labels = labels;
        heterogeneousLoop.from = 0;
        heterogeneousLoop.to = vertexTable.numVertices();
        heterogeneousLoop._G_lcc_name = _G_lcc_name;
        heterogeneousLoop.graph = graph;
        heterogeneousLoop.graphWithProperties = graphWithProperties;
        Parallel.foreach(heterogeneousLoop);
      }
    } finally {
      cleanup();
    }
  }

  /**
   * For every known procedure, argument 0 (the graph) is input and argument 1 (the property name)
   * is output; any other index throws IllegalArgumentException, a null name throws
   * NullPointerException, and an unknown name throws IllegalArgumentException.
   */
  @Override
  public boolean isOutArg(String procedureName, int argIndex) {
    if (procedureName == null) {
      throw new NullPointerException("procedureName must not be null");
    } else {
      switch (procedureName) {
        case "local_clustering_coefficient":
          switch (argIndex) {
            case 0:
              return false;
            case 1:
              return true;
            default:
              throw new IllegalArgumentException(
                  "invalid argument index " + argIndex + " for procedure " + procedureName);
          }
        case "local_clustering_coefficientDirected0":
          switch (argIndex) {
            case 0:
              return false;
            case 1:
              return true;
            default:
              throw new IllegalArgumentException(
                  "invalid argument index " + argIndex + " for procedure " + procedureName);
          }
        case "local_clustering_coefficientUndirected0":
          switch (argIndex) {
            case 0:
              return false;
            case 1:
              return true;
            default:
              throw new IllegalArgumentException(
                  "invalid argument index " + argIndex + " for procedure " + procedureName);
          }
        case "local_clustering_coefficientHeterogeneous0":
          switch (argIndex) {
            case 0:
              return false;
            case 1:
              return true;
            default:
              throw new IllegalArgumentException(
                  "invalid argument index " + argIndex + " for procedure " + procedureName);
          }
        default:
          throw new IllegalArgumentException("unknown procedure name: " + procedureName);
      }
    }
  }
}
