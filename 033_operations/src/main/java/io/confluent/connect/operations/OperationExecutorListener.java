package io.confluent.connect.operations;

import org.apache.kafka.connect.source.SourceRecord;

/**
 * A listener for various events during an operation's execution lifecycle.
 *
 * @param <OperationT> the type of {@link Operation}
 */
public interface OperationExecutorListener<OperationT extends Operation<? extends OperationContext<?>>> {

  /**
   * Notify the listener that the given operation has been submitted for execution.
   *
   * @param operation the operation that was submitted; never null
   */
  default void operationSubmitted(OperationT operation) {
  }

  /**
   * Notify the listener that the given operation has been enqueued for execution.
   *
   * @param operation the operation that was enqueued; never null
   */
  default void operationEnqueued(OperationT operation) {
  }

  /**
   * Notify the listener that the given operation has been started.
   *
   * @param operation the operation that was started; never null
   */
  default void operationStarted(OperationT operation) {
  }

  /**
   * Notify the listener that the given operation was successful and produced the given number of
   * records.
   *
   * @param operation  the operation that was successful; never null
   * @param numRecords the number of records returned
   */
  default void operationSucceeded(OperationT operation, int numRecords) {
  }

  /**
   * Notify the listener that the given operation failed to complete.
   *
   * @param operation the operation that completed; never null
   * @param error     the exception that occurred; never null
   */
  default void operationFailed(OperationT operation, Exception error) {
  }

  /**
   * Notify the listener that the given operation was cancelled.
   *
   * @param operation the operation that completed; never null
   */
  default void operationCancelled(OperationT operation) {
  }

  /**
   * Notify the listener that the given record was sent to Kafka Connect.
   *
   * @param record the record that was sent; never null
   */
  default void recordSent(SourceRecord record) {
  }

  /**
   * Notify the listener that the given number of records were returned.
   *
   * @param count the number of records returned
   */
  default void recordsReturned(int count) {
  }

  /**
   * Notify the listener that the executor is being stopped.
   */
  default void executorStopping() {
  }

  /**
   * Notify the listener that the executor has been stopped.
   */
  default void executorStopped() {
  }

  /**
   * Combine this listener with another, so that every event is passed to this listener first and
   * then to the supplied one.
   *
   * @param listener the other listener; may be null
   * @return the combined listener, or this listener if the supplied one is null
   */
  default OperationExecutorListener<OperationT> and(OperationExecutorListener<OperationT> listener) {
    // Captured so the anonymous class below can reach the outer listener; inside it, a bare this
    // would mean the combined listener itself.
    OperationExecutorListener<OperationT> thisListener = this;
    if (listener == null) {
      return thisListener;
    }
    // Each event goes to this listener first and then to the supplied one. Chaining
    // a.and(b).and(c) calls a, b, c in that order. If an earlier listener throws, the later ones
    // are not notified of that event.
    return new OperationExecutorListener<OperationT>() {
      @Override
      public void operationSubmitted(OperationT operation) {
        thisListener.operationSubmitted(operation);
        listener.operationSubmitted(operation);
      }

      @Override
      public void operationEnqueued(OperationT operation) {
        thisListener.operationEnqueued(operation);
        listener.operationEnqueued(operation);
      }

      @Override
      public void operationStarted(OperationT operation) {
        thisListener.operationStarted(operation);
        listener.operationStarted(operation);
      }

      @Override
      public void operationSucceeded(OperationT operation, int numRecords) {
        thisListener.operationSucceeded(operation, numRecords);
        listener.operationSucceeded(operation, numRecords);
      }

      @Override
      public void operationFailed(OperationT operation, Exception error) {
        thisListener.operationFailed(operation, error);
        listener.operationFailed(operation, error);
      }

      @Override
      public void operationCancelled(OperationT operation) {
        thisListener.operationCancelled(operation);
        listener.operationCancelled(operation);
      }

      @Override
      public void recordSent(SourceRecord record) {
        thisListener.recordSent(record);
        listener.recordSent(record);
      }

      @Override
      public void recordsReturned(int count) {
        thisListener.recordsReturned(count);
        listener.recordsReturned(count);
      }

      @Override
      public void executorStopping() {
        thisListener.executorStopping();
        listener.executorStopping();
      }

      @Override
      public void executorStopped() {
        thisListener.executorStopped();
        listener.executorStopped();
      }
    };
  }

}
