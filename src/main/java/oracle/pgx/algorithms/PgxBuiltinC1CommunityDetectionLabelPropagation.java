/*
 * Links the label-propagation identifier to the Label_propagation App class. isSequential returns
 * false for this algorithm.
 */
package oracle.pgx.algorithms;

import oracle.pgx.runtime.App;

/**
 * Wrapper class for PGX built-in algorithm Label_propagation.
 */
public class PgxBuiltinC1CommunityDetectionLabelPropagation implements Algorithm {

    @Override
    public String getId() {
        return "pgx_builtin_c1_community_detection_label_propagation";
    }

    @Override
    public boolean isSequential() {
        return false;
    }

    @Override
    public Class<? extends App> getAppClass() {
        return Label_propagation.class;
    }

}
