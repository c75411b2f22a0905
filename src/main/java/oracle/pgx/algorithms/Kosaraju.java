/*
 * Labels every vertex of a graph with a component number using two traversal passes, and returns
 * how many labels were handed out. The public kosaraju entry sends undirected graphs to one
 * procedure and multi-table graphs to a procedure that always throws. All other graphs go to the
 * directed procedure, whose steps match the undirected one. Each procedure resets the caller's
 * long vertex property to -1 and a scratch boolean property to false in parallel. It then runs
 * depth-first searches that append vertices to one shared list in post-visit order, then walks
 * that list backwards, starting a breadth-first search from each still-unlabelled vertex; inner
 * classes receive the shared properties, list and current label as fields the procedure assigns
 * before every traversal.
 */
package oracle.pgx.algorithms;

import it.unimi.dsi.fastutil.ints.IntIterator;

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
import oracle.pgx.runtime.bfs.Dfs;
import oracle.pgx.runtime.collection.VertexIterator;
import oracle.pgx.runtime.collection.sequence.VertexArrayList;
import oracle.pgx.runtime.collection.sequence.VertexSequence;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.property.impl.LongProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public final class Kosaraju extends App {
    public Kosaraju() {
        this(null);
    }

    /**
     * Hands origin to App; the procedures pass getOrigin() into each worker, and the reset workers
     * use it for their cancellation checks.
     */
    public Kosaraju(TaskContext origin) {
        super(origin);
    }

    /**
     * Chooses the procedure by graph kind. The undirected test comes first, so an undirected graph
     * that is also multi-table still goes to kosarajuUndirected0. Returns that procedure's label
     * count, with the labels written into the property named by _G_scc_name.
     */
    @ProxyProcedure
    public long kosaraju(
            GmGraphWithProperties _G_WithProperties,
            @Node String _G_scc_name)
            throws InterruptedException {
        if (_G_WithProperties.getGraph() instanceof UndirectedGmGraph) {
            return kosarajuUndirected0(_G_WithProperties, _G_scc_name);
        } else if (_G_WithProperties.getGraph().isMultitable()) {
            return kosarajuHeterogeneous0(_G_WithProperties, _G_scc_name);
        } else {
            return kosarajuDirected0(_G_WithProperties, _G_scc_name);
        }
    }

    /**
     * Parallel reset worker for the directed procedure. The procedure sets from and to and passes
     * it to Parallel.foreach, and doSegment receives half-open sub-ranges [from, to) of vertex
     * indexes.
     */
    private final class _foreach20 extends ThreadPool.ForEachInt {
        private final RuntimeConfig __runtimeConfig;
        private final TaskContext __origin;
        BooleanProperty _G_checked;
        LongProperty _G_scc;
        GmGraph G33;
        GmGraphWithProperties _G33_WithProperties;
        GmVertexTableWithProperties __G33VertexTable;
        GmEdgeTableWithProperties __G33EdgeTable;
        GmVertexTableWithProperties __merged11VertexTable;

        private _foreach20(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return __runtimeConfig;
        }

        private TaskContext getOrigin() {
            return __origin;
        }

        @LoopName("_foreach20")
        public void doSegment(int _merged11_from, int _merged11_to) throws InterruptedException {
            for (int merged11 = _merged11_from; merged11 < _merged11_to; merged11++) {
                // -1 marks a vertex as not yet labelled. The BFS pass tests for exactly this
                // value, and labels start at 0, so no real label collides with it.
                _G_scc.set(merged11, (long) -1);
                // Clears the visited flag the DFS pass reads, so that pass does not depend on what
                // the newly allocated array held.
                _G_checked.set(merged11, false);
            }
            // Runs once per segment after its writes, so a cancellation request is noticed between
            // segments rather than inside one.
            checkCancellation(getOrigin());
        }
    }

    /**
     * Depth-first pass. The procedure assigns queue and _G_checked before each doDfs, so every
     * search appends to one list and shares one set of visited flags across all start vertices.
     */
    private final class _dfs0 extends Dfs {
        private final TaskContext __origin;
        BooleanProperty _G_checked;
        /**
         * This default list is replaced by the procedure's shared list before any search runs;
         * appending to it instead would lose the order the BFS pass reads.
         */
        VertexSequence queue = new VertexArrayList();
        int t0;
        GmVertexTableWithProperties __t0VertexTable;

        private _dfs0(GmGraph g, DataStructureFactory __structureFactory, RuntimeConfig __runtimeConfig,
                TaskContext __origin) {
            super(g, false, __structureFactory, __runtimeConfig);
            this.__origin = __origin;
        }

        private TaskContext getOrigin() {
            return __origin;
        }

        public void visitPre(int n) throws InterruptedException {}

        /**
         * Appends n to the shared list and marks it visited, so the procedure's outer loop skips n
         * as a start vertex and later searches do not re-enter it.
         */
        public void visitPost(int n) throws InterruptedException {
            queue.pushBack(n);
            _G_checked.set(n, true);
        }

        /**
         * Lets the search step only onto vertices not yet finished, which keeps vertices collected
         * by an earlier search out of later ones.
         */
        public boolean checkNavigator(int n, long n_idx0) throws InterruptedException {
            return !_G_checked.get(n);
        }
    }

    /**
     * Labelling pass. Every vertex visited forward gets compId, which the procedure copies in
     * before each doBfsForward.
     */
    private final class _bfs2 extends Bfs {
        private final RuntimeConfig __runtimeConfig;
        private final TaskContext __origin;
        LongProperty _G_scc;
        /**
         * Holds the label for the running search only. The procedure's local compId is the counter
         * that advances, so this copy must be refreshed before each search.
         */
        long compId = 0L;
        int t1;
        GmVertexTableWithProperties __t1VertexTable;

        private _bfs2(GmGraph g, DataStructureFactory __structureFactory, RuntimeConfig __runtimeConfig,
                TaskContext __origin) {
            super(g, true, false, false, false,
                    __structureFactory, __runtimeConfig);
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return __runtimeConfig;
        }

        private TaskContext getOrigin() {
            return __origin;
        }

        public void visitFw(int n) throws InterruptedException {
            _G_scc.set(n, compId);
        }

        public void visitRv(int n) throws InterruptedException {}

        public boolean checkNavigator(int n, long n_idx1) throws InterruptedException {
            // Only unlabelled vertices are entered, so a search stops at vertices an earlier
            // search labelled and never overwrites their label.
            return (_G_scc.get(n) == (long) -1);
        }
    }

    /**
     * Version for directed graphs
     */
    @Procedure
    public long kosarajuDirected0(
            GmGraphWithProperties _G33_WithProperties,
            @Node String _G_scc_name)
            throws InterruptedException {
        GmGraph G33 = (GmGraph) _G33_WithProperties.getGraph();
        GmVertexTableWithProperties __G33VertexTable = _G33_WithProperties.getMainVertexTable();
        GmEdgeTableWithProperties __G33EdgeTable = _G33_WithProperties.getMainEdgeTable();
        // Checked before the try block, so this rejection happens before any property is allocated
        // and without calling cleanup().
        if (!G33.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + G33 + " is not semi-sorted");
        }
        // Begin memory management
        try {
            // End memory management
            LongProperty _G_scc =
                    (LongProperty) _G33_WithProperties.getVertexPropertyByName(_G_scc_name);
            // The output property needs exactly one slot per vertex. The cast above already throws
            // ClassCastException if the name refers to a property that is not a LongProperty.
            if (_G_scc.size() != G33.numVertices()) {
                throw new IllegalArgumentException(_G_scc + " is not a valid " + ("node") + " property for " + G33);
            }
            // Scratch visited flags, one per vertex, attached to the graph under this name; the
            // undirected procedure uses a different name.
            final String _G_checked_name = "$_G_checked$1";
            BooleanProperty _G_checked =
                    new BooleanProperty(getDataStructureFactory()
                            .allocateBooleanArray((int) __G33VertexTable.numVertices()));
            _G33_WithProperties.addVertexPropertyByName(_G_checked_name, _G_checked);

            // Registered with the App's resources; the finally block calls cleanup() on every exit
            // from the try.
            addResource(_G_checked);


            // Receives vertices in the order the DFS pass finishes them; the BFS pass reads it
            // back to front.
            VertexSequence queue = new VertexArrayList();

            // The next label to hand out, and at the end the count of labels used.
            long compId = 0L;


            // BEGIN PROCEDURE Kosaraju
            {
                {
                    // BEGIN ParallelForeach
                    compId = 0L;
                    // Every field the worker reads is set before Parallel.foreach runs, and from 0
                    // to numVertices spans every vertex index.
                    _foreach20 _foreach201 = new _foreach20(getRuntimeConfig(), getOrigin());
                    _foreach201.G33 = G33;
                    _foreach201._G33_WithProperties = _G33_WithProperties;
                    _foreach201.__G33VertexTable = __G33VertexTable;
                    _foreach201.__G33EdgeTable = __G33EdgeTable;
                    _foreach201._G_scc = _G_scc;
                    _foreach201._G_checked = _G_checked;
                    _foreach201.from = 0;
                    _foreach201.to = (int) __G33VertexTable.numVertices();

                    // Actual parallel for
                    Parallel.foreach(_foreach201);

                    // END ParallelForeach
                }
                {
                    // BEGIN BFS/DFS
                    {
                        // ENTER BFS/DFS expression statement
                        {
                            // BEGIN DFS
                            {
                                int t0;
                                // One DFS object serves all start vertices. Its fields are
                                // reassigned before each prepare so it writes into the shared
                                // queue and visited flags.
                                _dfs0 _dfs01 =
                                        new _dfs0(G33, getDataStructureFactory(), getRuntimeConfig(), getOrigin());
                                addResource(_dfs01);
                                // Loop over all nodes in the graph
                                int bound13 = (int) __G33VertexTable.numVertices();
                                {
                                    GmVertexTableWithProperties __t0VertexTable = __G33VertexTable;
                                    for (
                                            t0 = 0; t0 < bound13; t0++
                                    ) {
                                        {
                                            // Vertices finished by an earlier search are skipped,
                                            // so each vertex starts a search at most once, with
                                            // starts tried in increasing index order.
                                            if (!_G_checked.get(t0)) {
                                                {
                                                    _dfs01.t0 = t0;
                                                    _dfs01.__t0VertexTable = __t0VertexTable;
                                                    _dfs01.queue = queue;
                                                    _dfs01._G_checked = _G_checked;
                                                    _dfs01.prepare(t0);
                                                    _dfs01.doDfs();
                                                }
                                            }
                                        }
                                    }
                                }
                                _dfs01.close();
                            }

                            // END DFS
                        }
                        // EXIT BFS/DFS



                    }
                    {
                        // BEGIN BFS/DFS
                        {
                            // ENTER BFS/DFS expression statement
                            {
                                // BEGIN BFS
                                {
                                    // One BFS object serves all start vertices; t1, compId and
                                    // _G_scc are reassigned before each prepare.
                                    _bfs2 _bfs21 =
                                            new _bfs2(G33, getDataStructureFactory(), getRuntimeConfig(), getOrigin());
                                    addResource(_bfs21);
                                    // Forward BFS
                                    // --- Reverse Iterate over queue ---
                                    VertexIterator iterator = queue.reverseIterator();
                                    // Reverse iteration takes the last-finished vertex first.
                                    // Example: the list [2, 1, 0] yields 0, 1, 2. If the search
                                    // from 0 labels 0 and 1 with 0, vertex 1 is skipped and vertex
                                    // 2 starts label 1, so the procedure returns 2.
                                    while (((IntIterator) iterator).hasNext()) {
                                        // hasNext and nextInt come from fastutil's IntIterator,
                                        // which reads primitive ints without boxing.
                                        int v = ((IntIterator) iterator).nextInt();
                                        // A vertex labelled by an earlier search does not start a
                                        // new one, so each label belongs to exactly one search.
                                        if (_G_scc.get(v) == (long) -1) {
                                            {
                                                _bfs21.t1 = v;
                                                _bfs21.compId = compId;
                                                _bfs21._G_scc = _G_scc;
                                                _bfs21.prepare(v);
                                                _bfs21.doBfsForward();
                                            }
                                            // Advances only after a search has run, so the labels
                                            // used are 0 through compId - 1 with no gaps.
                                            compId += 1;
                                        }
                                    }
                                    _bfs21.close();
                                }
                            }
                        }

                        // END BFS
                    }
                    // EXIT BFS/DFS

                }
                // END PROCEDURE Kosaraju
            }
            // Number of searches started. An empty graph runs neither pass and returns 0.
            return compId;
            // Begin memory management
        } finally {
            // Runs on normal return and on any exception thrown inside the try, including
            // cancellation.
            cleanup();
        }
        // End memory management
    }

    /**
     * Same reset worker as _foreach20, holding an UndirectedGmGraph for the undirected procedure.
     */
    private final class _foreach23 extends ThreadPool.ForEachInt {
        private final RuntimeConfig __runtimeConfig;
        private final TaskContext __origin;
        BooleanProperty _G_checked;
        LongProperty _G_scc;
        UndirectedGmGraph G34;
        GmGraphWithProperties _G34_WithProperties;
        GmVertexTableWithProperties __G34VertexTable;
        GmEdgeTableWithProperties __G34EdgeTable;
        GmVertexTableWithProperties __merged12VertexTable;

        private _foreach23(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return __runtimeConfig;
        }

        private TaskContext getOrigin() {
            return __origin;
        }

        @LoopName("_foreach23")
        public void doSegment(int _merged12_from, int _merged12_to) throws InterruptedException {
            for (int merged12 = _merged12_from; merged12 < _merged12_to; merged12++) {
                _G_scc.set(merged12, (long) -1);
                _G_checked.set(merged12, false);
            }
            checkCancellation(getOrigin());
        }
    }

    /**
     * Same collector as _dfs0 for the undirected procedure: appends each finished vertex to the
     * shared list and blocks re-entry through the visited flags.
     */
    private final class _dfs1 extends Dfs {
        private final TaskContext __origin;
        BooleanProperty _G_checked;
        VertexSequence queue = new VertexArrayList();
        int t0;
        GmVertexTableWithProperties __t0VertexTable;

        private _dfs1(GmGraph g, DataStructureFactory __structureFactory, RuntimeConfig __runtimeConfig,
                TaskContext __origin) {
            super(g, false, __structureFactory, __runtimeConfig);
            this.__origin = __origin;
        }

        private TaskContext getOrigin() {
            return __origin;
        }

        public void visitPre(int n) throws InterruptedException {}

        public void visitPost(int n) throws InterruptedException {
            queue.pushBack(n);
            _G_checked.set(n, true);
        }

        public boolean checkNavigator(int n, long n_idx0) throws InterruptedException {
            return !_G_checked.get(n);
        }
    }

    /**
     * Same labelling search as _bfs2 for the undirected procedure: writes compId into each vertex
     * visited forward and enters only vertices still at -1.
     */
    private final class _bfs3 extends Bfs {
        private final RuntimeConfig __runtimeConfig;
        private final TaskContext __origin;
        LongProperty _G_scc;
        long compId = 0L;
        int t1;
        GmVertexTableWithProperties __t1VertexTable;

        private _bfs3(GmGraph g, DataStructureFactory __structureFactory, RuntimeConfig __runtimeConfig,
                TaskContext __origin) {
            super(g, true, false, false, false,
                    __structureFactory, __runtimeConfig);
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return __runtimeConfig;
        }

        private TaskContext getOrigin() {
            return __origin;
        }

        public void visitFw(int n) throws InterruptedException {
            _G_scc.set(n, compId);
        }

        public void visitRv(int n) throws InterruptedException {}

        public boolean checkNavigator(int n, long n_idx1) throws InterruptedException {
            return (_G_scc.get(n) == (long) -1);
        }
    }

    /**
     * Version for undirected graphs
     */
    @Procedure
    public long kosarajuUndirected0(
            GmGraphWithProperties _G34_WithProperties,
            @Node String _G_scc_name)
            throws InterruptedException {
        // Follows the steps of kosarajuDirected0. The cast to UndirectedGmGraph throws
        // ClassCastException if this procedure is called directly with a graph of another kind.
        UndirectedGmGraph G34 = (UndirectedGmGraph) _G34_WithProperties.getGraph();
        GmVertexTableWithProperties __G34VertexTable = _G34_WithProperties.getMainVertexTable();
        GmEdgeTableWithProperties __G34EdgeTable = _G34_WithProperties.getMainEdgeTable();
        if (!G34.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + G34 + " is not semi-sorted");
        }
        // Begin memory management
        try {
            // End memory management
            LongProperty _G_scc =
                    (LongProperty) _G34_WithProperties.getVertexPropertyByName(_G_scc_name);
            if (_G_scc.size() != G34.numVertices()) {
                throw new IllegalArgumentException(_G_scc + " is not a valid " + ("node") + " property for " + G34);
            }
            // A different scratch property name from the directed procedure's.
            final String _G_checked_name = "$_G_checked$0";
            BooleanProperty _G_checked =
                    new BooleanProperty(getDataStructureFactory()
                            .allocateBooleanArray((int) __G34VertexTable.numVertices()));
            _G34_WithProperties.addVertexPropertyByName(_G_checked_name, _G_checked);

            addResource(_G_checked);


            VertexSequence queue = new VertexArrayList();

            // Ends as the count of labels written into _G_scc.
            long compId = 0L;

            // BEGIN PROCEDURE Kosaraju
            {
                {
                    // BEGIN ParallelForeach
                    compId = 0L;
                    _foreach23 _foreach231 = new _foreach23(getRuntimeConfig(), getOrigin());
                    _foreach231.G34 = G34;
                    _foreach231._G34_WithProperties = _G34_WithProperties;
                    _foreach231.__G34VertexTable = __G34VertexTable;
                    _foreach231.__G34EdgeTable = __G34EdgeTable;
                    _foreach231._G_scc = _G_scc;
                    _foreach231._G_checked = _G_checked;
                    _foreach231.from = 0;
                    _foreach231.to = (int) __G34VertexTable.numVertices();

                    // Actual parallel for
                    Parallel.foreach(_foreach231);

                    // END ParallelForeach
                }
                {
                    // BEGIN BFS/DFS
                    {
                        // ENTER BFS/DFS expression statement
                        {
                            // BEGIN DFS
                            {
                                int t0;
                                _dfs1 _dfs11 =
                                        new _dfs1(G34, getDataStructureFactory(), getRuntimeConfig(), getOrigin());
                                addResource(_dfs11);
                                // Loop over all nodes in the graph
                                int bound11 = (int) __G34VertexTable.numVertices();
                                {
                                    GmVertexTableWithProperties __t0VertexTable = __G34VertexTable;
                                    for (
                                            t0 = 0; t0 < bound11; t0++
                                    ) {
                                        {
                                            // Only vertices not finished by an earlier search
                                            // start a new DFS.
                                            if (!_G_checked.get(t0)) {
                                                {
                                                    _dfs11.t0 = t0;
                                                    _dfs11.__t0VertexTable = __t0VertexTable;
                                                    _dfs11.queue = queue;
                                                    _dfs11._G_checked = _G_checked;
                                                    _dfs11.prepare(t0);
                                                    _dfs11.doDfs();
                                                }
                                            }
                                        }
                                    }
                                }
                                _dfs11.close();
                            }

                            // END DFS
                        }
                        // EXIT BFS/DFS



                    }
                    {
                        // BEGIN BFS/DFS
                        {
                            // ENTER BFS/DFS expression statement
                            {
                                // BEGIN BFS
                                {
                                    _bfs3 _bfs31 =
                                            new _bfs3(G34, getDataStructureFactory(), getRuntimeConfig(), getOrigin());
                                    addResource(_bfs31);
                                    // Forward BFS
                                    // --- Reverse Iterate over queue ---
                                    VertexIterator iterator = queue.reverseIterator();
                                    while (((IntIterator) iterator).hasNext()) {
                                        int v = ((IntIterator) iterator).nextInt();
                                        // Skips vertices an earlier search already labelled, so
                                        // compId counts only the searches actually started.
                                        if (_G_scc.get(v) == (long) -1) {
                                            {
                                                _bfs31.t1 = v;
                                                _bfs31.compId = compId;
                                                _bfs31._G_scc = _G_scc;
                                                _bfs31.prepare(v);
                                                _bfs31.doBfsForward();
                                            }
                                            compId += 1;
                                        }
                                    }
                                    _bfs31.close();
                                }
                            }
                        }

                        // END BFS
                    }
                    // EXIT BFS/DFS

                }
                // END PROCEDURE Kosaraju
            }
            // Returns 0 for an empty graph, since neither pass runs.
            return compId;
            // Begin memory management
        } finally {
            cleanup();
        }
        // End memory management
    }

    /**
     * Never produces labels. A semi-sorted graph reaches the throw inside the try, so cleanup()
     * runs and UnsupportedOperationException propagates. A graph that is not semi-sorted fails
     * earlier with IllegalArgumentException.
     */
    @Procedure
    public long kosarajuHeterogeneous0(
            GmGraphWithProperties _G35_WithProperties,
            @Node String _G_scc_name)
            throws InterruptedException {
        GmGraph G35 = _G35_WithProperties.getGraph();
        if (!G35.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + G35 + " is not semi-sorted");
        }
        // Begin memory management
        try {
            throw new UnsupportedOperationException("the following features are not supported for heterogeneous graphs: "
                    + "collections containing graph types");
            // End memory management
        } finally {
            cleanup();
        }
        // End memory management
    }

    /**
     * Reports which arguments a procedure writes. For each of the four procedure names, index 0
     * (the graph) is input and index 1 (the property name) is output; any other index, or an
     * unknown name, throws IllegalArgumentException.
     */
    @Override
    public boolean isOutArg(String procedureName, int argIndex) {
        // The explicit check gives a named message before the switch, which would otherwise fail
        // on a null string with a plain NullPointerException.
        if (procedureName == null) {
            throw new NullPointerException("procedureName must not be null");
        }
        switch (procedureName) {
            case "kosaraju": {
                switch (argIndex) {
                    case 0:
                        return false;
                    case 1:
                        return true;
                    default:
                        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure "
                                + procedureName);
                }
            }
            case "kosarajuDirected0": {
                switch (argIndex) {
                    case 0:
                        return false;
                    case 1:
                        return true;
                    default:
                        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure "
                                + procedureName);
                }
            }
            case "kosarajuUndirected0": {
                switch (argIndex) {
                    case 0:
                        return false;
                    case 1:
                        return true;
                    default:
                        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure "
                                + procedureName);
                }
            }
            case "kosarajuHeterogeneous0": {
                switch (argIndex) {
                    case 0:
                        return false;
                    case 1:
                        return true;
                    default:
                        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure "
                                + procedureName);
                }
            }
            default:
                throw new IllegalArgumentException("unknown procedure name: " + procedureName);
        }
    }
}
