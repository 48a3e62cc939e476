/*
 * Checks, as a config validation step, that the configured RabbitMQ broker can actually be
 * reached. performValidation runs two stages in order: a raw TCP connect to the host and port,
 * then, only if that succeeds, a full AMQP connection built from host, port, credentials, virtual
 * host and optional SSL settings. Both stages read values from the inherited parsedConfig map.
 * They report failures through recordErrors against the related config keys rather than throwing,
 * so one validation run collects its problems as field errors.
 */
package io.confluent.connect.rabbitmq.common.validation;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import io.confluent.connect.rabbitmq.common.RabbitMQConnectorConfig;
import io.confluent.connect.rabbitmq.common.SecurityProtocol;
import io.confluent.connect.utils.validators.all.ConfigValidation;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.types.Password;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RabbitMQConfigValidation extends ConfigValidation {

  private static final Logger log = LoggerFactory.getLogger(RabbitMQConfigValidation.class);
  /**
   * Connect timeout for the reachability probe, in milliseconds, so an unreachable host fails
   * after about five seconds rather than the system default.
   */
  private static final int SO_TIMEOUT_MS = 5000;
  public static final String NOT_REACHABLE_TEMPLATE =
      "RabbitMQ host is not reachable";
  private static final String CONNECTION_ERROR_TEMPLATE =
      "Error %s occurred during connection creation: %s";

  public RabbitMQConfigValidation(ConfigDef configDef,
      Map<String, String> connectorConfigs,
      ConfigValidator... validators) {
    super(configDef, connectorConfigs, validators);
  }

  @Override
  protected void performValidation() {
    log.info(
        "Checking if the provided host ({}) and port ({}) are reachable",
        parsedConfig.get("rabbitmq.host"),
        parsedConfig.get("rabbitmq.port"));
    // Without TCP reachability the AMQP attempt would only fail again, so validation stops here
    // with the host and port errors already recorded.
    if (!validateReachable()) {
      return;
    }
    log.info(
        "Successfully tested reachability to the provided host ({}) and port ({})",
        parsedConfig.get("rabbitmq.host"),
        parsedConfig.get("rabbitmq.port"));

    log.info("Checking if an AMQP connection can be established successfully to the RabbitMQ host");
    // The connection is only opened to check it works and is closed right away.
    try (final Connection connection = validateConnection()) {
    } catch (IOException e) {
      // The IOException caught here can only come from closing the connection, since
      // validateConnection handles its own failures; a null result is skipped by
      // try-with-resources and never closed.
      log.error(String.format("Error %s occurred during connection creation: %s",
                       e.getClass().getName(),
                       e.getMessage()
                      ),
               e
      );
      recordExtendedErrorsWithConfig(String.format("Error %s occurred during connection creation: %s",
                                            e.getClass().getName(),
                                            e.getMessage()
      )
      );
    }
    log.info("Successfully established an AMQP connection to the RabbitMQ host");
  }

  protected boolean validateReachable() {
    final String host = (String) parsedConfig.get("rabbitmq.host");
    final int port = (Integer) parsedConfig.get("rabbitmq.port");
    try {
      try(final Socket socket = new Socket())
      {
        // Blocks until the TCP handshake completes or SO_TIMEOUT_MS elapses, throwing on refusal,
        // timeout or an unresolvable host.
        socket.connect(new InetSocketAddress(host, port), SO_TIMEOUT_MS);
        return socket.isConnected();
      }
    } catch (IOException e) {
      // Errors are tied to host and port only, since credentials play no part in a plain socket
      // check.
      log.error(NOT_REACHABLE_TEMPLATE, e);
      recordErrors(
          NOT_REACHABLE_TEMPLATE,
          new String[]{"rabbitmq.host", "rabbitmq.port"}
      );
      return false;
    }
  }

  protected Connection validateConnection() {
    try {
      final ConnectionFactory connectionFactory = new ConnectionFactory();
      connectionFactory.setHost(
              (String) parsedConfig.get("rabbitmq.host"));
      connectionFactory.setPort(
              (Integer) parsedConfig.get("rabbitmq.port"));
      connectionFactory.setUsername(
              (String) parsedConfig.get("rabbitmq.username"));
      Password password = (Password) parsedConfig.get("rabbitmq.password");
      // A missing password falls back to "guest".
      connectionFactory.setPassword(password != null ? password.value() : "guest");
      connectionFactory.setVirtualHost(
              (String) parsedConfig.get("rabbitmq.virtual.host")
      );

      // valueOf needs an exact constant name such as "SSL"; any other string throws
      // IllegalArgumentException, which the catch below records as a connection error.
      if(SecurityProtocol.SSL.equals(SecurityProtocol.valueOf(
          (String) parsedConfig.get("rabbitmq.security.protocol")))) {
        // Collect the SSL settings with their prefix stripped.
        Map<String, Object> parsedConfigSSL = new LinkedHashMap<>();
        for(Map.Entry<String, Object> entry:parsedConfig.entrySet()){
          // For example, a key "rabbitmq.https.a.b" is stored as "a.b"; other keys are ignored,
          // and the LinkedHashMap keeps the config's order.
          if(entry.getKey().startsWith("rabbitmq.https.")){
            parsedConfigSSL.put(
                    entry.getKey().substring("rabbitmq.https.".length()),
                    entry.getValue()
            );
          }
        }
        SSLContext sslContext = RabbitMQConnectorConfig.sslContext(parsedConfigSSL);
        connectionFactory.useSslProtocol(sslContext);
      }

      // Opens the socket and performs the AMQP handshake; the caller receives an open connection
      // and must close it.
      return connectionFactory.newConnection();

    } catch (Exception e) {
      // Any failure, including SSL setup or an unknown protocol name, is logged and recorded, and
      // the method returns null instead of throwing.
      log.error(String.format(CONNECTION_ERROR_TEMPLATE,
                       e.getClass().getName(),
                       e.getMessage()
                      ),
               e
      );
      recordExtendedErrorsWithConfig(String.format(CONNECTION_ERROR_TEMPLATE,
                                            e.getClass().getName(),
                                            e.getMessage()
      )
      );
    }
    return null;
  }

  /**
   * Attaches the message to the five connection-related keys so the error shows on each of them.
   */
  protected void recordExtendedErrorsWithConfig(String message) {
    recordErrors(message,
                 new String[]{"rabbitmq.host",
                 "rabbitmq.port",
                 "rabbitmq.username",
                 "rabbitmq.password",
                 "rabbitmq.security.protocol"}
    );
  }

}
