/*
 * Sink-side validation that builds the sink connector config and returns its configured API
 * version for both the default and current version, replacing the base class's fixed 52.0 and its
 * SalesforceApiVersionUtil call.
 */
package io.confluent.connect.salesforce.validation;

import io.confluent.connect.salesforce.SalesforceBulkApiSinkConnectorConfig;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SalesforceBulkApiSinkValidation extends SalesforceBulkApiValidation {

  private static final Logger log = LoggerFactory.getLogger(SalesforceBulkApiSinkValidation.class);

  private String apiVersion;

  public SalesforceBulkApiSinkValidation(ConfigDef configDef, Map<String, String> connectorConfigs) {
    super(configDef, connectorConfigs);
  }

  @Override
  protected void setUpConfig() {
    SalesforceBulkApiSinkConnectorConfig sinkConfig = new SalesforceBulkApiSinkConnectorConfig(originals());
    // Must be set here, since performValidation runs setUpConfig before login reads either
    // version.
    apiVersion = sinkConfig.apiVersion();
    config = sinkConfig;
  }

  @Override
  protected String defaultApiVersion() {
    return apiVersion;
  }

  @Override
  protected String currentApiVersion(String salesforceBaseUrl) {
    // The base URL is ignored.
    return apiVersion;
  }
}
