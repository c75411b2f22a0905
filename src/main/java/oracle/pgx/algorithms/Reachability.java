/*
 * Answers how many hops the shortest path from one vertex to another takes, capped at maxHops, and
 * returns -1 when the destination is not reached within that many hops. The public entry point
 * picks one of three procedures by graph kind: undirected graphs first, then multi-table graphs,
 * then the remaining directed graphs. Each procedure settles 0 and 1 hops with direct tests, then
 * walks neighbor lists up to four levels deep. It runs a breadth-first traversal only when that
 * walk hits its work budget, or finds nothing while maxHops exceeds 4. The traversal is an inner
 * Bfs subclass whose shared found counter stops the search at the level where the destination is
 * first visited. After its semi-sorted check, each procedure calls cleanup in a finally block on
 * every return path.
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
import oracle.pgx.runtime.bfs.Bfs;
import oracle.pgx.runtime.scalar.GmAtomicInteger;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * Computes the number of hops from a source vertex to a destination vertex.
 *
 * <ul>
 *   <li>If source and dest are the same vertex, the result is 0;
 *   <li>If hasEdgeTo(source, dest) holds, the result is 1;
 *   <li>Paths of 2, 3 and 4 hops are searched by scanning the neighbors directly;
 *   <li>Otherwise, a BFS limited to maxHops levels is run.
 * </ul>
 */
public final class Reachability extends App {
    /**
     * Builds the app with no originating task context by passing null to the other constructor.
     */
    public Reachability() {
        this(null);
    }

    /**
     * Hands the task context to App; the procedures later pass getOrigin() on to each BFS helper
     * they build.
     */
    public Reachability(TaskContext origin) {
        super(origin);
    }

    /**
     * Routes by graph kind. The instanceof test comes first, so a graph that is both undirected
     * and multi-table takes the undirected path, and only graphs that are neither reach the
     * directed procedure. Arguments pass through unchanged, and the chosen procedure's result is
     * returned as is.
     */
    @ProxyProcedure
    public int reachability(
        GmGraphWithProperties graphWithProperties,
        @Node int source,
        @Node GmVertexTableWithProperties sourceVertexTableProperties,
        @Node int dest,
        @Node GmVertexTableWithProperties destVertexTableProperties,
        int maxHops
    ) throws InterruptedException {
        if (graphWithProperties.getGraph() instanceof UndirectedGmGraph) {
            return reachabilityUndirected0(
                graphWithProperties,
                source,
                sourceVertexTableProperties,
                dest,
                destVertexTableProperties,
                maxHops
            );
        } else if (graphWithProperties.getGraph().isMultitable()) {
            return reachabilityHeterogeneous0(
                graphWithProperties,
                source,
                sourceVertexTableProperties,
                dest,
                destVertexTableProperties,
                maxHops
            );
        } else {
            return reachabilityDirected0(
                graphWithProperties,
                source,
                sourceVertexTableProperties,
                dest,
                destVertexTableProperties,
                maxHops
            );
        }
    }

    /**
     * Level-bounded forward BFS over a single-table graph. The procedure fills dest, maxHops and
     * the other plain fields and resets found to -1 before calling prepare, because both callbacks
     * act only while found is -1; left at its initial 0 the traversal would neither record a hit
     * nor navigate any edge.
     */
    private final class DirectedBfs extends Bfs {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;

        /**
         * Shared by both callbacks and the procedure: -1 while dest is unseen, then the BFS level
         * at which dest was visited, read back after doBfsForward returns.
         */
        GmAtomicInteger found = new GmAtomicInteger(0);

        int dest;
        GmVertexTableWithProperties destVertexTable;
        int maxHops;

        int source;
        GmVertexTableWithProperties sourceVertexTable;

        private DirectedBfs(GmGraph g, DataStructureFactory structureFactory, RuntimeConfig runtimeConfig, TaskContext origin) {
            super(g, false, false, false, false, structureFactory, runtimeConfig);
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return runtimeConfig;
        }

        private TaskContext getOrigin() {
            return origin;
        }

        @Override
        public void visitFw(int n) throws InterruptedException {
            // The -1 test lets only the first visit of dest record a level; later visits leave
            // found untouched.
            if (found.get() == -1) {
                if (n == dest) {
                    // The traversal is told to stop, and found then takes the current BFS level as
                    // the answer.
                    stopTraversal();
                    found.set(getCurrentLevel());
                }
            }
        }

        /**
         * Only the forward pass is run, so the reverse callback has nothing to do.
         */
        @Override
        public void visitRv(int n) throws InterruptedException {
        }

        /**
         * Returns true only while dest is unseen and the current level is below maxHops; with
         * maxHops 5 it turns false from level 5 on.
         */
        @Override
        public boolean checkNavigator(int n, long nIdx) throws InterruptedException {
            return found.get() == -1 && getCurrentLevel() < maxHops;
        }
    }

    /**
     * Given a source vertex and a destination vertex, first scans paths of up to 4 hops directly;
     * if that does not settle the result, runs a BFS limited to maxHops levels.
     *
     * @param graphWithProperties the graph
     * @param source the source vertex
     * @param dest the destination vertex
     * @param maxHops the max length of shortest path between source and dest
     * @return length of shortest path if dest is reachable from source within maxHops, otherwise -1
     */
    @Procedure
    public int reachabilityDirected0(
        GmGraphWithProperties graphWithProperties,
        @Node int source,
        @Node GmVertexTableWithProperties sourceVertexTableProperties,
        @Node int dest,
        @Node GmVertexTableWithProperties destVertexTableProperties,
        int maxHops
    ) throws InterruptedException {
        // The main edge table supplies the adjacency arrays for the scan below: the out-edges of
        // vertex v sit at positions begin(v) up to, but not including, begin(v + 1).
        GmGraph graph = graphWithProperties.getGraph();
        GmEdgeTableWithProperties mainEdgeTable = graphWithProperties.getMainEdgeTable();

        // Checked before the try block, so this exception leaves without calling cleanup.
        if (!graph.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
        }

        try {
            final GmVertexTableWithProperties sourceVertexTable = sourceVertexTableProperties;
            final GmVertexTableWithProperties destVertexTable = destVertexTableProperties;

            /* the giveup mechanism stops the brute-force scan once too many edges have been examined */
            int threshold = 10_000_000;
            // giveup latches to true once s reaches threshold; from then on every level test below
            // is skipped and whatever the scan found is ignored.
            boolean giveup = false;
            int s = 0;

            // Trivial cases come first in a fixed order, so maxHops 0 still reports 0 when source
            // equals dest, and maxHops 1 still reports 1 for a direct edge.
            if (source == dest) {
                return 0;
            }
            if (maxHops == 0) { // continue checking if we have maxHops > 0
                return -1;
            }
            if (graph.hasEdgeTo(source, dest)) {
                return 1;
            }
            if (maxHops == 1) { // continue checking if we have maxHops > 1
                return -1;
            }

            s = 0; // number of items examined by the brute-force search. We'll use s to decide if we should "give up"
            int shortest = Integer.MAX_VALUE; // the fewest hops of a path the scan met

            // Level 1: each out-neighbor l1 of source costs one unit of work. With 1,000 such
            // neighbors of 1,000 out-edges each, levels 1 and 2 cost 1,001,000 units, well under
            // the 10,000,000 threshold; ten more edges per level-2 vertex would push level 3 past
            // it.
            for (long l1Edge = mainEdgeTable.begin(source), l1BeginNext = mainEdgeTable.begin(source + 1);
                 l1Edge < l1BeginNext; l1Edge++) {
                int l1 = mainEdgeTable.nodeIdx(l1Edge);
                // After giveup the loop still runs to the end of source's edge range but does
                // nothing, since all deeper loops sit inside this test.
                if (!giveup) {
                    if (++s >= threshold) {
                        giveup = true;
                    }

                    for (long l2Edge = mainEdgeTable.begin(l1), l2BeginNext = mainEdgeTable.begin(l1 + 1); l2Edge < l2BeginNext; l2Edge++) {
                        int l2 = mainEdgeTable.nodeIdx(l2Edge);
                        // A level-2 hit returns at once: 0 and 1 hops were already ruled out, so
                        // no path found later can be shorter.
                        if (!giveup && l2 == dest) {
                            return 2;
                        }
                        if (!giveup && ++s >= threshold) {
                            giveup = true;
                        }

                        // Level 3 is scanned only when maxHops allows it; with maxHops 2 the scan
                        // stops at level 2 and, finding nothing, reaches the maxHops <= 4 test
                        // below and returns -1.
                        if (!giveup && maxHops >= 3) {
                            for (long l3Edge = mainEdgeTable.begin(l2), l3BeginNext = mainEdgeTable.begin(l2 + 1); l3Edge < l3BeginNext; l3Edge++) {
                                int l3 = mainEdgeTable.nodeIdx(l3Edge);
                                // A 3-hop hit is only recorded, not returned, because a 2-hop path
                                // may still turn up under a later l1, and that path would win.
                                if (!giveup && l3 == dest) {
                                    shortest = Math.min(shortest, 3);
                                }
                                if (!giveup && ++s >= threshold) {
                                    giveup = true;
                                }

                                if (!giveup && maxHops >= 4) {
                                    for (long l4Edge = mainEdgeTable.begin(l3), l4BeginNext = mainEdgeTable.begin(l3 + 1); l4Edge < l4BeginNext; l4Edge++) {
                                        int l4 = mainEdgeTable.nodeIdx(l4Edge);
                                        // min keeps any 3 already recorded; a 4-hop path seen
                                        // before a 3-hop one still leaves shortest at 3 when the
                                        // scan ends.
                                        if (!giveup && l4 == dest) {
                                            shortest = Math.min(shortest, 4);
                                        }
                                        if (!giveup && ++s >= threshold) {
                                            giveup = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Without giveup the scan was exhaustive up to min(maxHops, 4) levels, so shortest is
            // 3, 4 or Integer.MAX_VALUE here, and 3 or 4 is exact.
            if (!giveup && shortest <= 4) {
                return shortest;
            }
            // Nothing within min(maxHops, 4) hops and no more hops allowed gives -1. With giveup
            // set, both tests are skipped and the BFS decides, even when maxHops is 4 or less or
            // the scan had already met a 3- or 4-hop path.
            if (!giveup && maxHops <= 4) {
                return -1;
            }

            int found = -1;
            // The BFS is registered with addResource before any field is filled, and closed right
            // after found is read.
            DirectedBfs directedBfs = new DirectedBfs(graph, getDataStructureFactory(), getRuntimeConfig(), getOrigin());
            addResource(directedBfs);
            directedBfs.source = source;
            directedBfs.sourceVertexTable = sourceVertexTable;
            directedBfs.maxHops = maxHops;
            directedBfs.dest = dest;
            directedBfs.destVertexTable = destVertexTable;
            // Resets found from its initial 0 to -1; the callbacks take -1 to mean dest not yet
            // visited.
            directedBfs.found.set(found);
            directedBfs.prepare(source);
            directedBfs.doBfsForward();
            // Still -1 here if dest was not visited within maxHops levels, and that becomes the
            // method's result.
            found = directedBfs.found.get();
            directedBfs.close();
            return found;
        } finally {
            // Runs on every return inside the try, including the early 0, 1, 2 and -1 returns
            // above.
            cleanup();
        }
    }

    /**
     * Same level-bounded forward BFS as DirectedBfs, built over the undirected graph handed in by
     * reachabilityUndirected0; found must be reset to -1 before the traversal for the same reason.
     */
    private final class UndirectedBfs extends Bfs {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;

        GmAtomicInteger found = new GmAtomicInteger(0);

        int dest;
        GmVertexTableWithProperties destVertexTable;
        int maxHops;

        int source;
        GmVertexTableWithProperties sourceVertexTable;

        private UndirectedBfs(GmGraph g, DataStructureFactory structureFactory, RuntimeConfig runtimeConfig, TaskContext origin) {
            super(g, false, false, false, false, structureFactory, runtimeConfig);
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return runtimeConfig;
        }

        private TaskContext getOrigin() {
            return origin;
        }

        @Override
        public void visitFw(int n) throws InterruptedException {
            // Only the first visit of dest records a level and halts the traversal.
            if (found.get() == -1) {
                if (n == dest) {
                    stopTraversal();
                    found.set(getCurrentLevel());
                }
            }
        }

        @Override
        public void visitRv(int n) throws InterruptedException {
        }

        @Override
        public boolean checkNavigator(int n, long nIdx) throws InterruptedException {
            // Expansion goes on only while dest is unseen and the level is below maxHops.
            return found.get() == -1 && getCurrentLevel() < maxHops;
        }
    }

    /**
     * Given a source vertex and a destination vertex of an undirected graph, first scans paths of up to
     * 4 hops directly; if that does not settle the result, runs a BFS limited to maxHops levels.
     *
     * @param graphWithProperties the graph with an UndirectedGmGraph
     * @param source the source vertex
     * @param dest the destination vertex
     * @param maxHops the max length of shortest path between source and dest
     * @return length of shortest path if dest is reachable from source within maxHops, otherwise -1
     */
    @Procedure
    public int reachabilityUndirected0(
        GmGraphWithProperties graphWithProperties,
        @Node int source,
        @Node GmVertexTableWithProperties sourceVertexTableProperties,
        @Node int dest,
        @Node GmVertexTableWithProperties destVertexTableProperties,
        int maxHops
    ) throws InterruptedException {

        // The cast cannot fail when called through reachability, whose instanceof test picks this
        // path; a direct call with any other graph type throws ClassCastException.
        UndirectedGmGraph graph = (UndirectedGmGraph) graphWithProperties.getGraph();
        // The scan reads neighbors from the main edge table in the same begin and nodeIdx layout
        // as the directed procedure, while the 1-hop test asks the undirected graph itself.
        GmEdgeTableWithProperties mainEdgeTable = graphWithProperties.getMainEdgeTable();

        if (!graph.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
        }

        try {
            final GmVertexTableWithProperties sourceVertexTable = sourceVertexTableProperties;
            final GmVertexTableWithProperties destVertexTable = destVertexTableProperties;

            /* the giveup mechanism stops the brute-force scan once too many edges have been examined */
            int threshold = 10_000_000;
            boolean giveup = false;
            int s = 0;

            if (source == dest) {
                return 0;
            }
            if (maxHops == 0) { // continue checking if we have maxHops > 0
                return -1;
            }
            // A single edge settles a 1-hop answer before any neighbor list is scanned.
            if (graph.hasEdgeTo(source, dest)) {
                return 1;
            }
            if (maxHops == 1) { // continue checking if we have maxHops > 1
                return -1;
            }

            s = 0; // number of items examined by the brute-force search. We'll use s to decide if we should "give up"
            int shortest = Integer.MAX_VALUE; // the fewest hops of a path the scan met

            // Same four-level scan as in reachabilityDirected0, with the same counter and
            // threshold, so the work bound and the early 2-hop return carry over unchanged.
            for (long l1Edge = mainEdgeTable.begin(source), l1BeginNext = mainEdgeTable.begin(source + 1);
                 l1Edge < l1BeginNext; l1Edge++) {
                int l1 = mainEdgeTable.nodeIdx(l1Edge);
                if (!giveup) {
                    if (++s >= threshold) {
                        giveup = true;
                    }

                    for (long l2Edge = mainEdgeTable.begin(l1), l2BeginNext = mainEdgeTable.begin(l1 + 1); l2Edge < l2BeginNext; l2Edge++) {
                        int l2 = mainEdgeTable.nodeIdx(l2Edge);
                        if (!giveup && l2 == dest) {
                            return 2;
                        }
                        if (!giveup && ++s >= threshold) {
                            giveup = true;
                        }

                        if (!giveup && maxHops >= 3) {
                            for (long l3Edge = mainEdgeTable.begin(l2), l3BeginNext = mainEdgeTable.begin(l2 + 1); l3Edge < l3BeginNext; l3Edge++) {
                                int l3 = mainEdgeTable.nodeIdx(l3Edge);
                                // Recorded rather than returned, as a 2-hop path under a later l1
                                // could still be shorter.
                                if (!giveup && l3 == dest) {
                                    shortest = Math.min(shortest, 3);
                                }
                                if (!giveup && ++s >= threshold) {
                                    giveup = true;
                                }

                                if (!giveup && maxHops >= 4) {
                                    for (long l4Edge = mainEdgeTable.begin(l3), l4BeginNext = mainEdgeTable.begin(l3 + 1); l4Edge < l4BeginNext; l4Edge++) {
                                        int l4 = mainEdgeTable.nodeIdx(l4Edge);
                                        if (!giveup && l4 == dest) {
                                            shortest = Math.min(shortest, 4);
                                        }
                                        if (!giveup && ++s >= threshold) {
                                            giveup = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // A finished scan answers with 3 or 4, or with -1 when maxHops is at most 4; every
            // other case falls through to the BFS below.
            if (!giveup && shortest <= 4) {
                return shortest;
            }
            if (!giveup && maxHops <= 4) {
                return -1;
            }

            int found = -1;
            // Built over the cast graph, registered with addResource, and closed once found has
            // been read.
            UndirectedBfs undirectedBfs = new UndirectedBfs(graph, getDataStructureFactory(), getRuntimeConfig(), getOrigin());
            addResource(undirectedBfs);
            undirectedBfs.source = source;
            undirectedBfs.sourceVertexTable = sourceVertexTable;
            undirectedBfs.maxHops = maxHops;
            undirectedBfs.dest = dest;
            undirectedBfs.destVertexTable = destVertexTable;
            // -1 must be in place before prepare and doBfsForward, since visitFw and
            // checkNavigator act only while found is -1.
            undirectedBfs.found.set(found);
            undirectedBfs.prepare(source);
            undirectedBfs.doBfsForward();
            found = undirectedBfs.found.get();
            undirectedBfs.close();
            return found;
        } finally {
            // Runs on every return inside the try, early ones included.
            cleanup();
        }
    }

    /**
     * BFS over a multi-table graph, whose callbacks receive a vertex as its vertex table plus an
     * index inside it. Besides the fields the other helpers use, it needs graphWithProperties,
     * which compare takes to match a visited vertex against dest in destVertexTable.
     */
    private final class HeterogeneousBfs extends Bfs {
        private final RuntimeConfig runtimeConfig;
        private final TaskContext origin;

        GmAtomicInteger found = new GmAtomicInteger(0);

        GmGraph graph;
        int dest;
        GmVertexTableWithProperties destVertexTable;
        int maxHops;

        int source;
        GmVertexTableWithProperties sourceVertexTable;
        GmGraphWithProperties graphWithProperties;

        private HeterogeneousBfs(GmGraph g, DataStructureFactory structureFactory, RuntimeConfig runtimeConfig, TaskContext origin) {
            super(g, false, false, false, false, structureFactory, runtimeConfig);
            this.runtimeConfig = runtimeConfig;
            this.origin = origin;
        }

        private RuntimeConfig getRuntimeConfig() {
            return runtimeConfig;
        }

        private TaskContext getOrigin() {
            return origin;
        }

        @Override
        public void visitFw(GmVertexTableWithProperties nVertexTable, int n) throws InterruptedException {
            if (found.get() == -1) {
                // A plain index test is not enough here, since equal indices in different tables
                // are different vertices; compare returning 0 marks the same table-and-index pair.
                if (Reachability.compare(graphWithProperties, nVertexTable, n, destVertexTable, dest) == 0) {
                    stopTraversal();
                    found.set(getCurrentLevel());
                }
            }
        }

        @Override
        public void visitRv(GmVertexTableWithProperties nVertexTable, int n) throws InterruptedException {
        }

        @Override
        public boolean checkNavigator(GmVertexTableWithProperties nVertexTable, int n, GmEdgeTableWithProperties nIdx1EdgeTable, long nIdx1) throws InterruptedException {
            // Same bound as the single-table helpers: navigate only while dest is unseen and the
            // level is below maxHops.
            return found.get() == -1 && getCurrentLevel() < maxHops;
        }
    }

    /**
     * Given a source vertex and a destination vertex of a multi-table graph, first scans paths of up to
     * 4 hops directly; if that does not settle the result, runs a BFS limited to maxHops levels.
     *
     * @param graphWithProperties the multi-table graph
     * @param source the source vertex
     * @param dest the destination vertex
     * @param maxHops the max length of shortest path between source and dest
     * @return length of shortest path if dest is reachable from source within maxHops, otherwise -1
     */
    @Procedure
    public int reachabilityHeterogeneous0(
        GmGraphWithProperties graphWithProperties,
        @Node int source,
        @Node GmVertexTableWithProperties sourceVertexTable,
        @Node int dest,
        @Node GmVertexTableWithProperties destVertexTable,
        int maxHops
    ) throws InterruptedException {
        // Unlike the other two procedures, no main edge table is read; each level walks every edge
        // table whose source table is the current vertex's table.
        GmGraph graph = graphWithProperties.getGraph();

        if (!graph.isSemiSorted()) {
            throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
        }

        try {
            /* the giveup mechanism stops the brute-force scan once too many edges have been examined */
            int threshold = 10_000_000;
            boolean giveup = false;
            int s = 0;

            // The equality test goes through compare, since source and dest are indices local to
            // their own tables.
            if (App.compare(graphWithProperties, sourceVertexTable, source, destVertexTable, dest) == 0) {
                return 0;
            }
            if (maxHops == 0) { // continue checking if we have maxHops > 0
                return -1;
            }
            // hasEdgeHeterogeneous looks through every outgoing edge table of sourceVertexTable
            // for an edge that lands on dest.
            if (hasEdgeHeterogeneous(graphWithProperties, sourceVertexTable, source, destVertexTable, dest)) {
                return 1;
            }
            if (maxHops == 1) { // continue checking if we have maxHops > 1
                return -1;
            }

            s = 0; // number of items examined by the brute-force search. We'll use s to decide if we should "give up"
            int shortest = Integer.MAX_VALUE; // the fewest hops of a path the scan met

            // Level 1 walks every edge table leaving sourceVertexTable; l1 is an index inside that
            // table's destination table, which is why l1VertexTable travels with it into the next
            // level.
            for (GmEdgeTableWithProperties l1EdgeTable : sourceVertexTable.getEdgeTablesWhereSource()) {
                LongArray l1Begin = l1EdgeTable.getBegin();
                GmVertexTableWithProperties l1VertexTable = l1EdgeTable.getDestinationTable();

                // begin is indexed by the local index of the source vertex: its edges in this
                // table sit at positions begin[source] up to, but not including, begin[source +
                // 1].
                for (long l1Edge = l1Begin.get(source), l1BeginNext = l1Begin.get(source + 1); l1Edge < l1BeginNext; l1Edge++) {
                    int l1 = l1EdgeTable.nodeIdx(l1Edge);
                    if (!giveup) {
                        // The work counter and threshold are shared across all edge tables, so the
                        // budget bounds the whole scan, not each table on its own.
                        if (++s >= threshold) {
                            giveup = true;
                        }

                        for (GmEdgeTableWithProperties l2EdgeTable : l1VertexTable.getEdgeTablesWhereSource()) {
                            LongArray l2Begin = l2EdgeTable.getBegin();
                            GmVertexTableWithProperties l2VertexTable = l2EdgeTable.getDestinationTable();

                            for (long l2Edge = l2Begin.get(l1), l2BeginNext = l2Begin.get(l1 + 1); l2Edge < l2BeginNext; l2Edge++) {
                                int l2 = l2EdgeTable.nodeIdx(l2Edge);
                                // Returning early holds for the same reason as in the single-table
                                // scans: 0 and 1 hops are already ruled out.
                                if (!giveup && compare(graphWithProperties, l2VertexTable, l2, destVertexTable, dest) == 0) {
                                    return 2;
                                }

                                if (!giveup && ++s >= threshold) {
                                    giveup = true;
                                }

                                if (!giveup && maxHops >= 3) {
                                    for (GmEdgeTableWithProperties l3EdgeTable : l2VertexTable.getEdgeTablesWhereSource()) {
                                        LongArray l3Begin = l3EdgeTable.getBegin();
                                        GmVertexTableWithProperties l3VertexTable = l3EdgeTable.getDestinationTable();

                                        for (long l3Edge = l3Begin.get(l2), l3BeginNext = l3Begin.get(l2 + 1); l3Edge < l3BeginNext;
                                             l3Edge++) {
                                            int l3 = l3EdgeTable.nodeIdx(l3Edge);
                                            if (!giveup && compare(graphWithProperties, l3VertexTable, l3, destVertexTable, dest) == 0) {
                                                // Recorded only; a later 2-hop path through another
                                                // table or neighbor still wins.
                                                shortest = Math.min(shortest, 3);
                                            }

                                            if (!giveup && ++s >= threshold) {
                                                giveup = true;
                                            }

                                            if (!giveup && maxHops >= 4) {
                                                // Level 4 uses l3's table to choose which edge
                                                // tables to walk, so each step follows the table the
                                                // previous edge led into.
                                                for (GmEdgeTableWithProperties l4EdgeTable : l3VertexTable.getEdgeTablesWhereSource()) {
                                                    LongArray l4Begin = l4EdgeTable.getBegin();
                                                    GmVertexTableWithProperties l4VertexTable = l4EdgeTable.getDestinationTable();
                                                    for (long l4Edge = l4Begin.get(l3), l4BeginNext = l4Begin.get(l3 + 1);
                                                         l4Edge < l4BeginNext; l4Edge++) {
                                                        int l4 = l4EdgeTable.nodeIdx(l4Edge);
                                                        if (!giveup && compare(graphWithProperties, l4VertexTable, l4, destVertexTable, dest) == 0) {
                                                            shortest = Math.min(shortest, 4);
                                                        }
                                                        if (!giveup && ++s >= threshold) {
                                                            giveup = true;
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

            // Same decision as the single-table procedures: a finished scan answers 3, 4 or, with
            // maxHops at most 4, -1; anything else goes to the BFS.
            if (!giveup && shortest <= 4) {
                return shortest;
            }
            if (!giveup && maxHops <= 4) {
                return -1;
            }

            int found = -1;
            // The BFS gets the whole graph; each visited vertex reaches the callbacks together
            // with its vertex table.
            HeterogeneousBfs heterogeneousBfs = new HeterogeneousBfs(graph, getDataStructureFactory(), getRuntimeConfig(), getOrigin());
            addResource(heterogeneousBfs);
            heterogeneousBfs.source = source;
            heterogeneousBfs.sourceVertexTable = sourceVertexTable;
            heterogeneousBfs.maxHops = maxHops;
            heterogeneousBfs.dest = dest;
            heterogeneousBfs.destVertexTable = destVertexTable;
            heterogeneousBfs.graph = graph;
            // Must be set before doBfsForward, since visitFw passes it to compare.
            heterogeneousBfs.graphWithProperties = graphWithProperties;
            // Resets found to -1 so the callbacks record the first visit of dest and keep
            // navigating until then.
            heterogeneousBfs.found.set(found);
            heterogeneousBfs.prepare(source);
            heterogeneousBfs.doBfsForward();
            found = heterogeneousBfs.found.get();
            heterogeneousBfs.close();
            return found;
        } finally {
            // Runs on every return inside the try, early ones included.
            cleanup();
        }
    }

    /**
     * Whether an edge leads from vertex u of uTable to vertex v of vTable. Edge tables hold indices
     * local to their source and destination tables, so the table is compared with the index. The
     * other procedures on multi-table graphs ask this too.
     */
    static boolean hasEdgeHeterogeneous(GmGraphWithProperties graphWithProperties,
            GmVertexTableWithProperties uTable, int u, GmVertexTableWithProperties vTable, int v) {
        // u is a local index, so in each table its edges sit at positions begin(u) through begin(u
        // + 1) - 1, with begin(u + 1) read again on every pass. Returns true at the first edge
        // whose destination table-and-index pair matches v in vTable, and false when none does,
        // including when uTable has no outgoing edge tables.
        for (GmEdgeTableWithProperties edgeTable : uTable.getEdgeTablesWhereSource()) {
            for (long edge = edgeTable.begin(u); edge < edgeTable.begin(u + 1); edge++) {
                if (compare(graphWithProperties, edgeTable.getDestinationTable(), edgeTable.nodeIdx(edge), vTable, v) == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Answers whether argument argIndex of the named procedure is an output: for each of the four
     * procedure names, indices 0 to 3 return false, and any other index throws
     * IllegalArgumentException, as does an unknown name.
     */
    public boolean isOutArg(String procedureName, int argIndex) {
        // Rejected up front, since switching on a null String would otherwise throw a
        // NullPointerException without this message.
        if (procedureName == null) {
            throw new NullPointerException("procedureName must not be null");
        }
        switch(procedureName) {
            case "reachability" : {
                switch(argIndex) {
                    case 0 : return false;
                    case 1 : return false;
                    case 2 : return false;
                    case 3 : return false;
                    default: throw new IllegalArgumentException("invalid argument index " + argIndex +
                        " for procedure " + procedureName);
                }
            }
           case "reachabilityDirected0" : {
                switch(argIndex) {
                    case 0 : return false;
                    case 1 : return false;
                    case 2 : return false;
                    case 3 : return false;
                    default: throw new IllegalArgumentException("invalid argument index " + argIndex +
                        " for procedure " + procedureName);
                }
            }
           case "reachabilityUndirected0" : {
                switch(argIndex) {
                    case 0 : return false;
                    case 1 : return false;
                    case 2 : return false;
                    case 3 : return false;
                    default: throw new IllegalArgumentException("invalid argument index " + argIndex +
                        " for procedure " + procedureName);
                }
            }
            case "reachabilityHeterogeneous0" : {
                switch(argIndex) {
                    case 0 : return false;
                    case 1 : return false;
                    case 2 : return false;
                    case 3 : return false;
                    default: throw new IllegalArgumentException("invalid argument index " + argIndex +
                        " for procedure " + procedureName);
                }
            }
            // Any name other than the four procedures above is rejected.
            default: {
                throw new IllegalArgumentException("unknown procedure name: " + procedureName);
            }
        }
    }
}
