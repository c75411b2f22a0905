/*
 * Computes a core number for every vertex by peeling. Each vertex starts active with a count of
 * its incident edges. For each level from min_core up to max_core, any vertex whose count is below
 * the level is stamped with the level minus one and removed. Removing a vertex lowers its
 * neighbors' counts, which can remove more vertices at the same level. k_core picks one of three
 * drivers by graph kind; each allocates scratch per-vertex arrays, runs an init loop, then repeats
 * a decrement loop and a mark loop until a pass removes nothing, before moving to the next level.
 * The driver assigns every field of a loop object, including the mark loop's shared flags, before
 * each Parallel.foreach run, and returns the level count minus two.
 */
package oracle.pgx.algorithms;

import java.util.Iterator;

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
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.property.impl.LongProperty;
import oracle.pgx.runtime.scalar.GmAtomicBoolean;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * Kcore has no fields of its own: all per-run state lives in the procedure's locals, the scratch
 * vertex properties it attaches to the graph, and the loop objects it creates for that run.
 */
public final class Kcore extends App {
    /**
     * Delegates with a null TaskContext as the origin.
     */
    public Kcore() {
        this(null);
    }

    public Kcore(TaskContext origin) {
        super(origin);
    }

    /**
     * Dispatches on the graph's runtime kind. The undirected test comes first, so an undirected
     * graph takes the undirected variant even if it is also multitable. Other multitable graphs
     * take the heterogeneous variant, and everything else takes the directed one. min_core and
     * max_core bound the levels tried, and kCoreName names the vertex property that receives each
     * vertex's core number.
     */
    @ProxyProcedure
    public long k_core(GmGraphWithProperties graphWithProperties, long min_core, long max_core, @Node String kCoreName) throws InterruptedException {
        // call the procedure matching the runtime type of the graph
        if (graphWithProperties.getGraph() instanceof UndirectedGmGraph) {
            return k_coreUndirected0(graphWithProperties, min_core, max_core, kCoreName);
        } else if (graphWithProperties.getGraph().isMultitable()) {
            return k_coreHeterogeneous0(graphWithProperties, min_core, max_core, kCoreName);
        } else {
            return k_coreDirected0(graphWithProperties, min_core, max_core, kCoreName);
        }
    }

    /**
     * Directed variant. A vertex's count uses both out-edges and in-edges, so edge direction plays
     * no part in the result. The graph must be semi-sorted, and kCoreName must name a vertex
     * property with one slot per vertex. Both checks throw IllegalArgumentException before any
     * scratch array is allocated.
     */
    @Procedure
    public long k_coreDirected0(GmGraphWithProperties graphWithProperties, long min_core, long max_core, @Node String kCoreName) throws InterruptedException {
        GmGraph graph = graphWithProperties.getGraph();
        GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
        GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
        long current_k_core;
        if (!graph.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
        }
        try {
            // begin "main" variable declarations
            LongProperty kCore = (LongProperty) graphWithProperties.getVertexPropertyByName(kCoreName);
            // The size check runs inside the try, so cleanup() still runs when it fails. A
            // mismatch would otherwise let later loops index past the end of the result array.
            if (kCore.size() != graph.numVertices()) {
                throw new IllegalArgumentException(kCore + " is not a valid " + "node" + " property for " + graph);
            }
            String activeNeighborsName = "$_G_active_nbrs$2";
            // Per-vertex count of incident edges whose other end has not yet had its removal
            // pushed by DecrementDirected. It is lowered with atomicAdd while the fixed point
            // runs.
            IntegerProperty activeNeighbors = new IntegerProperty(getDataStructureFactory().allocateIntArray(vertexTable.numVertices()));
            graphWithProperties.addVertexPropertyByName(activeNeighborsName, activeNeighbors);
            addResource(activeNeighbors);
            String activeName = "$_G_active$2";
            // active stays true until a vertex has been stamped and its removal has already been
            // subtracted from its neighbors' counts. Only active vertices are ever examined by the
            // mark loop.
            BooleanProperty active = new BooleanProperty(getDataStructureFactory().allocateBooleanArray(vertexTable.numVertices()));
            graphWithProperties.addVertexPropertyByName(activeName, active);
            addResource(active);
            String justDeletedName = "$_G_just_deleted$2";
            // justDeleted is true from the mark pass that stamps a vertex until the next mark pass
            // clears it. Exactly one decrement pass sees it true, so each removal is subtracted
            // from neighbors exactly once.
            BooleanProperty justDeleted = new BooleanProperty(getDataStructureFactory().allocateBooleanArray(vertexTable.numVertices()));
            graphWithProperties.addVertexPropertyByName(justDeletedName, justDeleted);
            addResource(justDeleted);
            boolean nodes_just_deleted;
            boolean active_nodes_left;
            // end "main" variable declarations
            current_k_core = 0L;
            nodes_just_deleted = false;
            active_nodes_left = false;
            // Starting active_nodes_left as true makes the outer loop run at least once whenever
            // min_core <= max_core.
            active_nodes_left = true;
            nodes_just_deleted = false;
            // foreach initDirected
            InitDirected initDirected = new InitDirected(getRuntimeConfig(), getOrigin());
            initDirected.kCore = kCore;
            initDirected.active = active;
            initDirected.justDeleted = justDeleted;
            initDirected.graph = graph;
            initDirected.graphWithProperties = graphWithProperties;
            initDirected.vertexTable = vertexTable;
            initDirected.edgeTable = edgeTable;
            initDirected.activeNeighbors = activeNeighbors;
            initDirected.from = 0;
            initDirected.to = vertexTable.numVertices();
            // Init must finish before the fixed point starts. The first decrement pass reads
            // justDeleted, and the first mark pass reads active and the counts, for every vertex.
            Parallel.foreach(initDirected);
            // Levels below min_core are never tested. With min_core = 3, a vertex with one
            // neighbor is first checked at level 3, where 1 < 3 gives it core 2.
            current_k_core = min_core;
            // fixed point
            final DecrementDirected decrementDirected = new DecrementDirected(getRuntimeConfig(), getOrigin());
            final MarkDirected markDirected = new MarkDirected(getRuntimeConfig(), getOrigin());
            // One level per iteration. The loop stops once the level passes max_core, or once a
            // level ends with active_nodes_left false, meaning the last pass found no vertex that
            // stays active or was newly stamped.
            while ((current_k_core <= max_core) && active_nodes_left) {
                // Fixed point at one level. Stamping vertices lowers their neighbors' counts in
                // the next pass, which can push more vertices below the level, so passes repeat
                // until a mark pass stamps no new vertex.
                do {
                    nodes_just_deleted = false;
                    active_nodes_left = false;
                    // foreach decrementDirected
                    decrementDirected.graph = graph;
                    decrementDirected.graphWithProperties = graphWithProperties;
                    decrementDirected.vertexTable = vertexTable;
                    decrementDirected.edgeTable = edgeTable;
                    decrementDirected.activeNeighbors = activeNeighbors;
                    decrementDirected.justDeleted = justDeleted;
                    decrementDirected.from = 0;
                    decrementDirected.to = vertexTable.numVertices();
                    // Decrement must run before mark. That way the counts mark reads already
                    // reflect every vertex stamped in the previous pass; swapping them would judge
                    // vertices on stale counts.
                    Parallel.foreach(decrementDirected);
                    // foreach markDirected
                    markDirected.graph = graph;
                    markDirected.graphWithProperties = graphWithProperties;
                    markDirected.vertexTable = vertexTable;
                    markDirected.edgeTable = edgeTable;
                    // The shared flags are reset from the locals, which were just set to false.
                    // The mark loop only ever ORs true into them, so without the reset a true from
                    // an earlier pass would never clear.
                    markDirected.nodes_just_deleted.set(nodes_just_deleted);
                    markDirected.active_nodes_left.set(active_nodes_left);
                    markDirected.kCore = kCore;
                    // Stamped vertices receive current_k_core - 1, the highest level they
                    // survived.
                    markDirected.current_k_core = current_k_core;
                    markDirected.activeNeighbors = activeNeighbors;
                    markDirected.justDeleted = justDeleted;
                    markDirected.active = active;
                    markDirected.from = 0;
                    markDirected.to = vertexTable.numVertices();
                    Parallel.foreach(markDirected);
                    // Read back after the parallel run. Each segment ORs in its own result, so a
                    // flag is true if any vertex in any segment set it.
                    nodes_just_deleted = markDirected.nodes_just_deleted.get();
                    active_nodes_left = markDirected.active_nodes_left.get();
                    checkCancellation(getOrigin());
                } while (nodes_just_deleted);
                // Reached only after a pass stamps nothing. At that point every vertex still
                // active has at least current_k_core active neighbors, so it belongs to the
                // current_k_core-core.
                current_k_core++;
                checkCancellation(getOrigin());
            }
        } catch (Throwable _e) {
            // cleanup() runs on both the failing and the normal path, and the caught Throwable is
            // rethrown as is.
            cleanup();
            throw _e;
        }
        // Example with two vertices joined by one edge and min_core 0. Both counts start at 1, and
        // levels 0 and 1 stamp nothing. At level 2 both vertices are stamped with 1. The next pass
        // decrements and deactivates them and leaves active_nodes_left false. The level then moves
        // to 3 and the loop ends, so 3 - 2 returns 1. If max_core stops the loop instead, this
        // returns max_core - 1; if min_core > max_core, it returns min_core - 2.
        final long _return = current_k_core - 2L;
        cleanup();
        return _return;
    }

    /**
     * Puts every vertex into its starting state: core 0, active, not just deleted, and a count of
     * out-degree plus in-degree. A self-loop adds 2 and parallel edges add one each.
     * DecrementDirected subtracts exactly the same amounts because it walks the same out and in
     * lists.
     */
    private final class InitDirected extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        LongProperty kCore;
        BooleanProperty active;
        BooleanProperty justDeleted;
        GmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        IntegerProperty activeNeighbors;

        private InitDirected(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return this.runtimeConfig;
        }

        private TaskContext getOrigin() {
            return this.origin;
        }

        @LoopName("_foreach99")
        public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
            int v;
            for (v = fromIndex; v < toIndex; v++) {
                kCore.set(v, 0L);
                active.set(v, true);
                justDeleted.set(v, false);
                // Each degree is narrowed to int before the sum, to match the int array that holds
                // the counts.
                activeNeighbors.set(v, (int) vertexTable.outDegree(v) + (int) vertexTable.inDegree(v));
            }
            // Cancellation is checked once per segment, after its whole range is done, rather than
            // once per vertex.
            Kcore.checkCancellation(getOrigin());
        }

    }

    /**
     * Pushes the removals stamped in the previous mark pass. For every vertex with justDeleted
     * set, it lowers by one the count of the other end of each of its out-edges and in-edges.
     */
    private final class DecrementDirected extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        GmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        IntegerProperty activeNeighbors;
        BooleanProperty justDeleted;

        private DecrementDirected(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return this.runtimeConfig;
        }

        private TaskContext getOrigin() {
            return this.origin;
        }

        @LoopName("_foreach100")
        public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
            int v;
            int outNeighbor;
            int inNeighbor;
            long edge_index;
            long edge;
            for (v = fromIndex; v < toIndex; v++) {
                if (justDeleted.get(v)) {
                    // out-neighbors
                    long endExclusive = edgeTable.begin(v + 1);
                    edge_index = edgeTable.begin(v);
                    while (edge_index < endExclusive) {
                        edge = edge_index;
                        GmEdgeTableWithProperties neighborEdgeTable = edgeTable;
                        outNeighbor = edgeTable.nodeIdx(edge);
                        neighborEdgeTable.getDestinationTable();
                        activeNeighbors.atomicAdd(outNeighbor, -1);
                        edge_index++;
                    }
                    // in-neighbors
                    long endExclusive1 = edgeTable.rBegin(v + 1);
                    edge_index = edgeTable.rBegin(v);
                    while (edge_index < endExclusive1) {
                        edge = edge_index;
                        edgeTable.eRev2Idx(edge);
                        GmEdgeTableWithProperties neighborEdgeTable = edgeTable;
                        inNeighbor = edgeTable.rNodeIdx(edge);
                        neighborEdgeTable.getSourceTable();
                        activeNeighbors.atomicAdd(inNeighbor, -1);
                        edge_index++;
                    }
                }
            }
            Kcore.checkCancellation(getOrigin());
        }

    }

    /**
     * For each active vertex, chooses one of three outcomes. A vertex stamped in the previous pass
     * is deactivated, since its neighbors have now been decremented. A vertex whose count is below
     * current_k_core is stamped with current_k_core - 1 and flagged justDeleted. Any other vertex
     * stays active. The outcome reads and writes only v's own entries, which no other segment
     * touches during this loop, so it does not depend on thread order.
     */
    private final class MarkDirected extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        /**
         * The level being tested. The driver copies it in before each run.
         */
        long current_k_core = 0L;
        /**
         * Shared results that every segment ORs into once. The driver sets both before a run and
         * reads them after it.
         */
        GmAtomicBoolean active_nodes_left = new GmAtomicBoolean(false);
        GmAtomicBoolean nodes_just_deleted = new GmAtomicBoolean(false);
        GmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        LongProperty kCore;
        IntegerProperty activeNeighbors;
        BooleanProperty justDeleted;
        BooleanProperty active;

        private MarkDirected(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return this.runtimeConfig;
        }

        private TaskContext getOrigin() {
            return this.origin;
        }

        @LoopName("_foreach103")
        public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
            int v;
            // Results are gathered in locals and merged with one atomicOr per flag per segment,
            // rather than with an atomic write for each vertex.
            boolean active_nodes_left_prv = false;
            active_nodes_left_prv = false;
            boolean nodes_just_deleted_prv = false;
            nodes_just_deleted_prv = false;
            for (v = fromIndex; v < toIndex; v++) {
                if (active.get(v)) {
                    // Deactivation happens one pass after stamping. In between, the decrement pass
                    // has subtracted this vertex from its neighbors' counts.
                    if (justDeleted.get(v)) {
                        active.set(v, false);
                        justDeleted.set(v, false);
                    } else if (activeNeighbors.get(v) < current_k_core) {
                        nodes_just_deleted_prv = true;
                        active_nodes_left_prv = true;
                        kCore.set(v, current_k_core - 1L);
                        justDeleted.set(v, true);
                    } else {
                        active_nodes_left_prv = true;
                    }
                }
            }
            active_nodes_left.atomicOr(active_nodes_left_prv);
            nodes_just_deleted.atomicOr(nodes_just_deleted_prv);
            Kcore.checkCancellation(getOrigin());
        }

    }

    /**
     * Undirected variant with the same flow as k_coreDirected0; only the counting of neighbors
     * differs. getGraph() must return an UndirectedGmGraph, which is the only kind k_core routes
     * here.
     */
    @Procedure
    public long k_coreUndirected0(GmGraphWithProperties graphWithProperties, long min_core, long max_core, @Node String kCoreName) throws InterruptedException {
        UndirectedGmGraph graph = (UndirectedGmGraph) graphWithProperties.getGraph();
        GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
        GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
        long current_k_core;
        if (!graph.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
        }
        try {
            // begin "main" variable declarations
            LongProperty kCore = (LongProperty) graphWithProperties.getVertexPropertyByName(kCoreName);
            // Same precondition as the directed variant. A size mismatch throws inside the try, so
            // cleanup() runs.
            if (kCore.size() != graph.numVertices()) {
                throw new IllegalArgumentException(kCore + " is not a valid " + "node" + " property for " + graph);
            }
            String activeNeighborsName = "$_G_active_nbrs$1";
            // The scratch arrays use names distinct from the directed and heterogeneous variants'
            // names. Each array is attached to the graph and passed to addResource right after
            // allocation.
            IntegerProperty activeNeighbors = new IntegerProperty(getDataStructureFactory().allocateIntArray(vertexTable.numVertices()));
            graphWithProperties.addVertexPropertyByName(activeNeighborsName, activeNeighbors);
            addResource(activeNeighbors);
            String activeName = "$_G_active$1";
            BooleanProperty active = new BooleanProperty(getDataStructureFactory().allocateBooleanArray(vertexTable.numVertices()));
            graphWithProperties.addVertexPropertyByName(activeName, active);
            addResource(active);
            String justDeletedName = "$_G_just_deleted$1";
            BooleanProperty justDeleted = new BooleanProperty(getDataStructureFactory().allocateBooleanArray(vertexTable.numVertices()));
            graphWithProperties.addVertexPropertyByName(justDeletedName, justDeleted);
            addResource(justDeleted);
            boolean nodes_just_deleted;
            boolean active_nodes_left;
            // end "main" variable declarations
            current_k_core = 0L;
            nodes_just_deleted = false;
            active_nodes_left = false;
            active_nodes_left = true;
            nodes_just_deleted = false;
            // foreach initUndirected
            InitUndirected initUndirected = new InitUndirected(getRuntimeConfig(), getOrigin());
            initUndirected.kCore = kCore;
            initUndirected.active = active;
            initUndirected.justDeleted = justDeleted;
            initUndirected.graph = graph;
            initUndirected.graphWithProperties = graphWithProperties;
            initUndirected.vertexTable = vertexTable;
            initUndirected.edgeTable = edgeTable;
            initUndirected.activeNeighbors = activeNeighbors;
            initUndirected.from = 0;
            initUndirected.to = vertexTable.numVertices();
            Parallel.foreach(initUndirected);
            current_k_core = min_core;
            // fixed point
            final DecrementUndirected decrementUndirected = new DecrementUndirected(getRuntimeConfig(), getOrigin());
            final MarkUndirected markUndirected = new MarkUndirected(getRuntimeConfig(), getOrigin());
            // Same level loop as the directed variant. Stop conditions, flag resets and the
            // decrement-then-mark order carry the same reasons.
            while ((current_k_core <= max_core) && active_nodes_left) {
                do {
                    nodes_just_deleted = false;
                    active_nodes_left = false;
                    // foreach decrementUndirected
                    decrementUndirected.graph = graph;
                    decrementUndirected.graphWithProperties = graphWithProperties;
                    decrementUndirected.vertexTable = vertexTable;
                    decrementUndirected.edgeTable = edgeTable;
                    decrementUndirected.activeNeighbors = activeNeighbors;
                    decrementUndirected.justDeleted = justDeleted;
                    decrementUndirected.from = 0;
                    decrementUndirected.to = vertexTable.numVertices();
                    Parallel.foreach(decrementUndirected);
                    // foreach markUndirected
                    markUndirected.graph = graph;
                    markUndirected.graphWithProperties = graphWithProperties;
                    markUndirected.vertexTable = vertexTable;
                    markUndirected.edgeTable = edgeTable;
                    markUndirected.nodes_just_deleted.set(nodes_just_deleted);
                    markUndirected.active_nodes_left.set(active_nodes_left);
                    markUndirected.kCore = kCore;
                    markUndirected.current_k_core = current_k_core;
                    markUndirected.activeNeighbors = activeNeighbors;
                    markUndirected.justDeleted = justDeleted;
                    markUndirected.active = active;
                    markUndirected.from = 0;
                    markUndirected.to = vertexTable.numVertices();
                    Parallel.foreach(markUndirected);
                    nodes_just_deleted = markUndirected.nodes_just_deleted.get();
                    active_nodes_left = markUndirected.active_nodes_left.get();
                    checkCancellation(getOrigin());
                } while (nodes_just_deleted);
                current_k_core++;
                checkCancellation(getOrigin());
            }
        } catch (Throwable _e) {
            cleanup();
            throw _e;
        }
        // Same result rule as the directed variant: the last level reached minus two, so a graph
        // peeled empty at level c returns c - 1.
        final long _return = current_k_core - 2L;
        cleanup();
        return _return;
    }

    /**
     * Starting state matching InitDirected, except that the count is the out-degree alone.
     */
    private final class InitUndirected extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        LongProperty kCore;
        BooleanProperty active;
        BooleanProperty justDeleted;
        UndirectedGmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        IntegerProperty activeNeighbors;

        private InitUndirected(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return this.runtimeConfig;
        }

        private TaskContext getOrigin() {
            return this.origin;
        }

        @LoopName("_foreach104")
        public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
            int v;
            for (v = fromIndex; v < toIndex; v++) {
                kCore.set(v, 0L);
                active.set(v, true);
                justDeleted.set(v, false);
                // Each undirected edge is stored in both directions, so the out-degree counts each
                // incident edge once. DecrementUndirected walks the same out list.
                activeNeighbors.set(v, (int) vertexTable.outDegree(v));
            }
            Kcore.checkCancellation(getOrigin());
        }

    }

    /**
     * Walks only the out list of each vertex with justDeleted set and uses no reverse index. A
     * neighbor joined by several stored edges is decremented once per edge, matching how the count
     * was built.
     */
    private final class DecrementUndirected extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        UndirectedGmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        IntegerProperty activeNeighbors;
        BooleanProperty justDeleted;

        private DecrementUndirected(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return this.runtimeConfig;
        }

        private TaskContext getOrigin() {
            return this.origin;
        }

        @LoopName("_foreach105")
        public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
            int v;
            int outNeighbor;
            long edge_index;
            long edge;
            for (v = fromIndex; v < toIndex; v++) {
                if (justDeleted.get(v)) {
                    // out-neighbors
                    long endExclusive = edgeTable.begin(v + 1);
                    edge_index = edgeTable.begin(v);
                    while (edge_index < endExclusive) {
                        edge = edge_index;
                        GmEdgeTableWithProperties neighborEdgeTable = edgeTable;
                        outNeighbor = edgeTable.nodeIdx(edge);
                        neighborEdgeTable.getDestinationTable();
                        activeNeighbors.atomicAdd(outNeighbor, -1);
                        edge_index++;
                    }
                }
            }
            Kcore.checkCancellation(getOrigin());
        }

    }

    /**
     * Same decision rules as MarkDirected; the only difference is the declared type of graph.
     */
    private final class MarkUndirected extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        long current_k_core = 0L;
        GmAtomicBoolean active_nodes_left = new GmAtomicBoolean(false);
        GmAtomicBoolean nodes_just_deleted = new GmAtomicBoolean(false);
        UndirectedGmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        LongProperty kCore;
        IntegerProperty activeNeighbors;
        BooleanProperty justDeleted;
        BooleanProperty active;

        private MarkUndirected(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return this.runtimeConfig;
        }

        private TaskContext getOrigin() {
            return this.origin;
        }

        @LoopName("_foreach108")
        public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
            int v;
            boolean active_nodes_left_prv = false;
            active_nodes_left_prv = false;
            boolean nodes_just_deleted_prv = false;
            nodes_just_deleted_prv = false;
            for (v = fromIndex; v < toIndex; v++) {
                if (active.get(v)) {
                    if (justDeleted.get(v)) {
                        active.set(v, false);
                        justDeleted.set(v, false);
                    } else if (activeNeighbors.get(v) < current_k_core) {
                        nodes_just_deleted_prv = true;
                        active_nodes_left_prv = true;
                        kCore.set(v, current_k_core - 1L);
                        justDeleted.set(v, true);
                    } else {
                        active_nodes_left_prv = true;
                    }
                }
            }
            active_nodes_left.atomicOr(active_nodes_left_prv);
            nodes_just_deleted.atomicOr(nodes_just_deleted_prv);
            Kcore.checkCancellation(getOrigin());
        }

    }

    /**
     * Multitable variant. Scratch state is one array per vertex table, attached to that table
     * under a name shared by all tables, and each loop looks its arrays up by name on the table it
     * is run for. Each loop runs once per vertex table, in the order given by getVertexTables().
     * The result property is also fetched by kCoreName from each table rather than from the graph.
     */
    @Procedure
    public long k_coreHeterogeneous0(GmGraphWithProperties graphWithProperties, long min_core, long max_core, @Node String kCoreName) throws InterruptedException {
        GmGraph graph = graphWithProperties.getGraph();
        long current_k_core;
        if (!graph.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
        }
        try {
            // begin "main" variable declarations
            String activeNeighborsName = "$_G_active_nbrs$0";
            {
                // Allocation is split into three passes over the vertex tables, one per scratch
                // array, so every table ends up with all three.
                Iterator<GmVertexTableWithProperties> it0 = graphWithProperties.getVertexTables().iterator();
                while (it0.hasNext()) {
                    GmVertexTableWithProperties vertexTable = it0.next();
                    IntegerProperty partialActiveNeighbors = new IntegerProperty(getDataStructureFactory().allocateIntArray(vertexTable.numVertices()));
                    vertexTable.addPropertyByName(activeNeighborsName, partialActiveNeighbors);
                    addResource(partialActiveNeighbors);
                }
            }
            String activeName = "$_G_active$0";
            {
                Iterator<GmVertexTableWithProperties> it1 = graphWithProperties.getVertexTables().iterator();
                while (it1.hasNext()) {
                    GmVertexTableWithProperties vertexTable = it1.next();
                    BooleanProperty partialActive = new BooleanProperty(getDataStructureFactory().allocateBooleanArray(vertexTable.numVertices()));
                    vertexTable.addPropertyByName(activeName, partialActive);
                    addResource(partialActive);
                }
            }
            String justDeletedName = "$_G_just_deleted$0";
            {
                Iterator<GmVertexTableWithProperties> it2 = graphWithProperties.getVertexTables().iterator();
                while (it2.hasNext()) {
                    GmVertexTableWithProperties vertexTable = it2.next();
                    BooleanProperty partialJustDeleted = new BooleanProperty(getDataStructureFactory().allocateBooleanArray(vertexTable.numVertices()));
                    vertexTable.addPropertyByName(justDeletedName, partialJustDeleted);
                    addResource(partialJustDeleted);
                }
            }
            boolean nodes_just_deleted;
            boolean active_nodes_left;
            // end "main" variable declarations
            current_k_core = 0L;
            nodes_just_deleted = false;
            active_nodes_left = false;
            active_nodes_left = true;
            nodes_just_deleted = false;
            // foreach initHeterogeneous
            InitHeterogeneous initHeterogeneous = new InitHeterogeneous(getRuntimeConfig(), getOrigin());
            {
                Iterator<GmVertexTableWithProperties> it3 = graphWithProperties.getVertexTables().iterator();
                while (it3.hasNext()) {
                    GmVertexTableWithProperties vertexTable = it3.next();
                    GmSetProperty<String> labels = vertexTable.getVertexLabels();
                    initHeterogeneous.vertexTable = vertexTable;
                    initHeterogeneous.labels = labels;
                    initHeterogeneous.from = 0;
                    initHeterogeneous.to = vertexTable.numVertices();
                    initHeterogeneous.kCoreName = kCoreName;
                    initHeterogeneous.activeName = activeName;
                    initHeterogeneous.justDeletedName = justDeletedName;
                    initHeterogeneous.graph = graph;
                    initHeterogeneous.graphWithProperties = graphWithProperties;
                    initHeterogeneous.activeNeighborsName = activeNeighborsName;
                    Parallel.foreach(initHeterogeneous);
                }
            }
            // Levels below min_core are skipped, as in the other variants.
            current_k_core = min_core;
            // fixed point
            final DecrementHeterogeneous decrementHeterogeneous = new DecrementHeterogeneous(getRuntimeConfig(), getOrigin());
            final MarkHeterogeneous markHeterogeneous = new MarkHeterogeneous(getRuntimeConfig(), getOrigin());
            // Same level loop as the other variants, but every inner step is repeated once per
            // vertex table.
            while ((current_k_core <= max_core) && active_nodes_left) {
                do {
                    nodes_just_deleted = false;
                    active_nodes_left = false;
                    // foreach decrementHeterogeneous
                    Iterator<GmVertexTableWithProperties> it4 = graphWithProperties.getVertexTables().iterator();
                    while (it4.hasNext()) {
                        GmVertexTableWithProperties vertexTable = it4.next();
                        GmSetProperty<String> labels = vertexTable.getVertexLabels();
                        decrementHeterogeneous.vertexTable = vertexTable;
                        decrementHeterogeneous.labels = labels;
                        decrementHeterogeneous.from = 0;
                        decrementHeterogeneous.to = vertexTable.numVertices();
                        decrementHeterogeneous.graph = graph;
                        decrementHeterogeneous.graphWithProperties = graphWithProperties;
                        decrementHeterogeneous.activeNeighborsName = activeNeighborsName;
                        decrementHeterogeneous.justDeletedName = justDeletedName;
                        Parallel.foreach(decrementHeterogeneous);
                    }
                    // foreach markHeterogeneous
                    Iterator<GmVertexTableWithProperties> it5 = graphWithProperties.getVertexTables().iterator();
                    while (it5.hasNext()) {
                        GmVertexTableWithProperties vertexTable = it5.next();
                        GmSetProperty<String> labels = vertexTable.getVertexLabels();
                        markHeterogeneous.vertexTable = vertexTable;
                        markHeterogeneous.labels = labels;
                        markHeterogeneous.from = 0;
                        markHeterogeneous.to = vertexTable.numVertices();
                        markHeterogeneous.graph = graph;
                        markHeterogeneous.graphWithProperties = graphWithProperties;
                        // Unlike the other variants, the flags are copied in before each table and
                        // read out after it. The locals therefore carry the OR across all tables
                        // of a pass, and they return to false only at the top of the do loop.
                        markHeterogeneous.nodes_just_deleted.set(nodes_just_deleted);
                        markHeterogeneous.active_nodes_left.set(active_nodes_left);
                        markHeterogeneous.kCoreName = kCoreName;
                        markHeterogeneous.current_k_core = current_k_core;
                        markHeterogeneous.activeNeighborsName = activeNeighborsName;
                        markHeterogeneous.justDeletedName = justDeletedName;
                        markHeterogeneous.activeName = activeName;
                        Parallel.foreach(markHeterogeneous);
                        nodes_just_deleted = markHeterogeneous.nodes_just_deleted.get();
                        active_nodes_left = markHeterogeneous.active_nodes_left.get();
                    }
                    // Cancellation is checked once per full pass over all tables.
                    checkCancellation(getOrigin());
                } while (nodes_just_deleted);
                current_k_core++;
                checkCancellation(getOrigin());
            }
        } catch (Throwable _e) {
            cleanup();
            throw _e;
        }
        // Same result rule as the other variants: the last level reached minus two.
        final long _return = current_k_core - 2L;
        cleanup();
        return _return;
    }

    /**
     * Initializes one vertex table to the same starting state as InitDirected, with the count
     * built from the table's out-degree plus in-degree.
     */
    private final class InitHeterogeneous extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        GmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmSetProperty<String> labels;
        GmVertexTableWithProperties vertexTable;
        String kCoreName;
        String activeNeighborsName;
        String justDeletedName;
        String activeName;

        private InitHeterogeneous(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return this.runtimeConfig;
        }

        private TaskContext getOrigin() {
            return this.origin;
        }

        @LoopName("_foreach109")
        public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
            int v;
            // The four arrays are looked up by name once per segment, before the loop, so the
            // per-vertex work is plain indexed access.
            LongProperty kCore = (LongProperty) vertexTable.getPropertyByName(kCoreName);
            BooleanProperty active = (BooleanProperty) vertexTable.getPropertyByName(activeName);
            BooleanProperty justDeleted = (BooleanProperty) vertexTable.getPropertyByName(justDeletedName);
            IntegerProperty activeNeighbors = (IntegerProperty) vertexTable.getPropertyByName(activeNeighborsName);
            for (v = fromIndex; v < toIndex; v++) {
                kCore.set(v, 0L);
                active.set(v, true);
                justDeleted.set(v, false);
                activeNeighbors.set(v, (int) vertexTable.outDegree(v) + (int) vertexTable.inDegree(v));
            }
            Kcore.checkCancellation(getOrigin());
        }

    }

    /**
     * For each vertex with justDeleted set in the current table, walks its out-edges in every edge
     * table that has this table as source, and its in-edges in every edge table that has this
     * table as destination. Each step lowers the count held in the neighbor's own table.
     */
    private final class DecrementHeterogeneous extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        GmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmSetProperty<String> labels;
        GmVertexTableWithProperties vertexTable;
        String activeNeighborsName;
        String justDeletedName;

        private DecrementHeterogeneous(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return this.runtimeConfig;
        }

        private TaskContext getOrigin() {
            return this.origin;
        }

        @LoopName("_foreach110")
        public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
            int v;
            // These two lookups are on the table being processed; neighbor counts are looked up
            // separately for each edge table.
            IntegerProperty activeNeighbors = (IntegerProperty) vertexTable.getPropertyByName(activeNeighborsName);
            BooleanProperty justDeleted = (BooleanProperty) vertexTable.getPropertyByName(justDeletedName);
            for (v = fromIndex; v < toIndex; v++) {
                if (justDeleted.get(v)) {
                    // out-neighbors, in every edge table whose source is this vertex table
                    Iterator<GmEdgeTableWithProperties> it6 = vertexTable.getEdgeTablesWhereSource().iterator();
                    while (it6.hasNext()) {
                        GmEdgeTableWithProperties edgeTable = it6.next();
                        LongArray begin = edgeTable.getBegin();
                        GmVertexTableWithProperties neighborVertexTable = edgeTable.getDestinationTable();
                        neighborVertexTable.getVertexLabels();
                        edgeTable.getDestinationTable();
                        // The destination may be a different vertex table, so its count array is
                        // fetched from that table by the shared name, not from vertexTable.
                        // atomicAdd is needed because segments and vertices in other tables can
                        // hit the same neighbor.
                        IntegerProperty neighborActiveNeighbors = (IntegerProperty) neighborVertexTable.getPropertyByName(activeNeighborsName);
                        // getBegin() is indexed by source vertex within this edge table;
                        // [begin(v), begin(v + 1)) is v's out-edge range, and nodeIdx(edge) gives
                        // the destination's index in the destination table.
                        long endExclusive = begin.get(v + 1);
                        for (long edge = begin.get(v); edge < endExclusive; edge++) {
                            int neighbor = edgeTable.nodeIdx(edge);
                            neighborActiveNeighbors.atomicAdd(neighbor, -1);
                        }
                    }
                    // in-neighbors, in every edge table whose destination is this vertex table
                    Iterator<GmEdgeTableWithProperties> it7 = vertexTable.getEdgeTablesWhereDestination().iterator();
                    while (it7.hasNext()) {
                        GmEdgeTableWithProperties edgeTable = it7.next();
                        // The reverse index plays the same role for in-edges. The range is read at
                        // v and v + 1, and rNodeIdx(edge) gives each edge's source index in the
                        // source table.
                        LongArray reverseBegin = edgeTable.getRBegin();
                        GmVertexTableWithProperties neighborVertexTable = edgeTable.getSourceTable();
                        neighborVertexTable.getVertexLabels();
                        edgeTable.getSourceTable();
                        IntegerProperty neighborActiveNeighbors = (IntegerProperty) neighborVertexTable.getPropertyByName(activeNeighborsName);
                        long endExclusive1 = reverseBegin.get(v + 1);
                        for (long edge = reverseBegin.get(v); edge < endExclusive1; edge++) {
                            edgeTable.eRev2Idx(edge);
                            int neighbor = edgeTable.rNodeIdx(edge);
                            neighborActiveNeighbors.atomicAdd(neighbor, -1);
                        }
                    }
                }
            }
            Kcore.checkCancellation(getOrigin());
        }

    }

    /**
     * Same decision rules as MarkDirected, applied to one vertex table per run, with its arrays
     * looked up by name.
     */
    private final class MarkHeterogeneous extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        long current_k_core = 0L;
        GmAtomicBoolean active_nodes_left = new GmAtomicBoolean(false);
        GmAtomicBoolean nodes_just_deleted = new GmAtomicBoolean(false);
        GmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmSetProperty<String> labels;
        GmVertexTableWithProperties vertexTable;
        String kCoreName;
        String activeNeighborsName;
        String justDeletedName;
        String activeName;

        private MarkHeterogeneous(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return this.runtimeConfig;
        }

        private TaskContext getOrigin() {
            return this.origin;
        }

        @LoopName("_foreach113")
        public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
            int v;
            // kCoreName is looked up on each table in turn, so every vertex table's run writes
            // core numbers into its own property of that name.
            LongProperty kCore = (LongProperty) vertexTable.getPropertyByName(kCoreName);
            IntegerProperty activeNeighbors = (IntegerProperty) vertexTable.getPropertyByName(activeNeighborsName);
            BooleanProperty justDeleted = (BooleanProperty) vertexTable.getPropertyByName(justDeletedName);
            BooleanProperty active = (BooleanProperty) vertexTable.getPropertyByName(activeName);
            boolean active_nodes_left_prv = false;
            active_nodes_left_prv = false;
            boolean nodes_just_deleted_prv = false;
            nodes_just_deleted_prv = false;
            for (v = fromIndex; v < toIndex; v++) {
                if (active.get(v)) {
                    if (justDeleted.get(v)) {
                        active.set(v, false);
                        justDeleted.set(v, false);
                    } else if (activeNeighbors.get(v) < current_k_core) {
                        nodes_just_deleted_prv = true;
                        active_nodes_left_prv = true;
                        kCore.set(v, current_k_core - 1L);
                        justDeleted.set(v, true);
                    } else {
                        active_nodes_left_prv = true;
                    }
                }
            }
            active_nodes_left.atomicOr(active_nodes_left_prv);
            nodes_just_deleted.atomicOr(nodes_just_deleted_prv);
            Kcore.checkCancellation(getOrigin());
        }

    }

    /**
     * Reports which parameters a procedure writes. For all four names, index 3 (the kCoreName
     * property that receives core numbers) is the only output, and indices 0 to 2 are inputs. A
     * null name throws NullPointerException; an unknown name or an index outside 0 to 3 throws
     * IllegalArgumentException.
     */
    public boolean isOutArg(String procedureName, int argIndex) {
        if (procedureName == null) {
            throw new NullPointerException("procedureName must not be null");
        }
        switch (procedureName) {
            case "k_core":
                switch (argIndex) {
                    case 0:
                        return false;
                    case 1:
                        return false;
                    case 2:
                        return false;
                    case 3:
                        return true;
                    default:
                        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
                }
            case "k_coreDirected0":
                switch (argIndex) {
                    case 0:
                        return false;
                    case 1:
                        return false;
                    case 2:
                        return false;
                    case 3:
                        return true;
                    default:
                        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
                }
            case "k_coreUndirected0":
                switch (argIndex) {
                    case 0:
                        return false;
                    case 1:
                        return false;
                    case 2:
                        return false;
                    case 3:
                        return true;
                    default:
                        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
                }
            case "k_coreHeterogeneous0":
                switch (argIndex) {
                    case 0:
                        return false;
                    case 1:
                        return false;
                    case 2:
                        return false;
                    case 3:
                        return true;
                    default:
                        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
                }
            default:
                throw new IllegalArgumentException("unknown procedure name: " + procedureName);
        }
    }
}
