// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * One edge table: the adjacency of its edges from source-table vertices to destination-table vertices, and
 * its edge properties found by name.
 */
public class GmEdgeTableWithProperties {
  private final int index;
  private final GmVertexTableWithProperties source;
  private final GmVertexTableWithProperties destination;
  final Csr csr;
  private final GmStringProperty labels;
  private final Map<String, MemoryResource> properties = new ConcurrentHashMap<>();

  /**
   * @param index the table's position in the graph's edge tables
   * @param src source index of each edge; a directed table needs its edges sorted by source, then
   *     destination, as an edge's id is its position
   * @param undirected whether each edge is also stored from its destination to its source
   */
  public GmEdgeTableWithProperties(int index, String label, GmVertexTableWithProperties source,
      GmVertexTableWithProperties destination, int[] src, int[] dst, boolean undirected) {
    this.index = index;
    this.source = source;
    this.destination = destination;
    this.csr = new Csr(source.numVertices(), destination.numVertices(), src, dst, undirected);
    this.labels = new GmStringProperty(src.length);
    for (int e = 0; e < src.length; e++) {
      labels.set(e, label);
    }
    source.edgeTablesWhereSource.add(this);
    destination.edgeTablesWhereDestination.add(this);
  }

  public int getIndex() {
    return index;
  }

  public GmVertexTableWithProperties getSourceTable() {
    return source;
  }

  public GmVertexTableWithProperties getDestinationTable() {
    return destination;
  }

  public GmStringProperty getLabels() {
    return labels;
  }

  public long numEdges() {
    return csr.numEdges;
  }

  public long begin(int v) {
    return csr.begin[v];
  }

  public LongArray getBegin() {
    return i -> csr.begin[(int) i];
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

  public LongArray getRBegin() {
    return i -> csr.rBegin[(int) i];
  }

  public int rNodeIdx(long reversePosition) {
    return csr.rNodeIdx[(int) reversePosition];
  }

  public long eRev2Idx(long reversePosition) {
    return csr.eRev2Idx[(int) reversePosition];
  }

  public MemoryResource getPropertyByName(String name) {
    return properties.get(name);
  }

  /** Registers a property under a name, replacing one registered before. */
  public void addPropertyByName(String name, MemoryResource property) {
    properties.put(name, property);
  }
}
