/*
 * Exposes an S3SinkTask whose inherited task context is set at construction.
 */
package io.confluent.connect.databricks.deltalake;

import io.confluent.connect.s3.S3SinkTask;

import org.apache.kafka.connect.sink.SinkTaskContext;

public class S3SinkTaskHelper extends S3SinkTask {
  public S3SinkTaskHelper(SinkTaskContext context) {
    this.context = context;
  }
}
