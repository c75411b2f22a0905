/*
 * Computes approximate PageRank by delta propagation. Every vertex starts with rank 1/N. In each
 * round, vertices whose last change was at least tol push their signed change, divided by their
 * out-degree, to their out-neighbours; each vertex then adds damp times what it received to its
 * rank. The public entry point picks one of three procedures by graph kind: undirected,
 * multi-table, or single-table directed. Each procedure computes inverse out-degrees, marks all
 * vertices active and seeds rank and deltas, then alternates a push pass and an update pass until
 * no vertex stays active or max_iter rounds have run. The passes are ThreadPool.ForEachInt bodies
 * whose fields the procedure fills before each Parallel.foreach call, and they share the pg_rank
 * property plus temporary vertex properties added to the graph.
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
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.scalar.GmAtomicBoolean;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * Relies on App for the data-structure factory, addResource, cleanup, getOrigin and
 * checkCancellation, which every procedure below uses to allocate its temporaries and to honour
 * cancellation.
 */
public final class Pagerank_approximate extends App {

    public Pagerank_approximate() {
        this(null);
    }

    public Pagerank_approximate(TaskContext origin) {
        super(origin);
    }

    /**
     * Chooses a variant by graph kind. The instanceof test comes first, so an undirected graph
     * takes the undirected path even if it would also report being multi-table. All three variants
     * take the same five arguments in the same order, and pg_rank names the existing vertex
     * property that receives the result.
     */
    @ProxyProcedure
    public void approximate_pagerank(GmGraphWithProperties g, double tol, double damp, int max_iter, @Node String pg_rank) throws InterruptedException {
        if (g.getGraph() instanceof UndirectedGmGraph) {
            approximate_pagerankUndirected0(g, tol, damp, max_iter, pg_rank);
        } else if (g.getGraph().isMultitable()) {
            approximate_pagerankHeterogeneous0(g, tol, damp, max_iter, pg_rank);
        } else {
            approximate_pagerankDirected0(g, tol, damp, max_iter, pg_rank);
        }
    }

    // parallel region id: _foreach22
    private final class InitInverseDegree extends ThreadPool.ForEachInt {
        /**
         * Configuration handed in at construction; kept alongside origin but not read by
         * doSegment.
         */
        private final RuntimeConfig runtimeConfig;

        /**
         * Task context of the running procedure, passed to checkCancellation after each segment so
         * a cancelled job stops between segments rather than mid-range.
         */
        private final TaskContext origin;

        /**
         * Target array with one slot per vertex of vertexTable, filled with the reciprocal of each
         * vertex's out-degree so the push pass can multiply instead of divide on every edge.
         */
        DoubleProperty inverseDegree;
        GmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties iterVertexTable;

        private InitInverseDegree(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return this.runtimeConfig;
        }

        private TaskContext getOrigin() {
            return this.origin;
        }

        /**
         * Handles the vertex indices in [from, to) and writes only those slots, so segments that
         * split the full range never write the same element.
         */
        @LoopName("_foreach22")
        public void doSegment(int from, int to) throws InterruptedException {
            for (int iter = from; iter < to; iter++)
            {
                // Example: an out-degree of 4 stores 0.25. An out-degree of 0 makes the double
                // division yield positive infinity rather than throwing; PushDelta reads this
                // value only inside its per-edge loop.
                inverseDegree.set(iter, 1.0 / ((int) vertexTable.outDegree(iter)));
            }
            // Cancellation is checked once per segment, after the whole range has been written.
            Pagerank_approximate.checkCancellation(getOrigin());
        }

    }

    // parallel region id: _foreach23
    private final class InitActive extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;

        private final TaskContext origin;

        /**
         * Per-vertex flag that tells PushDelta whether the vertex pushes its delta this round;
         * this pass sets every entry to true so all vertices push in the first round.
         */
        BooleanProperty active;
        GmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties activeVertexTable;

        private InitActive(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return this.runtimeConfig;
        }

        private TaskContext getOrigin() {
            return this.origin;
        }

        @LoopName("_foreach23")
        public void doSegment(int from, int to) throws InterruptedException {
            for (int vertex = from; vertex < to; vertex++)
            {
                // Setting every vertex true is what makes the first round a full PageRank step
                // over the whole graph.
                active.set(vertex, true);
            }
            Pagerank_approximate.checkCancellation(getOrigin());
        }

    }

    // parallel region id: _foreach24
    private final class InitRank extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;

        private final TaskContext origin;

        /**
         * Caller's result property, identified by pg_rank; it is overwritten with the initial
         * value here.
         */
        DoubleProperty rank;
        /**
         * Holds the sum of pushes a vertex receives during one round; PushDelta only adds to it,
         * so it must start at 0.
         */
        DoubleProperty newDelta;
        /**
         * Holds the change a vertex will push in the next round.
         */
        DoubleProperty myDelta;
        /**
         * The procedure sets this to 1/N before running the pass; the default of 0 is always
         * overwritten.
         */
        double initial_rank_value = 0;
        GmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties mergedVertexTable;

        private InitRank(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return this.runtimeConfig;
        }

        private TaskContext getOrigin() {
            return this.origin;
        }

        @LoopName("_foreach24")
        public void doSegment(int from, int to) throws InterruptedException {
            for (int vertex = from; vertex < to; vertex++)
            {
                // Seeding myDelta with the full starting rank makes the first push send each
                // vertex's whole rank, not a change, to its out-neighbours.
                myDelta.set(vertex, initial_rank_value);
                newDelta.set(vertex, 0.0);
                // Rank and myDelta start equal, so after round 0 the difference between new and
                // initial rank is a true change that later rounds can propagate.
                rank.set(vertex, initial_rank_value);
            }
            Pagerank_approximate.checkCancellation(getOrigin());
        }

    }

    // parallel region id: _foreach25
    private final class PushDelta extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;

        private final TaskContext origin;

        /**
         * Only vertices flagged here push; the flags come from InitActive for round 0 and from the
         * previous UpdateRank afterwards.
         */
        BooleanProperty active;
        DoubleProperty newDelta;
        DoubleProperty myDelta;
        DoubleProperty inverseDegree;
        GmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties n0VertexTable;

        private PushDelta(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return this.runtimeConfig;
        }

        private TaskContext getOrigin() {
            return this.origin;
        }

        /**
         * Reads myDelta, inverseDegree and active for the source vertices in [from, to) and adds
         * into newDelta for their destinations, which may lie in any segment.
         */
        @LoopName("_foreach25")
        public void doSegment(int from, int to) throws InterruptedException {
            for (int node = from; node < to; node++)
            {
                // Inactive vertices skip their edges entirely. This is where convergence saves
                // work: a vertex whose last change was below tol sends nothing.
                if (active.get(node))
                {
                    // Out-edges of node occupy [begin(node), begin(node + 1)) in the edge table,
                    // so begin at node + 1 is the exclusive end; for the last vertex this reads
                    // begin at numVertices.
                    long bound = edgeTable.begin(node + 1);
                    for (long nbrEdge = edgeTable.begin(node); nbrEdge < bound; nbrEdge += 1)
                    {
                        GmEdgeTableWithProperties nbrEdgeTable = edgeTable;
                        // k is the destination vertex index recorded for this edge.
                        int k = edgeTable.nodeIdx(nbrEdge);
                        nbrEdgeTable.getDestinationTable();
                        // Several sources can target the same k from parallel segments, so the add
                        // is atomic. Example: a myDelta of 0.25 and an out-degree of 2 (inverse
                        // 0.5) add 0.125 to each of the two destinations.
                        newDelta.atomicAdd(k, myDelta.get(node) * inverseDegree.get(node));
                    }
                }
            }
            Pagerank_approximate.checkCancellation(getOrigin());
        }

    }

    // parallel region id: _foreach27
    private final class UpdateRank extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;

        private final TaskContext origin;

        /**
         * Activity threshold, compared with the absolute value of each vertex's new delta.
         */
        double tol;
        BooleanProperty active;
        /**
         * Round number copied in by the procedure before every pass; 0 selects the first-round
         * formula.
         */
        int iteration = 0;
        DoubleProperty myDelta;
        double initial_rank_value = 0;
        double damp;
        DoubleProperty newDelta;
        DoubleProperty rank;
        /**
         * Shared across all segments of one pass. It ends true if any vertex in the pass stays
         * active, and the procedure resets it to false before each pass.
         */
        GmAtomicBoolean nodes_active = new GmAtomicBoolean(false);
        GmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties n1VertexTable;

        private UpdateRank(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return this.runtimeConfig;
        }

        private TaskContext getOrigin() {
            return this.origin;
        }

        @LoopName("_foreach27")
        public void doSegment(int from, int to) throws InterruptedException {
            // Segment-local flag, so the shared atomic is touched once per segment instead of once
            // per vertex.
            boolean nodes_active_prv = false;
            nodes_active_prv = false;
            for (int node = from; node < to; node++)
            {
                double new_page_rank = 0;
                double normalized_delta = 0.0;
                // First round: the rank is rebuilt as (1 - damp) times the initial value plus damp
                // times the pushed sum, and the delta is its difference from the initial value.
                // Example with 4 vertices (initial 0.25), damp 0.85 and newDelta 0.125: rank =
                // 0.0375 + 0.10625 = 0.14375, delta = -0.10625.
                if ((iteration == 0))
                {
                    new_page_rank = initial_rank_value * (1 - damp) + damp * newDelta.get(node);
                    normalized_delta = new_page_rank - initial_rank_value;
                }
                else
                {
                    // Later rounds: the received sum is already a change in neighbours' ranks, so
                    // damp times it is both added to the current rank and kept as this vertex's
                    // next delta. Example: newDelta -0.05 with damp 0.85 lowers the rank by
                    // 0.0425.
                    normalized_delta = damp * newDelta.get(node);
                    new_page_rank = rank.get(node) + damp * newDelta.get(node);
                }
                // Clearing newDelta readies it for the next push pass. This must come after both
                // reads above, and it relies on the procedure running this round's push pass to
                // completion first.
                newDelta.set(node, 0.0);
                // The signed value is stored so that a vertex whose rank fell pushes a negative
                // correction; only the local copy used for the tol test is made absolute.
                myDelta.set(node, normalized_delta);
                if (normalized_delta < 0)
                {
                    normalized_delta = (-1) * normalized_delta;
                }
                // A vertex stays active only when the absolute delta is at least tol. With tol
                // 0.001 the example delta of 0.10625 stays active. A vertex with two in-neighbours
                // of out-degree 2 among 4 vertices receives 0.25, gets rank 0.0375 + 0.2125 = 0.25
                // and delta 0, and becomes inactive.
                if (normalized_delta < tol)
                {
                    active.set(node, false);
                }
                else
                {
                    nodes_active_prv = true;
                    active.set(node, true);
                }
                rank.set(node, new_page_rank);
            }
            // The OR merge keeps a true from any segment; a segment with no active vertices leaves
            // the shared flag unchanged.
            nodes_active.atomicOr(nodes_active_prv);
            Pagerank_approximate.checkCancellation(getOrigin());
        }

    }

    // begin function approximate_pagerankDirected0
    @Procedure
    public void approximate_pagerankDirected0(GmGraphWithProperties g, double tol, double damp, int max_iter, @Node String pg_rank) throws InterruptedException {
        // Single-table path, working on the graph's main vertex and edge tables; every pass below
        // spans all of the main table's vertices in one Parallel.foreach.
        GmGraph graph = g.getGraph();

        GmVertexTableWithProperties vertexTable = g.getMainVertexTable();
        GmEdgeTableWithProperties edgeTable = g.getMainEdgeTable();

        // This check runs before the try, so a rejected graph has had nothing allocated and
        // cleanup is not called.
        if (!(graph.isSemiSorted()))
        {
            throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
        }

        try {
            // The named property must already exist. The cast throws ClassCastException if it is
            // not a DoubleProperty, and a size other than one slot per vertex throws below; both
            // throw inside the try, so cleanup still runs.
            DoubleProperty rank = (DoubleProperty) g.getVertexPropertyByName(pg_rank);
            if (rank.size() != graph.numVertices()) {
                throw new IllegalArgumentException(rank + " is not a valid " + "node" + " property for " + graph);
            }

            // Temporaries are added to g under $-prefixed names whose numeric suffixes differ
            // between the three variants, so one variant's names never equal another's.
            String inverseDegreeName = "$GInverseDegree$" + 3;
            // Each temporary is sized to the main vertex table, and it is registered with
            // addResource right after being added to g, before any pass uses it.
            DoubleProperty inverseDegree = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(vertexTable.numVertices()));
            g.addVertexPropertyByName(inverseDegreeName, inverseDegree);
            addResource(inverseDegree);

            // Pass objects take their inputs through fields rather than parameters; every field a
            // pass reads must be assigned before Parallel.foreach is called.
            InitInverseDegree initInverseDegree = new InitInverseDegree(getRuntimeConfig(), getOrigin());
            initInverseDegree.graph = graph;
            initInverseDegree.graphWithProperties = g;
            initInverseDegree.vertexTable = vertexTable;
            initInverseDegree.edgeTable = edgeTable;
            initInverseDegree.inverseDegree = inverseDegree;
            initInverseDegree.from = 0;
            // Spanning 0 to numVertices makes one call cover every vertex.
            initInverseDegree.to = vertexTable.numVertices();
            Parallel.foreach(initInverseDegree);

            // Active flags, pushed deltas and received sums live in three separate vertex
            // properties, because each round reads the previous round's values while writing new
            // ones.
            String activeName = "$_G_active$" + 2;
            BooleanProperty active = new BooleanProperty(getDataStructureFactory().allocateBooleanArray(vertexTable.numVertices()));
            g.addVertexPropertyByName(activeName, active);
            addResource(active);

            String myDeltaName = "$_G_my_delta$" + 2;
            DoubleProperty myDelta = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(vertexTable.numVertices()));
            g.addVertexPropertyByName(myDeltaName, myDelta);
            addResource(myDelta);

            String newDeltaName = "$_G_new_delta$" + 2;
            DoubleProperty newDelta = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(vertexTable.numVertices()));
            g.addVertexPropertyByName(newDeltaName, newDelta);
            addResource(newDelta);

            double initial_rank_value = 0.0;
            boolean nodes_active = false;
            int iteration = 0;
            iteration = 0;
            // Starting nodes_active at true guarantees the loop runs when max_iter is positive.
            // With max_iter of 0 or less no round runs, and rank keeps the 1/N seed written by
            // InitRank.
            nodes_active = true;
            InitActive initActive = new InitActive(getRuntimeConfig(), getOrigin());
            initActive.graph = graph;
            initActive.graphWithProperties = g;
            initActive.vertexTable = vertexTable;
            initActive.edgeTable = edgeTable;
            initActive.active = active;
            initActive.from = 0;
            initActive.to = vertexTable.numVertices();
            Parallel.foreach(initActive);
            // Each vertex starts at 1/N, so 4 vertices give 0.25 each. The value is computed here
            // because InitRank, which runs next, needs it.
            initial_rank_value = 1.0 / vertexTable.numVertices();
            InitRank initRank = new InitRank(getRuntimeConfig(), getOrigin());
            initRank.graph = graph;
            initRank.graphWithProperties = g;
            initRank.vertexTable = vertexTable;
            initRank.edgeTable = edgeTable;
            initRank.initial_rank_value = initial_rank_value;
            initRank.myDelta = myDelta;
            initRank.newDelta = newDelta;
            initRank.rank = rank;
            initRank.from = 0;
            initRank.to = vertexTable.numVertices();
            Parallel.foreach(initRank);

            // The push and update pass objects are built once and refilled every round; across
            // rounds only iteration and the reset nodes_active flag change.
            PushDelta pushDelta = new PushDelta(getRuntimeConfig(), getOrigin());

            UpdateRank updateRank = new UpdateRank(getRuntimeConfig(), getOrigin());
        // Ends when a round leaves no vertex active or max_iter rounds have run; a round where
        // some vertex changes by at least tol always triggers another.
        while ((nodes_active && (iteration < max_iter))) {
            // The local flag is cleared here and copied into updateRank's shared flag below. That
            // reset is what lets a round with no active vertex stop the loop; without it a true
            // from an earlier round would persist.
            nodes_active = false;
            pushDelta.graph = graph;
            pushDelta.graphWithProperties = g;
            pushDelta.vertexTable = vertexTable;
            pushDelta.edgeTable = edgeTable;
            pushDelta.inverseDegree = inverseDegree;
            pushDelta.myDelta = myDelta;
            pushDelta.newDelta = newDelta;
            pushDelta.active = active;
            pushDelta.from = 0;
            pushDelta.to = vertexTable.numVertices();
            // The push pass runs to completion before the update pass, which both reads and clears
            // newDelta.
            Parallel.foreach(pushDelta);
            updateRank.graph = graph;
            updateRank.graphWithProperties = g;
            updateRank.vertexTable = vertexTable;
            updateRank.edgeTable = edgeTable;
            // Copies the just-cleared local flag into the shared atomic, resetting the OR
            // accumulator for this pass.
            updateRank.nodes_active.set(nodes_active);
            updateRank.rank = rank;
            updateRank.newDelta = newDelta;
            updateRank.damp = damp;
            updateRank.initial_rank_value = initial_rank_value;
            // Passing the round number lets UpdateRank use the first-round formula only when it is
            // 0.
            updateRank.iteration = iteration;
            updateRank.myDelta = myDelta;
            updateRank.active = active;
            updateRank.tol = tol;
            updateRank.from = 0;
            updateRank.to = vertexTable.numVertices();
            Parallel.foreach(updateRank);
            // The merged flag from all segments decides whether another round runs.
            nodes_active = updateRank.nodes_active.get();
            // The counter advances after the update, so round 0 is the first executed round and
            // max_iter caps the total number of rounds.
            iteration++;
            // Cancellation is checked between rounds as well as at the end of every segment.
            checkCancellation(getOrigin());
        }

        } finally {
            // Runs whether the loop ends normally or any call in the try throws, including the
            // rank validation and cancellation checks.
            cleanup();
        }
    }
    // end function approximate_pagerankDirected0

    // parallel region id: _foreach28
    private final class InitInverseDegreeUndirected extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;

        private final TaskContext origin;

        DoubleProperty inverseDegree;
        /**
         * Typed as UndirectedGmGraph to match the undirected procedure; doSegment reads only
         * vertexTable.
         */
        UndirectedGmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties iterVertexTable;

        private InitInverseDegreeUndirected(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return this.runtimeConfig;
        }

        private TaskContext getOrigin() {
            return this.origin;
        }

        @LoopName("_foreach28")
        public void doSegment(int from, int to) throws InterruptedException {
            for (int iter = from; iter < to; iter++)
            {
                // Same reciprocal as the directed pass, taken from the main vertex table's
                // outDegree; with an out-degree of 0 it is positive infinity, read only inside the
                // push pass's edge loop.
                inverseDegree.set(iter, 1.0 / ((int) vertexTable.outDegree(iter)));
            }
            Pagerank_approximate.checkCancellation(getOrigin());
        }

    }

    // parallel region id: _foreach29
    private final class InitActiveUndirected extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;

        private final TaskContext origin;

        BooleanProperty active;
        UndirectedGmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties activeVertexTable;

        private InitActiveUndirected(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return this.runtimeConfig;
        }

        private TaskContext getOrigin() {
            return this.origin;
        }

        @LoopName("_foreach29")
        public void doSegment(int from, int to) throws InterruptedException {
            for (int vertex = from; vertex < to; vertex++)
            {
                active.set(vertex, true);
            }
            Pagerank_approximate.checkCancellation(getOrigin());
        }

    }

    // parallel region id: _foreach30
    private final class InitRankUndirected extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;

        private final TaskContext origin;

        DoubleProperty rank;
        DoubleProperty newDelta;
        DoubleProperty myDelta;
        double initial_rank_value = 0;
        UndirectedGmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties mergedVertexTable;

        private InitRankUndirected(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return this.runtimeConfig;
        }

        private TaskContext getOrigin() {
            return this.origin;
        }

        @LoopName("_foreach30")
        public void doSegment(int from, int to) throws InterruptedException {
            for (int vertex = from; vertex < to; vertex++)
            {
                myDelta.set(vertex, initial_rank_value);
                newDelta.set(vertex, 0.0);
                rank.set(vertex, initial_rank_value);
            }
            Pagerank_approximate.checkCancellation(getOrigin());
        }

    }

    // parallel region id: _foreach31
    private final class PushDeltaUndirected extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;

        private final TaskContext origin;

        BooleanProperty active;
        DoubleProperty newDelta;
        DoubleProperty myDelta;
        DoubleProperty inverseDegree;
        UndirectedGmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties n0VertexTable;

        private PushDeltaUndirected(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return this.runtimeConfig;
        }

        private TaskContext getOrigin() {
            return this.origin;
        }

        @LoopName("_foreach31")
        public void doSegment(int from, int to) throws InterruptedException {
            for (int node = from; node < to; node++)
            {
                // As in the directed push, only vertices whose last change reached tol send
                // anything.
                if (active.get(node))
                {
                    long bound = edgeTable.begin(node + 1);
                    // Walks the main edge table's range for node, [begin(node), begin(node + 1)),
                    // exactly as the directed push does.
                    for (long nbrEdge = edgeTable.begin(node); nbrEdge < bound; nbrEdge += 1)
                    {
                        GmEdgeTableWithProperties nbrEdgeTable = edgeTable;
                        int k = edgeTable.nodeIdx(nbrEdge);
                        nbrEdgeTable.getDestinationTable();
                        // Atomic, because vertices in different segments can add to the same k at
                        // once.
                        newDelta.atomicAdd(k, myDelta.get(node) * inverseDegree.get(node));
                    }
                }
            }
            Pagerank_approximate.checkCancellation(getOrigin());
        }

    }

    // parallel region id: _foreach33
    private final class UpdateRankUndirected extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;

        private final TaskContext origin;

        double tol;
        BooleanProperty active;
        int iteration = 0;
        DoubleProperty myDelta;
        double initial_rank_value = 0;
        double damp;
        DoubleProperty newDelta;
        DoubleProperty rank;
        GmAtomicBoolean nodes_active = new GmAtomicBoolean(false);
        UndirectedGmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties n1VertexTable;

        private UpdateRankUndirected(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return this.runtimeConfig;
        }

        private TaskContext getOrigin() {
            return this.origin;
        }

        @LoopName("_foreach33")
        public void doSegment(int from, int to) throws InterruptedException {
            boolean nodes_active_prv = false;
            nodes_active_prv = false;
            for (int node = from; node < to; node++)
            {
                double new_page_rank = 0;
                double normalized_delta = 0.0;
                // Identical update rule to the directed pass: a fresh rank from the seed in round
                // 0, then damp times the received sum added as an increment.
                if ((iteration == 0))
                {
                    new_page_rank = initial_rank_value * (1 - damp) + damp * newDelta.get(node);
                    normalized_delta = new_page_rank - initial_rank_value;
                }
                else
                {
                    normalized_delta = damp * newDelta.get(node);
                    new_page_rank = rank.get(node) + damp * newDelta.get(node);
                }
                newDelta.set(node, 0.0);
                myDelta.set(node, normalized_delta);
                if (normalized_delta < 0)
                {
                    normalized_delta = (-1) * normalized_delta;
                }
                if (normalized_delta < tol)
                {
                    active.set(node, false);
                }
                else
                {
                    nodes_active_prv = true;
                    active.set(node, true);
                }
                rank.set(node, new_page_rank);
            }
            // Merges this segment's result into the shared flag with a single atomic OR.
            nodes_active.atomicOr(nodes_active_prv);
            Pagerank_approximate.checkCancellation(getOrigin());
        }

    }

    // begin function approximate_pagerankUndirected0
    @Procedure
    public void approximate_pagerankUndirected0(GmGraphWithProperties g, double tol, double damp, int max_iter, @Node String pg_rank) throws InterruptedException {
        // The cast relies on the instanceof check in approximate_pagerank; calling this method
        // directly with another graph type throws ClassCastException.
        UndirectedGmGraph graph = (UndirectedGmGraph) g.getGraph();

        GmVertexTableWithProperties vertexTable = g.getMainVertexTable();
        GmEdgeTableWithProperties edgeTable = g.getMainEdgeTable();

        if (!(graph.isSemiSorted()))
        {
            throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
        }

        try {
            DoubleProperty rank = (DoubleProperty) g.getVertexPropertyByName(pg_rank);
            if (rank.size() != graph.numVertices()) {
                throw new IllegalArgumentException(rank + " is not a valid " + "node" + " property for " + graph);
            }

            // Same sequence as the directed procedure, with its own temporary-name suffixes so the
            // two variants' names never coincide.
            String inverseDegreeName = "$GInverseDegree$" + 2;
            DoubleProperty inverseDegree = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(vertexTable.numVertices()));
            g.addVertexPropertyByName(inverseDegreeName, inverseDegree);
            addResource(inverseDegree);

            // Inverse degrees come from the main vertex table, as in the directed path.
            InitInverseDegreeUndirected initInverseDegree = new InitInverseDegreeUndirected(getRuntimeConfig(), getOrigin());
            initInverseDegree.graph = graph;
            initInverseDegree.graphWithProperties = g;
            initInverseDegree.vertexTable = vertexTable;
            initInverseDegree.edgeTable = edgeTable;
            initInverseDegree.inverseDegree = inverseDegree;
            initInverseDegree.from = 0;
            initInverseDegree.to = vertexTable.numVertices();
            Parallel.foreach(initInverseDegree);

            String activeName = "$_G_active$" + 1;
            BooleanProperty active = new BooleanProperty(getDataStructureFactory().allocateBooleanArray(vertexTable.numVertices()));
            g.addVertexPropertyByName(activeName, active);
            addResource(active);

            String myDeltaName = "$_G_my_delta$" + 1;
            DoubleProperty myDelta = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(vertexTable.numVertices()));
            g.addVertexPropertyByName(myDeltaName, myDelta);
            addResource(myDelta);

            String newDeltaName = "$_G_new_delta$" + 1;
            DoubleProperty newDelta = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(vertexTable.numVertices()));
            g.addVertexPropertyByName(newDeltaName, newDelta);
            addResource(newDelta);

            double initial_rank_value = 0.0;
            boolean nodes_active = false;
            int iteration = 0;
            iteration = 0;
            // As in the directed path, the loop runs at least once when max_iter is positive.
            nodes_active = true;
            InitActiveUndirected initActive = new InitActiveUndirected(getRuntimeConfig(), getOrigin());
            initActive.graph = graph;
            initActive.graphWithProperties = g;
            initActive.vertexTable = vertexTable;
            initActive.edgeTable = edgeTable;
            initActive.active = active;
            initActive.from = 0;
            initActive.to = vertexTable.numVertices();
            Parallel.foreach(initActive);
            // Seed of 1/N over the main vertex table, so 5 vertices start at 0.2 each.
            initial_rank_value = 1.0 / vertexTable.numVertices();
            InitRankUndirected initRank = new InitRankUndirected(getRuntimeConfig(), getOrigin());
            initRank.graph = graph;
            initRank.graphWithProperties = g;
            initRank.vertexTable = vertexTable;
            initRank.edgeTable = edgeTable;
            initRank.initial_rank_value = initial_rank_value;
            initRank.myDelta = myDelta;
            initRank.newDelta = newDelta;
            initRank.rank = rank;
            initRank.from = 0;
            initRank.to = vertexTable.numVertices();
            Parallel.foreach(initRank);

            PushDeltaUndirected pushDelta = new PushDeltaUndirected(getRuntimeConfig(), getOrigin());

            UpdateRankUndirected updateRank = new UpdateRankUndirected(getRuntimeConfig(), getOrigin());
        // Same stopping rule: no active vertex after a round, or max_iter rounds.
        while ((nodes_active && (iteration < max_iter))) {
            nodes_active = false;
            pushDelta.graph = graph;
            pushDelta.graphWithProperties = g;
            pushDelta.vertexTable = vertexTable;
            pushDelta.edgeTable = edgeTable;
            pushDelta.inverseDegree = inverseDegree;
            pushDelta.myDelta = myDelta;
            pushDelta.newDelta = newDelta;
            pushDelta.active = active;
            pushDelta.from = 0;
            pushDelta.to = vertexTable.numVertices();
            Parallel.foreach(pushDelta);
            updateRank.graph = graph;
            updateRank.graphWithProperties = g;
            updateRank.vertexTable = vertexTable;
            updateRank.edgeTable = edgeTable;
            // Resets the shared OR flag to false before each update pass.
            updateRank.nodes_active.set(nodes_active);
            updateRank.rank = rank;
            updateRank.newDelta = newDelta;
            updateRank.damp = damp;
            updateRank.initial_rank_value = initial_rank_value;
            updateRank.iteration = iteration;
            updateRank.myDelta = myDelta;
            updateRank.active = active;
            updateRank.tol = tol;
            updateRank.from = 0;
            updateRank.to = vertexTable.numVertices();
            Parallel.foreach(updateRank);
            // The loop continues only if some segment of this pass kept a vertex active.
            nodes_active = updateRank.nodes_active.get();
            iteration++;
            checkCancellation(getOrigin());
        }

        } finally {
            cleanup();
        }
    }
    // end function approximate_pagerankUndirected0

    // parallel region id: _foreach34
    private final class InitInverseDegreeHetero extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;

        private final TaskContext origin;

        /**
         * Name under which each vertex table holds its own inverse-degree array; the pass resolves
         * it against whichever table it is given.
         */
        String inverseDegreeName;
        GmGraph graph;
        GmGraphWithProperties graphWithProperties;
        /**
         * Vertex table for the current call; the procedure reassigns it and reruns this pass once
         * per table.
         */
        GmVertexTableWithProperties table;
        GmSetProperty<String> labels;

        private InitInverseDegreeHetero(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return this.runtimeConfig;
        }

        private TaskContext getOrigin() {
            return this.origin;
        }

        @LoopName("_foreach34")
        public void doSegment(int from, int to) throws InterruptedException {
            // Properties are resolved by name against the current table, so one pass object serves
            // every table. Indices run over that table's own vertices, and the reciprocal uses
            // that table's outDegree.
            DoubleProperty inverseDegree = (DoubleProperty) table.getPropertyByName(inverseDegreeName);
            for (int iter = from; iter < to; iter++)
            {
                ((DoubleProperty) table.getPropertyByName(inverseDegreeName)).set(iter, 1.0 / ((int) table.outDegree(iter)));
            }
            Pagerank_approximate.checkCancellation(getOrigin());
        }

    }

    // parallel region id: _foreach35
    private final class InitActiveHetero extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;

        private final TaskContext origin;

        /**
         * Resolved against the current table at the start of each segment.
         */
        String activeName;
        GmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties table;
        GmSetProperty<String> labels;

        private InitActiveHetero(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return this.runtimeConfig;
        }

        private TaskContext getOrigin() {
            return this.origin;
        }

        @LoopName("_foreach35")
        public void doSegment(int from, int to) throws InterruptedException {
            // Looked up once per segment, then flagged true for every vertex in the range.
            BooleanProperty active = (BooleanProperty) table.getPropertyByName(activeName);
            for (int vertex = from; vertex < to; vertex++)
            {
                active.set(vertex, true);
            }
            Pagerank_approximate.checkCancellation(getOrigin());
        }

    }

    // parallel region id: _foreach36
    private final class InitRankHetero extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;

        private final TaskContext origin;

        /**
         * Set to pg_rank, so every vertex table must carry a DoubleProperty under the caller's
         * rank name.
         */
        String rankName;
        String newDeltaName;
        String myDeltaName;
        double initial_rank_value = 0;
        GmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties table;
        GmSetProperty<String> labels;

        private InitRankHetero(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return this.runtimeConfig;
        }

        private TaskContext getOrigin() {
            return this.origin;
        }

        @LoopName("_foreach36")
        public void doSegment(int from, int to) throws InterruptedException {
            // All three arrays belong to the current table; a vertex's seed is the same graph-wide
            // 1/N whatever table it is in.
            DoubleProperty myDelta = (DoubleProperty) table.getPropertyByName(myDeltaName);
            DoubleProperty newDelta = (DoubleProperty) table.getPropertyByName(newDeltaName);
            DoubleProperty rank = (DoubleProperty) table.getPropertyByName(rankName);
            for (int vertex = from; vertex < to; vertex++)
            {
                myDelta.set(vertex, initial_rank_value);
                newDelta.set(vertex, 0.0);
                rank.set(vertex, initial_rank_value);
            }
            Pagerank_approximate.checkCancellation(getOrigin());
        }

    }

    // parallel region id: _foreach37
    private final class PushDeltaHetero extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;

        private final TaskContext origin;

        /**
         * Names of the per-table temporaries, resolved both on the source table n0Table and on
         * each destination table.
         */
        String activeName;
        String newDeltaName;
        String myDeltaName;
        String inverseDegreeName;
        GmGraph graph;
        GmGraphWithProperties graphWithProperties;
        /**
         * Vertex table whose vertices push during this call; the procedure runs the pass once for
         * each table.
         */
        GmVertexTableWithProperties n0Table;
        GmSetProperty<String> n0Labels;

        private PushDeltaHetero(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return this.runtimeConfig;
        }

        private TaskContext getOrigin() {
            return this.origin;
        }

        @LoopName("_foreach37")
        public void doSegment(int from, int to) throws InterruptedException {
            // Source-side arrays come from n0Table: the pushed value is this table's myDelta times
            // its inverseDegree.
            DoubleProperty inverseDegree = (DoubleProperty) n0Table.getPropertyByName(inverseDegreeName);
            DoubleProperty myDelta = (DoubleProperty) n0Table.getPropertyByName(myDeltaName);
            DoubleProperty newDelta = (DoubleProperty) n0Table.getPropertyByName(newDeltaName);
            BooleanProperty active = (BooleanProperty) n0Table.getPropertyByName(activeName);
            for (int node = from; node < to; node++)
            {
                // Inactive vertices skip every edge table.
                if (active.get(node))
                {
                    // A vertex's out-edges may be spread over several edge tables, each with
                    // n0Table as source; each one is walked separately.
                    for (GmEdgeTableWithProperties nbrEdgeTable : n0Table.getEdgeTablesWhereSource())
                    {
                        // Each edge table has its own begin array indexed by source vertex in
                        // n0Table, giving that vertex's edge range within this table.
                        LongArray kBegin = nbrEdgeTable.getBegin();
                        GmVertexTableWithProperties kTable = nbrEdgeTable.getDestinationTable();
                        kTable.getVertexLabels();
                        nbrEdgeTable.getDestinationTable();
                        DoubleProperty kInverseDegree = (DoubleProperty) kTable.getPropertyByName(inverseDegreeName);
                        DoubleProperty kMyDelta = (DoubleProperty) kTable.getPropertyByName(myDeltaName);
                        // Pushes land in the destination table's newDelta, indexed by k within
                        // that table, while the pushed value uses the source's arrays.
                        DoubleProperty kNewDelta = (DoubleProperty) kTable.getPropertyByName(newDeltaName);
                        // Exclusive end of node's edge range in this edge table, from the entry
                        // for node + 1.
                        long bound = kBegin.get(node + 1);
                        for (long nbrEdge = kBegin.get(node); nbrEdge < bound; nbrEdge += 1)
                        {
                            // k indexes the destination table's vertices, not n0Table's.
                            int k = nbrEdgeTable.nodeIdx(nbrEdge);
                            // Atomic, because vertices of n0Table in parallel segments can target
                            // the same destination slot.
                            kNewDelta.atomicAdd(k, myDelta.get(node) * inverseDegree.get(node));
                        }
                    }
                }
            }
            Pagerank_approximate.checkCancellation(getOrigin());
        }

    }

    // parallel region id: _foreach39
    private final class UpdateRankHetero extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;

        private final TaskContext origin;

        /**
         * Same tol rule as the single-table passes, applied to one vertex table per call.
         */
        double tol;
        String activeName;
        int iteration = 0;
        String myDeltaName;
        double initial_rank_value = 0;
        double damp;
        String newDeltaName;
        String rankName;
        GmAtomicBoolean nodes_active = new GmAtomicBoolean(false);
        GmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties n1Table;
        GmSetProperty<String> n1Labels;

        private UpdateRankHetero(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return this.runtimeConfig;
        }

        private TaskContext getOrigin() {
            return this.origin;
        }

        @LoopName("_foreach39")
        public void doSegment(int from, int to) throws InterruptedException {
            // Every property is resolved against n1Table, so rank, deltas and flags are read and
            // written per table.
            DoubleProperty rank = (DoubleProperty) n1Table.getPropertyByName(rankName);
            DoubleProperty newDelta = (DoubleProperty) n1Table.getPropertyByName(newDeltaName);
            DoubleProperty myDelta = (DoubleProperty) n1Table.getPropertyByName(myDeltaName);
            BooleanProperty active = (BooleanProperty) n1Table.getPropertyByName(activeName);
            boolean nodes_active_prv = false;
            nodes_active_prv = false;
            for (int node = from; node < to; node++)
            {
                double new_page_rank = 0;
                double normalized_delta = 0.0;
                if ((iteration == 0))
                {
                    // Round 0 uses the graph-wide seed: with 4 vertices in total and damp 0.85, a
                    // received sum of 0.125 gives 0.0375 + 0.10625 = 0.14375.
                    new_page_rank = initial_rank_value * (1 - damp) + damp * newDelta.get(node);
                    normalized_delta = new_page_rank - initial_rank_value;
                }
                else
                {
                    // Later rounds add damp times the received sum; that increment is also the
                    // next push value.
                    normalized_delta = damp * newDelta.get(node);
                    new_page_rank = rank.get(node) + damp * newDelta.get(node);
                }
                newDelta.set(node, 0.0);
                myDelta.set(node, normalized_delta);
                if (normalized_delta < 0)
                {
                    normalized_delta = (-1) * normalized_delta;
                }
                // A vertex in any table stays active only when its absolute delta is at least tol.
                if (normalized_delta < tol)
                {
                    active.set(node, false);
                }
                else
                {
                    nodes_active_prv = true;
                    active.set(node, true);
                }
                rank.set(node, new_page_rank);
            }
            // Adds this segment's result to the flag that the procedure carries across tables.
            nodes_active.atomicOr(nodes_active_prv);
            Pagerank_approximate.checkCancellation(getOrigin());
        }

    }

    // begin function approximate_pagerankHeterogeneous0
    @Procedure
    public void approximate_pagerankHeterogeneous0(GmGraphWithProperties g, double tol, double damp, int max_iter, @Node String pg_rank) throws InterruptedException {
        // Multi-table path. Every pass runs once per vertex table, and each temporary is added to
        // every table under one shared name so the passes can fetch it by name from any table.
        GmGraph graph = g.getGraph();

        // Checked before the try, so nothing has been allocated when it throws.
        if (!(graph.isSemiSorted()))
        {
            throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
        }

        try {
            // One name per temporary, reused in every vertex table.
            String inverseDegreeName = "$GInverseDegree$" + 1;
            for (GmVertexTableWithProperties table : g.getVertexTables())
            {
                // Each table's array is sized to that table's own vertex count, because passes
                // index it with the table-local vertex index.
                DoubleProperty partialInverseDegree = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(table.numVertices()));
                table.addPropertyByName(inverseDegreeName, partialInverseDegree);
                addResource(partialInverseDegree);
            }

            // One pass object is reused for all tables; its table, labels and range are reassigned
            // before each Parallel.foreach.
            InitInverseDegreeHetero initInverseDegree = new InitInverseDegreeHetero(getRuntimeConfig(), getOrigin());

            // Inverse degrees for all tables are written before any push, since a push reads the
            // source table's array.
            for (GmVertexTableWithProperties table : g.getVertexTables())
            {
                GmSetProperty<String> labels = table.getVertexLabels();
                initInverseDegree.table = table;
                initInverseDegree.labels = labels;
                initInverseDegree.from = 0;
                initInverseDegree.to = table.numVertices();
                initInverseDegree.graph = graph;
                initInverseDegree.graphWithProperties = g;
                initInverseDegree.inverseDegreeName = inverseDegreeName;
                Parallel.foreach(initInverseDegree);
            }
            // Active, my-delta and new-delta arrays are all added to every table before any pass
            // reads them, because PushDeltaHetero looks up newDelta in destination tables.
            String activeName = "$_G_active$" + 0;
            for (GmVertexTableWithProperties table : g.getVertexTables())
            {
                BooleanProperty partialActive = new BooleanProperty(getDataStructureFactory().allocateBooleanArray(table.numVertices()));
                table.addPropertyByName(activeName, partialActive);
                addResource(partialActive);
            }
            String myDeltaName = "$_G_my_delta$" + 0;
            for (GmVertexTableWithProperties table : g.getVertexTables())
            {
                DoubleProperty partialMyDelta = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(table.numVertices()));
                table.addPropertyByName(myDeltaName, partialMyDelta);
                addResource(partialMyDelta);
            }
            String newDeltaName = "$_G_new_delta$" + 0;
            for (GmVertexTableWithProperties table : g.getVertexTables())
            {
                DoubleProperty partialNewDelta = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(table.numVertices()));
                table.addPropertyByName(newDeltaName, partialNewDelta);
                addResource(partialNewDelta);
            }

            double initial_rank_value = 0.0;
            boolean nodes_active = false;
            int iteration = 0;
            iteration = 0;
            // As in the single-table paths, this forces at least one round when max_iter is
            // positive.
            nodes_active = true;
            InitActiveHetero initActive = new InitActiveHetero(getRuntimeConfig(), getOrigin());

            for (GmVertexTableWithProperties table : g.getVertexTables())
            {
                GmSetProperty<String> labels = table.getVertexLabels();
                initActive.table = table;
                initActive.labels = labels;
                initActive.from = 0;
                initActive.to = table.numVertices();
                initActive.graph = graph;
                initActive.graphWithProperties = g;
                initActive.activeName = activeName;
                Parallel.foreach(initActive);
            }

            // Uses the graph-wide vertex count, not one table's. With tables of 3 and 1 vertices
            // every vertex starts at 0.25, and the seeds sum to 1.
            initial_rank_value = 1.0 / graph.numVertices();
            InitRankHetero initRank = new InitRankHetero(getRuntimeConfig(), getOrigin());

            // Seeds rank, myDelta and newDelta table by table; all tables are seeded before the
            // first push.
            for (GmVertexTableWithProperties table : g.getVertexTables())
            {
                GmSetProperty<String> labels = table.getVertexLabels();
                initRank.table = table;
                initRank.labels = labels;
                initRank.from = 0;
                initRank.to = table.numVertices();
                initRank.graph = graph;
                initRank.graphWithProperties = g;
                initRank.initial_rank_value = initial_rank_value;
                initRank.myDeltaName = myDeltaName;
                initRank.newDeltaName = newDeltaName;
                initRank.rankName = pg_rank;
                Parallel.foreach(initRank);
            }

            // Push and update objects are reused for every table in every round.
            PushDeltaHetero pushDelta = new PushDeltaHetero(getRuntimeConfig(), getOrigin());

            UpdateRankHetero updateRank = new UpdateRankHetero(getRuntimeConfig(), getOrigin());
        // Same stopping rule as the single-table paths, with the active flag merged over all
        // tables.
        while ((nodes_active && (iteration < max_iter))) {
            // This false becomes the starting value of the flag carried through the first table's
            // update below.
            nodes_active = false;

            // Every table's push runs before any table's update, because a destination vertex can
            // receive pushes from source vertices in any table.
            for (GmVertexTableWithProperties n0Table : g.getVertexTables())
            {
                GmSetProperty<String> n0Labels = n0Table.getVertexLabels();
                pushDelta.n0Table = n0Table;
                pushDelta.n0Labels = n0Labels;
                pushDelta.from = 0;
                pushDelta.to = n0Table.numVertices();
                pushDelta.graph = graph;
                pushDelta.graphWithProperties = g;
                pushDelta.inverseDegreeName = inverseDegreeName;
                pushDelta.myDeltaName = myDeltaName;
                pushDelta.newDeltaName = newDeltaName;
                pushDelta.activeName = activeName;
                Parallel.foreach(pushDelta);
            }

            // Updates run per table after all pushes; each one clears the newDelta entries of its
            // own table.
            for (GmVertexTableWithProperties n1Table : g.getVertexTables())
            {
                GmSetProperty<String> n1Labels = n1Table.getVertexLabels();
                updateRank.n1Table = n1Table;
                updateRank.n1Labels = n1Labels;
                updateRank.from = 0;
                updateRank.to = n1Table.numVertices();
                updateRank.graph = graph;
                updateRank.graphWithProperties = g;
                // The flag is carried from table to table. Each call starts from the OR of the
                // earlier tables' results, so after the last table nodes_active is true if any
                // vertex in any table stayed active.
                updateRank.nodes_active.set(nodes_active);
                updateRank.rankName = pg_rank;
                updateRank.newDeltaName = newDeltaName;
                updateRank.damp = damp;
                updateRank.initial_rank_value = initial_rank_value;
                // All tables in one round see the same round number, so every table uses the
                // first-round formula together.
                updateRank.iteration = iteration;
                updateRank.myDeltaName = myDeltaName;
                updateRank.activeName = activeName;
                updateRank.tol = tol;
                Parallel.foreach(updateRank);
                // Read after each table so the next table's pass starts from the running result.
                nodes_active = updateRank.nodes_active.get();
            }
            // Advanced once per round, after every table has been updated.
            iteration++;
            checkCancellation(getOrigin());
        }

        } finally {
            // Runs on normal exit and on any exception thrown inside the try.
            cleanup();
        }
    }
    // end function approximate_pagerankHeterogeneous0

    public boolean isOutArg(String procedureName, int index) {
        // Reports whether the argument at position index of the named procedure is an output. For
        // all four names only index 4, pg_rank, is. A null name throws NullPointerException; an
        // unknown name, or an index outside 0 to 4, throws IllegalArgumentException.
        if (procedureName == null) {
            throw new NullPointerException("procedureName must not be null");
        }
    
        // The accepted names are the public entry point and the three variant methods, so each
        // variant can also be queried directly.
        switch (procedureName) {
            case "approximate_pagerank":
                switch (index) {
                    case 0:
                        return false;
                    case 1:
                        return false;
                    case 2:
                        return false;
                    case 3:
                        return false;
                    case 4:
                        return true;
                    default:
                        throw new IllegalArgumentException("invalid argument index " + index + " for procedure " + procedureName);
                }
            case "approximate_pagerankDirected0":
                switch (index) {
                    case 0:
                        return false;
                    case 1:
                        return false;
                    case 2:
                        return false;
                    case 3:
                        return false;
                    case 4:
                        return true;
                    default:
                        throw new IllegalArgumentException("invalid argument index " + index + " for procedure " + procedureName);
                }
            case "approximate_pagerankUndirected0":
                switch (index) {
                    case 0:
                        return false;
                    case 1:
                        return false;
                    case 2:
                        return false;
                    case 3:
                        return false;
                    case 4:
                        return true;
                    default:
                        throw new IllegalArgumentException("invalid argument index " + index + " for procedure " + procedureName);
                }
            case "approximate_pagerankHeterogeneous0":
                switch (index) {
                    case 0:
                        return false;
                    case 1:
                        return false;
                    case 2:
                        return false;
                    case 3:
                        return false;
                    case 4:
                        return true;
                    default:
                        throw new IllegalArgumentException("invalid argument index " + index + " for procedure " + procedureName);
                }
            // Any name other than the four procedures is rejected rather than answered with false.
            default:
                throw new IllegalArgumentException("unknown procedure name: " + procedureName);
        }
    }

}
