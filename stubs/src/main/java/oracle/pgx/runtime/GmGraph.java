// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime;

import java.util.concurrent.ThreadLocalRandom;

/**
 * The topology of a graph, with forward and reverse adjacency sorted by neighbour index. A multi-table graph
 * numbers its vertices table after table in the order of its vertex tables.
 */
public class GmGraph {
  final Csr csr;
  private final boolean multitable;

  GmGraph(Csr csr, boolean multitable) {
    this.csr = csr;
    this.multitable = multitable;
  }

  /** Maps an adjacency position to the id of its edge, which indexes the edge properties. */
  public interface EdgeIdGetter {
    long getEdgeId(long position);
  }

  public EdgeIdGetter getEdgeIdGetter() {
    return csr::edgeId;
  }

  public int numNodes() {
    return csr.numSources;
  }

  public int numVertices() {
    return csr.numSources;
  }

  public long numEdges() {
    return csr.numEdges;
  }

  public long begin(int v) {
    return csr.begin[v];
  }

  public int nodeIdx(long position) {
    return csr.nodeIdx[(int) position];
  }

  public int nodeIdxSrc(long position) {
    return csr.nodeIdxSrc[(int) position];
  }

  public long rBegin(int v) {
    return csr.rBegin[v];
  }

  public int rNodeIdx(long reversePosition) {
    return csr.rNodeIdx[(int) reversePosition];
  }

  public long e_rev2idx(long reversePosition) {
    return csr.eRev2Idx[(int) reversePosition];
  }

  public long outDegree(int v) {
    return csr.outDegree(v);
  }

  public long inDegree(int v) {
    return csr.inDegree(v);
  }

  public boolean isDirected() {
    return true;
  }

  public boolean isMultitable() {
    return multitable;
  }

  /** Adjacency is always sorted by neighbour index. */
  public boolean isSemiSorted() {
    return true;
  }

  /** The reverse adjacency is built with the graph. */
  public void makeReverseEdges() {
  }

  public boolean hasEdgeTo(int source, int destination) {
    return csr.hasEdgeTo(source, destination);
  }

  public boolean isNeighbor(int source, int destination) {
    return csr.hasEdgeTo(source, destination);
  }

  public int randomNode() {
    return ThreadLocalRandom.current().nextInt(numVertices());
  }

  /** A uniformly random out-neighbour of v; a vertex without one is refused. */
  public int pickRandomNeighbor(int v) {
    if (outDegree(v) == 0) {
      throw new IllegalStateException("vertex " + v + " has no out-neighbour to pick");
    }
    return nodeIdx(begin(v) + ThreadLocalRandom.current().nextLong(outDegree(v)));
  }
}
