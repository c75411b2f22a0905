/*
 * Registers the in-degree distribution algorithm under a fixed string id, reports it as
 * sequential, and hands the runtime Indegree_distribution as the class that runs it.
 */
package oracle.pgx.algorithms;

import oracle.pgx.runtime.App;

public class PgxBuiltinS7InDegreeDistribution implements oracle.pgx.algorithms.Algorithm {

    @Override
    public String getId() {
        return "pgx_builtin_s7_in_degree_distribution";
    }

    @Override
    public boolean isSequential() {
        return true;
    }

    @Override
    public Class<? extends App> getAppClass() {
        return oracle.pgx.algorithms.Indegree_distribution.class;
    }
}
