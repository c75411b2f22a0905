/*
 * Counts how many vertices have each in-degree, adding the counts into a caller-supplied map keyed
 * by in-degree. The dispatching procedure tries the undirected, multi-table and directed variants
 * in that order. Each variant checks that the graph is semi-sorted, then walks the vertices one by
 * one on the calling thread and increments the map entry for that vertex's in-degree. The
 * multi-table variant walks every vertex table, so the counts from all tables land in one map.
 * cleanup() runs in a finally block after the walk.
 */
package oracle.pgx.algorithms;

import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.UndirectedGmGraph;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.annotation.ProxyProcedure;
import oracle.pgx.runtime.map.GmMap;
import oracle.pgx.runtime.map.IntegerLongMap;

public final class Indegree_distribution extends App {

    public Indegree_distribution() {
        this(null);
    }

    public Indegree_distribution(TaskContext origin) {
        super(origin);
    }

    /**
     * Computes indegree distribution for the entire graph. For each indegree found, the number of
     * vertices with that indegree is computed.
     *
     * @param graphWithProperties
     *   Graph G
     * @param distributionMap
     *  map from each indegree to the number of vertices having it
     */
    @ProxyProcedure
    public void indegree_distribution(GmGraphWithProperties graphWithProperties,
            GmMap<Integer, Long> distributionMap) throws InterruptedException {
        // Undirected is tested first, so an undirected multi-table graph goes to the undirected
        // variant, not the multi-table one.
        if (graphWithProperties.getGraph() instanceof UndirectedGmGraph) {
            indegree_distributionUndirected0(graphWithProperties, distributionMap);
        } else if (graphWithProperties.getGraph().isMultitable()) {
            indegree_distributionHeterogeneous0(graphWithProperties, distributionMap);
        } else {
            indegree_distributionDirected0(graphWithProperties, distributionMap);
        }
    }


    @Procedure
    public void indegree_distributionDirected0(GmGraphWithProperties graphWithProperties,
            GmMap<Integer, Long> distributionMap) throws InterruptedException {

        final GmGraph G = graphWithProperties.getGraph();

        final GmVertexTableWithProperties nodeTable = graphWithProperties.getMainVertexTable();
        graphWithProperties.getMainEdgeTable();

        // Sits before the try block, so this rejection skips cleanup().
        if (!G.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + G + " is not semi-sorted");
        }

        try {
            // Casting through Object lets the compiler accept the conversion; a map of any other
            // implementation fails here with ClassCastException.
            IntegerLongMap distribution = ((IntegerLongMap) (Object) distributionMap);
            final int nCount = nodeTable.numVertices();
            for (int n = 0; (n < nCount); n++) {
                int degree = 0;
                degree += ((int) nodeTable.inDegree(n));
                // Each vertex adds one to the count under its own in-degree; for in-degrees 0, 2
                // and 2 the map gains 1 under key 0 and 2 under key 2.
                distribution.put(degree, (distribution.get(degree) + 1l));
            }
        } finally {
            cleanup();
        }
    }


    @Procedure
    public void indegree_distributionUndirected0(GmGraphWithProperties graphWithProperties,
            GmMap<Integer, Long> distributionMap) throws InterruptedException {

        // A direct call with a graph that is not an UndirectedGmGraph throws ClassCastException
        // here; the dispatcher only routes undirected graphs to this variant.
        final UndirectedGmGraph G = (UndirectedGmGraph) graphWithProperties.getGraph();

        final GmVertexTableWithProperties nodeTable = graphWithProperties.getMainVertexTable();
        graphWithProperties.getMainEdgeTable();

        if (!G.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + G + " is not semi-sorted");
        }

        try {
            IntegerLongMap distribution = ((IntegerLongMap) (Object) distributionMap);
            final int nCount = nodeTable.numVertices();
            for (int n = 0; (n < nCount); n++) {
                int degree = 0;
                degree += ((int) nodeTable.inDegree(n));
                distribution.put(degree, (distribution.get(degree) + 1l));
            }
        } finally {
            cleanup();
        }
    }


    @Procedure
    public void indegree_distributionHeterogeneous0(GmGraphWithProperties graphWithProperties,
            GmMap<Integer, Long> distributionMap) throws InterruptedException {

        final GmGraph G = graphWithProperties.getGraph();


        if (!G.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + G + " is not semi-sorted");
        }

        try {
            IntegerLongMap distribution = ((IntegerLongMap) (Object) distributionMap);
            // Indices restart at 0 for each vertex table, and all tables add into the same map, so
            // a degree seen in two tables is counted once per vertex in both.
            for (GmVertexTableWithProperties nodeTable : graphWithProperties
                    .getVertexTables()) {
                for (int n = 0; (n < nodeTable.numVertices()); n++) {
                    int degree = 0;
                    degree += ((int) nodeTable.inDegree(n));
                    distribution.put(degree, (distribution.get(degree) + 1l));
                }
            }
        } finally {
            cleanup();
        }
    }


    /**
     * Index 0 (the graph) is input and index 1 (the distribution map) is output; any other index,
     * an unknown procedure name or a null name throws.
     */
    public boolean isOutArg(String procedureName, int argIndex) {
        if (procedureName == null) {
            throw new NullPointerException("procedureName must not be null");
        }
        switch (procedureName) {
            case "indegree_distribution":
            case "indegree_distributionDirected0":
            case "indegree_distributionUndirected0":
            case "indegree_distributionHeterogeneous0":
                switch (argIndex) {
                    case 0:
                        return false;
                    case 1:
                        return true;
                    default:
                        throw new IllegalArgumentException("invalid argument index " + argIndex
                                + " for procedure " + procedureName);
                }
            default:
                throw new IllegalArgumentException("unknown procedure name: " + procedureName);
        }
    }

}
