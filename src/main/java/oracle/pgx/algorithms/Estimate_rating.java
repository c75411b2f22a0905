/*
 * Computes, for every vertex of a graph, an estimated rating for one given user vertex. Vertices
 * flagged in a boolean property, and vertices for which the edge check from the user is true, get
 * 0.0. Every other vertex gets the dot product of the user's feature vector and its own over the
 * first vectorLength components. The proxy entry point picks one of three procedures by graph
 * kind: undirected, multi-table, or otherwise directed. Each procedure checks that the graph is
 * semi-sorted, fills the fields of an inner loop object and hands it to Parallel.foreach, which
 * calls doSegment on index ranges. The directed and undirected procedures resolve their properties
 * once on the graph, while the heterogeneous one runs once per vertex table and resolves
 * properties by name inside each segment.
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
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.util.vectors.DoubleVectProperty;
import oracle.pgx.runtime.util.vectors.DoubleVectors;

/**
 * Declares no fields of its own. All per-call values are copied into a loop object created inside
 * each procedure, so separate calls do not share loop state through this class.
 */
public final class Estimate_rating extends App {

    /**
     * Delegates with a null origin, which every loop later hands to checkCancellation after each
     * of its segments.
     */
    public Estimate_rating() {
        this(null);
    }

    public Estimate_rating(TaskContext origin) {
        super(origin);
    }

    /**
     * The undirected test comes first, so an undirected graph takes the undirected path even if it
     * also reports isMultitable. Only graphs that are not undirected are tested for multiple
     * tables, and everything else falls through to the directed procedure.
     */
    @ProxyProcedure
    public void compute_estimated_rating(GmGraphWithProperties graphWithProperties, @Node int user,
            @Node GmVertexTableWithProperties userVertexTableProperties, @Node String isLeftName,
            int vectorLength, @Node String featureName, @Node String estimatedRatingName)
            throws InterruptedException {

        if (graphWithProperties.getGraph() instanceof UndirectedGmGraph) {
            compute_estimated_ratingUndirected0(
                    graphWithProperties, user, userVertexTableProperties, isLeftName, vectorLength,
                    featureName, estimatedRatingName);
        } else if (graphWithProperties.getGraph().isMultitable()) {
            // Multi-table graphs need the per-table procedure because the other two index
            // properties of the whole graph with one shared vertex index.
            compute_estimated_ratingHeterogeneous0(
                    graphWithProperties, user, userVertexTableProperties, isLeftName, vectorLength,
                    featureName, estimatedRatingName);
        } else {
            compute_estimated_ratingDirected0(
                    graphWithProperties, user, userVertexTableProperties, isLeftName, vectorLength,
                    featureName, estimatedRatingName);
        }
    }

    @Procedure
    public void compute_estimated_ratingDirected0(GmGraphWithProperties graphWithProperties,
            @Node int user, @Node GmVertexTableWithProperties userVertexTableProperties,
            @Node String isLeftName, int vectorLength, @Node String featureName,
            @Node String estimatedRatingName) throws InterruptedException {
        // region declaration
        GmGraph graph = graphWithProperties.getGraph();
        // The main vertex table's vertex count sets the loop's upper bound below. Both tables are
        // also copied into the loop object.
        GmVertexTableWithProperties graphVertexTable = graphWithProperties.getMainVertexTable();
        GmEdgeTableWithProperties graphEdgeTable = graphWithProperties.getMainEdgeTable();
        // endregion declaration

        // region initialization
        if (!graph.isSemiSorted()) {
            // This check runs before the try block and before any property is read or written. A
            // graph that is not semi-sorted therefore leaves the output property untouched, and
            // cleanup is not reached.
            throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
        }
        // endregion initialization
        try {
            {
                // region imports
                GmVertexTableWithProperties userVertexTable;
                // The user's table is copied into the loop object as is, and the directed loop
                // does not read it. The user is addressed only through the plain vertex index.
                userVertexTable = userVertexTableProperties;
                // endregion imports

                // region property initalization
                BooleanProperty isLeft =
                        (BooleanProperty) graphWithProperties.getVertexPropertyByName(isLeftName);
                // Each of the three properties must have exactly one entry per graph vertex,
                // because doSegment indexes all of them with the same index n. A size mismatch
                // throws before anything is written. A property of a different class fails even
                // earlier, with a ClassCastException from the cast.
                if (isLeft.size() != graph.numVertices()) {
                    throw new IllegalArgumentException(isLeft + " is not a valid " + "node"
                            + " property for " + graph);
                }
                // Holds one vector per vertex. Only the first vectorLength components of the
                // user's vector and of each vertex's vector are read.
                DoubleVectProperty feature =
                        (DoubleVectProperty) graphWithProperties.getVertexPropertyByName(featureName);
                if (feature.size() != graph.numVertices()) {
                    throw new IllegalArgumentException(feature + " is not a valid " + "node"
                            + " property for " + graph);
                }
                // The only property the algorithm writes. Every index in the loop range receives
                // either 0.0 or a dot product, so no earlier value survives for those vertices.
                DoubleProperty estimatedRating = (DoubleProperty) graphWithProperties
                        .getVertexPropertyByName(estimatedRatingName);
                if (estimatedRating.size() != graph.numVertices()) {
                    throw new IllegalArgumentException(estimatedRating + " is not a valid " + "node"
                            + " property for " + graph);
                }
                // endregion property initalization

                // region vertex iteration
                {
                    // region algorithm
                    DirectedEstimateLoop loop =
                            new DirectedEstimateLoop(getRuntimeConfig(), getOrigin());
                    // Inputs are passed as fields rather than arguments, because doSegment
                    // receives nothing but an index range.
                    loop.feature = feature;
                    loop.user = user;
                    loop.userVertexTable = userVertexTable;
                    loop.graph = graph;
                    loop.graphWithProperties = graphWithProperties;
                    loop.graphVertexTable = graphVertexTable;
                    loop.graphEdgeTable = graphEdgeTable;
                    loop.estimatedRating = estimatedRating;
                    loop.isLeft = isLeft;
                    loop.vectorLength = vectorLength;
                    // The range is every vertex of the main vertex table, from 0 up to but not
                    // including numVertices.
                    loop.from = 0;
                    loop.to = graphVertexTable.numVertices();
                    // doSegment is called with sub-ranges of [from, to). Each index n writes only
                    // estimatedRating at n, so no two segments write the same entry.
                    Parallel.foreach(loop);
                    // endregion algorithm
                }
                // endregion vertex iteration
            }
        } finally {
            // Runs when the loop finishes and also when a property check or the loop throws inside
            // the try.
            cleanup();
        }
    }

    /**
     * Follows the same steps as the directed procedure. The only difference is that the graph is
     * cast to UndirectedGmGraph, so the edge test in its loop is that class's hasEdgeTo.
     */
    @Procedure
    public void compute_estimated_ratingUndirected0(GmGraphWithProperties graphWithProperties,
            @Node int user, @Node GmVertexTableWithProperties userVertexTableProperties,
            @Node String isLeftName, int vectorLength, @Node String featureName,
            @Node String estimatedRatingName) throws InterruptedException {
        // region declaration
        UndirectedGmGraph graph = (UndirectedGmGraph) graphWithProperties.getGraph();
        GmVertexTableWithProperties graphVertexTable = graphWithProperties.getMainVertexTable();
        GmEdgeTableWithProperties graphEdgeTable = graphWithProperties.getMainEdgeTable();
        // endregion declaration

        // region initialization
        if (!graph.isSemiSorted()) {
            // As in the directed procedure, this exception is thrown outside the try, before any
            // property is touched.
            throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
        }
        // endregion initialization
        try {
            {
                // region imports
                GmVertexTableWithProperties userVertexTable;
                userVertexTable = userVertexTableProperties;
                // endregion imports

                // region property initalization
                BooleanProperty isLeft =
                        (BooleanProperty) graphWithProperties.getVertexPropertyByName(isLeftName);
                // Same per-vertex size rule as the directed procedure, because the undirected loop
                // indexes every property with the same n.
                if (isLeft.size() != graph.numVertices()) {
                    throw new IllegalArgumentException(isLeft + " is not a valid " + "node"
                            + " property for " + graph);
                }
                DoubleVectProperty feature =
                        (DoubleVectProperty) graphWithProperties.getVertexPropertyByName(featureName);
                if (feature.size() != graph.numVertices()) {
                    throw new IllegalArgumentException(feature + " is not a valid " + "node"
                            + " property for " + graph);
                }
                DoubleProperty estimatedRating = (DoubleProperty) graphWithProperties
                        .getVertexPropertyByName(estimatedRatingName);
                if (estimatedRating.size() != graph.numVertices()) {
                    throw new IllegalArgumentException(estimatedRating + " is not a valid " + "node"
                            + " property for " + graph);
                }
                // endregion property initalization

                // region vertex iteration
                {
                    // region algorithm
                    UndirectedEstimateLoop loop =
                            new UndirectedEstimateLoop(getRuntimeConfig(), getOrigin());
                    loop.feature = feature;
                    loop.user = user;
                    loop.userVertexTable = userVertexTable;
                    loop.graph = graph;
                    loop.graphWithProperties = graphWithProperties;
                    loop.graphVertexTable = graphVertexTable;
                    loop.graphEdgeTable = graphEdgeTable;
                    loop.estimatedRating = estimatedRating;
                    loop.isLeft = isLeft;
                    loop.vectorLength = vectorLength;
                    loop.from = 0;
                    loop.to = graphVertexTable.numVertices();
                    // Writes are again disjoint across segments: index n writes only
                    // estimatedRating at n.
                    Parallel.foreach(loop);
                    // endregion algorithm
                }
                // endregion vertex iteration
            }
        } finally {
            cleanup();
        }
    }

    /**
     * The parameter userVertexTable is the table that the user index addresses. The user's feature
     * vector is read from that table, while each other vertex is read from the table it belongs
     * to.
     */
    @Procedure
    public void compute_estimated_ratingHeterogeneous0(GmGraphWithProperties graphWithProperties,
            @Node int user, @Node GmVertexTableWithProperties userVertexTable,
            @Node String isLeftName, int vectorLength, @Node String featureName,
            @Node String estimatedRatingName) throws InterruptedException {
        // region declaration
        GmGraph graph = graphWithProperties.getGraph();
        // endregion declaration

        // region initialization
        if (!graph.isSemiSorted()) {
            // Thrown before the try, so cleanup is skipped and no vertex table is visited.
            throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
        }
        // endregion initialization
        try {
            {
                // region vertex iteration
                {
                    // region algorithm
                    HeterogeneousEstimateLoop loop =
                            new HeterogeneousEstimateLoop(getRuntimeConfig(), getOrigin());
                    // One loop object is reused for every vertex table, and its fields are
                    // reassigned before each foreach call. Each call therefore has to complete
                    // before the next table's values overwrite the fields.
                    for (GmVertexTableWithProperties vertexTable : graphWithProperties
                            .getVertexTables()) {
                        GmSetProperty<String> vertexLabels = vertexTable.getVertexLabels();
                        loop.vertexTable = vertexTable;
                        loop.vertexLabels = vertexLabels;
                        loop.from = 0;
                        // Indices restart at 0 for each table. The n seen in doSegment is
                        // therefore a position inside the current table, not a graph-wide vertex
                        // id.
                        loop.to = vertexTable.numVertices();
                        loop.featureName = featureName;
                        loop.user = user;
                        loop.userVertexTable = userVertexTable;
                        loop.graph = graph;
                        loop.graphWithProperties = graphWithProperties;
                        loop.estimatedRatingName = estimatedRatingName;
                        loop.isLeftName = isLeftName;
                        loop.vectorLength = vectorLength;
                        Parallel.foreach(loop);
                    }
                    // endregion algorithm
                }
                // endregion vertex iteration
            }
        } finally {
            // Runs after all tables are processed, or as soon as any table's loop throws. In that
            // case the remaining tables are not visited.
            cleanup();
        }
    }

    /**
     * Loop body for a directed single-table graph. The procedure sets every field it reads before
     * Parallel.foreach. doSegment only reads these fields and writes into estimatedRating.
     */
    private final class DirectedEstimateLoop extends ThreadPool.ForEachInt {
        /**
         * Fixed at construction. The origin is what each segment passes to the cancellation check.
         */
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        /**
         * Number of leading components multiplied. With 0 the inner loop never runs, so every
         * vertex that is not excluded gets 0.0.
         */
        int vectorLength;
        BooleanProperty isLeft;
        DoubleProperty estimatedRating;
        GmGraph graph;
        /**
         * Vertex index whose feature vector is the left operand for every n. It is also the source
         * index in the edge test that excludes vertices.
         */
        int user;
        GmVertexTableWithProperties userVertexTable;
        DoubleVectProperty feature;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties graphVertexTable;
        GmEdgeTableWithProperties graphEdgeTable;
        GmVertexTableWithProperties vertexTable;

        private DirectedEstimateLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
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
         * For each n in the segment, it writes 0.0 when isLeft is true or when hasEdgeTo(user, n)
         * is true, and otherwise writes the dot product. When n equals the user and there is no
         * such edge, the user gets the dot product of its vector with itself.
         */
        @LoopName("_foreach65")
        public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
            double resultPrim;
            {
                // region input initialization
                {
                    // region local variables
                    long lhs = DoubleVectors.createVector(vectorLength);
                    // lhs and rhs are vector handles allocated once per segment and reused for
                    // every n in it. They are released with destroyVector after the segment's last
                    // vertex.
                    long rhs = DoubleVectors.createVector(vectorLength);
                    // endregion local variables

                    // region neighbor iteration
                    for (int n = fromIndex; n < toIndex; n++) {

                        // region conditionals
                        if (isLeft.get(n)) {
                            // The flag is tested first, so a flagged vertex gets 0.0 without the
                            // edge test ever running.
                            estimatedRating.set(n, 0.0);
                        } else if (graph.hasEdgeTo(user, n)) {
                            // The edge test is the second exclusion. A vertex passes to the dot
                            // product only when both this test and the flag are false.
                            estimatedRating.set(n, 0.0);
                        } else {
                            resultPrim = 0;

                            // region assignments
                            resultPrim = 0;
                            // endregion assignments

                            // region inputvector iteration
                            for (int i = 0, bound = vectorLength; i < bound; i++) {
                                // Each component is copied from both vectors into lhs and rhs,
                                // then multiplied and summed. For example, with vectorLength 3,
                                // user [1, 2, 0] and n [0.5, 1, 4], the sum is 0.5 + 2 + 0 = 2.5.
                                DoubleVectors.setValue(lhs, i,
                                        DoubleVectors.getValue(feature.get(user), i));
                                DoubleVectors.setValue(rhs, i,
                                        DoubleVectors.getValue(feature.get(n), i));
                                resultPrim += (DoubleVectors.getValue(lhs, i)
                                        * DoubleVectors.getValue(rhs, i));
                            }
                            // endregion inputvector iteration
                            // region assignments
                            estimatedRating.set(n, resultPrim);
                            // endregion assignments
                        }
                        // endregion conditionals

                    }
                    // endregion neighbor iteration
                    // region local variables
                    DoubleVectors.destroyVector(lhs, vectorLength);
                    DoubleVectors.destroyVector(rhs, vectorLength);
                    // endregion local variables
                }
                // endregion input initialization
            }

            // Cancellation is checked only after the whole segment is written. A cancelled task
            // therefore finishes its current segment and then stops at this call.
            Estimate_rating.checkCancellation(getOrigin());
        }
    }

    /**
     * Same fields and body as the directed loop, except that the graph is an UndirectedGmGraph, so
     * the exclusion uses that class's hasEdgeTo.
     */
    private final class UndirectedEstimateLoop extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        int vectorLength;
        BooleanProperty isLeft;
        DoubleProperty estimatedRating;
        UndirectedGmGraph graph;
        int user;
        GmVertexTableWithProperties userVertexTable;
        DoubleVectProperty feature;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties graphVertexTable;
        GmEdgeTableWithProperties graphEdgeTable;
        GmVertexTableWithProperties vertexTable;

        private UndirectedEstimateLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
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
         * The rules match the directed doSegment: flagged vertices and vertices passing the edge
         * test get 0.0, and all others get the dot product over vectorLength components.
         */
        @LoopName("_foreach67")
        public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
            double resultPrim;
            {
                // region input initialization
                {
                    // region local variables
                    long lhs = DoubleVectors.createVector(vectorLength);
                    // Allocated per segment and released after the segment's last vertex, exactly
                    // as in the directed loop.
                    long rhs = DoubleVectors.createVector(vectorLength);
                    // endregion local variables

                    // region neighbor iteration
                    for (int n = fromIndex; n < toIndex; n++) {

                        // region conditionals
                        if (isLeft.get(n)) {
                            estimatedRating.set(n, 0.0);
                        } else if (graph.hasEdgeTo(user, n)) {
                            // For this graph class, the user and n are both plain indices into the
                            // one vertex range.
                            estimatedRating.set(n, 0.0);
                        } else {
                            resultPrim = 0;

                            // region assignments
                            resultPrim = 0;
                            // endregion assignments

                            // region inputvector iteration
                            for (int i = 0, bound = vectorLength; i < bound; i++) {
                                DoubleVectors.setValue(lhs, i,
                                        DoubleVectors.getValue(feature.get(user), i));
                                DoubleVectors.setValue(rhs, i,
                                        DoubleVectors.getValue(feature.get(n), i));
                                // Accumulates one product per component. A vectorLength of 0
                                // leaves the sum at 0.
                                resultPrim += (DoubleVectors.getValue(lhs, i)
                                        * DoubleVectors.getValue(rhs, i));
                            }
                            // endregion inputvector iteration
                            // region assignments
                            estimatedRating.set(n, resultPrim);
                            // endregion assignments
                        }
                        // endregion conditionals

                    }
                    // endregion neighbor iteration
                    // region local variables
                    DoubleVectors.destroyVector(lhs, vectorLength);
                    DoubleVectors.destroyVector(rhs, vectorLength);
                    // endregion local variables
                }
                // endregion input initialization
            }

            // Checked once per segment, after all of its writes.
            Estimate_rating.checkCancellation(getOrigin());
        }
    }

    /**
     * Carries property names instead of property objects, because each vertex table holds its own
     * properties. Names are resolved per table inside doSegment.
     */
    private final class HeterogeneousEstimateLoop extends ThreadPool.ForEachInt {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;
        int vectorLength;
        String isLeftName;
        String estimatedRatingName;
        GmGraph graph;
        int user;
        GmVertexTableWithProperties userVertexTable;
        /**
         * Looked up on two tables: on the current vertexTable for n's vector, and on
         * userVertexTable for the user's vector.
         */
        String featureName;
        GmGraphWithProperties graphWithProperties;
        GmVertexTableWithProperties vertexTable;
        GmSetProperty<String> vertexLabels;

        private HeterogeneousEstimateLoop(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return this.runtimeConfig;
        }

        private TaskContext getOrigin() {
            return this.origin;
        }

        // foreach
        @LoopName("_foreach69")
        public void doSegment(int fromIndex, int toIndex) throws InterruptedException {
            double resultPrim;
            // region temporary objects
            {
                // Resolved at the start of every segment from the table currently set in the loop,
                // so each table's own property objects are used. A property of a different class
                // throws ClassCastException from these casts.
                DoubleVectProperty vertexFeature =
                        (DoubleVectProperty) vertexTable.getPropertyByName(featureName);
                DoubleProperty vertexEstimatedRating =
                        (DoubleProperty) vertexTable.getPropertyByName(estimatedRatingName);
                BooleanProperty vertexIsLeft =
                        (BooleanProperty) vertexTable.getPropertyByName(isLeftName);
                // endregion temporary objects

                // region input initialization
                {
                    // region local variables
                    long lhs = DoubleVectors.createVector(vectorLength);
                    long rhs = DoubleVectors.createVector(vectorLength);
                    // endregion local variables

                    // region neighbor iteration
                    for (int n = fromIndex; n < toIndex; n++) {

                        // region conditionals
                        if (vertexIsLeft.get(n)) {
                            // The flag is read from the current table's own property and tested
                            // before the edge check, as in the other loops.
                            vertexEstimatedRating.set(n, 0.0);
                        } else if (Reachability.hasEdgeHeterogeneous(graphWithProperties, userVertexTable, user, vertexTable, n)) {
                            // Reached when Reachability.hasEdgeHeterogeneous reports true. It is
                            // given both tables and both indices, since the user and n may be
                            // positions in different tables.
                            vertexEstimatedRating.set(n, 0.0);
                        } else {
                            resultPrim = 0;

                            // region assignments
                            resultPrim = 0;
                            // endregion assignments

                            // region inputvector iteration
                            for (int i = 0, bound = vectorLength; i < bound; i++) {
                                // The user's vector is fetched by name from userVertexTable for
                                // each component i. The user's value therefore always comes from
                                // its own table, even while a different table is being iterated.
                                DoubleVectors.setValue(lhs, i, DoubleVectors.getValue(((DoubleVectProperty) userVertexTable
                                        .getPropertyByName(featureName)).get(user), i));
                                DoubleVectors.setValue(rhs, i,
                                        DoubleVectors.getValue(vertexFeature.get(n), i));
                                resultPrim += (DoubleVectors.getValue(lhs, i)
                                        * DoubleVectors.getValue(rhs, i));
                            }
                            // endregion inputvector iteration
                            // region assignments
                            vertexEstimatedRating.set(n, resultPrim);
                            // endregion assignments
                        }
                        // endregion conditionals

                    }
                    // endregion neighbor iteration
                    // region local variables
                    DoubleVectors.destroyVector(lhs, vectorLength);
                    DoubleVectors.destroyVector(rhs, vectorLength);
                    // endregion local variables
                }
                // endregion input initialization

                // region temporary objects
            }
            // endregion temporary objects

            Estimate_rating.checkCancellation(getOrigin());
        }
    }

    /**
     * Reports, for a procedure name and an argument position, whether that argument is an output.
     * All four known names give the same answer: index 5 is true, indices 0 to 4 are false, and
     * any other index throws IllegalArgumentException.
     */
    public boolean isOutArg(String procedureName, int argIndex) {
        // A switch on a null String would also throw NullPointerException. This check gives that
        // error a message.
        if (procedureName == null) {
            throw new NullPointerException("procedureName must not be null");
        }
        switch (procedureName) {
            case "compute_estimated_rating":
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
                        return true;
                    default:
                        throw new IllegalArgumentException(
                                "invalid argument index " + argIndex + " for procedure " + procedureName);
                }
            case "compute_estimated_ratingDirected0":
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
                        return true;
                    default:
                        throw new IllegalArgumentException(
                                "invalid argument index " + argIndex + " for procedure " + procedureName);
                }
            case "compute_estimated_ratingUndirected0":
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
                        return true;
                    default:
                        throw new IllegalArgumentException(
                                "invalid argument index " + argIndex + " for procedure " + procedureName);
                }
            case "compute_estimated_ratingHeterogeneous0":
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
                        return true;
                    default:
                        throw new IllegalArgumentException(
                                "invalid argument index " + argIndex + " for procedure " + procedureName);
                }
        }
        // Reached only for names that match none of the four cases, because every case either
        // returns or throws and none falls through.
        throw new IllegalArgumentException("unknown procedure name: " + procedureName);
    }
}
