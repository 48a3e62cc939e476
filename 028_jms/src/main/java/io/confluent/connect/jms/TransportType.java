/*
 * Lists IBM MQ transport modes, each carrying the integer that IbmMqConnection passes to the
 * factory's setTransportType.
 */
package io.confluent.connect.jms;

import java.util.Locale;

public enum TransportType {
  BINDINGS(0),
  CLIENT(1),
  DIRECT_TCPIP(2),
  DIRECT_HTTP(4);

  private int mqValue;
  TransportType(int mqValue) {
    this.mqValue = mqValue;
  }

  public int mqValue() {
    return mqValue;
  }

  /**
   * Looks up a mode case-insensitively, so "client" yields CLIENT. Unknown names throw
   * IllegalArgumentException.
   */
  public static TransportType valueOfIgnoreCase(String transportType) {
    return TransportType.valueOf(transportType.toUpperCase(Locale.ROOT));
  }
}
