/*
 * Buffers written bytes into one block of `blockSize` bytes and appends each full block to a
 * single Data Lake Gen2 path through an `AbfsClient`, tracking the file offset of every append.
 * The constructor creates the path, or overwrites it when `overwrite` is set. The `write` methods
 * fill the buffer and upload when it is full. `commit` finishes any compression output, uploads
 * the remainder, flushes at the total length and closes the stream. `close` commits only if
 * `setCommit` was called first; otherwise it just closes. `wrapForCompression` wraps this stream
 * once, so compressed bytes reach `write` through the filter.
 */
package io.confluent.connect.azure.datalake.gen2.storage;

import com.google.common.base.Preconditions;

import io.confluent.connect.azure.datalake.gen2.AzureDataLakeGen2SinkConfig;
import io.confluent.connect.azure.storage.AzureStorageOutputStream;
import io.confluent.connect.azure.storage.CompressionType;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.MessageFormat;

import org.apache.hadoop.fs.azurebfs.contracts.exceptions.AzureBlobFileSystemException;
import org.apache.hadoop.fs.azurebfs.services.AbfsClient;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataLakeGen2StorageOutputStream extends AzureStorageOutputStream {

  private static final Logger log = LoggerFactory.getLogger(DataLakeGen2StorageOutputStream.class);
  protected String path;
  protected AbfsClient client;
  /**
   * Total bytes accepted so far; it becomes the offset for the next append and the length passed
   * to `flush`.
   */
  protected Long length;
  protected final CompressionType compressionType;
  protected volatile OutputStream compressionFilter;
  protected AzureDataLakeGen2SinkConfig conf;
  private volatile boolean commit;
  /**
   * Offset in the file at which the current buffer contents will be appended.
   */
  private long position;
  private ByteBuffer buffer;


  public DataLakeGen2StorageOutputStream(
      String path,
      final AzureDataLakeGen2SinkConfig conf,
      boolean overwrite,
      final AbfsClient client) throws AzureBlobFileSystemException {

    this.path = path;
    this.client = client;
    this.compressionType = conf.compressionType();
    this.length = 0L;
    this.conf = conf;
    this.position = 0L;
    this.commit = false;
    this.buffer = ByteBuffer.allocate(conf.blockSize());

    try {
      // Failure is rethrown as an unchecked `ConnectException` naming the account and path.
      this.client.createPath(path, true, overwrite, null, null);
    } catch (AzureBlobFileSystemException ex) {
      throw new ConnectException(
          "Unable to Create DataLakeGen2StorageOutputStream for accountName '"
              + conf.accountName()
              + "' key '"
              + path + "'", ex);
    }
    log.debug("Create DataLakeGen2StorageOutputStream for path '{}'", path);
  }



  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    Preconditions.checkNotNull(b, "Byte Array b to write to OutputStream should not be null.");
    Preconditions.checkArgument(this.isNotOutOfRange(off, b.length), "The variables should follow this"
        + " rule : 0 <= off <= b.length .");
    Preconditions.checkArgument(len >= 0, "The length to write should be >= 0.");
    Preconditions.checkArgument(this.isNotOutOfRange(off + len, b.length), "The variables should follow"
        + " this rule : 0 <= (off + len) <= b.length .");

    if (len == 0) {
      return; // return silently
    }

    // A write that fills the buffer exactly also uploads. Example with `blockSize` 4 and 1 byte
    // buffered: `len` 5 puts 3 bytes, appends 4 at position 0, then recurses with the remaining 2
    // bytes, which stay buffered.
    if (this.buffer.remaining() <= len) {
      int firstPart = this.buffer.remaining();
      // `length` is raised before `uploadPart`, so position becomes the offset just past the
      // uploaded block.
      this.length += firstPart;

      this.buffer.put(b, off, firstPart);
      uploadPart();

      write(b, off + firstPart, len - firstPart);
    } else {
      this.length += len;
      this.buffer.put(b, off, len);
    }
  }

  @Override
  public void write(int b) throws IOException {
    this.buffer.put((byte) b);
    this.length++;
    if (!this.buffer.hasRemaining()) {
      uploadPart();
    }
  }


  /**
   * Reports bytes accepted, including bytes still buffered and not yet appended.
   */
  public long getPos() throws IOException {
    return length;
  }


  public void commit() throws IOException {
    try {
      // The compression trailer is written through this stream first, so it lands in the buffer
      // before the final upload, which may append zero bytes.
      compressionType.finalize(compressionFilter);
      uploadPart();
      client.flush(path, length, true, true);
      log.debug("Upload for url {} key {}", conf.storeUrl(), path);
    } catch (Exception ex) {
      String message = MessageFormat.format(
          "Upload failed to finalize compressionFilter for url {0} key {1}",
          conf.storeUrl(),
          path
      );
      throw new ConnectException(message, ex);
    } finally {
      // Runs even when the upload fails, so the buffer is cleared and the stream closed either
      // way.
      this.buffer.clear();
      super.close();
    }
  }


  @Override
  public void close() throws IOException {
    if (commit) {
      commit();
      // Reached only when `commit` succeeds. After that, a second `close` just closes again
      // instead of re-committing.
      commit = false;
    } else {
      super.close();
    }
  }

  public void setCommit() {
    this.commit = true;
  }


  public OutputStream wrapForCompression() {
    if (compressionFilter == null) {
      compressionFilter = compressionType.wrapForOutput(this);
    }

    return compressionFilter;
  }


  /**
   * Both ends are inclusive: `off == len` is allowed, for an empty tail.
   */
  protected static boolean isNotOutOfRange(int off, int len) {
    return off >= 0 && off <= len;
  }


  private void uploadPart() throws IOException {
    // Only the filled prefix of the backing array is sent, at the offset where this block starts.
    this.client.append(path, this.position, this.buffer.array(), 0, this.buffer.position());
    this.position = this.length;
    this.buffer.clear();
  }
}
