/*
 * Computes personalized PageRank from a source vertex v. Ranks start at 0 except for a 1 at v.
 * Each round, a vertex's next rank is (1 - damp) if it is v, plus damp times the sum of each
 * in-neighbour's rank over its out-degree, plus an optional dangling share. The public entry point
 * picks one of three procedures by graph kind. Each procedure runs a fixed series of parallel
 * ForEachInt passes, filling their fields before every Parallel.foreach call. Rounds repeat until
 * the summed absolute change is at most tol or max_iter rounds have run, and temporaries
 * registered with addResource reach cleanup() in a finally block.
 */
package oracle.pgx.algorithms;

import oracle.pgx.common.util.MemoryResource;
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
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.LongArray;

import sun.misc.Unsafe;

/**
 * getRuntimeConfig, getOrigin, getDataStructureFactory, addResource, cleanup and checkCancellation
 * are inherited, not defined here. Every loop type is a non-static inner class that captures its
 * own RuntimeConfig and TaskContext when it is constructed.
 */
public final class Personalized_pagerank extends App {
  public Personalized_pagerank() {
    this(null);
  }

  public Personalized_pagerank(TaskContext origin) {
    super(origin);
  }

  /**
   * Dispatches on graph shape only and forwards all eight arguments unchanged. The chosen
   * procedure alone decides validation and where results land: the merged-table variants copy back
   * into the rank property at the end, while the heterogeneous one writes the rank property of
   * every vertex table in each round.
   */
  @ProxyProcedure
  public void personalized_pagerank(GmGraphWithProperties graphWithProperties, @Node int v,
      @Node GmVertexTableWithProperties vVertexTableProperties, double tol, double damp,
      int max_iter, boolean norm, @Node String rankName) throws InterruptedException {
    // Tested before isMultitable, so an undirected graph takes the undirected path even if it is
    // also multi-table; reordering these checks changes which procedure such a graph gets.
    if (graphWithProperties.getGraph() instanceof UndirectedGmGraph) {
      personalized_pagerankUndirected0(graphWithProperties, v, vVertexTableProperties, tol, damp,
          max_iter, norm, rankName);
    } else if (graphWithProperties.getGraph().isMultitable()) {
      personalized_pagerankHeterogeneous0(graphWithProperties, v, vVertexTableProperties, tol, damp,
          max_iter, norm, rankName);
    } else {
      personalized_pagerankDirected0(graphWithProperties, v, vVertexTableProperties, tol, damp,
          max_iter, norm, rankName);
    }
  }

  // Off-heap table holding the inverse out-degree and the rank of each vertex side by side
  private static final class MergedRankTable extends App.AbstractMergedProperty implements MemoryResource {
    private static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();

    /**
     * Each vertex entry is two doubles, inverse degree then rank, so an entry is 16 bytes with
     * 8-byte doubles; the zero-byte term adds nothing to the size.
     */
    private static final long ENTRY_SIZE = UnsafeUtils.SIZE_OF_Double
        + (UnsafeUtils.SIZE_OF_Double + 0L * UnsafeUtils.SIZE_OF_Byte);
    private static final long INVERSE_DEGREE_OFFSET = 0;
    /**
     * Rank sits right after the inverse degree inside the same entry, so reading both values for
     * one neighbour touches a single 16-byte slot.
     */
    private static final long RANK_OFFSET = INVERSE_DEGREE_OFFSET + UnsafeUtils.SIZE_OF_Double;

    private final long baseAddress;
    private final long size;
    /**
     * Guards close() so the block is freed once; a second close() is a no-op rather than a second
     * freeMemory on the same address.
     */
    private boolean allocated = true;

    /**
     * Allocates size entries in one off-heap block. The procedures pass the main vertex table's
     * vertex count, so valid indices are 0 to size - 1, and none of the accessors checks bounds.
     */
    private MergedRankTable(long size) {
      this.baseAddress = UnsafeUtils.allocateMemory(size * ENTRY_SIZE, false);
      this.size = size;
    }

    @Override
    public void close() {
      if (this.allocated) {
        UnsafeUtils.freeMemory(this.baseAddress, this.size * ENTRY_SIZE);
        this.allocated = false;
      }
    }

    /**
     * Entry address plus field offset: with a 16-byte entry, index 3 maps to base + 48 for the
     * inverse degree and base + 56 for the rank.
     */
    private long inverseDegreeAddress(long index) {
      return this.baseAddress + index * ENTRY_SIZE + INVERSE_DEGREE_OFFSET;
    }

    private double getInverseDegree(long index) {
      return UNSAFE.getDouble(null, this.inverseDegreeAddress(index));
    }

    private void setInverseDegree(long index, double value) {
      UNSAFE.putDouble(null, this.inverseDegreeAddress(index), value);
    }

    private long rankAddress(long index) {
      return this.baseAddress + index * ENTRY_SIZE + RANK_OFFSET;
    }

    private double getRank(long index) {
      return UNSAFE.getDouble(null, this.rankAddress(index));
    }

    private void setRank(long index, double value) {
      UNSAFE.putDouble(null, this.rankAddress(index), value);
    }
  }

  /**
   * Loads the rank property into the rank slots of the merged table, one vertex per index; the
   * caller sets mergedRank, rank, from and to before Parallel.foreach.
   */
  private final class DirectedCopyRankLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    MergedRankTable mergedRank;
    DoubleProperty rank;
    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties iterVertexTable;

    private DirectedCopyRankLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    @LoopName("_foreach65")
    public void doSegment(int start, int end) throws InterruptedException {
      int i;
      for (i = start; i < end; i++) {
        mergedRank.setRank(i, rank.get(i));
      }
      // Each segment checks for cancellation only after finishing its whole range, so cancellation
      // is noticed at segment boundaries, not per vertex.
      Personalized_pagerank.checkCancellation(getOrigin());
    }
  }

  /**
   * Fills the inverse-degree slot of every vertex with 1 / out-degree, the weight by which that
   * vertex's rank is split among its out-edges in the iterate pass.
   */
  private final class DirectedInverseDegreeLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    MergedRankTable mergedRank;
    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties iterVertexTable;

    private DirectedInverseDegreeLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    @LoopName("_foreach66")
    public void doSegment(int start, int end) throws InterruptedException {
      int i;
      for (i = start; i < end; i++) {
        // The int cast happens first and the division is then done in double: out-degree 4 gives
        // 0.25, and out-degree 0 gives positive infinity, since Java double division by zero does
        // not throw.
        mergedRank.setInverseDegree(i, 1d / (int) vertexTable.outDegree(i));
      }
      Personalized_pagerank.checkCancellation(getOrigin());
    }
  }

  /**
   * Sets every rank slot to 0, replacing the values the copy pass loaded; the procedure then puts
   * 1 at the source vertex, so the iteration starts from that one-hot vector.
   */
  private final class DirectedZeroRankLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    MergedRankTable mergedRank;
    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties rankVertexTable;

    private DirectedZeroRankLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    @LoopName("_foreach67")
    public void doSegment(int start, int end) throws InterruptedException {
      int i;
      for (i = start; i < end; i++) {
        mergedRank.setRank(i, 0);
      }
      Personalized_pagerank.checkCancellation(getOrigin());
    }
  }

  /**
   * Sums the current rank of every vertex with out-degree 0, whose rank has no out-edge to flow
   * along; when norm is set, the procedure spreads that total over all vertices as the dangling
   * factor.
   */
  private final class DirectedDanglingSumLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    GmGraph graph;
    MergedRankTable mergedRank;
    GmAtomicDouble danglingSum = new GmAtomicDouble(0);
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties nVertexTable;

    private DirectedDanglingSumLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    @LoopName("_foreach68")
    public void doSegment(int start, int end) throws InterruptedException {
      // Each segment adds into a local partialSum and publishes it with a single atomicAdd, so
      // threads contend once per segment rather than once per vertex. The order of those adds
      // depends on scheduling, so the last bits of the total can vary between runs.
      double partialSum = 0;
      int n;
      for (partialSum = 0, n = start; n < end; n++) {
        if ((int) vertexTable.outDegree(n) == 0) {
          partialSum += mergedRank.getRank(n);
        }
      }
      danglingSum.atomicAdd(partialSum);
      Personalized_pagerank.checkCancellation(getOrigin());
    }
  }

  /**
   * One pass of the power iteration. For each vertex it reads current ranks from the merged table
   * and writes the new rank into rankNext, leaving the merged table untouched so every vertex in
   * the pass sees the same previous-round values.
   */
  private final class DirectedIterateLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    /**
     * The same constant is added to every vertex in one pass; it is 0 unless norm is set, in which
     * case the procedure recomputes it before each pass.
     */
    double danglingFactor = 0;
    int v;
    GmVertexTableWithProperties vVertexTable;
    double damp;
    GmGraph graph;
    DoubleProperty rankNext;
    MergedRankTable mergedRank;
    /**
     * Collects the L1 change of the pass; the procedure must reset it with set(0) before each run
     * because segments only ever add to it.
     */
    GmAtomicDouble diff = new GmAtomicDouble(0);
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties mergedVertexTable;

    private DirectedIterateLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    @LoopName("_foreach69")
    public void doSegment(int start, int end) throws InterruptedException {
      double diff_prv = 0;
      int i;
      for (diff_prv = 0, i = start; i < end; i++) {
        rankNext.set(i, mergedRank.getRank(i));
        double teleport = 0;
        double propagated = 0;
        double sumW = 0;
        double value = 0;

        sumW = 0;
        // rBegin(i) to rBegin(i + 1) is vertex i's slice of the reverse edge list, so the inner
        // loop visits each incoming edge of i once, with rNodeIdx giving the vertex at the other
        // end.
        long bound = edgeTable.rBegin(i + 1);
        for (long edgeRev = edgeTable.rBegin(i); edgeRev < bound; edgeRev += 1L) {
          edgeTable.eRev2Idx(edgeRev);
          GmEdgeTableWithProperties nbrEdgeTable = edgeTable;
          int nbr = edgeTable.rNodeIdx(edgeRev);
          nbrEdgeTable.getSourceTable();

          // Each in-neighbour contributes its rank split evenly over its out-edges: a neighbour
          // with rank 0.6 and out-degree 3 adds 0.6 * (1/3) = 0.2.
          sumW += mergedRank.getRank(nbr) * mergedRank.getInverseDegree(nbr);
        }
        // Only the source vertex v receives the teleport term; with damp 0.85 that is 0.15 each
        // round, and every other vertex gets 0 here.
        teleport = (i == v) ? 1 - damp : 0;
        propagated = damp * sumW;
        // Example with damp 0.85, v = 0, edges 0->1, 0->2, 1->2, norm false and starting ranks [1,
        // 0, 0]. Vertex 0 has no in-edges and gets 0.15. Vertex 1 gets 0.85 * (1 * 0.5) = 0.425.
        // Vertex 2 gets 0.85 * (1 * 0.5 + 0 * 1) = 0.425.
        value = teleport + propagated + danglingFactor;
        rankNext.set(i, value);
        // Adds the absolute change against the previous round. In the example above the pass
        // totals |0.15 - 1| + 0.425 + 0.425 = 1.7, which the procedure compares with tol.
        diff_prv += Math.abs(value - mergedRank.getRank(i));
      }
      diff.atomicAdd(diff_prv);
      Personalized_pagerank.checkCancellation(getOrigin());
    }
  }

  /**
   * Commits the pass by copying rankNext into the merged table's rank slots. It must run only
   * after the whole iterate pass has finished, or some vertices would read a mix of old and new
   * ranks.
   */
  private final class DirectedCopyNextLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    MergedRankTable mergedRank;
    DoubleProperty rankNext;
    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties tVertexTable;

    private DirectedCopyNextLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    @LoopName("_foreach71")
    public void doSegment(int start, int end) throws InterruptedException {
      int t;
      for (t = start; t < end; t++) {
        mergedRank.setRank(t, rankNext.get(t));
      }
      Personalized_pagerank.checkCancellation(getOrigin());
    }
  }

  /**
   * Writes the final ranks from the merged table into the caller's rank property, which is how the
   * result leaves the off-heap table before cleanup.
   */
  private final class DirectedCopyBackLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    DoubleProperty rank;
    MergedRankTable mergedRank;
    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties iterVertexTable;

    private DirectedCopyBackLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    @LoopName("_foreach72")
    public void doSegment(int start, int end) throws InterruptedException {
      int i;
      for (i = start; i < end; i++) {
        rank.set(i, mergedRank.getRank(i));
      }
      Personalized_pagerank.checkCancellation(getOrigin());
    }
  }

  /**
   * Directed, single-table version. It validates the graph and rank property, builds and
   * initialises the merged table, then loops an optional dangling sum, an iterate pass and a
   * commit pass before copying ranks back. Each step relies on the previous Parallel.foreach
   * having completed over all vertices.
   */
  @Procedure
  public void personalized_pagerankDirected0(GmGraphWithProperties graphWithProperties, @Node int v,
      @Node GmVertexTableWithProperties vVertexTableProperties, double tol, double damp,
      int max_iter, boolean norm, @Node String rankName) throws InterruptedException {
    GmGraph graph = graphWithProperties.getGraph();
    GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
    GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
    // This check runs before the try block, so nothing has been registered yet and cleanup() is
    // not reached when it throws.
    if (!graph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
    }

    try {
      GmVertexTableWithProperties vVertexTable = vVertexTableProperties;
      // The cast assumes the property named rankName holds doubles; a property of another type
      // fails here with ClassCastException inside the try, so cleanup() still runs.
      DoubleProperty rank = (DoubleProperty) graphWithProperties.getVertexPropertyByName(rankName);
      // Rejects a rank property whose length differs from the vertex count, since every pass
      // indexes it by vertex index from 0 to numVertices - 1.
      if (rank.size() != graph.numVertices()) {
        throw new IllegalArgumentException(
            rank + " is not a valid " + "node" + " property for " + graph);
      }

      // Adding new property
      String mergedName = "$mergedProperty4$0";
      // Sized by the main vertex table and attached under a fixed name; addResource makes
      // cleanup() responsible for it, so it is not closed directly here.
      MergedRankTable mergedRankTable = new MergedRankTable(vertexTable.numVertices());
      graphWithProperties.addVertexPropertyByName(mergedName, mergedRankTable);
      addResource(mergedRankTable);

      DirectedCopyRankLoop copyRankLoop0 = new DirectedCopyRankLoop(getRuntimeConfig(), getOrigin());
      copyRankLoop0.vertexTable = vertexTable;
      copyRankLoop0.edgeTable = edgeTable;
      copyRankLoop0.graph = graph;
      copyRankLoop0.graphWithProperties = graphWithProperties;
      copyRankLoop0.rank = rank;
      copyRankLoop0.mergedRank = mergedRankTable;
      copyRankLoop0.from = 0;
      copyRankLoop0.to = vertexTable.numVertices();
      // The inverse-degree pass below does not read ranks, so only the completion of both passes
      // before the iterate pass matters.
      Parallel.foreach(copyRankLoop0);

      DirectedInverseDegreeLoop inverseDegreeLoop1 =
          new DirectedInverseDegreeLoop(getRuntimeConfig(), getOrigin());
      inverseDegreeLoop1.vertexTable = vertexTable;
      inverseDegreeLoop1.edgeTable = edgeTable;
      inverseDegreeLoop1.graph = graph;
      inverseDegreeLoop1.graphWithProperties = graphWithProperties;
      inverseDegreeLoop1.mergedRank = mergedRankTable;
      inverseDegreeLoop1.from = 0;
      inverseDegreeLoop1.to = vertexTable.numVertices();
      Parallel.foreach(inverseDegreeLoop1);

      double vertexCount = 0;
      double diff = 0;
      int iterations = 0;

      iterations = 0;
      DirectedZeroRankLoop zeroRankLoop2 = new DirectedZeroRankLoop(getRuntimeConfig(), getOrigin());
      zeroRankLoop2.vertexTable = vertexTable;
      zeroRankLoop2.edgeTable = edgeTable;
      zeroRankLoop2.graph = graph;
      zeroRankLoop2.graphWithProperties = graphWithProperties;
      zeroRankLoop2.mergedRank = mergedRankTable;
      zeroRankLoop2.from = 0;
      zeroRankLoop2.to = vertexTable.numVertices();
      Parallel.foreach(zeroRankLoop2);

      // Stored as a double so that damp / vertexCount below is floating-point division.
      vertexCount = vertexTable.numVertices();
      // Written from the calling thread after the zeroing pass has finished, making v the only
      // vertex with mass 1; v must be a valid index into the main vertex table.
      mergedRankTable.setRank(v, 1);

      String rankNextName = "$_G_rank_next1$2";
      // rankNext is the write buffer of the double-buffered iteration, one double per vertex,
      // registered for cleanup like the merged table.
      DoubleProperty rankNext =
          new DoubleProperty(getDataStructureFactory().allocateDoubleArray(vertexTable.numVertices()));
      graphWithProperties.addVertexPropertyByName(rankNextName, rankNext);
      addResource(rankNext);

      // The three loop objects are built once and reused every round; their fields are reassigned
      // before each Parallel.foreach, so a field left unassigned would carry its value from the
      // previous round.
      DirectedDanglingSumLoop danglingSumLoop3 =
          new DirectedDanglingSumLoop(getRuntimeConfig(), getOrigin());
      DirectedIterateLoop iterateLoop4 = new DirectedIterateLoop(getRuntimeConfig(), getOrigin());
      DirectedCopyNextLoop copyNextLoop5 = new DirectedCopyNextLoop(getRuntimeConfig(), getOrigin());

      // As a do-while, at least one round always runs, even when max_iter is 0 or below.
      do {
        double danglingFactor = 0;

        iterations++;
        danglingFactor = 0;

        // With norm, the rank held by vertices without out-edges is redistributed evenly to all
        // vertices instead of being dropped from the total.
        if (norm) {
          double danglingSum = 0;

          danglingSum = 0;

          danglingSumLoop3.vertexTable = vertexTable;
          danglingSumLoop3.edgeTable = edgeTable;
          danglingSumLoop3.graph = graph;
          danglingSumLoop3.graphWithProperties = graphWithProperties;
          danglingSumLoop3.mergedRank = mergedRankTable;
          // Reset to 0 because the atomic keeps its value between rounds and segments only add to
          // it.
          danglingSumLoop3.danglingSum.set(danglingSum);
          danglingSumLoop3.from = 0;
          danglingSumLoop3.to = vertexTable.numVertices();
          Parallel.foreach(danglingSumLoop3);
          danglingSum = danglingSumLoop3.danglingSum.get();

          // Example: damp 0.85, 3 vertices and dangling rank 0.425 give 0.85 / 3 * 0.425 ≈ 0.1204,
          // added to every vertex in this round.
          danglingFactor = (damp / vertexCount) * danglingSum;
        }

        diff = 0;

        iterateLoop4.vertexTable = vertexTable;
        iterateLoop4.edgeTable = edgeTable;
        iterateLoop4.graph = graph;
        iterateLoop4.graphWithProperties = graphWithProperties;
        iterateLoop4.mergedRank = mergedRankTable;
        iterateLoop4.rankNext = rankNext;
        // Reset for the same reason as the dangling sum, so diff then holds only this round's L1
        // change.
        iterateLoop4.diff.set(diff);
        iterateLoop4.v = v;
        iterateLoop4.vVertexTable = vVertexTable;
        iterateLoop4.damp = damp;
        iterateLoop4.danglingFactor = danglingFactor;
        iterateLoop4.from = 0;
        iterateLoop4.to = vertexTable.numVertices();
        Parallel.foreach(iterateLoop4);
        diff = iterateLoop4.diff.get();

        copyNextLoop5.vertexTable = vertexTable;
        copyNextLoop5.edgeTable = edgeTable;
        copyNextLoop5.graph = graph;
        copyNextLoop5.graphWithProperties = graphWithProperties;
        copyNextLoop5.rankNext = rankNext;
        copyNextLoop5.mergedRank = mergedRankTable;
        copyNextLoop5.from = 0;
        copyNextLoop5.to = vertexTable.numVertices();
        // Runs after diff is read, so the next round's iterate pass reads the ranks just computed.
        Parallel.foreach(copyNextLoop5);

        // Cancellation is checked once more per round on the calling thread. The loop then stops
        // once diff is at most tol or iterations has reached max_iter, whichever comes first.
        checkCancellation(getOrigin());

      } while (diff > tol && iterations < max_iter);

      // After the loop the merged table already holds the last round's ranks, because the commit
      // pass ran in every round; this pass only moves them to the caller's property.
      DirectedCopyBackLoop copyBackLoop6 = new DirectedCopyBackLoop(getRuntimeConfig(), getOrigin());
      copyBackLoop6.vertexTable = vertexTable;
      copyBackLoop6.edgeTable = edgeTable;
      copyBackLoop6.graph = graph;
      copyBackLoop6.graphWithProperties = graphWithProperties;
      copyBackLoop6.rank = rank;
      copyBackLoop6.mergedRank = mergedRankTable;
      copyBackLoop6.from = 0;
      copyBackLoop6.to = vertexTable.numVertices();
      Parallel.foreach(copyBackLoop6);
    } finally {
      // Runs on every exit from the try block, including the size-check exception, cancellation
      // and interrupts, so cleanup() is reached for whatever was registered with addResource
      // before the failure.
      cleanup();
    }
  }

  // Off-heap table holding the inverse out-degree and the rank of each vertex side by side
  private static final class MergedRankTableUndirected extends App.AbstractMergedProperty
      implements MemoryResource {
    private static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();

    /**
     * Same layout as MergedRankTable: two doubles per vertex, with the inverse degree at offset 0
     * and the rank right after; only its use by the undirected loops differs.
     */
    private static final long ENTRY_SIZE = UnsafeUtils.SIZE_OF_Double
        + (UnsafeUtils.SIZE_OF_Double + 0L * UnsafeUtils.SIZE_OF_Byte);
    private static final long INVERSE_DEGREE_OFFSET = 0;
    private static final long RANK_OFFSET = INVERSE_DEGREE_OFFSET + UnsafeUtils.SIZE_OF_Double;

    private final long baseAddress;
    private final long size;
    private boolean allocated = true;

    /**
     * Sized by the main vertex table of the undirected graph; accessors index it without bounds
     * checks, so indices must stay below size.
     */
    private MergedRankTableUndirected(long size) {
      this.baseAddress = UnsafeUtils.allocateMemory(size * ENTRY_SIZE, false);
      this.size = size;
    }

    /**
     * Idempotent through the allocated flag, like the directed table.
     */
    @Override
    public void close() {
      if (this.allocated) {
        UnsafeUtils.freeMemory(this.baseAddress, this.size * ENTRY_SIZE);
        this.allocated = false;
      }
    }

    private long inverseDegreeAddress(long index) {
      return this.baseAddress + index * ENTRY_SIZE + INVERSE_DEGREE_OFFSET;
    }

    private double getInverseDegree(long index) {
      return UNSAFE.getDouble(null, this.inverseDegreeAddress(index));
    }

    private void setInverseDegree(long index, double value) {
      UNSAFE.putDouble(null, this.inverseDegreeAddress(index), value);
    }

    private long rankAddress(long index) {
      return this.baseAddress + index * ENTRY_SIZE + RANK_OFFSET;
    }

    private double getRank(long index) {
      return UNSAFE.getDouble(null, this.rankAddress(index));
    }

    private void setRank(long index, double value) {
      UNSAFE.putDouble(null, this.rankAddress(index), value);
    }
  }

  /**
   * Undirected counterpart of the directed copy pass, loading the rank property into the merged
   * table before it is zeroed.
   */
  private final class UndirectedCopyRankLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    MergedRankTableUndirected mergedRank;
    DoubleProperty rank;
    UndirectedGmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties iterVertexTable;

    private UndirectedCopyRankLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    @LoopName("_foreach73")
    public void doSegment(int start, int end) throws InterruptedException {
      int i;
      for (i = start; i < end; i++) {
        mergedRank.setRank(i, rank.get(i));
      }
      Personalized_pagerank.checkCancellation(getOrigin());
    }
  }

  /**
   * Uses the inverse out-degree as reported by the undirected graph's vertex table; the same int
   * cast and double division apply, so degree 0 yields positive infinity.
   */
  private final class UndirectedInverseDegreeLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    MergedRankTableUndirected mergedRank;
    UndirectedGmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties iterVertexTable;

    private UndirectedInverseDegreeLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    @LoopName("_foreach74")
    public void doSegment(int start, int end) throws InterruptedException {
      int i;
      for (i = start; i < end; i++) {
        mergedRank.setInverseDegree(i, 1d / (int) vertexTable.outDegree(i));
      }
      Personalized_pagerank.checkCancellation(getOrigin());
    }
  }

  /**
   * Clears every rank slot; the procedure then sets 1 at v.
   */
  private final class UndirectedZeroRankLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    MergedRankTableUndirected mergedRank;
    UndirectedGmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties rankVertexTable;

    private UndirectedZeroRankLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    @LoopName("_foreach75")
    public void doSegment(int start, int end) throws InterruptedException {
      int i;
      for (i = start; i < end; i++) {
        mergedRank.setRank(i, 0);
      }
      Personalized_pagerank.checkCancellation(getOrigin());
    }
  }

  /**
   * Sums the ranks of vertices with outDegree 0, using per-segment partial sums and one atomicAdd
   * per segment.
   */
  private final class UndirectedDanglingSumLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    UndirectedGmGraph graph;
    MergedRankTableUndirected mergedRank;
    GmAtomicDouble danglingSum = new GmAtomicDouble(0);
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties nVertexTable;

    private UndirectedDanglingSumLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    @LoopName("_foreach76")
    public void doSegment(int start, int end) throws InterruptedException {
      double partialSum = 0;
      int n;
      for (partialSum = 0, n = start; n < end; n++) {
        if ((int) vertexTable.outDegree(n) == 0) {
          partialSum += mergedRank.getRank(n);
        }
      }
      danglingSum.atomicAdd(partialSum);
      Personalized_pagerank.checkCancellation(getOrigin());
    }
  }

  /**
   * Same update rule as the directed iterate pass, reading neighbours through rBegin and rNodeIdx
   * of the undirected graph's main edge table.
   */
  private final class UndirectedIterateLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    double danglingFactor = 0;
    int v;
    GmVertexTableWithProperties vVertexTable;
    double damp;
    UndirectedGmGraph graph;
    DoubleProperty rankNext;
    MergedRankTableUndirected mergedRank;
    GmAtomicDouble diff = new GmAtomicDouble(0);
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties mergedVertexTable;

    private UndirectedIterateLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    /**
     * Reads only the merged table and writes only rankNext, so segments never see each other's new
     * values within a pass.
     */
    @LoopName("_foreach77")
    public void doSegment(int start, int end) throws InterruptedException {
      double diff_prv = 0;
      int i;
      for (diff_prv = 0, i = start; i < end; i++) {
        rankNext.set(i, mergedRank.getRank(i));
        double teleport = 0;
        double propagated = 0;
        double sumW = 0;
        double value = 0;

        sumW = 0;
        // The neighbour slice comes from rBegin; each edge in the slice adds its neighbour's rank
        // times inverse degree, e.g. rank 0.4 and degree 2 adds 0.2.
        long bound = edgeTable.rBegin(i + 1);
        for (long edgeRev = edgeTable.rBegin(i); edgeRev < bound; edgeRev += 1L) {
          edgeTable.eRev2Idx(edgeRev);
          GmEdgeTableWithProperties nbrEdgeTable = edgeTable;
          int nbr = edgeTable.rNodeIdx(edgeRev);
          nbrEdgeTable.getSourceTable();

          sumW += mergedRank.getRank(nbr) * mergedRank.getInverseDegree(nbr);
        }
        // Teleport again goes only to v; with damp 0.9, v gets 0.1 per round plus its propagated
        // and dangling shares.
        teleport = (i == v) ? 1 - damp : 0;
        propagated = damp * sumW;
        value = teleport + propagated + danglingFactor;
        rankNext.set(i, value);
        // The per-vertex absolute change is summed per segment and merged into diff with one
        // atomicAdd.
        diff_prv += Math.abs(value - mergedRank.getRank(i));
      }
      diff.atomicAdd(diff_prv);
      Personalized_pagerank.checkCancellation(getOrigin());
    }
  }

  /**
   * Commit pass of the undirected loop; it must follow the full iterate pass.
   */
  private final class UndirectedCopyNextLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    MergedRankTableUndirected mergedRank;
    DoubleProperty rankNext;
    UndirectedGmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties tVertexTable;

    private UndirectedCopyNextLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    @LoopName("_foreach79")
    public void doSegment(int start, int end) throws InterruptedException {
      int t;
      for (t = start; t < end; t++) {
        mergedRank.setRank(t, rankNext.get(t));
      }
      Personalized_pagerank.checkCancellation(getOrigin());
    }
  }

  /**
   * Final copy from the merged table to the caller's rank property, after the last commit.
   */
  private final class UndirectedCopyBackLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    DoubleProperty rank;
    MergedRankTableUndirected mergedRank;
    UndirectedGmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties iterVertexTable;

    private UndirectedCopyBackLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    @LoopName("_foreach80")
    public void doSegment(int start, int end) throws InterruptedException {
      int i;
      for (i = start; i < end; i++) {
        rank.set(i, mergedRank.getRank(i));
      }
      Personalized_pagerank.checkCancellation(getOrigin());
    }
  }

  /**
   * Undirected version. Its steps match the directed procedure one for one, with the undirected
   * graph type and its own merged table and buffer names.
   */
  @Procedure
  public void personalized_pagerankUndirected0(GmGraphWithProperties graphWithProperties, @Node int v,
      @Node GmVertexTableWithProperties vVertexTableProperties, double tol, double damp,
      int max_iter, boolean norm, @Node String rankName) throws InterruptedException {
    // The cast relies on the dispatcher sending only UndirectedGmGraph instances here; a direct
    // call with another graph type throws ClassCastException before any check.
    UndirectedGmGraph graph = (UndirectedGmGraph) graphWithProperties.getGraph();
    GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
    GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
    if (!graph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
    }

    try {
      GmVertexTableWithProperties vVertexTable = vVertexTableProperties;
      DoubleProperty rank = (DoubleProperty) graphWithProperties.getVertexPropertyByName(rankName);
      // The property length must equal the graph's vertex count, as every pass indexes it from 0
      // to numVertices - 1.
      if (rank.size() != graph.numVertices()) {
        throw new IllegalArgumentException(
            rank + " is not a valid " + "node" + " property for " + graph);
      }

      // Adding new property
      String mergedName = "$mergedProperty5$0";
      MergedRankTableUndirected mergedRankTable =
          new MergedRankTableUndirected(vertexTable.numVertices());
      graphWithProperties.addVertexPropertyByName(mergedName, mergedRankTable);
      addResource(mergedRankTable);

      UndirectedCopyRankLoop copyRankLoop0 =
          new UndirectedCopyRankLoop(getRuntimeConfig(), getOrigin());
      copyRankLoop0.vertexTable = vertexTable;
      copyRankLoop0.edgeTable = edgeTable;
      copyRankLoop0.graph = graph;
      copyRankLoop0.graphWithProperties = graphWithProperties;
      copyRankLoop0.rank = rank;
      copyRankLoop0.mergedRank = mergedRankTable;
      copyRankLoop0.from = 0;
      copyRankLoop0.to = vertexTable.numVertices();
      Parallel.foreach(copyRankLoop0);

      UndirectedInverseDegreeLoop inverseDegreeLoop1 =
          new UndirectedInverseDegreeLoop(getRuntimeConfig(), getOrigin());
      inverseDegreeLoop1.vertexTable = vertexTable;
      inverseDegreeLoop1.edgeTable = edgeTable;
      inverseDegreeLoop1.graph = graph;
      inverseDegreeLoop1.graphWithProperties = graphWithProperties;
      inverseDegreeLoop1.mergedRank = mergedRankTable;
      inverseDegreeLoop1.from = 0;
      inverseDegreeLoop1.to = vertexTable.numVertices();
      Parallel.foreach(inverseDegreeLoop1);

      double vertexCount = 0;
      double diff = 0;
      int iterations = 0;

      iterations = 0;
      UndirectedZeroRankLoop zeroRankLoop2 =
          new UndirectedZeroRankLoop(getRuntimeConfig(), getOrigin());
      zeroRankLoop2.vertexTable = vertexTable;
      zeroRankLoop2.edgeTable = edgeTable;
      zeroRankLoop2.graph = graph;
      zeroRankLoop2.graphWithProperties = graphWithProperties;
      zeroRankLoop2.mergedRank = mergedRankTable;
      zeroRankLoop2.from = 0;
      zeroRankLoop2.to = vertexTable.numVertices();
      Parallel.foreach(zeroRankLoop2);

      vertexCount = vertexTable.numVertices();
      // The source vertex starts with all the mass; v indexes the main vertex table.
      mergedRankTable.setRank(v, 1);

      String rankNextName = "$_G_rank_next1$1";
      DoubleProperty rankNext =
          new DoubleProperty(getDataStructureFactory().allocateDoubleArray(vertexTable.numVertices()));
      graphWithProperties.addVertexPropertyByName(rankNextName, rankNext);
      addResource(rankNext);

      UndirectedDanglingSumLoop danglingSumLoop3 =
          new UndirectedDanglingSumLoop(getRuntimeConfig(), getOrigin());
      UndirectedIterateLoop iterateLoop4 =
          new UndirectedIterateLoop(getRuntimeConfig(), getOrigin());
      UndirectedCopyNextLoop copyNextLoop5 =
          new UndirectedCopyNextLoop(getRuntimeConfig(), getOrigin());

      // At least one round runs; the loop stops when diff is at most tol or max_iter rounds have
      // run.
      do {
        double danglingFactor = 0;

        iterations++;
        danglingFactor = 0;

        if (norm) {
          double danglingSum = 0;

          danglingSum = 0;

          danglingSumLoop3.vertexTable = vertexTable;
          danglingSumLoop3.edgeTable = edgeTable;
          danglingSumLoop3.graph = graph;
          danglingSumLoop3.graphWithProperties = graphWithProperties;
          danglingSumLoop3.mergedRank = mergedRankTable;
          danglingSumLoop3.danglingSum.set(danglingSum);
          danglingSumLoop3.from = 0;
          danglingSumLoop3.to = vertexTable.numVertices();
          Parallel.foreach(danglingSumLoop3);
          danglingSum = danglingSumLoop3.danglingSum.get();

          // Dangling share per vertex is damp times dangling rank over vertex count, e.g. 0.85 *
          // 0.2 / 4 = 0.0425.
          danglingFactor = (damp / vertexCount) * danglingSum;
        }

        diff = 0;

        iterateLoop4.vertexTable = vertexTable;
        iterateLoop4.edgeTable = edgeTable;
        iterateLoop4.graph = graph;
        iterateLoop4.graphWithProperties = graphWithProperties;
        iterateLoop4.mergedRank = mergedRankTable;
        iterateLoop4.rankNext = rankNext;
        iterateLoop4.diff.set(diff);
        iterateLoop4.v = v;
        iterateLoop4.vVertexTable = vVertexTable;
        iterateLoop4.damp = damp;
        iterateLoop4.danglingFactor = danglingFactor;
        iterateLoop4.from = 0;
        iterateLoop4.to = vertexTable.numVertices();
        Parallel.foreach(iterateLoop4);
        diff = iterateLoop4.diff.get();

        copyNextLoop5.vertexTable = vertexTable;
        copyNextLoop5.edgeTable = edgeTable;
        copyNextLoop5.graph = graph;
        copyNextLoop5.graphWithProperties = graphWithProperties;
        copyNextLoop5.rankNext = rankNext;
        copyNextLoop5.mergedRank = mergedRankTable;
        copyNextLoop5.from = 0;
        copyNextLoop5.to = vertexTable.numVertices();
        Parallel.foreach(copyNextLoop5);

        checkCancellation(getOrigin());

      } while (diff > tol && iterations < max_iter);

      UndirectedCopyBackLoop copyBackLoop6 =
          new UndirectedCopyBackLoop(getRuntimeConfig(), getOrigin());
      copyBackLoop6.vertexTable = vertexTable;
      copyBackLoop6.edgeTable = edgeTable;
      copyBackLoop6.graph = graph;
      copyBackLoop6.graphWithProperties = graphWithProperties;
      copyBackLoop6.rank = rank;
      copyBackLoop6.mergedRank = mergedRankTable;
      copyBackLoop6.from = 0;
      copyBackLoop6.to = vertexTable.numVertices();
      Parallel.foreach(copyBackLoop6);
    } finally {
      cleanup();
    }
  }

  /**
   * Writes 1 / out-degree into the per-table inverse-degree property of one vertex table; the
   * procedure runs it once per vertex table, changing iterVertexTable between runs.
   */
  private final class HeterogeneousInverseDegreeLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    String inverseDegreeName;
    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties iterVertexTable;
    GmSetProperty<String> iterLabels;

    private HeterogeneousInverseDegreeLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    @LoopName("_foreach81")
    public void doSegment(int start, int end) throws InterruptedException {
      DoubleProperty inverseDegree =
          (DoubleProperty) iterVertexTable.getPropertyByName(inverseDegreeName);
      int i;
      // Looks the property up by name on each vertex, so inverseDegreeName must match the name
      // under which the procedure added the property to this table.
      for (i = start; i < end; i++) {
        ((DoubleProperty) iterVertexTable.getPropertyByName(inverseDegreeName))
            .set(i, 1d / (int) iterVertexTable.outDegree(i));
      }
      Personalized_pagerank.checkCancellation(getOrigin());
    }
  }

  /**
   * Zeroes the named rank property of one vertex table; it runs once per table so every vertex in
   * the graph starts at 0.
   */
  private final class HeterogeneousZeroRankLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    String rankName;
    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties rankVertexTable;
    GmSetProperty<String> rankLabels;

    private HeterogeneousZeroRankLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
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
    public void doSegment(int start, int end) throws InterruptedException {
      // The property is looked up once per segment, followed by plain indexed writes.
      DoubleProperty rankProp = (DoubleProperty) rankVertexTable.getPropertyByName(rankName);
      int i;
      for (i = start; i < end; i++) {
        rankProp.set(i, 0);
      }
      Personalized_pagerank.checkCancellation(getOrigin());
    }
  }

  /**
   * Dangling-sum pass for one vertex table, reading ranks by property name; the procedure chains
   * the tables through the same atomic.
   */
  private final class HeterogeneousDanglingSumLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    GmGraph graph;
    String rankName;
    GmAtomicDouble danglingSum = new GmAtomicDouble(0);
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties nVertexTable;
    GmSetProperty<String> nLabels;

    private HeterogeneousDanglingSumLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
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
    public void doSegment(int start, int end) throws InterruptedException {
      DoubleProperty rankProp = (DoubleProperty) nVertexTable.getPropertyByName(rankName);
      double partialSum = 0;
      int n;
      for (partialSum = 0, n = start; n < end; n++) {
        if ((int) nVertexTable.outDegree(n) == 0) {
          partialSum += rankProp.get(n);
        }
      }
      danglingSum.atomicAdd(partialSum);
      Personalized_pagerank.checkCancellation(getOrigin());
    }
  }

  /**
   * Iterate pass for one destination vertex table. New ranks go to rankNext, while old ranks are
   * read from the rank property of every source table, so all tables must finish this pass before
   * any table copies rankNext back.
   */
  private final class HeterogeneousIterateLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    double danglingFactor = 0;
    int v;
    GmVertexTableWithProperties vVertexTable;
    double damp;
    String inverseDegreeName;
    GmGraph graph;
    String rankNextName;
    String rankName;
    GmAtomicDouble diff = new GmAtomicDouble(0);
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties mergedVertexTable;
    GmSetProperty<String> mergedLabels;

    private HeterogeneousIterateLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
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
    public void doSegment(int start, int end) throws InterruptedException {
      // All three properties are resolved by name once per segment for this table; neighbour
      // properties are resolved per edge table inside the vertex loop.
      DoubleProperty rank = (DoubleProperty) mergedVertexTable.getPropertyByName(rankName);

      DoubleProperty rankNext =
          (DoubleProperty) mergedVertexTable.getPropertyByName(rankNextName);

      DoubleProperty inverseDegree =
          (DoubleProperty) mergedVertexTable.getPropertyByName(inverseDegreeName);

      double diff_prv = 0;
      int i;
      for (diff_prv = 0, i = start; i < end; i++) {
        rankNext.set(i, rank.get(i));
        double teleport = 0;
        double propagated = 0;
        double sumW = 0;
        double value = 0;

        sumW = 0;
        // Visits every edge table whose destination is this vertex table, so in-edges from all
        // source tables contribute to sumW.
        for (GmEdgeTableWithProperties nbrEdgeTable : mergedVertexTable.getEdgeTablesWhereDestination()) {
          LongArray nbrBegin = nbrEdgeTable.getRBegin();

          // Neighbour indices in nbrEdgeTable refer to its source table, so rank and inverse
          // degree must be read from that table's properties, not from mergedVertexTable's.
          GmVertexTableWithProperties nbrVertexTable = nbrEdgeTable.getSourceTable();

          nbrVertexTable.getVertexLabels();
          nbrEdgeTable.getSourceTable();

          DoubleProperty nbrInverseDegree =
              (DoubleProperty) nbrVertexTable.getPropertyByName(inverseDegreeName);

          DoubleProperty nbrRank = (DoubleProperty) nbrVertexTable.getPropertyByName(rankName);

          // nbrBegin is this edge table's reverse index: entries i and i + 1 bound vertex i's
          // incoming edges in this table, giving an empty range when i has none here.
          long bound = nbrBegin.get(i + 1);
          for (long edgeRev = nbrBegin.get(i); edgeRev < bound; edgeRev += 1L) {
            nbrEdgeTable.eRev2Idx(edgeRev);
            int nbr = nbrEdgeTable.rNodeIdx(edgeRev);

            // For example, a neighbour in another table with rank 0.3 and inverse degree 0.5 adds
            // 0.15 before damping.
            sumW += nbrRank.get(nbr) * nbrInverseDegree.get(nbr);
          }
        }
        // Vertex indices are per table, so index equality alone cannot identify v; teleport goes
        // to the vertex for which compare against (vVertexTable, v) returns 0.
        teleport = (Personalized_pagerank.compare(graphWithProperties, mergedVertexTable, i,
            vVertexTable, v) == 0) ? 1 - damp : 0;
        propagated = damp * sumW;
        value = teleport + propagated + danglingFactor;
        rankNext.set(i, value);
        diff_prv += Math.abs(value - rank.get(i));
      }
      diff.atomicAdd(diff_prv);
      Personalized_pagerank.checkCancellation(getOrigin());
    }
  }

  /**
   * Copies rankNext into the rank property for one vertex table. In this procedure it is the
   * per-round commit, and after the last round the rank property already holds the result, so no
   * final copy pass follows.
   */
  private final class HeterogeneousCopyBackLoop extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    String rankName;
    String rankNextName;
    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties tVertexTable;
    GmSetProperty<String> tLabels;

    private HeterogeneousCopyBackLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    @LoopName("_foreach86")
    public void doSegment(int start, int end) throws InterruptedException {
      // Both properties are found by name on the same table, so rankNextName and rankName must
      // match the names the procedure registered and received.
      DoubleProperty tRankNext =
          (DoubleProperty) tVertexTable.getPropertyByName(rankNextName);

      DoubleProperty tRank = (DoubleProperty) tVertexTable.getPropertyByName(rankName);

      int t;
      for (t = start; t < end; t++) {
        tRank.set(t, tRankNext.get(t));
      }
      Personalized_pagerank.checkCancellation(getOrigin());
    }
  }

  /**
   * Multi-table version that works on named per-table properties instead of a merged off-heap
   * table; rank is the caller's own property and is updated in place each round.
   */
  @Procedure
  public void personalized_pagerankHeterogeneous0(GmGraphWithProperties graphWithProperties, @Node int v,
      @Node GmVertexTableWithProperties vVertexTable, double tol, double damp, int max_iter,
      boolean norm, @Node String rankName) throws InterruptedException {
    GmGraph graph = graphWithProperties.getGraph();
    // Thrown before the try, so cleanup() is not reached; nothing has been allocated yet.
    if (!graph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
    }

    try {
      // One inverse-degree property per vertex table, all under the same name so the loops can
      // find them in any table by name; each is registered for cleanup.
      String inverseDegreeName = "$GInverseDegree$4";
      for (GmVertexTableWithProperties vTable : graphWithProperties.getVertexTables()) {
        DoubleProperty degree =
            new DoubleProperty(getDataStructureFactory().allocateDoubleArray(vTable.numVertices()));
        vTable.addPropertyByName(inverseDegreeName, degree);
        addResource(degree);
      }
      HeterogeneousInverseDegreeLoop inverseDegreeLoop0 =
          new HeterogeneousInverseDegreeLoop(getRuntimeConfig(), getOrigin());
      // One Parallel.foreach per vertex table, reusing a single loop object whose table and range
      // are replaced before each run; the runs follow one another.
      for (GmVertexTableWithProperties iterVertexTable : graphWithProperties.getVertexTables()) {
        GmSetProperty<String> iterLabels = iterVertexTable.getVertexLabels();
        inverseDegreeLoop0.iterVertexTable = iterVertexTable;
        inverseDegreeLoop0.iterLabels = iterLabels;
        inverseDegreeLoop0.from = 0;
        inverseDegreeLoop0.to = iterVertexTable.numVertices();
        inverseDegreeLoop0.graph = graph;
        inverseDegreeLoop0.graphWithProperties = graphWithProperties;
        inverseDegreeLoop0.inverseDegreeName = inverseDegreeName;
        Parallel.foreach(inverseDegreeLoop0);
      }

      double vertexCount = 0;
      double diff = 0;
      int iterations = 0;

      iterations = 0;
      // Zeroes the rank property in every table before the source is set, so the starting vector
      // has a single 1.
      HeterogeneousZeroRankLoop zeroRankLoop1 =
          new HeterogeneousZeroRankLoop(getRuntimeConfig(), getOrigin());
      for (GmVertexTableWithProperties rankVertexTable : graphWithProperties.getVertexTables()) {
        GmSetProperty<String> rankLabels = rankVertexTable.getVertexLabels();
        zeroRankLoop1.rankVertexTable = rankVertexTable;
        zeroRankLoop1.rankLabels = rankLabels;
        zeroRankLoop1.from = 0;
        zeroRankLoop1.to = rankVertexTable.numVertices();
        zeroRankLoop1.graph = graph;
        zeroRankLoop1.graphWithProperties = graphWithProperties;
        zeroRankLoop1.rankName = rankName;
        Parallel.foreach(zeroRankLoop1);
      }

      // vertexCount counts vertices across the whole graph, not one table, so the dangling share
      // is spread over every vertex; the next line puts 1 at v in vVertexTable's own rank
      // property.
      vertexCount = graph.numVertices();
      ((DoubleProperty) vVertexTable.getPropertyByName(rankName)).set(v, 1);

      // rankNext buffers are per table under one name, matching the name the iterate and copy
      // passes look up.
      String rankNextName = "$_G_rank_next1$0";
      for (GmVertexTableWithProperties vTable : graphWithProperties.getVertexTables()) {
        DoubleProperty partialRankNext =
            new DoubleProperty(getDataStructureFactory().allocateDoubleArray(vTable.numVertices()));
        vTable.addPropertyByName(rankNextName, partialRankNext);
        addResource(partialRankNext);
      }
      HeterogeneousDanglingSumLoop danglingSumLoop2 =
          new HeterogeneousDanglingSumLoop(getRuntimeConfig(), getOrigin());
      HeterogeneousIterateLoop iterateLoop3 =
          new HeterogeneousIterateLoop(getRuntimeConfig(), getOrigin());
      HeterogeneousCopyBackLoop copyBackLoop4 =
          new HeterogeneousCopyBackLoop(getRuntimeConfig(), getOrigin());

      do {
        double danglingFactor = 0;

        iterations++;
        danglingFactor = 0;

        if (norm) {
          double danglingSum = 0;

          danglingSum = 0;

          // Tables are summed one after another: each run seeds the atomic with the running total,
          // so after the last table it holds the dangling rank of the whole graph. For example,
          // tables contributing 0.1 and 0.3 leave 0.4.
          for (GmVertexTableWithProperties nVertexTable : graphWithProperties.getVertexTables()) {
            GmSetProperty<String> nLabels = nVertexTable.getVertexLabels();

            danglingSumLoop2.nVertexTable = nVertexTable;
            danglingSumLoop2.nLabels = nLabels;
            danglingSumLoop2.from = 0;
            danglingSumLoop2.to = nVertexTable.numVertices();
            danglingSumLoop2.danglingSum.set(danglingSum);
            danglingSumLoop2.rankName = rankName;
            danglingSumLoop2.graph = graph;
            danglingSumLoop2.graphWithProperties = graphWithProperties;
            Parallel.foreach(danglingSumLoop2);
            danglingSum = danglingSumLoop2.danglingSum.get();
          }
          // Computed once per round after all tables have been summed, then added to every vertex
          // in every table.
          danglingFactor = (damp / vertexCount) * danglingSum;
        }

        diff = 0;

        // diff is chained across tables the same way, so the round's L1 change covers all vertex
        // tables.
        for (GmVertexTableWithProperties mergedVertexTable : graphWithProperties.getVertexTables()) {
          GmSetProperty<String> mergedLabels = mergedVertexTable.getVertexLabels();

          iterateLoop3.mergedVertexTable = mergedVertexTable;
          iterateLoop3.mergedLabels = mergedLabels;
          iterateLoop3.from = 0;
          iterateLoop3.to = mergedVertexTable.numVertices();
          iterateLoop3.diff.set(diff);
          iterateLoop3.rankName = rankName;
          iterateLoop3.rankNextName = rankNextName;
          iterateLoop3.graph = graph;
          iterateLoop3.graphWithProperties = graphWithProperties;
          iterateLoop3.inverseDegreeName = inverseDegreeName;
          iterateLoop3.damp = damp;
          iterateLoop3.v = v;
          iterateLoop3.vVertexTable = vVertexTable;
          iterateLoop3.danglingFactor = danglingFactor;
          Parallel.foreach(iterateLoop3);
          diff = iterateLoop3.diff.get();
        }

        // Copying starts only after every table's iterate pass, because the iterate passes of
        // later tables read the rank property of earlier ones through in-edges; copying early
        // would mix rounds.
        for (GmVertexTableWithProperties tVertexTable : graphWithProperties.getVertexTables()) {
          GmSetProperty<String> tLabels = tVertexTable.getVertexLabels();

          copyBackLoop4.tVertexTable = tVertexTable;
          copyBackLoop4.tLabels = tLabels;
          copyBackLoop4.from = 0;
          copyBackLoop4.to = tVertexTable.numVertices();
          copyBackLoop4.graph = graph;
          copyBackLoop4.graphWithProperties = graphWithProperties;
          copyBackLoop4.rankNextName = rankNextName;
          copyBackLoop4.rankName = rankName;
          Parallel.foreach(copyBackLoop4);
        }

        // Each round ends with a cancellation check; rounds continue while diff exceeds tol and
        // fewer than max_iter have run, and at least one always runs.
        checkCancellation(getOrigin());

      } while (diff > tol && iterations < max_iter);
    } finally {
      // No copy-back is needed here because ranks were written in place; cleanup() still runs on
      // any exception from the passes.
      cleanup();
    }
  }

  /**
   * Reports which argument indices are outputs for each procedure name this class exposes; all
   * four names give the same answer.
   */
  public boolean isOutArg(String procedureName, int argIndex) {
    if (procedureName == null) {
      throw new NullPointerException("procedureName must not be null");
    } else {
      switch (procedureName) {
        case "personalized_pagerank": {
          // Index 6 is the only output index; 0 to 5 are inputs, and any other index, 7 included,
          // throws IllegalArgumentException.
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
              return false;
            case 6:
              return true;
            default:
              throw new IllegalArgumentException("invalid argument index " + argIndex
                  + " for procedure " + procedureName);
          }
        }
        case "personalized_pagerankDirected0": {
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
              return false;
            case 6:
              return true;
            default:
              throw new IllegalArgumentException("invalid argument index " + argIndex
                  + " for procedure " + procedureName);
          }
        }
        case "personalized_pagerankUndirected0": {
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
              return false;
            case 6:
              return true;
            default:
              throw new IllegalArgumentException("invalid argument index " + argIndex
                  + " for procedure " + procedureName);
          }
        }
        case "personalized_pagerankHeterogeneous0": {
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
              return false;
            case 6:
              return true;
            default:
              throw new IllegalArgumentException("invalid argument index " + argIndex
                  + " for procedure " + procedureName);
          }
        }
        // Any name other than the four listed is rejected. A null name is caught earlier with its
        // own NullPointerException message, since switching on a null String would otherwise throw
        // one without it.
        default:
          throw new IllegalArgumentException("unknown procedure name: " + procedureName);
      }
    }
  }
}
