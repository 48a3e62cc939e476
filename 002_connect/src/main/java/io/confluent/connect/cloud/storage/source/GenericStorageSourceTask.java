/*
 * A Kafka Connect source task that streams records from a fixed list of storage files, passed in
 * its task settings, oldest creation time first. At startup it reads the committed offsets stored
 * under the connector's task ids and drops any file already reported as completed. It groups the
 * remaining files in a TreeMap keyed by creation time. Each poll reads from the first file of the
 * earliest slot, up to the configured batch size, through the StorageObjectSourceReader, and keeps
 * the read position per file key in memory between calls. start, or the props constructor followed
 * by doStart, must run before poll.
 */
package io.confluent.connect.cloud.storage.source;

import io.confluent.connect.cloud.storage.source.util.FileListConverter;
import io.confluent.connect.cloud.storage.source.util.FileOffset;
import io.confluent.connect.cloud.storage.source.util.RegexListTopicMapper;
import io.confluent.connect.cloud.storage.source.util.SourceRecordOffset;
import io.confluent.connect.cloud.storage.source.util.StorageObjectSourceReader;
import io.confluent.connect.storage.partitioner.Partitioner;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTask;
import org.apache.kafka.connect.source.SourceTaskContext;
import org.apache.kafka.connect.storage.OffsetStorageReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply the config and storage through createConfig and createStorage; offset
 * recovery, file ordering and record batching are shared here.
 */
public abstract class GenericStorageSourceTask<C extends StorageSourceConnectorConfig> extends SourceTask {

	
		private static final Logger log = LoggerFactory.getLogger(GenericStorageSourceTask.class);
		/**
		 * Key of the single-entry source partition map; its value is the full task id, so each
		 * task commits offsets under its own partition.
		 */
		public static final String SOURCE_PARTITION_KEY = "taskId";

	/**
	 * Pause taken by poll when no files remain, so an idle task does not spin.
	 */
	private static final int SLEEP_IF_NO_FILES_DURATION_MS = 1000;
	
    protected C config;

	private GenericStorageSourceTaskConfig taskConfig;
	/**
	 * Read position per file key, replaced after each poll with the offset reached and whether end
	 * of file was seen.
	 */
	private Map<String, FileOffset> fileOffset;

	protected Partitioner partitioner;
	protected SourceStorage storage;

	private StorageObject currentObject;
	private StorageObjectSourceReader sourceReader;

	private OffsetStorageReader offsetStorageReader;
	private Instant currentTimestamp;
	private Instant earliestTimestamp;


	/**
	 * Files still to read, sorted by creation time; poll works only on the first entry and removes
	 * it once its last file reaches end of file.
	 */
	private TreeMap<Instant, List<StorageObjectMetadata>> files;

	private List<StorageObjectMetadata> currentBatch;

	// Current index within current file batch
	private ListIterator<StorageObjectMetadata> currentIndex;

	// Current file being read
	private StorageObjectMetadata currentObjectMetadata;
	/**
	 * Files this task had already recorded as completed in its own persisted offset; they go into
	 * every GenericOffset built by poll.
	 */
	private List<StorageObjectMetadata> completedObjects;
	private RegexListTopicMapper topicMapper;
	private String taskId;

	/**
	 * Built from the parse error prefix, a dash and the connector name, and handed to the reader
	 * with every record request.
	 */
	private String devNullTopic;
	private final FileListConverter fileListConverter = new FileListConverter();
	
	/**
	 * currentTimestamp starts at Instant.MIN, so the first poll always finds the earliest slot
	 * newer and loads its batch.
	 */
	public GenericStorageSourceTask() {
		fileOffset = new HashMap<>();
		currentTimestamp = Instant.MIN;
	}

	/**
	 * Builds a task with the storage given instead of created; doStart must still be called with a
	 * context before poll.
	 */
	protected GenericStorageSourceTask(Map<String, String> props, SourceStorage sourceStorage) {
	    this();
        this.taskConfig = new GenericStorageSourceTaskConfig(props);
        this.config = createConfig(props);
        this.fileOffset = new HashMap<>();
        this.storage = sourceStorage;
        this.devNullTopic = config.getParseErrorTopicPrefix() + "-" + connectorName();
		this.sourceReader = new StorageObjectSourceReader(config, fileListConverter);
	}

	/**
	 * Create a source connector's configuration
	 * @param props source connector configuration
	 */
	protected abstract C createConfig(Map<String, String> props);

	/**
	 * Create a storage specific to the cloud
	 */
	protected abstract SourceStorage createStorage();

	/**
	 * Runtime entry point: unlike the other constructor path it creates storage through the
	 * subclass, then defers to doStart with the runtime context.
	 */
	public void start(Map<String, String> props) {
		this.taskConfig = new GenericStorageSourceTaskConfig(props);
		this.config = createConfig(props);
		this.storage = createStorage();
		this.devNullTopic = config.getParseErrorTopicPrefix() + "-" + connectorName();
		SourceTaskContext context = this.context;
		doStart(context);
	}

	/**
	 * Fails with ConnectException when the bucket is missing, before any offsets are read.
	 */
	public void doStart(SourceTaskContext context) {
	    if (!storage.bucketExists()) {
			throw new ConnectException("Bucket does not exist.");
		}
		this.taskId = StorageSourceConnectorConfig.generateFullTaskId(connectorName(), config.taskId());
		this.offsetStorageReader = context.offsetStorageReader();

		// The earliest setting must be ISO-8601 text that Instant.parse accepts, or startup
		// throws.
		this.earliestTimestamp = Instant.parse(taskConfig.getString(GenericStorageSourceTaskConfig.EARLIEST));
		this.files = OffsetsUtil.groupByTimestamp(fileListConverter.convertToMetadata(taskConfig.getString(GenericStorageSourceTaskConfig.FILES_CONFIG)));
        this.completedObjects = new ArrayList<>();
		this.sourceReader = new StorageObjectSourceReader(config, fileListConverter);
		this.topicMapper = new RegexListTopicMapper(this.config);

		// Check persisted offsets
		Map<Map<String, String>, Map<String, Object>> offsets = checkOffsets();

		// Prepare files to process
		Set<StorageObjectMetadata> completedFiles = OffsetsUtil.completed(offsets, fileListConverter);
		// Completed files are grouped the same way so removeCompleted can match slot by slot; a
		// path listed under another creation time is not removed.
		TreeMap<Instant, List<StorageObjectMetadata>> completed = OffsetsUtil.groupByTimestamp(completedFiles);
		OffsetsUtil.removeCompleted(files, completed);

		// Store completed files for this task
		completedObjects.addAll(
				OffsetsUtil.completedByTask(offsets, this.taskId, fileListConverter).stream()
						.filter(file -> earliestTimestamp == Instant.MIN || !file.creationTime().isBefore(earliestTimestamp))
						.collect(Collectors.toList()));
		log.info("Finished task startup and will process {} files. Task id: {}", files.size(), taskId);
	}

	Map<Map<String, String>, Map<String, Object>> checkOffsets() {
		log.debug("Checking for updated offsets");
		// Passing 1 as maxTasks makes readSourceOffsets look up task ids 0 through 1000 and keep
		// only those with stored offsets.
		Map<Map<String, String>, Map<String, Object>> offsets = OffsetsUtil.readSourceOffsets(
				connectorName(),
				1,
				offsetStorageReader
		);

		return offsets;
	}

	@Override
	public List<SourceRecord> poll() {

		// A null return tells the runtime there is nothing to send; the sleep keeps repeated empty
		// polls from busy looping.
		if (files.isEmpty()) {
			log.info("Task {} has no files assigned to it.", taskId);
			Utils.sleep(SLEEP_IF_NO_FILES_DURATION_MS);
			return null;
		}

		// Slot times only rise, so the batch is reloaded only when the first slot is newer than
		// the one in progress: on the first poll and after a slot was removed.
		Instant nextTimestamp = files.firstEntry().getKey();

		// Set up new current batch and timestamp
		if (currentTimestamp.isBefore(nextTimestamp)) {
			currentTimestamp = nextTimestamp;
			currentBatch = files.firstEntry().getValue();
			currentIndex = currentBatch.listIterator();
			currentObjectMetadata = currentIndex.next();
		}

		// Get storage object
		String fileKey = currentObjectMetadata.filePath();
		// Reopens only when the wanted key differs from the open object's; a newly opened object
		// always restarts its stored offset at 0.
		if (Objects.isNull(currentObject) || Objects.isNull(currentObject.getKey())
				|| !currentObject.getKey().equals(fileKey)) {

			if (!Objects.isNull(currentObject)) {
				currentObject.close();
			}
			currentObject = storage.getStorageObject(fileKey);
			fileOffset.put(fileKey, new FileOffset(fileKey, 0, false));
		}
		FileOffset currentFileOffset = fileOffset.get(fileKey);

		log.debug("Begin processing of records from file {} with timestamp {}. Task id: {}", fileKey, currentTimestamp, taskId);

		// Process current file
		long offset = currentFileOffset.offset();
		// Every file must map to a topic through the regex list; a file with no match stops the
		// task with a ConnectException.
		final String topic = topicMapper.map(fileKey)
				.orElseThrow(() -> new ConnectException("Could not get topic and partition for file: " + fileKey));
		// Every record's offset carries the earliest timestamp and completed list, which are the
		// values doStart reads back after a restart.
		GenericOffset sourceOffset = new GenericOffset(this.earliestTimestamp, completedObjects);
		List<SourceRecord> records = new ArrayList<>();
		boolean eof = false;

		// Process file up to maximum batch size
		for (int i = 0; i < config.getRecordBatchMaxSize(); i++) {
			// Each call reads from the given offset and returns the new offset, an optional record
			// and an end-of-file flag; a null record is skipped but still advances the offset.
			SourceRecordOffset sro = sourceReader.nextGenericRecord(currentObject, currentObjectMetadata, offset,
					topic, null, taskId, sourceOffset, devNullTopic);
			offset = sro.getOffset();
			log.trace("Extracted record from {} and updated offset to {}. Task id: {}",
					fileKey, offset, taskId);
			if (sro.getRecord() != null) {
				records.add(sro.getRecord());
			}

			// At end of file the object is closed and the cursor moves on within the slot, or the
			// slot is dropped; the loop stops so one poll never spans two files. For a slot
			// holding a and b, the poll that ends a moves to b, and the poll that ends b removes
			// the slot.
			if (sro.isEof()) {
				log.debug("Finished processing file {}. Task id: {}", fileKey, taskId);
				if (!Objects.isNull(currentObject)) {
					currentObject.close();
				}
				eof = true;

				// Process next batch
				if (currentIndex.hasNext()) {
					currentObjectMetadata = currentIndex.next();
				// Or process next timestamp
				} else {
					files.pollFirstEntry();
				}
				break;
			}
		}

		// Store file offset for restart management
		fileOffset.put(fileKey, new FileOffset(fileKey, offset, eof));
		log.info("Sourced records {} from file {} with timestamp {}, offset {} and eof {}. Task id: {}",
				records.size(), fileKey, currentTimestamp, offset, eof, taskId);
		// A batch where no read produced a record is returned as null, like the idle case.
		return records.isEmpty() ? null : records;
	}

	@Override
	public void stop() {
		log.info("Stopping source connector task. Task id: {}", taskId);
		if (storage != null) {
			storage.close();
		}
	}

	protected StorageSourceConnectorConfig config() {
	    return this.config;
    }

	private String connectorName() {
		// The name entry of the original config strings; it feeds the task id, the offset lookup
		// and the reader's topic.
		return (String) config().originalsStrings().get("name");
	}
}
