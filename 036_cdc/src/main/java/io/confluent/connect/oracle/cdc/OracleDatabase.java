/*
 * Wraps one Oracle database, reached through a ConnectionPool, for a change-data-capture
 * connector. It reads metadata (version, charsets, open redo threads, supplemental logging,
 * tables, partitions, SCNs and redo log file lists) and drives LogMiner sessions. Most public
 * readers run a private do* helper through a fresh RetryPolicy from retryPolicySupplier, which
 * borrows a pooled connection. Every helper ends in executeQuery, which maps each ResultSet row
 * through a lambda. LogMiner work uses a connection the caller passes in: the add*LogFiles methods
 * register redo files, startLogMinerSession sets session parameters and starts mining, and
 * endLogMinerSession ends it. Retriable error codes live in a static set shared by all instances,
 * and PdbContext moves a session into a pluggable container and back to CDB$ROOT.
 */
package io.confluent.connect.oracle.cdc;

import io.confluent.connect.oracle.cdc.connection.ConnectionPool;
import io.confluent.connect.oracle.cdc.database.ColumnDefinition;
import io.confluent.connect.oracle.cdc.database.ColumnId;
import io.confluent.connect.oracle.cdc.database.DatabaseUtils;
import io.confluent.connect.oracle.cdc.database.SchemaMapping;
import io.confluent.connect.oracle.cdc.database.TableId;
import io.confluent.connect.oracle.cdc.database.TablePartition;
import io.confluent.connect.oracle.cdc.database.TableSchemaSnapshot;
import io.confluent.connect.oracle.cdc.exceptions.TableNotAccessibleException;
import io.confluent.connect.oracle.cdc.logging.LogUtils;
import io.confluent.connect.oracle.cdc.mining.RedoLogFile;
import io.confluent.connect.oracle.cdc.template.CdcTaskContext;
import io.confluent.connect.oracle.cdc.util.Constants;
import io.confluent.connect.oracle.cdc.util.ExceptionUtils;
import io.confluent.connect.oracle.cdc.util.Scn;
import io.confluent.connect.oracle.cdc.util.SqlUtils;
import io.confluent.connect.oracle.cdc.util.StartFrom;
import io.confluent.connect.oracle.cdc.util.StringUtils;
import io.confluent.connect.oracle.cdc.util.TableSet;
import io.confluent.connect.oracle.cdc.util.TimeUtils;
import io.confluent.connect.oracle.cdc.util.metrics.NullStreamingMetrics;
import io.confluent.connect.oracle.cdc.util.metrics.StreamingMetrics;
import io.confluent.connect.utils.Strings;
import io.confluent.connect.utils.retry.RetryCondition;
import io.confluent.connect.utils.retry.RetryPolicy;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLNonTransientException;
import java.sql.SQLRecoverableException;
import java.sql.SQLTransientException;
import java.sql.Statement;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A database within an Oracle server
 */
public class OracleDatabase {
  /**
   * Caps how often startLogMinerSession restarts after ORA-01291 once the retry policy has given
   * up. Each restart follows a 5-second pause, so a persistent error costs 10 restarts and at
   * least 50 seconds of pauses before the final ConnectException.
   */
  private static final int MAX_LOGMINER_START_RETRIES = 10;

  /**
   * isContinuousMiningAvailable compares the major version against this: 18 or lower gives true,
   * 19 or higher gives false, and an unknown version counts as available.
   */
  public static final int CONTINUOUS_MINING_UNSUPPORTED_FROM = 19;
  /**
   * Text of the SQLException that addLogFiles throws when the retry policy fails on a closed
   * connection; it tells the caller to end the mining session and recycle the connections.
   */
  public static final String CLOSED_CONNECTION_EXCEPTION_MSG =
      "Connection is closed, need to end LOG MINING session and recycle the connections.";

  /**
   * Static and mutable, so every OracleDatabase in the JVM shares it. Each constructor adds the
   * configured codes and nothing removes them. isRetriableError compares SQLException.getErrorCode
   * against this set.
   */
  private static Set<Integer> allRetryErrorCodes = new HashSet<>(Arrays.asList(
      Constants.ORA_01466_ERROR_CODE, Constants.ORA_01284_ERROR_CODE));

  /**
   * The pattern "xxx" always prints hours and minutes with a sign, for example +05:30, and +00:00
   * for UTC rather than Z.
   */
  private static final DateTimeFormatter offsetFormatter =
      DateTimeFormatter.ofPattern("xxx");

  private static final Duration DEFAULT_INITIAL_BACKOFF = Duration.ofMillis(500);
  /**
   * Used by the time- and count-bounded policies below. A failure is retried if it is Connect- or
   * Kafka-retriable, or if it is a SQL exception whose cause chain reaches a retriable error
   * before any SQLNonTransientException.
   */
  private static final RetryCondition DEFAULT_RETRY_CONDITION =
      RetryCondition.retryOnConnectRetriable()
          .orKafkaRetriable()
          .orSqlExceptionMatching(e -> {
            // The links are checked in order from the outer exception inward, and the first
            // decisive link wins. Because isRetriableError is tested first, a non-transient
            // exception that carries a listed error code is still retried.
            for (Throwable t : ExceptionUtils.getThrowableList(e)) {
              if (isRetriableError(t)) {
                return true;
              }
              // If there is non-retriable SQL exception, stop retrying
              if (t instanceof SQLNonTransientException) {
                return false;
              }
            }
            // No link decided, for example a plain SQLException with an unlisted code, so the
            // failure is not retried.
            return false;
          });

  /** Update the list of error codes considered retriable. */
  public static void initRetriableErrorCodes(Set<Integer> retriableErrorCodes) {
    // Codes only accumulate; once added, a code stays retriable for every instance until the JVM
    // exits.
    allRetryErrorCodes.addAll(retriableErrorCodes);
  }

  /**
   * RetryOnlyWhen answers with shouldMaybeRetry's value no matter what the exception is, and the
   * further clauses are chained to it with the or... builders. The SQL lambda looks only at the
   * exception it receives and ignores allRetryErrorCodes.
   */
  protected static RetryCondition retryCondition(BooleanSupplier shouldMaybeRetry) {
    return new RetryOnlyWhen(shouldMaybeRetry)
        .orConnectRetriable()
        .orKafkaRetriable()
        .orSqlExceptionMatching(e -> {
          // Recoverable SQL errors are accepted here whatever their message, even a closed
          // connection, which isRetriableError rejects.
          if (e instanceof SQLRecoverableException) {
            return true;
          }
          if (e instanceof SQLTransientException) {
            return true;
          }
          // SQLNonTransientException should not be retried
          if (e instanceof SQLNonTransientException) {
            return false;
          }
          // ORA-01466 is retried even though it is not reported as a transient SQL error
          if (e.getMessage().contains("ORA-01466")) {
            return true;
          }
          return false;
        });
  }

  /**
   * True for an SQLException whose code is in allRetryErrorCodes, for a SQLRecoverableException
   * other than a closed connection, or for any SQLTransientException. Example:
   * SQLRecoverableException("The connection is closed") with an unlisted code gives false, so
   * retrying stops.
   */
  private static boolean isRetriableError(Throwable t) {
    return (t instanceof SQLException
        && allRetryErrorCodes.contains(((SQLException) t).getErrorCode()))
        || (t instanceof SQLRecoverableException
        // An explicitly closed connection is not retried
        && !t.getMessage().contains("The connection is closed"))
        || (t instanceof SQLTransientException);
  }

  /**
   * Each get() builds a new policy. With no retries the backoff never applies and the first
   * failure reaches the caller; callers in this class catch it as a ConnectException and inspect
   * its cause.
   */
  public static Supplier<RetryPolicy> noRetryPolicySupplier() {
    return () -> RetryPolicy.builder()
        .withNoRetries()
        .exponentialJitterBackoff(DEFAULT_INITIAL_BACKOFF)
        .build();
  }

  /**
   * A count above 1 attaches DEFAULT_RETRY_CONDITION. A count of 1 or less builds a policy without
   * an explicit condition, leaving that case to the library's defaults. Example: maxRetries 5
   * gives up to five retries of matching failures, starting from a 500 ms jittered backoff.
   */
  public static Supplier<RetryPolicy> maxRetriesPolicySupplier(int maxRetries) {
    return () -> maxRetries > 1
        ? RetryPolicy.builder()
        .maxRetries(maxRetries)
        .exponentialJitterBackoff(DEFAULT_INITIAL_BACKOFF)
        .when(DEFAULT_RETRY_CONDITION)
        .build()
        : RetryPolicy.builder()
        .maxRetries(maxRetries)
        .exponentialJitterBackoff(DEFAULT_INITIAL_BACKOFF)
        .build();
  }

  /**
   * A positive duration gives a policy bounded by maxRetryTimeout, with the attempt count capped
   * at 32767 and failures filtered by DEFAULT_RETRY_CONDITION. A null, zero or negative duration
   * gives no retries. Example: Duration.ofMinutes(2) retries matching failures until about two
   * minutes have passed.
   */
  public static Supplier<RetryPolicy> maxRetryTimePolicySupplier(Duration maxRetryTime) {
    return () -> maxRetryTime != null && maxRetryTime.toMillis() > 0
        ? RetryPolicy.builder()
        .maxRetries(32767)
        .maxRetryTimeout(maxRetryTime)
        .exponentialJitterBackoff(DEFAULT_INITIAL_BACKOFF)
        .when(DEFAULT_RETRY_CONDITION)
        .build()
        : RetryPolicy.builder()
        .withNoRetries()
        .exponentialJitterBackoff(DEFAULT_INITIAL_BACKOFF)
        .build();
  }

  /**
   * Work run by retry() on a pooled connection; any SQLException it throws is classified by the
   * retry policy.
   */
  @FunctionalInterface
  public interface RetriableFunction<T> {
    T execute(Connection connection) throws SQLException;
  }

  /**
   * Passed to OracleLogMinerStartSessionQueryBuilder.sessionMode to choose which files the start
   * call mines. CONTINUOUS_MINE is used with a null end SCN.
   */
  public enum LogMinerSessionMode {
    CONTINUOUS_MINE,
    ARCHIVED_FILES,
    ONLINE_FILES,
    ONLINE_ARCHIVED_FILES,
  }

  private static final Logger log = LoggerFactory.getLogger(OracleDatabase.class);

  /**
   * Every connection comes from here. Methods either open one for the call or work on a connection
   * the caller passes in, which they leave open.
   */
  private final ConnectionPool connectionPool;
  /**
   * get() is called once per operation, so policies built by this class's static suppliers start
   * every operation with fresh attempt counts and backoff.
   */
  private final Supplier<RetryPolicy> retryPolicySupplier;
  private final DatabaseUtils databaseUtils;

  /**
   * Catalog name given to TableIds and TablePartitions when no PDB is configured.
   */
  private final String sid;

  /**
   * When present, tables and partitions are read from container-wide CDB views, and PdbContext
   * switches into this container.
   */
  private final Optional<String> pdb;

  /**
   * Defaults to AL32UTF8 unless the constructor reads the actual value.
   */
  private final String nlsCharsetName;
  /**
   * Defaults to AL16UTF16 unless the constructor reads the actual value.
   */
  private final String nlsNcharCharsetName;

  private final Optional<String> serviceName;
  private final Optional<String> version;
  /**
   * Fetch size that executeQuery applies to every statement it creates.
   */
  private final int validationFetchSize;
  /**
   * Number of open redo threads; 1 when detection is off or the query fails.
   */
  private final int numDatabaseInstances;
  /**
   * Receives the session SCN range, the clock difference, the zone offset and the redo file names
   * from the LogMiner calls.
   */
  private final StreamingMetrics streamingMetrics;

  /**
   * Uses no retries, builds DatabaseUtils from the config, detects version, charsets and instance
   * count, and discards metrics through the null implementation.
   */
  public OracleDatabase(
      ConnectionPool connectionPool,
      OracleCdcSourceConnectorConfig config
  ) {
    this(
        connectionPool,
        noRetryPolicySupplier(),
        new DatabaseUtils(
            config.sid(),
            config.numericMapping(),
            config.defaultTimezone(),
            config.defaultTimezoneDate(),
            config.dateMapping(),
            config.numericDefaultScale()),
        config,
        NullStreamingMetrics.getInstance());
  }

  /**
   * Retries for up to maxRetryTime; detection of version, charsets and instances is on.
   */
  public OracleDatabase(
      ConnectionPool connectionPool,
      Duration maxRetryTime,
      DatabaseUtils databaseUtils,
      OracleCdcSourceConnectorConfig config,
      StreamingMetrics streamingMetrics) {
    this(connectionPool,
        maxRetryTimePolicySupplier(maxRetryTime),
        databaseUtils,
        config,
        true,
        true,
        streamingMetrics
    );
  }

  /**
   * Retries up to maxRetries times; detection of version, charsets and instances is on.
   */
  public OracleDatabase(
      ConnectionPool connectionPool,
      int maxRetries,
      DatabaseUtils databaseUtils,
      OracleCdcSourceConnectorConfig config,
      StreamingMetrics streamingMetrics) {
    this(connectionPool,
        maxRetriesPolicySupplier(maxRetries),
        databaseUtils,
        config,
        true,
        true,
        streamingMetrics
    );
  }

  /**
   * Takes any policy supplier; detection of version, charsets and instances is on.
   */
  public OracleDatabase(
      ConnectionPool connectionPool,
      Supplier<RetryPolicy> retryPolicySupplier,
      DatabaseUtils databaseUtils,
      OracleCdcSourceConnectorConfig config,
      StreamingMetrics streamingMetrics
  ) {
    this(connectionPool, retryPolicySupplier, databaseUtils, config, true, true, streamingMetrics);
  }

  /**
   * Can query the database up to four times (version, two charsets, open threads), each on its own
   * pooled connection and without the retry policy. Any SQLException is logged and replaced by a
   * default, so construction succeeds even when the database cannot be reached.
   */
  protected OracleDatabase(
      ConnectionPool connectionPool,
      Supplier<RetryPolicy> retryPolicySupplier,
      DatabaseUtils databaseUtils,
      OracleCdcSourceConnectorConfig config,
      boolean readAndSetCharset,
      boolean detectVersion,
      StreamingMetrics streamingMetrics
  ) {
    // Runs first and mutates the shared static set, so the codes also apply to instances that
    // already exist.
    initRetriableErrorCodes(config.retryErrorCodes());
    this.connectionPool = Objects.requireNonNull(connectionPool);
    this.retryPolicySupplier = Objects.requireNonNull(retryPolicySupplier);
    this.databaseUtils = Objects.requireNonNull(databaseUtils);

    this.sid = config.sid();
    this.pdb = config.pdbName();

    String nlsCharsetName = "AL32UTF8";
    String nlsNcharCharsetName = "AL16UTF16";
    this.serviceName = config.serviceName();
    // Must be assigned before the reads below, because executeQuery applies this fetch size to
    // each statement.
    this.validationFetchSize = config.getInt("oracle.validation.result.fetch.size");
    this.streamingMetrics = streamingMetrics;

    final String ver;
    String tmpVer = null;
    // Without detection the version stays empty, which isContinuousMiningAvailable treats as
    // available, and the instance count stays 1.
    if (detectVersion) {
      try {
        log.debug("Reading database version");
        tmpVer = readDatabaseVersion();
      } catch (SQLException e) {
        log.warn("Unable to retrieve database instance version; assuming the version is pre-{}c",
            OracleDatabase.CONTINUOUS_MINING_UNSUPPORTED_FROM);
      }
    } else {
      log.debug("Skipping detection of database version");
    }
    ver = tmpVer;
    this.version = Optional.ofNullable(ver);

    // If a read throws SQLException, databaseUtils keeps whatever charset it already had, while
    // getNlsCharsetName or getNlsNcharCharsetName reports the default name.
    if (readAndSetCharset) {
      try {
        log.debug("Reading database NLS charset");
        nlsCharsetName = readNlsCharsetName();
        this.databaseUtils.setNlsCharset(CdcTaskContext.nameToCharset(nlsCharsetName));
      } catch (SQLException e) {
        log.debug("Error while reading database charset", e);
        log.warn("Unable retrieve database charset; using default {}", nlsCharsetName);
      }
      try {
        log.debug("Reading database NLS NChar charset");
        nlsNcharCharsetName = readNlsNcharCharsetName();
        this.databaseUtils.setNlsNcharCharset(CdcTaskContext.nameToCharset(nlsNcharCharsetName));
      } catch (SQLException e) {
        log.debug("Error while reading database charset for NChar", e);
        log.warn("Unable retrieve database NChar charset; using default {}", nlsNcharCharsetName);
      }
    }
    this.nlsCharsetName = nlsCharsetName;
    this.nlsNcharCharsetName = nlsNcharCharsetName;

    // Skipped, together with the version, when detectVersion is false.
    int databaseInstances = 1;
    if (detectVersion) {
      try {
        log.debug("Reading number of database instances");
        databaseInstances = getDatabaseInstances();
      } catch (SQLException e) {
        log.debug("Error while retrieving number of database instances", e);
        log.warn("Unable to retrieve number of database instances; using default {}. Reason: {}",
            databaseInstances, e.getMessage());
      }
    }
    this.numDatabaseInstances = databaseInstances;
  }

  /**
   * Check if a connection to the database is healthy.
   *
   * @param timeout how long to wait before giving up
   * @return true if healthy
   */
  public boolean isConnectionHealthy(Duration timeout) {
    // The timeout is cut to whole seconds for isValid: 1.9 s becomes 1, and anything under a
    // second becomes 0, which JDBC treats as no timeout.
    Objects.requireNonNull(timeout);
    return retryPolicySupplier.get().callWith(
        describe("connecting to"),
        connectionPool::connection,
        connection -> connection.isValid((int) timeout.getSeconds())
    );
  }

  /**
   * Get list of LogMiner columns available on database that the connector can query from.
   *
   * @return list of LogMiner columns.
   */
  public List<String> getAvailableLogMinerColumns() {
    // Reads JDBC column metadata for SYS.V_$LOGMNR_CONTENTS on a plain pooled connection without
    // retries. Missing grants usually show up as an empty result rather than an error, so an empty
    // list is turned into a ConnectException.
    try (Connection connection = connectionPool.connection();
         ResultSet rset = connection.getMetaData().getColumns(null, "SYS", "V_$LOGMNR_CONTENTS", null);
    ) {
      List<String> columns = new ArrayList<>();
      while (rset.next()) {
        columns.add(rset.getString("COLUMN_NAME"));
      }
      if (columns.isEmpty()) {
        throw new ConnectException("Failed to retrieve columns from V$LOGMNR_CONTENTS view. "
            + "Please make sure the user has SELECT grant on V$LOGMNR_CONTENTS view");
      }
      return columns;
    } catch (SQLException e) {
      throw new ConnectException("Failed retrieving LogMiner view fields", e);
    }
  }

  /**
   * Copies Constants.SESSION_PARAMETERS and adds or overrides TIME_ZONE with the JVM's current
   * offset. Each value goes through StringUtils.quote, and the entries are joined with spaces
   * after ALTER SESSION SET in HashMap order, which is unspecified.
   */
  public static String buildSetSessionParameterQuery() {
    Map<String, String> params = new HashMap<>(Constants.SESSION_PARAMETERS);
    params.put("TIME_ZONE", getTimeZoneOffset());

    String updateParams = params.entrySet().stream()
        .map(e -> e.getKey() + "=" + StringUtils.quote(e.getValue()))
        .collect(Collectors.joining(" "));
    return "ALTER SESSION SET " + updateParams;
  }

  /**
   * Uses the offset in force now, so a zone with daylight saving yields different values across
   * the year; a zone one hour east of UTC in winter gives +01:00.
   */
  static String getTimeZoneOffset() {
    return offsetFormatter.format(
        ZoneId.systemDefault().getRules().getOffset(Instant.now()));
  }

  /**
   * Set the session parameters, including the time zone, for the given connection.
   *
   * @param connection the connection
   * @throws SQLException if a database error occurs
   */
  public void setSessionParameters(Connection connection) throws SQLException {
    // Runs once without retries. getScnFromTimestamp and startLogMinerSession call it before their
    // queries so the session uses the connector's time zone.
    executeUpdate(connection, buildSetSessionParameterQuery());
  }

  /**
   * A null end SCN means no upper bound; the metrics then record -1 as the end.
   */
  public void startLogMinerSessionContinuousMine(
      Connection connection,
      Scn startScn,
      OracleCdcSourceConnectorConfig.DictionaryMode dictionaryMode,
      OracleCdcSourceConnectorConfig.RecordBufferMode recordBufferMode
  ) throws SQLException {
    startLogMinerSession(
        connection,
        startScn,
        null,
        LogMinerSessionMode.CONTINUOUS_MINE,
        dictionaryMode,
        recordBufferMode);
  }

  /**
   * Mines archived files between the two SCNs with the caller's dictionary mode.
   */
  public void startLogMinerSessionMiningArchived(
      Connection connection,
      Scn startScn,
      Scn endScn,
      OracleCdcSourceConnectorConfig.DictionaryMode dictionaryMode,
      OracleCdcSourceConnectorConfig.RecordBufferMode recordBufferMode
  ) throws SQLException {
    startLogMinerSession(
        connection,
        startScn,
        endScn,
        LogMinerSessionMode.ARCHIVED_FILES,
        dictionaryMode,
        recordBufferMode);
  }

  /**
   * Online-file mining always uses the online dictionary, whatever the configuration says.
   */
  public void startLogMinerSessionMiningOnline(
      Connection connection,
      Scn startScn,
      Scn endScn,
      OracleCdcSourceConnectorConfig.RecordBufferMode recordBufferMode
  ) throws SQLException {
    startLogMinerSession(
        connection,
        startScn,
        endScn,
        LogMinerSessionMode.ONLINE_FILES,
        OracleCdcSourceConnectorConfig.DictionaryMode.ONLINE,
        recordBufferMode);
  }

  /**
   * Start a new LogMiner session.
   *
   * @param connection the connection
   * @param startScn the start SCN
   * @param endScn the end SCN
   * @param mode the session mode
   * @param dictionaryMode dictionary mode
   * @throws SQLException if a database error occurs
   */
  public void startLogMinerSession(
      Connection connection,
      Scn startScn,
      Scn endScn,
      LogMinerSessionMode mode,
      OracleCdcSourceConnectorConfig.DictionaryMode dictionaryMode,
      OracleCdcSourceConnectorConfig.RecordBufferMode recordBufferMode
  ) throws SQLException {
    log.debug("Starting the LogMiner session");
    // db metadata

    OffsetDateTime dbServerTime = getDatabaseServerTimestamp();
    Instant now = Instant.now();
    // Positive when the connector's clock is ahead: database 12:00:00.000Z and connector
    // 12:00:01.500Z give 1500 ms.
    long databaseToConnectorTimeDiff = Duration.between(dbServerTime.toInstant(), now).toMillis();
    ZoneOffset dbServerZoneOffset = dbServerTime.getOffset();
    int retryCount = 0;

    log.debug("Database server time (with offset): {}, current time (ms from epoch): {}, "
            + "time difference (ms): {}", dbServerTime, now.toEpochMilli(), databaseToConnectorTimeDiff);

    streamingMetrics.setTimeDifference(databaseToConnectorTimeDiff);
    streamingMetrics.setDbServerZoneOffset(dbServerZoneOffset);
    streamingMetrics.setLogminingSessionStartScn(startScn.value());
    streamingMetrics.setLogminingSessionEndScn(endScn == null ? -1 : endScn.value());

    // Set on the mining connection itself before the start call, since session settings are per
    // connection.
    setSessionParameters(connection);
    String startSessionQuery = new OracleLogMinerStartSessionQueryBuilder(startScn, dictionaryMode,
        recordBufferMode)
        .endScn(endScn)
        .sessionMode(mode)
        .build();
    // The retry policy retries inside each pass. This outer loop only restarts after ORA-01291 and
    // rethrows every other ConnectException at once.
    while (true) {
      try {
        retryPolicySupplier.get().call(
            describe(String.format("start logminer session with start and end scn: %s, %s",
                    startScn.value(), endScn != null ? endScn.value() : null)),
            () -> executeUpdate(connection, String.format("{CALL %s}", startSessionQuery)));
        log.debug("Started the LogMiner session with query: {}", startSessionQuery);
        break;
      } catch (ConnectException e) {
        // in rare cases, files might be deleted in the time between listArchivedLogFilesFromScn and
        // addArchivesLogFiles, this error will be thrown after retries.
        if (e.getCause() instanceof SQLException
            && ((SQLException) e.getCause()).getErrorCode() == Constants.ORA_01291_ERROR_CODE) {
          // retryCount goes from 0 to 9, giving 10 restarts; the 11th ORA-01291 becomes a
          // ConnectException that names the SCN range, with -1 for an unbounded end.
          if (retryCount < MAX_LOGMINER_START_RETRIES) {
            ++retryCount;
            log.warn(
                "Failed to start log miner session due to ORA-01291: missing log file. "
                    + "Retrying attempt {} / {}",
                retryCount,
                MAX_LOGMINER_START_RETRIES
            );
            // Blocks the calling thread. No files are added again here, so a restart uses whatever
            // files the session already holds.
            TimeUtils.pauseForSeconds(5L);
          } else {
            throw new ConnectException(String.format(
                "The connector failed with \"ORA-01291: missing log file\". "
                    + "Not all log files corresponding to the SCN range [%s - %s] specified had been added "
                    + "to the LogMiner session. Please ensure that all relevant log files are present in the database.",
                startScn.value(),
                endScn != null ? endScn.value() : "-1"
            ), e);
          }
        } else {
          throw e;
        }
      }
    }
  }

  /**
   * Moves scn back by deviation milliseconds using Oracle's SCN-to-timestamp conversion. Timestamp
   * arithmetic counts in days, so the milliseconds are divided by 86,400,000 (ms per day).
   * Example: deviation 60000 subtracts about 0.000694 day, which is one minute, and the timestamp
   * is then mapped back to an SCN.
   */
  public Scn getEndScnWithDeviation(
      Connection connection, Scn scn, long deviation
  ) throws SQLException {
    try {
      return executeQuery(connection, String.format(
          "SELECT timestamp_to_scn(scn_to_timestamp(%d) - (%d / 86400000)) FROM DUAL",
          scn.value(), deviation),
          rs -> Scn.parseOptionalScn(rs.getBigDecimal(1))
      )
          .get(0)
          .get();
    } catch (SQLException e) {
      // For these three conversion error codes the original scn is returned unchanged, so mining
      // continues without the deviation; any other SQL error propagates.
      if (e.getErrorCode() == Constants.ORA_8181_ERROR_CODE
          || e.getErrorCode() == Constants.ORA_8180_ERROR_CODE
          || e.getErrorCode() == Constants.ORA_8186_ERROR_CODE) {
        log.warn(String.format(
            "Invalid End SCN. This can happen if the End SCN obtained after applying the deviation "
            + "is not a valid SCN or is too old. Consider reducing the value of %s configuration if"
            + " this continues to happen. Proceeding using End SCN without deviation.",
                        "log.mining.end.scn.deviation.ms"));
        return scn;
      } else {
        throw e;
      }
    }
  }

  /**
   * End the LogMiner session.
   *
   * @param connection the connection
   * @throws SQLException if a database error occurs
   */
  public void endLogMinerSession(Connection connection) throws SQLException {
    log.debug("Ending the LogMiner session");
    String sql = String.format("{CALL %s}", "DBMS_LOGMNR.END_LOGMNR");
    // Runs once without the retry policy. Because error 1307 is swallowed, ending on a connection
    // with no active session just returns.
    try {
      executeUpdate(connection, sql);
    } catch (SQLException e) {
      if (e.getErrorCode() == 1307) {
        // there is no active logminer session for this connection
        log.debug("There is no active session to end for the connection.");
      } else {
        throw e;
      }
    }
    log.debug("Ended the LogMiner session");
  }

  /**
   * Find the table partitions by the tables in them. Each Oracle table can be treated as a single
   * table partition while Oracle tables containing data partitions can consist of multiple
   * partitions.
   *
   * @param tables the tables to find table partitions for
   * @return table partitions by the tables in them
   */
  public Map<TableId, Set<TablePartition>> tablePartitionsByTableFor(TableSet tables) {
    // Keys come only from rows of the partition views that doReadTablePartitions reads, so a table
    // with no partition rows gets no entry.
    return tablePartitionsFor(tables).stream().collect(Collectors.groupingBy(
        TablePartition::tableId,
        Collectors.toSet()));
  }

  /**
   * Get the table partitions in the set of tables.
   *
   * @param tables the tables to find table partitions in
   * @return table partitions in the set of tables
   */
  public Set<TablePartition> tablePartitionsFor(TableSet tables) {
    Objects.requireNonNull(tables);
    // An empty TableSet returns without any database round trip.
    if (tables.isEmpty()) {
      return Collections.emptySet();
    } else {
      // Reads every accessible partition and then filters on the client with TableSet.includes.
      return accessibleTablePartitions()
          .stream()
          .filter(tp -> tables.includes(tp.tableId()))
          .collect(Collectors.toSet());
    }
  }

  /**
   * Get the accessible table partitions (i.e. a superset of allowed
   * {@link #tablePartitionsFor(TableSet)}).
   *
   * @return all accessible table partitions
   */
  public Set<TablePartition> accessibleTablePartitions() {
    return retryPolicySupplier.get().callWith(
        describe("read table partitions from"),
        connectionPool::connection,
        this::doReadTablePartitions
    );
  }

  /**
   * With a PDB configured, it reads partitions of every container whose ID is above 2 (skipping
   * root and seed, not only the configured PDB) and uses PDB_NAME as the catalog. Without one, it
   * reads ALL_TAB_PARTITIONS and uses sid as the catalog.
   */
  protected Set<TablePartition> doReadTablePartitions(Connection connection)
      throws SQLException {
    List<TablePartition> result;
    if (pdb.isPresent()) {
      String sqlQuery = "SELECT p.PDB_ID, p.PDB_NAME, t.TABLE_NAME, "
          + "t.TABLE_OWNER, t.PARTITION_NAME, t.PARTITION_POSITION "
          + "FROM DBA_PDBS p, CDB_TAB_PARTITIONS t "
          + "WHERE p.PDB_ID > 2 AND p.PDB_ID = t.CON_ID";
      result = executeQuery(
          connection,
          sqlQuery,
          rs -> {
            String catalogName = rs.getString(2);
            String tableName = rs.getString(3);
            String schemaName = rs.getString(4);
            String partitionName = rs.getString(5);
            // getLong returns 0 for a NULL position, so a missing position becomes 0 rather than
            // null.
            Long partitionPosition = rs.getLong(6);
            TableId tableId = new TableId(catalogName, schemaName, tableName);
            return new TablePartition(tableId, partitionName, partitionPosition);
          }
      );
    } else {
      String sqlQuery = "SELECT TABLE_OWNER,"
          + "TABLE_NAME,"
          + "PARTITION_NAME,"
          + "PARTITION_POSITION "
          + "FROM ALL_TAB_PARTITIONS "
          + "ORDER BY TABLE_OWNER, TABLE_NAME";
      result = executeQuery(
          connection,
          sqlQuery,
          rs -> {
            String schemaName = rs.getString(1);
            String tableName = rs.getString(2);
            String partitionName = rs.getString(3);
            Long partitionPosition = rs.getLong(4);
            TableId tableId = new TableId(sid, schemaName, tableName);
            return new TablePartition(tableId, partitionName, partitionPosition);
          }
      );
    }
    // The HashSet drops equal partitions, and its order discards the ORDER BY of the second query.
    return new HashSet<>(result);
  }

  /**
   * Run a retriable function against the database.
   *
   * @param description a description of what is being called, to be used in logs and exception
   *                    messages
   * @param function the function to run
   * @return the result of the function
   * @param <T> the return type of the function
   */
  public <T> T retry(String description, RetriableFunction<T> function) {
    // Follows the same pattern as the public readers: a fresh policy, a pooled connection, and a
    // description that ends with the pool's description.
    Objects.requireNonNull(function);
    return retryPolicySupplier.get().callWith(
        describe(description),
        connectionPool::connection,
        function::execute
    );
  }

  public enum SupplementalLoggingLevel {
    OFF, MINIMAL, PRIMARY_KEY, FULL, FOREIGN_KEY, UNIQUE_INDEX
  }

  /**
   * Precedence goes by column: ALL (3), then PK (2), then MIN (1), then FK (4), then UI (5). Any
   * value other than "NO" (ignoring case), including null, counts as enabled. Example: MIN=YES,
   * PK=YES, ALL=NO gives PRIMARY_KEY.
   */
  private SupplementalLoggingLevel extractLoggingLevel(ResultSet rs) throws SQLException {
    String minSupplementalLogging = rs.getString(1);
    String pkSupplementalLogging = rs.getString(2);
    String fullSupplementalLogging = rs.getString(3);
    String fkSupplementalLogging = rs.getString(4);
    String uiSupplementalLogging = rs.getString(5);
    if (!"NO".equalsIgnoreCase(fullSupplementalLogging)) {
      return SupplementalLoggingLevel.FULL;
    } else if (!"NO".equalsIgnoreCase(pkSupplementalLogging)) {
      return SupplementalLoggingLevel.PRIMARY_KEY;
    } else if (!"NO".equalsIgnoreCase(minSupplementalLogging)) {
      return SupplementalLoggingLevel.MINIMAL;
    } else if (!"NO".equalsIgnoreCase(fkSupplementalLogging)) {
      return SupplementalLoggingLevel.FOREIGN_KEY;
    } else if (!"NO".equalsIgnoreCase(uiSupplementalLogging)) {
      return SupplementalLoggingLevel.UNIQUE_INDEX;
    } else {
      return SupplementalLoggingLevel.OFF;
    }
  }

  /**
   * Read the supplemental logging level for the database.
   *
   * @return the supplemental logging level
   */
  public SupplementalLoggingLevel readDatabaseSupplementalLoggingLevel() {
    return retryPolicySupplier.get().callWith(
        describe("read supplemental logging from database"),
        connectionPool::connection,
        this::doReadDatabaseSupplementalLoggingLevel
    );
  }

  /**
   * Only ORA-00942 becomes TableNotAccessibleException, which lists the views involved. For any
   * other code this returns, and the caller rethrows the original exception.
   */
  private void maybeThrowTableNotAccessibleException(
      SQLException ex,
      List<String> inaccessibleTables
  ) {
    if (ExceptionUtils.isErrorCode(ex, Constants.ORA_00942_ERROR_CODE)) {
      throw new TableNotAccessibleException(ex, inaccessibleTables);
    }
  }

  private SupplementalLoggingLevel doReadDatabaseSupplementalLoggingLevel(Connection connection)
      throws SQLException {
    List<SupplementalLoggingLevel> levels = null;
    try {
      levels = executeQuery(
          connection,
          "SELECT SUPPLEMENTAL_LOG_DATA_MIN,SUPPLEMENTAL_LOG_DATA_PK,SUPPLEMENTAL_LOG_DATA_ALL,"
              + "SUPPLEMENTAL_LOG_DATA_FK,SUPPLEMENTAL_LOG_DATA_UI FROM V$DATABASE",
          this::extractLoggingLevel
      );

    } catch (SQLException ex) {
      maybeThrowTableNotAccessibleException(ex, Collections.singletonList("V$DATABASE"));
      throw ex;
    }

    // The assert runs only with -ea. Otherwise the first row is used, and an empty result throws
    // IndexOutOfBoundsException.
    assert levels.size() == 1;
    return levels.get(0);
  }

  /**
   * Read the supplemental logging level for the PDB.
   *
   * @return the supplemental logging level
   */
  public SupplementalLoggingLevel readPdbSupplementalLoggingLevel() {
    return retryPolicySupplier.get().callWith(
        describe("read supplemental logging from pdb"),
        connectionPool::connection,
        this::doReadPdbSupplementalLoggingLevel
    );
  }

  private SupplementalLoggingLevel doReadPdbSupplementalLoggingLevel(Connection connection)
      throws SQLException {
    // Without a PDB the name is CDB$ROOT. PdbContext switches only when the name equals the
    // configured PDB, so in that case the query runs in the connection's current container.
    String containerName = pdb().orElse("CDB$ROOT");

    // try-with-resources closes the context, which switches back to root, before the catch block
    // runs.
    try (PdbContext pdbContextScope = new PdbContext(connection, containerName)) {
      String sqlQuery =
          "SELECT MINIMAL,PRIMARY_KEY,ALL_COLUMN,FOREIGN_KEY,UNIQUE_INDEX FROM DBA_SUPPLEMENTAL_LOGGING";

      List<SupplementalLoggingLevel> levels = executeQuery(
          connection,
          sqlQuery,
          this::extractLoggingLevel
      );

      assert levels.size() == 1;
      return levels.get(0);
    } catch (SQLException ex) {
      maybeThrowTableNotAccessibleException(
          ex,
          Collections.singletonList("DBA_SUPPLEMENTAL_LOGGING"));
      throw ex;
    }
  }

  /**
   * Read all tables at the table level with full supplemental logging enabled.
   *
   * @return the set of tables
   */
  public TableSet readTableLevelFullSupplementalLoggingTables() {
    return retryPolicySupplier.get().callWith(
        describe("read table level full supplemental logging from"),
        connectionPool::connection,
        this::doReadTableLevelFullSupplementalLoggingTables
    );
  }

  private TableSet doReadTableLevelFullSupplementalLoggingTables(Connection connection)
      throws SQLException {
    List<TableId> tableIds;
    String containerName = pdb().orElse("CDB$ROOT");

    try (PdbContext pdbContextScope = new PdbContext(connection, containerName)) {
      String sqlQuery = String.format(
          "SELECT OWNER,TABLE_NAME FROM ALL_LOG_GROUPS "
              + "WHERE LOG_GROUP_TYPE='ALL COLUMN LOGGING' AND ALWAYS='ALWAYS'"
      );
      tableIds = executeQuery(
          connection,
          sqlQuery,
          rs -> {
            String schemaName = rs.getString(1);
            String tableName = rs.getString(2);
            // The catalog is the configured PDB name as written, not upper-cased, or sid when
            // there is none.
            return new TableId(pdb().orElse(sid), schemaName, tableName);
          }
      );
    } catch (SQLException ex) {
      maybeThrowTableNotAccessibleException(
          ex,
          Collections.singletonList("ALL_LOG_GROUPS"));
      throw ex;
    }

    return new TableSet(tableIds);
  }

  /**
   * Read all accessible tables.
   *
   * @return the set of tables
   */
  public TableSet readAccessibleTables() {
    return retryPolicySupplier.get().callWith(
        describe("read tables from"),
        connectionPool::connection,
        this::doReadAccessibleTables
    );
  }

  private TableSet doReadAccessibleTables(Connection connection)
      throws SQLException {
    List<TableId> tableIds = null;
    if (pdb.isPresent()) {
      // The PDB name is matched and reported in upper case
      String pdbName = Strings.toUpperCase(this.pdb.get());
      String sqlQuery = String.format(
          "SELECT c.TABLE_NAME, c.OWNER " +
              "FROM DBA_PDBS p, CDB_TABLES c " +
              "WHERE p.PDB_ID > 2 AND p.PDB_ID = c.CON_ID " +
              "AND p.PDB_NAME = '%s' " +
              "AND (TABLESPACE_NAME NOT IN ('SYSAUX', 'UNDOTBS1', 'TEMP') OR TABLESPACE_NAME IS NULL) " +
              "AND NESTED = 'NO'",
          pdbName);
      try {
        tableIds = executeQuery(
            connection,
            sqlQuery,
            rs -> {
              String tableName = rs.getString(1);
              String schemaName = rs.getString(2);
              return new TableId(pdbName, schemaName, tableName);
            }
        );
      } catch (SQLException ex) {
        maybeThrowTableNotAccessibleException(
            ex, Collections.unmodifiableList(Arrays.asList("CDB_TABLES")));
        throw ex;
      }
    } else {
      try {
        tableIds = executeQuery(
            connection,
            "SELECT table_name, owner FROM all_tables " +
                "WHERE (TABLESPACE_NAME NOT IN ('SYSAUX', 'UNDOTBS1', 'TEMP') OR TABLESPACE_NAME IS NULL) " +
                "AND NESTED = 'NO' " +
                "ORDER BY owner, table_name",
            rs -> {
              String tableName = rs.getString(1);
              String schemaName = rs.getString(2);
              return new TableId(sid, schemaName, tableName);
            }
        );
      } catch (SQLException ex) {
        maybeThrowTableNotAccessibleException(
            ex,
            Collections.singletonList("ALL_TABLES"));
        throw ex;
      }
    }
    return new TableSet(tableIds);
  }

  /**
   * Take a snapshot of the table's schema.
   *
   * @param table the table
   * @return the schema snapshot
   */
  public TableSchemaSnapshot snapshotTableSchema(TableId table) {
    return retryPolicySupplier.get().callWith(
        describe("snapshot table schema from"),
        connectionPool::connection,
        connection -> doSnapshotTableSchema(connection, table)
    );
  }

  /**
   * Switches into the table's container when its catalog is the configured PDB. The SCN is read
   * first, on a separate pooled connection, so it is no later than the column description.
   */
  private TableSchemaSnapshot doSnapshotTableSchema(Connection connection, TableId table)
      throws SQLException {
    try (PdbContext pdbContextScope = pdbContext(connection, table)) {
      Scn scn = getCurrentScn();
      Map<ColumnId, ColumnDefinition> columns =
          databaseUtils.describeColumns(
              connection, table.catalogName(), table.schemaName(), table.tableName(), null);

      // Collects primary-key column names in the column map's iteration order.
      List<String> pkColumns = columns.entrySet()
          .stream()
          .filter(e -> e.getValue().isPrimaryKey())
          .map(e -> e.getKey().name())
          .collect(Collectors.toList());
      // Builds a SchemaMapping from the described columns and keeps only its schema for the
      // snapshot.
      SchemaMapping valueMapping = SchemaMapping.create(table, null, columns, databaseUtils);
      return new TableSchemaSnapshot(table, pkColumns, valueMapping.schema(), scn);
    }
  }

  /**
   * A Supplier, so the text is built only when asked for; it appends the pool's description, as in
   * "read tables from <pool description>".
   */
  private Supplier<String> describe(String functionDesc) {
    return () -> String.format("%s %s", functionDesc, connectionPool.description());
  }

  @Override
  public String toString() {
    return connectionPool.description();
  }

  public Optional<Scn> earliestScn() {
    // TODO: Implement me
    return Optional.empty();
  }

  private Optional<Scn> doQueryEarliestScn(Connection connection) throws SQLException {
    String sqlQuery = "SELECT OLDEST_FLASHBACK_SCN FROM V$FLASHBACK_DATABASE_LOG";
    List<Long> scns;
    if (pdb.isPresent()) {
      scns = executeQuery(connection, sqlQuery, rs -> rs.getLong(1));
    } else {
      scns = executeQuery(connection, sqlQuery, rs -> rs.getLong(1));
    }
    if (scns.isEmpty() || !(scns.get(0) instanceof Long)) {
      return Optional.empty();
    } else {
      return Optional.of(new Scn(scns.get(0)));
    }
  }

  /**
   * Opens and closes its own connection without retries, and expects one row with a non-null SCN.
   */
  public Scn getCurrentScn() throws SQLException {
    try (Connection conn = connectionPool.connection()) {
      List<Optional<Scn>> scns = executeQuery(conn,
          "SELECT current_scn FROM V$DATABASE",
          rs -> Scn.parseOptionalScn(rs.getBigDecimal(1)));
      return scns.get(0).get();
    }
  }

  /**
   * Runs the same query on the caller's connection and leaves that connection open.
   */
  public Scn getCurrentScn(Connection connection) throws SQLException {
    List<Optional<Scn>> scns = executeQuery(connection,
        "SELECT current_scn FROM V$DATABASE",
        rs -> Scn.parseOptionalScn(rs.getBigDecimal(1)));
    return scns.get(0).get();
  }

  /**
   * Session parameters are set first, so the literal from StartFrom.parse is converted under the
   * session settings of buildSetSessionParameterQuery, including the JVM's time zone.
   */
  public Scn getScnFromTimestamp(LocalDateTime time) throws SQLException {
    Objects.requireNonNull(time);
    Scn scn;
    try (Connection connection = connectionPool.connection()) {
      setSessionParameters(connection);
      List<Optional<Scn>> scns = executeQuery(
          connection,
          String.format(
              "SELECT TIMESTAMP_TO_SCN('%s') FROM V$DATABASE",
              StartFrom.parse(time)),
          rs -> Scn.parseOptionalScn(rs.getBigDecimal(1))
      );
      scn = scns.get(0).get();
    }
    return Objects.requireNonNull(scn);
  }

  public String getNlsCharsetName() {
    return nlsCharsetName;
  }

  public String getNlsNcharCharsetName() {
    return nlsNcharCharsetName;
  }

  public Optional<String> version() {
    return version;
  }

  public int getNumDatabaseInstances() {
    return numDatabaseInstances;
  }

  /**
   * An empty or unparsable version gives true. Majors 11 and 18 give true; 19 and 21 give false.
   */
  protected static boolean isContinuousMiningAvailable(Optional<String> version) {
    return StringUtils.getDatabaseMajorVersion(version)
        .map((majorVersion) -> majorVersion < CONTINUOUS_MINING_UNSUPPORTED_FROM)
        .orElse(true);
  }

  public boolean isContinuousMiningAvailable() {
    return isContinuousMiningAvailable(version());
  }

  /**
   * Reads one row on its own connection, without retries.
   */
  public String readNlsCharsetName() throws SQLException {
    try (Connection conn = connectionPool.connection()) {
      return executeQuery(conn,
          "SELECT VALUE FROM nls_database_parameters WHERE PARAMETER='NLS_CHARACTERSET'",
          rs -> rs.getString(1)).get(0);
    }
  }

  /**
   * Reads one row on its own connection, without retries.
   */
  public String readNlsNcharCharsetName() throws SQLException {
    try (Connection conn = connectionPool.connection()) {
      return executeQuery(conn,
          "SELECT VALUE FROM nls_database_parameters WHERE PARAMETER='NLS_NCHAR_CHARACTERSET'",
          rs -> rs.getString(1)).get(0);
    }
  }

  /**
   * Called only from the constructor; a failure there leaves the version empty.
   */
  private String readDatabaseVersion() throws SQLException {
    try (Connection conn = connectionPool.connection()) {
      return executeQuery(conn,
          "SELECT VERSION FROM V$INSTANCE",
          rs -> rs.getString(1)).get(0);
    }
  }

  /**
   * Counts only OPEN threads: a two-instance cluster with both threads open gives 2, and one
   * closed thread gives 1.
   */
  private int getDatabaseInstances() throws SQLException {
    try (Connection conn = connectionPool.connection()) {
      return executeQuery(conn,
          "SELECT COUNT(*) FROM V$THREAD WHERE STATUS = 'OPEN'",
          rs -> rs.getInt(1)).get(0);
    }
  }

  /**
   * One sequence number for each thread whose online log is CURRENT, in thread-number order.
   */
  public List<Long> readCurrentFileSequences() throws SQLException {
    try (Connection conn = connectionPool.connection()) {
      return executeQuery(
          conn,
          "SELECT SEQUENCE# FROM V$LOG WHERE STATUS = 'CURRENT' ORDER BY THREAD#",
          rs -> rs.getLong(1)
      );
    }
  }

  /**
   * Publishes all file names to metrics first, then registers the files in list order. The first
   * file uses DBMS_LOGMNR.NEW, which starts a new file list, and the rest use ADDFILE. i advances
   * only after a success, and every failure branch throws, so no file is added twice. An empty
   * list adds nothing.
   */
  private void addLogFiles(
      Connection connection,
      List<RedoLogFile> logFiles,
      String logType
  ) throws SQLException {

    streamingMetrics.setLogminingSessionRedoLogFiles(
            logFiles.stream()
                    .map(RedoLogFile::name)
                    .collect(Collectors.toList()));

    for (int i = 0; i < logFiles.size();) {
      // The file name is placed inside single quotes in the call text.
      String addFileStmt = String.format(
          "DBMS_LOGMNR.ADD_LOGFILE("
              + "LOGFILENAME => '%s', OPTIONS => %s)",
          logFiles.get(i).name(),
          i == 0 ? "DBMS_LOGMNR.NEW" : "DBMS_LOGMNR.ADDFILE");
      log.debug("Adding redo log file to mining session: {}", logFiles.get(i).name());
      try {
        // Each file gets its own fresh policy, and retries reuse the same caller connection (call,
        // not callWith).
        retryPolicySupplier.get().call(
            describe("Add " + logType + " redo log file to logminer session"),
            () -> executeUpdate(connection, String.format("{CALL %s}", addFileStmt))
        );
        log.debug("Added redo log file to mining session: {}", logFiles.get(i).name());
        i++;
      } catch (ConnectException e) {
        // in rare cases, files might be deleted in the time between listArchivedLogFilesFromScn
        // and addArchivesLogFiles.
        if (e.getCause() instanceof SQLException
            && ((SQLException) e.getCause()).getErrorCode() == Constants.ORA_01284_ERROR_CODE) {
          throw new ConnectException(String.format(
              "The connector failed with: \"ORA-01284: file %s cannot be opened\". "
                  + "This issue may arise if the log file has been deleted or is currently"
                  + " locked by another process. If it is the latter scenario, please take"
                  + " necessary steps to disable the conflicting process, allowing the"
                  + " connector to access the file.",
              logFiles.get(i).name()
          ), e);
        } else if (e.getCause() instanceof SQLRecoverableException
            && e.getMessage().contains("The connection is closed")) {
          throw new SQLException(
              CLOSED_CONNECTION_EXCEPTION_MSG,
              e
          );
        } else {
          throw e;
        }
      }
    }
  }

  /**
   * calculateMaxScn runs only after every file has been added, and its result becomes the returned
   * Scn.
   */
  public Scn addArchivedLogFiles(
      Connection connection,
      List<RedoLogFile> archivedFiles,
      Function<List<RedoLogFile>, Long> calculateMaxScn
  ) throws SQLException {
    addLogFiles(connection, archivedFiles, "ARCHIVED");

    return new Scn(calculateMaxScn.apply(archivedFiles));
  }

  public void addOnlineLogFiles(Connection connection, List<RedoLogFile> onlineFiles)
      throws SQLException {
    addLogFiles(connection, onlineFiles, "ONLINE");
  }

  public void addOnlineArchivedLogFiles(Connection connection, List<RedoLogFile> logFiles)
      throws SQLException {
    addLogFiles(connection, logFiles, "ONLINE AND ARCHIVED");
  }

  private String getLogMinerSessionRedoLogFiles(List<RedoLogFile> logFiles) {
    return logFiles.stream().map(file -> file.name()).collect(Collectors.joining(", "));
  }

  /**
   * Formats the SqlUtils query with the SCN and marks every row as archived with dictionary begin
   * set, whatever the row contains.
   */
  public List<RedoLogFile> getLastArchivedLogFileWithDictionaryBegin(
      Scn scn,
      String archiveLogDestinationName
  ) throws SQLException {
    try (Connection conn = connectionPool.connection()) {
      String queryFmt = SqlUtils.getLastArchivedLogFileWithDictionaryQuery(archiveLogDestinationName);
      String query = String.format(queryFmt, scn.value());
      log.trace("Executing get last archived log file with dictionary query: {}", query);

      return executeQuery(conn, query,
          rs -> new RedoLogFile(
              rs.getString("NAME"),
              rs.getBigDecimal("FIRST_CHANGE#"),
              rs.getBigDecimal("NEXT_CHANGE#"),
              true,
              true,
              rs.getLong("LOG_FILE_SIZE"),
              rs.getLong("SEQUENCE#"),
              rs.getLong("THREAD#"),
              rs.getString("STATUS")))
          ;
    }
  }

  /**
   * Uses the retry policy and a pooled connection, unlike the other log-file listing methods.
   */
  public boolean isValidArchiveLogDestination(String name) {
    return retryPolicySupplier.get().callWith(
            describe("check if name is local and valid archive log destination"),
            connectionPool::connection,
            connection -> doCheckIfArchiveLogDestinationExists(connection, name));
  }

  /**
   * Expects at most one DEST_ID row; any row means the destination exists.
   */
  private boolean doCheckIfArchiveLogDestinationExists(Connection connection, String name)
          throws SQLException {
    String query = SqlUtils.getArchivedLogDestinationIdQuery(name);

    List<String> destinations;
    try {
      destinations = executeQuery(connection, query, rs -> rs.getString("DEST_ID"));
    } catch (SQLException ex) {
      maybeThrowTableNotAccessibleException(ex, Collections.singletonList("V$ARCHIVE_DEST_STATUS"));
      throw ex;
    }

    assert destinations.size() <= 1;
    return destinations.size() > 0;
  }

  /**
   * Rows are marked archived; dictionary begin is true only when DICTIONARY_BEGIN equals YES,
   * ignoring case.
   */
  public List<RedoLogFile> listArchivedLogFilesFromScn(Scn scn, String archiveLogDestinationName)
      throws SQLException {
    try (Connection conn = connectionPool.connection()) {
      String queryFmt = SqlUtils.getListArchivedLogFilesQuery(archiveLogDestinationName);
      String query = String.format(queryFmt, scn.value());
      log.trace("Executing list archived log files query: {}", query);
      return executeQuery(
          conn,
          query,
          rs -> new RedoLogFile(
              rs.getString("NAME"),
              rs.getBigDecimal("FIRST_CHANGE#"),
              rs.getBigDecimal("NEXT_CHANGE#"),
              true,
              "YES".equalsIgnoreCase(rs.getString("DICTIONARY_BEGIN")),
              rs.getLong("LOG_FILE_SIZE"),
              rs.getLong("SEQUENCE#"),
              rs.getLong("THREAD#"),
              rs.getString("STATUS")
          )
      );
    }
  }

  /**
   * Fetches the list of online redo log files and their SCN ranges, excluding duplicates.
   *
   * @return List of online redo log files
   * @throws SQLException if a database error occurs
   */
  public List<RedoLogFile> listOnlineLogFiles() throws SQLException {
    // Online files are marked neither archived nor dictionary begin, and they also carry GROUP#.
    try (Connection conn = connectionPool.connection()) {
      String listOnlineLogFilesQuery = SqlUtils.getListOnlineLogFilesQuery();
      log.trace("Executing list online log files query: {}", listOnlineLogFilesQuery);
      // Select the online files
      final List<RedoLogFile> originalFileList = executeQuery(conn,
          listOnlineLogFilesQuery,
          rs ->
              new RedoLogFile(
                  rs.getString("NAME"),
                  rs.getBigDecimal("FIRST_CHANGE#"),
                  rs.getBigDecimal("NEXT_CHANGE#"),
                  false,
                  false,
                  rs.getLong("LOG_FILE_SIZE"),
                  rs.getLong("SEQUENCE#"),
                  rs.getLong("THREAD#"),
                  rs.getString("STATUS"),
                  rs.getLong("GROUP#")
              ));
      final Map<String, RedoLogFile> dedupedOnlineFileMap = dedupLogFiles(originalFileList);

      // The order follows HashMap iteration over file names, not the query's row order.
      return dedupedOnlineFileMap.values().stream().collect(Collectors.toList());
    }
  }

  /**
   * A row is archived only when TYPE is exactly ARCHIVE; this list is not de-duplicated.
   */
  public List<RedoLogFile> listArchivedAndOnlineLogFilesFromScn(
      Scn scn, String archiveLogDestinationName) throws SQLException {
    try (Connection conn = connectionPool.connection()) {
      String queryFmt =
          SqlUtils.getListArchivedAndOnlineLogFilesQuery(archiveLogDestinationName);
      String query = String.format(queryFmt, scn.value());
      log.trace("Executing list archived and online log files query: {}", query);
      return executeQuery(
          conn,
          query,
          rs ->
              new RedoLogFile(
                  rs.getString("NAME"),
                  rs.getBigDecimal("FIRST_CHANGE#"),
                  rs.getBigDecimal("NEXT_CHANGE#"),
                  "ARCHIVE".equals(rs.getString("TYPE")),
                  "YES".equalsIgnoreCase(rs.getString("DICTIONARY_BEGIN")),
                  rs.getLong("LOG_FILE_SIZE"),
                  rs.getLong("SEQUENCE#"),
                  rs.getLong("THREAD#"),
                  rs.getString("STATUS"),
                  rs.getLong("GROUP#")
              ));
    }
  }

  /**
   * Opens its own connection. The map is filled as a side effect of the row mapper, and the list
   * of nulls that executeQuery returns is discarded.
   */
  public Map<Long, String> getRedoThreadState() throws SQLException {
    try (Connection conn = connectionPool.connection()) {
      String query = "SELECT THREAD#, STATUS FROM V$THREAD";
      Map<Long, String> threadStates = new HashMap<>();

      // executeQuery advances the result set, so only the current row is read here
      executeQuery(conn, query, rs -> {
        long threadId = rs.getLong("THREAD#");
        // A NULL THREAD# reads as 0, so wasNull keeps such rows out of the map.
        if (!rs.wasNull()) {
          threadStates.put(threadId, rs.getString("STATUS"));
        }
        return null;
      });
      return threadStates;
    }
  }

  /**
   * De-duplicates a list of redo log files.
   * A file is excluded when an already kept file has the same name or is reported as its
   * duplicate by {@link RedoLogFile#isLogfileDuplicate}.
   *
   * @param logFiles A list of RedoLogFile objects representing the log files to be de-duplicated.
   * @return A Map containing the de-duplicated log files, where the keys are the log file names,
   *         and the values are the corresponding RedoLogFile objects.
   */
  public Map<String, RedoLogFile> dedupLogFiles(List<RedoLogFile> logFiles) {
    log.trace("De-duping log files: {}", logFiles);
    // Each file is compared against every file already kept, and the first one in list order wins.
    // Example: [A, B, C] where B has A's name leaves {A, C}. Files whose names differ can still be
    // dropped through isLogfileDuplicate. The putAll combiner is used only by parallel streams.
    Map<String, RedoLogFile> logFileMap = logFiles.stream()
        .collect(HashMap::new, (map, redoLogFile) -> {
          boolean isDuplicate = map.values().stream().anyMatch(existing ->
              existing.isLogfileDuplicate(redoLogFile)
              || existing.name().equals(redoLogFile.name()));

          if (!isDuplicate) {
            map.put(redoLogFile.name(), redoLogFile);
          } else {
            log.trace("Excluding duplicate log file: {}", redoLogFile.name());
          }
        }, HashMap::putAll);

    return logFileMap;


  }

  /**
   * Reads SYSTIMESTAMP as an OffsetDateTime on its own connection, so the database's offset is
   * kept.
   */
  private OffsetDateTime getDatabaseServerTimestamp() throws SQLException {
    try (Connection conn = connectionPool.connection()) {
    List<OffsetDateTime> systimestamps = executeQuery(conn,
        "SELECT SYSTIMESTAMP FROM DUAL", rs -> rs.getObject("SYSTIMESTAMP", OffsetDateTime.class));
    return systimestamps.get(0);
    }
  }

  /**
   * Creates and closes one Statement per call and returns LogUtils' update count.
   */
  protected int executeUpdate(Connection connection, String sql) throws SQLException {
    try (Statement stmt = connection.createStatement()) {
      return LogUtils.executeUpdate(stmt, sql);
    }
  }

  public ConnectionPool connectionPool() {
    return connectionPool;
  }

  @FunctionalInterface
  public interface SqlFunction<T, R> {
    R apply(T input) throws SQLException;
  }

  /**
   * Loads every row into memory before returning; the statement and result set are closed even if
   * the mapper throws.
   */
  private <T> List<T> executeQuery(
      Connection connection,
      String sql,
      SqlFunction<ResultSet, T> generator
  ) throws SQLException {
    List<T> result = new ArrayList<>();
    try (Statement statement = connection.createStatement()) {
      statement.setFetchSize(validationFetchSize);
      try (ResultSet rs = LogUtils.executeQuery(statement, sql)) {
        while (rs.next()) {
          result.add(generator.apply(rs));
        }
      }
    }
    return result;
  }

  /**
   * The container name is concatenated into the statement text as-is and run through prepareCall.
   */
  public void switchContainer(Connection conn, String containerName) throws SQLException {
    try (CallableStatement stmt = conn.prepareCall("ALTER SESSION SET CONTAINER=" + containerName)) {
      stmt.execute();
    }
  }

  public String sid() {
    return sid;
  }

  public Optional<String> pdb() {
    return pdb;
  }

  /**
   * Uses the table's catalog as the container name, so only a table whose catalog matches the
   * configured PDB causes a switch.
   */
  public PdbContext pdbContext(Connection connection, TableId table) throws SQLException {
    return new PdbContext(connection, table.catalogName());
  }

  /**
   * Scope for try-with-resources: the constructor switches the session into the configured PDB
   * when needed, and close switches it back to CDB$ROOT.
   */
  protected class PdbContext implements AutoCloseable {
    private final String containerName;
    private final Connection connection;
    private final boolean mustSwitch;
    private boolean switched;

    public PdbContext(Connection connection, String containerName) throws SQLException {
      this.connection = Objects.requireNonNull(connection);
      this.containerName = Objects.requireNonNull(containerName);
      // The match ignores case: with pdb "orclpdb1", the container "ORCLPDB1" causes a switch.
      this.mustSwitch = pdb.isPresent() && pdb.get().equalsIgnoreCase(containerName);
      if (mustSwitch) {
        switchContainer(connection, containerName);
        // Set only after a successful switch, so a failed switch throws from the constructor and
        // close has nothing to undo.
        switched = true;
      }
    }

    @Override
    public void close() {
      if (switched) {
        try {
          // Always returns to CDB$ROOT, not to whichever container was active before. A failure is
          // only logged, so close never throws.
          switchContainer(connection, "CDB$ROOT");
        } catch (SQLException e) {
          log.debug("Error while switching the connection's session from PDB {} back to the root"
          + " CDB", containerName, e);
        }
      }
    }
  }

  /**
   * The boolean flags default to false, so unless they are set, build() skips version, charset and
   * instance detection. The asserts check only with -ea; streamingMetrics is not checked at all.
   */
  static class Builder {
    private ConnectionPool connectionPool;
    private Supplier<RetryPolicy> retryPolicySupplier;
    private DatabaseUtils databaseUtils;
    private OracleCdcSourceConnectorConfig config;
    private boolean readAndSetCharset;
    private boolean detectVersion;
    private StreamingMetrics streamingMetrics;

    public Builder connectionPool(ConnectionPool connectionPool) {
      this.connectionPool = connectionPool;
      return this;
    }

    public Builder retryPolicySupplier(Supplier<RetryPolicy> retryPolicySupplier) {
      this.retryPolicySupplier = retryPolicySupplier;
      return this;
    }

    public Builder databaseUtils(DatabaseUtils databaseUtils) {
      this.databaseUtils = databaseUtils;
      return this;
    }

    public Builder connectorConfig(OracleCdcSourceConnectorConfig config) {
      this.config = config;
      return this;
    }

    public Builder readAndSetCharset(boolean trueOrFalse) {
      this.readAndSetCharset = trueOrFalse;
      return this;
    }

    public Builder detectVersion(boolean detect) {
      this.detectVersion = detect;
      return this;
    }

    public Builder streamingMetrics(StreamingMetrics streamingMetrics) {
      this.streamingMetrics = streamingMetrics;
      return this;
    }

    public OracleDatabase build() {
      assert connectionPool != null;
      assert retryPolicySupplier != null;
      assert databaseUtils != null;
      assert config != null;
      return new OracleDatabase(
          connectionPool,
          retryPolicySupplier,
          databaseUtils,
          config,
          readAndSetCharset,
          detectVersion,
          streamingMetrics
      );
    }
  }

  /**
   * Its answer ignores the exception and depends only on the supplier, read anew on each call, so
   * the decision can change between attempts.
   */
  protected static class RetryOnlyWhen implements RetryCondition {
    private final BooleanSupplier retrySwitch;
    public RetryOnlyWhen(BooleanSupplier retrySwitch) {
      this.retrySwitch = Objects.requireNonNull(retrySwitch);
    }

    @Override
    public boolean isRetriable(Exception e) {
      return retrySwitch.getAsBoolean();
    }
  }
}
