/*
 * Runs a depth-first search from a root vertex and records, for each accepted vertex, a parent and
 * a distance counted in tree levels, bounded by a maximum depth. The proxy entry picks one of
 * three procedures by graph shape. The directed and undirected procedures validate the output
 * properties, reset distances and parents with parallel loops, and set the root's distance to
 * zero. They then hand everything to a Dfs subclass whose visit hooks write parents and distances
 * as the walk proceeds, sharing a depth counter that the pre-visit hook raises and the post-visit
 * hook lowers. The heterogeneous procedure only rejects the call.
 */
package oracle.pgx.algorithms;

import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.filter.evaluation.ConcurrentFilterEvaluator;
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
import oracle.pgx.runtime.bfs.Dfs;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.property.impl.NodeProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Procedures here keep no state between calls: each one builds its own loops and traversal object,
 * wires fields into them, and releases registered resources in its finally block.
 */
public final  class Filtered_dfs extends App {

  /**
   * Delegates with a null task context.
   */
  public Filtered_dfs() {
    this(null); 
  }

  /**
   * The context is passed on to every loop and traversal built here, which use it for cancellation
   * checks.
   */
  public Filtered_dfs(TaskContext origin) {
    super(origin); 
  }

  // ############
  // Controllers
  // ############
  @ProxyProcedure
  public void filtered_dfs(GmGraphWithProperties graphWithProperties,@Node int root,
  @Node GmVertexTableWithProperties __rootVertexTableProperties,boolean init_with_inf,@Node ConcurrentFilterEvaluator filter,
  @Node ConcurrentFilterEvaluator navigator,int max_depth,@Node String _G_dist_name,
  @Node String _G_parent_name) throws InterruptedException {

    // Undirected graphs are tested first, so an undirected graph that also reports multiple tables
    // takes the undirected path, not the heterogeneous one.
    if (graphWithProperties.getGraph() instanceof UndirectedGmGraph) {
      filtered_dfsUndirected0(graphWithProperties,root,__rootVertexTableProperties,init_with_inf,filter,
      navigator,max_depth,_G_dist_name,_G_parent_name);
    } 
    else if (graphWithProperties.getGraph().isMultitable()) {
      filtered_dfsHeterogeneous0(graphWithProperties,root,__rootVertexTableProperties,init_with_inf,filter,
      navigator,max_depth,_G_dist_name,_G_parent_name);
    } 
    else {
      filtered_dfsDirected0(graphWithProperties,root,__rootVertexTableProperties,init_with_inf,filter,navigator,
      max_depth,_G_dist_name,_G_parent_name);
    }

  }

  /**
   * Parallel body that resets every vertex distance in its index segment before the traversal
   * starts; the procedure sets from and to so that the segments cover 0 up to the vertex count.
   */
  private final class InitDistLoop extends ThreadPool.ForEachInt {

    private final RuntimeConfig __runtimeConfig;

    private final TaskContext __origin;

    /**
     * Output distance property, one int per vertex, written in place.
     */
    IntegerProperty _G_dist;

    /**
     * Chooses the reset value: true gives Integer.MAX_VALUE, false gives -1.
     */
    boolean init_with_inf;

    GmGraph graph;

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties vertexTable;

    GmEdgeTableWithProperties edgeTable;

    GmVertexTableWithProperties __grp_distVertexTable;

    private InitDistLoop(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName("_foreach75")
    public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
      int i;

      for (i = fromIndex; i < toIndex; i++) {
        // Indexes written by different segments never overlap, so threads need no synchronization
        // here.
        _G_dist.set(i, ((!init_with_inf) ? -1 : Integer.MAX_VALUE));
      }

      // Cancellation is checked once per segment, after its writes, rather than once per vertex.
      Filtered_dfs.this.checkCancellation(this.getOrigin());
    }

  }

  /**
   * Parallel body that clears parents to -1 and visited flags to false; the traversal relies on -1
   * to tell whether a parent was found for a vertex.
   */
  private final class InitParentVisitedLoop extends ThreadPool.ForEachInt {

    private final RuntimeConfig __runtimeConfig;

    private final TaskContext __origin;

    BooleanProperty _G_visited;

    NodeProperty _G_parent;

    GmGraph graph;

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties vertexTable;

    GmEdgeTableWithProperties edgeTable;

    GmVertexTableWithProperties __merged49VertexTable;

    private InitParentVisitedLoop(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName("_foreach76")
    public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
      int i;

      for (i = fromIndex; i < toIndex; i++) {
        // -1 marks "no parent"; visitPre tests against it before deriving a distance, so the root
        // and vertices with no qualifying in-neighbour keep their reset distance.
        _G_parent.set(i, -1);
        _G_visited.set(i, false);
      }

      Filtered_dfs.this.checkCancellation(this.getOrigin());
    }

  }

  /**
   * Traversal for directed graphs: visitPre assigns parent and distance, visitPost unwinds the
   * depth counter, and checkNavigator decides per vertex whether the walk may continue into it.
   */
  private final class DirectedDfs extends Dfs {

    private final TaskContext __origin;

    ConcurrentFilterEvaluator navigator;

    ConcurrentFilterEvaluator filter;

    int root;

    GmVertexTableWithProperties __rootVertexTable;

    BooleanProperty _G_visited;

    IntegerProperty _G_dist;

    int max_depth;

    /**
     * Current nesting level, copied in from the procedure and read back after the walk; raised
     * only for vertices that pass navigator or filter, lowered on every visitPost.
     */
    int depth = 0;

    NodeProperty _G_parent;

    GmGraph graph;

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties vertexTable;

    GmEdgeTableWithProperties edgeTable;

    private DirectedDfs(GmGraph g, DataStructureFactory __structureFactory,
    RuntimeConfig __runtimeConfig, TaskContext __origin) {
      super(g, false, __structureFactory, __runtimeConfig);
      this.__origin = __origin;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    /**
     * Only vertices accepted by navigator or filter are marked visited and given a parent; others
     * are left untouched, so they keep parent -1 and their reset distance.
     */
    public void visitPre(int n) throws InterruptedException {
      if (navigator.evaluate(n) || filter.evaluate(n)) {
        if (n!=root) {
          // a visited in-neighbour within max_depth, at most one level above, becomes the parent
          long temp;
          // rBegin(n) to rBegin(n+1) is n's reverse adjacency range, so the loop walks the
          // vertices that have an edge into n.
          temp=edgeTable.rBegin(n+1);
          
          for(long nbr=edgeTable.rBegin(n);nbr<temp;nbr+=1){
            edgeTable.eRev2Idx(nbr);
            GmEdgeTableWithProperties nbrEdgeTable = edgeTable;
            int m = edgeTable.rNodeIdx(nbr);
            nbrEdgeTable.getSourceTable();
            // When several in-neighbours qualify, the last one in the reverse range wins, because
            // each match overwrites the parent. Example: max_depth 3, depth 2, visited neighbours
            // at distance 0 and 1; 0 fails 0 >= 1, 1 passes, so the parent is the distance-1
            // neighbour. The visited test keeps unvisited vertices, whose distance may be -1 after
            // the reset, from qualifying.
            if (_G_visited.get(m) && _G_dist.get(m) < max_depth && _G_dist.get(m) >= depth-1) {
              _G_parent.set(n, m);
            }
          }


        }
        // Marking happens after the scan, so a vertex with a self-loop cannot pick itself as
        // parent.
        _G_visited.set(n,true);
        // depth rises before the distance is derived, but the distance comes only from the
        // parent's stored value, so the counter affects which parent is chosen, not the
        // arithmetic.
        depth++;
        // The root reaches here with parent -1, so its distance stays at the 0 set by the
        // procedure. Example with max_depth 2: after visiting root r, depth is 1; for child a with
        // an in-edge from r, r passes 0 < 2 and 0 >= 0, so a gets parent r and distance 0 + 1 = 1.
        if (_G_parent.get(n) != -1) {
          int p = _G_parent.get(n);
          _G_dist.set(n, _G_dist.get(p) + 1);
        }
      }
    }

    /**
     * Runs for each vertex leaving the walk, undoing the increment from visitPre.
     */
    public void visitPost(int n) throws InterruptedException {
      depth--;
    }

    /**
     * Expansion into n needs navigator acceptance and a current depth no greater than max_depth;
     * the filter plays no part in this test.
     */
    public boolean checkNavigator(int n, long n_idx1) throws InterruptedException {
      return navigator.evaluate(n) && depth <= max_depth;
    }

  }

  /**
   * Directed procedure: the graph must be semi-sorted and the named dist and parent properties
   * must have one entry per vertex, else IllegalArgumentException is thrown before any value is
   * written.
   */
  @Procedure
  public void filtered_dfsDirected0(GmGraphWithProperties graphWithProperties,@Node int root,
  @Node GmVertexTableWithProperties __rootVertexTableProperties,boolean init_with_inf,@Node ConcurrentFilterEvaluator filter,
  @Node ConcurrentFilterEvaluator navigator,int max_depth,@Node String _G_dist_name,
  @Node String _G_parent_name) throws InterruptedException {
    GmGraph graph = graphWithProperties.getGraph();
    GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
    GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();

    if (!graph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
    }

    try {
      GmVertexTableWithProperties __rootVertexTable=__rootVertexTableProperties;
      IntegerProperty _G_dist=(IntegerProperty)graphWithProperties.getVertexPropertyByName(_G_dist_name);
      // A size mismatch means the property does not match this graph's vertex count; the check
      // runs before any write.
      if (_G_dist.size() != graph.numVertices()) {
        throw new IllegalArgumentException( _G_dist+ " is not a valid " + "node" + " property for " + graph);
      }

      NodeProperty _G_parent=(NodeProperty)graphWithProperties.getVertexPropertyByName(_G_parent_name);
      if (_G_parent.size() != graph.numVertices()) {
        throw new IllegalArgumentException( _G_parent+ " is not a valid " + "node" + " property for " + graph);
      }

      // An empty vertex table returns after validation, leaving both output properties unchanged
      // and allocating no visited array.
      if (vertexTable.numVertices() == 0) {
        return;
      }

      String _G_visited_name = "$_G_visited$1";
      // Scratch visited flags, registered on the graph under a name and as a resource so that
      // cleanup can release them if the traversal throws.
      BooleanProperty _G_visited = new BooleanProperty(getDataStructureFactory().allocateBooleanArray(vertexTable.numVertices()));
      graphWithProperties.addVertexPropertyByName(_G_visited_name, _G_visited);
      addResource(_G_visited);

      // Starting depth handed to the traversal; starting at 0 means the root's visitPre raises it
      // to 1.
      int depth = 0;

      depth = 0;

      {
        // Must finish before the root's distance is set, or the reset would overwrite the root's
        // 0.
        InitDistLoop _foreach75 = new InitDistLoop(getRuntimeConfig(), getOrigin());
        _foreach75.graph = graph;
        _foreach75.graphWithProperties = graphWithProperties;
        _foreach75.vertexTable = vertexTable;
        _foreach75.edgeTable = edgeTable;
        _foreach75.init_with_inf = init_with_inf;
        _foreach75._G_dist = _G_dist;
        _foreach75.from = (int) 0;
        _foreach75.to = (int) vertexTable.numVertices();
        Parallel.foreach(_foreach75);
      }
      {
        // The root's distance is the base from which every parent-derived distance counts up.
        _G_dist.set(root, 0);
      }
      {
        // Must finish before the walk, because visitPre reads the visited flags of in-neighbours
        // and the parent of each vertex.
        InitParentVisitedLoop _foreach76 = new InitParentVisitedLoop(getRuntimeConfig(), getOrigin());
        _foreach76.graph = graph;
        _foreach76.graphWithProperties = graphWithProperties;
        _foreach76.vertexTable = vertexTable;
        _foreach76.edgeTable = edgeTable;
        _foreach76._G_parent = _G_parent;
        _foreach76._G_visited = _G_visited;
        _foreach76.from = (int) 0;
        _foreach76.to = (int) vertexTable.numVertices();
        Parallel.foreach(_foreach76);
      }
      // Registered as a resource so that cleanup covers it on an exception; on success it is
      // closed explicitly below.
      DirectedDfs dfs = new DirectedDfs(graph, getDataStructureFactory(), getRuntimeConfig(), getOrigin());

      addResource(dfs);

      dfs.graph = graph;
      dfs.graphWithProperties = graphWithProperties;
      dfs.vertexTable = vertexTable;
      dfs.edgeTable = edgeTable;
      dfs._G_parent = _G_parent;
      dfs.depth = depth;
      dfs.max_depth = max_depth;
      dfs._G_dist = _G_dist;
      dfs._G_visited = _G_visited;
      dfs.root = root;
      dfs.__rootVertexTable = __rootVertexTable;
      dfs.filter = filter;
      dfs.navigator = navigator;
      // prepare must receive the root before doDfs starts the walk.
      dfs.prepare(root);
      dfs.doDfs();

      depth = dfs.depth;
      dfs.close();
      {
        // Frees the scratch flags once the walk no longer needs them; distances and parents remain
        // in the caller's properties.
        _G_visited.close();
      }
    } finally {
      // Runs on both normal return and exception, including the early return for an empty vertex
      // table.
      cleanup();
    }
  }

  /**
   * Same reset as InitDistLoop, used by the undirected procedure.
   */
  private final class UndirectedInitDistLoop extends ThreadPool.ForEachInt {

    private final RuntimeConfig __runtimeConfig;

    private final TaskContext __origin;

    IntegerProperty _G_dist;

    boolean init_with_inf;

    UndirectedGmGraph undirectedGraph;

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties vertexTable;

    GmEdgeTableWithProperties edgeTable;

    GmVertexTableWithProperties __grp_distVertexTable;

    private UndirectedInitDistLoop(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName("_foreach78")
    public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
      int i;

      for (i = fromIndex; i < toIndex; i++) {
        _G_dist.set(i, ((!init_with_inf) ? -1 : Integer.MAX_VALUE));
      }

      Filtered_dfs.this.checkCancellation(this.getOrigin());
    }

  }

  /**
   * Same reset as InitParentVisitedLoop, used by the undirected procedure.
   */
  private final class UndirectedInitParentVisitedLoop extends ThreadPool.ForEachInt {

    private final RuntimeConfig __runtimeConfig;

    private final TaskContext __origin;

    BooleanProperty _G_visited;

    NodeProperty _G_parent;

    UndirectedGmGraph undirectedGraph;

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties vertexTable;

    GmEdgeTableWithProperties edgeTable;

    GmVertexTableWithProperties __merged50VertexTable;

    private UndirectedInitParentVisitedLoop(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName("_foreach79")
    public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
      int i;

      for (i = fromIndex; i < toIndex; i++) {
        _G_parent.set(i, -1);
        _G_visited.set(i, false);
      }

      Filtered_dfs.this.checkCancellation(this.getOrigin());
    }

  }

  /**
   * Undirected counterpart of DirectedDfs with identical hooks; the parent scan again walks the
   * reverse range from rBegin, so the selection rules and the worked example given for the
   * directed traversal apply unchanged.
   */
  private final class UndirectedDfs extends Dfs {

    private final TaskContext __origin;

    ConcurrentFilterEvaluator navigator;

    ConcurrentFilterEvaluator filter;

    int root;

    GmVertexTableWithProperties __rootVertexTable;

    BooleanProperty _G_visited;

    IntegerProperty _G_dist;

    int max_depth;

    int depth = 0;

    NodeProperty _G_parent;

    UndirectedGmGraph undirectedGraph;

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties vertexTable;

    GmEdgeTableWithProperties edgeTable;

    private UndirectedDfs(GmGraph g, DataStructureFactory __structureFactory,
    RuntimeConfig __runtimeConfig, TaskContext __origin) {
      super(g, false, __structureFactory, __runtimeConfig);
      this.__origin = __origin;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    /**
     * Same acceptance rule as the directed hook: a vertex failing both navigator and filter keeps
     * parent -1 and its reset distance.
     */
    public void visitPre(int n) throws InterruptedException {
      if (navigator.evaluate(n) || filter.evaluate(n)) {
        if (n!=root) {
          // a visited in-neighbour within max_depth, at most one level above, becomes the parent
          long temp;
          temp=edgeTable.rBegin(n+1);
          
          for(long nbr=edgeTable.rBegin(n);nbr<temp;nbr+=1){
            edgeTable.eRev2Idx(nbr);
            GmEdgeTableWithProperties nbrEdgeTable = edgeTable;
            int m = edgeTable.rNodeIdx(nbr);
            nbrEdgeTable.getSourceTable();
            if (_G_visited.get(m) && _G_dist.get(m) < max_depth && _G_dist.get(m) >= depth-1) {
              _G_parent.set(n, m);
            }
          }


        }
        _G_visited.set(n,true);
        depth++;
        if (_G_parent.get(n) != -1) {
          int p = _G_parent.get(n);
          _G_dist.set(n, _G_dist.get(p) + 1);
        }
      }
    }

    /**
     * Mirrors the increment in visitPre.
     */
    public void visitPost(int n) throws InterruptedException {
      depth--;
    }

    /**
     * The depth bound is applied to expansion here; parent choice enforces its own bound through
     * max_depth on the neighbour's distance.
     */
    public boolean checkNavigator(int n, long n_idx1) throws InterruptedException {
      return navigator.evaluate(n) && depth <= max_depth;
    }

  }

  /**
   * Undirected procedure. It casts the graph to UndirectedGmGraph, so it relies on the proxy
   * routing only such graphs here; its steps and their order match the directed procedure.
   */
  @Procedure
  public void filtered_dfsUndirected0(GmGraphWithProperties graphWithProperties,@Node int root,
  @Node GmVertexTableWithProperties __rootVertexTableProperties,boolean init_with_inf,@Node ConcurrentFilterEvaluator filter,
  @Node ConcurrentFilterEvaluator navigator,int max_depth,@Node String _G_dist_name,
  @Node String _G_parent_name) throws InterruptedException {
    UndirectedGmGraph undirectedGraph = (UndirectedGmGraph) graphWithProperties.getGraph();
    GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
    GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();

    if (!undirectedGraph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + undirectedGraph + " is not semi-sorted");
    }

    try {
      GmVertexTableWithProperties __rootVertexTable=__rootVertexTableProperties;
      IntegerProperty _G_dist=(IntegerProperty)graphWithProperties.getVertexPropertyByName(_G_dist_name);
      if (_G_dist.size() != undirectedGraph.numVertices()) {
        throw new IllegalArgumentException( _G_dist+ " is not a valid " + "node" + " property for " + undirectedGraph);
      }

      NodeProperty _G_parent=(NodeProperty)graphWithProperties.getVertexPropertyByName(_G_parent_name);
      if (_G_parent.size() != undirectedGraph.numVertices()) {
        throw new IllegalArgumentException( _G_parent+ " is not a valid " + "node" + " property for " + undirectedGraph);
      }

      // Same early return as in the directed procedure; cleanup still runs.
      if (vertexTable.numVertices() == 0) {
        return;
      }

      String _G_visited_name = "$_G_visited$0";
      BooleanProperty _G_visited = new BooleanProperty(getDataStructureFactory().allocateBooleanArray(vertexTable.numVertices()));
      graphWithProperties.addVertexPropertyByName(_G_visited_name, _G_visited);
      addResource(_G_visited);

      int depth = 0;

      depth = 0;

      {
        UndirectedInitDistLoop _foreach78 = new UndirectedInitDistLoop(getRuntimeConfig(), getOrigin());
        _foreach78.undirectedGraph = undirectedGraph;
        _foreach78.graphWithProperties = graphWithProperties;
        _foreach78.vertexTable = vertexTable;
        _foreach78.edgeTable = edgeTable;
        _foreach78.init_with_inf = init_with_inf;
        _foreach78._G_dist = _G_dist;
        _foreach78.from = (int) 0;
        _foreach78.to = (int) vertexTable.numVertices();
        Parallel.foreach(_foreach78);
      }
      
      {
        // Set after the reset loop has completed, for the same reason as in the directed
        // procedure.
        _G_dist.set(root, 0);
      }
      {
        UndirectedInitParentVisitedLoop _foreach79 =
          new UndirectedInitParentVisitedLoop(getRuntimeConfig(), getOrigin());
        _foreach79.undirectedGraph = undirectedGraph;
        _foreach79.graphWithProperties = graphWithProperties;
        _foreach79.vertexTable = vertexTable;
        _foreach79.edgeTable = edgeTable;
        _foreach79._G_parent = _G_parent;
        _foreach79._G_visited = _G_visited;
        _foreach79.from = (int) 0;
        _foreach79.to = (int) vertexTable.numVertices();
        Parallel.foreach(_foreach79);
      }
      // Built over the undirected graph and registered as a resource like its directed
      // counterpart.
      UndirectedDfs dfs = new UndirectedDfs(undirectedGraph, getDataStructureFactory(), getRuntimeConfig(), getOrigin());

      addResource(dfs);

      dfs.undirectedGraph = undirectedGraph;
      dfs.graphWithProperties = graphWithProperties;
      dfs.vertexTable = vertexTable;
      dfs.edgeTable = edgeTable;
      dfs._G_parent = _G_parent;
      dfs.depth = depth;
      dfs.max_depth = max_depth;
      dfs._G_dist = _G_dist;
      dfs._G_visited = _G_visited;
      dfs.root = root;
      dfs.__rootVertexTable = __rootVertexTable;
      dfs.filter = filter;
      dfs.navigator = navigator;
      dfs.prepare(root);
      dfs.doDfs();

      depth = dfs.depth;
      dfs.close();
      {
        _G_visited.close();
      }
    } finally {
      cleanup();
    }
  }

  /**
   * Heterogeneous procedure: after the semi-sorted check it always ends in
   * UnsupportedOperationException, so no output is written.
   */
  @Procedure
  public void filtered_dfsHeterogeneous0(GmGraphWithProperties heterogeneousGraphWithProperties,@Node int root,
  @Node GmVertexTableWithProperties __rootVertexTable,boolean init_with_inf,@Node ConcurrentFilterEvaluator filter,
  @Node ConcurrentFilterEvaluator navigator,int max_depth,@Node String _G_dist_name,
  @Node String _G_parent_name) throws InterruptedException {
    GmGraph graph = heterogeneousGraphWithProperties.getGraph();

    if (!graph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
    }

    try {

      // Thrown inside try so that cleanup still runs.
      throw new UnsupportedOperationException(
          "the following features are not supported for heterogeneous graphs: filter types");
    } finally {
      cleanup();
    }
  }

  /**
   * Reports which argument indexes of each procedure name are outputs; all four names share the
   * same table.
   */
  public boolean isOutArg(String procedureName, int argIndex) {
    if (procedureName == null) {
      throw new NullPointerException("procedureName must not be null");
    }
    switch (procedureName) {
      case "filtered_dfs":
          switch (argIndex) {
          case 0: return false;
          case 1: return false;
          case 2: return false;
          case 3: return false;
          case 4: return false;
          case 5: return false;
          // Only indexes 6 and 7 report true; indexes 0 to 5 report false.
          case 6: return true;
          case 7: return true;
          // Negative indexes and indexes above 7 throw instead of returning false.
          default: throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
        }
      case "filtered_dfsDirected0":
          switch (argIndex) {
          case 0: return false;
          case 1: return false;
          case 2: return false;
          case 3: return false;
          case 4: return false;
          case 5: return false;
          case 6: return true;
          case 7: return true;
          default: throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
        }
      case "filtered_dfsUndirected0":
          switch (argIndex) {
          case 0: return false;
          case 1: return false;
          case 2: return false;
          case 3: return false;
          case 4: return false;
          case 5: return false;
          case 6: return true;
          case 7: return true;
          default: throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
        }
      case "filtered_dfsHeterogeneous0":
          switch (argIndex) {
          case 0: return false;
          case 1: return false;
          case 2: return false;
          case 3: return false;
          case 4: return false;
          case 5: return false;
          case 6: return true;
          case 7: return true;
          default: throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
        }
      // Unknown procedure names throw rather than returning false.
      default: throw new IllegalArgumentException("unknown procedure name: " + procedureName);
    }
  }

}
