/*
 * Computes a personalized SALSA-style score for every vertex of a graph whose vertices are split
 * into left and right sides by a boolean property, and writes the scores into a named double
 * property. The procedure first records in- and out-degrees, derives a per-vertex weight degree
 * and counts left vertices. It then seeds scores on the side opposite v, pins v to 1.0 and repeats
 * two-hop propagation sweeps. Each sweep reads only the previous scores, writes into a scratch
 * array and copies back. Sweeps stop once the summed absolute change is no more than tol or
 * max_iter sweeps have run. isOutArg marks only argument index 6, the score property name, as an
 * output.
 */
package oracle.pgx.algorithms.legacy;

import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.Node;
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
 * Scratch properties registered with addResource are closed on the normal path, and cleanup runs
 * in the finally block of the procedure.
 */
public final class Personalized_salsa extends App {

    public Personalized_salsa() {
        this(null);
    }

    public Personalized_salsa(TaskContext __origin) {
        super(__origin);
    }

    @Procedure
    public void personalized_salsa(
        GmGraphWithProperties _G_WithProperties,
        @Node int v,
        String G_is_left_ext,
        double damp,
        double tol,
        int max_iter,
        String G_rank_ext
    ) throws InterruptedException {
        try {
            GmGraph G = _G_WithProperties.getGraph();
            G.getEdgeIdGetter();
            BooleanProperty G_is_left = ((BooleanProperty) _G_WithProperties.getVertexPropertyByName(G_is_left_ext));
            // Properties are reached through raw memory: element i of an array lives at its base
            // address plus i times the element size, and every read and write below uses that
            // formula.
            long G_is_left_addr = ((UnsafeBooleanArray) ((Object) G_is_left.array)).getAddressOf(0L);
            DoubleProperty G_rank = ((DoubleProperty) _G_WithProperties.getVertexPropertyByName(G_rank_ext));
            long G_rank_addr = ((UnsafeDoubleArray) ((Object) G_rank.array)).getAddressOf(0L);
            // Reverse edges must exist before inDegree, rBegin and rNodeIdx are used in the degree
            // pass and in the sweeps.
            G.makeReverseEdges();

            // The counts live in a mutable holder because the anonymous segment classes can only
            // capture effectively final locals, while the counts are assigned after the holder is
            // captured.
            final class Counts {

                int num_hubs;

                int num_auths;
            }
            Counts counts = new Counts();
            int N = 0;
            GmAtomicDouble diff = new GmAtomicDouble(0.0D);
            int cnt = 0;
            counts.num_hubs = 0;
            counts.num_auths = 0;
            GmAtomicInteger hubCount = new GmAtomicInteger(0);
            // Holds each vertex's divisor as a double: out-degree for left vertices and in-degree
            // for right vertices, filled in the second parallel pass.
            DoubleProperty G_deg = new DoubleProperty(getArrayFactory().allocateDoubleArray(G.numNodes()));
            addResource(G_deg);
            long G_deg_addr = ((UnsafeDoubleArray) ((UnsafeDoubleArray) ((Object) G_deg.array))).getAddressOf(0L);
            DoubleProperty G_rank_nxt = new DoubleProperty(getArrayFactory().allocateDoubleArray(G.numNodes()));
            addResource(G_rank_nxt);
            long G_rank_nxt_addr = ((UnsafeDoubleArray) ((UnsafeDoubleArray) ((Object) G_rank_nxt.array))).getAddressOf(0L);
            IntegerProperty G_in__degree = new IntegerProperty(getArrayFactory().allocateIntArray(G.numNodes()));
            addResource(G_in__degree);
            long G_in__degree_addr = ((UnsafeIntArray) ((UnsafeIntArray) G_in__degree.array)).getAddressOf(0L);
            IntegerProperty G_out__degree = new IntegerProperty(getArrayFactory().allocateIntArray(G.numNodes()));
            addResource(G_out__degree);
            long G_out__degree_addr = ((UnsafeIntArray) ((UnsafeIntArray) G_out__degree.array)).getAddressOf(0L);
            N = G.numNodes();
            Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                public void doSegment(int __from, int __to) throws InterruptedException {
                    for (int __it = __from; __it < __to; __it++) {
                        UNSAFE.putInt(null, G_out__degree_addr + __it * UnsafeUtils.SIZE_OF_Int, (int) G.outDegree(__it));
                        UNSAFE.putInt(null, G_in__degree_addr + __it * UnsafeUtils.SIZE_OF_Int, (int) G.inDegree(__it));
                    }
                    checkCancellation();
                }

            });
            // An empty graph returns before any score is written; the finally block still calls
            // cleanup.
            if (N == 0) {
                return;
            }
            Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                public void doSegment(int __from, int __to) throws InterruptedException {
                    for (int __it = __from; __it < __to; __it++) {
                        UNSAFE.putDouble(null, G_deg_addr + __it * UnsafeUtils.SIZE_OF_Double, ((UNSAFE.getBoolean(null, G_is_left_addr + __it * UnsafeUtils.SIZE_OF_Boolean) == true) ? UNSAFE.getInt(null, G_out__degree_addr + __it * UnsafeUtils.SIZE_OF_Int) : UNSAFE.getInt(null, G_in__degree_addr + __it * UnsafeUtils.SIZE_OF_Int)));
                    }
                    checkCancellation();
                }

            });
            hubCount.set(0);
            // Each segment counts left vertices in a local variable and adds it once to the shared
            // atomic, so each segment does one atomic update rather than one per vertex.
            Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                public void doSegment(int __from, int __to) throws InterruptedException {
                    int hubCountPrv = 0;
                    hubCountPrv = 0;
                    for (int __it = __from; __it < __to; __it++) {
                        if ((UNSAFE.getBoolean(null, G_is_left_addr + __it * UnsafeUtils.SIZE_OF_Boolean) == true)) {
                            hubCountPrv++;
                        }
                    }
                    hubCount.atomicAdd(hubCountPrv);
                    checkCancellation();
                }

            });
            counts.num_hubs = 0;
            cnt = 0;
            counts.num_hubs = hubCount.get();
            // Every vertex that is not left counts as an authority, so the two counts always sum
            // to N.
            counts.num_auths = (N - counts.num_hubs);
            // Scores are seeded uniformly on the side opposite v and set to zero on v's own side.
            // For example, with 3 left and 2 right vertices and v on the left, each right vertex
            // starts at 0.5 and each left vertex starts at 0.
            if (UNSAFE.getBoolean(null, G_is_left_addr + v * UnsafeUtils.SIZE_OF_Boolean) == true) {
                Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                    public void doSegment(int __from, int __to) throws InterruptedException {
                        for (int __it = __from; __it < __to; __it++) {
                            UNSAFE.putDouble(null, G_rank_addr + __it * UnsafeUtils.SIZE_OF_Double, ((UNSAFE.getBoolean(null, G_is_left_addr + __it * UnsafeUtils.SIZE_OF_Boolean) == true) ? 0.0D : (1.0D / counts.num_auths)));
                        }
                        checkCancellation();
                    }

                });
            } else {
                Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                    public void doSegment(int __from, int __to) throws InterruptedException {
                        for (int __it = __from; __it < __to; __it++) {
                            UNSAFE.putDouble(null, G_rank_addr + __it * UnsafeUtils.SIZE_OF_Double, ((UNSAFE.getBoolean(null, G_is_left_addr + __it * UnsafeUtils.SIZE_OF_Boolean) == true) ? (1.0D / counts.num_hubs) : 0.0D));
                        }
                        checkCancellation();
                    }

                });
            }
            // Written after seeding, so v starts at 1.0 even though its own side was just zeroed.
            UNSAFE.putDouble(null, G_rank_addr + v * UnsafeUtils.SIZE_OF_Double, 1.0D);
            do {
                diff.set(0.0D);
                // Copying the current scores first means vertices skipped in the next pass keep
                // their value when the scratch array is copied back.
                Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                    public void doSegment(int __from, int __to) throws InterruptedException {
                        for (int __it = __from; __it < __to; __it++) {
                            UNSAFE.putDouble(null, G_rank_nxt_addr + __it * UnsafeUtils.SIZE_OF_Double, UNSAFE.getDouble(null, G_rank_addr + __it * UnsafeUtils.SIZE_OF_Double));
                        }
                        checkCancellation();
                    }

                });
                Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                    public void doSegment(int __from, int __to) throws InterruptedException {
                        double diff_prv = 0.0D;
                        diff_prv = 0.0D;
                        for (int node = __from; node < __to; node++) {
                            // Vertices with no edges in either direction are skipped, so they keep
                            // their copied score and add nothing to diff.
                            if ((UNSAFE.getInt(null, G_out__degree_addr + node * UnsafeUtils.SIZE_OF_Int) + UNSAFE.getInt(null, G_in__degree_addr + node * UnsafeUtils.SIZE_OF_Int)) > 0) {
                                double val = 0.0D;
                                val = 0.0D;
                                if (UNSAFE.getBoolean(null, G_is_left_addr + node * UnsafeUtils.SIZE_OF_Boolean) == true) {
                                    for (long x_idx = G.begin(node); x_idx < G.begin(node + 1); x_idx += 1L) {
                                        int x = G.nodeIdx(x_idx);
                                        double partialSum = 0.0D;
                                        partialSum = 0.0D;
                                        for (long w_idx = G.rBegin(x); w_idx < G.rBegin(x + 1); w_idx += 1L) {
                                            int w = G.rNodeIdx(w_idx);
                                            // Each path node→x→w adds rank[w]/(deg[x]*deg[w]). For
                                            // example, rank[w]=0.5, deg[x]=2 and deg[w]=4
                                            // contribute 0.0625.
                                            partialSum += (UNSAFE.getDouble(null, G_rank_addr + w * UnsafeUtils.SIZE_OF_Double) / (UNSAFE.getDouble(null, G_deg_addr + x * UnsafeUtils.SIZE_OF_Double) * UNSAFE.getDouble(null, G_deg_addr + w * UnsafeUtils.SIZE_OF_Double)));
                                        }
                                        val += partialSum;
                                    }
                                    // Damping applies only to vertices on v's side: v gets damp
                                    // plus (1-damp) times its sum, others on that side get
                                    // (1-damp) times the sum, and the opposite side keeps the raw
                                    // sum. For example, damp=0.15 and a sum of 0.4 give v 0.49.
                                    if (UNSAFE.getBoolean(null, G_is_left_addr + v * UnsafeUtils.SIZE_OF_Boolean) == true) {
                                        val = (((node == v) ? damp : 0.0D) + (1.0D - damp) * val);
                                    }
                                } else {
                                    // This is the mirror of the left case: it walks in-neighbors
                                    // x, then the out-neighbors w of each x.
                                    for (long x_idx = G.rBegin(node); x_idx < G.rBegin(node + 1); x_idx += 1L) {
                                        int x = G.rNodeIdx(x_idx);
                                        double partialSum = 0.0D;
                                        partialSum = 0.0D;
                                        for (long w_idx = G.begin(x); w_idx < G.begin(x + 1); w_idx += 1L) {
                                            int w = G.nodeIdx(w_idx);
                                            partialSum += (UNSAFE.getDouble(null, G_rank_addr + w * UnsafeUtils.SIZE_OF_Double) / (UNSAFE.getDouble(null, G_deg_addr + x * UnsafeUtils.SIZE_OF_Double) * UNSAFE.getDouble(null, G_deg_addr + w * UnsafeUtils.SIZE_OF_Double)));
                                        }
                                        val += partialSum;
                                    }
                                    if (UNSAFE.getBoolean(null, G_is_left_addr + v * UnsafeUtils.SIZE_OF_Boolean) != true) {
                                        val = (((node == v) ? damp : 0.0D) + (1.0D - damp) * val);
                                    }
                                }
                                // The change is measured against G_rank, which no task writes
                                // during this pass. Every vertex therefore reads the previous
                                // sweep's scores regardless of thread order.
                                diff_prv += Math.abs((val - UNSAFE.getDouble(null, G_rank_addr + node * UnsafeUtils.SIZE_OF_Double)));
                                UNSAFE.putDouble(null, G_rank_nxt_addr + node * UnsafeUtils.SIZE_OF_Double, val);
                            }
                        }
                        // Each segment contributes its partial change with a single atomic add.
                        // diff is reset at the start of each sweep, so it holds only this sweep's
                        // total.
                        diff.atomicAdd(diff_prv);
                        checkCancellation();
                    }

                });
                // The copy-back happens only after the whole pass finishes, which keeps the
                // read-old, write-new separation between sweeps.
                Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                    public void doSegment(int __from, int __to) throws InterruptedException {
                        for (int __it = __from; __it < __to; __it++) {
                            UNSAFE.putDouble(null, G_rank_addr + __it * UnsafeUtils.SIZE_OF_Double, UNSAFE.getDouble(null, G_rank_nxt_addr + __it * UnsafeUtils.SIZE_OF_Double));
                        }
                        checkCancellation();
                    }

                });
                cnt++;
                checkCancellation();
            } while ((diff.get() > tol) && (cnt < max_iter));
            // The scratch arrays are closed explicitly only when the loop completes; the early
            // return and the exception paths rely on cleanup.
            G_out__degree.close();
            G_in__degree.close();
            G_rank_nxt.close();
            G_deg.close();
        } finally {
            // Runs on every exit, including the early return for an empty graph, cancellation and
            // exceptions.
            cleanup();
        }
    }

    /*
     * Tells whether the argument at the given index of the named procedure is an output argument.
     */
    public boolean isOutArg(String procedureName, int argIndex) {
        if (procedureName == null) {
            throw new NullPointerException("procedureName must not be null");
        }
        switch(procedureName) {
            // The indexes follow the procedure's parameter order after the graph: 1 is v, 2 is the
            // side property name, 3 is damp, 4 is tol, 5 is max_iter and 6 is the score property
            // name.
            case "personalized_salsa":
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
                        return false;
                    case 5:
                        return false;
                    case 6:
                        return true;
                    default:
                        // Indexes outside 0 through 6 are rejected rather than treated as inputs.
                        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
                }
            default:
                // Any name other than the single procedure of this class is rejected.
                throw new IllegalArgumentException("unknown procedure name: " + procedureName);
        }
    }
}
