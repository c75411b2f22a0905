/*
 * Computes personalized SALSA scores. The scores rank every vertex relative to one chosen vertex
 * v. A boolean property splits the vertices into a left side (hubs) and a right side
 * (authorities). The public entry point picks one of three procedures by graph kind. The directed
 * and undirected procedures keep each vertex's degree and current rank together in an off-heap
 * block of two doubles per vertex; the heterogeneous one keeps them as named properties on every
 * vertex table. Each procedure seeds a start vector, pins v to 1.0, then repeats a pass that
 * writes next ranks into a separate buffer and a pass that copies them back, until the summed
 * absolute change is at most tol or max_iter passes have run.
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
 * Holds the entry point, its three graph-kind procedures and the ForEachInt loop bodies they run.
 * The procedures fill each loop body's fields before passing it to Parallel.foreach. isOutArg
 * tells the runtime which argument positions of each procedure name are outputs.
 */
public final class Personalized_salsa extends App {
    // CONSTRUCTORS
    public Personalized_salsa() {
        // Chains to the TaskContext constructor with a null origin.
        this(null);
    }

    public Personalized_salsa(TaskContext origin) {
        // The origin is kept by App and reaches every loop body through getOrigin(), where
        // checkCancellation uses it once per segment.
        super(origin);
    }
    // CONSTRUCTORS END

    // GLOBAL PROCEDURE
    /**
     * Personalized Salsa algorithm.
     *
     * Calculates the ranking of the nodes relative to the given
     * node (the personalized node). <br><br>
     *
     * The naming conventions of hubs and authorities are used,
     * thus one group of the nodes plays the role of "hubs" and
     * the other group of nodes takes the place of "authorities".<br><br>
     *
     * @param G_WithProperties
     *            Input graph with node properties
     * @param v
     *            The personalized node for which the ranking should be calculated.
     * @param __vVertexTableProperties
     *            Vertex table of the personalized node
     * @param _G_is_left_name
     *            Name of the boolean property to indicate nodes of type "hubs" and "authorities".
     *            <ul>
     *            <li>true value: "hubs"
     *            <li>false value: "authorities"
     *            </ul>
     * @param damp
     *            Damping factor
     * @param tol
     *            Diff Tolerance (iteration stops once the summed diff is not greater than tol)
     * @param max_iter
     *            Maximum number of iterations
     *
     * @param _G_rank_name OUT
     *            Each node get a rank value. Higher the rank value is, more dominant the node is.
     */

    @ProxyProcedure
    public void personalized_salsa(GmGraphWithProperties G_WithProperties, @Node int v,
        @Node GmVertexTableWithProperties __vVertexTableProperties, @Node String _G_is_left_name, double damp,
        double tol, int max_iter, @Node String _G_rank_name) throws InterruptedException {
        // Dispatch order matters. An undirected graph is sent to the undirected procedure before
        // isMultitable is asked, so the multitable test only ever sees graphs that are not
        // UndirectedGmGraph. All three procedures get the same eight arguments, passed through
        // unchanged.
        if (G_WithProperties.getGraph() instanceof UndirectedGmGraph) {
            personalized_salsaUndirected0(G_WithProperties, v, __vVertexTableProperties, _G_is_left_name, damp, tol,
                max_iter, _G_rank_name);
        } else if (G_WithProperties.getGraph().isMultitable()) {
            // Multitable graphs need properties looked up per vertex table by name, and only the
            // heterogeneous procedure does that.
            personalized_salsaHeterogeneous0(G_WithProperties, v, __vVertexTableProperties, _G_is_left_name, damp, tol,
                max_iter, _G_rank_name);
        } else {
            // Remaining case: a single-table graph that is not undirected, which uses the main
            // vertex and edge tables only.
            personalized_salsaDirected0(G_WithProperties, v, __vVertexTableProperties, _G_is_left_name, damp, tol,
                max_iter, _G_rank_name);
        }
    }
    // GLOBAL PROCEDURE END

    // ANALYSIS
    // Off-heap storage holding _G_deg and _G_rank side by side for each vertex
    private static final class mergedProperty2 extends AbstractMergedProperty implements MemoryResource {
        /**
         * Used with a null base object in every access below, so each offset passed to it is an
         * absolute memory address.
         */
        private static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();

        /**
         * Two double slots per vertex, degree first and rank second; the byte term is multiplied
         * by zero and adds nothing. With 8-byte doubles an entry is 16 bytes.
         */
        private static final long ENTRY_SIZE = UnsafeUtils.SIZE_OF_Double
            + (UnsafeUtils.SIZE_OF_Double + 0L * UnsafeUtils.SIZE_OF_Byte);

        private static final long _G_degOffset = 0L;

        /**
         * Rank sits one double after the degree. With 16-byte entries, vertex 3's rank is at
         * baseAddress + 3*16 + 8 = baseAddress + 56.
         */
        private static final long _G_rankOffset = _G_degOffset + UnsafeUtils.SIZE_OF_Double;

        /**
         * Start of the block returned by allocateMemory. It stays fixed for the object's life and
         * is handed back to freeMemory with the same byte count.
         */
        private final long baseAddress;

        /**
         * Number of vertex entries. size * ENTRY_SIZE is the byte length both allocated here and
         * freed in close().
         */
        private final long size;

        /**
         * Makes close() free the block at most once.
         */
        private boolean allocated = true;

        private mergedProperty2(long size) {
            // Allocates size * ENTRY_SIZE bytes; 1,000 vertices with 16-byte entries take 16,000
            // bytes. Every degree slot is written by _foreach2, and every rank slot by _foreach3
            // or _foreach4, before _foreach5 reads them.
            this.baseAddress = UnsafeUtils.allocateMemory(size * ENTRY_SIZE, false);
            this.size = size;
        }

        @Override
        public void close() {
            // A second call finds allocated false and does nothing. The procedure closes the block
            // explicitly and also hands it to addResource, so more than one close call can reach
            // it.
            if (allocated) {
                UnsafeUtils.freeMemory(baseAddress, size * ENTRY_SIZE);
                allocated = false;
            }
        }

        /**
         * No range check: callers must keep index within [0, size), or the address falls outside
         * the block.
         */
        private long get_G_degAddress(long index) {
            return baseAddress + index * ENTRY_SIZE + _G_degOffset;
        }

        /**
         * Returns the divisor used in _foreach5: the vertex's out-degree if it is left, its
         * in-degree otherwise.
         */
        private double get_G_deg(long index) {
            return UNSAFE.getDouble(null, get_G_degAddress(index));
        }

        /**
         * Written only by _foreach2, once per vertex, before the iteration starts.
         */
        private void set_G_deg(long index, double value) {
            UNSAFE.putDouble(null, get_G_degAddress(index), value);
        }

        /**
         * Same addressing as the degree slot, shifted by _G_rankOffset.
         */
        private long get_G_rankAddress(long index) {
            return baseAddress + index * ENTRY_SIZE + _G_rankOffset;
        }

        /**
         * Holds the ranks of the pass in progress. _foreach5 only reads these slots, so every
         * vertex in one pass sees the same snapshot.
         */
        private double get_G_rank(long index) {
            return UNSAFE.getDouble(null, get_G_rankAddress(index));
        }

        /**
         * Writers are _foreach0, then _foreach3 or _foreach4, the single write that pins v, and
         * _foreach10 after every pass.
         */
        private void set_G_rank(long index, double value) {
            UNSAFE.putDouble(null, get_G_rankAddress(index), value);
        }

    }

    /**
     * Copies the caller's _G_rank property into the block's rank slots. It runs once, before the
     * empty-graph check.
     */
    private final class _foreach0 extends ThreadPool.ForEachInt {
        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        /**
         * Destination block, assigned by the procedure before Parallel.foreach.
         */
        mergedProperty2 mergedProperty2;

        DoubleProperty _G_rank;

        GmGraph G;

        GmGraphWithProperties G_WithProperties;

        GmVertexTableWithProperties __GVertexTable;

        GmEdgeTableWithProperties __GEdgeTable;

        GmVertexTableWithProperties __iter4VertexTable;

        private _foreach0(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return __runtimeConfig;
        }

        private TaskContext getOrigin() {
            return __origin;
        }

        /**
         * doSegment gets a sub-range of [from, to) and writes only slots inside it.
         * checkCancellation runs once after the range is done, not once per vertex.
         */
        @LoopName("_foreach0")
        @Override
        public void doSegment(int _iter4_from, int _iter4_to) throws InterruptedException {

            //FOREACH NODES
            for (int iter4 = _iter4_from; iter4 < _iter4_to; iter4++) {

                //PROPERTY
                //WRITE _G_rank
                mergedProperty2.set_G_rank(iter4, _G_rank.get(iter4));
            }

            //SYNC FLOWS
            checkCancellation(getOrigin());
        }

    }

    /**
     * Copies the block's rank slots back into _G_rank. It is run only on the empty-graph path,
     * where the range 0..0 performs no iterations.
     */
    private final class _foreach1 extends ThreadPool.ForEachInt {
        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        DoubleProperty _G_rank;

        mergedProperty2 mergedProperty2;

        GmGraph G;

        GmGraphWithProperties G_WithProperties;

        GmVertexTableWithProperties __GVertexTable;

        GmEdgeTableWithProperties __GEdgeTable;

        GmVertexTableWithProperties __iter5VertexTable;

        private _foreach1(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return __runtimeConfig;
        }

        private TaskContext getOrigin() {
            return __origin;
        }

        /**
         * Each index is read from the block and written to the property once, so segments touch
         * separate entries.
         */
        @LoopName("_foreach1")
        @Override
        public void doSegment(int _iter5_from, int _iter5_to) throws InterruptedException {

            //FOREACH NODES
            for (int iter5 = _iter5_from; iter5 < _iter5_to; iter5++) {

                //PROPERTY
                //WRITE _G_rank
                _G_rank.set(iter5, mergedProperty2.get_G_rank(iter5));
            }

            //SYNC FLOWS
            checkCancellation(getOrigin());
        }

    }

    /**
     * One pass over all vertices that both fills each degree slot and counts left vertices.
     */
    private final class _foreach2 extends ThreadPool.ForEachInt {
        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        mergedProperty2 mergedProperty2;

        BooleanProperty _G_is_left;

        GmGraph G;

        /**
         * Shared by all segments. The procedure seeds it with cnt_n2, which is 0, and reads it
         * after Parallel.foreach returns.
         */
        GmAtomicInteger cnt_n2 = new GmAtomicInteger(0);

        GmGraphWithProperties G_WithProperties;

        GmVertexTableWithProperties __GVertexTable;

        GmEdgeTableWithProperties __GEdgeTable;

        GmVertexTableWithProperties __merged4VertexTable;

        private _foreach2(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return __runtimeConfig;
        }

        private TaskContext getOrigin() {
            return __origin;
        }

        @LoopName("_foreach2")
        @Override
        public void doSegment(int _merged4_from, int _merged4_to) throws InterruptedException {
            // Per-segment tally, added to the shared counter once at the end, so the atomic is hit
            // once per segment rather than once per left vertex.
            int cnt_n2_prv = 0;
            //MINILOOP NODES
            cnt_n2_prv = 0;
            // The degree slot depends on the side. A left vertex with out-degree 3 and in-degree 1
            // stores 3.0; a right vertex with the same edges stores 1.0. The int cast happens
            // before widening to double.
            for (int merged4 = _merged4_from; merged4 < _merged4_to; merged4++) {

                //PROPERTY
                //WRITE _G_deg
                mergedProperty2.set_G_deg(merged4, _G_is_left.get(merged4)
                    ? (double) (int) __GVertexTable.outDegree(merged4)
                    : (double) (int) __GVertexTable.inDegree(merged4));

                //BULK
                if (_G_is_left.get(merged4)) {
                    // These tallies sum to num_hubs in the procedure.
                    cnt_n2_prv++;
                }
            }

            //BULK SELECT SUM
            cnt_n2.atomicAdd(cnt_n2_prv);

            //SYNC FLOWS
            checkCancellation(getOrigin());
        }

    }

    /**
     * Start vector when v is a left vertex. Every left vertex gets 0 and every right vertex gets
     * 1/num_auths, so the right side's ranks add up to 1.
     */
    private final class _foreach3 extends ThreadPool.ForEachInt {
        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        mergedProperty2 mergedProperty2;

        BooleanProperty _G_is_left;

        /**
         * Copied from the procedure: N minus the number of left vertices.
         */
        int num_auths = 0;

        GmGraph G;

        GmGraphWithProperties G_WithProperties;

        GmVertexTableWithProperties __GVertexTable;

        GmEdgeTableWithProperties __GEdgeTable;

        GmVertexTableWithProperties __grp_rankVertexTable;

        private _foreach3(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return __runtimeConfig;
        }

        private TaskContext getOrigin() {
            return __origin;
        }

        /**
         * Casting 1 to double makes this a floating division. With 6 right vertices each gets
         * about 0.1667 instead of integer 0. If num_auths is 0 there are no right vertices, so the
         * division result is never stored.
         */
        @LoopName("_foreach3")
        @Override
        public void doSegment(int _grp_rank_from, int _grp_rank_to) throws InterruptedException {

            //FOREACH NODES
            for (int grp_rank = _grp_rank_from; grp_rank < _grp_rank_to; grp_rank++) {

                //PROPERTY
                //WRITE _G_rank
                mergedProperty2.set_G_rank(grp_rank, _G_is_left.get(grp_rank) ? 0 : (double) 1 / num_auths);
            }

            //SYNC FLOWS
            checkCancellation(getOrigin());
        }

    }

    /**
     * Mirror of _foreach3 for a right v. Right vertices get 0 and each left vertex gets
     * 1/num_hubs.
     */
    private final class _foreach4 extends ThreadPool.ForEachInt {
        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        mergedProperty2 mergedProperty2;

        BooleanProperty _G_is_left;

        /**
         * Left-vertex count read back from _foreach2's shared counter.
         */
        int num_hubs = 0;

        GmGraph G;

        GmGraphWithProperties G_WithProperties;

        GmVertexTableWithProperties __GVertexTable;

        GmEdgeTableWithProperties __GEdgeTable;

        GmVertexTableWithProperties __grp_rankVertexTable;

        private _foreach4(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return __runtimeConfig;
        }

        private TaskContext getOrigin() {
            return __origin;
        }

        /**
         * With 4 left vertices each starts at 0.25. After this loop the procedure overwrites v's
         * own slot with 1.0.
         */
        @LoopName("_foreach4")
        @Override
        public void doSegment(int _grp_rank_from, int _grp_rank_to) throws InterruptedException {

            //FOREACH NODES
            for (int grp_rank = _grp_rank_from; grp_rank < _grp_rank_to; grp_rank++) {

                //PROPERTY
                //WRITE _G_rank
                mergedProperty2.set_G_rank(grp_rank, _G_is_left.get(grp_rank) ? (double) 1 / num_hubs : 0);
            }

            //SYNC FLOWS
            checkCancellation(getOrigin());
        }

    }

    /**
     * One SALSA step for every vertex. It reads current ranks and degrees from the block, writes
     * the new rank into _G_rank_next1 and sums the absolute change into diff. The procedure runs
     * it once per pass, always followed by _foreach10.
     */
    private final class _foreach5 extends ThreadPool.ForEachInt {
        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        GmGraph G;

        BooleanProperty _G_is_left;

        /**
         * Index of the personalized vertex. It is only compared with the loop index and used to
         * read v's side.
         */
        int v;

        GmVertexTableWithProperties __vVertexTable;

        /**
         * Teleport weight: v gains damp, and every propagated sum on v's side is scaled by 1 -
         * damp.
         */
        double damp;

        /**
         * Output buffer kept apart from the block's rank slots, so no segment ever reads a rank
         * that another segment has already replaced in this pass.
         */
        DoubleProperty _G_rank_next1;

        mergedProperty2 mergedProperty2;

        /**
         * Set to 0 by the procedure before each pass. After the run it holds the L1 distance
         * between the old and new rank vectors.
         */
        GmAtomicDouble diff = new GmAtomicDouble(0.0);

        GmGraphWithProperties G_WithProperties;

        GmVertexTableWithProperties __GVertexTable;

        GmEdgeTableWithProperties __GEdgeTable;

        GmVertexTableWithProperties __merged3VertexTable;

        private _foreach5(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return __runtimeConfig;
        }

        private TaskContext getOrigin() {
            return __origin;
        }

        @LoopName("_foreach5")
        @Override
        public void doSegment(int _merged3_from, int _merged3_to) throws InterruptedException {
            // Segment-local sum, merged into the shared diff once with atomicAdd at the end.
            double diff_prv = 0.0;
            //SEQUENCE
            //MINILOOP NODES
            diff_prv = 0.0;
            for (int merged3 = _merged3_from; merged3 < _merged3_to; merged3++) {

                //PROPERTY
                //WRITE _G_rank_next1
                _G_rank_next1.set(merged3, mergedProperty2.get_G_rank(merged3));

                // The current rank is copied into the buffer first, so a vertex with no in- or
                // out-edges keeps its rank and adds nothing to diff. Only vertices with at least
                // one edge are recomputed.
                if ((int) __GVertexTable.outDegree(merged3) + (int) __GVertexTable.inDegree(merged3) > 0) {

                    //BULK ASSIGN
                    double val = 0.0;
                    val = 0.0;
                    // Left vertices walk forward then back: out to x0, then in to x0 from w2.
                    // Right vertices walk back then forward. Both reach same-side vertices through
                    // a shared neighbour, and w2 can be merged3 itself.
                    if ( _G_is_left.get(merged3)) {

                        //SEQUENCE
                        //SFOREACH x0
                        long bound9 = __GEdgeTable.begin(merged3 + 1);
                        // Out-edges of merged3 occupy the range [begin(merged3), begin(merged3 +
                        // 1)), and nodeIdx gives the target x0 of each edge.
                        for (long _x0_nbrEdge = __GEdgeTable.begin(merged3); _x0_nbrEdge < bound9; _x0_nbrEdge += 1L) {
                            GmEdgeTableWithProperties ___x0_nbrEdgeEdgeTable = __GEdgeTable;
                            int x0 = __GEdgeTable.nodeIdx(_x0_nbrEdge);
                            ___x0_nbrEdgeEdgeTable.getDestinationTable();

                            //SFOREACH w2
                            double sum_w3 = 0.0;
                            sum_w3 = 0.0;
                            long bound8 = __GEdgeTable.rBegin(x0 + 1);
                            // In-edges of x0 come from the reverse arrays: rBegin bounds them and
                            // rNodeIdx gives each source w2.
                            for (long __w2_nbrEdge_rev = __GEdgeTable.rBegin(x0); __w2_nbrEdge_rev < bound8;
                                __w2_nbrEdge_rev += 1L) {
                                __GEdgeTable.eRev2Idx(__w2_nbrEdge_rev);
                                GmEdgeTableWithProperties ___w2_nbrEdgeEdgeTable = __GEdgeTable;
                                int w2 = __GEdgeTable.rNodeIdx(__w2_nbrEdge_rev);
                                ___w2_nbrEdgeEdgeTable.getSourceTable();
                                // Each two-hop path adds rank(w2) / (deg(x0) * deg(w2)). With rank
                                // 0.5, deg(x0) = 2 and deg(w2) = 4, it adds 0.5 / 8 = 0.0625.
                                // Every edge pair is counted, so repeated edges add repeatedly.
                                sum_w3 += mergedProperty2.get_G_rank(w2)
                                    / (mergedProperty2.get_G_deg(x0) * mergedProperty2.get_G_deg(w2));
                            }
                            // Per-x0 sums are accumulated into val, giving the total over all
                            // out-neighbours of merged3.
                            val += sum_w3;
                        }
                        // Damping applies only on v's side. Vertices on the other side keep the
                        // plain propagated sum.
                        if ( _G_is_left.get(v)) {
                            // Example with damp 0.15 and a propagated sum of 0.4: v gets 0.15 +
                            // 0.85 * 0.4 = 0.49, and any other vertex on v's side gets 0.34.
                            val = ((merged3 == v) ? damp : 0.0) + (1.0 - damp) * val;
                        }
                    } else {

                        //SEQUENCE
                        //SFOREACH x1
                        long bound11 = __GEdgeTable.rBegin(merged3 + 1);
                        // In-edges of merged3, read through the reverse arrays; x1 is the source
                        // of each edge.
                        for (long __x1_nbrEdge_rev = __GEdgeTable.rBegin(merged3); __x1_nbrEdge_rev < bound11;
                            __x1_nbrEdge_rev += 1L) {
                            __GEdgeTable.eRev2Idx(__x1_nbrEdge_rev);
                            GmEdgeTableWithProperties ___x1_nbrEdgeEdgeTable = __GEdgeTable;
                            int x1 = __GEdgeTable.rNodeIdx(__x1_nbrEdge_rev);
                            ___x1_nbrEdgeEdgeTable.getSourceTable();

                            //SFOREACH w3
                            double sum_w4 = 0.0;
                            sum_w4 = 0.0;
                            long bound10 = __GEdgeTable.begin(x1 + 1);
                            // Out-edges of x1, read from the forward arrays; w3 is the target of
                            // each edge.
                            for (long _w3_nbrEdge = __GEdgeTable.begin(x1); _w3_nbrEdge < bound10; _w3_nbrEdge += 1L) {
                                GmEdgeTableWithProperties ___w3_nbrEdgeEdgeTable = __GEdgeTable;
                                int w3 = __GEdgeTable.nodeIdx(_w3_nbrEdge);
                                ___w3_nbrEdgeEdgeTable.getDestinationTable();
                                // Same path weight as the left branch, with x1 and w3 in place of
                                // x0 and w2.
                                sum_w4 += mergedProperty2.get_G_rank(w3)
                                    / (mergedProperty2.get_G_deg(x1) * mergedProperty2.get_G_deg(w3));
                            }
                            val += sum_w4;
                        }
                        // The teleport term is added here only when v is a right vertex.
                        if ( ! _G_is_left.get(v)) {
                            val = ((merged3 == v) ? damp : 0.0) + (1.0 - damp) * val;
                        }
                    }

                    //PROPERTY
                    //WRITE _G_rank_next1
                    _G_rank_next1.set(merged3, val);

                    //BULK
                    diff_prv += Math.abs(val - mergedProperty2.get_G_rank(merged3));
                }
            }

            //BULK SELECT SUM
            diff.atomicAdd(diff_prv);

            //SYNC FLOWS
            checkCancellation(getOrigin());
        }

    }

    /**
     * Commits a finished pass by copying _G_rank_next1 into the block's rank slots, which the next
     * _foreach5 run reads.
     */
    private final class _foreach10 extends ThreadPool.ForEachInt {
        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        mergedProperty2 mergedProperty2;

        DoubleProperty _G_rank_next1;

        GmGraph G;

        GmGraphWithProperties G_WithProperties;

        GmVertexTableWithProperties __GVertexTable;

        GmEdgeTableWithProperties __GEdgeTable;

        GmVertexTableWithProperties __n15VertexTable;

        private _foreach10(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return __runtimeConfig;
        }

        private TaskContext getOrigin() {
            return __origin;
        }

        /**
         * Must start only after _foreach5 has returned. Copying inside _foreach5 would let other
         * segments read a mix of old and new ranks.
         */
        @LoopName("_foreach10")
        @Override
        public void doSegment(int _n15_from, int _n15_to) throws InterruptedException {

            //FOREACH NODES
            for (int n15 = _n15_from; n15 < _n15_to; n15++) {

                //PROPERTY
                //WRITE _G_rank
                mergedProperty2.set_G_rank(n15, _G_rank_next1.get(n15));
            }

            //SYNC FLOWS
            checkCancellation(getOrigin());
        }

    }

    /**
     * Final copy of the block's ranks into the caller's _G_rank property, run once after the loop
     * ends.
     */
    private final class _foreach11 extends ThreadPool.ForEachInt {
        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        DoubleProperty _G_rank;

        mergedProperty2 mergedProperty2;

        GmGraph G;

        GmGraphWithProperties G_WithProperties;

        GmVertexTableWithProperties __GVertexTable;

        GmEdgeTableWithProperties __GEdgeTable;

        GmVertexTableWithProperties __iter5VertexTable;

        private _foreach11(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return __runtimeConfig;
        }

        private TaskContext getOrigin() {
            return __origin;
        }

        /**
         * Each index is written once, so segments never write the same property entry.
         */
        @LoopName("_foreach11")
        @Override
        public void doSegment(int _iter5_from, int _iter5_to) throws InterruptedException {

            //FOREACH NODES
            for (int iter5 = _iter5_from; iter5 < _iter5_to; iter5++) {

                //PROPERTY
                //WRITE _G_rank
                _G_rank.set(iter5, mergedProperty2.get_G_rank(iter5));
            }

            //SYNC FLOWS
            checkCancellation(getOrigin());
        }

    }

    /**
     * Runs the iteration on a single-table graph. It validates sortedness and property sizes,
     * builds the block, returns early on an empty graph, fills degrees and counts hubs, seeds the
     * start vector and pins v, loops _foreach5 and _foreach10, then copies ranks out. The loop
     * bodies are built once and get their fields assigned again before each run.
     */
    @Procedure
    public void personalized_salsaDirected0(GmGraphWithProperties G_WithProperties, @Node int v,
        @Node GmVertexTableWithProperties __vVertexTableProperties, @Node String _G_is_left_name, double damp,
        double tol, int max_iter, @Node String _G_rank_name) throws InterruptedException {

        //GRAPH ARRAYS
        GmGraph G = G_WithProperties.getGraph();
        GmVertexTableWithProperties __GVertexTable = G_WithProperties.getMainVertexTable();
        GmEdgeTableWithProperties __GEdgeTable = G_WithProperties.getMainEdgeTable();

        //ASSERT SORTED
        if ( ! G.isSemiSorted()) {
            // Thrown before the try block, so cleanup() is not reached on this path.
            throw new IllegalArgumentException("graph " + G + " is not semi-sorted");
        }

        //USING PROXY CLAUSE
        try {
            GmVertexTableWithProperties __vVertexTable = __vVertexTableProperties;

            //PROPERTIES
            BooleanProperty _G_is_left = (BooleanProperty) G_WithProperties.getVertexPropertyByName(_G_is_left_name);
            // The property must have one entry per vertex. A size mismatch throws inside the try,
            // so cleanup() still runs.
            if (_G_is_left.size() != G.numVertices()) {
                throw new IllegalArgumentException(_G_is_left + " is not a valid node property for " + G);
            }
            // Output property. Its values are read once by _foreach0, and at the end it receives
            // the final ranks from _foreach11, or from _foreach1 on an empty graph.
            DoubleProperty _G_rank = (DoubleProperty) G_WithProperties.getVertexPropertyByName(_G_rank_name);
            if (_G_rank.size() != G.numVertices()) {
                throw new IllegalArgumentException(_G_rank + " is not a valid node property for " + G);
            }

            String mergedProperty2_name = "$mergedProperty2$0";
            // One entry per vertex of the main table. It is registered under a name starting with
            // "$", handed to addResource, and closed explicitly on both normal exits.
            mergedProperty2 mergedProperty2 = new mergedProperty2(__GVertexTable.numVertices());
            G_WithProperties.addVertexPropertyByName(mergedProperty2_name, mergedProperty2);
            addResource(mergedProperty2);

            //RUN FLOW
            //FOREACH NODES
            _foreach0 _foreach0 = new _foreach0(getRuntimeConfig(), getOrigin());
            _foreach0.G = G;
            _foreach0.G_WithProperties = G_WithProperties;
            _foreach0.__GVertexTable = __GVertexTable;
            _foreach0.__GEdgeTable = __GEdgeTable;
            _foreach0._G_rank = _G_rank;
            _foreach0.mergedProperty2 = mergedProperty2;
            _foreach0.from = 0;
            _foreach0.to = __GVertexTable.numVertices();
            // Each Parallel.foreach call here is followed by reads of what its segments wrote, so
            // each step depends on the previous run having finished.
            Parallel.foreach(_foreach0);

            //RUN FLOW
            //BULK ASSIGN SCALAR
            long N = 0;
            // Vertex count of the main table; zero takes the early return below.
            N = __GVertexTable.numVertices();

            //RUN FLOW
            //IF
            _foreach1 _foreach1 = new _foreach1(getRuntimeConfig(), getOrigin());
            // Empty graph: the copy-back covers 0..0, the block is closed and the method returns.
            // The finally block still calls cleanup().
            if (N == 0) {
                _foreach1.G = G;
                _foreach1.G_WithProperties = G_WithProperties;
                _foreach1.__GVertexTable = __GVertexTable;
                _foreach1.__GEdgeTable = __GEdgeTable;
                _foreach1.mergedProperty2 = mergedProperty2;
                _foreach1._G_rank = _G_rank;
                _foreach1.from = 0;
                _foreach1.to = __GVertexTable.numVertices();
                Parallel.foreach(_foreach1);
                mergedProperty2.close();
                return;
            }
            // Loop state: diff is the last pass's total change and cnt is the number of passes run
            // so far.
            double diff = 0.0;
            int cnt = 0;
            int num_hubs = 0;
            int cnt_n2 = 0;
            int num_auths = 0;

            //RUN FLOW
            //BULK ASSIGN SCALAR
            cnt_n2 = 0;

            //RUN FLOW
            //BULK ASSIGN SCALAR
            num_hubs = 0;

            //RUN FLOW
            //BULK ASSIGN SCALAR
            cnt = 0;

            //RUN FLOW
            //FOREACH NODES
            _foreach2 _foreach2 = new _foreach2(getRuntimeConfig(), getOrigin());
            // Seeding with 0 makes the counter's value after the run equal to the number of left
            // vertices.
            _foreach2.cnt_n2.set(cnt_n2);
            _foreach2.G = G;
            _foreach2.G_WithProperties = G_WithProperties;
            _foreach2.__GVertexTable = __GVertexTable;
            _foreach2.__GEdgeTable = __GEdgeTable;
            _foreach2._G_is_left = _G_is_left;
            _foreach2.mergedProperty2 = mergedProperty2;
            _foreach2.from = 0;
            _foreach2.to = __GVertexTable.numVertices();
            Parallel.foreach(_foreach2);
            // Read only after all segments have added their tallies.
            cnt_n2 = _foreach2.cnt_n2.get();

            //RUN FLOW
            //BULK ASSIGN SCALAR
            num_hubs = cnt_n2;

            //RUN FLOW
            //BULK ASSIGN SCALAR
            num_auths = (int) (N - num_hubs);

            //RUN FLOW
            //IF
            _foreach3 _foreach3 = new _foreach3(getRuntimeConfig(), getOrigin());
            _foreach4 _foreach4 = new _foreach4(getRuntimeConfig(), getOrigin());
            // The start vector puts weight on the side opposite v and zero on v's side. The
            // unnumbered write after this branch then sets v to 1.0. With v left and 6 right
            // vertices, v = 1.0, other left vertices are 0, and each right vertex is about 0.1667.
            if ( _G_is_left.get(v)) {
                _foreach3.G = G;
                _foreach3.G_WithProperties = G_WithProperties;
                _foreach3.__GVertexTable = __GVertexTable;
                _foreach3.__GEdgeTable = __GEdgeTable;
                _foreach3.num_auths = num_auths;
                _foreach3._G_is_left = _G_is_left;
                _foreach3.mergedProperty2 = mergedProperty2;
                _foreach3.from = 0;
                _foreach3.to = __GVertexTable.numVertices();
                Parallel.foreach(_foreach3);
            } else {
                _foreach4.G = G;
                _foreach4.G_WithProperties = G_WithProperties;
                _foreach4.__GVertexTable = __GVertexTable;
                _foreach4.__GEdgeTable = __GEdgeTable;
                _foreach4.num_hubs = num_hubs;
                _foreach4._G_is_left = _G_is_left;
                _foreach4.mergedProperty2 = mergedProperty2;
                _foreach4.from = 0;
                _foreach4.to = __GVertexTable.numVertices();
                Parallel.foreach(_foreach4);
            }

            //PROPERTY
            //WRITE _G_rank
            mergedProperty2.set_G_rank(v, 1.0);

            //RUN FLOW
            //TEMP DEF
            String _G_rank_next1_name = "$_G_rank_next1$2";
            // Next-rank buffer with one double per vertex. It is registered under a "$" name,
            // handed to addResource, and closed explicitly after the final copy.
            DoubleProperty _G_rank_next1 = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(__GVertexTable.numVertices()));
            G_WithProperties.addVertexPropertyByName(_G_rank_next1_name, _G_rank_next1);
            addResource(_G_rank_next1);

            //RUN FLOW
            //WHILE
            _foreach5 _foreach5 = new _foreach5(getRuntimeConfig(), getOrigin());
            _foreach10 _foreach10 = new _foreach10(getRuntimeConfig(), getOrigin());
            // A do-while, so at least one pass always runs. With max_iter = 0, cnt becomes 1 and 1
            // < 0 is false, so exactly one pass happens.
            do {
                cnt++;
                // Reset every pass so that diff measures only this pass's change.
                diff = 0.0;

                //RUN FLOW
                //FOREACH NODES
                _foreach5.diff.set(diff);
                _foreach5.mergedProperty2 = mergedProperty2;
                _foreach5._G_rank_next1 = _G_rank_next1;
                _foreach5.damp = damp;
                _foreach5.v = v;
                _foreach5.__vVertexTable = __vVertexTable;
                _foreach5._G_is_left = _G_is_left;
                _foreach5.G = G;
                _foreach5.G_WithProperties = G_WithProperties;
                _foreach5.__GVertexTable = __GVertexTable;
                _foreach5.__GEdgeTable = __GEdgeTable;
                _foreach5.from = 0;
                _foreach5.to = __GVertexTable.numVertices();
                Parallel.foreach(_foreach5);
                // This pass's L1 change, tested against tol in the loop condition.
                diff = _foreach5.diff.get();

                //RUN FLOW
                //FOREACH NODES
                _foreach10.G = G;
                _foreach10.G_WithProperties = G_WithProperties;
                _foreach10.__GVertexTable = __GVertexTable;
                _foreach10.__GEdgeTable = __GEdgeTable;
                _foreach10._G_rank_next1 = _G_rank_next1;
                _foreach10.mergedProperty2 = mergedProperty2;
                _foreach10.from = 0;
                _foreach10.to = __GVertexTable.numVertices();
                // The copy-back runs before the loop test, so whenever the loop exits the block
                // already holds the last computed ranks.
                Parallel.foreach(_foreach10);

                //SYNC FLOWS
                checkCancellation(getOrigin());
            } while ((diff > tol) && (cnt < max_iter));

            //RUN FLOW
            //FOREACH NODES
            _foreach11 _foreach11 = new _foreach11(getRuntimeConfig(), getOrigin());
            _foreach11.G = G;
            _foreach11.G_WithProperties = G_WithProperties;
            _foreach11.__GVertexTable = __GVertexTable;
            _foreach11.__GEdgeTable = __GEdgeTable;
            _foreach11.mergedProperty2 = mergedProperty2;
            _foreach11._G_rank = _G_rank;
            _foreach11.from = 0;
            _foreach11.to = __GVertexTable.numVertices();
            // Moves the final ranks into the output property; after this the block is no longer
            // read.
            Parallel.foreach(_foreach11);

            //CLOSE TEMPORARY RESOURCE SCOPE
            _G_rank_next1.close();
            // Frees the block. Any later close call finds allocated false and does nothing.
            mergedProperty2.close();
        } finally {
            //DELETE TEMPORARY PROPERTY
            cleanup();
        }
    }
    // ANALYSIS END

    // ANALYSIS
    // Off-heap storage holding _G_deg and _G_rank side by side for each vertex
    private static final class mergedProperty3 extends AbstractMergedProperty implements MemoryResource {
        /**
         * Null base object again: offsets are absolute addresses into the block below.
         */
        private static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();

        /**
         * Same two-double layout as mergedProperty2: degree then rank, with 16 bytes per vertex
         * for 8-byte doubles.
         */
        private static final long ENTRY_SIZE = UnsafeUtils.SIZE_OF_Double
            + (UnsafeUtils.SIZE_OF_Double + 0L * UnsafeUtils.SIZE_OF_Byte);

        private static final long _G_degOffset = 0L;

        /**
         * Rank is the second double of each entry.
         */
        private static final long _G_rankOffset = _G_degOffset + UnsafeUtils.SIZE_OF_Double;

        /**
         * Fixed block start, freed in close() with the same length it was allocated with.
         */
        private final long baseAddress;

        private final long size;

        /**
         * Flips to false on the first close() so the block is freed once.
         */
        private boolean allocated = true;

        private mergedProperty3(long size) {
            // Byte length is size * ENTRY_SIZE. Degree and rank slots are filled by _foreach14 and
            // by _foreach15 or _foreach16 before _foreach17 reads them.
            this.baseAddress = UnsafeUtils.allocateMemory(size * ENTRY_SIZE, false);
            this.size = size;
        }

        @Override
        public void close() {
            // Repeated calls after the first do nothing.
            if (allocated) {
                UnsafeUtils.freeMemory(baseAddress, size * ENTRY_SIZE);
                allocated = false;
            }
        }

        /**
         * index must be within [0, size); there is no range check.
         */
        private long get_G_degAddress(long index) {
            return baseAddress + index * ENTRY_SIZE + _G_degOffset;
        }

        /**
         * Out-degree for a left vertex, in-degree otherwise, as written by _foreach14.
         */
        private double get_G_deg(long index) {
            return UNSAFE.getDouble(null, get_G_degAddress(index));
        }

        /**
         * Written only by _foreach14.
         */
        private void set_G_deg(long index, double value) {
            UNSAFE.putDouble(null, get_G_degAddress(index), value);
        }

        /**
         * Degree-slot address plus one double.
         */
        private long get_G_rankAddress(long index) {
            return baseAddress + index * ENTRY_SIZE + _G_rankOffset;
        }

        /**
         * Only read during a step in _foreach17, which keeps each pass working on one snapshot of
         * ranks.
         */
        private double get_G_rank(long index) {
            return UNSAFE.getDouble(null, get_G_rankAddress(index));
        }

        /**
         * Written by _foreach12, _foreach15 or _foreach16, the pin of v, and _foreach22.
         */
        private void set_G_rank(long index, double value) {
            UNSAFE.putDouble(null, get_G_rankAddress(index), value);
        }

    }

    /**
     * Copies the caller's _G_rank values into the rank slots before the empty-graph check.
     */
    private final class _foreach12 extends ThreadPool.ForEachInt {
        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        mergedProperty3 mergedProperty3;

        DoubleProperty _G_rank;

        UndirectedGmGraph G;

        GmGraphWithProperties G_WithProperties;

        GmVertexTableWithProperties __GVertexTable;

        GmEdgeTableWithProperties __GEdgeTable;

        GmVertexTableWithProperties __iter6VertexTable;

        private _foreach12(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return __runtimeConfig;
        }

        private TaskContext getOrigin() {
            return __origin;
        }

        /**
         * Writes only indices inside its own sub-range and checks cancellation once at the end.
         */
        @LoopName("_foreach12")
        @Override
        public void doSegment(int _iter6_from, int _iter6_to) throws InterruptedException {

            //FOREACH NODES
            for (int iter6 = _iter6_from; iter6 < _iter6_to; iter6++) {

                //PROPERTY
                //WRITE _G_rank
                mergedProperty3.set_G_rank(iter6, _G_rank.get(iter6));
            }

            //SYNC FLOWS
            checkCancellation(getOrigin());
        }

    }

    /**
     * Copies rank slots back to _G_rank. It is run only when the graph has no vertices, so its
     * range is empty.
     */
    private final class _foreach13 extends ThreadPool.ForEachInt {
        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        DoubleProperty _G_rank;

        mergedProperty3 mergedProperty3;

        UndirectedGmGraph G;

        GmGraphWithProperties G_WithProperties;

        GmVertexTableWithProperties __GVertexTable;

        GmEdgeTableWithProperties __GEdgeTable;

        GmVertexTableWithProperties __iter7VertexTable;

        private _foreach13(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return __runtimeConfig;
        }

        private TaskContext getOrigin() {
            return __origin;
        }

        @LoopName("_foreach13")
        @Override
        public void doSegment(int _iter7_from, int _iter7_to) throws InterruptedException {

            //FOREACH NODES
            for (int iter7 = _iter7_from; iter7 < _iter7_to; iter7++) {

                //PROPERTY
                //WRITE _G_rank
                _G_rank.set(iter7, mergedProperty3.get_G_rank(iter7));
            }

            //SYNC FLOWS
            checkCancellation(getOrigin());
        }

    }

    /**
     * Fills degree slots and counts left vertices in a single pass over the main vertex table.
     */
    private final class _foreach14 extends ThreadPool.ForEachInt {
        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        mergedProperty3 mergedProperty3;

        BooleanProperty _G_is_left;

        UndirectedGmGraph G;

        /**
         * Seeded with 0 by the procedure and read after the run; it then holds the number of left
         * vertices.
         */
        GmAtomicInteger cnt_n2 = new GmAtomicInteger(0);

        GmGraphWithProperties G_WithProperties;

        GmVertexTableWithProperties __GVertexTable;

        GmEdgeTableWithProperties __GEdgeTable;

        GmVertexTableWithProperties __merged6VertexTable;

        private _foreach14(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return __runtimeConfig;
        }

        private TaskContext getOrigin() {
            return __origin;
        }

        @LoopName("_foreach14")
        @Override
        public void doSegment(int _merged6_from, int _merged6_to) throws InterruptedException {
            // Local count per segment, merged with one atomicAdd after the range.
            int cnt_n2_prv = 0;
            //MINILOOP NODES
            cnt_n2_prv = 0;
            // Left vertices store their out-degree and right vertices their in-degree. A left
            // vertex with 2 out-edges stores 2.0, the divisor used later for paths through it.
            for (int merged6 = _merged6_from; merged6 < _merged6_to; merged6++) {

                //PROPERTY
                //WRITE _G_deg
                mergedProperty3.set_G_deg(merged6, _G_is_left.get(merged6)
                    ? (double) (int) __GVertexTable.outDegree(merged6)
                    : (double) (int) __GVertexTable.inDegree(merged6));

                //BULK
                if (_G_is_left.get(merged6)) {
                    // Summed into num_hubs by the procedure.
                    cnt_n2_prv++;
                }
            }

            //BULK SELECT SUM
            cnt_n2.atomicAdd(cnt_n2_prv);

            //SYNC FLOWS
            checkCancellation(getOrigin());
        }

    }

    /**
     * Start vector for a left v: left vertices 0, right vertices 1/num_auths each.
     */
    private final class _foreach15 extends ThreadPool.ForEachInt {
        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        mergedProperty3 mergedProperty3;

        BooleanProperty _G_is_left;

        /**
         * Number of non-left vertices, N minus the hub count.
         */
        int num_auths = 0;

        UndirectedGmGraph G;

        GmGraphWithProperties G_WithProperties;

        GmVertexTableWithProperties __GVertexTable;

        GmEdgeTableWithProperties __GEdgeTable;

        GmVertexTableWithProperties __grp_rankVertexTable;

        private _foreach15(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return __runtimeConfig;
        }

        private TaskContext getOrigin() {
            return __origin;
        }

        /**
         * The double cast gives 1/5 = 0.2 rather than 0 for 5 right vertices. When num_auths is 0
         * there is no right vertex, so this value is never written.
         */
        @LoopName("_foreach15")
        @Override
        public void doSegment(int _grp_rank_from, int _grp_rank_to) throws InterruptedException {

            //FOREACH NODES
            for (int grp_rank = _grp_rank_from; grp_rank < _grp_rank_to; grp_rank++) {

                //PROPERTY
                //WRITE _G_rank
                mergedProperty3.set_G_rank(grp_rank, _G_is_left.get(grp_rank) ? 0 : (double) 1 / num_auths);
            }

            //SYNC FLOWS
            checkCancellation(getOrigin());
        }

    }

    /**
     * Start vector for a right v: right vertices 0, left vertices 1/num_hubs each.
     */
    private final class _foreach16 extends ThreadPool.ForEachInt {
        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        mergedProperty3 mergedProperty3;

        BooleanProperty _G_is_left;

        /**
         * Left-vertex total from _foreach14.
         */
        int num_hubs = 0;

        UndirectedGmGraph G;

        GmGraphWithProperties G_WithProperties;

        GmVertexTableWithProperties __GVertexTable;

        GmEdgeTableWithProperties __GEdgeTable;

        GmVertexTableWithProperties __grp_rankVertexTable;

        private _foreach16(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return __runtimeConfig;
        }

        private TaskContext getOrigin() {
            return __origin;
        }

        /**
         * With 8 left vertices each starts at 0.125; v's own slot is then set to 1.0 by the
         * procedure.
         */
        @LoopName("_foreach16")
        @Override
        public void doSegment(int _grp_rank_from, int _grp_rank_to) throws InterruptedException {

            //FOREACH NODES
            for (int grp_rank = _grp_rank_from; grp_rank < _grp_rank_to; grp_rank++) {

                //PROPERTY
                //WRITE _G_rank
                mergedProperty3.set_G_rank(grp_rank, _G_is_left.get(grp_rank) ? (double) 1 / num_hubs : 0);
            }

            //SYNC FLOWS
            checkCancellation(getOrigin());
        }

    }

    /**
     * One iteration step. It reads ranks and degrees from the block, writes new ranks into
     * _G_rank_next1 and adds the per-vertex absolute change to diff.
     */
    private final class _foreach17 extends ThreadPool.ForEachInt {
        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        UndirectedGmGraph G;

        BooleanProperty _G_is_left;

        /**
         * Personalized vertex; compared to the loop index and used to read v's side.
         */
        int v;

        GmVertexTableWithProperties __vVertexTable;

        /**
         * Weight of the restart at v, and 1 - damp scales the propagated sums on v's side.
         */
        double damp;

        /**
         * Separate target so that reads of the block's rank slots within a pass are never mixed
         * with this pass's results.
         */
        DoubleProperty _G_rank_next1;

        mergedProperty3 mergedProperty3;

        /**
         * Set to 0 before each run; afterwards it holds the pass's L1 change.
         */
        GmAtomicDouble diff = new GmAtomicDouble(0.0);

        GmGraphWithProperties G_WithProperties;

        GmVertexTableWithProperties __GVertexTable;

        GmEdgeTableWithProperties __GEdgeTable;

        GmVertexTableWithProperties __merged5VertexTable;

        private _foreach17(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return __runtimeConfig;
        }

        private TaskContext getOrigin() {
            return __origin;
        }

        @LoopName("_foreach17")
        @Override
        public void doSegment(int _merged5_from, int _merged5_to) throws InterruptedException {
            // Summed locally and added once to the shared diff.
            double diff_prv = 0.0;
            //SEQUENCE
            //MINILOOP NODES
            diff_prv = 0.0;
            for (int merged5 = _merged5_from; merged5 < _merged5_to; merged5++) {

                //PROPERTY
                //WRITE _G_rank_next1
                _G_rank_next1.set(merged5, mergedProperty3.get_G_rank(merged5));

                // The buffer already holds the current rank, so a vertex with no edges keeps it
                // unchanged and adds 0 to diff.
                if ((int) __GVertexTable.outDegree(merged5) + (int) __GVertexTable.inDegree(merged5) > 0) {

                    //BULK ASSIGN
                    double val = 0.0;
                    val = 0.0;
                    // Left: out-edges to x0, then in-edges of x0 back to w2. Right: in-edges from
                    // x1, then out-edges of x1 to w3.
                    if ( _G_is_left.get(merged5)) {

                        //SEQUENCE
                        //SFOREACH x0
                        long bound5 = __GEdgeTable.begin(merged5 + 1);
                        // Forward range [begin(merged5), begin(merged5 + 1)) lists merged5's
                        // out-edges; nodeIdx gives the neighbour x0.
                        for (long _x0_nbrEdge = __GEdgeTable.begin(merged5); _x0_nbrEdge < bound5; _x0_nbrEdge += 1L) {
                            GmEdgeTableWithProperties ___x0_nbrEdgeEdgeTable = __GEdgeTable;
                            int x0 = __GEdgeTable.nodeIdx(_x0_nbrEdge);
                            ___x0_nbrEdgeEdgeTable.getDestinationTable();

                            //SFOREACH w2
                            double sum_w3 = 0.0;
                            sum_w3 = 0.0;
                            long bound4 = __GEdgeTable.rBegin(x0 + 1);
                            // Reverse range for x0; rNodeIdx gives each w2 with an edge into x0.
                            for (long __w2_nbrEdge_rev = __GEdgeTable.rBegin(x0); __w2_nbrEdge_rev < bound4;
                                __w2_nbrEdge_rev += 1L) {
                                __GEdgeTable.eRev2Idx(__w2_nbrEdge_rev);
                                GmEdgeTableWithProperties ___w2_nbrEdgeEdgeTable = __GEdgeTable;
                                int w2 = __GEdgeTable.rNodeIdx(__w2_nbrEdge_rev);
                                ___w2_nbrEdgeEdgeTable.getSourceTable();
                                // Adds rank(w2) / (deg(x0) * deg(w2)). For rank 0.3, deg(x0) = 3
                                // and deg(w2) = 1, that is 0.3 / 3 = 0.1.
                                sum_w3 += mergedProperty3.get_G_rank(w2)
                                    / (mergedProperty3.get_G_deg(x0) * mergedProperty3.get_G_deg(w2));
                            }
                            val += sum_w3;
                        }
                        // Damping is applied only to vertices on v's side.
                        if ( _G_is_left.get(v)) {
                            // With damp 0.2 and sum 0.5, v becomes 0.2 + 0.8 * 0.5 = 0.6, and
                            // other vertices on v's side become 0.4.
                            val = ((merged5 == v) ? damp : 0.0) + (1.0 - damp) * val;
                        }
                    } else {

                        //SEQUENCE
                        //SFOREACH x1
                        long bound7 = __GEdgeTable.rBegin(merged5 + 1);
                        // Reverse range of merged5: each x1 has an edge into merged5.
                        for (long __x1_nbrEdge_rev = __GEdgeTable.rBegin(merged5); __x1_nbrEdge_rev < bound7;
                            __x1_nbrEdge_rev += 1L) {
                            __GEdgeTable.eRev2Idx(__x1_nbrEdge_rev);
                            GmEdgeTableWithProperties ___x1_nbrEdgeEdgeTable = __GEdgeTable;
                            int x1 = __GEdgeTable.rNodeIdx(__x1_nbrEdge_rev);
                            ___x1_nbrEdgeEdgeTable.getSourceTable();

                            //SFOREACH w3
                            double sum_w4 = 0.0;
                            sum_w4 = 0.0;
                            long bound6 = __GEdgeTable.begin(x1 + 1);
                            // Forward range of x1: each w3 is a target of x1.
                            for (long _w3_nbrEdge = __GEdgeTable.begin(x1); _w3_nbrEdge < bound6; _w3_nbrEdge += 1L) {
                                GmEdgeTableWithProperties ___w3_nbrEdgeEdgeTable = __GEdgeTable;
                                int w3 = __GEdgeTable.nodeIdx(_w3_nbrEdge);
                                ___w3_nbrEdgeEdgeTable.getDestinationTable();
                                // Mirrors the left-branch weight using x1 and w3.
                                sum_w4 += mergedProperty3.get_G_rank(w3)
                                    / (mergedProperty3.get_G_deg(x1) * mergedProperty3.get_G_deg(w3));
                            }
                            val += sum_w4;
                        }
                        // The teleport term is applied here only when v is on the right side.
                        if ( ! _G_is_left.get(v)) {
                            val = ((merged5 == v) ? damp : 0.0) + (1.0 - damp) * val;
                        }
                    }

                    //PROPERTY
                    //WRITE _G_rank_next1
                    _G_rank_next1.set(merged5, val);

                    //BULK
                    diff_prv += Math.abs(val - mergedProperty3.get_G_rank(merged5));
                }
            }

            //BULK SELECT SUM
            diff.atomicAdd(diff_prv);

            //SYNC FLOWS
            checkCancellation(getOrigin());
        }

    }

    /**
     * Copies the finished pass's ranks from _G_rank_next1 into the block for the next step.
     */
    private final class _foreach22 extends ThreadPool.ForEachInt {
        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        mergedProperty3 mergedProperty3;

        DoubleProperty _G_rank_next1;

        UndirectedGmGraph G;

        GmGraphWithProperties G_WithProperties;

        GmVertexTableWithProperties __GVertexTable;

        GmEdgeTableWithProperties __GEdgeTable;

        GmVertexTableWithProperties __n15VertexTable;

        private _foreach22(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return __runtimeConfig;
        }

        private TaskContext getOrigin() {
            return __origin;
        }

        /**
         * Runs only after _foreach17 has finished, so no step ever reads a partly copied rank
         * vector.
         */
        @LoopName("_foreach22")
        @Override
        public void doSegment(int _n15_from, int _n15_to) throws InterruptedException {

            //FOREACH NODES
            for (int n15 = _n15_from; n15 < _n15_to; n15++) {

                //PROPERTY
                //WRITE _G_rank
                mergedProperty3.set_G_rank(n15, _G_rank_next1.get(n15));
            }

            //SYNC FLOWS
            checkCancellation(getOrigin());
        }

    }

    /**
     * Writes the final block ranks into the caller's _G_rank after the loop.
     */
    private final class _foreach23 extends ThreadPool.ForEachInt {
        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        DoubleProperty _G_rank;

        mergedProperty3 mergedProperty3;

        UndirectedGmGraph G;

        GmGraphWithProperties G_WithProperties;

        GmVertexTableWithProperties __GVertexTable;

        GmEdgeTableWithProperties __GEdgeTable;

        GmVertexTableWithProperties __iter7VertexTable;

        private _foreach23(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return __runtimeConfig;
        }

        private TaskContext getOrigin() {
            return __origin;
        }

        @LoopName("_foreach23")
        @Override
        public void doSegment(int _iter7_from, int _iter7_to) throws InterruptedException {

            //FOREACH NODES
            for (int iter7 = _iter7_from; iter7 < _iter7_to; iter7++) {

                //PROPERTY
                //WRITE _G_rank
                _G_rank.set(iter7, mergedProperty3.get_G_rank(iter7));
            }

            //SYNC FLOWS
            checkCancellation(getOrigin());
        }

    }

    /**
     * Same sequence as the directed procedure, with the graph cast to UndirectedGmGraph and its
     * own block and loop bodies. It reads outDegree, inDegree, begin and rBegin of the main tables
     * exactly as the directed one does.
     */
    @Procedure
    public void personalized_salsaUndirected0(GmGraphWithProperties G_WithProperties, @Node int v,
        @Node GmVertexTableWithProperties __vVertexTableProperties, @Node String _G_is_left_name, double damp,
        double tol, int max_iter, @Node String _G_rank_name) throws InterruptedException {

        //GRAPH ARRAYS
        UndirectedGmGraph G = (UndirectedGmGraph) G_WithProperties.getGraph();
        GmVertexTableWithProperties __GVertexTable = G_WithProperties.getMainVertexTable();
        GmEdgeTableWithProperties __GEdgeTable = G_WithProperties.getMainEdgeTable();

        //ASSERT SORTED
        if ( ! G.isSemiSorted()) {
            // Thrown before the try, so cleanup() does not run for an unsorted graph.
            throw new IllegalArgumentException("graph " + G + " is not semi-sorted");
        }

        //USING PROXY CLAUSE
        try {
            GmVertexTableWithProperties __vVertexTable = __vVertexTableProperties;

            //PROPERTIES
            BooleanProperty _G_is_left = (BooleanProperty) G_WithProperties.getVertexPropertyByName(_G_is_left_name);
            // Property sizes must equal the vertex count. The throw is inside the try, so
            // cleanup() runs.
            if (_G_is_left.size() != G.numVertices()) {
                throw new IllegalArgumentException(_G_is_left + " is not a valid node property for " + G);
            }
            // Read once into the block by _foreach12, and written with the final ranks at the end.
            DoubleProperty _G_rank = (DoubleProperty) G_WithProperties.getVertexPropertyByName(_G_rank_name);
            if (_G_rank.size() != G.numVertices()) {
                throw new IllegalArgumentException(_G_rank + " is not a valid node property for " + G);
            }

            String mergedProperty3_name = "$mergedProperty3$0";
            // One block entry per vertex, registered by a "$" name, handed to addResource, and
            // closed on both normal exits.
            mergedProperty3 mergedProperty3 = new mergedProperty3(__GVertexTable.numVertices());
            G_WithProperties.addVertexPropertyByName(mergedProperty3_name, mergedProperty3);
            addResource(mergedProperty3);

            //RUN FLOW
            //FOREACH NODES
            _foreach12 _foreach12 = new _foreach12(getRuntimeConfig(), getOrigin());
            _foreach12.G = G;
            _foreach12.G_WithProperties = G_WithProperties;
            _foreach12.__GVertexTable = __GVertexTable;
            _foreach12.__GEdgeTable = __GEdgeTable;
            _foreach12._G_rank = _G_rank;
            _foreach12.mergedProperty3 = mergedProperty3;
            _foreach12.from = 0;
            _foreach12.to = __GVertexTable.numVertices();
            Parallel.foreach(_foreach12);

            //RUN FLOW
            //BULK ASSIGN SCALAR
            long N = 0;
            // Zero vertices take the early return.
            N = __GVertexTable.numVertices();

            //RUN FLOW
            //IF
            _foreach13 _foreach13 = new _foreach13(getRuntimeConfig(), getOrigin());
            // With no vertices the copy-back does nothing, the block is closed and the method
            // returns; the finally still calls cleanup().
            if (N == 0) {
                _foreach13.G = G;
                _foreach13.G_WithProperties = G_WithProperties;
                _foreach13.__GVertexTable = __GVertexTable;
                _foreach13.__GEdgeTable = __GEdgeTable;
                _foreach13.mergedProperty3 = mergedProperty3;
                _foreach13._G_rank = _G_rank;
                _foreach13.from = 0;
                _foreach13.to = __GVertexTable.numVertices();
                Parallel.foreach(_foreach13);
                mergedProperty3.close();
                return;
            }
            // diff holds the last pass's total change, cnt the passes so far.
            double diff = 0.0;
            int cnt = 0;
            int num_hubs = 0;
            int cnt_n2 = 0;
            int num_auths = 0;

            //RUN FLOW
            //BULK ASSIGN SCALAR
            cnt_n2 = 0;

            //RUN FLOW
            //BULK ASSIGN SCALAR
            num_hubs = 0;

            //RUN FLOW
            //BULK ASSIGN SCALAR
            cnt = 0;

            //RUN FLOW
            //FOREACH NODES
            _foreach14 _foreach14 = new _foreach14(getRuntimeConfig(), getOrigin());
            // Counter starts at 0, so after the run it equals the number of left vertices.
            _foreach14.cnt_n2.set(cnt_n2);
            _foreach14.G = G;
            _foreach14.G_WithProperties = G_WithProperties;
            _foreach14.__GVertexTable = __GVertexTable;
            _foreach14.__GEdgeTable = __GEdgeTable;
            _foreach14._G_is_left = _G_is_left;
            _foreach14.mergedProperty3 = mergedProperty3;
            _foreach14.from = 0;
            _foreach14.to = __GVertexTable.numVertices();
            Parallel.foreach(_foreach14);
            // Read after every segment has added its tally.
            cnt_n2 = _foreach14.cnt_n2.get();

            //RUN FLOW
            //BULK ASSIGN SCALAR
            num_hubs = cnt_n2;

            //RUN FLOW
            //BULK ASSIGN SCALAR
            num_auths = (int) (N - num_hubs);

            //RUN FLOW
            //IF
            _foreach15 _foreach15 = new _foreach15(getRuntimeConfig(), getOrigin());
            _foreach16 _foreach16 = new _foreach16(getRuntimeConfig(), getOrigin());
            // Seeds the side opposite v. The unnumbered write after this branch pins v to 1.0, so
            // v's side starts with all its weight on v.
            if ( _G_is_left.get(v)) {
                _foreach15.G = G;
                _foreach15.G_WithProperties = G_WithProperties;
                _foreach15.__GVertexTable = __GVertexTable;
                _foreach15.__GEdgeTable = __GEdgeTable;
                _foreach15.num_auths = num_auths;
                _foreach15._G_is_left = _G_is_left;
                _foreach15.mergedProperty3 = mergedProperty3;
                _foreach15.from = 0;
                _foreach15.to = __GVertexTable.numVertices();
                Parallel.foreach(_foreach15);
            } else {
                _foreach16.G = G;
                _foreach16.G_WithProperties = G_WithProperties;
                _foreach16.__GVertexTable = __GVertexTable;
                _foreach16.__GEdgeTable = __GEdgeTable;
                _foreach16.num_hubs = num_hubs;
                _foreach16._G_is_left = _G_is_left;
                _foreach16.mergedProperty3 = mergedProperty3;
                _foreach16.from = 0;
                _foreach16.to = __GVertexTable.numVertices();
                Parallel.foreach(_foreach16);
            }

            //PROPERTY
            //WRITE _G_rank
            mergedProperty3.set_G_rank(v, 1.0);

            //RUN FLOW
            //TEMP DEF
            String _G_rank_next1_name = "$_G_rank_next1$1";
            // Next-rank buffer, one double per vertex, registered by a "$" name and closed after
            // the final copy.
            DoubleProperty _G_rank_next1 = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(__GVertexTable.numVertices()));
            G_WithProperties.addVertexPropertyByName(_G_rank_next1_name, _G_rank_next1);
            addResource(_G_rank_next1);

            //RUN FLOW
            //WHILE
            _foreach17 _foreach17 = new _foreach17(getRuntimeConfig(), getOrigin());
            _foreach22 _foreach22 = new _foreach22(getRuntimeConfig(), getOrigin());
            // At least one pass always runs; the loop ends when diff <= tol or cnt reaches
            // max_iter. With tol 0.001 and a pass whose change is 0.0004, the loop stops after
            // that pass.
            do {
                cnt++;
                // Cleared so each pass reports only its own change.
                diff = 0.0;

                //RUN FLOW
                //FOREACH NODES
                _foreach17.diff.set(diff);
                _foreach17.mergedProperty3 = mergedProperty3;
                _foreach17._G_rank_next1 = _G_rank_next1;
                _foreach17.damp = damp;
                _foreach17.v = v;
                _foreach17.__vVertexTable = __vVertexTable;
                _foreach17._G_is_left = _G_is_left;
                _foreach17.G = G;
                _foreach17.G_WithProperties = G_WithProperties;
                _foreach17.__GVertexTable = __GVertexTable;
                _foreach17.__GEdgeTable = __GEdgeTable;
                _foreach17.from = 0;
                _foreach17.to = __GVertexTable.numVertices();
                Parallel.foreach(_foreach17);
                // Change of the pass just computed; the loop test compares it with tol.
                diff = _foreach17.diff.get();

                //RUN FLOW
                //FOREACH NODES
                _foreach22.G = G;
                _foreach22.G_WithProperties = G_WithProperties;
                _foreach22.__GVertexTable = __GVertexTable;
                _foreach22.__GEdgeTable = __GEdgeTable;
                _foreach22._G_rank_next1 = _G_rank_next1;
                _foreach22.mergedProperty3 = mergedProperty3;
                _foreach22.from = 0;
                _foreach22.to = __GVertexTable.numVertices();
                // Committed before the loop test, so on exit the block holds the newest ranks.
                Parallel.foreach(_foreach22);

                //SYNC FLOWS
                checkCancellation(getOrigin());
            } while ((diff > tol) && (cnt < max_iter));

            //RUN FLOW
            //FOREACH NODES
            _foreach23 _foreach23 = new _foreach23(getRuntimeConfig(), getOrigin());
            _foreach23.G = G;
            _foreach23.G_WithProperties = G_WithProperties;
            _foreach23.__GVertexTable = __GVertexTable;
            _foreach23.__GEdgeTable = __GEdgeTable;
            _foreach23.mergedProperty3 = mergedProperty3;
            _foreach23._G_rank = _G_rank;
            _foreach23.from = 0;
            _foreach23.to = __GVertexTable.numVertices();
            // Final ranks now in the caller's property; the block can be released.
            Parallel.foreach(_foreach23);

            //CLOSE TEMPORARY RESOURCE SCOPE
            _G_rank_next1.close();
            // Frees the block; further close calls do nothing.
            mergedProperty3.close();
        } finally {
            //DELETE TEMPORARY PROPERTY
            cleanup();
        }
    }
    // ANALYSIS END

    // ANALYSIS
    private final class _foreach24 extends ThreadPool.ForEachInt {
        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        /**
         * Name shared by the temporary degree property that each vertex table carries.
         */
        String _G_deg_name;

        String _G_is_left_name;

        GmGraph G;

        /**
         * Running left-vertex count across tables. The procedure seeds it with the total of the
         * tables already processed before each run.
         */
        GmAtomicInteger cnt_n2 = new GmAtomicInteger(0);

        GmGraphWithProperties G_WithProperties;

        GmVertexTableWithProperties __merged8VertexTable;

        GmSetProperty<String> __merged8Labels;

        private _foreach24(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return __runtimeConfig;
        }

        private TaskContext getOrigin() {
            return __origin;
        }

        /**
         * Fills the degree property of one vertex table and counts its left vertices. The
         * procedure runs it once per table.
         */
        @LoopName("_foreach24")
        @Override
        public void doSegment(int _merged8_from, int _merged8_to) throws InterruptedException {
            // Properties are resolved by name once per segment from the table this run covers, not
            // once per vertex.
            BooleanProperty __mergedVertexTable_merged8__G_is_left = (BooleanProperty) __merged8VertexTable
                .getPropertyByName(_G_is_left_name);
            DoubleProperty __mergedVertexTable_merged8__G_deg = (DoubleProperty) __merged8VertexTable
                .getPropertyByName(_G_deg_name);
            int cnt_n2_prv = 0;
            //MINILOOP NODES
            cnt_n2_prv = 0;
            // Indices here are local to the current table. Left vertices store their out-degree
            // and others their in-degree, both from this table's view.
            for (int merged8 = _merged8_from; merged8 < _merged8_to; merged8++) {

                //PROPERTY
                //WRITE _G_deg
                __mergedVertexTable_merged8__G_deg.set(merged8,
                    __mergedVertexTable_merged8__G_is_left.get(merged8)
                        ? (double) (int) __merged8VertexTable.outDegree(merged8)
                        : (double) (int) __merged8VertexTable.inDegree(merged8));

                //BULK
                if (__mergedVertexTable_merged8__G_is_left.get(merged8)) {
                    // Added to the shared counter once at the end of the segment.
                    cnt_n2_prv++;
                }
            }

            //BULK SELECT SUM
            cnt_n2.atomicAdd(cnt_n2_prv);

            //SYNC FLOWS
            checkCancellation(getOrigin());
        }

    }

    /**
     * Start vector for a left v, applied to one vertex table per run: left vertices 0, others
     * 1/num_auths.
     */
    private final class _foreach25 extends ThreadPool.ForEachInt {
        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        String _G_rank_name;

        String _G_is_left_name;

        /**
         * Total non-left vertices over all tables, so every table gets the same share.
         */
        int num_auths = 0;

        GmGraph G;

        GmGraphWithProperties G_WithProperties;

        GmVertexTableWithProperties __grp_rankVertexTable;

        GmSetProperty<String> __grp_rankLabels;

        private _foreach25(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return __runtimeConfig;
        }

        private TaskContext getOrigin() {
            return __origin;
        }

        @LoopName("_foreach25")
        @Override
        public void doSegment(int _grp_rank_from, int _grp_rank_to) throws InterruptedException {
            // Looks up this table's side and rank properties by name once per segment.
            BooleanProperty __mergedVertexTable_grp_rank__G_is_left = (BooleanProperty) __grp_rankVertexTable
                .getPropertyByName(_G_is_left_name);
            DoubleProperty __mergedVertexTable_grp_rank__G_rank = (DoubleProperty) __grp_rankVertexTable
                .getPropertyByName(_G_rank_name);

            //FOREACH NODES
            for (int grp_rank = _grp_rank_from; grp_rank < _grp_rank_to; grp_rank++) {

                //PROPERTY
                //WRITE _G_rank
                __mergedVertexTable_grp_rank__G_rank.set(grp_rank,
                    __mergedVertexTable_grp_rank__G_is_left.get(grp_rank) ? 0 : (double) 1 / num_auths);
            }

            //SYNC FLOWS
            checkCancellation(getOrigin());
        }

    }

    /**
     * Start vector for a right v, per table: right vertices 0, left vertices 1/num_hubs.
     */
    private final class _foreach26 extends ThreadPool.ForEachInt {
        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        String _G_rank_name;

        String _G_is_left_name;

        /**
         * Left-vertex total summed over all tables by _foreach24.
         */
        int num_hubs = 0;

        GmGraph G;

        GmGraphWithProperties G_WithProperties;

        GmVertexTableWithProperties __grp_rankVertexTable;

        GmSetProperty<String> __grp_rankLabels;

        private _foreach26(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return __runtimeConfig;
        }

        private TaskContext getOrigin() {
            return __origin;
        }

        @LoopName("_foreach26")
        @Override
        public void doSegment(int _grp_rank_from, int _grp_rank_to) throws InterruptedException {
            // Per-segment lookup of this table's side and rank properties.
            BooleanProperty __mergedVertexTable_grp_rank__G_is_left = (BooleanProperty) __grp_rankVertexTable
                .getPropertyByName(_G_is_left_name);
            DoubleProperty __mergedVertexTable_grp_rank__G_rank = (DoubleProperty) __grp_rankVertexTable
                .getPropertyByName(_G_rank_name);

            //FOREACH NODES
            for (int grp_rank = _grp_rank_from; grp_rank < _grp_rank_to; grp_rank++) {

                //PROPERTY
                //WRITE _G_rank
                __mergedVertexTable_grp_rank__G_rank.set(grp_rank,
                    __mergedVertexTable_grp_rank__G_is_left.get(grp_rank) ? (double) 1 / num_hubs : 0);
            }

            //SYNC FLOWS
            checkCancellation(getOrigin());
        }

    }

    /**
     * One iteration step for the vertices of one table. It follows edges into other tables and
     * reads every neighbour's rank and degree from the table that holds that neighbour.
     */
    private final class _foreach27 extends ThreadPool.ForEachInt {
        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        GmGraph G;

        String _G_is_left_name;

        /**
         * Index of v, local to __vVertexTable.
         */
        int v;

        GmVertexTableWithProperties __vVertexTable;

        /**
         * Restart weight, as in the single-table versions.
         */
        double damp;

        String _G_deg_name;

        String _G_rank_next1_name;

        String _G_rank_name;

        /**
         * Seeded with the running total before each table's run, so it accumulates across tables.
         */
        GmAtomicDouble diff = new GmAtomicDouble(0.0);

        GmGraphWithProperties G_WithProperties;

        GmVertexTableWithProperties __merged7VertexTable;

        GmSetProperty<String> __merged7Labels;

        private _foreach27(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return __runtimeConfig;
        }

        private TaskContext getOrigin() {
            return __origin;
        }

        @LoopName("_foreach27")
        @Override
        public void doSegment(int _merged7_from, int _merged7_to) throws InterruptedException {
            // Current rank, next rank, degree and side of this table are looked up once per
            // segment.
            DoubleProperty __mergedVertexTable_merged7__G_rank = (DoubleProperty) __merged7VertexTable
                .getPropertyByName(_G_rank_name);
            DoubleProperty __mergedVertexTable_merged7__G_rank_next1 = (DoubleProperty) __merged7VertexTable
                .getPropertyByName(_G_rank_next1_name);
            DoubleProperty __mergedVertexTable_merged7__G_deg = (DoubleProperty) __merged7VertexTable
                .getPropertyByName(_G_deg_name);
            BooleanProperty __mergedVertexTable_merged7__G_is_left = (BooleanProperty) __merged7VertexTable
                .getPropertyByName(_G_is_left_name);
            double diff_prv = 0.0;
            //SEQUENCE
            //MINILOOP NODES
            diff_prv = 0.0;
            for (int merged7 = _merged7_from; merged7 < _merged7_to; merged7++) {

                //PROPERTY
                //WRITE _G_rank_next1
                __mergedVertexTable_merged7__G_rank_next1.set(merged7,
                    __mergedVertexTable_merged7__G_rank.get(merged7));

                // Vertices of this table with no in- or out-edges keep the rank copied just above
                // and add nothing to diff.
                if ((int) __merged7VertexTable.outDegree(merged7) + (int) __merged7VertexTable.inDegree(merged7) > 0) {

                    //BULK ASSIGN
                    double val = 0.0;
                    val = 0.0;
                    // Left vertices go out and back across every edge table that touches them;
                    // right vertices go back and out.
                    if ( __mergedVertexTable_merged7__G_is_left.get(merged7)) {

                        //SEQUENCE
                        //SFOREACH x0
                        for (GmEdgeTableWithProperties ___x0_nbrEdgeEdgeTable : __merged7VertexTable
                            .getEdgeTablesWhereSource()) {
                            // Each edge table with this vertex table as source has its own begin
                            // array, indexed by this table's local ids. The out-neighbours x0 live
                            // in that edge table's destination table.
                            LongArray x0Begin0 = ___x0_nbrEdgeEdgeTable.getBegin();
                            GmVertexTableWithProperties __x0VertexTableProperties = ___x0_nbrEdgeEdgeTable
                                .getDestinationTable();
                            __x0VertexTableProperties.getVertexLabels();
                            GmVertexTableWithProperties __x0VertexTable = ___x0_nbrEdgeEdgeTable.getDestinationTable();
                            // x0's degree and rank come from the destination table's properties,
                            // not from the current table.
                            DoubleProperty __x0__G_deg = (DoubleProperty) __x0VertexTableProperties
                                .getPropertyByName(_G_deg_name);
                            DoubleProperty __x0__G_rank = (DoubleProperty) __x0VertexTableProperties
                                .getPropertyByName(_G_rank_name);
                            // Out-edges of merged7 in this edge table span [begin[merged7],
                            // begin[merged7 + 1]).
                            long bound1 = x0Begin0.get(merged7 + 1);
                            for (long _x0_nbrEdge = x0Begin0.get(merged7); _x0_nbrEdge < bound1; _x0_nbrEdge += 1L) {
                                int x0 = ___x0_nbrEdgeEdgeTable.nodeIdx(_x0_nbrEdge);

                                //SFOREACH w2
                                double sum_w3 = 0.0;
                                sum_w3 = 0.0;
                                // Every edge table ending in x0's table adds in-edges of x0. They
                                // are found through its reverse begin array, and their sources w2
                                // lie in that table's source table.
                                for (GmEdgeTableWithProperties ___w2_nbrEdgeEdgeTable : __x0VertexTable
                                    .getEdgeTablesWhereDestination()) {
                                    LongArray w2Begin0 = ___w2_nbrEdgeEdgeTable.getRBegin();
                                    GmVertexTableWithProperties __w2VertexTableProperties = ___w2_nbrEdgeEdgeTable
                                        .getSourceTable();
                                    __w2VertexTableProperties.getVertexLabels();
                                    ___w2_nbrEdgeEdgeTable.getSourceTable();
                                    DoubleProperty __w2__G_deg = (DoubleProperty) __w2VertexTableProperties
                                        .getPropertyByName(_G_deg_name);
                                    DoubleProperty __w2__G_rank = (DoubleProperty) __w2VertexTableProperties
                                        .getPropertyByName(_G_rank_name);
                                    // Reverse range of x0 in this edge table.
                                    long bound0 = w2Begin0.get(x0 + 1);
                                    for (long __w2_nbrEdge_rev = w2Begin0.get(x0); __w2_nbrEdge_rev < bound0;
                                        __w2_nbrEdge_rev += 1L) {
                                        ___w2_nbrEdgeEdgeTable.eRev2Idx(__w2_nbrEdge_rev);
                                        int w2 = ___w2_nbrEdgeEdgeTable.rNodeIdx(__w2_nbrEdge_rev);
                                        // Same weight as the single-table versions, rank(w2) /
                                        // (deg(x0) * deg(w2)), with each factor read from the
                                        // table that holds the vertex.
                                        sum_w3 += __w2__G_rank.get(w2) / (__x0__G_deg.get(x0) * __w2__G_deg.get(w2));
                                    }
                                }
                                // Total over all incoming edge tables of x0 for this x0.
                                val += sum_w3;
                            }
                        }
                        // v's side is read from v's own table, since v is a local index there.
                        if (((BooleanProperty)__vVertexTable
                            .getPropertyByName(_G_is_left_name)).get(v)) {
                            // The table is passed with the index because merged7 and v are local
                            // indices that may belong to different tables; only a compare() result
                            // of 0 counts as v.
                            val = ((compare(G_WithProperties, __merged7VertexTable, merged7,
                                    __vVertexTable, v) == 0) ? damp : 0.0) + (1.0 - damp) * val;
                        }
                    } else {

                        //SEQUENCE
                        //SFOREACH x1
                        for (GmEdgeTableWithProperties ___x1_nbrEdgeEdgeTable : __merged7VertexTable
                            .getEdgeTablesWhereDestination()) {
                            // Each edge table with this vertex table as destination has a reverse
                            // begin array for its in-edges; the sources x1 lie in its source
                            // table.
                            LongArray x1Begin0 = ___x1_nbrEdgeEdgeTable.getRBegin();
                            GmVertexTableWithProperties __x1VertexTableProperties = ___x1_nbrEdgeEdgeTable
                                .getSourceTable();
                            __x1VertexTableProperties.getVertexLabels();
                            GmVertexTableWithProperties __x1VertexTable = ___x1_nbrEdgeEdgeTable.getSourceTable();
                            DoubleProperty __x1__G_deg = (DoubleProperty) __x1VertexTableProperties
                                .getPropertyByName(_G_deg_name);
                            // x1's rank and degree properties come from x1's table.
                            DoubleProperty __x1__G_rank = (DoubleProperty) __x1VertexTableProperties
                                .getPropertyByName(_G_rank_name);
                            // In-edges of merged7 in this edge table.
                            long bound3 = x1Begin0.get(merged7 + 1);
                            for (long __x1_nbrEdge_rev = x1Begin0.get(merged7); __x1_nbrEdge_rev < bound3;
                                __x1_nbrEdge_rev += 1L) {
                                ___x1_nbrEdgeEdgeTable.eRev2Idx(__x1_nbrEdge_rev);
                                int x1 = ___x1_nbrEdgeEdgeTable.rNodeIdx(__x1_nbrEdge_rev);

                                //SFOREACH w3
                                double sum_w4 = 0.0;
                                sum_w4 = 0.0;
                                // Every edge table leaving x1's table adds out-edges of x1, with
                                // targets w3 in its destination table.
                                for (GmEdgeTableWithProperties ___w3_nbrEdgeEdgeTable : __x1VertexTable
                                    .getEdgeTablesWhereSource()) {
                                    LongArray w3Begin0 = ___w3_nbrEdgeEdgeTable.getBegin();
                                    GmVertexTableWithProperties __w3VertexTableProperties = ___w3_nbrEdgeEdgeTable
                                        .getDestinationTable();
                                    __w3VertexTableProperties.getVertexLabels();
                                    ___w3_nbrEdgeEdgeTable.getDestinationTable();
                                    DoubleProperty __w3__G_deg = (DoubleProperty) __w3VertexTableProperties
                                        .getPropertyByName(_G_deg_name);
                                    DoubleProperty __w3__G_rank = (DoubleProperty) __w3VertexTableProperties
                                        .getPropertyByName(_G_rank_name);
                                    long bound2 = w3Begin0.get(x1 + 1);
                                    for (long _w3_nbrEdge = w3Begin0.get(x1); _w3_nbrEdge < bound2; _w3_nbrEdge += 1L) {
                                        int w3 = ___w3_nbrEdgeEdgeTable.nodeIdx(_w3_nbrEdge);
                                        // Weight rank(w3) / (deg(x1) * deg(w3)), each factor read
                                        // from its own table.
                                        sum_w4 += __w3__G_rank.get(w3) / (__x1__G_deg.get(x1) * __w3__G_deg.get(w3));
                                    }
                                }
                                val += sum_w4;
                            }
                        }
                        // The damped form is used here only when v is a right vertex.
                        if ( ! ((BooleanProperty)__vVertexTable
                            .getPropertyByName(_G_is_left_name)).get(v)) {
                            // Same identity test as the left branch, using compare() on the table
                            // and index pair.
                            val = ((compare(G_WithProperties, __merged7VertexTable, merged7,
                                    __vVertexTable, v) == 0) ? damp : 0.0) + (1.0 - damp) * val;
                        }
                    }

                    //PROPERTY
                    //WRITE _G_rank_next1
                    __mergedVertexTable_merged7__G_rank_next1.set(merged7, val);

                    //BULK
                    diff_prv += Math.abs(val - __mergedVertexTable_merged7__G_rank.get(merged7));
                }
            }

            //BULK SELECT SUM
            diff.atomicAdd(diff_prv);

            //SYNC FLOWS
            checkCancellation(getOrigin());
        }

    }

    /**
     * Copies one table's next ranks into its _G_rank property after a pass.
     */
    private final class _foreach32 extends ThreadPool.ForEachInt {
        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        String _G_rank_name;

        String _G_rank_next1_name;

        GmGraph G;

        GmGraphWithProperties G_WithProperties;

        GmVertexTableWithProperties __n15VertexTable;

        GmSetProperty<String> __n15Labels;

        private _foreach32(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return __runtimeConfig;
        }

        private TaskContext getOrigin() {
            return __origin;
        }

        @LoopName("_foreach32")
        @Override
        public void doSegment(int _n15_from, int _n15_to) throws InterruptedException {
            // Both properties are looked up by name once per segment for the current table.
            DoubleProperty __mergedVertexTable_n15__G_rank_next1 = (DoubleProperty) __n15VertexTable
                .getPropertyByName(_G_rank_next1_name);
            DoubleProperty __mergedVertexTable_n15__G_rank = (DoubleProperty) __n15VertexTable
                .getPropertyByName(_G_rank_name);

            //FOREACH NODES
            for (int n15 = _n15_from; n15 < _n15_to; n15++) {

                //PROPERTY
                //WRITE _G_rank
                __mergedVertexTable_n15__G_rank.set(n15,
                    __mergedVertexTable_n15__G_rank_next1.get(n15));
            }

            //SYNC FLOWS
            checkCancellation(getOrigin());
        }

    }

    /**
     * Heterogeneous version: every vertex table gets the same sequence, and ranks are written
     * straight into each table's _G_rank property. Temporary degree and next-rank properties are
     * added to every table by name and closed after the loop. Scalars such as cnt_n2 and diff are
     * fed into each table's run and read back, so they total over all tables.
     */
    @Procedure
    public void personalized_salsaHeterogeneous0(GmGraphWithProperties G_WithProperties, @Node int v,
        @Node GmVertexTableWithProperties __vVertexTable, @Node String _G_is_left_name, double damp, double tol,
        int max_iter, @Node String _G_rank_name) throws InterruptedException {

        //GRAPH ARRAYS
        GmGraph G = G_WithProperties.getGraph();

        //ASSERT SORTED
        if ( ! G.isSemiSorted()) {
            // Thrown before the try, so cleanup() is not reached here.
            throw new IllegalArgumentException("graph " + G + " is not semi-sorted");
        }

        //USING PROXY CLAUSE
        try {

            //BULK ASSIGN SCALAR
            long N = 0;
            // Counts vertices over the whole graph. With 0 the method returns before adding any
            // property and leaves _G_rank as it was.
            N = G.numVertices();

            //RUN FLOW
            //IF
            if (N == 0) {
                return;
            }
            double diff = 0.0;
            int cnt = 0;
            int num_hubs = 0;
            int cnt_n2 = 0;
            int num_auths = 0;

            //RUN FLOW
            //TEMP DEF
            String _G_deg_name = "$_G_deg$0";
            // Adds a degree property under one shared name to every vertex table, so loop bodies
            // can find it in any table they reach through edges.
            for (GmVertexTableWithProperties vertexTableProperties : G_WithProperties.getVertexTables()) {
                DoubleProperty partial_G_deg = new DoubleProperty(
                    getDataStructureFactory().allocateDoubleArray(vertexTableProperties.numVertices()));
                vertexTableProperties.addPropertyByName(_G_deg_name, partial_G_deg);
                addResource(partial_G_deg);
            }

            //RUN FLOW
            //BULK ASSIGN SCALAR
            cnt_n2 = 0;

            //RUN FLOW
            //BULK ASSIGN SCALAR
            num_hubs = 0;

            //RUN FLOW
            //BULK ASSIGN SCALAR
            cnt = 0;

            //RUN FLOW
            //FOREACH NODES
            _foreach24 _foreach24 = new _foreach24(getRuntimeConfig(), getOrigin());
            // One run per table. Feeding cnt_n2 in and reading it back makes the count accumulate:
            // tables with 3 and 5 left vertices give 8.
            for (GmVertexTableWithProperties __merged8VertexTable : G_WithProperties.getVertexTables()) {
                GmSetProperty<String> __merged8Labels = __merged8VertexTable.getVertexLabels();
                _foreach24.__merged8VertexTable = __merged8VertexTable;
                _foreach24.__merged8Labels = __merged8Labels;
                _foreach24.from = 0;
                _foreach24.to = __merged8VertexTable.numVertices();
                _foreach24.cnt_n2.set(cnt_n2);
                _foreach24.G = G;
                _foreach24.G_WithProperties = G_WithProperties;
                _foreach24._G_is_left_name = _G_is_left_name;
                _foreach24._G_deg_name = _G_deg_name;
                Parallel.foreach(_foreach24);
                cnt_n2 = _foreach24.cnt_n2.get();
            }

            //RUN FLOW
            //BULK ASSIGN SCALAR
            num_hubs = cnt_n2;

            //RUN FLOW
            //BULK ASSIGN SCALAR
            num_auths = (int) (N - num_hubs);

            //RUN FLOW
            //IF
            _foreach25 _foreach25 = new _foreach25(getRuntimeConfig(), getOrigin());
            _foreach26 _foreach26 = new _foreach26(getRuntimeConfig(), getOrigin());
            // v's side, read from v's own table, decides which start vector every table gets. The
            // unnumbered write after the branch then sets v's rank to 1.0 in its table.
            if ( ((BooleanProperty)__vVertexTable
                .getPropertyByName(_G_is_left_name)).get(v)) {
                // The start vector is written table by table, with the same num_auths share in
                // each.
                for (GmVertexTableWithProperties __grp_rankVertexTable : G_WithProperties.getVertexTables()) {
                    GmSetProperty<String> __grp_rankLabels = __grp_rankVertexTable.getVertexLabels();
                    _foreach25.__grp_rankVertexTable = __grp_rankVertexTable;
                    _foreach25.__grp_rankLabels = __grp_rankLabels;
                    _foreach25.from = 0;
                    _foreach25.to = __grp_rankVertexTable.numVertices();
                    _foreach25.G = G;
                    _foreach25.G_WithProperties = G_WithProperties;
                    _foreach25.num_auths = num_auths;
                    _foreach25._G_is_left_name = _G_is_left_name;
                    _foreach25._G_rank_name = _G_rank_name;
                    Parallel.foreach(_foreach25);
                }
            } else {
                // Same per-table pass for the opposite side, using num_hubs.
                for (GmVertexTableWithProperties __grp_rankVertexTable : G_WithProperties.getVertexTables()) {
                    GmSetProperty<String> __grp_rankLabels = __grp_rankVertexTable.getVertexLabels();
                    _foreach26.__grp_rankVertexTable = __grp_rankVertexTable;
                    _foreach26.__grp_rankLabels = __grp_rankLabels;
                    _foreach26.from = 0;
                    _foreach26.to = __grp_rankVertexTable.numVertices();
                    _foreach26.G = G;
                    _foreach26.G_WithProperties = G_WithProperties;
                    _foreach26.num_hubs = num_hubs;
                    _foreach26._G_is_left_name = _G_is_left_name;
                    _foreach26._G_rank_name = _G_rank_name;
                    Parallel.foreach(_foreach26);
                }
            }

            //PROPERTY
            //WRITE _G_rank
            ((DoubleProperty)__vVertexTable
                .getPropertyByName(_G_rank_name)).set(v, 1.0);

            //RUN FLOW
            //TEMP DEF
            String _G_rank_next1_name = "$_G_rank_next1$0";
            // Next-rank buffer per table under one shared name, handed to addResource.
            for (GmVertexTableWithProperties vertexTableProperties : G_WithProperties.getVertexTables()) {
                DoubleProperty partial_G_rank_next1 = new DoubleProperty(
                    getDataStructureFactory().allocateDoubleArray(vertexTableProperties.numVertices()));
                vertexTableProperties.addPropertyByName(_G_rank_next1_name, partial_G_rank_next1);
                addResource(partial_G_rank_next1);
            }

            //RUN FLOW
            //WHILE
            _foreach27 _foreach27 = new _foreach27(getRuntimeConfig(), getOrigin());
            _foreach32 _foreach32 = new _foreach32(getRuntimeConfig(), getOrigin());
            // At least one pass runs. The loop stops once the change summed over all tables is at
            // most tol, or cnt reaches max_iter.
            do {
                cnt++;
                // Zeroed each pass; each table run then adds to it.
                diff = 0.0;

                //RUN FLOW
                //FOREACH NODES
                for (GmVertexTableWithProperties __merged7VertexTable : G_WithProperties.getVertexTables()) {
                    GmSetProperty<String> __merged7Labels = __merged7VertexTable.getVertexLabels();
                    _foreach27.__merged7VertexTable = __merged7VertexTable;
                    _foreach27.__merged7Labels = __merged7Labels;
                    _foreach27.from = 0;
                    _foreach27.to = __merged7VertexTable.numVertices();
                    // Seeding with the running diff makes the value after the last table the
                    // change over every table: 0.02 and 0.03 from two tables give 0.05.
                    _foreach27.diff.set(diff);
                    _foreach27._G_rank_name = _G_rank_name;
                    _foreach27._G_rank_next1_name = _G_rank_next1_name;
                    _foreach27._G_deg_name = _G_deg_name;
                    _foreach27.damp = damp;
                    _foreach27.v = v;
                    _foreach27.__vVertexTable = __vVertexTable;
                    _foreach27._G_is_left_name = _G_is_left_name;
                    _foreach27.G = G;
                    _foreach27.G_WithProperties = G_WithProperties;
                    Parallel.foreach(_foreach27);
                    diff = _foreach27.diff.get();
                }

                //RUN FLOW
                //FOREACH NODES
                for (GmVertexTableWithProperties __n15VertexTable : G_WithProperties.getVertexTables()) {
                    GmSetProperty<String> __n15Labels = __n15VertexTable.getVertexLabels();
                    // The copy loop starts only after the compute loop has covered every table.
                    // _foreach27 reads ranks in neighbouring tables, so copying one table early
                    // would mix old and new ranks for tables computed after it.
                    _foreach32.__n15VertexTable = __n15VertexTable;
                    _foreach32.__n15Labels = __n15Labels;
                    _foreach32.from = 0;
                    _foreach32.to = __n15VertexTable.numVertices();
                    _foreach32.G = G;
                    _foreach32.G_WithProperties = G_WithProperties;
                    _foreach32._G_rank_next1_name = _G_rank_next1_name;
                    _foreach32._G_rank_name = _G_rank_name;
                    Parallel.foreach(_foreach32);
                }

                //SYNC FLOWS
                checkCancellation(getOrigin());
            } while ((diff > tol) && (cnt < max_iter));

            // Closes the temporary degree properties. Ranks were written directly into _G_rank, so
            // no copy-out step is needed.
            for (GmVertexTableWithProperties vertexTableProperties : G_WithProperties.getVertexTables()) {
                vertexTableProperties.getPropertyByName(_G_deg_name).close();
            }

            // Closes the next-rank buffers of every table.
            for (GmVertexTableWithProperties vertexTableProperties : G_WithProperties.getVertexTables()) {
                vertexTableProperties.getPropertyByName(_G_rank_next1_name).close();
            }
        } finally {
            //DELETE TEMPORARY PROPERTY
            cleanup();
        }
    }
    // ANALYSIS END

    @Override
    public boolean isOutArg(String procedureName, int argIndex) {
        // A null name is rejected before the switch, which would otherwise fail on a null string.
        if (procedureName == null) {
            throw new NullPointerException("procedureName must not be null");
        }
        // Each of the four known procedure names reports indices 0 to 5 as inputs and index 6 as
        // output. Any other index throws IllegalArgumentException.
        switch (procedureName) {
            // Public entry point name; same index table as the three procedures below.
            case "personalized_salsa":
                switch (argIndex) {
                    case 0:
                        return false;
                    case 1:
                        return false;
                    case 2:
                        return false;
                    case 3:
                        return false;
                    case 4:
                        return false;
                    case 5:
                        return false;
                    case 6:
                        return true;
                    default:
                        throw new IllegalArgumentException(
                            "invalid argument index " + argIndex + " for procedure " + procedureName);
                }
            case "personalized_salsaDirected0":
                switch (argIndex) {
                    case 0:
                        return false;
                    case 1:
                        return false;
                    case 2:
                        return false;
                    case 3:
                        return false;
                    case 4:
                        return false;
                    case 5:
                        return false;
                    case 6:
                        return true;
                    default:
                        throw new IllegalArgumentException(
                            "invalid argument index " + argIndex + " for procedure " + procedureName);
                }
            case "personalized_salsaUndirected0":
                switch (argIndex) {
                    case 0:
                        return false;
                    case 1:
                        return false;
                    case 2:
                        return false;
                    case 3:
                        return false;
                    case 4:
                        return false;
                    case 5:
                        return false;
                    case 6:
                        return true;
                    default:
                        throw new IllegalArgumentException(
                            "invalid argument index " + argIndex + " for procedure " + procedureName);
                }
            case "personalized_salsaHeterogeneous0":
                switch (argIndex) {
                    case 0:
                        return false;
                    case 1:
                        return false;
                    case 2:
                        return false;
                    case 3:
                        return false;
                    case 4:
                        return false;
                    case 5:
                        return false;
                    case 6:
                        return true;
                    default:
                        throw new IllegalArgumentException(
                            "invalid argument index " + argIndex + " for procedure " + procedureName);
                }
            // Names other than the four listed are rejected.
            default:
                throw new IllegalArgumentException("unknown procedure name: " + procedureName);
        }
    }
}
