// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime;

/**
 * An undirected graph: each edge is stored in both directions, so out- and in-neighbours are the same
 * vertices, and getEdgeIdGetter() maps both positions to the one edge id.
 */
public class UndirectedGmGraph extends GmGraph {
  UndirectedGmGraph(Csr csr) {
    super(csr, false);
  }

  @Override
  public boolean isDirected() {
    return false;
  }
}
