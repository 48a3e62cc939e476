/*
 * Reads a whole Parquet object into an in-memory list of schema and record pairs, then returns one
 * record per call, converted from Avro to Connect data. extractRecord reloads the list when it is
 * empty or the offset is 0. getRecord then picks the entry at that offset and returns offset plus
 * one as the next offset. After the last entry the list is cleared, so the following call loads
 * the next object. getObjectContent wraps an object's content for reading after a size check.
 */
package io.confluent.connect.parquet.format;

import io.confluent.connect.avro.AvroData;
import io.confluent.connect.cloud.storage.errorhandler.MalformedDataException;
import io.confluent.connect.cloud.storage.inputstream.CloudObjectInputStream;
import io.confluent.connect.cloud.storage.source.StorageObject;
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
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudStorageParquetFormat extends StorageObjectFormat {

  private static final Logger log = LoggerFactory.getLogger(CloudStorageParquetFormat.class);

  private final static String DEFAULT_EXTENSION = "parquet";
  private final AvroData avroData;
  /**
   * Records of the object now being read. The list is emptied after its last record is returned,
   * which makes the next extractRecord call read a fresh object.
   */
  private List<ParquetSchemaRecord> records;

  public CloudStorageParquetFormat(StorageSourceConnectorConfig storageSourceConnectorConfig) {
    super(storageSourceConnectorConfig);
    this.avroData = new AvroData(storageSourceConnectorConfig.getSchemaCacheSize());
    this.records = new ArrayList<>();
  }

  @Override
  public ValueOffset extractRecord(InputStream inputStream, long s3ObjectSize, long objOffset) {
    // Offset 0 marks the start of an object, so any leftover list is replaced. An object with no
    // records yields a null schema and value, offset 0 and eof true.
    if (this.records.isEmpty() || objOffset == 0) {
      getRecordFromFile(inputStream);
      if (records.isEmpty()) {
        return new ValueOffset(new SchemaAndValue(null, null), 0L, true);
      }
    }
    return getRecord(objOffset);
  }

  /**
   * Replaces the whole list. Any failure from the extractor, checked or unchecked, surfaces as
   * MalformedDataException.
   */
  private void getRecordFromFile(InputStream inputStream) {
    RecordExtractor recordExtractor = new RecordExtractor();
    try {
      records = recordExtractor.getParquetSchemaRecords(inputStream);
    } catch (Exception e) {
      throw new MalformedDataException("Failed to get records from inputStream", e);
    }
  }

  @Override
  public String getExtension() {
    return DEFAULT_EXTENSION;
  }

  @Override
  public void skip(InputStream inputStream, long offset) {

  }

  /**
   * Example with 3 records: offset 2 returns the third record with next offset 3 and eof true, and
   * clears the list. Offset 3 on a 3-record list throws ConnectException.
   */
  private ValueOffset getRecord(long offset) {
    // List indexes are ints, so this bound is what allows the narrowing cast when the entry is
    // fetched.
    if (offset > Integer.MAX_VALUE) {
      throw new MalformedDataException("Long Value of offset exceeds maximum value of integer. "
          + "Unable to cast offset value to integer.");
    }
    if (offset >= this.records.size()) {
      throw new ConnectException(
          String.format("Cannot get record with offset %d in records of size %d", offset,
              records.size()));
    }
    ParquetSchemaRecord parquetSchemaRecord = this.records.get((int) offset);
    Schema schemaAvro = parquetSchemaRecord.getAvroSchema();
    GenericData.Record record = parquetSchemaRecord.getRecord();
    SchemaAndValue schemaAndValue = this.avroData.toConnectData(schemaAvro, record);
    boolean eof = false;
    if (this.records.size() - 1 == offset) {
      eof = true;
      this.records.clear();
    }
    return new ValueOffset(schemaAndValue, offset + 1, eof);
  }

  @Override
  public InputStream getObjectContent(StorageObject storageObject) {
    try {
      if (storageObject.getContentLength() > Integer.MAX_VALUE) {
        throw new MalformedDataException("Connector cannot process parquet files larger than 2GB");
      }
      return new CloudObjectInputStream.Builder(storageObject.getObjectContent()).build();
    } catch (IOException e) {
      // An IOException from fetching or wrapping the content becomes a ConnectException, while the
      // size check's MalformedDataException passes through unchanged.
      throw new ConnectException("Failed to read content from storage object", e);
    }
  }
}
