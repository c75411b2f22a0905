/*
 * Finds a lowest-cost path between two vertices with a bidirectional Dijkstra search. A forward
 * search grows out of src and a reverse search grows into dst, and each step settles the nearest
 * vertex of whichever frontier is smaller. Both searches store their per-vertex costs in one
 * off-heap block, one pair of doubles per vertex. Whenever a vertex has a finite cost from both
 * sides, it becomes the best meeting point if its summed cost is lower. The search stops once the
 * two frontier minimums can no longer beat the best sum. The caller's parent and parentEdge
 * properties are then rewritten so that following parent from dst leads back through the meeting
 * vertex to src.
 */
package oracle.pgx.algorithms;

import oracle.pgx.common.util.MemoryResource;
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
import oracle.pgx.runtime.util.UnsafeUtils;

import sun.misc.Unsafe;

/**
 * Procedures run against a graph plus named properties; scratch properties are registered with the
 * graph and with the App resource list, and cleanup() runs in every finally block.
 */
public final class Bidirectional_dijkstra extends App {

    /**
     * Passes a null task context, so cancellation checks run with no origin.
     */
    public Bidirectional_dijkstra() {
        this(null);
    }

    /**
     * The origin context is what checkCancellation(getOrigin()) polls inside every search loop.
     */
    public Bidirectional_dijkstra(TaskContext origin) {
        super(origin);
    }

    /**
     * Dispatches on graph shape: an undirected graph is tested first, so an undirected multitable
     * graph still takes the undirected path; any other multitable graph goes to the heterogeneous
     * variant, which always throws; everything else uses the directed variant.
     */
    @ProxyProcedure
    public boolean bidirectional_dijkstra(
            final GmGraphWithProperties graphWithProperties, @Edge String weightName, @Node int src,
            @Node GmVertexTableWithProperties srcVertexTableProperties, @Node int dst,
            @Node GmVertexTableWithProperties dstVertexTableProperties, @Node String parentName,
            @Node String parentEdgeName) throws InterruptedException {

        if (graphWithProperties.getGraph() instanceof UndirectedGmGraph) {
            return bidirectional_dijkstraUndirected0(graphWithProperties, weightName, src, srcVertexTableProperties, dst,
                    dstVertexTableProperties, parentName, parentEdgeName);
        } else if (graphWithProperties.getGraph().isMultitable()) {
            return bidirectional_dijkstraHeterogeneous0(graphWithProperties, weightName, src, srcVertexTableProperties,
                    dst, dstVertexTableProperties, parentName, parentEdgeName);
        } else {
            return bidirectional_dijkstraDirected0(graphWithProperties, weightName, src, srcVertexTableProperties, dst,
                    dstVertexTableProperties, parentName, parentEdgeName);
        }
    }

    // Off-heap forward and reverse cost per vertex, stored side by side.
    private static final class DirectedCosts extends AbstractMergedProperty implements MemoryResource {

        /**
         * Reads and writes pass a null base object, so each offset is an absolute address inside
         * the block allocated below.
         */
        private static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();

        /**
         * Bytes per vertex entry: two doubles plus byteFieldCount single bytes; with
         * byteFieldCount 0 and 8-byte doubles this is 16 bytes.
         */
        private static final long ENTRY_SIZE;
        private static final long forwardCostOffset;
        private static final long reverseCostOffset;

        static {
            // No byte-sized fields are packed in, so the byte term adds nothing to the entry size.
            long byteFieldCount = 0;
            ENTRY_SIZE = UnsafeUtils.SIZE_OF_Double
                    + (UnsafeUtils.SIZE_OF_Double + byteFieldCount * UnsafeUtils.SIZE_OF_Byte);
            forwardCostOffset = 0;
            // The reverse cost sits one double after the forward cost in the same entry.
            reverseCostOffset = forwardCostOffset + UnsafeUtils.SIZE_OF_Double;
        }

        /**
         * Start address of size * ENTRY_SIZE bytes; it is released only through close().
         */
        private final long baseAddress;

        private final long size;

        /**
         * Guards close() so that repeated calls free the block once; later calls do nothing.
         */
        private boolean allocated = true;

        private DirectedCosts(final long size) {
            // The block is not filled here; the procedure writes both costs of every vertex in its
            // initialization loop before any read.
            this.baseAddress = UnsafeUtils.allocateMemory(size * ENTRY_SIZE, false);
            this.size = size;
        }

        @Override
        public void close() {
            // After the first close the flag is false, so a second close() or a later cleanup
            // through the resource list does not free the address again.
            if (allocated) {
                UnsafeUtils.freeMemory(this.baseAddress, this.size * ENTRY_SIZE);
                allocated = false;
            }
        }



        /**
         * Entry address is baseAddress + index * ENTRY_SIZE; with 16-byte entries, index 3 gives
         * its forward cost at baseAddress + 48. No bounds check is made, so index must be below
         * size.
         */
        private long forwardCostAddress(final long index) {
            return this.baseAddress + index * ENTRY_SIZE + forwardCostOffset;
        }

        private double getForwardCost(final long index) {
            final long address = forwardCostAddress(index);
            return UNSAFE.getDouble(null, address);
        }

        private void setForwardCost(final long index, final double value) {
            final long address = forwardCostAddress(index);
            UNSAFE.putDouble(null, address, value);
        }



        /**
         * Same entry as forwardCostAddress, shifted by one double; with 16-byte entries, index 3
         * maps to baseAddress + 56.
         */
        private long reverseCostAddress(final long index) {
            return this.baseAddress + index * ENTRY_SIZE + reverseCostOffset;
        }

        private double getReverseCost(final long index) {
            final long address = reverseCostAddress(index);
            return UNSAFE.getDouble(null, address);
        }

        private void setReverseCost(final long index, final double value) {
            final long address = reverseCostAddress(index);
            UNSAFE.putDouble(null, address, value);
        }
    }

    /**
     * Directed search: forward steps follow out-edges from src and reverse steps follow in-edges
     * toward dst. Returns false for an empty vertex table or when no meeting vertex is found, and
     * true when src equals dst or a path is written.
     */
    @Procedure
    public boolean bidirectional_dijkstraDirected0(final GmGraphWithProperties graphWithProperties, @Edge String weightName,
    @Node int src, @Node GmVertexTableWithProperties srcVertexTableProperties, @Node int dst,
    @Node GmVertexTableWithProperties dstVertexTableProperties, @Node String parentName,
    @Node String parentEdgeName) throws InterruptedException {
    // Best known src-to-dst cost; it stays infinite until some vertex has been reached by both
    // searches.
    double minCost = Double.POSITIVE_INFINITY;
    // Meeting vertex for minCost; -1 means the two searches have not met yet.
    int mid = -1;

    GmGraph graph = graphWithProperties.getGraph();
    final GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
    final GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();

    // Checked before the try block, so this failure does not run cleanup().
    if (!graph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");

    }

    try {
      // The weight must be a double edge property with one value per edge, because edge indices
      // are used as indices into it.
      final DoubleProperty weight = (DoubleProperty) (graphWithProperties.getEdgePropertyByName(weightName));
      if (weight.size() != graph.numEdges()) {
        throw new IllegalArgumentException(
                weight + " is not a valid " + "edge" + " property for " + graph);
      }
      GmVertexTableWithProperties srcVertexTable = srcVertexTableProperties;
      GmVertexTableWithProperties dstVertexTable = dstVertexTableProperties;
      // The output parent property needs one entry per vertex; it receives the predecessor of each
      // vertex on the found path.
      NodeProperty parent = (NodeProperty) (graphWithProperties.getVertexPropertyByName(parentName));
      if (parent.size() != graph.numVertices()) {
        throw new IllegalArgumentException(
                parent + " is not a valid " + "node" + " property for " + graph);
      }
      // The edge output is stored per vertex: for each path vertex it holds the edge used to reach
      // it.
      EdgeProperty parentEdge = (EdgeProperty) (graphWithProperties.getVertexPropertyByName(parentEdgeName));
      if (parentEdge.size() != graph.numVertices()) {
        throw new IllegalArgumentException(
                parentEdge + " is not a valid " + "node" + " property for " + graph);
      }
      String costsName = "$mergedProperty4$" + 0;
      // Allocated and registered before the empty-graph check, so even an early return has this
      // memory on the resource list; the explicit close() calls free it, and the allocated flag
      // keeps a later free from repeating.
      final DirectedCosts costs = new DirectedCosts(vertexTable.numVertices());
      graphWithProperties.addVertexPropertyByName(costsName, costs);
      addResource(costs);
      // An empty vertex table has no path; only costs exists at this point, so it is the only
      // thing closed.
      if (!(vertexTable.numVertices() != 0)) {
        costs.close();
        return false;
      }
      // src equal to dst counts as found with zero cost; the parent outputs are returned
      // untouched.
      if (!(src != dst)) {
        costs.close();
        return true;
      }
      // For a vertex reached by the reverse search, reverseParent holds its next vertex toward
      // dst.
      String reverseParentName = "$_G_r_parent$1";
      NodeProperty reverseParent =
              NodeProperty.createProperty(graphWithProperties, vertexTable.numVertices(), getDataStructureFactory());
      graphWithProperties.addVertexPropertyByName(reverseParentName, reverseParent);
      addResource(reverseParent);
      String reverseParentEdgeName = "$_G_r_parent_edge$1";
      EdgeProperty reverseParentEdge =
              EdgeProperty.createProperty(graphWithProperties, vertexTable.numVertices(), getDataStructureFactory());
      graphWithProperties.addVertexPropertyByName(reverseParentEdgeName, reverseParentEdge);
      addResource(reverseParentEdge);
      // A finalized vertex has had its cost settled by that search and is skipped when later edges
      // point at it.
      String forwardFinalizedName = "$_G_f_finalized$1";
      BooleanProperty forwardFinalized =
              new BooleanProperty(getDataStructureFactory().allocateBooleanArray(vertexTable.numVertices()));
      graphWithProperties.addVertexPropertyByName(forwardFinalizedName, forwardFinalized);
      addResource(forwardFinalized);
      String reverseFinalizedName = "$_G_r_finalized$1";
      BooleanProperty reverseFinalized =
              new BooleanProperty(getDataStructureFactory().allocateBooleanArray(vertexTable.numVertices()));
      graphWithProperties.addVertexPropertyByName(reverseFinalizedName, reverseFinalized);
      addResource(reverseFinalized);
      // Frontiers keyed by vertex with the current cost as priority; getMinKey returns the
      // cheapest vertex still open in that direction.
      PriorityMinIntegerDoubleMap f_reachable = new PriorityMinIntegerDoubleMap(-1, 0.0);
      PriorityMinIntegerDoubleMap r_reachable = new PriorityMinIntegerDoubleMap(-1, 0.0);
      double curMinForward = 0;
      double curMinReverse = 0;
      double minUnitCost = 0;
      GmVertexTableWithProperties midVertexTable = null;
      // The search state is reset here, so the loop always starts from these values.
      boolean terminate = false;
      terminate = false;
      mid = -1;
      midVertexTable = vertexTable;
      minUnitCost = 0;
      minCost = Double.POSITIVE_INFINITY;
      curMinReverse = 0;
      curMinForward = 0;
      {
        // Each search starts with its own endpoint at cost 0 in its frontier.
        r_reachable.put(dst, 0);
        f_reachable.put(src, 0);

      };
      int bound = vertexTable.numVertices();
      GmVertexTableWithProperties nVertexTable = vertexTable;
      // Sets every cost to infinity, clears both finalized flags and sets all parent links to -1;
      // this runs before any relaxation reads them.
      for (int n = 0; n < bound; n++) {

        {
          costs.setReverseCost(n, Double.POSITIVE_INFINITY);
          costs.setForwardCost(n, Double.POSITIVE_INFINITY);
          reverseFinalized.set(n, false);
          forwardFinalized.set(n, false);
          reverseParent.set(n, -1);

          parentEdge.set(n, -1L);

          parent.set(n, -1);
        };

      }
      {
        // Must follow the reset loop, which would otherwise overwrite these zero costs with
        // infinity.
        costs.setReverseCost(dst, 0);
        costs.setForwardCost(src, 0);
      };
      // Stops on the termination bound, or as soon as either frontier is empty, because then no
      // further meeting vertex can appear.
      while (!terminate && Math.toIntExact(f_reachable.size()) != 0 && Math.toIntExact(r_reachable.size()) != 0) {
        // Expands the smaller frontier, and the forward search on a tie; with one vertex in each
        // frontier at the start, src is expanded first.
        if (Math.toIntExact(f_reachable.size()) <= Math.toIntExact(r_reachable.size())) {
          int forwardNext = -1;
          GmVertexTableWithProperties forwardNextVertexTable = null;
          double forwardDist = 0;
          forwardNext = f_reachable.getMinKey();
          forwardNextVertexTable = vertexTable;
          forwardDist = costs.getForwardCost(forwardNext);
          curMinForward = costs.getForwardCost(forwardNext);
          // curMinForward + curMinReverse bounds any path not yet seen. Example: minCost 10,
          // forward minimum 6, reverse minimum 4 gives 10 >= 10, so terminate is set. The edges of
          // this vertex are still relaxed, because the flag is only read at the loop head.
          if (curMinForward + curMinReverse + minUnitCost >= minCost)
            terminate = true;
          // Marked before its edges are scanned, so a self-loop back to forwardNext is skipped.
          forwardFinalized.set((int) forwardNext, true);
          f_reachable.removeMin();
          // Out-edges of v occupy indices begin(v) up to begin(v + 1), so the next vertex's start
          // is the exclusive end.
          long forwardBound = edgeTable.begin(forwardNext + 1);
          for (long forwardEdgeIdx = edgeTable.begin(forwardNext); forwardEdgeIdx < forwardBound; forwardEdgeIdx++) {
            GmEdgeTableWithProperties forwardEdgeTable = edgeTable;
            int forwardNode = edgeTable.nodeIdx(forwardEdgeIdx);
          forwardEdgeTable.getDestinationTable();
            if (!(forwardFinalized.get((int) forwardNode))) {
              long forwardEdge = -1;
              GmEdgeTableWithProperties forwardEdgeTableRef = null;
              forwardEdge = forwardEdgeIdx;
              forwardEdgeTableRef = edgeTable;
              // Two conditions: the path through this edge plus the cheapest reverse cost must not
              // exceed minCost, and it must lower the stored forward cost. Example: forwardDist 6,
              // weight 3, curMinReverse 4 gives 13, which is above minCost 10, so the edge is
              // skipped.
              if (forwardDist + weight.get(forwardEdge) + curMinReverse <= minCost && costs
                      .getForwardCost(forwardNode) > forwardDist + weight.get(forwardEdge)) {
                {
                  // The edge and predecessor are recorded together, so parent and parentEdge
                  // always describe the same step.
                  parentEdge.set(forwardNode, forwardEdge);
                  parent.set(forwardNode, forwardNext);
                  costs.setForwardCost(forwardNode, forwardDist + weight.get(forwardEdge));
                  // A finite reverse cost means the reverse search already reached this vertex, so
                  // forward plus reverse cost is a full src-to-dst cost; a lower total replaces
                  // minCost and mid.
                  if (costs.getReverseCost(forwardNode) != Double.POSITIVE_INFINITY) {
                    double newForwardCost = 0;
                    newForwardCost = costs.getForwardCost(forwardNode) + costs.getReverseCost(forwardNode);
                    if (minCost > newForwardCost) {
                      minCost = newForwardCost;
                      mid = forwardNode;
                      midVertexTable = vertexTable;
                    }
                  }

                  // Adds or reprioritizes the vertex with its lowered cost so a later iteration
                  // can settle it.
                  f_reachable.put(forwardNode, costs.getForwardCost(forwardNode));
                }
              }
            }
          }
        } else {
          int reverseNext = -1;
          GmVertexTableWithProperties reverseNextVertexTable = null;
          double reverseDist = 0;
          reverseNext = r_reachable.getMinKey();
          reverseNextVertexTable = vertexTable;
          reverseDist = costs.getReverseCost(reverseNext);
          // Becomes the new reverse minimum used in the termination bound and in forward pruning.
          curMinReverse = costs.getReverseCost(reverseNext);
          if (curMinForward + curMinReverse + minUnitCost >= minCost)
            terminate = true;
          reverseFinalized.set((int) reverseNext, true);
          r_reachable.removeMin();
          // rBegin ranges index the in-edges of a vertex in the same begin and end layout as the
          // forward edges.
          long reverseBound = edgeTable.rBegin(reverseNext + 1);
          for (long reverseEdgeIdxRev = edgeTable.rBegin(reverseNext); reverseEdgeIdxRev < reverseBound; reverseEdgeIdxRev++) {
            // Maps the reverse position back to the forward edge index, because the weight and the
            // stored parent edge are indexed by forward edge.
            long reverseEdge = edgeTable.eRev2Idx(reverseEdgeIdxRev);
            GmEdgeTableWithProperties reverseEdgeTable = edgeTable;
            int reverseNode = edgeTable.rNodeIdx(reverseEdgeIdxRev);
          reverseEdgeTable.getSourceTable();
            if (!(reverseFinalized.get((int) reverseNode))) {
              long reverseEdgeId = -1;
              GmEdgeTableWithProperties reverseEdgeTableRef = null;
              reverseEdgeId = reverseEdge;
              reverseEdgeTableRef = edgeTable;
              // Mirror of the forward rule: reverse path plus edge weight plus the cheapest
              // forward cost must stay within minCost, and the reverse cost must improve.
              if (reverseDist + weight.get(reverseEdgeId) + curMinForward <= minCost && costs
                      .getReverseCost(reverseNode) > reverseDist + weight.get(reverseEdgeId)) {
                {
                  reverseParentEdge.set(reverseNode, reverseEdgeId);
                  reverseParent.set(reverseNode, reverseNext);
                  costs.setReverseCost(reverseNode, reverseDist + weight.get(reverseEdgeId));
                  // A vertex already reached forward now has a full path; the lowest sum seen so
                  // far wins the meeting point.
                  if (costs.getForwardCost(reverseNode) != Double.POSITIVE_INFINITY) {
                    double newReverseCost = 0;
                    newReverseCost = costs.getForwardCost(reverseNode) + costs.getReverseCost(reverseNode);
                    if (minCost > newReverseCost) {
                      minCost = newReverseCost;
                      mid = reverseNode;
                      midVertexTable = vertexTable;
                    }
                  }

                  r_reachable.put(reverseNode, costs.getReverseCost(reverseNode));
                }
              }
            }
          }
        }
        // Checked once per settled vertex, so cancellation is noticed between steps and not inside
        // an edge scan.
        checkCancellation(getOrigin());
      }

      {
        // The forward half, from src to mid, is already in parent; this walk writes the reverse
        // half. Example: mid M with reverseParent M to X and X to dst sets parent[X] = M and
        // parent[dst] = X, so dst, X, M, and then back to src.
        if (mid != -1) {
          int current = -1;
          GmVertexTableWithProperties currentVertexTable = null;
          current = mid;
          currentVertexTable = vertexTable;
          while (current != dst) {
            int prev = -1;
            GmVertexTableWithProperties prevVertexTable = null;
            prev = reverseParent.get(current);
            // reverseParentEdge[current] is the edge between current and prev, so it becomes the
            // edge used to reach prev.
            parentEdge.set(prev, reverseParentEdge.get(current));

            parent.set(prev, current);
            current = prev;
            currentVertexTable = vertexTable;
          checkCancellation(getOrigin());
          }

          // Frees the scratch properties before returning; cleanup() still runs afterwards in
          // finally.
          reverseParent.close();
          reverseParentEdge.close();
          forwardFinalized.close();
          reverseFinalized.close();
          costs.close();
          return true;
        }
        // No vertex was reached by both searches, so dst is unreachable from src within the
        // pruning; the caller's outputs keep only forward-search links.
        reverseParent.close();
        reverseParentEdge.close();
        forwardFinalized.close();
        reverseFinalized.close();
        costs.close();
        reverseParent.close();
        reverseParentEdge.close();
        forwardFinalized.close();
        reverseFinalized.close();
        costs.close();
        return false;
      }
    } finally {
      // Runs on every exit from the try block, including the early returns and exceptions.
      cleanup();
    }
  }

    // Off-heap forward and reverse cost per vertex, stored side by side.
    private static final class UndirectedCosts extends AbstractMergedProperty implements MemoryResource {

        /**
         * Absolute-address access as in DirectedCosts, with the same two-double entry layout.
         */
        private static final sun.misc.Unsafe UNSAFE = UnsafeUtils.getUnsafe();

        /**
         * Same size rule as DirectedCosts: two doubles per vertex and no extra byte fields.
         */
        private static final long ENTRY_SIZE;
        private static final long forwardCostOffset;
        private static final long reverseCostOffset;

        static {
            final long byteFieldCount = 0;
            ENTRY_SIZE = UnsafeUtils.SIZE_OF_Double
                    + (UnsafeUtils.SIZE_OF_Double + byteFieldCount * UnsafeUtils.SIZE_OF_Byte);
            forwardCostOffset = 0;
            reverseCostOffset = forwardCostOffset + UnsafeUtils.SIZE_OF_Double;
        }

        private final long baseAddress;
        private final long size;

        /**
         * Keeps close() from freeing the block twice.
         */
        private boolean allocated = true;

        /**
         * The block is not filled here; the procedure's reset loop writes every entry before use.
         */
        private UndirectedCosts(long size) {
            this.baseAddress = UnsafeUtils.allocateMemory(size * ENTRY_SIZE, false);
            this.size = size;
        }

        @Override
        public void close() {
            if (allocated) {
                UnsafeUtils.freeMemory(baseAddress, size * ENTRY_SIZE);
                allocated = false;
            }
        }

        /**
         * Same address arithmetic as DirectedCosts: index * ENTRY_SIZE from the base, plus the
         * field offset.
         */
        private long forwardCostAddress(long index) {
            return baseAddress + index * ENTRY_SIZE + forwardCostOffset;
        }

        private double getForwardCost(long index) {
            long address = forwardCostAddress(index);
            return UNSAFE.getDouble(null, address);
        }

        private void setForwardCost(long index, double value) {
            long address = forwardCostAddress(index);
            UNSAFE.putDouble(null, address, value);
        }

        private long reverseCostAddress(long index) {
            return baseAddress + index * ENTRY_SIZE + reverseCostOffset;
        }

        private double getReverseCost(long index) {
            long address = reverseCostAddress(index);
            return UNSAFE.getDouble(null, address);
        }

        private void setReverseCost(long index, double value) {
            long address = reverseCostAddress(index);
            UNSAFE.putDouble(null, address, value);
        }
    }

    /**
     * Undirected variant of the same search. Edge positions from the adjacency layout are
     * translated through the graph's edge-id getter before they index the weight or are stored as
     * parent edges.
     */
    @Procedure
    public boolean bidirectional_dijkstraUndirected0(GmGraphWithProperties graphWithProperties, @Edge String weightName,
            @Node int src, @Node GmVertexTableWithProperties srcVertexTableProperties, @Node int dst,
            @Node GmVertexTableWithProperties dstVertexTableProperties, @Node String parentName,
            @Node String parentEdgeName) throws InterruptedException {
        double minCost = Double.POSITIVE_INFINITY;

        int mid = -1;
        // The cast holds because the entry point only routes UndirectedGmGraph instances here.
        UndirectedGmGraph graph = (UndirectedGmGraph) graphWithProperties.getGraph();
        GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
        GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();

        if (!graph.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
        }

        try {

            // The weight must cover graph.numEdges() entries, and it is looked up by translated
            // edge id, not by adjacency position.
            DoubleProperty weight = (DoubleProperty) graphWithProperties.getEdgePropertyByName(weightName);
            if (weight.size() != graph.numEdges()) {
                throw new IllegalArgumentException(
                        weight + " is not a valid " + "edge" + " property for " + graph);
            }

            GmVertexTableWithProperties srcVertexTable = srcVertexTableProperties;
            GmVertexTableWithProperties dstVertexTable = dstVertexTableProperties;

            NodeProperty parent = (NodeProperty) graphWithProperties.getVertexPropertyByName(parentName);
            if (parent.size() != graph.numVertices()) {
                throw new IllegalArgumentException(
                        parent + " is not a valid " + "node" + " property for " + graph);
            }
            EdgeProperty parentEdge = null;
            {
                parentEdge = (EdgeProperty) graphWithProperties.getVertexPropertyByName(parentEdgeName);
                if (parentEdge.size() != graph.numVertices()) {
                    throw new IllegalArgumentException(
                            parentEdge + " is not a valid " + "node" + " property for " + graph);
                }
            }

            // Registered under a name distinct from the directed variant's costs property.
            String costsName = "$mergedProperty5$" + 0;
            final UndirectedCosts costs = new UndirectedCosts(vertexTable.numVertices());
            graphWithProperties.addVertexPropertyByName(costsName, costs);
            addResource(costs);
            if (!(vertexTable.numVertices() != 0)) {
                costs.close();
                return false;
            }
            if (!(src != dst)) {
                costs.close();
                return true;
            }
            // Scratch property names end in $0, while the directed variant uses $1.
            String reverseParentName = "$_G_r_parent$0";
            NodeProperty reverseParent =
                    NodeProperty.createProperty(graphWithProperties, vertexTable.numVertices(), getDataStructureFactory());
            graphWithProperties.addVertexPropertyByName(reverseParentName, reverseParent);
            addResource(reverseParent);
            String reverseParentEdgeName = "$_G_r_parent_edge$0";
            EdgeProperty reverseParentEdge =
                    EdgeProperty.createProperty(graphWithProperties, vertexTable.numVertices(), getDataStructureFactory());
            graphWithProperties.addVertexPropertyByName(reverseParentEdgeName, reverseParentEdge);
            addResource(reverseParentEdge);
            String forwardFinalizedName = "$_G_f_finalized$0";
            BooleanProperty forwardFinalized =
                    new BooleanProperty(getDataStructureFactory().allocateBooleanArray(vertexTable.numVertices()));
            graphWithProperties.addVertexPropertyByName(forwardFinalizedName, forwardFinalized);
            addResource(forwardFinalized);
            String reverseFinalizedName = "$_G_r_finalized$0";
            BooleanProperty reverseFinalized =
                    new BooleanProperty(getDataStructureFactory().allocateBooleanArray(vertexTable.numVertices()));
            graphWithProperties.addVertexPropertyByName(reverseFinalizedName, reverseFinalized);
            addResource(reverseFinalized);

            // Frontiers keyed by vertex, prioritized by current cost; they are seeded below with
            // src and dst at cost 0.
            PriorityMinIntegerDoubleMap f_reachable = new PriorityMinIntegerDoubleMap(-1, 0.0);
            PriorityMinIntegerDoubleMap r_reachable = new PriorityMinIntegerDoubleMap(-1, 0.0);

            double curMinForward = 0, curMinReverse = 0;

            double minUnitCost = 0;
            GmVertexTableWithProperties midVertexTable = null;
            boolean terminate = false;

            // initialize
            terminate = false;
            mid = -1;
            midVertexTable = vertexTable;
            minUnitCost = 0;
            minCost = Double.POSITIVE_INFINITY;
            curMinReverse = 0;
            curMinForward = 0;
            {
                r_reachable.put(dst, 0);
                f_reachable.put(src, 0);
            };

            int bound = vertexTable.numVertices();
            GmVertexTableWithProperties nVertexTable = vertexTable;
            for (int n = 0; n < bound; n++) {
                {
                    costs.setReverseCost(n, Double.POSITIVE_INFINITY);
                    costs.setForwardCost(n, Double.POSITIVE_INFINITY);
                    reverseFinalized.set(n, false);
                    forwardFinalized.set(n, false);
                    reverseParent.set(n, -1);
                    // The reset value is the getter's translation of -1, which keeps it in the
                    // same id form as the real edge ids written later.
                    parentEdge.set(n, graph.getEdgeIdGetter().getEdgeId(-1L));
                    parent.set(n, -1);
                };
            }

            // both searches start at cost zero
            {
                costs.setReverseCost(dst, 0);
                costs.setForwardCost(src, 0);
            };

            while (!terminate && Math.toIntExact(f_reachable.size()) != 0 && Math.toIntExact(r_reachable.size()) != 0) {
                // from src.
                if (Math.toIntExact(f_reachable.size()) <= Math.toIntExact(r_reachable.size())) {

                    int forwardNext = -1;
                    GmVertexTableWithProperties forwardNextVertexTable = null;
                    double forwardDist = 0;
                    forwardNext = f_reachable.getMinKey();
                    forwardNextVertexTable = vertexTable;
                    forwardDist = costs.getForwardCost(forwardNext);

                    curMinForward = costs.getForwardCost(forwardNext);
                    // Once the two frontier minimums together reach the best full cost, no unseen
                    // path can be cheaper, so the loop ends after this step.
                    if (curMinForward + curMinReverse + minUnitCost >= minCost) {
                        terminate = true;
                    }
                    forwardFinalized.set(forwardNext, true);
                    f_reachable.removeMin();
                    // Adjacency of v spans begin(v) to begin(v + 1) in this edge table.
                    long forwardBound = edgeTable.begin(forwardNext + 1);
                    for (long forwardEdgeIdx = edgeTable.begin(forwardNext); forwardEdgeIdx < forwardBound; forwardEdgeIdx++) {
                        GmEdgeTableWithProperties forwardEdgeTable = edgeTable;
                        int forwardNode = edgeTable.nodeIdx(forwardEdgeIdx);
                        GmVertexTableWithProperties forwardNodeVertexTable = forwardEdgeTable.getDestinationTable();

                        if (!(forwardFinalized.get(forwardNode))) {
                            // relax this edge
                            long forwardEdge = -1;
                            GmEdgeTableWithProperties forwardEdgeTableRef = null;
                            forwardEdge = forwardEdgeIdx;
                            forwardEdgeTableRef = edgeTable;
                            // forwardEdge is an adjacency position; getEdgeId turns it into the id
                            // that indexes the weight and is stored in parentEdge.
                            if (forwardDist + weight.get(graph.getEdgeIdGetter().getEdgeId(forwardEdge))
                                    + curMinReverse <= minCost && costs.getForwardCost(
                                    forwardNode) > forwardDist + weight.get(graph.getEdgeIdGetter().getEdgeId(forwardEdge))) {
                                {
                                    parentEdge.set(forwardNode, graph.getEdgeIdGetter().getEdgeId(forwardEdge));
                                    parent.set(forwardNode, forwardNext);
                                    costs.setForwardCost(forwardNode, forwardDist + weight
                                            .get(graph.getEdgeIdGetter().getEdgeId(forwardEdge)));
                                    if (costs.getReverseCost(forwardNode) != Double.POSITIVE_INFINITY) {
                                        double newForwardCost = 0;
                                        newForwardCost = costs.getForwardCost(forwardNode) + costs.getReverseCost(forwardNode);
                                        if (minCost > newForwardCost) {
                                            minCost = newForwardCost;
                                            mid = forwardNode;
                                            midVertexTable = vertexTable;
                                        }
                                    }

                                    // Lowered forward cost becomes this vertex's priority in the
                                    // forward frontier.
                                    f_reachable.put(forwardNode, costs.getForwardCost(forwardNode));
                                }
                            }
                        }
                    }
                } else {
                    // from dst.
                    int reverseNext = -1;
                    GmVertexTableWithProperties reverseNextVertexTable = null;
                    double reverseDist = 0;
                    reverseNext = r_reachable.getMinKey();
                    reverseNextVertexTable = vertexTable;
                    reverseDist = costs.getReverseCost(reverseNext);

                    curMinReverse = costs.getReverseCost(reverseNext);
                    if (curMinForward + curMinReverse + minUnitCost >= minCost) {
                        terminate = true;
                    }
                    reverseFinalized.set(reverseNext, true);
                    r_reachable.removeMin();
                    long reverseBound = edgeTable.rBegin(reverseNext + 1);
                    for (long reverseEdgeIdxRev = edgeTable.rBegin(reverseNext); reverseEdgeIdxRev < reverseBound; reverseEdgeIdxRev++) {
                        // eRev2Idx maps the reverse adjacency position to the forward position,
                        // which getEdgeId then turns into an edge id.
                        long reverseEdge = edgeTable.eRev2Idx(reverseEdgeIdxRev);
                        GmEdgeTableWithProperties reverseEdgeTable = edgeTable;
                        int reverseNode = edgeTable.rNodeIdx(reverseEdgeIdxRev);
                        GmVertexTableWithProperties reverseNodeVertexTable = reverseEdgeTable.getSourceTable();

                        if (!(reverseFinalized.get(reverseNode))) {
                            // relax this edge
                            long reverseEdgeId = -1;
                            GmEdgeTableWithProperties reverseEdgeTableRef = null;
                            reverseEdgeId = reverseEdge;
                            reverseEdgeTableRef = edgeTable;
                            // Same prune-and-improve test as the forward side, using curMinForward
                            // as the bound for the rest of the path.
                            if (reverseDist + weight.get(graph.getEdgeIdGetter().getEdgeId(reverseEdgeId))
                                    + curMinForward <= minCost && costs.getReverseCost(
                                    reverseNode) > reverseDist + weight.get(graph.getEdgeIdGetter().getEdgeId(reverseEdgeId))) {
                                {
                                    // Stored already translated, so the path-building loop copies
                                    // it directly into parentEdge.
                                    reverseParentEdge.set(reverseNode, graph.getEdgeIdGetter().getEdgeId(reverseEdgeId));
                                    reverseParent.set(reverseNode, reverseNext);
                                    costs.setReverseCost(reverseNode, reverseDist + weight
                                            .get(graph.getEdgeIdGetter().getEdgeId(reverseEdgeId)));
                                    if (costs.getForwardCost(reverseNode) != Double.POSITIVE_INFINITY) {
                                        double newReverseCost = 0;
                                        newReverseCost = costs.getForwardCost(reverseNode) + costs.getReverseCost(reverseNode);
                                        if (minCost > newReverseCost) {
                                            minCost = newReverseCost;
                                            mid = reverseNode;
                                            midVertexTable = vertexTable;
                                        }
                                    }

                                    r_reachable.put(reverseNode, costs.getReverseCost(reverseNode));
                                }
                            }
                        }
                    }
                }
                // Polled after each settled vertex.
                checkCancellation(getOrigin());
            }

            // Construct path
            {
                // Rewrites the links from mid toward dst so that parent leads from dst back to src
                // through mid; with no meeting vertex the method returns false below.
                if (mid != -1) {
                    int current = -1;
                    GmVertexTableWithProperties currentVertexTable = null;
                    current = mid;
                    currentVertexTable = vertexTable;
                    while (!(current == dst)) {

                        int prev = -1;
                        GmVertexTableWithProperties prevVertexTable = null;
                        prev = reverseParent.get(current);
                        // The stored reverse edge is already an edge id and is copied as it is.
                        parentEdge.set(prev, reverseParentEdge.get(current));

                        parent.set(prev, current);
                        current = prev;
                        currentVertexTable = vertexTable;
                        checkCancellation(getOrigin());
                    }

                    // Scratch memory is released before the successful return; cleanup() follows
                    // in finally.
                    reverseParent.close();
                    reverseParentEdge.close();
                    forwardFinalized.close();
                    reverseFinalized.close();
                    costs.close();
                    return true;
                }
                // Reached when the searches never met; the result is false.
                reverseParent.close();
                reverseParentEdge.close();
                forwardFinalized.close();
                reverseFinalized.close();
                costs.close();
                reverseParent.close();
                reverseParentEdge.close();
                forwardFinalized.close();
                reverseFinalized.close();
                costs.close();
                return false;
            }
        } finally {
            cleanup();
        }
    }

    /**
     * Checks the semi-sorted precondition, then always throws UnsupportedOperationException;
     * cleanup() still runs through finally.
     */
    @Procedure
    public boolean bidirectional_dijkstraHeterogeneous0(GmGraphWithProperties graphWithProperties,
            @Edge String weightName, @Node int src, @Node GmVertexTableWithProperties srcVertexTable, @Node int dst,
            @Node GmVertexTableWithProperties dstVertexTable, @Node String parentName,
            @Node String parentEdgeName) throws InterruptedException {
        GmGraph graph = graphWithProperties.getGraph();
        if (!graph.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
        }
        try {
            // Every call that passes the semi-sorted check ends here, so a multitable directed
            // graph never gets a path.
            throw new UnsupportedOperationException(
                    "the following features are not supported for heterogeneous graphs: collections containing graph types");
        } finally {
            cleanup();
        }
    }

    /**
     * Reports, per procedure name and argument index, whether that argument is written by the
     * procedure.
     */
    public boolean isOutArg(String procedureName, int argIndex) {
        // A null name is rejected explicitly before the switch.
        if (procedureName == null) {
            throw new NullPointerException("procedureName must not be null");
        }

        // All four procedure names share the same table: indices 0 to 3 are inputs, 4 and 5 are
        // outputs, and any other index throws.
        switch (procedureName) {
        case "bidirectional_dijkstra":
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
                // Index 4 is reported as an output argument.
                return true;
            case 5:
                return true;
            default:
                throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
            }

        case "bidirectional_dijkstraDirected0":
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
                return true;
            case 5:
                return true;
            default:
                throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
            }

        case "bidirectional_dijkstraUndirected0":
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
                return true;
            case 5:
                return true;
            default:
                throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
            }

        case "bidirectional_dijkstraHeterogeneous0":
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
                return true;
            case 5:
                return true;
            default:
                throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
            }

        // Names other than the four procedures are rejected with an IllegalArgumentException.
        default:
            throw new IllegalArgumentException("unknown procedure name: " + procedureName);
        }
    }
}
