/*
 * Links the personalized weighted PageRank identifier to the Personalized_weighted_pagerank App
 * class. isSequential returns false for this algorithm.
 */
package oracle.pgx.algorithms;

import oracle.pgx.runtime.App;

/**
 * Wrapper class for PGX built-in algorithm Personalized_weighted_pagerank.
 */
public class PgxBuiltinK2cPersonalizedWeightedPagerank implements Algorithm {

    @Override
    public String getId() {
        return "pgx_builtin_k2c_personalized_weighted_pagerank";
    }

    @Override
    public boolean isSequential() {
        return false;
    }

    @Override
    public Class<? extends App> getAppClass() {
        return Personalized_weighted_pagerank.class;
    }

}
