/*
 * Stores each vertex's in-degree into an integer vertex property named by the caller, in one
 * parallel pass over all vertices. The property array is written through its raw base address, one
 * int-sized slot per vertex index. isOutArg marks the property name as the only output.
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

public final class Indegree_centrality extends App {
  public Indegree_centrality() {
    this(null);
  }

  public Indegree_centrality(TaskContext _task) {
    super(_task);
  }

  @Procedure
  public void indegree_centrality(GmGraphWithProperties graphWithProperties, String G_ic_ext)
      throws InterruptedException {
    try {
      final GmGraph G = graphWithProperties.getGraph();
      G.getEdgeIdGetter();
      final IntegerProperty G_ic = (IntegerProperty) graphWithProperties.getVertexPropertyByName(G_ic_ext);
      final long G_ic_addr = ((UnsafeIntArray) G_ic.array).getAddressOf(0L);
      // Segments cover disjoint index ranges, so each slot is written by exactly one thread.
      // Cancellation is checked once per segment rather than once per vertex.
      Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
        @Override
        public void doSegment(int n_from, int n_to) throws InterruptedException {
          for (int n = n_from; n < n_to; ++n) {
            UNSAFE.putInt((null), (long) ((G_ic_addr) + (n) * (UnsafeUtils.SIZE_OF_Int)),
                ((int) (G.inDegree(n))));
          }
          Indegree_centrality.this.checkCancellation();
        }
      });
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
      case "indegree_centrality":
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
