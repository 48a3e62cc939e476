/*
 * Stand-in for connect-utils' SourceRecordDequeBuilder (com.github.jcustenborder.kafka.connect:
 * connect-utils 0.7.177, Maven Central). That builder's constructor reads Kafka's SystemTime, a
 * class Kafka 3.9 no longer makes public, so SourceRecordDequeBuilder.of() fails with an
 * IllegalAccessError on this build's Kafka. This builder takes the same settings and builds the
 * library's own deque (SourceRecordDequeImpl, package-private, hence this package) with Kafka's
 * Time.SYSTEM. See README.md, "Stand-ins".
 */
package com.github.jcustenborder.kafka.connect.utils.data;

import com.google.common.base.Preconditions;

import org.apache.kafka.common.utils.Time;

public final class SourceRecordDeques {
  private int maximumCapacity = Integer.MAX_VALUE;
  private int batchSize = 1024;
  private int emptyWaitMs = 0;
  private int maximumCapacityWaitMs = 100;
  private int maximumCapacityTimeoutMs = 60000;

  private SourceRecordDeques() {
  }

  public static SourceRecordDeques of() {
    return new SourceRecordDeques();
  }

  public SourceRecordDeques maximumCapacity(int maximumCapacity) {
    this.maximumCapacity = maximumCapacity;
    return this;
  }

  public SourceRecordDeques batchSize(int batchSize) {
    this.batchSize = batchSize;
    return this;
  }

  public SourceRecordDeques emptyWaitMs(int emptyWaitMs) {
    this.emptyWaitMs = emptyWaitMs;
    return this;
  }

  public SourceRecordDeques maximumCapacityWaitMs(int maximumCapacityWaitMs) {
    this.maximumCapacityWaitMs = maximumCapacityWaitMs;
    return this;
  }

  public SourceRecordDeques maximumCapacityTimeoutMs(int maximumCapacityTimeoutMs) {
    this.maximumCapacityTimeoutMs = maximumCapacityTimeoutMs;
    return this;
  }

  public SourceRecordDeque build() {
    Preconditions.checkArgument(maximumCapacity > 0, "maximumCapacity must be greater than zero.");
    Preconditions.checkArgument(emptyWaitMs >= 0, "emptyWaitMs must be greater than or equal to zero.");
    Preconditions.checkArgument(maximumCapacityWaitMs > 0, "maximumCapacityWaitMs must be greater than zero.");
    Preconditions.checkArgument(maximumCapacityTimeoutMs > 0, "maximumCapacityTimeoutMs must be greater than zero.");
    return new SourceRecordDequeImpl(Time.SYSTEM, maximumCapacity, batchSize, emptyWaitMs,
        maximumCapacityWaitMs, maximumCapacityTimeoutMs, null);
  }
}
