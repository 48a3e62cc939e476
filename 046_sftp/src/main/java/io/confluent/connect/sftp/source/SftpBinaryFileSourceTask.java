/*
 * Turns each input file into exactly one record whose value is the whole file as bytes. configure
 * stores the stream and clears processed. The first process call after that reads the stream to
 * its end and returns the record, and later calls return an empty list until configure runs again.
 * Because a file is one record, the offset is always 0 and every record counts as the last one.
 */
package io.confluent.connect.sftp.source;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.source.SourceRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SftpBinaryFileSourceTask extends AbstractSftpSourceTask<SftpBinaryFileSourceConnectorConfig> {
  private static final Logger log = LoggerFactory.getLogger(SftpBinaryFileSourceTask.class);

  private InputStream inputStream;
  private Map<String, String> metadata;
  /**
   * Guards against emitting the same file twice; configure resets it for each new file.
   */
  private Boolean processed;

  @Override
  protected SftpBinaryFileSourceConnectorConfig config(Map<String, ?> settings) {
    return new SftpBinaryFileSourceConnectorConfig(settings);
  }

  @Override
  protected void configure(InputStream inputStream, Map<String, String> metadata, Long lastOffset) throws IOException {
    this.inputStream = inputStream;
    this.metadata = metadata;
    this.processed = false;
  }

  @Override
  public List<SourceRecord> process() throws IOException {
    if (!processed) {
      // Reads the whole file into memory, so its size is bounded by available heap.
      final byte[] buffer = ByteStreams.toByteArray(inputStream);

      log.trace("Processed {} bytes of {}", buffer.length, inputFileObject);
      processed = true;

      return Collections.singletonList(
          record(null, new SchemaAndValue(Schema.BYTES_SCHEMA, buffer), null));
    } else {
      log.trace("Finished processing {}", inputFileObject);
      return Collections.emptyList();
    }
  }

  @Override
  public long recordOffset() {
    // Fixed at 0 because a file is never split, so there is no position inside it to resume from.
    return 0;
  }

  @Override
  public boolean isLastRecord() {
    return true;
  }
}
