package io.confluent.connect.cloud.storage.source.util;

import io.confluent.connect.cloud.storage.source.GenericOffset;
import io.confluent.connect.cloud.storage.source.OffsetsUtil;
import io.confluent.connect.cloud.storage.source.StorageObjectMetadata;

import org.apache.kafka.connect.header.ConnectHeaders;
import org.apache.kafka.connect.header.Headers;
import org.apache.kafka.connect.source.SourceRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the placeholder record emitted for a file that failed to parse, so the file can be
 * treated as done.
 */
public class MalformedDataUtil {

  private static Logger log = LoggerFactory.getLogger(MalformedDataUtil.class);
  private static final FileListConverter fileListConverter = new FileListConverter();

  /**
   * Empty SourceRecord is sent to the given topic for a malformed File, which is then
   * marked as completed.
   *
   * @param exception to determine the reason for malformed File.
   * @param sourceOffset used to store the last observation in each pollCycle.
   * @param objectMetadata the metadata for the File that is being processed.
   * @param sourcePartitionValue partition where the record will be sent.
   * @param recordOffset the offset that specified the last completely processed record
   *                     in the file that is being processed.
   * @param devNullTopic the topic to which the malformed File will be sent.
   * @return SourceRecordOffset with SourceRecord.
   */
  public static SourceRecordOffset malformedFileRecord(
      Exception exception,
      GenericOffset sourceOffset,
      StorageObjectMetadata objectMetadata,
      String sourcePartitionValue,
      long recordOffset,
      String devNullTopic
  ) {
    // This changes sourceOffset in place: the file is added to its completed list.
    log.info(
        "Faced malformed exception, skipping rest of the file and sending corresponding empty sourceRecord"
            + " to topic {} from filepath {} with offset {}",
        devNullTopic,
        objectMetadata.filePath(),
        recordOffset
    );
    Headers headers = new ConnectHeaders();
    // The header key holds the file path and record offset, and the header value holds the
    // exception message.
    headers.addString(
        String.format(
            "Faced MalformedDataException while reading file %s, at offset %s",
            objectMetadata.filePath(),
            recordOffset
        ),
        exception.getMessage()
    );
    // This must run before the offset is built so that the stored offset already lists this file
    // as completed.
    sourceOffset.completed().add(objectMetadata);
    // Kafka partition, key and value with their schemas, and timestamp are all null. Only the
    // headers and the source offset carry content.
    SourceRecord sourceRecord =
        new SourceRecord(
            OffsetsUtil.buildGenericSourcePartition(sourcePartitionValue),
            OffsetsUtil.buildGenericSourceOffset(fileListConverter, sourceOffset, recordOffset),
            devNullTopic,
            null,
            null,
            null,
            null,
            null,
            null,
            headers
        );
    return new SourceRecordOffset(sourceRecord, recordOffset, true);
  }

}
