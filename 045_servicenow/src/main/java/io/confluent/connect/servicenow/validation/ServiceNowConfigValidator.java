/*
 * Checks ServiceNow connector settings by trying a live connection once the per-field checks have
 * passed, and turns a failed connection into error messages on the matching config fields.
 * validate skips the network call if any field already has an error; otherwise it copies the
 * settings, caps retries at one and calls validateConnection. On failure that method walks the
 * exception's cause chain, first for ServiceNow HTTP or hibernation errors, then for an unknown
 * host, and otherwise reports on the URL field. Errors are added in place to the ConfigValue
 * objects that the returned Config holds.
 */
package io.confluent.connect.servicenow.validation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.http.HttpResponseException;

import io.confluent.connect.servicenow.ServiceNowConnectorConfig;
import io.confluent.connect.servicenow.rest.ServiceNowClient;
import io.confluent.connect.servicenow.rest.model.InstanceHibernatingException;
import io.confluent.connect.utils.validators.all.ConfigValidation;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.kafka.common.config.Config;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ServiceNowConfigValidator extends ConfigValidation {
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
  private static final Logger log = LoggerFactory.getLogger(ServiceNowConfigValidator.class);

  private static final String INSTANCE_HIBERNATING_LOG =
      "ServiceNow Instance is hibernating: %s";
  private static final String CREDENTIALS_INVALID_ERROR =
      "ServiceNow Credentials are invalid: %s";
  private static final String TABLE_INVALID_ERROR =
      "ServiceNow table is invalid: %s";
  private static final String ERROR_TAG = "error";
  private static final String MESSAGE_TAG = "message";

  private static final String INVALID_CONNECTION_DETAILS =
      "ServiceNow connection details are invalid: %s";

  private static final String URL_INVALID_LOG =
      "ServiceNow host URL %s is invalid: %s";

  private static final String URL_INVALID_DISPLAY =
      "ServiceNow host URL %s is invalid";

  private static final String INVALID_TABLE =
      "Invalid table";

  /**
   * Only forwards its arguments to ConfigValidation; the static validate path never creates an
   * instance.
   */
  public ServiceNowConfigValidator(
      ConfigDef configDef,
      Map<String, String> connectorConfigs,
      ConfigValidator... validators) {
    super(configDef, connectorConfigs, validators);
  }

  /**
   * Returns the same Config it was given, with errors added to its existing ConfigValue objects.
   * For example, if servicenow.user already has an error, failingConfigs is [servicenow.user] and
   * no connection is attempted.
   */
  public static Config validate(Map<String, String> connectorConfigs, Config configs) {
    List<String> failingConfigs = configs.configValues().stream()
        .filter(c -> !c.errorMessages().isEmpty())
        .map(ConfigValue::name)
        .collect(Collectors.toList());
    if (!failingConfigs.isEmpty()) {
      String message = String.format(
          "Individual config failures for [%s], skipping connectivity check.",
          String.join(",", failingConfigs)
      );
      log.error(message);
      return configs;
    }

    // A copy keeps the retry override out of the caller's map.
    Map<String, String> config = new HashMap<>(connectorConfigs);
    // for validating connection don't retry for max retry times
    config.put("retry.max.times", "1");
    validateConnection(config, configs);
    return configs;
  }

  private static void validateConnection(
      Map<String, String> config,
      Config configs
  ) {
    // Indexed by name so applyError can find fields; these are the same objects the Config holds,
    // so errors added here reach the result. Collectors.toMap throws on duplicate names.
    Map<String, ConfigValue> configValues = configs.configValues().stream()
        .collect(Collectors.toMap(ConfigValue::name, Function.identity()));
    try {
      ServiceNowClient client = ServiceNowClient.builder()
          .config(new ServiceNowConnectorConfig(config))
          .build();
      client.checkConnectivity();
    } catch (Exception exception) {
      // ServiceNow errors are checked before an unknown host, so a cause chain holding both
      // reports the HTTP error. This branch only logs because extractServiceNowErrors has already
      // attached the field errors.
      if (extractServiceNowErrors(exception, configValues)) {
        log.error(String.format(INVALID_CONNECTION_DETAILS, exception.getMessage()));
      } else if (extractUnknownHostError(exception, configValues)) {
        // extractUnknownHostError has already attached the error; this only logs the URL again.
        String urlValue = configValues.get("servicenow.url").value().toString();
        log.error(String.format(URL_INVALID_DISPLAY, urlValue));
      } else {
        // Any other failure, including one thrown while building the config or client, is reported
        // on servicenow.url.
        log.error(String.format(INVALID_CONNECTION_DETAILS, exception.getMessage()));
        applyError(configValues, "servicenow.url", exception.getMessage());
      }
    }
  }

  /**
   * Follows getCause until it finds an UnknownHostException or the chain ends; true means
   * servicenow.url has received an error.
   */
  private static boolean extractUnknownHostError(
      Throwable exception,
      Map<String, ConfigValue> configValues
  ) {
    if (exception instanceof UnknownHostException) {
      String urlValue = configValues.get("servicenow.url").value().toString();
      log.error(String.format(URL_INVALID_LOG, urlValue, exception.getMessage()));
      applyError(configValues, "servicenow.url", String.format(URL_INVALID_DISPLAY, urlValue));
      return true;
    } else if (exception.getCause() != null) {
      return extractUnknownHostError(exception.getCause(), configValues);
    }
    return false;
  }

  /**
   * Follows getCause; the first hibernation or HTTP response exception in the chain decides the
   * fields that get errors, and true means at least one error was attached.
   */
  private static boolean extractServiceNowErrors(
      Throwable exception,
      Map<String, ConfigValue> configValues
  ) {
    if (exception instanceof InstanceHibernatingException) {
      InstanceHibernatingException hibernateException = (InstanceHibernatingException) exception;
      log.error(String.format(INSTANCE_HIBERNATING_LOG, hibernateException.getErrorDescription()));
      applyError(configValues, "servicenow.url", exception.getMessage());
      return true;
    } else if (exception instanceof HttpResponseException) {
      HttpResponseException httpResponseException = (HttpResponseException) exception;
      // Parsed once before the status checks so every branch shows the JSON message when the body
      // has one.
      String errorMessage = extractServiceNowError(httpResponseException.getContent());
      // A 401 marks both user and password, since the response does not say which one is wrong.
      if (httpResponseException.getStatusCode() == 401) {
        // Unauthorized request
        log.error(String.format(CREDENTIALS_INVALID_ERROR, httpResponseException.getContent()));
        String displayError = String.format(CREDENTIALS_INVALID_ERROR, errorMessage);
        applyError(configValues, "servicenow.user", displayError);
        applyError(configValues, "servicenow.password", displayError);
      } else if (isInvalidTable(httpResponseException.getContent())) {
        // Invalid table error
        log.error(String.format(TABLE_INVALID_ERROR, httpResponseException.getContent()));
        // Invalid-table responses are matched by body text, not by status code.
        applyError(configValues, "servicenow.table",
            String.format(TABLE_INVALID_ERROR, errorMessage));
      } else {
        // Else put it under table
        log.error(String.format(INVALID_CONNECTION_DETAILS, httpResponseException.getContent()));
        // Any other HTTP status is also reported on servicenow.table.
        applyError(configValues, "servicenow.table",
            String.format(INVALID_CONNECTION_DETAILS, errorMessage));
      }
      return true;
    } else if (exception.getCause() != null) {
      return extractServiceNowErrors(exception.getCause(), configValues);
    }
    return false;
  }

  private static void applyError(
      Map<String, ConfigValue> configValues,
      String key,
      String error
  ) {
    // Throws NullPointerException if the Config has no value named by key.
    configValues.get(key).addErrorMessage(error);
  }

  private static boolean isInvalidTable(String content) {
    // Plain substring match on the raw body; a null body never counts as an invalid table.
    return content != null && content.contains(INVALID_TABLE);
  }

  /**
   * Pulls error.message from a body such as {"error":{"message":"Bad input"}}, returning "Bad
   * input"; any other shape returns the raw content unchanged.
   */
  private static String extractServiceNowError(String content) {
    try {
      Map<String, Object> errorMap = OBJECT_MAPPER.readValue(content, Map.class);
      if (!errorMap.containsKey(ERROR_TAG)) {
        return content;
      }

      // If error is not a JSON object the cast fails, and if it is null containsKey throws; both
      // are caught below and fall back to the raw content.
      Map<String, Object> error = (Map<String, Object>) errorMap.get(ERROR_TAG);
      if (!error.containsKey(MESSAGE_TAG)) {
        return content;
      }

      return error.get(MESSAGE_TAG).toString();
    } catch (Exception e) {
      // Parse failures are logged and not rethrown, so validation continues with the raw body as
      // the message.
      log.error(String.format("error while reading response content %s", content), e);
      return content;
    }
  }

}
