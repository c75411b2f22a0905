/*
 * Fills a per-vertex estimated-rating property for one user vertex in a single parallel pass over
 * all vertices. The three vertex properties are looked up by the names passed in, and their raw
 * array addresses are read and written directly through UNSAFE. Each vertex's result depends only
 * on its own left-side flag, its adjacency to the user and the two feature vectors, so segments
 * need no coordination beyond writing their own output slots. isOutArg reports only the last
 * procedure argument as written.
 */
package oracle.pgx.algorithms.legacy;

import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.Node;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeBooleanArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDoubleArray;
import oracle.pgx.runtime.util.vectors.DoubleVectProperty;
import oracle.pgx.runtime.util.vectors.DoubleVectors;

/**
 * Updates estimation of ratings for a user.
 * Estimation is set to zero for left-side vertices and for items the user is already connected to.
 * Otherwise the estimated rating is the inner product of the user's and the item's feature vectors.
 */
public final class Estimate_rating extends App {
    public Estimate_rating() {
        this(null);
    }

    public Estimate_rating(TaskContext origin) {
        super(origin);
    }

    /**
     * Each property name is resolved to its storage and its base address is captured before the
     * parallel loop, so the worker code computes every slot address as base plus index times
     * element size. The semi-sorted check throws before any slot is written, so an unsorted graph
     * leaves the output property unchanged.
     */
    @Procedure
    public void compute_estimated_rating(GmGraphWithProperties _G_WithProperties, @Node int user, String G_is_left_ext,
            int vector_length, String G_feature_ext, String G_estimated_rating_ext) throws InterruptedException {
        try {
            GmGraph G = _G_WithProperties.getGraph();
            G.getEdgeIdGetter();
            BooleanProperty G_is_left = (BooleanProperty) _G_WithProperties.getVertexPropertyByName(G_is_left_ext);
            long G_is_left_addr = ((UnsafeBooleanArray) G_is_left.array).getAddressOf(0);
            DoubleVectProperty G_feature = (DoubleVectProperty) _G_WithProperties.getVertexPropertyByName(G_feature_ext);
            long G_feature_addr = G_feature.getAddress();
            DoubleProperty G_estimated_rating = (DoubleProperty) _G_WithProperties.getVertexPropertyByName(G_estimated_rating_ext);
            long G_estimated_rating_addr = ((UnsafeDoubleArray) G_estimated_rating.array).getAddressOf(0);
            if (!G.isSemiSorted()) {
                throw new IllegalStateException("Graph must be semi-sorted");
            }
            // The vertex range is split into segments of [n_from, n_to), and cancellation is
            // checked once per segment rather than once per vertex.
            Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
                public void doSegment(int n_from, int n_to) throws InterruptedException {
                    for (int n = n_from; n < n_to; ++n) {
                        // Left-side vertices get zero first, so the neighbor test is made only for
                        // the remaining vertices.
                        if (UNSAFE.getBoolean(null, G_is_left_addr + (n * UnsafeUtils.SIZE_OF_Boolean))) {
                            UNSAFE.putDouble(null, G_estimated_rating_addr + (n * UnsafeUtils.SIZE_OF_Double), 0);
                        } else if (G.isNeighbor(user, n)) {
                            UNSAFE.putDouble(null, G_estimated_rating_addr + (n * UnsafeUtils.SIZE_OF_Double), 0);
                        } else {
                            // Feature vectors are stored back to back with vector_length doubles
                            // per vertex, so vertex k's vector starts k * vector_length doubles
                            // past the base. With vector_length 3 and user 2, the user's vector
                            // starts at double index 6, and the estimate is the sum of the three
                            // pairwise products.
                            UNSAFE.putDouble(null, G_estimated_rating_addr + (n * UnsafeUtils.SIZE_OF_Double),
                                    DoubleVectors.innerProduct(G_feature_addr + (user * vector_length * UnsafeUtils.SIZE_OF_Double),
                                            G_feature_addr + (n * vector_length * UnsafeUtils.SIZE_OF_Double), vector_length));
                        }
                    }
                    Estimate_rating.this.checkCancellation();
                }
            });
        } finally {
            // Runs on every exit path, including the semi-sorted exception.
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
        // Only index 5, the estimated-rating property name, is an output. Indices 0 to 4 are
        // inputs, and any other index or procedure name throws.
        if (procedureName == null) throw new NullPointerException("procedureName must not be null");
        switch (procedureName) {
        case "compute_estimated_rating":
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
