/*
 * Abstraction over a cloud bucket that the source task uses to check the bucket, list objects and
 * open them by key, with a default no-op close and a default extension filter.
 */
package io.confluent.connect.cloud.storage.source;

import java.io.Closeable;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public interface SourceStorage extends Closeable{
	String GZIP_EXTENSION = ".gz";

	String getFirstObjectKey(String filenamePrefix);

	String getNextObjectKey(String filenamePrefix, String lastFilename, String extension);

	List<String> getObjects(String directory);
	Map<Instant, List<StorageObjectMetadata>> getObjectMetadata(String directory, long earliest, long latest, AtomicReference<String> nextToken);

	List<String> getPartitions();

    Map<Instant, List<StorageObjectMetadata>> listObjectsFromRootDirectory(String directory, long earliest, long latest, AtomicReference<String> nextToken);
    List<String> listFoldersGenericMode(String prefix, int batch);
    List<String> listFolders(String topic, int partition);
    StorageObject getStorageObject(String s3ObjectKey);
	List<StorageObject> getListOfStorageObjects(String nextMarker);

	boolean exists(String key);

	boolean bucketExists();

	StorageObject open(String key);

	/**
	 * The default does nothing; the task's stop calls it whenever storage was set.
	 */
	default void close() {
		// Nothing to close.
	}
	
	/**
	 * For a .json extension or the configured byte-array extension a gzip copy also matches: with
	 * .json, both a.json and a.json.gz pass. Any other extension must be the exact suffix.
	 */
	default boolean isValidExtension(String storageObjectName, StorageSourceConnectorConfig config) {
		if(config.getExtension().equals(".json") || config.getExtension().equals(config.getByteArrayExtension())) {
			return storageObjectName.endsWith(config.getExtension()) || storageObjectName.endsWith((config.getExtension() + SourceStorage.GZIP_EXTENSION));
		}
		return storageObjectName.endsWith(config.getExtension());
	}
	
}
