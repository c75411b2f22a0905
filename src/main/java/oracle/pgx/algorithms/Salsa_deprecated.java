/*
 * Ranks the vertices of a graph with a damped iterative scheme and then fills two output sequences
 * with the top-ranked vertices of each group. A boolean vertex property splits the vertices into
 * hubs (true) and authorities (false). The public entry point picks an implementation by graph
 * kind: undirected graphs and plain directed graphs each get a full run, and multi-table graphs
 * are rejected. Each run keeps an off-heap per-vertex record of an int degree and a double rank,
 * and runs parallel passes in a fixed order: count degrees and hubs, seed ranks, then alternate a
 * rank update into a separate buffer with a copy-back until the total change or the iteration cap
 * stops it. The final ranks are drained from a max-priority map into the two sequences.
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
import oracle.pgx.runtime.collection.sequence.VertexSequence;
import oracle.pgx.runtime.map.PriorityMaxIntegerDoubleMap;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.scalar.GmAtomicDouble;
import oracle.pgx.runtime.scalar.GmAtomicInteger;
import oracle.pgx.runtime.util.UnsafeUtils;

import sun.misc.Unsafe;

/**
 * SALSA_deprecated - generated algorithm
 */
public final class Salsa_deprecated
    extends App
{
    /**
     * Constructs a new App instance of name "Salsa_deprecated".
     */
    public Salsa_deprecated()
    {
        this(null);
    }

    public Salsa_deprecated(TaskContext origin)
    {
        super(origin);
    }

    /**
     * Passes all eight arguments unchanged to one of three implementations; arguments 6 and 7 are
     * the sequences that receive results, as isOutArg reports.
     */
    @ProxyProcedure
    public void salsa_deprecated(
        GmGraphWithProperties _G,
        @Node String _G_is_hub_name,
        double d,
        int K,
        int max_iter,
        double max_diff,
        VertexSequence hub_recs,
        VertexSequence auth_recs
    )
        throws InterruptedException
    {
        // The undirected test runs first, so an undirected graph takes the undirected path even if
        // it would also report being multi-table.
        if (_G.getGraph() instanceof UndirectedGmGraph) {
            salsa_deprecatedUndirected0(
                _G,
                _G_is_hub_name,
                d,
                K,
                max_iter,
                max_diff,
                hub_recs,
                auth_recs
            );
        } else if (_G.getGraph().isMultitable()) {
            // A multi-table graph reaches a method that checks semi-sorting and then always throws
            // UnsupportedOperationException, so the output sequences are never filled on this
            // path.
            salsa_deprecatedHeterogeneous0(
                _G,
                _G_is_hub_name,
                d,
                K,
                max_iter,
                max_diff,
                hub_recs,
                auth_recs
            );
        } else {
            // Every other graph is treated as directed, with one main vertex table and one main
            // edge table.
            salsa_deprecatedDirected0(
                _G,
                _G_is_hub_name,
                d,
                K,
                max_iter,
                max_diff,
                hub_recs,
                auth_recs
            );
        }
    }

    /**
     * Off-heap array of fixed-size records, one per vertex index, holding that vertex's degree and
     * current rank side by side, so a neighbor's rank and degree are read from the same record.
     * The memory is released only through close(). The accessors compute raw addresses with no
     * range check, so callers must keep every index within [0, size).
     */
    private final static class mergedProperty2 extends AbstractMergedProperty implements MemoryResource
    {
        private final static Unsafe UNSAFE = UnsafeUtils.getUnsafe();
        /**
         * A record holds one double, one int and four extra bytes. With Java's 8-byte double and
         * 4-byte int that is 16 bytes, so record i starts at base + 16 * i; for index 3 the degree
         * is at base + 48 and the rank at base + 52.
         */
        private final static long ENTRY_SIZE = UnsafeUtils.SIZE_OF_Double + (UnsafeUtils.SIZE_OF_Int + 4 * UnsafeUtils.SIZE_OF_Byte);
        private final static long _G_degOffset = 0;
        /**
         * The rank starts right after the int degree, at offset SIZE_OF_Int inside the record, and
         * the four extra bytes follow the rank.
         */
        private final static long _G_rankOffset = _G_degOffset + UnsafeUtils.SIZE_OF_Int;
        private final long baseAddress;
        private final long size;
        /**
         * Set to false by the first close(), so a second close() frees nothing.
         */
        private boolean allocated = true;

        private mergedProperty2(long size) {
            // The constructor writes no record, so each field must be set before it is read. The
            // degree pass writes every vertex's degree and the seed pass writes every vertex's
            // rank, both before the first update pass reads either.
            this.baseAddress = UnsafeUtils.allocateMemory(size * ENTRY_SIZE, false);
            this.size = size;
        }
        @Override public void close() {
            if (this.allocated) {
                UnsafeUtils.freeMemory(baseAddress, size * ENTRY_SIZE);
                allocated = false;
            }
        }

        private long get_G_degAddress(long index) {
            // Index and ENTRY_SIZE are longs, so index * ENTRY_SIZE is computed in 64 bits and
            // does not wrap at the int range for large vertex counts.
            return baseAddress + index * ENTRY_SIZE + _G_degOffset;
        }

        private int get_G_deg(long index) {
            // A null base object makes Unsafe treat the computed value as an absolute off-heap
            // address.
            return UNSAFE.getInt(null, get_G_degAddress(index));
        }

        private void set_G_deg(long index, int value) {
            UNSAFE.putInt(null, get_G_degAddress(index), value);
        }

        private long get_G_rankAddress(long index) {
            return baseAddress + index * ENTRY_SIZE + _G_rankOffset;
        }

        private double get_G_rank(long index) {
            return UNSAFE.getDouble(null, get_G_rankAddress(index));
        }

        private void set_G_rank(long index, double value) {
            UNSAFE.putDouble(null, get_G_rankAddress(index), value);
        }
    }

    /**
     * First parallel pass. For a hub it counts out-neighbors that are not hubs; for any other
     * vertex it counts in-neighbors that are hubs; that count becomes the vertex's degree. Edges
     * between two hubs or between two authorities never count, so a degree counts only links to
     * the other group. The pass also counts the hubs.
     */
    private final class _foreach85 extends ThreadPool.ForEachInt {
        private final RuntimeConfig __runtimeConfig;
        private final TaskContext __origin;

        private _foreach85(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }

        BooleanProperty _G_is_hub;
        mergedProperty2 mergedProperty2;
        GmGraph G;
        /**
         * Shared by all segments. The caller seeds it and reads it only after Parallel.foreach
         * returns, when every segment has added its count.
         */
        GmAtomicInteger cnt_n = new GmAtomicInteger(( int )(0));
        GmGraphWithProperties _G_WithProperties;
        GmVertexTableWithProperties __G$VertexTable;
        GmEdgeTableWithProperties __G$EdgeTable;
        GmVertexTableWithProperties __merged7VertexTable;

        private RuntimeConfig getRuntimeConfig()
        {
            return __runtimeConfig;
        }

        private TaskContext getOrigin()
        {
            return __origin;
        }

        /**
         * Handles the index range [from, to) assigned to this segment. Example: a hub with
         * out-edges to authorities a1 and a2 and to hub h2 gets degree 2; an authority with
         * in-edges from hubs h1 and h3 and from authority a4 also gets degree 2.
         */
        @LoopName("_foreach85")
        public void doSegment(
            int _merged7_from,
              int _merged7_to
        )
            throws InterruptedException
        {
            // Hubs are counted in a local variable and added to the shared counter once at the
            // end, so each segment makes one atomic update instead of one per hub.
            int cnt_n_prv = (int)0;
            cnt_n_prv = ( int )(0);
            {
                for (int merged7 = _merged7_from; merged7 < _merged7_to; merged7++) {
                    if (_G_is_hub.get(merged7)) {
                        int cnt_m = (int)0;
                        cnt_m = ( int )(0);
                        // A vertex's out-edges fill the edge range from begin(v) up to begin(v +
                        // 1), so the next index's begin is the end bound; a vertex with no
                        // out-edges gets an empty range and degree 0.
                        long bound24 = __G$EdgeTable.begin(merged7 + 1);
                        for (
                            long _m_nbrEdge = ( long )(__G$EdgeTable.begin(merged7));
                            _m_nbrEdge < bound24;
                            _m_nbrEdge++
                        ) {
                            GmEdgeTableWithProperties ___m_nbrEdgeEdgeTable = __G$EdgeTable;
                            int m = ( int )(__G$EdgeTable.nodeIdx(_m_nbrEdge));
                            GmVertexTableWithProperties ___mVertexTable = ___m_nbrEdgeEdgeTable.getDestinationTable();
                            // Only links to non-hubs count toward a hub's degree.
                            if (!_G_is_hub.get(m)) {
                                cnt_m++;
                            } else {

                            }
                        }
                        mergedProperty2.set_G_deg(merged7, cnt_m);
                    } else {
                        int cnt_m = (int)0;
                        cnt_m = ( int )(0);
                        // In-edges are walked through the reverse index: rBegin(v) up to rBegin(v
                        // + 1) covers v's incoming edges, and rNodeIdx gives the source vertex of
                        // each.
                        long bound25 = __G$EdgeTable.rBegin(merged7 + 1);
                        for (
                            long __m_nbrEdge_rev = ( long )(__G$EdgeTable.rBegin(merged7));
                            __m_nbrEdge_rev < bound25;
                            __m_nbrEdge_rev++
                        ) {
                            long ___m_nbrEdge = ( long )(__G$EdgeTable.eRev2Idx(__m_nbrEdge_rev));
                            GmEdgeTableWithProperties ___m_nbrEdgeEdgeTable = __G$EdgeTable;
                            int m = ( int )(__G$EdgeTable.rNodeIdx(__m_nbrEdge_rev));
                            GmVertexTableWithProperties ___mVertexTable = ___m_nbrEdgeEdgeTable.getSourceTable();
                            // Only links from hubs count toward an authority's degree.
                            if (_G_is_hub.get(m)) {
                                cnt_m++;
                            } else {

                            }
                        }
                        mergedProperty2.set_G_deg(merged7, cnt_m);
                    }
                    // Hub counting is separate from the degree work and happens for every vertex
                    // of the segment, hub or not, after its degree is written.
                    if (_G_is_hub.get(merged7)) {
                        cnt_n_prv++;
                    } else {

                    }
                }
            }
            // Publishes this segment's hub count; the atomic add keeps concurrent segments from
            // losing each other's counts.
            cnt_n.atomicAdd(( int )(cnt_n_prv));
            // Cancellation is checked once per segment, after every write of the segment is done.
            checkCancellation(getOrigin());
        }
    }

    /**
     * Second parallel pass: seeds each vertex's rank with an even share of its group, 1/num_hubs
     * for hubs and 1/num_auths for the rest, so each group's ranks start out summing to 1.
     * Example: with 2 hubs and 3 authorities, hubs start at 0.5 and authorities at about 0.333.
     */
    private final class _foreach88 extends ThreadPool.ForEachInt {
        private final RuntimeConfig __runtimeConfig;
        private final TaskContext __origin;

        private _foreach88(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }

        mergedProperty2 mergedProperty2;
        BooleanProperty _G_is_hub;
        /**
         * Both counts are copied in by the caller. A zero divisor is never reached: the hub branch
         * runs only for a hub, which makes num_hubs at least 1, and the same holds for
         * authorities.
         */
        int num_hubs = ( int )(0);
        long num_auths = ( long )(0L);
        GmGraph G;
        GmGraphWithProperties _G_WithProperties;
        GmVertexTableWithProperties __G$VertexTable;
        GmEdgeTableWithProperties __G$EdgeTable;
        GmVertexTableWithProperties __grp_rankVertexTable;

        private RuntimeConfig getRuntimeConfig()
        {
            return __runtimeConfig;
        }

        private TaskContext getOrigin()
        {
            return __origin;
        }

        @LoopName("_foreach88")
        public void doSegment(
            int _grp_rank_from,
              int _grp_rank_to
        )
            throws InterruptedException
        {
            {
                for (int grp_rank = _grp_rank_from; grp_rank < _grp_rank_to; grp_rank++) {
                    mergedProperty2.set_G_rank(grp_rank, ( double )(1. / (_G_is_hub.get(grp_rank) ? ( double )(num_hubs) : ( double )(num_auths))));
                }
            }
            checkCancellation(getOrigin());
        }
    }

    /**
     * Rank update pass. It reads only the ranks and degrees left by the previous step and writes
     * each result to _G_rank_new, so every vertex sees the same previous-step values however
     * segments are scheduled; a separate pass copies the results back. It also sums |old - new|
     * over all vertices into diff for the stopping test.
     */
    private final class _foreach89 extends ThreadPool.ForEachInt {
        private final RuntimeConfig __runtimeConfig;
        private final TaskContext __origin;

        private _foreach89(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }

        /**
         * Damping weight: d goes to rank arriving over links and 1 - d to the even share of the
         * vertex's group.
         */
        DoubleProperty _G_rank_new;
        double d;
        int num_hubs = ( int )(0);
        long num_auths = ( long )(0L);
        BooleanProperty _G_is_hub;
        mergedProperty2 mergedProperty2;
        GmGraph G;
        /**
         * Holds one pass's total change. The caller resets it to zero before every pass because
         * atomicAdd only ever adds.
         */
        GmAtomicDouble diff = new GmAtomicDouble(( double )(0.0));
        GmGraphWithProperties _G_WithProperties;
        GmVertexTableWithProperties __G$VertexTable;
        GmEdgeTableWithProperties __G$EdgeTable;
        GmVertexTableWithProperties __n8VertexTable;

        private RuntimeConfig getRuntimeConfig()
        {
            return __runtimeConfig;
        }

        private TaskContext getOrigin()
        {
            return __origin;
        }

        /**
         * For a vertex v whose group has g members: new rank = (1 - d)/g + d * sum of rank/degree
         * over v's linked neighbors in the other group. Hubs sum over non-hub out-neighbors and
         * authorities sum over hub in-neighbors, the same links the degree pass counted.
         */
        @LoopName("_foreach89")
        public void doSegment(
            int _n8_from,
              int _n8_to
        )
            throws InterruptedException
        {
            // Per-segment partial sum of changes, added to the shared total once after the loop.
            double diff_prv = (double)0;
            diff_prv = ( double )(0.0);
            {
                for (int n8 = _n8_from; n8 < _n8_to; n8++) {
                    double value = (double)0;
                    double rankSum = (double)0;
                    rankSum = ( double )(0.0);
                    // The branch mirrors the degree pass: hubs look forward along out-edges and
                    // authorities look backward along in-edges.
                    if (_G_is_hub.get(n8)) {
                        double sum_auth = (double)0;
                        sum_auth = ( double )(0.0);
                        long bound22 = __G$EdgeTable.begin(n8 + 1);
                        for (
                            long _auth_nbrEdge = ( long )(__G$EdgeTable.begin(n8));
                            _auth_nbrEdge < bound22;
                            _auth_nbrEdge++
                        ) {
                            GmEdgeTableWithProperties ___auth_nbrEdgeEdgeTable = __G$EdgeTable;
                            int auth = ( int )(__G$EdgeTable.nodeIdx(_auth_nbrEdge));
                            GmVertexTableWithProperties ___authVertexTable = ___auth_nbrEdgeEdgeTable.getDestinationTable();
                            if (!_G_is_hub.get(auth)) {
                                // A neighbor's rank is split evenly over its degree. The degree is
                                // at least 1 here: this authority has an in-edge from hub n8,
                                // which the degree pass counted.
                                sum_auth+= ( double )(( double ) (mergedProperty2.get_G_rank(auth))/mergedProperty2.get_G_deg(auth));
                            } else {

                            }
                        }
                        rankSum = ( double )(sum_auth);
                    } else {
                        double sum_hub = (double)0;
                        sum_hub = ( double )(0.0);
                        // Same reverse-index walk as the degree pass, giving the hubs that link to
                        // this authority.
                        long bound23 = __G$EdgeTable.rBegin(n8 + 1);
                        for (
                            long __hub_nbrEdge_rev = ( long )(__G$EdgeTable.rBegin(n8));
                            __hub_nbrEdge_rev < bound23;
                            __hub_nbrEdge_rev++
                        ) {
                            long ___hub_nbrEdge = ( long )(__G$EdgeTable.eRev2Idx(__hub_nbrEdge_rev));
                            GmEdgeTableWithProperties ___hub_nbrEdgeEdgeTable = __G$EdgeTable;
                            int hub = ( int )(__G$EdgeTable.rNodeIdx(__hub_nbrEdge_rev));
                            GmVertexTableWithProperties ___hubVertexTable = ___hub_nbrEdgeEdgeTable.getSourceTable();
                            if (_G_is_hub.get(hub)) {
                                // The divisor is at least 1 as well: this hub has an out-edge to
                                // non-hub n8, which the degree pass counted.
                                sum_hub+= ( double )(( double ) (mergedProperty2.get_G_rank(hub))/mergedProperty2.get_G_deg(hub));
                            } else {

                            }
                        }
                        rankSum = ( double )(sum_hub);
                    }
                    // Example with d = 0.85 and 2 hubs: a hub linked to one authority of rank 0.4
                    // and degree 2 gets 0.15/2 + 0.85 * 0.2 = 0.075 + 0.17 = 0.245. A vertex with
                    // no links to the other group gets only (1 - d)/g.
                    value = ( double )(((1. - d) / (_G_is_hub.get(n8) ? ( double )(num_hubs) : ( double )(num_auths))) + (d * rankSum));
                    // The old rank is still in the merged record here, because the copy-back pass
                    // for this step has not run yet.
                    diff_prv+= ( double )(Math.abs(mergedProperty2.get_G_rank(n8) - value));
                    // The new value goes only to the separate buffer; writing it into the merged
                    // record now would let neighbors in other segments read a mix of old and new
                    // ranks.
                    _G_rank_new.set(n8, value);
                }
            }
            // Adds this segment's share of the total change, once per segment.
            diff.atomicAdd(( double )(diff_prv));
            checkCancellation(getOrigin());
        }
    }

    /**
     * Copy-back pass: moves each new rank from _G_rank_new into the merged record, where the next
     * update pass and the final selection read it. Degrees are not touched and stay fixed across
     * all iterations.
     */
    private final class _foreach92 extends ThreadPool.ForEachInt {
        private final RuntimeConfig __runtimeConfig;
        private final TaskContext __origin;

        private _foreach92(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }

        mergedProperty2 mergedProperty2;
        DoubleProperty _G_rank_new;
        GmGraph G;
        GmGraphWithProperties _G_WithProperties;
        GmVertexTableWithProperties __G$VertexTable;
        GmEdgeTableWithProperties __G$EdgeTable;
        GmVertexTableWithProperties __n9VertexTable;

        private RuntimeConfig getRuntimeConfig()
        {
            return __runtimeConfig;
        }

        private TaskContext getOrigin()
        {
            return __origin;
        }

        @LoopName("_foreach92")
        public void doSegment(
            int _n9_from,
              int _n9_to
        )
            throws InterruptedException
        {
            {
                for (int n9 = _n9_from; n9 < _n9_to; n9++) {
                    // Each index is written by exactly one segment, so the copy needs no
                    // synchronization.
                    mergedProperty2.set_G_rank(n9, ( double )(_G_rank_new.get(n9)));
                }
            }
            checkCancellation(getOrigin());
        }
    }

    /**
     * Directed implementation. It needs a semi-sorted graph and a boolean hub property with one
     * entry per vertex. It allocates the merged records and the new-rank buffer, runs the degree
     * and seed passes once, then alternates update and copy-back. Finally it appends up to K
     * top-ranked hubs to hub_recs and up to K top-ranked authorities to auth_recs, in decreasing
     * rank order.
     */
    @Procedure
    public void salsa_deprecatedDirected0(
        GmGraphWithProperties _G,
        @Node String _G_is_hub_name,
        double d,
        int K,
        int max_iter,
        double max_diff,
        VertexSequence hub_recs,
        VertexSequence auth_recs
    )
        throws InterruptedException
    {
        GmGraph G = ( GmGraph )(_G.getGraph());
        GmVertexTableWithProperties __G$VertexTable = _G.getMainVertexTable();
        GmEdgeTableWithProperties __G$EdgeTable = _G.getMainEdgeTable();
        // This check sits before the try, so it throws before anything is allocated and before
        // cleanup() could run.
        if (!G.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + G + " is not semi-sorted");
        }
        try {
            // The cast throws ClassCastException if the named property is not a BooleanProperty;
            // the size check then rejects a property whose length differs from the vertex count.
            BooleanProperty _G_is_hub = ( BooleanProperty )(_G.getVertexPropertyByName(_G_is_hub_name));
            if (_G_is_hub.size() != G.numVertices()) {
                throw new IllegalArgumentException(_G_is_hub + " is not a valid " + "node" + " property for " + G);
            }
            String mergedProperty2_name = "$mergedProperty2$0";
            // One record per vertex of the main vertex table, indexed the same way as the hub
            // property and the edge table's vertex indices.
            mergedProperty2 mergedProperty2 = new mergedProperty2(__G$VertexTable.numVertices());
            // The records are registered on the graph under a '$'-prefixed name and added as a
            // resource of this App. The finally block calls cleanup() whether the method returns
            // or throws.
            _G.addVertexPropertyByName(mergedProperty2_name, mergedProperty2);
            addResource(mergedProperty2);
            int num_hubs = ( int )(0);
            int cnt_n = (int)0;
            cnt_n = ( int )(0);
            long num_auths = ( long )(0L);
            String _G_rank_new_name = "$_G_rank_new$1";
            // Second per-vertex buffer; it receives each update pass's results so that the merged
            // record keeps the previous step's ranks while the pass runs.
            DoubleProperty _G_rank_new = new oracle.pgx.runtime.property.impl.DoubleProperty(getDataStructureFactory().allocateDoubleArray(__G$VertexTable.numVertices()));
            _G.addVertexPropertyByName(_G_rank_new_name, _G_rank_new);
            addResource(_G_rank_new);
            double diff = ( double )(0.0);
            int iter = (int)0;
            iter = ( int )(0);
            // Filled only after the iterations end; it serves the vertex indices in order of final
            // rank.
            PriorityMaxIntegerDoubleMap rank_map = new PriorityMaxIntegerDoubleMap(( int )(-1), ( double )(0.0));
            {
                cnt_n = ( int )(0);
                _foreach85 _foreach85 = new _foreach85(getRuntimeConfig(), getOrigin());
                // The shared counter starts at zero for this single run of the degree pass.
                _foreach85.cnt_n.set(cnt_n);
                _foreach85.G = G;
                _foreach85._G_WithProperties = _G;
                _foreach85.__G$VertexTable = __G$VertexTable;
                _foreach85.__G$EdgeTable = __G$EdgeTable;
                _foreach85.mergedProperty2 = mergedProperty2;
                _foreach85._G_is_hub = _G_is_hub;
                _foreach85.from = 0;
                _foreach85.to = __G$VertexTable.numVertices();
                Parallel.foreach(_foreach85);
                // Read only after Parallel.foreach returns, so it holds the full hub count.
                cnt_n = _foreach85.cnt_n.get();
                num_hubs = ( int )(cnt_n);
                // Every vertex that is not a hub counts as an authority, so num_hubs + num_auths
                // equals the vertex count; for example, 10 vertices with 3 hubs give 7
                // authorities.
                num_auths = ( long )(__G$VertexTable.numVertices() - num_hubs);
                _foreach88 _foreach88 = new _foreach88(getRuntimeConfig(), getOrigin());
                _foreach88.G = G;
                _foreach88._G_WithProperties = _G;
                _foreach88.__G$VertexTable = __G$VertexTable;
                _foreach88.__G$EdgeTable = __G$EdgeTable;
                _foreach88.num_auths = num_auths;
                _foreach88.num_hubs = num_hubs;
                _foreach88._G_is_hub = _G_is_hub;
                _foreach88.mergedProperty2 = mergedProperty2;
                _foreach88.from = 0;
                _foreach88.to = __G$VertexTable.numVertices();
                // Seeding must follow the hub count, because the shares divide by the counts
                // computed just above.
                Parallel.foreach(_foreach88);
                // The update and copy-back tasks are built once and re-armed on each iteration by
                // assigning their fields again.
                _foreach89 _foreach89 = new _foreach89(getRuntimeConfig(), getOrigin());
                _foreach92 _foreach92 = new _foreach92(getRuntimeConfig(), getOrigin());
                // As a do-while, at least one update runs even when max_iter is 0 or less. The
                // loop ends once the total change is at most max_diff or iter reaches max_iter;
                // for example, max_iter = 3 with the change never at or below max_diff gives
                // exactly three passes.
                do {
                    iter++;
                    diff = ( double )(0.0);
                    // Without this reset the task's diff would keep the previous passes' totals,
                    // since atomicAdd only adds.
                    _foreach89.diff.set(diff);
                    _foreach89.G = G;
                    _foreach89._G_WithProperties = _G;
                    _foreach89.__G$VertexTable = __G$VertexTable;
                    _foreach89.__G$EdgeTable = __G$EdgeTable;
                    _foreach89.mergedProperty2 = mergedProperty2;
                    _foreach89._G_is_hub = _G_is_hub;
                    _foreach89.num_auths = num_auths;
                    _foreach89.num_hubs = num_hubs;
                    _foreach89.d = d;
                    _foreach89._G_rank_new = _G_rank_new;
                    _foreach89.from = 0;
                    _foreach89.to = __G$VertexTable.numVertices();
                    Parallel.foreach(_foreach89);
                    // Taken before the copy-back, and the copy-back runs before the loop test, so
                    // on exit the merged records already hold the last pass's ranks.
                    diff = _foreach89.diff.get();
                    _foreach92.G = G;
                    _foreach92._G_WithProperties = _G;
                    _foreach92.__G$VertexTable = __G$VertexTable;
                    _foreach92.__G$EdgeTable = __G$EdgeTable;
                    _foreach92._G_rank_new = _G_rank_new;
                    _foreach92.mergedProperty2 = mergedProperty2;
                    _foreach92.from = 0;
                    _foreach92.to = __G$VertexTable.numVertices();
                    // The copy-back starts only after every segment of the update pass has
                    // finished, so no update reads a rank from the current step.
                    Parallel.foreach(_foreach92);
                    checkCancellation(getOrigin());
                } while ((diff > max_diff) && (iter < max_iter)); // end doWhile
            }
            {
                // Selection uses the final ranks in the merged records; rank_map holds every
                // vertex before the first removal.
                int bound27 = __G$VertexTable.numVertices();
                GmVertexTableWithProperties __n10VertexTable = __G$VertexTable;
                {
                    for (int n10 = 0; n10 < bound27; n10++) {
                        // Keyed by vertex index, valued by final rank.
                        rank_map.put(n10, mergedProperty2.get_G_rank(n10));
                    }
                }
                // Keeps taking the highest-ranked remaining vertex until the map is empty or both
                // sequences hold at least K entries. Entries already in a sequence count toward K,
                // because the test uses its current size. With K at 0 or below, the test is false
                // at once and nothing is added. Math.toIntExact throws ArithmeticException if a
                // size exceeds the int range.
                while ((Math.toIntExact(rank_map.size()) > 0) && ((Math.toIntExact(hub_recs.size()) < K) || (Math.toIntExact(auth_recs.size()) < K))) {
                    int n11 = (int)0;
                    n11 = ( int )(-1);
                    oracle.pgx.runtime.GmVertexTableWithProperties __n11VertexTable = null;
                    n11 = ( int )(rank_map.getMaxKey());
                    __n11VertexTable = __G$VertexTable;
                    // The top vertex goes to its group's sequence only while that sequence is
                    // short; otherwise it is dropped. Example with K = 1 and ranks hub h = 0.5,
                    // hub g = 0.4, authority a = 0.3: h fills hub_recs, g is dropped, a fills
                    // auth_recs, and the loop ends.
                    if (!_G_is_hub.get(n11) && (Math.toIntExact(auth_recs.size()) < K)) {
                        auth_recs.pushBack(n11);
                    } else {

                    }
                    // The two tests are exclusive on the hub flag, so a vertex lands in at most
                    // one sequence.
                    if (_G_is_hub.get(n11) && (Math.toIntExact(hub_recs.size()) < K)) {
                        hub_recs.pushBack(n11);
                    } else {

                    }
                    // The vertex is removed whether or not it was appended, so each vertex is
                    // considered once and the loop ends after at most one step per vertex.
                    rank_map.removeMax();
                    checkCancellation(getOrigin());
                } // end while
            }
        } finally   { cleanup(); }
    }

    /**
     * Same record layout and accessors as mergedProperty2, used only by the undirected
     * implementation.
     */
    private final static class mergedProperty3 extends AbstractMergedProperty implements MemoryResource
    {
        private final static Unsafe UNSAFE = UnsafeUtils.getUnsafe();
        private final static long ENTRY_SIZE = UnsafeUtils.SIZE_OF_Double + (UnsafeUtils.SIZE_OF_Int + 4 * UnsafeUtils.SIZE_OF_Byte);
        private final static long _G_degOffset = 0;
        private final static long _G_rankOffset = _G_degOffset + UnsafeUtils.SIZE_OF_Int;
        private final long baseAddress;
        private final long size;
        private boolean allocated = true;

        private mergedProperty3(long size) {
            this.baseAddress = UnsafeUtils.allocateMemory(size * ENTRY_SIZE, false);
            this.size = size;
        }
        @Override public void close() {
            if (this.allocated) {
                UnsafeUtils.freeMemory(baseAddress, size * ENTRY_SIZE);
                allocated = false;
            }
        }

        private long get_G_degAddress(long index) {
            return baseAddress + index * ENTRY_SIZE + _G_degOffset;
        }

        private int get_G_deg(long index) {
            return UNSAFE.getInt(null, get_G_degAddress(index));
        }

        private void set_G_deg(long index, int value) {
            UNSAFE.putInt(null, get_G_degAddress(index), value);
        }

        private long get_G_rankAddress(long index) {
            return baseAddress + index * ENTRY_SIZE + _G_rankOffset;
        }

        private double get_G_rank(long index) {
            return UNSAFE.getDouble(null, get_G_rankAddress(index));
        }

        private void set_G_rank(long index, double value) {
            UNSAFE.putDouble(null, get_G_rankAddress(index), value);
        }
    }

    /**
     * Degree and hub-count pass for the undirected path. It performs the same steps as _foreach85,
     * using the same begin/rBegin/nodeIdx/rNodeIdx calls on the main edge table.
     */
    private final class _foreach94 extends ThreadPool.ForEachInt {
        private final RuntimeConfig __runtimeConfig;
        private final TaskContext __origin;

        private _foreach94(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }

        BooleanProperty _G_is_hub;
        mergedProperty3 mergedProperty3;
        UndirectedGmGraph G;
        GmAtomicInteger cnt_n = new GmAtomicInteger(( int )(0));
        GmGraphWithProperties _G_WithProperties;
        GmVertexTableWithProperties __G$VertexTable;
        GmEdgeTableWithProperties __G$EdgeTable;
        GmVertexTableWithProperties __merged8VertexTable;

        private RuntimeConfig getRuntimeConfig()
        {
            return __runtimeConfig;
        }

        private TaskContext getOrigin()
        {
            return __origin;
        }

        @LoopName("_foreach94")
        public void doSegment(
            int _merged8_from,
              int _merged8_to
        )
            throws InterruptedException
        {
            // Same per-segment hub counter as in the directed pass, added once at the end.
            int cnt_n_prv = (int)0;
            cnt_n_prv = ( int )(0);
            {
                for (int merged8 = _merged8_from; merged8 < _merged8_to; merged8++) {
                    if (_G_is_hub.get(merged8)) {
                        int cnt_m = (int)0;
                        cnt_m = ( int )(0);
                        long bound26 = __G$EdgeTable.begin(merged8 + 1);
                        for (
                            long _m_nbrEdge = ( long )(__G$EdgeTable.begin(merged8));
                            _m_nbrEdge < bound26;
                            _m_nbrEdge++
                        ) {
                            GmEdgeTableWithProperties ___m_nbrEdgeEdgeTable = __G$EdgeTable;
                            int m = ( int )(__G$EdgeTable.nodeIdx(_m_nbrEdge));
                            GmVertexTableWithProperties ___mVertexTable = ___m_nbrEdgeEdgeTable.getDestinationTable();
                            if (!_G_is_hub.get(m)) {
                                cnt_m++;
                            } else {

                            }
                        }
                        mergedProperty3.set_G_deg(merged8, cnt_m);
                    } else {
                        int cnt_m = (int)0;
                        cnt_m = ( int )(0);
                        long bound27 = __G$EdgeTable.rBegin(merged8 + 1);
                        for (
                            long __m_nbrEdge_rev = ( long )(__G$EdgeTable.rBegin(merged8));
                            __m_nbrEdge_rev < bound27;
                            __m_nbrEdge_rev++
                        ) {
                            long ___m_nbrEdge = ( long )(__G$EdgeTable.eRev2Idx(__m_nbrEdge_rev));
                            GmEdgeTableWithProperties ___m_nbrEdgeEdgeTable = __G$EdgeTable;
                            int m = ( int )(__G$EdgeTable.rNodeIdx(__m_nbrEdge_rev));
                            GmVertexTableWithProperties ___mVertexTable = ___m_nbrEdgeEdgeTable.getSourceTable();
                            if (_G_is_hub.get(m)) {
                                cnt_m++;
                            } else {

                            }
                        }
                        mergedProperty3.set_G_deg(merged8, cnt_m);
                    }
                    if (_G_is_hub.get(merged8)) {
                        cnt_n_prv++;
                    } else {

                    }
                }
            }
            cnt_n.atomicAdd(( int )(cnt_n_prv));
            checkCancellation(getOrigin());
        }
    }

    /**
     * Rank seeding for the undirected path: 1/num_hubs for hubs and 1/num_auths for the rest,
     * exactly as _foreach88.
     */
    private final class _foreach97 extends ThreadPool.ForEachInt {
        private final RuntimeConfig __runtimeConfig;
        private final TaskContext __origin;

        private _foreach97(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }

        mergedProperty3 mergedProperty3;
        BooleanProperty _G_is_hub;
        int num_hubs = ( int )(0);
        long num_auths = ( long )(0L);
        UndirectedGmGraph G;
        GmGraphWithProperties _G_WithProperties;
        GmVertexTableWithProperties __G$VertexTable;
        GmEdgeTableWithProperties __G$EdgeTable;
        GmVertexTableWithProperties __grp_rankVertexTable;

        private RuntimeConfig getRuntimeConfig()
        {
            return __runtimeConfig;
        }

        private TaskContext getOrigin()
        {
            return __origin;
        }

        @LoopName("_foreach97")
        public void doSegment(
            int _grp_rank_from,
              int _grp_rank_to
        )
            throws InterruptedException
        {
            {
                for (int grp_rank = _grp_rank_from; grp_rank < _grp_rank_to; grp_rank++) {
                    mergedProperty3.set_G_rank(grp_rank, ( double )(1. / (_G_is_hub.get(grp_rank) ? ( double )(num_hubs) : ( double )(num_auths))));
                }
            }
            checkCancellation(getOrigin());
        }
    }

    /**
     * Rank update for the undirected path: same formula, same read-old/write-new split and same
     * summed change as _foreach89.
     */
    private final class _foreach98 extends ThreadPool.ForEachInt {
        private final RuntimeConfig __runtimeConfig;
        private final TaskContext __origin;

        private _foreach98(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }

        DoubleProperty _G_rank_new;
        double d;
        int num_hubs = ( int )(0);
        long num_auths = ( long )(0L);
        BooleanProperty _G_is_hub;
        mergedProperty3 mergedProperty3;
        UndirectedGmGraph G;
        GmAtomicDouble diff = new GmAtomicDouble(( double )(0.0));
        GmGraphWithProperties _G_WithProperties;
        GmVertexTableWithProperties __G$VertexTable;
        GmEdgeTableWithProperties __G$EdgeTable;
        GmVertexTableWithProperties __n8VertexTable;

        private RuntimeConfig getRuntimeConfig()
        {
            return __runtimeConfig;
        }

        private TaskContext getOrigin()
        {
            return __origin;
        }

        @LoopName("_foreach98")
        public void doSegment(
            int _n8_from,
              int _n8_to
        )
            throws InterruptedException
        {
            double diff_prv = (double)0;
            diff_prv = ( double )(0.0);
            {
                for (int n8 = _n8_from; n8 < _n8_to; n8++) {
                    double value = (double)0;
                    double rankSum = (double)0;
                    rankSum = ( double )(0.0);
                    if (_G_is_hub.get(n8)) {
                        double sum_auth = (double)0;
                        sum_auth = ( double )(0.0);
                        long bound24 = __G$EdgeTable.begin(n8 + 1);
                        for (
                            long _auth_nbrEdge = ( long )(__G$EdgeTable.begin(n8));
                            _auth_nbrEdge < bound24;
                            _auth_nbrEdge++
                        ) {
                            GmEdgeTableWithProperties ___auth_nbrEdgeEdgeTable = __G$EdgeTable;
                            int auth = ( int )(__G$EdgeTable.nodeIdx(_auth_nbrEdge));
                            GmVertexTableWithProperties ___authVertexTable = ___auth_nbrEdgeEdgeTable.getDestinationTable();
                            if (!_G_is_hub.get(auth)) {
                                sum_auth+= ( double )(( double ) (mergedProperty3.get_G_rank(auth))/mergedProperty3.get_G_deg(auth));
                            } else {

                            }
                        }
                        rankSum = ( double )(sum_auth);
                    } else {
                        double sum_hub = (double)0;
                        sum_hub = ( double )(0.0);
                        long bound25 = __G$EdgeTable.rBegin(n8 + 1);
                        for (
                            long __hub_nbrEdge_rev = ( long )(__G$EdgeTable.rBegin(n8));
                            __hub_nbrEdge_rev < bound25;
                            __hub_nbrEdge_rev++
                        ) {
                            long ___hub_nbrEdge = ( long )(__G$EdgeTable.eRev2Idx(__hub_nbrEdge_rev));
                            GmEdgeTableWithProperties ___hub_nbrEdgeEdgeTable = __G$EdgeTable;
                            int hub = ( int )(__G$EdgeTable.rNodeIdx(__hub_nbrEdge_rev));
                            GmVertexTableWithProperties ___hubVertexTable = ___hub_nbrEdgeEdgeTable.getSourceTable();
                            if (_G_is_hub.get(hub)) {
                                sum_hub+= ( double )(( double ) (mergedProperty3.get_G_rank(hub))/mergedProperty3.get_G_deg(hub));
                            } else {

                            }
                        }
                        rankSum = ( double )(sum_hub);
                    }
                    // Same result as the directed pass: the (1 - d)/g share plus d times the
                    // linked neighbors' rank/degree sum.
                    value = ( double )(((1. - d) / (_G_is_hub.get(n8) ? ( double )(num_hubs) : ( double )(num_auths))) + (d * rankSum));
                    diff_prv+= ( double )(Math.abs(mergedProperty3.get_G_rank(n8) - value));
                    _G_rank_new.set(n8, value);
                }
            }
            diff.atomicAdd(( double )(diff_prv));
            checkCancellation(getOrigin());
        }
    }

    /**
     * Copy-back for the undirected path, moving _G_rank_new into the rank fields of
     * mergedProperty3.
     */
    private final class _foreach101 extends ThreadPool.ForEachInt {
        private final RuntimeConfig __runtimeConfig;
        private final TaskContext __origin;

        private _foreach101(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }

        mergedProperty3 mergedProperty3;
        DoubleProperty _G_rank_new;
        UndirectedGmGraph G;
        GmGraphWithProperties _G_WithProperties;
        GmVertexTableWithProperties __G$VertexTable;
        GmEdgeTableWithProperties __G$EdgeTable;
        GmVertexTableWithProperties __n9VertexTable;

        private RuntimeConfig getRuntimeConfig()
        {
            return __runtimeConfig;
        }

        private TaskContext getOrigin()
        {
            return __origin;
        }

        @LoopName("_foreach101")
        public void doSegment(
            int _n9_from,
              int _n9_to
        )
            throws InterruptedException
        {
            {
                for (int n9 = _n9_from; n9 < _n9_to; n9++) {
                    mergedProperty3.set_G_rank(n9, ( double )(_G_rank_new.get(n9)));
                }
            }
            checkCancellation(getOrigin());
        }
    }

    /**
     * Undirected implementation. It runs the same sequence of checks, allocations, passes,
     * stopping test and top-K selection as the directed one, typed for UndirectedGmGraph and using
     * mergedProperty3 and its own loop tasks.
     */
    @Procedure
    public void salsa_deprecatedUndirected0(
        GmGraphWithProperties _G,
        @Node String _G_is_hub_name,
        double d,
        int K,
        int max_iter,
        double max_diff,
        VertexSequence hub_recs,
        VertexSequence auth_recs
    )
        throws InterruptedException
    {
        // The cast holds because the entry point sends only graphs that pass the instanceof
        // UndirectedGmGraph test.
        UndirectedGmGraph G = ( UndirectedGmGraph )(_G.getGraph());
        GmVertexTableWithProperties __G$VertexTable = _G.getMainVertexTable();
        GmEdgeTableWithProperties __G$EdgeTable = _G.getMainEdgeTable();
        if (!G.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + G + " is not semi-sorted");
        }
        try {
            BooleanProperty _G_is_hub = ( BooleanProperty )(_G.getVertexPropertyByName(_G_is_hub_name));
            if (_G_is_hub.size() != G.numVertices()) {
                throw new IllegalArgumentException(_G_is_hub + " is not a valid " + "node" + " property for " + G);
            }
            String mergedProperty3_name = "$mergedProperty3$0";
            mergedProperty3 mergedProperty3 = new mergedProperty3(__G$VertexTable.numVertices());
            _G.addVertexPropertyByName(mergedProperty3_name, mergedProperty3);
            addResource(mergedProperty3);
            int num_hubs = ( int )(0);
            int cnt_n = (int)0;
            cnt_n = ( int )(0);
            long num_auths = ( long )(0L);
            String _G_rank_new_name = "$_G_rank_new$0";
            DoubleProperty _G_rank_new = new oracle.pgx.runtime.property.impl.DoubleProperty(getDataStructureFactory().allocateDoubleArray(__G$VertexTable.numVertices()));
            _G.addVertexPropertyByName(_G_rank_new_name, _G_rank_new);
            addResource(_G_rank_new);
            double diff = ( double )(0.0);
            int iter = (int)0;
            iter = ( int )(0);
            PriorityMaxIntegerDoubleMap rank_map = new PriorityMaxIntegerDoubleMap(( int )(-1), ( double )(0.0));
            {
                cnt_n = ( int )(0);
                _foreach94 _foreach94 = new _foreach94(getRuntimeConfig(), getOrigin());
                _foreach94.cnt_n.set(cnt_n);
                _foreach94.G = G;
                _foreach94._G_WithProperties = _G;
                _foreach94.__G$VertexTable = __G$VertexTable;
                _foreach94.__G$EdgeTable = __G$EdgeTable;
                _foreach94.mergedProperty3 = mergedProperty3;
                _foreach94._G_is_hub = _G_is_hub;
                _foreach94.from = 0;
                _foreach94.to = __G$VertexTable.numVertices();
                Parallel.foreach(_foreach94);
                cnt_n = _foreach94.cnt_n.get();
                num_hubs = ( int )(cnt_n);
                num_auths = ( long )(__G$VertexTable.numVertices() - num_hubs);
                _foreach97 _foreach97 = new _foreach97(getRuntimeConfig(), getOrigin());
                _foreach97.G = G;
                _foreach97._G_WithProperties = _G;
                _foreach97.__G$VertexTable = __G$VertexTable;
                _foreach97.__G$EdgeTable = __G$EdgeTable;
                _foreach97.num_auths = num_auths;
                _foreach97.num_hubs = num_hubs;
                _foreach97._G_is_hub = _G_is_hub;
                _foreach97.mergedProperty3 = mergedProperty3;
                _foreach97.from = 0;
                _foreach97.to = __G$VertexTable.numVertices();
                Parallel.foreach(_foreach97);
                _foreach98 _foreach98 = new _foreach98(getRuntimeConfig(), getOrigin());
                _foreach101 _foreach101 = new _foreach101(getRuntimeConfig(), getOrigin());
                // Same stopping rule as the directed loop: at least one pass, then continue only
                // while the change exceeds max_diff and iter is below max_iter.
                do {
                    iter++;
                    diff = ( double )(0.0);
                    _foreach98.diff.set(diff);
                    _foreach98.G = G;
                    _foreach98._G_WithProperties = _G;
                    _foreach98.__G$VertexTable = __G$VertexTable;
                    _foreach98.__G$EdgeTable = __G$EdgeTable;
                    _foreach98.mergedProperty3 = mergedProperty3;
                    _foreach98._G_is_hub = _G_is_hub;
                    _foreach98.num_auths = num_auths;
                    _foreach98.num_hubs = num_hubs;
                    _foreach98.d = d;
                    _foreach98._G_rank_new = _G_rank_new;
                    _foreach98.from = 0;
                    _foreach98.to = __G$VertexTable.numVertices();
                    Parallel.foreach(_foreach98);
                    diff = _foreach98.diff.get();
                    _foreach101.G = G;
                    _foreach101._G_WithProperties = _G;
                    _foreach101.__G$VertexTable = __G$VertexTable;
                    _foreach101.__G$EdgeTable = __G$EdgeTable;
                    _foreach101._G_rank_new = _G_rank_new;
                    _foreach101.mergedProperty3 = mergedProperty3;
                    _foreach101.from = 0;
                    _foreach101.to = __G$VertexTable.numVertices();
                    Parallel.foreach(_foreach101);
                    checkCancellation(getOrigin());
                } while ((diff > max_diff) && (iter < max_iter)); // end doWhile
            }
            {
                int bound30 = __G$VertexTable.numVertices();
                GmVertexTableWithProperties __n10VertexTable = __G$VertexTable;
                {
                    for (int n10 = 0; n10 < bound30; n10++) {
                        rank_map.put(n10, mergedProperty3.get_G_rank(n10));
                    }
                }
                // Same selection rule as the directed path: at most K hubs and K authorities, in
                // decreasing rank order, counting entries already present.
                while ((Math.toIntExact(rank_map.size()) > 0) && ((Math.toIntExact(hub_recs.size()) < K) || (Math.toIntExact(auth_recs.size()) < K))) {
                    int n11 = (int)0;
                    n11 = ( int )(-1);
                    oracle.pgx.runtime.GmVertexTableWithProperties __n11VertexTable = null;
                    n11 = ( int )(rank_map.getMaxKey());
                    __n11VertexTable = __G$VertexTable;
                    if (!_G_is_hub.get(n11) && (Math.toIntExact(auth_recs.size()) < K)) {
                        auth_recs.pushBack(n11);
                    } else {

                    }
                    if (_G_is_hub.get(n11) && (Math.toIntExact(hub_recs.size()) < K)) {
                        hub_recs.pushBack(n11);
                    } else {

                    }
                    rank_map.removeMax();
                    checkCancellation(getOrigin());
                } // end while
            }
        } finally   { cleanup(); }
    }

    /**
     * Heterogeneous path. It checks semi-sorting and then always throws
     * UnsupportedOperationException inside the try, so cleanup() still runs. It computes no ranks
     * and never touches the two sequences.
     */
    @Procedure
    public void salsa_deprecatedHeterogeneous0(
        GmGraphWithProperties _G,
        @Node String _G_is_hub_name,
        double d,
        int K,
        int max_iter,
        double max_diff,
        VertexSequence hub_recs,
        VertexSequence auth_recs
    )
        throws InterruptedException
    {
        GmGraph G = ( GmGraph )(_G.getGraph());
        if (!G.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + G + " is not semi-sorted");
        }
        try {
            // The throw is unconditional, so nothing after the check ever runs for a multi-table
            // graph.
            throw new UnsupportedOperationException("the following features are not supported for heterogeneous graphs: collections containing graph types");
        } finally   { cleanup(); }
    }

    /**
     * Reports which arguments a procedure writes. For all four procedure names, indices 0 to 5
     * (graph, property name, d, K, max_iter, max_diff) are inputs and indices 6 and 7 (hub_recs,
     * auth_recs) are outputs. An unknown index or name throws IllegalArgumentException, and a null
     * name throws NullPointerException.
     */
    @Override public boolean isOutArg(String procedureName, int argIndex) {
        if (procedureName == null) {
            throw new NullPointerException("procedureName must not be null");
        }

        // A switch on a String matches names exactly, case included, so a name differing only in
        // case falls through to the final throw.
        switch(procedureName) {
            case "salsa_deprecated": {
                switch(argIndex) {
                    case 0: {
                        return false;
                    }

                    case 1: {
                        return false;
                    }

                    case 2: {
                        return false;
                    }

                    case 3: {
                        return false;
                    }

                    case 4: {
                        return false;
                    }

                    case 5: {
                        return false;
                    }

                    case 6: {
                        return true;
                    }

                    case 7: {
                        return true;
                    }

                }
                // Reached only for an index outside 0 to 7, since every listed case returns.
                throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
            }

            // The directed implementation uses the same argument order as the entry point, so its
            // answers match case for case.
            case "salsa_deprecatedDirected0": {
                switch(argIndex) {
                    case 0: {
                        return false;
                    }

                    case 1: {
                        return false;
                    }

                    case 2: {
                        return false;
                    }

                    case 3: {
                        return false;
                    }

                    case 4: {
                        return false;
                    }

                    case 5: {
                        return false;
                    }

                    case 6: {
                        return true;
                    }

                    case 7: {
                        return true;
                    }

                }
                throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
            }

            // The undirected implementation shares the same argument order and answers.
            case "salsa_deprecatedUndirected0": {
                switch(argIndex) {
                    case 0: {
                        return false;
                    }

                    case 1: {
                        return false;
                    }

                    case 2: {
                        return false;
                    }

                    case 3: {
                        return false;
                    }

                    case 4: {
                        return false;
                    }

                    case 5: {
                        return false;
                    }

                    case 6: {
                        return true;
                    }

                    case 7: {
                        return true;
                    }

                }
                throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
            }

            // The heterogeneous implementation declares the same outputs, although it throws
            // before writing either sequence.
            case "salsa_deprecatedHeterogeneous0": {
                switch(argIndex) {
                    case 0: {
                        return false;
                    }

                    case 1: {
                        return false;
                    }

                    case 2: {
                        return false;
                    }

                    case 3: {
                        return false;
                    }

                    case 4: {
                        return false;
                    }

                    case 5: {
                        return false;
                    }

                    case 6: {
                        return true;
                    }

                    case 7: {
                        return true;
                    }

                }
                throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
            }

        }
        // Reached only for a non-null name that matches none of the four procedures.
        throw new IllegalArgumentException("unknown procedure name: " + procedureName);
    }
}
