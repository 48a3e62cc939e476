/*
 * Reads redo log records from a Kafka topic, turns each into a Struct, matches it to captured
 * tables and sends the resulting change event and LOB records to a RecordDestination. The
 * constructor builds per-table converters and rate counters, schedules rate logging and tries to
 * assign the redo log partitions at the lowest committed offset found across the per-table
 * consumer groups. execute repeats a cycle: assign the partitions if not yet done (sleeping while
 * the topic is missing), then poll and dispatch; shutdown sets the closed flag and wakes the
 * consumer so the loop ends and the consumer is closed. Commit records without a table name are
 * routed through relevantCommitScns, which processSingleRecord fills from CSCN values. The
 * watermark is enqueued only after the last record derived from one redo log record has been sent.
 */
package io.confluent.connect.oracle.cdc;

import io.confluent.connect.oracle.cdc.database.TableId;
import io.confluent.connect.oracle.cdc.logging.LogUtils;
import io.confluent.connect.oracle.cdc.metrics.Rps;
import io.confluent.connect.oracle.cdc.offsets.ConsumerWatermark;
import io.confluent.connect.oracle.cdc.record.OracleCdcSourceRecord;
import io.confluent.connect.oracle.cdc.record.OracleChangeEventCdcSourceRecord;
import io.confluent.connect.oracle.cdc.record.OracleChangeEventSourceRecordConverter;
import io.confluent.connect.oracle.cdc.record.OracleLobRecordConverter;
import io.confluent.connect.oracle.cdc.record.RedoLogRecordCombiner;
import io.confluent.connect.oracle.cdc.schemas.RedoLogRecordSchema;
import io.confluent.connect.oracle.cdc.template.OracleCdcRecordContext;
import io.confluent.connect.oracle.cdc.template.Template;
import io.confluent.connect.oracle.cdc.util.RecordDestination;
import io.confluent.connect.oracle.cdc.util.StringUtils;
import io.confluent.connect.oracle.cdc.util.StructConverter;
import io.confluent.connect.oracle.cdc.util.StructUtils;
import io.confluent.connect.oracle.cdc.util.metrics.StreamingMetrics;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.InterruptException;
import org.apache.kafka.common.errors.InvalidOffsetException;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.data.Values;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.errors.DataException;
import org.apache.kafka.connect.storage.Converter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Given SourceRecords derived from the redo log, generate change event records. Only records to/from
 * the provided tables are generated.
 */
public class ChangeEventGenerator {

  private static final Logger log = LoggerFactory.getLogger(ChangeEventGenerator.class);

  /** Delay before checking the redo log topic again when it appears to be absent */
  protected static final Duration REDO_LOG_MISSING_DELAY = Duration.ofSeconds(1);

  private final OracleCdcSourceTaskConfig config;
  /**
   * Keys are the captured tables: processSingleRecord skips any other table, and
   * subscribeToRedoLogTopic reads one consumer group per key to choose start offsets.
   */
  private final Map<TableId, OracleCdcRecordContext> recordContexts;
  private final Template topicNameTemplate;

  /**
   * Set by shutdown before waking the consumer, so execute can tell a requested stop from an
   * unexpected WakeupException.
   */
  private final AtomicBoolean closed = new AtomicBoolean(false);

  /**
   * Partitions are assigned manually with assign and seek rather than subscribe; the group id is
   * "task-<n>-main-consumer".
   */
  private final KafkaConsumer<byte[], byte[]> mainConsumer;
  /**
   * Carries the per-task group id and is also read for bootstrap servers when the missing-topic
   * error is built.
   */
  private final Map<String, Object> mainConsumerConfig;

  private final Map<TableId, OracleChangeEventSourceRecordConverter> recordConverters;
  /**
   * Filled only when LOB capture is enabled (and never by the test constructor); a missing entry
   * means no LOB records for that table.
   */
  private final Map<TableId, OracleLobRecordConverter> lobConverters;
  /**
   * Updated once per converted redo record and read by the scheduled rate-logging task.
   */
  private final Map<TableId, Rps> rpsByTable;
  /**
   * Bounds each poll and each per-table position lookup during assignment.
   */
  private final Duration timeout;
  private final Converter converter;
  /**
   * Receives the last change event record of each redo log record, plus the raw partition and
   * offset of records for tables that are not captured.
   */
  private final ConsumerWatermark watermark;

  /**
   * Once true, subscribeToRedoLogTopic returns at once and the partitions are never assigned or
   * sought again.
   */
  private boolean subscribed = false;
  private final Time clock;

  private final RedoLogRecordCombiner redoLogRecordCombiner;

  /**
   * Absolute deadline in epoch milliseconds; with the clock at 1,000,000 and a 60 s polling limit
   * it is 1,060,000, after which a still-missing topic throws.
   */
  private final long redoLogMissingTime;

  /**
   * Builds the short-lived per-table consumers used to read committed offsets; the main
   * constructor uses KafkaConsumer::new.
   */
  private final Function<Map<String, Object>, KafkaConsumer<byte[], byte[]>> consumerFactory;
  private final String redoLogTopic;
  /**
   * One converter shared by all per-table record converters, set from the configured default time
   * zones.
   */
  private final StructConverter structConverter;

  /**
   * Tracks the tables of records awaiting their commit, keyed by commit SCN.
   */
  private final Map<Long, Set<TableId>> relevantCommitScns;

  /**
   * Builds all per-table state before trying the first partition assignment; if the topic has no
   * partitions yet, construction still succeeds and execute retries later.
   */
  public ChangeEventGenerator(
      Map<TableId, OracleCdcRecordContext> recordContexts,
      OracleCdcSourceTaskConfig config,
      ScheduledExecutorService rpsLoggingBackgroundThread,
      ConsumerWatermark watermark,
      Time clock,
      RedoLogRecordCombiner redoLogRecordCombiner,
      StreamingMetrics streamingMetrics
  ) {
    this.config = Objects.requireNonNull(config);
    this.clock = Objects.requireNonNull(clock);
    // Measured from construction time, so the startup polling limit covers the wait across
    // execute's retries as well.
    this.redoLogMissingTime = clock.milliseconds() + config.redoLogStartupPollingLimit().toMillis();
    this.recordContexts = Objects.requireNonNull(recordContexts);
    this.topicNameTemplate = this.config.topicNameTemplate().get();
    this.redoLogTopic = this.config.redoLogTopicName();
    this.mainConsumerConfig = this.config.consumerConfigBase();
    this.mainConsumerConfig.put(ConsumerConfig.GROUP_ID_CONFIG,
        "task-" + config.taskNumber() + "-main-consumer");
    this.mainConsumer = new KafkaConsumer<>(mainConsumerConfig);
    this.consumerFactory = KafkaConsumer::new;
    this.timeout = this.config.redoLogConsumerRequestTimeoutMillis();
    this.rpsByTable = new HashMap<>();
    this.recordConverters = new HashMap<>();
    this.structConverter = new StructConverter(
        this.config.defaultTimezone(),
        this.config.defaultTimezoneDate()
    );
    // One record converter and one rate counter per captured table; the output topic is the
    // template filled from that table's context and then sanitized.
    for (TableId id : recordContexts.keySet()) {
      recordConverters.put(
          id,
          new OracleChangeEventSourceRecordConverter(
              recordContexts.get(id),
              StringUtils.sanitizeTopicName(
                  topicNameTemplate.replaceAllToString(
                      this.config.recordContext(id)
                  )
              ),
              structConverter,
              this.config,
              streamingMetrics
          )
      );
      rpsByTable.put(id, new Rps(id));
    }

    lobConverters = new HashMap<>();
    if (config.shouldCaptureLobObjects()) {
      recordContexts.forEach((tableId, recordContext) ->
          lobConverters.put(
              tableId,
              new OracleLobRecordConverter(
                  tableId,
                  recordContext,
                  this.config
              )
          )
      );
    }
    this.converter = this.config.getRedoLogValueConverter();

    // Initial delay and period both equal the configured interval, and each run logs every table's
    // rate.
    rpsLoggingBackgroundThread.scheduleWithFixedDelay(
        () -> this.rpsByTable.forEach((table, rps) -> rps.logRps()),
        this.config.rpsLoggingIntervalMs(),
        this.config.rpsLoggingIntervalMs(),
        TimeUnit.MILLISECONDS
    );

    this.watermark = watermark;

    this.redoLogRecordCombiner = Objects.requireNonNull(redoLogRecordCombiner);

    // Subscribe to the redo log topic.
    subscribeToRedoLogTopic();

    // Starts empty; entries are added in processSingleRecord and removed when the matching commit
    // record arrives.
    this.relevantCommitScns = new HashMap<>();
  }

  // For testing
  ChangeEventGenerator(
      OracleCdcSourceTaskConfig config,
      Map<TableId, OracleCdcRecordContext> recordContexts,
      KafkaConsumer<byte[], byte[]> mainConsumer,
      Converter converter,
      Map<TableId, OracleChangeEventSourceRecordConverter> recordConverters,
      Map<TableId, Rps> rpsByTable,
      Function<Map<String, Object>, KafkaConsumer<byte[], byte[]>> consumerFactory,
      Time clock,
      RedoLogRecordCombiner redoLogRecordCombiner
  ) {
    // Takes the consumer, converter, converter map, rate map and consumer factory directly; it
    // does not assign partitions, builds no LOB converters, fixes the timeout at 10 s and leaves
    // the watermark null.
    this.config = config;
    this.topicNameTemplate = this.config.topicNameTemplate().get();
    this.recordContexts = recordContexts;
    this.redoLogTopic = this.config.redoLogTopicName();
    this.mainConsumerConfig = this.config.consumerConfigBase();
    this.mainConsumerConfig.put(ConsumerConfig.GROUP_ID_CONFIG,
        "task-" + config.taskNumber() + "-main-consumer");
    this.mainConsumer = mainConsumer;
    this.converter = converter;
    this.recordConverters = recordConverters;
    this.structConverter = new StructConverter(
        this.config.defaultTimezone(),
        this.config.defaultTimezoneDate()
    );
    this.lobConverters = new HashMap<>();
    this.rpsByTable = rpsByTable;
    this.timeout = Duration.ofSeconds(10);
    this.clock = Objects.requireNonNull(clock);
    this.redoLogRecordCombiner = Objects.requireNonNull(redoLogRecordCombiner);
    this.redoLogMissingTime = clock.milliseconds() + config.redoLogStartupPollingLimit().toMillis();
    this.watermark = null;
    this.consumerFactory = consumerFactory;
    this.relevantCommitScns = new HashMap<>();
  }

  /**
   * Generate records for the configured tables and output them to the provided {@code RecordDestination}.
   * @param destination The RecordDestination to accept records from this generator.
   * @return The number of records written, including LOB records.
   */
  public long execute(RecordDestination<OracleCdcSourceRecord> destination) {
    Objects.requireNonNull(destination);
    AtomicLong totalCount = new AtomicLong();
    try {
      // Stops when the destination reports it is no longer running or shutdown has set closed.
      while (destination.isRunning() && !closed.get()) {
        // After the first successful assignment this is just a flag check, so each pass goes
        // straight to polling.
        if (subscribeToRedoLogTopic()) {
          long recordCount = doGenerateChangeEvent(destination, timeout);
          totalCount.addAndGet(recordCount);
        } else {
          // While the topic is missing, each pass waits one second; subscribeToRedoLogTopic throws
          // once the startup deadline has passed.
          clock.sleep(REDO_LOG_MISSING_DELAY.toMillis());
        }
      }
    } catch (WakeupException e) {
      // A wakeup raised by shutdown ends the loop quietly; any other wakeup is propagated.
      if (!closed.get()) {
        throw e;
      }
    } finally {
      // Closes the main consumer on every exit, including exceptions, so a generator cannot run
      // execute again after it returns.
      closeAllConsumers();
    }

    return totalCount.get();
  }

  /**
   * Returns true once partitions are assigned, false while the topic has no partitions and the
   * deadline has not passed; throws ConnectException when metadata lookup fails or the deadline
   * has passed.
   */
  public boolean subscribeToRedoLogTopic() {
    if (subscribed) {
      return true;
    }
    List<PartitionInfo> partitionInfos;
    try {
      // Waits up to five seconds for topic metadata; a null or empty result is treated as a
      // missing topic.
      partitionInfos = mainConsumer.partitionsFor(redoLogTopic, Duration.ofSeconds(5));
    } catch (KafkaException e) {
      throw new ConnectException(
          "Redo log consumer failed to subscribe to redo log topic. "
              + "Please make sure the consumer connection and security configurations "
              + "(redo.log.consumer.* properties) are valid. Error: ",
          e);
    }
    if (partitionInfos != null && !partitionInfos.isEmpty()) {
      log.debug("Found the following partitions for the redo log topic: {}", partitionInfos);
      // A fresh base config whose group id is overwritten for each table before a temporary
      // consumer is built from it.
      Map<String, Object> consumerConfig = this.config.consumerConfigBase();
      List<TopicPartition> redoLogPartitions = new ArrayList<>();
      for (PartitionInfo info : partitionInfos) {
        redoLogPartitions.add(new TopicPartition(this.config.redoLogTopicName(), info.partition()));
      }
      // All partitions are assigned before the loop below because seek needs the partition to be
      // assigned.
      mainConsumer.assign(redoLogPartitions);
      for (PartitionInfo partitionInfo : partitionInfos) {
        // Start the main consumer from the lowest committed offset among the consumer groups
        // of all relevant tables, so that no table misses records.
        long min = Long.MAX_VALUE;
        // For each partition, the start offset is the minimum over all tables: with tables A at
        // 120 and B at 95 on partition 0 the main consumer seeks to 95, and A sees records 95 to
        // 119 again.
        TopicPartition tp =
            new TopicPartition(
                this.config.redoLogTopicName(),
                partitionInfo.partition()
            );

        Set<TableId> tableSet = recordContexts.keySet();
        for (TableId id : tableSet) {
          OracleCdcRecordContext context = this.config.recordContext(id);
          String consumerGroup = context.consumerGroup();
          consumerConfig.put(ConsumerConfig.GROUP_ID_CONFIG, consumerGroup);
          // try-with-resources closes each temporary consumer, so only the main consumer stays
          // open.
          try (KafkaConsumer<byte[], byte[]> tableConsumer = consumerFactory.apply(consumerConfig)) {
            tableConsumer.assign(Collections.singletonList(tp));
            // Position gives the next offset for that group on this partition; with no committed
            // offset and no reset policy, Kafka throws InvalidOffsetException.
            long offset = tableConsumer.position(tp, this.timeout);
            log.debug(
                "Found offset for table '{}' using consumer group '{}': topic partition {} ",
                id,
                consumerGroup,
                tp
            );
            min = Math.min(min, offset);
          } catch (InvalidOffsetException e) {
            log.debug(
                "Found no offset for table '{}' using consumer group '{}'. "
                    + "Consuming redo log topic '{}' from the start",
                id,
                consumerGroup,
                this.redoLogTopic,
                e
            );
            subscribed = true;
            return true;
          }
        }
        // min stays at Long.MAX_VALUE only when the table set is empty.
        if (min != Long.MAX_VALUE) {
          log.debug(
              "Consuming redo log topic partition {} from minimum offset {} for tables {}",
              tp,
              min,
              tableSet
          );
          mainConsumer.seek(tp, min);
        } else {
          // This should never happen, basically this implies that recordContexts was empty.
          log.debug("Consuming redo log topic partition {} from the start.", tp);
        }
        // Set inside the loop, so any processed partition marks the consumer as assigned; the
        // final return therefore yields true on this path.
        subscribed = true;
      }
    } else {
      // Reached only when the topic has no partitions; after the deadline the wait ends with an
      // error naming the topic and bootstrap servers.
      if (clock.milliseconds() > redoLogMissingTime) {
        throw new ConnectException(
            String.format(
                "Failed to subscribe to the redo log topic '%s' even after waiting %s seconds. "
                    + "Verify that this redo log topic exists in the brokers at %s, and that the "
                    + "redo log reading task is able to produce to that topic.",
                redoLogTopic,
                config.redoLogStartupPollingLimit().getSeconds(),
                mainConsumerConfig.get(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG)
            )
        );
      }
      log.debug(
          "Found no partitions for the redo log topic '{}'. The topic appears to not exist yet, "
              + "will check again on next pass",
          redoLogTopic
      );
      subscribed = false;
      return false;
    }
    return subscribed;
  }

  /**
   * Needs tp to be assigned to the main consumer and may block for up to the request timeout.
   */
  public long startOffset(TopicPartition tp) throws Exception {
    return mainConsumer.position(tp, timeout);
  }

  /**
   * Swallows every failure, interrupts included, and logs it at trace level, because it runs from
   * execute's finally block.
   */
  private void closeConsumer(KafkaConsumer<byte[], byte[]> consumer) {
    try {
      consumer.close();
    } catch (InterruptException e) {
      // We are being shut down, this is ok
      log.trace("Interrupted exception during shutdown, this is normal", e);
    } catch (Throwable t) {
      // Other things are bad, but we still can't throw here
      log.trace("Exception thrown during shutdown", t);
    }
  }

  /**
   * Only the main consumer stays open; per-table consumers are closed as soon as their offset has
   * been read.
   */
  public void closeAllConsumers() {
    closeConsumer(this.mainConsumer);
  }

  /**
   * Polls once, then for each redo record converts it, resolves its tables, builds records and
   * sends them, returning the number sent (LOB records included); returns 0 before partitions are
   * assigned.
   */
  public long doGenerateChangeEvent(
      RecordDestination<OracleCdcSourceRecord> destination,
      Duration timeout
  ) {
    if (!subscribed) {
      return 0L;
    }
    long count = 0L;
    ConsumerRecords<byte[], byte[]> records = mainConsumer.poll(timeout);
    for (ConsumerRecord<byte[], byte[]> record : records) {
      log.trace("Received record from redo log");
      // Decodes the raw value with the configured redo log converter, passing the source topic
      // name.
      SchemaAndValue converted = converter.toConnectData(record.topic(), record.value());
      // Null results are skipped without any watermark entry.
      if (converted == null || converted.value() == null) {
        log.trace("skipping record with null value");
        continue;
      }
      Struct value;
      // A Struct is rebuilt from its own schema, a Map is read against the fixed redo log schema,
      // and any other type raises DataException, which ends execute after its finally block closes
      // the consumer.
      if (converted.value() instanceof Struct) {
        log.trace("Converting value of struct type");
        value = Values.convertToStruct(converted.schema(), converted.value());
      } else if (converted.value() instanceof Map) {
        log.trace("Converting value of struct map");
        value = StructUtils.fromMap(RedoLogRecordSchema.getSchema(), (Map) converted.value());
      } else {
        throw new DataException(
            "Invalid type after conversion: " + converted.value().getClass().getName()
        );
      }
      LogUtils.logTrace(log, value, "Redo log record received");

      String tableName = value.getString("TABLE_NAME");
      String schemaName = value.getString("SEG_OWNER");
      // SCN must be present, since the Long is unboxed into a primitive.
      long scn = value.getInt64("SCN");
      // Records without a table name are only relevant as commits of tracked SCNs
      if (tableName == null && !relevantCommitScns.containsKey(scn)) {
        log.trace("skipping irrelevant record with null table name and SCN: {}", scn);
        continue;
      }

      String container = value.getString("SRC_CON_NAME");
      List<TableId> tableIds;
      // A commit record carries no table name; use the tables recorded for its SCN.
      if (tableName == null) {
        // Removing the entry makes each tracked commit SCN dispatch once; with CSCN 500 recorded
        // for tables A then B, a commit record with SCN 500 goes to A and then B, in that order.
        tableIds = new ArrayList<>(relevantCommitScns.remove(scn));
      } else {
        // Root-container records use the configured SID as the first TableId part; any other
        // container name, including null, is used directly.
        if ("CDB$ROOT".equalsIgnoreCase(container)) {
          // no pdb name
          tableIds = Arrays.asList(new TableId(config.sid(), schemaName, tableName));
        } else {
          // with pdb name
          tableIds = Arrays.asList(
              new TableId(
                  container,
                  value.getString("SEG_OWNER"),
                  tableName
              )
          );
        }
      }

      // Each table's records are flattened in table order; within one table, LOB records come
      // before change events.
      List<OracleCdcSourceRecord> sourceRecords = tableIds.stream().map(
          tableId ->
            processSingleRecord(
                record,
                value,
                scn,
                tableId
            )
      ).flatMap(Collection::stream).collect(Collectors.toList());

      // Counts sends for this redo record only, so the watermark step below can spot the last one.
      int sourceRecordsSent = 0;

      for (OracleCdcSourceRecord sourceRecord : sourceRecords) {
        try {
          LogUtils.logTrace(log, sourceRecord, "Sending record to queue");
          // Each attempt waits up to 90 seconds, and the loop retries until the destination
          // accepts the record or throws.
          while (!destination.send(sourceRecord, Duration.ofSeconds(90))) {
            log.trace(
                "Unable to add record to destination within {} ms; retrying",
                900000
            );
          }
          count++;
          sourceRecordsSent++;

          //Enqueue partition and offsets only after all records corresponding to this particular
          //multirecord log is sent to ensure at least once delivery
          if (sourceRecordsSent == sourceRecords.size()
              && sourceRecord instanceof OracleChangeEventCdcSourceRecord) {
            // If the last record is a LOB record, or the list is empty, nothing is enqueued for
            // this redo record here.
            watermark.enqueue((OracleChangeEventCdcSourceRecord) sourceRecord);
          }
        } catch (RecordDestination.DestinationClosedException e) {
          log.trace(
              "Stopping after being interrupted while waiting to add record to destination within {} ms",
              900000, e
          );
          // Returns the count so far, leaving the rest of the polled batch unprocessed in this
          // call.
          return count;
        } catch (InterruptedException e) {
          // Clear the interrupted status before stopping.
          Thread.interrupted();
          // With the flag cleared, a following KafkaConsumer poll is not aborted by
          // InterruptException; execute's loop then checks whether to go on.
          log.trace(
              "Stopping after being interrupted while waiting to add record to destination within {} ms",
              900000, e
          );
          return count;
        }
      }
    }
    return count;
  }

  /**
   * Tries to combine a multipart record and returns a list of source records to write to kafka
   * topic.
   *
   * @param record The redolog record that might be part of a multipart record.
   * @param value The redolog record as a struct
   * @param scn The SCN of the redolog record
   * @param tableId tableId of the record
   *
   * @return An empty list if the table is not captured, has no record converter, or the
   * multipart record is still waiting for its last segment.
   */
  private List<OracleCdcSourceRecord> processSingleRecord(
      ConsumerRecord<byte[], byte[]> record,
      Struct value,
      long scn,
      TableId tableId
  ) {
    // Records for uncaptured tables still advance the watermark by their raw partition and offset;
    // commit-driven table ids always come from captured tables.
    if (!recordContexts.containsKey(tableId)) {
      log.trace("skipping record with tableId not in contexts");
      // unimportant table; allow the watermark queue to GC
      watermark.enqueue(record.partition(), record.offset());
    } else {
      // CSCN may be null; only a commit SCN above the record's own is tracked, so SCN 480 with
      // CSCN 500 adds this table under 500, while equal values add nothing.
      Long cscn = value.getInt64("CSCN");
      if (cscn != null && cscn > scn) {
        relevantCommitScns.computeIfAbsent(cscn, k -> new LinkedHashSet<>()).add(tableId);
      }
      // The combiner returns empty until the final segment of a multipart record arrives, then
      // returns the combined Struct.
      Optional<Struct> combined = redoLogRecordCombiner.maybeCombine(value);
      if (combined.isPresent()) {
        value = combined.get();
        LogUtils.logTrace(log, combined.get(), "Processing combined multi-part record");
        OracleChangeEventSourceRecordConverter recordConverter = recordConverters.get(tableId);
        if (recordConverter == null) {
          log.debug("skipping record due to missing record converter");
          return Collections.emptyList();
        } else {
          TopicPartition redoLogTopicPartition =
              new TopicPartition(record.topic(), record.partition());
          // The redo record's partition and offset are handed to the converter, so emitted records
          // carry the position later used for the watermark.
          OffsetAndMetadata redoLogOffsetAndMetadata = new OffsetAndMetadata(record.offset());

          List<OracleChangeEventCdcSourceRecord> changeEventRecords = recordConverter.convert(
              value,
              recordContexts.get(tableId).consumerGroup(),
              redoLogTopicPartition,
              redoLogOffsetAndMetadata,
              rpsByTable.get(tableId).update()
          );

          // Callers stream over the result, so null is normalised to an empty list.
          if (changeEventRecords == null) {
            // Do not return a null value here
            changeEventRecords = Collections.emptyList();
          }
          LogUtils.logTrace(log, changeEventRecords, "Change event records");

          // Null when LOB capture is disabled, leaving the LOB list empty.
          OracleLobRecordConverter lobConverter = lobConverters.get(tableId);
          List<OracleCdcSourceRecord> lobRecords = new ArrayList<>();
          if (lobConverter != null) {
            lobRecords = lobConverter.convert(value);
          }
          LogUtils.logTrace(log, lobRecords, "LOB records");
          // LOB records first and change events last, so whenever change events exist, the list
          // ends with one that doGenerateChangeEvent can enqueue.
          return Stream.concat(
                  lobRecords.stream(),
                  changeEventRecords.stream()
              )
              .collect(Collectors.toList());

        }
      } else {
        // An incomplete multipart record emits nothing and adds no watermark entry until its last
        // segment is combined.
        log.debug(
            "Awaiting end of multi-part record before combining SCN {} CSCN {}",
            value.getInt64("SCN"),
            value.getInt64("CSCN")
        );
      }
    }

    return Collections.emptyList();
  }

  public void shutdown() {
    closed.set(true);
    // closed is set before wakeup so that the WakeupException raised in execute's poll is
    // recognised as a requested stop; KafkaConsumer.wakeup may be called from another thread.
    mainConsumer.wakeup();
  }
}
