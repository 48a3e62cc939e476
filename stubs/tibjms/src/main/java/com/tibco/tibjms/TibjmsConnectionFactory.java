/*
 * Stand-in for the TIBCO EMS client's connection factory (tibjms.jar), which no package registry
 * serves. It hands on to the ActiveMQ 5 client: the EMS server URL (one URL, or several separated
 * by commas for fault tolerance) becomes an ActiveMQ broker URL, so the connector runs against any
 * ActiveMQ broker (OpenWire). The EMS-specific factory properties are not understood by that
 * client and are ignored. See README.md, "Stand-ins".
 */
package com.tibco.tibjms;

import java.util.Map;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TibjmsConnectionFactory extends ActiveMQConnectionFactory {

  private static final Logger log = LoggerFactory.getLogger(TibjmsConnectionFactory.class);

  /**
   * @param serverUrl  e.g. {@code tcp://host:7222} or {@code tcp://a:7222,tcp://b:7222}
   * @param clientId   the JMS client id of the connections, or null
   * @param properties EMS factory properties; ignored here
   */
  public TibjmsConnectionFactory(String serverUrl, String clientId, Map<String, Object> properties) {
    super(brokerUrl(serverUrl));
    if (clientId != null) {
      setClientID(clientId);
    }
    if (properties != null && !properties.isEmpty()) {
      log.info("Ignoring the EMS factory properties {} (not supported by this stand-in)",
          properties.keySet());
    }
  }

  static String brokerUrl(String serverUrl) {
    String urls = serverUrl.trim();
    return urls.contains(",") ? "failover:(" + urls.replaceAll("\\s", "") + ")" : urls;
  }
}
