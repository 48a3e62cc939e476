package io.confluent.connect.cloud.storage.source;

import io.confluent.connect.cloud.storage.source.util.FileListConverter;
import io.confluent.connect.utils.Strings;
import io.confluent.connect.utils.licensing.ConnectLicenseManager;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceConnectorContext;
import org.apache.kafka.connect.storage.OffsetStorageReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstract generic {@link StorageSourceConnector}.
 * Implementations generate task configs containing the files being read, partitioned
 * amongst the tasks. The monitoring thread checks for new files in the bucket, removes
 * files when appropriate, and requests task reconfiguration when necessary.
 */

@SuppressWarnings({"FinalClass", "ClassDataAbstractionCoupling", "ClassFanOutComplexity"})
public abstract class GenericStorageSourceConnector<C extends StorageSourceConnectorConfig>
    implements StorageSourceConnector {

  public static final String TASK_ID_CONFIG_NAME = "task.id";
  private static final int BUCKET_SCAN_PROGRESS_LOG_INTERVAL = 50;
  private static Logger log = LoggerFactory.getLogger(GenericStorageSourceConnector.class);
  private static final long MAX_SHUTDOWN_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(10);
  private static long MONITORING_THREAD_INTERVAL_MS_DEFAULT = TimeUnit.SECONDS.toMillis(5);
  private volatile boolean isConnectorRunning;
  protected C config;
  protected SourceConnectorContext context;
  protected String connectorName;
  protected String firstTaskId;
  protected int maxTasks;
  protected ConnectLicenseManager licenseManager;
  private ScheduledExecutorService checkReconfigExecutor;
  private ExecutorService bucketScanExecutorService;
  protected SourceStorage storage;
  private OffsetStorageReader offsetStorageReader;
  // Files are keyed by creation time in ascending order, and files sharing a timestamp are stored
  // as one list. The map is not thread-safe, yet it is read by taskConfigs and written by the
  // monitoring thread.
  private TreeMap<Instant, List<StorageObjectMetadata>> files;
  private static final int MAX_RETRIES = 5;
  private static final long INITIAL_BACKOFF_DELAY = 500;
  private static final double BACKOFF_MULTIPLIER = 2.0;
  private volatile boolean shutdown;
  protected FileListConverter fileListConverter;

  protected Instant earliestIncompleteOffset;

  protected volatile Instant computedEarliestOffset;

  // Use these fields directly to signal which threads are in progress, so we don't
  // trigger task reconfig before bucket scan and taskRequest function is finished or
  // we will lose information on bucket listing.
  protected volatile boolean fileProcessingInProgress;

  protected volatile boolean taskReconfigInProgress;

  // Only tracks the files assigned in the current task round.
  protected volatile List<List<StorageObjectMetadata>> taskToFileAssignments;

  // This is a test hook which is initialized during connector startup
  protected TaskOffsetTrackerListener listener;
  protected long monitoringThreadIntervalMs;

  protected Long bucketPollInterval;

  protected Long latestBucketScanTime;
  // This is a concurrent set because scan pool threads add to it in parallel.
  private ConcurrentSkipListSet<Instant> uniqueTimestampPerScan;

  public GenericStorageSourceConnector() {
    this(new FileListConverter(), null, null);
  }

  protected GenericStorageSourceConnector(
      FileListConverter fileListConverter,
      SourceStorage storage,
      ConnectLicenseManager licenseManager) {
    this.fileListConverter = fileListConverter;
    this.storage = storage;
    this.licenseManager = licenseManager;
    shutdown = false;
  }

  protected abstract C createConfig(Map<String, String> props);

  protected abstract SourceStorage createStorage();

  @Override
  public void initialize(SourceConnectorContext ctx) {
    context = ctx;
  }

  @Override
  public void initialize(SourceConnectorContext ctx, List<Map<String, String>> taskConfigs) {
    context = ctx;
  }

  @Override
  public SourceConnectorContext context() {
    return context;
  }

  @Override
  public void start(Map<String, String> map) {
    log.info("Starting storage source connector");

    config = createConfig(map);
    storage = createStorage();
    connectorName = map.get("name");
    // Persisted offsets are looked up by the full id of task 0.
    firstTaskId = StorageSourceConnectorConfig.generateFullTaskId(connectorName, 0);
    // tasks.max must be present and numeric, or this throws NumberFormatException.
    maxTasks = Integer.parseInt(map.get("tasks.max"));
    files = new TreeMap<>();
    taskToFileAssignments = new ArrayList<>();
    listener = new TaskOffsetTrackerListener();
    licenseManager = LicenseConfigUtil.createLicenseManager(config);
    earliestIncompleteOffset = getStartingTimestamp();
    computedEarliestOffset = earliestIncompleteOffset;
    monitoringThreadIntervalMs = MONITORING_THREAD_INTERVAL_MS_DEFAULT;
    bucketPollInterval = config.getPollInterval();
    latestBucketScanTime = null;
    bucketScanExecutorService = Executors.newFixedThreadPool(
        config.getBucketScanExecutorThread()
    );
    taskReconfigInProgress = false;
    // doStart uses the context, config and license manager set above, so it must stay last.
    doStart();
    log.info("Connector {} successfully started ", connectorName);
  }

  /**
   * The super implementation should always be called at end of {@link
   * GenericStorageSourceConnector#start}. It should contain operations that should always be
   * performed as part of start.
   */
  protected void doStart() {
    // The reader must be set before updateOffsetProgress below. The first offset pass also runs
    // before the monitoring thread exists, so the two never touch files at once.
    offsetStorageReader = context().offsetStorageReader();
    licenseManager.registerOrValidateLicense();
    isConnectorRunning = true;
    updateOffsetProgress();
    startMonitoringThread();
  }

  /**
   * For our connector, tasks read from designated files; we need to assign files to each
   * task and communicate that to the task via its config.
   * @param maxTasks - the maximum number of tasks for our connector
   * @return task configurations for our connector
   */
  @Override
  public List<Map<String, String>> taskConfigs(int maxTasks) {
    List<Map<String, String>> configs = new ArrayList<>();
    // Distribute files evenly among max allowed tasks
    List<String> fileGroups = distributeFilesToTasks(maxTasks);

    for (int i = 0; i < fileGroups.size(); i++) {
      String filesConfig = fileGroups.get(i);
      // Configure each task with its full config, including universal config information
      // and its list of files
      Map<String, String> taskProps = new HashMap<>(config.originalsStrings());
      // This is the task's index in this round, not the full task id.
      taskProps.put(TASK_ID_CONFIG_NAME, Integer.toString(i));
      // Instant.toString gives ISO-8601 text, for example 1970-01-01T00:00:00Z.
      taskProps.put("earliest", earliestIncompleteOffset.toString());
      taskProps.put(
          "files",
          Strings.isNullOrEmpty(filesConfig) ? "" : filesConfig
      );
      configs.add(taskProps);
    }
    // Monitoring thread has requested task reconfig, and new assignments have been done.
    taskReconfigInProgress = false;
    return configs;
  }

  @Override
  public void stop() {
    log.info("Shutting down source connector.");
    if (isConnectorRunning) {
      isConnectorRunning = false;
    }

    if (checkReconfigExecutor != null) {
      log.info("Stopping monitoring thread");
      try {
        // The flag is set before shutdownNow so that listing loops and updateOffsetProgress stop
        // their work. shutdownNow also interrupts any backoff sleep.
        shutdown = true;
        checkReconfigExecutor.shutdownNow();
        boolean stopped = checkReconfigExecutor.awaitTermination(
            MAX_SHUTDOWN_TIMEOUT_MS,
            TimeUnit.MILLISECONDS
        );
        log.info("Monitoring thread {}", stopped ? "is stopped" : "did not stop in time");
      } catch (InterruptedException e) {
        log.error("Was interrupted during shutdown.", e);
      }
    }
    if (bucketScanExecutorService != null) {
      // shutdown() does not interrupt running listing jobs. They end through the shutdown flag or
      // by finishing.
      bucketScanExecutorService.shutdown();
    }
    if (storage != null) {
      storage.close();
    }
  }

  List<String> distributeFilesToTasks(int numTasks) {
    log.debug("Old Task to file assignment size : {}", assignedFiles().size());
    assignedFiles().forEach(som -> log.debug("Old files are : {}", som.filePath()));
    // The previous round's assignments are logged above before they are discarded here.
    taskToFileAssignments.clear();
    for (int i = 0; i < numTasks; i++) {
      taskToFileAssignments.add(new ArrayList<>());
    }

    // Bucket scan and monitoring thread is join to complete its round,
    // so stop to do any further action.
    if (fileProcessingInProgress && !taskReconfigInProgress) {
      log.info("Task offset tracker thread in progress, returning empty file assignments.");
      return convertFileGroupsToFileNames(taskToFileAssignments);
    }

    // files are already sorted by timestamp
    // We may have one or more files in partition
    // Distribute all the files to all tasks in Round robin.
    Iterator<List<StorageObjectMetadata>> it = files.values().iterator();
    boolean batchLimitReached = false;
    int i = 0;
    while (it.hasNext() && !batchLimitReached) {
      // It's a List of a single object or list of objects with same timestamp
      // leave it like that.
      for (StorageObjectMetadata o : it.next()) {
        // numTasks must be positive when files is non-empty, or i % numTasks throws
        // ArithmeticException.
        taskToFileAssignments.get(i++ % numTasks).add(o);
        // Only the last task's list is checked, and i counts across all timestamp groups. With 3
        // tasks and a batch size of 2, files go to tasks 0,1,2,0,1,2 and the loop stops after the
        // sixth, so at most numTasks * batchSize files are assigned. Breaking here can split files
        // that share one timestamp across rounds.
        if (taskToFileAssignments.get(
            taskToFileAssignments.size() - 1)
            .size() >= config.getTaskBatchSize()) {
          batchLimitReached = true;
          break;
        }
      }
    }
    assignedFiles().forEach(som -> log.debug("New Files assigned are : {}", som.filePath()));
    return convertFileGroupsToFileNames(taskToFileAssignments);
  }

  /**
   * Takes a list of file groups consisting of {@link StorageObjectMetadata}
   * and returns a list of file groups consisting of the URIs of each storage object.
   * @param fileGroups output from {@link #distributeFilesToTasks}
   * @return list of file groups for use in task configs (ie: files config property)
   */
  List<String> convertFileGroupsToFileNames(
      List<List<StorageObjectMetadata>> fileGroups) {
    return fileGroups.stream()
        .map(fileListConverter::convertFromMetadata)
        .collect(Collectors.toList());
  }

  private boolean shouldScanAndSortBucket(Long currentTime) {
    // If there is no previous scan, trigger bucket listing.
    if (latestBucketScanTime == null
        // we can scan now if bucket poll interval expired.
        || currentTime >= (latestBucketScanTime + bucketPollInterval)) {
      return true;
    }
    return false;
  }

  void scanAndSortBucket() {
    Long currentTime = Instant.now().toEpochMilli();
    if (!shouldScanAndSortBucket(currentTime)) {
      // do nothing.
      return;
    } else {
      // Interval expired or no scan happened yet.
      // Trigger bucket listing again.
      latestBucketScanTime = currentTime;
      log.debug("Begin scan and load of bucket into memory.");
      // The map is rebuilt from scratch on every scan. Entries left from the previous scan are
      // dropped, not merged.
      files.clear();
      uniqueTimestampPerScan = new ConcurrentSkipListSet<>();
      List<Future<Map<Instant, List<StorageObjectMetadata>>>> futures = new ArrayList<>();
      // List the first-level folders under the topics directory.
      List<String> folders = storage.listFoldersGenericMode(config.getTopicsDir(), 1);
      log.trace(
          "{} folders detected under {} root directory",
          folders.size(),
          config.getTopicsDir()
      );
      //listing topicsDir itself required for source partitioned clusters
      folders.add(config.getTopicsDir());
      for (String folder : folders) {
        Future<Map<Instant, List<StorageObjectMetadata>>> future;
        if (folder.equals(config.getTopicsDir())) {
          // The topics directory itself is listed by root directory, not recursively.
          future = bucketScanExecutorService.submit(
              () -> listObjectsInFolder(folder, false, currentTime)
          );
        } else {
          // At bucket level all files will be recursively scanned.
          future = bucketScanExecutorService.submit(
              () -> listObjectsInFolder(folder, true, currentTime)
          );
        }
        futures.add(future);
      }
      for (Future<Map<Instant, List<StorageObjectMetadata>>> future : futures) {
        try {
          // Results are merged in submission order, and get() blocks on each. Any failed folder
          // aborts the whole scan, leaving files holding only the batches merged so far.
          Map<Instant, List<StorageObjectMetadata>> batch = future.get();
          AtomicInteger totalFiles = addBatchToAllFiles(batch);
          log.trace("Total object scanned : {}", totalFiles.get());
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
      log.info(
          "Finished loading of bucket containing {} files and {} file timestamps.",
          numStorageObjects(),
          files.size()
      );
      log.info(
          "Current timestamp offset is {}."
              + " Files with a creation time before the timestamp ,"
              + " and also files that aren't mapped by `topics.regex.list` {},"
              + " were not loaded into the bucket and will not be sourced.",
          earliestIncompleteOffset,
          config.getTopicRegexList().toString()
      );
      // The set only guards the threshold within one scan, so it starts empty on the next scan.
      uniqueTimestampPerScan.clear();
    }
  }

  private Map<Instant, List<StorageObjectMetadata>> listObjectsInFolder(
      String path,
      boolean recursiveScan,
      long scanStartTime) {
    log.trace("Scanning path {} with recursiveScan {}", path, recursiveScan);
    AtomicReference<String> nextToken = new AtomicReference<>();
    int retries = 0;
    int pageCounter = 1;
    AtomicInteger size = new AtomicInteger(0);
    Map<Instant, List<StorageObjectMetadata>> folderObjects = new HashMap<>();
    do {
      try {
        Map<Instant, List<StorageObjectMetadata>> currentBatch;
        if (recursiveScan) {
          currentBatch = storage.getObjectMetadata(
              path,
              earliestIncompleteOffset.toEpochMilli(),
              scanStartTime,
              nextToken
          );
        } else {
          currentBatch = storage.listObjectsFromRootDirectory(
              path,
              earliestIncompleteOffset.toEpochMilli(),
              scanStartTime,
              nextToken
          );
        }

        // This counts files, while uniqueTimestampPerScan counts distinct timestamps.
        size.addAndGet(addBatchToFolderObject(currentBatch, folderObjects).get());
        // Adding timestamp only to track unique object per scan.
        // ConcurrentSkipListSet is used as multiple child path listed in parallel.
        addToFilesTimestamp(currentBatch.keySet());
        // Clearing the batch map leaves the lists already stored in folderObjects untouched.
        currentBatch.clear();
        // Fail without further retries once the configured listing threshold is exceeded.
        if (this.config.getBucketListingMaxObjectsThreshold() != -1
            && uniqueTimestampPerScan.size()
                > this.config.getBucketListingMaxObjectsThreshold()) {
          // Setting retries to the limit makes the catch below rethrow at once instead of backing
          // off. A threshold breach is never retried.
          retries = MAX_RETRIES;
          throw new ConnectException(String.format(
              "Number of files in bucket exceeded specified bucket size"
                  + "limit %d. Attempted to list %d files.",
              this.config.getBucketListingMaxObjectsThreshold(),
              uniqueTimestampPerScan.size()
          ));
        }
        //Log for every 50 pages
        if (pageCounter % BUCKET_SCAN_PROGRESS_LOG_INTERVAL == 0 || nextToken.get() == null) {
          log.info("Added {} files from {} folder", size, path);
        }
        pageCounter += 1;
      } catch (Exception exception) {
        // Retries are not reset after a successful page, so failures count across all pages of one
        // folder. With MAX_RETRIES 5, the fifth failure rethrows after four backoff sleeps of
        // 1000, 2000, 4000 and 8000 ms.
        if (retries >= MAX_RETRIES - 1) {
          log.error(
              "Exhausted retries after retrying for {} times.",
              retries
          );
          throw exception;
        }

        retries += 1;
        retryAfterBackoffDelay(retries);
      }
    } while ((nextToken.get() != null || pageCounter == 1) && !this.shutdown);
    return folderObjects;
  }

  private void addToFilesTimestamp(Set<Instant> timestamps) {
    uniqueTimestampPerScan.addAll(timestamps);
  }

  private AtomicInteger addBatchToFolderObject(
      Map<Instant, List<StorageObjectMetadata>> currentBatch,
      Map<Instant, List<StorageObjectMetadata>> folderObjects) {
    AtomicInteger size = new AtomicInteger();
    currentBatch.forEach((timestamp, additionalFiles) -> {
      size.addAndGet(additionalFiles.size());
      List<StorageObjectMetadata> existing = folderObjects.get(timestamp);
      if (existing != null) {
        // A one-element list may be immutable, such as the Collections.singletonList values made
        // by setFiles, so it is copied before appending. Longer lists are appended in place and
        // must be mutable.
        if (existing.size() == 1) {
          List<StorageObjectMetadata> totalFiles = new ArrayList<>(existing);
          totalFiles.addAll(additionalFiles);
          folderObjects.put(timestamp, totalFiles);
        } else {
          existing.addAll(additionalFiles);
        }
      } else {
        folderObjects.put(timestamp, additionalFiles);
      }
    });
    return size;
  }

  private void retryAfterBackoffDelay(int retries) {
    long backoffDelay = calculateBackoffDelay(retries);
    log.info("Backing off for {} ms before retrying {}x times", backoffDelay, retries);
    try {
      TimeUnit.MILLISECONDS.sleep(backoffDelay);
    } catch (InterruptedException ex) {
      // The interrupt flag is restored and the loop retries. It ends only through the shutdown
      // flag, the page token or the retry limit.
      Thread.currentThread().interrupt();
    }
  }

  private static long calculateBackoffDelay(int retries) {
    // The delay is 500 * 2^retries ms. retries is at least 1 here, so the first sleep is 1000 ms
    // and the fourth is 8000 ms.
    return (long) (INITIAL_BACKOFF_DELAY * Math.pow(BACKOFF_MULTIPLIER, retries));
  }

  /*
   * Initiates a thread to monitor the earliestIncompleteOffset.
   * Task reconfiguration occurs when there is a change in the list of assigned files.
   */
  private void startMonitoringThread() {
    checkReconfigExecutor = Executors.newSingleThreadScheduledExecutor();

    // A single thread with an initial delay of 0 means rounds never overlap. If a round runs
    // longer than the interval, the next one starts late instead of running concurrently.
    checkReconfigExecutor.scheduleAtFixedRate(
        this::trackTaskProgress,
        0,
        monitoringThreadIntervalMs,
        TimeUnit.MILLISECONDS
    );
  }

  void trackTaskProgress() {
    listener.onTrackTaskProgress();
    if (!shallTrackTaskProgress()) {
      return;
    }
    log.info("Helper thread entered.");
    boolean shouldRequestTaskReconfig = false;
    try {
      fileProcessingInProgress = true;
      // A scan happens only once every known file is gone. Otherwise this round only checks
      // offsets for progress.
      if (files.isEmpty()) {
        log.info("No more known files to process. Triggering a bucket scan for new files.");
        scanAndSortBucket();
        listener.onScanAndSortBucket();
        // Scan then read the offsets to drop already completed files.
        updateOffsetProgress();
        // if the files are not modified by task, it means there are new files
        // and we trigger task reconfig to pickup new files
        if (!files.isEmpty() && !shutdown) {
          // Case where there are new files in the bucket.
          // This can also happen if the newly read files are already present in taks list.
          log.debug("New files were added after bucket was scanned. "
              + "Requesting task reconfiguration.");
          shouldRequestTaskReconfig = true;
        }
      } else {
        log.info("File map was not empty and its size is {}."
                 + " Checking offsets for progress.",
            files.size()
        );
        boolean allDone = updateOffsetProgress();
        //if all tasks request completed through offset management
        //and they are already in files and could not be truncated.
        if (allDone && !files.isEmpty()) {
          log.info("File assignment was completed and "
                  + "the file map has more files to process, "
                  + "requesting task reconfiguration.");
          shouldRequestTaskReconfig = true;
          return;
        }
        log.info(
            "File assignment has not been finished, "
                + "or the bucket has been completely sourced."
        );
      }
    } catch (Exception e) {
      // The error is raised to the framework and then rethrown. A task run by scheduleAtFixedRate
      // that throws is not run again, so any failure here ends the monitoring loop.
      context.raiseError(e);
      throw e;
    } finally {
      // Signals monitor thread is finished.
      fileProcessingInProgress = false;
      // This finally block also runs after the return inside the else branch, so a reconfiguration
      // decided there is still requested. fileProcessingInProgress is cleared first, and
      // taskReconfigInProgress is set before the request, so monitoring rounds are skipped until
      // taskConfigs clears the flag again.
      if (shouldRequestTaskReconfig) {
        taskReconfigInProgress = true;
        log.info(
            "Helper thread determined reconfiguration should be requested. "
            + "Requesting task reconfiguration."
        );
        context.requestTaskReconfiguration();
        listener.onRequestTaskReconfiguration();
      }
    }
  }

  protected AtomicInteger addBatchToAllFiles(Map<Instant, List<StorageObjectMetadata>> currentBatch) {
    AtomicInteger size = new AtomicInteger();
    currentBatch.forEach((timestamp, additionalFiles) -> {
      size.addAndGet(additionalFiles.size());
      List<StorageObjectMetadata> existing = files.get(timestamp);
      if (existing != null) {
        // Same rule as addBatchToFolderObject: single-element lists are copied, longer ones are
        // mutated in place.
        if (existing.size() == 1) {
          List<StorageObjectMetadata> totalFiles = new ArrayList<>(existing);
          totalFiles.addAll(additionalFiles);
          files.put(timestamp, totalFiles);
        } else {
          existing.addAll(additionalFiles);
        }
      } else {
        files.put(timestamp, additionalFiles);
      }
    });
    return size;
  }

  void truncateProcessedFiles() {
    if (files.isEmpty()) {
      return;
    }
    Instant earliest = files.firstKey();
    log.trace("Earliest entry in the bucket list has creation time: {}", earliest);
    if (earliest != null && !earliest.isAfter(earliestIncompleteOffset)) {
      log.trace(
          "Removing processed files from file list containing {} files before {}.",
          files.size(),
          earliestIncompleteOffset
      );

      // Keep only the entries at or after earliestIncompleteOffset.
      files = new TreeMap<>(files.tailMap(earliestIncompleteOffset, true));
      log.trace(
          "Removed processed files from file list and retaining {} files.",
          files.size()
      );
    }
  }

  Map<Map<String, String>, Map<String, Object>> readOffsets() {
    // read from offset store
    log.debug("Checking for updated offsets");
    return OffsetsUtil
        .readSourceOffsets(
            connectorName,
            maxTasks,
            offsetStorageReader
        );
  }

  /**
   * Returns whether all files are completed
   * @return whether all files are completed
   */
  boolean updateOffsetProgress() {
    if (shutdown) {
      return false;
    }

    log.debug("Reading and updating offsets to check for completed files.");
    Map<Map<String, String>, Map<String, Object>> offsets = readOffsets();

    Instant earliestLocal = OffsetsUtil.earliestOffset(files);
    Instant earliestPersisted =
        OffsetsUtil.earliestPersistedOffset(
            offsets,
            firstTaskId
        );
    // we need to set earliestIncompleteOffset after we checked all files in possession locally
    // otherwise we may lose offset of files that are not persisted on store
    // e.g. task A sends large batch of files, which are completed after a long while
    // while task B sends small batches of files and completes them quickly
    // assume that the timestamp of such files are T1, T2, ..., T10
    // if Task A is assigned with T1,T2...T5, while Task B is assigned with T6, T7... T10
    // Task B will finish early and update global offset to T10
    // if Task A restarts while still processing it latest files, e.g. T4
    // then it will start from T10, losing T5
    // therefore this connector checks the files possessed locally for their offsets
    // in this example, T4 will be read from the local file map
    // and earliestPersisted will be T10
    // so the earliest incomplete offset will be T4 instead of T10
    // Instant.MIN stands for no local files or no persisted offset; the other value is then used.
    computedEarliestOffset = earliestLocal.isBefore(earliestPersisted) && !files.isEmpty()
                             || earliestPersisted.equals(Instant.MIN)
                             ? earliestLocal
                             : earliestPersisted;
    log.trace(
        "Earliest timestamp in bucket is {}, earliest timestamp in offsets is {}",
        earliestLocal,
        earliestPersisted
    );

    // This is read before truncation and before completed files are removed, so it is the newest
    // timestamp known at the start of this call. With no files, it falls back to the configured
    // starting timestamp.
    Instant latestPersistedTimestamp = (files.isEmpty())
        ? getStartingTimestamp()
        : files.lastKey();
    // earliestIncompleteOffset only ever moves forward. A computed value at or before the current
    // one leaves it unchanged.
    if (earliestIncompleteOffset.isBefore(computedEarliestOffset)) {
      log.info(
          "A new earliestIncompleteOffset is available, updating to to {}",
          computedEarliestOffset
      );
      earliestIncompleteOffset = computedEarliestOffset;
      // This will remove done files from the bucket and lower memory footprint.
      truncateProcessedFiles();
    }
    Set<StorageObjectMetadata> completedFiles =
        OffsetsUtil.completed(offsets, fileListConverter);
    log.trace(" Completed files size :: {}", completedFiles.size());
    completedFiles.forEach(f -> log.trace(" completedFiles are :: {}", f.filePath()));
    TreeMap<Instant, List<StorageObjectMetadata>> completed =
        OffsetsUtil.groupByTimestamp(completedFiles);
    // This will reduce file map for a chunk of completed files.
    // Complements truncateProcessedFiles().
    OffsetsUtil.removeCompleted(files, completed);
    log.trace("Files size is {} after removing completed ones", files.size());

    // we only set earliest incomplete offset to the latest file timestamp
    // when all files are processed, and the earliestIncompleteOffset is still less than that.
    // Otherwise, it's not reliable to tell if all files are processed.
    // Assume that Task A and Task B each send 3 files, from Earlist to Latest:
    // Task A: A1, A2, A3
    // Task B: B1, B2, B3
    // Task A got A1, A2; Task B got B1.
    // Task A and B both sent A3, B2, and B3 to file map.
    // If Task B finishes earlier, i.e. its offset is B3
    // Then, it's not reliable to tell if all files are processed.
    // Therefore, we should only roll forward earliestIncompleteOffset
    // when it's still less than latestPersistedTimestamp.
    // This can still work if the file map is persisted, e.g:
    // If Task B is still in the middle of processing,
    // then it's file map has B1 in it, so the earliestIncompleteOffset can't pass B1.
    if (files.isEmpty() && earliestIncompleteOffset.isBefore(latestPersistedTimestamp)) {
      log.info("Offsets indicate that bucket has been completely processed");
      log.info("Setting earliest incomplete timestamp as {}", latestPersistedTimestamp);
      // Example: if the map last held files at T3 and all of them are completed, the offset
      // advances to T3. The next scan then lists only objects from T3 on.
      earliestIncompleteOffset = latestPersistedTimestamp;
    }

    // Returning true makes trackTaskProgress request a reconfiguration that hands out the first
    // batch.
    if (assignedFiles().isEmpty() && !files.isEmpty()) {
      // Nothing is assigned yet but there are files to process.
      return true;
    }
    // True only when every assigned file appears among the completed ones. An empty completed set
    // is always false.
    return (!completedFiles.isEmpty()) && completedFiles.containsAll(assignedFiles());
  }

  private int numStorageObjects() {
    return files.values().stream()
        .map(fileList -> fileList.size())
        .reduce(0, Integer::sum);
  }

  protected Set<StorageObjectMetadata> assignedFiles() {
    Set<StorageObjectMetadata> assignedFiles =
        taskToFileAssignments.stream()
            .flatMap(Collection::stream)
            .collect(Collectors.toSet());
    log.trace(" Assigned files size :: {}", assignedFiles.size());
    assignedFiles.forEach(f -> log.trace(" Assigned files are :: {}", f.filePath()));
    return assignedFiles;
  }

  protected void setFiles(List<StorageObjectMetadata> files) {
    // Files with the same creation time are grouped into one list. Unique times get immutable
    // singleton lists.
    this.files = files.stream()
        .collect(Collectors.toMap(
            StorageObjectMetadata::creationTime,
            Collections::singletonList,
            (existing, value) -> {
              List<StorageObjectMetadata> another = existing;
              // Singleton lists from Collections::singletonList reject addAll, so the first merge
              // copies into an ArrayList. Later merges append to that copy.
              if (another.size() == 1) {
                another = new ArrayList<>(existing);
              }
              another.addAll(value);
              return another;
            },
            TreeMap::new
        ));
  }

  void setFiles(TreeMap<Instant, List<StorageObjectMetadata>> files) {
    this.files = files;
  }

  protected void setEarliestIncompleteOffset(StorageObjectMetadata file) {
    earliestIncompleteOffset = file.creationTime();
  }

  Instant getStartingTimestamp() {
    return Instant.ofEpochMilli(config.getStartingTimestamp());
  }

  protected void setOffsetStorageReader(OffsetStorageReader storageReader) {
    offsetStorageReader = storageReader;
  }

  TreeMap<Instant, List<StorageObjectMetadata>> getFiles() {
    return files;
  }

  /**
   * Before tracking the tasks, 2 values must be checked before proceeding.
   * fileProcessingInProgress and taskReconfigInProgress
   *
   * @return true if we can go ahead with tracking task offset progress
   *         false for all other cases.
   */
  boolean shallTrackTaskProgress() {
    // A round proceeds only when no scan or offset pass is running and no requested
    // reconfiguration is pending.
    if (!fileProcessingInProgress && !taskReconfigInProgress) {
      return true;
    }
    log.trace("trackTaskProgress monitoring thread, current thread id {} name {} ",
        Thread.currentThread().getId(), Thread.currentThread().getName());
    log.trace("Bucket scanning or taskReconfigInProgress is in progress...");
    return false;
  }
}
