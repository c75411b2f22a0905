/*
 * Builds a histogram of in-degrees by walking the vertices one at a time and adding 1 to the map
 * entry keyed by each vertex's in-degree. The map argument is the output.
 */
package oracle.pgx.algorithms.legacy;

import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.map.GmMap;

public final class Indegree_distribution extends App {
  public Indegree_distribution() {
    this(null);
  }

  public Indegree_distribution(TaskContext _task) {
    super(_task);
  }

  @Procedure
  public void indegree_distribution(GmGraphWithProperties graphWithProperties, GmMap<Integer, Long> distribution)
      throws InterruptedException {
    try {
      final GmGraph G = graphWithProperties.getGraph();
      G.getEdgeIdGetter();
      for (int n = 0; n < G.numNodes(); ++n) {
        int degree = 0;
        degree = (int) G.inDegree(n);
        // Counts are added onto whatever the map already holds. Because the value is unboxed
        // before adding 1, get must return a value for every degree met. For example, in-degrees
        // 2, 0, 2 raise key 0 by 1 and key 2 by 2.
        distribution.put(degree, (Long) distribution.get((degree)) + 1L);
        checkCancellation();
      }
    } finally {
      cleanup();
    }
  }

  @Override
  public boolean isOutArg(String procedureName, int argIndex) {
    if (procedureName == null) {
      throw new NullPointerException("procedureName must not be null");
    }
    switch (procedureName) {
      case "indegree_distribution":
        switch (argIndex) {
          case 0:
            return false;
          case 1:
            return true;
          default:
            throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
        }
      default:
        throw new IllegalArgumentException("unknown procedure name: " + procedureName);
    }
  }
}
