/*
 * Gives the restore-mode source its view of one Azure container. Topic and partition folders are
 * found by hierarchical listing with the configured delimiter. Files in a partition are walked one
 * at a time by asking for the next blob name after the last one read. Each blob is opened as a
 * storage object that streams its content lazily. The container client is built once from the
 * endpoint, account name and key. The other source modes' listings throw.
 */
package io.confluent.connect.azure.blob.storage;

import io.confluent.connect.cloud.storage.source.SourceStorage;
import io.confluent.connect.cloud.storage.source.StorageObject;
import io.confluent.connect.cloud.storage.source.StorageObjectMetadata;

import com.azure.core.http.rest.PagedIterable;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.ListBlobsOptions;
import com.azure.storage.common.StorageSharedKeyCredential;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.kafka.connect.errors.ConnectException;

/**
 * The blobs of one container, listed as folders by the directory delimiter. Keys are blob names,
 * e.g. {@code topics/orders/partition=0/orders+0+0000000000.avro}. Only the restore mode's
 * listings are offered.
 */
public class AzureBlobSourceStorage implements SourceStorage {

  private final AzureBlobStorageSourceConnectorConfig config;
  private final BlobContainerClient container;

  public AzureBlobSourceStorage(AzureBlobStorageSourceConnectorConfig config) {
    this.config = config;
    // getEndpoint yields store.url when set, else the account's public endpoint. The shared key
    // credential signs every request made through this client.
    this.container = new BlobServiceClientBuilder()
        .endpoint(config.getEndpoint())
        .credential(new StorageSharedKeyCredential(
            config.getAccountName(), config.getAccountKey().value()))
        .buildClient()
        .getBlobContainerClient(config.getContainerName());
  }

  @Override
  public String getFirstObjectKey(String filenamePrefix) {
    // With no last name, this yields the first blob under the prefix whose extension fits the
    // configured format.
    return getNextObjectKey(filenamePrefix, null, config.getExtension());
  }

  /**
   * The first blob below the prefix, in name order, that comes after the last one and has the
   * format's extension; null when there is none.
   */
  @Override
  public String getNextObjectKey(String filenamePrefix, String lastFilename, String extension) {
    // Every call lists again from the start of the prefix and scans forward, so walking n blobs
    // lists on the order of n squared entries. The scan relies on the listing coming in name
    // order, which the zero-padded offsets keep numeric: orders+0+0000000003.avro sorts after
    // orders+0+0000000000.avro.
    for (BlobItem blob : container.listBlobs(new ListBlobsOptions().setPrefix(filenamePrefix),
        null)) {
      String name = blob.getName();
      // Names equal to or before lastFilename are skipped, so resuming from a stored file name
      // continues strictly after it.
      if ((lastFilename == null || name.compareTo(lastFilename) > 0)
          && isValidExtension(name, config)) {
        return name;
      }
    }
    return null;
  }

  /**
   * The topic folders below topics.dir.
   */
  @Override
  public List<String> getPartitions() {
    return listFolders(config.getTopicsDir(), 1);
  }

  /**
   * The folders the given number of levels below the path.
   */
  @Override
  public List<String> listFolders(String path, int depth) {
    List<String> folders = new ArrayList<>();
    // A hierarchical listing returns the blobs directly under the prefix, plus one prefix entry
    // per next-level folder. Each folder name ends with the delimiter.
    PagedIterable<BlobItem> items = container.listBlobsByHierarchy(
        config.getDirectoryDelimiter(), new ListBlobsOptions().setPrefix(path), null);
    for (BlobItem item : items) {
      if (Boolean.TRUE.equals(item.isPrefix())) {
        // At depth 1 a folder is returned as listed; deeper, the method recurses one level per
        // step. For example, topics/ at depth 2 yields topics/orders/partition=0/. A depth below 1
        // never adds anything, so it returns an empty list.
        folders.addAll(depth == 1 ? List.of(item.getName()) : listFolders(item.getName(), depth - 1));
      }
    }
    return folders;
  }

  @Override
  public StorageObject getStorageObject(String key) {
    return open(key);
  }

  @Override
  public StorageObject open(String key) {
    // Only creates a client reference and sends no request, so a missing key fails when content or
    // properties are first read, not here.
    return new BlobObject(container.getBlobClient(key));
  }

  @Override
  public boolean exists(String key) {
    return container.getBlobClient(key).exists();
  }

  @Override
  public boolean bucketExists() {
    return container.exists();
  }

  @Override
  public List<String> getObjects(String directory) {
    throw new UnsupportedOperationException("Only the restore mode reads Azure Blob Storage.");
  }

  @Override
  public Map<Instant, List<StorageObjectMetadata>> getObjectMetadata(String directory,
      long earliest, long latest, AtomicReference<String> nextToken) {
    throw new UnsupportedOperationException("Only the restore mode reads Azure Blob Storage.");
  }

  @Override
  public Map<Instant, List<StorageObjectMetadata>> listObjectsFromRootDirectory(String directory,
      long earliest, long latest, AtomicReference<String> nextToken) {
    throw new UnsupportedOperationException("Only the restore mode reads Azure Blob Storage.");
  }

  @Override
  public List<String> listFoldersGenericMode(String prefix, int batch) {
    throw new UnsupportedOperationException("Only the restore mode reads Azure Blob Storage.");
  }

  @Override
  public List<StorageObject> getListOfStorageObjects(String nextMarker) {
    throw new UnsupportedOperationException("Only the restore mode reads Azure Blob Storage.");
  }

  /**
   * Wraps one blob. The content stream is opened on the first request and kept, so later calls
   * return the same stream at its current read position.
   */
  private static class BlobObject implements StorageObject {
    private final BlobClient blob;
    private InputStream content;

    BlobObject(BlobClient blob) {
      this.blob = blob;
    }

    @Override
    public String getKey() {
      return blob.getBlobName();
    }

    @Override
    public InputStream getObjectContent() {
      if (content == null) {
        content = blob.openInputStream();
      }
      return content;
    }

    @Override
    public long getContentLength() {
      // Each call fetches the blob's properties from the service again; nothing is cached between
      // this and getObjectMetadata.
      return blob.getProperties().getBlobSize();
    }

    @Override
    public Object getObjectMetadata() {
      return blob.getProperties();
    }

    /**
     * Closes the content stream only if it was opened, and turns an IOException into a
     * ConnectException naming the blob.
     */
    @Override
    public void close() {
      try {
        if (content != null) {
          content.close();
        }
      } catch (IOException e) {
        throw new ConnectException("Failed to close blob " + blob.getBlobName(), e);
      }
    }
  }
}
