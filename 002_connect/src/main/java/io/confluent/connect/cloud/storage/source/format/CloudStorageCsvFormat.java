/*
 * Turns a stream of character-separated text into Kafka Connect values one row per call, keeping a
 * reader and converter between calls. A call to extractRecord with offset zero, or a call to skip,
 * wraps the stream in a new reader built on the shared parser. It then takes field names from the
 * first row or numbers the columns of the upcoming row, and builds a schema and converter from
 * them. Later extractRecord calls read the next row from that same reader, so calls for one object
 * must follow one of those two set-up calls in order.
 */
package io.confluent.connect.cloud.storage.source.format;

import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.ICSVParser;
import com.opencsv.RFC4180ParserBuilder;
import com.opencsv.exceptions.CsvValidationException;

import io.confluent.connect.cloud.storage.errorhandler.MalformedDataException;
import io.confluent.connect.cloud.storage.source.StorageObjectFormat;
import io.confluent.connect.cloud.storage.source.StorageSourceConnectorConfig;
import io.confluent.connect.cloud.storage.source.util.CsvConverter;
import io.confluent.connect.cloud.storage.source.util.ValueOffset;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudStorageCsvFormat extends StorageObjectFormat {
  private static final Logger log = LoggerFactory.getLogger(CloudStorageCsvFormat.class);
  private static final String EXTENSION = ".csv";
  /**
   * Built once in the constructor from the config and shared by every reader this instance
   * creates.
   */
  private final ICSVParser csvParser;
  private StorageSourceConnectorConfig config;
  /**
   * Stays null until extractRecord at offset zero or skip runs, and keeps the read position across
   * calls.
   */
  private CSVReader reader = null;
  private CsvConverter converter;

  public CloudStorageCsvFormat(StorageSourceConnectorConfig config) {
    this.config = config;
    csvParser = createCsvParser();
  }

  @Override
  public ValueOffset extractRecord(InputStream content, long objectSize, long offset) {
    try {
      // Only offset zero builds a new reader; any other offset continues from the reader left by
      // the previous call or by skip.
      if (offset == 0) {
        reader = createCsvReader(
            new InputStreamReader(content, config.getCharset()),
            csvParser
        );
        final String[] fieldNames = getFieldNames();
        final Schema valueSchema = createValueSchema(fieldNames);
        converter = new CsvConverter(fieldNames, valueSchema);
      }

      final String[] line = reader.readNext();
      final SchemaAndValue value = converter.toConnectData(line);
      // End of object is detected by peeking for another row, so reading the last row gives a null
      // peek, marks EOF and closes the reader.
      final boolean isEof = isEof();

      if (isEof){
        reader.close();
      }
      // The returned offset is the next row to read; after returning the row at offset 4 it is 5.
      return new ValueOffset(value, offset + 1, isEof());
    } catch (IOException | CsvValidationException e) {
      throw new MalformedDataException("error when reading line", e);
    }
  }

  @Override
  public String getExtension() {
    return EXTENSION;
  }

  @Override
  public void skip(InputStream content, long offset) {
    reader = createCsvReader(
        new InputStreamReader(content, config.getCharset()),
        csvParser
    );
    try {
      final String[] fieldNames = getFieldNames();
      final Schema valueSchema = createValueSchema(fieldNames);
      converter = new CsvConverter(fieldNames, valueSchema);
      // Field names are read first, so with a header row the skipped lines start after it; the
      // long offset is cast to int here.
      reader.skip((int) offset);
    } catch (IOException | CsvValidationException e) {
      log.error("Failed to skip to offset", e);
      throw new MalformedDataException("Failed to skip to offset", e );
    }
  }

  private String[] getFieldNames() throws IOException, CsvValidationException {
    final String[] fieldNames;
    // The header option decides whether the first row is consumed as names or left in place as
    // data.
    if (config.getFirstRowAsHeader()) {
      fieldNames = readHeaderRow();
    } else {
      fieldNames = generateHeaders();
    }

    // Rejects null, zero-length or blank names; generateHeaders returns null when the stream has
    // no row, so an empty object fails here.
    if (!isValidFields(fieldNames)) {
      throw new MalformedDataException("Headers row contains empty name");
    }
    return fieldNames;
  }


  private String[] readHeaderRow() throws CsvValidationException, IOException {
    return reader.readNext();
  }

  private String[] generateHeaders() throws IOException {
    // Peek does not consume the row, so the next readNext still returns it as data.
    final String[] row = reader.peek();
    if (row == null) {
      return null;
    }
    final String[] headers = new String[row.length];

    // Numbering starts at 1 and pads to two digits, so a three-column row gives column01,
    // column02, column03.
    for (int i = 1; i <= row.length; i++) {
      headers[i - 1] = String.format("column%02d", i);
    }

    return headers;
  }

  private Schema createValueSchema(String[] fieldNames) {

    // A configured schema takes precedence, and the field names then reach only the converter.
    if (config.getValueSchema() != null) {
      return config.getValueSchema();
    }

    SchemaBuilder schemaBuilder = new SchemaBuilder(Schema.Type.STRUCT);

    for (String field : fieldNames) {
      // Fields are optional strings, added in the order the names appear.
      schemaBuilder.field(field, Schema.OPTIONAL_STRING_SCHEMA);
    }
    return schemaBuilder.build();
  }

  private boolean isEof() throws IOException {
    return reader.peek() == null;
  }


  private CSVReader createCsvReader(
      final Reader reader,
      final ICSVParser parser
  ) {
    // The configured number of leading lines is skipped by the reader before any header or data
    // row is read.
    return new CSVReaderBuilder(reader)
        .withCSVParser(parser)
        .withKeepCarriageReturn(config.shouldKeepCarriageReturn())
        .withSkipLines(config.getSkipLines())
        .withFieldAsNull(config.getCsvNullFieldIndicator())
        .build();
  }

  private ICSVParser createCsvParser() {
    final ICSVParser parser;

    // The RFC 4180 parser takes only quote, separator and null settings; the other branch also
    // applies escape, whitespace, quotation and strict-quote settings.
    if (config.useRfc4180Parser()) {
      parser = new RFC4180ParserBuilder()
          .withQuoteChar(config.getCsvQuoteChar())
          .withSeparator(config.getCsvSeparator())
          .withFieldAsNull(config.getCsvNullFieldIndicator())
          //NOTE: RFC4180Parser does not support the following options:
          // - CSVParserBuilder.DEFAULT_ESCAPE_CHARACTER
          // - ICSVParser.DEFAULT_STRICT_QUOTES
          // - ICSVParser.DEFAULT_IGNORE_LEADING_WHITESPACE
        .build();
    } else {
      parser = new CSVParserBuilder()
          .withEscapeChar(config.getCsvEscapeChar())
          .withIgnoreLeadingWhiteSpace(config.shouldIgnoreLeadingWhitespaces())
          .withIgnoreQuotations(config.shouldIgnoreQuotations())
          .withQuoteChar(config.getCsvQuoteChar())
          .withSeparator(config.getCsvSeparator())
          .withStrictQuotes(config.isStrictQuotes())
          .withFieldAsNull(config.getCsvNullFieldIndicator())
          .build();
    }

    return parser;
  }
  private boolean isValidFields(String[] fieldNames)  {
    // Names are trimmed before the check, so a name of only spaces counts as empty.
    return fieldNames != null &&
            fieldNames.length > 0 &&
            Arrays
                    .stream(fieldNames)
                    .map(String::trim)
                    .noneMatch(String::isEmpty);
  }
}
