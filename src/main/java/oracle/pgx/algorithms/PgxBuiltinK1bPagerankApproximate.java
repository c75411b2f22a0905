/*
 * Links the approximate PageRank identifier to the Pagerank_approximate App class. isSequential
 * returns false for this algorithm.
 */
package oracle.pgx.algorithms;

import oracle.pgx.runtime.App;

/**
 * Wrapper class for PGX built-in algorithm Pagerank_approximate.
 */
public class PgxBuiltinK1bPagerankApproximate implements Algorithm {

    @Override
    public String getId() {
        return "pgx_builtin_k1b_pagerank_approximate";
    }

    @Override
    public boolean isSequential() {
        return false;
    }

    @Override
    public Class<? extends App> getAppClass() {
        return Pagerank_approximate.class;
    }

}
