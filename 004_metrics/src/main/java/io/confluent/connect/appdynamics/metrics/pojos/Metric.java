/*
 * Holds one converted metric, which Jackson writes as an object with metricName, aggregatorType
 * and value in that order. NON_NULL leaves out a null name or aggregator type, but value is a
 * primitive long and is always written. The accessors have no "get" prefix, so their @JsonProperty
 * annotations are what let Jackson find them.
 */
package io.confluent.connect.appdynamics.metrics.pojos;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({ "metricName", "aggregatorType",  "value" })
public class Metric {


  @JsonProperty("metricName")
  private String metricName;

  @JsonProperty("aggregatorType")
  private String aggregatorType;

  @JsonProperty("value")
  private long value;

  @JsonProperty("metricName")
  public void setMetricName(String metricName) {
    this.metricName = metricName;
  }

  @JsonProperty("aggregatorType")
  public void setAggregatorType(String aggregatorType) {
    this.aggregatorType = aggregatorType;
  }

  @JsonProperty("value")
  public void setValue(long value) {
    this.value = value;
  }

  @JsonProperty("metricName")
  public String metricName() {
    return metricName;
  }

  @JsonProperty("aggregatorType")
  public String aggregatorType() {
    return aggregatorType;
  }

  @JsonProperty("value")
  public long value() {
    return value;
  }

}
