/*
 * Links the identifier pgx_builtin_a1_prim to the Prim App class and reports the algorithm as not
 * sequential.
 */
package oracle.pgx.algorithms;

import oracle.pgx.runtime.App;

/**
 * Wrapper class for PGX built-in algorithm Prim.
 */
public class PgxBuiltinA1Prim implements Algorithm {

    @Override
    public String getId() {
        return "pgx_builtin_a1_prim";
    }

    @Override
    public boolean isSequential() {
        return false;
    }

    @Override
    public Class<? extends App> getAppClass() {
        return Prim.class;
    }

}
