/*
 * Computes a topological order of a graph's vertices using Kahn's queue algorithm and writes each
 * vertex's position into a caller-named integer vertex property. The proxy procedure picks a
 * variant by graph kind: directed and undirected graphs run the same steps, and heterogeneous
 * graphs are rejected. Each variant first fills the order with -1 and an in-degree counter array
 * in parallel, then drains a queue of zero-degree vertices sequentially. If edges remain
 * unconsumed when the queue empties, a parallel pass resets every order value to -1 and the result
 * is false.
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
import oracle.pgx.runtime.UndirectedGmGraph;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.annotation.ProxyProcedure;
import oracle.pgx.runtime.collection.sequence.VertexArrayDeque;
import oracle.pgx.runtime.collection.sequence.VertexSequence;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.impl.IntegerProperty;

/**
 * Topological sort
 */
public final class Topological_sort extends App {

  public Topological_sort() {
    this(null);
  }

  public Topological_sort(TaskContext origin) {
    super(origin);
  }

  /**
   * Dispatch order matters: an undirected graph is matched first, so it never reaches the
   * multitable test; only a directed, single-table graph reaches the directed variant.
   */
  @ProxyProcedure
  public boolean topological_sort(GmGraphWithProperties _G_WithProperties,
      @Node String _G_top_order_name) throws InterruptedException {
    if (_G_WithProperties.getGraph() instanceof UndirectedGmGraph) {
      return topological_sortUndirected0(_G_WithProperties, _G_top_order_name);
    } else if (_G_WithProperties.getGraph().isMultitable()) {
      return topological_sortHeterogeneous0(_G_WithProperties, _G_top_order_name);
    } else {
      return topological_sortDirected0(_G_WithProperties, _G_top_order_name);
    }
  }

  /**
   * Returns true when every edge was consumed, so the graph has no cycle; otherwise returns false
   * and leaves the whole order at -1.
   */
  @Procedure
  public boolean topological_sortDirected0(GmGraphWithProperties _G24_WithProperties,
      @Node String _G_top_order_name) throws InterruptedException {
    final GmGraph G24 = _G24_WithProperties.getGraph();
    final GmVertexTableWithProperties __G24VertexTable = _G24_WithProperties.getMainVertexTable();
    final GmEdgeTableWithProperties __G24EdgeTable = _G24_WithProperties.getMainEdgeTable();
    // This check runs before the try block, so a failure here skips cleanup().
    if (!G24.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + G24 + " is not semi-sorted");
    }
    try {
      IntegerProperty _G_top_order =
          (IntegerProperty) _G24_WithProperties.getVertexPropertyByName(_G_top_order_name);
      // The output property must have one slot per vertex, because each vertex index is written
      // below. Since this throws inside the try, cleanup() still runs.
      if (_G_top_order.size() != G24.numVertices()) {
        throw new IllegalArgumentException(
            _G_top_order + " is not a valid " + "node" + " property for " + G24);
      }
      boolean sorted = false;
      String _G_deg_name = "$_G_deg$1";
      // Working copy of each vertex's remaining unprocessed in-edges, one int per vertex; it is
      // registered as a resource so it is tied to this run, which ends in cleanup().
      IntegerProperty _G_deg = new IntegerProperty(
          getDataStructureFactory().allocateIntArray(__G24VertexTable.numVertices()));
      _G24_WithProperties.addVertexPropertyByName(_G_deg_name, _G_deg);
      addResource(_G_deg);
      // FIFO queue of vertices whose remaining in-degree is zero, so vertices are numbered in the
      // order they become ready.
      VertexSequence s = new VertexArrayDeque();
      // Counts edges not yet consumed; after the queue drains, a positive value means some
      // vertices sat on or behind a cycle and were never reached.
      long e = 0L;
      int visited = 0;
      visited = 0;
      e = G24.numEdges();
      sorted = true;
      {
        // Seeds the queue with every source vertex in ascending index order. It reads inDegree
        // from the table, not _G_deg, so it need not wait for the parallel pass below.
        int bound3 = __G24VertexTable.numVertices();
        GmVertexTableWithProperties __n2VertexTable = __G24VertexTable;
        for (int n2 = 0; n2 < bound3; n2++) {
          if ((int) __G24VertexTable.inDegree(n2) == (int) 0) {
            s.pushBack(n2);
          }
        }
      }
      {
        // Sets all order values to -1 and copies in-degrees into _G_deg; this must finish before
        // the drain loop decrements _G_deg.
        _foreach1 _foreach11 = new _foreach1(getRuntimeConfig(), getOrigin());
        _foreach11._G_top_order = _G_top_order;
        _foreach11.G24 = G24;
        _foreach11._G24_WithProperties = _G24_WithProperties;
        _foreach11.__G24VertexTable = __G24VertexTable;
        _foreach11.__G24EdgeTable = __G24EdgeTable;
        _foreach11._G_deg = _G_deg;
        _foreach11.from = 0;
        _foreach11.to = __G24VertexTable.numVertices();
        Parallel.foreach(_foreach11);
      }
      // Example with edges 0->1, 0->2, 1->2: in-degrees are 0, 1, 2, so the queue starts as [0]
      // and e=3. Popping 0 drops degrees to 0 and 1 and pushes 1. Popping 1 drops vertex 2's
      // degree to 0 and pushes it. Popping 2 leaves e=0, giving order 0, 1, 2. toIntExact throws
      // if the queue size overflows an int.
      while (Math.toIntExact(s.size()) > 0) {
        int n3 = -1;
        GmVertexTableWithProperties __n3VertexTable = null;
        n3 = ((int) s.front());
        __n3VertexTable = __G24VertexTable;
        {
          // Out-edges of n3 occupy the half-open range from begin(n3) to begin(n3 + 1) in the edge
          // table.
          long bound2 = __G24EdgeTable.begin((n3 + 1));
          for (long _nbr_nbrEdge = __G24EdgeTable.begin(n3); _nbr_nbrEdge < bound2; _nbr_nbrEdge +=
              1) {
            GmEdgeTableWithProperties ___nbr_nbrEdgeEdgeTable = __G24EdgeTable;
            // nodeIdx gives the vertex at the far end of this edge.
            int nbr = (int) __G24EdgeTable.nodeIdx(_nbr_nbrEdge);
            ___nbr_nbrEdgeEdgeTable.getDestinationTable();
            e -= 1;
            // A vertex becomes ready only when its last in-edge from an already ordered vertex is
            // removed, so it is queued exactly once, when its count reaches zero.
            _G_deg.set(nbr, (_G_deg.get(nbr) - 1));
            if (_G_deg.get(nbr) == (int) 0) {
              s.pushBack(nbr);
            }
          }
        }
        // visited counts the vertices already numbered, so positions run 0, 1, 2 and so on in
        // dequeue order.
        _G_top_order.set(n3, visited);
        visited++;
        // The front is removed only after its edges are processed, which keeps the queue non-empty
        // for the loop test while n3 is in use.
        s.popFront();
        // Allows a cancelled task to stop between vertices rather than only at the end.
        checkCancellation(getOrigin());
      }
      {
        _foreach3 _foreach31 = new _foreach3(getRuntimeConfig(), getOrigin());
        // Cycle example with edges 0->1, 1->0, 2->0: only vertex 2 starts ready. Popping it lowers
        // vertex 0's count from 2 to 1 and leaves e=2, so the queue empties with e>0, and the
        // partial order is cleared to -1.
        if (e > 0L) {
          sorted = false;
          _foreach31.G24 = G24;
          _foreach31._G24_WithProperties = _G24_WithProperties;
          _foreach31.__G24VertexTable = __G24VertexTable;
          _foreach31.__G24EdgeTable = __G24EdgeTable;
          _foreach31._G_top_order = _G_top_order;
          _foreach31.from = 0;
          _foreach31.to = __G24VertexTable.numVertices();
          Parallel.foreach(_foreach31);
        }
      }
      // cleanup() in finally runs whether this returns or throws after the size check.
      return sorted;
    } finally {
      cleanup();
    }
  }

  /**
   * Same steps as the directed variant, run on an undirected graph through its inDegree and
   * edge-table ranges; the result and -1 fill follow the same rules.
   */
  @Procedure
  public boolean topological_sortUndirected0(GmGraphWithProperties _G25_WithProperties,
      @Node String _G_top_order_name) throws InterruptedException {
    final UndirectedGmGraph G25 = (UndirectedGmGraph) _G25_WithProperties.getGraph();
    final GmVertexTableWithProperties __G25VertexTable = _G25_WithProperties.getMainVertexTable();
    final GmEdgeTableWithProperties __G25EdgeTable = _G25_WithProperties.getMainEdgeTable();
    // This throws before the try, so cleanup() is not reached on this path.
    if (!G25.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + G25 + " is not semi-sorted");
    }
    try {
      IntegerProperty _G_top_order =
          (IntegerProperty) _G25_WithProperties.getVertexPropertyByName(_G_top_order_name);
      if (_G_top_order.size() != G25.numVertices()) {
        throw new IllegalArgumentException(
            _G_top_order + " is not a valid " + "node" + " property for " + G25);
      }
      boolean sorted = false;
      String _G_deg_name = "$_G_deg$0";
      IntegerProperty _G_deg = new IntegerProperty(
          getDataStructureFactory().allocateIntArray(__G25VertexTable.numVertices()));
      _G25_WithProperties.addVertexPropertyByName(_G_deg_name, _G_deg);
      addResource(_G_deg);
      VertexSequence s = new VertexArrayDeque();
      long e = 0L;
      int visited = 0;
      visited = 0;
      // e starts at numEdges and drops by one per edge visited from a dequeued vertex; sorted is
      // true only while e does not stay positive.
      e = G25.numEdges();
      sorted = true;
      {
        int bound1 = __G25VertexTable.numVertices();
        GmVertexTableWithProperties __n2VertexTable = __G25VertexTable;
        for (int n2 = 0; n2 < bound1; n2++) {
          if ((int) __G25VertexTable.inDegree(n2) == (int) 0) {
            s.pushBack(n2);
          }
        }
      }
      {
        // Must complete before the drain loop, which relies on _G_deg holding each vertex's
        // in-degree.
        _foreach5 _foreach51 = new _foreach5(getRuntimeConfig(), getOrigin());
        _foreach51._G_top_order = _G_top_order;
        _foreach51.G25 = G25;
        _foreach51._G25_WithProperties = _G25_WithProperties;
        _foreach51.__G25VertexTable = __G25VertexTable;
        _foreach51.__G25EdgeTable = __G25EdgeTable;
        _foreach51._G_deg = _G_deg;
        _foreach51.from = 0;
        _foreach51.to = __G25VertexTable.numVertices();
        Parallel.foreach(_foreach51);
      }
      // Vertices enter in FIFO order. Each one is numbered with visited, and its neighbours lose
      // one pending edge each, joining the queue at zero.
      while (Math.toIntExact(s.size()) > 0) {
        int n3 = -1;
        GmVertexTableWithProperties __n3VertexTable = null;
        n3 = ((int) s.front());
        __n3VertexTable = __G25VertexTable;
        {
          long bound0 = __G25EdgeTable.begin((n3 + 1));
          for (long _nbr_nbrEdge = __G25EdgeTable.begin(n3); _nbr_nbrEdge < bound0; _nbr_nbrEdge +=
              1) {
            GmEdgeTableWithProperties ___nbr_nbrEdgeEdgeTable = __G25EdgeTable;
            int nbr = (int) __G25EdgeTable.nodeIdx(_nbr_nbrEdge);
            ___nbr_nbrEdgeEdgeTable.getDestinationTable();
            e -= 1;
            _G_deg.set(nbr, (_G_deg.get(nbr) - 1));
            if (_G_deg.get(nbr) == (int) 0) {
              s.pushBack(nbr);
            }
          }
        }
        _G_top_order.set(n3, visited);
        visited++;
        s.popFront();
        checkCancellation(getOrigin());
      }
      {
        // Runs only if edges remain, wiping every partial position to -1 so callers never see a
        // half-filled order.
        _foreach7 _foreach71 = new _foreach7(getRuntimeConfig(), getOrigin());
        if (e > 0L) {
          sorted = false;
          _foreach71.G25 = G25;
          _foreach71._G25_WithProperties = _G25_WithProperties;
          _foreach71.__G25VertexTable = __G25VertexTable;
          _foreach71.__G25EdgeTable = __G25EdgeTable;
          _foreach71._G_top_order = _G_top_order;
          _foreach71.from = 0;
          _foreach71.to = __G25VertexTable.numVertices();
          Parallel.foreach(_foreach71);
        }
      }
      return sorted;
    } finally {
      cleanup();
    }
  }

  /**
   * Verifies semi-sorting and then always throws UnsupportedOperationException; cleanup() still
   * runs from the finally.
   */
  @Procedure
  public boolean topological_sortHeterogeneous0(GmGraphWithProperties _G26_WithProperties,
      @Node String _G_top_order_name) throws InterruptedException {
    final GmGraph G26 = _G26_WithProperties.getGraph();
    if (!G26.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + G26 + " is not semi-sorted");
    }
    try {
      throw new UnsupportedOperationException(
          "the following features are not supported for heterogeneous graphs: "
              + "collections containing graph types");
    } finally {
      cleanup();
    }
  }

  /**
   * Parallel initializer for the directed variant. The fields are set by the caller before
   * Parallel.foreach, and the constructor keeps the origin so cancellation checks reach the right
   * task.
   */
  private final class _foreach1 extends oracle.pgx.runtime.ThreadPool.ForEachInt {

    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    private _foreach1(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return this.__runtimeConfig;
    }

    private TaskContext getOrigin() {
      return this.__origin;
    }

    IntegerProperty _G_deg;
    GmGraph G24;
    IntegerProperty _G_top_order;
    GmGraphWithProperties _G24_WithProperties;
    GmVertexTableWithProperties __G24VertexTable;
    GmEdgeTableWithProperties __G24EdgeTable;
    GmVertexTableWithProperties __merged9VertexTable;

    /**
     * Handles the half-open index range it is given; each index is written only within this range,
     * so segments never touch the same slot.
     */
    @LoopName("_foreach1")
    public void doSegment(final int _merged9_from, final int _merged9_to)
        throws InterruptedException {
      for (int merged9 = _merged9_from; merged9 < _merged9_to; merged9++) {
        _G_top_order.set(merged9, -1);
        _G_deg.set(merged9, (int) __G24VertexTable.inDegree(merged9));
      }
      // Checked once per segment, after its writes, not per vertex.
      checkCancellation(getOrigin());
    }
  }

  /**
   * Parallel reset for the directed variant, run only when a cycle left edges unconsumed; it
   * overwrites every position in its range with -1.
   */
  private final class _foreach3 extends oracle.pgx.runtime.ThreadPool.ForEachInt {

    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    private _foreach3(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return this.__runtimeConfig;
    }

    private TaskContext getOrigin() {
      return this.__origin;
    }

    IntegerProperty _G_top_order;
    GmGraph G24;
    GmGraphWithProperties _G24_WithProperties;
    GmVertexTableWithProperties __G24VertexTable;
    GmEdgeTableWithProperties __G24EdgeTable;
    GmVertexTableWithProperties __grp_top_orderVertexTable;

    /**
     * Clears the order for indexes from _grp_top_order_from up to but not including
     * _grp_top_order_to.
     */
    @LoopName("_foreach3")
    public void doSegment(final int _grp_top_order_from, final int _grp_top_order_to)
        throws InterruptedException {
      for (int grp_top_order = _grp_top_order_from; grp_top_order < _grp_top_order_to;
          grp_top_order++) {
        _G_top_order.set(grp_top_order, -1);
      }
      checkCancellation(getOrigin());
    }
  }

  /**
   * Parallel initializer for the undirected variant: the same -1 fill and in-degree copy as the
   * directed one, over the undirected graph's vertex table.
   */
  private final class _foreach5 extends oracle.pgx.runtime.ThreadPool.ForEachInt {

    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    private _foreach5(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return this.__runtimeConfig;
    }

    private TaskContext getOrigin() {
      return this.__origin;
    }

    IntegerProperty _G_deg;
    UndirectedGmGraph G25;
    IntegerProperty _G_top_order;
    GmGraphWithProperties _G25_WithProperties;
    GmVertexTableWithProperties __G25VertexTable;
    GmEdgeTableWithProperties __G25EdgeTable;
    GmVertexTableWithProperties __merged10VertexTable;

    @LoopName("_foreach5")
    public void doSegment(final int _merged10_from, final int _merged10_to)
        throws InterruptedException {
      for (int merged10 = _merged10_from; merged10 < _merged10_to; merged10++) {
        _G_top_order.set(merged10, -1);
        _G_deg.set(merged10, (int) __G25VertexTable.inDegree(merged10));
      }
      checkCancellation(getOrigin());
    }
  }

  /**
   * Parallel reset for the undirected variant, used only when edges remain after the queue drains.
   */
  private final class _foreach7 extends oracle.pgx.runtime.ThreadPool.ForEachInt {

    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    private _foreach7(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return this.__runtimeConfig;
    }

    private TaskContext getOrigin() {
      return this.__origin;
    }

    IntegerProperty _G_top_order;
    UndirectedGmGraph G25;
    GmGraphWithProperties _G25_WithProperties;
    GmVertexTableWithProperties __G25VertexTable;
    GmEdgeTableWithProperties __G25EdgeTable;
    GmVertexTableWithProperties __grp_top_orderVertexTable;

    @LoopName("_foreach7")
    public void doSegment(final int _grp_top_order_from, final int _grp_top_order_to)
        throws InterruptedException {
      for (int grp_top_order = _grp_top_order_from; grp_top_order < _grp_top_order_to;
          grp_top_order++) {
        _G_top_order.set(grp_top_order, -1);
      }
      checkCancellation(getOrigin());
    }
  }

  /**
   * Return whether the specified argument (an index starting with 0) for the specified procedure
   * (identified by procedure name) is an out argument.
   * @param procedureName name of target procedure
   * @param argIndex argument index (starting form 0) for which to check whether it is an out
   * argument
   * @return {@code true} if the specified argument is an out argument, {@code false} otherwise
   */
  public boolean isOutArg(String procedureName, int argIndex) {
    // All four procedures take the graph at index 0 as input and the order property name at index
    // 1 as output; any other index, or an unknown name, throws IllegalArgumentException.
    if (procedureName == null) {
      throw new NullPointerException("procedureName must not be null");
    }
    switch (procedureName) {
      case "topological_sort":
        switch (argIndex) {
          case 0:
            return false;
          case 1:
            return true;
          default:
            throw new IllegalArgumentException(
                "invalid argument index " + argIndex + " for procedure " + procedureName);
        }
      case "topological_sortDirected0":
        switch (argIndex) {
          case 0:
            return false;
          case 1:
            return true;
          default:
            throw new IllegalArgumentException(
                "invalid argument index " + argIndex + " for procedure " + procedureName);
        }
      case "topological_sortUndirected0":
        switch (argIndex) {
          case 0:
            return false;
          case 1:
            return true;
          default:
            throw new IllegalArgumentException(
                "invalid argument index " + argIndex + " for procedure " + procedureName);
        }
      case "topological_sortHeterogeneous0":
        switch (argIndex) {
          case 0:
            return false;
          case 1:
            return true;
          default:
            throw new IllegalArgumentException(
                "invalid argument index " + argIndex + " for procedure " + procedureName);
        }
      // Names are matched exactly and case-sensitively against the four procedure names above.
      default:
        throw new IllegalArgumentException("unknown procedure name: " + procedureName);
    }
  }
}
