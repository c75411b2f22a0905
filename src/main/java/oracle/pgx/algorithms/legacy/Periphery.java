/*
 * Finds the nodes of a graph whose eccentricity equals its diameter or, when peripheryOn is false,
 * its radius, and adds them to the given vertex set. Batched breadth-first searches from every
 * node count, per root, how many nodes are reached and the deepest level met, which becomes that
 * root's eccentricity. Batches run in parallel; each segment keeps a private diameter and radius
 * and merges them into shared atomics at the end. If any root reaches fewer than n nodes, the
 * graph is treated as disconnected, the remaining batches are skipped and every node is added to
 * the set.
 */
package oracle.pgx.algorithms.legacy;

import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.bfs.BatchBfs;
import oracle.pgx.runtime.collection.set.VertexSet;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.scalar.GmAtomicInteger;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeIntArray;

/**
 * Runs as a task of the App runtime; both constructors only hand the optional parent context on.
 */
public final class Periphery extends App
{

    public Periphery()
    {
        this(null);
    }

    public Periphery(TaskContext parent)
    {
        super(parent);
    }

    /**
     * peripheryOn selects the diameter as the target eccentricity, otherwise the radius; periphery
     * is the output set.
     */
    @Procedure
    public void periphery(GmGraphWithProperties _G_WithProperties, boolean peripheryOn, VertexSet periphery) throws InterruptedException
    {
        try {

            GmGraph G = _G_WithProperties.getGraph();
            G.getEdgeIdGetter();

            // shared state
            final class SharedState
            {
                int n;
                boolean disconnected;

                int chosen;
            }

            final SharedState shared = new SharedState();

            final GmAtomicInteger diameter = new GmAtomicInteger(0);

            final GmAtomicInteger radius = new GmAtomicInteger(0);

            IntegerProperty G_eccentricity = new IntegerProperty(getArrayFactory().allocateIntArray( G.numNodes() ));
            addResource(G_eccentricity);
            final long G_eccentricity_addr = ((UnsafeIntArray) G_eccentricity.array).getAddressOf(0);

            diameter.set( 0 );
            // Integer.MAX_VALUE is the starting point for the minimum taken over all
            // eccentricities.
            radius.set( Integer.MAX_VALUE );
            shared.n = G.numNodes();
            shared.disconnected = false;

            Parallel.foreach( new ThreadPool.ForEachInt( G.numNodes() )
            {
                @Override public void doSegment( int t0_from, int t0_to ) throws InterruptedException
                {
                    for (int t0 = t0_from; t0 < t0_to; t0++) {
                        UNSAFE.putInt(null,G_eccentricity_addr + (t0*UnsafeUtils.SIZE_OF_Int),0);
                    }
                    checkCancellation();
                }
            });

            long availableMemory = getAvailableOffHeapMemory();
            // The number of roots searched together in one batch depends on the off-heap memory
            // available now.
            final int batchSize = BatchBfs.getBatchSize(availableMemory, G, 0L, 0L, getRuntimeConfig());


            // One loop step per batch of roots, so segments of batches run on different threads.
            Parallel.foreach( new ThreadPool.ForEachInt(0, BatchBfs.getNumberOfBatches(G, batchSize), 1)
            {
                @Override public void doSegment( int s_from, int s_to ) throws InterruptedException
                {

                    int diameter_prv = 0;
                    int radius_prv = 0;

                    // Segment-local bests start from the shared values and are merged back only
                    // once after the loop.
                    diameter_prv = diameter.get();
                    radius_prv = radius.get();

                    for (int s = s_from; s < s_to; s++) {

                        final int batchRoots_start = BatchBfs.getBatchStart(s, batchSize);
                        // Roots form the range [start, end); the last batch can hold fewer than
                        // batchSize roots, hence the explicit length.
                        final int batchRoots_end = BatchBfs.getBatchEnd(s, G, batchSize);
                        final int batchRoots_length = batchRoots_end - batchRoots_start;

                        // Once any root has found the graph disconnected, eccentricities are no
                        // longer needed, so later batches do no search.
                        if (!shared.disconnected) {

                            // Both arrays are indexed by a root's position within the batch, not
                            // by its node id.
                            final int[] visited = new int[batchSize];
                            final int[] max_level = new int[batchSize];

                            final BatchBfs peripheryBfs =
                                    new BatchBfs(G, batchSize, getArrayFactory(), false,
                                                        false, false,
                                                        getRuntimeConfig()) {
                                        @Override public final void visitFw(int v, int G_batchIndex, int G_level) throws InterruptedException
                                        {
                                            // The root itself is skipped because visited already
                                            // counts it by starting at 1.
                                            if (v != (batchRoots_start + G_batchIndex)) {
                                                max_level[G_batchIndex] = Math.max(max_level[G_batchIndex], G_level);
                                                visited[G_batchIndex]++;
                                            }
                                        }

                                        @Override public final void visitRv(int v, int G_batchIndex, int G_level) throws InterruptedException
                                        {
                                        }

                                        // Returning true lets the search follow every edge.
                                        @Override public final boolean checkNavigator(int v, long v_idx) throws InterruptedException
                                        {

                                            return true;
                                        }
                                    };

                            addResource(peripheryBfs);

                            int localDiameter = 0;
                            int localRadius = 0;

                            for (int b = 0; b < batchRoots_length; b++) {
                                visited[b] = 1;
                                max_level[b] = 0;
                            }

                            localDiameter = Integer.MIN_VALUE;
                            localRadius = Integer.MAX_VALUE;
                            peripheryBfs.prepare(batchRoots_start, batchRoots_end);
                            peripheryBfs.doBfsForward();

                            for (int c = 0; c < batchRoots_length; c++) {

                                // visited counts the root plus every other node reached; for
                                // example with n 5, a root that reaches 3 others counts 4, so the
                                // graph is marked disconnected.
                                if (visited[c] < shared.n) shared.disconnected = true;
                                localDiameter = Math.max(localDiameter, max_level[c]);
                            }

                            diameter_prv = Math.max(diameter_prv, localDiameter);

                            for (int d = 0; d < batchRoots_length; d++) {
                                localRadius = Math.min(localRadius, max_level[d]);
                            }

                            radius_prv = Math.min(radius_prv, localRadius);

                            for (int e = 0; e < batchRoots_length; e++) {
                                // A root's eccentricity is the deepest level its search reached.
                                UNSAFE.putInt(null, G_eccentricity_addr + ((batchRoots_start + e) *UnsafeUtils.SIZE_OF_Int), max_level[e]);
                            }

                            peripheryBfs.close();
                        }

                    }

                    // Combines this segment's results so that the shared values end as the maximum
                    // and minimum eccentricity over all roots.
                    diameter.atomicMax(diameter_prv);
                    radius.atomicMin(radius_prv);
                    checkCancellation();
                }
            });

            // For a disconnected graph every node is added, whatever peripheryOn says.
            if (shared.disconnected) {
                Parallel.foreach( new ThreadPool.ForEachInt( G.numNodes() )
                {
                    @Override public void doSegment( int i_from, int i_to ) throws InterruptedException
                    {

                        for (int i = i_from; i < i_to; i++) {
                            periphery.add( i );
                        }
                        checkCancellation();
                    }
                });

            } else {

                shared.chosen = 0;

                shared.chosen = peripheryOn ? diameter.get() : radius.get();

                Parallel.foreach( new ThreadPool.ForEachInt( G.numNodes() )
                {
                    @Override public void doSegment( int j_from, int j_to ) throws InterruptedException
                    {

                        for (int j = j_from; j < j_to; j++) {

                            // Only nodes whose eccentricity exactly matches the chosen diameter or
                            // radius are added.
                            if (UNSAFE.getInt(null, G_eccentricity_addr + (j*UnsafeUtils.SIZE_OF_Int)) == shared.chosen) {
                                periphery.add( j );
                            }

                        }
                        checkCancellation();
                    }
                });
            }

            G_eccentricity.close();

        } finally {
            cleanup();
        }
    }

    /**
     * Only argument 2, the output vertex set, is an out argument; an unknown procedure name or
     * index throws.
     */
    @Override
    public boolean isOutArg(String name, int index)
    {
        if (name == null) throw new NullPointerException("procedureName must not be null");
        switch(name) {
        case "periphery":
            switch(index) {
            case 0: return false;
            case 1: return false;
            case 2: return true;
            default: throw new IllegalArgumentException("invalid argument index " + index + " for procedure " + name);
            }
        default: throw new IllegalArgumentException("unknown procedure name: " + name);
        }
    }

}
