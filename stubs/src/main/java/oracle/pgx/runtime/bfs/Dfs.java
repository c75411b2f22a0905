// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.bfs;

import java.util.Arrays;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Depth-first search from the root given to prepare(root), run by doDfs(). visitPre(v) is called when v is
 * entered, the root included, and visitPost(v) once all of v's descendants are done; checkNavigator(n, e) is
 * asked before the search descends into neighbour n through adjacency position e, and false keeps n out. A
 * vertex is entered at most once a doDfs, so the search never re-enters one on its path. The same object
 * serves one root after another.
 */
public abstract class Dfs implements MemoryResource {
  private final GmGraph graph;
  private final boolean callsPre;
  private final boolean callsPost;
  private final boolean backward;
  private final IntArrayList path = new IntArrayList();
  private final LongArrayList nextPosition = new LongArrayList();
  private int[] enteredInRun;
  private int run;
  private int root;

  /** A search along out-edges, or along in-edges when backward is true. */
  public Dfs(GmGraph graph, boolean backward, DataStructureFactory factory, RuntimeConfig config) {
    this(graph, true, true, backward, factory, config);
  }

  /** As above; with callsPre or callsPost false the search leaves out visitPre or visitPost. */
  public Dfs(GmGraph graph, boolean callsPre, boolean callsPost, boolean backward, DataStructureFactory factory,
      RuntimeConfig config) {
    this.graph = graph;
    this.callsPre = callsPre;
    this.callsPost = callsPost;
    this.backward = backward;
    this.enteredInRun = new int[graph.numVertices()];
  }

  public abstract void visitPre(int v) throws InterruptedException;

  public abstract void visitPost(int v) throws InterruptedException;

  public abstract boolean checkNavigator(int n, long position) throws InterruptedException;

  public void prepare(int root) {
    this.root = root;
    path.clear();
    nextPosition.clear();
  }

  /** Searches from the root; no vertex counts as entered when it starts. */
  public void doDfs() throws InterruptedException {
    if (++run == Integer.MAX_VALUE) {
      Arrays.fill(enteredInRun, 0);
      run = 1;
    }
    enter(root);
    while (!path.isEmpty()) {
      int top = path.size() - 1;
      int v = path.getInt(top);
      long position = nextPosition.getLong(top);
      if (position < (backward ? graph.rBegin(v + 1) : graph.begin(v + 1))) {
        nextPosition.set(top, position + 1);
        int n = backward ? graph.rNodeIdx(position) : graph.nodeIdx(position);
        if (enteredInRun[n] != run && checkNavigator(n, position)) {
          enter(n);
        }
      } else {
        path.removeInt(top);
        nextPosition.removeLong(top);
        if (callsPost) {
          visitPost(v);
        }
      }
    }
  }

  private void enter(int v) throws InterruptedException {
    enteredInRun[v] = run;
    if (callsPre) {
      visitPre(v);
    }
    path.add(v);
    nextPosition.add(backward ? graph.rBegin(v) : graph.begin(v));
  }

  @Override
  public void close() {
    enteredInRun = null;
  }
}
