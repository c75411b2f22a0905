/*
 * Sums approximate betweenness centrality into a caller-named vertex property, using only the
 * given seed vertices as shortest-path sources instead of every vertex. The public entry picks the
 * undirected, heterogeneous or directed procedure by graph type. The directed and undirected
 * procedures zero the result once, then for each seed reset a path-count property, run a forward
 * BFS that counts shortest paths from the seed, and run a reverse BFS that turns those counts into
 * per-vertex dependencies added to the result. The path-count and dependency properties are
 * temporary vertex properties shared by one BFS object across all seeds, so the seed loop runs one
 * seed at a time. The result is the raw sum over seeds, with no scaling.
 */
package oracle.pgx.algorithms;

import it.unimi.dsi.fastutil.ints.IntIterator;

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
import oracle.pgx.runtime.bfs.Bfs;
import oracle.pgx.runtime.collection.VertexIterator;
import oracle.pgx.runtime.collection.sequence.VertexSequence;
import oracle.pgx.runtime.collection.set.VertexHashSet;
import oracle.pgx.runtime.collection.set.VertexSet;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * An App whose procedures run their vertex loops on the runtime's parallel loops; isOutArg tells
 * callers which procedure arguments are written.
 */
public final class Node_betweenness_centrality_approximate_from_seeds extends App {
    public Node_betweenness_centrality_approximate_from_seeds() {
        this((TaskContext)null);
    }

    /**
     * The origin context is what the loops and BFS objects below receive for their cancellation
     * checks.
     */
    public Node_betweenness_centrality_approximate_from_seeds(TaskContext origin) {
        super(origin);
    }

    /**
     * The undirected test comes first, so an undirected graph never reaches the multitable check.
     * A multitable graph goes to the heterogeneous procedure, which always fails, and anything
     * else runs as directed. Argument 2 names an existing double vertex property that receives the
     * scores.
     */
    @ProxyProcedure
    public void bc_seeds(GmGraphWithProperties _G_WithProperties, VertexSequence seeds, @Node String _G_bc_name) throws InterruptedException {
        if(_G_WithProperties.getGraph() instanceof UndirectedGmGraph) {
            this.bc_seedsUndirected0(_G_WithProperties, seeds, _G_bc_name);
        } else if(_G_WithProperties.getGraph().isMultitable()) {
            this.bc_seedsHeterogeneous0(_G_WithProperties, seeds, _G_bc_name);
        } else {
            this.bc_seedsDirected0(_G_WithProperties, seeds, _G_bc_name);
        }

    }


    /**
     * Parallel loop body that zeroes the result property over [from, to). It runs once before any
     * seed, so scores from seeds accumulate from zero rather than on values left from an earlier
     * call.
     */
    private final class ResetBcLoop extends ThreadPool.ForEachInt {
    	DoubleProperty _G_bc$1;
    	GmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        GmVertexTableWithProperties _G_bc$1Info;

		private final RuntimeConfig runtimeConfig;
    	private RuntimeConfig getRuntimeConfig() {
    	   return runtimeConfig;
    	}

    	private final TaskContext origin;
    	private TaskContext getOrigin() {
            return origin;
        }

		private ResetBcLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
			this.runtimeConfig = runtimeConfig;
			this.origin = origin;
		}

        /**
         * Called with one slice [begin, end) of the loop range; every index in the slice is set to
         * 0.0.
         */
        @LoopName("_foreach186")
		public void doSegment(int begin, int end) throws InterruptedException {
            for (int _G_t$206 = begin; _G_t$206 < end; ++_G_t$206) {
            	_G_bc$1.set(_G_t$206, 0.0);
            }
            // Cancellation is checked once per slice rather than per vertex, so a cancelled task
            // stops at the next slice boundary.
            checkCancellation(getOrigin());
        }
    }

    /**
     * Same pattern as ResetBcLoop but for the path-count property. Unlike the result, it runs
     * again before every seed, because each BFS needs its counts to start from zero.
     */
    private final class ResetSigmaLoop extends ThreadPool.ForEachInt {
    	DoubleProperty _G_sigma$3;
    	GmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        GmVertexTableWithProperties _G_sigma$3Info;

		private final RuntimeConfig runtimeConfig;
    	private RuntimeConfig getRuntimeConfig() {
    	   return runtimeConfig;
    	}

    	private final TaskContext origin;
    	private TaskContext getOrigin() {
            return origin;
        }

		private ResetSigmaLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
			this.runtimeConfig = runtimeConfig;
			this.origin = origin;
		}

        @LoopName("_foreach189")
		public void doSegment(int begin, int end) throws InterruptedException {
            for (int _G_t$209 = begin; _G_t$209 < end; ++_G_t$209) {
            	_G_sigma$3.set(_G_t$209, 0.0);
            }
            checkCancellation(getOrigin());
        }
    }

    /**
     * BFS from one seed: forward visits fill sigma, and reverse visits fill delta and add to bc.
     * The property fields and _G_src are assigned by the caller before each prepare.
     */
    private final class SeedBfsDirected extends Bfs {
        int _G_src;
        GmVertexTableWithProperties _G_src$1Info;
        DoubleProperty _G_sigma$3;
        GmGraph graph;
        DoubleProperty _G_bc$1;
        DoubleProperty _G_delta$2;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
	private final RuntimeConfig runtimeConfig;

	private RuntimeConfig getRuntimeConfig() {
	    return runtimeConfig;
	}

	private final TaskContext origin;

	private TaskContext getOrigin() {
	    return origin;
	}

        private SeedBfsDirected(GmGraph g, DataStructureFactory structureFactory, RuntimeConfig
            runtimeConfig, TaskContext origin) {
            super(g, false, false, false, false, structureFactory, runtimeConfig);
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        // sigma(v) = number of shortest paths from the source, summed over BFS parents
        public void visitFw(int _G_s) throws InterruptedException {
            // The source is skipped so the 1.0 set by the caller stays its count.
            if(_G_src != _G_s) {
                double _G__S5 = 0.0;
                _G__S5 = 0.0;
                // Incoming edges of _G_s occupy the reverse-index range from rBegin(s) up to
                // rBegin(s + 1).
                long _G__S4Begin = edgeTable.rBegin(_G_s + 1);
                for(long _G__S4 = edgeTable.rBegin(_G_s); _G__S4 < _G__S4Begin; ++_G__S4) {
                    edgeTable.eRev2Idx(_G__S4);
                    GmEdgeTableWithProperties _G_src$1NbrEdgeTable = edgeTable;
                    // Only up edges, those from a BFS parent, contribute. For example, a vertex
                    // reached from two parents with sigma 1 and 2 gets sigma 3.
                    if(this.isUpEdge(_G__S4)) {
                        int _G_p = -1;
                        _G_p = edgeTable.rNodeIdx(_G__S4);
                        _G__S5 += _G_sigma$3.get(_G_p);
                    }
                }

                // Counts are doubles, so very large path counts lose precision instead of
                // overflowing.
                _G_sigma$3.set(_G_s, _G__S5);
            }
        }

        // accumulates the dependency delta(v) over BFS children and adds it to bc(v)
        public void visitRv(int _G_v) throws InterruptedException {
            // The source gets no dependency from its own BFS, so a seed's score grows only from
            // paths started at other seeds.
            if(_G_v != _G_src) {
                double _G__S6 = 0.0;
                _G__S6 = 0.0;
                // Outgoing edges of _G_v span begin(v) up to begin(v + 1).
                long _G__S5Begin = edgeTable.begin(_G_v + 1);
                for(long _G__S5 = edgeTable.begin(_G_v); _G__S5 < _G__S5Begin; ++_G__S5) {
                    GmEdgeTableWithProperties _G_src$1NbrEdgeTable = edgeTable;
                    // Down edges lead to BFS children. A vertex with none keeps the sum at 0,
                    // which is the dependency of a BFS leaf.
                    if(this.isDownEdge(_G__S5)) {
                        int _G_w = -1;
                        _G_w = edgeTable.nodeIdx(_G__S5);
                        // Each child w adds sigma(v)/sigma(w) times (1 + delta(w)), and w's delta
                        // is read here, so children must be visited before v in the reverse pass.
                        // Example: sigma(v)=1, sigma(w)=2 and delta(w)=0 give 0.5. After the
                        // forward pass, sigma(w) includes sigma(v), so the divisor is not zero.
                        _G__S6 += _G_sigma$3.get(_G_v) / _G_sigma$3.get(_G_w) * (1.0 + _G_delta$2.get(_G_w));
                    }
                }

                // delta(v) is overwritten rather than added to, which is why the caller resets
                // sigma for each seed but never resets delta.
                _G_delta$2.set(_G_v, _G__S6);
                // bc keeps growing across seeds; the final value is the sum of dependencies over
                // every processed seed.
                _G_bc$1.set(_G_v, _G_bc$1.get(_G_v) + _G_delta$2.get(_G_v));
            }
        }

        /**
         * Returning true lets the traversal follow every edge, with no filter.
         */
        public boolean checkNavigator(int v, long eIdx) throws InterruptedException {
            return true;
        }
    }

    /**
     * Requires a semi-sorted graph and an existing double vertex property with one entry per
     * vertex; otherwise it throws IllegalArgumentException.
     */
    @Procedure
    public void bc_seedsDirected0(GmGraphWithProperties _G, VertexSequence seeds, @Node String _G_bc_name) throws InterruptedException {
        GmGraph _G$1 = _G.getGraph();
        GmVertexTableWithProperties _G_vtable$1 = _G.getMainVertexTable();
        GmEdgeTableWithProperties _G_src$1NbrEdgeTable = _G.getMainEdgeTable();
        // This check sits outside the try, so a graph that is not semi-sorted throws before
        // cleanup is reached.
        if(!_G$1.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + _G$1 + " is not semi-sorted");
        } else {
            try {
                // The cast fails with ClassCastException if the named property is not a
                // DoubleProperty.
                DoubleProperty _G_bc$1 = (DoubleProperty)_G.getVertexPropertyByName(_G_bc_name);
                // A length that differs from the vertex count is rejected before anything is
                // written.
                if(_G_bc$1.size() != _G$1.numVertices()) {
                    throw new IllegalArgumentException(_G_bc$1 + " is not a valid " + "node" + " property for " + _G$1);
                } else {
                    // Seeds are copied into this set, and the source loop iterates the set rather
                    // than the sequence. A seed given twice is therefore handled once, as long as
                    // the set keeps distinct members, and seeds are processed in the set's order.
                    VertexSet seedSet = new VertexHashSet();
                    ResetBcLoop resetBc = new ResetBcLoop(this.getRuntimeConfig(), this.getOrigin());
                    resetBc.graph = _G$1;
                    resetBc.graphWithProperties = _G;
                    resetBc.vertexTable = _G_vtable$1;
                    resetBc.edgeTable = _G_src$1NbrEdgeTable;
                    resetBc._G_bc$1 = _G_bc$1;
                    resetBc.from = 0;
                    // The reset covers every vertex of the main vertex table.
                    resetBc.to = _G_vtable$1.numVertices();
                    Parallel.foreach(resetBc);
                    VertexIterator seedIterator = seeds.iterator();

                    // The cast gives access to nextInt, which returns a primitive vertex index.
                    while(((IntIterator) seedIterator).hasNext()) {
                        int seedNode = ((IntIterator) seedIterator).nextInt();
                        seedSet.add(seedNode);
                    }

                    // Temporary sigma and delta arrays, one double per vertex, are added to the
                    // graph by name and registered with addResource before the finally block calls
                    // cleanup.
                    String _G_sigmaProp$3 = "$_G_sigma$4";
                    DoubleProperty _G_sigma$3 = new DoubleProperty(this.getDataStructureFactory().allocateDoubleArray(_G_vtable$1.numVertices()));
                    _G.addVertexPropertyByName(_G_sigmaProp$3, _G_sigma$3);
                    this.addResource(_G_sigma$3);
                    String _G_deltaProp$2 = "$_G_delta$4";
                    DoubleProperty _G_delta$2 = new DoubleProperty(this.getDataStructureFactory().allocateDoubleArray(_G_vtable$1.numVertices()));
                    _G.addVertexPropertyByName(_G_deltaProp$2, _G_delta$2);
                    this.addResource(_G_delta$2);
                    // The reset loop and the BFS are built once and reused for every seed; only
                    // their fields are reassigned each round.
                    ResetSigmaLoop resetSigma = new ResetSigmaLoop(this.getRuntimeConfig(), this.getOrigin());
                    SeedBfsDirected bfs = new SeedBfsDirected(_G$1, this.getDataStructureFactory(), this.getRuntimeConfig(), this.getOrigin());
                    this.addResource(bfs);
                    VertexIterator sourceIterator = seedSet.iterator();

                    // Each round handles one seed: reset sigma, then run the forward and reverse
                    // BFS.
                    while(((IntIterator) sourceIterator).hasNext()) {
                        int _G_src$1 = ((IntIterator) sourceIterator).nextInt();
                        resetSigma.graph = _G$1;
                        resetSigma.graphWithProperties = _G;
                        resetSigma.vertexTable = _G_vtable$1;
                        resetSigma.edgeTable = _G_src$1NbrEdgeTable;
                        resetSigma._G_sigma$3 = _G_sigma$3;
                        resetSigma.from = 0;
                        resetSigma.to = _G_vtable$1.numVertices();
                        // Zeroing sigma and then setting the seed's own count to 1 gives the
                        // forward pass its base case.
                        Parallel.foreach(resetSigma);
                        _G_sigma$3.set(_G_src$1, 1.0);
                        bfs._G_delta$2 = _G_delta$2;
                        bfs._G_bc$1 = _G_bc$1;
                        bfs.graph = _G$1;
                        bfs.graphWithProperties = _G;
                        bfs.vertexTable = _G_vtable$1;
                        bfs.edgeTable = _G_src$1NbrEdgeTable;
                        bfs._G_sigma$3 = _G_sigma$3;
                        bfs._G_src = _G_src$1;
                        // prepare must follow the field assignments and come before the forward
                        // pass. The reverse pass relies on the sigma values the forward pass has
                        // just written.
                        bfs.prepare(_G_src$1);
                        bfs.doBfsForward();
                        bfs.doBfsReverse();
                    }

                    // Reached only when the loop finishes. An exception skips this call, while the
                    // finally block still runs cleanup.
                    bfs.close();
                }
            } finally {
                // Runs on success, on a failed property check inside the try, and on cancellation.
                this.cleanup();
            }

        }
    }


    /**
     * Undirected twin of ResetBcLoop; only the type of the graph field differs.
     */
    private final class ResetBcUndirectedLoop extends ThreadPool.ForEachInt {
    	DoubleProperty _G_bc$1;
    	UndirectedGmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        GmVertexTableWithProperties _G_bc$1Info;

		private final RuntimeConfig runtimeConfig;
    	private RuntimeConfig getRuntimeConfig() {
    	   return runtimeConfig;
    	}

    	private final TaskContext origin;
    	private TaskContext getOrigin() {
            return origin;
        }

		private ResetBcUndirectedLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
			this.runtimeConfig = runtimeConfig;
			this.origin = origin;
		}

        @LoopName("_foreach192")
		public void doSegment(int begin, int end) throws InterruptedException {
            for (int _G_t$215 = begin; _G_t$215 < end; ++_G_t$215) {
            	_G_bc$1.set(_G_t$215, 0.0);
            }
            checkCancellation(getOrigin());
        }
    }

    /**
     * Undirected twin of ResetSigmaLoop, run before each seed.
     */
    private final class ResetSigmaUndirectedLoop extends ThreadPool.ForEachInt {
    	DoubleProperty _G_sigma$3;
    	UndirectedGmGraph graph;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
        GmVertexTableWithProperties _G_sigma$3Info;

		private final RuntimeConfig runtimeConfig;
    	private RuntimeConfig getRuntimeConfig() {
    	   return runtimeConfig;
    	}

    	private final TaskContext origin;
    	private TaskContext getOrigin() {
            return origin;
        }

		private ResetSigmaUndirectedLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
			this.runtimeConfig = runtimeConfig;
			this.origin = origin;
		}

        @LoopName("_foreach195")
		public void doSegment(int begin, int end) throws InterruptedException {
            for (int _G_t$219 = begin; _G_t$219 < end; ++_G_t$219) {
            	_G_sigma$3.set(_G_t$219, 0.0);
            }
            checkCancellation(getOrigin());
        }
    }

    /**
     * Same sigma and delta computation as SeedBfsDirected, over an UndirectedGmGraph. Edge ranges
     * come from the main edge table that the caller assigns.
     */
    private final class SeedBfsUndirected extends Bfs {
        int _G_src;
        GmVertexTableWithProperties _G_src$1Info;
        DoubleProperty _G_sigma$3;
        UndirectedGmGraph graph;
        DoubleProperty _G_bc$1;
        DoubleProperty _G_delta$2;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;
	private final RuntimeConfig runtimeConfig;

	private RuntimeConfig getRuntimeConfig() {
	    return runtimeConfig;
	}

	private final TaskContext origin;

	private TaskContext getOrigin() {
	    return origin;
	}

        private SeedBfsUndirected(GmGraph g, DataStructureFactory structureFactory, RuntimeConfig
            runtimeConfig, TaskContext origin) {
            super(g, false, false, false, false, structureFactory, runtimeConfig);
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        // sigma(v) = number of shortest paths from the source, summed over BFS parents
        public void visitFw(int _G_s) throws InterruptedException {
            // As in the directed case, the seed keeps the count of 1 set by the caller.
            if(_G_src != _G_s) {
                double _G__S5 = 0.0;
                _G__S5 = 0.0;
                // Up edges are found through the reverse index of the same edge table.
                long _G__S4Begin = edgeTable.rBegin(_G_s + 1);
                for(long _G__S4 = edgeTable.rBegin(_G_s); _G__S4 < _G__S4Begin; ++_G__S4) {
                    edgeTable.eRev2Idx(_G__S4);
                    GmEdgeTableWithProperties _G_src$1NbrEdgeTable = edgeTable;
                    if(this.isUpEdge(_G__S4)) {
                        int _G_p = -1;
                        _G_p = edgeTable.rNodeIdx(_G__S4);
                        _G__S5 += _G_sigma$3.get(_G_p);
                    }
                }

                _G_sigma$3.set(_G_s, _G__S5);
            }
        }

        // accumulates the dependency delta(v) over BFS children and adds it to bc(v)
        public void visitRv(int _G_v) throws InterruptedException {
            if(_G_v != _G_src) {
                double _G__S6 = 0.0;
                _G__S6 = 0.0;
                // Children are found through the forward edge range of v.
                long _G__S5Begin = edgeTable.begin(_G_v + 1);
                for(long _G__S5 = edgeTable.begin(_G_v); _G__S5 < _G__S5Begin; ++_G__S5) {
                    GmEdgeTableWithProperties _G_src$1NbrEdgeTable = edgeTable;
                    if(this.isDownEdge(_G__S5)) {
                        int _G_w = -1;
                        _G_w = edgeTable.nodeIdx(_G__S5);
                        _G__S6 += _G_sigma$3.get(_G_v) / _G_sigma$3.get(_G_w) * (1.0 + _G_delta$2.get(_G_w));
                    }
                }

                _G_delta$2.set(_G_v, _G__S6);
                _G_bc$1.set(_G_v, _G_bc$1.get(_G_v) + _G_delta$2.get(_G_v));
            }
        }

        public boolean checkNavigator(int v, long eIdx) throws InterruptedException {
            return true;
        }
    }

    /**
     * Same steps and checks as bc_seedsDirected0. bc_seeds routes a graph here only after its
     * instanceof test; a direct call with another graph type fails at the cast with
     * ClassCastException.
     */
    @Procedure
    public void bc_seedsUndirected0(GmGraphWithProperties _G, VertexSequence seeds, @Node String _G_bc_name) throws InterruptedException {
        UndirectedGmGraph _G$1 = (UndirectedGmGraph)_G.getGraph();
        GmVertexTableWithProperties _G_vtable$1 = _G.getMainVertexTable();
        GmEdgeTableWithProperties _G_src$1NbrEdgeTable = _G.getMainEdgeTable();
        if(!_G$1.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + _G$1 + " is not semi-sorted");
        } else {
            try {
                DoubleProperty _G_bc$1 = (DoubleProperty)_G.getVertexPropertyByName(_G_bc_name);
                if(_G_bc$1.size() != _G$1.numVertices()) {
                    throw new IllegalArgumentException(_G_bc$1 + " is not a valid " + "node" + " property for " + _G$1);
                } else {
                    VertexSet seedSet = new VertexHashSet();
                    ResetBcUndirectedLoop resetBc = new ResetBcUndirectedLoop(this.getRuntimeConfig(), this.getOrigin());
                    resetBc.graph = _G$1;
                    resetBc.graphWithProperties = _G;
                    resetBc.vertexTable = _G_vtable$1;
                    resetBc.edgeTable = _G_src$1NbrEdgeTable;
                    resetBc._G_bc$1 = _G_bc$1;
                    resetBc.from = 0;
                    resetBc.to = _G_vtable$1.numVertices();
                    Parallel.foreach(resetBc);
                    VertexIterator seedIterator = seeds.iterator();

                    while(((IntIterator) seedIterator).hasNext()) {
                        int seedNode = ((IntIterator) seedIterator).nextInt();
                        seedSet.add(seedNode);
                    }

                    // The temporary property names differ from those of the directed procedure.
                    String _G_sigmaProp$3 = "$_G_sigma$3";
                    DoubleProperty _G_sigma$3 = new DoubleProperty(this.getDataStructureFactory().allocateDoubleArray(_G_vtable$1.numVertices()));
                    _G.addVertexPropertyByName(_G_sigmaProp$3, _G_sigma$3);
                    this.addResource(_G_sigma$3);
                    String _G_deltaProp$2 = "$_G_delta$3";
                    DoubleProperty _G_delta$2 = new DoubleProperty(this.getDataStructureFactory().allocateDoubleArray(_G_vtable$1.numVertices()));
                    _G.addVertexPropertyByName(_G_deltaProp$2, _G_delta$2);
                    this.addResource(_G_delta$2);
                    ResetSigmaUndirectedLoop resetSigma = new ResetSigmaUndirectedLoop(this.getRuntimeConfig(), this.getOrigin());
                    SeedBfsUndirected bfs = new SeedBfsUndirected(_G$1, this.getDataStructureFactory(), this.getRuntimeConfig(), this.getOrigin());
                    this.addResource(bfs);
                    VertexIterator sourceIterator = seedSet.iterator();

                    // Seeds are processed one at a time because sigma, delta and the BFS object
                    // are shared by all rounds.
                    while(((IntIterator) sourceIterator).hasNext()) {
                        int _G_src$1 = ((IntIterator) sourceIterator).nextInt();
                        resetSigma.graph = _G$1;
                        resetSigma.graphWithProperties = _G;
                        resetSigma.vertexTable = _G_vtable$1;
                        resetSigma.edgeTable = _G_src$1NbrEdgeTable;
                        resetSigma._G_sigma$3 = _G_sigma$3;
                        resetSigma.from = 0;
                        resetSigma.to = _G_vtable$1.numVertices();
                        Parallel.foreach(resetSigma);
                        // Base case of the path count for this seed.
                        _G_sigma$3.set(_G_src$1, 1.0);
                        bfs._G_delta$2 = _G_delta$2;
                        bfs._G_bc$1 = _G_bc$1;
                        bfs.graph = _G$1;
                        bfs.graphWithProperties = _G;
                        bfs.vertexTable = _G_vtable$1;
                        bfs.edgeTable = _G_src$1NbrEdgeTable;
                        bfs._G_sigma$3 = _G_sigma$3;
                        bfs._G_src = _G_src$1;
                        bfs.prepare(_G_src$1);
                        bfs.doBfsForward();
                        bfs.doBfsReverse();
                    }

                    bfs.close();
                }
            } finally {
                this.cleanup();
            }

        }
    }


    /**
     * Checks semi-sortedness, then always throws UnsupportedOperationException; cleanup still runs
     * in the finally block.
     */
    @Procedure
    public void bc_seedsHeterogeneous0(GmGraphWithProperties _G, VertexSequence seeds, @Node String _G_bc_name) throws InterruptedException {
        GmGraph _G$1 = _G.getGraph();
        if(!_G$1.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + _G$1 + " is not semi-sorted");
        } else {
            try {
                throw new UnsupportedOperationException("the following features are not supported for heterogeneous graphs: collections containing graph types");
            } finally {
                this.cleanup();
            }

        }
    }

    /**
     * For each of the four procedure names, argument 2 (the score property name) is an output and
     * arguments 0 and 1 are inputs. Any other index or name throws IllegalArgumentException, and a
     * null name throws NullPointerException.
     */
    public boolean isOutArg(String procedureName, int argIndex) {
        if(procedureName == null) {
            throw new NullPointerException("procedureName must not be null");
        } else {
            switch(procedureName) {
                case "bc_seeds":
                    switch(argIndex) {
                        case 0:
                            return false;
                        case 1:
                            return false;
                        case 2:
                            return true;
                        default:
                            throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
                    }
                case "bc_seedsDirected0":
                    switch(argIndex) {
                        case 0:
                            return false;
                        case 1:
                            return false;
                        case 2:
                            return true;
                        default:
                            throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
                    }
                case "bc_seedsUndirected0":
                    switch(argIndex) {
                        case 0:
                            return false;
                        case 1:
                            return false;
                        case 2:
                            return true;
                        default:
                            throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
                    }
                case "bc_seedsHeterogeneous0":
                    switch(argIndex) {
                        case 0:
                            return false;
                        case 1:
                            return false;
                        case 2:
                            return true;
                        default:
                            throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
                    }
                default:
                    throw new IllegalArgumentException("unknown procedure name: " + procedureName);
            }
        }
    }
}
