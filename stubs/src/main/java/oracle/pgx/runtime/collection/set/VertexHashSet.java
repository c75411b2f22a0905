// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.collection.set;

import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntLinkedOpenHashSet;
import oracle.pgx.runtime.collection.VertexIterator;

/**
 * A hash set of vertex indices; it iterates in insertion order. Parallel segments may add at the same time.
 */
public class VertexHashSet implements VertexSet {
  private final IntLinkedOpenHashSet vertices;

  public VertexHashSet() {
    this(new IntLinkedOpenHashSet());
  }

  private VertexHashSet(IntLinkedOpenHashSet vertices) {
    this.vertices = vertices;
  }

  @Override
  public synchronized void add(int vertex) {
    vertices.add(vertex);
  }

  @Override
  public void remove(int vertex) {
    vertices.remove(vertex);
  }

  @Override
  public void clear() {
    vertices.clear();
  }

  @Override
  public long size() {
    return vertices.size();
  }

  @Override
  public VertexIterator iterator() {
    IntIterator iterator = vertices.iterator();
    return new VertexIterator() {
      @Override
      public boolean hasNext() {
        return iterator.hasNext();
      }

      @Override
      public int nextInt() {
        return iterator.nextInt();
      }
    };
  }

  @Override
  public VertexSet clone() {
    return new VertexHashSet(vertices.clone());
  }
}
