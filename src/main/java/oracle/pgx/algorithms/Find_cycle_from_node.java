/*
 * Searches for a cycle reachable from vertex s by depth-first search and, if one is found, fills
 * the given vertex and edge sequences with it. find_cycle chooses a variant by graph kind:
 * undirected graphs and single-table directed graphs each run a parallel initializer that seeds
 * per-vertex degree counters and on-path flags, then a Dfs subclass that marks the current path
 * and stops expanding once an edge reaches a vertex still on that path. Multitable graphs are
 * rejected. The initializer, the DFS and the rebuilding step share three temporary vertex
 * properties (parent, degree counter, on-path flag), which each procedure allocates, registers on
 * the graph and releases through cleanup() in a finally block. After the search, the procedure
 * follows the parent property backwards from the pivot vertex to rebuild the cycle. isOutArg tells
 * the runtime which procedure arguments are outputs.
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
import oracle.pgx.runtime.bfs.Dfs;
import oracle.pgx.runtime.collection.sequence.EdgeSequence;
import oracle.pgx.runtime.collection.sequence.VertexSequence;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.property.impl.NodeProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public final class Find_cycle_from_node extends App {

  public Find_cycle_from_node() {
    this(null);
  }

  public Find_cycle_from_node(TaskContext origin) {
    super(origin);
  }

  /**
   * The undirected test runs first, so an undirected graph always goes to the undirected variant
   * even if it is multitable; only the remaining graphs branch on isMultitable. The returned flag
   * is the chosen variant's found_cycle result.
   */
  @ProxyProcedure
  public boolean find_cycle(
    GmGraphWithProperties graphWithProperties
    ,@Node int s
    ,@Node GmVertexTableWithProperties sVertexTableProperties
    ,VertexSequence cycle_nodes
    ,EdgeSequence cycle_edges) throws InterruptedException {
    if (graphWithProperties.getGraph() instanceof UndirectedGmGraph) {
      return find_cycleUndirected1(
        graphWithProperties
        ,s
        ,sVertexTableProperties
        ,cycle_nodes
        ,cycle_edges);
    } else if (graphWithProperties.getGraph().isMultitable()) {
      return find_cycleHeterogeneous1(
        graphWithProperties
        ,s
        ,sVertexTableProperties
        ,cycle_nodes
        ,cycle_edges);
    } else {
      return find_cycleDirected1(
        graphWithProperties
        ,s
        ,sVertexTableProperties
        ,cycle_nodes
        ,cycle_edges);
    }
  }

  /** Initialize all vertices with out degree and in_path */
  private final class OutDegreeInit extends ThreadPool.ForEachInt {
    private OutDegreeInit(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    BooleanProperty inPath;

    IntegerProperty degree;

    GmGraph graph;

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties vertexTable;

    GmEdgeTableWithProperties edgeTable;

    GmVertexTableWithProperties mergedVertexTable;

    private final RuntimeConfig runtimeConfig;

    private final TaskContext origin;

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    @LoopName("_foreach201")
    public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
      // Each worker fills its own index range [fromIndex, toIndex). degree starts at the
      // out-degree so that visitPost can count it down as successors finish, and inPath is reset
      // so the DFS starts with no vertex on the path.
      for (int i = fromIndex; i < toIndex; i++) {
        degree.set(i, (int) vertexTable.outDegree(i));
        inPath.set(i, false);
      }
      // Cancellation is checked once per segment rather than once per vertex.
      Find_cycle_from_node.checkCancellation(getOrigin());
    }
  }

  /**
   * A DFS from s whose fields are all assigned by find_cycleDirected1 before prepare; inPath marks
   * the vertices on the current DFS path and source holds each vertex's parent for rebuilding the
   * cycle.
   */
  private final class DirectedCycleDfs extends Dfs {
    private DirectedCycleDfs(GmGraph graph, DataStructureFactory structureFactory,
        RuntimeConfig runtimeConfig, TaskContext origin) {
      super(graph, false, structureFactory, runtimeConfig);
      this.origin = origin;
    }

    private final TaskContext origin;

    private TaskContext getOrigin() {
      return origin;
    }

    /**
     * Set only by visitPre at the first edge to an on-path vertex; once it is true, checkNavigator
     * stops further expansion and visitPost skips all of its bookkeeping.
     */
    boolean found_cycle = false;

    @Override
    public void visitPre(int v) throws InterruptedException {
      // A vertex whose counter is 0, such as one with no out-edges, is never marked on the path,
      // and its edges are not scanned.
      if (degree.get(v) > 0) {
        inPath.set(v, true);
        // The out-edges of v occupy the edge-table range from begin(v) up to, but not including,
        // begin(v + 1).
        long end = edgeTable.begin(v + 1);

        for (long nbrEdge = edgeTable.begin(v); nbrEdge < end; nbrEdge += 1) {
          GmEdgeTableWithProperties nbrEdgeTable = edgeTable;
          int neighbor = edgeTable.nodeIdx(nbrEdge);
          nbrEdgeTable.getDestinationTable();
          // Only the first matching neighbor becomes the pivot, and its source becomes v. Walking
          // source from the pivot then yields v, then v's parent, and so on back to the pivot.
          if (inPath.get(neighbor)) {
            if (!found_cycle) {
              pivot_node = neighbor;
              pivotNodeVertexTable = vertexTable;
              found_cycle = true;
              source.set(neighbor, v);
            }
          } else {
            // Any other neighbor gets v as its parent, overwriting an earlier parent, so source
            // holds the last vertex that scanned it.
            source.set(neighbor, v);
          }
        }
      }
    }

    /**
     * Holds the vertex where the cycle-closing edge lands; visitPost also uses it to hold v's
     * parent, which does not disturb the result because visitPost stops writing it once
     * found_cycle is true.
     */
    int pivot_node;

    GmVertexTableWithProperties pivotNodeVertexTable;

    @Override
    public void visitPost(int v) throws InterruptedException {
      if (!found_cycle) {
        // For each in-edge u to v, taken from the reverse range rBegin(v) to rBegin(v + 1), u's
        // counter drops by one but never below zero, which records that v has finished.
        long end = edgeTable.rBegin(v + 1);

        for (long revNbrEdge = edgeTable.rBegin(v); revNbrEdge < end; revNbrEdge += 1) {
          edgeTable.eRev2Idx(revNbrEdge);
          GmEdgeTableWithProperties nbrEdgeTable = edgeTable;
          int neighbor = edgeTable.rNodeIdx(revNbrEdge);
          nbrEdgeTable.getSourceTable();
          if (degree.get(neighbor) > 0) {
            degree.set(neighbor, degree.get(neighbor) - 1);
          }

        }
        // The parent loses its on-path flag only when its counter has reached zero; otherwise it
        // stays marked.
        pivot_node = source.get(v);
        if (degree.get(pivot_node) == 0) {
          inPath.set(pivot_node, false);
        }
        // All descendants of v have finished, so v itself leaves the path.
        inPath.set(v, false);
      }
    }

    @Override
    public boolean checkNavigator(int v, long vIdx) throws InterruptedException {
      // Returning false after a cycle is found prunes every further expansion, so the DFS winds
      // down without changing pivot_node or source.
      boolean continueSearch = !found_cycle;
      return continueSearch;
    }

    int s;

    GmVertexTableWithProperties sVertexTable;

    BooleanProperty inPath;

    GmGraph graph;

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties vertexTable;

    GmEdgeTableWithProperties edgeTable;

    NodeProperty source;

    IntegerProperty degree;
  }

  @Procedure
  public boolean find_cycleDirected1(
    GmGraphWithProperties graphWithProperties
    ,@Node int s
    ,@Node GmVertexTableWithProperties sVertexTableProperties
    ,VertexSequence cycle_nodes
    ,EdgeSequence cycle_edges) throws InterruptedException {
    GmGraph graph = graphWithProperties.getGraph();
    GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
    GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
    // The semi-sorted check runs before the try block, so a rejected graph throws
    // IllegalArgumentException without calling cleanup().
    if (!(graph.isSemiSorted())) {
      throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
    }
    try {
      GmVertexTableWithProperties sVertexTable = sVertexTableProperties;
      String sourceName = "$_G_source$3";
      // Each temporary property is sized to numVertices, registered on the graph by name and added
      // as a resource, so cleanup() in the finally block releases it on both a normal and an
      // exceptional exit.
      NodeProperty source = NodeProperty.createProperty(graphWithProperties, vertexTable
          .numVertices(), getDataStructureFactory());
      graphWithProperties.addVertexPropertyByName(sourceName, source);
      addResource(source);
      String degreeName = "$_G_deg$3";
      IntegerProperty degree = new IntegerProperty(getDataStructureFactory().allocateIntArray(
          vertexTable.numVertices()));
      graphWithProperties.addVertexPropertyByName(degreeName, degree);
      addResource(degree);
      String inPathName = "$_G_in_path$3";
      BooleanProperty inPath = new BooleanProperty(getDataStructureFactory()
          .allocateBooleanArray(vertexTable.numVertices()));
      graphWithProperties.addVertexPropertyByName(inPathName, inPath);
      addResource(inPath);
      boolean found_cycle = false;
      int pivot_node = -1;
      GmVertexTableWithProperties pivotNodeVertexTable = null;
      found_cycle = false;
      {
        // Initialization has to finish before the DFS starts, because visitPre reads degree and
        // inPath; the loop covers indices 0 to numVertices.
        OutDegreeInit initializer = new OutDegreeInit(getRuntimeConfig(), getOrigin());
        initializer.graph = graph;
        initializer.graphWithProperties = graphWithProperties;
        initializer.vertexTable = vertexTable;
        initializer.edgeTable = edgeTable;
        initializer.degree = degree;
        initializer.inPath = inPath;
        initializer.from = 0;
        initializer.to = vertexTable.numVertices();
        Parallel.foreach(initializer);
      }
      {
        // The DFS receives the same property objects and the local starting values; pivot_node,
        // its table and found_cycle are copied back after doDfs and before close().
        DirectedCycleDfs dfs = new DirectedCycleDfs(graph, getDataStructureFactory(),
            getRuntimeConfig(), getOrigin());
        addResource(dfs);
        dfs.s = s;
        dfs.sVertexTable = sVertexTable;
        dfs.inPath = inPath;
        dfs.graph = graph;
        dfs.graphWithProperties = graphWithProperties;
        dfs.vertexTable = vertexTable;
        dfs.edgeTable = edgeTable;
        dfs.pivot_node = pivot_node;
        dfs.pivotNodeVertexTable = pivotNodeVertexTable;
        dfs.found_cycle = found_cycle;
        dfs.source = source;
        dfs.degree = degree;
        dfs.prepare(s);
        dfs.doDfs();
        pivot_node = dfs.pivot_node;
        pivotNodeVertexTable = dfs.pivotNodeVertexTable;
        found_cycle = dfs.found_cycle;
        dfs.close();
      }
      if (found_cycle) {
        int first_in_cycle = -1;
        GmVertexTableWithProperties firstInCycleVertexTable = null;
        long cycleEdge = -1;
        GmEdgeTableWithProperties cycleEdgeTable = null;
        // Each vertex is pushed to the front in turn, so the pivot pushed first ends up last, and
        // cycle_nodes reads in edge direction. For a cycle a to b to c to a with pivot a, source
        // gives a to c, c to b and b to a.
        cycle_nodes.pushFront(pivot_node);
        first_in_cycle = pivot_node;
        int next_in_cycle = first_in_cycle;
        firstInCycleVertexTable = vertexTable;
        pivot_node = source.get(pivot_node);
        // The walk ends when following source returns to the pivot, which visitPre's assignment of
        // source for the pivot to the vertex that found the closing edge is meant to allow.
        while (pivot_node != first_in_cycle) {
          long end = edgeTable.begin(pivot_node + 1);

          // If several out-edges go to next_in_cycle, the last one wins; if none does, cycleEdge
          // keeps its value from the previous step.
          for (long nbrEdge = edgeTable.begin(pivot_node); nbrEdge < end; nbrEdge += 1) {
            GmEdgeTableWithProperties nbrEdgeTable = edgeTable;
            int neighbor = edgeTable.nodeIdx(nbrEdge);
            nbrEdgeTable.getDestinationTable();
            if (neighbor == next_in_cycle) {
              // The edge kept for a vertex is its last out-edge to the next vertex of the cycle.
              cycleEdge = nbrEdge;
              cycleEdgeTable = edgeTable;
            }
          }
          cycle_nodes.pushFront(pivot_node);
          next_in_cycle = pivot_node;
          pivot_node = source.get(pivot_node);
          cycle_edges.pushFront(cycleEdge);
          // Cancellation is checked once for each vertex added to the cycle.
          checkCancellation(getOrigin());
        }
        // After the loop pivot_node equals the pivot again, so this scan picks the pivot's edge to
        // its successor. The pivot is pushed a second time, so cycle_nodes has one more element
        // than cycle_edges: in the example above the nodes are a, b, c, a and the edges are a to
        // b, b to c, c to a.
        long end = edgeTable.begin(pivot_node + 1);

        for (long nbrEdge = edgeTable.begin(pivot_node); nbrEdge < end; nbrEdge += 1) {
          GmEdgeTableWithProperties nbrEdgeTable = edgeTable;
          int neighbor = edgeTable.nodeIdx(nbrEdge);
          nbrEdgeTable.getDestinationTable();
          if (neighbor == next_in_cycle) {
            cycleEdge = nbrEdge;
            cycleEdgeTable = edgeTable;
          }
        }
        cycle_nodes.pushFront(pivot_node);
        cycle_edges.pushFront(cycleEdge);
      }
      return found_cycle;
    } finally {
      cleanup();
    }
  }

  /** Initialize all vertices with out degree and in_path */
  private final class OutDegreeInitUndirected extends ThreadPool.ForEachInt {
    /**
     * Same seeding as the directed initializer, using each vertex's out-degree in the undirected
     * graph's edge table.
     */
    private OutDegreeInitUndirected(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    BooleanProperty inPath;

    IntegerProperty degree;

    UndirectedGmGraph graph;

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties vertexTable;

    GmEdgeTableWithProperties edgeTable;

    GmVertexTableWithProperties mergedVertexTable;

    private final RuntimeConfig runtimeConfig;

    private final TaskContext origin;

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    @LoopName("_foreach206")
    public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
      for (int i = fromIndex; i < toIndex; i++) {
        degree.set(i, (int) vertexTable.outDegree(i));
        inPath.set(i, false);
      }
      Find_cycle_from_node.checkCancellation(getOrigin());
    }
  }

  /**
   * Same structure as the directed DFS, with different rules for choosing the pivot and for
   * clearing the path.
   */
  private final class UndirectedCycleDfs extends Dfs {
    private UndirectedCycleDfs(GmGraph graph, DataStructureFactory structureFactory,
        RuntimeConfig runtimeConfig, TaskContext origin) {
      super(graph, false, structureFactory, runtimeConfig);
      this.origin = origin;
    }

    private final TaskContext origin;

    private TaskContext getOrigin() {
      return origin;
    }

    boolean found_cycle = false;

    @Override
    public void visitPre(int v) throws InterruptedException {
      if (degree.get(v) > 0) {
        inPath.set(v, true);
        long end = edgeTable.begin(v + 1);

        for (long nbrEdge = edgeTable.begin(v); nbrEdge < end; nbrEdge += 1) {
          GmEdgeTableWithProperties nbrEdgeTable = edgeTable;
          int neighbor = edgeTable.nodeIdx(nbrEdge);
          nbrEdgeTable.getDestinationTable();
          // Unlike the directed variant, every on-path neighbor overwrites pivot_node, so the last
          // such edge in v's range decides the pivot, and source is set for every neighbor,
          // including the pivot.
          if (inPath.get(neighbor)) {
            pivot_node = neighbor;
            pivotNodeVertexTable = vertexTable;
            found_cycle = true;
          }
          source.set(neighbor, v);
        }
      }
    }

    int pivot_node;

    GmVertexTableWithProperties pivotNodeVertexTable;

    @Override
    public void visitPost(int v) throws InterruptedException {
      // The counters are decremented and the parent's flag may be cleared as in the directed
      // variant, but v's own inPath flag is left set.
      if (!found_cycle) {
        long end = edgeTable.rBegin(v + 1);

        for (long revNbrEdge = edgeTable.rBegin(v); revNbrEdge < end; revNbrEdge += 1) {
          edgeTable.eRev2Idx(revNbrEdge);
          GmEdgeTableWithProperties nbrEdgeTable = edgeTable;
          int neighbor = edgeTable.rNodeIdx(revNbrEdge);
          nbrEdgeTable.getSourceTable();
          if (degree.get(neighbor) > 0) {
            degree.set(neighbor, degree.get(neighbor) - 1);
          }

        }
        pivot_node = source.get(v);
        if (degree.get(pivot_node) == 0) {
          inPath.set(pivot_node, false);
        }
      }
    }

    @Override
    public boolean checkNavigator(int v, long vIdx) throws InterruptedException {
      boolean continueSearch = !found_cycle;
      return continueSearch;
    }

    int s;

    GmVertexTableWithProperties sVertexTable;

    BooleanProperty inPath;

    UndirectedGmGraph graph;

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties vertexTable;

    GmEdgeTableWithProperties edgeTable;

    NodeProperty source;

    IntegerProperty degree;
  }

  @Procedure
  public boolean find_cycleUndirected1(
    GmGraphWithProperties graphWithProperties
    ,@Node int s
    ,@Node GmVertexTableWithProperties sVertexTableProperties
    ,VertexSequence cycle_nodes
    ,EdgeSequence cycle_edges) throws InterruptedException {
    // The cast throws ClassCastException when this procedure is called directly with a graph that
    // is not undirected; find_cycle sends only undirected graphs here.
    UndirectedGmGraph graph = (UndirectedGmGraph) graphWithProperties.getGraph();
    GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
    GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
    if (!(graph.isSemiSorted())) {
      throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
    }
    try {
      GmVertexTableWithProperties sVertexTable = sVertexTableProperties;
      // The property names end in a different suffix from those of the directed variant, so the
      // two procedures register distinct names.
      String sourceName = "$_G_source$2";
      NodeProperty source = NodeProperty.createProperty(graphWithProperties, vertexTable
          .numVertices(), getDataStructureFactory());
      graphWithProperties.addVertexPropertyByName(sourceName, source);
      addResource(source);
      String degreeName = "$_G_deg$2";
      IntegerProperty degree = new IntegerProperty(getDataStructureFactory().allocateIntArray(
          vertexTable.numVertices()));
      graphWithProperties.addVertexPropertyByName(degreeName, degree);
      addResource(degree);
      String inPathName = "$_G_in_path$2";
      BooleanProperty inPath = new BooleanProperty(getDataStructureFactory()
          .allocateBooleanArray(vertexTable.numVertices()));
      graphWithProperties.addVertexPropertyByName(inPathName, inPath);
      addResource(inPath);
      boolean found_cycle = false;
      int pivot_node = -1;
      GmVertexTableWithProperties pivotNodeVertexTable = null;
      found_cycle = false;
      {
        OutDegreeInitUndirected initializer = new OutDegreeInitUndirected(getRuntimeConfig(),
            getOrigin());
        initializer.graph = graph;
        initializer.graphWithProperties = graphWithProperties;
        initializer.vertexTable = vertexTable;
        initializer.edgeTable = edgeTable;
        initializer.degree = degree;
        initializer.inPath = inPath;
        initializer.from = 0;
        initializer.to = vertexTable.numVertices();
        Parallel.foreach(initializer);
      }
      {
        UndirectedCycleDfs dfs = new UndirectedCycleDfs(graph, getDataStructureFactory(),
            getRuntimeConfig(), getOrigin());
        addResource(dfs);
        dfs.s = s;
        dfs.sVertexTable = sVertexTable;
        dfs.inPath = inPath;
        dfs.graph = graph;
        dfs.graphWithProperties = graphWithProperties;
        dfs.vertexTable = vertexTable;
        dfs.edgeTable = edgeTable;
        dfs.pivot_node = pivot_node;
        dfs.pivotNodeVertexTable = pivotNodeVertexTable;
        dfs.found_cycle = found_cycle;
        dfs.source = source;
        dfs.degree = degree;
        dfs.prepare(s);
        dfs.doDfs();
        pivot_node = dfs.pivot_node;
        pivotNodeVertexTable = dfs.pivotNodeVertexTable;
        found_cycle = dfs.found_cycle;
        dfs.close();
      }
      if (found_cycle) {
        int first_in_cycle = -1;
        GmVertexTableWithProperties firstInCycleVertexTable = null;
        long cycleEdge = -1;
        GmEdgeTableWithProperties cycleEdgeTable = null;
        cycle_nodes.pushFront(pivot_node);
        first_in_cycle = pivot_node;
        firstInCycleVertexTable = vertexTable;
        // From here on, the rebuild selects each edge by the on-path flag of its endpoint instead
        // of by matching the next vertex in the cycle.
        pivot_node = source.get(pivot_node);
        while (pivot_node != first_in_cycle) {
          long end = edgeTable.begin(pivot_node + 1);

          for (long nbrEdge = edgeTable.begin(pivot_node); nbrEdge < end; nbrEdge += 1) {
            GmEdgeTableWithProperties nbrEdgeTable = edgeTable;
            int neighbor = edgeTable.nodeIdx(nbrEdge);
            nbrEdgeTable.getDestinationTable();
            // Keeps the last out-edge of the current vertex whose endpoint is still flagged on the
            // path; if none is flagged, cycleEdge keeps its previous value.
            if (inPath.get(neighbor)) {
              cycleEdge = nbrEdge;
              cycleEdgeTable = edgeTable;
            }
          }
          cycle_nodes.pushFront(pivot_node);
          pivot_node = source.get(pivot_node);
          cycle_edges.pushFront(cycleEdge);
          checkCancellation(getOrigin());
        }
        // After the loop, pivot_node is the pivot again, so its closing edge is chosen by the same
        // on-path rule and the pivot appears at both ends of cycle_nodes.
        long end = edgeTable.begin(pivot_node + 1);

        for (long nbrEdge = edgeTable.begin(pivot_node); nbrEdge < end; nbrEdge += 1) {
          GmEdgeTableWithProperties nbrEdgeTable = edgeTable;
          int neighbor = edgeTable.nodeIdx(nbrEdge);
          nbrEdgeTable.getDestinationTable();
          if (inPath.get(neighbor)) {
            cycleEdge = nbrEdge;
            cycleEdgeTable = edgeTable;
          }
        }
        cycle_nodes.pushFront(pivot_node);
        cycle_edges.pushFront(cycleEdge);
      }
      return found_cycle;
    } finally {
      cleanup();
    }
  }

  @Procedure
  public boolean find_cycleHeterogeneous1(
    GmGraphWithProperties graphWithProperties
    ,@Node int s
    ,@Node GmVertexTableWithProperties sVertexTable
    ,VertexSequence cycle_nodes
    ,EdgeSequence cycle_edges) throws InterruptedException {
    // The semi-sorted check runs before the unsupported-feature error, so a graph that is not
    // semi-sorted reports that problem first.
    GmGraph graph = graphWithProperties.getGraph();
    if (!(graph.isSemiSorted())) {
      throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
    }
    try {
      // This variant always throws; cleanup() still runs in the finally block, and the output
      // sequences are left untouched.
      throw new UnsupportedOperationException(
          "the following features are not supported for heterogeneous graphs: collections containing graph types");
    } finally {
      cleanup();
    }
  }

  @Override
  public boolean isOutArg(String procedureName, int argIndex) {
    // A null name throws NullPointerException before the switch, because a switch on a null String
    // would otherwise fail with a less clear error.
    if (procedureName == null) {
      throw new NullPointerException("procedureName must not be null");
    }
    // All four procedure names share one mapping: indices 0 and 1 are inputs, 2 and 3 are outputs,
    // and any other index throws IllegalArgumentException. Every inner case returns or throws, so
    // no case falls through to the next.
    switch(procedureName) {
      case "find_cycle":
      switch(argIndex) {
        case 0: 
        return false;
        case 1: 
        return false;
        case 2: 
        return true;
        case 3: 
        return true;
        default:
          throw new IllegalArgumentException("invalid argument index " + argIndex
              + " for procedure " + procedureName);
      }

      case "find_cycleDirected1":
      switch(argIndex) {
        case 0: 
        return false;
        case 1: 
        return false;
        case 2: 
        return true;
        case 3: 
        return true;
        default:
          throw new IllegalArgumentException("invalid argument index " + argIndex
              + " for procedure " + procedureName);
      }

      case "find_cycleUndirected1":
      switch(argIndex) {
        case 0: 
        return false;
        case 1: 
        return false;
        case 2: 
        return true;
        case 3: 
        return true;
        default:
          throw new IllegalArgumentException("invalid argument index " + argIndex
              + " for procedure " + procedureName);
      }

      case "find_cycleHeterogeneous1":
      switch(argIndex) {
        case 0: 
        return false;
        case 1: 
        return false;
        case 2: 
        return true;
        case 3: 
        return true;
        default:
          throw new IllegalArgumentException("invalid argument index " + argIndex
              + " for procedure " + procedureName);
      }

      // Any name other than the four procedures handled above is rejected.
      default:
        throw new IllegalArgumentException("unknown procedure name: " + procedureName);
    }
  }
}
