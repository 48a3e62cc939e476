package io.confluent.connect.zendesk.internal;

/**
 * Supplies the wait before the next operation. ZDEntityHandler reads it for every operation after
 * the first.
 */
public interface DelayHandler {

  /**
   * @return delay in milliseconds
   */
  long getDelay();

}
