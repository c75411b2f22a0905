/*
 * Computes the conductance of each component of a vertex partition and returns the mean, with the
 * smallest value written into the caller's min_cond. The vertex property named by _G_member_name
 * gives each vertex's component number. The public entry point picks one of three procedures by
 * graph kind: undirected, multi-table (heterogeneous) or directed. Each procedure first fills a
 * temporary per-vertex degree property in one parallel pass. Then, for each component number
 * 0..num_comp-1, a second parallel pass sums the degrees inside the component, the degrees outside
 * it, and the edges that leave it, and conductance is derived from those sums.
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
import oracle.pgx.runtime.scalar.GmAtomicDouble;
import oracle.pgx.runtime.scalar.GmAtomicInteger;
import oracle.pgx.runtime.util.arrays.LongArray;

public final class Conductance_small_partition extends App {

  public Conductance_small_partition() {
    this((TaskContext) null);
  }

  public Conductance_small_partition(TaskContext __origin) {
    super(__origin);
  }

  /**
   * Dispatches by graph kind, and the order of the checks matters: an UndirectedGmGraph always
   * takes the undirected path, even if it is also multi-table. Only directed graphs are then
   * tested for multiple tables, and any remaining graph uses the single-table directed procedure.
   */
  @ProxyProcedure
  public double conductance_small_partition(GmGraphWithProperties _G_WithProperties, @Node String _G_member_name, long num_comp, GmAtomicDouble min_cond)
      throws
        InterruptedException {
    if (_G_WithProperties.getGraph() instanceof UndirectedGmGraph) {
      return conductance_small_partitionUndirected0(_G_WithProperties, _G_member_name, num_comp, min_cond);
    }
    if (_G_WithProperties.getGraph().isMultitable()) {
      return conductance_small_partitionHeterogeneous0(_G_WithProperties, _G_member_name, num_comp, min_cond);
    }
    return conductance_small_partitionDirected0(_G_WithProperties, _G_member_name, num_comp, min_cond);
  }

  /**
   * Parallel body that stores each vertex's out-degree into GDegree, so the later per-component
   * passes read a stored int instead of asking the vertex table again for every component.
   */
  private final class _foreach75 extends ThreadPool.ForEachInt {

    private final RuntimeConfig __runtimeConfig;

    private final TaskContext __origin;

    IntegerProperty GDegree;

    GmGraph G36;

    GmGraphWithProperties _G36_WithProperties;

    GmVertexTableWithProperties __G36VertexTable;

    GmEdgeTableWithProperties __G36EdgeTable;

    GmVertexTableWithProperties __iterVertexTable;

    private _foreach75(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return this.__runtimeConfig;
    }

    private TaskContext getOrigin() {
      return this.__origin;
    }

    /**
     * Covers the index range [_iter_from, _iter_to) that the thread pool gives this worker, and
     * checks for cancellation once the range is done.
     */
    @LoopName("_foreach75")
    public void doSegment(int _iter_from, int _iter_to)
        throws
          InterruptedException {
      for (int iter = _iter_from; iter < _iter_to; iter++) {
        // The long degree is cast to int, so degrees are assumed to fit in int range.
        GDegree.set(iter, (int) __G36VertexTable.outDegree(iter));
      }
      Conductance_small_partition.checkCancellation(getOrigin());
    }
  }

  /**
   * Parallel body for one component number num. Across all vertices it sums the degree of member
   * vertices (sum_u5), the degree of non-member vertices (sum_u6) and the out-edges from members
   * to non-members (sum_u7). The caller must reset the three atomics and set num before each run,
   * because one instance is reused for every component.
   */
  private final class _foreach76 extends ThreadPool.ForEachInt {

    private final RuntimeConfig __runtimeConfig;

    private final TaskContext __origin;

    GmGraph G36;

    LongProperty _G_member;

    /**
     * Component number whose membership is tested; a vertex belongs when its _G_member value
     * equals it exactly.
     */
    long num = 0l;

    IntegerProperty GDegree;

    /**
     * Shared totals that every worker adds into once per segment; they are read back by the caller
     * after Parallel.foreach returns.
     */
    GmAtomicInteger sum_u7 = new GmAtomicInteger(0);

    GmAtomicInteger sum_u6 = new GmAtomicInteger(0);

    GmAtomicInteger sum_u5 = new GmAtomicInteger(0);

    GmGraphWithProperties _G36_WithProperties;

    GmVertexTableWithProperties __G36VertexTable;

    GmEdgeTableWithProperties __G36EdgeTable;

    GmVertexTableWithProperties __merged19VertexTable;

    private _foreach76(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return this.__runtimeConfig;
    }

    private TaskContext getOrigin() {
      return this.__origin;
    }

    @LoopName("_foreach76")
    public void doSegment(int _merged19_from, int _merged19_to)
        throws
          InterruptedException {
      // Each worker keeps private partial sums and publishes them with a single atomicAdd per
      // segment, which avoids one atomic update per vertex.
      int sum_u7_prv = 0;
      sum_u7_prv = 0;
      int sum_u6_prv = 0;
      sum_u6_prv = 0;
      int sum_u5_prv = 0;
      sum_u5_prv = 0;
      for (int merged19 = _merged19_from; merged19 < _merged19_to; merged19++) {
        // Every vertex adds its degree to exactly one of the inside or outside sums. For example,
        // degrees 3 (member), 2 (non-member) and 4 (member) give sum_u5=7 and sum_u6=2.
        if (_G_member.get(merged19) == num) {
          sum_u5_prv += GDegree.get(merged19);
        }
        if (_G_member.get(merged19) != num) {
          sum_u6_prv += GDegree.get(merged19);
        }
        // Only edges that leave member vertices are scanned, so sum_u7 counts each boundary edge
        // once, from its inside end.
        if (_G_member.get(merged19) == num) {
          int cnt_j1 = 0;
          cnt_j1 = 0;
          // In this compressed layout, vertex v's out-edges occupy edge indices begin(v) up to
          // begin(v+1), so begin(v+1) is the exclusive end of the range.
          long bound47 = __G36EdgeTable.begin((merged19 + 1));
          for (long _j_nbrEdge = __G36EdgeTable.begin(merged19); _j_nbrEdge < bound47; _j_nbrEdge += 1) {
            GmEdgeTableWithProperties ___j_nbrEdgeEdgeTable = __G36EdgeTable;
            // nodeIdx gives the neighbour at the other end of the edge. A neighbour with a
            // different component number makes the edge a crossing edge.
            int j = __G36EdgeTable.nodeIdx(_j_nbrEdge);
            ___j_nbrEdgeEdgeTable.getDestinationTable();
            if (_G_member.get(j) != num) {
              cnt_j1++;
            }
          }
          sum_u7_prv += cnt_j1;
        }
      }
      sum_u7.atomicAdd(sum_u7_prv);
      sum_u6.atomicAdd(sum_u6_prv);
      sum_u5.atomicAdd(sum_u5_prv);
      Conductance_small_partition.checkCancellation(getOrigin());
    }
  }

  /**
   * Single-table procedure. It rejects a graph that is not semi-sorted before entering the try
   * block, so that failure happens before any temporary property is allocated. It also rejects a
   * member property whose size differs from the vertex count. The finally block calls cleanup() on
   * every exit from the try, including exceptions and cancellation.
   */
  @Procedure
  public double conductance_small_partitionDirected0(GmGraphWithProperties _G36_WithProperties, @Node String _G_member_name, long num_comp,
      GmAtomicDouble min_cond)
      throws
        InterruptedException {
    GmGraph G36 = _G36_WithProperties.getGraph();
    GmVertexTableWithProperties __G36VertexTable = _G36_WithProperties.getMainVertexTable();
    GmEdgeTableWithProperties __G36EdgeTable = _G36_WithProperties.getMainEdgeTable();
    if (!G36.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + G36 + " is not semi-sorted");
    }
    try {
      LongProperty _G_member = (LongProperty) _G36_WithProperties.getVertexPropertyByName(_G_member_name);
      if (_G_member.size() != G36.numVertices()) {
        throw new IllegalArgumentException(_G_member + " is not a valid node property for " + G36);
      }
      // GDegree is attached to the graph under this internal name and registered with addResource,
      // and the finally block calls cleanup().
      String GDegree_name = "$GDegree$11";
      IntegerProperty GDegree = new IntegerProperty(getDataStructureFactory().allocateIntArray((int) __G36VertexTable
          .numVertices()));
      _G36_WithProperties.addVertexPropertyByName(GDegree_name, GDegree);
      addResource(GDegree);
      _foreach75 _foreach751 = new _foreach75(getRuntimeConfig(), getOrigin());
      _foreach751.G36 = G36;
      _foreach751._G36_WithProperties = _G36_WithProperties;
      _foreach751.__G36VertexTable = __G36VertexTable;
      _foreach751.__G36EdgeTable = __G36EdgeTable;
      _foreach751.GDegree = GDegree;
      _foreach751.from = 0;
      _foreach751.to = (int) __G36VertexTable.numVertices();
      // The degree pass must finish before the component loop, because every component pass reads
      // GDegree.
      Parallel.foreach(_foreach751);
      long num = 0l;
      double sum_cond = 0.0d;
      sum_cond = 0;
      // min_cond starts at 0 and keeps that value only when num_comp is 0. Otherwise the first
      // component overwrites it.
      min_cond.set(0);
      // One body instance serves all components. Its fields are reassigned on every pass, and its
      // atomics are zeroed just below.
      _foreach76 _foreach761 = new _foreach76(getRuntimeConfig(), getOrigin());
      for (num = 0l; num < num_comp; num++) {
        long d_in = 0l;
        long d_out = 0l;
        long cross = 0l;
        int sum_u5 = 0;
        int sum_u6 = 0;
        int sum_u7 = 0;
        double m = 0.0d;
        double cond = 0.0d;
        sum_u7 = 0;
        sum_u6 = 0;
        sum_u5 = 0;
        // Zeroing the shared atomics is needed because the instance is reused; without it, one
        // component's totals would carry into the next.
        _foreach761.sum_u5.set(sum_u5);
        _foreach761.sum_u6.set(sum_u6);
        _foreach761.sum_u7.set(sum_u7);
        _foreach761.GDegree = GDegree;
        _foreach761.num = num;
        _foreach761._G_member = _G_member;
        _foreach761.G36 = G36;
        _foreach761._G36_WithProperties = _G36_WithProperties;
        _foreach761.__G36VertexTable = __G36VertexTable;
        _foreach761.__G36EdgeTable = __G36EdgeTable;
        _foreach761.from = 0;
        _foreach761.to = (int) __G36VertexTable.numVertices();
        Parallel.foreach(_foreach761);
        sum_u5 = _foreach761.sum_u5.get();
        sum_u6 = _foreach761.sum_u6.get();
        sum_u7 = _foreach761.sum_u7.get();
        d_in = sum_u5;
        d_out = sum_u6;
        // The denominator is the smaller of the inside and outside degree sums. The cast makes the
        // ternary a double, so cross / m is a floating-point division.
        m = (d_in < d_out ? (double) d_in : d_out);
        cross = sum_u7;
        // A zero denominator yields conductance 0 instead of dividing by zero. Example: inside
        // degree 6, outside degree 10 and 2 crossing edges give m=6 and cond=2/6≈0.333.
        cond = (m == 0 ? 0 : cross / m);
        sum_cond += cond;
        // For the first component (num == 0), cond replaces the initial 0. For later components it
        // keeps the running minimum.
        min_cond.set(num == 0 ? cond : Math.min(min_cond.get(), cond));
        checkCancellation(getOrigin());
      }
      // Returns the mean conductance over num_comp components, or 0 when there are none. Example:
      // conductances 0.5 and 0.25 give 0.375, and min_cond ends at 0.25.
      double d = (num_comp == 0 ? 0 : sum_cond / num_comp);
      return d;
    } finally {
      cleanup();
    }
  }

  /**
   * Undirected counterpart of the degree pass: it stores outDegree of each vertex of the
   * undirected graph into GDegree.
   */
  private final class _foreach78 extends ThreadPool.ForEachInt {

    private final RuntimeConfig __runtimeConfig;

    private final TaskContext __origin;

    IntegerProperty GDegree;

    UndirectedGmGraph G37;

    GmGraphWithProperties _G37_WithProperties;

    GmVertexTableWithProperties __G37VertexTable;

    GmEdgeTableWithProperties __G37EdgeTable;

    GmVertexTableWithProperties __iterVertexTable;

    private _foreach78(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return this.__runtimeConfig;
    }

    private TaskContext getOrigin() {
      return this.__origin;
    }

    @LoopName("_foreach78")
    public void doSegment(int _iter_from, int _iter_to)
        throws
          InterruptedException {
      for (int iter = _iter_from; iter < _iter_to; iter++) {
        GDegree.set(iter, (int) __G37VertexTable.outDegree(iter));
      }
      Conductance_small_partition.checkCancellation(getOrigin());
    }
  }

  /**
   * Undirected counterpart of the per-component pass, using the same membership tests, partial
   * sums and edge ranges on the undirected graph's edge table.
   */
  private final class _foreach79 extends ThreadPool.ForEachInt {

    private final RuntimeConfig __runtimeConfig;

    private final TaskContext __origin;

    UndirectedGmGraph G37;

    LongProperty _G_member;

    long num = 0l;

    IntegerProperty GDegree;

    GmAtomicInteger sum_u7 = new GmAtomicInteger(0);

    GmAtomicInteger sum_u6 = new GmAtomicInteger(0);

    GmAtomicInteger sum_u5 = new GmAtomicInteger(0);

    GmGraphWithProperties _G37_WithProperties;

    GmVertexTableWithProperties __G37VertexTable;

    GmEdgeTableWithProperties __G37EdgeTable;

    GmVertexTableWithProperties __merged21VertexTable;

    private _foreach79(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return this.__runtimeConfig;
    }

    private TaskContext getOrigin() {
      return this.__origin;
    }

    @LoopName("_foreach79")
    public void doSegment(int _merged21_from, int _merged21_to)
        throws
          InterruptedException {
      int sum_u7_prv = 0;
      sum_u7_prv = 0;
      int sum_u6_prv = 0;
      sum_u6_prv = 0;
      int sum_u5_prv = 0;
      sum_u5_prv = 0;
      // Each vertex adds its degree to either the inside sum or the outside sum, and members also
      // count neighbours whose component number differs from num.
      for (int merged21 = _merged21_from; merged21 < _merged21_to; merged21++) {
        if (_G_member.get(merged21) == num) {
          sum_u5_prv += GDegree.get(merged21);
        }
        if (_G_member.get(merged21) != num) {
          sum_u6_prv += GDegree.get(merged21);
        }
        if (_G_member.get(merged21) == num) {
          int cnt_j1 = 0;
          cnt_j1 = 0;
          // Edges of vertex merged21 span begin(merged21) up to begin(merged21 + 1), exclusive.
          long bound46 = __G37EdgeTable.begin((merged21 + 1));
          for (long _j_nbrEdge = __G37EdgeTable.begin(merged21); _j_nbrEdge < bound46; _j_nbrEdge += 1) {
            GmEdgeTableWithProperties ___j_nbrEdgeEdgeTable = __G37EdgeTable;
            int j = __G37EdgeTable.nodeIdx(_j_nbrEdge);
            ___j_nbrEdgeEdgeTable.getDestinationTable();
            if (_G_member.get(j) != num) {
              cnt_j1++;
            }
          }
          sum_u7_prv += cnt_j1;
        }
      }
      sum_u7.atomicAdd(sum_u7_prv);
      sum_u6.atomicAdd(sum_u6_prv);
      sum_u5.atomicAdd(sum_u5_prv);
      Conductance_small_partition.checkCancellation(getOrigin());
    }
  }

  /**
   * Same steps as the directed procedure, on an UndirectedGmGraph. It checks semi-sorting and the
   * member property size, fills GDegree, then runs the per-component loop and returns the mean
   * conductance.
   */
  @Procedure
  public double conductance_small_partitionUndirected0(GmGraphWithProperties _G37_WithProperties, @Node String _G_member_name, long num_comp,
      GmAtomicDouble min_cond)
      throws
        InterruptedException {
    UndirectedGmGraph G37 = (UndirectedGmGraph) _G37_WithProperties.getGraph();
    GmVertexTableWithProperties __G37VertexTable = _G37_WithProperties.getMainVertexTable();
    GmEdgeTableWithProperties __G37EdgeTable = _G37_WithProperties.getMainEdgeTable();
    if (!G37.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + G37 + " is not semi-sorted");
    }
    try {
      LongProperty _G_member = (LongProperty) _G37_WithProperties.getVertexPropertyByName(_G_member_name);
      if (_G_member.size() != G37.numVertices()) {
        throw new IllegalArgumentException(_G_member + " is not a valid node property for " + G37);
      }
      // Temporary degree property for the undirected run, attached under this name and registered
      // for cleanup.
      String GDegree_name = "$GDegree$10";
      IntegerProperty GDegree = new IntegerProperty(getDataStructureFactory().allocateIntArray((int) __G37VertexTable
          .numVertices()));
      _G37_WithProperties.addVertexPropertyByName(GDegree_name, GDegree);
      addResource(GDegree);
      _foreach78 _foreach781 = new _foreach78(getRuntimeConfig(), getOrigin());
      _foreach781.G37 = G37;
      _foreach781._G37_WithProperties = _G37_WithProperties;
      _foreach781.__G37VertexTable = __G37VertexTable;
      _foreach781.__G37EdgeTable = __G37EdgeTable;
      _foreach781.GDegree = GDegree;
      _foreach781.from = 0;
      _foreach781.to = (int) __G37VertexTable.numVertices();
      Parallel.foreach(_foreach781);
      long num = 0l;
      double sum_cond = 0.0d;
      sum_cond = 0;
      // min_cond stays 0 only when num_comp is 0; otherwise the first component replaces it.
      min_cond.set(0);
      // One body instance is reused across components, so its atomic totals are zeroed at the
      // start of each iteration.
      _foreach79 _foreach791 = new _foreach79(getRuntimeConfig(), getOrigin());
      for (num = 0l; num < num_comp; num++) {
        long d_in = 0l;
        long d_out = 0l;
        long cross = 0l;
        int sum_u5 = 0;
        int sum_u6 = 0;
        int sum_u7 = 0;
        double m = 0.0d;
        double cond = 0.0d;
        sum_u7 = 0;
        sum_u6 = 0;
        sum_u5 = 0;
        _foreach791.sum_u5.set(sum_u5);
        _foreach791.sum_u6.set(sum_u6);
        _foreach791.sum_u7.set(sum_u7);
        _foreach791.GDegree = GDegree;
        _foreach791.num = num;
        _foreach791._G_member = _G_member;
        _foreach791.G37 = G37;
        _foreach791._G37_WithProperties = _G37_WithProperties;
        _foreach791.__G37VertexTable = __G37VertexTable;
        _foreach791.__G37EdgeTable = __G37EdgeTable;
        _foreach791.from = 0;
        _foreach791.to = (int) __G37VertexTable.numVertices();
        Parallel.foreach(_foreach791);
        sum_u5 = _foreach791.sum_u5.get();
        sum_u6 = _foreach791.sum_u6.get();
        sum_u7 = _foreach791.sum_u7.get();
        d_in = sum_u5;
        d_out = sum_u6;
        // Uses the smaller of the inside and outside degree sums. If that is 0, the conductance is
        // taken as 0.
        m = (d_in < d_out ? (double) d_in : d_out);
        cross = sum_u7;
        cond = (m == 0 ? 0 : cross / m);
        sum_cond += cond;
        min_cond.set(num == 0 ? cond : Math.min(min_cond.get(), cond));
        checkCancellation(getOrigin());
      }
      // Mean conductance over all components, or 0 when num_comp is 0.
      double d = (num_comp == 0 ? 0 : sum_cond / num_comp);
      return d;
    } finally {
      cleanup();
    }
  }

  /**
   * Degree pass for a multi-table graph, run once per vertex table. It finds that table's own
   * degree property through the shared name GDegree_name and fills it from the table's out-degree.
   */
  private final class _foreach81 extends ThreadPool.ForEachInt {

    private final RuntimeConfig __runtimeConfig;

    private final TaskContext __origin;

    String GDegree_name;

    GmGraph G38;

    GmGraphWithProperties _G38_WithProperties;

    GmVertexTableWithProperties __iterVertexTable;

    GmSetProperty<String> __iterLabels;

    private _foreach81(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return this.__runtimeConfig;
    }

    private TaskContext getOrigin() {
      return this.__origin;
    }

    @LoopName("_foreach81")
    public void doSegment(int _iter_from, int _iter_to)
        throws
          InterruptedException {
      IntegerProperty __iter_GDegree = (IntegerProperty) __iterVertexTable.getPropertyByName(GDegree_name);
      for (int iter = _iter_from; iter < _iter_to; iter++) {
        ((IntegerProperty) __iterVertexTable.getPropertyByName(GDegree_name)).set(iter, (int) __iterVertexTable.outDegree(iter));
      }
      Conductance_small_partition.checkCancellation(getOrigin());
    }
  }

  /**
   * Per-component pass over one vertex table of a multi-table graph. It reads that table's degree
   * and member properties by name, scans every edge table whose source is this table, and checks
   * each neighbour's membership in the destination table's own member property.
   */
  private final class _foreach82 extends ThreadPool.ForEachInt {

    private final RuntimeConfig __runtimeConfig;

    private final TaskContext __origin;

    GmGraph G38;

    String _G_member_name;

    long num = 0l;

    String GDegree_name;

    GmAtomicInteger sum_u7 = new GmAtomicInteger(0);

    GmAtomicInteger sum_u6 = new GmAtomicInteger(0);

    GmAtomicInteger sum_u5 = new GmAtomicInteger(0);

    GmGraphWithProperties _G38_WithProperties;

    GmVertexTableWithProperties __merged23VertexTable;

    GmSetProperty<String> __merged23Labels;

    private _foreach82(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return this.__runtimeConfig;
    }

    private TaskContext getOrigin() {
      return this.__origin;
    }

    @LoopName("_foreach82")
    public void doSegment(int _merged23_from, int _merged23_to)
        throws
          InterruptedException {
      // Properties are resolved once per segment, because each vertex table holds its own arrays
      // under the shared names.
      IntegerProperty __merged23_GDegree = (IntegerProperty) __merged23VertexTable.getPropertyByName(GDegree_name);
      LongProperty __merged23__G_member = (LongProperty) __merged23VertexTable.getPropertyByName(_G_member_name);
      int sum_u7_prv = 0;
      sum_u7_prv = 0;
      int sum_u6_prv = 0;
      sum_u6_prv = 0;
      int sum_u5_prv = 0;
      sum_u5_prv = 0;
      for (int merged23 = _merged23_from; merged23 < _merged23_to; merged23++) {
        if (__merged23__G_member.get(merged23) == num) {
          sum_u5_prv += __merged23_GDegree.get(merged23);
        }
        if (__merged23__G_member.get(merged23) != num) {
          sum_u6_prv += __merged23_GDegree.get(merged23);
        }
        if (__merged23__G_member.get(merged23) == num) {
          int cnt_j1 = 0;
          cnt_j1 = 0;
          // A vertex can have edges in several edge tables. All of them are scanned so that sum_u7
          // counts crossing edges of every edge type.
          for (GmEdgeTableWithProperties ___j_nbrEdgeEdgeTable : __merged23VertexTable.getEdgeTablesWhereSource()) {
            LongArray jBegin1 = ___j_nbrEdgeEdgeTable.getBegin();
            GmVertexTableWithProperties __jVertexTableProperties = ___j_nbrEdgeEdgeTable.getDestinationTable();
            __jVertexTableProperties.getVertexLabels();
            ___j_nbrEdgeEdgeTable.getDestinationTable();
            // The neighbour index j belongs to the destination table, so membership is read from
            // that table's member property, not the source table's.
            LongProperty __j__G_member = (LongProperty) __jVertexTableProperties.getPropertyByName(_G_member_name);
            // This edge table's begin array gives the edge range of merged23, from
            // jBegin1[merged23] up to jBegin1[merged23 + 1], exclusive.
            long bound45 = jBegin1.get((merged23 + 1));
            for (long _j_nbrEdge = jBegin1.get(merged23); _j_nbrEdge < bound45; _j_nbrEdge += 1) {
              int j = ___j_nbrEdgeEdgeTable.nodeIdx(_j_nbrEdge);
              if (__j__G_member.get(j) != num) {
                cnt_j1++;
              }
            }
          }
          sum_u7_prv += cnt_j1;
        }
      }
      sum_u7.atomicAdd(sum_u7_prv);
      sum_u6.atomicAdd(sum_u6_prv);
      sum_u5.atomicAdd(sum_u5_prv);
      Conductance_small_partition.checkCancellation(getOrigin());
    }
  }

  /**
   * Multi-table procedure. It needs a semi-sorted graph and the member property on every vertex
   * table, and it adds a degree property to each table. The component loop then runs one parallel
   * pass per vertex table and combines the per-table totals before computing conductance.
   */
  @Procedure
  public double conductance_small_partitionHeterogeneous0(GmGraphWithProperties _G38_WithProperties, @Node String _G_member_name, long num_comp,
      GmAtomicDouble min_cond)
      throws
        InterruptedException {
    GmGraph G38 = _G38_WithProperties.getGraph();
    if (!G38.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + G38 + " is not semi-sorted");
    }
    try {
      String GDegree_name = "$GDegree$9";
      // Each vertex table gets its own degree array sized to its vertex count, under the same
      // name, so later passes can find it by name in any table.
      for (GmVertexTableWithProperties table5Properties : _G38_WithProperties.getVertexTables()) {
        IntegerProperty partialGDegree = new IntegerProperty(getDataStructureFactory()
            .allocateIntArray((int) table5Properties.numVertices()));
        table5Properties.addPropertyByName(GDegree_name, partialGDegree);
        addResource(partialGDegree);
      }
      _foreach81 _foreach811 = new _foreach81(getRuntimeConfig(), getOrigin());
      // The degree pass runs table by table, and the body's target table and range are reassigned
      // before each run.
      for (GmVertexTableWithProperties __iterVertexTable : _G38_WithProperties.getVertexTables()) {
        GmSetProperty<String> __iterLabels = __iterVertexTable.getVertexLabels();
        _foreach811.__iterVertexTable = __iterVertexTable;
        _foreach811.__iterLabels = __iterLabels;
        _foreach811.from = 0;
        _foreach811.to = (int) __iterVertexTable.numVertices();
        _foreach811.G38 = G38;
        _foreach811._G38_WithProperties = _G38_WithProperties;
        _foreach811.GDegree_name = GDegree_name;
        Parallel.foreach(_foreach811);
      }
      long num = 0l;
      double sum_cond = 0.0d;
      sum_cond = 0;
      min_cond.set(0);
      _foreach82 _foreach821 = new _foreach82(getRuntimeConfig(), getOrigin());
      for (num = 0l; num < num_comp; num++) {
        long d_in = 0l;
        long d_out = 0l;
        long cross = 0l;
        int sum_u5 = 0;
        int sum_u6 = 0;
        int sum_u7 = 0;
        double m = 0.0d;
        double cond = 0.0d;
        sum_u7 = 0;
        sum_u6 = 0;
        sum_u5 = 0;
        // The running totals are fed into the atomics before each table's pass and read back after
        // it. After the last table they hold the sums over all tables; with no tables they stay 0.
        for (GmVertexTableWithProperties __merged23VertexTable : _G38_WithProperties.getVertexTables()) {
          GmSetProperty<String> __merged23Labels = __merged23VertexTable.getVertexLabels();
          _foreach821.__merged23VertexTable = __merged23VertexTable;
          _foreach821.__merged23Labels = __merged23Labels;
          _foreach821.from = 0;
          _foreach821.to = (int) __merged23VertexTable.numVertices();
          // Seeding with the totals so far (not zero) is what makes the per-table passes add up.
          // Example: tables contributing 5 and then 3 to the inside degree leave sum_u5 at 8.
          _foreach821.sum_u5.set(sum_u5);
          _foreach821.sum_u6.set(sum_u6);
          _foreach821.sum_u7.set(sum_u7);
          _foreach821.GDegree_name = GDegree_name;
          _foreach821.num = num;
          _foreach821._G_member_name = _G_member_name;
          _foreach821.G38 = G38;
          _foreach821._G38_WithProperties = _G38_WithProperties;
          Parallel.foreach(_foreach821);
          sum_u5 = _foreach821.sum_u5.get();
          sum_u6 = _foreach821.sum_u6.get();
          sum_u7 = _foreach821.sum_u7.get();
        }
        d_in = sum_u5;
        d_out = sum_u6;
        // With all tables summed, the smaller of the inside and outside degree sums becomes the
        // denominator, as in the single-table procedures.
        m = (d_in < d_out ? (double) d_in : d_out);
        cross = sum_u7;
        cond = (m == 0 ? 0 : cross / m);
        sum_cond += cond;
        // The first component replaces the initial 0 in min_cond; later ones keep the minimum.
        min_cond.set(num == 0 ? cond : Math.min(min_cond.get(), cond));
        checkCancellation(getOrigin());
      }
      // Mean over num_comp components, 0 when num_comp is 0.
      double d = (num_comp == 0 ? 0 : sum_cond / num_comp);
      return d;
    } finally {
      cleanup();
    }
  }

  /**
   * Reports which parameters are outputs for each of the four procedure names. Only index 3,
   * min_cond, is an output. Indices outside 0..3 and unknown names throw IllegalArgumentException,
   * and a null name throws NullPointerException.
   */
  public boolean isOutArg(String procedureName, int argIndex) {
    if (procedureName == null) {
      throw new NullPointerException("procedureName must not be null");
    }
    switch (procedureName) {
    case "conductance_small_partition":
      switch (argIndex) {
      case 0:
        return false;
      case 1:
        return false;
      case 2:
        return false;
      case 3:
        return true;
      default:
        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
      }
    case "conductance_small_partitionDirected0":
      switch (argIndex) {
      case 0:
        return false;
      case 1:
        return false;
      case 2:
        return false;
      case 3:
        return true;
      default:
        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
      }
    case "conductance_small_partitionUndirected0":
      switch (argIndex) {
      case 0:
        return false;
      case 1:
        return false;
      case 2:
        return false;
      case 3:
        return true;
      default:
        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
      }
    case "conductance_small_partitionHeterogeneous0":
      switch (argIndex) {
      case 0:
        return false;
      case 1:
        return false;
      case 2:
        return false;
      case 3:
        return true;
      default:
        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
      }
    default:
      throw new IllegalArgumentException("unknown procedure name: " + procedureName);
    }
  }
}
