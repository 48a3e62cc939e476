/*
 * Defines and parses the settings that every storage sink shares. A sink builds the ConfigDef with
 * newConfigDef, passing recommenders for the format class and the Avro codec, then constructs this
 * config with its properties. The accessors read the parsed values, and avroDataConfig passes them
 * on to Avro conversion.
 */
package io.confluent.connect.storage;

import io.confluent.connect.avro.AvroDataConfig;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Range;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigDef.ValidString;
import org.apache.kafka.common.config.ConfigDef.Width;

/**
 * Settings shared by the storage sinks: the file format, when a file is rolled, and the Avro
 * options of the Avro and Parquet formats. A sink's own config adds its store's keys.
 */
public class StorageSinkConnectorConfig extends AbstractConfig {

  public static final String FORMAT_CLASS_CONFIG = "format.class";
  public static final String FORMAT_CLASS_DOC =
      "The format class to use when writing data to the store.";

  public static final String FLUSH_SIZE_CONFIG = "flush.size";
  public static final String FLUSH_SIZE_DOC =
      "Number of records written to a file before it is committed.";

  public static final String ROTATE_INTERVAL_MS_CONFIG = "rotate.interval.ms";
  public static final long ROTATE_INTERVAL_MS_DEFAULT = -1L;
  public static final String ROTATE_INTERVAL_MS_DOC =
      "The time interval in milliseconds after which an open file is committed, measured from the "
      + "timestamp of its first record; -1 turns it off.";

  public static final String SCHEMA_CACHE_SIZE_CONFIG = "schemas.cache.config";
  public static final int SCHEMA_CACHE_SIZE_DEFAULT = 1000;
  public static final String SCHEMA_CACHE_SIZE_DOC =
      "The size of the schema cache used in the Avro converter.";

  public static final String AVRO_CODEC_CONFIG = "avro.codec";
  public static final String AVRO_CODEC_DEFAULT = "null";
  /**
   * These are also the only values the codec key accepts, through ValidString below; the doc
   * string is built from the same array, so it lists exactly them.
   */
  public static final String[] AVRO_SUPPORTED_CODECS =
      new String[]{"null", "deflate", "snappy", "bzip2", "xz", "zstandard"};
  public static final String AVRO_CODEC_DOC =
      "The Avro compression codec to be used for output files. Available values: "
      + String.join(", ", AVRO_SUPPORTED_CODECS);

  public StorageSinkConnectorConfig(ConfigDef configDef, Map<String, String> props) {
    super(configDef, props);
  }

  public static ConfigDef newConfigDef(
      ConfigDef.Recommender formatClassRecommender,
      ConfigDef.Recommender avroCodecRecommender
  ) {
    ConfigDef configDef = new ConfigDef();
    final String group = "Connector";
    // The pre-increments below number the keys 1 to 5, which is their display position in the
    // Connector group.
    int orderInGroup = 0;
    // With no default, format.class is required: parsing fails when it is missing, as it also does
    // for flush.size.
    configDef.define(FORMAT_CLASS_CONFIG, Type.CLASS, ConfigDef.NO_DEFAULT_VALUE, Importance.HIGH,
        FORMAT_CLASS_DOC, group, ++orderInGroup, Width.NONE, "Format class",
        formatClassRecommender);
    // atLeast(1) rejects a zero or negative size at parse time.
    configDef.define(FLUSH_SIZE_CONFIG, Type.INT, ConfigDef.NO_DEFAULT_VALUE, Range.atLeast(1),
        Importance.HIGH, FLUSH_SIZE_DOC, group, ++orderInGroup, Width.LONG, "Flush Size");
    configDef.define(ROTATE_INTERVAL_MS_CONFIG, Type.LONG, ROTATE_INTERVAL_MS_DEFAULT,
        Importance.HIGH, ROTATE_INTERVAL_MS_DOC, group, ++orderInGroup, Width.MEDIUM,
        "Rotation interval (ms)");
    configDef.define(SCHEMA_CACHE_SIZE_CONFIG, Type.INT, SCHEMA_CACHE_SIZE_DEFAULT,
        Range.atLeast(1), Importance.LOW, SCHEMA_CACHE_SIZE_DOC, group, ++orderInGroup,
        Width.LONG, "Schema Cache Size");
    // The default is the string "null", not a Java null, so it passes the ValidString check.
    configDef.define(AVRO_CODEC_CONFIG, Type.STRING, AVRO_CODEC_DEFAULT,
        ValidString.in(AVRO_SUPPORTED_CODECS), Importance.LOW, AVRO_CODEC_DOC, group,
        ++orderInGroup, Width.LONG, "Avro Compression Codec", avroCodecRecommender);
    return configDef;
  }

  /**
   * Public, as the formats read keys by name from other packages.
   */
  @Override
  public Object get(String key) {
    return super.get(key);
  }

  public String getAvroCodec() {
    return getString(AVRO_CODEC_CONFIG);
  }

  /**
   * The Avro conversion settings: the schema cache size and any Avro data key that was set.
   */
  public AvroDataConfig avroDataConfig() {
    // Copies every original property so that other Avro data keys reach AvroDataConfig unchanged.
    // It then puts the parsed cache size, which is the Integer 1000 when the key was not set, and
    // an Integer in place of the original string when it was.
    Map<String, Object> props = new HashMap<>(originals());
    props.put(SCHEMA_CACHE_SIZE_CONFIG, get(SCHEMA_CACHE_SIZE_CONFIG));
    return new AvroDataConfig(props);
  }
}
