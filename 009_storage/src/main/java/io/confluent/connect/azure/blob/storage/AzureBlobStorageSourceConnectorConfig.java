/*
 * Adds three required Azure settings, account name, key and container, to the storage source
 * definition and exposes typed getters. getEndpoint picks the URL the storage client connects to.
 */
package io.confluent.connect.azure.blob.storage;

import io.confluent.connect.cloud.storage.source.StorageSourceConnectorConfig;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigDef.Width;
import org.apache.kafka.common.config.types.Password;

/**
 * Settings of the Azure Blob Storage source: the storage source settings plus the account and
 * the container. {@code store.url} is the Blob service endpoint; unset, it is the account's
 * public endpoint.
 */
public class AzureBlobStorageSourceConnectorConfig extends StorageSourceConnectorConfig {

  public static final String ACCOUNT_NAME_CONFIG = "azblob.account.name";
  public static final String ACCOUNT_KEY_CONFIG = "azblob.account.key";
  public static final String CONTAINER_NAME_CONFIG = "azblob.container.name";
  private static final String AZURE_GROUP = "Azure";

  /**
   * Parses props against the combined definition. The Azure settings have no default, so leaving
   * any of them out fails here with a ConfigException.
   */
  public AzureBlobStorageSourceConnectorConfig(Map<String, String> props) {
    super(config(), props);
  }

  public static ConfigDef config() {
    ConfigDef configDef = StorageSourceConnectorConfig.config();
    // Counts up from 0, so the three Azure settings take display order 1 to 3 within their group.
    int order = 0;
    configDef.define(ACCOUNT_NAME_CONFIG, Type.STRING, ConfigDef.NO_DEFAULT_VALUE,
        Importance.HIGH, "The Azure storage account name.", AZURE_GROUP, ++order, Width.MEDIUM,
        "Account Name");
    // The PASSWORD type keeps the key masked when the config is printed or logged.
    configDef.define(ACCOUNT_KEY_CONFIG, Type.PASSWORD, ConfigDef.NO_DEFAULT_VALUE,
        Importance.HIGH, "The Azure storage account key.", AZURE_GROUP, ++order, Width.MEDIUM,
        "Account Key");
    configDef.define(CONTAINER_NAME_CONFIG, Type.STRING, ConfigDef.NO_DEFAULT_VALUE,
        Importance.HIGH, "The container the sink wrote to.", AZURE_GROUP, ++order, Width.MEDIUM,
        "Container Name");
    return configDef;
  }

  public String getAccountName() {
    return getString(ACCOUNT_NAME_CONFIG);
  }

  public Password getAccountKey() {
    return getPassword(ACCOUNT_KEY_CONFIG);
  }

  public String getContainerName() {
    return getString(CONTAINER_NAME_CONFIG);
  }

  /**
   * The Blob service endpoint: {@code store.url}, else the account's public endpoint.
   */
  public String getEndpoint() {
    String storeUrl = getStoreUrl();
    return storeUrl != null && !storeUrl.isEmpty()
        ? storeUrl : "https://" + getAccountName() + ".blob.core.windows.net";
  }
}
