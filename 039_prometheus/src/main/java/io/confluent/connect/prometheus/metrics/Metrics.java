/*
 * Renders one metric as Prometheus-style text: toString joins the Labels into a braced label set,
 * then picks an output branch by the type string. The gauge and counter types print one HELP, TYPE
 * and sample block from the first Value. Any other type prints one block per Value. Each Value's
 * toString is split on spaces, with token 0 used as a name suffix and token 1 as the sample.
 */
package io.confluent.connect.prometheus.metrics;

import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

/**
 * A class representing Kafka Connect Metrics.
 */
public class Metrics {
  private String name;
  private String type;
  private List<Labels> labels;
  private List<Value> values;

  /**
   * Holds the lowercase type strings toString compares against; the match is exact, so "Gauge"
   * takes the per-value branch.
   */
  private enum MetricTypes {
    GAUGE("gauge"),
    COUNTER("counter");
    String metricType;

    MetricTypes(String metricType) {
      this.metricType = metricType;
    }

    public String getMetricType() {
      return metricType;
    }
  }

  public Metrics(String name, String type,
                 List<Labels> labels, List<Value> values) {
    this.name = name;
    this.type = type;
    this.labels = labels;
    this.values = values;
  }

  public String name() {
    return name;
  }

  public String type() {
    return type;
  }

  public List<Value> values() {
    return values;
  }

  public List<Labels> labels() {
    return labels;
  }

  @Override
  public String toString() {
    StringBuilder responseString = new StringBuilder();
    StringBuilder labelsResponseString = new StringBuilder();
    labelsResponseString.append("{");
    StringJoiner rawLabels = new StringJoiner(",");

    // Labels a="x" and b="y" give {a="x",b="y"}; an empty list still gives {}.
    labels.forEach(labels -> {
      rawLabels.add(labels.toString());
    });

    labelsResponseString
        .append(rawLabels.toString())
        .append("}");

    if (type().equals(MetricTypes.GAUGE.getMetricType())
        || type().equals(MetricTypes.COUNTER.getMetricType())) {

      processGaugeAndCounterMetrics(responseString, labelsResponseString);
    } else {
      processNonGaugeTypesMetrics(responseString, labelsResponseString);
    }

    return responseString.toString();
  }

  private void processGaugeAndCounterMetrics(StringBuilder responseString,
                                             StringBuilder labelsResponseString) {
    // Only the first Value is read, and only its second space-separated token reaches the sample
    // line.
    List<String> value = Arrays.asList(values.get(0).toString().split(" "));
    // Each block starts with a newline, so concatenated metrics land on separate lines with no
    // trailing newline.
    responseString.append(String.format("\n# HELP %s\n", name));
    responseString.append(String.format("# TYPE %s %s\n", name, type));
    responseString.append(String.format("%s%s %s",
        name, labelsResponseString, value.get(1)));
  }

  private void processNonGaugeTypesMetrics(StringBuilder responseString,
                                             StringBuilder labelsResponseString) {
    for (Value v : values) {
      List<String> value = Arrays.asList(v.toString().split(" "));
      // The whole rendered Value is checked, so any Value text containing count is typed counter;
      // "count 5" on metric m prints m_count with value 5.
      if (v.toString().contains("count")) {
        responseString.append(String.format("\n# HELP %s_%s\n", name, value.get(0)));
        responseString.append(String.format("# TYPE %s_%s counter\n", name, value.get(0)));
        responseString.append(String.format("%s_%s%s %s",
            name, value.get(0), labelsResponseString, value.get(1)));
      } else {
        responseString.append(String.format("\n# HELP %s_%s\n", name, value.get(0)));
        responseString.append(String.format("# TYPE %s_%s gauge\n", name, value.get(0)));
        responseString.append(String.format("%s_%s%s %s",
            name, value.get(0), labelsResponseString, value.get(1)));
      }
    }
  }
}
