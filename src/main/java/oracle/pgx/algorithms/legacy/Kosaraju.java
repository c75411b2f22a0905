/*
 * Labels strongly connected components in two traversal phases that share one VertexSequence.
 * First, a Dfs is started from every vertex not yet checked, in index order. Its post-visit marks
 * the vertex checked and appends it, so the sequence ends in finishing order. The sequence is then
 * walked from its last element back. Each vertex still labelled -1 seeds a Bfs that writes the
 * current component id into every unlabelled vertex it reaches, and the id is then incremented.
 * The returned value is the number of components assigned.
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
import oracle.pgx.runtime.bfs.Dfs;
import oracle.pgx.runtime.collection.VertexIterator;
import oracle.pgx.runtime.collection.sequence.VertexArrayDeque;
import oracle.pgx.runtime.collection.sequence.VertexSequence;
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.property.impl.LongProperty;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeBooleanArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeLongArray;

public final class Kosaraju extends App {
  public Kosaraju() {
    this(null);
  }

  public Kosaraju(TaskContext _task) {
    super(_task);
  }

  @Procedure
  public long kosaraju(GmGraphWithProperties graphWithProperties, String G_scc_ext) throws InterruptedException {
    try {
      final GmGraph G = graphWithProperties.getGraph();
      G.getEdgeIdGetter();
      final LongProperty G_scc = (LongProperty) graphWithProperties.getVertexPropertyByName(G_scc_ext);
      final long G_scc_addr = ((UnsafeLongArray) G_scc.array).getAddressOf(0L);
      // The component counter lives in a field because the anonymous Bfs reads it, and locals
      // captured there must be effectively final.
      final class CompIdHolder {
        long compId;
      }
      CompIdHolder wrapper = new CompIdHolder();
      VertexSequence queue = new VertexArrayDeque();
      wrapper.compId = ((long) (0L));
      final BooleanProperty G_checked =
          new BooleanProperty(this.getArrayFactory().allocateBooleanArray(G.numNodes()));
      final long G_checked_addr =
          ((UnsafeBooleanArray) (UnsafeBooleanArray) (Object) G_checked.array).getAddressOf(0L);
      Dfs kosarajuDfs = new Dfs(G, false, true, false, this.getDataStructureFactory(), this.getRuntimeConfig()) {
        @Override
        public final void visitPre(int n) throws InterruptedException {
        }

        @Override
        public final void visitPost(int n) throws InterruptedException {
          UNSAFE.putBoolean((null), (long) ((G_checked_addr) + (n) * (UnsafeUtils.SIZE_OF_Boolean)),
              ((boolean) (true)));
          queue.pushBack(n);
        }

        @Override
        public final boolean checkNavigator(int n, long n_idx) throws InterruptedException {
          // Only unchecked vertices pass, so a vertex finished by an earlier root's search is not
          // entered again.
          return !(UNSAFE.getBoolean((null), (long) ((G_checked_addr) + (n) * (UnsafeUtils.SIZE_OF_Boolean))));
        }
      };
      this.addResource(kosarajuDfs);
      wrapper.compId = ((long) 0L);
      // -1 marks a vertex without a component, and the second phase both tests for and relies on
      // this sentinel.
      Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
        @Override
        public void doSegment(int fromNode, int toNode) throws InterruptedException {
          for (int node = fromNode; node < toNode; ++node) {
            UNSAFE.putLong((null), (long) ((G_scc_addr) + (node) * (UnsafeUtils.SIZE_OF_Long)),
                ((long) (-1L)));
            UNSAFE.putBoolean((null), (long) ((G_checked_addr) + (node) * (UnsafeUtils.SIZE_OF_Boolean)),
                ((boolean) (false)));
          }
          Kosaraju.this.checkCancellation();
        }
      });
      // Each search appends its finished vertices after those of earlier roots, so the vertex
      // finished last overall sits at the end of the sequence.
      for (int t = 0; t < G.numNodes(); ++t) {
        if (!(UNSAFE.getBoolean((null), (long) ((G_checked_addr) + (t) * (UnsafeUtils.SIZE_OF_Boolean))))) {
          kosarajuDfs.prepare(t);
          kosarajuDfs.doDfs();
        }
        checkCancellation();
      }
      Bfs kosarajuBfs = new Bfs(G, true, false, false, false, this.getDataStructureFactory(), this.getRuntimeConfig()) {
        @Override
        public final void visitFw(int n) throws InterruptedException {
          UNSAFE.putLong((null), (long) ((G_scc_addr) + (n) * (UnsafeUtils.SIZE_OF_Long)),
              ((long) (wrapper.compId)));
        }

        @Override
        public final void visitRv(int n) throws InterruptedException {
        }

        @Override
        public final boolean checkNavigator(int n, long n_idx) throws InterruptedException {
          // Restricting to label -1 keeps one Bfs from spreading into components that are already
          // numbered.
          return UNSAFE.getLong((null), (long) ((G_scc_addr) + (n) * (UnsafeUtils.SIZE_OF_Long))) == -1L;
        }
      };
      this.addResource(kosarajuBfs);
      // Example: finishing order b, c, a gives candidates a, c, b. If the search from a labels a
      // and b with 0, then c gets 1 when reached, b is skipped, and 2 is returned.
      for (final VertexIterator iter = queue.reverseIterator(); iter.hasNext(); ) {
        final int node = iter.next();
        if (UNSAFE.getLong((null), (long) ((G_scc_addr) + (node) * (UnsafeUtils.SIZE_OF_Long))) == -1L) {
          kosarajuBfs.prepare(node);
          kosarajuBfs.doBfsForward();
          wrapper.compId += 1L;
        }
        checkCancellation();
      }
      kosarajuDfs.close();
      kosarajuBfs.close();
      // This equals the number of seeded searches, so it is 0 for an empty graph.
      return wrapper.compId;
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
      case "kosaraju":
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
