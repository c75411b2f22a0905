/*
 * Ranks the vertices of a graph split by a boolean vertex property into hubs and authorities, then
 * fills two output sequences with the top-K vertices of each side. The procedure first counts each
 * vertex's links to the opposite side. It then gives every vertex a uniform share of its side and
 * runs damped rounds that read the old ranks and write new ones before copying them back. Rounds
 * stop once the summed absolute change is at most max_diff or max_iter rounds have run, and the
 * final ranks are drained from a max-priority map in descending order.
 */
package oracle.pgx.algorithms.legacy;

import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.annotation.Procedure;
import oracle.pgx.runtime.collection.sequence.VertexSequence;
import oracle.pgx.runtime.map.PriorityMaxIntegerDoubleMap;
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.scalar.GmAtomicDouble;
import oracle.pgx.runtime.scalar.GmAtomicInteger;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeBooleanArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDoubleArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeIntArray;

/**
 * {@link Procedure} {@code Salsa_deprecated}.
 *
 * Salsa ranking of hubs and authorities
 *
 */
@SuppressWarnings({ "unused", "static-method", "restriction" }) 
public final class Salsa_deprecated extends App {

  public Salsa_deprecated() {
    this(null);
  }

  public Salsa_deprecated(TaskContext context) {
    super(context);
  }

  // d weights the propagated rank against the uniform share; hub_recs and auth_recs are the
  // outputs, as isOutArg reports, and entries already in them count toward K.
  @Procedure
  public void salsa_deprecated(GmGraphWithProperties _G_WithProperties, String G_is_hub_ext, double d, int K, int max_iter, double max_diff, VertexSequence hub_recs, VertexSequence auth_recs)
      throws InterruptedException {
    try {
    GmGraph G = _G_WithProperties.getGraph();
    G.getEdgeIdGetter();

    // The property's raw boolean array address is taken so every hub test below reads that memory
    // directly through UNSAFE.
    final BooleanProperty G_is_hub = (BooleanProperty)(_G_WithProperties.getVertexPropertyByName(G_is_hub_ext));

    long G_is_hub_addr = ((UnsafeBooleanArray) (Object) G_is_hub.array).getAddressOf(0L);
    // Reverse edges are required because authorities gather rank from hubs over incoming edges via
    // rBegin and rNodeIdx.
    G.makeReverseEdges();
    // The count lives in a field because locals captured by the anonymous loop classes must be
    // effectively final, and num_auths is assigned more than once.
    final class AuthCount {
      long num_auths;
    };
    AuthCount authCounter = new AuthCount();
    long N = 0;
    authCounter.num_auths = 0;
    GmAtomicDouble diff = new GmAtomicDouble(0.0);
    int iter = 0;
    GmAtomicInteger hubCount = new GmAtomicInteger(0);

    PriorityMaxIntegerDoubleMap rank_map = new PriorityMaxIntegerDoubleMap(-1, 0.0);

    // For a hub this holds its number of authority out-neighbors; for an authority, its number of
    // hub in-neighbors.
    IntegerProperty G_deg = new IntegerProperty(getArrayFactory().allocateIntArray(G.numNodes()));
    addResource(G_deg);

    long G_deg_addr = ((UnsafeIntArray) G_deg.array).getAddressOf(0L);

    DoubleProperty G_rank = new DoubleProperty(getArrayFactory().allocateDoubleArray(G.numNodes()));
    addResource(G_rank);

    long G_rank_addr = ((UnsafeDoubleArray) (Object) G_rank.array).getAddressOf(0L);

    DoubleProperty G_rank_new = new DoubleProperty(getArrayFactory().allocateDoubleArray(G.numNodes()));
    addResource(G_rank_new);

    long G_rank_new_addr = ((UnsafeDoubleArray) (Object) G_rank_new.array).getAddressOf(0L);

    N = G.numNodes();

    hubCount.set(0);

    iter = 0;

    // degree of each vertex counted towards the other side, and number of hubs
    Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
      public void doSegment(int n_from, int n_to)
          throws InterruptedException {
        // Each segment counts hubs privately and flushes once with atomicAdd, so the shared
        // counter is not touched per vertex.
        int hubCountPrv = 0;
        hubCountPrv = 0;
        for (int n = n_from; n < n_to; n++) {
          if (UNSAFE.getBoolean(null, (G_is_hub_addr + (((n))) * UnsafeUtils.SIZE_OF_Boolean))) {
            int nonHubDeg = 0;

            nonHubDeg = 0;
            // Hub-to-hub edges are not counted: a hub pointing to two authorities and one hub gets
            // degree 2.
            for (long m_idx = G.begin(n); m_idx < G.begin(n + 1); m_idx++) {
              int m = G.nodeIdx(m_idx);

              if (!(UNSAFE.getBoolean(null, (G_is_hub_addr + (((m))) * UnsafeUtils.SIZE_OF_Boolean)))) {
                nonHubDeg++;
              }
            }
            UNSAFE.putInt(null, (G_deg_addr + (((n))) * UnsafeUtils.SIZE_OF_Int), nonHubDeg);
          } else {
            int hubDeg = 0;

            hubDeg = 0;
            for (long m1_idx = G.rBegin(n); m1_idx < G.rBegin(n + 1); m1_idx++) {
              int m1 = G.rNodeIdx(m1_idx);

              if (UNSAFE.getBoolean(null, (G_is_hub_addr + (((m1))) * UnsafeUtils.SIZE_OF_Boolean))) {
                hubDeg++;
              }
            }
            UNSAFE.putInt(null, (G_deg_addr + (((n))) * UnsafeUtils.SIZE_OF_Int), hubDeg);
          } // end if

          if (UNSAFE.getBoolean(null, (G_is_hub_addr + (((n))) * UnsafeUtils.SIZE_OF_Boolean))) {
            hubCountPrv++;
          } // end if
        }
        hubCount.atomicAdd(hubCountPrv); // atomic flushing
        checkCancellation();
      }
    });
    // Every non-hub is an authority; with 10 vertices and 3 hubs this gives 7, so hubs start at
    // 1/3 and authorities at 1/7.
    authCounter.num_auths = G.numNodes() - hubCount.get();

    Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
      public void doSegment(int t0_from, int t0_to)
          throws InterruptedException {
        for (int t0 = t0_from; t0 < t0_to; t0++) {
          {
            // A side with zero members never reaches its division, since each vertex divides only
            // by its own side's count.
            UNSAFE.putDouble(null, (G_rank_addr + (((t0))) * UnsafeUtils.SIZE_OF_Double), 1.0
                / (UNSAFE.getBoolean(null,
                    (G_is_hub_addr + (((t0))) * UnsafeUtils.SIZE_OF_Boolean)) ? hubCount.get()
                    : authCounter.num_auths));
          }
        }
        checkCancellation();
      }
    });
    //[iterate until convergence or max_iter]

    do {
      diff.set(0.0);


      // This pass reads only G_rank and writes only G_rank_new, so no segment sees ranks already
      // updated in the same round.
      Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
        public void doSegment(int n3_from, int n3_to)
            throws InterruptedException {
          double diff_prv = 0.0;
          diff_prv = 0.0;
          for (int n3 = n3_from; n3 < n3_to; n3++) {
            double rankSum = 0.0, value = 0.0;

            rankSum = 0.0;
            if (UNSAFE.getBoolean(null, (G_is_hub_addr + (((n3))) * UnsafeUtils.SIZE_OF_Boolean))) {
              double hubRankSum = 0.0;

              hubRankSum = 0.0;
              for (long auth_idx = G.begin(n3); auth_idx < G.begin(n3 + 1); auth_idx++) {
                int auth = G.nodeIdx(auth_idx);

                // An authority reached here has this hub as an in-neighbor, so its degree is at
                // least 1 and the divisor is never zero.
                if (!(UNSAFE.getBoolean(null, (G_is_hub_addr + (((auth))) * UnsafeUtils.SIZE_OF_Boolean)))) {
                  hubRankSum += UNSAFE.getDouble(null, (G_rank_addr + (((auth))) * UnsafeUtils.SIZE_OF_Double))
                      / UNSAFE.getInt(null, (G_deg_addr + (((auth))) * UnsafeUtils.SIZE_OF_Int));
                }
              }
              rankSum = hubRankSum;
            } else {
              double authRankSum = 0.0;

              authRankSum = 0.0;
              for (long hub_idx = G.rBegin(n3); hub_idx < G.rBegin(n3 + 1); hub_idx++) {
                int hub = G.rNodeIdx(hub_idx);

                // A hub reached here has this authority as an out-neighbor, so its degree is at
                // least 1.
                if (UNSAFE.getBoolean(null, (G_is_hub_addr + (((hub))) * UnsafeUtils.SIZE_OF_Boolean))) {
                  authRankSum += UNSAFE.getDouble(null, (G_rank_addr + (((hub))) * UnsafeUtils.SIZE_OF_Double))
                      / UNSAFE.getInt(null, (G_deg_addr + (((hub))) * UnsafeUtils.SIZE_OF_Int));
                }
              }
              rankSum = authRankSum;
            } // end if

            // With d = 0.85, 3 hubs and a rankSum of 0.2, a hub gets 0.15 / 3 + 0.85 * 0.2 = 0.22.
            value =
                (1 - d)
                    / (UNSAFE.getBoolean(null, (G_is_hub_addr + (((n3))) * UnsafeUtils.SIZE_OF_Boolean)) ? hubCount.get()
                        : authCounter.num_auths) + d * rankSum;
            UNSAFE.putDouble(null, (G_rank_new_addr + (((n3))) * UnsafeUtils.SIZE_OF_Double), value);
            // Summed over all vertices, this is the L1 distance between the old and new rank
            // vectors that the loop condition tests.
            diff_prv +=
                Math.abs(UNSAFE.getDouble(null, (G_rank_addr + (((n3))) * UnsafeUtils.SIZE_OF_Double))
                    - value);
          }
          diff.atomicAdd(diff_prv); // atomic flushing
          checkCancellation();
        }
      });
      // The copy runs only after the whole update pass, so the next round reads a complete set of
      // new ranks.
      Parallel.foreach(new ThreadPool.ForEachInt(G.numNodes()) {
        public void doSegment(int n4_from, int n4_to)
            throws InterruptedException {
          for (int n4 = n4_from; n4 < n4_to; n4++) {
            {
              UNSAFE.putDouble(null, (G_rank_addr + (((n4))) * UnsafeUtils.SIZE_OF_Double),
                  UNSAFE.getDouble(null, (G_rank_new_addr + (((n4))) * UnsafeUtils.SIZE_OF_Double)));
            }
          }
          checkCancellation();
        }
      });

      // The do-while always runs at least one round, even when max_iter is zero or negative.
      iter++;
      checkCancellation();
    } while (diff.get() > max_diff && iter < max_iter);


    for (int n5 = 0; n5 < G.numNodes(); n5++) {
      rank_map.put(n5, UNSAFE.getDouble(null, (G_rank_addr + (((n5))) * UnsafeUtils.SIZE_OF_Double)));
      checkCancellation();
    }
    // Each step pops the highest remaining rank and adds the vertex to its own side's list if that
    // list holds fewer than K. The loop ends when both lists are full or the map is empty.
    while (rank_map.size() > 0 && ((int)hub_recs.size() < K || (int)auth_recs.size() < K)) {
      int n6 = -1;
      n6 = rank_map.getMaxKey();
      rank_map.removeMax();
      if (UNSAFE.getBoolean(null, (G_is_hub_addr + (((n6))) * UnsafeUtils.SIZE_OF_Boolean))
          && (int)hub_recs.size() < K) {
        hub_recs.pushBack((int)(n6));
      }
      if (!UNSAFE.getBoolean(null, (G_is_hub_addr + (((n6))) * UnsafeUtils.SIZE_OF_Boolean))
          && (int)auth_recs.size() < K) {
        auth_recs.pushBack((int)(n6));
      }
      checkCancellation();
    }
    // cleanup in the finally block still runs when cancellation or any other exception cuts the
    // procedure short.
    G_rank_new.close();
    G_rank.close();
    G_deg.close();
    }  finally {
      cleanup();
    }
  }

  // Indices 6 and 7 are the output sequences and indices 0 to 5 are inputs; any other index or
  // procedure name throws IllegalArgumentException.
  public boolean isOutArg(String procedureName, int argIndex) {
    if (procedureName == null) {
      throw new NullPointerException("procedureName must not be null");
    }
    switch (procedureName) {
    case "salsa_deprecated":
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
        return true;
      case 7:
        return true;
      default:
        throw new IllegalArgumentException("invalid argument index " + argIndex + " for procedure "
            + procedureName);
      }
    default:
      throw new IllegalArgumentException("unknown procedure name: " + procedureName);
    }
  }
}
