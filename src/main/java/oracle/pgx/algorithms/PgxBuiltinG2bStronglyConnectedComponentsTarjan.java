/*
 * Links the Tarjan strongly-connected-components identifier to the Tarjan App class. Unlike its
 * Kosaraju counterpart, it reports itself as sequential.
 */
package oracle.pgx.algorithms;

import oracle.pgx.runtime.App;

/**
 * Wrapper class for PGX built-in algorithm Tarjan.
 */
public class PgxBuiltinG2bStronglyConnectedComponentsTarjan implements Algorithm {

    @Override
    public String getId() {
        return "pgx_builtin_g2b_strongly_connected_components_tarjan";
    }

    @Override
    public boolean isSequential() {
        return true;
    }

    @Override
    public Class<? extends App> getAppClass() {
        return Tarjan.class;
    }

}
