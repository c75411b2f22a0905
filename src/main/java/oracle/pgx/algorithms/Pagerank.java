/*
 * Computes PageRank scores for every vertex of a graph and stores them in a caller-named double
 * vertex property. The pagerank entry point picks one of three procedures by graph kind. Each
 * procedure starts every rank at 1/N and repeats a damped power iteration until the summed
 * absolute rank change is at most tol or max_iter passes have run. Each pass is a fixed sequence
 * of parallel loop objects run by Parallel.foreach over vertex index ranges: an optional
 * dangling-rank sum, a pass writing next ranks into a scratch property, and a copy back. The
 * directed and undirected procedures keep ranks and inverse out-degrees in an interleaved off-heap
 * buffer; the multi-table procedure uses named per-table properties.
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
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.scalar.GmAtomicDouble;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.LongArray;

import sun.misc.Unsafe;

/**
 * Declares no fields of its own, so each procedure call builds its loop objects and temporary
 * properties locally and calls cleanup() in a finally block.
 */
public final class Pagerank extends App {

    /**
     * Delegates with a null origin, so the loop objects created by the procedures receive whatever
     * getOrigin() returns for that case.
     */
    public Pagerank() {
        this(null);
    }

    public Pagerank(TaskContext origin) {
        super(origin);
    }

    /**
     * Dispatch order matters: the instanceof test runs first, so an undirected graph always goes
     * to the undirected procedure even if it is also multi-table. Only non-undirected graphs reach
     * the isMultitable test, and all remaining graphs take the directed path. The arguments are
     * passed through unchanged: tol bounds the summed absolute rank change per pass, damp weights
     * neighbour contributions, max_iter caps passes, norm enables the dangling-rank term, and the
     * last argument names the output rank property.
     */
    @ProxyProcedure public void pagerank(GmGraphWithProperties _G_WithProperties, double tol, double damp, int max_iter, boolean norm, @Node String _G_rank_name) throws InterruptedException {

        if (_G_WithProperties.getGraph() instanceof UndirectedGmGraph) {

            pagerankUndirected0(_G_WithProperties, tol, damp, max_iter, norm, _G_rank_name);

        } else if(_G_WithProperties.getGraph().isMultitable()) {

            pagerankHeterogeneous0(_G_WithProperties, tol, damp, max_iter, norm, _G_rank_name);

        } else {

            pagerankDirected0(_G_WithProperties, tol, damp, max_iter, norm, _G_rank_name);

        }

    }

    /**
     * Off-heap per-vertex record holding two doubles side by side, the inverse out-degree at
     * offset 0 and the rank right after it, so reading a neighbour's rank and inverse degree
     * touches one contiguous record. With 8-byte doubles each record is 16 bytes. It is registered
     * as a vertex property and as a resource by pagerankDirected0.
     */
    private static final class mergedProperty0 extends AbstractMergedProperty implements MemoryResource {
        private static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();
        /**
         * Record size is two doubles; the byte term is multiplied by 0L and adds nothing, so with
         * 8-byte doubles ENTRY_SIZE is 16.
         */
        private static final long ENTRY_SIZE = UnsafeUtils.SIZE_OF_Double + (UnsafeUtils.SIZE_OF_Double + 0L * UnsafeUtils.SIZE_OF_Byte);
        private static final long GInverseDegreeOffset = 0;
        /**
         * Rank slot sits one double past the inverse-degree slot, giving offset 8 with 8-byte
         * doubles.
         */
        private static final long _G_rankOffset = GInverseDegreeOffset + UnsafeUtils.SIZE_OF_Double;
        /**
         * Raw start address of the block; all accessors pass a null base object to Unsafe, so this
         * is an absolute address and no bounds check is made: indexes must stay in [0, size).
         */
        private final long baseAddress;
        private final long size;
        /**
         * Guards close() so that calling it more than once frees the block only on the first call.
         */
        private boolean allocated = true;

        /**
         * Allocates size * ENTRY_SIZE bytes; the procedure fills every rank slot (_foreach0, then
         * _foreach2) and every inverse-degree slot (_foreach1) before any loop reads them.
         */
        private mergedProperty0(long size) {
            baseAddress = UnsafeUtils.allocateMemory(size * ENTRY_SIZE, false);
            this.size = size;
        }

        @Override
        public void close() {
            if (allocated) {
                UnsafeUtils.freeMemory(baseAddress, size * ENTRY_SIZE);
                allocated = false;
            }
        }

        /**
         * Record start plus field offset; for index 3 with 16-byte records this is baseAddress +
         * 48 + 0, and the rank of index 3 lies at baseAddress + 56.
         */
        private long getGInverseDegreeAddress(long index) {
            return baseAddress + index * ENTRY_SIZE + GInverseDegreeOffset;
        }

        private double getGInverseDegree(long index) {
            return UNSAFE.getDouble(null, getGInverseDegreeAddress(index));
        }

        private void setGInverseDegree(long index, double value) {
            UNSAFE.putDouble(null, getGInverseDegreeAddress(index), value);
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
     * Copies the caller's rank property into the rank slots of the off-heap buffer. The procedure
     * sets every non-final field, plus from and to, before each Parallel.foreach run.
     */
    private final class _foreach0 extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        mergedProperty0 mergedProperty0_2;
        DoubleProperty _G_rank;

        GmGraph G12;
        GmGraphWithProperties _G12_WithProperties;
        GmVertexTableWithProperties __G12VertexTable;
        GmEdgeTableWithProperties __G12EdgeTable;
        GmVertexTableWithProperties __iter0VertexTable;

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

          @LoopName("_foreach0")
          @Override public void doSegment(int _iter0_from, int _iter0_to) throws InterruptedException {
            for (int iter0 = _iter0_from; iter0 < _iter0_to; ++iter0) {
                mergedProperty0_2.set_G_rank(iter0, _G_rank.get(iter0));
            }
            Pagerank.checkCancellation(getOrigin());
          }

    }

    /**
     * Fills the inverse-degree slot of every vertex with 1.0 / out-degree, so the main pass
     * multiplies instead of dividing per in-edge.
     */
    private final class _foreach1 extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        mergedProperty0 mergedProperty0_2;

        GmGraph G12;
        GmGraphWithProperties _G12_WithProperties;
        GmVertexTableWithProperties __G12VertexTable;
        GmEdgeTableWithProperties __G12EdgeTable;
        GmVertexTableWithProperties __iterVertexTable;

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

          @LoopName("_foreach1")
          @Override public void doSegment(int _iter_from, int _iter_to) throws InterruptedException {
            for (int iter = _iter_from; iter < _iter_to; ++iter) {
                // An out-degree of 4 stores 0.25. The degree is narrowed to int, and for
                // out-degree 0 the double division yields positive infinity, but such a vertex is
                // never the source of an in-edge, so the main pass never reads that slot.
                mergedProperty0_2.setGInverseDegree(iter, 1.0 / (int) __G12VertexTable.outDegree(iter));
            }
            Pagerank.checkCancellation(getOrigin());
          }

    }

    /**
     * Sets every rank slot to 1/N, using the N the procedure copies in before the run.
     */
    private final class _foreach2 extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        double N = 0.0;

        mergedProperty0 mergedProperty0_2;

        GmGraph G12;
        GmGraphWithProperties _G12_WithProperties;
        GmVertexTableWithProperties __G12VertexTable;
        GmEdgeTableWithProperties __G12EdgeTable;
        GmVertexTableWithProperties __grp_rankVertexTable;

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
          @Override public void doSegment(int _grp_rank_from, int _grp_rank_to) throws InterruptedException {
            for (int grp_rank = _grp_rank_from; grp_rank < _grp_rank_to; ++grp_rank) {
                // With N = 4 every vertex starts at 0.25, so the ranks sum to 1.
                mergedProperty0_2.set_G_rank(grp_rank, 1.0 / N);
            }
            Pagerank.checkCancellation(getOrigin());
          }

    }

    /**
     * Sums the current ranks of vertices with no out-edges (dangling vertices) into sum_v0.
     */
    private final class _foreach3 extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;


        GmGraph G12;
        mergedProperty0 mergedProperty0_2;
        /**
         * Atomic accumulator that survives between runs; the procedure must reset it with set(0)
         * before each run or the previous pass's total would be carried over.
         */
        GmAtomicDouble sum_v0 = new GmAtomicDouble(0.0);

        GmGraphWithProperties _G12_WithProperties;
        GmVertexTableWithProperties __G12VertexTable;
        GmEdgeTableWithProperties __G12EdgeTable;
        GmVertexTableWithProperties __vVertexTable;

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

          @LoopName("_foreach3")
          @Override public void doSegment(int _v_from, int _v_to) throws InterruptedException {
              // Each segment sums into a private local and adds it to the shared accumulator only
              // once at the end, keeping atomic updates to one per segment.
              double sum_v0_prv = 0.0;
              sum_v0_prv = 0.0;
            for (int v = _v_from; v < _v_to; ++v) {
                if((int) __G12VertexTable.outDegree(v) == 0) {
                    sum_v0_prv += mergedProperty0_2.get_G_rank(v);
                }

            }
            sum_v0.atomicAdd(sum_v0_prv);
            Pagerank.checkCancellation(getOrigin());
          }

    }

    /**
     * Computes one power-iteration step for a range of vertices: for each vertex it sums rank(w) *
     * inverseDegree(w) over all in-neighbours w, applies damping and the dangling term, writes the
     * result into the scratch property and adds the absolute change to diff. It reads ranks only
     * from the buffer, which this loop never writes, so every segment sees the previous pass's
     * ranks whatever the thread order.
     */
    private final class _foreach4 extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        double damp;

        mergedProperty0 mergedProperty0_2;

        double N = 0.0;

        double dangling_factor = 0.0;

        GmGraph G12;
        DoubleProperty _G_rank_next0;

        /**
         * Shared atomic total of absolute rank changes for the whole pass; reset to zero by the
         * procedure before each run.
         */
        GmAtomicDouble diff = new GmAtomicDouble(0.0);

        GmGraphWithProperties _G12_WithProperties;
        GmVertexTableWithProperties __G12VertexTable;
        GmEdgeTableWithProperties __G12EdgeTable;
        GmVertexTableWithProperties __merged0VertexTable;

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

          @LoopName("_foreach4")
          @Override public void doSegment(int _merged0_from, int _merged0_to) throws InterruptedException {
              // Private per-segment change total, merged into diff with a single atomicAdd after
              // the loop.
              double diff_prv = 0.0;
              diff_prv = 0.0;
            for (int merged0 = _merged0_from; merged0 < _merged0_to; ++merged0) {
                _G_rank_next0.set(merged0, mergedProperty0_2.get_G_rank(merged0));
            double in_sum = 0.0;
            double sum_w0 = 0.0;
            double val = 0.0;
            sum_w0 = 0.0;
            {
                // Reverse edges of vertex merged0 occupy positions [rBegin(merged0),
                // rBegin(merged0 + 1)), so the last vertex reads position numVertices; an empty
                // range leaves sum_w0 at 0.
                long bound2 = __G12EdgeTable.rBegin(merged0+1);
                for (long __w_nbrEdge_rev = __G12EdgeTable.rBegin(merged0); __w_nbrEdge_rev < bound2; ++__w_nbrEdge_rev) {
                    long __w_nbrEdge_idx = __G12EdgeTable.eRev2Idx(__w_nbrEdge_rev);
                    GmEdgeTableWithProperties ___w_nbrEdgeEdgeTable = __G12EdgeTable;
                    // rNodeIdx gives the other endpoint of the reverse edge, the in-neighbour w
                    // whose rank flows into merged0.
                    int w = __G12EdgeTable.rNodeIdx(__w_nbrEdge_rev);{
                      GmVertexTableWithProperties __wVertexTableProperties = ___w_nbrEdgeEdgeTable.getSourceTable();
                      // A neighbour with rank 0.25 and out-degree 2 contributes 0.25 * 0.5 =
                      // 0.125; a second with rank 0.25 and out-degree 1 adds 0.25, so sum_w0 =
                      // 0.375.
                      sum_w0 += mergedProperty0_2.get_G_rank(w) * mergedProperty0_2.getGInverseDegree(w);
                    }

                }
            }in_sum = sum_w0;
            // With damp 0.85, N = 4 and in_sum 0.375: 0.15 / 4 = 0.0375, plus 0.85 * 0.375 =
            // 0.31875, gives 0.35625 before adding dangling_factor, which is 0 unless norm is set.
            val = (1.0-damp) / N + damp * in_sum + dangling_factor;
            _G_rank_next0.set(merged0, val);
            // Measures change against the still-unmodified buffer rank, so diff is the L1 distance
            // between this pass and the previous one.
            diff_prv += Math.abs(val - mergedProperty0_2.get_G_rank(merged0));

            }
            diff.atomicAdd(diff_prv);
            Pagerank.checkCancellation(getOrigin());
          }

    }

    /**
     * Copies the scratch next ranks into the buffer's rank slots, making them the old ranks for
     * the following pass.
     */
    private final class _foreach6 extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        mergedProperty0 mergedProperty0_2;
        DoubleProperty _G_rank_next0;

        GmGraph G12;
        GmGraphWithProperties _G12_WithProperties;
        GmVertexTableWithProperties __G12VertexTable;
        GmEdgeTableWithProperties __G12EdgeTable;
        GmVertexTableWithProperties __tVertexTable;

        private _foreach6(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return __runtimeConfig;
        }

        private TaskContext getOrigin() {
            return __origin;
        }

          @LoopName("_foreach6")
          @Override public void doSegment(int _t_from, int _t_to) throws InterruptedException {
            for (int t = _t_from; t < _t_to; ++t) {
                mergedProperty0_2.set_G_rank(t, _G_rank_next0.get(t));
            }
            Pagerank.checkCancellation(getOrigin());
          }

    }

    /**
     * Writes the final buffer ranks back into the caller's rank property after the iteration ends.
     */
    private final class _foreach7 extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        mergedProperty0 mergedProperty0_2;
        DoubleProperty _G_rank;

        GmGraph G12;
        GmGraphWithProperties _G12_WithProperties;
        GmVertexTableWithProperties __G12VertexTable;
        GmEdgeTableWithProperties __G12EdgeTable;
        GmVertexTableWithProperties __iter1VertexTable;

        private _foreach7(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return __runtimeConfig;
        }

        private TaskContext getOrigin() {
            return __origin;
        }

          @LoopName("_foreach7")
          @Override public void doSegment(int _iter1_from, int _iter1_to) throws InterruptedException {
            for (int iter1 = _iter1_from; iter1 < _iter1_to; ++iter1) {
                _G_rank.set(iter1, mergedProperty0_2.get_G_rank(iter1));
            }
            Pagerank.checkCancellation(getOrigin());
          }

    }

    /**
     * Runs PageRank on a single-table graph using in-edges from the main edge table. Steps in
     * order: validate, build the off-heap buffer, copy ranks in, fill inverse degrees, set uniform
     * starting ranks, allocate the scratch property, iterate, then copy ranks out. Each step reads
     * what the previous one wrote, so their order cannot change.
     */
    @Procedure public void pagerankDirected0(GmGraphWithProperties _G12_WithProperties, double tol, double damp, int max_iter, boolean norm, @Node String _G_rank_name) throws InterruptedException {

        GmGraph G12 = _G12_WithProperties.getGraph();
        GmVertexTableWithProperties __G12VertexTable = _G12_WithProperties.getMainVertexTable();
        GmEdgeTableWithProperties __G12EdgeTable = _G12_WithProperties.getMainEdgeTable();

        // This check throws before the try block, so cleanup() does not run on this path.
        if (!G12.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + G12 + " is not semi-sorted");
        }

        try {
            int cnt;
            double diff;
            DoubleProperty _G_rank = (DoubleProperty) _G12_WithProperties.getVertexPropertyByName(_G_rank_name);

            // Inside the try, so a size mismatch still reaches cleanup(); the property must hold
            // exactly one entry per vertex because all loops index it by vertex index.
            if (_G_rank.size() != G12.numVertices()) {
                throw new IllegalArgumentException(_G_rank + " is not a valid node property for " + G12);
            }

            double N;
            String mergedProperty0_name = "$mergedProperty0$0";
            // Buffer sized to the main vertex table, registered on the graph under a reserved name
            // and passed to addResource.
            mergedProperty0 mergedProperty01 = new mergedProperty0(__G12VertexTable.numVertices());
            _G12_WithProperties.addVertexPropertyByName(mergedProperty0_name, mergedProperty01);
            this.addResource(mergedProperty01);
            _foreach0 _foreach01 = new _foreach0(getRuntimeConfig(), getOrigin());
            _foreach01.G12 = G12;
            _foreach01._G12_WithProperties = _G12_WithProperties;
            _foreach01.__G12VertexTable = __G12VertexTable;
            _foreach01.__G12EdgeTable = __G12EdgeTable;
            _foreach01._G_rank = _G_rank;
            _foreach01.mergedProperty0_2 = mergedProperty01;
            _foreach01.from = 0;
            _foreach01.to = __G12VertexTable.numVertices();
            // Copies the caller's ranks into the buffer; _foreach2 then overwrites every slot with
            // 1/N, so the starting ranks do not depend on what the property held.
            Parallel.foreach(_foreach01);
            _foreach1 _foreach13 = new _foreach1(getRuntimeConfig(), getOrigin());
            _foreach13.G12 = G12;
            _foreach13._G12_WithProperties = _G12_WithProperties;
            _foreach13.__G12VertexTable = __G12VertexTable;
            _foreach13.__G12EdgeTable = __G12EdgeTable;
            _foreach13.mergedProperty0_2 = mergedProperty01;
            _foreach13.from = 0;
            _foreach13.to = __G12VertexTable.numVertices();
            Parallel.foreach(_foreach13);
            diff = 0;
            cnt = 0;
            N = 0;
            // N is the vertex count as a double; with zero vertices every loop range is empty, so
            // the resulting 1/N infinity is never stored.
            N = (double) __G12VertexTable.numVertices();
            cnt = 0;
            // Uniform start: every rank slot becomes 1/N before the first pass.
            _foreach2 _foreach22 = new _foreach2(getRuntimeConfig(), getOrigin());
            _foreach22.G12 = G12;
            _foreach22._G12_WithProperties = _G12_WithProperties;
            _foreach22.__G12VertexTable = __G12VertexTable;
            _foreach22.__G12EdgeTable = __G12EdgeTable;
            _foreach22.N = N;
            _foreach22.mergedProperty0_2 = mergedProperty01;
            _foreach22.from = 0;
            _foreach22.to = __G12VertexTable.numVertices();
            Parallel.foreach(_foreach22);
        String _G_rank_next0_name = "$_G_rank_next0$2";
        // Scratch property for the next ranks, one double per vertex, registered under its own
        // reserved name and passed to addResource.
        DoubleProperty _G_rank_next0 = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(__G12VertexTable.numVertices()));
        _G12_WithProperties.addVertexPropertyByName(_G_rank_next0_name, _G_rank_next0);
        this.addResource(_G_rank_next0);
            // The loop objects are created once and reused every pass; their fields, including the
            // ranges and accumulators, are reassigned or reset inside the loop.
            _foreach3 _foreach31 = new _foreach3(getRuntimeConfig(), getOrigin());
            _foreach4 _foreach41 = new _foreach4(getRuntimeConfig(), getOrigin());
            _foreach6 _foreach61 = new _foreach6(getRuntimeConfig(), getOrigin());
            // A do-while always runs at least one pass, even when max_iter is 0 or less. With tol
            // 0.001 and max_iter 100 it stops after the first pass whose diff is at most 0.001, or
            // after the 100th pass.
            do {
                double dangling_factor;
                cnt++;
                dangling_factor = 0.0;

                // With norm set, the rank held by dangling vertices is spread evenly: damp / N
                // times their summed rank. With damp 0.85, N = 4 and dangling rank 0.25, every
                // vertex gains 0.053125.
                if (norm) {
                    double sum_v0;
                    sum_v0 = 0;

                    // Resets the reused atomic accumulator so this pass sums from zero.
                    _foreach31.sum_v0.set(sum_v0);
                    _foreach31.mergedProperty0_2 = mergedProperty01;
                    _foreach31.G12 = G12;
                    _foreach31._G12_WithProperties = _G12_WithProperties;
                    _foreach31.__G12VertexTable = __G12VertexTable;
                    _foreach31.__G12EdgeTable = __G12EdgeTable;
                    _foreach31.from = 0;
                    _foreach31.to = __G12VertexTable.numVertices();
                    Parallel.foreach(_foreach31);
                    sum_v0 = _foreach31.sum_v0.get();
                    dangling_factor = (damp / N) * sum_v0;
                }

                diff = 0;

                // Resets the shared change total before the pass; the value read back afterwards
                // drives the loop condition.
                _foreach41.diff.set(diff);
                _foreach41.mergedProperty0_2 = mergedProperty01;
                _foreach41._G_rank_next0 = _G_rank_next0;
                _foreach41.G12 = G12;
                _foreach41._G12_WithProperties = _G12_WithProperties;
                _foreach41.__G12VertexTable = __G12VertexTable;
                _foreach41.__G12EdgeTable = __G12EdgeTable;
                _foreach41.dangling_factor = dangling_factor;
                _foreach41.N = N;
                _foreach41.damp = damp;
                _foreach41.from = 0;
                _foreach41.to = __G12VertexTable.numVertices();
                Parallel.foreach(_foreach41);
                diff = _foreach41.diff.get();

                _foreach61.G12 = G12;
                _foreach61._G12_WithProperties = _G12_WithProperties;
                _foreach61.__G12VertexTable = __G12VertexTable;
                _foreach61.__G12EdgeTable = __G12EdgeTable;
                _foreach61._G_rank_next0 = _G_rank_next0;
                _foreach61.mergedProperty0_2 = mergedProperty01;
                _foreach61.from = 0;
                _foreach61.to = __G12VertexTable.numVertices();
                // The copy runs only after the whole next-rank pass has finished. Writing new
                // ranks during _foreach4 would let other segments read a mix of old and new
                // neighbour ranks.
                Parallel.foreach(_foreach61);

                // Checks for cancellation once per pass, in addition to the per-segment checks
                // inside the loops.
                checkCancellation(getOrigin());
            } while (diff > tol && cnt < max_iter);
            // The iteration works only on the buffer, so this pass is what makes the result
            // visible in the caller's property.
            _foreach7 _foreach71 = new _foreach7(getRuntimeConfig(), getOrigin());
            _foreach71.G12 = G12;
            _foreach71._G12_WithProperties = _G12_WithProperties;
            _foreach71.__G12VertexTable = __G12VertexTable;
            _foreach71.__G12EdgeTable = __G12EdgeTable;
            _foreach71.mergedProperty0_2 = mergedProperty01;
            _foreach71._G_rank = _G_rank;
            _foreach71.from = 0;
            _foreach71.to = __G12VertexTable.numVertices();
            Parallel.foreach(_foreach71);
        } finally {
            // Runs on normal completion and on any exception thrown after the semi-sorted check,
            // including size mismatch and cancellation.
            cleanup();
        }
    }

    /**
     * Same interleaved two-double record layout as mergedProperty0, used by the undirected
     * procedure.
     */
    private static final class mergedProperty1 extends AbstractMergedProperty implements MemoryResource {
        private static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();
        private static final long ENTRY_SIZE = UnsafeUtils.SIZE_OF_Double + (UnsafeUtils.SIZE_OF_Double + 0L * UnsafeUtils.SIZE_OF_Byte);
        private static final long GInverseDegreeOffset = 0;
        private static final long _G_rankOffset = GInverseDegreeOffset + UnsafeUtils.SIZE_OF_Double;
        private final long baseAddress;
        private final long size;
        private boolean allocated = true;

        private mergedProperty1(long size) {
            baseAddress = UnsafeUtils.allocateMemory(size * ENTRY_SIZE, false);
            this.size = size;
        }

        @Override
        public void close() {
            if (allocated) {
                UnsafeUtils.freeMemory(baseAddress, size * ENTRY_SIZE);
                allocated = false;
            }
        }

        private long getGInverseDegreeAddress(long index) {
            return baseAddress + index * ENTRY_SIZE + GInverseDegreeOffset;
        }

        private double getGInverseDegree(long index) {
            return UNSAFE.getDouble(null, getGInverseDegreeAddress(index));
        }

        private void setGInverseDegree(long index, double value) {
            UNSAFE.putDouble(null, getGInverseDegreeAddress(index), value);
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
     * Copies the caller's rank property into the undirected buffer's rank slots.
     */
    private final class _foreach8 extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        mergedProperty1 mergedProperty1_2;
        DoubleProperty _G_rank;

        UndirectedGmGraph G13;
        GmGraphWithProperties _G13_WithProperties;
        GmVertexTableWithProperties __G13VertexTable;
        GmEdgeTableWithProperties __G13EdgeTable;
        GmVertexTableWithProperties __iter2VertexTable;

        private _foreach8(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return __runtimeConfig;
        }

        private TaskContext getOrigin() {
            return __origin;
        }

          @LoopName("_foreach8")
          @Override public void doSegment(int _iter2_from, int _iter2_to) throws InterruptedException {
            for (int iter2 = _iter2_from; iter2 < _iter2_to; ++iter2) {
                mergedProperty1_2.set_G_rank(iter2, _G_rank.get(iter2));
            }
            Pagerank.checkCancellation(getOrigin());
          }

    }

    /**
     * Fills inverse degrees from the undirected vertex table's outDegree; a degree of 2 stores
     * 0.5, and a degree of 0 gives positive infinity, which is never read as an in-neighbour.
     */
    private final class _foreach9 extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        mergedProperty1 mergedProperty1_2;

        UndirectedGmGraph G13;
        GmGraphWithProperties _G13_WithProperties;
        GmVertexTableWithProperties __G13VertexTable;
        GmEdgeTableWithProperties __G13EdgeTable;
        GmVertexTableWithProperties __iterVertexTable;

        private _foreach9(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return __runtimeConfig;
        }

        private TaskContext getOrigin() {
            return __origin;
        }

          @LoopName("_foreach9")
          @Override public void doSegment(int _iter_from, int _iter_to) throws InterruptedException {
            for (int iter = _iter_from; iter < _iter_to; ++iter) {
                mergedProperty1_2.setGInverseDegree(iter, 1.0 / (int) __G13VertexTable.outDegree(iter));
            }
            Pagerank.checkCancellation(getOrigin());
          }

    }

    /**
     * Sets every rank slot to 1/N for the undirected run.
     */
    private final class _foreach10 extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        double N = 0.0;

        mergedProperty1 mergedProperty1_2;

        UndirectedGmGraph G13;
        GmGraphWithProperties _G13_WithProperties;
        GmVertexTableWithProperties __G13VertexTable;
        GmEdgeTableWithProperties __G13EdgeTable;
        GmVertexTableWithProperties __grp_rankVertexTable;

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

          @LoopName("_foreach10")
          @Override public void doSegment(int _grp_rank_from, int _grp_rank_to) throws InterruptedException {
            for (int grp_rank = _grp_rank_from; grp_rank < _grp_rank_to; ++grp_rank) {
                mergedProperty1_2.set_G_rank(grp_rank, 1.0 / N);
            }
            Pagerank.checkCancellation(getOrigin());
          }

    }

    /**
     * Sums the ranks of vertices whose outDegree is 0, with one atomicAdd per segment.
     */
    private final class _foreach11 extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;


        UndirectedGmGraph G13;
        mergedProperty1 mergedProperty1_2;
        GmAtomicDouble sum_v0 = new GmAtomicDouble(0.0);

        GmGraphWithProperties _G13_WithProperties;
        GmVertexTableWithProperties __G13VertexTable;
        GmEdgeTableWithProperties __G13EdgeTable;
        GmVertexTableWithProperties __vVertexTable;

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

          @LoopName("_foreach11")
          @Override public void doSegment(int _v_from, int _v_to) throws InterruptedException {
              double sum_v0_prv = 0.0;
              sum_v0_prv = 0.0;
            for (int v = _v_from; v < _v_to; ++v) {
                if((int) __G13VertexTable.outDegree(v) == 0) {
                    sum_v0_prv += mergedProperty1_2.get_G_rank(v);
                }

            }
            sum_v0.atomicAdd(sum_v0_prv);
            Pagerank.checkCancellation(getOrigin());
          }

    }

    /**
     * Same next-rank step as _foreach4, over the undirected graph's reverse adjacency: the sum
     * runs over positions [rBegin(v), rBegin(v + 1)) and adds rank(w) * inverseDegree(w).
     */
    private final class _foreach12 extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        double damp;

        mergedProperty1 mergedProperty1_2;

        double N = 0.0;

        double dangling_factor = 0.0;

        UndirectedGmGraph G13;
        DoubleProperty _G_rank_next0;

        GmAtomicDouble diff = new GmAtomicDouble(0.0);

        GmGraphWithProperties _G13_WithProperties;
        GmVertexTableWithProperties __G13VertexTable;
        GmEdgeTableWithProperties __G13EdgeTable;
        GmVertexTableWithProperties __merged1VertexTable;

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

          @LoopName("_foreach12")
          @Override public void doSegment(int _merged1_from, int _merged1_to) throws InterruptedException {
              double diff_prv = 0.0;
              diff_prv = 0.0;
            for (int merged1 = _merged1_from; merged1 < _merged1_to; ++merged1) {
                _G_rank_next0.set(merged1, mergedProperty1_2.get_G_rank(merged1));
            double in_sum = 0.0;
            double sum_w0 = 0.0;
            double val = 0.0;
            sum_w0 = 0.0;
            {
                long bound1 = __G13EdgeTable.rBegin(merged1+1);
                for (long __w_nbrEdge_rev = __G13EdgeTable.rBegin(merged1); __w_nbrEdge_rev < bound1; ++__w_nbrEdge_rev) {
                    long __w_nbrEdge_idx = __G13EdgeTable.eRev2Idx(__w_nbrEdge_rev);
                    GmEdgeTableWithProperties ___w_nbrEdgeEdgeTable = __G13EdgeTable;
                    int w = __G13EdgeTable.rNodeIdx(__w_nbrEdge_rev);{
                      GmVertexTableWithProperties __wVertexTableProperties = ___w_nbrEdgeEdgeTable.getSourceTable();
                      sum_w0 += mergedProperty1_2.get_G_rank(w) * mergedProperty1_2.getGInverseDegree(w);
                    }

                }
            }in_sum = sum_w0;
            // Same update as the directed case: (1 - damp) / N + damp * in_sum + dangling_factor.
            val = (1.0-damp) / N + damp * in_sum + dangling_factor;
            _G_rank_next0.set(merged1, val);
            diff_prv += Math.abs(val - mergedProperty1_2.get_G_rank(merged1));

            }
            diff.atomicAdd(diff_prv);
            Pagerank.checkCancellation(getOrigin());
          }

    }

    /**
     * Copies next ranks into the buffer after the whole pass has finished.
     */
    private final class _foreach14 extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        mergedProperty1 mergedProperty1_2;
        DoubleProperty _G_rank_next0;

        UndirectedGmGraph G13;
        GmGraphWithProperties _G13_WithProperties;
        GmVertexTableWithProperties __G13VertexTable;
        GmEdgeTableWithProperties __G13EdgeTable;
        GmVertexTableWithProperties __tVertexTable;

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
          @Override public void doSegment(int _t_from, int _t_to) throws InterruptedException {
            for (int t = _t_from; t < _t_to; ++t) {
                mergedProperty1_2.set_G_rank(t, _G_rank_next0.get(t));
            }
            Pagerank.checkCancellation(getOrigin());
          }

    }

    /**
     * Writes final ranks back into the caller's rank property.
     */
    private final class _foreach15 extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        mergedProperty1 mergedProperty1_2;
        DoubleProperty _G_rank;

        UndirectedGmGraph G13;
        GmGraphWithProperties _G13_WithProperties;
        GmVertexTableWithProperties __G13VertexTable;
        GmEdgeTableWithProperties __G13EdgeTable;
        GmVertexTableWithProperties __iter3VertexTable;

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

          @LoopName("_foreach15")
          @Override public void doSegment(int _iter3_from, int _iter3_to) throws InterruptedException {
            for (int iter3 = _iter3_from; iter3 < _iter3_to; ++iter3) {
                _G_rank.set(iter3, mergedProperty1_2.get_G_rank(iter3));
            }
            Pagerank.checkCancellation(getOrigin());
          }

    }

    /**
     * Same sequence as pagerankDirected0, on an undirected graph: a second buffer type and loop
     * set, and reserved names ending in different suffixes. The cast throws ClassCastException if
     * the graph is not an UndirectedGmGraph, which cannot happen when called from pagerank.
     */
    @Procedure public void pagerankUndirected0(GmGraphWithProperties _G13_WithProperties, double tol, double damp, int max_iter, boolean norm, @Node String _G_rank_name) throws InterruptedException {

        UndirectedGmGraph G13 = (UndirectedGmGraph) _G13_WithProperties.getGraph();
        GmVertexTableWithProperties __G13VertexTable = _G13_WithProperties.getMainVertexTable();
        GmEdgeTableWithProperties __G13EdgeTable = _G13_WithProperties.getMainEdgeTable();

        // Thrown before the try, so cleanup() is not reached on this path.
        if (!G13.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + G13 + " is not semi-sorted");
        }

        try {
            int cnt;
            double diff;
            DoubleProperty _G_rank = (DoubleProperty) _G13_WithProperties.getVertexPropertyByName(_G_rank_name);

            // One rank entry per vertex is required because every loop indexes the property by
            // vertex index.
            if (_G_rank.size() != G13.numVertices()) {
                throw new IllegalArgumentException(_G_rank + " is not a valid node property for " + G13);
            }

            double N;
            String mergedProperty1_name = "$mergedProperty1$0";
            mergedProperty1 mergedProperty11 = new mergedProperty1(__G13VertexTable.numVertices());
            _G13_WithProperties.addVertexPropertyByName(mergedProperty1_name, mergedProperty11);
            this.addResource(mergedProperty11);
            _foreach8 _foreach81 = new _foreach8(getRuntimeConfig(), getOrigin());
            _foreach81.G13 = G13;
            _foreach81._G13_WithProperties = _G13_WithProperties;
            _foreach81.__G13VertexTable = __G13VertexTable;
            _foreach81.__G13EdgeTable = __G13EdgeTable;
            _foreach81._G_rank = _G_rank;
            _foreach81.mergedProperty1_2 = mergedProperty11;
            _foreach81.from = 0;
            _foreach81.to = __G13VertexTable.numVertices();
            Parallel.foreach(_foreach81);
            _foreach9 _foreach91 = new _foreach9(getRuntimeConfig(), getOrigin());
            _foreach91.G13 = G13;
            _foreach91._G13_WithProperties = _G13_WithProperties;
            _foreach91.__G13VertexTable = __G13VertexTable;
            _foreach91.__G13EdgeTable = __G13EdgeTable;
            _foreach91.mergedProperty1_2 = mergedProperty11;
            _foreach91.from = 0;
            _foreach91.to = __G13VertexTable.numVertices();
            Parallel.foreach(_foreach91);
            diff = 0;
            cnt = 0;
            N = 0;
            N = (double) __G13VertexTable.numVertices();
            cnt = 0;
            // The copied-in ranks are replaced here by 1/N.
            _foreach10 _foreach101 = new _foreach10(getRuntimeConfig(), getOrigin());
            _foreach101.G13 = G13;
            _foreach101._G13_WithProperties = _G13_WithProperties;
            _foreach101.__G13VertexTable = __G13VertexTable;
            _foreach101.__G13EdgeTable = __G13EdgeTable;
            _foreach101.N = N;
            _foreach101.mergedProperty1_2 = mergedProperty11;
            _foreach101.from = 0;
            _foreach101.to = __G13VertexTable.numVertices();
            Parallel.foreach(_foreach101);
        String _G_rank_next0_name = "$_G_rank_next0$1";
        DoubleProperty _G_rank_next0 = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(__G13VertexTable.numVertices()));
        _G13_WithProperties.addVertexPropertyByName(_G_rank_next0_name, _G_rank_next0);
        this.addResource(_G_rank_next0);
            _foreach11 _foreach111 = new _foreach11(getRuntimeConfig(), getOrigin());
            _foreach12 _foreach121 = new _foreach12(getRuntimeConfig(), getOrigin());
            _foreach14 _foreach141 = new _foreach14(getRuntimeConfig(), getOrigin());
            // At least one pass always runs; the loop ends once diff is at most tol or cnt reaches
            // max_iter.
            do {
                double dangling_factor;
                cnt++;
                dangling_factor = 0.0;

                if (norm) {
                    double sum_v0;
                    sum_v0 = 0;

                    _foreach111.sum_v0.set(sum_v0);
                    _foreach111.mergedProperty1_2 = mergedProperty11;
                    _foreach111.G13 = G13;
                    _foreach111._G13_WithProperties = _G13_WithProperties;
                    _foreach111.__G13VertexTable = __G13VertexTable;
                    _foreach111.__G13EdgeTable = __G13EdgeTable;
                    _foreach111.from = 0;
                    _foreach111.to = __G13VertexTable.numVertices();
                    Parallel.foreach(_foreach111);
                    sum_v0 = _foreach111.sum_v0.get();
                    // Dangling rank spread evenly over all N vertices, scaled by damp.
                    dangling_factor = (damp / N) * sum_v0;
                }

                diff = 0;

                _foreach121.diff.set(diff);
                _foreach121.mergedProperty1_2 = mergedProperty11;
                _foreach121._G_rank_next0 = _G_rank_next0;
                _foreach121.G13 = G13;
                _foreach121._G13_WithProperties = _G13_WithProperties;
                _foreach121.__G13VertexTable = __G13VertexTable;
                _foreach121.__G13EdgeTable = __G13EdgeTable;
                _foreach121.dangling_factor = dangling_factor;
                _foreach121.N = N;
                _foreach121.damp = damp;
                _foreach121.from = 0;
                _foreach121.to = __G13VertexTable.numVertices();
                Parallel.foreach(_foreach121);
                diff = _foreach121.diff.get();

                _foreach141.G13 = G13;
                _foreach141._G13_WithProperties = _G13_WithProperties;
                _foreach141.__G13VertexTable = __G13VertexTable;
                _foreach141.__G13EdgeTable = __G13EdgeTable;
                _foreach141._G_rank_next0 = _G_rank_next0;
                _foreach141.mergedProperty1_2 = mergedProperty11;
                _foreach141.from = 0;
                _foreach141.to = __G13VertexTable.numVertices();
                // Runs only after every segment of the next-rank pass has finished, so that pass
                // never reads a new rank.
                Parallel.foreach(_foreach141);

                checkCancellation(getOrigin());
            } while (diff > tol && cnt < max_iter);
            _foreach15 _foreach151 = new _foreach15(getRuntimeConfig(), getOrigin());
            _foreach151.G13 = G13;
            _foreach151._G13_WithProperties = _G13_WithProperties;
            _foreach151.__G13VertexTable = __G13VertexTable;
            _foreach151.__G13EdgeTable = __G13EdgeTable;
            _foreach151.mergedProperty1_2 = mergedProperty11;
            _foreach151._G_rank = _G_rank;
            _foreach151.from = 0;
            _foreach151.to = __G13VertexTable.numVertices();
            // Final copy from the buffer into the caller's property.
            Parallel.foreach(_foreach151);
        } finally {
            cleanup();
        }
    }

    /**
     * Multi-table variant: fills the GInverseDegree property of one vertex table at a time, looked
     * up by name on that table, with 1.0 / out-degree per local vertex index.
     */
    private final class _foreach16 extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        String GInverseDegree_name;

        GmGraph G14;
        GmGraphWithProperties _G14_WithProperties;
        GmVertexTableWithProperties __iterVertexTable;
        GmSetProperty<String> __iterLabels;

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

          @LoopName("_foreach16")
          @Override public void doSegment(int _iter_from, int _iter_to) throws InterruptedException {
              DoubleProperty __iter_GInverseDegree = (DoubleProperty) __iterVertexTable.getPropertyByName(GInverseDegree_name);
            for (int iter = _iter_from; iter < _iter_to; ++iter) {
                ((DoubleProperty)__iterVertexTable.getPropertyByName(GInverseDegree_name)).set(iter, 1.0 / (int) __iterVertexTable.outDegree(iter));
            }
            Pagerank.checkCancellation(getOrigin());
          }

    }

    /**
     * Sets the rank property of one vertex table to 1/N, where N is the vertex count of the whole
     * graph, so ranks are uniform across all tables.
     */
    private final class _foreach17 extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        String _G_rank_name;

        double N = 0.0;

        GmGraph G14;
        GmGraphWithProperties _G14_WithProperties;
        GmVertexTableWithProperties __grp_rankVertexTable;
        GmSetProperty<String> __grp_rankLabels;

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
          @Override public void doSegment(int _grp_rank_from, int _grp_rank_to) throws InterruptedException {
              DoubleProperty __grp_rank__G_rank = (DoubleProperty) __grp_rankVertexTable.getPropertyByName(_G_rank_name);
            for (int grp_rank = _grp_rank_from; grp_rank < _grp_rank_to; ++grp_rank) {
                __grp_rank__G_rank.set(grp_rank, 1.0 / N);
            }
            Pagerank.checkCancellation(getOrigin());
          }

    }

    /**
     * Sums ranks of dangling vertices in one vertex table into the shared sum_v0 accumulator.
     */
    private final class _foreach18 extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;


        GmGraph G14;
        String _G_rank_name;
        GmAtomicDouble sum_v0 = new GmAtomicDouble(0.0);

        GmGraphWithProperties _G14_WithProperties;
        GmVertexTableWithProperties __vVertexTable;
        GmSetProperty<String> __vLabels;

        private _foreach18(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return __runtimeConfig;
        }

        private TaskContext getOrigin() {
            return __origin;
        }

          @LoopName("_foreach18")
          @Override public void doSegment(int _v_from, int _v_to) throws InterruptedException {
              DoubleProperty __v__G_rank = (DoubleProperty) __vVertexTable.getPropertyByName(_G_rank_name);
              double sum_v0_prv = 0.0;
              sum_v0_prv = 0.0;
            for (int v = _v_from; v < _v_to; ++v) {
                if((int) __vVertexTable.outDegree(v) == 0) {
                    sum_v0_prv += __v__G_rank.get(v);
                }

            }
            sum_v0.atomicAdd(sum_v0_prv);
            Pagerank.checkCancellation(getOrigin());
          }

    }

    /**
     * Multi-table next-rank step for one destination vertex table. For each vertex it walks every
     * edge table whose destination is this table and adds rank(w) * inverseDegree(w) over
     * in-neighbours w in that edge table's source table. The result goes into the scratch property
     * and the absolute change into diff.
     */
    private final class _foreach19 extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        double damp;

        double N = 0.0;

        double dangling_factor = 0.0;

        String GInverseDegree_name;

        GmGraph G14;
        String _G_rank_next0_name;
        String _G_rank_name;

        GmAtomicDouble diff = new GmAtomicDouble(0.0);

        GmGraphWithProperties _G14_WithProperties;
        GmVertexTableWithProperties __merged2VertexTable;
        GmSetProperty<String> __merged2Labels;

        private _foreach19(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return __runtimeConfig;
        }

        private TaskContext getOrigin() {
            return __origin;
        }

          @LoopName("_foreach19")
          @Override public void doSegment(int _merged2_from, int _merged2_to) throws InterruptedException {
              // Properties are resolved by name once per segment on the destination table; the
              // same names exist on every table because the procedure adds them to each one.
              DoubleProperty __merged2__G_rank = (DoubleProperty) __merged2VertexTable.getPropertyByName(_G_rank_name);
              DoubleProperty __merged2__G_rank_next0 = (DoubleProperty) __merged2VertexTable.getPropertyByName(_G_rank_next0_name);
              DoubleProperty __merged2_GInverseDegree = (DoubleProperty) __merged2VertexTable.getPropertyByName(GInverseDegree_name);
              double diff_prv = 0.0;
              diff_prv = 0.0;
            for (int merged2 = _merged2_from; merged2 < _merged2_to; ++merged2) {
                __merged2__G_rank_next0.set(merged2, __merged2__G_rank.get(merged2));
            double in_sum = 0.0;
            double sum_w0 = 0.0;
            double val = 0.0;
            sum_w0 = 0.0;
            // A vertex can have in-edges from several edge tables, each possibly from a different
            // source table; contributions from all of them add into one sum_w0.
            for(GmEdgeTableWithProperties ___w_nbrEdgeEdgeTable : __merged2VertexTable.getEdgeTablesWhereDestination()) {
              // Reverse begin offsets of this edge table, indexed by the destination's local
              // index; positions [get(v), get(v + 1)) hold v's in-edges from this edge table.
              LongArray wBegin0 = ___w_nbrEdgeEdgeTable.getRBegin();
              GmVertexTableWithProperties __wVertexTableProperties = ___w_nbrEdgeEdgeTable.getSourceTable();
              GmSetProperty<String> __w_labels = __wVertexTableProperties.getVertexLabels();
              GmVertexTableWithProperties __wVertexTableProperties0 = ___w_nbrEdgeEdgeTable.getSourceTable();
              // Rank and inverse degree are taken from the source table, because w is a local
              // index into that table rather than into the destination table.
              DoubleProperty __w_GInverseDegree = (DoubleProperty) __wVertexTableProperties.getPropertyByName(GInverseDegree_name);
              DoubleProperty __w__G_rank = (DoubleProperty) __wVertexTableProperties.getPropertyByName(_G_rank_name);
                {
                    long bound0 = wBegin0.get(merged2+1);
                    for (long __w_nbrEdge_rev = wBegin0.get(merged2); __w_nbrEdge_rev < bound0; ++__w_nbrEdge_rev) {
                        long __w_nbrEdge_idx = ___w_nbrEdgeEdgeTable.eRev2Idx(__w_nbrEdge_rev);
                        int w = ___w_nbrEdgeEdgeTable.rNodeIdx(__w_nbrEdge_rev);{
                          sum_w0 += __w__G_rank.get(w) * __w_GInverseDegree.get(w);
                        }

                    }
                }
            }in_sum = sum_w0;
            val = (1.0-damp) / N + damp * in_sum + dangling_factor;
            __merged2__G_rank_next0.set(merged2, val);
            diff_prv += Math.abs(val - __merged2__G_rank.get(merged2));

            }
            diff.atomicAdd(diff_prv);
            Pagerank.checkCancellation(getOrigin());
          }

    }

    /**
     * Copies one table's scratch next ranks directly into that table's caller-named rank property,
     * which serves as the working rank store in the multi-table path.
     */
    private final class _foreach21 extends ThreadPool.ForEachInt {

        private final RuntimeConfig __runtimeConfig;

        private final TaskContext __origin;

        String _G_rank_name;
        String _G_rank_next0_name;

        GmGraph G14;
        GmGraphWithProperties _G14_WithProperties;
        GmVertexTableWithProperties __tVertexTable;
        GmSetProperty<String> __tLabels;

        private _foreach21(RuntimeConfig __runtimeConfig, TaskContext __origin) {
            this.__runtimeConfig = __runtimeConfig;
            this.__origin = __origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return __runtimeConfig;
        }

        private TaskContext getOrigin() {
            return __origin;
        }

          @LoopName("_foreach21")
          @Override public void doSegment(int _t_from, int _t_to) throws InterruptedException {
              DoubleProperty __t__G_rank_next0 = (DoubleProperty) __tVertexTable.getPropertyByName(_G_rank_next0_name);
              DoubleProperty __t__G_rank = (DoubleProperty) __tVertexTable.getPropertyByName(_G_rank_name);
            for (int t = _t_from; t < _t_to; ++t) {
                __t__G_rank.set(t, __t__G_rank_next0.get(t));
            }
            Pagerank.checkCancellation(getOrigin());
          }

    }

    /**
     * Multi-table PageRank with no off-heap buffer: inverse degrees, scratch next ranks and the
     * caller's rank property are separate named properties on every vertex table, and each loop
     * object runs once per table. Ranks are updated in place in the caller's property, so no final
     * copy-out is needed.
     */
    @Procedure public void pagerankHeterogeneous0(GmGraphWithProperties _G14_WithProperties, double tol, double damp, int max_iter, boolean norm, @Node String _G_rank_name) throws InterruptedException {

        GmGraph G14 = _G14_WithProperties.getGraph();

        // Thrown before the try, so cleanup() is skipped here; there is no rank size check in this
        // path.
        if (!G14.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + G14 + " is not semi-sorted");
        }

        try {
            int cnt;
            double diff;

            double N;
            String GInverseDegree_name = "$GInverseDegree$0";
            // Adds an inverse-degree property of matching length to every vertex table under one
            // shared reserved name, so loops can find it on any source or destination table.
            for(GmVertexTableWithProperties table1Properties : _G14_WithProperties.getVertexTables()) {
                DoubleProperty partialGInverseDegree = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(table1Properties.numVertices()));
                table1Properties.addPropertyByName(GInverseDegree_name, partialGInverseDegree);
                this.addResource(partialGInverseDegree);
            }
            _foreach16 _foreach161 = new _foreach16(getRuntimeConfig(), getOrigin());
            // One Parallel.foreach run per vertex table, reusing one loop object and resetting its
            // range to that table's vertex count.
            for (GmVertexTableWithProperties __iterVertexTable : _G14_WithProperties.getVertexTables()) {
                GmSetProperty<String> __iterLabels = __iterVertexTable.getVertexLabels();
                _foreach161.__iterVertexTable = __iterVertexTable;
                _foreach161.__iterLabels = __iterLabels;
                _foreach161.from = 0;
                _foreach161.to = __iterVertexTable.numVertices();
                _foreach161.G14 = G14;
                _foreach161._G14_WithProperties = _G14_WithProperties;
                _foreach161.GInverseDegree_name = GInverseDegree_name;
                Parallel.foreach(_foreach161);
            }
            diff = 0;
            cnt = 0;
            N = 0;
            // N counts vertices over the whole graph. With tables of 10, 20 and 70 vertices, N =
            // 100 and every vertex starts at 0.01.
            N = (double) G14.numVertices();
            cnt = 0;
            _foreach17 _foreach171 = new _foreach17(getRuntimeConfig(), getOrigin());
            for (GmVertexTableWithProperties __grp_rankVertexTable : _G14_WithProperties.getVertexTables()) {
                GmSetProperty<String> __grp_rankLabels = __grp_rankVertexTable.getVertexLabels();
                _foreach171.__grp_rankVertexTable = __grp_rankVertexTable;
                _foreach171.__grp_rankLabels = __grp_rankLabels;
                _foreach171.from = 0;
                _foreach171.to = __grp_rankVertexTable.numVertices();
                _foreach171.G14 = G14;
                _foreach171._G14_WithProperties = _G14_WithProperties;
                _foreach171.N = N;
                _foreach171._G_rank_name = _G_rank_name;
                Parallel.foreach(_foreach171);
            }
        String _G_rank_next0_name = "$_G_rank_next0$0";
        // Adds one scratch next-rank property per vertex table under a shared reserved name.
        for(GmVertexTableWithProperties table0Properties : _G14_WithProperties.getVertexTables()) {
            DoubleProperty partial_G_rank_next0 = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(table0Properties.numVertices()));
            table0Properties.addPropertyByName(_G_rank_next0_name, partial_G_rank_next0);
            this.addResource(partial_G_rank_next0);
        }
            _foreach18 _foreach181 = new _foreach18(getRuntimeConfig(), getOrigin());
            _foreach19 _foreach191 = new _foreach19(getRuntimeConfig(), getOrigin());
            _foreach21 _foreach211 = new _foreach21(getRuntimeConfig(), getOrigin());
            // At least one pass always runs; it stops once diff is at most tol or cnt reaches
            // max_iter.
            do {
                double dangling_factor;
                cnt++;
                dangling_factor = 0.0;

                if (norm) {
                    double sum_v0;
                    sum_v0 = 0;

                    // Each table's run starts the accumulator at the running total and reads it
                    // back afterwards, so after the last table sum_v0 holds the dangling rank of
                    // the whole graph. With two tables holding 0.1 and 0.05, sum_v0 ends at 0.15.
                    for (GmVertexTableWithProperties __vVertexTable : _G14_WithProperties.getVertexTables()) {
                        GmSetProperty<String> __vLabels = __vVertexTable.getVertexLabels();
                        _foreach181.__vVertexTable = __vVertexTable;
                        _foreach181.__vLabels = __vLabels;
                        _foreach181.from = 0;
                        _foreach181.to = __vVertexTable.numVertices();
                        _foreach181.sum_v0.set(sum_v0);
                        _foreach181._G_rank_name = _G_rank_name;
                        _foreach181.G14 = G14;
                        _foreach181._G14_WithProperties = _G14_WithProperties;
                        Parallel.foreach(_foreach181);
                        sum_v0 = _foreach181.sum_v0.get();
                    }
                    dangling_factor = (damp / N) * sum_v0;
                }

                diff = 0;

                // diff is chained the same way, seeding each table's run with the total so far, so
                // the stopping test sees the change summed over all tables.
                for (GmVertexTableWithProperties __merged2VertexTable : _G14_WithProperties.getVertexTables()) {
                    GmSetProperty<String> __merged2Labels = __merged2VertexTable.getVertexLabels();
                    _foreach191.__merged2VertexTable = __merged2VertexTable;
                    _foreach191.__merged2Labels = __merged2Labels;
                    _foreach191.from = 0;
                    _foreach191.to = __merged2VertexTable.numVertices();
                    _foreach191.diff.set(diff);
                    _foreach191._G_rank_name = _G_rank_name;
                    _foreach191._G_rank_next0_name = _G_rank_next0_name;
                    _foreach191.G14 = G14;
                    _foreach191._G14_WithProperties = _G14_WithProperties;
                    _foreach191.GInverseDegree_name = GInverseDegree_name;
                    _foreach191.dangling_factor = dangling_factor;
                    _foreach191.N = N;
                    _foreach191.damp = damp;
                    Parallel.foreach(_foreach191);
                    diff = _foreach191.diff.get();
                }

                // Copy-back starts only after next ranks exist for every table. Tables read their
                // in-neighbours' ranks from other tables, so replacing one table's ranks earlier
                // would feed new values into the remaining tables' sums.
                for (GmVertexTableWithProperties __tVertexTable : _G14_WithProperties.getVertexTables()) {
                    GmSetProperty<String> __tLabels = __tVertexTable.getVertexLabels();
                    _foreach211.__tVertexTable = __tVertexTable;
                    _foreach211.__tLabels = __tLabels;
                    _foreach211.from = 0;
                    _foreach211.to = __tVertexTable.numVertices();
                    _foreach211.G14 = G14;
                    _foreach211._G14_WithProperties = _G14_WithProperties;
                    _foreach211._G_rank_next0_name = _G_rank_next0_name;
                    _foreach211._G_rank_name = _G_rank_name;
                    Parallel.foreach(_foreach211);
                }

                checkCancellation(getOrigin());
            } while (diff > tol && cnt < max_iter);
        } finally {
            // Runs after the iteration or any exception inside the try; the ranks are already in
            // the caller's property at this point.
            cleanup();
        }
    }

    /**
     * Reports which arguments each of the four procedures writes: for each, index 5, the rank
     * property name, is the output, and indices 0 to 4 are inputs. Any other index, or an unknown
     * procedure name, throws IllegalArgumentException; a null name throws NullPointerException
     * before the switch, which would fail on null anyway.
     */
    public boolean isOutArg(String procedureName, int argIndex) {
        if (procedureName == null) {
            throw new NullPointerException("procedureName must not be null");
        }
        switch (procedureName) {
            case "pagerank":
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
                        return true;
                    default:
                        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
                }
            case "pagerankDirected0":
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
                        return true;
                    default:
                        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
                }
            case "pagerankUndirected0":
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
                        return true;
                    default:
                        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
                }
            case "pagerankHeterogeneous0":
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
                        return true;
                    default:
                        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
                }
            default:
                throw new IllegalArgumentException("unknown procedure name: " + procedureName);
        }
    }

}
