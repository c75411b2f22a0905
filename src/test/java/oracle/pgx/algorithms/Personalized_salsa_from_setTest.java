/*
 * Checks that Personalized_salsa_from_set teleports only on the side that holds a source, hubs
 * marked by left or authorities. An empty source list writes nothing. The graph presets rank to 9
 * so that untouched values show.
 */
package oracle.pgx.algorithms;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import example.GraphFile;
import example.Host;

class Personalized_salsa_from_setTest {
  // Hubs a, b (left); authorities c, d.
  private static final String BIPARTITE = "vertex-property left boolean\nvertex-property rank double\n"
      + "v a left=true rank=9\nv b left=true rank=9\nv c rank=9\nv d rank=9\n";

  @Test
  void newAndLegacyTeleportOnlyOnTheSidesThatHoldSources() throws Exception {
    for (String algorithm : new String[] {"Personalized_salsa_from_set", "legacy.Personalized_salsa_from_set"}) {
      GraphFile graph = GraphFile.parse(BIPARTITE + "e a c\ne a d\ne b d\n");
      Host.call(graph, algorithm, "", "left", "0.15", "0", "1", "rank");
      // With no sources the preset 9s stay.
      Check.doubles(graph, "rank", 9, 9, 9, 9);
      Host.call(graph, algorithm, "a", "left", "0.15", "0", "1", "rank");
      // One hub source gives what Personalized_salsaTest expects from a.
      Check.doubles(graph, "rank", 0.7875, 0.2125, 0.375, 0.625);
      Host.call(graph, algorithm, "a,b", "left", "0.15", "0", "1", "rank");
      // Authorities c and d keep 0.375 and 0.625, as with a alone, since no source is on their
      // side; only the hub ranks change.
      Check.doubles(graph, "rank", 0.340625, 0.234375, 0.375, 0.625);
      Host.call(graph, algorithm, "c", "left", "0.15", "0", "1", "rank");
      // Here the only source is an authority, so the authority side teleports and c and d become
      // 0.575 and 0.425.
      Check.doubles(graph, "rank", 0.625, 0.375, 0.575, 0.425);
    }
  }

  @Test
  void undirectedWalksEdgesEitherWayAndMultiTableIsRefused() throws Exception {
    // d - b written from the authority's side: the same walk as b -> d in a directed graph.
    for (String algorithm : new String[] {"Personalized_salsa_from_set", "legacy.Personalized_salsa_from_set"}) {
      GraphFile graph = GraphFile.parse("undirected\n" + BIPARTITE + "e a c\ne a d\ne d b\n");
      Host.call(graph, algorithm, "a", "left", "0.15", "0", "1", "rank");
      Check.doubles(graph, "rank", 0.7875, 0.2125, 0.375, 0.625);
    }
    GraphFile multiTable = GraphFile.parse("vertex-property left boolean\nv x A left=true\nv y B\ne x y l\n");
    // Two vertex tables are refused with UnsupportedOperationException.
    assertThrows(UnsupportedOperationException.class, () -> Host.call(multiTable,
        "Personalized_salsa_from_set", "x", "left", "0.15", "0", "1", "rank:double"));
  }
}
