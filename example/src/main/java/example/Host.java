/*
 * Runs one algorithm procedure from the command line on a loaded graph. It resolves the name to a
 * built-in wrapper or an App class, picks the procedure, converts each command-line word to its
 * parameter's Java type, invokes the procedure reflectively and prints the results. The graph
 * always fills the first parameter, and a vertex parameter followed by a vertex-table parameter
 * takes one word for both, so parameter positions and argument numbers drift apart; print and
 * countArguments repeat that pairing. Output arguments are those the App reports through isOutArg,
 * and print shows their contents after the call. Input errors surface as IllegalArgumentException,
 * which main reports with exit status 2.
 */
package example;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import oracle.pgx.algorithms.Algorithm;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.filter.evaluation.ConcurrentFilterEvaluator;
import oracle.pgx.runtime.App;
import oracle.pgx.runtime.Edge;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.Node;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.annotation.Procedure;
import it.unimi.dsi.fastutil.longs.LongIterator;
import oracle.pgx.runtime.annotation.ProxyProcedure;
import oracle.pgx.runtime.collection.VertexIterator;
import oracle.pgx.runtime.collection.sequence.EdgeSequence;
import oracle.pgx.runtime.collection.sequence.VertexArrayList;
import oracle.pgx.runtime.collection.sequence.VertexSequence;
import oracle.pgx.runtime.collection.set.VertexHashSet;
import oracle.pgx.runtime.collection.set.VertexSet;
import oracle.pgx.runtime.map.GmMap;
import oracle.pgx.runtime.map.SimpleIntegerIntegerMap;
import oracle.pgx.runtime.map.SimpleIntegerLongMap;
import oracle.pgx.runtime.metadata.SmAlgorithmMetaData;
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.scalar.GmAtomicDouble;

/**
 * Plays the graph server's part: loads a graph file, calls an algorithm's entry procedure with the
 * arguments bound as README "Running an algorithm" says, and prints the return value and the outputs.
 * Usage: GRAPH_FILE ALGORITHM ARG...
 */
public final class Host {
  /**
   * Both App classes and built-in wrapper classes are looked up under this prefix, so "legacy.Wcc"
   * reaches the legacy subpackage.
   */
  private static final String PACKAGE = "oracle.pgx.algorithms.";

  /** A procedure call: the graph, the procedure, its bound arguments and what it returned. */
  public static final class Call {
    final GraphFile graph;
    final App app;
    final Method procedure;
    final Object[] arguments;
    /**
     * The word typed for each parameter position; slot 0 and paired table slots stay null.
     */
    final String[] texts;
    /**
     * Set by call() after invocation; reflection yields null for a void procedure.
     */
    Object result;

    Call(GraphFile graph, App app, Method procedure, Object[] arguments, String[] texts) {
      this.graph = graph;
      this.app = app;
      this.procedure = procedure;
      this.arguments = arguments;
      this.texts = texts;
    }

    public Object result() {
      return result;
    }

    /** Prints the return value, then each output argument. */
    public void print(PrintStream out) {
      if (procedure.getReturnType() != void.class) {
        out.println("return " + result);
      }
      Parameter[] parameters = procedure.getParameters();
      // p walks the parameters while argIndex numbers the arguments as isOutArg counts them; with
      // (graph, int, table, String), p goes 1 then 3 while argIndex goes 1 then 2.
      for (int p = 1, argIndex = 1; p < parameters.length; p++, argIndex++) {
        if (!app.isOutArg(procedure.getName(), argIndex)) {
          // A paired table parameter is skipped along with its vertex so argIndex stays in step
          // with call().
          p += pairedTable(parameters, p) ? 1 : 0;
          continue;
        }
        // A property argument holds the bare name, so "in:boolean" prints as "in:".
        out.println((arguments[p] instanceof String name ? name : texts[p]) + ":");
        if (arguments[p] instanceof String name) {
          // isEdgeProperty decides whether the named property is listed per edge or per vertex
          // key.
          if (isEdgeProperty(graph, parameters[p], name)) {
            graph.edgeValues(name).forEach(edge -> out.println("  " + edge.getKey() + " " + edge.getValue()));
          } else {
            // keys() and vertexValues() share one order, so index i pairs a key with its value.
            List<String> keys = graph.keys();
            List<Object> values = graph.vertexValues(name);
            for (int i = 0; i < values.size(); i++) {
              out.println("  " + keys.get(i) + " " + values.get(i));
            }
          }
        } else if (arguments[p] instanceof GmAtomicDouble scalar) {
          out.println("  " + scalar.get());
        } else if (arguments[p] instanceof VertexSet set) {
          printVertices(set.iterator(), out);
        } else if (arguments[p] instanceof VertexSequence sequence) {
          printVertices(sequence.iterator(), out);
        } else if (arguments[p] instanceof EdgeSequence sequence) {
          // The algorithms hold adjacency positions, which an undirected graph maps to edge ids.
          for (LongIterator edges = sequence.iterator(); edges.hasNext(); ) {
            long edge = graph.graph().getGraph().getEdgeIdGetter().getEdgeId(edges.nextLong());
            // Edge ids are resolved against the main edge table only.
            out.println("  " + graph.edge(graph.graph().getMainEdgeTable(), edge));
          }
        } else if (arguments[p] instanceof GmMap<?, ?> map) {
          printMap(map, out);
        }
      }
    }

    /** Prints a map's entries in ascending key order. */
    @SuppressWarnings("unchecked")
    private static void printMap(GmMap<?, ?> map, PrintStream out) {
      // The cast only lets get() take an Object key; TreeSet needs mutually comparable keys, which
      // holds for the Integer-keyed maps bind creates.
      GmMap<Object, Object> entries = (GmMap<Object, Object>) map;
      for (Object key : new TreeSet<>(entries.keySet())) {
        out.println("  " + key + " " + entries.get(key));
      }
    }

    /** Prints vertices of the main vertex table by key. */
    private void printVertices(VertexIterator vertices, PrintStream out) {
      while (vertices.hasNext()) {
        // Indices are read as positions in the main vertex table.
        out.println("  " + graph.key(graph.graph().getMainVertexTable(), vertices.nextInt()));
      }
    }
  }

  private Host() {
  }

  public static void main(String[] args) throws Exception {
    try {
      if (args.length < 2) {
        throw new IllegalArgumentException("usage: GRAPH_FILE ALGORITHM ARG...");
      }
      GraphFile graph = GraphFile.load(Path.of(args[0]));
      // args[0] is the graph file, args[1] the algorithm, and the remaining words are its
      // arguments.
      Call call = call(graph, args[1], Arrays.copyOfRange(args, 2, args.length));
      call.print(System.out);
    } catch (IllegalArgumentException | IllegalStateException | ClassCastException
        | UnsupportedOperationException | java.io.IOException e) {
      // Only these exception types get this report and exit code; any other exception propagates
      // out of main.
      System.err.println("error: " + e.getMessage());
      System.exit(2);
    }
  }

  /**
   * Calls the algorithm's entry procedure on the graph with the arguments written as on the command line,
   * and returns the call. Wrong input throws IllegalArgumentException.
   */
  public static Call call(GraphFile graph, String algorithm, String... args) throws Exception {
    Algorithm builtin = builtin(algorithm);
    // A lowercase name that resolves to a built-in wins; otherwise the name is taken as an App
    // class under the package.
    Class<?> type = builtin != null ? builtin.getAppClass() : appClass(algorithm);
    // Legacy classes know one vertex and one edge table only.
    GraphFile.need(!type.getPackageName().endsWith(".legacy") || !graph.graph().getGraph().isMultitable(),
        "a legacy algorithm takes a single-table graph");
    // The App class needs a public no-argument constructor.
    App app = (App) type.getConstructor().newInstance();
    List<SmAlgorithmMetaData.Argument> metaData = null;
    Method procedure;
    if (builtin != null) {
      SmAlgorithmMetaData data = builtin.getMetaData();
      metaData = data.getArguments();
      // The built-in's metadata names the procedure, and the first public method with that name is
      // used.
      procedure = Arrays.stream(type.getMethods()).filter(m -> m.getName().equals(data.getProcedureName()))
          .findFirst().orElseThrow(() -> new IllegalStateException("no procedure " + data.getProcedureName()));
    } else {
      procedure = entry(type);
    }
    Parameter[] parameters = procedure.getParameters();
    Object[] arguments = new Object[parameters.length];
    String[] texts = new String[parameters.length];
    // The graph object takes slot 0 and consumes no command-line word.
    arguments[0] = graph.graph();
    List<String> rest = new ArrayList<>(Arrays.asList(args));
    for (int p = 1, argIndex = 1; p < parameters.length; p++, argIndex++) {
      GraphFile.need(!rest.isEmpty(), "too few arguments: " + procedure.getName() + " takes "
          + countArguments(parameters) + " after the graph");
      texts[p] = rest.remove(0);
      boolean out = app.isOutArg(procedure.getName(), argIndex);
      // With metadata, the declared value type lets a bare property NAME be created without a
      // :TYPE suffix.
      String valueType = metaData == null ? null : metaData.get(argIndex).getValueType();
      arguments[p] = bind(graph, parameters[p], texts[p], out, valueType);
      if (pairedTable(parameters, p)) {
        // The table comes from the same vertex key, and p++ moves past the table slot without
        // consuming a word.
        arguments[p + 1] = graph.vertex(texts[p]).table();
        p++;
      }
    }
    GraphFile.need(rest.isEmpty(), "too many arguments: " + procedure.getName() + " takes "
        + countArguments(parameters) + " after the graph");
    Call call = new Call(graph, app, procedure, arguments, texts);
    // This is global state; the finally block clears it so a throwing procedure does not leave
    // later calls sequential.
    Parallel.setSequential(builtin != null && builtin.isSequential());
    try {
      call.result = procedure.invoke(app, arguments);
    } catch (InvocationTargetException e) {
      // Unwrapping makes callers see the procedure's own exception, for example the
      // ClassCastException an int score property causes.
      if (e.getCause() instanceof Exception cause) {
        throw cause;
      }
      throw (Error) e.getCause();
    } finally {
      Parallel.setSequential(false);
    }
    return call;
  }

  private static Class<?> appClass(String algorithm) {
    try {
      Class<?> type = Class.forName(PACKAGE + algorithm);
      // A class that exists but is not an App is refused with the same message as a missing one.
      GraphFile.need(App.class.isAssignableFrom(type), "unknown algorithm: " + algorithm);
      return type;
    } catch (ClassNotFoundException e) {
      throw new IllegalArgumentException("unknown algorithm: " + algorithm);
    }
  }

  /** The wrapper of a built-in id written in lower case (a_b_c names the wrapper class ABC), or null. */
  private static Algorithm builtin(String algorithm) throws ReflectiveOperationException {
    // Mixed-case names never name a built-in, so "Wcc" goes straight to the App lookup.
    if (!algorithm.equals(algorithm.toLowerCase())) {
      return null;
    }
    StringBuilder name = new StringBuilder(PACKAGE);
    for (String word : algorithm.split("_")) {
      // "adamic_adar" becomes "AdamicAdar"; an empty word from a doubled underscore adds nothing.
      name.append(word.isEmpty() ? "" : Character.toUpperCase(word.charAt(0)) + word.substring(1));
    }
    try {
      Class<?> type = Class.forName(name.toString());
      // "algorithm" maps to Algorithm itself, an interface, so it yields null and later fails as
      // an unknown algorithm.
      return Algorithm.class.isAssignableFrom(type) && !type.isInterface()
          ? (Algorithm) type.getConstructor().newInstance() : null;
    } catch (ClassNotFoundException e) {
      // Null sends the caller on to appClass().
      return null;
    }
  }

  /** The @ProxyProcedure method, or else the only @Procedure method. */
  private static Method entry(Class<?> type) {
    Method procedure = null;
    for (Method method : type.getMethods()) {
      // A @ProxyProcedure method is returned as soon as it is met, so it takes precedence over any
      // @Procedure method.
      if (method.isAnnotationPresent(ProxyProcedure.class)) {
        return method;
      } else if (method.isAnnotationPresent(Procedure.class)) {
        procedure = method;
      }
    }
    GraphFile.need(procedure != null, "no procedure in " + type.getName());
    return procedure;
  }

  /**
   * Converts one word by the parameter's declared type; output containers start empty, and types
   * with no case here throw.
   */
  private static Object bind(GraphFile graph, Parameter parameter, String text, boolean out, String valueType) {
    Class<?> type = parameter.getType();
    try {
      if (type == int.class && parameter.isAnnotationPresent(Node.class)) {
        // The index is within the vertex's own table; the table itself is bound through the paired
        // parameter.
        return graph.vertex(text).index();
      } else if (type == int.class) {
        return Integer.parseInt(text);
      } else if (type == long.class) {
        return Long.parseLong(text);
      } else if (type == double.class) {
        return Double.parseDouble(text);
      } else if (type == boolean.class) {
        // Unlike Boolean.parseBoolean, only exact "true" or "false" pass, so "maybe" is refused.
        GraphFile.need(text.equals("true") || text.equals("false"), "not a boolean: " + text);
        return Boolean.parseBoolean(text);
      } else if (type == String.class) {
        return property(graph, parameter, text, valueType);
      } else if (type == GmAtomicDouble.class) {
        // An output scalar starts at 0 and its word is only a label for print.
        return new GmAtomicDouble(out ? 0 : Double.parseDouble(text));
      } else if (type == VertexSet.class) {
        VertexSet set = new VertexHashSet();
        vertices(graph, text, out).forEach(set::add);
        return set;
      } else if (type == VertexSequence.class) {
        VertexSequence sequence = new VertexArrayList();
        vertices(graph, text, out).forEach(sequence::pushBack);
        return sequence;
      } else if (type == EdgeSequence.class) {
        // The word is not parsed; the procedure fills the sequence.
        return new EdgeSequence();
      } else if (type == ConcurrentFilterEvaluator.class) {
        return filter(graph, parameter, text);
      } else if (type == GmMap.class) {
        return map(parameter.getParameterizedType());
      }
    } catch (NumberFormatException e) {
      // "one" where a number is expected gives "not a number: one".
      throw new IllegalArgumentException("not a number: " + text);
    }
    throw new IllegalArgumentException("cannot pass a " + type.getSimpleName() + " from the command line");
  }

  /** An empty map of the key and value types that GmMap<K, V> names; absent keys read as 0. */
  private static GmMap<?, ?> map(Type type) {
    // A raw GmMap has no type arguments, so kv is empty and the call throws.
    List<Type> kv = type instanceof ParameterizedType p ? Arrays.asList(p.getActualTypeArguments()) : List.of();
    if (kv.equals(List.of(Integer.class, Long.class))) {
      return new SimpleIntegerLongMap(0, 0L);
    } else if (kv.equals(List.of(Integer.class, Integer.class))) {
      return new SimpleIntegerIntegerMap(0, 0);
    }
    throw new IllegalArgumentException("cannot pass a " + type.getTypeName() + " from the command line");
  }

  /** The indices of a comma list of vertex keys; none for an output. */
  private static List<Integer> vertices(GraphFile graph, String text, boolean out) {
    List<Integer> indices = new ArrayList<>();
    // An output or empty word gives no vertices; "a,b" gives the indices of a and b, each within
    // its own table.
    for (String key : out || text.isEmpty() ? new String[0] : text.split(",")) {
      indices.add(graph.vertex(key).index());
    }
    return indices;
  }

  /**
   * A property name; when the graph lacks the property, NAME:TYPE creates it, and so does NAME where the
   * metadata gives the value type.
   */
  private static String property(GraphFile graph, Parameter parameter, String text, String valueType) {
    // Limit 2 keeps later colons in the type, so "emb:vector:3" gives name emb and type vector:3.
    String[] nameType = text.split(":", 2);
    String name = nameType[0];
    // For an existing property any :TYPE suffix is ignored, and only the parameter's @Edge or
    // @Node kind is checked.
    if (graph.hasVertexProperty(name) || graph.hasEdgeProperty(name)) {
      GraphFile.need(!parameter.isAnnotationPresent(Edge.class) || graph.hasEdgeProperty(name),
          "not an edge property: " + name);
      GraphFile.need(!parameter.isAnnotationPresent(Node.class) || graph.hasVertexProperty(name),
          "not a vertex property: " + name);
    } else {
      // With neither a suffix nor a metadata type, "Wcc missing" fails as an unknown property.
      String type = nameType.length == 2 ? nameType[1] : valueType;
      GraphFile.need(type != null, "unknown property: " + name);
      if (parameter.isAnnotationPresent(Edge.class)) {
        graph.addEdgeProperty(name, type);
      } else {
        graph.addVertexProperty(name, type);
      }
    }
    return name;
  }

  /** A filter answering the boolean vertex property of this name, or edge property where the parameter is @Edge. */
  private static ConcurrentFilterEvaluator filter(GraphFile graph, Parameter parameter, String name) {
    boolean onEdges = parameter.isAnnotationPresent(Edge.class);
    // The hasEdgeProperty check comes before the graph lookup, so a missing edge property yields
    // null and the message below.
    MemoryResource property = !onEdges ? graph.graph().getVertexPropertyByName(name)
        : graph.hasEdgeProperty(name) ? graph.graph().getEdgePropertyByName(name) : null;
    GraphFile.need(property != null, "unknown " + (onEdges ? "edge" : "vertex") + " property: " + name);
    GraphFile.need(property instanceof BooleanProperty, "not a boolean property: " + name);
    return new ConcurrentFilterEvaluator(graph.graph().getGraph(), (BooleanProperty) property, onEdges);
  }

  private static boolean isEdgeProperty(GraphFile graph, Parameter parameter, String name) {
    // An unannotated parameter counts as an edge property when no vertex property has the name.
    return parameter.isAnnotationPresent(Edge.class)
        || (!parameter.isAnnotationPresent(Node.class) && !graph.hasVertexProperty(name));
  }

  /** Whether parameter p is a vertex whose table follows it as the next parameter. */
  private static boolean pairedTable(Parameter[] parameters, int p) {
    // Only an int immediately followed by a vertex-table parameter forms a pair.
    return parameters[p].getType() == int.class && p + 1 < parameters.length
        && parameters[p + 1].getType() == GmVertexTableWithProperties.class;
  }

  private static int countArguments(Parameter[] parameters) {
    int count = 0;
    // The p += skips the table slot, so (graph, int, table, String) counts 2.
    for (int p = 1; p < parameters.length; p++, count++) {
      p += pairedTable(parameters, p) ? 1 : 0;
    }
    return count;
  }
}
