/*
 * Runs a breadth-first search from one root vertex and writes each reached vertex's level and BFS
 * parent into two vertex properties that are looked up by name. The public entry point picks one
 * of three procedures by graph kind: undirected graphs first, then multi-table graphs, otherwise
 * the directed path. The directed and undirected procedures follow the same sequence. They reject
 * a graph that is not semi-sorted and look up and size-check both properties. They then fill dist
 * and parent in parallel, set the root's dist to 0, and run a Bfs subclass whose callbacks test
 * the navigator and filter per vertex. The heterogeneous procedure only checks sorting and then
 * throws, and isOutArg tells callers which argument indices are outputs.
 */
package oracle.pgx.algorithms;

import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.filter.evaluation.ConcurrentFilterEvaluator;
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
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.property.impl.NodeProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * BFS from a root vertex that records distance and parent for every visited vertex
 * matching the filter or the navigator. The traversal only expands through vertices
 * matching the navigator, and only while the current level is below max_depth.
 */
public final class Filtered_bfs extends App {

    public Filtered_bfs() {
        this(null);
    }

    public Filtered_bfs(TaskContext origin) {
        super(origin);
    }

    /**
     * Dispatches on the graph kind. The undirected test comes first, so an undirected graph goes
     * to filtered_bfsUndirected0 even if it is also multi-table. Every argument is passed through
     * unchanged, so the chosen procedure does all the validation.
     */
    @ProxyProcedure
    public void filtered_bfs(
        GmGraphWithProperties graphWithProperties, 
        @Node int root, 
        @Node GmVertexTableWithProperties rootVertexTableProperties, 
        boolean init_with_inf, 
        @Node ConcurrentFilterEvaluator filter, 
        @Node ConcurrentFilterEvaluator navigator, 
        int max_depth, 
        @Node String _G_dist_name, 
        @Node String _G_parent_name) throws InterruptedException {

        if (graphWithProperties.getGraph() instanceof UndirectedGmGraph) {
            filtered_bfsUndirected0(graphWithProperties, root, rootVertexTableProperties, init_with_inf, filter,
                navigator, max_depth, _G_dist_name, _G_parent_name);

        } else if (graphWithProperties.getGraph().isMultitable()) {
            filtered_bfsHeterogeneous0(graphWithProperties, root, rootVertexTableProperties, init_with_inf, filter,
                navigator, max_depth, _G_dist_name, _G_parent_name);

        } else {
            filtered_bfsDirected0(graphWithProperties, root, rootVertexTableProperties, init_with_inf, filter,
                navigator, max_depth, _G_dist_name, _G_parent_name);
        }
    }

    /**
     * Parallel loop body that resets the dist property over the half-open index range held in the
     * inherited from and to fields. doSegment reads only _G_dist and init_with_inf, so the caller
     * must set both, plus the range, before handing it to Parallel.foreach.
     */
    private final class DistInit extends ThreadPool.ForEachInt {

        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;

        IntegerProperty _G_dist;
        boolean init_with_inf;

        GmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        GmVertexTableWithProperties distVertexTable;

        private DistInit(RuntimeConfig runtimeConfig, TaskContext origin) {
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
         * Writes Integer.MAX_VALUE into each index of [segmentFrom, segmentTo) when init_with_inf
         * is set, otherwise -1. For example, with init_with_inf false and segment [0, 4), indices
         * 0 to 3 all become -1. Cancellation is checked once after the whole segment, so a cancel
         * request is seen only between segments.
         */
        @LoopName("_foreach71")
        public void doSegment(int segmentFrom, int segmentTo) throws InterruptedException {
            for (int grp_dist=segmentFrom; grp_dist < segmentTo; grp_dist++) {
                _G_dist.set(grp_dist, init_with_inf?Integer.MAX_VALUE:-1);
            }
            Filtered_bfs.checkCancellation(getOrigin());
        }
    }

    /**
     * Parallel loop body that marks each vertex in its range as having no parent by writing -1.
     * Only _G_parent and the from/to range are read; it runs before the BFS, so vertices the
     * search never records keep -1.
     */
    private final class ParentInit extends ThreadPool.ForEachInt {

        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;

        NodeProperty _G_parent;

        GmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        GmVertexTableWithProperties parentVertexTable;

        private ParentInit(RuntimeConfig runtimeConfig, TaskContext origin) {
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
         * Same shape as the dist loop: one write per index in [segmentFrom, segmentTo), then a
         * single cancellation check for the segment.
         */
        @LoopName("_foreach72")
        public void doSegment(int segmentFrom, int segmentTo) throws InterruptedException {
            for (int grp_parent=segmentFrom; grp_parent < segmentTo; grp_parent++) {
                _G_parent.set(grp_parent, -1);
            }
            Filtered_bfs.checkCancellation(getOrigin());
        }
    }

    /**
     * Bfs subclass that carries the evaluators, output properties and depth limit as plain fields.
     * The caller fills every field before prepare(root) and doBfsForward run, because the
     * callbacks read them during the traversal. The four boolean constructor arguments are passed
     * to Bfs as given.
     */
    private final class DirectedBfs extends Bfs {
        
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;

        ConcurrentFilterEvaluator navigator;
        ConcurrentFilterEvaluator filter;

        IntegerProperty _G_dist;
        NodeProperty _G_parent;

        int max_depth;
        int root;
        GmVertexTableWithProperties rootVertexTable;

        private DirectedBfs(GmGraph g, DataStructureFactory structureFactory, RuntimeConfig runtimeConfig, TaskContext origin) {
            super(g,
                false,
                false,
                true,
                false,
                structureFactory, 
                runtimeConfig
            );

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
         * Records a reached vertex only if it matches the navigator or the filter; the filter is
         * evaluated only when the navigator returns false. Example: with init_with_inf false, a
         * vertex reached at level 2 that matches only the filter gets dist 2 and its BFS parent. A
         * vertex matching neither keeps dist -1 and parent -1.
         */
        @Override
        public void visitFw(int n) throws InterruptedException {

            if (navigator.evaluate(n) || filter.evaluate(n)) {

                _G_parent.set(n, getParentVertex(n));
                _G_dist.set(n, getCurrentLevel());
            }
        }

        /**
         * Reverse-pass callback left empty, since the procedures only call doBfsForward.
         */
        @Override
        public void visitRv(int n) throws InterruptedException {
            // nothing 
            return;
        }


        /**
         * Combines the navigator with the depth limit using a strict less-than, and nIdx is not
         * read. Example: with max_depth 2, a navigator-matching vertex at level 1 passes and one
         * at level 2 does not. With max_depth 0 or below, the check fails at every level,
         * including level 0.
         */
        @Override
        public boolean checkNavigator(int n, long nIdx) throws InterruptedException {

            return (navigator.evaluate(n) && (getCurrentLevel() < max_depth));
        }
    }

    /**
     * Runs the filtered BFS on a single-table graph. Both named properties must have one slot per
     * graph vertex, or IllegalArgumentException is thrown. Those checks sit inside the try, so
     * cleanup still runs when they fail. The properties are cast to IntegerProperty and
     * NodeProperty without a type test, so a property of another type fails with
     * ClassCastException.
     */
    @Procedure
    public void filtered_bfsDirected0(
        GmGraphWithProperties graphWithProperties, 
        @Node int root, 
        @Node GmVertexTableWithProperties rootVertexTableProperties, 
        boolean init_with_inf, 
        @Node ConcurrentFilterEvaluator filter, 
        @Node ConcurrentFilterEvaluator navigator, 
        int max_depth, 
        @Node String _G_dist_name, 
        @Node String _G_parent_name) throws InterruptedException {

        final GmGraph graph = graphWithProperties.getGraph();
        final GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
        final GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();

        // Checked before the try block, so this rejection skips cleanup.
        if (!graph.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");

        }

        try {

            GmVertexTableWithProperties rootVertexTable = rootVertexTableProperties;
            IntegerProperty _G_dist = (IntegerProperty) graphWithProperties.getVertexPropertyByName(_G_dist_name);
            // The size check compares against the graph's vertex count, while the reset loops
            // below cover the main vertex table's count.
            if (_G_dist.size() != graph.numVertices()) {
                throw new IllegalArgumentException(_G_dist + " is not a valid " + "node" + " property for " + graph);
            }

            NodeProperty _G_parent = (NodeProperty) graphWithProperties.getVertexPropertyByName(_G_parent_name);
            if (_G_parent.size() != graph.numVertices()) {
                throw new IllegalArgumentException(_G_parent + " is not a valid " + "node" + " property for " + graph);
            }

            /**
             * if (init_with_inf) { G.dist = +INF; } else { G.dist = -1; }
             *
             * root.dist = 0;
             *
             * G.parent = NIL;
             */

            if (vertexTable.numVertices() == 0) {
                // With an empty main vertex table nothing is written and the method returns early;
                // the finally block still calls cleanup.
                return;
            }

            DistInit distInit = new DistInit(getRuntimeConfig(), getOrigin());
            distInit.graph = graph;
            distInit.graphWithProperties = graphWithProperties;
            distInit.vertexTable = vertexTable;
            distInit.edgeTable = edgeTable;
            distInit.init_with_inf = init_with_inf;
            distInit._G_dist = _G_dist;
            distInit.from = 0;
            distInit.to = vertexTable.numVertices();
            Parallel.foreach(distInit);
            // Written after the reset loop, because in the other order the reset would overwrite
            // it with MAX_VALUE or -1. The root gets dist 0 whatever the filter or navigator say
            // about it, unless visitFw writes it again.
            _G_dist.set(root, 0);
            ParentInit parentInit = new ParentInit(getRuntimeConfig(), getOrigin());
            parentInit.graph = graph;
            parentInit.graphWithProperties = graphWithProperties;
            parentInit.vertexTable = vertexTable;
            parentInit.edgeTable = edgeTable;
            parentInit._G_parent = _G_parent;
            parentInit.from = 0;
            parentInit.to = vertexTable.numVertices();
            // Parents are reset over the same index range as dist, so every index starts at -1
            // before the search.
            Parallel.foreach(parentInit);

            // InBFS(v: G.Nodes From root)
            DirectedBfs directedBfs = new DirectedBfs(graph, getDataStructureFactory(), getRuntimeConfig(), getOrigin());
            // Registered as a resource before the traversal starts, so the registration is in
            // place even if a later step throws.
            addResource(directedBfs);
            directedBfs.root = root;
            directedBfs.rootVertexTable = rootVertexTable;
            directedBfs.max_depth = max_depth;
            directedBfs._G_parent = _G_parent;
            directedBfs._G_dist = _G_dist;
            directedBfs.filter = filter;
            directedBfs.navigator = navigator;
            // Every field is assigned before this point because visitFw and checkNavigator read
            // them while doBfsForward runs.
            directedBfs.prepare(root);
            directedBfs.doBfsForward();

            // Reached only when the traversal returns normally; cleanup in the finally block runs
            // on every path.
            directedBfs.close();
            
        } finally {
            cleanup();
        }
    }

    /**
     * Same reset as DistInit, kept as a separate class for the undirected procedure; it holds an
     * UndirectedGmGraph field where DistInit holds a GmGraph.
     */
    private final class UndirectedDistInit extends ThreadPool.ForEachInt {

        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;

        IntegerProperty _G_dist;
        boolean init_with_inf;

        UndirectedGmGraph undirectedGraph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        GmVertexTableWithProperties distVertexTable;

        private UndirectedDistInit(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {    
            return runtimeConfig;
        }

        private TaskContext getOrigin() {
            return origin;
        }

        @LoopName("_foreach73")
        public void doSegment(int segmentFrom, int segmentTo) throws InterruptedException {
            for (int grp_dist=segmentFrom; grp_dist < segmentTo; grp_dist++) {
                _G_dist.set(grp_dist, init_with_inf?Integer.MAX_VALUE:-1);
            }
            Filtered_bfs.checkCancellation(getOrigin());
        }
    }

    /**
     * Same reset as ParentInit for the undirected procedure, writing -1 for every index in its
     * range.
     */
    private final class UndirectedParentInit extends ThreadPool.ForEachInt {

        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;

        NodeProperty _G_parent;

        UndirectedGmGraph undirectedGraph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        GmVertexTableWithProperties parentVertexTable;

        private UndirectedParentInit(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {    
            return runtimeConfig;
        }

        private TaskContext getOrigin() {
            return origin;
        }

        @LoopName("_foreach74")
        public void doSegment(int segmentFrom, int segmentTo) throws InterruptedException {
            for (int grp_parent=segmentFrom; grp_parent < segmentTo; grp_parent++) {
                _G_parent.set(grp_parent, -1);
            }
            Filtered_bfs.checkCancellation(getOrigin());
        }
    }

    /**
     * Same callbacks and constructor arguments as DirectedBfs; only the graph handed to Bfs
     * differs, here an UndirectedGmGraph.
     */
    private final class UndirectedBfs extends Bfs {
        
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;

        ConcurrentFilterEvaluator navigator;
        ConcurrentFilterEvaluator filter;

        IntegerProperty _G_dist;
        NodeProperty _G_parent;

        int max_depth;
        int root;
        GmVertexTableWithProperties rootVertexTable;

        private UndirectedBfs(GmGraph g, DataStructureFactory structureFactory, RuntimeConfig runtimeConfig, TaskContext origin) {
            super(g,
                false,
                false,
                true,
                false,
                structureFactory, 
                runtimeConfig
            );

            this.runtimeConfig = runtimeConfig;
            this.origin = origin;

        }

        private RuntimeConfig getRuntimeConfig() {    
            return runtimeConfig;
        }

        private TaskContext getOrigin() {
            return origin;
        }

        @Override
        public void visitFw(int n) throws InterruptedException {

            // A vertex matching neither evaluator keeps the values written by the reset loops.
            if (navigator.evaluate(n) || filter.evaluate(n)) {

                _G_parent.set(n, getParentVertex(n));
                _G_dist.set(n, getCurrentLevel());
            }
        }

        @Override
        public void visitRv(int n) throws InterruptedException {
            // nothing 
            return;
        }


        @Override
        public boolean checkNavigator(int n, long nIdx) throws InterruptedException {

            // A strict less-than against max_depth, so a vertex at level max_depth fails this
            // check even when the navigator matches.
            return (navigator.evaluate(n) && (getCurrentLevel() < max_depth));
        }
    }

    /**
     * Undirected counterpart of filtered_bfsDirected0, with the same checks, reset order and
     * traversal. When reached through filtered_bfs, the cast to UndirectedGmGraph holds because of
     * that method's instanceof test.
     */
    @Procedure
    public void filtered_bfsUndirected0(
        GmGraphWithProperties graphWithProperties, 
        @Node int root, 
        @Node GmVertexTableWithProperties rootVertexTableProperties, 
        boolean init_with_inf, 
        @Node ConcurrentFilterEvaluator filter, 
        @Node ConcurrentFilterEvaluator navigator, 
        int max_depth, 
        @Node String _G_dist_name, 
        @Node String _G_parent_name) throws InterruptedException {

        final UndirectedGmGraph undirectedGraph = (UndirectedGmGraph) graphWithProperties.getGraph();
        final GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
        final GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();

        if (!undirectedGraph.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + undirectedGraph + " is not semi-sorted");

        }

        try {

            GmVertexTableWithProperties rootVertexTable = rootVertexTableProperties;
            IntegerProperty _G_dist = (IntegerProperty) graphWithProperties.getVertexPropertyByName(_G_dist_name);
            if (_G_dist.size() != undirectedGraph.numVertices()) {
                throw new IllegalArgumentException(_G_dist + " is not a valid " + "node" + " property for " + undirectedGraph);
            }

            NodeProperty _G_parent = (NodeProperty) graphWithProperties.getVertexPropertyByName(_G_parent_name);
            if (_G_parent.size() != undirectedGraph.numVertices()) {
                throw new IllegalArgumentException(_G_parent + " is not a valid " + "node" + " property for " + undirectedGraph);
            }

            /**
             * if (init_with_inf) { G.dist = +INF; } else { G.dist = -1; }
             *
             * root.dist = 0;
             *
             * G.parent = NIL;
             */

            if (vertexTable.numVertices() == 0) {
                return;
            }

            UndirectedDistInit distInit = new UndirectedDistInit(getRuntimeConfig(), getOrigin());
            distInit.undirectedGraph = undirectedGraph;
            distInit.graphWithProperties = graphWithProperties;
            distInit.vertexTable = vertexTable;
            distInit.edgeTable = edgeTable;
            distInit.init_with_inf = init_with_inf;
            distInit._G_dist = _G_dist;
            distInit.from = 0;
            distInit.to = vertexTable.numVertices();
            Parallel.foreach(distInit);
            // Set after the dist reset for the same reason as in the directed procedure: the reset
            // would otherwise overwrite the root's 0.
            _G_dist.set(root, 0);
            UndirectedParentInit parentInit = new UndirectedParentInit(getRuntimeConfig(), getOrigin());
            parentInit.undirectedGraph = undirectedGraph;
            parentInit.graphWithProperties = graphWithProperties;
            parentInit.vertexTable = vertexTable;
            parentInit.edgeTable = edgeTable;
            parentInit._G_parent = _G_parent;
            parentInit.from = 0;
            parentInit.to = vertexTable.numVertices();
            Parallel.foreach(parentInit);

            // InBFS(v: G.Nodes From root)
            UndirectedBfs undirectedBfs = new UndirectedBfs(undirectedGraph, getDataStructureFactory(), getRuntimeConfig(), getOrigin());
            addResource(undirectedBfs);
            undirectedBfs.root = root;
            undirectedBfs.rootVertexTable = rootVertexTable;
            undirectedBfs.max_depth = max_depth;
            undirectedBfs._G_parent = _G_parent;
            undirectedBfs._G_dist = _G_dist;
            undirectedBfs.filter = filter;
            undirectedBfs.navigator = navigator;
            undirectedBfs.prepare(root);
            undirectedBfs.doBfsForward();

            undirectedBfs.close();
            
        } finally {
            cleanup();
        }
    }

    /**
     * Reached through filtered_bfs for multi-table graphs that are not undirected. After the
     * semi-sorted check it always throws UnsupportedOperationException, so no property is read or
     * written, and cleanup still runs from the finally block.
     */
    @Procedure
    public void filtered_bfsHeterogeneous0(
        GmGraphWithProperties graphWithProperties, 
        @Node int root, 
        @Node GmVertexTableWithProperties rootVertexTable, 
        boolean init_with_inf, 
        @Node ConcurrentFilterEvaluator filter, 
        @Node ConcurrentFilterEvaluator navigator, 
        int max_depth, 
        @Node String _G_dist_name, 
        @Node String _G_parent_name) throws InterruptedException {
        final GmGraph graph = graphWithProperties.getGraph();

        if (!graph.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");

        }

        try {

            throw new UnsupportedOperationException("the following features are not supported for heterogeneous graphs: filter types");
        } finally {
            cleanup();
        }
    }

    /**
     * Reports, by procedure name and argument index, whether that argument is an output. All four
     * procedures share one table: indices 0 to 5 return false, 6 and 7 return true, and any other
     * index, such as 8, throws IllegalArgumentException. A null name throws NullPointerException.
     */
    @Override
    public boolean isOutArg(String procedureName, int argIndex) {
        if (procedureName == null) throw new NullPointerException("procedureName must not be null");
        switch (procedureName) {
            case "filtered_bfs":
                switch (argIndex) {
                    case 0: return false;
                    case 1: return false;
                    case 2: return false;
                    case 3: return false;
                    case 4: return false;
                    case 5: return false;
                    case 6: return true;
                    case 7: return true;
                    default: throw new IllegalArgumentException(
                        "invalid argument index " + argIndex + " for procedure " + procedureName
                    );
                 }
            case "filtered_bfsDirected0":
                switch (argIndex) {
                    case 0: return false;
                    case 1: return false;
                    case 2: return false;
                    case 3: return false;
                    case 4: return false;
                    case 5: return false;
                    case 6: return true;
                    case 7: return true;
                    default: throw new IllegalArgumentException(
                        "invalid argument index " + argIndex + " for procedure " + procedureName
                    );
                 }
            case "filtered_bfsUndirected0":
                switch (argIndex) {
                    case 0: return false;
                    case 1: return false;
                    case 2: return false;
                    case 3: return false;
                    case 4: return false;
                    case 5: return false;
                    case 6: return true;
                    case 7: return true;
                    default: throw new IllegalArgumentException(
                        "invalid argument index " + argIndex + " for procedure " + procedureName
                    );
                 }
            case "filtered_bfsHeterogeneous0":
                switch (argIndex) {
                    case 0: return false;
                    case 1: return false;
                    case 2: return false;
                    case 3: return false;
                    case 4: return false;
                    case 5: return false;
                    case 6: return true;
                    case 7: return true;
                    default: throw new IllegalArgumentException(
                        "invalid argument index " + argIndex + " for procedure " + procedureName
                    );
                 }
            // Any name other than the four procedures above ends here with
            // IllegalArgumentException.
            default:
                throw new IllegalArgumentException("unknown procedure name: " + procedureName);
        }
    }

}
