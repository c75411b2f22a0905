/*
 * Registers the out-degree distribution algorithm under a fixed string id, reports it as
 * sequential, and hands the runtime Outdegree_distribution as the class that runs it.
 */
package oracle.pgx.algorithms;

import oracle.pgx.runtime.App;

public class PgxBuiltinS6OutDegreeDistribution implements oracle.pgx.algorithms.Algorithm {

    @Override
    public String getId() {
        return "pgx_builtin_s6_out_degree_distribution";
    }

    @Override
    public boolean isSequential() {
        return true;
    }

    @Override
    public Class<? extends App> getAppClass() {
        return oracle.pgx.algorithms.Outdegree_distribution.class;
    }
}
