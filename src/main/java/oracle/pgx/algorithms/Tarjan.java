/*
 * Labels every vertex of a graph with the id of its strongly connected component using Tarjan's
 * depth-first method, and returns how many components were found. The public entry point picks a
 * procedure by graph kind: undirected graphs and single-table directed graphs run the same
 * algorithm through separate DFS subclasses, and multi-table graphs are rejected. Each procedure
 * sets index and component to -1 for every vertex and runs one DFS from each vertex that has no
 * component yet. The running component count is copied into the DFS object before each search and
 * read back after it. The DFS hooks write into shared per-vertex index, low-link and component
 * properties and a shared stack.
 */
package oracle.pgx.algorithms;

import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.Node;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.UndirectedGmGraph;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.annotation.ProxyProcedure;
import oracle.pgx.runtime.bfs.Dfs;
import oracle.pgx.runtime.collection.sequence.VertexArrayList;
import oracle.pgx.runtime.collection.sequence.VertexSequence;
import oracle.pgx.runtime.property.impl.LongProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Algorithm to find strongly connected components in a graph (uses depth first search).
 */
public final class Tarjan extends App {

    /**
     * Constructs this object.
     */
    public Tarjan() {
        // A null origin is passed on to the App superclass and to each DFS helper, which uses it
        // for cancellation checks.
        this(null);
    }

    public Tarjan(TaskContext origin) {
        super(origin);
    }

    /**
     * Finds Strongly Connected Components using Tarjan's algorithm.
     *
     * @param _G_WithProperties The input graph.
     * @param sccName           A node property used store the ids of the components to which each node belongs to.
     * @return The number of components found.
     */
    @ProxyProcedure
    public long tarjan(GmGraphWithProperties _G_WithProperties, @Node String sccName) throws InterruptedException {
        // The undirected check must come first; a multi-table graph that is also undirected still
        // takes the undirected path.
        if (_G_WithProperties.getGraph() instanceof UndirectedGmGraph) {
            return tarjanUndirected0(_G_WithProperties, sccName);
        }

        // Multi-table graphs reach a procedure that always throws UnsupportedOperationException,
        // so only the other two branches return a count.
        if (_G_WithProperties.getGraph().isMultitable()) {
            return tarjanHeterogeneous0(_G_WithProperties, sccName);
        } else {
            return tarjanDirected0(_G_WithProperties, sccName);
        }
    }

    /**
     * DFS callbacks for the directed procedure. The procedure assigns all package-level fields
     * before each prepare/doDfs pair, and the visit hooks read and update them. The stack and the
     * index, low-link and component properties are the same objects across every search of one
     * call, so state persists between searches.
     */
    private final class DirectedDfs extends Dfs {
        private final TaskContext origin;
        /**
         * Holds visited vertices that have not yet been given a component; a vertex is pushed in
         * visitPre and popped only when its component's root finishes.
         */
        VertexSequence stack = new VertexArrayList();
        LongProperty lowLink;
        LongProperty index;
        /**
         * Next preorder number; the procedure resets it to 0 before each new search.
         */
        long dfsIndex = (long) 0;
        /**
         * Component id for the next component found; after a search it equals the total found so
         * far, which the procedure reads back.
         */
        long numScc = (long) 0;
        LongProperty scc;
        GmGraph graph;
        int startVertex;
        GmVertexTableWithProperties startVertexTable;
        GmGraphWithProperties withProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;

        private DirectedDfs(GmGraph graph, DataStructureFactory structureFactory, RuntimeConfig runtimeConfig, TaskContext origin) {
            super(graph, false, structureFactory, runtimeConfig);
            this.origin = origin;
        }

        private TaskContext getOrigin() {
            return origin;
        }

        /**
         * Gives t its preorder number as both index and starting low-link, so a vertex is its own
         * component root unless a neighbor lowers its link.
         */
        @Override
        public void visitPre(int t) throws InterruptedException {
            index.set(t, dfsIndex);
            lowLink.set(t, dfsIndex);
            dfsIndex += 1;
            stack.pushBack(t);
        }

        /**
         * Runs after t's descendants are done. Its low-link first takes the minimum over
         * out-neighbors still lacking a component. If it still equals t's own index, t roots a
         * component. Example: edges 0->1, 1->0, 1->2, with the search going 0, 1, 2. Vertex 2 has
         * no edges, so it becomes component 0. Vertex 1 takes low-link 0 from vertex 0 and skips
         * vertex 2, which already has a component. Vertex 0 keeps 0 == index, so it pops 1 and
         * then 0 into component 1.
         */
        @SuppressWarnings("checkstyle:growAstDepth")
        @Override
        public void visitPost(int t) throws InterruptedException {
            {
                // Out-edges of t occupy the index range begin(t) up to begin(t + 1) in the edge
                // table.
                long edgeEnd = edgeTable.begin((t + 1));
                for (long edge = edgeTable.begin(t); edge < edgeEnd; edge += 1) {
                    GmEdgeTableWithProperties neighborEdgeTable = edgeTable;
                    int neighbor = edgeTable.nodeIdx(edge);
                    GmVertexTableWithProperties neighborVertexTable = neighborEdgeTable.getDestinationTable();
                    // only neighbors that are not yet assigned to a component lower the link value
                    if (scc.get(neighbor) == ((long) -1)) {
                        LongProperty lowLink_prop_38_write = lowLink;
                        {
                            // The min keeps a link from ever rising. Neighbors in finished
                            // components were filtered out above, so a link never points at a
                            // vertex in another component.
                            lowLink_prop_38_write.set(t, Math.min(lowLink.get(t)
                                , lowLink.get(neighbor)));

                        }
                    }

                }
            }
            // t is the root of a component: pop all its members off the stack
            if (lowLink.get(t) == index.get(t)) {
                int w = -1;
                GmVertexTableWithProperties w_vertexTable = null;
                {
                    // The stack holds t and, above it, every unassigned vertex reached after t.
                    // Popping until t empties exactly that component and leaves earlier vertices
                    // below for their own roots.
                    w = stack.popBack();
                    w_vertexTable = vertexTable;
                    while ((w != t)) {
                        LongProperty scc_prop_9_write = scc;
                        {
                            scc_prop_9_write.set(w, numScc);
                        }
                        w = stack.popBack();
                        w_vertexTable = vertexTable;
                        // Checked once per popped vertex, so a very large component can still be
                        // interrupted with InterruptedException.
                        Tarjan.checkCancellation(getOrigin());
                    }
                }
                LongProperty scc_prop_10_write = scc;
                {
                    // Popping ends with w equal to t, so the root gets the same id as its members.
                    scc_prop_10_write.set(w, numScc);
                }
                // Increments once per root, so ids run 0 to count-1 in the order components are
                // completed.
                numScc += 1;
            }
        }

        /**
         * True only while t still has index -1, that is, it was not reached by this or any earlier
         * search of the same call.
         */
        @SuppressWarnings("checkstyle:growAstDepth")
        @Override
        public boolean checkNavigator(int t, long tIdx) throws InterruptedException {
            return (index.get(t) == ((long) -1));
        }
    }

    /**
     * Procedure to find strongly connected components using Tarjan's algorithm. The number of components
     * will be returned and the id of the components for each node will be stored in the given node property.
     */
    @Procedure
    @SuppressWarnings("checkstyle:growAstDepth")
    public long tarjanDirected0(GmGraphWithProperties withProperties, @Node String sccName) throws InterruptedException {
        // Takes only the main vertex and edge tables; vertex ids index those tables directly.
        GmGraph graph = withProperties.getGraph();
        GmVertexTableWithProperties vertexTable = withProperties.getMainVertexTable();
        GmEdgeTableWithProperties edgeTable = withProperties.getMainEdgeTable();

        // Thrown before the try block, so cleanup() does not run for this rejection.
        if (!graph.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
        }
        try {

            // Throws ClassCastException if the named property is not a long property.
            LongProperty scc = (LongProperty) withProperties.getVertexPropertyByName(sccName);

            // The output property must have one slot per graph vertex; otherwise
            // IllegalArgumentException.
            if (scc.size() != graph.numVertices()) {
                throw new IllegalArgumentException(
                        scc + " is not a valid " + "node" + " property for " + graph);
            }


            String lowLinkName = "$_G_low_link$1";
            // Scratch properties are sized to the main vertex table and registered with
            // addResource. The index property is filled below. The low-link property is not
            // initialised because visitPre sets each entry before it is read.
            LongProperty lowLink = new LongProperty(getDataStructureFactory().allocateLongArray(vertexTable.numVertices()));
            withProperties.addVertexPropertyByName(lowLinkName, lowLink);
            addResource(lowLink);
            String indexName = "$_G_index$1";
            LongProperty index = new LongProperty(getDataStructureFactory().allocateLongArray(vertexTable.numVertices()));
            withProperties.addVertexPropertyByName(indexName, index);
            addResource(index);

            // One stack shared across every search; after each search the popping in visitPost has
            // emptied it.
            VertexSequence stack = new VertexArrayList();
            long numScc = (long) 0;

            {
                // Marking index and scc as -1 in one pass is the unvisited and unassigned state
                // that checkNavigator and visitPost test for.
                numScc = 0;
                {
                    GmVertexTableWithProperties n6_vertexTable = vertexTable;
                    int end = vertexTable.numVertices();
                    for (int i = 0; i < end; i++) {
                        int vertex = i;
                        {
                            LongProperty index_prop_2_write = index;
                            {
                                index_prop_2_write.set(vertex, ((long) -1));
                            }
                            LongProperty scc_prop_3_write = scc;
                            {
                                scc_prop_3_write.set(vertex, ((long) -1));
                            }
                        }
                    }
                }
            }
            // A single DFS object is reused for every start vertex; addResource registers it, and
            // close() is called once after all searches.
            DirectedDfs dfs = new DirectedDfs(graph, getDataStructureFactory(), getRuntimeConfig(), getOrigin());
            addResource(dfs);
            {
                GmVertexTableWithProperties startVertexTable = vertexTable;
                int end = vertexTable.numVertices();
                for (int i = 0; i < end; i++) {
                    int start = i;
                    {
                        LongProperty scc_prop_4_read = scc;
                        // A vertex given a component by an earlier search is skipped. Each search
                        // ends with its first vertex as a root, so afterwards every vertex it
                        // visited has a component.
                        if (scc_prop_4_read.get(start) == ((long) -1)) {
                            // Preorder numbers restart at 0 per search. Overlap with earlier
                            // searches is harmless because low-links are only compared among
                            // still-unassigned vertices, all from the current search.
                            long dfsIndex = (long) 0;
                            {
                                dfs.startVertex = start;
                                dfs.startVertexTable = startVertexTable;
                                dfs.graph = graph;
                                dfs.withProperties = withProperties;
                                dfs.vertexTable = vertexTable;
                                dfs.edgeTable = edgeTable;
                                dfs.scc = scc;
                                // Passes the running count in and reads it back after doDfs, so
                                // ids keep increasing across searches instead of restarting at 0.
                                dfs.numScc = numScc;
                                dfs.dfsIndex = dfsIndex;
                                dfs.index = index;
                                dfs.lowLink = lowLink;
                                dfs.stack = stack;
                                // prepare must precede doDfs and is called anew for every start
                                // vertex.
                                dfs.prepare(start);
                                dfs.doDfs();
                                numScc = dfs.numScc;
                                dfsIndex = dfs.dfsIndex;
                            }

                        }
                    }
                }
            }
            dfs.close();
            // The returned count equals one more than the largest id written to the output
            // property, or 0 for an empty graph.
            return numScc;
        } finally {
            // Runs whether the procedure returns or throws after the checks above.
            cleanup();
        }
    }

    /**
     * Same callbacks as DirectedDfs, but the graph field is typed as an undirected graph. Each
     * edge-table row of t is treated as a neighbor when updating low-links.
     */
    private final class UndirectedDfs extends Dfs {
        private final TaskContext origin;
        VertexSequence stack = new VertexArrayList();
        LongProperty lowLink;
        LongProperty index;
        long dfsIndex = (long) 0;
        long numScc = (long) 0;
        LongProperty scc;
        UndirectedGmGraph graph;
        int startVertex;
        GmVertexTableWithProperties startVertexTable;
        GmGraphWithProperties withProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;

        private UndirectedDfs(GmGraph graph, DataStructureFactory structureFactory, RuntimeConfig runtimeConfig, TaskContext origin) {
            super(graph, false, structureFactory, runtimeConfig);
            this.origin = origin;
        }

        private TaskContext getOrigin() {
            return origin;
        }

        /**
         * Sets index and low-link to the current preorder number, then pushes t so it stays on the
         * stack until its component's root finishes.
         */
        @Override
        public void visitPre(int t) throws InterruptedException {
            index.set(t, dfsIndex);
            lowLink.set(t, dfsIndex);
            dfsIndex += 1;
            stack.pushBack(t);
        }

        /**
         * Same low-link update and component popping as the directed version, over the edge rows
         * between begin(t) and begin(t + 1).
         */
        @SuppressWarnings("checkstyle:growAstDepth")
        @Override
        public void visitPost(int t) throws InterruptedException {
            {
                long edgeEnd = edgeTable.begin((t + 1));
                for (long edge = edgeTable.begin(t); edge < edgeEnd; edge += 1) {
                    GmEdgeTableWithProperties neighborEdgeTable = edgeTable;
                    int neighbor = edgeTable.nodeIdx(edge);
                    GmVertexTableWithProperties neighborVertexTable = neighborEdgeTable.getDestinationTable();
                    // only neighbors that are not yet assigned to a component lower the link value
                    if (scc.get(neighbor) == ((long) -1)) {
                        LongProperty lowLink_prop_55_write = lowLink;
                        {
                            lowLink_prop_55_write.set(t, Math
                                .min(lowLink.get(t), lowLink.get(neighbor)));

                        }
                    }

                }
            }
            // t is the root of a component: pop all its members off the stack
            if (lowLink.get(t) == index.get(t)) {
                int w = -1;
                GmVertexTableWithProperties w_vertexTable = null;
                {
                    // The first pop happens before the loop test, so a component of just t pops
                    // once and skips the loop.
                    w = stack.popBack();
                    w_vertexTable = vertexTable;
                    while ((w != t)) {
                        LongProperty scc_prop_9_write = scc;
                        {
                            scc_prop_9_write.set(w, numScc);
                        }
                        w = stack.popBack();
                        w_vertexTable = vertexTable;
                        Tarjan.checkCancellation(getOrigin());
                    }
                }
                LongProperty scc_prop_10_write = scc;
                {
                    scc_prop_10_write.set(w, numScc);
                }
                numScc += 1;
            }
        }

        /**
         * Admits only vertices whose index is still -1.
         */
        @Override
        public boolean checkNavigator(int t, long tIdx) throws InterruptedException {
            return (index.get(t) == ((long) -1));
        }
    }

    /**
     * Mirrors tarjanDirected0 step for step, with its own internal property names; it is reached
     * from tarjan when the graph is undirected.
     */
    @Procedure
    public long tarjanUndirected0(GmGraphWithProperties withProperties, @Node String sccName) throws InterruptedException {
        // The cast throws ClassCastException if called directly on a graph that is not undirected.
        UndirectedGmGraph graph = (UndirectedGmGraph) withProperties.getGraph();
        GmVertexTableWithProperties vertexTable = withProperties.getMainVertexTable();
        GmEdgeTableWithProperties edgeTable = withProperties.getMainEdgeTable();

        if (!graph.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
        }
        try {

            LongProperty scc = (LongProperty) withProperties.getVertexPropertyByName(sccName);

            if (scc.size() != graph.numVertices()) {
                throw new IllegalArgumentException(
                        scc + " is not a valid " + "node" + " property for " + graph);
            }


            String lowLinkName = "$_G_low_link$0";
            LongProperty lowLink = new LongProperty(getDataStructureFactory().allocateLongArray(vertexTable.numVertices()));
            withProperties.addVertexPropertyByName(lowLinkName, lowLink);
            addResource(lowLink);
            String indexName = "$_G_index$0";
            LongProperty index = new LongProperty(getDataStructureFactory().allocateLongArray(vertexTable.numVertices()));
            withProperties.addVertexPropertyByName(indexName, index);
            addResource(index);
            VertexSequence stack = new VertexArrayList();
            long numScc = (long) 0;

            {
                numScc = 0;
                {
                    GmVertexTableWithProperties n6_vertexTable = vertexTable;
                    int end = vertexTable.numVertices();
                    for (int i = 0; i < end; i++) {
                        int vertex = i;
                        {
                            LongProperty index_prop_2_write = index;
                            {
                                index_prop_2_write.set(vertex, ((long) -1));
                            }
                            LongProperty scc_prop_3_write = scc;
                            {
                                scc_prop_3_write.set(vertex, ((long) -1));
                            }
                        }
                    }
                }
            }
            // Reused for each start vertex, with fields reassigned before every prepare/doDfs
            // pair.
            UndirectedDfs dfs = new UndirectedDfs(graph, getDataStructureFactory(), getRuntimeConfig(), getOrigin());
            addResource(dfs);
            {
                GmVertexTableWithProperties startVertexTable = vertexTable;
                int end = vertexTable.numVertices();
                for (int i = 0; i < end; i++) {
                    int start = i;
                    {
                        LongProperty scc_prop_4_read = scc;
                        // Only vertices with no component start a new search, which gives each
                        // undirected connected part its own id.
                        if (scc_prop_4_read.get(start) == ((long) -1)) {
                            long dfsIndex = (long) 0;
                            {
                                dfs.startVertex = start;
                                dfs.startVertexTable = startVertexTable;
                                dfs.graph = graph;
                                dfs.withProperties = withProperties;
                                dfs.vertexTable = vertexTable;
                                dfs.edgeTable = edgeTable;
                                dfs.scc = scc;
                                dfs.numScc = numScc;
                                dfs.dfsIndex = dfsIndex;
                                dfs.index = index;
                                dfs.lowLink = lowLink;
                                dfs.stack = stack;
                                dfs.prepare(start);
                                dfs.doDfs();
                                numScc = dfs.numScc;
                                dfsIndex = dfs.dfsIndex;
                            }

                        }
                    }
                }
            }
            dfs.close();
            return numScc;
        } finally {
            cleanup();
        }
    }

    /**
     * Never returns a count: after the semi-sorted check it always throws, and cleanup() still
     * runs through the finally block.
     */
    @Procedure
    public long tarjanHeterogeneous0(GmGraphWithProperties withProperties, @Node String sccName)
            throws InterruptedException {
        GmGraph graph = withProperties.getGraph();
        if (!graph.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
        }
        try {
            throw new UnsupportedOperationException("the following features are not supported for heterogeneous graphs: "
                    + "collections containing graph types");
        } finally {
            cleanup();
        }
    }

    /**
     * Reports which arguments a procedure writes. For all four procedures, index 0 is the graph
     * (input only) and index 1 is the component property (written).
     */
    public boolean isOutArg(String procedureName, int argIndex) {
        // Checked before the switch; switching on a null String would throw a NullPointerException
        // without this message.
        if (procedureName == null) {
            throw new NullPointerException("procedureName must not be null");
        }
        switch (procedureName) {
            case "tarjan":
                switch (argIndex) {
                    case 0:
                        return false;
                    case 1:
                        return true;
                    default:
                        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure "
                                + procedureName);
                }
            case "tarjanDirected0":
                switch (argIndex) {
                    case 0:
                        return false;
                    case 1:
                        return true;
                    default:
                        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure "
                                + procedureName);
                }
            case "tarjanUndirected0":
                switch (argIndex) {
                    case 0:
                        return false;
                    case 1:
                        return true;
                    default:
                        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure "
                                + procedureName);
                }
            case "tarjanHeterogeneous0":
                switch (argIndex) {
                    case 0:
                        return false;
                    case 1:
                        return true;
                    default:
                        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure "
                                + procedureName);
                }
            // Names must match the method names exactly; any other name, including case variants,
            // is rejected.
            default:
                throw new IllegalArgumentException("unknown procedure name: " + procedureName);
        }
    }
}
