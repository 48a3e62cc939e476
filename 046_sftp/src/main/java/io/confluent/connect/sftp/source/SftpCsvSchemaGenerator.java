/*
 * Infers a schema from the start of a CSV file. Every column is typed STRING and is named from the
 * header row when firstRowAsHeader is set, otherwise column01, column02 and so on. The
 * LinkedHashMap keeps fields in column order, and any failure, including reading, is rethrown as
 * ConnectException.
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

public class SftpCsvSchemaGenerator extends SftpSchemaGenerator<SftpCsvSourceConnectorConfig> {
  private static final Logger log = LoggerFactory.getLogger(CsvSchemaGenerator.class);

  public SftpCsvSchemaGenerator(Map<String, ?> settings) {
    super(settings);
  }

  @Override
  protected SftpCsvSourceConnectorConfig config(Map<String, ?> settings) {
    return new SftpCsvSourceConnectorConfig(false, settings);
  }

  @Override
  protected Map<String, Schema.Type> getFields(InputStream inputStream) {
    log.trace("Getting fields from ICSVParser.");
    final Map<String, Schema.Type> typeMap = new LinkedHashMap<>();
    final ICSVParser parserBuilder = config.createCsvParserBuilder();

    // Try-with-resources closes the CSVReader and the InputStreamReader, and closing the
    // InputStreamReader also closes the given stream.
    try (
        InputStreamReader reader = new InputStreamReader(inputStream, config.charset());
        CSVReader csvReader = new CSVReader(reader, 0, parserBuilder);
    ) {
      String[] headers = null;

      if (config.firstRowAsHeader()) {
        headers = csvReader.readNext();
      }

      // Without a header, this first data row only supplies the column count; if the file is
      // empty, row is null, and the resulting exception is wrapped below.
      String[] row = csvReader.readNext();

      // Without a header row, columns are named column01, column02, ...
      if (null == headers) {
        // For example, a 3-value row gives the names column01, column02 and column03.
        headers = new String[row.length];
        for (int i = 1; i <= row.length; i++) {
          headers[i - 1] = String.format("column%02d", i);
        }
      }
      for (String header : headers) {
        // Duplicate header names collapse into one map entry, so the schema can have fewer fields
        // than there are columns.
        typeMap.put(header, Schema.Type.STRING);
      }
    } catch (Exception e) {
      throw new ConnectException("Exception occurred during Csv schema generation", e);
    }
    return typeMap;
  }
}
