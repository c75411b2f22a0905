/*
 * Computes shortest distances from one root vertex by repeated parallel relaxation rounds, writing
 * each vertex's distance, predecessor vertex and predecessor edge into properties the caller
 * names. bellman_ford picks one of three procedures by graph kind: undirected, multi-table or
 * plain directed. Each procedure checks or sets up per-vertex state, runs its Init task once, then
 * repeats Relax followed by Swap over all vertices until a Swap pass finds no updated vertex.
 * Relax reads dist and updated but writes only the Nxt copies, guarding each neighbor with a spin
 * lock. Swap then publishes the Nxt copies, so every round reads a fixed snapshot of the previous
 * one.
 */
package oracle.pgx.algorithms;

import oracle.pgx.config.RuntimeConfig;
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
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.property.impl.EdgeProperty;
import oracle.pgx.runtime.property.impl.NodeProperty;
import oracle.pgx.runtime.scalar.GmAtomicBoolean;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * Holds the entry point, three procedure variants and one Init, Relax and Swap task per variant;
 * each task is a ThreadPool.ForEachInt whose doSegment handles a half-open range of vertex
 * indices.
 */
public final class Bellman_ford extends App  {
  public Bellman_ford() {
    this(null);
  }

  public Bellman_ford(TaskContext origin) {
    super(origin);
  }

  /**
   * The undirected test comes first, so an undirected graph goes to bellman_fordUndirected0 even
   * when it is also multi-table. All three targets take the same arguments in the same order and
   * fill the properties named distName, prevName and prevEdgeName.
   */
  @ProxyProcedure
  public void bellman_ford(GmGraphWithProperties graphWithProperties, @Edge String lenName,
      @Node int root, @Node GmVertexTableWithProperties rootVertexTableProperties,
      @Node String distName, @Node String prevName, @Node String prevEdgeName)
      throws InterruptedException  {
    if (graphWithProperties.getGraph() instanceof UndirectedGmGraph) {
      bellman_fordUndirected0(graphWithProperties, lenName, root, rootVertexTableProperties,
          distName, prevName, prevEdgeName);
    } else if (graphWithProperties.getGraph().isMultitable()) {
      bellman_fordHeterogeneous0(graphWithProperties, lenName, root,
          rootVertexTableProperties, distName, prevName, prevEdgeName);
    } else {
      bellman_fordDirected0(graphWithProperties, lenName, root, rootVertexTableProperties,
          distName, prevName, prevEdgeName);
    }
  }

  /**
   * Runs once before the first round and sets the starting state of every vertex in the range it
   * is given.
   */
  private final class InitDirected extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;

    private InitDirected(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return this.runtimeConfig;
    }

    private TaskContext getOrigin() {
      return this.origin;
    }

    /**
     * The fields below are filled in by bellman_fordDirected0 before Parallel.foreach; doSegment
     * reads root, dist, updated, distNxt, updatedNxt, prev and prevEdge.
     */
    EdgeProperty prevEdge;

    GmGraph graph;

    NodeProperty prev;

    BooleanProperty updatedNxt;

    DoubleProperty distNxt;

    BooleanProperty updated;

    DoubleProperty dist;

    int root;

    GmVertexTableWithProperties rootVertexTable;

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties vertexTable;

    GmEdgeTableWithProperties edgeTable;

    GmVertexTableWithProperties mergedVertexTable;

    @LoopName("_foreach75")
    public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
      for (int vertex = fromIndex; vertex < toIndex; vertex++) {
        // Only the root starts at 0.0; all others start at positive infinity, so the first finite
        // candidate offered to them passes the less-than test in Relax.
        dist.set(vertex, vertex == root ? 0.0d : Double.POSITIVE_INFINITY);
        // The root is the only vertex in the first frontier, so round one relaxes just the root's
        // out-edges.
        updated.set(vertex, vertex == root);
        // Seeding the Nxt copies with the current values means Relax compares candidates against
        // the real current distances, and a candidate for the root has to beat 0.0.
        distNxt.set(vertex, dist.get(vertex));
        updatedNxt.set(vertex, updated.get(vertex));
        // -1 marks no predecessor; the root keeps it, and so does any vertex that no relaxation
        // ever reaches.
        prev.set(vertex, -1);
        prevEdge.set(vertex, -1L);
      }
      // Checked once per segment after the loop, so cancellation is noticed between segments
      // rather than per vertex.
      checkCancellation(getOrigin());
    }
  }

  /**
   * One relaxation round: each frontier vertex (updated true) offers dist plus edge length to
   * every out-neighbor, and an improvement is written only into distNxt, updatedNxt, prev and
   * prevEdge.
   */
  private final class RelaxDirected extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;

    private RelaxDirected(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return this.runtimeConfig;
    }

    private TaskContext getOrigin() {
      return this.origin;
    }

    BooleanProperty updated;

    DoubleProperty distNxt;

    DoubleProperty dist;

    DoubleProperty len;

    BooleanProperty updatedNxt;

    NodeProperty prev;

    EdgeProperty prevEdge;

    GmGraph graph;

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties vertexTable;

    GmEdgeTableWithProperties edgeTable;

    GmVertexTableWithProperties loopVertexTable;

    @LoopName("_foreach76")
    public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
      for (int vertex = fromIndex; vertex < toIndex; vertex++) {
        if (updated.get(vertex)) {
          // The out-edges of vertex occupy indices begin(vertex) up to but not including
          // begin(vertex + 1); for example begin values 4 and 7 give edges 4, 5 and 6.
          long end = edgeTable.begin(vertex + 1);
          long start = edgeTable.begin(vertex);
          for (long edgeIdx = start; edgeIdx < end; edgeIdx += 1L) {
            int neighbor;
            long edge = -1L;
            GmEdgeTableWithProperties edgeTableOfEdge = null;
            // nodeIdx maps an edge index to the vertex at its other end; in this directed path the
            // edge index itself is used to read len and is what prevEdge stores.
            neighbor = edgeTable.nodeIdx(edgeIdx);
            edgeTable.getDestinationTable();
            edge = edgeIdx;
            edgeTableOfEdge = edgeTable;
            // Reads dist, not distNxt, so a distance lowered earlier in this same round spreads
            // only in the next round. Example: dist(vertex) = 3 and len = 2 give candidate 5.
            double candidate = (dist.get(vertex) + len.get(edge));
            // Unlocked pre-check that skips the lock when the neighbor already has an equal or
            // shorter pending distance; in the example, a distNxt of 4 skips, while infinity goes
            // on.
            if (candidate < distNxt.get(neighbor)) {
              initSpinlocks();
              // re-check under the lock so concurrent relaxations keep the minimum
              while (candidate < distNxt.get(neighbor)) {
                // A failed tryAcquire loops back to the while test, so a waiting thread stops
                // spinning as soon as another thread has stored an equal or smaller value.
                if (!tryAcquireSpinLockFor(neighbor)) {
                  continue;
                }
                // Third test, now under the lock: the four writes happen together, so the stored
                // predecessor belongs to the stored distance. In the example distNxt becomes 5,
                // updatedNxt true and prev the current vertex.
                if (candidate < distNxt.get(neighbor)) {
                  distNxt.set(neighbor, candidate);
                  updatedNxt.set(neighbor, true);
                  prev.set(neighbor, vertex);
                  prevEdge.set(neighbor, edge);
                }
                // After a write candidate equals distNxt, and after a failed third test distNxt is
                // already smaller, so in both cases the while test fails and the loop ends once
                // the lock is released.
                releaseSpinLockFor(neighbor);
              }
            }
          }
        }
      }
      checkCancellation(getOrigin());
    }
  }

  /**
   * Ends a round: copies distNxt and updatedNxt into dist and updated and reports through
   * anyUpdated whether any vertex improved.
   */
  private final class SwapDirected extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;

    private SwapDirected(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return this.runtimeConfig;
    }

    private TaskContext getOrigin() {
      return this.origin;
    }

    BooleanProperty updated;

    BooleanProperty updatedNxt;

    DoubleProperty dist;

    DoubleProperty distNxt;

    /**
     * Shared by all segments and kept across rounds; the caller resets it before each
     * Parallel.foreach, otherwise a true from an earlier round would keep the loop running.
     */
    GmAtomicBoolean anyUpdated = new GmAtomicBoolean(false);

    GmGraph graph;

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties vertexTable;

    GmEdgeTableWithProperties edgeTable;

    GmVertexTableWithProperties mergedVertexTable;

    @LoopName("_foreach78")
    public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
      // Per-segment accumulator, merged into the shared flag once at the end so each segment
      // touches the atomic only once.
      boolean anyUpdatedPrv = false;
      anyUpdatedPrv = false;
      for (int vertex = fromIndex; vertex < toIndex; vertex++) {
        // distNxt is left as it is: after this copy it equals dist, so the next round's pending
        // values start from the published ones.
        dist.set(vertex, distNxt.get(vertex));
        updated.set(vertex, updatedNxt.get(vertex));
        // Clearing updatedNxt makes the next frontier exactly the vertices improved in the next
        // round; without it a vertex would stay in the frontier and anyUpdated would stay true
        // forever.
        updatedNxt.set(vertex, false);
        anyUpdatedPrv = (anyUpdatedPrv || updated.get(vertex));
      }
      anyUpdated.atomicOr(anyUpdatedPrv);
      checkCancellation(getOrigin());
    }
  }

  /**
   * Directed procedure over the main vertex and edge tables. It checks that the graph is
   * semi-sorted and that the four caller properties have the graph's sizes, registers three
   * scratch vertex properties, then alternates Relax and Swap until a round changes nothing. A
   * failed check throws IllegalArgumentException; a property of another type fails its cast with
   * ClassCastException.
   */
  @Procedure
  public void bellman_fordDirected0(GmGraphWithProperties graphWithProperties, @Edge String
      lenName, @Node int root, @Node GmVertexTableWithProperties
      rootVertexTableProperties, @Node String distName, @Node String
      prevName, @Node String prevEdgeName) throws InterruptedException
       {
    GmGraph graph = graphWithProperties.getGraph();
    GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
    GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
    // This check sits outside the try block, so a graph that fails it leaves before any scratch
    // property is allocated and before cleanup runs.
    if (!graph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
    }
    try {
      DoubleProperty len = (DoubleProperty) graphWithProperties.getEdgePropertyByName(lenName);
      // len is indexed by edge, so its size must equal numEdges; dist, prev and prevEdge below are
      // indexed by vertex and must equal numVertices.
      if (len.size() != graph.numEdges()) {
        throw new IllegalArgumentException(len + " is not a valid " + "edge" + " property for " +
            graph);
      }
      GmVertexTableWithProperties rootVertexTable = rootVertexTableProperties;
      DoubleProperty dist = (DoubleProperty) graphWithProperties.getVertexPropertyByName(distName);
      if (dist.size() != graph.numVertices()) {
        throw new IllegalArgumentException(dist + " is not a valid " + "node" + " property for " +
            graph);
      }
      NodeProperty prev = (NodeProperty) graphWithProperties.getVertexPropertyByName(prevName);
      if (prev.size() != graph.numVertices()) {
        throw new IllegalArgumentException(prev + " is not a valid " + "node" + " property for " +
            graph);
      }
      EdgeProperty prevEdge = (EdgeProperty) graphWithProperties
          .getVertexPropertyByName(prevEdgeName);
      if (prevEdge.size() != graph.numVertices()) {
        throw new IllegalArgumentException(prevEdge + " is not a valid " + "node" + " property for "
            + graph);
      }
      // Scratch properties are registered on graphWithProperties under fixed names and passed to
      // addResource; each procedure variant uses its own suffix on these names.
      String updatedName = "$_G_updated$2";
      BooleanProperty updated = new BooleanProperty(getDataStructureFactory()
          .allocateBooleanArray(vertexTable.numVertices()));
      graphWithProperties.addVertexPropertyByName(updatedName, updated);
      addResource(updated);
      String updatedNxtName = "$_G_updated_nxt$2";
      BooleanProperty updatedNxt = new BooleanProperty(getDataStructureFactory()
          .allocateBooleanArray(vertexTable.numVertices()));
      graphWithProperties.addVertexPropertyByName(updatedNxtName, updatedNxt);
      addResource(updatedNxt);
      String distNxtName = "$_G_dist_nxt$2";
      DoubleProperty distNxt = new DoubleProperty(getDataStructureFactory()
          .allocateDoubleArray(vertexTable.numVertices()));
      graphWithProperties.addVertexPropertyByName(distNxtName, distNxt);
      addResource(distNxt);
      boolean done = false;
      done = false;
      // Init covers the main vertex table from index 0 to numVertices, once, before the first
      // round.
      InitDirected init = new InitDirected(getRuntimeConfig(), getOrigin());
      init.root = root;
      init.rootVertexTable = rootVertexTable;
      init.dist = dist;
      init.updated = updated;
      init.distNxt = distNxt;
      init.updatedNxt = updatedNxt;
      init.prev = prev;
      init.graph = graph;
      init.graphWithProperties = graphWithProperties;
      init.vertexTable = vertexTable;
      init.edgeTable = edgeTable;
      init.prevEdge = prevEdge;
      init.from = 0;
      init.to = vertexTable.numVertices();
      Parallel.foreach(init);
      // Relax and Swap are each built once and reused; their fields are assigned again every round
      // before each Parallel.foreach.
      RelaxDirected relax = new RelaxDirected(getRuntimeConfig(), getOrigin());
      SwapDirected swap = new SwapDirected(getRuntimeConfig(), getOrigin());
      // There is no round limit: the loop ends only when a Swap pass reports no update, or by an
      // exception. Example: for a chain root to a to b with lengths 1 and 2, round one gives a 1,
      // round two gives b 3, and round three relaxes b, which has no out-edges, so Swap reports
      // false and the loop ends.
      while (!done) {
        boolean anyUpdated = false;
        anyUpdated = false;
        done = true;
        relax.graph = graph;
        relax.graphWithProperties = graphWithProperties;
        relax.vertexTable = vertexTable;
        relax.edgeTable = edgeTable;
        relax.prevEdge = prevEdge;
        relax.prev = prev;
        relax.updatedNxt = updatedNxt;
        relax.len = len;
        relax.dist = dist;
        relax.distNxt = distNxt;
        relax.updated = updated;
        relax.from = 0;
        relax.to = vertexTable.numVertices();
        // Relax and Swap are separate passes so that no vertex's dist changes while other vertices
        // are still reading it in the same round.
        Parallel.foreach(relax);
        swap.graph = graph;
        swap.graphWithProperties = graphWithProperties;
        swap.vertexTable = vertexTable;
        swap.edgeTable = edgeTable;
        // Resets the shared flag with anyUpdated, which is false at this point, so the value read
        // afterwards covers this round only.
        swap.anyUpdated.set(anyUpdated);
        swap.distNxt = distNxt;
        swap.dist = dist;
        swap.updatedNxt = updatedNxt;
        swap.updated = updated;
        swap.from = 0;
        swap.to = vertexTable.numVertices();
        Parallel.foreach(swap);
        anyUpdated = swap.anyUpdated.get();
        done = !anyUpdated;
        checkCancellation(getOrigin());
      }
    } finally {
      // Runs on every exit from the try block, including the size checks and cancellation.
      cleanup();
    }
  }

  /**
   * Same starting state as the directed init, except that the -1 stored in prevEdge first passes
   * through the graph's edge id getter.
   */
  private final class InitUndirected extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;

    private InitUndirected(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return this.runtimeConfig;
    }

    private TaskContext getOrigin() {
      return this.origin;
    }

    EdgeProperty prevEdge;

    UndirectedGmGraph graph;

    NodeProperty prev;

    BooleanProperty updatedNxt;

    DoubleProperty distNxt;

    BooleanProperty updated;

    DoubleProperty dist;

    int root;

    GmVertexTableWithProperties rootVertexTable;

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties vertexTable;

    GmEdgeTableWithProperties edgeTable;

    GmVertexTableWithProperties mergedVertexTable;

    @LoopName("_foreach79")
    public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
      for (int vertex = fromIndex; vertex < toIndex; vertex++) {
        dist.set(vertex, vertex == root ? 0.0d : Double.POSITIVE_INFINITY);
        updated.set(vertex, vertex == root);
        distNxt.set(vertex, dist.get(vertex));
        updatedNxt.set(vertex, updated.get(vertex));
        prev.set(vertex, -1);
        // -1 goes through getEdgeId so prevEdge uses the same mapping that Relax applies when it
        // stores real edges.
        prevEdge.set(vertex, graph.getEdgeIdGetter().getEdgeId(-1L));
      }
      checkCancellation(getOrigin());
    }
  }

  /**
   * Same round as the directed relax, but len is read and prevEdge written through
   * graph.getEdgeIdGetter(), so the edge values are ids rather than raw positions in the edge
   * table.
   */
  private final class RelaxUndirected extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;

    private RelaxUndirected(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return this.runtimeConfig;
    }

    private TaskContext getOrigin() {
      return this.origin;
    }

    BooleanProperty updated;

    DoubleProperty distNxt;

    DoubleProperty dist;

    DoubleProperty len;

    BooleanProperty updatedNxt;

    NodeProperty prev;

    EdgeProperty prevEdge;

    UndirectedGmGraph graph;

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties vertexTable;

    GmEdgeTableWithProperties edgeTable;

    GmVertexTableWithProperties loopVertexTable;

    @LoopName("_foreach80")
    public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
      for (int vertex = fromIndex; vertex < toIndex; vertex++) {
        if (updated.get(vertex)) {
          long end = edgeTable.begin(vertex + 1);
          long start = edgeTable.begin(vertex);
          for (long edgeIdx = start; edgeIdx < end; edgeIdx += 1L) {
            int neighbor;
            long edge = -1L;
            GmEdgeTableWithProperties edgeTableOfEdge = null;
            neighbor = edgeTable.nodeIdx(edgeIdx);
            edgeTable.getDestinationTable();
            edge = edgeIdx;
            edgeTableOfEdge = edgeTable;
            // Converts the edge position to an id before reading len, so len is indexed by edge id
            // in this variant.
            double candidate = (dist.get(vertex) + len.get(graph.getEdgeIdGetter().getEdgeId(edge))
                );
            if (candidate < distNxt.get(neighbor)) {
              initSpinlocks();
              // re-check under the lock so concurrent relaxations keep the minimum
              while (candidate < distNxt.get(neighbor)) {
                if (!tryAcquireSpinLockFor(neighbor)) {
                  continue;
                }
                if (candidate < distNxt.get(neighbor)) {
                  distNxt.set(neighbor, candidate);
                  updatedNxt.set(neighbor, true);
                  prev.set(neighbor, vertex);
                  // Stores the id, not the position, matching how len was read above.
                  prevEdge.set(neighbor, graph.getEdgeIdGetter().getEdgeId(edge));
                }
                releaseSpinLockFor(neighbor);
              }
            }
          }
        }
      }
      checkCancellation(getOrigin());
    }
  }

  /**
   * Same publishing step as the directed swap, run over the main vertex table of the undirected
   * graph.
   */
  private final class SwapUndirected extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;

    private SwapUndirected(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return this.runtimeConfig;
    }

    private TaskContext getOrigin() {
      return this.origin;
    }

    BooleanProperty updated;

    BooleanProperty updatedNxt;

    DoubleProperty dist;

    DoubleProperty distNxt;

    /**
     * Reset by the caller at the start of each round, as in the directed swap.
     */
    GmAtomicBoolean anyUpdated = new GmAtomicBoolean(false);

    UndirectedGmGraph graph;

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties vertexTable;

    GmEdgeTableWithProperties edgeTable;

    GmVertexTableWithProperties mergedVertexTable;

    @LoopName("_foreach82")
    public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
      boolean anyUpdatedPrv = false;
      anyUpdatedPrv = false;
      for (int vertex = fromIndex; vertex < toIndex; vertex++) {
        dist.set(vertex, distNxt.get(vertex));
        updated.set(vertex, updatedNxt.get(vertex));
        updatedNxt.set(vertex, false);
        anyUpdatedPrv = (anyUpdatedPrv || updated.get(vertex));
      }
      anyUpdated.atomicOr(anyUpdatedPrv);
      checkCancellation(getOrigin());
    }
  }

  /**
   * Undirected procedure with the same checks, scratch properties and Relax and Swap loop as the
   * directed one, but with its own task classes and name suffix. The cast on the first line throws
   * ClassCastException for a graph that is not an UndirectedGmGraph.
   */
  @Procedure
  public void bellman_fordUndirected0(GmGraphWithProperties graphWithProperties, @Edge String
      lenName, @Node int root, @Node GmVertexTableWithProperties
      rootVertexTableProperties, @Node String distName, @Node String
      prevName, @Node String prevEdgeName) throws InterruptedException
       {
    UndirectedGmGraph graph = (UndirectedGmGraph) graphWithProperties.getGraph();
    GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
    GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
    if (!graph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
    }
    try {
      DoubleProperty len = (DoubleProperty) graphWithProperties.getEdgePropertyByName(lenName);
      if (len.size() != graph.numEdges()) {
        throw new IllegalArgumentException(len + " is not a valid " + "edge" + " property for " +
            graph);
      }
      GmVertexTableWithProperties rootVertexTable = rootVertexTableProperties;
      DoubleProperty dist = (DoubleProperty) graphWithProperties.getVertexPropertyByName(distName);
      if (dist.size() != graph.numVertices()) {
        throw new IllegalArgumentException(dist + " is not a valid " + "node" + " property for " +
            graph);
      }
      NodeProperty prev = (NodeProperty) graphWithProperties.getVertexPropertyByName(prevName);
      if (prev.size() != graph.numVertices()) {
        throw new IllegalArgumentException(prev + " is not a valid " + "node" + " property for " +
            graph);
      }
      EdgeProperty prevEdge = (EdgeProperty) graphWithProperties
          .getVertexPropertyByName(prevEdgeName);
      if (prevEdge.size() != graph.numVertices()) {
        throw new IllegalArgumentException(prevEdge + " is not a valid " + "node" + " property for "
            + graph);
      }
      String updatedName = "$_G_updated$1";
      BooleanProperty updated = new BooleanProperty(getDataStructureFactory()
          .allocateBooleanArray(vertexTable.numVertices()));
      graphWithProperties.addVertexPropertyByName(updatedName, updated);
      addResource(updated);
      String updatedNxtName = "$_G_updated_nxt$1";
      BooleanProperty updatedNxt = new BooleanProperty(getDataStructureFactory()
          .allocateBooleanArray(vertexTable.numVertices()));
      graphWithProperties.addVertexPropertyByName(updatedNxtName, updatedNxt);
      addResource(updatedNxt);
      String distNxtName = "$_G_dist_nxt$1";
      DoubleProperty distNxt = new DoubleProperty(getDataStructureFactory()
          .allocateDoubleArray(vertexTable.numVertices()));
      graphWithProperties.addVertexPropertyByName(distNxtName, distNxt);
      addResource(distNxt);
      boolean done = false;
      done = false;
      InitUndirected init = new InitUndirected(getRuntimeConfig(), getOrigin());
      init.root = root;
      init.rootVertexTable = rootVertexTable;
      init.dist = dist;
      init.updated = updated;
      init.distNxt = distNxt;
      init.updatedNxt = updatedNxt;
      init.prev = prev;
      init.graph = graph;
      init.graphWithProperties = graphWithProperties;
      init.vertexTable = vertexTable;
      init.edgeTable = edgeTable;
      init.prevEdge = prevEdge;
      init.from = 0;
      init.to = vertexTable.numVertices();
      Parallel.foreach(init);
      RelaxUndirected relax = new RelaxUndirected(getRuntimeConfig(), getOrigin());
      SwapUndirected swap = new SwapUndirected(getRuntimeConfig(), getOrigin());
      while (!done) {
        boolean anyUpdated = false;
        anyUpdated = false;
        done = true;
        relax.graph = graph;
        relax.graphWithProperties = graphWithProperties;
        relax.vertexTable = vertexTable;
        relax.edgeTable = edgeTable;
        relax.prevEdge = prevEdge;
        relax.prev = prev;
        relax.updatedNxt = updatedNxt;
        relax.len = len;
        relax.dist = dist;
        relax.distNxt = distNxt;
        relax.updated = updated;
        relax.from = 0;
        relax.to = vertexTable.numVertices();
        Parallel.foreach(relax);
        swap.graph = graph;
        swap.graphWithProperties = graphWithProperties;
        swap.vertexTable = vertexTable;
        swap.edgeTable = edgeTable;
        swap.anyUpdated.set(anyUpdated);
        swap.distNxt = distNxt;
        swap.dist = dist;
        swap.updatedNxt = updatedNxt;
        swap.updated = updated;
        swap.from = 0;
        swap.to = vertexTable.numVertices();
        Parallel.foreach(swap);
        anyUpdated = swap.anyUpdated.get();
        done = !anyUpdated;
        checkCancellation(getOrigin());
      }
    } finally {
      cleanup();
    }
  }

  /**
   * Init for one vertex table at a time: the caller runs it once per table with vertexTable set,
   * and it finds every property by name on that table, since each table holds its own arrays.
   */
  private final class InitHeterogeneous extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;

    private InitHeterogeneous(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return this.runtimeConfig;
    }

    private TaskContext getOrigin() {
      return this.origin;
    }

    String prevEdgeName;

    String prevName;

    String updatedNxtName;

    String distNxtName;

    String updatedName;

    String distName;

    GmGraph graph;

    int root;

    GmVertexTableWithProperties rootVertexTable;

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties vertexTable;

    GmSetProperty<String> labels;

    @LoopName("_foreach83")
    public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
      // These lookups happen once per segment, before the loop, rather than once per vertex.
      DoubleProperty dist = (DoubleProperty) vertexTable.getPropertyByName(distName);
      BooleanProperty updated = (BooleanProperty) vertexTable.getPropertyByName(updatedName);
      DoubleProperty distNxt = (DoubleProperty) vertexTable.getPropertyByName(distNxtName);
      BooleanProperty updatedNxt = (BooleanProperty) vertexTable.getPropertyByName(updatedNxtName);
      NodeProperty prev = (NodeProperty) vertexTable.getPropertyByName(prevName);
      EdgeProperty prevEdge = (EdgeProperty) vertexTable.getPropertyByName(prevEdgeName);
      for (int vertex = fromIndex; vertex < toIndex; vertex++) {
        // The root is given as a table and an index; a vertex counts as the root when compare
        // returns 0 for it against that pair, and only then gets 0.0 and a true updated flag.
        dist.set(vertex, compare(graphWithProperties, vertexTable, vertex, rootVertexTable, root) ==
            0 ? 0.0d : Double.POSITIVE_INFINITY);
        updated.set(vertex, compare(graphWithProperties, vertexTable, vertex, rootVertexTable,
            root) == 0);
        distNxt.set(vertex, dist.get(vertex));
        // The following two statements clear the predecessors with a null table and -1, the
        // multi-table form of no predecessor.
        updatedNxt.set(vertex, updated.get(vertex));
        ((NodeProperty) vertexTable.getPropertyByName(prevName)).set(vertex,
            (GmVertexTableWithProperties) null, -1);
        ((EdgeProperty) vertexTable.getPropertyByName(prevEdgeName)).set(vertex,
            (GmEdgeTableWithProperties) null, -1L);
      }
      checkCancellation(getOrigin());
    }
  }

  /**
   * Relax round for one source vertex table: each frontier vertex walks its out-edges in every
   * edge table whose source is this table, and improvements are written into the properties of
   * that edge table's destination table.
   */
  private final class RelaxHeterogeneous extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;

    private RelaxHeterogeneous(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return this.runtimeConfig;
    }

    private TaskContext getOrigin() {
      return this.origin;
    }

    String updatedName;

    String distNxtName;

    String distName;

    String lenName;

    String updatedNxtName;

    String prevName;

    String prevEdgeName;

    GmGraph graph;

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties vertexTable;

    GmSetProperty<String> labels;

    @LoopName("_foreach84")
    public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
      EdgeProperty prevEdge = (EdgeProperty) vertexTable.getPropertyByName(prevEdgeName);
      NodeProperty prev = (NodeProperty) vertexTable.getPropertyByName(prevName);
      BooleanProperty updatedNxt = (BooleanProperty) vertexTable.getPropertyByName(updatedNxtName);
      DoubleProperty dist = (DoubleProperty) vertexTable.getPropertyByName(distName);
      DoubleProperty distNxt = (DoubleProperty) vertexTable.getPropertyByName(distNxtName);
      BooleanProperty updated = (BooleanProperty) vertexTable.getPropertyByName(updatedName);
      for (int vertex = fromIndex; vertex < toIndex; vertex++) {
        if (updated.get(vertex)) {
          // Each edge table here has its own begin array and its own destination table, so the
          // neighbor properties are fetched again for every edge table.
          for (GmEdgeTableWithProperties sourceEdgeTable : vertexTable
              .getEdgeTablesWhereSource()) {
            LongArray begin = sourceEdgeTable.getBegin();
            GmVertexTableWithProperties neighborTableProperties = sourceEdgeTable
                .getDestinationTable();
            neighborTableProperties.getVertexLabels();
            GmVertexTableWithProperties neighborTable = sourceEdgeTable.getDestinationTable();
            EdgeProperty neighborPrevEdge = (EdgeProperty) neighborTableProperties
                .getPropertyByName(prevEdgeName);
            NodeProperty neighborPrev = (NodeProperty) neighborTableProperties
                .getPropertyByName(prevName);
            BooleanProperty neighborUpdatedNxt = (BooleanProperty) neighborTableProperties
                .getPropertyByName(updatedNxtName);
            DoubleProperty neighborDist = (DoubleProperty) neighborTableProperties
                .getPropertyByName(distName);
            DoubleProperty neighborDistNxt = (DoubleProperty) neighborTableProperties
                .getPropertyByName(distNxtName);
            DoubleProperty edgeLen = (DoubleProperty) sourceEdgeTable.getPropertyByName(lenName);
            // begin is indexed by the vertex's position in this source table; for example begin
            // values 2 and 2 mean the vertex has no edges in this edge table.
            long end = begin.get(vertex + 1);
            long start = begin.get(vertex);
            for (long edgeIdx = start; edgeIdx < end; edgeIdx += 1L) {
              int neighbor;
              long edge = -1L;
              GmVertexTableWithProperties nbrVertexTable = null;
              GmEdgeTableWithProperties edgeTableOfEdge = null;
              neighbor = sourceEdgeTable.nodeIdx(edgeIdx);
              nbrVertexTable = neighborTable;
              edge = edgeIdx;
              edgeTableOfEdge = sourceEdgeTable;
              // The length is read by lenName from the edge table that owns the edge, so every
              // edge table reached here is read for a property with that name.
              double candidate = (dist.get(vertex) + ((DoubleProperty) edgeTableOfEdge
                  .getPropertyByName(lenName)).get(edge));
              // neighbor indexes the destination table, so the test and the writes use that
              // table's distNxt; the spin lock is keyed by the neighbor index alone.
              if (candidate < neighborDistNxt.get(neighbor)) {
                initSpinlocks();
                // re-check under the lock so concurrent relaxations keep the minimum
                while (candidate < neighborDistNxt.get(neighbor)) {
                  if (!tryAcquireSpinLockFor(neighbor)) {
                    continue;
                  }
                  if (candidate < neighborDistNxt.get(neighbor)) {
                    neighborDistNxt.set(neighbor, candidate);
                    // prev and prevEdge below store pairs, the source table with vertex and the
                    // edge table with edge, because an index alone does not say which table it
                    // belongs to.
                    neighborUpdatedNxt.set(neighbor, true);
                    ((NodeProperty) nbrVertexTable.getPropertyByName(prevName)).set(neighbor,
                        vertexTable, vertex);
                    ((EdgeProperty) nbrVertexTable.getPropertyByName(prevEdgeName)).set(neighbor,
                        edgeTableOfEdge, edge);
                  }
                  releaseSpinLockFor(neighbor);
                }
              }
            }
          }
        }
      }
      checkCancellation(getOrigin());
    }
  }

  /**
   * Swap for one vertex table; the caller chains anyUpdated from table to table, so the value read
   * after the last table covers all of them.
   */
  private final class SwapHeterogeneous extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;

    private SwapHeterogeneous(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return this.runtimeConfig;
    }

    private TaskContext getOrigin() {
      return this.origin;
    }

    String updatedName;

    String updatedNxtName;

    String distName;

    String distNxtName;

    GmAtomicBoolean anyUpdated = new GmAtomicBoolean(false);

    GmGraph graph;

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties vertexTable;

    GmSetProperty<String> labels;

    @LoopName("_foreach86")
    public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
      DoubleProperty distNxt = (DoubleProperty) vertexTable.getPropertyByName(distNxtName);
      DoubleProperty dist = (DoubleProperty) vertexTable.getPropertyByName(distName);
      BooleanProperty updatedNxt = (BooleanProperty) vertexTable.getPropertyByName(updatedNxtName);
      BooleanProperty updated = (BooleanProperty) vertexTable.getPropertyByName(updatedName);
      boolean anyUpdatedPrv = false;
      anyUpdatedPrv = false;
      for (int vertex = fromIndex; vertex < toIndex; vertex++) {
        dist.set(vertex, distNxt.get(vertex));
        updated.set(vertex, updatedNxt.get(vertex));
        updatedNxt.set(vertex, false);
        anyUpdatedPrv = (anyUpdatedPrv || updated.get(vertex));
      }
      anyUpdated.atomicOr(anyUpdatedPrv);
      checkCancellation(getOrigin());
    }
  }

  /**
   * Multi-table procedure: adds the three scratch properties to every vertex table, runs Init
   * table by table, then each round relaxes every table before swapping any, until no table
   * reports an update. It finds the caller's dist, prev and prevEdge by name on each vertex table.
   */
  @Procedure
  public void bellman_fordHeterogeneous0(GmGraphWithProperties graphWithProperties,
      @Edge String lenName, @Node int root, @Node GmVertexTableWithProperties
      rootVertexTable, @Node String distName, @Node String prevName, @Node
      String prevEdgeName) throws InterruptedException  {
    GmGraph graph = graphWithProperties.getGraph();
    if (!graph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
    }
    try {
      String updatedName = "$_G_updated$0";
      // One scratch array per vertex table, sized to that table and added under the same name, so
      // a task can find it by name on whichever table it is processing.
      for (GmVertexTableWithProperties vertexTable : graphWithProperties.getVertexTables()) {
        BooleanProperty partialUpdated = new BooleanProperty(getDataStructureFactory()
            .allocateBooleanArray(vertexTable.numVertices()));
        vertexTable.addPropertyByName(updatedName, partialUpdated);
        addResource(partialUpdated);
      }
      String updatedNxtName = "$_G_updated_nxt$0";
      for (GmVertexTableWithProperties vertexTable : graphWithProperties.getVertexTables()) {
        BooleanProperty partialUpdatedNxt = new BooleanProperty(getDataStructureFactory()
            .allocateBooleanArray(vertexTable.numVertices()));
        vertexTable.addPropertyByName(updatedNxtName, partialUpdatedNxt);
        addResource(partialUpdatedNxt);
      }
      String distNxtName = "$_G_dist_nxt$0";
      for (GmVertexTableWithProperties vertexTable : graphWithProperties.getVertexTables()) {
        DoubleProperty partialDistNxt = new DoubleProperty(getDataStructureFactory()
            .allocateDoubleArray(vertexTable.numVertices()));
        vertexTable.addPropertyByName(distNxtName, partialDistNxt);
        addResource(partialDistNxt);
      }
      boolean done = false;
      done = false;
      InitHeterogeneous init = new InitHeterogeneous(getRuntimeConfig(), getOrigin());
      // Init is reused for each table; from, to and vertexTable are set every time so the range
      // matches that table's vertex count.
      for (GmVertexTableWithProperties mergedVertexTable : graphWithProperties.getVertexTables()) {
        GmSetProperty<String> labels = mergedVertexTable.getVertexLabels();
        init.vertexTable = mergedVertexTable;
        init.labels = labels;
        init.from = 0;
        init.to = mergedVertexTable.numVertices();
        init.root = root;
        init.rootVertexTable = rootVertexTable;
        init.graph = graph;
        init.graphWithProperties = graphWithProperties;
        init.distName = distName;
        init.updatedName = updatedName;
        init.distNxtName = distNxtName;
        init.updatedNxtName = updatedNxtName;
        init.prevName = prevName;
        init.prevEdgeName = prevEdgeName;
        Parallel.foreach(init);
      }
      RelaxHeterogeneous relax = new RelaxHeterogeneous(getRuntimeConfig(), getOrigin());
      SwapHeterogeneous swap = new SwapHeterogeneous(getRuntimeConfig(), getOrigin());
      while (!done) {
        boolean anyUpdated = false;
        anyUpdated = false;
        done = true;
        // All relax passes finish before any swap: a relax on one table can write distNxt of
        // another table, so swapping a table early would let later relax passes in the same round
        // read a value from this round.
        for (GmVertexTableWithProperties vertexTable : graphWithProperties.getVertexTables()) {
          GmSetProperty<String> labels = vertexTable.getVertexLabels();
          relax.vertexTable = vertexTable;
          relax.labels = labels;
          relax.from = 0;
          relax.to = vertexTable.numVertices();
          relax.graph = graph;
          relax.graphWithProperties = graphWithProperties;
          relax.prevEdgeName = prevEdgeName;
          relax.prevName = prevName;
          relax.updatedNxtName = updatedNxtName;
          relax.lenName = lenName;
          relax.distName = distName;
          relax.distNxtName = distNxtName;
          relax.updatedName = updatedName;
          Parallel.foreach(relax);
        }
        for (GmVertexTableWithProperties mergedVertexTable : graphWithProperties
            .getVertexTables()) {
          GmSetProperty<String> labels = mergedVertexTable.getVertexLabels();
          swap.vertexTable = mergedVertexTable;
          swap.labels = labels;
          swap.from = 0;
          swap.to = mergedVertexTable.numVertices();
          swap.graph = graph;
          swap.graphWithProperties = graphWithProperties;
          // Seeds the flag with the result so far: if table A reported true, table B starts from
          // true, so the value after the last table is the OR over all tables. It is set back to
          // false only through anyUpdated at the start of each round.
          swap.anyUpdated.set(anyUpdated);
          swap.distNxtName = distNxtName;
          swap.distName = distName;
          swap.updatedNxtName = updatedNxtName;
          swap.updatedName = updatedName;
          Parallel.foreach(swap);
          anyUpdated = swap.anyUpdated.get();
        }
        done = !anyUpdated;
        checkCancellation(getOrigin());
      }
    } finally {
      // Runs on every exit from the try block, including cancellation.
      cleanup();
    }
  }

  /**
   * Gives the same answers for each of the four procedure names: indices 0, 1 and 2 return false,
   * 3, 4 and 5 return true, and any other index throws IllegalArgumentException. An unknown name
   * throws IllegalArgumentException and a null name throws NullPointerException.
   */
  public boolean isOutArg(final String procedureName, final int argIndex) {
    if (procedureName == null) {
      throw new NullPointerException("procedureName must not be null");
    }
    switch (procedureName) {
      case "bellman_ford":
        switch (argIndex) {
          case 0:
            return false;
          case 1:
            return false;
          case 2:
            return false;
          case 3:
            return true;
          case 4:
            return true;
          case 5:
            return true;
          default:
            throw new IllegalArgumentException("invalid argument index " + argIndex +
                " for procedure " + procedureName);
        }
      case "bellman_fordDirected0":
        switch (argIndex) {
          case 0:
            return false;
          case 1:
            return false;
          case 2:
            return false;
          case 3:
            return true;
          case 4:
            return true;
          case 5:
            return true;
          default:
            throw new IllegalArgumentException("invalid argument index " + argIndex +
                " for procedure " + procedureName);
        }
      case "bellman_fordUndirected0":
        switch (argIndex) {
          case 0:
            return false;
          case 1:
            return false;
          case 2:
            return false;
          case 3:
            return true;
          case 4:
            return true;
          case 5:
            return true;
          default:
            throw new IllegalArgumentException("invalid argument index " + argIndex +
                " for procedure " + procedureName);
        }
      case "bellman_fordHeterogeneous0":
        switch (argIndex) {
          case 0:
            return false;
          case 1:
            return false;
          case 2:
            return false;
          case 3:
            return true;
          case 4:
            return true;
          case 5:
            return true;
          default:
            throw new IllegalArgumentException("invalid argument index " + argIndex +
                " for procedure " + procedureName);
        }
      default:
        throw new IllegalArgumentException("unknown procedure name: " + procedureName);
    }
  }
}
