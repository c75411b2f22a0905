/*
 * Writes each vertex's out-degree, narrowed to int, into the named integer vertex property.
 * Vertices are split into segments that run in parallel. Each vertex's slot is written only by the
 * segment that owns it, so the writes need no synchronization.
 */
package oracle.pgx.algorithms.legacy;

import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeIntArray;

public final class Outdegree_centrality extends App {

   public Outdegree_centrality() {
      this(null);
   }

   public Outdegree_centrality(TaskContext     root) {
      super(root);
   }

   @Procedure
   public void outdegree_centrality(final GmGraphWithProperties     _G_WithProperties, final String               G_oc_ext) throws InterruptedException {
      try {
         final GmGraph             G = _G_WithProperties.getGraph();
         G.getEdgeIdGetter();
         final IntegerProperty G_oc = (IntegerProperty) _G_WithProperties.getVertexPropertyByName(G_oc_ext);
         // Base address of the output array: vertex n's slot is at this address plus n times the
         // int size. The cast requires the property to be backed by an UnsafeIntArray.
         final long G_oc_addr = ((UnsafeIntArray)G_oc.array).getAddressOf(0);
         
         Parallel.foreach(new ThreadPool.ForEachInt((int)G.numNodes()) {
			
			public void doSegment(int n_from, int n_to) throws InterruptedException {
				 for (int n = n_from; n < n_to; n++) {
			            // The narrowing cast keeps only the low 32 bits of the degree.
			            UNSAFE.putInt(null, G_oc_addr+(n)*UnsafeUtils.SIZE_OF_Int, (int)G.outDegree(n));
			         }
			         // Cancellation is checked once per segment, after all its writes.
			         checkCancellation();
			}
         });
      } finally {
         cleanup();
      }
   }

   /**
    * Index 1, the output property, is the only out argument.
    */
   @Override
   public boolean isOutArg(String procedureName, int argIndex) {
      if (procedureName == null) {
         throw new NullPointerException("procedureName must not be null");
      }
      switch (procedureName) {
      case "outdegree_centrality":
         switch (argIndex) {
         case 0: return false;
         case 1: return true;
         default: throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
         }
      default: throw new IllegalArgumentException("unknown procedure name: " + procedureName);
      }
   }
   
}
