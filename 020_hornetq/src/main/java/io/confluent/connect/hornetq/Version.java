/*
 * Reports the HornetQ source version read for this class's jar.
 */
package io.confluent.connect.hornetq;

/**
 * Version of the HornetQ source: the Implementation-Version of its jar.
 */
public class Version {

  public static String getVersion() {
    return io.confluent.connect.utils.Version.forClass(Version.class);
  }
}
