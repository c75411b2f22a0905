/*
 * Computes a personalized, weighted PageRank seeded at one vertex v and writes the result into a
 * named double vertex property, choosing a directed, an undirected or a multi-table implementation
 * by the kind of graph. Each implementation runs the same power iteration. Out-degrees and
 * per-vertex sums of outgoing edge weights are computed once, every rank starts at 0.0 except v at
 * 1.0, and each round gives every vertex (1 - damp if it is v) + damp × the weight-scaled ranks of
 * its in-neighbours, plus an optional dangling share. Every pass is a ThreadPool.ForEachInt worker
 * whose fields the driver fills before calling Parallel.foreach. New ranks go to a scratch
 * property and are copied over the current ranks only after the whole pass, so each vertex reads
 * the previous round's values. Rounds stop once the summed absolute change is at most tol or after
 * max_iter rounds.
 */
package oracle.pgx.algorithms;

import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.App;
import oracle.pgx.runtime.Edge;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.Node;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.UndirectedGmGraph;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.annotation.ProxyProcedure;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.scalar.GmAtomicDouble;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.LongArray;

import sun.misc.Unsafe;

public final  class Personalized_weighted_pagerank extends App {

    /**
     * Builds the app with a null TaskContext; every worker created later receives that same null
     * origin for its cancellation checks.
     */
    public  Personalized_weighted_pagerank() {
        this(null);
    }

    /**
     * The origin is passed to App and then handed to every worker constructor, so the per-segment
     * and per-round checkCancellation calls all refer to this one task.
     */
    public  Personalized_weighted_pagerank(TaskContext origin) {
        super(origin);
    }

    /**
     * Dispatches on the graph kind and forwards every argument unchanged. The undirected test runs
     * first, so an undirected graph takes the undirected path even if it is multi-table; only
     * directed graphs are split into multi-table and single-table cases.
     */
    @ProxyProcedure
    public void personlaized_weighted_pagerank(GmGraphWithProperties _G_WithProperties, @Node int v, @Node GmVertexTableWithProperties __vVertexTableProperties, double tol, double damp, int max_iter, boolean norm, @Edge String _G_weight_name, @Node String _G_rank_name) throws InterruptedException {
        if (_G_WithProperties.getGraph() instanceof UndirectedGmGraph) {
            personlaized_weighted_pagerankUndirected0(_G_WithProperties, v, __vVertexTableProperties, tol, damp, max_iter, norm, _G_weight_name, _G_rank_name);
        } else {
            // Multi-table directed graphs need per-table properties and per-table edge arrays, so
            // they use the variant that resolves properties by name on each table.
            if (_G_WithProperties.getGraph().isMultitable()) {
                personlaized_weighted_pagerankHeterogeneous0(_G_WithProperties, v, __vVertexTableProperties, tol, damp, max_iter, norm, _G_weight_name, _G_rank_name);
            } else {
                personlaized_weighted_pagerankDirected0(_G_WithProperties, v, __vVertexTableProperties, tol, damp, max_iter, norm, _G_weight_name, _G_rank_name);
            }
        }
    }

    /**
     * Single-table directed variant. It keeps each vertex's rank and outgoing weight sum side by
     * side in off-heap storage, iterates on that storage, and copies the final ranks into the
     * named rank property at the end.
     */
    @Procedure
    public void personlaized_weighted_pagerankDirected0(GmGraphWithProperties _G15_WithProperties, @Node int v, @Node GmVertexTableWithProperties __vVertexTableProperties, double tol, double damp, int max_iter, boolean norm, @Edge String _G_weight_name, @Node String _G_rank_name) throws InterruptedException {
        GmGraph G15 = _G15_WithProperties.getGraph();
        GmVertexTableWithProperties __G15VertexTable = _G15_WithProperties.getMainVertexTable();
        GmEdgeTableWithProperties __G15EdgeTable = _G15_WithProperties.getMainEdgeTable();
        // Semi-sortedness is required before anything is allocated. The check sits outside the
        // try, so failing it throws without calling cleanup(), and no property has been registered
        // yet at that point.
        if (!G15.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + G15 + " is not semi-sorted");
        }
        try {
            GmVertexTableWithProperties __vVertexTable = __vVertexTableProperties;
            // The weight must be a DoubleProperty (otherwise the cast throws ClassCastException),
            // and its size must equal the edge count, because the passes below index it directly
            // by edge position.
            DoubleProperty _G_weight = ((DoubleProperty) _G15_WithProperties.getEdgePropertyByName(_G_weight_name));
            if (_G_weight.size() != G15.numEdges()) {
                throw new IllegalArgumentException(_G_weight + " is not a valid " + "edge" + " property for " + G15);
            }
            // The rank property is both the input (copied in below) and the output (written back
            // by DirectedCopyBack), so its length must equal the vertex count.
            DoubleProperty _G_rank = ((DoubleProperty) _G15_WithProperties.getVertexPropertyByName(_G_rank_name));
            if (_G_rank.size() != G15.numVertices()) {
                throw new IllegalArgumentException(_G_rank + " is not a valid " + "node" + " property for " + G15);
            }
            
            // Per-vertex off-heap store for the working rank and the outgoing weight sum. It is
            // registered on the graph under a '$'-prefixed name and with addResource, in the same
            // way as the other temporaries in this method.
            final String directedMergedName = "$mergedProperty8$0";
            final DirectedMergedProperty directedMerged = new DirectedMergedProperty((__G15VertexTable.numVertices()));
            _G15_WithProperties.addVertexPropertyByName(directedMergedName, directedMerged);
            addResource(directedMerged);
            // Copies the caller's rank values into the merged store, one slot per vertex, over the
            // full range [0, numVertices).
            Personalized_weighted_pagerank.DirectedCopyRank directedCopyRank = new Personalized_weighted_pagerank.DirectedCopyRank(getRuntimeConfig(), getOrigin());
            directedCopyRank.G15 = G15;
            directedCopyRank._G15_WithProperties = _G15_WithProperties;
            directedCopyRank.__G15VertexTable = __G15VertexTable;
            directedCopyRank.__G15EdgeTable = __G15EdgeTable;
            
            directedCopyRank._G_rank = _G_rank;
            directedCopyRank.directedMerged = directedMerged;
            directedCopyRank.from = 0;
            directedCopyRank.to = __G15VertexTable.numVertices();
            oracle.pgx.runtime.Parallel.foreach(directedCopyRank);
            
            // Out-degree of every vertex, kept as an int property. DirectedDanglingSum reads it to
            // find vertices with no outgoing edges.
            final String GDegree_name = "$GDegree$5";
            final IntegerProperty GDegree = new IntegerProperty(getDataStructureFactory().allocateIntArray((__G15VertexTable.numVertices())));
            _G15_WithProperties.addVertexPropertyByName(GDegree_name, GDegree);
            addResource(GDegree);
            // Fills GDegree from the vertex table's out-degree for every vertex; the degrees never
            // change afterwards, so this pass runs once.
            Personalized_weighted_pagerank.DirectedOutDegree directedOutDegree = new Personalized_weighted_pagerank.DirectedOutDegree(getRuntimeConfig(), getOrigin());
            directedOutDegree.G15 = G15;
            directedOutDegree._G15_WithProperties = _G15_WithProperties;
            directedOutDegree.__G15VertexTable = __G15VertexTable;
            directedOutDegree.__G15EdgeTable = __G15EdgeTable;
            
            directedOutDegree.GDegree = GDegree;
            directedOutDegree.from = 0;
            directedOutDegree.to = __G15VertexTable.numVertices();
            oracle.pgx.runtime.Parallel.foreach(directedOutDegree);
            // N holds the vertex count as a double so that damp / N below is a floating division.
            // cnt counts completed rounds for the max_iter limit.
            double N = 0.0;
            double diff = 0.0;
            int cnt = 0;
            cnt = 0;
            // Sets every merged rank to 0.0. Because this pass runs after DirectedCopyRank, no
            // copied-in value survives it, and all ranks are zero when it returns.
            Personalized_weighted_pagerank.DirectedZeroRank directedZeroRank = new Personalized_weighted_pagerank.DirectedZeroRank(getRuntimeConfig(), getOrigin());
            directedZeroRank.G15 = G15;
            directedZeroRank._G15_WithProperties = _G15_WithProperties;
            directedZeroRank.__G15VertexTable = __G15VertexTable;
            directedZeroRank.__G15EdgeTable = __G15EdgeTable;
            
            directedZeroRank.directedMerged = directedMerged;
            directedZeroRank.from = 0;
            directedZeroRank.to = __G15VertexTable.numVertices();
            oracle.pgx.runtime.Parallel.foreach(directedZeroRank);
            N = (__G15VertexTable.numVertices());
            // Seeds the personalization vertex after the zero pass; reversing the two steps would
            // erase the seed. v must lie in [0, numVertices), since the merged store does no
            // bounds checking.
            directedMerged.set_G_rank(v, 1.0);
            // Computes each vertex's total outgoing weight into the merged store. Weights are
            // fixed for the whole run, so this is done once, before the round loop.
            Personalized_weighted_pagerank.DirectedWeightSum directedWeightSum = new Personalized_weighted_pagerank.DirectedWeightSum(getRuntimeConfig(), getOrigin());
            directedWeightSum.G15 = G15;
            directedWeightSum._G15_WithProperties = _G15_WithProperties;
            directedWeightSum.__G15VertexTable = __G15VertexTable;
            directedWeightSum.__G15EdgeTable = __G15EdgeTable;
            directedWeightSum._G_weight = _G_weight;
            
            directedWeightSum.directedMerged = directedMerged;
            directedWeightSum.from = 0;
            directedWeightSum.to = __G15VertexTable.numVertices();
            oracle.pgx.runtime.Parallel.foreach(directedWeightSum);
            
            // Scratch array for the next round's ranks. DirectedIterate writes it while it still
            // reads the old ranks from the merged store.
            final String _G_rank_next3_name = "$_G_rank_next3$2";
            final DoubleProperty _G_rank_next3 = new DoubleProperty(getDataStructureFactory().allocateDoubleArray((__G15VertexTable.numVertices())));
            _G15_WithProperties.addVertexPropertyByName(_G_rank_next3_name, _G_rank_next3);
            addResource(_G_rank_next3);
            // The three per-round workers are created once and reused; their fields are reassigned
            // at the start of every round before each foreach.
            Personalized_weighted_pagerank.DirectedDanglingSum directedDanglingSum = new Personalized_weighted_pagerank.DirectedDanglingSum(getRuntimeConfig(), getOrigin());
            Personalized_weighted_pagerank.DirectedIterate directedIterate = new Personalized_weighted_pagerank.DirectedIterate(getRuntimeConfig(), getOrigin());
            Personalized_weighted_pagerank.DirectedCopyNext directedCopyNext = new Personalized_weighted_pagerank.DirectedCopyNext(getRuntimeConfig(), getOrigin());
            // A do-while loop, so at least one round always runs, even when max_iter is 0 or
            // negative, or tol is larger than any possible change.
            do {
                double dangling_factor = 0.0;
                cnt = cnt + 1;
                dangling_factor = 0.0;
                // With norm set, the rank held by vertices that have no out-edges is spread evenly
                // over all N vertices in this round through dangling_factor. Without norm the
                // factor stays 0.0, and that rank is not passed on.
                if (norm) {
                    double sum_n2 = 0.0;
                    sum_n2 = 0.0;
                    directedDanglingSum.G15 = G15;
                    directedDanglingSum._G15_WithProperties = _G15_WithProperties;
                    directedDanglingSum.__G15VertexTable = __G15VertexTable;
                    directedDanglingSum.__G15EdgeTable = __G15EdgeTable;
                    // The atomic accumulator must be reset to 0.0 before each pass; otherwise the
                    // previous round's total would be added into this round's sum.
                    directedDanglingSum.sum_n2.set(sum_n2);
                    directedDanglingSum.directedMerged = directedMerged;
                    directedDanglingSum.GDegree = GDegree;
                    directedDanglingSum.from = 0;
                    directedDanglingSum.to = __G15VertexTable.numVertices();
                    oracle.pgx.runtime.Parallel.foreach(directedDanglingSum);
                    sum_n2 = directedDanglingSum.sum_n2.get();
                    // Example: damp 0.85, N 4, and dangling ranks summing to 0.2 give 0.85 / 4 ×
                    // 0.2 = 0.0425, which every vertex receives in this round.
                    dangling_factor = (damp / N) * sum_n2;
                }
                diff = 0.0;
                // diff is reset for the same reason as sum_n2: the worker's atomic keeps its value
                // from the previous round.
                directedIterate.diff.set(diff);
                directedIterate.directedMerged = directedMerged;
                directedIterate._G_rank_next3 = _G_rank_next3;
                directedIterate.G15 = G15;
                directedIterate._G15_WithProperties = _G15_WithProperties;
                directedIterate.__G15VertexTable = __G15VertexTable;
                directedIterate.__G15EdgeTable = __G15EdgeTable;
                directedIterate._G_weight = _G_weight;
                directedIterate.damp = damp;
                directedIterate.v = v;
                directedIterate.__vVertexTable = __vVertexTable;
                // dangling_factor is copied into the worker each round, because it depends on the
                // ranks produced by the previous round.
                directedIterate.dangling_factor = dangling_factor;
                directedIterate.from = 0;
                directedIterate.to = __G15VertexTable.numVertices();
                oracle.pgx.runtime.Parallel.foreach(directedIterate);
                // diff is the L1 distance between the old and new rank vectors, summed over all
                // vertices by the per-segment partials in DirectedIterate.
                diff = directedIterate.diff.get();
                // The copy runs only after DirectedIterate has finished for every vertex, because
                // that pass still reads old ranks of in-neighbours from the merged store; copying
                // earlier would mix the two rounds.
                directedCopyNext.G15 = G15;
                directedCopyNext._G15_WithProperties = _G15_WithProperties;
                directedCopyNext.__G15VertexTable = __G15VertexTable;
                directedCopyNext.__G15EdgeTable = __G15EdgeTable;
                directedCopyNext._G_rank_next3 = _G_rank_next3;
                directedCopyNext.directedMerged = directedMerged;
                directedCopyNext.from = 0;
                directedCopyNext.to = __G15VertexTable.numVertices();
                oracle.pgx.runtime.Parallel.foreach(directedCopyNext);
                // Checked once per round as well as inside each segment, so cancellation also
                // takes effect between passes.
                checkCancellation(this.getOrigin());
            } while ((diff > tol) && (cnt < max_iter));
            // Writes the final merged ranks into the caller's rank property, which is the only
            // result this variant leaves behind.
            Personalized_weighted_pagerank.DirectedCopyBack directedCopyBack = new Personalized_weighted_pagerank.DirectedCopyBack(getRuntimeConfig(), getOrigin());
            directedCopyBack.G15 = G15;
            directedCopyBack._G15_WithProperties = _G15_WithProperties;
            directedCopyBack.__G15VertexTable = __G15VertexTable;
            directedCopyBack.__G15EdgeTable = __G15EdgeTable;
            
            directedCopyBack.directedMerged = directedMerged;
            directedCopyBack._G_rank = _G_rank;
            directedCopyBack.from = 0;
            directedCopyBack.to = __G15VertexTable.numVertices();
            oracle.pgx.runtime.Parallel.foreach(directedCopyBack);
            
        } finally {
            // Runs on every exit from the try, including validation exceptions and
            // InterruptedException from a parallel pass.
            cleanup();
        }
    }

    /**
     * Off-heap, per-vertex record holding a rank and an outgoing weight sum, addressed by vertex
     * index. Accessors do no bounds checking, so every index must be in [0, size), and no access
     * may follow close().
     */
    private static final class DirectedMergedProperty extends AbstractMergedProperty implements MemoryResource {

        private static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();

        /**
         * Each entry holds two doubles (rank, then weight sum); the byte term is multiplied by
         * zero and adds nothing.
         */
        private static final long ENTRY_SIZE = UnsafeUtils.SIZE_OF_Double + UnsafeUtils.SIZE_OF_Double + ((0L * UnsafeUtils.SIZE_OF_Byte));

        private static final long _G_rankOffset = (0L);

        /**
         * The weight sum sits one double past the start of its entry, right after the rank.
         */
        private static final long _G_weight_sumOffset = (0L+UnsafeUtils.SIZE_OF_Double);

        private final long baseAddress;

        private final long size;

        /**
         * Tracks whether the block is still owned, so close() frees it at most once.
         */
        private boolean allocated;

        /**
         * Reserves size × ENTRY_SIZE bytes and writes no values. The driver's copy, zero and
         * weight-sum passes write every slot before any read.
         */
        private DirectedMergedProperty(long size) {
            baseAddress = UnsafeUtils.allocateMemory(size*ENTRY_SIZE, false);
            allocated = true;
            this.size = size;
        }

        /**
         * Repeated calls are harmless: after the first free, allocated is false, and later calls
         * do nothing.
         */
        @Override
        public void close() {
            if (allocated) {
                UnsafeUtils.freeMemory(baseAddress, size*ENTRY_SIZE);
                allocated = false;
            }
        }

        /**
         * Example: for index 3 the rank lies at baseAddress + 3 × ENTRY_SIZE, and the weight sum
         * one double further on.
         */
        private long get_G_rankAddress(long index) {
            return baseAddress+index*ENTRY_SIZE+_G_rankOffset;
        }

        /**
         * Reads and writes go straight to native memory through Unsafe with a null base object.
         * Concurrent workers stay correct only because each of them writes a distinct index.
         */
        private double get_G_rank(long index) {
            return UNSAFE.getDouble(null, get_G_rankAddress(index));
        }

        private void set_G_rank(long index, double value) {
            UNSAFE.putDouble(null, get_G_rankAddress(index), value);
        }

        private long get_G_weight_sumAddress(long index) {
            return baseAddress+index*ENTRY_SIZE+_G_weight_sumOffset;
        }

        /**
         * The same addressing as the rank, shifted by _G_weight_sumOffset into the second half of
         * the entry.
         */
        private double get_G_weight_sum(long index) {
            return UNSAFE.getDouble(null, get_G_weight_sumAddress(index));
        }

        private void set_G_weight_sum(long index, double value) {
            UNSAFE.putDouble(null, get_G_weight_sumAddress(index), value);
        }

    }

    /**
     * Copies the caller's rank property into the merged store.
     */
    private final class DirectedCopyRank extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        DirectedMergedProperty directedMerged;

        DoubleProperty _G_rank;

        GmGraph G15;

        GmGraphWithProperties _G15_WithProperties;

        GmVertexTableWithProperties __G15VertexTable;

        GmEdgeTableWithProperties __G15EdgeTable;

        GmVertexTableWithProperties __iter16VertexTable;

        private DirectedCopyRank(RuntimeConfig __runtimeConfig, TaskContext __origin) {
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
        @LoopName("_foreach107")
        public void doSegment(int _iter16_from, int _iter16_to) throws InterruptedException {
            // Segments handed out by Parallel.foreach cover disjoint half-open ranges, so each
            // write touches its own entry without locking.
            for (int iter16 = _iter16_from; iter16 < _iter16_to; iter16++) {
                directedMerged.set_G_rank(iter16, (_G_rank.get(iter16)));
            }
            // Checked once per segment rather than per vertex, so a cancelled task may still
            // finish the segment it is in.
            checkCancellation(this.getOrigin());
        }

    }

    /**
     * Records each vertex's out-degree into GDegree.
     */
    private final class DirectedOutDegree extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        IntegerProperty GDegree;

        GmGraph G15;

        GmGraphWithProperties _G15_WithProperties;

        GmVertexTableWithProperties __G15VertexTable;

        GmEdgeTableWithProperties __G15EdgeTable;

        GmVertexTableWithProperties __iterVertexTable;

        private DirectedOutDegree(RuntimeConfig __runtimeConfig, TaskContext __origin) {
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
        @LoopName("_foreach108")
        public void doSegment(int _iter_from, int _iter_to) throws InterruptedException {
            for (int iter = _iter_from; iter < _iter_to; iter++) {
                // The out-degree is narrowed to int to fit the IntegerProperty;
                // DirectedDanglingSum only compares it with 0.
                GDegree.set(iter, ((int)((__G15VertexTable.outDegree(iter)))));
            }
            checkCancellation(this.getOrigin());
        }

    }

    /**
     * Resets every working rank to 0.0 before the seed vertex is set to 1.0.
     */
    private final class DirectedZeroRank extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        DirectedMergedProperty directedMerged;

        GmGraph G15;

        GmGraphWithProperties _G15_WithProperties;

        GmVertexTableWithProperties __G15VertexTable;

        GmEdgeTableWithProperties __G15EdgeTable;

        GmVertexTableWithProperties __grp_rankVertexTable;

        private DirectedZeroRank(RuntimeConfig __runtimeConfig, TaskContext __origin) {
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
        @LoopName("_foreach109")
        public void doSegment(int _grp_rank_from, int _grp_rank_to) throws InterruptedException {
            for (int grp_rank = _grp_rank_from; grp_rank < _grp_rank_to; grp_rank++) {
                directedMerged.set_G_rank(grp_rank, (0.0));
            }
            checkCancellation(this.getOrigin());
        }

    }

    /**
     * Totals the weights of each vertex's outgoing edges into the merged store.
     */
    private final class DirectedWeightSum extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        DirectedMergedProperty directedMerged;

        DoubleProperty _G_weight;

        GmGraph G15;

        GmGraphWithProperties _G15_WithProperties;

        GmVertexTableWithProperties __G15VertexTable;

        GmEdgeTableWithProperties __G15EdgeTable;

        GmVertexTableWithProperties __n5VertexTable;

        private DirectedWeightSum(RuntimeConfig __runtimeConfig, TaskContext __origin) {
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
        @LoopName("_foreach110")
        public void doSegment(int _n5_from, int _n5_to) throws InterruptedException {
            for (int n5 = _n5_from; n5 < _n5_to; n5++) {
                double sum_out1 = 0.0;
                sum_out1 = 0.0;
                // begin(n5 + 1) is the end of n5's outgoing range. Example: begin(2)=5 and
                // begin(3)=8 give edges 5, 6 and 7 for vertex 2.
                long outBound = __G15EdgeTable.begin(n5 + 1);
                for (long out = __G15EdgeTable.begin((n5)); out < outBound; out++) {
                    GmEdgeTableWithProperties __outEdgeTable = (__G15EdgeTable);
                    // In this variant the weight is indexed directly by edge position, which the
                    // size check against numEdges relies on.
                    sum_out1 = sum_out1+((_G_weight.get(out)));
                }
                // A vertex with no outgoing edges stores 0.0. Such a vertex is never the source of
                // an in-edge, so this zero is never used as a divisor.
                directedMerged.set_G_weight_sum(n5, sum_out1);
            }
            checkCancellation(this.getOrigin());
        }

    }

    /**
     * Sums the current ranks of vertices whose out-degree is 0 into sum_n2.
     */
    private final class DirectedDanglingSum extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        DirectedMergedProperty directedMerged;

        IntegerProperty GDegree;

        GmAtomicDouble sum_n2 = new GmAtomicDouble(0.0);

        GmGraph G15;

        GmGraphWithProperties _G15_WithProperties;

        GmVertexTableWithProperties __G15VertexTable;

        GmEdgeTableWithProperties __G15EdgeTable;

        GmVertexTableWithProperties __n6VertexTable;

        private DirectedDanglingSum(RuntimeConfig __runtimeConfig, TaskContext __origin) {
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
        @LoopName("_foreach112")
        public void doSegment(int _n6_from, int _n6_to) throws InterruptedException {
            // Each segment sums into a local variable and makes a single atomicAdd, instead of one
            // atomic update per dangling vertex.
            double sum_n2_prv = 0.0;
            sum_n2_prv = 0.0;
            for (int n6 = _n6_from; n6 < _n6_to; n6++) {
                // Only zero out-degree counts as dangling; a vertex whose outgoing weights sum to
                // 0.0 is not included here.
                if ((GDegree.get(n6)) == 0) {
                    sum_n2_prv = sum_n2_prv+(directedMerged.get_G_rank(n6));
                }
            }
            sum_n2.atomicAdd(sum_n2_prv);
            checkCancellation(this.getOrigin());
        }

    }

    /**
     * Computes one round's next rank for each vertex from the previous round's ranks of its
     * in-neighbours, and adds the vertex's absolute change into diff.
     */
    private final class DirectedIterate extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        /**
         * Same value for every vertex within a round; the driver refreshes it before each pass.
         */
        double dangling_factor = 0.0;

        int v;

        GmVertexTableWithProperties __vVertexTable;

        DirectedMergedProperty directedMerged;

        double damp;

        DoubleProperty _G_weight;

        GmGraph G15;

        DoubleProperty _G_rank_next3;

        /**
         * Shared by all segments; each segment adds its partial once, and the driver reads the
         * total after foreach returns.
         */
        GmAtomicDouble diff = new GmAtomicDouble(0.0);

        GmGraphWithProperties _G15_WithProperties;

        GmVertexTableWithProperties __G15VertexTable;

        GmEdgeTableWithProperties __G15EdgeTable;

        GmVertexTableWithProperties __merged22VertexTable;

        private DirectedIterate(RuntimeConfig __runtimeConfig, TaskContext __origin) {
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
        @LoopName("_foreach113")
        public void doSegment(int _merged22_from, int _merged22_to) throws InterruptedException {
            double diff_prv = 0.0;
            diff_prv = 0.0;
            for (int merged22 = _merged22_from; merged22 < _merged22_to; merged22++) {
                // The next slot is filled with the current rank and then overwritten with val at
                // the end of this vertex's iteration.
                _G_rank_next3.set(merged22, directedMerged.get_G_rank(merged22));
                double val1 = 0.0;
                double val2 = 0.0;
                double val = 0.0;
                val2 = 0.0;
                // Walks the reverse adjacency of merged22, so each position visited is one
                // incoming edge, bounded by rBegin of the next vertex.
                long srcBound = __G15EdgeTable.rBegin(merged22 + 1);
                for (long __src_nbrEdge_rev = __G15EdgeTable.rBegin((merged22)); __src_nbrEdge_rev < srcBound; __src_nbrEdge_rev++) {
                    // As used here, eRev2Idx maps the reverse position to the forward edge index
                    // that the weight property is indexed by, and rNodeIdx gives the edge's
                    // source.
                    long _src_nbrEdge = __G15EdgeTable.eRev2Idx((__src_nbrEdge_rev));
                    GmEdgeTableWithProperties ___src_nbrEdgeEdgeTable = (__G15EdgeTable);
                    int src = __G15EdgeTable.rNodeIdx((__src_nbrEdge_rev));
                    ___src_nbrEdgeEdgeTable.getSourceTable();
                    long in = (-1);
                    GmEdgeTableWithProperties __inEdgeTable = null;
                    in = (_src_nbrEdge);
                    __inEdgeTable = (__G15EdgeTable);
                    // Each in-neighbour passes on its rank in proportion to this edge's share of
                    // its outgoing weight. Example: a rank of 0.5, weight 2 and weight sum 4
                    // contribute 0.25. If a source's weights sum to 0.0, the division gives
                    // infinity or NaN.
                    val2 = val2+(((directedMerged.get_G_rank(src))*(_G_weight.get(in))/directedMerged.get_G_weight_sum(src)));
                }
                // The restart mass 1 - damp goes only to the personalization vertex; every other
                // vertex gets 0 from this term.
                val1 = (merged22 == v)?1.0-damp:0.0;
                // Example: for v with damp 0.85, val2 0.25 and dangling 0.0425, val = 0.15 +
                // 0.2125 + 0.0425 = 0.405.
                val = ((val1)+((damp)*(val2)))+dangling_factor;
                _G_rank_next3.set(merged22, val);
                // Compared against the merged rank, which still holds the previous round's value
                // because DirectedCopyNext has not run yet.
                diff_prv = diff_prv+(Math.abs(val-directedMerged.get_G_rank(merged22)));
            }
            diff.atomicAdd(diff_prv);
            checkCancellation(this.getOrigin());
        }

    }

    /**
     * Makes the freshly computed ranks current by copying the scratch values into the merged
     * store.
     */
    private final class DirectedCopyNext extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        DirectedMergedProperty directedMerged;

        DoubleProperty _G_rank_next3;

        GmGraph G15;

        GmGraphWithProperties _G15_WithProperties;

        GmVertexTableWithProperties __G15VertexTable;

        GmEdgeTableWithProperties __G15EdgeTable;

        GmVertexTableWithProperties __tVertexTable;

        private DirectedCopyNext(RuntimeConfig __runtimeConfig, TaskContext __origin) {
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
        @LoopName("_foreach115")
        public void doSegment(int _t_from, int _t_to) throws InterruptedException {
            for (int t = _t_from; t < _t_to; t++) {
                directedMerged.set_G_rank(t, (_G_rank_next3.get(t)));
            }
            checkCancellation(this.getOrigin());
        }

    }

    /**
     * Publishes the final ranks from the merged store into the caller's rank property.
     */
    private final class DirectedCopyBack extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        DoubleProperty _G_rank;

        DirectedMergedProperty directedMerged;

        GmGraph G15;

        GmGraphWithProperties _G15_WithProperties;

        GmVertexTableWithProperties __G15VertexTable;

        GmEdgeTableWithProperties __G15EdgeTable;

        GmVertexTableWithProperties __iter17VertexTable;

        private DirectedCopyBack(RuntimeConfig __runtimeConfig, TaskContext __origin) {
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
        @LoopName("_foreach116")
        public void doSegment(int _iter17_from, int _iter17_to) throws InterruptedException {
            for (int iter17 = _iter17_from; iter17 < _iter17_to; iter17++) {
                _G_rank.set(iter17, (directedMerged.get_G_rank(iter17)));
            }
            checkCancellation(this.getOrigin());
        }

    }

    /**
     * Undirected variant. Its flow is identical to the directed one; the difference is that edge
     * weights are read through the graph's edge-id getter instead of by raw adjacency position.
     */
    @Procedure
    public void personlaized_weighted_pagerankUndirected0(GmGraphWithProperties _G16_WithProperties, @Node int v, @Node GmVertexTableWithProperties __vVertexTableProperties, double tol, double damp, int max_iter, boolean norm, @Edge String _G_weight_name, @Node String _G_rank_name) throws InterruptedException {
        // The cast relies on the dispatcher's instanceof test; calling this procedure directly
        // with a graph of another type throws ClassCastException.
        UndirectedGmGraph G16 = (UndirectedGmGraph) _G16_WithProperties.getGraph();
        GmVertexTableWithProperties __G16VertexTable = _G16_WithProperties.getMainVertexTable();
        GmEdgeTableWithProperties __G16EdgeTable = _G16_WithProperties.getMainEdgeTable();
        if (!G16.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + G16 + " is not semi-sorted");
        }
        try {
            GmVertexTableWithProperties __vVertexTable = __vVertexTableProperties;
            DoubleProperty _G_weight = ((DoubleProperty) _G16_WithProperties.getEdgePropertyByName(_G_weight_name));
            if (_G_weight.size() != G16.numEdges()) {
                throw new IllegalArgumentException(_G_weight + " is not a valid " + "edge" + " property for " + G16);
            }
            DoubleProperty _G_rank = ((DoubleProperty) _G16_WithProperties.getVertexPropertyByName(_G_rank_name));
            if (_G_rank.size() != G16.numVertices()) {
                throw new IllegalArgumentException(_G_rank + " is not a valid " + "node" + " property for " + G16);
            }
            
            // These temporary names use different suffixes from the directed variant's names.
            final String undirectedMergedName = "$mergedProperty9$0";
            final UndirectedMergedProperty undirectedMerged = new UndirectedMergedProperty((__G16VertexTable.numVertices()));
            _G16_WithProperties.addVertexPropertyByName(undirectedMergedName, undirectedMerged);
            addResource(undirectedMerged);
            Personalized_weighted_pagerank.UndirectedCopyRank undirectedCopyRank = new Personalized_weighted_pagerank.UndirectedCopyRank(getRuntimeConfig(), getOrigin());
            undirectedCopyRank.G16 = G16;
            undirectedCopyRank._G16_WithProperties = _G16_WithProperties;
            undirectedCopyRank.__G16VertexTable = __G16VertexTable;
            undirectedCopyRank.__G16EdgeTable = __G16EdgeTable;
            
            undirectedCopyRank._G_rank = _G_rank;
            undirectedCopyRank.undirectedMerged = undirectedMerged;
            undirectedCopyRank.from = 0;
            undirectedCopyRank.to = __G16VertexTable.numVertices();
            oracle.pgx.runtime.Parallel.foreach(undirectedCopyRank);
            
            // GDegree holds each vertex's out-degree as reported by the vertex table of the
            // undirected graph; zero marks a dangling vertex.
            final String GDegree_name = "$GDegree$4";
            final IntegerProperty GDegree = new IntegerProperty(getDataStructureFactory().allocateIntArray((__G16VertexTable.numVertices())));
            _G16_WithProperties.addVertexPropertyByName(GDegree_name, GDegree);
            addResource(GDegree);
            Personalized_weighted_pagerank.UndirectedOutDegree undirectedOutDegree = new Personalized_weighted_pagerank.UndirectedOutDegree(getRuntimeConfig(), getOrigin());
            undirectedOutDegree.G16 = G16;
            undirectedOutDegree._G16_WithProperties = _G16_WithProperties;
            undirectedOutDegree.__G16VertexTable = __G16VertexTable;
            undirectedOutDegree.__G16EdgeTable = __G16EdgeTable;
            
            undirectedOutDegree.GDegree = GDegree;
            undirectedOutDegree.from = 0;
            undirectedOutDegree.to = __G16VertexTable.numVertices();
            oracle.pgx.runtime.Parallel.foreach(undirectedOutDegree);
            double N = 0.0;
            double diff = 0.0;
            int cnt = 0;
            cnt = 0;
            Personalized_weighted_pagerank.UndirectedZeroRank undirectedZeroRank = new Personalized_weighted_pagerank.UndirectedZeroRank(getRuntimeConfig(), getOrigin());
            // Zeroes all ranks after the copy-in pass, as in the directed variant, so only the
            // seed set next is non-zero.
            undirectedZeroRank.G16 = G16;
            undirectedZeroRank._G16_WithProperties = _G16_WithProperties;
            undirectedZeroRank.__G16VertexTable = __G16VertexTable;
            undirectedZeroRank.__G16EdgeTable = __G16EdgeTable;
            
            undirectedZeroRank.undirectedMerged = undirectedMerged;
            undirectedZeroRank.from = 0;
            undirectedZeroRank.to = __G16VertexTable.numVertices();
            oracle.pgx.runtime.Parallel.foreach(undirectedZeroRank);
            N = (__G16VertexTable.numVertices());
            // v must be a valid index below numVertices, because the merged store does no bounds
            // checking.
            undirectedMerged.set_G_rank(v, 1.0);
            Personalized_weighted_pagerank.UndirectedWeightSum undirectedWeightSum = new Personalized_weighted_pagerank.UndirectedWeightSum(getRuntimeConfig(), getOrigin());
            undirectedWeightSum.G16 = G16;
            undirectedWeightSum._G16_WithProperties = _G16_WithProperties;
            undirectedWeightSum.__G16VertexTable = __G16VertexTable;
            undirectedWeightSum.__G16EdgeTable = __G16EdgeTable;
            undirectedWeightSum._G_weight = _G_weight;
            
            undirectedWeightSum.undirectedMerged = undirectedMerged;
            undirectedWeightSum.from = 0;
            undirectedWeightSum.to = __G16VertexTable.numVertices();
            oracle.pgx.runtime.Parallel.foreach(undirectedWeightSum);
            
            final String _G_rank_next3_name = "$_G_rank_next3$1";
            final DoubleProperty _G_rank_next3 = new DoubleProperty(getDataStructureFactory().allocateDoubleArray((__G16VertexTable.numVertices())));
            _G16_WithProperties.addVertexPropertyByName(_G_rank_next3_name, _G_rank_next3);
            addResource(_G_rank_next3);
            Personalized_weighted_pagerank.UndirectedDanglingSum undirectedDanglingSum = new Personalized_weighted_pagerank.UndirectedDanglingSum(getRuntimeConfig(), getOrigin());
            Personalized_weighted_pagerank.UndirectedIterate undirectedIterate = new Personalized_weighted_pagerank.UndirectedIterate(getRuntimeConfig(), getOrigin());
            Personalized_weighted_pagerank.UndirectedCopyNext undirectedCopyNext = new Personalized_weighted_pagerank.UndirectedCopyNext(getRuntimeConfig(), getOrigin());
            // The round structure matches the directed loop: an optional dangling sum, then the
            // iterate pass, then the copy of the next ranks, then the cancellation check.
            do {
                double dangling_factor = 0.0;
                cnt = cnt + 1;
                dangling_factor = 0.0;
                if (norm) {
                    double sum_n2 = 0.0;
                    sum_n2 = 0.0;
                    undirectedDanglingSum.G16 = G16;
                    undirectedDanglingSum._G16_WithProperties = _G16_WithProperties;
                    undirectedDanglingSum.__G16VertexTable = __G16VertexTable;
                    undirectedDanglingSum.__G16EdgeTable = __G16EdgeTable;
                    // Reset before each pass, because the reused worker's atomic keeps the
                    // previous round's total.
                    undirectedDanglingSum.sum_n2.set(sum_n2);
                    undirectedDanglingSum.undirectedMerged = undirectedMerged;
                    undirectedDanglingSum.GDegree = GDegree;
                    undirectedDanglingSum.from = 0;
                    undirectedDanglingSum.to = __G16VertexTable.numVertices();
                    oracle.pgx.runtime.Parallel.foreach(undirectedDanglingSum);
                    sum_n2 = undirectedDanglingSum.sum_n2.get();
                    dangling_factor = (damp / N) * sum_n2;
                }
                diff = 0.0;
                undirectedIterate.diff.set(diff);
                undirectedIterate.undirectedMerged = undirectedMerged;
                undirectedIterate._G_rank_next3 = _G_rank_next3;
                undirectedIterate.G16 = G16;
                undirectedIterate._G16_WithProperties = _G16_WithProperties;
                undirectedIterate.__G16VertexTable = __G16VertexTable;
                undirectedIterate.__G16EdgeTable = __G16EdgeTable;
                undirectedIterate._G_weight = _G_weight;
                undirectedIterate.damp = damp;
                undirectedIterate.v = v;
                undirectedIterate.__vVertexTable = __vVertexTable;
                undirectedIterate.dangling_factor = dangling_factor;
                undirectedIterate.from = 0;
                undirectedIterate.to = __G16VertexTable.numVertices();
                oracle.pgx.runtime.Parallel.foreach(undirectedIterate);
                // Read only after foreach returns, when every segment has added its partial.
                diff = undirectedIterate.diff.get();
                undirectedCopyNext.G16 = G16;
                undirectedCopyNext._G16_WithProperties = _G16_WithProperties;
                undirectedCopyNext.__G16VertexTable = __G16VertexTable;
                undirectedCopyNext.__G16EdgeTable = __G16EdgeTable;
                undirectedCopyNext._G_rank_next3 = _G_rank_next3;
                undirectedCopyNext.undirectedMerged = undirectedMerged;
                undirectedCopyNext.from = 0;
                undirectedCopyNext.to = __G16VertexTable.numVertices();
                // Must follow the whole iterate pass, for the same reason as in the directed
                // variant.
                oracle.pgx.runtime.Parallel.foreach(undirectedCopyNext);
                checkCancellation(this.getOrigin());
            } while ((diff > tol) && (cnt < max_iter));
            Personalized_weighted_pagerank.UndirectedCopyBack undirectedCopyBack = new Personalized_weighted_pagerank.UndirectedCopyBack(getRuntimeConfig(), getOrigin());
            undirectedCopyBack.G16 = G16;
            undirectedCopyBack._G16_WithProperties = _G16_WithProperties;
            undirectedCopyBack.__G16VertexTable = __G16VertexTable;
            undirectedCopyBack.__G16EdgeTable = __G16EdgeTable;
            
            undirectedCopyBack.undirectedMerged = undirectedMerged;
            undirectedCopyBack._G_rank = _G_rank;
            undirectedCopyBack.from = 0;
            undirectedCopyBack.to = __G16VertexTable.numVertices();
            // Copies the converged or capped ranks into the user-visible property.
            oracle.pgx.runtime.Parallel.foreach(undirectedCopyBack);
            
        } finally {
            // Called on every exit path from the try, including exceptions thrown by the workers.
            cleanup();
        }
    }

    /**
     * Same two-double off-heap layout and addressing as DirectedMergedProperty, sized to the
     * vertex count of the undirected graph.
     */
    private static final class UndirectedMergedProperty extends AbstractMergedProperty implements MemoryResource {

        private static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();

        private static final long ENTRY_SIZE = UnsafeUtils.SIZE_OF_Double + UnsafeUtils.SIZE_OF_Double + ((0L * UnsafeUtils.SIZE_OF_Byte));

        private static final long _G_rankOffset = (0L);

        private static final long _G_weight_sumOffset = (0L+UnsafeUtils.SIZE_OF_Double);

        private final long baseAddress;

        private final long size;

        private boolean allocated;

        /**
         * Allocates size × ENTRY_SIZE bytes and writes nothing; the copy, zero and weight-sum
         * passes fill every slot.
         */
        private UndirectedMergedProperty(long size) {
            baseAddress = UnsafeUtils.allocateMemory(size*ENTRY_SIZE, false);
            allocated = true;
            this.size = size;
        }

        /**
         * Frees the block only once, guarded by the allocated flag.
         */
        @Override
        public void close() {
            if (allocated) {
                UnsafeUtils.freeMemory(baseAddress, size*ENTRY_SIZE);
                allocated = false;
            }
        }

        /**
         * Example: index 5 maps to baseAddress + 5 × ENTRY_SIZE for the rank; the weight sum lies
         * one double further.
         */
        private long get_G_rankAddress(long index) {
            return baseAddress+index*ENTRY_SIZE+_G_rankOffset;
        }

        private double get_G_rank(long index) {
            return UNSAFE.getDouble(null, get_G_rankAddress(index));
        }

        private void set_G_rank(long index, double value) {
            UNSAFE.putDouble(null, get_G_rankAddress(index), value);
        }

        private long get_G_weight_sumAddress(long index) {
            return baseAddress+index*ENTRY_SIZE+_G_weight_sumOffset;
        }

        private double get_G_weight_sum(long index) {
            return UNSAFE.getDouble(null, get_G_weight_sumAddress(index));
        }

        private void set_G_weight_sum(long index, double value) {
            UNSAFE.putDouble(null, get_G_weight_sumAddress(index), value);
        }

    }

    /**
     * Copies the caller's ranks into the undirected merged store.
     */
    private final class UndirectedCopyRank extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        UndirectedMergedProperty undirectedMerged;

        DoubleProperty _G_rank;

        UndirectedGmGraph G16;

        GmGraphWithProperties _G16_WithProperties;

        GmVertexTableWithProperties __G16VertexTable;

        GmEdgeTableWithProperties __G16EdgeTable;

        GmVertexTableWithProperties __iter18VertexTable;

        private UndirectedCopyRank(RuntimeConfig __runtimeConfig, TaskContext __origin) {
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
        @LoopName("_foreach117")
        public void doSegment(int _iter18_from, int _iter18_to) throws InterruptedException {
            for (int iter18 = _iter18_from; iter18 < _iter18_to; iter18++) {
                undirectedMerged.set_G_rank(iter18, (_G_rank.get(iter18)));
            }
            checkCancellation(this.getOrigin());
        }

    }

    /**
     * Fills GDegree with each vertex's out-degree, narrowed to int.
     */
    private final class UndirectedOutDegree extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        IntegerProperty GDegree;

        UndirectedGmGraph G16;

        GmGraphWithProperties _G16_WithProperties;

        GmVertexTableWithProperties __G16VertexTable;

        GmEdgeTableWithProperties __G16EdgeTable;

        GmVertexTableWithProperties __iterVertexTable;

        private UndirectedOutDegree(RuntimeConfig __runtimeConfig, TaskContext __origin) {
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
        @LoopName("_foreach118")
        public void doSegment(int _iter_from, int _iter_to) throws InterruptedException {
            for (int iter = _iter_from; iter < _iter_to; iter++) {
                GDegree.set(iter, ((int)((__G16VertexTable.outDegree(iter)))));
            }
            checkCancellation(this.getOrigin());
        }

    }

    /**
     * Sets every undirected working rank to 0.0.
     */
    private final class UndirectedZeroRank extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        UndirectedMergedProperty undirectedMerged;

        UndirectedGmGraph G16;

        GmGraphWithProperties _G16_WithProperties;

        GmVertexTableWithProperties __G16VertexTable;

        GmEdgeTableWithProperties __G16EdgeTable;

        GmVertexTableWithProperties __grp_rankVertexTable;

        private UndirectedZeroRank(RuntimeConfig __runtimeConfig, TaskContext __origin) {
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
        @LoopName("_foreach119")
        public void doSegment(int _grp_rank_from, int _grp_rank_to) throws InterruptedException {
            for (int grp_rank = _grp_rank_from; grp_rank < _grp_rank_to; grp_rank++) {
                undirectedMerged.set_G_rank(grp_rank, (0.0));
            }
            checkCancellation(this.getOrigin());
        }

    }

    /**
     * Sums the weights on each vertex's adjacency range into the merged store.
     */
    private final class UndirectedWeightSum extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        UndirectedMergedProperty undirectedMerged;

        DoubleProperty _G_weight;

        UndirectedGmGraph G16;

        GmGraphWithProperties _G16_WithProperties;

        GmVertexTableWithProperties __G16VertexTable;

        GmEdgeTableWithProperties __G16EdgeTable;

        GmVertexTableWithProperties __n5VertexTable;

        private UndirectedWeightSum(RuntimeConfig __runtimeConfig, TaskContext __origin) {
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
        @LoopName("_foreach120")
        public void doSegment(int _n5_from, int _n5_to) throws InterruptedException {
            for (int n5 = _n5_from; n5 < _n5_to; n5++) {
                double sum_out1 = 0.0;
                sum_out1 = 0.0;
                long outBound = __G16EdgeTable.begin(n5 + 1);
                for (long out = __G16EdgeTable.begin((n5)); out < outBound; out++) {
                    GmEdgeTableWithProperties __outEdgeTable = (__G16EdgeTable);
                    // The weight property is indexed by the id that getEdgeId returns for this
                    // adjacency position, not by the position itself as in the directed pass.
                    sum_out1 = sum_out1+((_G_weight.get(G16.getEdgeIdGetter().getEdgeId(out))));
                }
                // A vertex with an empty range stores 0.0; it then has no edges, so it never
                // appears as a source in UndirectedIterate.
                undirectedMerged.set_G_weight_sum(n5, sum_out1);
            }
            checkCancellation(this.getOrigin());
        }

    }

    /**
     * Totals the ranks of zero-degree vertices, one atomicAdd per segment.
     */
    private final class UndirectedDanglingSum extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        UndirectedMergedProperty undirectedMerged;

        IntegerProperty GDegree;

        GmAtomicDouble sum_n2 = new GmAtomicDouble(0.0);

        UndirectedGmGraph G16;

        GmGraphWithProperties _G16_WithProperties;

        GmVertexTableWithProperties __G16VertexTable;

        GmEdgeTableWithProperties __G16EdgeTable;

        GmVertexTableWithProperties __n6VertexTable;

        private UndirectedDanglingSum(RuntimeConfig __runtimeConfig, TaskContext __origin) {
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
        @LoopName("_foreach122")
        public void doSegment(int _n6_from, int _n6_to) throws InterruptedException {
            double sum_n2_prv = 0.0;
            sum_n2_prv = 0.0;
            for (int n6 = _n6_from; n6 < _n6_to; n6++) {
                // Only vertices with GDegree 0 contribute to the dangling total.
                if ((GDegree.get(n6)) == 0) {
                    sum_n2_prv = sum_n2_prv+(undirectedMerged.get_G_rank(n6));
                }
            }
            sum_n2.atomicAdd(sum_n2_prv);
            checkCancellation(this.getOrigin());
        }

    }

    /**
     * One undirected round: builds each vertex's next rank from its neighbours' previous ranks and
     * accumulates the L1 change.
     */
    private final class UndirectedIterate extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        double dangling_factor = 0.0;

        int v;

        GmVertexTableWithProperties __vVertexTable;

        UndirectedMergedProperty undirectedMerged;

        double damp;

        DoubleProperty _G_weight;

        UndirectedGmGraph G16;

        DoubleProperty _G_rank_next3;

        GmAtomicDouble diff = new GmAtomicDouble(0.0);

        GmGraphWithProperties _G16_WithProperties;

        GmVertexTableWithProperties __G16VertexTable;

        GmEdgeTableWithProperties __G16EdgeTable;

        GmVertexTableWithProperties __merged23VertexTable;

        private UndirectedIterate(RuntimeConfig __runtimeConfig, TaskContext __origin) {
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
        @LoopName("_foreach123")
        public void doSegment(int _merged23_from, int _merged23_to) throws InterruptedException {
            double diff_prv = 0.0;
            diff_prv = 0.0;
            for (int merged23 = _merged23_from; merged23 < _merged23_to; merged23++) {
                _G_rank_next3.set(merged23, undirectedMerged.get_G_rank(merged23));
                double val1 = 0.0;
                double val2 = 0.0;
                double val = 0.0;
                val2 = 0.0;
                // Iterates the reverse range of merged23 with the same rBegin bounds as the
                // directed pass.
                long srcBound = __G16EdgeTable.rBegin(merged23 + 1);
                for (long __src_nbrEdge_rev = __G16EdgeTable.rBegin((merged23)); __src_nbrEdge_rev < srcBound; __src_nbrEdge_rev++) {
                    long _src_nbrEdge = __G16EdgeTable.eRev2Idx((__src_nbrEdge_rev));
                    GmEdgeTableWithProperties ___src_nbrEdgeEdgeTable = (__G16EdgeTable);
                    int src = __G16EdgeTable.rNodeIdx((__src_nbrEdge_rev));
                    ___src_nbrEdgeEdgeTable.getSourceTable();
                    long in = (-1);
                    GmEdgeTableWithProperties __inEdgeTable = null;
                    in = (_src_nbrEdge);
                    __inEdgeTable = (__G16EdgeTable);
                    // Same contribution rule as the directed pass, but the weight is found through
                    // getEdgeId on the forward index, matching how UndirectedWeightSum built the
                    // divisor.
                    val2 = val2+(((undirectedMerged.get_G_rank(src))*(_G_weight.get(G16.getEdgeIdGetter().getEdgeId(in)))/undirectedMerged.get_G_weight_sum(src)));
                }
                // Only vertex index v receives the 1 - damp restart term.
                val1 = (merged23 == v)?1.0-damp:0.0;
                val = ((val1)+((damp)*(val2)))+dangling_factor;
                _G_rank_next3.set(merged23, val);
                // The merged store still holds last round's rank here, so this measures the real
                // change for this round.
                diff_prv = diff_prv+(Math.abs(val-undirectedMerged.get_G_rank(merged23)));
            }
            // One atomic update per segment keeps contention low; the total is read by the driver
            // after the pass.
            diff.atomicAdd(diff_prv);
            checkCancellation(this.getOrigin());
        }

    }

    /**
     * Copies the scratch ranks into the undirected merged store once the iterate pass is complete.
     */
    private final class UndirectedCopyNext extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        UndirectedMergedProperty undirectedMerged;

        DoubleProperty _G_rank_next3;

        UndirectedGmGraph G16;

        GmGraphWithProperties _G16_WithProperties;

        GmVertexTableWithProperties __G16VertexTable;

        GmEdgeTableWithProperties __G16EdgeTable;

        GmVertexTableWithProperties __tVertexTable;

        private UndirectedCopyNext(RuntimeConfig __runtimeConfig, TaskContext __origin) {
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
        @LoopName("_foreach125")
        public void doSegment(int _t_from, int _t_to) throws InterruptedException {
            for (int t = _t_from; t < _t_to; t++) {
                undirectedMerged.set_G_rank(t, (_G_rank_next3.get(t)));
            }
            checkCancellation(this.getOrigin());
        }

    }

    /**
     * Writes the final undirected ranks into the caller's property.
     */
    private final class UndirectedCopyBack extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        DoubleProperty _G_rank;

        UndirectedMergedProperty undirectedMerged;

        UndirectedGmGraph G16;

        GmGraphWithProperties _G16_WithProperties;

        GmVertexTableWithProperties __G16VertexTable;

        GmEdgeTableWithProperties __G16EdgeTable;

        GmVertexTableWithProperties __iter19VertexTable;

        private UndirectedCopyBack(RuntimeConfig __runtimeConfig, TaskContext __origin) {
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
        @LoopName("_foreach126")
        public void doSegment(int _iter19_from, int _iter19_to) throws InterruptedException {
            for (int iter19 = _iter19_from; iter19 < _iter19_to; iter19++) {
                _G_rank.set(iter19, (undirectedMerged.get_G_rank(iter19)));
            }
            checkCancellation(this.getOrigin());
        }

    }

    /**
     * Multi-table variant. Ranks live directly in each vertex table's property named _G_rank_name,
     * and temporaries are added per table under fixed names. Weight and rank properties are
     * resolved by name inside the workers, there is no size validation, and no copy-back pass is
     * needed.
     */
    @Procedure
    public void personlaized_weighted_pagerankHeterogeneous0(GmGraphWithProperties _G17_WithProperties, @Node int v, @Node GmVertexTableWithProperties __vVertexTable, double tol, double damp, int max_iter, boolean norm, @Edge String _G_weight_name, @Node String _G_rank_name) throws InterruptedException {
        GmGraph G17 = _G17_WithProperties.getGraph();
        // As in the other variants, this check runs before the try, so a failure throws before any
        // per-table property is added.
        if (!G17.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + G17 + " is not semi-sorted");
        }
        try {
            final String GDegree_name = "$GDegree$3";
            // Each vertex table gets its own degree array, sized to that table, because vertex
            // indices are local to their table.
            for (GmVertexTableWithProperties outDegreeTable : _G17_WithProperties.getVertexTables()) {
                IntegerProperty partialGDegree = new IntegerProperty(getDataStructureFactory().allocateIntArray((outDegreeTable).numVertices()));
                outDegreeTable.addPropertyByName(GDegree_name, partialGDegree);
                addResource(partialGDegree);
            }
            Personalized_weighted_pagerank.HeterogeneousOutDegree heterogeneousOutDegree = new Personalized_weighted_pagerank.HeterogeneousOutDegree(getRuntimeConfig(), getOrigin());
            // The single worker is reused for every table. Each table is its own Parallel.foreach,
            // so tables are processed one after another and vertices within a table in parallel.
            for (GmVertexTableWithProperties __iterVertexTable : _G17_WithProperties.getVertexTables()) {
                GmSetProperty<String> __iterLabels = (__iterVertexTable).getVertexLabels();
                heterogeneousOutDegree.__iterVertexTable = __iterVertexTable;
                heterogeneousOutDegree.__iterLabels = __iterLabels;
                heterogeneousOutDegree.from = 0;
                heterogeneousOutDegree.to = __iterVertexTable.numVertices();
                heterogeneousOutDegree.G17 = G17;
                heterogeneousOutDegree._G17_WithProperties = _G17_WithProperties;
                heterogeneousOutDegree.GDegree_name = GDegree_name;
                oracle.pgx.runtime.Parallel.foreach(heterogeneousOutDegree);
            }
            double N = 0.0;
            final String _G_weight_sum_name = "$_G_weight_sum$1";
            // Per-table weight-sum arrays. Sources of incoming edges are looked up in their own
            // table's array during iteration.
            for (GmVertexTableWithProperties weightSumTable : _G17_WithProperties.getVertexTables()) {
                DoubleProperty partial_G_weight_sum = new DoubleProperty(getDataStructureFactory().allocateDoubleArray((weightSumTable).numVertices()));
                weightSumTable.addPropertyByName(_G_weight_sum_name, partial_G_weight_sum);
                addResource(partial_G_weight_sum);
            }
            double diff = 0.0;
            int cnt = 0;
            cnt = 0;
            // Writes 0.0 straight into every table's rank property, so no caller-supplied rank is
            // read by this variant.
            Personalized_weighted_pagerank.HeterogeneousZeroRank heterogeneousZeroRank = new Personalized_weighted_pagerank.HeterogeneousZeroRank(getRuntimeConfig(), getOrigin());
            for (GmVertexTableWithProperties __grp_rankVertexTable : _G17_WithProperties.getVertexTables()) {
                GmSetProperty<String> __grp_rankLabels = (__grp_rankVertexTable).getVertexLabels();
                heterogeneousZeroRank.__grp_rankVertexTable = __grp_rankVertexTable;
                heterogeneousZeroRank.__grp_rankLabels = __grp_rankLabels;
                heterogeneousZeroRank.from = 0;
                heterogeneousZeroRank.to = __grp_rankVertexTable.numVertices();
                heterogeneousZeroRank.G17 = G17;
                heterogeneousZeroRank._G17_WithProperties = _G17_WithProperties;
                heterogeneousZeroRank._G_rank_name = _G_rank_name;
                oracle.pgx.runtime.Parallel.foreach(heterogeneousZeroRank);
            }
            // N is the vertex count of the whole graph, not of one table. The next line then sets
            // rank 1.0 at index v of __vVertexTable, where v is an index local to that table.
            N = ((GmGraph) G17).numVertices();
            ((DoubleProperty) __vVertexTable.getPropertyByName(_G_rank_name)).set(v, 1.0);
            // Sums each vertex's outgoing weights across all edge tables it is a source in; done
            // once, before the round loop.
            Personalized_weighted_pagerank.HeterogeneousWeightSum heterogeneousWeightSum = new Personalized_weighted_pagerank.HeterogeneousWeightSum(getRuntimeConfig(), getOrigin());
            for (GmVertexTableWithProperties __n5VertexTable : _G17_WithProperties.getVertexTables()) {
                GmSetProperty<String> __n5Labels = (__n5VertexTable).getVertexLabels();
                heterogeneousWeightSum.__n5VertexTable = __n5VertexTable;
                heterogeneousWeightSum.__n5Labels = __n5Labels;
                heterogeneousWeightSum.from = 0;
                heterogeneousWeightSum.to = __n5VertexTable.numVertices();
                heterogeneousWeightSum.G17 = G17;
                heterogeneousWeightSum._G17_WithProperties = _G17_WithProperties;
                heterogeneousWeightSum._G_weight_name = _G_weight_name;
                heterogeneousWeightSum._G_weight_sum_name = _G_weight_sum_name;
                oracle.pgx.runtime.Parallel.foreach(heterogeneousWeightSum);
            }
            // Scratch ranks per table. Every table's next values must be complete before any of
            // them is copied, because iteration reads ranks across tables.
            final String _G_rank_next3_name = "$_G_rank_next3$0";
            for (GmVertexTableWithProperties nextRankTable : _G17_WithProperties.getVertexTables()) {
                DoubleProperty partial_G_rank_next3 = new DoubleProperty(getDataStructureFactory().allocateDoubleArray((nextRankTable).numVertices()));
                nextRankTable.addPropertyByName(_G_rank_next3_name, partial_G_rank_next3);
                addResource(partial_G_rank_next3);
            }
            Personalized_weighted_pagerank.HeterogeneousDanglingSum heterogeneousDanglingSum = new Personalized_weighted_pagerank.HeterogeneousDanglingSum(getRuntimeConfig(), getOrigin());
            Personalized_weighted_pagerank.HeterogeneousIterate heterogeneousIterate = new Personalized_weighted_pagerank.HeterogeneousIterate(getRuntimeConfig(), getOrigin());
            Personalized_weighted_pagerank.HeterogeneousCopyNext heterogeneousCopyNext = new Personalized_weighted_pagerank.HeterogeneousCopyNext(getRuntimeConfig(), getOrigin());
            // A do-while loop, so at least one round runs whatever tol and max_iter are.
            do {
                double dangling_factor = 0.0;
                cnt = cnt + 1;
                dangling_factor = 0.0;
                if (norm) {
                    double sum_n2 = 0.0;
                    sum_n2 = 0.0;
                    for (GmVertexTableWithProperties __n6VertexTable : _G17_WithProperties.getVertexTables()) {
                        GmSetProperty<String> __n6Labels = (__n6VertexTable).getVertexLabels();
                        heterogeneousDanglingSum.__n6VertexTable = __n6VertexTable;
                        heterogeneousDanglingSum.__n6Labels = __n6Labels;
                        heterogeneousDanglingSum.from = 0;
                        heterogeneousDanglingSum.to = __n6VertexTable.numVertices();
                        heterogeneousDanglingSum.G17 = G17;
                        heterogeneousDanglingSum._G17_WithProperties = _G17_WithProperties;
                        // The accumulator is seeded with the running total before each table and
                        // read back afterwards, carrying the sum across tables. Example: table A
                        // adds 0.1, and table B starts from 0.1 and adds 0.05, giving 0.15.
                        heterogeneousDanglingSum.sum_n2.set(sum_n2);
                        heterogeneousDanglingSum._G_rank_name = _G_rank_name;
                        heterogeneousDanglingSum.GDegree_name = GDegree_name;
                        oracle.pgx.runtime.Parallel.foreach(heterogeneousDanglingSum);
                        sum_n2 = heterogeneousDanglingSum.sum_n2.get();
                    }
                    // Divides by the vertex count of the whole graph, so the dangling share is the
                    // same for every vertex in every table.
                    dangling_factor = (damp / N) * sum_n2;
                }
                diff = 0.0;
                for (GmVertexTableWithProperties __merged24VertexTable : _G17_WithProperties.getVertexTables()) {
                    GmSetProperty<String> __merged24Labels = (__merged24VertexTable).getVertexLabels();
                    heterogeneousIterate.__merged24VertexTable = __merged24VertexTable;
                    heterogeneousIterate.__merged24Labels = __merged24Labels;
                    heterogeneousIterate.from = 0;
                    heterogeneousIterate.to = __merged24VertexTable.numVertices();
                    // diff is carried across tables the same way as sum_n2; it restarts at 0.0
                    // only at the top of each round.
                    heterogeneousIterate.diff.set(diff);
                    heterogeneousIterate._G_rank_name = _G_rank_name;
                    heterogeneousIterate._G_rank_next3_name = _G_rank_next3_name;
                    heterogeneousIterate.G17 = G17;
                    heterogeneousIterate._G17_WithProperties = _G17_WithProperties;
                    heterogeneousIterate._G_weight_sum_name = _G_weight_sum_name;
                    heterogeneousIterate._G_weight_name = _G_weight_name;
                    heterogeneousIterate.damp = damp;
                    heterogeneousIterate.v = v;
                    heterogeneousIterate.__vVertexTable = __vVertexTable;
                    heterogeneousIterate.dangling_factor = dangling_factor;
                    oracle.pgx.runtime.Parallel.foreach(heterogeneousIterate);
                    diff = heterogeneousIterate.diff.get();
                }
                // Runs only after every table's iterate pass, because those passes read source
                // ranks from other tables' rank properties.
                for (GmVertexTableWithProperties __tVertexTable : _G17_WithProperties.getVertexTables()) {
                    GmSetProperty<String> __tLabels = (__tVertexTable).getVertexLabels();
                    heterogeneousCopyNext.__tVertexTable = __tVertexTable;
                    heterogeneousCopyNext.__tLabels = __tLabels;
                    heterogeneousCopyNext.from = 0;
                    heterogeneousCopyNext.to = __tVertexTable.numVertices();
                    heterogeneousCopyNext.G17 = G17;
                    heterogeneousCopyNext._G17_WithProperties = _G17_WithProperties;
                    heterogeneousCopyNext._G_rank_next3_name = _G_rank_next3_name;
                    heterogeneousCopyNext._G_rank_name = _G_rank_name;
                    oracle.pgx.runtime.Parallel.foreach(heterogeneousCopyNext);
                }
                // Checked once per round, after all tables have been copied.
                checkCancellation(this.getOrigin());
            } while ((diff > tol) && (cnt < max_iter));
            
        } finally {
            // Runs on every exit path from the try, including cancellation and worker exceptions.
            cleanup();
        }
    }

    /**
     * Copies each vertex's out-degree in the current table into that table's own GDegree array.
     */
    private final class HeterogeneousOutDegree extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        String GDegree_name;

        GmGraph G17;

        GmGraphWithProperties _G17_WithProperties;

        GmVertexTableWithProperties __iterVertexTable;

        GmSetProperty<String> __iterLabels;

        private HeterogeneousOutDegree(RuntimeConfig __runtimeConfig, TaskContext __origin) {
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
        @LoopName("_foreach127")
        public void doSegment(int _iter_from, int _iter_to) throws InterruptedException {
            // GDegree_name resolves to the array the driver added to this specific table, so its
            // indices match the table's local vertex indices.
            IntegerProperty __iter_GDegree = ((IntegerProperty) __iterVertexTable.getPropertyByName(GDegree_name));
            for (int iter = _iter_from; iter < _iter_to; iter++) {
                ((IntegerProperty) __iterVertexTable.getPropertyByName(GDegree_name)).set(iter, ((int)((__iterVertexTable.outDegree(iter)))));
            }
            checkCancellation(this.getOrigin());
        }

    }

    /**
     * Clears the rank property of one table at a time.
     */
    private final class HeterogeneousZeroRank extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        String _G_rank_name;

        GmGraph G17;

        GmGraphWithProperties _G17_WithProperties;

        GmVertexTableWithProperties __grp_rankVertexTable;

        GmSetProperty<String> __grp_rankLabels;

        private HeterogeneousZeroRank(RuntimeConfig __runtimeConfig, TaskContext __origin) {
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
        @LoopName("_foreach128")
        public void doSegment(int _grp_rank_from, int _grp_rank_to) throws InterruptedException {
            // Resolved once per segment, outside the vertex loop, and then reused for every vertex
            // in the range.
            DoubleProperty __grp_rank__G_rank = ((DoubleProperty) __grp_rankVertexTable.getPropertyByName(_G_rank_name));
            for (int grp_rank = _grp_rank_from; grp_rank < _grp_rank_to; grp_rank++) {
                __grp_rank__G_rank.set(grp_rank, (0.0));
            }
            checkCancellation(this.getOrigin());
        }

    }

    /**
     * Totals each vertex's outgoing weight over every edge table whose source is the current
     * vertex table.
     */
    private final class HeterogeneousWeightSum extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        String _G_weight_sum_name;

        String _G_weight_name;

        GmGraph G17;

        GmGraphWithProperties _G17_WithProperties;

        GmVertexTableWithProperties __n5VertexTable;

        GmSetProperty<String> __n5Labels;

        private HeterogeneousWeightSum(RuntimeConfig __runtimeConfig, TaskContext __origin) {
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
        @LoopName("_foreach129")
        public void doSegment(int _n5_from, int _n5_to) throws InterruptedException {
            DoubleProperty __n5__G_weight_sum = ((DoubleProperty) __n5VertexTable.getPropertyByName(_G_weight_sum_name));
            for (int n5 = _n5_from; n5 < _n5_to; n5++) {
                double sum_out1 = 0.0;
                sum_out1 = 0.0;
                // A vertex can have out-edges in several edge tables; its sum covers all of them,
                // so the divisor in HeterogeneousIterate is its total outgoing weight.
                for (GmEdgeTableWithProperties __outEdgeTable : __n5VertexTable.getEdgeTablesWhereSource()) {
                    LongArray outBegin1 = (__outEdgeTable).getBegin();
                    GmStringProperty ___out_nbrEdgeLabels = (GmStringProperty) (__outEdgeTable).getLabels();
                    
                    DoubleProperty __out__G_weight = ((DoubleProperty) __outEdgeTable.getPropertyByName(_G_weight_name));
                    // Each edge table has its own begin array, indexed by the source's local
                    // index; n5 + 1 marks the end of n5's range in that table.
                    long outBound = ((long) outBegin1.get((n5) + 1));
                    for (long out = ((long) outBegin1.get((n5))); out < outBound; out++) {
                        sum_out1 = sum_out1+((__out__G_weight.get(out)));
                    }
                }
                __n5__G_weight_sum.set(n5, sum_out1);
            }
            checkCancellation(this.getOrigin());
        }

    }

    /**
     * Adds this table's dangling ranks on top of the running total that the driver seeded.
     */
    private final class HeterogeneousDanglingSum extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        String GDegree_name;

        String _G_rank_name;

        GmAtomicDouble sum_n2 = new GmAtomicDouble(0.0);

        GmGraph G17;

        GmGraphWithProperties _G17_WithProperties;

        GmVertexTableWithProperties __n6VertexTable;

        GmSetProperty<String> __n6Labels;

        private HeterogeneousDanglingSum(RuntimeConfig __runtimeConfig, TaskContext __origin) {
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
        @LoopName("_foreach131")
        public void doSegment(int _n6_from, int _n6_to) throws InterruptedException {
            DoubleProperty __n6__G_rank = ((DoubleProperty) __n6VertexTable.getPropertyByName(_G_rank_name));
            IntegerProperty __n6_GDegree = ((IntegerProperty) __n6VertexTable.getPropertyByName(GDegree_name));
            double sum_n2_prv = 0.0;
            sum_n2_prv = 0.0;
            for (int n6 = _n6_from; n6 < _n6_to; n6++) {
                // Dangling means zero out-degree summed over all edge tables, since
                // HeterogeneousOutDegree took the table's overall out-degree.
                if ((__n6_GDegree.get(n6)) == 0) {
                    sum_n2_prv = sum_n2_prv+((__n6__G_rank.get(n6)));
                }
            }
            sum_n2.atomicAdd(sum_n2_prv);
            checkCancellation(this.getOrigin());
        }

    }

    /**
     * One round for one destination table: each vertex gathers weighted ranks from in-neighbours
     * in every source table and records its change in diff.
     */
    private final class HeterogeneousIterate extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        double dangling_factor = 0.0;

        int v;

        GmVertexTableWithProperties __vVertexTable;

        double damp;

        String _G_weight_name;

        String _G_weight_sum_name;

        GmGraph G17;

        String _G_rank_next3_name;

        String _G_rank_name;

        GmAtomicDouble diff = new GmAtomicDouble(0.0);

        GmGraphWithProperties _G17_WithProperties;

        GmVertexTableWithProperties __merged24VertexTable;

        GmSetProperty<String> __merged24Labels;

        private HeterogeneousIterate(RuntimeConfig __runtimeConfig, TaskContext __origin) {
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
        @LoopName("_foreach132")
        public void doSegment(int _merged24_from, int _merged24_to) throws InterruptedException {
            // The current rank, the next rank and the weight sum are all properties of the
            // destination table, resolved once per segment.
            DoubleProperty __merged24__G_rank = ((DoubleProperty) __merged24VertexTable.getPropertyByName(_G_rank_name));
            DoubleProperty __merged24__G_rank_next3 = ((DoubleProperty) __merged24VertexTable.getPropertyByName(_G_rank_next3_name));
            DoubleProperty __merged24__G_weight_sum = ((DoubleProperty) __merged24VertexTable.getPropertyByName(_G_weight_sum_name));
            double diff_prv = 0.0;
            diff_prv = 0.0;
            for (int merged24 = _merged24_from; merged24 < _merged24_to; merged24++) {
                __merged24__G_rank_next3.set(merged24, __merged24__G_rank.get(merged24));
                double val1 = 0.0;
                double val2 = 0.0;
                double val = 0.0;
                val2 = 0.0;
                // Visits every edge table that ends in this vertex table, so in-neighbours can
                // come from several source tables.
                for (GmEdgeTableWithProperties ___src_nbrEdgeEdgeTable : __merged24VertexTable.getEdgeTablesWhereDestination()) {
                    LongArray srcBegin1 = (___src_nbrEdgeEdgeTable).getRBegin();
                    GmVertexTableWithProperties __srcVertexTableProperties = ___src_nbrEdgeEdgeTable.getSourceTable();
                    __srcVertexTableProperties.getVertexLabels();
                    ___src_nbrEdgeEdgeTable.getSourceTable();
                    // src is an index into the edge table's source table, so its rank and weight
                    // sum must be read from that table, not from the destination table.
                    DoubleProperty __src__G_weight_sum = ((DoubleProperty) __srcVertexTableProperties.getPropertyByName(_G_weight_sum_name));
                    DoubleProperty __src__G_rank = ((DoubleProperty) __srcVertexTableProperties.getPropertyByName(_G_rank_name));
                    DoubleProperty __in__G_weight = ((DoubleProperty) ___src_nbrEdgeEdgeTable.getPropertyByName(_G_weight_name));
                    // The reverse begin array of this edge table bounds merged24's incoming edges
                    // within it.
                    long srcBound = ((long) srcBegin1.get((merged24) + 1));
                    for (long __src_nbrEdge_rev = ((long) srcBegin1.get((merged24))); __src_nbrEdge_rev < srcBound; __src_nbrEdge_rev++) {
                        long _src_nbrEdge = ___src_nbrEdgeEdgeTable.eRev2Idx((__src_nbrEdge_rev));
                        int src = ___src_nbrEdgeEdgeTable.rNodeIdx((__src_nbrEdge_rev));
                        long in = (-1);
                        GmEdgeTableWithProperties __inEdgeTable = null;
                        in = (_src_nbrEdge);
                        __inEdgeTable = ___src_nbrEdgeEdgeTable;
                        // The same rule as the single-table passes: source rank × edge weight /
                        // source weight sum. Ranks read here are last round's, since
                        // HeterogeneousCopyNext has not yet run for any table.
                        val2 = val2+(((__src__G_rank.get(src))*(((DoubleProperty) __inEdgeTable.getPropertyByName(_G_weight_name)).get(in))/__src__G_weight_sum.get(src)));
                    }
                }
                // The restart term goes to the vertex for which compare(...) returns 0 against
                // (__vVertexTable, v), so both the table and the local index have to match.
                val1 = (compare(_G17_WithProperties, __merged24VertexTable, merged24, __vVertexTable, v) == 0)?1.0-damp:0.0;
                val = ((val1)+((damp)*(val2)))+dangling_factor;
                __merged24__G_rank_next3.set(merged24, val);
                // Measured against the rank property, which still holds the previous round's value
                // during this pass.
                diff_prv = diff_prv+(Math.abs(val-__merged24__G_rank.get(merged24)));
            }
            diff.atomicAdd(diff_prv);
            checkCancellation(this.getOrigin());
        }

    }

    /**
     * Overwrites one table's ranks with its scratch values once every table's iterate pass has
     * finished.
     */
    private final class HeterogeneousCopyNext extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        String _G_rank_name;

        String _G_rank_next3_name;

        GmGraph G17;

        GmGraphWithProperties _G17_WithProperties;

        GmVertexTableWithProperties __tVertexTable;

        GmSetProperty<String> __tLabels;

        private HeterogeneousCopyNext(RuntimeConfig __runtimeConfig, TaskContext __origin) {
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
        @LoopName("_foreach134")
        public void doSegment(int _t_from, int _t_to) throws InterruptedException {
            // Both properties belong to the same table, so local index t lines up in the two
            // arrays.
            DoubleProperty __t__G_rank_next3 = ((DoubleProperty) __tVertexTable.getPropertyByName(_G_rank_next3_name));
            DoubleProperty __t__G_rank = ((DoubleProperty) __tVertexTable.getPropertyByName(_G_rank_name));
            for (int t = _t_from; t < _t_to; t++) {
                __t__G_rank.set(t, __t__G_rank_next3.get(t));
            }
            checkCancellation(this.getOrigin());
        }

    }

    // Only the rank property (index 7) is written back; the vertex table argument is not counted.
    public boolean isOutArg(String procedureName, int argIndex) {
        // A null name is rejected explicitly instead of failing inside the string switch.
        if (procedureName == null) {
            throw new NullPointerException("procedureName must not be null");
        }
        // All four procedure names share one argument layout, so they share one answer table.
        switch (procedureName) {
            case "personlaized_weighted_pagerank":
            case "personlaized_weighted_pagerankDirected0":
            case "personlaized_weighted_pagerankUndirected0":
            case "personlaized_weighted_pagerankHeterogeneous0":
                switch (argIndex) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        return false;
                    case 7:
                        return true;
                    // Any other index, negative ones included, is rejected instead of being
                    // reported as input-only.
                    default:
                        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
                }
            // Names not listed above throw instead of returning false.
            default:
                throw new IllegalArgumentException("unknown procedure name: " + procedureName);
        }
    }

}
