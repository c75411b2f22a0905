/*
 * Builds a histogram of out-degrees by adding one to the count stored under each vertex's
 * out-degree in a map the caller supplies. The proxy entry point dispatches on graph kind in the
 * same order as the centrality class: undirected, then multi-table, then directed. Each procedure
 * requires a semi-sorted graph, casts the map to IntegerLongMap, walks the vertices one at a time
 * on the calling thread, and calls cleanup() in a finally block. The multi-table procedure adds
 * every vertex table into the same map. isOutArg marks the map argument as the output.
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

public final class Outdegree_distribution extends App {

    public Outdegree_distribution() {
        this(null);
    }

    public Outdegree_distribution(TaskContext origin) {
        super(origin);
    }

    @ProxyProcedure
    public void outdegree_distribution(GmGraphWithProperties graphWithProperties, GmMap<Integer, Long> distribution_ext) throws InterruptedException {
        GmGraph GM_GRAPH = graphWithProperties.getGraph();
        if (GM_GRAPH instanceof UndirectedGmGraph) {
          outdegree_distributionUndirected0(graphWithProperties, distribution_ext);
        } else if (GM_GRAPH.isMultitable()) {
          outdegree_distributionHeterogeneous0(graphWithProperties, distribution_ext);
        } else {
          outdegree_distributionDirected0(graphWithProperties, distribution_ext);
        }
    }

    @Procedure
    public void outdegree_distributionDirected0(GmGraphWithProperties graphWithProperties, GmMap<Integer, Long> distribution_ext) throws InterruptedException {
        GmGraph GM_GRAPH = graphWithProperties.getGraph();
        GmVertexTableWithProperties mainVertexTable = graphWithProperties.getMainVertexTable();
        graphWithProperties.getMainEdgeTable();
        // Like the check in the other procedures, this runs before the try block, so a rejected
        // graph never reaches cleanup().
        if ((! GM_GRAPH.isSemiSorted())) {
            throw new IllegalArgumentException(("graph " + GM_GRAPH) + " is not semi-sorted");
        }
        try {
            // The double cast compiles for any GmMap. A map that is not an IntegerLongMap only
            // fails here at run time, with ClassCastException.
            IntegerLongMap distribution = ((IntegerLongMap) (Object) distribution_ext);
            {
                int n;
                int outdegree;
                n = mainVertexTable.numVertices();
                GmVertexTableWithProperties u0 = mainVertexTable;
                {
                    // The loop is sequential and has no cancellation check, unlike the parallel
                    // loops of the centrality class.
                    for (int n0 = 0; n0< n; n0 ++) {
                        {
                            int outdegree3 = 0;
                            outdegree3 = ((int) mainVertexTable.outDegree(n0));
                            outdegree = outdegree3;
                            // Each vertex adds one to the count stored under its out-degree. For
                            // example, out-degrees 2, 0, 2 read against a map that yields 0 for
                            // keys not yet present end as {0: 1, 2: 2}.
                            distribution.put(outdegree, (distribution.get(outdegree) +1L));
                        }
                    }
                }
            }
        } finally {
            cleanup();
        }
    }


    @Procedure
    public void outdegree_distributionUndirected0(GmGraphWithProperties graphWithProperties, GmMap<Integer, Long> distribution_ext) throws InterruptedException {
        UndirectedGmGraph GM_GRAPH = ((UndirectedGmGraph) graphWithProperties.getGraph());
        GmVertexTableWithProperties mainVertexTable = graphWithProperties.getMainVertexTable();
        graphWithProperties.getMainEdgeTable();
        if ((! GM_GRAPH.isSemiSorted())) {
            throw new IllegalArgumentException(("graph " + GM_GRAPH) + " is not semi-sorted");
        }
        try {
            IntegerLongMap distribution = ((IntegerLongMap) (Object) distribution_ext);
            {
                int n;
                int outdegree;
                n = mainVertexTable.numVertices();
                GmVertexTableWithProperties u0 = mainVertexTable;
                {
                    for (int n0 = 0; n0< n; n0 ++) {
                        {
                            int outdegree3 = 0;
                            outdegree3 = ((int) mainVertexTable.outDegree(n0));
                            outdegree = outdegree3;
                            // The degree used as the key is whatever the main vertex table reports
                            // as outDegree for each index of the undirected graph.
                            distribution.put(outdegree, (distribution.get(outdegree) +1L));
                        }
                    }
                }
            }
        } finally {
            cleanup();
        }
    }


    @Procedure
    public void outdegree_distributionHeterogeneous0(GmGraphWithProperties graphWithProperties, GmMap<Integer, Long> distribution_ext) throws InterruptedException {
        GmGraph GM_GRAPH = graphWithProperties.getGraph();
        if ((! GM_GRAPH.isSemiSorted())) {
            throw new IllegalArgumentException(("graph " + GM_GRAPH) + " is not semi-sorted");
        }
        try {
            IntegerLongMap distribution = ((IntegerLongMap) (Object) distribution_ext);
            for (GmVertexTableWithProperties vertexTable : graphWithProperties.getVertexTables()) {
                {
                    int n;
                    int outdegree;
                    n = vertexTable.numVertices();
                    {
                        // n0 indexes vertices within the current table only, restarting at 0 for
                        // each table.
                        for (int n0 = 0; n0< n; n0 ++) {
                            {
                                int outdegree3 = 0;
                                outdegree3 = ((int) vertexTable.outDegree(n0));
                                outdegree = outdegree3;
                                distribution.put(outdegree, (distribution.get(outdegree) +1L));
                            }
                        }
                    }
                }
            }
        } finally {
            cleanup();
        }
    }


    /**
     * For each of the four procedure names, index 0 (the graph) is an input and index 1 (the
     * distribution map) is an output. An unknown name or any other index throws
     * IllegalArgumentException.
     */
    public boolean isOutArg(String procedureName, int argIndex) {
        if (procedureName == null) {
          throw new NullPointerException("procedureName must not be null");
        }
        switch (procedureName) {
            case "outdegree_distribution": {
                switch (argIndex) {
                case 0: return false;
                case 1: return true;
                }
                // This break is reached only for a known name with an index other than 0 or 1, and
                // leads to the exception after the switch.
                break;
            }
            case "outdegree_distributionDirected0": {
                switch (argIndex) {
                case 0: return false;
                case 1: return true;
                }
                break;
            }
            case "outdegree_distributionUndirected0": {
                switch (argIndex) {
                case 0: return false;
                case 1: return true;
                }
                break;
            }
            case "outdegree_distributionHeterogeneous0": {
                switch (argIndex) {
                case 0: return false;
                case 1: return true;
                }
                break;
            }
          default:
              throw new IllegalArgumentException("unknown procedure name: "
                                                 + procedureName);
        }
        throw new IllegalArgumentException
            ("invalid argument index " + argIndex
             + " for procedure " + procedureName);
    }


}
