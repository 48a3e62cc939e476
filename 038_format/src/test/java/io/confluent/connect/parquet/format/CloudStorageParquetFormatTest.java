/*
 * Checks that CloudStorageParquetFormat returns the rows of a Parquet object one per extractRecord
 * call. The test writes a two-row file with AvroParquetWriter and opens it through a StorageObject
 * backed by that file. It then calls extractRecord twice, passing the offset returned by the first
 * call into the second. The offset counts rows, not bytes, and the last row is flagged as end of
 * file.
 */
package io.confluent.connect.parquet.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.confluent.connect.cloud.storage.source.StorageObject;
import io.confluent.connect.cloud.storage.source.StorageSourceConnectorConfig;
import io.confluent.connect.cloud.storage.source.util.ValueOffset;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.IOException;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.kafka.connect.data.Struct;
import org.apache.parquet.avro.AvroParquetWriter;
import org.apache.parquet.hadoop.ParquetWriter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CloudStorageParquetFormatTest {

  @Rule
  public final TemporaryFolder temp = new TemporaryFolder();

  @Test
  public void readsTheRowsOfAParquetObjectOneByOne() throws Exception {
    Schema schema = SchemaBuilder.record("person").fields()
        .requiredInt("id").requiredString("name").endRecord();
    File file = new File(temp.getRoot(), "people+0+0000000000.parquet");
    try (ParquetWriter<GenericRecord> writer = AvroParquetWriter
        .<GenericRecord>builder(new Path(file.toURI())).withSchema(schema)
        .withConf(new Configuration()).build()) {
      for (String name : new String[]{"ann", "bob"}) {
        GenericData.Record record = new GenericData.Record(schema);
        // The id is the name's length, so both rows get id 3 and only name tells them apart in the
        // asserts.
        record.put("id", name.length());
        record.put("name", name);
        writer.write(record);
      }
    }
    // Only the format class and a bootstrap server are given; every other setting keeps its
    // default.
    CloudStorageParquetFormat format = new CloudStorageParquetFormat(new StorageSourceConnectorConfig(
        Map.of("format.class", CloudStorageParquetFormat.class.getName(),
            "confluent.topic.bootstrap.servers", "127.0.0.1:9")));

    InputStream content = format.getObjectContent(object(file));
    // Both calls get the same stream and the file length; the second resumes from the offset the
    // first returned, not from a byte position.
    ValueOffset first = format.extractRecord(content, file.length(), 0);
    ValueOffset second = format.extractRecord(content, file.length(), first.getOffset());
    assertEquals("ann", ((Struct) first.getRecord().value()).get("name"));
    assertFalse(first.isEof());
    assertEquals("bob", ((Struct) second.getRecord().value()).get("name"));
    // After two rows the offset is 2, which shows that it counts rows read.
    assertEquals(2, second.getOffset());
    assertTrue(second.isEof());
  }

  /**
   * Serves the file as a storage object; each getObjectContent call opens a new FileInputStream
   * and rethrows its IOException unchecked.
   */
  private static StorageObject object(File file) {
    return new StorageObject() {
      @Override
      public String getKey() {
        return file.getName();
      }

      @Override
      public InputStream getObjectContent() {
        try {
          return new FileInputStream(file);
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      }

      @Override
      public long getContentLength() {
        return file.length();
      }

      @Override
      public Object getObjectMetadata() {
        return null;
      }

      @Override
      public void close() {
      }
    };
  }
}
