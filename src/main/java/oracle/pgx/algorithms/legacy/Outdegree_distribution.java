/*
 * Builds a histogram of out-degrees into the given map in one sequential pass. For each vertex,
 * the count stored under its out-degree is read and stored back one higher. Counts add to what the
 * map already holds: out-degrees 2, 0, 2 add 2 under key 2 and 1 under key 0.
 */
package oracle.pgx.algorithms.legacy;

import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.map.GmMap;

public final class Outdegree_distribution extends App {

   public Outdegree_distribution() {
      this(null);
   }

   public Outdegree_distribution(TaskContext     root) {
      super(root);
   }

   @Procedure
   public void outdegree_distribution(final GmGraphWithProperties     _G_WithProperties, final GmMap<Integer, Long>     distribution) throws InterruptedException {
      try {
         final GmGraph             G = _G_WithProperties.getGraph();
         G.getEdgeIdGetter();
         
         for (int n = 0; n < G.numNodes(); n++) {
            int degree;
            degree = 0;
            degree = (int)G.outDegree(n);
            // The value from get is unboxed, so the map must yield a non-null Long for every
            // degree reached, including keys not yet stored, or a NullPointerException is thrown.
            distribution.put(degree, (Long) distribution.get(degree) + 1L);
            // Cancellation is checked after every vertex, so a cancelled run leaves the counts for
            // the vertices already processed.
            checkCancellation();
         }
      } finally {
         cleanup();
      }
   }

   /**
    * The map is filled in place, so index 1 counts as an out argument.
    */
   @Override
   public boolean isOutArg(String procedureName, int argIndex) {
      if (procedureName == null) {
         throw new NullPointerException("procedureName must not be null");
      }
      switch (procedureName) {
      case "outdegree_distribution":
         switch (argIndex) {
         case 0: return false;
         case 1: return true;
         default: throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
         }
      default: throw new IllegalArgumentException("unknown procedure name: " + procedureName);
      }
   }
   
}
