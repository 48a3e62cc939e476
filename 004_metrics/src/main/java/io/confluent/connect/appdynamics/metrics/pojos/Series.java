/*
 * Pairs a list of converted Metric objects with a list of SinkRecords. The setters store each list
 * as given, and both fields stay null until set.
 */
package io.confluent.connect.appdynamics.metrics.pojos;

import java.util.List;

import org.apache.kafka.connect.sink.SinkRecord;

public class Series {
  private List<Metric> metricList;
  private List<SinkRecord> sinkRecordList;

  public List<Metric> metricList() {
    return metricList;
  }

  public void setMetricList(List<Metric> metricList) {
    this.metricList = metricList;
  }

  public List<SinkRecord> sinkRecordList() {
    return sinkRecordList;
  }

  public void setSinkRecordList(List<SinkRecord> sinkRecordList) {
    this.sinkRecordList = sinkRecordList;
  }
}
