/*
 * Recommends vertices to follow from one source vertex in two stages. First, personalized PageRank
 * from the source picks a circle of trust: the highest-ranked other vertices. Second, SALSA runs
 * on the bipartite graph of those hubs and their out-neighbour authorities, and the best of each
 * side are appended to the hubs and auths sequences. whom_to_follow dispatches to a directed,
 * undirected or heterogeneous procedure; the heterogeneous one only throws. Three properties
 * registered by name carry state between the stages, in order: rank, the side marker isLeft (0
 * excluded, 1 hub, 2 authority) and degree. Loop classes get their inputs through fields set
 * before Parallel.foreach.
 */
package oracle.pgx.algorithms;

import it.unimi.dsi.fastutil.ints.IntIterator;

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
import oracle.pgx.runtime.annotation.Local;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.annotation.ProxyProcedure;
import oracle.pgx.runtime.collection.VertexIterator;
import oracle.pgx.runtime.collection.sequence.VertexArrayList;
import oracle.pgx.runtime.collection.sequence.VertexSequence;
import oracle.pgx.runtime.collection.set.VertexHashSet;
import oracle.pgx.runtime.collection.set.VertexSet;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.scalar.GmAtomicDouble;
import oracle.pgx.runtime.scalar.GmAtomicInteger;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.sorting.IndexSorter;

/**
 * Who-to-follow (WTF): personalized PageRank picks a circle of trust around the source vertex,
 * then SALSA ranks hubs and authorities on the resulting bipartite graph.
 */
public final class Wtf extends App {
  public Wtf() {
    this(null);
  }

  public Wtf(TaskContext origin) {
    super(origin);
  }

  /**
   * Picks one implementation from the graph's shape. The UndirectedGmGraph test comes first, so an
   * undirected graph never reaches the multitable test. Only a graph that is not undirected and
   * reports isMultitable goes to the heterogeneous procedure, which always throws
   * UnsupportedOperationException. All arguments pass through unchanged, and results come back
   * only through what is appended to hubs and auths.
   */
  @ProxyProcedure
  public void whom_to_follow(GmGraphWithProperties graphWithProperties,
      /** source vertex */ @Node int v,
      /** source vertex */ @Node GmVertexTableWithProperties v_vertexTableProperties,
      /** length of result list */ int top_k,
      /** size of circle of trust */ int circle_of_trust,
      /** max iterations of personalized PageRank */ int max_iter,
      /** tolerance of personalized PageRank */ double tol,
      /** damping factor of personalized PageRank */ double damping_factor,
      /** max iterations of Salsa */ int salsa_max_iter,
      /** tolerance of Salsa */ double salsa_tol,
      VertexSequence hubs/* output */,
      VertexSequence auths/* output */)
      throws InterruptedException {
    if (graphWithProperties.getGraph() instanceof UndirectedGmGraph) {
      whom_to_followUndirected0(graphWithProperties, v, v_vertexTableProperties, top_k, circle_of_trust, max_iter, tol, damping_factor, salsa_max_iter, salsa_tol, hubs, auths);
    } else {
      if (graphWithProperties.getGraph().isMultitable()) {
        whom_to_followHeterogeneous0(graphWithProperties, v, v_vertexTableProperties, top_k, circle_of_trust, max_iter, tol, damping_factor, salsa_max_iter, salsa_tol, hubs, auths);
      } else {
        whom_to_followDirected0(graphWithProperties, v, v_vertexTableProperties, top_k, circle_of_trust, max_iter, tol, damping_factor, salsa_max_iter, salsa_tol, hubs, auths);
      }
    }
  }

  /**
   * Parallel loop that writes 0 into isLeft for every index in [from, to). The caller sets the
   * range to cover all vertices, so every vertex starts as excluded before the circle of trust
   * marks its hubs with 1.
   */
  private final
  class ResetIsLeftDirected extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    /**
     * origin is the TaskContext passed to checkCancellation at the end of every segment.
     */
    private final TaskContext origin;

    private ResetIsLeftDirected(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    IntegerProperty isLeft;
    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties isLeftVertexTable;

    @LoopName(value = "_foreach67")
    public void doSegment(int isLeftFrom, int isLeftTo)
        throws InterruptedException {
      int is_left$t$1;

      for (is_left$t$1 = isLeftFrom; is_left$t$1 < isLeftTo; ++is_left$t$1) {
        isLeft.set(is_left$t$1, 0);
      }

      // Polls for cancellation once per segment, after that segment's writes are done.
      checkCancellation(getOrigin());
    }
  }

  /**
   * Runs once per vertex of the pruned circle set, treating each as a hub. It counts the hub's
   * out-edges to candidate authorities as the hub's SALSA degree. It claims each still-unclaimed
   * candidate as an authority (isLeft 2) and sets that authority's degree to its number of
   * in-edges from hubs. numHubs and numAuths end as the number of hubs processed and the number of
   * authorities claimed.
   */
  private final
  class ComputeDegreesDirected extends ThreadPool.ForEachIntElement {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;

    private ComputeDegreesDirected(VertexSet elems, RuntimeConfig runtimeConfig, TaskContext origin) {
      super(elems);
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }


    IntegerProperty isLeft;
    /**
     * The caller resets both counters before the loop, and each element adds its local counts with
     * one atomicAdd, so the totals are exact across threads.
     */
    GmAtomicInteger numHubs = new GmAtomicInteger(0);
    GmAtomicInteger numAuths = new GmAtomicInteger(0);
    VertexSet circleSet = new VertexHashSet();
    int v;
    GmVertexTableWithProperties v_vertexTable;
    DoubleProperty degree;
    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;

    /**
     * t is a hub from the circle set. All hubs already hold isLeft 1, and during this loop the
     * only change is 0 becoming 2, so the test isLeft != 1 gives the same answer on every thread
     * and the hub's count is final.
     */
    public void processElement(int t) throws InterruptedException {
      int ht;
      int num_hubs$prv$1 = 0;
      num_hubs$prv$1 = 0;
      int num_auths$prv$1 = 0;
      num_auths$prv$1 = 0;

      GmVertexTableWithProperties g$vertexTable$17 = vertexTable;

      int authCount$t$1 = 0;
      // Each call handles exactly one hub, so numHubs grows by one per element of the circle set.
      ++num_hubs$prv$1;

      authCount$t$1 = 0;

      // Out-edges of t occupy edge positions begin(t) up to begin(t + 1) - 1, and nodeIdx gives
      // each edge's destination.
      long u$begin$1 = edgeTable.begin(t + 1);

      for (long u$ix$1 = edgeTable.begin(t); u$ix$1 < u$begin$1; ++u$ix$1) {
        GmEdgeTableWithProperties g$edgeTable$13 = edgeTable;

        int u$t$1 = edgeTable.nodeIdx(u$ix$1);

        GmVertexTableWithProperties g$vertexTable$39 = edgeTable.getDestinationTable();

        // A candidate authority is any out-neighbour that is neither a hub nor the source v.
        // Parallel edges to one neighbour are each counted, and the authority's degree counts them
        // the same way, so both ends of the SALSA weight agree.
        if (isLeft.get(u$t$1) != 1 && u$t$1 != v) {
          ++authCount$t$1;
          boolean claimed$t$1 = false;
          // The lock on the shared isLeft object makes the 0 test and the write to 2 a single
          // step, so each authority is claimed, counted in numAuths and given a degree exactly
          // once. A neighbour that already holds 2 was claimed by another hub; it is skipped here
          // but still counted in this hub's authCount.
          synchronized (isLeft) {
            // first visit marks the neighbour as an authority
            if (isLeft.get(u$t$1) == 0) {
              isLeft.set(u$t$1, 2);
              claimed$t$1 = true;
            }
          }
          if (claimed$t$1) {
            int cnt$t$1 = 0;

            cnt$t$1 = 0;

            // In-edges of u occupy reverse positions rBegin(u) up to rBegin(u + 1) - 1, and
            // rNodeIdx gives each in-edge's source.
            long u$ix$1_1 = edgeTable.rBegin(u$t$1 + 1);

            for (long u$ix$1_2 = edgeTable.rBegin(u$t$1);
                 u$ix$1_2 < u$ix$1_1; ++u$ix$1_2) {
              long e$1 = edgeTable.eRev2Idx(u$ix$1_2);

              GmEdgeTableWithProperties g$edgeTable$13_1 = edgeTable;

              int w$t$6 = edgeTable.rNodeIdx(u$ix$1_2);

              GmVertexTableWithProperties g$vertexTable$39_1 = edgeTable.getSourceTable();

              // The authority's degree is its number of in-edges from hubs; the u != v part always
              // holds here because u was checked against v above. Example: if hubs a and b each
              // have an edge to u and non-hub c has one too, degree(u) becomes 2.
              if (isLeft.get(w$t$6) == 1 && (u$t$1 != v)) {
                ++cnt$t$1;
              }
            }

            ++num_auths$prv$1;
            degree.set(u$t$1, cnt$t$1);
          }
        }
      }

      ht = authCount$t$1;

      // Every neighbour counted in authCount ends as an authority, either claimed here or already
      // holding 2. This degree therefore equals the hub's number of edges into the authority side,
      // which is what SALSA divides by.
      degree.set(t, ht);
      numHubs.atomicAdd(num_hubs$prv$1);

      numAuths.atomicAdd(num_auths$prv$1);
      checkCancellation(getOrigin());
    }
  }

  /**
   * Runs the whole pipeline on a directed graph. It allocates rank, isLeft and degree, fills rank
   * with personalized PageRank from v, marks and prunes the circle of trust, computes SALSA
   * degrees, runs SALSA and appends the top hubs and authorities. The semi-sorted check throws
   * IllegalArgumentException before the try block, so cleanup() is skipped in that case.
   */
  @Procedure
  public void whom_to_followDirected0(GmGraphWithProperties graphWithProperties,
      /** source vertex */ @Node int v,
      /** source vertex */ @Node GmVertexTableWithProperties v_vertexTableProperties,
      /** length of result list */ int top_k,
      /** size of circle of trust */ int circle_of_trust,
      /** max iterations of personalized PageRank */ int max_iter,
      /** tolerance of personalized PageRank */ double tol,
      /** damping factor of personalized PageRank */ double damping_factor,
      /** max iterations of Salsa */ int salsa_max_iter,
      /** tolerance of Salsa */ double salsa_tol,
      VertexSequence hubs/* output */,
      VertexSequence auths/* output */)
      throws InterruptedException {
    GmGraph graph = graphWithProperties.getGraph();
    GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
    GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();

    if (!graph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
    }

    try {

      GmVertexTableWithProperties v_vertexTable = v_vertexTableProperties;

      int circle;
      int topK;
      circle = 0;
      topK = 0;

      ////////////////////////////////////////////////
      // find nodes in circle of trust
      ////////////////////////////////////////////////
      String rank$G$1Name = "$_G_rank$1";

      // rank is registered under a fixed name so the later procedures can look it up with
      // getVertexPropertyByName. The PageRank stage fills it, and SALSA later overwrites it for
      // hubs and authorities only.
      DoubleProperty rank = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(vertexTable.numVertices()));

      graphWithProperties.addVertexPropertyByName(rank$G$1Name, rank);

      addResource(rank);
      VertexSet circleSet = new VertexHashSet();
      VertexSequence copyCircleSet = new VertexArrayList();
      String is$leftName = "$_G_is_left$1";

      // Side marker per vertex: 0 excluded, 1 hub (member of the circle of trust), 2 authority.
      IntegerProperty isLeft = new IntegerProperty(getDataStructureFactory().allocateIntArray(vertexTable.numVertices()));

      graphWithProperties.addVertexPropertyByName(is$leftName, isLeft);

      addResource(isLeft);

      int k;
      int vix0$t$1v;
      String deg$G$2Name = "$_G_deg$2";

      // SALSA weight per vertex: a hub's number of edges to authorities, or an authority's number
      // of in-edges from hubs. Only vertices that become hubs or authorities are given a value.
      DoubleProperty degree = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(vertexTable.numVertices()));

      graphWithProperties.addVertexPropertyByName(deg$G$2Name, degree);

      addResource(degree);

      int num$hubs$1;
      int num$auths$2;
      num$auths$2 = 0;
      num$hubs$1 = 0;

      k = 0;

      // Caps the circle size: with 10 vertices, circle_of_trust 50 gives circle 9, which is every
      // vertex but v. A request equal to the vertex count is kept, but v is always skipped, so at
      // most numVertices - 1 are picked. Zero or a negative value leaves the circle empty.
      circle =
          (circle_of_trust > vertexTable.numVertices() ? (vertexTable.numVertices() - 1) : circle_of_trust);
      // first compute personalized PageRank
      personalized_pagerankDirected0(graphWithProperties, v, v_vertexTable, tol, damping_factor, max_iter, rank$G$1Name);
      // sort nodes
      vix0$t$1v = 0;

      // isLeft must be all zero before marking, because the marking loop and later tests treat 0
      // as excluded.
      ResetIsLeftDirected t$res$1 = new ResetIsLeftDirected(getRuntimeConfig(), getOrigin());
      t$res$1.graph = graph;
      t$res$1.graphWithProperties = graphWithProperties;
      t$res$1.vertexTable = vertexTable;
      t$res$1.edgeTable = edgeTable;
      t$res$1.isLeft = isLeft;

      t$res$1.from = 0;
      t$res$1.to = vertexTable.numVertices();
      Parallel.foreach(t$res$1);


      // Builds the vertex ids in descending order of personalized PageRank. The offset vix0$t$1v
      // is 0, so each entry is used directly as a vertex id. The finally block closes this array
      // even if the loop throws.
      IntArray vix0$1 = IndexSorter.createIntIndex(rank, IndexSorter.Ordering.DESCENDING, true, getArrayFactory());

      try {
        final long vix0$t$1_length = vix0$1.length();
        for (int vix0$t$1_index = 0; vix0$t$1_index < vix0$t$1_length; ++vix0$t$1_index) {
          int vix1$t$3 = vix0$1.get(vix0$t$1_index) + vix0$t$1v;
          // Takes the first circle vertices in rank order and skips v itself; once k reaches
          // circle the loop keeps walking but takes nothing. Example: circle 2 and order v, a, b,
          // c gives hubs a and b.
          if (!(k < circle && vix1$t$3 != v)) {
            continue;
          }

          k++;

          // copyCircleSet keeps rank order, highest first, for the pruning pass; circleSet is the
          // set the parallel degree loop iterates over.
          copyCircleSet.pushBack(vix1$t$3);

          circleSet.add(vix1$t$3);

          isLeft.set(vix1$t$3, 1);
        }

      } finally {
        vix0$1.close();
      }

      // drop hubs from the circle that have no outgoing edge to a candidate authority
      VertexIterator iterator = copyCircleSet.reverseIterator();
      // Walks the circle from lowest to highest PageRank. A demoted hub gets isLeft 0, so every
      // hub checked after it counts the demoted hub as a candidate authority. Example: a ranks
      // above b, the only edge is a→b, and b has no qualifying out-edge. b is dropped first; a
      // then counts b and stays.
      for (; ((IntIterator) iterator).hasNext(); ) {
        int ht = ((IntIterator) iterator).nextInt();

        int authCount$t$1 = 0;

        int cnt$t$1 = 0;

        cnt$t$1 = 0;

        long t$begin$1 = edgeTable.begin((ht) + 1);

        for (long t$ix$1 = edgeTable.begin(ht); t$ix$1 < t$begin$1; ++t$ix$1) {
          GmEdgeTableWithProperties g$edgeTable$13 = edgeTable;

          int t$t$1 = edgeTable.nodeIdx(t$ix$1);

          GmVertexTableWithProperties g$vertexTable$39 = edgeTable.getDestinationTable();

          // Same candidate test as the degree loop: not a hub and not the source.
          if (isLeft.get(t$t$1) != 1 && t$t$1 != v) {
            ++cnt$t$1;
          }
        }

        authCount$t$1 = cnt$t$1;

        // A hub with no candidate authority would get SALSA degree 0 and have no authority to walk
        // to, so it leaves both isLeft and circleSet. copyCircleSet still lists it but is not read
        // again.
        if (authCount$t$1 == 0) {
          isLeft.set(ht, 0);

          circleSet.remove(ht);
        }
      }

      ////////////////////////////////////////////////
      // compute SALSA
      ////////////////////////////////////////////////
      ComputeDegreesDirected t$res$2 = new ComputeDegreesDirected(circleSet, getRuntimeConfig(), getOrigin());
      // The pruned circleSet is both the iteration set given to the constructor and a field. Both
      // counters start from the zeroed locals.
      t$res$2.circleSet = circleSet;
      t$res$2.numAuths.set(num$auths$2);
      t$res$2.numHubs.set(num$hubs$1);
      t$res$2.v = v;
      t$res$2.v_vertexTable = v_vertexTable;
      t$res$2.graph = graph;
      t$res$2.graphWithProperties = graphWithProperties;
      t$res$2.vertexTable = vertexTable;
      t$res$2.edgeTable = edgeTable;
      t$res$2.degree = degree;
      t$res$2.isLeft = isLeft;

      Parallel.foreach(t$res$2);
      // After the loop, num$auths$2 counts distinct authorities and num$hubs$1 equals the size of
      // the pruned circle. Both become the denominators of SALSA's uniform start.
      num$auths$2 = t$res$2.numAuths.get();
      num$hubs$1 = t$res$2.numHubs.get();


      // topK is capped by the circle size, not by the pruned hub count; get_top_nodes copes with
      // fewer hubs than topK. Example: top_k 20 and circle 9 give topK 9.
      topK = (top_k > circle ? circle : top_k);
      // SALSA reads isLeft and degree by name and overwrites rank for hubs and authorities.
      // Excluded vertices keep their PageRank values, which get_top_nodes skips.
      salsaDirected0(graphWithProperties, salsa_tol, salsa_max_iter, num$hubs$1, num$auths$2, is$leftName, deg$G$2Name, rank$G$1Name);
      // filter out top_k elements from hubs and auths

      get_top_nodesDirected0(graphWithProperties, topK, num$hubs$1, num$auths$2, rank$G$1Name, is$leftName, hubs, auths);
    } finally {

      // Runs whether the pipeline finishes or throws inside the try block.
      cleanup();
    }
  }

  /**
   * Undirected counterpart of the isLeft reset: zeroes every entry in [from, to) so marking starts
   * with every vertex excluded.
   */
  private final
  class ResetIsLeftUndirected extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;

    private ResetIsLeftUndirected(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    IntegerProperty isLeft;
    UndirectedGmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties isLeftVertexTable;

    @LoopName(value = "_foreach74")
    public void doSegment(int isLeftFrom, int isLeftTo)
        throws InterruptedException {
      int is_left$t$1;

      for (is_left$t$1 = isLeftFrom; is_left$t$1 < isLeftTo; ++is_left$t$1) {
        isLeft.set(is_left$t$1, 0);
      }

      // One cancellation poll per segment, after its writes.
      checkCancellation(getOrigin());
    }
  }

  /**
   * Same hub and authority bookkeeping as ComputeDegreesDirected, applied to the undirected
   * graph's edge table. Each circle vertex adds one hub, and each of its unclaimed candidate
   * neighbours is claimed once and given its hub in-degree.
   */
  private final
  class ComputeDegreesUndirected extends ThreadPool.ForEachIntElement {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;

    private ComputeDegreesUndirected(VertexSet elems, RuntimeConfig runtimeConfig, TaskContext origin) {
      super(elems);
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }


    IntegerProperty isLeft;
    GmAtomicInteger numHubs = new GmAtomicInteger(0);
    GmAtomicInteger numAuths = new GmAtomicInteger(0);
    VertexSet circleSet = new VertexHashSet();
    int v;
    GmVertexTableWithProperties v_vertexTable;
    DoubleProperty degree;
    UndirectedGmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;

    /**
     * The hub values of isLeft were all set before this loop and only 0 becomes 2 during it, so
     * the hub test reads the same on every thread.
     */
    public void processElement(int t) throws InterruptedException {
      int ht;
      int num_hubs$prv$1 = 0;
      num_hubs$prv$1 = 0;
      int num_auths$prv$1 = 0;
      num_auths$prv$1 = 0;

      GmVertexTableWithProperties g$vertexTable$17 = vertexTable;

      int authCount$t$1 = 0;
      ++num_hubs$prv$1;

      authCount$t$1 = 0;

      long u$begin$1 = edgeTable.begin(t + 1);

      for (long u$ix$1 = edgeTable.begin(t); u$ix$1 < u$begin$1; ++u$ix$1) {
        GmEdgeTableWithProperties g$edgeTable$13 = edgeTable;

        int u$t$1 = edgeTable.nodeIdx(u$ix$1);

        GmVertexTableWithProperties g$vertexTable$39 = edgeTable.getDestinationTable();

        // A neighbour qualifies unless it is a hub or the source. Repeated edges each count, which
        // matches how the authority's own degree is counted below.
        if (isLeft.get(u$t$1) != 1 && u$t$1 != v) {
          ++authCount$t$1;
          boolean claimed$t$1 = false;
          // Locking on isLeft turns the check and the claim into one step, so two hubs sharing a
          // neighbour never both count it in numAuths or both write its degree.
          synchronized (isLeft) {
            // first visit marks the neighbour as an authority
            if (isLeft.get(u$t$1) == 0) {
              isLeft.set(u$t$1, 2);
              claimed$t$1 = true;
            }
          }
          if (claimed$t$1) {
            int cnt$t$1 = 0;

            cnt$t$1 = 0;

            long u$ix$1_1 = edgeTable.rBegin(u$t$1 + 1);

            for (long u$ix$1_2 = edgeTable.rBegin(u$t$1);
                 u$ix$1_2 < u$ix$1_1; ++u$ix$1_2) {
              long e$1 = edgeTable.eRev2Idx(u$ix$1_2);

              GmEdgeTableWithProperties g$edgeTable$13_1 = edgeTable;

              int w$t$6 = edgeTable.rNodeIdx(u$ix$1_2);

              GmVertexTableWithProperties g$vertexTable$39_1 = edgeTable.getSourceTable();

              // Counts only in-edges from hubs; with hubs a and b pointing at u, degree(u) is 2
              // whatever other in-edges u has.
              if (isLeft.get(w$t$6) == 1 && (u$t$1 != v)) {
                ++cnt$t$1;
              }
            }

            ++num_auths$prv$1;
            degree.set(u$t$1, cnt$t$1);
          }
        }
      }

      ht = authCount$t$1;

      // This count equals the hub's edges into the authority side, because every counted neighbour
      // ends with isLeft 2.
      degree.set(t, ht);
      numHubs.atomicAdd(num_hubs$prv$1);

      numAuths.atomicAdd(num_auths$prv$1);
      checkCancellation(getOrigin());
    }
  }

  /**
   * Undirected version of the pipeline. Same stages, property roles and clamping as the directed
   * one; the graph is cast to UndirectedGmGraph, and helper procedures run on it. A graph that is
   * not semi-sorted is rejected before the try block, so cleanup() does not run then.
   */
  @Procedure
  public void whom_to_followUndirected0(GmGraphWithProperties graphWithProperties,
      /** source vertex */ @Node int v,
      /** source vertex */ @Node GmVertexTableWithProperties v_vertexTableProperties,
      /** length of result list */ int top_k,
      /** size of circle of trust */ int circle_of_trust,
      /** max iterations of personalized PageRank */ int max_iter,
      /** tolerance of personalized PageRank */ double tol,
      /** damping factor of personalized PageRank */ double damping_factor,
      /** max iterations of Salsa */ int salsa_max_iter,
      /** tolerance of Salsa */ double salsa_tol,
      VertexSequence hubs/* output */,
      VertexSequence authorities/* output */)
      throws InterruptedException {
    UndirectedGmGraph graph = (UndirectedGmGraph) graphWithProperties.getGraph();
    GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
    GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();

    if (!graph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
    }

    try {

      GmVertexTableWithProperties v_vertexTable = v_vertexTableProperties;

      int circle;
      int topK;
      circle = 0;
      topK = 0;

      ////////////////////////////////////////////////
      // find nodes in circle of trust
      ////////////////////////////////////////////////
      String rank$G$0Name = "$_G_rank$0";

      // Registered under its own name so personalized_pagerankUndirected0 and salsaUndirected0 can
      // find the same array by name.
      DoubleProperty rank = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(vertexTable.numVertices()));

      graphWithProperties.addVertexPropertyByName(rank$G$0Name, rank);

      addResource(rank);
      VertexSet circleSet = new VertexHashSet();
      VertexSequence copyCircleSet = new VertexArrayList();
      String is$leftName = "$_G_is_left$0";

      // Holds 0 for excluded vertices, 1 for hubs and 2 for authorities.
      IntegerProperty isLeft = new IntegerProperty(getDataStructureFactory().allocateIntArray(vertexTable.numVertices()));

      graphWithProperties.addVertexPropertyByName(is$leftName, isLeft);

      addResource(isLeft);

      int k;
      int vix0$t$1v;
      String deg$G$1Name = "$_G_deg$1";

      DoubleProperty degree = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(vertexTable.numVertices()));

      graphWithProperties.addVertexPropertyByName(deg$G$1Name, degree);

      addResource(degree);

      int num$hubs$1;
      int num$auths$2;
      num$auths$2 = 0;
      num$hubs$1 = 0;

      k = 0;

      // Same cap as the directed path: a request above the vertex count becomes numVertices - 1.
      // Example: 6 vertices and a request of 8 give circle 5.
      circle =
          (circle_of_trust > vertexTable.numVertices() ? (vertexTable.numVertices() - 1) : circle_of_trust);
      // first compute personalized PageRank
      personalized_pagerankUndirected0(graphWithProperties, v, v_vertexTable, tol, damping_factor, max_iter, rank$G$0Name);
      // sort nodes
      vix0$t$1v = 0;

      // Zeroes isLeft so only the marking below introduces hubs.
      ResetIsLeftUndirected t$res$1 = new ResetIsLeftUndirected(getRuntimeConfig(), getOrigin());
      t$res$1.graph = graph;
      t$res$1.graphWithProperties = graphWithProperties;
      t$res$1.vertexTable = vertexTable;
      t$res$1.edgeTable = edgeTable;
      t$res$1.isLeft = isLeft;

      t$res$1.from = 0;
      t$res$1.to = vertexTable.numVertices();
      Parallel.foreach(t$res$1);


      // Vertex ids sorted by descending PageRank; closed in the finally block below.
      IntArray vix0$1 = IndexSorter.createIntIndex(rank, IndexSorter.Ordering.DESCENDING, true, getArrayFactory());

      try {
        final long vix0$t$1_length = vix0$1.length();
        for (int vix0$t$1_index = 0; vix0$t$1_index < vix0$t$1_length; ++vix0$t$1_index) {
          int vix1$t$3 = vix0$1.get(vix0$t$1_index) + vix0$t$1v;
          // v is never taken, so it stays excluded and can never become an authority either.
          // Example: circle 3 over order a, v, b, c, d picks a, b and c.
          if (!(k < circle && vix1$t$3 != v)) {
            continue;
          }

          k++;

          copyCircleSet.pushBack(vix1$t$3);

          circleSet.add(vix1$t$3);

          isLeft.set(vix1$t$3, 1);
        }

      } finally {
        vix0$1.close();
      }

      // drop hubs from the circle that have no outgoing edge to a candidate authority
      VertexIterator iterator = copyCircleSet.reverseIterator();
      // Lowest-ranked hubs are checked first; once demoted, a hub counts as a candidate authority
      // for the higher-ranked hubs checked after it.
      for (; ((IntIterator) iterator).hasNext(); ) {
        int ht = ((IntIterator) iterator).nextInt();

        int authCount$t$1 = 0;

        int cnt$t$1 = 0;

        cnt$t$1 = 0;

        long t$begin$1 = edgeTable.begin((ht) + 1);

        for (long t$ix$1 = edgeTable.begin(ht); t$ix$1 < t$begin$1; ++t$ix$1) {
          GmEdgeTableWithProperties g$edgeTable$13 = edgeTable;

          int t$t$1 = edgeTable.nodeIdx(t$ix$1);

          GmVertexTableWithProperties g$vertexTable$39 = edgeTable.getDestinationTable();

          if (isLeft.get(t$t$1) != 1 && t$t$1 != v) {
            ++cnt$t$1;
          }
        }

        authCount$t$1 = cnt$t$1;

        // Removing the hub here keeps it out of numHubs and out of SALSA's hub side; it may still
        // be claimed as an authority in the next loop.
        if (authCount$t$1 == 0) {
          isLeft.set(ht, 0);

          circleSet.remove(ht);
        }
      }

      ////////////////////////////////////////////////
      // compute SALSA
      ////////////////////////////////////////////////
      ComputeDegreesUndirected t$res$2 = new ComputeDegreesUndirected(circleSet, getRuntimeConfig(), getOrigin());
      // Hands the pruned set and the shared properties to the parallel degree loop; the counters
      // start at zero.
      t$res$2.circleSet = circleSet;
      t$res$2.numAuths.set(num$auths$2);
      t$res$2.numHubs.set(num$hubs$1);
      t$res$2.v = v;
      t$res$2.v_vertexTable = v_vertexTable;
      t$res$2.graph = graph;
      t$res$2.graphWithProperties = graphWithProperties;
      t$res$2.vertexTable = vertexTable;
      t$res$2.edgeTable = edgeTable;
      t$res$2.degree = degree;
      t$res$2.isLeft = isLeft;

      Parallel.foreach(t$res$2);
      // Read after Parallel.foreach returns, so they hold the totals from every element.
      num$auths$2 = t$res$2.numAuths.get();
      num$hubs$1 = t$res$2.numHubs.get();


      // Example: top_k 3 with circle 9 gives topK 3; top_k 12 with circle 9 gives 9.
      topK = (top_k > circle ? circle : top_k);
      // After this call, rank holds SALSA scores for hubs and authorities and PageRank scores for
      // everyone else.
      salsaUndirected0(graphWithProperties, salsa_tol, salsa_max_iter, num$hubs$1, num$auths$2, is$leftName, deg$G$1Name, rank$G$0Name);
      // filter out top_k elements from hubs and auths

      get_top_nodesUndirected0(graphWithProperties, topK, num$hubs$1, num$auths$2, rank$G$0Name, is$leftName, hubs, authorities);
    } finally {

      // cleanup() runs on both normal completion and exceptions thrown in the try block.
      cleanup();
    }
  }

  /**
   * Checks that the graph is semi-sorted, then always throws UnsupportedOperationException. The
   * throw sits inside try, so cleanup() runs; a failed semi-sorted check throws
   * IllegalArgumentException first and skips cleanup().
   */
  @Procedure
  public void whom_to_followHeterogeneous0(GmGraphWithProperties graphWithProperties,
      /** source vertex */ @Node int v,
      /** source vertex */ @Node GmVertexTableWithProperties v_vertexTable,
      /** length of result list */ int top_k,
      /** size of circle of trust */ int circle_of_trust,
      /** max iterations of personalized PageRank */ int max_iter,
      /** tolerance of personalized PageRank */ double tol,
      /** damping factor of personalized PageRank */ double damping_factor,
      /** max iterations of Salsa */ int salsa_max_iter,
      /** tolerance of Salsa */ double salsa_tol,
      VertexSequence hubs/* output */,
      VertexSequence auths/* output */)
      throws InterruptedException {
    GmGraph graph = graphWithProperties.getGraph();

    if (!graph.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
    }

    try {
      throw new UnsupportedOperationException("the following features are not supported for heterogeneous graphs: collections containing graph types, ordered iteration");
    } finally {

      cleanup();
    }
  }

  /**
   * Writes 1 / out-degree for every vertex in [from, to). For zero out-degree the double division
   * gives positive infinity instead of throwing. The PageRank step reads inverseDegree only for
   * vertices that are the source of an in-edge, and a vertex without out-edges is the source of
   * none.
   */
  private final
  class InverseDegreeDirected extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;

    private InverseDegreeDirected(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    DoubleProperty inverseDegree;
    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties iterVertexTable;

    @LoopName(value = "_foreach81")
    public void doSegment(int iterFrom, int iterTo)
        throws InterruptedException {
      int iter$t$1;

      for (iter$t$1 = iterFrom; iter$t$1 < iterTo; ++iter$t$1) {
        // The numerator 1. keeps the division in double arithmetic even though outDegree is cast
        // to int.
        inverseDegree.set(iter$t$1, 1. / (int) vertexTable.outDegree(iter$t$1));
      }

      checkCancellation(getOrigin());
    }
  }

  /**
   * Zeroes rank for every vertex in [from, to), so after the caller puts 1 on the source, all
   * initial mass is on v.
   */
  private final
  class ResetRankDirected extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;

    private ResetRankDirected(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    DoubleProperty rank;
    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties rankVertexTable;

    @LoopName(value = "_foreach82")
    public void doSegment(int rankFrom, int rankTo)
        throws InterruptedException {
      int t$t$1;

      for (t$t$1 = rankFrom; t$t$1 < rankTo; ++t$t$1) {
        rank.set(t$t$1, 0);
      }

      checkCancellation(getOrigin());
    }
  }

  /**
   * Sums rank over vertices without out-edges and copies rank into rankNext for every vertex. Such
   * vertices have nowhere to pass their score, so the caller spreads this sum evenly over all
   * vertices in the next step.
   */
  private final
  class DanglingSumDirected extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;

    private DanglingSumDirected(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    GmAtomicDouble sumN = new GmAtomicDouble(0);
    DoubleProperty rank;
    DoubleProperty rankNext;
    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties mergedVertexTable;

    @LoopName(value = "_foreach83")
    public void doSegment(int mergedFrom, int mergedTo)
        throws InterruptedException {
      double sum_n$prv$1 = 0.;
      sum_n$prv$1 = 0.;
      int vix0$t$1;

      for (vix0$t$1 = mergedFrom; vix0$t$1 < mergedTo; ++vix0$t$1) {
        int t$t$2 = vix0$t$1;
        {

          if (((int) vertexTable.outDegree(vix0$t$1)) == 0)
          {
            sum_n$prv$1 += rank.get(t$t$2);
          }

          rankNext.set(t$t$2, rank.get(t$t$2));
        }
      }

      // One atomic add per segment rather than per vertex; the caller resets sumN before each
      // pass.
      sumN.atomicAdd(sum_n$prv$1);

      checkCancellation(getOrigin());
    }
  }

  /**
   * One personalized PageRank update for each vertex t: (1 - d if t is v, else 0), plus d times
   * the sum over in-neighbours w of rank(w) / outdeg(w), plus the dangling share. The loop only
   * reads rank and only writes rankNext, so parallel segments never see each other's new values.
   * diff collects the total absolute change.
   */
  private final
  class PagerankStepDirected extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;

    private PagerankStepDirected(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    /**
     * Reset by the caller before each pass; afterwards it holds the sum of |new - old| over all
     * vertices.
     */
    GmAtomicDouble diff = new GmAtomicDouble(0);
    /**
     * Share of dangling mass added to every vertex: d / N times the dangling sum, set by the
     * caller for each pass.
     */
    double danglingFactor = 0;
    int v;
    GmVertexTableWithProperties v_vertexTable;
    double dampingFactor;
    DoubleProperty rank;
    DoubleProperty rankNext;
    DoubleProperty inverseDegree;
    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties tVertexTable;

    @LoopName(value = "_foreach84")
    public void doSegment(int tFrom, int tTo)
        throws InterruptedException {
      double diff$prv$1 = 0.;

      double p2$t$1;
      diff$prv$1 = 0.;

      int vix0$t$1;

      for (vix0$t$1 = tFrom; vix0$t$1 < tTo; ++vix0$t$1) {
        int t$t$7 = vix0$t$1;

        double p1$t$1 = 0.;
        p2$t$1 = 0.;

        double wSum$t$1 = 0.;
        double val$t$1 = 0.;
        wSum$t$1 = 0.;

        long w$ix$1 = edgeTable.rBegin(t$t$7 + 1);

        for (long w$ix$1_1 = edgeTable.rBegin(t$t$7);
             w$ix$1_1 < w$ix$1; ++w$ix$1_1) {
          long e$3 = edgeTable.eRev2Idx(w$ix$1_1);

          GmEdgeTableWithProperties g$edgeTable$13_4 = edgeTable;

          int w$t$14 = edgeTable.rNodeIdx(w$ix$1_1);

          GmVertexTableWithProperties g$vertexTable$39_4 = edgeTable.getSourceTable();

          // Each in-neighbour w passes its rank divided by its out-degree; w with rank 0.4 and 2
          // out-edges adds 0.2.
          wSum$t$1 += ((rank.get(w$t$14) * inverseDegree.get(w$t$14)));
        }

        // teleport only back to the source vertex
        p1$t$1 = ((t$t$7 == v ? 1 - dampingFactor : 0));

        p2$t$1 = ((dampingFactor * wSum$t$1));

        // Example with d = 0.85 on the first pass, where only v holds rank 1 and v has edges to a
        // and b. a and b each get 0.85 * 0.5 = 0.425, v gets 0.15 and the rest 0. diff is 0.85 +
        // 0.425 + 0.425 = 1.7.
        val$t$1 = p1$t$1 + p2$t$1 + danglingFactor;
        rankNext.set(t$t$7, val$t$1);
        double diff$prv$1$0 = Math.abs(val$t$1 - rank.get(t$t$7));

        diff$prv$1 += diff$prv$1$0;
      }

      diff.atomicAdd(diff$prv$1);

      checkCancellation(getOrigin());
    }
  }

  /**
   * Copies rankNext into rank for every vertex, so this pass's result becomes the next pass's
   * input. It must run after the step loop, which still reads the old rank.
   */
  private final
  class CopyRankDirected extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;

    private CopyRankDirected(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    DoubleProperty rank;
    DoubleProperty rankNext;
    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties tVertexTable;

    @LoopName(value = "_foreach86")
    public void doSegment(int tFrom, int tTo)
        throws InterruptedException {
      int t$t$8;

      for (t$t$8 = tFrom; t$t$8 < tTo; ++t$t$8) {
        rank.set(t$t$8, (rankNext.get(t$t$8)));
      }

      checkCancellation(getOrigin());
    }
  }

  /**
   * personalized pagerank
   **/
  @Local
  private void personalized_pagerankDirected0(GmGraphWithProperties graphWithProperties,
      /** source vertex */ @Node int v,
      /** source vertex */ @Node GmVertexTableWithProperties v_vertexTableProperties,
      /** absolute difference */ double tol,
      /** damping factor */ double damping_factor,
      /** max iterations */ int max_iter,
      /** rank property */ @Node String rank$OutName)
      throws InterruptedException {
    // rank is the caller's array, found by the name it registered, so the PageRank result lands
    // directly where the circle selection reads it.
    GmGraph graph = graphWithProperties.getGraph();
    GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
    GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();

    GmVertexTableWithProperties v_vertexTable = v_vertexTableProperties;
    DoubleProperty rank = (DoubleProperty) graphWithProperties.getVertexPropertyByName(rank$OutName);

    String inv$deg$GName = "$GInverseDegree$1";

    // Temporary per-vertex 1 / out-degree, computed once before iterating because out-degrees do
    // not change between passes.
    DoubleProperty inverseDegree = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(vertexTable.numVertices()));

    graphWithProperties.addVertexPropertyByName(inv$deg$GName, inverseDegree);

    addResource(inverseDegree);

    InverseDegreeDirected t$res$1 = new InverseDegreeDirected(getRuntimeConfig(), getOrigin());
    t$res$1.graph = graph;
    t$res$1.graphWithProperties = graphWithProperties;
    t$res$1.vertexTable = vertexTable;
    t$res$1.edgeTable = edgeTable;
    t$res$1.inverseDegree = inverseDegree;

    t$res$1.from = 0;
    t$res$1.to = vertexTable.numVertices();
    Parallel.foreach(t$res$1);

    double diff;
    double danglingFactor;
    double dangling$sum;
    double N;
    int cnt$1;
    N = 0;
    diff = 0;
    cnt$1 = 0;

    cnt$1 = 0;

    diff = 0;

    ResetRankDirected t$res$2 = new ResetRankDirected(getRuntimeConfig(), getOrigin());
    t$res$2.graph = graph;
    t$res$2.graphWithProperties = graphWithProperties;
    t$res$2.vertexTable = vertexTable;
    t$res$2.edgeTable = edgeTable;
    t$res$2.rank = rank;

    t$res$2.from = 0;
    t$res$2.to = vertexTable.numVertices();
    Parallel.foreach(t$res$2);

    // N is a double, so d / N in the dangling share is a floating-point division.
    N = vertexTable.numVertices();

    // All mass starts on the source: rank(v) = 1 and every other vertex 0, so the scores sum to 1.
    rank.set(v, 1.);

    String rank$next$G$1Name = "$_G_rank_next1$4";
    DoubleProperty rankNext = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(vertexTable.numVertices()));

    graphWithProperties.addVertexPropertyByName(rank$next$G$1Name, rankNext);

    addResource(rankNext);
    // The three loop objects are built once and reused on every pass; their fields, including the
    // atomic accumulators, are set again before each run.
    DanglingSumDirected t$res$3 = new DanglingSumDirected(getRuntimeConfig(), getOrigin());
    PagerankStepDirected t$res$4 = new PagerankStepDirected(getRuntimeConfig(), getOrigin());
    CopyRankDirected t$res$5 = new CopyRankDirected(getRuntimeConfig(), getOrigin());
    // Runs at least one pass, even when max_iter is 0 or less. It stops once diff is at most tol
    // or cnt$1 reaches max_iter; with max_iter 3 and tol 0 it stops after three passes unless diff
    // is exactly 0.
    do {
      danglingFactor = 0;
      dangling$sum = 0;
      ++cnt$1;

      dangling$sum = 0;

      diff = 0;

      // Clears the sum from the previous pass; without this the dangling mass would keep growing
      // from pass to pass.
      t$res$3.sumN.set(dangling$sum);
      t$res$3.rank = rank;
      t$res$3.graph = graph;
      t$res$3.graphWithProperties = graphWithProperties;
      t$res$3.vertexTable = vertexTable;
      t$res$3.edgeTable = edgeTable;
      t$res$3.rankNext = rankNext;

      t$res$3.from = 0;
      t$res$3.to = vertexTable.numVertices();
      Parallel.foreach(t$res$3);
      dangling$sum = t$res$3.sumN.get();


      // Example: d = 0.85, N = 4 and a dangling sum of 0.2 add 0.0425 to every vertex on this
      // pass.
      danglingFactor = ((damping_factor / N * dangling$sum));

      // Clears last pass's change so the test below measures this pass only.
      t$res$4.diff.set(diff);
      t$res$4.graph = graph;
      t$res$4.graphWithProperties = graphWithProperties;
      t$res$4.vertexTable = vertexTable;
      t$res$4.edgeTable = edgeTable;
      t$res$4.inverseDegree = inverseDegree;
      t$res$4.rank = rank;
      t$res$4.rankNext = rankNext;
      t$res$4.dampingFactor = damping_factor;
      t$res$4.danglingFactor = danglingFactor;
      t$res$4.v = v;
      t$res$4.v_vertexTable = v_vertexTable;

      t$res$4.from = 0;
      t$res$4.to = vertexTable.numVertices();
      Parallel.foreach(t$res$4);
      // Read before the copy, so diff compares this pass's result with the previous rank.
      diff = t$res$4.diff.get();


      t$res$5.graph = graph;
      t$res$5.graphWithProperties = graphWithProperties;
      t$res$5.vertexTable = vertexTable;
      t$res$5.edgeTable = edgeTable;
      t$res$5.rank = rank;
      t$res$5.rankNext = rankNext;

      t$res$5.from = 0;
      t$res$5.to = vertexTable.numVertices();
      Parallel.foreach(t$res$5);


      // One cancellation poll per completed pass.
      checkCancellation(getOrigin());
    } while ((diff > tol && cnt$1 < max_iter));
  }

  /**
   * Undirected form of the 1 / out-degree table. A vertex with no edges gets positive infinity,
   * which the step never reads because such a vertex is no in-neighbour of anything.
   */
  private final
  class InverseDegreeUndirected extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;

    private InverseDegreeUndirected(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    DoubleProperty inverseDegree;
    UndirectedGmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties iterVertexTable;

    @LoopName(value = "_foreach87")
    public void doSegment(int iterFrom, int iterTo)
        throws InterruptedException {
      int iter$t$1;

      for (iter$t$1 = iterFrom; iter$t$1 < iterTo; ++iter$t$1) {
        inverseDegree.set(iter$t$1, 1. / (int) vertexTable.outDegree(iter$t$1));
      }

      checkCancellation(getOrigin());
    }
  }

  /**
   * Clears rank in [from, to) before the source gets its starting mass of 1.
   */
  private final
  class ResetRankUndirected extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;

    private ResetRankUndirected(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    DoubleProperty rank;
    UndirectedGmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties rankVertexTable;

    @LoopName(value = "_foreach88")
    public void doSegment(int rankFrom, int rankTo)
        throws InterruptedException {
      int t$t$1;

      for (t$t$1 = rankFrom; t$t$1 < rankTo; ++t$t$1) {
        rank.set(t$t$1, 0);
      }

      checkCancellation(getOrigin());
    }
  }

  /**
   * Adds up the rank held by vertices with out-degree 0 and copies rank into rankNext; the caller
   * turns the total into a uniform share for every vertex.
   */
  private final
  class DanglingSumUndirected extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;

    private DanglingSumUndirected(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    GmAtomicDouble sumN = new GmAtomicDouble(0);
    DoubleProperty rank;
    DoubleProperty rankNext;
    UndirectedGmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties mergedVertexTable;

    @LoopName(value = "_foreach89")
    public void doSegment(int mergedFrom, int mergedTo)
        throws InterruptedException {
      double sum_n$prv$1 = 0.;
      sum_n$prv$1 = 0.;
      int vix0$t$1;

      for (vix0$t$1 = mergedFrom; vix0$t$1 < mergedTo; ++vix0$t$1) {
        int t$t$2 = vix0$t$1;
        {

          if (((int) vertexTable.outDegree(vix0$t$1)) == 0)
          {
            sum_n$prv$1 += rank.get(t$t$2);
          }

          rankNext.set(t$t$2, rank.get(t$t$2));
        }
      }

      // One atomic add per segment; the caller clears sumN before each pass.
      sumN.atomicAdd(sum_n$prv$1);

      checkCancellation(getOrigin());
    }
  }

  /**
   * Undirected PageRank step with the same formula as the directed one: teleport mass 1 - d only
   * at v, d times the weighted in-neighbour sum, plus the dangling share. Writes go to rankNext
   * only, and the total change collects in diff.
   */
  private final
  class PagerankStepUndirected extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;

    private PagerankStepUndirected(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    GmAtomicDouble diff = new GmAtomicDouble(0);
    double danglingFactor = 0;
    int v;
    GmVertexTableWithProperties v_vertexTable;
    double dampingFactor;
    DoubleProperty rank;
    DoubleProperty rankNext;
    DoubleProperty inverseDegree;
    UndirectedGmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties tVertexTable;

    @LoopName(value = "_foreach90")
    public void doSegment(int tFrom, int tTo)
        throws InterruptedException {
      double diff$prv$1 = 0.;

      double p2$t$1;
      diff$prv$1 = 0.;

      int vix0$t$1;

      for (vix0$t$1 = tFrom; vix0$t$1 < tTo; ++vix0$t$1) {
        int t$t$7 = vix0$t$1;

        double p1$t$1 = 0.;
        p2$t$1 = 0.;

        double wSum$t$1 = 0.;
        double val$t$1 = 0.;
        wSum$t$1 = 0.;

        long w$ix$1 = edgeTable.rBegin(t$t$7 + 1);

        for (long w$ix$1_1 = edgeTable.rBegin(t$t$7);
             w$ix$1_1 < w$ix$1; ++w$ix$1_1) {
          long e$3 = edgeTable.eRev2Idx(w$ix$1_1);

          GmEdgeTableWithProperties g$edgeTable$13_4 = edgeTable;

          int w$t$14 = edgeTable.rNodeIdx(w$ix$1_1);

          GmVertexTableWithProperties g$vertexTable$39_4 = edgeTable.getSourceTable();

          // An in-neighbour with rank 0.3 and 3 out-edges adds 0.1 before damping.
          wSum$t$1 += ((rank.get(w$t$14) * inverseDegree.get(w$t$14)));
        }

        // teleport only back to the source vertex
        p1$t$1 = ((t$t$7 == v ? 1 - dampingFactor : 0));

        p2$t$1 = ((dampingFactor * wSum$t$1));

        // Example: d = 0.5, a vertex other than v with weighted in-sum 0.2 and dangling share 0.05
        // gets 0 + 0.1 + 0.05 = 0.15.
        val$t$1 = p1$t$1 + p2$t$1 + danglingFactor;
        rankNext.set(t$t$7, val$t$1);
        double diff$prv$1$0 = Math.abs(val$t$1 - rank.get(t$t$7));

        diff$prv$1 += diff$prv$1$0;
      }

      diff.atomicAdd(diff$prv$1);

      checkCancellation(getOrigin());
    }
  }

  /**
   * Moves this pass's values into rank once the step loop has finished reading it.
   */
  private final
  class CopyRankUndirected extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;

    private CopyRankUndirected(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    DoubleProperty rank;
    DoubleProperty rankNext;
    UndirectedGmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties tVertexTable;

    @LoopName(value = "_foreach92")
    public void doSegment(int tFrom, int tTo)
        throws InterruptedException {
      int t$t$8;

      for (t$t$8 = tFrom; t$t$8 < tTo; ++t$t$8) {
        rank.set(t$t$8, (rankNext.get(t$t$8)));
      }

      checkCancellation(getOrigin());
    }
  }

  /**
   * personalized pagerank
   **/
  @Local
  private void personalized_pagerankUndirected0(GmGraphWithProperties graphWithProperties,
      /** source vertex */ @Node int v,
      /** source vertex */ @Node GmVertexTableWithProperties v_vertexTableProperties,
      /** absolute difference */ double tol,
      /** damping factor */ double damping_factor,
      /** max iterations */ int max_iter,
      /** rank property */ @Node String rank$OutName)
      throws InterruptedException {
    // The cast assumes the dispatcher routed an undirected graph here; the rank array comes from
    // the caller by name.
    UndirectedGmGraph graph = (UndirectedGmGraph) graphWithProperties.getGraph();
    GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
    GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();

    GmVertexTableWithProperties v_vertexTable = v_vertexTableProperties;
    DoubleProperty rank = (DoubleProperty) graphWithProperties.getVertexPropertyByName(rank$OutName);

    String inv$deg$GName = "$GInverseDegree$0";

    DoubleProperty inverseDegree = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(vertexTable.numVertices()));

    graphWithProperties.addVertexPropertyByName(inv$deg$GName, inverseDegree);

    addResource(inverseDegree);

    InverseDegreeUndirected t$res$1 = new InverseDegreeUndirected(getRuntimeConfig(), getOrigin());
    t$res$1.graph = graph;
    t$res$1.graphWithProperties = graphWithProperties;
    t$res$1.vertexTable = vertexTable;
    t$res$1.edgeTable = edgeTable;
    t$res$1.inverseDegree = inverseDegree;

    t$res$1.from = 0;
    t$res$1.to = vertexTable.numVertices();
    Parallel.foreach(t$res$1);

    double diff;
    double danglingFactor;
    double dangling$sum;
    double N;
    int cnt$1;
    N = 0;
    diff = 0;
    cnt$1 = 0;

    cnt$1 = 0;

    diff = 0;

    ResetRankUndirected t$res$2 = new ResetRankUndirected(getRuntimeConfig(), getOrigin());
    t$res$2.graph = graph;
    t$res$2.graphWithProperties = graphWithProperties;
    t$res$2.vertexTable = vertexTable;
    t$res$2.edgeTable = edgeTable;
    t$res$2.rank = rank;

    t$res$2.from = 0;
    t$res$2.to = vertexTable.numVertices();
    Parallel.foreach(t$res$2);

    // The vertex count as a double, the divisor of the dangling share.
    N = vertexTable.numVertices();

    // Puts all starting mass on the source vertex.
    rank.set(v, 1.);

    String rank$next$G$1Name = "$_G_rank_next1$3";
    DoubleProperty rankNext = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(vertexTable.numVertices()));

    graphWithProperties.addVertexPropertyByName(rank$next$G$1Name, rankNext);

    addResource(rankNext);
    DanglingSumUndirected t$res$3 = new DanglingSumUndirected(getRuntimeConfig(), getOrigin());
    PagerankStepUndirected t$res$4 = new PagerankStepUndirected(getRuntimeConfig(), getOrigin());
    CopyRankUndirected t$res$5 = new CopyRankUndirected(getRuntimeConfig(), getOrigin());
    // At least one pass; ends when the summed change is at most tol or cnt$1 reaches max_iter.
    do {
      danglingFactor = 0;
      dangling$sum = 0;
      ++cnt$1;

      dangling$sum = 0;

      diff = 0;

      t$res$3.sumN.set(dangling$sum);
      t$res$3.rank = rank;
      t$res$3.graph = graph;
      t$res$3.graphWithProperties = graphWithProperties;
      t$res$3.vertexTable = vertexTable;
      t$res$3.edgeTable = edgeTable;
      t$res$3.rankNext = rankNext;

      t$res$3.from = 0;
      t$res$3.to = vertexTable.numVertices();
      Parallel.foreach(t$res$3);
      dangling$sum = t$res$3.sumN.get();


      // Spreads the dangling total evenly: d / N per unit of dangling rank, added to every vertex.
      danglingFactor = ((damping_factor / N * dangling$sum));

      t$res$4.diff.set(diff);
      t$res$4.graph = graph;
      t$res$4.graphWithProperties = graphWithProperties;
      t$res$4.vertexTable = vertexTable;
      t$res$4.edgeTable = edgeTable;
      t$res$4.inverseDegree = inverseDegree;
      t$res$4.rank = rank;
      t$res$4.rankNext = rankNext;
      t$res$4.dampingFactor = damping_factor;
      t$res$4.danglingFactor = danglingFactor;
      t$res$4.v = v;
      t$res$4.v_vertexTable = v_vertexTable;

      t$res$4.from = 0;
      t$res$4.to = vertexTable.numVertices();
      Parallel.foreach(t$res$4);
      diff = t$res$4.diff.get();


      t$res$5.graph = graph;
      t$res$5.graphWithProperties = graphWithProperties;
      t$res$5.vertexTable = vertexTable;
      t$res$5.edgeTable = edgeTable;
      t$res$5.rank = rank;
      t$res$5.rankNext = rankNext;

      t$res$5.from = 0;
      t$res$5.to = vertexTable.numVertices();
      Parallel.foreach(t$res$5);


      checkCancellation(getOrigin());
    } while ((diff > tol && cnt$1 < max_iter));
  }

  /**
   * Always throws UnsupportedOperationException after reading the graph; nothing is computed.
   */
  @Local
  private void personalized_pagerankHeterogeneous0(GmGraphWithProperties graphWithProperties,
      /** source vertex */ @Node int v,
      /** source vertex */ @Node GmVertexTableWithProperties v_vertexTable,
      /** absolute difference */ double tol,
      /** damping factor */ double damping_factor,
      /** max iterations */ int max_iter,
      /** rank property */ @Node String rank$OutName)
      throws InterruptedException {
    graphWithProperties.getGraph();
    throw new UnsupportedOperationException("the following features are not supported for heterogeneous graphs: local procedures");
  }

  /**
   * Gives SALSA a uniform start on each side: each hub gets 1 / numHubs, each authority 1 /
   * numAuths, and excluded vertices keep their old rank. Example: 4 hubs and 5 authorities start
   * at 0.25 and 0.2, so each side sums to 1. Every vertex with isLeft 1 or 2 was counted, so a
   * nonzero isLeft never meets a zero count.
   */
  private final
  class InitRankDirected extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;

    private InitRankDirected(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    IntegerProperty isLeft;
    DoubleProperty rank;
    int numHubs;
    int numAuths;
    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties n9VertexTable;

    @LoopName(value = "_foreach93")
    public void doSegment(int n9From, int n9To)
        throws InterruptedException {
      int t$t$1;

      for (t$t$1 = n9From; t$t$1 < n9To; ++t$t$1) {
        if (isLeft.get(t$t$1) != 0) {
          if (isLeft.get(t$t$1) == 1) {
            rank.set(t$t$1, ((1. / numHubs)));
          } else {
            rank.set(t$t$1, (1. / numAuths));
          }
        }
      }

      checkCancellation(getOrigin());
    }
  }

  /**
   * One SALSA pass. A hub t collects rank(w) / (deg(u) * deg(w)) for each authority out-neighbour
   * u and each hub in-neighbour w of u. An authority collects the mirror sum through its hub
   * in-neighbours and their authority out-neighbours. The degrees count exactly these edges, so
   * each side keeps its total: a hub hands out rank(w) / deg(w) per authority edge, and each
   * authority splits that among its deg(u) hubs.
   */
  private final
  class SalsaStepDirected extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;

    private SalsaStepDirected(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    GmAtomicDouble diff = new GmAtomicDouble(0);
    DoubleProperty rank;
    DoubleProperty rankNext;
    IntegerProperty isLeft;
    DoubleProperty degree;
    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties mergedVertexTable;

    @LoopName(value = "_foreach94")
    public void doSegment(int mergedFrom, int mergedTo)
        throws InterruptedException {
      double diff$prv$1 = 0.;
      diff$prv$1 = 0.;

      int vix0$t$1;

      for (vix0$t$1 = mergedFrom; vix0$t$1 < mergedTo; ++vix0$t$1) {
        int t$t$2 = vix0$t$1;

        // Copies the current value first, so excluded vertices (isLeft 0) keep their value through
        // the copy pass.
        rankNext.set(t$t$2, (rank.get(t$t$2)));

        if (isLeft.get(t$t$2) != 0) {
          double val$t$1 = 0.;
          val$t$1 = 0.;

          if (isLeft.get(t$t$2) == 1) {
            // hub: walk out to authorities and back in to hubs
            long u$ix$1 = edgeTable.begin(t$t$2 + 1);

            for (long u$ix$1_1 = edgeTable.begin(t$t$2);
                 u$ix$1_1 < u$ix$1; ++u$ix$1_1) {
              GmEdgeTableWithProperties g$edgeTable$13 = edgeTable;

              int u$t$1 = edgeTable.nodeIdx(u$ix$1_1);

              GmVertexTableWithProperties g$vertexTable$39 = edgeTable.getDestinationTable();

              // Only edges into authorities count. Edges from a hub to another hub, to v or to an
              // excluded vertex are ignored, matching how the hub's degree was counted.
              if (isLeft.get(u$t$1) == 2) {
                double wSum$t$2 = 0.;
                wSum$t$2 = 0.;

                long w$ix$2 = edgeTable.rBegin(u$t$1 + 1);

                for (long w$ix$2_1 = edgeTable.rBegin(u$t$1);
                     w$ix$2_1 < w$ix$2; ++w$ix$2_1) {
                  long e$4 = edgeTable.eRev2Idx(w$ix$2_1);

                  GmEdgeTableWithProperties g$edgeTable$13_1 = edgeTable;

                  int w$t$4 = edgeTable.rNodeIdx(w$ix$2_1);

                  GmVertexTableWithProperties g$vertexTable$39_1 = edgeTable.getSourceTable();

                  if (isLeft.get(w$t$4) == 1) {
                    // Example: hub w with rank 0.5 and degree 2 and authority u with degree 5. w
                    // contributes 0.5 / 10 = 0.05 to every hub that also points at u, w itself
                    // included.
                    wSum$t$2 +=
                        ((rank.get(w$t$4) / (degree.get(u$t$1) * degree.get(w$t$4))));
                  }
                }

                val$t$1 += wSum$t$2;
              }
            }
          } else {
            // authority: walk in from hubs and back out to authorities
            long u$ix$2 = edgeTable.rBegin(t$t$2 + 1);

            for (long u$ix$2_1 = edgeTable.rBegin(t$t$2);
                 u$ix$2_1 < u$ix$2; ++u$ix$2_1) {
              long e$5 = edgeTable.eRev2Idx(u$ix$2_1);

              GmEdgeTableWithProperties g$edgeTable$13_2 = edgeTable;

              int u$t$2 = edgeTable.rNodeIdx(u$ix$2_1);

              GmVertexTableWithProperties g$vertexTable$39_2 = edgeTable.getSourceTable();

              // Mirror of the hub case: only in-edges from hubs lead back, and only those hubs'
              // authority destinations count.
              if (isLeft.get(u$t$2) == 1) {
                double wSum$t$3 = 0.;
                wSum$t$3 = 0.;

                long w$ix$3 = edgeTable.begin(u$t$2 + 1);

                for (long w$ix$3_1 = edgeTable.begin(u$t$2);
                     w$ix$3_1 < w$ix$3; ++w$ix$3_1) {
                  GmEdgeTableWithProperties g$edgeTable$13_3 = edgeTable;

                  int w$t$5 = edgeTable.nodeIdx(w$ix$3_1);

                  GmVertexTableWithProperties g$vertexTable$39_3 = edgeTable.getDestinationTable();

                  if (isLeft.get(w$t$5) == 2) {
                    wSum$t$3 +=
                        ((rank.get(w$t$5) / (degree.get(u$t$2) * degree.get(w$t$5))));
                  }
                }

                val$t$1 += wSum$t$3;
              }
            }
          }

          rankNext.set(t$t$2, val$t$1);
          // Only hubs and authorities add to diff; excluded vertices never change.
          double diff$prv$1$0 = Math.abs(val$t$1 - rank.get(t$t$2));

          diff$prv$1 += diff$prv$1$0;
        }
      }

      diff.atomicAdd(diff$prv$1);

      checkCancellation(getOrigin());
    }
  }

  /**
   * Copies rankNext into rank for every vertex once the step loop is done, so the next pass reads
   * this pass's scores.
   */
  private final
  class CopySalsaRankDirected extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;

    private CopySalsaRankDirected(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    DoubleProperty rank;
    DoubleProperty rankNext;
    GmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties n10VertexTable;

    @LoopName(value = "_foreach99")
    public void doSegment(int n10From, int n10To)
        throws InterruptedException {
      int t$t$1;

      for (t$t$1 = n10From; t$t$1 < n10To; ++t$t$1) {
        rank.set(t$t$1, (rankNext.get(t$t$1)));
      }

      checkCancellation(getOrigin());
    }
  }

  /**
   * compute salsa
   **/
  @Local
  private void salsaDirected0(GmGraphWithProperties graphWithProperties,
      /** absolute difference */ double tol,
      /** number of iterations */ int max_iter,
      /** number of hubs */ int num_hubs,
      /** number of authorities */ int num_auths,
      /** node type: hub (= 1), authority (=2) or excluded (=0) */ @Node String is$leftName,
      /** weighted indegree (for hubs) or outdegree (for authorities) */ @Node String deg$OutName,
      /** rank */ @Node String rank$OutName)
      throws InterruptedException {
    GmGraph graph = graphWithProperties.getGraph();
    GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
    GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();

    // Finds isLeft, degree and rank by the names the caller registered, so SALSA works on the
    // arrays the earlier stages filled.
    IntegerProperty isLeft = (IntegerProperty) graphWithProperties.getVertexPropertyByName(is$leftName);
    DoubleProperty degree = (DoubleProperty) graphWithProperties.getVertexPropertyByName(deg$OutName);
    DoubleProperty rank = (DoubleProperty) graphWithProperties.getVertexPropertyByName(rank$OutName);

    double diff;
    int cnt$1;
    cnt$1 = 0;
    diff = 0;

    cnt$1 = 0;

    diff = 0;

    // Seeds the uniform start, overwriting the PageRank values of hubs and authorities only.
    InitRankDirected t$res$1 = new InitRankDirected(getRuntimeConfig(), getOrigin());
    t$res$1.graph = graph;
    t$res$1.graphWithProperties = graphWithProperties;
    t$res$1.vertexTable = vertexTable;
    t$res$1.edgeTable = edgeTable;
    t$res$1.numHubs = num_hubs;
    t$res$1.numAuths = num_auths;
    t$res$1.rank = rank;
    t$res$1.isLeft = isLeft;

    t$res$1.from = 0;
    t$res$1.to = vertexTable.numVertices();
    Parallel.foreach(t$res$1);

    String rank$next$G$2Name = "$_G_rank_next2$1";
    // A separate buffer under its own name, distinct from the one used by the PageRank stage.
    DoubleProperty rankNext = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(vertexTable.numVertices()));

    graphWithProperties.addVertexPropertyByName(rank$next$G$2Name, rankNext);

    addResource(rankNext);
    SalsaStepDirected t$res$2 = new SalsaStepDirected(getRuntimeConfig(), getOrigin());
    CopySalsaRankDirected t$res$3 = new CopySalsaRankDirected(getRuntimeConfig(), getOrigin());
    // Runs at least one pass; stops when the total change across hubs and authorities is at most
    // tol or cnt$1 reaches max_iter.
    do {
      ++cnt$1;

      diff = 0;

      // Clears the accumulator so diff measures this pass alone.
      t$res$2.diff.set(diff);
      t$res$2.rank = rank;
      t$res$2.rankNext = rankNext;
      t$res$2.graph = graph;
      t$res$2.graphWithProperties = graphWithProperties;
      t$res$2.vertexTable = vertexTable;
      t$res$2.edgeTable = edgeTable;
      t$res$2.degree = degree;
      t$res$2.isLeft = isLeft;

      t$res$2.from = 0;
      t$res$2.to = vertexTable.numVertices();
      Parallel.foreach(t$res$2);
      // Read before the copy, so it compares the new scores with the previous ones.
      diff = t$res$2.diff.get();


      t$res$3.graph = graph;
      t$res$3.graphWithProperties = graphWithProperties;
      t$res$3.vertexTable = vertexTable;
      t$res$3.edgeTable = edgeTable;
      t$res$3.rank = rank;
      t$res$3.rankNext = rankNext;

      t$res$3.from = 0;
      t$res$3.to = vertexTable.numVertices();
      Parallel.foreach(t$res$3);


      checkCancellation(getOrigin());
    } while ((diff > tol && cnt$1 < max_iter));
  }

  /**
   * Undirected uniform start: 1 / numHubs per hub and 1 / numAuths per authority. Example: 2 hubs
   * and 8 authorities start at 0.5 and 0.125.
   */
  private final
  class InitRankUndirected extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;

    private InitRankUndirected(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    IntegerProperty isLeft;
    DoubleProperty rank;
    int numHubs;
    int numAuths;
    UndirectedGmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties n9VertexTable;

    @LoopName(value = "_foreach100")
    public void doSegment(int n9From, int n9To)
        throws InterruptedException {
      int t$t$1;

      for (t$t$1 = n9From; t$t$1 < n9To; ++t$t$1) {
        if (isLeft.get(t$t$1) != 0) {
          if (isLeft.get(t$t$1) == 1) {
            rank.set(t$t$1, ((1. / numHubs)));
          } else {
            rank.set(t$t$1, (1. / numAuths));
          }
        }
      }

      checkCancellation(getOrigin());
    }
  }

  /**
   * Undirected SALSA pass with the same two-step walk and degree weights as SalsaStepDirected;
   * each side's total score stays at its starting sum of 1.
   */
  private final
  class SalsaStepUndirected extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;

    private SalsaStepUndirected(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    GmAtomicDouble diff = new GmAtomicDouble(0);
    DoubleProperty rank;
    DoubleProperty rankNext;
    IntegerProperty isLeft;
    DoubleProperty degree;
    UndirectedGmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties mergedVertexTable;

    @LoopName(value = "_foreach101")
    public void doSegment(int mergedFrom, int mergedTo)
        throws InterruptedException {
      double diff$prv$1 = 0.;
      diff$prv$1 = 0.;

      int vix0$t$1;

      for (vix0$t$1 = mergedFrom; vix0$t$1 < mergedTo; ++vix0$t$1) {
        int t$t$2 = vix0$t$1;

        // Excluded vertices keep their value because this copy is all that is written for them.
        rankNext.set(t$t$2, (rank.get(t$t$2)));

        if (isLeft.get(t$t$2) != 0) {
          double val$t$1 = 0.;
          val$t$1 = 0.;

          if (isLeft.get(t$t$2) == 1) {
            // hub: walk out to authorities and back in to hubs
            long u$ix$1 = edgeTable.begin(t$t$2 + 1);

            for (long u$ix$1_1 = edgeTable.begin(t$t$2);
                 u$ix$1_1 < u$ix$1; ++u$ix$1_1) {
              GmEdgeTableWithProperties g$edgeTable$13 = edgeTable;

              int u$t$1 = edgeTable.nodeIdx(u$ix$1_1);

              GmVertexTableWithProperties g$vertexTable$39 = edgeTable.getDestinationTable();

              // Only authority neighbours continue the walk, as the hub's degree counted only
              // those.
              if (isLeft.get(u$t$1) == 2) {
                double wSum$t$2 = 0.;
                wSum$t$2 = 0.;

                long w$ix$2 = edgeTable.rBegin(u$t$1 + 1);

                for (long w$ix$2_1 = edgeTable.rBegin(u$t$1);
                     w$ix$2_1 < w$ix$2; ++w$ix$2_1) {
                  long e$4 = edgeTable.eRev2Idx(w$ix$2_1);

                  GmEdgeTableWithProperties g$edgeTable$13_1 = edgeTable;

                  int w$t$4 = edgeTable.rNodeIdx(w$ix$2_1);

                  GmVertexTableWithProperties g$vertexTable$39_1 = edgeTable.getSourceTable();

                  if (isLeft.get(w$t$4) == 1) {
                    // Example: rank 0.2, deg(u) 4 and deg(w) 1 add 0.05.
                    wSum$t$2 +=
                        ((rank.get(w$t$4) / (degree.get(u$t$1) * degree.get(w$t$4))));
                  }
                }

                val$t$1 += wSum$t$2;
              }
            }
          } else {
            // authority: walk in from hubs and back out to authorities
            long u$ix$2 = edgeTable.rBegin(t$t$2 + 1);

            for (long u$ix$2_1 = edgeTable.rBegin(t$t$2);
                 u$ix$2_1 < u$ix$2; ++u$ix$2_1) {
              long e$5 = edgeTable.eRev2Idx(u$ix$2_1);

              GmEdgeTableWithProperties g$edgeTable$13_2 = edgeTable;

              int u$t$2 = edgeTable.rNodeIdx(u$ix$2_1);

              GmVertexTableWithProperties g$vertexTable$39_2 = edgeTable.getSourceTable();

              // Only hub in-neighbours lead back, and only their authority out-neighbours
              // contribute.
              if (isLeft.get(u$t$2) == 1) {
                double wSum$t$3 = 0.;
                wSum$t$3 = 0.;

                long w$ix$3 = edgeTable.begin(u$t$2 + 1);

                for (long w$ix$3_1 = edgeTable.begin(u$t$2);
                     w$ix$3_1 < w$ix$3; ++w$ix$3_1) {
                  GmEdgeTableWithProperties g$edgeTable$13_3 = edgeTable;

                  int w$t$5 = edgeTable.nodeIdx(w$ix$3_1);

                  GmVertexTableWithProperties g$vertexTable$39_3 = edgeTable.getDestinationTable();

                  if (isLeft.get(w$t$5) == 2) {
                    wSum$t$3 +=
                        ((rank.get(w$t$5) / (degree.get(u$t$2) * degree.get(w$t$5))));
                  }
                }

                val$t$1 += wSum$t$3;
              }
            }
          }

          rankNext.set(t$t$2, val$t$1);
          // Change is summed only over hubs and authorities.
          double diff$prv$1$0 = Math.abs(val$t$1 - rank.get(t$t$2));

          diff$prv$1 += diff$prv$1$0;
        }
      }

      diff.atomicAdd(diff$prv$1);

      checkCancellation(getOrigin());
    }
  }

  /**
   * Makes this pass's scores the input of the next pass once the step loop has finished.
   */
  private final
  class CopySalsaRankUndirected extends ThreadPool.ForEachInt {
    private final RuntimeConfig runtimeConfig;
    private final TaskContext origin;

    private CopySalsaRankUndirected(RuntimeConfig runtimeConfig, TaskContext origin) {
      this.runtimeConfig = runtimeConfig;
      this.origin = origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    private TaskContext getOrigin() {
      return origin;
    }

    DoubleProperty rank;
    DoubleProperty rankNext;
    UndirectedGmGraph graph;
    GmGraphWithProperties graphWithProperties;
    GmVertexTableWithProperties vertexTable;
    GmEdgeTableWithProperties edgeTable;
    GmVertexTableWithProperties n10VertexTable;

    @LoopName(value = "_foreach106")
    public void doSegment(int n10From, int n10To)
        throws InterruptedException {
      int t$t$1;

      for (t$t$1 = n10From; t$t$1 < n10To; ++t$t$1) {
        rank.set(t$t$1, (rankNext.get(t$t$1)));
      }

      checkCancellation(getOrigin());
    }
  }

  /**
   * compute salsa
   **/
  @Local
  private void salsaUndirected0(GmGraphWithProperties graphWithProperties,
      /** absolute difference */ double tol,
      /** number of iterations */ int max_iter,
      /** number of hubs */ int num_hubs,
      /** number of authorities */ int num_auths,
      /** node type: hub (= 1), authority (=2) or excluded (=0) */ @Node String is$leftName,
      /** weighted indegree (for hubs) or outdegree (for authorities) */ @Node String deg$OutName,
      /** rank */ @Node String rank$OutName)
      throws InterruptedException {
    UndirectedGmGraph graph = (UndirectedGmGraph) graphWithProperties.getGraph();
    GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
    GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();

    // The arrays filled by the earlier stages, fetched by name.
    IntegerProperty isLeft = (IntegerProperty) graphWithProperties.getVertexPropertyByName(is$leftName);
    DoubleProperty degree = (DoubleProperty) graphWithProperties.getVertexPropertyByName(deg$OutName);
    DoubleProperty rank = (DoubleProperty) graphWithProperties.getVertexPropertyByName(rank$OutName);

    double diff;
    int cnt$1;
    cnt$1 = 0;
    diff = 0;

    cnt$1 = 0;

    diff = 0;

    // Overwrites rank for hubs and authorities only; the rest keep their PageRank values.
    InitRankUndirected t$res$1 = new InitRankUndirected(getRuntimeConfig(), getOrigin());
    t$res$1.graph = graph;
    t$res$1.graphWithProperties = graphWithProperties;
    t$res$1.vertexTable = vertexTable;
    t$res$1.edgeTable = edgeTable;
    t$res$1.numHubs = num_hubs;
    t$res$1.numAuths = num_auths;
    t$res$1.rank = rank;
    t$res$1.isLeft = isLeft;

    t$res$1.from = 0;
    t$res$1.to = vertexTable.numVertices();
    Parallel.foreach(t$res$1);

    String rank$next$G$2Name = "$_G_rank_next2$0";
    DoubleProperty rankNext = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(vertexTable.numVertices()));

    graphWithProperties.addVertexPropertyByName(rank$next$G$2Name, rankNext);

    addResource(rankNext);
    SalsaStepUndirected t$res$2 = new SalsaStepUndirected(getRuntimeConfig(), getOrigin());
    CopySalsaRankUndirected t$res$3 = new CopySalsaRankUndirected(getRuntimeConfig(), getOrigin());
    // At least one pass; stops once diff is at most tol or cnt$1 reaches max_iter.
    do {
      ++cnt$1;

      diff = 0;

      t$res$2.diff.set(diff);
      t$res$2.rank = rank;
      t$res$2.rankNext = rankNext;
      t$res$2.graph = graph;
      t$res$2.graphWithProperties = graphWithProperties;
      t$res$2.vertexTable = vertexTable;
      t$res$2.edgeTable = edgeTable;
      t$res$2.degree = degree;
      t$res$2.isLeft = isLeft;

      t$res$2.from = 0;
      t$res$2.to = vertexTable.numVertices();
      Parallel.foreach(t$res$2);
      diff = t$res$2.diff.get();


      t$res$3.graph = graph;
      t$res$3.graphWithProperties = graphWithProperties;
      t$res$3.vertexTable = vertexTable;
      t$res$3.edgeTable = edgeTable;
      t$res$3.rank = rank;
      t$res$3.rankNext = rankNext;

      t$res$3.from = 0;
      t$res$3.to = vertexTable.numVertices();
      Parallel.foreach(t$res$3);


      checkCancellation(getOrigin());
    } while ((diff > tol && cnt$1 < max_iter));
  }

  /**
   * compute salsa
   **/
  @Local
  private void salsaHeterogeneous0(GmGraphWithProperties graphWithProperties,
      /** absolute difference */ double tol,
      /** number of iterations */ int max_iter,
      /** number of hubs */ int num_hubs,
      /** number of authorities */ int num_auths,
      /** node type: hub (= 1), authority (=2) or excluded (=0) */ @Node String is$leftName,
      /** weighted indegree (for hubs) or outdegree (for authorities) */ @Node String deg$OutName,
      /** rank */ @Node String rank$OutName)
      throws InterruptedException {
    // Always throws UnsupportedOperationException; no SALSA is run.
    graphWithProperties.getGraph();
    throw new UnsupportedOperationException("the following features are not supported for heterogeneous graphs: local procedures");
  }

  /**
   * get top k elements from each set
   **/
  @Local
  private void get_top_nodesDirected0(GmGraphWithProperties graphWithProperties,
      /** length of result list */ int topK,
      /** number of hubs */ int num_hubs,
      /** number of authorities */ int num_auths,
      /** rank */ @Node String rank$OutName,
      /** node type: hub (= 1), authority (=2) or excluded (=0) */ @Node String is$leftName,
      /** array containing top hub */ VertexSequence hubArrayRef/* output */,
      /** array containing top authorities */ VertexSequence authArrayRef/* output */)
      throws InterruptedException {
    GmGraph graph = graphWithProperties.getGraph();
    GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
    GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();

    // rank now holds SALSA scores for hubs and authorities and PageRank scores for excluded
    // vertices; isLeft tells them apart.
    DoubleProperty rank = (DoubleProperty) graphWithProperties.getVertexPropertyByName(rank$OutName);
    IntegerProperty isLeft = (IntegerProperty) graphWithProperties.getVertexPropertyByName(is$leftName);

    int hub$filled;
    int auth$filled;
    auth$filled = 0;
    hub$filled = 0;

    int vix0$t$1v;

    hub$filled = 0;

    auth$filled = 0;

    vix0$t$1v = 0;
    // Vertices are visited by descending score, so each list fills best first; the array is closed
    // in the finally block.
    IntArray vix0$1 = IndexSorter.createIntIndex(rank, IndexSorter.Ordering.DESCENDING, true, getArrayFactory());

    try {
      final long vix0$t$1_length = vix0$1.length();
      for (int vix0$t$1_index = 0; vix0$t$1_index < vix0$t$1_length; ++vix0$t$1_index) {
        int vix1$t$3 = vix0$1.get(vix0$t$1_index) + vix0$t$1v;
        // Skips excluded vertices, and skips every remaining vertex once hub$filled + auth$filled
        // reaches 2 * topK; the loop still walks to the end of the index. With topK 0 nothing is
        // appended.
        if (!(isLeft.get(vix1$t$3) != 0 && hub$filled + auth$filled < 2 * topK)) {
          continue;
        }


        if (isLeft.get(vix1$t$3) == 1 && hub$filled < topK) {
          {
            // Example: topK 5 but only 2 hubs. After the second hub, hub$filled jumps to 5, so the
            // combined test can reach 10 once five authorities are taken.
            ++hub$filled;
            // all hubs taken: mark the hub list as full
            if (hub$filled == num_hubs) {
              hub$filled = topK;
            }
          }
          // Appends to the caller's sequence; nothing in it is cleared first.
          hubArrayRef.pushBack(vix1$t$3);
        } else {
          if (isLeft.get(vix1$t$3) == 2 && auth$filled < topK) {
            {
              ++auth$filled;
              // Same cap for authorities: after the last authority, auth$filled becomes topK and
              // the list counts as full.
              if (auth$filled == num_auths) {
                auth$filled = topK;
              }
            }
            authArrayRef.pushBack(vix1$t$3);
          }
        }
      }

    } finally {
      // Closes the sort index whether or not the loop threw.
      vix0$1.close();
    }
  }

  /**
   * get top k elements from each set
   **/
  @Local
  private void get_top_nodesUndirected0(GmGraphWithProperties graphWithProperties,
      /** length of result list */ int topK,
      /** number of hubs */ int num_hubs,
      /** number of authorities */ int num_auths,
      /** rank */ @Node String rank$OutName,
      /** node type: hub (= 1), authority (=2) or excluded (=0) */ @Node String is$leftName,
      /** array containing top hub */ VertexSequence hubArrayRef/* output */,
      /** array containing top authorities */ VertexSequence authArrayRef/* output */)
      throws InterruptedException {
    UndirectedGmGraph graph = (UndirectedGmGraph) graphWithProperties.getGraph();
    GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
    GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();

    // Reads the SALSA-updated rank and the side markers by name.
    DoubleProperty rank = (DoubleProperty) graphWithProperties.getVertexPropertyByName(rank$OutName);
    IntegerProperty isLeft = (IntegerProperty) graphWithProperties.getVertexPropertyByName(is$leftName);

    int hub$filled;
    int auth$filled;
    auth$filled = 0;
    hub$filled = 0;

    int vix0$t$1v;

    hub$filled = 0;

    auth$filled = 0;

    vix0$t$1v = 0;
    // Descending-score order of all vertex ids; released in the finally block.
    IntArray vix0$1 = IndexSorter.createIntIndex(rank, IndexSorter.Ordering.DESCENDING, true, getArrayFactory());

    try {
      final long vix0$t$1_length = vix0$1.length();
      for (int vix0$t$1_index = 0; vix0$t$1_index < vix0$t$1_length; ++vix0$t$1_index) {
        int vix1$t$3 = vix0$1.get(vix0$t$1_index) + vix0$t$1v;
        // Stops taking vertices once both lists together hold 2 * topK entries; excluded vertices
        // are always passed over.
        if (!(isLeft.get(vix1$t$3) != 0 && hub$filled + auth$filled < 2 * topK)) {
          continue;
        }


        if (isLeft.get(vix1$t$3) == 1 && hub$filled < topK) {
          {
            // When fewer hubs exist than topK, reaching num_hubs sets hub$filled to topK. Example:
            // topK 4 and 3 hubs give hub$filled 4 after the third hub.
            ++hub$filled;
            // all hubs taken: mark the hub list as full
            if (hub$filled == num_hubs) {
              hub$filled = topK;
            }
          }
          hubArrayRef.pushBack(vix1$t$3);
        } else {
          if (isLeft.get(vix1$t$3) == 2 && auth$filled < topK) {
            {
              ++auth$filled;
              // Authorities get the same jump, so a short authority list also counts as full.
              if (auth$filled == num_auths) {
                auth$filled = topK;
              }
            }
            authArrayRef.pushBack(vix1$t$3);
          }
        }
      }

    } finally {
      // Releases the sort index even if appending throws.
      vix0$1.close();
    }
  }

  /**
   * get top k elements from each set
   **/
  @Local
  private void get_top_nodesHeterogeneous0(GmGraphWithProperties graphWithProperties,
      /** length of result list */ int topK,
      /** number of hubs */ int num_hubs,
      /** number of authorities */ int num_auths,
      /** rank */ @Node String rank$OutName,
      /** node type: hub (= 1), authority (=2) or excluded (=0) */ @Node String is$leftName,
      /** array containing top hub */ VertexSequence hubArrayRef/* output */,
      /** array containing top authorities */ VertexSequence authArrayRef/* output */)
      throws InterruptedException {
    graphWithProperties.getGraph();
    throw new UnsupportedOperationException("the following features are not supported for heterogeneous graphs: local procedures");
  }

  /**
   * Reports whether an argument index of a named procedure is an output. For each of the four
   * whom_to_follow procedure names, only indices 9 and 10 report true; the two VertexSequence
   * outputs are the last parameters of each of those procedures. Indices outside 0 to 10 and any
   * other name throw IllegalArgumentException, and a null name throws NullPointerException before
   * the switch.
   */
  public boolean isOutArg(String procedureName, int argIndex) {
    if (procedureName == null) {
      throw new NullPointerException("procedureName must not be null");
    }
    switch (procedureName) {
    case "whom_to_follow":
      switch (argIndex) {
      case 0:
        return false;
      case 1:
        return false;
      case 2:
        return false;
      case 3:
        return false;
      case 4:
        return false;
      case 5:
        return false;
      case 6:
        return false;
      case 7:
        return false;
      case 8:
        return false;
      case 9:
        return true;
      case 10:
        return true;
      default:
        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
      }
    case "whom_to_followDirected0":
      switch (argIndex) {
      case 0:
        return false;
      case 1:
        return false;
      case 2:
        return false;
      case 3:
        return false;
      case 4:
        return false;
      case 5:
        return false;
      case 6:
        return false;
      case 7:
        return false;
      case 8:
        return false;
      case 9:
        return true;
      case 10:
        return true;
      default:
        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
      }
    case "whom_to_followUndirected0":
      switch (argIndex) {
      case 0:
        return false;
      case 1:
        return false;
      case 2:
        return false;
      case 3:
        return false;
      case 4:
        return false;
      case 5:
        return false;
      case 6:
        return false;
      case 7:
        return false;
      case 8:
        return false;
      case 9:
        return true;
      case 10:
        return true;
      default:
        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
      }
    case "whom_to_followHeterogeneous0":
      switch (argIndex) {
      case 0:
        return false;
      case 1:
        return false;
      case 2:
        return false;
      case 3:
        return false;
      case 4:
        return false;
      case 5:
        return false;
      case 6:
        return false;
      case 7:
        return false;
      case 8:
        return false;
      case 9:
        return true;
      case 10:
        return true;
      default:
        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
      }
    default:
      throw new IllegalArgumentException("unknown procedure name: " + procedureName);
    }
  }
}
