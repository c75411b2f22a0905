/*
 * Computes a minimum spanning tree with Prim's method over the out-edges of G and returns its
 * total weight, marking each chosen edge in the in_mst edge property. Starting from a random root,
 * the map Q holds candidate edges: the key is the edge's position in the adjacency arrays and the
 * value is its weight. The processed flags record which nodes are already in the tree. Each round
 * takes the edge from Q.getMinKey(), adds it if exactly one endpoint is processed, and then pushes
 * the new node's out-edges into Q. isOutArg tells the runtime that only the in_mst property is
 * written.
 */
package oracle.pgx.algorithms.legacy;

import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.map.SimpleLongDoubleMap;
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeBooleanArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDoubleArray;

/**
 * Minimum Spanning Tree computation
 * This implements Prim's Algorithm for MST with priority queue.
 */
public final class Prim extends App {
    public Prim() {
        this(null);
    }

    public Prim(TaskContext task) {
        super(task);
    }

/**
 * Reads edge weights from the property named G_weight_ext and writes true or false into the
 * property named G_in_mst_ext for every edge. Returns the summed weight of the chosen edges, or
 * 0.0 for a graph with no nodes.
 */
@Procedure
public double mst (final GmGraphWithProperties _G_WithProperties,
        final String G_weight_ext /*Property_Id*/,
        final String G_in_mst_ext /*Property_Id*/)
        throws InterruptedException {
    try {
            final GmGraph G = _G_WithProperties.getGraph();
            final GmGraph.EdgeIdGetter edgeIdGetter_prop_1 = G.getEdgeIdGetter();
            final DoubleProperty G_weight = (DoubleProperty) _G_WithProperties.getEdgePropertyByName(G_weight_ext);
            // The base address of the off-heap array; element i is read at base + i * element
            // size, as in every UNSAFE access below.
            final long G_weight_addr = ((UnsafeDoubleArray) G_weight.array).getAddressOf(0L);
            final BooleanProperty G_in_mst = (BooleanProperty) _G_WithProperties.getEdgePropertyByName(G_in_mst_ext);
            final long G_in_mst_addr = ((UnsafeBooleanArray) G_in_mst.array).getAddressOf(0L);
            // Keys are positions in the adjacency arrays, not edge ids; the id is looked up
            // through edgeIdGetter only when a property is read or written.
            final SimpleLongDoubleMap Q = new SimpleLongDoubleMap (-1, 0);
            
            int root = -1;
            int num_nodes = 0;
            double total_weight = 0.0;
            // Marks nodes already in the tree; it is registered with addResource so the App owns
            // its storage.
            final BooleanProperty G_processed = new BooleanProperty(getArrayFactory().allocateBooleanArray(G.numNodes()));
            addResource(G_processed);
            final long G_processed_addr = ((UnsafeBooleanArray) G_processed.array).getAddressOf(0L);
            
            
            {
                // With no nodes there is no root to pick, so the result is 0.0.
                if (G.numNodes() == 0) return 0.0;
                
                // Every in_mst flag is cleared first, so an edge is true afterwards only if this
                // run chose it.
                Parallel.foreach(new ThreadPool.ForEachLong(G.numEdges()) { @Override public void doSegment(long t1_from, long t1_to) throws InterruptedException {
                    for(long t1 = t1_from; t1 < t1_to; t1++) {
                        UNSAFE.putBoolean(null, G_in_mst_addr + t1 * UnsafeUtils.SIZE_OF_Boolean, false);    
                    }    checkCancellation();

                }});
                
                Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) { @Override public void doSegment(int t0_from, int t0_to) throws InterruptedException {
                    for(int t0 = t0_from; t0 < t0_to; t0++) {
                        UNSAFE.putBoolean(null, G_processed_addr + t0 * UnsafeUtils.SIZE_OF_Boolean, false);    
                    }    checkCancellation();

                }});
                
                // The root counts as the first tree node even before any edge is chosen.
                total_weight = 0;
                num_nodes = 1;
                
                root = ((int) G.randomNode());
                // begin(root)..begin(root + 1) is the root's out-edge range; a self-loop is
                // skipped because it can never reach a new node.
                for (long n_idx = G.begin(root); n_idx < G.begin(root + 1); n_idx ++) {
                    final int n = G.nodeIdx(n_idx);
                    if (n != root) {
                        long e = -1L;
                        e = n_idx;
                        Q.put(e, UNSAFE.getDouble(null, G_weight_addr + edgeIdGetter_prop_1.getEdgeId(e) * UnsafeUtils.SIZE_OF_Double));
                    }
                    
                }
                UNSAFE.putBoolean(null, G_processed_addr + root * UnsafeUtils.SIZE_OF_Boolean, true);
                // Q can empty before every node is reached when some nodes cannot be reached from
                // the root along out-edges; the result then covers only the reached part, and it
                // can differ with the random root.
                while (((num_nodes < G.numNodes()) && (Q.size() > 0))) {
                    long new_edge = -1L;
                    int u = -1;
                    int v = -1;
                    
                    // Example: the root r has edges r->a of weight 2 and r->b of weight 5. If
                    // e(r->a) comes out, a is marked, total_weight becomes 2, num_nodes becomes 2,
                    // and a's out-edges join e(r->b) in Q.
                    new_edge = (Q.getMinKey());
                    u = G.nodeIdxSrc(new_edge);
                    v = G.nodeIdx(new_edge);
                    
                    // Q only ever receives out-edges of processed nodes, so the source u is
                    // already in the tree. If v is processed too, the swap leaves both ends
                    // processed and the test below drops the edge.
                    if (UNSAFE.getBoolean(null, G_processed_addr + v * UnsafeUtils.SIZE_OF_Boolean)) {
                        //If v is already processed, swap the endpoints so that
                        //v is the one that may still be outside the tree.
                        int tmp = -1;
                        tmp = v;
                        v = u;
                        u = tmp;
                    }
                    
                    // Removing the edge before the test means a rejected edge is discarded and not
                    // taken again.
                    Q.remove(new_edge);
                    
                    // The flags differ only when one endpoint is inside the tree and the other is
                    // outside, which is Prim's cut condition.
                    if (UNSAFE.getBoolean(null, G_processed_addr + v * UnsafeUtils.SIZE_OF_Boolean) != UNSAFE.getBoolean(null, G_processed_addr + u * UnsafeUtils.SIZE_OF_Boolean)) {
                        {
                            UNSAFE.putBoolean(null, G_in_mst_addr + edgeIdGetter_prop_1.getEdgeId(new_edge) * UnsafeUtils.SIZE_OF_Boolean, true);
                        }
                        
                        {
                            UNSAFE.putBoolean(null, G_processed_addr + v * UnsafeUtils.SIZE_OF_Boolean, true);
                        }
                        
                        // Edges to nodes already in the tree can no longer add a node, so they are
                        // removed. Edges to other nodes become candidates.
                        for (long n2_idx =G.begin(v); n2_idx < G.begin(v + 1); n2_idx ++) {
                            final int n2 = G.nodeIdx(n2_idx);
                            long e3 = -1L;
                            e3 = n2_idx;
                            
                            if (UNSAFE.getBoolean(null, G_processed_addr + n2 * UnsafeUtils.SIZE_OF_Boolean)) {
                                Q.remove(e3);
                            } else {
                                Q.put(e3, UNSAFE.getDouble(null, G_weight_addr + edgeIdGetter_prop_1.getEdgeId(e3) * UnsafeUtils.SIZE_OF_Double));
                            }
                        }
                        total_weight += UNSAFE.getDouble(null, G_weight_addr + edgeIdGetter_prop_1.getEdgeId(new_edge) * UnsafeUtils.SIZE_OF_Double);
                        
                        num_nodes ++;
                    }
                    // Polled once per round so a long run can be cancelled between edge
                    // selections.
                    checkCancellation();
                    
                }
            }
            
        return total_weight;
        
    } finally {
        // Runs on every exit, including the early return for an empty graph and any
        // InterruptedException.
        this.cleanup();
    }
}


/**
 * Reports to the runtime which arguments are outputs. Index 2, the in_mst property, is the only
 * one for mst, and any other procedure name or index throws.
 */
public boolean isOutArg(String procedureName, int argIndex) {
    if (procedureName == null) {
        throw new NullPointerException("procedureName must not be null");
    }
    switch (procedureName) {
        case "mst":
            switch(argIndex) {
                case 0:
                    return false;
                case 1:
                    return false;
                case 2:
                    return true;
                default:
                    throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
            }
        default:
            throw new IllegalArgumentException("unknown procedure name: " + procedureName);
    }
}

}
