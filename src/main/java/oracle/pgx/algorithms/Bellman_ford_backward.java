/*
 * Computes, for every vertex, the shortest total edge length of a path from that vertex to a given
 * root, plus the next vertex and edge on that path. It does this with a round-based parallel
 * Bellman-Ford that works backwards from the root along incoming edges. The entry procedure picks
 * one of three variants by graph kind: undirected, multi-table or plain directed. Each variant
 * checks or creates its vertex properties, runs an initialisation pass, then repeats a relax pass
 * and a swap pass until a round updates no vertex. Relax passes read current distances and write
 * only next-round values under per-vertex spinlocks. Swap passes copy the next-round values back
 * and report through a shared atomic boolean whether any vertex changed.
 */
package oracle.pgx.algorithms;

import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.App;
import oracle.pgx.runtime.Edge;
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
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.property.impl.EdgeProperty;
import oracle.pgx.runtime.property.impl.NodeProperty;
import oracle.pgx.runtime.scalar.GmAtomicBoolean;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * Extends App, from which it uses the data-structure factory, addResource, cleanup, the spinlock
 * calls and checkCancellation shown below.
 */
public final class Bellman_ford_backward extends App
{
  /**
   * For callers with no task context; it passes null on as the origin.
   */
  public Bellman_ford_backward() {
    this(null);
  }

  /**
   * The origin goes to App; the procedures later hand getOrigin() to every loop object, so the
   * per-segment cancellation checks see the same context.
   */
  public Bellman_ford_backward(TaskContext origin) {
    super(origin);
  }

  
/**
 * Dispatches without keeping any state. len names an edge property of lengths, and root is the
 * vertex that every distance is measured to. dist, prev and prev_edge name vertex properties that
 * are overwritten with each vertex's result.
 */
@ProxyProcedure public void bellman_ford_backward (GmGraphWithProperties _G_WithProperties, @Edge String _G_len_name, @Node int root, @Node GmVertexTableWithProperties __rootVertexTableProperties, @Node String _G_dist_name, @Node String _G_prev_name, @Node String _G_prev_edge_name) throws InterruptedException {
    // The undirected test comes first, so an undirected graph takes that path whatever
    // isMultitable reports. After that, multi-table graphs take the per-table path and all others
    // take the single-table directed path.
    if (_G_WithProperties.getGraph() instanceof UndirectedGmGraph) {
        // undirected
bellman_ford_backwardUndirected0 ( _G_WithProperties, _G_len_name, root, __rootVertexTableProperties, _G_dist_name, _G_prev_name, _G_prev_edge_name );
    } else if (_G_WithProperties.getGraph().isMultitable()) {
        // heterogeneous 
bellman_ford_backwardHeterogeneous0 ( _G_WithProperties, _G_len_name, root, __rootVertexTableProperties, _G_dist_name, _G_prev_name, _G_prev_edge_name );
    } else {
        // directed homogeneous
bellman_ford_backwardDirected0 ( _G_WithProperties, _G_len_name, root, __rootVertexTableProperties, _G_dist_name, _G_prev_name, _G_prev_edge_name );
    }

}

/**
 * Initialisation pass for the directed procedure over vertex indices [from, to). The root starts
 * at distance 0 and marked updated. Every other vertex starts at positive infinity and not
 * updated, with equal next-round copies and no predecessor.
 */
private final class _foreach87 extends ThreadPool.ForEachInt {
    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    private _foreach87(RuntimeConfig __runtimeConfig, TaskContext __origin) {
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
     * The fields below are plain references that bellman_ford_backwardDirected0 assigns before
     * Parallel.foreach. doSegment reads only root and the six properties.
     */
    EdgeProperty _G_prev_edge;
    GmGraph graph;
    NodeProperty _G_prev;
    BooleanProperty _G_updated_nxt;
    DoubleProperty _G_dist_nxt;
    BooleanProperty _G_updated;
    DoubleProperty _G_dist;
    int root;
    GmVertexTableWithProperties __rootVertexTable;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties __merged54VertexTable;

    @LoopName("_foreach87")
    public void doSegment(int _merged54_from, int _merged54_to)
            throws InterruptedException {
        for (int merged54 = _merged54_from; merged54 < _merged54_to; merged54++) {
            // Example: with root 2, vertex 2 gets 0.0 and vertex 5 gets Double.POSITIVE_INFINITY,
            // so any finite candidate offered later beats vertex 5's start value.
            _G_dist.set(merged54, (merged54 == root) ? 0 : Double.POSITIVE_INFINITY);
            _G_updated.set(merged54, (merged54 == root));
            // The next-round copies are read back from the values just written, so these lines
            // must follow the two sets above. The first relax pass then compares candidates
            // against 0 or infinity.
            _G_dist_nxt.set(merged54, _G_dist.get(merged54));
            _G_updated_nxt.set(merged54, _G_updated.get(merged54));
            // -1 and -1L mark "no predecessor". They stay that way for any vertex whose distance
            // is never lowered, such as one with no path to the root.
            _G_prev.set(merged54, -1);
            _G_prev_edge.set(merged54, -1L);
        }
        // Cancellation is polled once per segment, after the whole range has been written.
        checkCancellation(getOrigin());
    }
}
/**
 * Relax pass for the directed procedure. For each vertex updated last round, every edge that
 * reaches it from a neighbour s offers s the candidate dist(n12) + len(e). A smaller candidate
 * replaces s's next-round distance and predecessor.
 */
private final class _foreach88 extends ThreadPool.ForEachInt {
    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    private _foreach88(RuntimeConfig __runtimeConfig, TaskContext __origin) {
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
     * The pass reads _G_updated, _G_dist and _G_len. It writes only the next-round distance and
     * flag and the two predecessor properties, so nothing this pass reads is changed during the
     * pass.
     */
    BooleanProperty _G_updated;
    DoubleProperty _G_dist_nxt;
    DoubleProperty _G_dist;
    DoubleProperty _G_len;
    BooleanProperty _G_updated_nxt;
    NodeProperty _G_prev;
    EdgeProperty _G_prev_edge;
    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties __n12VertexTable;

    @LoopName("_foreach88")
    public void doSegment(int _n12_from, int _n12_to)
            throws InterruptedException {
        for (int n12 = _n12_from; n12 < _n12_to; n12++) {
            // A vertex not changed last round is skipped. Its distance is the same as when it last
            // offered candidates to its neighbours, so relaxing it again could lower nothing.
            if (_G_updated.get(n12)) {
                // relax all incoming edges of an updated vertex
                long bound52 = edgeTable.rBegin(n12 + 1);
                // Walks the reverse-edge positions [rBegin(n12), rBegin(n12 + 1)) of n12. An empty
                // range, as for a vertex with no incoming edges, does nothing.
                for (long __s_nbrEdge_rev = edgeTable.rBegin(n12); __s_nbrEdge_rev < bound52; __s_nbrEdge_rev++) {
                    // Converts the reverse position to the edge index used by edge properties, so
                    // _G_len and _G_prev_edge are keyed by the same index.
                    long _s_nbrEdge = edgeTable.eRev2Idx(__s_nbrEdge_rev);
                    GmEdgeTableWithProperties ___s_nbrEdgeEdgeTable = edgeTable;

                    // s is the vertex at the other end of this edge, whose distance the edge may
                    // lower.
                    int s = edgeTable.rNodeIdx(__s_nbrEdge_rev);
                    ___s_nbrEdgeEdgeTable.getSourceTable();

                    long e = -1;
                    GmEdgeTableWithProperties __eEdgeTable = null;
                    e = _s_nbrEdge;
                    __eEdgeTable = ___s_nbrEdgeEdgeTable;

                    double newValue5;
                    // Example: dist(n12) = 4.0 and len(e) = 1.5 give a candidate of 5.5 for s. If
                    // dist_nxt(s) is 7.0 the candidate wins; if it is already 5.5, the strict <
                    // keeps the earlier writer.
                    double __expr_value6 = _G_dist.get(n12);
                    double __expr_value7 = _G_len.get(e);
                    double __expr_value5 = __expr_value6 + __expr_value7;

                    newValue5 = __expr_value5;

                    // An unlocked pre-check, so the common case of no improvement takes no lock at
                    // all.
                    if (newValue5 < _G_dist_nxt.get(s)) {
                        // Called before any lock is tried, here and in every other relax pass.
                        initSpinlocks();
                        // The loop test is rechecked after each failed try and after each release.
                        // If another thread has meanwhile stored an equal or smaller value, the
                        // candidate is dropped without taking the lock.
                        while (newValue5 < _G_dist_nxt.get(s)) {
                            // try write lock
                            if (!tryAcquireSpinLockFor(s)) {
                                // cannot get it now, keep spinning
                                continue;
                            }

                            // Checked again under the lock, because the value may have dropped
                            // between the loop test and acquiring the lock. Without this check a
                            // larger candidate could overwrite a smaller one.
                            if (newValue5 < _G_dist_nxt.get(s)) {
                                // The four writes happen together under s's lock, so the
                                // predecessor vertex and edge always match the distance that won.
                                // After the release the loop test fails, which ends the spin.
                                _G_dist_nxt.set(s, newValue5);
                                _G_updated_nxt.set(s,true);
                                _G_prev.set(s, n12);
                                _G_prev_edge.set(s, e);
                            }

                            // release write lock
                            releaseSpinLockFor(s);
                        }
                    }
                }
            }
        }
        checkCancellation(getOrigin());
    }
}
/**
 * Swap pass that closes each round. It promotes next-round distances and flags to current ones and
 * clears next-round flags for the coming round. It also ORs into any_n1 whether any vertex in the
 * segment was updated.
 */
private final class _foreach90 extends ThreadPool.ForEachInt {
    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    private _foreach90(RuntimeConfig __runtimeConfig, TaskContext __origin) {
        this.__runtimeConfig = __runtimeConfig;
        this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
        return __runtimeConfig;
    }

    private TaskContext getOrigin() {
        return __origin;
    }

    BooleanProperty _G_updated;
    BooleanProperty _G_updated_nxt;
    DoubleProperty _G_dist;
    DoubleProperty _G_dist_nxt;
    /**
     * Shared by all segments of one run. The caller resets it before each run and reads it
     * afterwards.
     */
    GmAtomicBoolean any_n1 = new GmAtomicBoolean(false);
    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties __merged49VertexTable;

    @LoopName("_foreach90")
    public void doSegment(int _merged49_from, int _merged49_to)
            throws InterruptedException {
        // Each segment gathers its result in a local and touches the shared atomic only once, not
        // once per updated vertex.
        boolean any_n1_prv = false;
        any_n1_prv = false;
        for (int merged49 = _merged49_from; merged49 < _merged49_to; merged49++) {
            // dist_nxt is left as it is, so it already equals the current distance when the next
            // relax pass compares candidates against it.
            _G_dist.set(merged49, _G_dist_nxt.get(merged49));
            _G_updated.set(merged49, _G_updated_nxt.get(merged49));
            // Clearing here means the next round's flags mark only vertices improved during that
            // round.
            _G_updated_nxt.set(merged49, false);

            if (_G_updated.get(merged49)) {
                any_n1_prv = true;
            }
        }
        // atomicOr lets segments finish in any order. The result is true if at least one segment
        // saw an updated vertex.
        any_n1.atomicOr(any_n1_prv);
        checkCancellation(getOrigin());
    }
}

  /**
   * Single-table directed procedure. It requires a semi-sorted graph, checks that len covers every
   * edge and that dist, prev and prev_edge cover every vertex, and adds three temporary vertex
   * properties. It then initialises and runs rounds until nothing changes. A failed check throws
   * IllegalArgumentException, and a name that resolves to another property type fails its cast
   * with ClassCastException.
   */
  @Procedure
      public void bellman_ford_backwardDirected0 (GmGraphWithProperties graphWithProperties, @Edge String _G_len_name, @Node int root, @Node GmVertexTableWithProperties __rootVertexTableProperties, @Node String _G_dist_name, @Node String _G_prev_name, @Node String _G_prev_edge_name) throws InterruptedException {
        // get graph, vertex and edge table
        GmGraph graph = graphWithProperties.getGraph();
        GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
        GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();

        // the graph must be semi-sorted
        if (!graph.isSemiSorted()) {
            // Thrown before the try block, so on this path no temporaries have been added yet.
            throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
        }
        try {
            // get edge properties
            DoubleProperty _G_len = (DoubleProperty) graphWithProperties.getEdgePropertyByName(_G_len_name);
            // The length property must cover every edge index, because the relax pass reads it at
            // indices taken from the reverse edge order.
            if (_G_len.size() != graph.numEdges()) {
                throw new IllegalArgumentException(_G_len + " is not a valid " + "edge" + " property for " + graph);
            }

            GmVertexTableWithProperties __rootVertexTable = __rootVertexTableProperties;

            // get properties
            DoubleProperty _G_dist = (DoubleProperty) graphWithProperties.getVertexPropertyByName(_G_dist_name);
            // The same size rule applies to the three output vertex properties, since all of them
            // are written at every vertex index.
            if (_G_dist.size() != graph.numVertices()) {
                throw new IllegalArgumentException(_G_dist + " is not a valid " + "node" + " property for " + graph);
            }
            NodeProperty _G_prev = (NodeProperty) graphWithProperties.getVertexPropertyByName(_G_prev_name);
            if (_G_prev.size() != graph.numVertices()) {
                throw new IllegalArgumentException(_G_prev + " is not a valid " + "node" + " property for " + graph);
            }
            EdgeProperty _G_prev_edge = (EdgeProperty) graphWithProperties.getVertexPropertyByName(_G_prev_edge_name);
            if (_G_prev_edge.size() != graph.numVertices()) {
                throw new IllegalArgumentException(_G_prev_edge + " is not a valid " + "node" + " property for " + graph);
            }

// register and add properties

            String _G_updated_name = ("$_G_updated");
                // The name becomes "$_G_updated$5". The suffix keeps it apart from the names that
                // the undirected and heterogeneous procedures add.
                _G_updated_name = _G_updated_name + "$" + "5";
            
            // Sized by the main vertex table. The initialisation pass sets every entry before
            // anything reads it.
            BooleanProperty _G_updated = new BooleanProperty(getDataStructureFactory().allocateBooleanArray(vertexTable.numVertices()));
            graphWithProperties.addVertexPropertyByName(_G_updated_name, _G_updated);
            // addResource registers the temporary with App. cleanup() in the finally block runs
            // whether the rounds finish or throw.
            addResource(_G_updated);
// register and add properties

            String _G_updated_nxt_name = ("$_G_updated_nxt");
                _G_updated_nxt_name = _G_updated_nxt_name + "$" + "5";
            
            BooleanProperty _G_updated_nxt = new BooleanProperty(getDataStructureFactory().allocateBooleanArray(vertexTable.numVertices()));
            graphWithProperties.addVertexPropertyByName(_G_updated_nxt_name, _G_updated_nxt);
            addResource(_G_updated_nxt);
// register and add properties

            String _G_dist_nxt_name = ("$_G_dist_nxt");
                _G_dist_nxt_name = _G_dist_nxt_name + "$" + "5";
            
            // Holds next-round distances. After each swap pass it equals _G_dist, which the relax
            // test relies on.
            DoubleProperty _G_dist_nxt = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(vertexTable.numVertices()));
            graphWithProperties.addVertexPropertyByName(_G_dist_nxt_name, _G_dist_nxt);
            addResource(_G_dist_nxt);

            boolean done = false;
                done= false;

            _foreach87 _foreach871;
            _foreach871 = new _foreach87(getRuntimeConfig(), getOrigin());
            // Fields are assigned one by one, and from/to span every vertex index, so doSegment is
            // handed segments of [0, numVertices).
            _foreach871.root = root;
            _foreach871.__rootVertexTable = __rootVertexTable;
            _foreach871._G_dist = _G_dist;
            _foreach871._G_updated = _G_updated;
            _foreach871._G_dist_nxt = _G_dist_nxt;
            _foreach871._G_updated_nxt = _G_updated_nxt;
            _foreach871._G_prev = _G_prev;
            _foreach871.graph = graph;
            _foreach871.graphWithProperties = graphWithProperties;
            _foreach871.vertexTable = vertexTable;
            _foreach871.edgeTable = edgeTable;
            _foreach871._G_prev_edge = _G_prev_edge;
            _foreach871.from = 0;
            _foreach871.to = vertexTable.numVertices();
            // Initialisation must finish before the first relax pass, because that pass reads
            // _G_updated and _G_dist.
            Parallel.foreach(_foreach871);

            // Both round objects are built once and reused in every round; only their fields are
            // reassigned.
            _foreach88 _foreach881 = new _foreach88(getRuntimeConfig(), getOrigin());
            _foreach90 _foreach901 = new _foreach90(getRuntimeConfig(), getOrigin());
            // Each iteration is one round. Example: root r with edges a->r of length 2 and b->a of
            // length 1. Round one sets a to 2, round two sets b to 3, and round three changes
            // nothing and ends the loop.
            while (!done) {
                    boolean any_n1 = false;
                    any_n1 = false;
                                    // done is set true here but is overwritten from any_n1 at the
                                    // end of the round, and that alone decides termination.
                                    done=true;

            _foreach881.graph = graph;
            _foreach881.graphWithProperties = graphWithProperties;
            _foreach881.vertexTable = vertexTable;
            _foreach881.edgeTable = edgeTable;
            _foreach881._G_prev_edge = _G_prev_edge;
            _foreach881._G_prev = _G_prev;
            _foreach881._G_updated_nxt = _G_updated_nxt;
            _foreach881._G_len = _G_len;
            _foreach881._G_dist = _G_dist;
            _foreach881._G_dist_nxt = _G_dist_nxt;
            _foreach881._G_updated = _G_updated;
            _foreach881.from = 0;
            _foreach881.to = vertexTable.numVertices();
            // The relax pass must complete before the swap pass. Swapping earlier would let a
            // vertex's current distance change in the middle of a round.
            Parallel.foreach(_foreach881);

            _foreach901.graph = graph;
            _foreach901.graphWithProperties = graphWithProperties;
            _foreach901.vertexTable = vertexTable;
            _foreach901.edgeTable = edgeTable;
            // Resets the shared flag to false every round. Without this, a true left from an
            // earlier round would keep the loop going.
            _foreach901.any_n1.set(any_n1);
            _foreach901._G_dist_nxt = _G_dist_nxt;
            _foreach901._G_dist = _G_dist;
            _foreach901._G_updated_nxt = _G_updated_nxt;
            _foreach901._G_updated = _G_updated;
            _foreach901.from = 0;
            _foreach901.to = vertexTable.numVertices();
            Parallel.foreach(_foreach901);
            // Reads the OR over all segments after the swap pass.
            any_n1 = _foreach901.any_n1.get();

                    // Apart from cancellation handling, the loop ends only when a round updates no
                    // vertex.
                    done = !any_n1;

              // Cancellation is also checked once per round on the calling thread.
              checkCancellation(getOrigin());
            }

        } finally {
    // call the cleanup method
    cleanup();
}

        }
/**
 * Initialisation pass for the undirected procedure. It sets the same starting state as the
 * directed pass, except that the no-edge marker -1L goes through the graph's edge id getter before
 * it is stored.
 */
private final class _foreach91 extends ThreadPool.ForEachInt {
    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    private _foreach91(RuntimeConfig __runtimeConfig, TaskContext __origin) {
        this.__runtimeConfig = __runtimeConfig;
        this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
        return __runtimeConfig;
    }

    private TaskContext getOrigin() {
        return __origin;
    }

    EdgeProperty _G_prev_edge;
    UndirectedGmGraph graph;
    NodeProperty _G_prev;
    BooleanProperty _G_updated_nxt;
    DoubleProperty _G_dist_nxt;
    BooleanProperty _G_updated;
    DoubleProperty _G_dist;
    int root;
    GmVertexTableWithProperties __rootVertexTable;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties __merged62VertexTable;

    @LoopName("_foreach91")
    public void doSegment(int _merged62_from, int _merged62_to)
            throws InterruptedException {
        for (int merged62 = _merged62_from; merged62 < _merged62_to; merged62++) {
           _G_dist.set(merged62, (merged62 == root) ? 0 : Double.POSITIVE_INFINITY);
           _G_updated.set(merged62, (merged62 == root));
           _G_dist_nxt.set(merged62, _G_dist.get(merged62));
           _G_updated_nxt.set(merged62, _G_updated.get(merged62));
           _G_prev.set(merged62, -1);
           // _G_prev_edge on this path holds values from getEdgeId, so the empty marker is mapped
           // the same way as the edges stored later.
           _G_prev_edge.set(merged62, graph.getEdgeIdGetter().getEdgeId(-1L));
        }
        checkCancellation(getOrigin());
    }
}
/**
 * Relax pass for the undirected procedure. It differs from the directed pass only in mapping each
 * edge index through getEdgeIdGetter().getEdgeId, both before reading _G_len and before storing
 * the edge in _G_prev_edge.
 */
private final class _foreach92 extends ThreadPool.ForEachInt {
    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    private _foreach92(RuntimeConfig __runtimeConfig, TaskContext __origin) {
        this.__runtimeConfig = __runtimeConfig;
        this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
        return __runtimeConfig;
    }

    private TaskContext getOrigin() {
        return __origin;
    }

    BooleanProperty _G_updated;
    DoubleProperty _G_dist_nxt;
    DoubleProperty _G_dist;
    DoubleProperty _G_len;
    BooleanProperty _G_updated_nxt;
    NodeProperty _G_prev;
    EdgeProperty _G_prev_edge;
    UndirectedGmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties __n12VertexTable;

    @LoopName("_foreach92")
    public void doSegment(int _n12_from, int _n12_to)
            throws InterruptedException {
        for (int n12 = _n12_from; n12 < _n12_to; n12++) {
            // Only vertices changed last round offer new candidates to their neighbours.
            if (_G_updated.get(n12)) {
                // relax all incoming edges of an updated vertex
                long bound51 = edgeTable.rBegin(n12 + 1);
                // Walks n12's reverse-edge range; bound51 is the first position belonging to the
                // next vertex.
                for (long __s_nbrEdge_rev = edgeTable.rBegin(n12); __s_nbrEdge_rev < bound51; __s_nbrEdge_rev++) {
                    long _s_nbrEdge = edgeTable.eRev2Idx(__s_nbrEdge_rev);
                    GmEdgeTableWithProperties ___s_nbrEdgeEdgeTable = edgeTable;

                    int s = edgeTable.rNodeIdx(__s_nbrEdge_rev);
                    ___s_nbrEdgeEdgeTable.getSourceTable();

                    long e = -1;
                    GmEdgeTableWithProperties __eEdgeTable = null;
                    e = _s_nbrEdge;
                    __eEdgeTable = ___s_nbrEdgeEdgeTable;

                    double newValue4;
                    double __expr_value6 = _G_dist.get(n12);
                    // The length is read at the edge id of e, not at the raw index e.
                    double __expr_value7 = _G_len.get(graph.getEdgeIdGetter().getEdgeId(e));
                    double __expr_value5 = __expr_value6 + __expr_value7;

                    newValue4 = __expr_value5;

                    // Same lock discipline as the directed pass: an unlocked test, then a spin on
                    // s's lock, then a retest under the lock.
                    if (newValue4 < _G_dist_nxt.get(s)) {
                        initSpinlocks();
                        while (newValue4 < _G_dist_nxt.get(s)) {
                            // try write lock
                            if (!tryAcquireSpinLockFor(s)) {
                                // cannot get it now, keep spinning
                                continue;
                            }

                            // Retested under the lock, so a smaller value stored by another thread
                            // is never overwritten.
                            if (newValue4 < _G_dist_nxt.get(s)) {
                                _G_dist_nxt.set(s, newValue4);
                                _G_updated_nxt.set(s,true);
                                _G_prev.set(s, n12);
                                // Stores the mapped id, matching the form of the marker written at
                                // initialisation.
                                _G_prev_edge.set(s, graph.getEdgeIdGetter().getEdgeId(e));
                            }

                            // release write lock
                            releaseSpinLockFor(s);
                        }
                    }
                }
            }
        }
        checkCancellation(getOrigin());
    }
}
/**
 * Swap pass for the undirected procedure. It promotes next-round values, clears next-round flags
 * and ORs any update into any_n1.
 */
private final class _foreach94 extends ThreadPool.ForEachInt {
    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    private _foreach94(RuntimeConfig __runtimeConfig, TaskContext __origin) {
        this.__runtimeConfig = __runtimeConfig;
        this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
        return __runtimeConfig;
    }

    private TaskContext getOrigin() {
        return __origin;
    }

    BooleanProperty _G_updated;
    BooleanProperty _G_updated_nxt;
    DoubleProperty _G_dist;
    DoubleProperty _G_dist_nxt;
    /**
     * Reset by the caller before each run.
     */
    GmAtomicBoolean any_n1 = new GmAtomicBoolean(false);
    UndirectedGmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties __merged57VertexTable;

    @LoopName("_foreach94")
    public void doSegment(int _merged57_from, int _merged57_to)
            throws InterruptedException {
        boolean any_n1_prv = false;
        any_n1_prv = false;
        for (int merged57 = _merged57_from; merged57 < _merged57_to; merged57++) {
            _G_dist.set(merged57, _G_dist_nxt.get(merged57));
            _G_updated.set(merged57, _G_updated_nxt.get(merged57));
            // Cleared so the next round's flags show only that round's improvements.
            _G_updated_nxt.set(merged57, false);

            if (_G_updated.get(merged57)) {
                any_n1_prv = true;
            }
        }
        // Combined once per segment. The result is true if any segment saw an updated vertex.
        any_n1.atomicOr(any_n1_prv);
        checkCancellation(getOrigin());
    }
}

  /**
   * Undirected procedure. It has the same checks, temporaries and round loop as the directed one,
   * but uses UndirectedGmGraph so the loops can map edge indices to edge ids. Its temporary names
   * end in "$4".
   */
  @Procedure
      public void bellman_ford_backwardUndirected0 (GmGraphWithProperties graphWithProperties, @Edge String _G_len_name, @Node int root, @Node GmVertexTableWithProperties __rootVertexTableProperties, @Node String _G_dist_name, @Node String _G_prev_name, @Node String _G_prev_edge_name) throws InterruptedException {
        // get graph, vertex and edge table
        UndirectedGmGraph graph = (UndirectedGmGraph) graphWithProperties.getGraph();
        GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
        GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();

        // the graph must be semi-sorted
        if (!graph.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
        }
        try {
            // get edge properties
            DoubleProperty _G_len = (DoubleProperty) graphWithProperties.getEdgePropertyByName(_G_len_name);
            // len must have one entry per edge of the undirected graph, because the relax pass
            // indexes it by mapped edge id.
            if (_G_len.size() != graph.numEdges()) {
                throw new IllegalArgumentException(_G_len + " is not a valid " + "edge" + " property for " + graph);
            }

            GmVertexTableWithProperties __rootVertexTable = __rootVertexTableProperties;

            // get properties
            DoubleProperty _G_dist = (DoubleProperty) graphWithProperties.getVertexPropertyByName(_G_dist_name);
            if (_G_dist.size() != graph.numVertices()) {
                throw new IllegalArgumentException(_G_dist + " is not a valid " + "node" + " property for " + graph);
            }
            NodeProperty _G_prev = (NodeProperty) graphWithProperties.getVertexPropertyByName(_G_prev_name);
            if (_G_prev.size() != graph.numVertices()) {
                throw new IllegalArgumentException(_G_prev + " is not a valid " + "node" + " property for " + graph);
            }
            EdgeProperty _G_prev_edge = (EdgeProperty) graphWithProperties.getVertexPropertyByName(_G_prev_edge_name);
            if (_G_prev_edge.size() != graph.numVertices()) {
                throw new IllegalArgumentException(_G_prev_edge + " is not a valid " + "node" + " property for " + graph);
            }

// register and add properties

            String _G_updated_name = ("$_G_updated");
                // The "$4" suffix keeps these names apart from the other two procedures'
                // temporaries.
                _G_updated_name = _G_updated_name + "$" + "4";
            
            BooleanProperty _G_updated = new BooleanProperty(getDataStructureFactory().allocateBooleanArray(vertexTable.numVertices()));
            graphWithProperties.addVertexPropertyByName(_G_updated_name, _G_updated);
            addResource(_G_updated);
// register and add properties

            String _G_updated_nxt_name = ("$_G_updated_nxt");
                _G_updated_nxt_name = _G_updated_nxt_name + "$" + "4";
            
            BooleanProperty _G_updated_nxt = new BooleanProperty(getDataStructureFactory().allocateBooleanArray(vertexTable.numVertices()));
            graphWithProperties.addVertexPropertyByName(_G_updated_nxt_name, _G_updated_nxt);
            addResource(_G_updated_nxt);
// register and add properties

            String _G_dist_nxt_name = ("$_G_dist_nxt");
                _G_dist_nxt_name = _G_dist_nxt_name + "$" + "4";
            
            DoubleProperty _G_dist_nxt = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(vertexTable.numVertices()));
            graphWithProperties.addVertexPropertyByName(_G_dist_nxt_name, _G_dist_nxt);
            // Registered like the other two temporaries; cleanup() in the finally block runs
            // whether the loop finishes or throws.
            addResource(_G_dist_nxt);

            boolean done = false;
                done= false;

            _foreach91 _foreach911;
            _foreach911 = new _foreach91(getRuntimeConfig(), getOrigin());
            _foreach911.root = root;
            _foreach911.__rootVertexTable = __rootVertexTable;
            _foreach911._G_dist = _G_dist;
            _foreach911._G_updated = _G_updated;
            _foreach911._G_dist_nxt = _G_dist_nxt;
            _foreach911._G_updated_nxt = _G_updated_nxt;
            _foreach911._G_prev = _G_prev;
            _foreach911.graph = graph;
            _foreach911.graphWithProperties = graphWithProperties;
            _foreach911.vertexTable = vertexTable;
            _foreach911.edgeTable = edgeTable;
            _foreach911._G_prev_edge = _G_prev_edge;
            _foreach911.from = 0;
            _foreach911.to = vertexTable.numVertices();
            // Every vertex index is initialised before the first round reads _G_updated or
            // _G_dist.
            Parallel.foreach(_foreach911);

            // Built once and reused in every round, with fields reassigned each time.
            _foreach92 _foreach921 = new _foreach92(getRuntimeConfig(), getOrigin());
            _foreach94 _foreach941 = new _foreach94(getRuntimeConfig(), getOrigin());
            // One round per iteration, ending when a swap pass reports no updated vertex.
            while (!done) {
                    boolean any_n1 = false;
                    any_n1 = false;
                                    done=true;

            _foreach921.graph = graph;
            _foreach921.graphWithProperties = graphWithProperties;
            _foreach921.vertexTable = vertexTable;
            _foreach921.edgeTable = edgeTable;
            _foreach921._G_prev_edge = _G_prev_edge;
            _foreach921._G_prev = _G_prev;
            _foreach921._G_updated_nxt = _G_updated_nxt;
            _foreach921._G_len = _G_len;
            _foreach921._G_dist = _G_dist;
            _foreach921._G_dist_nxt = _G_dist_nxt;
            _foreach921._G_updated = _G_updated;
            _foreach921.from = 0;
            _foreach921.to = vertexTable.numVertices();
            Parallel.foreach(_foreach921);

            _foreach941.graph = graph;
            _foreach941.graphWithProperties = graphWithProperties;
            _foreach941.vertexTable = vertexTable;
            _foreach941.edgeTable = edgeTable;
            // Resets the shared flag to false each round, so an earlier round's true cannot carry
            // over.
            _foreach941.any_n1.set(any_n1);
            _foreach941._G_dist_nxt = _G_dist_nxt;
            _foreach941._G_dist = _G_dist;
            _foreach941._G_updated_nxt = _G_updated_nxt;
            _foreach941._G_updated = _G_updated;
            _foreach941.from = 0;
            _foreach941.to = vertexTable.numVertices();
            Parallel.foreach(_foreach941);
            // The OR over all segments of this round's swap pass.
            any_n1 = _foreach941.any_n1.get();

                    // The only exit apart from cancellation handling.
                    done = !any_n1;

              checkCancellation(getOrigin());
            }

        } finally {
    // call the cleanup method
    cleanup();
}

        }
/**
 * Initialisation pass for the heterogeneous procedure, run for one vertex table at a time.
 * Properties are looked up by name on that table. A vertex counts as the root when compare against
 * root and the root's table returns 0.
 */
private final class _foreach95 extends ThreadPool.ForEachInt {
    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    private _foreach95(RuntimeConfig __runtimeConfig, TaskContext __origin) {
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
     * Holds property names rather than properties, because each vertex table owns its own copy
     * under the same name.
     */
    String _G_prev_edge_name;
    String _G_prev_name;
    String _G_updated_nxt_name;
    String _G_dist_nxt_name;
    String _G_updated_name;
    String _G_dist_name;
    GmGraph graph;
    int root;
    GmVertexTableWithProperties __rootVertexTable;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmSetProperty<String> labels;

    @LoopName("_foreach95")
    public void doSegment(int _merged70_from, int _merged70_to)
            throws InterruptedException {
        // Resolved once per segment, before the loop, on the table currently assigned to
        // vertexTable.
        DoubleProperty __merged70__G_dist = (DoubleProperty) vertexTable.getPropertyByName(_G_dist_name);
        BooleanProperty __merged70__G_updated = (BooleanProperty) vertexTable.getPropertyByName(_G_updated_name);
        DoubleProperty __merged70__G_dist_nxt = (DoubleProperty) vertexTable.getPropertyByName(_G_dist_nxt_name);
        BooleanProperty __merged70__G_updated_nxt = (BooleanProperty) vertexTable.getPropertyByName(_G_updated_nxt_name);
        NodeProperty __merged70__G_prev = (NodeProperty) vertexTable.getPropertyByName(_G_prev_name);
        EdgeProperty __merged70__G_prev_edge = (EdgeProperty) vertexTable.getPropertyByName(_G_prev_edge_name);
        for (int merged70 = _merged70_from; merged70 < _merged70_to; merged70++) {
            // A vertex whose compare result is 0 starts at distance 0 and marked updated. Every
            // other vertex starts at infinity and not updated.
            __merged70__G_dist.set(merged70, (compare(graphWithProperties, vertexTable, merged70, __rootVertexTable, root) == 0) ? 0 : Double.POSITIVE_INFINITY);
            __merged70__G_updated.set(merged70, (compare(graphWithProperties, vertexTable, merged70, __rootVertexTable, root) == 0));
            __merged70__G_dist_nxt.set(merged70, __merged70__G_dist.get(merged70));
            // The next-round copies follow the values just written. The two lines after this clear
            // each vertex's predecessor vertex and edge to a null table with index -1 or -1L.
            __merged70__G_updated_nxt.set(merged70, __merged70__G_updated.get(merged70));
           ((NodeProperty)vertexTable.getPropertyByName(_G_prev_name)).set(merged70, (GmVertexTableWithProperties) null, -1);
           ((EdgeProperty)vertexTable.getPropertyByName(_G_prev_edge_name)).set(merged70, (GmEdgeTableWithProperties) null, -1L);
        }
        // Polled once per segment, after the range is written.
        checkCancellation(getOrigin());
    }
}
/**
 * Relax pass for one destination vertex table. For each updated vertex it visits every edge table
 * whose destination is this table. Each edge there from a source vertex s offers s the candidate
 * dist(n12) + len(e), stored in the source table's properties.
 */
private final class _foreach96 extends ThreadPool.ForEachInt {
    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    private _foreach96(RuntimeConfig __runtimeConfig, TaskContext __origin) {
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
     * Names, not properties, because each table holds its own copy of every property.
     */
    String _G_updated_name;
    String _G_dist_nxt_name;
    String _G_dist_name;
    String _G_len_name;
    String _G_updated_nxt_name;
    String _G_prev_name;
    String _G_prev_edge_name;
    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmSetProperty<String> labels;

    @LoopName("_foreach96")
    public void doSegment(int _n12_from, int _n12_to)
            throws InterruptedException {
        // The destination table's properties are resolved once per segment; source-side properties
        // are resolved per edge table inside the loop.
        EdgeProperty __n12__G_prev_edge = (EdgeProperty) vertexTable.getPropertyByName(_G_prev_edge_name);
        NodeProperty __n12__G_prev = (NodeProperty) vertexTable.getPropertyByName(_G_prev_name);
        BooleanProperty __n12__G_updated_nxt = (BooleanProperty) vertexTable.getPropertyByName(_G_updated_nxt_name);
        DoubleProperty __n12__G_dist = (DoubleProperty) vertexTable.getPropertyByName(_G_dist_name);
        DoubleProperty __n12__G_dist_nxt = (DoubleProperty) vertexTable.getPropertyByName(_G_dist_nxt_name);
        BooleanProperty __n12__G_updated = (BooleanProperty) vertexTable.getPropertyByName(_G_updated_name);

        for (int n12 = _n12_from; n12 < _n12_to; n12++) {
            // Only vertices changed last round offer new candidates.
            if (__n12__G_updated.get(n12)) {
                // relax incoming edges from every edge table that ends in this vertex table
                for (GmEdgeTableWithProperties ___s_nbrEdgeEdgeTable : vertexTable.getEdgeTablesWhereDestination()) {
                    // getRBegin holds this edge table's reverse offsets, used at n12 and n12 + 1,
                    // so they bound n12's incoming edges in this table only.
                    LongArray sBegin1 = ___s_nbrEdgeEdgeTable.getRBegin();
                    // Source-side properties are fetched for each edge table, because s indexes
                    // into that table's source table, not into vertexTable.
                    GmVertexTableWithProperties __sVertexTableProperties = ___s_nbrEdgeEdgeTable.getSourceTable();

                    __sVertexTableProperties.getVertexLabels();
                    GmVertexTableWithProperties __sVertexTable = ___s_nbrEdgeEdgeTable.getSourceTable();

                    EdgeProperty __s__G_prev_edge = (EdgeProperty) __sVertexTableProperties.getPropertyByName(_G_prev_edge_name);
                    NodeProperty __s__G_prev = (NodeProperty) __sVertexTableProperties.getPropertyByName(_G_prev_name);
                    BooleanProperty __s__G_updated_nxt = (BooleanProperty) __sVertexTableProperties.getPropertyByName(_G_updated_nxt_name);
                    DoubleProperty __s__G_dist = (DoubleProperty) __sVertexTableProperties.getPropertyByName(_G_dist_name);
                    DoubleProperty __s__G_dist_nxt = (DoubleProperty) __sVertexTableProperties.getPropertyByName(_G_dist_nxt_name);
                    DoubleProperty __e__G_len = (DoubleProperty) ___s_nbrEdgeEdgeTable.getPropertyByName(_G_len_name);

                    // bound50 is where the next destination vertex's incoming edges start in this
                    // edge table.
                    long bound50 = sBegin1.get(n12 + 1);
                    for (long __s_nbrEdge_rev = sBegin1.get(n12); __s_nbrEdge_rev < bound50; __s_nbrEdge_rev++) {
                        long _s_nbrEdge = ___s_nbrEdgeEdgeTable.eRev2Idx(__s_nbrEdge_rev);
                        // s is an index within the source table of the current edge table.
                        int s = ___s_nbrEdgeEdgeTable.rNodeIdx(__s_nbrEdge_rev);
                        long e = -1;
                        GmEdgeTableWithProperties __eEdgeTable = null;
                        e = _s_nbrEdge;
                        __eEdgeTable = ___s_nbrEdgeEdgeTable;

                        double newValue3;
                        double __expr_value6 = __n12__G_dist.get(n12);
                        // The length is read from the edge table that e belongs to, at index e.
                        double __expr_value7 = ((DoubleProperty)__eEdgeTable.getPropertyByName(_G_len_name)).get(e);
                        double __expr_value5 = __expr_value6 + __expr_value7;

                        newValue3 = __expr_value5;

                        // Same unlocked test, spin and retest pattern as the single-table passes,
                        // applied to the source table's next-round distance.
                        if (newValue3 < __s__G_dist_nxt.get(s)) {
                            initSpinlocks();
                            while (newValue3 < __s__G_dist_nxt.get(s)) {
                                // try write lock
                                if (!tryAcquireSpinLockFor(s)) {
                                    // cannot get it now, keep spinning
                                    continue;
                                }

                                // Retested under the lock. The predecessor is stored together with
                                // its table: vertexTable for n12 and the current edge table for e.
                                if (newValue3 < __s__G_dist_nxt.get(s)) {
                                    __s__G_dist_nxt.set(s, newValue3);
                                    __s__G_updated_nxt.set(s,true);
                                    ((NodeProperty)__sVertexTable.getPropertyByName(_G_prev_name)).set(s, vertexTable, n12);
                                    ((EdgeProperty)__sVertexTable.getPropertyByName(_G_prev_edge_name)).set(s, __eEdgeTable, e);
                                }

                                // release write lock
                                releaseSpinLockFor(s);
                            }
                        }
                    }
                }
            }
        }
        // Polled once per segment, after every edge table has been walked.
        checkCancellation(getOrigin());
    }
}
/**
 * Swap pass for one vertex table of the heterogeneous procedure. It does the same promotion and
 * clearing as the single-table passes, with properties found by name on the assigned table.
 */
private final class _foreach98 extends ThreadPool.ForEachInt {
    private final RuntimeConfig __runtimeConfig;
    private final TaskContext __origin;

    private _foreach98(RuntimeConfig __runtimeConfig, TaskContext __origin) {
        this.__runtimeConfig = __runtimeConfig;
        this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
        return __runtimeConfig;
    }

    private TaskContext getOrigin() {
        return __origin;
    }

    String _G_updated_name;
    String _G_updated_nxt_name;
    String _G_dist_name;
    String _G_dist_nxt_name;
    /**
     * Not reset in doSegment. The caller sets it before each table and reads it after, so its
     * value carries across tables within a round.
     */
    GmAtomicBoolean any_n1 = new GmAtomicBoolean(false);
    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmSetProperty<String> labels;

    @LoopName("_foreach98")
    public void doSegment(int _merged65_from, int _merged65_to)
            throws InterruptedException {
        // Resolved once per segment on the table being swapped.
        DoubleProperty __merged65__G_dist_nxt = (DoubleProperty) vertexTable.getPropertyByName(_G_dist_nxt_name);
        DoubleProperty __merged65__G_dist = (DoubleProperty) vertexTable.getPropertyByName(_G_dist_name);
        BooleanProperty __merged65__G_updated_nxt = (BooleanProperty) vertexTable.getPropertyByName(_G_updated_nxt_name);
        BooleanProperty __merged65__G_updated = (BooleanProperty) vertexTable.getPropertyByName(_G_updated_name);
        boolean any_n1_prv = false;
        any_n1_prv = false;
        for (int merged65 = _merged65_from; merged65 < _merged65_to; merged65++) {
           __merged65__G_dist.set(merged65, __merged65__G_dist_nxt.get(merged65));
           __merged65__G_updated.set(merged65, __merged65__G_updated_nxt.get(merged65));
           // Cleared so the next round's flags mark only that round's improvements.
           __merged65__G_updated_nxt.set(merged65, false);

            if (__merged65__G_updated.get(merged65)) {
                any_n1_prv = true;
            }
        }
        // One atomic update per segment; the flag becomes true if this segment saw any updated
        // vertex.
        any_n1.atomicOr(any_n1_prv);
        checkCancellation(getOrigin());
    }
}

  /**
   * Heterogeneous procedure. It requires a semi-sorted graph and adds the three temporary
   * properties to every vertex table under shared names ending in "$3". It then runs
   * initialisation table by table and repeats rounds until no table reports an update. len, dist,
   * prev and prev_edge are resolved by name inside the loops rather than up front.
   */
  @Procedure
      public void bellman_ford_backwardHeterogeneous0 (GmGraphWithProperties graphWithProperties, @Edge String _G_len_name, @Node int root, @Node GmVertexTableWithProperties __rootVertexTable, @Node String _G_dist_name, @Node String _G_prev_name, @Node String _G_prev_edge_name) throws InterruptedException {
        // get graph
        GmGraph graph = graphWithProperties.getGraph();

        // the graph must be semi-sorted
        if (!graph.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
        }
        try {
// register and add properties

            String _G_updated_name = ("$_G_updated");
                // Every table gets a property under this one name, so each loop can find its
                // table's copy.
                _G_updated_name = _G_updated_name + "$" + "3";
            
            // Each vertex table gets its own array sized to its vertex count, registered with
            // addResource like the other temporaries.
            for (GmVertexTableWithProperties table6Properties : graphWithProperties.getVertexTables()) {
            BooleanProperty partial_G_updated = new BooleanProperty(getDataStructureFactory().allocateBooleanArray(table6Properties.numVertices()));
                table6Properties.addPropertyByName(_G_updated_name, partial_G_updated);
                addResource(partial_G_updated);
            }
// register and add properties

            String _G_updated_nxt_name = ("$_G_updated_nxt");
                _G_updated_nxt_name = _G_updated_nxt_name + "$" + "3";
            
            for (GmVertexTableWithProperties table5Properties : graphWithProperties.getVertexTables()) {
            BooleanProperty partial_G_updated_nxt = new BooleanProperty(getDataStructureFactory().allocateBooleanArray(table5Properties.numVertices()));
                table5Properties.addPropertyByName(_G_updated_nxt_name, partial_G_updated_nxt);
                addResource(partial_G_updated_nxt);
            }
// register and add properties

            String _G_dist_nxt_name = ("$_G_dist_nxt");
                _G_dist_nxt_name = _G_dist_nxt_name + "$" + "3";
            
            for (GmVertexTableWithProperties table4Properties : graphWithProperties.getVertexTables()) {
            DoubleProperty partial_G_dist_nxt = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(table4Properties.numVertices()));
                table4Properties.addPropertyByName(_G_dist_nxt_name, partial_G_dist_nxt);
                addResource(partial_G_dist_nxt);
            }

            // done starts false so that at least one round runs after initialisation.
            boolean done = false;
                done= false;

            _foreach95 _foreach951 = new _foreach95(getRuntimeConfig(), getOrigin());
            // Initialisation runs one table at a time, reusing one loop object whose vertexTable
            // and range are reassigned before each run.
            for (GmVertexTableWithProperties vertexTable : graphWithProperties.getVertexTables()) {
                GmSetProperty<String> labels = vertexTable.getVertexLabels();
                _foreach951.vertexTable = vertexTable;
                _foreach951.labels = labels;
                _foreach951.from = 0;
                _foreach951.to = vertexTable.numVertices();
                _foreach951.root = root;
                _foreach951.__rootVertexTable = __rootVertexTable;
                _foreach951.graph = graph;
                _foreach951.graphWithProperties = graphWithProperties;
                _foreach951._G_dist_name = _G_dist_name;
                _foreach951._G_updated_name = _G_updated_name;
                _foreach951._G_dist_nxt_name = _G_dist_nxt_name;
                _foreach951._G_updated_nxt_name = _G_updated_nxt_name;
                _foreach951._G_prev_name = _G_prev_name;
                _foreach951._G_prev_edge_name = _G_prev_edge_name;
                Parallel.foreach(_foreach951);
            }

            // Both round objects are reused across rounds and tables.
            _foreach96 _foreach961 = new _foreach96(getRuntimeConfig(), getOrigin());
            _foreach98 _foreach981 = new _foreach98(getRuntimeConfig(), getOrigin());
            // One round per iteration, covering every vertex table.
            while (!done) {
                    boolean any_n1 = false;
                    any_n1 = false;
                                    // Overwritten from any_n1 at the end of the round, which alone
                                    // decides termination.
                                    done=true;

            // Relax runs over every destination table before any swap runs, so all of this round's
            // improvements first land in next-round properties.
            for (GmVertexTableWithProperties vertexTable : graphWithProperties.getVertexTables()) {
                GmSetProperty<String> labels = vertexTable.getVertexLabels();
                _foreach961.vertexTable = vertexTable;
                _foreach961.labels = labels;
                _foreach961.from = 0;
                _foreach961.to = vertexTable.numVertices();
                _foreach961.graph = graph;
                _foreach961.graphWithProperties = graphWithProperties;
                _foreach961._G_prev_edge_name = _G_prev_edge_name;
                _foreach961._G_prev_name = _G_prev_name;
                _foreach961._G_updated_nxt_name = _G_updated_nxt_name;
                _foreach961._G_len_name = _G_len_name;
                _foreach961._G_dist_name = _G_dist_name;
                _foreach961._G_dist_nxt_name = _G_dist_nxt_name;
                _foreach961._G_updated_name = _G_updated_name;
                Parallel.foreach(_foreach961);
            }

            // Swap loop over all tables. Example: with tables A and B where only B has an updated
            // vertex, the flag is false after A and true after B, so the loop continues.
            for (GmVertexTableWithProperties vertexTable : graphWithProperties.getVertexTables()) {
                GmSetProperty<String> labels = vertexTable.getVertexLabels();
                _foreach981.vertexTable = vertexTable;
                _foreach981.labels = labels;
                _foreach981.from = 0;
                _foreach981.to = vertexTable.numVertices();
                _foreach981.graph = graph;
                _foreach981.graphWithProperties = graphWithProperties;
                // Carries the running OR into this table's run; any_n1 is false at the start of
                // each round.
                _foreach981.any_n1.set(any_n1);
                _foreach981._G_dist_nxt_name = _G_dist_nxt_name;
                _foreach981._G_dist_name = _G_dist_name;
                _foreach981._G_updated_nxt_name = _G_updated_nxt_name;
                _foreach981._G_updated_name = _G_updated_name;
                Parallel.foreach(_foreach981);
                // Picks up the OR so far, which the next table's run starts from.
                any_n1 = _foreach981.any_n1.get();
            }

                    // Ends the rounds once no table had an updated vertex.
                    done = !any_n1;

              checkCancellation(getOrigin());
            }

        } finally {
    // call the cleanup method
    cleanup();
}

        }
/**
 * Tells, for any of the four procedure names, whether the argument at idx is an output: for every
 * name, positions 0 to 2 give false and 3 to 5 give true. A null name throws NullPointerException,
 * and an unknown name or an index outside 0 to 5 throws IllegalArgumentException.
 */
public boolean isOutArg(String procedureName, int idx) {
        if (procedureName == null) {
            throw new NullPointerException("procedureName must not be null");
        }
        // Every case returns or throws, so no case falls through into the next.
        switch (procedureName) {
            case "bellman_ford_backward":
                switch (idx) {
                    case 0: return false;
                    case 1: return false;
                    case 2: return false;
                    case 3: return true;
                    case 4: return true;
                    case 5: return true;
                    default: throw new IllegalArgumentException("invalid argument index "+ idx +" for procedure " + procedureName);
                }
            case "bellman_ford_backwardDirected0":
                switch (idx) {
                    case 0: return false;
                    case 1: return false;
                    case 2: return false;
                    case 3: return true;
                    case 4: return true;
                    case 5: return true;
                    default: throw new IllegalArgumentException("invalid argument index "+ idx +" for procedure " + procedureName);
                }
            case "bellman_ford_backwardUndirected0":
                switch (idx) {
                    case 0: return false;
                    case 1: return false;
                    case 2: return false;
                    case 3: return true;
                    case 4: return true;
                    case 5: return true;
                    default: throw new IllegalArgumentException("invalid argument index "+ idx +" for procedure " + procedureName);
                }
            case "bellman_ford_backwardHeterogeneous0":
                switch (idx) {
                    case 0: return false;
                    case 1: return false;
                    case 2: return false;
                    case 3: return true;
                    case 4: return true;
                    case 5: return true;
                    default: throw new IllegalArgumentException("invalid argument index "+ idx +" for procedure " + procedureName);
                }
            default:
                throw new IllegalArgumentException("unknown procedure name: " + procedureName);
        }
    }

}
