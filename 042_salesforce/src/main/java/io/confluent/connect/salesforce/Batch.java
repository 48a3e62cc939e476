/*
 * Holds the Kafka records of one Bulk API batch together with that batch's BatchInfo and the
 * JobInfo of its job. The package-private constructor sets all three, while the public no-argument
 * constructor leaves each of them null.
 */
package io.confluent.connect.salesforce;

import com.sforce.async.BatchInfo;
import com.sforce.async.JobInfo;

import java.util.List;

import org.apache.kafka.connect.sink.SinkRecord;

public class Batch {

  private List<SinkRecord> records;
  private BatchInfo batchInfo;
  private JobInfo jobInfo;

  public Batch() {

  }

  Batch(List<SinkRecord> records, BatchInfo batchInfo, JobInfo jobInfo) {
    this.records = records;
    this.batchInfo = batchInfo;
    this.jobInfo = jobInfo;
  }

  public List<SinkRecord> records() {
    return records;
  }

  public BatchInfo batchInfo() {
    return batchInfo;
  }

  public JobInfo jobInfo() {
    return jobInfo;
  }
}
