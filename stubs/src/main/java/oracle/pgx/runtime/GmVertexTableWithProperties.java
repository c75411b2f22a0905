// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.property.GmSetProperty;

/**
 * One vertex table: its vertices are numbered 0..numVertices()-1, each with a key, and its properties are
 * found by name.
 */
public class GmVertexTableWithProperties {
  private final int index;
  private final String[] keys;
  private final GmSetProperty<String> labels;
  final List<GmEdgeTableWithProperties> edgeTablesWhereSource = new ArrayList<>();
  final List<GmEdgeTableWithProperties> edgeTablesWhereDestination = new ArrayList<>();
  private final Map<String, MemoryResource> properties = new ConcurrentHashMap<>();

  /**
   * @param index the table's position in the graph's vertex tables
   */
  public GmVertexTableWithProperties(int index, String[] keys) {
    this.index = index;
    this.keys = keys;
    this.labels = new GmSetProperty<>();
  }

  public int getIndex() {
    return index;
  }

  public int numVertices() {
    return keys.length;
  }

  public String entityToString(int v) {
    return keys[v];
  }

  public GmSetProperty<String> getVertexLabels() {
    return labels;
  }

  public long outDegree(int v) {
    long degree = 0;
    for (GmEdgeTableWithProperties table : edgeTablesWhereSource) {
      degree += table.csr.outDegree(v);
    }
    return degree;
  }

  public long inDegree(int v) {
    long degree = 0;
    for (GmEdgeTableWithProperties table : edgeTablesWhereDestination) {
      degree += table.csr.inDegree(v);
    }
    return degree;
  }

  public List<GmEdgeTableWithProperties> getEdgeTablesWhereSource() {
    return edgeTablesWhereSource;
  }

  public List<GmEdgeTableWithProperties> getEdgeTablesWhereDestination() {
    return edgeTablesWhereDestination;
  }

  public MemoryResource getPropertyByName(String name) {
    return properties.get(name);
  }

  /** Registers a property under a name, replacing one registered before. */
  public void addPropertyByName(String name, MemoryResource property) {
    properties.put(name, property);
  }
}
