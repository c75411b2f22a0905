// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.runtime.collection.sequence;

import java.util.NoSuchElementException;

import oracle.pgx.runtime.collection.VertexIterator;

/**
 * A sequence of vertex indices, open at both ends: a growable ring buffer.
 */
public abstract class VertexSequence {
  private int[] elements = new int[8];
  private int head;
  private int size;

  public void pushBack(int vertex) {
    grow();
    elements[(head + size++) % elements.length] = vertex;
  }

  public void pushFront(int vertex) {
    grow();
    head = (head + elements.length - 1) % elements.length;
    elements[head] = vertex;
    size++;
  }

  public int popBack() {
    int vertex = back();
    size--;
    return vertex;
  }

  public int popFront() {
    int vertex = front();
    head = (head + 1) % elements.length;
    size--;
    return vertex;
  }

  public int front() {
    return get(0);
  }

  private int back() {
    return get(size - 1);
  }

  public long size() {
    return size;
  }

  public VertexIterator iterator() {
    return iterator(0, 1);
  }

  /** Iterates from the back to the front. */
  public VertexIterator reverseIterator() {
    return iterator(size - 1, -1);
  }

  private VertexIterator iterator(int start, int step) {
    return new VertexIterator() {
      private int next = start;

      @Override
      public boolean hasNext() {
        return next >= 0 && next < size;
      }

      @Override
      public int nextInt() {
        int vertex = get(next);
        next += step;
        return vertex;
      }
    };
  }

  private int get(int index) {
    if (index < 0 || index >= size) {
      throw new NoSuchElementException();
    }
    return elements[(head + index) % elements.length];
  }

  private void grow() {
    if (size == elements.length) {
      int[] larger = new int[2 * size];
      for (int i = 0; i < size; i++) {
        larger[i] = elements[(head + i) % elements.length];
      }
      elements = larger;
      head = 0;
    }
  }
}
