/*
 * Computes SALSA-style ranks for vertices split into two sides by a boolean vertex property, and
 * writes the result into a double vertex property. The public entry picks one of three variants by
 * graph kind: undirected, multi-table, or plain directed. Each variant counts the flagged vertices
 * and stores a degree per vertex: out-degree for flagged vertices, in-degree for the rest. It
 * seeds each side with a uniform rank, then repeats a two-hop propagation into a scratch array
 * followed by a copy back. This stops once the summed absolute change is at most tol or max_iter
 * rounds have run. Each phase is a parallel loop object: the caller fills its fields before
 * Parallel.foreach, and its atomic accumulators carry counts and change totals back to the caller.
 */
package oracle.pgx.algorithms;

import oracle.pgx.common.util.MemoryResource;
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
import oracle.pgx.runtime.scalar.GmAtomicDouble;
import oracle.pgx.runtime.scalar.GmAtomicInteger;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.LongArray;

import sun.misc.Unsafe;

/**
 * The procedures rely on App for scratch allocation (getDataStructureFactory), resource
 * registration (addResource), teardown (cleanup) and cancellation (checkCancellation with
 * getOrigin).
 */
public final class Salsa extends App {

    public Salsa() {
        this(null);
    }

    /**
     * origin goes to App and is later handed to every loop object, so each chunk's
     * checkCancellation call consults the same task context.
     */
    public Salsa(TaskContext origin) {
        super(origin);
    }

    /**
     * @param graph0 the graph
     * @param isLeftName name of bipartite nodepart, i.e., 0: auths, 1: hubs
     * @param tol error tolerance for differences in successive rank
     * @param max_iter maximum number of Salsa iteration
     * @param rankName output: salsa of rank.
     */
    @ProxyProcedure
    public void salsa(GmGraphWithProperties graph0,
        @Node String isLeftName,
        double tol,
        int max_iter,
        @Node String rankName) throws InterruptedException {
        GmGraphWithProperties G = graph0;
        
        // The undirected test comes first, so an undirected graph takes the undirected variant
        // even if it would also report several tables.
        if (G.getGraph() instanceof UndirectedGmGraph) {
            salsaUndirected0(G, isLeftName, tol, max_iter, rankName);
        } else if (G.getGraph().isMultitable()) {
            // Multi-table graphs need the variant that looks up degree, rank and flag properties
            // by name in each vertex table, because there is no single main table to index.
            salsaHeterogeneous0(G, isLeftName, tol, max_iter, rankName);
        } else {
            salsaDirected0(G, isLeftName, tol, max_iter, rankName);
        }
        
    }


    /**
     * Off-heap array holding one entry per vertex index: a degree double followed by a rank
     * double. The inner propagation loops therefore read both values of a neighbour from adjacent
     * memory. Memory is taken in the constructor and returned only by close. The accessors do no
     * bounds checks, so every index must lie in [0, size).
     */
    private static final class DirectedDegRank extends AbstractMergedProperty implements MemoryResource {
        private static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();

        /**
         * The entry is two doubles wide, and the byte term is multiplied by zero so it adds
         * nothing. With 8-byte doubles, vertex 3's rank is at baseAddress + 3*16 + 8 = baseAddress
         * + 56.
         */
        private static final long ENTRY_SIZE = UnsafeUtils.SIZE_OF_Double +
                UnsafeUtils.SIZE_OF_Double +
                0 * UnsafeUtils.SIZE_OF_Byte;

        private static final long degOffset = 0;
        /**
         * Rank directly follows degree inside each entry, one double past the degree slot.
         */
        private static final long rankOffset = degOffset + UnsafeUtils.SIZE_OF_Double;

        private final long baseAddress;
        private final long size;
        /**
         * Tracks whether the block is still held, so close frees it at most once even when it is
         * called several times.
         */
        private boolean allocated = true;

        private DirectedDegRank(long size) {
            // Size is the vertex count times the entry width. Every deg and rank slot is written
            // by the count and seeding passes before the propagation loop reads it.
            baseAddress = UnsafeUtils.allocateMemory(size * ENTRY_SIZE, false);
            this.size = size;
        }

        @Override
        public void close() {
            // A second close is a no-op, because the flag is cleared right after the memory is
            // freed.
            if (allocated) {
                UnsafeUtils.freeMemory(baseAddress, size * ENTRY_SIZE);
                allocated = false;
            }
        }

        private long getDegAddress(long index) {
            // Entry start is baseAddress + index * ENTRY_SIZE, and the degree sits at offset zero
            // within it.
            return baseAddress + index * ENTRY_SIZE + degOffset;
        }

        private double getDeg(long index) {
            // Reads the degree that the count pass stored for this vertex.
            return UNSAFE.getDouble(null, getDegAddress(index));
        }

        private void setDeg(long index, double value) {
            UNSAFE.putDouble(null, getDegAddress(index), value);
        }

        private long getRankAddress(long index) {
            // Same entry start as the degree, moved forward by rankOffset.
            return baseAddress + index * ENTRY_SIZE + rankOffset;
        }

        private double getRank(long index) {
            // The propagation loop reads neighbours' previous-round ranks through this accessor.
            return UNSAFE.getDouble(null, getRankAddress(index));
        }

        private void setRank(long index, double value) {
            // Written by the seeding pass and by the per-round copy from the scratch array.
            UNSAFE.putDouble(null, getRankAddress(index), value);
        }
    }
    /**
     * @param graph0 the graph
     * @param isLeftName name of bipartite nodepart, i.e., 0: auths, 1: hubs
     * @param tol error tolerance for differences in successive rank
     * @param max_iter maximum number of Salsa iteration
     * @param rankName output: salsa of rank.
     */
    @Procedure
    public void salsaDirected0(GmGraphWithProperties graph0,
        @Node String isLeftName,
        double tol,
        int max_iter,
        @Node String rankName) throws InterruptedException {
        // Single-table directed path: vertices and edges come from the main tables, and vertex
        // indexes run from 0 to numVertices.
        GmGraph G = graph0.getGraph();
        GmVertexTableWithProperties nVertexTable = graph0.getMainVertexTable();
        GmEdgeTableWithProperties nEdgeTable = graph0.getMainEdgeTable();
        // This check runs before the try, so a graph that is not semi-sorted throws without
        // reaching cleanup.
        if (!G.isSemiSorted()) throw new IllegalArgumentException("graph " + G + " is not semi-sorted");
        try {
        // The cast is unchecked. A property of another type throws ClassCastException here, inside
        // the try, so cleanup still runs.
        BooleanProperty isLeft = (BooleanProperty) graph0.getVertexPropertyByName(isLeftName);
            // The flag and output properties must have exactly one slot per vertex, because every
            // loop indexes them directly by vertex index.
            if (isLeft.size() != G.numVertices()) {
                throw new IllegalArgumentException(isLeft + " is not a valid " + "node" + " property for " + G);
            }
        
            DoubleProperty rank = (DoubleProperty) graph0.getVertexPropertyByName(rankName);
            if (rank.size() != G.numVertices()) {
                throw new IllegalArgumentException(rank + " is not a valid " + "node" + " property for " + G);
            }
        

        
            long N = 0;
            
            // Registers the off-heap array both under an internal vertex-property name and through
            // addResource, in addition to the explicit close at each normal exit.
            String mergedProperty4 = "$mergedProperty4$0";
            DirectedDegRank __mergedProperty4 = new DirectedDegRank(nVertexTable.numVertices());
            graph0.addVertexPropertyByName(mergedProperty4, __mergedProperty4);
            addResource(__mergedProperty4);
            
            
            // Loads the caller's current rank values into the merged array. When the graph has
            // vertices, the seeding pass later overwrites every index, so starting ranks come from
            // the side counts and not from this input.
            DirectedInitMergedRank __directedInitMergedRank = new DirectedInitMergedRank(getRuntimeConfig(), getOrigin());
            __directedInitMergedRank.graph = G;
            __directedInitMergedRank.graphWithProperties = graph0;
            __directedInitMergedRank.vertexTable = nVertexTable;
            __directedInitMergedRank.edgeTable = nEdgeTable;
            __directedInitMergedRank.rank = rank;
            __directedInitMergedRank.merged = __mergedProperty4;
            __directedInitMergedRank.from = 0;
            __directedInitMergedRank.to = nVertexTable.numVertices();
            // Parallel.foreach splits [from, to) into chunks and calls doSegment on each; it
            // returns after all chunks finish, so the next pass sees complete data.
            Parallel.foreach(__directedInitMergedRank);
            
            
            N = nVertexTable.numVertices();
            DirectedCopyRankOut __directedCopyRankOut = new DirectedCopyRankOut(getRuntimeConfig(), getOrigin());
            // Empty graph: the copy back covers zero vertices. The merged array is closed and the
            // method returns; the return is inside the try, so finally still runs cleanup.
            if (N == 0) {
                __directedCopyRankOut.graph = G;
                __directedCopyRankOut.graphWithProperties = graph0;
                __directedCopyRankOut.vertexTable = nVertexTable;
                __directedCopyRankOut.edgeTable = nEdgeTable;
                __directedCopyRankOut.merged = __mergedProperty4;
                __directedCopyRankOut.rank = rank;
                __directedCopyRankOut.from = 0;
                __directedCopyRankOut.to = nVertexTable.numVertices();
                Parallel.foreach(__directedCopyRankOut);
                __mergedProperty4.close();
                return;
            }
            double diff = 0.0;
            int cnt = 0;
            int numHubs = 0;
            int cntN1 = 0;
            int numAuths = 0;
            
            // Counting pass: fills the degree slot of every vertex and totals the flagged vertices
            // into the loop object's atomic counter.
            DirectedCountLeft __directedCountLeft = new DirectedCountLeft(getRuntimeConfig(), getOrigin());
            // The counter is reset explicitly before the run, so the value read back afterwards is
            // exactly this pass's total.
            __directedCountLeft.cntN1.set(0);
            __directedCountLeft.graph = G;
            __directedCountLeft.graphWithProperties = graph0;
            __directedCountLeft.vertexTable = nVertexTable;
            __directedCountLeft.edgeTable = nEdgeTable;
            __directedCountLeft.isLeft = isLeft;
            __directedCountLeft.merged = __mergedProperty4;
            __directedCountLeft.from = 0;
            __directedCountLeft.to = nVertexTable.numVertices();
            Parallel.foreach(__directedCountLeft);
            cntN1 = __directedCountLeft.cntN1.get();
            
            // Flagged vertices form the hub side and the rest the authority side. With N = 5 and 2
            // flagged, numHubs = 2 and numAuths = 3.
            numHubs = cntN1;
            numAuths = ( (int) N - numHubs );
            
            
            // Seeding pass: gives each vertex 1 divided by the size of its own side.
            DirectedInitRankValues __directedInitRankValues = new DirectedInitRankValues(getRuntimeConfig(), getOrigin());
            __directedInitRankValues.graph = G;
            __directedInitRankValues.graphWithProperties = graph0;
            __directedInitRankValues.vertexTable = nVertexTable;
            __directedInitRankValues.edgeTable = nEdgeTable;
            __directedInitRankValues.numAuths = numAuths;
            __directedInitRankValues.numHubs = numHubs;
            __directedInitRankValues.isLeft = isLeft;
            __directedInitRankValues.merged = __mergedProperty4;
            __directedInitRankValues.from = 0;
            __directedInitRankValues.to = nVertexTable.numVertices();
            Parallel.foreach(__directedInitRankValues);
            // Scratch array for next-round ranks. It is kept separate from merged so that no
            // thread reads a value already updated in the same round.
            String _G_rank_next0 = "$_G_rank_next0$2";
            DoubleProperty _G_rank_next = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(nVertexTable.numVertices()));
            graph0.addVertexPropertyByName(_G_rank_next0, _G_rank_next);
            addResource(_G_rank_next);
            
            
            // Both loop objects are created once and reused every round. Their fields are
            // reassigned at the top of each round before the run.
            DirectedComputeNext __directedComputeNext = new DirectedComputeNext(getRuntimeConfig(), getOrigin());
            DirectedCopyNextToMerged __directedCopyNextToMerged = new DirectedCopyNextToMerged(getRuntimeConfig(), getOrigin());
            // A do-while, so at least one round runs even when max_iter is zero or negative;
            // afterwards rounds continue while diff > tol and cnt < max_iter.
            do {
                cnt++;
                diff = 0.0;
                
                // The reused accumulator must be cleared each round; otherwise totals from earlier
                // rounds would add up and diff could never fall to tol.
                __directedComputeNext.diff.set(0.0);
                __directedComputeNext.merged = __mergedProperty4;
                __directedComputeNext.rankNext = _G_rank_next;
                __directedComputeNext.isLeft = isLeft;
                __directedComputeNext.graph = G;
                __directedComputeNext.graphWithProperties = graph0;
                __directedComputeNext.vertexTable = nVertexTable;
                __directedComputeNext.edgeTable = nEdgeTable;
                __directedComputeNext.from = 0;
                __directedComputeNext.to = nVertexTable.numVertices();
                Parallel.foreach(__directedComputeNext);
                // diff is the sum of |new - old| over vertices that have at least one edge.
                // Isolated vertices add zero.
                diff = __directedComputeNext.diff.get();
                
                
                // The copy runs only after the compute pass has fully returned, so every compute
                // thread reads previous-round ranks exclusively.
                __directedCopyNextToMerged.graph = G;
                __directedCopyNextToMerged.graphWithProperties = graph0;
                __directedCopyNextToMerged.vertexTable = nVertexTable;
                __directedCopyNextToMerged.edgeTable = nEdgeTable;
                __directedCopyNextToMerged.rankNext = _G_rank_next;
                __directedCopyNextToMerged.merged = __mergedProperty4;
                __directedCopyNextToMerged.from = 0;
                __directedCopyNextToMerged.to = nVertexTable.numVertices();
                Parallel.foreach(__directedCopyNextToMerged);
                
                // Checked between rounds. It complements the per-chunk checks inside each parallel
                // loop.
                checkCancellation(getOrigin());
                
            } while ((diff > tol) && (cnt < max_iter));
        
            
            // Writes the converged ranks from the merged array into the caller's output property.
            DirectedFinalCopyRank __directedFinalCopyRank = new DirectedFinalCopyRank(getRuntimeConfig(), getOrigin());
            __directedFinalCopyRank.graph = G;
            __directedFinalCopyRank.graphWithProperties = graph0;
            __directedFinalCopyRank.vertexTable = nVertexTable;
            __directedFinalCopyRank.edgeTable = nEdgeTable;
            __directedFinalCopyRank.merged = __mergedProperty4;
            __directedFinalCopyRank.rank = rank;
            __directedFinalCopyRank.from = 0;
            __directedFinalCopyRank.to = nVertexTable.numVertices();
            Parallel.foreach(__directedFinalCopyRank);
            // Both scratch structures are freed explicitly on normal exit; cleanup in finally runs
            // on every exit from the try.
            _G_rank_next.close();
            __mergedProperty4.close();
        } finally {cleanup();}
        
    }

    /**
     * Parallel copy of the caller's rank values into the rank slots of the merged array, over
     * [from, to).
     */
    private final class DirectedInitMergedRank extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        DirectedDegRank merged;
        DoubleProperty rank;
        GmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        GmVertexTableWithProperties iterVertexTable;

        private DirectedInitMergedRank(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return runtimeConfig;
        }

        private TaskContext getOrigin() {
            return origin;
        }

        @LoopName("_foreach103")
        public void doSegment(int begin, int end) throws InterruptedException {
        int i;
            for(i = begin; i < end; i++) {
                merged.setRank(i, rank.get(i));
            }
            Salsa.checkCancellation(getOrigin());
        }
    }


    /**
     * Parallel copy of merged rank slots back into the caller's property; used only on the
     * empty-graph path.
     */
    private final class DirectedCopyRankOut extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        DoubleProperty rank;
        DirectedDegRank merged;
        GmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        GmVertexTableWithProperties iterVertexTable;

        private DirectedCopyRankOut(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return runtimeConfig;
        }

        private TaskContext getOrigin() {
            return origin;
        }

        @LoopName("_foreach104")
        public void doSegment(int begin, int end) throws InterruptedException {
        int i;
            for(i = begin; i < end; i++) {
                rank.set(i, merged.getRank(i));
            }
            Salsa.checkCancellation(getOrigin());
        }
    }


    /**
     * Parallel pass that stores each vertex's side-dependent degree and counts flagged vertices.
     */
    private final class DirectedCountLeft extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        DirectedDegRank merged;
        BooleanProperty isLeft;
        GmGraph graph;
        /**
         * Shared total, filled by atomicAdd from each chunk and read by the caller after foreach
         * returns.
         */
        GmAtomicInteger cntN1 = new GmAtomicInteger(0);
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        GmVertexTableWithProperties mergedVertexTable;

        private DirectedCountLeft(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return runtimeConfig;
        }

        private TaskContext getOrigin() {
            return origin;
        }

        @LoopName("_foreach105")
        public void doSegment(int begin, int end) throws InterruptedException {
        int i;
                // The chunk-local count is added to the shared counter once per chunk, so threads
                // touch the atomic once per chunk instead of once per vertex.
                int cntN1Prv = 0;
            cntN1Prv = 0;
                for( i = begin; i < end; i++) {
                    // A flagged vertex with out-degree 3 and in-degree 1 stores 3.0; the same
                    // vertex unflagged would store 1.0.
                    merged.setDeg(i, isLeft.get(i) ? ((double) (int) vertexTable.outDegree(i)) : ((double) (int) vertexTable.inDegree(i)));
                    
                    if((isLeft.get(i))) {
                        cntN1Prv = ((int) cntN1Prv + (int) 1);
                    }
                }
                
                cntN1.atomicAdd(cntN1Prv);
            Salsa.checkCancellation(getOrigin());
        }
    }


    /**
     * Parallel seeding pass. numHubs and numAuths must be set by the caller before the run.
     */
    private final class DirectedInitRankValues extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        DirectedDegRank merged;
        BooleanProperty isLeft;
        int numHubs = 0;
        int numAuths = 0;
        GmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        GmVertexTableWithProperties rankVertexTable;

        private DirectedInitRankValues(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return runtimeConfig;
        }

        private TaskContext getOrigin() {
            return origin;
        }

        @LoopName("_foreach106")
        public void doSegment(int begin, int end) throws InterruptedException {
        int i;
            for(i = begin; i < end; i++) {
                

                // Each side's ranks sum to 1: with 2 hubs and 3 authorities, hubs get 0.5 and
                // authorities 1/3. An empty side is never divided by, because no vertex selects
                // it.
                merged.setRank(i, 1.0 / ((isLeft.get(i) ? numHubs : numAuths)));
            }
            Salsa.checkCancellation(getOrigin());
        }
    }


    /**
     * Parallel pass computing every vertex's next rank into rankNext from the previous-round ranks
     * and degrees in merged, and summing the change into diff.
     */
    private final class DirectedComputeNext extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        GmGraph graph;
        BooleanProperty isLeft;
        DoubleProperty rankNext;
        DirectedDegRank merged;
        /**
         * Cleared by the caller before each round and read after the run.
         */
        GmAtomicDouble diff = new GmAtomicDouble(0.0);
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        GmVertexTableWithProperties mergedVertexTable;

        private DirectedComputeNext(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return runtimeConfig;
        }

        private TaskContext getOrigin() {
            return origin;
        }

        @LoopName("_foreach107")
        public void doSegment(int begin, int end) throws InterruptedException {
        int i;
                // Each chunk sums its changes locally and publishes the total with one atomicAdd.
                double diffPrv = 0.0;
            diffPrv = 0.0;
                for( i = begin; i < end; i++) {
                    // Defaults the next value to the current rank, so vertices skipped below keep
                    // their rank unchanged.
                    rankNext.set(i, merged.getRank(i));
                    
                    // Vertices with no in- or out-edges are skipped entirely and add nothing to
                    // diff.
                    if(((((int) vertexTable.outDegree(i)) + ((int) vertexTable.inDegree(i))) > ((int) 0))) {
                        double val = 0.0;
            val = 0.0;
                        // Flagged vertices go forward then backward: to each out-neighbour v, then
                        // to every in-neighbour w of v.
                        if( isLeft.get(i)) {
                            {
                                {
                                    // Out-edges of vertex i occupy the index range [begin(i),
                                    // begin(i+1)).
                                    long bound45 = edgeTable.begin(i + 1);
                                    for( long v6NbrEdge = edgeTable.begin(i); v6NbrEdge < bound45; v6NbrEdge += 1) {
                                        GmEdgeTableWithProperties v6EdgeTable = edgeTable;
                                        // nodeIdx turns an edge index into the destination vertex
                                        // index.
                                        int v6_iterator = edgeTable.nodeIdx(v6NbrEdge);
                                        v6EdgeTable.getDestinationTable();
                                        double sumW1 = 0.0;
            sumW1 = 0.0;
                                        {
                                            {
                                                // Incoming edges of v occupy [rBegin(v),
                                                // rBegin(v+1)); rNodeIdx gives each edge's source
                                                // vertex.
                                                long bound44 = edgeTable.rBegin(v6_iterator + 1);
                                                for( long w0NbrEdgeRev = edgeTable.rBegin(v6_iterator); w0NbrEdgeRev < bound44; w0NbrEdgeRev += 1) {
                                                    edgeTable.eRev2Idx(w0NbrEdgeRev);
                                                    GmEdgeTableWithProperties w0EdgeTable = edgeTable;
                                                    int w0_iterator = edgeTable.rNodeIdx(w0NbrEdgeRev);
                                                    w0EdgeTable.getSourceTable();
                                                    // Each path i -> v <- w adds
                                                    // rank(w)/(deg(v)*deg(w)), and w can be i itself.
                                                    // Example: flagged i and j with out-degrees 1 and 2
                                                    // and rank 0.5 each both point at unflagged v with
                                                    // in-degree 2, giving val(i) = 0.5/(2*1) + 0.5/(2*2)
                                                    // = 0.375.
                                                    sumW1 += ( merged.getRank(w0_iterator) / (merged.getDeg(v6_iterator) * merged.getDeg(w0_iterator)) );
                                                }
                                            }
                                        }
                                        // The partial sum through one intermediate vertex is added
                                        // once per edge, so parallel edges to the same v count
                                        // repeatedly.
                                        val += ( sumW1 );
                                    }
                                }
                            }
                        } else {
                            {
                                {
                                    // Unflagged vertices go backward then forward: from each
                                    // in-neighbour v, then to every out-neighbour w of v.
                                    long bound47 = edgeTable.rBegin(i + 1);
                                    for( long v7NbrEdgeRev = edgeTable.rBegin(i); v7NbrEdgeRev < bound47; v7NbrEdgeRev += 1) {
                                        edgeTable.eRev2Idx(v7NbrEdgeRev);
                                        GmEdgeTableWithProperties v7EdgeTable = edgeTable;
                                        int v7_iterator = edgeTable.rNodeIdx(v7NbrEdgeRev);
                                        v7EdgeTable.getSourceTable();
                                        double sumW2 = 0.0;
            sumW2 = 0.0;
                                        {
                                            {
                                                long bound46 = edgeTable.begin(v7_iterator + 1);
                                                for( long w1NbrEdge = edgeTable.begin(v7_iterator); w1NbrEdge < bound46; w1NbrEdge += 1) {
                                                    GmEdgeTableWithProperties w1EdgeTable = edgeTable;
                                                    int w1_iterator = edgeTable.nodeIdx(w1NbrEdge);
                                                    w1EdgeTable.getDestinationTable();
                                                    // Same weighting as the flagged case, with v now a
                                                    // source of i and w a destination of v.
                                                    sumW2 += ( merged.getRank(w1_iterator) / (merged.getDeg(v7_iterator) * merged.getDeg(w1_iterator)) );
                                                }
                                            }
                                        }
                                        val += ( sumW2 );
                                    }
                                }
                            }
                        }
                        // Overwrites the default written at the top of the iteration.
                        rankNext.set(i, val);
                        // The change is measured against merged, which still holds the previous
                        // round, not against the default just written.
                        diffPrv += Math.abs(val - merged.getRank(i));
                    }
            }
                
                diff.atomicAdd(diffPrv);
            Salsa.checkCancellation(getOrigin());
        }
    }


    /**
     * Parallel copy of this round's next values into the merged rank slots, making them the
     * previous-round values for the following compute pass.
     */
    private final class DirectedCopyNextToMerged extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        DirectedDegRank merged;
        DoubleProperty rankNext;
        GmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        GmVertexTableWithProperties nVertexTable;

        private DirectedCopyNextToMerged(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return runtimeConfig;
        }

        private TaskContext getOrigin() {
            return origin;
        }

        @LoopName("_foreach112")
        public void doSegment(int begin, int end) throws InterruptedException {
        int i;
            for(i = begin; i < end; i++) {
                merged.setRank(i, rankNext.get(i));
            }
            Salsa.checkCancellation(getOrigin());
        }
    }


    /**
     * Parallel copy of final merged ranks into the caller's output property after the loop ends.
     */
    private final class DirectedFinalCopyRank extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        DoubleProperty rank;
        DirectedDegRank merged;
        GmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        GmVertexTableWithProperties iterVertexTable;

        private DirectedFinalCopyRank(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return runtimeConfig;
        }

        private TaskContext getOrigin() {
            return origin;
        }

        @LoopName("_foreach113")
        public void doSegment(int begin, int end) throws InterruptedException {
        int i;
            for(i = begin; i < end; i++) {
                rank.set(i, merged.getRank(i));
            }
            Salsa.checkCancellation(getOrigin());
        }
    }

    /**
     * Same two-double interleaved off-heap layout as the directed array. It is a separate type so
     * that the undirected loop objects are typed against it.
     */
    private static final class UndirectedDegRank extends AbstractMergedProperty implements MemoryResource {
        private static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();

        /**
         * Two doubles per entry; the byte term contributes zero.
         */
        private static final long ENTRY_SIZE = UnsafeUtils.SIZE_OF_Double +
                UnsafeUtils.SIZE_OF_Double +
                0 * UnsafeUtils.SIZE_OF_Byte;

        private static final long degOffset = 0;
        private static final long rankOffset = degOffset + UnsafeUtils.SIZE_OF_Double;

        private final long baseAddress;
        private final long size;
        /**
         * Cleared by close, so the block is freed at most once.
         */
        private boolean allocated = true;

        private UndirectedDegRank(long size) {
            // Every slot is written by the count and seeding passes before the propagation loop
            // reads it.
            baseAddress = UnsafeUtils.allocateMemory(size * ENTRY_SIZE, false);
            this.size = size;
        }

        @Override
        public void close() {
            // Repeated close calls after the first do nothing.
            if (allocated) {
                UnsafeUtils.freeMemory(baseAddress, size * ENTRY_SIZE);
                allocated = false;
            }
        }

        private long getDegAddress(long index) {
            // Degree at offset zero of entry index.
            return baseAddress + index * ENTRY_SIZE + degOffset;
        }

        private double getDeg(long index) {
            return UNSAFE.getDouble(null, getDegAddress(index));
        }

        private void setDeg(long index, double value) {
            UNSAFE.putDouble(null, getDegAddress(index), value);
        }

        private long getRankAddress(long index) {
            // Rank one double past the degree in the same entry.
            return baseAddress + index * ENTRY_SIZE + rankOffset;
        }

        private double getRank(long index) {
            return UNSAFE.getDouble(null, getRankAddress(index));
        }

        private void setRank(long index, double value) {
            UNSAFE.putDouble(null, getRankAddress(index), value);
        }
    }
    /**
     * @param graph0 the graph
     * @param isLeftName name of bipartite nodepart, i.e., 0: auths, 1: hubs
     * @param tol error tolerance for differences in successive rank
     * @param max_iter maximum number of Salsa iteration
     * @param rankName output: salsa of rank.
     */
    @Procedure
    public void salsaUndirected0(GmGraphWithProperties graph0,
        @Node String isLeftName,
        double tol,
        int max_iter,
        @Node String rankName) throws InterruptedException {
        // The cast throws ClassCastException when the graph is not undirected; that happens before
        // the try, so cleanup does not run.
        UndirectedGmGraph G = (UndirectedGmGraph) graph0.getGraph();
        GmVertexTableWithProperties nVertexTable = graph0.getMainVertexTable();
        GmEdgeTableWithProperties nEdgeTable = graph0.getMainEdgeTable();
        // Semi-sortedness is required here as well, checked before the try.
        if (!G.isSemiSorted()) throw new IllegalArgumentException("graph " + G + " is not semi-sorted");
        try {
        // A property of the wrong type fails at this cast inside the try, so cleanup still runs.
        BooleanProperty isLeft = (BooleanProperty) graph0.getVertexPropertyByName(isLeftName);
            if (isLeft.size() != G.numVertices()) {
                throw new IllegalArgumentException(isLeft + " is not a valid " + "node" + " property for " + G);
            }
        
            DoubleProperty rank = (DoubleProperty) graph0.getVertexPropertyByName(rankName);
            // Output property must have one slot per vertex.
            if (rank.size() != G.numVertices()) {
                throw new IllegalArgumentException(rank + " is not a valid " + "node" + " property for " + G);
            }
        

        
            long N = 0;
            
            String mergedProperty5 = "$mergedProperty5$0";
            // Merged degree-and-rank array, registered under its own internal name and through
            // addResource.
            UndirectedDegRank __mergedProperty5 = new UndirectedDegRank(nVertexTable.numVertices());
            graph0.addVertexPropertyByName(mergedProperty5, __mergedProperty5);
            addResource(__mergedProperty5);
            
            
            // Copies caller ranks in; for a non-empty graph the seeding pass overwrites every
            // index afterwards.
            UndirectedInitMergedRank __undirectedInitMergedRank = new UndirectedInitMergedRank(getRuntimeConfig(), getOrigin());
            __undirectedInitMergedRank.graph = G;
            __undirectedInitMergedRank.graphWithProperties = graph0;
            __undirectedInitMergedRank.vertexTable = nVertexTable;
            __undirectedInitMergedRank.edgeTable = nEdgeTable;
            __undirectedInitMergedRank.rank = rank;
            __undirectedInitMergedRank.merged = __mergedProperty5;
            __undirectedInitMergedRank.from = 0;
            __undirectedInitMergedRank.to = nVertexTable.numVertices();
            Parallel.foreach(__undirectedInitMergedRank);
            
            
            N = nVertexTable.numVertices();
            UndirectedCopyRankOut __undirectedCopyRankOut = new UndirectedCopyRankOut(getRuntimeConfig(), getOrigin());
            // Empty graph: copies over zero vertices, closes the array and returns, with cleanup
            // still running from finally.
            if (N == 0) {
                __undirectedCopyRankOut.graph = G;
                __undirectedCopyRankOut.graphWithProperties = graph0;
                __undirectedCopyRankOut.vertexTable = nVertexTable;
                __undirectedCopyRankOut.edgeTable = nEdgeTable;
                __undirectedCopyRankOut.merged = __mergedProperty5;
                __undirectedCopyRankOut.rank = rank;
                __undirectedCopyRankOut.from = 0;
                __undirectedCopyRankOut.to = nVertexTable.numVertices();
                Parallel.foreach(__undirectedCopyRankOut);
                __mergedProperty5.close();
                return;
            }
            double diff = 0.0;
            int cnt = 0;
            int numHubs = 0;
            int cntN1 = 0;
            int numAuths = 0;
            
            // Counting pass fills degrees using the vertex table's outDegree and inDegree and
            // totals flagged vertices.
            UndirectedCountLeft __undirectedCountLeft = new UndirectedCountLeft(getRuntimeConfig(), getOrigin());
            __undirectedCountLeft.cntN1.set(0);
            __undirectedCountLeft.graph = G;
            __undirectedCountLeft.graphWithProperties = graph0;
            __undirectedCountLeft.vertexTable = nVertexTable;
            __undirectedCountLeft.edgeTable = nEdgeTable;
            __undirectedCountLeft.isLeft = isLeft;
            __undirectedCountLeft.merged = __mergedProperty5;
            __undirectedCountLeft.from = 0;
            __undirectedCountLeft.to = nVertexTable.numVertices();
            Parallel.foreach(__undirectedCountLeft);
            cntN1 = __undirectedCountLeft.cntN1.get();
            
            numHubs = cntN1;
            // Hubs are the flagged vertices and authorities the remainder; e.g. N = 4 with 1
            // flagged gives 1 and 3.
            numAuths = ( (int) N - numHubs );
            
            
            // Seeds 1/numHubs on flagged vertices and 1/numAuths on the others.
            UndirectedInitRankValues __undirectedInitRankValues = new UndirectedInitRankValues(getRuntimeConfig(), getOrigin());
            __undirectedInitRankValues.graph = G;
            __undirectedInitRankValues.graphWithProperties = graph0;
            __undirectedInitRankValues.vertexTable = nVertexTable;
            __undirectedInitRankValues.edgeTable = nEdgeTable;
            __undirectedInitRankValues.numAuths = numAuths;
            __undirectedInitRankValues.numHubs = numHubs;
            __undirectedInitRankValues.isLeft = isLeft;
            __undirectedInitRankValues.merged = __mergedProperty5;
            __undirectedInitRankValues.from = 0;
            __undirectedInitRankValues.to = nVertexTable.numVertices();
            Parallel.foreach(__undirectedInitRankValues);
            // Here the String holds the property name and _G_rank_next0 holds the property itself,
            // which is the reverse of the directed variant's naming.
            String _G_rank_next = "$_G_rank_next0$1";
            DoubleProperty _G_rank_next0 = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(nVertexTable.numVertices()));
            graph0.addVertexPropertyByName(_G_rank_next, _G_rank_next0);
            addResource(_G_rank_next0);
            
            
            // Loop objects are reused across rounds; fields are set again each round.
            UndirectedComputeNext __undirectedComputeNext = new UndirectedComputeNext(getRuntimeConfig(), getOrigin());
            UndirectedCopyNextToMerged __undirectedCopyNextToMerged = new UndirectedCopyNextToMerged(getRuntimeConfig(), getOrigin());
            // Runs at least one round; stops when diff <= tol or cnt reaches max_iter.
            do {
                cnt++;
                diff = 0.0;
                
                // Clears the reused change accumulator so each round's diff stands alone.
                __undirectedComputeNext.diff.set(0.0);
                __undirectedComputeNext.merged = __mergedProperty5;
                __undirectedComputeNext.rankNext = _G_rank_next0;
                __undirectedComputeNext.isLeft = isLeft;
                __undirectedComputeNext.graph = G;
                __undirectedComputeNext.graphWithProperties = graph0;
                __undirectedComputeNext.vertexTable = nVertexTable;
                __undirectedComputeNext.edgeTable = nEdgeTable;
                __undirectedComputeNext.from = 0;
                __undirectedComputeNext.to = nVertexTable.numVertices();
                Parallel.foreach(__undirectedComputeNext);
                diff = __undirectedComputeNext.diff.get();
                
                
                // Copy runs after compute completes, keeping compute reads on previous-round
                // values.
                __undirectedCopyNextToMerged.graph = G;
                __undirectedCopyNextToMerged.graphWithProperties = graph0;
                __undirectedCopyNextToMerged.vertexTable = nVertexTable;
                __undirectedCopyNextToMerged.edgeTable = nEdgeTable;
                __undirectedCopyNextToMerged.rankNext = _G_rank_next0;
                __undirectedCopyNextToMerged.merged = __mergedProperty5;
                __undirectedCopyNextToMerged.from = 0;
                __undirectedCopyNextToMerged.to = nVertexTable.numVertices();
                Parallel.foreach(__undirectedCopyNextToMerged);
                
                checkCancellation(getOrigin());
                
            } while ((diff > tol) && (cnt < max_iter));
        
            
            // Publishes final ranks to the caller's property, then frees the scratch and merged
            // arrays.
            UndirectedFinalCopyRank __undirectedFinalCopyRank = new UndirectedFinalCopyRank(getRuntimeConfig(), getOrigin());
            __undirectedFinalCopyRank.graph = G;
            __undirectedFinalCopyRank.graphWithProperties = graph0;
            __undirectedFinalCopyRank.vertexTable = nVertexTable;
            __undirectedFinalCopyRank.edgeTable = nEdgeTable;
            __undirectedFinalCopyRank.merged = __mergedProperty5;
            __undirectedFinalCopyRank.rank = rank;
            __undirectedFinalCopyRank.from = 0;
            __undirectedFinalCopyRank.to = nVertexTable.numVertices();
            Parallel.foreach(__undirectedFinalCopyRank);
            _G_rank_next0.close();
            __mergedProperty5.close();
        } finally {cleanup();}
        
    }

    /**
     * Parallel copy of caller ranks into the undirected merged array.
     */
    private final class UndirectedInitMergedRank extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        UndirectedDegRank merged;
        DoubleProperty rank;
        UndirectedGmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        GmVertexTableWithProperties iterVertexTable;

        private UndirectedInitMergedRank(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return runtimeConfig;
        }

        private TaskContext getOrigin() {
            return origin;
        }

        @LoopName("_foreach114")
        public void doSegment(int begin, int end) throws InterruptedException {
        int i;
            for(i = begin; i < end; i++) {
                merged.setRank(i, rank.get(i));
            }
            Salsa.checkCancellation(getOrigin());
        }
    }


    /**
     * Parallel copy back to the caller's property; used on the empty-graph path.
     */
    private final class UndirectedCopyRankOut extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        DoubleProperty rank;
        UndirectedDegRank merged;
        UndirectedGmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        GmVertexTableWithProperties iterVertexTable;

        private UndirectedCopyRankOut(RuntimeConfig runtimeConfig, TaskContext origin) {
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
        public void doSegment(int begin, int end) throws InterruptedException {
        int i;
            for(i = begin; i < end; i++) {
                rank.set(i, merged.getRank(i));
            }
            Salsa.checkCancellation(getOrigin());
        }
    }


    /**
     * Stores out-degree for flagged vertices and in-degree for the rest, and counts the flagged
     * ones.
     */
    private final class UndirectedCountLeft extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        UndirectedDegRank merged;
        BooleanProperty isLeft;
        UndirectedGmGraph graph;
        GmAtomicInteger cntN1 = new GmAtomicInteger(0);
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        GmVertexTableWithProperties mergedVertexTable;

        private UndirectedCountLeft(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return runtimeConfig;
        }

        private TaskContext getOrigin() {
            return origin;
        }

        @LoopName("_foreach116")
        public void doSegment(int begin, int end) throws InterruptedException {
        int i;
                // Chunk-local counter, published with a single atomicAdd per chunk.
                int cntN1Prv = 0;
            cntN1Prv = 0;
                for( i = begin; i < end; i++) {
                    merged.setDeg(i, isLeft.get(i) ? ((double) (int) vertexTable.outDegree(i)) : ((double) (int) vertexTable.inDegree(i)));
                    
                    if((isLeft.get(i))) {
                        cntN1Prv = ((int) cntN1Prv + (int) 1);
                    }
                }
                
                cntN1.atomicAdd(cntN1Prv);
            Salsa.checkCancellation(getOrigin());
        }
    }


    /**
     * Parallel seeding by side size; numHubs and numAuths come from the caller.
     */
    private final class UndirectedInitRankValues extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        UndirectedDegRank merged;
        BooleanProperty isLeft;
        int numHubs = 0;
        int numAuths = 0;
        UndirectedGmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        GmVertexTableWithProperties rankVertexTable;

        private UndirectedInitRankValues(RuntimeConfig runtimeConfig, TaskContext origin) {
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
        public void doSegment(int begin, int end) throws InterruptedException {
        int i;
            for(i = begin; i < end; i++) {
                

                // With 1 hub and 3 authorities, the hub gets 1.0 and each authority about 0.333.
                merged.setRank(i, 1.0 / ((isLeft.get(i) ? numHubs : numAuths)));
            }
            Salsa.checkCancellation(getOrigin());
        }
    }


    /**
     * Same two-hop propagation as the directed compute pass, reading neighbours through the edge
     * table's begin and rBegin ranges.
     */
    private final class UndirectedComputeNext extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        UndirectedGmGraph graph;
        BooleanProperty isLeft;
        DoubleProperty rankNext;
        UndirectedDegRank merged;
        GmAtomicDouble diff = new GmAtomicDouble(0.0);
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        GmVertexTableWithProperties mergedVertexTable;

        private UndirectedComputeNext(RuntimeConfig runtimeConfig, TaskContext origin) {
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
        public void doSegment(int begin, int end) throws InterruptedException {
        int i;
                double diffPrv = 0.0;
            diffPrv = 0.0;
                for( i = begin; i < end; i++) {
                    // Default keeps isolated vertices at their current rank.
                    rankNext.set(i, merged.getRank(i));
                    
                    // Skips vertices whose out- plus in-degree is zero.
                    if(((((int) vertexTable.outDegree(i)) + ((int) vertexTable.inDegree(i))) > ((int) 0))) {
                        double val = 0.0;
            val = 0.0;
                        if( isLeft.get(i)) {
                            {
                                {
                                    // Flagged: walk out-edges of i in [begin(i), begin(i+1)), then
                                    // in-edges of each destination.
                                    long bound41 = edgeTable.begin(i + 1);
                                    for( long v6NbrEdge = edgeTable.begin(i); v6NbrEdge < bound41; v6NbrEdge += 1) {
                                        GmEdgeTableWithProperties v6EdgeTable = edgeTable;
                                        int v6_iterator = edgeTable.nodeIdx(v6NbrEdge);
                                        v6EdgeTable.getDestinationTable();
                                        double sumW1 = 0.0;
            sumW1 = 0.0;
                                        {
                                            {
                                                long bound40 = edgeTable.rBegin(v6_iterator + 1);
                                                for( long w0NbrEdgeRev = edgeTable.rBegin(v6_iterator); w0NbrEdgeRev < bound40; w0NbrEdgeRev += 1) {
                                                    edgeTable.eRev2Idx(w0NbrEdgeRev);
                                                    GmEdgeTableWithProperties w0EdgeTable = edgeTable;
                                                    int w0_iterator = edgeTable.rNodeIdx(w0NbrEdgeRev);
                                                    w0EdgeTable.getSourceTable();
                                                    // Adds rank(w)/(deg(v)*deg(w)) for each path, with
                                                    // deg taken from the merged array.
                                                    sumW1 += ( merged.getRank(w0_iterator) / (merged.getDeg(v6_iterator) * merged.getDeg(w0_iterator)) );
                                                }
                                            }
                                        }
                                        val += ( sumW1 );
                                    }
                                }
                            }
                        } else {
                            {
                                {
                                    // Unflagged: walk in-edges of i in [rBegin(i), rBegin(i+1)),
                                    // then out-edges of each source.
                                    long bound43 = edgeTable.rBegin(i + 1);
                                    for( long v7NbrEdgeRev = edgeTable.rBegin(i); v7NbrEdgeRev < bound43; v7NbrEdgeRev += 1) {
                                        edgeTable.eRev2Idx(v7NbrEdgeRev);
                                        GmEdgeTableWithProperties v7EdgeTable = edgeTable;
                                        int v7_iterator = edgeTable.rNodeIdx(v7NbrEdgeRev);
                                        v7EdgeTable.getSourceTable();
                                        double sumW2 = 0.0;
            sumW2 = 0.0;
                                        {
                                            {
                                                long bound42 = edgeTable.begin(v7_iterator + 1);
                                                for( long w1NbrEdge = edgeTable.begin(v7_iterator); w1NbrEdge < bound42; w1NbrEdge += 1) {
                                                    GmEdgeTableWithProperties w1EdgeTable = edgeTable;
                                                    int w1_iterator = edgeTable.nodeIdx(w1NbrEdge);
                                                    w1EdgeTable.getDestinationTable();
                                                    // Mirrored weighting: w is a destination of v and v
                                                    // a source of i.
                                                    sumW2 += ( merged.getRank(w1_iterator) / (merged.getDeg(v7_iterator) * merged.getDeg(w1_iterator)) );
                                                }
                                            }
                                        }
                                        val += ( sumW2 );
                                    }
                                }
                            }
                        }
                        rankNext.set(i, val);
                        // Change against the previous-round value still held in merged.
                        diffPrv += Math.abs(val - merged.getRank(i));
                    }
            }
                
                // One atomic add per chunk carries the chunk's change total to the caller.
                diff.atomicAdd(diffPrv);
            Salsa.checkCancellation(getOrigin());
        }
    }


    /**
     * Parallel copy of next values into merged rank slots at the end of each round.
     */
    private final class UndirectedCopyNextToMerged extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        UndirectedDegRank merged;
        DoubleProperty rankNext;
        UndirectedGmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        GmVertexTableWithProperties nVertexTable;

        private UndirectedCopyNextToMerged(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return runtimeConfig;
        }

        private TaskContext getOrigin() {
            return origin;
        }

        @LoopName("_foreach123")
        public void doSegment(int begin, int end) throws InterruptedException {
        int i;
            for(i = begin; i < end; i++) {
                merged.setRank(i, rankNext.get(i));
            }
            Salsa.checkCancellation(getOrigin());
        }
    }


    /**
     * Parallel copy of converged ranks into the caller's output property.
     */
    private final class UndirectedFinalCopyRank extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        DoubleProperty rank;
        UndirectedDegRank merged;
        UndirectedGmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        GmVertexTableWithProperties iterVertexTable;

        private UndirectedFinalCopyRank(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return runtimeConfig;
        }

        private TaskContext getOrigin() {
            return origin;
        }

        @LoopName("_foreach124")
        public void doSegment(int begin, int end) throws InterruptedException {
        int i;
            for(i = begin; i < end; i++) {
                rank.set(i, merged.getRank(i));
            }
            Salsa.checkCancellation(getOrigin());
        }
    }

    /**
     * @param graph0 the graph
     * @param isLeftName name of bipartite nodepart, i.e., 0: auths, 1: hubs
     * @param tol error tolerance for differences in successive rank
     * @param max_iter maximum number of Salsa iteration
     * @param rankName output: salsa of rank.
     */
    @Procedure
    public void salsaHeterogeneous0(GmGraphWithProperties graph0,
        @Node String isLeftName,
        double tol,
        int max_iter,
        @Node String rankName) throws InterruptedException {
        // Multi-table path. No merged array is used: degree, rank and next-rank are double
        // properties looked up by name in each vertex table, and ranks are read and written
        // directly in the output property.
        GmGraph G = graph0.getGraph();
        // Checked before the try, so failure skips cleanup.
        if (!G.isSemiSorted()) throw new IllegalArgumentException("graph " + G + " is not semi-sorted");
        try {
            long N = 0;
            
            // Total vertex count across all tables; it sets the authority count below.
            N = G.numVertices();
            // Empty graph returns before anything is allocated, leaving the output rank untouched;
            // cleanup still runs.
            if (N == 0) {
                return;
            }
            // A degree property under this internal name is added to every vertex table, so loops
            // can find a neighbour's degree by name in whichever table it lives.
            String _G_deg = "$_G_deg$0";
            // allocate temp partial properties for temp/global
            for (GmVertexTableWithProperties tableProps : graph0.getVertexTables()) {
                DoubleProperty partialDeg = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(tableProps.numVertices()));
                tableProps.addPropertyByName(_G_deg,partialDeg);
                addResource(partialDeg);
            }
            double diff = 0.0;
            int cnt = 0;
            int numHubs = 0;
            int cntN1 = 0;
            int numAuths = 0;
            
            HeteroCountLeft __heteroCountLeft = new HeteroCountLeft(getRuntimeConfig(), getOrigin());
            // Counts flagged vertices table by table. The counter is primed with the running total
            // before each run and read back after, so it accumulates over all tables: tables with
            // 2 and 3 flagged vertices give 2, then 5.
            for (GmVertexTableWithProperties mergedVertexTable : graph0.getVertexTables()) {
                GmSetProperty<String> mergedLabels = mergedVertexTable.getVertexLabels();
                __heteroCountLeft.mergedVertexTable = mergedVertexTable;
                __heteroCountLeft.mergedLabels = mergedLabels;
                __heteroCountLeft.from = 0;
                __heteroCountLeft.to = mergedVertexTable.numVertices();
                __heteroCountLeft.cntN1.set(cntN1);
                __heteroCountLeft.graph = G;
                __heteroCountLeft.graphWithProperties = graph0;
                __heteroCountLeft.isLeftName = isLeftName;
                __heteroCountLeft.degName = _G_deg;
                Parallel.foreach(__heteroCountLeft);
                cntN1 = __heteroCountLeft.cntN1.get();
            }
            // Hubs are all flagged vertices across tables; authorities are the remaining vertices
            // of the whole graph.
            numHubs = cntN1;
            numAuths = ( (int) N - numHubs );
            
            HeteroInitRankValues __heteroInitRankValues = new HeteroInitRankValues(getRuntimeConfig(), getOrigin());
            // Seeds the output rank property in each table directly, with 1/numHubs or 1/numAuths
            // by side.
            for (GmVertexTableWithProperties rankVertexTable : graph0.getVertexTables()) {
                GmSetProperty<String> rankLabels = rankVertexTable.getVertexLabels();
                __heteroInitRankValues.rankVertexTable = rankVertexTable;
                __heteroInitRankValues.rankLabels = rankLabels;
                __heteroInitRankValues.from = 0;
                __heteroInitRankValues.to = rankVertexTable.numVertices();
                __heteroInitRankValues.graph = G;
                __heteroInitRankValues.graphWithProperties = graph0;
                __heteroInitRankValues.numAuths = numAuths;
                __heteroInitRankValues.numHubs = numHubs;
                __heteroInitRankValues.isLeftName = isLeftName;
                __heteroInitRankValues.rankName = rankName;
                Parallel.foreach(__heteroInitRankValues);
            }
            // Per-table scratch for next-round ranks, found by name in the compute and copy loops.
            String _G_rank_next = "$_G_rank_next0$0";
            // allocate temp partial properties for temp/global
            for (GmVertexTableWithProperties tableProps : graph0.getVertexTables()) {
                DoubleProperty partialRankNext = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(tableProps.numVertices()));
                tableProps.addPropertyByName(_G_rank_next,partialRankNext);
                addResource(partialRankNext);
            }
            
            
            HeteroComputeNext __heteroComputeNext = new HeteroComputeNext(getRuntimeConfig(), getOrigin());
            HeteroCopyNextTables __heteroCopyNextTables = new HeteroCopyNextTables(getRuntimeConfig(), getOrigin());
            // At least one round; continues while diff > tol and cnt < max_iter.
            do {
                cnt++;
                diff = 0.0;
                
                // Every table is computed before any table is copied. Neighbours in other tables
                // are therefore read at their previous-round rank.
                for (GmVertexTableWithProperties mergedVertexTable : graph0.getVertexTables()) {
                    GmSetProperty<String> mergedLabels = mergedVertexTable.getVertexLabels();
                    __heteroComputeNext.mergedVertexTable = mergedVertexTable;
                    __heteroComputeNext.mergedLabels = mergedLabels;
                    __heteroComputeNext.from = 0;
                    __heteroComputeNext.to = mergedVertexTable.numVertices();
                    // diff is primed with the running total across tables, so after the last table
                    // it holds the whole round's change.
                    __heteroComputeNext.diff.set(diff);
                    __heteroComputeNext.rankName = rankName;
                    __heteroComputeNext.rankNextName = _G_rank_next;
                    __heteroComputeNext.degName = _G_deg;
                    __heteroComputeNext.isLeftName = isLeftName;
                    __heteroComputeNext.graph = G;
                    __heteroComputeNext.graphWithProperties = graph0;
                    Parallel.foreach(__heteroComputeNext);
                    diff = __heteroComputeNext.diff.get();
                }
                
                
                // Copies each table's next values into its output rank property, which is also the
                // property the next round reads.
                for (GmVertexTableWithProperties nVertexTable : graph0.getVertexTables()) {
                    GmSetProperty<String> nLabels = nVertexTable.getVertexLabels();
                    __heteroCopyNextTables.nVertexTable = nVertexTable;
                    __heteroCopyNextTables.nLabels = nLabels;
                    __heteroCopyNextTables.from = 0;
                    __heteroCopyNextTables.to = nVertexTable.numVertices();
                    __heteroCopyNextTables.graph = G;
                    __heteroCopyNextTables.graphWithProperties = graph0;
                    __heteroCopyNextTables.rankNextName = _G_rank_next;
                    __heteroCopyNextTables.rankName = rankName;
                    Parallel.foreach(__heteroCopyNextTables);
                }
                
                checkCancellation(getOrigin());
                
            } while ((diff > tol) && (cnt < max_iter));
        
            // Closes each table's degree property after the loop; the scratch next-rank properties
            // are closed just below.
            for (GmVertexTableWithProperties table : graph0.getVertexTables()) {
                table.getPropertyByName(_G_deg).close();
            }
            
            
            // deallocate temp partial properties
            
            for (GmVertexTableWithProperties table : graph0.getVertexTables()) {
                table.getPropertyByName(_G_rank_next).close();
            }
        
        } finally {cleanup();}
        
    }

    /**
     * Per-table counting pass: the caller sets the vertex table, and each vertex's side-dependent
     * degree goes into that table's degree property.
     */
    private final class HeteroCountLeft extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        String degName;
        String isLeftName;
        GmGraph graph;
        GmAtomicInteger cntN1 = new GmAtomicInteger(0);
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties mergedVertexTable;
        GmSetProperty<String> mergedLabels;

        private HeteroCountLeft(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return runtimeConfig;
        }

        private TaskContext getOrigin() {
            return origin;
        }

        @LoopName("_foreach125")
        public void doSegment(int begin, int end) throws InterruptedException {
        int i;
            // Properties are resolved by name once per chunk, from the vertex table currently
            // assigned by the caller.
            BooleanProperty mergedIsLeft = (BooleanProperty) mergedVertexTable.getPropertyByName(isLeftName);
            
            DoubleProperty mergedDeg = (DoubleProperty) mergedVertexTable.getPropertyByName(degName);
            
            
                // Chunk-local count, published with one atomicAdd, which adds to the running total
                // the caller primed.
                int cntN1Prv = 0;
            cntN1Prv = 0;
                for( i = begin; i < end; i++) {
                    // Degree uses this table's outDegree or inDegree, depending on the vertex's
                    // flag.
                    mergedDeg.set(i, mergedIsLeft.get(i) ? ((double) (int) mergedVertexTable.outDegree(i)) : ((double) (int) mergedVertexTable.inDegree(i)));
                    
                    if((mergedIsLeft.get(i))) {
                        cntN1Prv = ((int) cntN1Prv + (int) 1);
                    }
                }
                
                cntN1.atomicAdd(cntN1Prv);
            Salsa.checkCancellation(getOrigin());
        }
    }


    /**
     * Per-table seeding pass writing straight into the output rank property.
     */
    private final class HeteroInitRankValues extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        String rankName;
        String isLeftName;
        int numHubs = 0;
        int numAuths = 0;
        GmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties rankVertexTable;
        GmSetProperty<String> rankLabels;

        private HeteroInitRankValues(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return runtimeConfig;
        }

        private TaskContext getOrigin() {
            return origin;
        }

        @LoopName("_foreach126")
        public void doSegment(int begin, int end) throws InterruptedException {
        int i;
            // Looks up the flag and rank properties in the table set by the caller, once per
            // chunk.
            BooleanProperty rankIsLeft = (BooleanProperty) rankVertexTable.getPropertyByName(isLeftName);
            
            DoubleProperty rankRank = (DoubleProperty) rankVertexTable.getPropertyByName(rankName);
            
            
            for(i = begin; i < end; i++) {
                

                // A vertex's seed depends only on its side's global size, not on which table holds
                // it.
                rankRank.set(i, 1.0 / ((rankIsLeft.get(i) ? numHubs : numAuths)));
            }
            Salsa.checkCancellation(getOrigin());
        }
    }


    /**
     * Per-table compute pass. Edges may lie in several edge tables, so each hop walks every edge
     * table attached to the relevant vertex table, and each neighbour's degree and rank are read
     * from its own table.
     */
    private final class HeteroComputeNext extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        GmGraph graph;
        String isLeftName;
        String degName;
        String rankNextName;
        String rankName;
        GmAtomicDouble diff = new GmAtomicDouble(0.0);
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties mergedVertexTable;
        GmSetProperty<String> mergedLabels;

        private HeteroComputeNext(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return runtimeConfig;
        }

        private TaskContext getOrigin() {
            return origin;
        }

        @LoopName("_foreach127")
        public void doSegment(int begin, int end) throws InterruptedException {
        int i;
            DoubleProperty mergedRank = (DoubleProperty) mergedVertexTable.getPropertyByName(rankName);
            
            DoubleProperty mergedRankNext = (DoubleProperty) mergedVertexTable.getPropertyByName(rankNextName);
            
            DoubleProperty mergedDeg = (DoubleProperty) mergedVertexTable.getPropertyByName(degName);
            
            BooleanProperty mergedIsLeft = (BooleanProperty) mergedVertexTable.getPropertyByName(isLeftName);
            
            
                double diffPrv = 0.0;
            diffPrv = 0.0;
                for( i = begin; i < end; i++) {
                    // Default keeps the current rank for vertices without edges.
                    mergedRankNext.set(i, mergedRank.get(i));
                    
                    // Degree test uses this table's counts; vertices with none are skipped.
                    if(((((int) mergedVertexTable.outDegree(i)) + ((int) mergedVertexTable.inDegree(i))) > ((int) 0))) {
                        double val = 0.0;
            val = 0.0;
                        if( mergedIsLeft.get(i)) {
                            {
                                // Out-edges of i may be spread over every edge table whose source
                                // is this vertex table; each has its own begin array indexed by i.
                                for (GmEdgeTableWithProperties v6EdgeTable : mergedVertexTable.getEdgeTablesWhereSource()) {
                                    LongArray v6Begin0 = v6EdgeTable.getBegin();
                                    GmVertexTableWithProperties v6VertexTableProperties = v6EdgeTable.getDestinationTable();
                                    v6VertexTableProperties.getVertexLabels();
                                    // Intermediate vertex v6 lives in this edge table's
                                    // destination table, so its degree and rank properties come
                                    // from there.
                                    GmVertexTableWithProperties v6VertexTable = v6EdgeTable.getDestinationTable();
                                    DoubleProperty v6Deg = (DoubleProperty) v6VertexTableProperties.getPropertyByName(degName);
                                    DoubleProperty v6Rank = (DoubleProperty) v6VertexTableProperties.getPropertyByName(rankName);
                                    {
                                        long bound37 = v6Begin0.get(i + 1);
                                        for( long v6NbrEdge = v6Begin0.get(i); v6NbrEdge < bound37; v6NbrEdge += 1) {
                                            // v6 is an index inside the destination table, not
                                            // inside this vertex table.
                                            int v6 = v6EdgeTable.nodeIdx(v6NbrEdge);
                                            double sumW1 = 0.0;
            sumW1 = 0.0;
                                            {
                                                // Second hop: incoming edges of v6 may sit in any
                                                // edge table whose destination is v6's table, with
                                                // rBegin indexed by v6.
                                                for (GmEdgeTableWithProperties w0EdgeTable : v6VertexTable.getEdgeTablesWhereDestination()) {
                                                    LongArray w0Begin0 = w0EdgeTable.getRBegin();
                                                    GmVertexTableWithProperties w0VertexTableProperties = w0EdgeTable.getSourceTable();
                                                    w0VertexTableProperties.getVertexLabels();
                                                    w0EdgeTable.getSourceTable();
                                                    DoubleProperty w0Deg = (DoubleProperty) w0VertexTableProperties.getPropertyByName(degName);
                                                    // w0 lives in that edge table's source table, so its
                                                    // rank and degree are fetched from it.
                                                    DoubleProperty w0Rank = (DoubleProperty) w0VertexTableProperties.getPropertyByName(rankName);
                                                    {
                                                        long bound36 = w0Begin0.get(v6 + 1);
                                                        for( long w0NbrEdgeRev = w0Begin0.get(v6); w0NbrEdgeRev < bound36; w0NbrEdgeRev += 1) {
                                                            w0EdgeTable.eRev2Idx(w0NbrEdgeRev);
                                                            int w0 = w0EdgeTable.rNodeIdx(w0NbrEdgeRev);
                                                            // Each path adds rank(w)/(deg(v)*deg(w)), with every
                                                            // factor read from the table that owns the vertex.
                                                            sumW1 += ( w0Rank.get(w0) / (v6Deg.get(v6) * w0Deg.get(w0)) );
                                                        }
                                                    }
                                                }
                                            }
                                            val += ( sumW1 );
                                        }
                                    }
                                }
                            }
                        } else {
                            {
                                // Unflagged: incoming edges of i may be spread over every edge
                                // table whose destination is this vertex table, using rBegin
                                // indexed by i.
                                for (GmEdgeTableWithProperties v7EdgeTable : mergedVertexTable.getEdgeTablesWhereDestination()) {
                                    LongArray v7Begin0 = v7EdgeTable.getRBegin();
                                    GmVertexTableWithProperties v7VertexTableProperties = v7EdgeTable.getSourceTable();
                                    v7VertexTableProperties.getVertexLabels();
                                    GmVertexTableWithProperties v7VertexTable = v7EdgeTable.getSourceTable();
                                    DoubleProperty v7Deg = (DoubleProperty) v7VertexTableProperties.getPropertyByName(degName);
                                    DoubleProperty v7Rank = (DoubleProperty) v7VertexTableProperties.getPropertyByName(rankName);
                                    {
                                        long bound39 = v7Begin0.get(i + 1);
                                        for( long v7NbrEdgeRev = v7Begin0.get(i); v7NbrEdgeRev < bound39; v7NbrEdgeRev += 1) {
                                            v7EdgeTable.eRev2Idx(v7NbrEdgeRev);
                                            // v7 is the source vertex index within this edge
                                            // table's source table.
                                            int v7 = v7EdgeTable.rNodeIdx(v7NbrEdgeRev);
                                            double sumW2 = 0.0;
            sumW2 = 0.0;
                                            {
                                                // Second hop: out-edges of v7 across every edge
                                                // table whose source is v7's table.
                                                for (GmEdgeTableWithProperties w1EdgeTable : v7VertexTable.getEdgeTablesWhereSource()) {
                                                    LongArray w1Begin0 = w1EdgeTable.getBegin();
                                                    GmVertexTableWithProperties w1VertexTableProperties = w1EdgeTable.getDestinationTable();
                                                    w1VertexTableProperties.getVertexLabels();
                                                    w1EdgeTable.getDestinationTable();
                                                    DoubleProperty w1Deg = (DoubleProperty) w1VertexTableProperties.getPropertyByName(degName);
                                                    DoubleProperty w1Rank = (DoubleProperty) w1VertexTableProperties.getPropertyByName(rankName);
                                                    {
                                                        long bound38 = w1Begin0.get(v7 + 1);
                                                        for( long w1NbrEdge = w1Begin0.get(v7); w1NbrEdge < bound38; w1NbrEdge += 1) {
                                                            int w1 = w1EdgeTable.nodeIdx(w1NbrEdge);
                                                            // Same weighting with w now a destination of v.
                                                            sumW2 += ( w1Rank.get(w1) / (v7Deg.get(v7) * w1Deg.get(w1)) );
                                                        }
                                                    }
                                                }
                                            }
                                            val += ( sumW2 );
                                        }
                                    }
                                }
                            }
                        }
                        // Next rank goes to the scratch property; the output rank keeps the
                        // previous round until the copy pass.
                        mergedRankNext.set(i, val);
                        // Change is measured against the previous-round value in the output rank
                        // property.
                        diffPrv += Math.abs(val - mergedRank.get(i));
                    }
            }
                
                // Adds this chunk's change to the running total the caller primed.
                diff.atomicAdd(diffPrv);
            Salsa.checkCancellation(getOrigin());
        }
    }


    /**
     * Per-table copy of next-round values into the output rank property, run only after every
     * table has been computed.
     */
    private final class HeteroCopyNextTables extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        String rankName;
        String rankNextName;
        GmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties nVertexTable;
        GmSetProperty<String> nLabels;

        private HeteroCopyNextTables(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return runtimeConfig;
        }

        private TaskContext getOrigin() {
            return origin;
        }

        @LoopName("_foreach132")
        public void doSegment(int begin, int end) throws InterruptedException {
        int i;
            // Both properties are resolved by name in the table set by the caller, once per chunk.
            DoubleProperty nRankNext = (DoubleProperty) nVertexTable.getPropertyByName(rankNextName);
            
            DoubleProperty nRank = (DoubleProperty) nVertexTable.getPropertyByName(rankName);
            
            for(i = begin; i < end; i++) {
                nRank.set(i, nRankNext.get(i));
            }
            Salsa.checkCancellation(getOrigin());
        }
    }

    /**
     * Reports which argument positions are outputs. Only index 4, the rank property name, is an
     * output, for all four procedure names.
     */
    public boolean isOutArg(java.lang.String procName, int index) {
        // A null name throws NullPointerException before the switch, which would otherwise fail on
        // null.
        if (procName == null) throw new NullPointerException("procedureName must not be null");

        // Index 0 to 3 return false and 4 returns true; any other index throws
        // IllegalArgumentException, as does a name not listed.
        switch (procName) {
            case "salsa": {
                switch (index) {
                    case 0: return false;
                    case 1: return false;
                    case 2: return false;
                    case 3: return false;
                    case 4: return true;
                    default: throw new IllegalArgumentException("invalid argument index " +index+ " for procedure "+procName);
                }
            }
            case "salsaDirected0": {
                switch (index) {
                    case 0: return false;
                    case 1: return false;
                    case 2: return false;
                    case 3: return false;
                    case 4: return true;
                    default: throw new IllegalArgumentException("invalid argument index " +index+ " for procedure "+procName);
                }
            }
            case "salsaUndirected0": {
                switch (index) {
                    case 0: return false;
                    case 1: return false;
                    case 2: return false;
                    case 3: return false;
                    case 4: return true;
                    default: throw new IllegalArgumentException("invalid argument index " +index+ " for procedure "+procName);
                }
            }
            case "salsaHeterogeneous0": {
                switch (index) {
                    case 0: return false;
                    case 1: return false;
                    case 2: return false;
                    case 3: return false;
                    case 4: return true;
                    default: throw new IllegalArgumentException("invalid argument index " +index+ " for procedure "+procName);
                }
            }
            default: throw new IllegalArgumentException("unknown procedure name: " + procName);
        }
    }

}
