/*
 * Declares every setting of an FTPS file source connector and checks supplied properties against
 * them. One static ConfigDef is built by baseConfigDef, which calls one helper per display group;
 * each helper numbers its keys from 1 within its group, while the security helper embeds the
 * standard Kafka client SSL keys under the "ftps." prefix. Instances pass their properties to
 * AbstractConfig, which applies defaults, validators and required-key checks during construction.
 * Nested enums name the accepted string values, nested validators check charsets and time zones,
 * and callers attach key and value schemas through setters.
 */
package io.confluent.connect.ftps;

import com.opencsv.CSVParser;
import com.opencsv.enums.CSVReaderNullFieldIndicator;

import io.confluent.connect.utils.licensing.LicenseConfigUtil;
import io.confluent.connect.utils.recommenders.Recommenders;
import io.confluent.connect.utils.validators.Validators;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.SslConfigs;
import org.apache.kafka.connect.data.Schema;

/**
 * Extends AbstractConfig, so typed getters such as getString or getInt return values already
 * parsed and checked against CONFIG, or against the ConfigDef given to the second constructor. The
 * two Schema fields are the only mutable state added on top.
 */
public class FtpsSourceConnectorConfig extends AbstractConfig {

  /**
   * Read as plain text; nothing in this class turns it into a Schema, and the keySchema field is
   * kept separate from it.
   */
  public static final String KEY_SCHEMA_CONFIG = "key.schema";
  /**
   * Compile-time constant JSON describing a required struct named default-key-schema with one
   * optional STRING field, filePath. It applies whenever key.schema is not supplied.
   */
  public static final String KEY_SCHEMA_DEFAULT = "{"
      + "\"name\":\"default-key-schema\","
      + "\"type\":\"STRUCT\","
      + "\"isOptional\":false,"
      + "\"fieldSchemas\":"
      + "{\"filePath\":"
      + "{\"type\":\"STRING\","
      + "\"isOptional\":true}}}";
  private static final String KEY_SCHEMA_DOC =
      "The schema for the key written to Kafka.";
  private static final String KEY_SCHEMA_DISPLAY = "Key schema";
  public static final String VALUE_SCHEMA_CONFIG = "value.schema";
  public static final String VALUE_SCHEMA_DEFAULT = "";
  private static final String VALUE_SCHEMA_DOC =
      "The schema for the value written to Kafka.";
  private static final String VALUE_SCHEMA_DISPLAY = "Value schema";
  /**
   * These are the names given to generated schemas. Both this key and the value-name key below
   * have non-empty defaults, so the generation doc's requirement that they be set is already met
   * when they are omitted.
   */
  public static final String SCHEMA_GENERATION_KEY_NAME_CONFIG = "schema.generation.key.name";
  public static final String SCHEMA_GENERATION_KEY_NAME_DEFAULT = "default_key_schema_name";
  private static final String SCHEMA_GENERATION_KEY_NAME_DOC =
      "The name of the generated key schema.";
  private static final String SCHEMA_GENERATION_KEY_NAME_DISPLAY = "Key schema name";

  public static final String SCHEMA_GENERATION_VALUE_NAME_CONFIG = "schema.generation.value.name";
  public static final String SCHEMA_GENERATION_VALUE_NAME_DEFAULT = "default_value_schema_name";
  private static final String SCHEMA_GENERATION_VALUE_NAME_DOC =
      "The name of the generated value schema.";
  private static final String SCHEMA_GENERATION_VALUE_NAME_DISPLAY = "Value schema name";

  public static final String SCHEMA_GENERATION_ENABLED_CONFIG = "schema.generation.enabled";
  public static final boolean SCHEMA_GENERATION_ENABLED_DEFAULT = true;
  /**
   * Built only from other compile-time constants, so the text always shows the real key names,
   * even after one of them is renamed.
   */
  private static final String SCHEMA_GENERATION_ENABLED_DOC =
      "Flag to determine if schemas should be dynamically generated. If set to true, "
      + "``" + KEY_SCHEMA_CONFIG + "`` and "
      + "``" + VALUE_SCHEMA_CONFIG + "`` can be omitted, but "
      + "``" + SCHEMA_GENERATION_KEY_NAME_CONFIG + "`` and "
      + "``" + SCHEMA_GENERATION_VALUE_NAME_CONFIG + "`` must be set. Nested JSON is currently "
      + "not supported and will be ignored. Schemaless JSON parsing should be used instead.";
  private static final String SCHEMA_GENERATION_ENABLED_DISPLAY = "Schema generation";

  /**
   * Declared as Type.LIST below, so the empty default parses to an empty list. A value such as
   * "id, name" parses to the two entries "id" and "name", because ConfigDef splits on commas and
   * trims the surrounding whitespace.
   */
  public static final String SCHEMA_GENERATION_KEY_FIELDS_CONFIG =
      "schema.generation.key.fields";
  public static final String SCHEMA_GENERATION_KEY_FIELDS_DEFAULT = "";
  private static final String SCHEMA_GENERATION_KEY_FIELDS_DOC =
      "The field(s) to use to build a key schema. This is used only during schema generation.";
  private static final String SCHEMA_GENERATION_KEY_FIELDS_DISPLAY = "Key schema fields";

  /**
   * Has no default in addGeneralConfigs, so it is required: building the config without it throws
   * ConfigException.
   */
  public static final String KAFKA_TOPIC_CONFIG = "kafka.topic";
  private static final String KAFKA_TOPIC_DOC =
      "The Kafka topic to publish records to.";
  private static final String KAFKA_TOPIC_DISPLAY = "Kafka topic";

  public static final String BATCH_SIZE_CONFIG = "batch.size";
  public static final int BATCH_SIZE_DEFAULT = 1000;
  private static final String BATCH_SIZE_DOC = "The number of records that should be returned with "
                                               + "each batch.";
  private static final String BATCH_SIZE_DISPLAY = "Batch size";

  public static final String EMPTY_POLL_WAIT_MS_CONFIG = "empty.poll.wait.ms";
  /**
   * Evaluates to 10000. The key is declared as Type.LONG, and ConfigDef accepts this int default
   * by converting it to a Long, so getLong is the matching getter.
   */
  public static final int EMPTY_POLL_WAIT_MS_DEFAULT = (int) (10 * 1000L); // 10 seconds
  private static final String EMPTY_POLL_WAIT_MS_DOC = "The amount of time in milliseconds to wait "
                                                       + "if a poll returns an empty list of "
                                                       + "records.";
  private static final String EMPTY_POLL_WAIT_MS_DISPLAY = "Empty poll wait time";

  public static final String TIMESTAMP_FIELD_CONFIG = "ftps.timestamp.field";
  public static final String TIMESTAMP_FIELD_DEFAULT = "";
  private static final String TIMESTAMP_FIELD_DOC =
      "The field in the value schema that will contain the parsed timestamp for the record. "
      + "This field cannot be marked as optional and must be a Timestamp.";
  private static final String TIMESTAMP_FIELD_DISPLAY = "Timestamp field";

  public static final String TIMESTAMP_MODE_CONFIG = "ftps.timestamp.mode";
  /**
   * Stored as the enum name "PROCESS_TIME" rather than as the enum itself, because the key is a
   * STRING whose validator compares values against TimestampMode names.
   */
  public static final String TIMESTAMP_MODE_DEFAULT = TimestampMode.PROCESS_TIME.toString();
  /**
   * Not a compile-time constant, because it concatenates enum values. It is therefore initialised
   * in declaration order, and since it sits above CONFIG it is set before baseConfigDef reads it.
   */
  private static final String TIMESTAMP_MODE_DOC =
      "Determines how the connector will set the timestamp for the Source Record. "
      + "If set to ``" + TimestampMode.FIELD + "``, then the timestamp will be "
      + "read from a field in the value. Specify the field  in "
      + "``" + TIMESTAMP_FIELD_CONFIG + "``. "
      + "If set to ``" + TimestampMode.FILE_TIME + "``, then the last modified time "
      + "of the file will be used. "
      + "If set to ``" + TimestampMode.PROCESS_TIME + "``, the time the record is read will be "
      + "used.";
  private static final String TIMESTAMP_MODE_DISPLAY = "Timestamp mode";

  /**
   * Required like the topic: with no default, a missing input directory makes construction fail.
   */
  public static final String INPUT_PATH_CONFIG = "ftps.input.path";
  private static final String INPUT_PATH_DOC =
      "The FTPS directory to read files that will be processed.";
  private static final String INPUT_PATH_DISPLAY = "Input path";

  public static final String FINISHED_PATH_CONFIG = "ftps.finished.path";
  public static final String FINISHED_PATH_DEFAULT = "";
  private static final String FINISHED_PATH_DOC =
      "The FTPS directory to place files that have been successfully processed.";
  private static final String FINISHED_PATH_DISPLAY = "Finished path";

  public static final String ERROR_PATH_CONFIG = "ftps.error.path";
  public static final String ERROR_PATH_DEFAULT = "";
  private static final String ERROR_PATH_DOC =
      "The FTPS directory to place files that have errors.";
  private static final String ERROR_PATH_DISPLAY = "Error path";

  public static final String INPUT_FILE_PATTERN_CONFIG = "ftps.input.file.pattern";
  /**
   * Matches any name of one or more characters. Under the whole-name rule the doc states, a
   * pattern of "csv" alone would not select "data.csv", whereas ".*\\.csv" would.
   */
  public static final String INPUT_FILE_PATTERN_DEFAULT = ".+";
  private static final String INPUT_FILE_PATTERN_DOC =
      "Regular expression to check input file names against. This expression must match the entire "
      + "filename.";
  private static final String INPUT_FILE_PATTERN_DISPLAY = "Input file pattern";

  public static final String BEHAVIOR_ON_ERROR_CONFIG = "ftps.behavior.on.error";
  /**
   * Kept as an enum constant. addFileSystemConfigs registers its toString, "LOG", as the string
   * default that the validator checks.
   */
  public static final BehaviorOnError BEHAVIOR_ON_ERROR_DEFAULT = BehaviorOnError.LOG;
  private static final String BEHAVIOR_ON_ERROR_DOC =
      "Specifies whether the task should halt when it encounters an error or continue to the "
      + "next file.";
  private static final String BEHAVIOR_ON_ERROR_DISPLAY = "Behavior on error";

  public static final String SCHEMALESS_JSON_PARSING_CONFIG = "ftps.schemaless.json.parsing";
  public static final boolean SCHEMALESS_JSON_PARSING_DEFAULT = false;
  private static final String SCHEMALESS_JSON_PARSING_DOC =
      "To specify whether JSON files should be parsed without using any schema. Needed only "
      + "when JSON is one of file types specified in\u00a0file.types.to.parse.";
  private static final String SCHEMALESS_JSON_PARSING_DISPLAY = "Schemaless JSON parsing";

  public static final String IGNORE_FILE_EXTENSION_CONFIG = "ftps.ignore.file.extension";
  public static final boolean IGNORE_FILE_EXTENSION_DEFAULT = false;
  private static final String IGNORE_FILE_EXTENSION_DOC =
      "By default, the parser to use for a file is chosen based on the file's "
      + "extension. Instead, if a single parser is to be used for each file, regardless of "
      + "extension, this property should be set to true. In that case, the parser specified in "
      + "parser.type will be used for parsing all files.";
  private static final String IGNORE_FILE_EXTENSION_DISPLAY = "Ignore file extension";

  public static final String PARSER_TYPE_CONFIG = "ftps.parser.type";
  /**
   * As with the error behaviour and cleanup policy defaults, the enum is turned into its name with
   * toString at registration, giving "TXT".
   */
  public static final ParserType PARSER_TYPE_DEFAULT = ParserType.TXT;
  private static final String PARSER_TYPE_DOC =
      "The parser to use for parsing files. Required only if "
      + "``" + IGNORE_FILE_EXTENSION_CONFIG + "`` is ``true``.";
  private static final String PARSER_TYPE_DISPLAY = "Parser type";

  public static final String CLEANUP_POLICY_CONFIG = "ftps.cleanup.policy";
  /**
   * Registered as "NONE"; the validator checks values against CleanupPolicy names.
   */
  public static final CleanupPolicy CLEANUP_POLICY_DEFAULT = CleanupPolicy.NONE;
  private static final String CLEANUP_POLICY_DOC =
      "Determines how the connector should cleanup the files that have been successfully "
      + "processed. "
      + "NONE leaves the files in place which could cause them to be reprocessed if "
      + "the connector is restarted. "
      + "DELETE removes the file from the filesystem. "
      + "MOVE will move the file to a finished directory.";
  private static final String CLEANUP_POLICY_DISPLAY = "Cleanup policy";

  /**
   * Values below zero are rejected by Validators.atLeast(0). The default of 0 adds no waiting age
   * of its own.
   */
  public static final String FILE_MINIMUM_AGE_MS_CONFIG = "ftps.file.minimum.age.ms";
  public static final long FILE_MINIMUM_AGE_MS_DEFAULT = 0L;
  private static final String FILE_MINIMUM_AGE_MS_DOC =
      "The amount of time in milliseconds after the file was last written to "
      + "before the file can be processed.";
  private static final String FILE_MINIMUM_AGE_MS_DISPLAY = "File minimum age";

  /**
   * Unlike its neighbours, this constant has no _CONFIG suffix, but it is still the key name
   * passed to define. Validation is an exact, case-sensitive lookup in TimeZone.getAvailableIDs(),
   * so "UTC" passes and "utc" fails.
   */
  public static final String FTPS_SERVER_TIMEZONE = "ftps.server.timezone";
  public static final String FTPS_SERVER_TIMEZONE_DEFAULT = "UTC";
  private static final String FTPS_SERVER_TIMEZONE_DOC =
      "The timezone on the FTPS server. This is used when calculating the age of a file.";
  private static final String FTPS_SERVER_TIMEZONE_DISPLAY = "File server timezone";

  /**
   * Host, username and password have no defaults, so all three must be supplied.
   */
  public static final String FTPS_USERNAME_CONFIG = "ftps.username";
  private static final String FTPS_USERNAME_DOC =
      "The username used to authenticate with the file server.";
  private static final String FTPS_USERNAME_DISPLAY = "Username";

  /**
   * Declared as Type.PASSWORD, so getPassword returns a Kafka Password object whose toString masks
   * the secret. value() must be called to read the secret itself.
   */
  public static final String FTPS_PASSWORD_CONFIG = "ftps.password";
  private static final String FTPS_PASSWORD_DOC =
      "The password used to authenticate with the file server.";
  private static final String FTPS_PASSWORD_DISPLAY = "Password";

  public static final String FTPS_HOST_CONFIG = "ftps.host";
  private static final String FTPS_HOST_DOC =
      "The address of the FTPS server.";
  private static final String FTPS_HOST_DISPLAY = "Host address";

  public static final String FTPS_PORT_CONFIG = "ftps.port";
  /**
   * The validator on this key rejects only negative numbers; 21 applies when nothing is given.
   */
  public static final int FTPS_PORT_DEFAULT = 21;
  private static final String FTPS_PORT_DOC =
      "Port number of the FTPS server.";
  private static final String FTPS_PORT_DISPLAY = "Port number";

  public static final String FTPS_SECURITY_MODE_CONFIG = "ftps.security.mode";
  /**
   * Registered as its name string, "EXPLICIT", and checked against the SecurityMode constants.
   */
  public static final FtpsSourceConnectorConfig.SecurityMode
      FTPS_SECURITY_MODE_DEFAULT =
      SecurityMode.EXPLICIT;
  private static final String FTPS_SECURITY_MODE_DOC =
      "The mode used to connect with the server. This is related to the establishment of the TLS "
      + "connection and is up to to the client.";
  private static final String FTPS_SECURITY_MODE_DISPLAY = "Security mode";

  /**
   * Checked by CharsetValidator, so any name or alias that Charset.forName resolves on this JVM is
   * accepted; charset names are matched case-insensitively.
   */
  public static final String TXT_FILE_CHARSET_CONFIG = "ftps.txt.file.charset";
  public static final String TXT_FILE_CHARSET_DEFAULT = "UTF-8";
  private static final String TXT_FILE_CHARSET_DOC =
      "Character set to read a Txt file with.";
  private static final String TXT_FILE_CHARSET_DISPLAY =
      "File character set.";

  /**
   * An int with no validator attached, so this definition accepts any integer.
   */
  public static final String CSV_SKIP_LINES_CONFIG = "ftps.csv.skip.lines";
  public static final int CSV_SKIP_LINES_DEFAULT = 0;
  private static final String CSV_SKIP_LINES_DOC =
      "Number of lines to skip in the beginning of the file.";
  private static final String CSV_SKIP_LINES_DISPLAY = "Skip lines";

  /**
   * A plain boolean defaulting to false. The separator doc describes a separator of 0 as having
   * the same meaning as setting this to true.
   */
  public static final String CSV_USE_RFC_4180_PARSER_CONFIG = "ftps.csv.rfc.4180.parser.enabled";
  public static final boolean CSV_USE_RFC_4180_PARSER_DEFAULT = false;
  private static final String CSV_USE_RFC_4180_PARSER_DOC =
      "Flag to determine if the RFC 4180 parser should be used instead of the default parser.";
  private static final String CSV_USE_RFC_4180_PARSER_DISPLAY =
      "Use RFC 4180 parser";

  public static final String CSV_SEPARATOR_CHAR_CONFIG = "ftps.csv.separator.char";
  /**
   * Character settings are ints holding a character code; the doc identifies 44 as a comma and 9
   * as a tab. No validator is attached to this key, so any int passes this definition.
   */
  public static final int CSV_SEPARATOR_CHAR_DEFAULT = 44;
  private static final String CSV_SEPARATOR_CHAR_DOC =
      "The character that separates each field in the form of an integer. "
      + "Typically in a CSV this is a ,(44) character. A TSV would use a tab(9) "
      + "character. "
      + "If ``" + CSV_SEPARATOR_CHAR_CONFIG + "`` is defined as a null(0), "
      + "then the RFC 4180 parser must be utilized by default. "
      + "This is the equivalent of "
      + "``" + CSV_USE_RFC_4180_PARSER_CONFIG + " = true``."
      ;
  private static final String CSV_SEPARATOR_CHAR_DISPLAY =
      "Separator Character";

  public static final String CSV_QUOTE_CHAR_CONFIG = "ftps.csv.quote.char";
  /**
   * Uses the same int-code form as the separator, with no validator attached.
   */
  public static final int CSV_QUOTE_CHAR_DEFAULT = 34;
  private static final String CSV_QUOTE_CHAR_DOC =
      "The character that is used to quote a field. This typically happens when the "
      + CSV_SEPARATOR_CHAR_CONFIG + " character is within the data.";
  private static final String CSV_QUOTE_CHAR_DISPLAY =
      "Quote Character";

  public static final String CSV_ESCAPE_CHAR_CONFIG = "ftps.csv.escape.char";
  /**
   * The doc identifies 92 as the backslash. Like the other character codes, the value is stored as
   * an int.
   */
  public static final int CSV_ESCAPE_CHAR_DEFAULT = 92;
  private static final String CSV_ESCAPE_CHAR_DOC =
      "The character as an integer to use when a special character is encountered. "
      + "The default escape character is typically a \\(92)";
  private static final String CSV_ESCAPE_CHAR_DISPLAY =
      "Escape Character";

  public static final String CSV_STRICT_QUOTES_CONFIG = "ftps.csv.strict.quotes";
  public static final boolean CSV_STRICT_QUOTES_DEFAULT = false;
  private static final String CSV_STRICT_QUOTES_DOC =
      "Sets the strict quotes setting - if true, characters outside the quotes are ignored.";
  private static final String CSV_STRICT_QUOTES_DISPLAY =
      "Strict Quotes";

  /**
   * The only CSV boolean here that defaults to true; the other CSV flags start as false.
   */
  public static final String CSV_IGNORE_LEADING_WHITESPACE_CONFIG =
      "ftps.csv.ignore.leading.whitespace";
  public static final boolean CSV_IGNORE_LEADING_WHITESPACE_DEFAULT =
      true;
  private static final String CSV_IGNORE_LEADING_WHITESPACE_DOC =
      "Sets the ignore leading whitespace setting - if true, white space in front of a quote "
      + "in a field is ignored.";
  private static final String CSV_IGNORE_LEADING_WHITESPACE_DISPLAY =
      "Ignore leading whitespace";

  public static final String CSV_IGNORE_QUOTATIONS_CONFIG = "ftps.csv.ignore.quotations";
  public static final boolean CSV_IGNORE_QUOTATIONS_DEFAULT = false;
  private static final String CSV_IGNORE_QUOTATIONS_DOC =
      "Sets the ignore quotations mode "
      + "- if true, quotations are ignored.";
  private static final String CSV_IGNORE_QUOTATIONS_DISPLAY =
      "Ignore quotations";

  public static final String CSV_KEEP_CARRIAGE_RETURN_CONFIG = "ftps.csv.keep.carriage.return";
  public static final boolean CSV_KEEP_CARRIAGE_RETURN_DEFAULT = false;
  private static final String CSV_KEEP_CARRIAGE_RETURN_DOC =
      "Flag to determine if the carriage return at the end of the line should be maintained. ";
  private static final String CSV_KEEP_CARRIAGE_RETURN_DISPLAY =
      "Preserve Carriage Return?";

  public static final String CSV_NULL_FIELD_INDICATOR_CONFIG = "ftps.csv.null.field.indicator";
  /**
   * Taken from opencsv's own default so the two stay aligned. It is stored via name() because the
   * key is a STRING validated against CSVReaderNullFieldIndicator names.
   */
  public static final String CSV_NULL_FIELD_INDICATOR_DEFAULT =
      CSVParser.DEFAULT_NULL_FIELD_INDICATOR.name();
  private static final String CSV_NULL_FIELD_INDICATOR_DOC =
      "Indicator to determine how the CSV Reader can "
      + "determine if a field is null. Valid values are "
      + "EMPTY_SEPARATORS, EMPTY_QUOTES, BOTH, or NEITHER. For more information see http://"
      + "opencsv.sourceforge.net/apidocs/com/opencsv/enums/CSVReaderNullFieldIndicator.html.";
  private static final String CSV_NULL_FIELD_INDICATOR_DISPLAY =
      "Null field indicator";

  public static final String CSV_FIRST_ROW_AS_HEADER_CONFIG = "ftps.csv.first.row.as.header";
  public static final boolean CSV_FIRST_ROW_AS_HEADER_DEFAULT = false;
  private static final String CSV_FIRST_ROW_AS_HEADER_DOC =
      "Flag to indicate if the fist row of data contains the header of the file. If true "
      + "the position of the columns will be determined by the first row to the CSV. "
      + "The column position will be inferred from the position of the schema supplied in "
      + "``" + VALUE_SCHEMA_CONFIG + "``. If set to true the number of columns "
      + "must be greater than or equal to the number of fields in the schema and "
      + "the first row, which is the header, will be used to set the field names in "
      + "the generated schema if " + SCHEMA_GENERATION_ENABLED_CONFIG + " set to true.";
  private static final String CSV_FIRST_ROW_AS_HEADER_DISPLAY =
      "Treat first row as header";

  /**
   * Separate from the TXT charset key, so text and CSV files can be read with different encodings;
   * both default to UTF-8.
   */
  public static final String CSV_FILE_CHARSET_CONFIG = "ftps.csv.file.charset";
  public static final String CSV_FILE_CHARSET_DEFAULT = "UTF-8";
  private static final String CSV_FILE_CHARSET_DOC =
      "Character set to read the file with.";
  private static final String CSV_FILE_CHARSET_DISPLAY =
      "File character set.";

  public static final String CSV_CASE_SENSITIVE_FIELD_NAMES_CONFIG =
      "ftps.csv.case.sensitive.field.names";
  public static final boolean CSV_CASE_SENSITIVE_FIELD_NAMES_DEFAULT = false;
  private static final String CSV_CASE_SENSITIVE_FIELD_NAMES_DOC =
      "Flag to determine if the field names in the header row "
      + "should be treated as case sensitive.";
  private static final String CSV_CASE_SENSITIVE_FIELD_NAMES_DISPLAY =
      "Case sensitive field names.";

  /**
   * Used both to embed the SSL keys and to strip them again in sslConfigs. A key such as
   * ftps.ssl.truststore.location is therefore declared under that name and later read back as
   * ssl.truststore.location.
   */
  public static final String CONNECTION_SSL_CONFIG_PREFIX = "ftps.";
  /**
   * Must stay below every non-constant static field that baseConfigDef reads, such as the enum
   * defaults, the null-field indicator default and the docs built from enums. Static initialisers
   * run in textual order, so moving this line up would let baseConfigDef see null for those
   * fields.
   */
  public static final ConfigDef CONFIG = baseConfigDef();

  /**
   * Both fields stay null until the matching setter runs; neither constructor fills them.
   */
  private Schema keySchema;
  private Schema valueSchema;

  /**
   * Validates props against the shared CONFIG. A missing required key (topic, input path, host,
   * username, password) or a value that fails a validator throws ConfigException here.
   */
  public FtpsSourceConnectorConfig(Map<String, ?> props) {
    super(CONFIG, props);
  }

  /**
   * Lets a caller supply a different ConfigDef, for example one extended with extra keys; the
   * getters then follow that definition instead of CONFIG.
   */
  public FtpsSourceConnectorConfig(ConfigDef sourceTaskConfigDef, Map<?, ?> props) {
    super(sourceTaskConfigDef, props);
  }

  /**
   * The helpers run in a fixed order because addSecurityConfigs uses the number of keys already
   * defined as the first display ordinal of the embedded SSL keys; reordering the calls changes
   * that numbering. ConfigDef throws if a name is defined twice, which is why each call starts
   * from a new ConfigDef. License keys are appended last by LicenseConfigUtil.
   */
  public static ConfigDef baseConfigDef() {
    ConfigDef configDef = new ConfigDef();
    addGeneralConfigs(configDef);
    addSchemaConfigs(configDef);
    addTimestampConfigs(configDef);
    addFileServerConfigs(configDef);
    addFileSystemConfigs(configDef);
    addSecurityConfigs(configDef);
    addTxtConfigs(configDef);
    addCsvConfigs(configDef);
    LicenseConfigUtil.addToConfigDef(configDef);
    return configDef;
  }

  /**
   * Holds a single key, which gets ordinal 1 in the TXT configs group.
   */
  private static void addTxtConfigs(ConfigDef configDef) {
    final String group = "TXT configs";
    int txtConfigOrder = 0;

    configDef.define(
        TXT_FILE_CHARSET_CONFIG,
        ConfigDef.Type.STRING,
        TXT_FILE_CHARSET_DEFAULT,
        new CharsetValidator(),
        ConfigDef.Importance.LOW,
        TXT_FILE_CHARSET_DOC,
        group,
        ++txtConfigOrder,
        ConfigDef.Width.SHORT,
        TXT_FILE_CHARSET_DISPLAY);
  }

  /**
   * ConfigDef.define returns the instance it was called on, so every named local in this chain is
   * the same ConfigDef and the chain only fixes the order of the steps. Ordinals run from 1 to 6
   * in the Schema group.
   */
  private static void addSchemaConfigs(ConfigDef configDef) {
    final String group = "Schema";
    int schemaGroupOrder = 0;
    // The key and value schema text are shown only when schema generation is off, the reverse of
    // the three generation keys further down.
    final ConfigDef keySchemaDef = configDef.define(
        KEY_SCHEMA_CONFIG,
        ConfigDef.Type.STRING,
        KEY_SCHEMA_DEFAULT,
        Importance.MEDIUM,
        KEY_SCHEMA_DOC,
        group,
        ++schemaGroupOrder,
        ConfigDef.Width.LONG,
        KEY_SCHEMA_DISPLAY,
        Recommenders.visibleIf(SCHEMA_GENERATION_ENABLED_CONFIG, false)
    );
    final ConfigDef schemaDef = keySchemaDef.define(
        VALUE_SCHEMA_CONFIG,
        ConfigDef.Type.STRING,
        VALUE_SCHEMA_DEFAULT,
        Importance.MEDIUM,
        VALUE_SCHEMA_DOC,
        group,
        ++schemaGroupOrder,
        ConfigDef.Width.LONG,
        VALUE_SCHEMA_DISPLAY,
        Recommenders.visibleIf(SCHEMA_GENERATION_ENABLED_CONFIG, false)
    );
    // The switch has no recommender of its own, so it is always shown and controls the visibility
    // of the other five keys in this group.
    final ConfigDef schemaGenerationEnabledDef = schemaDef.define(
        SCHEMA_GENERATION_ENABLED_CONFIG,
        ConfigDef.Type.BOOLEAN,
        SCHEMA_GENERATION_ENABLED_DEFAULT,
        Importance.MEDIUM,
        SCHEMA_GENERATION_ENABLED_DOC,
        group,
        ++schemaGroupOrder,
        ConfigDef.Width.LONG,
        SCHEMA_GENERATION_ENABLED_DISPLAY
    );
    // A LIST key with an empty default; like the two name keys after it, it is visible only while
    // generation is on.
    ConfigDef schemaGenerationKeyFieldsDef = schemaGenerationEnabledDef.define(
        SCHEMA_GENERATION_KEY_FIELDS_CONFIG,
        ConfigDef.Type.LIST,
        SCHEMA_GENERATION_KEY_FIELDS_DEFAULT,
        Importance.MEDIUM,
        SCHEMA_GENERATION_KEY_FIELDS_DOC,
        group,
        ++schemaGroupOrder,
        ConfigDef.Width.LONG,
        SCHEMA_GENERATION_KEY_FIELDS_DISPLAY,
        Recommenders.visibleIf(SCHEMA_GENERATION_ENABLED_CONFIG, true)
    );
    final ConfigDef schemaGenerationKeyNameDef = schemaGenerationKeyFieldsDef.define(
        SCHEMA_GENERATION_KEY_NAME_CONFIG,
        ConfigDef.Type.STRING,
        SCHEMA_GENERATION_KEY_NAME_DEFAULT,
        Importance.LOW,
        SCHEMA_GENERATION_KEY_NAME_DOC,
        group,
        ++schemaGroupOrder,
        ConfigDef.Width.LONG,
        SCHEMA_GENERATION_KEY_NAME_DISPLAY,
        Recommenders.visibleIf(SCHEMA_GENERATION_ENABLED_CONFIG, true)
    );
    schemaGenerationKeyNameDef.define(
        SCHEMA_GENERATION_VALUE_NAME_CONFIG,
        ConfigDef.Type.STRING,
        SCHEMA_GENERATION_VALUE_NAME_DEFAULT,
        Importance.LOW,
        SCHEMA_GENERATION_VALUE_NAME_DOC,
        group,
        ++schemaGroupOrder,
        ConfigDef.Width.LONG,
        SCHEMA_GENERATION_VALUE_NAME_DISPLAY,
        Recommenders.visibleIf(SCHEMA_GENERATION_ENABLED_CONFIG, true)
    );
  }

  /**
   * Keys are numbered from 1 in the order they are defined here, which is also their order in
   * generated documentation; this order differs from the order of the constants above.
   */
  private static void addCsvConfigs(ConfigDef configDef) {
    final String group = "CSV configs";
    int csvConfigOrder = 0;

    final ConfigDef firstRowAsHeaderDef = configDef.define(
        CSV_FIRST_ROW_AS_HEADER_CONFIG,
        ConfigDef.Type.BOOLEAN,
        CSV_FIRST_ROW_AS_HEADER_DEFAULT,
        ConfigDef.Importance.MEDIUM,
        CSV_FIRST_ROW_AS_HEADER_DOC,
        group,
        ++csvConfigOrder,
        ConfigDef.Width.SHORT,
        CSV_FIRST_ROW_AS_HEADER_DISPLAY
    );
    // An int code with no validator; the default is 44.
    final ConfigDef separatorCharDef = firstRowAsHeaderDef.define(
        CSV_SEPARATOR_CHAR_CONFIG,
        ConfigDef.Type.INT,
        CSV_SEPARATOR_CHAR_DEFAULT,
        ConfigDef.Importance.LOW,
        CSV_SEPARATOR_CHAR_DOC,
        group,
        ++csvConfigOrder,
        ConfigDef.Width.SHORT,
        CSV_SEPARATOR_CHAR_DISPLAY
    );
    final ConfigDef caseSensitiveFieldNamesDef = separatorCharDef.define(
        CSV_CASE_SENSITIVE_FIELD_NAMES_CONFIG,
        ConfigDef.Type.BOOLEAN,
        CSV_CASE_SENSITIVE_FIELD_NAMES_DEFAULT,
        ConfigDef.Importance.LOW,
        CSV_CASE_SENSITIVE_FIELD_NAMES_DOC,
        group,
        ++csvConfigOrder,
        ConfigDef.Width.SHORT,
        CSV_CASE_SENSITIVE_FIELD_NAMES_DISPLAY
    );
    final ConfigDef useRfc4180ParserDef = caseSensitiveFieldNamesDef.define(
        CSV_USE_RFC_4180_PARSER_CONFIG,
        ConfigDef.Type.BOOLEAN,
        CSV_USE_RFC_4180_PARSER_DEFAULT,
        ConfigDef.Importance.LOW,
        CSV_USE_RFC_4180_PARSER_DOC,
        group,
        ++csvConfigOrder,
        ConfigDef.Width.SHORT,
        CSV_USE_RFC_4180_PARSER_DISPLAY
    );
    final ConfigDef escapeCharDef = useRfc4180ParserDef.define(
        CSV_ESCAPE_CHAR_CONFIG,
        ConfigDef.Type.INT,
        CSV_ESCAPE_CHAR_DEFAULT,
        ConfigDef.Importance.LOW,
        CSV_ESCAPE_CHAR_DOC,
        group,
        ++csvConfigOrder,
        ConfigDef.Width.SHORT,
        CSV_ESCAPE_CHAR_DISPLAY
    );
    // Apart from the null-field indicator, this is the only CSV key with a validator rather than
    // just type parsing. CharsetValidator runs on it during construction.
    final ConfigDef csvFileCharsetDef = escapeCharDef.define(
        CSV_FILE_CHARSET_CONFIG,
        ConfigDef.Type.STRING,
        CSV_FILE_CHARSET_DEFAULT,
        new CharsetValidator(),
        ConfigDef.Importance.LOW,
        CSV_FILE_CHARSET_DOC,
        group,
        ++csvConfigOrder,
        ConfigDef.Width.SHORT,
        CSV_FILE_CHARSET_DISPLAY);
    final ConfigDef csvIgnoreLeadingWhitespaceDef = csvFileCharsetDef.define(
        CSV_IGNORE_LEADING_WHITESPACE_CONFIG,
        ConfigDef.Type.BOOLEAN,
        CSV_IGNORE_LEADING_WHITESPACE_DEFAULT,
        ConfigDef.Importance.LOW,
        CSV_IGNORE_LEADING_WHITESPACE_DOC,
        group,
        ++csvConfigOrder,
        ConfigDef.Width.SHORT,
        CSV_IGNORE_LEADING_WHITESPACE_DISPLAY
    );
    final ConfigDef csvIgnoreQuotesDef = csvIgnoreLeadingWhitespaceDef.define(
        CSV_IGNORE_QUOTATIONS_CONFIG,
        ConfigDef.Type.BOOLEAN,
        CSV_IGNORE_QUOTATIONS_DEFAULT,
        ConfigDef.Importance.LOW,
        CSV_IGNORE_QUOTATIONS_DOC,
        group,
        ++csvConfigOrder,
        ConfigDef.Width.SHORT,
        CSV_IGNORE_QUOTATIONS_DISPLAY
    );
    final ConfigDef csvKeepCarriageReturnDef = csvIgnoreQuotesDef.define(
        CSV_KEEP_CARRIAGE_RETURN_CONFIG,
        ConfigDef.Type.BOOLEAN,
        CSV_KEEP_CARRIAGE_RETURN_DEFAULT,
        ConfigDef.Importance.LOW,
        CSV_KEEP_CARRIAGE_RETURN_DOC,
        group,
        ++csvConfigOrder,
        ConfigDef.Width.SHORT,
        CSV_KEEP_CARRIAGE_RETURN_DISPLAY
    );
    // The value must name a CSVReaderNullFieldIndicator constant, and the recommender offers those
    // same constants as choices.
    final ConfigDef csvNullFieldIndicatorDef = csvKeepCarriageReturnDef.define(
        CSV_NULL_FIELD_INDICATOR_CONFIG,
        Type.STRING,
        CSV_NULL_FIELD_INDICATOR_DEFAULT,
        Validators.oneOfUppercase(CSVReaderNullFieldIndicator.class),
        ConfigDef.Importance.LOW,
        CSV_NULL_FIELD_INDICATOR_DOC,
        group,
        ++csvConfigOrder,
        ConfigDef.Width.SHORT,
        CSV_NULL_FIELD_INDICATOR_DISPLAY,
        Recommenders.enumValues(CSVReaderNullFieldIndicator.class)
    );
    // The quote key is an int code, and like the separator and escape keys it has no validator.
    final ConfigDef csvQuoteCharDef = csvNullFieldIndicatorDef.define(
        CSV_QUOTE_CHAR_CONFIG,
        ConfigDef.Type.INT,
        CSV_QUOTE_CHAR_DEFAULT,
        ConfigDef.Importance.LOW,
        CSV_QUOTE_CHAR_DOC,
        group,
        ++csvConfigOrder,
        ConfigDef.Width.SHORT,
        CSV_QUOTE_CHAR_DISPLAY
    );
    final ConfigDef csvSkipLinesDef = csvQuoteCharDef.define(
        CSV_SKIP_LINES_CONFIG,
        ConfigDef.Type.INT,
        CSV_SKIP_LINES_DEFAULT,
        ConfigDef.Importance.LOW,
        CSV_SKIP_LINES_DOC,
        group,
        ++csvConfigOrder,
        ConfigDef.Width.SHORT,
        CSV_SKIP_LINES_DISPLAY
    );
    csvSkipLinesDef.define(
        CSV_STRICT_QUOTES_CONFIG,
        ConfigDef.Type.BOOLEAN,
        CSV_STRICT_QUOTES_DEFAULT,
        ConfigDef.Importance.LOW,
        CSV_STRICT_QUOTES_DOC,
        group,
        ++csvConfigOrder,
        ConfigDef.Width.SHORT,
        CSV_STRICT_QUOTES_DISPLAY
    );
  }

  /**
   * Defines two keys; the field key is shown only when the mode equals "FIELD", matching the doc's
   * rule that the field is read only in that mode.
   */
  private static void addTimestampConfigs(ConfigDef configDef) {
    final String group = "Timestamp";
    int timestampGroupOrder = 0;
    // Validated against TimestampMode names, and the same names are offered as choices.
    final ConfigDef timestampModeDef = configDef.define(
        TIMESTAMP_MODE_CONFIG,
        ConfigDef.Type.STRING,
        TIMESTAMP_MODE_DEFAULT,
        Validators.oneOfUppercase(TimestampMode.class),
        ConfigDef.Importance.MEDIUM,
        TIMESTAMP_MODE_DOC,
        group,
        ++timestampGroupOrder,
        ConfigDef.Width.LONG,
        TIMESTAMP_MODE_DISPLAY,
        Recommenders.enumValues(TimestampMode.class)
    );
    // Defaults to empty. Its visibility is decided by comparing the mode with
    // TimestampMode.FIELD.toString(), which is the enum name.
    timestampModeDef.define(
        TIMESTAMP_FIELD_CONFIG,
        ConfigDef.Type.STRING,
        TIMESTAMP_FIELD_DEFAULT,
        Importance.MEDIUM,
        TIMESTAMP_FIELD_DOC,
        group,
        ++timestampGroupOrder,
        ConfigDef.Width.LONG,
        TIMESTAMP_FIELD_DISPLAY,
        Recommenders.visibleIf(
            TIMESTAMP_MODE_CONFIG,
            TimestampMode.FIELD.toString()
        )
    );
  }

  private static void addGeneralConfigs(ConfigDef configDef) {
    String group = "General";
    int generalGroupOrder = 0;
    // No default argument is passed, so ConfigDef marks the topic as required.
    final ConfigDef kafkaTopicDef = configDef.define(
        KAFKA_TOPIC_CONFIG,
        ConfigDef.Type.STRING,
        ConfigDef.Importance.HIGH,
        KAFKA_TOPIC_DOC,
        group,
        ++generalGroupOrder,
        ConfigDef.Width.LONG,
        KAFKA_TOPIC_DISPLAY
    );
    // An int with no validator; the default is 1000.
    final ConfigDef batchSizeDef = kafkaTopicDef.define(
        BATCH_SIZE_CONFIG,
        ConfigDef.Type.INT,
        BATCH_SIZE_DEFAULT,
        Importance.MEDIUM,
        BATCH_SIZE_DOC,
        group,
        ++generalGroupOrder,
        ConfigDef.Width.LONG,
        BATCH_SIZE_DISPLAY
    );
    // A Type.LONG key with an int default; the constant's comment above explains the conversion.
    batchSizeDef.define(
        EMPTY_POLL_WAIT_MS_CONFIG,
        Type.LONG,
        EMPTY_POLL_WAIT_MS_DEFAULT,
        ConfigDef.Importance.LOW,
        EMPTY_POLL_WAIT_MS_DOC,
        group,
        ++generalGroupOrder,
        ConfigDef.Width.LONG,
        EMPTY_POLL_WAIT_MS_DISPLAY
    );
  }

  /**
   * Copies the standard client SSL definitions into this ConfigDef, with every name prefixed by
   * "ftps." and placed in the Security group.
   */
  private static void addSecurityConfigs(ConfigDef configDef) {
    String group = "Security";
    // A separate ConfigDef is needed because addClientSslSupport defines unprefixed names;
    // embedding it then adds the prefixed copies.
    final ConfigDef sslDef = new ConfigDef();
    SslConfigs.addClientSslSupport(sslDef);
    // The starting ordinal is the current key count. General (3), schema (6), timestamp (2), file
    // server (6) and file system (10) keys are defined by this point, so the embedded keys are
    // numbered from 27.
    configDef.embed(
        CONNECTION_SSL_CONFIG_PREFIX,
        group,
        configDef.configKeys().size(),
        sslDef
    );
  }

  /**
   * Defines ten keys numbered 1 to 10; the input path is required, while the error and finished
   * paths default to empty.
   */
  private static void addFileSystemConfigs(ConfigDef configDef) {
    String group = "File System";
    int fileSystemGroupOrder = 0;
    // Required, because no default value is passed.
    final ConfigDef inputPathDef = configDef.define(
        INPUT_PATH_CONFIG,
        ConfigDef.Type.STRING,
        Importance.HIGH,
        INPUT_PATH_DOC,
        group,
        ++fileSystemGroupOrder,
        ConfigDef.Width.LONG,
        INPUT_PATH_DISPLAY
    );
    // The ".+" default applies when no pattern is given.
    final ConfigDef inputPatternDef = inputPathDef.define(
        INPUT_FILE_PATTERN_CONFIG,
        ConfigDef.Type.STRING,
        INPUT_FILE_PATTERN_DEFAULT,
        ConfigDef.Importance.HIGH,
        INPUT_FILE_PATTERN_DOC,
        group,
        ++fileSystemGroupOrder,
        ConfigDef.Width.LONG,
        INPUT_FILE_PATTERN_DISPLAY
    );
    final ConfigDef errorPathDef = inputPatternDef.define(
        ERROR_PATH_CONFIG,
        ConfigDef.Type.STRING,
        ERROR_PATH_DEFAULT,
        ConfigDef.Importance.HIGH,
        ERROR_PATH_DOC,
        group,
        ++fileSystemGroupOrder,
        ConfigDef.Width.LONG,
        ERROR_PATH_DISPLAY
    );
    final ConfigDef finishedPathDef = errorPathDef.define(
        FINISHED_PATH_CONFIG,
        ConfigDef.Type.STRING,
        FINISHED_PATH_DEFAULT,
        ConfigDef.Importance.HIGH,
        FINISHED_PATH_DOC,
        group,
        ++fileSystemGroupOrder,
        ConfigDef.Width.LONG,
        FINISHED_PATH_DISPLAY
    );
    // Validated against BehaviorOnError names and offered as FAIL, IGNORE or LOG.
    final ConfigDef behaviorOnErrorDef = finishedPathDef.define(
        BEHAVIOR_ON_ERROR_CONFIG,
        ConfigDef.Type.STRING,
        BEHAVIOR_ON_ERROR_DEFAULT.toString(),
        Validators.oneOfUppercase(BehaviorOnError.class),
        ConfigDef.Importance.MEDIUM,
        BEHAVIOR_ON_ERROR_DOC,
        group,
        ++fileSystemGroupOrder,
        ConfigDef.Width.SHORT,
        BEHAVIOR_ON_ERROR_DISPLAY,
        Recommenders.enumValues(BehaviorOnError.class)
    );
    final ConfigDef schemalessJsonParsingDef = behaviorOnErrorDef.define(
        SCHEMALESS_JSON_PARSING_CONFIG,
        ConfigDef.Type.BOOLEAN,
        SCHEMALESS_JSON_PARSING_DEFAULT,
        ConfigDef.Importance.MEDIUM,
        SCHEMALESS_JSON_PARSING_DOC,
        group,
        ++fileSystemGroupOrder,
        ConfigDef.Width.SHORT,
        SCHEMALESS_JSON_PARSING_DISPLAY
    );
    // A plain boolean defaulting to false; it also controls visibility of the parser type key
    // through ParserTypeRecommender.
    final ConfigDef ignoreFileExtensionDef = schemalessJsonParsingDef.define(
        IGNORE_FILE_EXTENSION_CONFIG,
        ConfigDef.Type.BOOLEAN,
        IGNORE_FILE_EXTENSION_DEFAULT,
        ConfigDef.Importance.MEDIUM,
        IGNORE_FILE_EXTENSION_DOC,
        group,
        ++fileSystemGroupOrder,
        ConfigDef.Width.SHORT,
        IGNORE_FILE_EXTENSION_DISPLAY
    );
    // Uses ParserTypeRecommender instead of a stock recommender, so the key is hidden unless file
    // extensions are being ignored.
    final ConfigDef parserTypeDef = ignoreFileExtensionDef.define(
        PARSER_TYPE_CONFIG,
        ConfigDef.Type.STRING,
        PARSER_TYPE_DEFAULT.toString(),
        Validators.oneOfUppercase(ParserType.class),
        ConfigDef.Importance.MEDIUM,
        PARSER_TYPE_DOC,
        group,
        ++fileSystemGroupOrder,
        ConfigDef.Width.MEDIUM,
        PARSER_TYPE_DISPLAY,
        new ParserTypeRecommender()
    );
    // Validated against CleanupPolicy names and offered as NONE, DELETE or MOVE.
    final ConfigDef cleanupPolicyDef = parserTypeDef.define(
        CLEANUP_POLICY_CONFIG,
        ConfigDef.Type.STRING,
        CLEANUP_POLICY_DEFAULT.toString(),
        Validators.oneOfUppercase(CleanupPolicy.class),
        ConfigDef.Importance.MEDIUM,
        CLEANUP_POLICY_DOC,
        group,
        ++fileSystemGroupOrder,
        ConfigDef.Width.SHORT,
        CLEANUP_POLICY_DISPLAY,
        Recommenders.enumValues(CleanupPolicy.class)
    );
    // A Type.LONG key with a long default; negative ages fail Validators.atLeast(0).
    cleanupPolicyDef.define(
        FILE_MINIMUM_AGE_MS_CONFIG,
        ConfigDef.Type.LONG,
        FILE_MINIMUM_AGE_MS_DEFAULT,
        Validators.atLeast(0),
        ConfigDef.Importance.MEDIUM,
        FILE_MINIMUM_AGE_MS_DOC,
        group,
        ++fileSystemGroupOrder,
        ConfigDef.Width.LONG,
        FILE_MINIMUM_AGE_MS_DISPLAY
    );
  }

  /**
   * Defines six connection keys; host, username and password have no defaults and are therefore
   * required.
   */
  private static void addFileServerConfigs(ConfigDef configDef) {
    String group = "File server connection";
    int fileServerGroupOrder = 0;
    final ConfigDef hostDef = configDef.define(
        FTPS_HOST_CONFIG,
        ConfigDef.Type.STRING,
        Importance.HIGH,
        FTPS_HOST_DOC,
        group,
        ++fileServerGroupOrder,
        ConfigDef.Width.LONG,
        FTPS_HOST_DISPLAY
    );
    final ConfigDef usernameDef = hostDef.define(
        FTPS_USERNAME_CONFIG,
        ConfigDef.Type.STRING,
        Importance.HIGH,
        FTPS_USERNAME_DOC,
        group,
        ++fileServerGroupOrder,
        ConfigDef.Width.LONG,
        FTPS_USERNAME_DISPLAY
    );
    final ConfigDef passwordDef = usernameDef.define(
        FTPS_PASSWORD_CONFIG,
        ConfigDef.Type.PASSWORD,
        Importance.HIGH,
        FTPS_PASSWORD_DOC,
        group,
        ++fileServerGroupOrder,
        ConfigDef.Width.LONG,
        FTPS_PASSWORD_DISPLAY
    );
    // Validators.atLeast(0) rejects negative port numbers.
    final ConfigDef portDef = passwordDef.define(
        FTPS_PORT_CONFIG,
        ConfigDef.Type.INT,
        FTPS_PORT_DEFAULT,
        Validators.atLeast(0),
        ConfigDef.Importance.MEDIUM,
        FTPS_PORT_DOC,
        group,
        ++fileServerGroupOrder,
        ConfigDef.Width.LONG,
        FTPS_PORT_DISPLAY
    );
    // Validated against SecurityMode names and offered as EXPLICIT or IMPLICIT.
    final ConfigDef securityModeDef = portDef.define(
        FTPS_SECURITY_MODE_CONFIG,
        ConfigDef.Type.STRING,
        FTPS_SECURITY_MODE_DEFAULT.toString(),
        Validators.oneOfUppercase(SecurityMode.class),
        ConfigDef.Importance.LOW,
        FTPS_SECURITY_MODE_DOC,
        group,
        ++fileServerGroupOrder,
        ConfigDef.Width.LONG,
        FTPS_SECURITY_MODE_DISPLAY,
        Recommenders.enumValues(SecurityMode.class)
    );
    // TimeZoneValidator rejects any ID not listed by TimeZone.getAvailableIDs(), and the
    // recommender offers exactly that list, so suggestions and validation agree.
    securityModeDef.define(
        FTPS_SERVER_TIMEZONE,
        ConfigDef.Type.STRING,
        FTPS_SERVER_TIMEZONE_DEFAULT,
        new TimeZoneValidator(),
        ConfigDef.Importance.LOW,
        FTPS_SERVER_TIMEZONE_DOC,
        group,
        ++fileServerGroupOrder,
        ConfigDef.Width.MEDIUM,
        FTPS_SERVER_TIMEZONE_DISPLAY,
        Recommenders.anyOf((Object[]) TimeZone.getAvailableIDs())
    );
  }

  /**
   * Prints the whole definition as reStructuredText on standard output, including the embedded SSL
   * and license keys; it builds no instance and reads no properties.
   */
  public static void main(String[] args) {
    System.out.println(CONFIG.toEnrichedRst());
  }

  /**
   * Returns whatever setKeySchema stored, or null if it was never called.
   */
  public Schema keySchema() {
    return keySchema;
  }

  public void setKeySchema(Schema keySchema) {
    this.keySchema = keySchema;
  }

  /**
   * Returns whatever setValueSchema stored, or null if it was never called.
   */
  public Schema valueSchema() {
    return valueSchema;
  }

  public void setValueSchema(Schema valueSchema) {
    this.valueSchema = valueSchema;
  }

  /**
   * Rebuilds a standalone SSL ConfigDef and parses only the original properties that start with
   * "ftps.", with that prefix removed. For example, ftps.ssl.truststore.location becomes
   * ssl.truststore.location, while ftps.host becomes "host"; the SSL definition does not declare
   * "host", so it is left out of the result. SSL keys that were not supplied come back with their
   * library defaults.
   */
  public Map<String, Object> sslConfigs() {
    final ConfigDef sslDef = new ConfigDef();
    SslConfigs.addClientSslSupport(sslDef);
    // originalsWithPrefix reads the raw originals, so the values are parsed and validated again
    // here against the SSL definition, and a bad value throws ConfigException from this call.
    return sslDef.parse(originalsWithPrefix(CONNECTION_SSL_CONFIG_PREFIX));
  }

  /**
   * The constant names are also the accepted strings for the parser type key; the recommender
   * lists all of them.
   */
  public enum ParserType {
    TXT, JSON, CSV;
  }

  /**
   * The accepted values of the cleanup policy key; NONE is the default.
   */
  public enum CleanupPolicy {
    NONE,
    DELETE,
    MOVE;
  }

  /**
   * The accepted values of the error behaviour key; LOG is the default.
   */
  public enum BehaviorOnError {
    FAIL,
    IGNORE,
    LOG;
  }

  /**
   * The accepted values of the timestamp mode key; FIELD also controls whether the timestamp field
   * key is visible.
   */
  public enum TimestampMode {
    FIELD,
    FILE_TIME,
    PROCESS_TIME
  }

  /**
   * The accepted values of the security mode key; EXPLICIT is the default.
   */
  public enum SecurityMode {
    EXPLICIT,
    IMPLICIT;
  }

  /**
   * Accepts a value only if Charset.forName resolves it, so which names pass depends on the
   * charsets available in the running JVM.
   */
  private static class CharsetValidator implements ConfigDef.Validator {

    @Override
    public void ensureValid(String name, Object charset) {
      try {
        // The result is discarded, because the call is made only for its exceptions. The cast sits
        // inside the try, so a non-String value is also reported as a ConfigException.
        Charset.forName((String) charset);
      } catch (Exception e) {
        // The original exception is kept as the cause, which preserves whether the name was
        // illegal or merely unsupported.
        throw new ConfigException(
            String.format("Charset '%s' is invalid for %s", charset, name),
            e
        );
      }
    }

    /**
     * ConfigDef shows a validator's toString as the valid-values text in generated documentation.
     */
    @Override
    public String toString() {
      return "Should be a valid charset such as UTF-8, UTF-16, IBM01147 etc.";
    }
  }

  private static class TimeZoneValidator implements ConfigDef.Validator {

    @Override
    public void ensureValid(String name, Object timeZone) {
      // ArrayUtils.contains compares with equals, so the match is exact and case-sensitive. A null
      // or non-String value is never found and is therefore rejected.
      if (!ArrayUtils.contains(TimeZone.getAvailableIDs(), timeZone)) {
        throw new ConfigException(
            String.format("TimeZone '%s' is invalid for %s", timeZone, name)
        );
      }
    }

    @Override
    public String toString() {
      // Appears as the valid-values text for the timezone key in generated documentation.
      return "Should be one of the identifiers used by ``java.util.TimeZone`` to refer to time "
             + "zones, for example, America/Chicago or UTC.";
    }
  }

  /**
   * Supplies the choices and the visibility for the parser type key.
   */
  private static class ParserTypeRecommender implements ConfigDef.Recommender {

    @Override
    public List<Object> validValues(String name, Map<String, Object> parsedConfig) {
      // The list is rebuilt from ParserType.values() on every call, so it always holds TXT, JSON
      // and CSV, whatever else is configured.
      ArrayList<Object> validValues = new ArrayList<>();
      for (ParserType parserType : ParserType.values()) {
        validValues.add(parserType.toString());
      }
      return validValues;
    }

    @Override
    public boolean visible(String name, Map<String, Object> parsedConfig) {
      // The parser type key is shown only while ftps.ignore.file.extension is true. parsedConfig
      // holds already-parsed values, so the entry is a Boolean that unboxes directly.
      return (boolean) parsedConfig.get(IGNORE_FILE_EXTENSION_CONFIG);
    }
  }
}
