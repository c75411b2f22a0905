/*
 * Grows a spanning tree over a weighted graph from a randomly chosen root, marks the chosen edges
 * in a boolean edge property and returns the sum of their weights. mst routes each call by graph
 * kind to a directed, undirected or heterogeneous procedure, and the heterogeneous one only
 * rejects the graph. The directed and undirected procedures share one shape: they validate the
 * properties and seed an edge-to-weight candidate map from the root's edges. They then clear the
 * per-vertex processed flags and the output flags with parallel segment loops, and repeatedly take
 * the edge getMinKey returns to absorb its unprocessed endpoint. isOutArg tells callers that only
 * the third argument of each procedure is written.
 */
package oracle.pgx.algorithms;

import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.App;
import oracle.pgx.runtime.Edge;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.UndirectedGmGraph;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.annotation.ProxyProcedure;
import oracle.pgx.runtime.map.LongDoubleMap;
import oracle.pgx.runtime.map.SimpleLongDoubleMap;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.property.impl.DoubleProperty;

public final class Prim extends App {

    public Prim() {
        this(null);
    }

    public Prim(TaskContext origin) {
        super(origin);
    }

    /**
     * The undirected check comes before the multitable check, so an undirected graph that is also
     * multitable goes to mstUndirected0; everything else that is not multitable goes to
     * mstDirected0.
     */
    @ProxyProcedure
    public double mst(GmGraphWithProperties graphWithProperties, @Edge String weightName, @Edge String inMstName)
            throws InterruptedException {

        if (graphWithProperties.getGraph() instanceof UndirectedGmGraph) {
            return mstUndirected0(graphWithProperties, weightName, inMstName);
        }

        if (graphWithProperties.getGraph().isMultitable()) {
            return mstHeterogeneous0(graphWithProperties, weightName, inMstName);
        }

        return mstDirected0(graphWithProperties, weightName, inMstName);
    }

    /**
     * Parallel segment body that sets the processed vertex flags in its assigned index range to
     * false; the caller fills in the fields and the from/to bounds before handing it to
     * Parallel.foreach.
     */
    private final class ResetProcessedLoop extends ThreadPool.ForEachInt {

        private final RuntimeConfig runtimeConfig;

        private final TaskContext origin;

        private ResetProcessedLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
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
         * Per-vertex flag array to clear; it must be assigned before the loop runs, since
         * doSegment reads it for every index.
         */
        BooleanProperty processed;

        GmGraph graph;

        GmGraphWithProperties graphWithProperties;

        GmVertexTableWithProperties vertexTable;

        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties processedVertexTable;

        @LoopName("_foreach13")
        public void doSegment(int processedFrom, int processedTo) throws InterruptedException {
            for (int index = processedFrom; index < processedTo; index++) {
                processed.set(index, false);
            }
            Prim.checkCancellation(getOrigin());
        }
    }

    /**
     * Same pattern as ResetProcessedLoop but over edge indexes with long bounds, clearing the
     * output inMst flags so only edges chosen in the current run end up true.
     */
    private final class ResetInMstLoop extends ThreadPool.ForEachLong {

        private final RuntimeConfig runtimeConfig;

        private final TaskContext origin;

        private ResetInMstLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return runtimeConfig;
        }

        private TaskContext getOrigin() {
            return origin;
        }

        BooleanProperty inMst;

        GmGraph graph;

        GmGraphWithProperties graphWithProperties;

        GmVertexTableWithProperties vertexTable;

        GmEdgeTableWithProperties edgeTable;

        GmEdgeTableWithProperties inMstEdgeTable;

        @LoopName("_foreach14")
        public void doSegment(long inMstFrom, long inMstTo) throws InterruptedException {
            for (long index = inMstFrom; index < inMstTo; index += 1) {
                inMst.set(index, false);
            }
            Prim.checkCancellation(getOrigin());
        }
    }

    /**
     * Candidates come only from out-edges of processed vertices, so only vertices reachable from
     * the root along edge direction can join. The loop ends when the map empties, which leaves
     * unreachable vertices unprocessed and their edges false. Weights and inMst flags are indexed
     * directly by the edge's adjacency position.
     */
    @Procedure
    public double mstDirected0(GmGraphWithProperties graphWithProperties, @Edge String weightName,
            @Edge String inMstName) throws InterruptedException {
        GmGraph graph = graphWithProperties.getGraph();
        GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
        GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();

        // Thrown before the try block, so cleanup() does not run for a graph that is not
        // semi-sorted.
        if (!graph.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
        }

        try {
            DoubleProperty weight = (DoubleProperty) graphWithProperties.getEdgePropertyByName(weightName);

            // Both properties must have one slot per edge, because adjacency positions are used
            // directly as property indexes below.
            if (weight.size() != graph.numEdges()) {
                throw new IllegalArgumentException(
                        weight + " is not a valid " + "edge" + " property for " + graph);
            }
            BooleanProperty inMst = (BooleanProperty) graphWithProperties.getEdgePropertyByName(inMstName);

            if (inMst.size() != graph.numEdges()) {
                throw new IllegalArgumentException(
                        inMst + " is not a valid " + "edge" + " property for " + graph);
            }

            // An empty graph yields 0.0 before the scratch property is allocated and with inMst
            // left untouched; the finally block still calls cleanup().
            if (vertexTable.numVertices() == 0) {
                return 0.0;
            }

            /* candidate edges leaving the processed set, keyed by edge with their weight */
            LongDoubleMap map = new SimpleLongDoubleMap(-1, 0.0);
            int root = -1;
            GmVertexTableWithProperties rootVertexTable = null;
            int u = -1;
            GmVertexTableWithProperties uVertexTable = null;
            int v = -1;
            GmVertexTableWithProperties vVertexTable = null;
            long rootNbrEdge = -1;
            GmEdgeTableWithProperties rootNbrEdgeTable = null;
            long rootEdge = -1;
            GmEdgeTableWithProperties rootEdgeTable = null;
            long vNbrEdge = -1;
            GmEdgeTableWithProperties vNbrEdgeTable = null;
            long vEdge = -1;
            GmEdgeTableWithProperties vEdgeTable = null;
            long newEdge = -1;
            GmEdgeTableWithProperties newEdgeTable = null;
            String processedName = "$_G_processed$1";
            // Scratch flag per vertex telling whether it is already in the tree; it is registered
            // as a vertex property and tracked with addResource.
            BooleanProperty processed = new BooleanProperty(
                    getDataStructureFactory().allocateBooleanArray(vertexTable.numVertices()));
            graphWithProperties.addVertexPropertyByName(processedName, processed);
            addResource(processed);
            long vEdgeEnd = -1;
            long rootEdgeEnd = -1;
            int num_nodes = 0;
            int tmp = -1;
            GmVertexTableWithProperties tmpVertexTable = null;
            double total_weight = 0.0;

            /* reset */
            total_weight = 0.0;
            // The root counts as the first tree vertex, so a one-vertex graph fails the loop
            // condition at once and returns 0.0.
            num_nodes = 1;

            /* pick random */
            root = graph.randomNode();
            rootVertexTable = vertexTable;

            /* foreach over edge orders in the nodes neighbourhood */
            rootEdgeEnd = edgeTable.begin(root + 1);
            // Seeds the candidates with every out-edge of the root except self-loops; the edges of
            // vertex i occupy positions begin(i) up to begin(i + 1).
            for (long rootNbrEdge_it = edgeTable.begin(root); rootNbrEdge_it < rootEdgeEnd; rootNbrEdge_it += 1) {
                rootNbrEdge = rootNbrEdge_it;
                rootNbrEdgeTable = edgeTable;
                int rootNbr_idx = edgeTable.nodeIdx(rootNbrEdge_it);
                edgeTable.getDestinationTable();
                if (rootNbr_idx != root) {
                    rootEdge = rootNbrEdge;
                    rootEdgeTable = edgeTable;
                    map.put(rootEdge, weight.get(rootEdge));
                }
            }

            {
                // Clears every vertex's processed flag in parallel over [0, numVertices).
                ResetProcessedLoop rpl1 = new ResetProcessedLoop(getRuntimeConfig(), getOrigin());
                rpl1.graph = graph;
                rpl1.graphWithProperties = graphWithProperties;
                rpl1.vertexTable = vertexTable;
                rpl1.edgeTable = edgeTable;
                rpl1.processed = processed;
                rpl1.from = 0;
                rpl1.to = vertexTable.numVertices();
                Parallel.foreach(rpl1);
            }

            // The root is marked only after the parallel reset above, which would otherwise
            // overwrite this mark.
            processed.set(root, true);

            {
                // Clears every inMst flag in parallel over [0, numEdges), so stale true values
                // from earlier use of the property are not reported.
                ResetInMstLoop rml1 = new ResetInMstLoop(getRuntimeConfig(), getOrigin());
                rml1.graph = graph;
                rml1.graphWithProperties = graphWithProperties;
                rml1.vertexTable = vertexTable;
                rml1.edgeTable = edgeTable;
                rml1.inMst = inMst;
                rml1.from = 0;
                rml1.to = edgeTable.numEdges();
                Parallel.foreach(rml1);
            }

            // Stops once every vertex is in the tree or no candidate is left; toIntExact throws
            // ArithmeticException if the map size leaves int range.
            while (num_nodes < vertexTable.numVertices() && Math.toIntExact(map.size()) > 0) {

                /* reset */
                newEdge = -1;
                u = -1;
                v = -1;

                /* pick min */
                newEdge = map.getMinKey();
                newEdgeTable = edgeTable;
                // The picked edge leaves the candidate set whether or not it ends up used, so a
                // rejected edge cannot be picked again.
                map.remove(newEdge);
                /* look up both endpoints of the edge */
                v = edgeTable.nodeIdx(newEdge);
                vVertexTable = vertexTable;
                // nodeIdx gives the edge's target, as in the neighbour loops, and nodeIdxSrc its
                // source, so v starts as the target and u as the source.
                u = edgeTable.nodeIdxSrc(newEdge);
                uVertexTable = vertexTable;

                /* ensure u is processed */
                if (processed.get(v)) {
                    // The swap makes v name the endpoint still outside the tree whenever exactly
                    // one endpoint is processed.
                    tmp = v;
                    tmpVertexTable = vertexTable;
                    v = u;
                    vVertexTable = vertexTable;
                    u = tmp;
                    uVertexTable = vertexTable;
                }

                // Edges whose endpoints are both in the tree are dropped here. For example, with
                // root 0 and candidates 0→1 and 0→2, once 0→1 and then 1→2 are taken, 0→2 is still
                // in the map and is discarded when picked.
                if (processed.get(v) != processed.get(u)) {
                    num_nodes++;
                    total_weight += weight.get(newEdge);
                    processed.set(v, true);
                    inMst.set(newEdge, true);

                    /* update the candidates with the edges of v */
                    vEdgeEnd = edgeTable.begin(v + 1);
                    // v's out-edges to tree vertices can no longer add a vertex, so they are
                    // removed; out-edges to outside vertices become candidates with their weight.
                    for (long vNbrEdge_it = edgeTable.begin(v); vNbrEdge_it < vEdgeEnd; vNbrEdge_it += 1) {
                        vNbrEdge = vNbrEdge_it;
                        vNbrEdgeTable = edgeTable;
                        int nbr_idx = edgeTable.nodeIdx(vNbrEdge_it);
                        edgeTable.getDestinationTable();
                        vEdge = vNbrEdge;
                        vEdgeTable = edgeTable;
                        // Removing v's own edge key does not remove a candidate stored under
                        // another vertex's edge that points into v, which is why the endpoint
                        // check above is still needed.
                        if (processed.get(nbr_idx)) {
                            map.remove(vEdge);
                        } else {
                            map.put(vEdge, weight.get(vEdge));
                        }
                    }
                }
                // Cancellation is checked once per picked edge, whether it was accepted or
                // discarded.
                checkCancellation(getOrigin());
            }

            processed.close();
            processed.close();

            // Sum of the weights of edges marked in inMst; when some vertices are unreachable it
            // covers only the part that was reached.
            return total_weight;
        } finally {
            // Runs on every path after the semi-sorted check, including the empty-graph return and
            // any exception thrown inside the try.
            cleanup();
        }
    }

    /**
     * Undirected twin of ResetProcessedLoop; only the declared type of the graph field differs.
     */
    private final class ResetProcessedUndirectedLoop extends ThreadPool.ForEachInt {

        private final RuntimeConfig runtimeConfig;

        private final TaskContext origin;

        private ResetProcessedUndirectedLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return runtimeConfig;
        }

        private TaskContext getOrigin() {
            return origin;
        }

        BooleanProperty processed;

        UndirectedGmGraph graph;

        GmGraphWithProperties graphWithProperties;

        GmVertexTableWithProperties vertexTable;

        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties processedVertexTable;

        @LoopName("_foreach17")
        public void doSegment(int processedFrom, int processedTo) throws InterruptedException {
            for (int index = processedFrom; index < processedTo; index++) {
                processed.set(index, false);
            }
            Prim.checkCancellation(getOrigin());
        }
    }

    /**
     * Undirected twin of ResetInMstLoop, clearing inMst over the edge index range the caller sets.
     */
    private final class ResetInMstUndirectedLoop extends ThreadPool.ForEachLong {

        private final RuntimeConfig runtimeConfig;

        private final TaskContext origin;

        private ResetInMstUndirectedLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return runtimeConfig;
        }

        private TaskContext getOrigin() {
            return origin;
        }

        BooleanProperty inMst;

        UndirectedGmGraph graph;

        GmGraphWithProperties graphWithProperties;

        GmVertexTableWithProperties vertexTable;

        GmEdgeTableWithProperties edgeTable;

        GmEdgeTableWithProperties inMstEdgeTable;

        @LoopName("_foreach18")
        public void doSegment(long inMstFrom, long inMstTo) throws InterruptedException {
            for (long index = inMstFrom; index < inMstTo; index += 1) {
                inMst.set(index, false);
            }
            Prim.checkCancellation(getOrigin());
        }
    }

    /**
     * Follows the same walk as mstDirected0, but the map keys stay adjacency positions while every
     * weight read and inMst write goes through getEdgeIdGetter().getEdgeId. The property arrays
     * are therefore indexed by edge id rather than by position in the adjacency.
     */
    @Procedure
    public double mstUndirected0(GmGraphWithProperties graphWithProperties, @Edge String weightName,
            @Edge String inMstName) throws InterruptedException {
        // The cast relies on mst having checked for UndirectedGmGraph first; calling this
        // procedure directly with another graph type throws ClassCastException.
        UndirectedGmGraph graph = (UndirectedGmGraph) graphWithProperties.getGraph();
        GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
        GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();

        if (!graph.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
        }

        try {
            DoubleProperty weight = (DoubleProperty) graphWithProperties.getEdgePropertyByName(weightName);

            if (weight.size() != graph.numEdges()) {
                throw new IllegalArgumentException(
                        weight + " is not a valid " + "edge" + " property for " + graph);
            }
            BooleanProperty inMst = (BooleanProperty) graphWithProperties.getEdgePropertyByName(inMstName);

            if (inMst.size() != graph.numEdges()) {
                throw new IllegalArgumentException(
                        inMst + " is not a valid " + "edge" + " property for " + graph);
            }

            // As in the directed case, no vertices means 0.0 before any scratch state is created.
            if (vertexTable.numVertices() == 0) {
                return 0.0;
            }

            /* candidate edges leaving the processed set, keyed by edge with their weight */
            LongDoubleMap map = new SimpleLongDoubleMap(-1, 0.0);
            int root = -1;
            GmVertexTableWithProperties rootVertexTable = null;
            int u = -1;
            GmVertexTableWithProperties uVertexTable = null;
            int v = -1;
            GmVertexTableWithProperties vVertexTable = null;
            long rootNbrEdge = -1;
            GmEdgeTableWithProperties rootNbrEdgeTable = null;
            long rootEdge = -1;
            GmEdgeTableWithProperties rootEdgeTable = null;
            long vNbrEdge = -1;
            GmEdgeTableWithProperties vNbrEdgeTable = null;
            long vEdge = -1;
            GmEdgeTableWithProperties vEdgeTable = null;
            long newEdge = -1;
            GmEdgeTableWithProperties newEdgeTable = null;
            String processedName = "$_G_processed$0";
            BooleanProperty processed = new BooleanProperty(
                    getDataStructureFactory().allocateBooleanArray(vertexTable.numVertices()));
            graphWithProperties.addVertexPropertyByName(processedName, processed);
            addResource(processed);
            long vEdgeEnd = -1;
            long rootEdgeEnd = -1;
            int num_nodes = 0;
            int tmp = -1;
            GmVertexTableWithProperties tmpVertexTable = null;
            double total_weight = 0.0;

            /* reset */
            total_weight = 0.0;
            num_nodes = 1;

            /* pick random */
            root = graph.randomNode();
            rootVertexTable = vertexTable;

            /* foreach over edge orders in the nodes neighbourhood */
            rootEdgeEnd = edgeTable.begin(root + 1);
            for (long rootNbrEdge_it = edgeTable.begin(root); rootNbrEdge_it < rootEdgeEnd; rootNbrEdge_it += 1) {
                rootNbrEdge = rootNbrEdge_it;
                rootNbrEdgeTable = edgeTable;
                int rootNbr_idx = edgeTable.nodeIdx(rootNbrEdge_it);
                edgeTable.getDestinationTable();
                if (rootNbr_idx != root) {
                    rootEdge = rootNbrEdge;
                    rootEdgeTable = edgeTable;
                    // The key stays the adjacency position, matching the positions the main loop
                    // later removes by; only the weight lookup is translated to an edge id.
                    map.put(rootEdge, weight.get(graph.getEdgeIdGetter().getEdgeId(rootEdge)));
                }
            }

            {
                ResetProcessedUndirectedLoop rpul1 = new ResetProcessedUndirectedLoop(getRuntimeConfig(), getOrigin());
                rpul1.graph = graph;
                rpul1.graphWithProperties = graphWithProperties;
                rpul1.vertexTable = vertexTable;
                rpul1.edgeTable = edgeTable;
                rpul1.processed = processed;
                rpul1.from = 0;
                rpul1.to = vertexTable.numVertices();
                Parallel.foreach(rpul1);
            }

            processed.set(root, true);

            {
                ResetInMstUndirectedLoop rmul1 = new ResetInMstUndirectedLoop(getRuntimeConfig(), getOrigin());
                rmul1.graph = graph;
                rmul1.graphWithProperties = graphWithProperties;
                rmul1.vertexTable = vertexTable;
                rmul1.edgeTable = edgeTable;
                rmul1.inMst = inMst;
                rmul1.from = 0;
                rmul1.to = edgeTable.numEdges();
                Parallel.foreach(rmul1);
            }

            // Same stop rule as in mstDirected0: every vertex is reached or no candidate is left.
            while (num_nodes < vertexTable.numVertices() && Math.toIntExact(map.size()) > 0) {

                /* reset */
                newEdge = -1;
                u = -1;
                v = -1;

                /* pick min */
                newEdge = map.getMinKey();
                newEdgeTable = edgeTable;
                map.remove(newEdge);
                /* look up both endpoints of the edge */
                v = edgeTable.nodeIdx(newEdge);
                vVertexTable = vertexTable;
                u = edgeTable.nodeIdxSrc(newEdge);
                uVertexTable = vertexTable;

                /* ensure u is processed */
                if (processed.get(v)) {
                    tmp = v;
                    tmpVertexTable = vertexTable;
                    v = u;
                    vVertexTable = vertexTable;
                    u = tmp;
                    uVertexTable = vertexTable;
                }

                // The edge is accepted only if it joins a new vertex to the tree; the weight and
                // the inMst flag are read and written by edge id, while the map uses the position.
                if (processed.get(v) != processed.get(u)) {
                    num_nodes++;
                    total_weight += weight.get(graph.getEdgeIdGetter().getEdgeId(newEdge));
                    processed.set(v, true);
                    inMst.set(graph.getEdgeIdGetter().getEdgeId(newEdge), true);

                    /* update the candidates with the edges of v */
                    vEdgeEnd = edgeTable.begin(v + 1);
                    for (long vNbrEdge_it = edgeTable.begin(v); vNbrEdge_it < vEdgeEnd; vNbrEdge_it += 1) {
                        vNbrEdge = vNbrEdge_it;
                        vNbrEdgeTable = edgeTable;
                        int nbr_idx = edgeTable.nodeIdx(vNbrEdge_it);
                        edgeTable.getDestinationTable();
                        vEdge = vNbrEdge;
                        vEdgeTable = edgeTable;
                        // Removal and insertion both use the adjacency position, so they match the
                        // keys inserted for the root and for earlier vertices.
                        if (processed.get(nbr_idx)) {
                            map.remove(vEdge);
                        } else {
                            map.put(vEdge, weight.get(graph.getEdgeIdGetter().getEdgeId(vEdge)));
                        }
                    }
                }
                checkCancellation(getOrigin());
            }

            processed.close();
            processed.close();

            return total_weight;
        } finally {
            cleanup();
        }
    }

    /**
     * Checks semi-sortedness first, then throws UnsupportedOperationException on every call;
     * cleanup() still runs through the finally block.
     */
    @Procedure
    public double mstHeterogeneous0(GmGraphWithProperties graphWithProperties, @Edge String weightName,
            @Edge String inMstName) throws InterruptedException {
        GmGraph graph = graphWithProperties.getGraph();

        if (!graph.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
        }

        try {
            throw new UnsupportedOperationException(
                    "the following features are not supported for heterogeneous graphs: collections containing graph types, pickRandom");
        } finally {
            cleanup();
        }
    }

    /**
     * Returns true only for argument index 2, the inMst edge property name, for each of the four
     * procedure names. Indexes outside 0 to 2 break out of the inner switch and reach the final
     * throw. A null name throws NullPointerException, and an unknown name throws
     * IllegalArgumentException.
     */
    public boolean isOutArg(String procedureName, int argIndex) {
        if (procedureName == null)
            throw new NullPointerException("procedureName must not be null");

        switch (procedureName) {
            case "mst":
                switch (argIndex) {
                    case 0:
                        return false;
                    case 1:
                        return false;
                    case 2:
                        return true;
                }
                break;
            case "mstDirected0":
                switch (argIndex) {
                    case 0:
                        return false;
                    case 1:
                        return false;
                    case 2:
                        return true;
                }
                break;
            case "mstUndirected0":
                switch (argIndex) {
                    case 0:
                        return false;
                    case 1:
                        return false;
                    case 2:
                        return true;
                }
                break;
            case "mstHeterogeneous0":
                switch (argIndex) {
                    case 0:
                        return false;
                    case 1:
                        return false;
                    case 2:
                        return true;
                }
                break;
            default:
                throw new IllegalArgumentException("unknown procedure name: " + procedureName);
        }
        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
    }
}
