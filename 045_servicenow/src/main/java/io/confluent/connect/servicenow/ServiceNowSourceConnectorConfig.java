/*
 * Defines and reads the settings for a connector that pulls rows from one ServiceNow table into a
 * Kafka topic. config() builds the full ConfigDef by chaining the inherited ServiceNow and
 * connection definitions with this class's query, Kafka and polling groups, then hands it to the
 * license helper. The constructor parses props against that definition and caches the batch size,
 * polling interval, topic, start time and view prefix for the task to read. The start-date setting
 * must be a yyyy-MM-dd date, which TimestampValidator enforces and the constructor turns into
 * midnight of that day.
 */
package io.confluent.connect.servicenow;

import io.confluent.connect.utils.licensing.LicenseConfigUtil;
import io.confluent.connect.utils.validators.Validators;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigDef.Validator;
import org.apache.kafka.common.config.ConfigDef.Width;
import org.apache.kafka.common.config.ConfigException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceNowSourceConnectorConfig extends ServiceNowConnectorConfig {

  private static final Logger log = LoggerFactory.getLogger(ServiceNowSourceConnectorConfig.class);

  /**
   * Bounds in seconds for poll.interval.s, passed to the range validator in definePollingConfigs,
   * so accepted values run from 1 to 600 inclusive.
   */
  public static final long MAX_POLLING_INTERVAL = 600;
  public static final long MIN_POLLING_INTERVAL = 1;
  /**
   * Column names the task filters and orders on; timestampColumn() and idColumn() return them
   * unchanged unless a view prefix is set.
   */
  public static final String TIMESTAMP_COLUMN_DEFAULT =  "sys_updated_on";
  public static final String ID_COLUMN_DEFAULT = "sys_id";

  public static final String POLL_INTERVAL_SECOND_CONFIG = "poll.interval.s";
  public static final int POLL_INTERVAL_SECOND_DEFAULT = 30;
  private static final String POLL_INTERVAL_SECOND_DOC =
      "Frequency in seconds to poll for new data in each table. "
          + "Minimum granularity is 1 seconds and Maximum granularity is 600 seconds";
  private static final String POLL_INTERVAL_SECOND_DISPLAY = "Polling interval in seconds";

  public static final String KAFKA_TOPIC_CONFIG = "kafka.topic";
  private static final String KAFKA_TOPIC_DOC = "Kafka Topic for ServiceNow";
  private static final String KAFKA_TOPIC_DISPLAY = "Kafka Topic";

  public static final String BATCH_MAX_ROWS_CONFIG = "batch.max.rows";
  public static final int BATCH_MAX_ROWS_DEFAULT = 10000;
  private static final String BATCH_MAX_ROWS_DOC =
      "Maximum number of rows to include in a single batch when polling for new data. This setting"
          + " can be used to limit the amount of data buffered internally in the connector.";
  private static final String BATCH_MAX_ROWS_DISPLAY = "Batch Size";

  public static final String TIME_SINCE_CONFIG = "servicenow.since";
  private static final String TIME_SINCE_DOC =
      "Time to start fetching all updates/creation. "
          + "Default uses the time connector launched. "
          + "Note that the time is in UTC "
          + "and has required format: " + ServiceNowSourceConnectorConfig.DATE_FORMAT;
  private static final String TIME_SINCE_DISPLAY =
      "Starting time in UTC (" + ServiceNowSourceConnectorConfig.DATE_FORMAT + ")";


  public static final String VARIABLE_PREFIX_CONFIG = "servicenow.view.variable.prefix";
  /**
   * An empty prefix means the plain column names are used, because both column accessors treat
   * empty and null the same.
   */
  public static final String VARIABLE_PREFIX_DEFAULT = "";
  private static final String VARIABLE_PREFIX_DOC =
          "Prefix to be used for Service Now Database Views for timestamp and id columns."
                  + " The prefix will be pre-appended to the columns "
                  + "`sys_updated_on` and `sys_id` i.e. "
                  + "`{servicenow.view.variable.prefix}_sys_updated_on` and "
                  + "`{servicenow.view.variable.prefix}_sys_id`"
                  + " to support sourcing data from views with prefix on these columns.";
  private static final String VARIABLE_PREFIX_DISPLAY = "Database View Variable Prefix";

  /**
   * DATE_TIME_FORMAT renders query lower bounds to the second, while DATE_FORMAT is the only form
   * accepted for servicenow.since.
   */
  public final static String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
  public final static String DATE_FORMAT = "yyyy-MM-dd";
  public static final DateTimeFormatter DATE_TIME_FORMATTER =
      DateTimeFormatter.ofPattern(DATE_TIME_FORMAT);
  public static final DateTimeFormatter DATE_FORMATTER =
      DateTimeFormatter.ofPattern(DATE_FORMAT);

  private final int batchSize;
  private final int pollingInterval;
  private final String topic;
  private final LocalDateTime startTimestamp;
  private final String variablePrefix;

  /**
   * Parsing happens in super(), so each getter below returns a value already checked by its
   * validator. servicenow.since is read as a date and widened to 00:00:00 of that day, so a value
   * such as yyyy-MM-dd starts fetching at the first second of that UTC day.
   */
  public ServiceNowSourceConnectorConfig(Map<?, ?> props) {
    super(config(), props);
    batchSize = getInt(BATCH_MAX_ROWS_CONFIG);
    pollingInterval = getInt(POLL_INTERVAL_SECOND_CONFIG);
    topic = getString(KAFKA_TOPIC_CONFIG);
    startTimestamp = LocalDate.parse(
        this.getString(TIME_SINCE_CONFIG),
        ServiceNowSourceConnectorConfig.DATE_FORMATTER
    ).atStartOfDay();
    variablePrefix = this.getString(VARIABLE_PREFIX_CONFIG);
  }

  public static final String QUERY_GROUP = "Query";
  public static final String KAFKA_GROUP = "Kafka";
  public static final String POLLING_GROUP = "Polling";

  /**
   * Each group keeps its own order counter, so the order of these calls only affects the order in
   * which groups are added, not how fields within a group are numbered.
   */
  public static ConfigDef config() {
    ConfigDef config = new ConfigDef();
    defineServiceNowConfigs(config);
    defineConnectionConfigs(config);
    defineQueryConfigs(config);
    defineKafkaConfigs(config);
    definePollingConfigs(config);
    return LicenseConfigUtil.addToConfigDef(config);
  }

  /**
   * The servicenow.since default is today's UTC date, computed each time this runs, so an unset
   * start time becomes midnight UTC of the day the definition was built. orderInGroup goes 0, 1, 2
   * for batch size, start date and view prefix.
   */
  public static void defineQueryConfigs(ConfigDef config) {
    int orderInGroup = 0;
    config.define(
        BATCH_MAX_ROWS_CONFIG,
        Type.INT,
        BATCH_MAX_ROWS_DEFAULT,
        Importance.MEDIUM,
        BATCH_MAX_ROWS_DOC,
        QUERY_GROUP,
        orderInGroup++,
        Width.SHORT,
        BATCH_MAX_ROWS_DISPLAY
    ).define(
        TIME_SINCE_CONFIG,
        Type.STRING,
        LocalDateTime.now(ZoneOffset.UTC).format(DATE_FORMATTER),
        new TimestampValidator(),
        Importance.MEDIUM,
        TIME_SINCE_DOC,
        QUERY_GROUP,
        orderInGroup++,
        Width.SHORT,
        TIME_SINCE_DISPLAY
    ).define(
        VARIABLE_PREFIX_CONFIG,
        Type.STRING,
        VARIABLE_PREFIX_DEFAULT,
        Importance.MEDIUM,
        VARIABLE_PREFIX_DOC,
        QUERY_GROUP,
        orderInGroup++,
        Width.SHORT,
        VARIABLE_PREFIX_DISPLAY
    );
  }

  /**
   * The topic has a null default and no validator here, so an unset topic reaches the task as
   * null.
   */
  public static void defineKafkaConfigs(ConfigDef config) {
    int orderInGroup = 0;
    config.define(
        KAFKA_TOPIC_CONFIG,
        Type.STRING,
        null,
        Importance.HIGH,
        KAFKA_TOPIC_DOC,
        KAFKA_GROUP,
        orderInGroup++,
        Width.MEDIUM,
        KAFKA_TOPIC_DISPLAY
    );
  }

  /**
   * Uses the 1 to 600 bounds above; a value such as 0 or 601 fails validation before the
   * constructor caches it.
   */
  public static void definePollingConfigs(ConfigDef config) {
    int orderInGroup = 0;
    config.define(
        POLL_INTERVAL_SECOND_CONFIG,
        Type.INT,
        POLL_INTERVAL_SECOND_DEFAULT,
        Validators.between(MIN_POLLING_INTERVAL, MAX_POLLING_INTERVAL),
        Importance.MEDIUM,
        POLL_INTERVAL_SECOND_DOC,
        POLLING_GROUP,
        orderInGroup++,
        Width.SHORT,
        POLL_INTERVAL_SECOND_DISPLAY
    );
  }

  public int batchSize() {
    return batchSize;
  }

  public int pollingInterval() {
    return pollingInterval;
  }

  public String topic() {
    return topic;
  }

  public LocalDateTime startTimestamp(){
    return startTimestamp;
  }

  /**
   * With prefix "v" this yields "v_sys_updated_on"; with a null or empty prefix it yields
   * "sys_updated_on". The task uses it both in the query filter and in ORDERBY.
   */
  public String timestampColumn(){
    if (this.variablePrefix != null && !this.variablePrefix.isEmpty()) {
      return this.variablePrefix + "_" + TIMESTAMP_COLUMN_DEFAULT;
    }
    return TIMESTAMP_COLUMN_DEFAULT;
  }

  /**
   * Same rule as timestampColumn(): prefix "v" gives "v_sys_id". The task takes the record key
   * from the parsed field with this name.
   */
  public String idColumn(){
    if (this.variablePrefix != null && !this.variablePrefix.isEmpty()) {
      return this.variablePrefix + "_" + ID_COLUMN_DEFAULT;
    }
    return ID_COLUMN_DEFAULT;
  }

  /**
   * Checks servicenow.since: a null value is accepted, a non-String value is rejected, and a
   * String must be non-blank and parse with DATE_FORMATTER.
   */
  public static class TimestampValidator implements Validator {

    /**
     * Blank input, such as spaces only, fails before parsing so the message says the setting is
     * missing rather than badly formatted. Any DateTimeParseException, for example slashes instead
     * of dashes, becomes a ConfigException that names the expected pattern.
     */
    private void validate(String setting, String input) {
      if (input == null || input.trim().isEmpty()) {
        throw new ConfigException(String.format(" '%s' is not provided", setting));
      } else {
        try {
          LocalDate.parse(input, DATE_FORMATTER);
        } catch (DateTimeParseException e) {
          throw new ConfigException(
              String.format("'%s' is not valid. Correct format is \"%s\"", setting, DATE_FORMAT)
          );
        }
      }
    }

    /**
     * Null returns early without error, so only non-null values reach the type and format checks.
     */
    @Override
    public void ensureValid(String setting, Object value) {
      if (value == null) {
        return;
      }
      if (value instanceof String) {
        String input = (String) value;
        validate(setting, input);
      } else {
        throw new ConfigException(String.format("'%s' must be a String", setting));
      }
    }
  }

  /**
   * Prints the whole definition, including inherited and license settings, as reStructuredText.
   */
  public static void main(String[] args) {
    System.out.println(config().toEnrichedRst());
  }

}
