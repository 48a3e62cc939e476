/*
 * Puts Kafka's clock interface in this package, with a SYSTEM instance that hands every call
 * (reading the time, sleeping, waiting on an object until a condition holds or a deadline passes)
 * straight to Kafka's own Time.SYSTEM.
 */
package io.confluent.connect.ak.util;

import java.util.function.Supplier;

/**
 * Kafka's clock interface under this package; {@link #SYSTEM} is the wall clock. Any instance can
 * be passed where Kafka's {@link org.apache.kafka.common.utils.Time} is expected.
 */
public interface Time extends org.apache.kafka.common.utils.Time {

  Time SYSTEM = new Time() {
    private final org.apache.kafka.common.utils.Time clock =
        org.apache.kafka.common.utils.Time.SYSTEM;

    @Override
    public long milliseconds() {
      return clock.milliseconds();
    }

    @Override
    public long nanoseconds() {
      return clock.nanoseconds();
    }

    @Override
    public void sleep(long ms) {
      clock.sleep(ms);
    }

    @Override
    public void waitObject(Object obj, Supplier<Boolean> condition, long deadlineMs)
        throws InterruptedException {
      clock.waitObject(obj, condition, deadlineMs);
    }
  };
}
