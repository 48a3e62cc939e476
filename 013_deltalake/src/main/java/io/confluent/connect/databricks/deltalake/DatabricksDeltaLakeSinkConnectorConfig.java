/*
 * Defines, validates and exposes the settings of a sink that stages Kafka records as files in an
 * S3 bucket on their way to Databricks Delta Lake, and builds an S3 sink configuration from them.
 * Construction first lets AbstractConfig parse the user map against config(), which runs the
 * nested validators. Field initializers then read the typed values and parse the two optional
 * mapping strings into maps. Finally the constructor overwrites a fixed set of S3 sink keys in
 * that same map and wraps it in an S3SinkConnectorConfig. Callers read the results through
 * accessor methods.
 */
package io.confluent.connect.databricks.deltalake;

import io.confluent.connect.s3.S3SinkConnectorConfig;
import io.confluent.connect.s3.format.parquet.ParquetFormat;
import io.confluent.connect.s3.storage.S3Storage;
import io.confluent.connect.storage.partitioner.DefaultPartitioner;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.types.Password;

/**
 * Holds one parsed view of the connector properties; every field is set once during construction,
 * so a changed property map needs a new instance.
 */
public class DatabricksDeltaLakeSinkConnectorConfig extends AbstractConfig {
  /**
   * Required ending of the host name, compared with a case-sensitive endsWith, so
   * 'x.cloud.databricks.com' passes while 'x.cloud.databricks.com:443' fails.
   */
  private static final String VALID_HOST_NAME_SUFFIX = ".cloud.databricks.com";
  /**
   * Required start of the HTTP path, compared with startsWith and without a leading slash, so
   * 'sql/protocolv1/o/123/abc' passes while '/sql/protocolv1/o/123/abc' fails.
   */
  private static final String VALID_HTTP_PATH_PREFIX = "sql/protocolv1/o/";

  // Databricks Delta Lake

  public static final String DELTA_LAKE_HOST_NAME_CONFIG = "delta.lake.host.name";
  /**
   * NO_DEFAULT_VALUE makes the key required: ConfigDef rejects a map without it with a
   * ConfigException inside super(...), before any field initializer here runs.
   */
  public static final Object DELTA_LAKE_HOST_NAME_DEFAULT = ConfigDef.NO_DEFAULT_VALUE;
  public static final String DELTA_LAKE_HOST_NAME_DOC =
      "The host name used to connect to Delta Lake.";
  public static final String DELTA_LAKE_HOST_NAME_DISPLAY = "Delta Lake Host Name";

  public static final String DELTA_LAKE_HTTP_PATH_CONFIG = "delta.lake.http.path";
  public static final Object DELTA_LAKE_HTTP_PATH_DEFAULT = ConfigDef.NO_DEFAULT_VALUE;
  public static final String DELTA_LAKE_HTTP_PATH_DOC =
      "The HTTP path used to connect to Delta Lake.";
  public static final String DELTA_LAKE_HTTP_PATH_DISPLAY = "Delta Lake HTTP Path";

  public static final String DELTA_LAKE_TOKEN_CONFIG = "delta.lake.token";
  public static final Object DELTA_LAKE_TOKEN_DEFAULT = ConfigDef.NO_DEFAULT_VALUE;
  public static final String DELTA_LAKE_TOKEN_DOC =
      "The personal access token used to authenticate the user when connecting to Delta Lake "
      + "via JDBC.";
  public static final String DELTA_LAKE_TOKEN_DISPLAY = "Delta Lake Token";

  public static final String DELTA_LAKE_CATALOG_CONFIG = "delta.lake.catalog";
  public static final String DELTA_LAKE_CATALOG_DEFAULT = "";
  public static final String DELTA_LAKE_CATALOG_DOC =
      "The destination catalog under which the "
      + "destination database and tables are located.";
  public static final String DELTA_LAKE_CATALOG_DISPLAY = "Delta Lake Catalog";

  public static final String DELTA_LAKE_DATABASE_CONFIG = "delta.lake.database";
  public static final String DELTA_LAKE_DATABASE_DEFAULT = "default";
  public static final String DELTA_LAKE_DATABASE_DOC =
      "The destination database under which the destination tables are located.";
  public static final String DELTA_LAKE_DATABASE_DISPLAY = "Delta Lake Database";

  public static final String DELTA_LAKE_TABLE_FORMAT_CONFIG = "delta.lake.table.format";
  /**
   * The placeholder is stored literally; ConfigDef parses this default as a STRING like any user
   * value.
   */
  public static final Object DELTA_LAKE_TABLE_FORMAT_DEFAULT = "${topic}";
  public static final String DELTA_LAKE_TABLE_FORMAT_DOC =
      "A format string for the destination table name, "
      + "which may contain '${topic}' as a placeholder for the originating topic name."
      + "For example, "
      + "``kafka_${topic}`` for the topic 'orders' will map to the table name 'kafka_orders'.";
  public static final String DELTA_LAKE_TABLE_FORMAT_DISPLAY = "Delta Lake Table Format";

  public static final String DELTA_LAKE_TOPIC2TABLE_MAP_CONFIG = "delta.lake.topic2table.map";
  /**
   * The empty default makes parseTopic2TableMap return null, so topic2TableMap() yields null
   * unless mappings are configured.
   */
  public static final String DELTA_LAKE_TOPIC2TABLE_MAP_DEFAULT = "";
  public static final String DELTA_LAKE_TOPIC2TABLE_MAP_DOC =
      "Map of topics to tables (optional). Format: comma-separated tuples, "
        + "e.g. <topic-1>:<table-1>,<topic-2>:<table-2>,... ";
  public static final String DELTA_LAKE_TOPIC2TABLE_MAP_DISPLAY = "Delta Lake Topic2Table Map";

  public static final String DELTA_LAKE_TABLE_AUTO_CREATE_CONFIG = "delta.lake.table.auto.create";
  public static final boolean DELTA_LAKE_TABLE_AUTO_CREATE_DEFAULT = false;
  public static final String DELTA_LAKE_TABLE_AUTO_CREATE_DOC =
      "Whether to automatically create the destination table based on "
      + "record schema if it does not exist.";
  public static final String DELTA_LAKE_TABLE_AUTO_CREATE_DISPLAY = "Delta Lake Table Auto Create";

  public static final String DELTA_LAKE_TABLES_LOCATION_CONFIG = "delta.lake.tables.location";
  public static final String DELTA_LAKE_TABLES_LOCATION_DEFAULT = "";
  public static final String DELTA_LAKE_TABLES_LOCATION_DOC =
      "The underlying location where the data in the Delta Lake table(s) is stored.";
  public static final String DELTA_LAKE_TABLES_LOCATION_DISPLAY = "Delta Lake Table Location";

  public static final String DELTA_LAKE_TABLE2PARTITION_MAP_CONFIG =
      "delta.lake.table2partition.map";
  /**
   * As with the topic map, this empty default leaves table2PartitionMap() returning null.
   */
  public static final String DELTA_LAKE_TABLE2PARTITION_MAP_DEFAULT = "";
  public static final String DELTA_LAKE_TABLE2PARTITION_MAP_DOC =
      "Map of tables to partition fields (optional). Format: comma-separated tuples, "
          + "e.g. <table-1>:<partition-1>,<table-2>:<partition-2>,... ";
  public static final String DELTA_LAKE_TABLE2PARTITION_MAP_DISPLAY = "Delta Lake Table2Partition "
      + "Map";

  // S3

  public static final String STAGING_S3_ACCESS_KEY_ID_CONFIG = "staging.s3.access.key.id";
  public static final Object STAGING_S3_ACCESS_KEY_ID_DEFAULT = ConfigDef.NO_DEFAULT_VALUE;
  public static final String STAGING_S3_ACCESS_KEY_ID_DOC =
      "The AWS access key ID used to authenticate personal "
      + "AWS credentials such as IAM credentials. "
      + "These credentials are used to access the S3 staging bucket.";
  public static final String STAGING_S3_ACCESS_KEY_ID_DISPLAY = "Staging S3 Access Key ID";

  public static final String STAGING_S3_SECRET_ACCESS_KEY_CONFIG = "staging.s3.secret.access.key";
  /**
   * Declared as PASSWORD in defineS3Configs, so it is held as a Password whose toString masks the
   * text; hardCodeS3Properties unwraps it with value().
   */
  public static final Object STAGING_S3_SECRET_ACCESS_KEY_DEFAULT = ConfigDef.NO_DEFAULT_VALUE;
  public static final String STAGING_S3_SECRET_ACCESS_KEY_DOC =
      "The secret access key ID used to authenticate personal "
      + "AWS credentials such as IAM credentials. "
      + "These credentials are used to access the S3 staging bucket.";
  public static final String STAGING_S3_SECRET_ACCESS_KEY_DISPLAY = "Staging S3 Secret Access Key";

  public static final String STAGING_BUCKET_NAME_CONFIG = "staging.bucket.name";
  public static final Object STAGING_BUCKET_NAME_DEFAULT = ConfigDef.NO_DEFAULT_VALUE;
  public static final String STAGING_BUCKET_NAME_DOC =
      "The S3 staging bucket where files get written to from Kafka "
      + "and subsequently copied from into the Databricks Delta Lake table";
  public static final String STAGING_BUCKET_NAME_DISPLAY = "Staging Bucket Name";

  public static final String FLUSH_INTERVAL_MS_CONFIG = "flush.interval.ms";
  /**
   * Required like the other staging keys; the parsed long is copied into the S3 sink's
   * rotate.schedule.interval.ms by hardCodeS3Properties.
   */
  public static final Object FLUSH_INTERVAL_MS_DEFAULT = ConfigDef.NO_DEFAULT_VALUE;
  public static final String FLUSH_INTERVAL_MS_DOC =
      "The time interval in milliseconds to periodically invoke file commits. This configuration "
      + "ensures that file commits are invoked at every configured interval. "
      + "Time of commit will be adjusted to 00:00 of selected timezone. "
      + "The commit will be performed at the scheduled time, "
      + "regardless of the previous commit time or number of messages. "
      + "This configuration is useful when you have to commit your data based on current "
      + "server time, for example at the beginning of every hour. "
      + "The default value ``-1`` means that this feature is disabled.";
  public static final String FLUSH_INTERVAL_MS_DISPLAY = "Flush Interval (ms)";

  // Databricks Delta Lake
  private final String deltaLakeHostName = this.getString(DELTA_LAKE_HOST_NAME_CONFIG);
  /**
   * These initializers run after super(...) returns and before the constructor body, so the typed
   * getters already see parsed, validated values here.
   */
  private final String deltaLakeHttpPath = this.getString(DELTA_LAKE_HTTP_PATH_CONFIG);
  private final Password token = this.getPassword(DELTA_LAKE_TOKEN_CONFIG);
  private final String deltaLakeCatalog = this.getString(DELTA_LAKE_CATALOG_CONFIG);
  private final String deltaLakeDatabase = this.getString(DELTA_LAKE_DATABASE_CONFIG);
  private final String tableFormat = this.getString(DELTA_LAKE_TABLE_FORMAT_CONFIG);
  /**
   * Parsed again after Topic2TableValidator has already parsed the same string during validation;
   * holds null for an empty string or one that yields no mappings.
   */
  private final Map<String, String> topic2TableMap =
      parseTopic2TableMap(this.getString(DELTA_LAKE_TOPIC2TABLE_MAP_CONFIG));
  private final boolean deltaLakeTableAutoCreate =
      this.getBoolean(DELTA_LAKE_TABLE_AUTO_CREATE_CONFIG);
  private final String deltaLakeTablesLocation =
      this.getString(DELTA_LAKE_TABLES_LOCATION_CONFIG);
  /**
   * This parse is where a malformed table-to-partition string raises ConfigException, thrown out
   * of the constructor.
   */
  private final Map<String, String> table2PartitionMap =
      parseTable2PartitionMap(this.getString(DELTA_LAKE_TABLE2PARTITION_MAP_CONFIG));

  // S3
  private final String stagingS3AccessKeyId = this.getString(STAGING_S3_ACCESS_KEY_ID_CONFIG);
  /**
   * The staging key pair, bucket name and flushIntervalMs reach the S3 side by being written into
   * the property map in hardCodeS3Properties; the key pair and interval have no accessors of their
   * own.
   */
  private final Password stagingS3SecretAccessKey =
      this.getPassword(STAGING_S3_SECRET_ACCESS_KEY_CONFIG);
  private final String stagingBucketName = this.getString(STAGING_BUCKET_NAME_CONFIG);
  private final long flushIntervalMs = this.getLong(FLUSH_INTERVAL_MS_CONFIG);

  /**
   * Built once in the constructor from the caller's map after the S3 keys are overwritten;
   * s3SinkConnectorConfig() returns this same instance.
   */
  private S3SinkConnectorConfig s3SinkConnectorConfig;

  /**
   * The originals map is changed in place, so the caller sees the added S3 keys afterwards and
   * must pass a map that accepts put; a missing or invalid value throws ConfigException from super
   * before any S3 work starts.
   */
  public DatabricksDeltaLakeSinkConnectorConfig(Map<String, String> originals) {
    super(config(), originals);

    // Must stay after super: hardCodeS3Properties reads stagingS3AccessKeyId,
    // stagingS3SecretAccessKey, stagingBucketName and flushIntervalMs, which are filled only once
    // super has returned.
    this.s3SinkConnectorConfig = new S3SinkConnectorConfig(hardCodeS3Properties(originals));
  }

  /**
   * Builds a fresh ConfigDef on every call: the Delta Lake group, then the S3 group, then whatever
   * LicenseConfigUtil.addToConfigDef contributes; its return value, not the local definition, is
   * what the constructor and main use.
   */
  public static ConfigDef config() {
    ConfigDef result = new ConfigDef();

    defineDatabricksDeltaLakeConfigs(result);

    defineS3Configs(result);

    return LicenseConfigUtil.addToConfigDef(result);
  }

  private static void defineDatabricksDeltaLakeConfigs(ConfigDef configDef) {
    // Pre-incremented on each define, numbering the ten keys of this group 1 through 10 in the
    // order they are defined.
    int orderInGroup = 0;
    final String databricksDeltaLakeGroup = "Databricks Delta Lake";

    // Only host name, HTTP path and the topic-to-table map pass a validator; the other entries use
    // the define overload without one and get only type parsing.
    configDef
        .define(
            DELTA_LAKE_HOST_NAME_CONFIG,
            ConfigDef.Type.STRING,
            DELTA_LAKE_HOST_NAME_DEFAULT,
            new HostNameValidator(),
            ConfigDef.Importance.HIGH,
            DELTA_LAKE_HOST_NAME_DOC,
            databricksDeltaLakeGroup,
            ++orderInGroup,
            ConfigDef.Width.LONG,
            DELTA_LAKE_HOST_NAME_DISPLAY)
        .define(
            DELTA_LAKE_HTTP_PATH_CONFIG,
            ConfigDef.Type.STRING,
            DELTA_LAKE_HTTP_PATH_DEFAULT,
            new HttpPathValidator(),
            ConfigDef.Importance.HIGH,
            DELTA_LAKE_HTTP_PATH_DOC,
            databricksDeltaLakeGroup,
            ++orderInGroup,
            ConfigDef.Width.LONG,
            DELTA_LAKE_HTTP_PATH_DISPLAY)
        .define(
            DELTA_LAKE_TOKEN_CONFIG,
            ConfigDef.Type.PASSWORD,
            DELTA_LAKE_TOKEN_DEFAULT,
            ConfigDef.Importance.HIGH,
            DELTA_LAKE_TOKEN_DOC,
            databricksDeltaLakeGroup,
            ++orderInGroup,
            ConfigDef.Width.MEDIUM,
            DELTA_LAKE_TOKEN_DISPLAY)
        .define(
            DELTA_LAKE_CATALOG_CONFIG,
            ConfigDef.Type.STRING,
            DELTA_LAKE_CATALOG_DEFAULT,
            ConfigDef.Importance.LOW,
            DELTA_LAKE_CATALOG_DOC,
            databricksDeltaLakeGroup,
            ++orderInGroup,
            ConfigDef.Width.MEDIUM,
            DELTA_LAKE_CATALOG_DISPLAY)
        .define(
            DELTA_LAKE_DATABASE_CONFIG,
            ConfigDef.Type.STRING,
            DELTA_LAKE_DATABASE_DEFAULT,
            ConfigDef.Importance.LOW,
            DELTA_LAKE_DATABASE_DOC,
            databricksDeltaLakeGroup,
            ++orderInGroup,
            ConfigDef.Width.MEDIUM,
            DELTA_LAKE_DATABASE_DISPLAY)
        .define(
            DELTA_LAKE_TABLE_FORMAT_CONFIG,
            ConfigDef.Type.STRING,
            DELTA_LAKE_TABLE_FORMAT_DEFAULT,
            ConfigDef.Importance.MEDIUM,
            DELTA_LAKE_TABLE_FORMAT_DOC,
            databricksDeltaLakeGroup,
            ++orderInGroup,
            ConfigDef.Width.MEDIUM,
            DELTA_LAKE_TABLE_FORMAT_DISPLAY)
        .define(
            DELTA_LAKE_TOPIC2TABLE_MAP_CONFIG,
            ConfigDef.Type.STRING,
            DELTA_LAKE_TOPIC2TABLE_MAP_DEFAULT,
            new Topic2TableValidator(),
            ConfigDef.Importance.LOW,
            DELTA_LAKE_TOPIC2TABLE_MAP_DOC,
            databricksDeltaLakeGroup,
            ++orderInGroup,
            ConfigDef.Width.LONG,
            DELTA_LAKE_TOPIC2TABLE_MAP_DISPLAY)
        .define(
            DELTA_LAKE_TABLE_AUTO_CREATE_CONFIG,
            ConfigDef.Type.BOOLEAN,
            DELTA_LAKE_TABLE_AUTO_CREATE_DEFAULT,
            ConfigDef.Importance.MEDIUM,
            DELTA_LAKE_TABLE_AUTO_CREATE_DOC,
            databricksDeltaLakeGroup,
            ++orderInGroup,
            ConfigDef.Width.MEDIUM,
            DELTA_LAKE_TABLE_AUTO_CREATE_DISPLAY)
        .define(
            DELTA_LAKE_TABLES_LOCATION_CONFIG,
            ConfigDef.Type.STRING,
            DELTA_LAKE_TABLES_LOCATION_DEFAULT,
            ConfigDef.Importance.HIGH,
            DELTA_LAKE_TABLES_LOCATION_DOC,
            databricksDeltaLakeGroup,
            ++orderInGroup,
            ConfigDef.Width.LONG,
            DELTA_LAKE_TABLES_LOCATION_DISPLAY)
        .define(
            DELTA_LAKE_TABLE2PARTITION_MAP_CONFIG,
            ConfigDef.Type.STRING,
            DELTA_LAKE_TABLE2PARTITION_MAP_DEFAULT,
            ConfigDef.Importance.LOW,
            DELTA_LAKE_TABLE2PARTITION_MAP_DOC,
            databricksDeltaLakeGroup,
            ++orderInGroup,
            ConfigDef.Width.LONG,
            DELTA_LAKE_TABLE2PARTITION_MAP_DISPLAY);
  }

  private static void defineS3Configs(ConfigDef configDef) {
    // Same numbering scheme as the Delta Lake group, giving the four S3 keys orders 1 through 4.
    int orderInGroup = 0;
    final String s3Group = "S3";

    // The secret key is typed PASSWORD so ConfigDef yields a Password object, while the access key
    // ID stays a plain STRING.
    configDef
        .define(
            STAGING_S3_ACCESS_KEY_ID_CONFIG,
            ConfigDef.Type.STRING,
            STAGING_S3_ACCESS_KEY_ID_DEFAULT,
            ConfigDef.Importance.HIGH,
            STAGING_S3_ACCESS_KEY_ID_DOC,
            s3Group,
            ++orderInGroup,
            ConfigDef.Width.MEDIUM,
            STAGING_S3_ACCESS_KEY_ID_DISPLAY)
        .define(
            STAGING_S3_SECRET_ACCESS_KEY_CONFIG,
            ConfigDef.Type.PASSWORD,
            STAGING_S3_SECRET_ACCESS_KEY_DEFAULT,
            ConfigDef.Importance.HIGH,
            STAGING_S3_SECRET_ACCESS_KEY_DOC,
            s3Group,
            ++orderInGroup,
            ConfigDef.Width.MEDIUM,
            STAGING_S3_SECRET_ACCESS_KEY_DISPLAY)
        .define(
            STAGING_BUCKET_NAME_CONFIG,
            ConfigDef.Type.STRING,
            STAGING_BUCKET_NAME_DEFAULT,
            ConfigDef.Importance.HIGH,
            STAGING_BUCKET_NAME_DOC,
            s3Group,
            ++orderInGroup,
            ConfigDef.Width.MEDIUM,
            STAGING_BUCKET_NAME_DISPLAY)
        .define(
            FLUSH_INTERVAL_MS_CONFIG,
            ConfigDef.Type.LONG,
            FLUSH_INTERVAL_MS_DEFAULT,
            ConfigDef.Importance.HIGH,
            FLUSH_INTERVAL_MS_DOC,
            s3Group,
            ++orderInGroup,
            ConfigDef.Width.MEDIUM,
            FLUSH_INTERVAL_MS_DISPLAY);
  }

  // Databricks Delta Lake

  public String deltaLakeHostName() {
    return deltaLakeHostName;
  }

  public String deltaLakeHttpPath() {
    return deltaLakeHttpPath;
  }

  public Password token() {
    // Returned as a Password; callers need value() for the raw token, and printing the object
    // shows a masked string.
    return token;
  }

  public String deltaLakeCatalog() {
    return deltaLakeCatalog;
  }

  public String deltaLakeDatabase() {
    return deltaLakeDatabase;
  }

  public String tableFormat() {
    return tableFormat;
  }

  public Map<String, String> topic2TableMap() {
    // Null when the setting is empty or yields no mappings; otherwise it is the internal HashMap
    // itself, so a caller's changes to it show through this config.
    return topic2TableMap;
  }

  public boolean deltaLakeTableAutoCreate() {
    return deltaLakeTableAutoCreate;
  }

  public String deltaLakeTablesLocation() {
    return deltaLakeTablesLocation;
  }

  public Map<String, String> table2PartitionMap() {
    // Same null and sharing rules as topic2TableMap().
    return table2PartitionMap;
  }

  public String stagingBucketName() {
    return stagingBucketName;
  }

  public S3SinkConnectorConfig s3SinkConnectorConfig() {
    // Carries the fixed settings from hardCodeS3Properties plus every other key present in the
    // original map.
    return s3SinkConnectorConfig;
  }

  /**
   * Run by ConfigDef while parsing delta.lake.host.name; a failure surfaces as a ConfigException
   * naming the key and the rejected value.
   */
  private static class HostNameValidator implements ConfigDef.Validator {
    @Override
    public void ensureValid(String name, Object hostName) {
      // The cast holds because the key is typed STRING; a null value skips both checks.
      String hostNameString = (String) hostName;
      if (hostNameString != null) {
        // Semicolon is checked before the suffix, so 'a;b.cloud.databricks.com' gets the semicolon
        // message even though its ending is valid.
        if (hostNameString.contains(";")) {
          throw new ConfigException(
              name,
              hostName,
              "The host name contains a semicolon. "
                  + "The host name must end with '.cloud.databricks.com' "
                  + "and cannot contain a semicolon."
          );
        }
        if (!hostNameString.endsWith(VALID_HOST_NAME_SUFFIX)) {
          throw new ConfigException(
              name,
              hostName,
              "The host name did not end with '.cloud.databricks.com'. "
                  + "The host name must end with '.cloud.databricks.com' "
                  + "and cannot contain a semicolon."
          );
        }
      }
    }
  }

  /**
   * Applies the same two-step check to delta.lake.http.path, with a required prefix in place of a
   * suffix.
   */
  private static class HttpPathValidator implements ConfigDef.Validator {
    @Override
    public void ensureValid(String name, Object httpPath) {
      String httpPathString = (String) httpPath;
      if (httpPathString != null) {
        // As with the host name, the semicolon check comes first, so 'sql/protocolv1/o/1;x' fails
        // on the semicolon despite a valid prefix.
        if (httpPathString.contains(";")) {
          throw new ConfigException(
              name,
              httpPath,
              "The HTTP path contains a semicolon. "
                  + "The HTTP path must begin with 'sql/protocolv1/o/' and cannot contain a "
                  + "semicolon.");
        }
        // Case-sensitive, so 'SQL/protocolv1/o/1' is rejected.
        if (!httpPathString.startsWith(VALID_HTTP_PATH_PREFIX)) {
          throw new ConfigException(
              name,
              httpPath,
              "The HTTP path did not begin with 'sql/protocolv1/o/'. "
                  + "The HTTP path must begin with 'sql/protocolv1/o/' and cannot contain a "
                  + "semicolon.");
        }
      }
    }
  }

  /**
   * Validates by running the same parser and discarding its map, so validation and the later field
   * parse accept exactly the same strings; an empty string passes because the parser returns null
   * for it.
   */
  private static class Topic2TableValidator implements ConfigDef.Validator {
    @Override
    public void ensureValid(String name, Object topic2TableMap) {
      parseTopic2TableMap((String) topic2TableMap);
    }
  }

  /**
   * Splits on commas, then each entry on colons, trimming both sides: 'orders:kafka_orders, users
   * : u' gives {orders=kafka_orders, users=u}. Returns null rather than an empty map when there is
   * nothing to map, and throws ConfigException naming the whole string on the first bad entry.
   */
  private static Map<String, String> parseTopic2TableMap(String topic2TableMapString) {
    if (topic2TableMapString.isEmpty()) {
      return null;
    }

    Map<String, String> topic2TableMap = new HashMap<String, String>();
    // String.split drops trailing empty pieces, so 'a:b,' yields one entry; an interior empty
    // entry as in 'a:b,,c:d' becomes a one-part split below and is rejected.
    for (String mapping : topic2TableMapString.split(",")) {
      // Exactly one colon per entry: 'a:b:c' gives three parts and 'a:' gives one, since trailing
      // empty pieces are dropped; both fail the length check.
      String[] parts = mapping.split(":");
      if (parts.length != 2) {
        throw new ConfigException(
            DELTA_LAKE_TOPIC2TABLE_MAP_CONFIG,
            topic2TableMapString,
            "One of the topic to table mappings had an invalid format.");
      }
      String topic = parts[0].trim();
      String table = parts[1].trim();
      // Catches entries that split into two parts but are blank on one side after trimming, such
      // as ':b' or ' :b'.
      if (topic.isEmpty() || table.isEmpty()) {
        throw new ConfigException(
            DELTA_LAKE_TOPIC2TABLE_MAP_CONFIG,
            topic2TableMapString,
            "One of the topic to table mappings had an invalid format.");
      }
      // Compared after trimming, so 'a:x, a :y' is a duplicate topic.
      if (topic2TableMap.containsKey(topic)) {
        throw new ConfigException(
            DELTA_LAKE_TOPIC2TABLE_MAP_CONFIG,
            topic2TableMapString,
            String.format("The topic name %s is duplicated. Topic names cannot be duplicated.",
                topic));
      }
      // Table names must also be unique, so no two topics map to the same table here;
      // containsValue scans every entry, so each mapping costs time linear in the map size.
      if (topic2TableMap.containsValue(table)) {
        throw new ConfigException(
            DELTA_LAKE_TOPIC2TABLE_MAP_CONFIG,
            topic2TableMapString,
            String.format("The table name %s is duplicated. Table names cannot be duplicated.",
                table));
      }
      topic2TableMap.put(topic, table);
    }

    // Reached with an empty map for input such as ',', which split(",") turns into no elements, so
    // the loop body never runs.
    if (topic2TableMap.isEmpty()) {
      return null;
    }

    return topic2TableMap;
  }

  private static class Table2PartitionValidator implements ConfigDef.Validator {
    @Override
    public void ensureValid(String name, Object table2PartitionMap) {
      parseTable2PartitionMap((String) table2PartitionMap);
    }
  }

  /**
   * Same grammar, trimming and null results as parseTopic2TableMap, mapping a table to one
   * partition field: 'orders:region' gives {orders=region}. Only table names must be unique, so
   * several tables may name the same partition field.
   */
  private static Map<String, String> parseTable2PartitionMap(String table2PartitionMapString) {
    if (table2PartitionMapString.isEmpty()) {
      return null;
    }

    Map<String, String> table2PartitionMap = new HashMap<String, String>();
    for (String mapping : table2PartitionMapString.split(",")) {
      // Same one-colon rule as the topic parser: 'orders:' and 'orders:a:b' are both rejected.
      String[] parts = mapping.split(":");
      if (parts.length != 2) {
        throw new ConfigException(
            DELTA_LAKE_TABLE2PARTITION_MAP_CONFIG,
            table2PartitionMapString,
            "One of the table to partition mappings had an invalid format.");
      }
      String table = parts[0].trim();
      String partition = parts[1].trim();
      if (table.isEmpty() || partition.isEmpty()) {
        throw new ConfigException(
            DELTA_LAKE_TABLE2PARTITION_MAP_CONFIG,
            table2PartitionMapString,
            "One of the table to partition mappings had an invalid format.");
      }
      // A table may appear only once, so 'orders:a,orders:b' is rejected rather than keeping the
      // last field.
      if (table2PartitionMap.containsKey(table)) {
        throw new ConfigException(
            DELTA_LAKE_TABLE2PARTITION_MAP_CONFIG,
            table2PartitionMapString,
            String.format("The table name %s is duplicated. Table names cannot be duplicated.",
                table));
      }
      table2PartitionMap.put(table, partition);
    }

    // Covers inputs such as ',' that produce no entries, matching the topic parser's null result.
    if (table2PartitionMap.isEmpty()) {
      return null;
    }

    return table2PartitionMap;
  }

  // S3

  private Map<String, String> hardCodeS3Properties(Map<String, String> properties) {
    // Each put overwrites any same-named key the user supplied, so these S3 settings cannot be
    // changed through the connector properties; keys not set here pass through to
    // S3SinkConnectorConfig untouched.
    properties.put(S3SinkConnectorConfig.AWS_ACCESS_KEY_ID_CONFIG, stagingS3AccessKeyId);
    // value() unwraps the Password into plain text because the S3 config is built from a map of
    // strings.
    properties.put(S3SinkConnectorConfig.AWS_SECRET_ACCESS_KEY_CONFIG,
        stagingS3SecretAccessKey.value());
    // Staged files are always written in Parquet format.
    properties.put(S3SinkConnectorConfig.FORMAT_CLASS_CONFIG, ParquetFormat.class.getName());
    // With a flush size of 2147483647 records, the record-count trigger effectively never fires,
    // leaving the scheduled rotation below to drive file commits.
    properties.put(S3SinkConnectorConfig.FLUSH_SIZE_CONFIG, Integer.toString(Integer.MAX_VALUE));
    // Set small backoff delay
    properties.put(S3SinkConnectorConfig.S3_RETRY_BACKOFF_CONFIG, "1");
    properties.put("partitioner.class",
        DefaultPartitioner.class.getName());
    properties.put("storage.class", S3Storage.class.getName());
    properties.put(S3SinkConnectorConfig.S3_OBJECT_TAGGING_CONFIG, "true");
    // Fixes the time zone the S3 sink uses for its time-based settings, including scheduled
    // rotation, to UTC.
    properties.put("timezone", "UTC");
    // The bucket always comes from staging.bucket.name, replacing any bucket key given directly.
    properties.put(S3SinkConnectorConfig.S3_BUCKET_CONFIG, stagingBucketName);
    // Copied as a decimal string, so a flush.interval.ms of 60000 becomes "60000".
    properties.put(
        "rotate.schedule.interval.ms",
        Long.toString(flushIntervalMs));
    // Records whose value is null are ignored by the S3 sink instead of being written.
    properties.put(
        S3SinkConnectorConfig.BEHAVIOR_ON_NULL_VALUES_CONFIG,
        S3SinkConnectorConfig.BehaviorOnNullValues.IGNORE.name());
    // Returns the same map object it was given, now modified.
    return properties;
  }

  public static void main(String[] args) {
    // Prints the full definition, license keys included, as reStructuredText for documentation.
    System.out.println(config().toEnrichedRst());
  }
}
