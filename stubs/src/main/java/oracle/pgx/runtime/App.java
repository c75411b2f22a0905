// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.commonneighbor.CommonNeighborContext;
import oracle.pgx.runtime.property.impl.NodeProperty;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import sun.misc.Unsafe;

/**
 * Base of every algorithm: the host creates it, calls one procedure and reads the outputs. Resources handed
 * to addResource are closed by cleanup(), which every procedure calls at its end.
 */
public abstract class App {
  protected static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();
  private static final RuntimeConfig RUNTIME_CONFIG = new RuntimeConfig();
  private static final DataStructureFactory DATA_STRUCTURE_FACTORY = new DataStructureFactory();

  private final TaskContext origin;
  private final List<MemoryResource> resources = new ArrayList<>();

  public App(TaskContext origin) {
    this.origin = origin;
  }

  /** Whether argument argIndex of the procedure is written by it. */
  public abstract boolean isOutArg(String procedureName, int argIndex);

  protected TaskContext getOrigin() {
    return origin;
  }

  protected RuntimeConfig getRuntimeConfig() {
    return RUNTIME_CONFIG;
  }

  protected DataStructureFactory getDataStructureFactory() {
    return DATA_STRUCTURE_FACTORY;
  }

  protected DataStructureFactory getArrayFactory() {
    return DATA_STRUCTURE_FACTORY;
  }

  protected long getAvailableOffHeapMemory() {
    return Runtime.getRuntime().maxMemory();
  }

  protected PrintHelper getPrintHelper() {
    return new PrintHelper();
  }

  protected synchronized void addResource(MemoryResource resource) {
    resources.add(resource);
  }

  /** Closes every resource handed to addResource. */
  protected synchronized void cleanup() {
    for (MemoryResource resource : resources) {
      resource.close();
    }
    resources.clear();
  }

  /** Throws InterruptedException once the running thread has been interrupted. */
  protected static void checkCancellation(TaskContext origin) throws InterruptedException {
    if (Thread.interrupted()) {
      throw new InterruptedException();
    }
  }

  protected void checkCancellation() throws InterruptedException {
    checkCancellation(origin);
  }

  /** A random double in [0, 1). */
  protected double uniform() {
    return ThreadLocalRandom.current().nextDouble();
  }

  /** Orders vertices by table position, then index; no table comes first. */
  protected static int compare(GmGraphWithProperties graph, GmVertexTableWithProperties table1, int index1,
      GmVertexTableWithProperties table2, int index2) {
    int byTable = Integer.compare(table1 == null ? -1 : table1.getIndex(), table2 == null ? -1 : table2.getIndex());
    return byTable != 0 ? byTable : Integer.compare(index1, index2);
  }

  protected static int compare(GmGraphWithProperties graph, NodeProperty property, int index,
      GmVertexTableWithProperties table, int vertex) {
    long encoded = property.getEncodedTableAndIndex(index);
    return compare(graph, property.getTableWithPropertiesFromEncodedIndex(encoded),
        property.getIndexFromEncodedIndex(encoded), table, vertex);
  }

  protected static int compare(GmGraphWithProperties graph, NodeProperty property1, int index1,
      NodeProperty property2, int index2) {
    long encoded = property2.getEncodedTableAndIndex(index2);
    return compare(graph, property1, index1, property2.getTableWithPropertiesFromEncodedIndex(encoded),
        property2.getIndexFromEncodedIndex(encoded));
  }

  /** Handed to common-neighbour contexts; carries nothing here. */
  public static class PrintHelper {
  }

  /** Base of the algorithms' common-neighbour contexts; the helper is not used here. */
  public abstract static class AbstractCommonNeighborContext implements CommonNeighborContext {
    protected AbstractCommonNeighborContext(PrintHelper printHelper) {
    }
  }

  /** Base of the algorithms' own off-heap property layouts. */
  public abstract static class AbstractMergedProperty {
  }
}
