/*
 * Computes an Adamic-Adar score for every edge. For an edge from src to dst, the score is the sum
 * of 1 / ln(degree) over each vertex that both endpoints have as a neighbour, and it is stored in
 * the named double edge property. The public entry point picks one of three procedures by graph
 * shape: undirected, multi-table (heterogeneous) or directed. Each procedure first fills a
 * temporary integer degree property with out-degrees in one parallel loop. A second parallel loop
 * then walks source vertices and scores each outgoing edge by reading those degrees, and cleanup()
 * runs in a finally block once both passes end or fail.
 */
package oracle.pgx.algorithms;

import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.App;
import oracle.pgx.runtime.Edge;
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
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * Extends App, which supplies the data-structure factory, resource registration, cleanup(),
 * runtime config, print helper and the static cancellation check used throughout.
 */
public final class Adamic_adar extends App {
  public Adamic_adar() {
    this(null);
  }

  public Adamic_adar(TaskContext origin) {
    super(origin);
  }

  /**
   * Entry point that routes to one of the three procedures below by graph shape; scoreName names
   * the double edge property that receives the scores.
   */
  @ProxyProcedure
  @SuppressWarnings("checkstyle:UnusedLocalVariable")
  public void adamic_adar(GmGraphWithProperties graphWithProperties, @Edge String scoreName)
      throws InterruptedException {
    // The undirected test comes first, so an undirected graph goes to the undirected procedure
    // even if it is also multi-table. Only multi-table graphs that are not UndirectedGmGraph reach
    // the heterogeneous path.
    if (graphWithProperties.getGraph() instanceof UndirectedGmGraph) {
      adamic_adarUndirected0(graphWithProperties, scoreName);
    } else if (graphWithProperties.getGraph().isMultitable()) {
      adamic_adarHeterogeneous0(graphWithProperties, scoreName);
    } else {
      adamic_adarDirected0(graphWithProperties, scoreName);
    }
  }

  /**
   * First pass of the directed procedure: writes each vertex's out-degree into the shared degree
   * property over the range [from, to) that Parallel.foreach runs in segments. The caller fills
   * every field before starting the loop.
   */
  private final class DirectedDegreeLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;

    private final TaskContext origin;

    private DirectedDegreeLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    IntegerProperty degree;

    GmGraph graph;

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties vertexTable;

    GmEdgeTableWithProperties edgeTable;

    GmVertexTableWithProperties iterVertexTable;

    @LoopName("_foreach42")
    public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
      for (int vertex = fromIndex; vertex < toIndex; vertex++) {
        // outDegree returns a long, and the cast narrows it to int to fit the IntegerProperty.
        degree.set(vertex, (int) vertexTable.outDegree(vertex));
      }
      // Cancellation is checked once per finished segment, so a cancel request takes effect
      // between segments, not partway through one.
      Adamic_adar.checkCancellation(getOrigin());
    }
  }

  /**
   * Second pass of the directed procedure: for each source vertex in the segment it walks that
   * vertex's outgoing edges and computes one score per edge.
   */
  private final class DirectedScoreLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;

    private final TaskContext origin;

    private DirectedScoreLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    DoubleProperty edgeScores;

    IntegerProperty degree;

    GmGraph graph;

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties vertexTable;

    GmEdgeTableWithProperties edgeTable;

    GmVertexTableWithProperties srcTable;

    @LoopName("_foreach43")
    public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
      for (int src = fromIndex; src < toIndex; src++) {
        // The edges of src occupy the contiguous positions begin(src) up to begin(src + 1) - 1.
        // For example, begin(3) = 10 and begin(4) = 13 give edges 10, 11 and 12.
        long e_end = edgeTable.begin(src + 1);
        for (long e = edgeTable.begin(src); e < e_end; e++) {
          GmEdgeTableWithProperties iterEdgeTable = edgeTable;
          int dst = edgeTable.nodeIdx(e);
          // A new context and iterator are built for every edge, so each edge's sum starts from
          // zero and no accumulator is shared between edges or threads.
          DirectedCommonNeighborContext context =
              new DirectedCommonNeighborContext(Adamic_adar.this.getPrintHelper());
          SimpleCommonNeighborIterator iterator =
              new SimpleCommonNeighborIterator(graph, context, getRuntimeConfig());
          context.dst = dst;
          context.dstVertexTable = vertexTable;
          context.graph = graph;
          context.graphWithProperties = graphWithProperties;
          context.vertexTable = vertexTable;
          context.edgeTable = edgeTable;
          context.src = src;
          context.srcVertexTable = vertexTable;
          context.degree = degree;
          context.sum = 0.0;
          // The accumulated sum is read as soon as startSearch returns, so all contributions for
          // this src/dst pair must be in the context by then.
          iterator.setSourceAndDestination(src, dst);
          iterator.startSearch();
          // The score is stored at edge position e directly, unlike the undirected pass, which
          // first maps the position to an edge id.
          edgeScores.set(e, context.sum);
        }
      }
      Adamic_adar.checkCancellation(getOrigin());
    }
  }

  /** Accumulates 1 / log(degree) over the common neighbours of src and dst. */
  private final class DirectedCommonNeighborContext
      extends App.AbstractCommonNeighborContext {
    private DirectedCommonNeighborContext(App.PrintHelper printHelper) {
      super(printHelper);
    }

    /**
     * Running total for the current edge; the score loop also resets it to 0.0 before each search.
     */
    double sum = 0;

    IntegerProperty degree;

    int src;

    GmVertexTableWithProperties srcVertexTable;

    GmGraph graph;

    int dst;

    GmVertexTableWithProperties dstVertexTable;

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties vertexTable;

    GmEdgeTableWithProperties edgeTable;

    @SuppressWarnings("checkstyle:UnusedLocalVariable")
    public void next(int ignore) {}

    @SuppressWarnings({
      "checkstyle:UnusedLocalVariable",
      "checkstyle:VariableDeclarationUsageDistance"
    })
    public void nextFull(int n, long nIdx, long toEdge) {
      int deg = degree.get(n);
      // Each common neighbour n adds 1 / ln(deg(n)), using the out-degree written by the first
      // pass. For neighbours of degree 2 and 4 this gives 1/0.693 + 1/1.386, about 1.443 + 0.721 =
      // 2.164.
      sum += 1 / Math.log(deg);
    }
  }

  @SuppressWarnings("checkstyle:UnusedLocalVariable")
  @Procedure
  public void adamic_adarDirected0(GmGraphWithProperties graphWithProperties, @Edge String scoreName)
      throws InterruptedException {
    GmGraph graph = graphWithProperties.getGraph();
    GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
    GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
    // The semi-sorted check runs before the try block, so a rejected graph throws before any
    // degree property is allocated or registered.
    if (!graph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
    }
    try {
      // Argument check for "score" property.
      DoubleProperty edgeScores =
          (DoubleProperty) graphWithProperties.getEdgePropertyByName(scoreName);
      // The score property must have exactly one slot per edge; a mismatch is rejected before the
      // degree array is allocated.
      if (edgeScores.size() != graph.numEdges()) {
        throw new IllegalArgumentException(
            edgeScores
                + " is not a valid "
                + "edge"
                + " property for "
                + graph);
      }
      // Evaluate property clause for "deg": OutDegree()
      String degreeName = "$GDegree$2";
      // Temporary per-vertex degree array sized to the vertex count. It is added to the graph
      // under a generated name and registered as a resource of this app.
      IntegerProperty degree =
          new IntegerProperty(getDataStructureFactory().allocateIntArray(vertexTable.numVertices()));
      graphWithProperties.addVertexPropertyByName(degreeName, degree);
      addResource(degree);
      DirectedDegreeLoop degreeLoop = new DirectedDegreeLoop(getRuntimeConfig(), getOrigin());
      degreeLoop.graph = graph;
      degreeLoop.graphWithProperties = graphWithProperties;
      degreeLoop.vertexTable = vertexTable;
      degreeLoop.edgeTable = edgeTable;
      degreeLoop.degree = degree;
      degreeLoop.from = 0;
      degreeLoop.to = vertexTable.numVertices();
      // The passes run in this order because scoring reads the degree of arbitrary neighbour
      // vertices, so every degree must be written before scoring begins.
      Parallel.foreach(degreeLoop);
      DirectedScoreLoop scoreLoop = new DirectedScoreLoop(getRuntimeConfig(), getOrigin());
      scoreLoop.graph = graph;
      scoreLoop.graphWithProperties = graphWithProperties;
      scoreLoop.vertexTable = vertexTable;
      scoreLoop.edgeTable = edgeTable;
      scoreLoop.degree = degree;
      scoreLoop.edgeScores = edgeScores;
      scoreLoop.from = 0;
      scoreLoop.to = vertexTable.numVertices();
      Parallel.foreach(scoreLoop);
    } finally {
      // Runs on normal return and on any exception raised inside the try, including the score
      // property size check.
      cleanup();
    }
  }

  /**
   * Undirected counterpart of the degree pass; it also takes outDegree from the main vertex table.
   */
  private final class UndirectedDegreeLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;

    private final TaskContext origin;

    private UndirectedDegreeLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    IntegerProperty degree;

    UndirectedGmGraph graph;

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties vertexTable;

    GmEdgeTableWithProperties edgeTable;

    GmVertexTableWithProperties iterVertexTable;

    @LoopName("_foreach46")
    public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
      for (int vertex = fromIndex; vertex < toIndex; vertex++) {
        degree.set(vertex, (int) vertexTable.outDegree(vertex));
      }
      Adamic_adar.checkCancellation(getOrigin());
    }
  }

  /**
   * Undirected scoring pass: the same per-edge common-neighbour search as the directed one, run
   * over the UndirectedGmGraph.
   */
  private final class UndirectedScoreLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;

    private final TaskContext origin;

    private UndirectedScoreLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    DoubleProperty edgeScores;

    IntegerProperty degree;

    UndirectedGmGraph graph;

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties vertexTable;

    GmEdgeTableWithProperties edgeTable;

    GmVertexTableWithProperties srcTable;

    @LoopName("_foreach47")
    public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
      for (int src = fromIndex; src < toIndex; src++) {
        long e_end = edgeTable.begin(src + 1);
        for (long e = edgeTable.begin(src); e < e_end; e++) {
          GmEdgeTableWithProperties iterEdgeTable = edgeTable;
          int dst = edgeTable.nodeIdx(e);
          UndirectedCommonNeighborContext context =
              new UndirectedCommonNeighborContext(Adamic_adar.this.getPrintHelper());
          SimpleCommonNeighborIterator iterator =
              new SimpleCommonNeighborIterator(graph, context, getRuntimeConfig());
          context.dst = dst;
          context.dstVertexTable = vertexTable;
          context.graph = graph;
          context.graphWithProperties = graphWithProperties;
          context.vertexTable = vertexTable;
          context.edgeTable = edgeTable;
          context.src = src;
          context.srcVertexTable = vertexTable;
          context.degree = degree;
          context.sum = 0.0;
          iterator.setSourceAndDestination(src, dst);
          iterator.startSearch();
          // The loop index e is a position in the edge table. getEdgeId converts it to the edge
          // id, and the score is stored under that id rather than under e.
          edgeScores.set(graph.getEdgeIdGetter().getEdgeId(e), context.sum);
        }
      }
      Adamic_adar.checkCancellation(getOrigin());
    }
  }

  /** Accumulates 1 / log(degree) over the common neighbours of src and dst. */
  private final class UndirectedCommonNeighborContext
      extends App.AbstractCommonNeighborContext {
    private UndirectedCommonNeighborContext(App.PrintHelper printHelper) {
      super(printHelper);
    }

    double sum = 0;

    IntegerProperty degree;

    int src;

    GmVertexTableWithProperties srcVertexTable;

    UndirectedGmGraph graph;

    int dst;

    GmVertexTableWithProperties dstVertexTable;

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties vertexTable;

    GmEdgeTableWithProperties edgeTable;

    @SuppressWarnings("checkstyle:UnusedLocalVariable")
    public void next(int ignore) {}

    @SuppressWarnings({
      "checkstyle:UnusedLocalVariable",
      "checkstyle:VariableDeclarationUsageDistance"
    })
    public void nextFull(int n, long nIdx, long toEdge) {
      int deg = degree.get(n);
      // Same rule as the directed context: adds 1 / ln(deg(n)) for each common neighbour, with
      // degrees from the undirected degree pass.
      sum += 1 / Math.log(deg);
    }
  }

  @SuppressWarnings("checkstyle:UnusedLocalVariable")
  @Procedure
  public void adamic_adarUndirected0(GmGraphWithProperties graphWithProperties, @Edge String scoreName)
      throws InterruptedException {
    // The cast holds when reached through adamic_adar, which only routes UndirectedGmGraph
    // instances here; a direct call with another graph type throws ClassCastException.
    UndirectedGmGraph graph = (UndirectedGmGraph) graphWithProperties.getGraph();
    GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
    GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
    if (!graph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
    }
    try {
      // Argument check for "score" property.
      DoubleProperty edgeScores =
          (DoubleProperty) graphWithProperties.getEdgePropertyByName(scoreName);
      if (edgeScores.size() != graph.numEdges()) {
        throw new IllegalArgumentException(
            edgeScores
                + " is not a valid "
                + "edge"
                + " property for "
                + graph);
      }
      // Evaluate property clause for "deg": Degree()
      String degreeName = "$GDegree$1";
      IntegerProperty degree =
          new IntegerProperty(getDataStructureFactory().allocateIntArray(vertexTable.numVertices()));
      graphWithProperties.addVertexPropertyByName(degreeName, degree);
      addResource(degree);

      UndirectedDegreeLoop degreeLoop = new UndirectedDegreeLoop(getRuntimeConfig(), getOrigin());
      degreeLoop.graph = graph;
      degreeLoop.graphWithProperties = graphWithProperties;
      degreeLoop.vertexTable = vertexTable;
      degreeLoop.edgeTable = edgeTable;
      degreeLoop.degree = degree;
      degreeLoop.from = 0;
      degreeLoop.to = vertexTable.numVertices();
      // As in the directed procedure, the degree pass must complete before the scoring pass reads
      // degrees.
      Parallel.foreach(degreeLoop);

      UndirectedScoreLoop scoreLoop = new UndirectedScoreLoop(getRuntimeConfig(), getOrigin());
      scoreLoop.graph = graph;
      scoreLoop.graphWithProperties = graphWithProperties;
      scoreLoop.vertexTable = vertexTable;
      scoreLoop.edgeTable = edgeTable;
      scoreLoop.degree = degree;
      scoreLoop.edgeScores = edgeScores;
      scoreLoop.from = 0;
      scoreLoop.to = vertexTable.numVertices();
      Parallel.foreach(scoreLoop);
    } finally {
      cleanup();
    }
  }

  /**
   * Heterogeneous degree pass for one vertex table at a time: looks up that table's degree
   * property by name and writes each vertex's out-degree into it.
   */
  private final class HeterogeneousDegreeLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;

    private final TaskContext origin;

    private HeterogeneousDegreeLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    String degreeName;

    GmGraph graph;

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties vertexTable;

    GmSetProperty<String> labels;

    @LoopName("_foreach50")
    public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
      IntegerProperty degree =
          (IntegerProperty) vertexTable.getPropertyByName(degreeName);
      // The property is fetched by name from whichever table is currently assigned, so the caller
      // must add it to every table before the loop runs.
      for (int vertex = fromIndex; vertex < toIndex; vertex++) {
        ((IntegerProperty) vertexTable.getPropertyByName(degreeName))
            .set(vertex, (int) vertexTable.outDegree(vertex));
      }
      Adamic_adar.checkCancellation(getOrigin());
    }
  }

  /**
   * Heterogeneous scoring pass over the source vertices of one vertex table. Each edge table
   * leaving this vertex table must carry a double property named scoreName, because scores are
   * written into each edge table's own property.
   */
  private final class HeterogeneousScoreLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;

    private final TaskContext origin;

    private HeterogeneousScoreLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    String scoreName;

    String degreeName;

    GmGraph graph;

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties vertexTable;

    GmSetProperty<String> labels;

    @LoopName("_foreach51")
    public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
      IntegerProperty degree =
          (IntegerProperty) vertexTable.getPropertyByName(degreeName);
      for (int src = fromIndex; src < toIndex; src++) {
        // A source vertex can have edges in several edge tables, and each table has its own begin
        // array and its own edge positions.
        for (GmEdgeTableWithProperties edgeTable : vertexTable.getEdgeTablesWhereSource()) {
          LongArray edgeBegin = edgeTable.getBegin();
          GmStringProperty edgeLabels = (GmStringProperty)edgeTable.getLabels();

          DoubleProperty edgeScores =
              (DoubleProperty) edgeTable.getPropertyByName(scoreName);

          IntegerProperty vertex_deg_deg =
              (IntegerProperty) vertexTable.getPropertyByName(degreeName);
          // The begin array is indexed by source vertex within this edge table and gives the
          // contiguous range of src's edges there.
          long e_end = edgeBegin.get(src + 1);
          for (long my_e = edgeBegin.get(src); my_e < e_end; my_e++) {
            double sum = 0.0;
            int dst = edgeTable.nodeIdx(my_e);
            // dst is an index inside the edge table's destination table, so the vertex and its
            // table are passed together to the edge check.
            GmVertexTableWithProperties dstVertexTable = edgeTable.getDestinationTable();
            GmVertexTableWithProperties srcVertexTable = vertexTable;
            // Neighbours of src that dst also has an edge to
            for (GmEdgeTableWithProperties nbrEdgeTable : srcVertexTable.getEdgeTablesWhereSource()) {
              // Candidate neighbours come from every outgoing edge table of src, not only from the
              // table holding the edge being scored.
              LongArray nbrBegin = nbrEdgeTable.getBegin();
              GmVertexTableWithProperties nbrVertexTable = nbrEdgeTable.getDestinationTable();
              nbrVertexTable.getVertexLabels();
              nbrEdgeTable.getDestinationTable();
              // The degree is read from the neighbour's own vertex table, which is why the
              // procedure adds a degree property to every table, not only the source table.
              IntegerProperty nbrDegree =
                  (IntegerProperty) nbrVertexTable.getPropertyByName(degreeName);
              // nbrBegin is indexed by src too, since every table in this list has srcVertexTable
              // as its source.
              long nbr_end = nbrBegin.get(src + 1);
              for (long nbrEdge = nbrBegin.get(src); nbrEdge < nbr_end; nbrEdge++) {
                int n = nbrEdgeTable.nodeIdx(nbrEdge);
                // hasEdgeHeterogeneous receives the destination vertex and the candidate, each
                // with its table; only accepted candidates add 1 / ln(deg(n)). A neighbour that
                // src reaches through two edges is checked and counted once per edge.
                if (Reachability.hasEdgeHeterogeneous(graphWithProperties, dstVertexTable, dst, nbrVertexTable, n)) {
                  sum += 1.0 / Math.log(nbrDegree.get(n));
                }
              }
            }
            // The score is stored at position my_e of this edge table's score property, with no id
            // mapping; sum restarts at 0.0 for the next edge.
            edgeScores.set(my_e, sum);
          }
        }
      }
      Adamic_adar.checkCancellation(getOrigin());
    }
  }

  @SuppressWarnings("checkstyle:UnusedLocalVariable")
  @Procedure
  public void adamic_adarHeterogeneous0(GmGraphWithProperties graphWithProperties, @Edge String scoreName)
      throws InterruptedException {
    GmGraph graph = graphWithProperties.getGraph();
    if (!graph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
    }

    try {
      // Evaluate property clause for "deg": OutDegree()
      String degreeName = "$GDegree$0";
      // Adds one degree array per vertex table, sized to that table and registered under the same
      // name, so a lookup by degreeName works on whichever table a vertex belongs to.
      for (GmVertexTableWithProperties table : graphWithProperties.getVertexTables()) {
        IntegerProperty tempDegree =
            new IntegerProperty(getDataStructureFactory().allocateIntArray(table.numVertices()));
        table.addPropertyByName(degreeName, tempDegree);
        addResource(tempDegree);
      }
      // A single loop object is reused for every table: its fields are reassigned before each
      // Parallel.foreach call, which relies on each call finishing before the next reassignment.
      HeterogeneousDegreeLoop degreeLoop = new HeterogeneousDegreeLoop(getRuntimeConfig(), getOrigin());
      for (GmVertexTableWithProperties vertexTable : graphWithProperties.getVertexTables()) {
        GmSetProperty<String> labels = vertexTable.getVertexLabels();
        degreeLoop.vertexTable = vertexTable;
        degreeLoop.labels = labels;
        degreeLoop.from = 0;
        degreeLoop.to = vertexTable.numVertices();
        degreeLoop.graph = graph;
        degreeLoop.graphWithProperties = graphWithProperties;
        degreeLoop.degreeName = degreeName;
        Parallel.foreach(degreeLoop);
      }
      // Scoring starts only after the degree pass has covered all tables, since a score reads
      // degrees from neighbour tables other than the one being scored.
      HeterogeneousScoreLoop scoreLoop = new HeterogeneousScoreLoop(getRuntimeConfig(), getOrigin());
      for (GmVertexTableWithProperties vertexTable : graphWithProperties.getVertexTables()) {
        GmSetProperty<String> labels = vertexTable.getVertexLabels();
        scoreLoop.vertexTable = vertexTable;
        scoreLoop.labels = labels;
        scoreLoop.from = 0;
        scoreLoop.to = vertexTable.numVertices();
        scoreLoop.graph = graph;
        scoreLoop.graphWithProperties = graphWithProperties;
        scoreLoop.degreeName = degreeName;
        scoreLoop.scoreName = scoreName;
        Parallel.foreach(scoreLoop);
      }
    } finally {
      // Runs whether scoring finishes or throws, for example with a ClassCastException when a
      // score property is not a DoubleProperty.
      cleanup();
    }
  }

  /**
   * Return whether the corresponding argument for the given rank of the given procedure is an out
   * parameter.
   *
   * @param procedureName Name of the procedure
   * @param argIndex 0-based argument index
   * @return true iff the corresponding argument for the given rank of the given procedure is an out
   *     parameter.
   */
  @Override
  public boolean isOutArg(String procedureName, int argIndex) {
    // A null name is rejected with an explicit message before the switch, which would otherwise
    // throw its own NullPointerException on a null string.
    if (procedureName == null) {
      throw new NullPointerException("procedureName must not be null");
    }
    // All four procedures have the same argument layout. Argument 0, the graph, is input only, and
    // argument 1, the score property name, is an out parameter because the procedures write scores
    // into it. Any other index throws, as does an unknown procedure name.
    switch (procedureName) {
      case "adamic_adar":
        switch (argIndex) {
          case 0:
            return false;
          case 1:
            return true;
          default:
            throw new IllegalArgumentException(
                "invalid argument index " + argIndex + " for procedure " + procedureName);
        }
      case "adamic_adarDirected0":
        switch (argIndex) {
          case 0:
            return false;
          case 1:
            return true;
          default:
            throw new IllegalArgumentException(
                "invalid argument index " + argIndex + " for procedure " + procedureName);
        }
      case "adamic_adarUndirected0":
        switch (argIndex) {
          case 0:
            return false;
          case 1:
            return true;
          default:
            throw new IllegalArgumentException(
                "invalid argument index " + argIndex + " for procedure " + procedureName);
        }
      case "adamic_adarHeterogeneous0":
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
