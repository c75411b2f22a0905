/*
 * Computes, for every vertex a breadth-first traversal from root reaches, its hop count from root,
 * the vertex it was reached from and the id of the edge used, and writes all three into vertex
 * properties named by the caller. A parallel pass first fills every slot with sentinels: infinite
 * distance, parent -1 and the edge id mapped from -1. The root is then given distance 0, and a Bfs
 * runs whose forward visit overwrites the three slots. Property arrays are written through raw
 * addresses taken once, so each slot sits at base address plus vertex index times element size.
 */
package oracle.pgx.algorithms.legacy;

import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.Node;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.bfs.Bfs;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.property.impl.EdgeProperty;
import oracle.pgx.runtime.property.impl.NodeProperty;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDoubleArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeIntArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeLongArray;

public final class Hop_dist_backward extends App {
  public Hop_dist_backward() {
    this(null);
  }

  public Hop_dist_backward(TaskContext _task) {
    super(_task);
  }

  @Procedure
  public void hop_dist_backward(GmGraphWithProperties graphWithProperties, @Node int root, String G_dist_ext,
      String G_prev_ext, String G_prev_edge_ext) throws InterruptedException {
    try {
      final GmGraph G = graphWithProperties.getGraph();
      final GmGraph.EdgeIdGetter edgeIdGetter = G.getEdgeIdGetter();
      final DoubleProperty G_dist = (DoubleProperty) graphWithProperties.getVertexPropertyByName(G_dist_ext);
      // This is the address of element 0, and every later access adds node * SIZE_OF_Double to it.
      // The property array must therefore be an unsafe array, or this cast throws.
      final long G_dist_addr = ((UnsafeDoubleArray) (Object) G_dist.array).getAddressOf(0L);
      final NodeProperty G_prev = (NodeProperty) graphWithProperties.getVertexPropertyByName(G_prev_ext);
      final long G_prev_addr = ((UnsafeIntArray) (Object) G_prev.array).getAddressOf(0L);
      final EdgeProperty G_prev_edge = (EdgeProperty) graphWithProperties.getVertexPropertyByName(G_prev_edge_ext);
      final long G_prev_edge_addr = ((UnsafeLongArray) (Object) G_prev_edge.array).getAddressOf(0L);
      // Returning here also keeps the root writes below from addressing slot root of a zero-length
      // array.
      if (G.numNodes() == 0) {
        return;
      }
      // Each vertex index falls in exactly one segment, so the sentinel writes need no
      // synchronization. Vertices the traversal never reaches keep these values; for example,
      // their distance stays positive infinity.
      Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
        @Override
        public void doSegment(int fromNode, int toNode) throws InterruptedException {
          for (int node = fromNode; node < toNode; ++node) {
            UNSAFE.putLong((null), (long) ((G_prev_edge_addr) + (node) * (UnsafeUtils.SIZE_OF_Long)),
                ((long) edgeIdGetter.getEdgeId(-1L)));
            UNSAFE.putInt((null), (long) ((G_prev_addr) + (node) * (UnsafeUtils.SIZE_OF_Int)), ((int) (-1)));
            UNSAFE.putDouble((null), (long) ((G_dist_addr) + (node) * (UnsafeUtils.SIZE_OF_Double)),
                ((double) (Double.POSITIVE_INFINITY)));
          }
          Hop_dist_backward.this.checkCancellation();
        }
      });
      // Root is set after the fill so that its distance is 0 whether or not the traversal calls
      // visitFw on it. Its parent and parent edge stay at the sentinels.
      UNSAFE.putDouble((null), (long) ((G_dist_addr) + (root) * (UnsafeUtils.SIZE_OF_Double)), ((double) (0.0d)));
      UNSAFE.putInt((null), (long) ((G_prev_addr) + (root) * (UnsafeUtils.SIZE_OF_Int)), ((int) (-1)));
      UNSAFE.putLong((null), (long) ((G_prev_edge_addr) + (root) * (UnsafeUtils.SIZE_OF_Long)),
          ((long) edgeIdGetter.getEdgeId(-1L)));
      Bfs hop_dist_backwardBfs =
          new Bfs(G, true, false, true, true, this.getDataStructureFactory(), this.getRuntimeConfig()) {
            @Override
            public final void visitFw(int n) throws InterruptedException {
              // Distance is the current BFS level as a double, so a vertex two hops out gets 2.0.
              // Parent and parent edge come from the traversal's own bookkeeping for n.
              UNSAFE.putDouble((null), (long) ((G_dist_addr) + (n) * (UnsafeUtils.SIZE_OF_Double)),
                  ((double) (((double) this.getCurrLevel()))));
              UNSAFE.putInt((null), (long) ((G_prev_addr) + (n) * (UnsafeUtils.SIZE_OF_Int)),
                  ((int) (this.getParentNode(n))));
              UNSAFE.putLong((null), (long) ((G_prev_edge_addr) + (n) * (UnsafeUtils.SIZE_OF_Long)),
                  ((long) edgeIdGetter.getEdgeId(this.getParentEdge(n))));
            }

            @Override
            public final void visitRv(int n) throws InterruptedException {
            }

            @Override
            public final boolean checkNavigator(int n, long n_idx) throws InterruptedException {
              return true;
            }
          };
      this.addResource(hop_dist_backwardBfs);
      hop_dist_backwardBfs.prepare(root);
      // This runs after prepare(root) has fixed the start vertex. close follows only on normal
      // completion, while cleanup in the finally block runs either way.
      hop_dist_backwardBfs.doBfsForward();
      hop_dist_backwardBfs.close();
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
      case "hop_dist_backward":
        switch (argIndex) {
          case 0:
            return false;
          case 1:
            return false;
          case 2:
            return true;
          case 3:
            return true;
          case 4:
            return true;
          default:
            throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
        }
      default:
        throw new IllegalArgumentException("unknown procedure name: " + procedureName);
    }
  }
}
