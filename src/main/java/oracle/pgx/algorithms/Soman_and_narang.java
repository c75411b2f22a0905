/*
 * Detects communities from triangle counts. For each edge, it counts the common neighbours of the
 * endpoints. It then seeds each vertex with a singleton community whose weight is its largest
 * out-edge triangle count, and absorbs neighbouring singletons of equal weight with a forward BFS
 * from each remaining singleton. After that it repeats two parallel phases (pick the best
 * in-neighbour community for every vertex, then move every vertex) until no vertex moves or
 * max_iterations is reached. community_detection routes to an undirected, a multi-table or a
 * directed procedure. Each procedure fills worker fields before every Parallel.foreach, so the
 * workers share state only through graph-registered properties, and the phase order matters.
 */
package oracle.pgx.algorithms;

import oracle.pgx.common.util.MemoryResource;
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
import oracle.pgx.runtime.commonneighbor.SimpleCommonNeighborIterator;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.property.impl.LongProperty;
import oracle.pgx.runtime.property.impl.NodeProperty;
import oracle.pgx.runtime.scalar.GmAtomicBoolean;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.LongArray;

import sun.misc.Unsafe;

/**
 * Each nested worker class keeps plain, package-visible fields that the calling procedure assigns
 * before handing the worker to Parallel.foreach or the BFS. One instance of a worker is reused
 * across vertex tables or loop iterations, so every field the worker reads has to be reassigned
 * before each run; a stale field would silently point at the previous table or pass.
 */
public final class Soman_and_narang extends App {

  public Soman_and_narang() {
    this(null);
  }

  /**
   * The origin given here is what getOrigin() later returns in the procedures, and each worker
   * receives it so its checkCancellation call after a segment refers to the same task.
   */
  public Soman_and_narang(TaskContext __origin) {
    super(__origin);
  }

  /**
   * Assigns a community id to every vertex and returns the number of communities found.
   */
  @ProxyProcedure
  public long community_detection(GmGraphWithProperties graphWithProps, int max_iterations,
      @Node String communityIdName) throws InterruptedException {
    // The undirected test runs first, so an undirected graph takes the undirected procedure even
    // when it is also multi-table. Only the remaining multi-table graphs take the per-table path.
    // Every other graph is handled as a single-table directed graph, whose main vertex and edge
    // tables are the only ones read.
    if (graphWithProps.getGraph() instanceof UndirectedGmGraph) {
      return community_detectionUndirected0(graphWithProps, max_iterations, communityIdName);
    }
    if (graphWithProps.getGraph().isMultitable()) {
      return community_detectionHeterogeneous0(graphWithProps, max_iterations, communityIdName);
    }
    return community_detectionDirected0(graphWithProps, max_iterations, communityIdName);
  }

  // Off-heap per-edge storage holding the edge weight followed by the triangle count
  private static final class DirectedEdgeTriangles extends App.AbstractMergedProperty
      implements MemoryResource {

    /**
     * The Unsafe accessors below are called with a null base object, so each address they receive
     * is an absolute off-heap address computed from baseAddress, not an offset into a Java object.
     */
    private static final Unsafe UNSAFE;

    /**
     * Bytes per edge entry, used both for address arithmetic and for the allocation and free
     * sizes, which must agree or freeMemory would release a different length than allocateMemory
     * reserved.
     */
    private static final long ENTRY_SIZE;
    private static final long _G_edge_weightOffset;
    private static final long _G_trianglesOffset;

    static {
      UNSAFE = UnsafeUtils.getUnsafe();

      // The weight occupies the first slot of each entry and the triangle count follows right
      // after it, so the triangle offset is the size of one double.
      _G_edge_weightOffset = 0L;
      _G_trianglesOffset = _G_edge_weightOffset + UnsafeUtils.SIZE_OF_Double;

      // With an 8-byte double and a 4-byte int this is 4 + (8 + 4) = 16 bytes per edge: weight at
      // offset 0, triangle count at offset 8, and four trailing bytes that no accessor here reads
      // or writes.
      long entrySize = UnsafeUtils.SIZE_OF_Int + (UnsafeUtils.SIZE_OF_Double + 4L * UnsafeUtils.SIZE_OF_Byte);
      ENTRY_SIZE = entrySize;
    }

    /**
     * Reserves size * ENTRY_SIZE bytes and writes nothing into them. The procedure stores every
     * triangle count through CountDirectedTriangles and zeroes every weight through
     * ResetDirectedEdgeWeights before any read, and that order is what makes later reads
     * meaningful.
     */
    private DirectedEdgeTriangles(long size) {
      baseAddress = UnsafeUtils.allocateMemory(size * ENTRY_SIZE, false);
      this.size = size;
    }

    @Override
    public void close() {
      // The allocated flag makes close idempotent: the first call frees the block and clears the
      // flag, and any later call does nothing, so the block is released once even if close is
      // reached from more than one owner.
      if (allocated) {
        UnsafeUtils.freeMemory(baseAddress, size * ENTRY_SIZE);
        allocated = false;
      }
    }

    /**
     * Start of the off-heap block; all entry addresses are derived from it and it never changes
     * after construction.
     */
    private final long baseAddress;
    private final long size;
    private boolean allocated = true;

    /**
     * Address of the weight slot for an edge index. Worked example: index 3 gives baseAddress + 3
     * * 16 + 0 = baseAddress + 48. There is no bounds check, so the index must lie in [0, size).
     */
    private long get_G_edge_weightAddress(long index) {
      return baseAddress + index * ENTRY_SIZE + _G_edge_weightOffset;
    }

    /**
     * Reads the double at the computed absolute address; an index outside [0, size) would read
     * memory outside this block.
     */
    private double get_G_edge_weight(long index) {
      return UNSAFE.getDouble(null, get_G_edge_weightAddress(index));
    }

    /**
     * Writes the weight in place; entries are independent, so parallel writers touching different
     * edge indices do not interfere.
     */
    private void set_G_edge_weight(long index, double value) {
      UNSAFE.putDouble(null, get_G_edge_weightAddress(index), value);
    }

    /**
     * Address of the triangle count for an edge index. Worked example: index 3 gives baseAddress +
     * 48 + 8 = baseAddress + 56, directly after that entry's weight.
     */
    private long get_G_trianglesAddress(long index) {
      return baseAddress + index * ENTRY_SIZE + _G_trianglesOffset;
    }

    /**
     * Reads the int triangle count; callers in this class read it only after
     * CountDirectedTriangles has written every entry.
     */
    private int get_G_triangles(long index) {
      return UNSAFE.getInt(null, get_G_trianglesAddress(index));
    }

    /**
     * Writes the triangle count; each edge index is written by exactly one loop iteration of
     * CountDirectedTriangles, so no synchronisation is used.
     */
    private void set_G_triangles(long index, int value) {
      UNSAFE.putInt(null, get_G_trianglesAddress(index), value);
    }
  }

  /**
   * Parallel body that stores each vertex's out-degree in the degree property.
   * ComputeDirectedCommunityInit copies these values into communityDegree, and the move steps
   * shift them between communities.
   */
  private final class InitDirectedDegrees extends ThreadPool.ForEachInt {
    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    /**
     * Output property, one int per vertex index of the main vertex table.
     */
    IntegerProperty degree;

    GmGraph directedGraph;
    GmGraphWithProperties directedGraphWithProps;
    GmVertexTableWithProperties directedVertexTable;
    GmEdgeTableWithProperties directedEdgeTable;
    GmVertexTableWithProperties iterVertexTable;

    private InitDirectedDegrees(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName("_foreach119")
    @Override
    public void doSegment(int iterFrom, int iterTo) throws InterruptedException {
      int iter;

      for (iter = iterFrom; iter < iterTo; iter++) {
        // Only out-edges are counted, so in a directed graph a vertex with incoming edges but no
        // outgoing ones gets degree 0 and contributes nothing to any community degree.
        degree.set(iter, (int) directedVertexTable.outDegree(iter));
      }
      // Cancellation is checked once per finished segment rather than per vertex, so a cancel
      // request takes effect at segment boundaries.
      Soman_and_narang.checkCancellation(getOrigin());
    }
  }

  /**
   * Parallel body over source vertices that stores, for every out-edge, how many vertices are
   * common neighbours of its two endpoints. Because each out-edge belongs to exactly one source
   * vertex, covering vertices 0 to numVertices writes every edge entry once.
   */
  private final class CountDirectedTriangles extends ThreadPool.ForEachInt {
    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    /**
     * Off-heap store whose triangle slots this worker fills, indexed by CSR edge position.
     */
    DirectedEdgeTriangles edgeTriangles;

    GmGraph directedGraph;
    GmGraphWithProperties directedGraphWithProps;
    GmVertexTableWithProperties directedVertexTable;
    GmEdgeTableWithProperties directedEdgeTable;
    GmVertexTableWithProperties vertexTable;

    private CountDirectedTriangles(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName("_foreach120")
    @Override
    public void doSegment(int vertexFrom, int vertexTo) throws InterruptedException {
      int vertex;
      long edgeEnd;
      long edge;

      for (vertex = vertexFrom; vertex < vertexTo; vertex++) {
        // CSR layout: the out-edges of a vertex occupy positions begin(vertex) up to, but
        // excluding, begin(vertex + 1), so this end bound is the next vertex's start.
        edgeEnd = directedEdgeTable.begin(vertex + 1);
        for (edge = directedEdgeTable.begin(vertex); edge < edgeEnd; edge += 1L) {
          GmEdgeTableWithProperties edgeTable = directedEdgeTable;
          int src = -1;
          GmVertexTableWithProperties srcVertexTable = null;
          int dest = -1;
          GmVertexTableWithProperties destVertexTable = null;
          int numTriangles = 0;

          numTriangles = 0;

          // nodeIdx of a forward edge position is its target vertex; the source is the vertex
          // whose range is being scanned.
          dest = directedEdgeTable.nodeIdx(edge);
          destVertexTable = directedVertexTable;
          src = vertex;
          srcVertexTable = directedVertexTable;

          // every common neighbour of src and dest closes a triangle with this edge
          DirectedCniContext srcDestContext =
              new DirectedCniContext(Soman_and_narang.this.getPrintHelper());
          SimpleCommonNeighborIterator cniIterator =
              new SimpleCommonNeighborIterator(directedGraph, srcDestContext, getRuntimeConfig());

          // assign context variables
          srcDestContext.dest = dest;
          srcDestContext.destVertexTable = destVertexTable;
          srcDestContext.directedGraph = directedGraph;
          srcDestContext.directedGraphWithProps = directedGraphWithProps;
          srcDestContext.directedVertexTable = directedVertexTable;
          srcDestContext.directedEdgeTable = directedEdgeTable;
          srcDestContext.src = src;
          srcDestContext.srcVertexTable = srcVertexTable;
          // The zero copied in matches the counter the context constructor already set, so the
          // count read back reflects only this edge's search.
          srcDestContext.numTriangles = numTriangles;

          // start the search
          cniIterator.setSourceAndDestination(src, dest);
          // The count is read back as soon as startSearch returns and is stored immediately, so
          // the context's counter holds this edge's result at that point.
          cniIterator.startSearch();

          numTriangles = srcDestContext.numTriangles;

          // Stored by the forward CSR position, which is the same index
          // ComputeDirectedCommunityInit and DirectedBestCommunity later use to read it.
          edgeTriangles.set_G_triangles(edge, numTriangles);
        }
      }
      Soman_and_narang.checkCancellation(getOrigin());
    }
  }

  /**
   * Common-neighbour callback that only counts. The iterator's next callback is ignored, and each
   * nextFull call adds one. Worked example: if src and dest share neighbours x and y, nextFull
   * fires twice and the edge's count is 2.
   */
  final private class DirectedCniContext extends AbstractCommonNeighborContext {
    /**
     * Running count read by CountDirectedTriangles after the search; it is a plain int because
     * each context is used by one edge on one thread.
     */
    int numTriangles;
    int src;
    GmVertexTableWithProperties srcVertexTable;
    GmGraph directedGraph;
    int dest;
    GmVertexTableWithProperties destVertexTable;
    GmGraphWithProperties directedGraphWithProps;
    GmVertexTableWithProperties directedVertexTable;
    GmEdgeTableWithProperties directedEdgeTable;

    private DirectedCniContext(PrintHelper __printHelper) {
      super(__printHelper);
      this.numTriangles = 0;
    }

    public void next(int ignored) {}

    public void nextFull(int v, long vIdx, long toEdge) {
      numTriangles++;
    }
  }

  /**
   * Parallel body over edge indices that sets every edge weight to 0.0. It uses the long-indexed
   * loop because edge counts are long. It must run before ComputeDirectedCommunityInit, which
   * overwrites weights only for vertices whose out-edge triangle total is non-zero; the others
   * keep the zero written here.
   */
  private final class ResetDirectedEdgeWeights extends ThreadPool.ForEachLong {
    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    DirectedEdgeTriangles edgeTriangles;

    GmGraph directedGraph;
    GmGraphWithProperties directedGraphWithProps;
    GmVertexTableWithProperties directedVertexTable;
    GmEdgeTableWithProperties directedEdgeTable;
    GmEdgeTableWithProperties weightEdgeTable;

    private ResetDirectedEdgeWeights(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName("_foreach123")
    @Override
    public void doSegment(long weightFrom, long weightTo) throws InterruptedException {
      long weight;

      for (weight = weightFrom; weight < weightTo; weight += 1L) {
        // Only the weight slot is touched; the triangle counts written by the earlier pass stay
        // intact.
        edgeTriangles.set_G_edge_weight(weight, 0.0);
      }
      Soman_and_narang.checkCancellation(getOrigin());
    }
  }

  /**
   * Parallel body that prepares every vertex for the merge phases. It normalises out-edge weights
   * by the vertex's triangle total, records its largest out-edge triangle count as its vertex
   * weight, and makes the vertex a singleton community whose community degree is its own degree.
   */
  private final class ComputeDirectedCommunityInit extends ThreadPool.ForEachInt {
    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    IntegerProperty communityDegree;
    IntegerProperty degree;
    DoubleProperty weight;
    NodeProperty community;
    NodeProperty communityAux;
    DirectedEdgeTriangles edgeTriangles;

    GmGraph directedGraph;
    GmGraphWithProperties directedGraphWithProps;
    GmVertexTableWithProperties directedVertexTable;
    GmEdgeTableWithProperties directedEdgeTable;
    GmVertexTableWithProperties mergedVertexTable;

    private ComputeDirectedCommunityInit(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName("_foreach124")
    @Override
    public void doSegment(int mergedFrom, int mergedTo) throws InterruptedException {
      int mergedVertex;
      int s;
      int sumOut;
      long edgeEnd;
      long outEdge;
      long edgeEnd1;
      long edgeW;
      int maxE;
      long edgeEnd2;
      long edgeM;

      for (mergedVertex = mergedFrom; mergedVertex < mergedTo; mergedVertex++) {
        // s and sumOut are reset for every vertex because the locals are declared once per
        // segment, not per loop iteration.
        s = 0;
        sumOut = 0;

        sumOut = 0;
        // First pass: sum the triangle counts of this vertex's out-edges, reading the entries
        // CountDirectedTriangles stored by CSR position.
        edgeEnd = directedEdgeTable.begin(mergedVertex + 1);
        for (outEdge = directedEdgeTable
            .begin(mergedVertex); outEdge < edgeEnd; outEdge += 1L) {
          GmEdgeTableWithProperties outEdgeTable = directedEdgeTable;

          sumOut += edgeTriangles.get_G_triangles(outEdge);
        }
        s = sumOut;

        // Skipping the normalisation when the total is zero avoids dividing by zero; those edges
        // keep the 0.0 weight from ResetDirectedEdgeWeights.
        if (s != 0) {
          edgeEnd1 = directedEdgeTable.begin(mergedVertex + 1);
          for (edgeW = directedEdgeTable
              .begin(mergedVertex); edgeW < edgeEnd1; edgeW += 1L) {
            GmEdgeTableWithProperties edgeWTable = directedEdgeTable;

            // Each edge gets its share of the vertex total. Worked example: out-edge counts 2, 5
            // and 1 give s = 8 and weights 0.25, 0.625 and 0.125. The cast to double makes the
            // division fractional rather than integer.
            edgeTriangles.set_G_edge_weight(edgeW, (double) edgeTriangles.get_G_triangles(edgeW) / s);
          }
        }

        maxE = 0;

        // Starting from Integer.MIN_VALUE lets any real count win the max. A vertex with no
        // out-edges keeps this value, so its vertex weight becomes -2147483648.0 and it only
        // matches other edgeless vertices in the BFS weight test.
        maxE = Integer.MIN_VALUE;
        edgeEnd2 = directedEdgeTable.begin(mergedVertex + 1);
        for (edgeM = directedEdgeTable
            .begin(mergedVertex); edgeM < edgeEnd2; edgeM += 1L) {
          GmEdgeTableWithProperties edgeMTable = directedEdgeTable;

          // Third pass: keep the largest single out-edge triangle count. In the 2, 5, 1 example
          // above, maxE becomes 5.
          maxE = Math.max(maxE, edgeTriangles.get_G_triangles(edgeM));
        }

        // Each vertex starts as its own community in both the current and the pending property.
        // From here on, the sum of communityDegree over all vertices equals the sum of degree, and
        // every later move subtracts and adds the same amount to keep it so.
        communityAux.set(mergedVertex, mergedVertex);
        community.set(mergedVertex, mergedVertex);
        // The vertex weight is the int maximum widened to double; the BFS later compares these
        // weights for exact equality.
        weight.set(mergedVertex, maxE);
        communityDegree.set(mergedVertex, degree.get(mergedVertex));
      }
      Soman_and_narang.checkCancellation(getOrigin());
    }
  }

  /**
   * Forward BFS from a singleton root that pulls reachable singleton vertices of the same weight
   * into the root's community, keeping community degrees in step. The procedure runs it once per
   * remaining singleton root, one root after another.
   */
  final private class DirectedCommunityBfs extends Bfs {
    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    IntegerProperty communityDegree;
    IntegerProperty degree;
    NodeProperty community;
    /**
     * Root of the current search; the procedure must set it, together with the property fields,
     * before prepare(root).
     */
    int root;
    GmVertexTableWithProperties rootVertexTable;

    DoubleProperty weight;

    private DirectedCommunityBfs(GmGraph g, DataStructureFactory __structureFactory,
        RuntimeConfig __runtimeConfig, TaskContext __origin) {
      super(g, false, false, false, false, __structureFactory, __runtimeConfig);
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @Override
    public void visitFw(int v) throws InterruptedException {
      int oldComm = -1;
      GmVertexTableWithProperties oldCommVertexTable = null;
      int newComm = -1;
      GmVertexTableWithProperties newCommVertexTable = null;

      newComm = community.get(root);
      oldComm = community.get(v);

      // Plain get/set is used here, not atomicAdd as in the parallel move step, and the updates
      // rely on visits to one community's entries not overlapping.
      communityDegree.set(oldComm, communityDegree.get(oldComm) + -1 * degree.get(v));
      communityDegree.set(newComm, communityDegree.get(newComm) + degree.get(v));

      community.set(v, newComm);
    }

    @Override
    public void visitRv(int v) throws InterruptedException {}

    @Override
    public boolean checkNavigator(int v, long v_idx0) throws InterruptedException {
      // Accepts v only if it is still its own community, so it has not yet been absorbed, and its
      // weight exactly equals the root's. Worked example: along a path with weights 3, 3, 2
      // starting at the first vertex, the second vertex passes and the third fails on weight.
      return community.get(v) == v && weight.get(v) == weight.get(root);
    }
  }

  /**
   * Parallel body that picks, for each vertex, the in-neighbour community with the highest
   * triangle score and stores the choice in communityAux. The community property is left unchanged
   * here, so every vertex decides against the same snapshot and one vertex's choice cannot change
   * another's score in the same pass.
   */
  private final class DirectedBestCommunity extends ThreadPool.ForEachInt {
    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    NodeProperty communityAux;
    IntegerProperty communityDegree;
    DirectedEdgeTriangles edgeTriangles;
    GmGraph directedGraph;

    NodeProperty community;
    GmGraphWithProperties directedGraphWithProps;
    GmVertexTableWithProperties directedVertexTable;
    GmEdgeTableWithProperties directedEdgeTable;
    GmVertexTableWithProperties vertexTable;

    private DirectedBestCommunity(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName("_foreach129")
    @Override
    public void doSegment(int vertexFrom, int vertexTo) throws InterruptedException {
      int vertex;
      double maxValue;
      int c;
      GmVertexTableWithProperties cVertexTable;
      long edgeEnd;
      long revIdx;
      long edgeR;
      GmEdgeTableWithProperties edgeRTable;
      int i;
      GmVertexTableWithProperties iVertexTable;
      int comm;
      GmVertexTableWithProperties commVertexTable;
      int sumTriangles;
      int sumZ;
      long zEnd;
      long z;

      for (vertex = vertexFrom; vertex < vertexTo; vertex++) {
        c = -1;
        cVertexTable = null;
        // The current community is the default result, so a vertex with no qualifying in-neighbour
        // writes its own community back and DirectedMoveVertices leaves it in place.
        c = community.get(vertex);
        // Starting at negative infinity means the first qualifying in-edge is always accepted,
        // even if its score is zero.
        maxValue = Double.NEGATIVE_INFINITY;

        // The reverse index lists the vertex's in-edges. eRev2Idx turns each reverse position into
        // the forward edge position, which is where the triangle count is stored.
        edgeEnd = directedEdgeTable.rBegin(vertex + 1);
        for (revIdx = directedEdgeTable
            .rBegin(vertex); revIdx < edgeEnd; revIdx += 1L) {
          edgeR = directedEdgeTable.eRev2Idx(revIdx);
          edgeRTable = directedEdgeTable;
          i = -1;
          iVertexTable = null;
          comm = -1;
          commVertexTable = null;

          sumTriangles = 0;
          sumZ = 0;
          sumZ = 0;

          // i is the source of the in-edge, and its community is the candidate for this vertex.
          i = directedEdgeTable.nodeIdxSrc(edgeR);
          iVertexTable = directedVertexTable;
          // Sums the triangle counts over all of i's out-edges, the same total
          // ComputeDirectedCommunityInit computed as s. It is recomputed for every in-edge that
          // reaches i.
          zEnd = directedEdgeTable.begin(i + 1);
          for (z = directedEdgeTable
              .begin(i); z < zEnd; z += 1L) {
            GmEdgeTableWithProperties zEdgeTable = directedEdgeTable;

            sumZ += edgeTriangles.get_G_triangles(z);
          }
          comm = community.get(i);
          sumTriangles = sumZ;

          // An in-neighbour whose out-edges carry no triangles is skipped. Otherwise the score is
          // the in-edge's triangle count times (1 - communityDegree / (2 * numEdges)). Worked
          // example with 10 edges: count 3 and community degree 4 give 3 * 0.8 = 2.4, which beats
          // count 2 in an empty community (2.0). The strict comparison keeps the earlier in-edge
          // on ties.
          if (sumTriangles != 0
              && maxValue < edgeTriangles.get_G_triangles(edgeR)
                  * (1.0 - ((double) communityDegree.get(comm)) / (2L * directedGraph.numEdges()))) {
            maxValue = edgeTriangles.get_G_triangles(edgeR)
                * (1.0 - ((double) communityDegree.get(comm)) / (2L * directedGraph.numEdges()));
            c = comm;
            cVertexTable = directedVertexTable;
          }
        }

        // Written for every vertex on every pass, so communityAux never carries a stale choice
        // from an earlier pass into DirectedMoveVertices.
        communityAux.set(vertex, c);
      }
      Soman_and_narang.checkCancellation(getOrigin());
    }
  }

  /**
   * Parallel body that applies the choices in communityAux. It moves each changed vertex and its
   * degree to the new community and clears the shared stable flag whenever any vertex moves.
   */
  private final class DirectedMoveVertices extends ThreadPool.ForEachInt {
    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    IntegerProperty communityDegree;
    IntegerProperty degree;
    /**
     * Shared across all segments. The procedure sets it to true before each pass, and any segment
     * that moves a vertex sets it to false, so it stays true only if nothing moved.
     */
    GmAtomicBoolean stable;
    NodeProperty community;
    NodeProperty communityAux;
    GmGraph directedGraph;

    GmGraphWithProperties directedGraphWithProps;
    GmVertexTableWithProperties directedVertexTable;
    GmEdgeTableWithProperties directedEdgeTable;
    GmVertexTableWithProperties vertexTable;

    private DirectedMoveVertices(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      // The initial false is replaced before every run, when the procedure copies its own stable
      // value in.
      stable = new GmAtomicBoolean(false);
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName("_foreach132")
    @Override
    public void doSegment(int vertexFrom, int vertexTo) throws InterruptedException {
      int vertex;
      int oldComm;
      GmVertexTableWithProperties oldCommVertexTable;
      int newComm;
      GmVertexTableWithProperties newCommVertexTable;

      for (vertex = vertexFrom; vertex < vertexTo; vertex++) {
        oldComm = -1;
        oldCommVertexTable = null;
        newComm = -1;
        newCommVertexTable = null;

        newComm = communityAux.get(vertex);
        oldComm = community.get(vertex);

        // Vertices whose choice equals their current community touch no shared state, which is
        // what lets a quiet pass leave stable at true.
        if (oldComm != newComm) {
          stable.set(false);
          // atomicAdd is needed because segments run in parallel and several vertices may leave or
          // join the same community at once. The paired subtract and add keep the sum of community
          // degrees equal to the sum of vertex degrees.
          communityDegree.atomicAdd(oldComm, -1 * degree.get(vertex));
          communityDegree.atomicAdd(newComm, degree.get(vertex));
          // Each vertex writes only its own community slot, so this store needs no atomic update.
          community.set(vertex, newComm);
        }
      }
      Soman_and_narang.checkCancellation(getOrigin());
    }
  }

  /**
   * Directed procedure. It counts triangles per out-edge, builds singleton communities, merges
   * equal-weight regions by BFS, then alternates DirectedBestCommunity and DirectedMoveVertices up
   * to max_iterations times. Finally it numbers the communities into the property named by
   * communityIdName and returns how many there are.
   */
  @Procedure
  public long community_detectionDirected0(
      GmGraphWithProperties directedGraphWithProps,
      int max_iterations,
      @Node String communityIdName) throws InterruptedException {
    GmGraph directedGraph = directedGraphWithProps.getGraph();
    GmVertexTableWithProperties directedVertexTable = directedGraphWithProps.getMainVertexTable();
    GmEdgeTableWithProperties directedEdgeTable = directedGraphWithProps.getMainEdgeTable();

    // This check runs before the try block, so a rejected graph throws before any property is
    // added and before cleanup() runs.
    if (!directedGraph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + directedGraph + " is not semi-sorted");
    }

    // cleanup() in the finally block runs whether the body returns or throws, including the
    // invalid-property exception below, after resources were registered with addResource.
    try {
      // The cast fails with ClassCastException if the named property is not a long property.
      LongProperty communityId =
          (LongProperty) directedGraphWithProps.getVertexPropertyByName(communityIdName);

      // The output property must have exactly one slot per vertex, or the final numbering loops
      // would index outside it.
      if (communityId.size() != directedGraph.numVertices()) {
        throw new IllegalArgumentException(
            communityId + " is not a valid " + "node" + " property for " + directedGraph);
      }

      // Scratch properties are registered on the graph under fixed names. The suffix differs
      // between the directed, undirected and multi-table procedures, so their scratch names do not
      // coincide.
      String edgeTrianglesName = "$mergedProperty6$0";
      // One off-heap entry per edge of the main edge table, matching the CSR positions the workers
      // use as indices.
      DirectedEdgeTriangles directedEdgeTriangles = new DirectedEdgeTriangles(directedEdgeTable.numEdges());
      directedGraphWithProps.addEdgePropertyByName(edgeTrianglesName, directedEdgeTriangles);
      // Registering the off-heap store with addResource ties its lifetime to this procedure run.
      addResource(directedEdgeTriangles);

      String degreeName = "$GDegree$2";
      IntegerProperty degree = new IntegerProperty(
          getDataStructureFactory().allocateIntArray(directedVertexTable.numVertices()));
      directedGraphWithProps.addVertexPropertyByName(degreeName, degree);
      addResource(degree);

      // Degrees must exist before ComputeDirectedCommunityInit, which copies them into
      // communityDegree.
      InitDirectedDegrees initDegrees = new InitDirectedDegrees(getRuntimeConfig(), getOrigin());
      initDegrees.directedGraph = directedGraph;
      initDegrees.directedGraphWithProps = directedGraphWithProps;
      initDegrees.directedVertexTable = directedVertexTable;
      initDegrees.directedEdgeTable = directedEdgeTable;
      initDegrees.degree = degree;
      initDegrees.from = 0;
      initDegrees.to = directedVertexTable.numVertices();
      Parallel.foreach(initDegrees);

      String communityName = "$_G_community$2";

      // community holds each vertex's current community; communityAux holds the choice made in a
      // pass before it is applied.
      NodeProperty community = NodeProperty.createProperty(directedGraphWithProps,
          directedVertexTable.numVertices(), getDataStructureFactory());
      directedGraphWithProps.addVertexPropertyByName(communityName, community);
      addResource(community);

      String communityAuxName = "$_G_community_aux$2";

      NodeProperty communityAux = NodeProperty.createProperty(directedGraphWithProps,
          directedVertexTable.numVertices(), getDataStructureFactory());
      directedGraphWithProps.addVertexPropertyByName(communityAuxName, communityAux);
      addResource(communityAux);

      String weightName = "$_G_weight$2";

      // Per-vertex weight, filled with each vertex's largest out-edge triangle count and compared
      // for exact equality in the BFS.
      DoubleProperty weight = new DoubleProperty(
          getDataStructureFactory().allocateDoubleArray(directedVertexTable.numVertices()));
      directedGraphWithProps.addVertexPropertyByName(weightName, weight);
      addResource(weight);

      String communityDegreeName = "$_G_community_degree$2";

      IntegerProperty communityDegree = new IntegerProperty(
          getDataStructureFactory().allocateIntArray(directedVertexTable.numVertices()));
      directedGraphWithProps.addVertexPropertyByName(communityDegreeName, communityDegree);
      addResource(communityDegree);

      int iteration;
      boolean stable;
      long id;

      // init results
      id = 0L;
      stable = false;
      iteration = 0;
      CountDirectedTriangles countTriangles = new CountDirectedTriangles(getRuntimeConfig(), getOrigin());
      countTriangles.directedGraph = directedGraph;
      countTriangles.directedGraphWithProps = directedGraphWithProps;
      countTriangles.directedVertexTable = directedVertexTable;
      countTriangles.directedEdgeTable = directedEdgeTable;
      countTriangles.edgeTriangles = directedEdgeTriangles;
      countTriangles.from = 0;
      countTriangles.to = directedVertexTable.numVertices();
      // Triangle counting must finish before the weight reset and the initialisation, since both
      // later passes read the counts it writes.
      Parallel.foreach(countTriangles);

      ResetDirectedEdgeWeights resetWeights = new ResetDirectedEdgeWeights(getRuntimeConfig(), getOrigin());
      resetWeights.directedGraph = directedGraph;
      resetWeights.directedGraphWithProps = directedGraphWithProps;
      resetWeights.directedVertexTable = directedVertexTable;
      resetWeights.directedEdgeTable = directedEdgeTable;
      resetWeights.edgeTriangles = directedEdgeTriangles;
      resetWeights.from = 0L;
      resetWeights.to = directedEdgeTable.numEdges();
      // Zeroes every edge weight, so vertices whose triangle total is zero end with 0.0 weights
      // after the next pass skips them.
      Parallel.foreach(resetWeights);

      ComputeDirectedCommunityInit computeInit =
          new ComputeDirectedCommunityInit(getRuntimeConfig(), getOrigin());
      computeInit.directedGraph = directedGraph;
      computeInit.directedGraphWithProps = directedGraphWithProps;
      computeInit.directedVertexTable = directedVertexTable;
      computeInit.directedEdgeTable = directedEdgeTable;
      computeInit.edgeTriangles = directedEdgeTriangles;
      computeInit.communityAux = communityAux;
      computeInit.community = community;
      computeInit.weight = weight;
      computeInit.degree = degree;
      computeInit.communityDegree = communityDegree;
      computeInit.from = 0;
      computeInit.to = directedVertexTable.numVertices();
      // After this pass every vertex is a singleton community with its weight and community degree
      // set, which is the state the BFS below requires.
      Parallel.foreach(computeInit);

      DirectedCommunityBfs bfs =
          new DirectedCommunityBfs(directedGraph, getDataStructureFactory(), getRuntimeConfig(),
              getOrigin());
      // The BFS is registered as a resource in addition to the explicit close() after the root
      // loop.
      addResource(bfs);

      int bound76 = directedVertexTable.numVertices();
      GmVertexTableWithProperties rootVertexTable = directedVertexTable;
      // Roots are taken in index order, and a vertex absorbed by an earlier root is no longer its
      // own community, so it is skipped as a root. Worked example: if root 0 absorbs vertex 4, the
      // loop does not start a search at 4.
      for (int root = 0; root < bound76; root++) {
        if (community.get(root) == root) {
          bfs.weight = weight;
          bfs.root = root;
          bfs.rootVertexTable = rootVertexTable;
          bfs.community = community;
          bfs.degree = degree;
          bfs.communityDegree = communityDegree;
          // All fields are assigned before prepare(root), so the visit and navigation callbacks
          // see the current root and properties.
          bfs.prepare(root);
          bfs.doBfsForward();
        }
      }

      bfs.close();
      // Both workers are created once and reused for every iteration; their fields are reassigned
      // at the start of each pass.
      DirectedBestCommunity bestComm = new DirectedBestCommunity(getRuntimeConfig(), getOrigin());
      DirectedMoveVertices moveVertices = new DirectedMoveVertices(getRuntimeConfig(), getOrigin());
      // Stops when a whole pass moves no vertex or after max_iterations passes. With
      // max_iterations of zero or less, no pass runs and the BFS communities are the result.
      while (!stable && iteration < max_iterations) {
        iteration++;

        // A pass is assumed stable until DirectedMoveVertices reports a move.
        stable = true;

        bestComm.community = community;
        bestComm.directedGraph = directedGraph;
        bestComm.directedGraphWithProps = directedGraphWithProps;
        bestComm.directedVertexTable = directedVertexTable;
        bestComm.directedEdgeTable = directedEdgeTable;
        bestComm.edgeTriangles = directedEdgeTriangles;
        bestComm.communityDegree = communityDegree;
        bestComm.communityAux = communityAux;
        bestComm.from = 0;
        bestComm.to = directedVertexTable.numVertices();
        // All choices are computed before any vertex moves; running the move step first would
        // apply the previous pass's choices.
        Parallel.foreach(bestComm);

        moveVertices.directedGraph = directedGraph;
        moveVertices.directedGraphWithProps = directedGraphWithProps;
        moveVertices.directedVertexTable = directedVertexTable;
        moveVertices.directedEdgeTable = directedEdgeTable;
        moveVertices.communityAux = communityAux;
        moveVertices.community = community;
        // Copies the true assumption into the shared atomic flag so this pass starts from stable.
        moveVertices.stable.set(stable);
        moveVertices.degree = degree;
        moveVertices.communityDegree = communityDegree;
        moveVertices.from = 0;
        moveVertices.to = directedVertexTable.numVertices();
        Parallel.foreach(moveVertices);

        // Reads back whether any segment moved a vertex during this pass.
        stable = moveVertices.stable.get();
        // Cancellation is also checked between iterations, not only inside worker segments.
        checkCancellation(getOrigin());
      }

      int bound75 = directedVertexTable.numVertices();
      GmVertexTableWithProperties x2VertexTable = directedVertexTable;
      // Each vertex that is still its own community gets the next dense id, in index order. Worked
      // example: if only vertices 2 and 7 represent themselves, they get ids 0 and 1 and id ends
      // at 2.
      for (int vertex2 = 0; vertex2 < bound75; vertex2++) {
        if (community.get(vertex2) == vertex2) {
          communityId.set(vertex2, id);
          id++;
        }
      }

      int bound74 = directedVertexTable.numVertices();
      GmVertexTableWithProperties x3VertexTable = directedVertexTable;
      // Every vertex copies the id of its community's representative, so this loop must follow the
      // numbering loop above.
      for (int vertex3 = 0; vertex3 < bound74; vertex3++) {
        int commOfVertex;
        GmVertexTableWithProperties commOfVertexTable;

        commOfVertex = -1;
        commOfVertexTable = null;

        commOfVertex = community.get(vertex3);

        communityId.set(vertex3, communityId.get(commOfVertex));
      }
      // The number of ids assigned, which equals the number of vertices that are their own
      // community.
      return id;
    } finally {
      cleanup();
    }
  }

  // Off-heap per-edge storage holding the edge weight followed by the triangle count
  private static final class UndirectedEdgeTriangles extends App.AbstractMergedProperty
      implements MemoryResource {

    /**
     * Same layout and absolute addressing as DirectedEdgeTriangles: one 16-byte entry holding a
     * weight and a triangle count per edge.
     */
    private static final Unsafe UNSAFE;

    private static final long ENTRY_SIZE;
    private static final long _G_edge_weightOffset;
    private static final long _G_trianglesOffset;

    static {
      UNSAFE = UnsafeUtils.getUnsafe();

      _G_edge_weightOffset = 0L;
      _G_trianglesOffset = _G_edge_weightOffset + UnsafeUtils.SIZE_OF_Double;

      // Same entry size as the directed store: 4 + (8 + 4) = 16 bytes with an 8-byte double and a
      // 4-byte int.
      long entrySize = UnsafeUtils.SIZE_OF_Int + (UnsafeUtils.SIZE_OF_Double + 4L * UnsafeUtils.SIZE_OF_Byte);
      ENTRY_SIZE = entrySize;
    }

    /**
     * Allocates one entry per edge and writes nothing. The counting and reset passes fill every
     * slot before it is read.
     */
    private UndirectedEdgeTriangles(long size) {
      baseAddress = UnsafeUtils.allocateMemory(size * ENTRY_SIZE, false);
      this.size = size;
    }

    @Override
    public void close() {
      // Frees once; later calls find allocated false and return.
      if (allocated) {
        UnsafeUtils.freeMemory(baseAddress, size * ENTRY_SIZE);
        allocated = false;
      }
    }

    private final long baseAddress;
    private final long size;
    private boolean allocated = true;

    /**
     * Indices here are edge ids from the graph's edge-id getter, not raw CSR positions, which is
     * how every undirected worker addresses this store.
     */
    private long get_G_edge_weightAddress(long index) {
      return baseAddress + index * ENTRY_SIZE + _G_edge_weightOffset;
    }

    private double get_G_edge_weight(long index) {
      return UNSAFE.getDouble(null, get_G_edge_weightAddress(index));
    }

    private void set_G_edge_weight(long index, double value) {
      UNSAFE.putDouble(null, get_G_edge_weightAddress(index), value);
    }

    /**
     * Example: edge id 3 maps to baseAddress + 3 * 16 + 8 = baseAddress + 56.
     */
    private long get_G_trianglesAddress(long index) {
      return baseAddress + index * ENTRY_SIZE + _G_trianglesOffset;
    }

    private int get_G_triangles(long index) {
      return UNSAFE.getInt(null, get_G_trianglesAddress(index));
    }

    private void set_G_triangles(long index, int value) {
      UNSAFE.putInt(null, get_G_trianglesAddress(index), value);
    }
  }

  /**
   * Parallel body storing each vertex's outDegree from the main undirected vertex table. The
   * result seeds communityDegree and is the amount moved between communities.
   */
  private final class InitUndirectedDegrees extends ThreadPool.ForEachInt {
    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    IntegerProperty degree;

    UndirectedGmGraph undirectedGraph;
    GmGraphWithProperties undirectedGraphWithProps;
    GmVertexTableWithProperties undirectedVertexTable;
    GmEdgeTableWithProperties undirectedEdgeTable;
    GmVertexTableWithProperties iterVertexTable;

    private InitUndirectedDegrees(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName("_foreach135")
    @Override
    public void doSegment(int iterFrom, int iterTo) throws InterruptedException {
      int iter;

      for (iter = iterFrom; iter < iterTo; iter++) {
        degree.set(iter, (int) undirectedVertexTable.outDegree(iter));
      }
      Soman_and_narang.checkCancellation(getOrigin());
    }
  }

  /**
   * Parallel body over vertices that counts common neighbours for each adjacency entry and stores
   * the count under that entry's edge id.
   */
  private final class CountUndirectedTriangles extends ThreadPool.ForEachInt {
    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    UndirectedEdgeTriangles edgeTriangles;

    UndirectedGmGraph undirectedGraph;
    GmGraphWithProperties undirectedGraphWithProps;
    GmVertexTableWithProperties undirectedVertexTable;
    GmEdgeTableWithProperties undirectedEdgeTable;
    GmVertexTableWithProperties vertexTable;

    private CountUndirectedTriangles(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName("_foreach136")
    @Override
    public void doSegment(int vertexFrom, int vertexTo) throws InterruptedException {
      int vertex;
      long edgeEnd;
      long edge;

      for (vertex = vertexFrom; vertex < vertexTo; vertex++) {
        // Out-adjacency range of the vertex in CSR order: begin(vertex) up to begin(vertex + 1).
        edgeEnd = undirectedEdgeTable.begin(vertex + 1);
        for (edge = undirectedEdgeTable.begin(vertex); edge < edgeEnd; edge += 1L) {
          GmEdgeTableWithProperties edgeTable = undirectedEdgeTable;
          int src = -1;
          GmVertexTableWithProperties srcVertexTable = null;
          int dest = -1;
          GmVertexTableWithProperties destVertexTable = null;
          int numTriangles = 0;

          numTriangles = 0;

          dest = undirectedEdgeTable.nodeIdx(edge);
          destVertexTable = undirectedVertexTable;
          src = vertex;
          srcVertexTable = undirectedVertexTable;

          // every common neighbour of src and dest closes a triangle with this edge
          UndirectedCniContext srcDestContext =
              new UndirectedCniContext(Soman_and_narang.this.getPrintHelper());
          SimpleCommonNeighborIterator cniIterator =
              new SimpleCommonNeighborIterator(undirectedGraph, srcDestContext, getRuntimeConfig());

          // assign context variables
          srcDestContext.dest = dest;
          srcDestContext.destVertexTable = destVertexTable;
          srcDestContext.undirectedGraph = undirectedGraph;
          srcDestContext.undirectedGraphWithProps = undirectedGraphWithProps;
          srcDestContext.undirectedVertexTable = undirectedVertexTable;
          srcDestContext.undirectedEdgeTable = undirectedEdgeTable;
          srcDestContext.src = src;
          srcDestContext.srcVertexTable = srcVertexTable;
          // The zero copied in matches the context's initial counter, so the value read back is
          // this entry's count alone.
          srcDestContext.numTriangles = numTriangles;

          // start the search
          cniIterator.setSourceAndDestination(src, dest);
          // The count is read back as soon as startSearch returns.
          cniIterator.startSearch();

          numTriangles = srcDestContext.numTriangles;

          // Unlike the directed store, this one is indexed by edge id, so the CSR position is
          // translated through getEdgeIdGetter before writing. Every reader below does the same
          // translation.
          edgeTriangles.set_G_triangles(
              undirectedGraph.getEdgeIdGetter().getEdgeId(edge), numTriangles);
        }
      }
      Soman_and_narang.checkCancellation(getOrigin());
    }
  }

  /**
   * Counting callback for the undirected search: each nextFull call adds one common neighbour, and
   * next is ignored.
   */
  final private class UndirectedCniContext extends AbstractCommonNeighborContext {
    int numTriangles;
    int src;
    GmVertexTableWithProperties srcVertexTable;
    UndirectedGmGraph undirectedGraph;
    int dest;
    GmVertexTableWithProperties destVertexTable;
    GmGraphWithProperties undirectedGraphWithProps;
    GmVertexTableWithProperties undirectedVertexTable;
    GmEdgeTableWithProperties undirectedEdgeTable;

    private UndirectedCniContext(PrintHelper __printHelper) {
      super(__printHelper);
      this.numTriangles = 0;
    }

    public void next(int ignored) {}

    public void nextFull(int v, long vIdx, long toEdge) {
      numTriangles++;
    }
  }

  /**
   * Parallel body that zeroes the weight of every index 0 up to numEdges, the same index range the
   * edge-id-keyed store was sized for.
   */
  private final class ResetUndirectedEdgeWeights extends ThreadPool.ForEachLong {
    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    UndirectedEdgeTriangles edgeTriangles;

    UndirectedGmGraph undirectedGraph;
    GmGraphWithProperties undirectedGraphWithProps;
    GmVertexTableWithProperties undirectedVertexTable;
    GmEdgeTableWithProperties undirectedEdgeTable;
    GmEdgeTableWithProperties weightEdgeTable;

    private ResetUndirectedEdgeWeights(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName("_foreach139")
    @Override
    public void doSegment(long weightFrom, long weightTo) throws InterruptedException {
      long weight;

      for (weight = weightFrom; weight < weightTo; weight += 1L) {
        edgeTriangles.set_G_edge_weight(weight, 0.0);
      }
      Soman_and_narang.checkCancellation(getOrigin());
    }
  }

  /**
   * Undirected counterpart of the initialisation pass. It reads and writes edge data through edge
   * ids and otherwise follows the same three passes: sum, normalise, maximum.
   */
  private final class ComputeUndirectedCommunityInit extends ThreadPool.ForEachInt {
    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    IntegerProperty communityDegree;
    IntegerProperty degree;
    DoubleProperty weight;
    NodeProperty community;
    NodeProperty communityAux;
    UndirectedEdgeTriangles edgeTriangles;

    UndirectedGmGraph undirectedGraph;
    GmGraphWithProperties undirectedGraphWithProps;
    GmVertexTableWithProperties undirectedVertexTable;
    GmEdgeTableWithProperties undirectedEdgeTable;
    GmVertexTableWithProperties mergedVertexTable;

    private ComputeUndirectedCommunityInit(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName("_foreach140")
    @Override
    public void doSegment(int mergedFrom, int mergedTo) throws InterruptedException {
      int mergedVertex;
      int s;
      int sumOut;
      long edgeEnd;
      long outEdge;
      long edgeEnd1;
      long edgeW;
      int maxE;
      long edgeEnd2;
      long edgeM;

      for (mergedVertex = mergedFrom; mergedVertex < mergedTo; mergedVertex++) {
        s = 0;
        sumOut = 0;

        sumOut = 0;
        edgeEnd = undirectedEdgeTable.begin(mergedVertex + 1);
        for (outEdge = undirectedEdgeTable
            .begin(mergedVertex); outEdge < edgeEnd; outEdge += 1L) {
          GmEdgeTableWithProperties outEdgeTable = undirectedEdgeTable;

          // The edge id is looked up for each CSR position, so the sum reads the same slots that
          // CountUndirectedTriangles wrote.
          sumOut +=
              edgeTriangles.get_G_triangles(
                  undirectedGraph.getEdgeIdGetter().getEdgeId(outEdge));
        }
        s = sumOut;

        // A zero total leaves this vertex's edge weights at the 0.0 written by
        // ResetUndirectedEdgeWeights.
        if (s != 0) {
          edgeEnd1 = undirectedEdgeTable.begin(mergedVertex + 1);
          for (edgeW = undirectedEdgeTable
              .begin(mergedVertex); edgeW < edgeEnd1; edgeW += 1L) {
            GmEdgeTableWithProperties edgeWTable = undirectedEdgeTable;

            // Each weight becomes that entry's share of the vertex total. Example: counts 1 and 3
            // give s = 4 and weights 0.25 and 0.75.
            edgeTriangles.set_G_edge_weight(
                undirectedGraph.getEdgeIdGetter().getEdgeId(edgeW),
                (double) edgeTriangles.get_G_triangles(
                    undirectedGraph.getEdgeIdGetter().getEdgeId(edgeW)) / s);
          }
        }

        maxE = 0;

        // A vertex with no adjacency entries keeps Integer.MIN_VALUE, so its weight only equals
        // that of other such vertices.
        maxE = Integer.MIN_VALUE;
        edgeEnd2 = undirectedEdgeTable.begin(mergedVertex + 1);
        for (edgeM = undirectedEdgeTable
            .begin(mergedVertex); edgeM < edgeEnd2; edgeM += 1L) {
          GmEdgeTableWithProperties edgeMTable = undirectedEdgeTable;

          maxE = Math.max(maxE, edgeTriangles.get_G_triangles(
              undirectedGraph.getEdgeIdGetter().getEdgeId(edgeM)));
        }

        // Singleton start: the vertex is its own community, and its community degree equals its
        // own degree.
        communityAux.set(mergedVertex, mergedVertex);
        community.set(mergedVertex, mergedVertex);
        weight.set(mergedVertex, maxE);
        communityDegree.set(mergedVertex, degree.get(mergedVertex));
      }
      Soman_and_narang.checkCancellation(getOrigin());
    }
  }

  /**
   * Undirected counterpart of the merging BFS. From a singleton root, it absorbs reachable
   * singleton vertices whose weight equals the root's and moves their degrees into the root's
   * community.
   */
  final private class UndirectedCommunityBfs extends Bfs {
    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    IntegerProperty communityDegree;
    IntegerProperty degree;
    NodeProperty community;
    int root;
    GmVertexTableWithProperties rootVertexTable;

    DoubleProperty weight;

    private UndirectedCommunityBfs(GmGraph g, DataStructureFactory __structureFactory,
        RuntimeConfig __runtimeConfig, TaskContext __origin) {
      super(g, false, false, false, false, __structureFactory, __runtimeConfig);
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    /**
     * Moves v's degree from its old community to the root's community and reassigns v. The two
     * updates cancel when v is the root.
     */
    @Override
    public void visitFw(int v) throws InterruptedException {
      int oldComm = -1;
      GmVertexTableWithProperties oldCommVertexTable = null;
      int newComm = -1;
      GmVertexTableWithProperties newCommVertexTable = null;

      newComm = community.get(root);
      oldComm = community.get(v);

      communityDegree.set(oldComm, communityDegree.get(oldComm) + -1 * degree.get(v));
      communityDegree.set(newComm, communityDegree.get(newComm) + degree.get(v));

      community.set(v, newComm);
    }

    @Override
    public void visitRv(int v) throws InterruptedException {}

    @Override
    public boolean checkNavigator(int v, long v_idx0) throws InterruptedException {
      // Only unabsorbed vertices with exactly the root's weight are accepted.
      return community.get(v) == v && weight.get(v) == weight.get(root);
    }
  }

  /**
   * Undirected counterpart of the choice pass. It scores each in-neighbour's community by triangle
   * count and community degree and writes the winner to communityAux without touching community.
   */
  private final class UndirectedBestCommunity extends ThreadPool.ForEachInt {
    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    NodeProperty communityAux;
    IntegerProperty communityDegree;
    UndirectedEdgeTriangles edgeTriangles;
    UndirectedGmGraph undirectedGraph;

    NodeProperty community;
    GmGraphWithProperties undirectedGraphWithProps;
    GmVertexTableWithProperties undirectedVertexTable;
    GmEdgeTableWithProperties undirectedEdgeTable;
    GmVertexTableWithProperties vertexTable;

    private UndirectedBestCommunity(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName("_foreach145")
    @Override
    public void doSegment(int vertexFrom, int vertexTo) throws InterruptedException {
      int vertex;
      double maxValue;
      int c;
      GmVertexTableWithProperties cVertexTable;
      long edgeEnd;
      long revIdx;
      long edgeR;
      GmEdgeTableWithProperties edgeRTable;
      int i;
      GmVertexTableWithProperties iVertexTable;
      int comm;
      GmVertexTableWithProperties commVertexTable;
      int sumTriangles;
      int sumZ;
      long zEnd;
      long z;

      for (vertex = vertexFrom; vertex < vertexTo; vertex++) {
        c = -1;
        cVertexTable = null;
        c = community.get(vertex);
        maxValue = Double.NEGATIVE_INFINITY;

        // The reverse range lists the entries that point at this vertex; eRev2Idx maps each one to
        // its forward CSR position before the edge id is looked up.
        edgeEnd = undirectedEdgeTable.rBegin(vertex + 1);
        for (revIdx = undirectedEdgeTable
            .rBegin(vertex); revIdx < edgeEnd; revIdx += 1L) {
          edgeR = undirectedEdgeTable.eRev2Idx(revIdx);
          edgeRTable = undirectedEdgeTable;
          i = -1;
          iVertexTable = null;
          comm = -1;
          commVertexTable = null;

          sumTriangles = 0;
          sumZ = 0;
          sumZ = 0;

          // The neighbour whose community is the candidate, and whose own adjacency triangle total
          // decides whether it qualifies.
          i = undirectedEdgeTable.nodeIdxSrc(edgeR);
          iVertexTable = undirectedVertexTable;
          zEnd = undirectedEdgeTable.begin(i + 1);
          for (z = undirectedEdgeTable
              .begin(i); z < zEnd; z += 1L) {
            GmEdgeTableWithProperties zEdgeTable = undirectedEdgeTable;

            // Sums the neighbour's triangle counts through edge ids; the candidate is skipped when
            // this total is zero.
            sumZ += edgeTriangles.get_G_triangles(
                undirectedGraph.getEdgeIdGetter().getEdgeId(z));
          }
          comm = community.get(i);
          sumTriangles = sumZ;

          // Score is count times (1 - communityDegree / (2 * numEdges)), using this graph's
          // numEdges. Example: with 5 edges, count 2 and community degree 5 give 2 * 0.5 = 1.0. A
          // strict comparison keeps the earliest best candidate.
          if (sumTriangles != 0
              && maxValue < edgeTriangles.get_G_triangles(
                  undirectedGraph.getEdgeIdGetter().getEdgeId(edgeR))
                  * (1.0 - ((double) communityDegree.get(comm)) / (2L * undirectedGraph.numEdges()))) {
            maxValue =
                edgeTriangles.get_G_triangles(undirectedGraph.getEdgeIdGetter().getEdgeId(edgeR))
                    * (1.0 - ((double) communityDegree.get(comm)) / (2L * undirectedGraph.numEdges()));
            c = comm;
            cVertexTable = undirectedVertexTable;
          }
        }

        // Every vertex writes a choice; with no qualifying neighbour it writes back its current
        // community.
        communityAux.set(vertex, c);
      }
      Soman_and_narang.checkCancellation(getOrigin());
    }
  }

  /**
   * Undirected move step. It applies communityAux, shifts degrees with atomic adds, and clears the
   * shared flag when any vertex moves.
   */
  private final class UndirectedMoveVertices extends ThreadPool.ForEachInt {
    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    IntegerProperty communityDegree;
    IntegerProperty degree;
    GmAtomicBoolean stable;
    NodeProperty community;
    NodeProperty communityAux;
    UndirectedGmGraph undirectedGraph;

    GmGraphWithProperties undirectedGraphWithProps;
    GmVertexTableWithProperties undirectedVertexTable;
    GmEdgeTableWithProperties undirectedEdgeTable;
    GmVertexTableWithProperties vertexTable;

    private UndirectedMoveVertices(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      stable = new GmAtomicBoolean(false);
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName("_foreach148")
    @Override
    public void doSegment(int vertexFrom, int vertexTo) throws InterruptedException {
      int vertex;
      int oldComm;
      GmVertexTableWithProperties oldCommVertexTable;
      int newComm;
      GmVertexTableWithProperties newCommVertexTable;

      for (vertex = vertexFrom; vertex < vertexTo; vertex++) {
        oldComm = -1;
        oldCommVertexTable = null;
        newComm = -1;
        newCommVertexTable = null;

        newComm = communityAux.get(vertex);
        oldComm = community.get(vertex);

        if (oldComm != newComm) {
          stable.set(false);
          // Atomic because parallel segments may update the same community's degree at once.
          communityDegree.atomicAdd(oldComm, -1 * degree.get(vertex));
          communityDegree.atomicAdd(newComm, degree.get(vertex));
          community.set(vertex, newComm);
        }
      }
      Soman_and_narang.checkCancellation(getOrigin());
    }
  }

  /**
   * Undirected procedure. It follows the same phase order as the directed one, but every
   * edge-keyed read and write goes through the graph's edge-id getter, and the graph is cast to
   * UndirectedGmGraph.
   */
  @Procedure
  public long community_detectionUndirected0(
      GmGraphWithProperties undirectedGraphWithProps,
      int max_iterations,
      @Node String communityIdName) throws InterruptedException {
    // The cast assumes community_detection routed here only after its instanceof check; any other
    // graph fails with ClassCastException.
    UndirectedGmGraph undirectedGraph =
        (UndirectedGmGraph) undirectedGraphWithProps.getGraph();
    GmVertexTableWithProperties undirectedVertexTable = undirectedGraphWithProps.getMainVertexTable();
    GmEdgeTableWithProperties undirectedEdgeTable = undirectedGraphWithProps.getMainEdgeTable();

    // Rejected before the try block, so no scratch property is added and cleanup() does not run.
    if (!undirectedGraph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + undirectedGraph + " is not semi-sorted");
    }

    try {
      LongProperty communityId =
          (LongProperty) undirectedGraphWithProps.getVertexPropertyByName(communityIdName);

      // The output property needs one slot per vertex for the numbering loops.
      if (communityId.size() != undirectedGraph.numVertices()) {
        throw new IllegalArgumentException(
            communityId + " is not a valid " + "node" + " property for " + undirectedGraph);
      }

      // The store is sized by the main edge table's edge count and indexed by edge id.
      String edgeTrianglesName = "$mergedProperty7$0";
      UndirectedEdgeTriangles undirectedEdgeTriangles =
          new UndirectedEdgeTriangles(undirectedEdgeTable.numEdges());
      undirectedGraphWithProps.addEdgePropertyByName(edgeTrianglesName, undirectedEdgeTriangles);
      addResource(undirectedEdgeTriangles);

      String degreeName = "$GDegree$1";
      IntegerProperty degree = new IntegerProperty(
          getDataStructureFactory().allocateIntArray(undirectedVertexTable.numVertices()));
      undirectedGraphWithProps.addVertexPropertyByName(degreeName, degree);
      addResource(degree);

      InitUndirectedDegrees initDegrees =
          new InitUndirectedDegrees(getRuntimeConfig(), getOrigin());
      initDegrees.undirectedGraph = undirectedGraph;
      initDegrees.undirectedGraphWithProps = undirectedGraphWithProps;
      initDegrees.undirectedVertexTable = undirectedVertexTable;
      initDegrees.undirectedEdgeTable = undirectedEdgeTable;
      initDegrees.degree = degree;
      initDegrees.from = 0;
      initDegrees.to = undirectedVertexTable.numVertices();
      // Degrees come first because the initialisation pass copies them into communityDegree.
      Parallel.foreach(initDegrees);

      String communityName = "$_G_community$1";

      NodeProperty community = NodeProperty.createProperty(undirectedGraphWithProps,
          undirectedVertexTable.numVertices(), getDataStructureFactory());
      undirectedGraphWithProps.addVertexPropertyByName(communityName, community);
      addResource(community);

      String communityAuxName = "$_G_community_aux$1";

      NodeProperty communityAux = NodeProperty.createProperty(undirectedGraphWithProps,
          undirectedVertexTable.numVertices(), getDataStructureFactory());
      undirectedGraphWithProps.addVertexPropertyByName(communityAuxName, communityAux);
      addResource(communityAux);

      String weightName = "$_G_weight$1";

      DoubleProperty weight = new DoubleProperty(
          getDataStructureFactory().allocateDoubleArray(undirectedVertexTable.numVertices()));
      undirectedGraphWithProps.addVertexPropertyByName(weightName, weight);
      addResource(weight);

      String communityDegreeName = "$_G_community_degree$1";

      IntegerProperty communityDegree = new IntegerProperty(
          getDataStructureFactory().allocateIntArray(undirectedVertexTable.numVertices()));
      undirectedGraphWithProps.addVertexPropertyByName(communityDegreeName, communityDegree);
      addResource(communityDegree);

      int iteration;
      boolean stable;
      long id;

      // init results
      id = 0L;
      stable = false;
      iteration = 0;
      CountUndirectedTriangles countTriangles =
          new CountUndirectedTriangles(getRuntimeConfig(), getOrigin());
      countTriangles.undirectedGraph = undirectedGraph;
      countTriangles.undirectedGraphWithProps = undirectedGraphWithProps;
      countTriangles.undirectedVertexTable = undirectedVertexTable;
      countTriangles.undirectedEdgeTable = undirectedEdgeTable;
      countTriangles.edgeTriangles = undirectedEdgeTriangles;
      countTriangles.from = 0;
      countTriangles.to = undirectedVertexTable.numVertices();
      // Counting precedes the reset and the initialisation, both of which read the stored counts.
      Parallel.foreach(countTriangles);

      ResetUndirectedEdgeWeights resetWeights =
          new ResetUndirectedEdgeWeights(getRuntimeConfig(), getOrigin());
      resetWeights.undirectedGraph = undirectedGraph;
      resetWeights.undirectedGraphWithProps = undirectedGraphWithProps;
      resetWeights.undirectedVertexTable = undirectedVertexTable;
      resetWeights.undirectedEdgeTable = undirectedEdgeTable;
      resetWeights.edgeTriangles = undirectedEdgeTriangles;
      resetWeights.from = 0L;
      resetWeights.to = undirectedEdgeTable.numEdges();
      // Weights are zeroed before initialisation, which writes weights only where the triangle
      // total is non-zero.
      Parallel.foreach(resetWeights);

      ComputeUndirectedCommunityInit computeInit =
          new ComputeUndirectedCommunityInit(getRuntimeConfig(), getOrigin());
      computeInit.undirectedGraph = undirectedGraph;
      computeInit.undirectedGraphWithProps = undirectedGraphWithProps;
      computeInit.undirectedVertexTable = undirectedVertexTable;
      computeInit.undirectedEdgeTable = undirectedEdgeTable;
      computeInit.edgeTriangles = undirectedEdgeTriangles;
      computeInit.communityAux = communityAux;
      computeInit.community = community;
      computeInit.weight = weight;
      computeInit.degree = degree;
      computeInit.communityDegree = communityDegree;
      computeInit.from = 0;
      computeInit.to = undirectedVertexTable.numVertices();
      Parallel.foreach(computeInit);

      UndirectedCommunityBfs bfs =
          new UndirectedCommunityBfs(undirectedGraph, getDataStructureFactory(), getRuntimeConfig(),
              getOrigin());
      addResource(bfs);

      int bound67 = undirectedVertexTable.numVertices();
      GmVertexTableWithProperties rootVertexTable = undirectedVertexTable;
      // Singleton roots are taken in index order; a vertex absorbed by an earlier search is
      // skipped as a root.
      for (int root = 0; root < bound67; root++) {
        if (community.get(root) == root) {
          bfs.weight = weight;
          bfs.root = root;
          bfs.rootVertexTable = rootVertexTable;
          bfs.community = community;
          bfs.degree = degree;
          bfs.communityDegree = communityDegree;
          bfs.prepare(root);
          bfs.doBfsForward();
        }
      }

      bfs.close();
      UndirectedBestCommunity bestComm = new UndirectedBestCommunity(getRuntimeConfig(), getOrigin());
      UndirectedMoveVertices moveVertices =
          new UndirectedMoveVertices(getRuntimeConfig(), getOrigin());
      // Refinement stops when a pass moves nothing or the iteration cap is reached; a cap of zero
      // or less skips it.
      while (!stable && iteration < max_iterations) {
        iteration++;

        stable = true;

        bestComm.community = community;
        bestComm.undirectedGraph = undirectedGraph;
        bestComm.undirectedGraphWithProps = undirectedGraphWithProps;
        bestComm.undirectedVertexTable = undirectedVertexTable;
        bestComm.undirectedEdgeTable = undirectedEdgeTable;
        bestComm.edgeTriangles = undirectedEdgeTriangles;
        bestComm.communityDegree = communityDegree;
        bestComm.communityAux = communityAux;
        bestComm.from = 0;
        bestComm.to = undirectedVertexTable.numVertices();
        // Choices for all vertices are computed before any move is applied in this pass.
        Parallel.foreach(bestComm);

        moveVertices.undirectedGraph = undirectedGraph;
        moveVertices.undirectedGraphWithProps = undirectedGraphWithProps;
        moveVertices.undirectedVertexTable = undirectedVertexTable;
        moveVertices.undirectedEdgeTable = undirectedEdgeTable;
        moveVertices.communityAux = communityAux;
        moveVertices.community = community;
        // The flag starts each pass at true, and any move in the parallel step clears it.
        moveVertices.stable.set(stable);
        moveVertices.degree = degree;
        moveVertices.communityDegree = communityDegree;
        moveVertices.from = 0;
        moveVertices.to = undirectedVertexTable.numVertices();
        Parallel.foreach(moveVertices);

        stable = moveVertices.stable.get();
        checkCancellation(getOrigin());
      }

      int bound66 = undirectedVertexTable.numVertices();
      GmVertexTableWithProperties x2VertexTable = undirectedVertexTable;
      // Representatives get dense ids 0, 1, 2 and so on in index order; id ends as the community
      // count.
      for (int vertex2 = 0; vertex2 < bound66; vertex2++) {
        if (community.get(vertex2) == vertex2) {
          communityId.set(vertex2, id);
          id++;
        }
      }

      int bound65 = undirectedVertexTable.numVertices();
      GmVertexTableWithProperties x3VertexTable = undirectedVertexTable;
      // Members copy their representative's id, which requires the numbering loop to have
      // finished.
      for (int vertex3 = 0; vertex3 < bound65; vertex3++) {
        int commOfVertex;
        GmVertexTableWithProperties commOfVertexTable;

        commOfVertex = -1;
        commOfVertexTable = null;

        commOfVertex = community.get(vertex3);

        communityId.set(vertex3, communityId.get(commOfVertex));
      }
      return id;
    } finally {
      cleanup();
    }
  }

  /**
   * Per-table parallel body: the procedure runs it once per vertex table, and each run writes that
   * table's own degree property, found by name, with the vertex's out-degree.
   */
  private final class InitHeteroDegrees extends ThreadPool.ForEachInt {
    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    /**
     * Name under which every vertex table holds its degree property; the lookup happens inside the
     * table being processed.
     */
    String degreeName;

    GmGraph heteroGraph;
    GmGraphWithProperties heteroGraphWithProps;
    GmVertexTableWithProperties iterVertexTable;
    GmSetProperty<String> iterLabels;

    private InitHeteroDegrees(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName("_foreach151")
    @Override
    public void doSegment(int iterFrom, int iterTo) throws InterruptedException {
      int iter;
      IntegerProperty iterDegree;

      iterDegree = (IntegerProperty) iterVertexTable.getPropertyByName(degreeName);
      // Indices in this loop are local to iterVertexTable, so the same index in different tables
      // refers to different vertices.
      for (iter = iterFrom; iter < iterTo; iter++) {
        ((IntegerProperty) iterVertexTable.getPropertyByName(degreeName)).set(iter,
            (int) iterVertexTable.outDegree(iter));
      }
      Soman_and_narang.checkCancellation(getOrigin());
    }
  }

  /**
   * Per-table triangle counter for multi-table graphs. For each vertex of n0VertexTable and each
   * of its out-edges in every edge table where that table is the source, it stores a count in that
   * edge table's triangle property.
   */
  private final class CountHeteroTriangles extends ThreadPool.ForEachInt {
    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    /**
     * Name of the per-edge-table int property that receives the counts.
     */
    String triangleName;

    GmGraph heteroGraph;
    GmGraphWithProperties heteroGraphWithProps;
    GmVertexTableWithProperties n0VertexTable;
    GmSetProperty<String> n0Labels;

    private CountHeteroTriangles(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName("_foreach152")
    @Override
    public void doSegment(int vertexFrom, int vertexTo) throws InterruptedException {
      int vertex;
      long edgeEnd;
      long edge;

      for (vertex = vertexFrom; vertex < vertexTo; vertex++) {
        // A vertex can have out-edges in several edge tables; each table has its own begin array
        // and its own triangle property.
        for (GmEdgeTableWithProperties edgeTable : n0VertexTable.getEdgeTablesWhereSource()) {
          LongArray edgeBegin = edgeTable.getBegin();
          GmStringProperty edgeLabels = ((GmStringProperty) edgeTable.getLabels());
          IntegerProperty edgeTriangles = (IntegerProperty) edgeTable.getPropertyByName(triangleName);
          edgeEnd = edgeBegin.get(vertex + 1);
          for (edge = edgeBegin.get(vertex); edge < edgeEnd; edge += 1L) {
            int src = -1;
            GmVertexTableWithProperties srcVertexTable = null;
            int dest = -1;
            GmVertexTableWithProperties destVertexTable = null;
            int numTriangles = 0;

            numTriangles = 0;

            // The target index is local to the edge table's destination table, so both the index
            // and the table are kept.
            dest = edgeTable.nodeIdx(edge);
            destVertexTable = edgeTable.getDestinationTable();
            src = vertex;
            srcVertexTable = n0VertexTable;

            // count neighbours of src that are also reached from dest
            for (GmEdgeTableWithProperties nbrEdgeTable : srcVertexTable.getEdgeTablesWhereSource()) {
              LongArray nbrBegin = nbrEdgeTable.getBegin();
              GmVertexTableWithProperties nbrVertexTable = nbrEdgeTable.getDestinationTable();
              GmSetProperty<String> vertexLabels = nbrVertexTable.getVertexLabels();
              GmVertexTableWithProperties nbrDestinationTable = nbrEdgeTable.getDestinationTable();
              long nbrEnd = nbrBegin.get(src + 1);
              for (long nbrEdge = nbrBegin.get(src); nbrEdge < nbrEnd; nbrEdge += 1L) {
                int v = nbrEdgeTable.nodeIdx(nbrEdge);
                if (Reachability.hasEdgeHeterogeneous(heteroGraphWithProps, destVertexTable, dest, nbrVertexTable, v)) {
                  numTriangles++;
                }
              }
            }

            // Stored at the edge's position within its own edge table, the index later readers use
            // with the same table.
            edgeTriangles.set(edge, numTriangles);
          }
        }
      }
      Soman_and_narang.checkCancellation(getOrigin());
    }
  }

  /**
   * Per-table initialisation for multi-table graphs. It sums and maximises each vertex's out-edge
   * triangle counts across all its source edge tables and makes the vertex a singleton whose
   * community reference points at its own table and index. No edge weights are written in this
   * variant.
   */
  private final class ComputeHeteroCommunityInit extends ThreadPool.ForEachInt {
    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    String communityDegreeName;
    String degreeName;
    String weightName;
    String communityName;
    String communityAuxName;
    String triangleName;

    GmGraph heteroGraph;
    GmGraphWithProperties heteroGraphWithProps;
    GmVertexTableWithProperties mergedVertexTable;
    GmSetProperty<String> mergedLabels;

    private ComputeHeteroCommunityInit(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName("_foreach155")
    @Override
    public void doSegment(int mergedFrom, int mergedTo) throws InterruptedException {
      int mergedVertex;
      int sumOut;
      long edgeEnd;
      long outEdge;
      int maxE;
      long edgeEnd1;
      long edgeM;
      NodeProperty mergedCommunityAux;
      NodeProperty mergedCommunity;
      DoubleProperty mergedWeight;
      IntegerProperty mergedDegree;
      IntegerProperty mergedCommunityDegree;

      // Properties are looked up by name once per segment in the current table, because every
      // vertex table holds its own copy of each scratch property.
      mergedCommunityAux = (NodeProperty) mergedVertexTable.getPropertyByName(communityAuxName);
      mergedCommunity = (NodeProperty) mergedVertexTable.getPropertyByName(communityName);
      mergedWeight = (DoubleProperty) mergedVertexTable.getPropertyByName(weightName);
      mergedDegree = (IntegerProperty) mergedVertexTable.getPropertyByName(degreeName);
      mergedCommunityDegree =
          (IntegerProperty) mergedVertexTable.getPropertyByName(communityDegreeName);
      for (mergedVertex = mergedFrom; mergedVertex < mergedTo; mergedVertex++) {
        sumOut = 0;

        sumOut = 0;
        // The out-edge sum spans every edge table where this vertex table is the source.
        for (GmEdgeTableWithProperties outEdgeTable : mergedVertexTable.getEdgeTablesWhereSource()) {
          LongArray outBegin = outEdgeTable.getBegin();
          GmStringProperty outEdgeLabels = ((GmStringProperty) outEdgeTable.getLabels());
          IntegerProperty outTriangles =
              (IntegerProperty) outEdgeTable.getPropertyByName(triangleName);
          edgeEnd = outBegin.get(mergedVertex + 1);
          for (outEdge = outBegin.get(mergedVertex); outEdge < edgeEnd; outEdge += 1L) {
            sumOut += outTriangles.get(outEdge);
          }
        }

        maxE = 0;

        // A vertex with no out-edges in any table keeps Integer.MIN_VALUE as its weight.
        maxE = Integer.MIN_VALUE;
        for (GmEdgeTableWithProperties edgeMTable : mergedVertexTable.getEdgeTablesWhereSource()) {
          LongArray edgeMBegin = edgeMTable.getBegin();
          GmStringProperty edgeMLabels = ((GmStringProperty) edgeMTable.getLabels());
          IntegerProperty edgeMTriangles =
              (IntegerProperty) edgeMTable.getPropertyByName(triangleName);
          edgeEnd1 = edgeMBegin.get(mergedVertex + 1);
          for (edgeM = edgeMBegin.get(mergedVertex); edgeM < edgeEnd1; edgeM += 1L) {
            maxE = Math.max(maxE, edgeMTriangles.get(edgeM));
          }
        }

        ((NodeProperty) mergedVertexTable.getPropertyByName(communityAuxName)).set(
            mergedVertex, mergedVertexTable, mergedVertex);
        ((NodeProperty) mergedVertexTable.getPropertyByName(communityName)).set(
            mergedVertex, mergedVertexTable, mergedVertex);
        mergedWeight.set(mergedVertex, maxE);
        // Community degree starts as the vertex's own degree, kept in the same table as the
        // vertex.
        mergedCommunityDegree.set(mergedVertex, mergedDegree.get(mergedVertex));
      }
      Soman_and_narang.checkCancellation(getOrigin());
    }
  }

  /**
   * Multi-table counterpart of the merging BFS. Every property is looked up by name in the table
   * of the vertex being handled, and community references are decoded into a table and an index
   * within it.
   */
  final private class HeteroCommunityBfs extends Bfs {
    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    String communityDegreeName;
    String degreeName;
    String communityName;
    /**
     * Root's community property. The root check in the procedure and the BFS callbacks themselves
     * look the property up again by name.
     */
    NodeProperty rootCommunity;
    int root;
    GmVertexTableWithProperties rootVertexTable;

    GmGraph heteroGraph;
    String weightName;
    /**
     * Weight property of the root's table, compared with each candidate's weight in
     * checkNavigator.
     */
    DoubleProperty rootWeight;
    GmGraphWithProperties heteroGraphWithProps;

    private HeteroCommunityBfs(GmGraph g, DataStructureFactory __structureFactory,
        RuntimeConfig __runtimeConfig, TaskContext __origin) {
      super(g, false, false, false, false, __structureFactory, __runtimeConfig);
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    /**
     * Table-aware visit callback. It decodes the root's community and v's current community into
     * (table, index) pairs, moves v's degree between the two community-degree properties held in
     * those tables, and points v at the root's community.
     */
    public void visitFw(GmVertexTableWithProperties vVertexTable, int v)
        throws InterruptedException {
      IntegerProperty vCommunityDegree;
      IntegerProperty vDegree;
      NodeProperty vCommunity;
      int oldComm;
      GmVertexTableWithProperties oldCommVertexTable;
      int newComm;
      GmVertexTableWithProperties newCommVertexTable;
      NodeProperty newCommProp;
      long newCommIndex;
      NodeProperty oldCommProp;
      long oldCommIndex;

      vCommunityDegree = (IntegerProperty) vVertexTable.getPropertyByName(communityDegreeName);
      vDegree = (IntegerProperty) vVertexTable.getPropertyByName(degreeName);
      vCommunity = (NodeProperty) vVertexTable.getPropertyByName(communityName);
      oldComm = -1;
      oldCommVertexTable = null;
      newComm = -1;
      newCommVertexTable = null;
      newCommProp = (NodeProperty) rootVertexTable.getPropertyByName(communityName);
      // The encoded value packs a table and an index; both parts are decoded from the same encoded
      // value, so they always refer to one vertex.
      newCommIndex = newCommProp.getEncodedTableAndIndex(root);
      newComm = newCommProp.getIndexFromEncodedIndex(newCommIndex);
      newCommVertexTable =
          (GmVertexTableWithProperties) newCommProp.getTableWithPropertiesFromEncodedIndex(newCommIndex);
      oldCommProp = (NodeProperty) vVertexTable.getPropertyByName(communityName);
      oldCommIndex = oldCommProp.getEncodedTableAndIndex(v);
      oldComm = oldCommProp.getIndexFromEncodedIndex(oldCommIndex);
      oldCommVertexTable =
          (GmVertexTableWithProperties) oldCommProp.getTableWithPropertiesFromEncodedIndex(oldCommIndex);
      ((IntegerProperty) oldCommVertexTable.getPropertyByName(
          communityDegreeName)).set(oldComm,
              ((IntegerProperty) oldCommVertexTable.getPropertyByName(
                  communityDegreeName)).get(oldComm)
                  + -1 * vDegree.get(v));
      ((IntegerProperty) newCommVertexTable.getPropertyByName(
          communityDegreeName)).set(newComm,
              ((IntegerProperty) newCommVertexTable.getPropertyByName(
                  communityDegreeName)).get(newComm)
                  + vDegree.get(v));

      ((NodeProperty) vVertexTable.getPropertyByName(communityName)).set(v, newCommVertexTable,
          newComm);
    }

    public void visitRv(GmVertexTableWithProperties vVertexTable, int v)
        throws InterruptedException {}

    /**
     * Accepts v when compare reports 0 for v's community against (v's table, v), the same test the
     * procedure uses to find singleton roots, and when v's weight exactly equals the root's.
     */
    public boolean checkNavigator(GmVertexTableWithProperties vVertexTable, int v,
        GmEdgeTableWithProperties vEdgeTable, long v_idx0) throws InterruptedException {
      DoubleProperty vWeight;
      NodeProperty vCommunity;

      vWeight = (DoubleProperty) vVertexTable.getPropertyByName(weightName);
      vCommunity = (NodeProperty) vVertexTable.getPropertyByName(communityName);
      return Soman_and_narang.compare(heteroGraphWithProps,
          (NodeProperty) vVertexTable.getPropertyByName(communityName), v, vVertexTable,
          v) == 0
          && vWeight.get(v) == rootWeight.get(root);
    }
  }

  /**
   * Per-table choice pass for multi-table graphs. It scores the communities of in-neighbours
   * reached through every edge table where this table is the destination, and stores the winner as
   * a (table, index) reference in communityAux.
   */
  private final class HeteroBestCommunity extends ThreadPool.ForEachInt {
    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    String communityAuxName;
    String communityDegreeName;
    String triangleName;

    GmGraph heteroGraph;
    String communityName;
    GmGraphWithProperties heteroGraphWithProps;
    GmVertexTableWithProperties n18VertexTable;
    GmSetProperty<String> n18Labels;

    private HeteroBestCommunity(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName("_foreach159")
    @Override
    public void doSegment(int vertexFrom, int vertexTo) throws InterruptedException {
      int vertex;
      double maxValue;
      int c;
      GmVertexTableWithProperties cVertexTable;
      long revIdx;
      long edgeR;
      GmEdgeTableWithProperties edgeRTable;
      int i;
      GmVertexTableWithProperties iVertexTable;
      int comm;
      GmVertexTableWithProperties commVertexTable;
      int sumTriangles;
      int sumZ;
      long z;
      NodeProperty vertexCommunity;
      IntegerProperty vertexCommunityDegree;
      NodeProperty vertexCommunityAux;
      NodeProperty cCommProp;
      long cCommIndex;
      long revEnd;
      LongArray zBegin;
      NodeProperty commProp;
      long commIndex;
      GmStringProperty zLabels;
      IntegerProperty zTriangles;
      long zEnd2;

      vertexCommunity = (NodeProperty) n18VertexTable.getPropertyByName(communityName);
      vertexCommunityDegree =
          (IntegerProperty) n18VertexTable.getPropertyByName(communityDegreeName);
      vertexCommunityAux = (NodeProperty) n18VertexTable.getPropertyByName(communityAuxName);
      for (vertex = vertexFrom; vertex < vertexTo; vertex++) {
        c = -1;
        cVertexTable = null;
        // The default choice is the vertex's current community, decoded into its table and index,
        // so a vertex with no qualifying in-neighbour keeps it.
        cCommProp = (NodeProperty) n18VertexTable.getPropertyByName(communityName);
        cCommIndex = cCommProp.getEncodedTableAndIndex(vertex);
        c = cCommProp.getIndexFromEncodedIndex(cCommIndex);
        cVertexTable =
            (GmVertexTableWithProperties) cCommProp.getTableWithPropertiesFromEncodedIndex(cCommIndex);
        maxValue = Double.NEGATIVE_INFINITY;

        // In-edges may come from several edge tables; each table supplies its own reverse-begin
        // array and triangle property.
        for (GmEdgeTableWithProperties edgeRTable0 : n18VertexTable.getEdgeTablesWhereDestination()) {
          LongArray revBegin = edgeRTable0.getRBegin();
          GmStringProperty edgeRLabels0 = ((GmStringProperty) edgeRTable0.getLabels());
          IntegerProperty edgeRTriangles0 =
              (IntegerProperty) edgeRTable0.getPropertyByName(triangleName);
          NodeProperty edgeRCommunity0 =
              (NodeProperty) n18VertexTable.getPropertyByName(communityName);
          IntegerProperty edgeRCommunityDegree0 =
              (IntegerProperty) n18VertexTable.getPropertyByName(communityDegreeName);
          revEnd = revBegin.get(vertex + 1);
          for (revIdx = revBegin.get(vertex); revIdx < revEnd; revIdx += 1L) {
            // eRev2Idx gives the forward position within this edge table, where the triangle count
            // was stored.
            edgeR = edgeRTable0.eRev2Idx(revIdx);
            edgeRTable = edgeRTable0;
            i = -1;
            iVertexTable = null;
            comm = -1;
            commVertexTable = null;

            sumTriangles = 0;
            sumZ = 0;
            sumZ = 0;

            i = edgeRTable.nodeIdxSrc(edgeR);
            // The in-neighbour lives in the edge table's source table, and all of its properties
            // are read from that table.
            iVertexTable = edgeRTable.getSourceTable();
            // The in-neighbour's triangle total spans all edge tables where its table is the
            // source; a zero total disqualifies it.
            for (GmEdgeTableWithProperties zEdgeTable : iVertexTable.getEdgeTablesWhereSource()) {
              zBegin = zEdgeTable.getBegin();
              zLabels = ((GmStringProperty) zEdgeTable.getLabels());
              zTriangles = (IntegerProperty) zEdgeTable.getPropertyByName(triangleName);
              zEnd2 = zBegin.get(i + 1);
              for (z = zBegin.get(i); z < zEnd2; z += 1L) {
                sumZ += zTriangles.get(z);
              }
            }
            // The candidate community is decoded into its own table and index, since a community
            // may sit in a different table than the in-neighbour.
            commProp = (NodeProperty) iVertexTable.getPropertyByName(communityName);
            commIndex = commProp.getEncodedTableAndIndex(i);
            comm = commProp.getIndexFromEncodedIndex(commIndex);
            commVertexTable =
                (GmVertexTableWithProperties) commProp.getTableWithPropertiesFromEncodedIndex(commIndex);
            sumTriangles = sumZ;

            // Score is count times (1 - communityDegree / (2 * total edges of the whole graph)),
            // with the community degree read from the community's table. Example: 20 edges, count
            // 4 and community degree 10 give 4 * 0.75 = 3.0. Strict comparison keeps the earliest
            // best candidate.
            if (sumTriangles != 0
                && maxValue < edgeRTriangles0.get(edgeR) * (1
                        - ((double) ((IntegerProperty) commVertexTable.getPropertyByName(
                            communityDegreeName)).get(comm)) / (2L * heteroGraph.numEdges()))) {
              maxValue =
                  edgeRTriangles0.get(edgeR) * (1
                      - ((double) ((IntegerProperty) commVertexTable.getPropertyByName(
                          communityDegreeName)).get(comm)) / (2L * heteroGraph.numEdges()));
              c = comm;
              cVertexTable = commVertexTable;
            }
          }
        }

        ((NodeProperty) n18VertexTable.getPropertyByName(communityAuxName)).set(
            vertex, cVertexTable, c);
      }
      Soman_and_narang.checkCancellation(getOrigin());
    }
  }

  /**
   * Per-table move step for multi-table graphs. It decodes each vertex's current and chosen
   * communities, moves the vertex when compare says they differ, and updates both communities'
   * degrees in their own tables with atomic adds.
   */
  private final class HeteroMoveVertices extends ThreadPool.ForEachInt {
    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    GmGraph heteroGraph;
    String communityDegreeName;
    String degreeName;
    GmAtomicBoolean stable;
    String communityName;
    String communityAuxName;

    GmGraphWithProperties heteroGraphWithProps;
    GmVertexTableWithProperties n19VertexTable;
    GmSetProperty<String> n19Labels;

    private HeteroMoveVertices(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      stable = new GmAtomicBoolean(false);
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName("_foreach162")
    @Override
    public void doSegment(int vertexFrom, int vertexTo) throws InterruptedException {
      int vertex;
      int oldComm;
      GmVertexTableWithProperties oldCommVertexTable;
      int newComm;
      GmVertexTableWithProperties newCommVertexTable;
      NodeProperty vertexCommunityAux;
      NodeProperty vertexCommunity;
      IntegerProperty vertexDegree;
      IntegerProperty vertexCommunityDegree;
      NodeProperty newCommProp;
      long newCommIndex;
      NodeProperty oldCommProp;
      long oldCommIndex;

      vertexCommunityAux = (NodeProperty) n19VertexTable.getPropertyByName(communityAuxName);
      vertexCommunity = (NodeProperty) n19VertexTable.getPropertyByName(communityName);
      vertexDegree = (IntegerProperty) n19VertexTable.getPropertyByName(degreeName);
      vertexCommunityDegree =
          (IntegerProperty) n19VertexTable.getPropertyByName(communityDegreeName);
      for (vertex = vertexFrom; vertex < vertexTo; vertex++) {
        oldComm = -1;
        oldCommVertexTable = null;
        newComm = -1;
        newCommVertexTable = null;

        newCommProp = (NodeProperty) n19VertexTable.getPropertyByName(communityAuxName);
        newCommIndex = newCommProp.getEncodedTableAndIndex(vertex);
        newComm = newCommProp.getIndexFromEncodedIndex(newCommIndex);
        newCommVertexTable =
            (GmVertexTableWithProperties) newCommProp.getTableWithPropertiesFromEncodedIndex(newCommIndex);
        oldCommProp = (NodeProperty) n19VertexTable.getPropertyByName(communityName);
        oldCommIndex = oldCommProp.getEncodedTableAndIndex(vertex);
        oldComm = oldCommProp.getIndexFromEncodedIndex(oldCommIndex);
        oldCommVertexTable =
            (GmVertexTableWithProperties) oldCommProp.getTableWithPropertiesFromEncodedIndex(oldCommIndex);

        // Communities are compared as (table, index) pairs rather than by index alone, since equal
        // indices in different tables name different vertices.
        if (Soman_and_narang.compare(heteroGraphWithProps, oldCommVertexTable, oldComm, newCommVertexTable,
            newComm) != 0) {
          stable.set(false);
          ((IntegerProperty) oldCommVertexTable.getPropertyByName(
              communityDegreeName)).atomicAdd(oldComm, -1 * vertexDegree.get(vertex));
          ((IntegerProperty) newCommVertexTable.getPropertyByName(
              communityDegreeName)).atomicAdd(newComm, vertexDegree.get(vertex));
          ((NodeProperty) n19VertexTable.getPropertyByName(communityName)).set(
              vertex, newCommVertexTable, newComm);
        }
      }
      Soman_and_narang.checkCancellation(getOrigin());
    }
  }

  /**
   * Multi-table procedure. It registers every scratch property once per vertex or edge table under
   * a shared name, then runs each per-table worker once per table in the same phase order as the
   * other procedures. Results go to each table's property named communityIdName.
   */
  @Procedure
  public long community_detectionHeterogeneous0(
      GmGraphWithProperties heteroGraphWithProps,
      int max_iterations,
      @Node String communityIdName) throws InterruptedException {
    GmGraph heteroGraph = heteroGraphWithProps.getGraph();

    // Checked before the try block, so a rejected graph throws without adding properties or
    // running cleanup().
    if (!heteroGraph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + heteroGraph + " is not semi-sorted");
    }

    try {
      String degreeName = "$GDegree$0";

      // One degree property per vertex table, sized to that table's vertex count; workers find it
      // by the shared name.
      for (GmVertexTableWithProperties table9Properties : heteroGraphWithProps.getVertexTables()) {
        IntegerProperty partialDegree =
            new IntegerProperty(getDataStructureFactory().allocateIntArray(table9Properties.numVertices()));
        table9Properties.addPropertyByName(degreeName, partialDegree);
        addResource(partialDegree);
      }

      InitHeteroDegrees initDegrees = new InitHeteroDegrees(getRuntimeConfig(), getOrigin());
      // Degrees are filled table by table, reusing one worker whose fields are reassigned for each
      // table.
      for (GmVertexTableWithProperties iterVertexTable : heteroGraphWithProps.getVertexTables()) {
        GmSetProperty<String> iterLabels = iterVertexTable.getVertexLabels();        initDegrees.iterVertexTable = iterVertexTable;
        initDegrees.iterLabels = iterLabels;        initDegrees.from = 0;
        initDegrees.to = iterVertexTable.numVertices();        initDegrees.heteroGraph = heteroGraph;initDegrees.heteroGraphWithProps = heteroGraphWithProps;
        initDegrees.degreeName = degreeName;        Parallel.foreach(initDegrees);
      }

      String communityName = "$_G_community$0";

      // Each vertex table gets its own community property, created against the whole graph so it
      // can reference vertices in any table.
      for (GmVertexTableWithProperties table8Properties : heteroGraphWithProps.getVertexTables()) {
        NodeProperty partialCommunity = NodeProperty.createProperty(heteroGraphWithProps,
            table8Properties.numVertices(), getDataStructureFactory());
        table8Properties.addPropertyByName(communityName, partialCommunity);
        addResource(partialCommunity);
      }

      String triangleName = "$_G_triangles$0";

      // Triangle counts live per edge table, sized by that table's edge count.
      for (GmEdgeTableWithProperties table7Properties : heteroGraphWithProps.getEdgeTables()) {
        IntegerProperty partialTriangles =
        new IntegerProperty(getDataStructureFactory().allocateIntArray(table7Properties.numEdges()));
        table7Properties.addPropertyByName(triangleName, partialTriangles);
        addResource(partialTriangles);
      }

      String communityAuxName = "$_G_community_aux$0";

      for (GmVertexTableWithProperties table6Properties : heteroGraphWithProps.getVertexTables()) {
        NodeProperty partialCommunityAux = NodeProperty.createProperty(heteroGraphWithProps,
            table6Properties.numVertices(), getDataStructureFactory());
        table6Properties.addPropertyByName(communityAuxName, partialCommunityAux);
        addResource(partialCommunityAux);
      }

      String weightName = "$_G_weight$0";

      for (GmVertexTableWithProperties table5Properties : heteroGraphWithProps.getVertexTables()) {
        DoubleProperty partialWeight =
            new DoubleProperty(getDataStructureFactory().allocateDoubleArray(table5Properties.numVertices()));
        table5Properties.addPropertyByName(weightName, partialWeight);
        addResource(partialWeight);
      }

      String communityDegreeName = "$_G_community_degree$0";

      for (GmVertexTableWithProperties table4Properties : heteroGraphWithProps.getVertexTables()) {
        IntegerProperty partialCommunityDegree =
                new IntegerProperty(getDataStructureFactory().allocateIntArray(table4Properties.numVertices()));
        table4Properties.addPropertyByName(communityDegreeName, partialCommunityDegree);
        addResource(partialCommunityDegree);
      }

      int iteration;
      boolean stable;
      long id;

      // init results
      id = 0L;
      stable = false;
      iteration = 0;
      CountHeteroTriangles countTriangles = new CountHeteroTriangles(getRuntimeConfig(), getOrigin());
      // Counting runs table by table; it writes only to edge tables whose source is the current
      // vertex table, so every edge table is covered once all vertex tables have been processed.
      for (GmVertexTableWithProperties n0VertexTable : heteroGraphWithProps.getVertexTables()) {
        GmSetProperty<String> n0Labels = n0VertexTable.getVertexLabels();        countTriangles.n0VertexTable = n0VertexTable;
        countTriangles.n0Labels = n0Labels;        countTriangles.from = 0;
        countTriangles.to = n0VertexTable.numVertices();        countTriangles.heteroGraph = heteroGraph;
        countTriangles.heteroGraphWithProps = heteroGraphWithProps;
        countTriangles.triangleName = triangleName;
        Parallel.foreach(countTriangles);
      }

      ComputeHeteroCommunityInit computeInit =
          new ComputeHeteroCommunityInit(getRuntimeConfig(), getOrigin());
      // Initialisation runs after all triangle counts exist, since it sums and maximises counts
      // across every out-edge table.
      for (GmVertexTableWithProperties mergedVertexTable : heteroGraphWithProps.getVertexTables()) {
        GmSetProperty<String> mergedLabels = mergedVertexTable.getVertexLabels();
        computeInit.mergedVertexTable = mergedVertexTable;        computeInit.mergedLabels = mergedLabels;
        computeInit.from = 0;        computeInit.to = mergedVertexTable.numVertices();
        computeInit.heteroGraph = heteroGraph;computeInit.heteroGraphWithProps = heteroGraphWithProps;
        computeInit.triangleName = triangleName;computeInit.communityAuxName = communityAuxName;
        computeInit.communityName = communityName;computeInit.weightName = weightName;computeInit.degreeName = degreeName;
        computeInit.communityDegreeName = communityDegreeName;Parallel.foreach(computeInit);
      }

      HeteroCommunityBfs bfs =
          new HeteroCommunityBfs(heteroGraph, getDataStructureFactory(), getRuntimeConfig(),
              getOrigin());
      addResource(bfs);

      // Singleton roots are searched in every vertex table in getVertexTables order; a vertex
      // absorbed earlier no longer passes the compare test and is not used as a root.
      for (GmVertexTableWithProperties rootVertexTable : heteroGraphWithProps.getVertexTables()) {
        DoubleProperty rootWeight = (DoubleProperty) rootVertexTable.getPropertyByName(weightName);
        IntegerProperty rootDegree = (IntegerProperty) rootVertexTable.getPropertyByName(degreeName);
        IntegerProperty rootCommunityDegree =
            (IntegerProperty) rootVertexTable.getPropertyByName(communityDegreeName);
        NodeProperty rootCommunity =  (NodeProperty) rootVertexTable.getPropertyByName(communityName);
        for (int root = 0; root < rootVertexTable.numVertices(); root++) {
          // compare equal to 0 is the test used here for "this vertex is still its own community".
          if (compare(heteroGraphWithProps,
              (NodeProperty) rootVertexTable.getPropertyByName(communityName), root,
              rootVertexTable, root) == 0) {
            bfs.weightName = weightName;
            bfs.rootWeight = rootWeight;
            bfs.heteroGraph = heteroGraph;
            bfs.heteroGraphWithProps = heteroGraphWithProps;
            bfs.root = root;
            bfs.rootVertexTable = rootVertexTable;
            bfs.communityName = communityName;
            bfs.rootCommunity = rootCommunity;
            bfs.degreeName = degreeName;
            bfs.communityDegreeName = communityDegreeName;
            bfs.prepare(root);
            bfs.doBfsForward();
          }
        }
      }

      bfs.close();
      HeteroBestCommunity bestComm =
          new HeteroBestCommunity(getRuntimeConfig(), getOrigin());
      HeteroMoveVertices moveVertices =
          new HeteroMoveVertices(getRuntimeConfig(), getOrigin());
      // Stops when no vertex moved in a pass or after max_iterations passes; nothing runs if the
      // cap is zero or less.
      while (!stable && iteration < max_iterations) {
        iteration++;

        stable = true;

        // Choices for every table are computed before any table's moves are applied.
        for (GmVertexTableWithProperties n18VertexTable : heteroGraphWithProps.getVertexTables()) {
          GmSetProperty<String> n18Labels = n18VertexTable.getVertexLabels();
          bestComm.n18VertexTable = n18VertexTable;        bestComm.n18Labels = n18Labels;
          bestComm.from = 0;        bestComm.to = n18VertexTable.numVertices();
          bestComm.communityName = communityName;bestComm.heteroGraph = heteroGraph;
          bestComm.heteroGraphWithProps = heteroGraphWithProps;bestComm.triangleName = triangleName;
          bestComm.communityDegreeName = communityDegreeName;bestComm.communityAuxName = communityAuxName;
          Parallel.foreach(bestComm);
        }

        for (GmVertexTableWithProperties n19VertexTable : heteroGraphWithProps.getVertexTables()) {
          GmSetProperty<String> n19Labels = n19VertexTable.getVertexLabels();
          moveVertices.n19VertexTable = n19VertexTable;        moveVertices.n19Labels = n19Labels;
          moveVertices.from = 0;        moveVertices.to = n19VertexTable.numVertices();
          moveVertices.communityAuxName = communityAuxName;moveVertices.communityName = communityName;
          moveVertices.stable.set(stable);moveVertices.degreeName = degreeName;
          moveVertices.communityDegreeName = communityDegreeName;moveVertices.heteroGraph = heteroGraph;
          moveVertices.heteroGraphWithProps = heteroGraphWithProps;
          Parallel.foreach(moveVertices);
          stable = moveVertices.stable.get();
        }

        checkCancellation(getOrigin());
      }

      // Dense ids are global across tables, assigned in getVertexTables order and then in index
      // order, so every table must hold a long property named communityIdName.
      for (GmVertexTableWithProperties x2VertexTable : heteroGraphWithProps.getVertexTables()) {
        LongProperty x2CommunityId =
            (LongProperty) x2VertexTable.getPropertyByName(communityIdName);
        NodeProperty x2Community =
            (NodeProperty) x2VertexTable.getPropertyByName(communityName);
        for (int vertex2 = 0; vertex2 < x2VertexTable.numVertices(); vertex2++) {
          if (compare(heteroGraphWithProps,
              (NodeProperty) x2VertexTable.getPropertyByName(communityName), vertex2,
              x2VertexTable, vertex2) == 0) {
            x2CommunityId.set(vertex2, id);
            id++;
          }
        }
      }

      // Each vertex copies the id stored at its community's representative, read from the
      // representative's own table, which may differ from the vertex's table.
      for (GmVertexTableWithProperties x3VertexTable : heteroGraphWithProps.getVertexTables()) {
        NodeProperty x3Community =
            (NodeProperty) x3VertexTable.getPropertyByName(communityName);
        LongProperty x3CommunityId =
            (LongProperty) x3VertexTable.getPropertyByName(communityIdName);
        for (int vertex3 = 0; vertex3 < x3VertexTable.numVertices(); vertex3++) {
          int commOfVertex;
          GmVertexTableWithProperties commOfVertexTable;
          NodeProperty commOfVertexProp;
          long commOfVertexIndex;

          commOfVertex = -1;
          commOfVertexTable = null;
          commOfVertexProp =
              (NodeProperty) x3VertexTable.getPropertyByName(communityName);
          commOfVertexIndex = commOfVertexProp.getEncodedTableAndIndex(vertex3);
          commOfVertex =
              commOfVertexProp.getIndexFromEncodedIndex(commOfVertexIndex);
          commOfVertexTable =
              (GmVertexTableWithProperties) commOfVertexProp.getTableWithPropertiesFromEncodedIndex(commOfVertexIndex);

          x3CommunityId.set(vertex3,
              ((LongProperty) commOfVertexTable.getPropertyByName(
                  communityIdName)).get(commOfVertex));
        }
      }
      // The number of representatives numbered across all tables.
      return id;
    } finally {
      cleanup();
    }
  }

  /**
   * Reports which arguments of the four procedures are outputs. For each name, index 2, the
   * community id property name, is an output and indices 0 and 1 are inputs. Any other index, or
   * an unknown name, raises IllegalArgumentException, and a null name raises NullPointerException
   * before the switch.
   */
  public boolean isOutArg(String procedureName, int argIndex) {
    if (procedureName == null) {
      throw new NullPointerException("procedureName must not be null");
    }
    // A switch on a null String would throw inside the switch, which is why the null check comes
    // first with a clearer message.
    switch (procedureName) {
      case "community_detection":
        switch (argIndex) {
          case 0:
            return false;
          case 1:
            return false;
          case 2:
            return true;
          default:
            throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure "
                + procedureName);
        }
      case "community_detectionDirected0":
        switch (argIndex) {
          case 0:
            return false;
          case 1:
            return false;
          case 2:
            return true;
          default:
            throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure "
                + procedureName);
        }
      case "community_detectionUndirected0":
        switch (argIndex) {
          case 0:
            return false;
          case 1:
            return false;
          case 2:
            return true;
          default:
            throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure "
                + procedureName);
        }
      case "community_detectionHeterogeneous0":
        switch (argIndex) {
          case 0:
            return false;
          case 1:
            return false;
          case 2:
            return true;
          default:
            throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure "
                + procedureName);
        }
      default:
        throw new IllegalArgumentException("unknown procedure name: " + procedureName);
    }
  }
}
