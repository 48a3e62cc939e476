package io.confluent.connect.operations;

import io.confluent.connect.utils.collect.ImmutableMap;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;

/**
 * A task that return records and may be retried upon failure. Operation implementations should never
 * do any blocking, that is the job of the operation executor. The operation is created and given
 * an {@link OperationContext} implementation with all the information needed to call the appropriate
 * APIs and return {@link SourceRecord}s.
 *
 */
public abstract class Operation<ContextT extends OperationContext> {

  protected final ContextT context;
  protected final String name;
  private final Map<String, ?> offset;
  private Duration delay;
  private long startTimeMillis;
  private OperationResult result;
  private OperationPriority priority = OperationPriority.NORMAL;

  public Operation(ContextT context, String name, Map<String, ?> offset) {
    this.context = Objects.requireNonNull(context);
    this.name = Objects.requireNonNull(name);
    // A null offset is stored as an empty map, so this class never hands null to createResult or
    // returns null from originalOffset().
    this.offset = offset != null ? ImmutableMap.copyOf(offset) : Collections.emptyMap();
    // Must follow the offset assignment, because the default createResult reads originalOffset().
    // An override runs here, before any subclass field is assigned, so it may rely only on the
    // context argument.
    this.result = createResult(this.context);
    // Until setDelay is called, the start time is construction time, so the operation is ready to
    // run at once.
    this.startTimeMillis = context.clock().milliseconds();
  }

  protected OperationResult<ContextT> createResult(ContextT context) {
    return new OperationResult<>(context, originalOffset(), null);
  }

  /**
   * Return the priority for the operation if there are more than one operation in the queue at a time.
   *
   * @return the priority
   */
  public OperationPriority priority() {
    return priority;
  }

  /**
   * Set the priority for the operation.
   *
   * @param priority the priority
   * @return this object for chaining
   */
  public Operation<ContextT> setPriority(OperationPriority priority) {
    this.priority = Objects.requireNonNull(priority);
    return this;
  }

  /**
   * Set the amount of time to wait before the operation is started up.
   *
   * @param delay the delay
   * @return this object for chaining
   */
  public Operation<ContextT> setDelay(Duration delay) {
    // A null, zero or negative delay becomes Duration.ZERO. The start time counts from now, not
    // from construction. For example, clock at 10000 ms with a 3 s delay gives startTimeMillis
    // 13000.
    this.delay = (delay == null || delay.toMillis() <= 0) ? Duration.ZERO : delay;
    this.startTimeMillis = context.clock().milliseconds() + this.delay.toMillis();
    return this;
  }

  /**
   * Get the earliest system time in milliseconds when this operation should be started.
   *
   * @return the start time
   */
  public long startMillis() {
    return startTimeMillis;
  }

  /**
   * Get the amount of time to wait before the operation is started.
   *
   * @return the delay in milliseconds
   */
  public Duration delayMillis() {
    // Null until setDelay has been called. Despite the name, the value is a Duration.
    return delay;
  }

  /**
   * The task name, used in error and log messages.
   */
  public String name() {
    return name;
  }

  /**
   * Human-readable description for how this operation is configured.
   */
  public abstract String description();

  /**
   * Return the offset of this operation to the tasks' underlying framework before this operation is
   * executed. Return empty map or null if this operation is not based upon any offset, or upon
   * an offset before this operation begins.
   *
   * @return the offset for this operation
   */
  protected Map<String, ?> originalOffset() {
    return offset;
  }

  /**
   * Start the operation (or schedule it to start) and return a future that will be used to block for
   * results to be returned. After all source records are enqueued to Kafka, then the future should be
   * completed with a non-null number of records returned.
   * <p>
   * The implementation should record the # of records returned via the {@link OperationResult#recordCount(int)}
   * so that metrics are properly recorded, meaning that the future will return this number as well, e.g.,
   * <pre>
   * <code>
   * Future<Integer> doStart() {
   *   CompletableFuture<Integer> promise = new CompletableFuture();
   *   // do the work and write records into records to be written into Kafka
   *   result().recordCount(1);  // updates any metrics
   *   promise.complete(1);      // unblocks the operation executor code
   *   return promise;
   * }
   * </code>
   * </pre>
   *
   * @return the future that will be completed after all source records are written to Kafka
   */
  public final Future<Integer> start() {
    // start() is final, so every subclass marks its result as started before its own doStart work
    // begins.
    result().start();
    return doStart();
  }

  /**
   * Start the operation (or schedule it to start) and return a future that will be used to block for
   * results to be returned. After all source records are enqueued to Kafka, then the future should be
   * completed with a non-null number of records returned.
   * <p>
   * The implementation should record the # of records returned via the {@link OperationResult#recordCount(int)}
   * so that metrics are properly recorded, meaning that the future will return this number as well, e.g.,
   * <pre>
   * <code>
   * Future<Integer> doStart() {
   *   CompletableFuture<Integer> promise = new CompletableFuture();
   *   // do the work and write records into records to be written into Kafka
   *   result().recordCount(1);  // updates any metrics
   *   promise.complete(1);      // unblocks the operation executor code
   *   return promise;
   * }
   * </code>
   * </pre>
   *
   * @return the future that will be completed after all source records are written to Kafka
   */

  protected abstract Future<Integer> doStart();

  /**
   * Get the partition for uniquely identifying the entity being sourced. These must be
   * unique within the system.
   *
   * @return the partition
   */
  protected final Map<String, ?> partition() {
    return context.partition();
  }

  public OperationStatus status() {
    // Returns the same object as result(), exposed only through the status view.
    return result;
  }

  protected OperationResult result() {
    return result;
  }

  /**
   * The status must be read before result is replaced, because the fresh result no longer carries
   * the retry delay. A non-retriable status keeps the earlier delay and start time.
   */
  protected void resetForRetry() {
    OperationStatus status = status();
    if (status.isRetriable()) {
      setDelay(status.retryDelay());
    }
    this.result = createResult(this.context);
  }

  /**
   * Returns a list of the operations that need to be run after this operation is executed.
   *
   * @param offsets the current offsets of the execution
   * @return the list of operations that should be executed after this one; null if this operation
   *         was cancelled
   */
  public List<? extends Operation<ContextT>> nextOperations(Map<String, ?> offsets) {
    // if the task is cancelled, then there is no pipeline to follow on ...
    if (status().isCancelled()) {
      // Null, not an empty list, signals cancellation, so callers must check for it.
      return null;
    }
    // if there was a failure, then we can retry this step if the error is retriable
    if (status().isRetriable()) {
      // returns this operation to be reattempted
      return Collections.singletonList(this);
    }
    // if there was a success, then we go on to the next steps
    List<Operation<ContextT>> result = new ArrayList<>();
    // Only reached on success; the default hook adds nothing, so the chain ends here.
    createNextOperations(offsets, result);
    return result;
  }

  /**
   * Subclasses append follow-on operations to the given list. The offsets may be null when no
   * offset is known for the partition.
   */
  protected void createNextOperations(Map<String, ?> offsets, List<Operation<ContextT>> operations) {
    // by default, do nothing
  }

  @Override
  public String toString() {
    return description();
  }
}
