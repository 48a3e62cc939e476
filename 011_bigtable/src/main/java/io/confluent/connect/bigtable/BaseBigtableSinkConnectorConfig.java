/*
 * Defines and parses the Bigtable sink settings. The static config method appends the writes,
 * data-mapping, retries and proxy keys, plus the license keys, to a caller's ConfigDef. The
 * constructor hands that definition to AbstractConfig, which parses and validates the raw map, and
 * then reads each value once into a final field. Checks that no single key's validator can express
 * run after parsing: the proxy URL must name a host and a port, and INSERT mode needs a batch size
 * of 1. The connector and tasks read the stored values through the accessors.
 */
package io.confluent.connect.bigtable;

import io.confluent.connect.utils.licensing.LicenseConfigUtil;
import io.confluent.connect.utils.recommenders.Recommenders;
import io.confluent.connect.utils.validators.Validators;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.types.Password;

public class BaseBigtableSinkConnectorConfig extends AbstractConfig {

  public static final String TABLE_NAME_FORMAT_CONFIG = "table.name.format";
  public static final String TABLE_NAME_FORMAT_DISPLAY = "Table Name Format";
  public static final String TABLE_NAME_FORMAT_DOC =
      "Name of the destination table. Use '${topic}' within the table name to specify the originating topic name.\n"
          + "For example, ``user_${topic}`` for the topic 'stats' will map to the table name 'user_stats'.";
  public static final String TABLE_NAME_FORMAT_DEFAULT = "${topic}";

  public static final String ROW_KEY_DEFINITION_CONFIG = "row.key.definition";
  public static final String ROW_KEY_DEFINITION_DISPLAY = "Row Key Definition";
  public static final String ROW_KEY_DEFINITION_DOC =
      "A comma separated list of Kafka Record key field names that specifies the order of kafka key fields to be "
          + "concatenated to form the row key. For example the list: 'username, post_id, time_stamp' when applied to a "
          + "kafka key: {'username': 'bob','post_id': '213', 'time_stamp': '123123'} and with delimiter '#' gives the "
          + "row key 'bob#213#123123'. Terms nested in the key maybe also accessed using '.' as a delimiter.\n"
          + "If this configuration is empty or unspecified and the Kafka Message Key is a:\n"
          + "      a struct, all the fields in the struct are used to construct the row key.\n"
          + "      a byte array, the row key is set to the byte array as is.\n"
          + "      a primitive, the row key is set to the primitive stringified.\n"
          + "If prefixes, more complicated delimiters and string constants are "
          + "required in your Row Key, consider configuring an SMT to add relevant fields to the Kafka Record key.";
  public static final String ROW_KEY_DEFINITION_DEFAULT = "";

  public static final String ROW_KEY_DELIMITER_CONFIG = "row.key.delimiter";
  public static final String ROW_KEY_DELIMITER_DISPLAY = "Row Key Delimiter";
  public static final String ROW_KEY_DELIMITER_DOC =
      "The delimiter used in concatenating kafka key fields in the row key. If this configuration is empty or unspecified,"
          + " the key fields will be concatenated together directly.";

  public static final String AUTO_CREATE_TABLES_CONFIG = "auto.create.tables";
  public static final String AUTO_CREATE_TABLES_DISPLAY = "Auto Create Tables";
  public static final String AUTO_CREATE_TABLES_DOC =
      "Whether to automatically create the destination table if it is found to be missing.";
  public static final boolean AUTO_CREATE_TABLES_DEFAULT = false;

  public static final String AUTO_CREATE_COLUMN_FAMILIES_CONFIG = "auto.create.column.families";
  public static final String AUTO_CREATE_COLUMN_FAMILIES_DISPLAY = "Auto Create Column Families";
  public static final String AUTO_CREATE_COLUMN_FAMILIES_DOC =
      "Whether to automatically create missing columns families in the "
          + "table relative to the record schema.";
  public static final boolean AUTO_CREATE_COLUMN_FAMILIES_DEFAULT = false;

  public static final String PROXY_URL_CONFIG = "proxy.url";
  public static final String PROXY_URL_DISPLAY = "Proxy URL";
  public static final String PROXY_URL_DOC =
      "The url of a proxy to connect through. This property should only be used if you want to access through a proxy.";
  public static final String PROXY_URL_DEFAULT = "";

  public static final String PROXY_USER_CONFIG = "proxy.user";
  public static final String PROXY_USER_DISPLAY = "Proxy User";
  public static final String PROXY_USER_DOC =
      "Proxy user. "
          + "This property should only be used if you want to access through a proxy. "
          + "Using proxy.user instead of embedding the username in proxy.url allows the proxy credentials to be hidden in logs.";
  public static final String PROXY_USER_DEFAULT = "";

  public static final String PROXY_PASSWORD_CONFIG = "proxy.password";
  public static final String PROXY_PASSWORD_DISPLAY = "Proxy Password";
  public static final String PROXY_PASSWORD_DOC =
      "Proxy password. "
          + "This property should only be used if you want to access through a proxy. "
          + "Using proxy.password instead of embedding the password in proxy.url allows the proxy credentials to be hidden in logs.";
  public static final String PROXY_PASSWORD_DEFAULT = "";

  public static final String RETRY_TIMEOUT_MS_CONFIG = "retry.timeout.ms";
  public static final String RETRY_TIMEOUT_MS_DISPLAY = "Maximum Retry Timeout";
  public static final String RETRY_TIMEOUT_MS_DOC =
      "Maximum time in milliseconds allocated for retrying database operations before "
          + "trying other error handling mechanisms.";

  public enum InsertMode {
    INSERT, UPSERT
  }

  public enum ErrorMode {
    FAIL, WARN, IGNORE
  }

  /**
   * 90 seconds, i.e. 90000 ms.
   */
  public static final long RETRY_TIMEOUT_MS_DEFAULT = TimeUnit.SECONDS.toMillis(90);

  public static final String INSERT_MODE_CONFIG = "insert.mode";
  public static final String INSERT_MODE_DISPLAY = "Insert Mode";
  public static final String INSERT_MODE_DOC =
      "Defines the insertion mode to use. Supported modes are:\n"
          + "``insert``\n"
          + "    Insert new record only. If the row to be written already exists in the table, an error is "
          + "thrown.\n"
          + "``upsert``\n"
          + "    If the row to be written already exists, then its column values are overwritten with the ones "
          + "provided. ";
  /**
   * Stored as the enum name "INSERT", so it passes the oneStringOf validator built from
   * InsertMode.values().
   */
  public static final String INSERT_MODE_DEFAULT = InsertMode.INSERT.name();

  public static final String MAX_BATCH_SIZE_CONFIG = "max.batch.size";
  public static final String MAX_BATCH_SIZE_DISPLAY = "Max Batch Size";
  public static final String MAX_BATCH_SIZE_DOC = "The maximum number of records that can be batched into a batch of upserts. "
      + "Note that since only a batch size of 1 for inserts is supported,  'max.batch.size' "
          + "must be exactly 1 when 'insert.mode' is set to INSERT.";
  /**
   * The default is 1 because with INSERT, the default insert mode, validateInsertMode rejects any
   * larger value.
   */
  public static final int MAX_BATCH_SIZE_DEFAULT = 1;

  public static final String ERROR_MODE_CONFIG = "error.mode";
  public static final String ERROR_MODE_DISPLAY = "Error Mode";
  public static final String ERROR_MODE_DOC =
          "Specifies how to handle errors that result from writes, after retries."
                  + "Supported modes:\n"
                  + "``fail``\n"
                  + "    The connector fails and must be manually restarted.\n"
                  + "``warn``\n"
                  + "    The connector logs a warning and continues operating normally.\n"
                  + "``ignore``\n"
                  + "    The connector does not log a warning but continues operating normally.\n";
  public static final String ERROR_MODE_DEFAULT = ErrorMode.FAIL.name();

  /**
   * Each field is read once in the constructor from the parsed values, so the accessors never
   * parse again.
   */
  private final boolean autoCreateColumnFamilies;
  private final boolean autoCreateTables;
  private final List<String> rowKeyDefinition;
  private final String rowKeyDelimiter;
  private final String tableNameFormat;
  /**
   * Null when proxy.url is empty; isProxyConfigured depends on that.
   */
  private final URL proxyUrl;
  private final String proxyUser;
  private final Password proxyPassword;
  private long retryTimeOutMs;
  private final ErrorMode errorMode;
  private final InsertMode insertMode;
  private final int maxBatchSize;

  /*
  Validates "${topic}" from any existence of ${...}, then substitutes a valid character in place of any
  ${topic} references. Then, checks whether the table name has been resolved to any invalid formats.
   */
  private static final Validators.ComposeableValidator tableNameFormatValidator = Validators.allOf(
      Validators.optionalVariables("topic"),
      Validators.transformThenValidate(
          "replacing ${topic}",
          (key, value) -> {
            // Swapping ${topic} for one character lets nonEmptyString judge what is left of the
            // format. "user_${topic}" becomes "user_a" and passes, "${topic}" becomes "a" and
            // passes, and an empty format stays empty and is rejected.
            if (value instanceof String) {
              return ((String) value).replace("${topic}", "a");
            } else {
              // Non-string values go through unchanged, and nonEmptyString decides on them.
              return value;
            }
          },
          Validators.nonEmptyString())
  );

  private static final String DATA_MAPPING_GROUP = "Data Mapping";
  private static final String PROXY_GROUP = "Proxy";
  private static final String RETRIES_GROUP = "Retries";
  private static final String WRITES_GROUP = "Writes";

  /**
   * config(config) adds the base keys to the subclass's ConfigDef before AbstractConfig parses
   * originals, so a bad value throws ConfigException before any field below is set.
   */
  public BaseBigtableSinkConnectorConfig(ConfigDef config, Map<?, ?> originals) {
    super(config(config), originals);
    autoCreateColumnFamilies = getBoolean(AUTO_CREATE_COLUMN_FAMILIES_CONFIG);
    autoCreateTables = getBoolean(AUTO_CREATE_TABLES_CONFIG);
    // A LIST key with the default "" parses to an empty list, which the documented row key rules
    // treat as "use the whole record key".
    rowKeyDefinition = getList(ROW_KEY_DEFINITION_CONFIG);
    rowKeyDelimiter = getString(ROW_KEY_DELIMITER_CONFIG);
    tableNameFormat = getString(TABLE_NAME_FORMAT_CONFIG);
    // Empty means no proxy. Otherwise the URL must parse and name a host and a port, or the
    // constructor throws ConfigException.
    proxyUrl = validateAndReturnUrl(getString(PROXY_URL_CONFIG));
    proxyUser = getString(PROXY_USER_CONFIG);
    proxyPassword = getPassword(PROXY_PASSWORD_CONFIG);
    retryTimeOutMs = getLong(RETRY_TIMEOUT_MS_CONFIG);
    // Upper-casing with Locale.ROOT maps values like "upsert" to UPSERT and keeps the result
    // independent of the JVM's default locale. An unknown name would make valueOf throw
    // IllegalArgumentException, but the validator normally stops such values first.
    insertMode = InsertMode.valueOf(getString(INSERT_MODE_CONFIG).toUpperCase(Locale.ROOT));
    errorMode = ErrorMode.valueOf(getString(ERROR_MODE_CONFIG).toUpperCase(Locale.ROOT));
    maxBatchSize = getInt(MAX_BATCH_SIZE_CONFIG);
    // This runs last because it reads both insertMode and maxBatchSize, which must already be set.
    validateInsertMode();
  }

  /**
   * @return the ConfigDef for the connector.
   */
  public static ConfigDef config(ConfigDef configDef) {

    // The ConfigDef passed in is changed and returned. ConfigDef throws if a key is defined twice,
    // so this should run once per ConfigDef instance.
    addWritesGroup(configDef);
    addDataMappingGroup(configDef);
    addRetriesGroup(configDef);
    addProxyGroup(configDef);
    // The license keys are added last, after the four connector groups.
    return LicenseConfigUtil.addToConfigDef(configDef);
  }

  private static void addDataMappingGroup(ConfigDef configDef) {
    // orderInGroup goes up after each define, so the five keys get display order 0 to 4 inside the
    // Data Mapping group.
    int orderInGroup = 0;
    configDef.define(TABLE_NAME_FORMAT_CONFIG, ConfigDef.Type.STRING, TABLE_NAME_FORMAT_DEFAULT,
        tableNameFormatValidator, ConfigDef.Importance.MEDIUM,
        TABLE_NAME_FORMAT_DOC, DATA_MAPPING_GROUP, orderInGroup++, ConfigDef.Width.LONG,
        TABLE_NAME_FORMAT_DISPLAY)
        .define(ROW_KEY_DEFINITION_CONFIG, ConfigDef.Type.LIST, ROW_KEY_DEFINITION_DEFAULT,
            ConfigDef.Importance.MEDIUM, ROW_KEY_DEFINITION_DOC,
            DATA_MAPPING_GROUP, orderInGroup++, ConfigDef.Width.MEDIUM,
            ROW_KEY_DEFINITION_DISPLAY)
        .define(ROW_KEY_DELIMITER_CONFIG, ConfigDef.Type.STRING,
            "", ConfigDef.Importance.LOW, ROW_KEY_DELIMITER_DOC,
            DATA_MAPPING_GROUP, orderInGroup++, ConfigDef.Width.SHORT,
            ROW_KEY_DELIMITER_DISPLAY)
        .define(AUTO_CREATE_TABLES_CONFIG, ConfigDef.Type.BOOLEAN, AUTO_CREATE_TABLES_DEFAULT,
            ConfigDef.Importance.MEDIUM,
            AUTO_CREATE_TABLES_DOC, DATA_MAPPING_GROUP,
            orderInGroup++, ConfigDef.Width.SHORT, AUTO_CREATE_TABLES_DISPLAY)
        .define(AUTO_CREATE_COLUMN_FAMILIES_CONFIG, ConfigDef.Type.BOOLEAN,
            AUTO_CREATE_COLUMN_FAMILIES_DEFAULT, ConfigDef.Importance.MEDIUM,
            AUTO_CREATE_COLUMN_FAMILIES_DOC, DATA_MAPPING_GROUP,
            orderInGroup++, ConfigDef.Width.SHORT, AUTO_CREATE_COLUMN_FAMILIES_DISPLAY);
  }

  private static void addProxyGroup(ConfigDef configDef) {
    // Proxy keys default to empty strings. Only proxy.url decides whether a proxy is used, while
    // proxy.user and proxy.password are passed along with it.
    int orderInGroup = 0;
    configDef.define(PROXY_URL_CONFIG, ConfigDef.Type.STRING, PROXY_URL_DEFAULT,
        ConfigDef.Importance.LOW, PROXY_URL_DOC,
        PROXY_GROUP, orderInGroup++, ConfigDef.Width.LONG, PROXY_URL_DISPLAY)
        .define(PROXY_USER_CONFIG, ConfigDef.Type.STRING, PROXY_USER_DEFAULT,
            ConfigDef.Importance.LOW, PROXY_USER_DOC,
            PROXY_GROUP, orderInGroup++, ConfigDef.Width.MEDIUM, PROXY_USER_DISPLAY)
        .define(PROXY_PASSWORD_CONFIG, ConfigDef.Type.PASSWORD, PROXY_PASSWORD_DEFAULT,
            ConfigDef.Importance.LOW, PROXY_PASSWORD_DOC,
            PROXY_GROUP, orderInGroup++, ConfigDef.Width.MEDIUM, PROXY_PASSWORD_DISPLAY);
  }

  private static void addRetriesGroup(ConfigDef configDef) {
    int orderInGroup = 0;
    // Range.atLeast(0) accepts 0 and rejects negative timeouts at parse time.
    configDef.define(RETRY_TIMEOUT_MS_CONFIG, ConfigDef.Type.LONG, RETRY_TIMEOUT_MS_DEFAULT,
        ConfigDef.Range.atLeast(0), ConfigDef.Importance.MEDIUM, RETRY_TIMEOUT_MS_DOC,
        RETRIES_GROUP, orderInGroup++, ConfigDef.Width.SHORT, RETRY_TIMEOUT_MS_DISPLAY);
  }

  private static void addWritesGroup(ConfigDef configDef) {
    int orderInGroup = 0;
    // Both insert.mode and error.mode accept only the enum names and offer them as recommended
    // values, while max.batch.size must be at least 1. Whether that size fits the insert mode is
    // checked later, in validateInsertMode.
    configDef.define(INSERT_MODE_CONFIG, ConfigDef.Type.STRING, INSERT_MODE_DEFAULT,
            Validators.oneStringOf(Arrays.asList(InsertMode.values()),
                    false,
                    Enum::name), ConfigDef.Importance.HIGH, INSERT_MODE_DOC,
            WRITES_GROUP, orderInGroup++, ConfigDef.Width.SHORT, INSERT_MODE_DISPLAY,
            Recommenders.enumValues(InsertMode.class))
            .define(MAX_BATCH_SIZE_CONFIG, ConfigDef.Type.INT, MAX_BATCH_SIZE_DEFAULT,
                    ConfigDef.Range.atLeast(1), ConfigDef.Importance.MEDIUM, MAX_BATCH_SIZE_DOC,
                    WRITES_GROUP, orderInGroup++, ConfigDef.Width.MEDIUM, MAX_BATCH_SIZE_DISPLAY)
            .define(ERROR_MODE_CONFIG, ConfigDef.Type.STRING, ERROR_MODE_DEFAULT,
                Validators.oneStringOf(Arrays.asList(ErrorMode.values()),
                        false,
                        Enum::name), ConfigDef.Importance.MEDIUM, ERROR_MODE_DOC,
                    WRITES_GROUP, orderInGroup++, ConfigDef.Width.SHORT, ERROR_MODE_DISPLAY,
                    Recommenders.enumValues(ErrorMode.class));
  }

  /**
   * Returns null for an empty string and otherwise a URL that has an explicit host and port.
   */
  private URL validateAndReturnUrl(String proxyUrl) {
    if (proxyUrl.isEmpty()) {
      return null;
    }
    try {
      // The URL constructor throws MalformedURLException for a string with no known protocol. That
      // exception is turned into a ConfigException below.
      URL url = new URL(proxyUrl);
      if (url.getHost().isEmpty()) {
        throw new MalformedURLException("Host cannot be empty");
      }
      if (url.getPort() == -1) {
        throw new MalformedURLException("Port cannot be empty");
      }
      return url;
    } catch (MalformedURLException exception) {
      // Rethrown as ConfigException against proxy.url, keeping the parser's message, so it is
      // reported like any other bad setting.
      throw new ConfigException(PROXY_URL_CONFIG, proxyUrl, exception.getMessage());
    }
  }

  public boolean autoCreateColumnFamilies() {
    return autoCreateColumnFamilies;
  }

  public boolean autoCreateTables() {
    return autoCreateTables;
  }

  public ErrorMode errorMode() { return errorMode; }

  public InsertMode insertMode() { return insertMode; }

  public int maxBatchSize() {
    return maxBatchSize;
  }

  public String proxyPassword() {
    // Gives back the plain-text value inside the Password wrapper, or null when there is no
    // Password object.
    return proxyPassword  != null ? proxyPassword.value() : null;
  }

  public URL proxyUrl() {
    return proxyUrl;
  }

  public String proxyUser() {
    return proxyUser;
  }

  public long retryTimeoutMs() {
    return retryTimeOutMs;
  }

  public List<String> rowKeyDefinition() {
    return rowKeyDefinition;
  }

  public String rowKeyDelimiter() {
    return rowKeyDelimiter;
  }

  public String tableNameFormat() {
    return tableNameFormat;
  }

  public boolean isProxyConfigured() {
    // True exactly when validateAndReturnUrl got a non-empty proxy.url.
    return proxyUrl != null;
  }

  private void validateInsertMode() {
    // For example, INSERT with max.batch.size 5 throws ConfigException, while INSERT with 1 or
    // UPSERT with 5 passes.
    if (insertMode() == InsertMode.INSERT && maxBatchSize() > 1) {
      throw new ConfigException(
              MAX_BATCH_SIZE_CONFIG,
              String.format("'%s' is set to INSERT but '%s' is greater than 1. Due to limitations, INSERTs have a "
                      + "'%s'  of 1.", INSERT_MODE_CONFIG, MAX_BATCH_SIZE_CONFIG, MAX_BATCH_SIZE_CONFIG));
    }
  }

  public static void main(String[] args) {
    // Prints the documentation of the base keys, as reStructuredText, for a fresh ConfigDef.
    System.out.println(config(new ConfigDef()).toEnrichedRst());
  }
}
