/*
 * Links the weakly-connected-components identifier to the Wcc App class. isSequential returns
 * false for this algorithm.
 */
package oracle.pgx.algorithms;

import oracle.pgx.runtime.App;

/**
 * Wrapper class for PGX built-in algorithm Wcc.
 */
public class PgxBuiltinG3WeaklyConnectedComponents implements Algorithm {

    @Override
    public String getId() {
        return "pgx_builtin_g3_weakly_connected_components";
    }

    @Override
    public boolean isSequential() {
        return false;
    }

    @Override
    public Class<? extends App> getAppClass() {
        return Wcc.class;
    }

}
