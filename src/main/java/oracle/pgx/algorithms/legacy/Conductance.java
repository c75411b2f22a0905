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
import oracle.pgx.runtime.scalar.GmAtomicInteger;
import oracle.pgx.runtime.scalar.GmAtomicLong;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeLongArray;

/**
 * Conductance of one cluster, chosen by the member id num.
 */
public final class Conductance extends App {

    /**
     * Creates an App.
     */
    public Conductance() {
        this(null);
    }

    /**
     * Creates an App with an origin.
     *
     * @param origin task context
     */
    public Conductance(TaskContext origin) {
        super(origin);
    }

    /**
     * This algorithm computes the conductance of a cluster specified by the property G_member with the id num.
     *
     * <p>
     * Conductance is the quotient of cross edges and the minimum of edges inside and edges outside of the cluster.
     * </p>
     * <p>
     * The algorithm computes the quantities used for the conductance of the cluster specified by <em>G_member</em> and
     * <em>num</em>.
     * </p>
     *
     * @param _G_WithProperties this algorithm works on a snapshot, i.e. a suborder of the vertices and edges
     * from a graph G
     * @param G_member long property with the id of the cluster for each node (vertex-centric)
     * @param num long value of the id of the cluster for which the conductance is calculated
     * @return double value of the conductance
     */
    @Procedure
    public double conductance(GmGraphWithProperties _G_WithProperties, String G_member_ext, long num)
            throws InterruptedException {
        try {
            GmGraph G = _G_WithProperties.getGraph();
            G.getEdgeIdGetter();
            LongProperty G_member = ((LongProperty) _G_WithProperties.getVertexPropertyByName(G_member_ext));
            final long G_member_addr = ((UnsafeLongArray) G_member.array).getAddressOf(0);

            double m = 0;
            final GmAtomicLong insideDegree = new GmAtomicLong(0);
            final GmAtomicLong outsideDegree = new GmAtomicLong(0);
            final GmAtomicInteger crossingEdges = new GmAtomicInteger(0);
            insideDegree.set(0);
            outsideDegree.set(0);
            crossingEdges.set(0);
            Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                @Override
                public void doSegment(int u_from, int u_to) throws InterruptedException {
                    long insideDegreeLocal = 0;
                    long outsideDegreeLocal = 0;
                    int crossingEdgesLocal = 0;
                    insideDegreeLocal = 0;
                    outsideDegreeLocal = 0;
                    crossingEdgesLocal = 0;
                    for (int u = u_from; u < u_to; u++) {
                        // Degrees are out-degrees only: members add to insideDegree, all other
                        // vertices to outsideDegree.
                        if (UNSAFE.getLong(null, G_member_addr + u * UnsafeUtils.SIZE_OF_Long) == num) {
                            insideDegreeLocal += G.outDegree(u);
                        }
                        if (UNSAFE.getLong(null, G_member_addr + u * UnsafeUtils.SIZE_OF_Long) != num) {
                            outsideDegreeLocal += G.outDegree(u);
                        }
                        if (UNSAFE.getLong(null, G_member_addr + u * UnsafeUtils.SIZE_OF_Long) == num) {
                            // Crossing edges are counted only from a member to a non-member; edges
                            // pointing into the cluster are not counted.
                            for (long j_idx = G.begin(u); j_idx < G.begin(u + 1); j_idx++) {

                                int j = G.nodeIdx(j_idx);
                                if (UNSAFE.getLong(null, G_member_addr + j * UnsafeUtils.SIZE_OF_Long) != num) {
                                    crossingEdgesLocal++;
                                }
                            }
                        }
                    }
                    // One atomic add per segment rather than per vertex keeps contention low.
                    insideDegree.atomicAdd(insideDegreeLocal);
                    outsideDegree.atomicAdd(outsideDegreeLocal);
                    crossingEdges.atomicAdd(crossingEdgesLocal);
                    Conductance.this.checkCancellation();
                }
            });
            // Example: inside 10, outside 30 and crossing 4 give 4 / 10 = 0.4. m is a double, so
            // the division is not integer division.
            m = insideDegree.get() < outsideDegree.get() ? insideDegree.get() : outsideDegree.get();
            // When the smaller side has no degree, a cluster without crossing edges scores 0 and
            // one with crossing edges scores infinity. For example, a member whose only edge leads
            // to a non-member with no out-edges gives inside 1, outside 0 and crossing 1.
            if (m == 0) {
                return crossingEdges.get() == 0 ? 0 : Double.POSITIVE_INFINITY;
            } else {
                return crossingEdges.get() / m;
            }
        } finally {
            cleanup();
        }
    }

    @Override
    public boolean isOutArg(String procedureName, int argIndex) {
        Objects.requireNonNull(procedureName, "procedureName must not be null");

        // No argument is written; the conductance is the return value.
        switch (procedureName) {
        case "conductance":
            switch (argIndex) {
            case 0:
                return false;
            case 1:
                return false;
            case 2:
                return false;
            default:
                throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
            }
        default:
            throw new IllegalArgumentException("unknown procedure name: " + procedureName);
        }
    }

}
