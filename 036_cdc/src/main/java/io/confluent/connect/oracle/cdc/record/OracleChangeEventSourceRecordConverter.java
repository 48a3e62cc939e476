/*
 * Turns one LogMiner redo-log row, carried as a Kafka Connect Struct, into zero or more
 * change-event source records for one table. That table's schema, key and offsets live in the
 * shared OracleCdcRecordContext. convert dispatches on OPERATION_CODE: INSERT and DELETE yield one
 * record, and UPDATE yields either one record or, when a primary-key column changed, a delete, a
 * tombstone and an insert. User DDL that is not skipped is applied to the context, and every other
 * code returns null. DML is parsed with the injected DmlParser and reparsed with JSqlParser on
 * DmlParserException; that fallback also turns on quote and NULL normalization when values are
 * mapped into fields. createRecord stores the row on the context and then reads key and offsets
 * back from it, and conversion failures go to a corruption topic, the log, or a ConnectException
 * by configuration.
 */
package io.confluent.connect.oracle.cdc.record;

import io.confluent.connect.oracle.cdc.OracleCdcSourceConnectorConfig;
import io.confluent.connect.oracle.cdc.OracleCdcSourceTaskConfig;
import io.confluent.connect.oracle.cdc.OracleDdlParser;
import io.confluent.connect.oracle.cdc.logging.LogUtils;
import io.confluent.connect.oracle.cdc.metrics.Rps;
import io.confluent.connect.oracle.cdc.offsets.TableSourceOffset;
import io.confluent.connect.oracle.cdc.parser.ColumnNameToValueMappingVisitor;
import io.confluent.connect.oracle.cdc.parser.dml.DmlParser;
import io.confluent.connect.oracle.cdc.parser.dml.DmlParserException;
import io.confluent.connect.oracle.cdc.parser.dml.LogMinerDmlEntry;
import io.confluent.connect.oracle.cdc.parser.dml.LogMinerDmlParser;
import io.confluent.connect.oracle.cdc.schemas.LobRecordSchema;
import io.confluent.connect.oracle.cdc.schemas.RedoLogRecordSchema;
import io.confluent.connect.oracle.cdc.template.OpType;
import io.confluent.connect.oracle.cdc.template.OracleCdcRecordContext;
import io.confluent.connect.oracle.cdc.util.Scn;
import io.confluent.connect.oracle.cdc.util.StringUtils;
import io.confluent.connect.oracle.cdc.util.StructConverter;
import io.confluent.connect.oracle.cdc.util.StructUtils;
import io.confluent.connect.oracle.cdc.util.metrics.StreamingMetrics;
import io.confluent.connect.utils.Strings;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.update.Update;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.data.Timestamp;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.header.ConnectHeaders;
import org.apache.kafka.connect.header.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts Insert, Update, Delete Oracle log miner rows into Kafka Source Records
 */
public class OracleChangeEventSourceRecordConverter {
  private static final Logger log =
      LoggerFactory.getLogger(OracleChangeEventSourceRecordConverter.class);

  // Protobuf field number used for the before state field.
  private static final String FIELD_NUMBER_FOR_BEFORE_FIELD = "1100";

  /**
   * Prefix of the ConnectException message that convert throws when the unparsable-statement
   * behavior is neither WRITE nor LOG.
   */
  public static final String CONVERT_CHANGE_EVENT_ERR_MSG = "Exception converting redo to "
      + "change event.";

  /**
   * Record context. Useful to pass over between various records.
   */
  private final OracleCdcRecordContext context;
  /**
   * Destination for change and tombstone records; corruption records go to corruptionTopic
   * instead.
   */
  private final String topic;
  /**
   * Maps option keys such as "output.scn.field" to the field name added to the record value; only
   * keys present in the map are emitted, see getAdditionalFields.
   */
  private final Map<String, String> additionalFieldConfigs;
  /**
   * Uses the same option keys as additionalFieldConfigs, but the named values become string
   * headers built by headers().
   */
  private final Map<String, String> additionalHeadersConfigs;
  /**
   * Maps op-type keys such as "output.op.type.update.value" to the text written into the op-type
   * field or header.
   */
  private final Map<String, String> outputOpTypeValueConfigs;
  /**
   * Parses user DDL and applies it to the context; built from the numeric-mapping setting.
   */
  private final OracleDdlParser ddlParser;
  /**
   * Primary DML parser; JSqlParser is used instead only when this one throws DmlParserException.
   */
  private final DmlParser dmlParser;
  /**
   * Counts DML parser failures and JSqlParser successes, per operation code.
   */
  private final StreamingMetrics streamingMetrics;
  /**
   * When true, a DELETE produces a tombstone record in place of a value record.
   */
  private final boolean emitTombstoneOnDelete;
  /**
   * Chooses what convert does with any exception raised while converting a row: WRITE to the
   * corruption topic, LOG and skip, or throw.
   */
  private final OracleCdcSourceConnectorConfig.BehaviorOnFail behaviorOnUnparsableStatement;
  private final StructConverter structConverter;
  private final boolean logSensitiveData;
  /**
   * When empty, no corruption record can be written and WRITE behaves like LOG.
   */
  private final Optional<String> corruptionTopic;
  /**
   * Name of the nested before-image field; a blank name turns the before image off.
   */
  private final String beforeStateFieldName;
  /**
   * When true, the before field schema carries a protobuf tag parameter.
   */
  private final boolean converterIsProtobuf;

  /**
   * Reads every setting from the task config once. context, topic, structConverter, config, the
   * three option maps and the corruption-topic Optional are checked with requireNonNull. dmlParser
   * and streamingMetrics are stored as given.
   */
  public OracleChangeEventSourceRecordConverter(
      OracleCdcRecordContext context,
      String topic,
      StructConverter structConverter,
      OracleCdcSourceTaskConfig config,
      StreamingMetrics streamingMetrics,
      DmlParser dmlParser
  ) {
    this.context = Objects.requireNonNull(context);
    this.topic = Objects.requireNonNull(topic);
    this.structConverter = Objects.requireNonNull(structConverter);
    Objects.requireNonNull(config);
    additionalFieldConfigs = Objects.requireNonNull(
        config.changeRecordAdditionalFieldConfigs()
    );
    additionalHeadersConfigs = Objects.requireNonNull(
        config.changeRecordAdditionalHeadersConfigs()
    );
    outputOpTypeValueConfigs = Objects.requireNonNull(
        config.outputOpTypeValueConfigs()
    );
    this.ddlParser = new OracleDdlParser(config.numericMapping());
    this.dmlParser = dmlParser;
    emitTombstoneOnDelete = config.emitTombstoneOnDelete();
    behaviorOnUnparsableStatement = config.behaviorOnUnparsableStatement();
    this.corruptionTopic = Objects.requireNonNull(
        config.corruptionTopicName()
    );
    this.logSensitiveData = config.shouldLogSensitiveData();
    this.streamingMetrics = streamingMetrics;
    beforeStateFieldName = config.outputBeforeStateFieldName();
    this.converterIsProtobuf = config.converterIsProtobuf();
    final Map<String, List<String>> fieldNameToTokens = new HashMap<>();
    additionalFieldConfigs.values().forEach(v -> fieldNameToTokens.put(
        v,
        StringUtils.splitOnUnescapedDots(v))
    );
  }

  StreamingMetrics getStreamingMetrics() {
    return streamingMetrics;
  }

  /**
   * Constructor.
   *
   * @param context       Record context
   * @param topic         Kafka topic to write to
   * @param structConverter Struct converter
   * @param config        Connector Config
   *
   */
  public OracleChangeEventSourceRecordConverter(
      OracleCdcRecordContext context,
      String topic,
      StructConverter structConverter,
      OracleCdcSourceTaskConfig config,
      StreamingMetrics streamingMetrics
  ) {
    // Uses a new LogMinerDmlParser as the primary DML parser.
    this(
        context,
        topic,
        structConverter,
        config,
        streamingMetrics,
        new LogMinerDmlParser()
    );
  }

  /**
   * Returns the configured output name, or "" when the key is absent; every caller checks
   * containsKey first, so the default is not reached from them.
   */
  private String additionalFieldConfig(String key) {
    return additionalFieldConfigs.getOrDefault(key, "");
  }

  private String additionalHeadersConfig(String key) {
    return additionalHeadersConfigs.getOrDefault(key, "");
  }

  /**
   * Builds the extra value fields as a map from configured name to string value. For example, with
   * "output.scn.field" set to "scn" and SCN 1234, it adds scn -> "1234". Numbers are stringified
   * with + "", so a null SCN or COMMIT_SCN becomes the text "null". If two options name the same
   * field, the one later in this method wins.
   */
  private Map<String, String> getAdditionalFields(
      String opTypeConfig, Struct redoLogEntry) {
    Map<String, String> additionalFields = new HashMap<>();

    if (additionalFieldConfigs.containsKey("output.table.name.field")) {
      additionalFields.put(
          additionalFieldConfig("output.table.name.field"),
          context.fullQualifiedTableName().toString()
      );
    }

    if (additionalFieldConfigs.containsKey("output.scn.field")) {
      additionalFields.put(
          additionalFieldConfig("output.scn.field"),
          redoLogEntry.getInt64("SCN") + ""
      );
    }

    if (additionalFieldConfigs.containsKey("output.commit.scn.field")) {
      additionalFields.put(
          additionalFieldConfig("output.commit.scn.field"),
          redoLogEntry.getInt64("COMMIT_SCN") + ""
      );
    }

    // opTypeConfig is a key such as "output.op.type.insert.value"; its mapped text is stored, or
    // null if outputOpTypeValueConfigs has no entry for it.
    if (additionalFieldConfigs.containsKey("output.op.type.field")) {
      additionalFields.put(
          additionalFieldConfig("output.op.type.field"),
          outputOpTypeValueConfigs.get(opTypeConfig)
      );
    }

    // TIMESTAMP is cast to java.util.Date and written as epoch milliseconds.
    if (additionalFieldConfigs.containsKey("output.op.ts.field")) {
      additionalFields.put(
          additionalFieldConfig("output.op.ts.field"),
          ((Date) redoLogEntry.get("TIMESTAMP")).getTime() + ""
      );
    }

    // Wall-clock time at conversion rather than the database change time, so converting the same
    // row again gives a different value.
    if (additionalFieldConfigs.containsKey("output.current.ts.field")) {
      additionalFields.put(
          additionalFieldConfig("output.current.ts.field"),
          System.currentTimeMillis() + ""
      );
    }

    if (additionalFieldConfigs.containsKey("output.row.id.field")) {
      additionalFields.put(
          additionalFieldConfig("output.row.id.field"),
          redoLogEntry.getString("ROW_ID")
      );
    }

    if (additionalFieldConfigs.containsKey("output.username.field")) {
      additionalFields.put(
          additionalFieldConfig("output.username.field"),
          redoLogEntry.getString("USERNAME")
      );
    }

    if (additionalFieldConfigs.containsKey("output.redo.field")) {
      additionalFields.put(
          additionalFieldConfig("output.redo.field"),
          redoLogEntry.getString("SQL_REDO")
      );
    }

    if (additionalFieldConfigs.containsKey("output.undo.field")) {
      additionalFields.put(
          additionalFieldConfig("output.undo.field"),
          redoLogEntry.getString("SQL_UNDO")
      );
    }

    return additionalFields;
  }

  /**
   * Mirrors getAdditionalFields but emits each configured value as a Connect header with a string
   * schema. The op-type header is skipped when opTypeConfig is null, which is how
   * createParsingErrorRecord calls it.
   */
  private Iterable<Header> headers(
      String opTypeConfig,
      Struct redoLogEntry
  ) {
    ConnectHeaders headers = new ConnectHeaders();

    if (additionalHeadersConfigs.containsKey("output.table.name.field")) {
      headers.add(
          additionalHeadersConfig("output.table.name.field"),
          context.fullQualifiedTableName().toString(),
          Schema.STRING_SCHEMA
      );
    }

    if (additionalHeadersConfigs.containsKey("output.scn.field")) {
      headers.add(
          additionalHeadersConfig("output.scn.field"),
          redoLogEntry.getInt64("SCN") + "",
          Schema.STRING_SCHEMA
      );
    }

    if (additionalHeadersConfigs.containsKey("output.commit.scn.field")) {
      headers.add(
          additionalHeadersConfig("output.commit.scn.field"),
          redoLogEntry.getInt64("COMMIT_SCN") + "",
          Schema.STRING_SCHEMA
      );
    }

    if (additionalHeadersConfigs.containsKey("output.op.type.field")
        && opTypeConfig != null) {
      headers.add(
          additionalHeadersConfig("output.op.type.field"),
          outputOpTypeValueConfigs.get(opTypeConfig),
          Schema.STRING_SCHEMA
      );
    }

    if (additionalHeadersConfigs.containsKey("output.op.ts.field")) {
      headers.add(
          additionalHeadersConfig("output.op.ts.field"),
          ((Date) redoLogEntry.get("TIMESTAMP")).getTime() + "",
          Schema.STRING_SCHEMA
      );
    }

    if (additionalHeadersConfigs.containsKey("output.current.ts.field")) {
      headers.add(
          additionalHeadersConfig("output.current.ts.field"),
          System.currentTimeMillis() + "",
          Schema.STRING_SCHEMA
      );
    }

    if (additionalHeadersConfigs.containsKey("output.row.id.field")) {
      headers.add(
          additionalHeadersConfig("output.row.id.field"),
          redoLogEntry.getString("ROW_ID"),
          Schema.STRING_SCHEMA
      );
    }

    if (additionalHeadersConfigs.containsKey("output.username.field")) {
      headers.add(
          additionalHeadersConfig("output.username.field"),
          redoLogEntry.getString("USERNAME"),
          Schema.STRING_SCHEMA
      );
    }

    if (additionalHeadersConfigs.containsKey("output.redo.field")) {
      headers.add(
          additionalHeadersConfig("output.redo.field"),
          redoLogEntry.getString("SQL_REDO"),
          Schema.STRING_SCHEMA
      );
    }

    if (additionalHeadersConfigs.containsKey("output.undo.field")) {
      headers.add(
          additionalHeadersConfig("output.undo.field"),
          redoLogEntry.getString("SQL_UNDO"),
          Schema.STRING_SCHEMA
      );
    }

    // Returns null rather than an empty header set when no header option is configured.
    return headers.isEmpty() ? null : headers;
  }

  /**
   * Converts a log miner query's ResultSet row to a Kafka Source records. Depending on the operation
   * type, it may be skipped. If the operation code is unknown, it will be skipped. Currently,
   * insert, delete, and update are handled. Commit records are skipped.
   *
   * @param redoLogEntry RedoLogEntry as a Struct
   * @param tableConsumerGroup Consumer group that this table is part of
   * @param redoLogTopicPartition partition of redoLog record
   * @param redoLogOffset offset of redoLog record
   * @param rps RowsPerSecond counter class.
   * @return KafkaSourceRecord if operation wasn't skipped
   */
  public List<OracleChangeEventCdcSourceRecord> convert(
      Struct redoLogEntry,
      String tableConsumerGroup,
      TopicPartition redoLogTopicPartition,
      OffsetAndMetadata redoLogOffset,
      Rps rps
  ) {
    // This text is what both parsers, the trace logs and the error messages receive.
    String sqlRedo = redoLogEntry.getString("SQL_REDO");
    final byte opCode = StructUtils.getByte(redoLogEntry, "OPERATION_CODE");
    // Only non-DML redo, such as DDL and the skipped codes, is passed through
    // maybeDoubleTrailingBackslash here; the JSqlParser fallbacks apply it to DML text themselves.
    if (
        !(opCode == RedoLogRecordSchema.UPDATE_OP_CODE
            || opCode == RedoLogRecordSchema.DELETE_OP_CODE
            || opCode == RedoLogRecordSchema.INSERT_OP_CODE)
    ) {
      sqlRedo = StringUtils.maybeDoubleTrailingBackslash(sqlRedo);
    }
    String info = redoLogEntry.getString("INFO");
    // Runs before the try, so rows that are later skipped or fail still update the rate stored on
    // the context.
    context.setRowsChangedPerSecond(rps.update().current());

    try {
      // null means nothing to emit; a list holds one record, or three for a primary-key update.
      switch (StructUtils.getByte(redoLogEntry, "OPERATION_CODE")) {
        case RedoLogRecordSchema.INSERT_OP_CODE:
          LogUtils.logTrace(log, sqlRedo, "Processing INSERT");
          return Arrays.asList(
              convertInsert(sqlRedo, redoLogEntry, tableConsumerGroup,
                  redoLogTopicPartition, redoLogOffset
              )
          );
        case RedoLogRecordSchema.DELETE_OP_CODE:
          LogUtils.logTrace(log, sqlRedo, "Processing DELETE");
          return Arrays.asList(
              convertDelete(
                  sqlRedo, redoLogEntry, tableConsumerGroup,
                  redoLogTopicPartition, redoLogOffset
              )
          );
        case RedoLogRecordSchema.UPDATE_OP_CODE:
          LogUtils.logTrace(log, sqlRedo, "Processing UPDATE");
          return convertUpdate(sqlRedo, redoLogEntry, tableConsumerGroup,
              redoLogTopicPartition, redoLogOffset
          );
        case RedoLogRecordSchema.DDL_OP_CODE:
          // DDL goes on only when INFO is null or starts with USER DDL or USER_DDL, ignoring case;
          // anything else is treated as system DDL and skipped.
          if (info != null
              && !StringUtils.startsWithAnyIgnoreCase(info, "USER DDL", "USER_DDL")) {
            log.debug("Received Oracle system DDL. Ignoring.");
            return null;
          }
          if (StringUtils.startsWithAnyIgnoreCase(sqlRedo, "CREATE TABLE")) {
            log.debug("Received CREATE TABLE statement. Ignoring.");
            return null;
          }
          if (StringUtils.startsWithAnyIgnoreCase(sqlRedo, "GRANT", "REVOKE")) {
            log.info("Received DCL statement GRANT or REVOKE. Ignoring.");
            return null;
          }

          // Applies the statement to the shared context through the DDL parser; rows converted
          // afterwards see whatever context state this leaves, and no record is emitted.
          ddlParser.parseAndApply(sqlRedo, context);
          return null;
        case RedoLogRecordSchema.START_OP_CODE:
          log.trace("Change event record converter skipping start record");
          return null;
        case RedoLogRecordSchema.COMMIT_OP_CODE:
          log.trace("Change event record converter skipping commit record");
          return null;
        case RedoLogRecordSchema.SELECT_LOB_LOCATOR_OP_CODE:
        case RedoLogRecordSchema.LOB_WRITE_OP_CODE:
        case RedoLogRecordSchema.LOB_TRIM_OP_CODE:
        case RedoLogRecordSchema.LOB_ERASE_OP_CODE:
          log.trace("Change event record convertor skipping LOB records");
          return null;
        case RedoLogRecordSchema.XML_DOC_BEGIN:
        case RedoLogRecordSchema.XML_DOC_WRITE:
        case RedoLogRecordSchema.XML_DOC_END:
          log.trace("Change event record convertor skipping XML records");
          return null;
        // An unknown code is logged, leaves the switch, and reaches the final return null.
        default:
          log.warn("Unhandled operation in redo log: {}-{}",
              StructUtils.getByte(redoLogEntry, "OPERATION_CODE"),
              redoLogEntry.getString("OPERATION")
          );
      }
    } catch (Exception e) {
      // Any exception from the conversion is routed here, not only parser errors. This includes a
      // JSQLParserException from a fallback and a ConnectException from field conversion.
      switch (behaviorOnUnparsableStatement) {
        case WRITE:
          // The corruption record is returned instead of a change event, so the row produces no
          // table record.
          if (corruptionTopic.isPresent()) {
            LogUtils.logWarn(
                log,
                sqlRedo,
                "Encountered unparsable statement. Writing to corruptionTopic and continuing. "
                    + "SCN: "
                    + redoLogEntry.getInt64("SCN")
                    + ", OPERATION: "
                    + redoLogEntry.getString("OPERATION")
                    + ", SEG OWNER: "
                    + redoLogEntry.getString("SEG_OWNER")
                    + ", TABLE NAME: "
                    + redoLogEntry.getString("TABLE_NAME"),
                e
            );
            return Collections.singletonList(createParsingErrorRecord(
                sqlRedo,
                redoLogEntry,
                tableConsumerGroup, redoLogTopicPartition,
                redoLogOffset
            ));
          }
          // fall-through if corruptionTopic is absent
        case LOG:
          // Logs with the SQL handed to LogUtils, then breaks out to return null, dropping the
          // row.
          LogUtils.logWarn(
              log,
              sqlRedo,
              "Encountered unparsable statement. Logging and continuing. "
                  + "SCN: "
                  + redoLogEntry.getInt64("SCN")
                  + ", OPERATION: "
                  + redoLogEntry.getString("OPERATION")
                  + ", SEG OWNER: "
                  + redoLogEntry.getString("SEG_OWNER")
                  + ", TABLE NAME: "
                  + redoLogEntry.getString("TABLE_NAME"),
              e
          );
          break;
        // Any other behavior raises a ConnectException. Its SQL text goes through
        // logOrRedactSensitiveData, and the cause goes through logOrRedactSensitiveException.
        default:
          throw new ConnectException(CONVERT_CHANGE_EVENT_ERR_MSG
              + " SQL: '"
              + LogUtils.logOrRedactSensitiveData(sqlRedo)
              + "' INFO: " + info
              + " SCN: " + redoLogEntry.getInt64("SCN")
              + ", OPERATION: " + redoLogEntry.getString("OPERATION")
              + ", SEG OWNER: " + redoLogEntry.getString("SEG_OWNER")
              + ", TABLE NAME: " + redoLogEntry.getString("TABLE_NAME"),
            LogUtils.logOrRedactSensitiveException(e)
          );
      }
    }
    return null;
  }

  /**
   * Creates a Kafka Source record for the corruption topic that contains the unparsable statement
   * and some error metadata.
   *
   * @param redoSql Top level unparsable SQL statement
   * @param redoLogEntry Top level redo log entry
   * @param redoLogTopicPartition partition of redoLog record
   * @param redoLogOffset offset of redoLog record
   */
  private OracleChangeEventCdcSourceRecord createParsingErrorRecord(
      String redoSql,
      Struct redoLogEntry,
      String tableConsumerGroup,
      TopicPartition redoLogTopicPartition,
      OffsetAndMetadata redoLogOffset
  ) {
    // opType is UNKNOWN for non-DML codes such as DDL. The unfilled table struct is stored as the
    // current row so the context receives this entry's SCN and redo-block position before
    // constructParseErrorStruct and getOffsetForErrorRecord read them.
    OpType opType = getOpType(redoLogEntry);
    Struct valueWhole = new Struct(context.tableSchema());
    setCurrentRowOnContext(opType, redoLogEntry, valueWhole);

    Schema parseErrorSchema = RedoLogRecordSchema.getErrorSchema();
    Struct parseErrorStruct = constructParseErrorStruct(parseErrorSchema, redoLogEntry, redoSql);

    // convert calls this method only when corruptionTopic is present, so get() returns a value
    // here.
    return new OracleChangeEventCdcSourceRecord(
        TableSourceOffset.sourcePartitionFor(context.fullQualifiedTableName()),
        TableSourceOffset.getOffsetForErrorRecord(context),
        corruptionTopic.get(),
        null,
        null,
        null,
        parseErrorSchema,
        parseErrorStruct,
        null,
        headers(null, redoLogEntry),
        tableConsumerGroup,
        redoLogTopicPartition,
        redoLogOffset
    );
  }

  /**
   * Key, key schema and offsets come from the context, which createRecord updates through
   * setCurrentRowOnContext just before calling this; both value arguments are null.
   */
  private OracleChangeEventCdcSourceRecord createTombstoneRecord(
      String opTypeConfig,
      Struct redoLogEntry,
      String tableConsumerGroup,
      TopicPartition redoLogTopicPartition,
      OffsetAndMetadata redoLogOffset
  ) {
    return new OracleChangeEventCdcSourceRecord(
        TableSourceOffset.sourcePartitionFor(context.fullQualifiedTableName()),
        TableSourceOffset.offsetsWith(context),
        topic,
        null,
        context.primaryKeySchema(),
        context.primaryKey(),
        null,
        null,
        null,
        headers(opTypeConfig, redoLogEntry),
        tableConsumerGroup,
        redoLogTopicPartition,
        redoLogOffset
    );
  }

  /**
   * Helper method
   *
   * @param opTypeConfig      Operation type string
   * @param revertToJsqlSpecificHandling Whether to switch to methods previously use in JSqlParser based parsing
   * @return the constructed Kafka source record
   */
  private OracleChangeEventCdcSourceRecord createRecord(
      Map<String, String> colNameToColValueBefore,
      Map<String, String> colNameToColValueAfter,
      String opTypeConfig,
      Struct redoLogEntry,
      String tableConsumerGroup,
      TopicPartition redoLogTopicPartition,
      OffsetAndMetadata redoLogOffset,
      boolean revertToJsqlSpecificHandling
  ) {
    // valueWhole keeps every table column, including LOB ones, and becomes the context's current
    // row. value drops LOB fields and is the base of the outgoing value.
    Struct valueWhole = new Struct(context.tableSchema());
    Struct value = new Struct(LobRecordSchema.removeLobFieldsFrom(context.tableSchema()));

    OpType opType = getOpType(redoLogEntry);
    Map<String, String> colNameToVal = colNameToColValueAfter;
    // A DELETE carries only before-image values, so its row content comes from the before map;
    // INSERT and UPDATE use the after map.
    if (opType == OpType.DELETE) {
      colNameToVal = colNameToColValueBefore;
    }
    populateStruct(valueWhole, colNameToVal, revertToJsqlSpecificHandling);
    copyValues(valueWhole, value);
    // Runs before primaryKey() and offsetsWith(context) are read below, since both read the
    // context this call updates.
    setCurrentRowOnContext(opType, redoLogEntry, valueWhole);

    // The tombstone is returned in place of the delete value record, using the delete op-type key
    // for its headers.
    if (emitTombstoneOnDelete && opType == OpType.DELETE) {
      log.debug("Emitting tombstone record for key '{}'", context.primaryKey());
      return createTombstoneRecord("output.op.type.delete.value",
          redoLogEntry, tableConsumerGroup, redoLogTopicPartition, redoLogOffset
      );
    }

    // Adds the configured extra fields and, for an UPDATE with a before-field name set, a nested
    // before image built from colNameToColValueBefore.
    Struct updateValue = getUpdatedValue(value,
        getAdditionalFields(opTypeConfig, redoLogEntry),
        colNameToColValueBefore,
        shouldIncludeBeforeState(opType),
        revertToJsqlSpecificHandling
    );

    LogUtils.logTrace(log, updateValue, "Change event value");
    return new OracleChangeEventCdcSourceRecord(
        TableSourceOffset.sourcePartitionFor(context.fullQualifiedTableName()),
        TableSourceOffset.offsetsWith(context),
        topic,
        null,
        context.primaryKeySchema(),
        context.primaryKey(),
        updateValue.schema(),
        updateValue,
        null,
        headers(opTypeConfig, redoLogEntry),
        tableConsumerGroup,
        redoLogTopicPartition,
        redoLogOffset
    );
  }

  /**
   * Timestamp.fromLogical turns the TIMESTAMP Date into epoch milliseconds. A null COMMIT_SCN
   * gives a null committed Scn. The redo-block fields are passed as boxed Longs, null when unset.
   */
  private void setCurrentRowOnContext(OpType opType, Struct redoLogEntry, Struct valueWhole) {
    Instant opTimestamp = Instant.ofEpochMilli(Timestamp.fromLogical(
        Timestamp.SCHEMA,
        (Date) redoLogEntry.get("TIMESTAMP")
    ));
    Object rowId = redoLogEntry.getString("ROW_ID");
    Scn scn = new Scn(redoLogEntry.getInt64("SCN"));
    Scn committedScn = redoLogEntry.getInt64("COMMIT_SCN") == null ?
        null :
        new Scn(redoLogEntry.getInt64("COMMIT_SCN"));
    Object redoSeqNumber = redoLogEntry.getInt64("RBASQN");
    Object redoBlockNumber = redoLogEntry.getInt64("RBABLK");
    Object redoByteNumber = redoLogEntry.getInt64("RBABYTE");
    LogUtils.logTrace(log, valueWhole, "Current row");
    context.setCurrentRow(
        opType,
        opTimestamp,
        rowId,
        valueWhole,
        scn,
        committedScn,
        redoSeqNumber,
        redoBlockNumber,
        redoByteNumber
    );
  }

  /**
   * Takes the redo-block numbers from the context rather than from redoLogEntry;
   * createParsingErrorRecord updates the context from this entry just before calling this. A null
   * INFO is stored as an empty string.
   */
  private Struct constructParseErrorStruct(Schema parseErrorSchema,
                                           Struct redoLogEntry,
                                           String redoSql) {
    Struct parseErrorStruct = new Struct(parseErrorSchema);
    String infoString = redoLogEntry.getString("INFO");
    parseErrorStruct.put(parseErrorSchema.field("INFO"), infoString != null ? infoString : "");
    parseErrorStruct.put(parseErrorSchema.field("RBASQN"), context.redoBlockSequenceNumber());
    parseErrorStruct.put(parseErrorSchema.field("RBABLK"), context.redoBlockBlockNumber());
    parseErrorStruct.put(parseErrorSchema.field("RBABYTE"), context.redoBlockByteNumber());
    parseErrorStruct.put(
        parseErrorSchema.field("SQL_REDO"),
        redoSql
    );
    return parseErrorStruct;
  }

  /**
   * Fills every field of the struct's schema by exact field name, and map entries with no matching
   * field are ignored. A field missing from the map is set to null, which Struct.put rejects for a
   * required field. That surfaces as a ConnectException from populateFieldValue.
   */
  private void populateStruct(Struct value,
                              Map<String, String> colNameToColValue,
                              boolean revertToJsqlSpecificHandling
  ) {
    for (Field f : value.schema().fields()) {
      String rawValue = colNameToColValue.get(f.name());
      // JSqlParser output still contains SQL quoting and NULL literals, so it is normalized first;
      // DmlParser output is used as is.
      if (revertToJsqlSpecificHandling) {
        rawValue = processRawValue(rawValue);
      }
      populateFieldValue(value, f, rawValue);
    }
  }

  /**
   * Treats the literal NULL, in any case, as a missing value. Other text is unquoted first and
   * then passed through handleSpecialCharacters.
   */
  private String processRawValue(String rawValue) {
    if (rawValue == null || "NULL".equalsIgnoreCase(rawValue)) {
      rawValue = null;
    } else {
      rawValue = StringUtils.unquote(rawValue);
      rawValue = StringUtils.handleSpecialCharacters(rawValue);
    }
    return rawValue;
  }

  /**
   * A null raw value skips conversion and stores null. Any failure, from the converter or from
   * Struct validation, is logged at debug and rethrown as a ConnectException with a formatted
   * message; the original exception is not attached as its cause.
   */
  private void populateFieldValue(Struct value, Field f, String rawValue) {
    try {
      Object convertedValue = rawValue == null ? null : structConverter.convertTo(
          f.schema(),
          rawValue
      );
      value.put(f.name(), convertedValue);
    } catch (Exception e) {
      log.debug(LogUtils.formatExceptionMessage(f, rawValue));
      throw new ConnectException(LogUtils.formatExceptionMessage(f, rawValue));
    }
  }

  /**
   * Copies a field only when dst has a field of the same name, which is how LOB fields are left
   * out of the outgoing value.
   */
  private void copyValues(Struct src, Struct dst) {
    for (Field f : src.schema().fields()) {
      if (dst.schema().field(f.name()) != null) {
        dst.put(f.name(), src.get(f));
      }
    }
  }

  /**
   * Builds the before image from the LOB-free table schema, marked optional, with the protobuf tag
   * added only for protobuf output.
   */
  private Schema getBeforeFieldSchema() {
    SchemaBuilder builder = StructUtils.toBuilder(
        LobRecordSchema.removeLobFieldsFrom(context.tableSchema())
    ).optional();
    if (converterIsProtobuf) {
      builder.parameter("io.confluent.connect.protobuf.Tag", FIELD_NUMBER_FOR_BEFORE_FIELD);
    }
    return builder.build();
  }

  /**
   * Rebuilds the value under a wider schema: the original fields, then the additional-field tree
   * from the context, then the optional before field. Values are copied field by field because a
   * Struct's schema is fixed when the Struct is created.
   */
  private Struct getUpdatedValue(
      Struct originalValue,
      Map<String, String> additionalFields,
      Map<String, String> beforeStateFields,
      boolean shouldIncludeBeforeState,
      boolean revertToJsqlSpecificHandling
  ) {
    SchemaBuilder builder = StructUtils.toBuilder(originalValue.schema());
    StructUtils.addAdditionalFieldsToSchema(builder, context.rootOfNestedSchemaTree());
    Schema beforeFieldSchema = null;
    if (shouldIncludeBeforeState) {
      beforeFieldSchema = getBeforeFieldSchema();
      builder.field(beforeStateFieldName, beforeFieldSchema);
    }
    Schema updatedSchema = builder.build();
    Struct updatedValue = new Struct(updatedSchema);
    originalValue.schema().fields().forEach(f -> updatedValue.put(f.name(), originalValue.get(f)));
    StructUtils.populateAdditionalFields(
        updatedValue,
        context.rootOfNestedSchemaTree(),
        additionalFields
    );
    if (shouldIncludeBeforeState) {
      Struct beforeStruct = new Struct(beforeFieldSchema);
      // Fills the before struct from the before map with the same normalization flag as the main
      // value; only non-LOB columns exist in its schema.
      populateStruct(beforeStruct, beforeStateFields, revertToJsqlSpecificHandling);
      updatedValue.put(beforeStateFieldName, beforeStruct);
    }
    return updatedValue;
  }

  /**
   * Maps OPERATION_CODE to an OpType, and any other code, such as DDL reaching
   * createParsingErrorRecord, gives UNKNOWN. convertUpdateToPK rewrites OPERATION_CODE so this
   * returns DELETE and then INSERT for the same entry.
   */
  private OpType getOpType(Struct redoLogEntry) {
    final OpType opType;
    switch (StructUtils.getByte(redoLogEntry, "OPERATION_CODE")) {
      case RedoLogRecordSchema.INSERT_OP_CODE:
        opType = OpType.INSERT;
        break;
      case RedoLogRecordSchema.DELETE_OP_CODE:
        opType = OpType.DELETE;
        break;
      case RedoLogRecordSchema.UPDATE_OP_CODE:
        opType = OpType.UPDATE;
        break;
      default:
        opType = OpType.UNKNOWN;
    }
    return opType;
  }

  private boolean shouldIncludeBeforeState(OpType eventOpType) {
    // UPDATE events are the only events the before field will go out on.
    return Strings.isNotBlank(beforeStateFieldName) && eventOpType == OpType.UPDATE;
  }

  /**
   * Converts a insert DML sql statemet to a Kafka Source Schema.
   *
   * @param redoSql INSERT SQL statement, full query from Oracle
   * @param redoLogEntry Top level record
   * @param tableConsumerGroup Consumer group
   * @param redoLogTopicPartition partition of redoLog record
   * @param redoLogOffset offset of redoLog record
   * @return KafkaSourceRecord (ie. row)
   * @throws JSQLParserException JSQLError locating/parsing statement
   */
  OracleChangeEventCdcSourceRecord convertInsert(
      String redoSql,
      Struct redoLogEntry,
      String tableConsumerGroup,
      TopicPartition redoLogTopicPartition,
      OffsetAndMetadata redoLogOffset
  )
      throws JSQLParserException {
    // Set by parseInsertSql when it falls back to JSqlParser; createRecord then normalizes quoted
    // values.
    MutableBoolean dmlParserFailed = new MutableBoolean(false);
    Map<String, String> mapping = parseInsertSql(redoSql, dmlParserFailed);
    LogUtils.logTrace(log, redoSql, "INSERT SQL");
    LogUtils.logTrace(log, mapping, "Value mapping");

    // Passes an empty before map, since an insert has no before image.
    return createRecord(
        Collections.emptyMap(),
        mapping,
        "output.op.type.insert.value",
        redoLogEntry,
        tableConsumerGroup,
        redoLogTopicPartition,
        redoLogOffset,
        dmlParserFailed.booleanValue()
    );
  }

  /**
   * Tries the DmlParser first. Only a DmlParserException triggers the fallback, which flags
   * dmlParserFailed and counts a DML parsing error. A JSQLParserException from the fallback
   * propagates to convert's handler.
   */
  Map<String, String> parseInsertSql(String redoSql, MutableBoolean dmlParserFailed)
      throws JSQLParserException {
    try {
      return parseInsertWithDmlParser(redoSql);
    } catch (DmlParserException e) {
      LogUtils.logDebug(log, redoSql,
          "Encountered exception while parsing insert statement. Delegating to JSqlParser.");
      dmlParserFailed.setTrue();
      streamingMetrics.incDmlParsingErrorCount(RedoLogRecordSchema.INSERT_OP_CODE);
      return parseInsertWithJsqlParser(redoSql);
    }
  }

  /**
   * Uses only the parsed new values, since an insert has nothing before it.
   */
  Map<String, String> parseInsertWithDmlParser(String redoSql) throws DmlParserException {
    LogMinerDmlEntry parsedInsert = parseSqlStatement(redoSql);
    return ChangeEventUtils.createMapping(parsedInsert.getNewValues());
  }

  /**
   * Pairs columns and values by position: the key is sanitizeColumnName of column i, and the value
   * is the toString of expression i, so string literals keep their quotes. Runtime exceptions from
   * the casts or the index into values are not caught here; convert handles them.
   */
  Map<String, String> parseInsertWithJsqlParser(String redoSql) throws JSQLParserException {
    Map<String, String> mapping = new HashMap<>();
    try {
      Insert insert = (Insert) CCJSqlParserUtil.parse(
          StringUtils.maybeDoubleTrailingBackslash(redoSql));
      List<Column> columns = insert.getColumns();
      List<Expression> values = ((ExpressionList) insert.getItemsList()).getExpressions();
      for (int i = 0; i < columns.size(); i++) {
        mapping.put(StringUtils.sanitizeColumnName(columns.get(i).getColumnName()),
            values.get(i).toString());
      }
      // Counted only after the whole mapping is built.
      streamingMetrics.incJsqlParsingSuccessCount(RedoLogRecordSchema.INSERT_OP_CODE);
      return mapping;
    } catch (JSQLParserException e) {
      LogUtils.logDebug(log, redoSql,
          "Encountered exception while parsing insert statement in JsqlParser. ");
      throw e;
    }
  }

  /**
   * Converts a deletion DML sql statemet to a Kafka Source Schema. The before state is sent to
   * kafka.
   *
   * @param redoSql DELETE SQL statement, full query from Oracle
   * @param redoLogEntry  Top level record
   * @param tableConsumerGroup Consumer group
   * @param redoLogTopicPartition partition of redoLog record
   * @param redoLogOffset offset of redoLog record
   * @return KafkaSourceRecord (ie. row)
   * @throws JSQLParserException JSQLError locating/parsing statement
   */
  OracleChangeEventCdcSourceRecord convertDelete(String redoSql, Struct redoLogEntry,
                                                 String tableConsumerGroup,
                                                 TopicPartition redoLogTopicPartition,
                                                 OffsetAndMetadata redoLogOffset)
      throws JSQLParserException {
    // Set by parseDeleteSql on fallback to JSqlParser; createRecord then normalizes quoted values.
    MutableBoolean dmlParserFailed = new MutableBoolean(false);
    Map<String, String> mapping = parseDeleteSql(redoSql, dmlParserFailed);
    LogUtils.logTrace(log, redoSql, "DELETE SQL");
    LogUtils.logTrace(log, mapping, "Value mapping");
    // Before map only: a delete carries the removed row's values.
    return createRecord(
        mapping, Collections.emptyMap(),
        "output.op.type.delete.value",
        redoLogEntry,
        tableConsumerGroup,
        redoLogTopicPartition,
        redoLogOffset,
        dmlParserFailed.booleanValue()
    );
  }

  /**
   * Same fallback rule as parseInsertSql: only a DmlParserException switches to JSqlParser and
   * counts a DML parsing error.
   */
  Map<String, String> parseDeleteSql(String redoSql, MutableBoolean dmlParserFailed)
      throws JSQLParserException {
    try {
      return parseDeleteWithDmlParser(redoSql);
    } catch (DmlParserException e) {
      LogUtils.logDebug(log, redoSql,
          "Encountered exception while parsing delete statement. Delegating to JSqlParser.");
      dmlParserFailed.setTrue();
      streamingMetrics.incDmlParsingErrorCount(RedoLogRecordSchema.DELETE_OP_CODE);
      return parseDeleteWithJsqlParser(redoSql);
    }
  }

  /**
   * Uses the parsed old values, which describe the deleted row.
   */
  Map<String, String> parseDeleteWithDmlParser(String redoSql) throws DmlParserException {
    LogMinerDmlEntry parsedDelete = parseSqlStatement(redoSql);
    return ChangeEventUtils.createMapping(parsedDelete.getOldValues());
  }

  /**
   * The WHERE clause holds the deleted row's column values, and the visitor collects them into a
   * column-to-value map. A DELETE without WHERE leaves where null, so the accept call throws, and
   * convert handles that.
   */
  Map<String, String> parseDeleteWithJsqlParser(String redoSql) throws JSQLParserException {
    final ColumnNameToValueMappingVisitor mappingVisitor;
    try {
      Delete delete = (Delete) CCJSqlParserUtil.parse(
          StringUtils.maybeDoubleTrailingBackslash(redoSql));
      Expression where = delete.getWhere();
      mappingVisitor = new ColumnNameToValueMappingVisitor();
      where.accept(mappingVisitor);
      streamingMetrics.incJsqlParsingSuccessCount(RedoLogRecordSchema.DELETE_OP_CODE);
    } catch (JSQLParserException e) {
      LogUtils.logDebug(log, redoSql,
          "Encountered exception while parsing delete statement in JsqlParser. ");
      throw e;
    }
    return mappingVisitor.getMapping();
  }

  /**
   * Converts a update DML sql statemet to a Kafka Source Schema.
   * First checks if a primary key changed, and if so, a delete, a tombstone and an insert are
   * generated. If only other columns changed, a full update is generated. That consists of
   * a record with 'op.type' = update with updated columns.
   *
   * @param redoSql UPDATE statement from Oracle
   * @param redoLogEntry  Top level record
   * @param tableConsumerGroup Consumer group
   * @param redoLogTopicPartition partition of redoLog record
   * @param redoLogOffset offset of redoLog record
   * @return KafkaSourceRecord (ie. row)
   * @throws JSQLParserException JSQLError locating/parsing statement
   */
  List<OracleChangeEventCdcSourceRecord> convertUpdate(String redoSql, Struct redoLogEntry,
                                                       String tableConsumerGroup,
                                                       TopicPartition redoLogTopicPartition,
                                                       OffsetAndMetadata redoLogOffset)
      throws JSQLParserException {
    MutableBoolean dmlParserFailed = new MutableBoolean(false);
    List<Map<String, String>> mappings = parseUpdateSql(redoSql, dmlParserFailed);
    // Index 0 is the before image and index 1 the after image, for both parsers.
    Map<String, String> mappingBeforeUpdate = mappings.get(0);
    Map<String, String> mappingAfterUpdate = mappings.get(1);

    // Get only the columns which were updated
    Set<String> updatedColumns = getUpdatedColumns(
        mappingAfterUpdate, mappingBeforeUpdate, dmlParserFailed);

    // There are some cases of updates done by logminer, when we see an update to a column which
    // is of type lob, which shouldn't trigger an update for Change record converter and these
    // updates would be handled by LobRecordConverter instead.
    if (isUpdateOnlyForLobColumns(updatedColumns)) {
      // Returning null means convert emits nothing for this row.
      log.debug("Update to LOB type columns skipped in ChangeEventConverter, will be handled in "
          + "LobRecordConverter.");
      return null;
    }

    LogUtils.logTrace(log, mappingBeforeUpdate, "Before Mapping");
    LogUtils.logTrace(log, mappingAfterUpdate, "After Mapping");

    // A table without a primary-key schema never takes this branch; see isUpdateToPrimaryKey.
    if (isUpdateToPrimaryKey(updatedColumns)) {
      LogUtils.logTrace(log, redoSql, "UPDATE to primary key SQL");
      // Will return a list of three records: a deletion, a tombstone and an insertion
      return convertUpdateToPK(
          mappingBeforeUpdate,
          mappingAfterUpdate,
          redoLogEntry,
          tableConsumerGroup,
          redoLogTopicPartition,
          redoLogOffset,
          dmlParserFailed.booleanValue()
      );
    } else {
      LogUtils.logTrace(log, redoSql, "UPDATE to non-primary key SQL");
      // A single UPDATE record; the before image is attached only when beforeStateFieldName is not
      // blank.
      return Arrays.asList(createRecord(
          mappingBeforeUpdate,
          mappingAfterUpdate,
          "output.op.type.update.value",
          redoLogEntry,
          tableConsumerGroup,
          redoLogTopicPartition,
          redoLogOffset,
          dmlParserFailed.booleanValue()
      ));
    }
  }

  /**
   * Starts from every column in the after map and drops those whose before and after text are both
   * present and equal. For example, before {ID='1', NAME='a'} and after {ID='1', NAME='b'} leave
   * {NAME}. A column missing from the before map, or null on either side, counts as updated.
   * Columns found only in the before map are never reported.
   */
  private static Set<String> getUpdatedColumns(Map<String, String> mappingAfterUpdate,
                                               Map<String, String> mappingBeforeUpdate,
                                               MutableBoolean dmlParserFailed) {
    // Get only the columns which were updated
    Set<String> updatedColumns = new HashSet<>(mappingAfterUpdate.keySet());
    updatedColumns.removeIf(k -> {
      String before = mappingBeforeUpdate.get(k);
      String after = mappingAfterUpdate.get(k);
      return before != null && after != null
          && (dmlParserFailed.booleanValue()
          ? StringUtils.unquote(before).equals(StringUtils.unquote(after)) // JSqlParser values keep their quotes.
          : before.equals(after));
    });
    return updatedColumns;
  }

  /**
   * An empty set returns false, so an update that changed nothing still produces a record;
   * otherwise every changed column must be a LOB or XML-type field of the table schema.
   */
  private boolean isUpdateOnlyForLobColumns(Set<String> updatedColumns) {
    return !updatedColumns.isEmpty()
        && updatedColumns.stream()
        .allMatch((columnName) -> LobRecordSchema.isLobOrXmlTypeField(
            StructUtils.getField(
                context.tableSchema(),
                columnName)
            )
        );
  }

  /**
   * Without a primary-key struct schema an empty struct schema is used, so the result is false and
   * the update stays a single record.
   */
  private boolean isUpdateToPrimaryKey(Set<String> updatedColumns) {
    Schema pkSchema = context.primaryKeyStructSchema().orElse(
        new SchemaBuilder(Schema.Type.STRUCT).build()
    );
    return pkSchema.fields()
        .stream()
        .anyMatch(f -> updatedColumns.contains(f.name()));
  }

  /**
   * Mutates the caller's redoLogEntry: OPERATION_CODE becomes DELETE for the first record and
   * INSERT for the third, and it is still INSERT after return. The tombstone is created even when
   * emitTombstoneOnDelete is off. When it is on, the delete record is itself a tombstone, so two
   * tombstones come before the insert.
   */
  private List<OracleChangeEventCdcSourceRecord> convertUpdateToPK(
      Map<String, String> mappingBeforeUpdate,
      Map<String, String> mappingAfterUpdate,
      Struct redoLogEntry,
      String tableConsumerGroup,
      TopicPartition redoLogTopicPartition,
      OffsetAndMetadata redoLogOffset,
      boolean revertJsqlSpecificHandling
  ) {
    // Makes getOpType return DELETE, so createRecord uses the before map and stores a DELETE
    // current row carrying the old key.
    redoLogEntry.put("OPERATION_CODE", RedoLogRecordSchema.DELETE_OP_CODE);
    OracleChangeEventCdcSourceRecord delete = createRecord(
        mappingBeforeUpdate,
        Collections.emptyMap(),
        "output.op.type.delete.value",
        redoLogEntry,
        tableConsumerGroup,
        redoLogTopicPartition,
        redoLogOffset,
        revertJsqlSpecificHandling
    );
    LogUtils.logDebug(log, delete, "UPDATE to primary key column generates DELETE");
    // Built right after the delete's createRecord, so it reads the old key and offsets from the
    // context.
    OracleChangeEventCdcSourceRecord tombstone = createTombstoneRecord(
        "output.op.type.delete.value",
        redoLogEntry,
        tableConsumerGroup,
        redoLogTopicPartition,
        redoLogOffset
    );
    // Switches to INSERT so the after map and the new key drive the third record.
    redoLogEntry.put("OPERATION_CODE", RedoLogRecordSchema.INSERT_OP_CODE);
    OracleChangeEventCdcSourceRecord insert = createRecord(
        Collections.emptyMap(),
        mappingAfterUpdate,
        "output.op.type.insert.value",
        redoLogEntry,
        tableConsumerGroup,
        redoLogTopicPartition,
        redoLogOffset,
        revertJsqlSpecificHandling
    );
    LogUtils.logDebug(log, insert,"UPDATE to primary key column generates INSERT");
    // Order matters for consumers: the old key's removal and tombstone come before the new key's
    // insert.
    return Arrays.asList(delete, tombstone, insert);
  }

  /**
   * Same fallback rule as the insert and delete paths; the returned list is before image, then
   * after image.
   */
  List<Map<String, String>> parseUpdateSql(String redoSql, MutableBoolean dmlParserFailed)
      throws JSQLParserException {
    try {
      return parseUpdateWithDmlParser(redoSql);
    } catch (DmlParserException e) {
      LogUtils.logDebug(log, redoSql,
          "Encountered exception while parsing update statement. Delegating to JSqlParser.");
      dmlParserFailed.setTrue();
      streamingMetrics.incDmlParsingErrorCount(RedoLogRecordSchema.UPDATE_OP_CODE);
      return parseUpdateWithJsqlParser(redoSql);
    }
  }

  /**
   * ChangeEventUtils builds both images from the one parsed entry, in the same list order as the
   * JSqlParser path.
   */
  List<Map<String, String>> parseUpdateWithDmlParser(String redoSql) throws DmlParserException {
    LogMinerDmlEntry parsedUpdate = parseSqlStatement(redoSql);
    Map<String, String> mappingBeforeUpdate =
        ChangeEventUtils.createMappingBeforeUpdate(parsedUpdate);

    Map<String, String> mappingAfterUpdate =
        ChangeEventUtils.createMappingAfterUpdate(parsedUpdate);
    return Arrays.asList(mappingBeforeUpdate, mappingAfterUpdate);
  }

  /**
   * The before image comes from the WHERE clause; the after image copies it and overwrites the SET
   * columns by position. For example, UPDATE T SET NAME='b' WHERE ID='1' AND NAME='a', assuming
   * the visitor maps ID and NAME, gives before {ID:'1', NAME:'a'} and after {ID:'1', NAME:'b'}.
   * Quotes are kept, and getUpdatedColumns reports NAME.
   */
  List<Map<String, String>> parseUpdateWithJsqlParser(String redoSql) throws JSQLParserException {
    final Update update;
    try {
      update = (Update) CCJSqlParserUtil.parse(
          StringUtils.maybeDoubleTrailingBackslash(redoSql));
      // Counted as soon as parsing succeeds, before the WHERE walk below.
      streamingMetrics.incJsqlParsingSuccessCount(RedoLogRecordSchema.UPDATE_OP_CODE);
    } catch (JSQLParserException e) {
      LogUtils.logDebug(log, redoSql,
          "Encountered exception while parsing update statement in JsqlParser. ");
      throw e;
    }

    List<Column> columns = update.getColumns();
    List<String> columnNames = columns
        .stream()
        .map(c -> StringUtils.sanitizeColumnName(c.getColumnName()))
        .collect(Collectors.toList());

    List<Expression> values = update.getExpressions();
    Expression where = update.getWhere();
    ColumnNameToValueMappingVisitor mappingVisitor = new ColumnNameToValueMappingVisitor();

    where.accept(mappingVisitor);

    Map<String, String> mappingBeforeUpdate = mappingVisitor.getMapping();
    // Columns not in SET keep their WHERE values, so they compare equal and are not reported as
    // updated.
    Map<String, String> mappingAfterUpdate = new HashMap<>(mappingBeforeUpdate);
    for (int i = 0; i < columns.size(); i++) {
      mappingAfterUpdate.put(columnNames.get(i), values.get(i).toString());
    }

    return Arrays.asList(mappingBeforeUpdate, mappingAfterUpdate);
  }

  /**
   * Single entry point to the injected parser, used by the insert, delete and update DmlParser
   * paths.
   */
  private LogMinerDmlEntry parseSqlStatement(String redoSql) throws DmlParserException {
    return dmlParser.parse(redoSql);
  }

}
