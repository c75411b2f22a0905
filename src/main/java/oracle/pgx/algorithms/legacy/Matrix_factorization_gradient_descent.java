/*
 * Fits a vector of vector_length doubles to every vertex by gradient descent, so that for each
 * edge the inner product of its endpoint vectors, clamped to [1, 5], approaches the edge weight;
 * it returns the final root mean square error. Vectors start with uniform() values and are copied
 * into a second buffer. Each step computes new vectors into that buffer from the old ones and then
 * copies them back, so within a step every vertex reads only the previous step's vectors. Vertices
 * flagged by is_left use their out-edges and the others their in-edges. The learning rate is
 * multiplied by change_per_step after every step, for max_step steps.
 */
package oracle.pgx.algorithms.legacy;

public final class Matrix_factorization_gradient_descent extends oracle.pgx.runtime.App {

    public Matrix_factorization_gradient_descent() {

        this(null);
    }

    public Matrix_factorization_gradient_descent(oracle.pgx.runtime.TaskContext origin) {

        super(origin);
    }

    @oracle.pgx.runtime.annotation.Procedure
    public double matrix_factorization_gradient_descent(oracle.pgx.runtime.GmGraphWithProperties _G_WithProperties,
                                                        java.lang.String G_is_left_ext, java.lang.String G_weight_ext, double learning_rate,
                                                        double change_per_step, double lambda, int max_step, int vector_length,
                                                        java.lang.String G_dest_property_ext) throws java.lang.InterruptedException {
        double matrix_factorization_gradient_descent_ret__;
        try {
            oracle.pgx.runtime.GmGraph G = _G_WithProperties.getGraph();
            final oracle.pgx.runtime.GmGraph.EdgeIdGetter edgeIdGetter = G.getEdgeIdGetter();
            // Undirected graphs are rejected with UnsupportedOperationException before any
            // property is looked up.
            if (!G.isDirected()) {
                throw new java.lang.UnsupportedOperationException("running algorithms on undirected graphs not supported.");
            }
            final oracle.pgx.runtime.property.impl.BooleanProperty G_is_left = (oracle.pgx.runtime.property.impl.BooleanProperty)_G_WithProperties.getVertexPropertyByName(G_is_left_ext);
            long G_is_left_addr = ((oracle.pgx.runtime.util.arrays.unsafe.UnsafeBooleanArray)G_is_left.array).getAddressOf(0);
            final oracle.pgx.runtime.property.impl.DoubleProperty G_weight = (oracle.pgx.runtime.property.impl.DoubleProperty)_G_WithProperties.getEdgePropertyByName(G_weight_ext);
            long G_weight_addr = ((oracle.pgx.runtime.util.arrays.unsafe.UnsafeDoubleArray)G_weight.array).getAddressOf(0);
            final oracle.pgx.runtime.util.vectors.DoubleVectProperty G_dest_property = (oracle.pgx.runtime.util.vectors.DoubleVectProperty)_G_WithProperties.getVertexPropertyByName(G_dest_property_ext);
            // Vertex n's vector begins at G_dest_property_addr + n * vector_length *
            // SIZE_OF_Double, and DoubleVectors.getValue/setValue index components within it.
            long G_dest_property_addr = (G_dest_property).getAddress();

            // Reverse edges are needed for the in-edge walk of non-left vertices through rBegin
            // and e_rev2idx.
            G.makeReverseEdges();
            // The anonymous ForEachInt classes below may capture only effectively final locals, so
            // the clamp bounds and the rate, which changes between steps, are kept as fields of
            // this final box object.
            final class $primitive_box$ {

                private double VALUE_MAX;

                private double VALUE_MIN;

                private double rate;
            }
            ;
            final $primitive_box$ $primitive_box$ = new $primitive_box$();
            $primitive_box$.VALUE_MAX = 0;
            $primitive_box$.VALUE_MIN = 0;
            $primitive_box$.rate = 0;
            int nupdate = 0;
            int counter = 0;
            final oracle.pgx.runtime.scalar.GmAtomicDouble root_mean_square_error = new oracle.pgx.runtime.scalar.GmAtomicDouble(0.0);

            // Second buffer with the same shape as the output property; it receives each step's
            // new vectors.
            final oracle.pgx.runtime.util.vectors.DoubleVectProperty G_dest_property_next = new oracle.pgx.runtime.util.vectors.DoubleVectProperty(G.numNodes(), vector_length);
            // make this resource auto closeable
            addResource(G_dest_property_next);
            final long G_dest_property_next_addr = (G_dest_property_next).getAddress();

            //------------------------------------------------------
            // init features
            //------------------------------------------------------
            $primitive_box$.VALUE_MAX = 5;
            $primitive_box$.VALUE_MIN = 1;
            nupdate = 0;
            counter = 0;
            root_mean_square_error.set(0.0);

            // Initialization runs sequentially, and every component gets its own uniform() draw.
            for(int n = 0; n < G.numNodes(); n++)
            {
                for(int t7 = 0; t7 < vector_length; t7++)
                {
                    oracle.pgx.runtime.util.vectors.DoubleVectors.setValue(G_dest_property_addr + (n * vector_length) * oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Double, t7, uniform());
                }

                checkCancellation();
            }

            // Makes the next buffer start out equal to the initial vectors.
            oracle.pgx.runtime.Parallel.foreach(new oracle.pgx.runtime.ThreadPool.ForEachInt(G.numNodes()) {
                @Override
                public void doSegment(int t0_from, int t0_to) throws InterruptedException {

                    for (int t0 = t0_from; t0 < t0_to; t0++) {

                        for(int t8 = 0; t8 < vector_length; t8++)
                        {
                            oracle.pgx.runtime.util.vectors.DoubleVectors.setValue(G_dest_property_next_addr + (t0 * vector_length) * oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Double, t8, oracle.pgx.runtime.util.vectors.DoubleVectors.getValue(G_dest_property_addr + (t0 * vector_length) * oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Double, t8));
                        }
                    }
                    checkCancellation();
                }
            });

            // rate starts at learning_rate and is scaled by change_per_step after each step; for
            // example, 0.1 with 0.5 gives 0.1, 0.05, 0.025.
            $primitive_box$.rate = learning_rate;

            //------------------------------------------------------
            // start iteration
            //------------------------------------------------------
            while (counter < max_step)
            {
                // Each step's squared-error sum starts at 0.
                root_mean_square_error.set(0.0);
                //------------------------------------------
                // Foreach iteration
                //------------------------------------------
                oracle.pgx.runtime.Parallel.foreach(new oracle.pgx.runtime.ThreadPool.ForEachInt(G.numNodes()) {
                    @Override
                    public void doSegment(int curr_node_from, int curr_node_to) throws InterruptedException {
                        // Each segment sums squared errors privately and adds them to the shared
                        // total once, with atomicAdd, at the end of the segment.
                        double root_mean_square_error_prv = 0.0;
                        root_mean_square_error_prv = 0.0;
                        for (int curr_node = curr_node_from; curr_node < curr_node_to; curr_node++) {

                            if (UNSAFE.getBoolean(null, G_is_left_addr + (curr_node) * oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Boolean)) {
                                // Left vertices walk their out-edges. Z accumulates this vertex's
                                // gradient in a native vector of vector_length doubles, which is
                                // released with destroyVector at the end of the branch.
                                long Z = oracle.pgx.runtime.util.vectors.DoubleVectors.createVector(vector_length);
                                for(int t9 = 0; t9 < vector_length; t9++)
                                {
                                    oracle.pgx.runtime.util.vectors.DoubleVectors.setValue(Z, t9, 0.0);
                                }

                                for (long curr_edge = G.begin(curr_node); curr_edge < G.begin(curr_node + 1); curr_edge = curr_edge + 1) {
                                    // check weight
                                    int opposite_node = (-1);
                                    double weight_1 = 0;
                                    double weight_2 = 0;
                                    opposite_node = G.nodeIdx(curr_edge);
                                    weight_1 = UNSAFE.getDouble(null, G_weight_addr + (edgeIdGetter.getEdgeId(curr_edge)) * oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Double);
                                    // The prediction is the inner product of both endpoints'
                                    // current vectors, clamped to [VALUE_MIN, VALUE_MAX] = [1, 5];
                                    // for example, 6.2 becomes 5 and 0.3 becomes 1.
                                    weight_2 = oracle.pgx.runtime.util.vectors.DoubleVectors.innerProduct((G_dest_property_addr + (curr_node * vector_length) * oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Double), (G_dest_property_addr + (opposite_node * vector_length) * oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Double), vector_length);

                                    if (weight_2 > $primitive_box$.VALUE_MAX) {
                                        weight_2 = $primitive_box$.VALUE_MAX;
                                    }
                                    else {

                                        if (weight_2 < $primitive_box$.VALUE_MIN) {
                                            weight_2 = $primitive_box$.VALUE_MIN;
                                        }
                                    }

                                    for(int t10 = 0; t10 < vector_length; t10++)
                                    {
                                        // Per component, Z += (weight - prediction) * opposite[i]
                                        // - lambda * own[i]. The lambda term is added once per
                                        // edge, so its total grows with the vertex's degree.
                                        // Example: weight 4, prediction 5, opposite[i] 0.5, own[i]
                                        // 0.2 and lambda 0.1 add -0.5 - 0.02 = -0.52.
                                        oracle.pgx.runtime.util.vectors.DoubleVectors.setValue(Z, t10, oracle.pgx.runtime.util.vectors.DoubleVectors.getValue(Z, t10) + ((weight_1 - weight_2) * oracle.pgx.runtime.util.vectors.DoubleVectors.getValue(G_dest_property_addr + (opposite_node * vector_length) * oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Double, t10) - lambda * oracle.pgx.runtime.util.vectors.DoubleVectors.getValue(G_dest_property_addr + (curr_node * vector_length) * oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Double, t10)));
                                    }
                                    root_mean_square_error_prv = root_mean_square_error_prv + (weight_1 - weight_2) * (weight_1 - weight_2);
                                }

                                for(int t11 = 0; t11 < vector_length; t11++)
                                {
                                    // next = current + rate * Z; only the next buffer is written,
                                    // so other threads still read this vertex's old vector during
                                    // the step.
                                    oracle.pgx.runtime.util.vectors.DoubleVectors.setValue(G_dest_property_next_addr + (curr_node * vector_length) * oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Double, t11, oracle.pgx.runtime.util.vectors.DoubleVectors.getValue(G_dest_property_addr + (curr_node * vector_length) * oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Double, t11) + $primitive_box$.rate * oracle.pgx.runtime.util.vectors.DoubleVectors.getValue(Z, t11));
                                }

                                oracle.pgx.runtime.util.vectors.DoubleVectors.destroyVector(Z, vector_length);
                            }
                            else {
                                // Same update for vertices not flagged left, but over in-edges:
                                // e_rev2idx maps each reverse-edge slot to its forward edge index,
                                // so the weight and the source endpoint are read from the original
                                // edge.
                                long Z2 = oracle.pgx.runtime.util.vectors.DoubleVectors.createVector(vector_length);

                                for(int t12 = 0; t12 < vector_length; t12++)
                                {
                                    oracle.pgx.runtime.util.vectors.DoubleVectors.setValue(Z2, t12, 0.0);
                                }

                                for (long curr_edge3_r_e = G.rBegin(curr_node); curr_edge3_r_e < G.rBegin(curr_node + 1); curr_edge3_r_e = curr_edge3_r_e + 1) {
                                    long curr_edge3 = G.e_rev2idx(curr_edge3_r_e);
                                    // check weight
                                    int opposite_node4 = (-1);
                                    double weight_15 = 0;
                                    double weight_26 = 0;
                                    opposite_node4 = G.nodeIdxSrc(curr_edge3);
                                    weight_15 = UNSAFE.getDouble(null, G_weight_addr + (edgeIdGetter.getEdgeId(curr_edge3)) * oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Double);
                                    weight_26 = oracle.pgx.runtime.util.vectors.DoubleVectors.innerProduct((G_dest_property_addr + (curr_node * vector_length) * oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Double), (G_dest_property_addr + (opposite_node4 * vector_length) * oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Double), vector_length);

                                    if (weight_26 > $primitive_box$.VALUE_MAX) {
                                        weight_26 = $primitive_box$.VALUE_MAX;
                                    }
                                    else {

                                        if (weight_26 < $primitive_box$.VALUE_MIN) {
                                            weight_26 = $primitive_box$.VALUE_MIN;
                                        }
                                    }

                                    for(int t13 = 0; t13 < vector_length; t13++)
                                    {
                                        oracle.pgx.runtime.util.vectors.DoubleVectors.setValue(Z2, t13, oracle.pgx.runtime.util.vectors.DoubleVectors.getValue(Z2, t13) + ((weight_15 - weight_26) * oracle.pgx.runtime.util.vectors.DoubleVectors.getValue(G_dest_property_addr + (opposite_node4 * vector_length) * oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Double, t13) - lambda * oracle.pgx.runtime.util.vectors.DoubleVectors.getValue(G_dest_property_addr + (curr_node * vector_length) * oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Double, t13)));
                                    }
                                    root_mean_square_error_prv = root_mean_square_error_prv + (weight_15 - weight_26) * (weight_15 - weight_26);
                                }

                                for(int t14 = 0; t14 < vector_length; t14++)
                                {
                                    oracle.pgx.runtime.util.vectors.DoubleVectors.setValue(G_dest_property_next_addr + (curr_node * vector_length) * oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Double, t14, oracle.pgx.runtime.util.vectors.DoubleVectors.getValue(G_dest_property_addr + (curr_node * vector_length) * oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Double, t14) + $primitive_box$.rate * oracle.pgx.runtime.util.vectors.DoubleVectors.getValue(Z2, t14));
                                }

                                oracle.pgx.runtime.util.vectors.DoubleVectors.destroyVector(Z2, vector_length);
                            }
                        }

                        root_mean_square_error.atomicAdd(root_mean_square_error_prv);

                        checkCancellation();
                    }
                });

                //------------------------------------------------------
                // copy dest_property_next into dest_property
                //------------------------------------------------------
                oracle.pgx.runtime.Parallel.foreach(new oracle.pgx.runtime.ThreadPool.ForEachInt(G.numNodes()) {
                    // This copy runs after the update pass has returned, so it replaces the old
                    // vectors only once every vertex has computed its new one.
                    @Override
                    public void doSegment(int t1_from, int t1_to) throws InterruptedException {

                        for (int t1 = t1_from; t1 < t1_to; t1++) {

                            for(int t15 = 0; t15 < vector_length; t15++)
                            {
                                oracle.pgx.runtime.util.vectors.DoubleVectors.setValue(G_dest_property_addr + (t1 * vector_length) * oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Double, t15, oracle.pgx.runtime.util.vectors.DoubleVectors.getValue(G_dest_property_next_addr + (t1 * vector_length) * oracle.pgx.runtime.util.UnsafeUtils.SIZE_OF_Double, t15));
                            }
                        }

                        checkCancellation();
                    }
                });

                // The squared-error sum is divided by 2 * numEdges and square-rooted. An edge from
                // a left vertex to a non-left vertex is visited once from each end, which the
                // factor 2 matches. Example: a sum of 8 over 4 edges gives sqrt(8 / 8) = 1; with
                // no edges the result is NaN.
                root_mean_square_error.set(java.lang.Math.sqrt(root_mean_square_error.get() / (G.numEdges() * 2.0)));
                $primitive_box$.rate = $primitive_box$.rate * change_per_step;
                counter = counter + 1;

                checkCancellation();
            }

            // Returns the RMSE of the last step, or 0.0 when max_step <= 0 and no step runs.
            matrix_factorization_gradient_descent_ret__ = root_mean_square_error.get();
            return matrix_factorization_gradient_descent_ret__;
        } finally {
            cleanup();
        }
    }

    /**
     * Only index 8, the vector property, is an output; indices 0 to 7 are inputs. Other indices or
     * names throw IllegalArgumentException, and a null name throws NullPointerException.
     */
    @Override
    public boolean isOutArg(java.lang.String procedureName, int argIndex) {

        if (procedureName == null) {
            throw new java.lang.NullPointerException("procedureName must not be null");
        }

        switch (procedureName) {
        case "matrix_factorization_gradient_descent":
            switch (argIndex) {
            case 0:
                return false; //_G_WithProperties
            case 1:
                return false; //G_is_left_ext
            case 2:
                return false; //G_weight_ext
            case 3:
                return false; //learning_rate
            case 4:
                return false; //change_per_step
            case 5:
                return false; //lambda
            case 6:
                return false; //max_step
            case 7:
                return false; //vector_length
            case 8:
                return true; //G_dest_property_ext
            default:
                throw new java.lang.IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
            }

        default:
            throw new java.lang.IllegalArgumentException("unknown procedure name: " + procedureName);
        }
    }

}
