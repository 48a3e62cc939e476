/*
 * Defines and reads the settings of a cloud storage source connector as a Kafka ConfigDef plus an
 * AbstractConfig subclass with typed getters. config() builds the definition from the static add*
 * helpers, then adds two internal keys and the licensing keys. The constructor parses the
 * properties against that definition and then caches four derived values: the error handler, the
 * path format (set only in RESTORE_BACKUP mode), the task id and the value schema. The other
 * getters read through to AbstractConfig on each call. Visibility recommenders show some keys only
 * in one Mode, and show the CSV keys only when format.class is a CloudStorageCsvFormat type.
 */
package io.confluent.connect.cloud.storage.source;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.jcustenborder.kafka.connect.utils.jackson.ObjectMapperFactory;
import com.google.common.base.Strings;
import com.google.re2j.Pattern;
import com.google.re2j.PatternSyntaxException;
import com.opencsv.CSVParser;
import com.opencsv.enums.CSVReaderNullFieldIndicator;

import io.confluent.connect.cloud.storage.errorhandler.handlers.ErrorHandler;
import io.confluent.connect.cloud.storage.errorhandler.handlers.IgnoreErrorHandler;
import io.confluent.connect.cloud.storage.errorhandler.handlers.LogAndContinueErrorHandler;
import io.confluent.connect.cloud.storage.errorhandler.handlers.ReThrowErrorHandler;
import io.confluent.connect.cloud.storage.source.format.CloudStorageCsvFormat;
import io.confluent.connect.storage.partitioner.DailyPartitioner;
import io.confluent.connect.storage.partitioner.DefaultPartitioner;
import io.confluent.connect.storage.partitioner.FieldPartitioner;
import io.confluent.connect.storage.partitioner.HourlyPartitioner;
import io.confluent.connect.storage.partitioner.Partitioner;
import io.confluent.connect.storage.partitioner.TimeBasedPartitioner;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;
import io.confluent.connect.utils.recommenders.Recommenders;
import io.confluent.connect.utils.validators.Validators;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.ConfigKey;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.LambdaValidator;
import org.apache.kafka.common.config.ConfigDef.Range;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigDef.Validator;
import org.apache.kafka.common.config.ConfigDef.Width;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.errors.InvalidTopicException;
import org.apache.kafka.common.internals.Topic;
import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static io.confluent.connect.cloud.storage.source.StorageSourceConnectorConfig.Mode.GENERIC;
import static io.confluent.connect.cloud.storage.source.StorageSourceConnectorConfig.Mode.RESTORE_BACKUP;
import static io.confluent.connect.utils.recommenders.Recommenders.visibleIf;
import static java.util.Collections.emptyList;

/**
 * Subclasses may hand their own ConfigDef to the protected constructor, while the public
 * constructor always uses config(); all getters assume the keys they read are defined in whichever
 * definition was used.
 */
public class StorageSourceConnectorConfig extends AbstractConfig {

  private static final Logger log = LoggerFactory.getLogger(StorageSourceConnectorConfig.class);
  /**
   * Used only by readSchema to turn the JSON text of value.schema into a Connect Schema, both
   * while validating and while constructing.
   */
  private static final ObjectMapper MAPPER = ObjectMapperFactory.INSTANCE;
  private static final String CSV_GROUP = "csv";

  /**
   * The lowercase constant names are the values written for behavior.on.error, the enum class is
   * handed to that key's validator, and each desc is concatenated into BEHAVIOR_ON_ERROR_DOC under
   * its name.
   */
  public enum ErrorBehaviour {
    /**
     * FAIL is the default behaviour; configureErrorHandler maps it to a ReThrowErrorHandler by
     * comparing against BEHAVIOR_ON_ERROR_DEFAULT.
     */
    FAIL("Stops the connector when an error occurs while processiong records.\n"),
    /**
     * This setting will cause the connector to ignore any errors
     */
    IGNORE("Continues to process next set of records when error occurs while processiong records.\n"),
    /**
     * This setting will cause the connector to log the error message to system logs when error
     * occurs
     */
    LOG(
        "Logs the error message when error occurs while processiong records and continues to process "
            + "next set of records, available in "
            + "Connect logs."
    );

    /**
     * FAIL and IGNORE end in a newline so that the next quoted name in BEHAVIOR_ON_ERROR_DOC
     * starts on its own line; LOG is last and has none.
     */
    private String desc;

    ErrorBehaviour(String desc) {
      this.desc = desc;
    }

    public String getDesc() {
      return desc;
    }
  }

  /**
   * RESTORE_BACKUP is the default mode and is the one that reads path.format and shows the
   * partitioner keys; GENERIC shows the topic regex, batching, threading and error-topic keys
   * instead.
   */
  public enum Mode {
    GENERIC, RESTORE_BACKUP;
    /**
     * Accepts a name in any case, so "generic", "Generic" and "RESTORE_BACKUP" all pass while
     * "backup" fails; its toString, built by the second lambda, gives "[GENERIC, RESTORE_BACKUP]"
     * for the generated docs.
     */
    public final static Validator VALIDATOR =
        LambdaValidator.with(
            (name, value) -> {
              try {
                // A null value reaches equalsIgnoreCase(null), which is false, and a non-String
                // value fails the cast inside the try; both paths end at the ConfigException
                // below.
                if (Arrays.stream(Mode.values())
                          .anyMatch(m -> m.name().equalsIgnoreCase((String)value))) {
                  return;
                }
              } catch (Exception e) {
              }
              throw new ConfigException(name, value, "Invalid mode");
            },
            () -> "[" + Arrays.stream(Mode.values()).map(Mode::name).collect(java.util.stream.Collectors.joining(", ")) + "]"
    );

    /**
     * Case-insensitive lookup used by the constructor, mode() and the IS_GENERIC and IS_RESTORE
     * predicates; unlike VALIDATOR it throws IllegalArgumentException, so "foo" or null gives
     * "Invalid mode foo" or "Invalid mode null".
     */
    public static Mode of(String value) {
      return Arrays.stream(Mode.values())
                   .filter(m -> m.name().equalsIgnoreCase(value))
                   .findFirst()
                   .orElseThrow(
                       () -> {
                         return new IllegalArgumentException("Invalid mode " + value);
                       });
    }
  }

  public static final String MODE_CONFIG = "mode";
  /**
   * Taken from the enum name, so leaving mode unset yields "RESTORE_BACKUP", which Mode.of and
   * VALIDATOR both accept.
   */
  public static final String MODE_DEFAULT = RESTORE_BACKUP.name();
  public static final String MODE_DOC = "The connector's operation mode.";
  public static final String MODE_DISPLAY = "Operation Mode";

  /**
   * Each list entry is "<topic>:<regex>", checked entry by entry by the GenericValidator in
   * addTopicRegexConfig.
   */
  public static final String TOPIC_REGEX_LIST_CONFIG = "topic.regex.list";
  public static final String TOPIC_REGEX_LIST_DOC = "A comma-separated list of pairs of type '<kafka topic>:<regex>' "
      + "that is used to map file paths to Kafka topics. An example might be `topic1:.*\\.json` to source all "
      + "files ending in .json to a kafka topic named topic1. You can specify multiple of these topic:regex "
      + "mappings to sending sets of files to different topics. Any files that aren't mapped by a regex will "
      + "be ignored and not  sourced.";
  public static final String TOPIC_REGEX_LIST_DISPLAY = "Kafka Topic Regex";

  public static final String TASK_BATCH_SIZE_CONFIG = "task.batch.size";
  public static final String TASK_BATCH_SIZE_DOC =
      "The number of files assigned to each task at a time";
  /**
   * Checked by Validators.between with TASK_BATCH_SIZE_MIN and TASK_BATCH_SIZE_MAX, so values from
   * 1 to 2000 are accepted.
   */
  public static final int TASK_BATCH_SIZE_DEFAULT = 10;
  public static final int TASK_BATCH_SIZE_MIN = 1;
  public static final int TASK_BATCH_SIZE_MAX = 2000;
  public static final String TASK_BATCH_SIZE_DISPLAY = "Task Batch Size";

  public static final String BUCKET_SCAN_EXECUTOR_THREADS
      = "bucket.scan.executor.threads";
  public static final String BUCKET_SCAN_EXECUTOR_THREADS_DISPLAY
      = "Bucket scan threads";
  public static final String BUCKET_SCAN_EXECUTOR_THREAD_DOC
      = "Number of threads to scan the bucket's folders in parallel. To get "
      + "better performance , files should be "
      + "distributed among multiple folders under root/topic directory. "
      + "E.g. -> In case of topics->{dir1, dir2, dir3, dir4, dir5} connector will start "
      + "scanning dir1, dir2, dir3, dir4, dir5 in parallel if `Bucket scan threads` is set to "
      + "5";
  /**
   * Defined with Validators.atLeast(1), so zero threads is rejected when the config is parsed.
   */
  public static final int BUCKET_SCAN_EXECUTOR_THREAD_DEFAULT = 5;

  public static final String STARTING_TIMESTAMP_CONFIG = "file.discovery.starting.timestamp";
  public static final String STARTING_TIMESTAMP_DOC = "A unix timestamp that denotes where to start"
      + " processing files. Any file encountered with a creation time earlier than this will be "
      + "ignored";
  /**
   * Zero is also the lowest value the atLeast(0) validator accepts for this key.
   */
  public static final long STARTING_TIMESTAMP_DEFAULT = 0;
  public static final String STARTING_TIMESTAMP_DISPLAY = "File Discovery Starting Timestamp";

  public static final String BUCKET_LISTING_MAX_OBJECTS_THRESHOLD_CONFIG =
      "bucket.listing.max.objects.threshold";
  public static final String BUCKET_LISTING_MAX_OBJECTS_THRESHOLD_DOC =
      "\t\nAn integer that represents the max number of objects the connector will "
      + "index from the bucket at a time before automatically failing. A value of -1 indicatees "
      + "no limit.";
  /**
   * This key is defined without a validator, so any int, including -1 and other negatives, is
   * accepted as given.
   */
  public static final int BUCKET_LISTING_MAX_OBJECTS_THRESHOLD_DEFAULT = -1;
  public static final String BUCKET_LISTING_MAX_OBJECTS_THRESHOLD_DISPLAY =
      "Bucket Listing Max Objects Threshold";

  public static final String STORE_URL_CONFIG = "store.url";
  public static final String STORE_URL_DOC = "Store's connection URL, if applicable.";
  /**
   * A null default keeps the key optional, and getStoreUrl then returns null when it is not set.
   */
  public static final String STORE_URL_DEFAULT = null;
  public static final String STORE_URL_DISPLAY = "Store Url";

  public static final String TOPICS_DIR_CONFIG = "topics.dir";
  /**
   * getTopicsDir appends the directory delimiter to this value when it does not already end with
   * it.
   */
  public static final String TOPICS_DIR_DEFAULT = "topics";
  public static final String TOPICS_DIR_DOC = "Top level directory where data was stored to be re-ingested by Kafka.";
  private static final String TOPICS_DIR_DISPLAY = "Topics Directory";

  public static final String DIRECTORY_DELIM_CONFIG = "directory.delim";
  /**
   * Validators.nonEmptyString() guards this key; getTopicsDir both tests for it as a suffix and
   * appends it.
   */
  public static final String DIRECTORY_DELIM_DEFAULT = "/";
  public static final String DIRECTORY_DELIM_DOC = "Directory delimiter pattern.";
  private static final String DIRECTORY_DELIM_DISPLAY = "Directory Delimiter Character";

  public static final String BEHAVIOR_ON_ERROR_CONFIG = "behavior.on.error";
  /**
   * Lowercase "fail"; configureErrorHandler compares the configured value against it ignoring
   * case, so "FAIL" also selects the rethrowing handler.
   */
  public static final String BEHAVIOR_ON_ERROR_DEFAULT = ErrorBehaviour.FAIL.name().toLowerCase();
  private static final String BEHAVIOR_ON_ERROR_DOC =
      "Error handling behavior setting for storage connectors. Must be configured to one of the following:\n"
      + "``fail``\n"
      + ErrorBehaviour.FAIL.getDesc()
      + "``ignore``\n"
      + ErrorBehaviour.IGNORE.getDesc()
      + "``log``\n"
      + ErrorBehaviour.LOG.getDesc();
  private static final String BEHAVIOR_ON_ERROR_DISPLAY = "Behavior On Errors";

  public static final String BYTE_ARRAY_EXTENSION_CONFIG = "format.bytearray.extension";
  /**
   * Validated with Validators.beginsWith("."), and shown only while the mode is RESTORE_BACKUP or
   * unset.
   */
  public static final String BYTE_ARRAY_EXTENSION_DEFAULT = ".bin";
  public static final String BYTE_ARRAY_EXTENSION_DOC = String.format(
      "Output file extension for Byte Array Format. Defaults to ``%s``.",
      BYTE_ARRAY_EXTENSION_DEFAULT
  );
  public static final String BYTE_ARRAY_EXTENSION_DISPLAY = "Byte Array File Extension";

  public static final String BYTE_ARRAY_LINE_SEPARATOR_CONFIG = "format.bytearray.separator";
  public static final String BYTE_ARRAY_LINE_SEPARATOR_DOC =
      "String inserted between records for ByteArrayFormat. "
      + "Defaults to ``System.lineSeparator()`` "
      + "and may contain escape sequences like ``\\n``. An input record that contains the line "
      + "separator looks like multiple records in the storage object output.";
  /**
   * Evaluated once when the class loads, so it is the line separator of the JVM running the
   * connector; getByteArrayLineSeparator falls back to it when the key is absent.
   */
  public static final String FORMAT_BYTEARRAY_LINE_SEPARATOR_DEFAULT =
      System.lineSeparator();
  public static final String FORMAT_BYTEARRAY_LINE_SEPARATOR_DISPLAY =
      "Byte Array Line Separator";

  /**
   * Boolean key defined with a default of false, read by isJsonSchemaEmbedded.
   */
  public static final String JSON_SCHEMA_ENABLE =
      "format.json.schema.enable";
  public static final String JSON_SCHEMA_ENABLE_DOC =
      "Enable reading of JSON messages with schema embedded.";
  public static final String JSON_SCHEMA_ENABLE_DISPLAY =
      "Enable Embedded JSON Schema";

  /**
   * Defined with NO_DEFAULT_VALUE, so constructing the config without format.class fails; the
   * value must be a StorageObjectFormat class and is instantiated by
   * getInstantiatedStorageObjectFormat.
   */
  public static final String FORMAT_CLASS_CONFIG = "format.class";
  public static final String FORMAT_CLASS_DOC =
      "Class responsible for converting storage objects to source records.";
  public static final String FORMAT_CLASS_DISPLAY = "Format class";

  public static final String RECORD_BATCH_MAX_SIZE_CONFIG = "record.batch.max.size";
  public static final String RECORD_BATCH_MAX_SIZE_DOC =
      "The maximum amount of records to return each time storage is polled.";
  /**
   * Bounded by Range.between(1, Integer.MAX_VALUE), so zero is rejected.
   */
  public static final int RECORD_BATCH_MAX_SIZE_DEFAULT = 200;
  public static final String RECORD_BATCH_MAX_SIZE_DISPLAY = "Record Batch Max Size";

  public static final String POLL_INTERVAL_MS_CONFIG = "poll.interval.ms";
  /**
   * One minute in milliseconds, 60000; the key accepts any value from 0 to Long.MAX_VALUE.
   */
  public static final Long POLL_INTERVAL_MS_DEFAULT = TimeUnit.MINUTES.toMillis(1);
  public static final String POLL_INTERVAL_MS_DOC = "Frequency in milliseconds to poll for new or "
      + "removed folders. This may result in updated task configurations starting to poll for data in added "
      + "folders or stopping polling for data in removed folders.";
  public static final String POLL_INTERVAL_MS_DISPLAY = "Metadata Change Monitoring Interval (ms)";

  public static final String SCHEMA_CACHE_SIZE_CONFIG = "schema.cache.size";
  public static final String SCHEMA_CACHE_SIZE_DOC =
      "The size of the schema cache used in the Avro converter.";
  /**
   * Must be at least 1 under its Range validator; read by getSchemaCacheSize.
   */
  public static final int SCHEMA_CACHE_SIZE_DEFAULT = 50;
  public static final String SCHEMA_CACHE_SIZE_DISPLAY = "Schema Cache Size";

  public static final String PARTITIONER_CLASS_CONFIG = "partitioner.class";
  /**
   * Default for partitioner.class; getPartitioner builds an instance of whichever class is set
   * through its (config, SourceStorage) constructor.
   */
  public static final Class<DefaultPartitioner> PARTIONER_CLASS_DEFAULT =
      DefaultPartitioner.class;
  public static final String PARTITIONER_CLASS_DOC =
      "The partitioner to use when reading data to the store.";
  private static final String PARTITIONER_CLASS_DISPLAY = "Partitioner Class";

  public static final String PARTITION_FIELD_NAME_CONFIG = "partition.field.name";
  public static final String PARTITION_FIELD_NAME_DOC =
      "The name of the partitioning fields when FieldPartitioner is used.";
  /**
   * Parsed as a LIST, so this empty default becomes an empty list from getFieldNameList.
   */
  public final static String PARTITION_FIELD_NAME_DEFAULT = "";
  private static final String PARTITION_FIELD_NAME_DISPLAY = "Partition Field Names";

  public static final String PARSE_ERROR_TOPIC_PREFIX_CONFIG = "parse.error.topic.prefix";
  public static final String PARSE_ERROR_TOPIC_PREFIX_DOC = "Topic name prefix for topic where "
      + "records with error information would be published, whenever connector encounters a malformed file.";
  /**
   * Read by getParseErrorTopicPrefix; the key is shown only in GENERIC mode.
   */
  public static final String PARSE_ERROR_TOPIC_PREFIX_DEFAULT = "error";
  private static final String PARSE_ERROR_TOPIC_PREFIX_DISPLAY = "Error Topic Prefix";

  public static final String PATH_FORMAT_CONFIG = "path.format";
  /**
   * The constructor copies path.format into pathFormat only in RESTORE_BACKUP mode, so this empty
   * default is what restore mode sees when the key is unset.
   */
  public static final String PATH_FORMAT_DEFAULT = "";
  public static final String PATH_FORMAT_DOC =
      "This configuration that was used to set the format of the data directories when "
      + "partitioning with a TimeBasedPartitioner. For example, if you set ``path.format`` to "
      + "``'year'=YYYY/'month'=MM/'day'=dd/'hour'=HH``, then a valid data directories would be: "
      + "``/year=2015/month=12/day=07/hour=15/``.";
  private static final String PATH_FORMAT_DISPLAY = "Partition Path Format";

  /**
   * JSON text of a Connect Schema; the validator runs readSchema on it, so malformed text fails at
   * parse time, and an empty value leaves getValueSchema returning null.
   */
  public static final String VALUE_SCHEMA_CONF = "value.schema";
  static final String VALUE_SCHEMA_DOC =
      "The schema for the value written to Kafka.";
  static final String VALUE_SCHEMA_DISPLAY =
      "Value schema";

  public static final String CSV_SKIP_LINES_CONF = "csv.skip.lines";
  public static final String CSV_SKIP_LINES_DISPLAY = "Skip lines";
  /**
   * No validator is attached, so any int is accepted here.
   */
  public static final int CSV_SKIP_LINES_DEFAULT = 0;
  public static final String CSV_SKIP_LINES_DOC = "Number of lines to skip "
      + "in the beginning of the file.";

  public static final String CSV_USE_RFC_4180_PARSER_CONF = "csv.rfc.4180.parser.enabled";
  public static final String CSV_USE_RFC_4180_PARSER_DISPLAY = "Flag to determine if the RFC 4180 "
      + "should be used instead.";
  /**
   * Typed as Object but holds Boolean true, which the BOOLEAN definition of
   * csv.rfc.4180.parser.enabled accepts as its default.
   */
  public static final Object CSV_USE_RFC_4180_PARSER_DEFAULT = true;
  public static final String CSV_USE_RFC_4180_PARSER_DOC = "Flag to determine if the RFC 4180 "
      + "parser should be used instead of the default parser.";

  public static final String CSV_SEPARATOR_CHAR_CONF = "csv.separator.char";
  public static final String CSV_SEPARATOR_CHAR_DISPLAY = "Separator Character";
  /**
   * The doc gives 44 as the comma; the int is narrowed to a char by getCharFromInt.
   */
  public static final int CSV_SEPARATOR_CHAR_DEFAULT = 44;
  public static final String CSV_SEPARATOR_CHAR_DOC = "The character that "
      + "separates each field in the form of an integer. Typically in a CSV this is a "
      + ",(44) character. A TSV would use a tab(9) character.";

  public static final String CSV_QUOTE_CHAR_CONF = "csv.quote.char";
  public static final String CSV_QUOTE_CHAR_DISPLAY = "Quote Character";
  /**
   * Stored as an int like the other CSV character keys and converted by getCsvQuoteChar through
   * getCharFromInt.
   */
  public static final int CSV_QUOTE_CHAR_DEFAULT = 34;
  public static final String CSV_QUOTE_CHAR_DOC = "The character that is "
      + "used to quote a field. This typically happens when the csv.separator.char character is "
      + "within the data.";

  public static final String CSV_ESCAPE_CHAR_CONF = "csv.escape.char";
  public static final String CSV_ESCAPE_CHAR_DISPLAY = "Escape Character";
  /**
   * The doc gives 92 as the backslash; read through getCsvEscapeChar.
   */
  public static final int CSV_ESCAPE_CHAR_DEFAULT = 92;
  public static final String CSV_ESCAPE_CHAR_DOC = "The character as an integer to "
      + "use when a special character is encountered. The default escape character is typically a \\(92)";

  public static final String CSV_STRICT_QUOTES_CONF = "csv.strict.quotes";
  public static final String CSV_STRICT_QUOTES_DISPLAY = "Strict Quotes";
  public static final boolean CSV_STRICT_QUOTES_DEFAULT = false;
  public static final String CSV_STRICT_QUOTES_DOC = "Sets the strict quotes setting - if true, characters "
      + "outside the quotes are ignored.";

  public static final String CSV_IGNORE_LEADING_WHITESPACE_CONF = "csv.ignore.leading.whitespace";
  public static final String CSV_IGNORE_LEADING_WHITESPACE_DISPLAY = "Ignore leading whitespace";
  public static final boolean CSV_IGNORE_LEADING_WHITESPACE_DEFAULT = true;
  public static final String CSV_IGNORE_LEADING_WHITESPACE_DOC =
      "Sets the ignore leading whitespace setting - if true, white space in front of a quote in a field is ignored.";

  public static final String CSV_IGNORE_QUOTATIONS_CONF = "csv.ignore.quotations";
  public static final String CSV_IGNORE_QUOTATIONS_DISPLAY = "Ignore quotations";
  public static final boolean CSV_IGNORE_QUOTATIONS_DEFAULT = false;
  public static final String CSV_IGNORE_QUOTATIONS_DOC =
      "Sets the ignore quotations mode - if true, quotations are ignored.";

  public static final String CSV_KEEP_CARRIAGE_RETURN_CONF = "csv.keep.carriage.return";
  public static final String CSV_KEEP_CARRIAGE_RETURN_DISPLAY = "Preserve Carriage Return?";
  public static final boolean CSV_KEEP_CARRIAGE_RETURN_DEFAULT = false;
  public static final String CSV_KEEP_CARRIAGE_RETURN_DOC =
      "Flag to determine if the carriage return at the end of the line should be maintained. ";

  public static final String CSV_NULL_FIELD_INDICATOR_CONF = "csv.null.field.indicator";
  public static final String CSV_NULL_FIELD_INDICATOR_DISPLAY = "Null field indicator";
  /**
   * The name of opencsv's default null-field indicator; getCsvNullFieldIndicator maps the
   * configured name back to the enum constant.
   */
  public static final String CSV_NULL_FIELD_INDICATOR_DEFAULT =
      CSVParser.DEFAULT_NULL_FIELD_INDICATOR.name();
  public static final String CSV_NULL_FIELD_INDICATOR_DOC =
      "Indicator to determine how the CSV Reader can determine if a field is "
      +
      "null. Valid values are "
      + Arrays.toString(CSVReaderNullFieldIndicator.values())
      +
      ". For more information see " +
      "http://opencsv.sourceforge.net/apidocs/com/opencsv/enums/CSVReaderNullFieldIndicator.html.";

  public static final String CSV_FIRST_ROW_AS_HEADER_CONF = "csv.first.row.as.header";
  public static final String CSV_FIRST_ROW_AS_HEADER_DISPLAY = "Treat first row as header.";
  /**
   * True by default, so the first CSV row is treated as the header unless the key is set to false.
   */
  public static final boolean CSV_FIRST_ROW_AS_HEADER_DEFAULT = true;
  public static final String CSV_FIRST_ROW_AS_HEADER_DOC =
      "Flag to indicate if the fist row of data contains the header of the file. If true the position"
      + " of the columns will be determined by the first row to the CSV. The column position will be "
      + "inferred from the position of the schema supplied in `value.schema`. If set to true the number "
      + "of columns must be greater than or equal to the number of fields in the schema.";

  public static final String CSV_CHARSET_CONF = "csv.file.charset";
  public static final String CSV_CHARSET_DISPLAY = "File character set.";
  /**
   * "UTF-8"; the csv.file.charset validator and getCharset both resolve names with
   * Charset.forName.
   */
  public static final String CSV_CHARSET_DEFAULT = StandardCharsets.UTF_8.name();
  public static final String CSV_CHARSET_DOC = "Character set to read wth file with.";

  public static final String CSV_CASE_SENSITIVE_FIELD_NAMES_CONF = "csv.case.sensitive.field.names";
  public static final String CSV_CASE_SENSITIVE_FIELD_NAMES_DISPLAY = "Case sensitive field names.";
  public static final String CSV_CASE_SENSITIVE_FIELD_NAMES_DOC =
      "Flag to determine if the field names in the header row should be treated as case sensitive.";
  public static final boolean CSV_CASE_SENSITIVE_FIELD_NAMES_DEFAULT = false;

  /**
   * Defined in config() as an internal LIST key with empty documentation and an empty list as
   * default.
   */
  public static final String FOLDERS_CONFIG = "folders";

  public static final String FILE_NAME_REGEX_PATTERN = "filename.regex";
  /**
   * Group 1 is greedy, so it runs up to the last "+digits+" in the name: for
   * "orders+3+0000000100.avro" group 1 is "orders" and group 2 is "3", and for "a+b+3+7.json"
   * group 1 is "a+b".
   */
  private static final String FILE_NAME_REGEX_PATTERN_DEFAULT = "(.+)\\+(\\d+)\\+.+$";

  /**
   * Null means the mode was not given, which is not GENERIC; a non-null value that names no Mode
   * makes Mode.of throw IllegalArgumentException from inside the recommender.
   */
  static Predicate<Object> IS_GENERIC = v -> {
    return (v != null && Mode.of((String)v) == GENERIC);
  };

  /**
   * Null counts as restore because the default mode is RESTORE_BACKUP; this predicate and
   * IS_GENERIC never both return true for the same value.
   */
  static Predicate<Object> IS_RESTORE = v -> {
    return (v == null || Mode.of((String)v) == RESTORE_BACKUP);
  };

  public static final String TOPIC_REGEX_GROUP = "Topic";
  public static final String CONNECTOR_GROUP = "Connector";
  public static final String PARTITIONER_GROUP = "Partitioner";
  public static final String STORAGE_GROUP = "Storage";

  /**
   * Chosen once in the constructor from behavior.on.error and shared by every caller of
   * getErrorHandler.
   */
  private ErrorHandler errorHandler;
  /**
   * Null in GENERIC mode unless setPathFormat is called; in RESTORE_BACKUP mode it holds
   * path.format as parsed.
   */
  private String pathFormat;
  private int taskId;
  /**
   * Parsed once from value.schema; null when that key is missing or empty.
   */
  private Schema valueSchema;
  /**
   * Empty until setConnectorVersion is called; nothing in this class assigns it otherwise.
   */
  private String connectorVersion = "";

  /**
   * Always builds a fresh definition with config(), so every key it adds has a value or default
   * when the getters run.
   */
  public StorageSourceConnectorConfig(Map<String, String> props) {
    this(config(), props);
  }

  protected StorageSourceConnectorConfig(ConfigDef configDef, Map<String, String> props) {
    // Must run first: it parses and validates props, and configureErrorHandler and getString below
    // read the parsed values.
    super(configDef, props);
    configureErrorHandler();
    // Mode comes from the raw props with the default applied here, because the parsed config is
    // not consulted for it.
    Mode mode = Mode.of(props.getOrDefault(MODE_CONFIG, MODE_DEFAULT));
    if (mode == RESTORE_BACKUP) {
      pathFormat = this.getString(PATH_FORMAT_CONFIG);
    }
    // Task id from the properties, or -1 when none is set.
    taskId =  (props.get("task.id") != null) ? Integer.parseInt(props.get("task.id")) : -1;
    // Reads the raw property rather than the parsed one; the validator has already run readSchema
    // on the same text during super().
    valueSchema = readSchema(props.get(VALUE_SCHEMA_CONF));
  }

  /**
   * Each add* helper defines its keys in order; ConfigDef rejects a name defined twice, so a key
   * added by two helpers makes this method throw.
   */
  public static ConfigDef config() {
    ConfigDef configDef = new ConfigDef();
    addStorageConfigs(configDef);
    addConnectorConfigs(configDef);
    addPartitionerConfigs(configDef);
    addGenericConfig(configDef);
    // Both keys set the last ConfigKey argument to true, marking them internal, and both carry
    // empty documentation and a null validator.
    configDef
        .define(
            new ConfigKey(
                FOLDERS_CONFIG,
                Type.LIST,
                Collections.emptyList(),
                null,
                Importance.HIGH,
                "",
                "",
                -1,
                Width.NONE,
                FOLDERS_CONFIG,
                emptyList(),
                visibleIf(MODE_CONFIG, false),
                true
            )
        ).define(
            new ConfigKey(
                FILE_NAME_REGEX_PATTERN,
                Type.STRING,
                FILE_NAME_REGEX_PATTERN_DEFAULT,
                null,
                Importance.MEDIUM,
                "",
                "",
                -1,
                Width.NONE,
                FOLDERS_CONFIG,
                emptyList(),
                visibleIf(MODE_CONFIG, false),
                true
            )
        );
    // The licensing helper receives the finished definition, so its keys come after all the
    // connector's own keys.
    return LicenseConfigUtil.addToConfigDef(configDef);
  }

  /**
   * Adds the topic regex key first, then the generic connector keys, and those in turn add the
   * whole CSV group.
   */
  public static void addGenericConfig(ConfigDef configDef) {
    addTopicRegexConfig(configDef);
    addGenericConnectorConfigs(configDef);
  }

  /**
   * One orderInGroup counter runs across two groups: the two STORAGE keys get orders 1 and 2, and
   * the three CONNECTOR keys continue at 3, 4 and 5.
   */
  private static void addGenericConnectorConfigs(ConfigDef configDef) {
//     Connector group config
    int orderInGroup = 0;

    final String taskBatchGroup = STORAGE_GROUP;
    // Every key defined here is visible only when IS_GENERIC holds for the mode value.
    ConfigDef result = configDef
        .define(
            TASK_BATCH_SIZE_CONFIG,
            Type.INT,
            TASK_BATCH_SIZE_DEFAULT,
            Validators.between(TASK_BATCH_SIZE_MIN, TASK_BATCH_SIZE_MAX),
            Importance.MEDIUM,
            TASK_BATCH_SIZE_DOC,
            taskBatchGroup,
            ++orderInGroup,
            ConfigDef.Width.LONG,
            TASK_BATCH_SIZE_DISPLAY,
            Recommenders.visibleIf(MODE_CONFIG, IS_GENERIC)
        )
        .define(
            STARTING_TIMESTAMP_CONFIG,
            Type.LONG,
            STARTING_TIMESTAMP_DEFAULT,
            Validators.atLeast(0),
            Importance.MEDIUM,
            STARTING_TIMESTAMP_DOC,
            taskBatchGroup,
            ++orderInGroup,
            ConfigDef.Width.LONG,
            STARTING_TIMESTAMP_DISPLAY,
            Recommenders.visibleIf(MODE_CONFIG, IS_GENERIC)
        )

        .define(
            BUCKET_LISTING_MAX_OBJECTS_THRESHOLD_CONFIG,
            Type.INT,
            BUCKET_LISTING_MAX_OBJECTS_THRESHOLD_DEFAULT,
            Importance.MEDIUM,
            BUCKET_LISTING_MAX_OBJECTS_THRESHOLD_DOC,
            CONNECTOR_GROUP,
            ++orderInGroup,
            ConfigDef.Width.LONG,
            BUCKET_LISTING_MAX_OBJECTS_THRESHOLD_DISPLAY,
            Recommenders.visibleIf(MODE_CONFIG, IS_GENERIC)
        )

        .define(
            PARSE_ERROR_TOPIC_PREFIX_CONFIG,
            Type.STRING,
            PARSE_ERROR_TOPIC_PREFIX_DEFAULT,
            Importance.MEDIUM,
            PARSE_ERROR_TOPIC_PREFIX_DOC,
            CONNECTOR_GROUP,
            ++orderInGroup,
            ConfigDef.Width.LONG,
            PARSE_ERROR_TOPIC_PREFIX_DISPLAY,
            Recommenders.visibleIf(MODE_CONFIG, IS_GENERIC)
        )
        .define(
            BUCKET_SCAN_EXECUTOR_THREADS,
            Type.INT,
            BUCKET_SCAN_EXECUTOR_THREAD_DEFAULT,
            Validators.atLeast(1),
            Importance.MEDIUM,
            BUCKET_SCAN_EXECUTOR_THREAD_DOC,
            CONNECTOR_GROUP,
            ++orderInGroup,
            ConfigDef.Width.LONG,
            BUCKET_SCAN_EXECUTOR_THREADS_DISPLAY,
            Recommenders.visibleIf(MODE_CONFIG, IS_GENERIC)
        );

    // ConfigDef.define adds to the instance it is called on, so the CSV keys land in configDef
    // even though the returned reference is dropped.
    addCsvGroup(configDef);

  }

  /**
   * Defines 14 CSV keys, ordered 1 to 14 in the csv group; each is visible only when format.class
   * is CloudStorageCsvFormat or a subclass.
   */
  private static ConfigDef addCsvGroup(ConfigDef parentConfig) {
    int orderInGroup = 0;
    final String csvGroup = CSV_GROUP;
    // readSchema returns null for the empty default, so the validator passes when value.schema is
    // unset and throws ConfigException only for text that cannot be parsed.
    return parentConfig
        .define(
            VALUE_SCHEMA_CONF,
            Type.STRING,
            "",
            new GenericValidator(
                (name, value) -> readSchema((String) value),
                () -> "valid schema string"
            ),
            Importance.MEDIUM,
            VALUE_SCHEMA_DOC,
            csvGroup,
            ++orderInGroup,
            ConfigDef.Width.LONG,
            VALUE_SCHEMA_DISPLAY,
            Recommenders.visibleIf(
                FORMAT_CLASS_CONFIG,
                isInstanceOf(CloudStorageCsvFormat.class)
            )
        )
        // Skip lines is to skip the starting unwanted lines to be processed by the CSV Reader
        .define(
            CSV_SKIP_LINES_CONF,
            Type.INT,
            CSV_SKIP_LINES_DEFAULT,
            Importance.LOW,
            CSV_SKIP_LINES_DOC,
            csvGroup,
            ++orderInGroup,
            ConfigDef.Width.LONG,
            CSV_SKIP_LINES_DISPLAY,
            Recommenders.visibleIf(
                FORMAT_CLASS_CONFIG,
                isInstanceOf(CloudStorageCsvFormat.class)
            )
        )
        .define(
            CSV_SEPARATOR_CHAR_CONF,
            Type.INT,
            CSV_SEPARATOR_CHAR_DEFAULT,
            Importance.LOW,
            CSV_SEPARATOR_CHAR_DOC,
            csvGroup,
            ++orderInGroup,
            ConfigDef.Width.LONG,
            CSV_SEPARATOR_CHAR_DISPLAY,
            Recommenders.visibleIf(
                FORMAT_CLASS_CONFIG,
                isInstanceOf(CloudStorageCsvFormat.class)
            )
        )
        .define(
            CSV_QUOTE_CHAR_CONF,
            Type.INT,
            CSV_QUOTE_CHAR_DEFAULT,
            Importance.LOW,
            CSV_QUOTE_CHAR_DOC,
            csvGroup,
            ++orderInGroup,
            ConfigDef.Width.LONG,
            CSV_QUOTE_CHAR_DISPLAY,
            Recommenders.visibleIf(
                FORMAT_CLASS_CONFIG,
                isInstanceOf(CloudStorageCsvFormat.class)
            )
        )
        .define(
            CSV_ESCAPE_CHAR_CONF,
            Type.INT,
            CSV_ESCAPE_CHAR_DEFAULT,
            Importance.LOW,
            CSV_ESCAPE_CHAR_DOC,
            csvGroup,
            ++orderInGroup,
            ConfigDef.Width.LONG,
            CSV_ESCAPE_CHAR_DISPLAY,
            Recommenders.visibleIf(
                FORMAT_CLASS_CONFIG,
                isInstanceOf(CloudStorageCsvFormat.class)
            )
        )
        .define(
            CSV_STRICT_QUOTES_CONF,
            Type.BOOLEAN,
            CSV_STRICT_QUOTES_DEFAULT,
            Importance.LOW,
            CSV_STRICT_QUOTES_DOC,
            csvGroup,
            ++orderInGroup,
            ConfigDef.Width.LONG,
            CSV_STRICT_QUOTES_DISPLAY,
            Recommenders.visibleIf(
                FORMAT_CLASS_CONFIG,
                isInstanceOf(CloudStorageCsvFormat.class)
            )
        )
        .define(
            CSV_IGNORE_LEADING_WHITESPACE_CONF,
            Type.BOOLEAN,
            CSV_IGNORE_LEADING_WHITESPACE_DEFAULT,
            Importance.LOW,
            CSV_IGNORE_LEADING_WHITESPACE_DOC,
            csvGroup,
            ++orderInGroup,
            ConfigDef.Width.LONG,
            CSV_IGNORE_LEADING_WHITESPACE_DISPLAY,
            Recommenders.visibleIf(
                FORMAT_CLASS_CONFIG,
                isInstanceOf(CloudStorageCsvFormat.class)
            )
        )
        .define(
            CSV_IGNORE_QUOTATIONS_CONF,
            Type.BOOLEAN,
            CSV_IGNORE_QUOTATIONS_DEFAULT,
            Importance.LOW,
            CSV_IGNORE_QUOTATIONS_DOC,
            csvGroup,
            ++orderInGroup,
            ConfigDef.Width.LONG,
            CSV_IGNORE_QUOTATIONS_DISPLAY,
            Recommenders.visibleIf(
                FORMAT_CLASS_CONFIG,
                isInstanceOf(CloudStorageCsvFormat.class)
            )
        )
        .define(
            CSV_KEEP_CARRIAGE_RETURN_CONF,
            Type.BOOLEAN,
            CSV_KEEP_CARRIAGE_RETURN_DEFAULT,
            Importance.LOW,
            CSV_KEEP_CARRIAGE_RETURN_DOC,
            csvGroup,
            ++orderInGroup,
            ConfigDef.Width.LONG,
            CSV_KEEP_CARRIAGE_RETURN_DISPLAY,
            Recommenders.visibleIf(
                FORMAT_CLASS_CONFIG,
                isInstanceOf(CloudStorageCsvFormat.class)
            )
        )
        .define(
            CSV_NULL_FIELD_INDICATOR_CONF,
            Type.STRING,
            CSV_NULL_FIELD_INDICATOR_DEFAULT,
            Validators.oneOfAnyCase(
                Arrays.stream(CSVReaderNullFieldIndicator.values())
                      .map(Enum::name)
                      .toArray(String[]::new)
            ),
            Importance.LOW,
            CSV_NULL_FIELD_INDICATOR_DOC,
            csvGroup,
            ++orderInGroup,
            ConfigDef.Width.LONG,
            CSV_NULL_FIELD_INDICATOR_DISPLAY,
            Recommenders.visibleIf(
                FORMAT_CLASS_CONFIG,
                isInstanceOf(CloudStorageCsvFormat.class)
            )
        )
        .define(
            CSV_FIRST_ROW_AS_HEADER_CONF,
            Type.BOOLEAN,
            CSV_FIRST_ROW_AS_HEADER_DEFAULT,
            Importance.MEDIUM,
            CSV_FIRST_ROW_AS_HEADER_DOC,
            csvGroup,
            ++orderInGroup,
            ConfigDef.Width.LONG,
            CSV_FIRST_ROW_AS_HEADER_DISPLAY,
            Recommenders.visibleIf(
                FORMAT_CLASS_CONFIG,
                isInstanceOf(CloudStorageCsvFormat.class)
            )
        )
        .define(
            CSV_CHARSET_CONF,
            Type.STRING,
            CSV_CHARSET_DEFAULT,
            new GenericValidator(
                (name, value) -> {
                  // A null value also fails this instanceof test and gets the same
                  // ConfigException.
                  if (!(value instanceof String)) {
                    throw new ConfigException("Config expected to be of type String");
                  }
                  final String charset = (String) value;
                  try {
                    // Charset.forName throws IllegalCharsetNameException for a malformed name and
                    // UnsupportedCharsetException for an unknown one; both are
                    // IllegalArgumentException subclasses and are caught below.
                    Charset.forName(charset);
                  } catch (IllegalArgumentException e) {
                    throw new ConfigException(
                        "No charset was found matching the configured value",
                        e
                    );
                  }
                },
                () -> "One of the valid charsets"
            ),
            Importance.LOW,
            CSV_CHARSET_DOC,
            csvGroup,
            ++orderInGroup,
            ConfigDef.Width.LONG,
            CSV_CHARSET_DISPLAY,
            Recommenders.visibleIf(
                FORMAT_CLASS_CONFIG,
                isInstanceOf(CloudStorageCsvFormat.class)
            )
        )
        .define(
            CSV_CASE_SENSITIVE_FIELD_NAMES_CONF,
            Type.BOOLEAN,
            CSV_CASE_SENSITIVE_FIELD_NAMES_DEFAULT,
            Importance.LOW,
            CSV_CASE_SENSITIVE_FIELD_NAMES_DOC,
            csvGroup,
            ++orderInGroup,
            ConfigDef.Width.MEDIUM,
            CSV_CASE_SENSITIVE_FIELD_NAMES_DISPLAY,
            Recommenders.visibleIf(
                FORMAT_CLASS_CONFIG,
                isInstanceOf(CloudStorageCsvFormat.class)
            )
        )
        .define(
            CSV_USE_RFC_4180_PARSER_CONF,
            Type.BOOLEAN,
            CSV_USE_RFC_4180_PARSER_DEFAULT,
            Importance.LOW,
            CSV_USE_RFC_4180_PARSER_DOC,
            csvGroup,
            ++orderInGroup,
            ConfigDef.Width.SHORT,
            CSV_USE_RFC_4180_PARSER_DISPLAY,
            Recommenders.visibleIf(
                FORMAT_CLASS_CONFIG,
                isInstanceOf(CloudStorageCsvFormat.class)
            )
        );
  }

  /**
   * The recommender receives the parsed format.class value, which for a CLASS key is a Class
   * object, and checks it against expectedClass by assignability, so subclasses also count.
   */
  private static Predicate<Object> isInstanceOf(Class expectedClass) {
    return formatClassName -> {
      // An unset format.class hides the CSV keys rather than failing.
      if (formatClassName == null) {
        return false;
      }
      try {
        // A value that is not a Class throws ClassCastException here, which is logged and turns
        // into hidden rather than an error.
        Class formatClass = (Class) formatClassName;
        return expectedClass.isAssignableFrom(formatClass);
      } catch (Exception e) {
        log.warn("Failed to check visibility for config", e);
        return false;
      }
    };
  }

  /**
   * The dependents list on mode tells tools which keys to re-check for visibility when mode
   * changes; the anyOf recommender offers the two Mode constants as choices.
   */
  private static void addStorageConfigs(ConfigDef configDef) {
    //     General storage group config
    int orderInGroup = 0;
    ConfigDef result = configDef
        .define(
            MODE_CONFIG,
            Type.STRING,
            MODE_DEFAULT,
            Mode.VALIDATOR,
            Importance.HIGH,
            MODE_DOC,
            STORAGE_GROUP,
            ++orderInGroup,
            ConfigDef.Width.LONG,
            MODE_DISPLAY,
            Arrays.asList(
                TASK_BATCH_SIZE_CONFIG,
                STARTING_TIMESTAMP_CONFIG,
                BUCKET_LISTING_MAX_OBJECTS_THRESHOLD_CONFIG,
                TOPIC_REGEX_LIST_CONFIG,
                PARTITIONER_CLASS_CONFIG,
                PARTITION_FIELD_NAME_CONFIG,
                PATH_FORMAT_CONFIG,
                PARSE_ERROR_TOPIC_PREFIX_CONFIG
            ),
            Recommenders.anyOf(Mode.RESTORE_BACKUP, Mode.GENERIC)
        )
        .define(
            STORE_URL_CONFIG,
            Type.STRING,
            STORE_URL_DEFAULT,
            Importance.HIGH,
            STORE_URL_DOC,
            STORAGE_GROUP,
            ++orderInGroup,
            ConfigDef.Width.LONG,
            STORE_URL_DISPLAY
        )

        .define(
            TOPICS_DIR_CONFIG,
            Type.STRING,
            TOPICS_DIR_DEFAULT,
            Importance.HIGH,
            TOPICS_DIR_DOC,
            STORAGE_GROUP,
            ++orderInGroup,
            ConfigDef.Width.SHORT,
            TOPICS_DIR_DISPLAY
        )

        .define(
            DIRECTORY_DELIM_CONFIG,
            Type.STRING,
            DIRECTORY_DELIM_DEFAULT,
            Validators.nonEmptyString(),
            Importance.HIGH,
            DIRECTORY_DELIM_DOC,
            STORAGE_GROUP,
            ++orderInGroup,
            ConfigDef.Width.SHORT,
            DIRECTORY_DELIM_DISPLAY
        )

        .define(
            BEHAVIOR_ON_ERROR_CONFIG,
            Type.STRING,
            BEHAVIOR_ON_ERROR_DEFAULT,
            Validators.oneOf(ErrorBehaviour.class),
            Importance.MEDIUM,
            BEHAVIOR_ON_ERROR_DOC,
            STORAGE_GROUP,
            ++orderInGroup,
            ConfigDef.Width.LONG,
            BEHAVIOR_ON_ERROR_DISPLAY
        )

        .define(
            BYTE_ARRAY_EXTENSION_CONFIG,
            Type.STRING,
            BYTE_ARRAY_EXTENSION_DEFAULT,
            Validators.beginsWith("."),
            Importance.MEDIUM,
            BYTE_ARRAY_EXTENSION_DOC,
            STORAGE_GROUP,
            ++orderInGroup,
            ConfigDef.Width.LONG,
            BYTE_ARRAY_EXTENSION_DISPLAY,
            Recommenders.visibleIf(MODE_CONFIG, IS_RESTORE)
        )

        .define(
            BYTE_ARRAY_LINE_SEPARATOR_CONFIG,
            Type.STRING,
            FORMAT_BYTEARRAY_LINE_SEPARATOR_DEFAULT,
            Importance.MEDIUM,
            BYTE_ARRAY_LINE_SEPARATOR_DOC,
            STORAGE_GROUP,
            ++orderInGroup,
            ConfigDef.Width.LONG,
            FORMAT_BYTEARRAY_LINE_SEPARATOR_DISPLAY
        )

        .define(
            JSON_SCHEMA_ENABLE,
            Type.BOOLEAN,
            false,
            Importance.MEDIUM,
            JSON_SCHEMA_ENABLE_DOC,
            STORAGE_GROUP,
            ++orderInGroup,
            ConfigDef.Width.LONG,
            JSON_SCHEMA_ENABLE_DISPLAY
        );
  }

  /**
   * All four keys belong to CONNECTOR_GROUP and have no visibility recommender, so they show in
   * both modes.
   */
  private static void addConnectorConfigs(ConfigDef configDef) {
//     Connector group config
    int orderInGroup = 0;

    ConfigDef result = configDef
        .define(
            FORMAT_CLASS_CONFIG,
            Type.CLASS,
            ConfigDef.NO_DEFAULT_VALUE,
            Validators.instanceOf(StorageObjectFormat.class),
            Importance.HIGH,
            FORMAT_CLASS_DOC,
            CONNECTOR_GROUP,
            ++orderInGroup,
            ConfigDef.Width.LONG,
            FORMAT_CLASS_DISPLAY
        ).define(
            POLL_INTERVAL_MS_CONFIG,
            Type.LONG,
            POLL_INTERVAL_MS_DEFAULT,
            Range.between(0, Long.MAX_VALUE),
            Importance.LOW,
            POLL_INTERVAL_MS_DOC,
            CONNECTOR_GROUP,
            orderInGroup++,
            ConfigDef.Width.LONG,
            POLL_INTERVAL_MS_DISPLAY
        )
        .define(
            RECORD_BATCH_MAX_SIZE_CONFIG,
            Type.INT,
            RECORD_BATCH_MAX_SIZE_DEFAULT,
            Range.between(1, Integer.MAX_VALUE),
            Importance.MEDIUM,
            RECORD_BATCH_MAX_SIZE_DOC,
            CONNECTOR_GROUP,
            ++orderInGroup,
            ConfigDef.Width.SHORT,
            RECORD_BATCH_MAX_SIZE_DISPLAY
        )

        .define(
            SCHEMA_CACHE_SIZE_CONFIG,
            Type.INT,
            SCHEMA_CACHE_SIZE_DEFAULT,
            Range.between(1, Integer.MAX_VALUE),
            Importance.LOW,
            SCHEMA_CACHE_SIZE_DOC,
            CONNECTOR_GROUP,
            ++orderInGroup,
            ConfigDef.Width.SHORT,
            SCHEMA_CACHE_SIZE_DISPLAY
        );
  }

  /**
   * All three partitioner keys are shown only while IS_RESTORE holds; partitioner.class also
   * offers five partitioner classes as recommended values but has no validator.
   */
  private static void addPartitionerConfigs(ConfigDef configDef) {
//     Partitioner configs
    int orderInGroup = 0;
    configDef
        .define(
            PARTITIONER_CLASS_CONFIG,
            Type.CLASS,
            PARTIONER_CLASS_DEFAULT,
            Importance.HIGH,
            PARTITIONER_CLASS_DOC,
            PARTITIONER_GROUP,
            ++orderInGroup,
            ConfigDef.Width.LONG,
            PARTITIONER_CLASS_DISPLAY,
            Recommenders.visibleIf(
                MODE_CONFIG,
                IS_RESTORE,
                Recommenders.anyOf(
                    DefaultPartitioner.class,
                    FieldPartitioner.class,
                    TimeBasedPartitioner.class,
                    DailyPartitioner.class,
                    HourlyPartitioner.class
                )
            )
        )
        .define(
            PARTITION_FIELD_NAME_CONFIG,
            Type.LIST,
            PARTITION_FIELD_NAME_DEFAULT,
            Importance.MEDIUM,
            PARTITION_FIELD_NAME_DOC,
            PARTITIONER_GROUP,
            ++orderInGroup,
            ConfigDef.Width.LONG,
            PARTITION_FIELD_NAME_DISPLAY,
            Recommenders.visibleIf(MODE_CONFIG, IS_RESTORE)
        )
        .define(
            PATH_FORMAT_CONFIG,
            Type.STRING,
            "",
            Importance.MEDIUM,
            PATH_FORMAT_DOC,
            PARTITIONER_GROUP,
            ++orderInGroup,
            ConfigDef.Width.LONG,
            PATH_FORMAT_DISPLAY,
            Recommenders.visibleIf(MODE_CONFIG, IS_RESTORE)
        );
  }

  /**
   * Registers topic.regex.list with a validator that checks each entry's topic name and regex,
   * shown only in GENERIC mode.
   */
  private static void addTopicRegexConfig(ConfigDef configDef) {
//     Topic regex group to enable regex -> topic mapping
    int orderInGroup = 0;
    ConfigDef result = configDef
        .define(
            TOPIC_REGEX_LIST_CONFIG,
            Type.LIST,
            Collections.EMPTY_LIST,
            new GenericValidator(
                (name, value) -> {
                  // Example: ["t1:.*\\.json", "t2:.*\\.csv"] passes, and an empty list passes with
                  // no checks. Only the first ':' separates, so a regex may itself contain ':'.
                  ConfigException ce = null;
                  try {
                    // The LIST type has already parsed the comma-separated text, so each element
                    // here is one trimmed "<topic>:<regex>" entry.
                    for (Object entry : (List<String>) value) {
                      String[] pair = ((String)entry).split(":", 2);
                      // Topic.validate throws InvalidTopicException for an empty name, "." or
                      // "..", a name longer than 249 characters or one with characters other than
                      // letters, digits, '.', '_' and '-', so ":.*\\.json" is reported as "Invalid
                      // Kafka topic".
                      Topic.validate(pair[0]);
                      // Topic.validate runs on the first part before the length is checked. An
                      // entry without a ':', such as "t1", splits to one part, and one with a
                      // trailing ':', such as "t1:", has an empty regex. The check then records
                      // "not a valid pair"; for "t1" the pair[1] read below is caught by the
                      // Throwable branch, which keeps that message.
                      if (pair.length != 2 || pair[1].isEmpty()) {
                        ce =
                            new ConfigException(
                                name,
                                value,
                                "Entry" + entry + " not a valid pair"
                            );
                      }
                      String regex = pair[1];
                      // Uses RE2 syntax through re2j, so constructs such as backreferences or
                      // lookaheads fail here with PatternSyntaxException.
                      Pattern.compile(regex);
                    }
                  } catch (InvalidTopicException e) {
                    // A "not a valid pair" error recorded by an earlier entry keeps its message,
                    // and the topic error only adds a cause to it.
                    ce = ce == null
                        ? new ConfigException(name, value, "Invalid Kafka topic")
                        : ce;
                    ce.initCause(e);
                  } catch (PatternSyntaxException e) {
                    ce = ce == null
                        ? new ConfigException(name, value, "Invalid object path regex")
                        : ce;
                  } catch (Throwable t) {
                    ce = ce == null
                        ? new ConfigException(name, value, "Invalid list")
                        : ce;
                  }
                  // For an entry like "t1:" nothing is thrown inside the loop, so later entries
                  // are still checked and ce is thrown only after the list ends; a later bad pair
                  // replaces the earlier message.
                  if (ce != null) {
                    throw ce;
                  }

                },
                () -> "A list of pairs in the form <kafka topic1>:<regex1>, <kafka topic2>:<regex2>, ..."
            ),
            Importance.HIGH,
            TOPIC_REGEX_LIST_DOC,
            TOPIC_REGEX_GROUP,
            ++orderInGroup,
            ConfigDef.Width.LONG,
            TOPIC_REGEX_LIST_DISPLAY,
            Recommenders.visibleIf(MODE_CONFIG, IS_GENERIC)
        );
  }

  /**
   * Parses the stored string on each call; the mode validator has already accepted it, so Mode.of
   * matches it ignoring case.
   */
  public Mode mode() {
    return Mode.of(getString(MODE_CONFIG));
  }

  public String getByteArrayExtension() {
    return getString(BYTE_ARRAY_EXTENSION_CONFIG);
  }

  /**
   * Reads the unparsed original string, so the value is returned exactly as given, with no escape
   * processing here; without the key the JVM line separator is returned.
   */
  public String getByteArrayLineSeparator() {
    if (this.originalsStrings().containsKey(BYTE_ARRAY_LINE_SEPARATOR_CONFIG)) {
      return this.originalsStrings().get(BYTE_ARRAY_LINE_SEPARATOR_CONFIG);
    } else {
      return FORMAT_BYTEARRAY_LINE_SEPARATOR_DEFAULT;
    }
  }

  public boolean isJsonSchemaEmbedded() {
    return getBoolean(JSON_SCHEMA_ENABLE);
  }

  public String getDirectoryDelimiter() {
    return getString(DIRECTORY_DELIM_CONFIG);
  }

  public ErrorHandler getErrorHandler() {
    return errorHandler;
  }

  /**
   * Builds a new format instance on each call only to read its extension.
   */
  public String getExtension() {
    return getInstantiatedStorageObjectFormat().getExtension();
  }

  public List<String> getFieldNameList() {
    return getList(PARTITION_FIELD_NAME_CONFIG);
  }

  /**
   * The format class needs a public constructor taking a StorageSourceConnectorConfig, and a new
   * instance is built on each call.
   */
  public StorageObjectFormat getInstantiatedStorageObjectFormat() {
    try {
      Class<StorageObjectFormat> formatClass =
          (Class<StorageObjectFormat>) getStorageObjectFormatClass();
      return formatClass.getConstructor(StorageSourceConnectorConfig.class).newInstance(this);
    } catch (NoSuchMethodException  | InstantiationException | IllegalAccessException |
        InvocationTargetException e) {
      throw new ConnectException("Failed to instantiate StorageObjectFormat class ");
    }
  }

  /**
   * The partitioner class needs a public constructor taking (StorageSourceConnectorConfig,
   * SourceStorage); each call creates a new partitioner bound to the given storage.
   */
  public Partitioner getPartitioner(SourceStorage sourceStorage) {
    try {
      @SuppressWarnings("unchecked")
      Class<Partitioner> partitionerClass = (Class<Partitioner>) getClass(PARTITIONER_CLASS_CONFIG);
      return partitionerClass
          .getConstructor(StorageSourceConnectorConfig.class, SourceStorage.class)
          .newInstance(this, sourceStorage);
    } catch (Exception  e) {
      throw new ConfigException(
          "Failed to instantiate partitioner " + getClass(PARTITIONER_CLASS_CONFIG),
          e
      );
    }
  }

  /**
   * Returns the field, not the config key, so the value set by setPathFormat wins over
   * path.format.
   */
  public String getPathFormat() {
    return pathFormat;
  }

  public int taskId() {
    return taskId;
  }

  /**
   * Joins the name and id with a hyphen: ("my-connector", 2) gives "my-connector-2", and a null
   * name gives "null-2".
   */
  public static String generateFullTaskId(String connectorName, int taskId) {
    return String.join("-", connectorName, String.valueOf(taskId));
  }

  /**
   * Replaces the cached path format used by getPathFormat; the parsed path.format value itself is
   * unchanged.
   */
  public void setPathFormat(String pathFormat) {
    this.pathFormat = pathFormat;
  }

  /**
   * Returns the boxed value of poll.interval.ms, 60000 when unset.
   */
  public Long getPollInterval() {
    return getLong(POLL_INTERVAL_MS_CONFIG);
  }

  public int getRecordBatchMaxSize() {
    return getInt(RECORD_BATCH_MAX_SIZE_CONFIG);
  }

  public int getSchemaCacheSize() {
    return getInt(SCHEMA_CACHE_SIZE_CONFIG);
  }

  public Class<?> getStorageObjectFormatClass() {
    return getClass(FORMAT_CLASS_CONFIG);
  }

  public String getStoreUrl() {
    return getString(STORE_URL_CONFIG);
  }

  /**
   * The entries come back as parsed, still in "<topic>:<regex>" form; splitting them is left to
   * the caller.
   */
  public Collection<String> getTopicRegexList() {
    return getList(TOPIC_REGEX_LIST_CONFIG);
  }

  public int getTaskBatchSize() {
    return getInt(TASK_BATCH_SIZE_CONFIG);
  }

  public long getStartingTimestamp() {
    return getLong(STARTING_TIMESTAMP_CONFIG);
  }

  public int getBucketScanExecutorThread() {
    return getInt(BUCKET_SCAN_EXECUTOR_THREADS);
  }

  public String getConnectorVersion() {
    return connectorVersion;
  }

  public void setConnectorVersion(String connectorVersion) {
    this.connectorVersion = connectorVersion;
  }

  /**
   * May be -1, the default, or any other int, since the key is defined without a validator.
   */
  public int getBucketListingMaxObjectsThreshold() {
    return getInt(BUCKET_LISTING_MAX_OBJECTS_THRESHOLD_CONFIG);
  }

  /**
   * Ensures a trailing delimiter: "topics" with "/" gives "topics/", "topics/" stays as it is, and
   * with a "::" delimiter "data" becomes "data::".
   */
  public String getTopicsDir() {
    // An empty topics.dir is returned as-is, without a delimiter, so the result is never a bare
    // delimiter.
    if (getString(TOPICS_DIR_CONFIG).isEmpty()) {
      return "";
    }
    return getString(TOPICS_DIR_CONFIG).endsWith(getString(DIRECTORY_DELIM_CONFIG))
        ? (getString(TOPICS_DIR_CONFIG))
        : (getString(TOPICS_DIR_CONFIG) + getString(DIRECTORY_DELIM_CONFIG));
  }

  public String getParseErrorTopicPrefix() {
    return getString(PARSE_ERROR_TOPIC_PREFIX_CONFIG);
  }

  /**
   * Parsed once in the constructor; null when value.schema was empty or missing.
   */
  public Schema getValueSchema() {
    return valueSchema;
  }

  public int getSkipLines() {
    return getInt(CSV_SKIP_LINES_CONF);
  }

  /**
   * Narrows the configured int, so the default 44 gives the comma that the doc names.
   */
  public char getCsvSeparator() {
    return getCharFromInt(CSV_SEPARATOR_CHAR_CONF);
  }

  public char getCsvQuoteChar() {
    return getCharFromInt(CSV_QUOTE_CHAR_CONF);
  }

  public char getCsvEscapeChar() {
    return getCharFromInt(CSV_ESCAPE_CHAR_CONF);
  }

  public boolean isStrictQuotes() {
    return getBoolean(CSV_STRICT_QUOTES_CONF);
  }

  public boolean shouldIgnoreLeadingWhitespaces() {
    return getBoolean(CSV_IGNORE_LEADING_WHITESPACE_CONF);
  }

  public boolean shouldIgnoreQuotations() {
    return getBoolean(CSV_IGNORE_QUOTATIONS_CONF);
  }

  public boolean shouldKeepCarriageReturn() {
    return getBoolean(CSV_KEEP_CARRIAGE_RETURN_CONF);
  }

  /**
   * Maps the configured name, in any case, onto the enum constant with that name.
   */
  public CSVReaderNullFieldIndicator getCsvNullFieldIndicator() {
    // Locale.ROOT keeps the upper-casing independent of the JVM's default locale; a name matching
    // no constant makes valueOf throw IllegalArgumentException.
    return CSVReaderNullFieldIndicator.valueOf(
        getString(CSV_NULL_FIELD_INDICATOR_CONF).toUpperCase(Locale.ROOT));
  }

  public boolean getFirstRowAsHeader() {
    return getBoolean(CSV_FIRST_ROW_AS_HEADER_CONF);
  }

  /**
   * Resolves the charset on each call; the same name has already passed Charset.forName in the
   * key's validator.
   */
  public Charset getCharset() {
    return Charset.forName(getString(CSV_CHARSET_CONF));
  }

  public boolean isCaseSensitiveFieldNames() {
    return getBoolean(CSV_CASE_SENSITIVE_FIELD_NAMES_CONF);
  }

  public boolean useRfc4180Parser() {
    return getBoolean(CSV_USE_RFC_4180_PARSER_CONF);
  }

  final char getCharFromInt(String key) {
    int intValue = this.getInt(key);
    return (char) intValue;
  }

  /**
   * Called from the constructor after parsing; any value other than fail or log in any case,
   * including "ignore", gets an IgnoreErrorHandler.
   */
  private void configureErrorHandler() {
    String behavior = getString(BEHAVIOR_ON_ERROR_CONFIG);
    if (BEHAVIOR_ON_ERROR_DEFAULT.equalsIgnoreCase(behavior)) {
      errorHandler = new ReThrowErrorHandler();
    } else if (behavior.equalsIgnoreCase("LOG")) {
      errorHandler = new LogAndContinueErrorHandler();
    } else {
      errorHandler = new IgnoreErrorHandler();
    }
  }

  /**
   * Wraps a check lambda and a description lambda as a ConfigDef.Validator; ConfigDef shows the
   * toString text as the valid values in generated docs.
   */
  public static class GenericValidator implements ConfigDef.Validator {

    BiConsumer<String, Object> ensureValid;
    Supplier<String> toStringFunction;

    public GenericValidator(
        BiConsumer<String, Object> ensureValid,
        Supplier<String> toStringFunction
    ) {
      this.ensureValid = ensureValid;
      this.toStringFunction = toStringFunction;
    }

    /**
     * The wrapped lambda signals an invalid value by throwing, typically ConfigException;
     * returning normally means the value is accepted.
     */
    public void ensureValid(String name, Object value) {
      ensureValid.accept(name, value);
    }

    public String toString() {
      return toStringFunction.get();
    }

  }

  /**
   * Relies on MAPPER deserializing Connect Schema JSON; it runs in the value.schema validator and
   * again in the constructor, so a bad schema is normally reported by the validator first.
   */
  public static Schema readSchema(String schema) {
    if (!Strings.isNullOrEmpty(schema)) {
      try {
        return MAPPER.readValue(schema, Schema.class);
      } catch (IOException e) {
        // The schema text is logged with the parse exception, while the ConfigException thrown to
        // the caller carries only the message.
        log.error("Could not parse schema: '" + schema + "'", e);
        throw new ConfigException("Could not parse schema: '" + schema + "'");
      }
    }
    return null; // in case schema is null or an empty string
  }

  /**
   * Prints the complete definition, licensing and internal keys included, as reStructuredText to
   * standard output.
   */
  public static void main(String[] args) {
    System.out.println(config().toEnrichedRst());
  }
}
