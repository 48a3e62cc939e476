/*
 * Checks a RabbitMQ sink configuration against a live broker in stages, each gated on the one
 * before: host and port reachability, then an AMQP connection, then whether the configured
 * exchange exists, tested by a passive declare on a fresh channel. Problems become config errors
 * on rabbitmq.exchange, or extended errors when an IOException escapes the connection block.
 * Settings are read from the inherited parsedConfig.
 */
package io.confluent.connect.rabbitmq.sink.validation;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import io.confluent.connect.rabbitmq.common.validation.RabbitMQConfigValidation;
import io.confluent.connect.utils.validators.all.ConfigValidation;

import java.io.IOException;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RabbitMQSinkConfigValidation extends RabbitMQConfigValidation {
  private static final Logger log = LoggerFactory.getLogger(RabbitMQSinkConfigValidation.class);

  /**
   * Filled with the exchange name and recorded against rabbitmq.exchange when the passive declare
   * fails.
   */
  public static final String NO_EXCHANGE_TEMPLATE = "Given exchange %s does not exist";
  private static final String CHANNEL_ERROR_TEMPLATE =
          "Error occurred creating channel while validating exchange: %s";
  private static final String CONNECTION_CLOSE_ERROR_TEMPLATE =
          "Error %s occurred during connection close: %s";

  public RabbitMQSinkConfigValidation(
      ConfigDef configDef,
      Map<String, String> connectorConfigs,
      ConfigValidation.ConfigValidator... validators
  ) {
    super(configDef, connectorConfigs, validators);
  }

  protected void performValidation() {
    log.info(
        "Checking if the provided host ({}) and port ({}) are reachable",
        parsedConfig.get("rabbitmq.host"),
        parsedConfig.get("rabbitmq.port")
    );
    // When validateReachable returns false, the connection and exchange checks are skipped.
    if (!validateReachable()) {
      return;
    }

    log.info(
        "Successfully tested reachability to the provided host ({}) and port ({})",
        parsedConfig.get("rabbitmq.host"),
        parsedConfig.get("rabbitmq.port")
    );

    log.info("Checking if an AMQP connection can be established successfully to the RabbitMQ host");
    // Try-with-resources closes the connection on exit and skips the close when validateConnection
    // returned null.
    try (Connection connection = validateConnection()) {

      // The exchange is tested only with a non-null connection and when none of these five
      // connection settings already holds an error.
      if (connection != null && !areAnyNotValid("rabbitmq.host", "rabbitmq.port",
          "rabbitmq.username", "rabbitmq.password", "rabbitmq.security.protocol")) {
        log.info("Successfully established an AMQP connection to the RabbitMQ host");

        log.info(
            "Validating the configured RabbitMQ destination exchange ({})",
            parsedConfig.get("rabbitmq.exchange")
        );

        validateExchange(connection);
      }
    } catch (IOException e) {
      log.error(String.format(
          CONNECTION_CLOSE_ERROR_TEMPLATE,
          e.getClass().getName(),
          e.getMessage()
      ), e);
      recordExtendedErrorsWithConfig(String.format(
          CONNECTION_CLOSE_ERROR_TEMPLATE,
          e.getClass().getName(),
          e.getMessage()
      ));
    }
  }

  private void validateExchange(Connection connection) {
    try {
      Channel channel = connection.createChannel();

      // The RabbitMQ client returns null from createChannel when no channel number is free.
      // Throwing sends this case to the outer catch, so it is recorded under rabbitmq.exchange.
      if (channel == null) {
        String message = "No more channels available";
        log.error(message);
        throw new IOException(message);
      }

      // A passive declare fails if the exchange does not exist
      try {
        channel.exchangeDeclarePassive((String) parsedConfig.get("rabbitmq.exchange"));
      } catch (IOException e) {
        log.error(String.format(
            NO_EXCHANGE_TEMPLATE,
            parsedConfig.get("rabbitmq.exchange")
        ), e);
        recordError(
            String.format(NO_EXCHANGE_TEMPLATE,
                parsedConfig.get("rabbitmq.exchange")),
            "rabbitmq.exchange"
        );
      }
    } catch (IOException e) {
      log.error(String.format(CHANNEL_ERROR_TEMPLATE, e.getMessage()), e);
      recordError(String.format(CHANNEL_ERROR_TEMPLATE, e.getMessage()), "rabbitmq.exchange");
    }
  }
}
