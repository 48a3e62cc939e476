/*
 * Defines and reads the settings for an SFTP file source: the Kafka topic, batch size and poll
 * wait, the file-name regex, error and cleanup behaviour, the input, finished and error
 * directories, the timestamp mode and a maximum record size. The static config() builds one
 * ConfigDef by adding four groups of keys to the common SFTP definition. Concrete subclasses pass
 * a ConfigDef and raw properties to a constructor, which parses them through the parent and then
 * turns the three directory settings into absolute, normalized paths. Relative directories resolve
 * against the SFTP session's working directory, read once by pwd() at construction. Accessors then
 * return parsed values, with enum settings turned into CleanupPolicy, ErrorBehaviour or
 * TimestampMode.
 */
package io.confluent.connect.sftp.source;

import com.github.jcustenborder.kafka.connect.utils.config.ConfigKeyBuilder;
import com.github.jcustenborder.kafka.connect.utils.config.ConfigUtils;
import com.github.jcustenborder.kafka.connect.utils.config.ValidEnum;
import com.github.jcustenborder.kafka.connect.utils.config.ValidPattern;
import com.github.jcustenborder.kafka.connect.utils.config.validators.filesystem.ValidDirectoryWritable;
import com.google.re2j.Pattern;
import com.jcraft.jsch.SftpException;

import io.confluent.connect.sftp.common.SftpCommonConfig;
import io.confluent.connect.sftp.connection.SftpConnection;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigDef.Width;
import org.apache.kafka.common.config.ConfigException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSftpSourceConnectorConfig extends SftpCommonConfig {
  public static final String INPUT_PATH_CONFIG = "input.path";
  private static final String INPUT_PATH_DISPLAY = "Input Path";
  private static final String INPUT_PATH_DOC = "The sftp directory to read files that will be processed." +
      "This directory must exist and be writable by the user running Kafka Connect.";

  public static final String FINISHED_PATH_CONFIG = "finished.path";
  private static final String FINISHED_PATH_DISPLAY = "Finished Path";
  private static final String FINISHED_PATH_DOC = "The sftp directory to place files that have been " +
      "successfully processed. This directory must exist and be writable by the user running Kafka Connect.";

  public static final String ERROR_PATH_CONFIG = "error.path";
  private static final String ERROR_PATH_DISPLAY = "Error Path";
  private static final String ERROR_PATH_DOC = "The sftp directory to place files in which have error(s)." +
      "This directory must exist and be writable by the user running Kafka Connect.";

  public static final String INPUT_FILE_PATTERN_CONF = "input.file.pattern";
  private static final String INPUT_FILE_PATTERN_DOC = "Regular expression to check input file names against. This expression " +
      "must match the entire filename. The equivalent of Matcher.matches().";

  public static final String BEHAVIOR_ON_ERROR_CONF = "behavior.on.error";
  private static final String BEHAVIOR_ON_ERROR_DOC = "Should the task halt when it encounters an error or continue to the next file.";


  public static final String FILE_MINIMUM_AGE_MS_CONF = "file.minimum.age.ms";
  private static final String FILE_MINIMUM_AGE_MS_DOC = "The amount of time in milliseconds after the file was last written to " +
      "before the file can be processed.";

  /**
   * Kept as a public key so existing configurations still parse; its value is only returned by
   * processingFileExtension().
   */
  @Deprecated
  public static final String PROCESSING_FILE_EXTENSION_CONF = "processing.file.extension";
  private static final String PROCESSING_FILE_EXTENSION_DEFAULT = ".PROCESSING";
  private static final String PROCESSING_FILE_EXTENSION_DOC = "Deprecated. Before a file is processed, it is renamed to indicate that it is currently being processed. This setting is appended to the end of the file.";

  public static final String BATCH_SIZE_CONF = "batch.size";
  private static final int BATCH_SIZE_DEFAULT = 1000;
  private static final String BATCH_SIZE_DOC = "The number of records that should be returned with each batch.";

  public static final String TOPIC_CONF = "kafka.topic";
  private static final String TOPIC_DOC = "The Kafka topic to write the data to.";

  public static final String EMPTY_POLL_WAIT_MS_CONF = "empty.poll.wait.ms";
  private static final String EMPTY_POLL_WAIT_MS_DOC = "The amount of time to wait if a poll returns an empty list of records.";

  public static final String CLEANUP_POLICY_CONF = "cleanup.policy";
  private static final String CLEANUP_POLICY_DOC = "Determines how the connector should cleanup the files that have been successfully processed. " +
      "NONE leaves the files in place which could cause them to be reprocessed if the connector is restarted. " +
      "DELETE removes the file from the filesystem. " +
      "MOVE will move the file to a finished directory.";

  public static final String TIMESTAMP_MODE_CONF = "timestamp.mode";
  private static final String TIMESTAMP_MODE_DOC = "Determines how the connector will set the timestamp for the " +
      "[ConnectRecord](https://kafka.apache.org/0102/javadoc/org/apache/kafka/connect/connector/ConnectRecord.html#timestamp()). " +
      "If set to `Field` then the timestamp will be read from a field in the value. This field cannot be optional and must be " +
      "a [Timestamp] (https://kafka.apache.org/0102/javadoc/org/apache/kafka/connect/data/Schema.html). Specify the field  " +
      "in `timestamp.field`. If set to `FILE_TIME` then the last modified time of the file will be used. If set to " +
      "`PROCESS_TIME` the time the record is read will be used.";
  /**
   * Private, so other code reads this limit through maxRecordSize() rather than by key.
   */
  private static final String MAX_RECORD_SIZE_CONF = "sftp.max.record.size";
  private static final String MAX_RECORD_SIZE_DOC = "The maximum size of a record in bytes to be accepted by the connector. " +
      "Records larger than this size will result in an error and will get handled as per the cleanup policy. Default is 0, which means no limit.";
  private static final String MAX_RECORD_SIZE_DISPLAY = "Maximum Record Size in Bytes";
  private static final long MAX_RECORD_SIZE_DEFAULT = 0L;

  public static final String GROUP_FILESYSTEM = "File System";
  public static final String GROUP_GENERAL = "General";
  public static final String GROUP_CONNECTOR = "Connector";
  public static final String GROUP_TIMESTAMP = "Timestamps";
  public static final String TIMESTAMP_FIELD_DOC = "The field in the value schema that will contain the parsed timestamp " +
      "for the record. This field cannot be marked as optional and must be a " +
      "[Timestamp] (https://kafka.apache.org/0102/javadoc/org/apache/kafka/connect/data/Schema.html)";

  /**
   * Used only when the SFTP working directory cannot be read during construction.
   */
  private static final Logger log = LoggerFactory.getLogger(AbstractSftpSourceConnectorConfig.class);
  /**
   * The three directory fields hold absolute, normalized paths fixed at construction, so callers
   * never see the raw relative values from the properties.
   */
  private final String sftpInputPath;
  private final String sftpErrorPath;
  private final String sftpFinishedPath;
  /**
   * Boxed copy of the parsed long; the key's default of 0L and its Range.atLeast(0L) validator
   * mean it is never null or negative after parsing.
   */
  private final Long maxRecordSize;
  /**
   * Checks input.file.pattern with the same RE2/J engine the import names, so a bad expression
   * fails at config validation rather than when files are listed.
   */
  private static final ConfigDef.Validator VALIDATOR_REGEX = new ConfigDef.Validator() {
    @Override
    public void ensureValid(String name, Object value) {
      try {
        Pattern.compile((String) value);
      } catch (Exception e) {
        // Any compile failure, including a cast failure on a non-string value, becomes a
        // ConfigException naming the key and value.
        throw new ConfigException(name, value, "Invalid regex: " + e.getMessage());
      }
    }
  };

  /**
   * Opens its own SFTP connection just to learn the working directory, then closes it before the
   * paths are resolved.
   */
  public AbstractSftpSourceConnectorConfig(
      ConfigDef definition,
      Map<?, ?> originals
  ) {
    // Parsing and validation against the definition happen here, so getString and getLong below
    // return typed, validated values.
    super(definition, originals);
    SftpConnection sftpConnection = new SftpConnection(this);
    // Fallback base when pwd() throws an SftpException; a relative "in" then resolves to "/in".
    String sftpMountPath = "/";
    try {
      sftpMountPath = sftpConnection.getChannelSftp().pwd();
    } catch (SftpException e) {
      // The exception and stack trace are logged only at debug level; otherwise a one-line warning
      // is logged without them.
      if(log.isDebugEnabled()) {
        log.debug("Could not get pwd path for absolute path conversion, using / for relative path. Exception thrown - ", e);
      } else {
        log.warn("Could not get pwd path for absolute path conversion, using / for relative path.");
      }
    }
    sftpConnection.close();
    this.getString(INPUT_FILE_PATTERN_CONF);
    this.sftpInputPath = AbstractSftpSourceConnectorConfig.normalizeAndAbsolutePath(this.getString(INPUT_PATH_CONFIG), sftpMountPath);
    this.sftpFinishedPath = AbstractSftpSourceConnectorConfig.normalizeAndAbsolutePath(this.getString(FINISHED_PATH_CONFIG), sftpMountPath);
    this.sftpErrorPath = AbstractSftpSourceConnectorConfig.normalizeAndAbsolutePath(this.getString(ERROR_PATH_CONFIG), sftpMountPath);
    this.maxRecordSize = this.getLong(MAX_RECORD_SIZE_CONF);
  }

  /**
   * Same as the other constructor but reuses a connection supplied by the caller and leaves it
   * open, so closing it stays the caller's job.
   */
  public AbstractSftpSourceConnectorConfig(
      ConfigDef definition,
      Map<?, ?> originals,
      SftpConnection sftpConnection
  ) {
    super(definition, originals);
    String sftpMountPath = "/";
    try {
      sftpMountPath = sftpConnection.getChannelSftp().pwd();
    } catch (SftpException e) {
      if(log.isDebugEnabled()) {
        log.debug("Could not get pwd path for absolute path conversion, using / for relative path. Exception thrown - ", e);
      } else {
        log.warn("Could not get pwd path for absolute path conversion, using / for relative path.");
      }
    }
    this.getString(INPUT_FILE_PATTERN_CONF);
    this.sftpInputPath = AbstractSftpSourceConnectorConfig.normalizeAndAbsolutePath(this.getString(INPUT_PATH_CONFIG), sftpMountPath);
    this.sftpFinishedPath = AbstractSftpSourceConnectorConfig.normalizeAndAbsolutePath(this.getString(FINISHED_PATH_CONFIG), sftpMountPath);
    this.sftpErrorPath = AbstractSftpSourceConnectorConfig.normalizeAndAbsolutePath(this.getString(ERROR_PATH_CONFIG), sftpMountPath);
    this.maxRecordSize = this.getLong(MAX_RECORD_SIZE_CONF);
  }

  /**
   * The common SFTP definition is built first and the source keys are added to that same object,
   * which is returned.
   */
  public static ConfigDef config() {
    ConfigDef parentConfig = SftpCommonConfig.config();
    AbstractSftpSourceConnectorConfig.addSourceConfig(parentConfig);
    return parentConfig;
  }

  /**
   * Returns the definition it is given without adding any keys.
   */
  static ConfigDef appendConnectorSpecificConfigDef(ConfigDef configDef) {
    return configDef;
  }

  /**
   * Adds the general, connector, filesystem and timestamp groups in that order to the same
   * definition and returns it for chaining.
   */
  static ConfigDef addSourceConfig(ConfigDef parentConfig) {
    AbstractSftpSourceConnectorConfig.addGeneralGroup(parentConfig);
    AbstractSftpSourceConnectorConfig.addConnectorGroup(parentConfig);
    AbstractSftpSourceConnectorConfig.addFilesystemGroup(parentConfig);
    AbstractSftpSourceConnectorConfig.addTimestampGroup(parentConfig);
    return parentConfig;
  }

  /**
   * timestamp.mode defaults to PROCESS_TIME, and ValidEnum rejects any string that is not one of
   * the TimestampMode constant names.
   */
  private static void addTimestampGroup(ConfigDef configDef) {
    configDef.define(
        ConfigKeyBuilder.of(TIMESTAMP_MODE_CONF, Type.STRING)
            .documentation(TIMESTAMP_MODE_DOC)
            .importance(Importance.MEDIUM)
            .group(GROUP_TIMESTAMP)
            .defaultValue(TimestampMode.PROCESS_TIME.toString())
            .validator(ValidEnum.of(TimestampMode.class))
            .build()
    );
  }

  /**
   * kafka.topic has no default here, so the key must be supplied; empty.poll.wait.ms defaults to
   * 250 and must be between 1 and Long.MAX_VALUE, which rules out a zero wait.
   */
  private static void addGeneralGroup(ConfigDef configDef) {
    configDef
        .define(
            ConfigKeyBuilder.of(TOPIC_CONF, Type.STRING)
                .documentation(TOPIC_DOC)
                .group(GROUP_GENERAL)
                .importance(Importance.HIGH)
                .build()
        )
        .define(
            ConfigKeyBuilder.of(BATCH_SIZE_CONF, Type.INT)
                .documentation(BATCH_SIZE_DOC)
                .importance(Importance.LOW)
                .defaultValue(BATCH_SIZE_DEFAULT)
                .group(GROUP_GENERAL)
                .build()
        )
        .define(
            ConfigKeyBuilder.of(EMPTY_POLL_WAIT_MS_CONF, Type.LONG)
                .documentation(EMPTY_POLL_WAIT_MS_DOC)
                .importance(Importance.LOW)
                .defaultValue(250L)
                .validator(ConfigDef.Range.between(1L, Long.MAX_VALUE))
                .group(GROUP_GENERAL)
                .build()
        ).define(
            ConfigKeyBuilder.of(MAX_RECORD_SIZE_CONF, Type.LONG)
                .documentation(MAX_RECORD_SIZE_DOC)
                .displayName(MAX_RECORD_SIZE_DISPLAY)
                .importance(Importance.LOW)
                .defaultValue(MAX_RECORD_SIZE_DEFAULT)
                .validator(ConfigDef.Range.atLeast(0L))
                .group(GROUP_GENERAL)
                .build()
        );
  }

  /**
   * cleanup.policy defaults to MOVE and behavior.on.error defaults to FAIL, both checked by
   * ValidEnum; file.minimum.age.ms defaults to 0 and must not be negative; input.file.pattern is
   * checked by VALIDATOR_REGEX.
   */
  private static void addFilesystemGroup(ConfigDef configDef) {
    configDef.define(
        ConfigKeyBuilder.of(CLEANUP_POLICY_CONF, Type.STRING)
            .documentation(CLEANUP_POLICY_DOC)
            .importance(Importance.MEDIUM)
            .validator(ValidEnum.of(CleanupPolicy.class))
            .defaultValue(CleanupPolicy.MOVE.toString())
            .group(GROUP_FILESYSTEM)
            .build()
    ).define(
        ConfigKeyBuilder.of(INPUT_FILE_PATTERN_CONF, Type.STRING)
            .documentation(INPUT_FILE_PATTERN_DOC)
            .importance(Importance.HIGH)
            .validator(VALIDATOR_REGEX)
            .group(GROUP_FILESYSTEM)
            .build()
    ).define(
        ConfigKeyBuilder.of(BEHAVIOR_ON_ERROR_CONF, Type.STRING)
            .documentation(BEHAVIOR_ON_ERROR_DOC)
            .importance(Importance.HIGH)
            .validator(ValidEnum.of(ErrorBehaviour.class))
            .defaultValue(ErrorBehaviour.FAIL.toString())
            .group(GROUP_FILESYSTEM)
            .build()
    ).define(
        ConfigKeyBuilder.of(PROCESSING_FILE_EXTENSION_CONF, Type.STRING)
            .documentation(PROCESSING_FILE_EXTENSION_DOC)
            .importance(Importance.LOW)
            .validator(ValidDirectoryWritable.of())
            .group(GROUP_FILESYSTEM)
            .defaultValue(".PROCESSING")
            .validator(ValidPattern.of("^.*\\..+$"))
            .build()
    ).define(
        ConfigKeyBuilder.of(FILE_MINIMUM_AGE_MS_CONF, Type.LONG)
            .documentation(FILE_MINIMUM_AGE_MS_DOC)
            .importance(Importance.LOW)
            .group(GROUP_FILESYSTEM)
            .defaultValue(0L)
            .validator(ConfigDef.Range.atLeast(0L))
            .build()
    );
  }

  /**
   * All three directories are declared with NO_DEFAULT_VALUE, so parsing in the constructor fails
   * with a ConfigException if any is missing, before path resolution runs.
   */
  private static void addConnectorGroup(ConfigDef configDef) {
    configDef.define(
        ConfigKeyBuilder.of(INPUT_PATH_CONFIG, Type.STRING)
            .defaultValue(ConfigDef.NO_DEFAULT_VALUE)
            .importance(ConfigDef.Importance.HIGH)
            .documentation(INPUT_PATH_DOC)
            .displayName(INPUT_PATH_DISPLAY)
            .group(GROUP_CONNECTOR)
            .width(Width.NONE)
            .build()
    ).define(
        ConfigKeyBuilder.of(FINISHED_PATH_CONFIG, Type.STRING)
            .defaultValue(ConfigDef.NO_DEFAULT_VALUE)
            .importance(ConfigDef.Importance.HIGH)
            .documentation(FINISHED_PATH_DOC)
            .displayName(FINISHED_PATH_DISPLAY)
            .group(GROUP_CONNECTOR)
            .width(Width.NONE)
            .build()
    ).define(
        ConfigKeyBuilder.of(ERROR_PATH_CONFIG, Type.STRING)
            .defaultValue(ConfigDef.NO_DEFAULT_VALUE)
            .importance(ConfigDef.Importance.HIGH)
            .documentation(ERROR_PATH_DOC)
            .displayName(ERROR_PATH_DISPLAY)
            .group(GROUP_CONNECTOR)
            .width(Width.NONE)
            .build()
    );
  }

  /**
   * Absolute input directory resolved at construction; no SFTP call happens here.
   */
  public String sftpInputPath() {
    return sftpInputPath;
  }

  public String sftpErrorPath() {
    return sftpErrorPath;
  }

  /**
   * A value of 0 is the default, documented as no size limit.
   */
  public Long maxRecordSize() {
    return maxRecordSize;
  }

  public String sftpFinishedPath() {
    return sftpFinishedPath;
  }

  /**
   * Normalizes the given path and, if it is relative, resolves it against the working directory.
   * Example: "data/../in" with "/home/u" gives "in" after normalize, then "/home/u/in"; the
   * absolute "/a/./b/../c" gives "/a/c" without using the second argument.
   */
  public static String normalizeAndAbsolutePath(String givenPropPath, String currentPwdPath) {
    // Paths.get uses the local default file system, so separators and the absolute-path test
    // follow the host running the worker.
    Path givenPath = Paths.get(
            givenPropPath
    );
    if(givenPath.isAbsolute()) {
      return givenPath.normalize().toString();
    } else {
      Path parentPath = Paths.get(currentPwdPath);
      return parentPath.resolve(givenPath.normalize()).toString();
    }
  }

  /**
   * Returns the configured ErrorBehaviour constant, FAIL when the key is not set, despite the
   * method name suggesting a boolean.
   */
  public ErrorBehaviour haltOnError() {
    return ConfigUtils.getEnum(ErrorBehaviour.class, this, BEHAVIOR_ON_ERROR_CONF);
  }

  /**
   * Minimum age in milliseconds since a file was last written before it may be read; 0 by default.
   */
  public long minimumFileAgeMS() {
    return this.getLong(FILE_MINIMUM_AGE_MS_CONF);
  }

  public int batchSize() {
    return this.getInt(BATCH_SIZE_CONF);
  }

  public String topic() {
    return this.getString(TOPIC_CONF);
  }

  public long emptyPollWaitMs() {
    return this.getLong(EMPTY_POLL_WAIT_MS_CONF);
  }

  /**
   * Default is ".PROCESSING"; the ValidPattern requires at least one dot followed by at least one
   * character.
   */
  public String processingFileExtension() {
    return this.getString(PROCESSING_FILE_EXTENSION_CONF);
  }

  /**
   * ConfigUtils.getEnum maps the stored string onto a constant; ValidEnum has already limited it
   * to a valid name.
   */
  public TimestampMode timestampMode() {
    return ConfigUtils.getEnum(TimestampMode.class, this, TIMESTAMP_MODE_CONF);
  }


  public CleanupPolicy cleanupPolicy() {
    return ConfigUtils.getEnum(CleanupPolicy.class, this, CLEANUP_POLICY_CONF);
  }

  /**
   * Chosen through cleanup.policy: NONE leaves processed files in place, DELETE removes them, MOVE
   * sends them to the finished directory.
   */
  public static enum CleanupPolicy {
    NONE,
    DELETE,
    MOVE
  }

  /**
   * Chosen through behavior.on.error, with FAIL as the default set in addFilesystemGroup.
   */
  public static enum ErrorBehaviour {
    FAIL,
    IGNORE,
    LOG
  }

  /**
   * Chosen through timestamp.mode, with PROCESS_TIME as the default set in addTimestampGroup.
   */
  public static enum TimestampMode {
    FIELD,
    FILE_TIME,
    PROCESS_TIME
  }
}
