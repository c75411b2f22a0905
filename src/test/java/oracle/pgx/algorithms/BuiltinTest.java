package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;
import oracle.pgx.runtime.App;
import oracle.pgx.runtime.Edge;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.annotation.ProxyProcedure;
import oracle.pgx.runtime.metadata.SmAlgorithmMetaData;

class BuiltinTest {
  private static final List<Algorithm> WRAPPERS = List.of(new PgxBuiltinA1Prim(),
      new PgxBuiltinC2CommunityDetectionConductanceMinimization(), new PgxBuiltinG2aStronglyConnectedComponentsKosaraju(),
      new PgxBuiltinG2bStronglyConnectedComponentsTarjan(), new PgxBuiltinG3WeaklyConnectedComponents(),
      new PgxBuiltinK1aPagerank(), new PgxBuiltinK1bPagerankApproximate(), new PgxBuiltinK1cPagerankWeighted(),
      new PgxBuiltinK2PersonalizedPagerank(), new PgxBuiltinK2bPersonalizedPagerankFromSet(),
      new PgxBuiltinK2cPersonalizedWeightedPagerank(), new PgxBuiltinK2dPersonalizedWeightedPagerankFromSet(),
      new PgxBuiltinK3aNodeBetweennessCentrality(),
      new PgxBuiltinS6OutDegreeDistribution(), new PgxBuiltinS7InDegreeDistribution(),
      new PgxBuiltinS8Sparsification(), new PgxBuiltinS9Kcore());

  private static final Map<Class<?>, String> TYPES = Map.of(int.class, "int", long.class, "long",
      double.class, "double", boolean.class, "boolean");

  @Test
  void metadataNamesTheEntryProcedureAndItsArguments() throws Exception {
    for (Algorithm wrapper : WRAPPERS) {
      SmAlgorithmMetaData metaData = wrapper.getMetaData();
      assertEquals(wrapper.getId(), metaData.getId());
      App app = wrapper.getAppClass().getConstructor().newInstance();
      Method procedure = entry(wrapper.getAppClass());
      assertEquals(procedure.getName(), metaData.getProcedureName(), wrapper.getId());
      List<String> expected = new ArrayList<>();
      Parameter[] parameters = procedure.getParameters();
      for (int p = 0; p < parameters.length; p++) {
        boolean vertex = p + 1 < parameters.length && parameters[p + 1].getType() == GmVertexTableWithProperties.class;
        String type = p == 0 ? "graph" : vertex ? "vertex" : TYPES.getOrDefault(parameters[p].getType(),
            parameters[p].getType() == String.class
                ? (parameters[p].isAnnotationPresent(Edge.class) ? "edge_property" : "vertex_property")
                : parameters[p].getType().getSimpleName());
        expected.add(parameters[p].getName() + " " + type + " " + app.isOutArg(procedure.getName(), expected.size()));
        p += vertex ? 1 : 0;
      }
      List<String> actual = metaData.getArguments().stream()
          .map(a -> a.getName() + " " + a.getType().replace("vertex_set", "VertexSet").replace("map", "GmMap")
              + " " + a.isOut()).toList();
      assertEquals(expected, actual, wrapper.getId());
    }
  }

  @Test
  void aBuiltinIdRunsItsAlgorithm() throws Exception {
    GraphFile byId = GraphFile.parse("v a\nv b\nv c\ne a b\ne a c\ne b c\n");
    Host.call(byId, "pgx_builtin_k1a_pagerank", "0", "0.85", "1", "false", "rank");
    Check.doubles(byId, "rank", 0.05, 0.1916667, 0.475);
  }

  private static Method entry(Class<?> type) {
    for (Method method : type.getMethods()) {
      if (method.isAnnotationPresent(ProxyProcedure.class)) {
        return method;
      }
    }
    throw new AssertionError("no entry procedure in " + type);
  }
}
