/*
 * Validates an Oracle CDC source connector configuration in stages and records each problem
 * against the config keys it concerns, rather than throwing. performValidation first builds the
 * typed config and checks settings that need no database. Only if every connection setting is
 * sound does it open a short-lived connection pool and database handle through the two injectable
 * factories. It then checks the connection, the tables, the topic template, the converter and the
 * archive destination, and finishes with supplemental logging. Each later step reads the config
 * field set in the first step, so the helpers assume performValidation has already built it.
 */
package io.confluent.connect.oracle.cdc;

import com.google.re2j.Pattern;

import io.confluent.connect.oracle.cdc.connection.ConnectionPool;
import io.confluent.connect.oracle.cdc.connection.ConnectionPoolException;
import io.confluent.connect.oracle.cdc.database.DatabaseUtils;
import io.confluent.connect.oracle.cdc.database.TableId;
import io.confluent.connect.oracle.cdc.exceptions.TableNotAccessibleException;
import io.confluent.connect.oracle.cdc.template.OracleCdcRecordContext;
import io.confluent.connect.oracle.cdc.template.Template;
import io.confluent.connect.oracle.cdc.util.StringUtils;
import io.confluent.connect.oracle.cdc.util.TableSet;
import io.confluent.connect.utils.Strings;
import io.confluent.connect.utils.validators.Validators;
import io.confluent.connect.utils.validators.all.ConfigValidation;

import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports problems through recordError, recordErrors and isValid from ConfigValidation; only the
 * first validation failure in a chain ends the chain, while independent checks all run and each
 * adds its own errors.
 */
public class OracleCdcSourceConnectorValidation extends ConfigValidation {

  /**
   * Minimum database major version which does not require CDB level supplemental logging
   * when mining from root container.
   */
  public static final int MIN_MAJOR_VERSION_WO_CDB_LOGGING_REQUIREMENT = 23;

  private static Logger log = LoggerFactory.getLogger(
      OracleCdcSourceConnectorValidation.class);

  /**
   * Keys that a failed connection test is attributed to, and that must all be free of errors
   * before any connection is attempted.
   */
  static final String[] CONNECTION_KEYS = new String[] {
      "oracle.server",
      "oracle.port",
      "oracle.sid",
      "oracle.username",
      "oracle.password"
  };

  private final String connectorName;
  private final ConnectionPoolFactory connectionPoolFactory;
  private final DatabaseFactory databaseFactory;
  /**
   * Null until performValidation builds it, and stays null if building it failed; every later
   * check dereferences it.
   */
  private OracleCdcSourceConnectorConfig config;
  /**
   * Bounds the health check in validateConnection; three seconds unless withConnectionTimeout
   * changes it before validation runs.
   */
  private Duration connectionTimeout = Duration.ofSeconds(3);

  /**
   * Create a validator for the configuration properties supplied to Oracle CDC Source Connector.
   *
   * @param configs the configuration properties for the connector; may not be {@code null}
   */
  public OracleCdcSourceConnectorValidation(Map<String, String> configs) {
    // The production database handle has no retry policy, so a failure surfaces at once. It also
    // skips reading the charset and detects the server version, which
    // isCdbSupplementalLoggingRequired later reads through database.version().
    this(configs,
        OracleCdcSourceConnectorConfig::createConnectionPoolForValidation,
        (c, pool) -> new OracleDatabase.Builder()
            .connectionPool(pool)
            .connectorConfig(c)
            .databaseUtils(new DatabaseUtils(
                c.sid(), c.numericMapping(), c.defaultTimezone(), c.defaultTimezoneDate(),
                c.dateMapping(), c.numericDefaultScale()))
            .retryPolicySupplier(OracleDatabase.noRetryPolicySupplier())
            .readAndSetCharset(false)
            .detectVersion(true)
            .build()
    );
  }

  /**
   * A specific constructor to allow unit testing of this validation class.
   *
   * @param configs the configuration properties for the connector; may not be null
   * @param connectionPoolFactory the factory for creating a connection pool; may not be null
   * @param databaseFactory the factory for creating an {@link OracleDatabase} instance; may not be
   *                        null
   */
  OracleCdcSourceConnectorValidation(
      Map<String, String> configs,
      ConnectionPoolFactory connectionPoolFactory,
      DatabaseFactory databaseFactory
  ) {
    // The raw map passed here is what originals() returns when performValidation builds the typed
    // config.
    super(OracleCdcSourceConnectorConfig.config(), configs);
    this.connectionPoolFactory = Objects.requireNonNull(connectionPoolFactory);
    this.databaseFactory = Objects.requireNonNull(databaseFactory);

    // Set the connectorName ...
    String name = configs.get("name");
    // Used only in log messages; for example, a name of "orders" gives "connector 'orders'", and a
    // missing name gives just "connector".
    connectorName = name != null ? "connector '" + name + "'" : "connector";
  }

  /**
   * Specify the amount of time to wait for establishing a connection to the database.
   *
   * @param duration the duration to wait; may not be null
   * @return this instance for method chaining; never null
   */
  public OracleCdcSourceConnectorValidation withConnectionTimeout(Duration duration) {
    // Must be called before validation runs to have any effect; a null duration fails immediately
    // with a NullPointerException.
    this.connectionTimeout = Objects.requireNonNull(duration);
    return this;
  }

  protected Duration connectionTimeout() {
    return connectionTimeout;
  }

  /**
   * Returns null if called before performValidation or after the typed config could not be built.
   */
  protected OracleCdcSourceConnectorConfig config() {
    return config;
  }

  /**
   * The order matters: the cheap static checks come first, and each early return skips every later
   * step that would need a valid config or a live connection.
   */
  @Override
  protected void performValidation() {
    // First validate all of the individual settings and constructing a OracleCdcSourceConnectorConfig.
    // This provides validation of types, ranges, etc.
    log.debug("Constructing configuration object for {}", connectorName);
    try {
      // Building the config runs the typed and range checks for each key. On a ConfigException
      // nothing further is attempted, because every later step reads this field.
      config = new OracleCdcSourceConnectorConfig(originals());
    } catch (ConfigException e) {
      // one or more config properties either was not given or was not valid
      log.info("Individual configs validation failed", e);
      return;
    } catch (ConnectionPoolException e) {
      // A pool setup failure is attached to all the connection-related keys, because any one of
      // them could be the cause.
      recordConnectionError(e.getMessage());
      log.error("Unable to create connection pool manager with connection properties for {} "
          + "error {}", connectorName, e.getMessage());
      return;
    }

    // Now validate all of the connection configuration settings are present and correct.
    if (!validateConnectionMethod()) {
      log.error("Found error in connection config for {}", connectorName);
      return;
    }

    // Skips the database stage if an earlier check already flagged any of the basic connection
    // keys.
    if (areAnyNotValid(CONNECTION_KEYS)) {
      // One of the properties related to connectivity are not valid...
      log.error("One of the configuration properties related to connectivity are invalid for {}",
          connectorName);
      return;
    }

    // Both checks only record errors, and their results are ignored, so validation goes on to the
    // database stage even if they fail.
    validateLogTopic();
    validateRedoLogPollUsernames();

    // Now that all of the connection configs are present and correct, we can attempt to connect
    // and test the database settings just once. These are only temporary in this block.
    try (ConnectionPool connectionPool = connectionPoolFactory.createConnectionPool(config)) {
      log.debug("Starting validation connection pool for {}", connectionPool.description());
      connectionPool.start();
      log.debug("Started validation connection pool for {}", connectionPool.description());
      log.debug("Creating the OracleDatabase instance for {}", connectionPool.description());
      OracleDatabase database = databaseFactory.createDatabase(config, connectionPool);
      // A failed connection has already recorded its errors; the database-dependent checks below
      // would only fail again.
      if (!validateConnection(database)) {
        return;
      }

      // Change events are captured only when the config asks for them and the supplemental logging
      // level is FULL; every capture-dependent check below is keyed on this flag.
      boolean shouldCaptureEvents = config.shouldCaptureChangeEvents()
          && config.supplementalLoggingLevel()
          == OracleCdcSourceConnectorConfig.OracleSupplementalLoggingLevel.FULL;

      validateRedoLogConsumerBootstrapServer(shouldCaptureEvents);
      // Stays empty when events are not captured, so the table-level logging check below has no
      // tables to compare.
      TableSet accessibleTables = TableSet.empty();
      if (shouldCaptureEvents) {
        accessibleTables = validateTables(database);
      }
      validateValueConverter(shouldCaptureEvents);
      validateBeforeStateInclusion(shouldCaptureEvents);
      validateArchiveLogDestinationIsPresent(database);
      // Runs last because it needs the filtered table set from validateTables and the version
      // detected on the live database.
      validateSupplementalLogging(database, accessibleTables, shouldCaptureEvents);
    } catch (ConnectException ce) {
      // Connect errors are mapped to specific keys; any other exception is blamed on the
      // connection keys as a whole.
      handleConnectException(ce);
    } catch (Exception e) {
      recordConnectionError(e.getMessage());
      log.error("Unable to create connection pool with connection properties for {} error {}",
          connectorName, e.getMessage());
    }
  }

  /**
   * Including the before-state field is an error only when change events are not captured, since
   * there would be no change records to carry it.
   */
  private void validateBeforeStateInclusion(final boolean shouldCaptureEvents) {
    if (!config.shouldIncludeBeforeState()) {
      return;
    }
    if (!shouldCaptureEvents) {
      String reason = "The connector is not configured to capture change events. "
          + "Please ensure the configuration properties table.topic.name.template is "
          + "not set to empty string and oracle.supplemental.log.level is set to full.";
      log.debug(reason);
      recordError(reason, "output.before.state.field");
    }
  }

  private void validateArchiveLogDestinationIsPresent(
      final OracleDatabase database
  ) {
    // Nothing is checked when no archive destination is configured; otherwise the database decides
    // whether the named destination is usable.
    if (!config.archiveLogDestinationName().isPresent()) {
      return;
    }
    String destinationName = config.archiveLogDestinationName().get();
    if (!database.isValidArchiveLogDestination(destinationName)) {
      String reason = String.format("The archive log destination: %s is not a valid "
              + "destination. Please check if the status of destination is VALID and "
              + "type is LOCAL.",
          destinationName);
      log.debug(reason);
      recordError(reason, "log.mining.archive.destination.name");
    }
  }

  /**
   * A TableNotAccessibleException cause is reported only on oracle.username. Any other cause
   * reports its message on all connection keys, and with no cause the exception's own message is
   * used.
   */
  private void handleConnectException(ConnectException ce) {
    if (ce.getCause() != null) {
      if (ce.getCause() instanceof TableNotAccessibleException) {
        this.recordErrors(ce.getCause().getMessage(), "oracle.username");
      } else {
        recordConnectionError(ce.getCause().getMessage());
      }
    } else {
      recordConnectionError(ce.getMessage());
    }
  }

  /**
   * Attaches one message to every key that takes part in connecting, including the alternatives
   * for PDB, service name and Kerberos.
   */
  private void recordConnectionError(String error) {
    this.recordErrors(
        error,
        "oracle.sid",
        "oracle.pdb.name",
        "oracle.service.name",
        "oracle.server",
        "oracle.port",
        "oracle.username",
        "oracle.password",
        "oracle.kerberos.cache.file"
    );
  }

  /**
   * For example, an LDAP URL together with server "db1" fails as "both", and no LDAP URL with a
   * blank server fails as "neither". A blank server counts as absent, and both failures are
   * recorded on oracle.server and ldap.url.
   */
  private boolean validateConnectionMethod() {
    String message = null;
    if (config.getLdapUrl().isPresent() && Strings.isNotBlank(config.server())) {
      message = "Both LDAP connection URL and database server specified. "
          + "Please specify either of the two configs.";
    }
    if (!config.getLdapUrl().isPresent() && Strings.isNullOrBlank(config.server())) {
      message = "Neither LDAP connection URL nor database server specified. "
          + "Please specify either of the two configs.";
    }
    if (Objects.nonNull(message)) {
      log.error(message);
      this.recordErrors(
          message,
          "oracle.server",
          "ldap.url");
      return false;
    }
    return true;
  }


  /**
   * Validate log topic config is valid
   *
   * @return true if the redo log topic name is valid; false otherwise
   */
  protected boolean validateLogTopic() {
    // Checks only when the base validation has not already flagged this key, so one bad value does
    // not produce two errors.
    if (isValid("redo.log.topic.name")) {
      String topicName = config.redoLogTopicName();
      try {
        //Validate if singular topic name for redo logs is a valid topic name.
        Validators.topicValidator()
            .ensureValid("redo.log.topic.name", topicName);
        log.info("Found valid redo log topic template '{}' for {}", topicName, connectorName);
      } catch (ConfigException e) {
        String reason = e.getMessage();
        log.error("Found invalid redo log topic template '{}' for {}: {}", topicName, connectorName,
            reason);
        this.recordErrors(reason, "redo.log.topic.name");
        return false;
      }
    }
    return true;
  }

  /**
   * Validate the redo log consumer's bootstrap servers config is not empty
   * if the connector is configured to capture change events.
   *
   * @param shouldCaptureEvents indicates if the connector is configured to
   *                            capture change events
   */
  protected void validateRedoLogConsumerBootstrapServer(boolean shouldCaptureEvents) {
    if (!shouldCaptureEvents) {
      return;
    }
    // An empty bootstrap server list is accepted unless events are captured; then it is recorded
    // as an error.
    if (config.getList("redo.log.consumer.bootstrap.servers")
        .size() == 0) {
      String reason = String.format("%s config cannot be empty when capturing change events",
          "redo.log.consumer.bootstrap.servers");
      log.debug(reason);
      this.recordError(reason,
          "redo.log.consumer.bootstrap.servers"
      );
    }
  }

  /**
   * Validate the connection to the database.
   *
   * @param database the database handle to use for reading metadata; may not be null
   * @return true if the connection was able to be established
   */
  protected boolean validateConnection(OracleDatabase database) {
    log.debug("Validating a connection for {}", database);
    String reason = null;
    // A false health result and a ConnectException both become a reason suffix. A ConnectException
    // with no cause gives an empty suffix, for example "Unable to connect to X (unhealthy
    // connection). Check connection settings."
    try {
      if (!database.isConnectionHealthy(
          connectionTimeout)) {
        reason = " (unhealthy connection)";
      }
    } catch (ConnectException e) {
      reason = e.getCause() != null ? " (" + e.getCause().getMessage() + ")" : "";
    }
    if (reason == null) {
      log.debug("Validated connection for {}", database);
      return true;
    }
    String msg = String.format("Unable to connect to %s%s. Check connection settings.",
        database, reason);
    this.recordErrors(msg, CONNECTION_KEYS);
    log.debug("Unable to validate connection for {}; check values of {}. Reason: {}", database,
        CONNECTION_KEYS, msg);
    return false;
  }

  /**
   * For example, major version 19 gives 19 < 23, so CDB logging is required; 23 or later does not
   * require it. A version that cannot be parsed is treated as requiring it, and mining from a PDB
   * never requires it.
   */
  protected static boolean isCdbSupplementalLoggingRequired(
      OracleDatabase database,
      boolean mineFromPdb
  ) {
    log.debug("Checking if CDB level supplemental logging is mandatory");
    boolean doesDbRequireCdbSupplementalLogging = StringUtils.getDatabaseMajorVersion(
        database.version())
        .map(majorVersion -> majorVersion < MIN_MAJOR_VERSION_WO_CDB_LOGGING_REQUIREMENT)
        .orElse(true);
    return !mineFromPdb
        && doesDbRequireCdbSupplementalLogging;
  }

  /**
   * Validate that the database can be queried for whether supplemental logging is
   * configured properly. Additionally checks that supplemental logging is configured
   * for at least all of the included tables.
   *
   * @param database the database on which to check whether supplemental logging is enabled;
   *                 may not be {@code null}
   * @param includedTables the list of included tables from which change records are generated;
   *                       allowed to be empty if considering validation for topics
   * @param shouldCaptureChangeEvents indicates if the connector is configured to capture
   *                                  change events
   * @return true if supplemental logging is properly enabled; false otherwise
   */
  protected boolean validateSupplementalLogging(
      OracleDatabase database,
      TableSet includedTables,
      boolean shouldCaptureChangeEvents
  ) {
    log.debug("Validating supplemental logging settings at {}", database);
    // Treats the connection as a PDB whenever a PDB name is configured.
    boolean isPdb = config.pdbName().isPresent();
    OracleDatabase.SupplementalLoggingLevel databaseLoggingLevel =
        database.readDatabaseSupplementalLoggingLevel();
    // The checks go from the broadest level down: a required CDB level that is OFF fails at once,
    // and a database-wide FULL level satisfies everything.
    if (isCdbSupplementalLoggingRequired(database, isPdb)
          && databaseLoggingLevel == OracleDatabase.SupplementalLoggingLevel.OFF) {
      String reason = "CDB level supplemental logging required but not enabled on the database";
      this.recordError(reason, "oracle.sid");
      log.debug("{} at {}", reason, database);
      return false;
    }
    if (databaseLoggingLevel == OracleDatabase.SupplementalLoggingLevel.FULL) {
      log.debug("Validated supplemental logging settings at {}", database);
      return true;
    }
    // Stays null when not mining from a PDB, so a CDB-only setup falls through to the table-level
    // check.
    OracleDatabase.SupplementalLoggingLevel pdbOrCdbLoggingLevel = null;
    if (isPdb) {
      pdbOrCdbLoggingLevel = database.readPdbSupplementalLoggingLevel();
      if (pdbOrCdbLoggingLevel == OracleDatabase.SupplementalLoggingLevel.OFF) {
        String reason = "Supplemental logging required but not enabled on the PDB or CDB";
        this.recordError(reason, "oracle.pdb.name");
        log.debug("{} at {}", reason, database);
        return false;
      }
    }
    // Without change events, only the coarse level checks above apply; the per-table check is
    // skipped.
    if (!shouldCaptureChangeEvents) {
      // Supplemental logging need not be validated if change events are not being captured.
      log.debug("Not capturing change events, so supplemental logging settings validated at {}",
          database);
      return true;
    }
    if (pdbOrCdbLoggingLevel != null
        && pdbOrCdbLoggingLevel == OracleDatabase.SupplementalLoggingLevel.FULL) {
      log.debug("Validated PDB/CDB supplemental logging settings at {}", database);
      return true;
    }
    // For example, included tables {A, B} with only A logged in full gives a missing set of {B}.
    // The error goes on oracle.pdb.name when mining a PDB and on oracle.sid otherwise.
    TableSet fullSupplementalLoggingTables =
        database.readTableLevelFullSupplementalLoggingTables();
    if (!fullSupplementalLoggingTables.containsAll(includedTables)) {
      // find out what tables (if any) of the included tables don't have supplemental logging
      Set<TableId> notSupplementalLoggedTables = new HashSet<>(includedTables.asSet());
      notSupplementalLoggedTables.removeAll(fullSupplementalLoggingTables.asSet());
      String reason = "Full supplemental logging required at either database level or table level "
          + "for all captured tables to generate change events. "
          + "The following tables were included but do not"
          + " have full supplemental logging enabled: " + notSupplementalLoggedTables;
      this.recordError(reason, isPdb
          ? "oracle.pdb.name"
          : "oracle.sid");
      log.debug("{} at {}", reason, database);
      return false;
    }
    log.debug("Validated supplemental logging enabled on all captured tables at {}", database);
    return true;
  }

  /**
   * Validate the Kafka record value converter was successfully initialized.
   *
   * @param shouldCaptureChangeEvents indicates if the connector is configured to capture
   *                                  change records
   */
  protected void validateValueConverter(boolean shouldCaptureChangeEvents) {
    // The converter is only needed to build change records, so nothing is checked unless events
    // are captured.
    if (!shouldCaptureChangeEvents) {
      return;
    }
    try {
      config.getRedoLogValueConverter();
    } catch (ConnectException e) {
      // The cause's message is the default reason; when no value.converter class is set at all, a
      // clearer "mandatory" message replaces it.
      String reason = e.getCause().getMessage();
      if (config.getClass("value.converter") == null) {
        reason = "Invalid value \"\" for configuration value.converter. "
            + "Setting value.converter is mandatory when capturing CDC events for tables.";
      }
      log.debug(reason);
      this.recordErrors(reason, "value.converter");
    }
  }

  /**
   * Validate that the database can be queried for tables, and that the table inclusion
   * regex patterns match at least one table.
   *
   * @param database the database from which to read the table metadata; may not be null
   * @return the tables that were included
   */
  protected TableSet validateTables(OracleDatabase database) {
    // Three filters run in turn: accessible, then included, then not excluded. The first one to
    // leave an empty set records an error on its own key and returns that empty set.
    log.debug("Attempting to get metadata for accessible tables at {}", database);
    TableSet accessibleTables = database.readAccessibleTables();
    if (accessibleTables.isEmpty()) {
      String reason = "No tables appear to be accessible in the database. Check database "
          + "and privileges of username or Kerberos principal if used.";
      this.recordErrors(reason, "oracle.sid",
          "oracle.username",
          "oracle.kerberos.cache.file");
      log.error(reason);
      return accessibleTables;
    }
    log.debug("Found total of {} tables are accessible at {}", accessibleTables.size(), database);
    accessibleTables =
        accessibleTables.includeMatching(config.tableInclusionPattern().orElse(null));
    if (accessibleTables.isEmpty()) {
      String reason = "Table inclusion pattern matches no tables in the database.";
      this.recordErrors(reason, "table.inclusion.regex");
      log.error(reason);
      return accessibleTables;
    }
    log.debug("Found {} included tables are accessible at {}", accessibleTables.size(), database);
    accessibleTables =
        accessibleTables.excludeMatching(config.tableExclusionPattern().orElse(null));
    if (accessibleTables.isEmpty()) {
      String reason = "Table exclusion pattern excluded all tables in the database.";
      this.recordErrors(reason, "table.exclusion.regex");
      log.error(reason);
      return accessibleTables;
    }
    log.debug("Found {} tables (included but not excluded) are accessible at {}",
        accessibleTables.size(), database);
    log.debug("Validated included and excluded tables at {}", database);
    // Reached only when events are captured, after the table filters have left at least one table.
    Template topicNameTemplate = config.topicNameTemplate().get();
    log.debug("Validating topic name template {} for use with {} tables at {}",
        topicNameTemplate, accessibleTables.size(), database);
    // Stops at the first table whose resolved topic is invalid, so at most one template error is
    // recorded however many tables fail.
    for (TableId tableId : accessibleTables) {
      if (!topicTemplateValidFor(topicNameTemplate, tableId)) {
        break;
      }
    }
    log.debug("Completed validating topic name template {} for use with {} tables at {}",
        topicNameTemplate, accessibleTables.size(), database);
    return accessibleTables;
  }

  /**
   * Setting either include list or exclude list alone is fine; setting both is recorded on both
   * keys.
   */
  private void validateRedoLogPollUsernames() {
    if (config.redoLogPollUsernamesInclude() != null
        && config.redoLogPollUsernamesExclude() != null) {
      recordErrors(
          "Cannot set both redo.log.row.poll.username.include and "
              + "redo.log.row.poll.username.exclude configs.",
          "redo.log.row.poll.username.include",
          "redo.log.row.poll.username.exclude"
      );
    }
  }

  /**
   * Checks if a topic name template is valid for a specific table id.
   *
   * @param topicNameTemplate topic name template; may not be null
   * @param tableId table id; may not be null
   * @return true if the variable substituted topic name is valid; false otherwise
   */
  protected boolean topicTemplateValidFor(Template topicNameTemplate, TableId tableId) {
    // Resolves the template with the same per-table record context that runtime uses, then
    // sanitizes the result before the standard topic-name check. Any failure is reported on
    // table.topic.name.template.
    final OracleCdcRecordContext recordContext = config.recordContext(tableId);
    final String resolvedTopicName = topicNameTemplate.replaceAllToString(
        recordContext
    );
    try {
      Validators.topicValidator().ensureValid(
          "table.topic.name.template",
          StringUtils.sanitizeTopicName(resolvedTopicName)
      );
    } catch (ConfigException e) {
      String msg = String.format("Variables in template resolve to an invalid topic name. %s",
          e.getMessage());
      this.recordError(
          msg,
          "table.topic.name.template"
      );
      log.error(msg);
      return false;
    }
    return true;
  }

  // Interfaces used for unit testing

  interface ConnectionPoolFactory {
    /**
     * Production code supplies createConnectionPoolForValidation; the returned pool must not be
     * started yet, because performValidation starts it.
     */
    ConnectionPool createConnectionPool(OracleCdcSourceConnectorConfig config);
  }

  /**
   * Takes a started pool; the production lambda in the public constructor builds the database
   * handle on top of it.
   */
  interface DatabaseFactory {
    OracleDatabase createDatabase(
        OracleCdcSourceConnectorConfig config,
        ConnectionPool connectionPool
    );
  }
}
