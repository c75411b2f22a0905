/*
 * Parses a line-based graph text into runtime vertex and edge tables with typed properties, and
 * converts property values between that text and the runtime's property objects. The constructor
 * first sorts lines into declarations, vertex lines and edge lines. It then builds vertex tables
 * grouped by label and edge tables grouped by label and endpoint tables, with edges sorted by
 * source then destination index. Only once the graph object exists does it create the declared
 * properties and fill them from NAME=VALUE tokens. The key map, the per-table key arrays and the
 * per-edge-table endpoint arrays stay on the instance, so later reads and writes can translate
 * between vertex keys, SRC->DST strings and table indices.
 */
package example;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.property.impl.EdgeProperty;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.property.impl.LongProperty;
import oracle.pgx.runtime.property.impl.NodeProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.vectors.DoubleVectProperty;
import oracle.pgx.runtime.util.vectors.DoubleVectors;

/**
 * Loads a graph from its text form (README: "Graph files") into the runtime's tables, and reads and writes
 * its properties by vertex key and edge.
 */
public final class GraphFile {
  /**
   * One allocator, shared by all instances, for the arrays behind the primitive-typed properties
   * that create() makes.
   */
  private static final DataStructureFactory FACTORY = new DataStructureFactory();

  /** A vertex: its table and its index there. */
  public record Vertex(GmVertexTableWithProperties table, int index) {
  }

  /**
   * Assigned only after all tables exist; create() reads it, so the constructor adds properties
   * only after that assignment.
   */
  private final GmGraphWithProperties graph;
  /**
   * Key to table and index across all tables, so keys are unique graph-wide; insertion happens
   * table by table in index order, which keys() and vertexValues() rely on.
   */
  private final Map<String, Vertex> vertices = new LinkedHashMap<>();
  /**
   * Indexed by the position a vertex table was created at, then by vertex index; key() reads it
   * through table.getIndex().
   */
  private final List<String[]> keys = new ArrayList<>();
  /**
   * Per edge table, [0] holds source and [1] destination vertex indices by edge id, in the sorted
   * order the table was built with; edge() uses them.
   */
  private final List<int[][]> edgeEnds = new ArrayList<>();

  /**
   * Parsing in phases lets v, e, undirected and property lines appear in any order: everything is
   * collected first, tables are built next, and values are set last, once properties can be
   * created on the finished graph.
   */
  private GraphFile(String text) {
    boolean undirected = false;
    Map<String, String> vertexTypes = new LinkedHashMap<>();
    Map<String, String> edgeTypes = new LinkedHashMap<>();
    List<String[]> vertexLines = new ArrayList<>();
    List<String[]> edgeLines = new ArrayList<>();
    // Splitting on \n alone also handles CRLF text, because trim() below strips the trailing
    // carriage return.
    for (String line : text.split("\n")) {
      // Drops a # comment to line end, trims, then splits on whitespace; "v a P  # x" gives [v, a,
      // P], and a blank or comment-only line gives a single empty token that the "" case skips.
      String[] t = line.replaceAll("#.*", "").trim().split("\\s+");
      switch (t[0]) {
        case "" -> { }
        case "undirected" -> undirected = true;
        case "vertex-property", "edge-property" -> {
          need(t.length == 3, "expected " + t[0] + " NAME TYPE: " + line);
          // Validating here makes a bad type fail with its line in hand; a repeated declaration of
          // the same name replaces the earlier type.
          type(t[2]);
          (t[0].startsWith("vertex") ? vertexTypes : edgeTypes).put(t[1], t[2]);
        }
        case "v" -> {
          // After the key come an optional label and then NAME=VALUE tokens; label() tells them
          // apart by the '='.
          need(t.length >= 2, "expected v KEY [LABEL] [NAME=VALUE]...: " + line);
          vertexLines.add(t);
        }
        case "e" -> {
          need(t.length >= 3, "expected e SRC DST [LABEL] [NAME=VALUE]...: " + line);
          edgeLines.add(t);
        }
        // Any other first token fails, including a line that starts with NAME=VALUE.
        default -> throw new IllegalArgumentException("unknown line: " + line);
      }
    }

    // One vertex table a label, in order of first appearance; an undirected graph has one table.
    Map<String, List<String[]>> vertexTables = new LinkedHashMap<>();
    for (String[] t : vertexLines) {
      // The null key collects an undirected graph's vertices or unlabelled ones; with "v a P", "v
      // b", "v c P" a directed graph gets table P [a, c] then table null [b].
      vertexTables.computeIfAbsent(undirected ? null : label(t, 2), l -> new ArrayList<>()).add(t);
    }
    // A file without v lines still gets one empty vertex table.
    if (vertexTables.isEmpty()) {
      vertexTables.put(null, new ArrayList<>());
    }
    List<GmVertexTableWithProperties> tables = new ArrayList<>();
    for (Map.Entry<String, List<String[]>> entry : vertexTables.entrySet()) {
      String[] tableKeys = entry.getValue().stream().map(t -> t[1]).toArray(String[]::new);
      // The index passed is the table's position in tables, the same position its keys take in
      // keys.
      GmVertexTableWithProperties table = new GmVertexTableWithProperties(tables.size(), tableKeys);
      for (int i = 0; i < tableKeys.length; i++) {
        // Map.put returns the previous entry, so a non-null result means the key was already used
        // in this or an earlier table.
        need(vertices.put(tableKeys[i], new Vertex(table, i)) == null, "duplicate vertex " + tableKeys[i]);
      }
      tables.add(table);
      keys.add(tableKeys);
    }

    // One edge table a label and pair of endpoint tables; edges sorted by source, then destination.
    Map<List<Object>, List<String[]>> edgeGroups = new LinkedHashMap<>();
    for (String[] t : edgeLines) {
      // vertex() throws for an endpoint with no v line, so "e a b" alone fails with "unknown
      // vertex: a".
      Vertex src = vertex(t[1]);
      Vertex dst = vertex(t[2]);
      // Edges share a table only when label, source table and destination table all match; in a
      // directed graph "e a b f" and "e x a l" land in separate groups.
      edgeGroups.computeIfAbsent(Arrays.asList(undirected ? null : label(t, 3), src.table(), dst.table()),
          k -> new ArrayList<>()).add(t);
    }
    // A single-table graph without edges still gets an empty edge table on that table; a
    // multi-table graph without edges gets no edge table at all.
    if (edgeGroups.isEmpty() && tables.size() == 1) {
      edgeGroups.put(Arrays.asList(null, tables.get(0), tables.get(0)), new ArrayList<>());
    }
    List<GmEdgeTableWithProperties> edgeTables = new ArrayList<>();
    List<List<String[]>> sortedEdges = new ArrayList<>();
    for (Map.Entry<List<Object>, List<String[]>> entry : edgeGroups.entrySet()) {
      List<String[]> lines = new ArrayList<>(entry.getValue());
      // List.sort is stable, so parallel edges keep their file order, and an edge's id is its
      // position in this sorted list.
      lines.sort(Comparator.<String[]>comparingInt(t -> vertex(t[1]).index()).thenComparingInt(t -> vertex(t[2]).index()));
      // src and dst are parallel arrays indexed by edge id.
      int[] src = lines.stream().mapToInt(t -> vertex(t[1]).index()).toArray();
      int[] dst = lines.stream().mapToInt(t -> vertex(t[2]).index()).toArray();
      edgeTables.add(new GmEdgeTableWithProperties(edgeTables.size(), (String) entry.getKey().get(0),
          (GmVertexTableWithProperties) entry.getKey().get(1), (GmVertexTableWithProperties) entry.getKey().get(2),
          src, dst, undirected));
      // The same arrays are kept so edge() can turn an id back into SRC->DST.
      edgeEnds.add(new int[][] {src, dst});
      // Kept so the value loop below assigns NAME=VALUE tokens to the ids the edge table was built
      // with.
      sortedEdges.add(lines);
    }
    graph = new GmGraphWithProperties(tables, edgeTables, undirected);

    // Each declared property is added to every table, each sized to that table's own count.
    vertexTypes.forEach((name, type) -> addVertexProperty(name, type));
    edgeTypes.forEach((name, type) -> addEdgeProperty(name, type));
    for (String[] t : vertexLines) {
      Vertex v = vertex(t[1]);
      // Starting at 2 skips the key, and a label there is skipped because it has no '='; split
      // with limit 2 keeps later '=' in the value, so "s=a=b" sets s to "a=b".
      for (int i = 2; i < t.length; i++) {
        if (t[i].contains("=")) {
          String[] nv = t[i].split("=", 2);
          need(vertexTypes.containsKey(nv[0]), "undeclared vertex property " + nv[0]);
          set(v.table().getPropertyByName(nv[0]), v.index(), nv[1]);
        }
      }
    }
    for (int table = 0; table < edgeTables.size(); table++) {
      List<String[]> lines = sortedEdges.get(table);
      // id is the edge's position in the sorted lines, which matches the ids in the src and dst
      // arrays.
      for (int id = 0; id < lines.size(); id++) {
        String[] t = lines.get(id);
        for (int i = 3; i < t.length; i++) {
          if (t[i].contains("=")) {
            String[] nv = t[i].split("=", 2);
            need(edgeTypes.containsKey(nv[0]), "undeclared edge property " + nv[0]);
            set(edgeTables.get(table).getPropertyByName(nv[0]), id, nv[1]);
          }
        }
      }
    }
  }

  public static GraphFile load(Path file) throws IOException {
    return new GraphFile(Files.readString(file));
  }

  public static GraphFile parse(String text) {
    return new GraphFile(text);
  }

  public GmGraphWithProperties graph() {
    return graph;
  }

  /**
   * Never returns null; an unknown key throws IllegalArgumentException.
   */
  public Vertex vertex(String key) {
    Vertex v = vertices.get(key);
    need(v != null, "unknown vertex: " + key);
    return v;
  }

  public String key(GmVertexTableWithProperties table, int index) {
    // A null table or negative index, as in an unset vertex property, reads as "none".
    return table == null || index < 0 ? "none" : keys.get(table.getIndex())[index];
  }

  /** An edge as SRC->DST. */
  public String edge(GmEdgeTableWithProperties table, long id) {
    if (table == null || id < 0) {
      return "none";
    }
    int[][] ends = edgeEnds.get(table.getIndex());
    // With src [0, 0] and dst [1, 1] over keys [a, b], id 1 gives "a->b"; ids are cast because
    // each table's ends are int arrays.
    return key(table.getSourceTable(), ends[0][(int) id]) + "->" + key(table.getDestinationTable(), ends[1][(int) id]);
  }

  public boolean hasVertexProperty(String name) {
    // The main table is enough as long as properties are added through addVertexProperty, which
    // puts each one on every table.
    return graph.getMainVertexTable().getPropertyByName(name) != null;
  }

  public boolean hasEdgeProperty(String name) {
    // The null check covers a graph built with no edge table.
    return graph.getMainEdgeTable() != null && graph.getMainEdgeTable().getPropertyByName(name) != null;
  }

  /** Adds the property to every vertex table. */
  public void addVertexProperty(String name, String type) {
    for (GmVertexTableWithProperties table : graph.getVertexTables()) {
      table.addPropertyByName(name, create(type, table.numVertices()));
    }
  }

  /** Adds the property to every edge table. */
  public void addEdgeProperty(String name, String type) {
    for (GmEdgeTableWithProperties table : graph.getEdgeTables()) {
      table.addPropertyByName(name, create(type, table.numEdges()));
    }
  }

  /** The value of a vertex property at the vertex with this key: a number, boolean, string or key. */
  public Object vertexValue(String name, String key) {
    // An unknown key throws from vertex(), and a missing property name throws "unknown property"
    // from value().
    Vertex v = vertex(key);
    return value(v.table().getPropertyByName(name), v.index());
  }

  /** The values of a vertex property in key order. */
  public List<Object> vertexValues(String name) {
    // keys() and this list come from the same map order, so callers can pair them by position.
    return keys().stream().map(key -> vertexValue(name, key)).toList();
  }

  /** Each edge, as SRC->DST, with its value of an edge property, in table and id order. */
  public List<Map.Entry<String, Object>> edgeValues(String name) {
    // A list of entries rather than a map, because parallel edges produce equal SRC->DST keys that
    // must both be kept.
    List<Map.Entry<String, Object>> values = new ArrayList<>();
    for (GmEdgeTableWithProperties table : graph.getEdgeTables()) {
      for (long id = 0; id < table.numEdges(); id++) {
        values.add(new AbstractMap.SimpleImmutableEntry<>(edge(table, id), value(table.getPropertyByName(name), id)));
      }
    }
    return values;
  }

  /** Vertex keys in table and index order. */
  public List<String> keys() {
    return List.copyOf(vertices.keySet());
  }

  private MemoryResource create(String type, long size) {
    // Validates again, then drops a ":N" suffix so "vector:3" selects the vector case.
    return switch (type(type).replaceAll(":.*", "")) {
      case "int" -> new IntegerProperty(FACTORY.allocateIntArray(size));
      case "long" -> new LongProperty(FACTORY.allocateLongArray(size));
      case "double" -> new DoubleProperty(FACTORY.allocateDoubleArray(size));
      case "boolean" -> new BooleanProperty(FACTORY.allocateBooleanArray(size));
      case "string" -> new GmStringProperty(size);
      case "vertex" -> NodeProperty.createProperty(graph, (int) size, FACTORY);
      // substring(7) skips "vector:"; the regex in type() allows at most nine digits, so the
      // length fits in an int.
      case "vector" -> new DoubleVectProperty(size, Integer.parseInt(type.substring(7)));
      // After type() only "edge" can reach this branch.
      default -> EdgeProperty.createProperty(graph, (int) size, FACTORY);
    };
  }

  /**
   * Reads entry i as a boxed number, boolean or string, a vector as values joined by ';', a vertex
   * reference as its key and an edge reference as SRC->DST, the same text set() accepts.
   */
  private Object value(MemoryResource p, long i) {
    need(p != null, "unknown property");
    if (p instanceof DoubleProperty d) {
      return d.get(i);
    } else if (p instanceof IntegerProperty d) {
      return d.get(i);
    } else if (p instanceof LongProperty d) {
      return d.get(i);
    } else if (p instanceof BooleanProperty d) {
      return d.get(i);
    } else if (p instanceof GmStringProperty d) {
      return d.get(i);
    } else if (p instanceof DoubleVectProperty d) {
      StringBuilder vector = new StringBuilder();
      for (int k = 0; k < d.getVectorLength(); k++) {
        // A length-3 vector holding 1, 2, 3 becomes "1.0;2.0;3.0".
        vector.append(k == 0 ? "" : ";").append(DoubleVectors.getValue(d.get(i), k));
      }
      return vector.toString();
    } else if (p instanceof NodeProperty d) {
      long encoded = d.getEncodedTableAndIndex(i);
      // The stored value packs table and index into one long, which is decoded and then mapped to
      // the key.
      return key(d.getTableWithPropertiesFromEncodedIndex(encoded), d.getIndexFromEncodedIndex(encoded));
    } else {
      // Any property of another class fails this cast with ClassCastException.
      EdgeProperty d = (EdgeProperty) p;
      return edge(d.getTable(i), d.get(i));
    }
  }

  /**
   * Parses text into entry i according to the property's class; number parse failures become
   * IllegalArgumentException "not a number".
   */
  private void set(MemoryResource p, long i, String text) {
    try {
      if (p instanceof DoubleProperty d) {
        d.set(i, Double.parseDouble(text));
      } else if (p instanceof IntegerProperty d) {
        d.set(i, Integer.parseInt(text));
      } else if (p instanceof LongProperty d) {
        d.set(i, Long.parseLong(text));
      } else if (p instanceof BooleanProperty d) {
        // Boolean.parseBoolean turns any text other than a case-insensitive "true" into false
        // without error.
        d.set(i, Boolean.parseBoolean(text));
      } else if (p instanceof GmStringProperty d) {
        d.set(i, text);
      } else if (p instanceof DoubleVectProperty d) {
        String[] values = text.split(";");
        // "1;2" into a length-3 vector fails here before anything is written.
        need(values.length == d.getVectorLength(), "expected " + d.getVectorLength() + " values: " + text);
        for (int k = 0; k < values.length; k++) {
          DoubleVectors.setValue(d.get(i), k, Double.parseDouble(values[k]));
        }
      } else if (p instanceof NodeProperty d) {
        Vertex v = vertex(text);
        d.set(i, v.table(), v.index());
      } else {
        EdgeProperty d = (EdgeProperty) p;
        // Scans every edge table in table and id order and takes the first edge whose SRC->DST
        // text matches, so among parallel edges the first one wins.
        for (GmEdgeTableWithProperties table : graph.getEdgeTables()) {
          for (long id = 0; id < table.numEdges(); id++) {
            if (edge(table, id).equals(text)) {
              d.set(i, table, id);
              return;
            }
          }
        }
        throw new IllegalArgumentException("unknown edge: " + text);
      }
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("not a number: " + text);
    }
  }

  private static String type(String type) {
    // Vector lengths run from 1 to nine digits with no leading zero, so "vector:0" and "vector:01"
    // are refused.
    need(List.of("int", "long", "double", "boolean", "string", "vertex", "edge").contains(type)
        || type.matches("vector:[1-9][0-9]{0,8}"), "unknown property type: " + type);
    return type;
  }

  private static String label(String[] t, int at) {
    // "v a P x=1" at 2 gives P, while "v a x=1" and "v a" give null.
    return t.length > at && !t[at].contains("=") ? t[at] : null;
  }

  /**
   * Package-private so Host reports its input errors the same way.
   */
  static void need(boolean condition, String message) {
    if (!condition) {
      throw new IllegalArgumentException(message);
    }
  }
}
