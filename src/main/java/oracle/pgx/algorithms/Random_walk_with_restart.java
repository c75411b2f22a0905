/*
 * Runs one random walk with restart from a source vertex and counts how often each vertex is
 * landed on. The proxy entry point picks one of three procedures by the kind of graph: undirected,
 * multitable, or otherwise directed. The directed and undirected procedures run the same loop.
 * Each of length steps draws a value from uniform() and jumps back to the source when that value
 * is below reset_prob or the current vertex has no out-edges; otherwise it moves to a random
 * neighbor. It then adds one to that vertex's entry in the caller's map. The multitable procedure
 * always throws, and isOutArg reports which argument index of each procedure is an output.
 */
package oracle.pgx.algorithms;

import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.Node;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.UndirectedGmGraph;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.annotation.ProxyProcedure;
import oracle.pgx.runtime.map.GmMap;
import oracle.pgx.runtime.map.IntegerIntegerMap;

public final class Random_walk_with_restart extends App {
    
    /**
     * Builds the algorithm with no originating task context, by passing null to the context
     * constructor.
     */
    public Random_walk_with_restart() {
        this(null);
    }
    
    /**
     * The context is kept by App and later read back through getOrigin() for the cancellation
     * checks in the walk loops.
     */
    public Random_walk_with_restart(TaskContext origin) {
        super(origin);
    }

    
    /**
     * Dispatches on the runtime type of the graph. The undirected test comes first, so an
     * undirected graph is never routed by its multitable flag.
     */
    @ProxyProcedure
    public void random_walk_with_restart(GmGraphWithProperties graphWithProperties, /*In*/ @Node int source, @Node GmVertexTableWithProperties sourceVertexTableProperties, /*In*/ int length, /*In*/ double reset_prob, /*Out*/ GmMap<Integer, Integer> visit_count_ext) throws InterruptedException {
        if (graphWithProperties.getGraph() instanceof UndirectedGmGraph) {
            random_walk_with_restartUndirected0(graphWithProperties, /*In*/ source, sourceVertexTableProperties, /*In*/ length, /*In*/ reset_prob, visit_count_ext);
        }
        else if(graphWithProperties.getGraph().isMultitable()) {
            // Reached for a directed multitable graph; this procedure always throws
            // UnsupportedOperationException once the semi-sorted check passes.
            random_walk_with_restartHeterogeneous0(graphWithProperties, /*In*/ source, sourceVertexTableProperties, /*In*/ length, /*In*/ reset_prob, visit_count_ext);
        }
        else {
            random_walk_with_restartDirected0(graphWithProperties, /*In*/ source, sourceVertexTableProperties, /*In*/ length, /*In*/ reset_prob, visit_count_ext);
        }
            
    }
    
    
    /**
     * Walk over a directed graph. The map is updated in place and nothing is returned, so the
     * caller reads the results from visit_count_ext.
     */
    @Procedure
    public void random_walk_with_restartDirected0(GmGraphWithProperties graphWithProperties, /*In*/ @Node int source, @Node GmVertexTableWithProperties sourceVertexTableProperties, /*In*/ int length, /*In*/ double reset_prob, /*Out*/ GmMap<Integer, Integer> visit_count_ext) throws InterruptedException {
        //////////////////// RETRIEVE ARGUMENTS
        GmGraph graph = (GmGraph)     graphWithProperties.getGraph();
        GmVertexTableWithProperties t_mm = graphWithProperties.getMainVertexTable();
        // The main edge table is fetched but its result is not kept.
        graphWithProperties.getMainEdgeTable();
    
        // This check sits before the try block, so on this failure path cleanup() is not called.
        if (!graph.isSemiSorted()) {
          throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
        }
        try {
        GmVertexTableWithProperties sourceVertexTable = sourceVertexTableProperties;
        // The double cast through Object lets the generic map be used as the primitive-keyed
        // integer map that the loop updates.
        IntegerIntegerMap visit_count = (IntegerIntegerMap) (Object) visit_count_ext;
    
        ////////////////////// VARIABLE DECLARATION
        double prob = 0.0;
        int n = -1;
        GmVertexTableWithProperties nVertexTable = null;
    
        ////////////////////// INITIALIZATION
        int curl = 0;




        //////////////////// START THE ALGORITHM
        if (length <= 0) {
            // With zero or negative length the map is left untouched. This return is inside the
            // try block, so cleanup() still runs.
            return;
        }
        curl = 0;
        // The walk starts at the source, but the source is not counted until some step lands on
        // it.
        n = source;
        nVertexTable = t_mm;
        while (curl < length) {
            //// CHECK CONDITION - if [(RAND() < reset_prob)]
            {

                prob = uniform();

            }
            // A draw below reset_prob restarts the walk. For example, with reset_prob 0.15, a draw
            // of 0.1 sends the walk back to the source and a draw of 0.4 takes a normal step.
            if ((prob < reset_prob)) {


                n = source;
                nVertexTable = t_mm;
            }
            /// ELSE
            else {

                //// CHECK CONDITION - if [((t_mm.outDegree(n) == 0))]
                {

                    // A vertex with no out-edges forces a restart, so the walk never gets stuck.
                    // If the source itself has out-degree 0, every step lands on the source.
                    if ((int) t_mm.outDegree(n) == 0) {

                        n = source;
                        nVertexTable = t_mm;
                    }
                    /// ELSE
                    else {


                        // Moves along one out-edge picked by the graph. This is the only branch
                        // where the walk leaves the source's neighborhood of restarts.
                        n = graph.pickRandomNeighbor(n);
                        // Inline parent graph calculation
                        nVertexTable = t_mm;
                    }/// END IF



                }

            }/// END IF
            // Exactly one count is added per step, including restart steps. For example, with
            // length 3 and a source of out-degree 0, the source's count grows by three and no
            // other entry changes.
            visit_count.put(n, visit_count.get(n) + 1);
            curl = curl + 1; ;
        // Checked once per step, so a long walk can be cancelled between steps instead of only at
        // the end.
        checkCancellation(getOrigin());
        }
        } finally {
            // Runs on normal completion, on the early return and on any exception thrown inside
            // the loop, including cancellation.
            cleanup();
        }

    }
    
    
    
    /**
     * Same loop as the directed procedure. The neighbor is picked by the undirected graph, while
     * the dead-end test still reads outDegree from the main vertex table.
     */
    @Procedure
    public void random_walk_with_restartUndirected0(GmGraphWithProperties graphWithProperties, /*In*/ @Node int source, @Node GmVertexTableWithProperties sourceVertexTableProperties, /*In*/ int length, /*In*/ double reset_prob, /*Out*/ GmMap<Integer, Integer> visit_count_ext) throws InterruptedException {
        //////////////////// RETRIEVE ARGUMENTS
        UndirectedGmGraph graph = (UndirectedGmGraph)     graphWithProperties.getGraph();
        GmVertexTableWithProperties t_mm = graphWithProperties.getMainVertexTable();
        graphWithProperties.getMainEdgeTable();
    
        if (!graph.isSemiSorted()) {
          throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
        }
        try {
        GmVertexTableWithProperties sourceVertexTable = sourceVertexTableProperties;
        IntegerIntegerMap visit_count = (IntegerIntegerMap) (Object) visit_count_ext;
    
        ////////////////////// VARIABLE DECLARATION
        double prob = 0.0;
        int n = -1;
        GmVertexTableWithProperties nVertexTable = null;
    
        ////////////////////// INITIALIZATION
        int curl = 0;




        //////////////////// START THE ALGORITHM
        if (length <= 0) {
            return;
        }
        curl = 0;
        n = source;
        nVertexTable = t_mm;
        while (curl < length) {
            //// CHECK CONDITION - if [(RAND() < reset_prob)]
            {

                prob = uniform();

            }
            if ((prob < reset_prob)) {


                n = source;
                nVertexTable = t_mm;
            }
            /// ELSE
            else {

                //// CHECK CONDITION - if [((t_mm.outDegree(n) == 0))]
                {

                    if ((int) t_mm.outDegree(n) == 0) {

                        n = source;
                        nVertexTable = t_mm;
                    }
                    /// ELSE
                    else {


                        // On the undirected graph type, the random neighbor comes from that type's
                        // own pickRandomNeighbor.
                        n = graph.pickRandomNeighbor(n);
                        // Inline parent graph calculation
                        nVertexTable = t_mm;
                    }/// END IF



                }

            }/// END IF
            visit_count.put(n, visit_count.get(n) + 1);
            curl = curl + 1; ;
        checkCancellation(getOrigin());
        }
        } finally {
            cleanup();
        }

    }
    
    
    /**
     * Validates that the graph is semi-sorted and then always fails, so heterogeneous graphs never
     * produce visit counts.
     */
    @Procedure
    public void random_walk_with_restartHeterogeneous0(GmGraphWithProperties graphWithProperties, /*In*/ @Node int source, @Node GmVertexTableWithProperties sourceVertexTable, /*In*/ int length, /*In*/ double reset_prob, /*Out*/ GmMap<Integer, Integer> visit_count_ext) throws InterruptedException {
        //////////////////// RETRIEVE ARGUMENTS
        GmGraph graph = (GmGraph)     graphWithProperties.getGraph();
    
        if (!graph.isSemiSorted()) {
          throw new IllegalArgumentException("graph " + graph + " is not semi-sorted");
        }
        try {
        IntegerIntegerMap visit_count = (IntegerIntegerMap) (Object) visit_count_ext;
    
        // Thrown inside the try block, so cleanup() runs before the exception reaches the caller.
        throw new UnsupportedOperationException("the following features are not supported for heterogeneous graphs: " +
                      "collections containing graph types, pickRandomNbr");
        } finally {
            cleanup();
        }
    
    } 
    
    
    /**
     * Answers the same way for all four procedure names: only index 4 is reported as an output,
     * and indices 0 to 3 as inputs.
     */
    public boolean isOutArg(String procedureName, int argIndex) {
        if (procedureName == null) {
            throw new NullPointerException("procedureName must not be null");
        }
        switch (procedureName) {
            case "random_walk_with_restart":
                switch (argIndex) {
                    case 0: return false;
                    case 1: return false;
                    case 2: return false;
                    case 3: return false;
                    case 4: return true;
                    // Any index outside 0 to 4 is rejected rather than defaulting to input.
                    default: throw new IllegalArgumentException("invalid argument index " + 
                        argIndex + " for procedure " + procedureName);
                }
            case "random_walk_with_restartDirected0":
                switch (argIndex) {
                    case 0: return false;
                    case 1: return false;
                    case 2: return false;
                    case 3: return false;
                    case 4: return true;
                    default: throw new IllegalArgumentException("invalid argument index " + 
                        argIndex + " for procedure " + procedureName);
                }
            case "random_walk_with_restartUndirected0":
                switch (argIndex) {
                    case 0: return false;
                    case 1: return false;
                    case 2: return false;
                    case 3: return false;
                    case 4: return true;
                    default: throw new IllegalArgumentException("invalid argument index " + 
                        argIndex + " for procedure " + procedureName);
                }
            case "random_walk_with_restartHeterogeneous0":
                switch (argIndex) {
                    case 0: return false;
                    case 1: return false;
                    case 2: return false;
                    case 3: return false;
                    case 4: return true;
                    default: throw new IllegalArgumentException("invalid argument index " + 
                        argIndex + " for procedure " + procedureName);
                }
            // An unrecognized procedure name throws instead of returning false, so a misspelled
            // name shows up as an error.
            default: throw new IllegalArgumentException("unknown procedure name: " + procedureName);
        }
    }
}
