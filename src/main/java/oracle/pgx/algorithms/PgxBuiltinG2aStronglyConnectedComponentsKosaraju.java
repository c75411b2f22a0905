/*
 * Links the Kosaraju strongly-connected-components identifier to the Kosaraju App class.
 * isSequential returns false for this algorithm.
 */
package oracle.pgx.algorithms;

import oracle.pgx.runtime.App;

/**
 * Wrapper class for PGX built-in algorithm Kosaraju.
 */
public class PgxBuiltinG2aStronglyConnectedComponentsKosaraju implements Algorithm {

    @Override
    public String getId() {
        return "pgx_builtin_g2a_strongly_connected_components_kosaraju";
    }

    @Override
    public boolean isSequential() {
        return false;
    }

    @Override
    public Class<? extends App> getAppClass() {
        return Kosaraju.class;
    }

}
