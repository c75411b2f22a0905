/*
 * Computes, for every vertex, the smallest BFS level at which it is reached from any vertex of a
 * source set, and writes it into a named integer vertex property; a vertex reached from no source
 * keeps -1. The proxy entry point picks a variant from the graph kind. The directed and undirected
 * variants each validate the graph and property, reset all levels to -1 with a parallel loop, and
 * then run one forward BFS per source on a single reused Bfs object whose visit callback keeps the
 * minimum level. The heterogeneous variant always throws, and isOutArg reports the property name
 * argument as the only output.
 */
package oracle.pgx.algorithms;

import it.unimi.dsi.fastutil.ints.IntIterator;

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
import oracle.pgx.runtime.bfs.Bfs;
import oracle.pgx.runtime.collection.VertexIterator;
import oracle.pgx.runtime.collection.set.VertexSet;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public final class Topological_schedule extends App {

  public Topological_schedule() {
    this(null);
  }

  public Topological_schedule(TaskContext origin) {
    super(origin);
  }

  /**
   * The undirected test comes first, so an undirected graph goes to the undirected variant even if
   * it is also multitable; only graphs that are neither undirected nor multitable reach the
   * directed variant.
   */
  @ProxyProcedure
  public void topological_schedule(GmGraphWithProperties graphWithProperties, VertexSet source, @Node
      String _G_top_sched_name) throws InterruptedException {
    if (graphWithProperties.getGraph() instanceof UndirectedGmGraph) {
      topological_scheduleUndirected0(graphWithProperties, source, _G_top_sched_name);
    } else if (graphWithProperties.getGraph().isMultitable()) {
      topological_scheduleHeterogeneous0(graphWithProperties, source, _G_top_sched_name);
    } else {
      topological_scheduleDirected0(graphWithProperties, source, _G_top_sched_name);
    }
  }

  /**
   * Parallel loop body for the directed variant: doSegment is given a sub-range of [from, to) and
   * writes -1 at each index in it. Of the fields set by the caller, only _G_top_sched is read
   * here.
   */
  private final class ResetLevelsDirected extends ThreadPool.ForEachInt {

    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;

    private ResetLevelsDirected(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return this.runtimeConfig;
    }

    private TaskContext getOrigin() {
      return this.origin;
    }

    IntegerProperty _G_top_sched;

    GmGraph graph;

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties vertexTable;

    GmEdgeTableWithProperties edgeTable;

    GmVertexTableWithProperties grpVertexTable;

    @LoopName("_foreach8")
    public void doSegment(int _grp_top_sched_from, int _grp_top_sched_to) throws InterruptedException {
      for (int grp_top_sched = _grp_top_sched_from; (grp_top_sched < _grp_top_sched_to); grp_top_sched++) {
        _G_top_sched.set(grp_top_sched, (-1));
      }
      // Cancellation is checked once per segment after its writes, so a cancel request is noticed
      // between segments, not in the middle of one.
      Topological_schedule.checkCancellation(getOrigin());
    }
  }

  /**
   * BFS callbacks for the directed variant: visitFw receives each vertex the traversal reaches,
   * visitRv does nothing, and checkNavigator never filters a vertex out.
   */
  private final class ForwardBfsDirected extends Bfs {

    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;

    private ForwardBfsDirected(GmGraph g, DataStructureFactory structureFactory, RuntimeConfig runtimeConfig,
        TaskContext origin) {
      super(g, false, false, false, false, structureFactory, runtimeConfig);
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return this.runtimeConfig;
    }

    private TaskContext getOrigin() {
      return this.origin;
    }

    IntegerProperty _G_top_sched;

    int n;

    GmVertexTableWithProperties nVertexTable;

    // keeps the smallest BFS level reached from any of the sources
    public void visitFw(int v) throws InterruptedException {
      // The -1 test is needed because -1 is below every level, so the greater-than test alone
      // would never replace a reset value. Example: a vertex reached at level 3 from one source
      // and at level 1 from a later one goes -1, 3, 1; a third source reaching it at level 2
      // leaves it at 1.
      if (((_G_top_sched.get(v) > getCurrentLevel()) || (_G_top_sched.get(v) == (-1)))) {
        _G_top_sched.set(v, getCurrentLevel());
      }
    }

    public void visitRv(int v) throws InterruptedException {
    }

    /**
     * Returning true for every vertex lets the traversal expand through all reachable vertices.
     */
    public boolean checkNavigator(int v, long vIdx) throws InterruptedException {
      return true;
    }
  }

  /**
   * Directed variant; it requires a semi-sorted graph and an integer vertex property with one
   * entry per vertex.
   */
  @Procedure
  public void topological_scheduleDirected0(GmGraphWithProperties graphWithProperties, VertexSet source, @Node
      String _G_top_sched_name) throws InterruptedException {
    GmGraph graph = graphWithProperties.getGraph();
    GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
    GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
    // This check sits before the try block, so when it throws, cleanup is not run.
    if (!graph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
    }
    try {
      IntegerProperty _G_top_sched = (IntegerProperty) graphWithProperties.getVertexPropertyByName(_G_top_sched_name);
      // A property whose size differs from the vertex count is rejected before anything is
      // written.
      if ((_G_top_sched.size() != graph.numVertices())) {
        throw new IllegalArgumentException(((((_G_top_sched + " is not a valid ") + "node") + " property for ") + graph)
            );
      }
      // The reset must finish before any BFS runs, because visitFw treats -1 as "not yet reached";
      // stale values from an earlier run would otherwise survive as false minima.
      ResetLevelsDirected resetLevels = new ResetLevelsDirected(getRuntimeConfig(), getOrigin());
      resetLevels.graph = graph;
      resetLevels.graphWithProperties = graphWithProperties;
      resetLevels.vertexTable = vertexTable;
      resetLevels.edgeTable = edgeTable;
      resetLevels._G_top_sched = _G_top_sched;
      resetLevels.from = 0;
      // The reset range comes from the main vertex table's count, while the size check above uses
      // graph.numVertices.
      resetLevels.to = vertexTable.numVertices();
      Parallel.foreach(resetLevels);
      // One Bfs instance serves every source. It is registered with addResource, and cleanup
      // always runs in the finally block.
      ForwardBfsDirected bfs = new ForwardBfsDirected(graph, getDataStructureFactory(), getRuntimeConfig(),
          getOrigin());
      addResource(bfs);
      VertexIterator iterator = source.iterator();
      // With an empty source set no BFS runs, and every vertex is left at -1.
      while (((IntIterator) iterator).hasNext()) {
        int n = ((IntIterator) iterator).nextInt();
        bfs.n = n;
        bfs._G_top_sched = _G_top_sched;
        // prepare and doBfsForward are called as a pair for each source, so each traversal starts
        // again from n while _G_top_sched keeps accumulating minima across all sources.
        bfs.prepare(n);
        bfs.doBfsForward();
      }
      bfs.close();
    } finally {
      cleanup();
    }
  }

  /**
   * Same reset loop as the directed one, holding an UndirectedGmGraph; doSegment writes -1 over
   * its sub-range and then checks cancellation.
   */
  private final class ResetLevelsUndirected extends ThreadPool.ForEachInt {

    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;

    private ResetLevelsUndirected(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return this.runtimeConfig;
    }

    private TaskContext getOrigin() {
      return this.origin;
    }

    IntegerProperty _G_top_sched;

    UndirectedGmGraph graph;

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties vertexTable;

    GmEdgeTableWithProperties edgeTable;

    GmVertexTableWithProperties grpVertexTable;

    @LoopName("_foreach10")
    public void doSegment(int _grp_top_sched_from, int _grp_top_sched_to) throws InterruptedException {
      for (int grp_top_sched = _grp_top_sched_from; (grp_top_sched < _grp_top_sched_to); grp_top_sched++) {
        _G_top_sched.set(grp_top_sched, (-1));
      }
      Topological_schedule.checkCancellation(getOrigin());
    }
  }

  /**
   * Undirected counterpart of the directed BFS: visitFw keeps the minimum level in the same way,
   * and every vertex passes checkNavigator.
   */
  private final class ForwardBfsUndirected extends Bfs {

    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;

    private ForwardBfsUndirected(GmGraph g, DataStructureFactory structureFactory, RuntimeConfig runtimeConfig,
        TaskContext origin) {
      super(g, false, false, false, false, structureFactory, runtimeConfig);
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return this.runtimeConfig;
    }

    private TaskContext getOrigin() {
      return this.origin;
    }

    IntegerProperty _G_top_sched;

    int n;

    GmVertexTableWithProperties nVertexTable;

    // keeps the smallest BFS level reached from any of the sources
    public void visitFw(int v) throws InterruptedException {
      if (((_G_top_sched.get(v) > getCurrentLevel()) || (_G_top_sched.get(v) == (-1)))) {
        _G_top_sched.set(v, getCurrentLevel());
      }
    }

    public void visitRv(int v) throws InterruptedException {
    }

    public boolean checkNavigator(int v, long vIdx) throws InterruptedException {
      return true;
    }
  }

  /**
   * Same steps as the directed variant, applied to the graph cast to UndirectedGmGraph; the cast
   * cannot fail when called through the proxy, which checks the type first.
   */
  @Procedure
  public void topological_scheduleUndirected0(GmGraphWithProperties graphWithProperties, VertexSet source, @Node
      String _G_top_sched_name) throws InterruptedException {
    UndirectedGmGraph graph = ((UndirectedGmGraph) graphWithProperties.getGraph());
    GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
    GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
    if (!graph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
    }
    try {
      IntegerProperty _G_top_sched = (IntegerProperty) graphWithProperties.getVertexPropertyByName(_G_top_sched_name);
      if ((_G_top_sched.size() != graph.numVertices())) {
        throw new IllegalArgumentException(((((_G_top_sched + " is not a valid ") + "node") + " property for ") + graph)
            );
      }
      ResetLevelsUndirected resetLevels = new ResetLevelsUndirected(getRuntimeConfig(), getOrigin());
      resetLevels.graph = graph;
      resetLevels.graphWithProperties = graphWithProperties;
      resetLevels.vertexTable = vertexTable;
      resetLevels.edgeTable = edgeTable;
      resetLevels._G_top_sched = _G_top_sched;
      resetLevels.from = 0;
      resetLevels.to = vertexTable.numVertices();
      Parallel.foreach(resetLevels);
      ForwardBfsUndirected bfs = new ForwardBfsUndirected(graph, getDataStructureFactory(), getRuntimeConfig(),
          getOrigin());
      addResource(bfs);
      // Each source is handled in iteration order, but the final minimum does not depend on that
      // order.
      VertexIterator iterator = source.iterator();
      while (((IntIterator) iterator).hasNext()) {
        int n = ((IntIterator) iterator).nextInt();
        bfs.n = n;
        bfs._G_top_sched = _G_top_sched;
        bfs.prepare(n);
        bfs.doBfsForward();
      }
      bfs.close();
    } finally {
      cleanup();
    }
  }

  /**
   * Multitable variant; it never computes levels.
   */
  @Procedure
  public void topological_scheduleHeterogeneous0(GmGraphWithProperties graphWithProperties, VertexSet source, @Node
      String _G_top_sched_name) throws InterruptedException {
    GmGraph graph = graphWithProperties.getGraph();
    // Because the semi-sort check runs first, a multitable graph that is not semi-sorted gets
    // IllegalArgumentException instead of UnsupportedOperationException.
    if (!graph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
    }
    try {
      // The throw is inside try, so cleanup still runs before the exception leaves the method.
      throw new java.lang.UnsupportedOperationException(
          (("the following features are not supported for heterogeneous graphs: " + "collections containing graph types"
          ))
          );
    } finally {
      cleanup();
    }
  }

  /**
   * Tells the caller which arguments of each procedure are written. For all four procedure names,
   * index 2 (the property name) is an output and indices 0 and 1 are inputs; any other index
   * throws IllegalArgumentException.
   */
  public boolean isOutArg(String procedureName, int argIndex) {
    // A null name is rejected with an explicit message before the switch, which would otherwise
    // fail on null with no message.
    if ((procedureName == null)) {
      throw new NullPointerException("procedureName must not be null");
    }
    switch (procedureName) {
      case "topological_schedule":
        switch (argIndex) {
          case 0:
            return false;
          case 1:
            return false;
          case 2:
            return true;
          default:
            throw new IllegalArgumentException(((("invalid argument index " + argIndex) + " for procedure ") + procedureName)
                );
        }
      case "topological_scheduleDirected0":
        switch (argIndex) {
          case 0:
            return false;
          case 1:
            return false;
          case 2:
            return true;
          default:
            throw new IllegalArgumentException(((("invalid argument index " + argIndex) + " for procedure ") + procedureName)
                );
        }
      case "topological_scheduleUndirected0":
        switch (argIndex) {
          case 0:
            return false;
          case 1:
            return false;
          case 2:
            return true;
          default:
            throw new IllegalArgumentException(((("invalid argument index " + argIndex) + " for procedure ") + procedureName)
                );
        }
      case "topological_scheduleHeterogeneous0":
        switch (argIndex) {
          case 0:
            return false;
          case 1:
            return false;
          case 2:
            return true;
          default:
            throw new IllegalArgumentException(((("invalid argument index " + argIndex) + " for procedure ") + procedureName)
                );
        }
      default:
        // Names not listed above, including ones that differ only in case, are rejected rather
        // than treated as having no outputs.
        throw new IllegalArgumentException(("unknown procedure name: " + procedureName));
    }
  }
}
