/*
 * Writes each vertex's in-degree, as an int, into a named integer vertex property, picking one of
 * three procedures by graph kind. indegree_centrality sends undirected graphs to the undirected
 * path first, other multi-table graphs to the heterogeneous path, and the rest to the directed
 * path. Each path checks that the graph is semi-sorted and fills the fields and from/to range of a
 * ForEachInt loop object. It then hands that object to Parallel.foreach, which calls doSegment on
 * slices of the range, each slice ending with a cancellation check. cleanup() runs in a finally
 * block, and isOutArg marks the property name as the output argument.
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
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.impl.IntegerProperty;

/**
 * Declares no fields of its own; each procedure builds a fresh loop object from the App's runtime
 * config and origin, so separate calls share no loop state.
 */
public final class Indegree_centrality extends App {

    /**
     * Delegates to the other constructor with a null task context.
     */
    public Indegree_centrality() {
        this(null);
    }

    public Indegree_centrality(TaskContext origin) {
        super(origin);
    }

    /**
     * Computes for each node its indegree centrality.
     *
     * @param graphWithProperties
     *  Graph G
     * @param propertyName
     *  name of the node property storing for each node the indegree centrality of a vertex
     */
    @ProxyProcedure
    public void indegree_centrality(GmGraphWithProperties graphWithProperties,
            @Node String propertyName) throws InterruptedException {
        // The undirected test comes first, so an undirected graph takes the undirected path even
        // if it is multi-table; only other graphs are tested for multiple tables, and a
        // single-table directed graph falls through to the directed path.
        if (graphWithProperties.getGraph() instanceof UndirectedGmGraph) {
            indegree_centralityUndirected0(graphWithProperties, propertyName);
        } else if (graphWithProperties.getGraph().isMultitable()) {
            indegree_centralityHeterogeneous0(graphWithProperties, propertyName);
        } else {
            indegree_centralityDirected0(graphWithProperties, propertyName);
        }
    }


    /**
     * Loop body for the directed path; the procedure assigns the fields that doSegment reads
     * (indegreeProperty and vertexTable) and the from/to range before Parallel.foreach runs it.
     */
    private final class DirectedLoop extends ThreadPool.ForEachInt {

        private final RuntimeConfig runtimeConfig;

        private final TaskContext origin;

        IntegerProperty indegreeProperty;

        GmGraph graph;

        GmGraphWithProperties graphWithProperties;

        GmVertexTableWithProperties vertexTable;

        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties nVertexTable;

        private DirectedLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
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
         * Writes the in-degree of each vertex index in [_n_from, _n_to) into the matching property
         * slot; the (int) cast narrows the table's degree value to the property's int type.
         */
        @LoopName("_foreach79")
        public void doSegment(int _n_from, int _n_to) throws InterruptedException {
            for (int n = _n_from; n < _n_to; n++) {
                indegreeProperty.set(n, (int) vertexTable.inDegree(n));
            }
            // Checked once per segment after all its writes, so a cancellation is noticed between
            // segments rather than in the middle of one.
            Indegree_centrality.checkCancellation(getOrigin());
        }

    }


    @Procedure
    public void indegree_centralityDirected0(GmGraphWithProperties graphWithProperties,
            @Node String propertyName) throws InterruptedException {

        final GmGraph G = graphWithProperties.getGraph();

        final GmVertexTableWithProperties nodeTable = graphWithProperties.getMainVertexTable();
        final GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();

        // This check sits before the try block, so a graph that is not semi-sorted is rejected
        // without reaching cleanup().
        if (!G.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + G + " is not semi-sorted");
        }

        try {

            // The cast throws ClassCastException if the named property is not an IntegerProperty.
            IntegerProperty indegree = (IntegerProperty) graphWithProperties
                    .getVertexPropertyByName(propertyName);
            // The property must have exactly one slot per vertex; for example a property of size 4
            // on a 5-vertex graph is rejected here before any slot is written.
            if (indegree.size() != G.numVertices()) {
                throw new IllegalArgumentException(indegree + " is not a valid " + "node"
                        + " property for " + G);
            }

            DirectedLoop dirLoop = new DirectedLoop(this.getRuntimeConfig(), this.getOrigin());
            dirLoop.graph = G;
            dirLoop.graphWithProperties = graphWithProperties;
            dirLoop.vertexTable = nodeTable;
            dirLoop.edgeTable = edgeTable;
            dirLoop.indegreeProperty = indegree;
            // The range covers every index of the main vertex table, 0 up to numVertices()
            // exclusive; an empty table gives an empty range and no writes.
            dirLoop.from = 0;
            dirLoop.to = nodeTable.numVertices();

            Parallel.foreach(dirLoop);
        } finally {
            // Runs whether the parallel loop finishes normally or throws.
            cleanup();
        }
    }


    /**
     * Same per-vertex body as DirectedLoop; only the graph field is typed UndirectedGmGraph, and
     * the value written still comes from vertexTable.inDegree.
     */
    private final class UndirectedLoop extends ThreadPool.ForEachInt {

        private final RuntimeConfig runtimeConfig;

        private final TaskContext origin;

        IntegerProperty indegreeProperty;

        UndirectedGmGraph graph;

        GmGraphWithProperties graphWithProperties;

        GmVertexTableWithProperties vertexTable;

        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties nVertexTable;

        private UndirectedLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return runtimeConfig;
        }

        private TaskContext getOrigin() {
            return origin;
        }

        @LoopName("_foreach80")
        public void doSegment(int _n_from, int _n_to) throws InterruptedException {
            for (int n = _n_from; n < _n_to; n++) {
                indegreeProperty.set(n, (int) vertexTable.inDegree(n));
            }
            Indegree_centrality.checkCancellation(getOrigin());
        }

    }


    @Procedure
    public void indegree_centralityUndirected0(GmGraphWithProperties graphWithProperties,
            @Node String propertyName) throws InterruptedException {

        // Through indegree_centrality this path is reached only after the instanceof test; a
        // direct call with any other graph type throws ClassCastException here.
        final UndirectedGmGraph G = (UndirectedGmGraph) graphWithProperties.getGraph();

        final GmVertexTableWithProperties nodeTable = graphWithProperties.getMainVertexTable();
        final GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();

        if (!G.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + G + " is not semi-sorted");
        }

        try {

            IntegerProperty indegree = (IntegerProperty) graphWithProperties
                    .getVertexPropertyByName(propertyName);
            if (indegree.size() != G.numVertices()) {
                throw new IllegalArgumentException(indegree + " is not a valid " + "node"
                        + " property for " + G);
            }

            UndirectedLoop undLoop = new UndirectedLoop(this.getRuntimeConfig(), this.getOrigin());
            undLoop.graph = G;
            undLoop.graphWithProperties = graphWithProperties;
            undLoop.vertexTable = nodeTable;
            undLoop.edgeTable = edgeTable;
            undLoop.indegreeProperty = indegree;
            undLoop.from = 0;
            undLoop.to = nodeTable.numVertices();

            Parallel.foreach(undLoop);
        } finally {
            cleanup();
        }
    }


    /**
     * Per-table loop body: the procedure points it at one vertex table at a time, and doSegment
     * writes into that table's own property with the given name.
     */
    private final class HeterogeneousLoop extends ThreadPool.ForEachInt {

        private final RuntimeConfig runtimeConfig;

        private final TaskContext origin;

        String propertyName;

        GmGraph graph;

        GmGraphWithProperties graphWithProperties;

        GmVertexTableWithProperties nVertexTable;

        GmSetProperty<String> nLabels;

        private HeterogeneousLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return runtimeConfig;
        }

        private TaskContext getOrigin() {
            return origin;
        }

        @LoopName("_foreach81")
        public void doSegment(int _n_from, int _n_to) throws InterruptedException {
            // The property is looked up from the current table because each vertex table holds its
            // own copy; n is an index local to that table, running from 0.
            IntegerProperty nIndegreeProperty =
                    (IntegerProperty) nVertexTable.getPropertyByName(propertyName);
            for (int n = _n_from; n < _n_to; n++) {
                nIndegreeProperty.set(n, (int) nVertexTable.inDegree(n));
            }
            Indegree_centrality.checkCancellation(getOrigin());
        }

    }


    @Procedure
    public void indegree_centralityHeterogeneous0(GmGraphWithProperties graphWithProperties,
            @Node String propertyName) throws InterruptedException {

        final GmGraph G = graphWithProperties.getGraph();

        if (!G.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + G + " is not semi-sorted");
        }

        try {

            // One loop object serves all tables; its fields are overwritten for each table just
            // before that table's foreach call.
            HeterogeneousLoop condLoop = new HeterogeneousLoop(this.getRuntimeConfig(),
                    this.getOrigin());
            for (GmVertexTableWithProperties nodeTables : graphWithProperties.getVertexTables()) {

                final GmSetProperty<String> nlabels = nodeTables.getVertexLabels();

                condLoop.nVertexTable = nodeTables;
                condLoop.nLabels = nlabels;
                condLoop.from = 0;
                // For tables of 3 and 5 vertices, the first pass covers indices 0..2 and the
                // second 0..4, each writing into its own table's property.
                condLoop.to = nodeTables.numVertices();
                condLoop.graph = G;
                condLoop.graphWithProperties = graphWithProperties;
                condLoop.propertyName = propertyName;

                // Tables are processed one after another in the order getVertexTables() yields
                // them, each with its own parallel loop.
                Parallel.foreach(condLoop);
            }
        } finally {
            cleanup();
        }
    }


    /**
     * Reports which argument a procedure fills: index 0 (the graph) is input and index 1 (the
     * property name) is output; any other index, an unknown name or a null name throws.
     */
    public boolean isOutArg(String procedureName, int argIndex) {
        if (procedureName == null) {
            throw new NullPointerException("procedureName must not be null");
        }
        switch (procedureName) {
            case "indegree_centrality":
            case "indegree_centralityDirected0":
            case "indegree_centralityUndirected0":
            case "indegree_centralityHeterogeneous0":
                switch (argIndex) {
                    case 0:
                        return false;
                    case 1:
                        return true;
                    default:
                        throw new IllegalArgumentException("invalid argument index " + argIndex
                                + " for procedure " + procedureName);
                }
            default:
                throw new IllegalArgumentException("unknown procedure name: " + procedureName);
        }
    }

}
