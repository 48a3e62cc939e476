/*
 * Streams the JSON objects of a file one at a time and emits each one as a record with a value
 * Struct and a key Struct. configure opens the stream and skips objects that were already
 * committed. process then reads up to one batch per call. recordOffset and isLastRecord let the
 * base task track the position in the file and notice its end.
 */
package io.confluent.connect.sftp.source;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingIterator;
import com.github.jcustenborder.kafka.connect.utils.jackson.ObjectMapperFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.source.SourceRecord;

/**
 * Turns each JSON object of the current file into a value Struct of the value schema (configured
 * or generated from the file's first object), and a key Struct of the key schema's fields.
 */
public class SftpJsonSourceTask extends SftpSourceTask<SftpJsonSourceConnectorConfig> {
  /**
   * Reads lazily from the input stream, so objects are parsed only as process asks for them.
   */
  private MappingIterator<JsonNode> nodeIterator;
  /**
   * Counts the objects consumed from the current file, skipped ones included; after addRecord it
   * is the offset of the record just added.
   */
  private long recordOffset;

  @Override
  protected SftpJsonSourceConnectorConfig config(Map<String, ?> settings) {
    return new SftpJsonSourceConnectorConfig(true, settings);
  }

  @Override
  protected void configure(InputStream inputStream, Map<String, String> metadata, Long lastOffset) throws IOException {
    this.nodeIterator = ObjectMapperFactory.INSTANCE.readValues(
        ObjectMapperFactory.INSTANCE.getFactory().createParser(inputStream), JsonNode.class);
    this.recordOffset = 0;
    if (lastOffset != null) {
      // Resuming example: with lastOffset 3, the first three objects are read and dropped, so the
      // next record gets offset 4. A file with fewer objects simply ends the loop early.
      while (this.recordOffset < lastOffset && this.nodeIterator.hasNext()) {
        this.nodeIterator.next();
        this.recordOffset++;
      }
    }
  }

  @Override
  protected List<SourceRecord> process() throws IOException {
    List<SourceRecord> records = new ArrayList<>(this.config.batchSize());
    while (records.size() < this.config.batchSize() && this.nodeIterator.hasNext()) {
      JsonNode node = this.nodeIterator.next();
      // Schemas are generated only while one of them is still null.
      if (this.config.isSchemaGenerationEnabled()
          && (this.config.keySchema() == null || this.config.valueSchema() == null)) {
        callForUpdateJsonSchema(node);
      }
      Struct value = (Struct) this.parser.parseJsonNode(this.config.valueSchema(), node);
      Struct key = new Struct(this.config.keySchema());
      // Each key field takes its value from the value Struct by name, so every key field must also
      // exist in the value schema.
      for (Field field : this.config.keySchema().fields()) {
        key.put(field, value.get(field.name()));
      }
      this.recordOffset++;
      addRecord(records, new SchemaAndValue(key.schema(), key), new SchemaAndValue(value.schema(), value));
    }
    return records;
  }

  @Override
  protected long recordOffset() {
    return this.recordOffset;
  }

  @Override
  protected boolean isLastRecord() {
    return !this.nodeIterator.hasNext();
  }
}
