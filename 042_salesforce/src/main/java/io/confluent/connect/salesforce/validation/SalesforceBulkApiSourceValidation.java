/*
 * Source-side validation that only supplies the source connector config; the connection, login and
 * SObject checks come unchanged from the base class.
 */
package io.confluent.connect.salesforce.validation;

import io.confluent.connect.salesforce.SalesforceBulkApiSourceConnectorConfig;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;

public class SalesforceBulkApiSourceValidation extends SalesforceBulkApiValidation {

  public SalesforceBulkApiSourceValidation(ConfigDef configDef, Map<String, String> connectorConfigs) {
    super(configDef, connectorConfigs);
  }

  @Override
  protected void setUpConfig() {
    config = new SalesforceBulkApiSourceConnectorConfig(originals());
  }
}
