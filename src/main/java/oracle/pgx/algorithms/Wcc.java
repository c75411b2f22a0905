/*
 * Labels every vertex of a graph with the number of its weakly connected component and returns how
 * many components were found. The public entry point picks one of three procedures by graph kind:
 * undirected, multi-table, or single-table directed. Each procedure first allocates a temporary
 * per-vertex pointer property and runs an init loop. It then alternates a propagate loop and a
 * pointer-jumping loop until a propagate round reports no change, numbers the root vertices one
 * after another, and lets a parallel loop copy each root's number to its members. The worker loop
 * classes get their shared state through package-private fields, which the procedure must fill
 * before each Parallel.foreach call.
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
import oracle.pgx.runtime.property.impl.LongProperty;
import oracle.pgx.runtime.property.impl.NodeProperty;
import oracle.pgx.runtime.scalar.GmAtomicBoolean;
import oracle.pgx.runtime.util.arrays.LongArray;

// Algorithm:
//
// every vertex v starts with Wcc[v] = v.
//
// repeat until no change, for every v:
//     Wcc[v] = max(Wcc[v], max{Wcc[u] | u in in- or out-neighbors of v})
//     Wcc[v] = Wcc[Wcc[v]]   (pointer jumping)
//
// and then assign component ID
//   for all vertex v: if Wcc[v] == v then ID[v] = curId++
//   for all other vertex v: ID[v] = ID[Wcc[v]]

public final class Wcc extends App {
    /**
     * Creates an instance with no originating task context by passing null to the other
     * constructor.
     */
    public Wcc() {
        this(null);
    }

    /**
     * The origin is handed to App and later given to every worker loop, which checks it for
     * cancellation after each segment.
     */
    public Wcc(TaskContext origin) {
        super(origin);
    }

    /**
     * Returns the component count from whichever procedure handles the graph. The component
     * numbers themselves are written into the vertex property named compIdName.
     */
    @ProxyProcedure
    public long wcc(GmGraphWithProperties G, @Node String compIdName) throws InterruptedException {
        // The undirected test runs first, so an undirected graph goes to the undirected procedure
        // even if it is also multi-table.
        if (G.getGraph() instanceof UndirectedGmGraph) {
            return wccUndirected0(G, compIdName);
        } else if (G.getGraph().isMultitable()) {
            // A multi-table graph keeps one pointer property per vertex table, which the
            // heterogeneous procedure reaches by name.
            return wccHeterogeneous0(G, compIdName);
        } else {
            // Any remaining graph is handled as a single-table directed graph.
            return wccDirected0(G, compIdName);
        }
    }

    /**
     * Parallel body that seeds the pointer property. Each vertex index v gets the value v, so
     * every vertex is its own root before propagation starts.
     */
    private final class InitDirectedLoop extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        /**
         * The procedure sets these fields just before Parallel.foreach. doSegment reads wcc, so it
         * must be assigned first or the loop fails on a null reference.
         */
        NodeProperty wcc;
        GmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        GmVertexTableWithProperties loopVertexTable;

        private InitDirectedLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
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
         * Handles the half-open range [from, to) of vertex indices given to this segment.
         */
        @Override
        @LoopName("_foreach32")
        public void doSegment(int from, int to) throws InterruptedException {
            for (int v = from; v < to; v++) { // _foreach32
                wcc.set(v, v);
            }
            // Cancellation is checked once per segment, after all of its writes, not once per
            // vertex.
            Wcc.checkCancellation(getOrigin());
        }
    }

    // wcc[t] <- max of wcc over t and its in- and out-neighbors
    private final class PropagateDirectedLoop extends ThreadPool.ForEachInt {
        /**
         * Parallel body of one propagation round. Each vertex t raises its pointer value to the
         * largest value held by any neighbour reached through an incoming or outgoing edge.
         */
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        NodeProperty wcc;
        GmGraph graph;
        /**
         * Round-wide change flag shared by all segments. The procedure resets it to false before
         * each round and reads it afterwards to decide whether another round is needed.
         */
        GmAtomicBoolean changed = new GmAtomicBoolean(false);
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        GmVertexTableWithProperties loopVertexTable;

        private PropagateDirectedLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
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
         * Values here only ever increase, which is what lets repeated rounds converge. The largest
         * vertex index in a component can never be overwritten, and smaller values keep being
         * replaced until all members of the component agree.
         */
        @Override
        @LoopName("_foreach33")
        public void doSegment(int from, int to) throws InterruptedException {
            {
                // Each segment collects its own flag and publishes it with a single atomic OR at
                // the end, so segments do not contend on the shared flag for every edge.
                boolean changedLocal = false;
                changedLocal = false;
                for (int t = from; t < to; t++) { // _foreach33
                    {
                        // rBegin(t) and rBegin(t + 1) bound the slice of reverse (incoming) edges
                        // of t. The end offset is read once, before the loop.
                        final long R_NBR_TCNT = edgeTable.rBegin(t + 1);
                        for (long nbrE = edgeTable.rBegin(t); nbrE < R_NBR_TCNT; nbrE++) {
                            final long IDX = edgeTable.eRev2Idx(nbrE);
                            final GmEdgeTableWithProperties R_NBR_TTBL = edgeTable;
                            // s is the source vertex of the incoming edge nbrE.
                            final int s = edgeTable.rNodeIdx(nbrE);
                            final GmVertexTableWithProperties R_NBR_STBL = edgeTable.getSourceTable();
                            // wcc.get(t) is read again for each edge because an earlier edge may
                            // already have raised it. Example: t = 1 holding 1, with neighbours
                            // holding 0 and 2, ends with 2 after both edges, and changedLocal
                            // becomes true.
                            if (wcc.get(t) < wcc.get(s)) {
                                wcc.set(t, wcc.get(s));
                                changedLocal = true;
                            }
                        }

                        // Same scan over the outgoing edges of t. Because both directions are
                        // scanned, edge direction does not matter, which makes the components weak
                        // rather than strong.
                        final long TCNT = edgeTable.begin(t + 1);
                        for (long e = edgeTable.begin(t); e < TCNT; e++) {
                            final GmEdgeTableWithProperties NBR_TTBL = edgeTable;
                            // nodeIdx(e) gives the destination of the outgoing edge e.
                            final int s = edgeTable.nodeIdx(e);
                            final GmVertexTableWithProperties NBR_STBL = edgeTable.getDestinationTable();
                            if (wcc.get(t) < wcc.get(s)) {
                                wcc.set(t, wcc.get(s));
                                changedLocal = true;
                            }
                        }
                    }
                }
                // This only ever sets the shared flag to true. A segment that made no updates
                // leaves the flag unchanged.
                changed.atomicOr((changedLocal));
            }
            Wcc.checkCancellation(getOrigin());
        }
    }

    // pointer jumping: wcc[t] <- wcc[wcc[t]]
    private final class CompressDirectedLoop extends ThreadPool.ForEachInt {
        /**
         * Parallel pointer-jumping body. A vertex whose pointer w is not a root is redirected to
         * w's own pointer, which skips one step of the pointer chain.
         */
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        NodeProperty wcc;
        GmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        GmVertexTableWithProperties loopVertexTable;

        private CompressDirectedLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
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
         * wcc[w] is never less than w, since it starts at w and only rises. Replacing wcc[t] = w
         * with wcc[w] therefore never lowers t's value, which keeps the rule that propagation
         * relies on: values only go up.
         */
        @Override
        @LoopName("_foreach36")
        public void doSegment(int from, int to) throws InterruptedException {
            for (int t = from; t < to; t++) { // _foreach36
                {
                    // Roots are skipped; a root is a vertex whose pointer equals its own index.
                    if (wcc.get(t) != t) {
                        {
                            int w = -1;
                            GmVertexTableWithProperties vW = null;
                            w = wcc.get(t);
                            // Example: pointers [1, 2, 3, 3] processed in index order become [2,
                            // 3, 3, 3]. Vertex 2 keeps 3 because vertex 3 is a root.
                            if (wcc.get(w) != w) {
                                wcc.set(t, wcc.get(w));
                            }
                        }
                    }
                }
            }
            Wcc.checkCancellation(getOrigin());
        }
    }

    // every non-root vertex takes the component ID of its root
    private final class AssignIdDirectedLoop extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        NodeProperty wcc;
        /**
         * The caller's output property. By the time this loop runs, every root already holds its
         * number.
         */
        LongProperty compId;
        GmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        GmVertexTableWithProperties loopVertexTable;

        private AssignIdDirectedLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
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
         * After the main loop converges, every non-root vertex points directly at its component's
         * root, which is the vertex with the largest index. One lookup of compId at the pointer is
         * therefore enough, and no chain has to be followed.
         */
        @Override
        @LoopName("_foreach38")
        public void doSegment(int from, int to) throws InterruptedException {
            for (int t = from; t < to; t++) { /* _foreach38 */
                {
                    // Roots are skipped because the sequential numbering step has already written
                    // their IDs.
                    if (wcc.get(t) != t) {
                        {
                            int w = -1;
                            GmVertexTableWithProperties vW = null;
                            w = wcc.get(t);
                            compId.set(t, compId.get(w));
                        }
                    }
                }
            }
            Wcc.checkCancellation(getOrigin());
        }
    }

    /**
     * Computes the components of a single-table graph, treating each edge as linking both of its
     * endpoints. Writes component numbers 0 to n-1 into the property named compIdName and returns
     * n. The graph must be semi-sorted, and the output must be a LongProperty with one entry per
     * vertex.
     */
    @Procedure
    public long wccDirected0(GmGraphWithProperties G, @Node String compIdName) throws InterruptedException {
        GmGraph graph = G.getGraph();
        GmVertexTableWithProperties vertexTable = G.getMainVertexTable();
        GmEdgeTableWithProperties edgeTable = G.getMainEdgeTable();
        // This check sits outside the try block, so a rejected graph returns before any temporary
        // property is created and before cleanup runs.
        if (!graph.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
        }
        try {
            // -------------------------------------------------
            // Typecheck node property arguments
            // -------------------------------------------------
            LongProperty comp = (LongProperty) G.getVertexPropertyByName(compIdName);
            // The cast just before this throws ClassCastException if the named property is not a
            // LongProperty. A property whose size differs from the vertex count is rejected here,
            // and cleanup still runs because this is inside the try.
            if (comp.size() != graph.numVertices()) {
                throw new IllegalArgumentException(
                        comp + " is not a valid " + "node" + " property for " + graph);
            }
            // -------------------------------------------------
            // step 0: allocate temporary data structures
            // -------------------------------------------------
            String wccName = "$_G_wcc$2";
            // Temporary pointer property holding one vertex index per vertex. It is registered on
            // G under a fixed internal name and through addResource.
            NodeProperty wcc = NodeProperty.createProperty((G), (vertexTable.numVertices()), getDataStructureFactory());
            (G).addVertexPropertyByName(wccName, wcc);
            addResource(wcc);
            // numComp counts roots and becomes the return value. The local changed mirrors the
            // loop's atomic flag between rounds.
            long numComp = 0;
            boolean changed = (boolean) false;
            numComp = 0;
            // -------------------------------------------------
            // step 1: Each vertex is initialized as a component itself
            // -------------------------------------------------
            {
                // Step 1 writes wcc[v] = v for every vertex in parallel.
                InitDirectedLoop initDirectedLoop_0 = new InitDirectedLoop(getRuntimeConfig(), getOrigin());

                initDirectedLoop_0.wcc = wcc;
                initDirectedLoop_0.graph = graph;
                initDirectedLoop_0.graphWithProperties = G;
                initDirectedLoop_0.vertexTable = vertexTable;
                initDirectedLoop_0.edgeTable = edgeTable;
                // from and to cover every vertex index of the main vertex table.
                initDirectedLoop_0.from = 0;
                initDirectedLoop_0.to = (vertexTable.numVertices());

                Parallel.foreach(initDirectedLoop_0);
            }
            // -------------------------------------------------
            // main loop
            // -------------------------------------------------
            PropagateDirectedLoop propagateDirectedLoop_1 = new PropagateDirectedLoop(getRuntimeConfig(), getOrigin());
            // Both loop objects are built once and reused every round. Their fields are reassigned
            // at the top of each iteration.
            CompressDirectedLoop compressDirectedLoop_2 = new CompressDirectedLoop(getRuntimeConfig(), getOrigin());
            // Repeats until a propagation round changes nothing. Such a round means no vertex has
            // a neighbour with a larger value, so every vertex of a component shares one value,
            // which must be the component's largest index. Example in index order: the path
            // 0-1-2-3 goes [0,1,2,3], then [1,2,3,3], compressed to [2,3,3,3], then [3,3,3,3], and
            // one more round with no change ends the loop.
            do {
                // The local flag and the loop's atomic flag are reset together at the start of
                // each round, so a stale true from the previous round cannot keep the loop going.
                changed = false;
                // -------------------------------------------------
                // iteration type: foreach-node-in-node-prop-neighbors
                // -------------------------------------------------
                propagateDirectedLoop_1.changed.set(changed);
                propagateDirectedLoop_1.wcc = wcc;
                propagateDirectedLoop_1.graph = graph;
                propagateDirectedLoop_1.graphWithProperties = G;
                propagateDirectedLoop_1.vertexTable = vertexTable;
                propagateDirectedLoop_1.edgeTable = edgeTable;
                propagateDirectedLoop_1.from = 0;
                propagateDirectedLoop_1.to = (vertexTable.numVertices());

                Parallel.foreach(propagateDirectedLoop_1);
                // The flag read after the parallel round decides whether another round follows.
                changed = propagateDirectedLoop_1.changed.get();
                // -------------------------------------------------
                // iteration type: foreach-node-in-graph
                // -------------------------------------------------
                compressDirectedLoop_2.wcc = wcc;
                compressDirectedLoop_2.graph = graph;
                compressDirectedLoop_2.graphWithProperties = G;
                compressDirectedLoop_2.vertexTable = vertexTable;
                compressDirectedLoop_2.edgeTable = edgeTable;
                compressDirectedLoop_2.from = 0;
                compressDirectedLoop_2.to = (vertexTable.numVertices());

                // Compression runs after every propagation round, including the last one that
                // found no change.
                Parallel.foreach(compressDirectedLoop_2);
                // A cancellation check once per round, in addition to the per-segment checks
                // inside the loop bodies.
                checkCancellation(getOrigin());
            } while (changed);
            // -------------------------------------------------
            // step 4: assign unique ID for each component
            // -------------------------------------------------
            {
                // Numbering is sequential, so roots get consecutive IDs in increasing vertex-index
                // order, and after convergence there is exactly one root per component. Example:
                // roots 3 and 7 receive IDs 0 and 1, and numComp ends at 2.
                int bound = vertexTable.numVertices();
                GmVertexTableWithProperties n8Table = vertexTable;
                for (int t1 = 0; t1 < bound; t1++) {

                    if (wcc.get(t1) == t1) {
                        comp.set(t1, numComp);
                        numComp += 1;
                    }
                }
            }
            {
                // Step 5 copies each root's ID to the rest of its component in parallel. It must
                // follow the numbering loop, because it reads the root IDs through compId.
                AssignIdDirectedLoop assignIdDirectedLoop_3 = new AssignIdDirectedLoop(getRuntimeConfig(), getOrigin());

                assignIdDirectedLoop_3.wcc = wcc;
                assignIdDirectedLoop_3.compId = comp;
                assignIdDirectedLoop_3.graph = graph;
                assignIdDirectedLoop_3.graphWithProperties = G;
                assignIdDirectedLoop_3.vertexTable = vertexTable;
                assignIdDirectedLoop_3.edgeTable = edgeTable;
                assignIdDirectedLoop_3.from = 0;
                assignIdDirectedLoop_3.to = (vertexTable.numVertices());

                Parallel.foreach(assignIdDirectedLoop_3);
            }
            // numComp is 0 for a graph with no vertices, because no loop body runs.
            return numComp;
        } finally {
            // cleanup runs on success, on the size-check exception and on cancellation alike.
            cleanup();
        }
    }

    /**
     * Same seeding as the directed init loop, with the graph field typed as an undirected graph.
     */
    private final class InitUndirectedLoop extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        NodeProperty wcc;
        UndirectedGmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        GmVertexTableWithProperties loopVertexTable;

        private InitUndirectedLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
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
        @LoopName("_foreach39")
        public void doSegment(int from, int to) throws InterruptedException {
            for (int t = from; t < to; t++) { // _foreach39
                wcc.set(t, t);
            }
            Wcc.checkCancellation(getOrigin());
        }
    }

    // wcc[t] <- max of wcc over t and its neighbors
    private final class PropagateUndirectedLoop extends ThreadPool.ForEachInt {
        /**
         * Same propagation as the directed variant. It scans both the reverse and the forward edge
         * ranges of each vertex in the undirected graph's main edge table.
         */
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        NodeProperty wcc;
        UndirectedGmGraph graph;
        GmAtomicBoolean changed = new GmAtomicBoolean(false);
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        GmVertexTableWithProperties loopVertexTable;

        private PropagateUndirectedLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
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
        @LoopName("_foreach40")
        public void doSegment(int from, int to) throws InterruptedException {
            {
                // Uses the same per-segment flag and atomic-OR publication as the directed round.
                boolean changedLocal = false;
                changedLocal = false;
                for (int t = from; t < to; t++) { // _foreach40
                    {
                        // Reverse slice: s is the source of an edge that ends at t.
                        final long R_NBR_TCNT = edgeTable.rBegin(t + 1);
                        for (long nbrE = edgeTable.rBegin(t); nbrE < R_NBR_TCNT; nbrE++) {
                            final long IDX = edgeTable.eRev2Idx(nbrE);
                            final GmEdgeTableWithProperties R_NBR_TTBL = edgeTable;
                            final int s = edgeTable.rNodeIdx(nbrE);
                            final GmVertexTableWithProperties R_NBR_STBL = edgeTable.getSourceTable();
                            if (wcc.get(t) < wcc.get(s)) {
                                wcc.set(t, wcc.get(s));
                                changedLocal = true;
                            }
                        }

                        // Forward slice: s is the destination of an edge that starts at t.
                        // Scanning both slices gives each vertex every neighbour recorded in
                        // either direction.
                        final long TCNT = edgeTable.begin(t + 1);
                        for (long e = edgeTable.begin(t); e < TCNT; e++) {
                            final GmEdgeTableWithProperties NBR_TTBL = edgeTable;
                            final int s = edgeTable.nodeIdx(e);
                            final GmVertexTableWithProperties NBR_STBL = edgeTable.getDestinationTable();
                            if (wcc.get(t) < wcc.get(s)) {
                                wcc.set(t, wcc.get(s));
                                changedLocal = true;
                            }
                        }
                    }
                }
                changed.atomicOr((changedLocal));
            }
            Wcc.checkCancellation(getOrigin());
        }
    }

    // pointer jumping: wcc[t] <- wcc[wcc[t]]
    private final class CompressUndirectedLoop extends ThreadPool.ForEachInt {
        /**
         * Same pointer jumping as the directed compress loop. It keeps wcc[t] >= t and never
         * lowers a value.
         */
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        NodeProperty wcc;
        UndirectedGmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        GmVertexTableWithProperties loopVertexTable;

        private CompressUndirectedLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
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
        @LoopName("_foreach43")
        public void doSegment(int from, int to) throws InterruptedException {
            for (int t = from; t < to; t++) { // _foreach43
                {
                    if (wcc.get(t) != t) {
                        {
                            int w = -1;
                            GmVertexTableWithProperties vW = null;
                            w = wcc.get(t);
                            // Only non-root pointers are followed. If w is a root, t already
                            // points at it.
                            if (wcc.get(w) != w) {
                                wcc.set(t, wcc.get(w));
                            }
                        }
                    }
                }
            }
            Wcc.checkCancellation(getOrigin());
        }
    }

    // every non-root vertex takes the component ID of its root
    private final class AssignIdUndirectedLoop extends ThreadPool.ForEachInt {
        /**
         * Copies the root's component ID to each non-root member, as in the directed variant.
         */
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        NodeProperty wcc;
        LongProperty compId;
        UndirectedGmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        GmVertexTableWithProperties loopVertexTable;

        private AssignIdUndirectedLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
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
        @LoopName("_foreach45")
        public void doSegment(int from, int to) throws InterruptedException {
            for (int t = from; t < to; t++) { // _foreach45
                {
                    // Roots keep the ID written by the sequential numbering step.
                    if (wcc.get(t) != t) {
                        {
                            int w = -1;
                            GmVertexTableWithProperties vW = null;
                            w = wcc.get(t);
                            compId.set(t, compId.get(w));
                        }
                    }
                }
            }
            Wcc.checkCancellation(getOrigin());
        }
    }

    /**
     * Undirected counterpart of the directed procedure, with the same preconditions, steps and
     * return value. Only the graph type and the loop classes differ.
     */
    @Procedure
    public long wccUndirected0(GmGraphWithProperties G, @Node String compIdName) throws InterruptedException {
        // The cast holds when called from wcc, which only sends UndirectedGmGraph instances here.
        // A direct caller passing another graph type gets a ClassCastException.
        UndirectedGmGraph graph = (UndirectedGmGraph) G.getGraph();
        GmVertexTableWithProperties vertexTable = G.getMainVertexTable();
        GmEdgeTableWithProperties edgeTable = G.getMainEdgeTable();
        if (!graph.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
        }
        try {
            // -------------------------------------------------
            // Typecheck node property arguments
            // -------------------------------------------------
            LongProperty comp = (LongProperty) G.getVertexPropertyByName(compIdName);
            // Rejects an output property whose size differs from the vertex count. A property that
            // is not a LongProperty has already failed the cast above.
            if (comp.size() != graph.numVertices()) {
                throw new IllegalArgumentException(
                        comp + " is not a valid " + "node" + " property for " + graph);
            }
            // -------------------------------------------------
            // step 0: allocate temporary data structures
            // -------------------------------------------------
            String wccName = "$_G_wcc$1";
            // The temporary pointer property uses a different fixed name from the other two
            // procedures and is registered through addResource.
            NodeProperty wcc = NodeProperty.createProperty((G), (vertexTable.numVertices()), getDataStructureFactory());
            (G).addVertexPropertyByName(wccName, wcc);
            addResource(wcc);
            long numComp = 0;
            boolean changed = (boolean) false;
            numComp = 0;
            // -------------------------------------------------
            // step 1: Each vertex is initialized as a component itself
            // -------------------------------------------------
            {
                // Step 1: every vertex starts as its own root.
                InitUndirectedLoop initUndirectedLoop_4 = new InitUndirectedLoop(getRuntimeConfig(), getOrigin());

                initUndirectedLoop_4.wcc = wcc;
                initUndirectedLoop_4.graph = graph;
                initUndirectedLoop_4.graphWithProperties = G;
                initUndirectedLoop_4.vertexTable = vertexTable;
                initUndirectedLoop_4.edgeTable = edgeTable;
                initUndirectedLoop_4.from = 0;
                initUndirectedLoop_4.to = (vertexTable.numVertices());

                Parallel.foreach(initUndirectedLoop_4);
            }
            // The loop objects are created once and refilled each round.
            PropagateUndirectedLoop propagateUndirectedLoop_5 = new PropagateUndirectedLoop(getRuntimeConfig(), getOrigin());
            CompressUndirectedLoop compressUndirectedLoop_6 = new CompressUndirectedLoop(getRuntimeConfig(), getOrigin());
            // Ends for the same reason as the directed loop: values only rise and are bounded by
            // the largest index in each component.
            do {
                changed = false;
                // -------------------------------------------------
                // iteration type: foreach-node-in-node-prop-neighbors
                // -------------------------------------------------
                propagateUndirectedLoop_5.changed.set(changed);
                propagateUndirectedLoop_5.wcc = wcc;
                propagateUndirectedLoop_5.graph = graph;
                propagateUndirectedLoop_5.graphWithProperties = G;
                propagateUndirectedLoop_5.vertexTable = vertexTable;
                propagateUndirectedLoop_5.edgeTable = edgeTable;
                propagateUndirectedLoop_5.from = 0;
                propagateUndirectedLoop_5.to = (vertexTable.numVertices());

                Parallel.foreach(propagateUndirectedLoop_5);
                // Carries this round's result into the loop condition.
                changed = propagateUndirectedLoop_5.changed.get();
                // -------------------------------------------------
                // iteration type: foreach-node-in-graph
                // -------------------------------------------------
                compressUndirectedLoop_6.wcc = wcc;
                compressUndirectedLoop_6.graph = graph;
                compressUndirectedLoop_6.graphWithProperties = G;
                compressUndirectedLoop_6.vertexTable = vertexTable;
                compressUndirectedLoop_6.edgeTable = edgeTable;
                compressUndirectedLoop_6.from = 0;
                compressUndirectedLoop_6.to = (vertexTable.numVertices());

                // Pointer jumping runs after every round, including the final unchanged one.
                Parallel.foreach(compressUndirectedLoop_6);
                checkCancellation(getOrigin());
            } while (changed);
            // -------------------------------------------------
            // step 4: assign unique ID for each component
            // -------------------------------------------------
            {
                // Roots are numbered in increasing index order, one ID per component.
                int bound = vertexTable.numVertices();
                GmVertexTableWithProperties n8Table = vertexTable;
                for (int t1 = 0; t1 < bound; t1++) {

                    if (wcc.get(t1) == t1) {
                        comp.set(t1, numComp);
                        numComp += 1;
                    }
                }
            }
            {
                // Runs after numbering because it reads the root IDs from comp.
                AssignIdUndirectedLoop assignIdUndirectedLoop_7 = new AssignIdUndirectedLoop(getRuntimeConfig(), getOrigin());

                assignIdUndirectedLoop_7.wcc = wcc;
                assignIdUndirectedLoop_7.compId = comp;
                assignIdUndirectedLoop_7.graph = graph;
                assignIdUndirectedLoop_7.graphWithProperties = G;
                assignIdUndirectedLoop_7.vertexTable = vertexTable;
                assignIdUndirectedLoop_7.edgeTable = edgeTable;
                assignIdUndirectedLoop_7.from = 0;
                assignIdUndirectedLoop_7.to = (vertexTable.numVertices());

                Parallel.foreach(assignIdUndirectedLoop_7);
            }
            // The count of roots, which equals the number of components.
            return numComp;
        } finally {
            // Runs on every exit path once the try block has been entered.
            cleanup();
        }
    }

    /**
     * Seeds the per-table pointer property for one vertex table. Each vertex stores a (table,
     * index) pair that refers to itself.
     */
    private final class InitHeterogeneousLoop extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        /**
         * The name under which every vertex table holds its own pointer property. It is looked up
         * on each table instead of passing property objects.
         */
        String wccName;
        GmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        /**
         * Labels of the current vertex table, set per table by the procedure.
         */
        GmSetProperty<String> labels;

        private InitHeterogeneousLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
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
        @LoopName("_foreach46")
        public void doSegment(int from, int to) throws InterruptedException {
            final NodeProperty CACHE_wcc = (NodeProperty) vertexTable.getPropertyByName(wccName);
            // The pointer property is looked up by name on the current table for each vertex and
            // set to this table and index t.
            for (int t = from; t < to; t++) { // _foreach46
                ((NodeProperty) vertexTable.getPropertyByName(wccName)).set(t, vertexTable, t);
            }
            Wcc.checkCancellation(getOrigin());
        }
    }

    // wcc[t] <- max of wcc over t and its in- and out-neighbors, across all edge tables
    private final class PropagateHeterogeneousLoop extends ThreadPool.ForEachInt {
        /**
         * Propagation round for one vertex table of a multi-table graph. Each vertex t compares
         * its pointer with those of neighbours in every edge table that ends or starts at this
         * vertex table; those neighbours may lie in other vertex tables.
         */
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        GmGraph graph;
        String wccName;
        /**
         * Shared across segments and, through the procedure, across vertex tables within one
         * round.
         */
        GmAtomicBoolean changed = new GmAtomicBoolean(false);
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmSetProperty<String> labels;

        private PropagateHeterogeneousLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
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
         * Pointers here are (table, index) pairs rather than plain indices, so Wcc.compare
         * supplies the ordering that the directed variant gets from comparing integers.
         */
        @Override
        @LoopName("_foreach47")
        public void doSegment(int from, int to) throws InterruptedException {
            {
                final NodeProperty CACHE_wcc = (NodeProperty) vertexTable.getPropertyByName(wccName);

                {
                    // Per-segment flag, published once with an atomic OR at the end of the
                    // segment.
                    boolean changedLocal = false;
                    changedLocal = false;
                    // For each vertex, the incoming edge tables are scanned first and then the
                    // outgoing ones, matching the in- and out-neighbour scan of the single-table
                    // variant.
                    for (int t = from; t < to; t++) { // _foreach47
                        {
                            for (GmEdgeTableWithProperties R_NBR_TTBL : (vertexTable).getEdgeTablesWhereDestination()) {
                                // r_begin is this edge table's reverse offset array. Its entries t
                                // and t + 1 bound the incoming edges of t.
                                final LongArray r_begin = R_NBR_TTBL.getRBegin();
                                final GmVertexTableWithProperties R_NBR_STBL = R_NBR_TTBL.getSourceTable();
                                R_NBR_STBL.getVertexLabels();
                                final GmVertexTableWithProperties R_NBR_STBL_TABLE = R_NBR_TTBL.getSourceTable();
                                final NodeProperty CACHE_R_NBR_wcc = (NodeProperty) R_NBR_STBL.getPropertyByName(wccName);
                                // The end offset is read once per edge table and vertex.
                                final long R_NBR_TCNT = r_begin.get(t + 1);
                                for (long nbrE = r_begin.get(t); nbrE < R_NBR_TCNT; nbrE++) {
                                    final long IDX = R_NBR_TTBL.eRev2Idx(nbrE);
                                    // s indexes a vertex of the edge table's source table, not of
                                    // the current table.
                                    final int s = R_NBR_TTBL.rNodeIdx(nbrE);
                                    // A negative result from compare plays the role of the
                                    // directed variant's less-than test between t's pointer and
                                    // s's pointer.
                                    if (Wcc.compare(graphWithProperties, (NodeProperty) vertexTable.getPropertyByName(wccName),
                                            t, (NodeProperty) R_NBR_STBL_TABLE.getPropertyByName(wccName), s) < 0) {
                                        final NodeProperty tmpProperty = ((NodeProperty) R_NBR_STBL_TABLE.getPropertyByName(wccName));
                                        // The neighbour's pointer is decoded into an index and the
                                        // vertex table it belongs to, and that pair is stored as
                                        // t's pointer. t thus adopts the neighbour's value, not
                                        // the neighbour itself.
                                        final long tmpEncodedIndex = tmpProperty.getEncodedTableAndIndex(s);
                                        final int tmpIndex = tmpProperty.getIndexFromEncodedIndex(tmpEncodedIndex);
                                        final GmVertexTableWithProperties tmpTable = (GmVertexTableWithProperties) tmpProperty
                                                .getTableWithPropertiesFromEncodedIndex(tmpEncodedIndex);
                                        ((NodeProperty) vertexTable.getPropertyByName(wccName)).set(t, tmpTable, tmpIndex);
                                        // Marks the segment as changed; the atomic OR at the end
                                        // publishes it.
                                        changedLocal = true;
                                    }
                                }
                            }

                            for (GmEdgeTableWithProperties NBR_TTBL : (vertexTable).getEdgeTablesWhereSource()) {
                                // begin is the forward offset array, so s below is an index into
                                // the edge table's destination table.
                                final LongArray begin = NBR_TTBL.getBegin();
                                final GmVertexTableWithProperties NBR_STBL = NBR_TTBL.getDestinationTable();
                                NBR_STBL.getVertexLabels();
                                final GmVertexTableWithProperties NBR_STBL_TABLE = NBR_TTBL.getDestinationTable();
                                final NodeProperty CACHE_NBR_wcc = (NodeProperty) NBR_STBL.getPropertyByName(wccName);
                                final long TCNT = begin.get(t + 1);
                                for (long e = begin.get(t); e < TCNT; e++) {
                                    final int s = NBR_TTBL.nodeIdx(e);
                                    // Same test and copy as the incoming scan, with the
                                    // destination table supplying the neighbour's pointer.
                                    if (Wcc.compare(graphWithProperties, (NodeProperty) vertexTable.getPropertyByName(wccName),
                                            t, (NodeProperty) NBR_STBL_TABLE.getPropertyByName(wccName), s) < 0) {
                                        final NodeProperty tmpProperty = ((NodeProperty) NBR_STBL_TABLE.getPropertyByName(wccName));
                                        final long tmpEncodedIndex = tmpProperty.getEncodedTableAndIndex(s);
                                        final int tmpIndex = tmpProperty.getIndexFromEncodedIndex(tmpEncodedIndex);
                                        final GmVertexTableWithProperties tmpTable = (GmVertexTableWithProperties) tmpProperty
                                                .getTableWithPropertiesFromEncodedIndex(tmpEncodedIndex);
                                        ((NodeProperty) vertexTable.getPropertyByName(wccName)).set(t, tmpTable, tmpIndex);
                                        changedLocal = true;
                                    }
                                }
                            }
                        }
                    }
                    // Sets the shared flag to true only if this segment updated some pointer.
                    changed.atomicOr((changedLocal));
                }
            }
            Wcc.checkCancellation(getOrigin());
        }
    }

    // pointer jumping: wcc[t] <- wcc[wcc[t]]
    private final class CompressHeterogeneousLoop extends ThreadPool.ForEachInt {
        /**
         * Pointer jumping for one vertex table of a multi-table graph, using decoded (table,
         * index) pairs.
         */
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        GmGraph graph;
        String wccName;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmSetProperty<String> labels;

        private CompressHeterogeneousLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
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
         * For each vertex t whose pointer does not refer to t itself, the pointer target (vW, w)
         * is decoded. If w's own pointer does not refer to w, t takes over w's pointer.
         */
        @Override
        @LoopName("_foreach50")
        public void doSegment(int from, int to) throws InterruptedException {
            {
                final NodeProperty CACHE_wcc = (NodeProperty) vertexTable.getPropertyByName(wccName);

                {
                    for (int t = from; t < to; t++) { // _foreach50
                        {
                            // compare against this table and index t yields zero when t's pointer
                            // refers to t, so roots are skipped.
                            if (Wcc.compare(graphWithProperties, (NodeProperty) vertexTable.getPropertyByName(wccName), t,
                                    this.vertexTable, t) != 0) {
                                {
                                    int w = -1;
                                    GmVertexTableWithProperties vW = null;
                                    {
                                        // Decodes t's pointer into the index w and its table vW.
                                        // vW may be a different vertex table from the one being
                                        // processed.
                                        final NodeProperty tmpProperty = ((NodeProperty) vertexTable.getPropertyByName(wccName));
                                        final long tmpEncodedIndex = tmpProperty.getEncodedTableAndIndex(t);
                                        w = tmpProperty.getIndexFromEncodedIndex(tmpEncodedIndex);
                                        vW = (GmVertexTableWithProperties) tmpProperty.getTableWithPropertiesFromEncodedIndex(tmpEncodedIndex);
                                    }
                                    // Reads w's pointer from vW's property, because w belongs to
                                    // vW.
                                    if (Wcc.compare(graphWithProperties, (NodeProperty) vW.getPropertyByName(wccName), w, vW,
                                            w) != 0) {
                                        {
                                            // w's pointer is decoded and stored again as t's
                                            // pointer, copying both the table and the index.
                                            final NodeProperty setProperty = ((NodeProperty) vW.getPropertyByName(wccName));
                                            final long setEncodedIndex = setProperty.getEncodedTableAndIndex(w);
                                            final int setIndex = setProperty.getIndexFromEncodedIndex(setEncodedIndex);
                                            final GmVertexTableWithProperties setTable = (GmVertexTableWithProperties) setProperty
                                                    .getTableWithPropertiesFromEncodedIndex(setEncodedIndex);
                                            ((NodeProperty) vertexTable.getPropertyByName(wccName)).set(t, setTable, setIndex);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            Wcc.checkCancellation(getOrigin());
        }
    }

    // every non-root vertex takes the component ID of its root
    private final class AssignIdHeterogeneousLoop extends ThreadPool.ForEachInt {
        /**
         * Copies each root's component ID to the non-root vertices of one vertex table. The root
         * may lie in another table.
         */
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        GmGraph graph;
        String wccName;
        /**
         * Name of the output property. Each vertex table is expected to hold a LongProperty under
         * this name.
         */
        String compIdName;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmSetProperty<String> labels;

        private AssignIdHeterogeneousLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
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
        @LoopName("_foreach52")
        public void doSegment(int from, int to) throws InterruptedException {
            {
                // The current table's output property is looked up once per segment and reused for
                // every write.
                final LongProperty CACHE_compId = (LongProperty) vertexTable.getPropertyByName(compIdName);
                final NodeProperty CACHE_wcc = (NodeProperty) vertexTable.getPropertyByName(wccName);

                {
                    for (int t = from; t < to; t++) { // _foreach52
                        {
                            // Roots, whose pointer refers to themselves, already hold their ID.
                            if (Wcc.compare(graphWithProperties, (NodeProperty) vertexTable.getPropertyByName(wccName), t,
                                    this.vertexTable, t) != 0) {
                                {
                                    int w = -1;
                                    GmVertexTableWithProperties vW = null;
                                    {
                                        // Decodes the root's index w and its table vW from t's
                                        // pointer.
                                        final NodeProperty tmpProperty = ((NodeProperty) vertexTable.getPropertyByName(wccName));
                                        final long tmpEncodedIndex = tmpProperty.getEncodedTableAndIndex(t);
                                        w = tmpProperty.getIndexFromEncodedIndex(tmpEncodedIndex);
                                        vW = (GmVertexTableWithProperties) tmpProperty.getTableWithPropertiesFromEncodedIndex(tmpEncodedIndex);
                                    }
                                    // The root's ID is read from vW's output property, which may
                                    // belong to a different table from the current one.
                                    CACHE_compId.set(t, ((LongProperty) vW.getPropertyByName(compIdName)).get(w));
                                }
                            }
                        }
                    }
                }
            }
            Wcc.checkCancellation(getOrigin());
        }
    }

    /**
     * Multi-table variant. It creates a pointer property on every vertex table, runs init,
     * propagation and compression table by table, numbers roots across all tables and returns the
     * total count. IDs are written into the property named compIdName on each vertex table.
     */
    @Procedure
    public long wccHeterogeneous0(GmGraphWithProperties G, @Node String compIdName) throws InterruptedException {
        GmGraph graph = G.getGraph();
        // Semi-sortedness is required here too. The check comes before the try block, so no
        // temporary property is created for a rejected graph.
        if (!graph.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
        }
        try {
            // -------------------------------------------------
            // step 0: allocate temporary data structures
            // -------------------------------------------------
            String wccName = "$_G_wcc$0";
            // Each vertex table gets its own property, sized to that table, under the same name.
            // Each one is registered with addResource.
            for (GmVertexTableWithProperties tbl : G.getVertexTables()) {
                NodeProperty tmpProperty = NodeProperty.createProperty((G), (tbl.numVertices()), getDataStructureFactory());
                tbl.addPropertyByName(wccName, tmpProperty);
                addResource(tmpProperty);
            }
            // numComp accumulates across all vertex tables, so IDs are unique across the whole
            // graph.
            long numComp = 0;
            boolean changed = (boolean) false;
            numComp = 0;
            // -------------------------------------------------
            // step 1: Each vertex is initialized as a component itself
            // -------------------------------------------------
            {
                // One loop object serves every table. Its fields are overwritten before each
                // Parallel.foreach, so the per-table runs happen one after another.
                InitHeterogeneousLoop initHeterogeneousLoop_8 = new InitHeterogeneousLoop(getRuntimeConfig(), getOrigin());

                // Every vertex table must be seeded before propagation, because propagation reads
                // neighbours in other tables.
                for (GmVertexTableWithProperties vertexTable : G.getVertexTables()) {
                    GmSetProperty<String> labels = (vertexTable).getVertexLabels();
                    {
                        initHeterogeneousLoop_8.vertexTable = vertexTable;
                        initHeterogeneousLoop_8.labels = labels;
                        initHeterogeneousLoop_8.from = 0;
                        initHeterogeneousLoop_8.to = (vertexTable.numVertices());

                        initHeterogeneousLoop_8.graph = graph;
                        initHeterogeneousLoop_8.graphWithProperties = G;
                        initHeterogeneousLoop_8.wccName = wccName;

                        Parallel.foreach(initHeterogeneousLoop_8);
                    }
                }
            }
            PropagateHeterogeneousLoop propagateHeterogeneousLoop_9 = new PropagateHeterogeneousLoop(getRuntimeConfig(), getOrigin());
            CompressHeterogeneousLoop compressHeterogeneousLoop_10 = new CompressHeterogeneousLoop(getRuntimeConfig(), getOrigin());
            // Each round runs propagation over all vertex tables, then compression over all
            // tables. It repeats until a full round over every table changes nothing.
            do {
                changed = false;
                // -------------------------------------------------
                // iteration type: foreach-node-in-node-prop-neighbors
                // -------------------------------------------------
                for (GmVertexTableWithProperties vertexTable : G.getVertexTables()) {
                    // Tables are processed one at a time within a round.
                    GmSetProperty<String> labels = (vertexTable).getVertexLabels();
                    {
                        propagateHeterogeneousLoop_9.vertexTable = vertexTable;
                        propagateHeterogeneousLoop_9.labels = labels;
                        propagateHeterogeneousLoop_9.from = 0;
                        propagateHeterogeneousLoop_9.to = (vertexTable.numVertices());

                        // The atomic flag is seeded with the value accumulated from earlier tables
                        // in this round, so after the last table it is true if any table changed.
                        // Example: table A changes and table B does not; the flag stays true after
                        // B.
                        propagateHeterogeneousLoop_9.changed.set(changed);
                        // properties
                        propagateHeterogeneousLoop_9.wccName = wccName;
                        // graph
                        propagateHeterogeneousLoop_9.graph = graph;
                        propagateHeterogeneousLoop_9.graphWithProperties = G;

                        Parallel.foreach(propagateHeterogeneousLoop_9);
                        // Keeps the accumulated result for the next table and for the loop
                        // condition.
                        changed = propagateHeterogeneousLoop_9.changed.get();
                    }
                }
                // -------------------------------------------------
                // iteration type: foreach-node-in-graph
                // -------------------------------------------------
                for (GmVertexTableWithProperties vertexTable : G.getVertexTables()) {
                    // Compression starts only after propagation has run on every table in this
                    // round.
                    GmSetProperty<String> labels = (vertexTable).getVertexLabels();
                    {
                        compressHeterogeneousLoop_10.vertexTable = vertexTable;
                        compressHeterogeneousLoop_10.labels = labels;
                        compressHeterogeneousLoop_10.from = 0;
                        compressHeterogeneousLoop_10.to = (vertexTable.numVertices());

                        // properties
                        compressHeterogeneousLoop_10.wccName = wccName;
                        // graph
                        compressHeterogeneousLoop_10.graph = graph;
                        compressHeterogeneousLoop_10.graphWithProperties = G;

                        Parallel.foreach(compressHeterogeneousLoop_10);
                    }
                }
                // Cancellation is checked once per full round.
                checkCancellation(getOrigin());
            } while (changed);
            // -------------------------------------------------
            // step 4: assign unique ID for each component
            // -------------------------------------------------
            for (GmVertexTableWithProperties n8Table : G.getVertexTables()) {
                // Roots are numbered table by table, in the order getVertexTables returns them,
                // and by index within each table. Example: two roots in the first table and one in
                // the second get IDs 0, 1 and 2.
                final LongProperty CACHE_comp = (LongProperty) n8Table.getPropertyByName(compIdName);
                final NodeProperty CACHE_wcc = (NodeProperty) n8Table.getPropertyByName(wccName);
                // The bound is read again from the table on each iteration.
                for (int t1 = 0; t1 < n8Table.numVertices(); t1++) {

                    // A zero result from compare against the vertex's own table and index marks t
                    // as a root.
                    if (compare(G, (NodeProperty) n8Table.getPropertyByName(wccName), t1, n8Table, t1) == 0) {
                        CACHE_comp.set(t1, numComp);
                        numComp += 1;
                    }
                }
            }
            {
                // Runs after all roots in all tables have IDs, because a member may read its
                // root's ID from another table.
                AssignIdHeterogeneousLoop assignIdHeterogeneousLoop_11 = new AssignIdHeterogeneousLoop(getRuntimeConfig(),
                        getOrigin());

                for (GmVertexTableWithProperties vertexTable : G.getVertexTables()) {
                    GmSetProperty<String> labels = (vertexTable).getVertexLabels();
                    {
                        assignIdHeterogeneousLoop_11.vertexTable = vertexTable;
                        assignIdHeterogeneousLoop_11.labels = labels;
                        assignIdHeterogeneousLoop_11.from = 0;
                        assignIdHeterogeneousLoop_11.to = (vertexTable.numVertices());

                        // properties
                        assignIdHeterogeneousLoop_11.compIdName = compIdName;
                        // Names are passed instead of property objects; the loop resolves them on
                        // each table.
                        assignIdHeterogeneousLoop_11.wccName = wccName;
                        assignIdHeterogeneousLoop_11.graph = graph;
                        assignIdHeterogeneousLoop_11.graphWithProperties = G;

                        // Each table's run uses the names set just above and that table's vertex
                        // range.
                        Parallel.foreach(assignIdHeterogeneousLoop_11);
                    }
                }
            }
            // Total number of roots over all vertex tables.
            return numComp;
        } finally {
            // Runs on every exit path once the try block has been entered, including cancellation.
            cleanup();
        }
    }

    /**
     * Reports which arguments of each procedure are outputs. For all four names, index 0 (the
     * graph) is an input and index 1 (the component-ID property name) is an output. Other indices
     * and unknown names throw IllegalArgumentException.
     */
    @Override
    public boolean isOutArg(String procedureName, int argIndex) {
        // A null name is rejected explicitly, before the switch is reached.
        if (procedureName == null) {
            throw new NullPointerException("procedureName must not be null");
        }
        switch (procedureName) {
            case "wcc":
                switch (argIndex) {
                    case 0:
                        return false;
                    case 1:
                        return true;
                    default:
                        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
                }
            case "wccDirected0":
                switch (argIndex) {
                    case 0:
                        return false;
                    case 1:
                        return true;
                    default:
                        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
                }
            case "wccUndirected0":
                switch (argIndex) {
                    case 0:
                        return false;
                    case 1:
                        return true;
                    default:
                        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
                }
            case "wccHeterogeneous0":
                switch (argIndex) {
                    case 0:
                        return false;
                    case 1:
                        return true;
                    default:
                        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
                }
            // Any procedure name other than the four listed is rejected.
            default:
                throw new IllegalArgumentException("unknown procedure name: " + procedureName);
        }
    }
}
