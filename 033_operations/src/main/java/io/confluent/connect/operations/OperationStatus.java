package io.confluent.connect.operations;

import java.time.Duration;

/**
 * Interface for capturing the {@link Operation} state, any errors that occurred, and other
 * information about the operation's execution.
 */
public interface OperationStatus {

  /**
   * The possible states of an operation while it's being executed and completed.
   */
  public enum State {
    /**
     * Has not yet started.
     */
    NOT_STARTED,
    /**
     * Is running now.
     */
    RUNNING,
    /**
     * Stopped running and was successful.
     */
    SUCCESS,
    /**
     * Stopped running and failed.
     */
    FAILED,
    /**
     * Stopped running and was cancelled.
     */
    CANCELLED
  }

  /**
   * Any state other than RUNNING counts as complete, including NOT_STARTED.
   */
  default boolean isComplete() {
    return state() != State.RUNNING;
  }

  default boolean isFailed() {
    return state() == State.FAILED;
  }

  default boolean isCancelled() {
    return state() == State.CANCELLED;
  }

  default boolean isSuccess() {
    return state() == State.SUCCESS;
  }

  default boolean isRunning() {
    return state() == State.RUNNING;
  }

  /**
   * Get the operation's state.
   *
   * @return the state; never null
   */
  State state();

  /**
   * Get the operation's status message.
   *
   * @return the status message
   */
  String statusMessage();

  /**
   * Get the error that occurred when the operation failed.
   *
   * @return the error, or null if there was none
   */
  Exception failureError();

  /**
   * Decided only by the retry delay, not by the state. A result with a delay set reports retriable
   * even if it also reports failed.
   */
  default boolean isRetriable() {
    return retryDelay() != null;
  }

  /**
   * Get the amount of time to delay before the operation should be retried.
   *
   * @return the retry delay, or null if the operation should not be retried
   */
  Duration retryDelay();

  /**
   * Get the number of records that were returned from the operation, typically the number that were
   * {@link OperationContext#send(SourceRecord) sent} to the context.
   *
   * @return the number of records, or 0 if none
   */
  int recordCount();

  /**
   * Get the number of records that were skipped, so that they were not returned from the
   * operation.
   *
   * @return the number of records that were skipped, or 0 if none
   */
  int skippedCount();

}
