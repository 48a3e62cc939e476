/*
 * Delivery modes whose int values go to MessageProducer.setDeliveryMode.
 */
package io.confluent.connect.jms;

public enum JmsDeliveryMode {
  NON_PERSISTENT(1), PERSISTENT(2);

  private int mode;

  JmsDeliveryMode(int mode) {
    this.mode = mode;
  }

  public int getMode() {
    return this.mode;
  }
}
