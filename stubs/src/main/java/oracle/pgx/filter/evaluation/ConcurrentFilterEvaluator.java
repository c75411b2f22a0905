// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.filter.evaluation;

import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.property.impl.BooleanProperty;

/**
 * A vertex or edge filter of a single-table graph: it answers a boolean vertex or edge property for the vertex
 * or edge it is asked about, and may be asked from many threads at once. The procedures for multi-table graphs
 * take no filters, so this one refuses to evaluate there.
 */
public class ConcurrentFilterEvaluator {
  private final GmGraph graph;
  private final BooleanProperty property;
  private final boolean onEdges;

  /**
   * @param property a vertex property of the graph, or an edge property when onEdges is true
   */
  public ConcurrentFilterEvaluator(GmGraph graph, BooleanProperty property, boolean onEdges) {
    this.graph = graph;
    this.property = property;
    this.onEdges = onEdges;
  }

  /** The vertex filter's value at vertex v. */
  public boolean evaluate(int v) {
    check(false);
    return property.get(v);
  }

  /**
   * The edge filter's value at the edge from src to dst at adjacency position e, which an undirected graph
   * maps to the edge's id.
   */
  public boolean evaluate(int src, int dst, long e) {
    check(true);
    return property.get(graph.getEdgeIdGetter().getEdgeId(e));
  }

  private void check(boolean askedOnEdges) {
    if (askedOnEdges != onEdges) {
      throw new IllegalStateException("a " + (onEdges ? "edge" : "vertex") + " filter asked about a "
          + (onEdges ? "vertex" : "edge"));
    } else if (graph.isMultitable()) {
      throw new UnsupportedOperationException("a filter on a multi-table graph");
    }
  }
}
