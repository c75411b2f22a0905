/*
 * Finds communities in a weighted graph by lowering the map equation code length of a flow built
 * from per-vertex rank values, edge weights and teleport probability tau. It writes a dense module
 * number into the moduleName property and returns the number of modules. The entry point picks a
 * variant by graph kind. The directed and undirected variants run the same pipeline:
 * initialization puts every vertex in its own module and computes per-edge flow and the starting
 * length. Fine-grain passes (single vertices in random order) and coarse-grain passes (whole
 * modules as supernodes) then alternate until a round gains less than tol or max_iter rounds pass,
 * and relabeling compacts the ids. All steps share modSize, modRank, qi, emptyMod and a two-key
 * result map by reference, score each candidate move through compare_nbr_modules, and the
 * heterogeneous variants throw UnsupportedOperationException.
 */
package oracle.pgx.algorithms;

import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.longs.LongIterator;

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
import oracle.pgx.runtime.annotation.Local;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.annotation.ProxyProcedure;
import oracle.pgx.runtime.collection.VertexIterator;
import oracle.pgx.runtime.collection.set.VertexHashSet;
import oracle.pgx.runtime.collection.set.VertexSet;
import oracle.pgx.runtime.map.GmMap;
import oracle.pgx.runtime.map.IntegerDoubleMap;
import oracle.pgx.runtime.map.LongDoubleMap;
import oracle.pgx.runtime.map.LongGenericMap;
import oracle.pgx.runtime.map.LongLongMap;
import oracle.pgx.runtime.map.SimpleIntegerDoubleMap;
import oracle.pgx.runtime.map.SimpleLongDoubleMap;
import oracle.pgx.runtime.map.SimpleLongLongMap;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.property.impl.LongProperty;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.sorting.IndexSorter;

/**
 * Declares no instance fields. Each run keeps its state in local maps and in temporary graph
 * properties registered with addResource, and every top-level procedure calls cleanup() in its
 * finally block.
 */
public final class Weighted_infomap extends App {
    /**
     * Constructor for use without a task context; it delegates with a null origin.
     */
    public Weighted_infomap() {
        this((TaskContext)null);
    }

    /**
     * The origin is handed to App and read back through getOrigin() for checkCancellation and for
     * the random-fill helpers.
     */
    @SuppressWarnings("unchecked")
    public Weighted_infomap(TaskContext __origin) {
        super(__origin);
    }

    /**
     * Dispatches by graph kind and returns the count of non-empty modules. Arguments are the
     * graph, the name of a double vertex property of rank values, the name of a double edge weight
     * property, the teleport probability tau, the minimum per-round gain tol, the cap max_iter on
     * each loop, and the long vertex property that receives module numbers.
     */
    @ProxyProcedure
    public long weighted_infomap(GmGraphWithProperties graphWithProperties, @Node String rankName,
            @Edge String weightName, double tau, double tol, int max_iter, @Node String moduleName)
            throws InterruptedException {
        // Undirected graphs are tested first, so an undirected graph never reaches the multitable
        // test below.
        if (graphWithProperties.getGraph() instanceof UndirectedGmGraph) {
            return weighted_infomapUndirected0(graphWithProperties, rankName, weightName, tau, tol, max_iter, moduleName);
        }
        // Multitable graphs go to the heterogeneous variant, whose initialization step always
        // throws UnsupportedOperationException.
        if (graphWithProperties.getGraph().isMultitable()) {
            return weighted_infomapHeterogeneous0(graphWithProperties, rankName, weightName, tau, tol, max_iter, moduleName);
        }
        return weighted_infomapDirected0(graphWithProperties, rankName, weightName, tau, tol, max_iter, moduleName);
    }

    /**
     * Runs the directed pipeline and returns the number of modules that still have members. It
     * needs a semi-sorted graph, double rank and long module properties sized to the vertex count,
     * and a double weight property sized to the edge count. A property of another class fails its
     * cast with ClassCastException before the size check is reached.
     */
    @Procedure
    public long weighted_infomapDirected0(GmGraphWithProperties graphWithProperties, @Node String rankName,
            @Edge String weightName, double tau, double tol, int max_iter, @Node String moduleName)
            throws InterruptedException {
        GmGraph graph = graphWithProperties.getGraph();
        GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
        GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
        // Checked before the try block, so a graph that is not semi-sorted is rejected before any
        // temporary property is allocated and before cleanup() is involved.
        if (!(graph.isSemiSorted())) {
            throw new IllegalArgumentException(("graph " + graph) + " is not semi-sorted");
        }

        try {
            {
                // The size checks reject a property of the right type that belongs to a graph with
                // a different number of vertices or edges, for example a 5-entry rank property on
                // a 4-vertex graph.
                DoubleProperty rank = (DoubleProperty) graphWithProperties.getVertexPropertyByName(rankName);
                if (rank.size() != graph.numVertices()) {
                    throw new IllegalArgumentException(((((rank + " is not a valid ") + "node") + " property for ") + graph));
                }

                DoubleProperty weight = (DoubleProperty) graphWithProperties.getEdgePropertyByName(weightName);
                if (weight.size() != graph.numEdges()) {
                    throw new IllegalArgumentException(((((weight + " is not a valid ") + "edge") + " property for ") + graph));
                }

                LongProperty module = (LongProperty) graphWithProperties.getVertexPropertyByName(moduleName);
                if (module.size() != graph.numVertices()) {
                    throw new IllegalArgumentException(((((module + " is not a valid ") + "node") + " property for ") + graph));
                }

                // exitPr holds each vertex's own exit probability as a singleton module.
                // Initialization writes it once, and the fine-grain pass only reads it later.
                final String exitPrName = "$_G_exit_pr$2";
                DoubleProperty exitPr = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(vertexTable.numVertices()));
                graphWithProperties.addVertexPropertyByName(exitPrName, exitPr);
                addResource(exitPr);

                // normWeight holds, per edge, the non-teleport flow crossing it: (1 - tau) times
                // the source rank times the edge's share of the source's total out-weight.
                final String normWeightName = "$_G_norm_weight$2";
                DoubleProperty normWeight = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(edgeTable.numEdges()));
                graphWithProperties.addEdgePropertyByName(normWeightName, normWeight);
                addResource(normWeight);

                // Ids of modules that have lost all members, with key and value equal. Ids start
                // as vertex indices and are reused only from this set, so every module id stays
                // below the vertex count, which the coarse pass relies on for its pair keys.
                LongLongMap emptyMod = new SimpleLongLongMap(0L, 0L);

                // Module id to member count. Entries are removed when a module empties, so at the
                // end its size is the returned module count.
                LongLongMap modSize = new SimpleLongLongMap(0L, 0L);

                // Passed along as modRank: module id to the summed rank of its members.
                SimpleLongDoubleMap map = new SimpleLongDoubleMap(0L, 0.0);

                // Passed along as qi: module id to the module's exit probability.
                SimpleLongDoubleMap map2 = new SimpleLongDoubleMap(0L, 0.0);

                // sigmaQi is the sum of all module exit probabilities. codeLength is the starting
                // length in bits and is only set from initialization. codeDiff gathers the bits
                // gained by accepted moves, so codeLength + codeDiff is the current length.
                double sigmaQi = 0.0;
                double codeLength = 0.0;
                double codeDiff = 0.0;

                // Initialization reports through this map: key 0 holds the total exit probability
                // and key 1 holds the starting code length in bits.
                IntegerDoubleMap initMap = new SimpleIntegerDoubleMap(0, 0.0);

                int outCnt = 0;

                boolean converged = false;
                outCnt = 0;

                // Must run before any pass: it assigns module ids equal to vertex indices and
                // fills modSize, modRank, qi, exitPr and normWeight, all of which both passes
                // read.
                initializationDirected0(graphWithProperties, tau, rankName, weightName, moduleName, exitPrName, normWeightName, (GmMap<Long, Long>)(GmMap)modSize, (GmMap<Long, Double>)(GmMap)map, (GmMap<Long, Double>)(GmMap)map2, (GmMap<Integer, Double>)(GmMap)initMap);

                codeDiff = 0.0;

                codeLength = 0.0;

                codeLength = initMap.get(1);

                sigmaQi = 0.0;

                sigmaQi = initMap.get(0);

                // Result channel for both passes. Each pass seeds key 0 with the sigmaQi and key 1
                // with the codeDiff it is given, then updates them per accepted move, so key 1
                // ends up holding the cumulative codeDiff rather than only that pass's gain.
                SimpleLongDoubleMap map1 = new SimpleLongDoubleMap(0L, 0.0);

                do {
                    map1.clear();

                    double oldCodeLength = 0.0;

                    outCnt++;

                    converged = false;

                    // Length before this round, compared after the coarse pass to measure what the
                    // whole round gained.
                    oldCodeLength = codeLength + codeDiff;

                    // The double arguments are copied into the call. Results come back only
                    // through map1, the shared module maps and the module property.
                    fine_grain_loopDirected0(graphWithProperties, max_iter, tau, sigmaQi, codeDiff, codeLength, rankName, normWeightName, moduleName, exitPrName, (GmMap<Long, Long>)(GmMap)emptyMod, (GmMap<Long, Long>)(GmMap)modSize, (GmMap<Long, Double>)(GmMap)map, (GmMap<Long, Double>)(GmMap)map2, (GmMap<Long, Double>)(GmMap)map1);

                    // Both values are read before map1 is cleared for the coarse pass.
                    codeDiff = map1.get(1);

                    sigmaQi = map1.get(0);

                    map1.clear();

                    // Starts from the fine pass's sigmaQi, cumulative codeDiff and module
                    // assignment.
                    coarse_grain_loopDirected0(graphWithProperties, max_iter, tau, sigmaQi, codeDiff, codeLength, rankName, normWeightName, moduleName, exitPrName, (GmMap<Long, Long>)(GmMap)emptyMod, (GmMap<Long, Long>)(GmMap)modSize, (GmMap<Long, Double>)(GmMap)map, (GmMap<Long, Double>)(GmMap)map2, (GmMap<Long, Double>)(GmMap)map1);

                    codeDiff = map1.get(1);

                    // Gain is old length minus new length. Accepted moves only lower codeDiff, so
                    // it is zero or positive. Example: with tol 0.01, lengths 10.0 then 9.995 give
                    // 0.005 and end the loop, while a gain of 0.2 runs another round unless outCnt
                    // has reached max_iter.
                    if (oldCodeLength - (codeLength + codeDiff) < tol) {
                        converged = true;
                    }

                    // Carried into the next round's fine pass as the current total exit
                    // probability.
                    sigmaQi = map1.get(0);

                    // Lets a cancelled task stop between rounds. The do-while runs at least one
                    // round even when max_iter is 0 or negative.
                    checkCancellation(getOrigin());
                } while (outCnt< max_iter && (!converged));

                // Ids are compacted only after all passes, because the passes use the raw ids as
                // map keys and as pair-key parts.
                relabeling_modulesDirected0(graphWithProperties, moduleName);

                // Math.toIntExact throws ArithmeticException if the count exceeds the int range;
                // the int is then widened to the long return.
                return Math.toIntExact(modSize.size());
            } }
        finally {
            // Reached on success and on any exception after the semi-sorted check, including
            // cancellation and the validation failures above.
            cleanup();
        }
    }

    /**
     * Same pipeline as the directed variant, with the graph cast to UndirectedGmGraph. Its helpers
     * read edge properties through the graph's edge id getter, and its temporary property names
     * differ from the directed ones.
     */
    @Procedure
    public long weighted_infomapUndirected0(GmGraphWithProperties graphWithProperties, @Node String rankName,
            @Edge String weightName, double tau, double tol, int max_iter, @Node String moduleName)
            throws InterruptedException {
        UndirectedGmGraph graph = (UndirectedGmGraph) graphWithProperties.getGraph();
        GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
        GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
        if (!(graph.isSemiSorted())) {
            throw new IllegalArgumentException(("graph " + graph) + " is not semi-sorted");
        }

        try {
            {
                DoubleProperty rank = (DoubleProperty) graphWithProperties.getVertexPropertyByName(rankName);
                if (rank.size() != graph.numVertices()) {
                    throw new IllegalArgumentException(((((rank + " is not a valid ") + "node") + " property for ") + graph));
                }

                DoubleProperty weight = (DoubleProperty) graphWithProperties.getEdgePropertyByName(weightName);
                if (weight.size() != graph.numEdges()) {
                    throw new IllegalArgumentException(((((weight + " is not a valid ") + "edge") + " property for ") + graph));
                }

                LongProperty module = (LongProperty) graphWithProperties.getVertexPropertyByName(moduleName);
                if (module.size() != graph.numVertices()) {
                    throw new IllegalArgumentException(((((module + " is not a valid ") + "node") + " property for ") + graph));
                }

                final String exitPrName = "$_G_exit_pr$1";
                DoubleProperty exitPr = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(vertexTable.numVertices()));
                graphWithProperties.addVertexPropertyByName(exitPrName, exitPr);
                addResource(exitPr);

                final String normWeightName = "$_G_norm_weight$1";
                DoubleProperty normWeight = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(edgeTable.numEdges()));
                graphWithProperties.addEdgePropertyByName(normWeightName, normWeight);
                addResource(normWeight);

                LongLongMap emptyMod = new SimpleLongLongMap(0L, 0L);

                LongLongMap modSize = new SimpleLongLongMap(0L, 0L);

                SimpleLongDoubleMap map = new SimpleLongDoubleMap(0L, 0.0);

                SimpleLongDoubleMap map2 = new SimpleLongDoubleMap(0L, 0.0);

                double sigmaQi = 0.0;
                double codeLength = 0.0;
                double codeDiff = 0.0;

                IntegerDoubleMap initMap = new SimpleIntegerDoubleMap(0, 0.0);

                int outCnt = 0;

                boolean converged = false;

                outCnt = 0;

                // The undirected initialization computes singleton exit probabilities the same
                // way; only the edge lookups differ.
                initializationUndirected0(graphWithProperties, tau, rankName, weightName, moduleName, exitPrName, normWeightName, (GmMap<Long, Long>)(GmMap)modSize, (GmMap<Long, Double>)(GmMap)map, (GmMap<Long, Double>)(GmMap)map2, (GmMap<Integer, Double>)(GmMap)initMap);

                codeDiff = 0.0;

                codeLength = 0.0;

                codeLength = initMap.get(1);

                sigmaQi = 0.0;

                sigmaQi = initMap.get(0);

                SimpleLongDoubleMap map1 = new SimpleLongDoubleMap(0L, 0.0);

                do {
                    map1.clear();

                    double oldCodeLength = 0.0;

                    outCnt++;

                    converged = false;

                    oldCodeLength = codeLength + codeDiff;

                    // Like the directed loop, results come back only through map1 and the shared
                    // maps, never through the double arguments.
                    fine_grain_loopUndirected0(graphWithProperties, max_iter, tau, sigmaQi, codeDiff, codeLength, rankName, normWeightName, moduleName, exitPrName, (GmMap<Long, Long>)(GmMap)emptyMod, (GmMap<Long, Long>)(GmMap)modSize, (GmMap<Long, Double>)(GmMap)map, (GmMap<Long, Double>)(GmMap)map2, (GmMap<Long, Double>)(GmMap)map1);

                    codeDiff = map1.get(1);

                    sigmaQi = map1.get(0);

                    map1.clear();

                    coarse_grain_loopUndirected0(graphWithProperties, max_iter, tau, sigmaQi, codeDiff, codeLength, rankName, normWeightName, moduleName, exitPrName, (GmMap<Long, Long>)(GmMap)emptyMod, (GmMap<Long, Long>)(GmMap)modSize, (GmMap<Long, Double>)(GmMap)map, (GmMap<Long, Double>)(GmMap)map2, (GmMap<Long, Double>)(GmMap)map1);

                    codeDiff = map1.get(1);

                    // Same stopping rule as the directed loop: the round's gain in bits is
                    // compared with tol.
                    if (oldCodeLength - (codeLength + codeDiff) < tol) {
                        converged = true;
                    }

                    sigmaQi = map1.get(0);

                    checkCancellation(getOrigin());
                } while (outCnt< max_iter && (!converged));

                relabeling_modulesUndirected0(graphWithProperties, moduleName);

                // Counts modules that still hold members; emptied modules were removed from
                // modSize during the passes.
                return Math.toIntExact(modSize.size());
            } }
        finally {
            cleanup();
        }
    }

    /**
     * Adds exit-probability and normalized-weight temporaries to every vertex and edge table
     * rather than only the main ones. It then calls initializationHeterogeneous0, which throws
     * UnsupportedOperationException. The finally block still calls cleanup(), so this path ends
     * with that exception once the temporaries exist.
     */
    @Procedure
    public long weighted_infomapHeterogeneous0(GmGraphWithProperties graphWithProperties, @Node String rankName,
            @Edge String weightName, double tau, double tol, int max_iter, @Node String moduleName)
            throws InterruptedException {
        GmGraph graph = graphWithProperties.getGraph();
        if (!(graph.isSemiSorted())) {
            throw new IllegalArgumentException(("graph " + graph) + " is not semi-sorted");
        }

        try {
            {
                final String exitPrName = "$_G_exit_pr$0";
                // One array per vertex table, each sized to that table's own vertex count and
                // added under the shared name.
                for (GmVertexTableWithProperties table1Properties : graphWithProperties.getVertexTables()) {
                    DoubleProperty partialExitPr = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(table1Properties.numVertices()));
                    table1Properties.addPropertyByName(exitPrName, partialExitPr);
                    addResource(partialExitPr);
                }
                final String normWeightName = "$_G_norm_weight$0";
                // Likewise one edge array per edge table, sized to that table's edge count.
                for (GmEdgeTableWithProperties table0Properties : graphWithProperties.getEdgeTables()) {
                    DoubleProperty partialNormWeight = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(table0Properties.numEdges()));
                    table0Properties.addPropertyByName(normWeightName, partialNormWeight);
                    addResource(partialNormWeight);
                }

                LongLongMap emptyMod = new SimpleLongLongMap(0L, 0L);

                LongLongMap modSize = new SimpleLongLongMap(0L, 0L);

                SimpleLongDoubleMap map = new SimpleLongDoubleMap(0L, 0.0);

                SimpleLongDoubleMap map2 = new SimpleLongDoubleMap(0L, 0.0);

                double sigmaQi = 0.0;
                double codeLength = 0.0;
                double codeDiff = 0.0;

                IntegerDoubleMap initMap = new SimpleIntegerDoubleMap(0, 0.0);

                int outCnt = 0;

                boolean converged = false;

                outCnt = 0;

                initializationHeterogeneous0(graphWithProperties, tau, rankName, weightName, moduleName, exitPrName, normWeightName, (GmMap<Long, Long>)(GmMap)modSize, (GmMap<Long, Double>)(GmMap)map, (GmMap<Long, Double>)(GmMap)map2, (GmMap<Integer, Double>)(GmMap)initMap);

                codeDiff = 0.0;

                codeLength = 0.0;

                codeLength = initMap.get(1);

                sigmaQi = 0.0;

                sigmaQi = initMap.get(0);

                SimpleLongDoubleMap map1 = new SimpleLongDoubleMap(0L, 0.0);

                do {
                    map1.clear();

                    double oldCodeLength = 0.0;

                    outCnt++;

                    converged = false;

                    oldCodeLength = codeLength + codeDiff;

                    fine_grain_loopHeterogeneous0(graphWithProperties, max_iter, tau, sigmaQi, codeDiff, codeLength, rankName, normWeightName, moduleName, exitPrName, (GmMap<Long, Long>)(GmMap)emptyMod, (GmMap<Long, Long>)(GmMap)modSize, (GmMap<Long, Double>)(GmMap)map, (GmMap<Long, Double>)(GmMap)map2, (GmMap<Long, Double>)(GmMap)map1);

                    codeDiff = map1.get(1);

                    sigmaQi = map1.get(0);

                    map1.clear();

                    coarse_grain_loopHeterogeneous0(graphWithProperties, max_iter, tau, sigmaQi, codeDiff, codeLength, rankName, normWeightName, moduleName, exitPrName, (GmMap<Long, Long>)(GmMap)emptyMod, (GmMap<Long, Long>)(GmMap)modSize, (GmMap<Long, Double>)(GmMap)map, (GmMap<Long, Double>)(GmMap)map2, (GmMap<Long, Double>)(GmMap)map1);

                    codeDiff = map1.get(1);

                    if (oldCodeLength - (codeLength + codeDiff) < tol) {
                        converged = true;
                    }

                    sigmaQi = map1.get(0);

                    checkCancellation(getOrigin());
                } while (outCnt< max_iter && (!converged));

                relabeling_modulesHeterogeneous0(graphWithProperties, moduleName);

                return Math.toIntExact(modSize.size());
            } }
        finally {
            cleanup();
        }
    }

    /**
     * Rewrites module ids as consecutive numbers from 0, keeping their order. Vertices are visited
     * by ascending id; k remembers the last original id seen and l the last new id, and l grows
     * whenever the original id rises above k. Example: ids [3,3,7,9] become [0,0,1,2]: 3 > -1 sets
     * l to 0, the second 3 keeps 0, 7 > 3 gives 1 and 9 > 7 gives 2.
     */
    @Local
    private void relabeling_modulesDirected0(GmGraphWithProperties graphWithProperties, @Node String moduleName)
            throws InterruptedException {
        GmGraph graph = graphWithProperties.getGraph();
        GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
        GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();

        LongProperty module = (LongProperty) graphWithProperties.getVertexPropertyByName(moduleName);


        long l = 0L;

        long k = 0L;

        k = -1;

        l = -1;

        // Vertex indices ordered by module id ascending; the loop below walks this order while
        // rewriting the property in place.
        IntArray sortedIndex = IndexSorter.createIntIndex(module, IndexSorter.Ordering.ASCENDING, true, getArrayFactory());

        try {
            long bound = sortedIndex.length();
            for (int indexIter = 0; indexIter < bound; ++indexIter) {
                final int nd = sortedIndex.get(indexIter) + 0;

                // Each vertex's own entry is read before it is overwritten, and k keeps the
                // original id, so comparisons never see a relabeled value.
                if (k < module.get(nd)) {
                    l++;
                }

                // With non-negative ids visited in ascending order, l is the number of distinct
                // ids seen minus one and cannot exceed the current id, so each such vertex passes
                // this test.
                if (module.get(nd) >= l) {
                    k = module.get(nd);

                    module.set(nd, l);
                }
            }
        }finally {
            // Closed in finally so the index array is released even if the loop throws.
            sortedIndex.close();
        }
    }

    /**
     * Same relabeling walk as the directed version; only the graph is typed as undirected.
     */
    @Local
    private void relabeling_modulesUndirected0(GmGraphWithProperties graphWithProperties, @Node String moduleName)
            throws InterruptedException {
        UndirectedGmGraph graph = (UndirectedGmGraph) graphWithProperties.getGraph();
        GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
        GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();

        LongProperty module = (LongProperty) graphWithProperties.getVertexPropertyByName(moduleName);


        long l = 0L;

        long k = 0L;

        k = -1;

        l = -1;

        IntArray sortedIndex = IndexSorter.createIntIndex(module, IndexSorter.Ordering.ASCENDING, true, getArrayFactory());

        try {
            long bound = sortedIndex.length();
            for (int indexIter = 0; indexIter < bound; ++indexIter) {
                final int nd = sortedIndex.get(indexIter) + 0;

                if (k < module.get(nd)) {
                    l++;
                }

                if (module.get(nd) >= l) {
                    k = module.get(nd);

                    module.set(nd, l);
                }
            }
        }finally {
            sortedIndex.close();
        }
    }

    /**
     * Throws UnsupportedOperationException without changing the module property.
     */
    @Local
    private void relabeling_modulesHeterogeneous0(GmGraphWithProperties graphWithProperties, @Node String moduleName)
            throws InterruptedException {
        GmGraph graph = graphWithProperties.getGraph();

        throw new UnsupportedOperationException("the following features are not supported for heterogeneous graphs: local procedures");
    }

    /**
     * Scores moving one unit, a vertex or a whole supernode, from oldModule into each candidate
     * module and records the best strictly improving move in mapOfBests. On entry outFlowToMod and
     * inFlowFromMod hold, per module, the link flow from the unit into that module and from it
     * into the unit; this method adds teleport flow to both in place. Only keys of outFlowToMod,
     * plus one free module id when allowed, are candidates.
     */
    @Local
    private void compare_nbr_modulesDirected0(GmGraphWithProperties graphWithProperties, long oldModule, double tau,
            double sigmaQi, double locRank, double locExitPr, double ndTpWeight,
            GmMap<Long, Double> qiExt, GmMap<Long, Double> modRankExt, GmMap<Long, Long> modSizeExt,
            GmMap<Long, Double> outFlowToModExt, GmMap<Long, Double> inFlowFromModExt,
            GmMap<Integer, Double> mapOfBestsExt, GmMap<Long, Long> emptyModExt)
            throws InterruptedException {
        GmGraph graph = graphWithProperties.getGraph();
        GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
        GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();

        LongDoubleMap qi = (LongDoubleMap)(LongDoubleMap)qiExt;
        LongDoubleMap modRank = (LongDoubleMap)(LongDoubleMap)modRankExt;
        LongLongMap modSize = (LongLongMap)(LongLongMap)modSizeExt;
        LongDoubleMap outFlowToMod = (LongDoubleMap)(LongDoubleMap)outFlowToModExt;
        LongDoubleMap inFlowFromMod = (LongDoubleMap)(LongDoubleMap)inFlowFromModExt;
        IntegerDoubleMap mapOfBests = (IntegerDoubleMap)(IntegerDoubleMap)mapOfBestsExt;
        LongLongMap emptyMod = (LongLongMap)(LongLongMap)emptyModExt;

        double oldExitPr1 = 0.0;

        double oldSumPr1 = 0.0;

        double oldModTpWeight = 0.0;

        double additionalTeleportOutFlow = 0.0;

        double additionalTeleportInFlow = 0.0;

        double outFlowToOldMod = 0.0;

        double inFlowFromOldMod = 0.0;

        double newExitPr1 = 0.0;

        double bestDiffCodeLen = 0.0;

        double currentDiffCodeLen = 0.0;

        long currentNewModule = 0L;

        double currentRankOldModule = 0.0;

        double currentRankNewModule = 0.0;

        double currentExitPrOldModule = 0.0;

        double currentExitPrNewModule = 0.0;

        double currentNewSigmaQi = 0.0;

        currentNewSigmaQi = 0.0;

        currentExitPrNewModule = 0.0;

        currentExitPrOldModule = 0.0;

        currentRankNewModule = 0.0;

        currentRankOldModule = 0.0;

        currentNewModule = 0;

        currentDiffCodeLen = 0.0;

        bestDiffCodeLen = 0.0;

        // The old module's share of teleport targets; a module of 2 out of 4 vertices gives 0.5.
        oldModTpWeight = modSize.get(oldModule) * 1D / vertexTable.numVertices();

        // Teleport flow from the unit to the rest of its old module. Example: tau 0.15, locRank
        // 0.25, module share 0.5 and unit share 0.25 give 0.15 * 0.25 * (0.5 - 0.25) = 0.009375.
        additionalTeleportOutFlow = tau * locRank * (oldModTpWeight - ndTpWeight);

        // Default used when no link from the unit reaches its old module, so outFlowToMod has no
        // key for it.
        outFlowToOldMod = additionalTeleportOutFlow;

        oldSumPr1 = modRank.get(oldModule);

        // Teleport flow from the other members into the unit: tau times their rank times the
        // unit's share. With module rank 0.5 and the numbers above this is 0.15 * 0.25 * 0.25 =
        // 0.009375.
        additionalTeleportInFlow = tau * (oldSumPr1 - locRank) * ndTpWeight;

        // Adds teleport flow to every linked module, so link and teleport flow are scored
        // together. For another module m, in-flow grows by tau * rank(m) * ndTpWeight and out-flow
        // by tau * locRank * size(m) / N. outFlowToMod only has values of existing keys replaced
        // while its key set is iterated.
        for (LongIterator iterator12 = outFlowToMod.keySet().iterator();iterator12.hasNext();) {
            long newModule0 = iterator12.nextLong();


            if (newModule0 == oldModule) {
                inFlowFromMod.put(newModule0,inFlowFromMod.get(newModule0) + additionalTeleportInFlow);

                outFlowToMod.put(newModule0,outFlowToMod.get(newModule0) + additionalTeleportOutFlow);
            } else {
                inFlowFromMod.put(newModule0,inFlowFromMod.get(newModule0) + ((tau * modRank.get(newModule0)) * ndTpWeight));

                outFlowToMod.put(newModule0,outFlowToMod.get(newModule0) + (((tau * locRank) * modSize.get(newModule0)) / vertexTable.numVertices()));
            }
        }

        // Default for when the unit has no link into its old module; it is replaced by the summed
        // flow if that key exists.
        inFlowFromOldMod = additionalTeleportInFlow;

        oldExitPr1 = qi.get(oldModule);

        if (outFlowToMod.hasKey(oldModule)) {
            inFlowFromOldMod = inFlowFromMod.get(oldModule);

            outFlowToOldMod = outFlowToMod.get(oldModule);
        }

        // Exit probability of the old module after the unit leaves. The unit's own exit flow no
        // longer counts for the module, while flow between the unit and the remaining members now
        // leaves it.
        newExitPr1 = (oldExitPr1 - locExitPr) + outFlowToOldMod + inFlowFromOldMod;

        // A free module id is offered only while the old module's rank exceeds the unit's, and
        // only if any id is free. Its two flows are set to 0 after the teleport loop, so the move
        // is scored with no link or teleport flow.
        if (modRank.get(oldModule) > locRank && Math.toIntExact(emptyMod.size()) > 0) {
            long emptyTag = 0;

            // Any free id serves; get_key returns the first in iteration order.
            emptyTag = get_key((GmMap<Long, Long>)(GmMap)emptyMod);

            inFlowFromMod.put(emptyTag,0D);

            outFlowToMod.put(emptyTag,0D);
        }

        for (LongIterator iterator11 = outFlowToMod.keySet().iterator();iterator11.hasNext();) {
            long newModule1 = iterator11.nextLong();


            double outFlowToNewMod = 0.0;

            double inFlowFromNewMod = 0.0;

            inFlowFromNewMod = inFlowFromMod.get(newModule1);

            outFlowToNewMod = outFlowToMod.get(newModule1);

            // Staying in the old module is not scored, because the baseline is no move with a
            // change of 0.
            if (oldModule != newModule1) {
                double oldExitPr2 = 0.0;

                double oldSumPr2 = 0.0;

                double plogpOld = 0.0;

                double plogpNew = 0.0;

                double plogpExitOld = 0.0;

                double plogpExitNew = 0.0;

                double plogpStayOld = 0.0;

                double plogpStayNew = 0.0;

                double deltaAllExitLogAllExit = 0.0;

                double deltaExitLogExit = 0.0;

                double deltaStayLogStay = 0.0;

                currentExitPrOldModule = newExitPr1;

                currentRankOldModule = oldSumPr1 - locRank;

                currentNewModule = newModule1;

                oldSumPr2 = modRank.get(newModule1);

                currentRankNewModule = oldSumPr2 + locRank;

                oldExitPr2 = qi.get(newModule1);

                // Exit probability of the new module after the unit joins: the unit's exit flow is
                // added, and the flow between unit and module, both ways, stops leaving it.
                currentExitPrNewModule = (oldExitPr2 + locExitPr) - outFlowToNewMod - inFlowFromNewMod;

                // Only the two affected modules' terms of the total change. Example: sigmaQi 1.0,
                // old module 0.3 to 0.25, new module 0.2 to 0.22 gives 1.0 + 0.25 + 0.22 - 0.3 -
                // 0.2 = 0.97.
                currentNewSigmaQi = ((sigmaQi + newExitPr1) + currentExitPrNewModule) - oldExitPr1 - oldExitPr2;

                plogpExitNew = plogp(currentExitPrOldModule) + plogp(currentExitPrNewModule);

                plogpStayNew = plogp(currentExitPrOldModule + currentRankOldModule) + plogp(currentExitPrNewModule + currentRankNewModule);

                plogpExitOld = plogp(oldExitPr1) + plogp(oldExitPr2);

                deltaExitLogExit = plogpExitNew - plogpExitOld;

                plogpStayOld = plogp(oldExitPr1 + oldSumPr1) + plogp(oldExitPr2 + oldSumPr2);

                deltaStayLogStay = plogpStayNew - plogpStayOld;

                plogpNew = plogp(currentNewSigmaQi);

                plogpOld = plogp(sigmaQi);

                deltaAllExitLogAllExit = plogpNew - plogpOld;

                // Change in the map equation in nats: plogp of the total exit, minus twice the
                // summed plogp of module exits, plus the summed plogp of exit plus rank. The
                // per-vertex rank term does not depend on the partition and is left out. Callers
                // divide by ln 2 to get bits.
                currentDiffCodeLen = (deltaAllExitLogAllExit - (2 * deltaExitLogExit)) + deltaStayLogStay;

                // bestDiffCodeLen starts at 0, so only a move that lowers the length is stored,
                // and ties keep the earlier candidate in iteration order.
                if (currentDiffCodeLen < bestDiffCodeLen) {
                    // Layout the callers read back: 0 length change, 1 target module id stored as
                    // a double, 2 and 3 ranks of the old and new module, 4 and 5 their exit
                    // probabilities, 6 the new total exit probability.
                    mapOfBests.put(0,currentDiffCodeLen);

                    mapOfBests.put(1,currentNewModule);

                    mapOfBests.put(2,currentRankOldModule);

                    mapOfBests.put(3,currentRankNewModule);

                    mapOfBests.put(4,currentExitPrOldModule);

                    mapOfBests.put(5,currentExitPrNewModule);

                    mapOfBests.put(6,currentNewSigmaQi);

                    bestDiffCodeLen = currentDiffCodeLen;
                }
            }
        }
    }

    /**
     * Same scoring as the directed version. Its flow maps come from the undirected graph's forward
     * and reverse adjacency as built by the undirected callers.
     */
    @Local
    private void compare_nbr_modulesUndirected0(GmGraphWithProperties graphWithProperties, long oldModule, double tau,
            double sigmaQi, double locRank, double locExitPr, double ndTpWeight,
            GmMap<Long, Double> qiExt, GmMap<Long, Double> modRankExt, GmMap<Long, Long> modSizeExt,
            GmMap<Long, Double> outFlowToModExt, GmMap<Long, Double> inFlowFromModExt,
            GmMap<Integer, Double> mapOfBestsExt, GmMap<Long, Long> emptyModExt)
            throws InterruptedException {
        UndirectedGmGraph graph = (UndirectedGmGraph) graphWithProperties.getGraph();
        GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
        GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();

        LongDoubleMap qi = (LongDoubleMap)(LongDoubleMap)qiExt;
        LongDoubleMap modRank = (LongDoubleMap)(LongDoubleMap)modRankExt;
        LongLongMap modSize = (LongLongMap)(LongLongMap)modSizeExt;
        LongDoubleMap outFlowToMod = (LongDoubleMap)(LongDoubleMap)outFlowToModExt;
        LongDoubleMap inFlowFromMod = (LongDoubleMap)(LongDoubleMap)inFlowFromModExt;
        IntegerDoubleMap mapOfBests = (IntegerDoubleMap)(IntegerDoubleMap)mapOfBestsExt;
        LongLongMap emptyMod = (LongLongMap)(LongLongMap)emptyModExt;

        double oldExitPr1 = 0.0;

        double oldSumPr1 = 0.0;

        double oldModTpWeight = 0.0;

        double additionalTeleportOutFlow = 0.0;

        double additionalTeleportInFlow = 0.0;

        double outFlowToOldMod = 0.0;

        double inFlowFromOldMod = 0.0;

        double newExitPr1 = 0.0;

        double bestDiffCodeLen = 0.0;

        double currentDiffCodeLen = 0.0;

        long currentNewModule = 0L;

        double currentRankOldModule = 0.0;

        double currentRankNewModule = 0.0;

        double currentExitPrOldModule = 0.0;

        double currentExitPrNewModule = 0.0;

        double currentNewSigmaQi = 0.0;

        currentNewSigmaQi = 0.0;

        currentExitPrNewModule = 0.0;

        currentExitPrOldModule = 0.0;

        currentRankNewModule = 0.0;

        currentRankOldModule = 0.0;

        currentNewModule = 0;

        currentDiffCodeLen = 0.0;

        bestDiffCodeLen = 0.0;

        // Teleport shares follow the same formulas as the directed case, so a move's score depends
        // only on the flows the caller supplies.
        oldModTpWeight = modSize.get(oldModule) * 1D / vertexTable.numVertices();

        additionalTeleportOutFlow = tau * locRank * (oldModTpWeight - ndTpWeight);

        outFlowToOldMod = additionalTeleportOutFlow;

        oldSumPr1 = modRank.get(oldModule);

        additionalTeleportInFlow = tau * (oldSumPr1 - locRank) * ndTpWeight;

        for (LongIterator iterator10 = outFlowToMod.keySet().iterator();iterator10.hasNext();) {
            long newModule0 = iterator10.nextLong();


            if (newModule0 == oldModule) {
                inFlowFromMod.put(newModule0,inFlowFromMod.get(newModule0) + additionalTeleportInFlow);

                outFlowToMod.put(newModule0,outFlowToMod.get(newModule0) + additionalTeleportOutFlow);
            } else {
                inFlowFromMod.put(newModule0,inFlowFromMod.get(newModule0) + ((tau * modRank.get(newModule0)) * ndTpWeight));

                outFlowToMod.put(newModule0,outFlowToMod.get(newModule0) + (((tau * locRank) * modSize.get(newModule0)) / vertexTable.numVertices()));
            }
        }

        inFlowFromOldMod = additionalTeleportInFlow;

        oldExitPr1 = qi.get(oldModule);

        if (outFlowToMod.hasKey(oldModule)) {
            inFlowFromOldMod = inFlowFromMod.get(oldModule);

            outFlowToOldMod = outFlowToMod.get(oldModule);
        }

        newExitPr1 = (oldExitPr1 - locExitPr) + outFlowToOldMod + inFlowFromOldMod;

        // The same free-module rule applies: a unit that is alone in its module is never offered a
        // fresh one.
        if (modRank.get(oldModule) > locRank && Math.toIntExact(emptyMod.size()) > 0) {
            long emptyTag = 0;

            emptyTag = get_key((GmMap<Long, Long>)(GmMap)emptyMod);

            inFlowFromMod.put(emptyTag,0D);

            outFlowToMod.put(emptyTag,0D);
        }

        for (LongIterator iterator9 = outFlowToMod.keySet().iterator();iterator9.hasNext();) {
            long newModule1 = iterator9.nextLong();


            double outFlowToNewMod = 0.0;

            double inFlowFromNewMod = 0.0;

            inFlowFromNewMod = inFlowFromMod.get(newModule1);

            outFlowToNewMod = outFlowToMod.get(newModule1);

            if (oldModule != newModule1) {
                double oldExitPr2 = 0.0;

                double oldSumPr2 = 0.0;

                double plogpOld = 0.0;

                double plogpNew = 0.0;

                double plogpExitOld = 0.0;

                double plogpExitNew = 0.0;

                double plogpStayOld = 0.0;

                double plogpStayNew = 0.0;

                double deltaAllExitLogAllExit = 0.0;

                double deltaExitLogExit = 0.0;

                double deltaStayLogStay = 0.0;

                currentExitPrOldModule = newExitPr1;

                currentRankOldModule = oldSumPr1 - locRank;

                currentNewModule = newModule1;

                oldSumPr2 = modRank.get(newModule1);

                currentRankNewModule = oldSumPr2 + locRank;

                oldExitPr2 = qi.get(newModule1);

                currentExitPrNewModule = (oldExitPr2 + locExitPr) - outFlowToNewMod - inFlowFromNewMod;

                currentNewSigmaQi = ((sigmaQi + newExitPr1) + currentExitPrNewModule) - oldExitPr1 - oldExitPr2;

                plogpExitNew = plogp(currentExitPrOldModule) + plogp(currentExitPrNewModule);

                plogpStayNew = plogp(currentExitPrOldModule + currentRankOldModule) + plogp(currentExitPrNewModule + currentRankNewModule);

                plogpExitOld = plogp(oldExitPr1) + plogp(oldExitPr2);

                deltaExitLogExit = plogpExitNew - plogpExitOld;

                plogpStayOld = plogp(oldExitPr1 + oldSumPr1) + plogp(oldExitPr2 + oldSumPr2);

                deltaStayLogStay = plogpStayNew - plogpStayOld;

                plogpNew = plogp(currentNewSigmaQi);

                plogpOld = plogp(sigmaQi);

                deltaAllExitLogAllExit = plogpNew - plogpOld;

                // Same nats-based change as the directed scoring; the caller converts it to bits
                // before adding it to codeDiff.
                currentDiffCodeLen = (deltaAllExitLogAllExit - (2 * deltaExitLogExit)) + deltaStayLogStay;

                if (currentDiffCodeLen < bestDiffCodeLen) {
                    mapOfBests.put(0,currentDiffCodeLen);

                    mapOfBests.put(1,currentNewModule);

                    mapOfBests.put(2,currentRankOldModule);

                    mapOfBests.put(3,currentRankNewModule);

                    mapOfBests.put(4,currentExitPrOldModule);

                    mapOfBests.put(5,currentExitPrNewModule);

                    mapOfBests.put(6,currentNewSigmaQi);

                    bestDiffCodeLen = currentDiffCodeLen;
                }
            }
        }
    }

    /**
     * Throws UnsupportedOperationException for heterogeneous graphs before any scoring.
     */
    @Local
    private void compare_nbr_modulesHeterogeneous0(GmGraphWithProperties graphWithProperties, long oldModule,
            double tau, double sigmaQi, double locRank, double locExitPr, double ndTpWeight,
            GmMap<Long, Double> qiExt, GmMap<Long, Double> modRankExt, GmMap<Long, Long> modSizeExt,
            GmMap<Long, Double> outFlowToModExt, GmMap<Long, Double> inFlowFromModExt,
            GmMap<Integer, Double> mapOfBestsExt, GmMap<Long, Long> emptyModExt)
            throws InterruptedException {
        GmGraph graph = graphWithProperties.getGraph();

        LongDoubleMap qi = (LongDoubleMap)(LongDoubleMap)qiExt;
        LongDoubleMap modRank = (LongDoubleMap)(LongDoubleMap)modRankExt;
        LongLongMap modSize = (LongLongMap)(LongLongMap)modSizeExt;
        LongDoubleMap outFlowToMod = (LongDoubleMap)(LongDoubleMap)outFlowToModExt;
        LongDoubleMap inFlowFromMod = (LongDoubleMap)(LongDoubleMap)inFlowFromModExt;
        IntegerDoubleMap mapOfBests = (IntegerDoubleMap)(IntegerDoubleMap)mapOfBestsExt;
        LongLongMap emptyMod = (LongLongMap)(LongLongMap)emptyModExt;

        throw new UnsupportedOperationException("the following features are not supported for heterogeneous graphs: local procedures");
    }

    /**
     * Puts every vertex in a singleton module whose id equals its index and computes each
     * singleton's exit probability and each edge's flow. It returns the total exit probability
     * under key 0 and the starting code length in bits under key 1 of initMap.
     */
    @Local
    private void initializationDirected0(GmGraphWithProperties graphWithProperties, double tau,
            @Node String rankName, @Edge String weightName, @Node String moduleName,
            @Node String exitPrName, @Edge String normWeightName, GmMap<Long, Long> modSizeExt,
            GmMap<Long, Double> modRankExt, GmMap<Long, Double> qiExt, GmMap<Integer, Double> initMapExt)
            throws InterruptedException {
        GmGraph graph = graphWithProperties.getGraph();
        GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
        GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();

        DoubleProperty rank = (DoubleProperty) graphWithProperties.getVertexPropertyByName(rankName);

        DoubleProperty weight = (DoubleProperty) graphWithProperties.getEdgePropertyByName(weightName);

        LongProperty module = (LongProperty) graphWithProperties.getVertexPropertyByName(moduleName);

        DoubleProperty exitPr = (DoubleProperty) graphWithProperties.getVertexPropertyByName(exitPrName);

        DoubleProperty normWeight = (DoubleProperty) graphWithProperties.getEdgePropertyByName(normWeightName);

        LongLongMap modSize = (LongLongMap)(LongLongMap)modSizeExt;
        LongDoubleMap modRank = (LongDoubleMap)(LongDoubleMap)modRankExt;
        LongDoubleMap qi = (LongDoubleMap)(LongDoubleMap)qiExt;
        IntegerDoubleMap initMap = (IntegerDoubleMap)(IntegerDoubleMap)initMapExt;

        double aux1 = 0.0;

        double aux2 = 0.0;

        double aux3 = 0.0;

        double aux4 = 0.0;

        double sigmaQi = 0.0;

        long l = 0L;

        double initTpWeight = 0.0;

        // Share of teleport targets outside a singleton: N = 4 gives 0.75 and a single vertex
        // gives 0.
        initTpWeight = (vertexTable.numVertices() - 1) * 1D / vertexTable.numVertices();

        l = 0;

        sigmaQi = 0.0;

        aux4 = 0.0;

        aux3 = 0.0;

        aux2 = 0.0;

        aux1 = 0.0;

        for (int n = 0, bound24 = vertexTable.numVertices();n < bound24; n++) {
            GmVertexTableWithProperties nVertexTable = vertexTable;
            double sumWeight = 0.0;

            double sumOut0 = 0.0;

            double tmpQi = 0.0;

            // aux4 is the sum of plogp(rank), the term of the length that no move changes.
            aux4 += plogp(rank.get(n));

            // Module id l equals n here, because both start at 0 and advance together.
            modSize.put(l,1L);

            modRank.put(l,rank.get(n));

            // A singleton's exit probability is its teleport flow to the other N - 1 vertices plus
            // its whole non-teleport flow (1 - tau) * rank. Example: tau 0.15, N 4, rank 0.25
            // gives 0.15 * 0.75 * 0.25 + 0.85 * 0.25 = 0.240625.
            tmpQi = ((tau * initTpWeight) * rank.get(n)) + ((1.0 - tau) * rank.get(n));

            sigmaQi += tmpQi;

            exitPr.set(n,tmpQi);

            qi.put(l,tmpQi);

            // aux2 sums plogp of module exits and aux3 sums plogp of exit plus rank, matching the
            // terms that compare_nbr_modules changes per move.
            aux2 += plogp(tmpQi);

            aux3 += plogp(tmpQi + rank.get(n));

            sumOut0 = 0.0;

            // First sweep only totals the out-weights, which must be known before any edge's share
            // can be written.
            for (long out = edgeTable.begin(n),bound23 = edgeTable.begin(n + 1);out < bound23; out += 1L) {
                GmEdgeTableWithProperties outEdgeTable = edgeTable;
                sumOut0 += weight.get(out);
            }

            module.set(n,l);

            l++;


            sumWeight = sumOut0;

            // A vertex with no out-edges writes no flow. If its out-weights sum to zero, each
            // share is 0/0 and the stored flow is NaN.
            for (long nbrEdge = edgeTable.begin(n),bound22 = edgeTable.begin(n + 1);nbrEdge < bound22; nbrEdge += 1L) {
                GmEdgeTableWithProperties nbrEdgeEdgeTable = edgeTable;

                long e = -1L;

                GmEdgeTableWithProperties eEdgeTable = null;
                edgeTable.nodeIdx(nbrEdge);
                nbrEdgeEdgeTable.getDestinationTable();

                e = nbrEdge;

                eEdgeTable = edgeTable;

                // Example: rank 0.25, tau 0.15 and out-weights 1 and 3 give 0.2125 * 1/4 =
                // 0.053125 and 0.2125 * 3/4 = 0.159375.
                normWeight.set(e,(((1 - tau) * rank.get(n)) * weight.get(e)) / sumWeight);
            }
        }

        // aux1 is plogp of the total exit probability.
        aux1 = plogp(sigmaQi);


        initMap.put(0,sigmaQi);

        // Starting length in bits: (aux1 - 2 * aux2 + aux3 - aux4) / ln 2.
        initMap.put(1, (((aux1 - (2 * aux2)) + aux3) - aux4) / Math.log(2.0));
    }

    /**
     * Same as the directed initialization, except that each adjacency position is turned into an
     * edge id through the graph's edge id getter before weight or normWeight is touched.
     */
    @Local
    private void initializationUndirected0(GmGraphWithProperties graphWithProperties, double tau,
            @Node String rankName, @Edge String weightName, @Node String moduleName,
            @Node String exitPrName, @Edge String normWeightName, GmMap<Long, Long> modSizeExt,
            GmMap<Long, Double> modRankExt, GmMap<Long, Double> qiExt, GmMap<Integer, Double> initMapExt)
            throws InterruptedException {
        UndirectedGmGraph graph = (UndirectedGmGraph) graphWithProperties.getGraph();
        GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
        GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();

        DoubleProperty rank = (DoubleProperty) graphWithProperties.getVertexPropertyByName(rankName);

        DoubleProperty weight = (DoubleProperty) graphWithProperties.getEdgePropertyByName(weightName);

        LongProperty module = (LongProperty) graphWithProperties.getVertexPropertyByName(moduleName);

        DoubleProperty exitPr = (DoubleProperty) graphWithProperties.getVertexPropertyByName(exitPrName);

        DoubleProperty normWeight = (DoubleProperty) graphWithProperties.getEdgePropertyByName(normWeightName);

        LongLongMap modSize = (LongLongMap)(LongLongMap)modSizeExt;
        LongDoubleMap modRank = (LongDoubleMap)(LongDoubleMap)modRankExt;
        LongDoubleMap qi = (LongDoubleMap)(LongDoubleMap)qiExt;
        IntegerDoubleMap initMap = (IntegerDoubleMap)(IntegerDoubleMap)initMapExt;

        double aux1 = 0.0;

        double aux2 = 0.0;

        double aux3 = 0.0;

        double aux4 = 0.0;

        double sigmaQi = 0.0;

        long l = 0L;

        double initTpWeight = 0.0;

        initTpWeight = (vertexTable.numVertices() - 1) * 1D / vertexTable.numVertices();

        l = 0;

        sigmaQi = 0.0;

        aux4 = 0.0;

        aux3 = 0.0;

        aux2 = 0.0;

        aux1 = 0.0;

        for (int n = 0, bound21 = vertexTable.numVertices();n < bound21; n++) {
            GmVertexTableWithProperties nVertexTable = vertexTable;
            double sumWeight = 0.0;

            double sumOut0 = 0.0;

            double tmpQi = 0.0;

            aux4 += plogp(rank.get(n));

            modSize.put(l,1L);

            modRank.put(l,rank.get(n));

            tmpQi = ((tau * initTpWeight) * rank.get(n)) + ((1.0 - tau) * rank.get(n));

            sigmaQi += tmpQi;

            exitPr.set(n,tmpQi);

            qi.put(l,tmpQi);

            aux2 += plogp(tmpQi);

            aux3 += plogp(tmpQi + rank.get(n));

            sumOut0 = 0.0;

            for (long out = edgeTable.begin(n),bound20 = edgeTable.begin(n + 1);out < bound20; out += 1L) {
                GmEdgeTableWithProperties outEdgeTable = edgeTable;
                // Weights are read at the id the getter returns for this adjacency position, not
                // at the position itself.
                sumOut0 += weight.get(graph.getEdgeIdGetter().getEdgeId(out));
            }

            module.set(n,l);

            l++;


            sumWeight = sumOut0;

            for (long nbrEdge = edgeTable.begin(n),bound19 = edgeTable.begin(n + 1);nbrEdge < bound19; nbrEdge += 1L) {
                GmEdgeTableWithProperties nbrEdgeEdgeTable = edgeTable;

                long e = -1L;

                GmEdgeTableWithProperties eEdgeTable = null;
                edgeTable.nodeIdx(nbrEdge);
                nbrEdgeEdgeTable.getDestinationTable();

                e = nbrEdge;

                eEdgeTable = edgeTable;

                // The flow is stored under the same getter-derived id, which is where the
                // undirected passes look it up.
                normWeight.set(graph.getEdgeIdGetter().getEdgeId(e),((((1 - tau) * rank.get(n)) * weight.get(graph.getEdgeIdGetter().getEdgeId(e))) / sumWeight));
            }
        }

        aux1 = plogp(sigmaQi);


        initMap.put(0,sigmaQi);

        initMap.put(1, (((aux1 - (2 * aux2)) + aux3) - aux4) / Math.log(2.0));
    }

    /**
     * Throws UnsupportedOperationException, leaving all four maps and initMap unfilled.
     */
    @Local
    private void initializationHeterogeneous0(GmGraphWithProperties graphWithProperties, double tau,
            @Node String rankName, @Edge String weightName, @Node String moduleName,
            @Node String exitPrName, @Edge String normWeightName, GmMap<Long, Long> modSizeExt,
            GmMap<Long, Double> modRankExt, GmMap<Long, Double> qiExt, GmMap<Integer, Double> initMapExt)
            throws InterruptedException {
        GmGraph graph = graphWithProperties.getGraph();

        LongLongMap modSize = (LongLongMap)(LongLongMap)modSizeExt;
        LongDoubleMap modRank = (LongDoubleMap)(LongDoubleMap)modRankExt;
        LongDoubleMap qi = (LongDoubleMap)(LongDoubleMap)qiExt;
        IntegerDoubleMap initMap = (IntegerDoubleMap)(IntegerDoubleMap)initMapExt;

        throw new UnsupportedOperationException("the following features are not supported for heterogeneous graphs: local procedures");
    }


    /**
     * Parallel loop body that writes one random number per vertex into tmpProp0. The fine-grain
     * pass sorts vertices by these numbers to fix its visiting order. The caller sets from, to and
     * the fields before each Parallel.foreach.
     */
    private final class RandomFill extends ThreadPool.ForEachInt {

        private final RuntimeConfig runtimeConfig;

        private final TaskContext origin;

        /**
         * Target property, set by the caller before each run; one value is written per vertex
         * index in [from, to).
         */
        DoubleProperty tmpProp0;


        GmGraph graph;

        GmGraphWithProperties graphWithProperties;

        GmVertexTableWithProperties vertexTable;

        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties ndVertexTable;

        private RandomFill(RuntimeConfig runtimeConfig, TaskContext origin) {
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
         * Writes only the indices of its own range [ndFrom, ndTo) and checks cancellation once
         * that range is done.
         */
        @LoopName("_foreach12")
        public void doSegment(int ndFrom, int ndTo)
                throws InterruptedException {
            for (int nd = ndFrom; nd < ndTo; nd++) {
                tmpProp0.set(nd,Weighted_infomap.this.uniform());
            }

            Weighted_infomap.checkCancellation(getOrigin());
        }
    }

    /**
     * Local-moving pass. It visits all vertices in a fresh random order and moves each to the
     * neighbouring or free module that most lowers the code length. It updates the shared maps and
     * the module property at once, so later vertices see earlier moves. It stops after a round
     * with no move or after max_iter rounds and leaves sigmaQi and cumulative codeDiff in auxMap
     * under keys 0 and 1.
     */
    @Local
    private void fine_grain_loopDirected0(GmGraphWithProperties graphWithProperties, int max_iter, double tau,
            double sigmaQi, double codeDiff, double codeLength, @Node String rankName,
            @Edge String normWeightName, @Node String moduleName, @Node String exitPrName,
            GmMap<Long, Long> emptyModExt, GmMap<Long, Long> modSizeExt, GmMap<Long, Double> modRankExt,
            GmMap<Long, Double> qiExt, GmMap<Long, Double> auxMapExt)
            throws InterruptedException {
        GmGraph graph = graphWithProperties.getGraph();
        GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
        GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();

        DoubleProperty rank = (DoubleProperty) graphWithProperties.getVertexPropertyByName(rankName);

        DoubleProperty normWeight = (DoubleProperty) graphWithProperties.getEdgePropertyByName(normWeightName);

        LongProperty module = (LongProperty) graphWithProperties.getVertexPropertyByName(moduleName);

        DoubleProperty exitPr = (DoubleProperty) graphWithProperties.getVertexPropertyByName(exitPrName);

        LongLongMap emptyMod = (LongLongMap)(LongLongMap)emptyModExt;
        LongLongMap modSize = (LongLongMap)(LongLongMap)modSizeExt;
        LongDoubleMap modRank = (LongDoubleMap)(LongDoubleMap)modRankExt;
        LongDoubleMap qi = (LongDoubleMap)(LongDoubleMap)qiExt;
        LongDoubleMap auxMap = (LongDoubleMap)(LongDoubleMap)auxMapExt;

        long moved = 0L;

        int cnt = 0;

        // Seeds the running totals that each accepted move updates and that the caller reads back.
        auxMap.put(0,sigmaQi);

        auxMap.put(1,codeDiff);

        cnt = 0;

        moved = 0L;

        final String tmpProp0Name = "$_G_tmpProp0$1";
        // Random sort keys for the visiting order. It is allocated on each call of this pass and
        // registered with addResource.
        DoubleProperty tmpProp0 = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(vertexTable.numVertices()));
        graphWithProperties.addVertexPropertyByName(tmpProp0Name, tmpProp0);
        addResource(tmpProp0);

        SimpleLongDoubleMap map = new SimpleLongDoubleMap(0L, 0.0);

        SimpleLongDoubleMap map1 = new SimpleLongDoubleMap(0L, 0.0);

        IntegerDoubleMap mapOfBests = new SimpleIntegerDoubleMap(0, 0.0);
        // Created once and refilled at the start of every round.
        RandomFill randomFill = new RandomFill(getRuntimeConfig(), getOrigin());

        do {
            map.clear();

            map1.clear();

            mapOfBests.clear();

            long oldModule = 0L;

            cnt++;

            oldModule = 0;

            moved = 0L;

            // vertices are visited in a random order each round
            randomFill.graph = graph;
            randomFill.graphWithProperties = graphWithProperties;
            randomFill.vertexTable = vertexTable;
            randomFill.edgeTable = edgeTable;
            randomFill.tmpProp0 = tmpProp0;
            randomFill.from = 0;
            randomFill.to = vertexTable.numVertices();

            Parallel.foreach(randomFill);

            // Vertex indices sorted by their random keys give this round's visiting order.
            IntArray sortedIndex = IndexSorter.createIntIndex(tmpProp0, IndexSorter.Ordering.ASCENDING, true, getArrayFactory());

            try {
                long bound18 = sortedIndex.length();
                for (int indexIter = 0; indexIter < bound18; ++indexIter) {
                    final int nd = sortedIndex.get(indexIter) + 0;

                    // The flow maps are cleared per vertex because compare_nbr_modules adds
                    // teleport flow to them in place.
                    map.clear();

                    map1.clear();

                    mapOfBests.clear();

                    double localSigmaQi = 0.0;

                    double locRank = 0.0;

                    double locExitPr = 0.0;

                    double ndTpWeight = 0.0;

                    double bestDiffCodeLen = 0.0;

                    long bestNewModule = 0L;

                    double bestRankOldModule = 0.0;

                    double bestRankNewModule = 0.0;

                    double bestExitPrOldModule = 0.0;

                    double bestExitPrNewModule = 0.0;

                    double bestNewSigmaQi = 0.0;

                    // map gets, per module, the summed flow on nd's out-edges into that module's
                    // vertices, including nd's own module.
                    for (long ndNbr0Edge = edgeTable.begin(nd),bound17 = edgeTable.begin(nd + 1);ndNbr0Edge < bound17; ndNbr0Edge += 1L) {
                        GmEdgeTableWithProperties ndNbr0EdgeTable = edgeTable;

                        long e0 = -1L;

                        GmEdgeTableWithProperties e0EdgeTable = null;
                        int ndNbr0 = edgeTable.nodeIdx(ndNbr0Edge);
                        ndNbr0EdgeTable.getDestinationTable();

                        e0 = ndNbr0Edge;

                        e0EdgeTable = edgeTable;

                        map.put(module.get(ndNbr0),map.get(module.get(ndNbr0)) + normWeight.get(e0));
                    }


                    // map1 gets, per module, the summed flow on in-edges from that module into nd.
                    // eRev2Idx maps the reverse position to the forward edge index at which
                    // normWeight is stored.
                    for (long ndNbr1EdgeRev = edgeTable.rBegin(nd),bound16 = edgeTable.rBegin(nd + 1);ndNbr1EdgeRev < bound16; ndNbr1EdgeRev += 1L) {
                        long ndNbr1Edge = edgeTable.eRev2Idx(ndNbr1EdgeRev);

                        GmEdgeTableWithProperties ndNbr1EdgeTable = edgeTable;

                        long e1 = -1L;

                        GmEdgeTableWithProperties e1EdgeTable = null;
                        int ndNbr1 = edgeTable.rNodeIdx(ndNbr1EdgeRev);
                        ndNbr1EdgeTable.getSourceTable();

                        e1 = ndNbr1Edge;

                        e1EdgeTable = edgeTable;

                        map1.put(module.get(ndNbr1),map1.get(module.get(ndNbr1)) + normWeight.get(e1));
                    }


                    // A single vertex is 1/N of the teleport targets.
                    ndTpWeight = 1D / vertexTable.numVertices();

                    locExitPr = exitPr.get(nd);

                    locRank = rank.get(nd);

                    // Read per vertex, because each accepted move before it changed the total exit
                    // probability.
                    localSigmaQi = auxMap.get(0);

                    oldModule = module.get(nd);

                    compare_nbr_modulesDirected0(graphWithProperties, oldModule, tau, localSigmaQi, locRank, locExitPr, ndTpWeight, (GmMap<Long, Double>)(GmMap)qi, (GmMap<Long, Double>)(GmMap)modRank, (GmMap<Long, Long>)(GmMap)modSize, (GmMap<Long, Double>)(GmMap)map, (GmMap<Long, Double>)(GmMap)map1, (GmMap<Integer, Double>)(GmMap)mapOfBests, (GmMap<Long, Long>)(GmMap)emptyMod);

                    bestNewSigmaQi = mapOfBests.get(6);

                    bestExitPrNewModule = mapOfBests.get(5);

                    bestExitPrOldModule = mapOfBests.get(4);

                    bestRankNewModule = mapOfBests.get(3);

                    bestRankOldModule = mapOfBests.get(2);

                    // The module id returns as a double and is cast back. When no move was
                    // recorded, key 0 reads as the map's default 0.0 and the test below rejects
                    // the move.
                    bestNewModule = (long) mapOfBests.get(1);

                    bestDiffCodeLen = mapOfBests.get(0);

                    // Only strictly negative changes are applied. Example: -0.02 nats adds -0.02 /
                    // ln 2, about -0.0289 bits, to codeDiff.
                    if (bestDiffCodeLen < 0.0) {
                        auxMap.put(0,bestNewSigmaQi);

                        auxMap.put(1,auxMap.get(1) + (bestDiffCodeLen / Math.log(2.0)));

                        moved++;

                        modRank.put(bestNewModule,bestRankNewModule);

                        modRank.put(oldModule,bestRankOldModule);

                        qi.put(bestNewModule,bestExitPrNewModule);

                        qi.put(oldModule,bestExitPrOldModule);

                        // Sizes move by one vertex each way. Ranks and exit probabilities are
                        // overwritten with the values scored for this move.
                        modSize.put(bestNewModule,modSize.get(bestNewModule) + 1);

                        modSize.put(oldModule,modSize.get(oldModule) + -1);

                        module.set(nd,bestNewModule);

                        // A reused free id leaves the free list once it has a member.
                        if (emptyMod.hasKey(bestNewModule)) {
                            emptyMod.remove(bestNewModule);
                        }


                        // An emptied module is listed as free and its entries are removed, so
                        // modSize.size() stays the count of non-empty modules.
                        if (modSize.get(oldModule) < 1L) {
                            emptyMod.put(oldModule,oldModule);

                            qi.remove(oldModule);

                            modRank.remove(oldModule);

                            modSize.remove(oldModule);
                        }
                    }
                }
            }finally {

                sortedIndex.close();
            }
            // Another round runs while some vertex moved and fewer than max_iter rounds have run;
            // at least one round always runs.
            checkCancellation(getOrigin());
        } while (cnt< max_iter && moved > 0);
    }


    /**
     * Same random fill as RandomFill, with the graph field typed as undirected; the undirected
     * fine-grain pass uses it.
     */
    private final class RandomFillUndirected extends ThreadPool.ForEachInt {

        private final RuntimeConfig runtimeConfig;

        private final TaskContext origin;

        DoubleProperty tmpProp0;


        UndirectedGmGraph graph;

        GmGraphWithProperties graphWithProperties;

        GmVertexTableWithProperties vertexTable;

        GmEdgeTableWithProperties edgeTable;

        GmVertexTableWithProperties ndVertexTable;

        private RandomFillUndirected(RuntimeConfig runtimeConfig, TaskContext origin) {
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return runtimeConfig;
        }

        private TaskContext getOrigin() {
            return origin;
        }

        @LoopName("_foreach16")
        public void doSegment(int ndFrom, int ndTo)
                throws InterruptedException {
            for (int nd = ndFrom; nd < ndTo; nd++) {
                tmpProp0.set(nd,Weighted_infomap.this.uniform());
            }

            Weighted_infomap.checkCancellation(getOrigin());
        }
    }

    /**
     * Undirected local-moving pass with the same round structure and stopping rule as the directed
     * one. The out-flow and in-flow maps are built from the forward and reverse adjacency, with
     * every flow read through the edge id getter.
     */
    @Local
    private void fine_grain_loopUndirected0(GmGraphWithProperties graphWithProperties, int max_iter, double tau,
            double sigmaQi, double codeDiff, double codeLength, @Node String rankName,
            @Edge String normWeightName, @Node String moduleName, @Node String exitPrName,
            GmMap<Long, Long> emptyModExt, GmMap<Long, Long> modSizeExt, GmMap<Long, Double> modRankExt,
            GmMap<Long, Double> qiExt, GmMap<Long, Double> auxMapExt)
            throws InterruptedException {
        UndirectedGmGraph graph = (UndirectedGmGraph) graphWithProperties.getGraph();
        GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
        GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();

        DoubleProperty rank = (DoubleProperty) graphWithProperties.getVertexPropertyByName(rankName);

        DoubleProperty normWeight = (DoubleProperty) graphWithProperties.getEdgePropertyByName(normWeightName);

        LongProperty module = (LongProperty) graphWithProperties.getVertexPropertyByName(moduleName);

        DoubleProperty exitPr = (DoubleProperty) graphWithProperties.getVertexPropertyByName(exitPrName);

        LongLongMap emptyMod = (LongLongMap)(LongLongMap)emptyModExt;
        LongLongMap modSize = (LongLongMap)(LongLongMap)modSizeExt;
        LongDoubleMap modRank = (LongDoubleMap)(LongDoubleMap)modRankExt;
        LongDoubleMap qi = (LongDoubleMap)(LongDoubleMap)qiExt;
        LongDoubleMap auxMap = (LongDoubleMap)(LongDoubleMap)auxMapExt;

        long moved = 0L;

        int cnt = 0;

        auxMap.put(0,sigmaQi);

        auxMap.put(1,codeDiff);

        cnt = 0;

        moved = 0L;

        final String tmpProp0Name = "$_G_tmpProp0$0";
        DoubleProperty tmpProp0 = new DoubleProperty(getDataStructureFactory().allocateDoubleArray(vertexTable.numVertices()));
        graphWithProperties.addVertexPropertyByName(tmpProp0Name, tmpProp0);
        addResource(tmpProp0);

        SimpleLongDoubleMap map = new SimpleLongDoubleMap(0L, 0.0);

        SimpleLongDoubleMap map1 = new SimpleLongDoubleMap(0L, 0.0);

        IntegerDoubleMap mapOfBests = new SimpleIntegerDoubleMap(0, 0.0);
        RandomFillUndirected randomFill = new RandomFillUndirected(getRuntimeConfig(), getOrigin());

        do {
            map.clear();

            map1.clear();

            mapOfBests.clear();

            long oldModule = 0L;

            cnt++;

            oldModule = 0;

            moved = 0L;

            // vertices are visited in a random order each round
            randomFill.graph = graph;
            randomFill.graphWithProperties = graphWithProperties;
            randomFill.vertexTable = vertexTable;
            randomFill.edgeTable = edgeTable;
            randomFill.tmpProp0 = tmpProp0;
            randomFill.from = 0;
            randomFill.to = vertexTable.numVertices();

            Parallel.foreach(randomFill);

            // As in the directed pass, sorting by the fresh random keys gives the order in which
            // vertices are tried this round.
            IntArray sortedIndex = IndexSorter.createIntIndex(tmpProp0, IndexSorter.Ordering.ASCENDING, true, getArrayFactory());

            try {
                long bound15 = sortedIndex.length();
                for (int indexIter = 0; indexIter < bound15; ++indexIter) {
                    final int nd = sortedIndex.get(indexIter) + 0;

                    map.clear();

                    map1.clear();

                    mapOfBests.clear();

                    double localSigmaQi = 0.0;

                    double locRank = 0.0;

                    double locExitPr = 0.0;

                    double ndTpWeight = 0.0;

                    double bestDiffCodeLen = 0.0;

                    long bestNewModule = 0L;

                    double bestRankOldModule = 0.0;

                    double bestRankNewModule = 0.0;

                    double bestExitPrOldModule = 0.0;

                    double bestExitPrNewModule = 0.0;

                    double bestNewSigmaQi = 0.0;

                    for (long ndNbr0Edge = edgeTable.begin(nd),bound14 = edgeTable.begin(nd + 1);ndNbr0Edge < bound14; ndNbr0Edge += 1L) {
                        GmEdgeTableWithProperties ndNbr0EdgeTable = edgeTable;

                        long e0 = -1L;

                        GmEdgeTableWithProperties e0EdgeTable = null;
                        int ndNbr0 = edgeTable.nodeIdx(ndNbr0Edge);
                        ndNbr0EdgeTable.getDestinationTable();

                        e0 = ndNbr0Edge;

                        e0EdgeTable = edgeTable;

                        // Flow is read at the getter's edge id for this adjacency position, the
                        // same id under which initialization stored it.
                        map.put(module.get(ndNbr0),map.get(module.get(ndNbr0)) + normWeight.get(graph.getEdgeIdGetter().getEdgeId(e0)));
                    }


                    for (long ndNbr1EdgeRev = edgeTable.rBegin(nd),bound13 = edgeTable.rBegin(nd + 1);ndNbr1EdgeRev < bound13; ndNbr1EdgeRev += 1L) {
                        long ndNbr1Edge = edgeTable.eRev2Idx(ndNbr1EdgeRev);

                        GmEdgeTableWithProperties ndNbr1EdgeTable = edgeTable;

                        long e1 = -1L;

                        GmEdgeTableWithProperties e1EdgeTable = null;
                        int ndNbr1 = edgeTable.rNodeIdx(ndNbr1EdgeRev);
                        ndNbr1EdgeTable.getSourceTable();

                        e1 = ndNbr1Edge;

                        e1EdgeTable = edgeTable;

                        // The reverse adjacency supplies the in-flow, again read through the
                        // getter's edge id.
                        map1.put(module.get(ndNbr1),map1.get(module.get(ndNbr1)) + normWeight.get(graph.getEdgeIdGetter().getEdgeId(e1)));
                    }


                    ndTpWeight = 1D / vertexTable.numVertices();

                    locExitPr = exitPr.get(nd);

                    locRank = rank.get(nd);

                    localSigmaQi = auxMap.get(0);

                    oldModule = module.get(nd);

                    compare_nbr_modulesUndirected0(graphWithProperties, oldModule, tau, localSigmaQi, locRank, locExitPr, ndTpWeight, (GmMap<Long, Double>)(GmMap)qi, (GmMap<Long, Double>)(GmMap)modRank, (GmMap<Long, Long>)(GmMap)modSize, (GmMap<Long, Double>)(GmMap)map, (GmMap<Long, Double>)(GmMap)map1, (GmMap<Integer, Double>)(GmMap)mapOfBests, (GmMap<Long, Long>)(GmMap)emptyMod);

                    bestNewSigmaQi = mapOfBests.get(6);

                    bestExitPrNewModule = mapOfBests.get(5);

                    bestExitPrOldModule = mapOfBests.get(4);

                    bestRankNewModule = mapOfBests.get(3);

                    bestRankOldModule = mapOfBests.get(2);

                    bestNewModule = (long) mapOfBests.get(1);

                    bestDiffCodeLen = mapOfBests.get(0);

                    // A move is applied only when the scored change is below zero, keeping
                    // codeDiff non-increasing.
                    if (bestDiffCodeLen < 0.0) {
                        auxMap.put(0,bestNewSigmaQi);

                        auxMap.put(1,auxMap.get(1) + (bestDiffCodeLen / Math.log(2.0)));

                        moved++;

                        modRank.put(bestNewModule,bestRankNewModule);

                        modRank.put(oldModule,bestRankOldModule);

                        qi.put(bestNewModule,bestExitPrNewModule);

                        qi.put(oldModule,bestExitPrOldModule);

                        modSize.put(bestNewModule,modSize.get(bestNewModule) + 1);

                        modSize.put(oldModule,modSize.get(oldModule) + -1);

                        module.set(nd,bestNewModule);

                        if (emptyMod.hasKey(bestNewModule)) {
                            emptyMod.remove(bestNewModule);
                        }


                        // Emptied modules become free ids, as in the directed pass.
                        if (modSize.get(oldModule) < 1L) {
                            emptyMod.put(oldModule,oldModule);

                            qi.remove(oldModule);

                            modRank.remove(oldModule);

                            modSize.remove(oldModule);
                        }
                    }
                }
            }finally {

                sortedIndex.close();
            }
            checkCancellation(getOrigin());
        } while (cnt< max_iter && moved > 0);
    }

    /**
     * Throws UnsupportedOperationException before any vertex is moved.
     */
    @Local
    private void fine_grain_loopHeterogeneous0(GmGraphWithProperties graphWithProperties, int max_iter, double tau,
            double sigmaQi, double codeDiff, double codeLength, @Node String rankName,
            @Edge String normWeightName, @Node String moduleName, @Node String exitPrName,
            GmMap<Long, Long> emptyModExt, GmMap<Long, Long> modSizeExt, GmMap<Long, Double> modRankExt,
            GmMap<Long, Double> qiExt, GmMap<Long, Double> auxMapExt)
            throws InterruptedException {
        GmGraph graph = graphWithProperties.getGraph();

        LongLongMap emptyMod = (LongLongMap)(LongLongMap)emptyModExt;
        LongLongMap modSize = (LongLongMap)(LongLongMap)modSizeExt;
        LongDoubleMap modRank = (LongDoubleMap)(LongDoubleMap)modRankExt;
        LongDoubleMap qi = (LongDoubleMap)(LongDoubleMap)qiExt;
        LongDoubleMap auxMap = (LongDoubleMap)(LongDoubleMap)auxMapExt;

        throw new UnsupportedOperationException("the following features are not supported for heterogeneous graphs: local procedures");
    }

    /**
     * Module-moving pass. It freezes the current modules as supernodes and moves whole supernodes
     * with the same scoring used for single vertices. Setup adds up the flow between each ordered
     * pair of distinct modules and keeps one member vertex per neighbouring supernode. Each round
     * rebuilds every supernode's flow per current module and applies the best improving move to
     * all its members. It stops after a round with no move or after max_iter rounds.
     */
    @Local
    private void coarse_grain_loopDirected0(GmGraphWithProperties graphWithProperties, int max_iter, double tau,
            double sigmaQi, double codeDiff, double codeLength, @Node String rankName,
            @Edge String normWeightName, @Node String moduleName, @Node String exitPrName,
            GmMap<Long, Long> emptyModExt, GmMap<Long, Long> modSizeExt, GmMap<Long, Double> modRankExt,
            GmMap<Long, Double> qiExt, GmMap<Long, Double> auxMapExt)
            throws InterruptedException {
        GmGraph graph = graphWithProperties.getGraph();
        GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
        GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();

        DoubleProperty rank = (DoubleProperty) graphWithProperties.getVertexPropertyByName(rankName);

        DoubleProperty normWeight = (DoubleProperty) graphWithProperties.getEdgePropertyByName(normWeightName);

        LongProperty module = (LongProperty) graphWithProperties.getVertexPropertyByName(moduleName);

        DoubleProperty exitPr = (DoubleProperty) graphWithProperties.getVertexPropertyByName(exitPrName);

        LongLongMap emptyMod = (LongLongMap)(LongLongMap)emptyModExt;
        LongLongMap modSize = (LongLongMap)(LongLongMap)modSizeExt;
        LongDoubleMap modRank = (LongDoubleMap)(LongDoubleMap)modRankExt;
        LongDoubleMap qi = (LongDoubleMap)(LongDoubleMap)qiExt;
        LongDoubleMap auxMap = (LongDoubleMap)(LongDoubleMap)auxMapExt;

        // Supernode id, which is the module id at setup, to its member vertices.
        LongGenericMap<VertexSet> snodes = new LongGenericMap<>(0L, VertexHashSet::new);

        // Supernode id to one member vertex of each supernode it has an edge to.
        LongGenericMap<VertexSet> superNbrs = new LongGenericMap<>(0L, VertexHashSet::new);

        // Supernode id to one member vertex of each supernode with an edge into it.
        LongGenericMap<VertexSet> inSuperNbrs = new LongGenericMap<>(0L, VertexHashSet::new);

        SimpleLongDoubleMap map = new SimpleLongDoubleMap(0L, 0.0);

        final String snodeName = "$_G_snode$1";
        // Each vertex's supernode id, fixed for the whole pass while the module property changes
        // with moves.
        LongProperty snode = new LongProperty(getDataStructureFactory().allocateLongArray(vertexTable.numVertices()));
        graphWithProperties.addVertexPropertyByName(snodeName, snode);
        addResource(snode);

        // Supernode id to the module it is in now; it starts as the identity.
        LongLongMap snodeMod = new SimpleLongLongMap(0L, 0L);

        // map1 is the supernode rank, the summed rank of its members; map2 is its exit probability
        // as it stood at setup.
        SimpleLongDoubleMap map1 = new SimpleLongDoubleMap(0L, 0.0);

        SimpleLongDoubleMap map2 = new SimpleLongDoubleMap(0L, 0.0);

        int cntE = 0;

        long moved = 0L;

        int coarseCnt = 0;

        auxMap.put(0,sigmaQi);

        auxMap.put(1,codeDiff);

        coarseCnt = 0;

        moved = 0L;

        cntE = 1;

        for (int n0 = 0, bound12 = vertexTable.numVertices();n0 < bound12; n0++) {
            GmVertexTableWithProperties n0VertexTable = vertexTable;
            for (long nbrEdge = edgeTable.begin(n0),bound11 = edgeTable.begin(n0 + 1);nbrEdge < bound11; nbrEdge += 1L) {
                GmEdgeTableWithProperties nbrEdgeEdgeTable = edgeTable;

                long e = -1L;

                GmEdgeTableWithProperties eEdgeTable = null;
                int nNbr = edgeTable.nodeIdx(nbrEdge);
                nbrEdgeEdgeTable.getDestinationTable();

                e = nbrEdge;

                eEdgeTable = edgeTable;

                // Edges inside a module carry no flow between supernodes and are skipped.
                if (module.get(n0) != module.get(nNbr)) {
                    long idx = 0;

                    cntE++;

                    // key of the (source module, target module) pair
                    idx = (vertexTable.numVertices() * module.get(n0)) + module.get(nNbr);

                    // Only the first edge seen for a pair records representatives; later edges
                    // only add weight, so each neighbouring supernode is listed once in each
                    // direction.
                    if (!map.hasKey(idx)) {
                        inSuperNbrs.get(module.get(nNbr)).add(n0);

                        superNbrs.get(module.get(n0)).add(nNbr);
                    }


                    // Module ids stay below N, so the key is unique per ordered pair: with N = 10,
                    // module 3 to module 7 gives 37.
                    map.put(idx,map.get(idx) + normWeight.get(e));
                }
            }


            // Written once per vertex. The per-module entries below are rewritten by each member,
            // while rank accumulates: members of rank 0.1 and 0.15 give 0.25.
            snode.set(n0,module.get(n0));

            map2.put(module.get(n0),qi.get(module.get(n0)));

            map1.put(module.get(n0),map1.get(module.get(n0)) + rank.get(n0));

            snodeMod.put(module.get(n0),module.get(n0));

            snodes.get(module.get(n0)).add(n0);
        }


        VertexSet tmp = new VertexHashSet();

        SimpleLongDoubleMap map3 = new SimpleLongDoubleMap(0L, 0.0);

        SimpleLongDoubleMap map4 = new SimpleLongDoubleMap(0L, 0.0);

        VertexSet outSn = new VertexHashSet();

        VertexSet inSn = new VertexHashSet();

        IntegerDoubleMap mapOfBests = new SimpleIntegerDoubleMap(0, 0.0);

        // Each round visits supernodes in the key-set order of snodes.
        do {
            tmp.clear();

            map3.clear();

            map4.clear();

            outSn.clear();

            inSn.clear();

            mapOfBests.clear();

            coarseCnt++;

            moved = 0L;

            for (LongIterator iterator8 = snodes.keySet().iterator();iterator8.hasNext();) {
                long sndId = iterator8.nextLong();


                tmp.clear();

                map3.clear();

                map4.clear();

                outSn.clear();

                inSn.clear();

                mapOfBests.clear();

                long oldModule = 0L;

                double localSigmaQi = 0.0;

                double locRank = 0.0;

                double locExitPr = 0.0;

                double ndTpWeight = 0.0;

                double bestDiffCodeLen = 0.0;

                long bestNewModule = 0L;

                double bestRankOldModule = 0.0;

                double bestRankNewModule = 0.0;

                double bestExitPrOldModule = 0.0;

                double bestExitPrNewModule = 0.0;

                double bestNewSigmaQi = 0.0;

                locExitPr = map2.get(sndId);

                locRank = map1.get(sndId);

                inSn = inSuperNbrs.get(sndId).clone();

                outSn = superNbrs.get(sndId).clone();

                // Flow from this supernode to each neighbour, filed under the neighbour's current
                // module, so moves made earlier in this round count. Example: N 10, supernode 3
                // with a representative in supernode 7, now in module 5, adds map[37] to map3[5].
                for (VertexIterator iterator = outSn.iterator();((IntIterator) iterator).hasNext();) {
                    int sn0 = ((IntIterator) iterator).nextInt();


                    map3.put(module.get(sn0),map3.get(module.get(sn0)) + map.get((vertexTable.numVertices() * sndId) + snode.get(sn0)));
                }


                // In-flow from each neighbouring supernode, looked up with the key N * neighbour +
                // this supernode.
                for (VertexIterator iterator1 = inSn.iterator();((IntIterator) iterator1).hasNext();) {
                    int sn1 = ((IntIterator) iterator1).nextInt();


                    map4.put(module.get(sn1),map4.get(module.get(sn1)) + map.get((vertexTable.numVertices() * snode.get(sn1)) + sndId));
                }


                localSigmaQi = auxMap.get(0);

                tmp = snodes.get(sndId).clone();

                // Teleport share scales with member count: 3 members out of N = 12 gives 0.25.
                ndTpWeight = Math.toIntExact(tmp.size()) * 1D / vertexTable.numVertices();

                // After earlier rounds the supernode's module can differ from its id, so the
                // current one comes from snodeMod.
                oldModule = snodeMod.get(sndId);

                compare_nbr_modulesDirected0(graphWithProperties, oldModule, tau, localSigmaQi, locRank, locExitPr, ndTpWeight, (GmMap<Long, Double>)(GmMap)qi, (GmMap<Long, Double>)(GmMap)modRank, (GmMap<Long, Long>)(GmMap)modSize, (GmMap<Long, Double>)(GmMap)map3, (GmMap<Long, Double>)(GmMap)map4, (GmMap<Integer, Double>)(GmMap)mapOfBests, (GmMap<Long, Long>)(GmMap)emptyMod);

                bestNewSigmaQi = mapOfBests.get(6);

                bestExitPrNewModule = mapOfBests.get(5);

                bestExitPrOldModule = mapOfBests.get(4);

                bestRankNewModule = mapOfBests.get(3);

                bestRankOldModule = mapOfBests.get(2);

                bestNewModule = (long) mapOfBests.get(1);

                bestDiffCodeLen = mapOfBests.get(0);

                // Every member gets the new module, sizes change by the member count, and moved
                // counts vertices rather than supernodes.
                if (bestDiffCodeLen < 0.0) {
                    for (VertexIterator iterator2 = tmp.iterator();((IntIterator) iterator2).hasNext();) {
                        int n1 = ((IntIterator) iterator2).nextInt();


                        module.set(n1,bestNewModule);
                    }


                    auxMap.put(0,bestNewSigmaQi);

                    auxMap.put(1,auxMap.get(1) + (bestDiffCodeLen / Math.log(2.0)));

                    // Keeps the supernode's current module for later rounds and for its
                    // neighbours' flow lookups.
                    snodeMod.put(sndId,bestNewModule);

                    modRank.put(bestNewModule,bestRankNewModule);

                    modRank.put(oldModule,bestRankOldModule);

                    qi.put(bestNewModule,bestExitPrNewModule);

                    qi.put(oldModule,bestExitPrOldModule);

                    modSize.put(bestNewModule,modSize.get(bestNewModule) + Math.toIntExact(tmp.size()));

                    modSize.put(oldModule,modSize.get(oldModule) - Math.toIntExact(tmp.size()));

                    moved += Math.toIntExact(tmp.size());

                    if (emptyMod.hasKey(bestNewModule)) {
                        emptyMod.remove(bestNewModule);
                    }


                    // An emptied module becomes a free id and leaves the maps, as in the fine
                    // pass.
                    if (modSize.get(oldModule) < 1L) {
                        emptyMod.put(oldModule,oldModule);

                        qi.remove(oldModule);

                        modRank.remove(oldModule);

                        modSize.remove(oldModule);
                    }
                }
            }
            // Repeats while anything moved and fewer than max_iter rounds have run.
            checkCancellation(getOrigin());
        } while (coarseCnt< max_iter && moved > 0);
    }

    /**
     * Same supernode pass as the directed version; only the inter-module flow at setup is read
     * through the edge id getter.
     */
    @Local
    private void coarse_grain_loopUndirected0(GmGraphWithProperties graphWithProperties, int max_iter, double tau,
            double sigmaQi, double codeDiff, double codeLength, @Node String rankName,
            @Edge String normWeightName, @Node String moduleName, @Node String exitPrName,
            GmMap<Long, Long> emptyModExt, GmMap<Long, Long> modSizeExt, GmMap<Long, Double> modRankExt,
            GmMap<Long, Double> qiExt, GmMap<Long, Double> auxMapExt)
            throws InterruptedException {
        UndirectedGmGraph graph = (UndirectedGmGraph) graphWithProperties.getGraph();
        GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
        GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();

        DoubleProperty rank = (DoubleProperty) graphWithProperties.getVertexPropertyByName(rankName);

        DoubleProperty normWeight = (DoubleProperty) graphWithProperties.getEdgePropertyByName(normWeightName);

        LongProperty module = (LongProperty) graphWithProperties.getVertexPropertyByName(moduleName);

        DoubleProperty exitPr = (DoubleProperty) graphWithProperties.getVertexPropertyByName(exitPrName);

        LongLongMap emptyMod = (LongLongMap)(LongLongMap)emptyModExt;
        LongLongMap modSize = (LongLongMap)(LongLongMap)modSizeExt;
        LongDoubleMap modRank = (LongDoubleMap)(LongDoubleMap)modRankExt;
        LongDoubleMap qi = (LongDoubleMap)(LongDoubleMap)qiExt;
        LongDoubleMap auxMap = (LongDoubleMap)(LongDoubleMap)auxMapExt;

        LongGenericMap<VertexSet> snodes = new LongGenericMap<>(0L, VertexHashSet::new);

        LongGenericMap<VertexSet> superNbrs = new LongGenericMap<>(0L, VertexHashSet::new);

        LongGenericMap<VertexSet> inSuperNbrs = new LongGenericMap<>(0L, VertexHashSet::new);

        SimpleLongDoubleMap map = new SimpleLongDoubleMap(0L, 0.0);

        final String snodeName = "$_G_snode$0";
        LongProperty snode = new LongProperty(getDataStructureFactory().allocateLongArray(vertexTable.numVertices()));
        graphWithProperties.addVertexPropertyByName(snodeName, snode);
        addResource(snode);

        LongLongMap snodeMod = new SimpleLongLongMap(0L, 0L);

        SimpleLongDoubleMap map1 = new SimpleLongDoubleMap(0L, 0.0);

        SimpleLongDoubleMap map2 = new SimpleLongDoubleMap(0L, 0.0);

        int cntE = 0;

        long moved = 0L;

        int coarseCnt = 0;

        auxMap.put(0,sigmaQi);

        auxMap.put(1,codeDiff);

        coarseCnt = 0;

        moved = 0L;

        cntE = 1;

        for (int n0 = 0, bound6 = vertexTable.numVertices();n0 < bound6; n0++) {
            GmVertexTableWithProperties n0VertexTable = vertexTable;
            for (long nbrEdge = edgeTable.begin(n0),bound5 = edgeTable.begin(n0 + 1);nbrEdge < bound5; nbrEdge += 1L) {
                GmEdgeTableWithProperties nbrEdgeEdgeTable = edgeTable;

                long e = -1L;

                GmEdgeTableWithProperties eEdgeTable = null;
                int nNbr = edgeTable.nodeIdx(nbrEdge);
                nbrEdgeEdgeTable.getDestinationTable();

                e = nbrEdge;

                eEdgeTable = edgeTable;

                // Intra-module edges add nothing to the supernode flow and are skipped, as in the
                // directed setup.
                if (module.get(n0) != module.get(nNbr)) {
                    long idx = 0;

                    cntE++;

                    // key of the (source module, target module) pair
                    idx = (vertexTable.numVertices() * module.get(n0)) + module.get(nNbr);

                    if (!map.hasKey(idx)) {
                        inSuperNbrs.get(module.get(nNbr)).add(n0);

                        superNbrs.get(module.get(n0)).add(nNbr);
                    }


                    // The pair total gathers flow read at the getter's edge id for this adjacency
                    // position.
                    map.put(idx,map.get(idx) + normWeight.get(graph.getEdgeIdGetter().getEdgeId(e)));
                }
            }


            snode.set(n0,module.get(n0));

            map2.put(module.get(n0),qi.get(module.get(n0)));

            map1.put(module.get(n0),map1.get(module.get(n0)) + rank.get(n0));

            snodeMod.put(module.get(n0),module.get(n0));

            snodes.get(module.get(n0)).add(n0);
        }


        VertexSet tmp = new VertexHashSet();

        SimpleLongDoubleMap map3 = new SimpleLongDoubleMap(0L, 0.0);

        SimpleLongDoubleMap map4 = new SimpleLongDoubleMap(0L, 0.0);

        VertexSet outSn = new VertexHashSet();

        VertexSet inSn = new VertexHashSet();

        IntegerDoubleMap mapOfBests = new SimpleIntegerDoubleMap(0, 0.0);

        do {
            tmp.clear();

            map3.clear();

            map4.clear();

            outSn.clear();

            inSn.clear();

            mapOfBests.clear();

            coarseCnt++;

            moved = 0L;

            for (LongIterator iterator4 = snodes.keySet().iterator();iterator4.hasNext();) {
                long sndId = iterator4.nextLong();


                tmp.clear();

                map3.clear();

                map4.clear();

                outSn.clear();

                inSn.clear();

                mapOfBests.clear();

                long oldModule = 0L;

                double localSigmaQi = 0.0;

                double locRank = 0.0;

                double locExitPr = 0.0;

                double ndTpWeight = 0.0;

                double bestDiffCodeLen = 0.0;

                long bestNewModule = 0L;

                double bestRankOldModule = 0.0;

                double bestRankNewModule = 0.0;

                double bestExitPrOldModule = 0.0;

                double bestExitPrNewModule = 0.0;

                double bestNewSigmaQi = 0.0;

                locExitPr = map2.get(sndId);

                locRank = map1.get(sndId);

                inSn = inSuperNbrs.get(sndId).clone();

                outSn = superNbrs.get(sndId).clone();

                for (VertexIterator iterator = outSn.iterator();((IntIterator) iterator).hasNext();) {
                    int sn0 = ((IntIterator) iterator).nextInt();


                    // Out-flow per neighbouring supernode, filed under that neighbour's current
                    // module.
                    map3.put(module.get(sn0),map3.get(module.get(sn0)) + map.get((vertexTable.numVertices() * sndId) + snode.get(sn0)));
                }


                for (VertexIterator iterator1 = inSn.iterator();((IntIterator) iterator1).hasNext();) {
                    int sn1 = ((IntIterator) iterator1).nextInt();


                    map4.put(module.get(sn1),map4.get(module.get(sn1)) + map.get((vertexTable.numVertices() * snode.get(sn1)) + sndId));
                }


                localSigmaQi = auxMap.get(0);

                tmp = snodes.get(sndId).clone();

                // The supernode's teleport share is its member count over N.
                ndTpWeight = Math.toIntExact(tmp.size()) * 1D / vertexTable.numVertices();

                oldModule = snodeMod.get(sndId);

                compare_nbr_modulesUndirected0(graphWithProperties, oldModule, tau, localSigmaQi, locRank, locExitPr, ndTpWeight, (GmMap<Long, Double>)(GmMap)qi, (GmMap<Long, Double>)(GmMap)modRank, (GmMap<Long, Long>)(GmMap)modSize, (GmMap<Long, Double>)(GmMap)map3, (GmMap<Long, Double>)(GmMap)map4, (GmMap<Integer, Double>)(GmMap)mapOfBests, (GmMap<Long, Long>)(GmMap)emptyMod);

                bestNewSigmaQi = mapOfBests.get(6);

                bestExitPrNewModule = mapOfBests.get(5);

                bestExitPrOldModule = mapOfBests.get(4);

                bestRankNewModule = mapOfBests.get(3);

                bestRankOldModule = mapOfBests.get(2);

                bestNewModule = (long) mapOfBests.get(1);

                bestDiffCodeLen = mapOfBests.get(0);

                // A strictly negative change moves every member of the supernode together.
                if (bestDiffCodeLen < 0.0) {
                    for (VertexIterator iterator2 = tmp.iterator();((IntIterator) iterator2).hasNext();) {
                        int n1 = ((IntIterator) iterator2).nextInt();


                        module.set(n1,bestNewModule);
                    }


                    auxMap.put(0,bestNewSigmaQi);

                    auxMap.put(1,auxMap.get(1) + (bestDiffCodeLen / Math.log(2.0)));

                    snodeMod.put(sndId,bestNewModule);

                    modRank.put(bestNewModule,bestRankNewModule);

                    modRank.put(oldModule,bestRankOldModule);

                    qi.put(bestNewModule,bestExitPrNewModule);

                    qi.put(oldModule,bestExitPrOldModule);

                    modSize.put(bestNewModule,modSize.get(bestNewModule) + Math.toIntExact(tmp.size()));

                    modSize.put(oldModule,modSize.get(oldModule) - Math.toIntExact(tmp.size()));

                    moved += Math.toIntExact(tmp.size());

                    if (emptyMod.hasKey(bestNewModule)) {
                        emptyMod.remove(bestNewModule);
                    }


                    if (modSize.get(oldModule) < 1L) {
                        emptyMod.put(oldModule,oldModule);

                        qi.remove(oldModule);

                        modRank.remove(oldModule);

                        modSize.remove(oldModule);
                    }
                }
            }
            checkCancellation(getOrigin());
        } while (coarseCnt< max_iter && moved > 0);
    }

    /**
     * Throws UnsupportedOperationException before any supernode is built.
     */
    @Local
    private void coarse_grain_loopHeterogeneous0(GmGraphWithProperties graphWithProperties, int max_iter, double tau,
            double sigmaQi, double codeDiff, double codeLength, @Node String rankName,
            @Edge String normWeightName, @Node String moduleName, @Node String exitPrName,
            GmMap<Long, Long> emptyModExt, GmMap<Long, Long> modSizeExt, GmMap<Long, Double> modRankExt,
            GmMap<Long, Double> qiExt, GmMap<Long, Double> auxMapExt)
            throws InterruptedException {
        GmGraph graph = graphWithProperties.getGraph();

        LongLongMap emptyMod = (LongLongMap)(LongLongMap)emptyModExt;
        LongLongMap modSize = (LongLongMap)(LongLongMap)modSizeExt;
        LongDoubleMap modRank = (LongDoubleMap)(LongDoubleMap)modRankExt;
        LongDoubleMap qi = (LongDoubleMap)(LongDoubleMap)qiExt;
        LongDoubleMap auxMap = (LongDoubleMap)(LongDoubleMap)auxMapExt;

        throw new UnsupportedOperationException("the following features are not supported for heterogeneous graphs: local procedures");
    }

    /**
     * Returns the first key in the free-id set's iteration order, or -1 when the set is empty.
     * Callers ask only after checking that it is non-empty.
     */
    @Local
    private long get_key(GmMap<Long, Long> emptyModExt)
            throws InterruptedException {
        LongLongMap emptyMod = (LongLongMap)(LongLongMap)emptyModExt;


        for (LongIterator iterator0 = emptyMod.keySet().iterator();iterator0.hasNext();) {
            long key = iterator0.nextLong();


            return key;
        }

        return -1L;
    }

    /**
     * p * ln p for positive p and 0 otherwise, which applies 0 log 0 = 0 and keeps the log of zero
     * or negative values out of the sums. Example: plogp(0.5) = 0.5 * ln 0.5, about -0.3466.
     */
    @Local
    private double plogp(double p)
            throws InterruptedException {
        if (p > 0.0) {
            return p * Math.log(p);
        }

        return 0.0;
    }

    /**
     * Reports which arguments each public procedure writes. For all four procedure names only
     * index 6, the module property, is an output, and indexes 0 to 5 (graph, rank, weight, tau,
     * tol, max_iter) are inputs. Any other index throws IllegalArgumentException, as does an
     * unknown name, and a null name throws NullPointerException.
     */
    public boolean isOutArg(String procedureName, int argIndex) {
        if (procedureName == null) {
            throw new NullPointerException("procedureName must not be null");
        }
        switch (procedureName) {
          case "weighted_infomap":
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
                return true;
              default:
                throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
            }
          case "weighted_infomapDirected0":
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
                return true;
              default:
                throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
            }
          case "weighted_infomapUndirected0":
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
                return true;
              default:
                throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
            }
          case "weighted_infomapHeterogeneous0":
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
                return true;
              default:
                throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
            }
          default:
            throw new IllegalArgumentException("unknown procedure name: " + procedureName);
        }
    }
}
