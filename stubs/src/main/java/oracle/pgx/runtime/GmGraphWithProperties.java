// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime;

import java.util.List;

import oracle.pgx.common.util.MemoryResource;

/**
 * A graph with its vertex and edge tables. With one vertex table and one edge table it is single-table, and
 * the graph's properties are those of the two main tables; with more it is multi-table, and its GmGraph
 * numbers the vertices of all tables one after another. An undirected graph has one table of each.
 */
public class GmGraphWithProperties {
  private final GmGraph graph;
  private final List<GmVertexTableWithProperties> vertexTables;
  private final List<GmEdgeTableWithProperties> edgeTables;

  public GmGraphWithProperties(List<GmVertexTableWithProperties> vertexTables,
      List<GmEdgeTableWithProperties> edgeTables, boolean undirected) {
    this.vertexTables = List.copyOf(vertexTables);
    this.edgeTables = List.copyOf(edgeTables);
    if (undirected) {
      this.graph = new UndirectedGmGraph(edgeTables.get(0).csr);
    } else if (vertexTables.size() == 1 && edgeTables.size() == 1) {
      this.graph = new GmGraph(edgeTables.get(0).csr, false);
    } else {
      this.graph = new GmGraph(globalCsr(), true);
    }
  }

  private Csr globalCsr() {
    int[] offset = new int[vertexTables.size() + 1];
    for (GmVertexTableWithProperties table : vertexTables) {
      offset[table.getIndex() + 1] = offset[table.getIndex()] + table.numVertices();
    }
    int numEdges = 0;
    for (GmEdgeTableWithProperties table : edgeTables) {
      numEdges += (int) table.numEdges();
    }
    int[] src = new int[numEdges];
    int[] dst = new int[numEdges];
    int e = 0;
    for (GmEdgeTableWithProperties table : edgeTables) {
      for (int p = 0; p < table.numEdges(); p++, e++) {
        src[e] = offset[table.getSourceTable().getIndex()] + table.nodeIdxSrc(p);
        dst[e] = offset[table.getDestinationTable().getIndex()] + table.nodeIdx(p);
      }
    }
    int total = offset[vertexTables.size()];
    return new Csr(total, total, src, dst, false);
  }

  public GmGraph getGraph() {
    return graph;
  }

  public List<GmVertexTableWithProperties> getVertexTables() {
    return vertexTables;
  }

  public List<GmEdgeTableWithProperties> getEdgeTables() {
    return edgeTables;
  }

  public GmVertexTableWithProperties getMainVertexTable() {
    return vertexTables.get(0);
  }

  public GmEdgeTableWithProperties getMainEdgeTable() {
    return edgeTables.isEmpty() ? null : edgeTables.get(0);
  }

  public MemoryResource getVertexPropertyByName(String name) {
    return getMainVertexTable().getPropertyByName(name);
  }

  public void addVertexPropertyByName(String name, MemoryResource property) {
    getMainVertexTable().addPropertyByName(name, property);
  }

  public MemoryResource getEdgePropertyByName(String name) {
    return getMainEdgeTable().getPropertyByName(name);
  }

  public void addEdgePropertyByName(String name, MemoryResource property) {
    getMainEdgeTable().addPropertyByName(name, property);
  }
}
