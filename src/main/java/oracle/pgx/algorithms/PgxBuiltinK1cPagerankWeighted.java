/*
 * Links the weighted PageRank identifier to the Pagerank_weighted App class. isSequential returns
 * false for this algorithm.
 */
package oracle.pgx.algorithms;

import oracle.pgx.runtime.App;

/**
 * Wrapper class for PGX built-in algorithm Pagerank_weighted.
 */
public class PgxBuiltinK1cPagerankWeighted implements Algorithm {

    @Override
    public String getId() {
        return "pgx_builtin_k1c_pagerank_weighted";
    }

    @Override
    public boolean isSequential() {
        return false;
    }

    @Override
    public Class<? extends App> getAppClass() {
        return Pagerank_weighted.class;
    }

}
