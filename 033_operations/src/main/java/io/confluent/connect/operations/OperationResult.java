package io.confluent.connect.operations;

import io.confluent.connect.utils.Strings;

import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.connect.source.SourceRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A concrete and mutable {@link OperationStatus result} implementation that successively captures
 * the status and number of records of an operation through its
 * {@link OperationExecutor execution}.
 */
public class OperationResult<ContextT extends OperationContext> implements OperationStatus {

  private static final Logger log = LoggerFactory.getLogger(OperationResult.class);

  @FunctionalInterface
  public interface RecordFilter {
    boolean accept(SourceRecord record);
  }

  private final ContextT context;
  private final RecordFilter recordFilter;
  /**
   * Sorted and duplicate-free, and safe for concurrent adds. The same URL captured twice is kept
   * once.
   */
  private final SortedSet<String> nextPageUrls = new ConcurrentSkipListSet<>();
  private volatile Exception error;
  private volatile String message = "Operation has not been started";
  /**
   * Begins as RUNNING rather than NOT_STARTED. So start() and every terminal transition are
   * accepted on a fresh result, without a NOT_STARTED step.
   */
  private volatile State state = State.RUNNING;
  private volatile Duration retryDelay = null;
  private volatile int recordCount = 0;
  private volatile int skippedCount = 0;
  /**
   * Holds the initial offset until the first record is sent. So before any record, it reports
   * where the operation began.
   */
  private volatile Map<String, ?> lastOffsets;

  /**
   * Create a new result.
   *
   * @param context       the operation context
   * @param initialOffset the starting offset
   * @param recordFilter  the filter for records; may be null if all records are accepted
   */
  public OperationResult(ContextT context, Map<String, ?> initialOffset, RecordFilter recordFilter) {
    Objects.requireNonNull(context);
    Objects.requireNonNull(initialOffset);
    this.context = context;
    this.lastOffsets = initialOffset;
    // A null filter becomes one that accepts every record, so enqueueRecord never has to check for
    // null.
    this.recordFilter = recordFilter != null ? recordFilter : (r) -> true;
  }

  /**
   * Get the context for this result.
   *
   * @return the context; never null
   */
  public ContextT context() {
    return context;
  }

  /**
   * Signal that the operation has started.
   */
  public synchronized void start() {
    setState(State.RUNNING, "Operation has been started");
  }

  /**
   * Send the record to the context if the filter accepts it, and update the counts.
   *
   * @param record the new record sent from the operation
   * @return {@code true} if the record was accepted and sent to the context, or {@code false} if the
   *     record was filtered
   * @throws InterruptedException if the thread was interrupted while the record was being enqueued
   */
  public boolean enqueueRecord(SourceRecord record) throws InterruptedException {
    // A null record is neither sent nor counted as skipped.
    if (record == null) {
      return false;
    }
    if (!recordFilter.accept(record)) {
      afterSkippingRecord(record);
      return false;
    }
    // Counts and offsets are updated only after send returns. If send is interrupted, neither
    // changes.
    context().send(record);
    afterEnqueuingRecord(record);
    return true;
  }

  /**
   * Send the record to the context if the filter accepts it, and update the counts.
   *
   * @param record  the new record sent from the operation
   * @param timeout the maximum time to wait
   * @param unit    the time unit of the {@code timeout} argument
   * @return {@code true} if the record was successfully added, or {@code false} if the record was
   *     filtered or the specified waiting time elapsed before space was available
   * @throws InterruptedException if the thread was interrupted while the record was being enqueued
   */
  public boolean enqueueRecord(SourceRecord record, long timeout, TimeUnit unit)
      throws InterruptedException {
    if (record == null) {
      return false;
    }
    if (!recordFilter.accept(record)) {
      afterSkippingRecord(record);
      return false;
    }
    boolean success = context().send(record, timeout, unit);
    // On timeout the record is neither counted as sent nor as skipped, and the last offsets stay
    // as they were.
    if (!success) {
      return false;
    }
    afterEnqueuingRecord(record);
    return true;
  }

  /**
   * Capture the URL for the next page of results.
   *
   * @param url the next page
   */
  public void setNextPageUrl(String url) {
    // Null URLs are ignored.
    if (url != null) {
      nextPageUrls.add(url);
    }
  }

  /**
   * Get the set of all next page URLs captured by this operation instance.
   *
   * <p>Normally an operation just captures the latest page, but in many cases a query may be more
   * complex and result in multiple different pages being used.</p>
   *
   * @return the set of next page URLs that were used; never null but possibly empty
   */
  public SortedSet<String> nextPageUrls() {
    return nextPageUrls;
  }

  /**
   * Get the first next page URL that was captured by this operation instance.
   *
   * <p>Normally there is just one URL returned.</p>
   *
   * @return the next page URL, or null if there was none
   */
  public String nextPageUrl() {
    SortedSet<String> urls = nextPageUrls();
    // Returns the smallest URL in sort order, not the most recently captured one.
    return urls.isEmpty() ? null : nextPageUrls.iterator().next();
  }

  /**
   * Mark this operation as having successfully completed.
   *
   * @param message an optional message indicating success; may be null
   */
  public synchronized void succeed(String message) {
    log.debug("Succeed: {}", this);
    // A null or blank message is replaced by a default one.
    setState(State.SUCCESS, Strings.isNotBlank(message) ? message : "Operation completed successfully");
  }

  /**
   * Mark this operation as having been cancelled.
   */
  public synchronized void cancel() {
    log.debug("Cancel:  {}", this);
    setState(State.CANCELLED, "Operation was cancelled");
  }

  /**
   * Mark this operation as having failed.
   *
   * @param e the exception that caused the failure; never null
   */
  public synchronized void fail(Exception e) {
    Objects.requireNonNull(e);
    log.debug("Error:   {}, reason: {}", this, e.getMessage(), e);
    // The error is stored only after the transition is accepted. A fail() on an already completed
    // result throws and leaves the earlier error in place.
    setState(State.FAILED, e.getMessage());
    this.error = e;
  }

  /**
   * Mark this operation as having failed and that it should be retried after a delay.
   *
   * @param reason the reason for the failure; may be null
   * @param delayMillis the number of milliseconds to delay before the operation is to be retried
   */
  public synchronized void failAndRetryAfter(String reason, long delayMillis) {
    // Unlike fail(), this sets no error. failureError() stays as it was, while retryDelay()
    // becomes non-null and so marks the result retriable.
    setState(State.FAILED, Strings.isNotBlank(reason) ? reason : "Operation failed and will be retried");
    // Any value is stored, including zero; a zero delay still counts as retriable.
    this.retryDelay = Duration.ofMillis(delayMillis);
  }

  @Override
  public synchronized State state() {
    return state;
  }

  @Override
  public synchronized String statusMessage() {
    return message;
  }

  @Override
  public synchronized Exception failureError() {
    return error;
  }

  @Override
  public synchronized Duration retryDelay() {
    return retryDelay;
  }

  @Override
  public int recordCount() {
    return recordCount;
  }

  @Override
  public int skippedCount() {
    return skippedCount;
  }

  public Map<String, ?> offsetFromLastRecord() {
    return lastOffsets;
  }

  /**
   * Called after a new record has been skipped.
   *
   * <p>This implementation increments the skipped record count. Subclasses should definitely call
   * the superclass method.
   *
   * @param record the record that was skipped; never null
   */
  protected void afterSkippingRecord(SourceRecord record) {
    // Incremented only for records the filter rejected, never for null records.
    ++skippedCount;
  }

  /**
   * Called after a new record has been sent to the context.
   *
   * <p>This implementation increments the record count and captures the offsets from the record as
   * the last offsets. Subclasses should definitely call the superclass method.
   *
   * @param record the record that was sent; never null
   */
  protected void afterEnqueuingRecord(SourceRecord record) {
    // Offsets come from the latest record sent, replacing the initial offset or the previous
    // record's offsets.
    lastOffsets = record.sourceOffset();
    ++recordCount;
  }

  /**
   * Allowed transitions: NOT_STARTED to RUNNING, RUNNING to RUNNING (only the message changes),
   * and RUNNING to SUCCESS, FAILED or CANCELLED. Everything else throws, so a completed result
   * never changes state again.
   */
  protected void setState(State state, String message) {
    assert state != null;
    assert message != null;
    // There is deliberately no break after the RUNNING case, so a RUNNING request on a RUNNING
    // result falls through and is accepted.
    switch (state) {
      case RUNNING:
        // Allowed when NOT_STARTED, otherwise falls through to the RUNNING check ...
        if (this.state == State.NOT_STARTED) {
          this.state = state;
          this.message = message;
          return;
        }
      case FAILED:
      case CANCELLED:
      case SUCCESS:
        // Allowed only when RUNNING ...
        if (this.state != State.RUNNING) {
          break;
        }
        this.state = state;
        this.message = message;
        return;
      default:
        // NOT_STARTED is never allowed as a new state
        break;
    }
    throw new IllegalStateException(String.format("New %s not compatible with current state %s", state, this.state));
  }

}
