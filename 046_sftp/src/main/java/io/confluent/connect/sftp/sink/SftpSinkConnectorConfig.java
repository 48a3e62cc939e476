/*
 * Builds the SFTP sink's ConfigDef from the storage sink's base definitions, limits format.class
 * to five formats, then adds the shared SFTP login settings and three sink options. The same raw
 * props are also parsed separately into an SftpCommonConfig, which sftpCommonConfig returns. Typed
 * getters read the three sink options back.
 */
package io.confluent.connect.sftp.sink;

import io.confluent.connect.sftp.common.SftpCommonConfig;
import io.confluent.connect.sftp.sink.format.avro.AvroFormat;
import io.confluent.connect.sftp.sink.storage.CompressionType;
import io.confluent.connect.storage.StorageSinkConnectorConfig;
import io.confluent.connect.storage.common.GenericRecommender;
import io.confluent.connect.storage.common.ParentValueRecommender;

import java.util.Arrays;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigDef.Width;

/**
 * Configuration of the SFTP sink: the storage sink settings (format, flush size, Avro), the SFTP
 * login, and where and how the files are written.
 */
public class SftpSinkConnectorConfig extends StorageSinkConnectorConfig {
  public static final String SFTP_WORKING_DIR_CONFIG = "sftp.working.dir";
  private static final String SFTP_WORKING_DIR_DOC = "The absolute directory on the SFTP server "
      + "that the files of each topic are written under, as <topic>/partition=<n>/<file>.";
  public static final String COMPRESSION_TYPE_CONFIG = "sftp.compression.type";
  private static final String COMPRESSION_TYPE_DOC = "Compression of the json files: "
      + Arrays.toString(CompressionType.values()) + ".";
  public static final String CSV_EXTRACT_COLUMN_NAMES_CONFIG = "csv.extract.column.names";
  private static final String CSV_EXTRACT_COLUMN_NAMES_DOC = "Whether the csv and tsv formats "
      + "write the value's field names as the first row of each file.";

  private final SftpCommonConfig sftpCommonConfig;

  public SftpSinkConnectorConfig(Map<String, String> props) {
    // config() builds a new ConfigDef for every instance.
    super(config(), props);
    // The shared SFTP settings are parsed from the same raw props, separately from the base
    // parsing.
    this.sftpCommonConfig = new SftpCommonConfig(props);
  }

  public static ConfigDef config() {
    // These are the values recommended for format.class: Avro, JSON, CSV, TSV and Parquet.
    GenericRecommender formatRecommender = new GenericRecommender();
    formatRecommender.addValidValues(Arrays.<Object>asList(
        AvroFormat.class,
        io.confluent.connect.sftp.sink.format.json.JsonFormat.class,
        io.confluent.connect.sftp.sink.format.csv.CsvFormat.class,
        io.confluent.connect.sftp.sink.format.tsv.TsvFormat.class,
        io.confluent.connect.sftp.sink.format.parquet.ParquetFormat.class));
    // The second recommender ties the recommended AVRO_SUPPORTED_CODECS to format.class holding
    // the Avro format class.
    ConfigDef configDef = newConfigDef(formatRecommender,
        new ParentValueRecommender(FORMAT_CLASS_CONFIG, AvroFormat.class, AVRO_SUPPORTED_CODECS));
    SftpCommonConfig.addToConfigs(configDef);
    final String group = "SFTP sink";
    // Pre-incrementing gives the three options the positions 1, 2 and 3 within the group.
    int orderInGroup = 0;
    configDef.define(SFTP_WORKING_DIR_CONFIG, Type.STRING, "/", Importance.HIGH,
        SFTP_WORKING_DIR_DOC, group, ++orderInGroup, Width.LONG, "Working directory");
    // Only the exact, case-sensitive names of the CompressionType constants are accepted, with
    // NONE as the default. compressionType maps the name back with valueOf.
    configDef.define(COMPRESSION_TYPE_CONFIG, Type.STRING, CompressionType.NONE.name(),
        ConfigDef.ValidString.in(Arrays.stream(CompressionType.values()).map(Enum::name).toArray(String[]::new)),
        Importance.LOW, COMPRESSION_TYPE_DOC, group, ++orderInGroup, Width.SHORT, "Compression type");
    configDef.define(CSV_EXTRACT_COLUMN_NAMES_CONFIG, Type.BOOLEAN, true, Importance.LOW,
        CSV_EXTRACT_COLUMN_NAMES_DOC, group, ++orderInGroup, Width.SHORT, "Extract column names");
    return configDef;
  }

  public SftpCommonConfig sftpCommonConfig() {
    return sftpCommonConfig;
  }

  public CompressionType compressionType() {
    // A validated value is always the name of a constant, so valueOf finds a match.
    return CompressionType.valueOf(getString(COMPRESSION_TYPE_CONFIG));
  }

  public String sftpHomeDirConfig() {
    // Reads sftp.working.dir, whose default is "/".
    return getString(SFTP_WORKING_DIR_CONFIG);
  }

  public boolean shouldExtractColumnNamesForCsv() {
    // Defaults to true.
    return getBoolean(CSV_EXTRACT_COLUMN_NAMES_CONFIG);
  }
}
