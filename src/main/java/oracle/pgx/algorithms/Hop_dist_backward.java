/*
 * Computes hop distances from a root vertex with a breadth-first search and records each reached
 * vertex's level as a double, its parent vertex and its parent edge in three vertex properties
 * that the caller names. The public entry point picks one of three variants by graph kind:
 * undirected, multi-table, or single-table directed. Each variant checks that the graph is
 * semi-sorted, resets the three properties in parallel passes, writes the root's own values, then
 * runs a forward-only search whose visit hook stores the results. Vertices the search never
 * reaches keep infinity and the reset parent markers. isOutArg tells the runtime which argument
 * indexes are outputs.
 */
package oracle.pgx.algorithms;

public final class Hop_dist_backward extends oracle.pgx.runtime.App {

  /**
   * Casting null to TaskContext picks the one-argument constructor below, so an instance made this
   * way has no origin context.
   */
  public Hop_dist_backward() {
    this((oracle.pgx.runtime.TaskContext)null);
  }

  /**
   * The origin context is handed to the App base class and is later read through getOrigin() for
   * cancellation checks and for each helper task built below.
   */
  public Hop_dist_backward(oracle.pgx.runtime.TaskContext origin) {
    super(origin);
  }

  /**
   * The undirected test runs first, so an undirected graph takes the undirected variant even if it
   * is also multi-table. Only non-undirected graphs are checked for multiple tables, and every
   * other graph goes to the single-table directed variant. All six arguments are passed through
   * unchanged.
   */
  @oracle.pgx.runtime.annotation.ProxyProcedure
  public void hop_dist_backward(oracle.pgx.runtime.GmGraphWithProperties graphWithProperties, @oracle.pgx.runtime.Node int root, @oracle.pgx.runtime.Node oracle.pgx.runtime.GmVertexTableWithProperties rootVertexTableProperties, @oracle.pgx.runtime.Node String distName, @oracle.pgx.runtime.Node String prevName, @oracle.pgx.runtime.Node String prevEdgeName) throws java.lang.InterruptedException {
    if (graphWithProperties.getGraph() instanceof oracle.pgx.runtime.UndirectedGmGraph) {
      hop_dist_backwardUndirected0(graphWithProperties, root, rootVertexTableProperties, distName, prevName, prevEdgeName);
    } else {
      if (graphWithProperties.getGraph().isMultitable()) {
        hop_dist_backwardHeterogeneous0(graphWithProperties, root, rootVertexTableProperties, distName, prevName, prevEdgeName);
      } else {
        hop_dist_backwardDirected0(graphWithProperties, root, rootVertexTableProperties, distName, prevName, prevEdgeName);
      }
    }
  }

  /**
   * Parallel task that writes positive infinity into the distance of every vertex index in its
   * range. Infinity is the value a vertex keeps if the search never reaches it. The driver sets
   * graph, table and property fields directly after construction, and dist must be set before the
   * task runs.
   */
  private final class InitDistDirected extends oracle.pgx.runtime.ThreadPool.ForEachInt {
    private final oracle.pgx.config.RuntimeConfig runtimeConfig;

    private final oracle.pgx.runtime.TaskContext origin;

    oracle.pgx.runtime.property.impl.DoubleProperty dist;

    oracle.pgx.runtime.GmGraph graph;

    oracle.pgx.runtime.GmGraphWithProperties graphWithProperties;

    oracle.pgx.runtime.GmVertexTableWithProperties vertexTable;

    oracle.pgx.runtime.GmEdgeTableWithProperties edgeTable;

    oracle.pgx.runtime.GmVertexTableWithProperties distVertexTable;

    private InitDistDirected(oracle.pgx.config.RuntimeConfig runtimeConfig, oracle.pgx.runtime.TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private oracle.pgx.config.RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private oracle.pgx.runtime.TaskContext getOrigin() {
      return origin;
    }

    @oracle.pgx.runtime.parallel.LoopName("_foreach108")
    @Override
    public void doSegment(int distFrom, int distTo) throws java.lang.InterruptedException {
      for (int vertex = distFrom; vertex < distTo; vertex++) {
        dist.set(vertex, java.lang.Double.POSITIVE_INFINITY);
      }
      Hop_dist_backward.checkCancellation(getOrigin());
    }
  }

  /**
   * Parallel task that sets the parent-vertex property of every vertex index in its range to -1,
   * meaning no parent. The prev field must be set before the task runs.
   */
  private final class InitPrevDirected extends oracle.pgx.runtime.ThreadPool.ForEachInt {
    private final oracle.pgx.config.RuntimeConfig runtimeConfig;

    private final oracle.pgx.runtime.TaskContext origin;

    oracle.pgx.runtime.property.impl.NodeProperty prev;

    oracle.pgx.runtime.GmGraph graph;

    oracle.pgx.runtime.GmGraphWithProperties graphWithProperties;

    oracle.pgx.runtime.GmVertexTableWithProperties vertexTable;

    oracle.pgx.runtime.GmEdgeTableWithProperties edgeTable;

    oracle.pgx.runtime.GmVertexTableWithProperties prevVertexTable;

    private InitPrevDirected(oracle.pgx.config.RuntimeConfig runtimeConfig, oracle.pgx.runtime.TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private oracle.pgx.config.RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private oracle.pgx.runtime.TaskContext getOrigin() {
      return origin;
    }

    @oracle.pgx.runtime.parallel.LoopName("_foreach109")
    @Override
    public void doSegment(int prevFrom, int prevTo) throws java.lang.InterruptedException {
      for (int vertex = prevFrom; vertex < prevTo; vertex++) {
        prev.set(vertex, -1);
      }
      Hop_dist_backward.checkCancellation(getOrigin());
    }
  }

  /**
   * Parallel task that writes -1 as the parent edge of each vertex index in its range. The loop
   * variable is named edge, but the range is set from the vertex count, so the indexes are vertex
   * positions.
   */
  private final class InitPrevEdgeDirected extends oracle.pgx.runtime.ThreadPool.ForEachInt {
    private final oracle.pgx.config.RuntimeConfig runtimeConfig;

    private final oracle.pgx.runtime.TaskContext origin;

    oracle.pgx.runtime.property.impl.EdgeProperty prevEdge;

    oracle.pgx.runtime.GmGraph graph;

    oracle.pgx.runtime.GmGraphWithProperties graphWithProperties;

    oracle.pgx.runtime.GmVertexTableWithProperties vertexTable;

    oracle.pgx.runtime.GmEdgeTableWithProperties edgeTable;

    oracle.pgx.runtime.GmVertexTableWithProperties prevEdgeVertexTable;

    private InitPrevEdgeDirected(oracle.pgx.config.RuntimeConfig runtimeConfig, oracle.pgx.runtime.TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private oracle.pgx.config.RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private oracle.pgx.runtime.TaskContext getOrigin() {
      return origin;
    }

    @oracle.pgx.runtime.parallel.LoopName("_foreach110")
    @Override
    public void doSegment(int prevEdgeFrom, int prevEdgeTo) throws java.lang.InterruptedException {
      for (int edge = prevEdgeFrom; edge < prevEdgeTo; edge++) {
        prevEdge.set(edge, -1l);
      }
      Hop_dist_backward.checkCancellation(getOrigin());
    }
  }

  /**
   * Breadth-first search over a single-table directed graph. Only the forward visit does any work:
   * it copies the search's parent edge, parent vertex and level into the three properties. The
   * reverse hook is empty, and the navigator accepts every edge. The property fields must be
   * assigned before doBfsForward runs.
   */
  private final class ForwardBfsDirected extends oracle.pgx.runtime.bfs.Bfs {
    private final oracle.pgx.config.RuntimeConfig runtimeConfig;

    private final oracle.pgx.runtime.TaskContext origin;

    oracle.pgx.runtime.property.impl.DoubleProperty dist;

    oracle.pgx.runtime.property.impl.NodeProperty prev;

    oracle.pgx.runtime.property.impl.EdgeProperty prevEdge;

    oracle.pgx.runtime.GmGraph graph;

    int root;

    oracle.pgx.runtime.GmVertexTableWithProperties rootVertexTable;

    oracle.pgx.runtime.GmGraphWithProperties graphWithProperties;

    oracle.pgx.runtime.GmVertexTableWithProperties vertexTable;

    oracle.pgx.runtime.GmEdgeTableWithProperties edgeTable;

    private ForwardBfsDirected(oracle.pgx.runtime.GmGraph g, oracle.pgx.runtime.util.arrays.DataStructureFactory structureFactory, oracle.pgx.config.RuntimeConfig runtimeConfig, oracle.pgx.runtime.TaskContext origin) {
      // The flags and factory go straight to the Bfs base class. The runtime config and origin are
      // also kept here for the accessors below.
      super(g, true, false, true, true, structureFactory, runtimeConfig);
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private oracle.pgx.config.RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private oracle.pgx.runtime.TaskContext getOrigin() {
      return origin;
    }

    @Override
    public void visitFw(int n) throws java.lang.InterruptedException {
      prevEdge.set(n, getParentEdge(n));
      prev.set(n, getParentVertex(n));
      dist.set(n, (double)getCurrentLevel());
    }

    @Override
    public boolean checkNavigator(int n, long nIdx) throws java.lang.InterruptedException {
      return true;
    }

    @Override
    public void visitRv(int n) throws java.lang.InterruptedException {
    }
  }

  @oracle.pgx.runtime.annotation.Procedure
  public void hop_dist_backwardDirected0(oracle.pgx.runtime.GmGraphWithProperties graphWithProperties, @oracle.pgx.runtime.Node int root, @oracle.pgx.runtime.Node oracle.pgx.runtime.GmVertexTableWithProperties rootVertexTableProperties, @oracle.pgx.runtime.Node String distName, @oracle.pgx.runtime.Node String prevName, @oracle.pgx.runtime.Node String prevEdgeName) throws java.lang.InterruptedException {
    final oracle.pgx.runtime.GmGraph graph = graphWithProperties.getGraph();
    final oracle.pgx.runtime.GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
    final oracle.pgx.runtime.GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
    // The search needs a semi-sorted graph, so an unsorted one is rejected before any property is
    // touched.
    if (!(graph.isSemiSorted())) {
      throw new java.lang.IllegalArgumentException((("graph " + graph) + " is not semi-sorted"));
    }
    try {
      final oracle.pgx.runtime.GmVertexTableWithProperties rootVertexTable = rootVertexTableProperties;
      // Each property is looked up by name and cast to its expected type. Its size must equal the
      // graph's vertex count, otherwise an IllegalArgumentException names the property and graph.
      // The cast itself throws ClassCastException if the named property has another type.
      final oracle.pgx.runtime.property.impl.DoubleProperty dist = ((oracle.pgx.runtime.property.impl.DoubleProperty)graphWithProperties.getVertexPropertyByName(distName));
      if (dist.size() != graph.numVertices()) {
        throw new java.lang.IllegalArgumentException((((((dist + " is not a valid ") + "node") + " property for ") + graph)));
      }
      final oracle.pgx.runtime.property.impl.NodeProperty prev = ((oracle.pgx.runtime.property.impl.NodeProperty)graphWithProperties.getVertexPropertyByName(prevName));
      if (prev.size() != graph.numVertices()) {
        throw new java.lang.IllegalArgumentException((((((prev + " is not a valid ") + "node") + " property for ") + graph)));
      }
      // The parent-edge property is fetched as a vertex property and checked against the vertex
      // count, since it holds one edge per vertex.
      final oracle.pgx.runtime.property.impl.EdgeProperty prevEdge = ((oracle.pgx.runtime.property.impl.EdgeProperty)graphWithProperties.getVertexPropertyByName(prevEdgeName));
      if (prevEdge.size() != graph.numVertices()) {
        throw new java.lang.IllegalArgumentException((((((prevEdge + " is not a valid ") + "node") + " property for ") + graph)));
      }
      // With no vertices there is nothing to reset or search, so the method returns here. The
      // properties stay as they were, and cleanup() still runs.
      if (vertexTable.numVertices() == 0) {
        return;
      }
      {
        // The reset pass covers indexes 0 up to the main table's vertex count. It must finish
        // before the root's distance is written below, or the parallel pass could overwrite the
        // root's 0.0 with infinity.
        final Hop_dist_backward.InitDistDirected initDist = new Hop_dist_backward.InitDistDirected(getRuntimeConfig(), getOrigin());
        initDist.graph = graph;
        initDist.graphWithProperties = graphWithProperties;
        initDist.vertexTable = vertexTable;
        initDist.edgeTable = edgeTable;
        initDist.dist = dist;
        initDist.from = 0;
        initDist.to = vertexTable.numVertices();
        oracle.pgx.runtime.Parallel.foreach(initDist);
      }
      // The root gets distance 0 here, after the infinity pass and before the search starts.
      dist.set(root, 0.0);
      {
        final Hop_dist_backward.InitPrevDirected initPrev = new Hop_dist_backward.InitPrevDirected(getRuntimeConfig(), getOrigin());
        initPrev.graph = graph;
        initPrev.graphWithProperties = graphWithProperties;
        initPrev.vertexTable = vertexTable;
        initPrev.edgeTable = edgeTable;
        initPrev.prev = prev;
        initPrev.from = 0;
        initPrev.to = vertexTable.numVertices();
        oracle.pgx.runtime.Parallel.foreach(initPrev);
      }
      // The root has no parent. Writing -1 after the reset pass keeps that marker explicit even
      // though the pass already wrote the same value.
      prev.set(root, -1);
      {
        final Hop_dist_backward.InitPrevEdgeDirected initPrevEdge = new Hop_dist_backward.InitPrevEdgeDirected(getRuntimeConfig(), getOrigin());
        initPrevEdge.graph = graph;
        initPrevEdge.graphWithProperties = graphWithProperties;
        initPrevEdge.vertexTable = vertexTable;
        initPrevEdge.edgeTable = edgeTable;
        initPrevEdge.prevEdge = prevEdge;
        initPrevEdge.from = 0;
        initPrevEdge.to = vertexTable.numVertices();
        oracle.pgx.runtime.Parallel.foreach(initPrevEdge);
      }
      prevEdge.set(root, -1l);
      // addResource registers the search with the App, so cleanup() in the finally block can
      // release it if an exception skips the close() below.
      final Hop_dist_backward.ForwardBfsDirected bfs = new Hop_dist_backward.ForwardBfsDirected(graph, getDataStructureFactory(), getRuntimeConfig(), getOrigin());
      addResource(bfs);
      bfs.root = root;
      bfs.rootVertexTable = rootVertexTable;
      bfs.graph = graph;
      bfs.graphWithProperties = graphWithProperties;
      bfs.vertexTable = vertexTable;
      bfs.edgeTable = edgeTable;
      bfs.prevEdge = prevEdge;
      bfs.prev = prev;
      bfs.dist = dist;
      // prepare(root) seeds the search at the root. doBfsForward then calls visitFw for each
      // reached vertex, level by level, and close() releases the search's structures on the normal
      // path.
      bfs.prepare(root);
      bfs.doBfsForward();
      bfs.close();
    } finally {
      cleanup();
    }
  }

  /**
   * Undirected twin of InitDistDirected: fills every vertex's distance in the range with positive
   * infinity. It differs only in holding the graph as an UndirectedGmGraph.
   */
  private final class InitDistUndirected extends oracle.pgx.runtime.ThreadPool.ForEachInt {
    private final oracle.pgx.config.RuntimeConfig runtimeConfig;

    private final oracle.pgx.runtime.TaskContext origin;

    oracle.pgx.runtime.property.impl.DoubleProperty dist;

    oracle.pgx.runtime.UndirectedGmGraph graph;

    oracle.pgx.runtime.GmGraphWithProperties graphWithProperties;

    oracle.pgx.runtime.GmVertexTableWithProperties vertexTable;

    oracle.pgx.runtime.GmEdgeTableWithProperties edgeTable;

    oracle.pgx.runtime.GmVertexTableWithProperties distVertexTable;

    private InitDistUndirected(oracle.pgx.config.RuntimeConfig runtimeConfig, oracle.pgx.runtime.TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private oracle.pgx.config.RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private oracle.pgx.runtime.TaskContext getOrigin() {
      return origin;
    }

    @oracle.pgx.runtime.parallel.LoopName("_foreach111")
    @Override
    public void doSegment(int distFrom, int distTo) throws java.lang.InterruptedException {
      for (int vertex = distFrom; vertex < distTo; vertex++) {
        dist.set(vertex, java.lang.Double.POSITIVE_INFINITY);
      }
      Hop_dist_backward.checkCancellation(getOrigin());
    }
  }

  /**
   * Undirected twin of InitPrevDirected: sets every parent vertex in the range to -1.
   */
  private final class InitPrevUndirected extends oracle.pgx.runtime.ThreadPool.ForEachInt {
    private final oracle.pgx.config.RuntimeConfig runtimeConfig;

    private final oracle.pgx.runtime.TaskContext origin;

    oracle.pgx.runtime.property.impl.NodeProperty prev;

    oracle.pgx.runtime.UndirectedGmGraph graph;

    oracle.pgx.runtime.GmGraphWithProperties graphWithProperties;

    oracle.pgx.runtime.GmVertexTableWithProperties vertexTable;

    oracle.pgx.runtime.GmEdgeTableWithProperties edgeTable;

    oracle.pgx.runtime.GmVertexTableWithProperties prevVertexTable;

    private InitPrevUndirected(oracle.pgx.config.RuntimeConfig runtimeConfig, oracle.pgx.runtime.TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private oracle.pgx.config.RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private oracle.pgx.runtime.TaskContext getOrigin() {
      return origin;
    }

    @oracle.pgx.runtime.parallel.LoopName("_foreach112")
    @Override
    public void doSegment(int prevFrom, int prevTo) throws java.lang.InterruptedException {
      for (int vertex = prevFrom; vertex < prevTo; vertex++) {
        prev.set(vertex, -1);
      }
      Hop_dist_backward.checkCancellation(getOrigin());
    }
  }

  /**
   * Unlike the directed reset, this task stores the value the graph's edge id getter returns for
   * -1 rather than -1 itself. The "no parent edge" marker is therefore expressed in the undirected
   * graph's edge ids, and graph must be set before the task runs.
   */
  private final class InitPrevEdgeUndirected extends oracle.pgx.runtime.ThreadPool.ForEachInt {
    private final oracle.pgx.config.RuntimeConfig runtimeConfig;

    private final oracle.pgx.runtime.TaskContext origin;

    oracle.pgx.runtime.property.impl.EdgeProperty prevEdge;

    oracle.pgx.runtime.UndirectedGmGraph graph;

    oracle.pgx.runtime.GmGraphWithProperties graphWithProperties;

    oracle.pgx.runtime.GmVertexTableWithProperties vertexTable;

    oracle.pgx.runtime.GmEdgeTableWithProperties edgeTable;

    oracle.pgx.runtime.GmVertexTableWithProperties prevEdgeVertexTable;

    private InitPrevEdgeUndirected(oracle.pgx.config.RuntimeConfig runtimeConfig, oracle.pgx.runtime.TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private oracle.pgx.config.RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private oracle.pgx.runtime.TaskContext getOrigin() {
      return origin;
    }

    @oracle.pgx.runtime.parallel.LoopName("_foreach113")
    @Override
    public void doSegment(int prevEdgeFrom, int prevEdgeTo) throws java.lang.InterruptedException {
      for (int edge = prevEdgeFrom; edge < prevEdgeTo; edge++) {
        prevEdge.set(edge, graph.getEdgeIdGetter().getEdgeId(-1l));
      }
      Hop_dist_backward.checkCancellation(getOrigin());
    }
  }

  /**
   * Search for the undirected variant. It matches ForwardBfsDirected except that the parent edge
   * found by the search is translated through the graph's edge id getter before being stored.
   */
  private final class ForwardBfsUndirected extends oracle.pgx.runtime.bfs.Bfs {
    private final oracle.pgx.config.RuntimeConfig runtimeConfig;

    private final oracle.pgx.runtime.TaskContext origin;

    oracle.pgx.runtime.property.impl.DoubleProperty dist;

    oracle.pgx.runtime.property.impl.NodeProperty prev;

    oracle.pgx.runtime.property.impl.EdgeProperty prevEdge;

    oracle.pgx.runtime.UndirectedGmGraph graph;

    int root;

    oracle.pgx.runtime.GmVertexTableWithProperties rootVertexTable;

    oracle.pgx.runtime.GmGraphWithProperties graphWithProperties;

    oracle.pgx.runtime.GmVertexTableWithProperties vertexTable;

    oracle.pgx.runtime.GmEdgeTableWithProperties edgeTable;

    private ForwardBfsUndirected(oracle.pgx.runtime.GmGraph g, oracle.pgx.runtime.util.arrays.DataStructureFactory structureFactory, oracle.pgx.config.RuntimeConfig runtimeConfig, oracle.pgx.runtime.TaskContext origin) {
      // The undirected graph is passed to Bfs as a plain GmGraph with the same flags as the
      // directed search.
      super(g, true, false, true, true, structureFactory, runtimeConfig);
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private oracle.pgx.config.RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private oracle.pgx.runtime.TaskContext getOrigin() {
      return origin;
    }

    @Override
    public void visitFw(int n) throws java.lang.InterruptedException {
      prevEdge.set(n, graph.getEdgeIdGetter().getEdgeId(getParentEdge(n)));
      prev.set(n, getParentVertex(n));
      dist.set(n, (double)getCurrentLevel());
    }

    @Override
    public boolean checkNavigator(int n, long nIdx) throws java.lang.InterruptedException {
      return true;
    }

    @Override
    public void visitRv(int n) throws java.lang.InterruptedException {
    }
  }

  @oracle.pgx.runtime.annotation.Procedure
  public void hop_dist_backwardUndirected0(oracle.pgx.runtime.GmGraphWithProperties graphWithProperties, @oracle.pgx.runtime.Node int root, @oracle.pgx.runtime.Node oracle.pgx.runtime.GmVertexTableWithProperties rootVertexTableProperties, @oracle.pgx.runtime.Node String distName, @oracle.pgx.runtime.Node String prevName, @oracle.pgx.runtime.Node String prevEdgeName) throws java.lang.InterruptedException {
    final oracle.pgx.runtime.UndirectedGmGraph graph = ((oracle.pgx.runtime.UndirectedGmGraph)graphWithProperties.getGraph());
    final oracle.pgx.runtime.GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
    final oracle.pgx.runtime.GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
    // Rejected before the try block, so cleanup() does not run for an unsorted graph.
    if (!(graph.isSemiSorted())) {
      throw new java.lang.IllegalArgumentException((("graph " + graph) + " is not semi-sorted"));
    }
    try {
      final oracle.pgx.runtime.GmVertexTableWithProperties rootVertexTable = rootVertexTableProperties;
      // The three properties are validated as in the directed variant. A size other than the
      // graph's vertex count raises IllegalArgumentException.
      final oracle.pgx.runtime.property.impl.DoubleProperty dist = ((oracle.pgx.runtime.property.impl.DoubleProperty)graphWithProperties.getVertexPropertyByName(distName));
      if (dist.size() != graph.numVertices()) {
        throw new java.lang.IllegalArgumentException((((((dist + " is not a valid ") + "node") + " property for ") + graph)));
      }
      final oracle.pgx.runtime.property.impl.NodeProperty prev = ((oracle.pgx.runtime.property.impl.NodeProperty)graphWithProperties.getVertexPropertyByName(prevName));
      if (prev.size() != graph.numVertices()) {
        throw new java.lang.IllegalArgumentException((((((prev + " is not a valid ") + "node") + " property for ") + graph)));
      }
      final oracle.pgx.runtime.property.impl.EdgeProperty prevEdge = ((oracle.pgx.runtime.property.impl.EdgeProperty)graphWithProperties.getVertexPropertyByName(prevEdgeName));
      if (prevEdge.size() != graph.numVertices()) {
        throw new java.lang.IllegalArgumentException((((((prevEdge + " is not a valid ") + "node") + " property for ") + graph)));
      }
      // An empty main vertex table ends the call with nothing written.
      if (vertexTable.numVertices() == 0) {
        return;
      }
      {
        final Hop_dist_backward.InitDistUndirected initDist = new Hop_dist_backward.InitDistUndirected(getRuntimeConfig(), getOrigin());
        initDist.graph = graph;
        initDist.graphWithProperties = graphWithProperties;
        initDist.vertexTable = vertexTable;
        initDist.edgeTable = edgeTable;
        initDist.dist = dist;
        initDist.from = 0;
        initDist.to = vertexTable.numVertices();
        oracle.pgx.runtime.Parallel.foreach(initDist);
      }
      // Written after the infinity pass has finished, so the root keeps 0.0.
      dist.set(root, 0.0);
      {
        final Hop_dist_backward.InitPrevUndirected initPrev = new Hop_dist_backward.InitPrevUndirected(getRuntimeConfig(), getOrigin());
        initPrev.graph = graph;
        initPrev.graphWithProperties = graphWithProperties;
        initPrev.vertexTable = vertexTable;
        initPrev.edgeTable = edgeTable;
        initPrev.prev = prev;
        initPrev.from = 0;
        initPrev.to = vertexTable.numVertices();
        oracle.pgx.runtime.Parallel.foreach(initPrev);
      }
      prev.set(root, -1);
      {
        final Hop_dist_backward.InitPrevEdgeUndirected initPrevEdge = new Hop_dist_backward.InitPrevEdgeUndirected(getRuntimeConfig(), getOrigin());
        initPrevEdge.graph = graph;
        initPrevEdge.graphWithProperties = graphWithProperties;
        initPrevEdge.vertexTable = vertexTable;
        initPrevEdge.edgeTable = edgeTable;
        initPrevEdge.prevEdge = prevEdge;
        initPrevEdge.from = 0;
        initPrevEdge.to = vertexTable.numVertices();
        oracle.pgx.runtime.Parallel.foreach(initPrevEdge);
      }
      // The root's parent edge uses the same mapped marker as every other vertex, so callers test
      // both with one value.
      prevEdge.set(root, graph.getEdgeIdGetter().getEdgeId(-1l));
      // The search is registered with addResource before use, so cleanup() can release it on any
      // exit.
      final Hop_dist_backward.ForwardBfsUndirected bfs = new Hop_dist_backward.ForwardBfsUndirected(graph, getDataStructureFactory(), getRuntimeConfig(), getOrigin());
      addResource(bfs);
      bfs.root = root;
      bfs.rootVertexTable = rootVertexTable;
      bfs.graph = graph;
      bfs.graphWithProperties = graphWithProperties;
      bfs.vertexTable = vertexTable;
      bfs.edgeTable = edgeTable;
      bfs.prevEdge = prevEdge;
      bfs.prev = prev;
      bfs.dist = dist;
      // prepare, doBfsForward and close run in this order. close() is skipped if the search
      // throws, and cleanup() covers that case.
      bfs.prepare(root);
      bfs.doBfsForward();
      bfs.close();
    } finally {
      cleanup();
    }
  }

  /**
   * Multi-table reset task for distances. One instance is reused for every vertex table, and the
   * driver overwrites distVertexTable, distName and the range before each table's pass. Indexes
   * are local to that table.
   */
  private final class InitDistHeterogeneous extends oracle.pgx.runtime.ThreadPool.ForEachInt {
    private final oracle.pgx.config.RuntimeConfig runtimeConfig;

    private final oracle.pgx.runtime.TaskContext origin;

    String distName;

    oracle.pgx.runtime.GmGraph graph;

    oracle.pgx.runtime.GmGraphWithProperties graphWithProperties;

    oracle.pgx.runtime.GmVertexTableWithProperties distVertexTable;

    oracle.pgx.runtime.property.GmSetProperty<String> distLabels;

    private InitDistHeterogeneous(oracle.pgx.config.RuntimeConfig runtimeConfig, oracle.pgx.runtime.TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private oracle.pgx.config.RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private oracle.pgx.runtime.TaskContext getOrigin() {
      return origin;
    }

    @oracle.pgx.runtime.parallel.LoopName("_foreach114")
    @Override
    public void doSegment(int distFrom, int distTo) throws java.lang.InterruptedException {
      // The distance property is looked up by name in the current table, once per subrange. Each
      // table therefore has to carry a property called distName of double type.
      final oracle.pgx.runtime.property.impl.DoubleProperty distProp = ((oracle.pgx.runtime.property.impl.DoubleProperty)distVertexTable.getPropertyByName(distName));
      for (int vertex = distFrom; vertex < distTo; vertex++) {
        distProp.set(vertex, java.lang.Double.POSITIVE_INFINITY);
      }
      Hop_dist_backward.checkCancellation(getOrigin());
    }
  }

  /**
   * Multi-table reset task for parent vertices. Each table's own prevName property is cleared,
   * with vertex indexes local to that table.
   */
  private final class InitPrevHeterogeneous extends oracle.pgx.runtime.ThreadPool.ForEachInt {
    private final oracle.pgx.config.RuntimeConfig runtimeConfig;

    private final oracle.pgx.runtime.TaskContext origin;

    String prevName;

    oracle.pgx.runtime.GmGraph graph;

    oracle.pgx.runtime.GmGraphWithProperties graphWithProperties;

    oracle.pgx.runtime.GmVertexTableWithProperties prevVertexTable;

    oracle.pgx.runtime.property.GmSetProperty<String> prevLabels;

    private InitPrevHeterogeneous(oracle.pgx.config.RuntimeConfig runtimeConfig, oracle.pgx.runtime.TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private oracle.pgx.config.RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private oracle.pgx.runtime.TaskContext getOrigin() {
      return origin;
    }

    @oracle.pgx.runtime.parallel.LoopName("_foreach115")
    @Override
    public void doSegment(int prevFrom, int prevTo) throws java.lang.InterruptedException {
      // The parent is written as a (table, index) pair. A null table with index -1 marks a vertex
      // with no parent.
      final oracle.pgx.runtime.property.impl.NodeProperty prevProp = ((oracle.pgx.runtime.property.impl.NodeProperty)prevVertexTable.getPropertyByName(prevName));
      for (int vertex = prevFrom; vertex < prevTo; vertex++) {
        ((oracle.pgx.runtime.property.impl.NodeProperty)prevVertexTable.getPropertyByName(prevName)).set(vertex, (oracle.pgx.runtime.GmVertexTableWithProperties)null, -1);
      }
      Hop_dist_backward.checkCancellation(getOrigin());
    }
  }

  /**
   * Multi-table reset task for parent edges. Each vertex's parent edge in the current table
   * becomes a null edge table with index -1.
   */
  private final class InitPrevEdgeHeterogeneous extends oracle.pgx.runtime.ThreadPool.ForEachInt {
    private final oracle.pgx.config.RuntimeConfig runtimeConfig;

    private final oracle.pgx.runtime.TaskContext origin;

    String prevEdgeName;

    oracle.pgx.runtime.GmGraph graph;

    oracle.pgx.runtime.GmGraphWithProperties graphWithProperties;

    oracle.pgx.runtime.GmVertexTableWithProperties prevEdgeVertexTable;

    oracle.pgx.runtime.property.GmSetProperty<String> prevEdgeLabels;

    private InitPrevEdgeHeterogeneous(oracle.pgx.config.RuntimeConfig runtimeConfig, oracle.pgx.runtime.TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private oracle.pgx.config.RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private oracle.pgx.runtime.TaskContext getOrigin() {
      return origin;
    }

    @oracle.pgx.runtime.parallel.LoopName("_foreach116")
    @Override
    public void doSegment(int prevEdgeFrom, int prevEdgeTo) throws java.lang.InterruptedException {
      // The range comes from the table's vertex count, so the edge loop variable actually steps
      // through vertex positions of prevEdgeVertexTable.
      final oracle.pgx.runtime.property.impl.EdgeProperty prevEdgeProp = ((oracle.pgx.runtime.property.impl.EdgeProperty)prevEdgeVertexTable.getPropertyByName(prevEdgeName));
      for (int edge = prevEdgeFrom; edge < prevEdgeTo; edge++) {
        ((oracle.pgx.runtime.property.impl.EdgeProperty)prevEdgeVertexTable.getPropertyByName(prevEdgeName)).set(edge, (oracle.pgx.runtime.GmEdgeTableWithProperties)null, -1l);
      }
      Hop_dist_backward.checkCancellation(getOrigin());
    }
  }

  /**
   * Search for multi-table graphs. Properties are held by name rather than as objects, because
   * each reached vertex may belong to a different table with its own copies. The three names must
   * be set before the search runs.
   */
  private final class ForwardBfsHeterogeneous extends oracle.pgx.runtime.bfs.Bfs {
    private final oracle.pgx.config.RuntimeConfig runtimeConfig;

    private final oracle.pgx.runtime.TaskContext origin;

    String distName;

    String prevName;

    String prevEdgeName;

    oracle.pgx.runtime.GmGraph graph;

    int root;

    oracle.pgx.runtime.GmVertexTableWithProperties rootVertexTable;

    oracle.pgx.runtime.GmGraphWithProperties graphWithProperties;

    private ForwardBfsHeterogeneous(oracle.pgx.runtime.GmGraph g, oracle.pgx.runtime.util.arrays.DataStructureFactory structureFactory, oracle.pgx.config.RuntimeConfig runtimeConfig, oracle.pgx.runtime.TaskContext origin) {
      // Same Bfs flags as the single-table searches. The multi-table hooks below receive the
      // vertex's table along with its index.
      super(g, true, false, true, true, structureFactory, runtimeConfig);
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private oracle.pgx.config.RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private oracle.pgx.runtime.TaskContext getOrigin() {
      return origin;
    }

    @Override
    public void visitFw(oracle.pgx.runtime.GmVertexTableWithProperties nVertexTable, int n) throws java.lang.InterruptedException {
      final oracle.pgx.runtime.property.impl.DoubleProperty nDist = ((oracle.pgx.runtime.property.impl.DoubleProperty)nVertexTable.getPropertyByName(distName));
      final oracle.pgx.runtime.property.impl.NodeProperty nPrev = ((oracle.pgx.runtime.property.impl.NodeProperty)nVertexTable.getPropertyByName(prevName));
      final oracle.pgx.runtime.property.impl.EdgeProperty nPrevEdge = ((oracle.pgx.runtime.property.impl.EdgeProperty)nVertexTable.getPropertyByName(prevEdgeName));
      ((oracle.pgx.runtime.property.impl.EdgeProperty)nVertexTable.getPropertyByName(prevEdgeName)).set(n, this.getParentEdgeTable(nVertexTable, n), getParentEdge(n));
      ((oracle.pgx.runtime.property.impl.NodeProperty)nVertexTable.getPropertyByName(prevName)).set(n, this.getParentVertexTable(nVertexTable, n), getParentVertex(n));
      nDist.set(n, (double)getCurrentLevel());
    }

    @Override
    public boolean checkNavigator(oracle.pgx.runtime.GmVertexTableWithProperties nVertexTable, int n, oracle.pgx.runtime.GmEdgeTableWithProperties nEdgeTable, long nIdx) throws java.lang.InterruptedException {
      return true;
    }

    @Override
    public void visitRv(oracle.pgx.runtime.GmVertexTableWithProperties nVertexTable, int n) throws java.lang.InterruptedException {
    }
  }

  @oracle.pgx.runtime.annotation.Procedure
  public void hop_dist_backwardHeterogeneous0(oracle.pgx.runtime.GmGraphWithProperties graphWithProperties, @oracle.pgx.runtime.Node int root, @oracle.pgx.runtime.Node oracle.pgx.runtime.GmVertexTableWithProperties rootVertexTable, @oracle.pgx.runtime.Node String distName, @oracle.pgx.runtime.Node String prevName, @oracle.pgx.runtime.Node String prevEdgeName) throws java.lang.InterruptedException {
    final oracle.pgx.runtime.GmGraph graph = graphWithProperties.getGraph();
    // Rejected before the try block, so cleanup() is skipped for this failure.
    if (!(graph.isSemiSorted())) {
      throw new java.lang.IllegalArgumentException((("graph " + graph) + " is not semi-sorted"));
    }
    try {
      // The graph-wide vertex count is a long here. When it is zero, no table has vertices and the
      // call returns after cleanup().
      if (graph.numVertices() == 0l) {
        return;
      }
      final Hop_dist_backward.InitDistHeterogeneous initDist = new Hop_dist_backward.InitDistHeterogeneous(getRuntimeConfig(), getOrigin());
      // One parallel pass per table, run one after another. Each pass covers indexes 0 to that
      // table's vertex count, so every vertex in every table starts at infinity before the root is
      // set.
      for (oracle.pgx.runtime.GmVertexTableWithProperties distVertexTable : graphWithProperties.getVertexTables()) {
        final oracle.pgx.runtime.property.GmSetProperty<String> distLabels = distVertexTable.getVertexLabels();
        initDist.distVertexTable = distVertexTable;
        initDist.distLabels = distLabels;
        initDist.from = 0;
        initDist.to = distVertexTable.numVertices();
        initDist.graph = graph;
        initDist.graphWithProperties = graphWithProperties;
        initDist.distName = distName;
        oracle.pgx.runtime.Parallel.foreach(initDist);
      }
      ((oracle.pgx.runtime.property.impl.DoubleProperty)rootVertexTable.getPropertyByName(distName)).set(root, 0.0);
      // Parent vertices are reset table by table after every distance pass has finished and the
      // root's distance is set.
      final Hop_dist_backward.InitPrevHeterogeneous initPrev = new Hop_dist_backward.InitPrevHeterogeneous(getRuntimeConfig(), getOrigin());
      for (oracle.pgx.runtime.GmVertexTableWithProperties prevVertexTable : graphWithProperties.getVertexTables()) {
        final oracle.pgx.runtime.property.GmSetProperty<String> prevLabels = prevVertexTable.getVertexLabels();
        initPrev.prevVertexTable = prevVertexTable;
        initPrev.prevLabels = prevLabels;
        initPrev.from = 0;
        initPrev.to = prevVertexTable.numVertices();
        initPrev.graph = graph;
        initPrev.graphWithProperties = graphWithProperties;
        initPrev.prevName = prevName;
        oracle.pgx.runtime.Parallel.foreach(initPrev);
      }
      ((oracle.pgx.runtime.property.impl.NodeProperty)rootVertexTable.getPropertyByName(prevName)).set(root, (oracle.pgx.runtime.GmVertexTableWithProperties)null,-1);
      // The parent-edge reset follows the same per-table pattern, after which the root's own
      // parent edge is set to the null-table, -1 marker.
      final Hop_dist_backward.InitPrevEdgeHeterogeneous initPrevEdge = new Hop_dist_backward.InitPrevEdgeHeterogeneous(getRuntimeConfig(), getOrigin());
      for (oracle.pgx.runtime.GmVertexTableWithProperties prevEdgeVertexTable : graphWithProperties.getVertexTables()) {
        final oracle.pgx.runtime.property.GmSetProperty<String> prevEdgeLabels = prevEdgeVertexTable.getVertexLabels();
        initPrevEdge.prevEdgeVertexTable = prevEdgeVertexTable;
        initPrevEdge.prevEdgeLabels = prevEdgeLabels;
        initPrevEdge.from = 0;
        initPrevEdge.to = prevEdgeVertexTable.numVertices();
        initPrevEdge.graph = graph;
        initPrevEdge.graphWithProperties = graphWithProperties;
        initPrevEdge.prevEdgeName = prevEdgeName;
        oracle.pgx.runtime.Parallel.foreach(initPrevEdge);
      }
      ((oracle.pgx.runtime.property.impl.EdgeProperty)rootVertexTable.getPropertyByName(prevEdgeName)).set(root, (oracle.pgx.runtime.GmEdgeTableWithProperties)null,-1l);
      // The search gets only names and the root. Per-table property objects are resolved during
      // each visit, and addResource lets cleanup() release the search if it throws.
      final Hop_dist_backward.ForwardBfsHeterogeneous bfs = new Hop_dist_backward.ForwardBfsHeterogeneous(graph, getDataStructureFactory(), getRuntimeConfig(), getOrigin());
      addResource(bfs);
      bfs.root = root;
      bfs.rootVertexTable = rootVertexTable;
      bfs.graph = graph;
      bfs.graphWithProperties = graphWithProperties;
      bfs.prevEdgeName = prevEdgeName;
      bfs.prevName = prevName;
      bfs.distName = distName;
      // The search starts from root. Its index is the one that was valid in rootVertexTable when
      // the root's values were written above.
      bfs.prepare(root);
      bfs.doBfsForward();
      bfs.close();
    } finally {
      cleanup();
    }
  }

  @java.lang.Override
  public boolean isOutArg(String procedureName, int argIndex) {
    // A null name would fail in the string switch, so it is rejected first with a message naming
    // the parameter.
    if (procedureName == null) {
      throw new java.lang.NullPointerException("procedureName must not be null");
    }
    switch(procedureName) {
      case "hop_dist_backward":
        switch(argIndex) {
          case 0:
            return false;
          case 1:
            return false;
          case 2:
            return true;
          case 3:
            return true;
          case 4:
            return true;
          default:
            throw new java.lang.IllegalArgumentException((((("invalid argument index " + argIndex) + " for procedure ") + procedureName)));
        }
      case "hop_dist_backwardDirected0":
        switch(argIndex) {
          case 0:
            return false;
          case 1:
            return false;
          case 2:
            return true;
          case 3:
            return true;
          case 4:
            return true;
          default:
            throw new java.lang.IllegalArgumentException((((("invalid argument index " + argIndex) + " for procedure ") + procedureName)));
        }
      case "hop_dist_backwardUndirected0":
        switch(argIndex) {
          case 0:
            return false;
          case 1:
            return false;
          case 2:
            return true;
          case 3:
            return true;
          case 4:
            return true;
          default:
            throw new java.lang.IllegalArgumentException((((("invalid argument index " + argIndex) + " for procedure ") + procedureName)));
        }
      case "hop_dist_backwardHeterogeneous0":
        switch(argIndex) {
          case 0:
            return false;
          case 1:
            return false;
          case 2:
            return true;
          case 3:
            return true;
          case 4:
            return true;
          default:
            throw new java.lang.IllegalArgumentException((((("invalid argument index " + argIndex) + " for procedure ") + procedureName)));
        }
      // Any procedure name not listed above is reported as unknown instead of returning a guess.
      default:
        throw new java.lang.IllegalArgumentException(("unknown procedure name: " + procedureName));
    }
  }
}
