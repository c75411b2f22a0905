/*
 * Computes HITS authority and hub scores for every vertex and writes them into two double vertex
 * properties named by the caller. The public entry point picks one of three procedures by graph
 * kind: undirected, multi-table (heterogeneous) or plain directed. Each procedure runs the same
 * schedule. Both scores start at 1.0. Then, for max_iter rounds, it recomputes authority from hub
 * scores, divides by the L2 norm, then recomputes hub from the new authority scores and normalizes
 * the same way. The per-vertex work runs in ThreadPool.ForEachInt workers handed to
 * Parallel.foreach. Each worker gets its inputs through plain fields that the caller sets before
 * each run.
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
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.scalar.GmAtomicDouble;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * Runs inside the App runtime. The procedures call getRuntimeConfig, getOrigin, checkCancellation
 * and cleanup from the superclass, and isOutArg reports which procedure arguments receive results.
 */
public final class Hits
extends App
{
	/**
	 * A null origin is passed through to the TaskContext constructor, so the workers receive that
	 * null as their origin too.
	 */
	public Hits()
	{
		this(null);
	}
	public Hits(TaskContext origin)
	{
		super(origin);
	}
	/**
	 * Only dispatches. The graph kind decides which of the three procedures fills the authName and
	 * hubName properties, and all three take the same arguments.
	 */
	@ProxyProcedure
	public void hits(GmGraphWithProperties graphWithProperties, int max_iter, @Node String authName, @Node String hubName)
	throws InterruptedException
	{
		// The undirected test comes first, so an undirected graph takes the undirected path even
		// if it reports isMultitable.
		if (graphWithProperties.getGraph() instanceof UndirectedGmGraph) 
		{
			hitsUndirected0(graphWithProperties, max_iter, authName, hubName);
		} else if ((graphWithProperties.getGraph().isMultitable())) 
		{
			hitsHeterogeneous0(graphWithProperties, max_iter, authName, hubName);
		} else 
		{
			hitsDirected0(graphWithProperties, max_iter, authName, hubName);
		}
	}
	/**
	 * Sets both scores of each vertex in [start, end) to 1.0, the starting value for the
	 * iteration. Only the auth and hub fields are read; the caller sets the others as well.
	 */
	private final class DirectedInit
	extends ThreadPool.ForEachInt
	{
		private final RuntimeConfig runtimeConfig;
		private final TaskContext origin;
		DoubleProperty hub;
		DoubleProperty auth;
		GmGraph graph;
		GmGraphWithProperties graphWithProperties;
		GmVertexTableWithProperties vertexTable;
		GmEdgeTableWithProperties edgeTable;
		GmVertexTableWithProperties mergedVertexTable;
		private DirectedInit(RuntimeConfig runtimeConfig, TaskContext origin)
		{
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
		public void doSegment(int start, int end) throws InterruptedException
		{
			int vertex;
			vertex = (int)(start);
			while (vertex < (int)(end))
			{
				this.auth.set(vertex, 1.0);
				this.hub.set(vertex, 1.0);
				vertex++;
			}
			// Cancellation is checked once per segment, after all of its vertices are written, not
			// once per vertex.
			Hits.checkCancellation(this.getOrigin());
		}
	}
	/**
	 * Sets each vertex's authority to the sum of the hub scores of the vertices on its incoming
	 * edges, and adds the squares of those new values into the shared norm. Reads hub and writes
	 * auth, so the two properties must be distinct for the sums to use a consistent hub vector.
	 */
	private final class DirectedAuthUpdate
	extends ThreadPool.ForEachInt
	{
		private final RuntimeConfig runtimeConfig;
		private final TaskContext origin;
		DoubleProperty auth;
		DoubleProperty hub;
		GmGraph graph;
		GmAtomicDouble norm;
		GmGraphWithProperties graphWithProperties;
		GmVertexTableWithProperties vertexTable;
		GmEdgeTableWithProperties edgeTable;
		GmVertexTableWithProperties p0VertexTable;
		private DirectedAuthUpdate(RuntimeConfig runtimeConfig, TaskContext origin)
		{
			this.norm = new GmAtomicDouble(0.0);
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
		public void doSegment(int start, int end) throws InterruptedException
		{
			// The sum of squares is kept per segment so that the shared atomic is touched once per
			// segment, not once per vertex.
			double localNorm;
			localNorm = 0.0;
			int vertex;
			vertex = (int)(start);
			while (vertex < (int)(end))
			{
				double value;
				value = 0.0;
				double p0;
				p0 = 0.0;
				p0 = 0.0;
				long begin_p0;
				// The reverse edges of a vertex occupy [rBegin(vertex), rBegin(vertex + 1)). For
				// example, rBegin(3) = 5 and rBegin(4) = 8 give reverse edges 5, 6 and 7, so
				// vertex 3 sums three hub values.
				begin_p0 = this.edgeTable.rBegin((vertex + 1));
				long rEdge;
				rEdge = this.edgeTable.rBegin(vertex);
				while (rEdge < begin_p0)
				{
					this.edgeTable.eRev2Idx(rEdge);
					int t;
					// rNodeIdx gives the vertex at the other end of the reverse edge, which is the
					// source whose hub score feeds this authority.
					t = this.edgeTable.rNodeIdx(rEdge);
					this.edgeTable.getSourceTable();
					p0 = (p0 + this.hub.get(t));
					rEdge += 1L;
				}
				value = p0;
				this.auth.set(vertex, value);
				// Squares are summed here, and the caller takes the square root after all segments
				// finish. For example, authorities 2, 1 and 0 add 5 to the norm.
				localNorm = (localNorm + (value * value));
				vertex++;
			}
			// GmAtomicDouble.atomicAdd lets concurrent segments add into one total. The caller
			// must reset the total to zero before each run.
			this.norm.atomicAdd(localNorm);
			Hits.checkCancellation(this.getOrigin());
		}
	}
	/**
	 * Divides every authority in the range by the norm value the caller stored in the plain norm
	 * field before the run. The caller computes that value as the square root of
	 * DirectedAuthUpdate's total.
	 */
	private final class DirectedAuthNormalize
	extends ThreadPool.ForEachInt
	{
		private final RuntimeConfig runtimeConfig;
		private final TaskContext origin;
		DoubleProperty auth;
		double norm;
		GmGraph graph;
		GmGraphWithProperties graphWithProperties;
		GmVertexTableWithProperties vertexTable;
		GmEdgeTableWithProperties edgeTable;
		GmVertexTableWithProperties grpAuthVertexTable;
		private DirectedAuthNormalize(RuntimeConfig runtimeConfig, TaskContext origin)
		{
			this.norm = 0.0;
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
		public void doSegment(int start, int end) throws InterruptedException
		{
			int vertex;
			vertex = (int)(start);
			while (vertex < (int)(end))
			{
				// Continuing the example, a norm of sqrt(5) ≈ 2.236 turns authorities 2, 1 and 0
				// into about 0.894, 0.447 and 0.
				this.auth.set(vertex, (this.auth.get(vertex) / this.norm));
				vertex++;
			}
			Hits.checkCancellation(this.getOrigin());
		}
	}
	/**
	 * Mirror of DirectedAuthUpdate over outgoing edges. Each vertex's hub becomes the sum of the
	 * authority scores of its edge destinations, and the squares go into the shared norm.
	 */
	private final class DirectedHubUpdate
	extends ThreadPool.ForEachInt
	{
		private final RuntimeConfig runtimeConfig;
		private final TaskContext origin;
		DoubleProperty hub;
		DoubleProperty auth;
		GmGraph graph;
		GmAtomicDouble norm;
		GmGraphWithProperties graphWithProperties;
		GmVertexTableWithProperties vertexTable;
		GmEdgeTableWithProperties edgeTable;
		GmVertexTableWithProperties p1VertexTable;
		private DirectedHubUpdate(RuntimeConfig runtimeConfig, TaskContext origin)
		{
			this.norm = new GmAtomicDouble(0.0);
			this.runtimeConfig = runtimeConfig;
			this.origin = origin;
		}
		private RuntimeConfig getRuntimeConfig() {
			return this.runtimeConfig;
		}
		private TaskContext getOrigin() {
			return this.origin;
		}
		@LoopName("_foreach38")
		public void doSegment(int start, int end) throws InterruptedException
		{
			double localNorm;
			localNorm = 0.0;
			int vertex;
			vertex = (int)(start);
			while (vertex < (int)(end))
			{
				double value;
				value = 0.0;
				double p1;
				p1 = 0.0;
				p1 = 0.0;
				long begin_p1;
				// Forward edges of a vertex occupy [begin(vertex), begin(vertex + 1)), and nodeIdx
				// gives each edge's destination.
				begin_p1 = this.edgeTable.begin((vertex + 1));
				long edge;
				edge = this.edgeTable.begin(vertex);
				while (edge < begin_p1)
				{
					int t;
					t = this.edgeTable.nodeIdx(edge);
					this.edgeTable.getDestinationTable();
					p1 = (p1 + this.auth.get(t));
					edge += 1L;
				}
				value = p1;
				this.hub.set(vertex, value);
				localNorm = (localNorm + (value * value));
				vertex++;
			}
			// A single atomic add per segment, as in the authority step.
			this.norm.atomicAdd(localNorm);
			Hits.checkCancellation(this.getOrigin());
		}
	}
	/**
	 * Divides each hub score in the range by the norm the caller stored after the hub update.
	 */
	private final class DirectedHubNormalize
	extends ThreadPool.ForEachInt
	{
		private final RuntimeConfig runtimeConfig;
		private final TaskContext origin;
		DoubleProperty hub;
		double norm;
		GmGraph graph;
		GmGraphWithProperties graphWithProperties;
		GmVertexTableWithProperties vertexTable;
		GmEdgeTableWithProperties edgeTable;
		GmVertexTableWithProperties grpHubVertexTable;
		private DirectedHubNormalize(RuntimeConfig runtimeConfig, TaskContext origin)
		{
			this.norm = 0.0;
			this.runtimeConfig = runtimeConfig;
			this.origin = origin;
		}
		private RuntimeConfig getRuntimeConfig() {
			return this.runtimeConfig;
		}
		private TaskContext getOrigin() {
			return this.origin;
		}
		@LoopName("_foreach40")
		public void doSegment(int start, int end) throws InterruptedException
		{
			int vertex;
			vertex = (int)(start);
			while (vertex < (int)(end))
			{
				this.hub.set(vertex, (this.hub.get(vertex) / this.norm));
				vertex++;
			}
			Hits.checkCancellation(this.getOrigin());
		}
	}
	/**
	 * Works on the main vertex and edge tables only. auth and hub are indexed by vertex position
	 * 0..numVertices-1 of the main vertex table.
	 */
	@Procedure 
	public void hitsDirected0(GmGraphWithProperties graphWithProperties, int max_iter, @Node String authName, @Node String hubName)
	throws InterruptedException
	{
		GmGraph graph;
		graph = graphWithProperties.getGraph();
		GmVertexTableWithProperties vertexTable;
		vertexTable = graphWithProperties.getMainVertexTable();
		GmEdgeTableWithProperties edgeTable;
		edgeTable = graphWithProperties.getMainEdgeTable();
		// This check sits before the try, so a graph that is not semi-sorted throws without
		// reaching cleanup.
		if (!graph.isSemiSorted())
		{
			throw new IllegalArgumentException((("graph " + graph) + " is not semi-sorted"));
		}
		try
		{
			DoubleProperty auth;
			// The named property must be a DoubleProperty, or the cast throws ClassCastException
			// inside the try, which still runs cleanup.
			auth = ((DoubleProperty) graphWithProperties.getVertexPropertyByName(authName));
			// A property whose size differs from the vertex count is rejected before any score is
			// written.
			if ((auth.size() != graph.numVertices()))
			{
				throw new IllegalArgumentException((((auth + " is not a valid ") + "node") + " property for ") + graph);
			}
			DoubleProperty hub;
			hub = ((DoubleProperty) graphWithProperties.getVertexPropertyByName(hubName));
			if ((hub.size() != graph.numVertices()))
			{
				throw new IllegalArgumentException((((hub + " is not a valid ") + "node") + " property for ") + graph);
			}
			int k;
			k = 0;
			k = 0;
			DirectedInit init;
			// Init runs once, before the loop. With max_iter of 0 or less, the loop never runs and
			// every score stays 1.0.
			init = new DirectedInit(this.getRuntimeConfig(),this.getOrigin());
			init.graph = graph;
			init.graphWithProperties = graphWithProperties;
			init.vertexTable = vertexTable;
			init.edgeTable = edgeTable;
			init.auth = auth;
			init.hub = hub;
			init.from = 0;
			// Every worker covers the whole main vertex table, from position 0 up to numVertices.
			init.to = vertexTable.numVertices();
			Parallel.foreach(init);
			DirectedAuthUpdate authUpdate;
			// The four workers are built once and reused in every round. Their fields are
			// reassigned before each Parallel.foreach.
			authUpdate = new DirectedAuthUpdate(this.getRuntimeConfig(),this.getOrigin());
			DirectedAuthNormalize authNormalize;
			authNormalize = new DirectedAuthNormalize(this.getRuntimeConfig(),this.getOrigin());
			DirectedHubUpdate hubUpdate;
			hubUpdate = new DirectedHubUpdate(this.getRuntimeConfig(),this.getOrigin());
			DirectedHubNormalize hubNormalize;
			hubNormalize = new DirectedHubNormalize(this.getRuntimeConfig(),this.getOrigin());
			while ((k < max_iter))
			{
				double norm;
				norm = 0.0;
				k++;
				norm = 0.0;
				// The atomic total must be reset each round, or this round's squares would add
				// onto the last round's total.
				authUpdate.norm.set(norm);
				authUpdate.graph = graph;
				authUpdate.graphWithProperties = graphWithProperties;
				authUpdate.vertexTable = vertexTable;
				authUpdate.edgeTable = edgeTable;
				authUpdate.hub = hub;
				authUpdate.auth = auth;
				authUpdate.from = 0;
				authUpdate.to = vertexTable.numVertices();
				Parallel.foreach(authUpdate);
				norm = authUpdate.norm.get();
				// Turns the sum of squares into the L2 norm. After the division, the authority
				// vector has length 1 unless the norm is zero.
				norm = Math.sqrt(norm);
				authNormalize.graph = graph;
				authNormalize.graphWithProperties = graphWithProperties;
				authNormalize.vertexTable = vertexTable;
				authNormalize.edgeTable = edgeTable;
				authNormalize.norm = norm;
				authNormalize.auth = auth;
				authNormalize.from = 0;
				authNormalize.to = vertexTable.numVertices();
				// Normalization runs before the hub update is set up, so the hub sums below use
				// authority values already scaled in this round.
				Parallel.foreach(authNormalize);
				norm = 0.0;
				hubUpdate.norm.set(norm);
				hubUpdate.graph = graph;
				hubUpdate.graphWithProperties = graphWithProperties;
				hubUpdate.vertexTable = vertexTable;
				hubUpdate.edgeTable = edgeTable;
				hubUpdate.auth = auth;
				hubUpdate.hub = hub;
				hubUpdate.from = 0;
				hubUpdate.to = vertexTable.numVertices();
				// Reads the auth vector written and normalized earlier in this round, and
				// overwrites hub, which the authority step of the next round will read.
				Parallel.foreach(hubUpdate);
				norm = hubUpdate.norm.get();
				norm = Math.sqrt(norm);
				hubNormalize.graph = graph;
				hubNormalize.graphWithProperties = graphWithProperties;
				hubNormalize.vertexTable = vertexTable;
				hubNormalize.edgeTable = edgeTable;
				hubNormalize.norm = norm;
				hubNormalize.hub = hub;
				hubNormalize.from = 0;
				hubNormalize.to = vertexTable.numVertices();
				Parallel.foreach(hubNormalize);
				// Cancellation is checked once more per round, after both scores are normalized.
				checkCancellation(this.getOrigin());
			}
		} finally
		{
			// Runs on normal completion and on any exception thrown inside the try, including the
			// property checks.
			cleanup();
		}
	}
	/**
	 * Same initialization as DirectedInit, except the graph field is typed as UndirectedGmGraph.
	 * Every score in the range is set to 1.0.
	 */
	private final class UndirectedInit
	extends ThreadPool.ForEachInt
	{
		private final RuntimeConfig runtimeConfig;
		private final TaskContext origin;
		DoubleProperty hub;
		DoubleProperty auth;
		UndirectedGmGraph graph;
		GmGraphWithProperties graphWithProperties;
		GmVertexTableWithProperties vertexTable;
		GmEdgeTableWithProperties edgeTable;
		GmVertexTableWithProperties mergedVertexTable;
		private UndirectedInit(RuntimeConfig runtimeConfig, TaskContext origin)
		{
			this.runtimeConfig = runtimeConfig;
			this.origin = origin;
		}
		private RuntimeConfig getRuntimeConfig() {
			return this.runtimeConfig;
		}
		private TaskContext getOrigin() {
			return this.origin;
		}
		@LoopName("_foreach41")
		public void doSegment(int start, int end) throws InterruptedException
		{
			int vertex;
			vertex = (int)(start);
			while (vertex < (int)(end))
			{
				this.auth.set(vertex, 1.0);
				this.hub.set(vertex, 1.0);
				vertex++;
			}
			Hits.checkCancellation(this.getOrigin());
		}
	}
	/**
	 * Same computation as DirectedAuthUpdate, run against the undirected graph's main edge table.
	 * Each authority becomes the sum of hub scores over the reverse-edge range, and the squared
	 * sum is added to the shared norm.
	 */
	private final class UndirectedAuthUpdate
	extends ThreadPool.ForEachInt
	{
		private final RuntimeConfig runtimeConfig;
		private final TaskContext origin;
		DoubleProperty auth;
		DoubleProperty hub;
		UndirectedGmGraph graph;
		GmAtomicDouble norm;
		GmGraphWithProperties graphWithProperties;
		GmVertexTableWithProperties vertexTable;
		GmEdgeTableWithProperties edgeTable;
		GmVertexTableWithProperties p0VertexTable;
		private UndirectedAuthUpdate(RuntimeConfig runtimeConfig, TaskContext origin)
		{
			this.norm = new GmAtomicDouble(0.0);
			this.runtimeConfig = runtimeConfig;
			this.origin = origin;
		}
		private RuntimeConfig getRuntimeConfig() {
			return this.runtimeConfig;
		}
		private TaskContext getOrigin() {
			return this.origin;
		}
		@LoopName("_foreach42")
		public void doSegment(int start, int end) throws InterruptedException
		{
			double localNorm;
			localNorm = 0.0;
			int vertex;
			vertex = (int)(start);
			while (vertex < (int)(end))
			{
				double value;
				value = 0.0;
				double p0;
				p0 = 0.0;
				p0 = 0.0;
				long begin_p0;
				// The range rule is the same as in the directed case: reverse edges of vertex v
				// lie in [rBegin(v), rBegin(v + 1)).
				begin_p0 = this.edgeTable.rBegin((vertex + 1));
				long rEdge;
				rEdge = this.edgeTable.rBegin(vertex);
				while (rEdge < begin_p0)
				{
					this.edgeTable.eRev2Idx(rEdge);
					int t;
					t = this.edgeTable.rNodeIdx(rEdge);
					this.edgeTable.getSourceTable();
					p0 = (p0 + this.hub.get(t));
					rEdge += 1L;
				}
				value = p0;
				this.auth.set(vertex, value);
				localNorm = (localNorm + (value * value));
				vertex++;
			}
			// One atomic add per segment, so the caller's total is complete only after
			// Parallel.foreach returns.
			this.norm.atomicAdd(localNorm);
			Hits.checkCancellation(this.getOrigin());
		}
	}
	/**
	 * Divides each authority in the range by the norm the caller stored for this round.
	 */
	private final class UndirectedAuthNormalize
	extends ThreadPool.ForEachInt
	{
		private final RuntimeConfig runtimeConfig;
		private final TaskContext origin;
		DoubleProperty auth;
		double norm;
		UndirectedGmGraph graph;
		GmGraphWithProperties graphWithProperties;
		GmVertexTableWithProperties vertexTable;
		GmEdgeTableWithProperties edgeTable;
		GmVertexTableWithProperties grpAuthVertexTable;
		private UndirectedAuthNormalize(RuntimeConfig runtimeConfig, TaskContext origin)
		{
			this.norm = 0.0;
			this.runtimeConfig = runtimeConfig;
			this.origin = origin;
		}
		private RuntimeConfig getRuntimeConfig() {
			return this.runtimeConfig;
		}
		private TaskContext getOrigin() {
			return this.origin;
		}
		@LoopName("_foreach44")
		public void doSegment(int start, int end) throws InterruptedException
		{
			int vertex;
			vertex = (int)(start);
			while (vertex < (int)(end))
			{
				this.auth.set(vertex, (this.auth.get(vertex) / this.norm));
				vertex++;
			}
			Hits.checkCancellation(this.getOrigin());
		}
	}
	/**
	 * Same computation as DirectedHubUpdate, over the forward-edge range of the undirected graph's
	 * main edge table.
	 */
	private final class UndirectedHubUpdate
	extends ThreadPool.ForEachInt
	{
		private final RuntimeConfig runtimeConfig;
		private final TaskContext origin;
		DoubleProperty hub;
		DoubleProperty auth;
		UndirectedGmGraph graph;
		GmAtomicDouble norm;
		GmGraphWithProperties graphWithProperties;
		GmVertexTableWithProperties vertexTable;
		GmEdgeTableWithProperties edgeTable;
		GmVertexTableWithProperties p1VertexTable;
		private UndirectedHubUpdate(RuntimeConfig runtimeConfig, TaskContext origin)
		{
			this.norm = new GmAtomicDouble(0.0);
			this.runtimeConfig = runtimeConfig;
			this.origin = origin;
		}
		private RuntimeConfig getRuntimeConfig() {
			return this.runtimeConfig;
		}
		private TaskContext getOrigin() {
			return this.origin;
		}
		@LoopName("_foreach45")
		public void doSegment(int start, int end) throws InterruptedException
		{
			double localNorm;
			localNorm = 0.0;
			int vertex;
			vertex = (int)(start);
			while (vertex < (int)(end))
			{
				double value;
				value = 0.0;
				double p1;
				p1 = 0.0;
				p1 = 0.0;
				long begin_p1;
				begin_p1 = this.edgeTable.begin((vertex + 1));
				long edge;
				edge = this.edgeTable.begin(vertex);
				while (edge < begin_p1)
				{
					int t;
					t = this.edgeTable.nodeIdx(edge);
					this.edgeTable.getDestinationTable();
					p1 = (p1 + this.auth.get(t));
					edge += 1L;
				}
				value = p1;
				this.hub.set(vertex, value);
				localNorm = (localNorm + (value * value));
				vertex++;
			}
			// Adds this segment's sum of squared hub values to the shared total.
			this.norm.atomicAdd(localNorm);
			Hits.checkCancellation(this.getOrigin());
		}
	}
	/**
	 * Divides each hub score in the range by the norm the caller stored after the hub update.
	 */
	private final class UndirectedHubNormalize
	extends ThreadPool.ForEachInt
	{
		private final RuntimeConfig runtimeConfig;
		private final TaskContext origin;
		DoubleProperty hub;
		double norm;
		UndirectedGmGraph graph;
		GmGraphWithProperties graphWithProperties;
		GmVertexTableWithProperties vertexTable;
		GmEdgeTableWithProperties edgeTable;
		GmVertexTableWithProperties grpHubVertexTable;
		private UndirectedHubNormalize(RuntimeConfig runtimeConfig, TaskContext origin)
		{
			this.norm = 0.0;
			this.runtimeConfig = runtimeConfig;
			this.origin = origin;
		}
		private RuntimeConfig getRuntimeConfig() {
			return this.runtimeConfig;
		}
		private TaskContext getOrigin() {
			return this.origin;
		}
		@LoopName("_foreach47")
		public void doSegment(int start, int end) throws InterruptedException
		{
			int vertex;
			vertex = (int)(start);
			while (vertex < (int)(end))
			{
				this.hub.set(vertex, (this.hub.get(vertex) / this.norm));
				vertex++;
			}
			Hits.checkCancellation(this.getOrigin());
		}
	}
	/**
	 * Same checks, schedule and cleanup as hitsDirected0. The only difference is that the graph is
	 * cast to UndirectedGmGraph and the undirected workers are used.
	 */
	@Procedure 
	public void hitsUndirected0(GmGraphWithProperties graphWithProperties, int max_iter, @Node String authName, @Node String hubName)
	throws InterruptedException
	{
		UndirectedGmGraph graph;
		// The hits entry point only calls this after the instanceof test, but a direct call with
		// another graph kind would throw ClassCastException here.
		graph = (UndirectedGmGraph)graphWithProperties.getGraph();
		GmVertexTableWithProperties vertexTable;
		vertexTable = graphWithProperties.getMainVertexTable();
		GmEdgeTableWithProperties edgeTable;
		edgeTable = graphWithProperties.getMainEdgeTable();
		// As in the directed path, this check runs before the try, so cleanup is skipped when it
		// throws.
		if (!graph.isSemiSorted())
		{
			throw new IllegalArgumentException((("graph " + graph) + " is not semi-sorted"));
		}
		try
		{
			DoubleProperty auth;
			auth = ((DoubleProperty) graphWithProperties.getVertexPropertyByName(authName));
			if ((auth.size() != graph.numVertices()))
			{
				throw new IllegalArgumentException((((auth + " is not a valid ") + "node") + " property for ") + graph);
			}
			DoubleProperty hub;
			hub = ((DoubleProperty) graphWithProperties.getVertexPropertyByName(hubName));
			if ((hub.size() != graph.numVertices()))
			{
				throw new IllegalArgumentException((((hub + " is not a valid ") + "node") + " property for ") + graph);
			}
			int k;
			k = 0;
			k = 0;
			UndirectedInit init;
			init = new UndirectedInit(this.getRuntimeConfig(),this.getOrigin());
			init.graph = graph;
			init.graphWithProperties = graphWithProperties;
			init.vertexTable = vertexTable;
			init.edgeTable = edgeTable;
			init.auth = auth;
			init.hub = hub;
			init.from = 0;
			init.to = vertexTable.numVertices();
			Parallel.foreach(init);
			UndirectedAuthUpdate authUpdate;
			authUpdate = new UndirectedAuthUpdate(this.getRuntimeConfig(),this.getOrigin());
			UndirectedAuthNormalize authNormalize;
			authNormalize = new UndirectedAuthNormalize(this.getRuntimeConfig(),this.getOrigin());
			UndirectedHubUpdate hubUpdate;
			hubUpdate = new UndirectedHubUpdate(this.getRuntimeConfig(),this.getOrigin());
			UndirectedHubNormalize hubNormalize;
			hubNormalize = new UndirectedHubNormalize(this.getRuntimeConfig(),this.getOrigin());
			while ((k < max_iter))
			{
				double norm;
				norm = 0.0;
				k++;
				norm = 0.0;
				authUpdate.norm.set(norm);
				authUpdate.graph = graph;
				authUpdate.graphWithProperties = graphWithProperties;
				authUpdate.vertexTable = vertexTable;
				authUpdate.edgeTable = edgeTable;
				authUpdate.hub = hub;
				authUpdate.auth = auth;
				authUpdate.from = 0;
				authUpdate.to = vertexTable.numVertices();
				Parallel.foreach(authUpdate);
				norm = authUpdate.norm.get();
				norm = Math.sqrt(norm);
				authNormalize.graph = graph;
				authNormalize.graphWithProperties = graphWithProperties;
				authNormalize.vertexTable = vertexTable;
				authNormalize.edgeTable = edgeTable;
				authNormalize.norm = norm;
				authNormalize.auth = auth;
				authNormalize.from = 0;
				authNormalize.to = vertexTable.numVertices();
				Parallel.foreach(authNormalize);
				norm = 0.0;
				hubUpdate.norm.set(norm);
				hubUpdate.graph = graph;
				hubUpdate.graphWithProperties = graphWithProperties;
				hubUpdate.vertexTable = vertexTable;
				hubUpdate.edgeTable = edgeTable;
				hubUpdate.auth = auth;
				hubUpdate.hub = hub;
				hubUpdate.from = 0;
				hubUpdate.to = vertexTable.numVertices();
				Parallel.foreach(hubUpdate);
				norm = hubUpdate.norm.get();
				norm = Math.sqrt(norm);
				hubNormalize.graph = graph;
				hubNormalize.graphWithProperties = graphWithProperties;
				hubNormalize.vertexTable = vertexTable;
				hubNormalize.edgeTable = edgeTable;
				hubNormalize.norm = norm;
				hubNormalize.hub = hub;
				hubNormalize.from = 0;
				hubNormalize.to = vertexTable.numVertices();
				Parallel.foreach(hubNormalize);
				checkCancellation(this.getOrigin());
			}
		} finally
		{
			cleanup();
		}
	}
	/**
	 * Sets both scores to 1.0 for positions [start, end) of the one vertex table in
	 * mergedVertexTable. The caller reruns it once for each vertex table.
	 */
	private final class HeterogeneousInit
	extends ThreadPool.ForEachInt
	{
		private final RuntimeConfig runtimeConfig;
		private final TaskContext origin;
		String hubName;
		String authName;
		GmGraph graph;
		GmGraphWithProperties graphWithProperties;
		GmVertexTableWithProperties mergedVertexTable;
		GmSetProperty<String> labels;
		private HeterogeneousInit(RuntimeConfig runtimeConfig, TaskContext origin)
		{
			this.runtimeConfig = runtimeConfig;
			this.origin = origin;
		}
		private RuntimeConfig getRuntimeConfig() {
			return this.runtimeConfig;
		}
		private TaskContext getOrigin() {
			return this.origin;
		}
		@LoopName("_foreach48")
		public void doSegment(int start, int end) throws InterruptedException
		{
			DoubleProperty mergedAuth;
			// The properties are looked up by name on each segment's table, so every vertex table
			// must own DoubleProperty columns with these names.
			mergedAuth = ((DoubleProperty) this.mergedVertexTable.getPropertyByName(this.authName));
			DoubleProperty mergedHub;
			mergedHub = ((DoubleProperty) this.mergedVertexTable.getPropertyByName(this.hubName));
			int vertex;
			vertex = (int)(start);
			while (vertex < (int)(end))
			{
				mergedAuth.set(vertex, 1.0);
				mergedHub.set(vertex, 1.0);
				vertex++;
			}
			Hits.checkCancellation(this.getOrigin());
		}
	}
	/**
	 * Computes authority for the vertices of one vertex table. For each vertex, it sums hub scores
	 * across every edge table whose destination is this table. Each in-neighbor's hub is read from
	 * that edge table's own source table.
	 */
	private final class HeterogeneousAuthUpdate
	extends ThreadPool.ForEachInt
	{
		private final RuntimeConfig runtimeConfig;
		private final TaskContext origin;
		String authName;
		String hubName;
		GmGraph graph;
		GmAtomicDouble norm;
		GmGraphWithProperties graphWithProperties;
		GmVertexTableWithProperties vertexTable;
		GmSetProperty<String> labels;
		private HeterogeneousAuthUpdate(RuntimeConfig runtimeConfig, TaskContext origin)
		{
			this.norm = new GmAtomicDouble(0.0);
			this.runtimeConfig = runtimeConfig;
			this.origin = origin;
		}
		private RuntimeConfig getRuntimeConfig() {
			return this.runtimeConfig;
		}
		private TaskContext getOrigin() {
			return this.origin;
		}
		@LoopName("_foreach49")
		public void doSegment(int start, int end) throws InterruptedException
		{
			DoubleProperty vertexHub;
			vertexHub = ((DoubleProperty) this.vertexTable.getPropertyByName(this.hubName));
			DoubleProperty vertexAuth;
			vertexAuth = ((DoubleProperty) this.vertexTable.getPropertyByName(this.authName));
			double localNorm;
			localNorm = 0.0;
			int vertex;
			vertex = (int)(start);
			while (vertex < (int)(end))
			{
				double value;
				value = 0.0;
				double p0;
				p0 = 0.0;
				p0 = 0.0;
				// A vertex can have incoming edges from several edge tables. p0 keeps accumulating
				// across all of them before the vertex's authority is written.
				iter0: for (GmEdgeTableWithProperties edgeTable0 : this.vertexTable.getEdgeTablesWhereDestination())
				{
					LongArray rBegin0;
					rBegin0 = edgeTable0.getRBegin();
					{
						GmVertexTableWithProperties vertexTable1;
						vertexTable1 = edgeTable0.getSourceTable();
						vertexTable1.getVertexLabels();
						edgeTable0.getSourceTable();
						DoubleProperty hub;
						// The hub column comes from the source table of this edge table, because t
						// below indexes that table's vertices, not this one's.
						hub = ((DoubleProperty) vertexTable1.getPropertyByName(this.hubName));
						long begin_p0;
						// Each edge table has its own reverse-begin array, indexed by this table's
						// vertex positions, so the range [rBegin0(v), rBegin0(v + 1)) differs per
						// edge table.
						begin_p0 = rBegin0.get((vertex + 1));
						long rEdge;
						rEdge = rBegin0.get(vertex);
						while (rEdge < begin_p0)
						{
							edgeTable0.eRev2Idx(rEdge);
							int t;
							t = edgeTable0.rNodeIdx(rEdge);
							p0 = (p0 + hub.get(t));
							rEdge += 1L;
						}
					}
				}
				value = p0;
				vertexAuth.set(vertex, value);
				localNorm = (localNorm + (value * value));
				vertex++;
			}
			// Adds this segment's squared authorities to the total the caller seeded for this
			// table.
			this.norm.atomicAdd(localNorm);
			Hits.checkCancellation(this.getOrigin());
		}
	}
	/**
	 * Divides the authority column of one vertex table, grpAuthVertexTable, by the global norm.
	 * The caller runs it once per vertex table with the same norm.
	 */
	private final class HeterogeneousAuthNormalize
	extends ThreadPool.ForEachInt
	{
		private final RuntimeConfig runtimeConfig;
		private final TaskContext origin;
		String authName;
		double norm;
		GmGraph graph;
		GmGraphWithProperties graphWithProperties;
		GmVertexTableWithProperties grpAuthVertexTable;
		GmSetProperty<String> labels;
		private HeterogeneousAuthNormalize(RuntimeConfig runtimeConfig, TaskContext origin)
		{
			this.norm = 0.0;
			this.runtimeConfig = runtimeConfig;
			this.origin = origin;
		}
		private RuntimeConfig getRuntimeConfig() {
			return this.runtimeConfig;
		}
		private TaskContext getOrigin() {
			return this.origin;
		}
		@LoopName("_foreach51")
		public void doSegment(int start, int end) throws InterruptedException
		{
			DoubleProperty vertexAuth;
			// The column is fetched from the table being normalized, so each table's scores are
			// scaled by the norm summed over all tables.
			vertexAuth = ((DoubleProperty) this.grpAuthVertexTable.getPropertyByName(this.authName));
			int vertex;
			vertex = (int)(start);
			while (vertex < (int)(end))
			{
				vertexAuth.set(vertex, (vertexAuth.get(vertex) / this.norm));
				vertex++;
			}
			Hits.checkCancellation(this.getOrigin());
		}
	}
	/**
	 * Mirror of HeterogeneousAuthUpdate. For each vertex of one table, it sums the authority
	 * scores of edge destinations across every edge table whose source is this table.
	 */
	private final class HeterogeneousHubUpdate
	extends ThreadPool.ForEachInt
	{
		private final RuntimeConfig runtimeConfig;
		private final TaskContext origin;
		String hubName;
		String authName;
		GmGraph graph;
		GmAtomicDouble norm;
		GmGraphWithProperties graphWithProperties;
		GmVertexTableWithProperties vertexTable;
		GmSetProperty<String> labels;
		private HeterogeneousHubUpdate(RuntimeConfig runtimeConfig, TaskContext origin)
		{
			this.norm = new GmAtomicDouble(0.0);
			this.runtimeConfig = runtimeConfig;
			this.origin = origin;
		}
		private RuntimeConfig getRuntimeConfig() {
			return this.runtimeConfig;
		}
		private TaskContext getOrigin() {
			return this.origin;
		}
		@LoopName("_foreach52")
		public void doSegment(int start, int end) throws InterruptedException
		{
			DoubleProperty vertexAuth;
			vertexAuth = ((DoubleProperty) this.vertexTable.getPropertyByName(this.authName));
			DoubleProperty vertexHub;
			vertexHub = ((DoubleProperty) this.vertexTable.getPropertyByName(this.hubName));
			double localNorm;
			localNorm = 0.0;
			int vertex;
			vertex = (int)(start);
			while (vertex < (int)(end))
			{
				double value;
				value = 0.0;
				double p1;
				p1 = 0.0;
				p1 = 0.0;
				// p1 accumulates over all outgoing edge tables of this vertex table before the hub
				// value is stored.
				iter0: for (GmEdgeTableWithProperties edgeTable0 : this.vertexTable.getEdgeTablesWhereSource())
				{
					LongArray begin0;
					begin0 = edgeTable0.getBegin();
					{
						GmVertexTableWithProperties vertexTable1;
						vertexTable1 = edgeTable0.getDestinationTable();
						vertexTable1.getVertexLabels();
						edgeTable0.getDestinationTable();
						DoubleProperty auth;
						// The authority column is taken from the edge table's destination table,
						// matching the index that nodeIdx returns for that table.
						auth = ((DoubleProperty) vertexTable1.getPropertyByName(this.authName));
						long begin_p1;
						begin_p1 = begin0.get((vertex + 1));
						long edge;
						edge = begin0.get(vertex);
						while (edge < begin_p1)
						{
							int t;
							t = edgeTable0.nodeIdx(edge);
							p1 = (p1 + auth.get(t));
							edge += 1L;
						}
					}
				}
				value = p1;
				vertexHub.set(vertex, value);
				localNorm = (localNorm + (value * value));
				vertex++;
			}
			this.norm.atomicAdd(localNorm);
			Hits.checkCancellation(this.getOrigin());
		}
	}
	/**
	 * Divides the hub column of one vertex table by the global norm. The caller runs it once per
	 * vertex table.
	 */
	private final class HeterogeneousHubNormalize
	extends ThreadPool.ForEachInt
	{
		private final RuntimeConfig runtimeConfig;
		private final TaskContext origin;
		String hubName;
		double norm;
		GmGraph graph;
		GmGraphWithProperties graphWithProperties;
		GmVertexTableWithProperties grpHubVertexTable;
		GmSetProperty<String> labels;
		private HeterogeneousHubNormalize(RuntimeConfig runtimeConfig, TaskContext origin)
		{
			this.norm = 0.0;
			this.runtimeConfig = runtimeConfig;
			this.origin = origin;
		}
		private RuntimeConfig getRuntimeConfig() {
			return this.runtimeConfig;
		}
		private TaskContext getOrigin() {
			return this.origin;
		}
		@LoopName("_foreach54")
		public void doSegment(int start, int end) throws InterruptedException
		{
			DoubleProperty vertexHub;
			vertexHub = ((DoubleProperty) this.grpHubVertexTable.getPropertyByName(this.hubName));
			int vertex;
			vertex = (int)(start);
			while (vertex < (int)(end))
			{
				vertexHub.set(vertex, (vertexHub.get(vertex) / this.norm));
				vertex++;
			}
			Hits.checkCancellation(this.getOrigin());
		}
	}
	/**
	 * Handles graphs split into several vertex and edge tables. Each phase loops over every vertex
	 * table and runs one Parallel.foreach per table. There is no size check against a main table
	 * here; the scores live in per-table columns found by authName and hubName.
	 */
	@Procedure 
	public void hitsHeterogeneous0(GmGraphWithProperties graphWithProperties, int max_iter, @Node String authName, @Node String hubName)
	throws InterruptedException
	{
		GmGraph graph;
		graph = graphWithProperties.getGraph();
		// This check runs before the try, so cleanup does not run if it throws.
		if (!graph.isSemiSorted())
		{
			throw new IllegalArgumentException((("graph " + graph) + " is not semi-sorted"));
		}
		try
		{
			int k;
			k = 0;
			k = 0;
			HeterogeneousInit init;
			init = new HeterogeneousInit(this.getRuntimeConfig(),this.getOrigin());
			// Init is run once per vertex table, reusing one worker whose table and range are
			// swapped each time.
			iter0: for (GmVertexTableWithProperties vertexTable0 : graphWithProperties.getVertexTables())
			{
				GmSetProperty<String> labels;
				labels = vertexTable0.getVertexLabels();
				{
					init.mergedVertexTable = vertexTable0;
					init.labels = labels;
					init.from = 0;
					init.to = vertexTable0.numVertices();
					init.graph = graph;
					init.graphWithProperties = graphWithProperties;
					init.authName = authName;
					init.hubName = hubName;
					Parallel.foreach(init);
				}
			}
			HeterogeneousAuthUpdate authUpdate;
			authUpdate = new HeterogeneousAuthUpdate(this.getRuntimeConfig(),this.getOrigin());
			HeterogeneousAuthNormalize authNormalize;
			authNormalize = new HeterogeneousAuthNormalize(this.getRuntimeConfig(),this.getOrigin());
			HeterogeneousHubUpdate hubUpdate;
			hubUpdate = new HeterogeneousHubUpdate(this.getRuntimeConfig(),this.getOrigin());
			HeterogeneousHubNormalize hubNormalize;
			hubNormalize = new HeterogeneousHubNormalize(this.getRuntimeConfig(),this.getOrigin());
			// One round runs four phases, each over all vertex tables: authority update, authority
			// normalize, hub update and hub normalize. A phase starts only after the previous
			// phase has covered every table.
			while ((k < max_iter))
			{
				double norm;
				norm = 0.0;
				k++;
				norm = 0.0;
				iter0: for (GmVertexTableWithProperties vertexTable0 : graphWithProperties.getVertexTables())
				{
					GmSetProperty<String> labels;
					labels = vertexTable0.getVertexLabels();
					{
						authUpdate.vertexTable = vertexTable0;
						authUpdate.labels = labels;
						authUpdate.from = 0;
						authUpdate.to = vertexTable0.numVertices();
						// Seeds the atomic with the running total, so norm grows across tables.
						// For example, if table A adds 4 and table B adds 5, norm is 4 after A and
						// 9 after B.
						authUpdate.norm.set(norm);
						authUpdate.graph = graph;
						authUpdate.graphWithProperties = graphWithProperties;
						authUpdate.hubName = hubName;
						authUpdate.authName = authName;
						Parallel.foreach(authUpdate);
						norm = authUpdate.norm.get();
					}
				}
				// The square root is taken only after every table has contributed. In the example,
				// sqrt(9) = 3 is the divisor for both tables.
				norm = Math.sqrt(norm);
				iter0: for (GmVertexTableWithProperties grpAuthVertexTable : graphWithProperties.getVertexTables())
				{
					GmSetProperty<String> labels;
					labels = grpAuthVertexTable.getVertexLabels();
					{
						authNormalize.grpAuthVertexTable = grpAuthVertexTable;
						authNormalize.labels = labels;
						authNormalize.from = 0;
						authNormalize.to = grpAuthVertexTable.numVertices();
						authNormalize.graph = graph;
						authNormalize.graphWithProperties = graphWithProperties;
						// All tables get the same divisor, so the authority vector across the
						// whole graph ends with length 1.
						authNormalize.norm = norm;
						authNormalize.authName = authName;
						Parallel.foreach(authNormalize);
					}
				}
				norm = 0.0;
				iter0: for (GmVertexTableWithProperties vertexTable0 : graphWithProperties.getVertexTables())
				{
					GmSetProperty<String> labels;
					labels = vertexTable0.getVertexLabels();
					{
						hubUpdate.vertexTable = vertexTable0;
						hubUpdate.labels = labels;
						hubUpdate.from = 0;
						hubUpdate.to = vertexTable0.numVertices();
						// Same running-total seeding as the authority phase, restarted from the
						// zero set just above.
						hubUpdate.norm.set(norm);
						hubUpdate.graph = graph;
						hubUpdate.graphWithProperties = graphWithProperties;
						hubUpdate.authName = authName;
						hubUpdate.hubName = hubName;
						Parallel.foreach(hubUpdate);
						norm = hubUpdate.norm.get();
					}
				}
				norm = Math.sqrt(norm);
				iter0: for (GmVertexTableWithProperties grpHubVertexTable : graphWithProperties.getVertexTables())
				{
					GmSetProperty<String> labels;
					labels = grpHubVertexTable.getVertexLabels();
					{
						hubNormalize.grpHubVertexTable = grpHubVertexTable;
						hubNormalize.labels = labels;
						hubNormalize.from = 0;
						hubNormalize.to = grpHubVertexTable.numVertices();
						hubNormalize.graph = graph;
						hubNormalize.graphWithProperties = graphWithProperties;
						hubNormalize.norm = norm;
						hubNormalize.hubName = hubName;
						Parallel.foreach(hubNormalize);
					}
				}
				// Cancellation is checked once per round here, and in addition once per segment
				// inside each worker.
				checkCancellation(this.getOrigin());
			}
		} finally
		{
			cleanup();
		}
	}
	/**
	 * Tells the runtime which arguments a procedure writes. For all four procedures, indexes 2 and
	 * 3 (authName and hubName) are outputs, and indexes 0 and 1 (the graph and max_iter) are
	 * inputs.
	 */
	public boolean isOutArg(String procedureName, int argIndex)
	{
		if (procedureName == null)
		{
			throw new NullPointerException("procedureName must not be null");
		}
		// The procedure names must match the method names exactly, including the dispatch target
		// names ending in 0.
		switch (procedureName)
		{
			case "hits" :
			{
				switch (argIndex)
				{
					case 0 :
					{
						return false;
					}
					case 1 :
					{
						return false;
					}
					case 2 :
					{
						return true;
					}
					case 3 :
					{
						return true;
					}
				}
				// Any index other than 0 through 3 is rejected, because each procedure has exactly
				// four parameters.
				throw new IllegalArgumentException(((("invalid argument index " + argIndex) + " for procedure ") + procedureName));
			}
			case "hitsDirected0" :
			{
				switch (argIndex)
				{
					case 0 :
					{
						return false;
					}
					case 1 :
					{
						return false;
					}
					case 2 :
					{
						return true;
					}
					case 3 :
					{
						return true;
					}
				}
				throw new IllegalArgumentException(((("invalid argument index " + argIndex) + " for procedure ") + procedureName));
			}
			case "hitsUndirected0" :
			{
				switch (argIndex)
				{
					case 0 :
					{
						return false;
					}
					case 1 :
					{
						return false;
					}
					case 2 :
					{
						return true;
					}
					case 3 :
					{
						return true;
					}
				}
				throw new IllegalArgumentException(((("invalid argument index " + argIndex) + " for procedure ") + procedureName));
			}
			case "hitsHeterogeneous0" :
			{
				switch (argIndex)
				{
					case 0 :
					{
						return false;
					}
					case 1 :
					{
						return false;
					}
					case 2 :
					{
						return true;
					}
					case 3 :
					{
						return true;
					}
				}
				throw new IllegalArgumentException(((("invalid argument index " + argIndex) + " for procedure ") + procedureName));
			}
			// A name that is not one of the four procedures throws instead of returning false.
			default :
			{
				throw new IllegalArgumentException(("unknown procedure name: " + procedureName));
			}
		}
	}
}
