/*
 * Builds an asynchronous SQS client from connector settings. The region and credentials provider
 * come from the config, and a retry policy limits retries to sqs.max.retries. A Netty HTTP client
 * is attached and is routed through a proxy only when sqs.proxy.url is non-empty. A
 * ConfigException raised while setting the region or credentials is rethrown as the checked
 * UnableToInferSqsRegionException.
 */
package io.confluent.connect.sqs.util;

import io.confluent.connect.sqs.source.SqsSourceConnectorConfig;

import org.apache.kafka.common.config.ConfigException;

import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.retry.RetryPolicy;
import software.amazon.awssdk.http.nio.netty.NettyNioAsyncHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sqs.SqsAsyncClient;
import software.amazon.awssdk.services.sqs.SqsAsyncClientBuilder;

/**
 * SQS client AWS SDK v2 utilities.
 */
public class SqsClientUtil {
  /**
   * A checked wrapper that callers of createAsyncClient must handle; it carries the original
   * ConfigException as its cause.
   */
  public static class UnableToInferSqsRegionException extends Exception {
    public UnableToInferSqsRegionException(Exception e) {
      super(e);
    }
  }

  public static class InvalidCredentialProviderException extends Exception {
    public InvalidCredentialProviderException(Exception e) {
      super(e);
    }
  }

  public static SqsAsyncClient createAsyncClient(
          SqsSourceConnectorConfig connectorConfig) throws UnableToInferSqsRegionException,
          InvalidCredentialProviderException {

    SqsAsyncClientBuilder builder = SqsAsyncClient.builder();
    // Both lookups run inside this try, so a ConfigException from the credentials provider is also
    // reported as this region exception.
    try {
      builder.region(Region.of(connectorConfig.region()))
              .credentialsProvider(connectorConfig.getCredentialsProvider());
    } catch (ConfigException e) {
      throw new UnableToInferSqsRegionException(e);
    }

    RetryPolicy retryPolicy = RetryPolicy.builder()
            .numRetries(connectorConfig.getInt("sqs.max.retries"))
            .build();

    // toBuilder starts from the builder's current override configuration, so any settings already
    // on it stay and only the retry policy is replaced.
    ClientOverrideConfiguration.Builder overrideConfigBuilder =
            builder.overrideConfiguration().toBuilder();
    overrideConfigBuilder.retryPolicy(retryPolicy);
    builder.overrideConfiguration(overrideConfigBuilder.build());
    String proxyUrl = connectorConfig.getString("sqs.proxy.url");
    NettyNioAsyncHttpClient.Builder nettyHttpClientBuilder = NettyNioAsyncHttpClient.builder();

    // A null or empty URL leaves the Netty client without proxy settings, and SqsProxyConfig,
    // which parses the URL, is never built in that case.
    if (proxyUrl != null && !proxyUrl.isEmpty()) {
      SqsProxyConfig proxyConfig = new SqsProxyConfig(connectorConfig);
      nettyHttpClientBuilder.proxyConfiguration(proxyConfig.getProxyConfiguration());
    }

    builder.httpClient(nettyHttpClientBuilder.build());
    return builder.build();
  }
}
