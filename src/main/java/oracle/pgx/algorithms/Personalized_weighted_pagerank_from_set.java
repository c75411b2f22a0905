/*
 * Computes a weighted PageRank whose restart mass goes only to a given vertex set, running each
 * phase as a parallel loop object over vertex index ranges. The proxy entry point chooses the
 * undirected, heterogeneous or directed procedure. The directed and undirected procedures first
 * validate their properties and fill an off-heap per-vertex block with each vertex's rank and its
 * summed outgoing edge weight. They then seed the source vertices and repeat three passes: a
 * dangling sum, a compute into a separate next-rank buffer, and a copy back into the block. The
 * loop objects share the block, the next-rank buffer and the start flags, so each phase must
 * finish before the next one begins.
 */
package oracle.pgx.algorithms;

import java.util.Objects;

import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.App;
import oracle.pgx.runtime.Edge;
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
import oracle.pgx.runtime.collection.set.VertexSet;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.scalar.GmAtomicDouble;
import oracle.pgx.runtime.util.UnsafeUtils;

import sun.misc.Unsafe;

/**
 * Weighted PageRank personalized to a set of source vertices: every source vertex starts with rank 1 / |source|
 * and the random jumps only lead back to the source vertices.
 */
public final class Personalized_weighted_pagerank_from_set extends App {
    /**
     * Dispatches to the undirected, heterogeneous or directed implementation depending on the graph.
     */
    @ProxyProcedure
    public void personlaized_weighted_pagerank_from_set(GmGraphWithProperties input_graphWithProps, VertexSet input_source, double input_tol, double input_damp, int input_max_iter, boolean input_norm, @Edge String input_weightName, @Node String output_rankName) throws java.lang.InterruptedException{
        // The undirected test comes first, so an undirected graph takes the undirected path
        // whether or not it is multitable. Only graphs that are not undirected but are multitable
        // reach the heterogeneous procedure, which throws on every call. All arguments are passed
        // through unchanged.
        if (input_graphWithProps.getGraph() instanceof UndirectedGmGraph) {
            this.personlaized_weighted_pagerank_from_setUndirected0(input_graphWithProps, input_source, input_tol, input_damp, input_max_iter, input_norm, input_weightName, output_rankName);
        } else if (input_graphWithProps.getGraph().isMultitable()) {
            this.personlaized_weighted_pagerank_from_setHeterogeneous0(input_graphWithProps, input_source, input_tol, input_damp, input_max_iter, input_norm, input_weightName, output_rankName);
        } else {
            this.personlaized_weighted_pagerank_from_setDirected0(input_graphWithProps, input_source, input_tol, input_damp, input_max_iter, input_norm, input_weightName, output_rankName);
        }
    }

    /**
     * Creates the algorithm with a null task context, which is handed on to the App constructor.
     */
    public Personalized_weighted_pagerank_from_set() {
        this(null);
    }

    public Personalized_weighted_pagerank_from_set(TaskContext origin) {
        super(origin);
    }
    
    /**
     * Off-heap per-vertex storage holding the current rank and the sum of the outgoing edge weights side by side.
     */
    private static final class DirectedRankData extends AbstractMergedProperty implements MemoryResource {
        /**
         * Raw memory accessor used by the getters and setters below, which address memory directly
         * by passing a null base object.
         */
        private static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();
        /**
         * Each vertex entry holds two doubles, the rank followed by the outgoing weight sum. The
         * byte term is multiplied by zero and adds nothing to the entry size.
         */
        private static final long ENTRY_SIZE = UnsafeUtils.SIZE_OF_Double + (UnsafeUtils.SIZE_OF_Double + 0 * UnsafeUtils.SIZE_OF_Byte);
        private static final long rankOffset = 0;
        private static final long weightSumOffset = rankOffset + UnsafeUtils.SIZE_OF_Double;
        /**
         * Start of a block of size * ENTRY_SIZE bytes; the entry of vertex i begins at baseAddress
         * + i * ENTRY_SIZE.
         */
        private final long baseAddress;
        private final long size;
        /**
         * Guards close so that the memory is freed at most once; a second close call does nothing.
         */
        private boolean allocated = true;

        /**
         * One entry per vertex of the main vertex table. The copy and init loops write the rank
         * and weight sum of every vertex before the iteration reads them.
         */
        private DirectedRankData(long size) {
            this.baseAddress = UnsafeUtils.allocateMemory(size * ENTRY_SIZE, false);
            this.size = size;
        }

        @Override
        public void close() {
            // Frees exactly the number of bytes the constructor allocated, then clears the flag.
            if (allocated) {
                UnsafeUtils.freeMemory(baseAddress, size * ENTRY_SIZE);
                allocated = false;
            }
        }

      /**
       * Example: for index 3 the rank lies at baseAddress + 3 * ENTRY_SIZE + 0. No bounds check is
       * made, so index must lie in 0 to size - 1.
       */
      private long getRankAddress(long index) {
        return baseAddress + (index * ENTRY_SIZE) + rankOffset;
      }

      private double getRank(long index) {
        return UNSAFE.getDouble(null, getRankAddress(index));
      }

      private void setRank(long index, double value) {
        UNSAFE.putDouble(null, getRankAddress(index), value);
      }

        /**
         * The weight sum sits one double after the rank inside the same entry, so both values of a
         * vertex are adjacent in memory.
         */
        private long getWeightSumAddress(long index) {
            return baseAddress + (index * ENTRY_SIZE) + weightSumOffset;
        }

        private double getWeightSum(long index) {
            return UNSAFE.getDouble(null, getWeightSumAddress(index));
        }

        private void setWeightSum(long index, double value) {
          UNSAFE.putDouble(null, getWeightSumAddress(index), value);
        }
    }

    /**
     * Loop bodies below are run in parallel over vertex ranges by {@link Parallel#foreach}.
     */
    private final class DirectedCopyRank
            extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        DirectedRankData data;
        DoubleProperty rank;

        GmGraph graph;
        GmGraphWithProperties graphWithProps;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties iterVertexTable;

        private DirectedCopyRank(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return this.runtimeConfig;
        }

        private TaskContext getOrigin() {
            return this.origin;
        }

        /**
         * Copies the existing values of the output rank property into the off-heap block for the
         * half-open range [fromIndex, toIndex) of this call.
         */
        @LoopName("_foreach135")
        public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
            int vertex;

            for (vertex = fromIndex; vertex<toIndex; vertex++) {
                data.setRank(vertex, rank.get(vertex));
            }
            // Cancellation is polled once per segment rather than once per vertex, so a cancel
            // request takes effect only between segments.
            Personalized_weighted_pagerank_from_set.checkCancellation(getOrigin());
        }

    }

    /**
     * Stores the outgoing edge count of each vertex in an int property. The dangling pass reads it
     * on every iteration to find vertices with no outgoing edges.
     */
    private final class DirectedOutDegree
            extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        IntegerProperty outDegree;

        GmGraph graph;
        GmGraphWithProperties graphWithProps;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties iterVertexTable;

        private DirectedOutDegree(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return this.runtimeConfig;
        }

        private TaskContext getOrigin() {
            return this.origin;
        }

        @LoopName("_foreach136")
        public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
            int vertex;

            for (vertex = fromIndex; vertex<toIndex; vertex++) {
                // The degree from the vertex table is cast to int so it fits the property.
                outDegree.set(vertex, ((int) vertexTable.outDegree(vertex)));
            }
            Personalized_weighted_pagerank_from_set.checkCancellation(getOrigin());
        }

    }

    
   /**
    * Prepares per-vertex state before seeding. For every vertex in the range it stores the summed
    * weight of the outgoing edges, a zero rank and a cleared start flag.
    */
   private final class DirectedInitVertices
            extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        BooleanProperty isStart;
        DirectedRankData data;
        DoubleProperty weight;

        GmGraph graph;
        GmGraphWithProperties graphWithProps;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties mergedVertexTable;

        private DirectedInitVertices(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return this.runtimeConfig;
        }

        private TaskContext getOrigin() {
            return this.origin;
        }

        
        @LoopName("_foreach137")
        public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
            long end;
            int vertex;
            long outNbrEdge;

            double outWeightSum;
            outWeightSum = 0.0d;
            for (vertex = fromIndex; vertex<toIndex; vertex++) {
                // Reset for each vertex so that the sum of the previous vertex in the segment does
                // not carry over.
                outWeightSum = 0.0d;
                // The outgoing edges of a vertex occupy the contiguous positions from
                // begin(vertex) up to begin(vertex + 1). In the directed case that position is
                // used directly as the index of the edge property. Example: begin(5) = 10 and
                // begin(6) = 13 give edges 10, 11 and 12; with weights 1, 2 and 3 the sum is 6.
                for (end = edgeTable.begin((vertex + 1)), outNbrEdge = edgeTable.begin(vertex); outNbrEdge<end; outNbrEdge++) {
                    outWeightSum += weight.get(outNbrEdge);
                }
                // A vertex without outgoing edges gets a weight sum of 0. The compute loop divides
                // only by the sums of in-neighbour sources, which have at least one outgoing edge;
                // if those weights add up to zero, that division yields infinity or NaN.
                data.setWeightSum(vertex, outWeightSum);
                data.setRank(vertex, 0.0d);
                // Every flag is cleared here before the seeding loop sets the flags of the source
                // vertices, so this loop must finish first.
                isStart.set(vertex, false);
            }
            Personalized_weighted_pagerank_from_set.checkCancellation(getOrigin());
        }

    }

    /**
     * Runs once per element of the source vertex set instead of over an index range. It marks each
     * source and gives it an equal starting share of the rank.
     */
    private final class DirectedSetStartRank
            extends ThreadPool.ForEachIntElement {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        DirectedRankData data;
        /**
         * Assigned by the caller before the loop runs. Left at 0, each seeded rank would be 1 / 0,
         * which is infinity.
         */
        double sourceCount = 0.0d;
        BooleanProperty isStart;
        VertexSet source;

        GmGraph graph;
        GmGraphWithProperties graphWithProps;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;

        private DirectedSetStartRank(VertexSet collection, RuntimeConfig runtimeConfig, TaskContext origin) {
            super(collection);
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        public void processElement(int vertex)
                throws InterruptedException {
            GmVertexTableWithProperties tVertexTable;
            tVertexTable = vertexTable;
            isStart.set(vertex, true);
            // Example: with 4 source vertices each one starts with rank 0.25. With an empty set
            // the body never runs, so no vertex is marked and every rank stays 0.
            data.setRank(vertex, (1.0d/sourceCount));
            Personalized_weighted_pagerank_from_set.checkCancellation(Personalized_weighted_pagerank_from_set.this.getOrigin());
        }

    }
    
    /**
     * Adds up the current rank of every vertex with no outgoing edges into a shared atomic total.
     */
    private final class DirectedDanglingSum
            extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        IntegerProperty outDegree;
        DirectedRankData data;
        /**
         * Shared across threads; the caller sets it back to zero before each run because the
         * object is reused on every pass.
         */
        GmAtomicDouble danglingSum = new GmAtomicDouble(0.0d);

        GmGraph graph;
        GmGraphWithProperties graphWithProps;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties n9VertexTable;

        private DirectedDanglingSum(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return this.runtimeConfig;
        }

        private TaskContext getOrigin() {
            return this.origin;
        }

        @LoopName("_foreach140")
        public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
            int vertex;

            double dangling;
            dangling = 0.0d;
            for (vertex = fromIndex; vertex<toIndex; vertex++) {
                // Dangling status comes from the degree property, not from the weight sum. A
                // vertex with outgoing edges whose weights add up to zero is therefore not counted
                // here.
                if (outDegree.get(vertex) == 0) {
                    dangling += data.getRank(vertex);
                }
            }
            // Each segment accumulates locally and publishes a single atomic add, which limits
            // contention to one update per segment.
            danglingSum.atomicAdd(dangling);
            Personalized_weighted_pagerank_from_set.checkCancellation(getOrigin());
        }
    }
    
    /**
     * Computes the next rank of each vertex from the current ranks of its in-neighbours and writes
     * it to the separate next-rank buffer. It also adds the absolute change into a shared atomic
     * total.
     */
    private final class DirectedComputeRank
            extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        /**
         * Same value for every vertex in a pass; it stays 0 when normalization is off.
         */
        double danglingFactor = 0.0d;
        BooleanProperty isStart;
        double damp;
        DoubleProperty weight;
        GmGraph graph;
        DoubleProperty rankNext;
        DirectedRankData data;
        /**
         * Sum of absolute rank changes over all segments of one pass, reset to zero by the caller
         * before each run.
         */
        GmAtomicDouble diff = new GmAtomicDouble(0.0d);

        GmGraphWithProperties graphWithProps;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties mergedVertexTable;

        private DirectedComputeRank(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return this.runtimeConfig;
        }

        private TaskContext getOrigin() {
            return this.origin;
        }

        
        @LoopName("_foreach141")
        public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
            long end;
            int vertex;
            long srcNbrRev;
            long srcNbrEdge;
            int srcVertex;

            double sum;
            double val;
            double localDiff;
            localDiff = 0.0d;
            for (vertex = fromIndex; vertex<toIndex; vertex++) {
                // Preloads the buffer with the current rank; the entry is replaced below once the
                // new rank is known.
                rankNext.set(vertex, data.getRank(vertex));
                sum = 0.0d;
                // Incoming edges are walked through the reverse index, from rBegin(vertex) up to
                // rBegin(vertex + 1). eRev2Idx maps a reverse position to the forward edge
                // position that indexes the weight, and rNodeIdx gives the source vertex.
                for (end = edgeTable.rBegin((vertex + 1)), srcNbrRev = edgeTable.rBegin(vertex); srcNbrRev<end; srcNbrRev++) {
                    srcNbrEdge = edgeTable.eRev2Idx(srcNbrRev);
                    srcVertex = edgeTable.rNodeIdx(srcNbrRev);
                    // Each in-neighbour passes on the part of its rank given by this edge's weight
                    // as a share of all its outgoing weights. Example: a neighbour with rank 0.5
                    // and outgoing weights 1 and 3 contributes 0.5 * 3 / 4 = 0.375 over the edge
                    // of weight 3. No thread writes the block during this loop, so every read sees
                    // the previous pass.
                    sum += data.getRank(srcVertex) * weight.get(srcNbrEdge) / data.getWeightSum(srcVertex);
                }
                // the restart probability only goes to the source vertices
                val = isStart.get(vertex) ? 1.0d - damp : 0.0d;
                // Example with damp 0.85, a sum of 0.4 and a dangling factor of 0.01. A source
                // vertex gets 0.15 + 0.34 + 0.01 = 0.5, and a non-source with the same inputs gets
                // 0.35. The dangling factor is added to every vertex, source or not.
                val += damp * sum + danglingFactor;
                rankNext.set(vertex, val);
                // The change is measured against the rank of the previous pass, which the block
                // still holds. The caller compares the total over all vertices with the tolerance.
                localDiff += Math.abs((val - data.getRank(vertex)));
            }
            // One atomic add per segment, so the total covers every vertex once the parallel loop
            // has finished.
            diff.atomicAdd(localDiff);
            Personalized_weighted_pagerank_from_set.checkCancellation(getOrigin());
            }

        }
    
    /**
     * Moves the next-rank buffer into the off-heap block. It runs only after the compute loop has
     * finished, so no read in that loop sees a value from the current pass.
     */
    private final class DirectedCopyNextRank
            extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        DirectedRankData data;
        DoubleProperty rankNext;

        GmGraph graph;
        GmGraphWithProperties graphWithProps;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties tVertexTable;

        private DirectedCopyNextRank(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return this.runtimeConfig;
        }

        private TaskContext getOrigin() {
            return this.origin;
        }

        @LoopName("_foreach143")
        public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
            int vertex;

            for (vertex = fromIndex; vertex<toIndex; vertex++) {
                data.setRank(vertex, rankNext.get(vertex));
            }
            Personalized_weighted_pagerank_from_set.checkCancellation(getOrigin());
        }

    }
    
    /**
     * Divides every rank by the number of source vertices, once, after the iteration has stopped.
     */
    private final class DirectedNormalizeRank
            extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        DirectedRankData data;
        /**
         * Copied from the procedure's count of source vertices before the loop runs.
         */
        double sourceCount = 0.0d;

        GmGraph graph;
        GmGraphWithProperties graphWithProps;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties n10VertexTable;

        private DirectedNormalizeRank(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return this.runtimeConfig;
        }

        private TaskContext getOrigin() {
            return this.origin;
        }

        @LoopName("_foreach144")
        public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
            int vertex;

            for (vertex = fromIndex; vertex<toIndex; vertex++) {
                // Example: with 4 sources a rank of 0.8 becomes 0.2. With an empty source set the
                // divisor is 0, giving infinity for positive ranks and NaN for zero ranks.
                data.setRank(vertex, data.getRank(vertex)/sourceCount);
            }
            Personalized_weighted_pagerank_from_set.checkCancellation(getOrigin());
        }

    }
    
    /**
     * Copies the final ranks from the off-heap block into the output property. In the directed
     * procedure this is the only loop that writes that property.
     */
    private final class DirectedWriteBack
            extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        DoubleProperty rank;
        DirectedRankData data;

        GmGraph graph;
        GmGraphWithProperties graphWithProps;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties iterVertexTable;

        private DirectedWriteBack(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return this.runtimeConfig;
        }

        private TaskContext getOrigin() {
            return this.origin;
        }

        @LoopName("_foreach145")
        public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
            int vertex;

            for (vertex = fromIndex; vertex<toIndex; vertex++) {
                rank.set(vertex, data.getRank(vertex));
            }
            Personalized_weighted_pagerank_from_set.checkCancellation(getOrigin());
        }

    }

    /**
     * Directed implementation: iterates until the summed rank change drops to the tolerance or the iteration limit is
     * reached, then divides the ranks by the number of source vertices and writes them to the output property.
     */
    @Procedure
public void personlaized_weighted_pagerank_from_setDirected0(GmGraphWithProperties input_graphWithProps, VertexSet input_source, double input_tol, double input_damp, int input_max_iter, boolean input_norm, @Edge String input_weightName, @Node String output_rankName) throws java.lang.InterruptedException{
        // The graph and the main vertex and edge tables are fetched once and handed to every loop
        // object below.
        GmGraph graph = input_graphWithProps.getGraph();
        GmVertexTableWithProperties vertexTable = input_graphWithProps.getMainVertexTable();
        GmEdgeTableWithProperties edgeTable = input_graphWithProps.getMainEdgeTable();
        // Rejects a graph that is not semi-sorted before anything is allocated. This check sits
        // outside the try block, so cleanup is not reached on that path.
        if (!graph.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
        }
        try {
            // The cast throws ClassCastException if the named edge property is not a
            // DoubleProperty. The size check then requires exactly one weight per edge.
            DoubleProperty weight = ((DoubleProperty) input_graphWithProps.getEdgePropertyByName(input_weightName));
            if (weight.size() != graph.numEdges()) {
                throw new IllegalArgumentException(weight +" is not a valid "+"edge"+" property for "+graph);
            }
            // The output property must likewise be a double property with exactly one entry per
            // vertex.
            DoubleProperty rank = ((DoubleProperty) input_graphWithProps.getVertexPropertyByName(output_rankName));
            if (rank.size() != graph.numVertices()) {
                throw new IllegalArgumentException(rank +" is not a valid "+"node"+" property for "+graph);
            }
            String dataName = "$mergedProperty10$0";
            // The merged block is sized by the main vertex table. It is registered under an
            // internal vertex property name and as a resource of this run.
            DirectedRankData data = new DirectedRankData(vertexTable.numVertices() );
            input_graphWithProps.addVertexPropertyByName(dataName, data);
            addResource(data);
            // Each phase follows the same pattern: create or reuse a loop object, assign the
            // shared graph, tables and properties to its fields, set the range 0 to numVertices
            // and call Parallel.foreach. The code after each call reads that loop's results.
            DirectedCopyRank copyRank = new DirectedCopyRank(getRuntimeConfig(), getOrigin());
            copyRank.graph = graph;
            copyRank.graphWithProps = input_graphWithProps;
            copyRank.vertexTable = vertexTable;
            copyRank.edgeTable = edgeTable;
            copyRank.rank = rank;
            copyRank.data = data;
            {
                copyRank.from = 0;
                copyRank.to = vertexTable.numVertices();
                Parallel.foreach(copyRank);
            }
            String outDegreeName = "$GDegree$7";
            // The degree, start-flag and next-rank arrays come from the data structure factory
            // with one slot per vertex. Each is registered by name and as a resource of this run.
            IntegerProperty outDegree = new IntegerProperty(getDataStructureFactory().allocateIntArray(vertexTable.numVertices()));
            input_graphWithProps.addVertexPropertyByName(outDegreeName, outDegree);
            addResource(outDegree);
            DirectedOutDegree computeOutDegree = new DirectedOutDegree(getRuntimeConfig(), getOrigin());
            computeOutDegree.graph = graph;
            computeOutDegree.graphWithProps = input_graphWithProps;
            computeOutDegree.vertexTable = vertexTable;
            computeOutDegree.edgeTable = edgeTable;
            computeOutDegree.outDegree = outDegree;
            {
                computeOutDegree.from = 0;
                computeOutDegree.to = vertexTable.numVertices();
                Parallel.foreach(computeOutDegree);
            }
            double dangling;
            double factor;
            double sourceCount = 0.0d;
            String isStartName = "$_G_is_start$3";
            BooleanProperty isStart = new BooleanProperty(getDataStructureFactory().allocateBooleanArray(vertexTable.numVertices()));
            input_graphWithProps.addVertexPropertyByName(isStartName, isStart);
            addResource(isStart);
            double nnode;
            double diff = 0.0d;
            // Counts the passes of the loop below; the loop condition compares it with
            // input_max_iter.
            int cnt = 0;
            cnt = 0;
            DirectedInitVertices initVertices = new DirectedInitVertices(getRuntimeConfig(), getOrigin());
            initVertices.graph = graph;
            initVertices.graphWithProps = input_graphWithProps;
            initVertices.vertexTable = vertexTable;
            initVertices.edgeTable = edgeTable;
            initVertices.weight = weight;
            initVertices.data = data;
            initVertices.isStart = isStart;
            {
                initVertices.from = 0;
                initVertices.to = vertexTable.numVertices();
                Parallel.foreach(initVertices);
            }
            // The set size is converted to an int; Math.toIntExact throws ArithmeticException if
            // it exceeds the int range. The start loop needs this value before it runs.
            sourceCount = Math.toIntExact(input_source.size());
            DirectedSetStartRank setStartRank = new DirectedSetStartRank(input_source, getRuntimeConfig(), getOrigin());
            setStartRank.graph = graph;
            setStartRank.graphWithProps = input_graphWithProps;
            setStartRank.vertexTable = vertexTable;
            setStartRank.edgeTable = edgeTable;
            setStartRank.source = input_source;
            setStartRank.isStart = isStart;
            setStartRank.sourceCount = sourceCount;
            setStartRank.data = data;
            {
                // No from or to is assigned here, because this loop object takes its elements from
                // the source set passed to its constructor.
                Parallel.foreach(setStartRank);
            }
            // Vertex count as a double, used only to spread the dangling rank evenly in the factor
            // below.
            nnode = vertexTable.numVertices();
            String rankNextName = "$_G_rank_next4$1";
            DoubleProperty rankNext = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(vertexTable.numVertices()));
            input_graphWithProps.addVertexPropertyByName(rankNextName, rankNext);
            addResource(rankNext);
            // These three loop objects are created once and reused on every pass. Their fields are
            // reassigned and their atomic totals reset before each run.
            DirectedDanglingSum danglingSumLoop = new DirectedDanglingSum(getRuntimeConfig(), getOrigin());
            DirectedComputeRank computeRank = new DirectedComputeRank(getRuntimeConfig(), getOrigin());
            DirectedCopyNextRank copyNextRank = new DirectedCopyNextRank(getRuntimeConfig(), getOrigin());
            // A do-while loop, so at least one pass runs even when input_max_iter is zero or
            // negative. Example: with tol 0.001 and max_iter 100, passes stop once diff is 0.001
            // or less, or after the 100th pass.
            do {
                cnt++;
                factor = 0.0d;
                // When normalization is off, factor stays 0 and the dangling pass is skipped. The
                // rank held by vertices without outgoing edges is then not handed on to any
                // vertex.
                if (input_norm) {
                    dangling = 0.0d;
                    danglingSumLoop.graph = graph;
                    danglingSumLoop.graphWithProps = input_graphWithProps;
                    danglingSumLoop.vertexTable = vertexTable;
                    danglingSumLoop.edgeTable = edgeTable;
                    // Resets the shared total so the sum of the previous pass is not carried into
                    // this one.
                    danglingSumLoop.danglingSum.set(dangling);
                    danglingSumLoop.data = data;
                    danglingSumLoop.outDegree = outDegree;
                    {
                        danglingSumLoop.from = 0;
                        danglingSumLoop.to = vertexTable.numVertices();
                        Parallel.foreach(danglingSumLoop);
                    }
                    dangling = danglingSumLoop.danglingSum.get();
                    // Spreads the dangling rank evenly over all vertices, scaled by damping.
                    // Example: damp 0.85, 100 vertices and a dangling rank of 0.2 give 0.85 / 100
                    // * 0.2 = 0.0017, added to every vertex.
                    factor = input_damp / nnode * dangling;
                }
                diff = 0.0d;
                // The change total needs the same reset, since the compute object is reused across
                // passes.
                computeRank.diff.set(diff);
                computeRank.data = data;
                computeRank.rankNext = rankNext;
                computeRank.graph = graph;
                computeRank.graphWithProps = input_graphWithProps;
                computeRank.vertexTable = vertexTable;
                computeRank.edgeTable = edgeTable;
                computeRank.weight = weight;
                computeRank.damp = input_damp;
                computeRank.isStart = isStart;
                computeRank.danglingFactor = factor;
                {
                    computeRank.from = 0;
                    computeRank.to = vertexTable.numVertices();
                    Parallel.foreach(computeRank);
                }
                // Total absolute change of this pass, read by the loop condition.
                diff = computeRank.diff.get();
                copyNextRank.graph = graph;
                copyNextRank.graphWithProps = input_graphWithProps;
                copyNextRank.vertexTable = vertexTable;
                copyNextRank.edgeTable = edgeTable;
                copyNextRank.rankNext = rankNext;
                copyNextRank.data = data;
                {
                    copyNextRank.from = 0;
                    copyNextRank.to = vertexTable.numVertices();
                    Parallel.foreach(copyNextRank);
                }
                // Checked once per pass, on top of the per-segment checks inside each loop.
                checkCancellation(getOrigin());
            } while (diff > input_tol && cnt < input_max_iter);
            
            // Normalization and write-back run once, after the last pass has been copied into the
            // block. This order means the output receives the divided ranks.
            DirectedNormalizeRank normalizeRank = new DirectedNormalizeRank(getRuntimeConfig(), getOrigin());
            normalizeRank.graph = graph;
            normalizeRank.graphWithProps = input_graphWithProps;
            normalizeRank.vertexTable = vertexTable;
            normalizeRank.edgeTable = edgeTable;
            normalizeRank.sourceCount = sourceCount;
            normalizeRank.data = data;
            {
                normalizeRank.from = 0;
                normalizeRank.to = vertexTable.numVertices();
                Parallel.foreach(normalizeRank);
            }
            DirectedWriteBack writeBack = new DirectedWriteBack(getRuntimeConfig(), getOrigin());
            writeBack.graph = graph;
            writeBack.graphWithProps = input_graphWithProps;
            writeBack.vertexTable = vertexTable;
            writeBack.edgeTable = edgeTable;
            writeBack.data = data;
            writeBack.rank = rank;
            {
                writeBack.from = 0;
                writeBack.to = vertexTable.numVertices();
                Parallel.foreach(writeBack);
            }
            return;
        } finally {
            // Runs on normal return and on any exception thrown inside the try block.
            cleanup();
        }
    }

    /**
     * Off-heap per-vertex storage holding the current rank and the sum of the outgoing edge weights side by side.
     */
    private static final class UndirectedRankData extends AbstractMergedProperty implements MemoryResource {
        /**
         * Same two-double layout as the directed block. The byte term contributes nothing because
         * it is multiplied by zero.
         */
        private static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();
        private static final long ENTRY_SIZE = UnsafeUtils.SIZE_OF_Double + (UnsafeUtils.SIZE_OF_Double + (0L * UnsafeUtils.SIZE_OF_Byte));

        private static final long rankOffset = 0;
        private static final long weightSumOffset = rankOffset + UnsafeUtils.SIZE_OF_Double;

        private final long baseAddress;
        private final long size;
        private boolean allocated = true;

        /**
         * One entry per vertex of the main vertex table, freed by close.
         */
        private UndirectedRankData(long size) {
            baseAddress = UnsafeUtils.allocateMemory(size * ENTRY_SIZE, false);
            this.size = size;
        }

        @Override
        public void close() {
            if (allocated) {
                UnsafeUtils.freeMemory(baseAddress, size * ENTRY_SIZE);
                allocated = false;
            }
        }

       private long getRankAddress(long index) {
        return baseAddress + (index * ENTRY_SIZE) + rankOffset;
      }

      private double getRank(long index) {
        return UNSAFE.getDouble(null, getRankAddress(index));
      }

      private void setRank(long index, double value) {
        UNSAFE.putDouble(null, getRankAddress(index), value);
      }

        private long getWeightSumAddress(long index) {
            return baseAddress + (index * ENTRY_SIZE) + weightSumOffset;
        }

        private double getWeightSum(long index) {
          return UNSAFE.getDouble(null, getWeightSumAddress(index));
        }

        private void setWeightSum(long index, double value) {
          UNSAFE.putDouble(null, getWeightSumAddress(index), value);
        }
      }
    
    /**
     * Same copy of the output rank property into the block as in the directed path.
     */
    private final class UndirectedCopyRank
            extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        UndirectedRankData data;
        DoubleProperty rank;

        UndirectedGmGraph undirectedGraph;
        GmGraphWithProperties graphWithProps;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties iterVertexTable;

        private UndirectedCopyRank(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return this.runtimeConfig;
        }

        private TaskContext getOrigin() {
            return this.origin;
        }

        @LoopName("_foreach146")
        public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
            int vertex;

            for (vertex = fromIndex; vertex<toIndex; vertex++) {
                data.setRank(vertex, rank.get(vertex));
            }
            Personalized_weighted_pagerank_from_set.checkCancellation(getOrigin());
        }

    }

    /**
     * In the undirected path, the degree reported by the vertex table decides whether the dangling
     * pass counts a vertex.
     */
    private final class UndirectedOutDegree
            extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        IntegerProperty outDegree;

        UndirectedGmGraph undirectedGraph;
        GmGraphWithProperties graphWithProps;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties iterVertexTable;

        private UndirectedOutDegree(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return this.runtimeConfig;
        }

        private TaskContext getOrigin() {
            return this.origin;
        }

        @LoopName("_foreach147")
        public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
            int vertex;

            for (vertex = fromIndex; vertex<toIndex; vertex++) {
                outDegree.set(vertex, ((int) vertexTable.outDegree(vertex)));
            }
            Personalized_weighted_pagerank_from_set.checkCancellation(getOrigin());
        }

    }

   /**
    * Differs from the directed init loop only in how the weight of an adjacency position is looked
    * up, which goes through the graph's edge id getter.
    */
   private final class UndirectedInitVertices
            extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        BooleanProperty isStart;
        UndirectedRankData data;
        DoubleProperty weight;

        UndirectedGmGraph undirectedGraph;
        GmGraphWithProperties graphWithProps;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties mergedVertexTable;

        private UndirectedInitVertices(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return this.runtimeConfig;
        }

        private TaskContext getOrigin() {
            return this.origin;
        }

        @LoopName("_foreach148")
        public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
            long end;
            int vertex;
            long outNbrEdge;

            double outWeightSum;
            outWeightSum = 0.0d;
            for (vertex = fromIndex; vertex<toIndex; vertex++) {

                outWeightSum = 0.0d;
                for (end = edgeTable.begin((vertex + 1)), outNbrEdge = edgeTable.begin(vertex); outNbrEdge<end; outNbrEdge++) {
                    // edge properties are indexed by edge id, not by adjacency position
                    outWeightSum += weight.get(undirectedGraph.getEdgeIdGetter().getEdgeId(outNbrEdge));
                }

                data.setWeightSum(vertex, outWeightSum);
                data.setRank(vertex, 0d);
                isStart.set(vertex, false);
            }
            Personalized_weighted_pagerank_from_set.checkCancellation(getOrigin());
        }

    }

    /**
     * Seeds each source vertex as in the directed path: its start flag is set and its rank becomes
     * 1 / sourceCount.
     */
    private final class UndirectedSetStartRank
            extends ThreadPool.ForEachIntElement {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        UndirectedRankData data;
        double sourceCount = 0.0d;
        BooleanProperty isStart;
        VertexSet source;

        UndirectedGmGraph undirectedGraph;
        GmGraphWithProperties graphWithProps;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;

        private UndirectedSetStartRank(VertexSet collection, RuntimeConfig runtimeConfig, TaskContext origin) {
            super(collection);
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        public void processElement(int vertex)
                throws InterruptedException {
            GmVertexTableWithProperties tVertexTable;
            tVertexTable = vertexTable;
            isStart.set(vertex, true);
            data.setRank(vertex, (1.0d/sourceCount));
            Personalized_weighted_pagerank_from_set.checkCancellation(Personalized_weighted_pagerank_from_set.this.getOrigin());
        }

    }

    /**
     * Dangling total for the undirected path, accumulated per segment and added atomically once
     * per segment.
     */
    private final class UndirectedDanglingSum
            extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        IntegerProperty outDegree;
        UndirectedRankData data;
        GmAtomicDouble danglingSum = new GmAtomicDouble(0.0d);

        UndirectedGmGraph undirectedGraph;
        GmGraphWithProperties graphWithProps;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties n9VertexTable;

        private UndirectedDanglingSum(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return this.runtimeConfig;
        }

        private TaskContext getOrigin() {
            return this.origin;
        }

        @LoopName("_foreach151")
        public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
            int vertex;

            double dangling;
            dangling = 0.0d;
            for (vertex = fromIndex; vertex<toIndex; vertex++) {
                if (outDegree.get(vertex) == 0) {
                    dangling += data.getRank(vertex);
                }
            }
            danglingSum.atomicAdd(dangling);
            Personalized_weighted_pagerank_from_set.checkCancellation(getOrigin());
        }

    }

   /**
    * Undirected counterpart of the compute loop. The formula and the restart rule are the same;
    * only the weight lookup differs.
    */
   private final class UndirectedComputeRank
            extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        double danglingFactor = 0.0d;
        BooleanProperty isStart;
        double damp;
        DoubleProperty weight;

        UndirectedGmGraph undirectedGraph;
        DoubleProperty rankNext;
        UndirectedRankData data;
        GmAtomicDouble diff = new GmAtomicDouble(0.0d);

        GmGraphWithProperties graphWithProps;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties mergedVertexTable;

        private UndirectedComputeRank(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return this.runtimeConfig;
        }

        private TaskContext getOrigin() {
            return this.origin;
        }

        @LoopName("_foreach152")
        public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
            long end;
            int vertex;
            long srcNbr;
            int srcNbr0;

            double sum;
            double val;
            double localDiff;
            localDiff = 0.0d;
            for (vertex = fromIndex; vertex<toIndex; vertex++) {
                rankNext.set(vertex, data.getRank(vertex));

                sum = 0.0d;
                for (end = edgeTable.rBegin((vertex + 1)), srcNbr = edgeTable.rBegin(vertex); srcNbr<end; srcNbr++) {
                    srcNbr0 = edgeTable.rNodeIdx(srcNbr);
                    // The weight index takes two steps. eRev2Idx turns the reverse position into
                    // an adjacency position, and the edge id getter turns that into the edge id.
                    // The division by the neighbour's weight sum behaves as in the directed loop.
                    sum += data.getRank(srcNbr0) * weight.get(undirectedGraph.getEdgeIdGetter().getEdgeId(edgeTable.eRev2Idx(srcNbr))) / data.getWeightSum(srcNbr0);
                }

                // the restart probability only goes to the source vertices
                val = isStart.get(vertex) ? 1.0d - damp : 0.0d;
                val += damp * sum + danglingFactor;

                rankNext.set(vertex, val);
                // Change against the previous pass, summed per segment and published once below.
                localDiff += Math.abs((val - data.getRank(vertex)));
            }

            diff.atomicAdd(localDiff);
            Personalized_weighted_pagerank_from_set.checkCancellation(getOrigin());
        }

    }
    
    /**
     * Copies the next ranks into the block only after the compute loop has finished, so all reads
     * in that loop see the previous pass.
     */
    private final class UndirectedCopyNextRank
            extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        UndirectedRankData data;
        DoubleProperty rankNext;

        UndirectedGmGraph undirectedGraph;
        GmGraphWithProperties graphWithProps;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties tVertexTable;

        private UndirectedCopyNextRank(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return this.runtimeConfig;
        }

        private TaskContext getOrigin() {
            return this.origin;
        }

        @LoopName("_foreach154")
        public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
            int vertex;

            for (vertex = fromIndex; vertex<toIndex; vertex++) {
                data.setRank(vertex, rankNext.get(vertex));
            }
            Personalized_weighted_pagerank_from_set.checkCancellation(getOrigin());
        }

    }
    
    /**
     * Divides each rank by the source count; with an empty source set the divisor is 0.
     */
    private final class UndirectedNormalizeRank
            extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        UndirectedRankData data;
        double sourceCount = 0.0d;

        UndirectedGmGraph undirectedGraph;
        GmGraphWithProperties graphWithProps;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties n10VertexTable;

        private UndirectedNormalizeRank(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return this.runtimeConfig;
        }

        private TaskContext getOrigin() {
            return this.origin;
        }

        @LoopName("_foreach155")
        public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
            int vertex;

            for (vertex = fromIndex; vertex<toIndex; vertex++) {
                data.setRank(vertex, data.getRank(vertex)/sourceCount);
            }
            Personalized_weighted_pagerank_from_set.checkCancellation(getOrigin());
        }

    }
    
    /**
     * Writes the final ranks from the block into the output property.
     */
    private final class UndirectedWriteBack
            extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        DoubleProperty rank;
        UndirectedRankData data;

        UndirectedGmGraph undirectedGraph;
        GmGraphWithProperties graphWithProps;
        GmVertexTableWithProperties vertexTable;
        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties iterVertexTable;

        private UndirectedWriteBack(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return this.runtimeConfig;
        }

        private TaskContext getOrigin() {
            return this.origin;
        }

        @LoopName("_foreach156")
        public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
            int vertex;

            for (vertex = fromIndex; vertex<toIndex; vertex++) {
                rank.set(vertex, data.getRank(vertex));
            }
            Personalized_weighted_pagerank_from_set.checkCancellation(getOrigin());
        }

    }
    
    /**
     * Runs the same phases, order and stopping rule as the directed procedure. It casts the graph
     * to UndirectedGmGraph and hands it to each loop object for edge id lookups.
     */
    @Procedure
public void personlaized_weighted_pagerank_from_setUndirected0(GmGraphWithProperties input_graphWithProps, VertexSet input_source, double input_tol, double input_damp, int input_max_iter, boolean input_norm, @Edge String input_weightName, @Node String output_rankName) throws java.lang.InterruptedException{
        // The cast throws ClassCastException if this method is called directly with a graph that
        // is not undirected. The proxy calls it only after an instanceof check.
        UndirectedGmGraph graph = ((UndirectedGmGraph) input_graphWithProps.getGraph());
        GmVertexTableWithProperties vertexTable = input_graphWithProps.getMainVertexTable();
        GmEdgeTableWithProperties edgeTable = input_graphWithProps.getMainEdgeTable();
        if (!graph.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
        }
        try {
            DoubleProperty weight = ((DoubleProperty) input_graphWithProps.getEdgePropertyByName(input_weightName));
            // Requires exactly one weight per edge, counted by the undirected graph's numEdges.
            if (weight.size() != graph.numEdges()) {
                throw new IllegalArgumentException(weight +" is not a valid "+"edge"+" property for "+graph);
            }
            DoubleProperty rank = ((DoubleProperty) input_graphWithProps.getVertexPropertyByName(output_rankName));
            if (rank.size() != graph.numVertices()) {
                throw new IllegalArgumentException(rank +" is not a valid "+"node"+" property for "+graph);
            }
            // Registered under its own internal name and as a resource of this run, like the
            // directed block.
            String dataName = "$mergedProperty11$0";
            UndirectedRankData data = new UndirectedRankData(vertexTable.numVertices() );
            input_graphWithProps.addVertexPropertyByName(dataName, data);
            addResource(data);
            UndirectedCopyRank copyRank = new UndirectedCopyRank(getRuntimeConfig(), getOrigin());
            copyRank.undirectedGraph = graph;
            copyRank.graphWithProps = input_graphWithProps;
            copyRank.vertexTable = vertexTable;
            copyRank.edgeTable = edgeTable;
            copyRank.rank = rank;
            copyRank.data = data;
            {
                copyRank.from = 0;
                copyRank.to = vertexTable.numVertices();
                Parallel.foreach(copyRank);
            }
            String outDegreeName = "$GDegree$6";
            IntegerProperty outDegree = new IntegerProperty(getDataStructureFactory().allocateIntArray(vertexTable.numVertices()));
            input_graphWithProps.addVertexPropertyByName(outDegreeName, outDegree);
            addResource(outDegree);
            UndirectedOutDegree computeOutDegree = new UndirectedOutDegree(getRuntimeConfig(), getOrigin());
            computeOutDegree.undirectedGraph = graph;
            computeOutDegree.graphWithProps = input_graphWithProps;
            computeOutDegree.vertexTable = vertexTable;
            computeOutDegree.edgeTable = edgeTable;
            computeOutDegree.outDegree = outDegree;
            {
                computeOutDegree.from = 0;
                computeOutDegree.to = vertexTable.numVertices();
                Parallel.foreach(computeOutDegree);
            }
            double dangling;
            double factor;
            double sourceCount = 0.0d;
            String isStartName = "$_G_is_start$2";
            BooleanProperty isStart = new BooleanProperty(getDataStructureFactory().allocateBooleanArray(vertexTable.numVertices()));
            input_graphWithProps.addVertexPropertyByName(isStartName, isStart);
            addResource(isStart);
            double nnode;
            double diff = 0.0d;
            int cnt = 0;
            cnt = 0;
            UndirectedInitVertices initVertices = new UndirectedInitVertices(getRuntimeConfig(), getOrigin());
            initVertices.undirectedGraph = graph;
            initVertices.graphWithProps = input_graphWithProps;
            initVertices.vertexTable = vertexTable;
            initVertices.edgeTable = edgeTable;
            initVertices.weight = weight;
            initVertices.data = data;
            initVertices.isStart = isStart;
            {
                initVertices.from = 0;
                initVertices.to = vertexTable.numVertices();
                Parallel.foreach(initVertices);
            }

            // Converted with Math.toIntExact before seeding, so a set larger than the int range
            // throws ArithmeticException before any rank is seeded.
            sourceCount = Math.toIntExact(input_source.size());
            UndirectedSetStartRank setStartRank = new UndirectedSetStartRank(input_source, getRuntimeConfig(), getOrigin());
            setStartRank.undirectedGraph = graph;
            setStartRank.graphWithProps = input_graphWithProps;
            setStartRank.vertexTable = vertexTable;
            setStartRank.edgeTable = edgeTable;
            setStartRank.source = input_source;
            setStartRank.isStart = isStart;
            setStartRank.sourceCount = sourceCount;
            setStartRank.data = data;
            {
                Parallel.foreach(setStartRank);
            }
            nnode = vertexTable.numVertices();
            String rankNextName = "$_G_rank_next4$0";
            DoubleProperty rankNext = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(vertexTable.numVertices()));
            input_graphWithProps.addVertexPropertyByName(rankNextName, rankNext);
            addResource(rankNext);
            UndirectedDanglingSum danglingSumLoop = new UndirectedDanglingSum(getRuntimeConfig(), getOrigin());
            UndirectedComputeRank computeRank = new UndirectedComputeRank(getRuntimeConfig(), getOrigin());
            UndirectedCopyNextRank copyNextRank = new UndirectedCopyNextRank(getRuntimeConfig(), getOrigin());
            // At least one pass runs. Passes end when the change total is at most input_tol or cnt
            // reaches input_max_iter.
            do {
                cnt++;
                factor = 0.0d;
                if (input_norm) {
                    dangling = 0.0d;
                    danglingSumLoop.undirectedGraph = graph;
                    danglingSumLoop.graphWithProps = input_graphWithProps;
                    danglingSumLoop.vertexTable = vertexTable;
                    danglingSumLoop.edgeTable = edgeTable;
                    danglingSumLoop.danglingSum.set(dangling);
                    danglingSumLoop.data = data;
                    danglingSumLoop.outDegree = outDegree;
                    {
                        danglingSumLoop.from = 0;
                        danglingSumLoop.to = vertexTable.numVertices();
                        Parallel.foreach(danglingSumLoop);
                    }
                    dangling = danglingSumLoop.danglingSum.get();
                    // Computed only when input_norm is set; otherwise factor stays 0 for this
                    // pass.
                    factor = input_damp / nnode * dangling;
                }
                diff = 0.0d;
                computeRank.diff.set(diff);
                computeRank.data = data;
                computeRank.rankNext = rankNext;
                computeRank.undirectedGraph = graph;
                computeRank.graphWithProps = input_graphWithProps;
                computeRank.vertexTable = vertexTable;
                computeRank.edgeTable = edgeTable;
                computeRank.weight = weight;
                computeRank.damp = input_damp;
                computeRank.isStart = isStart;
                computeRank.danglingFactor = factor;
                {
                    computeRank.from = 0;
                    computeRank.to = vertexTable.numVertices();
                    Parallel.foreach(computeRank);
                }
                // Read after Parallel.foreach, so the total holds the contribution of every
                // segment.
                diff = computeRank.diff.get();
                copyNextRank.undirectedGraph = graph;
                copyNextRank.graphWithProps = input_graphWithProps;
                copyNextRank.vertexTable = vertexTable;
                copyNextRank.edgeTable = edgeTable;
                copyNextRank.rankNext = rankNext;
                copyNextRank.data = data;
                {
                    copyNextRank.from = 0;
                    copyNextRank.to = vertexTable.numVertices();
                    Parallel.foreach(copyNextRank);
                }
                checkCancellation(getOrigin());
            } while (diff > input_tol && cnt < input_max_iter);
            // Runs once after the last pass and before the write-back, so the output holds ranks
            // divided by the source count.
            UndirectedNormalizeRank normalizeRank = new UndirectedNormalizeRank(getRuntimeConfig(), getOrigin());
            normalizeRank.undirectedGraph = graph;
            normalizeRank.graphWithProps = input_graphWithProps;
            normalizeRank.vertexTable = vertexTable;
            normalizeRank.edgeTable = edgeTable;
            normalizeRank.sourceCount = sourceCount;
            normalizeRank.data = data;
            {
                normalizeRank.from = 0;
                normalizeRank.to = vertexTable.numVertices();
                Parallel.foreach(normalizeRank);
            }
            UndirectedWriteBack writeBack = new UndirectedWriteBack(getRuntimeConfig(), getOrigin());
            writeBack.undirectedGraph = graph;
            writeBack.graphWithProps = input_graphWithProps;
            writeBack.vertexTable = vertexTable;
            writeBack.edgeTable = edgeTable;
            writeBack.data = data;
            writeBack.rank = rank;
            {
                writeBack.from = 0;
                writeBack.to = vertexTable.numVertices();
                Parallel.foreach(writeBack);
            }
            return;
        } finally {
            // Reached on return and on any exception thrown inside the try block.
            cleanup();
        }
    }
    
    /**
     * Checks that the graph is semi-sorted and then always throws UnsupportedOperationException,
     * so no ranks are computed for multitable graphs.
     */
    @Procedure
    public void personlaized_weighted_pagerank_from_setHeterogeneous0(GmGraphWithProperties input_heteroGraphWithProps, VertexSet input_source, double input_tol, double input_damp, int input_max_iter, boolean input_norm, @Edge String input_weightName, @Node String output_rankName) throws java.lang.InterruptedException{
        GmGraph heteroGraph = input_heteroGraphWithProps.getGraph();
        // A graph that is not semi-sorted gets IllegalArgumentException instead, before the try
        // block.
        if (!heteroGraph.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + heteroGraph + " is not semi-sorted");
        }
        try {
            // Thrown on every call; the finally block still calls cleanup.
            throw new UnsupportedOperationException("the following features are not supported for heterogeneous graphs: collections containing graph types");
        } finally {
            cleanup();
        }
    }

    /**
     * Reports which argument positions are outputs. For each of the four procedure names only
     * index 7 is true; indices 0 to 6 are false.
     */
    public boolean isOutArg(String procedureName, int argIndex) {
        // A null name fails at once with NullPointerException carrying this message, before the
        // switch.
        Objects.requireNonNull(procedureName, "procedureName must not be null");
        boolean retval;
        // The name must match one of the four procedure names exactly; any other name throws
        // IllegalArgumentException in the default branch.
        switch (procedureName) {
            case "personlaized_weighted_pagerank_from_set":
            switch (argIndex) {
            case 0:
            retval = false;
            break;
            case 1:
            retval = false;
            break;
            case 2:
            retval = false;
            break;
            case 3:
            retval = false;
            break;
            case 4:
            retval = false;
            break;
            case 5:
            retval = false;
            break;
            case 6:
            retval = false;
            break;
            case 7:
            // Position 7 is output_rankName, the vertex property that receives the ranks.
            retval = true;
            break;
            default:
            // An index outside 0 to 7 throws instead of returning false.
            throw new IllegalArgumentException("invalid argument index " + argIndex
            + " for procedure " + procedureName);
            }
            break;
            case "personlaized_weighted_pagerank_from_setDirected0":
            switch (argIndex) {
            case 0:
            retval = false;
            break;
            case 1:
            retval = false;
            break;
            case 2:
            retval = false;
            break;
            case 3:
            retval = false;
            break;
            case 4:
            retval = false;
            break;
            case 5:
            retval = false;
            break;
            case 6:
            retval = false;
            break;
            case 7:
            retval = true;
            break;
            default:
            throw new IllegalArgumentException("invalid argument index " + argIndex
            + " for procedure " + procedureName);
            }
            break;
            case "personlaized_weighted_pagerank_from_setUndirected0":
            switch (argIndex) {
            case 0:
            retval = false;
            break;
            case 1:
            retval = false;
            break;
            case 2:
            retval = false;
            break;
            case 3:
            retval = false;
            break;
            case 4:
            retval = false;
            break;
            case 5:
            retval = false;
            break;
            case 6:
            retval = false;
            break;
            case 7:
            retval = true;
            break;
            default:
            throw new IllegalArgumentException("invalid argument index " + argIndex
            + " for procedure " + procedureName);
            }
            break;
            case "personlaized_weighted_pagerank_from_setHeterogeneous0":
            switch (argIndex) {
            case 0:
            retval = false;
            break;
            case 1:
            retval = false;
            break;
            case 2:
            retval = false;
            break;
            case 3:
            retval = false;
            break;
            case 4:
            retval = false;
            break;
            case 5:
            retval = false;
            break;
            case 6:
            retval = false;
            break;
            case 7:
            retval = true;
            break;
            default:
            throw new IllegalArgumentException("invalid argument index " + argIndex
            + " for procedure " + procedureName);
            }
            break;
            default:
            // Unknown procedure names end here. Every branch that reaches the return has assigned
            // retval.
            throw new IllegalArgumentException("unknown procedure name: " + procedureName);
        }return retval;
    }
}
