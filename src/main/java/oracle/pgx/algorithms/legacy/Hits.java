/*
 * Runs HITS for max_iter iterations over the vertex properties named by G_auth_ext and G_hub_ext,
 * with both scores starting at 1 for every vertex. Each iteration makes four parallel passes in a
 * fixed order. The first sums hub scores of in-neighbors into authorities, and the second divides
 * authorities by their L2 norm. The third sums the just-normalized authorities of out-neighbors
 * into hubs, and the fourth normalizes hubs. A single atomic accumulator per iteration carries the
 * sum of squares from each summing pass to the division pass after it.
 */
package oracle.pgx.algorithms.legacy;

import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.scalar.GmAtomicDouble;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDoubleArray;

public final class Hits extends App
{
    public Hits() { this(null); }
    public Hits(TaskContext origin) {
        super(origin);
    }

    @Procedure
    public void hits(GmGraphWithProperties _G_WithProperties, int max_iter, String G_auth_ext, String G_hub_ext) throws InterruptedException
    {
        try {
            GmGraph G = _G_WithProperties.getGraph();
            G.getEdgeIdGetter();
            oracle.pgx.runtime.property.impl.DoubleProperty G_auth = (oracle.pgx.runtime.property.impl.DoubleProperty) _G_WithProperties.getVertexPropertyByName(G_auth_ext);
            final long G_auth_addr = ((UnsafeDoubleArray) (Object) G_auth.array).getAddressOf(0);
            oracle.pgx.runtime.property.impl.DoubleProperty G_hub = (oracle.pgx.runtime.property.impl.DoubleProperty) _G_WithProperties.getVertexPropertyByName(G_hub_ext);
            final long G_hub_addr = ((UnsafeDoubleArray) (Object) G_hub.array).getAddressOf(0);
            // Reverse edges are needed by the authority pass, which walks in-neighbors through
            // rBegin and rNodeIdx.
            G.makeReverseEdges();
            int k;
            k = 0;

            oracle.pgx.runtime.Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                public void doSegment(int t0_from, int t0_to) throws InterruptedException {
                    for (int t0 = t0_from; t0 < t0_to; t0++) {
                        UNSAFE.putDouble(null, G_auth_addr + t0 * UnsafeUtils.SIZE_OF_Double, 1);
                        UNSAFE.putDouble(null, G_hub_addr + t0 * UnsafeUtils.SIZE_OF_Double, 1);
                    }
                    checkCancellation();
                }
            });

            // With max_iter at zero or less, both scores stay at 1. Example on a single edge a->b:
            // the authority pass gives A=(0,1) with norm 1, and the hub pass then gives
            // H(a)=A(b)=1 and H(b)=0, also with norm 1.
            while (k < max_iter) {
                GmAtomicDouble norm = new GmAtomicDouble(0.0);
                norm.set(0);

                oracle.pgx.runtime.Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                    public void doSegment(int p_from, int p_to) throws InterruptedException {
                        double _pt_norm;
                        // Each segment sums its squares locally and adds them to the shared norm
                        // once, so the atomic is touched once per segment rather than once per
                        // vertex.
                        _pt_norm = 0;

                        for (int p = p_from; p < p_to; p++) {
                            double sum;
                            sum = 0;

                            for (long q_idx = G.rBegin(p); q_idx < G.rBegin(p + 1); q_idx++) {
                                int q = G.rNodeIdx(q_idx);
                                sum += UNSAFE.getDouble(null, G_hub_addr + q * UnsafeUtils.SIZE_OF_Double);
                            }
                            _pt_norm += sum * sum;
                            UNSAFE.putDouble(null, G_auth_addr + p * UnsafeUtils.SIZE_OF_Double, sum);
                        }
                        norm.atomicAdd(_pt_norm);
                        checkCancellation();
                    }
                });
                // From here the accumulator holds the norm itself rather than the sum of squares,
                // and the division pass reads it.
                norm.set(Math.sqrt(norm.get()));

                oracle.pgx.runtime.Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                    public void doSegment(int t2_from, int t2_to) throws InterruptedException {
                        for (int t2 = t2_from; t2 < t2_to; t2++) {
                            // If every sum is 0, as in a graph with no edges, the norm is 0 and
                            // each score becomes NaN through 0/0.
                            UNSAFE.putDouble(null, G_auth_addr + t2 * UnsafeUtils.SIZE_OF_Double, (UNSAFE.getDouble(null, G_auth_addr + t2 * UnsafeUtils.SIZE_OF_Double) / norm.get()));
                        }
                        checkCancellation();
                    }
                });
                // Resetting is required, since the hub pass adds onto whatever the accumulator
                // holds.
                norm.set(0);

                oracle.pgx.runtime.Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                    public void doSegment(int p4_from, int p4_to) throws InterruptedException {
                        double _pt_norm;
                        _pt_norm = 0;

                        for (int p4 = p4_from; p4 < p4_to; p4++) {
                            double sum;
                            sum = 0;

                            // This pass reads authorities already divided in this iteration, so
                            // the hubs depend on the normalized values.
                            for (long q6_idx = G.begin(p4); q6_idx < G.begin(p4 + 1); q6_idx++) {
                                int q6 = G.nodeIdx(q6_idx);
                                sum += UNSAFE.getDouble(null, G_auth_addr + q6 * UnsafeUtils.SIZE_OF_Double);
                            }
                            _pt_norm += sum * sum;
                            UNSAFE.putDouble(null, G_hub_addr + p4 * UnsafeUtils.SIZE_OF_Double, sum);
                        }
                        norm.atomicAdd(_pt_norm);
                        checkCancellation();
                    }
                });
                norm.set(Math.sqrt(norm.get()));

                oracle.pgx.runtime.Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                    public void doSegment(int t3_from, int t3_to) throws InterruptedException {
                        for (int t3 = t3_from; t3 < t3_to; t3++) {
                            UNSAFE.putDouble(null, G_hub_addr + t3 * UnsafeUtils.SIZE_OF_Double, (UNSAFE.getDouble(null, G_hub_addr + t3 * UnsafeUtils.SIZE_OF_Double) / norm.get()));
                        }
                        checkCancellation();
                    }
                });
                k++;
                checkCancellation();
            }
        } finally {
            cleanup();
        }
    }

    @Override
    public boolean isOutArg(String procedureName, int argIndex) {
        if (procedureName == null) {
            throw new NullPointerException("procedureName must not be null");
        }
        switch (procedureName) {
            case "hits":
                switch (argIndex) {
                    case 0: return false;
                    case 1: return false;
                    case 2: return true;
                    case 3: return true;
                    default:
                        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
                }
            default:
                throw new IllegalArgumentException("unknown procedure name: " + procedureName);
        }
    }

}

/**
 * Computes hub and authority scores of every vertex.
 * Both scores start at 1. In each of max_iter iterations:
 * <pre>
 * A(p) = sum of H(q) over the in-neighbors q of p, then A is divided by its L2 norm
 * H(p) = sum of A(q) over the out-neighbors q of p, then H is divided by its L2 norm
 * </pre>
 */
