/*
 * Computes SALSA ranks. Nodes with is_left set act as hubs, and all others act as authorities.
 * Reverse edges are built first so that in-degrees and in-neighbour ranges are available. deg
 * holds each node's out-degree if it is a hub and its in-degree if it is an authority. Ranks start
 * at 1/num_hubs for hubs and 1/num_auths for authorities. Each iteration computes new ranks into
 * rank_nxt from the old ranks, adds up the absolute change in diff, and then copies rank_nxt back
 * into rank. The loop stops once diff is at most tol or max_iter iterations have run.
 */
package oracle.pgx.algorithms.legacy;

import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.scalar.GmAtomicDouble;
import oracle.pgx.runtime.scalar.GmAtomicInteger;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeBooleanArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDoubleArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeIntArray;

/**
 * SALSA ranking; the is_left property marks hub nodes, all other nodes are authorities.
 */
public final class Salsa extends App {
    public Salsa() {
        this(null);
    }

    public Salsa(TaskContext task) {
        super(task);
    }

@Procedure
public void salsa (final GmGraphWithProperties _G_WithProperties,
        final String G_is_left_ext /*Property_Id*/,
        final double tol, final int max_iter,
        final String G_rank_ext /*Property_Id*/)
        throws InterruptedException {
    try {
            final GmGraph G = _G_WithProperties.getGraph();
            G.getEdgeIdGetter();
            final BooleanProperty G_is_left = (BooleanProperty) _G_WithProperties.getVertexPropertyByName(G_is_left_ext);
            final long G_is_left_addr = ((UnsafeBooleanArray) G_is_left.array).getAddressOf(0L);
            final DoubleProperty G_rank = (DoubleProperty) _G_WithProperties.getVertexPropertyByName(G_rank_ext);
            final long G_rank_addr = ((UnsafeDoubleArray) G_rank.array).getAddressOf(0L);
            // Needed before inDegree, rBegin and rNodeIdx are used below; without it the authority
            // side has no in-neighbour ranges.
            G.makeReverseEdges();
            // holds values read by the parallel loops below
            final class Counts {
                /**
                 * Kept in an object because the anonymous segment classes can only capture
                 * effectively final locals, and these are assigned after creation.
                 */
                int num_hubs;
                int num_auths;
            }
            final Counts counts = new Counts();
            final int N;
            // Shared by all segments; each segment adds its private sum once, so threads contend
            // only once per segment.
            final GmAtomicDouble diff = new GmAtomicDouble(0.0);
            int cnt = 0;
            final GmAtomicInteger hubCount;
            final DoubleProperty G_deg = new DoubleProperty(getArrayFactory().allocateDoubleArray(G.numNodes()));
            addResource(G_deg);
            final long G_deg_addr = ((UnsafeDoubleArray) G_deg.array).getAddressOf(0L);
            final IntegerProperty G_in__degree = new IntegerProperty(getArrayFactory().allocateIntArray(G.numNodes()));
            addResource(G_in__degree);
            final long G_in__degree_addr = ((UnsafeIntArray) G_in__degree.array).getAddressOf(0L);
            final IntegerProperty G_out__degree = new IntegerProperty(getArrayFactory().allocateIntArray(G.numNodes()));
            addResource(G_out__degree);
            final long G_out__degree_addr = ((UnsafeIntArray) G_out__degree.array).getAddressOf(0L);
            final DoubleProperty G_rank_nxt = new DoubleProperty(getArrayFactory().allocateDoubleArray(G.numNodes()));
            addResource(G_rank_nxt);
            final long G_rank_nxt_addr = ((UnsafeDoubleArray) G_rank_nxt.array).getAddressOf(0L);
            
            N = G.numNodes();
            Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) { @Override public void doSegment(int t0_from, int t0_to) throws InterruptedException {
                for(int t0 = t0_from; t0 < t0_to; t0++) {
                    // Degrees are cached as ints so the inner loops read arrays instead of
                    // querying the graph.
                    UNSAFE.putInt(null, G_out__degree_addr + t0 * UnsafeUtils.SIZE_OF_Int, ((int) G.outDegree(t0)));
                    UNSAFE.putInt(null, G_in__degree_addr + t0 * UnsafeUtils.SIZE_OF_Int, ((int) G.inDegree(t0)));
                }    checkCancellation();

            }});
            
            // The degree pass runs even for an empty graph; the rank passes are skipped.
            if (N == 0) return;
            
            Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) { @Override public void doSegment(int t2_from, int t2_to) throws InterruptedException {
                for(int t2 = t2_from; t2 < t2_to; t2++) {
                    // Example: a hub with 3 out-edges and 1 in-edge gets deg 3, and an authority
                    // with the same edges gets deg 1.
                    UNSAFE.putDouble(null, G_deg_addr + t2 * UnsafeUtils.SIZE_OF_Double, UNSAFE.getBoolean(null, G_is_left_addr + t2 * UnsafeUtils.SIZE_OF_Boolean)?((double) UNSAFE.getInt(null, G_out__degree_addr + t2 * UnsafeUtils.SIZE_OF_Int)):((double) UNSAFE.getInt(null, G_in__degree_addr + t2 * UnsafeUtils.SIZE_OF_Int)));    
                }    checkCancellation();

            }});
            
            hubCount = new GmAtomicInteger(0);
            Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) { @Override public void doSegment(int n_from, int n_to) throws InterruptedException {
                //use thread local to avoid synchronization
                int hubCountPrv;/*PRIVATE*/
                hubCountPrv = 0;
                for(int n = n_from; n < n_to; n++) {
                    if (UNSAFE.getBoolean(null, G_is_left_addr + n * UnsafeUtils.SIZE_OF_Boolean)) {
                        hubCountPrv++;
                    }
                    
                }
                // Each segment counts locally and adds its count once, so the total equals the
                // number of is_left nodes without locking per node.
                hubCount.atomicAdd(hubCountPrv);    checkCancellation();

            }});
            
            counts.num_hubs = 0;
            cnt = 0;
            counts.num_hubs = ((int) hubCount.get());
            // Every non-hub is an authority, so the two counts always add up to N.
            counts.num_auths = N - counts.num_hubs;
            
            Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) { @Override public void doSegment(int t3_from, int t3_to) throws InterruptedException {
                for(int t3 = t3_from; t3 < t3_to; t3++) {
                    // If there are no hubs, no node takes the hub branch, so the 1/0 case is never
                    // stored. The same holds for authorities. Each group's ranks start out summing
                    // to 1.
                    UNSAFE.putDouble(null, G_rank_addr + t3 * UnsafeUtils.SIZE_OF_Double, (1.0 / ((UNSAFE.getBoolean(null, G_is_left_addr + t3 * UnsafeUtils.SIZE_OF_Boolean)?counts.num_hubs:counts.num_auths))));    
                }    checkCancellation();

            }});
            
            // A do-while loop, so at least one iteration runs even when max_iter is 0 or less.
            do {
                diff.set(0.0);
                
                Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) { @Override public void doSegment(int i10_from, int i10_to) throws InterruptedException {
                    for(int i10 = i10_from; i10 < i10_to; i10++) {
                        // Pre-filling rank_nxt with the old ranks lets nodes with no edges, which
                        // the next pass skips, keep their rank across the final copy.
                        UNSAFE.putDouble(null, G_rank_nxt_addr + i10 * UnsafeUtils.SIZE_OF_Double, UNSAFE.getDouble(null, G_rank_addr + i10 * UnsafeUtils.SIZE_OF_Double));    
                    }    checkCancellation();

                }});
                
                Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) { @Override public void doSegment(int n4_from, int n4_to) throws InterruptedException {
                    {
                        double diff_prv; /*PRIVATE*/
                        diff_prv = 0.0;
                        for(int n4 = n4_from; n4 < n4_to; n4++) {
                            // Isolated nodes are skipped; they add nothing to diff.
                            if (UNSAFE.getInt(null, G_out__degree_addr + n4 * UnsafeUtils.SIZE_OF_Int) + UNSAFE.getInt(null, G_in__degree_addr + n4 * UnsafeUtils.SIZE_OF_Int) > 0) {
                                double val = 0.0;
                                val = 0.0;
                                if (UNSAFE.getBoolean(null, G_is_left_addr + n4 * UnsafeUtils.SIZE_OF_Boolean)) {
                                    // A hub collects, for each out-neighbour v, the ranks of v's
                                    // in-neighbours w, each divided by deg[v] * deg[w]. Example:
                                    // hub h points to authority a, which has in-edges from hubs h
                                    // and h2, each with out-degree 1. Then deg[a] = 2, and with
                                    // both hubs at 0.5 the new rank of h is 0.5/2 + 0.5/2 = 0.5.
                                    for (long v_idx = G.begin(n4); v_idx < G.begin(n4 + 1); v_idx ++) {
                                        final int v = G.nodeIdx(v_idx);
                                        double sumFromHub;
                                        sumFromHub = 0.0;
                                        for (long w_idx = G.rBegin(v); w_idx < G.rBegin(v + 1); w_idx ++) {
                                            final int w = G.rNodeIdx(w_idx);
                                            sumFromHub += (UNSAFE.getDouble(null, G_rank_addr + w * UnsafeUtils.SIZE_OF_Double) / (UNSAFE.getDouble(null, G_deg_addr + v * UnsafeUtils.SIZE_OF_Double) * UNSAFE.getDouble(null, G_deg_addr + w * UnsafeUtils.SIZE_OF_Double)));
                                            
                                        }
                                        val += sumFromHub;
                                    }
                                } else {
                                    // An authority mirrors the hub case: for each in-neighbour v
                                    // it sums the ranks of v's out-neighbours w, each divided by
                                    // deg[v] * deg[w].
                                    for (long v5_idx = G.rBegin(n4); v5_idx < G.rBegin(n4 + 1); v5_idx ++) {
                                        final int v5 = G.rNodeIdx(v5_idx);
                                        double sumFromAuth;
                                        sumFromAuth = 0.0;
                                        for (long w6_idx = G.begin(v5); w6_idx < G.begin(v5 + 1); w6_idx ++) {
                                            final int w6 = G.nodeIdx(w6_idx);
                                            sumFromAuth += (UNSAFE.getDouble(null, G_rank_addr + w6 * UnsafeUtils.SIZE_OF_Double) / (UNSAFE.getDouble(null, G_deg_addr + v5 * UnsafeUtils.SIZE_OF_Double) * UNSAFE.getDouble(null, G_deg_addr + w6 * UnsafeUtils.SIZE_OF_Double)));
                                            
                                        }
                                        val += sumFromAuth;
                                    }
                                }
                                // All reads use rank and all writes go to rank_nxt, so every node
                                // in this pass sees the same old ranks whatever order the threads
                                // run in.
                                diff_prv += Math.abs(val - UNSAFE.getDouble(null, G_rank_addr + n4 * UnsafeUtils.SIZE_OF_Double));
                                UNSAFE.putDouble(null, G_rank_nxt_addr + n4 * UnsafeUtils.SIZE_OF_Double, val);
                                
                            }
                            
                        }
                        // The segment's summed change is added once; diff is the L1 distance
                        // between successive rank vectors.
                        diff.atomicAdd(diff_prv);
                        checkCancellation();
                        
                    }

                }});
                
                Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) { @Override public void doSegment(int i11_from, int i11_to) throws InterruptedException {
                    for(int i11 = i11_from; i11 < i11_to; i11++) {
                        // Copying back only after the whole pass is finished keeps the update
                        // synchronous.
                        UNSAFE.putDouble(null, G_rank_addr + i11 * UnsafeUtils.SIZE_OF_Double, UNSAFE.getDouble(null, G_rank_nxt_addr + i11 * UnsafeUtils.SIZE_OF_Double));    
                    }    checkCancellation();

                }});
                
                cnt ++;
                checkCancellation();
            } while ((diff.get() > tol) && (cnt < max_iter));
            
            // The temporary properties are closed once the loop ends, while cleanup in finally
            // still runs on every exit path.
            G_rank_nxt.close();
            G_out__degree.close();
            G_in__degree.close();
            G_deg.close();
        
    } finally {
        this.cleanup();
    }
}


/**
 * Only argument 4, the rank property, is written. Other indexes or procedure names throw.
 */
public boolean isOutArg(String procedureName, int argIndex) {
    if (procedureName == null) {
        throw new NullPointerException("procedureName must not be null");
    }
    switch (procedureName) {
        case "salsa":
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
