/*
 * start loads each assigned folder's last stored position from the offset storage. poll visits the
 * folders round-robin and reads at most one batch from one folder's current object per call.
 * Positions live in the positions map and the one open object in currentObject; both persist
 * across calls, so only one object is open at a time. A folder keeps its turn until it yields no
 * records. If every folder yields nothing, poll sleeps and returns null.
 */
package io.confluent.connect.cloud.storage.source;

import io.confluent.connect.cloud.storage.errorhandler.MalformedDataException;
import io.confluent.connect.cloud.storage.errorhandler.RecordCoordinates;
import io.confluent.connect.cloud.storage.source.util.FileListConverter;
import io.confluent.connect.cloud.storage.source.util.StorageObjectSourceReader;
import io.confluent.connect.cloud.storage.source.util.ValueOffset;
import io.confluent.connect.storage.partitioner.Partitioner;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Restore-backup mode task: reads the files of its partition folders in name order and produces
 * each record to the topic and partition named in the file name ({@code filename.regex}: group 1
 * the topic, group 2 the partition). The source offset of a record is its folder, file and the
 * number of the next record in the file, so a restart resumes after the last stored record.
 */
public abstract class StorageSourceTask<C extends StorageSourceConnectorConfig> extends SourceTask {

  private static final Logger log = LoggerFactory.getLogger(StorageSourceTask.class);
  /**
   * Keys of the source partition (folder) and of the source offset (last file, number of the next
   * record, end-of-file flag); renaming them orphans stored progress.
   */
  public static final String FOLDER_KEY = "folder";
  public static final String LAST_FILE_KEY = "lastFile";
  public static final String OFFSET_KEY = "offset";
  public static final String EOF_KEY = "eof";
  private static final long SLEEP_IF_NO_FILES_MS = 1000;

  protected C config;
  protected SourceStorage storage;
  private Partitioner<?> partitioner;
  private StorageObjectSourceReader reader;
  private Pattern fileNamePattern;
  private List<String> folders;
  /**
   * Per folder: the object being read, the number of its next record, and whether it is finished.
   * Each entry is updated in place and copied into every record's source offset.
   */
  private final Map<String, FilePosition> positions = new HashMap<>();
  private int folderIndex;
  /**
   * The single object open across poll calls; null between objects.
   */
  private StorageObject currentObject;

  public StorageSourceTask() {
  }

  /**
   * Builds the task around a given storage instead of creating one in start().
   */
  protected StorageSourceTask(Map<String, String> props, SourceStorage storage) {
    // start() rebuilds the config from its own props. Only the storage set here is kept, because
    // start creates one only when none is present.
    this.config = createConfig(props);
    this.storage = storage;
  }

  protected abstract C createConfig(Map<String, String> props);

  protected abstract SourceStorage createStorage();

  @Override
  public void start(Map<String, String> props) {
    config = createConfig(new HashMap<>(props));
    if (storage == null) {
      storage = createStorage();
    }
    partitioner = config.getPartitioner(storage);
    reader = new StorageObjectSourceReader(config, new FileListConverter());
    fileNamePattern = Pattern.compile(
        config.getString(StorageSourceConnectorConfig.FILE_NAME_REGEX_PATTERN));
    folders = config.getList(StorageSourceConnectorConfig.FOLDERS_CONFIG);
    for (String folder : folders) {
      // A folder with no stored offset, or one with no file recorded, starts from its first
      // object.
      Map<String, Object> offset = context.offsetStorageReader()
          .offset(Collections.singletonMap(FOLDER_KEY, folder));
      FilePosition position = new FilePosition();
      if (offset != null && offset.get(LAST_FILE_KEY) != null) {
        position.file = (String) offset.get(LAST_FILE_KEY);
        position.offset = ((Number) offset.get(OFFSET_KEY)).longValue();
        // eof true means the stored file was finished, so the next read moves to the object after
        // it.
        position.done = Boolean.TRUE.equals(offset.get(EOF_KEY));
      }
      positions.put(folder, position);
    }
    log.info("Started restore task for folders {}", folders);
  }

  @Override
  public List<SourceRecord> poll() {
    // Tries each folder at most once per call, starting from folderIndex. With three folders and
    // index 2 it tries 2, 0 and 1, and the index ends back at 2.
    for (int tried = 0; tried < folders.size(); tried++) {
      String folder = folders.get(folderIndex);
      List<SourceRecord> records = read(folder, positions.get(folder));
      if (!records.isEmpty()) {
        return records;
      }
      folderIndex = (folderIndex + 1) % folders.size();
    }
    // Every folder came up empty: wait, then return null so the framework polls again.
    Utils.sleep(SLEEP_IF_NO_FILES_MS);
    return null;
  }

  private List<SourceRecord> read(String folder, FilePosition position) {
    List<SourceRecord> records = new ArrayList<>();
    // A new object is chosen only when none is open. A restored, unfinished file is reopened under
    // its stored name.
    if (currentObject == null) {
      if (position.done || position.file == null) {
        // Asks for the object after the finished one, or for the first object when the folder has
        // none yet. null or empty means there is nothing more to read for now.
        String next = partitioner.getNextObjectName(folder, position.done ? position.file : null);
        if (next == null || next.isEmpty()) {
          return records;
        }
        position.file = next;
        position.offset = 0;
        position.done = false;
      }
      currentObject = storage.open(position.file);
    }
    // Topic and partition come only from the text after the last directory delimiter. If no
    // delimiter is found, lastIndexOf gives -1 and the whole name is used.
    String fileName = position.file.substring(
        position.file.lastIndexOf(config.getDirectoryDelimiter()) + 1);
    Matcher matcher = fileNamePattern.matcher(fileName);
    // The whole file name must fit the pattern. A name that does not fit stops the task with a
    // ConnectException instead of skipping the file.
    if (!matcher.matches()) {
      throw new ConnectException("Could not get topic and partition for file: " + position.file);
    }
    String topic = matcher.group(1);
    // Group 2 must be digits that fit an int, or parseInt throws NumberFormatException.
    int partition = Integer.parseInt(matcher.group(2));
    Map<String, String> sourcePartition = Collections.singletonMap(FOLDER_KEY, folder);
    // Reads until the batch is full or the object ends, so one batch never spans two objects.
    while (records.size() < config.getRecordBatchMaxSize() && !position.done) {
      try {
        ValueOffset value = reader.nextValue(currentObject, position.offset);
        // The position moves to the next record before the SourceRecord is built. Its source
        // offset therefore points past it, and a restart does not read it again.
        position.offset = value.getOffset();
        position.done = value.isEof();
        // An entry with no record or a null value still advances the offset but adds nothing, such
        // as the null value a format returns once no record is left.
        if (value.getRecord() != null && value.getRecord().value() != null) {
          records.add(new SourceRecord(sourcePartition, sourceOffset(position), topic, partition,
              null, null, value.getRecord().schema(), value.getRecord().value()));
        }
      } catch (MalformedDataException e) {
        // The error handler gets the file and the offset reached. Marking the object done drops
        // its remaining records, and reading moves on to the next object.
        config.getErrorHandler().handle(
            new RecordCoordinates(position.file, position.offset, position.offset), e);
        log.warn("Skipping the rest of {} after a malformed record at {}", position.file,
            position.offset);
        position.done = true;
      }
    }
    // A finished object is closed and cleared here so that the next read chooses a new one.
    if (position.done) {
      currentObject.close();
      currentObject = null;
    }
    return records;
  }

  /**
   * Built fresh for each record, so each record carries the position just after it.
   */
  private static Map<String, Object> sourceOffset(FilePosition position) {
    Map<String, Object> offset = new HashMap<>();
    offset.put(LAST_FILE_KEY, position.file);
    offset.put(OFFSET_KEY, position.offset);
    offset.put(EOF_KEY, position.done);
    return offset;
  }

  @Override
  public void stop() {
    if (currentObject != null) {
      currentObject.close();
    }
    if (storage != null) {
      storage.close();
    }
  }

  /**
   * Mutable cursor for one folder; file stays null until the folder's first object is found.
   */
  private static class FilePosition {
    private String file;
    private long offset;
    private boolean done;
  }
}
