/*
 * Extends the shared Salesforce connector config with a required Salesforce object name, proxy
 * settings and retry settings, and checks the proxy credentials during construction. A subclass
 * passes the ConfigDef built by config() back into the constructor. The constructor parses the
 * values, reads the object name, then rejects a proxy setup where only one of username and
 * password is given.
 */
package io.confluent.connect.salesforce;

import io.confluent.connect.utils.validators.Validators;
import io.confluent.salesforce.common.SalesforceCommonConnectorConfig;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;

public class SalesforceBulkApiConnectorConfig extends SalesforceCommonConnectorConfig {

  public static final String SALESFORCE_OJBECT_CONFIG = "salesforce.object";

  public static final String SALESFORCE_OJBECT_DOC = "The Salesforce object name.";

  /**
   * NO_DEFAULT_VALUE makes the setting required, so parsing fails with a ConfigException when it
   * is absent.
   */
  public static final Object SALESFORCE_OBJECT_DEFAULT = ConfigDef.NO_DEFAULT_VALUE;

  public static final String SALESFORCE_OBJECT_DISPLAY = "Salesforce Object";

  public static final String GROUP_SALESFORCE_OBJECT = "Salesforce SObject";

  /**
   * Holds the same value that table() reads again on each call. It is captured once, after the
   * parent constructor has parsed the values.
   */
  public final String salesforceSObject;

  public SalesforceBulkApiConnectorConfig(ConfigDef config, Map<?, ?> originals) {
    super(config, originals);

    salesforceSObject = getString(SALESFORCE_OJBECT_CONFIG);
    validateProxy();
  }

  public static ConfigDef config() {
    final String groupSalesforceObject = GROUP_SALESFORCE_OBJECT;
    int orderInGroup = 0;

    ConfigDef result = SalesforceCommonConnectorConfig.config();
    result
        .define(
            SALESFORCE_OJBECT_CONFIG,
            ConfigDef.Type.STRING,
            SALESFORCE_OBJECT_DEFAULT,
            Validators.nonEmptyString(),
            ConfigDef.Importance.HIGH,
            SALESFORCE_OJBECT_DOC,
            groupSalesforceObject,
            ++orderInGroup,
            ConfigDef.Width.LONG,
            SALESFORCE_OBJECT_DISPLAY
        );
    // These three proxy authentication schemes are the only ones accepted by this config.
    defineCommonProxyConfigs(result, new ProxyAuthScheme[] {ProxyAuthScheme.NONE, ProxyAuthScheme.BASIC, ProxyAuthScheme.NTLM});
    defineRetryConfigs(result);

    return result;
  }

  private void validateProxy() {
    // XOR of two "missing" tests, where null and empty both count as missing: it throws only when
    // exactly one credential is missing. Example: a username is set and the password is empty, so
    // false ^ true is true and construction fails. Both missing or both set passes.
    if (useHttpProxy() && ((httpProxyUsername() == null || httpProxyUsername().isEmpty()) ^ (httpProxyPassword() == null || httpProxyPassword().isEmpty()))) {
      throw new ConfigException("Both proxy username and password should be set");
    }
  }

  public String table() {
      return getString(SALESFORCE_OJBECT_CONFIG);
  }

  /**
   * True only when the proxy is enabled and both credentials are non-empty. validateProxy has
   * already rejected the case where only one of them is set.
   */
  public boolean isProxyWithAuthenticationConfigured() {
    return useHttpProxy() && httpProxyUsername() != null && !httpProxyUsername().isEmpty()
        && httpProxyPassword() != null && !httpProxyPassword().isEmpty();
  }
}
