/*
 * Labels every vertex with the id of its strongly connected component and returns how many
 * components there are, using Tarjan's algorithm driven by a depth-first search. The procedure
 * resets the output, the in-stack flags and the per-vertex DFS index, then starts a search from
 * each vertex still labelled -1. The anonymous Dfs subclass does the work in its callbacks:
 * visitPre numbers a vertex and pushes it on a shared stack, and visitPost lowers its low_link
 * from neighbors not yet placed in a component and, at a component root, pops that component off
 * the stack. The counters num_scc and dfs_index live in a small local object because the callbacks
 * can only capture effectively final locals.
 */
package oracle.pgx.algorithms.legacy;

import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.bfs.Dfs;
import oracle.pgx.runtime.collection.sequence.VertexArrayDeque;
import oracle.pgx.runtime.collection.sequence.VertexSequence;
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.property.impl.LongProperty;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeBooleanArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeLongArray;

import sun.misc.Unsafe;

public final class Tarjan extends App {
    
    public Tarjan() {
        this((TaskContext) null);
    }
    
    public Tarjan(TaskContext __tc) {
        super(__tc);
    }
    
    /**
     * The property named by G_scc_ext must be a long vertex property; it ends with component ids
     * from 0 to the returned count minus one, numbered in the order the component roots finish.
     */
    @Procedure
    public long tarjan(GmGraphWithProperties _G_WithProperties, String G_scc_ext) throws InterruptedException {
        try {
            final GmGraph G = _G_WithProperties.getGraph();
            G.getEdgeIdGetter();
            final LongProperty G_scc;
            // This cast and the UnsafeLongArray cast below throw ClassCastException if the
            // property has another type or storage.
            G_scc =
                    (LongProperty) _G_WithProperties.getVertexPropertyByName(G_scc_ext);
            final long G_scc_addr;
            // All later reads and writes of the output go through this raw address, so vertex n's
            // value lives at G_scc_addr + n * SIZE_OF_Long.
            G_scc_addr = ((UnsafeLongArray) G_scc.array).getAddressOf(0);
            // mutable counters shared with the DFS callbacks
            final class OuterAccessWrapper {
                
                long num_scc;
                
                long dfs_index;
            }
            final OuterAccessWrapper accessWrapper = new OuterAccessWrapper();
            final VertexSequence stack;
            // Holds vertices that have been entered but not yet assigned to a component, in the
            // order they were entered.
            stack = new VertexArrayDeque();
            accessWrapper.num_scc = 0;
            final BooleanProperty G_in_stack;
            G_in_stack =
                    new BooleanProperty(getArrayFactory().allocateBooleanArray(G.numNodes()));
            final long G_in_stack_addr;
            G_in_stack_addr =
                    ((UnsafeBooleanArray) G_in_stack.array).getAddressOf(0);
            // off-heap array holding an interleaved (low_link, index) pair per vertex
            final class CombinedLowLinkIndex implements MemoryResource {
                
                private final Unsafe UNSAFE = UnsafeUtils.getUnsafe();
                
                /**
                 * Each vertex takes one entry of two longs, low_link first and index second; with
                 * 8-byte longs, vertex 3's low_link is at baseAddress + 48 and its index at
                 * baseAddress + 56.
                 */
                private final long ENTRY_SIZE = UnsafeUtils.SIZE_OF_Long + UnsafeUtils.SIZE_OF_Long;
                
                private final long low_link_offset = 0;
                private final long index_offset = low_link_offset + UnsafeUtils.SIZE_OF_Long;
                
                private final long baseAddress;
                private final long size;
                
                /**
                 * Guards close so that a second call does not free the block again.
                 */
                private boolean allocated = true;
                
                /**
                 * The block holds exactly size entries and the accessors do no bounds check, so
                 * every i passed to them must stay below size.
                 */
                private CombinedLowLinkIndex(long size) {
                    baseAddress = UnsafeUtils.allocateMemory(size * ENTRY_SIZE, false);
                    this.size = size;
                }
                
                private long getlow_linkAddress(long i) {
                    return baseAddress + i * ENTRY_SIZE + low_link_offset;
                }
                
                private long getindexAddress(long i) {
                    return baseAddress + i * ENTRY_SIZE + index_offset;
                }
                
                private long low_link(long i) {
                    return UNSAFE.getLong(null, getlow_linkAddress(i));
                }
                
                private long index(long i) {
                    return UNSAFE.getLong(null, getindexAddress(i));
                }
                
                private void low_link(long i, long __v) {
                    UNSAFE.putLong(null, getlow_linkAddress(i), __v);
                }
                
                private void index(long i, long __v) {
                    UNSAFE.putLong(null, getindexAddress(i), __v);
                }
                
                /**
                 * Frees the block on the first call only; later calls find allocated false and do
                 * nothing.
                 */
                @Override
                public void close() {
                    if (allocated) {
                        UnsafeUtils.freeMemory(baseAddress, size * ENTRY_SIZE);
                        allocated = false;
                    }
                }
            }
            final CombinedLowLinkIndex G_combined_low_link_index_
                    = new CombinedLowLinkIndex(G.numNodes());
            addResource(G_combined_low_link_index_);
            final Dfs tarjanDfs;
            tarjanDfs = new Dfs(G, true, true,
                    false, getDataStructureFactory(), getRuntimeConfig()) {
                // Called on first entry to t: marks it as on the stack, pushes it, and gives it
                // the next DFS number as both index and starting low_link; that non-negative index
                // is what later makes checkNavigator refuse to enter t again.
                @Override
                public final void visitPre(int t) throws InterruptedException {
                    Tarjan.UNSAFE.putBoolean(null, G_in_stack_addr + t * UnsafeUtils.SIZE_OF_Boolean, true);
                    stack.pushBack(t);
                    G_combined_low_link_index_.low_link(t, accessWrapper.dfs_index);
                    G_combined_low_link_index_.index(t, accessWrapper.dfs_index);
                    accessWrapper.dfs_index = accessWrapper.dfs_index + 1l;
                }
                
                // Runs after t's search has finished. A neighbor k whose output is still -1 has
                // not been assigned to a component, so its low_link may pull t's down; a neighbor
                // already assigned belongs to a finished component and is ignored. Vertices from
                // earlier DFS trees are always assigned by then, which keeps the per-tree restart
                // of dfs_index from mixing their numbers in.
                @Override
                public final void visitPost(int t) throws InterruptedException {
                    for (long k_idx = G.begin(t); k_idx < G.begin(t + 1); k_idx++) {
                        final int k;
                        k = G.nodeIdx(k_idx);
                        if (Tarjan.UNSAFE.getLong(null, G_scc_addr + k * UnsafeUtils.SIZE_OF_Long) == -1l) {
                            G_combined_low_link_index_.low_link(t,
                                    Math.min(G_combined_low_link_index_.low_link(t),
                                            G_combined_low_link_index_.low_link(k)));
                        }
                    }
                    // t is the root of an SCC: pop its members off the stack
                    if (G_combined_low_link_index_.low_link(t) == G_combined_low_link_index_.index(t)) {
                        // Pops down to and including t, giving each popped vertex the current
                        // num_scc. Example: with a, b, t, c, d on the stack and d on top, d and c
                        // are labelled in the loop, t after it, and a and b stay.
                        int w = -1;
                        w = stack.popBack();
                        while (w != t) {
                            Tarjan.UNSAFE.putBoolean(null, G_in_stack_addr + w * UnsafeUtils.SIZE_OF_Boolean, false);
                            Tarjan.UNSAFE.putLong(null, G_scc_addr + w * UnsafeUtils.SIZE_OF_Long, accessWrapper.num_scc);
                            w = stack.popBack();
                            
                            Tarjan.this.checkCancellation();
                        }
                        Tarjan.UNSAFE.putBoolean(null, G_in_stack_addr + w * UnsafeUtils.SIZE_OF_Boolean, false);
                        Tarjan.UNSAFE.putLong(null, G_scc_addr + w * UnsafeUtils.SIZE_OF_Long, accessWrapper.num_scc);
                        // Advanced only after a whole component is labelled, so the ids are dense
                        // from 0.
                        accessWrapper.num_scc = accessWrapper.num_scc + 1l;
                    }
                }
                
                // Lets the search enter t only while its index is still -1, that is, before
                // visitPre has run for it.
                @Override
                public final boolean checkNavigator(int t, long t_idx) throws InterruptedException {
                    return G_combined_low_link_index_.index(t) == -1L;
                }
            };
            addResource(tarjanDfs);
            accessWrapper.num_scc = 0;
            // Marks every vertex as unassigned and unvisited: the outer loop and visitPost test
            // the -1 in the output, and checkNavigator tests the -1 index.
            for (int n = 0; n < G.numNodes(); n++) {
                UNSAFE.putLong(null, G_scc_addr + n * UnsafeUtils.SIZE_OF_Long, -1l);
                UNSAFE.putBoolean(null, G_in_stack_addr + n * UnsafeUtils.SIZE_OF_Boolean, false);
                G_combined_low_link_index_.index(n, -1l);
                checkCancellation();
            }
            for (int n0 = 0; n0 < G.numNodes(); n0++) {
                
                // Starts a new DFS tree only from vertices no earlier tree reached; dfs_index
                // restarts at 0 for each tree.
                if (UNSAFE.getLong(null, G_scc_addr + n0 * UnsafeUtils.SIZE_OF_Long) == -1l) {
                    accessWrapper.dfs_index = 0l;
                    accessWrapper.dfs_index = 0l;
                    tarjanDfs.prepare(n0);
                    tarjanDfs.doDfs();
                }
                checkCancellation();
            }
            tarjanDfs.close();
            
            // Equals the number of component roots found, and so the number of distinct ids
            // written.
            return accessWrapper.num_scc;
        } finally {
            cleanup();
        }
    }
    
    /**
     * Argument 0 is the input graph and argument 1, the property name, is the output written by
     * tarjan; any other name or index throws IllegalArgumentException.
     */
    @Override
    public boolean isOutArg(String procedureName, int argIndex) {
        if (procedureName == null) {
            throw new NullPointerException("procedureName must not be null");
        }
        switch (procedureName) {
        case "tarjan":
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
