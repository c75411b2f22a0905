/*
 * Assigns each vertex the smallest breadth-first level at which it is reached from any vertex of a
 * source set, and leaves -1 on vertices that no source reaches. The output is first reset to -1 in
 * parallel; then one Bfs object is prepared again for each source in turn and run forward, and its
 * visitFw callback keeps the minimum level. Each source only lowers or fills values in the shared
 * output, so the final result does not depend on the order in which the sources are taken.
 */
package oracle.pgx.algorithms.legacy;

import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.bfs.Bfs;
import oracle.pgx.runtime.collection.VertexIterator;
import oracle.pgx.runtime.collection.set.VertexSet;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeIntArray;

public final class Topological_schedule extends App {
    
    public Topological_schedule() {
        this((TaskContext) null);
    }
    
    public Topological_schedule(TaskContext __tc) {
        super(__tc);
    }
    
    /**
     * The property named by G_top_sched_ext must be an int vertex property backed by an
     * UnsafeIntArray; every vertex's value is overwritten.
     */
    @Procedure
    public void topological_schedule(GmGraphWithProperties _G_WithProperties, VertexSet source,
            String G_top_sched_ext) throws InterruptedException {
        try {
            final GmGraph G = _G_WithProperties.getGraph();
            G.getEdgeIdGetter();
            final IntegerProperty G_top_sched;
            G_top_sched =
                    (IntegerProperty) _G_WithProperties.getVertexPropertyByName(G_top_sched_ext);
            final long G_top_sched_addr;
            G_top_sched_addr = ((UnsafeIntArray) G_top_sched.array).getAddressOf(0);
            // The -1 reset is needed because visitFw treats -1 as unset; a leftover value at or
            // below a vertex's true level would never be replaced.
            Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                @Override
                public void doSegment(int t0_from, int t0_to) throws InterruptedException {
                    
                    for (int t0 = t0_from; t0 < t0_to; t0++) {
                        Topological_schedule.UNSAFE.putInt(null, G_top_sched_addr + t0 * UnsafeUtils.SIZE_OF_Int, -1);
                    }
                    
                    Topological_schedule.this.checkCancellation();
                }
            });
            final Bfs topological_scheduleBfs;
            topological_scheduleBfs = new Bfs(G, false,
                    false, false, false, getDataStructureFactory(), getRuntimeConfig()) {
                // keep the smallest BFS level seen from any source
                @Override
                public final void visitFw(int v) throws InterruptedException {
                    // Writes when v is unset or its stored level is larger, so a vertex at level 3
                    // from one source and level 1 from another ends at 1, whichever source runs
                    // first.
                    if (Topological_schedule.UNSAFE.getInt(null, G_top_sched_addr + v * UnsafeUtils.SIZE_OF_Int) > this.getCurrLevel()
                            || Topological_schedule.UNSAFE.getInt(null, G_top_sched_addr + v * UnsafeUtils.SIZE_OF_Int) == -1) {
                        Topological_schedule.UNSAFE.putInt(null, G_top_sched_addr + v * UnsafeUtils.SIZE_OF_Int,
                                this.getCurrLevel());
                    }
                }
                
                // No work is done on the reverse pass.
                @Override
                public final void visitRv(int v) throws InterruptedException {
                }
                
                // Accepts every vertex, so each search is bounded only by reachability.
                @Override
                public final boolean checkNavigator(int v, long v_idx) throws InterruptedException {
                    return true;
                }
            };
            addResource(topological_scheduleBfs);
            final VertexIterator n_I;
            n_I = source.iterator();
            // Sources run one after another; an empty set leaves every vertex at -1.
            while (n_I.hasNext()) {
                final int n = n_I.next();
                
                topological_scheduleBfs.prepare(n);
                topological_scheduleBfs.doBfsForward();
                
                checkCancellation();
            }
            topological_scheduleBfs.close();
        } finally {
            cleanup();
        }
    }
    
    /**
     * Only argument 2, the output property name, is an out argument; the graph and the source set
     * are inputs.
     */
    @Override
    public boolean isOutArg(String procedureName, int argIndex) {
        if (procedureName == null) {
            throw new NullPointerException("procedureName must not be null");
        }
        switch (procedureName) {
        case "topological_schedule":
            switch (argIndex) {
            case 0:
                return false;
            case 1:
                return false;
            case 2:
                return true;
            default:
                throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
            }
        default:
            throw new IllegalArgumentException("unknown procedure name: " + procedureName);
        }
    }
}
