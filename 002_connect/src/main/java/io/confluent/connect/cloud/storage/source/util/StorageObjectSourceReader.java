package io.confluent.connect.cloud.storage.source.util;

import io.confluent.connect.cloud.storage.errorhandler.MalformedDataException;
import io.confluent.connect.cloud.storage.errorhandler.RecordCoordinates;
import io.confluent.connect.cloud.storage.source.GenericOffset;
import io.confluent.connect.cloud.storage.source.OffsetsUtil;
import io.confluent.connect.cloud.storage.source.StorageObject;
import io.confluent.connect.cloud.storage.source.StorageObjectFormat;
import io.confluent.connect.cloud.storage.source.StorageObjectMetadata;
import io.confluent.connect.cloud.storage.source.StorageSourceConnectorConfig;

import java.io.InputStream;

import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.source.SourceRecord;

/**
 * Reads one record at a time from a storage object through the configured format, keeping the
 * object's stream open between calls, and turns it into a source record of the generic mode.
 */
public class StorageObjectSourceReader {

  private final StorageSourceConnectorConfig config;
  private final FileListConverter fileListConverter;
  private final StorageObjectFormat format;
  private StorageObject currentObject;
  private InputStream content;

  public StorageObjectSourceReader(StorageSourceConnectorConfig config,
      FileListConverter fileListConverter) {
    this.config = config;
    this.fileListConverter = fileListConverter;
    this.format = config.getInstantiatedStorageObjectFormat();
  }

  public SourceRecordOffset nextGenericRecord(StorageObject object, StorageObjectMetadata metadata,
      long offset, String topic, Integer partition, String taskId, GenericOffset sourceOffset,
      String devNullTopic) {
    try {
      ValueOffset value = nextValue(object, offset);
      if (value.isEof()) {
        sourceOffset.completed().add(metadata);
      }
      // An object without records ends with no value: no record is sent for it, as in the
      // default mode.
      if (value.getRecord().value() == null) {
        return new SourceRecordOffset(null, value.getOffset(), value.isEof());
      }
      SourceRecord record = new SourceRecord(
          OffsetsUtil.buildGenericSourcePartition(taskId),
          OffsetsUtil.buildGenericSourceOffset(fileListConverter, sourceOffset, value.getOffset()),
          topic, partition, null, null,
          value.getRecord().schema(), value.getRecord().value());
      return new SourceRecordOffset(record, value.getOffset(), value.isEof());
    } catch (MalformedDataException e) {
      config.getErrorHandler().handle(new RecordCoordinates(metadata.filePath(), offset, offset), e);
      return MalformedDataUtil.malformedFileRecord(e, sourceOffset, metadata, taskId, offset,
          devNullTopic);
    }
  }

  /**
   * Reads the value at the offset from the object; a stream is opened when the object changes and
   * moved to the offset when reading does not start at the first record.
   */
  public ValueOffset nextValue(StorageObject object, long offset) {
    if (object != currentObject || content == null) {
      currentObject = object;
      content = format.getObjectContent(object);
      if (offset > 0) {
        format.skip(content, offset);
      }
    }
    ValueOffset value = format.extractRecord(content, object.getContentLength(), offset);
    if (value.isEof()) {
      currentObject = null;
      content = null;
    }
    return value;
  }

  public StorageObjectFormat format() {
    return format;
  }
}
