/*
 * Links the conductance-minimization identifier to the Soman_and_narang App class. isSequential
 * returns false for this algorithm.
 */
package oracle.pgx.algorithms;

import oracle.pgx.runtime.App;

/**
 * Wrapper class for PGX built-in algorithm Soman_and_narang.
 */
public class PgxBuiltinC2CommunityDetectionConductanceMinimization implements Algorithm {

    @Override
    public String getId() {
        return "pgx_builtin_c2_community_detection_conductance_minimization";
    }

    @Override
    public boolean isSequential() {
        return false;
    }

    @Override
    public Class<? extends App> getAppClass() {
        return Soman_and_narang.class;
    }

}
