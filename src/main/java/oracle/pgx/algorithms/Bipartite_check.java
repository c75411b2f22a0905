/*
 * Tests whether a graph's edges can be split so that every edge runs from a "left" vertex to a
 * "right" vertex, and records each vertex's side in a caller-named boolean vertex property. The
 * entry procedure picks one of three variants by graph kind: undirected, multi-table
 * (heterogeneous) or plain directed. Each variant follows the same order: store every vertex's
 * out-degree in a temporary property, clear the side and visited flags in parallel, then run
 * forward BFS passes from each unvisited vertex that has outgoing edges. The BFS visitor and the
 * procedure share one atomic flag that carries the running verdict from pass to pass.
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
import oracle.pgx.runtime.bfs.Bfs;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.scalar.GmAtomicBoolean;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public final class Bipartite_check extends App {
    /**
     * Builds the app with a null task context.
     */
    public Bipartite_check() {
        this(null);
    }

    /**
     * Passes the task context to the base app, which keeps it for cancellation checks in the loops
     * and traversals below.
     */
    public Bipartite_check(final TaskContext origin) {
        super(origin);
    }

    /**
     * Dispatches on graph kind, testing the undirected case first, so an undirected graph goes to
     * the undirected variant even if it is also multi-table. Only a graph that is neither
     * undirected nor multi-table reaches the directed variant.
     */
    @ProxyProcedure
    public boolean bipartite_check(final GmGraphWithProperties graphWithProperties, @Node final String isLeftName)
            throws InterruptedException {
        if (graphWithProperties.getGraph() instanceof UndirectedGmGraph) {
            return this.bipartite_checkUndirected0(graphWithProperties, isLeftName);
        } else if (graphWithProperties.getGraph().isMultitable()) {
            return this.bipartite_checkHeterogeneous0(graphWithProperties, isLeftName);
        } else {
            return this.bipartite_checkDirected0(graphWithProperties, isLeftName);
        }

    }

    /**
     * Parallel loop that stores each vertex's out-degree from the main vertex table into the
     * degree property. The directed procedure sets the fields before it launches the loop.
     */
    private final class DegreeLoop extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        /**
         * Target property, indexed by vertex id and sized to the main vertex table.
         */
        IntegerProperty degree;
        GmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        GmVertexTableWithProperties iterVertexTable;

        private DegreeLoop(final RuntimeConfig runtimeConfig, final TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return runtimeConfig;
        }

        private TaskContext getOrigin() {
            return origin;
        }

        /**
         * Handles the half-open vertex range [iterFrom, iterTo). Each index is written by exactly
         * one segment, so segments do not race on the property.
         */
        @LoopName("_foreach114")
        public void doSegment(final int iterFrom, final int iterTo) throws InterruptedException {
            for (int iter = iterFrom; iter < iterTo; ++iter) {
                // The out-degree is narrowed to int so that it fits the integer property.
                degree.set(iter, (int) vertexTable.outDegree(iter));
            }
            // Checked once per segment rather than once per vertex, so a cancel request takes
            // effect only at segment boundaries.
            checkCancellation(getOrigin());
        }
    }

    /**
     * Parallel loop that sets both the side flag and the visited flag to false for every vertex in
     * its range. Vertices that no traversal reaches therefore end with isLeft false.
     */
    private final class ResetLoop extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        BooleanProperty visited;
        BooleanProperty isLeft;
        GmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        GmVertexTableWithProperties mergedVertexTable;

        private ResetLoop(final RuntimeConfig runtimeConfig, final TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return runtimeConfig;
        }

        private TaskContext getOrigin() {
            return origin;
        }

        @LoopName("_foreach115")
        public void doSegment(final int mergedFrom, final int mergedTo) throws InterruptedException {
            for (int merged = mergedFrom; merged < mergedTo; ++merged) {
                isLeft.set(merged, false);
                visited.set(merged, false);
            }
            checkCancellation(getOrigin());
        }
    }

    /**
     * BFS visitor for the directed variant. It assigns sides by level parity and clears the shared
     * verdict when a vertex breaks the left/right edge rule. The procedure reuses one instance for
     * every root, resetting its fields before each pass.
     */
    private final class DirectedBfs extends Bfs {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        BooleanProperty isLeft;
        GmGraph graph;
        /**
         * Verdict shared with the procedure. It is created false here and reseeded from the
         * procedure's running result before each pass.
         */
        GmAtomicBoolean is_bipartite_graph;
        IntegerProperty degree;
        BooleanProperty visited;
        /**
         * Root of the current pass; the traversal itself starts from the argument given to
         * prepare.
         */
        int root_node;
        GmVertexTableWithProperties rootNodeVertexTable;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;

        private DirectedBfs(final GmGraph g, final DataStructureFactory structureFactory,
                final RuntimeConfig runtimeConfig, final TaskContext origin) {
            // The four flags and the factory configure the base traversal. Only the forward visit
            // is used here.
            super(g, false, false, false, false, structureFactory, runtimeConfig);
            this.is_bipartite_graph = new GmAtomicBoolean(false);
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return runtimeConfig;
        }

        private TaskContext getOrigin() {
            return origin;
        }

        /**
         * Marks the vertex visited, so the root loop will not start another pass from it. It then
         * checks the edge rule for the vertex's side. A left vertex must have no incoming edges
         * and a right vertex must have no outgoing edges.
         */
        public void visitFw(final int n) throws InterruptedException {
            boolean level_is_left = false;
            visited.set(n, true);
            // Even levels are left and odd levels are right. For example, on the path a->b->c from
            // root a, a lands at even level (left) and b at the next, odd level (right).
            level_is_left = getCurrentLevel() % 2 == 0;
            // In-degree is read directly from the vertex table, while out-degree comes from the
            // precomputed property.
            if (level_is_left && (int) vertexTable.inDegree(n) > 0) {
                is_bipartite_graph.set(false);
            } else {
                // On the path a->b->c, b sits on a right level but has out-degree 1, so the
                // verdict becomes false.
                if (!level_is_left && degree.get(n) > 0) {
                    is_bipartite_graph.set(false);
                }
            }
            // The side is written even when the verdict has already failed, so the property
            // reflects the last pass that reached the vertex.
            isLeft.set(n, level_is_left);
        }

        /**
         * Empty because only forward traversal is run.
         */
        public void visitRv(final int n) throws InterruptedException {
        }

        /**
         * Returns the shared verdict, so once any vertex fails the rule, the traversal stops
         * following edges for the rest of this pass and for every later pass.
         */
        public boolean checkNavigator(final int n, final long nIdx) throws InterruptedException {
            return is_bipartite_graph.get();
        }
    }

    /**
     * Directed variant. It returns true only if every vertex reached from a root with outgoing
     * edges satisfies the side rule. Temporary properties are registered as resources and released
     * in the finally block on every exit path.
     */
    @Procedure
    public boolean bipartite_checkDirected0(final GmGraphWithProperties graphWithProperties,
            @Node final String isLeftName) throws InterruptedException {
        final GmGraph graph = graphWithProperties.getGraph();
        final GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
        final GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
        // Requires a semi-sorted graph. The check sits before the try block because nothing has
        // been allocated yet.
        if (!graph.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
        }
        try {
            // The named property must be a boolean vertex property; any other type fails this cast
            // with a ClassCastException.
            final BooleanProperty isLeft =
                    (BooleanProperty) graphWithProperties.getVertexPropertyByName(isLeftName);
            // Rejects a property whose length differs from the vertex count, for example one that
            // belongs to another graph.
            if (isLeft.size() != graph.numVertices()) {
                throw new IllegalArgumentException(
                        new StringBuilder().append(isLeft).append(" is not a valid ").append("node")
                                .append(" property for ").append(graph).toString());
            }
            // Temporary property name, kept distinct from the names used by the other two
            // variants.
            final String degreeName = "$GDegree$14";
            final IntegerProperty degree = new IntegerProperty(
                    getDataStructureFactory().allocateIntArray(vertexTable.numVertices()));
            graphWithProperties.addVertexPropertyByName(degreeName, degree);
            // Registering the property lets cleanup release it even if a later step throws.
            addResource(degree);
            {
                // The degree loop must finish before the root loop, which filters roots by degree.
                final DegreeLoop forLoop = new DegreeLoop(getRuntimeConfig(), getOrigin());
                forLoop.graph = graph;
                forLoop.graphWithProperties = graphWithProperties;
                forLoop.vertexTable = vertexTable;
                forLoop.edgeTable = edgeTable;
                forLoop.degree = degree;
                forLoop.from = 0;
                // Covers every vertex of the main table, from 0 up to but not including its vertex
                // count.
                forLoop.to = vertexTable.numVertices();
                Parallel.foreach(forLoop);
            }
            final String visitedName = "$_G_visited$2";
            final BooleanProperty visited = new BooleanProperty(
                    getDataStructureFactory().allocateBooleanArray(vertexTable.numVertices()));
            graphWithProperties.addVertexPropertyByName(visitedName, visited);
            addResource(visited);
            boolean is_bipartite_graph = false;
            // Starts as true and can only be lowered; each pass seeds the shared flag with this
            // value.
            is_bipartite_graph = true;
            {
                // Clears the caller's side property and the fresh visited array before any pass
                // runs.
                final ResetLoop forLoop = new ResetLoop(getRuntimeConfig(), getOrigin());
                forLoop.graph = graph;
                forLoop.graphWithProperties = graphWithProperties;
                forLoop.vertexTable = vertexTable;
                forLoop.edgeTable = edgeTable;
                forLoop.isLeft = isLeft;
                forLoop.visited = visited;
                forLoop.from = 0;
                forLoop.to = vertexTable.numVertices();
                Parallel.foreach(forLoop);
            }
            // A single traversal object is reused for every root and closed once after the loop.
            final DirectedBfs directedBfs =
                    new DirectedBfs(graph, getDataStructureFactory(), getRuntimeConfig(), getOrigin());
            addResource(directedBfs);
            {
                final int bound = vertexTable.numVertices();
                final GmVertexTableWithProperties rootNodeVertexTable = vertexTable;
                // Roots are tried one at a time in ascending vertex id order. A vertex already
                // reached by an earlier pass is skipped.
                for (int root_node = 0; root_node < bound; ++root_node) {
                    // Vertices with no outgoing edges are never used as roots. They get a side
                    // only if some pass reaches them, and otherwise keep false.
                    if (!(visited.get(root_node)) && degree.get(root_node) > 0) {
                        // Pre-marks the root as left before its pass; the visitor then writes the
                        // side for every vertex it reaches.
                        isLeft.set(root_node, true);
                        directedBfs.root_node = root_node;
                        directedBfs.rootNodeVertexTable = rootNodeVertexTable;
                        directedBfs.visited = visited;
                        directedBfs.degree = degree;
                        // Copies the running verdict in, so a failure in an earlier pass makes the
                        // navigator block all edge expansion in this pass.
                        directedBfs.is_bipartite_graph.set(is_bipartite_graph);
                        directedBfs.graph = graph;
                        directedBfs.graphWithProperties = graphWithProperties;
                        directedBfs.vertexTable = vertexTable;
                        directedBfs.edgeTable = edgeTable;
                        directedBfs.isLeft = isLeft;
                        // prepare must be called before doBfsForward to set the start vertex of
                        // each pass.
                        directedBfs.prepare(root_node);
                        directedBfs.doBfsForward();
                        // Reads back the verdict after the pass. Once it is false it stays false,
                        // because every later pass starts from false.
                        is_bipartite_graph = directedBfs.is_bipartite_graph.get();
                    }
                }
            }
            // Explicit close after the last pass; cleanup in the finally block still runs
            // afterwards.
            directedBfs.close();
            return is_bipartite_graph;
        } finally {
            // Releases every registered resource, including the temporary degree and visited
            // properties.
            cleanup();
        }
    }

    /**
     * Same out-degree loop as the directed one, but typed for an undirected graph. It is filled
     * and launched by the undirected procedure.
     */
    private final class UndirectedDegreeLoop extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        IntegerProperty degree;
        UndirectedGmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        GmVertexTableWithProperties iterVertexTable;

        private UndirectedDegreeLoop(final RuntimeConfig runtimeConfig, final TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return runtimeConfig;
        }

        private TaskContext getOrigin() {
            return origin;
        }

        @LoopName("_foreach117")
        public void doSegment(final int iterFrom, final int iterTo) throws InterruptedException {
            for (int iter = iterFrom; iter < iterTo; ++iter) {
                // For an undirected graph this reads whatever outDegree reports for the main
                // vertex table; a vertex is used as a root only when this value is positive.
                degree.set(iter, (int) vertexTable.outDegree(iter));
            }
            checkCancellation(getOrigin());
        }
    }

    /**
     * Clears the side and visited flags over a vertex range for the undirected variant.
     */
    private final class UndirectedResetLoop extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        BooleanProperty visited;
        BooleanProperty isLeft;
        UndirectedGmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        GmVertexTableWithProperties mergedVertexTable;

        private UndirectedResetLoop(final RuntimeConfig runtimeConfig, final TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return runtimeConfig;
        }

        private TaskContext getOrigin() {
            return origin;
        }

        @LoopName("_foreach118")
        public void doSegment(final int mergedFrom, final int mergedTo) throws InterruptedException {
            for (int merged = mergedFrom; merged < mergedTo; ++merged) {
                isLeft.set(merged, false);
                visited.set(merged, false);
            }
            checkCancellation(getOrigin());
        }
    }

    /**
     * BFS visitor for the undirected variant. Its visit logic matches the directed visitor: sides
     * by level parity, an in-degree test on left levels and an out-degree test on right levels.
     */
    private final class UndirectedBfs extends Bfs {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        BooleanProperty isLeft;
        UndirectedGmGraph graph;
        GmAtomicBoolean is_bipartite_graph;
        IntegerProperty degree;
        BooleanProperty visited;
        int root_node;
        GmVertexTableWithProperties rootNodeVertexTable;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;

        private UndirectedBfs(final GmGraph g, final DataStructureFactory structureFactory,
                final RuntimeConfig runtimeConfig, final TaskContext origin) {
            super(g, false, false, false, false, structureFactory, runtimeConfig);
            this.is_bipartite_graph = new GmAtomicBoolean(false);
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return runtimeConfig;
        }

        private TaskContext getOrigin() {
            return origin;
        }

        /**
         * Marks the vertex visited and lowers the shared verdict if the vertex has in-edges on a
         * left level or out-edges on a right level.
         */
        public void visitFw(final int n) throws InterruptedException {
            boolean level_is_left = false;
            visited.set(n, true);
            level_is_left = getCurrentLevel() % 2 == 0;
            if (level_is_left && (int) vertexTable.inDegree(n) > 0) {
                is_bipartite_graph.set(false);
            } else {
                if (!level_is_left && degree.get(n) > 0) {
                    is_bipartite_graph.set(false);
                }
            }
            isLeft.set(n, level_is_left);
        }

        /**
         * Empty because only forward traversal is run.
         */
        public void visitRv(final int n) throws InterruptedException {
        }

        /**
         * A false verdict makes the traversal stop following edges.
         */
        public boolean checkNavigator(final int n, final long nIdx) throws InterruptedException {
            return is_bipartite_graph.get();
        }
    }

    /**
     * Undirected variant. It has the same steps, precondition and resource handling as the
     * directed procedure, but works on the undirected graph type.
     */
    @Procedure
    public boolean bipartite_checkUndirected0(final GmGraphWithProperties graphWithProperties,
            @Node final String isLeftName) throws InterruptedException {
        // The dispatcher routes here only after an instanceof check. A direct call with another
        // graph type throws ClassCastException at this cast.
        final UndirectedGmGraph graph = (UndirectedGmGraph) graphWithProperties.getGraph();
        final GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
        final GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
        if (!graph.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
        }
        try {
            final BooleanProperty isLeft =
                    (BooleanProperty) graphWithProperties.getVertexPropertyByName(isLeftName);
            // The caller's property must have one entry per vertex.
            if (isLeft.size() != graph.numVertices()) {
                throw new IllegalArgumentException(
                        new StringBuilder().append(isLeft).append(" is not a valid ").append("node")
                                .append(" property for ").append(graph).toString());
            }
            // Temporary degree name, kept distinct from the other variants so their properties do
            // not collide.
            final String degreeName = "$GDegree$13";
            final IntegerProperty degree = new IntegerProperty(
                    getDataStructureFactory().allocateIntArray(vertexTable.numVertices()));
            graphWithProperties.addVertexPropertyByName(degreeName, degree);
            addResource(degree);
            {
                final UndirectedDegreeLoop forLoop =
                        new UndirectedDegreeLoop(getRuntimeConfig(), getOrigin());
                forLoop.graph = graph;
                forLoop.graphWithProperties = graphWithProperties;
                forLoop.vertexTable = vertexTable;
                forLoop.edgeTable = edgeTable;
                forLoop.degree = degree;
                forLoop.from = 0;
                forLoop.to = vertexTable.numVertices();
                Parallel.foreach(forLoop);
            }
            final String visitedName = "$_G_visited$1";
            final BooleanProperty visited = new BooleanProperty(
                    getDataStructureFactory().allocateBooleanArray(vertexTable.numVertices()));
            graphWithProperties.addVertexPropertyByName(visitedName, visited);
            addResource(visited);
            boolean is_bipartite_graph = false;
            is_bipartite_graph = true;
            {
                final UndirectedResetLoop forLoop =
                        new UndirectedResetLoop(getRuntimeConfig(), getOrigin());
                forLoop.graph = graph;
                forLoop.graphWithProperties = graphWithProperties;
                forLoop.vertexTable = vertexTable;
                forLoop.edgeTable = edgeTable;
                forLoop.isLeft = isLeft;
                forLoop.visited = visited;
                forLoop.from = 0;
                forLoop.to = vertexTable.numVertices();
                Parallel.foreach(forLoop);
            }
            // One traversal object is reused for all roots and registered so that cleanup releases
            // it.
            final UndirectedBfs undirectedBfs =
                    new UndirectedBfs(graph, getDataStructureFactory(), getRuntimeConfig(), getOrigin());
            addResource(undirectedBfs);
            {
                final int bound = vertexTable.numVertices();
                final GmVertexTableWithProperties rootNodeVertexTable = vertexTable;
                // Sequential root scan in ascending vertex id order; a pass that fails leaves
                // every later pass unable to expand.
                for (int root_node = 0; root_node < bound; ++root_node) {
                    if (!(visited.get(root_node)) && degree.get(root_node) > 0) {
                        isLeft.set(root_node, true);
                        undirectedBfs.root_node = root_node;
                        undirectedBfs.rootNodeVertexTable = rootNodeVertexTable;
                        undirectedBfs.visited = visited;
                        undirectedBfs.degree = degree;
                        // Seeds the pass with the verdict gathered so far.
                        undirectedBfs.is_bipartite_graph.set(is_bipartite_graph);
                        undirectedBfs.graph = graph;
                        undirectedBfs.graphWithProperties = graphWithProperties;
                        undirectedBfs.vertexTable = vertexTable;
                        undirectedBfs.edgeTable = edgeTable;
                        undirectedBfs.isLeft = isLeft;
                        undirectedBfs.prepare(root_node);
                        undirectedBfs.doBfsForward();
                        // The procedure's result is whatever verdict remains after the last pass.
                        is_bipartite_graph = undirectedBfs.is_bipartite_graph.get();
                    }
                }
            }
            undirectedBfs.close();
            return is_bipartite_graph;
        } finally {
            cleanup();
        }
    }

    /**
     * Per-table out-degree loop for multi-table graphs. It writes into the degree property that
     * each vertex table holds under a shared name. The procedure reuses one instance and re-points
     * it at each table in turn.
     */
    private final class HeterogeneousDegreeLoop extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        String degreeName;
        GmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties iterVertexTable;
        GmSetProperty<String> iterLabels;

        private HeterogeneousDegreeLoop(final RuntimeConfig runtimeConfig, final TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return runtimeConfig;
        }

        private TaskContext getOrigin() {
            return origin;
        }

        @LoopName("_foreach120")
        public void doSegment(final int iterFrom, final int iterTo) throws InterruptedException {
            // Looks the degree property up by name on the current table, because each table holds
            // its own array.
            final IntegerProperty iterDegree =
                    (IntegerProperty) iterVertexTable.getPropertyByName(degreeName);
            // Indexes are local to the current table, so the range runs from 0 to that table's
            // vertex count.
            for (int iter = iterFrom; iter < iterTo; ++iter) {
                ((IntegerProperty) iterVertexTable.getPropertyByName(degreeName)).set(iter,
                        (int) iterVertexTable.outDegree(iter));
            }
            checkCancellation(getOrigin());
        }
    }

    /**
     * Per-table reset loop that clears the caller's side property and the temporary visited
     * property. It finds both by name on the current table.
     */
    private final class HeterogeneousResetLoop extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        String visitedName;
        String isLeftName;
        GmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties mergedVertexTable;
        GmSetProperty<String> mergedLabels;

        private HeterogeneousResetLoop(final RuntimeConfig runtimeConfig, final TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return runtimeConfig;
        }

        private TaskContext getOrigin() {
            return origin;
        }

        @LoopName("_foreach121")
        public void doSegment(final int mergedFrom, final int mergedTo) throws InterruptedException {
            // The caller's property name must resolve to a boolean property on every vertex table;
            // otherwise the cast fails.
            final BooleanProperty mergedIsLeft = (BooleanProperty) mergedVertexTable.getPropertyByName(isLeftName);
            final BooleanProperty mergedVisited =
                    (BooleanProperty) mergedVertexTable.getPropertyByName(visitedName);
            for (int merged = mergedFrom; merged < mergedTo; ++merged) {
                mergedIsLeft.set(merged, false);
                mergedVisited.set(merged, false);
            }
            checkCancellation(getOrigin());
        }
    }

    /**
     * Multi-table BFS visitor. Each visit receives the vertex's table and looks up the side,
     * degree and visited properties on that table by name. The pass can therefore cross tables
     * while vertex indexes stay table-local.
     */
    private final class HeterogeneousBfs extends Bfs {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        String isLeftName;
        GmGraph graph;
        GmAtomicBoolean is_bipartite_graph;
        String degreeName;
        String visitedName;
        int root_node;
        GmVertexTableWithProperties rootNodeVertexTable;
        GmGraphWithProperties graphWithProperties;

        private HeterogeneousBfs(final GmGraph g, final DataStructureFactory structureFactory,
                final RuntimeConfig runtimeConfig, final TaskContext origin) {
            super(g, false, false, false, false, structureFactory, runtimeConfig);
            this.is_bipartite_graph = new GmAtomicBoolean(false);
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return runtimeConfig;
        }

        private TaskContext getOrigin() {
            return origin;
        }

        /**
         * Applies the same parity rule as the single-table visitors, reading the in-degree from
         * the visited vertex's own table.
         */
        public void visitFw(final GmVertexTableWithProperties nVertexTable, final int n)
                throws InterruptedException {
            // Properties are fetched on every visit, since consecutive vertices may belong to
            // different tables.
            final BooleanProperty nIsLeft = (BooleanProperty) nVertexTable.getPropertyByName(isLeftName);
            final IntegerProperty nDegree =
                    (IntegerProperty) nVertexTable.getPropertyByName(degreeName);
            final BooleanProperty nVisited =
                    (BooleanProperty) nVertexTable.getPropertyByName(visitedName);
            boolean level_is_left = false;
            nVisited.set(n, true);
            level_is_left = getCurrentLevel() % 2 == 0;
            // Example: a vertex at level 2 (left) in any table with one incoming edge lowers the
            // verdict.
            if (level_is_left && (int) nVertexTable.inDegree(n) > 0) {
                is_bipartite_graph.set(false);
            } else {
                if (!level_is_left && nDegree.get(n) > 0) {
                    is_bipartite_graph.set(false);
                }
            }
            nIsLeft.set(n, level_is_left);
        }

        public void visitRv(final GmVertexTableWithProperties nVertexTable, final int n)
                throws InterruptedException {
        }

        /**
         * The table and edge arguments are ignored; only the shared verdict decides whether edges
         * are followed.
         */
        public boolean checkNavigator(final GmVertexTableWithProperties nVertexTable, final int n,
                final GmEdgeTableWithProperties nIdx0EdgeTable, final long nIdx) throws InterruptedException {
            return is_bipartite_graph.get();
        }
    }

    /**
     * Multi-table variant. It allocates a degree array and a visited array in each vertex table
     * under fixed names, then scans each table for roots. It requires a semi-sorted graph, and
     * releases every allocated array in the finally block.
     */
    @Procedure
    public boolean bipartite_checkHeterogeneous0(final GmGraphWithProperties graphWithProperties,
            @Node final String isLeftName) throws InterruptedException {
        final GmGraph graph = graphWithProperties.getGraph();
        if (!graph.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
        }
        try {
            // One name is shared by all tables, so every loop and the visitor can find each
            // table's array with the same lookup.
            final String degreeName = "$GDegree$12";
            // Each array is sized to its own table's vertex count, so a table with 10 vertices
            // gets 10 entries.
            for (final GmVertexTableWithProperties table10Properties : graphWithProperties
                    .getVertexTables()) {
                final IntegerProperty partialDegree = new IntegerProperty(
                        getDataStructureFactory().allocateIntArray(table10Properties.numVertices()));
                table10Properties.addPropertyByName(degreeName, partialDegree);
                addResource(partialDegree);
            }
            {
                // A single loop object is re-pointed at each table and run once per table, one
                // table after another.
                final HeterogeneousDegreeLoop forLoop =
                        new HeterogeneousDegreeLoop(getRuntimeConfig(), getOrigin());
                for (final GmVertexTableWithProperties iterVertexTable : graphWithProperties.getVertexTables()) {
                    final GmSetProperty<String> iterLabels = iterVertexTable.getVertexLabels();
                    forLoop.iterVertexTable = iterVertexTable;
                    forLoop.iterLabels = iterLabels;
                    forLoop.from = 0;
                    forLoop.to = iterVertexTable.numVertices();
                    forLoop.graph = graph;
                    forLoop.graphWithProperties = graphWithProperties;
                    forLoop.degreeName = degreeName;
                    // Each call blocks until the current table's degrees are written, before the
                    // next table is assigned.
                    Parallel.foreach(forLoop);
                }
            }
            // The visited arrays are allocated only after all degrees are computed, and are
            // registered table by table.
            final String visitedName = "$_G_visited$0";
            for (final GmVertexTableWithProperties table9Properties : graphWithProperties
                    .getVertexTables()) {
                final BooleanProperty partialVisited = new BooleanProperty(
                        getDataStructureFactory().allocateBooleanArray(table9Properties.numVertices()));
                table9Properties.addPropertyByName(visitedName, partialVisited);
                addResource(partialVisited);
            }
            boolean is_bipartite_graph = false;
            // Running verdict; it starts true and is lowered by any failing pass.
            is_bipartite_graph = true;
            {
                final HeterogeneousResetLoop forLoop =
                        new HeterogeneousResetLoop(getRuntimeConfig(), getOrigin());
                for (final GmVertexTableWithProperties mergedVertexTable : graphWithProperties
                        .getVertexTables()) {
                    final GmSetProperty<String> mergedLabels = mergedVertexTable.getVertexLabels();
                    forLoop.mergedVertexTable = mergedVertexTable;
                    forLoop.mergedLabels = mergedLabels;
                    forLoop.from = 0;
                    forLoop.to = mergedVertexTable.numVertices();
                    forLoop.graph = graph;
                    forLoop.graphWithProperties = graphWithProperties;
                    // The reset loop receives names rather than arrays and resolves them per
                    // table.
                    forLoop.isLeftName = isLeftName;
                    forLoop.visitedName = visitedName;
                    Parallel.foreach(forLoop);
                }
            }
            // One traversal object serves every table and root, and is closed after all scans.
            final HeterogeneousBfs heterogeneousBfs =
                    new HeterogeneousBfs(graph, getDataStructureFactory(), getRuntimeConfig(), getOrigin());
            addResource(heterogeneousBfs);
            {
                // Tables are scanned in iteration order. A vertex reached by a pass started in an
                // earlier table is already marked visited and is skipped.
                for (final GmVertexTableWithProperties rootNodeVertexTable : graphWithProperties
                        .getVertexTables()) {
                    final BooleanProperty rootNodeIsLeft = (BooleanProperty) rootNodeVertexTable
                            .getPropertyByName(isLeftName);
                    final IntegerProperty rootNodeDegree = (IntegerProperty) rootNodeVertexTable
                            .getPropertyByName(degreeName);
                    final BooleanProperty rootNodeVisited = (BooleanProperty) rootNodeVertexTable
                            .getPropertyByName(visitedName);
                    // Vertex indexes here are local to the current table.
                    for (int root_node = 0; root_node < rootNodeVertexTable.numVertices(); ++root_node) {
                        // A vertex becomes a root only if it is unvisited and has positive
                        // out-degree in its own table.
                        if (!(rootNodeVisited.get(root_node)) && rootNodeDegree.get(root_node) > 0) {
                            rootNodeIsLeft.set(root_node, true);
                            heterogeneousBfs.root_node = root_node;
                            heterogeneousBfs.rootNodeVertexTable = rootNodeVertexTable;
                            heterogeneousBfs.visitedName = visitedName;
                            heterogeneousBfs.degreeName = degreeName;
                            // Carries the verdict from earlier passes, including passes started in
                            // other tables.
                            heterogeneousBfs.is_bipartite_graph.set(is_bipartite_graph);
                            heterogeneousBfs.graph = graph;
                            heterogeneousBfs.graphWithProperties = graphWithProperties;
                            heterogeneousBfs.isLeftName = isLeftName;
                            heterogeneousBfs.prepare(root_node);
                            heterogeneousBfs.doBfsForward();
                            // After all tables are scanned, this value is returned.
                            is_bipartite_graph = heterogeneousBfs.is_bipartite_graph.get();
                        }
                    }
                }
            }
            heterogeneousBfs.close();
            return is_bipartite_graph;
        } finally {
            cleanup();
        }
    }

    /**
     * Reports, for each procedure this app exposes, whether an argument is written by the call.
     * The layout is the same for all four: the graph is an input and the side property name is an
     * output. A null name throws NullPointerException, and an unknown name or an index other than
     * 0 or 1 throws IllegalArgumentException.
     */
    public boolean isOutArg(final String procedureName, final int argIndex) {
        if (procedureName == null) {
            throw new NullPointerException("procedureName must not be null");
        }
        switch (procedureName) {
        case "bipartite_check":
            switch (argIndex) {
            case 0:
                return false;
            case 1:
                // The named side property is filled in by the call, so index 1 is an output.
                return true;
            default:
                throw new IllegalArgumentException(
                        "invalid argument index " + argIndex + " for procedure " + procedureName);
            }
        case "bipartite_checkDirected0":
            switch (argIndex) {
            case 0:
                return false;
            case 1:
                return true;
            default:
                throw new IllegalArgumentException(
                        "invalid argument index " + argIndex + " for procedure " + procedureName);
            }
        case "bipartite_checkUndirected0":
            switch (argIndex) {
            case 0:
                return false;
            case 1:
                return true;
            default:
                throw new IllegalArgumentException(
                        "invalid argument index " + argIndex + " for procedure " + procedureName);
            }
        case "bipartite_checkHeterogeneous0":
            switch (argIndex) {
            case 0:
                return false;
            case 1:
                return true;
            default:
                throw new IllegalArgumentException(
                        "invalid argument index " + argIndex + " for procedure " + procedureName);
            }
        // Any name outside the four listed procedures is rejected.
        default:
            throw new IllegalArgumentException("unknown procedure name: " + procedureName);
        }
    }
}
