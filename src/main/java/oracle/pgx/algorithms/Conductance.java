/*
 * Computes the conductance between a vertex set S (the vertices whose long membership property
 * equals num) and the set R of all other vertices: the number of edges leaving S toward R, divided
 * by the smaller of the two degree sums. The dispatching method picks an undirected, multi-table
 * or directed variant. Each variant first fills a temporary integer degree property with a
 * parallel loop. A second parallel loop then sums member degrees, non-member degrees and cut
 * edges, and each segment merges its partial sums into shared atomic counters. Temporary
 * properties are registered as resources and released by cleanup in a finally block, and isOutArg
 * reports that none of the arguments are outputs.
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
import oracle.pgx.runtime.property.impl.LongProperty;
import oracle.pgx.runtime.scalar.GmAtomicInteger;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * This class contains methods related to the conductance measure.
 *
 * <p>The conductance measure for two vertex sets S, R is defined as
 * <p>
 * c(S, R) = e(S, R) / min(deg(S), deg(R))
 */
public final class Conductance extends App {
  public Conductance() {
    // Delegates with a null origin, so the cancellation checks in the parallel loops receive no
    // task context.
    this(null);
  }

  public Conductance(TaskContext origin) {
    // The origin is handed to every loop body created here and is what checkCancellation inspects
    // after each segment.
    super(origin);
  }

  /**
   * Interface method with dynamic dispatch
   */
  @ProxyProcedure
  public double conductance(
    GmGraphWithProperties g,
    @Node String member_name,
    long num) throws InterruptedException {
    // The undirected test comes first, so an undirected graph takes the undirected path even if it
    // is also multi-table; only directed graphs reach the multitable check.
    if (g.getGraph() instanceof UndirectedGmGraph) {
      return conductanceUndirected0(g, member_name, num);
    } else if (g.getGraph().isMultitable()) {
      return conductanceHeterogeneous0(g, member_name, num);
    } else {
      return conductanceDirected0(g, member_name, num);
    }
  }

  /**
   * Parallel loop body that writes each vertex's out-degree from the main vertex table into the
   * degree property over [from, to); the caller must set every field before Parallel.foreach runs
   * it.
   */
  private final class DirectedDegree extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;

    private DirectedDegree(final RuntimeConfig runtimeConfig, final TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return this.runtimeConfig;
    }

    private TaskContext getOrigin() {
      return this.origin;
    }

    IntegerProperty degree;
    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties iterVertexTable;

    @LoopName("_foreach54")
    public void doSegment(
      int beginIter,
      int endIter) throws InterruptedException {
      for (int iter = beginIter; iter < endIter; iter++) {
        // The out-degree is narrowed to int because the degree property stores ints.
        degree.set(iter, (int) vertexTable.outDegree(iter));
      }
      // Cancellation is checked once per finished segment, not once per vertex, so a cancel takes
      // effect only at segment boundaries.
      Conductance.checkCancellation(getOrigin());
    }
  }

  /**
   * Parallel loop body that accumulates the member degree sum, the non-member degree sum and the
   * cut-edge count into three atomic counters shared by all segments; it reads the degree
   * property, so DirectedDegree must have finished first.
   */
  private final class DirectedCount extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;

    private DirectedCount(final RuntimeConfig runtimeConfig, final TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return this.runtimeConfig;
    }

    private TaskContext getOrigin() {
      return this.origin;
    }

    GmAtomicInteger crossSum = new GmAtomicInteger(0);
    GmAtomicInteger outSum = new GmAtomicInteger(0);
    GmAtomicInteger inSum = new GmAtomicInteger(0);
    LongProperty member;
    IntegerProperty degree;
    long num;
    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties mergedVertexTable;

    @LoopName("_foreach55")
    public void doSegment(
      int beginVertex,
      int endVertex) throws InterruptedException {
      // Segment-local accumulators keep the inner loop free of atomics; each counter receives a
      // single atomic add per segment.
      int crossPrv;
      crossPrv = 0;
      int outPrv;
      outPrv = 0;
      int inPrv;
      inPrv = 0;
      for (int vertex = beginVertex; vertex < endVertex; vertex++) {
        // The equal and not-equal tests are exclusive, so every vertex's degree lands in exactly
        // one of the two sums.
        if (member.get(vertex) == num) {
          inPrv += degree.get(vertex);
        }
        if (member.get(vertex) != num) {
          outPrv += degree.get(vertex);
        }
        if (member.get(vertex) == num) {
          int crossCount;
          crossCount = 0;
          int neighbor;
          // Edges are laid out by source vertex, so vertex v owns edge slots begin(v) up to, but
          // excluding, begin(v + 1); the begin table therefore needs one entry past the last
          // vertex.
          long bound = edgeTable.begin(vertex + 1);
          for (long edge = edgeTable.begin(vertex); edge < bound; edge++) {
            neighbor = edgeTable.nodeIdx(edge);
            edgeTable.getDestinationTable();
            // An edge is cut when its other endpoint is outside S; for example, with num = 3 and
            // neighbors whose member values are 3, 7 and 7, crossCount ends at 2.
            if (member.get(neighbor) != num) {
              crossCount++;
            }
          }
          crossPrv += crossCount;
        }
      }
      // Merging here, after the whole segment, makes the final totals independent of how the range
      // was split across threads.
      crossSum.atomicAdd(crossPrv);
      outSum.atomicAdd(outPrv);
      inSum.atomicAdd(inPrv);
      Conductance.checkCancellation(getOrigin());
    }
  }

  /**
   * Computes the conductance measure between the two subsets S and R.
   *
   * @param graphWithProperties input graph
   * @param member_name
   *  vertex property name to determine membership.
   *
   * @param num
   *  S = vertices with property 'member_name' equal to 'num'.
   *
   * @return
   *  the conductance between S and R, where R includes all remaining vertices
   *
   * @throws IllegalArgumentException thrown when the graph is not semi-sorted or the membership property is invalid
   */
  @Procedure
  public double conductanceDirected0(
    GmGraphWithProperties graphWithProperties,
    @Node final String member_name,
    final long num) throws InterruptedException {
    GmGraph g = graphWithProperties.getGraph();
    GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
    GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
    /**
     * check graph
     */
    if (!g.isSemiSorted()) {
      // This check runs before the try block, so nothing has been allocated yet and no cleanup is
      // needed.
      throw new IllegalArgumentException("graph " + g + " is not semi-sorted");
    }
    // Everything allocated inside this block is registered as a resource, and cleanup in the
    // finally clause runs on both normal return and exceptions.
    try {
      /**
       * check member property
       */
      LongProperty member = (LongProperty) graphWithProperties.getVertexPropertyByName(member_name);
      // The membership property must hold one value per vertex; a property that is not a
      // LongProperty already fails at the cast above with a ClassCastException.
      if (member.size() != g.numVertices()) {
        throw new IllegalArgumentException(member + " is not a valid " + "node" + " property for " + g);
      }
      // Name under which the temporary degree array is attached to the graph; the three variants
      // use different names.
      final String _degree = "$GDegree$5";
      // One int slot per vertex of the main vertex table, indexed like the member property.
      IntegerProperty degree = new IntegerProperty(getDataStructureFactory().allocateIntArray(vertexTable.numVertices
        ()));
      graphWithProperties.addVertexPropertyByName(_degree, degree);
      // Registering the array lets cleanup release it when the method exits.
      this.addResource(degree);
      /**
       * vertex loop
       */
      DirectedDegree directedDegree = new DirectedDegree(getRuntimeConfig(), getOrigin());
      directedDegree.graph = g;
      directedDegree.graphWithProperties = graphWithProperties;
      directedDegree.vertexTable = vertexTable;
      directedDegree.edgeTable = edgeTable;
      directedDegree.degree = degree;
      directedDegree.from = 0;
      // The range covers every vertex of the main table, so each degree slot is written before the
      // counting loop reads it.
      directedDegree.to = vertexTable.numVertices();
      // The counting loop below reads the degrees filled here, so this loop has to complete first.
      Parallel.foreach(directedDegree);
      /**
       * sum the edge-cut and the size of the in/out sets
       */
      long d_in;
      d_in = 0;
      int inSum;
      inSum = 0;
      long d_out;
      d_out = 0;
      int outSum;
      outSum = 0;
      long cross;
      cross = 0;
      int crossSum;
      crossSum = 0;
      double sparse;
      sparse = 0;
      crossSum = 0;
      outSum = 0;
      inSum = 0;
      DirectedCount directedCount = new DirectedCount(getRuntimeConfig(), getOrigin());
      // The shared counters are seeded with zero before the loop adds each segment's partial sums.
      directedCount.inSum.set(inSum);
      directedCount.outSum.set(outSum);
      directedCount.crossSum.set(crossSum);
      directedCount.degree = degree;
      directedCount.num = num;
      directedCount.member = member;
      directedCount.graph = g;
      directedCount.graphWithProperties = graphWithProperties;
      directedCount.vertexTable = vertexTable;
      directedCount.edgeTable = edgeTable;
      directedCount.from = 0;
      directedCount.to = vertexTable.numVertices();
      Parallel.foreach(directedCount);
      // The totals are read only after Parallel.foreach, once every segment has made its atomic
      // add.
      inSum = directedCount.inSum.get();
      outSum = directedCount.outSum.get();
      crossSum = directedCount.crossSum.get();
      d_in = inSum;
      d_out = outSum;
      // sparse is the smaller degree sum as a double; for example, d_in = 4 and d_out = 10 give
      // sparse = 4.0.
      sparse = d_in < d_out ? (double) d_in : d_out;
      cross = crossSum;
      /**
       * return conductance measure
       */
      if (sparse == 0) {
        // A zero denominator means S or R carries no degree at all; the result is 0 when there are
        // also no cut edges, for example when S is empty, and positive infinity otherwise.
        double _conductanceDirected0_return64 = cross == 0 ? 0 : Double.POSITIVE_INFINITY;
        return _conductanceDirected0_return64;
      }
      // Example: 3 cut edges over sparse = 4.0 gives 0.75.
      double _conductanceDirected0_return65 = cross / sparse;
      return _conductanceDirected0_return65;
    } finally {
      // Runs on every exit after the membership check has started, releasing the degree array
      // registered above.
      cleanup();
    }
  }

  /**
   * Same per-vertex degree fill as DirectedDegree, reading out-degrees from the main vertex table
   * of an undirected graph.
   */
  private final class UndirectedDegree extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;

    private UndirectedDegree(final RuntimeConfig runtimeConfig, final TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return this.runtimeConfig;
    }

    private TaskContext getOrigin() {
      return this.origin;
    }

    IntegerProperty degree;
    UndirectedGmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties iterVertexTable;

    @LoopName("_foreach57")
    public void doSegment(
      int beginIter,
      int endIter) throws InterruptedException {
      for (int iter = beginIter; iter < endIter; iter++) {
        // Each slot receives the int-narrowed degree the vertex table reports for that vertex.
        degree.set(iter, (int) vertexTable.outDegree(iter));
      }
      Conductance.checkCancellation(getOrigin());
    }
  }

  /**
   * Undirected counterpart of DirectedCount: the same three sums, gathered from the main edge
   * table's per-vertex edge ranges.
   */
  private final class UndirectedCount extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;

    private UndirectedCount(final RuntimeConfig runtimeConfig, final TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return this.runtimeConfig;
    }

    private TaskContext getOrigin() {
      return this.origin;
    }

    GmAtomicInteger crossSum = new GmAtomicInteger(0);
    GmAtomicInteger outSum = new GmAtomicInteger(0);
    GmAtomicInteger inSum = new GmAtomicInteger(0);
    LongProperty member;
    IntegerProperty degree;
    long num;
    UndirectedGmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties mergedVertexTable;

    @LoopName("_foreach58")
    public void doSegment(
      int beginVertex,
      int endVertex) throws InterruptedException {
      // The per-segment partial sums are merged once at the end of the segment, as in
      // DirectedCount.
      int crossPrv;
      crossPrv = 0;
      int outPrv;
      outPrv = 0;
      int inPrv;
      inPrv = 0;
      for (int vertex = beginVertex; vertex < endVertex; vertex++) {
        if (member.get(vertex) == num) {
          inPrv += degree.get(vertex);
        }
        if (member.get(vertex) != num) {
          outPrv += degree.get(vertex);
        }
        // Only members of S scan their edges; an edge is counted from the member side whenever its
        // other endpoint is a non-member.
        if (member.get(vertex) == num) {
          int crossCount;
          crossCount = 0;
          int neighbor;
          // begin(vertex + 1) bounds this vertex's edge slots in the main edge table.
          long bound = edgeTable.begin(vertex + 1);
          for (long edge = edgeTable.begin(vertex); edge < bound; edge++) {
            neighbor = edgeTable.nodeIdx(edge);
            edgeTable.getDestinationTable();
            if (member.get(neighbor) != num) {
              crossCount++;
            }
          }
          crossPrv += crossCount;
        }
      }
      // One atomic add per counter per segment keeps the totals correct however the vertex range
      // is split.
      crossSum.atomicAdd(crossPrv);
      outSum.atomicAdd(outPrv);
      inSum.atomicAdd(inPrv);
      Conductance.checkCancellation(getOrigin());
    }
  }

  /**
   * Computes the conductance measure between the two subsets S and R.
   *
   * @param graphWithProperties input graph
   * @param member_name
   *  vertex property name to determine membership.
   *
   * @param num
   *  S = vertices with property 'member_name' equal to 'num'.
   *
   * @return
   *  the conductance between S and R, where R includes all remaining vertices
   *
   * @throws IllegalArgumentException thrown when the graph is not semi-sorted or the membership property is invalid
   */
  @Procedure
  public double conductanceUndirected0(
    GmGraphWithProperties graphWithProperties,
    @Node final String member_name,
    final long num) throws InterruptedException {
    // The cast succeeds when the call comes from the dispatcher; calling this method directly with
    // a graph that is not an UndirectedGmGraph throws ClassCastException.
    UndirectedGmGraph g = (UndirectedGmGraph) graphWithProperties.getGraph();
    GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
    GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
    /**
     * check graph
     */
    if (!g.isSemiSorted()) {
      // Thrown before the try block, so no resources exist yet to release.
      throw new IllegalArgumentException("graph " + g + " is not semi-sorted");
    }
    try {
      /**
       * check member property
       */
      LongProperty member = (LongProperty) graphWithProperties.getVertexPropertyByName(member_name);
      // One membership value per vertex is required, because both loops index the property by
      // vertex.
      if (member.size() != g.numVertices()) {
        throw new IllegalArgumentException(member + " is not a valid " + "node" + " property for " + g);
      }
      // The degree property name differs from the directed variant's name.
      final String _degree = "$GDegree$4";
      IntegerProperty degree = new IntegerProperty(getDataStructureFactory().allocateIntArray(vertexTable.numVertices
        ()));
      graphWithProperties.addVertexPropertyByName(_degree, degree);
      // Released by cleanup in the finally clause below.
      this.addResource(degree);
      /**
       * vertex loop
       */
      UndirectedDegree undirectedDegree = new UndirectedDegree(getRuntimeConfig(), getOrigin());
      undirectedDegree.graph = g;
      undirectedDegree.graphWithProperties = graphWithProperties;
      undirectedDegree.vertexTable = vertexTable;
      undirectedDegree.edgeTable = edgeTable;
      undirectedDegree.degree = degree;
      undirectedDegree.from = 0;
      undirectedDegree.to = vertexTable.numVertices();
      // The degrees must all be in place before the counting loop starts.
      Parallel.foreach(undirectedDegree);
      /**
       * sum the edge-cut and the size of the in/out sets
       */
      long d_in;
      d_in = 0;
      int inSum;
      inSum = 0;
      long d_out;
      d_out = 0;
      int outSum;
      outSum = 0;
      long cross;
      cross = 0;
      int crossSum;
      crossSum = 0;
      double sparse;
      sparse = 0;
      crossSum = 0;
      outSum = 0;
      inSum = 0;
      UndirectedCount undirectedCount = new UndirectedCount(getRuntimeConfig(), getOrigin());
      // Shared counters start at zero, so their totals cover only this call.
      undirectedCount.inSum.set(inSum);
      undirectedCount.outSum.set(outSum);
      undirectedCount.crossSum.set(crossSum);
      undirectedCount.degree = degree;
      undirectedCount.num = num;
      undirectedCount.member = member;
      undirectedCount.graph = g;
      undirectedCount.graphWithProperties = graphWithProperties;
      undirectedCount.vertexTable = vertexTable;
      undirectedCount.edgeTable = edgeTable;
      undirectedCount.from = 0;
      undirectedCount.to = vertexTable.numVertices();
      // After this returns, the atomic counters hold the totals over all vertices.
      Parallel.foreach(undirectedCount);
      inSum = undirectedCount.inSum.get();
      outSum = undirectedCount.outSum.get();
      crossSum = undirectedCount.crossSum.get();
      d_in = inSum;
      d_out = outSum;
      // Minimum of the two degree sums; for example, d_in = 6 and d_out = 2 give 2.0.
      sparse = d_in < d_out ? (double) d_in : d_out;
      cross = crossSum;
      /**
       * return conductance measure
       */
      if (sparse == 0) {
        // With an empty side, the result is 0 if nothing crosses and positive infinity otherwise.
        double _conductanceUndirected0_return66 = cross == 0 ? 0 : Double.POSITIVE_INFINITY;
        return _conductanceUndirected0_return66;
      }
      // Example: 1 cut edge over sparse = 2.0 gives 0.5.
      double _conductanceUndirected0_return67 = cross / sparse;
      return _conductanceUndirected0_return67;
    } finally {
      cleanup();
    }
  }

  /**
   * Degree fill for one vertex table at a time; the caller reassigns iterVertexTable and the
   * range, and reruns the loop for each table.
   */
  private final class HeterogeneousDegree extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;

    private HeterogeneousDegree(final RuntimeConfig runtimeConfig, final TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return this.runtimeConfig;
    }

    private TaskContext getOrigin() {
      return this.origin;
    }

    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties iterVertexTable;
    GmSetProperty<String> iterLabels;
    String degreeName;

    @LoopName("_foreach60")
    public void doSegment(
      int beginIter,
      int endIter) throws InterruptedException {
      IntegerProperty degree = (IntegerProperty) iterVertexTable.getPropertyByName(degreeName);
      // Indices are local to iterVertexTable, and the degree property is looked up by name on that
      // same table, so each table's degrees stay in its own array.
      for (int iter = beginIter; iter < endIter; iter++) {
        ((IntegerProperty) iterVertexTable.getPropertyByName(degreeName)).set(iter, (int) iterVertexTable
          .outDegree(iter));
      }
      Conductance.checkCancellation(getOrigin());
    }
  }

  /**
   * Counting loop for one vertex table; cut edges are found through every edge table that has this
   * table as its source, and each neighbor's membership is read from its own destination table.
   */
  private final class HeterogeneousCount extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;

    private HeterogeneousCount(final RuntimeConfig runtimeConfig, final TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return this.runtimeConfig;
    }

    private TaskContext getOrigin() {
      return this.origin;
    }

    GmAtomicInteger crossSum = new GmAtomicInteger(0);
    GmAtomicInteger outSum = new GmAtomicInteger(0);
    GmAtomicInteger inSum = new GmAtomicInteger(0);
    String degreeName;
    long num;
    String memberName;
    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties table;
    GmSetProperty<String> labels;

    @LoopName("_foreach61")
    public void doSegment(
      int beginVertex,
      int endVertex) throws InterruptedException {
      // Both properties are fetched by name once per segment; every vertex table must carry the
      // membership property as a LongProperty, or this cast fails.
      IntegerProperty degree = (IntegerProperty) table.getPropertyByName(degreeName);
      LongProperty member = (LongProperty) table.getPropertyByName(memberName);
      int crossPrv;
      crossPrv = 0;
      int outPrv;
      outPrv = 0;
      int inPrv;
      inPrv = 0;
      for (int vertex = beginVertex; vertex < endVertex; vertex++) {
        if (member.get(vertex) == num) {
          inPrv += degree.get(vertex);
        }
        if (member.get(vertex) != num) {
          outPrv += degree.get(vertex);
        }
        if (member.get(vertex) == num) {
          int crossCount;
          crossCount = 0;
          int neighbor;
          // A vertex can have edges in several edge tables, and its cut count sums over all of
          // them.
          for (GmEdgeTableWithProperties edges : table.getEdgeTablesWhereSource()) {
            // Each edge table has its own begin array indexed by the source table's local vertex
            // index.
            LongArray begin = edges.getBegin();
            GmVertexTableWithProperties destination = edges.getDestinationTable();
            destination.getVertexLabels();
            edges.getDestinationTable();
            // The neighbor index is local to the destination table, so its membership must come
            // from that table's copy of the property.
            LongProperty member2 = (LongProperty) destination.getPropertyByName(memberName);
            long bound = begin.get(vertex + 1);
            for (long edge = begin.get(vertex); edge < bound; edge++) {
              neighbor = edges.nodeIdx(edge);
              // Example: num = 2, with neighbors in two destination tables whose values are 2 and
              // 5 gives one cut edge.
              if (member2.get(neighbor) != num) {
                crossCount++;
              }
            }
          }
          // Added to the segment total only after all outgoing edge tables of this vertex have
          // been scanned.
          crossPrv += crossCount;
        }
      }
      crossSum.atomicAdd(crossPrv);
      outSum.atomicAdd(outPrv);
      inSum.atomicAdd(inPrv);
      Conductance.checkCancellation(getOrigin());
    }
  }

  /**
   * Computes the conductance measure between the two subsets S and R.
   *
   * @param graphWithProperties input graph
   * @param member_name
   *  vertex property name to determine membership.
   *
   * @param num
   *  S = vertices with property 'member_name' equal to 'num'.
   *
   * @return
   *  the conductance between S and R, where R includes all remaining vertices
   *
   * @throws IllegalArgumentException thrown when the graph is not semi-sorted
   */
  @Procedure
  public double conductanceHeterogeneous0(
    GmGraphWithProperties graphWithProperties,
    @Node final String member_name,
    final long num) throws InterruptedException {
    GmGraph g = graphWithProperties.getGraph();
    /**
     * check graph
     */
    if (!g.isSemiSorted()) {
      // Checked before any per-table degree arrays are allocated.
      throw new IllegalArgumentException("graph " + g + " is not semi-sorted");
    }
    try {
      final String _degree = "$GDegree$3";
      // Each vertex table gets its own degree array sized to that table, all registered under the
      // same name so the loops can find them by name.
      for (GmVertexTableWithProperties table : graphWithProperties.getVertexTables()) {
        IntegerProperty degree_partial = new IntegerProperty(getDataStructureFactory().allocateIntArray(table
          .numVertices()));
        table.addPropertyByName(_degree, degree_partial);
        // Every per-table array is registered, so cleanup releases all of them.
        this.addResource(degree_partial);
      }
      /**
       * vertex loop
       */
      HeterogeneousDegree heterogeneousDegree = new HeterogeneousDegree(getRuntimeConfig(), getOrigin());
      // One loop object is reused; tables are processed one after another, and the vertices of
      // each table are processed in parallel.
      for (GmVertexTableWithProperties table : graphWithProperties.getVertexTables()) {
        GmSetProperty<String> labels = table.getVertexLabels();
        heterogeneousDegree.iterVertexTable = table;
        heterogeneousDegree.iterLabels = labels;
        heterogeneousDegree.from = 0;
        heterogeneousDegree.to = table.numVertices();
        heterogeneousDegree.graph = g;
        heterogeneousDegree.graphWithProperties = graphWithProperties;
        heterogeneousDegree.degreeName = _degree;
        Parallel.foreach(heterogeneousDegree);
      }
      /**
       * sum the edge-cut and the size of the in/out sets
       */
      long d_in;
      d_in = 0;
      int inSum;
      inSum = 0;
      long d_out;
      d_out = 0;
      int outSum;
      outSum = 0;
      long cross;
      cross = 0;
      int crossSum;
      crossSum = 0;
      double sparse;
      sparse = 0;
      crossSum = 0;
      outSum = 0;
      inSum = 0;
      HeterogeneousCount heterogeneousCount = new HeterogeneousCount(getRuntimeConfig(), getOrigin());
      for (GmVertexTableWithProperties table : graphWithProperties.getVertexTables()) {
        GmSetProperty<String> labels = table.getVertexLabels();
        heterogeneousCount.table = table;
        heterogeneousCount.labels = labels;
        heterogeneousCount.from = 0;
        heterogeneousCount.to = table.numVertices();
        // Seeding the counters with the running totals makes them accumulate across tables; for
        // example, inSum of 5 after table A plus 3 from table B reads back as 8.
        heterogeneousCount.inSum.set(inSum);
        heterogeneousCount.outSum.set(outSum);
        heterogeneousCount.crossSum.set(crossSum);
        heterogeneousCount.degreeName = _degree;
        heterogeneousCount.num = num;
        heterogeneousCount.memberName = member_name;
        heterogeneousCount.graph = g;
        heterogeneousCount.graphWithProperties = graphWithProperties;
        Parallel.foreach(heterogeneousCount);
        // Captures the running totals so that the next table's pass starts from them.
        inSum = heterogeneousCount.inSum.get();
        outSum = heterogeneousCount.outSum.get();
        crossSum = heterogeneousCount.crossSum.get();
      }
      d_in = inSum;
      d_out = outSum;
      // Taken over the sums of all vertex tables, so S and R span every table.
      sparse = d_in < d_out ? (double) d_in : d_out;
      cross = crossSum;
      /**
       * return conductance measure
       */
      if (sparse == 0) {
        // A zero denominator yields 0 when nothing crosses and positive infinity otherwise.
        double _conductanceHeterogeneous0_return68 = cross == 0 ? 0 : Double.POSITIVE_INFINITY;
        return _conductanceHeterogeneous0_return68;
      }
      // Example: 4 cut edges over sparse = 8.0 gives 0.5.
      double _conductanceHeterogeneous0_return69 = cross / sparse;
      return _conductanceHeterogeneous0_return69;
    } finally {
      // Releases every per-table degree array registered above.
      cleanup();
    }
  }

  /**
   * Whether the given argument is an out-argument.
   * The first argument has index 0.
   * @param procedureName the procedure name
   * @param argNum the argument number to test
   * @return true iff the argument at the given position is an out-argument
   */
  public boolean isOutArg(String procedureName, int argNum) {
    // A null name is rejected explicitly before the switch on it.
    if (procedureName == null)
      throw new NullPointerException("procedureName must not be null");
    // Each known procedure takes exactly three arguments, indices 0 to 2, and all of them are
    // inputs; any other index throws IllegalArgumentException.
    switch (procedureName) {
      case "conductance":
        switch (argNum) {
          case 0:
            return false;
          case 1:
            return false;
          case 2:
            return false;
          default:
            throw new IllegalArgumentException("invalid argument index " + argNum + " for procedure " + procedureName);
        }
      case "conductanceDirected0":
        switch (argNum) {
          case 0:
            return false;
          case 1:
            return false;
          case 2:
            return false;
          default:
            throw new IllegalArgumentException("invalid argument index " + argNum + " for procedure " + procedureName);
        }
      case "conductanceUndirected0":
        switch (argNum) {
          case 0:
            return false;
          case 1:
            return false;
          case 2:
            return false;
          default:
            throw new IllegalArgumentException("invalid argument index " + argNum + " for procedure " + procedureName);
        }
      case "conductanceHeterogeneous0":
        switch (argNum) {
          case 0:
            return false;
          case 1:
            return false;
          case 2:
            return false;
          default:
            throw new IllegalArgumentException("invalid argument index " + argNum + " for procedure " + procedureName);
        }
      // Names other than the four procedures in this class are rejected.
      default:
        throw new IllegalArgumentException("unknown procedure name: " + procedureName);
    }
  }
}
