/*
 * Links the set-based personalized weighted PageRank identifier to the
 * Personalized_weighted_pagerank_from_set App class. isSequential returns false for this
 * algorithm.
 */
package oracle.pgx.algorithms;

import oracle.pgx.runtime.App;

/**
 * Wrapper class for PGX built-in algorithm Personalized_weighted_pagerank_from_set.
 */
public class PgxBuiltinK2dPersonalizedWeightedPagerankFromSet implements Algorithm {

    @Override
    public String getId() {
        return "pgx_builtin_k2d_personalized_weighted_pagerank_from_set";
    }

    @Override
    public boolean isSequential() {
        return false;
    }

    @Override
    public Class<? extends App> getAppClass() {
        return Personalized_weighted_pagerank_from_set.class;
    }

}
