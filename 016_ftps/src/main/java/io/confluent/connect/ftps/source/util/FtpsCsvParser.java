/*
 * Parses CSV files into Connect records with opencsv, reading the stream opened by the base class
 * in the configured charset. The key and value schemas are either generated from the first row,
 * peeked without consuming it, or parsed from the key.schema and value.schema JSON settings. An
 * optional header row is then consumed. process() reads up to batch.size rows, maps each column to
 * the value-schema field at the same index, copies matching columns into the key, and numbers each
 * record by its zero-based data-row index. skipRecords uses the same line count to resume a file.
 */
package io.confluent.connect.ftps.source.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.github.jcustenborder.kafka.connect.utils.data.Parser;
import com.github.jcustenborder.kafka.connect.utils.jackson.ObjectMapperFactory;
import com.google.common.base.Joiner;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.ICSVParser;
import com.opencsv.RFC4180ParserBuilder;
import com.opencsv.enums.CSVReaderNullFieldIndicator;
import com.opencsv.exceptions.CsvValidationException;

import io.confluent.connect.ftps.FtpsSourceConnectorConfig;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpsCsvParser extends AbstractFtpsParser {

  private static final Logger log = LoggerFactory.getLogger(FtpsCsvParser.class);
  private final CSVReader csvReader;
  /**
   * Converts each column string to the type of its schema field.
   */
  private final Parser parser = new Parser();
  /**
   * Column names in value-schema order. Column i of a row maps to fieldNames[i], and rows with
   * fewer columns than this are skipped.
   */
  String[] fieldNames;

  public FtpsCsvParser(FtpsSourceConnectorConfig config, String fileToParse) {
    super(config, fileToParse);
    // The reader is built first because schema generation peeks at its first row. Peeking does not
    // consume the row, so the header readNext below still removes it.
    CSVReaderBuilder csvReaderBuilder = createCsvReaderBuilder();
    csvReader = csvReaderBuilder.build();
    if (config.getBoolean("schema.generation.enabled")) {
      configureSchema();
    } else {
      try {
        // Without schema generation, both settings must hold JSON Connect schemas. A parse failure
        // stops construction with a ConnectException.
        config.setKeySchema(
            ObjectMapperFactory.INSTANCE.readValue(
                config.getString("key.schema"),
                Schema.class
            )
        );
        config.setValueSchema(
            ObjectMapperFactory.INSTANCE.readValue(
                config.getString("value.schema"),
                Schema.class
            )
        );
        fieldNames = getFieldNamesFromValueSchema();
      } catch (JsonProcessingException e) {
        log.error("Error when trying to set the key and value schema for file {}", fileToParse, e);
        throw new ConnectException(
            String.format("Error when trying to set the key and value schema for file %s", fileToParse), e
        );
      }
    }

    if (config.getBoolean("ftps.csv.first.row.as.header")) {
      try {
        // Consumes the header row, so process() and skipRecords start at data rows and the
        // reader's line count already includes this line.
        csvReader.readNext();
      } catch (IOException | CsvValidationException e) {
        log.error("Error when trying to parse the file {}", fileToParse, e);
        throw new ConnectException(
            String.format("Error when trying to parse the file %s", fileToParse), e
        );
      }
    }
  }

  /**
   * Create the CSV parser: the RFC4180 parser when it is enabled in the config or no
   * separator char is set, otherwise the default opencsv parser.
   *
   * @param config FtpsSourceConnectorConfig config
   * @return an ICSVParser or RFC4180Parser
   */
  private ICSVParser createCsvParser(FtpsSourceConnectorConfig config) {
    boolean useRFC4180Parser = config.getBoolean(
        "ftps.csv.rfc.4180.parser.enabled"
    );
    char separatorChar = (char) config.getInt("ftps.csv.separator.char").intValue();
    char quoteChar = (char) config.getInt("ftps.csv.quote.char").intValue();
    CSVReaderNullFieldIndicator nullFieldIndicator = getNullFieldIndicator(config);

    ICSVParser csvParser;
    // A separator of 0 in the config selects the RFC 4180 parser. That branch ignores the escape,
    // leading-whitespace, ignore-quotations and strict-quotes settings.
    if (separatorChar == '\0' || useRFC4180Parser) {
      csvParser = new RFC4180ParserBuilder()
          .withQuoteChar(quoteChar)
          .withSeparator(separatorChar)
          .withFieldAsNull(nullFieldIndicator)
          .build();

    } else {
      char escapeChar = (char) config.getInt("ftps.csv.escape.char").intValue();
      boolean ignoreLeadingWhitespace = config.getBoolean(
          "ftps.csv.ignore.leading.whitespace"
      );
      boolean ignoreQuotations = config.getBoolean(
          "ftps.csv.ignore.quotations"
      );
      boolean strictQuotes = config.getBoolean(
          "ftps.csv.strict.quotes"
      );

      csvParser = new CSVParserBuilder()
          .withEscapeChar(escapeChar)
          .withIgnoreLeadingWhiteSpace(ignoreLeadingWhitespace)
          .withIgnoreQuotations(ignoreQuotations)
          .withQuoteChar(quoteChar)
          .withSeparator(separatorChar)
          .withStrictQuotes(strictQuotes)
          .withFieldAsNull(nullFieldIndicator)
          .build();
    }
    return csvParser;
  }

  private static CSVReaderNullFieldIndicator getNullFieldIndicator(FtpsSourceConnectorConfig config) {
    // valueOf throws IllegalArgumentException for a value that names no constant.
    String nullFieldIndicator = config.getString("ftps.csv.null.field.indicator");
    // The setting names an enum constant in any case, as its validator accepts.
    return CSVReaderNullFieldIndicator.valueOf(nullFieldIndicator.toUpperCase(Locale.ROOT));
  }

  @Override
  public void skipRecords(Long lastOffset) {
    log.trace("Found previous offset. Skipping {} line(s).", lastOffset.intValue());

    try {
      // Stops at end of file or once getLinesRead() reaches lastOffset, plus one line for a header
      // row. For example, lastOffset 3 stops after the reader has counted 3 lines, or 4 with a
      // header.
      long lastLine =
          config.getBoolean("ftps.csv.first.row.as.header") ? lastOffset + 1 : lastOffset;
      // readNext runs before the line check, so the row read when the check fails is consumed too.
      // lastOffset 0 without a header still skips one row.
      while (csvReader.readNext() != null && csvReader.getLinesRead() < lastLine) {
        log.trace("Skipped row");
      }
    } catch (IOException | CsvValidationException e) {
      log.error("Error when trying to parse the file {}", fileToParse, e);
      throw new ConnectException(String.format("Error when trying to parse the file %s", fileToParse), e);
    }
  }

  @Override
  protected Logger getLogger() {
    return log;
  }

  /**
   * If schema.generation.enabled is true, we create a new schema
   * based off the first row.
   */
  private void configureSchema() {
    try {
      // This is the first row after any skipped lines, which is the header row when one is
      // configured.
      String[] row = csvReader.peek();
      log.info("Updating to a new schema for CSV file {}", fileToParse);
      updateCsvSchema(row);
      fieldNames = getFieldNamesFromValueSchema();
    } catch (IOException e) {
      log.error("Error when trying to configure schema for the file {}", fileToParse, e);
      throw new ConnectException(
          String.format("Error when trying to configure schema for the file %s", fileToParse), e
      );
    }
  }


  /**
   * Sets the key schema and value schema by generating the schema
   * based on the values in the given row.
   *
   * @param row row used to generate the schema
   */
  private void updateCsvSchema(final String[] row) {
    // The generator returns the key schema as the entry key and the value schema as the entry
    // value. Both are set on the config that process() and parseRow read from.
    Map.Entry<Schema, Schema> map = FtpsSchemaGenerator.generateSchemaForCsv(row, config);
    config.setKeySchema(map.getKey());
    config.setValueSchema(map.getValue());
  }

  /**
   * Get field names from the schema in schema order.
   *
   * @return String array of fieldNames
   */
  private String[] getFieldNamesFromValueSchema() {
    Schema valueSchema = config.valueSchema();
    // A null value schema leaves fieldNames null.
    if (valueSchema == null) {
      return null;
    }
    log.trace("Using fields from schema {}", valueSchema.name());
    String[] fieldNames = new String[valueSchema.fields().size()];
    int index = 0;
    for (Field field : valueSchema.fields()) {
      fieldNames[index++] = field.name();
    }

    if (log.isDebugEnabled()) {
      log.debug("Field names from schema order. fields = {}", Joiner.on(", ").join(fieldNames));
    }
    return fieldNames;
  }

  /**
   * Process the CSV rows into a SourceRecord list based on the schema specified in the config.
   *
   * @return SourceRecord list
   */
  public List<SourceRecord> process() {

    // Reads until batch.size records or end of file. An empty list at end of file is what tells
    // the task the file is done.
    final int batchSize = config.getInt("batch.size");
    List<SourceRecord> records = new ArrayList<>(batchSize);
    String[] row = null;

    while (records.size() < batchSize) {
      try {
        row = csvReader.readNext();
      } catch (IOException | CsvValidationException e) {
        log.error("Error when trying to parse the file {}", fileToParse, e);
        throw new ConnectException(String.format("Error when trying to parse the file %s", fileToParse), e);
      }

      if (null == row) {
        break;
      }

      final Struct keyStruct = new Struct(config.keySchema());
      final Struct valueStruct = new Struct(config.valueSchema());

      // Short rows are skipped without counting toward the batch. Columns beyond fieldNames.length
      // are ignored by parseRow.
      if (row.length < fieldNames.length) {
        log.warn(
            "Row {} in {} skipped since it contains {} entries while the number of columns is {}",
            csvReader.getLinesRead(),
            fileToParse,
            row.length,
            fieldNames.length
        );
        continue;
      }

      parseRow(row, valueStruct, keyStruct);

      this.recordOffset = csvReader.getLinesRead() - 1L;
      if (config.getBoolean("ftps.csv.first.row.as.header")) {
        this.recordOffset--;
      }

      // The timestamp is computed per record, so in FILE_TIME mode every record opens its own
      // connection.
      records.add(
          createRecord(
              new SchemaAndValue(keyStruct.schema(), keyStruct),
              new SchemaAndValue(valueStruct.schema(), valueStruct),
              getTimestamp(valueStruct),
              this.recordOffset
          )
      );
      log.trace("Processed {} lines of {}", csvReader.getLinesRead(), fileToParse);
    }
    return records;
  }

  private CSVReaderBuilder createCsvReaderBuilder() {
    try {
      // An unknown charset name throws UnsupportedEncodingException, which is rethrown as a
      // ConnectException.
      InputStreamReader inputStreamReader =
          new InputStreamReader(inputStream, config.getString("ftps.csv.file.charset"));
      ICSVParser csvParser = createCsvParser(config);
      boolean keepCarriageReturn = config.getBoolean("ftps.csv.keep.carriage.return");

      final int skipLines = config.getInt("ftps.csv.skip.lines");
      // The same null-field indicator is set on the reader as on the parser built above.
      final CSVReaderNullFieldIndicator nullFieldIndicator = getNullFieldIndicator(config);
      return new CSVReaderBuilder(inputStreamReader)
          .withCSVParser(csvParser)
          .withKeepCarriageReturn(keepCarriageReturn)
          .withSkipLines(skipLines)
          .withFieldAsNull(nullFieldIndicator);
    } catch (UnsupportedEncodingException e) {
      log.error("Error when trying to set file charset for {}", fileToParse, e);
      throw new ConnectException(String.format("Error when trying to set file charset for %s", fileToParse), e);
    }
  }

  private void parseRow(
      String[] row,
      Struct valueStruct,
      Struct keyStruct
  ) {
    // Extract fields from value and append to the key
    Schema valueSchema = config.valueSchema();
    Schema keySchema = config.keySchema();
    String fieldValue;
    // Relies on process() having checked that row.length >= fieldNames.length, so row[i] is always
    // in range here.
    for (int i = 0; i < fieldNames.length; i++) {
      String fieldName = fieldNames[i];
      fieldValue = row[i];

      log.trace("Processing field {}", fieldName);
      log.trace("Field value = '{}'", fieldValue);

      Field field = valueSchema.field(fieldName);
      if (field != null) {
        log.trace("Output = '{}'", fieldValue);
        // Each value is parsed into the type of its schema field, so a Timestamp field holds the
        // Date that the FIELD timestamp mode reads.
        valueStruct.put(field, parser.parseString(field.schema(), fieldValue));
      } else {
        log.trace("Field {} is not defined in the schema.", fieldName);
      }

      // Also set the field in the key if the key schema defines it
      field = keySchema.field(fieldName);
      // A key field gets the same parsed column as the value field of that name. Key fields with
      // no matching column stay unset, apart from filePath.
      if (field != null) {
        log.trace("Setting key field '{}' to '{}'", field.name(), fieldValue);
        keyStruct.put(field, parser.parseString(field.schema(), fieldValue));
      }
    }

    Field field = keySchema.field("filePath");
    // A key field named filePath gets the path of the file being parsed, stored as is and not
    // passed through the type parser.
    if (field != null) {
      log.trace("Setting key field 'filepath' to '{}'", fileToParse);
      keyStruct.put(field, fileToParse);
    }
  }
}
