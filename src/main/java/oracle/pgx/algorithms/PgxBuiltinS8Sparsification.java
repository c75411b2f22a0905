/*
 * Registers the sparsification algorithm under a fixed string id, reports it as not sequential,
 * and hands the runtime Sparsification as the class that runs it.
 */
package oracle.pgx.algorithms;

import oracle.pgx.runtime.App;

public class PgxBuiltinS8Sparsification implements oracle.pgx.algorithms.Algorithm {

    @Override
    public String getId() {
        return "pgx_builtin_s8_sparsification";
    }

    @Override
    public boolean isSequential() {
        return false;
    }

    @Override
    public Class<? extends App> getAppClass() {
        return oracle.pgx.algorithms.Sparsification.class;
    }
}
