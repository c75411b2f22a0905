/*
 * Computes exact betweenness centrality into a caller-named double vertex property by summing, for
 * every vertex, its dependency on each possible source. bc_full sends undirected graphs to one
 * procedure, other multi-table graphs to a heterogeneous one and the rest to a directed one. The
 * directed and undirected procedures zero bc in parallel, then run a parallel loop over batch
 * indices. Each batch runs one batched BFS: the forward pass fills sigma (shortest-path counts),
 * the reverse pass fills delta and atomically adds it into bc. The heterogeneous procedure keeps
 * sigma and delta as named properties on every vertex table and runs one BFS per source in
 * sequence.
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
import oracle.pgx.runtime.bfs.BatchBfs;
import oracle.pgx.runtime.bfs.Bfs;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.LongArray;

/// Compute (exact) betweenness centrality (BC) for every node in the graph.
///
/// It maintains BC for each vertex.
/// Initially, all BCs are set to 0.
/// All the nodes are used as possible source of BFS.
///
/// The directed and undirected variants run the BFS's in batches of sources,
/// keeping sigma and delta for each vertex per source of the batch.
public final class Betweenness_centrality extends App {

    /**
     * Creates the app with no origin task context by delegating with null.
     */
    public Betweenness_centrality() {
        this(null);
    }

    /**
     * Passes origin to App; the procedures hand getOrigin() to each loop, and the loops'
     * checkCancellation calls use it.
     */
    public Betweenness_centrality(TaskContext origin) {
        super(origin);
    }

    /**
     * The undirected test comes first, so an undirected graph takes the undirected path whatever
     * isMultitable reports. Other multi-table graphs take the heterogeneous path, and single-table
     * directed graphs take the batched directed one. bcName names the output property, which
     * isOutArg reports as argument 1.
     */
    @ProxyProcedure
    public void bc_full(GmGraphWithProperties graph,
            @Node String bcName
    ) throws InterruptedException {
        if (graph.getGraph() instanceof UndirectedGmGraph) {
            bc_fullUndirected0(graph,bcName);
        } else if (graph.getGraph().isMultitable()) {
            bc_fullHeterogeneous0(graph,bcName);
        } else {
            bc_fullDirected0(graph,bcName);
        }
    }

    /**
     * Parallel body that sets bc to 0 on the index range it is given. bc_fullDirected0 gives it 0
     * to the main vertex table's vertex count, so every entry starts from zero before the batched
     * passes add to it.
     */
    private final class DirectedZeroLoop extends ThreadPool.ForEachInt {
        private final oracle.pgx.config.RuntimeConfig __runtimeConfig;
        private final oracle.pgx.runtime.TaskContext __origin;
        DoubleProperty bc;
        GmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        GmVertexTableWithProperties bcVertexTable;
        private DirectedZeroLoop(oracle.pgx.config.RuntimeConfig __runtimeConfig, oracle.pgx.runtime.TaskContext __origin) {
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }
        private oracle.pgx.config.RuntimeConfig getRuntimeConfig() {
            return this.__runtimeConfig;
        }
        private oracle.pgx.runtime.TaskContext getOrigin() {
            return this.__origin;
        }
        /**
         * Each segment writes only its own slice [bcFrom, bcTo), so segments need no
         * synchronisation. Cancellation is checked once, after the slice is written.
         */
        @oracle.pgx.runtime.parallel.LoopName(value="_foreach157")
        public void doSegment(int bcFrom, int bcTo) throws InterruptedException {
            for (int grp_bc = bcFrom ; grp_bc < bcTo ; grp_bc++) {
                this.bc.set(grp_bc, 0);
            }
            checkCancellation(this.getOrigin());
        }
    };

    /**
     * Parallel loop over batch indices. For each index it resets and seeds sigma for the batch's
     * sources, then runs one DirectedBatchBfs forward and backward, which adds that batch's
     * dependencies into bc. bc_fullDirected0 fills the fields before Parallel.foreach starts.
     */
    private final class DirectedBatchLoop extends ThreadPool.ForEachInt {
        private final oracle.pgx.config.RuntimeConfig __runtimeConfig;
        private final oracle.pgx.runtime.TaskContext __origin;
        DoubleProperty bc;
        GmGraph graph;
        /**
         * Number of source slots per batch; sigma and delta each hold batchSize rows of one entry
         * per vertex.
         */
        int batchSize = 0;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        GmVertexTableWithProperties sVertexTable;
        private DirectedBatchLoop(oracle.pgx.config.RuntimeConfig __runtimeConfig, oracle.pgx.runtime.TaskContext __origin) {
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
            this.setTaskLen(1);
        }
        private oracle.pgx.config.RuntimeConfig getRuntimeConfig() {
            return this.__runtimeConfig;
        }
        private oracle.pgx.runtime.TaskContext getOrigin() {
            return this.__origin;
        }
        @oracle.pgx.runtime.parallel.LoopName(value="_foreach158")
        public void doSegment(int sFrom, int sTo) throws InterruptedException {
            // sigma and delta are allocated once per segment and reused by every batch index the
            // segment handles. Rows are laid out by slot, so with 5 vertices, slot 2 and vertex 3
            // sit at 2*5+3 = 13.
            DoubleProperty sigma = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(((int) (this.vertexTable.numVertices()) * this.batchSize)));
            addResource(sigma);
            DoubleProperty delta = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(((int) (this.vertexTable.numVertices()) * this.batchSize)));
            addResource(delta);
            // s is a batch index, not a vertex; bc_fullDirected0 runs it from 0 to
            // BatchBfs.getNumberOfBatches.
            for (int s = sFrom ; s < sTo ; s++) {
                int batchStart = 0;
                batchStart = BatchBfs.getBatchStart(s, this.batchSize);
                int batchEnd = 0;
                batchEnd = BatchBfs.getBatchEnd(s, this.graph, this.batchSize);
                int batchLength = 0;
                // batchLength is how many slots this batch uses, counted from slot 0; only these
                // rows are reset and seeded below.
                batchLength = (batchEnd - batchStart);
                int bound = (int) this.vertexTable.numVertices();
                GmVertexTableWithProperties sigmaTable = vertexTable;
                // Clears every vertex of each used row, because the rows still hold sigma from the
                // previous batch this segment ran.
                for (int grp_sigma = 0 ; grp_sigma < bound ; grp_sigma++) {
                    for (int batch = 0 ; batch < batchLength ; batch++) {
                        sigma.set((batch * (int) this.graph.numVertices()) + grp_sigma, 0);
                    }
                }
                // The source of slot b is vertex batchStart + b, seeded with one path to itself.
                // For example, with batchStart 8 and n vertices, slot 2 sets index 2*n + 10 to 1.
                // visitFw skips exactly this vertex, so the seed is kept.
                for (int batch = 0 ; batch < batchLength ; batch++) {
                    sigma.set((batch * (int) this.graph.numVertices()) + (batchStart + batch), 1);
                }
                // A new BFS object is made for each batch, registered as a resource, and closed
                // after its reverse pass. delta is not cleared between batches, so every delta a
                // reverse pass reads must have been written earlier in that same pass.
                DirectedBatchBfs batchBfs = new DirectedBatchBfs(graph, batchSize, getDataStructureFactory(), getRuntimeConfig());
                addResource(batchBfs);
                batchBfs.s = s;
                batchBfs.sVertexTable = sVertexTable;
                batchBfs.batchEnd = batchEnd;
                batchBfs.delta = delta;
                batchBfs.bc = bc;
                batchBfs.sigma = sigma;
                batchBfs.graph = graph;
                batchBfs.graphWithProperties = graphWithProperties;
                batchBfs.vertexTable = vertexTable;
                batchBfs.edgeTable = edgeTable;
                batchBfs.batchStart = batchStart;
                // prepare sets up the sources from batchStart to batchEnd. The forward pass must
                // come first, because visitRv divides by the sigma values that visitFw writes.
                batchBfs.prepare(batchStart, batchEnd);
                batchBfs.doBfsForward();
                batchBfs.doBfsReverse();
                batchBfs.close();
                // Checked once per batch, after that batch's BFS has been closed.
                checkCancellation(this.getOrigin());
            }
            // Closed explicitly at the end of the segment, although they were also registered with
            // addResource.
            sigma.close();
            delta.close();
        }
    };

    /**
     * Callbacks of one batched BFS. For slot batchIndex, visitFw computes a vertex's sigma from
     * its up neighbours, and visitRv turns sigma into the vertex's dependency delta and adds it to
     * bc. The arrays are shared with the enclosing loop. Rows of different slots never overlap,
     * since each uses offset batchIndex * numVertices.
     */
    private final class DirectedBatchBfs extends BatchBfs {
        /**
         * The source of slot 0; slot b starts from batchStart + b.
         */
        int batchStart = 0;
        GmGraph graph;
        DoubleProperty sigma;
        DoubleProperty bc;
        DoubleProperty delta;
        int batchEnd = 0;
        int s;
        GmVertexTableWithProperties sVertexTable;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        private DirectedBatchBfs(GmGraph graph,int __batchSize, DataStructureFactory __structureFactory, RuntimeConfig __runtimeConfig) {
            super(graph, __batchSize, __structureFactory, false, true, __runtimeConfig);
        }
        /**
         * sigma[v] is the sum of sigma over the in-neighbours that isUpNeighbor accepts for this
         * slot, walked through the reverse adjacency rBegin(v) to rBegin(v + 1). For example, up
         * neighbours with sigma 1 and 2 give sigma[v] = 3. The slot's own source is skipped, so
         * its seed of 1 stays.
         */
        public final void visitFw(int v,int batchIndex,int level) throws InterruptedException {
            if ((v != (this.batchStart + batchIndex))) {
                double sum = 0;
                sum = 0;
                long bound = this.edgeTable.rBegin((int) (v + 1));
                for (long nbrEdgeRev = this.edgeTable.rBegin((int) v) ; nbrEdgeRev < bound ; nbrEdgeRev++) {
                    this.edgeTable.eRev2Idx(nbrEdgeRev);
                    GmEdgeTableWithProperties nbrEdgeTable = this.edgeTable;
                    if ((isUpNeighbor(this.edgeTable.rNodeIdx(nbrEdgeRev), batchIndex))) {
                        int w = -1;
                        w = this.edgeTable.rNodeIdx(nbrEdgeRev);
                        sum += this.sigma.get((batchIndex * (int) this.graph.numVertices()) + w);
                    }
                }
                this.sigma.set((batchIndex * (int) this.graph.numVertices()) + v, sum);
            }
        }
        /**
         * delta[v] = sigma[v] times the sum, over out-neighbours w that isDownNeighbor accepts, of
         * (1 + delta[w]) / sigma[w]. With sigma[v] = 3 and down neighbours (sigma 3, delta 0) and
         * (sigma 6, delta 2), the sum is 1/3 + 3/6 = 0.8333. Times 3, delta[v] = 2.5, which is
         * then added to bc[v]. The source is skipped, so it gains nothing from its own slot.
         */
        public final void visitRv(int v,int batchIndex,int level) throws InterruptedException {
            if ((v != (this.batchStart + batchIndex))) {
                double sum = 0;
                sum = 0;
                long bound = this.edgeTable.begin((int) (v + 1));
                for (long nbrEdge = this.edgeTable.begin((int) v) ; nbrEdge < bound ; nbrEdge++) {
                    GmEdgeTableWithProperties nbrEdgeTable = this.edgeTable;
                    if ((isDownNeighbor(this.edgeTable.nodeIdx(nbrEdge), batchIndex))) {
                        int w = -1;
                        w = this.edgeTable.nodeIdx(nbrEdge);
                        sum += ((1 + this.delta.get((batchIndex * (int) this.graph.numVertices()) + w)) / this.sigma.get((batchIndex * (int) this.graph.numVertices()) + w));
                    }
                }
                this.delta.set((batchIndex * (int) this.graph.numVertices()) + v, (sum * this.sigma.get((batchIndex * (int) this.graph.numVertices()) + v)));
                // Atomic because segments running other batches in parallel add into the same bc
                // entries.
                this.bc.atomicAdd((int) v, this.delta.get((batchIndex * (int) this.graph.numVertices()) + v));
            }
        }
        /**
         * Returning true places no restriction from this hook on the traversal.
         */
        @Override
        public final boolean checkNavigator(int v,long vIdx) throws InterruptedException {
            return true;
        }
    };

    /**
     * Validates the input, zeroes bc in parallel, then runs DirectedBatchLoop over all batch
     * indices. Both loops use the same bc property. The zeroing loop is run first, because the
     * reverse passes only add to bc.
     */
    @Procedure
    public void bc_fullDirected0(GmGraphWithProperties graphWithProperties,
            @Node String bcName
    ) throws InterruptedException {
        GmGraph graph = graphWithProperties.getGraph();
        GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
        GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
        // Checked before the try block, so a graph that is not semi-sorted throws without reaching
        // cleanup.
        if (!graph.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
        }
        try {
            DoubleProperty bc = ((DoubleProperty) graphWithProperties.getVertexPropertyByName(bcName));
            // The property needs exactly one entry per vertex, because bc is indexed directly by
            // vertex number.
            if (bc.size() != graph.numVertices()) {
                throw new IllegalArgumentException(bc + " is not a valid " + "node" + " property for " + graph);
            }
            DirectedZeroLoop zeroLoop = new DirectedZeroLoop(getRuntimeConfig(), getOrigin());
            zeroLoop.graph = graph;
            zeroLoop.graphWithProperties = graphWithProperties;
            zeroLoop.vertexTable = vertexTable;
            zeroLoop.edgeTable = edgeTable;
            zeroLoop.bc = bc;
            zeroLoop.from = 0;
            zeroLoop.to = ((int) vertexTable.numVertices());
            Parallel.foreach(zeroLoop);
            int batchSize = 0;
            // batchSize sets both how many sources share one BFS and the width of each segment's
            // sigma and delta arrays (vertex count times batchSize entries).
            batchSize = BatchBfs.getBatchSize(graph, 0, 0, getRuntimeConfig());
            DirectedBatchLoop batchLoop = new DirectedBatchLoop(getRuntimeConfig(), getOrigin());
            batchLoop.batchSize = batchSize;
            batchLoop.graph = graph;
            batchLoop.graphWithProperties = graphWithProperties;
            batchLoop.vertexTable = vertexTable;
            batchLoop.edgeTable = edgeTable;
            batchLoop.bc = bc;
            batchLoop.from = 0;
            // The loop ranges over batch indices, not vertices; each index stands for one batch of
            // sources.
            batchLoop.to = BatchBfs.getNumberOfBatches(graph, batchSize);
            Parallel.foreach(batchLoop);
        } finally {
            // Runs whether the loops finish or throw.
            cleanup();
        }
    }

    /**
     * Same zeroing body as DirectedZeroLoop, typed for an undirected graph; bc_fullUndirected0
     * gives it the whole vertex range.
     */
    private final class UndirectedZeroLoop extends ThreadPool.ForEachInt {
        private final oracle.pgx.config.RuntimeConfig __runtimeConfig;
        private final oracle.pgx.runtime.TaskContext __origin;
        DoubleProperty bc;
        UndirectedGmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        GmVertexTableWithProperties bcVertexTable;
        private UndirectedZeroLoop(oracle.pgx.config.RuntimeConfig __runtimeConfig, oracle.pgx.runtime.TaskContext __origin) {
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }
        private oracle.pgx.config.RuntimeConfig getRuntimeConfig() {
            return this.__runtimeConfig;
        }
        private oracle.pgx.runtime.TaskContext getOrigin() {
            return this.__origin;
        }
        @oracle.pgx.runtime.parallel.LoopName(value="_foreach164")
        public void doSegment(int bcFrom, int bcTo) throws InterruptedException {
            for (int grp_bc = bcFrom ; grp_bc < bcTo ; grp_bc++) {
                this.bc.set(grp_bc, 0);
            }
            checkCancellation(this.getOrigin());
        }
    };

    /**
     * Undirected counterpart of DirectedBatchLoop, with the same steps and array layout. For each
     * batch index it clears and seeds sigma, then runs an UndirectedBatchBfs forward and backward.
     */
    private final class UndirectedBatchLoop extends ThreadPool.ForEachInt {
        private final oracle.pgx.config.RuntimeConfig __runtimeConfig;
        private final oracle.pgx.runtime.TaskContext __origin;
        DoubleProperty bc;
        UndirectedGmGraph graph;
        int batchSize = 0;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        GmVertexTableWithProperties sVertexTable;
        private UndirectedBatchLoop(oracle.pgx.config.RuntimeConfig __runtimeConfig, oracle.pgx.runtime.TaskContext __origin) {
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
            this.setTaskLen(1);
        }
        private oracle.pgx.config.RuntimeConfig getRuntimeConfig() {
            return this.__runtimeConfig;
        }
        private oracle.pgx.runtime.TaskContext getOrigin() {
            return this.__origin;
        }
        @oracle.pgx.runtime.parallel.LoopName(value="_foreach165")
        public void doSegment(int sFrom, int sTo) throws InterruptedException {
            // Per-segment scratch reused across the segment's batches; the row for slot b starts
            // at b * numVertices.
            DoubleProperty sigma = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(((int) (this.vertexTable.numVertices()) * this.batchSize)));
            addResource(sigma);
            DoubleProperty delta = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(((int) (this.vertexTable.numVertices()) * this.batchSize)));
            addResource(delta);
            for (int s = sFrom ; s < sTo ; s++) {
                int batchStart = 0;
                batchStart = BatchBfs.getBatchStart(s, this.batchSize);
                int batchEnd = 0;
                batchEnd = BatchBfs.getBatchEnd(s, this.graph, this.batchSize);
                int batchLength = 0;
                batchLength = (batchEnd - batchStart);
                int bound = (int) this.vertexTable.numVertices();
                GmVertexTableWithProperties sigmaTable = vertexTable;
                // Cleared for each batch, since the rows still hold sigma from the previous batch
                // run by this segment.
                for (int grp_sigma = 0 ; grp_sigma < bound ; grp_sigma++) {
                    for (int batch = 0 ; batch < batchLength ; batch++) {
                        sigma.set((batch * (int) this.graph.numVertices()) + grp_sigma, 0);
                    }
                }
                // Seeds the source of slot b, vertex batchStart + b, with one path. For batchStart
                // 4 and 6 vertices, slot 1 seeds index 1*6 + 5 = 11.
                for (int batch = 0 ; batch < batchLength ; batch++) {
                    sigma.set((batch * (int) this.graph.numVertices()) + (batchStart + batch), 1);
                }
                UndirectedBatchBfs batchBfs = new UndirectedBatchBfs(graph, batchSize, getDataStructureFactory(), getRuntimeConfig());
                addResource(batchBfs);
                batchBfs.s = s;
                batchBfs.sVertexTable = sVertexTable;
                batchBfs.batchEnd = batchEnd;
                batchBfs.delta = delta;
                batchBfs.bc = bc;
                batchBfs.sigma = sigma;
                batchBfs.graph = graph;
                batchBfs.graphWithProperties = graphWithProperties;
                batchBfs.vertexTable = vertexTable;
                batchBfs.edgeTable = edgeTable;
                batchBfs.batchStart = batchStart;
                // The forward pass must precede the reverse pass, because visitRv reads the sigma
                // values that visitFw wrote for this batch.
                batchBfs.prepare(batchStart, batchEnd);
                batchBfs.doBfsForward();
                batchBfs.doBfsReverse();
                batchBfs.close();
                checkCancellation(this.getOrigin());
            }
            // Released after the last batch index of this segment.
            sigma.close();
            delta.close();
        }
    };

    /**
     * Undirected copy of DirectedBatchBfs. The sigma and delta formulas, the skipping of each
     * slot's source and the slot offsets are the same.
     */
    private final class UndirectedBatchBfs extends BatchBfs {
        int batchStart = 0;
        UndirectedGmGraph graph;
        DoubleProperty sigma;
        DoubleProperty bc;
        DoubleProperty delta;
        int batchEnd = 0;
        int s;
        GmVertexTableWithProperties sVertexTable;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        private UndirectedBatchBfs(GmGraph graph,int __batchSize, DataStructureFactory __structureFactory, RuntimeConfig __runtimeConfig) {
            super(graph, __batchSize, __structureFactory, false, true, __runtimeConfig);
        }
        /**
         * Sums the sigma of up neighbours reached through the reverse entries rBegin(v) to
         * rBegin(v + 1), writing into this slot's row. The source keeps its seed of 1.
         */
        public final void visitFw(int v,int batchIndex,int level) throws InterruptedException {
            if ((v != (this.batchStart + batchIndex))) {
                double sum = 0;
                sum = 0;
                long bound = this.edgeTable.rBegin((int) (v + 1));
                for (long nbrEdgeRev = this.edgeTable.rBegin((int) v) ; nbrEdgeRev < bound ; nbrEdgeRev++) {
                    this.edgeTable.eRev2Idx(nbrEdgeRev);
                    GmEdgeTableWithProperties nbrEdgeTable = this.edgeTable;
                    if ((isUpNeighbor(this.edgeTable.rNodeIdx(nbrEdgeRev), batchIndex))) {
                        int w = -1;
                        w = this.edgeTable.rNodeIdx(nbrEdgeRev);
                        sum += this.sigma.get((batchIndex * (int) this.graph.numVertices()) + w);
                    }
                }
                this.sigma.set((batchIndex * (int) this.graph.numVertices()) + v, sum);
            }
        }
        /**
         * delta[v] is sigma[v] times the sum of (1 + delta[w]) / sigma[w] over down neighbours w.
         * For example, sigma[v] = 2 with one down neighbour of sigma 2 and delta 1 gives 2 * (2 /
         * 2) = 2.
         */
        public final void visitRv(int v,int batchIndex,int level) throws InterruptedException {
            if ((v != (this.batchStart + batchIndex))) {
                double sum = 0;
                sum = 0;
                long bound = this.edgeTable.begin((int) (v + 1));
                for (long nbrEdge = this.edgeTable.begin((int) v) ; nbrEdge < bound ; nbrEdge++) {
                    GmEdgeTableWithProperties nbrEdgeTable = this.edgeTable;
                    if ((isDownNeighbor(this.edgeTable.nodeIdx(nbrEdge), batchIndex))) {
                        int w = -1;
                        w = this.edgeTable.nodeIdx(nbrEdge);
                        sum += ((1 + this.delta.get((batchIndex * (int) this.graph.numVertices()) + w)) / this.sigma.get((batchIndex * (int) this.graph.numVertices()) + w));
                    }
                }
                this.delta.set((batchIndex * (int) this.graph.numVertices()) + v, (sum * this.sigma.get((batchIndex * (int) this.graph.numVertices()) + v)));
                // Atomic because parallel segments handle different batches and may add to the
                // same vertex.
                this.bc.atomicAdd((int) v, this.delta.get((batchIndex * (int) this.graph.numVertices()) + v));
            }
        }
        /**
         * Returning true places no restriction from this hook on the traversal.
         */
        @Override
        public final boolean checkNavigator(int v,long vIdx) throws InterruptedException {
            return true;
        }
    };

    /**
     * Matches bc_fullDirected0 except that the graph is cast to UndirectedGmGraph. That cast
     * throws ClassCastException for any other graph; bc_full calls this only after its instanceof
     * test passes.
     */
    @Procedure
    public void bc_fullUndirected0(GmGraphWithProperties graphWithProperties,
            @Node String bcName
    ) throws InterruptedException {
        UndirectedGmGraph graph = ((UndirectedGmGraph) graphWithProperties.getGraph());
        GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
        GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
        // Thrown before the try, so cleanup does not run for a graph that is not semi-sorted.
        if (!graph.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
        }
        try {
            DoubleProperty bc = ((DoubleProperty) graphWithProperties.getVertexPropertyByName(bcName));
            // One bc entry per vertex is required, since the slot rows and bc share vertex
            // indices.
            if (bc.size() != graph.numVertices()) {
                throw new IllegalArgumentException(bc + " is not a valid " + "node" + " property for " + graph);
            }
            UndirectedZeroLoop zeroLoop = new UndirectedZeroLoop(getRuntimeConfig(), getOrigin());
            zeroLoop.graph = graph;
            zeroLoop.graphWithProperties = graphWithProperties;
            zeroLoop.vertexTable = vertexTable;
            zeroLoop.edgeTable = edgeTable;
            zeroLoop.bc = bc;
            zeroLoop.from = 0;
            zeroLoop.to = ((int) vertexTable.numVertices());
            // Zeroing completes here, before the batch loop starts adding dependencies.
            Parallel.foreach(zeroLoop);
            int batchSize = 0;
            batchSize = BatchBfs.getBatchSize(graph, 0, 0, getRuntimeConfig());
            UndirectedBatchLoop batchLoop = new UndirectedBatchLoop(getRuntimeConfig(), getOrigin());
            batchLoop.batchSize = batchSize;
            batchLoop.graph = graph;
            batchLoop.graphWithProperties = graphWithProperties;
            batchLoop.vertexTable = vertexTable;
            batchLoop.edgeTable = edgeTable;
            batchLoop.bc = bc;
            batchLoop.from = 0;
            batchLoop.to = BatchBfs.getNumberOfBatches(graph, batchSize);
            Parallel.foreach(batchLoop);
        } finally {
            // Runs whether the loops finish or throw.
            cleanup();
        }
    }

    /**
     * Zeroes the bcName property of one vertex table. bc_fullHeterogeneous0 reuses one instance
     * for every table, re-pointing bcVertexTable and the range before each Parallel.foreach call.
     */
    private final class HeteroZeroLoop extends ThreadPool.ForEachInt {
        private final oracle.pgx.config.RuntimeConfig __runtimeConfig;
        private final oracle.pgx.runtime.TaskContext __origin;
        String bcName;
        GmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties bcVertexTable;
        GmSetProperty<String> bcLabels;
        private HeteroZeroLoop(oracle.pgx.config.RuntimeConfig __runtimeConfig, oracle.pgx.runtime.TaskContext __origin) {
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }
        private oracle.pgx.config.RuntimeConfig getRuntimeConfig() {
            return this.__runtimeConfig;
        }
        private oracle.pgx.runtime.TaskContext getOrigin() {
            return this.__origin;
        }
        @oracle.pgx.runtime.parallel.LoopName(value="_foreach171")
        public void doSegment(int bcFrom, int bcTo) throws InterruptedException {
            // Every vertex table must carry a double property named bcName; each segment repeats
            // the lookup.
            DoubleProperty bcProperty = ((DoubleProperty) this.bcVertexTable.getPropertyByName(this.bcName));
            for (int grp_bc = bcFrom ; grp_bc < bcTo ; grp_bc++) {
                bcProperty.set(grp_bc, 0);
            }
            checkCancellation(this.getOrigin());
        }
    };

    /**
     * Single-source BFS across all vertex tables. sigma, delta and bc live as named properties on
     * each table, so every callback resolves them through the table it is given and through the
     * source or destination table of each edge table it walks. bc_fullHeterogeneous0 sets the
     * names and the current source (s in sVertexTable) before every prepare call.
     */
    private final class HeteroBfs extends Bfs {
        private final oracle.pgx.config.RuntimeConfig __runtimeConfig;
        private final oracle.pgx.runtime.TaskContext __origin;
        GmGraph graph;
        int s;
        GmVertexTableWithProperties sVertexTable;
        String sigmaName;
        String bcName;
        String deltaName;
        GmGraphWithProperties graphWithProperties;
        private HeteroBfs(GmGraph g,
                                     DataStructureFactory __structureFactory, RuntimeConfig __runtimeConfig,
                                     oracle.pgx.runtime.TaskContext __origin) {
            super(g, false, false, false, false, __structureFactory, __runtimeConfig);
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }
        private oracle.pgx.config.RuntimeConfig getRuntimeConfig() {
            return this.__runtimeConfig;
        }
        private oracle.pgx.runtime.TaskContext getOrigin() {
            return this.__origin;
        }
        /**
         * Sums the sigma of up-edge sources over every edge table that ends in v's table, using
         * each table's reverse range rBegin(v) to rBegin(v + 1) and the sigma of that table's
         * source side. Counts from different edge tables add together, so tables contributing 1
         * and 2 give sigma 3.
         */
        @Override
        public void visitFw(GmVertexTableWithProperties vVertexTable, int v) throws InterruptedException {
            DoubleProperty vSigma = ((DoubleProperty) vVertexTable.getPropertyByName(this.sigmaName));
            // v is compared with the source by table and index together, since the same index
            // occurs in several tables. Only vertices for which compare is nonzero get their sigma
            // recomputed.
            if ((compare(this.graphWithProperties, vVertexTable, v, this.sVertexTable, this.s) != 0)) {
                double sum = 0;
                sum = 0;
                for (final GmEdgeTableWithProperties nbrEdgeTable : vVertexTable.getEdgeTablesWhereDestination()) {
                    LongArray nbrEdgeBegin = nbrEdgeTable.getRBegin();
                    GmStringProperty nbrEdgeLabels = ((GmStringProperty) nbrEdgeTable.getLabels());
                    DoubleProperty nbrSigma = ((DoubleProperty) nbrEdgeTable.getSourceTable().getPropertyByName(this.sigmaName));
                    long bound = nbrEdgeBegin.get((v + 1));
                    for (long nbrEdgeRev = nbrEdgeBegin.get(v) ; nbrEdgeRev < bound ; nbrEdgeRev++) {
                        nbrEdgeTable.eRev2Idx(nbrEdgeRev);
                        if ((isUpEdge(nbrEdgeRev))) {
                            int w = -1;
                            w = nbrEdgeTable.rNodeIdx(nbrEdgeRev);
                            sum += nbrSigma.get(w);
                        }
                    }
                }
                vSigma.set(v, sum);
            }
        }
        /**
         * delta[v] = sigma[v] times the sum of (1 + delta[w]) / sigma[w] over down edges of every
         * edge table starting at v's table. Each w's values are read from that edge table's
         * destination properties. For sigma[v] = 1 and one down neighbour with sigma 1 and delta
         * 0, delta[v] is 1, which is then added to bc in v's own table.
         */
        @Override
        public void visitRv(GmVertexTableWithProperties vVertexTable, int v) throws InterruptedException {
            DoubleProperty vBc = ((DoubleProperty) vVertexTable.getPropertyByName(this.bcName));
            DoubleProperty vDelta = ((DoubleProperty) vVertexTable.getPropertyByName(this.deltaName));
            DoubleProperty vSigma = ((DoubleProperty) vVertexTable.getPropertyByName(this.sigmaName));
            if ((compare(this.graphWithProperties, vVertexTable, v, this.sVertexTable, this.s) != 0)) {
                double sum = 0;
                sum = 0;
                for (final GmEdgeTableWithProperties nbrEdgeTable : vVertexTable.getEdgeTablesWhereSource()) {
                    LongArray nbrEdgeBegin = nbrEdgeTable.getBegin();
                    GmStringProperty nbrEdgeLabels = ((GmStringProperty) nbrEdgeTable.getLabels());
                    DoubleProperty nbrSigma = ((DoubleProperty) nbrEdgeTable.getDestinationTable().getPropertyByName(this.sigmaName));
                    DoubleProperty nbrDelta = ((DoubleProperty) nbrEdgeTable.getDestinationTable().getPropertyByName(this.deltaName));
                    long bound = nbrEdgeBegin.get((v + 1));
                    for (long nbrEdge = nbrEdgeBegin.get(v) ; nbrEdge < bound ; nbrEdge++) {
                        if ((isDownEdge(nbrEdge))) {
                            int w = -1;
                            w = nbrEdgeTable.nodeIdx(nbrEdge);
                            sum += ((1 + nbrDelta.get(w)) / nbrSigma.get(w));
                        }
                    }
                }
                // delta[v] is written first, so the bc update below adds this pass's value.
                vDelta.set(v, (sum * vSigma.get(v)));
                ((DoubleProperty) vVertexTable.getPropertyByName(this.bcName)).atomicAdd((int) v, vDelta.get(v));
            }
        }
        /**
         * Returning true places no restriction from this hook on the traversal.
         */
        @Override
        public boolean checkNavigator(GmVertexTableWithProperties vVertexTable, int v, GmEdgeTableWithProperties vIdxEdgeTable, long vIdx) throws InterruptedException {
            return true;
        }
    };

    /**
     * Zeroes bcName on each vertex table and attaches a sigma and a delta property to every table.
     * Then each vertex of each table is taken in turn as the source: all sigma is reset, the
     * source is seeded with 1, and one forward and one reverse BFS run. Sources run one after
     * another through a single HeteroBfs, so the shared properties never hold two sources at once.
     */
    @Procedure
    public void bc_fullHeterogeneous0(GmGraphWithProperties graphWithProperties,
            @Node String bcName
    ) throws InterruptedException {
        GmGraph graph = graphWithProperties.getGraph();
        if (!graph.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
        }
        try {
            // One loop object serves every table. It is re-pointed before each Parallel.foreach,
            // which relies on each call finishing before its fields change.
            HeteroZeroLoop zeroLoop = new HeteroZeroLoop(getRuntimeConfig(), getOrigin());
            for (final GmVertexTableWithProperties bcVertexTable : graphWithProperties.getVertexTables()) {
                GmSetProperty<String> bcLabels = bcVertexTable.getVertexLabels();
                zeroLoop.bcVertexTable = bcVertexTable;
                zeroLoop.bcLabels = bcLabels;
                zeroLoop.from = 0;
                zeroLoop.to = ((int) bcVertexTable.numVertices());
                zeroLoop.graph = graph;
                zeroLoop.graphWithProperties = graphWithProperties;
                zeroLoop.bcName = bcName;
                Parallel.foreach(zeroLoop);
            }
            // Every table gets a property under this same name, so a callback can find sigma on
            // whichever table a vertex or neighbour belongs to.
            java.lang.String sigmaName = "$_G_sigma$0";
            for (final GmVertexTableWithProperties vertexTable : graphWithProperties.getVertexTables()) {
                DoubleProperty partialSigma = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(((int) vertexTable.numVertices())));
                vertexTable.addPropertyByName(sigmaName, partialSigma);
                addResource(partialSigma);
            }
            java.lang.String deltaName = "$_G_delta$0";
            for (final GmVertexTableWithProperties vertexTable : graphWithProperties.getVertexTables()) {
                // delta is never reset between sources, so every delta a reverse pass reads must
                // have been written earlier in that same pass.
                DoubleProperty partialDelta = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(((int) vertexTable.numVertices())));
                vertexTable.addPropertyByName(deltaName, partialDelta);
                addResource(partialDelta);
            }
            // A single BFS object is reused for all sources; its fields are overwritten before
            // each prepare and it is closed once at the end.
            HeteroBfs bfs = new HeteroBfs(graph, getDataStructureFactory(), getRuntimeConfig(), getOrigin());
            addResource(bfs);
            for (final GmVertexTableWithProperties sVertexTable : graphWithProperties.getVertexTables()) {
                DoubleProperty sSigma = ((DoubleProperty) sVertexTable.getPropertyByName(sigmaName));
                DoubleProperty sDelta = ((DoubleProperty) sVertexTable.getPropertyByName(deltaName));
                DoubleProperty sBc = ((DoubleProperty) sVertexTable.getPropertyByName(bcName));
                // Every vertex of every table serves as a source, so the work is the total vertex
                // count times the cost of one BFS pair.
                for (int s = 0 ; s < sVertexTable.numVertices() ; s++) {
                    // sigma in all tables is reset for each source, because counts left by the
                    // previous source would otherwise remain on vertices that this run does not
                    // reach.
                    for (final GmVertexTableWithProperties sigmaVertexTable : graphWithProperties.getVertexTables()) {
                        DoubleProperty sigmaProperty = ((DoubleProperty) sigmaVertexTable.getPropertyByName(sigmaName));
                        for (int grp_sigma = 0 ; grp_sigma < sigmaVertexTable.numVertices() ; grp_sigma++) {
                            sigmaProperty.set(grp_sigma, 0);
                        }
                    }
                    // Seeded after the reset, so the source has exactly one path to itself.
                    sSigma.set(s, 1);
                    bfs.deltaName = deltaName;
                    bfs.bcName = bcName;
                    bfs.sigmaName = sigmaName;
                    bfs.s = s;
                    bfs.sVertexTable = sVertexTable;
                    bfs.graph = graph;
                    bfs.graphWithProperties = graphWithProperties;
                    // prepare starts from index s of sVertexTable. The forward pass must finish
                    // first, because visitRv divides by the sigma values it produces.
                    bfs.prepare(s);
                    bfs.doBfsForward();
                    bfs.doBfsReverse();
                }
            }
            // Closed once, after all sources, since the same BFS served every one.
            bfs.close();
        } finally {
            cleanup();
        }
    }

    /**
     * Index 0, the graph, is an input and index 1, the bc property name, is an output, the same
     * for all four procedures. Any other index or an unknown name throws IllegalArgumentException,
     * and a null name throws NullPointerException.
     */
    public boolean isOutArg(String procedureName, int argIndex) {
        if (procedureName == null) {
        	throw new NullPointerException("procedureName must not be null");
        }
        switch (procedureName) {
            case "bc_full":
                switch (argIndex) {
                    case 0:
                        return false;
                    case 1:
                        return true;
                    default:
                        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
                }
            case "bc_fullDirected0":
                switch (argIndex) {
                    case 0:
                        return false;
                    case 1:
                        return true;
                    default:
                        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
                }
            case "bc_fullUndirected0":
                switch (argIndex) {
                    case 0:
                        return false;
                    case 1:
                        return true;
                    default:
                        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
                }
            case "bc_fullHeterogeneous0":
                switch (argIndex) {
                    case 0:
                        return false;
                    case 1:
                        return true;
                    default:
                        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
                }
            default:
                throw new IllegalArgumentException("unknown procedure name: " + procedureName);
        }
    }
}
