/*
 * Computes betweenness centrality from a caller-given set of source vertices. The seeds are first
 * copied into a hash set, so a vertex listed more than once is used as a source only once. For
 * each distinct source, sigma is zeroed and the source's sigma is set to one. A forward BFS then
 * counts shortest paths through in-neighbours on the previous level, and the reverse sweep turns
 * these counts into dependencies that are added to the bc property, which is cleared once up
 * front. sigma and delta are scratch properties shared by the BFS callbacks and the source loop.
 */
package oracle.pgx.algorithms.legacy;

import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.bfs.Bfs;
import oracle.pgx.runtime.collection.VertexIterator;
import oracle.pgx.runtime.collection.sequence.VertexSequence;
import oracle.pgx.runtime.collection.set.VertexHashSet;
import oracle.pgx.runtime.collection.set.VertexSet;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDoubleArray;

public final class Node_betweenness_centrality_approximate_from_seeds extends App {

   public Node_betweenness_centrality_approximate_from_seeds() {
      this(null);
   }

   public Node_betweenness_centrality_approximate_from_seeds(TaskContext     root) {
      super(root);
   }

   @Procedure
   public void bc_seeds(final GmGraphWithProperties     _G_WithProperties, final VertexSequence          seeds, final String               G_bc_ext) throws InterruptedException {
      try {
         final GmGraph             G = _G_WithProperties.getGraph();
         G.getEdgeIdGetter();
         final DoubleProperty G_bc = (DoubleProperty) _G_WithProperties.getVertexPropertyByName(G_bc_ext);
         final long G_bc_addr = ((UnsafeDoubleArray)(Object)G_bc.array).getAddressOf(0);
         
         // visitFw reads in-edges through rBegin and rNodeIdx, which need the reverse edges built
         // here.
         G.makeReverseEdges();
         
         // Holder for the current source, read by the BFS callbacks that are fixed at
         // construction.
         final class AccessWrapper {
            int s2;
         }
         final AccessWrapper accessWrapper = new AccessWrapper();
         
         // Iterating this set instead of the sequence changes only the order in which each
         // source's dependencies are added into bc.
         final VertexSet processed_seeds = new VertexHashSet();
         int s;
         int s2;
         final DoubleProperty G_sigma = new DoubleProperty(getArrayFactory().allocateDoubleArray((int)G.numNodes()));
         addResource(G_sigma);
         final long G_sigma_addr = ((UnsafeDoubleArray)(Object)G_sigma.array).getAddressOf(0);
         
         
         final DoubleProperty G_delta = new DoubleProperty(getArrayFactory().allocateDoubleArray((int)G.numNodes()));
         addResource(G_delta);
         final long G_delta_addr = ((UnsafeDoubleArray)(Object)G_delta.array).getAddressOf(0);
         
         final Bfs bc_seedsBfs = new Bfs(G, false, false, false, false, getDataStructureFactory(), getRuntimeConfig()) {
			
			@Override
			public final void visitFw(int v) throws InterruptedException
	         {
	            // The source keeps the sigma of 1 set before the BFS. Other vertices sum sigma
	            // over in-neighbours one level closer: if s reaches a and b and both reach t,
	            // sigma(t) = 2.
	            if (accessWrapper.s2!=v) {
	               double        sigmaSum = 0.0;
	               sigmaSum = 0.0;
	               for (long w_idx = G.rBegin(v); w_idx < G.rBegin(v+1); w_idx+=1) {
	                  final int w = G.rNodeIdx(w_idx);
	                  if (getLevel(w) == getCurrLevel() - 1) {
	                     sigmaSum += UNSAFE.getDouble(null, G_sigma_addr+((long)w)*UnsafeUtils.SIZE_OF_Double);
	                  }
	               }
	               UNSAFE.putDouble(null, G_sigma_addr+((long)v)*UnsafeUtils.SIZE_OF_Double, sigmaSum);
	            }
			}
			
			@Override
			public final void visitRv(int v) throws InterruptedException
	         {
	            // The source gains no score. For the example, delta(t) = 0 and delta(a) =
	            // sigma(a)/sigma(t) * (1 + 0) = 0.5, which is added to bc(a). delta(v) is
	            // overwritten on each visit.
	            if (v!=accessWrapper.s2) {
	               double deltaSum = 0.0;
	               deltaSum = 0.0;
	               for (long w3_idx = G.begin(v); w3_idx < G.begin(v+1); w3_idx+=1) {
	                  final int w3 = G.nodeIdx(w3_idx);
	                  if (isDownEdge(w3_idx)) {
	                     // sigma(w3) is at least sigma(v), which is at least one, since v lies on
	                     // the level just before w3.
	                     deltaSum += (UNSAFE.getDouble(null, G_sigma_addr+(v)*UnsafeUtils.SIZE_OF_Double) / UNSAFE.getDouble(null, G_sigma_addr+(w3)*UnsafeUtils.SIZE_OF_Double) * (1.0 + UNSAFE.getDouble(null, G_delta_addr+(w3)*UnsafeUtils.SIZE_OF_Double)));
	                  }
	               }
	               UNSAFE.putDouble(null, G_delta_addr+((long)v)*UnsafeUtils.SIZE_OF_Double, deltaSum);
	               UNSAFE.putDouble(null, G_bc_addr+(v)*UnsafeUtils.SIZE_OF_Double, (UNSAFE.getDouble(null, G_bc_addr+(v)*UnsafeUtils.SIZE_OF_Double) +  UNSAFE.getDouble(null, G_delta_addr+(v)*UnsafeUtils.SIZE_OF_Double)));
	            }
			}
			
			// Every edge may be followed, so all vertices reachable from the source are visited.
			@Override
			public final boolean checkNavigator(int v, long edge)
					throws InterruptedException {
				return true;
			}
		};
		addResource(bc_seedsBfs);
         // bc is zeroed once, before any source, because each pass adds into it.
         Parallel.foreach(new ThreadPool.ForEachInt((int)G.numNodes()) {
			
			public void doSegment(int t0_from, int t0_to) throws InterruptedException {
				for (int t0 = t0_from; t0 < t0_to; t0++) {
		            UNSAFE.putDouble(null, G_bc_addr+(t0)*UnsafeUtils.SIZE_OF_Double, 0.0);
		         }
		         checkCancellation();
			}
         });
         // An empty sequence leaves bc all zero; a seed listed three times is still added to the
         // set once.
         VertexIterator s_I = (seeds.iterator());
         while (s_I.hasNext()) {
            s = (s_I.next());
            processed_seeds.add(s);
            checkCancellation();
         }

         VertexIterator s2_I = (processed_seeds.iterator());
         while (s2_I.hasNext()) {
            s2 = (s2_I.next());
            accessWrapper.s2 = s2;
            // sigma is zeroed before each source so that only this BFS's counts remain.
            Parallel.foreach(new ThreadPool.ForEachInt((int)G.numNodes()) {
				
				public void doSegment(int t1_from, int t1_to) throws InterruptedException {
					for (int t1 = t1_from; t1 < t1_to; t1++) {
			            UNSAFE.putDouble(null, G_sigma_addr+(t1)*UnsafeUtils.SIZE_OF_Double, 0.0);
			         }
			         checkCancellation();
				}
            });
            // Sets the source's count to 1; this must come after the reset and before the forward
            // BFS, which derives every other count from it.
            UNSAFE.putDouble(null, G_sigma_addr+(accessWrapper.s2)*UnsafeUtils.SIZE_OF_Double, 1.0);
            bc_seedsBfs.prepare(s2);
            bc_seedsBfs.doBfsForward();
            bc_seedsBfs.doBfsReverse();
            checkCancellation();
         }

         // Scratch properties and the BFS are closed here; they were also registered with
         // addResource.
         G_delta.close();
         G_sigma.close();
         bc_seedsBfs.close();
      } finally {
         cleanup();
      }
   }

   /**
    * Only index 2, the bc property, is written; the seeds and the graph are inputs.
    */
   @Override
   public boolean isOutArg(String procedureName, int argIndex) {
      if (procedureName == null) {
         throw new NullPointerException("procedureName must not be null");
      }
      switch (procedureName) {
      case "bc_seeds":
         switch (argIndex) {
         case 0: return false;
         case 1: return false;
         case 2: return true;
         default: throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
         }
      default: throw new IllegalArgumentException("unknown procedure name: " + procedureName);
      }
   }
   
}
