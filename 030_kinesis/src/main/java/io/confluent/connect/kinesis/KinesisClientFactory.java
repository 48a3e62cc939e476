/*
 * Defines how a Kinesis client is built from the connector configuration.
 */
package io.confluent.connect.kinesis;

import com.amazonaws.services.kinesis.AmazonKinesis;

interface KinesisClientFactory {
  AmazonKinesis create(KinesisSourceConnectorConfig config);
}
