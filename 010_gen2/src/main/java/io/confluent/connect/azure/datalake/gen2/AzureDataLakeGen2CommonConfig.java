/*
 * Defines the Kafka configuration keys for the storage layer of an Azure Data Lake Gen2 connector
 * and parses properties against them. newConfigDef registers five settings (storage class, topics
 * directory, store URL, directory delimiter and file delimiter) in one "Storage" group, each with
 * a default, importance, description and display name. The constructor hands a definition and raw
 * properties to StorageCommonConfig for parsing.
 */
package io.confluent.connect.azure.datalake.gen2;

import io.confluent.connect.azure.datalake.gen2.storage.AzureDataLakeGen2Storage;
import io.confluent.connect.storage.common.GenericRecommender;
import io.confluent.connect.storage.common.StorageCommonConfig;

import java.util.Collections;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;

public class AzureDataLakeGen2CommonConfig extends StorageCommonConfig {

  /**
   * Each key string below is the property name users set; its display name, description and
   * default feed the matching define call.
   */
  private static final String FILE_DELIM = "file.delim";
  private static final String FILE_DELIM_DISPLAY_NAME = "File Delimiter";
  private static final String FILE_DELIM_DESCRIPTION = "File delimiter pattern";
  private static final String FILE_DELIM_DEFAULT = "+";

  private static final String DIRECTORY_DELIM = "directory.delim";
  private static final String DIRECTORY_DELIM_DISPLAY_NAME = "Directory Delimiter";
  private static final String DIRECTORY_DELIM_DESCRIPTION = "Directory delimiter pattern";
  private static final String DIRECTORY_DELIM_DEFAULT = "/";

  private static final String STORE_URL = "store.url";
  private static final String STORE_URL_DISPLAY_NAME = "Store URL";
  private static final String STORE_URL_DESCRIPTION = "Domain for accessing blob data in your "
      + "Azure Data Lake Storage account. The default endpoint for Azure Data Lake Storage is "
      + "``storage-account-name``.dfs.core.windows.net. ";

  private static final String TOPICS_DIR = "topics.dir";
  private static final String TOPICS_DIRECTORY_DISPLAY_NAME = "Topics directory";
  private static final String TOPICS_DIR_DESCRIPTION = "Top level directory to store the data "
      + "ingested from Kafka.";
  private static final String TOPICS_DIR_DEFAULT = "topics";
  
  private static final String STORAGE_CLASS = "storage.class";
  private static final String STORAGE_CLASS_DISPLAY_NAME = "Storage Class";
  private static final String STORAGE_CLASS_DOCUMENTATION = "The underlying storage layer:the dafault value will work with Azure Data Lake Storage"
      + " however this can be used to specify alternative custom storage implementation.";
  /**
   * Suggests AzureDataLakeGen2Storage as the storage class value; a custom implementation class
   * can still be given, as the documentation string says.
   */
  private static final GenericRecommender STORAGE_CLASS_RECOMMENDER = new GenericRecommender();

  static {
    // The static block runs when the class loads, so the recommender already holds its value
    // before newConfigDef can use it.
    STORAGE_CLASS_RECOMMENDER.addValidValues(Collections
        .singletonList(AzureDataLakeGen2Storage.class));

  }

  /**
   * The parent parses props against configDef, so keys absent from props take the defaults
   * registered there.
   */
  public AzureDataLakeGen2CommonConfig(ConfigDef configDef, Map<String, String> props) {
    super(configDef, props);
  }

  /**
   * Each call builds a new ConfigDef, so a caller that adds keys to its copy leaves other callers'
   * definitions unchanged.
   */
  public static ConfigDef newConfigDef() {
    ConfigDef configDef = new ConfigDef();
    {
      final String group = "Storage";
      // Pre-increment numbers the settings 1 to 5 in call order: storage class 1, topics directory
      // 2, store URL 3, directory delimiter 4, file delimiter 5.
      int orderInGroup = 0;

      // define returns the same ConfigDef, which lets the calls chain, and it throws if a key name
      // is defined twice.
      configDef.define(
          STORAGE_CLASS,
          ConfigDef.Type.CLASS,
          AzureDataLakeGen2Storage.class,
          ConfigDef.Importance.LOW,
          STORAGE_CLASS_DOCUMENTATION,
          group,
          ++orderInGroup,
          ConfigDef.Width.NONE,
          STORAGE_CLASS_DISPLAY_NAME,
          STORAGE_CLASS_RECOMMENDER
      ).define(
          TOPICS_DIR,
          ConfigDef.Type.STRING,
          TOPICS_DIR_DEFAULT,
          ConfigDef.Importance.HIGH,
          TOPICS_DIR_DESCRIPTION,
          group,
          ++orderInGroup,
          ConfigDef.Width.NONE,
          TOPICS_DIRECTORY_DISPLAY_NAME
      ).define(
          STORE_URL,
          ConfigDef.Type.STRING,
          STORE_URL_DEFAULT,
          ConfigDef.Importance.LOW,
          STORE_URL_DESCRIPTION,
          group,
          ++orderInGroup,
          ConfigDef.Width.NONE,
          STORE_URL_DISPLAY_NAME
      ).define(
          DIRECTORY_DELIM,
          ConfigDef.Type.STRING,
          DIRECTORY_DELIM_DEFAULT,
          ConfigDef.Importance.MEDIUM,
          DIRECTORY_DELIM_DESCRIPTION,
          group,
          ++orderInGroup,
          ConfigDef.Width.LONG,
          DIRECTORY_DELIM_DISPLAY_NAME
      ).define(
          FILE_DELIM,
          ConfigDef.Type.STRING,
          FILE_DELIM_DEFAULT,
          ConfigDef.Importance.MEDIUM,
          FILE_DELIM_DESCRIPTION,
          group,
          ++orderInGroup,
          ConfigDef.Width.LONG,
          FILE_DELIM_DISPLAY_NAME
      );
    }
    return configDef;
  }
}
