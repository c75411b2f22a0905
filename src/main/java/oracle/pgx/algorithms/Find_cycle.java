/*
 * Searches a graph for one cycle with a depth-first search and, when it finds one, writes the
 * cycle's vertices and edges into the two output sequences. find_cycle picks an implementation by
 * graph kind: undirected graphs and plain directed graphs each get a parallel loop that resets
 * per-vertex state plus a DFS subclass, while multi-table graphs are rejected. Both searches share
 * four vertex properties (visited, inPath, source, deg). The procedure copies them into fields of
 * its loop and DFS objects before each run and reads the search results back afterwards. After the
 * search, the cycle is rebuilt by following source back from the pivot vertex until the walk
 * returns to it.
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
import oracle.pgx.runtime.bfs.Dfs;
import oracle.pgx.runtime.collection.sequence.EdgeSequence;
import oracle.pgx.runtime.collection.sequence.VertexSequence;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.property.impl.NodeProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Holds the cycle-finding procedures; isOutArg tells callers which of their arguments are written
 * as results.
 */
public final class Find_cycle
  extends App {
  public Find_cycle() {
    this((TaskContext) null);
  }
  
  public Find_cycle(final TaskContext origin) {
    super(origin);
  }
  /**
   * Undirected graphs are tested first, so an undirected multi-table graph still takes the
   * undirected path; any other multi-table graph goes to the heterogeneous variant, which throws.
   * Returns whether a cycle was found.
   */
  @ProxyProcedure
  public boolean find_cycle(final GmGraphWithProperties graphWithProperties,
      final VertexSequence cycle_nodes, final EdgeSequence cycle_edges)
      throws InterruptedException {
    if (graphWithProperties.getGraph() instanceof UndirectedGmGraph) {
      return find_cycleUndirected0(graphWithProperties, cycle_nodes, cycle_edges);
    } else if (graphWithProperties.getGraph().isMultitable()) {
      return find_cycleHeterogeneous0(graphWithProperties, cycle_nodes, cycle_edges);
    } else {
      return find_cycleDirected0(graphWithProperties, cycle_nodes, cycle_edges);
    }
  }
  
  /**
   * Parallel reset of the per-vertex search state over the range [from, to), which
   * find_cycleDirected0 sets to cover all vertices. Of its fields, doSegment reads only visited,
   * inPath, deg and vertexTable.
   */
  private final class InitVerticesLoop
      extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    IntegerProperty deg;
    GmGraph graph;
    BooleanProperty inPath;
    BooleanProperty visited;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties mergedVertexTable;
    
    private InitVerticesLoop(final RuntimeConfig runtimeConfig, final TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }
    
    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }
    
    private TaskContext getOrigin() {
      return origin;
    }
    
    @LoopName("_foreach189")
    public void doSegment(final int fromVertex, final int toVertex)
        throws InterruptedException {
      for (int vertex=fromVertex; vertex < toVertex; vertex++) {
        visited.set(vertex, false);
        inPath.set(vertex, false);
        // deg starts at the out-degree, narrowed to int; visitPost then counts it down as
        // out-neighbors finish.
        deg.set(vertex, (int) vertexTable.outDegree(vertex));
      }
      // Cancellation is polled once per segment rather than per vertex, so a cancel takes effect
      // only after the current segment ends.
      Find_cycle.checkCancellation(getOrigin());
    }
  }
  
  /**
   * DFS callbacks that detect an edge back into the current path of a directed graph. inPath marks
   * vertices on that path, source[w] records a vertex that has an edge to w, and deg[u] counts
   * out-edges of u whose targets have not yet finished. found_cycle and pivot_node are copied in
   * and out by find_cycleDirected0 around each doDfs run.
   */
  private final class DirectedDfs
      extends Dfs {
    private final TaskContext origin;
    IntegerProperty deg;
    NodeProperty source;
    boolean found_cycle = false;
    int pivot_node;
    GmVertexTableWithProperties pivotVertexTable;
    GmGraph graph;
    BooleanProperty inPath;
    BooleanProperty visited;
    int s;
    GmVertexTableWithProperties sVertexTable;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    
    private DirectedDfs(final GmGraph g, final DataStructureFactory structureFactory,
        final RuntimeConfig runtimeConfig, final TaskContext origin) {
      super(g, false, structureFactory, runtimeConfig);
      this.origin = origin;
    }
    
    private TaskContext getOrigin() {
      return origin;
    }
    
    public void visitPre(final int v)
        throws InterruptedException {
      // A vertex whose deg is already 0 (no out-edges, or all of them accounted for) is neither
      // put on the path nor scanned, so it never records a pivot and gives its neighbors no source
      // entry.
      if (deg.get(v) > 0) {
        inPath.set(v, true);
        {
          final long endEdge = edgeTable.begin(v + 1);
          for (long nbrEdge = edgeTable.begin(v); nbrEdge < endEdge; nbrEdge += 1L) {
            final GmEdgeTableWithProperties neighborEdgeTable = edgeTable;
            final int neighbor = edgeTable.nodeIdx(nbrEdge);
            {
              neighborEdgeTable.getDestinationTable();
              // An out-edge into a vertex on the path closes a cycle, and that vertex becomes the
              // pivot. Only the first match in the adjacency becomes the pivot.
              if (inPath.get(neighbor)) {
                if (!found_cycle) {
                  pivot_node = neighbor;
                  pivotVertexTable = vertexTable;
                  found_cycle = true;
                  source.set(neighbor, v);
                }
              } else {
                // This is written for every out-neighbor off the path, so the last vertex to list
                // a neighbor is the one kept in source.
                source.set(neighbor, v);
              }
            }
          }
        }
      }
    }
    
    public void visitPost(final int v)
        throws InterruptedException {
      // Once a cycle is found, post-visits change nothing, which keeps inPath and source intact
      // for the rebuild in find_cycleDirected0.
      if (!found_cycle) {
        {
          final long endRevEdge = edgeTable.rBegin(v + 1);
          for (long revNbrEdge = edgeTable.rBegin(v); revNbrEdge < endRevEdge; revNbrEdge += 1L) {
            final long revNbrEdgeIdx = edgeTable.eRev2Idx(revNbrEdge);
            final GmEdgeTableWithProperties revEdgeTable = edgeTable;
            final int neighbor = edgeTable.rNodeIdx(revNbrEdge);
            {
              revEdgeTable.getSourceTable();
              // Each in-neighbor still on the path loses one pending out-edge because v is
              // finished. Example: u on the path with out-degree 2 drops to 1 when its first child
              // finishes and to 0 when the second does.
              if (inPath.get(neighbor) && deg.get(neighbor) > 0) {
                deg.set(neighbor, deg.get(neighbor) - 1);
              }
            }
          }
        }
        // pivot_node serves here as scratch for the vertex that last listed v; its value matters
        // only after found_cycle is set, and this block is skipped from then on. When that vertex
        // has no pending out-edges left, it is marked visited, so the outer loop will not start a
        // DFS from it, and it is taken off the path.
        pivot_node = source.get(v);
        if (deg.get(pivot_node) == 0) {
          visited.set(pivot_node, true);
          inPath.set(pivot_node, false);
        }
        // All descendants of v have finished, so v itself leaves the path.
        inPath.set(v, false);
      }
    }
    
    /**
     * Answers !found_cycle for every vertex, so navigation depends only on whether a cycle has
     * been recorded yet.
     */
    public boolean checkNavigator(final int v, final long vIdx)
        throws InterruptedException {
      return !found_cycle;
    }
  }
  
  /**
   * Throws IllegalArgumentException before allocating anything if the graph is not semi-sorted. On
   * success, cycle_nodes starts and ends with the pivot, and cycle_edges holds one edge per
   * consecutive pair. Both sequences are left untouched when no cycle exists.
   */
  @Procedure
  public boolean find_cycleDirected0(final GmGraphWithProperties parameterGraphWithProperties,
      final VertexSequence cycle_nodes, final EdgeSequence cycle_edges)
      throws InterruptedException {
    final GmGraph parameterGraph = parameterGraphWithProperties.getGraph();
    final GmVertexTableWithProperties vertexTable = parameterGraphWithProperties.getMainVertexTable();
    final GmEdgeTableWithProperties edgeTable = parameterGraphWithProperties.getMainEdgeTable();
    if (!parameterGraph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + parameterGraph + " is not semi-sorted");
    }
    // Each working array is registered with addResource before use, and cleanup() in the finally
    // block runs whether the method returns or throws.
    try {
      String visitedName = "$_G_visited$4";
      // All four arrays are sized by the main vertex table's vertex count, so DFS vertex indices
      // address them directly.
      BooleanProperty visited = new BooleanProperty(getDataStructureFactory().allocateBooleanArray(vertexTable.numVertices()));
      parameterGraphWithProperties.addVertexPropertyByName(visitedName, visited);
      addResource(visited);
      String inPathName = "$_G_in_path$1";
      BooleanProperty inPath = new BooleanProperty(getDataStructureFactory().allocateBooleanArray(vertexTable.numVertices()));
      parameterGraphWithProperties.addVertexPropertyByName(inPathName, inPath);
      addResource(inPath);
      String sourceName = "$_G_source$1";
      NodeProperty source = NodeProperty.createProperty(parameterGraphWithProperties, vertexTable.numVertices(), getDataStructureFactory());
      parameterGraphWithProperties.addVertexPropertyByName(sourceName, source);
      addResource(source);
      String degName = "$_G_deg$1";
      IntegerProperty deg = new IntegerProperty(getDataStructureFactory().allocateIntArray(vertexTable.numVertices()));
      parameterGraphWithProperties.addVertexPropertyByName(degName, deg);
      addResource(deg);
      boolean found_cycle = false;
      int pivot_node = -1;
      GmVertexTableWithProperties pivotVertexTable = null;
      found_cycle = false;
      // The parallel reset must complete before the first DFS, because visitPre reads deg and
      // inPath and the root loop reads visited.
      InitVerticesLoop initLoop = new InitVerticesLoop(getRuntimeConfig(), getOrigin());
      initLoop.visited = visited;
      initLoop.inPath = inPath;
      initLoop.graph = parameterGraph;
      initLoop.graphWithProperties = parameterGraphWithProperties;
      initLoop.vertexTable = vertexTable;
      initLoop.edgeTable = edgeTable;
      initLoop.deg = deg;
      initLoop.from = 0;
      initLoop.to = vertexTable.numVertices();
      Parallel.foreach(initLoop);
      // One DFS object is reused for every root; its fields are reloaded before each run because
      // the callbacks read those fields, not these locals.
      DirectedDfs dfs = new DirectedDfs(parameterGraph, getDataStructureFactory(), getRuntimeConfig(), getOrigin());
      addResource(dfs);
      final int vertexCount_1 = vertexTable.numVertices();
      final GmVertexTableWithProperties sVertexTable_1 = vertexTable;
      // Roots are tried in index order. A vertex already marked visited by an earlier run is
      // skipped, and once found_cycle is true the remaining iterations do nothing.
      for (int s = 0; s < vertexCount_1; s++) {
        if (!visited.get(s) && !found_cycle) {
          dfs.s = s;
          dfs.sVertexTable = sVertexTable_1;
          dfs.visited = visited;
          dfs.inPath = inPath;
          dfs.graph = parameterGraph;
          dfs.graphWithProperties = parameterGraphWithProperties;
          dfs.vertexTable = vertexTable;
          dfs.edgeTable = edgeTable;
          dfs.pivot_node = pivot_node;
          dfs.pivotVertexTable = pivotVertexTable;
          dfs.found_cycle = found_cycle;
          dfs.source = source;
          dfs.deg = deg;
          dfs.prepare(s);
          dfs.doDfs();
          // Copying the results back is what lets the guard on the next iteration stop further
          // searches and gives the rebuild its pivot.
          pivot_node = dfs.pivot_node;
          pivotVertexTable = dfs.pivotVertexTable;
          found_cycle = dfs.found_cycle;
        }
      }
      dfs.close();
      // The rebuild walks source backwards from the pivot and pushes each step to the front, so
      // the final order follows edge direction. Example: for A→B→C→A found at C with pivot A,
      // source gives A←C←B←A. cycle_nodes grows [A], [C,A], [B,C,A] and finally [A,B,C,A], and
      // cycle_edges becomes [A→B, B→C, C→A].
      if (found_cycle) {
        int first_in_cycle = -1;
        GmVertexTableWithProperties firstInCycleVertexTable = null;
        long e = -1L;
        GmEdgeTableWithProperties eEdgeTable = null;
        cycle_nodes.pushFront(pivot_node);
        first_in_cycle = pivot_node;
        int next_in_cycle = first_in_cycle;
        firstInCycleVertexTable = vertexTable;
        pivot_node = source.get(pivot_node);
        // The loop ends when source leads back to first_in_cycle; cancellation is polled once per
        // step of the walk.
        while (pivot_node != first_in_cycle) {
          {
            final long endPivotEdge = edgeTable.begin(pivot_node + 1);
            for (long pivotNbrEdge = edgeTable.begin(pivot_node); pivotNbrEdge < endPivotEdge; pivotNbrEdge += 1L) {
              final GmEdgeTableWithProperties pivotEdgeTable = edgeTable;
              final int pivotNbr = edgeTable.nodeIdx(pivotNbrEdge);
              {
                pivotEdgeTable.getDestinationTable();
                // If several out-edges lead to the next cycle vertex, the last one in the adjacency
                // is kept. e stays -1 if none matches.
                if (pivotNbr == next_in_cycle) {
                  e = pivotNbrEdge;
                  eEdgeTable = edgeTable;
                }
              }
            }
          }
          cycle_nodes.pushFront(pivot_node);
          next_in_cycle = pivot_node;
          pivot_node = source.get(pivot_node);
          cycle_edges.pushFront(e);
          checkCancellation(getOrigin());
        }
        {
          // After the loop, pivot_node equals first_in_cycle again. This scan therefore finds the
          // edge that closes the cycle, from the pivot to the vertex after it, and the pivot is
          // pushed a second time to close the node list.
          final long endLastEdge = edgeTable.begin(pivot_node + 1);
          for (long lastNbrEdge = edgeTable.begin(pivot_node); lastNbrEdge < endLastEdge; lastNbrEdge += 1L) {
            final GmEdgeTableWithProperties lastEdgeTable = edgeTable;
            final int lastNbr = edgeTable.nodeIdx(lastNbrEdge);
            {
              lastEdgeTable.getDestinationTable();
              if (lastNbr == next_in_cycle) {
                e = lastNbrEdge;
                eEdgeTable = edgeTable;
              }
            }
          }
        }
        cycle_nodes.pushFront(pivot_node);
        cycle_edges.pushFront(e);
      }
      // Returns false for an acyclic graph, and for a graph with no vertices, where no DFS runs at
      // all.
      return found_cycle;
    } finally {
      cleanup();
    }
  }
  
  /**
   * The same parallel reset as InitVerticesLoop, applied to the undirected graph's main vertex
   * table: visited and inPath are cleared, and deg is set to the out-degree narrowed to int.
   */
  private final class UndirectedInitVerticesLoop
      extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;
    IntegerProperty deg;
    UndirectedGmGraph undirectedGraph;
    BooleanProperty inPath;
    BooleanProperty visited;
    GmGraphWithProperties undirectedGraphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties mergedVertexTable;
    
    private UndirectedInitVerticesLoop(final RuntimeConfig runtimeConfig, final TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }
    
    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }
    
    private TaskContext getOrigin() {
      return origin;
    }
    
    @LoopName("_foreach195")
    public void doSegment(final int fromVertex, final int toVertex)
        throws InterruptedException {
      for (int vertex=fromVertex; vertex < toVertex; vertex++) {
        visited.set(vertex, false);
        inPath.set(vertex, false);
        deg.set(vertex, (int) vertexTable.outDegree(vertex));
      }
      // As in the directed reset, a cancel is noticed only at the end of a segment.
      Find_cycle.checkCancellation(getOrigin());
    }
  }
  
  /**
   * Undirected counterpart of DirectedDfs, with the same shared fields and the same gating by
   * found_cycle. Its callbacks differ in two ways: visitPre lets every on-path neighbor overwrite
   * the pivot and writes source for all neighbors, and visitPost does not clear inPath for v
   * itself.
   */
  private final class UndirectedDfs
      extends Dfs {
    private final TaskContext origin;
    IntegerProperty deg;
    NodeProperty source;
    boolean found_cycle = false;
    int pivot_node;
    GmVertexTableWithProperties pivotVertexTable;
    UndirectedGmGraph undirectedGraph;
    BooleanProperty inPath;
    BooleanProperty visited;
    int s;
    GmVertexTableWithProperties sVertexTable;
    GmGraphWithProperties undirectedGraphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    
    private UndirectedDfs(final GmGraph g, final DataStructureFactory structureFactory,
        final RuntimeConfig runtimeConfig, final TaskContext origin) {
      super(g, false, structureFactory, runtimeConfig);
      this.origin = origin;
    }
    
    private TaskContext getOrigin() {
      return origin;
    }
    
    public void visitPre(final int v)
        throws InterruptedException {
      if (deg.get(v) > 0) {
        inPath.set(v, true);
        {
          final long endEdge = edgeTable.begin(v + 1);
          for (long nbrEdge = edgeTable.begin(v); nbrEdge < endEdge; nbrEdge += 1L) {
            final GmEdgeTableWithProperties neighborEdgeTable = edgeTable;
            final int neighbor = edgeTable.nodeIdx(nbrEdge);
            {
              neighborEdgeTable.getDestinationTable();
              // There is no found_cycle guard here, so within one scan the last on-path neighbor
              // in the adjacency becomes the pivot, and that neighbor's source is also overwritten
              // with v below.
              if (inPath.get(neighbor)) {
                pivot_node = neighbor;
                pivotVertexTable = vertexTable;
                found_cycle = true;
              }
              source.set(neighbor, v);
            }
          }
        }
      }
    }
    
    public void visitPost(final int v)
        throws InterruptedException {
      // Skipped once a cycle is found, which leaves inPath and source as they were for the
      // rebuild.
      if (!found_cycle) {
        {
          final long endRevEdge = edgeTable.rBegin(v + 1);
          for (long revNbrEdge = edgeTable.rBegin(v); revNbrEdge < endRevEdge; revNbrEdge += 1L) {
            final long revNbrEdgeIdx = edgeTable.eRev2Idx(revNbrEdge);
            final GmEdgeTableWithProperties revEdgeTable = edgeTable;
            final int neighbor = edgeTable.rNodeIdx(revNbrEdge);
            {
              revEdgeTable.getSourceTable();
              if (inPath.get(neighbor) && deg.get(neighbor) > 0) {
                deg.set(neighbor, deg.get(neighbor) - 1);
              }
            }
          }
        }
        // The same scratch use of pivot_node as in the directed search: the recorded source of v
        // is retired once its deg reaches 0.
        pivot_node = source.get(v);
        if (deg.get(pivot_node) == 0) {
          visited.set(pivot_node, true);
          inPath.set(pivot_node, false);
        }
      }
    }
    
    public boolean checkNavigator(final int v, final long vIdx)
        throws InterruptedException {
      return !found_cycle;
    }
  }
  
  /**
   * Same structure as find_cycleDirected0: a semi-sort check, property allocation, a parallel
   * reset, a DFS per unvisited root until a cycle is found, then a walk back through source. The
   * cast on the first line requires an undirected graph, which find_cycle checks before calling;
   * any other graph fails with ClassCastException.
   */
  @Procedure
  public boolean find_cycleUndirected0(final GmGraphWithProperties parameterUndirectedGraphWithProperties,
      final VertexSequence cycle_nodes, final EdgeSequence cycle_edges)
      throws InterruptedException {
    final UndirectedGmGraph parameterUndirectedGraph = (UndirectedGmGraph) parameterUndirectedGraphWithProperties.getGraph();
    final GmVertexTableWithProperties vertexTable = parameterUndirectedGraphWithProperties.getMainVertexTable();
    final GmEdgeTableWithProperties edgeTable = parameterUndirectedGraphWithProperties.getMainEdgeTable();
    if (!parameterUndirectedGraph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + parameterUndirectedGraph + " is not semi-sorted");
    }
    try {
      String visitedName = "$_G_visited$3";
      BooleanProperty visited = new BooleanProperty(getDataStructureFactory().allocateBooleanArray(vertexTable.numVertices()));
      parameterUndirectedGraphWithProperties.addVertexPropertyByName(visitedName, visited);
      addResource(visited);
      String inPathName = "$_G_in_path$0";
      BooleanProperty inPath = new BooleanProperty(getDataStructureFactory().allocateBooleanArray(vertexTable.numVertices()));
      parameterUndirectedGraphWithProperties.addVertexPropertyByName(inPathName, inPath);
      addResource(inPath);
      String sourceName = "$_G_source$0";
      NodeProperty source = NodeProperty.createProperty(parameterUndirectedGraphWithProperties, vertexTable.numVertices(), getDataStructureFactory());
      parameterUndirectedGraphWithProperties.addVertexPropertyByName(sourceName, source);
      addResource(source);
      String degName = "$_G_deg$0";
      IntegerProperty deg = new IntegerProperty(getDataStructureFactory().allocateIntArray(vertexTable.numVertices()));
      parameterUndirectedGraphWithProperties.addVertexPropertyByName(degName, deg);
      addResource(deg);
      boolean found_cycle = false;
      int pivot_node = -1;
      GmVertexTableWithProperties pivotVertexTable = null;
      found_cycle = false;
      UndirectedInitVerticesLoop initLoop = new UndirectedInitVerticesLoop(getRuntimeConfig(), getOrigin());
      initLoop.visited = visited;
      initLoop.inPath = inPath;
      initLoop.undirectedGraph = parameterUndirectedGraph;
      initLoop.undirectedGraphWithProperties = parameterUndirectedGraphWithProperties;
      initLoop.vertexTable = vertexTable;
      initLoop.edgeTable = edgeTable;
      initLoop.deg = deg;
      initLoop.from = 0;
      initLoop.to = vertexTable.numVertices();
      Parallel.foreach(initLoop);
      UndirectedDfs dfs = new UndirectedDfs(parameterUndirectedGraph, getDataStructureFactory(), getRuntimeConfig(), getOrigin());
      addResource(dfs);
      final int vertexCount_1 = vertexTable.numVertices();
      final GmVertexTableWithProperties sVertexTable_1 = vertexTable;
      for (int s = 0; s < vertexCount_1; s++) {
        if (!visited.get(s) && !found_cycle) {
          dfs.s = s;
          dfs.sVertexTable = sVertexTable_1;
          dfs.visited = visited;
          dfs.inPath = inPath;
          dfs.undirectedGraph = parameterUndirectedGraph;
          dfs.undirectedGraphWithProperties = parameterUndirectedGraphWithProperties;
          dfs.vertexTable = vertexTable;
          dfs.edgeTable = edgeTable;
          dfs.pivot_node = pivot_node;
          dfs.pivotVertexTable = pivotVertexTable;
          dfs.found_cycle = found_cycle;
          dfs.source = source;
          dfs.deg = deg;
          dfs.prepare(s);
          dfs.doDfs();
          pivot_node = dfs.pivot_node;
          pivotVertexTable = dfs.pivotVertexTable;
          found_cycle = dfs.found_cycle;
        }
      }
      dfs.close();
      if (found_cycle) {
        int first_in_cycle = -1;
        GmVertexTableWithProperties firstInCycleVertexTable = null;
        long e = -1L;
        GmEdgeTableWithProperties eEdgeTable = null;
        // Unlike the directed rebuild, e for each vertex on the walk is the last out-edge in its
        // adjacency whose endpoint is marked inPath, chosen by that flag alone and not by which
        // vertex comes next in cycle_nodes.
        cycle_nodes.pushFront(pivot_node);
        first_in_cycle = pivot_node;
        firstInCycleVertexTable = vertexTable;
        pivot_node = source.get(pivot_node);
        while (pivot_node != first_in_cycle) {
          {
            final long endPivotEdge = edgeTable.begin(pivot_node + 1);
            for (long pivotNbrEdge = edgeTable.begin(pivot_node); pivotNbrEdge < endPivotEdge; pivotNbrEdge += 1L) {
              final GmEdgeTableWithProperties pivotEdgeTable = edgeTable;
              final int pivotNbr = edgeTable.nodeIdx(pivotNbrEdge);
              {
                pivotEdgeTable.getDestinationTable();
                if (inPath.get(pivotNbr)) {
                  e = pivotNbrEdge;
                  eEdgeTable = edgeTable;
                }
              }
            }
          }
          cycle_nodes.pushFront(pivot_node);
          pivot_node = source.get(pivot_node);
          cycle_edges.pushFront(e);
          checkCancellation(getOrigin());
        }
        {
          // The closing edge comes from pivot_node after it has returned to first_in_cycle and is
          // chosen by the same inPath rule. The pivot is then pushed again, so the node list
          // starts and ends with it.
          final long endLastEdge = edgeTable.begin(pivot_node + 1);
          for (long lastNbrEdge = edgeTable.begin(pivot_node); lastNbrEdge < endLastEdge; lastNbrEdge += 1L) {
            final GmEdgeTableWithProperties lastEdgeTable = edgeTable;
            final int lastNbr = edgeTable.nodeIdx(lastNbrEdge);
            {
              lastEdgeTable.getDestinationTable();
              if (inPath.get(lastNbr)) {
                e = lastNbrEdge;
                eEdgeTable = edgeTable;
              }
            }
          }
        }
        cycle_nodes.pushFront(pivot_node);
        cycle_edges.pushFront(e);
      }
      return found_cycle;
    } finally {
      cleanup();
    }
  }
  
  /**
   * The semi-sort check runs before the try, so an unsorted graph gets IllegalArgumentException
   * without reaching cleanup(). Any other input ends in UnsupportedOperationException after
   * cleanup().
   */
  @Procedure
  public boolean find_cycleHeterogeneous0(
      final GmGraphWithProperties parameterHeterogeneousGraphWithProperties,
      final VertexSequence cycle_nodes, final EdgeSequence cycle_edges) throws InterruptedException {
    final GmGraph parameterHeterogeneousGraph = parameterHeterogeneousGraphWithProperties.getGraph();
    if (!parameterHeterogeneousGraph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + parameterHeterogeneousGraph + " is not semi-sorted");
    }
    try {
      throw new UnsupportedOperationException("the following features are not supported for heterogeneous graphs: collections containing graph types");
    } finally {
      cleanup();
    }
  }
  
  /**
   * Reports which arguments each procedure writes. For all four names, index 0 (the graph) is an
   * input and indices 1 and 2 (the node and edge sequences) are outputs. A null name throws
   * NullPointerException before the switch, and an unknown name or an index outside 0..2 throws
   * IllegalArgumentException.
   */
  public boolean isOutArg(final String procedureName, final int argIndex) {
    if (procedureName == null) {
      throw new NullPointerException("procedureName must not be null");
    }
    switch (procedureName) {
      case "find_cycle" : {
        switch (argIndex) {
          case 0 : {
            return false;
          }
          case 1 : {
            return true;
          }
          case 2 : {
            return true;
          }
          default : {
            throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
          }
        }
      }
      case "find_cycleDirected0" : {
        switch (argIndex) {
          case 0 : {
            return false;
          }
          case 1 : {
            return true;
          }
          case 2 : {
            return true;
          }
          default : {
            throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
          }
        }
      }
      case "find_cycleUndirected0" : {
        switch (argIndex) {
          case 0 : {
            return false;
          }
          case 1 : {
            return true;
          }
          case 2 : {
            return true;
          }
          default : {
            throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
          }
        }
      }
      case "find_cycleHeterogeneous0" : {
        switch (argIndex) {
          case 0 : {
            return false;
          }
          case 1 : {
            return true;
          }
          case 2 : {
            return true;
          }
          default : {
            throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
          }
        }
      }
      default : {
        throw new IllegalArgumentException("unknown procedure name: " + procedureName);
      }
    }
  }
}
