/*
 * Looks for a directed cycle reachable from s with a depth-first search and, if one exists, writes
 * it out as a vertex sequence and an edge sequence. Three per-vertex arrays back the search: a
 * counter that starts at the out-degree, a flag for vertices on the current DFS path, and the
 * vertex from which each vertex was last reached. The Dfs callbacks update these arrays and stop
 * navigating once a cycle closes. Afterwards the source links are walked back from the closing
 * vertex to rebuild the cycle.
 */
package oracle.pgx.algorithms.legacy;

import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.Node;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.bfs.Dfs;
import oracle.pgx.runtime.collection.sequence.EdgeSequence;
import oracle.pgx.runtime.collection.sequence.VertexSequence;
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.property.impl.NodeProperty;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeBooleanArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeIntArray;

public final class Find_cycle_from_node extends App
{
    public Find_cycle_from_node() { this(null); }
    public Find_cycle_from_node(TaskContext origin) {
        super(origin);
    }

    /**
     * Searches for a cycle by DFS from s. If one is found, its vertices and edges are pushed
     * to the front of cycle_nodes and cycle_edges.
     */
    @Procedure
    public boolean find_cycle(GmGraphWithProperties _G_WithProperties, @Node int s, VertexSequence cycle_nodes, EdgeSequence cycle_edges) throws InterruptedException
    {
        try {
            GmGraph G = _G_WithProperties.getGraph();
            G.getEdgeIdGetter();
            G.makeReverseEdges();

            // This local holder lets the anonymous Dfs callbacks change the flag and the pivot,
            // since captured locals must be effectively final. pivot_node ends as the vertex where
            // the cycle closed, but visitPost also writes it as scratch while no cycle has been
            // found.
            final class SearchState {
                boolean found_cycle;
                int pivot_node;
            }
            SearchState state = new SearchState();
            state.found_cycle = false;
            state.pivot_node = -1;

            // G_source[w] holds the vertex from whose out-edges w was last reached, and the
            // rebuild walks these links backwards. G_deg counts out-edges whose target has not yet
            // finished. G_in_path marks vertices on the current path.
            NodeProperty G_source = new NodeProperty(getArrayFactory().allocateIntArray(G.numNodes()));
            addResource(G_source);
            // Each address is the base of a raw array, and element i is read or written at base
            // plus i times the element size.
            final long G_source_addr = ((UnsafeIntArray) (Object) G_source.array).getAddressOf(0);
            IntegerProperty G_deg = new IntegerProperty(getArrayFactory().allocateIntArray(G.numNodes()));
            addResource(G_deg);
            final long G_deg_addr = ((UnsafeIntArray) G_deg.array).getAddressOf(0);
            BooleanProperty G_in_path = new BooleanProperty(getArrayFactory().allocateBooleanArray(G.numNodes()));
            addResource(G_in_path);
            final long G_in_path_addr = ((UnsafeBooleanArray) (Object) G_in_path.array).getAddressOf(0);

            Dfs find_cycleDfs = new Dfs(G, true, true, false, getDataStructureFactory(), getRuntimeConfig()) {
                public final void visitPre(int v) throws InterruptedException {
                    // Only a vertex whose counter is still positive goes on the path and has its
                    // out-edges scanned. A vertex whose counter has reached zero is visited
                    // without either step.
                    if (UNSAFE.getInt(null, G_deg_addr + v * UnsafeUtils.SIZE_OF_Int) > 0) {
                        UNSAFE.putBoolean(null, G_in_path_addr + v * UnsafeUtils.SIZE_OF_Boolean, true);

                        for (long w_idx = G.begin(v); w_idx < G.begin(v + 1); w_idx++) {
                            int w = G.nodeIdx(w_idx);
                            // Reaching a vertex still in path closes a cycle through w, and the
                            // first such w becomes the starting point of the reconstruction.
                            if (UNSAFE.getBoolean(null, G_in_path_addr + w * UnsafeUtils.SIZE_OF_Boolean)) {
                                // Only the first closing edge is recorded. Later hits neither move
                                // the pivot nor overwrite its source link, and the pivot stays
                                // flagged because visitPost does nothing after that point.
                                if (!state.found_cycle) {
                                    state.found_cycle = true;
                                    state.pivot_node = w;
                                    UNSAFE.putInt(null, G_source_addr + w * UnsafeUtils.SIZE_OF_Int, v);
                                }
                            } else {
                                UNSAFE.putInt(null, G_source_addr + w * UnsafeUtils.SIZE_OF_Int, v);
                            }
                        }
                    }
                }

                public final void visitPost(int v) throws InterruptedException {
                    if (!state.found_cycle) {
                        // When v finishes, each in-neighbor with a positive counter loses one
                        // unfinished out-edge. The check keeps counters from going below zero.
                        for (long w2_idx = G.rBegin(v); w2_idx < G.rBegin(v + 1); w2_idx++) {
                            int w2 = G.rNodeIdx(w2_idx);

                            if (UNSAFE.getInt(null, G_deg_addr + w2 * UnsafeUtils.SIZE_OF_Int) > 0) {
                                UNSAFE.putInt(null, G_deg_addr + w2 * UnsafeUtils.SIZE_OF_Int, (UNSAFE.getInt(null, G_deg_addr + w2 * UnsafeUtils.SIZE_OF_Int) - 1));
                            }
                        }
                        // Here pivot_node only holds v's source. If that vertex has no unfinished
                        // out-edges left, it is taken off the path as well.
                        state.pivot_node = UNSAFE.getInt(null, G_source_addr + v * UnsafeUtils.SIZE_OF_Int);

                        if (UNSAFE.getInt(null, G_deg_addr + state.pivot_node * UnsafeUtils.SIZE_OF_Int) == 0) {
                            UNSAFE.putBoolean(null, G_in_path_addr + state.pivot_node * UnsafeUtils.SIZE_OF_Boolean, false);
                        }
                        // All descendants of v have finished, so v itself leaves the path.
                        UNSAFE.putBoolean(null, G_in_path_addr + v * UnsafeUtils.SIZE_OF_Boolean, false);
                    }
                }

                // Answers true until a cycle is recorded, and false for every vertex after that.
                public final boolean checkNavigator(int v, long v_idx) throws InterruptedException {
                    return !state.found_cycle;
                }
            };
            addResource(find_cycleDfs);
            state.found_cycle = false;

            // Counters and path flags must be set for every vertex before prepare and doDfs,
            // because the callbacks read them from the first visit onward.
            oracle.pgx.runtime.Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                public void doSegment(int t0_from, int t0_to) throws InterruptedException {
                    for (int t0 = t0_from; t0 < t0_to; t0++) {
                        UNSAFE.putInt(null, G_deg_addr + t0 * UnsafeUtils.SIZE_OF_Int, (int) (G.outDegree(t0)));
                        UNSAFE.putBoolean(null, G_in_path_addr + t0 * UnsafeUtils.SIZE_OF_Boolean, false);
                    }
                    checkCancellation();
                }
            });

            find_cycleDfs.prepare(s);
            find_cycleDfs.doDfs();

            // Example: for a->b->c->a with pivot a and links source[a]=c, source[c]=b,
            // source[b]=a, the rebuild yields nodes a,b,c,a and edges a->b, b->c, c->a. Both
            // sequences are built with pushFront.
            if (state.found_cycle) {
                int first_in_cycle;
                first_in_cycle = -1;
                long e;
                e = -1;
                first_in_cycle = state.pivot_node;
                int next_in_cycle = first_in_cycle;
                cycle_nodes.pushFront(state.pivot_node);
                state.pivot_node = UNSAFE.getInt(null, G_source_addr + state.pivot_node * UnsafeUtils.SIZE_OF_Int);
                // Follows source links backwards until the walk returns to the closing vertex.
                // next_in_cycle is always the vertex pushed just before.
                while (state.pivot_node != first_in_cycle) {
                    // The edge kept is the last out-edge of the current vertex to the next vertex
                    // of the cycle.
                    for (long v3_idx = G.begin(state.pivot_node); v3_idx < G.begin(state.pivot_node + 1); v3_idx++) {
                        int v3 = G.nodeIdx(v3_idx);

                        if (v3 == next_in_cycle) {
                            e = v3_idx;
                        }
                    }
                    cycle_nodes.pushFront(state.pivot_node);
                    next_in_cycle = state.pivot_node;
                    cycle_edges.pushFront(e);
                    state.pivot_node = UNSAFE.getInt(null, G_source_addr + state.pivot_node * UnsafeUtils.SIZE_OF_Int);
                    checkCancellation();
                }

                // The final step adds the edge from the closing vertex to the second vertex of the
                // cycle, so the closing vertex appears at both ends of cycle_nodes.
                for (long v4_idx = G.begin(state.pivot_node); v4_idx < G.begin(state.pivot_node + 1); v4_idx++) {
                    int v4 = G.nodeIdx(v4_idx);

                    if (v4 == next_in_cycle) {
                        e = v4_idx;
                    }
                }
                cycle_nodes.pushFront(state.pivot_node);
                cycle_edges.pushFront(e);
            }

            find_cycleDfs.close();

            return state.found_cycle;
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
            case "find_cycle":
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
