// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.bfs;

import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A Bfs that ignores edge direction: it enters a vertex's out- and in-neighbours alike (on an undirected graph
 * both are its neighbours). The flags are those of Bfs after its direction flag.
 */
public abstract class UndirectedBfs extends Bfs {
  public UndirectedBfs(GmGraph graph, boolean unused, boolean parentVertex, boolean parentEdge,
      DataStructureFactory factory, RuntimeConfig config) {
    super(graph, true, true, parentVertex, parentEdge);
  }
}
