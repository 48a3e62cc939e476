/*
 * Routes each MQTT message the client receives to listeners chosen by topic filter, and logs
 * connection loss and successful connects. The two constructor arrays are paired by index: filter
 * i selects listener i. A message whose topic matches several filters reaches each of their
 * listeners in array order.
 */
package io.confluent.connect.mqtt;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttClientCallback implements MqttCallbackExtended {

  private static final Logger log = LoggerFactory.getLogger(MqttClientCallback.class);

  /**
   * Parallel to messageListeners by index. The loop in messageArrived walks this array's length,
   * so messageListeners needs at least as many entries.
   */
  private final String[] topicSubscriptions;
  private final IMqttMessageListener[] messageListeners;

  public MqttClientCallback(String[] topicSubscriptions, IMqttMessageListener[] messageListeners) {
    this.topicSubscriptions = topicSubscriptions;
    this.messageListeners = messageListeners;
  }

  @Override
  public void connectionLost(Throwable throwable) {
    log.warn("Connection Lost: ", throwable);
  }

  @Override
  public void messageArrived(String topic, MqttMessage message) throws Exception {
    log.trace(
        "Callback: Message arrived in callback - topic {}, message id {}",
        topic,
        message.getId() + ""
    );
    // Example: with filters ["a/#", "a/b"] and topic "a/b", both match, so listeners 0 and 1 each
    // get the message. A topic that matches no filter reaches no listener.
    for (int i = 0; i < this.topicSubscriptions.length; i++) {
      if (MqttTopic.isMatched(this.topicSubscriptions[i], topic)) {
        // An exception from a listener ends the loop, so later matching listeners miss this
        // message, and the exception passes up to the Paho client.
        this.messageListeners[i].messageArrived(topic, message);
      }
    }
  }

  @Override
  public void deliveryComplete(IMqttDeliveryToken token) {
  }

  @Override
  public void connectComplete(boolean reconnect, String serverURI) {
    log.info("Successfully Connected to MQTT broker.");
  }
}
