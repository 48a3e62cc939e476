/*
 * The job's side of the task's queue: a job loops while isRunning holds, tries send again when it
 * returns false because the queue stayed full, stops on DestinationClosedException, and calls
 * failWith to fail the whole task.
 */
package io.confluent.connect.oracle.cdc.util;

import java.time.Duration;

/**
 * Where a job running on the task's {@link RecordQueue} puts its records.
 */
public interface RecordDestination<T> {

  /**
   * @return false once the queue is stopping; jobs end their loops then
   */
  boolean isRunning();

  /**
   * Fails the task: the next poll throws this exception.
   */
  void failWith(Exception e);

  /**
   * Adds a record, waiting at most {@code timeout} for room.
   *
   * @return false if there was no room in time; callers try again
   * @throws DestinationClosedException if the queue has stopped
   */
  boolean send(T record, Duration timeout) throws DestinationClosedException, InterruptedException;

  class DestinationClosedException extends Exception {
    public DestinationClosedException(String message) {
      super(message);
    }
  }
}
