package io.confluent.connect.salesforce.validation;

import com.sforce.async.AsyncApiException;
import com.sforce.async.BulkConnection;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;

import io.confluent.connect.salesforce.SalesforceApiVersionUtil;
import io.confluent.connect.salesforce.SalesforceBulkApiConnectorConfig;
import io.confluent.connect.utils.validators.all.ConfigValidation;
import io.confluent.salesforce.util.SoapClientUtil;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs config, network, login and describe checks in that order. Each failed step records its
 * error against the matching config key and skips the steps after it.
 */
public abstract class SalesforceBulkApiValidation extends ConfigValidation {

  protected static final String SERVICES_ASYNC_ENDPOINT = "/services/async/";
  public static final String SF_CONNECTION_EXCEPTION = "The Salesforce instance url entered is not reachable, "
      + "check the instance url or connection.";
  public static final String SF_AUTH_EXCEPTION =
      "Could not authenticate to Salesforce, please check the provided credentials.";
  public static final String SOBJECT_EXCEPTION = "Could not find the SObject %s specified.";
  public static final String CONFIG_EXCEPTION = "Individual config validation failed. ";
  public static final String INVALID_URL_EXCEPTION = "Invalid url entered, enter a valid url.";
  private static final int CONNECT_TIMEOUT = 3000;
  private static final Logger log = LoggerFactory.getLogger(SalesforceBulkApiValidation.class);

  /**
   * The connector-specific config that holds the information needed to perform the validations.
   */
  protected SalesforceBulkApiConnectorConfig config;

  /**
   * Connections used to call Salesforce APIs during the validation.
   */
  protected PartnerConnection partnerConnection;
  protected BulkConnection bulkConnection;

  /**
   * Constructs the validation for the given connector configs.
   *
   * @param configDef         Config Definition used to specify the configs for individual property validations.
   * @param connectorConfigs  Connector configs will be the configs passed on to the connector.
   */
  public SalesforceBulkApiValidation(ConfigDef configDef, Map<String, String> connectorConfigs) {
    super(configDef, connectorConfigs);
  }

  /**
   * Builds the connector-specific config for source or sink.
   */
  protected abstract void setUpConfig();

  /**
   * Lays out the validation strategies and executes them.
   */
  @Override
  protected void performValidation() {
    // First instantiate the config. Validations are done while instantiating configs.
    try {
      // Every later step reads config, so a ConfigException here has to end validation before any
      // network call is made.
      setUpConfig();
    } catch (ConfigException e) {
      // Further validations are skipped if the individual config validations fail.
      log.error(CONFIG_EXCEPTION, e);
      return;
    }

    // Checks to see if the network connection can be made to the instance url or not.
    if (!validateConnection()) {
      return;
    }

    try {
      // Logs in to salesforce with the credentials provided in the configs and validates the credentials.
      if (!validateCredentials()) {
        return;
      }

      // Validates service describe to make sure the exposed s-object can be described with the
      // connection logged in with the provided credentials.
      if (describeSObject()) {
        return;
      }
    } finally {
      if (partnerConnection != null) {
        try {
          partnerConnection.logout();
          partnerConnection = null;
        } catch (ConnectionException e) {
          log.warn("Error occurred while logging out of partner connection", e);
        }
      }
    }
  }

  /**
   * Validates if the credentials provided in the config can be used to log in to salesforce to create a session.
   *
   * @return true if the credentials are valid else false
   */
  protected boolean validateCredentials() {
    // Builds configuration for the partner and bulk connection.
    ConnectorConfig configuration = buildConfiguration();
    // Makes a call to the salesforce servers to create a session.
    return loginToSalesforce(configuration);
  }

  /**
   * Used to build the SOAP client config for login. Subclasses can override it.
   */
  protected String defaultApiVersion() {
    return "52.0";
  }

  protected String currentApiVersion(String salesforceBaseUrl) {
    return SalesforceApiVersionUtil.currentApiVersion(config, salesforceBaseUrl);
  }

  /**
   * Helps log in to salesforce.
   *
   * @return true if the partner and bulk connection is created with the given configuration else false
   */
  protected boolean loginToSalesforce(ConnectorConfig connectorConfig) {
    try {
      log.info("Logging in to Salesforce");
      // A failed login throws here, and it is reported against the username, password and token
      // keys.
      partnerConnection = new PartnerConnection(connectorConfig);

      String serviceEndPoint = connectorConfig.getServiceEndpoint();
      // The service endpoint must contain "/services". For example, "X/services/Soap/..." gives
      // base "X", so the bulk endpoint becomes "X/services/async/<current version>".
      String baseUrl = serviceEndPoint.substring(0, serviceEndPoint.indexOf("/services"));

      connectorConfig.setRestEndpoint(baseUrl + SERVICES_ASYNC_ENDPOINT + this.currentApiVersion(baseUrl));
      bulkConnection = new BulkConnection(connectorConfig);
    } catch (AsyncApiException | ConnectionException e) {
      log.error("Unable to establish connection with salesforce", e);
      this.recordErrors(SF_AUTH_EXCEPTION,
          "salesforce.username", "salesforce.password", "salesforce.password.token");
      return false;
    } finally {
      // bulkConnection is always null once this method returns; only the partner connection is
      // kept for the describe step.
      bulkConnection = null;
    }
    return true;
  }

  /**
   * Configures the partner and bulk connections for operations.
   *
   * @return ConnectorConfig object for the connection.
   */
  protected ConnectorConfig buildConfiguration() {
    return SoapClientUtil.getSoapClientConfig(config, defaultApiVersion());
  }

  /**
   * Checks if we are able to describe the exposed SObject by logging into salesforce
   *
   * @return true if the description succeeded else false
   */
  private boolean describeSObject() {
    try {
      // Partner connection is not null at this point.
      partnerConnection.describeSObject(config.table());
      return true;
    } catch (ConnectionException e) {
      log.error(String.format(SOBJECT_EXCEPTION, config.table()), e);
      recordErrors(String.format(SOBJECT_EXCEPTION, config.table()), "salesforce.object");
      return false;
    }
  }

  /**
   * Validates if we are able to reach salesforce
   *
   * @return true if the connection is established successfully else false
   */
  private boolean validateConnection() {
    // This reachability check uses the configured proxy when one is set, so it takes the same
    // network path as the connector.
    final String url = config.instanceUrl();
    HttpURLConnection connection;
    try {
      final URL siteUrl = new URL(url);
      if (config.useHttpProxy()) {
        Proxy proxy = new Proxy(Proxy.Type.HTTP,
            new InetSocketAddress(config.httpProxyHostAndPort().getHost(), config.httpProxyHostAndPort().getPort()));
        connection = (HttpURLConnection) siteUrl.openConnection(proxy);
      } else {
        connection = (HttpURLConnection) siteUrl.openConnection();
      }
      connection.setRequestMethod("GET");
      // Only the connect phase is capped at 3000 ms.
      connection.setConnectTimeout(CONNECT_TIMEOUT);

      connection.connect();
      // Any status other than 200, including a redirect that is not followed, counts as
      // unreachable.
      if (connection.getResponseCode() == 200) {
        return true;
      }
      log.error(SF_CONNECTION_EXCEPTION);
      recordErrors(SF_CONNECTION_EXCEPTION, "salesforce.instance");
      return false;
    } catch (Exception e) {
      log.error(INVALID_URL_EXCEPTION, e);
      recordErrors(SF_CONNECTION_EXCEPTION, "salesforce.instance");
      return false;
    }
  }
}
