// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.bfs;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeIntArray;

/**
 * Breadth-first searches along out-edges from the roots [start, end) given to prepare, one for each batch slot
 * batchIndex = root - start. doBfsForward() calls visitFw(v, batchIndex, level) once for every vertex that slot's
 * search reaches, level by level from the root at level 0, and asks checkNavigator(n, e) before entering
 * neighbour n through adjacency position e; doBfsReverse() calls visitRv for the same vertices, deepest level
 * first. The slots run one after another on the calling thread, and instances share nothing, so several can run
 * at once. The constructor's flags tell which passes the caller runs; this version keeps what both need.
 */
public abstract class BatchBfs implements MemoryResource {
  private static final int MAX_BATCH_SIZE = 8;

  private final GmGraph graph;
  private final int numVertices;
  private final int batchSize;
  private final IntArrayList[] reached;
  private final int[] currentLevel;
  private final UnsafeIntArray levels;
  private int start;
  private int end;

  public BatchBfs(GmGraph graph, int batchSize, DataStructureFactory factory, boolean flag1, boolean flag2,
      RuntimeConfig config) {
    this.graph = graph;
    this.numVertices = graph.numVertices();
    this.batchSize = batchSize;
    this.reached = new IntArrayList[batchSize];
    for (int slot = 0; slot < batchSize; slot++) {
      reached[slot] = new IntArrayList();
    }
    this.currentLevel = new int[batchSize];
    this.levels = factory.allocateIntArray((long) batchSize * numVertices);
  }

  public BatchBfs(GmGraph graph, int batchSize, DataStructureFactory factory, boolean flag1, boolean flag2,
      boolean flag3, RuntimeConfig config) {
    this(graph, batchSize, factory, flag1, flag2, config);
  }

  /** The roots a batch takes: at most 8, fewer when memory is short, at least 1. */
  public static int getBatchSize(GmGraph graph, long bytesPerVertex, long bytesPerRoot, RuntimeConfig config) {
    return getBatchSize(Runtime.getRuntime().maxMemory(), graph, bytesPerVertex, bytesPerRoot, config);
  }

  /**
   * @param availableMemory bytes that the batches running on all threads may take
   * @param bytesPerVertex bytes the caller keeps for each vertex and root of a batch
   * @param bytesPerRoot bytes the caller keeps for each root of a batch
   */
  public static int getBatchSize(long availableMemory, GmGraph graph, long bytesPerVertex, long bytesPerRoot,
      RuntimeConfig config) {
    long perRoot = graph.numVertices() * (bytesPerVertex + 2 * UnsafeUtils.SIZE_OF_Int) + bytesPerRoot;
    long perThread = availableMemory / Runtime.getRuntime().availableProcessors();
    return (int) Math.max(1, Math.min(MAX_BATCH_SIZE, perThread / Math.max(1, perRoot)));
  }

  public static int getNumberOfBatches(GmGraph graph, int batchSize) {
    return (int) ((graph.numVertices() + (long) batchSize - 1) / batchSize);
  }

  public static int getBatchStart(int batch, int batchSize) {
    return batch * batchSize;
  }

  /** The end of the batch's roots, the last batch ending at the number of vertices. */
  public static int getBatchEnd(int batch, GmGraph graph, int batchSize) {
    return (int) Math.min((batch + 1L) * batchSize, graph.numVertices());
  }

  public abstract void visitFw(int v, int batchIndex, int level) throws InterruptedException;

  public abstract void visitRv(int v, int batchIndex, int level) throws InterruptedException;

  public abstract boolean checkNavigator(int n, long position) throws InterruptedException;

  /** Takes the roots [start, end) and forgets the searches before. */
  public void prepare(int start, int end) {
    if (start < 0 || start > end || end > numVertices || end - start > batchSize) {
      throw new IllegalArgumentException("roots [" + start + ", " + end + ") do not fit a batch of " + batchSize);
    }
    this.start = start;
    this.end = end;
    for (int slot = 0; slot < end - start; slot++) {
      reached[slot].clear();
      for (int v = 0; v < numVertices; v++) {
        levels.set(index(slot, v), -1);
      }
    }
  }

  public void doBfsForward() throws InterruptedException {
    for (int slot = 0; slot < end - start; slot++) {
      IntArrayList order = reached[slot];
      levels.set(index(slot, start + slot), 0);
      order.add(start + slot);
      for (int level = 0, levelStart = 0; levelStart < order.size(); level++) {
        int levelEnd = order.size();
        currentLevel[slot] = level;
        for (int i = levelStart; i < levelEnd; i++) {
          visitFw(order.getInt(i), slot, level);
        }
        for (int i = levelStart; i < levelEnd; i++) {
          int v = order.getInt(i);
          for (long e = graph.begin(v); e < graph.begin(v + 1); e++) {
            int n = graph.nodeIdx(e);
            if (levels.get(index(slot, n)) < 0 && checkNavigator(n, e)) {
              levels.set(index(slot, n), level + 1);
              order.add(n);
            }
          }
        }
        levelStart = levelEnd;
      }
    }
  }

  /** Visits what doBfsForward reached, in each slot from the deepest level up to the root. */
  public void doBfsReverse() throws InterruptedException {
    for (int slot = 0; slot < end - start; slot++) {
      IntArrayList order = reached[slot];
      for (int i = order.size() - 1; i >= 0; i--) {
        int v = order.getInt(i);
        currentLevel[slot] = levels.get(index(slot, v));
        visitRv(v, slot, currentLevel[slot]);
      }
    }
  }

  /** Whether w lies one level above the vertex being visited, in that slot's search. */
  public boolean isUpNeighbor(int w, int batchIndex) {
    int level = levels.get(index(batchIndex, w));
    return level >= 0 && level == currentLevel[batchIndex] - 1;
  }

  /** Whether w lies one level below the vertex being visited, in that slot's search. */
  public boolean isDownNeighbor(int w, int batchIndex) {
    return levels.get(index(batchIndex, w)) == currentLevel[batchIndex] + 1;
  }

  private long index(int slot, int v) {
    return (long) slot * numVertices + v;
  }

  @Override
  public void close() {
    levels.close();
  }
}
