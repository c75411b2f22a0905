/*
 * For every vertex, writes into one long vertex property the number of vertices whose other long
 * property holds the same value. The public entry point picks a variant by graph kind: undirected,
 * multitable, or otherwise directed. Each variant runs two parallel passes in order. The first
 * fills a shared value-to-count map, with each segment counting into its own map and then merging
 * by sum. The second reads the finished map and writes each vertex's count, so it must not start
 * before the first pass is done. For example, values [5, 7, 5] give the map {5:2, 7:1} and the
 * counts [2, 1, 2].
 */
package oracle.pgx.algorithms;

import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.Node;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.UndirectedGmGraph;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.annotation.ProxyProcedure;
import oracle.pgx.runtime.map.LongLongMap;
import oracle.pgx.runtime.map.SimpleLongLongMap;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.impl.LongProperty;

/**
 * Holds the entry procedure, its three graph-specific variants, and the loop bodies they run.
 * isOutArg tells the runtime which argument each procedure writes.
 */
public final class Mllib_property_count_long extends App
{

    /**
     * Builds the app with no task context. The passes hand that context to checkCancellation.
     */
    public Mllib_property_count_long() {
      this(null);
    }
    /**
     * The origin given here is returned by getOrigin(), which each procedure passes to its loop
     * objects.
     */
    public Mllib_property_count_long(TaskContext origin) {
        super(origin);
    }

    /**
     * The undirected test comes first, so an undirected graph never reaches the multitable check.
     * Only non-undirected graphs are split into heterogeneous or plain directed runs.
     */
    @ProxyProcedure
    public void mllib_property_count_long(GmGraphWithProperties _G_WithProperties, @Node String _G_property_name, @Node String _G_propertyCount_name) throws InterruptedException
    {
        if(_G_WithProperties.getGraph() instanceof UndirectedGmGraph) {
            mllib_property_count_longUndirected0(_G_WithProperties, _G_property_name, _G_propertyCount_name);
        } else {
            if(_G_WithProperties.getGraph().isMultitable()) {
                mllib_property_count_longHeterogeneous0(_G_WithProperties, _G_property_name, _G_propertyCount_name);
            } else {
                mllib_property_count_longDirected0(_G_WithProperties, _G_property_name, _G_propertyCount_name);
            }
        }
    }

    /**
     * Counting pass for the directed variant. Each call handles the vertex index range [from, to)
     * of the main vertex table.
     */
    private final class _foreach0 extends ThreadPool.ForEachInt {

        private _foreach0(RuntimeConfig __runtimeConfig, TaskContext __origin) {
          this.__runtimeConfig = __runtimeConfig;
          this.__origin = __origin;
        }

        private final RuntimeConfig __runtimeConfig;
        private RuntimeConfig getRuntimeConfig() {
            return __runtimeConfig;
        }

        private final TaskContext __origin;
        private TaskContext getOrigin() {
            return __origin;
        }

        /**
         * The caller assigns these fields before the loop starts. The graph and table fields are
         * copied in but are not read by doSegment.
         */
        LongProperty _G_property;
        /**
         * The caller overwrites this fresh map with the procedure's shared map, so every segment
         * merges into the same object.
         */
        LongLongMap countByPropValue = new oracle.pgx.runtime.map.SimpleLongLongMap(0L, 0L);
        GmGraph G0;
        GmGraphWithProperties _G0_WithProperties;
        GmVertexTableWithProperties __G0VertexTable;
        GmEdgeTableWithProperties __G0EdgeTable;
        GmVertexTableWithProperties __n0VertexTable;

        @LoopName(value = "_foreach0")
        public void doSegment(int _n0_from, int _n0_to) throws InterruptedException
        {
            // Counting goes into a segment-local map so the loop never touches the shared map. The
            // shared map is updated once per segment, at the merge below.
            oracle.pgx.runtime.map.LongLongMap countByPropValue_prv = new oracle.pgx.runtime.map.SimpleLongLongMap(0L, 0L);
            for (int n0 = _n0_from; n0 < _n0_to; n0++) {
                // Reads the vertex's value, adds one to the count stored for it, and stores the
                // result back. For a segment with values [3, 3, 9], the local map ends as {3:2,
                // 9:1}.
                countByPropValue_prv.put(_G_property.get(n0), countByPropValue_prv.get(_G_property.get(n0)) + 1L);
            }
            // Adds each local count to the shared total for the same value. With two segments
            // holding {3:2} and {3:1, 9:1}, the shared map becomes {3:3, 9:1}.
            countByPropValue.mergeUsingSum(countByPropValue_prv);
            // Cancellation is checked once per segment, after the merge, not once per vertex.
            checkCancellation(getOrigin());
        }
    }

    /**
     * Write-back pass for the directed variant. It only reads the shared map, so it depends on the
     * counting pass having finished.
     */
    private final class _foreach1 extends ThreadPool.ForEachInt {

        private _foreach1(RuntimeConfig __runtimeConfig, TaskContext __origin) {
          this.__runtimeConfig = __runtimeConfig;
          this.__origin = __origin;
        }

        private final RuntimeConfig __runtimeConfig;
        private RuntimeConfig getRuntimeConfig() {
            return __runtimeConfig;
        }

        private final TaskContext __origin;
        private TaskContext getOrigin() {
            return __origin;
        }

        LongProperty _G_propertyCount;
        LongLongMap countByPropValue = new oracle.pgx.runtime.map.SimpleLongLongMap(0L, 0L);
        LongProperty _G_property;
        GmGraph G0;
        GmGraphWithProperties _G0_WithProperties;
        GmVertexTableWithProperties __G0VertexTable;
        GmEdgeTableWithProperties __G0EdgeTable;
        GmVertexTableWithProperties __n1VertexTable;

        @LoopName(value = "_foreach1")
        public void doSegment(int _n1_from, int _n1_to) throws InterruptedException
        {
            for (int n1 = _n1_from; n1 < _n1_to; n1++) {
                // Looks up the total for this vertex's own value. The vertex was counted in the
                // first pass, so it is included in the number written.
                _G_propertyCount.set(n1, countByPropValue.get(_G_property.get(n1)));
            }
            checkCancellation(getOrigin());
        }
    }

    /**
     * Directed variant. It checks its inputs, then runs the counting pass and then the write-back
     * pass over the main vertex table.
     */
    @Procedure
    public void mllib_property_count_longDirected0(GmGraphWithProperties _G0_WithProperties, @Node String _G_property_name, @Node String _G_propertyCount_name) throws InterruptedException
    {
        GmGraph G0 = _G0_WithProperties.getGraph();
        GmVertexTableWithProperties __G0VertexTable = _G0_WithProperties.getMainVertexTable();
        GmEdgeTableWithProperties __G0EdgeTable = _G0_WithProperties.getMainEdgeTable();

        // This check runs before the try block, so a non-semi-sorted graph throws without
        // cleanup() being called.
        if (! G0.isSemiSorted())
        {
            throw new IllegalArgumentException("graph " + G0 + " is not semi-sorted");
        }
        
        try
        {
            // The lookup result is cast to LongProperty. A property of another type would fail the
            // cast, and one whose size differs from the vertex count is rejected.
            LongProperty _G_property = (LongProperty) _G0_WithProperties.getVertexPropertyByName(_G_property_name);
            if (_G_property.size() != G0.numVertices()) {
                throw new IllegalArgumentException(_G_property + " is not a valid " + "node" + " property for " + G0);
            }

            // The output property gets the same type and size checks, so every index written in
            // the second pass exists.
            LongProperty _G_propertyCount = (LongProperty) _G0_WithProperties.getVertexPropertyByName(_G_propertyCount_name);
            if (_G_propertyCount.size() != G0.numVertices()) {
                throw new IllegalArgumentException(_G_propertyCount + " is not a valid " + "node" + " property for " + G0);
            }

            // One map shared by both passes carries the counts from the first pass to the second.
            LongLongMap countByPropValue = new oracle.pgx.runtime.map.SimpleLongLongMap(0L, 0L);
            _foreach0  _foreach0 = new _foreach0(getRuntimeConfig(), getOrigin());
            _foreach0.G0 = G0;
            _foreach0._G0_WithProperties = _G0_WithProperties;
            _foreach0.__G0VertexTable = __G0VertexTable;
            _foreach0.__G0EdgeTable = __G0EdgeTable;
            _foreach0.countByPropValue = countByPropValue;
            _foreach0._G_property = _G_property;
            _foreach0.from = 0;
            // Both passes cover indices 0 up to the main table's vertex count. The size checks
            // above compare against G0.numVertices().
            _foreach0.to = __G0VertexTable.numVertices();
            Parallel.foreach(_foreach0);

            // Runs only after Parallel.foreach for the counting pass has returned.
            _foreach1  _foreach1 = new _foreach1(getRuntimeConfig(), getOrigin());
            _foreach1.G0 = G0;
            _foreach1._G0_WithProperties = _G0_WithProperties;
            _foreach1.__G0VertexTable = __G0VertexTable;
            _foreach1.__G0EdgeTable = __G0EdgeTable;
            _foreach1._G_property = _G_property;
            _foreach1.countByPropValue = countByPropValue;
            _foreach1._G_propertyCount = _G_propertyCount;
            _foreach1.from = 0;
            _foreach1.to = __G0VertexTable.numVertices();
            Parallel.foreach(_foreach1);

        }
        finally
        {
            // Runs whether the passes finish or throw, including on a failed property check or a
            // cancellation.
            cleanup();
        }

    }

    /**
     * Undirected copy of the counting pass, with identical logic over an UndirectedGmGraph.
     */
    private final class _foreach2 extends ThreadPool.ForEachInt {

        private _foreach2(RuntimeConfig __runtimeConfig, TaskContext __origin) {
          this.__runtimeConfig = __runtimeConfig;
          this.__origin = __origin;
        }

        private final RuntimeConfig __runtimeConfig;
        private RuntimeConfig getRuntimeConfig() {
            return __runtimeConfig;
        }

        private final TaskContext __origin;
        private TaskContext getOrigin() {
            return __origin;
        }

        LongProperty _G_property;
        LongLongMap countByPropValue = new oracle.pgx.runtime.map.SimpleLongLongMap(0L, 0L);
        UndirectedGmGraph G1;
        GmGraphWithProperties _G1_WithProperties;
        GmVertexTableWithProperties __G1VertexTable;
        GmEdgeTableWithProperties __G1EdgeTable;
        GmVertexTableWithProperties __n0VertexTable;

        @LoopName(value = "_foreach2")
        public void doSegment(int _n0_from, int _n0_to) throws InterruptedException
        {
            // Segment-local map, merged once at the end, exactly as in the directed counting pass.
            oracle.pgx.runtime.map.LongLongMap countByPropValue_prv = new oracle.pgx.runtime.map.SimpleLongLongMap(0L, 0L);
            for (int n0 = _n0_from; n0 < _n0_to; n0++) {
                countByPropValue_prv.put(_G_property.get(n0), countByPropValue_prv.get(_G_property.get(n0)) + 1L);
            }
            countByPropValue.mergeUsingSum(countByPropValue_prv);
            // Same per-segment cancellation check as the other passes.
            checkCancellation(getOrigin());
        }
    }

    /**
     * Undirected copy of the write-back pass. It reads the shared map filled by the undirected
     * counting pass.
     */
    private final class _foreach3 extends ThreadPool.ForEachInt {

        private _foreach3(RuntimeConfig __runtimeConfig, TaskContext __origin) {
          this.__runtimeConfig = __runtimeConfig;
          this.__origin = __origin;
        }

        private final RuntimeConfig __runtimeConfig;
        private RuntimeConfig getRuntimeConfig() {
            return __runtimeConfig;
        }

        private final TaskContext __origin;
        private TaskContext getOrigin() {
            return __origin;
        }

        LongProperty _G_propertyCount;
        LongLongMap countByPropValue = new oracle.pgx.runtime.map.SimpleLongLongMap(0L, 0L);
        LongProperty _G_property;
        UndirectedGmGraph G1;
        GmGraphWithProperties _G1_WithProperties;
        GmVertexTableWithProperties __G1VertexTable;
        GmEdgeTableWithProperties __G1EdgeTable;
        GmVertexTableWithProperties __n1VertexTable;

        @LoopName(value = "_foreach3")
        public void doSegment(int _n1_from, int _n1_to) throws InterruptedException
        {
            for (int n1 = _n1_from; n1 < _n1_to; n1++) {
                _G_propertyCount.set(n1, countByPropValue.get(_G_property.get(n1)));
            }
            checkCancellation(getOrigin());
        }
    }

    /**
     * Undirected variant. It is reached only when the entry point found an UndirectedGmGraph,
     * which makes the cast below valid.
     */
    @Procedure
    public void mllib_property_count_longUndirected0(GmGraphWithProperties _G1_WithProperties, @Node String _G_property_name, @Node String _G_propertyCount_name) throws InterruptedException
    {
        UndirectedGmGraph G1 = (UndirectedGmGraph) _G1_WithProperties.getGraph();
        GmVertexTableWithProperties __G1VertexTable = _G1_WithProperties.getMainVertexTable();
        GmEdgeTableWithProperties __G1EdgeTable = _G1_WithProperties.getMainEdgeTable();

        // The same semi-sorted precondition as the directed variant, also checked outside the try
        // block.
        if (! G1.isSemiSorted())
        {
            throw new IllegalArgumentException("graph " + G1 + " is not semi-sorted");
        }
        
        try
        {
            // Same type and size checks as the directed variant, against the undirected graph's
            // vertex count.
            LongProperty _G_property = (LongProperty) _G1_WithProperties.getVertexPropertyByName(_G_property_name);
            if (_G_property.size() != G1.numVertices()) {
                throw new IllegalArgumentException(_G_property + " is not a valid " + "node" + " property for " + G1);
            }

            LongProperty _G_propertyCount = (LongProperty) _G1_WithProperties.getVertexPropertyByName(_G_propertyCount_name);
            if (_G_propertyCount.size() != G1.numVertices()) {
                throw new IllegalArgumentException(_G_propertyCount + " is not a valid " + "node" + " property for " + G1);
            }

            // A single map links the two passes, just as in the directed variant.
            LongLongMap countByPropValue = new oracle.pgx.runtime.map.SimpleLongLongMap(0L, 0L);
            _foreach2  _foreach2 = new _foreach2(getRuntimeConfig(), getOrigin());
            _foreach2.G1 = G1;
            _foreach2._G1_WithProperties = _G1_WithProperties;
            _foreach2.__G1VertexTable = __G1VertexTable;
            _foreach2.__G1EdgeTable = __G1EdgeTable;
            _foreach2.countByPropValue = countByPropValue;
            _foreach2._G_property = _G_property;
            _foreach2.from = 0;
            _foreach2.to = __G1VertexTable.numVertices();
            // The counting pass covers the whole main vertex table before the write-back pass
            // below is created.
            Parallel.foreach(_foreach2);

            _foreach3  _foreach3 = new _foreach3(getRuntimeConfig(), getOrigin());
            _foreach3.G1 = G1;
            _foreach3._G1_WithProperties = _G1_WithProperties;
            _foreach3.__G1VertexTable = __G1VertexTable;
            _foreach3.__G1EdgeTable = __G1EdgeTable;
            _foreach3._G_property = _G_property;
            _foreach3.countByPropValue = countByPropValue;
            _foreach3._G_propertyCount = _G_propertyCount;
            _foreach3.from = 0;
            _foreach3.to = __G1VertexTable.numVertices();
            // Writes each vertex's count using the totals gathered by the counting pass.
            Parallel.foreach(_foreach3);

        }
        finally
        {
            // Cleanup runs on both normal exit and exceptions thrown inside the try block.
            cleanup();
        }

    }

    /**
     * Counting pass for the multitable variant. It works on one vertex table per run and finds the
     * property by name in that table.
     */
    private final class _foreach4 extends ThreadPool.ForEachInt {

        private _foreach4(RuntimeConfig __runtimeConfig, TaskContext __origin) {
          this.__runtimeConfig = __runtimeConfig;
          this.__origin = __origin;
        }

        private final RuntimeConfig __runtimeConfig;
        private RuntimeConfig getRuntimeConfig() {
            return __runtimeConfig;
        }

        private final TaskContext __origin;
        private TaskContext getOrigin() {
            return __origin;
        }

        String _G_property_name;
        LongLongMap countByPropValue = new oracle.pgx.runtime.map.SimpleLongLongMap(0L, 0L);
        GmGraph G2;
        GmGraphWithProperties _G2_WithProperties;
        GmVertexTableWithProperties __n0VertexTable;
        GmSetProperty<String> __n0Labels;

        @LoopName(value = "_foreach4")
        public void doSegment(int _n0_from, int _n0_to) throws InterruptedException
        {
            // The property is looked up in the current table once per segment. Each vertex table
            // must hold a long property under this name, or the cast fails.
            LongProperty __n0__G_property = (LongProperty) __n0VertexTable.getPropertyByName(_G_property_name);
            LongLongMap countByPropValue_prv = new oracle.pgx.runtime.map.SimpleLongLongMap(0L, 0L);
            for (int n0 = _n0_from; n0 < _n0_to; n0++) {
                countByPropValue_prv.put(__n0__G_property.get(n0), countByPropValue_prv.get(__n0__G_property.get(n0)) + 1L);
            }
            // All tables merge into the same shared map, so a value's count spans every vertex
            // table, not just the current one.
            countByPropValue.mergeUsingSum(countByPropValue_prv);
            checkCancellation(getOrigin());
        }
    }

    /**
     * Write-back pass for the multitable variant. It resolves the input and output properties by
     * name in the current table.
     */
    private final class _foreach5 extends ThreadPool.ForEachInt {

        private _foreach5(RuntimeConfig __runtimeConfig, TaskContext __origin) {
          this.__runtimeConfig = __runtimeConfig;
          this.__origin = __origin;
        }

        private final RuntimeConfig __runtimeConfig;
        private RuntimeConfig getRuntimeConfig() {
            return __runtimeConfig;
        }

        private final TaskContext __origin;
        private TaskContext getOrigin() {
            return __origin;
        }

        String _G_propertyCount_name;
        LongLongMap countByPropValue = new oracle.pgx.runtime.map.SimpleLongLongMap(0L, 0L);
        String _G_property_name;
        GmGraph G2;
        GmGraphWithProperties _G2_WithProperties;
        GmVertexTableWithProperties __n1VertexTable;
        GmSetProperty<String> __n1Labels;

        @LoopName(value = "_foreach5")
        public void doSegment(int _n1_from, int _n1_to) throws InterruptedException
        {
            LongProperty __n1__G_property = (LongProperty) __n1VertexTable.getPropertyByName(_G_property_name);
            // The output property is resolved per table the same way. A table without a long
            // property of this name fails the cast.
            LongProperty __n1__G_propertyCount = (LongProperty) __n1VertexTable.getPropertyByName(_G_propertyCount_name);
            for (int n1 = _n1_from; n1 < _n1_to; n1++) {
                // Writes the graph-wide total for this vertex's value, even when the matching
                // vertices sit in other tables.
                __n1__G_propertyCount.set(n1, countByPropValue.get(__n1__G_property.get(n1)));
            }
            checkCancellation(getOrigin());
        }
    }

    /**
     * Multitable variant. Unlike the other variants, it makes no property size checks, and its
     * indices run over each table's own vertex count.
     */
    @Procedure
    public void mllib_property_count_longHeterogeneous0(GmGraphWithProperties _G2_WithProperties, @Node String _G_property_name, @Node String _G_propertyCount_name) throws InterruptedException
    {
        GmGraph G2 = _G2_WithProperties.getGraph();
        if (! G2.isSemiSorted())
        {
            throw new IllegalArgumentException("graph " + G2 + " is not semi-sorted");
        }
        

        try
        {
            // A single map across all tables. For example, table A with values [1, 1] and table B
            // with [1] give every one of those vertices the count 3.
            LongLongMap countByPropValue = new oracle.pgx.runtime.map.SimpleLongLongMap(0L, 0L);
            // One loop object is reused for every table, and its fields are reassigned before each
            // Parallel.foreach call.
            _foreach4  _foreach4 = new _foreach4(getRuntimeConfig(), getOrigin());
            // Every table is counted before any count is written. The write-back loop below starts
            // only after this loop ends, so no table sees a partial total.
            for (GmVertexTableWithProperties __n0VertexTable : _G2_WithProperties.getVertexTables()) {
                GmSetProperty<String> __n0Labels = __n0VertexTable.getVertexLabels();
                _foreach4.__n0VertexTable = __n0VertexTable;
                _foreach4.__n0Labels = __n0Labels;
                _foreach4.from = 0;
                _foreach4.to = __n0VertexTable.numVertices();
                _foreach4.G2 = G2;
                _foreach4._G2_WithProperties = _G2_WithProperties;
                _foreach4.countByPropValue = countByPropValue;
                _foreach4._G_property_name = _G_property_name;
                Parallel.foreach(_foreach4);
            }

            _foreach5  _foreach5 = new _foreach5(getRuntimeConfig(), getOrigin());
            // Second walk over the same tables, this time writing counts into each table's output
            // property.
            for (GmVertexTableWithProperties __n1VertexTable : _G2_WithProperties.getVertexTables()) {
                GmSetProperty<String> __n1Labels = __n1VertexTable.getVertexLabels();
                _foreach5.__n1VertexTable = __n1VertexTable;
                _foreach5.__n1Labels = __n1Labels;
                _foreach5.from = 0;
                _foreach5.to = __n1VertexTable.numVertices();
                _foreach5.G2 = G2;
                _foreach5._G2_WithProperties = _G2_WithProperties;
                _foreach5._G_property_name = _G_property_name;
                _foreach5.countByPropValue = countByPropValue;
                _foreach5._G_propertyCount_name = _G_propertyCount_name;
                Parallel.foreach(_foreach5);
            }

        }
        finally
        {
            // Runs after the semi-sorted check has passed, whether or not the passes succeed.
            cleanup();
        }

    }

    /**
     * Reports whether an argument is written by the procedure. It uses the same answer for the
     * entry point and all three variants.
     */
    @Override
    public boolean isOutArg(String procedureName, int argIndex) {
      // A null name is rejected up front, before the string switch, which would otherwise fail on
      // null.
      if (procedureName == null) {
        throw new NullPointerException("procedureName must not be null");
      }
      // Index 0 is the graph and index 1 is the input property name, so both are read only. Index
      // 2, the count property name, is the only output.
      switch (procedureName) {
        case "mllib_property_count_long":
          switch (argIndex) {
            case 0:
              return false;
            case 1:
              return false;
            case 2:
              return true;
            default:
              throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
          }
        case "mllib_property_count_longDirected0":
          switch (argIndex) {
            case 0:
              return false;
            case 1:
              return false;
            case 2:
              return true;
            default:
              throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
          }
        case "mllib_property_count_longUndirected0":
          switch (argIndex) {
            case 0:
              return false;
            case 1:
              return false;
            case 2:
              return true;
            default:
              throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
          }
        case "mllib_property_count_longHeterogeneous0":
          switch (argIndex) {
            case 0:
              return false;
            case 1:
              return false;
            case 2:
              return true;
            default:
              throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
          }
        // Any name other than the four procedures in this class is an error, not a false answer.
        default:
          throw new IllegalArgumentException("unknown procedure name: " + procedureName);
      }
    }
}
