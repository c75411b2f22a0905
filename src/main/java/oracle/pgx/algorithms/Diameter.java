/*
 * Computes the diameter or radius of a graph by running a breadth-first search from every vertex
 * and recording, for each source, the deepest level it reaches as that vertex's eccentricity. The
 * public entry point picks one of three procedures by graph kind. The directed and undirected
 * procedures split the sources into batches, run multi-source searches in parallel, and merge
 * per-thread minima and maxima into shared atomics. The heterogeneous procedure walks every vertex
 * table and searches from one source at a time with a single reused search object. Each procedure
 * treats a source that fails to reach every vertex as proof of disconnection: it stops launching
 * searches, fills the eccentricity property with MAX_VALUE and returns MAX_VALUE.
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
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.scalar.GmAtomicBoolean;
import oracle.pgx.runtime.scalar.GmAtomicInteger;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public final class Diameter extends App {

  public Diameter() {
    this(null);
  }

  public Diameter(TaskContext origin) {
    super(origin);
  }

  /**
   * Computes the diameter or radius of the graph, dispatching to the implementation for undirected,
   * heterogeneous or directed graphs.
   *
   * @param graphWithProperties input graph
   * @param diameterOn if true then diameter, else radius.
   * @param eccentricityName vertex property receiving the eccentricity of each vertex; set to MAX_VALUE
   *   for every vertex if the graph is disconnected.
   * @return diameter if diameterOn=true, radius if diameterOn=false, MAX_VALUE if the graph is disconnected
   */
  @ProxyProcedure
  public int diameter(GmGraphWithProperties graphWithProperties, boolean diameterOn, @Node String eccentricityName) throws InterruptedException {
    // The undirected test runs first, so an undirected graph takes the undirected path even if it
    // also reports itself as multitable.
    if (graphWithProperties.getGraph() instanceof UndirectedGmGraph) {
      return diameterUndirected0(graphWithProperties, diameterOn, eccentricityName);
    } else if (graphWithProperties.getGraph().isMultitable()) {
      return diameterHeterogeneous0(graphWithProperties, diameterOn, eccentricityName);
    } else {
      // Anything that is neither undirected nor multitable is treated as a directed single-table
      // graph.
      return diameterDirected0(graphWithProperties, diameterOn, eccentricityName);
    }
  }

  /**
   * Parallel body of the directed procedure: each loop index is one batch of consecutive source
   * vertices, and the fields are filled in by diameterDirected0 before the loop starts.
   */
  private final class DirectedBatchLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;

    private final TaskContext origin;

    /**
     * Shared by all worker threads; once any batch sets it, later batches on every thread skip
     * their search.
     */
    GmAtomicBoolean disconnected = new GmAtomicBoolean(false);
    /**
     * Vertex count of the main table; a source whose visited count is below it did not reach every
     * vertex.
     */
    long N = 0L;
    IntegerProperty eccentricity;
    GmGraph graph;
    int batchSize = 0;
    /**
     * Seeded by the caller (diameter with 0, radius with MAX_VALUE) and updated only at the end of
     * each segment through atomicMax and atomicMin.
     */
    GmAtomicInteger diameter = new GmAtomicInteger(0);
    GmAtomicInteger radius = new GmAtomicInteger(0);
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties batchVertexTable;


    private DirectedBatchLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;

      this.origin = origin;

      // Asks for a task length of one loop index, so work is handed out batch by batch.
      setTaskLen(1L);
    }


    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    @LoopName("_foreach123")
    public void doSegment(int start, int end) throws InterruptedException {
      // Thread-local accumulators indexed by batch slot, not by vertex; MIN_VALUE and MAX_VALUE
      // are neutral starting points for max and min.
      int[] diameterPrv = new int[batchSize];

      for (int i = 0; i < batchSize; i++) {
        diameterPrv[i] = Integer.MIN_VALUE;
      }

      int[] radiusPrv = new int[batchSize];

      for (int i = 0; i < batchSize; i++) {
        radiusPrv[i] = Integer.MAX_VALUE;
      }

      for (int batch = start; batch < end; batch++) {
        int batchStart = 0;
        // Batch b covers vertices from batchStart up to batchEnd exclusive; the last batch can be
        // shorter than batchSize, so every per-slot loop below stops at batchLength.
        batchStart = BatchBfs.getBatchStart(batch, batchSize);
        int batchEnd = 0;
        batchEnd = BatchBfs.getBatchEnd(batch, graph, batchSize);
        int batchLength = 0;
        batchLength = batchEnd - batchStart;

        for (int i = 0; i < batchLength; i++) {
          // Zeroed before the disconnection test, so a batch skipped after disconnection still
          // holds 0 until the init loop overwrites it with MAX_VALUE.
          eccentricity.set(batchStart + i, 0);
        }

        if (!disconnected.get()) {
          // Fresh arrays for each batch; slots at batchLength and beyond stay 0 and are never read
          // back.
          int[] visited = new int[batchSize];
          int[] maxLevel = new int[batchSize];

          for (int i = 0; i < batchLength; i++) {
            maxLevel[i] = 0;
          }

          for (int i = 0; i < batchLength; i++) {
            // Each source counts itself as visited, because visitFw skips the source vertex.
            visited[i] = 1;
          }

          // A new search object per batch; it is registered with the app as a resource and closed
          // as soon as the forward pass finishes.
          DirectedMsBfs bfs = new DirectedMsBfs(graph, batchSize, Diameter.this.getDataStructureFactory(), getRuntimeConfig());
          Diameter.this.addResource(bfs);

          bfs.batch = batch;

          bfs.batchVertexTable = batchVertexTable;

          bfs.batchEnd = batchEnd;

          bfs.visited = visited;

          bfs.maxLevel = maxLevel;

          bfs.batchStart = batchStart;

          // Seeds the batch's sources so all batchLength searches advance together in one forward
          // pass.
          bfs.prepare(batchStart, batchEnd);

          bfs.doBfsForward();
          bfs.close();

          for (int i = 0; i < batchLength; i++) {
            // After the pass, maxLevel[i] is the deepest level reached from source batchStart + i,
            // which is its eccentricity.
            eccentricity.set(batchStart + i, maxLevel[i]);
          }

          for (int i = 0; i < batchLength; i++) {
            // The radius is the smallest eccentricity and the diameter the largest, so each slot
            // keeps a running min and max across the batches this segment handles.
            radiusPrv[i] = Math.min(radiusPrv[i], maxLevel[i]);
          }

          for (int i = 0; i < batchLength; i++) {
            diameterPrv[i] = Math.max(diameterPrv[i], maxLevel[i]);
          }

          // a source that does not reach every vertex marks the graph as disconnected
          for (int i = 0; i < batchLength; i++) {
            // For example, with N = 5 a source that reaches three other vertices ends with visited
            // = 4, which is below 5, so the flag is set.
            if (visited[i] < N) {
              disconnected.set(true);
            }
          }
        }

        // Cancellation is checked once per batch, so a cancel takes effect after the current
        // batch's search completes.
        Diameter.checkCancellation(getOrigin());
      }

      for (int i = 0; i < batchSize; i++) {
        // Slots never filled, such as those past a short final batch, still hold MIN_VALUE or
        // MAX_VALUE and so leave the shared results unchanged.
        diameter.atomicMax(diameterPrv[i]);
      }

      for (int i = 0; i < batchSize; i++) {
        radius.atomicMin(radiusPrv[i]);
      }
    }
  }

  /**
   * Per-batch multi-source search for the directed path; it writes into the visited and maxLevel
   * arrays handed over by the batch loop, one slot per source.
   */
  private final class DirectedMsBfs extends BatchBfs {
    int batchStart = 0;
    int[] maxLevel;
    int[] visited;
    int batchEnd = 0;
    int batch;
    GmVertexTableWithProperties batchVertexTable;


    private DirectedMsBfs(GmGraph graph, int batchSize, DataStructureFactory structureFactory,
        RuntimeConfig runtimeConfig) {
      super(graph, batchSize, structureFactory, false, false, runtimeConfig);
    }

    @Override
    public final void visitFw(int v, int batchIndex, int level) throws InterruptedException {
      // the source vertex of this batch slot is already counted
      if (v != (batchStart + batchIndex)) {
        visited[batchIndex] = (visited[batchIndex] + 1);
        // level is the search depth at which v was reached from this slot's source, so the running
        // max gives the farthest distance.
        maxLevel[batchIndex] = Math.max(maxLevel[batchIndex], level);
      }
    }

    /**
     * Only the forward pass is used, so the reverse-pass visit does nothing.
     */
    @Override
    public final void visitRv(int v, int batchIndex, int level) throws InterruptedException {}

    @Override
    public final boolean checkNavigator(int v, long vIdx) throws InterruptedException {
      // Returning true lets the search expand every vertex it meets.
      return true;
    }
  }

  /**
   * Runs only when the graph is found disconnected, and overwrites the eccentricity of every
   * vertex in the main table.
   */
  private final class DirectedInitLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;

    private final TaskContext origin;

    IntegerProperty eccentricity;
    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties groupVertexTable;


    private DirectedInitLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;

      this.origin = origin;
    }


    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    @LoopName("_foreach135")
    public void doSegment(int start, int end) throws InterruptedException {
      for (int group = start; group < end; group++) {
        eccentricity.set(group, Integer.MAX_VALUE);
      }

      // Checked once per segment, after its vertices are written.
      Diameter.checkCancellation(getOrigin());
    }
  }

  /**
   * Diameter/radius computation for a directed graph. This works by doing a BFS from each vertex
   * in the graph.
   *
   * Since doing a BFS from each vertex is expensive, several optimization mechanisms are used:
   * <ul>
   *   <li>Parallelizing across multiple cores.</li>
   *   <li>Batching BFSs. Instead of doing one BFS at a time, a batch of BFSs is performed simultaneously.</li>
   * </ul>
   *
   * @param graphWithProperties input graph
   * @param diameterOn diameter [ if true ] or radius
   * @param eccentricityName vertex property receiving the eccentricity of each vertex; set to MAX_VALUE
   *   for every vertex if the graph is disconnected.
   * @return diameter if diameterOn=True, radius if diameterOn=False, MAX_VALUE if the graph is disconnected
   */
  @Procedure
  public int diameterDirected0(GmGraphWithProperties graphWithProperties, boolean diameterOn,
      @Node String eccentricityName) throws InterruptedException {
    GmGraph graph = graphWithProperties.getGraph();
    GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
    GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();

    // This check runs before the try block, so cleanup is not run when it throws.
    if (!graph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
    }

    try {
      // The named property must be an integer vertex property; the cast fails for any other type.
      IntegerProperty eccentricity = (IntegerProperty) graphWithProperties.getVertexPropertyByName(eccentricityName);

      // One eccentricity slot per vertex is needed because the batch loops index the property by
      // vertex number.
      if (eccentricity.size() != graph.numVertices()) {
        throw new IllegalArgumentException(eccentricity + " is not a valid " + "node" + " property for " + graph);
      }

      int diameter = 0;
      int radius = 0;
      long N = 0L;
      boolean disconnected = false;
      disconnected = false;
      N = vertexTable.numVertices();
      radius = Integer.MAX_VALUE;
      diameter = 0;
      int batchSize = 0;
      // The batch size comes from the graph and runtime configuration and also sizes the per-slot
      // arrays in the loop.
      batchSize = BatchBfs.getBatchSize(graph, 0L, 0L, getRuntimeConfig());
      DirectedBatchLoop batchLoop = new DirectedBatchLoop(getRuntimeConfig(), getOrigin());
      // Starting radius at MAX_VALUE and diameter at 0 lets the atomic min and max take the first
      // real eccentricities.
      batchLoop.radius.set(radius);
      batchLoop.diameter.set(diameter);
      batchLoop.batchSize = batchSize;
      batchLoop.graph = graph;
      batchLoop.graphWithProperties = graphWithProperties;
      batchLoop.vertexTable = vertexTable;
      batchLoop.edgeTable = edgeTable;
      batchLoop.eccentricity = eccentricity;
      batchLoop.N = N;
      batchLoop.disconnected.set(disconnected);
      batchLoop.from = 0;
      // The loop runs over batch indices, not vertex indices.
      batchLoop.to = BatchBfs.getNumberOfBatches(graph, batchSize);
      Parallel.foreach(batchLoop);
      // The merged results are read only after the parallel loop has finished.
      radius = batchLoop.radius.get();
      diameter = batchLoop.diameter.get();
      disconnected = batchLoop.disconnected.get();

      DirectedInitLoop initLoop = new DirectedInitLoop(getRuntimeConfig(), getOrigin());

      // Any single unreachable vertex makes the whole result MAX_VALUE, even though some
      // eccentricities were already computed.
      if (disconnected) {
        initLoop.graph = graph;
        initLoop.graphWithProperties = graphWithProperties;
        initLoop.vertexTable = vertexTable;
        initLoop.edgeTable = edgeTable;
        initLoop.eccentricity = eccentricity;
        initLoop.from = 0;
        initLoop.to = vertexTable.numVertices();
        Parallel.foreach(initLoop);
        return Integer.MAX_VALUE;
      } else {
        if (!diameterOn) {
          return radius;
        } else {
          return diameter;
        }
      }
    } finally {
      // Runs on success, on the disconnected return and on any exception thrown inside the try.
      this.cleanup();
    }
  }

  /**
   * Undirected counterpart of the directed batch loop, holding an undirected graph handle so the
   * search follows edges as undirected.
   */
  private final class UndirectedBatchLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;

    private final TaskContext origin;

    GmAtomicBoolean disconnected = new GmAtomicBoolean(false);
    long N = 0L;
    IntegerProperty eccentricity;
    UndirectedGmGraph graph;
    int batchSize = 0;
    GmAtomicInteger diameter = new GmAtomicInteger(0);
    GmAtomicInteger radius = new GmAtomicInteger(0);
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties batchVertexTable;


    private UndirectedBatchLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;

      this.origin = origin;

      setTaskLen(1L);
    }


    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    @LoopName("_foreach136")
    public void doSegment(int start, int end) throws InterruptedException {
      // Per-thread slot maxima start at MIN_VALUE so any real level replaces them.
      int[] diameterPrv = new int[batchSize];

      for (int i = 0; i < batchSize; i++) {
        diameterPrv[i] = Integer.MIN_VALUE;
      }

      int[] radiusPrv = new int[batchSize];

      for (int i = 0; i < batchSize; i++) {
        radiusPrv[i] = Integer.MAX_VALUE;
      }

      for (int batch = start; batch < end; batch++) {
        int batchStart = 0;
        batchStart = BatchBfs.getBatchStart(batch, batchSize);
        int batchEnd = 0;
        batchEnd = BatchBfs.getBatchEnd(batch, graph, batchSize);
        int batchLength = 0;
        batchLength = batchEnd - batchStart;

        for (int i = 0; i < batchLength; i++) {
          eccentricity.set(batchStart + i, 0);
        }

        // Once another thread has marked the graph disconnected, this batch launches no search.
        if (!disconnected.get()) {
          int[] visited = new int[batchSize];
          int[] maxLevel = new int[batchSize];

          for (int i = 0; i < batchLength; i++) {
            maxLevel[i] = 0;
          }

          for (int i = 0; i < batchLength; i++) {
            // Starting at 1 accounts for the source, which visitFw does not count.
            visited[i] = 1;
          }

          // Built per batch on the undirected graph, then registered and closed like the directed
          // version.
          UndirectedMsBfs bfs = new UndirectedMsBfs(graph, batchSize, Diameter.this.getDataStructureFactory(), getRuntimeConfig());
          Diameter.this.addResource(bfs);

          bfs.batch = batch;

          bfs.batchVertexTable = batchVertexTable;

          bfs.batchEnd = batchEnd;

          bfs.visited = visited;

          bfs.maxLevel = maxLevel;

          bfs.batchStart = batchStart;

          bfs.prepare(batchStart, batchEnd);

          bfs.doBfsForward();
          bfs.close();

          for (int i = 0; i < batchLength; i++) {
            eccentricity.set(batchStart + i, maxLevel[i]);
          }

          for (int i = 0; i < batchLength; i++) {
            radiusPrv[i] = Math.min(radiusPrv[i], maxLevel[i]);
          }

          for (int i = 0; i < batchLength; i++) {
            diameterPrv[i] = Math.max(diameterPrv[i], maxLevel[i]);
          }

          // a source that does not reach every vertex marks the graph as disconnected
          for (int i = 0; i < batchLength; i++) {
            // For example, in a graph of two separate edges, N = 4 and each source visits 2
            // vertices, so the first batch sets the flag.
            if (visited[i] < N) {
              disconnected.set(true);
            }
          }
        }

        Diameter.checkCancellation(getOrigin());
      }

      // Merging once per segment keeps atomic updates down to 2 * batchSize per thread segment
      // rather than one per source.
      for (int i = 0; i < batchSize; i++) {
        diameter.atomicMax(diameterPrv[i]);
      }

      for (int i = 0; i < batchSize; i++) {
        radius.atomicMin(radiusPrv[i]);
      }
    }
  }

  /**
   * Multi-source search for the undirected path; it differs from the directed one only in the
   * graph instance it is given.
   */
  private final class UndirectedMsBfs extends BatchBfs {
    int batchStart = 0;
    int[] maxLevel;
    int[] visited;
    int batchEnd = 0;
    int batch;
    GmVertexTableWithProperties batchVertexTable;


    private UndirectedMsBfs(GmGraph graph, int batchSize, DataStructureFactory structureFactory,
        RuntimeConfig runtimeConfig) {
      super(graph, batchSize, structureFactory, false, false, runtimeConfig);
    }

    @Override
    public final void visitFw(int v, int batchIndex, int level) throws InterruptedException {
      // the source vertex of this batch slot is already counted
      if (v != (batchStart + batchIndex)) {
        // Counts each non-source vertex reached from this slot's source; the count only measures
        // reachability.
        visited[batchIndex] = (visited[batchIndex] + 1);
        maxLevel[batchIndex] = Math.max(maxLevel[batchIndex], level);
      }
    }

    @Override
    public final void visitRv(int v, int batchIndex, int level) throws InterruptedException {}

    @Override
    public final boolean checkNavigator(int v, long vIdx) throws InterruptedException {
      return true;
    }
  }

  /**
   * Fills every eccentricity with MAX_VALUE when the undirected graph turns out disconnected.
   */
  private final class UndirectedInitLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;

    private final TaskContext origin;

    IntegerProperty eccentricity;
    UndirectedGmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties groupVertexTable;


    private UndirectedInitLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;

      this.origin = origin;
    }


    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    @LoopName("_foreach148")
    public void doSegment(int start, int end) throws InterruptedException {
      for (int group = start; group < end; group++) {
        // MAX_VALUE marks every eccentricity as undefined, matching the value returned to the
        // caller.
        eccentricity.set(group, Integer.MAX_VALUE);
      }

      Diameter.checkCancellation(getOrigin());
    }
  }

  /**
   * Diameter/radius computation for a undirected graph. This works by doing a BFS from each vertex
   * in the graph.
   *
   * Since doing a BFS from each vertex is expensive, several optimization mechanisms are used:
   * <ul>
   *   <li>Parallelizing across multiple cores.</li>
   *   <li>Batching BFSs. Instead of doing one BFS at a time, a batch of BFSs is performed simultaneously.</li>
   * </ul>
   *
   * @param graphWithProperties input graph
   * @param diameterOn diameter [ if true ] or radius
   * @param eccentricityName vertex property receiving the eccentricity of each vertex; set to MAX_VALUE
   *   for every vertex if the graph is disconnected.
   * @return diameter if diameterOn=True, radius if diameterOn=False, MAX_VALUE if the graph is disconnected
   */
  @Procedure
  public int diameterUndirected0(GmGraphWithProperties graphWithProperties, boolean diameterOn,
      @Node String eccentricityName) throws InterruptedException {
    // The dispatcher only calls this after checking the graph type; a direct call with a directed
    // graph fails this cast.
    UndirectedGmGraph graph = (UndirectedGmGraph) graphWithProperties.getGraph();
    GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
    GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();

    // Thrown before the try, so cleanup is skipped for this case.
    if (!graph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
    }

    try {
      IntegerProperty eccentricity = (IntegerProperty) graphWithProperties.getVertexPropertyByName(eccentricityName);

      if (eccentricity.size() != graph.numVertices()) {
        throw new IllegalArgumentException(eccentricity + " is not a valid " + "node" + " property for " + graph);
      }

      int diameter = 0;
      int radius = 0;
      long N = 0L;
      boolean disconnected = false;
      disconnected = false;
      N = vertexTable.numVertices();
      radius = Integer.MAX_VALUE;
      diameter = 0;
      int batchSize = 0;
      // Same batch sizing as the directed path, here computed on the undirected graph.
      batchSize = BatchBfs.getBatchSize(graph, 0L, 0L, getRuntimeConfig());
      UndirectedBatchLoop batchLoop = new UndirectedBatchLoop(getRuntimeConfig(), getOrigin());
      batchLoop.radius.set(radius);
      batchLoop.diameter.set(diameter);
      batchLoop.batchSize = batchSize;
      batchLoop.graph = graph;
      batchLoop.graphWithProperties = graphWithProperties;
      batchLoop.vertexTable = vertexTable;
      batchLoop.edgeTable = edgeTable;
      batchLoop.eccentricity = eccentricity;
      batchLoop.N = N;
      batchLoop.disconnected.set(disconnected);
      batchLoop.from = 0;
      batchLoop.to = BatchBfs.getNumberOfBatches(graph, batchSize);
      // Results are read only after this parallel loop has finished.
      Parallel.foreach(batchLoop);
      radius = batchLoop.radius.get();
      diameter = batchLoop.diameter.get();
      disconnected = batchLoop.disconnected.get();

      UndirectedInitLoop initLoop = new UndirectedInitLoop(getRuntimeConfig(), getOrigin());

      // Disconnection overrides diameterOn; the caller gets MAX_VALUE either way.
      if (disconnected) {
        initLoop.graph = graph;
        initLoop.graphWithProperties = graphWithProperties;
        initLoop.vertexTable = vertexTable;
        initLoop.edgeTable = edgeTable;
        initLoop.eccentricity = eccentricity;
        initLoop.from = 0;
        initLoop.to = vertexTable.numVertices();
        Parallel.foreach(initLoop);
        return Integer.MAX_VALUE;
      } else {
        if (!diameterOn) {
          return radius;
        } else {
          return diameter;
        }
      }
    } finally {
      // Releases the app's resources, including the search objects registered in the batch loop.
      this.cleanup();
    }
  }

  /**
   * Zeroes the named eccentricity property of one vertex table; the caller reruns it once per
   * table with new fields.
   */
  private final class HeterogeneousClearLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;

    private final TaskContext origin;

    String eccentricityName;
    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties groupVertexTable;
    GmSetProperty<String> groupLabels;


    private HeterogeneousClearLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;

      this.origin = origin;
    }


    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    @LoopName("_foreach149")
    public void doSegment(int start, int end) throws InterruptedException {
      // The property is looked up by name in each table, so every vertex table must hold an
      // integer property under eccentricityName.
      IntegerProperty groupEccentricity = (IntegerProperty) groupVertexTable.getPropertyByName(eccentricityName);

      for (int group = start; group < end; group++) {
        // Each vertex gets a defined 0 before any search, so vertices skipped after disconnection
        // still hold a value.
        groupEccentricity.set(group, 0);
      }

      Diameter.checkCancellation(getOrigin());
    }
  }

  /**
   * Single-source search across all vertex tables, reused for every source; visited and maxLevel
   * are reset by the caller before each run.
   */
  private final class HeterogeneousBfs extends Bfs {
    private final RuntimeConfig runtimeConfig;

    private final TaskContext origin;

    GmGraph graph;
    /**
     * Index of the current source within sourceVertexTable.
     */
    int s;
    GmVertexTableWithProperties sourceVertexTable;
    /**
     * Atomic holders read back by the caller after doBfsForward returns.
     */
    GmAtomicInteger maxLevel = new GmAtomicInteger(0);
    GmAtomicInteger visited = new GmAtomicInteger(0);
    GmGraphWithProperties graphWithProperties;


    private HeterogeneousBfs(GmGraph graph, DataStructureFactory structureFactory,
        RuntimeConfig runtimeConfig, TaskContext origin) {
      super(graph, false, false, false, false, structureFactory, runtimeConfig);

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
    public void visitFw(final GmVertexTableWithProperties vertexTable, int v) throws InterruptedException {
      // the source vertex is already counted
      if (Diameter.compare(graphWithProperties, vertexTable, v, sourceVertexTable, s) != 0) {
        // The read-then-write on the two atomics is not atomic by itself; the lock makes each
        // increment and max update a single step when visits run concurrently.
        synchronized (this) {
          visited.set((visited.get() + 1));
          // getCurrentLevel is the depth of the frontier now being visited, so the max gives the
          // source's eccentricity.
          maxLevel.set(Math.max(maxLevel.get(), getCurrentLevel()));
        }
      }
    }

    @Override
    public void visitRv(final GmVertexTableWithProperties vertexTable, int v) throws InterruptedException {}

    /**
     * Returning true lets every vertex and edge be traversed.
     */
    @Override
    public boolean checkNavigator(GmVertexTableWithProperties vertexTable, int v,
        final GmEdgeTableWithProperties edgeTable, long vIdx) throws InterruptedException {
      return true;
    }
  }

  /**
   * Used only after disconnection, rerun per vertex table to put MAX_VALUE into its eccentricity
   * property.
   */
  private final class HeterogeneousInitLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;

    private final TaskContext origin;

    String eccentricityName;
    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties groupVertexTable;
    GmSetProperty<String> groupLabels;


    private HeterogeneousInitLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;

      this.origin = origin;
    }


    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    @LoopName("_foreach151")
    public void doSegment(int start, int end) throws InterruptedException {
      IntegerProperty groupEccentricity = (IntegerProperty) groupVertexTable.getPropertyByName(eccentricityName);

      for (int group = start; group < end; group++) {
        // Every vertex of the table gets MAX_VALUE, including those whose eccentricity was already
        // computed.
        groupEccentricity.set(group, Integer.MAX_VALUE);
      }

      Diameter.checkCancellation(getOrigin());
    }
  }

  /**
   * Diameter/radius computation for a heterogeneous graph. This works by doing a BFS from each vertex
   * in the graph, one source at a time, until a source is found that does not reach every vertex.
   *
   * @param graphWithProperties input graph
   * @param diameterOn diameter [ if true ] or radius
   * @param eccentricityName vertex property receiving the eccentricity of each vertex; set to MAX_VALUE
   *   for every vertex if the graph is disconnected.
   * @return diameter if diameterOn=True, radius if diameterOn=False, MAX_VALUE if the graph is disconnected
   */
  @Procedure
  public int diameterHeterogeneous0(GmGraphWithProperties graphWithProperties, boolean diameterOn,
      @Node String eccentricityName) throws InterruptedException {
    GmGraph graph = graphWithProperties.getGraph();

    // Checked before the try, so cleanup does not run if this throws.
    if (!graph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
    }

    try {
      int diameter = 0;
      int radius = 0;
      long N = 0L;
      boolean disconnected = false;
      disconnected = false;
      // Counts vertices across the whole graph, because a search here can reach vertices in any
      // table.
      N = graph.numVertices();
      radius = Integer.MAX_VALUE;
      diameter = 0;

      HeterogeneousClearLoop clearLoop = new HeterogeneousClearLoop(getRuntimeConfig(), getOrigin());

      // Each table is cleared in its own parallel loop, one after another, reusing a single loop
      // object.
      for (GmVertexTableWithProperties groupVertexTable : graphWithProperties.getVertexTables()) {
        GmSetProperty<String> groupLabels = groupVertexTable.getVertexLabels();
        clearLoop.groupVertexTable = groupVertexTable;
        clearLoop.groupLabels = groupLabels;
        clearLoop.from = 0;
        clearLoop.to = groupVertexTable.numVertices();
        clearLoop.graph = graph;
        clearLoop.graphWithProperties = graphWithProperties;
        clearLoop.eccentricityName = eccentricityName;
        Parallel.foreach(clearLoop);
      }

      // One search object serves every source; registering it lets cleanup release it if an
      // exception escapes before close.
      HeterogeneousBfs bfs = new HeterogeneousBfs(graph, this.getDataStructureFactory(), getRuntimeConfig(), getOrigin());
      this.addResource(bfs);
      for (GmVertexTableWithProperties sourceVertexTable : graphWithProperties.getVertexTables()) {
        // Each source table supplies its own eccentricity property, looked up once for all of its
        // vertices.
        IntegerProperty sourceEccentricity = (IntegerProperty) sourceVertexTable.getPropertyByName(eccentricityName);

        for (int s = 0; s < sourceVertexTable.numVertices(); s++) {
          // The sources are still iterated after disconnection, but each one does nothing.
          if (!disconnected) {
            int visited = 0;
            int maxLevel = 0;
            maxLevel = 0;
            visited = 1;
            // Resetting both counters is needed because the search object keeps them from the
            // previous source.
            bfs.visited.set(visited);
            bfs.maxLevel.set(maxLevel);

            bfs.s = s;
            bfs.sourceVertexTable = sourceVertexTable;
            bfs.graph = graph;
            bfs.graphWithProperties = graphWithProperties;

            // prepare re-seeds the reused search with the new source before each forward pass.
            bfs.prepare(s);

            bfs.doBfsForward();

            visited = bfs.visited.get();
            maxLevel = bfs.maxLevel.get();
            // The eccentricity is written into the source's own table at index s.
            sourceEccentricity.set(s, maxLevel);

            radius = Math.min(radius, maxLevel);

            diameter = Math.max(diameter, maxLevel);

            // Plain assignment is enough because once it turns true no further source runs; for
            // example, with N = 6 a source reaching 4 others gives visited = 5, so the flag is
            // set.
            disconnected = visited < N;
          }
        }
      }

      // Closed after all tables, since the same object served every source.
      bfs.close();

      HeterogeneousInitLoop initLoop = new HeterogeneousInitLoop(getRuntimeConfig(), getOrigin());

      // Each table is overwritten in turn with MAX_VALUE by the reused init loop.
      if (disconnected) {
        for (GmVertexTableWithProperties groupVertexTable : graphWithProperties.getVertexTables()) {
          GmSetProperty<String> groupLabels = groupVertexTable.getVertexLabels();
          initLoop.groupVertexTable = groupVertexTable;
          initLoop.groupLabels = groupLabels;
          initLoop.from = 0;
          initLoop.to = groupVertexTable.numVertices();
          initLoop.graph = graph;
          initLoop.graphWithProperties = graphWithProperties;
          initLoop.eccentricityName = eccentricityName;
          Parallel.foreach(initLoop);
        }

        return Integer.MAX_VALUE;
      } else {
        if (!diameterOn) {
          return radius;
        } else {
          return diameter;
        }
      }
    } finally {
      this.cleanup();
    }
  }

  /**
   * Reports which arguments of each procedure are output arguments; indices 0, 1 and 2 refer to
   * the graph, the diameterOn flag and the eccentricity property name.
   */
  public boolean isOutArg(String procedureName, int argIndex) {
    // A null name is rejected before the switch, which would otherwise throw on it.
    if (procedureName == null) {
      throw new NullPointerException("procedureName must not be null");
    } else {
      switch (procedureName) {
        case "diameter":
          switch (argIndex) {
            case 0:
              return false;

            case 1:
              return false;

            case 2:
              // Only the eccentricity property is written by the procedures, so index 2 alone is
              // an output for all four names.
              return true;

            default:
              throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
          }

        case "diameterDirected0":
          switch (argIndex) {
            case 0:
              return false;

            case 1:
              return false;

            case 2:
              return true;

            default:
              throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
          }

        case "diameterUndirected0":
          switch (argIndex) {
            case 0:
              return false;

            case 1:
              return false;

            case 2:
              return true;

            default:
              throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
          }

        case "diameterHeterogeneous0":
          switch (argIndex) {
            case 0:
              return false;

            case 1:
              return false;

            case 2:
              return true;

            default:
              throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
          }

        default:
          // Names other than the four procedures of this class are rejected.
          throw new IllegalArgumentException("unknown procedure name: " + procedureName);
      }
    }
  }
}
