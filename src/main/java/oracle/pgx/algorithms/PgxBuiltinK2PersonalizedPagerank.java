/*
 * Links the personalized PageRank identifier to the Personalized_pagerank App class. isSequential
 * returns false for this algorithm.
 */
package oracle.pgx.algorithms;

import oracle.pgx.runtime.App;

/**
 * Wrapper class for PGX built-in algorithm Personalized_pagerank.
 */
public class PgxBuiltinK2PersonalizedPagerank implements Algorithm {

    @Override
    public String getId() {
        return "pgx_builtin_k2_personalized_pagerank";
    }

    @Override
    public boolean isSequential() {
        return false;
    }

    @Override
    public Class<? extends App> getAppClass() {
        return Personalized_pagerank.class;
    }

}
