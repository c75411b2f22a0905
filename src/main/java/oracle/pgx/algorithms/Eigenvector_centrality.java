/*
 * Computes eigenvector centrality by power iteration and writes each vertex's score into a named
 * double vertex property. The public entry point picks one of three procedures: undirected,
 * multi-table, or plain directed graphs. Each procedure sets every score to 1/N. It then repeats
 * three parallel passes: sum the neighbours' current scores into a scratch array, reduce that
 * array to an L1 or L2 norm, and rescale it back into the score property. The score property and
 * the scratch array are shared by the passes in that fixed order. Iteration stops at max_iter or
 * once the total absolute change falls to max_diff or below.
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
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.scalar.GmAtomicDouble;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * Holds the three procedure variants, their per-phase parallel loop bodies as inner classes, and
 * the argument metadata used by the caller of these procedures.
 */
public final class Eigenvector_centrality extends App {
  /**
   * Passes a null task context to the other constructor.
   */
  public Eigenvector_centrality() { this(null); }

  public Eigenvector_centrality(TaskContext origin) {
    super(origin);
  }

  /**
   * Dispatches on the graph's shape. The last argument names the vertex property that receives the
   * scores. The same loop parameters are forwarded unchanged to whichever variant is chosen.
   */
  @ProxyProcedure public void eigenvector_centrality(GmGraphWithProperties graphWithProperties, int max_iter, double max_diff, boolean use_l2norm, boolean use_inEdges, @Node String ecName)
      throws InterruptedException {
    // The undirected test comes first, so an undirected graph takes the undirected path even when
    // it is also multi-table; only non-undirected graphs reach the multi-table test.
    if (graphWithProperties.getGraph() instanceof UndirectedGmGraph) {
      eigenvector_centralityUndirected0(graphWithProperties, max_iter, max_diff, use_l2norm, use_inEdges, ecName);
    } else if (graphWithProperties.getGraph().isMultitable()) {
      eigenvector_centralityHeterogeneous0(graphWithProperties, max_iter, max_diff, use_l2norm, use_inEdges, ecName);
    } else {
      eigenvector_centralityDirected0(graphWithProperties, max_iter, max_diff, use_l2norm, use_inEdges, ecName);
    }
  }

  /**
   * Parallel loop body that seeds every vertex of the main table with the same starting score
   * before the first iteration.
   */
  private final class InitDirected extends ThreadPool.ForEachInt
  {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    /**
     * Target score property; the caller assigns it before each foreach.
     */
    DoubleProperty ec;

    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties ecVertexTable;

    private InitDirected(RuntimeConfig runtimeConfig, TaskContext origin)
    {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig()
    {
      return runtimeConfig;
    }

    private TaskContext getOrigin()
    {
      return origin;
    }

    /**
     * Runs over the half-open index range handed out by Parallel.foreach. Each vertex is written
     * by exactly one segment, so no synchronisation is needed.
     */
    @LoopName("_foreach55") public void doSegment(int vertexFrom, int vertexTo) throws InterruptedException
    {
      for (int vertex = vertexFrom; vertex < vertexTo; vertex = vertex + 1) {
        // With N vertices every score starts at 1/N, so the scores sum to 1; for N = 4 each vertex
        // gets 0.25. An empty table gives an empty range, so nothing is divided or written.
        ec.set(vertex, 1.0/vertexTable.numVertices());
      }

      // Checked once per segment rather than per vertex, so a cancellation request is noticed
      // after the current segment finishes.
      Eigenvector_centrality.checkCancellation(getOrigin());
    }
  }

  /**
   * Parallel loop body for one multiplication step: each vertex's new unnormalised score is the
   * sum of its neighbours' current scores.
   */
  private final class ComputeDirected extends ThreadPool.ForEachInt
  {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    /**
     * When true, neighbours are the sources of incoming edges (reverse index); otherwise they are
     * the targets of outgoing edges.
     */
    boolean use_inEdges;

    /**
     * Scratch output written here, while ec is only read. Every vertex therefore sees its
     * neighbours' scores from the previous iteration, regardless of segment scheduling.
     */
    DoubleProperty ecUnnormal;
    DoubleProperty ec;

    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties nodeVertexTable;

    private ComputeDirected(RuntimeConfig runtimeConfig, TaskContext origin)
    {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig()
    {
      return runtimeConfig;
    }

    private TaskContext getOrigin()
    {
      return origin;
    }

    /**
     * Example with edges 0->1, 0->2, 1->2 and all scores 1/3. Following outgoing edges gives 2/3,
     * 1/3, 0; following incoming edges gives 0, 1/3, 2/3.
     */
    @LoopName("_foreach56") public void doSegment(int vertexFrom, int vertexTo) throws InterruptedException
    {
      for (int vertex = vertexFrom; vertex < vertexTo; vertex = vertex + 1) {
        // The flag is tested per vertex but does not change during a pass, so every vertex in a
        // pass uses the same direction.
        if (use_inEdges) {
          double sum = 0.0;
          sum = 0.0;
          // The reverse edges of vertex v occupy the index range rBegin(v) up to but excluding
          // rBegin(v + 1). A vertex with no incoming edges has an empty range and gets a sum of 0.
          long bound = edgeTable.rBegin(vertex + 1);
          for (long nbrEdgeRev = edgeTable.rBegin(vertex); nbrEdgeRev < bound; nbrEdgeRev = nbrEdgeRev + 1L) {
            edgeTable.eRev2Idx(nbrEdgeRev);
            GmEdgeTableWithProperties nbrEdgeTable = edgeTable;
            int nbr = edgeTable.rNodeIdx(nbrEdgeRev);
            nbrEdgeTable.getSourceTable();
            // Reads ec by the neighbour's index in the same main vertex table, since this variant
            // has a single table.
            sum = sum + ec.get(nbr);
          }

          ecUnnormal.set(vertex, sum);
        } else {
          double sum = 0.0;
          sum = 0.0;
          // Outgoing edges of vertex v occupy begin(v) up to begin(v + 1); nodeIdx gives each
          // edge's target vertex.
          long bound = edgeTable.begin(vertex + 1);
          for (long nbrEdge = edgeTable.begin(vertex); nbrEdge < bound; nbrEdge = nbrEdge + 1L) {
            GmEdgeTableWithProperties nbrEdgeTable = edgeTable;
            int nbr = edgeTable.nodeIdx(nbrEdge);
            nbrEdgeTable.getDestinationTable();
            sum = sum + ec.get(nbr);
          }

          // Overwrites the previous iteration's value, so ecUnnormal never needs clearing between
          // iterations.
          ecUnnormal.set(vertex, sum);
        }
      }

      Eigenvector_centrality.checkCancellation(getOrigin());
    }
  }

  /**
   * Parallel reduction body that computes the sum of squares of the unnormalised scores, used for
   * L2 normalisation.
   */
  private final class SumSquaresDirected extends ThreadPool.ForEachInt
  {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    DoubleProperty ecUnnormal;

    /**
     * Shared accumulator across all segments. The procedure resets it before each pass because the
     * same instance is reused every iteration.
     */
    GmAtomicDouble sumSquares = new GmAtomicDouble(0.0);

    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties nodeVertexTable;

    private SumSquaresDirected(RuntimeConfig runtimeConfig, TaskContext origin)
    {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig()
    {
      return runtimeConfig;
    }

    private TaskContext getOrigin()
    {
      return origin;
    }

    @LoopName("_foreach59") public void doSegment(int vertexFrom, int vertexTo) throws InterruptedException
    {
      // Each segment sums into a local variable and publishes once with atomicAdd, so the shared
      // atomic is touched once per segment instead of once per vertex.
      double sumSquaresPrv = 0.0;
      sumSquaresPrv = 0.0;
      for (int vertex = vertexFrom; vertex < vertexTo; vertex = vertex + 1) {
        sumSquaresPrv = sumSquaresPrv + (ecUnnormal.get(vertex) * ecUnnormal.get(vertex));
      }

      // Floating-point addition order depends on how segments finish, so the total can differ in
      // the last bits between runs.
      sumSquares.atomicAdd(sumSquaresPrv);

      Eigenvector_centrality.checkCancellation(getOrigin());
    }
  }

  /**
   * Parallel reduction body that computes the sum of absolute values of the unnormalised scores,
   * used for L1 normalisation.
   */
  private final class SumAbsDirected extends ThreadPool.ForEachInt
  {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    DoubleProperty ecUnnormal;

    GmAtomicDouble sumAbs = new GmAtomicDouble(0.0);

    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties nodeVertexTable;

    private SumAbsDirected(RuntimeConfig runtimeConfig, TaskContext origin)
    {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig()
    {
      return runtimeConfig;
    }

    private TaskContext getOrigin()
    {
      return origin;
    }

    @LoopName("_foreach60") public void doSegment(int vertexFrom, int vertexTo) throws InterruptedException
    {
      double sumAbsPrv = 0.0;
      sumAbsPrv = 0.0;
      for (int vertex = vertexFrom; vertex < vertexTo; vertex = vertex + 1) {
        // Absolute values are taken because the sum is used as an L1 norm; with the non-negative
        // starting scores the values stay non-negative anyway.
        sumAbsPrv = sumAbsPrv + Math.abs(ecUnnormal.get(vertex));
      }

      sumAbs.atomicAdd(sumAbsPrv);

      Eigenvector_centrality.checkCancellation(getOrigin());
    }
  }

  /**
   * Parallel loop body that rescales the unnormalised scores into ec by factor s and accumulates
   * the total absolute change, which drives convergence.
   */
  private final class NormalizeDirected extends ThreadPool.ForEachInt
  {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    DoubleProperty ec;
    DoubleProperty ecUnnormal;
    /**
     * Scale factor chosen by the procedure for this iteration; it is 1 divided by the chosen norm,
     * or 1 when the norm is 0.
     */
    double s = 0.0;

    /**
     * Total of |old − new| over all vertices; the procedure resets it before each pass.
     */
    GmAtomicDouble diff = new GmAtomicDouble(0.0);

    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties nodeVertexTable;

    private NormalizeDirected(RuntimeConfig runtimeConfig, TaskContext origin)
    {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig()
    {
      return runtimeConfig;
    }

    private TaskContext getOrigin()
    {
      return origin;
    }

    @LoopName("_foreach61") public void doSegment(int vertexFrom, int vertexTo) throws InterruptedException
    {
      double diffPrv = 0.0;
      diffPrv = 0.0;
      for (int vertex = vertexFrom; vertex < vertexTo; vertex = vertex + 1) {
        double val = 0.0;
        // Example: unnormalised 2/3, 1/3, 0 with L1 norm 1 gives s = 1, so the new scores are 2/3,
        // 1/3, 0.
        val = ecUnnormal.get(vertex) * s;
        // The old score must be read before it is overwritten on the next line. Continuing the
        // example from 1/3 each: diff = 1/3 + 0 + 1/3 = 2/3.
        diffPrv = diffPrv + Math.abs(ec.get(vertex) - val);
        // Safe to overwrite now because no pass reading ec runs concurrently; Compute has already
        // finished for this iteration.
        ec.set(vertex, val);
      }

      diff.atomicAdd(diffPrv);

      Eigenvector_centrality.checkCancellation(getOrigin());
    }
  }

  /**
   * Directed single-table variant. It validates the graph and the output property, allocates one
   * scratch array, seeds scores, then loops compute → norm → normalise. Reusable loop-body objects
   * carry the shared arrays between phases.
   */
  @Procedure public void eigenvector_centralityDirected0(GmGraphWithProperties graphWithProperties, int max_iter, double max_diff, boolean use_l2norm, boolean use_inEdges, @Node String ecName)
      throws InterruptedException
  {
    GmGraph graph = graphWithProperties.getGraph();
    GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
    GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
    // Thrown before the try block, so this early exit skips the cleanup in finally.
    if (!graph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
    }

    try {
      DoubleProperty ec = (DoubleProperty) graphWithProperties.getVertexPropertyByName(ecName);
      // The output property must have one slot per vertex. Otherwise indexing by vertex id in the
      // loop bodies would not line up with the graph.
      if (ec.size() != graph.numVertices()) {
        throw new IllegalArgumentException("" + (ec) + " is not a valid " + ("node") + " property for " + (graph) + "");
      }

      String ecUnnormalName = "$_G_ec_unnormal$2";
      // One scratch double per vertex, registered on the graph under a name distinct from the
      // other variants and handed to addResource.
      DoubleProperty ecUnnormal = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(vertexTable.numVertices()));
      graphWithProperties.addVertexPropertyByName(ecUnnormalName, ecUnnormal);
      addResource(ecUnnormal);
      int iter = 0;
      double diff = 0.0;
      diff = 0.0;
      iter = 0;
      InitDirected initDirected = new InitDirected(getRuntimeConfig(), getOrigin());
      initDirected.graph = graph;
      initDirected.graphWithProperties = graphWithProperties;
      initDirected.vertexTable = vertexTable;
      initDirected.edgeTable = edgeTable;
      initDirected.ec = ec;
      // Every loop body in this procedure spans the whole main vertex table, from 0 to
      // numVertices.
      initDirected.from = 0;
      initDirected.to = vertexTable.numVertices();
      // Parallel.foreach returns after all segments finish, so every score is seeded before the
      // first compute pass.
      Parallel.foreach(initDirected);
      // Created once and re-armed with fields on every iteration, rather than allocated per pass.
      ComputeDirected computeDirected = new ComputeDirected(getRuntimeConfig(), getOrigin());
      SumSquaresDirected sumSquaresDirected = new SumSquaresDirected(getRuntimeConfig(), getOrigin());
      SumAbsDirected sumAbsDirected = new SumAbsDirected(getRuntimeConfig(), getOrigin());
      NormalizeDirected normalizeDirected = new NormalizeDirected(getRuntimeConfig(), getOrigin());
      // A do-while, so at least one iteration runs even when max_iter is 0 or negative. After
      // that, the loop continues only while iter < max_iter and diff > max_diff. For example,
      // max_iter = 1 always stops after one pass.
      do {
        double s = 0.0;
        iter = iter + 1;
        // Cleared so the normalise pass starts from zero; the value from the previous iteration
        // was already used in the loop test.
        diff = 0.0;
        computeDirected.graph = graph;
        computeDirected.graphWithProperties = graphWithProperties;
        computeDirected.vertexTable = vertexTable;
        computeDirected.edgeTable = edgeTable;
        computeDirected.ec = ec;
        computeDirected.ecUnnormal = ecUnnormal;
        computeDirected.use_inEdges = use_inEdges;
        computeDirected.from = 0;
        computeDirected.to = vertexTable.numVertices();
        // Must complete before any norm is taken, since the norm is computed over the freshly
        // written ecUnnormal.
        Parallel.foreach(computeDirected);
        // L2 norm when requested, otherwise L1; the choice affects only the scale factor s.
        if (use_l2norm) {
          double l2Sum = 0.0;
          double sumSquares = 0.0;
          sumSquares = 0.0;
          sumSquaresDirected.graph = graph;
          sumSquaresDirected.graphWithProperties = graphWithProperties;
          sumSquaresDirected.vertexTable = vertexTable;
          sumSquaresDirected.edgeTable = edgeTable;
          // Resets the reused accumulator to 0 so the previous iteration's sum is not carried into
          // this one.
          sumSquaresDirected.sumSquares.set(sumSquares);
          sumSquaresDirected.ecUnnormal = ecUnnormal;
          sumSquaresDirected.from = 0;
          sumSquaresDirected.to = vertexTable.numVertices();
          Parallel.foreach(sumSquaresDirected);
          sumSquares = sumSquaresDirected.sumSquares.get();
          l2Sum = sumSquares;
          // If every unnormalised score is 0 (for example, no vertex has neighbours in the chosen
          // direction), s = 1 avoids dividing by zero. The scores then simply become 0.
          if (l2Sum == 0.0) {
            s = 1.0;
          } else {
            // Example: unnormalised 2/3, 1/3, 0 gives a sum of squares of 5/9, so s = 3/√5 ≈ 1.342
            // and the scores become about 0.894, 0.447, 0.
            s = 1.0 / Math.sqrt(l2Sum);
          }

        } else {
          double l1Sum = 0.0;
          double sumAbs = 0.0;
          sumAbs = 0.0;
          sumAbsDirected.graph = graph;
          sumAbsDirected.graphWithProperties = graphWithProperties;
          sumAbsDirected.vertexTable = vertexTable;
          sumAbsDirected.edgeTable = edgeTable;
          sumAbsDirected.sumAbs.set(sumAbs);
          sumAbsDirected.ecUnnormal = ecUnnormal;
          sumAbsDirected.from = 0;
          sumAbsDirected.to = vertexTable.numVertices();
          Parallel.foreach(sumAbsDirected);
          sumAbs = sumAbsDirected.sumAbs.get();
          l1Sum = sumAbs;
          // Same zero guard as the L2 branch; with the L1 norm a nonzero result makes the new
          // scores sum to 1 in absolute value.
          if (l1Sum == 0.0) {
            s = 1.0;
          } else {
            // Example: unnormalised 0, 1/3, 2/3 has an L1 norm of 1, so s = 1 and the values are
            // kept as they are.
            s = 1.0 / l1Sum;
          }

        }

        normalizeDirected.graph = graph;
        normalizeDirected.graphWithProperties = graphWithProperties;
        normalizeDirected.vertexTable = vertexTable;
        normalizeDirected.edgeTable = edgeTable;
        // Seeds the shared accumulator with the local diff, which was just reset to 0 for this
        // iteration.
        normalizeDirected.diff.set(diff);
        normalizeDirected.s = s;
        normalizeDirected.ecUnnormal = ecUnnormal;
        normalizeDirected.ec = ec;
        normalizeDirected.from = 0;
        normalizeDirected.to = vertexTable.numVertices();
        // After this pass ec holds the new normalised scores, and diff is read back for the loop
        // test.
        Parallel.foreach(normalizeDirected);
        diff = normalizeDirected.diff.get();

        // Lets a cancellation stop the loop between iterations as well as inside the parallel
        // passes.
        checkCancellation(getOrigin());
      } while ((iter < max_iter) && (diff > max_diff));
    } finally {
      // Runs on normal loop exit, on cancellation and on any exception thrown inside the try
      // block.
      cleanup();
    }
  }

  /**
   * Undirected counterpart of InitDirected, with the same seeding rule of 1/N per vertex.
   */
  private final class InitUndirected extends ThreadPool.ForEachInt
  {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    DoubleProperty ec;

    UndirectedGmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties ecVertexTable;

    private InitUndirected(RuntimeConfig runtimeConfig, TaskContext origin)
    {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig()
    {
      return runtimeConfig;
    }

    private TaskContext getOrigin()
    {
      return origin;
    }

    @LoopName("_foreach62") public void doSegment(int vertexFrom, int vertexTo) throws InterruptedException
    {
      for (int vertex = vertexFrom; vertex < vertexTo; vertex = vertex + 1) {
        ec.set(vertex, 1.0/vertexTable.numVertices());
      }

      Eigenvector_centrality.checkCancellation(getOrigin());
    }
  }

  /**
   * Undirected counterpart of ComputeDirected. It follows whichever edge index use_inEdges selects
   * on the undirected graph's main edge table, so the flag still chooses between the forward and
   * reverse index.
   */
  private final class ComputeUndirected extends ThreadPool.ForEachInt
  {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    boolean use_inEdges;

    DoubleProperty ecUnnormal;
    DoubleProperty ec;

    UndirectedGmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties nodeVertexTable;

    private ComputeUndirected(RuntimeConfig runtimeConfig, TaskContext origin)
    {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig()
    {
      return runtimeConfig;
    }

    private TaskContext getOrigin()
    {
      return origin;
    }

    @LoopName("_foreach63") public void doSegment(int vertexFrom, int vertexTo) throws InterruptedException
    {
      for (int vertex = vertexFrom; vertex < vertexTo; vertex = vertex + 1) {
        // Same neighbour-sum rule as the directed loop: neighbours' previous scores are read from
        // ec and the result goes to ecUnnormal at the vertex's own index.
        if (use_inEdges) {
          double sum = 0.0;
          sum = 0.0;
          long bound = edgeTable.rBegin(vertex + 1);
          for (long nbrEdgeRev = edgeTable.rBegin(vertex); nbrEdgeRev < bound; nbrEdgeRev = nbrEdgeRev + 1L) {
            edgeTable.eRev2Idx(nbrEdgeRev);
            GmEdgeTableWithProperties nbrEdgeTable = edgeTable;
            int nbr = edgeTable.rNodeIdx(nbrEdgeRev);
            nbrEdgeTable.getSourceTable();
            sum = sum + ec.get(nbr);
          }

          ecUnnormal.set(vertex, sum);
        } else {
          double sum = 0.0;
          sum = 0.0;
          long bound = edgeTable.begin(vertex + 1);
          for (long nbrEdge = edgeTable.begin(vertex); nbrEdge < bound; nbrEdge = nbrEdge + 1L) {
            GmEdgeTableWithProperties nbrEdgeTable = edgeTable;
            int nbr = edgeTable.nodeIdx(nbrEdge);
            nbrEdgeTable.getDestinationTable();
            sum = sum + ec.get(nbr);
          }

          ecUnnormal.set(vertex, sum);
        }
      }

      Eigenvector_centrality.checkCancellation(getOrigin());
    }
  }

  /**
   * Undirected counterpart of SumSquaresDirected: a per-segment local sum of squares, then one
   * atomic add.
   */
  private final class SumSquaresUndirected extends ThreadPool.ForEachInt
  {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    DoubleProperty ecUnnormal;

    GmAtomicDouble sumSquares = new GmAtomicDouble(0.0);

    UndirectedGmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties nodeVertexTable;

    private SumSquaresUndirected(RuntimeConfig runtimeConfig, TaskContext origin)
    {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig()
    {
      return runtimeConfig;
    }

    private TaskContext getOrigin()
    {
      return origin;
    }

    @LoopName("_foreach66") public void doSegment(int vertexFrom, int vertexTo) throws InterruptedException
    {
      double sumSquaresPrv = 0.0;
      sumSquaresPrv = 0.0;
      for (int vertex = vertexFrom; vertex < vertexTo; vertex = vertex + 1) {
        sumSquaresPrv = sumSquaresPrv + (ecUnnormal.get(vertex) * ecUnnormal.get(vertex));
      }

      sumSquares.atomicAdd(sumSquaresPrv);

      Eigenvector_centrality.checkCancellation(getOrigin());
    }
  }

  /**
   * Undirected counterpart of SumAbsDirected: a per-segment local sum of absolute values, then one
   * atomic add.
   */
  private final class SumAbsUndirected extends ThreadPool.ForEachInt
  {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    DoubleProperty ecUnnormal;

    GmAtomicDouble sumAbs = new GmAtomicDouble(0.0);

    UndirectedGmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties nodeVertexTable;

    private SumAbsUndirected(RuntimeConfig runtimeConfig, TaskContext origin)
    {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig()
    {
      return runtimeConfig;
    }

    private TaskContext getOrigin()
    {
      return origin;
    }

    @LoopName("_foreach67") public void doSegment(int vertexFrom, int vertexTo) throws InterruptedException
    {
      double sumAbsPrv = 0.0;
      sumAbsPrv = 0.0;
      for (int vertex = vertexFrom; vertex < vertexTo; vertex = vertex + 1) {
        sumAbsPrv = sumAbsPrv + Math.abs(ecUnnormal.get(vertex));
      }

      sumAbs.atomicAdd(sumAbsPrv);

      Eigenvector_centrality.checkCancellation(getOrigin());
    }
  }

  /**
   * Undirected counterpart of NormalizeDirected: it scales by s, accumulates |old − new| and
   * writes the new score.
   */
  private final class NormalizeUndirected extends ThreadPool.ForEachInt
  {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    DoubleProperty ec;
    DoubleProperty ecUnnormal;
    double s = 0.0;

    GmAtomicDouble diff = new GmAtomicDouble(0.0);

    UndirectedGmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties nodeVertexTable;

    private NormalizeUndirected(RuntimeConfig runtimeConfig, TaskContext origin)
    {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig()
    {
      return runtimeConfig;
    }

    private TaskContext getOrigin()
    {
      return origin;
    }

    @LoopName("_foreach68") public void doSegment(int vertexFrom, int vertexTo) throws InterruptedException
    {
      double diffPrv = 0.0;
      diffPrv = 0.0;
      for (int vertex = vertexFrom; vertex < vertexTo; vertex = vertex + 1) {
        double val = 0.0;
        val = ecUnnormal.get(vertex) * s;
        diffPrv = diffPrv + Math.abs(ec.get(vertex) - val);
        ec.set(vertex, val);
      }

      diff.atomicAdd(diffPrv);

      Eigenvector_centrality.checkCancellation(getOrigin());
    }
  }

  /**
   * Undirected single-table variant. Its control flow, validation, zero-norm guard and termination
   * rule match the directed procedure.
   */
  @Procedure public void eigenvector_centralityUndirected0(GmGraphWithProperties graphWithProperties, int max_iter, double max_diff, boolean use_l2norm, boolean use_inEdges, @Node String ecName)
      throws InterruptedException
  {
    // The dispatcher calls this only after its instanceof test, so the cast holds on that path.
    UndirectedGmGraph graph = (UndirectedGmGraph) graphWithProperties.getGraph();
    GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
    GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
    if (!graph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
    }

    try {
      DoubleProperty ec = (DoubleProperty) graphWithProperties.getVertexPropertyByName(ecName);
      if (ec.size() != graph.numVertices()) {
        throw new IllegalArgumentException("" + (ec) + " is not a valid " + ("node") + " property for " + (graph) + "");
      }

      // A scratch property name distinct from those of the other two variants.
      String ecUnnormalName = "$_G_ec_unnormal$1";
      DoubleProperty ecUnnormal = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(vertexTable.numVertices()));
      graphWithProperties.addVertexPropertyByName(ecUnnormalName, ecUnnormal);
      addResource(ecUnnormal);
      int iter = 0;
      double diff = 0.0;
      diff = 0.0;
      iter = 0;
      InitUndirected initUndirected = new InitUndirected(getRuntimeConfig(), getOrigin());
      initUndirected.graph = graph;
      initUndirected.graphWithProperties = graphWithProperties;
      initUndirected.vertexTable = vertexTable;
      initUndirected.edgeTable = edgeTable;
      initUndirected.ec = ec;
      initUndirected.from = 0;
      initUndirected.to = vertexTable.numVertices();
      Parallel.foreach(initUndirected);
      ComputeUndirected computeUndirected = new ComputeUndirected(getRuntimeConfig(), getOrigin());
      SumSquaresUndirected sumSquaresUndirected = new SumSquaresUndirected(getRuntimeConfig(), getOrigin());
      SumAbsUndirected sumAbsUndirected = new SumAbsUndirected(getRuntimeConfig(), getOrigin());
      NormalizeUndirected normalizeUndirected = new NormalizeUndirected(getRuntimeConfig(), getOrigin());
      // Same loop as the directed version: one or more iterations, each running compute, then one
      // norm pass, then normalise, then a cancellation check.
      do {
        double s = 0.0;
        iter = iter + 1;
        diff = 0.0;
        computeUndirected.graph = graph;
        computeUndirected.graphWithProperties = graphWithProperties;
        computeUndirected.vertexTable = vertexTable;
        computeUndirected.edgeTable = edgeTable;
        computeUndirected.ec = ec;
        computeUndirected.ecUnnormal = ecUnnormal;
        computeUndirected.use_inEdges = use_inEdges;
        computeUndirected.from = 0;
        computeUndirected.to = vertexTable.numVertices();
        Parallel.foreach(computeUndirected);
        if (use_l2norm) {
          double l2Sum = 0.0;
          double sumSquares = 0.0;
          sumSquares = 0.0;
          sumSquaresUndirected.graph = graph;
          sumSquaresUndirected.graphWithProperties = graphWithProperties;
          sumSquaresUndirected.vertexTable = vertexTable;
          sumSquaresUndirected.edgeTable = edgeTable;
          sumSquaresUndirected.sumSquares.set(sumSquares);
          sumSquaresUndirected.ecUnnormal = ecUnnormal;
          sumSquaresUndirected.from = 0;
          sumSquaresUndirected.to = vertexTable.numVertices();
          Parallel.foreach(sumSquaresUndirected);
          sumSquares = sumSquaresUndirected.sumSquares.get();
          l2Sum = sumSquares;
          if (l2Sum == 0.0) {
            s = 1.0;
          } else {
            s = 1.0 / Math.sqrt(l2Sum);
          }

        } else {
          double l1Sum = 0.0;
          double sumAbs = 0.0;
          sumAbs = 0.0;
          sumAbsUndirected.graph = graph;
          sumAbsUndirected.graphWithProperties = graphWithProperties;
          sumAbsUndirected.vertexTable = vertexTable;
          sumAbsUndirected.edgeTable = edgeTable;
          sumAbsUndirected.sumAbs.set(sumAbs);
          sumAbsUndirected.ecUnnormal = ecUnnormal;
          sumAbsUndirected.from = 0;
          sumAbsUndirected.to = vertexTable.numVertices();
          Parallel.foreach(sumAbsUndirected);
          sumAbs = sumAbsUndirected.sumAbs.get();
          l1Sum = sumAbs;
          if (l1Sum == 0.0) {
            s = 1.0;
          } else {
            s = 1.0 / l1Sum;
          }

        }

        normalizeUndirected.graph = graph;
        normalizeUndirected.graphWithProperties = graphWithProperties;
        normalizeUndirected.vertexTable = vertexTable;
        normalizeUndirected.edgeTable = edgeTable;
        normalizeUndirected.diff.set(diff);
        normalizeUndirected.s = s;
        normalizeUndirected.ecUnnormal = ecUnnormal;
        normalizeUndirected.ec = ec;
        normalizeUndirected.from = 0;
        normalizeUndirected.to = vertexTable.numVertices();
        Parallel.foreach(normalizeUndirected);
        diff = normalizeUndirected.diff.get();

        checkCancellation(getOrigin());
      } while ((iter < max_iter) && (diff > max_diff));
    } finally {
      cleanup();
    }
  }

  /**
   * Seeds the score property of one vertex table in a multi-table graph; the procedure runs it
   * once per table.
   */
  private final class InitHeterogeneous extends ThreadPool.ForEachInt
  {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    String ecName;

    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties ecVertexTable;
    GmSetProperty<String> ecLabels;

    private InitHeterogeneous(RuntimeConfig runtimeConfig, TaskContext origin)
    {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig()
    {
      return runtimeConfig;
    }

    private TaskContext getOrigin()
    {
      return origin;
    }

    @LoopName("_foreach69") public void doSegment(int vertexFrom, int vertexTo) throws InterruptedException
    {
      // The score property is looked up by name in the current table once per segment, since each
      // table stores its own property.
      DoubleProperty ec = (DoubleProperty) ecVertexTable.getPropertyByName(ecName);
      for (int vertex = vertexFrom; vertex < vertexTo; vertex = vertex + 1) {
        // Divides by the vertex count of the whole graph, not of this table. For example, tables
        // of 3 and 1 vertices all start at 0.25, so the scores sum to 1 across all tables.
        ec.set(vertex, 1.0/graph.numVertices());
      }

      Eigenvector_centrality.checkCancellation(getOrigin());
    }
  }

  /**
   * Multi-table compute body. It sums neighbour scores over every edge table attached to the
   * current vertex table, reading each neighbour's score from that neighbour's own table.
   */
  private final class ComputeHeterogeneous extends ThreadPool.ForEachInt
  {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    boolean use_inEdges;
    String ecUnnormalName;
    String ecName;

    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmSetProperty<String> labels;

    private ComputeHeterogeneous(RuntimeConfig runtimeConfig, TaskContext origin)
    {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig()
    {
      return runtimeConfig;
    }

    private TaskContext getOrigin()
    {
      return origin;
    }

    @LoopName("_foreach70") public void doSegment(int vertexFrom, int vertexTo) throws InterruptedException
    {
      // Both properties belong to the table being processed; the neighbours' properties are
      // fetched separately per edge table.
      DoubleProperty ec = (DoubleProperty) vertexTable.getPropertyByName(ecName);
      DoubleProperty ecUnnormal = (DoubleProperty) vertexTable.getPropertyByName(ecUnnormalName);
      for (int vertex = vertexFrom; vertex < vertexTo; vertex = vertex + 1) {
        if (use_inEdges) {
          double sum = 0.0;
          sum = 0.0;
          // Incoming edges may come from several edge tables, each possibly with a different
          // source table, so the sum spans all of them.
          for (GmEdgeTableWithProperties nbrEdgeTable : vertexTable.getEdgeTablesWhereDestination()) {
            LongArray begin = nbrEdgeTable.getRBegin();
            GmVertexTableWithProperties nbrVertexTable = nbrEdgeTable.getSourceTable();
            nbrVertexTable.getVertexLabels();
            nbrEdgeTable.getSourceTable();
            DoubleProperty nbrEc = (DoubleProperty) nbrVertexTable.getPropertyByName(ecName);
            // Offsets come from each edge table's own reverse index, indexed by this vertex's
            // position in the current table.
            long bound = begin.get(vertex + 1);
            for (long nbrEdgeRev = begin.get(vertex); nbrEdgeRev < bound; nbrEdgeRev = nbrEdgeRev + 1L) {
              nbrEdgeTable.eRev2Idx(nbrEdgeRev);
              int nbr = nbrEdgeTable.rNodeIdx(nbrEdgeRev);
              sum = sum + nbrEc.get(nbr);
            }
          }

          ecUnnormal.set(vertex, sum);
        } else {
          double sum = 0.0;
          sum = 0.0;
          // Outgoing edges follow the same rule as incoming ones, using each edge table's forward
          // index and its destination table's scores.
          for (GmEdgeTableWithProperties nbrEdgeTable : vertexTable.getEdgeTablesWhereSource()) {
            LongArray begin = nbrEdgeTable.getBegin();
            GmVertexTableWithProperties nbrVertexTable = nbrEdgeTable.getDestinationTable();
            nbrVertexTable.getVertexLabels();
            nbrEdgeTable.getDestinationTable();
            DoubleProperty nbrEc = (DoubleProperty) nbrVertexTable.getPropertyByName(ecName);
            long bound = begin.get(vertex + 1);
            for (long nbrEdge = begin.get(vertex); nbrEdge < bound; nbrEdge = nbrEdge + 1L) {
              int nbr = nbrEdgeTable.nodeIdx(nbrEdge);
              sum = sum + nbrEc.get(nbr);
            }
          }

          ecUnnormal.set(vertex, sum);
        }
      }

      Eigenvector_centrality.checkCancellation(getOrigin());
    }
  }

  /**
   * Multi-table counterpart of the sum-of-squares reduction, run once per vertex table on that
   * table's scratch array.
   */
  private final class SumSquaresHeterogeneous extends ThreadPool.ForEachInt
  {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    String ecUnnormalName;

    GmAtomicDouble sumSquares = new GmAtomicDouble(0.0);

    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmSetProperty<String> labels;

    private SumSquaresHeterogeneous(RuntimeConfig runtimeConfig, TaskContext origin)
    {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig()
    {
      return runtimeConfig;
    }

    private TaskContext getOrigin()
    {
      return origin;
    }

    @LoopName("_foreach73") public void doSegment(int vertexFrom, int vertexTo) throws InterruptedException
    {
      // Fetched per segment from the current table; each table holds its own scratch array of
      // matching size.
      DoubleProperty ecUnnormal = (DoubleProperty) vertexTable.getPropertyByName(ecUnnormalName);
      double sumSquaresPrv = 0.0;
      sumSquaresPrv = 0.0;
      for (int vertex = vertexFrom; vertex < vertexTo; vertex = vertex + 1) {
        sumSquaresPrv = sumSquaresPrv + (ecUnnormal.get(vertex) * ecUnnormal.get(vertex));
      }

      sumSquares.atomicAdd(sumSquaresPrv);

      Eigenvector_centrality.checkCancellation(getOrigin());
    }
  }

  /**
   * Multi-table counterpart of the L1 reduction, run once per vertex table.
   */
  private final class SumAbsHeterogeneous extends ThreadPool.ForEachInt
  {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    String ecUnnormalName;

    GmAtomicDouble sumAbs = new GmAtomicDouble(0.0);

    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmSetProperty<String> labels;

    private SumAbsHeterogeneous(RuntimeConfig runtimeConfig, TaskContext origin)
    {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig()
    {
      return runtimeConfig;
    }

    private TaskContext getOrigin()
    {
      return origin;
    }

    @LoopName("_foreach74") public void doSegment(int vertexFrom, int vertexTo) throws InterruptedException
    {
      DoubleProperty ecUnnormal = (DoubleProperty) vertexTable.getPropertyByName(ecUnnormalName);
      double sumAbsPrv = 0.0;
      sumAbsPrv = 0.0;
      for (int vertex = vertexFrom; vertex < vertexTo; vertex = vertex + 1) {
        sumAbsPrv = sumAbsPrv + Math.abs(ecUnnormal.get(vertex));
      }

      sumAbs.atomicAdd(sumAbsPrv);

      Eigenvector_centrality.checkCancellation(getOrigin());
    }
  }

  /**
   * Multi-table counterpart of the normalise pass. It rescales the current table's scratch values
   * into its score property and adds that table's change to diff.
   */
  private final class NormalizeHeterogeneous extends ThreadPool.ForEachInt
  {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    String ecName;
    String ecUnnormalName;
    double s = 0.0;

    GmAtomicDouble diff = new GmAtomicDouble(0.0);

    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmSetProperty<String> labels;

    private NormalizeHeterogeneous(RuntimeConfig runtimeConfig, TaskContext origin)
    {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig()
    {
      return runtimeConfig;
    }

    private TaskContext getOrigin()
    {
      return origin;
    }

    @LoopName("_foreach75") public void doSegment(int vertexFrom, int vertexTo) throws InterruptedException
    {
      // Looked up per segment because the same body object is reused for each vertex table in
      // turn.
      DoubleProperty ecUnnormal = (DoubleProperty) vertexTable.getPropertyByName(ecUnnormalName);
      DoubleProperty ec = (DoubleProperty) vertexTable.getPropertyByName(ecName);
      double diffPrv = 0.0;
      diffPrv = 0.0;
      for (int vertex = vertexFrom; vertex < vertexTo; vertex = vertex + 1) {
        double val = 0.0;
        val = ecUnnormal.get(vertex) * s;
        diffPrv = diffPrv + Math.abs(ec.get(vertex) - val);
        ec.set(vertex, val);
      }

      diff.atomicAdd(diffPrv);

      Eigenvector_centrality.checkCancellation(getOrigin());
    }
  }

  /**
   * Multi-table variant. It gives every vertex table its own scratch array and runs each phase
   * once per table. Norms and diff are combined across all tables, so one scale factor and one
   * convergence test apply to the whole graph.
   */
  @Procedure public void eigenvector_centralityHeterogeneous0(GmGraphWithProperties graphWithProperties, int max_iter, double max_diff, boolean use_l2norm, boolean use_inEdges, @Node String ecName)
      throws InterruptedException
  {
    GmGraph graph = graphWithProperties.getGraph();
    if (!graph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
    }

    try {
      // A single property name reused in every vertex table, which lets the loop bodies find each
      // table's scratch array by name.
      String ecUnnormalName = "$_G_ec_unnormal$0";
      // Each scratch array is sized to its own table. No size check is made on the score property
      // in this variant.
      for (GmVertexTableWithProperties table : graphWithProperties.getVertexTables()) {
        DoubleProperty partialEcUnnormal = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(table.numVertices()));
        table.addPropertyByName(ecUnnormalName, partialEcUnnormal);
        addResource(partialEcUnnormal);
      }

      int iter = 0;
      double diff = 0.0;
      diff = 0.0;
      iter = 0;
      InitHeterogeneous initHeterogeneous = new InitHeterogeneous(getRuntimeConfig(), getOrigin());
      // Tables are seeded one after another, each with a parallel loop over that table's vertices.
      for (GmVertexTableWithProperties ecVertexTable : graphWithProperties.getVertexTables()) {
        GmSetProperty<String> ecLabels = ecVertexTable.getVertexLabels();
        initHeterogeneous.ecVertexTable = ecVertexTable;
        initHeterogeneous.ecLabels = ecLabels;
        initHeterogeneous.from = 0;
        initHeterogeneous.to = ecVertexTable.numVertices();
        initHeterogeneous.graph = graph;
        initHeterogeneous.graphWithProperties = graphWithProperties;
        initHeterogeneous.ecName = ecName;
        Parallel.foreach(initHeterogeneous);
      }

      ComputeHeterogeneous computeHeterogeneous = new ComputeHeterogeneous(getRuntimeConfig(), getOrigin());
      SumSquaresHeterogeneous sumSquaresHeterogeneous = new SumSquaresHeterogeneous(getRuntimeConfig(), getOrigin());
      SumAbsHeterogeneous sumAbsHeterogeneous = new SumAbsHeterogeneous(getRuntimeConfig(), getOrigin());
      NormalizeHeterogeneous normalizeHeterogeneous = new NormalizeHeterogeneous(getRuntimeConfig(), getOrigin());
      do {
        double s = 0.0;
        iter = iter + 1;
        diff = 0.0;
        // Every table's compute pass finishes before any norm is taken, because neighbour scores
        // are read across tables and ec is not written until normalise.
        for (GmVertexTableWithProperties vertexTable : graphWithProperties.getVertexTables()) {
          GmSetProperty<String> labels = vertexTable.getVertexLabels();
          computeHeterogeneous.vertexTable = vertexTable;
          computeHeterogeneous.labels = labels;
          computeHeterogeneous.from = 0;
          computeHeterogeneous.to = vertexTable.numVertices();
          computeHeterogeneous.graph = graph;
          computeHeterogeneous.graphWithProperties = graphWithProperties;
          computeHeterogeneous.ecName = ecName;
          computeHeterogeneous.ecUnnormalName = ecUnnormalName;
          computeHeterogeneous.use_inEdges = use_inEdges;
          Parallel.foreach(computeHeterogeneous);
        }

        if (use_l2norm) {
          double l2Sum = 0.0;
          double sumSquares = 0.0;
          sumSquares = 0.0;
          // The reduction is carried across tables through the reused accumulator, which is seeded
          // with the running total.
          for (GmVertexTableWithProperties vertexTable : graphWithProperties.getVertexTables()) {
            GmSetProperty<String> labels = vertexTable.getVertexLabels();
            sumSquaresHeterogeneous.vertexTable = vertexTable;
            sumSquaresHeterogeneous.labels = labels;
            sumSquaresHeterogeneous.from = 0;
            sumSquaresHeterogeneous.to = vertexTable.numVertices();
            sumSquaresHeterogeneous.graph = graph;
            sumSquaresHeterogeneous.graphWithProperties = graphWithProperties;
            // Seeding with the running total instead of 0 makes the atomic sum accumulate over all
            // tables. For example, table sums of 0.4 and 0.1 give 0.5 after the second table.
            sumSquaresHeterogeneous.sumSquares.set(sumSquares);
            sumSquaresHeterogeneous.ecUnnormalName = ecUnnormalName;
            Parallel.foreach(sumSquaresHeterogeneous);
            // The running total is read back so the next table's pass can continue from it.
            sumSquares = sumSquaresHeterogeneous.sumSquares.get();
          }

          l2Sum = sumSquares;
          if (l2Sum == 0.0) {
            s = 1.0;
          } else {
            s = 1.0 / Math.sqrt(l2Sum);
          }

        } else {
          double l1Sum = 0.0;
          double sumAbs = 0.0;
          sumAbs = 0.0;
          for (GmVertexTableWithProperties vertexTable : graphWithProperties.getVertexTables()) {
            GmSetProperty<String> labels = vertexTable.getVertexLabels();
            sumAbsHeterogeneous.vertexTable = vertexTable;
            sumAbsHeterogeneous.labels = labels;
            sumAbsHeterogeneous.from = 0;
            sumAbsHeterogeneous.to = vertexTable.numVertices();
            sumAbsHeterogeneous.graph = graph;
            sumAbsHeterogeneous.graphWithProperties = graphWithProperties;
            sumAbsHeterogeneous.sumAbs.set(sumAbs);
            sumAbsHeterogeneous.ecUnnormalName = ecUnnormalName;
            Parallel.foreach(sumAbsHeterogeneous);
            sumAbs = sumAbsHeterogeneous.sumAbs.get();
          }

          l1Sum = sumAbs;
          if (l1Sum == 0.0) {
            s = 1.0;
          } else {
            s = 1.0 / l1Sum;
          }

        }

        // One shared s rescales every table, so the norm applies across the whole graph rather
        // than to each table separately.
        for (GmVertexTableWithProperties vertexTable : graphWithProperties.getVertexTables()) {
          GmSetProperty<String> labels = vertexTable.getVertexLabels();
          normalizeHeterogeneous.vertexTable = vertexTable;
          normalizeHeterogeneous.labels = labels;
          normalizeHeterogeneous.from = 0;
          normalizeHeterogeneous.to = vertexTable.numVertices();
          normalizeHeterogeneous.graph = graph;
          normalizeHeterogeneous.graphWithProperties = graphWithProperties;
          // Seeded with the change accumulated from earlier tables, so diff ends as the total
          // change over all vertices.
          normalizeHeterogeneous.diff.set(diff);
          normalizeHeterogeneous.s = s;
          normalizeHeterogeneous.ecUnnormalName = ecUnnormalName;
          normalizeHeterogeneous.ecName = ecName;
          Parallel.foreach(normalizeHeterogeneous);
          // After the last table, diff holds the graph-wide change used by the loop test.
          diff = normalizeHeterogeneous.diff.get();
        }

        checkCancellation(getOrigin());
      } while ((iter < max_iter) && (diff > max_diff));
    } finally {
      // As in the other variants, a semi-sorted failure is thrown before the try block and skips
      // this cleanup.
      cleanup();
    }
  }

  /**
   * Reports which parameters of each procedure are outputs, by position.
   */
  public boolean isOutArg(String procedureName, int argIndex)
  {
    // Checked explicitly so that a null name gives a clear message instead of failing inside the
    // string switch.
    if (procedureName == null) {
      throw new NullPointerException("procedureName must not be null");
    }

    switch (procedureName) {
    case "eigenvector_centrality":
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
        // Index 5 is the score property name, the only output; indices 0 to 4 are the graph and
        // loop settings.
        return true;
      default:
        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
      }
    case "eigenvector_centralityDirected0":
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
      default:
        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
      }
    case "eigenvector_centralityUndirected0":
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
      default:
        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
      }
    case "eigenvector_centralityHeterogeneous0":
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
      default:
        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
      }
    // Any name other than the four procedures is rejected, and within a known name any index
    // outside 0 to 5 is rejected too.
    default:
      throw new IllegalArgumentException("unknown procedure name: " + procedureName);
    }
  }
}
