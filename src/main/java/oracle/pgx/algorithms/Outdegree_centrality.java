/*
 * Writes each vertex's out-degree into an integer vertex property that the caller names. The proxy
 * entry point picks one of three procedures by graph kind: undirected, multi-table
 * (heterogeneous), or otherwise directed. Each procedure first requires a semi-sorted graph, then
 * fills the fields of a ThreadPool.ForEachInt worker, sets its range to [from, to) = [0,
 * numVertices) and passes it to Parallel.foreach, which calls doSegment on index ranges. cleanup()
 * runs in a finally block after every procedure. isOutArg tells the runtime that the property-name
 * argument is the output.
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

public final class Outdegree_centrality extends App {

    public Outdegree_centrality() {
        this(null);
    }

    public Outdegree_centrality(TaskContext origin) {
        super(origin);
    }

    /**
     * The undirected test comes first, so an UndirectedGmGraph takes the undirected path even if
     * isMultitable() would be true. Only graphs that are neither undirected nor multi-table reach
     * the directed procedure.
     */
    @ProxyProcedure
    public void outdegree_centrality(GmGraphWithProperties graphWithProperties, @Node String propertyName) throws InterruptedException {
        GmGraph GM_GRAPH = graphWithProperties.getGraph();
        if (GM_GRAPH instanceof UndirectedGmGraph) {
          outdegree_centralityUndirected0(graphWithProperties, propertyName);
        } else if (GM_GRAPH.isMultitable()) {
          outdegree_centralityHeterogeneous0(graphWithProperties, propertyName);
        } else {
          outdegree_centralityDirected0(graphWithProperties, propertyName);
        }
    }

    /**
     * Worker for the directed procedure. The procedure assigns the non-final fields after
     * construction and before Parallel.foreach, and doSegment reads outdegree and mainVertexTable
     * from them. runtimeConfig and origin are fixed at construction; origin supplies the task used
     * for cancellation checks.
     */
    private final class DirectedForEach extends ThreadPool.ForEachInt
    {

        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        IntegerProperty outdegree;
        GmGraph GM_GRAPH;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties mainVertexTable;
        GmEdgeTableWithProperties edgeTable;
        GmVertexTableWithProperties nVertexTable;

        private DirectedForEach(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return runtimeConfig;
        }

        private TaskContext getOrigin() {
            return origin;
        }

        @LoopName("_foreach76")
        public void doSegment(int __start, int __end) throws InterruptedException {
            for (int n = __start; n < __end; n++) {
                outdegree.set(n, ((int) mainVertexTable.outDegree(n)));
            }
            // Cancellation is checked once, after the whole segment is written. A cancel request
            // is therefore only noticed between segments, not per vertex.
            checkCancellation(getOrigin());
        }

    }

    @Procedure
    public void outdegree_centralityDirected0(GmGraphWithProperties graphWithProperties, @Node String propertyName) throws InterruptedException {
        GmGraph GM_GRAPH = graphWithProperties.getGraph();
        GmVertexTableWithProperties mainVertexTable = graphWithProperties.getMainVertexTable();
        GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
        // This check sits outside the try block, so a graph that is not semi-sorted is rejected
        // before cleanup() can run.
        if ((! GM_GRAPH.isSemiSorted())) {
            throw new IllegalArgumentException(("graph " + GM_GRAPH) + " is not semi-sorted");
        }
        try {
            IntegerProperty outdegree;
            IntegerProperty outdegree0 = ((IntegerProperty) graphWithProperties.getVertexPropertyByName(propertyName));
            // The size check ensures that every index in [0, numVertices) has a slot before the
            // parallel writes start. For example, a 100-vertex graph with a 90-slot property fails
            // here rather than during the loop.
            if (outdegree0.size() != GM_GRAPH.numVertices()) {
                throw new IllegalArgumentException((outdegree0 + " is not a valid ") + "node" + " property for " + GM_GRAPH);
            }
            outdegree = outdegree0;
            DirectedForEach forEach0 = new DirectedForEach(getRuntimeConfig(), getOrigin());
            forEach0 .GM_GRAPH = GM_GRAPH;
            forEach0 .graphWithProperties = graphWithProperties;
            forEach0 .mainVertexTable = mainVertexTable;
            forEach0 .edgeTable = edgeTable;
            forEach0 .outdegree = outdegree;
            // from and to set the range that Parallel.foreach splits into doSegment calls. to
            // comes from the main vertex table, while the size check above uses
            // GM_GRAPH.numVertices().
            forEach0 .from = 0;
            forEach0 .to = mainVertexTable.numVertices();
            Parallel.foreach(forEach0);
        } finally {
            // Runs whether the loop finishes normally, is cancelled or throws, including when the
            // property size check fails inside the try block.
            cleanup();
        }
    }


    /**
     * Same as DirectedForEach except that GM_GRAPH has the type UndirectedGmGraph. doSegment
     * writes whatever the main vertex table reports as outDegree for each vertex.
     */
    private final class UndirectedForEach extends ThreadPool.ForEachInt
    {

        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        IntegerProperty outdegree;
        UndirectedGmGraph GM_GRAPH;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties mainVertexTable;
        GmEdgeTableWithProperties edgeTable;
        GmVertexTableWithProperties nVertexTable;

        private UndirectedForEach(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return runtimeConfig;
        }

        private TaskContext getOrigin() {
            return origin;
        }

        @LoopName("_foreach77")
        public void doSegment(int __start, int __end) throws InterruptedException {
            // Same per-vertex write as the directed loop, over the subrange [__start, __end)
            // assigned to this call.
            for (int n = __start; n < __end; n++) {
                outdegree.set(n, ((int) mainVertexTable.outDegree(n)));
            }
            checkCancellation(getOrigin());
        }

    }

    @Procedure
    public void outdegree_centralityUndirected0(GmGraphWithProperties graphWithProperties, @Node String propertyName) throws InterruptedException {
        // If this is called directly with a graph that is not undirected, the cast throws
        // ClassCastException. The proxy only routes UndirectedGmGraph instances here.
        UndirectedGmGraph GM_GRAPH = ((UndirectedGmGraph) graphWithProperties.getGraph());
        GmVertexTableWithProperties mainVertexTable = graphWithProperties.getMainVertexTable();
        GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
        if ((! GM_GRAPH.isSemiSorted())) {
            throw new IllegalArgumentException(("graph " + GM_GRAPH) + " is not semi-sorted");
        }
        try {
            IntegerProperty outdegree;
            IntegerProperty outdegree0 = ((IntegerProperty) graphWithProperties.getVertexPropertyByName(propertyName));
            // Same size rule as the directed path: the property needs exactly one slot per vertex
            // of the graph.
            if (outdegree0.size() != GM_GRAPH.numVertices()) {
                throw new IllegalArgumentException((outdegree0 + " is not a valid ") + "node" + " property for " + GM_GRAPH);
            }
            outdegree = outdegree0;
            UndirectedForEach forEach1 = new UndirectedForEach(getRuntimeConfig(), getOrigin());
            forEach1 .GM_GRAPH = GM_GRAPH;
            forEach1 .graphWithProperties = graphWithProperties;
            forEach1 .mainVertexTable = mainVertexTable;
            forEach1 .edgeTable = edgeTable;
            forEach1 .outdegree = outdegree;
            forEach1 .from = 0;
            forEach1 .to = mainVertexTable.numVertices();
            Parallel.foreach(forEach1);
        } finally {
            cleanup();
        }
    }


    /**
     * Worker for multi-table graphs. A single instance is reused for every vertex table, and its
     * fields are overwritten before each Parallel.foreach call, so it always describes the table
     * currently being processed. It carries the property name rather than the property, because
     * each table holds its own property object.
     */
    private final class HeterogeneousForEach extends ThreadPool.ForEachInt
    {

        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        String propertyName;
        GmGraph GM_GRAPH;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmSetProperty<String> labels;

        private HeterogeneousForEach(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return runtimeConfig;
        }

        private TaskContext getOrigin() {
            return origin;
        }

        @LoopName("_foreach78")
        public void doSegment(int __start, int __end) throws InterruptedException {
            // Each segment looks up the property by name in the current vertex table, so the
            // values land in that table's own storage. The procedure does no size check here, so
            // the table's property length is what bounds the writes.
            IntegerProperty outdegree = ((IntegerProperty) vertexTable.getPropertyByName(propertyName));
            for (int n = __start; n < __end; n++) {
                outdegree.set(n, ((int) vertexTable.outDegree(n)));
            }
            checkCancellation(getOrigin());
        }

    }

    /**
     * Heterogeneous path. Unlike the other two procedures, it never checks the property's size
     * against the vertex count before writing.
     */
    @Procedure
    public void outdegree_centralityHeterogeneous0(GmGraphWithProperties graphWithProperties, @Node String propertyName) throws InterruptedException {
        GmGraph GM_GRAPH = graphWithProperties.getGraph();
        if ((! GM_GRAPH.isSemiSorted())) {
            throw new IllegalArgumentException(("graph " + GM_GRAPH) + " is not semi-sorted");
        }
        try {
            HeterogeneousForEach forEach2 = new HeterogeneousForEach(getRuntimeConfig(), getOrigin());
            // Vertex indices start again at 0 in each table. The range [0,
            // vertexTable.numVertices()) is therefore local to that table, and a table with no
            // vertices gets the empty range [0, 0).
            for (GmVertexTableWithProperties vertexTable : graphWithProperties.getVertexTables()) {
                GmSetProperty<String> labels = vertexTable.getVertexLabels();
                forEach2 .vertexTable = vertexTable;
                forEach2 .labels = labels;
                forEach2 .from = 0;
                forEach2 .to = vertexTable.numVertices();
                forEach2 .GM_GRAPH = GM_GRAPH;
                forEach2 .graphWithProperties = graphWithProperties;
                forEach2 .propertyName = propertyName;
                Parallel.foreach(forEach2);
            }
        } finally {
            cleanup();
        }
    }


    /**
     * Reports which argument of a named procedure is an output. For all four procedure names,
     * index 0 (the graph) is an input and index 1 (the property name) is an output.
     */
    public boolean isOutArg(String procedureName, int argIndex) {
        // A null name is rejected here, before the switch, which would otherwise throw
        // NullPointerException without this message.
        if (procedureName == null) {
          throw new NullPointerException("procedureName must not be null");
        }
        switch (procedureName) {
            case "outdegree_centrality": {
                switch (argIndex) {
                case 0: return false;
                case 1: return true;
                }
                // This break is reached only for a known procedure with an index other than 0 or
                // 1, for example ("outdegree_centrality", 2). It leads to the invalid-index
                // exception after the switch.
                break;
            }
            case "outdegree_centralityDirected0": {
                switch (argIndex) {
                case 0: return false;
                case 1: return true;
                }
                break;
            }
            case "outdegree_centralityUndirected0": {
                switch (argIndex) {
                case 0: return false;
                case 1: return true;
                }
                break;
            }
            case "outdegree_centralityHeterogeneous0": {
                switch (argIndex) {
                case 0: return false;
                case 1: return true;
                }
                break;
            }
          // Any name not in the four cases above, such as a misspelled procedure, is reported as
          // unknown.
          default:
              throw new IllegalArgumentException("unknown procedure name: "
                                                 + procedureName);
        }
        // This line is reached only through one of the case breaks, meaning the name was valid but
        // the index was not.
        throw new IllegalArgumentException
            ("invalid argument index " + argIndex
             + " for procedure " + procedureName);
    }


}
