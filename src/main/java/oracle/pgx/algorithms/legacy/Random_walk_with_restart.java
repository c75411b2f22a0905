/*
 * Walks randomly from a source node for a fixed number of steps and counts in visit_count how
 * often each node is landed on. Each step draws a value from uniform(). If it falls below
 * reset_prob, or the current node has no out-edges, the walk jumps back to the source; otherwise
 * it moves to a neighbour chosen by G.pickRandomNeighbor. Each step adds exactly one to one node's
 * count, so a call raises the counts by length in total.
 */
package oracle.pgx.algorithms.legacy;

import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.Node;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.map.GmMap;

/**
 * Random walk algorithm (legacy version)
 * Output map stores the number of visit counts per node given a starting point.
 */
public final class Random_walk_with_restart extends App {
    public Random_walk_with_restart() {
        this(null);
    }

    public Random_walk_with_restart(TaskContext task) {
        super(task);
    }

@Procedure
public void random_walk_with_restart (final GmGraphWithProperties _G_WithProperties,
        @Node final int source,
        final int length, final double reset_prob,
        final GmMap<Integer, Integer> visit_count /*Output*/)
        throws InterruptedException {
    try {
            final GmGraph G = _G_WithProperties.getGraph();
            G.getEdgeIdGetter();
            
            {
                // pickRandomNeighbor is used only on semi-sorted graphs; other graphs are rejected
                // before any count changes.
                if (!(G.isSemiSorted())) throw new IllegalStateException("Graph must be semi-sorted");
                int n = -1;
                int current = 0;
                // A non-positive length returns without touching visit_count.
                if (length <= 0) return;
                current = 0;
                n = source;
                while (current < length) {
                    double beta = 0.0;
                    beta = uniform();
                    // A dead end forces a restart, so the walk never gets stuck. Example: with
                    // reset_prob 0.2, a draw of 0.1 sends the walk back to source and adds one to
                    // the source's count.
                    if ((beta < reset_prob) || (G.outDegree(n) == 0)) {
                        n = source;
                    } else {
                        n = ((int) (G.pickRandomNeighbor(n)));
                    }
                    
                    // The node is counted after it is reached, so the starting position itself is
                    // not counted unless a step lands there.
                    visit_count.put(n, visit_count.get(n)+ 1);
                    current ++;
                    checkCancellation();
                    
                }
            }
        
    } finally {
        this.cleanup();
    }
}


/**
 * Only argument 4, the visit_count map, is an output. Other indexes or procedure names throw.
 */
public boolean isOutArg(String procedureName, int argIndex) {
    if (procedureName == null) {
        throw new NullPointerException("procedureName must not be null");
    }
    switch (procedureName) {
        case "random_walk_with_restart":
            switch(argIndex) {
                case 0:
                    return false;
                case 1:
                    return false;
                case 2:
                    return false;
                case 3:
                    return false;
                case 4:
                    return true;
                default:
                    throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
            }
        default:
            throw new IllegalArgumentException("unknown procedure name: " + procedureName);
    }
}

}
