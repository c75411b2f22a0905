/*
 * Computes the modularity of a vertex partition. The partition is a long vertex property whose
 * values are community ids, and only ids 0 to num_comp-1 enter the second term. The entry point
 * picks a directed, undirected or heterogeneous variant. Each variant first fills a temporary
 * out-degree property, then runs one parallel pass per community summing its members' in- and
 * out-degrees into the second term, then one parallel pass over out-edges counting those whose two
 * endpoints share a community into the first term. Both terms are scaled by an inverse edge count
 * and the result is first minus second. Worker threads share only atomic accumulators, which the
 * driving method sets before each pass and reads afterwards.
 */
package oracle.pgx.algorithms;

import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.Node;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.UndirectedGmGraph;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.annotation.ProxyProcedure;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.property.impl.LongProperty;
import oracle.pgx.runtime.scalar.GmAtomicDouble;
import oracle.pgx.runtime.scalar.GmAtomicInteger;
import oracle.pgx.runtime.util.arrays.LongArray;

public final class Modularity_small_partition extends App {
  public Modularity_small_partition() {
    this(null);
  }

  /**
   * origin is the task context later handed to every loop instance, which checks it for
   * cancellation after each segment.
   */
  public Modularity_small_partition(oracle.pgx.runtime.TaskContext origin) {
    super(origin);
  }

  /**
   * The undirected test comes first, so a graph that is an UndirectedGmGraph takes the undirected
   * path whatever isMultitable reports. Any other non-multitable graph is treated as directed. All
   * three variants take the same arguments and return the modularity as a double.
   */
  @ProxyProcedure
  public double modularity_small_partition(GmGraphWithProperties _G_WithProperties, @Node
      String _G_member_name, long num_comp) throws InterruptedException {
    if (_G_WithProperties.getGraph() instanceof UndirectedGmGraph) {
      return modularity_small_partitionUndirected0(_G_WithProperties,_G_member_name,num_comp);
    } else if ((_G_WithProperties.getGraph().isMultitable())) {
      return modularity_small_partitionHeterogeneous0(_G_WithProperties,_G_member_name,num_comp);
    } else {
      return modularity_small_partitionDirected0(_G_WithProperties,_G_member_name,num_comp);
    }
  }

  /**
   * Parallel body that copies each vertex's out-degree from the main vertex table into the degree
   * property at the same index. The directed driver runs it once over 0..numVertices before any
   * community sums read degree.
   */
  private final class DirDegreeInit extends ThreadPool.ForEachInt {
    private final oracle.pgx.config.RuntimeConfig runtimeConfig;

    private final oracle.pgx.runtime.TaskContext origin;

    /**
     * Target array, sized by the driver to the main table's vertex count before the loop starts.
     */
    IntegerProperty degree;

    GmGraph graph;

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties vertexTable;

    GmEdgeTableWithProperties edgeTable;

    GmVertexTableWithProperties iterVertexTable;

    private DirDegreeInit(
        oracle.pgx.config.RuntimeConfig runtimeConfig,
        oracle.pgx.runtime.TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private oracle.pgx.config.RuntimeConfig getRuntimeConfig() {
      return this.runtimeConfig;
    }

    private oracle.pgx.runtime.TaskContext getOrigin() {
      return this.origin;
    }

    @LoopName("_foreach63")
    public void doSegment(int _begin, int _end) throws InterruptedException {
      for (int iter = _begin; iter < _end; iter++) {
        // The out-degree is narrowed to int to fit the IntegerProperty.
        degree.set(iter, (int)vertexTable.outDegree(iter));
      }
      // Cancellation is checked once per segment, after its work, so a cancelled task stops
      // between segments rather than in the middle of one.
      Modularity_small_partition.checkCancellation(getOrigin());
    }
  }

  /**
   * Sums the in-degree and the stored out-degree of every vertex whose member value equals num.
   * The directed driver reuses one instance for all communities, setting num and zeroing both
   * atomics before each run.
   */
  private final class DirDegreeSum extends ThreadPool.ForEachInt {
    private final oracle.pgx.config.RuntimeConfig runtimeConfig;

    private final oracle.pgx.runtime.TaskContext origin;

    IntegerProperty degree;

    LongProperty member;

    /**
     * Community id of the current pass, compared for exact equality with each vertex's member
     * value.
     */
    long num = 0L;

    GmGraph graph;

    /**
     * Shared by all worker threads and changed only through atomicAdd, once per segment.
     */
    GmAtomicInteger outSum = new GmAtomicInteger(0);

    GmAtomicInteger inSum = new GmAtomicInteger(0);

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties vertexTable;

    GmEdgeTableWithProperties edgeTable;

    GmVertexTableWithProperties mergedVertexTable;

    private DirDegreeSum(
        oracle.pgx.config.RuntimeConfig runtimeConfig,
        oracle.pgx.runtime.TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private oracle.pgx.config.RuntimeConfig getRuntimeConfig() {
      return this.runtimeConfig;
    }

    private oracle.pgx.runtime.TaskContext getOrigin() {
      return this.origin;
    }

    @LoopName("_foreach64")
    public void doSegment(int _begin, int _end) throws InterruptedException {
      // Per-segment private totals mean each thread touches the shared atomics only once per
      // segment instead of once per vertex.
      int outSum_prv;
      outSum_prv = 0;
      int inSum_prv;
      inSum_prv = 0;
      for (int v = _begin; v < _end; v++) {
        if (member.get(v) == num) {
        // In-degree is read straight from the vertex table, while the out-degree below comes from
        // the precomputed degree property.
        inSum_prv += (int)vertexTable.inDegree(v);
        }
        if (member.get(v) == num) {
        outSum_prv += degree.get(v);
        }
      }
      outSum.atomicAdd(((int)outSum_prv));
      inSum.atomicAdd(((int)inSum_prv));
      Modularity_small_partition.checkCancellation(getOrigin());
    }
  }

  /**
   * Counts every stored out-edge whose source and destination carry the same member value. The
   * count is not limited to ids below num_comp, so vertices with other ids still add to the first
   * term although the second term never sees them.
   */
  private final class DirFirstTerm extends ThreadPool.ForEachInt {
    private final oracle.pgx.config.RuntimeConfig runtimeConfig;

    private final oracle.pgx.runtime.TaskContext origin;

    LongProperty member;

    GmGraph graph;

    /**
     * Driver sets the starting value before the pass and reads the grand total after
     * Parallel.foreach returns.
     */
    GmAtomicDouble first_term = new GmAtomicDouble(0.);

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties vertexTable;

    GmEdgeTableWithProperties edgeTable;

    GmVertexTableWithProperties nVertexTable;

    private DirFirstTerm(
        oracle.pgx.config.RuntimeConfig runtimeConfig,
        oracle.pgx.runtime.TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private oracle.pgx.config.RuntimeConfig getRuntimeConfig() {
      return this.runtimeConfig;
    }

    private oracle.pgx.runtime.TaskContext getOrigin() {
      return this.origin;
    }

    @LoopName("_foreach65")
    public void doSegment(int _begin, int _end) throws InterruptedException {
      // Thread-local count, added to the shared atomic once at the end of the segment.
      double first_term_prv;
      first_term_prv = 0.;
      for (int n = _begin; n < _end; n++) {
        // Out-edges of n occupy begin(n) up to begin(n + 1) exclusive. The loop reads begin(n + 1)
        // for the last vertex as well, so the begin index needs one entry past the last vertex.
        long bound = edgeTable.begin(n + 1);
        for (long k = edgeTable.begin(n); k < bound; k++) {
        {
          GmEdgeTableWithProperties nbrTable;
          nbrTable = edgeTable;
          // m is the destination vertex of edge k and indexes the same member property as n.
          int m = edgeTable.nodeIdx(k);
          nbrTable.getDestinationTable();
          if (member.get(n) == member.get(m)) {
            // Each matching edge adds exactly 1, so before scaling first_term is the count of
            // intra-community edges.
            first_term_prv += (double)1;
          }
        }
        }
      }
      first_term.atomicAdd((double)first_term_prv);
      Modularity_small_partition.checkCancellation(getOrigin());
    }
  }

  /**
   * Throws IllegalArgumentException if the graph is not semi-sorted or if member does not have one
   * value per vertex. Worked example: edges a->b, b->a, c->d, a->c with communities {a,b}=0 and
   * {c,d}=1, num_comp 2. invM = 1/4. Community 0 has in 2 and out 3, giving 0.25*6 = 1.5.
   * Community 1 has in 2 and out 1, giving 0.5. So second = 2.0*0.25 = 0.5. There are 3 intra
   * edges, so first = 0.75, and the result is 0.25.
   */
  @Procedure
  public double modularity_small_partitionDirected0(GmGraphWithProperties graphWithProperties, @Node
      String memberName, long num_comp) throws InterruptedException {
    GmGraph graph = graphWithProperties.getGraph();
    GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
    GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
    // The check runs before the try block, so cleanup() is not invoked when it fails.
    if (!(graph.isSemiSorted())) {
      throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
    }
    try {
      // The cast requires the named property to hold longs; any other property type fails here
      // with ClassCastException.
      LongProperty member = (LongProperty) graphWithProperties.getVertexPropertyByName(memberName);
      // Every later loop reads member at each index 0..numVertices-1, so the sizes must match.
      if (member.size() != graph.numVertices()) {
        throw new IllegalArgumentException(member + " is not a valid " + "node" + " property for " + graph);
      }
      // Fixed name under which the temporary degree array is attached to the graph; each variant
      // uses its own suffix.
      String degreeName = "$GDegree" + "$8";;
      IntegerProperty degree = new IntegerProperty(getDataStructureFactory().allocateIntArray(vertexTable.numVertices()));
      graphWithProperties.addVertexPropertyByName(degreeName, degree);
      // Registered with the App as a resource. The finally block calls cleanup() on every exit
      // from the try, exceptions included.
      addResource(degree);
      DirDegreeInit degreeLoop = new DirDegreeInit(getRuntimeConfig(), getOrigin());
      degreeLoop.graph = graph;
      degreeLoop.graphWithProperties = graphWithProperties;
      degreeLoop.vertexTable = vertexTable;
      degreeLoop.edgeTable = edgeTable;
      degreeLoop.degree = degree;
      // from and to bound the index range that the pool splits into segments passed to doSegment.
      degreeLoop.from = 0;
      degreeLoop.to = vertexTable.numVertices();
      // Must complete before the community loop, whose passes read degree.
      Parallel.foreach(degreeLoop);
      double first_term = 0.;
      double second_term = 0.;
      double invM = 0.;
      long num;
      num = 0L;
      // In the directed case m is the plain edge count, and both terms are multiplied by this
      // inverse.
      invM = 1.0D / (graph.numEdges());
      second_term = 0.;
      // One instance serves every community; only its fields change between passes.
      DirDegreeSum sumLoop = new DirDegreeSum(getRuntimeConfig(), getOrigin());
      // Communities are visited as ids 0, 1, ..., num_comp-1. With num_comp of zero or less the
      // loop never runs and second_term stays 0.
      while (num < num_comp) {
        {
          long d_in = 0L;
          int inSum = 0;
          long d_out = 0L;
          int outSum = 0;
          outSum = 0;
          inSum = 0;
          // Zeroing is required because the instance is reused; without it each community's sums
          // would include those of earlier communities.
          sumLoop.inSum.set(inSum);
          sumLoop.outSum.set(outSum);
          sumLoop.graph = graph;
          sumLoop.graphWithProperties = graphWithProperties;
          sumLoop.vertexTable = vertexTable;
          sumLoop.edgeTable = edgeTable;
          sumLoop.num = num;
          sumLoop.member = member;
          sumLoop.degree = degree;
          sumLoop.from = 0;
          sumLoop.to = vertexTable.numVertices();
          Parallel.foreach(sumLoop);
          inSum = sumLoop.inSum.get();
          outSum = sumLoop.outSum.get();
          d_in = inSum;
          // sumLoop.num was already set for this pass, so incrementing here only affects the next
          // iteration.
          num += 1;
          d_out = outSum;
          // Adds d_in*d_out/m per community. The single multiplication by invM after the loop
          // turns the total into the sum of d_in*d_out/m squared.
          second_term += (double)invM * (double)d_in * (double)d_out;
          checkCancellation(getOrigin());
        }
      }
      second_term *= (double)invM;
      first_term = 0.;
      DirFirstTerm firstTermLoop = new DirFirstTerm(getRuntimeConfig(), getOrigin());
      firstTermLoop.first_term.set(first_term);
      firstTermLoop.graph = graph;
      firstTermLoop.graphWithProperties = graphWithProperties;
      firstTermLoop.vertexTable = vertexTable;
      firstTermLoop.edgeTable = edgeTable;
      firstTermLoop.member = member;
      firstTermLoop.from = 0;
      firstTermLoop.to = vertexTable.numVertices();
      // One pass over the out-edges of all vertices, after every community sum is done.
      Parallel.foreach(firstTermLoop);
      first_term = firstTermLoop.first_term.get();
      first_term *= (double)invM;
      // Fraction of edges inside communities minus the expected fraction; in the example above,
      // 0.75 - 0.5 = 0.25.
      return first_term - second_term;
    } finally {
      cleanup();
    }
  }

  /**
   * Same per-vertex out-degree copy as the directed form, run by the undirected driver.
   */
  private final class UndDegreeInit extends ThreadPool.ForEachInt {
    private final oracle.pgx.config.RuntimeConfig runtimeConfig;

    private final oracle.pgx.runtime.TaskContext origin;

    IntegerProperty degree;

    UndirectedGmGraph graph;

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties vertexTable;

    GmEdgeTableWithProperties edgeTable;

    GmVertexTableWithProperties iterVertexTable;

    private UndDegreeInit(
        oracle.pgx.config.RuntimeConfig runtimeConfig,
        oracle.pgx.runtime.TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private oracle.pgx.config.RuntimeConfig getRuntimeConfig() {
      return this.runtimeConfig;
    }

    private oracle.pgx.runtime.TaskContext getOrigin() {
      return this.origin;
    }

    @LoopName("_foreach67")
    public void doSegment(int _begin, int _end) throws InterruptedException {
      for (int iter = _begin; iter < _end; iter++) {
        degree.set(iter, (int)vertexTable.outDegree(iter));
      }
      Modularity_small_partition.checkCancellation(getOrigin());
    }
  }

  /**
   * Same per-community in- and out-degree summation as the directed form, reused across
   * communities by the undirected driver in the same way.
   */
  private final class UndDegreeSum extends ThreadPool.ForEachInt {
    private final oracle.pgx.config.RuntimeConfig runtimeConfig;

    private final oracle.pgx.runtime.TaskContext origin;

    IntegerProperty degree;

    LongProperty member;

    long num = 0L;

    UndirectedGmGraph graph;

    GmAtomicInteger outSum = new GmAtomicInteger(0);

    GmAtomicInteger inSum = new GmAtomicInteger(0);

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties vertexTable;

    GmEdgeTableWithProperties edgeTable;

    GmVertexTableWithProperties mergedVertexTable;

    private UndDegreeSum(
        oracle.pgx.config.RuntimeConfig runtimeConfig,
        oracle.pgx.runtime.TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private oracle.pgx.config.RuntimeConfig getRuntimeConfig() {
      return this.runtimeConfig;
    }

    private oracle.pgx.runtime.TaskContext getOrigin() {
      return this.origin;
    }

    @LoopName("_foreach68")
    public void doSegment(int _begin, int _end) throws InterruptedException {
      int outSum_prv;
      outSum_prv = 0;
      int inSum_prv;
      inSum_prv = 0;
      for (int v = _begin; v < _end; v++) {
        if (member.get(v) == num) {
        inSum_prv += (int)vertexTable.inDegree(v);
        }
        if (member.get(v) == num) {
        outSum_prv += degree.get(v);
        }
      }
      outSum.atomicAdd(((int)outSum_prv));
      inSum.atomicAdd(((int)inSum_prv));
      Modularity_small_partition.checkCancellation(getOrigin());
    }
  }

  /**
   * Counts stored edge entries whose two ends share a member value. With edges stored in both
   * directions, each intra-community undirected edge is counted once per stored direction, which
   * matches the doubled denominator used by the driver.
   */
  private final class UndFirstTerm extends ThreadPool.ForEachInt {
    private final oracle.pgx.config.RuntimeConfig runtimeConfig;

    private final oracle.pgx.runtime.TaskContext origin;

    LongProperty member;

    UndirectedGmGraph graph;

    GmAtomicDouble first_term = new GmAtomicDouble(0.);

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties vertexTable;

    GmEdgeTableWithProperties edgeTable;

    GmVertexTableWithProperties nVertexTable;

    private UndFirstTerm(
        oracle.pgx.config.RuntimeConfig runtimeConfig,
        oracle.pgx.runtime.TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private oracle.pgx.config.RuntimeConfig getRuntimeConfig() {
      return this.runtimeConfig;
    }

    private oracle.pgx.runtime.TaskContext getOrigin() {
      return this.origin;
    }

    @LoopName("_foreach69")
    public void doSegment(int _begin, int _end) throws InterruptedException {
      double first_term_prv;
      first_term_prv = 0.;
      for (int n = _begin; n < _end; n++) {
        // Same begin(n)..begin(n + 1) edge range as the directed pass.
        long bound = edgeTable.begin(n + 1);
        for (long k = edgeTable.begin(n); k < bound; k++) {
        {
          GmEdgeTableWithProperties nbrTable;
          nbrTable = edgeTable;
          int m = edgeTable.nodeIdx(k);
          nbrTable.getDestinationTable();
          if (member.get(n) == member.get(m)) {
            first_term_prv += (double)1;
          }
        }
        }
      }
      first_term.atomicAdd((double)first_term_prv);
      Modularity_small_partition.checkCancellation(getOrigin());
    }
  }

  /**
   * Follows the same steps, preconditions and exception behaviour as the directed driver. It
   * differs only in casting the graph to UndirectedGmGraph and in the denominator used for invM.
   */
  @Procedure
  public double modularity_small_partitionUndirected0(GmGraphWithProperties graphWithProperties, @Node
      String memberName, long num_comp) throws InterruptedException {
    // The dispatcher sends only UndirectedGmGraph instances here; a direct call with another graph
    // type fails on this cast.
    UndirectedGmGraph graph = (UndirectedGmGraph) graphWithProperties.getGraph();
    GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
    GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
    if (!(graph.isSemiSorted())) {
      throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
    }
    try {
      LongProperty member = (LongProperty) graphWithProperties.getVertexPropertyByName(memberName);
      if (member.size() != graph.numVertices()) {
        throw new IllegalArgumentException(member + " is not a valid " + "node" + " property for " + graph);
      }
      String degreeName = "$GDegree" + "$7";;
      IntegerProperty degree = new IntegerProperty(getDataStructureFactory().allocateIntArray(vertexTable.numVertices()));
      graphWithProperties.addVertexPropertyByName(degreeName, degree);
      addResource(degree);
      UndDegreeInit degreeLoop = new UndDegreeInit(getRuntimeConfig(), getOrigin());
      degreeLoop.graph = graph;
      degreeLoop.graphWithProperties = graphWithProperties;
      degreeLoop.vertexTable = vertexTable;
      degreeLoop.edgeTable = edgeTable;
      degreeLoop.degree = degree;
      degreeLoop.from = 0;
      degreeLoop.to = vertexTable.numVertices();
      Parallel.foreach(degreeLoop);
      double first_term = 0.;
      double second_term = 0.;
      double invM = 0.;
      long num;
      num = 0L;
      // Each undirected edge is stored and counted in both directions, so m is twice numEdges().
      invM = 1.0D / (2 * graph.numEdges());
      second_term = 0.;
      UndDegreeSum sumLoop = new UndDegreeSum(getRuntimeConfig(), getOrigin());
      // With num_comp of zero or less this loop is skipped and second_term stays 0.
      while (num < num_comp) {
        {
          long d_in = 0L;
          int inSum = 0;
          long d_out = 0L;
          int outSum = 0;
          outSum = 0;
          inSum = 0;
          // Zeroed per community because the one sumLoop instance is reused.
          sumLoop.inSum.set(inSum);
          sumLoop.outSum.set(outSum);
          sumLoop.graph = graph;
          sumLoop.graphWithProperties = graphWithProperties;
          sumLoop.vertexTable = vertexTable;
          sumLoop.edgeTable = edgeTable;
          sumLoop.num = num;
          sumLoop.member = member;
          sumLoop.degree = degree;
          sumLoop.from = 0;
          sumLoop.to = vertexTable.numVertices();
          Parallel.foreach(sumLoop);
          inSum = sumLoop.inSum.get();
          outSum = sumLoop.outSum.get();
          d_in = inSum;
          num += 1;
          d_out = outSum;
          // Together with the multiplication after the loop, this gives the sum of d_in*d_out*invM
          // squared.
          second_term += (double)invM * (double)d_in * (double)d_out;
          checkCancellation(getOrigin());
        }
      }
      second_term *= (double)invM;
      first_term = 0.;
      UndFirstTerm firstTermLoop = new UndFirstTerm(getRuntimeConfig(), getOrigin());
      firstTermLoop.first_term.set(first_term);
      firstTermLoop.graph = graph;
      firstTermLoop.graphWithProperties = graphWithProperties;
      firstTermLoop.vertexTable = vertexTable;
      firstTermLoop.edgeTable = edgeTable;
      firstTermLoop.member = member;
      firstTermLoop.from = 0;
      firstTermLoop.to = vertexTable.numVertices();
      Parallel.foreach(firstTermLoop);
      first_term = firstTermLoop.first_term.get();
      first_term *= (double)invM;
      return first_term - second_term;
    } finally {
      cleanup();
    }
  }

  /**
   * Fills the degree property of one vertex table per run, finding it by name because each table
   * owns its own array. The heterogeneous driver runs it once per vertex table.
   */
  private final class HetDegreeInit extends ThreadPool.ForEachInt {
    private final oracle.pgx.config.RuntimeConfig runtimeConfig;

    private final oracle.pgx.runtime.TaskContext origin;

    String degreeName;

    GmGraph graph;

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties iterVertexTable;

    GmSetProperty<String> iterLabels;

    private HetDegreeInit(
        oracle.pgx.config.RuntimeConfig runtimeConfig,
        oracle.pgx.runtime.TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private oracle.pgx.config.RuntimeConfig getRuntimeConfig() {
      return this.runtimeConfig;
    }

    private oracle.pgx.runtime.TaskContext getOrigin() {
      return this.origin;
    }

    @LoopName("_foreach71")
    public void doSegment(int _begin, int _end) throws InterruptedException {
      IntegerProperty iterDegree = (IntegerProperty) iterVertexTable.getPropertyByName(degreeName);
      for (int iter = _begin; iter < _end; iter++) {
        ((IntegerProperty)iterVertexTable.getPropertyByName(degreeName)).set(iter, (int)iterVertexTable.outDegree(iter));
      }
      Modularity_small_partition.checkCancellation(getOrigin());
    }
  }

  /**
   * Per-table form of the community sum. At the start of each segment it looks up member and
   * degree by name on the current table, then sums as the homogeneous forms do.
   */
  private final class HetDegreeSum extends ThreadPool.ForEachInt {
    private final oracle.pgx.config.RuntimeConfig runtimeConfig;

    private final oracle.pgx.runtime.TaskContext origin;

    String degreeName;

    String memberName;

    long num = 0L;

    GmGraph graph;

    GmAtomicInteger outSum = new GmAtomicInteger(0);

    GmAtomicInteger inSum = new GmAtomicInteger(0);

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties vertexTable;

    GmSetProperty<String> labels;

    private HetDegreeSum(
        oracle.pgx.config.RuntimeConfig runtimeConfig,
        oracle.pgx.runtime.TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private oracle.pgx.config.RuntimeConfig getRuntimeConfig() {
      return this.runtimeConfig;
    }

    private oracle.pgx.runtime.TaskContext getOrigin() {
      return this.origin;
    }

    @LoopName("_foreach72")
    public void doSegment(int _begin, int _end) throws InterruptedException {
      // Looked up once per segment, not per vertex. Every vertex table must carry properties under
      // both names, since the loop dereferences them without a check.
      LongProperty member = (LongProperty) vertexTable.getPropertyByName(memberName);
      IntegerProperty degree = (IntegerProperty) vertexTable.getPropertyByName(degreeName);
      int outSum_prv;
      outSum_prv = 0;
      int inSum_prv;
      inSum_prv = 0;
      for (int v = _begin; v < _end; v++) {
        // Vertex indices are local to the current table, matching the per-table member and degree
        // arrays.
        if (member.get(v) == num) {
        inSum_prv += (int)vertexTable.inDegree(v);
        }
        if (member.get(v) == num) {
        outSum_prv += degree.get(v);
        }
      }
      outSum.atomicAdd(((int)outSum_prv));
      inSum.atomicAdd(((int)inSum_prv));
      Modularity_small_partition.checkCancellation(getOrigin());
    }
  }

  /**
   * Counts intra-community edges across every edge table whose source is the current vertex table.
   * The destination's member value is read from the destination table, so edges joining different
   * tables compare correctly.
   */
  private final class HetFirstTerm extends ThreadPool.ForEachInt {
    private final oracle.pgx.config.RuntimeConfig runtimeConfig;

    private final oracle.pgx.runtime.TaskContext origin;

    String memberName;

    GmGraph graph;

    GmAtomicDouble first_term = new GmAtomicDouble(0.);

    GmGraphWithProperties graphWithProperties;

    GmVertexTableWithProperties nVertexTable;

    GmSetProperty<String> nLabels;

    private HetFirstTerm(
        oracle.pgx.config.RuntimeConfig runtimeConfig,
        oracle.pgx.runtime.TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private oracle.pgx.config.RuntimeConfig getRuntimeConfig() {
      return this.runtimeConfig;
    }

    private oracle.pgx.runtime.TaskContext getOrigin() {
      return this.origin;
    }

    @LoopName("_foreach73")
    public void doSegment(int _begin, int _end) throws InterruptedException {
      LongProperty member = (LongProperty) nVertexTable.getPropertyByName(memberName);
      double first_term_prv;
      first_term_prv = 0.;
      for (int n = _begin; n < _end; n++) {
        // Each source vertex visits every outgoing edge table; index n is valid in each of them
        // because they all share this source table.
        for (GmEdgeTableWithProperties edgeTable : nVertexTable.getEdgeTablesWhereSource()) {
        {
          LongArray nbrBegin = edgeTable.getBegin();
          GmVertexTableWithProperties targetVertexTable = edgeTable.getDestinationTable();
          GmSetProperty<String> targetLabels = targetVertexTable.getVertexLabels();
          edgeTable.getDestinationTable();
          // m indexes the destination table, not nVertexTable, so its member value must come from
          // that table's own property.
          LongProperty targetMember = (LongProperty) targetVertexTable.getPropertyByName(memberName);
          // Out-edges of n in this edge table span nbrBegin(n) up to nbrBegin(n + 1) exclusive.
          long bound = nbrBegin.get(n + 1);
          for (long k = nbrBegin.get(n); k < bound; k++) {
          {
            int m = edgeTable.nodeIdx(k);
            if (member.get(n) == targetMember.get(m)) {
              first_term_prv += (double)1;
            }
          }
          }
        }
        }
      }
      first_term.atomicAdd((double)first_term_prv);
      Modularity_small_partition.checkCancellation(getOrigin());
    }
  }

  /**
   * Heterogeneous driver with the same formula, but degree and member arrays are spread across
   * vertex tables and found by name. It throws IllegalArgumentException if the graph is not
   * semi-sorted; that check runs before the try, so cleanup() is not invoked then.
   */
  @Procedure
  public double modularity_small_partitionHeterogeneous0(GmGraphWithProperties graphWithProperties, @Node
      String memberName, long num_comp) throws InterruptedException {
    GmGraph graph = graphWithProperties.getGraph();
    if (!(graph.isSemiSorted())) {
      throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
    }
    try {
      String degreeName = "$GDegree" + "$6";;
      // Each vertex table gets its own degree array, sized to its vertex count, under one shared
      // name so the loops can find it per table.
      for (GmVertexTableWithProperties table : graphWithProperties.getVertexTables()) {
        IntegerProperty partialGDegree = new IntegerProperty(getDataStructureFactory().allocateIntArray(table.numVertices()));
        table.addPropertyByName(degreeName, partialGDegree);
        addResource(partialGDegree);
      }
      double first_term;
      double second_term;
      double invM;
      GmSetProperty<String> iterLabels;
      HetDegreeInit degreeLoop = new HetDegreeInit(getRuntimeConfig(), getOrigin());
      // Tables are processed one after another; each pass is parallel only within its table.
      for (GmVertexTableWithProperties iterVertexTable : graphWithProperties.getVertexTables()) {
        iterLabels = iterVertexTable.getVertexLabels();
        degreeLoop.iterVertexTable = iterVertexTable;
        degreeLoop.iterLabels = iterLabels;
        degreeLoop.from = 0;
        degreeLoop.to = iterVertexTable.numVertices();
        degreeLoop.graph = graph;
        degreeLoop.graphWithProperties = graphWithProperties;
        degreeLoop.degreeName = degreeName;
        Parallel.foreach(degreeLoop);
      }
      first_term = 0.;
      second_term = 0.;
      invM = 0.;
      long num;
      num = 0L;
      // Uses the graph-wide edge count as m, as in the directed variant.
      invM = 1.0D / (graph.numEdges());
      second_term = 0.;
      HetDegreeSum sumLoop = new HetDegreeSum(getRuntimeConfig(), getOrigin());
      // Visits ids 0..num_comp-1 as in the other drivers; with num_comp of zero or less the second
      // term stays 0.
      while (num < num_comp) {
        {
          long d_in = 0L;
          int inSum = 0;
          long d_out = 0L;
          int outSum = 0;
          // Reset once per community, not once per table, so the totals accumulate across all
          // vertex tables of this community.
          outSum = 0;
          inSum = 0;
          GmSetProperty<String> labels;
          for (GmVertexTableWithProperties vertexTable : graphWithProperties.getVertexTables()) {
            labels = vertexTable.getVertexLabels();
            sumLoop.vertexTable = vertexTable;
            sumLoop.labels = labels;
            sumLoop.from = 0;
            sumLoop.to = vertexTable.numVertices();
            // Seeding the atomics with the running total (zero only for the first table) carries
            // the sum from table to table. Setting them to zero here would keep only the last
            // table's contribution.
            sumLoop.inSum.set(inSum);
            sumLoop.outSum.set(outSum);
            sumLoop.graph = graph;
            sumLoop.graphWithProperties = graphWithProperties;
            sumLoop.num = num;
            sumLoop.memberName = memberName;
            sumLoop.degreeName = degreeName;
            Parallel.foreach(sumLoop);
            inSum = sumLoop.inSum.get();
            outSum = sumLoop.outSum.get();
          }
          d_in = inSum;
          num += 1;
          d_out = outSum;
          // Same per-community term as the homogeneous drivers, using sums taken over all tables.
          second_term += (double)invM * (double)d_in * (double)d_out;
          checkCancellation(getOrigin());
        }
      }
      second_term *= (double)invM;
      // Running total for the first term, carried through the per-table passes below.
      first_term = 0.;
      GmSetProperty<String> nLabels;
      HetFirstTerm firstTermLoop = new HetFirstTerm(getRuntimeConfig(), getOrigin());
      for (GmVertexTableWithProperties nVertexTable : graphWithProperties.getVertexTables()) {
        nLabels = nVertexTable.getVertexLabels();
        firstTermLoop.nVertexTable = nVertexTable;
        firstTermLoop.nLabels = nLabels;
        firstTermLoop.from = 0;
        firstTermLoop.to = nVertexTable.numVertices();
        // Seeded with the total so far, so after the last table first_term holds the
        // intra-community edge count of the whole graph.
        firstTermLoop.first_term.set(first_term);
        firstTermLoop.graph = graph;
        firstTermLoop.graphWithProperties = graphWithProperties;
        firstTermLoop.memberName = memberName;
        Parallel.foreach(firstTermLoop);
        first_term = firstTermLoop.first_term.get();
      }
      first_term *= (double)invM;
      // Intra-community fraction minus expected fraction, as in the other variants.
      return first_term - second_term;
    } finally {
      cleanup();
    }
  }

  /**
   * None of the three arguments of any of the four procedure names is an output. An index outside
   * 0..2 or an unknown name throws IllegalArgumentException, and a null name throws
   * NullPointerException.
   */
  @Override
  public boolean isOutArg(String procedureName, int argIndex) {
    if (procedureName == null) {
      throw new NullPointerException("procedureName must not be null");
    }
    switch (procedureName) {
      case "modularity_small_partition":
        switch (argIndex) {
          case 0: return false;
          case 1: return false;
          case 2: return false;
          default: throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
        }
      case "modularity_small_partitionDirected0":
        switch (argIndex) {
          case 0: return false;
          case 1: return false;
          case 2: return false;
          default: throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
        }
      case "modularity_small_partitionUndirected0":
        switch (argIndex) {
          case 0: return false;
          case 1: return false;
          case 2: return false;
          default: throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
        }
      case "modularity_small_partitionHeterogeneous0":
        switch (argIndex) {
          case 0: return false;
          case 1: return false;
          case 2: return false;
          default: throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
        }
      default: throw new IllegalArgumentException("unknown procedure name: " + procedureName);
    }
  }
}
