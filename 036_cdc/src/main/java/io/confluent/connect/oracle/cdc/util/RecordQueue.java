/*
 * Hands records from background jobs to the Connect task thread through one shared blocking queue.
 * Every job gets the same inner destination, whose send offers onto that queue, and poll on the
 * task thread drains it in batches. isRunning combines two stop signals: the flag that stop
 * clears, and the first failure recorded by failWith, which poll turns into a ConnectException.
 * The expected order is build, submit jobs, poll repeatedly, then stop and awaitTermination.
 */
package io.confluent.connect.oracle.cdc.util;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The task's engine: jobs submitted to it run on its own threads and put their records on one
 * bounded queue, which the task's {@link #poll()} empties in batches. A job that fails, or calls
 * {@link RecordDestination#failWith}, makes every later poll throw.
 */
public class RecordQueue<T extends SourceRecord> {

  private static final Logger log = LoggerFactory.getLogger(RecordQueue.class);

  private final BlockingQueue<T> queue;
  private final int maxBatchSize;
  private final Duration maxPollLinger;
  private final Duration maxPollInterruptTime;
  private final Time clock;
  private final ExecutorService executor;
  /**
   * Holds only the first failure; later ones are dropped without logging, and once set it stays
   * for the life of the queue.
   */
  private final AtomicReference<Exception> failure = new AtomicReference<>();
  /**
   * Volatile because stop writes it on one thread while job threads and poll read it on others.
   */
  private volatile boolean running = true;

  private final RecordDestination<T> destination = new RecordDestination<T>() {
    @Override
    public boolean isRunning() {
      return RecordQueue.this.isRunning();
    }

    @Override
    public void failWith(Exception e) {
      RecordQueue.this.failWith(e);
    }

    @Override
    public boolean send(T record, Duration timeout)
        throws DestinationClosedException, InterruptedException {
      // isRunning also checks failure, so a job still sending after another job has failed gets
      // DestinationClosedException rather than a full-queue retry.
      if (!RecordQueue.this.isRunning()) {
        throw new DestinationClosedException("The task's record queue has stopped");
      }
      // The timeout is cut to whole milliseconds, so anything under 1 ms makes this a non-blocking
      // offer that returns false when the queue is full.
      return queue.offer(record, timeout.toMillis(), TimeUnit.MILLISECONDS);
    }
  };

  protected RecordQueue(Builder builder, BlockingQueue<T> queue) {
    this.queue = queue;
    this.maxBatchSize = builder.maxBatchSize;
    this.maxPollLinger = builder.maxPollLinger;
    this.maxPollInterruptTime = builder.maxPollInterruptTime;
    this.clock = builder.clock;
    // The pool size is fixed here. With the default of one thread, submitted jobs run one at a
    // time, so a job that loops until stop keeps every later job waiting.
    this.executor = Executors.newFixedThreadPool(builder.maxExecutorThreads);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Runs {@code work} on one of the engine's threads, named {@code threadName} while it runs.
   *
   * @return the job's result; a job that throws also fails the task
   */
  public <R> CompletableFuture<R> submit(
      String description,
      String threadName,
      Function<RecordDestination<T>, R> work
  ) {
    Objects.requireNonNull(work);
    return CompletableFuture.supplyAsync(() -> {
      Thread thread = Thread.currentThread();
      String previousName = thread.getName();
      // The thread is renamed only for this job's run and the name is restored in finally, since
      // pool threads are reused by later jobs.
      thread.setName(threadName);
      try {
        log.debug("Starting {}", description);
        R result = work.apply(destination);
        log.debug("Completed {}", description);
        return result;
      } catch (RuntimeException e) {
        log.error("Failed {}", description, e);
        // A RuntimeException is stored as it is, so a ConnectException reaches poll unchanged and
        // any other kind is wrapped there; the future still completes exceptionally.
        failWith(e);
        throw e;
      } catch (Error e) {
        log.error("Failed {}", description, e);
        // An Error is wrapped because the failure slot holds an Exception; the Error itself is
        // still rethrown into the future.
        failWith(new ConnectException(description + " failed", e));
        throw e;
      } finally {
        thread.setName(previousName);
      }
    }, executor);
  }

  /**
   * Waits up to the linger time for a full batch, in slices of the interrupt time so that a stop
   * ends the wait.
   *
   * @return the records taken from the queue, at most the batch size; may be empty
   */
  public List<SourceRecord> poll() {
    List<SourceRecord> batch = new ArrayList<>();
    // One deadline covers the whole call, so the slices never add up to more than the linger time.
    long deadline = clock.milliseconds() + maxPollLinger.toMillis();
    try {
      while (true) {
        throwIfFailed();
        // Takes whatever is already queued without waiting. Example with a batch size of 10: if 3
        // records wait, all 3 are taken at once, and later passes take at most the 7 that still
        // fit.
        queue.drainTo(batch, maxBatchSize - batch.size());
        long remaining = deadline - clock.milliseconds();
        // A stop returns the batch gathered so far, whereas a failure, checked at the top of each
        // pass, throws even when the batch already holds records.
        if (batch.size() >= maxBatchSize || remaining <= 0 || !running) {
          return batch;
        }
        // Waits for one record, but never longer than a slice. Example: with 150 ms of linger left
        // and a 1000 ms interrupt time, it waits min(150, 1000) = 150 ms, so a stop is seen within
        // one slice.
        T next = queue.poll(Math.min(remaining, maxPollInterruptTime.toMillis()),
            TimeUnit.MILLISECONDS);
        if (next != null) {
          batch.add(next);
        }
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return batch;
    }
  }

  public boolean isRunning() {
    return running && failure.get() == null;
  }

  /**
   * Tells the jobs to end; they see {@link RecordDestination#isRunning()} turn false.
   */
  public void stop() {
    running = false;
    // shutdown refuses new jobs but lets those already submitted run, so jobs end only by seeing
    // isRunning turn false.
    executor.shutdown();
  }

  /**
   * @return whether all jobs ended in time; those that did not are interrupted
   */
  public boolean awaitTermination(Duration timeout) throws InterruptedException {
    if (executor.awaitTermination(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
      return true;
    }
    // shutdownNow interrupts the jobs still running, and false is returned without waiting for
    // them to end.
    executor.shutdownNow();
    return false;
  }

  protected void failWith(Exception e) {
    if (failure.compareAndSet(null, e)) {
      log.error("Task failed: {}", e.getMessage(), e);
    }
  }

  private void throwIfFailed() {
    Exception e = failure.get();
    if (e instanceof ConnectException) {
      throw (ConnectException) e;
    } else if (e != null) {
      throw new ConnectException(e);
    }
  }

  public static class Builder {
    private int maxBatchSize = 1000;
    private int maxQueueSize = 4000;
    private Duration maxPollLinger = Duration.ofSeconds(5);
    private Duration maxPollInterruptTime = Duration.ofSeconds(1);
    private int maxExecutorThreads = 1;
    private Time clock = Time.SYSTEM;
    private BlockingQueue<? extends SourceRecord> queue;

    public Builder maxBatchSize(int maxBatchSize) {
      this.maxBatchSize = maxBatchSize;
      return this;
    }

    public Builder maxQueueSize(int maxQueueSize) {
      this.maxQueueSize = maxQueueSize;
      return this;
    }

    public Builder maxPollLinger(Duration maxPollLinger) {
      this.maxPollLinger = maxPollLinger;
      return this;
    }

    public Builder maxPollInterruptTime(Duration maxPollInterruptTime) {
      this.maxPollInterruptTime = maxPollInterruptTime;
      return this;
    }

    public Builder maxExecutorThreads(int maxExecutorThreads) {
      this.maxExecutorThreads = maxExecutorThreads;
      return this;
    }

    public Builder clock(Time clock) {
      this.clock = clock;
      return this;
    }

    /**
     * The queue to use; by default a plain bounded queue of the max queue size.
     */
    public Builder queue(BlockingQueue<? extends SourceRecord> queue) {
      this.queue = queue;
      return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends SourceRecord> RecordQueue<T> build() {
      // A given queue is used as it is and maxQueueSize is ignored; the cast is unchecked, so the
      // queue's element type is never verified.
      BlockingQueue<T> q = queue != null
          ? (BlockingQueue<T>) queue : new ArrayBlockingQueue<>(maxQueueSize);
      return new RecordQueue<>(this, q);
    }
  }
}
