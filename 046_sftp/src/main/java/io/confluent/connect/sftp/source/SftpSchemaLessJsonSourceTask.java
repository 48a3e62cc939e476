/*
 * Reads a stream of JSON values and emits each one, written back out as a JSON string, as a source
 * record. configure must run on each new input stream before process: it closes any earlier
 * parser, opens a Jackson parser over the stream and skips past as many values as the last offset
 * names. process then pulls up to batchSize values per call. recordOffset counts every value
 * consumed, skipped or emitted, and is what recordOffset() reports.
 */
package io.confluent.connect.sftp.source;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingIterator;
import com.github.jcustenborder.kafka.connect.utils.jackson.ObjectMapperFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.source.SourceRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SftpSchemaLessJsonSourceTask extends AbstractSftpSourceTask<SftpSchemaLessJsonSourceConnectorConfig> {
  private static final Logger log = LoggerFactory.getLogger(SftpSchemaLessJsonSourceTask.class);
  private JsonParser parser;
  private MappingIterator<JsonNode> nodeIterator;
  private long recordOffset;

  @Override
  protected SftpSchemaLessJsonSourceConnectorConfig config(Map<String, ?> settings) {
    return new SftpSchemaLessJsonSourceConnectorConfig(settings);
  }

  @Override
  public void start(Map<String, String> settings) {
    super.start(settings);
    this.config = config(settings);
  }

  @Override
  protected void configure(InputStream inputStream, Map<String, String> metadata, Long lastOffset) throws IOException {
    try {
      // A failure to close the old parser is only logged, so a new parser is still opened for the
      // new stream.
      if (null != this.parser && !this.parser.isClosed()) {
        this.parser.close();
      }
    } catch (IOException ex) {
      log.error("Error closing parser", ex);
    }

    this.recordOffset = 0;

    this.parser = ObjectMapperFactory.INSTANCE.getJsonFactory().createParser(inputStream);
    this.nodeIterator = ObjectMapperFactory.INSTANCE.readValues(this.parser, JsonNode.class);

    log.info("Setting iterator to last offset: {}", lastOffset);
    if (lastOffset != null && lastOffset > 0) {
      // Skipping stops early if the stream runs out; with lastOffset 3 and only 2 values,
      // recordOffset ends at 2.
      for (long i = 0; i < lastOffset && !isLastRecord(); i++) {
        this.recordOffset++;
        getNextNode();
      }
    }
    log.info("Starting at offset {}", this.recordOffset);
  }

  @Override
  protected List<SourceRecord> process() throws IOException {
    List<SourceRecord> records = new ArrayList<>(config.batchSize());
    int count = 0;
    // A call may return fewer than batchSize records, or an empty list once the stream is
    // exhausted.
    while (count < config.batchSize() && !isLastRecord()) {
      JsonNode node = getNextNode();
      // The record value is the JSON text of one value under a string schema, not a parsed
      // structure.
      String value = ObjectMapperFactory.INSTANCE.writeValueAsString(node);
      final SourceRecord record = record(null, new SchemaAndValue(Schema.STRING_SCHEMA, value), null);
      records.add(record);
      count++;
      recordOffset++;
    }
    return records;
  }

  @Override
  protected long recordOffset() {
    return this.recordOffset;
  }

  @Override
  public synchronized boolean isLastRecord() {
    return !this.nodeIterator.hasNext();
  }

  public synchronized JsonNode getNextNode() {
    return this.nodeIterator.next();
  }

}
