/*
 * Adapts an SftpOutputStream to Parquet's OutputFile interface so a Parquet writer can stream
 * straight to the remote file. getOutputFile lazily builds one OutputFile whose streams forward
 * every byte to the sftp stream. Each write also adds its length to a position field held by this
 * object, and Parquet reads that count through getPos to record offsets inside the file. This
 * class's own OutputStream write methods discard data, so callers must write through the returned
 * OutputFile.
 */
package io.confluent.connect.sftp.sink.format.parquet;

import io.confluent.connect.sftp.sink.storage.SftpOutputStream;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.parquet.io.OutputFile;
import org.apache.parquet.io.PositionOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParquetOutputFile extends OutputStream {

	private static final Logger log = LoggerFactory.getLogger(ParquetOutputFile.class);

    private OutputFile outputFile = null;
    /**
     * Counts bytes written through any stream from the OutputFile. It starts at 0 and is never
     * reset: a 4-byte write followed by a 1-byte write makes getPos return 5.
     */
    private long position = 0;
    private SftpOutputStream sftpOutputStream = null;


    ParquetOutputFile(SftpOutputStream sftpOutputStream) {
        this.sftpOutputStream = sftpOutputStream;
    }

    public OutputFile getOutputFile() {
        // The OutputFile is built once and cached, so repeated calls return the same object and
        // its streams share one position count.
        if (outputFile == null) {
            createOutputFile();
            return outputFile ;
        } else {
            return outputFile ;
        }
    }


    private void createOutputFile() {
        this.outputFile =  new OutputFile() {
            @Override
            public PositionOutputStream create(long l) throws IOException {
                return new PositionOutputStream() {
                    @Override
                    public long getPos() {
                        return ParquetOutputFile.this.position;
                    }
                    public void write(int i) {
                        ParquetOutputFile.this.sftpOutputStream.write(i);
                        ParquetOutputFile.this.position++;
                    }
                    public void write(byte[] bytes, int off, int len) throws IOException {
                        ParquetOutputFile.this.sftpOutputStream.write(bytes, off, len);
                        ParquetOutputFile.this.position += len;
                    }
                } ;
            }

            @Override
            public PositionOutputStream createOrOverwrite(long l) throws IOException {
                return new PositionOutputStream() {
                    public long getPos() {
                        return ParquetOutputFile.this.position;
                    }
                    public void write(int i) {
                        ParquetOutputFile.this.sftpOutputStream.write(i);
                        ParquetOutputFile.this.position++;
                    }
                    public void write(byte[] bytes, int off, int len) throws IOException {
                        ParquetOutputFile.this.sftpOutputStream.write(bytes, off, len);
                        ParquetOutputFile.this.position += len;
                    }
                };
            }

            @Override
            public boolean supportsBlockSize() {
                return false;
            }

            @Override
            public long defaultBlockSize() {
                return 0;
            }
        };

    }


    // Writes go through the PositionOutputStream returned by the OutputFile; these are no-ops.
    @Override
    public void write(int w) {
    }
    @Override
    public void write(byte[] p, int pos, int len) throws IOException {
    }
}
