/*
 * Turns a text object into one string record per line, decoding UTF-8 and unzipping objects whose
 * key ends in .gz. A caller takes the stream from getObjectContent, calls skip once when it
 * resumes partway into the object, then calls extractRecord again and again on that same stream.
 * The format keeps the open reader and a one-line look-ahead between those calls, so one instance
 * can follow only one object at a time.
 */
package io.confluent.connect.cloud.storage.source.format;

import io.confluent.connect.cloud.storage.errorhandler.MalformedDataException;
import io.confluent.connect.cloud.storage.source.StorageObject;
import io.confluent.connect.cloud.storage.source.StorageObjectFormat;
import io.confluent.connect.cloud.storage.source.StorageSourceConnectorConfig;
import io.confluent.connect.cloud.storage.source.util.ValueOffset;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.errors.ConnectException;

/**
 * Reads a text object line by line: each line is one record, a string. The offset is the number
 * of lines read. A ".gz" object is unzipped.
 */
public class CloudStorageStringFormat extends StorageObjectFormat {

  private static final String EXTENSION = ".txt";
  /**
   * The reader over the current stream and the line after the one last returned; reading one line
   * ahead lets extractRecord flag end of file on the last record itself.
   */
  private BufferedReader reader;
  private String nextLine;

  public CloudStorageStringFormat(StorageSourceConnectorConfig config) {
    super(config);
  }

  @Override
  public ValueOffset extractRecord(InputStream content, long objectSize, long offset) {
    try {
      // Offset 0 always reopens, so a read from the start needs a fresh stream; at a later offset
      // the reader left by skip or the previous call is reused and content is ignored.
      if (offset == 0 || reader == null) {
        open(content);
      }
      String line = nextLine;
      // Example for the object a, b: the first call returns a with offset 1 and eof false, the
      // second returns b with offset 2 and eof true because the look-ahead came back null.
      nextLine = reader.readLine();
      // Reached only when the look-ahead was already null, as for an empty object: the offset is
      // unchanged and eof is true.
      if (line == null) {
        return new ValueOffset(new SchemaAndValue(null, null), offset, true);
      }
      return new ValueOffset(toValue(line), offset + 1, nextLine == null);
    } catch (IOException e) {
      throw new MalformedDataException("Error reading line " + offset, e);
    }
  }

  /**
   * The record of one line.
   */
  protected SchemaAndValue toValue(String line) {
    return new SchemaAndValue(Schema.STRING_SCHEMA, line);
  }

  @Override
  public String getExtension() {
    return EXTENSION;
  }

  @Override
  public void skip(InputStream content, long offset) {
    try {
      open(content);
      // Stops early at end of object; for a, b, c and offset 2 the look-ahead ends on c, so the
      // next extractRecord returns c with offset 3.
      for (long i = 0; i < offset && nextLine != null; i++) {
        nextLine = reader.readLine();
      }
    } catch (IOException e) {
      throw new MalformedDataException("Failed to skip to offset " + offset, e);
    }
  }

  private void open(InputStream content) throws IOException {
    reader = new BufferedReader(new InputStreamReader(content, StandardCharsets.UTF_8));
    nextLine = reader.readLine();
  }

  @Override
  public InputStream getObjectContent(StorageObject storageObject) {
    if (!storageObject.getKey().endsWith(".gz")) {
      return storageObject.getObjectContent();
    }
    try {
      return new GZIPInputStream(storageObject.getObjectContent());
    } catch (IOException e) {
      throw new ConnectException("Failed to open gzipped object " + storageObject.getKey(), e);
    }
  }
}
