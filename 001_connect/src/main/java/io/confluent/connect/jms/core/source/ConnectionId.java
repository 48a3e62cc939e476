/*
 * Wraps an int from a per-task counter; equality and hashing use only that int.
 */
package io.confluent.connect.jms.core.source;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Identifies one JMS connection of a task. Each reconnect takes a new id from the task's
 * {@link Generator}, so sessions and messages of a closed connection never match the new one.
 */
public final class ConnectionId {

  /**
   * Hands out ids 1, 2, 3, ... Each task owns one generator, so ids are unique within a task.
   */
  public static final class Generator {
    /**
     * Starts at 0 and incrementAndGet returns the new value, so the first id is 1; concurrent
     * callers each get a distinct number.
     */
    private final AtomicInteger counter = new AtomicInteger();

    private Generator() {
    }

    public ConnectionId next() {
      return new ConnectionId(counter.incrementAndGet());
    }
  }

  public static Generator createGenerator() {
    return new Generator();
  }

  final int id;

  private ConnectionId(int id) {
    this.id = id;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    // Only the number counts, so ids from two different generators with the same number are equal;
    // compare ids from one task only.
    return id == ((ConnectionId) o).id;
  }

  @Override
  public int hashCode() {
    return Integer.hashCode(id);
  }

  @Override
  public String toString() {
    return "connection " + id;
  }
}
