/*
 * Computes two outputs over a graph. For every edge from j to neighbor i it stores cnt /
 * (outDegree(i) + outDegree(j) - cnt) in an edge property, where cnt is a count of shared
 * neighbors. For every vertex with outgoing edges it stores its out-degree raised to the exponent
 * e, truncated to int, in a vertex property. The entry point picks a variant by graph kind:
 * undirected, multi-table or otherwise directed. Each variant checks its input, fills a loop
 * object's fields and hands it to Parallel.foreach, which calls doSegment on ranges of source
 * vertices. The directed and undirected loops count through a SimpleCommonNeighborIterator whose
 * context increments a counter in nextFull, while the heterogeneous loop counts by probing edges
 * across vertex and edge tables.
 */
package oracle.pgx.algorithms;

import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.TaskContext;

public final class Sparsification extends oracle.pgx.runtime.App {
   /**
    * The no-argument constructor passes a null task context on to App.
    */
   public Sparsification() {
      this(null);
   }
   public Sparsification(oracle.pgx.runtime.TaskContext origin) {
      super(origin);
   }
   /**
    * The instanceof test comes first, so an UndirectedGmGraph goes to the undirected variant even
    * if it is multi-table. Only graphs that are not undirected are split further by isMultitable.
    */
   @oracle.pgx.runtime.annotation.ProxyProcedure
   public void sparsification(oracle.pgx.runtime.GmGraphWithProperties graphWithProperties, double e, @oracle.pgx.runtime.Node String keepCountName, @oracle.pgx.runtime.Edge String simName) throws java.lang.InterruptedException {
      if (((graphWithProperties.getGraph() instanceof oracle.pgx.runtime.UndirectedGmGraph))) {
         sparsificationUndirected0(graphWithProperties, e, keepCountName, simName);
      } else {
         if (graphWithProperties.getGraph().isMultitable()) {
            sparsificationHeterogeneous0(graphWithProperties, e, keepCountName, simName);
         } else {
            sparsificationDirected0(graphWithProperties, e, keepCountName, simName);
         }
      }
   }
   /**
    * Per-segment worker for the directed variant. sparsificationDirected0 sets the package-private
    * fields before foreach, and segments then read them concurrently. Each segment writes only sim
    * slots inside its own vertices' edge blocks and keepCount slots of its own vertices, so writes
    * from different segments never overlap.
    */
   private final class DirectedSimilarityLoop extends oracle.pgx.runtime.ThreadPool.ForEachInt {
      private final RuntimeConfig runtimeConfig;
      private final TaskContext origin;
      private DirectedSimilarityLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
         this.runtimeConfig = runtimeConfig;
         this.origin = origin;
      }
      private RuntimeConfig getRuntimeConfig() {
         return runtimeConfig;
      }
      private TaskContext getOrigin() {
         return origin;
      }
      oracle.pgx.runtime.property.impl.IntegerProperty keepCount;
      double e;
      oracle.pgx.runtime.property.impl.DoubleProperty sim;
      oracle.pgx.runtime.GmGraph graph;
      oracle.pgx.runtime.GmGraphWithProperties graphWithProperties;
      oracle.pgx.runtime.GmVertexTableWithProperties vertexTable;
      oracle.pgx.runtime.GmEdgeTableWithProperties edgeTable;
      oracle.pgx.runtime.GmVertexTableWithProperties jVertexTable;
      @oracle.pgx.runtime.parallel.LoopName("_foreach90")
      public void doSegment(int jFrom, int jTo) throws InterruptedException {
         // j runs over the half-open range [jFrom, jTo). The positions from begin(j) up to begin(j
         // + 1) are j's outgoing edges, so a vertex without out-edges never enters the inner loop.
         for (int j = jFrom; j < jTo; j++) {
            long bound = edgeTable.begin(j + 1);
            for (long out = edgeTable.begin(j); out < bound; out += 1) {
               oracle.pgx.runtime.GmEdgeTableWithProperties outEdgeTable = edgeTable;
               int i = -1;
               oracle.pgx.runtime.GmVertexTableWithProperties iVertexTable = null;
               int cnt = 0;
               int cnt_n0 = 0;
               cnt_n0 = 0;
               // i is the vertex at the far end of the edge at position out.
               i = edgeTable.nodeIdx(out);
               iVertexTable = vertexTable;
               // the context counts the common neighbors of j and i while the iterator searches
               DirectedNeighborContext jIContext = new DirectedNeighborContext(Sparsification.this.getPrintHelper());
               // A fresh context and iterator are built for each edge, so counts never carry over
               // between edges or between threads.
               oracle.pgx.runtime.commonneighbor.SimpleCommonNeighborIterator iterator = new oracle.pgx.runtime.commonneighbor.SimpleCommonNeighborIterator(graph, jIContext, getRuntimeConfig());
               jIContext.i = i;
               jIContext.iVertexTable = iVertexTable;
               jIContext.graph = graph;
               jIContext.graphWithProperties = graphWithProperties;
               jIContext.vertexTable = vertexTable;
               jIContext.edgeTable = edgeTable;
               jIContext.j = j;
               jIContext.jVertexTable = jVertexTable;
               // The counter is seeded into the context and read back after startSearch, because
               // nextFull increments the context's field, not this local.
               jIContext.cnt_n0 = cnt_n0;
               // The search is set up with j as source and i as destination. The count afterwards
               // is the number of nextFull callbacks the iterator made for this pair.
               iterator.setSourceAndDestination(j, i);
               iterator.startSearch();
               cnt_n0 = jIContext.cnt_n0;
               cnt = cnt_n0;
               // The cast to double makes this a floating division. Example: outDegree(j) = 3,
               // outDegree(i) = 4 and cnt = 2 give 2 / (4 + 3 - 2) = 0.4. The result is stored at
               // the edge position out itself.
               sim.set(out, (double) cnt / ((int) vertexTable.outDegree(i) + (int) vertexTable.outDegree(j) - cnt));
            }
            // Vertices with no out-edges are skipped, so their keepCount slot keeps whatever it
            // held before the call.
            if ((int) vertexTable.outDegree(j) > 0) {
               double p = 0.0;
               p = Math.pow((int) vertexTable.outDegree(j), e);
               // The int cast truncates toward zero. With e = 0.5, outDegree 10 gives 3.162… and
               // stores 3, while outDegree 16 gives exactly 4. With e = 0, every vertex that has
               // edges stores 1.
               keepCount.set(j, (int) p);
            }
         }
         // Cancellation is checked once per segment, after all of its vertices are done, so a
         // cancel takes effect only at segment boundaries.
         oracle.pgx.runtime.App.checkCancellation(getOrigin());      }
   }
   /**
    * Callback target for the common-neighbor iterator. The loop copies its per-edge state into
    * these fields, but the callbacks shown here touch only cnt_n0.
    */
   private final class DirectedNeighborContext extends oracle.pgx.runtime.App.AbstractCommonNeighborContext {
      int cnt_n0 = 0;
      int j;
      oracle.pgx.runtime.GmVertexTableWithProperties jVertexTable;
      oracle.pgx.runtime.GmGraph graph;
      int i;
      oracle.pgx.runtime.GmVertexTableWithProperties iVertexTable;
      oracle.pgx.runtime.GmGraphWithProperties graphWithProperties;
      oracle.pgx.runtime.GmVertexTableWithProperties vertexTable;
      oracle.pgx.runtime.GmEdgeTableWithProperties edgeTable;
      private DirectedNeighborContext(PrintHelper printHelper) {
         super(printHelper);
      }
      /**
       * next does nothing, so only nextFull calls add to the count.
       */
      @Override
      public void next(int nbrOfJ) {
      }
      /**
       * Each call adds one to the count, which becomes cnt in the similarity formula.
       */
      @Override
      public void nextFull(int nbrOfI, long nidxOfN, long eidxOfNbrsOfI) {
         cnt_n0++;
      }

   }
   /**
    * Requires a semi-sorted graph, and the check runs before the try block, so a rejected graph
    * throws without reaching cleanup(). keepCount must be an IntegerProperty with one slot per
    * vertex, and sim must be a DoubleProperty with one slot per edge. A property of another type
    * fails at the cast with ClassCastException, and a size mismatch throws
    * IllegalArgumentException.
    */
   @oracle.pgx.runtime.annotation.Procedure
   public void sparsificationDirected0(oracle.pgx.runtime.GmGraphWithProperties graphWithProperties, double e, @oracle.pgx.runtime.Node String keepCountName, @oracle.pgx.runtime.Edge String simName) throws java.lang.InterruptedException {
      oracle.pgx.runtime.GmGraph graph = graphWithProperties.getGraph();
      oracle.pgx.runtime.GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
      oracle.pgx.runtime.GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
      if ((!(graph.isSemiSorted()))) {
         throw new java.lang.IllegalArgumentException("graph " + graph + " is not semi-sorted");
      }
      try {
         oracle.pgx.runtime.property.impl.IntegerProperty keepCount = (oracle.pgx.runtime.property.impl.IntegerProperty) graphWithProperties.getVertexPropertyByName(keepCountName);
         if ((!((keepCount.size() == graph.numVertices())))) {
            throw new java.lang.IllegalArgumentException("" + keepCount + " is not a valid " + "node" + " property for " + graph);
         }
         oracle.pgx.runtime.property.impl.DoubleProperty sim = (oracle.pgx.runtime.property.impl.DoubleProperty) graphWithProperties.getEdgePropertyByName(simName);
         if ((!((sim.size() == graph.numEdges())))) {
            throw new java.lang.IllegalArgumentException("" + sim + " is not a valid " + "edge" + " property for " + graph);
         }
         DirectedSimilarityLoop parFor = new DirectedSimilarityLoop(getRuntimeConfig(), getOrigin());
         parFor.graph = graph;
         parFor.graphWithProperties = graphWithProperties;
         parFor.vertexTable = vertexTable;
         parFor.edgeTable = edgeTable;
         parFor.sim = sim;
         parFor.e = e;
         parFor.keepCount = keepCount;
         // The loop covers every vertex index of the main table, from 0 up to numVertices
         // exclusive.
         parFor.from = 0;
         parFor.to = vertexTable.numVertices();
         oracle.pgx.runtime.Parallel.foreach(parFor);
      } finally {
         // Runs whether the loop completes, is cancelled or throws.
         cleanup();
      }
   }
   /**
    * Works like the directed loop except in how the slot for each similarity value is chosen.
    */
   private final class UndirectedSimilarityLoop extends oracle.pgx.runtime.ThreadPool.ForEachInt {
      private final RuntimeConfig runtimeConfig;
      private final TaskContext origin;
      private UndirectedSimilarityLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
         this.runtimeConfig = runtimeConfig;
         this.origin = origin;
      }
      private RuntimeConfig getRuntimeConfig() {
         return runtimeConfig;
      }
      private TaskContext getOrigin() {
         return origin;
      }
      oracle.pgx.runtime.property.impl.IntegerProperty keepCount;
      double e;
      oracle.pgx.runtime.property.impl.DoubleProperty sim;
      oracle.pgx.runtime.UndirectedGmGraph graph;
      oracle.pgx.runtime.GmGraphWithProperties graphWithProperties;
      oracle.pgx.runtime.GmVertexTableWithProperties vertexTable;
      oracle.pgx.runtime.GmEdgeTableWithProperties edgeTable;
      oracle.pgx.runtime.GmVertexTableWithProperties jVertexTable;
      @oracle.pgx.runtime.parallel.LoopName("_foreach93")
      public void doSegment(int jFrom, int jTo) throws InterruptedException {
         for (int j = jFrom; j < jTo; j++) {
            long bound = edgeTable.begin(j + 1);
            for (long out = edgeTable.begin(j); out < bound; out += 1) {
               oracle.pgx.runtime.GmEdgeTableWithProperties outEdgeTable = edgeTable;
               int i = -1;
               oracle.pgx.runtime.GmVertexTableWithProperties iVertexTable = null;
               int cnt = 0;
               int cnt_n0 = 0;
               cnt_n0 = 0;
               i = edgeTable.nodeIdx(out);
               iVertexTable = vertexTable;
               // the context counts the common neighbors of j and i while the iterator searches
               UndirectedNeighborContext jIContext = new UndirectedNeighborContext(Sparsification.this.getPrintHelper());
               oracle.pgx.runtime.commonneighbor.SimpleCommonNeighborIterator iterator = new oracle.pgx.runtime.commonneighbor.SimpleCommonNeighborIterator(graph, jIContext, getRuntimeConfig());
               jIContext.i = i;
               jIContext.iVertexTable = iVertexTable;
               jIContext.graph = graph;
               jIContext.graphWithProperties = graphWithProperties;
               jIContext.vertexTable = vertexTable;
               jIContext.edgeTable = edgeTable;
               jIContext.j = j;
               jIContext.jVertexTable = jVertexTable;
               jIContext.cnt_n0 = cnt_n0;
               iterator.setSourceAndDestination(j, i);
               iterator.startSearch();
               cnt_n0 = jIContext.cnt_n0;
               cnt = cnt_n0;
               // Unlike the directed loop, the position out is mapped through the graph's edge-id
               // getter before storing, so sim is indexed by edge id rather than by position in
               // j's adjacency block.
               sim.set(graph.getEdgeIdGetter().getEdgeId(out), (double) cnt / ((int) vertexTable.outDegree(i) + (int) vertexTable.outDegree(j) - cnt));
            }
            if ((int) vertexTable.outDegree(j) > 0) {
               double p = 0.0;
               p = Math.pow((int) vertexTable.outDegree(j), e);
               // Same truncation rule as the directed loop. Vertices with out-degree 0 are left
               // untouched.
               keepCount.set(j, (int) p);
            }
         }
         oracle.pgx.runtime.App.checkCancellation(getOrigin());      }
   }
   /**
    * Counts the same way as DirectedNeighborContext, typed for an undirected graph.
    */
   private final class UndirectedNeighborContext extends oracle.pgx.runtime.App.AbstractCommonNeighborContext {
      int cnt_n0 = 0;
      int j;
      oracle.pgx.runtime.GmVertexTableWithProperties jVertexTable;
      oracle.pgx.runtime.UndirectedGmGraph graph;
      int i;
      oracle.pgx.runtime.GmVertexTableWithProperties iVertexTable;
      oracle.pgx.runtime.GmGraphWithProperties graphWithProperties;
      oracle.pgx.runtime.GmVertexTableWithProperties vertexTable;
      oracle.pgx.runtime.GmEdgeTableWithProperties edgeTable;
      private UndirectedNeighborContext(PrintHelper printHelper) {
         super(printHelper);
      }
      @Override
      public void next(int nbrOfJ) {
      }
      @Override
      public void nextFull(int nbrOfI, long nidxOfN, long eidxOfNbrsOfI) {
         cnt_n0++;
      }

   }
   /**
    * The cast to UndirectedGmGraph holds when sparsification routes here after its instanceof
    * test; a direct call with another graph kind fails at the cast. Validation and cleanup follow
    * the same rules as the directed variant.
    */
   @oracle.pgx.runtime.annotation.Procedure
   public void sparsificationUndirected0(oracle.pgx.runtime.GmGraphWithProperties graphWithProperties, double e, @oracle.pgx.runtime.Node String keepCountName, @oracle.pgx.runtime.Edge String simName) throws java.lang.InterruptedException {
      oracle.pgx.runtime.UndirectedGmGraph graph = (oracle.pgx.runtime.UndirectedGmGraph) graphWithProperties.getGraph();
      oracle.pgx.runtime.GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
      oracle.pgx.runtime.GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
      if ((!(graph.isSemiSorted()))) {
         throw new java.lang.IllegalArgumentException("graph " + graph + " is not semi-sorted");
      }
      try {
         oracle.pgx.runtime.property.impl.IntegerProperty keepCount = (oracle.pgx.runtime.property.impl.IntegerProperty) graphWithProperties.getVertexPropertyByName(keepCountName);
         if ((!((keepCount.size() == graph.numVertices())))) {
            throw new java.lang.IllegalArgumentException("" + keepCount + " is not a valid " + "node" + " property for " + graph);
         }
         oracle.pgx.runtime.property.impl.DoubleProperty sim = (oracle.pgx.runtime.property.impl.DoubleProperty) graphWithProperties.getEdgePropertyByName(simName);
         if ((!((sim.size() == graph.numEdges())))) {
            throw new java.lang.IllegalArgumentException("" + sim + " is not a valid " + "edge" + " property for " + graph);
         }
         UndirectedSimilarityLoop parFor = new UndirectedSimilarityLoop(getRuntimeConfig(), getOrigin());
         parFor.graph = graph;
         parFor.graphWithProperties = graphWithProperties;
         parFor.vertexTable = vertexTable;
         parFor.edgeTable = edgeTable;
         parFor.sim = sim;
         parFor.e = e;
         parFor.keepCount = keepCount;
         parFor.from = 0;
         parFor.to = vertexTable.numVertices();
         oracle.pgx.runtime.Parallel.foreach(parFor);
      } finally {
         cleanup();
      }
   }
   /**
    * Processes the vertices of one vertex table per run. The keep-count and similarity properties
    * are resolved by name on each vertex table and edge table rather than passed in as objects.
    */
   private final class HeterogeneousSimilarityLoop extends oracle.pgx.runtime.ThreadPool.ForEachInt {
      private final RuntimeConfig runtimeConfig;
      private final TaskContext origin;
      private HeterogeneousSimilarityLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
         this.runtimeConfig = runtimeConfig;
         this.origin = origin;
      }
      private RuntimeConfig getRuntimeConfig() {
         return runtimeConfig;
      }
      private TaskContext getOrigin() {
         return origin;
      }
      String keepCountName;
      double e;
      String simName;
      oracle.pgx.runtime.GmGraph graph;
      oracle.pgx.runtime.GmGraphWithProperties graphWithProperties;
      oracle.pgx.runtime.GmVertexTableWithProperties jVertexTable;
      oracle.pgx.runtime.property.GmSetProperty<java.lang.String> jLabels;
      @oracle.pgx.runtime.parallel.LoopName("_foreach96")
      public void doSegment(int jFrom, int jTo) throws InterruptedException {
         // Resolved once per segment from the current table. Unlike in the other variants, neither
         // this property nor outSim is checked for size before use.
         oracle.pgx.runtime.property.impl.IntegerProperty jKeepCount = (oracle.pgx.runtime.property.impl.IntegerProperty) jVertexTable.getPropertyByName(keepCountName);
         for (int j = jFrom; j < jTo; j++) {
            // Every edge table whose source is this vertex table holds some of j's outgoing edges,
            // and each edge's similarity is written into the sim property of the table that holds
            // it.
            for (oracle.pgx.runtime.GmEdgeTableWithProperties outEdgeTable : jVertexTable.getEdgeTablesWhereSource()) {
               oracle.pgx.runtime.util.arrays.LongArray outBegin = outEdgeTable.getBegin();
               oracle.pgx.runtime.property.GmStringProperty outNbrEdgeLabels = (oracle.pgx.runtime.property.GmStringProperty) outEdgeTable.getLabels();
               oracle.pgx.runtime.property.impl.DoubleProperty outSim = (oracle.pgx.runtime.property.impl.DoubleProperty) outEdgeTable.getPropertyByName(simName);
               // outBegin marks j's block within this edge table, just as begin does in the
               // single-table loops.
               long bound = outBegin.get(j + 1);
               for (long out = outBegin.get(j); out < bound; out += 1) {
                  int i = -1;
                  oracle.pgx.runtime.GmVertexTableWithProperties iVertexTable = null;
                  int cnt = 0;
                  int cnt_n0 = 0;
                  cnt_n0 = 0;
                  i = outEdgeTable.nodeIdx(out);
                  // i indexes into the edge table's destination table, which need not be
                  // jVertexTable.
                  iVertexTable = outEdgeTable.getDestinationTable();
                  // Scans every out-neighbor n of j across all of jVertexTable's outgoing edge
                  // tables. It counts those n for which hasEdgeHeterogeneous returns true with i
                  // in iVertexTable and n in nVertexTable. Cost per edge of j grows with j's total
                  // out-degree times the cost of each probe.
                  for (oracle.pgx.runtime.GmEdgeTableWithProperties nEdgeTable : jVertexTable.getEdgeTablesWhereSource()) {
                     oracle.pgx.runtime.util.arrays.LongArray nBegin = nEdgeTable.getBegin();
                     oracle.pgx.runtime.GmVertexTableWithProperties nVertexTable = nEdgeTable.getDestinationTable();
                     nVertexTable.getVertexLabels();
                     nEdgeTable.getDestinationTable();
                     long bound2 = nBegin.get(j + 1);
                     for (long nEdge = nBegin.get(j); nEdge < bound2; nEdge += 1) {
                        int n = nEdgeTable.nodeIdx(nEdge);
                        if ((Reachability.hasEdgeHeterogeneous(graphWithProperties, iVertexTable, i, nVertexTable, n))) {
                           cnt_n0++;
                        }
                     }
                  }
                  cnt = cnt_n0;
                  // Degrees come from each vertex's own table. Example: i with outDegree 2, j with
                  // outDegree 5 and cnt 1 give 1 / (2 + 5 - 1) ≈ 0.167.
                  outSim.set(out, (double) cnt / ((int) iVertexTable.outDegree(i) + (int) jVertexTable.outDegree(j) - cnt));
               }
            }
            if ((int) jVertexTable.outDegree(j) > 0) {
               double p = 0.0;
               p = Math.pow((int) jVertexTable.outDegree(j), e);
               // Written into the current table's keep-count property, with the same truncation
               // and skip rules as the other variants.
               jKeepCount.set(j, (int) p);
            }
         }
         oracle.pgx.runtime.App.checkCancellation(getOrigin());      }
   }
   /**
    * Runs one parallel loop per vertex table, one table after another. Only the semi-sorted check
    * guards the input here; properties are looked up later, inside each segment.
    */
   @oracle.pgx.runtime.annotation.Procedure
   public void sparsificationHeterogeneous0(oracle.pgx.runtime.GmGraphWithProperties graphWithProperties, double e, @oracle.pgx.runtime.Node String keepCountName, @oracle.pgx.runtime.Edge String simName) throws java.lang.InterruptedException {
      oracle.pgx.runtime.GmGraph graph = graphWithProperties.getGraph();
      if ((!(graph.isSemiSorted()))) {
         throw new java.lang.IllegalArgumentException("graph " + graph + " is not semi-sorted");
      }
      try {
         HeterogeneousSimilarityLoop parFor = new HeterogeneousSimilarityLoop(getRuntimeConfig(), getOrigin());
         {
            // A single loop object is reused: its fields are reassigned for each table and then
            // foreach runs it, so the assignments must come before the foreach call for that
            // table.
            for (oracle.pgx.runtime.GmVertexTableWithProperties jVertexTable : graphWithProperties.getVertexTables()) {
               oracle.pgx.runtime.property.GmSetProperty<java.lang.String> jLabels = jVertexTable.getVertexLabels();
               parFor.jVertexTable = jVertexTable;
               parFor.jLabels = jLabels;
               parFor.from = 0;
               // The range is the table's own vertex count, because j indexes within jVertexTable.
               parFor.to = jVertexTable.numVertices();
               parFor.graph = graph;
               parFor.graphWithProperties = graphWithProperties;
               parFor.simName = simName;
               parFor.e = e;
               parFor.keepCountName = keepCountName;
               {
                  oracle.pgx.runtime.Parallel.foreach(parFor);
               }
            }
         }
      } finally {
         cleanup();
      }
   }
   /**
    * Returns true for argument positions that name output properties. For all four procedures,
    * index 0 (the graph) and index 1 (e) return false, while index 2 (keepCountName) and index 3
    * (simName) return true. A null name throws NullPointerException, and an unknown name or an
    * index outside 0 to 3 throws IllegalArgumentException.
    */
   public boolean isOutArg(String procedureName, int argIndex) {
      if ((procedureName == null)) {
         throw new NullPointerException("procedureName must not be null");
      }
      switch (procedureName) {
         case "sparsification":
            switch (argIndex) {
               case 0:
                  return false;
               case 1:
                  return false;
               case 2:
                  return true;
               case 3:
                  return true;
               default:
                  throw new java.lang.IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
            }
         // Each procedure name has its own nested switch; a name without a case falls through to
         // the unknown-name error below.
         case "sparsificationDirected0":
            switch (argIndex) {
               case 0:
                  return false;
               case 1:
                  return false;
               case 2:
                  return true;
               case 3:
                  return true;
               default:
                  throw new java.lang.IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
            }
         case "sparsificationUndirected0":
            switch (argIndex) {
               case 0:
                  return false;
               case 1:
                  return false;
               case 2:
                  return true;
               case 3:
                  return true;
               default:
                  throw new java.lang.IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
            }
         case "sparsificationHeterogeneous0":
            switch (argIndex) {
               case 0:
                  return false;
               case 1:
                  return false;
               case 2:
                  return true;
               case 3:
                  return true;
               default:
                  throw new java.lang.IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
            }
         default:
            throw new java.lang.IllegalArgumentException("unknown procedure name: " + procedureName);
      }
   }
}
