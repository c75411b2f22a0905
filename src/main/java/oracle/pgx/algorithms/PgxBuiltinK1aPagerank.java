/*
 * Links the identifier pgx_builtin_k1a_pagerank to the Pagerank App class and reports the
 * algorithm as not sequential.
 */
package oracle.pgx.algorithms;

import oracle.pgx.runtime.App;

/**
 * Wrapper class for PGX built-in algorithm Pagerank.
 */
public class PgxBuiltinK1aPagerank implements Algorithm {

    @Override
    public String getId() {
        return "pgx_builtin_k1a_pagerank";
    }

    @Override
    public boolean isSequential() {
        return false;
    }

    @Override
    public Class<? extends App> getAppClass() {
        return Pagerank.class;
    }

}
