/*
 * Holds a fixed delay in milliseconds, given at construction, and returns it unchanged on every
 * getDelay call.
 */
package io.confluent.connect.zendesk.internal;

public class BasicDelayHandler implements DelayHandler {

  private final long delayMs;

  public BasicDelayHandler(long delay) {
    delayMs = delay;
  }

  @Override
  public long getDelay() {
    return delayMs;
  }
}
