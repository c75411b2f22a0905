/*
 * Computes who-to-follow recommendations for one source vertex in two stages. A personalized
 * PageRank that restarts at the source scores every vertex. The best-scored vertices other than
 * the source form a circle of trust, which becomes the hub side of a bipartite graph, and the
 * vertices those hubs point to become authorities. A SALSA-style iteration then scores hubs and
 * authorities, and up to top_k of each are appended to the hubs and auths sequences. Every stage
 * shares one off-heap rank/degree table and a per-vertex role array, and the PageRank rank slots
 * are reused as SALSA scores.
 */
package oracle.pgx.algorithms.legacy;

import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.Node;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.collection.VertexIterator;
import oracle.pgx.runtime.collection.sequence.VertexArrayDeque;
import oracle.pgx.runtime.collection.sequence.VertexSequence;
import oracle.pgx.runtime.collection.set.VertexHashSet;
import oracle.pgx.runtime.collection.set.VertexSet;
import oracle.pgx.runtime.map.PriorityMaxIntegerDoubleMap;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.scalar.GmAtomicDouble;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDoubleArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeIntArray;

import sun.misc.Unsafe;

public final class Wtf extends App {
    public Wtf() {
        this(null);
    }

    public Wtf(TaskContext origin) {
        super(origin);
    }

    // Off-heap array of (rank, deg) pairs, one entry per vertex
    private static final class CombinedRankDeg implements MemoryResource {

        private static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();

        /**
         * Each entry holds two doubles, rank first and deg second, so both values of a vertex sit
         * next to each other in memory.
         */
        private static final long ENTRY_SIZE = UnsafeUtils.SIZE_OF_Double + UnsafeUtils.SIZE_OF_Double;

        private static final long RANK_OFFSET = 0L;

        private static final long DEG_OFFSET = 0L + UnsafeUtils.SIZE_OF_Double;

        /**
         * Start of the off-heap block. It is owned by this object until close releases it.
         */
        private final long baseAddress;

        /**
         * Guards the free in close, so a second close call is a no-op rather than a second free of
         * the same block.
         */
        private boolean allocated = true;

        /**
         * Entry count, kept because freeMemory needs the byte length again in close.
         */
        final private long size;

        /**
         * Allocates size * ENTRY_SIZE bytes in one block. Entries are not cleared here, so every
         * rank slot is written before it is read: the first pass of whom_to_follow sets every rank
         * to 0, and deg is set before any read, and only for hub and authority vertices.
         */
        private CombinedRankDeg(long size) {
            this.baseAddress = UnsafeUtils.allocateMemory(size * ENTRY_SIZE, false);
            this.size = size;
        }

        /**
         * Entry i starts i * ENTRY_SIZE bytes past the base, and no bounds check is made, so
         * callers pass indices in [0, size).
         */
        private long getRankAddress(long index) {
            return baseAddress + index * ENTRY_SIZE + RANK_OFFSET;
        }

        private long getDegAddress(long index) {
            return baseAddress + index * ENTRY_SIZE + DEG_OFFSET;
        }

        /**
         * The one-argument overloads read a value and the two-argument overloads write one.
         */
        private double rank(long index) {
            return UNSAFE.getDouble(null, getRankAddress(index));
        }

        private double deg(long index) {
            return UNSAFE.getDouble(null, getDegAddress(index));
        }

        private void rank(long index, double value) {
            UNSAFE.putDouble(null, getRankAddress(index), value);
        }

        private void deg(long index, double value) {
            UNSAFE.putDouble(null, getDegAddress(index), value);
        }

        @Override
        public void close() {
            if (allocated) {
                UnsafeUtils.freeMemory(baseAddress, size * ENTRY_SIZE);
                allocated = false;
            }
        }
    };

    /**
     * Runs both stages for one source vertex. tol and salsa_tol are compared with the summed
     * absolute change of all scores in one iteration, and max_iter and salsa_max_iter cap the
     * iteration counts. hubs and auths are output sequences that receive vertex indices, best
     * first.
     */
    @Procedure
    public void whom_to_follow(GmGraphWithProperties graphWithProperties, @Node int source, int top_k,
            int circle_of_trust, int max_iter, double tol, double damping_factor, int salsa_max_iter, double salsa_tol,
            VertexSequence hubs, VertexSequence auths) throws InterruptedException {
        try {
            GmGraph G = graphWithProperties.getGraph();
            G.getEdgeIdGetter();
            // Reverse edges are built up front because the PageRank pull step and both SALSA sums
            // walk in-edges through rBegin and rNodeIdx.
            G.makeReverseEdges();
            // Anonymous doSegment classes can only capture effectively final locals, so scalars
            // they must read after later reassignment live as fields of this final object.
            final class OuterState {
                int vertex;
                double dangling_factor;
                int num_hubs;
                int num_auths;
            }
            OuterState outer = new OuterState();
            outer.vertex = -1;
            int topK = 0;
            int circle = 0;
            double N = 0;
            GmAtomicDouble diff = new GmAtomicDouble(0);
            int cnt = 0;
            // Receives the PageRank score of every vertex except the source, so the circle of
            // trust can be taken from it highest first.
            PriorityMaxIntegerDoubleMap topRank = new PriorityMaxIntegerDoubleMap(-1, 0);
            VertexSet circle_set = new VertexHashSet();
            // Keeps the circle in the order it was picked, best rank first, so the pruning pass
            // can walk it from the lowest-ranked member upward.
            VertexSequence copy_circle_set = new VertexArrayDeque();
            int k = 0;
            outer.num_hubs = 0;
            outer.num_auths = 0;
            // These two maps collect final SALSA scores so the outputs can be filled in descending
            // score order.
            PriorityMaxIntegerDoubleMap top_hubs = new PriorityMaxIntegerDoubleMap(-1, 0);
            PriorityMaxIntegerDoubleMap top_auth = new PriorityMaxIntegerDoubleMap(-1, 0);
            // 0 = not in the bipartite graph, 1 = hub (circle of trust), 2 = authority
            IntegerProperty G_is_left = new IntegerProperty(getArrayFactory().allocateIntArray(G.numNodes()));
            addResource(G_is_left);
            final long G_is_left_addr = ((UnsafeIntArray) G_is_left.array).getAddressOf(0);
            // Out-degree is cached per vertex so the PageRank loops read an int from an array
            // instead of querying the graph for each edge.
            IntegerProperty G_out__degree = new IntegerProperty(getArrayFactory().allocateIntArray(G.numNodes()));
            addResource(G_out__degree);
            final long G_out__degree_addr = ((UnsafeIntArray) G_out__degree.array).getAddressOf(0);
            // G_rank_nxt buffers the next PageRank iterate and G_rank_nxt23 the next SALSA
            // iterate. With this double buffering, each update pass reads only the previous
            // iterate while it writes the new one.
            DoubleProperty G_rank_nxt = new DoubleProperty(getArrayFactory().allocateDoubleArray(G.numNodes()));
            addResource(G_rank_nxt);
            final long G_rank_nxt_addr = ((UnsafeDoubleArray) (Object) G_rank_nxt.array).getAddressOf(0);
            DoubleProperty G_rank_nxt23 = new DoubleProperty(getArrayFactory().allocateDoubleArray(G.numNodes()));
            addResource(G_rank_nxt23);
            final long G_rank_nxt23_addr = ((UnsafeDoubleArray) (Object) G_rank_nxt23.array).getAddressOf(0);
            CombinedRankDeg G_combined_rank_deg_;
            G_combined_rank_deg_ = new CombinedRankDeg(G.numNodes());
            addResource(G_combined_rank_deg_);
            N = (double) G.numNodes();
            diff.set(0);
            cnt = 0;
            k = 0;
            outer.num_hubs = 0;
            outer.num_auths = 0;
            // Resets every vertex to rank 0 and role 0. The source is then set to 1 below, so the
            // first iteration starts with all mass on the source.
            Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                @Override
                public void doSegment(int from, int to) throws InterruptedException {
                    for (int i = from; i < to; i++)
                        {
                            UNSAFE.putInt(null, G_out__degree_addr + UnsafeUtils.SIZE_OF_Int * i, (int) G.outDegree(i));

                            G_combined_rank_deg_.rank(i, 0);

                            UNSAFE.putInt(null, G_is_left_addr + UnsafeUtils.SIZE_OF_Int * i, 0);

                        }
                    Wtf.this.checkCancellation();
                }
            });

            outer.vertex = source;

            topK = top_k;

            circle = circle_of_trust;

            // source must be a valid vertex index. No check is made before the write.
            G_combined_rank_deg_.rank(outer.vertex, 1.0);

            // A do-while, so at least one PageRank iteration runs even when max_iter is 0 or less.
            do {
                // Rank held by vertices with no out-edges would otherwise drop out of the total.
                // It is summed here and spread evenly to all vertices.
                GmAtomicDouble danglingSum = new GmAtomicDouble(0);
                outer.dangling_factor = 0.0;
                diff.set(0);
                danglingSum.set(0);

                // Each segment adds up its own dangling rank, then makes one atomic add per
                // segment instead of one per vertex.
                Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                    @Override
                    public void doSegment(int from, int to) throws InterruptedException {

                        {

                            double danglingSumPrv = 0.0;
                            danglingSumPrv = 0;

                            for (int n = from; n < to; n++)
                                {
                                    if (UNSAFE.getInt(null, G_out__degree_addr + UnsafeUtils.SIZE_OF_Int * n) == 0)
                                        danglingSumPrv += G_combined_rank_deg_.rank(n);

                                }

                            danglingSum.atomicAdd(danglingSumPrv);
                            Wtf.this.checkCancellation();
                        }
                    }
                });

                // Each vertex receives damping_factor / N of the dangling rank. Example: N = 4, d
                // = 0.85 and dangling rank 0.2 give every vertex 0.0425.
                outer.dangling_factor = damping_factor / N * danglingSum.get();

                // Pull step: each t sums rank(w) / outdeg(w) over its in-neighbours w. The
                // division never divides by zero, because w has an edge to t, so its out-degree is
                // at least 1.
                Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                    @Override
                    public void doSegment(int from, int to) throws InterruptedException {

                        {

                            double diff_prv = 0.0;
                            diff_prv = 0;

                            for (int t = from; t < to; t++)
                                {

                                    double neighborSum = 0.0;
                                    double val1 = 0.0;
                                    double val2 = 0.0;
                                    double val = 0.0;
                                    // The restart term 1 - d goes only to the source, which makes
                                    // the ranking personalized to it.
                                    val1 = t == outer.vertex ? 1.0 - damping_factor : 0.0;
                                    neighborSum = 0;

                                    {
                                        for (long w_idx = G.rBegin(t); w_idx < G.rBegin((t) + 1); w_idx++)
                                            {

                                                int w = G.rNodeIdx(w_idx);

                                                neighborSum +=
                                                        (G_combined_rank_deg_.rank(w) / (double) UNSAFE.getInt(null,
                                                                G_out__degree_addr + UnsafeUtils.SIZE_OF_Int * w));

                                            }
                                        ;
                                    }
                                    val2 = damping_factor * neighborSum;
                                    // Example: source s with edges s→a and s→b, d = 0.85, first
                                    // iteration. Then a and b each get 0.85 * 1/2 = 0.425, and s
                                    // gets 0.15 plus whatever its own in-neighbours contribute.
                                    val = val1 + val2 + outer.dangling_factor;
                                    // Accumulates the L1 change. In the example above, with
                                    // nothing pointing to s, the change is |0.15 - 1| + 0.425 +
                                    // 0.425 = 1.7.
                                    diff_prv += Math.abs(val - G_combined_rank_deg_.rank(t));
                                    UNSAFE.putDouble(null, G_rank_nxt_addr + UnsafeUtils.SIZE_OF_Double * t, val);

                                }

                            diff.atomicAdd(diff_prv);
                            Wtf.this.checkCancellation();
                        }
                    }
                });

                // The copy back runs as its own pass after all new values exist, so no update
                // reads a mix of old and new ranks.
                Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                    @Override
                    public void doSegment(int from, int to) throws InterruptedException {

                        {

                            for (int i = from; i < to; i++)
                                {
                                    G_combined_rank_deg_.rank(i, UNSAFE.getDouble(null,
                                            G_rank_nxt_addr + UnsafeUtils.SIZE_OF_Double * i));

                                }
                            Wtf.this.checkCancellation();
                        }
                    }
                });

                cnt++;
                checkCancellation();
            } while (diff.get() > tol && cnt < max_iter);

            // The source is left out so it can never be placed in its own circle of trust.
            for (int n3 = 0; n3 < G.numNodes(); n3++)
                {

                    if (n3 != outer.vertex)
                        {
                            topRank.put(n3, G_combined_rank_deg_.rank(n3));
                        }

                    checkCancellation();
                }

            // The iteration counter and the change are reset here so the SALSA loop starts
            // counting from zero.
            cnt = 0;
            diff.set(0);
            // The circle cannot exceed the number of candidates, and topK cannot exceed the
            // circle. Example: on 101 vertices, circle_of_trust 500 becomes 100, and a top_k of
            // 200 then becomes 100 as well.
            if (circle > topRank.size())
                circle = (int) topRank.size();
            if (topK > circle)
                topK = circle;
            // Repeatedly takes the highest-ranked remaining vertex, marks it as a hub and records
            // it in both the set and the ordered copy.
            while (k < circle) {
                outer.vertex = topRank.getMaxKey();

                UNSAFE.putInt(null, G_is_left_addr + UnsafeUtils.SIZE_OF_Int * (outer.vertex), 1);
                circle_set.add(outer.vertex);
                topRank.removeMax();
                copy_circle_set.pushBack(outer.vertex);
                k++;
                checkCancellation();
            }

            // Walks the circle from the lowest-ranked member upward. A member that has no out-edge
            // to a vertex that is neither a hub nor the source would have no authorities, so it is
            // demoted to role 0. Because a demoted vertex no longer has role 1, it counts as an
            // outside neighbour for members checked after it, so this order affects which members
            // survive.
            VertexIterator n4Iter = copy_circle_set.reverseIterator();
            while (n4Iter.hasNext()) {
                int n4 = n4Iter.next();
                int count = 0;
                count = 0;

                {
                    for (long nbr_idx = G.begin(n4); nbr_idx < G.begin((n4) + 1); nbr_idx++)
                        {

                            int nbr = G.nodeIdx(nbr_idx);

                            if (UNSAFE.getInt(null, G_is_left_addr + UnsafeUtils.SIZE_OF_Int * nbr) != 1)
                                if (nbr != source)
                                    count++;

                        }
                    ;
                }

                if (count == 0)
                    {
                        UNSAFE.putInt(null, G_is_left_addr + UnsafeUtils.SIZE_OF_Int * n4, 0);
                        circle_set.remove(n4);
                    }

                checkCancellation();
            }

            // Discovers authorities. Any out-neighbour of a surviving hub that is neither a hub
            // nor the source gets role 2 the first time it is seen, and is counted once because
            // its role is no longer 0 afterwards.
            VertexIterator n5Iter = circle_set.iterator();
            while (n5Iter.hasNext()) {
                int n5 = n5Iter.next();
                int localAuth = 0;
                localAuth = 0;

                {
                    for (long authNbr_idx = G.begin(n5); authNbr_idx < G.begin((n5) + 1); authNbr_idx++)
                        {

                            int authNbr = G.nodeIdx(authNbr_idx);

                            if (UNSAFE.getInt(null, G_is_left_addr + UnsafeUtils.SIZE_OF_Int * authNbr) != 1)
                                if (authNbr != source)
                                    {
                                        // Demoted hubs have role 0 here, so they can become
                                        // authorities.
                                        if (UNSAFE.getInt(null, G_is_left_addr + UnsafeUtils.SIZE_OF_Int * authNbr) == 0)
                                            {
                                                // hubDegree counts the in-edges an authority
                                                // receives from hubs. It is computed once, at
                                                // discovery, but pruning has already finished, so it
                                                // counts every hub. It is at least 1, because the
                                                // current hub points to it.
                                                int hubDegree = 0;
                                                outer.num_auths++;
                                                UNSAFE.putInt(null, G_is_left_addr + UnsafeUtils.SIZE_OF_Int * authNbr, 2);
                                                hubDegree = 0;

                                                {
                                                    for (long hubNbr_idx = G.rBegin(authNbr); hubNbr_idx < G
                                                            .rBegin((authNbr) + 1); hubNbr_idx++)
                                                        {

                                                            int hubNbr = G.rNodeIdx(hubNbr_idx);

                                                            if (UNSAFE.getInt(null,
                                                                    G_is_left_addr + UnsafeUtils.SIZE_OF_Int * hubNbr) == 1)
                                                                if (authNbr != source)
                                                                    hubDegree++;

                                                        }
                                                    ;
                                                }
                                                G_combined_rank_deg_.deg(authNbr, (double) hubDegree);
                                            }
                                        // Counts every qualifying out-edge, including edges to
                                        // authorities found earlier through other hubs. Roles only
                                        // ever went from 1 to 0 during pruning, so this count is
                                        // at least the nonzero count the hub had when it survived.
                                        // Every hub therefore ends with a deg of at least 1.
                                        localAuth++;
                                    }

                        }
                    ;
                }

                G_combined_rank_deg_.deg(n5, localAuth);
                outer.num_hubs++;
                checkCancellation();
            }

            // Starts SALSA from uniform scores on each side. A vertex with role 0 keeps its
            // PageRank rank, but SALSA never reads it. A zero count of hubs or authorities is
            // never used as a divisor, because no vertex then has that role.
            Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                @Override
                public void doSegment(int from, int to) throws InterruptedException {

                    {
                        for (int n8 = from; n8 < to; n8++)
                            if (UNSAFE.getInt(null, G_is_left_addr + UnsafeUtils.SIZE_OF_Int * n8) != 0)
                                if (UNSAFE.getInt(null, G_is_left_addr + UnsafeUtils.SIZE_OF_Int * n8) == 1)
                                    {
                                        G_combined_rank_deg_.rank(n8, (double) 1.0 / (double) outer.num_hubs);
                                    }
                                else
                                    {
                                        G_combined_rank_deg_.rank(n8, (double) 1.0 / (double) outer.num_auths);
                                    }
                        ;
                        Wtf.this.checkCancellation();
                    }
                }
            });

            // A do-while, so at least one SALSA iteration runs. cnt and diff were reset before the
            // circle was built.
            do {
                diff.set(0);

                // Snapshots all ranks first. The update pass writes G_rank_nxt23 only for roles 1
                // and 2, so the write-back at the end leaves role-0 vertices unchanged.
                Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                    @Override
                    public void doSegment(int from, int to) throws InterruptedException {

                        {

                            for (int i = from; i < to; i++)
                                {
                                    UNSAFE.putDouble(null, G_rank_nxt23_addr + UnsafeUtils.SIZE_OF_Double * i,
                                            G_combined_rank_deg_.rank(i));
                                }
                            Wtf.this.checkCancellation();
                        }
                    }
                });

                // Two-step walk over the bipartite graph, reading only the previous iterate. A hub
                // collects from each authority it points to, weighted by the degree of both ends.
                // Example: hubs h1 and h2 both point to authority a, and h1 also points to b, so
                // deg(h1) = 2, deg(h2) = 1 and deg(a) = 2. With starting scores of 1/2, h2 gets
                // (1/2)/(2*2) + (1/2)/(2*1) = 0.375.
                Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                    @Override
                    public void doSegment(int from, int to) throws InterruptedException {

                        {

                            double diff_prv28 = 0.0;
                            diff_prv28 = 0;

                            for (int n9 = from; n9 < to; n9++)
                                if (UNSAFE.getInt(null, G_is_left_addr + UnsafeUtils.SIZE_OF_Int * n9) != 0)
                                    {
                                        double val10 = 0.0;
                                        val10 = 0;

                                        if (UNSAFE.getInt(null, G_is_left_addr + UnsafeUtils.SIZE_OF_Int * n9) == 1)
                                            {

                                                {
                                                    for (long u_idx = G.begin(n9); u_idx < G
                                                            .begin((n9) + 1); u_idx++)
                                                        {

                                                            int u = G.nodeIdx(u_idx);

                                                            if (UNSAFE.getInt(null,
                                                                    G_is_left_addr + UnsafeUtils.SIZE_OF_Int * u) == 2)
                                                                {

                                                                    double authSum = 0.0;
                                                                    authSum = 0;

                                                                    {
                                                                        for (long w11_idx = G.rBegin(u); w11_idx < G
                                                                                .rBegin((u) + 1); w11_idx++)
                                                                            {

                                                                                int w11 = G.rNodeIdx(w11_idx);

                                                                                // Both factors of the denominator are at least 1, as
                                                                                // shown where the degrees are set, so the quotient
                                                                                // is finite.
                                                                                if (UNSAFE.getInt(null,
                                                                                        G_is_left_addr
                                                                                                + UnsafeUtils.SIZE_OF_Int * w11) == 1)
                                                                                    authSum +=
                                                                                            G_combined_rank_deg_
                                                                                                    .rank(w11)
                                                                                                    / (G_combined_rank_deg_
                                                                                                            .deg(u) * G_combined_rank_deg_
                                                                                                                    .deg(w11));

                                                                            }
                                                                        ;
                                                                    }
                                                                    val10 += authSum;

                                                                }

                                                        }
                                                    ;
                                                }
                                            }
                                        else
                                            {

                                                {
                                                    // Authority side, symmetric to the hub side: walk
                                                    // back to each hub that points here, then forward to
                                                    // that hub's authorities.
                                                    for (long u12_idx = G.rBegin(n9); u12_idx < G
                                                            .rBegin((n9) + 1); u12_idx++)
                                                        {

                                                            int u12 = G.rNodeIdx(u12_idx);

                                                            if (UNSAFE.getInt(null,
                                                                    G_is_left_addr + UnsafeUtils.SIZE_OF_Int * u12) == 1)
                                                                {

                                                                    double hubSum = 0.0;
                                                                    hubSum = 0;

                                                                    {
                                                                        for (long w13_idx = G.begin(u12); w13_idx < G
                                                                                .begin((u12) + 1); w13_idx++)
                                                                            {

                                                                                int w13 = G.nodeIdx(w13_idx);

                                                                                if (UNSAFE.getInt(null,
                                                                                        G_is_left_addr
                                                                                                + UnsafeUtils.SIZE_OF_Int * w13) == 2)
                                                                                    hubSum +=
                                                                                            G_combined_rank_deg_
                                                                                                    .rank(w13)
                                                                                                    / (G_combined_rank_deg_
                                                                                                            .deg(u12) * G_combined_rank_deg_
                                                                                                                    .deg(w13));

                                                                            }
                                                                        ;
                                                                    }
                                                                    val10 += hubSum;

                                                                }

                                                        }
                                                    ;
                                                }
                                            }
                                        // A single change total covers both sides, so convergence
                                        // is judged on hubs and authorities together.
                                        diff_prv28 += Math.abs(val10 - G_combined_rank_deg_.rank(n9));
                                        UNSAFE.putDouble(null, G_rank_nxt23_addr + UnsafeUtils.SIZE_OF_Double * n9, val10);

                                    }

                            diff.atomicAdd(diff_prv28);
                            Wtf.this.checkCancellation();
                        }
                    }
                });

                // Write-back of the whole buffer. Role-0 entries receive the values copied in at
                // the start of this iteration.
                Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                    @Override
                    public void doSegment(int from, int to) throws InterruptedException {

                        {

                            for (int i = from; i < to; i++)
                                {
                                    G_combined_rank_deg_.rank(i, UNSAFE.getDouble(null,
                                            G_rank_nxt23_addr + UnsafeUtils.SIZE_OF_Double * i));

                                }
                            Wtf.this.checkCancellation();
                        }
                    }
                });

                cnt++;
                checkCancellation();
            } while (diff.get() > salsa_tol && cnt < salsa_max_iter);

            // Splits the final scores by role so hubs and authorities are ranked separately.
            for (int n14 = 0; n14 < G.numNodes(); n14++)
                {

                    if (UNSAFE.getInt(null, G_is_left_addr + UnsafeUtils.SIZE_OF_Int * n14) != 0)
                        {

                            if (UNSAFE.getInt(null, G_is_left_addr + UnsafeUtils.SIZE_OF_Int * n14) == 1)
                                {
                                    top_hubs.put(n14, G_combined_rank_deg_.rank(n14));
                                }
                            else
                                {
                                    top_auth.put(n14, G_combined_rank_deg_.rank(n14));
                                }
                        }

                    checkCancellation();
                }

            // Appends up to topK vertices, best score first. The loop stops when k reaches topK,
            // when the map runs empty, or when the output already holds topK entries, which
            // includes any it had before this call. With topK of 0 the body runs once and appends
            // nothing.
            if (top_hubs.size() > 0)
                {
                    k = 0;
                    do {
                        outer.vertex = top_hubs.getMaxKey();

                        if ((int) (hubs.size()) < topK)
                            {
                                hubs.pushBack(outer.vertex);
                                top_hubs.removeMax();
                                k++;
                            }
                        else
                            k = topK;
                        if (top_hubs.size() == 0)
                            k = topK;
                        checkCancellation();
                    } while (k < topK);
                }

            if (top_auth.size() > 0)
                {
                    k = 0;
                    do {
                        outer.vertex = top_auth.getMaxKey();

                        if ((int) (auths.size()) < topK)
                            {
                                auths.pushBack(outer.vertex);
                                top_auth.removeMax();
                                k++;
                            }
                        else
                            k = topK;
                        if (top_auth.size() == 0)
                            k = topK;
                        checkCancellation();
                    } while (k < topK);
                }

            // Releases the working buffers explicitly, before cleanup. The allocated flag makes
            // any later close of the combined table a no-op.
            G_combined_rank_deg_.close();
            G_rank_nxt23.close();
            G_rank_nxt.close();
            G_out__degree.close();
            G_is_left.close();
        } finally {
            cleanup();
        }
    }

    /**
     * Indices follow the parameter order of whom_to_follow, starting at 0 for the graph. Only 9
     * and 10, hubs and auths, are outputs. A null name throws NullPointerException, and an unknown
     * name or index throws IllegalArgumentException.
     */
    public boolean isOutArg(String procedureName, int argIndex) {
        if (procedureName == null)
            throw new NullPointerException("procedureName must not be null");
        switch (procedureName) {
            case "whom_to_follow":
                switch (argIndex) {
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
                    return false;
                case 6:
                    return false;
                case 7:
                    return false;
                case 8:
                    return false;
                case 9:
                    return true;
                case 10:
                    return true;
                default:
                    throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure "
                            + procedureName);
                }
            default:
                throw new IllegalArgumentException("unknown procedure name: " + procedureName);
        }
    }
}
