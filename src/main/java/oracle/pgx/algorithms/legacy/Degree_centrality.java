package oracle.pgx.algorithms.legacy;

import java.util.Objects;

import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeIntArray;

/**
 * Stores each vertex's total degree in an int vertex property.
 */
public final class Degree_centrality extends App {

    /**
     * Creates an App.
     */
    public Degree_centrality() {
        this(null);
    }

    /**
     * Creates an App with an origin.
     *
     * @param origin task context
     */
    public Degree_centrality(TaskContext origin) {
        super(origin);
    }

    /**
     * This algorithm computes the degree centrality of all nodes in a graph.
     *
     * <p>
     * The degree of a node is its total degree i.e. the sum of indegree and outdegree.
     * </p>
     * <p>
     * The algorithm iterates over all vertices in the graph and sums up the number of all edges incident to the vertex.
     * </p>
     *
     * @param _G_WithProperties this algorithm works on a snapshot, i.e. a suborder of the vertices and edges from a
     * graph G
     * @param G_dc vertex-centric result i.e. the centrality value for each vertex
     */
    @Procedure
    public void degree_centrality(GmGraphWithProperties _G_WithProperties, String G_dc_ext) throws InterruptedException {
        try {
            GmGraph G = _G_WithProperties.getGraph();
            G.getEdgeIdGetter();
            IntegerProperty G_dc = ((IntegerProperty) _G_WithProperties.getVertexPropertyByName(G_dc_ext));
            final long G_dc_addr = ((UnsafeIntArray) G_dc.array).getAddressOf(0);
            // Each vertex is written by exactly one segment, so no atomics or locks are needed.
            Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                @Override
                public void doSegment(int n_from, int n_to) throws InterruptedException {
                    for (int n = n_from; n < n_to; n++) {
                        // Total degree counts a self-loop twice, once out and once in. The sum is
                        // cast to int, so totals beyond the int range wrap. Example: 3 out-edges
                        // and 2 in-edges give 5.
                        UNSAFE.putInt(null, G_dc_addr + n * UnsafeUtils.SIZE_OF_Int,
                                (int) (G.outDegree(n) + G.inDegree(n)));
                    }
                    Degree_centrality.this.checkCancellation();
                }
            });
        } finally {
            cleanup();
        }
    }

    @Override
    public boolean isOutArg(String procedureName, int argIndex) {
        Objects.requireNonNull(procedureName, "procedureName must not be null");

        // Only argument 1, the result property, is written.
        switch (procedureName) {
        case "degree_centrality":
            switch (argIndex) {
            case 0:
                return false;
            case 1:
                return true;
            default:
                throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
            }
        default:
            throw new IllegalArgumentException("unknown procedure name: " + procedureName);
        }
    }

}
