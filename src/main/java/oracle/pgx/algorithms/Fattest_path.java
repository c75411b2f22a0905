/*
 * Computes, for every vertex reachable from root, the largest bottleneck capacity along a path
 * from root, and records the vertex and edge it was last reached through. fattest_path picks a
 * variant from the graph kind. The directed and undirected variants run a Dijkstra-like relaxation
 * driven by a max-priority map, writing results into the named vertex properties. The
 * heterogeneous variant only rejects the call. isOutArg tells callers which argument positions of
 * each procedure are outputs.
 */
package oracle.pgx.algorithms;

import oracle.pgx.runtime.App;
import oracle.pgx.runtime.Edge;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.Node;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.UndirectedGmGraph;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.annotation.ProxyProcedure;
import oracle.pgx.runtime.map.PriorityMaxIntegerDoubleMap;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.property.impl.EdgeProperty;
import oracle.pgx.runtime.property.impl.NodeProperty;

/**
 * Extends App, which supplies the cleanup, checkCancellation and getOrigin calls the procedures
 * rely on.
 */
public final class Fattest_path extends App
{

public Fattest_path()
{
this(null);
}

public Fattest_path(final TaskContext origin)
{
super(origin);
}

/**
 * The undirected test comes first, so an undirected graph takes that path even if it is also
 * multitable. Otherwise multitable graphs go to the heterogeneous variant and all others to the
 * directed one. Arguments are passed through unchanged.
 */
@ProxyProcedure
public void fattest_path(final GmGraphWithProperties graphWithProperties, @Edge final String capacityName, @Node final int root, @Node final GmVertexTableWithProperties rootVertexTableProperties, @Node final String parentNodeName, @Node final String parentEdgeName, @Node final String fatName)
throws InterruptedException
{
if (graphWithProperties.getGraph() instanceof UndirectedGmGraph) {
  fattest_pathUndirected0(graphWithProperties, capacityName, root, rootVertexTableProperties, parentNodeName, parentEdgeName, fatName);
}
else if (graphWithProperties.getGraph().isMultitable()) {
  fattest_pathHeterogeneous0(graphWithProperties, capacityName, root, rootVertexTableProperties, parentNodeName, parentEdgeName, fatName);
}
else {
  fattest_pathDirected0(graphWithProperties, capacityName, root, rootVertexTableProperties, parentNodeName, parentEdgeName, fatName);
}
}

@Procedure
public void fattest_pathDirected0(final GmGraphWithProperties graphWithProperties, @Edge final String capacityName, @Node final int root, @Node final GmVertexTableWithProperties rootVertexTableProperties, @Node final String parentNodeName, @Node final String parentEdgeName, @Node final String fatName)
throws InterruptedException
{
final GmGraph graph = graphWithProperties.getGraph();
final GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
final GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
// This check runs before the try block, so a graph that is not semi-sorted throws without cleanup
// being called.
if (!graph.isSemiSorted()) {
  throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
}
try {
  
  final DoubleProperty capacity;
capacity = (DoubleProperty) graphWithProperties.getEdgePropertyByName(capacityName);
// Each named property must have one entry per edge or per vertex. A size mismatch throws
// IllegalArgumentException, and a property of another type fails the cast with ClassCastException.
if (capacity.size() != graph.numEdges()) { throw new IllegalArgumentException(capacity + " is not a valid " + "edge" + " property for " + graph); }
  final GmVertexTableWithProperties rootVertexTable;
rootVertexTable = rootVertexTableProperties;
  final NodeProperty parentNode;
parentNode = (NodeProperty) graphWithProperties.getVertexPropertyByName(parentNodeName);
if (parentNode.size() != graph.numVertices()) { throw new IllegalArgumentException(parentNode + " is not a valid " + "node" + " property for " + graph); }
  final EdgeProperty parentEdge;
// Although it is an EdgeProperty, it is looked up as a vertex property: one edge index stored per
// vertex.
parentEdge = (EdgeProperty) graphWithProperties.getVertexPropertyByName(parentEdgeName);
if (parentEdge.size() != graph.numVertices()) { throw new IllegalArgumentException(parentEdge + " is not a valid " + "node" + " property for " + graph); }
  final DoubleProperty fat;
fat = (DoubleProperty) graphWithProperties.getVertexPropertyByName(fatName);
if (fat.size() != graph.numVertices()) { throw new IllegalArgumentException(fat + " is not a valid " + "node" + " property for " + graph); }
// With no vertices the method returns before the queue is built, and the finally block still calls
// cleanup.
if (vertexTable.numVertices() == 0) { return; }

final PriorityMaxIntegerDoubleMap Q;
// Q maps a vertex to the bottleneck value it was queued with. Seeding root at positive infinity
// makes it the first key returned by getMaxKey.
Q = new PriorityMaxIntegerDoubleMap(-1, 0.0);
Q.put(root, Double.POSITIVE_INFINITY);
{int n; int bound = vertexTable.numVertices(); GmVertexTableWithProperties nVertexTable = vertexTable; for (n = 0; n < bound; n++) {
{
fat.set(n, 0.0);
parentEdge.set(n, -1L);
parentNode.set(n, -1);
}
}}fat.set(root, Double.POSITIVE_INFINITY);
// Runs until Q is empty. Root's fat is set to infinity after the init loop, because that loop
// zeroes every vertex, root included. Cancellation is checked once per vertex taken from Q.
while (Math.toIntExact(Q.size()) > 0) {
{int u = -1; GmVertexTableWithProperties uVertexTable = null; { u = Q.getMaxKey(); uVertexTable = vertexTable; }
{
// The entry is removed before scanning, so a later improvement can queue u again. The out-edges of
// u are the indices from begin(u) up to, but not including, begin(u + 1).
Q.removeMax();
{long e; long end = edgeTable.begin(u + 1); for (e = edgeTable.begin(u); e < end; e += 1L) {
{GmEdgeTableWithProperties eEdgeTable = edgeTable; {int v = -1; GmVertexTableWithProperties vVertexTable = null; double minCap = 0.0; { minCap = fat.get(u) < capacity.get(e) ? fat.get(u) : capacity.get(e); v = edgeTable.nodeIdx(e); vVertexTable = vertexTable; }
// The candidate for v is the smaller of u's bottleneck and e's capacity. Example: root (infinity)
// to a over capacity 5 gives min(inf, 5) = 5, so fat[a] goes from 0 to 5. Then a to b over
// capacity 8 gives min(5, 8) = 5. Because the comparison is strict, an equal value never replaces
// the recorded parent.
if (fat.get(v) < minCap) {
{
parentEdge.set(v, e);
parentNode.set(v, u);
fat.set(v, minCap);
// Put stores v with its new, larger bottleneck, so v is scanned again with the improved value.
Q.put(v, fat.get(v));
}
}}}
}}
}}checkCancellation(getOrigin());
}
} finally {
  cleanup();
}
}

@Procedure
public void fattest_pathUndirected0(final GmGraphWithProperties graphWithProperties, @Edge final String capacityName, @Node final int root, @Node final GmVertexTableWithProperties rootVertexTableProperties, @Node final String parentNodeName, @Node final String parentEdgeName, @Node final String fatName)
throws InterruptedException
{
// The cast holds because fattest_path only routes UndirectedGmGraph instances here.
final UndirectedGmGraph graph = (UndirectedGmGraph) graphWithProperties.getGraph();
final GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
final GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
if (!graph.isSemiSorted()) {
  throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
}
try {
  
  final DoubleProperty capacity;
capacity = (DoubleProperty) graphWithProperties.getEdgePropertyByName(capacityName);
if (capacity.size() != graph.numEdges()) { throw new IllegalArgumentException(capacity + " is not a valid " + "edge" + " property for " + graph); }
  final GmVertexTableWithProperties rootVertexTable;
rootVertexTable = rootVertexTableProperties;
  final NodeProperty parentNode;
parentNode = (NodeProperty) graphWithProperties.getVertexPropertyByName(parentNodeName);
if (parentNode.size() != graph.numVertices()) { throw new IllegalArgumentException(parentNode + " is not a valid " + "node" + " property for " + graph); }
  final EdgeProperty parentEdge;
parentEdge = (EdgeProperty) graphWithProperties.getVertexPropertyByName(parentEdgeName);
if (parentEdge.size() != graph.numVertices()) { throw new IllegalArgumentException(parentEdge + " is not a valid " + "node" + " property for " + graph); }
  final DoubleProperty fat;
fat = (DoubleProperty) graphWithProperties.getVertexPropertyByName(fatName);
if (fat.size() != graph.numVertices()) { throw new IllegalArgumentException(fat + " is not a valid " + "node" + " property for " + graph); }
if (vertexTable.numVertices() == 0) { return; }

final PriorityMaxIntegerDoubleMap Q;
Q = new PriorityMaxIntegerDoubleMap(-1, 0.0);
Q.put(root, Double.POSITIVE_INFINITY);
{int n; int bound = vertexTable.numVertices(); GmVertexTableWithProperties nVertexTable = vertexTable; for (n = 0; n < bound; n++) {
{
fat.set(n, 0.0);
// The -1 sentinel is passed through the graph's edge id getter, so the initial value uses the same
// id space as the edges stored later.
parentEdge.set(n, graph.getEdgeIdGetter().getEdgeId(-1L));
parentNode.set(n, -1);
}
}}fat.set(root, Double.POSITIVE_INFINITY);
while (Math.toIntExact(Q.size()) > 0) {
{int u = -1; GmVertexTableWithProperties uVertexTable = null; { u = Q.getMaxKey(); uVertexTable = vertexTable; }
{
Q.removeMax();
{long e; long end = edgeTable.begin(u + 1); for (e = edgeTable.begin(u); e < end; e += 1L) {
{GmEdgeTableWithProperties eEdgeTable = edgeTable; {int v = -1; GmVertexTableWithProperties vVertexTable = null; double minCap = 0.0; { minCap = fat.get(u) < capacity.get(graph.getEdgeIdGetter().getEdgeId(e)) ? fat.get(u) : capacity.get(graph.getEdgeIdGetter().getEdgeId(e)); v = edgeTable.nodeIdx(e); vVertexTable = vertexTable; }
// Here the scan index e is mapped through getEdgeId both to read capacity and, below, to fill
// parentEdge. parentEdge therefore holds mapped ids, not raw scan indices.
if (fat.get(v) < minCap) {
{
parentEdge.set(v, graph.getEdgeIdGetter().getEdgeId(e));
parentNode.set(v, u);
fat.set(v, minCap);
Q.put(v, fat.get(v));
}
}}}
}}
}}checkCancellation(getOrigin());
}
} finally {
  cleanup();
}
}

@Procedure
public void fattest_pathHeterogeneous0(final GmGraphWithProperties graphWithProperties, @Edge final String capacityName, @Node final int root, @Node final GmVertexTableWithProperties rootVertexTable, @Node final String parentNodeName, @Node final String parentEdgeName, @Node final String fatName)
throws InterruptedException
{
// Only the semi-sorted check runs before the unconditional UnsupportedOperationException. cleanup
// still runs in the finally block.
final GmGraph graph = graphWithProperties.getGraph();
if (!graph.isSemiSorted()) {
  throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
}
try {
  throw new UnsupportedOperationException(
    "the following features are not supported for heterogeneous graphs" + ": collections containing graph types");
} finally {
  cleanup();
}
}

/**
 * @hidden
 * @param procedureName Name of the procedure to check the argument for
 * @param argIndex Index of the argument to be checked, starting at 0
 * @return true if the argument determined by the procedureName and argIndex is an OUT_ARGUMENT 
 */
public boolean isOutArg(final String procedureName, final int argIndex)
{
// A null name throws NullPointerException with a message instead of failing inside the switch.
if (procedureName == null) {
  throw new NullPointerException("procedureName must not be null");
}
// All four procedure names share one mapping: indices 0 to 2 are inputs and 3 to 5 are outputs.
// Any other index, including 6, throws IllegalArgumentException.
switch (procedureName) {
  case "fattest_path":
    switch (argIndex) {
      case 0: return false;
      case 1: return false;
      case 2: return false;
      case 3: return true;
      case 4: return true;
      case 5: return true;
      default: throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
    }
  case "fattest_pathDirected0":
    switch (argIndex) {
      case 0: return false;
      case 1: return false;
      case 2: return false;
      case 3: return true;
      case 4: return true;
      case 5: return true;
      default: throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
    }
  case "fattest_pathUndirected0":
    switch (argIndex) {
      case 0: return false;
      case 1: return false;
      case 2: return false;
      case 3: return true;
      case 4: return true;
      case 5: return true;
      default: throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
    }
  case "fattest_pathHeterogeneous0":
    switch (argIndex) {
      case 0: return false;
      case 1: return false;
      case 2: return false;
      case 3: return true;
      case 4: return true;
      case 5: return true;
      default: throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
    }
  // Names other than the four procedures above are rejected with IllegalArgumentException.
  default: throw new IllegalArgumentException("unknown procedure name: " + procedureName);
}
}

}
