/*
 * Fits a vector of vector_length doubles to each vertex by batch gradient descent, so that the dot
 * product of the vectors at an edge's two ends, clamped to [1, 5], moves toward that edge's
 * weight; the procedure returns the root mean square error of the last step. The public entry
 * point picks one of three variants by graph kind: undirected, multi-table, or any other graph,
 * which it treats as directed. Each variant seeds the vectors from uniform() and copies them to a
 * scratch vertex property. It then runs max_step steps, each a parallel pass that reads the
 * current vectors and writes updated ones to the scratch property, followed by a pass that copies
 * them back. Vertices flagged true in the boolean property sum gradient over their outgoing edges
 * and all other vertices over their incoming edges. The worker classes get their inputs through
 * package fields the caller sets before each Parallel.foreach, and they add partial squared-error
 * sums into a shared atomic accumulator.
 */
package oracle.pgx.algorithms;

import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.App;
import oracle.pgx.runtime.Edge;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.Node;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.UndirectedGmGraph;
import oracle.pgx.runtime.annotation.Local;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.annotation.ProxyProcedure;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.scalar.GmAtomicDouble;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.vectors.DoubleVectProperty;
import oracle.pgx.runtime.util.vectors.DoubleVectors;

public final class Matrix_factorization_gradient_descent extends App {
  /**
   * Passes a null TaskContext to the other constructor, so getOrigin() yields whatever App keeps
   * for a null origin.
   */
  public Matrix_factorization_gradient_descent() {
    this(null);
  }

  /**
   * The TaskContext given here is read back through getOrigin() by each procedure. Each procedure
   * passes it to every worker it builds and to the per-step cancellation checks.
   */
  public Matrix_factorization_gradient_descent(TaskContext origin) {
    super(origin);
  }

  /**
   * Routes to a variant by graph kind. UndirectedGmGraph is tested first, so an undirected graph
   * takes the undirected path even if it also reports isMultitable(). Only graphs that are neither
   * undirected nor multi-table reach the directed variant. Every argument is forwarded unchanged
   * and the chosen variant's error value is returned as is.
   */
  @ProxyProcedure
  public double matrix_factorization_gradient_descent(final GmGraphWithProperties _G_WithProperties,
      final @Node String _G_is_left_name, final @Edge String _G_weight_name,
      final double learning_rate, final double change_per_step, final double lambda,
      final int max_step, final int vector_length, final @Node String _G_dest_property_name)
      throws InterruptedException {
    if (_G_WithProperties.getGraph() instanceof UndirectedGmGraph) {
      return matrix_factorization_gradient_descentUndirected0(_G_WithProperties, _G_is_left_name,
          _G_weight_name, learning_rate, change_per_step, lambda, max_step, vector_length,
          _G_dest_property_name);
    }

    // Reached only for graphs that are not undirected; a multi-table graph goes to the variant
    // that resolves properties table by table.
    if (_G_WithProperties.getGraph().isMultitable()) {
      return matrix_factorization_gradient_descentHeterogeneous0(_G_WithProperties,
          _G_is_left_name, _G_weight_name, learning_rate, change_per_step, lambda, max_step,
          vector_length, _G_dest_property_name);
    }

    return matrix_factorization_gradient_descentDirected0(_G_WithProperties, _G_is_left_name,
        _G_weight_name, learning_rate, change_per_step, lambda, max_step, vector_length,
        _G_dest_property_name);
  }

  /**
   * Throws IllegalArgumentException for a graph that is not semi-sorted before entering the try
   * block, so cleanup() does not run on that path. Inside the try, each named property must hold
   * exactly one entry per vertex or per edge, or an IllegalArgumentException is thrown; a property
   * of another type fails its cast. The destination vectors are overwritten with a random start,
   * so values held before the call are lost. If max_step is 0 or less the step loop never runs and
   * 0 is returned, while the destination still holds its random seed.
   */
  @Procedure
  public double matrix_factorization_gradient_descentDirected0(
      final GmGraphWithProperties _G30_WithProperties, final @Node String _G_is_left_name,
      final @Edge String _G_weight_name, final double learning_rate,
      final double change_per_step, final double lambda, final int max_step,
      final int vector_length, final @Node String _G_dest_property_name)
      throws InterruptedException {
    final GmGraph G30 = _G30_WithProperties.getGraph();
    final GmVertexTableWithProperties __G30VertexTable = _G30_WithProperties.getMainVertexTable();
    final GmEdgeTableWithProperties __G30EdgeTable = _G30_WithProperties.getMainEdgeTable();
    if (!G30.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + G30 + " is not semi-sorted");
    }
    try {
      // The boolean flag chooses, per vertex, whether its gradient comes from its outgoing or its
      // incoming edges.
      BooleanProperty _G_is_left =
          (BooleanProperty) _G30_WithProperties.getVertexPropertyByName(_G_is_left_name);
      if (_G_is_left.size() != G30.numVertices()) {
        throw new IllegalArgumentException(
            _G_is_left + " is not a valid " + "node" + " property for " + G30);
      }
      ;
      // Edge weights are the targets the clamped dot products are fitted to; the property is
      // indexed by forward edge position, as the workers use it.
      DoubleProperty _G_weight =
          (DoubleProperty) _G30_WithProperties.getEdgePropertyByName(_G_weight_name);
      if (_G_weight.size() != G30.numEdges()) {
        throw new IllegalArgumentException(
            _G_weight + " is not a valid " + "edge" + " property for " + G30);
      }
      ;
      // The destination property must already exist on the graph as a vector property. It is both
      // the input of every step and the final output.
      DoubleVectProperty _G_dest_property =
          (DoubleVectProperty) _G30_WithProperties.getVertexPropertyByName(_G_dest_property_name);
      if (_G_dest_property.size() != G30.numVertices()) {
        throw new IllegalArgumentException(
            _G_dest_property + " is not a valid " + "node" + " property for " + G30);
      }
      ;
      String _G_dest_property_next_name;
      // Each variant registers its scratch property under its own fixed name: this one ends in $2,
      // the undirected one in $1 and the multi-table one in $0.
      _G_dest_property_next_name = "$_G_dest_property_next$2";
      // One vector of vector_length doubles per vertex. Each step writes new vectors here while
      // the gradient pass still reads the old ones from the destination, so no worker ever reads a
      // neighbour's half-updated vector.
      DoubleVectProperty _G_dest_property_next =
          new DoubleVectProperty(__G30VertexTable.numVertices(), vector_length);
      _G30_WithProperties.addVertexPropertyByName(_G_dest_property_next_name, _G_dest_property_next);

      // The scratch property is both registered on the graph and passed to addResource; the
      // finally block's cleanup() runs on every exit from the try, normal or exceptional.
      addResource(_G_dest_property_next);
      double max_value = 0;
      double min_value = 0;
      double rate = 0;
      int counter = 0;
      double root_mean_square_error = 0;

      root_mean_square_error = 0;
      counter = 0;
      // The rate starts at learning_rate and is multiplied by change_per_step after every step.
      // For example, 0.1 with a factor of 0.5 gives rates 0.1, 0.05 and 0.025 for the first three
      // steps. A factor above 1 makes the rate grow instead.
      rate = learning_rate;

      // The prediction range is fixed at [1, 5] whatever the weights are. A dot product of 0.3 is
      // raised to 1 and one of 7.2 is lowered to 5. An edge weighted 0 therefore always keeps an
      // error of at least 1 in magnitude.
      min_value = 1;
      max_value = 5;
      // Seeds every component of every destination vector with its own uniform() draw, in a plain
      // loop on the calling thread. This finishes before any parallel pass starts, so all workers
      // begin from one fixed state.
      for (int n = 0, bound55 = __G30VertexTable.numVertices(); n < bound55; n++) {
        for (int vect_iter5 = 0, bound54 = vector_length; vect_iter5 < bound54; vect_iter5++) {
          DoubleVectors.setValue(_G_dest_property.get(n), vect_iter5, uniform());
        }
      }
      ;

      // Copies the seeded vectors into the scratch property in parallel over vertex indices [0,
      // numVertices) before the first step.
      _foreach6 _foreach61 = new _foreach6(getRuntimeConfig(), getOrigin());
      _foreach61.G30 = G30;
      _foreach61._G30_WithProperties = _G30_WithProperties;
      _foreach61.__G30VertexTable = __G30VertexTable;
      _foreach61.__G30EdgeTable = __G30EdgeTable;
      _foreach61.vector_length = vector_length;
      _foreach61._G_dest_property = _G_dest_property;
      _foreach61._G_dest_property_next = _G_dest_property_next;
      _foreach61.from = 0;
      _foreach61.to = __G30VertexTable.numVertices();
      // The code reads worker results right after Parallel.foreach calls, so it relies on each
      // pass having finished when the call returns.
      Parallel.foreach(_foreach61);

      // Both step workers are built once, outside the loop, and reused. Their fields are
      // reassigned at the top of every step, which is how the decayed rate reaches them.
      _foreach8 _foreach81 = new _foreach8(getRuntimeConfig(), getOrigin());

      _foreach21 _foreach211 = new _foreach21(getRuntimeConfig(), getOrigin());
      // No convergence test ends the loop; the step count alone bounds it.
      while (counter < max_step) {
        // Each step's squared-error sum starts at 0.
        root_mean_square_error = 0;
        // The worker and its accumulator live across steps, so the accumulator must be set back
        // here or the previous step's sum would carry over.
        _foreach81.root_mean_square_error.set(root_mean_square_error);
        _foreach81._G_dest_property = _G_dest_property;
        _foreach81._G_weight = _G_weight;
        _foreach81.G30 = G30;
        _foreach81._G30_WithProperties = _G30_WithProperties;
        _foreach81.__G30VertexTable = __G30VertexTable;
        _foreach81.__G30EdgeTable = __G30EdgeTable;
        _foreach81.min_value = min_value;
        _foreach81.max_value = max_value;
        _foreach81.lambda = lambda;
        // The rate is a primitive copied into the worker. Skipping this assignment would leave the
        // worker using the previous step's rate.
        _foreach81.rate = rate;
        _foreach81._G_dest_property_next = _G_dest_property_next;
        _foreach81._G_is_left = _G_is_left;
        _foreach81.vector_length = vector_length;
        _foreach81.from = 0;
        _foreach81.to = __G30VertexTable.numVertices();
        // Computes every vertex's new vector into the scratch property and adds every counted
        // squared error to the accumulator. The destination vectors are only read during this
        // pass.
        Parallel.foreach(_foreach81);
        // Every segment has added its partial sum by now, so this is the step's full squared
        // error.
        root_mean_square_error = _foreach81.root_mean_square_error.get();

        _foreach211.G30 = G30;
        _foreach211._G30_WithProperties = _G30_WithProperties;
        _foreach211.__G30VertexTable = __G30VertexTable;
        _foreach211.__G30EdgeTable = __G30EdgeTable;
        _foreach211.vector_length = vector_length;
        _foreach211._G_dest_property_next = _G_dest_property_next;
        _foreach211._G_dest_property = _G_dest_property;
        _foreach211.from = 0;
        _foreach211.to = __G30VertexTable.numVertices();
        // Publishes the step by copying each scratch vector into the destination. It must run
        // after the gradient pass. Copying any earlier would let some vertices compute against
        // updated neighbours while others still used old ones.
        Parallel.foreach(_foreach211);

        counter++;
        rate = rate * change_per_step;
        // An edge from a true-flagged vertex to a false-flagged one is counted once from each end,
        // and the factor 2.0 in the divisor matches that. A true-to-true or false-to-false edge is
        // counted once and a false-to-true edge not at all. For example, a sum of 20 over 10 edges
        // gives sqrt(20 / 20) = 1. The errors were measured before this step's update, and only
        // the last step's value is returned. With no edges, 0.0 / 0.0 gives NaN.
        root_mean_square_error = Math.sqrt(root_mean_square_error / (G30.numEdges() * 2.0));

        // Checked once per step, in addition to the check each worker segment makes at its end.
        checkCancellation(getOrigin());
      }
      return root_mean_square_error;
    } finally {
      // Runs on both normal return and any exception thrown inside the try.
      cleanup();
    }
  }

  /**
   * Follows the directed variant step for step on an undirected graph. Its scratch property has
   * its own name. Every weight lookup goes through the graph's getEdgeIdGetter().getEdgeId(...)
   * rather than using the edge position directly. The same semi-sorted and property-size rules
   * apply, and the semi-sorted check again runs before the try, so a failure there skips
   * cleanup().
   */
  @Procedure
  public double matrix_factorization_gradient_descentUndirected0(
      final GmGraphWithProperties _G31_WithProperties, final @Node String _G_is_left_name,
      final @Edge String _G_weight_name, final double learning_rate,
      final double change_per_step, final double lambda, final int max_step,
      final int vector_length, final @Node String _G_dest_property_name)
      throws InterruptedException {
    // The cast holds because the dispatcher sends only UndirectedGmGraph instances here; a direct
    // call with another graph type fails at this line.
    final UndirectedGmGraph G31 = (UndirectedGmGraph) _G31_WithProperties.getGraph();
    final GmVertexTableWithProperties __G31VertexTable = _G31_WithProperties.getMainVertexTable();
    final GmEdgeTableWithProperties __G31EdgeTable = _G31_WithProperties.getMainEdgeTable();
    if (!G31.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + G31 + " is not semi-sorted");
    }
    try {
      BooleanProperty _G_is_left =
          (BooleanProperty) _G31_WithProperties.getVertexPropertyByName(_G_is_left_name);
      if (_G_is_left.size() != G31.numVertices()) {
        throw new IllegalArgumentException(
            _G_is_left + " is not a valid " + "node" + " property for " + G31);
      }
      ;
      DoubleProperty _G_weight =
          (DoubleProperty) _G31_WithProperties.getEdgePropertyByName(_G_weight_name);
      // The weight property must still have exactly numEdges() entries, even though lookups pass
      // through the edge-id getter.
      if (_G_weight.size() != G31.numEdges()) {
        throw new IllegalArgumentException(
            _G_weight + " is not a valid " + "edge" + " property for " + G31);
      }
      ;
      DoubleVectProperty _G_dest_property =
          (DoubleVectProperty) _G31_WithProperties.getVertexPropertyByName(_G_dest_property_name);
      if (_G_dest_property.size() != G31.numVertices()) {
        throw new IllegalArgumentException(
            _G_dest_property + " is not a valid " + "node" + " property for " + G31);
      }
      ;
      String _G_dest_property_next_name;
      // This name differs from the $2 and $0 names used by the other two variants.
      _G_dest_property_next_name = "$_G_dest_property_next$1";
      DoubleVectProperty _G_dest_property_next =
          new DoubleVectProperty(__G31VertexTable.numVertices(), vector_length);
      _G31_WithProperties.addVertexPropertyByName(_G_dest_property_next_name,
          _G_dest_property_next);

      addResource(_G_dest_property_next);
      double max_value = 0;
      double min_value = 0;
      double rate = 0;
      int counter = 0;
      double root_mean_square_error = 0;

      root_mean_square_error = 0;
      counter = 0;
      rate = learning_rate;

      min_value = 1;
      max_value = 5;
      // Seeds sequentially with uniform() before any worker runs, as in the directed variant.
      for (int n = 0, bound39 = __G31VertexTable.numVertices(); n < bound39; n++) {
        for (int vect_iter5 = 0, bound38 = vector_length; vect_iter5 < bound38; vect_iter5++) {
          DoubleVectors.setValue(_G_dest_property.get(n), vect_iter5, uniform());
        }
      }
      ;

      // Copies the seeds into the scratch property before the first step.
      _foreach25 _foreach251 = new _foreach25(getRuntimeConfig(), getOrigin());
      _foreach251.G31 = G31;
      _foreach251._G31_WithProperties = _G31_WithProperties;
      _foreach251.__G31VertexTable = __G31VertexTable;
      _foreach251.__G31EdgeTable = __G31EdgeTable;
      _foreach251.vector_length = vector_length;
      _foreach251._G_dest_property = _G_dest_property;
      _foreach251._G_dest_property_next = _G_dest_property_next;
      _foreach251.from = 0;
      _foreach251.to = __G31VertexTable.numVertices();
      Parallel.foreach(_foreach251);

      _foreach27 _foreach271 = new _foreach27(getRuntimeConfig(), getOrigin());

      // Both step workers are created once and reused for every step, with their fields reassigned
      // per step.
      _foreach40 _foreach401 = new _foreach40(getRuntimeConfig(), getOrigin());
      while (counter < max_step) {
        root_mean_square_error = 0;
        // Resets the reused worker's accumulator for this step's sum.
        _foreach271.root_mean_square_error.set(root_mean_square_error);
        _foreach271._G_dest_property = _G_dest_property;
        _foreach271._G_weight = _G_weight;
        _foreach271.G31 = G31;
        _foreach271._G31_WithProperties = _G31_WithProperties;
        _foreach271.__G31VertexTable = __G31VertexTable;
        _foreach271.__G31EdgeTable = __G31EdgeTable;
        _foreach271.min_value = min_value;
        _foreach271.max_value = max_value;
        _foreach271.lambda = lambda;
        _foreach271.rate = rate;
        _foreach271._G_dest_property_next = _G_dest_property_next;
        _foreach271._G_is_left = _G_is_left;
        _foreach271.vector_length = vector_length;
        _foreach271.from = 0;
        _foreach271.to = __G31VertexTable.numVertices();
        // For each vertex, writes the old vector plus rate times its summed gradient into the
        // scratch property and accumulates squared errors.
        Parallel.foreach(_foreach271);
        root_mean_square_error = _foreach271.root_mean_square_error.get();

        _foreach401.G31 = G31;
        _foreach401._G31_WithProperties = _G31_WithProperties;
        _foreach401.__G31VertexTable = __G31VertexTable;
        _foreach401.__G31EdgeTable = __G31EdgeTable;
        _foreach401.vector_length = vector_length;
        _foreach401._G_dest_property_next = _G_dest_property_next;
        _foreach401._G_dest_property = _G_dest_property;
        _foreach401.from = 0;
        _foreach401.to = __G31VertexTable.numVertices();
        // Copies the scratch vectors back only after the whole gradient pass has finished.
        Parallel.foreach(_foreach401);

        counter++;
        rate = rate * change_per_step;
        // Same normalization as the directed variant: the squared-error sum divided by twice the
        // graph's numEdges(), then square-rooted.
        root_mean_square_error = Math.sqrt(root_mean_square_error / (G31.numEdges() * 2.0));

        checkCancellation(getOrigin());
      }
      return root_mean_square_error;
    } finally {
      cleanup();
    }
  }

  /**
   * Variant for graphs with several vertex and edge tables, where a vertex is addressed by its
   * table plus an index inside that table. Every pass therefore runs once per vertex table, one
   * Parallel.foreach each, through a single reused worker. Properties are fetched by name from
   * each table inside the workers; this method itself checks only that the graph is semi-sorted.
   */
  @Procedure
  public double matrix_factorization_gradient_descentHeterogeneous0(
      final GmGraphWithProperties _G32_WithProperties, final @Node String _G_is_left_name,
      final @Edge String _G_weight_name, final double learning_rate,
      final double change_per_step, final double lambda, final int max_step,
      final int vector_length, final @Node String _G_dest_property_name)
      throws InterruptedException {
    final GmGraph G32 = _G32_WithProperties.getGraph();
    if (!G32.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + G32 + " is not semi-sorted");
    }
    try {
      String _G_dest_property_next_name;
      _G_dest_property_next_name = "$_G_dest_property_next$0";
      // Adds a scratch vector property, sized to that table's vertex count, to every vertex table
      // under one shared name. Workers can then find it by name in whichever table they are
      // handed.
      for (GmVertexTableWithProperties table0Properties : _G32_WithProperties.getVertexTables()) {
        DoubleVectProperty partial__G_dest_property_next =
            new DoubleVectProperty(table0Properties.numVertices(), vector_length);
        table0Properties.addPropertyByName(_G_dest_property_next_name, partial__G_dest_property_next);
        addResource(partial__G_dest_property_next);
      }
      ;
      double max_value = 0;
      double min_value = 0;
      double rate = 0;
      int counter = 0;
      double root_mean_square_error = 0;

      root_mean_square_error = 0;
      counter = 0;
      rate = learning_rate;

      min_value = 1;
      max_value = 5;
      // Seeds each table's destination vectors with uniform() draws, table by table and vertex by
      // vertex, on the calling thread.
      for (GmVertexTableWithProperties __nVertexTable : _G32_WithProperties.getVertexTables()) {
        DoubleVectProperty __n__G_dest_property =
            (DoubleVectProperty) __nVertexTable.getPropertyByName(_G_dest_property_name);
        for (int n = 0; n < __nVertexTable.numVertices(); n++) {
          for (int vect_iter5 = 0, bound22 = vector_length; vect_iter5 < bound22; vect_iter5++) {
            DoubleVectors.setValue(__n__G_dest_property.get(n), vect_iter5, uniform());
          }
        }
      }
      ;

      // One copy worker serves all tables; its table, labels and range fields are replaced before
      // each table's run.
      _foreach44 _foreach441 = new _foreach44(getRuntimeConfig(), getOrigin());

      for (GmVertexTableWithProperties __grp_dest_property_nextVertexTable : _G32_WithProperties
          .getVertexTables()) {
        GmSetProperty<String> __grp_dest_property_nextLabels =
            __grp_dest_property_nextVertexTable.getVertexLabels();

        {
          _foreach441.__grp_dest_property_nextVertexTable =
              __grp_dest_property_nextVertexTable;
          _foreach441.__grp_dest_property_nextLabels = __grp_dest_property_nextLabels;
          _foreach441.from = 0;
          // The index range is local to the current table, from 0 to that table's vertex count.
          _foreach441.to = __grp_dest_property_nextVertexTable.numVertices();
          _foreach441.G32 = G32;
          _foreach441._G32_WithProperties = _G32_WithProperties;
          _foreach441.vector_length = vector_length;
          _foreach441._G_dest_property_name = _G_dest_property_name;
          _foreach441._G_dest_property_next_name = _G_dest_property_next_name;
          Parallel.foreach(_foreach441);
        }
      }

      // Both step workers are built once and reused across every table and every step.
      _foreach46 _foreach461 = new _foreach46(getRuntimeConfig(), getOrigin());

      _foreach59 _foreach591 = new _foreach59(getRuntimeConfig(), getOrigin());
      while (counter < max_step) {
        root_mean_square_error = 0;
        // Runs the gradient pass one table at a time. A vertex may read neighbours in any table,
        // but it writes only its own table's scratch entry.
        for (GmVertexTableWithProperties __curr_nodeVertexTable : _G32_WithProperties
            .getVertexTables()) {
          GmSetProperty<String> __curr_nodeLabels = __curr_nodeVertexTable.getVertexLabels();

          {
            _foreach461.__curr_nodeVertexTable = __curr_nodeVertexTable;
            _foreach461.__curr_nodeLabels = __curr_nodeLabels;
            _foreach461.from = 0;
            _foreach461.to = __curr_nodeVertexTable.numVertices();
            // The accumulator is reseeded with the running total before each table. After the
            // table loop, root_mean_square_error holds this step's squared errors for all tables.
            _foreach461.root_mean_square_error.set(root_mean_square_error);
            _foreach461._G_dest_property_name = _G_dest_property_name;
            _foreach461._G_weight_name = _G_weight_name;
            _foreach461.G32 = G32;
            _foreach461._G32_WithProperties = _G32_WithProperties;
            _foreach461.min_value = min_value;
            _foreach461.max_value = max_value;
            _foreach461.lambda = lambda;
            // The decayed rate has to be reassigned for every table run, since the worker keeps a
            // copy.
            _foreach461.rate = rate;
            _foreach461._G_dest_property_next_name = _G_dest_property_next_name;
            _foreach461._G_is_left_name = _G_is_left_name;
            _foreach461.vector_length = vector_length;
            Parallel.foreach(_foreach461);
            // Picks up the running total, which now includes this table's errors.
            root_mean_square_error = _foreach461.root_mean_square_error.get();
          }
        }

        // Copies back only after every table's gradient pass has finished. Vertices read
        // neighbours' destination vectors across tables, so an early copy in one table would
        // change what later tables compute.
        for (GmVertexTableWithProperties __grp_dest_propertyVertexTable : _G32_WithProperties
            .getVertexTables()) {
          GmSetProperty<String> __grp_dest_propertyLabels =
              __grp_dest_propertyVertexTable.getVertexLabels();

          {
            _foreach591.__grp_dest_propertyVertexTable =
                __grp_dest_propertyVertexTable;
            _foreach591.__grp_dest_propertyLabels = __grp_dest_propertyLabels;
            _foreach591.from = 0;
            _foreach591.to = __grp_dest_propertyVertexTable.numVertices();
            _foreach591.G32 = G32;
            _foreach591._G32_WithProperties = _G32_WithProperties;
            _foreach591.vector_length = vector_length;
            _foreach591._G_dest_property_next_name = _G_dest_property_next_name;
            _foreach591._G_dest_property_name = _G_dest_property_name;
            Parallel.foreach(_foreach591);
          }
        }

        counter++;
        rate = rate * change_per_step;
        // Normalized by twice the graph's numEdges(), as in the other variants.
        root_mean_square_error = Math.sqrt(root_mean_square_error / (G32.numEdges() * 2.0));

        checkCancellation(getOrigin());
      }
      return root_mean_square_error;
    } finally {
      cleanup();
    }
  }

  /**
   * Computes one edge's contribution for the directed layout. The dot product of the two endpoint
   * vectors, clamped to [min_value, max_value], is the prediction. The error is the edge weight
   * minus that prediction. Error times the opposite vector, minus lambda times the current vector,
   * is added to Z component by component. Z is written through its handle, so the caller's vector
   * receives the sum, while the squared error comes back only as the return value because a double
   * parameter is passed by value. Both properties are looked up by name on every call.
   */
  @Local
  private double update_vectorDirected0(final GmGraphWithProperties _G27_WithProperties,
      final @Node int curr_node,
      final @Node GmVertexTableWithProperties __curr_nodeVertexTableProperties,
      final @Node int opposite_node,
      final @Node GmVertexTableWithProperties __opposite_nodeVertexTableProperties,
      final @Edge long curr_edge,
      final @Edge GmEdgeTableWithProperties __curr_edgeEdgeTableProperties, final double lambda,
      final double max_value, final double min_value, double root_mean_square_error,
      final @Edge String _G_weight_name, final int vector_length, long Z,
      final @Node String _G_dest_property_name) throws InterruptedException {
    final GmGraph G27 = _G27_WithProperties.getGraph();
    final GmVertexTableWithProperties __G27VertexTable = _G27_WithProperties.getMainVertexTable();
    final GmEdgeTableWithProperties __G27EdgeTable = _G27_WithProperties.getMainEdgeTable();
    final GmVertexTableWithProperties __curr_nodeVertexTable = __curr_nodeVertexTableProperties;
    final GmVertexTableWithProperties __opposite_nodeVertexTable =
        __opposite_nodeVertexTableProperties;
    final GmEdgeTableWithProperties __curr_edgeEdgeTable = __curr_edgeEdgeTableProperties;
    DoubleProperty _G_weight =
        (DoubleProperty) _G27_WithProperties.getEdgePropertyByName(_G_weight_name);
    DoubleVectProperty _G_dest_property =
        (DoubleVectProperty) _G27_WithProperties.getVertexPropertyByName(_G_dest_property_name);
    double weight_1 = 0;
    double weight_2 = 0;
    double res_tmp4 = 0;
    // Two vectors are created to hold copies of the endpoint vectors for the dot product.
    long lhs_tmp4 = DoubleVectors.createVector(vector_length);
    long rhs_tmp4 = DoubleVectors.createVector(vector_length);

    res_tmp4 = 0;
    for (int merged40 = 0, bound7 = vector_length; merged40 < bound7; merged40++) {
      DoubleVectors.setValue(lhs_tmp4, merged40,
          DoubleVectors.getValue(_G_dest_property.get(curr_node), merged40));
      DoubleVectors.setValue(rhs_tmp4, merged40,
          DoubleVectors.getValue(_G_dest_property.get(opposite_node), merged40));
      res_tmp4 += DoubleVectors.getValue(lhs_tmp4, merged40) * DoubleVectors.getValue(rhs_tmp4, merged40);
    }
    // The weight is indexed directly by the edge position given.
    weight_1 = _G_weight.get(curr_edge);
    weight_2 = res_tmp4;
    // Clamping happens before the error is formed, so both the gradient and the squared error use
    // the clamped prediction.
    if (weight_2 > max_value) {
      weight_2 = max_value;
    } else if (weight_2 < min_value) {
      weight_2 = min_value;
    }
    ;
    for (int vect_iter26 = 0, bound6 = vector_length; vect_iter26 < bound6; vect_iter26++) {
      DoubleVectors.setValue(Z, vect_iter26, DoubleVectors.getValue(Z, vect_iter26) + ((weight_1 - weight_2)
          * DoubleVectors.getValue(_G_dest_property.get(opposite_node), vect_iter26) - lambda
          * DoubleVectors.getValue(_G_dest_property.get(curr_node), vect_iter26)));
    }
    // Adds (weight − prediction)² to the incoming sum; for a weight of 4 and a prediction of 1.5
    // that is 6.25.
    root_mean_square_error = root_mean_square_error + (weight_1 - weight_2) * (weight_1 - weight_2);

    return root_mean_square_error;
  }

  /**
   * Same per-edge computation as update_vectorDirected0 for an undirected graph, with the weight
   * fetched through the graph's edge-id getter instead of the raw edge position.
   */
  @Local
  private double update_vectorUndirected0(final GmGraphWithProperties _G28_WithProperties,
      final @Node int curr_node,
      final @Node GmVertexTableWithProperties __curr_nodeVertexTableProperties,
      final @Node int opposite_node,
      final @Node GmVertexTableWithProperties __opposite_nodeVertexTableProperties,
      final @Edge long curr_edge,
      final @Edge GmEdgeTableWithProperties __curr_edgeEdgeTableProperties, final double lambda,
      final double max_value, final double min_value, double root_mean_square_error,
      final @Edge String _G_weight_name, final int vector_length, long Z,
      final @Node String _G_dest_property_name) throws InterruptedException {
    final UndirectedGmGraph G28 = (UndirectedGmGraph) _G28_WithProperties.getGraph();
    final GmVertexTableWithProperties __G28VertexTable = _G28_WithProperties.getMainVertexTable();
    final GmEdgeTableWithProperties __G28EdgeTable = _G28_WithProperties.getMainEdgeTable();
    final GmVertexTableWithProperties __curr_nodeVertexTable = __curr_nodeVertexTableProperties;
    final GmVertexTableWithProperties __opposite_nodeVertexTable =
        __opposite_nodeVertexTableProperties;
    final GmEdgeTableWithProperties __curr_edgeEdgeTable = __curr_edgeEdgeTableProperties;
    DoubleProperty _G_weight =
        (DoubleProperty) _G28_WithProperties.getEdgePropertyByName(_G_weight_name);
    DoubleVectProperty _G_dest_property =
        (DoubleVectProperty) _G28_WithProperties.getVertexPropertyByName(_G_dest_property_name);
    double weight_1 = 0;
    double weight_2 = 0;
    double res_tmp4 = 0;
    long lhs_tmp4 = DoubleVectors.createVector(vector_length);
    long rhs_tmp4 = DoubleVectors.createVector(vector_length);

    res_tmp4 = 0;
    for (int merged42 = 0, bound5 = vector_length; merged42 < bound5; merged42++) {
      DoubleVectors.setValue(lhs_tmp4, merged42,
          DoubleVectors.getValue(_G_dest_property.get(curr_node), merged42));
      DoubleVectors.setValue(rhs_tmp4, merged42,
          DoubleVectors.getValue(_G_dest_property.get(opposite_node), merged42));
      res_tmp4 += DoubleVectors.getValue(lhs_tmp4, merged42) * DoubleVectors.getValue(rhs_tmp4, merged42);
    }
    // The edge position is translated by getEdgeIdGetter().getEdgeId before indexing the weight
    // property.
    weight_1 = _G_weight.get(G28.getEdgeIdGetter().getEdgeId(curr_edge));
    weight_2 = res_tmp4;
    if (weight_2 > max_value) {
      weight_2 = max_value;
    } else if (weight_2 < min_value) {
      weight_2 = min_value;
    }
    ;
    for (int vect_iter26 = 0, bound4 = vector_length; vect_iter26 < bound4; vect_iter26++) {
      DoubleVectors.setValue(Z, vect_iter26, DoubleVectors.getValue(Z, vect_iter26) + ((weight_1 - weight_2)
          * DoubleVectors.getValue(_G_dest_property.get(opposite_node), vect_iter26) - lambda
          * DoubleVectors.getValue(_G_dest_property.get(curr_node), vect_iter26)));
    }
    root_mean_square_error = root_mean_square_error + (weight_1 - weight_2) * (weight_1 - weight_2);

    return root_mean_square_error;
  }

  /**
   * Always throws UnsupportedOperationException after reading the graph, so any call fails. The
   * per-edge arithmetic for multi-table graphs is done inline by _foreach46.
   */
  @Local
  private double update_vectorHeterogeneous0(final GmGraphWithProperties _G29_WithProperties,
      final @Node int curr_node,
      final @Node GmVertexTableWithProperties __curr_nodeVertexTable,
      final @Node int opposite_node,
      final @Node GmVertexTableWithProperties __opposite_nodeVertexTable,
      final @Edge long curr_edge,
      final @Edge GmEdgeTableWithProperties __curr_edgeEdgeTable, final double lambda,
      final double max_value, final double min_value, double root_mean_square_error,
      final @Edge String _G_weight_name, final int vector_length, long Z,
      final @Node String _G_dest_property_name) throws InterruptedException {
    final GmGraph G29 = _G29_WithProperties.getGraph();
    throw new UnsupportedOperationException(
        "the following features are not supported for heterogeneous graphs: local procedures");
  }

  /**
   * Copy worker for the directed variant that sets each vertex's scratch vector equal to its
   * destination vector. Each index writes only its own scratch entry and reads only the
   * destination, so segments never touch shared data.
   */
  private final class _foreach6 extends ThreadPool.ForEachInt {

    private final RuntimeConfig __runtimeConfig;

    private final TaskContext __origin;

    private _foreach6(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      super();
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    DoubleVectProperty _G_dest_property_next;

    DoubleVectProperty _G_dest_property;

    int vector_length;

    GmGraph G30;

    GmGraphWithProperties _G30_WithProperties;

    GmVertexTableWithProperties __G30VertexTable;

    GmEdgeTableWithProperties __G30EdgeTable;

    GmVertexTableWithProperties __grp_dest_property_nextVertexTable;

    /**
     * Processes the half-open index range handed out by Parallel.foreach and checks for
     * cancellation once after the whole segment, not per vertex.
     */
    @LoopName("_foreach6")
    @Override
    public void doSegment(int _grp_dest_property_next_from, int _grp_dest_property_next_to)
        throws InterruptedException {
      for (int grp_dest_property_next =
          _grp_dest_property_next_from; grp_dest_property_next < _grp_dest_property_next_to; grp_dest_property_next++) {
        for (int vect_iter6 = 0, bound53 = vector_length; vect_iter6 < bound53; vect_iter6++) {
          DoubleVectors.setValue(_G_dest_property_next.get(grp_dest_property_next), vect_iter6,
              DoubleVectors.getValue(_G_dest_property.get(grp_dest_property_next), vect_iter6));
        }
      }
      Matrix_factorization_gradient_descent.checkCancellation(getOrigin());
    }
  }

  /**
   * Gradient worker for the directed variant. The same instance serves every step, so the caller
   * must set every package field before each Parallel.foreach. It reads only destination vectors
   * and writes only the scratch entry of the vertex it is visiting, so parallel segments do not
   * conflict.
   */
  private final class _foreach8 extends ThreadPool.ForEachInt {

    private final RuntimeConfig __runtimeConfig;

    private final TaskContext __origin;

    private _foreach8(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      super();
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    int vector_length;

    BooleanProperty _G_is_left;

    DoubleVectProperty _G_dest_property_next;

    double rate = 0;

    double lambda;

    double max_value = 0;

    double min_value = 0;

    GmGraph G30;

    DoubleProperty _G_weight;

    DoubleVectProperty _G_dest_property;

    /**
     * Shared by all segments of one pass. Each segment adds to it once; the caller resets it
     * before the pass and reads it afterwards.
     */
    GmAtomicDouble root_mean_square_error = new GmAtomicDouble(0);

    GmGraphWithProperties _G30_WithProperties;

    GmVertexTableWithProperties __G30VertexTable;

    GmEdgeTableWithProperties __G30EdgeTable;

    GmVertexTableWithProperties __curr_nodeVertexTable;

    /**
     * Allocates its working vectors once per segment and reuses them for every vertex in the
     * segment, then destroys them at the end.
     */
    @LoopName("_foreach8")
    @Override
    public void doSegment(int _curr_node_from, int _curr_node_to) throws InterruptedException {
      // Per-segment error sum, added to the shared accumulator only once at the end so threads do
      // not contend on every edge.
      double root_mean_square_error_prv = 0;
      root_mean_square_error_prv = 0;
      // Z0 sums the gradient for true-flagged vertices and Z1 for the others; each is zeroed again
      // for every vertex that uses it.
      long Z0 = DoubleVectors.createVector(vector_length);

      long res_tmp1 = DoubleVectors.createVector(vector_length);
      long lhs_tmp1 = DoubleVectors.createVector(vector_length);
      long rhs_tmp1 = DoubleVectors.createVector(vector_length);

      long lhs_tmp0 = DoubleVectors.createVector(vector_length);
      long rhs_tmp0 = DoubleVectors.createVector(vector_length);

      long Z1 = DoubleVectors.createVector(vector_length);

      long res_tmp3 = DoubleVectors.createVector(vector_length);
      long lhs_tmp3 = DoubleVectors.createVector(vector_length);
      long rhs_tmp3 = DoubleVectors.createVector(vector_length);

      long lhs_tmp2 = DoubleVectors.createVector(vector_length);
      long rhs_tmp2 = DoubleVectors.createVector(vector_length);

      for (int curr_node = _curr_node_from; curr_node < _curr_node_to; curr_node++) {
        // A true flag sums over outgoing edges, with the neighbour at the target end. A false flag
        // sums over incoming edges, with the neighbour at the source end.
        if (_G_is_left.get(curr_node)) {

          // Zeroing is needed because Z0 is reused across the vertices of a segment and would
          // otherwise carry the previous vertex's sum.
          for (int vect_iter7 = 0, bound46 = vector_length; vect_iter7 < bound46; vect_iter7++) {
            DoubleVectors.setValue(Z0, vect_iter7, 0);
          }
          // A vertex's outgoing edges occupy positions begin(v) up to begin(v + 1). A vertex with
          // none leaves Z0 at zero, so its new vector equals its old one.
          long bound45 = __G30EdgeTable.begin(curr_node + 1);
          for (long curr_edge0 = __G30EdgeTable.begin(curr_node); curr_edge0 < bound45; curr_edge0++) {
            GmEdgeTableWithProperties __curr_edge0EdgeTable = __G30EdgeTable;
            int opposite_node0 = -1;
            GmVertexTableWithProperties __opposite_node0VertexTable = null;
            double weight_10 = 0;
            double weight_20 = 0;
            double res_tmp0 = 0;

            // Reset per edge so each dot product starts from zero.
            res_tmp0 = 0;
            for (int vect_iter8 = 0, bound44 = vector_length; vect_iter8 < bound44; vect_iter8++) {
              DoubleVectors.setValue(lhs_tmp0, vect_iter8,
                  DoubleVectors.getValue(_G_dest_property.get(curr_node), vect_iter8));
            }
            weight_10 = _G_weight.get(curr_edge0);

            // nodeIdx gives the target vertex of the forward edge position.
            opposite_node0 = __G30EdgeTable.nodeIdx(curr_edge0);
            __opposite_node0VertexTable = __G30VertexTable;

            // Builds the dot product. For example, with vector_length 2, a current vector (0.5,
            // 0.5) and a neighbour (1.0, 2.0) give 0.5·1.0 + 0.5·2.0 = 1.5.
            for (int merged9 = 0, bound43 = vector_length; merged9 < bound43; merged9++) {
              DoubleVectors.setValue(rhs_tmp0, merged9,
                  DoubleVectors.getValue(_G_dest_property.get(opposite_node0), merged9));
              res_tmp0 += DoubleVectors.getValue(lhs_tmp0, merged9) * DoubleVectors.getValue(rhs_tmp0, merged9);
            }
            weight_20 = res_tmp0;
            // Clamps to [min_value, max_value]; 1.5 lies inside [1, 5] and is kept.
            if (weight_20 > max_value) {
              weight_20 = max_value;
            } else if (weight_20 < min_value) {
              weight_20 = min_value;
            }
            ;
            // With weight 4 the error is 4 − 1.5 = 2.5. With lambda 0.1 this edge adds 2.5·(1.0,
            // 2.0) − 0.1·(0.5, 0.5) = (2.45, 4.95) to Z0. The lambda term is subtracted once per
            // edge, so a vertex with more edges is pulled harder toward zero.
            for (int vect_iter10 = 0, bound42 = vector_length; vect_iter10 < bound42; vect_iter10++) {
              DoubleVectors.setValue(Z0, vect_iter10, DoubleVectors.getValue(Z0, vect_iter10) + ((weight_10
                  - weight_20) * DoubleVectors.getValue(_G_dest_property.get(opposite_node0), vect_iter10)
                  - lambda * DoubleVectors.getValue(_G_dest_property.get(curr_node), vect_iter10)));
            }

            // Adds 2.5² = 6.25 in the example; the error comes from the clamped prediction.
            root_mean_square_error_prv =
                root_mean_square_error_prv + (weight_10 - weight_20) * (weight_10 - weight_20);

          }

          // The new vector is the old one plus rate times Z0, written only to the scratch entry.
          // With rate 0.1 the example gives (0.5 + 0.245, 0.5 + 0.495) = (0.745, 0.995). The
          // destination keeps (0.5, 0.5) until the copy pass.
          for (int merged13 = 0, bound41 = vector_length; merged13 < bound41; merged13++) {
            DoubleVectors.setValue(lhs_tmp1, merged13,
                DoubleVectors.getValue(_G_dest_property.get(curr_node), merged13));
            DoubleVectors.setValue(rhs_tmp1, merged13, rate * DoubleVectors.getValue(Z0, merged13));

            DoubleVectors.setValue(res_tmp1, merged13, 0);
            DoubleVectors.setValue(res_tmp1, merged13, DoubleVectors.getValue(lhs_tmp1, merged13)
                + DoubleVectors.getValue(rhs_tmp1, merged13));

            DoubleVectors.setValue(_G_dest_property_next.get(curr_node), merged13,
                DoubleVectors.getValue(res_tmp1, merged13));
          }

        } else {

          for (int vect_iter15 = 0, bound52 = vector_length; vect_iter15 < bound52; vect_iter15++) {
            DoubleVectors.setValue(Z1, vect_iter15, 0);
          }
          // Incoming edges come through the reverse index. Positions rBegin(v) up to rBegin(v + 1)
          // are mapped by eRev2Idx to the forward edge position, which is the index the weight
          // property and nodeIdxSrc take.
          long bound51 = __G30EdgeTable.rBegin(curr_node + 1);
          for (long _curr_edge1_rev = __G30EdgeTable.rBegin(curr_node); _curr_edge1_rev < bound51; _curr_edge1_rev++) {
            long curr_edge1 = __G30EdgeTable.eRev2Idx(_curr_edge1_rev);
            GmEdgeTableWithProperties __curr_edge1EdgeTable = __G30EdgeTable;
            int opposite_node1 = -1;
            GmVertexTableWithProperties __opposite_node1VertexTable = null;
            double weight_11 = 0;
            double weight_21 = 0;
            double res_tmp2 = 0;

            res_tmp2 = 0;
            for (int vect_iter16 = 0, bound50 = vector_length; vect_iter16 < bound50; vect_iter16++) {
              DoubleVectors.setValue(lhs_tmp2, vect_iter16,
                  DoubleVectors.getValue(_G_dest_property.get(curr_node), vect_iter16));
            }
            weight_11 = _G_weight.get(curr_edge1);

            // nodeIdxSrc gives the source vertex of the forward edge, the neighbour for an
            // incoming edge.
            opposite_node1 = __G30EdgeTable.nodeIdxSrc(curr_edge1);
            __opposite_node1VertexTable = __G30VertexTable;

            for (int merged14 = 0, bound49 = vector_length; merged14 < bound49; merged14++) {
              DoubleVectors.setValue(rhs_tmp2, merged14,
                  DoubleVectors.getValue(_G_dest_property.get(opposite_node1), merged14));
              res_tmp2 += DoubleVectors.getValue(lhs_tmp2, merged14) * DoubleVectors.getValue(rhs_tmp2, merged14);
            }
            weight_21 = res_tmp2;
            if (weight_21 > max_value) {
              weight_21 = max_value;
            } else if (weight_21 < min_value) {
              weight_21 = min_value;
            }
            ;
            // Same gradient term as for outgoing edges, with the source vertex as neighbour.
            for (int vect_iter18 = 0, bound48 = vector_length; vect_iter18 < bound48; vect_iter18++) {
              DoubleVectors.setValue(Z1, vect_iter18, DoubleVectors.getValue(Z1, vect_iter18) + ((weight_11
                  - weight_21) * DoubleVectors.getValue(_G_dest_property.get(opposite_node1), vect_iter18)
                  - lambda * DoubleVectors.getValue(_G_dest_property.get(curr_node), vect_iter18)));
            }

            root_mean_square_error_prv =
                root_mean_square_error_prv + (weight_11 - weight_21) * (weight_11 - weight_21);

          }

          // New vector = old vector + rate · Z1, written only to the scratch entry.
          for (int merged18 = 0, bound47 = vector_length; merged18 < bound47; merged18++) {
            DoubleVectors.setValue(lhs_tmp3, merged18,
                DoubleVectors.getValue(_G_dest_property.get(curr_node), merged18));
            DoubleVectors.setValue(rhs_tmp3, merged18, rate * DoubleVectors.getValue(Z1, merged18));

            DoubleVectors.setValue(res_tmp3, merged18, 0);
            DoubleVectors.setValue(res_tmp3, merged18, DoubleVectors.getValue(lhs_tmp3, merged18)
                + DoubleVectors.getValue(rhs_tmp3, merged18));

            DoubleVectors.setValue(_G_dest_property_next.get(curr_node), merged18,
                DoubleVectors.getValue(res_tmp3, merged18));
          }

        }
      }

      // One atomic add per segment carries this segment's errors into the step total.
      root_mean_square_error.atomicAdd(root_mean_square_error_prv);

      // Each of the twelve vectors created at the top is destroyed with the same length it was
      // created with.
      DoubleVectors.destroyVector(Z0, vector_length);

      DoubleVectors.destroyVector(res_tmp1, vector_length);
      DoubleVectors.destroyVector(lhs_tmp1, vector_length);
      DoubleVectors.destroyVector(rhs_tmp1, vector_length);

      DoubleVectors.destroyVector(lhs_tmp0, vector_length);
      DoubleVectors.destroyVector(rhs_tmp0, vector_length);

      DoubleVectors.destroyVector(Z1, vector_length);

      DoubleVectors.destroyVector(res_tmp3, vector_length);
      DoubleVectors.destroyVector(lhs_tmp3, vector_length);
      DoubleVectors.destroyVector(rhs_tmp3, vector_length);

      DoubleVectors.destroyVector(lhs_tmp2, vector_length);
      DoubleVectors.destroyVector(rhs_tmp2, vector_length);
      Matrix_factorization_gradient_descent.checkCancellation(getOrigin());
    }
  }

  /**
   * Copy-back worker for the directed variant: each index overwrites its own destination vector
   * with its scratch vector, reading no other vertex.
   */
  private final class _foreach21 extends ThreadPool.ForEachInt {

    private final RuntimeConfig __runtimeConfig;

    private final TaskContext __origin;

    private _foreach21(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      super();
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    DoubleVectProperty _G_dest_property;

    DoubleVectProperty _G_dest_property_next;

    int vector_length;

    GmGraph G30;

    GmGraphWithProperties _G30_WithProperties;

    GmVertexTableWithProperties __G30VertexTable;

    GmEdgeTableWithProperties __G30EdgeTable;

    GmVertexTableWithProperties __grp_dest_propertyVertexTable;

    /**
     * Copies components 0 up to vector_length of each vertex in the segment, then checks for
     * cancellation once.
     */
    @LoopName("_foreach21")
    @Override
    public void doSegment(int _grp_dest_property_from, int _grp_dest_property_to)
        throws InterruptedException {
      for (int grp_dest_property =
          _grp_dest_property_from; grp_dest_property < _grp_dest_property_to; grp_dest_property++) {
        for (int vect_iter23 = 0, bound40 = vector_length; vect_iter23 < bound40; vect_iter23++) {
          DoubleVectors.setValue(_G_dest_property.get(grp_dest_property), vect_iter23,
              DoubleVectors.getValue(_G_dest_property_next.get(grp_dest_property), vect_iter23));
        }
      }
      Matrix_factorization_gradient_descent.checkCancellation(getOrigin());
    }
  }

  /**
   * Initial copy worker for the undirected variant. It works exactly like _foreach6 but carries
   * the undirected graph type in its fields.
   */
  private final class _foreach25 extends ThreadPool.ForEachInt {

    private final RuntimeConfig __runtimeConfig;

    private final TaskContext __origin;

    private _foreach25(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      super();
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    DoubleVectProperty _G_dest_property_next;

    DoubleVectProperty _G_dest_property;

    int vector_length;

    UndirectedGmGraph G31;

    GmGraphWithProperties _G31_WithProperties;

    GmVertexTableWithProperties __G31VertexTable;

    GmEdgeTableWithProperties __G31EdgeTable;

    GmVertexTableWithProperties __grp_dest_property_nextVertexTable;

    @LoopName("_foreach25")
    @Override
    public void doSegment(int _grp_dest_property_next_from, int _grp_dest_property_next_to)
        throws InterruptedException {
      for (int grp_dest_property_next =
          _grp_dest_property_next_from; grp_dest_property_next < _grp_dest_property_next_to; grp_dest_property_next++) {
        for (int vect_iter6 = 0, bound37 = vector_length; vect_iter6 < bound37; vect_iter6++) {
          DoubleVectors.setValue(_G_dest_property_next.get(grp_dest_property_next), vect_iter6,
              DoubleVectors.getValue(_G_dest_property.get(grp_dest_property_next), vect_iter6));
        }
      }
      Matrix_factorization_gradient_descent.checkCancellation(getOrigin());
    }
  }

  /**
   * Gradient worker for the undirected variant. Its logic is that of _foreach8, except that each
   * weight is read through the graph's edge-id getter, for outgoing and incoming edges alike.
   */
  private final class _foreach27 extends ThreadPool.ForEachInt {

    private final RuntimeConfig __runtimeConfig;

    private final TaskContext __origin;

    private _foreach27(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      super();
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    int vector_length;

    BooleanProperty _G_is_left;

    DoubleVectProperty _G_dest_property_next;

    double rate = 0;

    double lambda;

    double max_value = 0;

    double min_value = 0;

    UndirectedGmGraph G31;

    DoubleProperty _G_weight;

    DoubleVectProperty _G_dest_property;

    /**
     * Reset by the caller before each step and read after the pass; each segment adds to it once.
     */
    GmAtomicDouble root_mean_square_error = new GmAtomicDouble(0);

    GmGraphWithProperties _G31_WithProperties;

    GmVertexTableWithProperties __G31VertexTable;

    GmEdgeTableWithProperties __G31EdgeTable;

    GmVertexTableWithProperties __curr_nodeVertexTable;

    @LoopName("_foreach27")
    @Override
    public void doSegment(int _curr_node_from, int _curr_node_to) throws InterruptedException {
      double root_mean_square_error_prv = 0;
      root_mean_square_error_prv = 0;
      long Z0 = DoubleVectors.createVector(vector_length);

      long res_tmp1 = DoubleVectors.createVector(vector_length);
      long lhs_tmp1 = DoubleVectors.createVector(vector_length);
      long rhs_tmp1 = DoubleVectors.createVector(vector_length);

      long lhs_tmp0 = DoubleVectors.createVector(vector_length);
      long rhs_tmp0 = DoubleVectors.createVector(vector_length);

      long Z1 = DoubleVectors.createVector(vector_length);

      long res_tmp3 = DoubleVectors.createVector(vector_length);
      long lhs_tmp3 = DoubleVectors.createVector(vector_length);
      long rhs_tmp3 = DoubleVectors.createVector(vector_length);

      long lhs_tmp2 = DoubleVectors.createVector(vector_length);
      long rhs_tmp2 = DoubleVectors.createVector(vector_length);

      for (int curr_node = _curr_node_from; curr_node < _curr_node_to; curr_node++) {
        // True-flagged vertices sum over the positions from begin and the others over the
        // positions from rBegin, as in the directed worker.
        if (_G_is_left.get(curr_node)) {

          for (int vect_iter7 = 0, bound30 = vector_length; vect_iter7 < bound30; vect_iter7++) {
            DoubleVectors.setValue(Z0, vect_iter7, 0);
          }
          // Outgoing positions are begin(v) up to begin(v + 1) of the undirected graph's edge
          // table.
          long bound29 = __G31EdgeTable.begin(curr_node + 1);
          for (long curr_edge0 = __G31EdgeTable.begin(curr_node); curr_edge0 < bound29; curr_edge0++) {
            GmEdgeTableWithProperties __curr_edge0EdgeTable = __G31EdgeTable;
            int opposite_node0 = -1;
            GmVertexTableWithProperties __opposite_node0VertexTable = null;
            double weight_10 = 0;
            double weight_20 = 0;
            double res_tmp0 = 0;

            res_tmp0 = 0;
            for (int vect_iter8 = 0, bound28 = vector_length; vect_iter8 < bound28; vect_iter8++) {
              DoubleVectors.setValue(lhs_tmp0, vect_iter8,
                  DoubleVectors.getValue(_G_dest_property.get(curr_node), vect_iter8));
            }
            // The forward edge position goes through getEdgeIdGetter().getEdgeId before the weight
            // lookup.
            weight_10 = _G_weight.get(G31.getEdgeIdGetter().getEdgeId(curr_edge0));

            opposite_node0 = __G31EdgeTable.nodeIdx(curr_edge0);
            __opposite_node0VertexTable = __G31VertexTable;

            for (int merged19 = 0, bound27 = vector_length; merged19 < bound27; merged19++) {
              DoubleVectors.setValue(rhs_tmp0, merged19,
                  DoubleVectors.getValue(_G_dest_property.get(opposite_node0), merged19));
              res_tmp0 += DoubleVectors.getValue(lhs_tmp0, merged19) * DoubleVectors.getValue(rhs_tmp0, merged19);
            }
            weight_20 = res_tmp0;
            if (weight_20 > max_value) {
              weight_20 = max_value;
            } else if (weight_20 < min_value) {
              weight_20 = min_value;
            }
            ;
            for (int vect_iter10 = 0, bound26 = vector_length; vect_iter10 < bound26; vect_iter10++) {
              DoubleVectors.setValue(Z0, vect_iter10, DoubleVectors.getValue(Z0, vect_iter10) + ((weight_10
                  - weight_20) * DoubleVectors.getValue(_G_dest_property.get(opposite_node0), vect_iter10)
                  - lambda * DoubleVectors.getValue(_G_dest_property.get(curr_node), vect_iter10)));
            }

            root_mean_square_error_prv =
                root_mean_square_error_prv + (weight_10 - weight_20) * (weight_10 - weight_20);

          }

          // Writes old vector + rate · Z0 into the scratch entry only.
          for (int merged23 = 0, bound25 = vector_length; merged23 < bound25; merged23++) {
            DoubleVectors.setValue(lhs_tmp1, merged23,
                DoubleVectors.getValue(_G_dest_property.get(curr_node), merged23));
            DoubleVectors.setValue(rhs_tmp1, merged23, rate * DoubleVectors.getValue(Z0, merged23));

            DoubleVectors.setValue(res_tmp1, merged23, 0);
            DoubleVectors.setValue(res_tmp1, merged23, DoubleVectors.getValue(lhs_tmp1, merged23)
                + DoubleVectors.getValue(rhs_tmp1, merged23));

            DoubleVectors.setValue(_G_dest_property_next.get(curr_node), merged23,
                DoubleVectors.getValue(res_tmp1, merged23));
          }

        } else {

          for (int vect_iter15 = 0, bound36 = vector_length; vect_iter15 < bound36; vect_iter15++) {
            DoubleVectors.setValue(Z1, vect_iter15, 0);
          }
          long bound35 = __G31EdgeTable.rBegin(curr_node + 1);
          // Reverse positions are mapped by eRev2Idx to forward ones. Those pass through the
          // edge-id getter for the weight, and go to nodeIdxSrc directly for the neighbour.
          for (long _curr_edge1_rev = __G31EdgeTable.rBegin(curr_node); _curr_edge1_rev < bound35; _curr_edge1_rev++) {
            long curr_edge1 = __G31EdgeTable.eRev2Idx(_curr_edge1_rev);
            GmEdgeTableWithProperties __curr_edge1EdgeTable = __G31EdgeTable;
            int opposite_node1 = -1;
            GmVertexTableWithProperties __opposite_node1VertexTable = null;
            double weight_11 = 0;
            double weight_21 = 0;
            double res_tmp2 = 0;

            res_tmp2 = 0;
            for (int vect_iter16 = 0, bound34 = vector_length; vect_iter16 < bound34; vect_iter16++) {
              DoubleVectors.setValue(lhs_tmp2, vect_iter16,
                  DoubleVectors.getValue(_G_dest_property.get(curr_node), vect_iter16));
            }
            // Uses the same id translation as the outgoing-edge branch.
            weight_11 = _G_weight.get(G31.getEdgeIdGetter().getEdgeId(curr_edge1));

            opposite_node1 = __G31EdgeTable.nodeIdxSrc(curr_edge1);
            __opposite_node1VertexTable = __G31VertexTable;

            for (int merged24 = 0, bound33 = vector_length; merged24 < bound33; merged24++) {
              DoubleVectors.setValue(rhs_tmp2, merged24,
                  DoubleVectors.getValue(_G_dest_property.get(opposite_node1), merged24));
              res_tmp2 += DoubleVectors.getValue(lhs_tmp2, merged24) * DoubleVectors.getValue(rhs_tmp2, merged24);
            }
            weight_21 = res_tmp2;
            if (weight_21 > max_value) {
              weight_21 = max_value;
            } else if (weight_21 < min_value) {
              weight_21 = min_value;
            }
            ;
            for (int vect_iter18 = 0, bound32 = vector_length; vect_iter18 < bound32; vect_iter18++) {
              DoubleVectors.setValue(Z1, vect_iter18, DoubleVectors.getValue(Z1, vect_iter18) + ((weight_11
                  - weight_21) * DoubleVectors.getValue(_G_dest_property.get(opposite_node1), vect_iter18)
                  - lambda * DoubleVectors.getValue(_G_dest_property.get(curr_node), vect_iter18)));
            }

            root_mean_square_error_prv =
                root_mean_square_error_prv + (weight_11 - weight_21) * (weight_11 - weight_21);

          }

          for (int merged28 = 0, bound31 = vector_length; merged28 < bound31; merged28++) {
            DoubleVectors.setValue(lhs_tmp3, merged28,
                DoubleVectors.getValue(_G_dest_property.get(curr_node), merged28));
            DoubleVectors.setValue(rhs_tmp3, merged28, rate * DoubleVectors.getValue(Z1, merged28));

            DoubleVectors.setValue(res_tmp3, merged28, 0);
            DoubleVectors.setValue(res_tmp3, merged28, DoubleVectors.getValue(lhs_tmp3, merged28)
                + DoubleVectors.getValue(rhs_tmp3, merged28));

            DoubleVectors.setValue(_G_dest_property_next.get(curr_node), merged28,
                DoubleVectors.getValue(res_tmp3, merged28));
          }

        }
      }

      // Adds the segment's partial sum to the step total once.
      root_mean_square_error.atomicAdd(root_mean_square_error_prv);

      DoubleVectors.destroyVector(Z0, vector_length);

      DoubleVectors.destroyVector(res_tmp1, vector_length);
      DoubleVectors.destroyVector(lhs_tmp1, vector_length);
      DoubleVectors.destroyVector(rhs_tmp1, vector_length);

      DoubleVectors.destroyVector(lhs_tmp0, vector_length);
      DoubleVectors.destroyVector(rhs_tmp0, vector_length);

      DoubleVectors.destroyVector(Z1, vector_length);

      DoubleVectors.destroyVector(res_tmp3, vector_length);
      DoubleVectors.destroyVector(lhs_tmp3, vector_length);
      DoubleVectors.destroyVector(rhs_tmp3, vector_length);

      DoubleVectors.destroyVector(lhs_tmp2, vector_length);
      DoubleVectors.destroyVector(rhs_tmp2, vector_length);
      Matrix_factorization_gradient_descent.checkCancellation(getOrigin());
    }
  }

  /**
   * Copy-back worker for the undirected variant, identical in effect to _foreach21.
   */
  private final class _foreach40 extends ThreadPool.ForEachInt {

    private final RuntimeConfig __runtimeConfig;

    private final TaskContext __origin;

    private _foreach40(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      super();
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    DoubleVectProperty _G_dest_property;

    DoubleVectProperty _G_dest_property_next;

    int vector_length;

    UndirectedGmGraph G31;

    GmGraphWithProperties _G31_WithProperties;

    GmVertexTableWithProperties __G31VertexTable;

    GmEdgeTableWithProperties __G31EdgeTable;

    GmVertexTableWithProperties __grp_dest_propertyVertexTable;

    @LoopName("_foreach40")
    @Override
    public void doSegment(int _grp_dest_property_from, int _grp_dest_property_to)
        throws InterruptedException {
      for (int grp_dest_property =
          _grp_dest_property_from; grp_dest_property < _grp_dest_property_to; grp_dest_property++) {
        for (int vect_iter23 = 0, bound24 = vector_length; vect_iter23 < bound24; vect_iter23++) {
          DoubleVectors.setValue(_G_dest_property.get(grp_dest_property), vect_iter23,
              DoubleVectors.getValue(_G_dest_property_next.get(grp_dest_property), vect_iter23));
        }
      }
      Matrix_factorization_gradient_descent.checkCancellation(getOrigin());
    }
  }

  /**
   * Per-table copy worker for the multi-table variant. The caller sets the table and its index
   * range before each run, and indices are local to that table.
   */
  private final class _foreach44 extends ThreadPool.ForEachInt {

    private final RuntimeConfig __runtimeConfig;

    private final TaskContext __origin;

    private _foreach44(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      super();
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    String _G_dest_property_next_name;

    String _G_dest_property_name;

    int vector_length;

    GmGraph G32;

    GmGraphWithProperties _G32_WithProperties;

    GmVertexTableWithProperties __grp_dest_property_nextVertexTable;

    GmSetProperty<String> __grp_dest_property_nextLabels;

    @LoopName("_foreach44")
    @Override
    public void doSegment(int _grp_dest_property_next_from, int _grp_dest_property_next_to)
        throws InterruptedException {
      // Both properties are resolved by name once per segment from the table currently assigned,
      // so a table lacking either name fails here.
      DoubleVectProperty __grp_dest_property_next__G_dest_property =
          (DoubleVectProperty) __grp_dest_property_nextVertexTable
              .getPropertyByName(_G_dest_property_name);
      DoubleVectProperty __grp_dest_property_next__G_dest_property_next =
          (DoubleVectProperty) __grp_dest_property_nextVertexTable
              .getPropertyByName(_G_dest_property_next_name);

      for (int grp_dest_property_next =
          _grp_dest_property_next_from; grp_dest_property_next < _grp_dest_property_next_to; grp_dest_property_next++) {
        for (int vect_iter6 = 0, bound21 = vector_length; vect_iter6 < bound21; vect_iter6++) {
          DoubleVectors.setValue(
              __grp_dest_property_next__G_dest_property_next.get(grp_dest_property_next),
              vect_iter6,
              DoubleVectors.getValue(
                  __grp_dest_property_next__G_dest_property.get(grp_dest_property_next),
                  vect_iter6));
        }
      }
      Matrix_factorization_gradient_descent.checkCancellation(getOrigin());
    }
  }

  /**
   * Gradient worker for the multi-table variant. It processes one vertex table per run, and the
   * caller swaps the table fields between runs. For each vertex it walks every edge table that has
   * this vertex table as source (true flag) or as destination (false flag). The neighbour's vector
   * is looked up by name in the neighbour's own table. Only the visited vertex's scratch entry is
   * written.
   */
  private final class _foreach46 extends ThreadPool.ForEachInt {

    private final RuntimeConfig __runtimeConfig;

    private final TaskContext __origin;

    private _foreach46(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      super();
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    int vector_length;

    String _G_is_left_name;

    String _G_dest_property_next_name;

    double rate = 0;

    double lambda;

    double max_value = 0;

    double min_value = 0;

    GmGraph G32;

    String _G_weight_name;

    String _G_dest_property_name;

    /**
     * Unlike the other gradient workers, this accumulator is reseeded with the running total
     * before each table, so after all tables it holds the step's sum.
     */
    GmAtomicDouble root_mean_square_error = new GmAtomicDouble(0);

    GmGraphWithProperties _G32_WithProperties;

    GmVertexTableWithProperties __curr_nodeVertexTable;

    GmSetProperty<String> __curr_nodeLabels;

    @LoopName("_foreach46")
    @Override
    public void doSegment(int _curr_node_from, int _curr_node_to) throws InterruptedException {
      // The current table's destination, scratch and flag properties are resolved once per
      // segment.
      DoubleVectProperty __curr_node__G_dest_property =
          (DoubleVectProperty) __curr_nodeVertexTable.getPropertyByName(_G_dest_property_name);
      DoubleVectProperty __curr_node__G_dest_property_next =
          (DoubleVectProperty) __curr_nodeVertexTable.getPropertyByName(_G_dest_property_next_name);
      BooleanProperty __curr_node__G_is_left =
          (BooleanProperty) __curr_nodeVertexTable.getPropertyByName(_G_is_left_name);

      double root_mean_square_error_prv = 0;
      root_mean_square_error_prv = 0;
      long Z0 = DoubleVectors.createVector(vector_length);

      long res_tmp1 = DoubleVectors.createVector(vector_length);
      long lhs_tmp1 = DoubleVectors.createVector(vector_length);
      long rhs_tmp1 = DoubleVectors.createVector(vector_length);

      long lhs_tmp0 = DoubleVectors.createVector(vector_length);
      long rhs_tmp0 = DoubleVectors.createVector(vector_length);

      long Z1 = DoubleVectors.createVector(vector_length);

      long res_tmp3 = DoubleVectors.createVector(vector_length);
      long lhs_tmp3 = DoubleVectors.createVector(vector_length);
      long rhs_tmp3 = DoubleVectors.createVector(vector_length);

      long lhs_tmp2 = DoubleVectors.createVector(vector_length);
      long rhs_tmp2 = DoubleVectors.createVector(vector_length);

      for (int curr_node = _curr_node_from; curr_node < _curr_node_to; curr_node++) {
        if (__curr_node__G_is_left.get(curr_node)) {

          for (int vect_iter7 = 0, bound14 = vector_length; vect_iter7 < bound14; vect_iter7++) {
            DoubleVectors.setValue(Z0, vect_iter7, 0);
          }

          // A vertex's outgoing edges can lie in several edge tables, so each table whose source
          // is this vertex table is scanned in turn.
          for (GmEdgeTableWithProperties __curr_edge0EdgeTable : __curr_nodeVertexTable
              .getEdgeTablesWhereSource()) {
            // Each edge table has its own begin array, indexed by vertex position in the source
            // table.
            LongArray curr_edge0Begin0 = __curr_edge0EdgeTable.getBegin();
            GmStringProperty ___curr_edge0_nbrEdgeLabels =
                (GmStringProperty) __curr_edge0EdgeTable.getLabels();

            // The weight property is fetched per edge table because each table stores its own edge
            // properties.
            DoubleProperty __curr_edge0__G_weight =
                (DoubleProperty) __curr_edge0EdgeTable.getPropertyByName(_G_weight_name);
            DoubleVectProperty __u__G_dest_property =
                (DoubleVectProperty) __curr_nodeVertexTable
                    .getPropertyByName(_G_dest_property_name);

            // Range begin[v] up to begin[v + 1] of this edge table's array, with positions local
            // to this table.
            for (
                long bound13 =
                    curr_edge0Begin0.get(curr_node + 1),
                    curr_edge0 = curr_edge0Begin0.get(curr_node);
                curr_edge0 < bound13; curr_edge0++) {
              int opposite_node0 = -1;
              GmVertexTableWithProperties __opposite_node0VertexTable = null;
              double weight_10 = 0;
              double weight_20 = 0;
              double res_tmp0 = 0;

              res_tmp0 = 0;
              for (int vect_iter8 = 0, bound12 =
                  vector_length; vect_iter8 < bound12; vect_iter8++) {
                DoubleVectors.setValue(lhs_tmp0, vect_iter8,
                    DoubleVectors.getValue(__curr_node__G_dest_property.get(curr_node), vect_iter8));
              }
              weight_10 = __curr_edge0__G_weight.get(curr_edge0);

              opposite_node0 = __curr_edge0EdgeTable.nodeIdx(curr_edge0);
              // The neighbour lives in this edge table's destination table and is indexed within
              // it.
              __opposite_node0VertexTable = __curr_edge0EdgeTable.getDestinationTable();

              for (int merged29 = 0, bound11 = vector_length; merged29 < bound11; merged29++) {
                // The neighbour's vector is read from the destination property of the neighbour's
                // table, looked up by name for each component.
                DoubleVectors.setValue(rhs_tmp0, merged29,
                    DoubleVectors.getValue(((DoubleVectProperty) __opposite_node0VertexTable
                        .getPropertyByName(_G_dest_property_name)).get(opposite_node0), merged29));
                res_tmp0 += DoubleVectors.getValue(lhs_tmp0, merged29) * DoubleVectors.getValue(rhs_tmp0, merged29);
              }
              weight_20 = res_tmp0;
              if (weight_20 > max_value) {
                weight_20 = max_value;
              } else if (weight_20 < min_value) {
                weight_20 = min_value;
              }
              ;
              for (int vect_iter10 = 0, bound10 =
                  vector_length; vect_iter10 < bound10; vect_iter10++) {
                // Same gradient term as the single-table workers, with the neighbour's vector read
                // from its own table's property.
                DoubleVectors.setValue(Z0, vect_iter10,
                    DoubleVectors.getValue(Z0, vect_iter10) + ((weight_10 - weight_20)
                        * DoubleVectors.getValue(
                            ((DoubleVectProperty) __opposite_node0VertexTable
                                .getPropertyByName(_G_dest_property_name)).get(opposite_node0),
                            vect_iter10)
                        - lambda
                            * DoubleVectors
                                .getValue(__curr_node__G_dest_property.get(curr_node),
                                    vect_iter10)));
              }

              root_mean_square_error_prv =
                  root_mean_square_error_prv + (weight_10 - weight_20) * (weight_10 - weight_20);

            }
          }

          // New vector = old vector + rate · Z0, stored in the current table's scratch property.
          for (int merged33 = 0, bound9 = vector_length; merged33 < bound9; merged33++) {
            DoubleVectors.setValue(lhs_tmp1, merged33,
                DoubleVectors.getValue(__curr_node__G_dest_property.get(curr_node), merged33));
            DoubleVectors.setValue(rhs_tmp1, merged33, rate * DoubleVectors.getValue(Z0, merged33));

            DoubleVectors.setValue(res_tmp1, merged33, 0);
            DoubleVectors.setValue(res_tmp1, merged33, DoubleVectors.getValue(lhs_tmp1, merged33)
                + DoubleVectors.getValue(rhs_tmp1, merged33));

            DoubleVectors.setValue(__curr_node__G_dest_property_next.get(curr_node), merged33,
                DoubleVectors.getValue(res_tmp1, merged33));
          }

        } else {

          for (int vect_iter15 = 0, bound20 = vector_length; vect_iter15 < bound20; vect_iter15++) {
            DoubleVectors.setValue(Z1, vect_iter15, 0);
          }

          // Incoming edges can come from several edge tables; each table whose destination is this
          // vertex table is scanned.
          for (GmEdgeTableWithProperties __curr_edge1EdgeTable : __curr_nodeVertexTable
              .getEdgeTablesWhereDestination()) {
            // The rBegin array of each edge table is indexed by vertex position in that table's
            // destination table.
            LongArray curr_edge1Begin0 = __curr_edge1EdgeTable.getRBegin();
            GmStringProperty ___curr_edge1_nbrEdgeLabels =
                (GmStringProperty) __curr_edge1EdgeTable.getLabels();

            DoubleProperty __curr_edge1__G_weight =
                (DoubleProperty) __curr_edge1EdgeTable.getPropertyByName(_G_weight_name);
            DoubleVectProperty __u__G_dest_property =
                (DoubleVectProperty) __curr_nodeVertexTable
                    .getPropertyByName(_G_dest_property_name);

            for (
                long bound19 =
                    curr_edge1Begin0.get(curr_node + 1), _curr_edge1_rev =
                        curr_edge1Begin0.get(curr_node); _curr_edge1_rev < bound19; _curr_edge1_rev++) {
              // The reverse position is mapped to the forward position in this edge table, which
              // indexes both weight and source lookups.
              long curr_edge1 = __curr_edge1EdgeTable.eRev2Idx(_curr_edge1_rev);
              int opposite_node1 = -1;
              GmVertexTableWithProperties __opposite_node1VertexTable = null;
              double weight_11 = 0;
              double weight_21 = 0;
              double res_tmp2 = 0;

              res_tmp2 = 0;
              for (int vect_iter16 = 0, bound18 =
                  vector_length; vect_iter16 < bound18; vect_iter16++) {
                DoubleVectors.setValue(lhs_tmp2, vect_iter16,
                    DoubleVectors.getValue(__curr_node__G_dest_property.get(curr_node), vect_iter16));
              }
              weight_11 = __curr_edge1__G_weight.get(curr_edge1);

              opposite_node1 = __curr_edge1EdgeTable.nodeIdxSrc(curr_edge1);
              // The neighbour lives in the edge table's source table.
              __opposite_node1VertexTable = __curr_edge1EdgeTable.getSourceTable();

              for (int merged34 = 0, bound17 = vector_length; merged34 < bound17; merged34++) {
                DoubleVectors.setValue(rhs_tmp2, merged34,
                    DoubleVectors.getValue(((DoubleVectProperty) __opposite_node1VertexTable
                        .getPropertyByName(_G_dest_property_name)).get(opposite_node1), merged34));
                res_tmp2 += DoubleVectors.getValue(lhs_tmp2, merged34) * DoubleVectors.getValue(rhs_tmp2, merged34);
              }
              weight_21 = res_tmp2;
              if (weight_21 > max_value) {
                weight_21 = max_value;
              } else if (weight_21 < min_value) {
                weight_21 = min_value;
              }
              ;
              for (int vect_iter18 = 0, bound16 =
                  vector_length; vect_iter18 < bound16; vect_iter18++) {
                DoubleVectors.setValue(Z1, vect_iter18,
                    DoubleVectors.getValue(Z1, vect_iter18) + ((weight_11 - weight_21)
                        * DoubleVectors.getValue(
                            ((DoubleVectProperty) __opposite_node1VertexTable
                                .getPropertyByName(_G_dest_property_name)).get(opposite_node1),
                            vect_iter18)
                        - lambda
                            * DoubleVectors
                                .getValue(__curr_node__G_dest_property.get(curr_node),
                                    vect_iter18)));
              }

              root_mean_square_error_prv =
                  root_mean_square_error_prv + (weight_11 - weight_21) * (weight_11 - weight_21);

            }
          }

          // New vector = old vector + rate · Z1, stored in the current table's scratch property.
          for (int merged38 = 0, bound15 = vector_length; merged38 < bound15; merged38++) {
            DoubleVectors.setValue(lhs_tmp3, merged38,
                DoubleVectors.getValue(__curr_node__G_dest_property.get(curr_node), merged38));
            DoubleVectors.setValue(rhs_tmp3, merged38, rate * DoubleVectors.getValue(Z1, merged38));

            DoubleVectors.setValue(res_tmp3, merged38, 0);
            DoubleVectors.setValue(res_tmp3, merged38, DoubleVectors.getValue(lhs_tmp3, merged38)
                + DoubleVectors.getValue(rhs_tmp3, merged38));

            DoubleVectors.setValue(__curr_node__G_dest_property_next.get(curr_node), merged38,
                DoubleVectors.getValue(res_tmp3, merged38));
          }

        }
      }

      // Adds this segment's errors onto the total carried in from earlier tables.
      root_mean_square_error.atomicAdd(root_mean_square_error_prv);

      DoubleVectors.destroyVector(Z0, vector_length);

      DoubleVectors.destroyVector(res_tmp1, vector_length);
      DoubleVectors.destroyVector(lhs_tmp1, vector_length);
      DoubleVectors.destroyVector(rhs_tmp1, vector_length);

      DoubleVectors.destroyVector(lhs_tmp0, vector_length);
      DoubleVectors.destroyVector(rhs_tmp0, vector_length);

      DoubleVectors.destroyVector(Z1, vector_length);

      DoubleVectors.destroyVector(res_tmp3, vector_length);
      DoubleVectors.destroyVector(lhs_tmp3, vector_length);
      DoubleVectors.destroyVector(rhs_tmp3, vector_length);

      DoubleVectors.destroyVector(lhs_tmp2, vector_length);
      DoubleVectors.destroyVector(rhs_tmp2, vector_length);
      Matrix_factorization_gradient_descent.checkCancellation(getOrigin());
    }
  }

  /**
   * Per-table copy-back worker for the multi-table variant. It overwrites each destination vector
   * in the assigned table with its scratch vector, using table-local indices.
   */
  private final class _foreach59 extends ThreadPool.ForEachInt {

    private final RuntimeConfig __runtimeConfig;

    private final TaskContext __origin;

    private _foreach59(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      super();
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    String _G_dest_property_name;

    String _G_dest_property_next_name;

    int vector_length;

    GmGraph G32;

    GmGraphWithProperties _G32_WithProperties;

    GmVertexTableWithProperties __grp_dest_propertyVertexTable;

    GmSetProperty<String> __grp_dest_propertyLabels;

    @LoopName("_foreach59")
    @Override
    public void doSegment(int _grp_dest_property_from, int _grp_dest_property_to)
        throws InterruptedException {
      // Both properties are resolved by name from the assigned table once per segment.
      DoubleVectProperty __grp_dest_property__G_dest_property_next =
          (DoubleVectProperty) __grp_dest_propertyVertexTable
              .getPropertyByName(_G_dest_property_next_name);
      DoubleVectProperty __grp_dest_property__G_dest_property =
          (DoubleVectProperty) __grp_dest_propertyVertexTable
              .getPropertyByName(_G_dest_property_name);

      for (int grp_dest_property =
          _grp_dest_property_from; grp_dest_property < _grp_dest_property_to; grp_dest_property++) {
        for (int vect_iter23 = 0, bound8 = vector_length; vect_iter23 < bound8; vect_iter23++) {
          DoubleVectors.setValue(__grp_dest_property__G_dest_property.get(grp_dest_property),
              vect_iter23,
              DoubleVectors.getValue(
                  __grp_dest_property__G_dest_property_next.get(grp_dest_property),
                  vect_iter23));
        }
      }
      Matrix_factorization_gradient_descent.checkCancellation(getOrigin());
    }
  }

  /**
   * Reports whether a positional argument is written by the named procedure. For all four
   * procedure names, index 8 (the destination property name) is an output and indices 0 to 7 are
   * inputs. Any other index throws IllegalArgumentException, as does an unknown name, and a null
   * name throws NullPointerException.
   */
  @Override
  public boolean isOutArg(String procedureName, int argIndex) {
    if (procedureName == null) {
      throw new NullPointerException("procedureName must not be null");
    }
    switch (procedureName) {
      // The public entry point and the three variants share one parameter order, so each answers
      // the same way.
      case "matrix_factorization_gradient_descent":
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
            return true;
          default:
            throw new IllegalArgumentException(
                "invalid argument index " + argIndex + " for procedure " + procedureName);
        }

      case "matrix_factorization_gradient_descentDirected0":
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
            return true;
          default:
            throw new IllegalArgumentException(
                "invalid argument index " + argIndex + " for procedure " + procedureName);
        }

      case "matrix_factorization_gradient_descentUndirected0":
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
            return true;
          default:
            throw new IllegalArgumentException(
                "invalid argument index " + argIndex + " for procedure " + procedureName);
        }

      case "matrix_factorization_gradient_descentHeterogeneous0":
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
