// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.bfs;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Breadth-first traversal calling the subclass back. prepare(root) starts a new search; doBfsForward() visits
 * the reached vertices level by level, the root at level 0, and before entering an unvisited neighbour asks
 * checkNavigator with the edge's forward position; doBfsReverse() visits them again, deepest level first.
 * A subclass that overrides the table callbacks walks the edge tables instead of the graph's adjacency, gets
 * table-local indices and edge ids, and keeps its root's vertex table in a field (see prepare).
 */
public abstract class Bfs implements MemoryResource {
  private final GmGraph graph;
  private final boolean incoming;
  private final boolean outgoing;
  private final boolean tables;
  private int[] level;
  private int[] parent;
  private long[] parentEdge;
  private GmEdgeTableWithProperties[] parentEdgeTable;
  /** Reached vertices in the order they were entered. */
  private final IntArrayList order = new IntArrayList();
  /** With the table callbacks, a vertex is numbered base of its table + index, tables in order of reaching. */
  private final Map<GmVertexTableWithProperties, Integer> bases = new IdentityHashMap<>();
  private final List<GmVertexTableWithProperties> reachedTables = new ArrayList<>();
  private final IntArrayList reachedBases = new IntArrayList();
  private int nextBase;
  private int current = -1;
  private int currentLevel;
  /** With the table callbacks: which of the visited vertex's edge tables the last isUpEdge/isDownEdge was in. */
  private int askedTable;
  private long askedPosition;
  private boolean stopped;

  /**
   * @param reverse follow incoming edges instead of outgoing ones
   * @param unused accepted and ignored
   * @param parentVertex record each vertex's parent vertex (getParentVertex)
   * @param parentEdge record the edge each vertex was reached through (getParentEdge)
   */
  public Bfs(GmGraph graph, boolean reverse, boolean unused, boolean parentVertex, boolean parentEdge,
      DataStructureFactory factory, RuntimeConfig config) {
    this(graph, !reverse, reverse, parentVertex, parentEdge);
  }

  Bfs(GmGraph graph, boolean outgoing, boolean incoming, boolean parentVertex, boolean parentEdge) {
    this.graph = graph;
    this.outgoing = outgoing;
    this.incoming = incoming;
    this.tables = overridden("visitFw", GmVertexTableWithProperties.class, int.class)
        || overridden("visitRv", GmVertexTableWithProperties.class, int.class)
        || overridden("checkNavigator", GmVertexTableWithProperties.class, int.class,
            GmEdgeTableWithProperties.class, long.class);
    int n = graph.numVertices();
    level = new int[n];
    Arrays.fill(level, -1);
    this.parent = parentVertex ? new int[n] : null;
    this.parentEdge = parentEdge ? new long[n] : null;
    this.parentEdgeTable = parentEdge && tables ? new GmEdgeTableWithProperties[n] : null;
  }

  private boolean overridden(String name, Class<?>... parameters) {
    try {
      return getClass().getMethod(name, parameters).getDeclaringClass() != Bfs.class;
    } catch (NoSuchMethodException e) {
      throw new AssertionError(e);
    }
  }

  public void visitFw(int v) throws InterruptedException {
  }

  public void visitRv(int v) throws InterruptedException {
  }

  public boolean checkNavigator(int v, long edge) throws InterruptedException {
    return true;
  }

  public void visitFw(GmVertexTableWithProperties table, int v) throws InterruptedException {
  }

  public void visitRv(GmVertexTableWithProperties table, int v) throws InterruptedException {
  }

  public boolean checkNavigator(GmVertexTableWithProperties table, int v, GmEdgeTableWithProperties edgeTable,
      long edge) throws InterruptedException {
    return true;
  }

  /**
   * Forgets the last search and makes root the only reached vertex. With the table callbacks, root is an index
   * in the vertex table held by the subclass's field of that type: its only one, or else the one named for the
   * root or source (root..., src..., source..., s...VertexTable).
   */
  public void prepare(int root) {
    for (int i = 0; i < order.size(); i++) {
      level[order.getInt(i)] = -1;
    }
    order.clear();
    stopped = false;
    current = -1;
    currentLevel = 0;
    int v = tables ? vertex(rootTable(), root) : root;
    if (v < 0 || v >= level.length) {
      throw new IllegalArgumentException("no vertex " + root + " to start a search from");
    }
    enter(v, -1, -1L, null);
  }

  public void doBfsForward() throws InterruptedException {
    for (int from = 0; from < order.size() && !stopped; currentLevel++) {
      int to = order.size();
      for (int i = from; i < to && !stopped; i++) {
        current = order.getInt(i);
        if (tables) {
          forgetAsked();
          visitFw(tableOf(current), current - baseOf(current));
        } else {
          visitFw(current);
        }
      }
      for (int i = from; i < to && !stopped; i++) {
        current = order.getInt(i);
        expand(current);
      }
      if (Thread.interrupted()) {
        throw new InterruptedException();
      }
      if (stopped || to == order.size()) {
        return;
      }
      from = to;
    }
  }

  public void doBfsReverse() throws InterruptedException {
    for (int i = order.size() - 1; i >= 0; i--) {
      current = order.getInt(i);
      currentLevel = level[current];
      if (tables) {
        forgetAsked();
        visitRv(tableOf(current), current - baseOf(current));
      } else {
        visitRv(current);
      }
    }
  }

  /** Ends the search once the running callback returns. */
  protected void stopTraversal() {
    stopped = true;
  }

  /** The level of the vertex being visited, or of the one being expanded during checkNavigator. */
  protected int getCurrentLevel() {
    return currentLevel;
  }

  protected int getCurrLevel() {
    return currentLevel;
  }

  /** The level of v in this search, -1 if not reached. */
  protected int getLevel(int v) {
    return level[local(v)];
  }

  /** The vertex v was reached from, -1 for the root or a vertex not reached. */
  protected int getParentVertex(int v) {
    need(parent, "parent vertex");
    int w = local(v);
    int p = level[w] < 0 ? -1 : parent[w];
    return p < 0 || !tables ? p : p - baseOf(p);
  }

  protected int getParentNode(int v) {
    return getParentVertex(v);
  }

  /**
   * The forward position of the edge v was reached through, also in a reverse search (the edge id in a directed
   * graph, or in its edge table with the table callbacks); -1 for the root or a vertex not reached.
   */
  protected long getParentEdge(int v) {
    need(parentEdge, "parent edge");
    int w = local(v);
    return level[w] < 0 ? -1 : parentEdge[w];
  }

  protected GmVertexTableWithProperties getParentVertexTable(GmVertexTableWithProperties table, int v) {
    need(parent, "parent vertex");
    int w = vertex(table, v);
    return level[w] < 0 || parent[w] < 0 ? null : tableOf(parent[w]);
  }

  protected GmEdgeTableWithProperties getParentEdgeTable(GmVertexTableWithProperties table, int v) {
    need(parentEdgeTable, "parent edge");
    int w = vertex(table, v);
    return level[w] < 0 ? null : parentEdgeTable[w];
  }

  /**
   * Whether the source of reverse position r is one level above the vertex being visited. With the table
   * callbacks, r is a position of one of the vertex's edge tables (getEdgeTablesWhereDestination) in its range
   * for the vertex; see edgeTableAsked for which one.
   */
  protected boolean isUpEdge(long r) {
    int w;
    if (tables) {
      int v = current - baseOf(current);
      GmEdgeTableWithProperties edges = edgeTableAsked(tableOf(current).getEdgeTablesWhereDestination(), v, r, true);
      w = vertex(edges.getSourceTable(), edges.rNodeIdx(r));
    } else {
      w = graph.rNodeIdx(r);
    }
    return level[w] >= 0 && level[w] == currentLevel - 1;
  }

  /**
   * Whether the destination of forward position e is one level below the vertex being visited. With the table
   * callbacks, e is a position of one of the vertex's edge tables (getEdgeTablesWhereSource), as for isUpEdge.
   */
  protected boolean isDownEdge(long e) {
    if (tables) {
      int v = current - baseOf(current);
      GmEdgeTableWithProperties edges = edgeTableAsked(tableOf(current).getEdgeTablesWhereSource(), v, e, false);
      return level[vertex(edges.getDestinationTable(), edges.nodeIdx(e))] == currentLevel + 1;
    }
    return level[graph.nodeIdx(e)] == currentLevel + 1;
  }

  @Override
  public void close() {
    level = new int[0];
    parent = null;
    parentEdge = null;
    parentEdgeTable = null;
    order.clear();
  }

  private void expand(int v) throws InterruptedException {
    if (!tables) {
      if (outgoing) {
        for (long e = graph.begin(v), end = graph.begin(v + 1); e < end; e++) {
          reach(graph.nodeIdx(e), e, null);
        }
      }
      if (incoming) {
        for (long r = graph.rBegin(v), end = graph.rBegin(v + 1); r < end; r++) {
          reach(graph.rNodeIdx(r), graph.e_rev2idx(r), null);
        }
      }
      return;
    }
    GmVertexTableWithProperties table = tableOf(v);
    int i = v - baseOf(v);
    if (outgoing) {
      for (GmEdgeTableWithProperties edges : table.getEdgeTablesWhereSource()) {
        for (long e = edges.begin(i), end = edges.begin(i + 1); e < end; e++) {
          reach(vertex(edges.getDestinationTable(), edges.nodeIdx(e)), e, edges);
        }
      }
    }
    if (incoming) {
      for (GmEdgeTableWithProperties edges : table.getEdgeTablesWhereDestination()) {
        for (long r = edges.rBegin(i), end = edges.rBegin(i + 1); r < end; r++) {
          reach(vertex(edges.getSourceTable(), edges.rNodeIdx(r)), edges.eRev2Idx(r), edges);
        }
      }
    }
  }

  private void reach(int w, long edge, GmEdgeTableWithProperties edges) throws InterruptedException {
    if (level[w] >= 0) {
      return;
    }
    boolean follow = tables ? checkNavigator(tableOf(w), w - baseOf(w), edges, edge) : checkNavigator(w, edge);
    if (follow) {
      enter(w, current, edge, edges);
    }
  }

  private void enter(int v, int from, long edge, GmEdgeTableWithProperties edges) {
    level[v] = from < 0 ? 0 : level[from] + 1;
    if (parent != null) {
      parent[v] = from;
    }
    if (parentEdge != null) {
      parentEdge[v] = edge;
    }
    if (parentEdgeTable != null) {
      parentEdgeTable[v] = edges;
    }
    order.add(v);
  }

  /** v as numbered here: itself, or with the table callbacks an index in the table of the current vertex. */
  private int local(int v) {
    return tables ? v + baseOf(current) : v;
  }

  private int vertex(GmVertexTableWithProperties table, int v) {
    Integer base = bases.get(table);
    if (base == null) {
      base = nextBase;
      bases.put(table, base);
      reachedTables.add(table);
      reachedBases.add(nextBase);
      nextBase += table.numVertices();
    }
    return base + v;
  }

  private int baseOf(int v) {
    return reachedBases.getInt(tableIndexOf(v));
  }

  private GmVertexTableWithProperties tableOf(int v) {
    return reachedTables.get(tableIndexOf(v));
  }

  private int tableIndexOf(int v) {
    int t = reachedBases.size() - 1;
    while (reachedBases.getInt(t) > v) {
      t--;
    }
    return t;
  }

  private GmVertexTableWithProperties rootTable() {
    List<Field> fields = new ArrayList<>();
    for (Class<?> type = getClass(); type != Bfs.class; type = type.getSuperclass()) {
      for (Field field : type.getDeclaredFields()) {
        if (field.getType() == GmVertexTableWithProperties.class && !Modifier.isStatic(field.getModifiers())) {
          fields.add(field);
        }
      }
    }
    if (fields.size() > 1) {
      fields.removeIf(f -> !f.getName().replaceFirst("^_+", "").matches("(root|src|source|s)[A-Z].*"));
    }
    if (fields.size() != 1) {
      throw new IllegalStateException(getClass().getName() + " holds no single vertex table for its root");
    }
    try {
      fields.get(0).setAccessible(true);
      GmVertexTableWithProperties table = (GmVertexTableWithProperties) fields.get(0).get(this);
      if (table == null) {
        throw new IllegalStateException(getClass().getName() + "." + fields.get(0).getName() + " is not set");
      }
      return table;
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void need(Object recorded, String what) {
    if (recorded == null) {
      throw new IllegalStateException("this search does not record the " + what);
    }
  }

  private void forgetAsked() {
    askedTable = 0;
    askedPosition = -1;
  }

  /**
   * The edge table that position p of the visited vertex v belongs to. The callers walk v's edge tables in list
   * order and each table's range for v upwards, asking about every position, and ranges of different tables
   * may hold the same numbers; so p is in the table of the last position asked if it lies in that table's range
   * above that position, and else in the next table whose range holds it.
   */
  private GmEdgeTableWithProperties edgeTableAsked(List<GmEdgeTableWithProperties> edgeTables, int v, long p,
      boolean reverse) {
    for (int t = askedTable; t < edgeTables.size(); t++) {
      GmEdgeTableWithProperties edges = edgeTables.get(t);
      long begin = reverse ? edges.rBegin(v) : edges.begin(v);
      long end = reverse ? edges.rBegin(v + 1) : edges.begin(v + 1);
      if (p >= begin && p < end && (t > askedTable || p > askedPosition)) {
        askedTable = t;
        askedPosition = p;
        return edges;
      }
    }
    throw new IllegalStateException("position " + p + " is in none of the vertex's next edge tables");
  }
}
