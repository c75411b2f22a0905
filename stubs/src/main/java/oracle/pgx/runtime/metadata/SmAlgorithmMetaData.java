// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.metadata;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.google.gson.Gson;

/**
 * What the host needs to call a built-in algorithm: its entry procedure and the procedure's arguments, read
 * from a JSON resource.
 */
public class SmAlgorithmMetaData {
  private String id;
  private String procedure;
  private List<Argument> arguments;

  /** One argument of the procedure, the graph included. */
  public static class Argument {
    private String name;
    private String type;
    private String valueType;
    private boolean out;

    public String getName() {
      return name;
    }

    /** graph, int, long, double, boolean, vertex, vertex_property, edge_property, vertex_set or map. */
    public String getType() {
      return type;
    }

    /** The value type of a property argument. */
    public String getValueType() {
      return valueType;
    }

    public boolean isOut() {
      return out;
    }
  }

  /** Reads the metadata from a classpath:/PATH URI. */
  public static SmAlgorithmMetaData createFromURI(URI uri) throws IOException {
    if (!"classpath".equals(uri.getScheme())) {
      throw new IllegalArgumentException("not a classpath URI: " + uri);
    }
    InputStream in = SmAlgorithmMetaData.class.getResourceAsStream(uri.getPath());
    if (in == null) {
      throw new FileNotFoundException(uri.toString());
    }
    try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
      return new Gson().fromJson(reader, SmAlgorithmMetaData.class);
    }
  }

  public String getId() {
    return id;
  }

  public String getProcedureName() {
    return procedure;
  }

  public List<Argument> getArguments() {
    return arguments;
  }
}
