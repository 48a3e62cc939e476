/*
 * Reports the connector's version as the one the shared Version helper finds for this class.
 */
package io.confluent.connect.activemq;

/**
 * Version of the ActiveMQ source: the Implementation-Version of its jar.
 */
public class Version {

  public static String getVersion() {
    return io.confluent.connect.utils.Version.forClass(Version.class);
  }
}
