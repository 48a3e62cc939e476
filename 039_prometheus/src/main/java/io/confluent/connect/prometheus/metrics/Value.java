/*
 * Holds a sample's name and value and prints them as one line: the name, a space, then the value
 * as a double.
 */
package io.confluent.connect.prometheus.metrics;

/**
 * One named sample of a metric, e.g. {@code doubleValue 1.5}. {@link Metrics} splits the text at
 * the space: the name, then the sample.
 */
public class Value {
  private final String name;
  private final double value;

  public Value(String name, double value) {
    this.name = name;
    this.value = value;
  }

  @Override
  public String toString() {
    return name + " " + value;
  }
}
