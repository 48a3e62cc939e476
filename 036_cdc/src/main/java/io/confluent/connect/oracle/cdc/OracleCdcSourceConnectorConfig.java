/*
 * Defines, parses and exposes every setting of a connector that captures changes from an Oracle
 * database into Kafka. The static add*Configs methods fill one ConfigKeys builder group by group,
 * config() turns it into a ConfigDef, and the constructor parses the raw map through
 * AbstractConfig. The constructor then works out the values that need more than a lookup: optional
 * PDB and service names, compiled topic and key templates, the start point, time zones, LDAP
 * settings and two debug flags read straight from the raw map; it also obtains the UCP pool
 * manager. Accessors return typed values and fill in defaults that depend on runtime facts, such
 * as RAC, continuous mining, or whether a key was given explicitly. Further builders produce JDBC
 * properties, a DataSourceProvider with a connect URL, Kafka consumer settings for the redo log
 * topic, connection pools in one static registry, template contexts and a value converter, while
 * nested enums map lower-case setting strings to typed modes.
 */
package io.confluent.connect.oracle.cdc;

import static io.confluent.connect.oracle.cdc.connection.ConnectionPoolConfig.addSizeLimits;
import static io.confluent.connect.utils.validators.Validators.allOf;
import static io.confluent.connect.utils.validators.Validators.fieldNameValidator;
import static io.confluent.connect.utils.validators.Validators.nonEmptyString;
import static io.confluent.connect.utils.validators.Validators.notNull;
import static io.confluent.connect.utils.validators.Validators.nullOrBlank;

import io.confluent.connect.oracle.cdc.connection.ConnectionPool;
import io.confluent.connect.oracle.cdc.connection.ConnectionPoolConfig;
import io.confluent.connect.oracle.cdc.connection.ConnectionPoolException;
import io.confluent.connect.oracle.cdc.connection.ConnectionPools;
import io.confluent.connect.oracle.cdc.connection.DataSourceProvider;
import io.confluent.connect.oracle.cdc.connection.SharedConnectionPool;
import io.confluent.connect.oracle.cdc.database.TableId;
import io.confluent.connect.oracle.cdc.template.CdcColumnContext;
import io.confluent.connect.oracle.cdc.template.CdcTaskContext;
import io.confluent.connect.oracle.cdc.template.OracleCdcRecordContext;
import io.confluent.connect.oracle.cdc.template.RecordContext;
import io.confluent.connect.oracle.cdc.template.TaskContext;
import io.confluent.connect.oracle.cdc.template.Template;
import io.confluent.connect.oracle.cdc.util.NestedSchemaTreeNode;
import io.confluent.connect.oracle.cdc.util.StartFrom;
import io.confluent.connect.oracle.cdc.util.StartFrom.StartFromLiteral;
import io.confluent.connect.oracle.cdc.util.StringUtils;
import io.confluent.connect.utils.ConfigKeys;
import io.confluent.connect.utils.Strings;
import io.confluent.connect.utils.collect.ImmutableList;
import io.confluent.connect.utils.collect.ImmutableMap;
import io.confluent.connect.utils.collect.ImmutableSet;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;
import io.confluent.connect.utils.recommenders.Recommenders;
import io.confluent.connect.utils.validators.InterpolatedStringValidator;
import io.confluent.connect.utils.validators.Validators;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import oracle.jdbc.pool.OracleDataSource;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.admin.UniversalConnectionPoolManager;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.ConfigKey;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigDef.Width;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.types.Password;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.storage.Converter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends AbstractConfig, so each getString, getInt, getLong or getList call below reads a value
 * that was already parsed, defaulted and validated against the ConfigDef handed to the
 * constructor; the accessors in this class add interpretation on top of those raw values.
 */
public class OracleCdcSourceConnectorConfig extends AbstractConfig {

  private static final Logger log = LoggerFactory.getLogger(OracleCdcSourceTaskConfig.class);

  /**
   * Compile-time switch read once in the constructor; because it is true, every instance turns on
   * JMX on the UCP pool manager it obtains.
   */
  private static final boolean ENABLE_JMX = true;

  /**
   * Raw settings under this prefix are copied with the prefix kept into the map given to
   * ConnectionPoolConfig by connectionPoolConfig(); the pool name and initial size are then
   * overwritten there, so user values for those two are replaced.
   */
  public static final String CONNECTION_POOL_PREFIX = "connection.pool.";
  /**
   * Raw settings under this prefix are copied into the JDBC Properties with the prefix stripped,
   * and they are added last, so they replace any property jdbcProperties() set earlier; e.g.
   * oracle.connection.oracle.jdbc.ReadTimeout=1000 becomes oracle.jdbc.ReadTimeout=1000 and
   * overrides the value derived from query.timeout.ms.
   */
  public static final String PASSTHROUGH_PREFIX = "oracle.connection.";

  public static final String SERVER_CONFIG = "oracle.server";
  private static final String SERVER_DISPLAY = "Oracle Server";
  private static final String SERVER_DOC =
      "The host name or address for the Oracle server.";

  public static final String PORT_CONFIG = "oracle.port";
  private static final String PORT_DISPLAY = "Oracle Port";
  private static final String PORT_DOC =
      "The port number used to connect to Oracle.";
  /**
   * Used when oracle.port is absent; dataSourceProvider() places the port into the connect
   * descriptor as a decimal number.
   */
  static final int PORT_DEFAULT = 1521;

  public static final String SID_CONFIG = "oracle.sid";
  private static final String SID_DISPLAY = "Oracle SID";
  private static final String SID_DOC =
      "The Oracle system identifier (SID).";

  /**
   * Read once in the constructor, where null or empty becomes Optional.empty(); the result decides
   * redoLogOffsetKey() and the database name that taskContext() uses for templates.
   */
  public static final String PDB_NAME_CONFIG = "oracle.pdb.name";
  private static final String PDB_NAME_DISPLAY = "Oracle PDB Name";
  private static final String PDB_NAME_DOC =
      "The Oracle PDB name. Set this only if using multi-tenant CDB/PDB architecture. By default, "
      + "this is not set, which indicates that the tables to capture reside in the CDB root.";

  /**
   * A non-blank value makes dataSourceProvider() put SERVICE_NAME instead of SID into
   * CONNECT_DATA; an LDAP URL, when given, still takes precedence over both.
   */
  public static final String SERVICE_NAME_CONFIG = "oracle.service.name";
  public static final String SERVICE_NAME_DISPLAY = "Oracle Service Name";
  public static final String SERVICE_NAME_DOC =
      "The Oracle service name. If set, the connector always connects to the database using "
      + "provided service name.";

  public static final String USERNAME_CONFIG = "oracle.username";
  private static final String USERNAME_DISPLAY = "Oracle Username";
  private static final String USERNAME_DOC =
      "The name of the Oracle database user. Blank typically only when using Kerberos for "
      + "authentication.";
  /**
   * Empty rather than null so the notNull validator passes when no user is given;
   * dataSourceProvider().username() wraps the value with Optional.of, which would throw on null.
   */
  static final String USERNAME_DEFAULT = "";

  public static final String PASSWORD_CONFIG = "oracle.password";
  private static final String PASSWORD_DISPLAY = "Oracle Password";
  private static final String PASSWORD_DOC =
      "The password for the Oracle database user. Blank typically only when using Kerberos for "
      + "authentication.";
  static final String PASSWORD_DEFAULT = "";

  /**
   * When set and not blank, dataSourceProvider().url() returns this value unchanged and the
   * server, port, SID and service name are not used to build the URL.
   */
  public static final String LDAP_URL_CONFIG = "ldap.url";
  private static final String LDAP_URL_DISPLAY = "LDAP connection URL";
  private static final String LDAP_URL_DOC =
      "The connection URL for LDAP server. This supports OID/OUD LDAP implementations. ";

  /**
   * Passed to the JDBC properties only when ldap.url is also set; the constructor keeps it as an
   * Optional.
   */
  public static final String LDAP_SECURITY_PRINCIPAL_CONFIG = "ldap.security.principal";
  private static final String LDAP_SECURITY_PRINCIPAL_DISPLAY = "LDAP Security principal";
  private static final String LDAP_SECURITY_PRINCIPAL_DOC = "LDAP security principal used for "
      + "authentication.";

  /**
   * Copied into the JDBC properties in the same branch as the principal, that is, when both
   * ldap.url and ldap.security.principal are present.
   */
  public static final String LDAP_SECURITY_CREDENTIALS_CONFIG = "ldap.security.credentials";
  private static final String LDAP_SECURITY_CREDENTIALS_DISPLAY = "LDAP Security Credentials";
  private static final String LDAP_SECURITY_CREDENTIALS_DOC = "LDAP security credentials used for "
      + "authentication.";

  public static final String KERBEROS_TICKET_CACHE_FILE_CONFIG = "oracle.kerberos.cache.file";
  private static final String KERBEROS_TICKET_CACHE_FILE_DISPLAY = "Oracle Kerberos Cache File";
  private static final String KERBEROS_TICKET_CACHE_FILE_DOC =
      "If using Kerberose 5 authentication, set this to the location of the Kerberos 5 ticket "
      + "cache file on all the Connect workers.";
  /**
   * A blank path means Kerberos is off: isKerberosEnabled() tests only whether this value is
   * blank.
   */
  static final String KERBEROS_TICKET_CACHE_FILE_DEFAULT = "";


  public static final String FAN_EVENT_CONFIG = "oracle.fan.events.enable";
  private static final String FAN_EVENT_DISPLAY = "Enable Oracle FAN Events";
  private static final String FAN_EVENT_DOC =
      "Whether the connection should allow using Oracle RAC Fast Application Notification (FAN) "
      + "events. This is disabled by default, meaning FAN events will not be used even if they are"
      + " supported by the database. This should only be enabled when using Oracle RAC set up with "
      + "FAN events. Enabling this feature may cause connection issues when the database is not set"
      + " up to use FAN events.";
  static final Boolean FAN_EVENT_DEFAULT = Boolean.FALSE;
  /**
   * JDBC property written by jdbcProperties() on every call as the text form of
   * oracle.fan.events.enable, so the driver receives an explicit "true" or "false" rather than
   * relying on its own default.
   */
  static final String ORACLE_ENABLE_FAN_EVENTS = "oracle.jdbc.fanEnabled";

  public static final String TRUST_STORE_FILE_CONFIG = "oracle.ssl.truststore.file";
  private static final String TRUST_STORE_FILE_DISPLAY = "Trust store file";
  private static final String TRUST_STORE_FILE_DOC =
      "If using SSL for encryption and server authentication, set this to the location of the trust"
      + " store containing server certificates that should be trusted.";
  /**
   * A non-blank trust store path is the single SSL switch: isSslEnabled() checks it,
   * jdbcProperties() then adds the trust store properties, and the generated URL uses protocol
   * TCPS instead of TCP.
   */
  static final String TRUST_STORE_FILE_DEFAULT = "";

  public static final String TRUST_STORE_PASSWORD_CONFIG = "oracle.ssl.truststore.password";
  private static final String TRUST_STORE_PASSWORD_DISPLAY = "Trust store password";
  private static final String TRUST_STORE_PASSWORD_DOC =
      "If using SSL for encryption and server authentication, the password of the trust store "
      + "containing server certificates that should be trusted.";
  static final String TRUST_STORE_PASSWORD_DEFAULT = "";

  public static final String DICTIONARY_MODE_CONFIG = "oracle.dictionary.mode";
  private static final String DICTIONARY_MODE_DISPLAY = "Dictionary Mode";
  private static final String DICTIONARY_MODE_DOC =
      "The dictionary handling mode used by the connector. One of auto, online, or redo_log.\n\n"
      + "auto: the connector uses the dictionary from the online catalog until a DDL statement to "
      + "evolve the table schema is encountered. At which point, the connector starts using the "
      + "dictionary from archived redo logs. Once the DDL statement has been processed, the "
      + "connector reverts back to using the online catalog. Use this mode if DDL statements are "
      + "expected.\n\n"
      + "online: the connector always uses the online dictionary catalog. Use this mode if no DDL "
      + "statements are expected.\n\n"
      + "redo_log: the connector always uses the dictionary catalog from archived redo logs. Use "
      + "this mode if you can not access the online redo log. Note that any CDC events will be "
      + "delayed until they are archived from online logs before they are processed by the "
      + "connector.";
  /**
   * Lower-cased so the default equals one of the keys in DictionaryMode's lookup map, which stores
   * every enum name in lower case.
   */
  public static final String DICTIONARY_MODE_DEFAULT =
      DictionaryMode.AUTO.name().toLowerCase(Locale.ROOT);
  /**
   * Also cast to a validator where the key is defined, so this one object both suggests and
   * restricts the accepted dictionary modes.
   */
  private static final ConfigDef.Recommender DICTIONARY_MODE_RECOMMENDER
      = Recommenders.enumValues(DictionaryMode.class);

  public static final String VALIDATION_RESULT_FETCH_SIZE_CONFIG =
      "oracle.validation.result.fetch.size";
  private static final String VALIDATION_RESULT_FETCH_SIZE_DISPLAY = "Result Fetch Size";
  private static final String VALIDATION_RESULT_FETCH_SIZE_DOC =
      "The fetch size to be used while querying database for validations. "
      + "This will be used to query list of tables and supplemental logging level validation.";
  /**
   * The key built from this default is marked internal and must be at least 1.
   */
  private static final int VALIDATION_RESULT_FETCH_SIZE_DEFAULT = 5000;

  public static final String LOG_SENSITIVE_DATA_CONFIG = "log.sensitive.data";
  private static final String LOG_SENSITIVE_DATA_DISPLAY = "Controls logging of sensitive data";
  private static final String LOG_SENSITIVE_DATA_DOC =
      "If true, logs sensitive data (such as customer records, SQL queries or exception traces "
      + "containing sensitive data). Set this to true only in exceptional scenarios where logging "
      + "sensitive data is acceptable and is necessary for troubleshooting.";
  private static final Boolean LOG_SENSITIVE_DATA_DEFAULT = Boolean.FALSE;

  public static final String TABLE_TOPIC_NAME_TEMPLATE_CONFIG = "table.topic.name.template";
  private static final String TABLE_TOPIC_NAME_TEMPLATE_DISPLAY = "Topic Name Template";
  /**
   * Resolved per record, so each captured table can land on its own topic; e.g. with databaseName
   * DB1, schemaName HR and tableName EMP the template yields DB1.HR.EMP.
   */
  static final String TABLE_TOPIC_NAME_TEMPLATE_DEFAULT =
      "${databaseName}.${schemaName}.${tableName}";
  private static final String TABLE_TOPIC_NAME_TEMPLATE_DOC =
      "The template that defines the name of the Kafka topic to which the change event is to be "
      + "written. The value can be a constant if all records from all captured tables are to be "
      + "written to one topic, or the value can include any supported template variables, "
      + "including ``${databaseName}``, ``${schemaName}``, ``${tableName}``, "
      + "``${connectorName}``, etc. The default is ``${databaseName}.${schemaName}.${tableName}``. "
      + "Special-meaning characters ``\\``, ``$``, ``{``, and ``}`` must be escaped with ``\\`` "
      + "when not intended to be part of a template variable. "
      + "May be blank only when a redo log topic is specified, in which case the connector will "
      + "only write to the redo log topic.";

  public static final String TABLE_INCLUSION_REGEX_CONFIG = "table.inclusion.regex";
  private static final String TABLE_INCLUSION_REGEX_DISPLAY = "Table Inclusion Regex";
  private static final String TABLE_INCLUSION_REGEX_DOC =
      "A Java regular expression that matches the schema-qualified names of the tables (e.g., "
          + "``dbo.Customers``) to be captured. For example, "
          + "``dbo[.](table1|orders|customers)``. Matches are case-sensitive.";

  public static final String TABLE_EXCLUSION_REGEX_CONFIG = "table.exclusion.regex";
  private static final String TABLE_EXCLUSION_REGEX_DISPLAY = "Table Exclusion Regex";
  private static final String TABLE_EXCLUSION_REGEX_DOC =
      "A Java regular expression that matches the schema-qualified names of the tables (e.g., "
          + "``dbo.Customers``) not to be captured. For example, "
          + "``dbo[.](table1|orders|customers)``. Matches are case-sensitive. "
          + "The exclusion pattern is applied after the inclusion pattern. "
          + "A blank regex (the default) implies no exclusions.";
  /**
   * Blank by default; tableExclusionPattern() compiles whatever value is configured, blank
   * included, whenever change events are captured.
   */
  static final String TABLE_EXCLUSION_REGEX_DEFAULT = "";


  /**
   * Builds a validator that compiles the value with RE2J, the same engine tableInclusionPattern()
   * and tableExclusionPattern() use later, so a pattern accepted here also compiles there; any
   * compile error becomes a ConfigException that carries the key, the value and the parser
   * message. The definitions combine it with nullOrBlank() through Validators.anyOf.
   */
  private static ConfigDef.Validator tableRegexValidator() {
    return new ConfigDef.Validator() {
      @Override
      public void ensureValid(String name, Object value) {
        try {
          com.google.re2j.Pattern.compile(value.toString());
        } catch (Exception e) {
          throw new ConfigException(
              name,
              value,
              String.format("Must be a valid regular expression pattern: %s", e.getMessage())
          );
        }
      }

      @Override
      public String toString() {
        // Shown as the description of valid values when the config documentation is generated.
        return "a valid Java regular expression";
      }
    };
  }

  /**
   * Builds a validator for retry.error.codes that accepts a List whose every entry parses as a
   * non-negative int. A null value or a non-list fails at once; otherwise each entry is parsed
   * with Integer.parseInt, and any failure there, a negative number, or a non-String element is
   * caught below and rethrown as one ConfigException naming the key and the whole value. Example:
   * 12505,12528 passes, 12505,-5 fails, and an empty list passes because the loop has nothing to
   * check.
   */
  private static ConfigDef.Validator listIntegerValidator() {
    return (name, value) -> {
      if (null == value || !(value instanceof List)) {
        throw new ConfigException(name, "Must be a list and cannot be null.");
      }
      try {
        // Unchecked cast; a non-String element raises ClassCastException while iterating, which
        // the catch below turns into the same ConfigException as a bad number.
        List<String> errorCodes = (List<String>) value;
        for (String errorCode : errorCodes) {
          int retryErrorCode = Integer.parseInt(errorCode);
          if (retryErrorCode < 0) {
            // Thrown only to reach the catch below; its message is the offending entry, so -5 ends
            // up as "Must be a valid non negative integer: -5".
            throw new ConfigException(errorCode);
          }
        }
      } catch (Exception e) {
        throw new ConfigException(
            name,
            value,
            String.format("Must be a valid non negative integer: %s", e.getMessage())
        );
      }
    };
  }

  public static final String TABLE_TASK_RECONFIG_CHECKING_INTERVAL_MS_CONFIG =
      "table.task.reconfig.checking.interval.ms";
  private static final String TABLE_TASK_RECONFIG_CHECKING_INTERVAL_MS_DISPLAY = "Table Task "
      + "Reconfiguration Checking Interval";
  private static final String TABLE_TASK_RECONFIG_CHECKING_INTERVAL_MS_DOC = "The interval for the "
      + "background monitoring thread to examine changes to table set and reconfigure table "
      + "placement if necessary. The default is 5 minutes.";
  /**
   * Five minutes in milliseconds, 300000; the definition rejects anything below one minute.
   */
  private static final long TABLE_TASK_RECONFIG_CHECKING_INTERVAL_MS_DEFAULT =
      Duration.ofMinutes(5).toMillis();

  public static final String TABLE_RPS_LOGGING_INTERVAL_MS_CONFIG =
      "table.rps.logging.interval.ms";
  private static final String TABLE_RPS_LOGGING_INTERVAL_MS_DISPLAY = "Table RPS Logging Interval";
  private static final String TABLE_RPS_LOGGING_INTERVAL_MS_DOC = "The interval for the background "
      + "thread to log current RPS of each table";
  /**
   * Sixty seconds in milliseconds, 60000; the definition rejects anything below ten seconds.
   */
  private static final long TABLE_RPS_LOGGING_INTERVAL_MS_DEFAULT =
      Duration.ofSeconds(60).toMillis();

  public static final String CORRUPTION_TOPIC_CONFIG = "redo.log.corruption.topic";
  private static final String CORRUPTION_TOPIC_DISPLAY = "Redo Log Corruption Topic";
  private static final String CORRUPTION_TOPIC_DOC =
      "The name of the Kafka topic where the connector records events describing corruption in the"
      + " Oracle redo log, indicating missed data. This topic is also where unparsable statements"
      + " are published when ``behavior.on.unparsable.statement`` is set to ``write``."
      + " A blank topic name (the default) means this information will not be written to Kafka.";
  /**
   * Blank means the constructor leaves corruptionTopicName empty, so corruptionTopicName() returns
   * Optional.empty().
   */
  static final String CORRUPTION_TOPIC_DEFAULT = "";

  public static final String REDO_LOG_TOPIC_CONFIG = "redo.log.topic.name";
  private static final String REDO_LOG_TOPIC_DISPLAY = "Redo Log Topic";
  private static final String REDO_LOG_TOPIC_DOC =
      "The name of the Kafka topic to which the connector will record all raw redo log events. A "
      + "blank topic name (the default) signals that this information should not be written to "
      + "Kafka.";
  /**
   * Uses only connectorName and databaseName, the two variables the redo log topic validator
   * accepts; e.g. connector c1 with database DB1 gives c1-DB1-redo-log, which redoLogTopicName()
   * then passes through topic-name sanitising.
   */
  static final String REDO_LOG_TOPIC_DEFAULT = "${connectorName}-${databaseName}-redo-log";

  public static final String ARCHIVE_LOG_DEST_NAME_CONFIG = "log.mining.archive.destination.name";
  private static final String ARCHIVE_LOG_DEST_NAME_DISPLAY =
      "Archived redo log destination name";
  private static final String ARCHIVE_LOG_DEST_NAME_DOC =
      "The name of the log archive destination to use when mining archived redo logs. You can "
          + "configure the connector to use a  specific destination using the destination name,"
          + " for example, LOG_ARCHIVE_DEST_2. This is only applicable for Oracle database "
          + "versions 19c and later.";
  /**
   * Blank maps to Optional.empty() in archiveLogDestinationName().
   */
  static final String ARCHIVE_LOG_DEST_NAME_DEFAULT = "";

  public static final String HEARTBEAT_TOPIC_CONFIG = "heartbeat.topic.name";
  private static final String HEARTBEAT_TOPIC_DISPLAY = "Heartbeat Topic";
  private static final String HEARTBEAT_TOPIC_DOC =
    "The name of the Kafka topic to which the connector will record heartbeat events after almost "
        + "once in a heartbeat.interval.ms milliseconds value. Note that, if heartbeat"
        + ".interval.ms is set to 0,"
      + " then no heartbeat messages would be sent and this topic won't be automatically created";
  /**
   * Resolved by heartbeatTopicName(); the same topic is returned by
   * emptySnapshotOffsetTopicName().
   */
  static final String HEARTBEAT_TOPIC_DEFAULT = "${connectorName}-${databaseName}-heartbeat-topic";

  public static final String START_FROM_CONFIG = "start.from";
  private static final String START_FROM_DISPLAY = "Start From";
  private static final String START_FROM_DOC =
      "What the connector should do when it starts for the first time. The value is either the "
      + "literal ``snapshot`` (default), the literal ``current``, the literal ``force_current``. "
      + "an Oracle System Change Number (SCN), or a database timestamp in the form "
      + "``DD-MON-YYYY HH24:MI:SS``. The ``snapshot`` literal instructs the connector to snapshot "
      + "captured tables the first time it is started, then continue processing redo log events "
      + "from the point in time when the snapshot was taken. The ``current`` literal instructs the "
      + "connector to start from the current Oracle SCN without snapshotting. The ``force_current`"
      + "` literal is the same as ``current`` but it will ignore any previously stored offsets when the connector is restarted. This option should only be used to recover the connector when the SCN stored in offsets is no longer available in the Oracle archive logs.";

  /**
   * The lower-case enum name, so the default reads the same as the literal users type;
   * StartFrom.parse() converts the string in the constructor.
   */
  static final String START_FROM_DEFAULT =
      StartFromLiteral.SNAPSHOT.name().toLowerCase(Locale.ROOT);

  public static final String KEY_TEMPLATE_CONFIG = "key.template";
  private static final String KEY_TEMPLATE_DISPLAY = "Key Template";
  private static final String KEY_TEMPLATE_DOC =
      "The template that defines the Kafka record key for each change event. By default the key "
      + "will contain a struct with the primary key fields, or null if the table has no primary or"
      + " unique key.";
  /**
   * Built from one named variable through TaskContext; when a key template consists of a single
   * variable, keyResolver() resolves that variable directly instead of producing interpolated
   * text.
   */
  static final String KEY_TEMPLATE_DEFAULT = TaskContext.variableWithName("primaryKeyStructOrValue");

  public static final String QUERY_TIMEOUT_CONFIG = "query.timeout.ms";
  private static final String QUERY_TIMEOUT_DISPLAY = "Query Timeout (ms)";
  private static final String QUERY_TIMEOUT_DOC =
    "The timeout in milliseconds for any query submitted to Oracle. The default is 5 minutes "
        + "(or 300000 milliseconds). If set to negative values, then the connector will not "
        + "enforce timeout on queries.";
  /**
   * Also drives the driver read timeout: isCappingIdleTime() is true for any value of 0 or more,
   * and jdbcProperties() then sets oracle.jdbc.ReadTimeout to this number in text form; a negative
   * value leaves that property out.
   */
  static final long QUERY_TIMEOUT_DEFAULT = Duration.ofMinutes(5).toMillis();

  public static final String MAX_RETRY_TIME_CONFIG = "max.retry.time.ms";
  private static final String MAX_RETRY_TIME_DISPLAY = "Maximum Retry Time (ms)";
  private static final String MAX_RETRY_TIME_DOC =
      "The maximum time in milliseconds for any Oracle operation to retry. The default is 30 "
      + "minutes (or 1800000 milliseconds).";
  /**
   * Thirty minutes, 1800000 ms; the definition accepts any value down to -1.
   */
  static final long MAX_RETRY_TIME_DEFAULT = Duration.ofMinutes(30).toMillis();

  public static final String RETRY_ERROR_CODES_CONFIG = "retry.error.codes";
  private static final String RETRY_ERROR_CODES_DISPLAY = "Retry Oracle Error Codes";
  private static final String RETRY_ERROR_CODES_DOC =
      "Comma-separated list of Oracle error codes (e.g. 12505, 12528) that will be retried by the "
      + "connector, up to the time defined by ``max.retry.time.ms`` configuration. By default, the "
      + "connector retries in case of a recoverable or transient SQL exception and on certain "
      + "Oracle error codes.";

  public static final String MAX_BUFFER_SIZE_CONFIG = "max.buffer.size";
  private static final String MAX_BUFFER_SIZE_DISPLAY = "Maximum Buffer Size";
  private static final String MAX_BUFFER_SIZE_DOC =
    "The maximum number of records from all snapshot threads and from the redo log that can be "
        + "buffered into batches. The default of 0 means a buffer size will be computed from the "
        + "maximum batch size and number of threads.";
  /**
   * Zero is a sentinel: maxBufferSize() replaces it with the max batch size times the snapshot
   * threads per task, e.g. 1000 × 4 = 4000 with both defaults.
   */
  static final int MAX_BUFFER_SIZE_DEFAULT = 0;

  public static final String MAX_BATCH_SIZE_CONFIG = "max.batch.size";
  private static final String MAX_BATCH_SIZE_DISPLAY = "Maximum Batch Size";
  private static final String MAX_BATCH_SIZE_DOC =
      "The maximum number of records that will be returned by the connector to Connect. The "
      + "connector "
      + "may still return fewer records if no additional records are available.";
  /**
   * Must stay within 100 to 10000 according to the definition's validator.
   */
  static final int MAX_BATCH_SIZE_DEFAULT = 1000;

  public static final String POLL_LINGER_MS_CONFIG = "poll.linger.ms";
  public static final String POLL_LINGER_MS_DISPLAY = "Poll Linger Milliseconds";
  /**
   * Five seconds; pollLinger() uses poll.linger.ms only when it appears in the raw settings,
   * otherwise it falls back to max.batch.timeout.ms.
   */
  public static final long POLL_LINGER_MS_DEFAULT = Duration.ofSeconds(5).toMillis();
  protected static final String POLL_LINGER_MS_DOC =
      "The maximum time to wait for a record before returning an empty batch. "
          + "The default is 5 seconds.";

  public static final String HEARTBEAT_INTERVAL_MS_CONFIG = "heartbeat.interval.ms";
  public static final String HEARTBEAT_INTERVAL_MS_DISPLAY = "Heartbeat Interval Milliseconds";
  /**
   * Zero disables heartbeats, and shouldPublishOffsetForEmptySnapshot() is true only for a value
   * above zero.
   */
  public static final long HEARTBEAT_INTERVAL_MS_DEFAULT = 0L;
  protected static final String HEARTBEAT_INTERVAL_MS_DOC =
      "The interval after which the connector would send heartbeats to a heartbeat topic "
      + "configured via heartbeat.topic.name config. Setting this config to 0 would disable this "
      + "heartbeating mechanism from the connector.";

  public static final String MAX_BATCH_TIMEOUT_MS_CONFIG = "max.batch.timeout.ms";
  public static final String MAX_BATCH_TIMEOUT_MS_DISPLAY = "Poll Linger Milliseconds";
  /**
   * Same five seconds as the poll linger default, so pollLinger() returns five seconds when
   * neither key is set.
   */
  public static final long MAX_BATCH_TIMEOUT_MS_DEFAULT = POLL_LINGER_MS_DEFAULT;
  protected static final String MAX_BATCH_TIMEOUT_MS_DOC =
      "Deprecated. Use ``poll.linger.ms`` instead.";


  public static final String REDO_LOG_POLL_INTERVAL_CONFIG = "redo.log.poll.interval.ms";
  private static final String REDO_LOG_POLL_INTERVAL_DISPLAY = "Redo Log Poll Interval (ms)";
  private static final String REDO_LOG_POLL_INTERVAL_DOC =
    "The interval between polls to retrieve the database redo log events. This has no effect when "
        + "continuous mine is available and enabled. The default is 1 second (or 1000 milliseconds)";
  /**
   * Held as an int although the key is a LONG; ConfigDef accepts an Integer default for a LONG key
   * and converts it to a Long when parsing.
   */
  static final int REDO_LOG_POLL_INTERVAL_DEFAULT = (int) Duration.ofSeconds(1).toMillis();

  public static final String REDO_LOG_STARTUP_POLLING_LIMIT_CONFIG =
      "redo.log.startup.polling.limit.ms";
  private static final String REDO_LOG_STARTUP_POLLING_LIMIT_DISPLAY =
      "Redo Log Startup Polling Limit (ms)";
  private static final String REDO_LOG_STARTUP_POLLING_LIMIT_DOC =
    "The amount of time to wait for the redo log to be present on connector startup. This is only"
        + " relevant when connector is configured to capture change events. The default is 5 minutes"
        + " (or 300000 milliseconds)";
  /**
   * Five minutes, 300000 ms, stored as an int default for a LONG key in the same way as the poll
   * interval.
   */
  static final int REDO_LOG_STARTUP_POLLING_LIMIT_DEFAULT = (int)
      Duration.ofMinutes(5).toMillis();

  public static final String REDO_LOG_INITIAL_DELAY_INTERVAL_MS_CONFIG =
      "redo.log.initial.delay.interval.ms";
  private static final String REDO_LOG_INITIAL_DELAY_INTERVAL_MS_DISPLAY =
      "Redo Log Initial Delay Interval (ms)";
  private static final String REDO_LOG_INITIAL_DELAY_INTERVAL_MS_DOC =
      "The amount of time to wait for in flight transactions to complete after the initial "
      + "snapshot is taken, before the initial startup of reading redo logs. Only relevant "
      + "on cold start when connector is configured to capture change events.";
  static final long REDO_LOG_INITIAL_DELAY_INTERVAL_MS_DEFAULT = 0;

  public static final String SNAPSHOT_ROW_FETCH_SIZE_CONFIG = "snapshot.row.fetch.size";
  private static final String SNAPSHOT_ROW_FETCH_SIZE_DISPLAY = "Snapshot Row Fetch Size";
  private static final String SNAPSHOT_ROW_FETCH_SIZE_DOC =
      "The number of rows to provide as a hint to the JDBC driver when fetching table rows in a "
      + "snapshot. A value of 0 disables this hint.";
  /**
   * Passed to the driver as a fetch-size hint for snapshot queries; the definition allows 0 and
   * up.
   */
  private static final int SNAPSHOT_ROW_FETCH_SIZE_DEFAULT = 2_000;

  public static final String SNAPSHOT_BY_PARTITIONS_CONFIG = "snapshot.by.table.partitions";
  private static final String SNAPSHOT_BY_PARTITIONS_DISPLAY = "Snapshot By Partitions";
  private static final String SNAPSHOT_BY_PARTITIONS_DOC =
      "Whether the connector should perform snapshots on each table partition if the table is "
          + "defined to use partitions. This is ``false`` by default, meaning that one snapshot "
          + "is performed on each table in its entirety.";
  static final boolean SNAPSHOT_BY_PARTITIONS_DEFAULT = false;

  public static final String SNAPSHOT_THREADS_PER_TASK_CONFIG = "snapshot.threads.per.task";
  private static final String SNAPSHOT_THREADS_PER_TASK_DISPLAY = "Snapshot Threads Per Task";
  private static final String SNAPSHOT_THREADS_PER_TASK_DOC =
    "The number of threads that can be used in each task to perform snapshots. This is only used "
        + "in each task the value is larger than the number of tables assigned to that task. "
        + "The default is 4.";
  static final int SNAPSHOT_THREADS_PER_TASK_DEFAULT = 4;

  public static final String REDO_LOG_ROW_FETCH_SIZE_CONFIG = "redo.log.row.fetch.size";
  private static final String REDO_LOG_ROW_FETCH_SIZE_DISPLAY = "Redo Log Row Fetch Size";
  private static final String REDO_LOG_ROW_FETCH_SIZE_DOC =
      "The number of rows to provide as a hint to the JDBC driver when fetching rows from the "
      + "redo log. A value of 0 disables this hint.";
  /**
   * The key is defined with this value of 10; redoLogFetchSize() substitutes the 1000 below only
   * when continuous mining is unavailable and the user did not set the key.
   */
  public static final int REDO_LOG_ROW_FETCH_SIZE_DEFAULT_FOR_WITH_CONTINUOUS_MINING = 10;
  public static final int REDO_LOG_ROW_FETCH_SIZE_DEFAULT_FOR_WITHOUT_CONTINUOUS_MINING = 1_000;

  public static final String REDO_LOG_POLL_FIELDS_INCLUDE_CONFIG =
      "redo.log.row.poll.fields.include";
  private static final String REDO_LOG_POLL_FIELDS_INCLUDE_DISPLAY = "Included fields";
  private static final String REDO_LOG_POLL_FIELDS_INCLUDE_DOC =
      "Comma-separated list of the fields to include in the redo log";

  public static final String REDO_LOG_POLL_FIELDS_EXCLUDE_CONFIG =
      "redo.log.row.poll.fields.exclude";
  private static final String REDO_LOG_POLL_FIELDS_EXCLUDE_DISPLAY = "Excluded fields";
  private static final String REDO_LOG_POLL_FIELDS_EXCLUDE_DOC =
      "Comma-separated list of the fields to exclude from the redo log";

  public static final String REDO_LOG_ROW_POLL_USERNAME_INCLUDE_CONFIG =
      "redo.log.row.poll.username.include";
  private static final String REDO_LOG_ROW_POLL_USERNAME_INCLUDE_DISPLAY =
      "Include changes from set of database users";
  private static final String REDO_LOG_ROW_POLL_USERNAME_INCLUDE_DOC =
      "A comma-separated list of database usernames. When this property is set, the connector"
      + " captures changes only from the specified set of database users."
      + "You cannot set this property along with the redo.log.row.poll.username.exclude"
      + " property";

  public static final String REDO_LOG_ROW_POLL_USERNAME_EXCLUDE_CONFIG =
      "redo.log.row.poll.username.exclude";
  private static final String REDO_LOG_ROW_POLL_USERNAME_EXCLUDE_DISPLAY =
      "Exclude changes from set of database users";
  private static final String REDO_LOG_ROW_POLL_USERNAME_EXCLUDE_DOC =
      "A comma-separated list of database usernames. When this property is set, the connector"
      + " captures changes only from database users that are not specified in this list."
      + "You cannot set this property along with the redo.log.row.poll.username.include"
      + " property";

  public static final String REDO_LOG_POLL_FILTER_CONFIG = "redo.log.row.poll.filter";
  private static final String REDO_LOG_POLL_FILTER_DISPLAY = "Row filter";
  private static final String REDO_LOG_POLL_FILTER_DOC =
      "SQL predicate to include the specific rows";

  /**
   * Key name constant without the usual _CONFIG suffix; its definition is internal with a default
   * of 2 and is read by maxConsecutiveLogSwitches().
   */
  public static final String MAX_CONSECUTIVE_LOG_SWITCHES =
      "archive.only.mining.on.consecutive.log.switches.threshold";
  private static final String MAX_CONSECUTIVE_LOG_SWITCHES_DISPLAY =
      "Maximum number of consecutive log switches after which the connector mines only the"
      + " archived redo log files before reverting to mining "
      + "online and archived redo log files";
  private static final String MAX_CONSECUTIVE_LOG_SWITCHES_DOC =
      "Maximum number of consecutive log switches after which the connector mines only the"
      + " archived redo log files before reverting to mining online and archived redo log files."
      + " Applicable only when use.transaction.begin.for.mining.session is set to true";

  /**
   * Internal key whose default, 8192, is read by archiveOnlyModeRedoLogFileSizeThreshold(); the
   * documentation gives the unit as megabytes.
   */
  private static final String ARCHIVE_ONLY_MODE_LOG_FILE_SIZE_THRESHOLD_CONFIG
      = "archive.only.mining.redo.log.size.threshold";
  private static final String ARCHIVE_ONLY_MODE_LOG_FILE_SIZE_THRESHOLD_DISPLAY =
      "Include only archived redo logs in a mining session if the total size of relevant archived"
          + " redo logs for the session is more than this threshold value (in MB). Applicable only"
          + " when use.transaction.begin.for.mining.session is set to true";
  private static final String ARCHIVE_ONLY_MODE_LOG_FILE_SIZE_THRESHOLD_DOC =
      "Include only archived redo logs in a mining session if the total size of relevant archived"
          + " redo logs for the session is more than this threshold value (in MB). Applicable only"
          + " when use.transaction.begin.for.mining.session is set to true";

  public static final String USE_TRANSACTION_BEGIN_FOR_MINING_SESSION_CONFIG =
      "use.transaction.begin.for.mining.session";
  private static final String USE_TRANSACTION_BEGIN_FOR_MINING_SESSION_DISPLAY =
      "Use minimum of transaction start SCN (if exists) to begin log mining session.";
  private static final String USE_TRANSACTION_BEGIN_FOR_MINING_SESSION_DOC =
      "Set start SCN for log mining session based on if there are active transactions or not. "
          + "This is used only in the without continuous mining mode";

  public static final String LOG_MINING_END_SCN_DEVIATION_MS =
      "log.mining.end.scn.deviation.ms";
  /**
   * Two defaults for one key: 0 is the ConfigDef default, while logMiningEndScnDeviation(true)
   * returns 3000 whenever the key is missing from the raw settings, even though getLong would
   * yield 0.
   */
  public static final long LOG_MINING_END_SCN_DEVIATION_MS_DEFAULT = 0L;
  public static final long LOG_MINING_END_SCN_DEVIATION_MS_RAC_DEFAULT = 3000L;
  private static final String LOG_MINING_END_SCN_DEVIATION_MS_DISPLAY =
      "Time-based deviation (ms) to apply to end SCN of log mining sessions. Applicable only for "
          + "Oracle database versions 19c and later ";
  private static final String LOG_MINING_END_SCN_DEVIATION_MS_DOC =
      "Calculates the end SCN of log mining sessions as the approximate SCN that corresponds to "
          + "the point in time that is log.mining.end.scn.deviation.ms milliseconds before the "
          + "current SCN obtained from the database. The default value is set to 3 seconds on RAC"
          + " environments, and not set otherwise. "
          + "This configuration is applicable only for Oracle database versions 19c and later.\n "
          + "Setting this configuration to a lower value on a RAC environment introduces the "
          + "potential for data loss at high load. A higher value increases the end to end latency"
          + " for change events.";


  public static final String OUTPUT_TABLE_NAME_FIELD_CONFIG = "output.table.name.field";
  private static final String OUTPUT_TABLE_NAME_FIELD_DISPLAY = "Output Table Name Field";
  private static final String OUTPUT_TABLE_NAME_FIELD_DOC =
      "The name of the field in the change record written to Kafka that contains the "
      + "schema-qualified name of the affected Oracle table (e.g., ``dbo.Customers``). "
      + "A blank value signals that this field should not be included in the change records.";
  /**
   * Non-blank output-field defaults are kept by changeRecordAdditionalFieldConfigs(), so the
   * table, SCN, op type, op timestamp, current timestamp, row ID and username fields appear unless
   * set blank.
   */
  static final String OUTPUT_TABLE_NAME_FIELD_DEFAULT = "table";

  public static final String OUTPUT_SCN_FIELD_CONFIG = "output.scn.field";
  private static final String OUTPUT_SCN_FIELD_DISPLAY = "Output SCN Field";
  private static final String OUTPUT_SCN_FIELD_DOC =
      "The name of the field in the change record written to Kafka that contains the Oracle system"
      + " change number (SCN) when this change was made. A blank value signals that this field "
      + "should not be included in the change records.";
  static final String OUTPUT_SCN_FIELD_DEFAULT = "scn";

  public static final String OUTPUT_COMMIT_SCN_FIELD_CONFIG = "output.commit.scn.field";
  private static final String OUTPUT_COMMIT_SCN_FIELD_DISPLAY = "Output Commit SCN Field";
  private static final String OUTPUT_COMMIT_SCN_FIELD_DOC =
      "The name of the field in the change record written to Kafka that contains the Oracle system "
          + "change number (SCN) when this transaction was committed. "
          + "A blank value signals that this field should not be included in the change records.";
  /**
   * Blank by default, so the commit SCN field is left out of the change-record maps unless
   * configured.
   */
  static final String OUTPUT_COMMIT_SCN_FIELD_DEFAULT = "";

  public static final String OUTPUT_BEFORE_STATE_FIELD_CONFIG = "output.before.state.field";
  private static final String OUTPUT_BEFORE_STATE_FIELD_DISPLAY = "Output Before State Field";
  private static final String OUTPUT_BEFORE_STATE_FIELD_DOC =
      "The name of the field in the change record written to Kafka that contains the before state "
      + "of changed database rows for an update operation."
      + "A blank value signals that this field should not be included in the change records.";
  /**
   * Not among CHANGE_RECORD_ADDITIONAL_FIELD_CONFIGS and defined without a name validator;
   * shouldIncludeBeforeState() checks whether it is blank and outputBeforeStateFieldName() returns
   * it.
   */
  static final String OUTPUT_BEFORE_STATE_FIELD_DEFAULT = "";

  public static final String OUTPUT_OP_TYPE_FIELD_CONFIG = "output.op.type.field";
  private static final String OUTPUT_OP_TYPE_FIELD_DISPLAY = "Output Operation Type Field";
  private static final String OUTPUT_OP_TYPE_FIELD_DOC =
      "The name of the field in the change record written to Kafka that contains the operation "
      + "type for this change event. A blank value signals that this field should not be included "
      + "in the change records.";
  static final String OUTPUT_OP_TYPE_FIELD_DEFAULT = "op_type";

  public static final String OUTPUT_OP_TIMESTAMP_FIELD_CONFIG = "output.op.ts.field";
  private static final String OUTPUT_OP_TIMESTAMP_FIELD_DISPLAY =
      "Output Operation Timestamp Field";
  private static final String OUTPUT_OP_TIMESTAMP_FIELD_DOC =
      "The name of the field in the change record written to Kafka that contains the operation "
      + "timestamp for this change event. A blank value signals that this field should not be "
      + "included in the change records.";
  static final String OUTPUT_OP_TIMESTAMP_FIELD_DEFAULT = "op_ts";

  public static final String OUTPUT_CURRENT_TIMESTAMP_FIELD_CONFIG = "output.current.ts.field";
  private static final String OUTPUT_CURRENT_TIMESTAMP_FIELD_DISPLAY =
      "Output Current Timestamp Field";
  private static final String OUTPUT_CURRENT_TIMESTAMP_FIELD_DOC =
      "The name of the field in the change record written to Kafka that contains the connector's "
      + "timestamp when this change event was processed. A blank value signals that this field "
      + "should not be included in the change records.";
  static final String OUTPUT_CURRENT_TIMESTAMP_FIELD_DEFAULT = "current_ts";

  public static final String OUTPUT_ROW_ID_FIELD_CONFIG = "output.row.id.field";
  private static final String OUTPUT_ROW_ID_FIELD_DISPLAY = "Output Row ID Field";
  private static final String OUTPUT_ROW_ID_FIELD_DOC =
      "The name of the field in the change record written to Kafka that contains the row ID of the "
      + "table changed "
      + "by this event. A blank value signals that this field should not be included in the "
      + "change records.";
  static final String OUTPUT_ROW_ID_FIELD_DEFAULT = "row_id";

  public static final String OUTPUT_TXN_USERNAME_FIELD_CONFIG = "output.username.field";
  private static final String OUTPUT_TXN_USERNAME_FIELD_DISPLAY = "Output Username Field";
  private static final String OUTPUT_TXN_USERNAME_FIELD_DOC =
      "The name of the field in the change record written to Kafka that contains the name of the "
      + "Oracle user that executed the transaction that resulted in this change. A blank value"
      + " signals that this field should not be included in the change records.";
  static final String OUTPUT_TXN_USERNAME_FIELD_DEFAULT = "username";

  public static final String OUTPUT_REDO_FIELD_CONFIG = "output.redo.field";
  private static final String OUTPUT_REDO_FIELD_DISPLAY = "Output Redo Field";
  private static final String OUTPUT_REDO_FIELD_DOC =
      "The name of the field in the change record written to Kafka that contains the original redo"
      + " DML statement from which this change record was created. "
      + "A blank value signals that this field should not be included in the change records. ";
  static final String OUTPUT_REDO_FIELD_DEFAULT = "";

  public static final String OUTPUT_UNDO_FIELD_CONFIG = "output.undo.field";
  private static final String OUTPUT_UNDO_FIELD_DISPLAY = "Output Undo Field";
  private static final String OUTPUT_UNDO_FIELD_DOC =
      "The name of the field in the change record written to Kafka that contains the original undo"
      + " DML statement that effectively undoes this change and represents the \"before\" state "
      + "of the row. A blank value signals that this field should not be included in the change "
      + "records.";
  static final String OUTPUT_UNDO_FIELD_DEFAULT = "";

  public static final String OUTPUT_OP_TYPE_READ_VALUE_CONFIG = "output.op.type.read.value";
  private static final String OUTPUT_OP_TYPE_READ_VALUE_DISPLAY = "Output Operation Type Read "
      + "Value";
  private static final String OUTPUT_OP_TYPE_READ_VALUE_DOC =
      "The value of the "
      + "operation type for a read (snapshot) change event. By default this is \"R\".";
  /**
   * Operation type values are checked with fieldNameValidator() and are returned together, one per
   * key, by outputOpTypeValueConfigs().
   */
  static final String OUTPUT_OP_TYPE_READ_VALUE_DEFAULT = "R";

  public static final String OUTPUT_OP_TYPE_INSERT_VALUE_CONFIG = "output.op.type.insert.value";
  private static final String OUTPUT_OP_TYPE_INSERT_VALUE_DISPLAY = "Output Operation Type Insert "
      + "Value";
  private static final String OUTPUT_OP_TYPE_INSERT_VALUE_DOC =
      "The value of the "
      + "operation type for an insert change event. By default this is \"I\".";
  static final String OUTPUT_OP_TYPE_INSERT_VALUE_DEFAULT = "I";

  public static final String OUTPUT_OP_TYPE_UPDATE_VALUE_CONFIG = "output.op.type.update.value";
  private static final String OUTPUT_OP_TYPE_UPDATE_VALUE_DISPLAY = "Output Operation Type Update "
      + "Value";
  private static final String OUTPUT_OP_TYPE_UPDATE_VALUE_DOC =
      "The value of the "
      + "operation type for an update change event. By default this is \"U\".";
  static final String OUTPUT_OP_TYPE_UPDATE_VALUE_DEFAULT = "U";

  public static final String OUTPUT_OP_TYPE_DELETE_VALUE_CONFIG = "output.op.type.delete.value";
  private static final String OUTPUT_OP_TYPE_DELETE_VALUE_DISPLAY = "Output Operation Type Delete "
      + "Value";
  private static final String OUTPUT_OP_TYPE_DELETE_VALUE_DOC =
      "The value of the "
      + "operation type for a delete change event. By default this is \"D\".";
  static final String OUTPUT_OP_TYPE_DELETE_VALUE_DEFAULT = "D";

  public static final String OUTPUT_OP_TYPE_TRUNCATE_VALUE_CONFIG = "output.op.type.truncate.value";
  private static final String OUTPUT_OP_TYPE_TRUNCATE_VALUE_DISPLAY = "Output Operation Type "
      + "Truncate Value";
  private static final String OUTPUT_OP_TYPE_TRUNCATE_VALUE_DOC =
      "The value of the "
      + "operation type for a truncate change event. By default this is \"T\".";
  static final String OUTPUT_OP_TYPE_TRUNCATE_VALUE_DEFAULT = "T";

  public static final String EMIT_TOMBSTONE_ON_DELETE_CONFIG = "emit.tombstone.on.delete";
  private static final String EMIT_TOMBSTONE_ON_DELETE_DISPLAY = "Emit Tombstone On Delete";
  private static final String EMIT_TOMBSTONE_ON_DELETE_DOC =
      "If true, delete operations emit a tombstone record with null value.";
  private static final boolean EMIT_TOMBSTONE_ON_DELETE_DEFAULT = false;

  public static final String LOB_TOPIC_NAME_TEMPLATE_CONFIG = "lob.topic.name.template";
  private static final String LOB_TOPIC_NAME_TEMPLATE_DISPLAY = "LOB Topic Name Template";
  /**
   * Blank by default, so shouldCaptureLobObjects() is false and the constructor leaves
   * lobTopicNameTemplate empty.
   */
  private static final String LOB_TOPIC_NAME_TEMPLATE_DEFAULT = "";
  private static final String LOB_TOPIC_NAME_TEMPLATE_DOC =
          "The template that defines the name of the Kafka topic to which LOB objects should be "
          + "written. The value can be a constant if all LOB objects from all captured tables are "
          + "to be written to one topic, or the value can include any supported template variables,"
          + " including ``${columnName}``, ``${databaseName}``, "
          + "``${schemaName}``, ``${tableName}``, ``${connectorName}``, etc. The default is "
          + "empty, which will ignore all LOB type columns if any exist on captured tables. "
          + "Special-meaning characters ``\\``, ``$``, ``{``, and ``}`` must be escaped with ``\\``"
          + " when not intended to be part of a template variable.";

  public static final String ENABLE_LARGE_LOB_OBJECT_SUPPORT_CONFIG =
      "enable.large.lob.object.support";
  private static final String ENABLE_LARGE_LOB_OBJECT_SUPPORT_DISPLAY =
      "Enable Large LOB Object Support";
  private static final boolean ENABLE_LARGE_LOB_OBJECT_SUPPORT_DEFAULT = false;
  private static final String ENABLE_LARGE_LOB_OBJECT_SUPPORT_DOC =
      "If true, the connector will support large LOB objects that are split across multiple redo "
      + "log records. The connector will emit commit messages to the redo log topic and use these "
      + "commit messages to track when a large LOB object can be emitted to the LOB topic.";

  public static final String BEHAVIOR_ON_DICTIONARY_MISMATCH =
      "behavior.on.dictionary.mismatch";
  private static final String BEHAVIOR_ON_DICTIONARY_MISMATCH_DISPLAY =
      "Behavior on Dictionary Mismatch";
  /**
   * Parsed by BehaviorOnFail, the same enum used for unparsable statements, whose recommender
   * lists fail, log and write.
   */
  private static final String BEHAVIOR_ON_DICTIONARY_MISMATCH_DEFAULT =
      BehaviorOnFail.FAIL.name().toLowerCase(Locale.ROOT);
  private static final String BEHAVIOR_ON_DICTIONARY_MISMATCH_DOC =
      "Specifies the desired behavior when the connector is not able to parse the value of a "
      + "column due to a dictionary mismatch caused by DDL statement. This can happen if the "
      + "``online`` dictionary mode is specified but the connector is streaming "
      + "historical data recorded before DDL changes occurred. "
      + "The default option ``fail`` will cause the connector task to fail. "
      + "The ``log`` option will log the unparsable record and skip "
      + "the problematic record without failing the connector task.";
  private static final ConfigDef.Recommender BEHAVIOR_ON_DICTIONARY_MISMATCH_RECOMMENDER =
      Recommenders.enumValues(BehaviorOnFail.class);

  public static final String BEHAVIOR_ON_UNPARSABLE_STATEMENT = "behavior.on.unparsable.statement";
  private static final String BEHAVIOR_ON_UNPARSABLE_STATEMENT_DISPLAY =
      "Behavior on Unparsable Statement";
  private static final String BEHAVIOR_ON_UNPARSABLE_STATEMENT_DEFAULT =
      BehaviorOnFail.FAIL.name().toLowerCase(Locale.ROOT);
  private static final String BEHAVIOR_ON_UNPARSABLE_STATEMENT_DOC =
      "Specifies the desired behavior when the connector encounters a SQL statement that could "
      + "not be parsed. "
      + "The default option ``fail`` will cause the connector task to fail. "
      + "The ``log`` option will log the unparsable statement and skip "
      + "the problematic record without failing the connector task. "
      + "The ``write`` option, in addition to logging the statement, will publish the unparsable "
      + "SQL statement to corruption topic (configured by `redo.log.corruption.topic`), "
      + "and skip the problematic record without failing the connector task. "
      + "If the ``write`` option is selected, but redo.log.corruption.topic is not configured, it"
      + " defaults to ``log``.";
  private static final ConfigDef.Recommender BEHAVIOR_ON_UNPARSABLE_STATEMENT_RECOMMENDER =
      Recommenders.enumValues(BehaviorOnFail.class);

  /**
   * Every Kafka consumer key copied by addRedoLogConsumerConfigs() is renamed under this prefix,
   * and consumerConfigBase() strips it again; e.g. redo.log.consumer.bootstrap.servers becomes
   * bootstrap.servers in the consumer map.
   */
  public static final String REDO_LOG_CONSUMER_PREFIX = "redo.log.consumer.";

  public static final String REDO_LOG_CONSUMER_BOOTSTRAP_SERVER_CONFIG =
      REDO_LOG_CONSUMER_PREFIX + ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG;

  private static final String REDO_LOG_CONSUMER_BOOTSTRAP_SERVER_DOC =
      "A list of host/port pairs to use for establishing the initial connection to the Kafka "
      + "cluster with the redo log topic. The client will make use of all servers irrespective of "
      + "which servers are specified here for bootstrapping\u2014this list only "
      + "impacts the initial hosts used to discover the full set of servers. This list should be "
      + "in the form ``host1:port1,host2:port2,...``. Since these servers are just used for the "
      + "initial connection to discover the full cluster membership (which may change dynamically)"
      + ", this list need not contain the full set of servers (you may want more than one, though, "
      + "in case a server is down).";

  public static final String TASKS_MAX_CONFIG = "tasks.max";
  private static final String TASKS_MAX_DOC =
      "Maximum number of tasks to use for this connector.";
  public static final int TASKS_MAX_DEFAULT = 1;
  /**
   * Lower bound for tasks.max, enforced with ConfigDef.Range.atLeast; tasksMax() and maxTasks()
   * read the same key.
   */
  private static final int TASKS_MIN_CONFIG = 1;
  private static final String TASK_MAX_DISPLAY = "Tasks max";

  public static final String DB_TIMEZONE_CONFIG = "db.timezone";
  private static final String DB_TIMEZONE_DOC =
      "Default timezone to assume when parsing Oracle DATE and TIMESTAMP types for which timezone "
      + "info is not available. For example, if db.timezone=UTC, data of both DATE and TIMESTAMP "
      + "will be parsed as if in UTC timezone. The value has to be a valid java.util.TimeZone ID.";
  /**
   * Resolved once in the constructor with TimeZone.getTimeZone after the time zone validator has
   * accepted it.
   */
  public static final String DB_TIMEZONE_DEFAULT = "UTC";
  private static final String DB_TIMEZONE_DISPLAY = "Database Timezone";

  public static final String DB_TIMEZONE_DATE_CONFIG = "db.timezone.date";
  private static final String DB_TIMEZONE_DATE_DOC =
      "Default timezone to assume when parsing Oracle DATE type for which timezone info is not "
      + "available. If this is set, the value will overwrite the value of db.timezone for DATE "
      + "type. For example, if db.timezone=UTC and db.timezone.date=America/Los_Angeles, data of "
      +  "TIMESTAMP type will be parsed as if in UTC timezone, and data of DATE type will be "
      + "parsed as if in America/Los_Angeles timezone. The value has to be a va.util.TimeZone ID.";
  /**
   * The key defaults to null, and the constructor then leaves defaultTimezoneDate() returning null
   * instead of a TimeZone.
   */
  private static final String DB_TIMEZONE_DATE_DISPLAY = "Database Timezone for DATE Type";

  public static final String VALUE_CONVERTER_CLASS_CONFIG = "value.converter";
  public static final String VALUE_CONVERTER_CLASS_DOC =
      "Converter class used to convert between Kafka Connect format and the serialized form that "
      + "is written to Kafka. This controls the format of the values in messages written to or "
      + "read from Kafka, and since this is independent of connectors it allows any connector to "
      + "work with any serialization format. Examples of common formats include JSON and Avro.";
  public static final String VALUE_CONVERTER_CLASS_DISPLAY = "Value converter class";

  public static final String KEY_CONVERTER_CLASS_CONFIG = "key.converter";
  public static final String KEY_CONVERTER_CLASS_DOC =
          "Converter class used to convert between Kafka Connect format and the serialized form that "
                  + "is written to Kafka. This controls the format of the keys in messages written to or "
                  + "read from Kafka, and since this is independent of connectors it allows any connector to "
                  + "work with any serialization format. Examples of common formats include JSON and Avro.";
  public static final String KEY_CONVERTER_CLASS_DISPLAY = "Key converter class";

  public static final String NUMERIC_MAPPING_CONFIG = "numeric.mapping";
  private static final String NUMERIC_MAPPING_DOC =
      "Map NUMERIC values by precision and optionally scale to primitive or decimal types.\n"
      + "  * Use ``none`` if all NUMERIC columns are to be represented by Connect's DECIMAL "
      + "logical type.\n"
      + "  * Use ``best_fit_or_decimal`` if NUMERIC columns should be cast to Connect's primitive "
      + "type based upon the column's precision and scale. If the precision and scale exceed the "
      + "bounds for any primitive type, Connect's DECIMAL logical type will be used instead.\n"
          + "  * Use ``best_fit_or_double`` if NUMERIC columns should be cast to Connect's "
          + "primitive "
          + "type based upon the column's precision and scale. If the precision and scale exceed"
          + " the "
          + "bounds for any primitive type, Connect's FLOAT64 type will be used instead.\n"
          + "  * Use ``best_fit_or_string`` if NUMERIC columns should be cast to Connect's "
          + "primitive "
          + "type based upon the column's precision and scale. If the precision and scale exceed"
          + " the "
          + "bounds for any primitive type, Connect's STRING type will be used instead.\n"
      + "  * Use ``precision_only`` to map NUMERIC columns based only on the column's precision "
      + "assuming that column's scale is 0.\n"
      + "\n"
      + "The ``none`` option is the default, but may lead to serialization issues since Connect's "
      + "DECIMAL type is mapped to its binary representation. One of the ``best_fit_or`` options "
      + "will often be preferred. For backwards compatibility reasons, the ``best_fit`` option is "
      + "also available. It behaves the same as ``best_fit_or_decimal``";


  /**
   * Lower-case enum name that NumericMapping.get() maps back through its lookup map.
   */
  public static final String NUMERIC_MAPPING_DEFAULT = NumericMapping.NONE.name().toLowerCase(
      Locale.ROOT);
  private static final String NUMERIC_MAPPING_DISPLAY =
      "Map Numeric Values, Integral or Decimal, By Precision and Scale";

  public static final String ORACLE_DATE_MAPPING_CONFIG = "oracle.date.mapping";
  private static final String ORACLE_DATE_MAPPING_DOC =
      "Map Oracle DATE values to Connect types.\n"
      + "  * Use ``date`` if all DATE columns are to be represented by Connect's Date logical "
      + "type.\n"
      + "  * Use ``timestamp`` if DATE columns should be cast to Connect's Timestamp.\n"
      + "  The ``date`` option is the default for backward compatibility. Despite the name "
      + "similarity, Oracle DATE type has different semantics than Connect Date. ``timestamp`` "
      + "will often be preferred for semantic similarity.";

  public static final String ORACLE_SUPPLEMENTAL_LOG_LEVEL_CONFIG =
      "oracle.supplemental.log.level";
  public static final String ORACLE_SUPPLEMENTAL_LOG_LEVEL_DISPLAY =
      "Supplemental Logging level";
  /**
   * Lower-case enum name; supplementalLoggingLevel() converts the configured string back to the
   * enum.
   */
  public static final String ORACLE_SUPPLEMENTAL_LOG_LEVEL_DEFAULT =
      OracleSupplementalLoggingLevel.FULL.name().toLowerCase(Locale.ROOT);
  private static final String ORACLE_SUPPLEMENTAL_LOG_LEVEL_DOC =
      "Database Supplemental logging level at which the connector would operate. If set to "
          + "``full``, the connector validates the same and captures Snapshots and CDC events "
          + "for the specified tables whenever ``table.topic.name.template`` is not set to "
          + "\"\". When it is ``msl``, then the connector only captures snapshots if "
          + "``table.topic.name.template`` is not set to \"\". The redo logs are captured "
          + "irrespective of the setting. This setting defaults to ``full`` supplemental "
          + "logging level mode.";

  public static final String ORACLE_DATE_MAPPING_DEFAULT = DateMapping.DATE.name().toLowerCase(
      Locale.ROOT);
  private static final String ORACLE_DATE_MAPPING_DISPLAY =
      "Map Oracle DATE type to Connect data type";

  private static final ConfigDef.Recommender NUMERIC_MAPPING_RECOMMENDER =
      Recommenders.enumValues(NumericMapping.class);

  private static final ConfigDef.Recommender DATE_MAPPING_RECOMMENDER =
      Recommenders.enumValues(DateMapping.class);

  private static final ConfigDef.Recommender SL_RECOMMENDER =
      Recommenders.enumValues(OracleSupplementalLoggingLevel.class);

  public static final String NUMERIC_DEFAULT_SCALE_CONFIG = "numeric.default.scale";
  private static final String NUMERIC_DEFAULT_SCALE_DOC =
      "The default scale to use for numeric types when the scale cannot be determined.";
  /**
   * Must stay within -127 to 127 according to the definition's validator; read back by
   * numericDefaultScale().
   */
  private static final int NUMERIC_DEFAULT_SCALE_DEFAULT = 127;
  private static final String NUMERIC_DEFAULT_SCALE_DISPLAY = "Numeric Default Scale";

  public static final String RECORD_BUFFER_MODE_CONFIG = "record.buffer.mode";
  private static final String RECORD_BUFFER_MODE_DOC =
      "Where to buffer records that are part of the transaction but may not yet be committed. "
      + "Options are:\n"
      + "  * ``database``: buffer the records in database. This option uses the "
      + "``COMMITTED_DATA_ONLY`` flag to LogMiner so that the connector only receives committed "
      + "records. Transactions that are rolled back or in-progress are filtered out, as are "
      + "internal redo records.\n"
      + "  * ``connector``: buffer uncommitted transactions in connector memory.\n"
      + "The default option is ``connector`` . Use the ``database`` option if the worker where "
      + "redo log processing task (task 0) is running is memory constrained so you would rather "
      + "do buffering in the database. Note, though, that this option increases the database "
      + "memory usage to stage all redo records within a single transaction in memory until "
      + "LogMiner finds the commit record for that transaction. Therefore, it is possible to "
      + "exhaust memory.";
  /**
   * Lower-case enum name; isInMemoryRecordBufferMode() is true only when the configured mode maps
   * to CONNECTOR.
   */
  private static final String RECORD_BUFFER_MODE_DEFAULT =
      RecordBufferMode.CONNECTOR.name().toLowerCase(Locale.ROOT);
  private static final String RECORD_BUFFER_MODE_DISPLAY = "Record Buffer Mode";
  private static final ConfigDef.Recommender RECORD_BUFFER_MODE_RECOMMENDER =
      Recommenders.enumValues(RecordBufferMode.class);

  public static final String ENABLE_METRICS_COLLECTION_CONFIG = "enable.metrics.collection";
  private static final String ENABLE_METRICS_COLLECTION_DOC =
      "If true, the connector records metrics that can be used to gain insight into the connector "
      + "and troubleshoot issues. These metrics can be accessed using Java Management Extensions "
      + "(JMX).";
  private static final Boolean ENABLE_METRICS_COLLECTION_DEFAULT = Boolean.FALSE;
  private static final String ENABLE_METRICS_COLLECTION_DISPLAY =
      "Enable collection of connector specific metrics";

  public static final String LOG_MINING_TRANSACTION_AGE_THRESHOLD_MS_CONFIG =
      "log.mining.transaction.age.threshold.ms";
  private static final String LOG_MINING_TRANSACTION_AGE_THRESHOLD_MS_DOC =
      "Specifies the threshold (in milliseconds) for transaction age. Transaction age is defined "
      + "as the duration the transaction has been open on the database. If the "
          + "transaction age exceeds this threshold then an action is taken depending on the value"
          + " set "
          + "for the ``log.mining.transaction.threshold.breached.action`` configuration. The "
          + "default value is -1, which means that a transaction is retained in the buffer until "
          + "the connector receives the commit or rollback event for the transaction. (Applicable"
          + " only when ``use.transaction.begin.for.mining.session`` is set to ``true``)";
  /**
   * Minus one is the lowest value the validator allows; getLogMiningTransactionAgeThreshold()
   * returns it unchanged.
   */
  private static final long LOG_MINING_TRANSACTION_AGE_THRESHOLD_MS_DEFAULT = -1L;

  private static final String LOG_MINING_TRANSACTION_AGE_THRESHOLD_MS_DISPLAY =
      "Log mining transaction age threshold";

  public static final String LOG_MINING_TRANSACTION_THRESHOLD_ACTION_CONFIG =
      "log.mining.transaction.threshold.breached.action";
  private static final String LOG_MINING_TRANSACTION_THRESHOLD_ACTION_DOC =
      "Specifies the action to take when an active transaction exceeds the threshold defined using"
          + " the ``log.mining.transaction.age.threshold.ms`` configuration. Possible options are:"
          + " ``discard`` and ``warn`` (default). Use ``discard`` to drop long running transactions"
          + " that exceeded the threshold age from the buffer and skip emitting any records "
          + "associated with these transactions. Use ``warn`` to log a warning, mentioning the "
          + "oldest transaction that exceed the threshold. (Applicable only when "
          + "``use.transaction.begin.for.mining.session`` is set to ``true``)";
  /**
   * Lower-case enum name that transactionThresholdBreachedAction() maps back to WARN.
   */
  private static final String LOG_MINING_TRANSACTION_THRESHOLD_ACTION_DEFAULT =
      TransactionThresholdBreachedAction.WARN.name().toLowerCase(Locale.ROOT);
  private static final String LOG_MINING_TRANSACTION_THRESHOLD_ACTION_DISPLAY =
      "Log mining transaction threshold action";
  private static final ConfigDef.Recommender LOG_MINING_TRANSACTION_THRESHOLD_ACTION_RECOMMENDER =
      Recommenders.enumValues(TransactionThresholdBreachedAction.class);

  /**
   * Ten output-field keys whose configured values are split by the three change-record methods
   * below into body fields and headers; the order here is kept by
   * changeRecordAdditionalFieldConfigs(), which uses a LinkedHashMap. The before-state key is not
   * in this list.
   */
  private static final List<String> CHANGE_RECORD_ADDITIONAL_FIELD_CONFIGS =
      ImmutableList.of(
          OUTPUT_TABLE_NAME_FIELD_CONFIG,
          OUTPUT_SCN_FIELD_CONFIG,
          OUTPUT_COMMIT_SCN_FIELD_CONFIG,
          OUTPUT_OP_TYPE_FIELD_CONFIG,
          OUTPUT_OP_TIMESTAMP_FIELD_CONFIG,
          OUTPUT_CURRENT_TIMESTAMP_FIELD_CONFIG,
          OUTPUT_ROW_ID_FIELD_CONFIG,
          OUTPUT_TXN_USERNAME_FIELD_CONFIG,
          OUTPUT_REDO_FIELD_CONFIG,
          OUTPUT_UNDO_FIELD_CONFIG
      );

  /**
   * Five operation type value keys; outputOpTypeValueConfigs() returns all of them whatever their
   * values are.
   */
  private static final List<String> OUTPUT_OP_TYPE_VALUE_CONFIGS = ImmutableList.of(
      OUTPUT_OP_TYPE_READ_VALUE_CONFIG,
      OUTPUT_OP_TYPE_INSERT_VALUE_CONFIG,
      OUTPUT_OP_TYPE_UPDATE_VALUE_CONFIG,
      OUTPUT_OP_TYPE_DELETE_VALUE_CONFIG,
      OUTPUT_OP_TYPE_TRUNCATE_VALUE_CONFIG
  );

  /**
   * Consumer keys that are not offered as redo.log.consumer settings; consumerConfigBase() writes
   * these same five itself, so a user value for any of them would be replaced there.
   */
  private static final Set<String> CONSUMER_CONFIG_EXCLUSIONS =
      ImmutableSet.of(
          ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG,
          ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG,
          ConsumerConfig.AUTO_OFFSET_RESET_CONFIG,
          ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG,
          ConsumerConfig.ALLOW_AUTO_CREATE_TOPICS_CONFIG)
      ;

  protected static final String CONNECTION_GROUP = "Oracle Connection";
  protected static final String REDO_LOG_GROUP = "Oracle Redo Logs";
  protected static final String TABLES_GROUP = "Oracle Tables";
  protected static final String OUTPUT_GROUP = "Output Records";
  protected static final String COMMON_GROUP = "Common";
  protected static final String CONNECTION_POOL_GROUP = "Connection Pooling";

  /**
   * Variable-checking validators shared by the key definitions and by the Template objects created
   * in the constructor, so a template is checked against the same variable set at definition time
   * and at parse time.
   */
  protected static final InterpolatedStringValidator TEMPLATE_VALIDATOR;
  public static final InterpolatedStringValidator HEARTBEAT_TOPIC_NAME_TEMPLATE_VALIDATOR;
  public static final InterpolatedStringValidator REDO_TOPIC_NAME_TEMPLATE_VALIDATOR;
  public static final InterpolatedStringValidator TABLE_TOPIC_NAME_TEMPLATE_VALIDATOR;
  public static final InterpolatedStringValidator LOB_TOPIC_NAME_TEMPLATE_VALIDATOR;
  public static final InterpolatedStringValidator KEY_TEMPLATE_VALIDATOR;
  public static final InterpolatedStringValidator LOG_TOPIC_NAME_VALIDATOR;
  public static final Validators.ComposeableValidator OUTPUT_FIELDS_NAME_VALIDATOR;

  static {
    // Record-level templates share the variables of the record context
    Validators.OptionalVariablesBuilder builder = Validators.optionalVariables();
    OracleCdcRecordContext.addVariables(builder);
    // build() is called repeatedly on one builder, so these five validators accept the same
    // record-context variable set and differ only in the constant they are stored under; the one
    // named for redo topics checks the corruption topic.
    TEMPLATE_VALIDATOR = builder.build();
    REDO_TOPIC_NAME_TEMPLATE_VALIDATOR = builder.build();
    TABLE_TOPIC_NAME_TEMPLATE_VALIDATOR = builder.build();
    KEY_TEMPLATE_VALIDATOR = builder.build();
    HEARTBEAT_TOPIC_NAME_TEMPLATE_VALIDATOR = builder.build();

    // A fresh builder restricts the redo log topic template to just connectorName and
    // databaseName.
    builder = Validators.optionalVariables();
    builder.withVariableName("connectorName");
    builder.withVariableName("databaseName");
    LOG_TOPIC_NAME_VALIDATOR = builder.build();

    builder = Validators.optionalVariables();
    // LOB topic templates use the variable set registered by CdcColumnContext instead of the
    // record-context set.
    CdcColumnContext.addVariables(builder);
    LOB_TOPIC_NAME_TEMPLATE_VALIDATOR = builder.build();

    // Accepts an optional header: prefix followed by a name made of one or more segments separated
    // by a character, e.g. op_type, header:op_type or meta.scn; the change-record methods later
    // split off the header: prefix.
    OUTPUT_FIELDS_NAME_VALIDATOR = Validators.pattern(Pattern.compile("(header:)?[^.]+(.[^.]+)*"));
  }

  /**
   * Always present: the constructor calls get() on the Optional for the redo log topic, whose
   * definition requires a non-empty value.
   */
  private final Template logTopicName;
  private final Optional<Template> heartbeatTopicName;
  private final Optional<Template> corruptionTopicName;
  private final Optional<Template> tableTopicNameTemplate;
  private final Optional<Template> lobTopicNameTemplate;
  private final Optional<Template> keyTemplate;
  private final StartFrom startFrom;
  private final Optional<String> pdbName;
  /**
   * Both debug flags are set only by the presence of raw keys that are not defined in the
   * ConfigDef; sendNoRecordsToKafka implies sendNoSnapshotRecordsToKafka.
   */
  private final boolean sendNoRecordsToKafka;
  private final boolean sendNoSnapshotRecordsToKafka;
  private final Optional<String> serviceName;
  private final TimeZone defaultTimezone;
  private final TimeZone defaultTimezoneDate;
  private final Optional<String> ldapUrl;
  private final Optional<String> ldapPrincipal;
  private final Optional<String> ldapCredentials;


  /**
   * Builds a new ConfigDef on each call from configKeys() and adds the license settings through
   * LicenseConfigUtil; the public constructor calls this, so each parse builds the definition
   * anew.
   */
  public static ConfigDef config() {
    ConfigKeys keys = configKeys();
    return LicenseConfigUtil.addToConfigDef(keys.toConfigDef());
  }

  /**
   * Order of the group methods matters: addRedoLogConsumerConfigs() renames keys in the whole
   * builder, so only keys already defined when it runs are checked against consumer key names, and
   * later groups keep their names as written.
   */
  public static ConfigKeys configKeys() {
    ConfigKeys configKeys = new ConfigKeys();
    addConnectionConfigs(configKeys, CONNECTION_GROUP);
    addCommonConfigs(configKeys, COMMON_GROUP);
    addRedoLogConfigs(configKeys, REDO_LOG_GROUP);
    addRedoLogConsumerConfigs(configKeys, REDO_LOG_GROUP);
    addOutputConfigs(configKeys, OUTPUT_GROUP);
    addTableConfigs(configKeys, TABLES_GROUP);
    addConnectionPoolConfigs(configKeys, CONNECTION_POOL_GROUP);
    return configKeys;
  }

  public static void addConnectionConfigs(ConfigKeys configKeys, String groupName) {
    configKeys.define(SERVER_CONFIG, Type.STRING)
        .defaultValue(null)
        .displayName(SERVER_DISPLAY)
        .documentation(SERVER_DOC)
        .validator((name, value) -> {
              if (Objects.isNull(value)) {
                return;
              }
              try {
                InetAddress.getByName(value.toString());
              } catch (Exception e) {
                throw new ConfigException(name,
                    value,
                    "Host cannot be resolved, or IP address is not valid"
                );
              }
            }
        )
        .group(groupName)
        .importance(Importance.HIGH)
        .width(Width.MEDIUM)
        .end();

    configKeys.define(PORT_CONFIG, Type.INT)
        .defaultValue(PORT_DEFAULT)
        .displayName(PORT_DISPLAY)
        .documentation(PORT_DOC)
        .validator(Validators.portNumber())
        .group(groupName)
        .importance(Importance.HIGH)
        .width(Width.SHORT)
        .end();

    // Required: no default, and the value must be non-null and non-empty; it feeds
    // redoLogOffsetKey(), the database name in the URL and the record context.
    configKeys.define(SID_CONFIG, Type.STRING)
        .noDefaultValue()
        .displayName(SID_DISPLAY)
        .documentation(SID_DOC)
        .validator(allOf(nonEmptyString(), notNull()))
        .group(groupName)
        .importance(Importance.HIGH)
        .width(Width.MEDIUM)
        .end();

    configKeys.define(PDB_NAME_CONFIG, Type.STRING)
        .defaultValue(null)
        .displayName(PDB_NAME_DISPLAY)
        .documentation(PDB_NAME_DOC)
        .group(groupName)
        .importance(Importance.HIGH)
        .width(Width.MEDIUM)
        .end();

    configKeys.define(SERVICE_NAME_CONFIG, Type.STRING)
        .defaultValue(null)
        .displayName(SERVICE_NAME_DISPLAY)
        .documentation(SERVICE_NAME_DOC)
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.MEDIUM)
        .end();

    // Defaults to the empty string and is checked only for null, so blank user names pass
    // validation.
    configKeys.define(USERNAME_CONFIG, Type.STRING)
        .defaultValue(USERNAME_DEFAULT)
        .displayName(USERNAME_DISPLAY)
        .documentation(USERNAME_DOC)
        .validator(notNull())
        .group(groupName)
        .importance(Importance.HIGH)
        .width(Width.MEDIUM)
        .end();

    // PASSWORD type, so getPassword returns a Password whose value() is revealed only where
    // jdbcProperties() or the data source reads it.
    configKeys.define(PASSWORD_CONFIG, Type.PASSWORD)
        .defaultValue(PASSWORD_DEFAULT)
        .displayName(PASSWORD_DISPLAY)
        .documentation(PASSWORD_DOC)
        .validator(notNull())
        .group(groupName)
        .importance(Importance.HIGH)
        .width(Width.MEDIUM)
        .end();

    configKeys.define(LDAP_URL_CONFIG, Type.STRING)
        .defaultValue(null)
        .displayName(LDAP_URL_DISPLAY)
        .documentation(LDAP_URL_DOC)
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.MEDIUM)
        .end();

    configKeys.define(LDAP_SECURITY_PRINCIPAL_CONFIG, Type.STRING)
        .defaultValue(null)
        .displayName(LDAP_SECURITY_PRINCIPAL_DISPLAY)
        .documentation(LDAP_SECURITY_PRINCIPAL_DOC)
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.MEDIUM)
        .end();

    configKeys.define(LDAP_SECURITY_CREDENTIALS_CONFIG, Type.STRING)
        .defaultValue(null)
        .displayName(LDAP_SECURITY_CREDENTIALS_DISPLAY)
        .documentation(LDAP_SECURITY_CREDENTIALS_DOC)
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.MEDIUM)
        .end();

    configKeys.define(KERBEROS_TICKET_CACHE_FILE_CONFIG, Type.STRING)
        .defaultValue(KERBEROS_TICKET_CACHE_FILE_DEFAULT)
        .displayName(KERBEROS_TICKET_CACHE_FILE_DISPLAY)
        .documentation(KERBEROS_TICKET_CACHE_FILE_DOC)
        .group(groupName)
        .importance(Importance.MEDIUM)
        .width(Width.LONG)
        .end();

    configKeys.define(FAN_EVENT_CONFIG, Type.BOOLEAN)
        .defaultValue(FAN_EVENT_DEFAULT)
        .displayName(FAN_EVENT_DISPLAY)
        .documentation(FAN_EVENT_DOC)
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.SHORT)
        .end();
    configKeys.define(TRUST_STORE_FILE_CONFIG, Type.STRING)
        .defaultValue(TRUST_STORE_FILE_DEFAULT)
        .displayName(TRUST_STORE_FILE_DISPLAY)
        .documentation(TRUST_STORE_FILE_DOC)
        .group(groupName)
        .importance(Importance.MEDIUM)
        .width(Width.LONG)
        .end();
    configKeys.define(TRUST_STORE_PASSWORD_CONFIG, Type.PASSWORD)
        .defaultValue(TRUST_STORE_PASSWORD_DEFAULT)
        .displayName(TRUST_STORE_PASSWORD_DISPLAY)
        .documentation(TRUST_STORE_PASSWORD_DOC)
        .group(groupName)
        .importance(Importance.MEDIUM)
        .width(Width.LONG)
        .end();
    // No validator: any long is allowed, and the sign decides through isCappingIdleTime() whether
    // a driver read timeout is set.
    configKeys.define(QUERY_TIMEOUT_CONFIG, Type.LONG)
        .defaultValue(QUERY_TIMEOUT_DEFAULT)
        .displayName(QUERY_TIMEOUT_DISPLAY)
        .documentation(QUERY_TIMEOUT_DOC)
        .group(groupName)
        .importance(Importance.MEDIUM)
        .width(Width.SHORT)
        .end();
    // At least -1; maxRetryTime() turns the value into a Duration of that many milliseconds.
    configKeys.define(MAX_RETRY_TIME_CONFIG, Type.LONG)
        .defaultValue(MAX_RETRY_TIME_DEFAULT)
        .displayName(MAX_RETRY_TIME_DISPLAY)
        .documentation(MAX_RETRY_TIME_DOC)
        .validator(Validators.atLeast(-1))
        .group(groupName)
        .importance(Importance.MEDIUM)
        .width(Width.MEDIUM)
        .end();
    // StartFrom.VALIDATOR checks the value here, and the constructor parses the same string with
    // StartFrom.parse().
    configKeys.define(START_FROM_CONFIG, Type.STRING)
        .defaultValue(START_FROM_DEFAULT)
        .displayName(START_FROM_DISPLAY)
        .documentation(START_FROM_DOC)
        .validator(StartFrom.VALIDATOR)
        .group(groupName)
        .importance(Importance.MEDIUM)
        .width(Width.SHORT)
        .end();
    // Internal key with a minimum of 1; it has no accessor in this class and is read elsewhere by
    // its name.
    configKeys.define(VALIDATION_RESULT_FETCH_SIZE_CONFIG,Type.INT)
        .defaultValue(VALIDATION_RESULT_FETCH_SIZE_DEFAULT)
        .internal(true)
        .displayName(VALIDATION_RESULT_FETCH_SIZE_DISPLAY)
        .documentation(VALIDATION_RESULT_FETCH_SIZE_DOC)
        .validator(Validators.atLeast(1))
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.LONG)
        .end();
    // Validated by listIntegerValidator() wrapped with Validators.use, so retryErrorCodes() can
    // parse every entry without a further check.
    configKeys.define(RETRY_ERROR_CODES_CONFIG, Type.LIST)
        .defaultValue("")
        .validator(Validators.use(listIntegerValidator()))
        .displayName(RETRY_ERROR_CODES_DISPLAY)
        .documentation(RETRY_ERROR_CODES_DOC)
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.LONG)
        .end();
  }

  public static void addRedoLogConfigs(ConfigKeys configKeys, String groupName) {
    // The only topic key that must be non-empty: the constructor calls get() on its template, and
    // the validator admits just connectorName and databaseName.
    configKeys.define(REDO_LOG_TOPIC_CONFIG, Type.STRING)
        .defaultValue(REDO_LOG_TOPIC_DEFAULT)
        .displayName(REDO_LOG_TOPIC_DISPLAY)
        .documentation(REDO_LOG_TOPIC_DOC)
        .validator(LOG_TOPIC_NAME_VALIDATOR.and(Validators.nonEmptyString()))
        .group(groupName)
        .importance(Importance.HIGH)
        .width(Width.LONG)
        .end();
    // Blank is accepted and gives an empty corruption topic; otherwise the value must use only
    // record-context variables.
    configKeys.define(CORRUPTION_TOPIC_CONFIG, Type.STRING)
        .defaultValue(CORRUPTION_TOPIC_DEFAULT)
        .displayName(CORRUPTION_TOPIC_DISPLAY)
        .documentation(CORRUPTION_TOPIC_DOC)
        .validator(REDO_TOPIC_NAME_TEMPLATE_VALIDATOR.orBlank())
        .group(groupName)
        .importance(Importance.HIGH)
        .width(Width.LONG)
        .end();
    // Zero is allowed; redoLogPollInterval() returns the value as a Duration in milliseconds.
    configKeys.define(REDO_LOG_POLL_INTERVAL_CONFIG, Type.LONG)
        .defaultValue(REDO_LOG_POLL_INTERVAL_DEFAULT)
        .displayName(REDO_LOG_POLL_INTERVAL_DISPLAY)
        .documentation(REDO_LOG_POLL_INTERVAL_DOC)
        .validator(Validators.atLeast(0))
        .group(groupName)
        .importance(Importance.MEDIUM)
        .width(Width.SHORT)
        .end();
    configKeys.define(REDO_LOG_STARTUP_POLLING_LIMIT_CONFIG, Type.LONG)
        .defaultValue(REDO_LOG_STARTUP_POLLING_LIMIT_DEFAULT)
        .displayName(REDO_LOG_STARTUP_POLLING_LIMIT_DISPLAY)
        .documentation(REDO_LOG_STARTUP_POLLING_LIMIT_DOC)
        .validator(Validators.atLeast(0))
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.SHORT)
        .end();
    configKeys.define(SNAPSHOT_ROW_FETCH_SIZE_CONFIG, Type.INT)
        .defaultValue(SNAPSHOT_ROW_FETCH_SIZE_DEFAULT)
        .displayName(SNAPSHOT_ROW_FETCH_SIZE_DISPLAY)
        .documentation(SNAPSHOT_ROW_FETCH_SIZE_DOC)
        .validator(Validators.atLeast(0))
        .group(groupName)
        .importance(Importance.MEDIUM)
        .width(Width.SHORT)
        .end();
    // At least one thread; the value also multiplies the batch size in maxBufferSize() when
    // max.buffer.size is 0.
    configKeys.define(SNAPSHOT_THREADS_PER_TASK_CONFIG, Type.INT)
        .defaultValue(SNAPSHOT_THREADS_PER_TASK_DEFAULT)
        .displayName(SNAPSHOT_THREADS_PER_TASK_DISPLAY)
        .documentation(SNAPSHOT_THREADS_PER_TASK_DOC)
        .validator(Validators.atLeast(1))
        .group(groupName)
        .importance(Importance.MEDIUM)
        .width(Width.SHORT)
        .end();
    configKeys.define(SNAPSHOT_BY_PARTITIONS_CONFIG, Type.BOOLEAN)
        .defaultValue(SNAPSHOT_BY_PARTITIONS_DEFAULT)
        .displayName(SNAPSHOT_BY_PARTITIONS_DISPLAY)
        .documentation(SNAPSHOT_BY_PARTITIONS_DOC)
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.SHORT)
        .end();
    configKeys.define(REDO_LOG_INITIAL_DELAY_INTERVAL_MS_CONFIG, Type.LONG)
        .defaultValue(REDO_LOG_INITIAL_DELAY_INTERVAL_MS_DEFAULT)
        .displayName(REDO_LOG_INITIAL_DELAY_INTERVAL_MS_DISPLAY)
        .documentation(REDO_LOG_INITIAL_DELAY_INTERVAL_MS_DOC)
        .validator(Validators.atLeast(0L))
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.MEDIUM)
        .end();
    // The key default is the value for continuous mining; redoLogFetchSize() swaps in 1000 for the
    // other mode when the key was not given.
    configKeys.define(REDO_LOG_ROW_FETCH_SIZE_CONFIG, Type.INT)
        .defaultValue(REDO_LOG_ROW_FETCH_SIZE_DEFAULT_FOR_WITH_CONTINUOUS_MINING)
        .displayName(REDO_LOG_ROW_FETCH_SIZE_DISPLAY)
        .documentation(REDO_LOG_ROW_FETCH_SIZE_DOC)
        .validator(Validators.atLeast(0))
        .group(groupName)
        .importance(Importance.MEDIUM)
        .width(Width.MEDIUM)
        .end();
    // Empty list default; redoLogPollFieldsInclude() returns null rather than an empty list in
    // that case.
    configKeys.define(REDO_LOG_POLL_FIELDS_INCLUDE_CONFIG, Type.LIST)
        .defaultValue("")
        .displayName(REDO_LOG_POLL_FIELDS_INCLUDE_DISPLAY)
        .documentation(REDO_LOG_POLL_FIELDS_INCLUDE_DOC)
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.LONG)
        .end();
    configKeys.define(REDO_LOG_POLL_FIELDS_EXCLUDE_CONFIG, Type.LIST)
        .defaultValue("")
        .displayName(REDO_LOG_POLL_FIELDS_EXCLUDE_DISPLAY)
        .documentation(REDO_LOG_POLL_FIELDS_EXCLUDE_DOC)
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.LONG)
        .end();
    configKeys.define(REDO_LOG_ROW_POLL_USERNAME_INCLUDE_CONFIG, Type.LIST)
        .defaultValue("")
        .displayName(REDO_LOG_ROW_POLL_USERNAME_INCLUDE_DISPLAY)
        .documentation(REDO_LOG_ROW_POLL_USERNAME_INCLUDE_DOC)
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.LONG)
        .end();
    configKeys.define(REDO_LOG_ROW_POLL_USERNAME_EXCLUDE_CONFIG, Type.LIST)
        .defaultValue("")
        .displayName(REDO_LOG_ROW_POLL_USERNAME_EXCLUDE_DISPLAY)
        .documentation(REDO_LOG_ROW_POLL_USERNAME_EXCLUDE_DOC)
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.LONG)
        .end();
    // Internal free-text SQL predicate with no validator; redoLogPollFilter() trims it and returns
    // null when it is blank.
    configKeys.define(REDO_LOG_POLL_FILTER_CONFIG, Type.STRING)
        .defaultValue("")
        .displayName(REDO_LOG_POLL_FILTER_DISPLAY)
        .documentation(REDO_LOG_POLL_FILTER_DOC)
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.LONG)
        .internal(true)
        .end();

    // Internal switch; several other settings, such as the consecutive log switch threshold and
    // the transaction age threshold, are documented as applying only when it is true.
    configKeys.define(USE_TRANSACTION_BEGIN_FOR_MINING_SESSION_CONFIG, Type.BOOLEAN)
        .defaultValue(false)
        .displayName(USE_TRANSACTION_BEGIN_FOR_MINING_SESSION_DISPLAY)
        .documentation(USE_TRANSACTION_BEGIN_FOR_MINING_SESSION_DOC)
        .group(groupName)
        .importance(Importance.HIGH)
        .width(Width.LONG)
        .internal(true)
        .end();

    configKeys.define(MAX_CONSECUTIVE_LOG_SWITCHES, Type.INT)
        .defaultValue(2)
        .displayName(MAX_CONSECUTIVE_LOG_SWITCHES_DISPLAY)
        .documentation(MAX_CONSECUTIVE_LOG_SWITCHES_DOC)
        .group(groupName)
        .importance(Importance.HIGH)
        .width(Width.LONG)
        .internal(true)
        .end();

    // Internal; the default of 8192 is compared with the total size of archived logs, in megabytes
    // according to the documentation.
    configKeys.define(ARCHIVE_ONLY_MODE_LOG_FILE_SIZE_THRESHOLD_CONFIG, Type.LONG)
        .defaultValue(8_192L)
        .displayName(ARCHIVE_ONLY_MODE_LOG_FILE_SIZE_THRESHOLD_DISPLAY)
        .documentation(ARCHIVE_ONLY_MODE_LOG_FILE_SIZE_THRESHOLD_DOC)
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.LONG)
        .internal(true)
        .end();

    // The recommender object is cast to a validator, so the same enum-backed object both limits
    // and suggests accepted dictionary modes.
    configKeys.define(DICTIONARY_MODE_CONFIG, Type.STRING)
        .defaultValue(DICTIONARY_MODE_DEFAULT)
        .displayName(DICTIONARY_MODE_DISPLAY)
        .documentation(DICTIONARY_MODE_DOC)
        .validator((ConfigDef.Validator) DICTIONARY_MODE_RECOMMENDER)
        .recommender(DICTIONARY_MODE_RECOMMENDER)
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.SHORT)
        .end();

    configKeys.define(ARCHIVE_LOG_DEST_NAME_CONFIG, Type.STRING)
        .displayName(ARCHIVE_LOG_DEST_NAME_DISPLAY)
        .defaultValue(ARCHIVE_LOG_DEST_NAME_DEFAULT)
        .documentation(ARCHIVE_LOG_DEST_NAME_DOC)
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.LONG)
        .end();

    // Same pattern as the dictionary mode: one enum-backed object serves as validator and
    // recommender for the record buffer mode.
    configKeys.define(RECORD_BUFFER_MODE_CONFIG, Type.STRING)
        .defaultValue(RECORD_BUFFER_MODE_DEFAULT)
        .displayName(RECORD_BUFFER_MODE_DISPLAY)
        .documentation(RECORD_BUFFER_MODE_DOC)
        .validator((ConfigDef.Validator) RECORD_BUFFER_MODE_RECOMMENDER)
        .recommender(RECORD_BUFFER_MODE_RECOMMENDER)
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.SHORT)
        .end();

    // Limited to 0 to 60000 ms; logMiningEndScnDeviation() replaces the 0 default with 3000 on RAC
    // when the key is absent.
    configKeys.define(LOG_MINING_END_SCN_DEVIATION_MS, Type.LONG)
        .defaultValue(LOG_MINING_END_SCN_DEVIATION_MS_DEFAULT)
        .displayName(LOG_MINING_END_SCN_DEVIATION_MS_DISPLAY)
        .documentation(LOG_MINING_END_SCN_DEVIATION_MS_DOC)
        .validator(Validators.between(0, 60_000))
        .group(groupName)
        .importance(Importance.MEDIUM)
        .width(Width.MEDIUM)
        .end();
  }

  /**
   * Copies the Kafka consumer's own key definitions into this builder so users can tune the redo
   * log consumer, then renames them under the redo.log.consumer. prefix. The steps run in a fixed
   * order: copy, redefine bootstrap servers, rename display names, rename keys, because the
   * display step finds consumer keys by their unprefixed names.
   */
  public static void addRedoLogConsumerConfigs(ConfigKeys configKeys, String groupName) {
    Map<String, ConfigKey> consumerKeys = ConsumerConfig.configDef().configKeys();

    // Only HIGH and MEDIUM importance consumer keys are exposed, minus the five that
    // consumerConfigBase() writes itself.
    consumerKeys.values().stream()
        .filter(k -> k.importance == Importance.HIGH || k.importance == Importance.MEDIUM)
        .filter(k -> !CONSUMER_CONFIG_EXCLUSIONS.contains(k.name))
        .forEach(
            k -> configKeys.define(k).group(groupName)
        );

    // Bootstrap servers is defined again with an empty-list default and its own documentation, so
    // the key no longer needs a value when no redo log consumer is configured.
    configKeys.define(consumerKeys.get(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG))
        .defaultValue(Collections.emptyList())
        .documentation(REDO_LOG_CONSUMER_BOOTSTRAP_SERVER_DOC)
        .group(groupName)
        .end();
    // Runs before renameAll, because the filter compares each key's current name with the
    // unprefixed consumer key names; after renaming nothing would match.
    configKeys.stream()
        .filter(k -> consumerKeys.containsKey(k.name()))
        .forEach(
            k -> k.displayName("Redo Log Consumer " + displayable(k.displayName()))
        );
    // Renames every key in the builder whose name is a consumer key name, so a key in a group
    // added earlier that shared such a name would also be prefixed.
    configKeys.renameAll(
        key -> consumerKeys.containsKey(key) ? REDO_LOG_CONSUMER_PREFIX + key : key
    );
  }

  /**
   * Capitalises the text with StringUtils.capitalize using "[.]" as the separator pattern, then
   * rewrites a few words; e.g. a result containing "Ssl" shows "SSL" and one ending in "Ms" shows
   * "(ms)". replaceAll matches these letters anywhere in the text, not only as whole words.
   */
  protected static String displayable(String text) {
    return StringUtils.capitalize(text, "[.]").replaceAll(
        "Sasl", "SASL").replaceAll("Ssl", "SSL").replaceAll("Dns", "DNS").replaceAll("Ms", "(ms)");
  }

  public static void addTableConfigs(ConfigKeys configKeys, String groupName) {
    // No default, so tableInclusionRegex() can return an empty Optional; null, blank or a pattern
    // that compiles with RE2J passes validation.
    configKeys.define(TABLE_INCLUSION_REGEX_CONFIG, Type.STRING)
        .defaultValue(null)
        .displayName(TABLE_INCLUSION_REGEX_DISPLAY)
        .documentation(TABLE_INCLUSION_REGEX_DOC)
        .validator(Validators.anyOf(nullOrBlank(), tableRegexValidator()))
        .group(groupName)
        .importance(Importance.HIGH)
        .width(Width.LONG)
        .end();
    configKeys.define(TABLE_EXCLUSION_REGEX_CONFIG, Type.STRING)
        .defaultValue(TABLE_EXCLUSION_REGEX_DEFAULT)
        .displayName(TABLE_EXCLUSION_REGEX_DISPLAY)
        .documentation(TABLE_EXCLUSION_REGEX_DOC)
        .validator(Validators.anyOf(nullOrBlank(), tableRegexValidator()))
        .group(groupName)
        .importance(Importance.HIGH)
        .width(Width.LONG)
        .end();
    // Blank is accepted and turns off change-event capture through shouldCaptureChangeEvents(),
    // leaving only redo log output.
    configKeys.define(TABLE_TOPIC_NAME_TEMPLATE_CONFIG, Type.STRING)
        .defaultValue(TABLE_TOPIC_NAME_TEMPLATE_DEFAULT)
        .displayName(TABLE_TOPIC_NAME_TEMPLATE_DISPLAY)
        .documentation(TABLE_TOPIC_NAME_TEMPLATE_DOC)
        .validator(TABLE_TOPIC_NAME_TEMPLATE_VALIDATOR.orBlank())
        .group(groupName)
        .importance(Importance.HIGH)
        .width(Width.LONG)
        .end();
    // Minimum 60000 ms, one minute; read back by taskReconfigCheckingIntervalMs().
    configKeys.define(TABLE_TASK_RECONFIG_CHECKING_INTERVAL_MS_CONFIG,
        Type.LONG
    )
        .defaultValue(TABLE_TASK_RECONFIG_CHECKING_INTERVAL_MS_DEFAULT)
        .displayName(TABLE_TASK_RECONFIG_CHECKING_INTERVAL_MS_DISPLAY)
        .documentation(TABLE_TASK_RECONFIG_CHECKING_INTERVAL_MS_DOC)
        .validator(Validators.atLeast(60000))
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.MEDIUM)
        .end();

    // Minimum 10000 ms, ten seconds; read back by rpsLoggingIntervalMs().
    configKeys.define(TABLE_RPS_LOGGING_INTERVAL_MS_CONFIG,
        Type.LONG
    )
        .defaultValue(TABLE_RPS_LOGGING_INTERVAL_MS_DEFAULT)
        .displayName(TABLE_RPS_LOGGING_INTERVAL_MS_DISPLAY)
        .documentation(TABLE_RPS_LOGGING_INTERVAL_MS_DOC)
        .validator(Validators.atLeast(10000))
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.MEDIUM)
        .end();

    // Enum-backed validator and recommender for the supplemental logging level;
    // supplementalLoggingLevel() maps the string back to FULL or MSL.
    configKeys.define(ORACLE_SUPPLEMENTAL_LOG_LEVEL_CONFIG, Type.STRING)
        .defaultValue(ORACLE_SUPPLEMENTAL_LOG_LEVEL_DEFAULT)
        .displayName(ORACLE_SUPPLEMENTAL_LOG_LEVEL_DISPLAY)
        .documentation(ORACLE_SUPPLEMENTAL_LOG_LEVEL_DOC)
        .validator((ConfigDef.Validator) SL_RECOMMENDER)
        .recommender(SL_RECOMMENDER)
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.MEDIUM)
        .end();
  }

  public static void addCommonConfigs(ConfigKeys configKeys, String groupName) {
    // Must be at least 1; tasksMax() and maxTasks() both return this value.
    configKeys.define(TASKS_MAX_CONFIG, Type.INT)
        .defaultValue(TASKS_MAX_DEFAULT)
        .validator(ConfigDef.Range.atLeast(TASKS_MIN_CONFIG))
        .displayName(TASK_MAX_DISPLAY)
        .documentation(TASKS_MAX_DOC)
        .group(groupName)
        .importance(Importance.HIGH)
        .width(Width.SHORT)
        .end();

    configKeys.define(DB_TIMEZONE_CONFIG, Type.STRING)
        .defaultValue(DB_TIMEZONE_DEFAULT)
        .validator(Validators.timeZoneValidator())
        .displayName(DB_TIMEZONE_DISPLAY)
        .documentation(DB_TIMEZONE_DOC)
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.SHORT)
        .end();

    // Default null, so the constructor stores null for the DATE time zone unless this key is set.
    configKeys.define(DB_TIMEZONE_DATE_CONFIG, Type.STRING)
        .defaultValue(null)
        .validator(Validators.timeZoneValidator())
        .displayName(DB_TIMEZONE_DATE_DISPLAY)
        .documentation(DB_TIMEZONE_DATE_DOC)
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.SHORT)
        .end();

    configKeys.define(KEY_CONVERTER_CLASS_CONFIG, Type.CLASS)
            .defaultValue(null)
            .displayName(KEY_CONVERTER_CLASS_DISPLAY)
            .documentation(KEY_CONVERTER_CLASS_DOC)
            .group(groupName)
            .importance(Importance.LOW)
            .width(Width.SHORT).end();

    // Default null; getRedoLogValueConverter() reads this key with getClass and instantiates the
    // class it names.
    configKeys.define(VALUE_CONVERTER_CLASS_CONFIG, Type.CLASS)
        .defaultValue(null)
        .displayName(VALUE_CONVERTER_CLASS_DISPLAY)
        .documentation(VALUE_CONVERTER_CLASS_DOC)
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.SHORT).end();

    configKeys.define(ENABLE_METRICS_COLLECTION_CONFIG, Type.BOOLEAN)
        .defaultValue(ENABLE_METRICS_COLLECTION_DEFAULT)
        .displayName(ENABLE_METRICS_COLLECTION_DISPLAY)
        .documentation(ENABLE_METRICS_COLLECTION_DOC)
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.SHORT)
        .end();

    // Accepts -1 and higher, so -1 is the lowest value that passes validation.
    configKeys.define(LOG_MINING_TRANSACTION_AGE_THRESHOLD_MS_CONFIG, Type.LONG)
        .defaultValue(LOG_MINING_TRANSACTION_AGE_THRESHOLD_MS_DEFAULT)
        .displayName(LOG_MINING_TRANSACTION_AGE_THRESHOLD_MS_DISPLAY)
        .documentation(LOG_MINING_TRANSACTION_AGE_THRESHOLD_MS_DOC)
        .validator(Validators.atLeast(-1))
        .group(groupName)
        .importance(Importance.MEDIUM)
        .width(Width.SHORT)
        .end();

    configKeys.define(LOG_MINING_TRANSACTION_THRESHOLD_ACTION_CONFIG, Type.STRING)
        .defaultValue(LOG_MINING_TRANSACTION_THRESHOLD_ACTION_DEFAULT)
        .displayName(LOG_MINING_TRANSACTION_THRESHOLD_ACTION_DISPLAY)
        .documentation(LOG_MINING_TRANSACTION_THRESHOLD_ACTION_DOC)
        .validator((ConfigDef.Validator) LOG_MINING_TRANSACTION_THRESHOLD_ACTION_RECOMMENDER)
        .recommender(LOG_MINING_TRANSACTION_THRESHOLD_ACTION_RECOMMENDER)
        .group(groupName)
        .importance(Importance.MEDIUM)
        .width(Width.SHORT)
        .end();
  }

  public static void addOutputConfigs(ConfigKeys configKeys, String groupName) {
    configKeys.define(KEY_TEMPLATE_CONFIG, Type.STRING)
        .defaultValue(KEY_TEMPLATE_DEFAULT)
        .displayName(KEY_TEMPLATE_DISPLAY)
        .documentation(KEY_TEMPLATE_DOC)
        .validator(KEY_TEMPLATE_VALIDATOR)
        .group(groupName)
        .importance(Importance.MEDIUM)
        .width(Width.MEDIUM)
        .end();
    // Limited to 100 to 10000 records; the value also feeds maxBufferSize().
    configKeys.define(MAX_BATCH_SIZE_CONFIG, Type.INT)
        .defaultValue(MAX_BATCH_SIZE_DEFAULT)
        .displayName(MAX_BATCH_SIZE_DISPLAY)
        .documentation(MAX_BATCH_SIZE_DOC)
        .validator(Validators.between(100, 10000))
        .group(groupName)
        .importance(Importance.MEDIUM)
        .width(Width.SHORT)
        .end();
    configKeys.define(MAX_BUFFER_SIZE_CONFIG, Type.INT)
        .defaultValue(MAX_BUFFER_SIZE_DEFAULT)
        .displayName(MAX_BUFFER_SIZE_DISPLAY)
        .documentation(MAX_BUFFER_SIZE_DOC)
        .validator(Validators.atLeast(0))
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.SHORT)
        .end();
    configKeys.define(POLL_LINGER_MS_CONFIG, Type.LONG)
        .defaultValue(POLL_LINGER_MS_DEFAULT)
        .displayName(POLL_LINGER_MS_DISPLAY)
        .documentation(POLL_LINGER_MS_DOC)
        .validator(Validators.atLeast(0L))
        .group(groupName)
        .importance(Importance.MEDIUM)
        .width(Width.SHORT)
        .end();
    // Consulted by pollLinger() only when poll.linger.ms is missing from the raw settings.
    configKeys.define(MAX_BATCH_TIMEOUT_MS_CONFIG, Type.LONG)
        .defaultValue(MAX_BATCH_TIMEOUT_MS_DEFAULT)
        .displayName(MAX_BATCH_TIMEOUT_MS_DISPLAY)
        .documentation(MAX_BATCH_TIMEOUT_MS_DOC)
        .validator(Validators.atLeast(0L))
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.SHORT)
        .end();
    configKeys.define(NUMERIC_MAPPING_CONFIG, Type.STRING)
        .defaultValue(NUMERIC_MAPPING_DEFAULT)
        .displayName(NUMERIC_MAPPING_DISPLAY)
        .documentation(NUMERIC_MAPPING_DOC)
        .validator((ConfigDef.Validator) NUMERIC_MAPPING_RECOMMENDER)
        .recommender(NUMERIC_MAPPING_RECOMMENDER)
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.SHORT)
        .end();
    // Limited to -127 to 127 and read by numericDefaultScale().
    configKeys.define(NUMERIC_DEFAULT_SCALE_CONFIG, Type.INT)
        .defaultValue(NUMERIC_DEFAULT_SCALE_DEFAULT)
        .displayName(NUMERIC_DEFAULT_SCALE_DISPLAY)
        .documentation(NUMERIC_DEFAULT_SCALE_DOC)
        .validator(Validators.between(-127, 127))
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.SHORT)
        .end();
    configKeys.define(EMIT_TOMBSTONE_ON_DELETE_CONFIG, Type.BOOLEAN)
        .defaultValue(EMIT_TOMBSTONE_ON_DELETE_DEFAULT)
        .displayName(EMIT_TOMBSTONE_ON_DELETE_DISPLAY)
        .documentation(EMIT_TOMBSTONE_ON_DELETE_DOC)
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.SHORT)
        .end();
    configKeys.define(BEHAVIOR_ON_DICTIONARY_MISMATCH, Type.STRING)
        .defaultValue(BEHAVIOR_ON_DICTIONARY_MISMATCH_DEFAULT)
        .displayName(BEHAVIOR_ON_DICTIONARY_MISMATCH_DISPLAY)
        .documentation(BEHAVIOR_ON_DICTIONARY_MISMATCH_DOC)
        .validator((ConfigDef.Validator) BEHAVIOR_ON_DICTIONARY_MISMATCH_RECOMMENDER)
        .recommender(BEHAVIOR_ON_DICTIONARY_MISMATCH_RECOMMENDER)
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.SHORT)
        .end();

    configKeys.define(BEHAVIOR_ON_UNPARSABLE_STATEMENT, Type.STRING)
        .defaultValue(BEHAVIOR_ON_UNPARSABLE_STATEMENT_DEFAULT)
        .displayName(BEHAVIOR_ON_UNPARSABLE_STATEMENT_DISPLAY)
        .documentation(BEHAVIOR_ON_UNPARSABLE_STATEMENT_DOC)
        .validator((ConfigDef.Validator) BEHAVIOR_ON_UNPARSABLE_STATEMENT_RECOMMENDER)
        .recommender(BEHAVIOR_ON_UNPARSABLE_STATEMENT_RECOMMENDER)
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.SHORT)
        .end();
    configKeys.define(ORACLE_DATE_MAPPING_CONFIG, Type.STRING)
        .defaultValue(ORACLE_DATE_MAPPING_DEFAULT)
        .displayName(ORACLE_DATE_MAPPING_DISPLAY)
        .documentation(ORACLE_DATE_MAPPING_DOC)
        .validator((ConfigDef.Validator) DATE_MAPPING_RECOMMENDER)
        .recommender(DATE_MAPPING_RECOMMENDER)
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.SHORT)
        .end();
    // Output field names may be blank, which drops the field, or must match
    // OUTPUT_FIELDS_NAME_VALIDATOR, which admits the header: prefix.
    configKeys.define(OUTPUT_TABLE_NAME_FIELD_CONFIG, Type.STRING)
        .defaultValue(OUTPUT_TABLE_NAME_FIELD_DEFAULT)
        .displayName(OUTPUT_TABLE_NAME_FIELD_DISPLAY)
        .documentation(OUTPUT_TABLE_NAME_FIELD_DOC)
        .validator(OUTPUT_FIELDS_NAME_VALIDATOR.orBlank())
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.MEDIUM)
        .end();
    configKeys.define(OUTPUT_SCN_FIELD_CONFIG, Type.STRING)
        .defaultValue(OUTPUT_SCN_FIELD_DEFAULT)
        .displayName(OUTPUT_SCN_FIELD_DISPLAY)
        .documentation(OUTPUT_SCN_FIELD_DOC)
        .validator(OUTPUT_FIELDS_NAME_VALIDATOR.orBlank())
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.MEDIUM)
        .end();
    configKeys.define(OUTPUT_COMMIT_SCN_FIELD_CONFIG, Type.STRING)
        .defaultValue(OUTPUT_COMMIT_SCN_FIELD_DEFAULT)
        .displayName(OUTPUT_COMMIT_SCN_FIELD_DISPLAY)
        .documentation(OUTPUT_COMMIT_SCN_FIELD_DOC)
        .validator(OUTPUT_FIELDS_NAME_VALIDATOR.orBlank())
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.MEDIUM)
        .end();
    // Defined without the field-name validator used by the other output fields.
    configKeys.define(OUTPUT_BEFORE_STATE_FIELD_CONFIG, Type.STRING)
        .defaultValue(OUTPUT_BEFORE_STATE_FIELD_DEFAULT)
        .displayName(OUTPUT_BEFORE_STATE_FIELD_DISPLAY)
        .documentation(OUTPUT_BEFORE_STATE_FIELD_DOC)
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.MEDIUM)
        .end();
    configKeys.define(OUTPUT_OP_TYPE_FIELD_CONFIG, Type.STRING)
        .defaultValue(OUTPUT_OP_TYPE_FIELD_DEFAULT)
        .displayName(OUTPUT_OP_TYPE_FIELD_DISPLAY)
        .documentation(OUTPUT_OP_TYPE_FIELD_DOC)
        .validator(OUTPUT_FIELDS_NAME_VALIDATOR.orBlank())
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.MEDIUM)
        .end();
    configKeys.define(OUTPUT_OP_TIMESTAMP_FIELD_CONFIG, Type.STRING)
        .defaultValue(OUTPUT_OP_TIMESTAMP_FIELD_DEFAULT)
        .displayName(OUTPUT_OP_TIMESTAMP_FIELD_DISPLAY)
        .documentation(OUTPUT_OP_TIMESTAMP_FIELD_DOC)
        .validator(OUTPUT_FIELDS_NAME_VALIDATOR.orBlank())
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.MEDIUM)
        .end();
    configKeys.define(OUTPUT_CURRENT_TIMESTAMP_FIELD_CONFIG, Type.STRING)
        .defaultValue(OUTPUT_CURRENT_TIMESTAMP_FIELD_DEFAULT)
        .displayName(OUTPUT_CURRENT_TIMESTAMP_FIELD_DISPLAY)
        .documentation(OUTPUT_CURRENT_TIMESTAMP_FIELD_DOC)
        .validator(OUTPUT_FIELDS_NAME_VALIDATOR.orBlank())
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.MEDIUM)
        .end();
    configKeys.define(OUTPUT_ROW_ID_FIELD_CONFIG, Type.STRING)
        .defaultValue(OUTPUT_ROW_ID_FIELD_DEFAULT)
        .displayName(OUTPUT_ROW_ID_FIELD_DISPLAY)
        .documentation(OUTPUT_ROW_ID_FIELD_DOC)
        .validator(OUTPUT_FIELDS_NAME_VALIDATOR.orBlank())
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.MEDIUM)
        .end();
    configKeys.define(OUTPUT_TXN_USERNAME_FIELD_CONFIG, Type.STRING)
        .defaultValue(OUTPUT_TXN_USERNAME_FIELD_DEFAULT)
        .displayName(OUTPUT_TXN_USERNAME_FIELD_DISPLAY)
        .documentation(OUTPUT_TXN_USERNAME_FIELD_DOC)
        .validator(OUTPUT_FIELDS_NAME_VALIDATOR.orBlank())
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.MEDIUM)
        .end();
    configKeys.define(OUTPUT_REDO_FIELD_CONFIG, Type.STRING)
        .defaultValue(OUTPUT_REDO_FIELD_DEFAULT)
        .displayName(OUTPUT_REDO_FIELD_DISPLAY)
        .documentation(OUTPUT_REDO_FIELD_DOC)
        .validator(OUTPUT_FIELDS_NAME_VALIDATOR.orBlank())
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.MEDIUM)
        .end();
    configKeys.define(OUTPUT_UNDO_FIELD_CONFIG, Type.STRING)
        .defaultValue(OUTPUT_UNDO_FIELD_DEFAULT)
        .displayName(OUTPUT_UNDO_FIELD_DISPLAY)
        .documentation(OUTPUT_UNDO_FIELD_DOC)
        .validator(OUTPUT_FIELDS_NAME_VALIDATOR.orBlank())
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.MEDIUM)
        .end();
    // Operation type values go through fieldNameValidator() rather than the output field pattern,
    // so they carry no header: prefix.
    configKeys.define(OUTPUT_OP_TYPE_READ_VALUE_CONFIG, Type.STRING)
        .defaultValue(OUTPUT_OP_TYPE_READ_VALUE_DEFAULT)
        .displayName(OUTPUT_OP_TYPE_READ_VALUE_DISPLAY)
        .documentation(OUTPUT_OP_TYPE_READ_VALUE_DOC)
        .validator(fieldNameValidator())
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.MEDIUM)
        .end();
    configKeys.define(OUTPUT_OP_TYPE_INSERT_VALUE_CONFIG, Type.STRING)
        .defaultValue(OUTPUT_OP_TYPE_INSERT_VALUE_DEFAULT)
        .displayName(OUTPUT_OP_TYPE_INSERT_VALUE_DISPLAY)
        .documentation(OUTPUT_OP_TYPE_INSERT_VALUE_DOC)
        .validator(fieldNameValidator())
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.MEDIUM)
        .end();
    configKeys.define(OUTPUT_OP_TYPE_UPDATE_VALUE_CONFIG, Type.STRING)
        .defaultValue(OUTPUT_OP_TYPE_UPDATE_VALUE_DEFAULT)
        .displayName(OUTPUT_OP_TYPE_UPDATE_VALUE_DISPLAY)
        .documentation(OUTPUT_OP_TYPE_UPDATE_VALUE_DOC)
        .validator(fieldNameValidator())
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.MEDIUM)
        .end();
    configKeys.define(OUTPUT_OP_TYPE_DELETE_VALUE_CONFIG, Type.STRING)
        .defaultValue(OUTPUT_OP_TYPE_DELETE_VALUE_DEFAULT)
        .displayName(OUTPUT_OP_TYPE_DELETE_VALUE_DISPLAY)
        .documentation(OUTPUT_OP_TYPE_DELETE_VALUE_DOC)
        .validator(fieldNameValidator())
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.MEDIUM)
        .end();
    configKeys.define(OUTPUT_OP_TYPE_TRUNCATE_VALUE_CONFIG, Type.STRING)
        .defaultValue(OUTPUT_OP_TYPE_TRUNCATE_VALUE_DEFAULT)
        .displayName(OUTPUT_OP_TYPE_TRUNCATE_VALUE_DISPLAY)
        .documentation(OUTPUT_OP_TYPE_TRUNCATE_VALUE_DOC)
        .validator(fieldNameValidator())
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.MEDIUM)
        .end();
    // Blank is accepted and disables LOB capture; otherwise the value must use only column-context
    // variables.
    configKeys.define(LOB_TOPIC_NAME_TEMPLATE_CONFIG, Type.STRING)
        .defaultValue(LOB_TOPIC_NAME_TEMPLATE_DEFAULT)
        .displayName(LOB_TOPIC_NAME_TEMPLATE_DISPLAY)
        .documentation(LOB_TOPIC_NAME_TEMPLATE_DOC)
        .validator(LOB_TOPIC_NAME_TEMPLATE_VALIDATOR.orBlank())
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.LONG)
        .end();
    configKeys.define(ENABLE_LARGE_LOB_OBJECT_SUPPORT_CONFIG, Type.BOOLEAN)
        .defaultValue(ENABLE_LARGE_LOB_OBJECT_SUPPORT_DEFAULT)
        .displayName(ENABLE_LARGE_LOB_OBJECT_SUPPORT_DISPLAY)
        .documentation(ENABLE_LARGE_LOB_OBJECT_SUPPORT_DOC)
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.SHORT)
        .end();
    // Zero or more; shouldPublishOffsetForEmptySnapshot() is true only above zero.
    configKeys.define(HEARTBEAT_INTERVAL_MS_CONFIG, Type.LONG)
        .defaultValue(HEARTBEAT_INTERVAL_MS_DEFAULT)
        .displayName(HEARTBEAT_INTERVAL_MS_DISPLAY)
        .documentation(HEARTBEAT_INTERVAL_MS_DOC)
        .validator(Validators.atLeast(0))
        .group(groupName)
        .importance(Importance.MEDIUM)
        .width(Width.SHORT)
        .end();
    // Blank is accepted, in which case heartbeatTopicName() is empty.
    configKeys.define(HEARTBEAT_TOPIC_CONFIG, Type.STRING)
        .defaultValue(HEARTBEAT_TOPIC_DEFAULT)
        .displayName(HEARTBEAT_TOPIC_DISPLAY)
        .documentation(HEARTBEAT_TOPIC_DOC)
        .validator(HEARTBEAT_TOPIC_NAME_TEMPLATE_VALIDATOR.orBlank())
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.LONG)
        .end();
    configKeys.define(LOG_SENSITIVE_DATA_CONFIG, Type.BOOLEAN)
        .defaultValue(LOG_SENSITIVE_DATA_DEFAULT)
        .displayName(LOG_SENSITIVE_DATA_DISPLAY)
        .documentation(LOG_SENSITIVE_DATA_DOC)
        .group(groupName)
        .importance(Importance.LOW)
        .width(Width.SHORT)
        .end();
  }

  /**
   * Defines only the pool size-limit keys from ConnectionPoolConfig; other connection.pool.*
   * values are still passed on from the raw settings by connectionPoolConfig().
   */
  public static void addConnectionPoolConfigs(ConfigKeys configKeys, String groupName) {
    addSizeLimits(configKeys, groupName, false);
  }

  /**
   * Builds a fresh ConfigDef through config() for each instance, so parsing always uses the full
   * key set including the prefixed consumer keys.
   */
  public OracleCdcSourceConnectorConfig(Map<?, ?> originals) {
    this(config(), originals);
  }

  /**
   * Lets a subclass parse with its own ConfigDef; everything below reads keys defined here, so a
   * subclass definition must keep them.
   */
  protected OracleCdcSourceConnectorConfig(ConfigDef configDef, Map<?, ?> originals) {
    super(configDef, originals);
    // Null and empty are folded into Optional.empty(), so callers only test isPresent().
    String pdb = getString(PDB_NAME_CONFIG);
    if (pdb != null && !pdb.isEmpty()) {
      pdbName = Optional.of(pdb);
    } else {
      pdbName = Optional.empty();
    }
    String servName = getString(SERVICE_NAME_CONFIG);
    if (servName != null && !servName.isEmpty()) {
      serviceName = Optional.of(servName);
    } else {
      serviceName = Optional.empty();
    }
    // get() relies on the redo log topic being non-empty, which its definition enforces;
    // createTemplate treats blank as absent.
    logTopicName = createTemplate(REDO_LOG_TOPIC_CONFIG, LOG_TOPIC_NAME_VALIDATOR).get();
    corruptionTopicName =
        createTemplate(CORRUPTION_TOPIC_CONFIG, REDO_TOPIC_NAME_TEMPLATE_VALIDATOR);
    heartbeatTopicName =
        createTemplate(HEARTBEAT_TOPIC_CONFIG, HEARTBEAT_TOPIC_NAME_TEMPLATE_VALIDATOR);
    tableTopicNameTemplate =
        createTemplate(TABLE_TOPIC_NAME_TEMPLATE_CONFIG, TABLE_TOPIC_NAME_TEMPLATE_VALIDATOR);
    lobTopicNameTemplate =
            createTemplate(LOB_TOPIC_NAME_TEMPLATE_CONFIG, LOB_TOPIC_NAME_TEMPLATE_VALIDATOR);
    keyTemplate = createTemplate(KEY_TEMPLATE_CONFIG, KEY_TEMPLATE_VALIDATOR);
    // Parsed once here; startFrom() returns the same StartFrom object on every call.
    startFrom = StartFrom.parse(getString(START_FROM_CONFIG));
    // Only the presence of these raw keys matters, not their values, and neither key is defined in
    // the ConfigDef; the first flag also sets the snapshot flag, the second sets only the snapshot
    // flag.
    if (originals.containsKey("generate.but.send.no.records.to.kafka")) {
      log.warn("Configured to write NO records Kafka");
      sendNoRecordsToKafka = true;
      sendNoSnapshotRecordsToKafka = true;
    } else {
      sendNoRecordsToKafka = false;
      if (originals.containsKey("generate.but.send.no.records.without.offsets.to.kafka")) {
        log.warn("Configured to write ONLY records without offsets Kafka");
        sendNoSnapshotRecordsToKafka = true;
      } else {
        sendNoSnapshotRecordsToKafka = false;
      }
    }
    // The time zone validator has already accepted the ID; TimeZone.getTimeZone itself would fall
    // back to GMT for an ID it does not know.
    defaultTimezone = TimeZone.getTimeZone(getString(DB_TIMEZONE_CONFIG));
    // Null stays null here instead of falling back to db.timezone, so callers of
    // defaultTimezoneDate() must handle null.
    defaultTimezoneDate = getString(DB_TIMEZONE_DATE_CONFIG) == null ? null :
        TimeZone.getTimeZone(getString(DB_TIMEZONE_DATE_CONFIG));


    // Optional.ofNullable keeps unset LDAP keys empty; jdbcProperties() tests these Optionals
    // rather than re-reading the strings.
    ldapUrl = Optional.ofNullable(getString(LDAP_URL_CONFIG));
    ldapPrincipal = Optional.ofNullable(getString(LDAP_SECURITY_PRINCIPAL_CONFIG));
    ldapCredentials = Optional.ofNullable(getString(LDAP_SECURITY_CREDENTIALS_CONFIG));

    try {
      // Obtains UCP's pool manager once per config; a failure is wrapped in
      // ConnectionPoolException, so construction fails instead of leaving poolManager unset.
      this.poolManager = UniversalConnectionPoolManagerImpl
          .getUniversalConnectionPoolManager();
      if (ENABLE_JMX) {
        this.poolManager.setJmxEnabled(true);
      }
    } catch (UniversalConnectionPoolException e) {
      throw new ConnectionPoolException(
          "Unable to get a connection pool manager: " + e.getMessage(),
          e
      );
    }
  }

  public Optional<String> getLdapUrl() {
    return ldapUrl;
  }

  /**
   * True only when the raw key generate.but.send.no.records.to.kafka was present at construction.
   */
  public boolean shouldSendNoRecordsToKafka() {
    return sendNoRecordsToKafka;
  }

  /**
   * True when either debug key was present, because the no-records key implies this one.
   */
  public boolean shouldSendNoSnapshotRecordsWithoutOffsetsToKafka() {
    return sendNoSnapshotRecordsToKafka;
  }

  /**
   * Builds the Kafka consumer settings for reading the redo log topic: the prefixed user settings
   * with the redo.log.consumer. prefix stripped, then five fixed settings that overwrite any user
   * value. Keys and values are read as raw bytes, topics are not created on demand, reading starts
   * from the earliest offset when none is committed, and offsets are not committed automatically.
   */
  public Map<String, Object> consumerConfigBase() {
    final Map<String, Object> consumerConfigBase =
        originalsWithPrefix(REDO_LOG_CONSUMER_PREFIX);
    consumerConfigBase.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG,
        ByteArrayDeserializer.class.getName()
    );
    consumerConfigBase.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG,
        ByteArrayDeserializer.class.getName()
    );
    consumerConfigBase.put(ConsumerConfig.ALLOW_AUTO_CREATE_TOPICS_CONFIG,
        "false"
    );
    consumerConfigBase.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
    consumerConfigBase.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
    return consumerConfigBase;
  }

  /**
   * Returns a Template only for a non-null, non-blank value, checked against the given validator;
   * blank or null yields Optional.empty(), which is how blank topic keys turn features off.
   */
  protected Optional<Template> createTemplate(
      String configName,
      InterpolatedStringValidator validator
  ) {
    Template template = null;
    String configValue = getString(configName);
    if (!Strings.isNullOrBlank(configValue)) {
      template = new Template(configName, configValue, validator);
    }
    return Optional.ofNullable(template);
  }

  /**
   * The name of the connector configured in "name" parameter
   * @return name of the connector
   */
  public String connectorName() {
    // Reads the raw "name" setting; originalsStrings() fails with a ConfigException if any raw
    // value is not a String, and the result is null when no name was given.
    return originalsStrings().get("name");
  }

  /**
   * Returns the connection pool name.
   *
   * @return the connection pool name
   */
  public String connectionPoolName() {
    // Equal to the connector name, so configs with the same connector name produce the same pool
    // name.
    return connectorNameAndTask();
  }

  public String connectorNameAndTask() {

    return connectorName();
  }

  public String server() {
    return getString(SERVER_CONFIG);
  }

  public int port() {
    return getInt(PORT_CONFIG);
  }

  public String sid() {
    return getString(SID_CONFIG);
  }

  public Optional<String> pdbName() {
    return pdbName;
  }

  public Optional<String> serviceName() {
    return serviceName;
  }

  public Optional<String> getLdapPrincipal() {
    return ldapPrincipal;
  }

  public Optional<String> getLdapCredentials() {
    return ldapCredentials;
  }

  /**
   * Joins SID and PDB with a dot when a PDB is set; e.g. SID S1 and PDB P1 give S1.P1, while
   * without a PDB the key is just S1.
   */
  public String redoLogOffsetKey() {
    if (pdbName.isPresent()) {
      return sid() + "." + pdbName.get();
    } else {
      return sid();
    }
  }

  public String username() {
    return getString(USERNAME_CONFIG);
  }

  public Password password() {
    return getPassword(PASSWORD_CONFIG);

  }

  public boolean enableFanEvents() {
    return getBoolean(FAN_EVENT_CONFIG);
  }

  /**
   * Exactly the negation of shouldCaptureChangeEvents(): with a blank table topic template the
   * connector produces redo log records only.
   */
  public boolean redoLogOnly() {
    return !shouldCaptureChangeEvents();
  }

  /**
   * True only when the table topic template string is non-blank and the constructor built a
   * template for it; both tests follow from the same value, since createTemplate skips blank
   * strings.
   */
  public boolean shouldCaptureChangeEvents() {
    return !io.confluent.license.util.StringUtils.isBlank(
        getString(TABLE_TOPIC_NAME_TEMPLATE_CONFIG))
        && topicNameTemplate().isPresent();
  }

  /**
   * Requires change-event capture as well as a non-blank LOB topic template, so a LOB template
   * alone does not enable LOB capture.
   */
  public boolean shouldCaptureLobObjects() {
    return shouldCaptureChangeEvents()
            && !io.confluent.license.util.StringUtils.isBlank(
                getString(LOB_TOPIC_NAME_TEMPLATE_CONFIG));
  }

  public boolean enableLargeLobObjectSupport() {
    return getBoolean(ENABLE_LARGE_LOB_OBJECT_SUPPORT_CONFIG);
  }

  public Template redoLogTopicNameTemplate() {
    return logTopicName;
  }

  /**
   * Resolves the redo log template against a new task context on each call and sanitises the
   * result into a topic name.
   */
  public String redoLogTopicName() {
    return StringUtils.sanitizeTopicName(redoLogTopicNameTemplate().replaceAllToString(
        taskContext()));
  }

  public Optional<Template> redoLogCorruptionTopicTemplate() {
    return corruptionTopicName;
  }

  public Optional<String> corruptionTopicName() {
    // Empty when the corruption topic is blank; otherwise resolved and sanitised the same way as
    // the redo log topic.
    return redoLogCorruptionTopicTemplate()
        .map(t -> StringUtils.sanitizeTopicName(t.replaceAllToString(taskContext())));
  }

  public Optional<String> archiveLogDestinationName() {
    String val = getString(ARCHIVE_LOG_DEST_NAME_CONFIG);
    // isEmpty() on the value is safe here because the key's default is the empty string.
    return val.isEmpty() ? Optional.empty() : Optional.of(val);
  }

  public Optional<Template> heartbeatTopicTemplate() {
    return heartbeatTopicName;
  }

  public Optional<String> heartbeatTopicName() {
    // Empty when heartbeat.topic.name is blank; otherwise resolved against the task context and
    // sanitised.
    return heartbeatTopicTemplate()
      .map(t -> StringUtils.sanitizeTopicName(t.replaceAllToString(taskContext())));
  }

  public Duration redoLogConsumerRequestTimeoutMillis() {
    // Reads the consumer's request timeout under its prefixed name, a key that exists only because
    // addRedoLogConsumerConfigs() copied it from the consumer definitions.
    return Duration.ofMillis(getInt(
        REDO_LOG_CONSUMER_PREFIX + ConsumerConfig.REQUEST_TIMEOUT_MS_CONFIG));
  }

  public Duration redoLogInitialDelayIntervalMillis() {
    return Duration.ofMillis(getLong(REDO_LOG_INITIAL_DELAY_INTERVAL_MS_CONFIG));
  }

  public Optional<String> tableInclusionRegex() {
    return Optional.ofNullable(getString(TABLE_INCLUSION_REGEX_CONFIG));
  }

  public Optional<String> tableExclusionRegex() {
    // Optional.of rather than ofNullable, since the exclusion key defaults to the empty string.
    return Optional.of(getString(TABLE_EXCLUSION_REGEX_CONFIG));
  }

  /**
   * Empty when the inclusion regex is unset or empty; otherwise the regex is compiled with RE2J on
   * every call, so callers that match often should keep the returned Pattern.
   */
  public Optional<com.google.re2j.Pattern> tableInclusionPattern() {
    if (tableInclusionRegex().isPresent() && !tableInclusionRegex().get().isEmpty()) {
      return Optional.of(com.google.re2j.Pattern.compile(tableInclusionRegex().get()));
    }
    return Optional.empty();
  }

  public Optional<com.google.re2j.Pattern> tableExclusionPattern() {
    // Compiles the exclusion regex, blank value included, only when change events are captured; in
    // redo-log-only mode the result is empty.
    return Optional.ofNullable(
        shouldCaptureChangeEvents() ? com.google.re2j.Pattern.compile(tableExclusionRegex().get())
            : null
    );
  }

  public Optional<Template> topicNameTemplate() {
    return tableTopicNameTemplate;
  }

  public Optional<Template> lobTopicNameTemplate() {
    return lobTopicNameTemplate;
  }

  public StartFrom startFrom() {
    return startFrom;
  }

  public Optional<Template> keyTemplate() {
    return keyTemplate;
  }

  /**
   * Chooses how each record's key is produced: no key template gives a function returning null; a
   * template that is one variable resolves that variable's value directly, keeping it as an object
   * such as a struct; any other template is interpolated through replaceVariables. The choice is
   * made once, so the returned function does no per-record template inspection.
   */
  public Function<RecordContext, Object> keyResolver() {
    Optional<Template> keyTemplate = keyTemplate();
    if (!keyTemplate.isPresent()) {
      return recordContext -> null;
    }
    Template template = keyTemplate.get();
    if (template.isOneVariableOnly()) {
      return recordContext -> recordContext.resolveFirstVariable(template);
    }
    return recordContext -> recordContext.replaceVariables(template);
  }

  public long queryTimeout() {
    return getLong(QUERY_TIMEOUT_CONFIG);
  }

  public Duration maxRetryTime() {
    return Duration.ofMillis(getLong(MAX_RETRY_TIME_CONFIG));
  }

  public boolean shouldIncludeBeforeState() {
    // True when output.before.state.field is non-blank; its value is not part of the change-record
    // field maps.
    return Strings.isNotBlank(getString(OUTPUT_BEFORE_STATE_FIELD_CONFIG));
  }

  public int maxBatchSize() {
    return getInt(MAX_BATCH_SIZE_CONFIG);
  }

  /**
   * Zero means derive the size: max batch size times snapshot threads per task, e.g. 1000 × 4 =
   * 4000 with defaults or 500 × 8 = 4000; any positive setting is returned as is.
   */
  public int maxBufferSize() {
    int bufferSize = getInt(MAX_BUFFER_SIZE_CONFIG);
    if (bufferSize == 0) {
      bufferSize = maxBatchSize() * maxSnapshotThreadsPerTask();
    }
    return bufferSize;
  }

  /**
   * On RAC an unset key yields 3000 ms instead of the ConfigDef default 0; an explicit value, even
   * 0, wins because the check is on the raw settings. Example: isRAC true and key absent → 3000;
   * isRAC true and key=500 → 500; isRAC false → the configured or default value.
   */
  public long logMiningEndScnDeviation(boolean isRAC) {
    if (isRAC && !originals().containsKey(LOG_MINING_END_SCN_DEVIATION_MS)) {
      return LOG_MINING_END_SCN_DEVIATION_MS_RAC_DEFAULT;
    }
    return getLong(LOG_MINING_END_SCN_DEVIATION_MS);
  }

  public Duration pollLinger() {
    // An explicitly supplied poll.linger.ms wins; otherwise max.batch.timeout.ms is used, which
    // itself defaults to 5000. Example: only max.batch.timeout.ms=2000 gives 2 seconds; both set
    // gives poll.linger.ms.
    if (super.originals().containsKey(POLL_LINGER_MS_CONFIG)) {
      return Duration.ofMillis(getLong(POLL_LINGER_MS_CONFIG));
    }
    return Duration.ofMillis(getLong(MAX_BATCH_TIMEOUT_MS_CONFIG));
  }

  public Duration maxBatchInterruptTime() {
    // Fixed at one second; no setting controls it.
    return Duration.ofSeconds(1);
  }

  public Duration heartbeatIntervalMs() {
    return Duration.ofMillis(getLong(HEARTBEAT_INTERVAL_MS_CONFIG));
  }

  public int maxSnapshotThreadsPerTask() {
    return getInt(SNAPSHOT_THREADS_PER_TASK_CONFIG);
  }

  public Duration redoLogPollInterval() {
    return Duration.ofMillis(getLong(REDO_LOG_POLL_INTERVAL_CONFIG));
  }

  public Duration redoLogStartupPollingLimit() {
    return Duration.ofMillis(getLong(REDO_LOG_STARTUP_POLLING_LIMIT_CONFIG));
  }

  public int snapshotFetchSize() {
    return getInt(SNAPSHOT_ROW_FETCH_SIZE_CONFIG);
  }

  /**
   * Without continuous mining and without an explicit key the result is 1000; in every other case
   * it is the configured value or the key default of 10. Example: false and unset → 1000; true and
   * unset → 10; false and key=50 → 50.
   */
  public int redoLogFetchSize(boolean isContinuousMiningAvailable) {
    return !isContinuousMiningAvailable && !originals().containsKey(
        REDO_LOG_ROW_FETCH_SIZE_CONFIG) ? REDO_LOG_ROW_FETCH_SIZE_DEFAULT_FOR_WITHOUT_CONTINUOUS_MINING : getInt(REDO_LOG_ROW_FETCH_SIZE_CONFIG);
  }

  /**
   * Returns the field names configured by {@code REDO_LOG_POLL_FIELDS_INCLUDE_CONFIG}.
   *
   * @return field names configured by {@code REDO_LOG_POLL_FIELDS_INCLUDE_CONFIG}
   */
  public List<String> redoLogPollFieldsInclude() {
    // An empty list is reported as null, so callers test for null to mean no include filter.
    final List<String> includes = getList(REDO_LOG_POLL_FIELDS_INCLUDE_CONFIG);
    if (includes == null || includes.isEmpty()) {
      return null;
    }
    return includes;
  }

  /**
   * Returns the field names configured by {@code REDO_LOG_POLL_FIELDS_EXCLUDE_CONFIG}.
   *
   * @return field names configured by {@code REDO_LOG_POLL_FIELDS_EXCLUDE_CONFIG}
   */
  public List<String> redoLogPollFieldsExclude() {
    // Empty becomes null here too, matching the include accessor.
    final List<String> excludes = getList(REDO_LOG_POLL_FIELDS_EXCLUDE_CONFIG);
    if (excludes == null || excludes.isEmpty()) {
      return null;
    }
    return excludes;
  }

  /**
   * Returns the username for which redo log rows need to be included
   *
   * @return database user names configured by {@code REDO_LOG_ROW_POLL_USERNAME_INCLUDE_CONFIG}
   */
  public List<String> redoLogPollUsernamesInclude() {
    // Null means no user include filter; the configuration docs say include and exclude user lists
    // cannot both be set.
    final List<String> includes = getList(REDO_LOG_ROW_POLL_USERNAME_INCLUDE_CONFIG);
    if (includes == null || includes.isEmpty()) {
      return null;
    }
    return includes;
  }

  /**
   * Returns the username for which redo log rows need to be excluded
   *
   * @return database user names configured by {@code REDO_LOG_ROW_POLL_USERNAME_EXCLUDE_CONFIG}
   */
  public List<String> redoLogPollUsernamesExclude() {
    // Empty becomes null, the same convention as the other redo log list accessors.
    final List<String> excludes = getList(REDO_LOG_ROW_POLL_USERNAME_EXCLUDE_CONFIG);
    if (excludes == null || excludes.isEmpty()) {
      return null;
    }
    return excludes;
  }

  /**
   * Returns the row filter configured by {@code REDO_LOG_POLL_FILTER_CONFIG}.
   *
   * @return row filter configured by {@code REDO_LOG_POLL_FILTER_CONFIG}
   */
  public String redoLogPollFilter() {
    // Trims the predicate and returns null when it is null or blank, so only a non-blank SQL
    // fragment reaches the caller; e.g. "  ID > 5 " returns "ID > 5".
    String filter = getString(REDO_LOG_POLL_FILTER_CONFIG);
    if (filter != null) {
      filter = filter.trim();
    }
    if (!"".equals(filter)) {
      return filter;
    }
    return null;
  }

  public boolean useTransactionBeginForMiningSession() {
    return getBoolean(USE_TRANSACTION_BEGIN_FOR_MINING_SESSION_CONFIG);
  }

  public int maxConsecutiveLogSwitches() {
    return getInt(MAX_CONSECUTIVE_LOG_SWITCHES);
  }

  public long archiveOnlyModeRedoLogFileSizeThreshold() {
    return getLong(ARCHIVE_ONLY_MODE_LOG_FILE_SIZE_THRESHOLD_CONFIG);
  }

  public long taskReconfigCheckingIntervalMs() {
    return getLong(TABLE_TASK_RECONFIG_CHECKING_INTERVAL_MS_CONFIG);
  }

  public long rpsLoggingIntervalMs() {
    return getLong(TABLE_RPS_LOGGING_INTERVAL_MS_CONFIG);
  }

  public String outputTableNameFieldName() {
    return getString(OUTPUT_TABLE_NAME_FIELD_CONFIG);
  }

  public String outputScnFieldName() {
    return getString(OUTPUT_SCN_FIELD_CONFIG);
  }

  public String outputCommitScnFieldName() {
    return getString(OUTPUT_COMMIT_SCN_FIELD_CONFIG);
  }

  public String outputBeforeStateFieldName() {
    return getString(OUTPUT_BEFORE_STATE_FIELD_CONFIG);
  }

  public String outputOpTypeFieldName() {
    return getString(OUTPUT_OP_TYPE_FIELD_CONFIG);
  }

  public String outputOpTimestampFieldName() {
    return getString(OUTPUT_OP_TIMESTAMP_FIELD_CONFIG);
  }

  public String outputCurrentTimestampFieldName() {
    return getString(OUTPUT_CURRENT_TIMESTAMP_FIELD_CONFIG);
  }

  public String outputRowIdFieldName() {
    return getString(OUTPUT_ROW_ID_FIELD_CONFIG);
  }

  public String outputTransactionUsernameFieldName() {
    return getString(OUTPUT_TXN_USERNAME_FIELD_CONFIG);
  }

  public TimeZone defaultTimezone() {
    return defaultTimezone;
  }

  public TimeZone defaultTimezoneDate() {
    return defaultTimezoneDate;
  }

  public int tasksMax() {
    return getInt(TASKS_MAX_CONFIG);
  }

  public String kerberosTicketCacheFile() {
    return getString(KERBEROS_TICKET_CACHE_FILE_CONFIG);
  }

  public String trustStoreFile() {
    return getString(TRUST_STORE_FILE_CONFIG);
  }

  public Password trustStorePassword() {
    return getPassword(TRUST_STORE_PASSWORD_CONFIG);
  }

  public boolean isKerberosEnabled() {
    // Kerberos is enabled by a non-blank ticket cache path alone; no separate switch exists.
    return Strings.isNotBlank(kerberosTicketCacheFile());
  }

  public boolean isCappingIdleTime() {
    // Zero counts as capping, so query.timeout.ms=0 still writes oracle.jdbc.ReadTimeout=0; only
    // negative values skip it.
    return queryTimeout() >= 0;
  }

  public boolean shouldLogSensitiveData() {
    return getBoolean(LOG_SENSITIVE_DATA_CONFIG);
  }

  public boolean snapshotByPartitions() {
    return getBoolean(SNAPSHOT_BY_PARTITIONS_CONFIG);
  }

  public boolean isSslEnabled() {
    // SSL is enabled by a non-blank trust store path alone, which also switches the URL protocol
    // to TCPS.
    return Strings.isNotBlank(trustStoreFile());
  }

  public boolean enableMetricsCollection() {
    return getBoolean(ENABLE_METRICS_COLLECTION_CONFIG);
  }

  public long getLogMiningTransactionAgeThreshold() {
    return getLong(LOG_MINING_TRANSACTION_AGE_THRESHOLD_MS_CONFIG);
  }

  /**
   * Parses each entry of the validated list to an Integer and collects them into a Set, so
   * repeated codes collapse; e.g. 12505,12528,12505 gives {12505, 12528}.
   */
  public Set<Integer> retryErrorCodes() {
    return getList(RETRY_ERROR_CODES_CONFIG).stream().map(Integer::parseInt)
        .collect(Collectors.toSet());
  }

  /**
   * Collects output fields that go into the record body: each non-blank value from the ten field
   * keys that does not start with header:, keyed by config name and kept in list order. Example:
   * output.scn.field=scn is kept, output.scn.field=header:scn is left to the headers map.
   */
  public Map<String, String> changeRecordAdditionalFieldConfigs() {
    Map<String, String> additionalFieldConfigs = new LinkedHashMap<>();
    CHANGE_RECORD_ADDITIONAL_FIELD_CONFIGS.forEach(
        s -> {
          String val = getString(s);
          if (!io.confluent.license.util.StringUtils.isBlank(val) && !val.startsWith("header:")) {
            additionalFieldConfigs.put(s, val);
          }
        }
    );

    return Collections.unmodifiableMap(additionalFieldConfigs);
  }

  /**
   * Collects output fields that go into record headers: non-blank values starting with header:,
   * stored with that prefix removed; e.g. header:op_type is stored as op_type.
   */
  public Map<String, String> changeRecordAdditionalHeadersConfigs() {
    ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
    CHANGE_RECORD_ADDITIONAL_FIELD_CONFIGS.forEach(
        s -> {
          String val = getString(s);
          if (!io.confluent.license.util.StringUtils.isBlank(val) && val.startsWith("header:")) {
            builder.put(s, val.substring("header:".length()));
          }
        }
    );

    return builder.build();
  }

  /**
   * Every non-blank output field value, headers included and prefixes kept, so this map holds the
   * union of the two maps above before the prefix is removed.
   */
  public Map<String, String> changeRecordAdditionalConfigs() {
    ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
    CHANGE_RECORD_ADDITIONAL_FIELD_CONFIGS.forEach(
        s -> {
          String val = getString(s);
          if (!io.confluent.license.util.StringUtils.isBlank(val)) {
            builder.put(s, val);
          }
        }
    );

    return builder.build();
  }

  /**
   * Returns one entry per operation type key, five in all, with values such as R, I, U, D and T by
   * default.
   */
  public Map<String, String> outputOpTypeValueConfigs() {
    ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
    OUTPUT_OP_TYPE_VALUE_CONFIGS.forEach(
        s -> {
          builder.put(s, getString(s));
        }
    );

    return builder.build();
  }

  public int maxTasks() {
    return getInt(TASKS_MAX_CONFIG);
  }

  public boolean emitTombstoneOnDelete() {
    return getBoolean(EMIT_TOMBSTONE_ON_DELETE_CONFIG);
  }

  /**
   * Tied to the heartbeat interval: a positive interval is the only condition that makes this
   * true.
   */
  public boolean shouldPublishOffsetForEmptySnapshot() {
    return heartbeatIntervalMs().toMillis() > 0;
  }

  public String emptySnapshotOffsetTopicName() {
    // Uses the heartbeat topic; get() expects a non-blank heartbeat.topic.name, so call this only
    // when a heartbeat topic is configured.
    return heartbeatTopicName().get();
  }

  /**
   * Builds the pool settings from raw connection.pool.* keys with their prefix kept, then
   * overwrites the pool name with the connector name and the initial size with 0, so user values
   * for those two keys are replaced.
   */
  public ConnectionPoolConfig connectionPoolConfig() {
    Map<String, Object> connectionPoolProps = new HashMap<>();
    connectionPoolProps.putAll(originalsWithPrefix(CONNECTION_POOL_PREFIX, false));
    connectionPoolProps.put("connection.pool.name", connectionPoolName());
    connectionPoolProps.put("connection.pool.initial.size", 0);
    return new ConnectionPoolConfig(connectionPoolProps);
  }

  /**
   * Assembles driver properties in a fixed order: Kerberos, SSL trust store, the FAN flag, the
   * read timeout, LDAP authentication, and finally the oracle.connection.* pass-through keys.
   * Because the pass-through keys are written last, a user can replace any value set earlier by
   * using the same property name under that prefix.
   */
  public Properties jdbcProperties() {
    Properties props = new Properties();
    if (isKerberosEnabled()) {
      props.put("oracle.net.authentication_services",
          "(KERBEROS5)");
      props.put("oracle.net.kerberos5_mutual_authentication", "true");
      props.put("oracle.net.kerberos5_cc_name",
          kerberosTicketCacheFile());
    }
    if (isSslEnabled()) {
      props.put("javax.net.ssl.trustStore", trustStoreFile());
      // value() exposes the plain trust store password here because the driver needs it as a
      // property.
      props.put("javax.net.ssl.trustStorePassword", trustStorePassword().value());
    }
    props.put(ORACLE_ENABLE_FAN_EVENTS, Boolean.toString(enableFanEvents()));
    if (isCappingIdleTime()) {
      props.put("oracle.jdbc.ReadTimeout", String.valueOf(queryTimeout()));
    }

    // LDAP authentication properties are added only when both a URL and a principal are set; the
    // credentials are read from their Optional in the same step.
    if (ldapUrl.isPresent() && ldapPrincipal.isPresent()) {
      props.put("oracle.net.ldap.security.authentication", "simple");
      props.put("oracle.net.ldap.security.principal", ldapPrincipal.get());
      props.put("oracle.net.ldap.security.credentials", ldapCredentials.get());
    }
    originalsWithPrefix(PASSTHROUGH_PREFIX, true).forEach(props::put);
    return props;
  }

  /**
   * Returns a provider that reads this config on every call instead of copying values, so pools
   * built from it see this config's settings. It supplies the Oracle data source class, the thin
   * driver type, the connect URL, credentials, the JDBC properties above and a Kerberos
   * description for display.
   */
  public DataSourceProvider dataSourceProvider() {
    return new DataSourceProvider() {
      @Override
      public Class<? extends DataSource> connectionFactoryClass() {
        return OracleDataSource.class;
      }

      @Override
      public Optional<String> driverType() {
        return Optional.of("thin");
      }

      @Override
      public Optional<String> url() {
        // A non-blank LDAP URL is returned unchanged and overrides the descriptor built below.
        if (Strings.isNotBlank(getString(LDAP_URL_CONFIG))) {
          return Optional.of(getString(LDAP_URL_CONFIG));
        }
        // Builds a connect descriptor; e.g. with SSL off, no service name, port 1521 and SID S1
        // the result is
        // jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=h)(PORT=1521))(CONNECT_DATA=(SID=S1)))
        // for host h.
        String urlTemplate = "jdbc:oracle:thin:@(DESCRIPTION="
            + "(ADDRESS=(PROTOCOL=%s)(HOST=%s)(PORT=%d))"
            + "(CONNECT_DATA=(%s=%s))" + ")";
        String protocol = "TCP";
        String sidOrServName = "SID";
        // The SID is read first and kept unless a service name replaces it in CONNECT_DATA below.
        String sidOrServNameVal = databaseName().get();
        if (isSslEnabled()) {
          protocol = "TCPS";
        }
        if (Strings.isNotBlank(getString(SERVICE_NAME_CONFIG))) {
          sidOrServName = "SERVICE_NAME";
          sidOrServNameVal = OracleCdcSourceConnectorConfig.this.serviceName().get();
        }
        // server().get() expects oracle.server to be set, since that key defaults to null.
        return Optional
            .of(String.format(urlTemplate, protocol, server().get(), port().getAsInt(),
                sidOrServName, sidOrServNameVal
            ));
      }

      @Override
      public Properties jdbcProperties() {
        return OracleCdcSourceConnectorConfig.this.jdbcProperties();
      }

      @Override
      public Optional<String> databaseName() {
        // The database name handed to pools is the SID, even when a PDB name is configured.
        return Optional.ofNullable(OracleCdcSourceConnectorConfig.this.sid());
      }

      @Override
      public Optional<String> server() {
        return Optional.ofNullable(OracleCdcSourceConnectorConfig.this.server());
      }

      @Override
      public OptionalInt port() {
        return OptionalInt.of(OracleCdcSourceConnectorConfig.this.port());
      }

      @Override
      public Optional<String> username() {
        return Optional.of(OracleCdcSourceConnectorConfig.this.username());
      }

      @Override
      public Optional<Password> password() {
        return Optional.of(OracleCdcSourceConnectorConfig.this.password());
      }

      @Override
      public Optional<String> kerberosInfo() {
        // Describes Kerberos settings as text, e.g. Kerberos (/tmp/krb5cc) for a cache at
        // /tmp/krb5cc; empty when Kerberos is off.
        if (OracleCdcSourceConnectorConfig.this.isKerberosEnabled()) {
          String ticketCacheFile = OracleCdcSourceConnectorConfig.this.kerberosTicketCacheFile();
          return Optional.of(String.format("Kerberos (%s)", ticketCacheFile));
        }
        return Optional.empty();
      }
    };
  }

  /**
   * Creates a new context per call for resolving connector-level templates such as the redo log,
   * corruption and heartbeat topics; the database name is the PDB name when set, otherwise the
   * SID, and the supplier passed as the second argument yields 0.
   */
  public CdcTaskContext taskContext() {
    return new CdcTaskContext(
        this.connectorName(),
        () -> 0,
        Time.SYSTEM,
        pdbName.orElse(sid())
    );
  }

  /**
   * Builds the template context for one table: the body output field names are split on unescaped
   * dots into tokens, and those tokens shape a nested schema tree set on the context. The context
   * receives the SID as database name and this config's key template.
   */
  public OracleCdcRecordContext recordContext(TableId tableId) {
    Map<String, List<String>> fieldNameToTokens = new HashMap<>();
    final Map<String, String> additionalFieldConfigs = this.changeRecordAdditionalFieldConfigs();
    // Only body fields are tokenised here; header-prefixed output fields are excluded by
    // changeRecordAdditionalFieldConfigs().
    additionalFieldConfigs.values()
        .forEach(
            v -> {
              List<String> list = fieldNameToTokens.put(
                  v, StringUtils.splitOnUnescapedDots(v)
              );
            }
        );

    OracleCdcRecordContext context =
        new OracleCdcRecordContext(
            this.connectorName(),
            () -> 0,
            Time.SYSTEM,
            this.sid(),
            tableId,
            this.keyTemplate()
        );
    context.setRootOfNestedSchemaTree(
        NestedSchemaTreeNode.makeSchemaTree(
            additionalFieldConfigs,
            fieldNameToTokens
        )
    );

    return context;
  }

  /**
   * Static, so every config instance in the process registers its pools in this one registry under
   * the same name prefix; poolsIsEmpty() reports on it.
   */
  private static final ConnectionPools CONNECTION_POOLS = new ConnectionPools(
      "oracle-cdc-source:");

  /**
   * Registers a data source in the shared registry using the pool name derived from the connector
   * name.
   */
  public ConnectionPool createConnectionPool() {
    return CONNECTION_POOLS.registerDataSource(this.connectionPoolConfig(),
        this.dataSourceProvider()
    );
  }

  /**
   * Assigned in the constructor and used only by createConnectionPoolForValidation().
   */
  private final UniversalConnectionPoolManager poolManager;

  /**
   * Creates a separate pool for validation on each call, named with a fresh random UUID so it does
   * not share a name with the registry pools or with another validation pool, and returns a handle
   * to it.
   */
  public ConnectionPool createConnectionPoolForValidation() {
    ConnectionPoolConfig config = Objects.requireNonNull(connectionPoolConfig());
    DataSourceProvider provider = Objects.requireNonNull(dataSourceProvider());
    UUID uuid = UUID.randomUUID();
    log.debug("Starting validation pool for: {} with id {} ", config.name(), uuid);
    return new SharedConnectionPool(
        poolManager,
        "oracle-cdc-source-validation-" + uuid + ":",
        config,
        provider,
        null
    ).newHandle();
  }

  /**
   * Instantiates the class named by value.converter and configures it with the value.converter.*
   * raw settings, prefix stripped, as a value converter (isKey false). Any failure, including a
   * missing class when the key is unset, is wrapped in ConnectException.
   */
  public Converter getRedoLogValueConverter() {
    Map<String, Object> converterConfig = originalsWithPrefix(VALUE_CONVERTER_CLASS_CONFIG + '.');
    Class<? extends Converter> converterClass =
        (Class<? extends Converter>) this.getClass("value.converter");
    try {
      Converter converter = converterClass.newInstance();
      converter.configure(converterConfig, false);
      return converter;
    } catch (Exception e) {
      throw new ConnectException("Unable to create converter for redo log values.", e);
    }
  }

  public boolean converterIsProtobuf() {
    // Creates and configures a new converter on every call and compares its class name with a
    // fixed fully qualified name, so the answer depends on the configured class alone.
    Converter converter = getRedoLogValueConverter();
    return converter.getClass().getName().equals("io.confluent.connect.protobuf.ProtobufConverter");
  }

  /**
   * Each nested enum follows the same pattern: a map from lower-case names to constants built once
   * in a static block, and get() methods that lower-case the input before looking it up.
   */
  public enum RecordBufferMode {
    DATABASE,
    CONNECTOR
    ;
    private static final Map<String, RecordBufferMode> reverse;

    static {
      reverse = new HashMap<>(RecordBufferMode.values().length);
      for (RecordBufferMode val : RecordBufferMode.values()) {
        reverse.put(val.name().toLowerCase(Locale.ROOT), val);
      }
    }

    /**
     * Returns null for an unknown name and throws NullPointerException for a null one; e.g.
     * "Connector" and "connector" both give CONNECTOR.
     */
    public static RecordBufferMode get(String prop) {
      return reverse.get(prop.toLowerCase(Locale.ROOT));
    }

    public static RecordBufferMode get(OracleCdcSourceConnectorConfig config) {
      return get(config.getString(RECORD_BUFFER_MODE_CONFIG));
    }
  }

  public enum NumericMapping {
    NONE,
    PRECISION_ONLY,
    BEST_FIT,
    BEST_FIT_OR_DECIMAL,
    BEST_FIT_OR_DOUBLE,
    BEST_FIT_OR_STRING;
    private static final Map<String, NumericMapping> reverse;
    static {
      reverse = new HashMap<>(NumericMapping.values().length);
      for (NumericMapping val : NumericMapping.values()) {
        reverse.put(val.name().toLowerCase(Locale.ROOT), val);
      }
    }

    public static NumericMapping get(String prop) {
      // Lookup ignores case; e.g. "Best_Fit_Or_Double" gives BEST_FIT_OR_DOUBLE, while an unknown
      // name gives null.
      return reverse.get(prop.toLowerCase(Locale.ROOT));
    }

    public static NumericMapping get(OracleCdcSourceConnectorConfig config) {
      return get(config.getString(NUMERIC_MAPPING_CONFIG));
    }

    /**
     * True for four of the six constants, every constant except NONE and PRECISION_ONLY; BEST_FIT
     * counts as a best-fit mapping.
     */
    public boolean isBestFit() {
      return this == BEST_FIT
          || this == BEST_FIT_OR_DECIMAL
          || this == BEST_FIT_OR_DOUBLE
          || this == BEST_FIT_OR_STRING;
    }
  }

  public enum DateMapping {
    DATE,
    TIMESTAMP;
    private static final Map<String, DateMapping> reverse;
    static {
      reverse = new HashMap<>(DateMapping.values().length);
      for (DateMapping val : DateMapping.values()) {
        reverse.put(val.name().toLowerCase(Locale.ROOT), val);
      }
    }

    /**
     * Ignores case; an unknown name returns null.
     */
    public static DateMapping get(String prop) {
      return reverse.get(prop.toLowerCase(Locale.ROOT));
    }

    public static DateMapping get(OracleCdcSourceConnectorConfig config) {
      return get(config.getString(ORACLE_DATE_MAPPING_CONFIG));
    }

  }


  public enum OracleSupplementalLoggingLevel {
    FULL,
    MSL;

    private static final Map<String, OracleSupplementalLoggingLevel> reverse;

    static {
      reverse = new HashMap<>(OracleSupplementalLoggingLevel.values().length);
      for (OracleSupplementalLoggingLevel val : OracleSupplementalLoggingLevel.values()) {
        reverse.put(val.name().toLowerCase(Locale.ROOT), val);
      }
    }

    /**
     * Ignores case; e.g. "MSL" and "msl" both give MSL.
     */
    public static OracleSupplementalLoggingLevel get(String prop) {
      return reverse.get(prop.toLowerCase(Locale.ROOT));
    }

    public static OracleSupplementalLoggingLevel get(OracleCdcSourceConnectorConfig config) {
      return get(config.getString(ORACLE_SUPPLEMENTAL_LOG_LEVEL_CONFIG));
    }
  }


  public NumericMapping numericMapping() {
    return NumericMapping.get(this);
  }

  public DateMapping dateMapping() {
    return DateMapping.get(this);
  }

  public OracleSupplementalLoggingLevel supplementalLoggingLevel() {
    return OracleSupplementalLoggingLevel.get(this);
  }

  public int numericDefaultScale() {
    return getInt(NUMERIC_DEFAULT_SCALE_CONFIG);
  }

  public RecordBufferMode recordBufferMode() {
    return RecordBufferMode.get(this);
  }

  public boolean isInMemoryRecordBufferMode() {
    // True only for the CONNECTOR mode; DATABASE, or a null from an unmatched name, makes it
    // false.
    return recordBufferMode() == RecordBufferMode.CONNECTOR;
  }

  /**
   * Reports whether the process-wide pool registry holds no pools, across all config instances.
   */
  public static boolean poolsIsEmpty() {
    return CONNECTION_POOLS.isEmpty();
  }

  public enum DictionaryMode {
    ONLINE,
    REDO_LOG,
    AUTO;
    private static final Map<String, DictionaryMode> reverse;
    static {
      reverse = new HashMap<>(DictionaryMode.values().length);
      for (DictionaryMode val : DictionaryMode.values()) {
        reverse.put(val.name().toLowerCase(Locale.ROOT), val);
      }
    }

    /**
     * Ignores case; an unknown name returns null rather than throwing.
     */
    public static DictionaryMode get(String prop) {
      return reverse.get(prop.toLowerCase(Locale.ROOT));
    }

    public static DictionaryMode get(OracleCdcSourceConnectorConfig config) {
      return get(config.getString(DICTIONARY_MODE_CONFIG));
    }
  }

  public DictionaryMode dictionaryMode() {
    return DictionaryMode.get(this);
  }

  public enum TransactionThresholdBreachedAction {
    DISCARD,
    WARN
    ;
    private static final Map<String, TransactionThresholdBreachedAction> reverse;

    static {
      reverse = new HashMap<>(TransactionThresholdBreachedAction.values().length);
      for (TransactionThresholdBreachedAction val : TransactionThresholdBreachedAction.values()) {
        reverse.put(val.name().toLowerCase(Locale.ROOT), val);
      }
    }

    /**
     * Ignores case; e.g. "Discard" gives DISCARD.
     */
    public static TransactionThresholdBreachedAction get(String prop) {
      return reverse.get(prop.toLowerCase(Locale.ROOT));
    }

    public static TransactionThresholdBreachedAction get(OracleCdcSourceConnectorConfig config) {
      return get(config.getString(LOG_MINING_TRANSACTION_THRESHOLD_ACTION_CONFIG));
    }
  }

  public TransactionThresholdBreachedAction transactionThresholdBreachedAction() {
    return TransactionThresholdBreachedAction.get(this);
  }

  public enum BehaviorOnFail {
    FAIL,
    LOG,
    WRITE;
    private static final Map<String, BehaviorOnFail> reverse;
    static {
      reverse = new HashMap<>(values().length);
      for (BehaviorOnFail val : values()) {
        reverse.put(val.name().toLowerCase(Locale.ROOT), val);
      }
    }

    /**
     * Ignores case; an unknown name returns null.
     */
    public static BehaviorOnFail get(final String prop) {
      return reverse.get(prop.toLowerCase(Locale.ROOT));
    }

    /**
     * Takes the key name so one enum can serve several behavior settings, such as dictionary
     * mismatch and unparsable statements.
     */
    public static BehaviorOnFail get(final OracleCdcSourceConnectorConfig config,
        final String configName) {
      return get(config.getString(configName));
    }
  }

  public BehaviorOnFail behaviorOnDictionaryMismatch() {
    return BehaviorOnFail.get(this, BEHAVIOR_ON_DICTIONARY_MISMATCH);
  }

  public BehaviorOnFail behaviorOnUnparsableStatement() {
    return BehaviorOnFail.get(this, BEHAVIOR_ON_UNPARSABLE_STATEMENT);
  }

  public static void main(String[] args) {
    // Prints the full ConfigDef, consumer and license keys included, as reStructuredText.
    System.out.println(config().toEnrichedRst());
  }
}
