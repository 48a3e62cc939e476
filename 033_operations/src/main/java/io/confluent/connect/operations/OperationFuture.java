/*
 * Wraps an operation together with the future returned when it was started, and forwards every
 * Future call to that future. Checking, waiting on or cancelling the wrapper therefore acts on the
 * running work, while operation() still tells which operation it was.
 */
package io.confluent.connect.operations;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * An operation paired with the future that its {@link Operation#start()} returned, so that the
 * executor can check, cancel and complete the operation through one object.
 *
 * @param <OperationT> the type of operation
 */
class OperationFuture<OperationT extends Operation<?>> implements Future<Integer> {

  /**
   * Only operation() returns this field; no Future method reads it.
   */
  private final OperationT operation;
  private final Future<Integer> future;

  OperationFuture(OperationT operation, Future<Integer> future) {
    this.operation = operation;
    this.future = future;
  }

  public OperationT operation() {
    return operation;
  }

  /**
   * Only the wrapped future is cancelled; nothing is called on the operation itself.
   */
  @Override
  public boolean cancel(boolean mayInterruptIfRunning) {
    return future.cancel(mayInterruptIfRunning);
  }

  @Override
  public boolean isCancelled() {
    return future.isCancelled();
  }

  @Override
  public boolean isDone() {
    return future.isDone();
  }

  @Override
  public Integer get() throws InterruptedException, ExecutionException {
    return future.get();
  }

  @Override
  public Integer get(long timeout, TimeUnit unit)
      throws InterruptedException, ExecutionException, TimeoutException {
    return future.get(timeout, unit);
  }
}
