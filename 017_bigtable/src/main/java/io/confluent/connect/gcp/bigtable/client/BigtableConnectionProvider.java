/*
 * Turns a BigtableSinkConnectorConfig into an HBase-API Connection to Cloud Bigtable.
 * newConnection(config) picks the credential source and builds scoped GoogleCredentials from a
 * file or from the JSON string. It then builds a Hadoop Configuration for the project and
 * instance, attaches the credentials unless an emulator host is set in the environment, sets the
 * retry backoff limit and connects. Credential read errors and connect-time IllegalStateException
 * both surface as ConnectException.
 */
package io.confluent.connect.gcp.bigtable.client;

import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.bigtable.hbase.BigtableConfiguration;

import io.confluent.connect.bigtable.client.BaseConnectionProvider;
import io.confluent.connect.gcp.bigtable.BigtableSinkConnectorConfig;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BigtableConnectionProvider establishes a connection with Google Bigtable and exposes it
 */
public class BigtableConnectionProvider extends BaseConnectionProvider<BigtableSinkConnectorConfig> {

  private static final Logger log = LoggerFactory.getLogger(BigtableConnectionProvider.class);
  /**
   * The single OAuth scope requested for every credential built here.
   */
  private static final String GOOGLE_CLOUD_SCOPE = "https://www.googleapis.com/auth/cloud-platform";


  /**
   * Creates a Bigtable connection
   * @param config The connection configuration
   * @return The newly created connection
   */
  @Override
  public Connection newConnection(BigtableSinkConnectorConfig config) {
    // Getting credentials from file first, and then get credentials from json.
    GoogleCredentials googleCredentials;
    // The path is tried before the JSON; the last branch throws ConfigException when neither is
    // set.
    if (config.isCredentialPathConfigured()) {
      log.info("Starting new GoogleCloud Bigtable client with credentials from path: {}", config.credentialsPath());
      googleCredentials = credentialsFromPath(config.credentialsPath());
    } else if (config.isCredentialJsonConfigured()) {
      log.info("Starting new GoogleCloud Bigtable client from raw JSON credentials.");
      googleCredentials = credentialsFromJson(config.credentialsJsonValue());
    } else {
      throw new ConfigException("Google Cloud Bigtable credentials not provided.");
    }

    // The retry timeout comes from the base config and is passed through in milliseconds.
    return newConnection(googleCredentials, config.bigtableProjectId(), config.bigtableInstanceId(), config.retryTimeoutMs());
  }

  private Connection newConnection(GoogleCredentials credentials, String projectId, String instanceId, long retryTimeoutMs) {
    log.info("Starting a new connection to Cloud Bigtable with project id {}, instance id {}", projectId, instanceId);
    // Starts from a configuration that names only the project and instance; credentials and retry
    // settings are layered on below.
    Configuration connConfig = BigtableConfiguration.configure(projectId, instanceId);
    // The emulator (BIGTABLE_EMULATOR_HOST) takes plaintext calls, which refuse credentials.
    if (System.getenv("BIGTABLE_EMULATOR_HOST") == null) {
      connConfig = BigtableConfiguration.withCredentials(connConfig, credentials);
    }
    // Stored as a string of milliseconds, e.g. a retryTimeoutMs of 60000 is set as "60000".
    connConfig.set("google.bigtable.grpc.retry.max.elapsed.backoff.ms", Long.toString(retryTimeoutMs));
    try {
      // Any IllegalStateException thrown while connecting is wrapped in a ConnectException so the
      // framework sees a connector error.
      return BigtableConfiguration
        .connect(connConfig);
    } catch (IllegalStateException e) {
      throw new ConnectException("Error with getting Connection To Google Cloud Bigtable:", e);
    }
  }

  private GoogleCredentials credentialsFromJson(String credentialsJsonValue) {
    try {
      log.info("Authenticating GoogleCredentials with raw JSON provided.");
      // The JSON string is turned into a UTF-8 byte stream so the same stream-based parser used
      // for files can read it.
      InputStream jsonStream = new ByteArrayInputStream(credentialsJsonValue.getBytes(StandardCharsets.UTF_8));
      return GoogleCredentials.fromStream(jsonStream).createScoped(Collections.singletonList(
          GOOGLE_CLOUD_SCOPE));
    } catch (IOException e) {
      throw new ConnectException("Error reading credentials", e);
    }
  }

  private GoogleCredentials credentialsFromPath(String credentialsPath) {
    try {
      log.info("Authenticating GoogleCredentials from file: {}", credentialsPath);
      // Reads the key file at the given path; a missing or unreadable file raises IOException,
      // rethrown below as ConnectException.
      return GoogleCredentials.fromStream(new FileInputStream(credentialsPath))
          .createScoped(Collections.singletonList(GOOGLE_CLOUD_SCOPE));
    } catch (IOException e) {
      throw new ConnectException("Error reading credentials", e);
    }
  }
}
