package io.confluent.connect.utils.collect;

import java.util.concurrent.TimeUnit;

/**
 * Something that accepts items, such as a queue of records.
 *
 * @param <T> the type of item
 */
public interface Destination<T> {

  /**
   * Send the item, waiting as long as the destination needs to accept it.
   */
  void send(T item) throws InterruptedException;

  /**
   * Send the item, waiting at most the given time.
   *
   * @return true if the item was accepted, or false if the time ran out first
   */
  boolean send(T item, long timeout, TimeUnit unit) throws InterruptedException;
}
