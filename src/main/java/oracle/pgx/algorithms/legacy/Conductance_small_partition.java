package oracle.pgx.algorithms.legacy;

import java.util.Objects;

import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.property.impl.LongProperty;
import oracle.pgx.runtime.scalar.GmAtomicDouble;
import oracle.pgx.runtime.scalar.GmAtomicInteger;
import oracle.pgx.runtime.scalar.GmAtomicLong;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeLongArray;

public final class Conductance_small_partition extends App {

    /**
     * Creates an App.
     */
    public Conductance_small_partition() {
        this(null);
    }

    /**
     * Creates an App with an origin.
     *
     * @param origin task context
     */
    public Conductance_small_partition(TaskContext origin) {
        super(origin);
    }

    /**
     * This algorithm computes the average and minimum conductance of all different clusters in a graph.
     *
     * <p>
     * Conductance is the quotient of cross edges and the minimum of edges inside and edges outside of the cluster.
     * </p>
     * <p>
     * The algorithm calculates the average and minimum conductance of all different clusters given in G_member
     * </p>
     *
     * @param _G_WithProperties this algorithm works on a snapshot, i.e. a suborder of the vertices and edges
     * from a graph G
     * @param G_member long property with the id of the cluster for each node (vertex-centric)
     * @param num_comp long number of different clusters
     * @param min_cond Result (scalar-centric) property parameter for the minimum conductance (set as the side effect)
     * @return double average conductance of the clusters
     */
    @Procedure
    public double conductance_small_partition(GmGraphWithProperties _G_WithProperties, String G_member_ext,
            long num_comp, GmAtomicDouble min_cond) throws InterruptedException {
        try {
            GmGraph G = _G_WithProperties.getGraph();
            G.getEdgeIdGetter();
            LongProperty G_member = ((LongProperty) _G_WithProperties.getVertexPropertyByName(G_member_ext));
            final long G_member_addr = ((UnsafeLongArray) G_member.array).getAddressOf(0);

            // Holder object because the anonymous segment class can capture only effectively final
            // locals, while the cluster id advances.
            final class NumHolder {
                long num;
            }
            final NumHolder numHolder = new NumHolder();

            double sum_cond = 0.0;

            {numHolder.num = 0;
            {
                // min_cond starts at 0, so it stays 0 when num_comp is 0 and no cluster runs.
                min_cond.set(0);
                sum_cond = 0.0;
                // Cluster ids are taken as 0 to num_comp - 1, and vertices with other ids only
                // ever count as outside. Each cluster costs a full pass over all vertices and
                // edges.
                for (; numHolder.num < num_comp; numHolder.num += 1) {

                    double m = 0;
                    double cond = 0;
                    // Fresh accumulators per cluster, so counts never carry over.
                    final GmAtomicLong insideDegree = new GmAtomicLong(0);
                    final GmAtomicLong outsideDegree = new GmAtomicLong(0);
                    final GmAtomicInteger crossingEdges = new GmAtomicInteger(0);
                    insideDegree.set(0);
                    outsideDegree.set(0);
                    crossingEdges.set(0);
                    Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                        @Override
                        public void doSegment(int u_from, int u_to) throws InterruptedException {
                            long outsideDegreeLocal = 0;
                            long insideDegreeLocal = 0;
                            int crossingEdgesLocal = 0;
                            insideDegreeLocal = 0;
                            outsideDegreeLocal = 0;
                            crossingEdgesLocal = 0;
                            // Same counting as Conductance: out-degrees are split by membership,
                            // and crossing edges are counted only from members to non-members.
                            for (int u = u_from; u < u_to; u++) {
                                if (UNSAFE.getLong(null, G_member_addr + u * UnsafeUtils.SIZE_OF_Long) == numHolder.num) {
                                    insideDegreeLocal += G.outDegree(u);
                                }
                                if (UNSAFE.getLong(null, G_member_addr + u * UnsafeUtils.SIZE_OF_Long) != numHolder.num) {
                                    outsideDegreeLocal += G.outDegree(u);
                                }
                                if (UNSAFE.getLong(null, G_member_addr + u * UnsafeUtils.SIZE_OF_Long) == numHolder.num) {
                                    for (long j_idx = G.begin(u); j_idx < G.begin(u + 1); j_idx++) {

                                        int j = G.nodeIdx(j_idx);
                                        if (UNSAFE.getLong(null, G_member_addr + j * UnsafeUtils.SIZE_OF_Long)
                                                != numHolder.num) {
                                            crossingEdgesLocal++;
                                        }
                                    }
                                }
                            }
                            insideDegree.atomicAdd(insideDegreeLocal);
                            outsideDegree.atomicAdd(outsideDegreeLocal);
                            crossingEdges.atomicAdd(crossingEdgesLocal);
                            Conductance_small_partition.this.checkCancellation();
                        }
                    });
                    m = insideDegree.get() < outsideDegree.get() ? insideDegree.get() : outsideDegree.get();
                    // Here m == 0 yields 0 even when crossing edges exist, unlike Conductance,
                    // which returns infinity in that case. Example: inside 10, outside 30 and
                    // crossing 4 give 0.4.
                    cond = m == 0 ? 0 : crossingEdges.get() / m;
                    // the first cluster seeds the minimum
                    min_cond.set(numHolder.num == 0 ? cond : Math.min(min_cond.get(), cond));
                    sum_cond += cond;
                    Conductance_small_partition.this.checkCancellation();
                }
                // Example: conductances 0.4 and 0.2 with num_comp 2 give an average of 0.3 and a
                // min_cond of 0.2. A cluster with no vertices counts as 0 in both.
                return num_comp == 0 ? 0 : sum_cond / num_comp;
            }}
        } finally {
            cleanup();
        }
    }

    @Override
    public boolean isOutArg(String procedureName, int argIndex) {
        Objects.requireNonNull(procedureName, "procedureName must not be null");

        // Only argument 3, min_cond, is written; the average is the return value.
        switch (procedureName) {
        case "conductance_small_partition":
            switch (argIndex) {
            case 0:
                return false;
            case 1:
                return false;
            case 2:
                return false;
            case 3:
                return true;
            default:
                throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
            }
        default:
            throw new IllegalArgumentException("unknown procedure name: " + procedureName);
        }
    }

}
