/*
 * Assigns each vertex a community label by label propagation and returns how many distinct labels
 * remain. Every vertex starts with its own index as its label. Each pass shuffles a visiting
 * order, then in parallel lets a vertex take the key that hist.getMaxKey() reports among its out-
 * and in-neighbors' labels, but only when its own label is counted less often there. Passes repeat
 * while some vertex changed label and fewer than max_iter passes have run. Afterwards, labels are
 * renumbered to consecutive ids in order of their old values, and isOutArg marks only the label
 * property argument as an output.
 */
package oracle.pgx.algorithms.legacy;

public final class Label_propagation extends oracle.pgx.runtime.App {

    public Label_propagation() {

        this(null);
    }

    public Label_propagation(oracle.pgx.runtime.TaskContext origin) {

        super(origin);
    }

    @oracle.pgx.runtime.annotation.Procedure
    public long label_propagation(oracle.pgx.runtime.GmGraphWithProperties _G_WithProperties, int max_iter, java.lang.String G_label_ext)
                                                                                                                                       throws java.lang.InterruptedException {
        long label_propagation_ret__;
        try {
            oracle.pgx.runtime.GmGraph G = _G_WithProperties.getGraph();
            G.getEdgeIdGetter();
            final oracle.pgx.runtime.property.impl.LongProperty G_label = (oracle.pgx.runtime.property.impl.LongProperty)_G_WithProperties.getVertexPropertyByName(G_label_ext);
            // Labels are read and written through raw memory: vertex n's label sits at
            // G_label_addr + n * SIZE_OF_Long, so the property must be backed by an
            // UnsafeLongArray or the cast throws ClassCastException.
            long G_label_addr = ((oracle.pgx.runtime.util.arrays.unsafe.UnsafeLongArray)G_label.array).getAddressOf(0);

            int p = (-1);
            int q = (-1);
            int tmp = (-1);
            long N = 0;

            long l = 0;
            final oracle.pgx.runtime.scalar.GmAtomicBoolean converged = new oracle.pgx.runtime.scalar.GmAtomicBoolean(false);
            int cnt = 0;
            oracle.pgx.runtime.map.SimpleLongLongMap dif_lbl = new oracle.pgx.runtime.map.SimpleLongLongMap(0, 0);
            // G_order holds a permutation of vertex indices; slot n0 in the parallel pass names
            // the vertex G_order[n0] that is updated.
            oracle.pgx.runtime.property.impl.NodeProperty G_order = new oracle.pgx.runtime.property.impl.NodeProperty(getArrayFactory().allocateIntArray(G.numNodes()));
            final long G_order_addr = ((oracle.pgx.runtime.util.arrays.unsafe.UnsafeIntArray)G_order.array).getAddressOf(0);
            // Reverse edges must exist before the pass below walks in-neighbors with rBegin and
            // rNodeIdx.
            G.makeReverseEdges();

            //-----------------------------------------------
            // Init
            //-----------------------------------------------
            N = G.numNodes();
            l = 0;
            cnt = 0;

            for(int n = 0; n < G.numNodes(); n++)
            {
                // Initial labels equal vertex indices, and later labels are only copied from
                // neighbors, so every label stays within [0, N); the renumbering loop scans
                // exactly that range.
                UNSAFE.putLong(null, G_label_addr + (n) * oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Long, l);
                UNSAFE.putInt(null, G_order_addr + (n) * oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Int, n);
                l = l + 1;

                checkCancellation();
            }

            //-----------------------------------------------
            // Label propagate (Iterative)
            //-----------------------------------------------
            do {
                // The flag is cleared at the start of each pass and set again only when some
                // vertex changes label, so the outer loop continues while labels still move.
                converged.set(false);

                // Random shuffle
                l = 0;
                // Performs N/2 swaps of randomly chosen G_order entries; because it is a do-while,
                // at least one swap runs even when N/2 is 0.
                do {
                    p = G.randomNode();
                    q = G.randomNode();
                    tmp = UNSAFE.getInt(null, G_order_addr + (p) * oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Int);
                    UNSAFE.putInt(null, G_order_addr + (p) * oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Int, UNSAFE.getInt(null, G_order_addr + (q) * oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Int));
                    UNSAFE.putInt(null, G_order_addr + (q) * oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Int, tmp);

                    l = l + 1;

                    checkCancellation();
                } while (l < N / 2);

                //------------------------------------------
                // Foreach iteration
                //------------------------------------------
                oracle.pgx.runtime.Parallel.foreach(new oracle.pgx.runtime.ThreadPool.ForEachInt(G.numNodes()) {
                    @Override
                    public void doSegment(int n0_from, int n0_to) throws InterruptedException {
                        // Each segment keeps its own change flag and merges it into the shared
                        // flag once, with atomicOr, at the end of the segment.
                        boolean converged_prv = false;
                        converged_prv = false;
                        for (int n0 = n0_from; n0 < n0_to; n0++) {

                            // A fresh histogram per vertex counts how many neighbors hold each
                            // label; a neighbor linked in both directions is counted twice.
                            oracle.pgx.runtime.map.SimpleLongLongMap hist = new oracle.pgx.runtime.map.SimpleLongLongMap(0, 0);
                            int z = (-1);
                            z = UNSAFE.getInt(null, G_order_addr + (n0) * oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Int);
                            for (long w_idx = G.begin(z); w_idx < G.begin(z + 1); w_idx = w_idx + 1) {
                                int w = G.nodeIdx(w_idx);
                                hist.put(UNSAFE.getLong(null, G_label_addr + (w) * oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Long), hist.get(UNSAFE.getLong(null, G_label_addr + (w) * oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Long)) + 1);
                            }

                            for (long w1_idx = G.rBegin(z); w1_idx < G.rBegin(z + 1); w1_idx = w1_idx + 1) {
                                int w1 = G.rNodeIdx(w1_idx);
                                hist.put(UNSAFE.getLong(null, G_label_addr + (w1) * oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Long), hist.get(UNSAFE.getLong(null, G_label_addr + (w1) * oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Long)) + 1);
                            }

                            // Labels change in place, so vertices visited later in the same pass
                            // may already see updated labels. Example: own label 7 counted once
                            // and max key 2 counted three times gives 1 < 3, so the vertex takes
                            // label 2.
                            if (hist.get(UNSAFE.getLong(null, G_label_addr + (z) * oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Long)) < hist.get(hist.getMaxKey())) {
                                UNSAFE.putLong(null, G_label_addr + (z) * oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Long, hist.getMaxKey());
                                converged_prv = true;
                            }
                        }
                        converged.atomicOr(converged_prv);

                        checkCancellation();
                    }
                });

                // cnt counts passes; at least one pass always runs, and the loop stops after
                // max_iter passes even if labels are still changing.
                cnt = cnt + 1;

                checkCancellation();
            } while (converged.get() && cnt < max_iter);

            //--------------------------------------------------------------------------------
            // post-processing
            // -- change label IDs to be consecutive
            //--------------------------------------------------------------------------------
            cnt = 0;

            l = 0;
            dif_lbl.clear();
            // dif_lbl ends up holding how many vertices carry each label.
            for(int n2 = 0; n2 < G.numNodes(); n2++)
            {
                dif_lbl.put(UNSAFE.getLong(null, G_label_addr + (n2) * oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Long), dif_lbl.get(UNSAFE.getLong(null, G_label_addr + (n2) * oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Long)) + 1);

                checkCancellation();
            }

            // Walks candidate labels l = 0..N-1 and rewrites each used one to the next consecutive
            // id cnt. Since cnt never exceeds l, a rewritten value never equals a later l, so no
            // vertex is renamed twice. Example: labels {0,0,3,3,5} become {0,0,1,1,2} and cnt ends
            // at 3.
            do {
                if (!(dif_lbl.get(l) <= 0)) {
                    for(int x = 0; x < G.numNodes(); x++)
                    {
                        if (UNSAFE.getLong(null, G_label_addr + (x) * oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Long) == l) {
                            UNSAFE.putLong(null, G_label_addr + (x) * oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Long, cnt);
                        }

                        checkCancellation();
                    }

                    cnt = cnt + 1;
                }

                l = l + 1;

                checkCancellation();
            } while (l < N);

            // The result is the number of distinct labels found by the renumbering loop.
            label_propagation_ret__ = cnt;
            return label_propagation_ret__;
        } finally {
            // cleanup runs whether the procedure returns or throws.
            cleanup();
        }
    }

    /**
     * Only index 2, the label property, is an output. Other indices for this procedure and any
     * other procedure name throw IllegalArgumentException, and a null name throws
     * NullPointerException.
     */
    @Override
    public boolean isOutArg(java.lang.String procedureName, int argIndex) {

        if (procedureName == null) {
            throw new java.lang.NullPointerException("procedureName must not be null");
        }

        switch (procedureName) {
        case "label_propagation":
            switch (argIndex) {
            case 0:
                return false; //_G_WithProperties
            case 1:
                return false; //max_iter
            case 2:
                return true; //G_label_ext
            default:
                throw new java.lang.IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
            }

        default:
            throw new java.lang.IllegalArgumentException("unknown procedure name: " + procedureName);
        }
    }

}
