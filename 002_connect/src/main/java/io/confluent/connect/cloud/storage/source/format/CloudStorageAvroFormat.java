/*
 * Reads Avro container files through a DataFileStream. AvroData, with a cache of the configured
 * size, turns each record's writer schema into a Connect schema. The stream is kept between calls,
 * so further extractRecord calls continue where the last one stopped. skip builds a fresh stream
 * and reads past the given number of records.
 */
package io.confluent.connect.cloud.storage.source.format;

import io.confluent.connect.avro.AvroData;
import io.confluent.connect.cloud.storage.errorhandler.MalformedDataException;
import io.confluent.connect.cloud.storage.source.StorageObjectFormat;
import io.confluent.connect.cloud.storage.source.StorageSourceConnectorConfig;
import io.confluent.connect.cloud.storage.source.util.ValueOffset;

import java.io.IOException;
import java.io.InputStream;

import org.apache.avro.AvroRuntimeException;
import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.connect.data.SchemaAndValue;

/**
 * Reads an Avro container file record by record; the offset is the number of records read.
 */
public class CloudStorageAvroFormat extends StorageObjectFormat {

  private static final String EXTENSION = ".avro";
  private final AvroData avroData;
  /**
   * Created by a read at offset 0 or by skip, then reused for later offsets in the same object.
   */
  private DataFileStream<GenericRecord> stream;

  public CloudStorageAvroFormat(StorageSourceConnectorConfig config) {
    super(config);
    this.avroData = new AvroData(config.getSchemaCacheSize());
  }

  @Override
  public ValueOffset extractRecord(InputStream content, long objectSize, long offset) {
    try {
      // Offset 0 means a new object, whose container header must be read. Without this check the
      // previous object's stream would be reused.
      if (offset == 0 || stream == null) {
        stream = new DataFileStream<>(content, new GenericDatumReader<>());
      }
      if (!stream.hasNext()) {
        // Nothing is left: a null value and an unchanged offset, flagged as end of file.
        return new ValueOffset(new SchemaAndValue(null, null), offset, true);
      }
      GenericRecord record = stream.next();
      SchemaAndValue value = avroData.toConnectData(stream.getSchema(), record);
      // The returned offset counts this record, e.g. a read at 4 returns 5. eof is set as soon as
      // no record follows, so the last record already carries it.
      return new ValueOffset(value, offset + 1, !stream.hasNext());
    } catch (IOException | AvroRuntimeException e) {
      throw new MalformedDataException("Error reading Avro record " + offset, e);
    }
  }

  @Override
  public String getExtension() {
    return EXTENSION;
  }

  @Override
  public void skip(InputStream content, long offset) {
    try {
      stream = new DataFileStream<>(content, new GenericDatumReader<>());
      // Stops early when the file holds fewer records than the offset, leaving the stream at its
      // end.
      for (long i = 0; i < offset && stream.hasNext(); i++) {
        stream.next();
      }
    } catch (IOException | AvroRuntimeException e) {
      throw new MalformedDataException("Failed to skip to offset " + offset, e);
    }
  }
}
