/*
 * Searches a directed graph for one cycle with a depth-first search and, when one exists, adds its
 * vertices and edges to the two given sequences. Four scratch per-vertex arrays drive the search:
 * a visited flag, whether a vertex is on the current path, the vertex it was last reached from,
 * and a count of unfinished out-edges that starts at the out-degree. The pre-visit hook detects an
 * edge back to a vertex still on the path, the post-visit hook unwinds path and count state, and
 * the navigator stops expansion once a cycle is found. The cycle is then rebuilt by walking the
 * source links backwards from the pivot vertex.
 */
package oracle.pgx.algorithms.legacy;

import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.Parallel;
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

/**
 * Simple cycle detection algorithm based on DFS.
 * Returns whether the graph has a cycle; if so, the vertices and edges of the cycle are added to the given sequences.
 */
public final class Find_cycle extends App {

    public Find_cycle() {
        this(null);
    }

    public Find_cycle(TaskContext origin) {
        super(origin);
    }

    @Procedure
    public boolean find_cycle(GmGraphWithProperties _G_WithProperties, VertexSequence cycle_nodes,
            EdgeSequence cycle_edges) throws InterruptedException {
        try {
            GmGraph G = _G_WithProperties.getGraph();
            G.getEdgeIdGetter();
            // Reverse edges are built first because the post-visit hook walks each vertex's
            // in-edges.
            G.makeReverseEdges();
            // A local holder class lets the anonymous DFS subclass update the flag and the pivot,
            // since captured locals must be effectively final.
            final class SearchState {
                boolean found_cycle;
                int pivot_node;
            }
            SearchState state = new SearchState();
            state.found_cycle = false;
            state.pivot_node = -1;
            // Each scratch array is registered with addResource, and cleanup in the finally block
            // runs on every exit path.
            BooleanProperty G_visited = new BooleanProperty(getArrayFactory().allocateBooleanArray(G.numNodes()));
            addResource(G_visited);
            long G_visited_addr = ((UnsafeBooleanArray) G_visited.array).getAddressOf(0);
            BooleanProperty G_in_path = new BooleanProperty(getArrayFactory().allocateBooleanArray(G.numNodes()));
            addResource(G_in_path);
            long G_in_path_addr = ((UnsafeBooleanArray) G_in_path.array).getAddressOf(0);
            NodeProperty G_source = new NodeProperty(getArrayFactory().allocateIntArray(G.numNodes()));
            addResource(G_source);
            long G_source_addr = ((UnsafeIntArray) G_source.array).getAddressOf(0);
            IntegerProperty G_deg = new IntegerProperty(getArrayFactory().allocateIntArray(G.numNodes()));
            addResource(G_deg);
            long G_deg_addr = ((UnsafeIntArray) G_deg.array).getAddressOf(0);
            Dfs find_cycleDfs = new Dfs(G, true, true, false, getDataStructureFactory(), getRuntimeConfig()) {
                public final void visitPre(int v) throws InterruptedException {
                    long w_idx = -1;
                    // Only vertices with remaining out-edges enter the path, because a vertex with
                    // out-degree zero cannot lie on a cycle. v is marked before its edges are
                    // scanned, so a self-loop v->v closes a cycle at v at once.
                    if (UNSAFE.getInt(null, G_deg_addr + v * UnsafeUtils.SIZE_OF_Int) > 0) {
                        UNSAFE.putBoolean(null, G_in_path_addr + (v * UnsafeUtils.SIZE_OF_Boolean), true);
                        for (w_idx = G.begin(v); w_idx < G.begin(v + 1); ++w_idx) {
                            int w = -1;
                            w = G.nodeIdx(w_idx);
                            // Reaching a vertex that is still on the path closes a cycle, and that
                            // vertex becomes the pivot. Only the first match becomes the pivot, and
                            // the source of the other vertices on the path is left as it is.
                            if (UNSAFE.getBoolean(null, G_in_path_addr + (w * UnsafeUtils.SIZE_OF_Boolean))) {
                                if (!state.found_cycle) {
                                    state.found_cycle = true;
                                    state.pivot_node = w;
                                    UNSAFE.putInt(null, G_source_addr + (w * UnsafeUtils.SIZE_OF_Int), v);
                                }
                            } else {
                                // source[w] is overwritten by each pre-visited vertex whose scan
                                // finds w off the path, so it holds the last such vertex.
                                UNSAFE.putInt(null, G_source_addr + (w * UnsafeUtils.SIZE_OF_Int), v);
                            }
                        }
                    }
                }

                public final void visitPost(int v) throws InterruptedException {
                    long w3_idx = -1;
                    // Once a cycle is found this hook does nothing. pivot_node therefore keeps the
                    // value set in visitPre, even though it is used as scratch here otherwise.
                    if (!state.found_cycle) {
                        for (w3_idx = G.rBegin(v); w3_idx < G.rBegin(v + 1); ++w3_idx) {
                            int w3 = -1;
                            w3 = G.rNodeIdx(w3_idx);
                            // Each in-neighbor still on the path has one fewer unfinished out-edge
                            // now that v is done.
                            if (UNSAFE.getBoolean(null, G_in_path_addr + (w3 * UnsafeUtils.SIZE_OF_Boolean))
                                    && UNSAFE.getInt(null, G_deg_addr + w3 * UnsafeUtils.SIZE_OF_Int) > 0) {
                                UNSAFE.putInt(null, G_deg_addr + w3 * UnsafeUtils.SIZE_OF_Int,
                                        UNSAFE.getInt(null, G_deg_addr + w3 * UnsafeUtils.SIZE_OF_Int) - 1);
                            }
                        }
                        // Here pivot_node is just the vertex v was reached from. When its count
                        // reaches zero, that vertex leaves the path and is marked visited, so the
                        // outer loop will not start a new search from it.
                        state.pivot_node = UNSAFE.getInt(null, G_source_addr + (v * UnsafeUtils.SIZE_OF_Int));
                        if (UNSAFE.getInt(null, G_deg_addr + state.pivot_node * UnsafeUtils.SIZE_OF_Int) == 0) {
                            UNSAFE.putBoolean(null, G_in_path_addr + (state.pivot_node * UnsafeUtils.SIZE_OF_Boolean), false);
                            UNSAFE.putBoolean(null, G_visited_addr + (state.pivot_node * UnsafeUtils.SIZE_OF_Boolean), true);
                        }
                        // All descendants of v have finished, so v itself leaves the path.
                        UNSAFE.putBoolean(null, G_in_path_addr + (v * UnsafeUtils.SIZE_OF_Boolean), false);
                    }
                }

                // Returning false once a cycle is found stops the DFS from expanding further.
                public final boolean checkNavigator(int v, long v_idx) throws InterruptedException {
                    return !state.found_cycle;
                }
            };
            addResource(find_cycleDfs);
            state.found_cycle = false;
            // Initialisation runs in parallel and before any search, because visitPre reads the
            // counts set here.
            Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                public void doSegment(int t0_from, int t0_to) throws InterruptedException {
                    for (int t0 = t0_from; t0 < t0_to; ++t0) {
                        UNSAFE.putBoolean(null, G_visited_addr + (t0 * UnsafeUtils.SIZE_OF_Boolean), false);
                        UNSAFE.putBoolean(null, G_in_path_addr + (t0 * UnsafeUtils.SIZE_OF_Boolean), false);
                        UNSAFE.putInt(null, G_deg_addr + (t0 * UnsafeUtils.SIZE_OF_Int), (int) G.outDegree(t0));
                    }
                    Find_cycle.this.checkCancellation();
                }
            });
            // Each vertex not yet marked visited starts a new search until a cycle is found. After
            // that, the remaining iterations only check cancellation.
            for (int s = 0; s < G.numNodes(); ++s) {
                if (!UNSAFE.getBoolean(null, G_visited_addr + (s * UnsafeUtils.SIZE_OF_Boolean)) && !state.found_cycle) {
                    find_cycleDfs.prepare(s);
                    find_cycleDfs.doDfs();
                }
                checkCancellation();
            }
            if (state.found_cycle) {
                int first_in_cycle = -1;
                long e = -1;
                // Both sequences are filled from the front while walking source links backwards.
                // For a cycle a->b->c->a closed when c saw a on the path, the pivot is a and
                // source[a] is c. The nodes become [a], [c,a], [b,c,a], and after the loop
                // [a,b,c,a]. The edges become [c->a], [b->c,c->a], and then [a->b,b->c,c->a]. The
                // first vertex thus appears at both ends.
                first_in_cycle = state.pivot_node;
                int next_in_cycle = first_in_cycle;
                cycle_nodes.pushFront(state.pivot_node);
                state.pivot_node = UNSAFE.getInt(null, G_source_addr + (state.pivot_node * UnsafeUtils.SIZE_OF_Int));
                // For a self-loop at v, source[v] is v, so this loop is skipped and only the
                // closing step below runs, giving nodes [v,v] and one edge.
                while (state.pivot_node != first_in_cycle) {
                    long v4_idx = -1;
                    // If several out-edges lead to the next cycle vertex, the last one in adjacency
                    // order is kept.
                    for (v4_idx = G.begin(state.pivot_node); v4_idx < G.begin(state.pivot_node + 1); ++v4_idx) {
                        int v4 = -1;
                        v4 = G.nodeIdx(v4_idx);
                        if (v4 == next_in_cycle) {
                            // e holds the adjacency index of the edge, and that index is what gets
                            // pushed into cycle_edges.
                            e = v4_idx;
                        }
                    }
                    cycle_nodes.pushFront(state.pivot_node);
                    next_in_cycle = state.pivot_node;
                    cycle_edges.pushFront(e);
                    state.pivot_node = UNSAFE.getInt(null, G_source_addr + (state.pivot_node * UnsafeUtils.SIZE_OF_Int));
                    checkCancellation();
                }
                // After the loop, pivot_node is again the first vertex, so this step adds the edge
                // from it to the second vertex and repeats the first vertex at the front.
                long v5_idx = -1;
                for (v5_idx = G.begin(state.pivot_node); v5_idx < G.begin(state.pivot_node + 1); ++v5_idx) {
                    int v5 = -1;
                    v5 = G.nodeIdx(v5_idx);
                    if (v5 == next_in_cycle) {
                        e = v5_idx;
                    }
                }
                cycle_nodes.pushFront(state.pivot_node);
                cycle_edges.pushFront(e);
            }
            find_cycleDfs.close();
            // When no search met a vertex still on the path, this returns false and both sequences
            // are left unchanged.
            return state.found_cycle;
        } finally {
            cleanup();
        }
    }

    /**
     * Returns `true` if the argument at the given index is an output argument for the procedure with the given name.
     *
     * @throws NullPointerException     if `procedureName` is `null`
     * @throws IllegalArgumentException if there is no procedure with given name, or there is no argument with given index
     */
    @Override
    public boolean isOutArg(String procedureName, int argIndex) {
        // Indices 1 and 2, the vertex and edge sequences, are outputs. Index 0, the graph, is an
        // input.
        if (procedureName == null) throw new NullPointerException("procedureName must not be null");
        switch (procedureName) {
        case "find_cycle":
            switch (argIndex) {
            case 0:
                return false;
            case 1:
                return true;
            case 2:
                return true;
            default:
                throw new IllegalArgumentException(
                                "invalid argument index " + argIndex + " for procedure " + procedureName);
            }
        default:
            throw new IllegalArgumentException("unknown procedure name: " + procedureName);
        }
    }
}
