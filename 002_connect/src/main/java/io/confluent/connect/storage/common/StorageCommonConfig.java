/*
 * Holds only the names and defaults of the store keys; parsing is done by AbstractConfig against
 * whatever ConfigDef the subclass passes in, and no accessors are added.
 */
package io.confluent.connect.storage.common;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

/**
 * Base of the storage configs: the keys of the store (storage class, store URL, topics directory,
 * directory and file delimiters) are defined by the subclass's ConfigDef.
 */
public class StorageCommonConfig extends AbstractConfig {

  public static final String STORAGE_CLASS_CONFIG = "storage.class";
  public static final String STORE_URL_CONFIG = "store.url";
  /**
   * A null default, unlike ConfigDef.NO_DEFAULT_VALUE, lets a key defined with it be left unset,
   * and it then reads back as null.
   */
  public static final String STORE_URL_DEFAULT = null;
  public static final String TOPICS_DIR_CONFIG = "topics.dir";
  public static final String TOPICS_DIR_DEFAULT = "topics";
  public static final String DIRECTORY_DELIM_CONFIG = "directory.delim";
  public static final String DIRECTORY_DELIM_DEFAULT = "/";
  public static final String FILE_DELIM_CONFIG = "file.delim";
  public static final String FILE_DELIM_DEFAULT = "+";

  public StorageCommonConfig(ConfigDef configDef, Map<String, String> props) {
    super(configDef, props);
  }
}
