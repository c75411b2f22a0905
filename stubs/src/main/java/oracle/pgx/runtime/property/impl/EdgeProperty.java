// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.property.impl;

import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeLongArray;

/**
 * A property whose values are edges: an edge id, and in a multi-table graph also the edge table (-1 and no
 * table mean none).
 */
public class EdgeProperty implements MemoryResource {
  public final UnsafeLongArray array;
  private final int[] tables;
  private GmGraphWithProperties graph;

  public EdgeProperty(UnsafeLongArray array) {
    this.array = array;
    this.tables = new int[(int) array.length()];
  }

  public static EdgeProperty createProperty(GmGraphWithProperties graph, int size, DataStructureFactory factory) {
    EdgeProperty property = new EdgeProperty(factory.allocateLongArray(size));
    property.graph = graph;
    return property;
  }

  public long get(long index) {
    return array.get(index);
  }

  /**
   * The edge table of the value at index; the main edge table unless a table was stored.
   */
  public GmEdgeTableWithProperties getTable(long index) {
    int table = tables[(int) index];
    return table < 0 ? null : graph.getEdgeTables().get(table);
  }

  public void set(long index, long edge) {
    array.set(index, edge);
  }

  public void set(long index, GmEdgeTableWithProperties table, long edge) {
    tables[(int) index] = table == null ? -1 : table.getIndex();
    array.set(index, edge);
  }

  public long size() {
    return array.length();
  }

  @Override
  public void close() {
    array.close();
  }
}
