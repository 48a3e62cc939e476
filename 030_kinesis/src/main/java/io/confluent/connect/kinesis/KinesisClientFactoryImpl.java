package io.confluent.connect.kinesis;

import com.amazonaws.services.kinesis.AmazonKinesis;
import com.amazonaws.services.kinesis.AmazonKinesisClient;
import com.amazonaws.services.kinesis.AmazonKinesisClientBuilder;

class KinesisClientFactoryImpl implements KinesisClientFactory {
  @Override
  public AmazonKinesis create(KinesisSourceConnectorConfig config) {
    // Credentials and region come only from the connector config, so nothing is picked up from the
    // SDK's default credentials chain or region lookup.
    AmazonKinesisClientBuilder builder = AmazonKinesisClient.builder()
        .withCredentials(config.awsCredentialsProvider())
        .withRegion(config.kinesisRegion);
    return builder.build();
  }
}
