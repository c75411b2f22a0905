/*
 * Links the identifier pgx_builtin_c3_infomap to the Weighted_infomap App class and reports the
 * algorithm as not sequential.
 */
package oracle.pgx.algorithms;

import oracle.pgx.runtime.App;

/**
 * Wrapper class for PGX built-in algorithm Weighted_infomap.
 */
public class PgxBuiltinC3Infomap implements Algorithm {

    @Override
    public String getId() {
        return "pgx_builtin_c3_infomap";
    }

    @Override
    public boolean isSequential() {
        return false;
    }

    @Override
    public Class<? extends App> getAppClass() {
        return Weighted_infomap.class;
    }

}
