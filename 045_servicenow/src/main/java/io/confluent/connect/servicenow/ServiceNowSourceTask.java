/*
 * Streams rows of one ServiceNow table into a Kafka topic, reading forward through the configured
 * timestamp column. start() reads the config, builds the client and loads any stored offset for
 * this table's partition. poll() either begins at the configured start time or resumes from that
 * stored offset, restoring the saved schema-detector state. Unless a paginated read is in
 * progress, it waits out the polling interval, then queries with a >= lower bound and converts the
 * rows. The offset carries the latest timestamp, the pagination query and offset, and the
 * serialized detector state. An in-memory set drops rows the >= query returns again, and stop()
 * clears the flag that poll()'s loop checks.
 */
package io.confluent.connect.servicenow;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.confluent.connect.operations.http.json.JsonParser;
import io.confluent.connect.operations.http.json.JsonSchemaDetector;
import io.confluent.connect.servicenow.rest.ServiceNowClient;
import io.confluent.connect.servicenow.rest.model.ServiceNowRecord;
import io.confluent.connect.servicenow.rest.model.ServiceNowTableResponse;
import io.confluent.connect.servicenow.util.ServiceNowOffset;
import io.confluent.connect.utils.Version;
import io.confluent.connect.utils.schema.SchemaNameFormatters;
import io.confluent.connect.utils.schema.SchemaValidators;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.data.Timestamp;
import org.apache.kafka.connect.errors.DataException;
import org.apache.kafka.connect.json.JsonConverter;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceNowSourceTask extends SourceTask {
  static final Logger log = LoggerFactory.getLogger(ServiceNowSourceTask.class);

  ServiceNowSourceConnectorConfig config;
  private ServiceNowClient client;
  private ServiceNowOffset offset;
  private Time time;
  private long pollingInterval;
  private long batchSize;
  /**
   * Offset map stored for this table's partition, read once in start(); null when nothing has been
   * committed yet.
   */
  private Map<String, Object> bookKeepingInfo;
  /**
   * Keys built as id plus timestamp for rows at the newest timestamp already emitted; it starts
   * empty in start() and is not saved in the offset.
   */
  private HashSet<String> duplicateResultSet;
  private String tableName;
  private String topicName;
  /**
   * Time the last query was sent, truncated to seconds; null until the first fetch, which makes
   * scheduling() skip the wait.
   */
  private LocalDateTime lastPollTime;
  /**
   * Set true at the end of start() and false by stop(); poll() loops only while it is true.
   */
  private final AtomicBoolean running = new AtomicBoolean(false);

  private static final String SOURCE_PARTITION_FIELD = "tablename";
  /**
   * The detector infers Connect schemas from record JSON; it keeps optionality fixed, allows
   * numeric fields to widen to decimal, formats names for Avro and ignores null fields.
   */
  private final JsonSchemaDetector jsonSchemaDetector =
      JsonSchemaDetector.create()
          .withCommonTypeValidator(SchemaValidators.requireSameOptionality())
          .withEvolutionValidator(SchemaValidators.allowNumericExpansionWithDecimal())
          .withNameFormatter(SchemaNameFormatters.avroCompatibleFormatter())
          .withExamineNullFields(false)
          .build();
  private final JsonParser jsonParser = new JsonParser();
  private final JsonConverter converter = new JsonConverter();
  /**
   * Cache for schemaDetectorState(): the last saved detector struct and its JSON bytes, reused
   * while save() returns the same object.
   */
  private Struct lastState;
  private byte[] lastSerializedState;
  /**
   * Passed to the detector in start() before any record, so these system fields are typed from the
   * start, with the created and updated columns as timestamps.
   */
  public static final Schema BOOTSTRAP_SCHEMA =
      SchemaBuilder.struct()
          .field("sys_id", Schema.STRING_SCHEMA)
          .field("sys_created_on", Timestamp.SCHEMA)
          .field("sys_created_by", Schema.STRING_SCHEMA)
          .field("sys_updated_on", Timestamp.SCHEMA)
          .field("sys_updated_by", Schema.STRING_SCHEMA)
          .field("sys_mod_count", Schema.STRING_SCHEMA)
          .build();

  @Override
  public String version() {
    return Version.forClass(this.getClass());
  }

  @Override
  public void start(Map<String, String> settings) {
    log.info("Start ServiceNow task..");
    time = Time.SYSTEM;
    // The converter is configured with no settings and as a value converter; it serializes
    // detector state into offsets and reads it back on recovery.
    config = new ServiceNowSourceConnectorConfig(settings);
    converter.configure(Collections.emptyMap(), false);
    jsonSchemaDetector.examine(BOOTSTRAP_SCHEMA);

    tableName = config.tableName();
    topicName = config.topic();
    batchSize = config.batchSize();
    pollingInterval = config.pollingInterval();
    client = createServiceNowClient();
    // The partition key is the table name, matching the partition every emitted record uses, so a
    // restart finds the last committed offset.
    bookKeepingInfo = context.offsetStorageReader().offset(
        Collections.singletonMap(SOURCE_PARTITION_FIELD, tableName)
    );
    duplicateResultSet = new HashSet<>();
    running.set(true);
  }


  @Override
  public List<SourceRecord> poll() {
    // Each pass either sleeps and retries, which happens only when no offset exists and the start
    // time is still ahead, or returns from one fetch. A stopped task returns null.
    while (running.get()) {
      // With no stored and no in-memory offset, reading begins at the configured start time with
      // no pagination, page offset 0 and no detector state.
      if (bookKeepingInfo == null && offset == null) {
        if (shouldStart()) {
          offset =  new ServiceNowOffset(
              config.startTimestamp(),
              null,
              0L,
              null
          );
        } else {
          log.warn("Start time is in the future...task wait {}s before proceeding", pollingInterval);
          time.sleep(pollingInterval * 1000);
          continue;
        }
      }

      // Reached with a null offset only when a stored map exists; the detector is cleared before
      // the saved state is restored, so restored state does not mix with earlier examinations.
      if (offset == null) {
        offset = ServiceNowOffset.fromMap(bookKeepingInfo);
        jsonSchemaDetector.clear();
        byte[] state = offset.getSchemaDetectorState();
        if (state != null) {
          jsonSchemaDetector.restore((Struct) converter.toConnectData(null, state).value());
        }
        logRecovery();
      }

      // A paginated read continues at once to fetch the next page; otherwise scheduling() first
      // waits out the rest of the polling interval.
      if (offset.isPaginated()) {
        logPagination();
        return fetchRecordFromServiceNow();
      } else {
        scheduling();
        return fetchRecordFromServiceNow();
      }
    }
    log.warn("Task doesn't start properly");
    return null;
  }

  @Override
  public void stop() {
    running.set(false);
    log.debug("Stop ServiceNow Task...");
  }

  /**
   * True only once the current UTC second is strictly after the start timestamp; equal times count
   * as not started.
   */
  private boolean shouldStart() {
    return Duration.between(config.startTimestamp(), currentTime()).toMillis() > 0;
  }

  /**
   * Example: with a 30 s interval, a last poll at 10:00:00 and now at 10:00:12, timeDiff is 12 and
   * the task sleeps 18000 ms. If 30 s or more have passed, it does not sleep.
   */
  private void scheduling() {
    if (lastPollTime == null) {
      // nothing to do now and reading first poll
      return;
    }

    long timeDiff = Duration.between(lastPollTime, currentTime()).getSeconds();
    if (timeDiff < pollingInterval) {
      long sleepTimeMs = (pollingInterval - timeDiff) * 1000;
      log.debug(
          "In the middle of polling interval. Wait {}ms until time interval [{},{}) passed.",
          sleepTimeMs,
          lastPollTime,
          currentTime()
      );
      time.sleep(sleepTimeMs);
    }
  }

  /**
   * lastPollTime is set before the request, so the interval is measured from when a query starts,
   * not from when it returns.
   */
  private List<SourceRecord> fetchRecordFromServiceNow() {
    String encodedQuery = offset.isPaginated()
        ? buildRangeQueryWithPagination(offset.getPaginationQuery(), offset.getPaginationOffset())
        : buildRangeQuery(offset.getTimestamp());
    lastPollTime = currentTime();
    ServiceNowTableResponse tableResponse = client.getObjects(encodedQuery, batchSize);

    return responseToSourceRecord(tableResponse);
  }

  /**
   * The newest timestamp comes from the last result, since the query orders by the timestamp
   * column; an empty response keeps the previous timestamp. Every record in this batch gets an
   * offset holding that newest timestamp, not its own, plus the response's pagination data.
   * Returns null when nothing new was produced.
   */
  private List<SourceRecord> responseToSourceRecord(ServiceNowTableResponse tableResponse) {
    List<SourceRecord> records = new ArrayList<>();
    List<ServiceNowRecord> recordList = tableResponse.getResults();
    LocalDateTime latestTimestamp =
        recordList.isEmpty()
            ? offset.getTimestamp()
            : recordList.get(recordList.size() - 1).getTimestamp();
    // Rows at the newest timestamp will come back in the next >= query. Example: if ids A and B
    // both share timestamp T, the next query from T returns them again and the set filled here
    // skips them.
    HashSet<String> tmpDuplicateSet = new HashSet<>();

    for (ServiceNowRecord record : recordList) {
      // add duplicate
      if (latestTimestamp.equals(record.getTimestamp())) {
        tmpDuplicateSet.add(record.getID() + record.getTimestamp());
      }

      // skip processing duplicate record, already publish in previous poll
      if (duplicateResultSet.contains(record.getID() + record.getTimestamp())) {
        continue;
      }

      SchemaAndValue schemaAndValue = parseRecord(record.getContents());
      Struct value = (Struct) schemaAndValue.value();

      Map<String, Object> offset =
          new ServiceNowOffset(
              latestTimestamp,
              tableResponse.getPaginationQuery(),
              tableResponse.getPaginationOffset(),
              schemaDetectorState()
          ).toMap();

      SourceRecord sourceRecord = new SourceRecord(
          Collections.singletonMap(SOURCE_PARTITION_FIELD, tableName),
          offset,
          topicName,
          Schema.STRING_SCHEMA,
          value.get(config.idColumn()),
          schemaAndValue.schema(),
          value
      );
      records.add(sourceRecord);
    }

    // If the newest timestamp did not move, earlier keys for that same second still apply and are
    // merged in; otherwise only keys for the new newest timestamp are kept.
    if (latestTimestamp.equals(this.offset.getTimestamp())) {
      duplicateResultSet.addAll(tmpDuplicateSet);
    } else {
      duplicateResultSet = tmpDuplicateSet;
    }

    this.offset =
        new ServiceNowOffset(
            latestTimestamp,
            tableResponse.getPaginationQuery(),
            tableResponse.getPaginationOffset(),
            schemaDetectorState()
        );
    log.debug(
        "Collected {} records, new offset at <{}, {}, {}>",
        records.size(),
        this.offset.getTimestamp(),
        this.offset.getPaginationQuery(),
        this.offset.getPaginationOffset()
    );

    return records.size() > 0? records: null;
  }

  /**
   * Serializes the detector's saved struct with the JSON converter; the bytes are embedded in each
   * offset and parsed back in poll() on recovery.
   */
  private byte[] schemaDetectorState() {
    Struct state = jsonSchemaDetector.save();
    if (lastState != jsonSchemaDetector.save()) {
      lastSerializedState = converter.fromConnectData(null, state.schema(), state);
      lastState = jsonSchemaDetector.save();
    }
    return lastSerializedState;
  }

  /**
   * Empty strings become JSON null before schema detection, so, since null fields are not
   * examined, blank values do not fix a field's type as string. Parse failures become a
   * DataException.
   */
  private SchemaAndValue parseRecord(JsonNode contents) {
    try {
      // Replace empty strings with null before parsing.
      JsonNode replaced = replaceEmptyStringsWithNull(contents);
      return jsonParser.parse(replaced, jsonSchemaDetector);
    } catch (IOException e) {
      log.error("Error parsing ServiceNow record contents {}", contents);
      throw new DataException("Error parsing ServiceNow record: " + e.getMessage());
    }
  }

  /**
   * Walks arrays and objects recursively into new nodes and returns every other node as given.
   * Example: {"a":"","b":["x",""]} becomes {"a":null,"b":["x",null]}.
   */
  private JsonNode replaceEmptyStringsWithNull(JsonNode contents) {
    JsonNodeFactory nodeFactory = JsonNodeFactory.withExactBigDecimals(true);
    if (contents.isTextual() && contents.textValue().isEmpty()) {
      return nodeFactory.nullNode();
    } else if (contents.isArray()) {
      ArrayNode out = nodeFactory.arrayNode(contents.size());
      for (JsonNode inner : contents) {
        JsonNode replaced = replaceEmptyStringsWithNull(inner);
        out.add(replaced);
      }
      return out;
    } else if (contents.isObject()) {
      ObjectNode out = nodeFactory.objectNode();
      Iterator<Map.Entry<String, JsonNode>> it = contents.fields();
      while (it.hasNext()) {
        Map.Entry<String, JsonNode> inner = it.next();
        JsonNode replaced = replaceEmptyStringsWithNull(inner.getValue());
        out.set(inner.getKey(), replaced);
      }
      return out;
    }
    return contents;
  }


  /**
   * With no prefix and batch size 10000 this yields
   * ?sysparm_query=sys_updated_on>=<timestamp>^ORDERBYsys_updated_on&sysparm_limit=10000. The
   * lower bound is formatted to the second.
   */
  private String buildRangeQuery(LocalDateTime lowerBound) {
    return String.format(
            // >= instead of > because ServiceNOW only query down to seconds. Then record in the
            // same seconds are missed.
            "?sysparm_query=%s>=%s^ORDERBY%s&sysparm_limit=%s",
            config.timestampColumn(),
            lowerBound.format(ServiceNowSourceConnectorConfig.DATE_TIME_FORMATTER),
            config.timestampColumn(),
            batchSize
    );
  }

  /**
   * The stored range query is reused and only the page offset advances; a null offset starts at
   * row 0.
   */
  private String buildRangeQueryWithPagination(String rangeQuery, Long pageOffset) {
    return String.format(
            "?sysparm_query=%s^ORDERBY%s&sysparm_limit=%s&sysparm_offset=%s",
            rangeQuery,
            config.timestampColumn(),
            batchSize,
            pageOffset == null ? 0L : pageOffset
    );
  }

  /**
   * Truncated to seconds to match the second-level precision of the query bounds and of the
   * interval arithmetic in scheduling().
   */
  private LocalDateTime currentTime() {
    return LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
  }

  /**
   * Logs the half-open row range of the page about to be read, for example [10000, 20000) with
   * batch size 10000.
   */
  public void logPagination() {
    log.info("Task pick up pagination result: "
        + "currently reading record [{}, {})...", offset.getPaginationOffset(),
        offset.getPaginationOffset() + batchSize
    );
  }

  public void logRecovery() {
    log.info("Recover from failure...Pick up connect offset <{}, {}, {}>",
        offset.getTimestamp(),
        offset.getPaginationQuery(),
        offset.getPaginationOffset()
    );
  }

  /**
   * Protected so another implementation can supply its own client. It receives the prefixed column
   * names so it reads the same timestamp and id fields the task queries and keys on.
   */
  protected ServiceNowClient createServiceNowClient() {
    return ServiceNowClient.builder()
        .config(config)
        .timestampColumn(config.timestampColumn())
        .idColumn(config.idColumn())
        .build();
  }
}
