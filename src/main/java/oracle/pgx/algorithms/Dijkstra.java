/*
 * Finds a shortest weighted path from a root vertex to a destination vertex with Dijkstra's
 * algorithm and records the search tree into two caller-named vertex properties: parent holds the
 * predecessor vertex and parentEdge holds the edge used to reach it. The public entry point
 * dispatches on the graph's shape. Undirected graphs go to dijkstraUndirected0, multi-table graphs
 * go to dijkstraHeterogeneous0, which only rejects them, and all other graphs go to
 * dijkstraDirected0. Both working variants share one loop over a min-priority map of tentative
 * distances and a temporary boolean property marking settled vertices. Each returns true only when
 * the destination is popped from that map.
 */
package oracle.pgx.algorithms;

import oracle.pgx.runtime.App;
import oracle.pgx.runtime.Edge;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.Node;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.UndirectedGmGraph;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.annotation.ProxyProcedure;
import oracle.pgx.runtime.map.PriorityMinIntegerDoubleMap;
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.property.impl.EdgeProperty;
import oracle.pgx.runtime.property.impl.NodeProperty;

/**
 * Procedures are invoked by name through the App runtime, and isOutArg reports argument direction
 * for each of the four procedure names.
 */
public final class Dijkstra  extends App {
  /**
   * Delegates with a null origin, so getOrigin() later returns null when checkCancellation is
   * called.
   */
  public Dijkstra() {
    this(null);
  }

  public Dijkstra(TaskContext origin) {
    super(origin);
  }

  /**
   * Picks the variant by checking first for an undirected graph and then for a multi-table one. An
   * undirected multi-table graph therefore takes the undirected path.
   */
  @ProxyProcedure
  public boolean dijkstra(GmGraphWithProperties graphWithProperties, @Edge String weightName, @Node int root, @Node GmVertexTableWithProperties rootVertexTableProperties, @Node int dest, @Node GmVertexTableWithProperties destVertexTableProperties, @Node String parentName, @Node String parentEdgeName) throws InterruptedException{
    if(graphWithProperties.getGraph() instanceof UndirectedGmGraph) {
      return dijkstraUndirected0(graphWithProperties, weightName, root, rootVertexTableProperties, dest, destVertexTableProperties, parentName, parentEdgeName);
    }else if(graphWithProperties.getGraph().isMultitable()) {
      return dijkstraHeterogeneous0(graphWithProperties, weightName, root, rootVertexTableProperties, dest, destVertexTableProperties, parentName, parentEdgeName);
    }
    else {
      return dijkstraDirected0(graphWithProperties, weightName, root, rootVertexTableProperties, dest, destVertexTableProperties, parentName, parentEdgeName);
    }
  }

  /**
   * The edge table is walked in compressed form: begin(v) to begin(v + 1) spans v's outgoing
   * edges, and nodeIdx gives each edge's target. The same position indexes the weight property
   * directly. Returns true when dest is reached, and false when it is unreachable or the graph has
   * no vertices.
   */
  @Procedure
  public boolean dijkstraDirected0(GmGraphWithProperties  graphWithProperties, @Edge String  weightName, @Node int  root, @Node GmVertexTableWithProperties rootVertexTableProperties, @Node int  dest, @Node GmVertexTableWithProperties destVertexTableProperties, @Node String  parentName, @Node String  parentEdgeName) throws InterruptedException
 {
  // Store indices and passed arguments.
  final GmGraph 	 	 graph 	 	 = graphWithProperties.getGraph();
  final GmVertexTableWithProperties        vertexTable 	 = graphWithProperties.getMainVertexTable();
  final GmEdgeTableWithProperties        edgeTable 	 = graphWithProperties.getMainEdgeTable();

  // Assert input properties.
  if (!graph.isSemiSorted()) {
    // The check runs before the try block, so a rejected graph throws without reaching cleanup().
    throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
  }

  try {
      // Parameters (Assertion)
      final DoubleProperty 	 weight 	 = (DoubleProperty)graphWithProperties.getEdgePropertyByName(weightName);
      // Each property is checked against graph-wide counts, so an edge property with one fewer
      // entry than numEdges is rejected here rather than failing inside the loop.
      if (weight.size() != graph.numEdges()) {
        throw new IllegalArgumentException(weight + " is not a valid " + "edge" + " property for " + graph);
      }
      final GmVertexTableWithProperties rootVertexTable 	 = rootVertexTableProperties;
      final GmVertexTableWithProperties destVertexTable 	 = destVertexTableProperties;
      final NodeProperty 	 parent 	 = (NodeProperty)graphWithProperties.getVertexPropertyByName(parentName);
      if (parent.size() != graph.numVertices()) {
        throw new IllegalArgumentException(parent + " is not a valid " + "node" + " property for " + graph);
      }
      // parentEdge is looked up among vertex properties because it stores one edge index per
      // vertex, not one value per edge.
      final EdgeProperty 	 parentEdge 	 = (EdgeProperty)graphWithProperties.getVertexPropertyByName(parentEdgeName);
      if (parentEdge.size() != graph.numVertices()) {
        throw new IllegalArgumentException(parentEdge + " is not a valid " + "node" + " property for " + graph);
      }

      // Empty parameter (Assertion)
      if (vertexTable.numVertices() == 0)
      {
          // An empty vertex table returns before any temporary is allocated, and cleanup() still
          // runs in the finally block.
          return false;
      }


      // Temporary properties
      final String 	 reachedName 	 = "$_G_reached$1";
      // reached is registered on the graph under a fixed temporary name and tracked through
      // addResource. A vertex marked true here is settled and is never relaxed again.
      final BooleanProperty 	 reached 	 = new BooleanProperty(getDataStructureFactory().allocateBooleanArray(vertexTable.numVertices()));
      graphWithProperties.addVertexPropertyByName(reachedName, reached);
      addResource(reached);

      // conditional temporaries
      final PriorityMinIntegerDoubleMap 	 reachable 	 = new PriorityMinIntegerDoubleMap(-1, 0d);
      // The map is built with -1 and 0d as its key and value defaults. Its keys are the frontier
      // vertices and its values their best known distance from root.
      boolean 	 found 	 = false;
      boolean 	 failed = false;


      // Initialize graph state.
          failed = false;
          found = false;
          // Seeding the map before the reset loop is harmless because that loop touches only the
          // three per-vertex properties, never the map.
          reachable.put(root, 0d);
          final int n_p_vertexCount = vertexTable.numVertices();
          final GmVertexTableWithProperties n_p_vertexTable = (GmVertexTableWithProperties)vertexTable;
          // Every vertex starts unsettled with parent -1 and parentEdge -1, so after a search any
          // vertex left at -1 was never discovered. The root keeps -1 too, which marks the start
          // of the path.
          for (int n_p_n = (int)0; n_p_n < n_p_vertexCount; ++n_p_n) {
            reached.set(n_p_n, false);
            parentEdge.set(n_p_n, -1L);
            parent.set(n_p_n, -1);
          }


          // Each pass settles one vertex, stops on dest, or stops because the frontier emptied.
          while(!found && !failed) {
          	int next = (int)-1;
          	GmVertexTableWithProperties n_s_nextVertexTable = (GmVertexTableWithProperties)null;
              // An empty frontier means every vertex reachable from root is settled without
              // meeting dest, so the result is false.
              if (Math.toIntExact(reachable.size()) == 0)
              {
                  failed = true;
              }
              else
              {
                  next = reachable.getMinKey();
                  n_s_nextVertexTable = (GmVertexTableWithProperties)vertexTable;
                  // Dest is detected when it becomes the minimum, not when it is first discovered,
                  // because only then is its distance final. If root equals dest, the first pass
                  // ends here and returns true with no edges relaxed.
                  if (next == dest)
                  {
                      found = true;
                  }
                  else
                  {
                  	double dist = 0d;
                      {
                          // The distance is read before removeMin, since removal discards the
                          // entry.
                          dist = reachable.getMinValue();
                          // Remove the closest vertex from the queue
                          reachable.removeMin();
                          reached.set(next, true);

                          // for all neighbors
                          final long n_s_edgeEnd = (long)edgeTable.begin(next + 1);
                          GmEdgeTableWithProperties 	 n_s1_nbrEdgeTable;
                          for (long n_s_nbrEdge = (long)edgeTable.begin(next); n_s_nbrEdge < n_s_edgeEnd; ++n_s_nbrEdge) {
                            n_s1_nbrEdgeTable = (GmEdgeTableWithProperties)edgeTable;
                            // The neighbour's index is the edge's target. Settled neighbours are
                            // skipped below, so their parent entries never change once popped.
                            final int n_s_v = (int)edgeTable.nodeIdx(n_s_nbrEdge);
                            n_s1_nbrEdgeTable.getDestinationTable();
                            // pulling reached from v
                            if (!reached.get(n_s_v)) {
                              long n_s_e = -1;
                              GmEdgeTableWithProperties n_s_eEdgeTable = (GmEdgeTableWithProperties)null;
                              n_s_e = n_s_nbrEdge;
                              n_s_eEdgeTable = (GmEdgeTableWithProperties)edgeTable;
                              // A newly discovered neighbour is inserted with its distance via
                              // next. A known one is updated only on a strict improvement, so ties
                              // keep the earlier parent. Example: root 0 has edges to 1 with
                              // weight 4 and to 2 with weight 1, and 2 has an edge to 1 with
                              // weight 2. Popping 0 gives 1 the value 4 and 2 the value 1. Popping
                              // 2 gives 1 + 2 = 3, which is less than 4, so parent[1] becomes 2.
                              if (!reachable.hasKey(n_s_v)) {
                              	{
                                  parentEdge.set(n_s_v, n_s_e);
                                  parent.set(n_s_v, next);
                                  reachable.put(n_s_v, dist + weight.get(n_s_e));
                              	}
                              } else if (reachable.get(n_s_v) > (dist + weight.get(n_s_e))) {
                                {
                                  parentEdge.set(n_s_v, n_s_e);
                                  parent.set(n_s_v, next);
                                  reachable.put(n_s_v, dist + weight.get(n_s_e));
                                }
                              }
                            }
                          }
                      }
                  }
              }
              // Runs once per loop pass, so a cancelled task stops between vertex settlements by
              // throwing InterruptedException.
              checkCancellation(getOrigin());
          }

      reached.close();

  // Cleanup of the algorithm block
      reached.close();
      // found and failed are mutually exclusive on loop exit, so returning not-failed is
      // equivalent to returning found.
      return ((failed==false));
  } finally {
    // Cleanup of procedure
    cleanup();
  }
 }

  /**
   * Same search as the directed variant, except every adjacency position is passed through the
   * graph's edge-id getter before it indexes weight or is stored in parentEdge. Adjacency
   * positions therefore need not equal the ids the edge properties use.
   */
  @Procedure
  public boolean dijkstraUndirected0(GmGraphWithProperties  graphWithProperties, @Edge String  weightName, @Node int  root, @Node GmVertexTableWithProperties rootVertexTableProperties, @Node int  dest, @Node GmVertexTableWithProperties destVertexTableProperties, @Node String  parentName, @Node String  parentEdgeName) throws InterruptedException
 {
  // Store indices and passed arguments.
  final UndirectedGmGraph graph = (UndirectedGmGraph)graphWithProperties.getGraph();
  final GmVertexTableWithProperties 	 vertexTable 	 = graphWithProperties.getMainVertexTable();
  final GmEdgeTableWithProperties 	 edgeTable 	 = graphWithProperties.getMainEdgeTable();

  // Assert input properties.
  if (!graph.isSemiSorted()) {
    throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
  }

  try {
      // Parameters (Assertion)
      final DoubleProperty 	 weight 	 = (DoubleProperty)graphWithProperties.getEdgePropertyByName(weightName);
      if (weight.size() != graph.numEdges()) {
        throw new IllegalArgumentException(weight + " is not a valid " + "edge" + " property for " + graph);
      }
      final GmVertexTableWithProperties 	 rootVertexTable 	 = rootVertexTableProperties;
      final GmVertexTableWithProperties 	 destVertexTable 	 = destVertexTableProperties;
      final NodeProperty 	 parent 	 = (NodeProperty)graphWithProperties.getVertexPropertyByName(parentName);
      if (parent.size() != graph.numVertices()) {
        throw new IllegalArgumentException(parent + " is not a valid " + "node" + " property for " + graph);
      }
      final EdgeProperty 	 parentEdge 	 = (EdgeProperty)graphWithProperties.getVertexPropertyByName(parentEdgeName);
      if (parentEdge.size() != graph.numVertices()) {
        throw new IllegalArgumentException(parentEdge + " is not a valid " + "node" + " property for " + graph);
      }

      // Empty parameter (Assertion)
      if (vertexTable.numVertices() == 0)
      {
          return false;
      }


      // Temporary properties
      final String 	 reachedName 	 = "$_G_reached$0";
      final BooleanProperty 	 reached 	 = new BooleanProperty(getDataStructureFactory().allocateBooleanArray(vertexTable.numVertices()));
      graphWithProperties.addVertexPropertyByName(reachedName, reached);
      addResource(reached);

      // conditional temporaries
      final PriorityMinIntegerDoubleMap 	 reachable 	 = new PriorityMinIntegerDoubleMap(-1, 0d);
      boolean 	 found 	 = false;
      boolean 	 failed = false;


      // Initialize graph state.
          failed = false;
          found = false;
          reachable.put(root, 0d);
          final int n_p_vertexCount = (int)vertexTable.numVertices();
          final GmVertexTableWithProperties n_p_vertexTable = (GmVertexTableWithProperties)vertexTable;
          for (int n_p_n = (int)0; n_p_n < n_p_vertexCount; ++n_p_n) {
            reached.set(n_p_n, false);
            // The initial parentEdge value is the id getter's result for -1, rather than the raw
            // -1 the directed variant writes.
            parentEdge.set(n_p_n, graph.getEdgeIdGetter().getEdgeId(-1L));
            parent.set(n_p_n, -1);
          }


          while(!found && !failed) {
          	int next = (int)-1;
          	GmVertexTableWithProperties n_s_nextVertexTable = (GmVertexTableWithProperties)null;
              if (Math.toIntExact(reachable.size()) == 0)
              {
                  failed = true;
              }
              else
              {
                  next = reachable.getMinKey();
                  n_s_nextVertexTable = (GmVertexTableWithProperties)vertexTable;
                  if (next == dest)
                  {
                      found = true;
                  }
                  else
                  {
                  	double dist = 0d;
                      {
                          dist = reachable.getMinValue();
                          // Remove the closest vertex from the queue
                          reachable.removeMin();
                          reached.set(next, true);
                          // for all neighbors
                          final long n_s_edgeEnd = (long)edgeTable.begin(next + 1);
                          GmEdgeTableWithProperties 	 n_s1_nbrEdgeTable;
                          for (long n_s_nbrEdge = (long)edgeTable.begin(next); n_s_nbrEdge < n_s_edgeEnd; ++n_s_nbrEdge) {
                            n_s1_nbrEdgeTable = (GmEdgeTableWithProperties)edgeTable;
                            // In the undirected graph, nodeIdx yields the vertex at the other end
                            // of the edge from next, drawn from next's adjacency range.
                            final int n_s_v = (int)edgeTable.nodeIdx(n_s_nbrEdge);
                            n_s1_nbrEdgeTable.getDestinationTable();
                            // pulling reached from v
                            if (!reached.get(n_s_v)) {
                              long n_s_e = -1;
                              GmEdgeTableWithProperties n_s_eEdgeTable = (GmEdgeTableWithProperties)null;
                              n_s_e = n_s_nbrEdge;
                              n_s_eEdgeTable = (GmEdgeTableWithProperties)edgeTable;
                              if (!reachable.hasKey(n_s_v)) {
                              	{
                                  // The translated id is stored here and used to read the weight,
                                  // so parentEdge refers to the same edge numbering the weight
                                  // property is sized by.
                                  parentEdge.set(n_s_v, graph.getEdgeIdGetter().getEdgeId(n_s_e));
                                  parent.set(n_s_v, next);
                                  reachable.put(n_s_v, dist + weight.get(graph.getEdgeIdGetter().getEdgeId(n_s_e)));
                              	}
                              } else if (reachable.get(n_s_v) > (dist + weight.get(graph.getEdgeIdGetter().getEdgeId(n_s_e)))) {
                          		{
                                  parentEdge.set(n_s_v, graph.getEdgeIdGetter().getEdgeId(n_s_e));
                                  parent.set(n_s_v, next);
                                  reachable.put(n_s_v, dist + weight.get(graph.getEdgeIdGetter().getEdgeId(n_s_e)));
                          		}
                              }
                            }
                          }
                      }
                  }
              }
              checkCancellation(getOrigin());
          }

      reached.close();

  // Cleanup of the algorithm block
      reached.close();
      // As in the directed variant, true means dest was popped and false means the frontier
      // emptied first.
      return ((failed==false));
  } finally {
    // Cleanup of procedure
    cleanup();
  }
 }

  /**
   * Validates semi-sortedness and then always throws UnsupportedOperationException, so dijkstra
   * never returns normally for a multi-table graph. The finally block still calls cleanup().
   */
  @Procedure
  public boolean dijkstraHeterogeneous0(GmGraphWithProperties graphWithProperties, @Edge String weightName, @Node int root, @Node GmVertexTableWithProperties rootVertexTable, @Node int dest, @Node GmVertexTableWithProperties destVertexTable, @Node String parentName, @Node String parentEdgeName) throws InterruptedException {
  // Store indices and passed arguments.
  final GmGraph 	 	 graph 	 	 = graphWithProperties.getGraph();

  // Assert input properties.
  if (!graph.isSemiSorted()) {
    throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
  }

  try {

      throw new UnsupportedOperationException("the following features are not supported for heterogeneous graphs: collections containing graph types");

  } finally {
    // Cleanup of procedure
    cleanup();
  }
 }// Runner Implementation
/**
 * Answers, per procedure name and argument position, whether that argument is an output. All four
 * names share the same table.
 */
public boolean isOutArg(java.lang.String procName, int index) {
	  // A null name is rejected before the switch, because switching on a null String would throw
	  // without this message.
	  if (procName == null) {
	    throw new java.lang.NullPointerException("procedureName must not be null");
	  }
    switch (procName) {
	    case "dijkstra": {
	       switch (index) {
        // Positions 0 through 3 are inputs and positions 4 and 5 are outputs. Any other index
        // throws IllegalArgumentException.
        case 0: return false;        case 1: return false;        case 2: return false;        case 3: return false;        case 4: return true;        case 5: return true;
         default: throw new java.lang.IllegalArgumentException("invalid argument index "+ index +" for procedure "+procName);
      }
    }
	    case "dijkstraDirected0": {
	       switch (index) {
        case 0: return false;        case 1: return false;        case 2: return false;        case 3: return false;        case 4: return true;        case 5: return true;
         default: throw new java.lang.IllegalArgumentException("invalid argument index "+ index +" for procedure "+procName);
      }
    }
	    case "dijkstraUndirected0": {
	       switch (index) {
        case 0: return false;        case 1: return false;        case 2: return false;        case 3: return false;        case 4: return true;        case 5: return true;
         default: throw new java.lang.IllegalArgumentException("invalid argument index "+ index +" for procedure "+procName);
      }
    }
	    case "dijkstraHeterogeneous0": {
	       switch (index) {
        case 0: return false;        case 1: return false;        case 2: return false;        case 3: return false;        case 4: return true;        case 5: return true;
         default: throw new java.lang.IllegalArgumentException("invalid argument index "+ index +" for procedure "+procName);
      }
    }
    // A name other than the four listed throws IllegalArgumentException, naming the procedure.
    default: throw new java.lang.IllegalArgumentException("unknown procedure name: "+ procName);
    }
  }
}
