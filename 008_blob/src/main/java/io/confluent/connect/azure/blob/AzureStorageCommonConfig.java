/*
 * Builds the Kafka ConfigDef for the Azure Blob storage layer and wraps parsed connector
 * properties in a config object. newConfigDef creates a fresh definition on each call, with five
 * keys in a "Storage" group ordered by a shared counter. The constructor hands a definition and
 * raw properties to the parent class to parse. The storage class key uses a recommender that a
 * static block fills once.
 */
package io.confluent.connect.azure.blob;

import io.confluent.connect.azure.blob.storage.AzureBlobStorage;
import io.confluent.connect.storage.common.GenericRecommender;
import io.confluent.connect.storage.common.StorageCommonConfig;

import java.util.Collections;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigDef.Width;

public class AzureStorageCommonConfig extends StorageCommonConfig {

  /**
   * The storage class recommender.
   */
  private static final GenericRecommender STORAGE_CLASS_RECOMMENDER = new GenericRecommender();

  static {
    // Registers AzureBlobStorage as the only recommended storage class. This runs once at class
    // load, before any definition from newConfigDef can consult the recommender.
    STORAGE_CLASS_RECOMMENDER.addValidValues(
        Collections.singletonList(AzureBlobStorage.class)
    );
  }

  /**
   * Callers would normally pass the result of newConfigDef(); the superclass parses props against
   * configDef.
   */
  public AzureStorageCommonConfig(ConfigDef configDef, Map<String, String> props) {
    super(configDef, props);
  }

  public static ConfigDef newConfigDef() {
    ConfigDef configDef = new ConfigDef();

    {
      final String group = "Storage";
      // Pre-incremented at each define, so the five keys get display positions 1 through 5 in
      // written order.
      int orderInGroup = 0;

      // Type.CLASS takes a fully qualified class name and defaults to AzureBlobStorage.
      configDef.define(
          "storage.class",
          Type.CLASS,
          AzureBlobStorage.class,
          Importance.LOW,
          "The underlying storage layer: the default value will work with Azure Blob Storage "
              + "however this can be used to specify alternative custom storage implementation.",
          group,
          ++orderInGroup,
          Width.NONE,
          "Storage Class",
          STORAGE_CLASS_RECOMMENDER
      );
      configDef.define(
          "topics.dir",
          Type.STRING,
          "topics",
          Importance.HIGH,
          "Top level directory to store the data ingested from Kafka.",
          group,
          ++orderInGroup,
          Width.NONE,
          "Topics directory"
      );

      configDef.define(
          "store.url",
          Type.STRING,
          STORE_URL_DEFAULT,
          Importance.LOW,
          "Domain for accessing blob data in your Azure storage account. The default endpoint for"
              + " Azure Blob storage is ``storage-account-name``.blob.core.windows.net. ",
          group,
          ++orderInGroup,
          Width.NONE,
          "Store URL"
      );
      configDef.define(
          "directory.delim",
          Type.STRING,
          "/",
          Importance.MEDIUM,
          "Directory delimiter pattern",
          group,
          ++orderInGroup,
          Width.LONG,
          "Directory Delimiter"
      );
      configDef.define(
          "file.delim",
          Type.STRING,
          "+",
          Importance.MEDIUM,
          "File delimiter pattern",
          group,
          ++orderInGroup,
          Width.LONG,
          "File Delimiter"
      );
    }
    // A new instance on each call, so keys one caller adds never reach another caller's
    // definition.
    return configDef;
  }
}
