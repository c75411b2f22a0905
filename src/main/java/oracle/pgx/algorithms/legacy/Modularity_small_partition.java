/*
 * Computes the modularity of a vertex partition read from a long vertex property, where each
 * vertex's value names its community. A parallel pass over every out-edge counts the edges whose
 * two ends share a value. That count, times one over the edge count, is the first term. Then, for
 * each community id from 0 up to num_comp minus one in turn, a parallel pass sums the in-degrees
 * and out-degrees of its members. The products of those sums, scaled twice by one over the edge
 * count, form the second term, and the result is the first term minus the second.
 */
package oracle.pgx.algorithms.legacy;

import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.property.impl.LongProperty;
import oracle.pgx.runtime.scalar.GmAtomicDouble;
import oracle.pgx.runtime.scalar.GmAtomicLong;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeLongArray;

public final class Modularity_small_partition extends App {

   public Modularity_small_partition() {
      this(null);
   }

   public Modularity_small_partition(TaskContext     root) {
      super(root);
   }

   /**
    * Cost is one pass over all edges plus num_comp passes over all vertices. Worked example: with
    * 4 edges, 2 of them inside a community, the first term is 2/4 = 0.5. Two communities, each
    * with in-degree sum 2 and out-degree sum 2, give a second term of (2*2 + 2*2)/16 = 0.5, so the
    * result is 0.
    */
   @Procedure
   public double modularity_small_partition(final GmGraphWithProperties     _G_WithProperties, final String               G_member_ext, final long                 num_comp) throws InterruptedException {
      try {
         final GmGraph             G = _G_WithProperties.getGraph();
         G.getEdgeIdGetter();
         final LongProperty G_member = (LongProperty) _G_WithProperties.getVertexPropertyByName(G_member_ext);
         // Base address of the member array: the value of vertex i is read at this address plus i
         // times the long size. The cast requires the property to be backed by an UnsafeLongArray.
         final long G_member_addr = ((UnsafeLongArray)G_member.array).getAddressOf(0);
         
         // Mutable holder for the current community id, because the anonymous segment classes can
         // capture only effectively final locals and the id changes each loop round.
         final class AccessWrapper {
            long num;
         }
         final AccessWrapper accessWrapper = new AccessWrapper();
         
         final GmAtomicDouble first_term = new GmAtomicDouble(0.0);
         double        second_term = 0.0;
         double        m_1 = 0.0;
         accessWrapper.num = 0;
         
         first_term.set(0.0);
         second_term = 0.0;
         // With zero edges this is positive infinity, so the zero first sum times it gives NaN and
         // the result is NaN.
         m_1 = (1.0 / (G.numEdges()));
         accessWrapper.num = 0;
         Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
			
			public void doSegment(int n_from, int n_to) throws InterruptedException {
	            {
	               // Each segment counts into a private total and adds it to the shared atomic
	               // once, so threads meet on the shared value once per segment rather than once
	               // per edge.
	               double first_term_prv = 0.0;
	               first_term_prv = 0.0;
	               for (int n = n_from; n < n_to; n++) {
	                  // Only out-edges, the slots from begin(n) to begin(n+1), are walked, so each
	                  // edge is counted once from its source; a self-loop always counts.
	                  for (long m_idx = G.begin(n); m_idx < G.begin(n+1); m_idx+=1) {
	                     final int m = G.nodeIdx(m_idx);
	                     if ((UNSAFE.getLong(null, G_member_addr+(n)*UnsafeUtils.SIZE_OF_Long) == UNSAFE.getLong(null, G_member_addr+(m)*UnsafeUtils.SIZE_OF_Long))) {
	                        first_term_prv += 1.0;
	                     }
	                  }
	               }
	               first_term.atomicAdd(first_term_prv);
	            }
	            checkCancellation();
			}
		});
         // Scaling waits until the parallel pass has finished, turning the raw count into a
         // fraction of all edges.
         first_term.set((first_term.get() * m_1));
         // Values outside 0 to num_comp minus one never add to the second term but still count in
         // the first. With num_comp zero or less, the second term stays zero.
         while (accessWrapper.num<num_comp) {
            final GmAtomicLong inDegreeSum = new GmAtomicLong(0);
            final GmAtomicLong outDegreeSum = new GmAtomicLong(0);
            inDegreeSum.set(0);
            outDegreeSum.set(0);
            Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
				
				public void doSegment(int u_from, int u_to) throws InterruptedException {
					 {
			               long outDegreeSumPrv = 0;
			               long inDegreeSumPrv = 0;
			               inDegreeSumPrv = 0;
			               outDegreeSumPrv = 0;
			               for (int u = u_from; u < u_to; u++) {
			                  if ((UNSAFE.getLong(null, G_member_addr+(u)*UnsafeUtils.SIZE_OF_Long) == accessWrapper.num)) {
			                     inDegreeSumPrv += G.inDegree(u);
			                  }
			                  if ((UNSAFE.getLong(null, G_member_addr+(u)*UnsafeUtils.SIZE_OF_Long) == accessWrapper.num)) {
			                     outDegreeSumPrv += G.outDegree(u);
			                  }
			               }
			               inDegreeSum.atomicAdd(inDegreeSumPrv);
			               outDegreeSum.atomicAdd(outDegreeSumPrv);
			            }
					 checkCancellation();
				}
			});
            // Adds in-sum times out-sum over the edge count; the second factor of one over the
            // edge count is applied once after the loop.
            second_term += ((m_1 * inDegreeSum.get()) * outDegreeSum.get());
            accessWrapper.num+=1;
            checkCancellation();
         }
         second_term *= m_1;
         return (first_term.get() - second_term);
      } finally {
         cleanup();
      }
   }

   /**
    * All three arguments are inputs, since the procedure's result is the returned double; any
    * other index or name throws.
    */
   @Override
   public boolean isOutArg(String procedureName, int argIndex) {
      if (procedureName == null) {
         throw new NullPointerException("procedureName must not be null");
      }
      switch (procedureName) {
      case "modularity_small_partition":
         switch (argIndex) {
         case 0: return false;
         case 1: return false;
         case 2: return false;
         default: throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
         }
      default: throw new IllegalArgumentException("unknown procedure name: " + procedureName);
      }
   }
   
}
