/*
 * Gives the connector's version by asking the shared utility about the jar that holds this class.
 */
package io.confluent.connect.ibm.mq;

/**
 * Version of the IBM MQ source: the Implementation-Version of its jar.
 */
public class Version {

  public static String getVersion() {
    return io.confluent.connect.utils.Version.forClass(Version.class);
  }
}
