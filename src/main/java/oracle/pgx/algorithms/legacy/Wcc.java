/*
 * Finds weakly connected components by label propagation: every vertex starts labelled with its
 * own index and repeatedly takes the largest label among its in- and out-neighbors, so edge
 * direction is ignored. Each propagation round is followed by a pointer-jumping pass that replaces
 * a label with the label of the vertex it names, which shortens long chains. Rounds repeat until
 * propagation changes nothing. Then the vertices that still carry their own index are numbered 0,
 * 1, 2 and so on in index order, and every other vertex copies the number of the vertex its label
 * names. The number of components is returned.
 */
package oracle.pgx.algorithms.legacy;

import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.property.impl.LongProperty;
import oracle.pgx.runtime.property.impl.NodeProperty;
import oracle.pgx.runtime.scalar.GmAtomicBoolean;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeIntArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeLongArray;

public final class Wcc extends App {
    
    public Wcc() {
        this((TaskContext) null);
    }
    
    public Wcc(TaskContext __tc) {
        super(__tc);
    }
    
    /**
     * The property named by G_comp_id_ext must be a long vertex property; it receives component
     * ids from 0 to the return value minus one.
     */
    @Procedure
    public long wcc(GmGraphWithProperties _G_WithProperties, String G_comp_id_ext) throws InterruptedException {
        try {
            final GmGraph G = _G_WithProperties.getGraph();
            G.getEdgeIdGetter();
            final LongProperty G_comp_id;
            G_comp_id =
                    (LongProperty) _G_WithProperties.getVertexPropertyByName(G_comp_id_ext);
            final long G_comp_id_addr;
            G_comp_id_addr = ((UnsafeLongArray) G_comp_id.array).getAddressOf(0);
            // Reverse edges are needed because the propagation pass walks incoming edges through
            // rBegin and rNodeIdx.
            G.makeReverseEdges();
            final GmAtomicBoolean changed;
            changed = new GmAtomicBoolean(false);
            long num_comp = 0;
            final NodeProperty G_wcc;
            // Int label per vertex; a label never drops below its vertex's own index, because both
            // passes only ever raise it.
            G_wcc =
                    new NodeProperty(getArrayFactory().allocateIntArray(G.numNodes()));
            final long G_wcc_addr;
            G_wcc_addr =
                    ((UnsafeIntArray) G_wcc.array).getAddressOf(0);
            num_comp = 0;
            Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                @Override
                public void doSegment(int u_from, int u_to) throws InterruptedException {
                    
                    for (int u = u_from; u < u_to; u++) {
                        Wcc.UNSAFE.putInt(null, G_wcc_addr + u * UnsafeUtils.SIZE_OF_Int, u);
                    }
                    
                    Wcc.this.checkCancellation();
                }
            });
            // changed is reset each round and set only by the propagation pass; pointer jumping
            // does not set it, so the loop ends after a round in which no neighbor offered a
            // larger label.
            do {
                changed.set(false);
                // propagate the largest label over incoming and outgoing edges
                Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                    @Override
                    public void doSegment(int u0_from, int u0_to) throws InterruptedException {
                        // Segment-local flag, merged into the shared flag with one atomicOr at the
                        // end of the segment.
                        boolean changed_prv = false;
                        changed_prv = false;
                        for (int u0 = u0_from; u0 < u0_to; u0++) {
                            for (long v_idx = G.rBegin(u0); v_idx < G.rBegin(u0 + 1); v_idx++) {
                                final int v;
                                v = G.rNodeIdx(v_idx);
                                // Labels only grow here, so after convergence every vertex of a
                                // component holds the largest index in that component.
                                if (Wcc.UNSAFE.getInt(null, G_wcc_addr + u0 * UnsafeUtils.SIZE_OF_Int) < Wcc.UNSAFE.getInt(null, G_wcc_addr + v * UnsafeUtils.SIZE_OF_Int)) {
                                    changed_prv = true;
                                    Wcc.UNSAFE.putInt(null, G_wcc_addr + u0 * UnsafeUtils.SIZE_OF_Int, Wcc.UNSAFE.getInt(null, G_wcc_addr + v * UnsafeUtils.SIZE_OF_Int));
                                }
                            }
                            for (long v1_idx = G.begin(u0); v1_idx < G.begin(u0 + 1); v1_idx++) {
                                final int v1;
                                v1 = G.nodeIdx(v1_idx);
                                if (Wcc.UNSAFE.getInt(null, G_wcc_addr + u0 * UnsafeUtils.SIZE_OF_Int) < Wcc.UNSAFE.getInt(null, G_wcc_addr + v1 * UnsafeUtils.SIZE_OF_Int)) {
                                    changed_prv = true;
                                    Wcc.UNSAFE.putInt(null, G_wcc_addr + u0 * UnsafeUtils.SIZE_OF_Int, Wcc.UNSAFE.getInt(null, G_wcc_addr + v1 * UnsafeUtils.SIZE_OF_Int));
                                }
                            }
                        }
                        changed.atomicOr(changed_prv);
                        
                        Wcc.this.checkCancellation();
                    }
                });
                // pointer jumping: follow the label of the label
                Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                    @Override
                    public void doSegment(int u2_from, int u2_to) throws InterruptedException {
                        
                        for (int u2 = u2_from; u2 < u2_to; u2++) {
                            // Example: if vertex 0 is labelled 4 and vertex 4 is labelled 7,
                            // vertex 0 jumps straight to 7 instead of waiting for 7 to travel
                            // along edges. Vertices labelled with their own index are left alone.
                            if (Wcc.UNSAFE.getInt(null, G_wcc_addr + u2 * UnsafeUtils.SIZE_OF_Int) != u2) {
                                int v3 = -1;
                                v3 = Wcc.UNSAFE.getInt(null, G_wcc_addr + u2 * UnsafeUtils.SIZE_OF_Int);
                                if (Wcc.UNSAFE.getInt(null, G_wcc_addr + v3 * UnsafeUtils.SIZE_OF_Int) != v3) {
                                    Wcc.UNSAFE.putInt(null, G_wcc_addr + u2 * UnsafeUtils.SIZE_OF_Int, Wcc.UNSAFE.getInt(null, G_wcc_addr + v3 * UnsafeUtils.SIZE_OF_Int));
                                }
                            }
                        }
                        
                        Wcc.this.checkCancellation();
                    }
                });
                checkCancellation();
            } while (changed.get());
            // number the component roots sequentially
            for (int n = 0; n < G.numNodes(); n++) {
                // Runs sequentially so that roots get ids in increasing index order; a root is a
                // vertex whose label is its own index, which after convergence is the largest
                // vertex of its component.
                if (UNSAFE.getInt(null, G_wcc_addr + n * UnsafeUtils.SIZE_OF_Int) == n) {
                    UNSAFE.putLong(null, G_comp_id_addr + n * UnsafeUtils.SIZE_OF_Long, num_comp);
                    num_comp = num_comp + 1l;
                }
                checkCancellation();
            }
            // Non-root vertices copy the id of the root their label names. This relies on the
            // previous loop having finished, and on each label naming a root after convergence.
            // Example: component {0, 2, 5} converges to label 5; if 5 received id 1, vertices 0
            // and 2 also get 1.
            Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                @Override
                public void doSegment(int n4_from, int n4_to) throws InterruptedException {
                    
                    for (int n4 = n4_from; n4 < n4_to; n4++) {
                        if (Wcc.UNSAFE.getInt(null, G_wcc_addr + n4 * UnsafeUtils.SIZE_OF_Int) != n4) {
                            int v5 = -1;
                            v5 = Wcc.UNSAFE.getInt(null, G_wcc_addr + n4 * UnsafeUtils.SIZE_OF_Int);
                            Wcc.UNSAFE.putLong(null, G_comp_id_addr + n4 * UnsafeUtils.SIZE_OF_Long,
                                    Wcc.UNSAFE.getLong(null, G_comp_id_addr + v5 * UnsafeUtils.SIZE_OF_Long));
                        }
                    }
                    
                    Wcc.this.checkCancellation();
                }
            });
            
            // Counts the roots, one per component.
            return num_comp;
        } finally {
            cleanup();
        }
    }
    
    /**
     * Argument 1, the output property name, is the only out argument; any other name or index
     * throws IllegalArgumentException.
     */
    @Override
    public boolean isOutArg(String procedureName, int argIndex) {
        if (procedureName == null) {
            throw new NullPointerException("procedureName must not be null");
        }
        switch (procedureName) {
        case "wcc":
            switch (argIndex) {
            case 0:
                return false;
            case 1:
                return true;
            default:
                throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
            }
        default:
            throw new IllegalArgumentException("unknown procedure name: " + procedureName);
        }
    }
}
