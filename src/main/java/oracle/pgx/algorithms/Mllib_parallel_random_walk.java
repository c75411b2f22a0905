/*
 * Generates random-walk strings for the vertices of a graph. It picks one of three procedures by
 * graph kind, and each one validates the graph and then runs a parallel loop over vertex ids. Each
 * loop body builds num_walks walks per starting vertex through a matching create_walk method and
 * writes their concatenation into a string vertex property whose name the caller supplies. Steps
 * within a walk are vertex strings joined by carriage returns, and every walk is followed by a
 * pipe. The heterogeneous path visits each vertex table in turn, but its walk builder throws.
 * isOutArg reports which procedure argument is written.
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
import oracle.pgx.runtime.annotation.Local;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.annotation.ProxyProcedure;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.scalar.GmAtomicInteger;

public final class Mllib_parallel_random_walk extends App {
	public Mllib_parallel_random_walk() {
		this(null);
    }
	 
	public Mllib_parallel_random_walk(TaskContext origin) {
		super(origin);
	}
	
	/**
	 * Entry point that forwards all four arguments unchanged to the variant matching the graph's
	 * kind.
	 */
	@ProxyProcedure
	public void mllib_parallel_random_walk(
		GmGraphWithProperties graphWithProperties,
		int length,
		int num_walks,
		@Node String __out_walks
	) throws InterruptedException {
		// The undirected check comes first, so an undirected graph takes that path even if it is
		// also multitable. Only non-undirected multitable graphs go to the heterogeneous variant,
		// and everything else is treated as directed.
		if (graphWithProperties.getGraph() instanceof UndirectedGmGraph) {
			mllib_parallel_random_walkUndirected0(graphWithProperties, length, num_walks, __out_walks);
		} else if (graphWithProperties.getGraph().isMultitable()) {
			mllib_parallel_random_walkHeterogeneous0(graphWithProperties, length, num_walks, __out_walks);
		} else {
			mllib_parallel_random_walkDirected0(graphWithProperties, length, num_walks, __out_walks);
		}
	}
	
	/**
	 * Per-segment worker for the directed path. The procedure fills its fields before
	 * Parallel.foreach, and each doSegment call covers the half-open id range from _u_fromId up to
	 * _u_toId of the main vertex table.
	 */
	private final class DirectedWalkLoop extends ThreadPool.ForEachInt {
		GmGraph graph;
		GmStringProperty __out_walks;
		int num_walks;
		/**
		 * Set by the procedure before the loop starts, and read once per walk with get().
		 */
		GmAtomicInteger length = new GmAtomicInteger(0);
		GmGraphWithProperties graphWithProperties;
		GmVertexTableWithProperties vertexTable;
		GmEdgeTableWithProperties edgeTable;
        GmVertexTableWithProperties nodeVertexTable;
		private final RuntimeConfig runtimeConfig;
		private final TaskContext origin;
		
		private DirectedWalkLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
			this.runtimeConfig = runtimeConfig;
			this.origin = origin;
		}
		
		private RuntimeConfig getRuntimeConfig() {
			return runtimeConfig;
		}
		
		private TaskContext getOrigin() {
			return origin;
		}
		
		@LoopName("_foreach12")
		public void doSegment(int _u_fromId, int _u_toId) throws InterruptedException {
			for (int _u = _u_fromId; _u < _u_toId; _u++) {
				// Only vertices with positive out-degree get walks. Other vertices are skipped, so
				// this loop never writes their property entry.
				if ((int) vertexTable.outDegree(_u) > 0) {
					String walk = "";
					int walk_count = 0;
					walk = "";
					walk_count = 0;
					// With num_walks at 0 or below the body never runs, and an empty string is
					// stored for the vertex.
					while (walk_count < num_walks) {
						walk_count = walk_count + 1;
						walk = walk + create_walkDirected0(graphWithProperties, _u, nodeVertexTable, length.get());
						// Every walk, the last one included, is followed by a pipe. For example,
						// num_walks 2 with length 2 gives a\rb|a\rc|.
						walk = walk + "|";
						// Cancellation is checked after each walk, so a vertex with many walks can
						// be interrupted between them.
						TaskContext _s_context = getOrigin();
						Mllib_parallel_random_walk.checkCancellation(_s_context);
					}
					// Each iteration writes only the slot of its own id _u.
					__out_walks.set(_u, walk);
				}
			}
			// This check also runs for segments where no vertex qualified for walks.
			TaskContext _s_context = getOrigin();
			Mllib_parallel_random_walk.checkCancellation(_s_context);
		}
	}
	
	@Procedure
	public void mllib_parallel_random_walkDirected0(
		GmGraphWithProperties graphWithProperties,
		int length,
		int num_walks,
		@Node String __out_walks
	) throws InterruptedException {
		GmGraph graph = graphWithProperties.getGraph();
		GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
		GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
		// This check sits before the try, so a graph that is not semi-sorted throws without
		// cleanup() running.
		if (!graph.isSemiSorted()) {
			throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
		}
		try {
			// If the named property does not hold strings, the cast throws ClassCastException.
			// That happens inside the try, so cleanup still runs.
			GmStringProperty walks = (GmStringProperty) graphWithProperties.getVertexPropertyByName(__out_walks);
			// A property whose size differs from the vertex count is rejected before any walk
			// starts.
			if (walks.size() != graph.numVertices()) {
				throw new IllegalArgumentException(walks + " is not a valid " + "node" + " property for " + graph);
			}
			// The loop receives this App's runtime config and task context, and doSegment uses the
			// context for its cancellation checks.
			DirectedWalkLoop loop = new DirectedWalkLoop(getRuntimeConfig(), getOrigin());
			loop.length.set(length);
			loop.num_walks = num_walks;
			loop.__out_walks = walks;
			loop.graph = graph;
			loop.graphWithProperties = graphWithProperties;
			loop.vertexTable = vertexTable;
			loop.edgeTable = edgeTable;
			loop.from = 0;
			// The loop covers every id from 0 up to the main vertex table's count.
			loop.to = vertexTable.numVertices();
			Parallel.foreach(loop);
		} finally {
			// Runs whether the parallel loop finishes or throws, cancellation included.
			this.cleanup();
		}
	}
	
	/**
	 * Same structure as DirectedWalkLoop, but it holds an UndirectedGmGraph and calls
	 * create_walkUndirected0.
	 */
	private final class UndirectedWalkLoop extends ThreadPool.ForEachInt {
		UndirectedGmGraph graph;
		GmStringProperty __out_walks;
		int num_walks;
		GmAtomicInteger length = new GmAtomicInteger(0);
		GmGraphWithProperties graphWithProperties;
		GmVertexTableWithProperties vertexTable;
		GmEdgeTableWithProperties edgeTable;
        GmVertexTableWithProperties nodeVertexTable;
		private final RuntimeConfig runtimeConfig;
		private final TaskContext origin;
		
		private UndirectedWalkLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
			this.runtimeConfig = runtimeConfig;
			this.origin = origin;
		}
		
		private RuntimeConfig getRuntimeConfig() {
			return runtimeConfig;
		}
		
		private TaskContext getOrigin() {
			return origin;
		}
		
		@LoopName("_foreach13")
		public void doSegment(int _u_fromId, int _u_toId) throws InterruptedException {
			for (int _u = _u_fromId; _u < _u_toId; _u++) {
				if ((int) vertexTable.outDegree(_u) > 0) {
					String walk = "";
					int walk_count = 0;
					walk = "";
					walk_count = 0;
					while (walk_count < num_walks) {
						walk_count = walk_count + 1;
						walk = walk + create_walkUndirected0(graphWithProperties, _u, nodeVertexTable, length.get());
						walk = walk + "|";
						TaskContext _s_context = getOrigin();
						Mllib_parallel_random_walk.checkCancellation(_s_context);
					}
					__out_walks.set(_u, walk);
				}
			}
			TaskContext _s_context = getOrigin();
			Mllib_parallel_random_walk.checkCancellation(_s_context);
		}
	}
	
	@Procedure
	public void mllib_parallel_random_walkUndirected0(
		GmGraphWithProperties graphWithProperties,
		int length,
		int num_walks,
		@Node String __out_walks
	) throws InterruptedException {
		// The dispatcher routes only UndirectedGmGraph instances here. A direct call with another
		// graph type throws ClassCastException at this cast.
		UndirectedGmGraph graph = (UndirectedGmGraph) graphWithProperties.getGraph();
		GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
		GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
		if (!graph.isSemiSorted()) {
			throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
		}
		try {
			GmStringProperty walks = (GmStringProperty) graphWithProperties.getVertexPropertyByName(__out_walks);
			if (walks.size() != graph.numVertices()) {
				throw new IllegalArgumentException(walks + " is not a valid " + "node" + " property for " + graph);
			}
			UndirectedWalkLoop loop = new UndirectedWalkLoop(getRuntimeConfig(), getOrigin());
			loop.length.set(length);
			loop.num_walks = num_walks;
			loop.__out_walks = walks;
			loop.graph = graph;
			loop.graphWithProperties = graphWithProperties;
			loop.vertexTable = vertexTable;
			loop.edgeTable = edgeTable;
			loop.from = 0;
			loop.to = vertexTable.numVertices();
			Parallel.foreach(loop);
		} finally {
			this.cleanup();
		}
	}
	
	/**
	 * Heterogeneous worker. It holds the property name rather than a property object, because
	 * doSegment looks the property up in whichever vertex table is currently assigned.
	 */
	private final class HeterogeneousWalkLoop extends ThreadPool.ForEachInt {
		GmGraph graph;
		String walksName;
		int num_walks;
		GmAtomicInteger length = new GmAtomicInteger(0);
		GmGraphWithProperties graphWithProperties;
		GmVertexTableWithProperties nodeVertexTable;
		GmSetProperty<String> nodeLabels;
		private final RuntimeConfig runtimeConfig;
		private final TaskContext origin;
		
		private HeterogeneousWalkLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
			this.runtimeConfig = runtimeConfig;
			this.origin = origin;
		}
		
		private RuntimeConfig getRuntimeConfig() {
			return runtimeConfig;
		}
		
		private TaskContext getOrigin() {
			return origin;
		}
		
		@LoopName("_foreach14")
		public void doSegment(int _u_fromId, int _u_toId) throws InterruptedException {
			// Looked up once per segment, from the table currently assigned to nodeVertexTable.
			GmStringProperty _u_walksProperty = (GmStringProperty) nodeVertexTable.getPropertyByName(walksName);
			for (int _u = _u_fromId; _u < _u_toId; _u++) {
				// Out-degree is read from the current table, with _u as an id local to that table.
				if ((int) nodeVertexTable.outDegree(_u) > 0) {
					String walk = "";
					int walk_count = 0;
					walk = "";
					walk_count = 0;
					while (walk_count < num_walks) {
						walk_count = walk_count + 1;
						// create_walkHeterogeneous0 always throws. So when num_walks is at least
						// 1, the first vertex with positive out-degree ends the procedure with
						// UnsupportedOperationException.
						walk = walk + create_walkHeterogeneous0(graphWithProperties, _u, nodeVertexTable, length.get());
						walk = walk + "|";
						TaskContext _s_context = getOrigin();
						Mllib_parallel_random_walk.checkCancellation(_s_context);
					}
					_u_walksProperty.set(_u, walk);
				}
			}
			TaskContext _s_context = getOrigin();
			Mllib_parallel_random_walk.checkCancellation(_s_context);
		}
	}
	
	/**
	 * Unlike the other two variants, this one does no single-property size check and instead
	 * resolves the walks property per vertex table.
	 */
	@Procedure
	public void mllib_parallel_random_walkHeterogeneous0(
		GmGraphWithProperties graphWithProperties,
		int length,
		int num_walks,
		@Node String __out_walks
	) throws InterruptedException {
		GmGraph graph = graphWithProperties.getGraph();
		if (!graph.isSemiSorted()) {
			throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
		}
		try {
			// One loop object serves every vertex table, and its fields are reassigned for each
			// table before that table's Parallel.foreach call.
			HeterogeneousWalkLoop loop = new HeterogeneousWalkLoop(getRuntimeConfig(), getOrigin());
			for (GmVertexTableWithProperties _v_nodeVertexTable : graphWithProperties.getVertexTables()) {
				GmSetProperty<String> nodeLabels = _v_nodeVertexTable.getVertexLabels();
				loop.nodeVertexTable = _v_nodeVertexTable;
				loop.nodeLabels = nodeLabels;
				loop.from = 0;
				// Ids range over the current table only, starting again at 0 for each table.
				loop.to = _v_nodeVertexTable.numVertices();
				loop.length.set(length);
				loop.num_walks = num_walks;
				loop.walksName = __out_walks;
				loop.graph = graph;
				loop.graphWithProperties = graphWithProperties;
				Parallel.foreach(loop);
			}
		} finally {
			this.cleanup();
		}
	}
	
	/**
	 * Builds one walk of length vertices starting at n. Each iteration records the current vertex
	 * and then moves to graph.pickRandomNeighbor(current), and the final vertex is appended after
	 * the loop. For example, length 3 records v0 and v1, makes two moves and returns v0\rv1\rv2. A
	 * length of 1 or less skips the loop and returns only the start vertex.
	 */
	@Local
	private String create_walkDirected0(
		GmGraphWithProperties graphWithProperties,
		@Node int n,
		@Node GmVertexTableWithProperties nodeVertexTable,
		int length
	) throws InterruptedException {
		GmGraph graph = graphWithProperties.getGraph();
		GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
		graphWithProperties.getMainEdgeTable();
		GmVertexTableWithProperties nodeTable = nodeVertexTable;
		String walk = "";
		int i = 0;
		int current = -1;
		GmVertexTableWithProperties currentVertexTable = null;
		current = n;
		currentVertexTable = vertexTable;
		i = 0;
		walk = "";
		while (i < length - 1) {
			i = i + 1;
			// Each vertex is rendered with the main vertex table's entityToString and followed by
			// a carriage-return separator.
			walk = walk + vertexTable.entityToString(current) + "\r";
			current = graph.pickRandomNeighbor(current);
			currentVertexTable = vertexTable;
			TaskContext _s_context = getOrigin();
			// Checked after every step, so a long walk can be cancelled partway through.
			checkCancellation(_s_context);
		}
		// The last vertex gets no trailing separator, so a walk of length 3 holds two separators.
		walk = walk + vertexTable.entityToString(current);
		return walk;
	}
	
	/**
	 * Same as create_walkDirected0, except that neighbors are drawn from the undirected graph.
	 */
	@Local
	private String create_walkUndirected0(
		GmGraphWithProperties graphWithProperties,
		@Node int n,
		@Node GmVertexTableWithProperties nodeVertexTable,
		int length
	) throws InterruptedException {
		UndirectedGmGraph graph = (UndirectedGmGraph) graphWithProperties.getGraph();
		GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
		graphWithProperties.getMainEdgeTable();
		GmVertexTableWithProperties nodeTable = nodeVertexTable;
		String walk = "";
		int i = 0;
		int current = -1;
		GmVertexTableWithProperties currentVertexTable = null;
		current = n;
		currentVertexTable = vertexTable;
		i = 0;
		walk = "";
		while (i < length - 1) {
			i = i + 1;
			walk = walk + vertexTable.entityToString(current) + "\r";
			current = graph.pickRandomNeighbor(current);
			currentVertexTable = vertexTable;
			TaskContext _s_context = getOrigin();
			checkCancellation(_s_context);
		}
		walk = walk + vertexTable.entityToString(current);
		return walk;
	}
	
	/**
	 * Reads the graph and then throws unconditionally, so no heterogeneous walk is ever produced.
	 */
	@Local
	private String create_walkHeterogeneous0(
		GmGraphWithProperties graphWithProperties,
		@Node int n,
		@Node GmVertexTableWithProperties nodeVertexTable,
		int length
	) throws InterruptedException {
		graphWithProperties.getGraph();
		throw new UnsupportedOperationException("the following features are not supported for heterogeneous graphs: local procedures");
	}
	
	/**
	 * Reports, for each of the four procedures, whether the argument at argIndex is written. Only
	 * index 3, the walks property name, is an output, and indices 0 to 2 are inputs.
	 */
	public boolean isOutArg(
		String procedureName,
		int argIndex
	) {
		// A switch on a null String would throw a NullPointerException with no message, so null is
		// rejected here with a named one.
		if (procedureName == null) {
			throw new NullPointerException("procedureName must not be null");
		}
		switch (procedureName) {
		
		case "mllib_parallel_random_walk":
			switch (argIndex) {
				case 0: return false;
				case 1: return false;
				case 2: return false;
				case 3: return true;
				default: throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
			}
		
		case "mllib_parallel_random_walkDirected0":
			switch (argIndex) {
				case 0: return false;
				case 1: return false;
				case 2: return false;
				case 3: return true;
				default: throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
			}
		
		case "mllib_parallel_random_walkUndirected0":
			switch (argIndex) {
				case 0: return false;
				case 1: return false;
				case 2: return false;
				case 3: return true;
				default: throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
			}
		
		case "mllib_parallel_random_walkHeterogeneous0":
			switch (argIndex) {
				case 0: return false;
				case 1: return false;
				case 2: return false;
				case 3: return true;
				default: throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
			}
		
		// Any name other than the four listed procedures throws IllegalArgumentException, as does
		// any index outside 0 to 3 in the inner switches.
		default: throw new IllegalArgumentException("unknown procedure name: " + procedureName);
		}
	}
}
