package io.confluent.connect.test.sdk.upgrade.common;

import java.util.List;

import org.apache.kafka.connect.util.clusters.EmbeddedConnectCluster;

/**
 * Base for connector upgrade tests. A subclass provides hooks to set up its service, supply the
 * connector configs, publish records, verify them and clean up. Every hook may throw any
 * Exception. NUM_OF_RECORDS is static and not final, so one value is shared by all subclasses.
 */
public abstract class ConnectorIT {

  /**
   * The number of records used by the connector test
   */
  public static int NUM_OF_RECORDS;

  /**
   * Setup the connector service
   *
   * @param connect the connect cluster
   * @throws Exception when unable to set up the service
   */
  public abstract void setup(EmbeddedConnectCluster connect) throws Exception;

  /**
   * Return a list of connector configs to run the test for
   *
   * @return connector configs
   * @throws Exception when unable to build the connector configs
   */
  public abstract List<UpgradeConfig> getConnectorConfigs() throws Exception;

  /**
   * Publish data for the connector test
   *
   * @param connect    the connect cluster
   * @param numOfRecords number of records to send
   * @throws Exception when unable to publish data to connector
   */
  public abstract void publishData(EmbeddedConnectCluster connect, int numOfRecords) throws Exception;

  /**
   * Clean up the connector environment
   *
   * @throws Exception when unable to clean up properly
   */
  public abstract void cleanUp() throws Exception;

  /**
   * Verify that data has been moved through the connect pipeline.
   *
   * @param connect the connect cluster
   * @param numOfRecords number of records expected
   * @throws Exception when unable to verify
   */
  public abstract void verify(EmbeddedConnectCluster connect, int numOfRecords) throws Exception;
}
