/*
 * Computes, for each vertex, the reciprocal of the summed shortest-path lengths from that vertex
 * to every vertex, using double edge weights, and writes the result into a named vertex property.
 * The public entry point picks an undirected, a multi-table or a directed variant. Each variant
 * checks its inputs, allocates temporary per-vertex distance arrays registered on the graph under
 * fixed names, and walks the roots one by one. The directed and undirected variants run a weighted
 * shortest-path search per root as synchronous relaxation rounds. Those rounds are carried out by
 * small ThreadPool.ForEachInt workers whose fields are assigned just before each Parallel.foreach
 * call. If any root leaves some vertex at infinity, every result is set to 0.0 and false is
 * returned; otherwise each root's reciprocal is stored and true is returned.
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
import oracle.pgx.runtime.annotation.Local;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.annotation.ProxyProcedure;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.scalar.GmAtomicBoolean;
import oracle.pgx.runtime.scalar.GmAtomicDouble;

/**
 * 
 *     This algorithm computes the closeness centrality of vertices of a graph.
 *     
 *     In this variant, edges have attached length values (given as double).
 *     
 *     The closeness centrality of a vertex is the reciprocal of the sum of the length of
 *     the shortest paths between the vertex and all the other vertices of the graph.
 *     
 */
public final class Closeness_centrality_double_length extends App {

    /**
     * Creates the app with no originating task context by delegating to the context constructor
     * with null.
     */
    public Closeness_centrality_double_length() {
        this(null);
    }

    /**
     * Passes the task context to App; the worker classes below receive it too and hand it to
     * checkCancellation after each slice of work.
     */
    public Closeness_centrality_double_length(TaskContext __origin) {
        super(__origin);
    }

    /**
     * Dispatches on the graph's shape. An UndirectedGmGraph goes to the undirected variant even if
     * it is also multi-table, because that test comes first. A multi-table graph that is not
     * undirected goes to the heterogeneous variant, and anything else is handled as a single-table
     * directed graph. The variant's boolean is returned unchanged: true when every root reached
     * every vertex, false as soon as one root did not.
     */
    @ProxyProcedure
    public boolean closeness_centrality_double_length(GmGraphWithProperties graphWithProperties,
            @Edge String weightName, @Node String ccName)
            throws InterruptedException {
        if (graphWithProperties.getGraph() instanceof UndirectedGmGraph) {
            return closeness_centrality_double_lengthUndirected0(graphWithProperties, weightName,
                    ccName);
        }
        if (graphWithProperties.getGraph().isMultitable()) {
            return closeness_centrality_double_lengthHeterogeneous0(graphWithProperties,
                    weightName, ccName);
        }
        return closeness_centrality_double_lengthDirected0(graphWithProperties, weightName, ccName);
    }

    /**
     * Parallel worker that sets each entry of dist in its assigned range to positive infinity, so
     * the distance array starts from a defined state before the first root is processed.
     */
    private final class DirectedDistInit extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        /**
         * Array to fill; the caller must assign it before Parallel.foreach runs the worker.
         */
        DoubleProperty dist;

        GmGraph graph;

        GmGraphWithProperties graphWithProperties;

        GmVertexTableWithProperties vertexTable;

        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties distVertexTable;

        private DirectedDistInit(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            super();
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
         * Handles one slice of the from/to range. Every index receives the same constant, so the
         * order in which slices run does not affect the result.
         */
        @Override
        @LoopName("_foreach14")
        public void doSegment(int distFrom, int distTo)
                throws InterruptedException {
            for (int vertex = distFrom; vertex < distTo; vertex++) {
                dist.set(vertex, Double.POSITIVE_INFINITY);
            }
            checkCancellation(getOrigin());
        }

    }

    /**
     * Parallel reduction run after each root's search. It adds up the distances of all vertices,
     * records whether any is still infinite, and resets each distance to infinity. The results
     * live in the atomic fields, and the caller must re-seed them before each run because one
     * instance is reused for every root.
     */
    private final class DirectedSumReduce extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        DoubleProperty dist;

        /**
         * Shared total of the distances; atomicAdd is needed because several segments may add
         * their partial sums concurrently.
         */
        GmAtomicDouble sum = new GmAtomicDouble(0.0);

        /**
         * Shared flag that becomes true when some vertex in any segment still has distance
         * infinity, meaning the root has no path to it.
         */
        GmAtomicBoolean anyUnreached = new GmAtomicBoolean(false);

        GmGraph graph;

        GmGraphWithProperties graphWithProperties;

        GmVertexTableWithProperties vertexTable;

        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties mergedVertexTable;

        private DirectedSumReduce(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            super();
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
        @LoopName("_foreach16")
        public void doSegment(int fromIndex, int toIndex)
                throws InterruptedException {
            // Segment-private partials. The loop accumulates into them and touches the shared
            // atomics only once at the end, so each segment makes a single atomic update per
            // result.
            double sumPrv = 0.0;
            sumPrv = 0.0;
            boolean anyUnreachedPrv = false;
            anyUnreachedPrv = false;
            for (int vertex = fromIndex; vertex < toIndex; vertex++) {
                // Tested before the reset below. An infinite entry also makes the sum infinite,
                // but on that path the caller looks only at the flag.
                anyUnreachedPrv =
                        anyUnreachedPrv || dist.get(vertex) == Double.POSITIVE_INFINITY;
                // The root contributes 0.0, so the total equals the sum over the other vertices.
                // Example: distances 0, 3 and 1 give a partial sum of 4.
                sumPrv += dist.get(vertex);
                // Puts the entry back to infinity, the state DirectedDistInit leaves behind, once
                // its value has been counted.
                dist.set(vertex, Double.POSITIVE_INFINITY);
            }
            // The OR result does not depend on how the range was split. The double sum may differ
            // in its last bits between splits, because floating-point addition is not associative.
            sum.atomicAdd(sumPrv);
            anyUnreached.atomicOr(anyUnreachedPrv);
            checkCancellation(getOrigin());
        }

    }

    /**
     * Parallel worker that writes 0.0 into cc over its range. It is used only on the failure path,
     * where it overwrites any values already stored for earlier roots.
     */
    private final class DirectedCcInit extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        /**
         * Output property to clear; the caller assigns it before each run.
         */
        DoubleProperty cc;

        GmGraph graph;

        GmGraphWithProperties graphWithProperties;

        GmVertexTableWithProperties vertexTable;

        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties ccVertexTable;

        private DirectedCcInit(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            super();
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
        @LoopName("_foreach17")
        public void doSegment(int ccFrom, int ccTo)
                throws InterruptedException {
            for (int vertex = ccFrom; vertex < ccTo; vertex++) {
                cc.set(vertex, 0.0);
            }
            checkCancellation(getOrigin());
        }

    }

    /**
     * Directed variant. It needs a semi-sorted graph, a double edge property with one entry per
     * edge and a double vertex property with one entry per vertex, both looked up by name; a
     * property of another class fails its cast with ClassCastException. For each index of the main
     * vertex table it runs the directed search into a temporary distance array, sums the distances
     * and stores 1 / sum at that index. An empty vertex table skips the loop and returns true
     * without touching cc.
     */
    @Procedure
    public boolean closeness_centrality_double_lengthDirected0(GmGraphWithProperties graphWithProperties,
            @Edge String weightName, @Node String ccName)
            throws InterruptedException {
        final GmGraph graph = graphWithProperties.getGraph();
        final GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
        final GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
        // This test sits before the try block, so cleanup() does not run when it throws.
        if (!graph.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
        }

        try {
            final DoubleProperty weight =
                    (DoubleProperty) graphWithProperties.getEdgePropertyByName(weightName);
            // Rejects an edge property whose length differs from the graph's edge count, since the
            // search reads it by edge position.
            if (weight.size() != graph.numEdges()) {
                throw new IllegalArgumentException(
                        "" + weight + " is not a valid " + "edge" + " property for " + graph);
            }
            final DoubleProperty cc =
                    (DoubleProperty) graphWithProperties.getVertexPropertyByName(ccName);
            // Rejects a result property whose length differs from the vertex count, since it is
            // written by vertex index.
            if (cc.size() != graph.numVertices()) {
                throw new IllegalArgumentException(
                        "" + cc + " is not a valid " + "node" + " property for " + graph);
            }
            // The search looks the distance array up again by this name, so the name passed to
            // bellman_fordDirected0 must be the one registered here.
            final String distName = "$_G_dist$2";
            // One double per vertex of the main vertex table; DirectedDistInit sets every entry
            // before anything reads it.
            final DoubleProperty dist = new DoubleProperty(getDataStructureFactory()
                    .allocateDoubleArray((vertexTable.numVertices())));
            graphWithProperties.addVertexPropertyByName(distName, dist);
            // Registers the array with the app's resources, alongside the explicit close calls on
            // the return paths.
            addResource(dist);
            {
                // Runs once, before the root loop begins.
                final DirectedDistInit __targ = new DirectedDistInit(getRuntimeConfig(), getOrigin());
                __targ.graph = graph;
                __targ.graphWithProperties = graphWithProperties;
                __targ.vertexTable = vertexTable;
                __targ.edgeTable = edgeTable;
                __targ.dist = dist;
                __targ.from = 0;
                __targ.to = vertexTable.numVertices();
                Parallel.foreach(__targ);
            }
            // Both workers are created once and reused for every root; only their fields are
            // re-assigned before each run.
            final DirectedSumReduce sumReduce = new DirectedSumReduce(getRuntimeConfig(), getOrigin());
            final DirectedCcInit ccInit = new DirectedCcInit(getRuntimeConfig(), getOrigin());
            int vertexCount = vertexTable.numVertices();
            final GmVertexTableWithProperties rootVertexTable = vertexTable;
            // Roots are processed one after another; the parallelism is inside each search and
            // each reduction. Total work is the vertex count times the work of one search plus one
            // reduction.
            for (int root = 0; root < vertexCount; root++) {
                boolean unreached = false;
                boolean anyUnreached = false;
                double levelSum = 0.0;
                double sum = 0.0;
                sum = 0.0;
                anyUnreached = false;
                // Leaves in dist the shortest distance from root to every vertex along edges in
                // their stored direction, and infinity where there is no path.
                bellman_fordDirected0(graphWithProperties, root, rootVertexTable, weightName,
                        distName);
                {
                    sumReduce.graph = graph;
                    sumReduce.graphWithProperties = graphWithProperties;
                    sumReduce.vertexTable = vertexTable;
                    sumReduce.edgeTable = edgeTable;
                    // Re-seeds the reused atomics with false and 0.0. Without this, the totals of
                    // the previous root would carry over into this one.
                    sumReduce.anyUnreached.set(anyUnreached);
                    sumReduce.sum.set(sum);
                    sumReduce.dist = dist;
                    sumReduce.from = 0;
                    sumReduce.to = vertexTable.numVertices();
                    Parallel.foreach(sumReduce);
                }
                // Read after Parallel.foreach has returned, so every segment's contribution is
                // included.
                anyUnreached = sumReduce.anyUnreached.get();
                sum = sumReduce.sum.get();
                unreached = anyUnreached;
                levelSum = sum;
                // One unreachable vertex for any root ends the whole computation. All cc entries,
                // including those already stored for earlier roots, are set to 0.0 and false is
                // returned.
                if (unreached) {
                    {
                        ccInit.graph = graph;
                        ccInit.graphWithProperties = graphWithProperties;
                        ccInit.vertexTable = vertexTable;
                        ccInit.edgeTable = edgeTable;
                        ccInit.cc = cc;
                        ccInit.from = 0;
                        ccInit.to = vertexTable.numVertices();
                        Parallel.foreach(ccInit);
                    }
                    // Closes the temporary distances before the early return; the finally block
                    // still runs cleanup() afterwards.
                    dist.close();
                    return false;
                }
                // Example: distances 0, 3 and 1 sum to 4, giving 0.25. With a single vertex the
                // sum is 0.0, and 1d / 0.0 stores positive infinity.
                cc.set(root, 1d / levelSum);
            }
            // Closes the temporary distances after the last root has been processed.
            dist.close();
            dist.close();
            return true;
        } finally {
            // Runs on every exit from the try block, whether by return or by exception, including
            // the property size checks above.
            cleanup();
        }
    }

    /**
     * Same infinity fill as DirectedDistInit, with its graph field typed for an undirected graph.
     */
    private final class UndirectedDistInit extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        /**
         * Array to fill, assigned by the undirected variant before the run.
         */
        DoubleProperty dist;

        UndirectedGmGraph graph;

        GmGraphWithProperties graphWithProperties;

        GmVertexTableWithProperties vertexTable;

        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties distVertexTable;

        private UndirectedDistInit(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            super();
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
        @LoopName("_foreach18")
        public void doSegment(int distFrom, int distTo)
                throws InterruptedException {
            for (int vertex = distFrom; vertex < distTo; vertex++) {
                dist.set(vertex, Double.POSITIVE_INFINITY);
            }
            checkCancellation(getOrigin());
        }

    }

    /**
     * Same sum, reachability flag and reset as DirectedSumReduce, applied to the undirected
     * variant's distance array; the caller must re-seed both atomics before each root.
     */
    private final class UndirectedSumReduce extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        DoubleProperty dist;

        GmAtomicDouble sum = new GmAtomicDouble(0.0);

        GmAtomicBoolean anyUnreached = new GmAtomicBoolean(false);

        UndirectedGmGraph graph;

        GmGraphWithProperties graphWithProperties;

        GmVertexTableWithProperties vertexTable;

        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties mergedVertexTable;

        private UndirectedSumReduce(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            super();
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
        @LoopName("_foreach20")
        public void doSegment(int fromIndex, int toIndex)
                throws InterruptedException {
            // Segment-private partials, merged into the shared atomics once per segment.
            double sumPrv = 0.0;
            sumPrv = 0.0;
            boolean anyUnreachedPrv = false;
            anyUnreachedPrv = false;
            for (int vertex = fromIndex; vertex < toIndex; vertex++) {
                anyUnreachedPrv =
                        anyUnreachedPrv || dist.get(vertex) == Double.POSITIVE_INFINITY;
                sumPrv += dist.get(vertex);
                // Resets the counted distance to infinity, as the directed reduction does.
                dist.set(vertex, Double.POSITIVE_INFINITY);
            }
            sum.atomicAdd(sumPrv);
            anyUnreached.atomicOr(anyUnreachedPrv);
            checkCancellation(getOrigin());
        }

    }

    /**
     * Zeroes cc over its range on the undirected failure path.
     */
    private final class UndirectedCcInit extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        DoubleProperty cc;

        UndirectedGmGraph graph;

        GmGraphWithProperties graphWithProperties;

        GmVertexTableWithProperties vertexTable;

        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties ccVertexTable;

        private UndirectedCcInit(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            super();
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
        @LoopName("_foreach21")
        public void doSegment(int ccFrom, int ccTo)
                throws InterruptedException {
            for (int vertex = ccFrom; vertex < ccTo; vertex++) {
                cc.set(vertex, 0.0);
            }
            checkCancellation(getOrigin());
        }

    }

    /**
     * Undirected variant with the same checks, flow and result rules as the directed one. It
     * differs in the cast to UndirectedGmGraph, the temporary property name and the search it
     * calls; an empty vertex table again returns true without touching cc.
     */
    @Procedure
    public boolean closeness_centrality_double_lengthUndirected0(GmGraphWithProperties graphWithProperties,
            @Edge String weightName, @Node String ccName)
            throws InterruptedException {
        // The dispatcher sends only UndirectedGmGraph instances here; a direct call with another
        // graph type throws ClassCastException from this cast.
        final UndirectedGmGraph graph = (UndirectedGmGraph) graphWithProperties.getGraph();
        final GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
        final GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
        if (!graph.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
        }

        try {
            final DoubleProperty weight =
                    (DoubleProperty) graphWithProperties.getEdgePropertyByName(weightName);
            if (weight.size() != graph.numEdges()) {
                throw new IllegalArgumentException(
                        "" + weight + " is not a valid " + "edge" + " property for " + graph);
            }
            final DoubleProperty cc =
                    (DoubleProperty) graphWithProperties.getVertexPropertyByName(ccName);
            if (cc.size() != graph.numVertices()) {
                throw new IllegalArgumentException(
                        "" + cc + " is not a valid " + "node" + " property for " + graph);
            }
            // Must match the name passed to bellman_fordUndirected0 below, which finds the array
            // by this name.
            final String distName = "$_G_dist$1";
            final DoubleProperty dist = new DoubleProperty(getDataStructureFactory()
                    .allocateDoubleArray((vertexTable.numVertices())));
            graphWithProperties.addVertexPropertyByName(distName, dist);
            addResource(dist);
            {
                final UndirectedDistInit __targ = new UndirectedDistInit(getRuntimeConfig(), getOrigin());
                __targ.graph = graph;
                __targ.graphWithProperties = graphWithProperties;
                __targ.vertexTable = vertexTable;
                __targ.edgeTable = edgeTable;
                __targ.dist = dist;
                __targ.from = 0;
                __targ.to = vertexTable.numVertices();
                Parallel.foreach(__targ);
            }
            final UndirectedSumReduce sumReduce = new UndirectedSumReduce(getRuntimeConfig(),
                    getOrigin());
            // Reused for every root, like the reduction worker above.
            final UndirectedCcInit ccInit = new UndirectedCcInit(getRuntimeConfig(), getOrigin());
            int vertexCount = vertexTable.numVertices();
            final GmVertexTableWithProperties rootVertexTable = vertexTable;
            for (int root = 0; root < vertexCount; root++) {
                boolean unreached = false;
                boolean anyUnreached = false;
                double levelSum = 0.0;
                double sum = 0.0;
                sum = 0.0;
                anyUnreached = false;
                // Fills dist from this root over the undirected adjacency, with weights read
                // through the graph's edge id getter.
                bellman_fordUndirected0(graphWithProperties, root, rootVertexTable, weightName,
                        distName);
                {
                    sumReduce.graph = graph;
                    sumReduce.graphWithProperties = graphWithProperties;
                    sumReduce.vertexTable = vertexTable;
                    sumReduce.edgeTable = edgeTable;
                    // Resets the reused accumulators for this root, as in the directed loop.
                    sumReduce.anyUnreached.set(anyUnreached);
                    sumReduce.sum.set(sum);
                    sumReduce.dist = dist;
                    sumReduce.from = 0;
                    sumReduce.to = vertexTable.numVertices();
                    Parallel.foreach(sumReduce);
                }
                anyUnreached = sumReduce.anyUnreached.get();
                sum = sumReduce.sum.get();
                unreached = anyUnreached;
                levelSum = sum;
                // Same rule as the directed case: any unreached vertex zeroes every result and
                // returns false.
                if (unreached) {
                    {
                        ccInit.graph = graph;
                        ccInit.graphWithProperties = graphWithProperties;
                        ccInit.vertexTable = vertexTable;
                        ccInit.edgeTable = edgeTable;
                        ccInit.cc = cc;
                        ccInit.from = 0;
                        ccInit.to = vertexTable.numVertices();
                        Parallel.foreach(ccInit);
                    }
                    dist.close();
                    return false;
                }
                // Same reciprocal as the directed case, reached only when every distance for this
                // root was finite.
                cc.set(root, 1d / levelSum);
            }
            dist.close();
            dist.close();
            return true;
        } finally {
            cleanup();
        }
    }

    /**
     * Fills one vertex table's distance property with infinity. The property is looked up by name,
     * because each vertex table holds its own array.
     */
    private final class HeterogeneousDistInit extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        String distName;

        GmGraph graph;

        GmGraphWithProperties graphWithProperties;

        GmVertexTableWithProperties vertexTable;

        GmSetProperty<String> labels;

        private HeterogeneousDistInit(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            super();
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
        @LoopName("_foreach22")
        public void doSegment(int distFrom, int distTo)
                throws InterruptedException {
            // Lookup done once per segment; distName and vertexTable must be assigned before the
            // run.
            final DoubleProperty dist =
                    (DoubleProperty) vertexTable.getPropertyByName(distName);
            for (int vertex = distFrom; vertex < distTo; vertex++) {
                dist.set(vertex, Double.POSITIVE_INFINITY);
            }
            checkCancellation(getOrigin());
        }

    }

    /**
     * Per-table form of the sum reduction: it adds the distances of one vertex table and resets
     * them to infinity. The caller runs it once per table and carries the totals forward through
     * the atomics.
     */
    private final class HeterogeneousSumReduce extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        String distName;

        GmAtomicDouble sum = new GmAtomicDouble(0.0);

        GmAtomicBoolean anyUnreached = new GmAtomicBoolean(false);

        GmGraph graph;

        GmGraphWithProperties graphWithProperties;

        GmVertexTableWithProperties vertexTable;

        GmSetProperty<String> labels;

        private HeterogeneousSumReduce(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            super();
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
        @LoopName("_foreach24")
        public void doSegment(int fromIndex, int toIndex)
                throws InterruptedException {
            // Looks up this table's own distance array by the shared name.
            final DoubleProperty dist =
                    (DoubleProperty) vertexTable.getPropertyByName(distName);
            double sumPrv = 0.0;
            sumPrv = 0.0;
            boolean anyUnreachedPrv = false;
            anyUnreachedPrv = false;
            for (int vertex = fromIndex; vertex < toIndex; vertex++) {
                anyUnreachedPrv =
                        anyUnreachedPrv || dist.get(vertex) == Double.POSITIVE_INFINITY;
                sumPrv += dist.get(vertex);
                dist.set(vertex, Double.POSITIVE_INFINITY);
            }
            sum.atomicAdd(sumPrv);
            anyUnreached.atomicOr(anyUnreachedPrv);
            checkCancellation(getOrigin());
        }

    }

    /**
     * Zeroes the cc property of one vertex table, found by name, on the failure path.
     */
    private final class HeterogeneousCcInit extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        String ccName;

        GmGraph graph;

        GmGraphWithProperties graphWithProperties;

        GmVertexTableWithProperties vertexTable;

        GmSetProperty<String> labels;

        private HeterogeneousCcInit(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            super();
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
        @LoopName("_foreach25")
        public void doSegment(int ccFrom, int ccTo)
                throws InterruptedException {
            // The result property must exist under ccName on every vertex table, or the cast here
            // fails.
            final DoubleProperty cc =
                    (DoubleProperty) vertexTable.getPropertyByName(ccName);
            for (int vertex = ccFrom; vertex < ccTo; vertex++) {
                cc.set(vertex, 0.0);
            }
            checkCancellation(getOrigin());
        }

    }

    /**
     * Multi-table variant. Distances and results live in per-table properties keyed by name, and
     * roots are enumerated table by table using indices local to their table. When no table has
     * any vertex the root loop is skipped and true is returned; otherwise the first root reaches
     * bellman_fordHeterogeneous0, and its exception propagates after cleanup().
     */
    @Procedure
    public boolean closeness_centrality_double_lengthHeterogeneous0(GmGraphWithProperties graphWithProperties,
            @Edge String weightName, @Node String ccName)
            throws InterruptedException {
        final GmGraph graph = graphWithProperties.getGraph();
        if (!graph.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
        }

        try {
            final String distName = "$_G_dist$0";
            {
                // Allocates one distance array per vertex table, each sized to its table, all
                // under the same name so the workers can find them per table.
                for (GmVertexTableWithProperties vertexTable : graphWithProperties.getVertexTables()) {
                    final DoubleProperty partialDist =
                            new DoubleProperty(getDataStructureFactory().allocateDoubleArray((vertexTable
                                    .numVertices())));
                    vertexTable.addPropertyByName(distName, partialDist);
                    addResource(partialDist);
                }
            }
            {
                final HeterogeneousDistInit __targ = new HeterogeneousDistInit(getRuntimeConfig(), getOrigin());
                // One worker instance serves every table; its fields are reassigned before each
                // Parallel.foreach, and the tables are processed one after another.
                for (GmVertexTableWithProperties vertexTable : graphWithProperties.getVertexTables()) {
                    final GmSetProperty<String> labels = vertexTable.getVertexLabels();
                    __targ.vertexTable = vertexTable;
                    __targ.labels = labels;
                    __targ.from = 0;
                    __targ.to = vertexTable.numVertices();
                    __targ.graph = graph;
                    __targ.graphWithProperties = graphWithProperties;
                    __targ.distName = distName;
                    Parallel.foreach(__targ);
                }
            }
            final HeterogeneousSumReduce sumReduce = new HeterogeneousSumReduce(getRuntimeConfig(),
                    getOrigin());
            final HeterogeneousCcInit ccInit = new HeterogeneousCcInit(getRuntimeConfig(), getOrigin());
            // Roots are visited per table, and root is an index within rootVertexTable, not a
            // number spanning all tables.
            for (GmVertexTableWithProperties rootVertexTable : graphWithProperties.getVertexTables()) {
                final DoubleProperty dist =
                        (DoubleProperty) rootVertexTable.getPropertyByName(distName);
                // The result is read from the root's own table, so every vertex table must carry a
                // double property named ccName.
                final DoubleProperty cc =
                        (DoubleProperty) rootVertexTable.getPropertyByName(ccName);
                for (int root = 0; root < rootVertexTable.numVertices(); root++) {
                    boolean unreached = false;
                    boolean anyUnreached = false;
                    double levelSum = 0.0;
                    double sum = 0.0;
                    sum = 0.0;
                    anyUnreached = false;
                    // Identifies the root by its table together with its local index.
                    bellman_fordHeterogeneous0(graphWithProperties, root, rootVertexTable,
                            weightName, distName);
                    {
                        // the partial results are carried over from one vertex table to the next
                        for (GmVertexTableWithProperties vertexTable : graphWithProperties.getVertexTables()) {
                            final GmSetProperty<String> labels =
                                    vertexTable.getVertexLabels();
                            sumReduce.vertexTable = vertexTable;
                            sumReduce.labels = labels;
                            sumReduce.from = 0;
                            sumReduce.to = vertexTable.numVertices();
                            sumReduce.graph = graph;
                            sumReduce.graphWithProperties = graphWithProperties;
                            // Seeds the atomics with the running totals from the tables already
                            // processed, so after the last table they hold totals over all
                            // vertices. Example: tables whose distances sum to 4 and 2 leave 6
                            // after the second run.
                            sumReduce.anyUnreached.set(anyUnreached);
                            sumReduce.sum.set(sum);
                            sumReduce.distName = distName;
                            Parallel.foreach(sumReduce);
                            anyUnreached = sumReduce.anyUnreached.get();
                            sum = sumReduce.sum.get();
                        }
                    }
                    unreached = anyUnreached;
                    levelSum = sum;
                    // As in the single-table variants, one unreachable vertex zeroes cc in every
                    // table and returns false.
                    if (unreached) {
                        {
                            for (GmVertexTableWithProperties vertexTable : graphWithProperties.getVertexTables()) {
                                final GmSetProperty<String> labels =
                                        vertexTable.getVertexLabels();
                                ccInit.vertexTable = vertexTable;
                                ccInit.labels = labels;
                                ccInit.from = 0;
                                ccInit.to = vertexTable.numVertices();
                                ccInit.graph = graph;
                                ccInit.graphWithProperties = graphWithProperties;
                                ccInit.ccName = ccName;
                                Parallel.foreach(ccInit);
                            }
                        }
                        {
                            // Closes each table's temporary distance array before returning false.
                            for (GmVertexTableWithProperties vertexTable : graphWithProperties.getVertexTables()) {
                                (vertexTable.getPropertyByName(distName)).close();
                            }
                        }
                        return false;
                    }
                    // Stores the reciprocal in the root's own table at its local index.
                    cc.set(root, 1d / levelSum);
                }
            }
            {
                // Closes each table's temporary distance array after all roots have been
                // processed.
                for (GmVertexTableWithProperties vertexTable : graphWithProperties.getVertexTables()) {
                    (vertexTable.getPropertyByName(distName)).close();
                }
            }
            {
                for (GmVertexTableWithProperties vertexTable : graphWithProperties.getVertexTables()) {
                    (vertexTable.getPropertyByName(distName)).close();
                }
            }
            return true;
        } finally {
            cleanup();
        }
    }

    /**
     * Per-search initializer. It gives the root distance 0 and marks it as the only updated
     * vertex, gives every other vertex infinity with no mark, and makes the next-round arrays
     * equal copies of the current ones.
     */
    private final class DirectedRelaxInit extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        BooleanProperty updatedNext;

        DoubleProperty distNext;

        BooleanProperty updated;

        DoubleProperty dist;

        /**
         * Index of the source vertex in the main vertex table; every vertex index is compared
         * against it.
         */
        int root;

        GmVertexTableWithProperties rootVertexTable;

        GmGraph graph;

        GmGraphWithProperties graphWithProperties;

        GmVertexTableWithProperties vertexTable;

        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties mergedVertexTable;

        private DirectedRelaxInit(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            super();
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
        @LoopName("_foreach26")
        public void doSegment(int fromIndex, int toIndex)
                throws InterruptedException {
            for (int vertex = fromIndex; vertex < toIndex; vertex++) {
                // Vertex indices and root are compared as indices of the same main vertex table.
                dist.set(vertex, (vertex == (root))? 0.0 : Double.POSITIVE_INFINITY);
                updated.set(vertex, (vertex == (root)));
                // The copy is required because the relax step writes only improvements into
                // distNext. Vertices that do not improve must already hold their current value
                // there when the round is published.
                distNext.set(vertex, dist.get(vertex));
                updatedNext.set(vertex, updated.get(vertex));
            }
            checkCancellation(getOrigin());
        }

    }

    /**
     * One relaxation round. Each vertex flagged in updated offers dist plus edge weight to every
     * out-neighbour through distNext and flags improved targets in updatedNext. Reads come from
     * dist, the previous round's values, so each target ends the round with the smallest candidate
     * offered to it, whatever the thread order.
     */
    private final class DirectedRelax extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        BooleanProperty updated;

        DoubleProperty distNext;

        DoubleProperty dist;

        /**
         * Edge lengths, indexed here by adjacency position.
         */
        DoubleProperty weight;

        BooleanProperty updatedNext;

        GmGraph graph;

        GmGraphWithProperties graphWithProperties;

        GmVertexTableWithProperties vertexTable;

        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties nodeVertexTable;

        private DirectedRelax(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            super();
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
        @LoopName("_foreach27")
        public void doSegment(int nodeFrom, int nodeTo)
                throws InterruptedException {
            for (int node = nodeFrom; node < nodeTo; node++) {
                // Only vertices whose distance changed in the last round can yield shorter paths,
                // so all others are skipped.
                if (updated.get(node)) {
                    // The out-edges of node occupy positions begin(node) up to begin(node + 1),
                    // exclusive. The position is also the index used for the weight below.
                    long bound = edgeTable.begin(node + 1);
                    for (long sNbrEdge = edgeTable.begin(node); sNbrEdge < bound; sNbrEdge++) {
                        final int target;
                        target = edgeTable.nodeIdx((sNbrEdge));
                        edgeTable.getDestinationTable();
                        final long edge;
                        final GmEdgeTableWithProperties edgeTableOfEdge;
                        edge = sNbrEdge;
                        edgeTableOfEdge = edgeTable;
                        // Example: dist[node] = 1 and an edge weight of 2 give a candidate of 3
                        // for the target.
                        double newDist = dist.get(node) + weight.get(edge);
                        // This unlocked pre-check avoids taking the lock for candidates that
                        // cannot improve the target.
                        if (newDist < distNext.get(target)) {
                            // Called before any per-target lock is taken.
                            initSpinlocks();
                            // retry until the lock is held or another thread stored a shorter distance
                            while (newDist < distNext.get(target)) {
                                // A failed attempt just re-tests the loop condition, so the thread
                                // spins until it holds the lock or its candidate is no longer an
                                // improvement.
                                if (!tryAcquireSpinLockFor(target)) {
                                    continue;
                                }
                                // Re-checked under the lock, because another thread may have
                                // stored a smaller value between the test and the acquire. Without
                                // this check a larger value could overwrite a smaller one.
                                if (newDist < distNext.get(target)) {
                                    distNext.set(target, newDist);
                                    // Marks the target for the next round; concurrent writers only
                                    // ever store true here.
                                    updatedNext.set(target, true);
                                }
                                // After the release the loop condition fails, because distNext now
                                // holds newDist or something smaller, so the loop ends.
                                releaseSpinLockFor(target);
                            }
                        }
                    }
                }
            }
            checkCancellation(getOrigin());
        }

    }

    /**
     * Ends a round. It copies distNext into dist and updatedNext into updated, clears updatedNext,
     * and ORs the new flags into anyUpdated so the search knows whether another round is needed.
     */
    private final class DirectedUpdateReduce extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        BooleanProperty updated;

        BooleanProperty updatedNext;

        DoubleProperty dist;

        DoubleProperty distNext;

        /**
         * Shared result of the round; the search re-seeds it to false before each run.
         */
        GmAtomicBoolean anyUpdated = new GmAtomicBoolean(false);

        GmGraph graph;

        GmGraphWithProperties graphWithProperties;

        GmVertexTableWithProperties vertexTable;

        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties mergedVertexTable;

        private DirectedUpdateReduce(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            super();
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
        @LoopName("_foreach29")
        public void doSegment(int fromIndex, int toIndex)
                throws InterruptedException {
            boolean anyUpdatedPrv = false;
            anyUpdatedPrv = false;
            for (int vertex = fromIndex; vertex < toIndex; vertex++) {
                // Runs only after the whole relax round has finished, so no worker is still
                // writing distNext.
                dist.set(vertex, distNext.get(vertex));
                updated.set(vertex, updatedNext.get(vertex));
                // Cleared so that a mark in the next round means an improvement made in that round
                // alone.
                updatedNext.set(vertex, false);
                anyUpdatedPrv = anyUpdatedPrv || updated.get(vertex);
            }
            anyUpdated.atomicOr(anyUpdatedPrv);
            checkCancellation(getOrigin());
        }

    }

    /**
     * Single-source shortest paths from root into the property named distName, computed in
     * synchronous rounds: relax from the vertices changed last round, publish the round, and stop
     * once nothing changed. Example with edges 0→1 of weight 4, 0→2 of weight 1 and 2→1 of weight
     * 2 from root 0: round one gives [0, 4, 1] with 1 and 2 marked; round two lowers vertex 1 to
     * 3; round three changes nothing, and the search ends with [0, 3, 1].
     */
    @Local
    private void bellman_fordDirected0(GmGraphWithProperties graphWithProperties, @Node int root,
            @Node GmVertexTableWithProperties rootVertexTableProperties, @Edge String weightName,
            @Node String distName)
            throws InterruptedException {
        final GmGraph graph = graphWithProperties.getGraph();
        final GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
        final GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
        final GmVertexTableWithProperties rootVertexTable = rootVertexTableProperties;
        final DoubleProperty weight =
                (DoubleProperty) graphWithProperties.getEdgePropertyByName(weightName);
        // The caller's distance array, found by name; it receives the final distances.
        final DoubleProperty dist =
                (DoubleProperty) graphWithProperties.getVertexPropertyByName(distName);
        // Temporary arrays allocated anew for each root and registered by name on the graph. They
        // hold the current and next round's marks and the next round's distances.
        final String updatedName = "$_G_updated$1";
        final BooleanProperty updated = new BooleanProperty(getDataStructureFactory()
                .allocateBooleanArray((vertexTable.numVertices())));
        graphWithProperties.addVertexPropertyByName(updatedName, updated);
        addResource(updated);
        final String updatedNextName = "$_G_updated_nxt$1";
        final BooleanProperty updatedNext = new BooleanProperty(getDataStructureFactory()
                .allocateBooleanArray((vertexTable.numVertices())));
        graphWithProperties.addVertexPropertyByName(updatedNextName, updatedNext);
        addResource(updatedNext);
        final String distNextName = "$_G_dist_nxt$1";
        final DoubleProperty distNext = new DoubleProperty(getDataStructureFactory()
                .allocateDoubleArray((vertexTable.numVertices())));
        graphWithProperties.addVertexPropertyByName(distNextName, distNext);
        addResource(distNext);
        boolean done = false;
        done = false;
        {
            final DirectedRelaxInit __targ = new DirectedRelaxInit(getRuntimeConfig(), getOrigin());
            __targ.graph = graph;
            __targ.graphWithProperties = graphWithProperties;
            __targ.vertexTable = vertexTable;
            __targ.edgeTable = edgeTable;
            __targ.root = root;
            __targ.rootVertexTable = rootVertexTable;
            __targ.dist = dist;
            __targ.updated = updated;
            __targ.distNext = distNext;
            __targ.updatedNext = updatedNext;
            __targ.from = 0;
            __targ.to = vertexTable.numVertices();
            Parallel.foreach(__targ);
        }
        // The relax and update workers are reused for all rounds of this search.
        final DirectedRelax relax = new DirectedRelax(getRuntimeConfig(), getOrigin());
        final DirectedUpdateReduce updateReduce = new DirectedUpdateReduce(getRuntimeConfig(),
                getOrigin());
        while (!done) {
            boolean anyUpdated = false;
            anyUpdated = false;
            // Overwritten below by the reduction result; the loop always runs at least one round,
            // which is what relaxes the root's own edges.
            done = true;
            {
                relax.graph = graph;
                relax.graphWithProperties = graphWithProperties;
                relax.vertexTable = vertexTable;
                relax.edgeTable = edgeTable;
                relax.updatedNext = updatedNext;
                relax.weight = weight;
                relax.dist = dist;
                relax.distNext = distNext;
                relax.updated = updated;
                relax.from = 0;
                relax.to = vertexTable.numVertices();
                Parallel.foreach(relax);
            }
            {
                updateReduce.graph = graph;
                updateReduce.graphWithProperties = graphWithProperties;
                updateReduce.vertexTable = vertexTable;
                updateReduce.edgeTable = edgeTable;
                // Re-seeds the reused flag to false. Otherwise a single true would persist through
                // atomicOr and the loop would never stop.
                updateReduce.anyUpdated.set(anyUpdated);
                updateReduce.distNext = distNext;
                updateReduce.dist = dist;
                updateReduce.updatedNext = updatedNext;
                updateReduce.updated = updated;
                updateReduce.from = 0;
                updateReduce.to = vertexTable.numVertices();
                Parallel.foreach(updateReduce);
            }
            anyUpdated = updateReduce.anyUpdated.get();
            // The search stops after the first round in which no distance improved.
            done = !anyUpdated;
            // Also checks for cancellation between rounds.
            checkCancellation(getOrigin());
        }
    }

    /**
     * Same root initialisation as DirectedRelaxInit, for the undirected search.
     */
    private final class UndirectedRelaxInit extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        BooleanProperty updatedNext;

        DoubleProperty distNext;

        BooleanProperty updated;

        DoubleProperty dist;

        int root;

        GmVertexTableWithProperties rootVertexTable;

        UndirectedGmGraph graph;

        GmGraphWithProperties graphWithProperties;

        GmVertexTableWithProperties vertexTable;

        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties mergedVertexTable;

        private UndirectedRelaxInit(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            super();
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
        @LoopName("_foreach30")
        public void doSegment(int fromIndex, int toIndex)
                throws InterruptedException {
            for (int vertex = fromIndex; vertex < toIndex; vertex++) {
                dist.set(vertex, (vertex == (root))? 0.0 : Double.POSITIVE_INFINITY);
                updated.set(vertex, (vertex == (root)));
                // Copies the start state into the next-round arrays for the same reason as in the
                // directed initializer.
                distNext.set(vertex, dist.get(vertex));
                updatedNext.set(vertex, updated.get(vertex));
            }
            checkCancellation(getOrigin());
        }

    }

    /**
     * Same round as DirectedRelax over the undirected adjacency, including the pre-check, spin
     * lock and re-check; only the way an edge's weight is found differs.
     */
    private final class UndirectedRelax extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        BooleanProperty updated;

        DoubleProperty distNext;

        DoubleProperty dist;

        DoubleProperty weight;

        BooleanProperty updatedNext;

        UndirectedGmGraph graph;

        GmGraphWithProperties graphWithProperties;

        GmVertexTableWithProperties vertexTable;

        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties nodeVertexTable;

        private UndirectedRelax(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            super();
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
        @LoopName("_foreach31")
        public void doSegment(int nodeFrom, int nodeTo)
                throws InterruptedException {
            for (int node = nodeFrom; node < nodeTo; node++) {
                // Skips vertices that did not change in the previous round.
                if (updated.get(node)) {
                    long bound = edgeTable.begin(node + 1);
                    for (long sNbrEdge = edgeTable.begin(node); sNbrEdge < bound; sNbrEdge++) {
                        final int target;
                        target = edgeTable.nodeIdx((sNbrEdge));
                        edgeTable.getDestinationTable();
                        final long edge;
                        final GmEdgeTableWithProperties edgeTableOfEdge;
                        edge = sNbrEdge;
                        edgeTableOfEdge = edgeTable;
                        // The adjacency position is mapped to an edge id through the graph's edge
                        // id getter before the weight is read, whereas the directed relax reads
                        // the weight at the position itself.
                        double newDist = dist.get(node) + weight.get(graph.getEdgeIdGetter().getEdgeId(edge));
                        if (newDist < distNext.get(target)) {
                            initSpinlocks();
                            // retry until the lock is held or another thread stored a shorter distance
                            while (newDist < distNext.get(target)) {
                                if (!tryAcquireSpinLockFor(target)) {
                                    continue;
                                }
                                // Re-checked under the lock so a smaller value stored meanwhile by
                                // another thread is kept.
                                if (newDist < distNext.get(target)) {
                                    distNext.set(target, newDist);
                                    updatedNext.set(target, true);
                                }
                                releaseSpinLockFor(target);
                            }
                        }
                    }
                }
            }
            checkCancellation(getOrigin());
        }

    }

    /**
     * Same round publication as DirectedUpdateReduce: it copies the next values, clears the next
     * marks and ORs the new marks into anyUpdated.
     */
    private final class UndirectedUpdateReduce extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        BooleanProperty updated;

        BooleanProperty updatedNext;

        DoubleProperty dist;

        DoubleProperty distNext;

        GmAtomicBoolean anyUpdated = new GmAtomicBoolean(false);

        UndirectedGmGraph graph;

        GmGraphWithProperties graphWithProperties;

        GmVertexTableWithProperties vertexTable;

        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties mergedVertexTable;

        private UndirectedUpdateReduce(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            super();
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
        @LoopName("_foreach33")
        public void doSegment(int fromIndex, int toIndex)
                throws InterruptedException {
            boolean anyUpdatedPrv = false;
            anyUpdatedPrv = false;
            for (int vertex = fromIndex; vertex < toIndex; vertex++) {
                dist.set(vertex, distNext.get(vertex));
                updated.set(vertex, updatedNext.get(vertex));
                updatedNext.set(vertex, false);
                anyUpdatedPrv = anyUpdatedPrv || updated.get(vertex);
            }
            anyUpdated.atomicOr(anyUpdatedPrv);
            checkCancellation(getOrigin());
        }

    }

    /**
     * Undirected counterpart of bellman_fordDirected0 with its own temporary property names; the
     * same initialisation, round structure and stopping rule apply.
     */
    @Local
    private void bellman_fordUndirected0(GmGraphWithProperties graphWithProperties, @Node int root,
            @Node GmVertexTableWithProperties rootVertexTableProperties, @Edge String weightName,
            @Node String distName)
            throws InterruptedException {
        final UndirectedGmGraph graph = (UndirectedGmGraph) graphWithProperties.getGraph();
        final GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
        final GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
        final GmVertexTableWithProperties rootVertexTable = rootVertexTableProperties;
        final DoubleProperty weight =
                (DoubleProperty) graphWithProperties.getEdgePropertyByName(weightName);
        final DoubleProperty dist =
                (DoubleProperty) graphWithProperties.getVertexPropertyByName(distName);
        // Per-search temporaries registered by name on the graph, allocated again for every root.
        final String updatedName = "$_G_updated$0";
        final BooleanProperty updated = new BooleanProperty(getDataStructureFactory()
                .allocateBooleanArray((vertexTable.numVertices())));
        graphWithProperties.addVertexPropertyByName(updatedName, updated);
        addResource(updated);
        final String updatedNextName = "$_G_updated_nxt$0";
        final BooleanProperty updatedNext = new BooleanProperty(getDataStructureFactory()
                .allocateBooleanArray((vertexTable.numVertices())));
        graphWithProperties.addVertexPropertyByName(updatedNextName, updatedNext);
        addResource(updatedNext);
        final String distNextName = "$_G_dist_nxt$0";
        final DoubleProperty distNext = new DoubleProperty(getDataStructureFactory()
                .allocateDoubleArray((vertexTable.numVertices())));
        graphWithProperties.addVertexPropertyByName(distNextName, distNext);
        addResource(distNext);
        boolean done = false;
        done = false;
        {
            final UndirectedRelaxInit __targ = new UndirectedRelaxInit(getRuntimeConfig(),
                    getOrigin());
            __targ.graph = graph;
            __targ.graphWithProperties = graphWithProperties;
            __targ.vertexTable = vertexTable;
            __targ.edgeTable = edgeTable;
            __targ.root = root;
            __targ.rootVertexTable = rootVertexTable;
            __targ.dist = dist;
            __targ.updated = updated;
            __targ.distNext = distNext;
            __targ.updatedNext = updatedNext;
            __targ.from = 0;
            __targ.to = vertexTable.numVertices();
            Parallel.foreach(__targ);
        }
        final UndirectedRelax relax = new UndirectedRelax(getRuntimeConfig(), getOrigin());
        final UndirectedUpdateReduce updateReduce = new UndirectedUpdateReduce(getRuntimeConfig(),
                getOrigin());
        while (!done) {
            boolean anyUpdated = false;
            anyUpdated = false;
            done = true;
            {
                relax.graph = graph;
                relax.graphWithProperties = graphWithProperties;
                relax.vertexTable = vertexTable;
                relax.edgeTable = edgeTable;
                relax.updatedNext = updatedNext;
                relax.weight = weight;
                relax.dist = dist;
                relax.distNext = distNext;
                relax.updated = updated;
                relax.from = 0;
                relax.to = vertexTable.numVertices();
                Parallel.foreach(relax);
            }
            {
                updateReduce.graph = graph;
                updateReduce.graphWithProperties = graphWithProperties;
                updateReduce.vertexTable = vertexTable;
                updateReduce.edgeTable = edgeTable;
                // Must be reset before each round, as in the directed search, or the loop would
                // not end.
                updateReduce.anyUpdated.set(anyUpdated);
                updateReduce.distNext = distNext;
                updateReduce.dist = dist;
                updateReduce.updatedNext = updatedNext;
                updateReduce.updated = updated;
                updateReduce.from = 0;
                updateReduce.to = vertexTable.numVertices();
                Parallel.foreach(updateReduce);
            }
            anyUpdated = updateReduce.anyUpdated.get();
            // Stops after a round in which no distance improved.
            done = !anyUpdated;
            checkCancellation(getOrigin());
        }
    }

    /**
     * Search used by the multi-table variant. Every call throws UnsupportedOperationException,
     * whose message lists local procedures as unsupported for heterogeneous graphs.
     */
    @Local
    private void bellman_fordHeterogeneous0(GmGraphWithProperties graphWithProperties, @Node int root,
            @Node GmVertexTableWithProperties rootVertexTable, @Edge String weightName,
            @Node String distName)
            throws InterruptedException {
        graphWithProperties.getGraph();

        throw new UnsupportedOperationException("the following features are not supported for heterogeneous graphs: local procedures");
    }

    /**
     * Tells the runtime which procedure arguments are outputs. For each of the four procedure
     * names, index 2, the cc property name, is an output and indices 0 and 1 are inputs. Any other
     * index, or any other name, throws IllegalArgumentException.
     */
    @Override
    public boolean isOutArg(String procedureName, int argIndex) {
        // A null name is rejected with this message; a switch on a null String would otherwise
        // throw NullPointerException without it.
        if (procedureName == null) {
            throw new NullPointerException("procedureName must not be null");
        }

        switch (procedureName) {
            case "closeness_centrality_double_length": {
                switch (argIndex) {
                    case 0: {
                        return false;
                    }

                    case 1: {
                        return false;
                    }

                    case 2: {
                        return true;
                    }

                    default: {
                        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
                    }
                }

            }

            case "closeness_centrality_double_lengthDirected0": {
                switch (argIndex) {
                    case 0: {
                        return false;
                    }

                    case 1: {
                        return false;
                    }

                    case 2: {
                        return true;
                    }

                    default: {
                        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
                    }
                }

            }

            case "closeness_centrality_double_lengthUndirected0": {
                switch (argIndex) {
                    case 0: {
                        return false;
                    }

                    case 1: {
                        return false;
                    }

                    case 2: {
                        return true;
                    }

                    default: {
                        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
                    }
                }

            }

            case "closeness_centrality_double_lengthHeterogeneous0": {
                switch (argIndex) {
                    case 0: {
                        return false;
                    }

                    case 1: {
                        return false;
                    }

                    case 2: {
                        return true;
                    }

                    default: {
                        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
                    }
                }

            }

            // Names other than the four procedures of this class are rejected.
            default: {
                throw new IllegalArgumentException("unknown procedure name: " + procedureName);
            }
        }
    }

}
