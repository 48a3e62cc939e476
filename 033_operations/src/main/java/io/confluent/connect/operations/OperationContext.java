/*
 * Bundles what an operation needs to run: its config, name, target topic, source partition and
 * clock. It also acts as a record destination by forwarding every send to the destination given at
 * construction. The constructor rejects a null for any of its six arguments.
 */
package io.confluent.connect.operations;

import io.confluent.connect.utils.collect.Destination;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.source.SourceRecord;

public class OperationContext<ConfigT extends OperationConfig> implements Destination<SourceRecord> {

  private final ConfigT config;
  private final String name;
  private final Destination<SourceRecord> recordDestination;
  /**
   * Identifies the sourced entity; Operation.partition returns this map.
   */
  private final Map<String, ?> partition;
  private final Time clock;
  private final String topicName;

  public OperationContext(ConfigT config, String name, String topicName, Map<String, ?> partition, Destination<SourceRecord> recordDestination, Time clock) {
    this.config = Objects.requireNonNull(config);
    this.name = Objects.requireNonNull(name);
    this.recordDestination = Objects.requireNonNull(recordDestination);
    this.partition = Objects.requireNonNull(partition);
    this.clock = Objects.requireNonNull(clock);
    this.topicName = Objects.requireNonNull(topicName);
  }

  public String name() {
    return this.name;
  }

  public ConfigT config() {
    return config;
  }

  public Time clock() {
    return clock;
  }

  public Map<String, ?> partition() {
    return this.partition;
  }

  public String topicName() {
    return this.topicName;
  }

  /**
   * Both send methods delegate unchanged. The timed variant returns whatever the wrapped
   * destination reports.
   */
  @Override
  public void send(SourceRecord record) throws InterruptedException {
    recordDestination.send(record);
  }

  @Override
  public boolean send(SourceRecord record, long timeout, TimeUnit unit) throws InterruptedException {
    return recordDestination.send(record, timeout, unit);
  }
}
