package io.confluent.connect.operations;

import org.apache.kafka.connect.source.SourceRecord;

/**
 * A simple {@link OperationExecutorListener} implementation that keeps track of various counts
 * for the number of operations currently running, submitted, completed, succeeded, and canceled.
 *
 * @param <OperationT> the type of {@link Operation}
 */
public class SimpleOperationExecutorListener<OperationT extends Operation<? extends OperationContext<?>>>
    implements
    OperationExecutorListener<OperationT> {

  /**
   * Tracks the executor's lifecycle from the stopping and stopped events. It starts as RUNNING
   * before any event arrives.
   */
  public enum State {
    RUNNING, STOPPING, STOPPED
  }

  private long submitted;
  private long enqueued;
  private long started;
  private long succeeded;
  private long failed;
  private long cancelled;
  private long recordsSent;
  private long recordsReturned;
  private State state = State.RUNNING;

  @Override
  public void operationSubmitted(OperationT operation) {
    ++submitted;
  }

  @Override
  public void operationEnqueued(OperationT operation) {
    ++enqueued;
  }

  @Override
  public void operationStarted(OperationT operation) {
    ++started;
  }

  @Override
  public void operationSucceeded(OperationT operation, int numRecords) {
    // Counts operations only; the number of records in numRecords is not added to any total.
    ++succeeded;
  }

  @Override
  public void operationFailed(OperationT operation, Exception error) {
    ++failed;
  }

  @Override
  public void operationCancelled(OperationT operation) {
    ++cancelled;
  }

  @Override
  public void recordSent(SourceRecord record) {
    ++recordsSent;
  }

  @Override
  public void executorStopping() {
    state = State.STOPPING;
  }

  @Override
  public void executorStopped() {
    state = State.STOPPED;
  }

  /**
   * Get the current state of the executor.
   * @return the state; never null
   */
  public State executorState() {
    return state;
  }

  /**
   * Get the number of operations that were successfully completed.
   * @return the count of succeeded() operations
   */
  public long succeededOperationCount() {
    return this.succeeded;
  }

  /**
   * Get the number of operations that failed.
   * @return the count of failed() operations
   */
  public long failedOperationCount() {
    return this.failed;
  }

  /**
   * Get the number of operations that were cancelled.
   * @return the count of cancelled() operations
   */
  public long cancelledOperationCount() {
    return this.cancelled;
  }

  /**
   * Get the total number of operations that were completed.
   * @return the total count of all completed operations.
   */
  public long completedOperationCount() {
    // The sum of the three terminal outcomes, so each operation should report exactly one of them.
    return succeededOperationCount() + failedOperationCount() + cancelledOperationCount();
  }

  /**
   * Get the total number of operations that were submitted.
   * @return the total count of all submitted operations.
   */
  public long submittedOperationCount() {
    return this.submitted;
  }

  /**
   * Get the number of operations that were enqueued but not yet started.
   * @return the count of enqueued operations that have not started.
   */
  public long enqueuedOperationCount() {
    // Enqueued minus started: 5 enqueued and 3 started gives 2 still waiting.
    return this.enqueued - this.started;
  }

  /**
   * Get the total number of operations that were started but never completed (whether because
   * still running or failure to properly stop).
   * @return the total count of all running operations.
   */
  public long runningOperationCount() {
    // Started minus completed: 3 started, 1 succeeded and 1 failed gives 1 running. Operations
    // that never report an outcome stay counted here.
    return started - completedOperationCount();
  }

  /**
   * Get the total number of records that were sent by an operation's {@link OperationContext#send(SourceRecord)}
   * method.
   * @return the total number of records sent
   */
  public long recordsSent() {
    return recordsSent;
  }

  @Override
  public void recordsReturned(int count) {
    // Accumulates batch sizes, so two polls returning 4 and 6 records give 10.
    this.recordsReturned += count;
  }

  /**
   * Get the total number of records that were returned by an operation's
   * {@link AsyncSourceTask#poll()} method.
   * @return the total number of records returned
   */
  public long recordsReturned() {
    return this.recordsReturned;
  }

  /**
   * Get the total number of records that are currently in the buffer, awaiting {@link
   * AsyncSourceTask#poll() pickup}. Note that this may reflect how many records were buffered while
   * executors were running, but might not reflect changes if the operation or executor has stopped.
   *
   * @return the current number of records buffered
   */
  public long recordsBuffered() {
    // Sent minus returned: 10 sent and 7 returned gives 3 buffered. Records dropped after an
    // executor stops are never subtracted, so this can stay above the true buffer size.
    return this.recordsSent() - this.recordsReturned();
  }

  @Override
  public String toString() {
    // The state name is lowercased, for example "State:running: ...".
    return String.format("State:%s: %d submitted, %d enqueued, %d running, %d succeeded, %d failed, %d cancelled; %d sent, %d buffered, %d returned",
                         state.name().toLowerCase(),
                         submittedOperationCount(),
                         enqueuedOperationCount(),
                         runningOperationCount(),
                         succeededOperationCount(),
                         failedOperationCount(),
                         cancelledOperationCount(),
                         recordsSent(),
                         recordsBuffered(),
                         recordsReturned());
  }
}
