/*
 * Holds one label name and value and renders them as name="value", the form Metrics joins inside
 * braces.
 */
package io.confluent.connect.prometheus.metrics;

/**
 * A class representing Labels of Metrics.
 */
public class Labels {
  private String labelName;
  private String labelValue;

  public Labels(String labelName, String labelValue) {
    this.labelName = labelName;
    this.labelValue = labelValue;
  }

  @Override
  public String toString() {
    return
        String.format("%s=\"%s\"", labelName, labelValue);
  }
}
