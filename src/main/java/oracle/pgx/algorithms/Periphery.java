/*
 * Finds the vertices of a graph whose eccentricity equals the diameter (the periphery) or the
 * radius (the center) and adds them to a caller-supplied VertexSet. The dispatcher picks an
 * undirected, a directed or a heterogeneous variant. The directed and undirected variants first
 * run batched breadth-first searches in parallel, each BFS starting from every vertex of one
 * batch. They record each source's deepest level as its eccentricity and fold those levels into
 * shared radius, diameter and disconnected flags. A second parallel pass then fills the result
 * set: every vertex if the search found the graph disconnected, otherwise only the vertices whose
 * eccentricity matches the chosen extreme.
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
import oracle.pgx.runtime.bfs.BatchBfs;
import oracle.pgx.runtime.collection.set.VertexSet;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.scalar.GmAtomicBoolean;
import oracle.pgx.runtime.scalar.GmAtomicInteger;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public final class Periphery extends App {
  /**
   * Passes a null origin; the origin is the TaskContext that each loop later hands to
   * checkCancellation.
   */
  public Periphery() {
    this(null);
  }

  public Periphery(TaskContext origin) {
    super(origin);
  }

  /**
   * Collects the periphery (or, with {@code peripheryOn} false, the center) of the graph,
   * dispatching to the variant matching the graph kind.
   */
  @ProxyProcedure
  public void periphery(final GmGraphWithProperties graphWithProperties, final boolean peripheryOn,
      final VertexSet periphery) throws InterruptedException {
    // The undirected test comes first, so an undirected graph takes the undirected path even if it
    // is also multitable.
    if (graphWithProperties.getGraph() instanceof UndirectedGmGraph) {
      peripheryUndirected0(graphWithProperties, peripheryOn, periphery);
    } else if (graphWithProperties.getGraph().isMultitable()) {
      peripheryHeterogeneous0(graphWithProperties, peripheryOn, periphery);
    } else {
      peripheryDirected0(graphWithProperties, peripheryOn, periphery);
    }
  }

  /**
   * One parallel task over batch indices: for each batch it runs a directed BFS from every source
   * vertex in the batch and publishes eccentricities, a radius, a diameter and a disconnected flag
   * that the procedure reads after Parallel.foreach returns.
   */
  private final class DirectedBatchLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    /**
     * Shared across all tasks; once any source reaches fewer than N vertices it is set and stays
     * true, and later batches skip their BFS.
     */
    GmAtomicBoolean disconnected = new GmAtomicBoolean(false);
    /**
     * Vertex count of the main table, compared against each source's visit count to detect
     * unreachable vertices.
     */
    int N = 0;
    IntegerProperty eccentricity;
    GmGraph graph;
    int batchSize = 0;
    /**
     * Shared results merged with atomicMax/atomicMin at the end of each segment; the procedure
     * seeds diameter with 0 and radius with Integer.MAX_VALUE before the loop starts.
     */
    GmAtomicInteger diameter = new GmAtomicInteger(0);
    GmAtomicInteger radius = new GmAtomicInteger(0);
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties mergedVertexTable;

    private DirectedBatchLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
      // The loop's from/to range counts batch indices, so a task length of 1 here means one batch
      // index.
      this.setTaskLen(1L);
    }

    private RuntimeConfig getRuntimeConfig() {
      return this.runtimeConfig;
    }

    private TaskContext getOrigin() {
      return this.origin;
    }

    @LoopName("_foreach152")
    public void doSegment(int __from, int __to) throws InterruptedException {
      // Per-slot accumulators let a task fold many batches locally and touch the shared atomics
      // only once per slot at the end; MIN_VALUE and MAX_VALUE are the neutral starting values for
      // max and min.
      int[] diameterLocal = new int[this.batchSize];
      for (int i = 0; i < this.batchSize; i++) {
        diameterLocal[i] = Integer.MIN_VALUE;
      }
      int[] radiusLocal = new int[this.batchSize];
      for (int i = 0; i < this.batchSize; i++) {
        radiusLocal[i] = Integer.MAX_VALUE;
      }
      // batchIndex152 selects a contiguous vertex range [batchStart152, batchEnd152) whose length
      // is at most batchSize; the last batch may be shorter.
      for (int batchIndex152 = __from; batchIndex152 < __to; batchIndex152++) {
        int batchStart152 = 0;
        batchStart152 = BatchBfs.getBatchStart(batchIndex152, this.batchSize);
        int batchEnd152 = 0;
        batchEnd152 = BatchBfs.getBatchEnd(batchIndex152, this.graph, this.batchSize);
        int batchLength152 = 0;
        batchLength152 = batchEnd152 - batchStart152;
        // Zeroing first gives every vertex of the batch a defined eccentricity even when the BFS
        // below is skipped because the graph is already known to be disconnected.
        for (int i = 0; i < batchLength152; i++) {
          this.eccentricity.set(batchStart152 + i, 0);
        }
        // This flag may change while the batch is running; a batch that started before another
        // task set it still runs to completion.
        if (!this.disconnected.get()) {
          // visited152 starts at 1 so each source counts itself; visitFw adds one for every other
          // vertex reached, making the final count comparable with N.
          int[] visited152 = new int[this.batchSize];
          int[] maxLevel152 = new int[this.batchSize];
          for (int i = 0; i < batchLength152; i++) {
            maxLevel152[i] = 0;
          }
          for (int i = 0; i < batchLength152; i++) {
            visited152[i] = 1;
          }
          // A fresh BFS object per batch carries that batch's bounds and output arrays;
          // registering it with addResource ties its lifetime to the procedure's cleanup.
          DirectedBatchBfs batchBfs152 = new DirectedBatchBfs(this.graph, this.batchSize,
              Periphery.this.getDataStructureFactory(), this.getRuntimeConfig());
          Periphery.this.addResource(batchBfs152);
          batchBfs152.batchIndex = batchIndex152;
          batchBfs152.mergedVertexTable = this.mergedVertexTable;
          batchBfs152.batchEnd = batchEnd152;
          batchBfs152.visited = visited152;
          batchBfs152.maxLevel = maxLevel152;
          batchBfs152.batchStart = batchStart152;
          batchBfs152.prepare(batchStart152, batchEnd152);
          // Runs the forward search only; visitFw fills visited152 and maxLevel152 for slot i,
          // which corresponds to source vertex batchStart152 + i.
          batchBfs152.doBfsForward();
          // end of BFS
          batchBfs152.close();
          // The deepest level a source reached becomes its eccentricity; for example, a source
          // that reaches two vertices at levels 1 and 2 stores 2.
          for (int i = 0; i < batchLength152; i++) {
            this.eccentricity.set(batchStart152 + i, maxLevel152[i]);
          }
          for (int i = 0; i < batchLength152; i++) {
            // Each slot keeps the smallest and largest eccentricity of the sources that used that
            // slot across all batches of this segment.
            radiusLocal[i] = Math.min(radiusLocal[i], maxLevel152[i]);
          }
          for (int i = 0; i < batchLength152; i++) {
            diameterLocal[i] = Math.max(diameterLocal[i], maxLevel152[i]);
          }
          // A source that reached fewer than N vertices, counting itself, makes the graph
          // disconnected; with N = 5 and a source that saw 3 vertices, the flag becomes true.
          for (int i = 0; i < batchLength152; i++) {
            this.disconnected.atomicOr(visited152[i] < this.N);
          }
        }
        // Checked once per batch, so a cancelled job stops between batches rather than inside a
        // BFS.
        Periphery.checkCancellation(this.getOrigin());
      }
      // All batchSize slots are merged, including any that never ran; their MIN_VALUE and
      // MAX_VALUE starting values leave the shared results unchanged.
      for (int i = 0; i < this.batchSize; i++) {
        this.diameter.atomicMax(diameterLocal[i]);
      }
      for (int i = 0; i < this.batchSize; i++) {
        this.radius.atomicMin(radiusLocal[i]);
      }
    }
  }

  /**
   * BatchBfs callbacks for the directed variant: each forward visit updates the counters of the
   * source in slot i, and the reverse callback and edge filter do nothing special.
   */
  private final class DirectedBatchBfs extends BatchBfs {
    /**
     * batchStart maps slot i back to its source vertex id (batchStart + i); the array fields are
     * the loop's per-batch outputs, written in place.
     */
    int batchStart = 0;
    int[] maxLevel;
    int[] visited;
    int batchEnd = 0;
    int batchIndex;
    GmVertexTableWithProperties mergedVertexTable;

    private DirectedBatchBfs(final GmGraph graph, final int batchSize,
        final DataStructureFactory structureFactory, final RuntimeConfig runtimeConfig) {
      super(graph, batchSize, structureFactory, false, false, runtimeConfig);
    }

    @Override
    public final void visitFw(int s2, int i, int level) throws InterruptedException {
      // Skips the visit of a source to itself, which is already counted by the initial value 1 in
      // visited.
      if (s2 != this.batchStart + i) {
        this.visited[i] = this.visited[i] + 1;
        this.maxLevel[i] = Math.max(this.maxLevel[i], level);
      }
    }

    @Override
    public final void visitRv(int s2, int i, int level) throws InterruptedException {
    }

    @Override
    public final boolean checkNavigator(int nbr, long eIdx) throws InterruptedException {
      return true;
    }
  }

  /**
   * Used only when the graph is disconnected: it adds every vertex id in its range to the result,
   * whatever peripheryOn asked for.
   */
  private final class DirectedFillLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    VertexSet periphery;
    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;

    private DirectedFillLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return this.runtimeConfig;
    }

    private TaskContext getOrigin() {
      return this.origin;
    }

    @LoopName("_foreach164")
    public void doSegment(int __from, int __to) throws InterruptedException {
      // The counter advances inside the lock; each iteration adds exactly one id, so [__from,
      // __to) is covered once.
      for (int i = __from; i < __to;) {
        synchronized (this.periphery) {
          this.periphery.add(i);
          i++;
        }
      }
      Periphery.checkCancellation(this.getOrigin());
    }
  }

  /**
   * Adds each vertex whose stored eccentricity equals chosen; every vertex that ties on that value
   * is added.
   */
  private final class DirectedSelectLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    IntegerProperty eccentricity;
    int chosen = 0;
    VertexSet periphery;
    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;

    private DirectedSelectLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return this.runtimeConfig;
    }

    private TaskContext getOrigin() {
      return this.origin;
    }

    @LoopName("_foreach165")
    public void doSegment(int __from, int __to) throws InterruptedException {
      for (int v = __from; v < __to; v++) {
        if (this.eccentricity.get(v) == this.chosen) {
          {
            // The result set is shared by all tasks, so each add is serialized on the set itself.
            synchronized (this.periphery) {
              this.periphery.add(v);
            }
          }
        }
      }
      Periphery.checkCancellation(this.getOrigin());
    }
  }

  /**
   * Directed variant: requires a semi-sorted graph, computes eccentricities for all vertices of
   * the main vertex table, then fills periphery with either all vertices or the matching ones.
   */
  @Procedure
  public void peripheryDirected0(final GmGraphWithProperties graphWithProperties,
      final boolean peripheryOn, final VertexSet periphery) throws InterruptedException {
    final GmGraph graph =
        graphWithProperties.getGraph();
    GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
    GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
    // The check runs before the try block, so this exception leaves without running cleanup.
    if (!graph.isSemiSorted()) {
      throw new IllegalArgumentException(
          "graph " + graph + " is not semi-sorted");
    }
    try {
      String eccentricityName = "$_G_eccentricity$1";
      // One int slot per vertex of the main vertex table, indexed by vertex id; it is attached to
      // the graph under a fixed name and registered as a resource.
      IntegerProperty eccentricity = new IntegerProperty(this.getDataStructureFactory().allocateIntArray(vertexTable.numVertices()));
      graphWithProperties.addVertexPropertyByName(eccentricityName, eccentricity);
      this.addResource(eccentricity);
      int diameter = 0;
      int radius = 0;
      int N = 0;
      boolean disconnected = false;
      disconnected = false;
      N = vertexTable.numVertices();
      // Starting radius at MAX_VALUE and diameter at 0 lets the min and max merges in the loop
      // pull them toward the real values; with no batches run they stay at these seeds.
      radius = Integer.MAX_VALUE;
      diameter = 0;
      int batchSize = 0;
      // The two zero arguments are passed through as is; the returned size fixes both the length
      // of the per-slot arrays and how vertex ids are split into batches.
      batchSize = BatchBfs.getBatchSize(graph, 0L, 0L, this.getRuntimeConfig());
      DirectedBatchLoop directedBatchLoop = new DirectedBatchLoop(this.getRuntimeConfig(), this.getOrigin());
      directedBatchLoop.radius.set(radius);
      directedBatchLoop.diameter.set(diameter);
      directedBatchLoop.batchSize = batchSize;
      directedBatchLoop.graph = graph;
      directedBatchLoop.graphWithProperties = graphWithProperties;
      directedBatchLoop.vertexTable = vertexTable;
      directedBatchLoop.edgeTable = edgeTable;
      directedBatchLoop.eccentricity = eccentricity;
      directedBatchLoop.N = N;
      directedBatchLoop.disconnected.set(disconnected);
      directedBatchLoop.from = 0;
      // The loop iterates batch numbers, not vertex ids, so its upper bound is the batch count for
      // this batch size.
      directedBatchLoop.to = BatchBfs.getNumberOfBatches(graph, batchSize);
      // Results are read from the loop's atomics only after foreach returns, so every segment has
      // merged its locals by then.
      Parallel.foreach(directedBatchLoop);
      radius = directedBatchLoop.radius.get();
      diameter = directedBatchLoop.diameter.get();
      disconnected = directedBatchLoop.disconnected.get();
      DirectedFillLoop directedFillLoop = new DirectedFillLoop(this.getRuntimeConfig(), this.getOrigin());
      DirectedSelectLoop directedSelectLoop = new DirectedSelectLoop(this.getRuntimeConfig(), this.getOrigin());
      // A disconnected graph returns all vertices in both modes; eccentricities are incomplete
      // then, because batches that ran after the flag was set kept zeros.
      if (disconnected) {
        directedFillLoop.graph = graph;
        directedFillLoop.graphWithProperties = graphWithProperties;
        directedFillLoop.vertexTable = vertexTable;
        directedFillLoop.edgeTable = edgeTable;
        directedFillLoop.periphery = periphery;
        directedFillLoop.from = 0;
        directedFillLoop.to = (vertexTable.numVertices());
        Parallel.foreach(directedFillLoop);
      } else {
        int chosen = 0;
        // peripheryOn true selects the diameter (largest eccentricity), false selects the radius
        // (smallest); for example, with eccentricities 2, 1, 2 the periphery is the two vertices
        // at 2 and the center is the vertex at 1.
        chosen = ((peripheryOn ? diameter : radius));
        directedSelectLoop.graph = graph;
        directedSelectLoop.graphWithProperties = graphWithProperties;
        directedSelectLoop.vertexTable = vertexTable;
        directedSelectLoop.edgeTable = edgeTable;
        directedSelectLoop.periphery = periphery;
        directedSelectLoop.chosen = chosen;
        directedSelectLoop.eccentricity = eccentricity;
        directedSelectLoop.from = 0;
        // The select range is the vertex count, not the batch count; an empty table adds nothing.
        directedSelectLoop.to = (vertexTable.numVertices());
        Parallel.foreach(directedSelectLoop);
      }
    } finally {
      this.cleanup();
    }
  }

  /**
   * Same batched eccentricity pass as DirectedBatchLoop, but the graph is typed as
   * UndirectedGmGraph, so the BFS it builds searches that graph.
   */
  private final class UndirectedBatchLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    GmAtomicBoolean disconnected = new GmAtomicBoolean(false);
    int N = 0;
    IntegerProperty eccentricity;
    UndirectedGmGraph graph;
    int batchSize = 0;
    GmAtomicInteger diameter = new GmAtomicInteger(0);
    GmAtomicInteger radius = new GmAtomicInteger(0);
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties mergedVertexTable;

    private UndirectedBatchLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
      this.setTaskLen(1L);
    }

    private RuntimeConfig getRuntimeConfig() {
      return this.runtimeConfig;
    }

    private TaskContext getOrigin() {
      return this.origin;
    }

    @LoopName("_foreach166")
    public void doSegment(int __from, int __to) throws InterruptedException {
      int[] diameterLocal = new int[this.batchSize];
      for (int i = 0; i < this.batchSize; i++) {
        diameterLocal[i] = Integer.MIN_VALUE;
      }
      int[] radiusLocal = new int[this.batchSize];
      for (int i = 0; i < this.batchSize; i++) {
        radiusLocal[i] = Integer.MAX_VALUE;
      }
      for (int batchIndex152 = __from; batchIndex152 < __to; batchIndex152++) {
        int batchStart152 = 0;
        batchStart152 = BatchBfs.getBatchStart(batchIndex152, this.batchSize);
        int batchEnd152 = 0;
        batchEnd152 = BatchBfs.getBatchEnd(batchIndex152, this.graph, this.batchSize);
        int batchLength152 = 0;
        batchLength152 = batchEnd152 - batchStart152;
        for (int i = 0; i < batchLength152; i++) {
          this.eccentricity.set(batchStart152 + i, 0);
        }
        // As in the directed loop, a batch is skipped once another task has found a source that
        // does not reach all N vertices.
        if (!this.disconnected.get()) {
          int[] visited152 = new int[this.batchSize];
          int[] maxLevel152 = new int[this.batchSize];
          for (int i = 0; i < batchLength152; i++) {
            maxLevel152[i] = 0;
          }
          for (int i = 0; i < batchLength152; i++) {
            visited152[i] = 1;
          }
          UndirectedBatchBfs batchBfs152 = new UndirectedBatchBfs(this.graph, this.batchSize,
              Periphery.this.getDataStructureFactory(), this.getRuntimeConfig());
          Periphery.this.addResource(batchBfs152);
          batchBfs152.batchIndex = batchIndex152;
          batchBfs152.mergedVertexTable = this.mergedVertexTable;
          batchBfs152.batchEnd = batchEnd152;
          batchBfs152.visited = visited152;
          batchBfs152.maxLevel = maxLevel152;
          batchBfs152.batchStart = batchStart152;
          batchBfs152.prepare(batchStart152, batchEnd152);
          batchBfs152.doBfsForward();
          // end of BFS
          batchBfs152.close();
          for (int i = 0; i < batchLength152; i++) {
            this.eccentricity.set(batchStart152 + i, maxLevel152[i]);
          }
          for (int i = 0; i < batchLength152; i++) {
            radiusLocal[i] = Math.min(radiusLocal[i], maxLevel152[i]);
          }
          for (int i = 0; i < batchLength152; i++) {
            diameterLocal[i] = Math.max(diameterLocal[i], maxLevel152[i]);
          }
          for (int i = 0; i < batchLength152; i++) {
            // Any source of this batch that saw fewer than N vertices, itself included, marks the
            // whole graph disconnected.
            this.disconnected.atomicOr(visited152[i] < this.N);
          }
        }
        Periphery.checkCancellation(this.getOrigin());
      }
      for (int i = 0; i < this.batchSize; i++) {
        this.diameter.atomicMax(diameterLocal[i]);
      }
      for (int i = 0; i < this.batchSize; i++) {
        this.radius.atomicMin(radiusLocal[i]);
      }
    }
  }

  /**
   * Callbacks for the undirected search, identical in behaviour to DirectedBatchBfs: count each
   * reached vertex other than the source and keep the deepest level.
   */
  private final class UndirectedBatchBfs extends BatchBfs {
    int batchStart = 0;
    int[] maxLevel;
    int[] visited;
    int batchEnd = 0;
    int batchIndex;
    GmVertexTableWithProperties mergedVertexTable;

    private UndirectedBatchBfs(final GmGraph graph, final int batchSize,
        final DataStructureFactory structureFactory, final RuntimeConfig runtimeConfig) {
      super(graph, batchSize, structureFactory, false, false, runtimeConfig);
    }

    @Override
    public final void visitFw(int s2, int i, int level) throws InterruptedException {
      if (s2 != this.batchStart + i) {
        this.visited[i] = this.visited[i] + 1;
        this.maxLevel[i] = Math.max(this.maxLevel[i], level);
      }
    }

    @Override
    public final void visitRv(int s2, int i, int level) throws InterruptedException {
    }

    @Override
    public final boolean checkNavigator(int nbr, long eIdx) throws InterruptedException {
      return true;
    }
  }

  /**
   * Disconnected case for undirected graphs: every vertex id in range goes into the result set,
   * one locked add at a time.
   */
  private final class UndirectedFillLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    VertexSet periphery;
    UndirectedGmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;

    private UndirectedFillLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return this.runtimeConfig;
    }

    private TaskContext getOrigin() {
      return this.origin;
    }

    @LoopName("_foreach178")
    public void doSegment(int __from, int __to) throws InterruptedException {
      for (int i = __from; i < __to;) {
        synchronized (this.periphery) {
          this.periphery.add(i);
          i++;
        }
      }
      Periphery.checkCancellation(this.getOrigin());
    }
  }

  /**
   * Connected case for undirected graphs: adds vertices whose eccentricity equals chosen, which is
   * the diameter or the radius.
   */
  private final class UndirectedSelectLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    IntegerProperty eccentricity;
    int chosen = 0;
    VertexSet periphery;
    UndirectedGmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;

    private UndirectedSelectLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return this.runtimeConfig;
    }

    private TaskContext getOrigin() {
      return this.origin;
    }

    @LoopName("_foreach179")
    public void doSegment(int __from, int __to) throws InterruptedException {
      for (int v = __from; v < __to; v++) {
        if (this.eccentricity.get(v) == this.chosen) {
          {
            synchronized (this.periphery) {
              this.periphery.add(v);
            }
          }
        }
      }
      Periphery.checkCancellation(this.getOrigin());
    }
  }

  /**
   * Undirected variant with the same flow as the directed one: semi-sorted check, batched
   * eccentricity pass, then fill or select.
   */
  @Procedure
  public void peripheryUndirected0(final GmGraphWithProperties graphWithProperties,
      final boolean peripheryOn, final VertexSet periphery) throws InterruptedException {
    // The dispatcher reaches this only after an instanceof check; a direct call with another graph
    // type fails here with ClassCastException.
    final UndirectedGmGraph graph =
        (UndirectedGmGraph) graphWithProperties.getGraph();
    GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
    GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
    if (!graph.isSemiSorted()) {
      throw new IllegalArgumentException(
          "graph " + graph + " is not semi-sorted");
    }
    try {
      // Attached to the graph under a fixed name that differs from the directed variant's.
      String eccentricityName = "$_G_eccentricity$0";
      IntegerProperty eccentricity = new IntegerProperty(this.getDataStructureFactory().allocateIntArray(vertexTable.numVertices()));
      graphWithProperties.addVertexPropertyByName(eccentricityName, eccentricity);
      this.addResource(eccentricity);
      int diameter = 0;
      int radius = 0;
      int N = 0;
      boolean disconnected = false;
      disconnected = false;
      N = vertexTable.numVertices();
      radius = Integer.MAX_VALUE;
      diameter = 0;
      int batchSize = 0;
      batchSize = BatchBfs.getBatchSize(graph, 0L, 0L, this.getRuntimeConfig());
      UndirectedBatchLoop undirectedBatchLoop = new UndirectedBatchLoop(this.getRuntimeConfig(), this.getOrigin());
      undirectedBatchLoop.radius.set(radius);
      undirectedBatchLoop.diameter.set(diameter);
      undirectedBatchLoop.batchSize = batchSize;
      undirectedBatchLoop.graph = graph;
      undirectedBatchLoop.graphWithProperties = graphWithProperties;
      undirectedBatchLoop.vertexTable = vertexTable;
      undirectedBatchLoop.edgeTable = edgeTable;
      undirectedBatchLoop.eccentricity = eccentricity;
      undirectedBatchLoop.N = N;
      undirectedBatchLoop.disconnected.set(disconnected);
      undirectedBatchLoop.from = 0;
      undirectedBatchLoop.to = BatchBfs.getNumberOfBatches(graph, batchSize);
      Parallel.foreach(undirectedBatchLoop);
      radius = undirectedBatchLoop.radius.get();
      diameter = undirectedBatchLoop.diameter.get();
      disconnected = undirectedBatchLoop.disconnected.get();
      UndirectedFillLoop undirectedFillLoop = new UndirectedFillLoop(this.getRuntimeConfig(), this.getOrigin());
      UndirectedSelectLoop undirectedSelectLoop = new UndirectedSelectLoop(this.getRuntimeConfig(), this.getOrigin());
      // All vertices are returned when any source missed a vertex, regardless of peripheryOn.
      if (disconnected) {
        undirectedFillLoop.graph = graph;
        undirectedFillLoop.graphWithProperties = graphWithProperties;
        undirectedFillLoop.vertexTable = vertexTable;
        undirectedFillLoop.edgeTable = edgeTable;
        undirectedFillLoop.periphery = periphery;
        undirectedFillLoop.from = 0;
        undirectedFillLoop.to = (vertexTable.numVertices());
        Parallel.foreach(undirectedFillLoop);
      } else {
        int chosen = 0;
        chosen = ((peripheryOn ? diameter : radius));
        undirectedSelectLoop.graph = graph;
        undirectedSelectLoop.graphWithProperties = graphWithProperties;
        undirectedSelectLoop.vertexTable = vertexTable;
        undirectedSelectLoop.edgeTable = edgeTable;
        undirectedSelectLoop.periphery = periphery;
        undirectedSelectLoop.chosen = chosen;
        undirectedSelectLoop.eccentricity = eccentricity;
        undirectedSelectLoop.from = 0;
        undirectedSelectLoop.to = (vertexTable.numVertices());
        Parallel.foreach(undirectedSelectLoop);
      }
    } finally {
      this.cleanup();
    }
  }

  /**
   * Heterogeneous variant: after the same semi-sorted check it always throws
   * UnsupportedOperationException, so it never writes to periphery.
   */
  @Procedure
  public void peripheryHeterogeneous0(final GmGraphWithProperties graphWithProperties,
      final boolean peripheryOn, final VertexSet periphery) throws InterruptedException {
    final GmGraph graph =
        graphWithProperties.getGraph();
    if (!graph.isSemiSorted()) {
      throw new IllegalArgumentException(
          "graph " + graph + " is not semi-sorted");
    }
    try {
      // Thrown inside try so that cleanup still runs before the exception reaches the caller.
      throw new UnsupportedOperationException(
          "the following features are not supported for heterogeneous graphs: collections containing graph types");
    } finally {
      this.cleanup();
    }
  }

  /**
   * Returns true if the argument with the provided index is an out-argument.
   */
  public boolean isOutArg(String procedureName, int argIndex) {
    // Rejects null up front because a switch on a null String would otherwise throw without this
    // message.
    if (procedureName == null) {
      throw new NullPointerException(
          "procedureName must not be null");
    }
    // All four procedures share the same signature shape, so each maps argument indices the same
    // way.
    switch (procedureName) {
      case "periphery": {
        switch (argIndex) {
          case 0: {
            return false;
          }
          case 1: {
            return false;
          }
          // Index 2 is the VertexSet that the procedure fills, which is why it alone is an
          // out-argument.
          case 2: {
            return true;
          }
          default: {
            throw new IllegalArgumentException(
                "invalid argument index " + argIndex + " for procedure " + procedureName);
          }
        }
      }
      case "peripheryDirected0": {
        switch (argIndex) {
          case 0: {
            return false;
          }
          case 1: {
            return false;
          }
          case 2: {
            return true;
          }
          default: {
            throw new IllegalArgumentException(
                "invalid argument index " + argIndex + " for procedure " + procedureName);
          }
        }
      }
      case "peripheryUndirected0": {
        switch (argIndex) {
          case 0: {
            return false;
          }
          case 1: {
            return false;
          }
          case 2: {
            return true;
          }
          default: {
            throw new IllegalArgumentException(
                "invalid argument index " + argIndex + " for procedure " + procedureName);
          }
        }
      }
      case "peripheryHeterogeneous0": {
        switch (argIndex) {
          case 0: {
            return false;
          }
          case 1: {
            return false;
          }
          case 2: {
            return true;
          }
          default: {
            throw new IllegalArgumentException(
                "invalid argument index " + argIndex + " for procedure " + procedureName);
          }
        }
      }
      // Any name other than these four procedures is rejected rather than answered with a default.
      default: {
        throw new IllegalArgumentException("unknown procedure name: " + procedureName);
      }
    }
  }
}
