/*
 * Implements the storage interface over one Azure blob container: every path is a blob name in it.
 * Writes go through a block blob output stream, and reads download the whole blob and serve it as
 * a seekable Avro input. The container client comes from the caller, and close does nothing, so
 * whoever built the client also disposes of it.
 */
package io.confluent.connect.azure.blob.storage;

import io.confluent.connect.azure.blob.AzureStorageCommonConfig;
import io.confluent.connect.storage.Storage;

import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.ListBlobsOptions;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.avro.file.SeekableByteArrayInput;
import org.apache.avro.file.SeekableInput;

/**
 * The default {@code storage.class} of {@link AzureStorageCommonConfig}: the blobs of one
 * container, written and read whole. Blob storage has no folders, so creating one succeeds
 * without a call, and appending is not offered.
 */
public class AzureBlobStorage implements Storage<AzureStorageCommonConfig, List<String>> {

  private final AzureStorageCommonConfig conf;
  private final BlobContainerClient container;

  public AzureBlobStorage(AzureStorageCommonConfig conf, BlobContainerClient container) {
    this.conf = conf;
    this.container = container;
  }

  @Override
  public boolean exists(String path) {
    return container.getBlobClient(path).exists();
  }

  @Override
  public boolean create(String path) {
    // Returns true without contacting the service, since a blob with a slash-separated name can be
    // written without any folder existing first.
    return true;
  }

  @Override
  public OutputStream create(String path, AzureStorageCommonConfig conf, boolean overwrite) {
    // overwrite is passed straight to the block blob stream; the conf argument is ignored in
    // favour of the held config.
    return container.getBlobClient(path).getBlockBlobClient().getBlobOutputStream(overwrite);
  }

  @Override
  public SeekableInput open(String path, AzureStorageCommonConfig conf) {
    // The whole blob is read into memory before the first byte is served, so memory use grows with
    // blob size.
    return new SeekableByteArrayInput(container.getBlobClient(path).downloadContent().toBytes());
  }

  @Override
  public OutputStream append(String path) {
    throw new UnsupportedOperationException("Blobs are written whole, not appended to.");
  }

  @Override
  public void delete(String path) {
    container.getBlobClient(path).deleteIfExists();
  }

  /**
   * The names of the blobs below the path.
   */
  @Override
  public List<String> list(String path) {
    List<String> names = new ArrayList<>();
    // A flat listing matched by string prefix. It returns blobs at every depth below the path, and
    // a path of a/b also matches a/bc/x. No timeout is given.
    for (BlobItem blob : container.listBlobs(new ListBlobsOptions().setPrefix(path), null)) {
      names.add(blob.getName());
    }
    return names;
  }

  @Override
  public void close() {
  }

  @Override
  public String url() {
    return container.getBlobContainerUrl();
  }

  @Override
  public AzureStorageCommonConfig conf() {
    return conf;
  }
}
