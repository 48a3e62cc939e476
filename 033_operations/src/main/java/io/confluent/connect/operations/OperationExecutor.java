package io.confluent.connect.operations;

import io.confluent.connect.utils.collect.Destination;

import java.time.Duration;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.storage.OffsetStorageReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Coordinate the execution of operations. Operation executors allow for parallel operations,
 * checking for completion and failures, retrying after failures, and a queue for resulting
 * source records. The number and duration of the parallel operations can be limited by
 * configuring the executor.
 *
 * <p>Once an executor has been {@link #stop stopped}, it cannot be re-started.
 */
public class OperationExecutor<OperationT extends Operation<? extends OperationContext<?>>> {

  private static final Logger log = LoggerFactory.getLogger(OperationExecutor.class);

  /**
   * A builder of operation executors.
   *
   * @param <OperationT> the type of operation that the executor allows for
   */
  public static class Builder<OperationT extends Operation<? extends OperationContext<?>>> {
    protected int maxBatchSize = 100;
    protected int maxInFlightOperations = 10;
    protected Duration maxPollInterval = Duration.ofMillis(100);
    protected OperationExecutorListener listener;
    protected Time clock;
    protected Comparator<Operation<?>> priorityFunction;
    protected OffsetStorageReader offsetStorageReader;

    /**
     * Set the maximum batch size which is the desired number of records written to Kafka
     * in a single call.
     *
     * @param maxBatchSize the maximum batch size; must be greater than 0
     * @return this instance for chaining; never null
     */
    public Builder<OperationT> withMaxBatchSize(int maxBatchSize) {
      if (maxBatchSize < 1) {
        throw new IllegalArgumentException("Batch size must be at least one");
      }
      this.maxBatchSize = maxBatchSize;
      return this;
    }

    /**
     * Set the maximum number of operations that can be executed in parallel.
     *
     * @param maxInFlightOperations the maximum number of in-flight operations; must be greater than 0
     * @return this instance for chaining; never null
     */
    public Builder<OperationT> withMaxInFlightOperations(int maxInFlightOperations) {
      if (maxInFlightOperations < 1) {
        throw new IllegalArgumentException("Must allow at least one in-flight operation");
      }
      this.maxInFlightOperations = maxInFlightOperations;
      return this;
    }

    /**
     * Set the maximum duration for which the executor should block while waiting for records to be returned
     * when there are not enough records to be returned.
     *
     * @param maxPollInterval the maximum poll interval; may not be null or negative
     * @return this instance for chaining; never null
     */
    public Builder<OperationT> withMaxPollInterval(Duration maxPollInterval) {
      if (maxPollInterval == null) {
        throw new IllegalArgumentException("Must specify a maximum poll duration");
      }
      if (maxPollInterval.toMillis() < 0L) {
        throw new IllegalArgumentException("The maximum poll duration may not be negative");
      }
      this.maxPollInterval = maxPollInterval;
      return this;
    }

    /**
     * Set the listener that the executor should call on operation-related events.
     *
     * @param listener the listener; may be null if no listener is to be called
     * @return this instance for chaining; never null
     */
    public Builder<OperationT> withListener(OperationExecutorListener<OperationT> listener) {
      this.listener = listener;
      return this;
    }

    /**
     * Set the function that determines which operation should be executed next.
     * @param priorityFunction the priority function
     * @return this instance for chaining; never null
     */
    public Builder<OperationT> withPriorityFunction(Comparator<Operation<?>> priorityFunction) {
      this.priorityFunction = priorityFunction;
      return this;
    }

    /**
     * The source of time used by the operation executor.
     * <p>
     * This is only intended to be used by unit tests.
     * @param clock the clock
     * @return this instance for chaining; never null
     */
    public Builder<OperationT> withClock(Time clock) {
      this.clock = clock;
      return this;
    }

    /**
     * The {@link OffsetStorageReader} used to read source offsets when calculating the next
     * batch of source records to futureGet.
     *
     * @param offsetStorageReader The {@link OffsetStorageReader} to set to the current task context.
     * @return this instance for chaining; never null
     */
    public Builder<OperationT> withOffsetStorageReader(OffsetStorageReader offsetStorageReader) {
      this.offsetStorageReader = offsetStorageReader;
      return this;
    }

    /**
     * Construct an operation executor based upon the configuration of this builder.
     *
     * @return the executor; never null
     */
    public OperationExecutor<OperationT> build() {
      return new OperationExecutor<>(this);
    }
  }

  /**
   * Obtain a new executor builder.
   *
   * @return the builder that can be used to create an executor; never null
   */
  public static Builder create() {
    return new Builder<>();
  }

  /**
   * The set of task partitions and their latest offsets. Offsets are stored using a concurrent
   * hash map since updates and reads will be done by different threads, though no two threads
   * should be operating on the same name at the same time.
   */
  private final Map<Map<String, ?>, Map<String, ?>> offsetsByEntityName = new ConcurrentHashMap<>();

  /**
   * The queue of {@link Operation} objects waiting to be started, ordered by the priority function,
   * by default by their {@link Operation#startMillis() associated start time.} Retries are scoped with a start time
   * that allows them to be executed at a later time than first-time executions.
   */
  private final PriorityQueue<OperationT> operationQueue;

  /**
   * Maintain a reference to each running {@link Operation} task so that their status can be
   * maintained and so that they can be cancelled.
   */
  private final BlockingQueue<OperationFuture<OperationT>> executingOperations;

  /**
   * A concurrent queue to consume the {@link SourceRecord} objects that are produced by the operations
   * in the executor.
   */
  private final BlockingQueue<SourceRecord> recordQueue;

  /**
   * A flag to indicate whether the {@link OperationExecutor} is currently running and accepting
   * {@link Operation} tasks. When {@code true} tasks are processed and forwarded to the
   * {@link #executingOperations} queue, and tasks are evicted from the {@link #operationQueue}
   * at the appropriate time. When {@code false}, the executor is stopped, no tasks are running,
   * and no tasks can be added to the executor.
   */
  private final AtomicBoolean running = new AtomicBoolean(true);

  private final int maxBatchSize;

  /**
   * The maximum duration for which the executor may block while waiting for records to be returned
   * when there are not enough records to be returned.
   */
  private final Duration maxPollInterval;

  /**
   * A producer exposed to source operations to allow for sending the generated {@link SourceRecord}
   * instances to the result queue.
   */
  private final Destination<SourceRecord> destination = new ExecutorDestination();

  /**
   * The listener for metrics about and events that occur during the operation execution lifecycle.
   */
  private final OperationExecutorListener<OperationT> listener;

  /**
   * The {@link OffsetStorageReader} used to read source offsets when calculating the next
   * batch of source records to futureGet.
   */
  private final OffsetStorageReader offsetStorageReader;

  /**
   * The source of time.
   */
  private final Time clock;

  /**
   * Create an operation executor using the provided builder. This constructor sets the actual fields
   * used by the operation executor, and does so by accessing the fields of the builder.
   *
   * @param builder the builder; may not be null
   */
  protected OperationExecutor(Builder<OperationT> builder) {
    this.maxBatchSize = builder.maxBatchSize;
    this.maxPollInterval = builder.maxPollInterval;
    // The record queue holds twice the batch size, for example 200 records at the default of 100.
    // Operations block in send when it is full, until pollForRecords drains it.
    this.recordQueue = new LinkedBlockingQueue<>(this.maxBatchSize * 2);
    // The capacity is the in-flight limit. canExecuteAnotherOperation reads remainingCapacity, so
    // no operation starts once this many are running.
    this.executingOperations = new LinkedBlockingQueue<>(builder.maxInFlightOperations);
    Comparator<Operation<?>> priorityFunction = builder.priorityFunction != null
      ? builder.priorityFunction
      : OperationOrder.earliestOperation();
    this.operationQueue = new PriorityQueue<>(priorityFunction);
    // The empty default listener means no listener call needs a null check.
    this.listener = builder.listener != null ? builder.listener : new OperationExecutorListener<OperationT>() {};
    this.clock = builder.clock != null ? builder.clock : Time.SYSTEM;
    this.offsetStorageReader = builder.offsetStorageReader;
    // These checks only run when assertions are enabled.
    assert this.clock != null;
    assert this.listener != null;
    assert this.maxBatchSize > 0;
    assert this.maxPollInterval != null;
    assert this.maxPollInterval.toMillis() >= 0;
  }

  /**
   * Determine whether this executor is running and can execute operations.
   *
   * @return {@code true} if running, or {@code false} if already stopped
   */
  public boolean isRunning() {
    return this.running.get();
  }

  /**
   * Submit the provided operation for execution within this executor.
   * <p>
   * If the operation is already enqueued or executing in this executor, an
   * {@link IllegalStateException} is thrown. If it has already finished, it
   * will be added to the queue to be executed at the next available time and thus will be executed
   * multiple times.
   *
   * @param operation the operation
   */
  public synchronized void submitOperation(OperationT operation) {
    // A null operation is ignored without error.
    if (operation == null) {
      return;
    }
    if (!isRunning()) {
      log.trace("Executor is not running; dropping operation {}", operation);
      return;
    }
    // The listener hears of the submission before the duplicate checks in enqueueOperation can
    // throw.
    listener.operationSubmitted(operation);
    // Enqueue the new operation ...
    enqueueOperation(operation);
    // and add any extra operations from the operation queue
    startNextOperations();
  }

  /**
   * Enqueue the operation to be run.
   * @param operation the operation; may not be null or already enqueued
   */
  protected void enqueueOperation(OperationT operation) {
    assert operation != null;
    // The queue check uses equals, while isExecuting compares by identity.
    if (isEnqueued(operation)) {
      throw new IllegalStateException("The operation " + operation + "is already enqueued");
    }
    if (isExecuting(operation)) {
      throw new IllegalStateException("The operation " + operation + "is already executing");
    }
  
    log.debug("Submit:   {} after delay of {}ms", operation, operation.delayMillis());
    // Queued even when its start time is still ahead; startNextOperations holds it back until
    // then.
    operationQueue.add(operation);
    listener.operationEnqueued(operation);
  }

  /**
   * Return a list of source records generated by completed operations. If a full batch of
   * records is already available, then return immediately; otherwise this method waits up to
   * the {@link #maxPollInterval} for more records and then returns those collected so far,
   * which may be none. If the executor is not running, this method returns null.
   *
   * @return A list of {@link SourceRecord} instances that have been collected as part of the
   * operations' work.
   * @throws InterruptedException if the blocked thread was interrupted while waiting for records
   * to be returned
   */
  public List<SourceRecord> pollForRecords() throws InterruptedException {
    return pollForRecords(maxPollInterval);
  }

  /**
   * Return a list of source records generated by completed operations. If a full batch of
   * records is already available, then return immediately; otherwise this method waits up to
   * the given duration for more records and then returns those collected so far, which may
   * be none. If the executor is not running, this method returns null.
   *
   * @param maxWaitTime The maximum wait duration before returning the source records consumed
   *                    so far by the {@link OperationExecutor}.
   * @return A list of {@link SourceRecord} instances that have been collected as part of the
   *         operations' work.
   * @throws InterruptedException if the blocked thread was interrupted while waiting for records
   *         to be returned.
   */
  public synchronized List<SourceRecord> pollForRecords(Duration maxWaitTime) throws InterruptedException {
    if (!isRunning()) {
      return null;
    }
    // Completed operations are removed first. That frees in-flight slots and queues retries and
    // follow-ons, which the next line can then start in this same poll.
    removeAllCompletedOperations();
    // Start any operations that are ready to run ...
    startNextOperations();
  
    // Drain any records that are already available ...
    List<SourceRecord> results = new LinkedList<>();
    // Non-blocking; takes at most maxBatchSize records.
    recordQueue.drainTo(results, maxBatchSize);
  
    // If there's some amount of max poll interval left and the batch is not yet full, then wait ...
    if (maxWaitTime != null && results.size() < maxBatchSize) {
      long startTimeMillis = clock.milliseconds();
      // For example, clock at 1000 ms with a 100 ms wait gives a deadline of 1100 ms.
      long stopTimeMillis = startTimeMillis + maxWaitTime.toMillis(); // end of poll interval
  
      long remainingMillis = stopTimeMillis - clock.milliseconds();
      // Each poll waits only for the time left, so the loop ends at the deadline or as soon as the
      // batch is full. A null from poll means that wait timed out.
      while (remainingMillis > 0 && results.size() < maxBatchSize) {
        SourceRecord sourceRecord = recordQueue.poll(remainingMillis, TimeUnit.MILLISECONDS);
        if (sourceRecord != null) {
          results.add(sourceRecord);
        }
        remainingMillis = stopTimeMillis - clock.milliseconds();
      }
    }
  
    int recordCount = results.size();
    // Called even when no records were returned.
    listener.recordsReturned(recordCount);
    log.trace("Drain:    {} records", recordCount);
    return results;
  }

  /**
   * Stop this executor from submitting new operations and cancel all active operations.
   */
  public synchronized void stop() {
    log.debug("Stopping the operation executor");
    // No more can be submitted ...
    this.running.set(false);
    listener.executorStopping();

    // Clear the queue of operation executions that have not started
    log.trace("Clearing the queue of submitted by not-yet-executed operations");
    // Queued operations are discarded without any listener callback; only running ones are
    // reported as cancelled below.
    this.operationQueue.clear();

    // Cancel all the operations that are executing ...
    while (!this.executingOperations.isEmpty()) {
      OperationFuture<OperationT> future = this.executingOperations.poll();
      if (future != null && !future.isDone()) {
        log.debug("Cancel:    {}", future.operation());
        // May interrupt the running work. The listener is told of the cancellation even when
        // cancel fails.
        if (!future.cancel(true)) {
          log.debug("Unable to cancel {}", future.operation());
        }
        listener.operationCancelled(future.operation());
      }
    }
    listener.executorStopped();
  }

  /**
   * Return the destination that operations can send records into. Note that normally only
   * the executor itself uses this destination.
   * @return the destination; never null
   */
  public Destination<SourceRecord> destination() {
    return this.destination;
  }

  protected void afterEnqueuing(SourceRecord record) {
    // Store the latest offsets of the record, keyed by its source partition ...
    this.offsetsByEntityName.put(record.sourcePartition(), record.sourceOffset());
    listener.recordSent(record);
  }

  boolean isEnqueued(OperationT operation) {
    return this.operationQueue.contains(operation);
  }

  boolean isExecuting(OperationT operation) {
    for (OperationFuture execOpFuture : this.executingOperations) {
      // Identity comparison, unlike isEnqueued.
      if (execOpFuture.operation() == operation) return true;
    }
    return false;
  }

  boolean isNotEnqueuedOrExecuting(OperationT operation) {
    return !isEnqueued(operation) && !isExecuting(operation);
  }
  
  protected void startNextOperations() {
    // Stops when the executor is stopped, the queue is empty or every in-flight slot is taken.
    while (isRunning() && !this.operationQueue.isEmpty() && canExecuteAnotherOperation()) {
      // Check the operation start time on the top of the queue (see PriorityQueue for details) ...
      Operation nextOperation = this.operationQueue.peek();
      // For example, startMillis 5000 with the clock at 4200 gives 800 ms, so nothing starts. With
      // a custom priority function, ready operations behind a waiting head also wait.
      long delayMillis = nextOperation.startMillis() - clock.milliseconds();
      if (delayMillis > 0) {
        log.trace("Skip:     {} will be run next in {}ms, " + "plus {} more operation(s) in the queue",
          nextOperation,
          delayMillis,
          operationQueue.size() - 1);
        break; // not yet ready to run ...
      }
      // Otherwise, execute the first operation in the queue ...
      startOperation(this.operationQueue.poll());
    }
  }

  /**
   * Immediately start the operation.
   *
   * @param operation the operation to start
   */
  protected void startOperation(OperationT operation) {
    log.debug("Begin:    {}", operation);
    Future<Integer> future = operation.start();
    // add throws when the queue is full, so callers must check canExecuteAnotherOperation first.
    this.executingOperations.add(new OperationFuture<>(operation, future));
    listener.operationStarted(operation);
  }

  /**
   * Walks the executing queue, rotating unfinished futures to the back. firstIncomplete marks the
   * first unfinished one seen; meeting it again means a full pass found nothing more to remove.
   */
  protected void removeAllCompletedOperations() throws InterruptedException {
    OperationFuture<OperationT> firstIncomplete = null;
    while (!this.executingOperations.isEmpty()) {
      OperationFuture<OperationT> executingOperation = this.executingOperations.peek();
      if (executingOperation == null) continue;  // will happen if two threads on different tasks at the same time
      if (firstIncomplete != null && firstIncomplete == executingOperation) {
        // We've seen this before, so have tried (and failed) at least once to complete these ...
        break;
      }
      // Check the future ...
      if (!executingOperation.isDone()) {
        // Not complete, so just move it to the end ...
        log.trace("Running:  {}", executingOperation.operation());
        // Head is moved to the tail. The size is unchanged, so put finds room.
        this.executingOperations.put(executingOperations.poll());  // moves the task object to the back of the queue
        if (firstIncomplete == null) firstIncomplete = executingOperation;
        continue;
      }
      executingOperation = this.executingOperations.poll();
      // The marked future finished in the meantime, so the marker is cleared to let the loop stop
      // on a later unfinished one.
      if (firstIncomplete == executingOperation) {
        firstIncomplete = null;
      }
      // The future is complete, so check the status and get the number of generated records ...
      if (executingOperation.isCancelled()) {
        log.trace("Cancelled: {}", executingOperation.operation());
        listener.operationCancelled(executingOperation.operation());
        continue;
      }
      OperationT completedOperation = executingOperation.operation();
      OperationStatus status = completedOperation.status();
      // Failure is checked before get(). A retriable failure is re-queued; any other failure ends
      // the task with a ConnectException and leaves the remaining futures unprocessed.
      if (status.isFailed()) {
        Exception failure = status.failureError();
        listener.operationFailed(executingOperation.operation(), failure);
        if (status.isRetriable()) {
          // retry the task ...
          log.trace("Retrying: {}", completedOperation);
          // Must come before enqueueing so the start time reflects the retry delay.
          completedOperation.resetForRetry();
          enqueueOperation(completedOperation);
        } else {
          // it failed, and not retriable, so fail this task
          throw new ConnectException(String.format("Failed: %s, reason=%s",
            completedOperation,
            failure.getMessage()), failure);
        }
        continue;
      }
  
      try {
        // Does not block, because the future is done.
        Integer numRecords = executingOperation.get();
        listener.operationSucceeded(executingOperation.operation(), numRecords);
        log.debug("Finish:   {}, enqueued {} records", completedOperation, numRecords);
      } catch (ExecutionException e) {
        Throwable cause = e.getCause();
        throw new ConnectException(String.format("Error executing %s: %s",
          completedOperation,
          cause.getMessage()), cause);
      }
      // If the operation is complete, then get its next operations ...
      Map<String, ?> entityOffset = this.offsetsByEntityName.get(completedOperation.partition());
      if (entityOffset == null && this.offsetStorageReader != null) {
        entityOffset = this.offsetStorageReader.offset(completedOperation.partition());
      }
      completedOperation.nextOperations(entityOffset)
        .stream()
        .filter(Objects::nonNull)
        .forEach(nextOperation -> {
          // then add the operation into the queue to happen later ...
          log.trace("Next:     {}", nextOperation);
          // Unchecked cast; follow-on operations must actually be of the executor's operation
          // type.
          enqueueOperation((OperationT) nextOperation);
        });
    }
  }

  protected boolean canExecuteAnotherOperation() {
    // True while the executing queue, sized to the in-flight limit, has a free slot.
    return executingOperations.remainingCapacity() > 0;
  }


  /**
   * The destination handed to operations. Records go into the bounded record queue, and each
   * accepted record updates the partition offsets and notifies the listener.
   */
  protected class ExecutorDestination implements Destination<SourceRecord> {

    @Override
    public void send(SourceRecord record) throws InterruptedException {
      // After stop, records are dropped without error.
      if (record == null || !isRunning()) {
        return;
      }
      int retryCount = 0;
      while (isRunning()) {
        // Offers for 5 s at a time so that a stop is noticed within about that long while the
        // queue stays full.
        if (recordQueue.offer(record, 5, TimeUnit.SECONDS)) {
          afterEnqueuing(record);
          return;
        }
        log.trace("Could not append record to recordQueue, retry-count {}", ++retryCount);
      }
    }

    @Override
    public boolean send(SourceRecord record, long timeout, TimeUnit unit) throws InterruptedException {
      if (record == null) {
        return false;
      }
      // Unlike the untimed send, this does not check whether the executor is running.
      if (!recordQueue.offer(record, timeout, unit)) {
        return false;
      }
      afterEnqueuing(record);
      return true;
    }
  }
}
