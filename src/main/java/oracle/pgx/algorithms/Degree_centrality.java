/*
 * Computes the degree centrality of each vertex and writes it into an integer vertex property
 * named by the caller. The public entry point picks one of three parallel passes from the shape of
 * the graph. Each pass fills the fields of a ForEachInt worker, then hands the worker to
 * Parallel.foreach over the vertex index range. The worker checks for cancellation after each
 * segment it finishes. Each procedure first requires a semi-sorted graph and calls cleanup in a
 * finally block once that check has passed.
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
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.impl.IntegerProperty;

public final class Degree_centrality extends App {

  public Degree_centrality() {
    this(null);
  }

  public Degree_centrality(TaskContext origin) {
    super(origin);
  }

  /**
   * @param graphWithProperties Undirected (or Directed) graph
   * @param dcName name of the integer node property receiving each vertex's degree centrality
   * @description For each node n, stores the number of edges adjacent to n, or if graph is
   *              directed, its in-degree + out-degree
   */
  @ProxyProcedure
  public void degree_centrality(
      GmGraphWithProperties graphWithProperties,
      @Node String dcName
  ) throws InterruptedException {
    // The undirected test comes first, so an undirected graph that is also multi-table takes the
    // undirected path.
    if (graphWithProperties.getGraph() instanceof UndirectedGmGraph) {
      degree_centralityUndirected0(graphWithProperties, dcName);
    } else if (graphWithProperties.getGraph().isMultitable()) {
      degree_centralityHeterogeneous0(graphWithProperties, dcName);
    } else {
      degree_centralityDirected0(graphWithProperties, dcName);
    }
  }

  /**
   * Worker for single-table directed graphs. The caller must assign dc, vertexTable, from and to
   * before running it, because doSegment reads only dc and vertexTable.
   */
  private final class DirectedDegreeForEach extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    IntegerProperty dc;
    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties nVertexTable;

    private DirectedDegreeForEach(
        RuntimeConfig runtimeConfig, TaskContext origin
    ) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    @LoopName("_foreach82")
    public void doSegment(int from, int to) throws InterruptedException {
      // A vertex with 3 outgoing and 2 incoming edges gets 5. Each degree is narrowed to int
      // separately before the two are added.
      for (int n = from; n < to; n++) {
        dc.set(n, (int) vertexTable.outDegree(n) + (int) vertexTable.inDegree(n));
      }
      // Cancellation is checked once per segment rather than per vertex, so a segment that has
      // started always completes before a cancel request is seen.
      Degree_centrality.checkCancellation(getOrigin());
    }
  }

  @Procedure
  public void degree_centralityDirected0(
      GmGraphWithProperties graphWithProperties,
      @Node String dcName
  ) throws InterruptedException {
    GmGraph graph = graphWithProperties.getGraph();
    GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
    GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
    // This check sits outside the try, so an unsorted graph throws without cleanup being called.
    if (!graph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
    }
    try {
      // A property that is not an IntegerProperty fails here with a ClassCastException. The size
      // check that follows guarantees that every index the worker writes exists in the property.
      IntegerProperty dc = (IntegerProperty) graphWithProperties.getVertexPropertyByName(dcName);
      if (dc.size() != graph.numVertices()) {
        throw new IllegalArgumentException(new StringBuilder().append(dc).append(" is not a valid ")
            .append("node").append(" property for ").append(graph).toString());
      }
      DirectedDegreeForEach directedForEach = new DirectedDegreeForEach(getRuntimeConfig(), getOrigin());
      directedForEach.graph = graph;
      directedForEach.graphWithProperties = graphWithProperties;
      directedForEach.vertexTable = vertexTable;
      directedForEach.edgeTable = edgeTable;
      directedForEach.dc = dc;
      directedForEach.from = 0;
      // The loop bound comes from the main vertex table, while the size check compared the
      // property against graph.numVertices.
      directedForEach.to = vertexTable.numVertices();
      Parallel.foreach(directedForEach);
    } finally {
      cleanup();
    }
  }

  /**
   * Worker for undirected graphs, with the same setup contract as the directed worker. doSegment
   * reads only dc and vertexTable.
   */
  private final class UndirectedDegreeForEach extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    IntegerProperty dc;
    UndirectedGmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties nVertexTable;

    private UndirectedDegreeForEach(
        RuntimeConfig runtimeConfig, TaskContext origin
    ) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    @LoopName("_foreach83")
    public void doSegment(int from, int to) throws InterruptedException {
      for (int n = from; n < to; n++) {
        // Each undirected edge is stored in both directions, so the out-degree alone counts
        // the edges adjacent to n.
        dc.set(n, (int) vertexTable.outDegree(n));
      }
      // As in the directed worker, cancellation is observed only between segments.
      Degree_centrality.checkCancellation(getOrigin());
    }
  }

  @Procedure
  public void degree_centralityUndirected0(
      GmGraphWithProperties graphWithProperties,
      @Node String dcName
  ) throws InterruptedException {
    // This procedure is public, so a direct call with a directed graph fails here with a
    // ClassCastException instead of being re-dispatched.
    UndirectedGmGraph graph = (UndirectedGmGraph) graphWithProperties.getGraph();
    GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
    GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
    if (!graph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
    }
    try {
      IntegerProperty dc = (IntegerProperty) graphWithProperties.getVertexPropertyByName(dcName);
      if (dc.size() != graph.numVertices()) {
        throw new IllegalArgumentException(new StringBuilder().append(dc).append(" is not a valid ")
            .append("node").append(" property for ").append(graph).toString());
      }
      UndirectedDegreeForEach undirectedForEach = new UndirectedDegreeForEach(getRuntimeConfig(), getOrigin());
      undirectedForEach.graph = graph;
      undirectedForEach.graphWithProperties = graphWithProperties;
      undirectedForEach.vertexTable = vertexTable;
      undirectedForEach.edgeTable = edgeTable;
      undirectedForEach.dc = dc;
      undirectedForEach.from = 0;
      undirectedForEach.to = vertexTable.numVertices();
      Parallel.foreach(undirectedForEach);
    } finally {
      cleanup();
    }
  }

  /**
   * Worker for multi-table graphs. It holds the property name rather than the property itself,
   * because each vertex table carries its own properties.
   */
  private final class HeterogeneousDegreeForEach extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    String dcName;
    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties nVertexTable;
    GmSetProperty<String> vertexLabels;

    private HeterogeneousDegreeForEach(
        RuntimeConfig runtimeConfig, TaskContext origin
    ) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    @LoopName("_foreach84")
    public void doSegment(int from, int to) throws InterruptedException {
      // The property is resolved by name against the current table on each segment call. Every
      // vertex table must therefore have an integer property with this name. Unlike the other
      // paths, no size check is made here.
      IntegerProperty localDc =
          (IntegerProperty) nVertexTable.getPropertyByName(dcName);
      for (int n = from; n < to; n++) {
        localDc.set(
            n,
            (int) nVertexTable.outDegree(n) + (int) nVertexTable.inDegree(n)
        );
      }
      Degree_centrality.checkCancellation(getOrigin());
    }
  }

  @Procedure
  public void degree_centralityHeterogeneous0(
      GmGraphWithProperties graphWithProperties,
      @Node String dcName
  ) throws InterruptedException {
    GmGraph graph = graphWithProperties.getGraph();
    if (!graph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
    }
    try {
      // A single worker object is reused for every vertex table. Its range and nVertexTable are
      // overwritten before each Parallel.foreach call, and vertex indices restart at 0 for each
      // table.
      HeterogeneousDegreeForEach heterogeneousForEach = new HeterogeneousDegreeForEach(getRuntimeConfig(), getOrigin());
      for (GmVertexTableWithProperties nVertexTable
          : graphWithProperties.getVertexTables()) {
        // The labels are stored on the worker, but doSegment does not read them.
        GmSetProperty<String> vertexLabels = nVertexTable.getVertexLabels();
        heterogeneousForEach.nVertexTable = nVertexTable;
        heterogeneousForEach.vertexLabels = vertexLabels;
        heterogeneousForEach.from = 0;
        // A table with zero vertices yields the empty range 0 to 0.
        heterogeneousForEach.to = nVertexTable.numVertices();
        heterogeneousForEach.graph = graph;
        heterogeneousForEach.graphWithProperties = graphWithProperties;
        heterogeneousForEach.dcName = dcName;
        Parallel.foreach(heterogeneousForEach);
      }
    } finally {
      cleanup();
    }
  }

  /**
   * Index 0, the graph, is reported as input. Index 1, the property name, is reported as output
   * because the procedure writes into the named property. This holds for all four procedures.
   */
  @Override
  public boolean isOutArg(String procedureName, int argIndex) {
    // A null name throws explicitly before the string switch, which would otherwise throw a
    // NullPointerException without this message.
    if (procedureName == null) {
      throw new NullPointerException("procedureName must not be null");
    }
    switch (procedureName) {
      case "degree_centrality":
        switch (argIndex) {
        case 0: return false;
        case 1: return true;
        // Only indices 0 and 1 exist, since each procedure takes exactly two parameters. Any other
        // index is rejected.
        default: throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure "
            + procedureName);
        }
      case "degree_centralityDirected0":
        switch (argIndex) {
        case 0: return false;
        case 1: return true;
        default: throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure "
            + procedureName);
        }
      case "degree_centralityUndirected0":
        switch (argIndex) {
        case 0: return false;
        case 1: return true;
        default: throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure "
            + procedureName);
        }
      case "degree_centralityHeterogeneous0":
        switch (argIndex) {
        case 0: return false;
        case 1: return true;
        default: throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure "
            + procedureName);
        }
      default:
        // Names are matched exactly, so a procedure not listed here, including a misspelled one,
        // is rejected.
        throw new IllegalArgumentException("unknown procedure name: " + procedureName);
    }
  }
}
