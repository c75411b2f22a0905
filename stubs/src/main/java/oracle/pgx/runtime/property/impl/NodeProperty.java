// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.property.impl;

import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeIntArray;

/**
 * A property whose values are vertices: an index, and in a multi-table graph also the vertex table (-1 and
 * no table mean none). A reference is encoded in a long as table position << 32 | index.
 */
public class NodeProperty implements MemoryResource {
  public final UnsafeIntArray array;
  private final int[] tables;
  private GmGraphWithProperties graph;

  public NodeProperty(UnsafeIntArray array) {
    this.array = array;
    this.tables = new int[(int) array.length()];
  }

  public static NodeProperty createProperty(GmGraphWithProperties graph, int size, DataStructureFactory factory) {
    NodeProperty property = new NodeProperty(factory.allocateIntArray(size));
    property.graph = graph;
    return property;
  }

  public int get(long index) {
    return array.get(index);
  }

  public void set(long index, int vertex) {
    array.set(index, vertex);
  }

  public void set(long index, GmVertexTableWithProperties table, int vertex) {
    tables[(int) index] = table == null ? -1 : table.getIndex();
    array.set(index, vertex);
  }

  public long getEncodedTableAndIndex(long index) {
    return ((long) tables[(int) index] << 32) | (array.get(index) & 0xffffffffL);
  }

  public int getIndexFromEncodedIndex(long encoded) {
    return (int) encoded;
  }

  public GmVertexTableWithProperties getTableWithPropertiesFromEncodedIndex(long encoded) {
    int table = (int) (encoded >> 32);
    return table < 0 ? null : graph.getVertexTables().get(table);
  }

  public long size() {
    return array.length();
  }

  @Override
  public void close() {
    array.close();
  }
}
