/*
 * Links the node betweenness-centrality identifier to the Betweenness_centrality App class.
 * isSequential returns false for this algorithm.
 */
package oracle.pgx.algorithms;

import oracle.pgx.runtime.App;

/**
 * Wrapper class for PGX built-in algorithm Betweenness_centrality.
 */
public class PgxBuiltinK3aNodeBetweennessCentrality implements Algorithm {

    @Override
    public String getId() {
        return "pgx_builtin_k3a_node_betweenness_centrality";
    }

    @Override
    public boolean isSequential() {
        return false;
    }

    @Override
    public Class<? extends App> getAppClass() {
        return Betweenness_centrality.class;
    }

}
