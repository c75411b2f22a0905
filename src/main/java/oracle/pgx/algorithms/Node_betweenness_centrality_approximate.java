/*
 * Approximates betweenness centrality for every vertex by counting shortest paths from a random
 * subset of source vertices. bc_random picks the undirected, heterogeneous or directed procedure
 * by graph kind. A working procedure zeroes the output property, draws distinct random seeds and
 * allocates temporary sigma and delta properties. For each seed it resets sigma, runs a forward
 * BFS that counts shortest paths into sigma, then a reverse BFS that turns those counts into
 * dependencies summed into bc. The helper loops and BFS objects receive the shared graph, tables
 * and properties through fields that the procedure assigns before each run.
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
import oracle.pgx.runtime.collection.set.VertexHashSet;
import oracle.pgx.runtime.collection.set.VertexSet;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Holds the procedures plus private loop and BFS helper classes; each helper gets its inputs
 * through plain fields rather than constructor arguments, so one instance can be reconfigured and
 * reused for every seed.
 */
public final class Node_betweenness_centrality_approximate extends App
{
  public Node_betweenness_centrality_approximate()
  {
    this(null);
  }

  public Node_betweenness_centrality_approximate(TaskContext __origin)
  {
    super(__origin);
  }

  /**
   * Computes an approximation of the betweenness centrality for each vertex, using at most
   * numSeeds randomly chosen vertices as BFS sources.
   *
   * @param __args_G the graph
   * @param numSeeds # of seed vertices
   * @param bcName name of the vertex property that receives the result
   */
  @ProxyProcedure
  public void bc_random(GmGraphWithProperties __args_G, int numSeeds,
      @Node String bcName) throws InterruptedException
  {
    // The undirected test comes first, so an undirected graph goes to the undirected procedure
    // even if it is also multitable.
    if(__args_G.getGraph() instanceof UndirectedGmGraph)
    {
      this.bc_randomUndirected0(__args_G, numSeeds, bcName);
    }
    else if(__args_G.getGraph().isMultitable())
    {
      this.bc_randomHeterogeneous0(__args_G, numSeeds, bcName);
    }
    else
    {
      this.bc_randomDirected0(__args_G, numSeeds, bcName);
    }
  }

  /**
   * Approximate betweenness centrality for undirected graphs, using at most numSeeds
   * randomly chosen vertices as BFS sources.
   *
   * @param __args_G the graph
   * @param numSeeds # of seed vertices
   * @param bcName name of the vertex property that receives the result
   */
  @Procedure
  public void bc_randomUndirected0(
      final GmGraphWithProperties __args_G,
      int numSeeds,
      @Node String bcName) throws InterruptedException
  {
    // Current BFS root, reassigned from the seed iterator on every pass.
    int s;

    final UndirectedGmGraph G = (UndirectedGmGraph) __args_G.getGraph();
    GmVertexTableWithProperties G_G_vertexTable = __args_G.getMainVertexTable();
    GmEdgeTableWithProperties G_G_edgeTable = __args_G.getMainEdgeTable();
    DoubleProperty bc = null;
    DoubleProperty sigma = null;
    DoubleProperty delta = null;

    // This check sits outside the try, so a failing graph throws IllegalArgumentException without
    // cleanup() being run.
    if(!G.isSemiSorted())
    {
      throw new IllegalArgumentException("graph " + G + " is not semi-sorted");
    }
    try
    {
      // The named property must be a DoubleProperty, or the cast throws, and it must have exactly
      // one slot per vertex, or an IllegalArgumentException is raised.
      bc = (DoubleProperty) __args_G.getVertexPropertyByName(bcName);
      if(bc.size() != G.numVertices())
      {
        throw new IllegalArgumentException(bc
            + " is not a valid " + "node" + " property for " + G);
      }
      int maxSeeds = 0;

      // A hash set, so repeated random draws of the same vertex collapse into one seed.
      VertexSet seeds = new VertexHashSet();

      final InitBcUndirectedLoop initBcLoop = new InitBcUndirectedLoop(getRuntimeConfig(),
          getOrigin());
      initBcLoop.G = G;
      initBcLoop.__args_G = __args_G;
      initBcLoop.G_G_vertexTable = G_G_vertexTable;
      initBcLoop.G_G_edgeTable = G_G_edgeTable;
      initBcLoop.bc = bc;
      initBcLoop.from = 0;
      initBcLoop.to = G_G_vertexTable.numVertices();
      // bc is only ever added to by the reverse BFS, so it must start at zero for every vertex
      // before the first seed runs.
      Parallel.foreach(initBcLoop);

      // maxSeeds is the smaller of numSeeds and the vertex count. With 10 vertices, numSeeds 3
      // gives 3 and numSeeds 50 gives 10. Zero or negative numSeeds makes the loop below run no
      // times, so bc stays all zeros.
      maxSeeds = G_G_vertexTable.numVertices() > numSeeds ? numSeeds : G_G_vertexTable.numVertices();

      // Save (at most numSeeds) randomly selected vertices as seeds
      while(Math.toIntExact(seeds.size()) < maxSeeds)
      {
        // A draw that repeats an already chosen vertex leaves the set size unchanged, so the loop
        // keeps drawing until it holds maxSeeds distinct vertices. Checking cancellation on each
        // draw lets a long run of repeats be stopped.
        seeds.add(G.randomNode());
        checkCancellation(getOrigin());
      }
      String sigmaName = "$_G_sigma$1";
      // sigma and delta are scratch arrays sized to the vertex count. Each is registered on the
      // graph under its own fixed name and added as a resource; cleanup() runs in the finally
      // block below.
      sigma = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(G_G_vertexTable.numVertices()));
      __args_G.addVertexPropertyByName(sigmaName, sigma);
      addResource(sigma);
      String deltaName = "$_G_delta$1";
      delta = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(G_G_vertexTable.numVertices()));
      __args_G.addVertexPropertyByName(deltaName, delta);
      addResource(delta);
      // The sigma loop and the BFS object are built once and reused for each seed; only their
      // fields and the BFS root change per pass.
      final InitSigmaUndirectedLoop initSigmaLoop = new InitSigmaUndirectedLoop(getRuntimeConfig(),
          getOrigin());
      final UndirectedBfs bfs = new UndirectedBfs(G, getDataStructureFactory(),
          getRuntimeConfig(), getOrigin());
      addResource(bfs);
      {
        // Iteration follows the hash set's order. The bc sums add up the same per-seed
        // contributions whatever the order, apart from floating-point rounding.
        final VertexIterator iterator = seeds.iterator();
        while(((IntIterator) iterator).hasNext())
        {
          s = ((IntIterator) iterator).nextInt();
          {
            // Initialize sigma
            initSigmaLoop.G = G;
            initSigmaLoop.__args_G = __args_G;
            initSigmaLoop.G_G_vertexTable = G_G_vertexTable;
            initSigmaLoop.G_G_edgeTable = G_G_edgeTable;
            initSigmaLoop.sigma = sigma;
            initSigmaLoop.from = 0;
            initSigmaLoop.to = G_G_vertexTable.numVertices();
            // Clearing sigma before each seed keeps path counts from the previous root out of this
            // pass.
            Parallel.foreach(initSigmaLoop);
            // The root has one shortest path to itself. visitFw skips the root, so this 1 survives
            // and is what every other count is built from.
            sigma.set(s, (double) 1);
            bfs.delta = delta;
            bfs.bc = bc;
            bfs.G = G;
            bfs.__args_G = __args_G;
            bfs.G_G_vertexTable = G_G_vertexTable;
            bfs.G_G_edgeTable = G_G_edgeTable;
            bfs.sigma = sigma;
            bfs.s = s;
            // prepare(s) must follow the field assignments, because the visit callbacks read s,
            // sigma, delta and bc from these fields.
            bfs.prepare(s);
            {
              // The forward pass must finish first, because the reverse pass divides by the sigma
              // values it produces.
              bfs.doBfsForward();
              // delta is overwritten for every reached vertex by the reverse BFS
              bfs.doBfsReverse();
            }
          }
        }
        // Closed once, after every seed has been processed, since the same BFS object served all
        // of them.
        bfs.close();
      }
    }
    finally
    {
      // Runs on normal return as well as on exceptions or cancellation raised inside the try.
      cleanup();
    }
  }

	/**
	 * Parallel loop over vertex indices that writes 0 into bc for the range from..to set by the
	 * caller.
	 */
	private final class InitBcUndirectedLoop extends ThreadPool.ForEachInt
	{
		 private final RuntimeConfig __runtimeConfig;
		 private final TaskContext __origin;
     
     private InitBcUndirectedLoop(RuntimeConfig __runtimeConfig, TaskContext __origin)
     {
         super();
         this.__runtimeConfig = __runtimeConfig;
         this.__origin = __origin;
     }
     
     private RuntimeConfig getRuntimeConfig()
     {
         return __runtimeConfig;
     }
     
     private TaskContext getOrigin()
     {
         return __origin;
     }
			DoubleProperty bc;
			UndirectedGmGraph G;
			GmGraphWithProperties __args_G;
			GmVertexTableWithProperties G_G_vertexTable;
			GmEdgeTableWithProperties G_G_edgeTable;
		@LoopName("_foreach181")
		public void doSegment(int __from, int __to) throws InterruptedException
		{
     // Each worker zeroes its own half-open segment [__from, __to), then checks cancellation once
     // per segment.
     for(int n = __from;n < __to;n++)
     {
         bc.set(n, (double) 0);
     }
		Node_betweenness_centrality_approximate.checkCancellation(getOrigin());
		}
	}

	/**
	 * Parallel loop that writes 0 into sigma over from..to; the undirected procedure runs it again
	 * before every seed.
	 */
	private final class InitSigmaUndirectedLoop extends ThreadPool.ForEachInt
	{
		 private final RuntimeConfig __runtimeConfig;
		 private final TaskContext __origin;
     
     private InitSigmaUndirectedLoop(RuntimeConfig __runtimeConfig, TaskContext __origin)
     {
         super();
         this.__runtimeConfig = __runtimeConfig;
         this.__origin = __origin;
     }
     
     private RuntimeConfig getRuntimeConfig()
     {
         return __runtimeConfig;
     }
     
     private TaskContext getOrigin()
     {
         return __origin;
     }
			DoubleProperty sigma;
			UndirectedGmGraph G;
			GmGraphWithProperties __args_G;
			GmVertexTableWithProperties G_G_vertexTable;
			GmEdgeTableWithProperties G_G_edgeTable;
		@LoopName("_foreach183")
		public void doSegment(int __from, int __to) throws InterruptedException
		{
     for(int n = __from;n < __to;n++)
     {
         sigma.set(n, (double) 0);
     }
		Node_betweenness_centrality_approximate.checkCancellation(getOrigin());
		}
	}

	/**
	 * BFS from one root whose forward callback accumulates shortest-path counts and whose reverse
	 * callback accumulates dependencies into bc. The forward sum relies on a vertex's BFS parents
	 * being visited before it, and the reverse sum on its children being visited before it.
	 */
	private final class UndirectedBfs extends Bfs
	{
		 private final RuntimeConfig __runtimeConfig;
		 private final TaskContext __origin;
     
     private UndirectedBfs(GmGraph __cand__WGraph, DataStructureFactory dataStructureFactory,
         RuntimeConfig __runtimeConfig, TaskContext __origin)
     {
         super(__cand__WGraph, false, false, false, false, dataStructureFactory, __runtimeConfig);
         this.__runtimeConfig = __runtimeConfig;
         this.__origin = __origin;
     }
     
     private RuntimeConfig getRuntimeConfig()
     {
         return __runtimeConfig;
     }
     
     private TaskContext getOrigin()
     {
         return __origin;
     }
			/**
			 * BFS root for the current pass; both visit methods leave this vertex untouched.
			 */
			int s;
			GmVertexTableWithProperties G_G_vertexTable;
			DoubleProperty delta;
			DoubleProperty bc;
			UndirectedGmGraph G;
			GmGraphWithProperties __args_G;
			GmEdgeTableWithProperties G_G_edgeTable;
			DoubleProperty sigma;
		// sigma(n): number of shortest paths from s to n, summed over the BFS parents
		@Override
		public void visitFw(int n) throws InterruptedException
		{
      // Walks n's reverse adjacency from rBegin(n) up to rBegin(n + 1) and adds sigma of each
      // neighbour reached through an up edge. For example, parents with sigma 1 and 2 give
      // sigma(n) = 3.
      long e = -1;
      int w = -1;
			 double v = 0;
				if(n != s) {
	v = 0;
				for(e = G_G_edgeTable.rBegin(n); e < G_G_edgeTable.rBegin(n + 1); e++) {
			              G_G_edgeTable.eRev2Idx(e);
			              if(isUpEdge(e)){
			              w = -1;
			              w = G_G_edgeTable.rNodeIdx(e);
			              v = (v + sigma.get(w));
	
			              }
	
				}
				 // Overwrites the zero written by the sigma init loop.
				 sigma.set(n , v);
				}
		}
		// delta(n): dependency of s on n, accumulated over the BFS children and added to bc
		@Override
		public void visitRv(int n) throws InterruptedException
		{
      // Walks n's forward adjacency and, for each child w reached through a down edge, adds
      // sigma(n)/sigma(w) * (1 + delta(w)). For example, sigma(n) = 1 and one child with sigma 3
      // and delta 2 gives 1/3 * 3 = 1.
      long e = -1;
      int w = -1;
			 double myDelta = 0;
				if(n != s) {
	myDelta = 0;
				for(e = G_G_edgeTable.begin(n); e < G_G_edgeTable.begin(n + 1); e++) {
	
			              if(isDownEdge(e)){
			              w = -1;
			              w = G_G_edgeTable.nodeIdx(e);
			              // delta(w) for a child has already been written in this pass, because
			              // the reverse traversal reaches w before n.
			              myDelta = (myDelta + (sigma.get(n) / sigma.get(w)) * (1 + delta.get(w)));
	
			              }
	
				}
				 delta.set(n , myDelta);
				 // bc gains this root's dependency on n; the root itself is skipped, so it never
				 // gains anything from its own pass.
				 bc.set(n , (bc.get(n) + delta.get(n)));
				}
		}
    /**
     * Accepts every vertex and edge, so the traversal is not filtered.
     */
    @Override
    public boolean checkNavigator(int v, long curEdge) throws InterruptedException
    {
      return true;
    }
	}

  /**
   * Tells the runtime which arguments are outputs. For all four procedure names, index 2 (bcName)
   * is an output and indices 0 and 1 are inputs. Any other index, or an unknown name, throws
   * IllegalArgumentException, and a null name throws NullPointerException.
   */
  public boolean isOutArg(String procedureName, int argIndex)
  {
    if(procedureName == null) throw new NullPointerException("procedureName must not be null");
    switch(procedureName)
    {
      case "bc_random":
     {
          switch(argIndex)
          {
         case 0:
        return false;
         case 1:
        return false;
         case 2:
        return true;
         default:
        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
      }
     }
      case "bc_randomUndirected0":
     {
          switch(argIndex)
          {
         case 0:
        return false;
         case 1:
        return false;
         case 2:
        return true;
         default:
        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
      }
     }
      case "bc_randomDirected0":
     {
          switch(argIndex)
          {
         case 0:
        return false;
         case 1:
        return false;
         case 2:
        return true;
         default:
        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
      }
     }
      case "bc_randomHeterogeneous0":
     {
          switch(argIndex)
          {
         case 0:
        return false;
         case 1:
        return false;
         case 2:
        return true;
         default:
        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
      }
     }
      // Only the four procedure names above are recognised.
      default :
        throw new IllegalArgumentException("unknown procedure name: " + procedureName);
    }
  }

	/**
	 * Same zeroing of bc as the undirected loop, but for the directed procedure, with G typed as a
	 * general GmGraph.
	 */
	private final class InitBcDirectedLoop extends ThreadPool.ForEachInt
	{
		 private final RuntimeConfig __runtimeConfig;
		 private final TaskContext __origin;
     
     private InitBcDirectedLoop(RuntimeConfig __runtimeConfig, TaskContext __origin)
     {
         super();
         this.__runtimeConfig = __runtimeConfig;
         this.__origin = __origin;
     }
     
     private RuntimeConfig getRuntimeConfig()
     {
         return __runtimeConfig;
     }
     
     private TaskContext getOrigin()
     {
         return __origin;
     }
			DoubleProperty bc;
			GmGraph G;
			GmGraphWithProperties __args_G;
			GmVertexTableWithProperties G_G_vertexTable;
			GmEdgeTableWithProperties G_G_edgeTable;
		@LoopName("_foreach176")
		public void doSegment(int __from, int __to) throws InterruptedException
		{
     for(int n = __from;n < __to;n++)
     {
         bc.set(n, (double) 0);
     }
		Node_betweenness_centrality_approximate.checkCancellation(getOrigin());
		}
	}

	/**
	 * Zeroes sigma over from..to; the directed procedure runs it before every seed.
	 */
	private final class InitSigmaDirectedLoop extends ThreadPool.ForEachInt
	{
		 private final RuntimeConfig __runtimeConfig;
		 private final TaskContext __origin;
     
     private InitSigmaDirectedLoop(RuntimeConfig __runtimeConfig, TaskContext __origin)
     {
         super();
         this.__runtimeConfig = __runtimeConfig;
         this.__origin = __origin;
     }
     
     private RuntimeConfig getRuntimeConfig()
     {
         return __runtimeConfig;
     }
     
     private TaskContext getOrigin()
     {
         return __origin;
     }
			DoubleProperty sigma;
			GmGraph G;
			GmGraphWithProperties __args_G;
			GmVertexTableWithProperties G_G_vertexTable;
			GmEdgeTableWithProperties G_G_edgeTable;
		@LoopName("_foreach178")
		public void doSegment(int __from, int __to) throws InterruptedException
		{
     for(int n = __from;n < __to;n++)
     {
         sigma.set(n, (double) 0);
     }
		Node_betweenness_centrality_approximate.checkCancellation(getOrigin());
		}
	}

	/**
	 * Directed counterpart of UndirectedBfs with identical callbacks. Forward sums read incoming
	 * edges and reverse sums read outgoing edges, so paths are counted along edge direction.
	 */
	private final class DirectedBfs extends Bfs
	{
		 private final RuntimeConfig __runtimeConfig;
		 private final TaskContext __origin;
     
     private DirectedBfs(GmGraph __cand__WGraph, DataStructureFactory dataStructureFactory,
         RuntimeConfig __runtimeConfig, TaskContext __origin)
     {
         super(__cand__WGraph, false, false, false, false, dataStructureFactory, __runtimeConfig);
         this.__runtimeConfig = __runtimeConfig;
         this.__origin = __origin;
     }
     
     private RuntimeConfig getRuntimeConfig()
     {
         return __runtimeConfig;
     }
     
     private TaskContext getOrigin()
     {
         return __origin;
     }
			int s;
			GmVertexTableWithProperties G_G_vertexTable;
			DoubleProperty delta;
			DoubleProperty bc;
			GmGraph G;
			GmGraphWithProperties __args_G;
			GmEdgeTableWithProperties G_G_edgeTable;
			DoubleProperty sigma;
		// sigma(n): number of shortest paths from s to n, summed over the BFS parents
		@Override
		public void visitFw(int n) throws InterruptedException
		{
      long e = -1;
      int w = -1;
			 double v = 0;
				if(n != s) {
	v = 0;
				// Incoming edges of n: up edges here lead to predecessors one level closer to the
				// root.
				for(e = G_G_edgeTable.rBegin(n); e < G_G_edgeTable.rBegin(n + 1); e++) {
			              G_G_edgeTable.eRev2Idx(e);
			              if(isUpEdge(e)){
			              w = -1;
			              w = G_G_edgeTable.rNodeIdx(e);
			              v = (v + sigma.get(w));
	
			              }
	
				}
				 sigma.set(n , v);
				}
		}
		// delta(n): dependency of s on n, accumulated over the BFS children and added to bc
		@Override
		public void visitRv(int n) throws InterruptedException
		{
      long e = -1;
      int w = -1;
			 double myDelta = 0;
				if(n != s) {
	myDelta = 0;
				// Outgoing edges of n: down edges here lead to successors one level further from
				// the root.
				for(e = G_G_edgeTable.begin(n); e < G_G_edgeTable.begin(n + 1); e++) {
	
			              if(isDownEdge(e)){
			              w = -1;
			              w = G_G_edgeTable.nodeIdx(e);
			              // Same dependency update as the undirected version. For example,
			              // sigma(n) = 2 and a child with sigma 4 and delta 0 add 2/4 * 1 = 0.5.
			              myDelta = (myDelta + (sigma.get(n) / sigma.get(w)) * (1 + delta.get(w)));
	
			              }
	
				}
				 delta.set(n , myDelta);
				 bc.set(n , (bc.get(n) + delta.get(n)));
				}
		}
    @Override
    public boolean checkNavigator(int v, long curEdge) throws InterruptedException
    {
      return true;
    }
	}

  /**
   * Directed version of the procedure, with the same steps as bc_randomUndirected0. Its temporary
   * properties use names distinct from the undirected ones.
   */
  @Procedure
  public void bc_randomDirected0(
      final GmGraphWithProperties __args_G,
      int numSeeds,
      @Node String bcName) throws InterruptedException
  {
    int s;

    final GmGraph G = __args_G.getGraph();
    GmVertexTableWithProperties G_G_vertexTable = __args_G.getMainVertexTable();
    GmEdgeTableWithProperties G_G_edgeTable = __args_G.getMainEdgeTable();
    DoubleProperty bc = null;
    DoubleProperty sigma = null;
    DoubleProperty delta = null;

    if(!G.isSemiSorted())
    {
      throw new IllegalArgumentException("graph " + G + " is not semi-sorted");
    }
    try
    {
      bc = (DoubleProperty) __args_G.getVertexPropertyByName(bcName);
      if(bc.size() != G.numVertices())
      {
        throw new IllegalArgumentException(bc
            + " is not a valid " + "node" + " property for " + G);
      }
      int maxSeeds = 0;

      VertexSet seeds = new VertexHashSet();

      final InitBcDirectedLoop initBcLoop = new InitBcDirectedLoop(getRuntimeConfig(),
          getOrigin());
      initBcLoop.G = G;
      initBcLoop.__args_G = __args_G;
      initBcLoop.G_G_vertexTable = G_G_vertexTable;
      initBcLoop.G_G_edgeTable = G_G_edgeTable;
      initBcLoop.bc = bc;
      initBcLoop.from = 0;
      initBcLoop.to = G_G_vertexTable.numVertices();
      Parallel.foreach(initBcLoop);

      // Same cap as the undirected case: seeds = min(numSeeds, vertex count), and none when
      // numSeeds is not positive.
      maxSeeds = G_G_vertexTable.numVertices() > numSeeds ? numSeeds : G_G_vertexTable.numVertices();

      // Save (at most numSeeds) randomly selected vertices as seeds
      while(Math.toIntExact(seeds.size()) < maxSeeds)
      {
        seeds.add(G.randomNode());
        checkCancellation(getOrigin());
      }
      String sigmaName = "$_G_sigma$2";
      sigma = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(G_G_vertexTable.numVertices()));
      __args_G.addVertexPropertyByName(sigmaName, sigma);
      addResource(sigma);
      String deltaName = "$_G_delta$2";
      delta = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(G_G_vertexTable.numVertices()));
      __args_G.addVertexPropertyByName(deltaName, delta);
      addResource(delta);
      final InitSigmaDirectedLoop initSigmaLoop = new InitSigmaDirectedLoop(getRuntimeConfig(),
          getOrigin());
      final DirectedBfs bfs = new DirectedBfs(G, getDataStructureFactory(),
          getRuntimeConfig(), getOrigin());
      addResource(bfs);
      {
        final VertexIterator iterator = seeds.iterator();
        while(((IntIterator) iterator).hasNext())
        {
          s = ((IntIterator) iterator).nextInt();
          {
            // Initialize sigma
            initSigmaLoop.G = G;
            initSigmaLoop.__args_G = __args_G;
            initSigmaLoop.G_G_vertexTable = G_G_vertexTable;
            initSigmaLoop.G_G_edgeTable = G_G_edgeTable;
            initSigmaLoop.sigma = sigma;
            initSigmaLoop.from = 0;
            initSigmaLoop.to = G_G_vertexTable.numVertices();
            Parallel.foreach(initSigmaLoop);
            // Gives the root a path count of 1; visitFw skips the root, so this value stays fixed
            // during the pass.
            sigma.set(s, (double) 1);
            bfs.delta = delta;
            bfs.bc = bc;
            bfs.G = G;
            bfs.__args_G = __args_G;
            bfs.G_G_vertexTable = G_G_vertexTable;
            bfs.G_G_edgeTable = G_G_edgeTable;
            bfs.sigma = sigma;
            bfs.s = s;
            bfs.prepare(s);
            {
              bfs.doBfsForward();
              // delta is overwritten for every reached vertex by the reverse BFS
              bfs.doBfsReverse();
            }
          }
        }
        // Released after the last seed, since one BFS object served every seed.
        bfs.close();
      }
    }
    finally
    {
      cleanup();
    }
  }
  /**
   * Multitable graphs reach this procedure from bc_random. After the semi-sorted check it always
   * throws, so bc is never written.
   */
  @Procedure
  public void bc_randomHeterogeneous0(
      final GmGraphWithProperties __args_G,
      int numSeeds,
      @Node String bcName) throws InterruptedException
  {
    final GmGraph G = __args_G.getGraph();

    if(!G.isSemiSorted())
    {
      throw new IllegalArgumentException("graph " + G + " is not semi-sorted");
    }
    try
    {
// Thrown inside the try so that cleanup() in the finally block still runs.
throw new UnsupportedOperationException("the following features are not supported for heterogeneous graphs: collections containing graph types, pickRandom");
    }
    finally
    {
      cleanup();
    }
  }


}
