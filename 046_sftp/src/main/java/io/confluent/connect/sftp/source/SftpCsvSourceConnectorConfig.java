/*
 * Defines the CSV parsing settings on top of the source schema settings and turns them into an
 * opencsv parser and reader. createCsvParserBuilder picks a parser from the separator and the RFC
 * 4180 flag. createCsvReaderBuilder wraps a Reader with that parser and adds the skip-lines and
 * carriage-return settings. The remaining getters expose the charset, header and prevalidation
 * flags. Character settings are stored as integer code points and turned back into chars when they
 * are read.
 */
package io.confluent.connect.sftp.source;

import com.github.jcustenborder.kafka.connect.utils.config.ConfigKeyBuilder;
import com.github.jcustenborder.kafka.connect.utils.config.ValidEnum;
import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.ICSVParser;
import com.opencsv.RFC4180ParserBuilder;
import com.opencsv.enums.CSVReaderNullFieldIndicator;

import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;

/**
 * Configuration of the CSV source: how the rows of a file are split into columns.
 */
public class SftpCsvSourceConnectorConfig extends SftpSourceConnectorConfig {
  public static final String CSV_SKIP_LINES_CONF = "csv.skip.lines";
  public static final String CSV_SEPARATOR_CHAR_CONF = "csv.separator.char";
  public static final String CSV_QUOTE_CHAR_CONF = "csv.quote.char";
  public static final String CSV_ESCAPE_CHAR_CONF = "csv.escape.char";
  public static final String CSV_STRICT_QUOTES_CONF = "csv.strict.quotes";
  public static final String CSV_IGNORE_LEADING_WHITESPACE_CONF = "csv.ignore.leading.whitespace";
  public static final String CSV_IGNORE_QUOTATIONS_CONF = "csv.ignore.quotations";
  public static final String CSV_KEEP_CARRIAGE_RETURN_CONF = "csv.keep.carriage.return";
  public static final String CSV_NULL_FIELD_INDICATOR_CONF = "csv.null.field.indicator";
  public static final String CSV_FIRST_ROW_AS_HEADER_CONF = "csv.first.row.as.header";
  public static final String CSV_CHARSET_CONF = "csv.file.charset";
  public static final String CSV_USE_RFC_4180_PARSER_CONF = "csv.rfc.4180.parser.enabled";
  public static final String CSV_PREVALIDATE_ENTIRE_FILE_SCHEMA_CONF = "csv.prevalidate.entire.file.schema";
  public static final String GROUP_CSV = "CSV Parsing";

  /**
   * isTask is passed up to the base config, which parses the configured key and value schemas only
   * for a task.
   */
  public SftpCsvSourceConnectorConfig(boolean isTask, Map<String, ?> settings) {
    super(isTask, conf(), settings);
  }

  public static ConfigDef conf() {
    return appendConnectorSpecificConfigDef(SftpSourceConnectorConfig.config());
  }

  /**
   * Each key goes into the CSV Parsing group with low importance. The null field indicator key is
   * built by hand because it needs an enum validator, so only the names of
   * CSVReaderNullFieldIndicator pass validation.
   */
  static ConfigDef appendConnectorSpecificConfigDef(ConfigDef configDef) {
    return configDef
        .define(key(CSV_SKIP_LINES_CONF, Type.INT, 0,
            "Number of lines to skip in the beginning of the file."))
        .define(key(CSV_SEPARATOR_CHAR_CONF, Type.INT, (int) ',',
            "The character that separates each field, as an integer: 44 (,) for CSV, 9 (tab) for TSV. "
                + "0 selects the RFC 4180 parser."))
        .define(key(CSV_QUOTE_CHAR_CONF, Type.INT, (int) '"',
            "The character that is used to quote a field, as an integer."))
        .define(key(CSV_ESCAPE_CHAR_CONF, Type.INT, (int) '\\',
            "The character used to escape special characters, as an integer."))
        .define(key(CSV_STRICT_QUOTES_CONF, Type.BOOLEAN, false,
            "Sets the strict quotes setting: characters outside the quotes are ignored."))
        .define(key(CSV_IGNORE_LEADING_WHITESPACE_CONF, Type.BOOLEAN, true,
            "Sets the ignore leading whitespace setting: whitespace in front of a quote is ignored."))
        .define(key(CSV_IGNORE_QUOTATIONS_CONF, Type.BOOLEAN, false,
            "Sets the ignore quotations mode: quotations are treated as plain characters."))
        .define(key(CSV_KEEP_CARRIAGE_RETURN_CONF, Type.BOOLEAN, false,
            "Flag to determine if the carriage return at the end of the line should be maintained."))
        .define(ConfigKeyBuilder.of(CSV_NULL_FIELD_INDICATOR_CONF, Type.STRING)
            .documentation("Indicator to determine how the CSV Reader can determine if a field is null: "
                + "EMPTY_SEPARATORS, EMPTY_QUOTES, BOTH or NEITHER.")
            .importance(Importance.LOW)
            .defaultValue(CSVParser.DEFAULT_NULL_FIELD_INDICATOR.name())
            .validator(ValidEnum.of(CSVReaderNullFieldIndicator.class))
            .group(GROUP_CSV)
            .build())
        .define(key(CSV_FIRST_ROW_AS_HEADER_CONF, Type.BOOLEAN, false,
            "Flag to indicate if the first row of data contains the header of the file; the "
                + "columns are then matched to the schema's fields by these names."))
        .define(key(CSV_CHARSET_CONF, Type.STRING, "UTF-8", "Character set to read the file with."))
        .define(key(CSV_USE_RFC_4180_PARSER_CONF, Type.BOOLEAN, false,
            "Flag to use the RFC 4180 parser instead of the default one."))
        .define(key(CSV_PREVALIDATE_ENTIRE_FILE_SCHEMA_CONF, Type.BOOLEAN, false,
            "Flag to check every row of a file against the schema before its first batch is "
                + "returned, so that a file with a short row fails as a whole."));
  }

  private static ConfigDef.ConfigKey key(String name, Type type, Object defaultValue, String doc) {
    return ConfigKeyBuilder.of(name, type)
        .documentation(doc)
        .importance(Importance.LOW)
        .defaultValue(defaultValue)
        .group(GROUP_CSV)
        .build();
  }

  /**
   * Casts the stored integer to a char, so 9 gives a tab and 44 a comma. Values above 65535 keep
   * only their low 16 bits after the cast.
   */
  private char charOf(String key) {
    return (char) getInt(key).intValue();
  }

  /**
   * Despite the name, this returns a built parser. A separator of 0 or the RFC 4180 flag selects
   * RFC4180ParserBuilder, which is given only the quote, separator and null indicator; the escape,
   * strict-quotes, leading-whitespace and ignore-quotations settings then have no effect.
   * Otherwise CSVParserBuilder receives every setting.
   */
  public ICSVParser createCsvParserBuilder() {
    // The key's validator limits the setting to this enum's names, so valueOf finds a constant.
    CSVReaderNullFieldIndicator nullFieldIndicator =
        CSVReaderNullFieldIndicator.valueOf(getString(CSV_NULL_FIELD_INDICATOR_CONF));
    // Example: csv.separator.char=0 with the flag false still takes this branch. The separator
    // below swaps the 0 for opencsv's default separator, a comma, so "1,ann" still splits into two
    // columns.
    if (charOf(CSV_SEPARATOR_CHAR_CONF) == '\0' || getBoolean(CSV_USE_RFC_4180_PARSER_CONF)) {
      return new RFC4180ParserBuilder()
          .withQuoteChar(charOf(CSV_QUOTE_CHAR_CONF))
          .withSeparator(charOf(CSV_SEPARATOR_CHAR_CONF) == '\0'
              ? ICSVParser.DEFAULT_SEPARATOR : charOf(CSV_SEPARATOR_CHAR_CONF))
          .withFieldAsNull(nullFieldIndicator)
          .build();
    }
    return new CSVParserBuilder()
        .withEscapeChar(charOf(CSV_ESCAPE_CHAR_CONF))
        .withIgnoreLeadingWhiteSpace(getBoolean(CSV_IGNORE_LEADING_WHITESPACE_CONF))
        .withIgnoreQuotations(getBoolean(CSV_IGNORE_QUOTATIONS_CONF))
        .withQuoteChar(charOf(CSV_QUOTE_CHAR_CONF))
        .withSeparator(charOf(CSV_SEPARATOR_CHAR_CONF))
        .withStrictQuotes(getBoolean(CSV_STRICT_QUOTES_CONF))
        .withFieldAsNull(nullFieldIndicator)
        .build();
  }

  /**
   * The caller owns the Reader and should pass the parser from createCsvParserBuilder. The reader
   * drops csv.skip.lines lines from the start of the stream before returning rows. The
   * carriage-return flag decides whether a \r that ends a line stays in the last field.
   */
  public CSVReaderBuilder createCsvReaderBuilder(Reader reader, ICSVParser parser) {
    return new CSVReaderBuilder(reader)
        .withCSVParser(parser)
        .withSkipLines(getInt(CSV_SKIP_LINES_CONF))
        .withKeepCarriageReturn(getBoolean(CSV_KEEP_CARRIAGE_RETURN_CONF));
  }

  /**
   * The charset name is checked only here, not when the config is validated. An unknown name
   * therefore fails with Charset.forName's unchecked exception at first use.
   */
  public Charset charset() {
    return Charset.forName(getString(CSV_CHARSET_CONF));
  }

  /**
   * When true, the schema generator names the columns after this row's cells instead of column01,
   * column02, and so on.
   */
  public boolean firstRowAsHeader() {
    return getBoolean(CSV_FIRST_ROW_AS_HEADER_CONF);
  }

  public boolean isPreValidateEntireFileSchema() {
    return getBoolean(CSV_PREVALIDATE_ENTIRE_FILE_SCHEMA_CONF);
  }
}
