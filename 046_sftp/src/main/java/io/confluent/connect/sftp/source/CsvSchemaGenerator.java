/*
 * Derives a field map for CSV or TSV input by reading the header row, the first data row or both,
 * and typing every column as STRING. The parser and charset come from the CSV connector config
 * built by config, and getFields is the hook given the file's stream. Both readers are closed
 * afterwards, with close failures only logged.
 */
package io.confluent.connect.sftp.source;

import com.opencsv.CSVReader;
import com.opencsv.ICSVParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CsvSchemaGenerator extends SftpSchemaGenerator<SftpCsvSourceConnectorConfig> {

  private static final Logger log = LoggerFactory.getLogger(CsvSchemaGenerator.class);

  public CsvSchemaGenerator(Map<String, ?> settings) {
    super(settings);
  }

  @Override
  protected SftpCsvSourceConnectorConfig config(Map<String, ?> settings) {
    return new SftpCsvSourceConnectorConfig(false, settings);
  }

  /**
   * Extract fields using CSVReader.
   *
   * @param inputStream The InputStream of the file.
   * @return A Map with Field names and Schema Types.
   */
  @Override
  protected Map<String, Schema.Type> getFields(InputStream inputStream) {
    log.trace("Getting fields from CSVParser.");
    Map<String, Schema.Type> typeMap = new LinkedHashMap<>();
    ICSVParser parserBuilder = this.config.createCsvParserBuilder();
    InputStreamReader reader = new InputStreamReader(inputStream, this.config.charset());
    CSVReader csvReader = null;

    try {
      // The 0 means no leading lines are skipped before the header.
      csvReader = new CSVReader(reader, 0, parserBuilder);
      String[] headers = null;
      if (this.config.firstRowAsHeader()) {
        headers = csvReader.readNext();
      }

      // Without a header row, the first data row fixes the column count and the generated names;
      // for example, a 3-field row yields column01, column02 and column03, and a 100th column
      // becomes column100.
      String[] row = csvReader.readNext();
      if (null == headers) {
        headers = new String[row.length];
        for (int i = 1; i <= row.length; i++) {
          String headerName = String.format("column%02d", i);
          headers[i - 1] = headerName;
        }
      }

      for (int index = 0; index < headers.length; index++) {
        String header = headers[index];
        // LinkedHashMap keeps file column order; a repeated header name keeps one entry at its
        // first position.
        typeMap.put(header, Schema.Type.STRING);
      }

    } catch (Exception exception) {
      // Any failure while reading rows or building names surfaces as a ConnectException.
      throw new ConnectException("Exception occurred while generating schema for a csv/tsv file", exception);
    } finally {
      // Closed in finally so both readers are released even when parsing throws; close errors are
      // logged, not rethrown.
      closeCsvReaderSilently(csvReader);
      closeInputStreamReaderSilently(reader);
    }

    return typeMap;
  }

  private void closeInputStreamReaderSilently(InputStreamReader reader) {
    if (reader != null) {
      try {
        reader.close();
      } catch (Exception e) {
        log.warn("Unable to close reader.");
      }
    }
  }

  private void closeCsvReaderSilently(CSVReader csvReader) {
    if (csvReader != null) {
      try {
        csvReader.close();
      } catch (Exception e) {
        log.warn("Unable to close CSVReader.");
      }
    }
  }
}
