/*
 * Storage backend over one bucket through the AWS SDK v1 client, which is built once in the
 * constructor with its own retry policy and optional static credentials. Writes go through
 * S3OutputStream, an inner class that buffers the whole object in memory and uses the outer client
 * and bucket name to put it on commit. Directory creation, appends and reading files back are all
 * refused, while exists, delete and list pass straight to the client.
 */
package io.confluent.connect.s3.storage;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.retry.PredefinedBackoffStrategies;
import com.amazonaws.retry.PredefinedRetryPolicies;
import com.amazonaws.retry.RetryPolicy;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.ObjectMetadata;

import io.confluent.connect.s3.S3SinkConnectorConfig;
import io.confluent.connect.storage.Storage;
import io.confluent.connect.storage.common.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.apache.avro.file.SeekableInput;

/**
 * The S3 bucket of {@code s3.bucket.name} as a store of files: a file is written into memory and
 * put as one object when it is committed. The client goes to {@code store.url} when that is set,
 * with path-style access, else to AWS in {@code s3.region}.
 */
public class S3Storage implements Storage<S3SinkConnectorConfig, ListObjectsV2Result> {

  private final S3SinkConnectorConfig conf;
  private final String url;
  private final String bucketName;
  private final AmazonS3 s3;

  public S3Storage(S3SinkConnectorConfig conf, String url) {
    // url must be assigned before newS3Client runs, because newS3Client reads the field url rather
    // than its argument to choose between endpoint and region.
    this.conf = conf;
    this.url = url;
    this.bucketName = conf.bucketName();
    this.s3 = newS3Client(conf);
  }

  public AmazonS3 newS3Client(S3SinkConnectorConfig config) {
    // Retries use the SDK's default retry condition, at most 3 retries, and full-jitter backoff
    // from the s3 retry backoff base up to 20000 ms. The false keeps a max-error-retry value in
    // ClientConfiguration from overriding the 3.
    RetryPolicy retryPolicy = new RetryPolicy(PredefinedRetryPolicies.DEFAULT_RETRY_CONDITION,
        new PredefinedBackoffStrategies.FullJitterBackoffStrategy(
            config.getLong(S3SinkConnectorConfig.S3_RETRY_BACKOFF_CONFIG).intValue(), 20000),
        3, false);
    AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard()
        .withClientConfiguration(new ClientConfiguration().withRetryPolicy(retryPolicy));
    // Without an access key id the builder keeps the SDK's default credential chain.
    if (StringUtils.isNotBlank(config.awsAccessKeyId())) {
      builder.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(
          config.awsAccessKeyId(), config.awsSecretKeyId().value())));
    }
    // A custom endpoint needs path-style access (bucket in the path, not the host name); the
    // region is still passed for request signing.
    if (StringUtils.isNotBlank(url)) {
      builder.withEndpointConfiguration(
          new AwsClientBuilder.EndpointConfiguration(url, config.region()))
          .withPathStyleAccessEnabled(true);
    } else {
      builder.withRegion(config.region());
    }
    return builder.build();
  }

  /**
   * The client this store writes with.
   */
  public AmazonS3 s3() {
    return s3;
  }

  @Override
  public boolean exists(String path) {
    // A blank path returns false without any request to S3.
    return StringUtils.isNotBlank(path) && s3.doesObjectExist(bucketName, path);
  }

  @Override
  public boolean create(String path) {
    throw new UnsupportedOperationException("S3 has no directories");
  }

  @Override
  public S3OutputStream create(String path, S3SinkConnectorConfig conf, boolean overwrite) {
    // The overwrite check comes first, so a blank path with overwrite false raises
    // UnsupportedOperationException, not IllegalArgumentException.
    if (!overwrite) {
      throw new UnsupportedOperationException(
          "Creating a file without overwriting is not supported in S3");
    }
    if (StringUtils.isBlank(path)) {
      throw new IllegalArgumentException("Path can not be empty!");
    }
    // Nothing reaches S3 here; the object exists only after commit.
    return new S3OutputStream(path);
  }

  @Override
  public SeekableInput open(String path, S3SinkConnectorConfig conf) {
    throw new UnsupportedOperationException("Reading files back is not supported");
  }

  @Override
  public OutputStream append(String path) {
    throw new UnsupportedOperationException("S3 objects can not be appended to");
  }

  @Override
  public void delete(String path) {
    s3.deleteObject(bucketName, path);
  }

  @Override
  public ListObjectsV2Result list(String path) {
    return s3.listObjectsV2(bucketName, path);
  }

  @Override
  public void close() {
    // Called from the task's stop. After this the client, and every stream built on it, can no
    // longer put objects.
    s3.shutdown();
  }

  @Override
  public String url() {
    return url;
  }

  @Override
  public S3SinkConnectorConfig conf() {
    return conf;
  }

  /**
   * One object of the bucket, held in memory until {@link #commit()} puts it.
   */
  public class S3OutputStream extends ByteArrayOutputStream {
    private final String key;

    S3OutputStream(String key) {
      this.key = key;
    }

    /**
     * Puts everything written so far as one object under key, with the exact byte count as content
     * length so the SDK does not have to buffer the stream to measure it.
     */
    public void commit() {
      ObjectMetadata metadata = new ObjectMetadata();
      metadata.setContentLength(size());
      s3.putObject(bucketName, key, new ByteArrayInputStream(toByteArray()), metadata);
      // Sets the count back to zero, so the stream holds no bytes once the object is put.
      reset();
    }
  }
}
