/*
 * Computes personalized SALSA-style scores for a graph whose vertices a boolean property splits
 * into a left side and a right side, seeded by a set of source vertices, and writes the scores
 * into a named double vertex property. The public entry picks a directed, undirected or
 * heterogeneous procedure from the graph's kind. The directed and undirected procedures run the
 * same fixed sequence of parallel passes, each an inner loop class whose fields the procedure
 * fills in before handing it to Parallel.foreach. Those passes share one off-heap array per run
 * that stores a degree and a rank side by side for every vertex, plus temporary start-flag and
 * next-rank vertex properties. The sequence is: copy ranks in, compute degrees and counts, seed
 * ranks, alternate a compute pass and a copy pass until the change is small or the iteration cap
 * is hit, normalise each side, then copy ranks out.
 */
package oracle.pgx.algorithms;

import oracle.pgx.common.util.MemoryResource;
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
import oracle.pgx.runtime.collection.set.VertexSet;
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.scalar.GmAtomicDouble;
import oracle.pgx.runtime.scalar.GmAtomicInteger;
import oracle.pgx.runtime.util.UnsafeUtils;

/**
 * Holds the three graph-kind procedures together with the loop bodies they drive; isOutArg reports
 * that only the last argument, the rank property, is written.
 */
public final class Personalized_salsa_from_set extends App
{
	/**
	 * Builds an instance with no originating task by passing null to the context constructor.
	 */
	public Personalized_salsa_from_set() {
		this(null);
	}

	/**
	 * Hands the originating task context to App; every loop body is given the same context through
	 * getOrigin() and checks it for cancellation.
	 */
	public Personalized_salsa_from_set(TaskContext origin) {
		super(origin);
	}

	/**
	 * Dispatches on the graph kind and forwards all arguments unchanged. The undirected test comes
	 * first, so an undirected graph takes the undirected path even if it is also multitable; a
	 * directed multitable graph reaches the heterogeneous procedure, which always throws; every
	 * other graph runs the directed procedure.
	 */
	@ProxyProcedure
	public void personalized_salsa_from_set(final GmGraphWithProperties _G_WithProperties, final VertexSet source, final @Node String _G_is_left_name, final double damp, final double tol, final int max_iter, final @Node String _G_rank_name) throws InterruptedException
	{
		if (_G_WithProperties.getGraph() instanceof UndirectedGmGraph) {
			personalized_salsa_from_setUndirected0(_G_WithProperties, source, _G_is_left_name, damp, tol, max_iter, _G_rank_name);
		} else if (_G_WithProperties.getGraph().isMultitable()) {
			// The heterogeneous variant validates the graph and then throws
			// UnsupportedOperationException, so no ranks are written on this path.
			personalized_salsa_from_setHeterogeneous0(_G_WithProperties, source, _G_is_left_name, damp, tol, max_iter, _G_rank_name);
		} else {
			personalized_salsa_from_setDirected0(_G_WithProperties, source, _G_is_left_name, damp, tol, max_iter, _G_rank_name);
		}
	}

	/**
	 * Off-heap per-vertex record array used by the directed procedure: each entry holds a degree
	 * double followed by a rank double, so both values for one vertex sit next to each other in
	 * memory. The accessors do no bounds checks, so every index must lie in [0, size) and the
	 * block must not be used after close.
	 */
	private static final class mergedProperty4 extends App.AbstractMergedProperty implements MemoryResource
	{

		private static final sun.misc.Unsafe UNSAFE = UnsafeUtils.getUnsafe();
		/**
		 * Bytes per vertex entry: two doubles, since the trailing byte term is multiplied by zero
		 * and adds nothing. With 8-byte doubles an entry is 16 bytes.
		 */
		private static final long ENTRY_SIZE = UnsafeUtils.SIZE_OF_Double + 
			(UnsafeUtils.SIZE_OF_Double + 0 *
			UnsafeUtils.SIZE_OF_Byte);
		/**
		 * The degree occupies the start of each entry.
		 */
		private static final long _G_degOffset = 0;
		/**
		 * The rank follows the degree, one double further into the entry.
		 */
		private static final long _G_rankOffset = 0 + UnsafeUtils.SIZE_OF_Double;

		private final long baseAddress;
		private final long size;

		/**
		 * Cleared by close so that calling close again does not free the same block a second time.
		 */
		private boolean allocated = true;

		/**
		 * Reserves size * ENTRY_SIZE bytes; the procedure passes the vertex count, giving one
		 * entry per vertex index.
		 */
		private mergedProperty4(final long size)
		{
			this.baseAddress = UnsafeUtils.allocateMemory(size * ENTRY_SIZE, false);
			this.size = size;
		}

		/**
		 * Frees the block once; after that the stored base address must not be read or written.
		 */
		@Override
		public void close()
		{
			if (this.allocated) {
				UnsafeUtils.freeMemory(this.baseAddress, this.size * ENTRY_SIZE);
				this.allocated = false;
			}
		}

		/**
		 * Address of a vertex's degree slot: entry start plus the degree offset. Example with
		 * 16-byte entries: index 3 gives baseAddress + 48, while its rank slot is at baseAddress +
		 * 56.
		 */
		private long get_G_degAddress(final long index)
		{
			return baseAddress + index * ENTRY_SIZE + _G_degOffset;
		}

		/**
		 * Reads the raw double at the absolute address, since Unsafe treats a null base object as
		 * meaning the offset is an address.
		 */
		private double get_G_deg(final long index)
		{
			return UNSAFE.getDouble(null, get_G_degAddress(index));
		}

		/**
		 * Plain, non-volatile write; the procedure keeps writers and readers of a slot in separate
		 * Parallel.foreach passes, except where a pass touches only its own vertex's slot.
		 */
		private void set_G_deg(final long index, final double value)
		{
			UNSAFE.putDouble(null, get_G_degAddress(index), value);
		}

		/**
		 * Same entry start as the degree address, shifted by the rank offset.
		 */
		private long get_G_rankAddress(final long index)
		{
			return baseAddress + index * ENTRY_SIZE + _G_rankOffset;
		}

		/**
		 * Reads the rank the iteration uses as the current value; the compute pass only reads this
		 * slot and never writes it.
		 */
		private double get_G_rank(final long index)
		{
			return UNSAFE.getDouble(null, get_G_rankAddress(index));
		}

		/**
		 * Writes a rank; called by the copy-in, seeding, publish and normalisation passes.
		 */
		private void set_G_rank(final long index, final double value)
		{
			UNSAFE.putDouble(null, get_G_rankAddress(index), value);
		}

	}

	/**
	 * Copies the caller's rank property into the merged rank slot for every vertex index in [from,
	 * to). Running it first guarantees that every rank slot holds a defined value before any later
	 * pass reads one.
	 */
	private final class _foreach33 extends oracle.pgx.runtime.ThreadPool.ForEachInt
	{
		/**
		 * Run configuration and originating task, fixed at construction; the origin is the task
		 * that checkCancellation consults.
		 */
		private final oracle.pgx.config.RuntimeConfig __runtimeConfig;
		private final TaskContext __origin;

		/**
		 * Assigned by the procedure before the pass starts; this pass reads _G_rank and writes the
		 * merged array.
		 */
		mergedProperty4 mergedProperty4_2;
		DoubleProperty _G_rank;

		GmGraph G3;
		GmGraphWithProperties _G3_WithProperties;
		GmVertexTableWithProperties __G3VertexTable;
		GmEdgeTableWithProperties __G3EdgeTable;
		GmVertexTableWithProperties __iter8VertexTable;

		private _foreach33(final oracle.pgx.config.RuntimeConfig __runtimeConfig, final TaskContext __origin)
		{
			this.__runtimeConfig = __runtimeConfig;
			this.__origin = __origin;
		}

		private oracle.pgx.config.RuntimeConfig getRuntimeConfig()
		{
			return this.__runtimeConfig;
		}

		private TaskContext getOrigin()
		{
			return this.__origin;
		}

		@oracle.pgx.runtime.parallel.LoopName(value = "_foreach33") 
		@Override
		public void doSegment(int _iter8_from, int _iter8_to) throws InterruptedException
		{

			// Each index is handled by exactly one segment, so the writes never collide.
			for (int iter8 = _iter8_from; (iter8 < _iter8_to); ++iter8) {
				mergedProperty4_2.set_G_rank(iter8, _G_rank.get(iter8));
			}
			// Cancellation is checked once per segment, after its whole range is copied, so a
			// cancel request takes effect between segments rather than mid-range.
			checkCancellation(getOrigin());
		}
	}

	/**
	 * Copies the merged ranks back into the caller's rank property. Used only on the early exit
	 * for an empty source set or an empty graph; since nothing touched the merged ranks after the
	 * copy-in, the property ends with the values it came in with.
	 */
	private final class _foreach34 extends oracle.pgx.runtime.ThreadPool.ForEachInt
	{
		private final oracle.pgx.config.RuntimeConfig __runtimeConfig;
		private final TaskContext __origin;

		DoubleProperty _G_rank;
		mergedProperty4 mergedProperty4_2;

		GmGraph G3;
		GmGraphWithProperties _G3_WithProperties;
		GmVertexTableWithProperties __G3VertexTable;
		GmEdgeTableWithProperties __G3EdgeTable;
		GmVertexTableWithProperties __iter9VertexTable;

		private _foreach34(final oracle.pgx.config.RuntimeConfig __runtimeConfig, final TaskContext __origin)
		{
			this.__runtimeConfig = __runtimeConfig;
			this.__origin = __origin;
		}

		private oracle.pgx.config.RuntimeConfig getRuntimeConfig()
		{
			return this.__runtimeConfig;
		}

		private TaskContext getOrigin()
		{
			return this.__origin;
		}

		@oracle.pgx.runtime.parallel.LoopName(value = "_foreach34") 
		@Override
		public void doSegment(int _iter9_from, int _iter9_to) throws InterruptedException
		{

			// Reads from the off-heap array and writes the caller's property, the reverse
			// direction of the copy-in pass.
			for (int iter9 = _iter9_from; (iter9 < _iter9_to); ++iter9) {
				_G_rank.set(iter9, mergedProperty4_2.get_G_rank(iter9));
			}
			checkCancellation(getOrigin());
		}
	}

	/**
	 * Fills the degree slot and counts left vertices. A left vertex stores its out-degree and any
	 * other vertex its in-degree, converted to double so that later divisions are floating point.
	 * Example: a vertex with 3 out-edges and 1 in-edge stores 3.0 if marked left and 1.0
	 * otherwise.
	 */
	private final class _foreach35 extends oracle.pgx.runtime.ThreadPool.ForEachInt
	{
		private final oracle.pgx.config.RuntimeConfig __runtimeConfig;
		private final TaskContext __origin;

		BooleanProperty _G_is_left;
		/**
		 * Shared total of left vertices; the procedure seeds it with 0 and reads it back as
		 * num_hubs once the pass ends.
		 */
		GmAtomicInteger cnt_n0 = new GmAtomicInteger(0);
		mergedProperty4 mergedProperty4_2;

		GmGraph G3;
		GmGraphWithProperties _G3_WithProperties;
		GmVertexTableWithProperties __G3VertexTable;
		GmEdgeTableWithProperties __G3EdgeTable;
		GmVertexTableWithProperties __merged10VertexTable;

		private _foreach35(final oracle.pgx.config.RuntimeConfig __runtimeConfig, final TaskContext __origin)
		{
			this.__runtimeConfig = __runtimeConfig;
			this.__origin = __origin;
		}

		private oracle.pgx.config.RuntimeConfig getRuntimeConfig()
		{
			return this.__runtimeConfig;
		}

		private TaskContext getOrigin()
		{
			return this.__origin;
		}

		@oracle.pgx.runtime.parallel.LoopName(value = "_foreach35") 
		@Override
		public void doSegment(int _merged10_from, int _merged10_to) throws InterruptedException
		{
			// Each segment counts into a local and adds to the shared atomic once at the end, so
			// there is one atomic update per segment rather than one per vertex.
			int cnt_n0_prv = 0;
			cnt_n0_prv = 0;
			for (int merged10 = _merged10_from; (merged10 < _merged10_to); ++merged10) {
				// The flag is read as a Boolean and unboxed to choose the degree kind; the same
				// flag decides both the stored degree and whether the vertex is counted.
				mergedProperty4_2.set_G_deg(merged10, ((Boolean)_G_is_left.get(merged10)) ? (double)(int)__G3VertexTable.outDegree(merged10) : (double)(int)__G3VertexTable.inDegree(merged10));
				if (_G_is_left.get(merged10)) {
					++cnt_n0_prv;
				}
			}
			// Merges this segment's count; the procedure reads the total only after
			// Parallel.foreach has returned.
			cnt_n0.atomicAdd(cnt_n0_prv);
			checkCancellation(getOrigin());
		}
	}

	/**
	 * Splits the source set by side: cnt_n1 counts sources marked left and cnt_n3 all other
	 * sources. Unlike the range passes, it iterates the elements of the VertexSet passed to the
	 * constructor.
	 */
	private final class _foreach36 extends oracle.pgx.runtime.ThreadPool.ForEachIntElement
	{
		private final oracle.pgx.config.RuntimeConfig __runtimeConfig;
		private final TaskContext __origin;

		BooleanProperty _G_is_left;
		/**
		 * Shared counters seeded by the procedure and read back after the pass as s_aut and s_hub.
		 */
		GmAtomicInteger cnt_n3 = new GmAtomicInteger(0);
		GmAtomicInteger cnt_n1 = new GmAtomicInteger(0);
		VertexSet source;

		GmGraph G3;
		GmGraphWithProperties _G3_WithProperties;
		GmVertexTableWithProperties __G3VertexTable;
		GmEdgeTableWithProperties __G3EdgeTable;

		private _foreach36(final VertexSet __collection, final oracle.pgx.config.RuntimeConfig __runtimeConfig, final TaskContext __origin)
		{
			super(__collection);
			this.__runtimeConfig = __runtimeConfig;
			this.__origin = __origin;
		}

		@Override
		public void processElement(int merged11) throws InterruptedException
		{
			// The locals hold at most 1 per element, so each element costs two atomic adds.
			int cnt_n3_prv = 0;
			cnt_n3_prv = 0;
			int cnt_n1_prv = 0;
			cnt_n1_prv = 0;
			final GmVertexTableWithProperties __merged11VertexTable = __G3VertexTable;
			// The two tests are complementary, so every visited source adds 1 to exactly one
			// counter and cnt_n1 + cnt_n3 equals the number of elements visited.
			if (_G_is_left.get(merged11)) {
				++cnt_n1_prv;
			}
			if (!_G_is_left.get(merged11)) {
				++cnt_n3_prv;
			}
			cnt_n3.atomicAdd(cnt_n3_prv);
			cnt_n1.atomicAdd(cnt_n1_prv);
			checkCancellation(getOrigin());
		}
	}

	/**
	 * Clears the start flag of every vertex. It runs before the seeding pass, which then sets the
	 * flag for source members only, so after both passes the flag is true exactly for sources.
	 */
	private final class _foreach37 extends oracle.pgx.runtime.ThreadPool.ForEachInt
	{
		private final oracle.pgx.config.RuntimeConfig __runtimeConfig;
		private final TaskContext __origin;

		BooleanProperty _G_is_start;

		GmGraph G3;
		GmGraphWithProperties _G3_WithProperties;
		GmVertexTableWithProperties __G3VertexTable;
		GmEdgeTableWithProperties __G3EdgeTable;
		GmVertexTableWithProperties __grp_is_startVertexTable;

		private _foreach37(final oracle.pgx.config.RuntimeConfig __runtimeConfig, final TaskContext __origin)
		{
			this.__runtimeConfig = __runtimeConfig;
			this.__origin = __origin;
		}

		private oracle.pgx.config.RuntimeConfig getRuntimeConfig()
		{
			return this.__runtimeConfig;
		}

		private TaskContext getOrigin()
		{
			return this.__origin;
		}

		@oracle.pgx.runtime.parallel.LoopName(value = "_foreach37") 
		@Override
		public void doSegment(int _grp_is_start_from, int _grp_is_start_to) throws InterruptedException
		{

			for (int grp_is_start = _grp_is_start_from; (grp_is_start < _grp_is_start_to); ++grp_is_start) {
				// Each vertex writes only its own flag, so the segments need no coordination.
				_G_is_start.set(grp_is_start, false);
			}
			checkCancellation(getOrigin());
		}
	}

	/**
	 * Zeroes every rank. Used when the sources include both left and right vertices, so that after
	 * seeding only source vertices hold a non-zero starting rank.
	 */
	private final class _foreach38 extends oracle.pgx.runtime.ThreadPool.ForEachInt
	{
		private final oracle.pgx.config.RuntimeConfig __runtimeConfig;
		private final TaskContext __origin;

		mergedProperty4 mergedProperty4_2;

		GmGraph G3;
		GmGraphWithProperties _G3_WithProperties;
		GmVertexTableWithProperties __G3VertexTable;
		GmEdgeTableWithProperties __G3EdgeTable;
		GmVertexTableWithProperties __grp_rankVertexTable;

		private _foreach38(final oracle.pgx.config.RuntimeConfig __runtimeConfig, final TaskContext __origin)
		{
			this.__runtimeConfig = __runtimeConfig;
			this.__origin = __origin;
		}

		private oracle.pgx.config.RuntimeConfig getRuntimeConfig()
		{
			return this.__runtimeConfig;
		}

		private TaskContext getOrigin()
		{
			return this.__origin;
		}

		@oracle.pgx.runtime.parallel.LoopName(value = "_foreach38") 
		@Override
		public void doSegment(int _grp_rank_from, int _grp_rank_to) throws InterruptedException
		{

			for (int grp_rank = _grp_rank_from; (grp_rank < _grp_rank_to); ++grp_rank) {
				mergedProperty4_2.set_G_rank(grp_rank, 0.0);
			}
			checkCancellation(getOrigin());
		}
	}

	/**
	 * Used when every source is on the left: left vertices start at 0 and every other vertex at 1
	 * / num_auths. Example: 10 vertices with 4 left give num_auths 6, so each right vertex starts
	 * at about 0.1667 before the seeding pass overwrites the sources.
	 */
	private final class _foreach39 extends oracle.pgx.runtime.ThreadPool.ForEachInt
	{
		private final oracle.pgx.config.RuntimeConfig __runtimeConfig;
		private final TaskContext __origin;

		mergedProperty4 mergedProperty4_2;
		BooleanProperty _G_is_left;
		/**
		 * Number of non-left vertices; assigned by the procedure before the pass runs.
		 */
		int num_auths = 0;

		GmGraph G3;
		GmGraphWithProperties _G3_WithProperties;
		GmVertexTableWithProperties __G3VertexTable;
		GmEdgeTableWithProperties __G3EdgeTable;
		GmVertexTableWithProperties __grp_rankVertexTable;

		private _foreach39(final oracle.pgx.config.RuntimeConfig __runtimeConfig, final TaskContext __origin)
		{
			this.__runtimeConfig = __runtimeConfig;
			this.__origin = __origin;
		}

		private oracle.pgx.config.RuntimeConfig getRuntimeConfig()
		{
			return this.__runtimeConfig;
		}

		private TaskContext getOrigin()
		{
			return this.__origin;
		}

		@oracle.pgx.runtime.parallel.LoopName(value = "_foreach39") 
		@Override
		public void doSegment(int _grp_rank_from, int _grp_rank_to) throws InterruptedException
		{

			for (int grp_rank = _grp_rank_from; (grp_rank < _grp_rank_to); ++grp_rank) {
				// 1.0 makes the division floating point, so the int count is not truncated.
				mergedProperty4_2.set_G_rank(grp_rank, (((Boolean)_G_is_left.get(grp_rank)) ? (0.0) : (1.0 / num_auths)));
			}
			checkCancellation(getOrigin());
		}
	}

	/**
	 * Mirror of the previous case, used when every source is on the right: left vertices start at
	 * 1 / num_hubs and the rest at 0. Example: 4 left vertices give each of them 0.25.
	 */
	private final class _foreach40 extends oracle.pgx.runtime.ThreadPool.ForEachInt
	{
		private final oracle.pgx.config.RuntimeConfig __runtimeConfig;
		private final TaskContext __origin;

		mergedProperty4 mergedProperty4_2;
		BooleanProperty _G_is_left;
		/**
		 * Number of left vertices; assigned by the procedure before the pass runs.
		 */
		int num_hubs = 0;

		GmGraph G3;
		GmGraphWithProperties _G3_WithProperties;
		GmVertexTableWithProperties __G3VertexTable;
		GmEdgeTableWithProperties __G3EdgeTable;
		GmVertexTableWithProperties __grp_rankVertexTable;

		private _foreach40(final oracle.pgx.config.RuntimeConfig __runtimeConfig, final TaskContext __origin)
		{
			this.__runtimeConfig = __runtimeConfig;
			this.__origin = __origin;
		}

		private oracle.pgx.config.RuntimeConfig getRuntimeConfig()
		{
			return this.__runtimeConfig;
		}

		private TaskContext getOrigin()
		{
			return this.__origin;
		}

		@oracle.pgx.runtime.parallel.LoopName(value = "_foreach40") 
		@Override
		public void doSegment(int _grp_rank_from, int _grp_rank_to) throws InterruptedException
		{

			for (int grp_rank = _grp_rank_from; (grp_rank < _grp_rank_to); ++grp_rank) {
				mergedProperty4_2.set_G_rank(grp_rank, (((Boolean)_G_is_left.get(grp_rank)) ? (1.0 / num_hubs) : (0.0)));
			}
			checkCancellation(getOrigin());
		}
	}

	/**
	 * Marks each source as a start vertex and seeds its rank: a left source gets 1 / s_hub and a
	 * right source 1 / s_aut, overwriting whatever the initial-rank pass wrote. Example: left
	 * sources a and b with right source c give s_hub 2 and s_aut 1, so a and b get 0.5 and c gets
	 * 1.0.
	 */
	private final class _foreach41 extends oracle.pgx.runtime.ThreadPool.ForEachIntElement
	{
		private final oracle.pgx.config.RuntimeConfig __runtimeConfig;
		private final TaskContext __origin;

		/**
		 * Per-side source counts, the start-flag property and the merged array, all assigned by
		 * the procedure before the pass.
		 */
		BooleanProperty _G_is_left;
		int s_hub = 0;
		mergedProperty4 mergedProperty4_2;
		int s_aut = 0;
		BooleanProperty _G_is_start;
		VertexSet source;

		GmGraph G3;
		GmGraphWithProperties _G3_WithProperties;
		GmVertexTableWithProperties __G3VertexTable;
		GmEdgeTableWithProperties __G3EdgeTable;

		private _foreach41(final VertexSet __collection, final oracle.pgx.config.RuntimeConfig __runtimeConfig, final TaskContext __origin)
		{
			super(__collection);
			this.__runtimeConfig = __runtimeConfig;
			this.__origin = __origin;
		}

		@Override
		public void processElement(int n3) throws InterruptedException
		{
			final GmVertexTableWithProperties __n3VertexTable = __G3VertexTable;
			// Setting the start flag here is what later lets the iteration add the damp term to
			// this vertex.
			_G_is_start.set(n3, true);
			// The counting pass read the same flags, so a left source was counted in s_hub and
			// s_hub is at least 1 here; likewise s_aut for a right source.
			if (_G_is_left.get(n3) && (s_hub > 0)) {
				mergedProperty4_2.set_G_rank(n3, (1.0 / s_hub));
			} else {
				if (!_G_is_left.get(n3) && (s_aut > 0)) {
					mergedProperty4_2.set_G_rank(n3, (1.0 / s_aut));
				}
			}
			checkCancellation(getOrigin());
		}
	}

	/**
	 * One iteration step. For every vertex with at least one edge it sums rank(w) / (deg(v) *
	 * deg(w)) over two-step paths n to v to w and stores the result in _G_rank_next0, adding the
	 * absolute change to diff. It reads ranks only from the merged array and writes only
	 * _G_rank_next0, so every vertex sees the previous step's ranks whatever order the segments
	 * run in.
	 */
	private final class _foreach42 extends oracle.pgx.runtime.ThreadPool.ForEachInt
	{
		private final oracle.pgx.config.RuntimeConfig __runtimeConfig;
		private final TaskContext __origin;

		GmGraph G3;
		BooleanProperty _G_is_left;
		int s_hub = 0;
		BooleanProperty _G_is_start;
		/**
		 * Share of the new rank reserved for start vertices; assigned by the procedure on every
		 * iteration.
		 */
		double damp;
		int s_aut = 0;
		DoubleProperty _G_rank_next0;
		mergedProperty4 mergedProperty4_2;

		/**
		 * Sum of |new - old| over all vertices for one step; the procedure resets it to 0 before
		 * each pass and compares it with tol afterwards.
		 */
		GmAtomicDouble diff = new GmAtomicDouble(0.0);

		GmGraphWithProperties _G3_WithProperties;
		GmVertexTableWithProperties __G3VertexTable;
		GmEdgeTableWithProperties __G3EdgeTable;
		GmVertexTableWithProperties __merged9VertexTable;

		private _foreach42(final oracle.pgx.config.RuntimeConfig __runtimeConfig, final TaskContext __origin)
		{
			this.__runtimeConfig = __runtimeConfig;
			this.__origin = __origin;
		}

		private oracle.pgx.config.RuntimeConfig getRuntimeConfig()
		{
			return this.__runtimeConfig;
		}

		private TaskContext getOrigin()
		{
			return this.__origin;
		}

		@oracle.pgx.runtime.parallel.LoopName(value = "_foreach42") 
		@Override
		public void doSegment(int _merged9_from, int _merged9_to) throws InterruptedException
		{
			// Per-segment partial of the change, merged into diff once at the end of the segment.
			double diff_prv = 0.0;
			diff_prv = 0.0;
			for (int merged9 = _merged9_from; (merged9 < _merged9_to); ++merged9) { 
				// Starting from the current rank means a vertex with no edges keeps its rank and
				// adds nothing to diff.
				_G_rank_next0.set(merged9, mergedProperty4_2.get_G_rank(merged9));
				// The test uses in-degree plus out-degree regardless of side, so only vertices
				// touching no edge at all are skipped.
				if (((int)__G3VertexTable.outDegree(merged9) + (int)__G3VertexTable.inDegree(merged9)) > 0) {
					double val = 0.0;
					val = 0.0;
					// Left vertex: step forward along each out-edge to v, then back along every
					// in-edge of v to w.
					if (_G_is_left.get(merged9)) {
						// The out-edges of a vertex occupy the edge index range [begin(n), begin(n
						// + 1)); nodeIdx gives the target v of each.
						for (long _v0_nbrEdge = __G3EdgeTable.begin(merged9), bound17 = __G3EdgeTable.begin(merged9 + 1); (_v0_nbrEdge < bound17); ++_v0_nbrEdge) {
							final GmEdgeTableWithProperties ___v0_nbrEdgeEdgeTable = __G3EdgeTable;
							int v0 = __G3EdgeTable.nodeIdx(_v0_nbrEdge);
							___v0_nbrEdgeEdgeTable.getDestinationTable();
							double sum_w1 = 0.0;
							sum_w1 = 0.0;
							// In-edges of v are walked through the reverse index range [rBegin(v),
							// rBegin(v + 1)); rNodeIdx gives the source w of each.
							for (long __w0_nbrEdge_rev = __G3EdgeTable.rBegin(v0), bound16 = __G3EdgeTable.rBegin(v0 + 1); (__w0_nbrEdge_rev < bound16); ++__w0_nbrEdge_rev) {
								__G3EdgeTable.eRev2Idx(__w0_nbrEdge_rev);
								final GmEdgeTableWithProperties ___w0_nbrEdgeEdgeTable = __G3EdgeTable;
								int w0 = __G3EdgeTable.rNodeIdx(__w0_nbrEdge_rev);
								___w0_nbrEdgeEdgeTable.getSourceTable();
								// Worked example: rank(w) 0.5, deg(v) 2.0 and deg(w) 1.0
								// contribute 0.5 / (2.0 * 1.0) = 0.25. Each path counts
								// separately, so the walk also returns to the vertex itself
								// through every v it points to.
								sum_w1 += (mergedProperty4_2.get_G_rank(w0) / (mergedProperty4_2.get_G_deg(v0) * mergedProperty4_2.get_G_deg(w0)));
							}
							// The per-v partial sum is folded into the vertex total before moving
							// to the next out-edge.
							val += sum_w1;
						}
						// Damping applies only when some source is on the left: a start vertex
						// gets damp plus (1 - damp) times the sum, any other vertex just the
						// scaled sum. Example with damp 0.15 and sum 0.4: 0.15 + 0.85 * 0.4 = 0.49
						// for a start vertex and 0.34 otherwise. With no left sources the raw sum
						// is kept.
						if (s_hub > 0) {
							val = (((Boolean)_G_is_start.get(merged9)) ? (damp) : (0.0)) + ((1.0 - damp) * val);
						}
					} else {
						// Right vertex: the reverse walk, back along each in-edge to v and then
						// forward along every out-edge of v to w.
						for (long __v1_nbrEdge_rev = __G3EdgeTable.rBegin(merged9), bound19 = __G3EdgeTable.rBegin(merged9 + 1); (__v1_nbrEdge_rev < bound19); ++__v1_nbrEdge_rev) {
							__G3EdgeTable.eRev2Idx(__v1_nbrEdge_rev);
							final GmEdgeTableWithProperties ___v1_nbrEdgeEdgeTable = __G3EdgeTable;
							int v1 = __G3EdgeTable.rNodeIdx(__v1_nbrEdge_rev);
							___v1_nbrEdgeEdgeTable.getSourceTable();
							double sum_w2 = 0.0;
							sum_w2 = 0.0;
							for (long _w1_nbrEdge = __G3EdgeTable.begin(v1), bound18 = __G3EdgeTable.begin(v1 + 1); (_w1_nbrEdge < bound18); ++_w1_nbrEdge) {
								final GmEdgeTableWithProperties ___w1_nbrEdgeEdgeTable = __G3EdgeTable;
								int w1 = __G3EdgeTable.nodeIdx(_w1_nbrEdge);
								___w1_nbrEdgeEdgeTable.getDestinationTable();
								// Same weight as the left-side walk: rank(w) divided by the
								// product of the stored degrees of v and w.
								sum_w2 += (mergedProperty4_2.get_G_rank(w1) / (mergedProperty4_2.get_G_deg(v1) * mergedProperty4_2.get_G_deg(w1)));
							}
							val += sum_w2;
						}
						// Same damping rule as the left side, but gated on there being right-side
						// sources.
						if (s_aut > 0) {
							val = (((Boolean)_G_is_start.get(merged9)) ? (damp) : (0.0)) + ((1.0 - damp) * val);
						}
					}
					// Overwrites the current rank written earlier in this iteration of the loop
					// with the newly computed value.
					_G_rank_next0.set(merged9, val);
					// The change is measured against the rank still in the merged array, which
					// this pass never overwrites.
					diff_prv += Math.abs(val - mergedProperty4_2.get_G_rank(merged9));
				}
			}
			// One atomic add per segment merges its partial into the shared total.
			diff.atomicAdd(diff_prv);
			checkCancellation(getOrigin());
		}
	}

	/**
	 * Publishes the step by copying every next rank into the merged array. It runs as its own pass
	 * after the compute pass has fully finished, so no reader of old ranks can see a partly
	 * updated array.
	 */
	private final class _foreach47 extends oracle.pgx.runtime.ThreadPool.ForEachInt
	{
		private final oracle.pgx.config.RuntimeConfig __runtimeConfig;
		private final TaskContext __origin;

		mergedProperty4 mergedProperty4_2;
		DoubleProperty _G_rank_next0;

		GmGraph G3;
		GmGraphWithProperties _G3_WithProperties;
		GmVertexTableWithProperties __G3VertexTable;
		GmEdgeTableWithProperties __G3EdgeTable;
		GmVertexTableWithProperties __n4VertexTable;

		private _foreach47(final oracle.pgx.config.RuntimeConfig __runtimeConfig, final TaskContext __origin)
		{
			this.__runtimeConfig = __runtimeConfig;
			this.__origin = __origin;
		}

		private oracle.pgx.config.RuntimeConfig getRuntimeConfig()
		{
			return this.__runtimeConfig;
		}

		private TaskContext getOrigin()
		{
			return this.__origin;
		}

		@oracle.pgx.runtime.parallel.LoopName(value = "_foreach47") 
		@Override
		public void doSegment(int _n4_from, int _n4_to) throws InterruptedException
		{

			for (int n4 = _n4_from; (n4 < _n4_to); ++n4) {
				mergedProperty4_2.set_G_rank(n4, _G_rank_next0.get(n4));
			}
			checkCancellation(getOrigin());
		}
	}

	/**
	 * Runs once after the iteration: divides left ranks by s_hub and other ranks by s_aut, each
	 * only when that count is positive. Example: s_hub 2 turns a left rank of 0.49 into 0.245;
	 * with s_aut 0 right ranks keep their value.
	 */
	private final class _foreach48 extends oracle.pgx.runtime.ThreadPool.ForEachInt
	{
		private final oracle.pgx.config.RuntimeConfig __runtimeConfig;
		private final TaskContext __origin;

		BooleanProperty _G_is_left;
		int s_hub = 0;
		mergedProperty4 mergedProperty4_2;
		int s_aut = 0;

		GmGraph G3;
		GmGraphWithProperties _G3_WithProperties;
		GmVertexTableWithProperties __G3VertexTable;
		GmEdgeTableWithProperties __G3EdgeTable;
		GmVertexTableWithProperties __n5VertexTable;

		private _foreach48(final oracle.pgx.config.RuntimeConfig __runtimeConfig, final TaskContext __origin)
		{
			this.__runtimeConfig = __runtimeConfig;
			this.__origin = __origin;
		}

		private oracle.pgx.config.RuntimeConfig getRuntimeConfig()
		{
			return this.__runtimeConfig;
		}

		private TaskContext getOrigin()
		{
			return this.__origin;
		}

		@oracle.pgx.runtime.parallel.LoopName(value = "_foreach48") 
		@Override
		public void doSegment(int _n5_from, int _n5_to) throws InterruptedException
		{

			for (int n5 = _n5_from; (n5 < _n5_to); ++n5) {
				// Each vertex reads and writes only its own slot, so the in-place division is
				// unaffected by other segments.
				if (_G_is_left.get(n5) && (s_hub > 0)) {
					mergedProperty4_2.set_G_rank(n5, ((mergedProperty4_2.get_G_rank(n5)) / s_hub));
				} else {
					if (!_G_is_left.get(n5) && (s_aut > 0)) {
						mergedProperty4_2.set_G_rank(n5, ((mergedProperty4_2.get_G_rank(n5)) / s_aut));
					}
				}
			}
			checkCancellation(getOrigin());
		}
	}

	/**
	 * Copies the final merged ranks into the caller's rank property, which is the procedure's
	 * result.
	 */
	private final class _foreach49 extends oracle.pgx.runtime.ThreadPool.ForEachInt
	{
		private final oracle.pgx.config.RuntimeConfig __runtimeConfig;
		private final TaskContext __origin;

		DoubleProperty _G_rank;
		mergedProperty4 mergedProperty4_2;

		GmGraph G3;
		GmGraphWithProperties _G3_WithProperties;
		GmVertexTableWithProperties __G3VertexTable;
		GmEdgeTableWithProperties __G3EdgeTable;
		GmVertexTableWithProperties __iter9VertexTable;

		private _foreach49(final oracle.pgx.config.RuntimeConfig __runtimeConfig, final TaskContext __origin)
		{
			this.__runtimeConfig = __runtimeConfig;
			this.__origin = __origin;
		}

		private oracle.pgx.config.RuntimeConfig getRuntimeConfig()
		{
			return this.__runtimeConfig;
		}

		private TaskContext getOrigin()
		{
			return this.__origin;
		}

		@oracle.pgx.runtime.parallel.LoopName(value = "_foreach49") 
		@Override
		public void doSegment(int _iter9_from, int _iter9_to) throws InterruptedException
		{

			for (int iter9 = _iter9_from; (iter9 < _iter9_to); ++iter9) {
				_G_rank.set(iter9, mergedProperty4_2.get_G_rank(iter9));
			}
			checkCancellation(getOrigin());
		}
	}

	/**
	 * Directed procedure. It requires a semi-sorted graph and two vertex properties, found by
	 * name, whose sizes match the vertex count, and throws IllegalArgumentException otherwise. It
	 * then runs the passes in the order the class describes, closes its temporaries on each normal
	 * return, and calls cleanup() in the finally block on every exit inside the try, including
	 * exceptions.
	 */
	@Procedure
	public void personalized_salsa_from_setDirected0(final GmGraphWithProperties _G3_WithProperties, final VertexSet source, final @Node String _G_is_left_name, final double damp, final double tol, final int max_iter, final @Node String _G_rank_name) throws InterruptedException
	{
		final GmGraph G3 = _G3_WithProperties.getGraph();
		final GmVertexTableWithProperties __G3VertexTable = _G3_WithProperties.getMainVertexTable();
		final GmEdgeTableWithProperties __G3EdgeTable = _G3_WithProperties.getMainEdgeTable();
		// Checked before the try, so a graph that is not semi-sorted throws without reaching
		// cleanup().
		if (!G3.isSemiSorted()) {
			throw new IllegalArgumentException(("graph " + G3) + " is not semi-sorted");
		}
		try
		{
			// The casts expect a boolean and a double property; a property of another type fails
			// with ClassCastException inside the try, so cleanup() still runs.
			BooleanProperty _G_is_left = (BooleanProperty)_G3_WithProperties.getVertexPropertyByName(_G_is_left_name);
			// A size mismatch means the property does not cover every vertex index the passes will
			// touch.
			if (_G_is_left.size() != G3.numVertices()) {
				throw new IllegalArgumentException(((_G_is_left + " is not a valid ") + "node") + " property for " + G3);
			}
			DoubleProperty _G_rank = (DoubleProperty)_G3_WithProperties.getVertexPropertyByName(_G_rank_name);
			if (_G_rank.size() != G3.numVertices()) {
				throw new IllegalArgumentException(((_G_rank + " is not a valid ") + "node") + " property for " + G3);
			}
			// The merged array is registered on the graph under a fixed name and added as a
			// resource of this app; it is also closed explicitly before each normal return.
			final String mergedProperty4_name = "$mergedProperty4$0";
			final mergedProperty4 mergedProperty41 = new mergedProperty4(__G3VertexTable.numVertices());
			_G3_WithProperties.addVertexPropertyByName(mergedProperty4_name, mergedProperty41);
			addResource(mergedProperty41);
			// Seeds the merged rank slots from the caller's property before anything can read
			// them.
			final _foreach33 _foreach331 = new _foreach33(getRuntimeConfig(), getOrigin());
			_foreach331.G3 = G3;
			_foreach331._G3_WithProperties = _G3_WithProperties;
			_foreach331.__G3VertexTable = __G3VertexTable;
			_foreach331.__G3EdgeTable = __G3EdgeTable;
			_foreach331._G_rank = _G_rank;
			_foreach331.mergedProperty4_2 = mergedProperty41;
			_foreach331.from = 0;
			_foreach331.to = __G3VertexTable.numVertices();
			oracle.pgx.runtime.Parallel.foreach(_foreach331);
			int N = 0;
			int M = 0;
			// Math.toIntExact throws ArithmeticException if the source set is larger than an int
			// can hold.
			M = Math.toIntExact(source.size());
			N = __G3VertexTable.numVertices();
			final _foreach34 _foreach341 = new _foreach34(getRuntimeConfig(), getOrigin());
			// Empty source set or empty graph: nothing can be seeded, so ranks are copied back
			// unchanged and the procedure returns early, before the start-flag and next-rank
			// properties are allocated.
			if ((M == 0) || (N == 0)) {
				_foreach341.G3 = G3;
				_foreach341._G3_WithProperties = _G3_WithProperties;
				_foreach341.__G3VertexTable = __G3VertexTable;
				_foreach341.__G3EdgeTable = __G3EdgeTable;
				_foreach341.mergedProperty4_2 = mergedProperty41;
				_foreach341._G_rank = _G_rank;
				_foreach341.from = 0;
				_foreach341.to = __G3VertexTable.numVertices();
				oracle.pgx.runtime.Parallel.foreach(_foreach341);
				mergedProperty41.close();
				return;
			} else {
				final String _G_is_start_name = "$_G_is_start$1";
				// Per-vertex start flags; a later pass resets them and the seeding pass sets them
				// for source members.
				final BooleanProperty _G_is_start = new BooleanProperty(getDataStructureFactory().allocateBooleanArray(__G3VertexTable.numVertices()));
				_G3_WithProperties.addVertexPropertyByName(_G_is_start_name, _G_is_start);
				addResource(_G_is_start);
				// Locals for the step counter, the per-side vertex totals and the per-side source
				// counts; all start at 0 and are filled from the counting passes.
				double diff = 0.0;
				int cnt = 0;
				int num_hubs = 0;
				int cnt_n0 = 0;
				int num_auths = 0;
				int s_hub = 0;
				int cnt_n1 = 0;
				int s_aut = 0;
				int cnt_n3 = 0;
				cnt_n3 = 0;
				cnt_n1 = 0;
				cnt_n0 = 0;
				num_hubs = 0;
				cnt = 0;
				// Degree and left-count pass; it must precede the iteration, which divides by the
				// stored degrees.
				final _foreach35 _foreach351 = new _foreach35(getRuntimeConfig(), getOrigin());
				_foreach351.cnt_n0.set(cnt_n0);
				_foreach351.G3 = G3;
				_foreach351._G3_WithProperties = _G3_WithProperties;
				_foreach351.__G3VertexTable = __G3VertexTable;
				_foreach351.__G3EdgeTable = __G3EdgeTable;
				_foreach351._G_is_left = _G_is_left;
				_foreach351.mergedProperty4_2 = mergedProperty41;
				_foreach351.from = 0;
				_foreach351.to = __G3VertexTable.numVertices();
				oracle.pgx.runtime.Parallel.foreach(_foreach351);
				// The total is read only after the pass has returned, when every segment has added
				// its count.
				cnt_n0 = _foreach351.cnt_n0.get();
				// Counting pass over the source set; it needs no range because it iterates the set
				// itself.
				final _foreach36 _foreach361 = new _foreach36(source, getRuntimeConfig(), getOrigin());
				_foreach361.G3 = G3;
				_foreach361._G3_WithProperties = _G3_WithProperties;
				_foreach361.__G3VertexTable = __G3VertexTable;
				_foreach361.__G3EdgeTable = __G3EdgeTable;
				_foreach361.source = source;
				_foreach361.cnt_n1.set(cnt_n1);
				_foreach361.cnt_n3.set(cnt_n3);
				_foreach361._G_is_left = _G_is_left;
				oracle.pgx.runtime.Parallel.foreach(_foreach361);
				cnt_n1 = _foreach361.cnt_n1.get();
				cnt_n3 = _foreach361.cnt_n3.get();
				// Clears every start flag before the seeding pass sets them for sources.
				final _foreach37 _foreach371 = new _foreach37(getRuntimeConfig(), getOrigin());
				_foreach371.G3 = G3;
				_foreach371._G3_WithProperties = _G3_WithProperties;
				_foreach371.__G3VertexTable = __G3VertexTable;
				_foreach371.__G3EdgeTable = __G3EdgeTable;
				_foreach371._G_is_start = _G_is_start;
				_foreach371.from = 0;
				_foreach371.to = __G3VertexTable.numVertices();
				oracle.pgx.runtime.Parallel.foreach(_foreach371);
				// num_hubs is the number of left vertices and num_auths the rest; s_hub and s_aut
				// are the source counts per side. Example: 10 vertices with 4 left, and sources 2
				// left and 1 right, give num_hubs 4, num_auths 6, s_hub 2 and s_aut 1.
				num_hubs = cnt_n0;
				num_auths = N - num_hubs;
				s_hub = cnt_n1;
				s_aut = cnt_n3;
				final _foreach38 _foreach381 = new _foreach38(getRuntimeConfig(), getOrigin());
				final _foreach39 _foreach391 = new _foreach39(getRuntimeConfig(), getOrigin());
				final _foreach40 _foreach401 = new _foreach40(getRuntimeConfig(), getOrigin());
				// Chooses the initial ranks by which sides the sources fall on. The source set is
				// not empty here, so at least one of s_hub and s_aut is positive and one of the
				// three branches runs.
				if ((s_hub > 0) && (s_aut > 0)) {
					_foreach381.G3 = G3;
					_foreach381._G3_WithProperties = _G3_WithProperties;
					_foreach381.__G3VertexTable = __G3VertexTable;
					_foreach381.__G3EdgeTable = __G3EdgeTable;
					_foreach381.mergedProperty4_2 = mergedProperty41;
					_foreach381.from = 0;
					_foreach381.to = __G3VertexTable.numVertices();
					oracle.pgx.runtime.Parallel.foreach(_foreach381);
				} else {
					// Sources only on the left: spread a starting rank evenly over the right side.
					if ((s_hub > 0) && (s_aut == 0)) {
						_foreach391.G3 = G3;
						_foreach391._G3_WithProperties = _G3_WithProperties;
						_foreach391.__G3VertexTable = __G3VertexTable;
						_foreach391.__G3EdgeTable = __G3EdgeTable;
						_foreach391.num_auths = num_auths;
						_foreach391._G_is_left = _G_is_left;
						_foreach391.mergedProperty4_2 = mergedProperty41;
						_foreach391.from = 0;
						_foreach391.to = __G3VertexTable.numVertices();
						oracle.pgx.runtime.Parallel.foreach(_foreach391);
					} else {
						// Sources only on the right: spread a starting rank evenly over the left
						// side.
						if ((s_hub == 0) && (s_aut > 0)) {
							_foreach401.G3 = G3;
							_foreach401._G3_WithProperties = _G3_WithProperties;
							_foreach401.__G3VertexTable = __G3VertexTable;
							_foreach401.__G3EdgeTable = __G3EdgeTable;
							_foreach401.num_hubs = num_hubs;
							_foreach401._G_is_left = _G_is_left;
							_foreach401.mergedProperty4_2 = mergedProperty41;
							_foreach401.from = 0;
							_foreach401.to = __G3VertexTable.numVertices();
							oracle.pgx.runtime.Parallel.foreach(_foreach401);
						}
					}
				}
				// Seeding runs after the initial-rank pass so that source values replace the
				// side-wide defaults.
				final _foreach41 _foreach411 = new _foreach41(source, getRuntimeConfig(), getOrigin());
				_foreach411.G3 = G3;
				_foreach411._G3_WithProperties = _G3_WithProperties;
				_foreach411.__G3VertexTable = __G3VertexTable;
				_foreach411.__G3EdgeTable = __G3EdgeTable;
				_foreach411.source = source;
				_foreach411._G_is_start = _G_is_start;
				_foreach411.s_aut = s_aut;
				_foreach411.mergedProperty4_2 = mergedProperty41;
				_foreach411.s_hub = s_hub;
				_foreach411._G_is_left = _G_is_left;
				oracle.pgx.runtime.Parallel.foreach(_foreach411);
				// Holds each step's new ranks; allocated once and reused by every iteration.
				final String _G_rank_next0_name = "$_G_rank_next0$1";
				final DoubleProperty _G_rank_next0 = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(__G3VertexTable.numVertices()));
				_G3_WithProperties.addVertexPropertyByName(_G_rank_next0_name, _G_rank_next0);
				addResource(_G_rank_next0);
				// Both loop bodies are created once and refilled before each use inside the loop.
				final _foreach42 _foreach421 = new _foreach42(getRuntimeConfig(), getOrigin());
				final _foreach47 _foreach471 = new _foreach47(getRuntimeConfig(), getOrigin());
				// The do-while runs at least one step even if max_iter is 0 or less; it stops once
				// the total change is at most tol or cnt reaches max_iter.
				do
				{
					++cnt;
					diff = 0.0;
					// Resets the shared change total; without it the atomic would keep the
					// previous step's sum and the tolerance test would see an accumulated value.
					_foreach421.diff.set(diff);
					_foreach421.mergedProperty4_2 = mergedProperty41;
					_foreach421._G_rank_next0 = _G_rank_next0;
					_foreach421.s_aut = s_aut;
					_foreach421.damp = damp;
					_foreach421._G_is_start = _G_is_start;
					_foreach421.s_hub = s_hub;
					_foreach421._G_is_left = _G_is_left;
					_foreach421.G3 = G3;
					_foreach421._G3_WithProperties = _G3_WithProperties;
					_foreach421.__G3VertexTable = __G3VertexTable;
					_foreach421.__G3EdgeTable = __G3EdgeTable;
					_foreach421.from = 0;
					_foreach421.to = __G3VertexTable.numVertices();
					oracle.pgx.runtime.Parallel.foreach(_foreach421);
					// Read only after Parallel.foreach returns, when all segments have added their
					// partials.
					diff = _foreach421.diff.get();
					// The copy pass must follow the compute pass, because the compute pass still
					// reads the old ranks from the merged array.
					_foreach471.G3 = G3;
					_foreach471._G3_WithProperties = _G3_WithProperties;
					_foreach471.__G3VertexTable = __G3VertexTable;
					_foreach471.__G3EdgeTable = __G3EdgeTable;
					_foreach471._G_rank_next0 = _G_rank_next0;
					_foreach471.mergedProperty4_2 = mergedProperty41;
					_foreach471.from = 0;
					_foreach471.to = __G3VertexTable.numVertices();
					oracle.pgx.runtime.Parallel.foreach(_foreach471);
					// Cancellation is also checked once per step, after the copy, so a cancelled
					// run stops between steps with consistent ranks.
					checkCancellation(getOrigin());
				} while ((diff > tol) && (cnt < max_iter));
				// Per-side normalisation runs once, after the last step.
				final _foreach48 _foreach481 = new _foreach48(getRuntimeConfig(), getOrigin());
				_foreach481.G3 = G3;
				_foreach481._G3_WithProperties = _G3_WithProperties;
				_foreach481.__G3VertexTable = __G3VertexTable;
				_foreach481.__G3EdgeTable = __G3EdgeTable;
				_foreach481.s_aut = s_aut;
				_foreach481.mergedProperty4_2 = mergedProperty41;
				_foreach481.s_hub = s_hub;
				_foreach481._G_is_left = _G_is_left;
				_foreach481.from = 0;
				_foreach481.to = __G3VertexTable.numVertices();
				oracle.pgx.runtime.Parallel.foreach(_foreach481);
				// Writes the normalised ranks into the caller's property.
				final _foreach49 _foreach491 = new _foreach49(getRuntimeConfig(), getOrigin());
				_foreach491.G3 = G3;
				_foreach491._G3_WithProperties = _G3_WithProperties;
				_foreach491.__G3VertexTable = __G3VertexTable;
				_foreach491.__G3EdgeTable = __G3EdgeTable;
				_foreach491.mergedProperty4_2 = mergedProperty41;
				_foreach491._G_rank = _G_rank;
				_foreach491.from = 0;
				_foreach491.to = __G3VertexTable.numVertices();
				oracle.pgx.runtime.Parallel.foreach(_foreach491);
				// Frees the temporaries on the normal path; the merged array's close is guarded,
				// so a later second close has no effect.
				_G_is_start.close();
				_G_rank_next0.close();
				mergedProperty41.close();
				return;
			}
		}

		finally {
			// Runs on every exit from the try, including the early return and any exception.
			this.cleanup();
		}
	}

	/**
	 * Same degree-then-rank layout as the directed procedure's array, as a separate type used by
	 * the undirected procedure.
	 */
	private static final class mergedProperty5 extends App.AbstractMergedProperty implements MemoryResource
	{

		private static final sun.misc.Unsafe UNSAFE = UnsafeUtils.getUnsafe();
		/**
		 * Two doubles per entry; the byte term is multiplied by zero.
		 */
		private static final long ENTRY_SIZE = UnsafeUtils.SIZE_OF_Double + 
			(UnsafeUtils.SIZE_OF_Double + 0 *
			UnsafeUtils.SIZE_OF_Byte);
		/**
		 * Degree at the start of the entry, rank one double later.
		 */
		private static final long _G_degOffset = 0;
		private static final long _G_rankOffset = 0 + UnsafeUtils.SIZE_OF_Double;

		private final long baseAddress;
		private final long size;

		/**
		 * Guards against freeing the block twice.
		 */
		private boolean allocated = true;

		/**
		 * One entry per vertex index, sized from the vertex count the procedure passes.
		 */
		private mergedProperty5(final long size)
		{
			this.baseAddress = UnsafeUtils.allocateMemory(size * ENTRY_SIZE, false);
			this.size = size;
		}

		/**
		 * Frees the block only on the first call.
		 */
		@Override
		public void close()
		{
			if (this.allocated) {
				UnsafeUtils.freeMemory(this.baseAddress, this.size * ENTRY_SIZE);
				this.allocated = false;
			}
		}

		/**
		 * Entry start plus offset, with no bounds check; index must lie in [0, size).
		 */
		private long get_G_degAddress(final long index)
		{
			return baseAddress + index * ENTRY_SIZE + _G_degOffset;
		}

		/**
		 * Absolute-address read through Unsafe with a null base object.
		 */
		private double get_G_deg(final long index)
		{
			return UNSAFE.getDouble(null, get_G_degAddress(index));
		}

		private void set_G_deg(final long index, final double value)
		{
			UNSAFE.putDouble(null, get_G_degAddress(index), value);
		}

		/**
		 * Rank slot address, one double after the degree slot.
		 */
		private long get_G_rankAddress(final long index)
		{
			return baseAddress + index * ENTRY_SIZE + _G_rankOffset;
		}

		private double get_G_rank(final long index)
		{
			return UNSAFE.getDouble(null, get_G_rankAddress(index));
		}

		/**
		 * Plain write; passes that read a slot are kept apart from passes that write it, except
		 * for own-slot updates.
		 */
		private void set_G_rank(final long index, final double value)
		{
			UNSAFE.putDouble(null, get_G_rankAddress(index), value);
		}

	}

	/**
	 * Undirected counterpart of the copy-in pass: fills every merged rank slot from the caller's
	 * property.
	 */
	private final class _foreach50 extends oracle.pgx.runtime.ThreadPool.ForEachInt
	{
		private final oracle.pgx.config.RuntimeConfig __runtimeConfig;
		private final TaskContext __origin;

		mergedProperty5 mergedProperty5_2;
		DoubleProperty _G_rank;

		UndirectedGmGraph G4;
		GmGraphWithProperties _G4_WithProperties;
		GmVertexTableWithProperties __G4VertexTable;
		GmEdgeTableWithProperties __G4EdgeTable;
		GmVertexTableWithProperties __iter10VertexTable;

		private _foreach50(final oracle.pgx.config.RuntimeConfig __runtimeConfig, final TaskContext __origin)
		{
			this.__runtimeConfig = __runtimeConfig;
			this.__origin = __origin;
		}

		private oracle.pgx.config.RuntimeConfig getRuntimeConfig()
		{
			return this.__runtimeConfig;
		}

		private TaskContext getOrigin()
		{
			return this.__origin;
		}

		@oracle.pgx.runtime.parallel.LoopName(value = "_foreach50") 
		@Override
		public void doSegment(int _iter10_from, int _iter10_to) throws InterruptedException
		{

			for (int iter10 = _iter10_from; (iter10 < _iter10_to); ++iter10) {
				mergedProperty5_2.set_G_rank(iter10, _G_rank.get(iter10));
			}
			// Cancellation is checked after each segment finishes its range.
			checkCancellation(getOrigin());
		}
	}

	/**
	 * Undirected early-exit copy-back from the merged array to the caller's property.
	 */
	private final class _foreach51 extends oracle.pgx.runtime.ThreadPool.ForEachInt
	{
		private final oracle.pgx.config.RuntimeConfig __runtimeConfig;
		private final TaskContext __origin;

		DoubleProperty _G_rank;
		mergedProperty5 mergedProperty5_2;

		UndirectedGmGraph G4;
		GmGraphWithProperties _G4_WithProperties;
		GmVertexTableWithProperties __G4VertexTable;
		GmEdgeTableWithProperties __G4EdgeTable;
		GmVertexTableWithProperties __iter11VertexTable;

		private _foreach51(final oracle.pgx.config.RuntimeConfig __runtimeConfig, final TaskContext __origin)
		{
			this.__runtimeConfig = __runtimeConfig;
			this.__origin = __origin;
		}

		private oracle.pgx.config.RuntimeConfig getRuntimeConfig()
		{
			return this.__runtimeConfig;
		}

		private TaskContext getOrigin()
		{
			return this.__origin;
		}

		@oracle.pgx.runtime.parallel.LoopName(value = "_foreach51") 
		@Override
		public void doSegment(int _iter11_from, int _iter11_to) throws InterruptedException
		{

			for (int iter11 = _iter11_from; (iter11 < _iter11_to); ++iter11) {
				_G_rank.set(iter11, mergedProperty5_2.get_G_rank(iter11));
			}
			checkCancellation(getOrigin());
		}
	}

	/**
	 * Undirected degree pass: a left vertex stores its out-degree and any other vertex its
	 * in-degree, as reported by the vertex table, while left vertices are counted into cnt_n0.
	 */
	private final class _foreach52 extends oracle.pgx.runtime.ThreadPool.ForEachInt
	{
		private final oracle.pgx.config.RuntimeConfig __runtimeConfig;
		private final TaskContext __origin;

		BooleanProperty _G_is_left;
		/**
		 * Shared left-vertex total, read back by the undirected procedure as num_hubs.
		 */
		GmAtomicInteger cnt_n0 = new GmAtomicInteger(0);
		mergedProperty5 mergedProperty5_2;

		UndirectedGmGraph G4;
		GmGraphWithProperties _G4_WithProperties;
		GmVertexTableWithProperties __G4VertexTable;
		GmEdgeTableWithProperties __G4EdgeTable;
		GmVertexTableWithProperties __merged13VertexTable;

		private _foreach52(final oracle.pgx.config.RuntimeConfig __runtimeConfig, final TaskContext __origin)
		{
			this.__runtimeConfig = __runtimeConfig;
			this.__origin = __origin;
		}

		private oracle.pgx.config.RuntimeConfig getRuntimeConfig()
		{
			return this.__runtimeConfig;
		}

		private TaskContext getOrigin()
		{
			return this.__origin;
		}

		@oracle.pgx.runtime.parallel.LoopName(value = "_foreach52") 
		@Override
		public void doSegment(int _merged13_from, int _merged13_to) throws InterruptedException
		{
			// Per-segment local count, merged with one atomic add.
			int cnt_n0_prv = 0;
			cnt_n0_prv = 0;
			for (int merged13 = _merged13_from; (merged13 < _merged13_to); ++merged13) {
				mergedProperty5_2.set_G_deg(merged13, ((Boolean)_G_is_left.get(merged13)) ? (double)(int)__G4VertexTable.outDegree(merged13) : (double)(int)__G4VertexTable.inDegree(merged13));
				if (_G_is_left.get(merged13)) {
					++cnt_n0_prv;
				}
			}
			cnt_n0.atomicAdd(cnt_n0_prv);
			checkCancellation(getOrigin());
		}
	}

	/**
	 * Undirected source-splitting pass over the VertexSet elements: left sources into cnt_n1, all
	 * others into cnt_n3.
	 */
	private final class _foreach53 extends oracle.pgx.runtime.ThreadPool.ForEachIntElement
	{
		private final oracle.pgx.config.RuntimeConfig __runtimeConfig;
		private final TaskContext __origin;

		BooleanProperty _G_is_left;
		GmAtomicInteger cnt_n3 = new GmAtomicInteger(0);
		GmAtomicInteger cnt_n1 = new GmAtomicInteger(0);
		VertexSet source;

		UndirectedGmGraph G4;
		GmGraphWithProperties _G4_WithProperties;
		GmVertexTableWithProperties __G4VertexTable;
		GmEdgeTableWithProperties __G4EdgeTable;

		private _foreach53(final VertexSet __collection, final oracle.pgx.config.RuntimeConfig __runtimeConfig, final TaskContext __origin)
		{
			super(__collection);
			this.__runtimeConfig = __runtimeConfig;
			this.__origin = __origin;
		}

		@Override
		public void processElement(int merged14) throws InterruptedException
		{
			int cnt_n3_prv = 0;
			cnt_n3_prv = 0;
			int cnt_n1_prv = 0;
			cnt_n1_prv = 0;
			final GmVertexTableWithProperties __merged14VertexTable = __G4VertexTable;
			// The complementary tests add each visited source to exactly one counter.
			if (_G_is_left.get(merged14)) {
				++cnt_n1_prv;
			}
			if (!_G_is_left.get(merged14)) {
				++cnt_n3_prv;
			}
			cnt_n3.atomicAdd(cnt_n3_prv);
			cnt_n1.atomicAdd(cnt_n1_prv);
			checkCancellation(getOrigin());
		}
	}

	/**
	 * Clears every start flag so that only sources end up flagged.
	 */
	private final class _foreach54 extends oracle.pgx.runtime.ThreadPool.ForEachInt
	{
		private final oracle.pgx.config.RuntimeConfig __runtimeConfig;
		private final TaskContext __origin;

		BooleanProperty _G_is_start;

		UndirectedGmGraph G4;
		GmGraphWithProperties _G4_WithProperties;
		GmVertexTableWithProperties __G4VertexTable;
		GmEdgeTableWithProperties __G4EdgeTable;
		GmVertexTableWithProperties __grp_is_startVertexTable;

		private _foreach54(final oracle.pgx.config.RuntimeConfig __runtimeConfig, final TaskContext __origin)
		{
			this.__runtimeConfig = __runtimeConfig;
			this.__origin = __origin;
		}

		private oracle.pgx.config.RuntimeConfig getRuntimeConfig()
		{
			return this.__runtimeConfig;
		}

		private TaskContext getOrigin()
		{
			return this.__origin;
		}

		@oracle.pgx.runtime.parallel.LoopName(value = "_foreach54") 
		@Override
		public void doSegment(int _grp_is_start_from, int _grp_is_start_to) throws InterruptedException
		{

			for (int grp_is_start = _grp_is_start_from; (grp_is_start < _grp_is_start_to); ++grp_is_start) {
				_G_is_start.set(grp_is_start, false);
			}
			checkCancellation(getOrigin());
		}
	}

	/**
	 * Zeroes every rank for the mixed-sides source case.
	 */
	private final class _foreach55 extends oracle.pgx.runtime.ThreadPool.ForEachInt
	{
		private final oracle.pgx.config.RuntimeConfig __runtimeConfig;
		private final TaskContext __origin;

		mergedProperty5 mergedProperty5_2;

		UndirectedGmGraph G4;
		GmGraphWithProperties _G4_WithProperties;
		GmVertexTableWithProperties __G4VertexTable;
		GmEdgeTableWithProperties __G4EdgeTable;
		GmVertexTableWithProperties __grp_rankVertexTable;

		private _foreach55(final oracle.pgx.config.RuntimeConfig __runtimeConfig, final TaskContext __origin)
		{
			this.__runtimeConfig = __runtimeConfig;
			this.__origin = __origin;
		}

		private oracle.pgx.config.RuntimeConfig getRuntimeConfig()
		{
			return this.__runtimeConfig;
		}

		private TaskContext getOrigin()
		{
			return this.__origin;
		}

		@oracle.pgx.runtime.parallel.LoopName(value = "_foreach55") 
		@Override
		public void doSegment(int _grp_rank_from, int _grp_rank_to) throws InterruptedException
		{

			for (int grp_rank = _grp_rank_from; (grp_rank < _grp_rank_to); ++grp_rank) {
				mergedProperty5_2.set_G_rank(grp_rank, 0.0);
			}
			checkCancellation(getOrigin());
		}
	}

	/**
	 * All-left sources: right vertices start at 1 / num_auths, left vertices at 0.
	 */
	private final class _foreach56 extends oracle.pgx.runtime.ThreadPool.ForEachInt
	{
		private final oracle.pgx.config.RuntimeConfig __runtimeConfig;
		private final TaskContext __origin;

		mergedProperty5 mergedProperty5_2;
		BooleanProperty _G_is_left;
		int num_auths = 0;

		UndirectedGmGraph G4;
		GmGraphWithProperties _G4_WithProperties;
		GmVertexTableWithProperties __G4VertexTable;
		GmEdgeTableWithProperties __G4EdgeTable;
		GmVertexTableWithProperties __grp_rankVertexTable;

		private _foreach56(final oracle.pgx.config.RuntimeConfig __runtimeConfig, final TaskContext __origin)
		{
			this.__runtimeConfig = __runtimeConfig;
			this.__origin = __origin;
		}

		private oracle.pgx.config.RuntimeConfig getRuntimeConfig()
		{
			return this.__runtimeConfig;
		}

		private TaskContext getOrigin()
		{
			return this.__origin;
		}

		@oracle.pgx.runtime.parallel.LoopName(value = "_foreach56") 
		@Override
		public void doSegment(int _grp_rank_from, int _grp_rank_to) throws InterruptedException
		{

			for (int grp_rank = _grp_rank_from; (grp_rank < _grp_rank_to); ++grp_rank) {
				mergedProperty5_2.set_G_rank(grp_rank, (((Boolean)_G_is_left.get(grp_rank)) ? (0.0) : (1.0 / num_auths)));
			}
			checkCancellation(getOrigin());
		}
	}

	/**
	 * All-right sources: left vertices start at 1 / num_hubs, right vertices at 0.
	 */
	private final class _foreach57 extends oracle.pgx.runtime.ThreadPool.ForEachInt
	{
		private final oracle.pgx.config.RuntimeConfig __runtimeConfig;
		private final TaskContext __origin;

		mergedProperty5 mergedProperty5_2;
		BooleanProperty _G_is_left;
		int num_hubs = 0;

		UndirectedGmGraph G4;
		GmGraphWithProperties _G4_WithProperties;
		GmVertexTableWithProperties __G4VertexTable;
		GmEdgeTableWithProperties __G4EdgeTable;
		GmVertexTableWithProperties __grp_rankVertexTable;

		private _foreach57(final oracle.pgx.config.RuntimeConfig __runtimeConfig, final TaskContext __origin)
		{
			this.__runtimeConfig = __runtimeConfig;
			this.__origin = __origin;
		}

		private oracle.pgx.config.RuntimeConfig getRuntimeConfig()
		{
			return this.__runtimeConfig;
		}

		private TaskContext getOrigin()
		{
			return this.__origin;
		}

		@oracle.pgx.runtime.parallel.LoopName(value = "_foreach57") 
		@Override
		public void doSegment(int _grp_rank_from, int _grp_rank_to) throws InterruptedException
		{

			for (int grp_rank = _grp_rank_from; (grp_rank < _grp_rank_to); ++grp_rank) {
				mergedProperty5_2.set_G_rank(grp_rank, (((Boolean)_G_is_left.get(grp_rank)) ? (1.0 / num_hubs) : (0.0)));
			}
			checkCancellation(getOrigin());
		}
	}

	/**
	 * Marks each source as a start vertex and seeds its rank with the reciprocal of its side's
	 * source count, replacing the side-wide default.
	 */
	private final class _foreach58 extends oracle.pgx.runtime.ThreadPool.ForEachIntElement
	{
		private final oracle.pgx.config.RuntimeConfig __runtimeConfig;
		private final TaskContext __origin;

		BooleanProperty _G_is_left;
		int s_hub = 0;
		mergedProperty5 mergedProperty5_2;
		int s_aut = 0;
		BooleanProperty _G_is_start;
		VertexSet source;

		UndirectedGmGraph G4;
		GmGraphWithProperties _G4_WithProperties;
		GmVertexTableWithProperties __G4VertexTable;
		GmEdgeTableWithProperties __G4EdgeTable;

		private _foreach58(final VertexSet __collection, final oracle.pgx.config.RuntimeConfig __runtimeConfig, final TaskContext __origin)
		{
			super(__collection);
			this.__runtimeConfig = __runtimeConfig;
			this.__origin = __origin;
		}

		@Override
		public void processElement(int n3) throws InterruptedException
		{
			final GmVertexTableWithProperties __n3VertexTable = __G4VertexTable;
			_G_is_start.set(n3, true);
			// The count on a source's own side includes that source, so the division here is by at
			// least 1.
			if (_G_is_left.get(n3) && (s_hub > 0)) {
				mergedProperty5_2.set_G_rank(n3, (1.0 / s_hub));
			} else {
				if (!_G_is_left.get(n3) && (s_aut > 0)) {
					mergedProperty5_2.set_G_rank(n3, (1.0 / s_aut));
				}
			}
			checkCancellation(getOrigin());
		}
	}

	/**
	 * Undirected iteration step with the same two-step weighted sum and damping as the directed
	 * one. It reads old ranks from the merged array and writes new ones only to _G_rank_next0, so
	 * results do not depend on segment order.
	 */
	private final class _foreach59 extends oracle.pgx.runtime.ThreadPool.ForEachInt
	{
		private final oracle.pgx.config.RuntimeConfig __runtimeConfig;
		private final TaskContext __origin;

		UndirectedGmGraph G4;
		BooleanProperty _G_is_left;
		int s_hub = 0;
		BooleanProperty _G_is_start;
		double damp;
		int s_aut = 0;
		DoubleProperty _G_rank_next0;
		mergedProperty5 mergedProperty5_2;

		/**
		 * Total absolute change for one step; reset by the procedure before each pass.
		 */
		GmAtomicDouble diff = new GmAtomicDouble(0.0);

		GmGraphWithProperties _G4_WithProperties;
		GmVertexTableWithProperties __G4VertexTable;
		GmEdgeTableWithProperties __G4EdgeTable;
		GmVertexTableWithProperties __merged12VertexTable;

		private _foreach59(final oracle.pgx.config.RuntimeConfig __runtimeConfig, final TaskContext __origin)
		{
			this.__runtimeConfig = __runtimeConfig;
			this.__origin = __origin;
		}

		private oracle.pgx.config.RuntimeConfig getRuntimeConfig()
		{
			return this.__runtimeConfig;
		}

		private TaskContext getOrigin()
		{
			return this.__origin;
		}

		@oracle.pgx.runtime.parallel.LoopName(value = "_foreach59") 
		@Override
		public void doSegment(int _merged12_from, int _merged12_to) throws InterruptedException
		{
			double diff_prv = 0.0;
			diff_prv = 0.0;
			for (int merged12 = _merged12_from; (merged12 < _merged12_to); ++merged12) { 
				// Default to the current rank so that vertices with no edges keep it.
				_G_rank_next0.set(merged12, mergedProperty5_2.get_G_rank(merged12));
				// Vertices with in-degree plus out-degree of zero are skipped and contribute no
				// change.
				if (((int)__G4VertexTable.outDegree(merged12) + (int)__G4VertexTable.inDegree(merged12)) > 0) {
					double val = 0.0;
					val = 0.0;
					if (_G_is_left.get(merged12)) {
						// Forward edges of the vertex are the range [begin(n), begin(n + 1)).
						for (long _v0_nbrEdge = __G4EdgeTable.begin(merged12), bound13 = __G4EdgeTable.begin(merged12 + 1); (_v0_nbrEdge < bound13); ++_v0_nbrEdge) {
							final GmEdgeTableWithProperties ___v0_nbrEdgeEdgeTable = __G4EdgeTable;
							int v0 = __G4EdgeTable.nodeIdx(_v0_nbrEdge);
							___v0_nbrEdgeEdgeTable.getDestinationTable();
							double sum_w1 = 0.0;
							sum_w1 = 0.0;
							// Reverse edges of v are the range [rBegin(v), rBegin(v + 1));
							// rNodeIdx yields each source w.
							for (long __w0_nbrEdge_rev = __G4EdgeTable.rBegin(v0), bound12 = __G4EdgeTable.rBegin(v0 + 1); (__w0_nbrEdge_rev < bound12); ++__w0_nbrEdge_rev) {
								__G4EdgeTable.eRev2Idx(__w0_nbrEdge_rev);
								final GmEdgeTableWithProperties ___w0_nbrEdgeEdgeTable = __G4EdgeTable;
								int w0 = __G4EdgeTable.rNodeIdx(__w0_nbrEdge_rev);
								___w0_nbrEdgeEdgeTable.getSourceTable();
								// Adds rank(w) / (deg(v) * deg(w)); for example 0.3 / (3.0 * 2.0)
								// = 0.05.
								sum_w1 += (mergedProperty5_2.get_G_rank(w0) / (mergedProperty5_2.get_G_deg(v0) * mergedProperty5_2.get_G_deg(w0)));
							}
							val += sum_w1;
						}
						// Left-side damping only when there are left sources; start vertices gain
						// the damp term.
						if (s_hub > 0) {
							val = (((Boolean)_G_is_start.get(merged12)) ? (damp) : (0.0)) + ((1.0 - damp) * val);
						}
					} else {
						// Non-left vertex: walk back along in-edges to v, then forward along v's
						// out-edges to w.
						for (long __v1_nbrEdge_rev = __G4EdgeTable.rBegin(merged12), bound15 = __G4EdgeTable.rBegin(merged12 + 1); (__v1_nbrEdge_rev < bound15); ++__v1_nbrEdge_rev) {
							__G4EdgeTable.eRev2Idx(__v1_nbrEdge_rev);
							final GmEdgeTableWithProperties ___v1_nbrEdgeEdgeTable = __G4EdgeTable;
							int v1 = __G4EdgeTable.rNodeIdx(__v1_nbrEdge_rev);
							___v1_nbrEdgeEdgeTable.getSourceTable();
							double sum_w2 = 0.0;
							sum_w2 = 0.0;
							for (long _w1_nbrEdge = __G4EdgeTable.begin(v1), bound14 = __G4EdgeTable.begin(v1 + 1); (_w1_nbrEdge < bound14); ++_w1_nbrEdge) {
								final GmEdgeTableWithProperties ___w1_nbrEdgeEdgeTable = __G4EdgeTable;
								int w1 = __G4EdgeTable.nodeIdx(_w1_nbrEdge);
								___w1_nbrEdgeEdgeTable.getDestinationTable();
								sum_w2 += (mergedProperty5_2.get_G_rank(w1) / (mergedProperty5_2.get_G_deg(v1) * mergedProperty5_2.get_G_deg(w1)));
							}
							val += sum_w2;
						}
						// Right-side damping only when there are right sources.
						if (s_aut > 0) {
							val = (((Boolean)_G_is_start.get(merged12)) ? (damp) : (0.0)) + ((1.0 - damp) * val);
						}
					}
					_G_rank_next0.set(merged12, val);
					// Change against the old rank, which this pass leaves in place.
					diff_prv += Math.abs(val - mergedProperty5_2.get_G_rank(merged12));
				}
			}
			// Merges the segment's partial change into the shared total.
			diff.atomicAdd(diff_prv);
			checkCancellation(getOrigin());
		}
	}

	/**
	 * Publishes an undirected step by copying next ranks into the merged array after the compute
	 * pass has finished.
	 */
	private final class _foreach64 extends oracle.pgx.runtime.ThreadPool.ForEachInt
	{
		private final oracle.pgx.config.RuntimeConfig __runtimeConfig;
		private final TaskContext __origin;

		mergedProperty5 mergedProperty5_2;
		DoubleProperty _G_rank_next0;

		UndirectedGmGraph G4;
		GmGraphWithProperties _G4_WithProperties;
		GmVertexTableWithProperties __G4VertexTable;
		GmEdgeTableWithProperties __G4EdgeTable;
		GmVertexTableWithProperties __n4VertexTable;

		private _foreach64(final oracle.pgx.config.RuntimeConfig __runtimeConfig, final TaskContext __origin)
		{
			this.__runtimeConfig = __runtimeConfig;
			this.__origin = __origin;
		}

		private oracle.pgx.config.RuntimeConfig getRuntimeConfig()
		{
			return this.__runtimeConfig;
		}

		private TaskContext getOrigin()
		{
			return this.__origin;
		}

		@oracle.pgx.runtime.parallel.LoopName(value = "_foreach64") 
		@Override
		public void doSegment(int _n4_from, int _n4_to) throws InterruptedException
		{

			for (int n4 = _n4_from; (n4 < _n4_to); ++n4) {
				mergedProperty5_2.set_G_rank(n4, _G_rank_next0.get(n4));
			}
			checkCancellation(getOrigin());
		}
	}

	/**
	 * Final per-side normalisation for the undirected procedure: left ranks divided by s_hub,
	 * others by s_aut, each only when the count is positive.
	 */
	private final class _foreach65 extends oracle.pgx.runtime.ThreadPool.ForEachInt
	{
		private final oracle.pgx.config.RuntimeConfig __runtimeConfig;
		private final TaskContext __origin;

		BooleanProperty _G_is_left;
		int s_hub = 0;
		mergedProperty5 mergedProperty5_2;
		int s_aut = 0;

		UndirectedGmGraph G4;
		GmGraphWithProperties _G4_WithProperties;
		GmVertexTableWithProperties __G4VertexTable;
		GmEdgeTableWithProperties __G4EdgeTable;
		GmVertexTableWithProperties __n5VertexTable;

		private _foreach65(final oracle.pgx.config.RuntimeConfig __runtimeConfig, final TaskContext __origin)
		{
			this.__runtimeConfig = __runtimeConfig;
			this.__origin = __origin;
		}

		private oracle.pgx.config.RuntimeConfig getRuntimeConfig()
		{
			return this.__runtimeConfig;
		}

		private TaskContext getOrigin()
		{
			return this.__origin;
		}

		@oracle.pgx.runtime.parallel.LoopName(value = "_foreach65") 
		@Override
		public void doSegment(int _n5_from, int _n5_to) throws InterruptedException
		{

			for (int n5 = _n5_from; (n5 < _n5_to); ++n5) {
				if (_G_is_left.get(n5) && (s_hub > 0)) {
					mergedProperty5_2.set_G_rank(n5, ((mergedProperty5_2.get_G_rank(n5)) / s_hub));
				} else {
					if (!_G_is_left.get(n5) && (s_aut > 0)) {
						mergedProperty5_2.set_G_rank(n5, ((mergedProperty5_2.get_G_rank(n5)) / s_aut));
					}
				}
			}
			checkCancellation(getOrigin());
		}
	}

	/**
	 * Copies the final merged ranks into the caller's rank property.
	 */
	private final class _foreach66 extends oracle.pgx.runtime.ThreadPool.ForEachInt
	{
		private final oracle.pgx.config.RuntimeConfig __runtimeConfig;
		private final TaskContext __origin;

		DoubleProperty _G_rank;
		mergedProperty5 mergedProperty5_2;

		UndirectedGmGraph G4;
		GmGraphWithProperties _G4_WithProperties;
		GmVertexTableWithProperties __G4VertexTable;
		GmEdgeTableWithProperties __G4EdgeTable;
		GmVertexTableWithProperties __iter11VertexTable;

		private _foreach66(final oracle.pgx.config.RuntimeConfig __runtimeConfig, final TaskContext __origin)
		{
			this.__runtimeConfig = __runtimeConfig;
			this.__origin = __origin;
		}

		private oracle.pgx.config.RuntimeConfig getRuntimeConfig()
		{
			return this.__runtimeConfig;
		}

		private TaskContext getOrigin()
		{
			return this.__origin;
		}

		@oracle.pgx.runtime.parallel.LoopName(value = "_foreach66") 
		@Override
		public void doSegment(int _iter11_from, int _iter11_to) throws InterruptedException
		{

			for (int iter11 = _iter11_from; (iter11 < _iter11_to); ++iter11) {
				_G_rank.set(iter11, mergedProperty5_2.get_G_rank(iter11));
			}
			checkCancellation(getOrigin());
		}
	}

	/**
	 * Undirected procedure with the same checks, pass order and cleanup as the directed one. It
	 * casts the graph to UndirectedGmGraph before the try, which the entry point's instanceof test
	 * satisfies; a direct call with another graph kind fails with ClassCastException without
	 * reaching cleanup().
	 */
	@Procedure
	public void personalized_salsa_from_setUndirected0(final GmGraphWithProperties _G4_WithProperties, final VertexSet source, final @Node String _G_is_left_name, final double damp, final double tol, final int max_iter, final @Node String _G_rank_name) throws InterruptedException
	{
		final UndirectedGmGraph G4 = (UndirectedGmGraph)_G4_WithProperties.getGraph();
		final GmVertexTableWithProperties __G4VertexTable = _G4_WithProperties.getMainVertexTable();
		final GmEdgeTableWithProperties __G4EdgeTable = _G4_WithProperties.getMainEdgeTable();
		// As in the directed procedure, this check sits outside the try.
		if (!G4.isSemiSorted()) {
			throw new IllegalArgumentException(("graph " + G4) + " is not semi-sorted");
		}
		try
		{
			// A property of the wrong type fails this cast inside the try, so cleanup() still
			// runs.
			BooleanProperty _G_is_left = (BooleanProperty)_G4_WithProperties.getVertexPropertyByName(_G_is_left_name);
			if (_G_is_left.size() != G4.numVertices()) {
				throw new IllegalArgumentException(((_G_is_left + " is not a valid ") + "node") + " property for " + G4);
			}
			DoubleProperty _G_rank = (DoubleProperty)_G4_WithProperties.getVertexPropertyByName(_G_rank_name);
			if (_G_rank.size() != G4.numVertices()) {
				throw new IllegalArgumentException(((_G_rank + " is not a valid ") + "node") + " property for " + G4);
			}
			final String mergedProperty5_name = "$mergedProperty5$0";
			// Off-heap degree and rank store with one entry per vertex, registered on the graph
			// and as an app resource.
			final mergedProperty5 mergedProperty51 = new mergedProperty5(__G4VertexTable.numVertices());
			_G4_WithProperties.addVertexPropertyByName(mergedProperty5_name, mergedProperty51);
			addResource(mergedProperty51);
			final _foreach50 _foreach501 = new _foreach50(getRuntimeConfig(), getOrigin());
			_foreach501.G4 = G4;
			_foreach501._G4_WithProperties = _G4_WithProperties;
			_foreach501.__G4VertexTable = __G4VertexTable;
			_foreach501.__G4EdgeTable = __G4EdgeTable;
			_foreach501._G_rank = _G_rank;
			_foreach501.mergedProperty5_2 = mergedProperty51;
			_foreach501.from = 0;
			_foreach501.to = __G4VertexTable.numVertices();
			oracle.pgx.runtime.Parallel.foreach(_foreach501);
			int N = 0;
			int M = 0;
			// An int overflow of the source size throws ArithmeticException here.
			M = Math.toIntExact(source.size());
			N = __G4VertexTable.numVertices();
			final _foreach51 _foreach511 = new _foreach51(getRuntimeConfig(), getOrigin());
			// With no sources or no vertices the ranks are returned unchanged through the
			// copy-back pass.
			if ((M == 0) || (N == 0)) {
				_foreach511.G4 = G4;
				_foreach511._G4_WithProperties = _G4_WithProperties;
				_foreach511.__G4VertexTable = __G4VertexTable;
				_foreach511.__G4EdgeTable = __G4EdgeTable;
				_foreach511.mergedProperty5_2 = mergedProperty51;
				_foreach511._G_rank = _G_rank;
				_foreach511.from = 0;
				_foreach511.to = __G4VertexTable.numVertices();
				oracle.pgx.runtime.Parallel.foreach(_foreach511);
				mergedProperty51.close();
				return;
			} else {
				// Uses its own temporary property names, distinct from the ones the directed
				// procedure adds.
				final String _G_is_start_name = "$_G_is_start$0";
				final BooleanProperty _G_is_start = new BooleanProperty(getDataStructureFactory().allocateBooleanArray(__G4VertexTable.numVertices()));
				_G4_WithProperties.addVertexPropertyByName(_G_is_start_name, _G_is_start);
				addResource(_G_is_start);
				double diff = 0.0;
				int cnt = 0;
				int num_hubs = 0;
				int cnt_n0 = 0;
				int num_auths = 0;
				int s_hub = 0;
				int cnt_n1 = 0;
				int s_aut = 0;
				int cnt_n3 = 0;
				cnt_n3 = 0;
				cnt_n1 = 0;
				cnt_n0 = 0;
				num_hubs = 0;
				cnt = 0;
				// Degrees and the left count must be known before any step divides by them.
				final _foreach52 _foreach521 = new _foreach52(getRuntimeConfig(), getOrigin());
				_foreach521.cnt_n0.set(cnt_n0);
				_foreach521.G4 = G4;
				_foreach521._G4_WithProperties = _G4_WithProperties;
				_foreach521.__G4VertexTable = __G4VertexTable;
				_foreach521.__G4EdgeTable = __G4EdgeTable;
				_foreach521._G_is_left = _G_is_left;
				_foreach521.mergedProperty5_2 = mergedProperty51;
				_foreach521.from = 0;
				_foreach521.to = __G4VertexTable.numVertices();
				oracle.pgx.runtime.Parallel.foreach(_foreach521);
				cnt_n0 = _foreach521.cnt_n0.get();
				final _foreach53 _foreach531 = new _foreach53(source, getRuntimeConfig(), getOrigin());
				_foreach531.G4 = G4;
				_foreach531._G4_WithProperties = _G4_WithProperties;
				_foreach531.__G4VertexTable = __G4VertexTable;
				_foreach531.__G4EdgeTable = __G4EdgeTable;
				_foreach531.source = source;
				_foreach531.cnt_n1.set(cnt_n1);
				_foreach531.cnt_n3.set(cnt_n3);
				_foreach531._G_is_left = _G_is_left;
				oracle.pgx.runtime.Parallel.foreach(_foreach531);
				cnt_n1 = _foreach531.cnt_n1.get();
				cnt_n3 = _foreach531.cnt_n3.get();
				final _foreach54 _foreach541 = new _foreach54(getRuntimeConfig(), getOrigin());
				_foreach541.G4 = G4;
				_foreach541._G4_WithProperties = _G4_WithProperties;
				_foreach541.__G4VertexTable = __G4VertexTable;
				_foreach541.__G4EdgeTable = __G4EdgeTable;
				_foreach541._G_is_start = _G_is_start;
				_foreach541.from = 0;
				_foreach541.to = __G4VertexTable.numVertices();
				oracle.pgx.runtime.Parallel.foreach(_foreach541);
				// Example: 8 vertices with 3 left and sources all on the right give num_hubs 3,
				// num_auths 5, s_hub 0 and s_aut 2, which selects the all-right initial ranks.
				num_hubs = cnt_n0;
				num_auths = N - num_hubs;
				s_hub = cnt_n1;
				s_aut = cnt_n3;
				final _foreach55 _foreach551 = new _foreach55(getRuntimeConfig(), getOrigin());
				final _foreach56 _foreach561 = new _foreach56(getRuntimeConfig(), getOrigin());
				final _foreach57 _foreach571 = new _foreach57(getRuntimeConfig(), getOrigin());
				// A non-empty source set makes at least one count positive, so one of the three
				// initial-rank branches runs.
				if ((s_hub > 0) && (s_aut > 0)) {
					_foreach551.G4 = G4;
					_foreach551._G4_WithProperties = _G4_WithProperties;
					_foreach551.__G4VertexTable = __G4VertexTable;
					_foreach551.__G4EdgeTable = __G4EdgeTable;
					_foreach551.mergedProperty5_2 = mergedProperty51;
					_foreach551.from = 0;
					_foreach551.to = __G4VertexTable.numVertices();
					oracle.pgx.runtime.Parallel.foreach(_foreach551);
				} else {
					if ((s_hub > 0) && (s_aut == 0)) {
						_foreach561.G4 = G4;
						_foreach561._G4_WithProperties = _G4_WithProperties;
						_foreach561.__G4VertexTable = __G4VertexTable;
						_foreach561.__G4EdgeTable = __G4EdgeTable;
						_foreach561.num_auths = num_auths;
						_foreach561._G_is_left = _G_is_left;
						_foreach561.mergedProperty5_2 = mergedProperty51;
						_foreach561.from = 0;
						_foreach561.to = __G4VertexTable.numVertices();
						oracle.pgx.runtime.Parallel.foreach(_foreach561);
					} else {
						if ((s_hub == 0) && (s_aut > 0)) {
							_foreach571.G4 = G4;
							_foreach571._G4_WithProperties = _G4_WithProperties;
							_foreach571.__G4VertexTable = __G4VertexTable;
							_foreach571.__G4EdgeTable = __G4EdgeTable;
							_foreach571.num_hubs = num_hubs;
							_foreach571._G_is_left = _G_is_left;
							_foreach571.mergedProperty5_2 = mergedProperty51;
							_foreach571.from = 0;
							_foreach571.to = __G4VertexTable.numVertices();
							oracle.pgx.runtime.Parallel.foreach(_foreach571);
						}
					}
				}
				// Sources are seeded after the side-wide defaults so that their values prevail.
				final _foreach58 _foreach581 = new _foreach58(source, getRuntimeConfig(), getOrigin());
				_foreach581.G4 = G4;
				_foreach581._G4_WithProperties = _G4_WithProperties;
				_foreach581.__G4VertexTable = __G4VertexTable;
				_foreach581.__G4EdgeTable = __G4EdgeTable;
				_foreach581.source = source;
				_foreach581._G_is_start = _G_is_start;
				_foreach581.s_aut = s_aut;
				_foreach581.mergedProperty5_2 = mergedProperty51;
				_foreach581.s_hub = s_hub;
				_foreach581._G_is_left = _G_is_left;
				oracle.pgx.runtime.Parallel.foreach(_foreach581);
				final String _G_rank_next0_name = "$_G_rank_next0$0";
				final DoubleProperty _G_rank_next0 = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(__G4VertexTable.numVertices()));
				_G4_WithProperties.addVertexPropertyByName(_G_rank_next0_name, _G_rank_next0);
				addResource(_G_rank_next0);
				final _foreach59 _foreach591 = new _foreach59(getRuntimeConfig(), getOrigin());
				final _foreach64 _foreach641 = new _foreach64(getRuntimeConfig(), getOrigin());
				// At least one step always runs; the loop ends when the summed change is at most
				// tol or cnt reaches max_iter.
				do
				{
					++cnt;
					diff = 0.0;
					// Reset the atomic total so each step's tolerance test sees only its own
					// change.
					_foreach591.diff.set(diff);
					_foreach591.mergedProperty5_2 = mergedProperty51;
					_foreach591._G_rank_next0 = _G_rank_next0;
					_foreach591.s_aut = s_aut;
					_foreach591.damp = damp;
					_foreach591._G_is_start = _G_is_start;
					_foreach591.s_hub = s_hub;
					_foreach591._G_is_left = _G_is_left;
					_foreach591.G4 = G4;
					_foreach591._G4_WithProperties = _G4_WithProperties;
					_foreach591.__G4VertexTable = __G4VertexTable;
					_foreach591.__G4EdgeTable = __G4EdgeTable;
					_foreach591.from = 0;
					_foreach591.to = __G4VertexTable.numVertices();
					oracle.pgx.runtime.Parallel.foreach(_foreach591);
					diff = _foreach591.diff.get();
					// The copy pass must come after the compute pass finishes, since the compute
					// pass still reads old ranks.
					_foreach641.G4 = G4;
					_foreach641._G4_WithProperties = _G4_WithProperties;
					_foreach641.__G4VertexTable = __G4VertexTable;
					_foreach641.__G4EdgeTable = __G4EdgeTable;
					_foreach641._G_rank_next0 = _G_rank_next0;
					_foreach641.mergedProperty5_2 = mergedProperty51;
					_foreach641.from = 0;
					_foreach641.to = __G4VertexTable.numVertices();
					oracle.pgx.runtime.Parallel.foreach(_foreach641);
					checkCancellation(getOrigin());
				} while ((diff > tol) && (cnt < max_iter));
				// Normalisation happens once, after the final step.
				final _foreach65 _foreach651 = new _foreach65(getRuntimeConfig(), getOrigin());
				_foreach651.G4 = G4;
				_foreach651._G4_WithProperties = _G4_WithProperties;
				_foreach651.__G4VertexTable = __G4VertexTable;
				_foreach651.__G4EdgeTable = __G4EdgeTable;
				_foreach651.s_aut = s_aut;
				_foreach651.mergedProperty5_2 = mergedProperty51;
				_foreach651.s_hub = s_hub;
				_foreach651._G_is_left = _G_is_left;
				_foreach651.from = 0;
				_foreach651.to = __G4VertexTable.numVertices();
				oracle.pgx.runtime.Parallel.foreach(_foreach651);
				final _foreach66 _foreach661 = new _foreach66(getRuntimeConfig(), getOrigin());
				_foreach661.G4 = G4;
				_foreach661._G4_WithProperties = _G4_WithProperties;
				_foreach661.__G4VertexTable = __G4VertexTable;
				_foreach661.__G4EdgeTable = __G4EdgeTable;
				_foreach661.mergedProperty5_2 = mergedProperty51;
				_foreach661._G_rank = _G_rank;
				_foreach661.from = 0;
				_foreach661.to = __G4VertexTable.numVertices();
				oracle.pgx.runtime.Parallel.foreach(_foreach661);
				// Releases the temporaries on the normal path; the guarded close of the merged
				// array makes a repeated close harmless.
				_G_is_start.close();
				_G_rank_next0.close();
				mergedProperty51.close();
				return;
			}
		}

		finally {
			this.cleanup();
		}
	}

	/**
	 * Checks that the graph is semi-sorted and then always throws UnsupportedOperationException,
	 * so no ranks are computed for multitable graphs; because the throw is inside the try,
	 * cleanup() still runs.
	 */
	@Procedure
	public void personalized_salsa_from_setHeterogeneous0(final GmGraphWithProperties _G5_WithProperties, final VertexSet source, final @Node String _G_is_left_name, final double damp, final double tol, final int max_iter, final @Node String _G_rank_name) throws InterruptedException
	{
		final GmGraph G5 = _G5_WithProperties.getGraph();
		if (!G5.isSemiSorted()) {
			throw new IllegalArgumentException(("graph " + G5) + " is not semi-sorted");
		}
		try
		{
			throw new UnsupportedOperationException(("the following features are not supported for heterogeneous graphs" + ": ") + "collections containing graph types");
		}

		finally {
			this.cleanup();
		}
	}

	/**
	 * Reports whether an argument of a named procedure is written. For each of the four procedure
	 * names, indexes 0 to 5 are inputs and index 6, the rank property name, is the only output;
	 * any other index or name throws IllegalArgumentException, and a null name throws
	 * NullPointerException.
	 */
	public boolean isOutArg(final String procedureName, final int argIndex)
	{
		// Checked first because switching on a null string would itself throw NullPointerException
		// without this message.
		if (procedureName == null) {
			throw new NullPointerException("procedureName must not be null");
		}
		switch (procedureName)
		{
			case "personalized_salsa_from_set":
			{
				switch (argIndex)
				{
					case 0:
					{
						return false;
					}
					case 1:
					{
						return false;
					}
					case 2:
					{
						return false;
					}
					case 3:
					{
						return false;
					}
					case 4:
					{
						return false;
					}
					case 5:
					{
						return false;
					}
					// Index 6 is _G_rank_name, the property that receives the computed ranks.
					case 6:
					{
						return true;
					}
					// Indexes outside 0 to 6, negative ones included, are rejected.
					default:
						throw new IllegalArgumentException(("invalid argument index " + argIndex) + " for procedure " + procedureName);
				}
			}
			case "personalized_salsa_from_setDirected0":
			{
				switch (argIndex)
				{
					case 0:
					{
						return false;
					}
					case 1:
					{
						return false;
					}
					case 2:
					{
						return false;
					}
					case 3:
					{
						return false;
					}
					case 4:
					{
						return false;
					}
					case 5:
					{
						return false;
					}
					// The directed procedure takes the same argument order as the entry point, so
					// the rank name is again index 6.
					case 6:
					{
						return true;
					}
					default:
						throw new IllegalArgumentException(("invalid argument index " + argIndex) + " for procedure " + procedureName);
				}
			}
			case "personalized_salsa_from_setUndirected0":
			{
				switch (argIndex)
				{
					case 0:
					{
						return false;
					}
					case 1:
					{
						return false;
					}
					case 2:
					{
						return false;
					}
					case 3:
					{
						return false;
					}
					case 4:
					{
						return false;
					}
					case 5:
					{
						return false;
					}
					// The undirected procedure also writes only its rank argument.
					case 6:
					{
						return true;
					}
					default:
						throw new IllegalArgumentException(("invalid argument index " + argIndex) + " for procedure " + procedureName);
				}
			}
			case "personalized_salsa_from_setHeterogeneous0":
			{
				switch (argIndex)
				{
					case 0:
					{
						return false;
					}
					case 1:
					{
						return false;
					}
					case 2:
					{
						return false;
					}
					case 3:
					{
						return false;
					}
					case 4:
					{
						return false;
					}
					case 5:
					{
						return false;
					}
					// The heterogeneous procedure declares the same output index even though it
					// always throws.
					case 6:
					{
						return true;
					}
					default:
						throw new IllegalArgumentException(("invalid argument index " + argIndex) + " for procedure " + procedureName);
				}
			}
			// Names other than the four procedures above are rejected.
			default:
				throw new IllegalArgumentException("unknown procedure name: " + procedureName);
		}
	}

}
