/*
 * Computes PageRank over a graph in rounds and writes the final scores into a named vertex double
 * property. It first builds reverse edges. It then fills an off-heap array of per-vertex (rank,
 * out-degree) entries with 1/N and each vertex's out-degree. Each round can first spread the rank
 * held by vertices without out-edges. It then computes every new rank from the reverse-edge
 * neighbours into a scratch array, summing the absolute changes, and copies the scratch values
 * back. Rounds repeat while the summed change exceeds tol and fewer than max_iter rounds have run.
 */
package oracle.pgx.algorithms.legacy;

import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.scalar.GmAtomicDouble;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDoubleArray;

import sun.misc.Unsafe;

public final class Pagerank
extends App {
    public Pagerank() {
        this(null);
    }

    public Pagerank(final TaskContext origin) {
        super(origin);
    }

    /**
     * Off-heap block of fixed-size entries, one per vertex, with the double rank at offset 0 and
     * the int out-degree right after it, so the update loop finds both values for a vertex in one
     * entry. Indices are not bounds-checked; callers must pass 0..size-1.
     */
    private static final class CombinedRankOutDegree
    implements MemoryResource {

        private static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();


        /**
         * No accessor reads the bytes after the int; they only lengthen the stride between
         * entries.
         */
        private static final long ENTRY_SIZE = UnsafeUtils.SIZE_OF_Double + UnsafeUtils.SIZE_OF_Int + 4 * UnsafeUtils.SIZE_OF_Boolean;
        private static final long G_rank_offset = 0;
        private static final long out__degree_offset = G_rank_offset+UnsafeUtils.SIZE_OF_Double;

        private final long baseAddress;
        private final long size;

        /**
         * Cleared by the first close so that a repeated close does not free the block twice.
         */
        private boolean allocated = true;

        private CombinedRankOutDegree(long size) {
            baseAddress = UnsafeUtils.allocateMemory(size * ENTRY_SIZE, false);
            this.size = size;
        }


        private long getG_rankAddress(final long index) {
                return baseAddress + index*ENTRY_SIZE + G_rank_offset;
        }
        private long getout__degreeAddress(final long index) {
                return baseAddress + index*ENTRY_SIZE + out__degree_offset;
        }

        private double G_rank(final long index) {
            return UNSAFE.getDouble(null, getG_rankAddress(index));
        }
        private int out__degree(final long index) {
            return UNSAFE.getInt(null, getout__degreeAddress(index));
        }

        private void G_rank(final long index, final double value) {
            UNSAFE.putDouble(null, getG_rankAddress(index), value);
        }
        private void out__degree(final long index, final int value) {
            UNSAFE.putInt(null, getout__degreeAddress(index), value);
        }

        @Override
        public void close() {
            if(allocated) {
                UnsafeUtils.freeMemory(baseAddress, size * ENTRY_SIZE);
                allocated = false;
            }
        }
    }

    /**
     * tol bounds the sum of absolute rank changes over all vertices, not the change of any single
     * vertex. norm turns on spreading of dangling-vertex rank. cleanup runs in finally even when
     * checkCancellation or an allocation throws.
     */
    @Procedure
    public void pagerank(final GmGraphWithProperties _G_WithProperties, final double tol, final double damp, final int max_iter, final boolean norm, final String G_rank_ext)
    throws InterruptedException
    {
        try {

        final GmGraph G = _G_WithProperties.getGraph();
        G.getEdgeIdGetter();
            final DoubleProperty G_rank = (DoubleProperty) _G_WithProperties.getVertexPropertyByName(G_rank_ext); // out
            // The final loop writes vertex i at this base plus i doubles; the cast throws
            // ClassCastException if the property is not backed by an UnsafeDoubleArray.
            final long G_rank_addr = ((UnsafeDoubleArray) (Object) G_rank.array).getAddressOf(0);
        // Reverse edges must exist before the update phase walks rBegin and rNodeIdx.
        G.makeReverseEdges();
        // Mutable holder so the anonymous loop bodies can read values assigned after they are
        // created; a plain local would have to be effectively final.
        class Captured {
                double N;
				double dangling_factor;
        }
            final Captured captured = new Captured();
        final GmAtomicDouble diff = new GmAtomicDouble(0.0);
        int cnt = 0;
        captured.N = 0.0;

            // Scratch ranks: the update phase writes only here, so every vertex in a round reads
            // the previous round's ranks no matter how threads are ordered.
            final DoubleProperty G_rank_nxt = new DoubleProperty(getArrayFactory().allocateDoubleArray(G.numNodes()));
            addResource(G_rank_nxt);
            final long G_rank_nxt_addr = ((UnsafeDoubleArray) (UnsafeDoubleArray)(Object) G_rank_nxt.array).getAddressOf(0);
            // combined struct
            final CombinedRankOutDegree combinedRankOutDegree = new CombinedRankOutDegree(G.numNodes());
            addResource(combinedRankOutDegree);

        cnt = 0;
        // With 4 vertices every vertex starts at 1/N = 0.25. With zero vertices no loop body runs,
        // diff stays 0 and the do-while ends after one round.
        captured.N = (G.numNodes());
        // init1 loop opt
            Parallel.foreach(
            new ThreadPool.ForEachInt(G.numNodes()) {
                public void doSegment(
                    int from,
                    int to
                )
                        throws InterruptedException {

                    for (
                        int i = from;
                        i < to;
                        ++i
                    ) {
                            combinedRankOutDegree.out__degree(i,((int) (G.outDegree(i))));
                            combinedRankOutDegree.G_rank(i,1 / captured.N);

                    }
                    Pagerank.this.checkCancellation();
                }
            });

                    // The body runs at least once even when max_iter is 0 or less.
                    do {
                captured.dangling_factor = (0.0);
                diff.set(0.0);
                captured.dangling_factor = 0.0;
                    // Dangling rank is shared out evenly. Example: damp 0.85, N 4 and one vertex
                    // without out-edges holding 0.25 give dangling_factor 0.85 / 4 * 0.25 =
                    // 0.053125, which is added to every vertex.
                    if (norm) {
                final GmAtomicDouble danglingSum = new GmAtomicDouble(0.0);
                danglingSum.set(0.0);
                        Parallel.foreach(
                new ThreadPool.ForEachInt(G.numNodes()) {
                    public void doSegment(
                        int from,
                        int to
                    )
                            throws InterruptedException {

                        // Each segment sums locally and makes one atomic add, not one per vertex.
                        double danglingSumPrv = 0.0;
                            for (
                            int v = from;
                            v < to;
                            ++v
                        ) {
                            if (combinedRankOutDegree.out__degree(v) == 0) {
                                danglingSumPrv += combinedRankOutDegree.G_rank(v);
                            }
                        }
                        danglingSum.atomicAdd(danglingSumPrv);
                        Pagerank.this.checkCancellation();
                    }
                });
                captured.dangling_factor = (damp / captured.N * danglingSum.get());
            }
                        Parallel.foreach(
                new ThreadPool.ForEachInt(G.numNodes()) {
                    public void doSegment(
                        int from,
                        int to
                    )
                            throws InterruptedException {

                        double diff_prv = 0.0;
                            for (
                            int i = from;
                            i < to;
                            ++i
                        ) {
                            double val = (0.0);
                            double rankSum = 0.0;
                            rankSum = 0.0;
                                for (
                                long w_idx = G.rBegin(i);
                                w_idx < G.rBegin(i+1);
                                w_idx++
                            ) {
                                int w = G.rNodeIdx(w_idx);
                                // w has an edge into i, so its out-degree is at least 1 and this
                                // never divides by zero.
                                rankSum+=combinedRankOutDegree.G_rank(w) / combinedRankOutDegree.out__degree(w);
                            }
                            // With damp 0.85 and N 4 the base term is 0.15 / 4 = 0.0375. A
                            // neighbour with rank 0.25 and two out-edges adds 0.85 * 0.125 =
                            // 0.10625, giving 0.14375 plus dangling_factor.
                            val = ((1 - damp) / captured.N + damp * rankSum + captured.dangling_factor);
                            diff_prv += (Math.abs(val - combinedRankOutDegree.G_rank(i)));
                                UNSAFE.putDouble(null, G_rank_nxt_addr + i*UnsafeUtils.SIZE_OF_Double, val);
                        }
                                diff.atomicAdd(diff_prv);
                        Pagerank.this.checkCancellation();
                    }
                });
                        // The copy-back must come after the update phase; copying inside it would
                        // let later vertices read ranks from the current round.
                        Parallel.foreach(
                new ThreadPool.ForEachInt(G.numNodes()) {
                    public void doSegment(
                        int from,
                        int to
                    )
                            throws InterruptedException {

                            for (
                            int i = from;
                            i < to;
                            ++i
                        ) {
                                combinedRankOutDegree.G_rank(i,UNSAFE.getDouble(null, G_rank_nxt_addr + i*UnsafeUtils.SIZE_OF_Double));
                        }
                        Pagerank.this.checkCancellation();
                    }
                });

                // The loop stops once the summed change is at most tol or max_iter rounds have
                // run.
                cnt++;
                checkCancellation();
            } while ((diff.get() > tol) && (cnt < max_iter));

            Parallel.foreach(
            new ThreadPool.ForEachInt(G.numNodes()) {
                public void doSegment(
                    int from,
                    int to
                )
                        throws InterruptedException {

                        for (
                        int i = from;
                        i < to;
                        ++i
                    ) {
                            UNSAFE.putDouble(null, G_rank_addr + i*UnsafeUtils.SIZE_OF_Double, combinedRankOutDegree.G_rank(i));
                    }
                    Pagerank.this.checkCancellation();
                }
            });
                // combinedRankOutDegree's allocated flag makes any later close of it free nothing.
                combinedRankOutDegree.close();
                G_rank_nxt.close();

        } finally {
            cleanup();
        }
    }

    /**
     * Only argument 5, the rank property name, is an output of pagerank. Other indices and
     * procedure names throw IllegalArgumentException, and a null name throws NullPointerException.
     */
    @Override
    public boolean isOutArg(final String procedureName, final int argIndex) {
        if (procedureName == null) {
            throw new NullPointerException("procedureName must not be null");
        }
        switch (procedureName) {
            case "pagerank":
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
                        return true; //property
                    default:
                        throw new IllegalArgumentException("invalid argument index "+argIndex+" for procedure "+procedureName);
                }
            default:
                throw new IllegalArgumentException("unknown procedure name: "+procedureName);
        }
    }
}
