/*
 * Maps the shared Salesforce settings onto the SOAP client's ConnectorConfig in one call. The
 * proxy is set only when one is configured, and proxy credentials only when its auth scheme is not
 * NONE.
 */
package io.confluent.salesforce.util;

import com.sforce.ws.ConnectorConfig;

import io.confluent.salesforce.common.SalesforceCommonConnectorConfig;
import io.confluent.salesforce.common.SalesforceCommonConnectorConfig.ProxyAuthScheme;

/**
 * Builds the SOAP client settings for a login: the Partner API endpoint of the configured
 * instance for the given API version, the credentials (password followed by the security
 * token) and the proxy.
 */
public class SoapClientUtil {
  private static final String SERVICES_SOAP_ENDPOINT = "/services/Soap/u/";

  public static ConnectorConfig getSoapClientConfig(SalesforceCommonConnectorConfig config,
                                                    String apiVersion) {
    ConnectorConfig soapConfig = new ConnectorConfig();
    soapConfig.setUsername(config.username());
    // A null token counts as empty, so the password is then sent as it is.
    String token = config.passwordToken() == null ? "" : config.passwordToken().value();
    soapConfig.setPassword(config.password().value() + token);
    // Trailing slashes are dropped to avoid a double slash: an instance ending in .com/ gives
    // .com/services/Soap/u/ followed by the version.
    String instance = config.instanceUrl().replaceAll("/+$", "");
    soapConfig.setAuthEndpoint(instance + SERVICES_SOAP_ENDPOINT + apiVersion);
    if (config.useHttpProxy()) {
      soapConfig.setProxy(config.httpProxyHostAndPort().getHost(),
          config.httpProxyHostAndPort().getPort());
      if (config.httpProxyAuthScheme() != ProxyAuthScheme.NONE) {
        soapConfig.setProxyUsername(config.httpProxyUsername());
        soapConfig.setProxyPassword(config.httpProxyPassword());
      }
    }
    return soapConfig;
  }
}
