/*
 * Approximates vertex betweenness centrality by running a shortest-path counting pass from
 * num_seeds sources, each drawn with G.randomNode, and adding every pass's dependencies into the
 * output property. For each source, sigma is zeroed and the source's sigma is set to one. A
 * forward BFS then fills sigma with shortest-path counts level by level, and the reverse sweep
 * turns those counts into each vertex's dependency delta, which is added to bc. sigma and delta
 * are scratch properties shared by the BFS callbacks and the loop, and scores are summed over
 * sources without rescaling.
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
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDoubleArray;

public final class Node_betweenness_centrality_approximate extends App {

   public Node_betweenness_centrality_approximate() {
      this(null);
   }

   public Node_betweenness_centrality_approximate(TaskContext     root) {
      super(root);
   }

   @Procedure
   public void bc_random(final GmGraphWithProperties     _G_WithProperties, final int                  num_seeds, final String               G_bc_ext) throws InterruptedException {
      try {
         final GmGraph             G = _G_WithProperties.getGraph();
         G.getEdgeIdGetter();
         final DoubleProperty G_bc = (DoubleProperty) _G_WithProperties.getVertexPropertyByName(G_bc_ext);
         final long G_bc_addr = ((UnsafeDoubleArray)(Object)G_bc.array).getAddressOf(0);
         
         // visitFw walks rBegin and rNodeIdx, the in-edge lists, which this call builds.
         G.makeReverseEdges();
         
         // Holder for the current source, so the BFS callbacks, fixed at construction, can read
         // the source chosen in each loop round.
         final class AccessWrapper {
            int s;
         }
         final AccessWrapper accessWrapper = new AccessWrapper();
         
         int k;
         int s;
         final DoubleProperty G_sigma = new DoubleProperty(getArrayFactory().allocateDoubleArray((int)G.numNodes()));
         addResource(G_sigma);
         final long G_sigma_addr = ((UnsafeDoubleArray)(Object)G_sigma.array).getAddressOf(0);
         
         
         final DoubleProperty G_delta = new DoubleProperty(getArrayFactory().allocateDoubleArray((int)G.numNodes()));
         addResource(G_delta);
         final long G_delta_addr = ((UnsafeDoubleArray)(Object)G_delta.array).getAddressOf(0);
         
         final Bfs bc_randomBfs = new Bfs(G, false, false, false, false, getDataStructureFactory(), getRuntimeConfig()) {
			
			@Override
			public final void visitFw(int v) throws InterruptedException
	         {
	            // The source is skipped so its sigma stays the 1 set before the BFS. sigma(v) sums
	            // sigma over in-neighbours one level closer, counting shortest paths from the
	            // source: if s reaches a and b and both reach t, sigma(t) = 1 + 1 = 2.
	            if (v!=accessWrapper.s) {
	               double        sigmaSum = 0.0;
	               sigmaSum = 0.0;
	               for (long w_idx = G.rBegin(v); w_idx < G.rBegin(v+1); w_idx+=1) {
	                  final int w = G.rNodeIdx(w_idx);
	                  if (getLevel(w) == getCurrLevel() - 1) {
	                     sigmaSum += UNSAFE.getDouble(null, G_sigma_addr+(w)*UnsafeUtils.SIZE_OF_Double);
	                  }
	               }
	               UNSAFE.putDouble(null, G_sigma_addr+(v)*UnsafeUtils.SIZE_OF_Double, sigmaSum);
	            }
			}
			
			@Override
			public final void visitRv(int v) throws InterruptedException
	         {
	            // The source gains no score. delta(v) sums sigma(v)/sigma(w2) times (1 +
	            // delta(w2)) over down edges; in the example, delta(t) = 0, so delta(a) = 1/2 * 1
	            // = 0.5 and bc(a) grows by 0.5. delta(v) is overwritten on each visit, not
	            // accumulated.
	            if (v!=accessWrapper.s) {
	               double deltaSum = 0.0;
	               deltaSum = 0.0;
	               for (long w2_idx = G.begin(v); w2_idx < G.begin(v+1); w2_idx+=1) {
	                  final int w2 = G.nodeIdx(w2_idx);
	                  if (isDownEdge(w2_idx)) {
	                     // sigma(w2) is at least sigma(v), which is at least one, because v is a
	                     // predecessor of w2 on the previous level.
	                     deltaSum += (UNSAFE.getDouble(null, G_sigma_addr+(v)*UnsafeUtils.SIZE_OF_Double) / UNSAFE.getDouble(null, G_sigma_addr+(w2)*UnsafeUtils.SIZE_OF_Double) * (1.0 + UNSAFE.getDouble(null, G_delta_addr+(w2)*UnsafeUtils.SIZE_OF_Double)));
	                  }
	               }
	               UNSAFE.putDouble(null, G_delta_addr+(v)*UnsafeUtils.SIZE_OF_Double, deltaSum);
	               UNSAFE.putDouble(null, G_bc_addr+(v)*UnsafeUtils.SIZE_OF_Double, (UNSAFE.getDouble(null, G_bc_addr+(v)*UnsafeUtils.SIZE_OF_Double) +  UNSAFE.getDouble(null, G_delta_addr+(v)*UnsafeUtils.SIZE_OF_Double)));
	            }
			}
			
			// Every edge may be followed, so the BFS covers all vertices reachable from the
			// source.
			@Override
			public final boolean checkNavigator(int v, long edge)
					throws InterruptedException {
				return true;
			}
		};
		addResource(bc_randomBfs);
         k = 0;
         // bc is zeroed once, before any source, because every pass adds into it.
         Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
			
			public void doSegment(int t0_from, int t0_to) throws InterruptedException {
				for (int t0 = t0_from; t0 < t0_to; t0++) {
		            UNSAFE.putDouble(null, G_bc_addr+(t0)*UnsafeUtils.SIZE_OF_Double, 0.0);
		         }
		         checkCancellation();
			}
         });
         // num_seeds of zero or less leaves bc all zero.
         while (k<num_seeds) {
            s = -1;
            s = G.randomNode();
            accessWrapper.s = s;
            // sigma is zeroed before every source so that only counts from this BFS remain.
            Parallel.foreach(new ThreadPool.ForEachInt((int)G.numNodes()) {
				
				public void doSegment(int t1_from, int t1_to) throws InterruptedException {
					for (int t1 = t1_from; t1 < t1_to; t1++) {
			            UNSAFE.putDouble(null, G_sigma_addr+(t1)*UnsafeUtils.SIZE_OF_Double, 0.0);
			         }
			         checkCancellation();
				}
            });
            // Seeds the count at the source; this must come after the reset and before the forward
            // BFS, which builds every other count from it.
            UNSAFE.putDouble(null, G_sigma_addr+(accessWrapper.s)*UnsafeUtils.SIZE_OF_Double, 1.0);
            bc_randomBfs.prepare(s);
            bc_randomBfs.doBfsForward();
            bc_randomBfs.doBfsReverse();
            k+=1;
            checkCancellation();
         }
         // The scratch properties and the BFS are closed here; they were also registered with
         // addResource.
         G_delta.close();
         G_sigma.close();
         bc_randomBfs.close();
      } finally {
         cleanup();
      }
   }

   /**
    * Only index 2, the bc property, is written by the procedure.
    */
   @Override
   public boolean isOutArg(String procedureName, int argIndex) {
      if (procedureName == null) {
         throw new NullPointerException("procedureName must not be null");
      }
      switch (procedureName) {
      case "bc_random":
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
