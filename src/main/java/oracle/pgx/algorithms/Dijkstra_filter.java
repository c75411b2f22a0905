/*
 * Finds a shortest path from a root vertex to a destination vertex using Dijkstra's algorithm. It
 * follows only edges that a filter evaluator accepts, and path length is the sum of a named double
 * edge property. The entry procedure picks an implementation by graph kind: the directed and
 * undirected versions keep a min-priority map of tentative distances, settle the closest vertex
 * each round and relax its edges, while multi-table graphs are rejected. For each improved vertex,
 * the path versions record the predecessor vertex and the edge used in two vertex properties named
 * by the caller. isOutArg tells the runtime which argument positions of each procedure are
 * outputs.
 */
package oracle.pgx.algorithms;

import oracle.pgx.filter.evaluation.ConcurrentFilterEvaluator;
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
 * Procedure container run by the App runtime; it keeps no fields of its own, so each call works
 * only on the graph and properties passed in.
 */
public final class Dijkstra_filter extends App {

  /**
   * Builds the algorithm without a task context by passing null to the other constructor.
   */
  public Dijkstra_filter() {
    this(null);
  }

  /**
   * Hands the task context to App; cancellation checks and getOrigin during a run go through it.
   */
  public Dijkstra_filter(TaskContext root) {
    super(root);
  }

  /**
   * Chooses an implementation by graph shape. The undirected test comes first, so an undirected
   * graph that also reports multiple tables takes the undirected path, not the heterogeneous one.
   */
  @ProxyProcedure
  public boolean dijkstra_filter(GmGraphWithProperties graphWithProperties /* GmGraphWithProperties */,
                                 @Edge String weight /* String */,
                                 @Node int root /* int */,
                                 @Node GmVertexTableWithProperties rootVertexTable /* GmVertexTableWithProperties */,
                                 @Node int dest /* int */,
                                 @Node GmVertexTableWithProperties destVertexTable /* GmVertexTableWithProperties */,
                                 @Edge ConcurrentFilterEvaluator filter,
                                 @Node String parent_name /* String */,
                                 @Node String prev_edge /* String */) throws InterruptedException {
    if (graphWithProperties.getGraph() instanceof UndirectedGmGraph) {
      return dijkstra_filterUndirected0(graphWithProperties, weight, root, rootVertexTable, dest, destVertexTable, filter, parent_name, prev_edge);
    } else if (graphWithProperties.getGraph().isMultitable()) {
      return dijkstra_filterHeterogeneous0(graphWithProperties, weight, root, rootVertexTable, dest, destVertexTable, filter, parent_name, prev_edge);
    } else {
      return dijkstra_filterDirected0(graphWithProperties, weight, root, rootVertexTable, dest, destVertexTable, filter, parent_name, prev_edge);
    }
  }

  /**
   * Directed search: the graph must be semi-sorted, or an IllegalArgumentException is thrown
   * before the try block, so cleanup does not run in that case.
   */
  @Procedure
  public boolean dijkstra_filterDirected0(GmGraphWithProperties graphWithProperties /* GmGraphWithProperties */,
                                          @Edge String weight /* String */,
                                          @Node int root /* int */,
                                          @Node GmVertexTableWithProperties rootVertexTable /* GmVertexTableWithProperties */,
                                          @Node int dest /* int */,
                                          @Node GmVertexTableWithProperties destVertexTable /* GmVertexTableWithProperties */,
                                          @Edge ConcurrentFilterEvaluator filter,
                                          @Node String parent_name /* String */,
                                          @Node String prev_edge /* String */) throws InterruptedException {
    GmGraph G = graphWithProperties.getGraph();
    GmVertexTableWithProperties vt = graphWithProperties.getMainVertexTable();
    GmEdgeTableWithProperties et = graphWithProperties.getMainEdgeTable();
    if (!G.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + G + " is not semi-sorted");
    }

    try {
      DoubleProperty weightProp;
      // The cast means an edge property of another value type fails with ClassCastException; the
      // size check rejects a property that does not have one value per edge.
      weightProp = ((DoubleProperty) graphWithProperties.getEdgePropertyByName(weight));
      if (weightProp.size() != G.numEdges()) {
        throw new IllegalArgumentException(weightProp + " is not a valid " + "edge" + " property for " + G);
      }

      GmVertexTableWithProperties /* GmVertexTableWithProperties */ dest_v;
      dest_v = destVertexTable;

      GmVertexTableWithProperties /* GmVertexTableWithProperties */ source_v;
      source_v = rootVertexTable;

      NodeProperty /* int32_t */ parent;
      // Holds the predecessor vertex of each vertex on the found path; its size must equal the
      // vertex count.
      parent = ((NodeProperty) graphWithProperties.getVertexPropertyByName(parent_name));
      if (parent.size() != G.numVertices()) {
        throw new IllegalArgumentException(parent + " is not a valid " + "node" + " property for " + G);
      }

      EdgeProperty /* int64_t */ prev;
      // Holds the index of the edge used to reach each vertex; it is looked up among vertex
      // properties and checked against the vertex count.
      prev = ((EdgeProperty) graphWithProperties.getVertexPropertyByName(prev_edge));
      if (prev.size() != G.numVertices()) {
        throw new IllegalArgumentException(prev + " is not a valid " + "node" + " property for " + G);
      }

      // A graph with no vertices cannot hold root or destination, so the method reports no path
      // before allocating anything; the finally block still calls cleanup.
      if (vt.numVertices() == 0) {
        return false;
      }

      boolean finished = false;
      boolean fail = false;

      String reachedName = ("$_G_" + "reached" + "$" + 3);
      // One settled flag per vertex, registered on the graph under an internal name and handed to
      // addResource with the other resources of this run.
      BooleanProperty reachedProp = new BooleanProperty(getDataStructureFactory().allocateBooleanArray(vt.numVertices()));
      graphWithProperties.addVertexPropertyByName(reachedName, reachedProp);
      addResource(reachedProp);
      // vertices seen but not yet settled, keyed by their tentative distance
      PriorityMinIntegerDoubleMap reachable = new PriorityMinIntegerDoubleMap(-1, 0.0);

      fail = false;
      finished = fail;
      // Seeds the search with the root at distance 0; the reset loop below does not touch this
      // map, so the order of the two steps does not matter.
      reachable.put(root, 0.0);
      {
        int bound = vt.numVertices();
        GmVertexTableWithProperties nVertexTable = vt;
        // Resets every vertex, so after the run any vertex the search never improved still holds
        // -1 for both its parent and its previous edge.
        for (int n = 0; n < bound; n++) {
          if (true) {
            reachedProp.set(n, false);
            prev.set(n, -1);
            parent.set(n, -1);
          }
        }
      }

      // Each round either stops or settles exactly one vertex, the one with the smallest tentative
      // distance.
      while (!finished && !fail) {
        // An empty map means every vertex reachable through accepted edges is settled without
        // meeting the destination, so the search fails; toIntExact throws ArithmeticException if
        // the size does not fit in an int.
        if (Math.toIntExact(reachable.size()) == 0) {
          fail = true;
        } else {
          int /* int32_t */ next = -1;

          if (true) {
            GmVertexTableWithProperties nextVertexTable = null;
            next = reachable.getMinKey();
            nextVertexTable = vt;
          }
          // The destination is tested when it is popped, not when first discovered, so its
          // distance is final at that point; if root equals dest the loop ends at once with true
          // and the root's parent left at -1.
          if (next == dest) {
            finished = true;
          } else {
            double current_dist = 0.0;

            if (true) {
              // The minimum distance must be read before removeMin discards the entry.
              current_dist = reachable.getMinValue();

              reachable.removeMin();
              // Marking the vertex settled makes later edges that lead back to it get skipped by
              // the reached test below.
              reachedProp.set(next, true);
              long /* int64_t */ beg = -1;
              long /* int64_t */ end;
              if (true) {
                GmEdgeTableWithProperties nodeSeq3 = et;
                {
                  {
                    // Edges are stored in compressed rows: the edges of vertex next use indexes
                    // begin(next) up to begin(next + 1) minus 1, e.g. begin(3)=10 and begin(4)=13
                    // give edges 10, 11 and 12.
                    beg = (nodeSeq3.begin(next));
                    end = (nodeSeq3.begin(next + 1));
                  }
                }
              }

              for (long /* int64_t */ i = beg; i < end; i++) {
                int /* int32_t */ out_nbr;

                if (true) {
                  GmEdgeTableWithProperties nbrEdgeTable = et;
                  out_nbr = nbrEdgeTable.nodeIdx(i);
                  nbrEdgeTable.getDestinationTable();
                }
                // Settled vertices already have their final distance and are never relaxed again.
                if (!reachedProp.get(out_nbr)) {
                  long /* int64_t */ e = -1;
                  GmEdgeTableWithProperties eEdgeTable = null;
                  if (true) {
                    e = (/* int64_t */ i);
                    eEdgeTable = et;
                  }
                  // The filter sees the edge's source, its target and its index; a rejected edge
                  // is ignored as if it were absent.
                  if (filter.evaluate(et.nodeIdxSrc(e), et.nodeIdx(e), e)) {
                    // A first sighting always records the edge, parent and distance. A known
                    // vertex is updated only on a strictly shorter path, so ties keep the earlier
                    // edge: a stored 7.0 is replaced when current_dist 4.0 plus weight 2.5 gives
                    // 6.5.
                    if (!reachable.hasKey(out_nbr)) {
                      if (true) {
                        prev.set(out_nbr, e);
                        parent.set(out_nbr, next);
                        reachable.put(out_nbr, current_dist + weightProp.get(e));
                      }
                    } else if (reachable.get(out_nbr) > current_dist + weightProp.get(e)) {
                      if (true) {
                        prev.set(out_nbr, e);
                        parent.set(out_nbr, next);
                        reachable.put(out_nbr, current_dist + weightProp.get(e));
                      }
                    }
                  }
                }
              }
            }
          }
        }
        // Cancellation is checked once per round, after relaxation, so a cancelled task stops
        // between vertices and the finally block still runs cleanup.
        checkCancellation(getOrigin());

      }

      // Releases the settled flags once the loop ends, whether or not the destination was reached.
      reachedProp.close();

      reachedProp.close();

      // True only when the destination was popped; parent and prev then trace the path backwards
      // from dest to root.
      return !fail;

    } finally {
      // Runs on every exit from the try block, including the early false return and exceptions
      // thrown by the filter or the property checks.
      this.cleanup();
    }

  }

  /**
   * Undirected search follows the same steps as the directed one. Before an edge index is stored
   * in prev or used to read a weight, it is mapped through the graph's edge id getter, while the
   * filter still receives the raw index i.
   */
  @Procedure
  public boolean dijkstra_filterUndirected0(GmGraphWithProperties graphWithProperties /* GmGraphWithProperties */,
                                            @Edge String weight /* String */,
                                            @Node int root /* int */,
                                            @Node GmVertexTableWithProperties rootVertexTable /* GmVertexTableWithProperties */,
                                            @Node int dest /* int */,
                                            @Node GmVertexTableWithProperties destVertexTable /* GmVertexTableWithProperties */,
                                            @Edge ConcurrentFilterEvaluator filter,
                                            @Node String parent_name /* String */,
                                            @Node String prev_edge /* String */) throws InterruptedException {
    // The cast relies on the dispatcher having sent only UndirectedGmGraph instances here.
    UndirectedGmGraph G = (UndirectedGmGraph) graphWithProperties.getGraph();
    GmVertexTableWithProperties vt = graphWithProperties.getMainVertexTable();
    GmEdgeTableWithProperties et = graphWithProperties.getMainEdgeTable();
    if (!G.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + G + " is not semi-sorted");
    }

    try {
      DoubleProperty weightProp;
      weightProp = ((DoubleProperty) graphWithProperties.getEdgePropertyByName(weight));
      if (weightProp.size() != G.numEdges()) {
        throw new IllegalArgumentException(weightProp + " is not a valid " + "edge" + " property for " + G);
      }

      GmVertexTableWithProperties /* GmVertexTableWithProperties */ dest_v;
      dest_v = destVertexTable;

      GmVertexTableWithProperties /* GmVertexTableWithProperties */ source_v;
      source_v = rootVertexTable;

      NodeProperty /* int32_t */ parent;
      parent = ((NodeProperty) graphWithProperties.getVertexPropertyByName(parent_name));
      if (parent.size() != G.numVertices()) {
        throw new IllegalArgumentException(parent + " is not a valid " + "node" + " property for " + G);
      }

      EdgeProperty /* int64_t */ prev;
      prev = ((EdgeProperty) graphWithProperties.getVertexPropertyByName(prev_edge));
      if (prev.size() != G.numVertices()) {
        throw new IllegalArgumentException(prev + " is not a valid " + "node" + " property for " + G);
      }

      if (vt.numVertices() == 0) {
        return false;
      }

      boolean finished = false;
      boolean fail = false;

      String reachedName = ("$_G_" + "reached" + "$" + 2);
      BooleanProperty reachedProp = new BooleanProperty(getDataStructureFactory().allocateBooleanArray(vt.numVertices()));
      graphWithProperties.addVertexPropertyByName(reachedName, reachedProp);
      addResource(reachedProp);
      // vertices seen but not yet settled, keyed by their tentative distance
      PriorityMinIntegerDoubleMap reachable = new PriorityMinIntegerDoubleMap(-1, 0.0);

      fail = false;
      finished = fail;
      // The root starts at distance 0 before the vertex reset, the same way as in the directed
      // search.
      reachable.put(root, 0.0);
      {
        int bound = vt.numVertices();
        GmVertexTableWithProperties nVertexTable = vt;
        for (int n = 0; n < bound; n++) {
          if (true) {

            reachedProp.set(n, false);
            // The reset value is -1 passed through the edge id getter, so unset entries hold
            // whatever id the getter gives for -1.
            prev.set(n, G.getEdgeIdGetter().getEdgeId(-1));
            parent.set(n, -1);
          }
        }
      }

      while (!finished && !fail) {
        if (Math.toIntExact(reachable.size()) == 0) {
          fail = true;
        } else {
          int /* int32_t */ next = -1;

          if (true) {
            GmVertexTableWithProperties nextVertexTable = null;
            next = reachable.getMinKey();
            nextVertexTable = vt;
          }
          if (next == dest) {
            finished = true;
          } else {
            double current_dist = 0.0;

            if (true) {
              current_dist = reachable.getMinValue();

              reachable.removeMin();
              reachedProp.set(next, true);
              long /* int64_t */ beg = -1;
              long /* int64_t */ end;
              if (true) {
                GmEdgeTableWithProperties nodeSeq3 = et;
                {
                  {
                    // Row bounds come from the main edge table, where an undirected graph lists
                    // each vertex's incident edges in the range begin(next) to begin(next + 1).
                    beg = (nodeSeq3.begin(next));
                    end = (nodeSeq3.begin(next + 1));
                  }
                }
              }

              for (long /* int64_t */ i = beg; i < end; i++) {
                int /* int32_t */ out_nbr;

                if (true) {
                  GmEdgeTableWithProperties nbrEdgeTable = et;
                  out_nbr = nbrEdgeTable.nodeIdx(i);
                  nbrEdgeTable.getDestinationTable();
                }
                if (!reachedProp.get(out_nbr)) {
                  long /* int64_t */ e = -1;
                  GmEdgeTableWithProperties eEdgeTable = null;
                  if (true) {
                    e = (/* int64_t */ i);
                    eEdgeTable = et;
                  }
                  // The raw row index e is passed to the filter and to nodeIdxSrc and nodeIdx,
                  // while the translated id is used for the weight and stored in prev.
                  if (filter.evaluate(et.nodeIdxSrc(e), et.nodeIdx(e), e)) {
                    if (!reachable.hasKey(out_nbr)) {
                      if (true) {
                        // Recording the translated id lets callers use prev directly with edge
                        // properties such as weight.
                        prev.set(out_nbr, G.getEdgeIdGetter().getEdgeId(e));
                        parent.set(out_nbr, next);
                        reachable.put(out_nbr, current_dist + weightProp.get(G.getEdgeIdGetter().getEdgeId(e)));
                      }
                    } else if (reachable.get(out_nbr) > current_dist + weightProp.get(G.getEdgeIdGetter().getEdgeId(e))) {
                      if (true) {
                        prev.set(out_nbr, G.getEdgeIdGetter().getEdgeId(e));
                        parent.set(out_nbr, next);
                        reachable.put(out_nbr, current_dist + weightProp.get(G.getEdgeIdGetter().getEdgeId(e)));
                      }
                    }
                  }
                }
              }
            }
          }
        }
        // The same per-round cancellation point as the directed search.
        checkCancellation(getOrigin());

      }

      reachedProp.close();

      reachedProp.close();

      // True only when the destination was settled, as in the directed search.
      return !fail;

    } finally {
      this.cleanup();
    }

  }

  /**
   * Multi-table graphs are only checked for semi-sorting; the method then always throws
   * UnsupportedOperationException, and cleanup still runs in the finally block.
   */
  @Procedure
  public boolean dijkstra_filterHeterogeneous0(GmGraphWithProperties graphWithProperties /* GmGraphWithProperties */,
                                               @Edge String weight /* String */,
                                               @Node int root /* int */,
                                               @Node GmVertexTableWithProperties rootVertexTable /* GmVertexTableWithProperties */,
                                               @Node int dest /* int */,
                                               @Node GmVertexTableWithProperties destVertexTable /* GmVertexTableWithProperties */,
                                               @Edge ConcurrentFilterEvaluator filter,
                                               @Node String parent_name /* String */,
                                               @Node String prev_edge /* String */) throws InterruptedException {
    GmGraph G = graphWithProperties.getGraph();
    if (!G.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + G + " is not semi-sorted");
    }

    try {
      throw new UnsupportedOperationException("the following features are not supported for heterogeneous graphs: filter types, collections containing graph types");
    } finally {
      this.cleanup();
    }

  }

  /**
   * Tells the runtime which argument positions are outputs. A null name throws
   * NullPointerException; for each of the four procedure names, positions 0 to 4 are inputs and 5
   * and 6 are outputs; any other position, or an unknown name, throws IllegalArgumentException.
   */
  @Override
  public boolean isOutArg(String procedureName, int argIndex) {
    if (procedureName == null) throw new NullPointerException("procedureName must not be null");
    switch (procedureName) {
      case "dijkstra_filter": {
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
          case 6:
            return true;
          default:
            throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
        }
      }
      // The directed procedure uses the same table as the entry procedure, so the two agree on
      // which positions are outputs.
      case "dijkstra_filterDirected0": {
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
          case 6:
            return true;
          default:
            throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
        }
      }
      case "dijkstra_filterUndirected0": {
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
          case 6:
            return true;
          default:
            throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
        }
      }
      case "dijkstra_filterHeterogeneous0": {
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
          case 6:
            return true;
          default:
            throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
        }
      }
      // Names not listed above are rejected rather than treated as having only inputs.
      default: throw new IllegalArgumentException("unknown procedure name: " + procedureName);
    }
  }
}
