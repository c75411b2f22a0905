/*
 * Counts how many vertices carry each value of an int vertex property and stores, for every
 * vertex, the number of vertices sharing its value in a long vertex property. The public entry
 * point picks one of three variants by graph kind: undirected, multi-table (heterogeneous) or the
 * remaining single-table case. Each variant runs two parallel passes in a fixed order over one
 * value-to-count map created per call. The first pass fills the map from per-segment private maps
 * merged by summing, and the second only reads it to write counts. isOutArg marks the count
 * property as the single output argument of each procedure.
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
import oracle.pgx.runtime.map.IntegerLongMap;
import oracle.pgx.runtime.map.SimpleIntegerLongMap;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.property.impl.LongProperty;

/**
 * Counts how often each value of an int vertex property occurs and writes that count
 * into a long vertex property of every vertex.
 */
public final class Mllib_property_count_int extends App {
  /**
   * Chains to the context constructor with a null origin.
   */
  public Mllib_property_count_int() {
    this(null);
  }

  /**
   * @param origin the task context of the caller
   */
  public Mllib_property_count_int(TaskContext origin) {
    super(origin);
  }

  /**
   * Dispatch checks for an undirected graph first, so an undirected graph never reaches the
   * multi-table test; a directed graph with several tables goes to the heterogeneous variant and a
   * directed single-table graph goes to the directed one.
   */
  @ProxyProcedure
  public void mllib_property_count_long(GmGraphWithProperties _G_WithProperties, @Node String _G_property_name, @Node String _G_propertyCount_name) throws InterruptedException {
    if (_G_WithProperties.getGraph() instanceof UndirectedGmGraph) {
      mllib_property_count_longUndirected1(_G_WithProperties, _G_property_name, _G_propertyCount_name);
    } else {
      {
        if (_G_WithProperties.getGraph().isMultitable()) {
          mllib_property_count_longHeterogeneous1(_G_WithProperties, _G_property_name, _G_propertyCount_name);
        } else {
          mllib_property_count_longDirected1(_G_WithProperties, _G_property_name, _G_propertyCount_name);
        }
      }
    }
  }

  /**
   * First pass of the directed variant: counts property values over a range of vertex indices of
   * the main vertex table.
   */
  private final class _foreach6 extends ThreadPool.ForEachInt {
    private final RuntimeConfig __runtimeConfig;

    private final TaskContext __origin;

    IntegerProperty _G_property;

    /**
     * Replaced by the caller's shared map before the pass runs, so the map created here is only a
     * placeholder until then.
     */
    IntegerLongMap countByPropValue = new SimpleIntegerLongMap(0, 0L);

    GmGraph G3;

    GmGraphWithProperties _G3_WithProperties;

    GmVertexTableWithProperties __G3VertexTable;

    GmEdgeTableWithProperties __G3EdgeTable;

    GmVertexTableWithProperties __n2VertexTable;

    private _foreach6(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName(value = "_foreach6")
    @Override()
    public void doSegment(int _n2_from, int _n2_to) throws InterruptedException {
      // A fresh private map per segment lets the loop count without touching the shared map for
      // each vertex.
      IntegerLongMap countByPropValue_prv = new SimpleIntegerLongMap(0, 0L);
      _n2_loop:
      for (int n2 = _n2_from; n2 < _n2_to; n2++) {
        // Each vertex adds one to the count stored for its value, so a segment whose vertices hold
        // 5, 5 and 7 ends with 5 mapped to 2 and 7 mapped to 1.
        countByPropValue_prv.put(_G_property.get(n2), countByPropValue_prv.get(_G_property.get(n2)) + 1);
      }
      // The segment's counts are added into the shared map once per segment; with the segment
      // above and another segment holding 5 and 9, the shared map ends with 5 to 3, 7 to 1 and 9
      // to 1.
      countByPropValue.mergeUsingSum(countByPropValue_prv);
      // Cancellation is checked only after the segment's counts are merged, so a cancelled run may
      // still have added this segment.
      checkCancellation(getOrigin());
    }
  }

  /**
   * Second pass of the directed variant: writes each vertex's total from the completed map into
   * the count property.
   */
  private final class _foreach7 extends ThreadPool.ForEachInt {
    private final RuntimeConfig __runtimeConfig;

    private final TaskContext __origin;

    LongProperty _G_propertyCount;

    IntegerLongMap countByPropValue = new SimpleIntegerLongMap(0, 0L);

    IntegerProperty _G_property;

    GmGraph G3;

    GmGraphWithProperties _G3_WithProperties;

    GmVertexTableWithProperties __G3VertexTable;

    GmEdgeTableWithProperties __G3EdgeTable;

    GmVertexTableWithProperties __n3VertexTable;

    private _foreach7(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName(value = "_foreach7")
    @Override()
    public void doSegment(int _n3_from, int _n3_to) throws InterruptedException {
      _n3_loop:
      for (int n3 = _n3_from; n3 < _n3_to; n3++) {
        // The map is read only, and each vertex's own value was counted in the first pass, so
        // every written count is at least 1; in the example above a vertex holding 5 gets 3.
        _G_propertyCount.set(n3, countByPropValue.get(_G_property.get(n3)));
      }
      checkCancellation(getOrigin());
    }
  }

  /**
   * Directed single-table variant; requires a semi-sorted graph and both properties sized to the
   * vertex count.
   */
  @Procedure()
  public void mllib_property_count_longDirected1(GmGraphWithProperties _G3_WithProperties, @Node String _G_property_name, @Node String _G_propertyCount_name) throws InterruptedException {
    GmGraph G3 = _G3_WithProperties.getGraph();
    GmVertexTableWithProperties __G3VertexTable = _G3_WithProperties.getMainVertexTable();
    GmEdgeTableWithProperties __G3EdgeTable = _G3_WithProperties.getMainEdgeTable();
    // This check runs before the try block, so a failure here throws without calling cleanup.
    if (!G3.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + G3 + " is not semi-sorted");
    } else {
      try {
        // The cast fails with a ClassCastException if the named property is not an int property;
        // the size check then rejects a property whose length differs from the vertex count.
        IntegerProperty _G_property = (IntegerProperty) _G3_WithProperties.getVertexPropertyByName(_G_property_name);
        if (_G_property.size() != G3.numVertices()) {
          throw new IllegalArgumentException(_G_property + " is not a valid " + "node" + " property for " + G3);
        }
        // The target must be a long property of the same length, since the second pass writes one
        // entry per vertex index.
        LongProperty _G_propertyCount = (LongProperty) _G3_WithProperties.getVertexPropertyByName(_G_propertyCount_name);
        if (_G_propertyCount.size() != G3.numVertices()) {
          throw new IllegalArgumentException(_G_propertyCount + " is not a valid " + "node" + " property for " + G3);
        }
        // One map per call holds the totals for the whole graph and is handed to both passes.
        IntegerLongMap countByPropValue = new SimpleIntegerLongMap(0, 0L);
        {
          _foreach6 _foreach61 = new _foreach6(getRuntimeConfig(), getOrigin());
          _foreach61.G3 = G3;
          _foreach61._G3_WithProperties = _G3_WithProperties;
          _foreach61.__G3VertexTable = __G3VertexTable;
          _foreach61.__G3EdgeTable = __G3EdgeTable;
          _foreach61.countByPropValue = countByPropValue;
          _foreach61._G_property = _G_property;
          _foreach61.from = 0;
          // Both passes cover index 0 up to the main vertex table's vertex count, the same range
          // the property sizes were checked against.
          _foreach61.to = __G3VertexTable.numVertices();
          // The second pass is started only after this call returns, so it reads the map once all
          // segments have been merged.
          Parallel.foreach(_foreach61);
        }
        {
          _foreach7 _foreach71 = new _foreach7(getRuntimeConfig(), getOrigin());
          _foreach71.G3 = G3;
          _foreach71._G3_WithProperties = _G3_WithProperties;
          _foreach71.__G3VertexTable = __G3VertexTable;
          _foreach71.__G3EdgeTable = __G3EdgeTable;
          _foreach71._G_property = _G_property;
          _foreach71.countByPropValue = countByPropValue;
          _foreach71._G_propertyCount = _G_propertyCount;
          _foreach71.from = 0;
          _foreach71.to = __G3VertexTable.numVertices();
          Parallel.foreach(_foreach71);
        }
      } finally {
        // Runs whether the passes finish, throw or are interrupted.
        cleanup();
      }
    }
  }

  /**
   * Counting pass of the undirected variant; it works the same way as the directed counting pass.
   */
  private final class _foreach8 extends ThreadPool.ForEachInt {
    private final RuntimeConfig __runtimeConfig;

    private final TaskContext __origin;

    IntegerProperty _G_property;

    IntegerLongMap countByPropValue = new SimpleIntegerLongMap(0, 0L);

    UndirectedGmGraph G4;

    GmGraphWithProperties _G4_WithProperties;

    GmVertexTableWithProperties __G4VertexTable;

    GmEdgeTableWithProperties __G4EdgeTable;

    GmVertexTableWithProperties __n2VertexTable;

    private _foreach8(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName(value = "_foreach8")
    @Override()
    public void doSegment(int _n2_from, int _n2_to) throws InterruptedException {
      IntegerLongMap countByPropValue_prv = new SimpleIntegerLongMap(0, 0L);
      _n2_loop:
      for (int n2 = _n2_from; n2 < _n2_to; n2++) {
        // Same read-then-add-one step as in the directed pass, keyed by the vertex's int value.
        countByPropValue_prv.put(_G_property.get(n2), countByPropValue_prv.get(_G_property.get(n2)) + 1);
      }
      countByPropValue.mergeUsingSum(countByPropValue_prv);
      checkCancellation(getOrigin());
    }
  }

  /**
   * Writing pass of the undirected variant, reading the totals gathered by the undirected counting
   * pass.
   */
  private final class _foreach9 extends ThreadPool.ForEachInt {
    private final RuntimeConfig __runtimeConfig;

    private final TaskContext __origin;

    LongProperty _G_propertyCount;

    IntegerLongMap countByPropValue = new SimpleIntegerLongMap(0, 0L);

    IntegerProperty _G_property;

    UndirectedGmGraph G4;

    GmGraphWithProperties _G4_WithProperties;

    GmVertexTableWithProperties __G4VertexTable;

    GmEdgeTableWithProperties __G4EdgeTable;

    GmVertexTableWithProperties __n3VertexTable;

    private _foreach9(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName(value = "_foreach9")
    @Override()
    public void doSegment(int _n3_from, int _n3_to) throws InterruptedException {
      _n3_loop:
      for (int n3 = _n3_from; n3 < _n3_to; n3++) {
        // Copies the total for the vertex's own value into its count entry.
        _G_propertyCount.set(n3, countByPropValue.get(_G_property.get(n3)));
      }
      checkCancellation(getOrigin());
    }
  }

  /**
   * Undirected variant; same checks and two-pass order as the directed variant.
   */
  @Procedure()
  public void mllib_property_count_longUndirected1(GmGraphWithProperties _G4_WithProperties, @Node String _G_property_name, @Node String _G_propertyCount_name) throws InterruptedException {
    // The cast holds when reached through the dispatcher, which tested for an undirected graph;
    // called directly with another graph kind it throws a ClassCastException.
    UndirectedGmGraph G4 = ((UndirectedGmGraph) _G4_WithProperties.getGraph());
    GmVertexTableWithProperties __G4VertexTable = _G4_WithProperties.getMainVertexTable();
    GmEdgeTableWithProperties __G4EdgeTable = _G4_WithProperties.getMainEdgeTable();
    if (!G4.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + G4 + " is not semi-sorted");
    } else {
      try {
        IntegerProperty _G_property = (IntegerProperty) _G4_WithProperties.getVertexPropertyByName(_G_property_name);
        if (_G_property.size() != G4.numVertices()) {
          throw new IllegalArgumentException(_G_property + " is not a valid " + "node" + " property for " + G4);
        }
        LongProperty _G_propertyCount = (LongProperty) _G4_WithProperties.getVertexPropertyByName(_G_propertyCount_name);
        if (_G_propertyCount.size() != G4.numVertices()) {
          throw new IllegalArgumentException(_G_propertyCount + " is not a valid " + "node" + " property for " + G4);
        }
        IntegerLongMap countByPropValue = new SimpleIntegerLongMap(0, 0L);
        {
          _foreach8 _foreach81 = new _foreach8(getRuntimeConfig(), getOrigin());
          _foreach81.G4 = G4;
          _foreach81._G4_WithProperties = _G4_WithProperties;
          _foreach81.__G4VertexTable = __G4VertexTable;
          _foreach81.__G4EdgeTable = __G4EdgeTable;
          _foreach81.countByPropValue = countByPropValue;
          _foreach81._G_property = _G_property;
          _foreach81.from = 0;
          _foreach81.to = __G4VertexTable.numVertices();
          Parallel.foreach(_foreach81);
        }
        {
          _foreach9 _foreach91 = new _foreach9(getRuntimeConfig(), getOrigin());
          _foreach91.G4 = G4;
          _foreach91._G4_WithProperties = _G4_WithProperties;
          _foreach91.__G4VertexTable = __G4VertexTable;
          _foreach91.__G4EdgeTable = __G4EdgeTable;
          _foreach91._G_property = _G_property;
          _foreach91.countByPropValue = countByPropValue;
          _foreach91._G_propertyCount = _G_propertyCount;
          _foreach91.from = 0;
          _foreach91.to = __G4VertexTable.numVertices();
          Parallel.foreach(_foreach91);
        }
      } finally {
        cleanup();
      }
    }
  }

  /**
   * Counting pass of the multi-table variant; indices are positions within one vertex table, set
   * by the caller before each run.
   */
  private final class _foreach10 extends ThreadPool.ForEachInt {
    private final RuntimeConfig __runtimeConfig;

    private final TaskContext __origin;

    String _G_property_name;

    IntegerLongMap countByPropValue = new SimpleIntegerLongMap(0, 0L);

    GmGraph G5;

    GmGraphWithProperties _G5_WithProperties;

    GmVertexTableWithProperties __n2VertexTable;

    GmSetProperty<String> __n2Labels;

    private _foreach10(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName(value = "_foreach10")
    @Override()
    public void doSegment(int _n2_from, int _n2_to) throws InterruptedException {
      // The property is looked up by name in the current table for each segment, because each
      // vertex table holds its own property instance; the cast fails if that table's property is
      // not an int property.
      IntegerProperty __n2__G_property = (IntegerProperty) __n2VertexTable.getPropertyByName(_G_property_name);
      IntegerLongMap countByPropValue_prv = new SimpleIntegerLongMap(0, 0L);
      _n2_loop:
      for (int n2 = _n2_from; n2 < _n2_to; n2++) {
        countByPropValue_prv.put(__n2__G_property.get(n2), countByPropValue_prv.get(__n2__G_property.get(n2)) + 1);
      }
      // All tables merge into the same shared map, so equal values in different tables are counted
      // together.
      countByPropValue.mergeUsingSum(countByPropValue_prv);
      checkCancellation(getOrigin());
    }
  }

  /**
   * Writing pass of the multi-table variant, run once per vertex table.
   */
  private final class _foreach11 extends ThreadPool.ForEachInt {
    private final RuntimeConfig __runtimeConfig;

    private final TaskContext __origin;

    String _G_propertyCount_name;

    IntegerLongMap countByPropValue = new SimpleIntegerLongMap(0, 0L);

    String _G_property_name;

    GmGraph G5;

    GmGraphWithProperties _G5_WithProperties;

    GmVertexTableWithProperties __n3VertexTable;

    GmSetProperty<String> __n3Labels;

    private _foreach11(RuntimeConfig __runtimeConfig, TaskContext __origin) {
      this.__runtimeConfig = __runtimeConfig;
      this.__origin = __origin;
    }

    private RuntimeConfig getRuntimeConfig() {
      return __runtimeConfig;
    }

    private TaskContext getOrigin() {
      return __origin;
    }

    @LoopName(value = "_foreach11")
    @Override()
    public void doSegment(int _n3_from, int _n3_to) throws InterruptedException {
      IntegerProperty __n3__G_property = (IntegerProperty) __n3VertexTable.getPropertyByName(_G_property_name);
      // The count property is resolved in the same table as the source property, so index n3
      // addresses the same vertex in both.
      LongProperty __n3__G_propertyCount = (LongProperty) __n3VertexTable.getPropertyByName(_G_propertyCount_name);
      _n3_loop:
      for (int n3 = _n3_from; n3 < _n3_to; n3++) {
        // A vertex receives the total across all tables for its value, not just its own table's
        // count.
        __n3__G_propertyCount.set(n3, countByPropValue.get(__n3__G_property.get(n3)));
      }
      checkCancellation(getOrigin());
    }
  }

  /**
   * Multi-table variant; unlike the single-table variants it resolves properties per table by name
   * instead of checking their sizes against the graph.
   */
  @Procedure()
  public void mllib_property_count_longHeterogeneous1(GmGraphWithProperties _G5_WithProperties, @Node String _G_property_name, @Node String _G_propertyCount_name) throws InterruptedException {
    GmGraph G5 = _G5_WithProperties.getGraph();
    if (!G5.isSemiSorted()) {
      throw new IllegalArgumentException("graph " + G5 + " is not semi-sorted");
    } else {
      try {
        // A single map across every table, filled completely before any count is written.
        IntegerLongMap countByPropValue = new SimpleIntegerLongMap(0, 0L);
        {
          // One task object is reused for all tables; its range and table fields are overwritten
          // before each run, which is only sound because each run finishes before the next
          // assignment.
          _foreach10 _foreach101 = new _foreach10(getRuntimeConfig(), getOrigin());
          // Tables are processed one after another, each split into parallel segments over its own
          // vertex range.
          for (GmVertexTableWithProperties __n2VertexTable : _G5_WithProperties.getVertexTables()) {

            GmSetProperty<String> __n2Labels = __n2VertexTable.getVertexLabels();
            _foreach101.__n2VertexTable = __n2VertexTable;
            _foreach101.__n2Labels = __n2Labels;
            _foreach101.from = 0;
            _foreach101.to = __n2VertexTable.numVertices();
            _foreach101.G5 = G5;
            _foreach101._G5_WithProperties = _G5_WithProperties;
            _foreach101.countByPropValue = countByPropValue;
            _foreach101._G_property_name = _G_property_name;
            Parallel.foreach(_foreach101);
          }
        }
        {
          // Starts only after every table has been counted, so each written count reflects the
          // whole graph.
          _foreach11 _foreach111 = new _foreach11(getRuntimeConfig(), getOrigin());
          for (GmVertexTableWithProperties __n3VertexTable : _G5_WithProperties.getVertexTables()) {

            GmSetProperty<String> __n3Labels = __n3VertexTable.getVertexLabels();
            _foreach111.__n3VertexTable = __n3VertexTable;
            _foreach111.__n3Labels = __n3Labels;
            _foreach111.from = 0;
            _foreach111.to = __n3VertexTable.numVertices();
            _foreach111.G5 = G5;
            _foreach111._G5_WithProperties = _G5_WithProperties;
            _foreach111._G_property_name = _G_property_name;
            _foreach111.countByPropValue = countByPropValue;
            _foreach111._G_propertyCount_name = _G_propertyCount_name;
            Parallel.foreach(_foreach111);
          }
        }
      } finally {
        cleanup();
      }
    }
  }

  /**
   * Reports whether an argument index of a named procedure is an output; all four procedures share
   * the same layout of graph, source property name and count property name.
   */
  @Override()
  public boolean isOutArg(String procedureName, int argIndex) {
    // A null name is rejected explicitly, since switching on a null string would throw without
    // this message.
    if (procedureName == null) {
      throw new NullPointerException("procedureName must not be null");

    }
    switch (procedureName) {
      case "mllib_property_count_long":  {
        switch (argIndex) {
          case 0:  {
            return false;
          }
          case 1:  {
            return false;
          }
          // Index 2, the count property, is the only output because the procedures write to it.
          case 2:  {
            return true;
          }
          default:  {
            throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
          }
        }
      }
      case "mllib_property_count_longDirected1":  {
        switch (argIndex) {
          case 0:  {
            return false;
          }
          case 1:  {
            return false;
          }
          case 2:  {
            return true;
          }
          default:  {
            throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
          }
        }
      }
      case "mllib_property_count_longUndirected1":  {
        switch (argIndex) {
          case 0:  {
            return false;
          }
          case 1:  {
            return false;
          }
          case 2:  {
            return true;
          }
          default:  {
            throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
          }
        }
      }
      case "mllib_property_count_longHeterogeneous1":  {
        switch (argIndex) {
          case 0:  {
            return false;
          }
          case 1:  {
            return false;
          }
          case 2:  {
            return true;
          }
          default:  {
            throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure " + procedureName);
          }
        }
      }
      // Any name other than the four procedures is rejected instead of being treated as having no
      // outputs.
      default:  {
        throw new IllegalArgumentException("unknown procedure name: " + procedureName);
      }
    }
  }
}
