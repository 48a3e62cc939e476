/*
 * Reads a text file line by line through a Scanner over the inherited input stream, in the
 * configured charset, and turns each line into a string record keyed by the file path. skipRecords
 * moves past lines already read, and process returns batches of up to batch.size records; both
 * advance the shared recordOffset, so offsets continue across calls.
 */
package io.confluent.connect.ftps.source.util;

import io.confluent.connect.ftps.FtpsSourceConnectorConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.source.SourceRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpsTxtParser extends AbstractFtpsParser {
  private final static Logger log = LoggerFactory.getLogger(FtpsTxtParser.class);

  Scanner scanner;

  public FtpsTxtParser(FtpsSourceConnectorConfig config, String fileToParse) {
    super(config, fileToParse);
    scanner = new Scanner(inputStream, config.getString("ftps.txt.file.charset"));
  }

  @Override
  public void skipRecords(Long numLinesToSkip) {
    log.trace("Skipping {} lines in {}", numLinesToSkip, fileToParse);
    // Stops early when the file has fewer lines than requested, leaving recordOffset at the number
    // of lines actually present.
    while (scanner.hasNextLine() && numLinesToSkip > 0) {
      scanner.nextLine();
      numLinesToSkip--;
      recordOffset++;
    }
  }

  @Override
  public List<SourceRecord> process() {
    int batchSize = config.getInt("batch.size");
    final List<SourceRecord> records = new ArrayList<>(batchSize);

    while (records.size() < batchSize && scanner.hasNextLine()) {
      String row = scanner.nextLine();
      if (row == null) {
        break;
      }
      records.add(createRecord(
              new SchemaAndValue(Schema.STRING_SCHEMA, this.fileToParse),
              new SchemaAndValue(Schema.STRING_SCHEMA, row),getTimestamp(),recordOffset));
      // The offset is incremented after createRecord, so after skipping 5 lines the first record
      // emitted carries offset 5.
      recordOffset++;
    }
    log.trace("Processed {} lines of {}", recordOffset, fileToParse);

    return records;
  }

  @Override
  protected Logger getLogger() {
    return log;
  }

}
