/*
 * Reads a Parquet object into a list of Avro-backed records held by this instance, then hands them
 * out one per call as Connect data. extractRecord parses the whole stream when the list is empty
 * or the offset is zero, and getRecord uses the offset as a list index. Calls for one object are
 * expected to start at offset zero and go up by one.
 */
package io.confluent.connect.hdfs3.format.parquet;

import io.confluent.connect.avro.AvroData;
import io.confluent.connect.cloud.storage.errorhandler.MalformedDataException;
import io.confluent.connect.cloud.storage.source.StorageObjectFormat;
import io.confluent.connect.cloud.storage.source.StorageSourceConnectorConfig;
import io.confluent.connect.cloud.storage.source.util.ValueOffset;
import io.confluent.connect.parquet.format.reader.ParquetSchemaRecord;
import io.confluent.connect.parquet.format.reader.RecordExtractor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.data.Struct;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParquetFormat extends StorageObjectFormat {
  private static final Logger log = LoggerFactory.getLogger(ParquetFormat.class);

  private static final String DEFAULT_EXTENSION = "parquet";
  private final String extension;
  private final AvroData avroData;
  /**
   * Records of the object being read. The list is cleared once its last record is returned, so the
   * next object is parsed afresh.
   */
  private List<ParquetSchemaRecord> records;
  /**
   * Avro schema of the record returned most recently.
   */
  private Schema schemaAvro = null;

  public ParquetFormat(StorageSourceConnectorConfig config) {
    super(config);
    avroData = new AvroData(config.getSchemaCacheSize());
    extension = DEFAULT_EXTENSION;
    records = new ArrayList<ParquetSchemaRecord>();
  }

  @Override
  public ValueOffset extractRecord(InputStream content, long objectSize, long offset) {

    // An empty list or offset zero marks a new object, so the full stream is parsed first;
    // otherwise the cached list is reused and content is left unread.
    if (records.size() == 0 || (offset == 0)) {
      getRecordFromFile(content);
    }
    return getRecord(offset);
  }

  public void getRecordFromFile(InputStream inputStream) {
    RecordExtractor recordExtractor = new RecordExtractor();

    try {
      records = recordExtractor.getParquetRecords(inputStream);
    } catch (Exception e) {
      throw new MalformedDataException("Failed to get records from inputStream",
          e);
    }
  }

  @Override
  public String getExtension() {
    return extension;
  }

  /**
   * Passes the skip to a new RecordExtractor; only IOException is wrapped, and other exceptions
   * pass through.
   */
  public void skip(InputStream content, long offset) {

    RecordExtractor recordExtractor = new RecordExtractor();
    try {
      recordExtractor.skip(content, offset);
    } catch (IOException e) {
      throw new MalformedDataException("Failed to get records from inputStream",
          e);
    }
  }

  private ValueOffset getRecord(long offset) {

    // The offset is used as an index into the in-memory list, so it must fit in an int.
    if (offset > Integer.MAX_VALUE) {
      throw new MalformedDataException("Long Value of offset exceeds maximum "
          + "value of integer. Unable to cast offset value to integer.");
    }

    // A file without records has nothing to return and is at end of file.
    if (records.isEmpty()) {
      return new ValueOffset(SchemaAndValue.NULL, offset, true);
    }

    ParquetSchemaRecord parquetSchemaRecord = records.get((int) offset);
    schemaAvro = parquetSchemaRecord.getAvroSchema();
    GenericData.Record record = parquetSchemaRecord.getRecord();
    // The Avro values (Utf8 strings, nested records, ...) are converted along with the schema.
    SchemaAndValue scheamAndValue = avroData.toConnectData(schemaAvro, record);
    boolean eof = false;
    // For example, with 3 records, offset 2 sets eof, returns next offset 3 and clears the list.
    if ((records.size() - 1) == offset) {
      eof = true;
      records.clear();
    }
    return new ValueOffset(scheamAndValue, offset + 1, eof);
  }
}
