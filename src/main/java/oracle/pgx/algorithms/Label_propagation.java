/*
 * Runs label propagation community detection and writes a compact community id for each vertex
 * into the named long vertex property, returning how many communities remain. The proxy entry
 * picks the undirected, heterogeneous or directed procedure by graph kind, and the heterogeneous
 * one only throws. The directed and undirected drivers first set each vertex's label to its own
 * index. They then repeat rounds that shuffle a visiting order with random swaps and run a
 * parallel pass in which each vertex may take the top label from a histogram of its in- and
 * out-neighbours' labels. Rounds stop when a pass changes no label or the round cap is hit, and a
 * relabeling pass then maps the surviving labels onto 0..count-1.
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
import oracle.pgx.runtime.annotation.Local;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.annotation.ProxyProcedure;
import oracle.pgx.runtime.map.LongLongMap;
import oracle.pgx.runtime.map.SimpleLongLongMap;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.impl.LongProperty;
import oracle.pgx.runtime.property.impl.NodeProperty;
import oracle.pgx.runtime.scalar.GmAtomicBoolean;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.sorting.IndexSorter;

public final class Label_propagation extends App {
  public Label_propagation() {
    this(null);
  }
  
  public Label_propagation(TaskContext origin) {
    super(origin);
  }
  
  /**
   * The undirected check comes first, so an undirected graph takes the undirected path whether or
   * not it is multitable; any other multitable graph reaches the heterogeneous procedure, which
   * always throws.
   */
  @ProxyProcedure
  public long label_propagation(
      GmGraphWithProperties graphWithProperties,
      int max_iter,
       @Node String labelName)
                           throws InterruptedException {
  if (graphWithProperties.getGraph() instanceof UndirectedGmGraph) {
    return label_propagationUndirected0(graphWithProperties, max_iter, labelName);
  } 
  else if (graphWithProperties.getGraph().isMultitable()) {
    return label_propagationHeterogeneous0(graphWithProperties, max_iter, labelName);
  } 
  else {
    return label_propagationDirected0(graphWithProperties, max_iter, labelName);
  }
}
  
  /**
   * Parallel body of one directed round; the driver creates it once and rewrites its fields before
   * every round, so they must all be set before Parallel.foreach runs.
   */
  private final class DirectedForEach extends ThreadPool.ForEachInt {
    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;
    LongProperty label;
    GmGraph graph;
    NodeProperty order;
    /**
     * Despite its name, this becomes true when any vertex changed its label in the round, and the
     * driver keeps iterating while it is true.
     */
    GmAtomicBoolean converged = new GmAtomicBoolean(false);
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties nVertexTable;
    
    private DirectedForEach(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }
    
    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }
    
    private TaskContext getOrigin() {
      return __origin;
    }
    
    @LoopName(value = "_foreach110")
    public void doSegment(int fromIdx, int toIdx) throws InterruptedException {
      boolean convergedPrv = false;
      {
        convergedPrv = false;
      } {
        // One histogram per segment, reused for every vertex; counting relies on hist.get of an
        // absent key returning the map's default, which the put-increment pattern treats as zero.
        LongLongMap hist = new SimpleLongLongMap(0, 0L);
        for (int n = fromIdx; n < toIdx; n++) {
          // Clearing is required because the map is shared across the vertices of the segment;
          // otherwise counts from the previous vertex would leak in.
          hist.clear();
          int z = -1;
          GmVertexTableWithProperties zVertexTable = null;
          // access via order
          z = order.get(n);
          {
            // for z't nbr into hist
            long bound = edgeTable.begin(z + 1);
            // Out-edges of z occupy the edge range begin(z)..begin(z+1)-1, so this counts the
            // label of every out-neighbour, once per edge, so parallel edges count more than once.
            for (long nbrEdge = edgeTable.begin(z); nbrEdge < bound; nbrEdge += 1) {
              GmEdgeTableWithProperties nbrEdgeTable = edgeTable;
              int neighbor = edgeTable.nodeIdx(nbrEdge);
              nbrEdgeTable.getDestinationTable();
              hist.put(label.get(neighbor), hist.get(label.get(neighbor)) + 1L);
            }
          } {
            // for z't r-nbr into hist
            long revBound = edgeTable.rBegin(z + 1);
            // In-edges are walked through the reverse index, so neighbours on both edge directions
            // vote and the graph is treated as if undirected.
            for (long revNbrEdge = edgeTable.rBegin(z); revNbrEdge < revBound; revNbrEdge += 1) {
              long forwardNbrEdge = edgeTable.eRev2Idx(revNbrEdge);
              GmEdgeTableWithProperties revNbrEdgeTable = edgeTable;
              int revNeighbor = edgeTable.rNodeIdx(revNbrEdge);
              revNbrEdgeTable.getSourceTable();
              hist.put(label.get(revNeighbor), hist.get(label.get(revNeighbor)) + 1L);
            }
          }
          // A strict comparison keeps the current label on a tie. For example, with neighbour
          // labels 5, 5, 7 and own label 7, the counts are 5→2 and 7→1, and 1 < 2, so z takes the
          // key getMaxKey returns. Labels are written in place, so later vertices in the same
          // segment already see the new value.
          if (hist.get(label.get(z)) < hist.get(hist.getMaxKey())) {
            convergedPrv = true;
            label.set(z, hist.getMaxKey());
          }
        }
      } {
        // Each segment merges its private flag into the shared one with a single atomic OR instead
        // of one atomic write per vertex.
        converged.atomicOr(convergedPrv);
      }
      Label_propagation.checkCancellation(getOrigin());
    }
  }
  
  /**
   * The semi-sorted check runs outside the try, so that failure skips cleanup. Every exit inside
   * the try, including the size check and a failed cast, runs cleanup.
   */
  @Procedure
  public long label_propagationDirected0(
      GmGraphWithProperties graphWithProperties,
      int max_iter,
       @Node String labelName)
                           throws InterruptedException {
  GmGraph graph = graphWithProperties.getGraph();
  GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
  GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
  
  if (!graph.isSemiSorted()) {
    throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
  }
  try {
    // Any other property type makes this cast fail with ClassCastException.
    LongProperty label = (LongProperty)(graphWithProperties.getVertexPropertyByName(labelName));
    if (label.size() != graph.numVertices()) {
      throw new IllegalArgumentException(label + " is not a valid " + "node" + " property for " + graph);
    } {
      String orderName = "$_G_order$1";
      // A temporary vertex property holding a permutation of vertex indices; it is registered
      // under an internal name and handed to addResource.
      NodeProperty order = NodeProperty.createProperty(graphWithProperties, vertexTable.numVertices(), getDataStructureFactory());
      graphWithProperties.addVertexPropertyByName(orderName, order);
      addResource(order);
      {
        int p = -1;
        GmVertexTableWithProperties pVertexTable = null;
        int q = -1;
        GmVertexTableWithProperties qVertexTable = null;
        int tmp = -1;
        GmVertexTableWithProperties tmpVertexTable = null;
        long N = 0L;
        long l = 0L;
        boolean converged = false;
        int cnt = 0;
        {
          // counter;
          cnt = 0;
        } {
          // Seeds order as the identity and gives each vertex a distinct label equal to its index,
          // so vertex 4 starts with label 4. The relabeling pass depends on these labels being
          // distinct non-negative values.
          l = 0;
          int bound = vertexTable.numVertices();
          GmVertexTableWithProperties n11VertexTable = vertexTable;
          for (int n11 = 0; n11 < bound; n11++) {
            order.set(n11, n11);
            label.set(n11, l);
            l += 1L;
          }
          N = vertexTable.numVertices();
        }
        
        // A single loop body object serves every round; only its fields change between rounds.
        DirectedForEach directedForEach = new DirectedForEach(getRuntimeConfig(), getOrigin());
        
        // The body runs before the test, so at least one round happens even if max_iter is 0 or
        // negative. With max_iter 3, rounds 1, 2 and 3 run and the loop then stops because cnt is
        // no longer below 3.
        do {
          cnt++;
          l = 0;
          // Performs N/2 random swaps (integer division), so 10 vertices get 5 swaps; the do-while
          // still makes one swap when N is 1, and p equal to q leaves order unchanged.
          do {
            l = l + 1;
            q = graph.randomNode();
            qVertexTable = vertexTable;
            p = graph.randomNode();
            pVertexTable = vertexTable;
            tmp = order.get(p);
            // access via order
            order.set(p, order.get(q));
            // access via order
            order.set(q, tmp);
            checkCancellation(getOrigin());
          } while (l < N / 2L);
          
          converged = false;
          
          // The shared flag must be reset before each pass, or a change seen in an earlier round
          // would keep the loop running.
          directedForEach.converged.set(converged);
          directedForEach.order = order;
          directedForEach.graph = graph;
          directedForEach.graphWithProperties = graphWithProperties;
          directedForEach.vertexTable = vertexTable;
          directedForEach.edgeTable = edgeTable;
          directedForEach.label = label;
          // The pass covers every position of order, so each vertex is visited once per round.
          directedForEach.from = 0;
          directedForEach.to = vertexTable.numVertices();
          Parallel.foreach(directedForEach);
          converged = directedForEach.converged.get();
          
          checkCancellation(getOrigin());
        } while ((converged) && (cnt < max_iter));
        
        // Labels now hold surviving seed indices; relabeling compacts them and produces the
        // returned count.
        return relabeling_communitiesDirected0(graphWithProperties, labelName);
      }
    }
  } finally {
    cleanup();
    }
  }
  
  /**
   * Same per-round body as the directed one, but typed to an undirected graph; its edge walk also
   * scans both the forward and reverse ranges of each vertex.
   */
  private final class UndirectedForEach extends ThreadPool.ForEachInt {
    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;
    LongProperty label;
    UndirectedGmGraph graph;
    NodeProperty order;
    GmAtomicBoolean converged = new GmAtomicBoolean(false);
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties nVertexTable;
    
    private UndirectedForEach(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }
    
    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }
    
    private TaskContext getOrigin() {
      return __origin;
    }
    
    @LoopName(value = "_foreach114")
    public void doSegment(int fromIdx, int toIdx) throws InterruptedException {
      boolean convergedPrv = false;
      {
        convergedPrv = false;
      } {
        LongLongMap hist = new SimpleLongLongMap(0, 0L);
        for (int n = fromIdx; n < toIdx; n++) {
          hist.clear();
          int z = -1;
          GmVertexTableWithProperties zVertexTable = null;
          // access via order
          z = order.get(n);
          {
            long bound = edgeTable.begin(z + 1);
            for (long nbrEdge = edgeTable.begin(z); nbrEdge < bound; nbrEdge += 1) {
              GmEdgeTableWithProperties nbrEdgeTable = edgeTable;
              int neighbor = edgeTable.nodeIdx(nbrEdge);
              nbrEdgeTable.getDestinationTable();
              hist.put(label.get(neighbor), hist.get(label.get(neighbor)) + 1L);
            }
          } {
            long revBound = edgeTable.rBegin(z + 1);
            for (long revNbrEdge = edgeTable.rBegin(z); revNbrEdge < revBound; revNbrEdge += 1) {
              long forwardNbrEdge = edgeTable.eRev2Idx(revNbrEdge);
              GmEdgeTableWithProperties revNbrEdgeTable = edgeTable;
              int revNeighbor = edgeTable.rNodeIdx(revNbrEdge);
              revNbrEdgeTable.getSourceTable();
              hist.put(label.get(revNeighbor), hist.get(label.get(revNeighbor)) + 1L);
            }
          }
          // Same rule as the directed pass: a tie keeps the current label, and only a strictly
          // larger count replaces it.
          if (hist.get(label.get(z)) < hist.get(hist.getMaxKey())) {
            convergedPrv = true;
            label.set(z, hist.getMaxKey());
          }
        }
      } {
        converged.atomicOr(convergedPrv);
      }
      Label_propagation.checkCancellation(getOrigin());
    }
  }
  
  /**
   * Mirrors the directed driver step for step, using its own order property name and loop body.
   */
  @Procedure
  public long label_propagationUndirected0(
      GmGraphWithProperties graphWithProperties,
      int max_iter,
       @Node String labelName)
                           throws InterruptedException {
  UndirectedGmGraph graph = (UndirectedGmGraph)(graphWithProperties.getGraph());
  GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
  GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
  
  if (!graph.isSemiSorted()) {
    throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
  }
  try {
    LongProperty label = (LongProperty)(graphWithProperties.getVertexPropertyByName(labelName));
    if (label.size() != graph.numVertices()) {
      throw new IllegalArgumentException(label + " is not a valid " + "node" + " property for " + graph);
    } {
      String orderName = "$_G_order$0";
      NodeProperty order = NodeProperty.createProperty(graphWithProperties, vertexTable.numVertices(), getDataStructureFactory());
      graphWithProperties.addVertexPropertyByName(orderName, order);
      addResource(order);
      {
        int p = -1;
        GmVertexTableWithProperties pVertexTable = null;
        int q = -1;
        GmVertexTableWithProperties qVertexTable = null;
        int tmp = -1;
        GmVertexTableWithProperties tmpVertexTable = null;
        long N = 0L;
        long l = 0L;
        boolean converged = false;
        int cnt = 0;
        {
          // counter;
          cnt = 0;
        } {
          l = 0;
          int bound = vertexTable.numVertices();
          GmVertexTableWithProperties n11VertexTable = vertexTable;
          for (int n11 = 0; n11 < bound; n11++) {
            order.set(n11, n11);
            label.set(n11, l);
            l += 1L;
          }
          N = vertexTable.numVertices();
        }
        
        UndirectedForEach undirectedForEach = new UndirectedForEach(getRuntimeConfig(), getOrigin());
        
        // As in the directed driver, at least one round runs and the loop continues while the last
        // pass changed a label.
        do {
          cnt++;
          l = 0;
          do {
            l = l + 1;
            q = graph.randomNode();
            qVertexTable = vertexTable;
            p = graph.randomNode();
            pVertexTable = vertexTable;
            tmp = order.get(p);
            // access via order
            order.set(p, order.get(q));
            // access via order
            order.set(q, tmp);
            checkCancellation(getOrigin());
          } while (l < N / 2L);
          converged = false;
          
          undirectedForEach.converged.set(converged);
          undirectedForEach.order = order;
          undirectedForEach.graph = graph;
          undirectedForEach.graphWithProperties = graphWithProperties;
          undirectedForEach.vertexTable = vertexTable;
          undirectedForEach.edgeTable = edgeTable;
          undirectedForEach.label = label;
          undirectedForEach.from = 0;
          undirectedForEach.to = vertexTable.numVertices();
          Parallel.foreach(undirectedForEach);
          converged = undirectedForEach.converged.get();
          checkCancellation(getOrigin());
        } while ((converged) && (cnt < max_iter));
        
        return relabeling_communitiesUndirected0(graphWithProperties, labelName);
      }
    }
  } finally {
    cleanup();
    }
  }
  
  /**
   * Checks semi-sortedness, then always throws UnsupportedOperationException, so no labels are
   * written for multitable graphs.
   */
  @Procedure
  public long label_propagationHeterogeneous0(
      GmGraphWithProperties graphWithProperties,
      int max_iter,
       @Node String labelName)
                           throws InterruptedException {
    final GmGraph graph = graphWithProperties.getGraph();
    if (!graph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
    }
    try {
      throw new UnsupportedOperationException("the following features are not supported for heterogeneous graphs: " + "pickRandom");
    } finally {
      cleanup();
    }
  }
  
  /**
   * Renumbers labels in ascending order of value to 0, 1, 2 and so on, and returns how many
   * distinct labels there were.
   */
  @Local
  private long relabeling_communitiesDirected0(
      GmGraphWithProperties graphWithProperties,
       @Node String labelName)
                          throws InterruptedException {
    graphWithProperties.getGraph();
    graphWithProperties.getMainVertexTable();
    graphWithProperties.getMainEdgeTable();
    LongProperty label = (LongProperty)(graphWithProperties.getVertexPropertyByName(labelName));
    {
      long l = 0L;
      long k = 0L;
      // Starting both at -1 makes the first vertex visited always bump l to 0, and an empty graph
      // returns -1 + 1 = 0.
      k = -1;
      l = -1;
      // The index is built once from the labels as they are before rewriting, so overwriting
      // labels below does not disturb the visiting order.
      IntArray sortedIndex = IndexSorter.createIntIndex(label, IndexSorter.Ordering.ASCENDING, true, getArrayFactory());
      try {
        long bound = sortedIndex.length();
        for (int indexIter = 0; indexIter < bound; indexIter++) {
          int n = sortedIndex.get(indexIter) + 0;
          // k holds the pre-rewrite label of the last vertex handled, so l only advances when a
          // new distinct label value begins.
          if (k < label.get(n)) {
            l += 1;
          }
          // Propagated labels are distinct non-negative seeds, so the j-th distinct value in
          // ascending order is at least j and this test holds for them. Trace for labels 3, 3, 8:
          // l goes 0, 0, 1, the labels become 0, 0, 1, and the method returns 2.
          if (label.get(n) >= l) {
            k = label.get(n);
            label.set(n, l);
          }
        }
      } finally {
        // Closes the index array on every path, including a cancellation or an exception inside
        // the loop.
        sortedIndex.close();
      }
      // l is the last id assigned, counted from 0, so the number of communities is l + 1.
      l += 1L;
      return l;
    }
  }
  
  /**
   * Identical renumbering for undirected graphs.
   */
  @Local
  private long relabeling_communitiesUndirected0(
      GmGraphWithProperties graphWithProperties,
       @Node String labelName)
                          throws InterruptedException {
    UndirectedGmGraph graph = (UndirectedGmGraph)(graphWithProperties.getGraph());
    graphWithProperties.getMainVertexTable();
    graphWithProperties.getMainEdgeTable();
    LongProperty label = (LongProperty)(graphWithProperties.getVertexPropertyByName(labelName));
    {
      long l = 0L;
      long k = 0L;
      k = -1;
      l = -1;
      IntArray sortedIndex = IndexSorter.createIntIndex(label, IndexSorter.Ordering.ASCENDING, true, getArrayFactory());
      try {
        long bound = sortedIndex.length();
        for (int indexIter = 0; indexIter < bound; indexIter++) {
          int n = sortedIndex.get(indexIter) + 0;
          if (k < label.get(n)) {
            l += 1;
          }
          if (label.get(n) >= l) {
            k = label.get(n);
            label.set(n, l);
          }
        }
      } finally {
        sortedIndex.close();
      }
      l += 1L;
      return l;
    }
  }
  
  /**
   * Always throws UnsupportedOperationException; no caller is shown in this class.
   */
  @Local
  private long relabeling_communitiesHeterogeneous0(
      GmGraphWithProperties graphWithProperties,
       @Node String labelName)
                          throws InterruptedException {
        graphWithProperties.getGraph();
        throw new UnsupportedOperationException("the following features are not supported for heterogeneous graphs: " + "local procedures");
  }
  
  /**
   * Reports that index 2, the label property name, is an output for all four procedure names, and
   * indices 0 and 1 are inputs. Any other index or name raises IllegalArgumentException, and a
   * null name raises NullPointerException.
   */
  public boolean isOutArg(String procedureName, int argIndex) {
    if (procedureName == null) {
      throw new NullPointerException("procedureName must not be null");
    }
    switch (procedureName) {
    case "label_propagation":
      switch (argIndex) {
      case 0:
        return false;
      case 1:
        return false;
      case 2:
        return true;
      default:
        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
      }
    case "label_propagationDirected0":
      switch (argIndex) {
      case 0:
        return false;
      case 1:
        return false;
      case 2:
        return true;
      default:
        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
      }
    case "label_propagationUndirected0":
      switch (argIndex) {
      case 0:
        return false;
      case 1:
        return false;
      case 2:
        return true;
      default:
        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
      }
    case "label_propagationHeterogeneous0":
      switch (argIndex) {
      case 0:
        return false;
      case 1:
        return false;
      case 2:
        return true;
      default:
        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
      }
      default:
        throw new IllegalArgumentException("unknown procedure name: " + procedureName);
    }
  }
}
