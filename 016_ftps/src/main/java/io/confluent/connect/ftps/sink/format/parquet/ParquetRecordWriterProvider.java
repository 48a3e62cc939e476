/*
 * Builds Parquet record writers that upload over FTPS. For each file name it opens an FTPS stream
 * at once, wraps it as a Parquet OutputFile, and hands both to the record writer, which writes
 * through the wrapper and commits through the stream itself.
 */
package io.confluent.connect.ftps.sink.format.parquet;

import io.confluent.connect.avro.AvroData;
import io.confluent.connect.ftps.FtpsSinkConnectorConfig;
import io.confluent.connect.ftps.sink.storage.FtpsOutputStream;
import io.confluent.connect.ftps.sink.storage.FtpsOutputStreamProvider;
import io.confluent.connect.storage.format.RecordWriter;
import io.confluent.connect.storage.format.RecordWriterProvider;

import org.apache.parquet.io.OutputFile;

public class ParquetRecordWriterProvider implements RecordWriterProvider<FtpsSinkConnectorConfig> {

  private final AvroData avroData;
  private final FtpsOutputStreamProvider ftpsOutputStreamProvider;

  ParquetRecordWriterProvider(FtpsOutputStreamProvider ftpsOutputStreamProvider,
                              AvroData avroData) {
    this.ftpsOutputStreamProvider = ftpsOutputStreamProvider;
    this.avroData = avroData;
  }

  @Override
  public String getExtension() {
    return ".parquet";
  }

  @Override
  public RecordWriter getRecordWriter(FtpsSinkConnectorConfig conf, String filename) {
    // The stream, its directories and its server file are created here, before any record arrives;
    // the conf argument is not read, because the stream provider's own config is used.
    FtpsOutputStream ftpsOutputStream = ftpsOutputStreamProvider.createOutputStream(filename);
    OutputFile outputFile = new ParquetOutputFile(ftpsOutputStream);
    return new ParquetRecordWriter(
            filename,
            outputFile,
            avroData,
            ftpsOutputStream
    );
  }
}
