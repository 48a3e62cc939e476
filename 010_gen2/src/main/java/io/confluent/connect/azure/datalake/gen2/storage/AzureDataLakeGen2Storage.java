/*
 * Connects the sink to an Azure Data Lake Gen2 account and hands out output streams that write
 * files under the configured topics directory. The main constructor builds a Hadoop
 * `Configuration` with either shared-key or OAuth client-credential settings. It wraps that in an
 * `AbfsConfiguration` and creates one `AbfsClient` rooted at the topics directory of the store
 * URL, then tries to create that filesystem up front. A second constructor takes a ready-made
 * client instead. Only `conf()` and `create(path, true)` do real work; the other storage
 * operations, and `create` without overwrite, throw `UnsupportedOperationException`. Every stream
 * returned by `create` shares the single client held here.
 */
package io.confluent.connect.azure.datalake.gen2.storage;

import io.confluent.connect.azure.datalake.gen2.AzureDataLakeGen2SinkConfig;
import io.confluent.connect.azure.storage.AzureStorage;
import io.confluent.connect.azure.storage.AzureStorageOutputStream;
import io.confluent.connect.storage.common.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.security.InvalidKeyException;

import org.apache.avro.file.SeekableInput;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.azurebfs.AbfsConfiguration;
import org.apache.hadoop.fs.azurebfs.contracts.exceptions.InvalidConfigurationValueException;
import org.apache.hadoop.fs.azurebfs.oauth2.ClientCredsTokenProvider;
import org.apache.hadoop.fs.azurebfs.services.AbfsClient;
import org.apache.hadoop.fs.azurebfs.services.ExponentialRetryPolicy;
import org.apache.hadoop.fs.azurebfs.services.SharedKeyCredentials;
import org.apache.hadoop.fs.azurebfs.utils.SSLSocketFactoryEx;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureDataLakeGen2Storage extends AzureStorage<AzureDataLakeGen2SinkConfig, Iterable<FileSystem>> {

  private static final Logger log = LoggerFactory.getLogger(AzureDataLakeGen2Storage.class);
  private static final String OAUTH = "OAuth";
  private static final String ORG_APACHE_HADOOP_FS_AZUREBFS_OAUTH2_CLIENT_CREDS_TOKEN_PROVIDER =
      "org.apache.hadoop.fs.azurebfs.oauth2.ClientCredsTokenProvider";
  /**
   * Set as the user-agent prefix on the Hadoop configuration, so requests made through the client
   * carry it.
   */
  private static final String VERSION_FORMAT = "APN/1.0 Confluent/1.0 AzureDataLakeGen2Sink/";
  private final AzureDataLakeGen2SinkConfig conf;
  /**
   * The main constructor sets exactly one of `creds` and `provider`, depending on whether an
   * access key is configured. The other stays null, and both are handed to the `AbfsClient`.
   */
  SharedKeyCredentials creds;
  ClientCredsTokenProvider provider;
  Configuration config;
  ExponentialRetryPolicy retryPolicy;
  AbfsConfiguration configuration;
  AbfsClient client;


  /**
   * The `String` argument is never read. Setup failures surface as the declared checked
   * exceptions.
   */
  public AzureDataLakeGen2Storage(AzureDataLakeGen2SinkConfig conf, String unusedHereForConvenienceClass)
      throws InvalidKeyException, InvalidConfigurationValueException, IllegalAccessException, IOException {

    super(conf);
    this.conf = conf;
    config = new Configuration();
    config.set("fs.azure.user.agent.prefix", VERSION_FORMAT);

    // A configured access key selects shared-key auth. Otherwise OAuth client credentials are
    // used, which requires `clientSecret()` to be non-null or this branch throws.
    if (conf.accessKey() != null) {
      creds = new SharedKeyCredentials(conf.accountName(), conf.accessKey().value());
    } else {
      // The provider object goes to the client directly, while the same endpoint, id and secret
      // are also written into the config that `AbfsConfiguration` reads.
      provider =
          new ClientCredsTokenProvider(conf.tokenEndPoint(), conf.clientId(), conf.clientSecret().value());
      config.set("fs.azure.account.oauth2.client.endpoint", conf.tokenEndPoint());
      config.set("fs.azure.account.auth.type", OAUTH);
      config.set("fs.azure.account.oauth.provider.type", ORG_APACHE_HADOOP_FS_AZUREBFS_OAUTH2_CLIENT_CREDS_TOKEN_PROVIDER);
      config.set("fs.azure.account.oauth2.client.id", conf.clientId());
      config.set("fs.azure.account.oauth2.client.secret", conf.clientSecret().value());
    }
    config.setEnum("fs.azure.ssl.channel.mode", SSLSocketFactoryEx.SSLChannelMode.Default_JSSE);

    retryPolicy = new ExponentialRetryPolicy(5, 1000, 2000, 1000);

    configuration = new AbfsConfiguration(config, conf.storeUrl());
    URL url =
        new URL("https://" + conf.storeUrl() + conf.directoryDelimiter() + conf.getString("topics.dir"));
    client = new AbfsClient(url, creds, configuration, retryPolicy, provider);

    try {
      // Any exception here is logged at info level as "already exists" and swallowed, so
      // construction carries on whatever the cause was.
      client.createFilesystem();
    } catch(Exception e) {
      log.info("folder {} already exists!", conf.getString("topics.dir"));
    }
  }

  /**
   * The client is injected as given. The fields built by the other constructor stay null.
   */
  public AzureDataLakeGen2Storage(AzureDataLakeGen2SinkConfig conf, AbfsClient client) {
    super(conf);
    this.conf = conf;
    this.client = client;
  }


  public boolean exists(String name) {
    throw new UnsupportedOperationException("This is not currently supported in Azure Data Lake Storage Connector");
  }

  public OutputStream append(String filename) {
    throw new UnsupportedOperationException("This is not currently supported in Azure Data Lake Storage Connector");
  }

  public void delete(String name) {
    throw new UnsupportedOperationException("This is not currently supported in Azure Data Lake Storage Connector");
  }

  public String url() {
    throw new UnsupportedOperationException("This is not currently supported in Azure Data Lake Storage Connector");
  }

  @Override
  public Iterable<Iterable<FileSystem>> list(String path) {
    throw new UnsupportedOperationException("This is not currently supported in Azure Data Lake Storage Connector");
  }

  @Override
  public AzureDataLakeGen2SinkConfig conf() {
    return conf;
  }

  @Override
  public SeekableInput open(String path, AzureDataLakeGen2SinkConfig conf) {
    throw new UnsupportedOperationException("This is not currently supported in Azure Data Lake Storage Connector");
  }

  public boolean create(String name) {
    throw new UnsupportedOperationException("This will not be supported in Azure Data Lake Storage Connector");
  }

  public AzureStorageOutputStream create(String path, boolean overwrite) {
    // The overwrite check runs before the blank-path check, so a blank path with overwrite false
    // still reports the overwrite error.
    if (!overwrite) {
      throw new UnsupportedOperationException(
          "Creating a file without overwriting is not currently supported in Azure Data Lake "
              + "Generation 1 Storage Connector");
    }

    if (StringUtils.isBlank(path)) {
      throw new IllegalArgumentException("Path can not be empty!");
    }

    try {
      // The path must begin with the topics directory, because that prefix is stripped to make it
      // relative to the client's URL. Example: topics dir "topics" and path
      // "topics/t/partition=0/f.avro" give "/t/partition=0/f.avro". A path shorter than the prefix
      // makes `substring` throw.
      String filePath = path.substring(conf.topicsDir().length(), path.length());
      return new DataLakeGen2StorageOutputStream(filePath, conf, overwrite, client);
    } catch (IOException ex) {
      // An `IOException` is only logged, so callers receive null from this method in that case.
      log.error("Error while creating output stream {}", ex.getMessage());
    }

    return null;
  }
}
