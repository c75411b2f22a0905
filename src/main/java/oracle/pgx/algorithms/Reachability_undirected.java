/*
 * Answers whether one vertex can reach another within maxHops hops, where an edge in either
 * direction counts as a hop, and returns the hop count found or -1. The public entry method picks
 * one of three procedures by graph kind: an UndirectedGmGraph, a multi-table graph, or a
 * single-table graph. Each procedure rejects a graph that is not semi-sorted and starts from the
 * endpoint with the lower degree. It settles 0, 1 and 2 hops by scanning adjacency lists and
 * testing for an edge to the other endpoint, then tries 3 hops the same way under a cap on
 * neighbor visits. A level-bounded BFS, built on the procedure's own UndirectedBfs subclass whose
 * found counter carries the answer back, runs only when that cap was reached or maxHops is not 3.
 */
package oracle.pgx.algorithms;

import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.Node;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.UndirectedGmGraph;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.annotation.ProxyProcedure;
import oracle.pgx.runtime.bfs.UndirectedBfs;
import oracle.pgx.runtime.scalar.GmAtomicInteger;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * Finds out whether a node can reach another node on an undirected graph
 *
 */
public final class Reachability_undirected extends App {

    /**
     * Builds the app with no task context; the null origin is passed on through the other
     * constructor.
     */
    public Reachability_undirected() {
        this(null);
    }

    /**
     * Hands the task context to App, which the BFS helpers later read back through getOrigin()
     * when a procedure creates them.
     */
    public Reachability_undirected(TaskContext origin) {
        super(origin);
    }

    /**
     * Entry point that dispatches by graph representation and returns the chosen procedure's
     * result unchanged: 0 when both vertices are the same, a positive hop count when a path within
     * maxHops exists, and -1 otherwise.
     */
    @ProxyProcedure
    @SuppressWarnings("unused")
    public int reachability_undirected(GmGraphWithProperties graphWithProperties, @Node int source, @Node GmVertexTableWithProperties sourceVertexTableProperties, @Node int dest, @Node GmVertexTableWithProperties destVertexTableProperties, int maxHops) throws InterruptedException {
        // The UndirectedGmGraph test comes first, so an undirected graph goes to the undirected
        // procedure even if it would also report multiple tables.
        if (graphWithProperties.getGraph() instanceof UndirectedGmGraph) { 
            return reachability_undirectedUndirected0(graphWithProperties, source, sourceVertexTableProperties, dest, destVertexTableProperties, maxHops);
        } else if(graphWithProperties.getGraph().isMultitable()){ //heterogeneous
            // Multi-table graphs need the table-aware variant, because a vertex there is
            // identified by its table together with its index.
            return reachability_undirectedHeterogeneous0(graphWithProperties, source, sourceVertexTableProperties, dest, destVertexTableProperties, maxHops);
        }
        // Any remaining graph has a single main vertex table and a single main edge table, which
        // the directed variant relies on.
        return reachability_undirectedDirected0(graphWithProperties, source, sourceVertexTableProperties, dest, destVertexTableProperties, maxHops);
    }

    /**
     * Traversal used by the directed procedure as a fallback once the neighbor scans cannot settle
     * the answer. The caller fills the plain fields before prepare, and the BFS callbacks
     * communicate only through found.
     */
    private final class BfsDirected0 extends UndirectedBfs {

        // cached attributes from App
        private final RuntimeConfig runtimeConfig;
        /**
         * Both cached values are set once in the constructor and returned by the private getters
         * below.
         */
        private final TaskContext origin;

        /**
         * Result slot shared between the caller and the callbacks. The caller sets it to -1 before
         * the run, and visitFw replaces that with the level at which the target is reached; the
         * initial 0 is always overwritten before use.
         */
        GmAtomicInteger found = new GmAtomicInteger(0);
    
        /**
         * Target vertex index that visitFw compares each visited vertex against.
         */
        int dst2;
        GmVertexTableWithProperties dst2VertexTable;
        /**
         * Level bound: checkNavigator stops navigation once getCurrentLevel() reaches this value.
         */
        int maxHops;
        /**
         * Start vertex, copied in by the caller; the traversal itself starts from the vertex given
         * to prepare.
         */
        int src;
        GmVertexTableWithProperties srcVertexTable;

        /**
         * The three false flags and the factory are passed straight to UndirectedBfs;
         * runtimeConfig and origin are also kept locally for the getters.
         */
        private BfsDirected0(GmGraph g,  DataStructureFactory structureFactory, RuntimeConfig runtimeConfig, TaskContext origin) {
            super(g, false, false, false, structureFactory, runtimeConfig);
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
    return runtimeConfig;
}

private TaskContext getOrigin() {
    return origin;
}
/**
 * On the first visit of the target, stops the traversal and records the current level as the hop
 * count. The found == -1 test keeps a later visit in the same level from overwriting the first
 * result.
 */
public void visitFw(int n) throws InterruptedException {
            if (found.get() == -1 && n == dst2) {
                stopTraversal();
                found.set(getCurrentLevel());
            }
        }

        /**
         * Reverse-phase visits are not needed, because the answer is fully decided during the
         * forward pass.
         */
        public void visitRv(int n) throws InterruptedException {
            
        }

        /**
         * Allows moving on from a vertex only while the target is still unfound and the level is
         * below maxHops. For example, with maxHops 4 navigation is allowed only at levels 0 to 3,
         * so no vertex beyond level 4 is reached.
         */
        public boolean checkNavigator(int n, long nIdx2) throws InterruptedException {
            return found.get() == -1 && getCurrentLevel() < maxHops;
        }
    }

    /**
     * Single-table procedure that settles small hop counts by scanning adjacency lists and falls
     * back to BFS only when needed. Edges are tested in both directions throughout, so the answer
     * is the same if source and dest are exchanged, which is what makes the swap by degree below
     * harmless.
     */
    @Procedure
    @SuppressWarnings("unused")
    public int reachability_undirectedDirected0(GmGraphWithProperties graphWithProperties, @Node int source, @Node GmVertexTableWithProperties sourceVertexTableProperties, @Node int dest, @Node GmVertexTableWithProperties destVertexTableProperties, int maxHops) throws InterruptedException {

        // The graph answers hasEdgeTo and the semi-sorted check, while the main tables below
        // supply the degree and adjacency arrays.
        GmGraph graph = graphWithProperties.getGraph();
        
        
    
        
            // With one vertex table every vertex lives here, so every table variable set later in
            // this method ends up holding this same table.
            GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
            GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
            
        
    
        

        // The check runs before the try block, so this exception leaves without reaching the
        // cleanup call in finally.
        boolean _cond83 = !graph.isSemiSorted();
if (_cond83) {
            throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
        }

        

        try {
        

            GmVertexTableWithProperties sourceVertexTable = sourceVertexTableProperties;
            
            GmVertexTableWithProperties destVertexTable = destVertexTableProperties;
            

            // Zero is only a placeholder; the real cap is assigned after the endpoints are
            // ordered.
            int threshold = 0; 

        

            int src = -1; 
            
            GmVertexTableWithProperties srcVertexTable = null; 
            
            int dst = -1; 
            
            GmVertexTableWithProperties dstVertexTable = null; 
            
            // dst and src start as the given dest and source and may be exchanged just below.
            dst = dest;
            
            dstVertexTable = vertexTable;
            
            src = source;
            
            srcVertexTable = vertexTable;
            
            // explore from the endpoint with the lower degree
            boolean _cond84 = ((int) vertexTable.inDegree(src)) + ((int) vertexTable.outDegree(src)) > ((int) vertexTable.inDegree(dst)) + ((int) vertexTable.outDegree(dst));
// Swaps when the source has the larger in-degree plus out-degree. For example, if source has 5
// edges and dest has 2, the scans below walk the 2 edges of dest instead, and equal degrees keep
// the original order.
if (_cond84) {
                

                int temp = -1; 
                
                GmVertexTableWithProperties tempVertexTable = null; 
                
                temp = src;
                
                tempVertexTable = vertexTable;
                
                src = dst;
                
                srcVertexTable = vertexTable;
                
                dst = temp;
                
                dstVertexTable = vertexTable;
                
            }
        

            // Caps the number of neighbor visits counted in the scans; once count reaches this
            // value, the 3-hop scan stops doing work and the BFS fallback is required.
            threshold = 10000000;
            

            // Tested before maxHops, so a vertex asked about itself returns 0 even when maxHops is
            // 0.
            boolean _cond85 = src == dst;
if (_cond85) {
                return 0;
            

            }

        

            // With no hops allowed, two distinct vertices can never be reached from one another.
            boolean _cond86 = maxHops == 0;
if (_cond86) {
                return -1;
            

            }

        

            // An edge in either direction between the endpoints is a 1-hop path; hasEdgeTo is
            // asked both ways because the stored graph is directed.
            boolean _cond87 = (graph.hasEdgeTo(src, dst)) || (graph.hasEdgeTo(dst, src));
if (_cond87) {
                return 1;
            

            }

        

            // A limit of 1 with no direct edge means no path is allowed.
            boolean _cond88 = maxHops == 1;
if (_cond88) {
                return -1;
            

            }

        

            // Counts neighbor visits over every scan that follows, starting with src's own
            // neighbors; the 1-hop scans are not capped, so a src with at least 10,000,000
            // neighbor entries skips the 3-hop stage entirely.
            int count = 0; 
            
            int last1 = -1; 
            
            GmVertexTableWithProperties last1VertexTable = null; 
            
            // Starting last1 at src lets the first neighbor through the repeat check, since src is
            // excluded anyway.
            last1 = src;
            
            last1VertexTable = vertexTable;
            
            count = 0;
            
            {
                // The out-edges of src occupy the slots from begin(src) up to begin(src + 1). For
                // example, begin values 10 and 13 give edges 10, 11 and 12.
                long bound1 = edgeTable.begin(src + 1);
                
                for (long edge1 = edgeTable.begin(src); edge1 < bound1; edge1 += 1) {
                    
                    GmEdgeTableWithProperties nbrEdgeTable1 = edgeTable;
                    

            

                    // The destination of each out-edge is a candidate middle vertex of a 2-hop
                    // path.
                    int node1 = edgeTable.nodeIdx(edge1);
                    GmVertexTableWithProperties vertexTable1 = nbrEdgeTable1.getDestinationTable();
                    // Skips a neighbor equal to the one counted just before, so repeated edges to
                    // the same vertex that sit next to each other are counted and tested once, and
                    // skips self-loops back to src.
                    boolean _cond89 = (node1 != last1) && (node1 != src);
if (_cond89) {
                        count++;
                        
                        last1 = node1;
                        
                        last1VertexTable = vertexTable;
                        
                        // A middle vertex adjacent to dst in either direction completes a path
                        // src, node1, dst of length 2.
                        boolean _cond90 = (graph.hasEdgeTo(node1, dst)) || (graph.hasEdgeTo(dst, node1));
if (_cond90) {
                            return 2;
                        

                        }

                    }

                }

                
            }

            
            // Resets the repeat marker for the incoming list, so a vertex that is both an out- and
            // an in-neighbor of src is counted once in each list.
            last1 = src;
            
            last1VertexTable = vertexTable;
            
            {
                // The incoming edges of src occupy the reverse slots from rBegin(src) up to
                // rBegin(src + 1), the mirror of the forward scan above.
                long bound2 = edgeTable.rBegin(src + 1);
                
                for (long revEdge2 = edgeTable.rBegin(src); revEdge2 < bound2; revEdge2 += 1) {
                    
                    GmEdgeTableWithProperties nbrEdgeTable2 = edgeTable;
                    

            

                    long edge2 = edgeTable.eRev2Idx(revEdge2);
                    
                    // node2 is the vertex at the far end of the incoming edge, so it is checked as
                    // a middle vertex in the same way as node1.
                    int node2 = edgeTable.rNodeIdx(revEdge2);
                    GmVertexTableWithProperties vertexTable2 = nbrEdgeTable2.getSourceTable();
                    // Same repeat and self-loop filter as for the outgoing list, using the freshly
                    // reset marker.
                    boolean _cond91 = (node2 != last1) && (node2 != src);
if (_cond91) {
                        count++;
                        
                        last1 = node2;
                        
                        last1VertexTable = vertexTable;
                        
                        boolean _cond92 = (graph.hasEdgeTo(node2, dst)) || (graph.hasEdgeTo(dst, node2));
if (_cond92) {
                            return 2;
                        

                        }

                    }

                }

            }

            // Every 1-hop neighbor has now been tested against dst, so with a limit of 2 no path
            // exists.
            boolean _cond93 = maxHops == 2;
if (_cond93) {
                return -1;
            

            }

            // Starts the exhaustive 3-hop search through src's outgoing neighbors, done only if
            // the 2-hop scans left room under the cap.
            boolean _cond94 = count < threshold;
if (_cond94) {
                

                
                int last2 = -1; 
                
                GmVertexTableWithProperties last2VertexTable = null; 
                
                // last2 tracks repeats among src's out-neighbors separately from the markers of
                // the inner scans.
                last2 = src;
                
                last2VertexTable = vertexTable;
                
                {
                    long bound3 = edgeTable.begin(src + 1);
                    
                    for (long edge3 = edgeTable.begin(src); edge3 < bound3; edge3 += 1) {
                        
                        GmEdgeTableWithProperties nbrEdgeTable3 = edgeTable;
                        

                        

                        
                        

                        

                        

                        int node3 = edgeTable.nodeIdx(edge3);
                        GmVertexTableWithProperties vertexTable3 = nbrEdgeTable3.getDestinationTable();
                        
                        

                        
                        

                        // Once count reaches the cap, this test fails for every remaining edge, so
                        // the loop keeps running but does no further work.
                        boolean _cond95 = (count < threshold) && ((node3 != last2) && (node3 != src));
if (_cond95) {
                            count++;
                            
                            last2 = node3;
                            
                            last2VertexTable = vertexTable;
                            // Expands node3 only if its own visit did not just reach the cap.
                            boolean _cond96 = count < threshold;
if (_cond96) {
                                

                                
                                int last4 = -1; 
                                
                                GmVertexTableWithProperties last4VertexTable = null; 
                                
                                // The inner marker starts at node3 so that the first second-step
                                // neighbor passes the repeat test.
                                last4 = node3;
                                
                                last4VertexTable = vertexTable;
                                
                                {
                                    // Walks the outgoing edges of the middle vertex node3, using
                                    // the same begin bounds as the src scans.
                                    long bound5 = edgeTable.begin(node3 + 1);
                                    
                                    for (long edge5 = edgeTable.begin(node3); edge5 < bound5; edge5 += 1) {
                                        
                                        GmEdgeTableWithProperties nbrEdgeTable5 = edgeTable;
                                        

                                        

                                        
                                        

                                        

                                        

                                        int node5 = edgeTable.nodeIdx(edge5);
                                        GmVertexTableWithProperties vertexTable5 = nbrEdgeTable5.getDestinationTable();
                                        
                                        

                                        
                                        

                                        // Besides the cap and repeat tests, drops node5 when it
                                        // equals node3 or src, since those cannot form a new 3-hop
                                        // path.
                                        boolean _cond97 = (((count < threshold) && (node5 != last4)) && (node5 != node3)) && (node5 != src);
if (_cond97) {
                                            count++;
                                            
                                            last4 = node5;
                                            
                                            last4VertexTable = vertexTable;
                                            
                                            
                                            // An edge between node5 and dst in either direction
                                            // gives the path src, node3, node5, dst of length 3.
                                            boolean _cond98 = (graph.hasEdgeTo(node5, dst)) || (graph.hasEdgeTo(dst, node5));
if (_cond98) {
                                                return 3;
                                            

                                            }

                                        }

                                        
                                    }

                                    
                                }

                                
                                // Incoming edges of node3 are tried next, if the outgoing scan did
                                // not exhaust the cap.
                                boolean _cond99 = count < threshold;
if (_cond99) {
                                    

                                    
                                    int last5 = -1; 
                                    
                                    GmVertexTableWithProperties last5VertexTable = null; 
                                    
                                    // Fresh repeat marker for node3's incoming list, independent
                                    // of last4.
                                    last5 = node3;
                                    
                                    last5VertexTable = vertexTable;
                                    
                                    {
                                        // The reverse bounds of node3 give the incoming edges used
                                        // as the second step.
                                        long bound6 = edgeTable.rBegin(node3 + 1);
                                        
                                        for (long revEdge6 = edgeTable.rBegin(node3); revEdge6 < bound6; revEdge6 += 1) {
                                            
                                            GmEdgeTableWithProperties nbrEdgeTable6 = edgeTable;
                                            

                                            

                                            
                                            

                                            

                                            

                                            long edge6 = edgeTable.eRev2Idx(revEdge6);
                                            
                                            int node6 = edgeTable.rNodeIdx(revEdge6);
                                            GmVertexTableWithProperties vertexTable6 = nbrEdgeTable6.getSourceTable();
                                            
                                            

                                            
                                            

                                            // Same filter as the outgoing second step, applied to
                                            // the source end of node3's incoming edges.
                                            boolean _cond100 = (((count < threshold) && (node6 != last5)) && (node6 != node3)) && (node6 != src);
if (_cond100) {
                                                count++;
                                                
                                                last5 = node6;
                                                
                                                last5VertexTable = vertexTable;
                                                
                                                
                                                // A hit here is also a path of length 3 through
                                                // node3 and node6.
                                                boolean _cond101 = (graph.hasEdgeTo(node6, dst)) || (graph.hasEdgeTo(dst, node6));
if (_cond101) {
                                                    return 3;
                                                

                                                }

                                            }

                                            
                                        }

                                        
                                    }

                                    
                                }

                                
                            }

                            
                        }

                        
                    }

                    
                }

                
            }

            // Repeats the 3-hop search with src's incoming neighbors as the first step; count
            // carries over, so the cap applies to both halves together.
            boolean _cond102 = count < threshold;
if (_cond102) {
                

                
                int last3 = -1; 
                
                GmVertexTableWithProperties last3VertexTable = null; 
                
                // last3 plays for the incoming first step the role last2 played for the outgoing
                // one.
                last3 = src;
                
                last3VertexTable = vertexTable;
                
                {
                    // Incoming edges of src supply node4, the first vertex of these paths.
                    long bound4 = edgeTable.rBegin(src + 1);
                    
                    for (long revEdge4 = edgeTable.rBegin(src); revEdge4 < bound4; revEdge4 += 1) {
                        
                        GmEdgeTableWithProperties nbrEdgeTable4 = edgeTable;
                        

                        

                        
                        

                        

                        

                        long edge4 = edgeTable.eRev2Idx(revEdge4);
                        
                        int node4 = edgeTable.rNodeIdx(revEdge4);
                        GmVertexTableWithProperties vertexTable4 = nbrEdgeTable4.getSourceTable();
                        
                        

                        
                        

                        // Same cap, repeat and self-loop test as for node3.
                        boolean _cond103 = (count < threshold) && ((node4 != last3) && (node4 != src));
if (_cond103) {
                            count++;
                            
                            last3 = node4;
                            
                            last3VertexTable = vertexTable;
                            // node4 is expanded only while count is still under the cap.
                            boolean _cond104 = count < threshold;
if (_cond104) {
                                

                                
                                int last6 = -1; 
                                
                                GmVertexTableWithProperties last6VertexTable = null; 
                                
                                last6 = node4;
                                
                                last6VertexTable = vertexTable;
                                
                                {
                                    // Second step over node4's outgoing edges.
                                    long bound7 = edgeTable.begin(node4 + 1);
                                    
                                    for (long edge7 = edgeTable.begin(node4); edge7 < bound7; edge7 += 1) {
                                        
                                        GmEdgeTableWithProperties nbrEdgeTable7 = edgeTable;
                                        

                                        

                                        
                                        

                                        

                                        
                                        

                                        int node7 = edgeTable.nodeIdx(edge7);
                                        GmVertexTableWithProperties vertexTable7 = nbrEdgeTable7.getDestinationTable();
                                        
                                        

                                        // Drops the cap-exceeding visits, repeats, and returns to
                                        // node4 or src.
                                        boolean _cond105 = (((count < threshold) && (node7 != last6)) && (node7 != node4)) && (node7 != src);
if (_cond105) {
                                            count++;
                                            
                                            last6 = node7;
                                            
                                            last6VertexTable = vertexTable;
                                            
                                            
                                            // An edge between node7 and dst in either direction
                                            // completes a path of length 3.
                                            boolean _cond106 = (graph.hasEdgeTo(node7, dst)) || (graph.hasEdgeTo(dst, node7));
if (_cond106) {
                                                return 3;
                                            

                                            }

                                        }

                                        
                                    }

                                    
                                }

                                
                                // Second step over node4's incoming edges, if the cap still allows
                                // it.
                                boolean _cond107 = count < threshold;
if (_cond107) {
                                    

                                    
                                    int last7 = -1; 
                                    
                                    GmVertexTableWithProperties last7VertexTable = null; 
                                    
                                    last7 = node4;
                                    
                                    last7VertexTable = vertexTable;
                                    
                                    {
                                        // Reverse bounds of node4 supply node8.
                                        long bound8 = edgeTable.rBegin(node4 + 1);
                                        
                                        for (long revEdge8 = edgeTable.rBegin(node4); revEdge8 < bound8; revEdge8 += 1) {
                                            
                                            GmEdgeTableWithProperties nbrEdgeTable8 = edgeTable;
                                            

                                            

                                            
                                            

                                            

                                            

                                            long edge8 = edgeTable.eRev2Idx(revEdge8);
                                            
                                            int node8 = edgeTable.rNodeIdx(revEdge8);
                                            GmVertexTableWithProperties vertexTable8 = nbrEdgeTable8.getSourceTable();
                                            
                                            

                                            
                                            

                                            // Same filter as for node7, applied to node4's
                                            // incoming neighbors.
                                            boolean _cond108 = (((count < threshold) && (node8 != last7)) && (node8 != node4)) && (node8 != src);
if (_cond108) {
                                                count++;
                                                
                                                last7 = node8;
                                                
                                                last7VertexTable = vertexTable;
                                                
                                                
                                                // node8 adjacent to dst is the last 3-hop case
                                                // tested before the BFS decision.
                                                boolean _cond109 = (graph.hasEdgeTo(node8, dst)) || (graph.hasEdgeTo(dst, node8));
if (_cond109) {
                                                    return 3;
                                                

                                                }

                                            }

                                            
                                        }

                                        
                                    }

                                    
                                }

                                
                            }

                            
                        }

                        
                    }

                    
                }

                
            }

        

            int found = 0; 
            
            // -1 is the not-found answer returned when the BFS is skipped or never reaches dst.
            found = -1;
            
            // The traversal is created even when it will not run, so close below always has an
            // object to release.
            BfsDirected0 bfsDirected = new BfsDirected0(graph, getDataStructureFactory(), getRuntimeConfig(), getOrigin());
            
            addResource(bfsDirected);
            

            // BFS is needed when the cap cut the 3-hop search short, or when maxHops is not 3. For
            // example, maxHops 3 with count 500 means every 3-hop path was checked and -1 is
            // final, while maxHops 5 always runs the BFS.
            boolean _cond110 = (count >= threshold) || (maxHops != 3);
if (_cond110) {
                

            

                // dst2 is the local copy of dst handed to the traversal as its target.
                int dst2 = -1; 
            
                GmVertexTableWithProperties dst2VertexTable = null; 
            
                dst2 = dst;
            
                dst2VertexTable = vertexTable;
            
                // All fields must be set before prepare, since the callbacks read maxHops and dst2
                // during the run.
                bfsDirected.src = src;

bfsDirected.srcVertexTable = srcVertexTable;

bfsDirected.maxHops = maxHops;

bfsDirected.dst2 = dst2;

bfsDirected.dst2VertexTable = dst2VertexTable;

// Resets the result slot to -1 so that visitFw recognizes the first visit of the target.
bfsDirected.found.set(found);

                // Seeds the traversal at src, the lower-degree endpoint after any swap.
                bfsDirected.prepare(src);
                
                // Runs the forward pass; visitFw stops it early on reaching dst2, and
                // checkNavigator bounds it by maxHops.
                bfsDirected.doBfsForward();
                
                // Reads back either the level recorded by visitFw or the -1 that was set before
                // the run.
                found = bfsDirected.found.get();
            

            }

        

            // Closed on every path that reaches here, whether or not the traversal ran.
            bfsDirected.close();
        
            return found;
        

        } finally {
            // Runs on every return inside the try block, including the early 0, 1, 2, 3 and -1
            // answers.
            cleanup();
        }
    }

    /**
     * Traversal for the undirected procedure; its fields and callbacks behave exactly like those
     * of BfsDirected0, and only the graph handed to the base class differs.
     */
    private final class BfsUndirected0 extends UndirectedBfs {

        // cached attributes from App
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;

        /**
         * Set to -1 by the caller before the run and replaced by visitFw with the level at which
         * the target is first reached.
         */
        GmAtomicInteger found = new GmAtomicInteger(0);
    
        /**
         * Target vertex index compared in visitFw; maxHops bounds navigation, and src with the
         * table fields is copied in by the caller.
         */
        int dst2;
        GmVertexTableWithProperties dst2VertexTable;
        int maxHops;
        int src;
        GmVertexTableWithProperties srcVertexTable;

        /**
         * Forwards the graph, flags, factory and config to UndirectedBfs and keeps config and
         * origin for the getters.
         */
        private BfsUndirected0(GmGraph g,  DataStructureFactory structureFactory, RuntimeConfig runtimeConfig, TaskContext origin) {
            super(g, false, false, false, structureFactory, runtimeConfig);
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
    return runtimeConfig;
}

private TaskContext getOrigin() {
    return origin;
}
/**
 * The first visit of dst2 stops the traversal and stores the current level; the -1 test ignores
 * any later visits.
 */
public void visitFw(int n) throws InterruptedException {
            if (found.get() == -1 && n == dst2) {
                stopTraversal();
                found.set(getCurrentLevel());
            }
        }

        /**
         * Left empty because the result is decided during the forward pass.
         */
        public void visitRv(int n) throws InterruptedException {
            
        }

        /**
         * Stops navigation once the target is found or the level reaches maxHops, for example at
         * level 2 when maxHops is 2.
         */
        public boolean checkNavigator(int n, long nIdx2) throws InterruptedException {
            return found.get() == -1 && getCurrentLevel() < maxHops;
        }
    }

    /**
     * Same staged search as reachability_undirectedDirected0, run on an UndirectedGmGraph: trivial
     * cases, 1- and 2-hop scans, a capped 3-hop scan, then a bounded BFS.
     */
    @Procedure
    @SuppressWarnings("unused")
    public int reachability_undirectedUndirected0(GmGraphWithProperties graphWithProperties, @Node int source, @Node GmVertexTableWithProperties sourceVertexTableProperties, @Node int dest, @Node GmVertexTableWithProperties destVertexTableProperties, int maxHops) throws InterruptedException {

        // The dispatcher sends a graph here only after its instanceof UndirectedGmGraph test, so
        // the cast holds for calls made through reachability_undirected.
        UndirectedGmGraph undirectedGraph = (UndirectedGmGraph) graphWithProperties.getGraph();
        
        
    
        
            // Degrees and adjacency bounds come from the main tables, while edge tests go to the
            // undirected graph.
            GmVertexTableWithProperties vertexTable = graphWithProperties.getMainVertexTable();
            GmEdgeTableWithProperties edgeTable = graphWithProperties.getMainEdgeTable();
            
        
    
        

        // As in the directed variant, a graph that is not semi-sorted is rejected before the try
        // block and its cleanup.
        boolean _cond111 = !undirectedGraph.isSemiSorted();
if (_cond111) {
            throw new IllegalArgumentException("graph " + undirectedGraph + " is not semi-sorted");
        }

        

        try {
        

            GmVertexTableWithProperties sourceVertexTable = sourceVertexTableProperties;
            
            GmVertexTableWithProperties destVertexTable = destVertexTableProperties;
            

            int threshold = 0; 

        

            int src = -1; 
            
            GmVertexTableWithProperties srcVertexTable = null; 
            
            int dst = -1; 
            
            GmVertexTableWithProperties dstVertexTable = null; 
            
            dst = dest;
            
            dstVertexTable = vertexTable;
            
            src = source;
            
            srcVertexTable = vertexTable;
            
            // explore from the endpoint with the lower degree
            boolean _cond112 = ((int) vertexTable.inDegree(src)) + ((int) vertexTable.outDegree(src)) > ((int) vertexTable.inDegree(dst)) + ((int) vertexTable.outDegree(dst));
// Starts from the endpoint whose in-degree plus out-degree is smaller; on a tie the given order is
// kept.
if (_cond112) {
                

                int temp = -1; 
                
                GmVertexTableWithProperties tempVertexTable = null; 
                
                temp = src;
                
                tempVertexTable = vertexTable;
                
                src = dst;
                
                srcVertexTable = vertexTable;
                
                dst = temp;
                
                dstVertexTable = vertexTable;
                
            }
        

            // Same cap of 10,000,000 neighbor visits that limits the 3-hop scan.
            threshold = 10000000;
            

            boolean _cond113 = src == dst;
// Identity is settled before the maxHops checks, so equal endpoints give 0 for any limit.
if (_cond113) {
                return 0;
            

            }

        

            boolean _cond114 = maxHops == 0;
// A limit of 0 rules out every path between two distinct vertices.
if (_cond114) {
                return -1;
            

            }

        

            // hasEdgeTo is asked in both directions, exactly as the directed variant does.
            boolean _cond115 = (undirectedGraph.hasEdgeTo(src, dst)) || (undirectedGraph.hasEdgeTo(dst, src));
if (_cond115) {
                return 1;
            

            }

        

            boolean _cond116 = maxHops == 1;
// A limit of 1 without a direct edge means no path.
if (_cond116) {
                return -1;
            

            }

        

            // count accumulates neighbor visits across all the following scans and decides both
            // the 3-hop stage and the BFS fallback.
            int count = 0; 
            
            int last1 = -1; 
            
            GmVertexTableWithProperties last1VertexTable = null; 
            
            last1 = src;
            
            last1VertexTable = vertexTable;
            
            count = 0;
            
            {
                // Outgoing edges of src, bounded by begin(src) and begin(src + 1).
                long bound1 = edgeTable.begin(src + 1);
                
                for (long edge1 = edgeTable.begin(src); edge1 < bound1; edge1 += 1) {
                    
                    GmEdgeTableWithProperties nbrEdgeTable1 = edgeTable;
                    

            

                    int node1 = edgeTable.nodeIdx(edge1);
                    GmVertexTableWithProperties vertexTable1 = nbrEdgeTable1.getDestinationTable();
                    // Repeats of the last counted neighbor and self-loops on src are skipped
                    // before counting and testing.
                    boolean _cond117 = (node1 != last1) && (node1 != src);
if (_cond117) {
                        count++;
                        
                        last1 = node1;
                        
                        last1VertexTable = vertexTable;
                        
                        // A neighbor adjacent to dst yields a 2-hop answer.
                        boolean _cond118 = (undirectedGraph.hasEdgeTo(node1, dst)) || (undirectedGraph.hasEdgeTo(dst, node1));
if (_cond118) {
                            return 2;
                        

                        }

                    }

                }

                
            }

            
            // The marker is reset so the reverse list is filtered on its own.
            last1 = src;
            
            last1VertexTable = vertexTable;
            
            {
                // Reverse edges of src are also scanned, so every neighbor the edge table records
                // on either side is tried.
                long bound2 = edgeTable.rBegin(src + 1);
                
                for (long revEdge2 = edgeTable.rBegin(src); revEdge2 < bound2; revEdge2 += 1) {
                    
                    GmEdgeTableWithProperties nbrEdgeTable2 = edgeTable;
                    

            

                    long edge2 = edgeTable.eRev2Idx(revEdge2);
                    
                    int node2 = edgeTable.rNodeIdx(revEdge2);
                    GmVertexTableWithProperties vertexTable2 = nbrEdgeTable2.getSourceTable();
                    // Same repeat and self-loop filter for the reverse list.
                    boolean _cond119 = (node2 != last1) && (node2 != src);
if (_cond119) {
                        count++;
                        
                        last1 = node2;
                        
                        last1VertexTable = vertexTable;
                        
                        boolean _cond120 = (undirectedGraph.hasEdgeTo(node2, dst)) || (undirectedGraph.hasEdgeTo(dst, node2));
if (_cond120) {
                            return 2;
                        

                        }

                    }

                }

            }

            // With every 1-hop neighbor tested against dst, a limit of 2 ends the search here.
            boolean _cond121 = maxHops == 2;
if (_cond121) {
                return -1;
            

            }

            // The 3-hop search runs only while count is below the cap, and each inner test
            // re-checks the cap.
            boolean _cond122 = count < threshold;
if (_cond122) {
                

                
                int last2 = -1; 
                
                GmVertexTableWithProperties last2VertexTable = null; 
                
                last2 = src;
                
                last2VertexTable = vertexTable;
                
                {
                    long bound3 = edgeTable.begin(src + 1);
                    
                    for (long edge3 = edgeTable.begin(src); edge3 < bound3; edge3 += 1) {
                        
                        GmEdgeTableWithProperties nbrEdgeTable3 = edgeTable;
                        

                        

                        
                        

                        

                        

                        int node3 = edgeTable.nodeIdx(edge3);
                        GmVertexTableWithProperties vertexTable3 = nbrEdgeTable3.getDestinationTable();
                        
                        

                        
                        

                        // The cap test sits inside each iteration, so the loop keeps running but
                        // does nothing once count reaches the cap.
                        boolean _cond123 = (count < threshold) && ((node3 != last2) && (node3 != src));
if (_cond123) {
                            count++;
                            
                            last2 = node3;
                            
                            last2VertexTable = vertexTable;
                            boolean _cond124 = count < threshold;
if (_cond124) {
                                

                                
                                int last4 = -1; 
                                
                                GmVertexTableWithProperties last4VertexTable = null; 
                                
                                // Starting at node3 lets the first neighbor of node3 pass the
                                // repeat test.
                                last4 = node3;
                                
                                last4VertexTable = vertexTable;
                                
                                {
                                    long bound5 = edgeTable.begin(node3 + 1);
                                    
                                    for (long edge5 = edgeTable.begin(node3); edge5 < bound5; edge5 += 1) {
                                        
                                        GmEdgeTableWithProperties nbrEdgeTable5 = edgeTable;
                                        

                                        

                                        
                                        

                                        

                                        

                                        int node5 = edgeTable.nodeIdx(edge5);
                                        GmVertexTableWithProperties vertexTable5 = nbrEdgeTable5.getDestinationTable();
                                        
                                        

                                        
                                        

                                        // Excludes cap overflow, repeats, and the vertices node3
                                        // and src already on the path.
                                        boolean _cond125 = (((count < threshold) && (node5 != last4)) && (node5 != node3)) && (node5 != src);
if (_cond125) {
                                            count++;
                                            
                                            last4 = node5;
                                            
                                            last4VertexTable = vertexTable;
                                            
                                            
                                            // An edge between node5 and dst makes a path of length
                                            // 3 through node3.
                                            boolean _cond126 = (undirectedGraph.hasEdgeTo(node5, dst)) || (undirectedGraph.hasEdgeTo(dst, node5));
if (_cond126) {
                                                return 3;
                                            

                                            }

                                        }

                                        
                                    }

                                    
                                }

                                
                                // Reverse neighbors of node3 are tried next while room under the
                                // cap remains.
                                boolean _cond127 = count < threshold;
if (_cond127) {
                                    

                                    
                                    int last5 = -1; 
                                    
                                    GmVertexTableWithProperties last5VertexTable = null; 
                                    
                                    last5 = node3;
                                    
                                    last5VertexTable = vertexTable;
                                    
                                    {
                                        long bound6 = edgeTable.rBegin(node3 + 1);
                                        
                                        for (long revEdge6 = edgeTable.rBegin(node3); revEdge6 < bound6; revEdge6 += 1) {
                                            
                                            GmEdgeTableWithProperties nbrEdgeTable6 = edgeTable;
                                            

                                            

                                            
                                            

                                            

                                            

                                            long edge6 = edgeTable.eRev2Idx(revEdge6);
                                            
                                            int node6 = edgeTable.rNodeIdx(revEdge6);
                                            GmVertexTableWithProperties vertexTable6 = nbrEdgeTable6.getSourceTable();
                                            
                                            

                                            
                                            

                                            // Same exclusions for node3's reverse neighbors.
                                            boolean _cond128 = (((count < threshold) && (node6 != last5)) && (node6 != node3)) && (node6 != src);
if (_cond128) {
                                                count++;
                                                
                                                last5 = node6;
                                                
                                                last5VertexTable = vertexTable;
                                                
                                                
                                                boolean _cond129 = (undirectedGraph.hasEdgeTo(node6, dst)) || (undirectedGraph.hasEdgeTo(dst, node6));
if (_cond129) {
                                                    return 3;
                                                

                                                }

                                            }

                                            
                                        }

                                        
                                    }

                                    
                                }

                                
                            }

                            
                        }

                        
                    }

                    
                }

                
            }

            // Second half of the 3-hop search, with src's reverse neighbors as the first step and
            // the shared count.
            boolean _cond130 = count < threshold;
if (_cond130) {
                

                
                int last3 = -1; 
                
                GmVertexTableWithProperties last3VertexTable = null; 
                
                last3 = src;
                
                last3VertexTable = vertexTable;
                
                {
                    long bound4 = edgeTable.rBegin(src + 1);
                    
                    for (long revEdge4 = edgeTable.rBegin(src); revEdge4 < bound4; revEdge4 += 1) {
                        
                        GmEdgeTableWithProperties nbrEdgeTable4 = edgeTable;
                        

                        

                        
                        

                        

                        

                        long edge4 = edgeTable.eRev2Idx(revEdge4);
                        
                        int node4 = edgeTable.rNodeIdx(revEdge4);
                        GmVertexTableWithProperties vertexTable4 = nbrEdgeTable4.getSourceTable();
                        
                        

                        
                        

                        // node4 counts only while under the cap and when it is neither a repeat
                        // nor src.
                        boolean _cond131 = (count < threshold) && ((node4 != last3) && (node4 != src));
if (_cond131) {
                            count++;
                            
                            last3 = node4;
                            
                            last3VertexTable = vertexTable;
                            boolean _cond132 = count < threshold;
if (_cond132) {
                                

                                
                                int last6 = -1; 
                                
                                GmVertexTableWithProperties last6VertexTable = null; 
                                
                                last6 = node4;
                                
                                last6VertexTable = vertexTable;
                                
                                {
                                    long bound7 = edgeTable.begin(node4 + 1);
                                    
                                    for (long edge7 = edgeTable.begin(node4); edge7 < bound7; edge7 += 1) {
                                        
                                        GmEdgeTableWithProperties nbrEdgeTable7 = edgeTable;
                                        

                                        

                                        
                                        

                                        

                                        
                                        

                                        int node7 = edgeTable.nodeIdx(edge7);
                                        GmVertexTableWithProperties vertexTable7 = nbrEdgeTable7.getDestinationTable();
                                        
                                        

                                        // Filters node4's forward neighbors like node5.
                                        boolean _cond133 = (((count < threshold) && (node7 != last6)) && (node7 != node4)) && (node7 != src);
if (_cond133) {
                                            count++;
                                            
                                            last6 = node7;
                                            
                                            last6VertexTable = vertexTable;
                                            
                                            
                                            boolean _cond134 = (undirectedGraph.hasEdgeTo(node7, dst)) || (undirectedGraph.hasEdgeTo(dst, node7));
if (_cond134) {
                                                return 3;
                                            

                                            }

                                        }

                                        
                                    }

                                    
                                }

                                
                                boolean _cond135 = count < threshold;
if (_cond135) {
                                    

                                    
                                    int last7 = -1; 
                                    
                                    GmVertexTableWithProperties last7VertexTable = null; 
                                    
                                    last7 = node4;
                                    
                                    last7VertexTable = vertexTable;
                                    
                                    {
                                        long bound8 = edgeTable.rBegin(node4 + 1);
                                        
                                        for (long revEdge8 = edgeTable.rBegin(node4); revEdge8 < bound8; revEdge8 += 1) {
                                            
                                            GmEdgeTableWithProperties nbrEdgeTable8 = edgeTable;
                                            

                                            

                                            
                                            

                                            

                                            

                                            long edge8 = edgeTable.eRev2Idx(revEdge8);
                                            
                                            int node8 = edgeTable.rNodeIdx(revEdge8);
                                            GmVertexTableWithProperties vertexTable8 = nbrEdgeTable8.getSourceTable();
                                            
                                            

                                            
                                            

                                            boolean _cond136 = (((count < threshold) && (node8 != last7)) && (node8 != node4)) && (node8 != src);
if (_cond136) {
                                                count++;
                                                
                                                last7 = node8;
                                                
                                                last7VertexTable = vertexTable;
                                                
                                                
                                                boolean _cond137 = (undirectedGraph.hasEdgeTo(node8, dst)) || (undirectedGraph.hasEdgeTo(dst, node8));
if (_cond137) {
                                                    return 3;
                                                

                                                }

                                            }

                                            
                                        }

                                        
                                    }

                                    
                                }

                                
                            }

                            
                        }

                        
                    }

                    
                }

                
            }

        

            int found = 0; 
            
            // -1 stands as the answer unless the BFS records a level.
            found = -1;
            
            // Created before the decision so the close call below always has a traversal to
            // release.
            BfsUndirected0 bfsUndirected = new BfsUndirected0(undirectedGraph, getDataStructureFactory(), getRuntimeConfig(), getOrigin());
            
            addResource(bfsUndirected);
            

            // The BFS runs when the capped scan was incomplete or when the limit differs from 3;
            // with maxHops 3 and count below the cap, -1 is already certain.
            boolean _cond138 = (count >= threshold) || (maxHops != 3);
if (_cond138) {
                

            

                int dst2 = -1; 
            
                GmVertexTableWithProperties dst2VertexTable = null; 
            
                dst2 = dst;
            
                dst2VertexTable = vertexTable;
            
                // Fields are assigned before prepare because the callbacks read them during
                // doBfsForward.
                bfsUndirected.src = src;

bfsUndirected.srcVertexTable = srcVertexTable;

bfsUndirected.maxHops = maxHops;

bfsUndirected.dst2 = dst2;

bfsUndirected.dst2VertexTable = dst2VertexTable;

// The -1 sentinel lets visitFw record only the first arrival at dst2.
bfsUndirected.found.set(found);

                // Traversal starts at src after the degree ordering; dst2 is the other endpoint.
                bfsUndirected.prepare(src);
                
                bfsUndirected.doBfsForward();
                
                // found holds the recorded level, or stays -1 if dst2 was not reached within
                // maxHops.
                found = bfsUndirected.found.get();
            

            }

        

            // Release happens on every path past the early returns, whether or not the BFS ran.
            bfsUndirected.close();
        
            return found;
        

        } finally {
            // Runs for every exit from the try block, early answers included.
            cleanup();
        }
    }

    /**
     * Traversal for multi-table graphs. Its callbacks also receive the vertex table, so the target
     * is matched by table and index through compare, which needs graphWithProperties assigned by
     * the caller.
     */
    private final class BfsHeterogeneous0 extends UndirectedBfs {

        // cached attributes from App
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;

        /**
         * -1 while searching; visitFw stores the level at which the target is reached.
         */
        GmAtomicInteger found = new GmAtomicInteger(0);
    
        /**
         * graph and graphWithProperties are assigned by the caller just before prepare; visitFw
         * uses graphWithProperties in its compare call.
         */
        GmGraph graph;
        int dst2;
        /**
         * The target's table, needed because an index alone does not identify a vertex across
         * tables.
         */
        GmVertexTableWithProperties dst2VertexTable;
        int maxHops;
        int src;
        GmVertexTableWithProperties srcVertexTable;
        GmGraphWithProperties graphWithProperties;

        /**
         * Passes the same three false flags, factory and config to UndirectedBfs as the
         * single-table helpers do.
         */
        private BfsHeterogeneous0(GmGraph g,  DataStructureFactory structureFactory, RuntimeConfig runtimeConfig, TaskContext origin) {
            super(g, false, false, false, structureFactory, runtimeConfig);
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
    return runtimeConfig;
}

private TaskContext getOrigin() {
    return origin;
}
/**
 * A visited vertex matches the target only when compare on both table and index returns 0, then
 * the traversal stops and the level is kept. For example, index 7 in one table does not match
 * index 7 in another.
 */
public void visitFw(GmVertexTableWithProperties nVertexTable, int n) throws InterruptedException {
            if (found.get() == -1 && Reachability_undirected.compare(graphWithProperties, nVertexTable, n, dst2VertexTable, dst2) == 0) {
                stopTraversal();
                found.set(getCurrentLevel());
            }
        }

        /**
         * Unused reverse callback; all decisions happen in the forward pass.
         */
        public void visitRv(GmVertexTableWithProperties nVertexTable, int n) throws InterruptedException {
            
        }

        /**
         * The edge table and edge index are not consulted; navigation is allowed while unfound and
         * the level is below maxHops.
         */
        public boolean checkNavigator(GmVertexTableWithProperties nVertexTable, int n, GmEdgeTableWithProperties nIdx2EdgeTable, long nIdx2) throws InterruptedException {
            return found.get() == -1 && getCurrentLevel() < maxHops;
        }
    }

    /**
     * Table-aware form of the staged search: identity uses compare, adjacency uses
     * Reachability.hasEdgeHeterogeneous, and neighbors are read from every edge table attached to
     * a vertex's table.
     */
    @Procedure
    @SuppressWarnings("unused")
    public int reachability_undirectedHeterogeneous0(GmGraphWithProperties graphWithProperties, @Node int source, @Node GmVertexTableWithProperties sourceVertexTable, @Node int dest, @Node GmVertexTableWithProperties destVertexTable, int maxHops) throws InterruptedException {

        // The graph is used for the semi-sorted check and handed to the BFS; table-level data
        // comes from the vertex and edge tables.
        GmGraph graph = graphWithProperties.getGraph();
        

        // A graph that is not semi-sorted is rejected before the try block, so cleanup does not
        // run for this exception.
        boolean _cond166 = !graph.isSemiSorted();
if (_cond166) {
            throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
        }

        

        try {
        

            

            int threshold = 0; 

        

            int src = -1; 
            
            GmVertexTableWithProperties srcVertexTable = null; 
            
            int dst = -1; 
            
            GmVertexTableWithProperties dstVertexTable = null; 
            
            // Unlike the single-table variants, each endpoint keeps the table passed in with it.
            dst = dest;
            
            dstVertexTable = destVertexTable;
            
            src = source;
            
            srcVertexTable = sourceVertexTable;
            
            // explore from the endpoint with the lower degree
            boolean _cond139 = ((int) srcVertexTable.inDegree(src)) + ((int) srcVertexTable.outDegree(src)) > ((int) dstVertexTable.inDegree(dst)) + ((int) dstVertexTable.outDegree(dst));
// Degrees are read from each endpoint's own table, and the swap moves the tables with the indices
// so each index stays paired with its table.
if (_cond139) {
                

                int temp = -1; 
                
                GmVertexTableWithProperties tempVertexTable = null; 
                
                temp = src;
                
                tempVertexTable = srcVertexTable;
                
                src = dst;
                
                srcVertexTable = dstVertexTable;
                
                dst = temp;
                
                dstVertexTable = tempVertexTable;
                
            }
        

            // Cap of 10,000,000 counted neighbor visits, as in the other variants.
            threshold = 10000000;
            

            // Equality needs both table and index to match, judged by compare returning 0.
            boolean _cond140 = compare(graphWithProperties, srcVertexTable, src, dstVertexTable, dst) == 0;
if (_cond140) {
                return 0;
            

            }

        

            // No hops allowed and distinct vertices means -1.
            boolean _cond141 = maxHops == 0;
if (_cond141) {
                return -1;
            

            }

        

            // Edges are tested in both directions with the table-aware check, since the endpoints
            // may sit in different tables.
            boolean _cond142 = Reachability.hasEdgeHeterogeneous(graphWithProperties, srcVertexTable, src, dstVertexTable, dst) || Reachability.hasEdgeHeterogeneous(graphWithProperties, dstVertexTable, dst, srcVertexTable, src);
if (_cond142) {
                return 1;
            

            }

        

            // A limit of 1 without a direct edge gives -1.
            boolean _cond143 = maxHops == 1;
if (_cond143) {
                return -1;
            

            }

        

            // Counts neighbor visits across all edge tables and all scans that follow.
            int count = 0; 
            
            int last1 = -1; 
            
            GmVertexTableWithProperties last1VertexTable = null; 
            
            // The marker holds a table together with an index; it starts at src so the first
            // neighbor passes.
            last1 = src;
            
            last1VertexTable = srcVertexTable;
            
            count = 0;
            
            {
                // Each edge table whose source table is src's table holds its own slice of src's
                // outgoing edges.
                for (GmEdgeTableWithProperties nbrEdgeTable1 : srcVertexTable.getEdgeTablesWhereSource()) {
                    LongArray begin1 = nbrEdgeTable1.getBegin();

                    

                    

                    GmVertexTableWithProperties vertexTableProperties1 = nbrEdgeTable1.getDestinationTable();
                    vertexTableProperties1.getVertexLabels();

                    GmVertexTableWithProperties vertexTable1 = nbrEdgeTable1.getDestinationTable();
                    
                    

                    // src is indexed inside its own table, so this table's begin array gives the
                    // slice bounds. For example, begin values 4 and 6 give edges 4 and 5.
                    long bound1 = begin1.get(src + 1);
                    
                    for (long edge1 = begin1.get(src); edge1 < bound1; edge1 += 1) {
                        
                        

            

                        // node1 is an index into this edge table's destination table, held in
                        // vertexTable1.
                        int node1 = nbrEdgeTable1.nodeIdx(edge1);
                        // A neighbor is skipped when compare finds it equal to the last counted
                        // neighbor or to src; because tables are compared too, equal indices in
                        // different tables both count.
                        boolean _cond144 = compare(graphWithProperties, vertexTable1, node1, last1VertexTable, last1) != 0 && compare(graphWithProperties, vertexTable1, node1, srcVertexTable, src) != 0;
if (_cond144) {
                            count++;
                            
                            last1 = node1;
                            
                            last1VertexTable = vertexTable1;
                            
                            // A neighbor adjacent to dst in either direction gives a 2-hop answer.
                            boolean _cond145 = Reachability.hasEdgeHeterogeneous(graphWithProperties, vertexTable1, node1, dstVertexTable, dst) || Reachability.hasEdgeHeterogeneous(graphWithProperties, dstVertexTable, dst, vertexTable1, node1);
if (_cond145) {
                                return 2;
                            

                            }

                        }

                    }

                    
                }

                
            }

            
            // Reset before the incoming tables, so an out-neighbor that is also an in-neighbor is
            // counted again.
            last1 = src;
            
            last1VertexTable = srcVertexTable;
            
            {
                // Edge tables whose destination table is src's table supply src's incoming edges.
                for (GmEdgeTableWithProperties nbrEdgeTable2 : srcVertexTable.getEdgeTablesWhereDestination()) {
                    LongArray rBegin2 = nbrEdgeTable2.getRBegin();

                    

                    

                    
                    GmVertexTableWithProperties vertexTableProperties2 = nbrEdgeTable2.getSourceTable();
                    vertexTableProperties2.getVertexLabels();
                    

                    GmVertexTableWithProperties vertexTable2 = nbrEdgeTable2.getSourceTable();

                    

                    

                    // Reverse bounds of src within this edge table.
                    long bound2 = rBegin2.get(src + 1);
                    
                    for (long revEdge2 = rBegin2.get(src); revEdge2 < bound2; revEdge2 += 1) {
                    
                        

            

                        long edge2 = nbrEdgeTable2.eRev2Idx(revEdge2);
                        
                        // node2 belongs to this edge table's source table, vertexTable2.
                        int node2 = nbrEdgeTable2.rNodeIdx(revEdge2);
                        // Same repeat and self-loop exclusion as the outgoing scan, judged
                        // table-aware.
                        boolean _cond146 = compare(graphWithProperties, vertexTable2, node2, last1VertexTable, last1) != 0 && compare(graphWithProperties, vertexTable2, node2, srcVertexTable, src) != 0;
if (_cond146) {
                            count++;
                            
                            last1 = node2;
                            
                            last1VertexTable = vertexTable2;
                            
                            boolean _cond147 = Reachability.hasEdgeHeterogeneous(graphWithProperties, vertexTable2, node2, dstVertexTable, dst) || Reachability.hasEdgeHeterogeneous(graphWithProperties, dstVertexTable, dst, vertexTable2, node2);
if (_cond147) {
                                return 2;
                            

                            }

                        }

                    }

                }

            }

            // All 1-hop neighbors have been tested against dst, so a limit of 2 ends here with -1.
            boolean _cond148 = maxHops == 2;
if (_cond148) {
                return -1;
            

            }

            // Capped 3-hop search starting from src's outgoing neighbors across all its source
            // edge tables.
            boolean _cond149 = count < threshold;
if (_cond149) {
                

                
                int last2 = -1; 
                
                GmVertexTableWithProperties last2VertexTable = null; 
                
                last2 = src;
                
                last2VertexTable = srcVertexTable;
                
                {
                    for (GmEdgeTableWithProperties nbrEdgeTable3 : srcVertexTable.getEdgeTablesWhereSource()) {

                        LongArray begin3 = nbrEdgeTable3.getBegin();

                        

                        

                        
                        GmVertexTableWithProperties vertexTableProperties3 = nbrEdgeTable3.getDestinationTable();
                        vertexTableProperties3.getVertexLabels();
                        

                        GmVertexTableWithProperties vertexTable3 = nbrEdgeTable3.getDestinationTable();

                        // Bounds of src's outgoing slice in this edge table.
                        long bound3 = begin3.get(src + 1);
                        
                        for (long edge3 = begin3.get(src); edge3 < bound3; edge3 += 1) {
                            
                            

                        

                            int node3 = nbrEdgeTable3.nodeIdx(edge3);
                            // Counting stops once the cap is reached; repeats and src are excluded
                            // by compare.
                            boolean _cond150 = (count < threshold)
                                && (compare(graphWithProperties, vertexTable3, node3, last2VertexTable, last2) != 0 && compare(graphWithProperties, vertexTable3, node3, srcVertexTable, src) != 0);
if (_cond150) {
                                count++;
                                
                                last2 = node3;
                                
                                last2VertexTable = vertexTable3;
                                boolean _cond151 = count < threshold;
// node3 is expanded only while the count is still under the cap.
if (_cond151) {
                                    

                                    
                                    int last4 = -1; 
                                    
                                    GmVertexTableWithProperties last4VertexTable = null; 
                                    
                                    last4 = node3;
                                    
                                    // The marker keeps node3's table so that the compare-based
                                    // repeat test works across tables.
                                    last4VertexTable = vertexTable3;
                                    
                                    {
                                        // node3's outgoing edges are read from the edge tables of
                                        // node3's own table, not of src's.
                                        for (GmEdgeTableWithProperties nbrEdgeTable5 : vertexTable3.getEdgeTablesWhereSource()) {  
                                            LongArray begin5 = nbrEdgeTable5.getBegin();

                                            

                                            

                                            
                                            GmVertexTableWithProperties vertexTableProperties5 = nbrEdgeTable5.getDestinationTable();
                                            vertexTableProperties5.getVertexLabels();
                                            
                                            GmVertexTableWithProperties vertexTable5 = nbrEdgeTable5.getDestinationTable();

                                            // node3 is indexed within vertexTable3, so this edge
                                            // table's begin array bounds its slice.
                                            long bound5 = begin5.get(node3 + 1);
                                            
                                            for (long edge5 = begin5.get(node3); edge5 < bound5; edge5 += 1) {
                                                
                                                

                        

                                                int node5 = nbrEdgeTable5.nodeIdx(edge5);
                                                // Excludes cap overflow, repeats, node3 and src,
                                                // each compared with its table.
                                                boolean _cond152 = ((count < threshold)
                                                    && (compare(graphWithProperties, vertexTable5, node5, last4VertexTable, last4) != 0 && compare(graphWithProperties, vertexTable5, node5, vertexTable3, node3) != 0))
                                                    && compare(graphWithProperties, vertexTable5, node5, srcVertexTable, src) != 0;
if (_cond152) {
                                                    count++;
                                                    
                                                    last4 = node5;
                                                    
                                                    last4VertexTable = vertexTable5;
                                                    
                                                    
                                                    // A table-aware edge between node5 and dst in either
                                                    // direction completes a path of length 3.
                                                    boolean _cond153 = Reachability.hasEdgeHeterogeneous(graphWithProperties, vertexTable5, node5, dstVertexTable, dst) || Reachability.hasEdgeHeterogeneous(graphWithProperties, dstVertexTable, dst, vertexTable5, node5);
if (_cond153) {
                                                        return 3;
                                                    

                                                    }

                                                }

                                            }

                                        }
                                    }

                                    
                                    // Incoming edges of node3 are scanned next while the cap
                                    // allows.
                                    boolean _cond154 = count < threshold;
if (_cond154) {
                                        

                                        
                                        int last5 = -1; 
                                        
                                        GmVertexTableWithProperties last5VertexTable = null; 
                                        
                                        last5 = node3;
                                        
                                        last5VertexTable = vertexTable3;
                                        
                                        {
                                            // Edge tables whose destination is node3's table
                                            // supply its incoming edges.
                                            for (GmEdgeTableWithProperties nbrEdgeTable6 : vertexTable3.getEdgeTablesWhereDestination()) {  
                                                LongArray rBegin6 = nbrEdgeTable6.getRBegin();

                                                

                                                

                                                
                                                GmVertexTableWithProperties vertexTableProperties6 = nbrEdgeTable6.getSourceTable();
                                                vertexTableProperties6.getVertexLabels();
                                                
                                                GmVertexTableWithProperties vertexTable6 = nbrEdgeTable6.getSourceTable();

                                                long bound6 = rBegin6.get(node3 + 1);
                                                
                                                for (long revEdge6 = rBegin6.get(node3); revEdge6 < bound6; revEdge6 += 1) {
                                                    
                                                
                                                    long edge6 = nbrEdgeTable6.eRev2Idx(revEdge6);
                                                    
                                                    int node6 = nbrEdgeTable6.rNodeIdx(revEdge6);
                                                    // Same exclusions for node6, taken from this edge
                                                    // table's source table.
                                                    boolean _cond155 = ((count < threshold)
                                                        && (compare(graphWithProperties, vertexTable6, node6, last5VertexTable, last5) != 0 && compare(graphWithProperties, vertexTable6, node6, vertexTable3, node3) != 0))
                                                        && compare(graphWithProperties, vertexTable6, node6, srcVertexTable, src) != 0;
if (_cond155) {
                                                        count++;
                                                        
                                                        last5 = node6;
                                                        
                                                        last5VertexTable = vertexTable6;
                                                        
                                                        
                                                        // A hit returns 3 for the path src, node3, node6,
                                                        // dst.
                                                        boolean _cond156 = Reachability.hasEdgeHeterogeneous(graphWithProperties, vertexTable6, node6, dstVertexTable, dst) || Reachability.hasEdgeHeterogeneous(graphWithProperties, dstVertexTable, dst, vertexTable6, node6);
if (_cond156) {
                                                            return 3;
                                                        

                                                        }

                                                    }

                                                }

                                            }
                                        }

                                        
                                    }

                                    
                                }

                                
                            }

                        }

                    }
                }

                
            }

            // Second half of the 3-hop search with src's incoming neighbors as the first step;
            // count is shared with the first half.
            boolean _cond157 = count < threshold;
if (_cond157) {
                

                
                int last3 = -1; 
                
                GmVertexTableWithProperties last3VertexTable = null; 
                
                last3 = src;
                
                last3VertexTable = srcVertexTable;
                
                {
                    // Incoming edge tables of src's table supply node4 and its table.
                    for (GmEdgeTableWithProperties nbrEdgeTable4 : srcVertexTable.getEdgeTablesWhereDestination()) { 
                        LongArray rBegin4 = nbrEdgeTable4.getRBegin();

                        

                        

                        
                        GmVertexTableWithProperties vertexTableProperties4 = nbrEdgeTable4.getSourceTable();
                        vertexTableProperties4.getVertexLabels();
                        

                        GmVertexTableWithProperties vertexTable4 = nbrEdgeTable4.getSourceTable();

                        

                        

                        long bound4 = rBegin4.get(src + 1);
                        
                        for (long revEdge4 = rBegin4.get(src); revEdge4 < bound4; revEdge4 += 1) {
                            
                        
                            long edge4 = nbrEdgeTable4.eRev2Idx(revEdge4);
                            
                            int node4 = nbrEdgeTable4.rNodeIdx(revEdge4);
                            // node4 counts only under the cap and when it is neither a repeat nor
                            // src.
                            boolean _cond158 = (count < threshold)
                                && (compare(graphWithProperties, vertexTable4, node4, last3VertexTable, last3) != 0 && compare(graphWithProperties, vertexTable4, node4, srcVertexTable, src) != 0);
if (_cond158) {
                                count++;
                                
                                last3 = node4;
                                
                                last3VertexTable = vertexTable4;
                                boolean _cond159 = count < threshold;
if (_cond159) {
                                    

                                    
                                    int last6 = -1; 
                                    
                                    GmVertexTableWithProperties last6VertexTable = null; 
                                    
                                    last6 = node4;
                                    
                                    last6VertexTable = vertexTable4;
                                    
                                    {
                                        // Outgoing edge tables of node4's table give the second
                                        // step.
                                        for (GmEdgeTableWithProperties nbrEdgeTable7 : vertexTable4.getEdgeTablesWhereSource()) {  
                                            LongArray begin7 = nbrEdgeTable7.getBegin();

                                            

                                            

                                            
                                            GmVertexTableWithProperties vertexTableProperties7 = nbrEdgeTable7.getDestinationTable();
                                            vertexTableProperties7.getVertexLabels();
                                            
                                            GmVertexTableWithProperties vertexTable7 = nbrEdgeTable7.getDestinationTable();

                                            long bound7 = begin7.get(node4 + 1);
                                            
                                            for (long edge7 = begin7.get(node4); edge7 < bound7; edge7 += 1) {
                                                
                                                

                        

                                                int node7 = nbrEdgeTable7.nodeIdx(edge7);
                                                // Excludes cap overflow, repeats, node4 and src,
                                                // each compared with its table.
                                                boolean _cond160 = ((count < threshold)
                                                    && (compare(graphWithProperties, vertexTable7, node7, last6VertexTable, last6) != 0 && compare(graphWithProperties, vertexTable7, node7, vertexTable4, node4) != 0))
                                                    && compare(graphWithProperties, vertexTable7, node7, srcVertexTable, src) != 0;
if (_cond160) {
                                                    count++;
                                                    
                                                    last6 = node7;
                                                    
                                                    last6VertexTable = vertexTable7;
                                                    
                                                    
                                                    // node7 adjacent to dst gives a 3-hop answer.
                                                    boolean _cond161 = Reachability.hasEdgeHeterogeneous(graphWithProperties, vertexTable7, node7, dstVertexTable, dst) || Reachability.hasEdgeHeterogeneous(graphWithProperties, dstVertexTable, dst, vertexTable7, node7);
if (_cond161) {
                                                        return 3;
                                                    

                                                    }

                                                }

                                            }

                                        }
                                    }

                                    
                                    boolean _cond162 = count < threshold;
if (_cond162) {
                                        

                                        
                                        int last7 = -1; 
                                        
                                        GmVertexTableWithProperties last7VertexTable = null; 
                                        
                                        last7 = node4;
                                        
                                        last7VertexTable = vertexTable4;
                                        
                                        {
                                            // Incoming edge tables of node4's table give the last
                                            // second step.
                                            for (GmEdgeTableWithProperties nbrEdgeTable8 : vertexTable4.getEdgeTablesWhereDestination()) {  
                                                LongArray rBegin8 = nbrEdgeTable8.getRBegin();

                                                

                                                

                                                
                                                GmVertexTableWithProperties vertexTableProperties8 = nbrEdgeTable8.getSourceTable();
                                                vertexTableProperties8.getVertexLabels();
                                                
                                                GmVertexTableWithProperties vertexTable8 = nbrEdgeTable8.getSourceTable();

                                                long bound8 = rBegin8.get(node4 + 1);
                                                
                                                for (long revEdge8 = rBegin8.get(node4); revEdge8 < bound8; revEdge8 += 1) {
                                                    
                                                
                                                    long edge8 = nbrEdgeTable8.eRev2Idx(revEdge8);
                                                    
                                                    int node8 = nbrEdgeTable8.rNodeIdx(revEdge8);
                                                    // Same exclusions for node8.
                                                    boolean _cond163 = ((count < threshold)
                                                        && (compare(graphWithProperties, vertexTable8, node8, last7VertexTable, last7) != 0 && compare(graphWithProperties, vertexTable8, node8, vertexTable4, node4) != 0))
                                                        && compare(graphWithProperties, vertexTable8, node8, srcVertexTable, src) != 0;
if (_cond163) {
                                                        count++;
                                                        
                                                        last7 = node8;
                                                        
                                                        last7VertexTable = vertexTable8;
                                                        
                                                        
                                                        // The final 3-hop test before the BFS decision.
                                                        boolean _cond164 = Reachability.hasEdgeHeterogeneous(graphWithProperties, vertexTable8, node8, dstVertexTable, dst) || Reachability.hasEdgeHeterogeneous(graphWithProperties, dstVertexTable, dst, vertexTable8, node8);
if (_cond164) {
                                                            return 3;
                                                        

                                                        }

                                                    }

                                                }

                                            }
                                        }

                                        
                                    }

                                    
                                }

                                
                            }

                        }

                    }
                }

                
            }

        

            int found = 0; 
            
            // -1 remains the answer unless the BFS records a level.
            found = -1;
            
            // Created whether or not it runs, so close always has an object to release.
            BfsHeterogeneous0 bfsHeterogeneous = new BfsHeterogeneous0(graph, getDataStructureFactory(), getRuntimeConfig(), getOrigin());
            
            addResource(bfsHeterogeneous);
            

            // BFS is needed if the cap cut the scan short or maxHops is not 3; with maxHops 3 and
            // a complete scan the answer is already -1.
            boolean _cond165 = (count >= threshold) || (maxHops != 3);
if (_cond165) {
                

            

                int dst2 = -1; 
            
                GmVertexTableWithProperties dst2VertexTable = null; 
            
                dst2 = dst;
            
                // The target keeps its own table, which visitFw passes to compare.
                dst2VertexTable = dstVertexTable;
            
                bfsHeterogeneous.src = src;

bfsHeterogeneous.srcVertexTable = srcVertexTable;

bfsHeterogeneous.maxHops = maxHops;

bfsHeterogeneous.dst2 = dst2;

bfsHeterogeneous.dst2VertexTable = dst2VertexTable;

// visitFw calls compare with graphWithProperties, so this field must be set before the run.
bfsHeterogeneous.graph = graph;

bfsHeterogeneous.graphWithProperties = graphWithProperties;


// Resets the result slot to -1 so the first arrival at dst2 is recorded.
bfsHeterogeneous.found.set(found);

                // The traversal is seeded at the src index; its table is copied to srcVertexTable
                // above.
                bfsHeterogeneous.prepare(src);
                
                bfsHeterogeneous.doBfsForward();
                
                // Either the level at which dst2 was reached or -1.
                found = bfsHeterogeneous.found.get();
            

            }

        

            // Released on every path that reaches this point.
            bfsHeterogeneous.close();
        
            return found;
        

        } finally {
            // Runs for every exit from the try block, early returns included.
            cleanup();
        }
    }

    /**
     * Reports for each procedure and argument position whether the argument is an output; each
     * listed position, 0 to 3 of all four procedures, returns false. Any other position throws
     * IllegalArgumentException, and a null name throws NullPointerException before the name
     * switch.
     */
    public boolean isOutArg(String procedureName, int argIndex) {
        if (procedureName == null) {
            throw new NullPointerException("procedureName must not be null");
        }
        // Every name here must match a procedure method name exactly; an unknown name reaches the
        // default branch and throws.
        switch (procedureName) {
            case "reachability_undirected":
                switch (argIndex) {
                    case 0:
                        return false;
                    case 1:
                        return false;
                    case 2:
                        return false;
                    case 3:
                        return false;
                    default:
                        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
                }
            case "reachability_undirectedDirected0":
                switch (argIndex) {
                    case 0:
                        return false;
                    case 1:
                        return false;
                    case 2:
                        return false;
                    case 3:
                        return false;
                    default:
                        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
                }
            case "reachability_undirectedUndirected0":
                switch (argIndex) {
                    case 0:
                        return false;
                    case 1:
                        return false;
                    case 2:
                        return false;
                    case 3:
                        return false;
                    default:
                        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
                }
            case "reachability_undirectedHeterogeneous0":
                switch (argIndex) {
                    case 0:
                        return false;
                    case 1:
                        return false;
                    case 2:
                        return false;
                    case 3:
                        return false;
                    default:
                        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
                }
            default:
                throw new IllegalArgumentException("unknown procedure name: " + procedureName);
        }
    }
}
