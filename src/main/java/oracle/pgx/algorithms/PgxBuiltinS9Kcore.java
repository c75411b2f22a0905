/*
 * Registers the k-core algorithm under a fixed string id, reports it as not sequential, and hands
 * the runtime Kcore as its implementing class.
 */
package oracle.pgx.algorithms;

import oracle.pgx.runtime.App;

public class PgxBuiltinS9Kcore implements oracle.pgx.algorithms.Algorithm {

    @Override
    public String getId() {
        return "pgx_builtin_s9_kcore";
    }

    @Override
    public boolean isSequential() {
        return false;
    }

    @Override
    public Class<? extends App> getAppClass() {
        return oracle.pgx.algorithms.Kcore.class;
    }
}
