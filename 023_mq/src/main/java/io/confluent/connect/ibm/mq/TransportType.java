/*
 * Each constant pairs the lower-case name used in the configuration with the numeric transport
 * value handed to the IBM MQ connection factory. forValue turns a configured name into a constant,
 * and toString gives the name back in lower case, so a constant written out by toString can be
 * read back by forValue.
 */
package io.confluent.connect.ibm.mq;

import io.confluent.connect.utils.validators.Validators;

import java.util.Locale;

import org.apache.kafka.common.config.ConfigDef;

/**
 * How the IBM MQ client reaches the queue manager; each constant holds the value for
 * MQConnectionFactory.setTransportType. The configuration names them in lower case.
 */
public enum TransportType {
  BINDINGS(0),
  CLIENT(1),
  DIRECT_TCPIP(2),
  DIRECT_HTTP(4);

  /**
   * CLIENT applies when no transport type is configured; the factory test expects it when
   * mq.transport.type is absent.
   */
  public static final TransportType DEFAULT = CLIENT;

  /**
   * Accepts the names in any case.
   */
  public static final ConfigDef.Validator VALIDATOR = Validators.oneOf(TransportType.class);

  private final int mqValue;

  /**
   * Only the constants above call this, so every transport maps to exactly one fixed int.
   */
  TransportType(int mqValue) {
    this.mqValue = mqValue;
  }

  public int mqValue() {
    return mqValue;
  }

  /**
   * The name is upper-cased with Locale.ROOT, so "direct_tcpip" and "Direct_TCPIP" both give
   * DIRECT_TCPIP; an unknown name makes valueOf throw IllegalArgumentException, and a null value
   * throws NullPointerException.
   */
  public static TransportType forValue(String value) {
    return valueOf(value.toUpperCase(Locale.ROOT));
  }

  @Override
  public String toString() {
    // Locale.ROOT keeps the lower-casing independent of the JVM's default locale.
    return name().toLowerCase(Locale.ROOT);
  }
}
