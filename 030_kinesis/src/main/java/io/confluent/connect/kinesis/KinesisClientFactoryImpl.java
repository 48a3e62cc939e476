/*
 * Builds a Kinesis client from the connector configuration, using the configured credentials
 * provider and choosing between a region-only setup and an explicit endpoint.
 */
package io.confluent.connect.kinesis;

import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.kinesis.AmazonKinesis;
import com.amazonaws.services.kinesis.AmazonKinesisClient;
import com.amazonaws.services.kinesis.AmazonKinesisClientBuilder;

class KinesisClientFactoryImpl implements KinesisClientFactory {
  @Override
  public AmazonKinesis create(KinesisSourceConnectorConfig config) {
    AmazonKinesisClientBuilder builder = AmazonKinesisClient.builder()
        .withCredentials(config.awsCredentialsProvider());
    // The endpoint setting points the client at another server, e.g. a local Kinesis.
    if (config.kinesisEndpoint.isEmpty()) {
      // With no endpoint set, the region alone selects the SDK's default service endpoint for that
      // region.
      builder.withRegion(config.kinesisRegion);
    } else {
      // The region still goes in here as the signing region for requests sent to the custom
      // endpoint.
      builder.withEndpointConfiguration(
          new EndpointConfiguration(config.kinesisEndpoint, config.kinesisRegion));
    }
    return builder.build();
  }
}
