/*
 * Turns a GitHub JSON array response into Kafka Connect source records. parseResponse reads the
 * array, and parseEntity wraps each object with its id, type and parsed date, skipping it if the
 * stored offset shows it was already emitted. The wrapper is serialized and fed through
 * parseObject into parseJsonNode, which infers a schema and builds the SourceRecord with its key,
 * partition and offset. Subclasses override the protected hooks for date, id, offsets and response
 * handling. Page number, last-page flag, record count and newest timestamp are per-instance state
 * read by the offset logic.
 */
package io.confluent.connect.github.parsers;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableMap;

import io.confluent.connect.github.GithubEntity;
import io.confluent.connect.github.GithubParserUtil;
import io.confluent.connect.github.GithubSourceRecord;
import io.confluent.connect.github.operations.GithubOperation;
import io.confluent.connect.github.operations.GithubOperationContext;
import io.confluent.connect.github.operations.GithubOperationResult;
import io.confluent.connect.operations.OperationResult;
import io.confluent.connect.operations.http.json.JsonParser;
import io.confluent.connect.operations.http.json.JsonSchemaDetector;
import io.confluent.connect.operations.http.operation.HttpResponseParser;
import io.confluent.connect.utils.schema.PathMatcher;
import io.confluent.connect.utils.schema.SchemaNameFormatters;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.bind.DatatypeConverter;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.source.SourceRecord;

/**
 * Default parser for Github API responses.
 */
public class GithubResponseParser implements HttpResponseParser<GithubOperationContext> {

  /**
   * All parser instances share one mapper and one factory; createObjectMapper and
   * createJsonFactory return these rather than building new ones.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final JsonFactory JSON_FACTORY = new JsonFactory();

  protected final ObjectMapper mapper;
  protected final JsonFactory jsonFactory;
  private final JsonParser parser = new JsonParser();
  private final JsonSchemaDetector schemaDetector;
  private final String repository;
  private final GithubEntity entity;
  private int pageNum;
  /**
   * Largest createdAt seen by this instance, in epoch milliseconds. It starts at 0 and only grows
   * (see setMostRecentUpdateEpoch).
   */
  private long mostRecentUpdateMs;
  private boolean isLastPage;
  /**
   * Incremented in parseJsonNode before offsetsForValue runs. During a record's offset computation
   * it therefore equals that record's 1-based position among the records this instance has parsed.
   */
  private int recordNum;

  public GithubResponseParser(String repository, GithubEntity entity, int pageNum) {
    this.repository = repository;
    this.entity = entity;
    this.pageNum = pageNum;
    this.schemaDetector = createSchemaDetector();
    this.mapper = createObjectMapper();
    this.jsonFactory = createJsonFactory();
    this.mostRecentUpdateMs = 0L;
    this.isLastPage = false;
    this.recordNum = 0;
  }

  @Override
  public List<ContentType> supportedContentTypes() {
    return Collections.singletonList(ContentType.APPLICATION_JSON);
  }

  private JsonSchemaDetector createSchemaDetector() {
    return JsonSchemaDetector.create()
        .withNameFormatter(SchemaNameFormatters.avroCompatibleFormatter())
        .withOptionalFields(PathMatcher.matchAll())
        .build();
  }

  private ObjectMapper createObjectMapper() {
    return MAPPER;
  }

  private JsonFactory createJsonFactory() {
    return JSON_FACTORY;
  }

  protected GithubEntity entity() {
    return entity;
  }

  /**
   * Joins repository and entity with an underscore: repository r and an entity whose toString is X
   * give r_X.
   */
  private String partitionName(GithubEntity entityName) {
    return String.format(
        "%s_%s",
        repository,
        entityName
    );
  }

  public void lastPage(boolean lastPage) {
    this.isLastPage = lastPage;
  }

  public boolean isLastPage() {
    return this.isLastPage;
  }

  public int pageNum() {
    return this.pageNum;
  }

  public void pageNum(int pageNum) {
    this.pageNum = pageNum;
  }

  public int recordNum() {
    return this.recordNum;
  }

  public void recordNum(int recordNum) {
    this.recordNum = recordNum;
  }

  public long mostRecentUpdateMillis() {
    return this.mostRecentUpdateMs;
  }

  /**
   * The body must be a top-level JSON array of objects; any other shape makes readValue throw.
   */
  public List<ObjectNode> responseToObjectNodes(
      HttpEntity responseEntity
  ) throws IOException {
    return mapper.readValue(
        responseEntity.getContent(), new TypeReference<List<ObjectNode>>() {});
  }

  @Override
  public void parseResponse(
        HttpRequestBase request,
        HttpEntity responseEntity,
        OperationResult<GithubOperationContext> result
  ) throws IOException, InterruptedException {
    List<ObjectNode> results = responseToObjectNodes(responseEntity);
    // The issues listing also returns pull requests, which are flagged by a pull_request field.
    // Those are dropped so that issue records cover only real issues.
    if (this.entity == GithubEntity.ISSUES) {
      results = results.stream().filter(node -> node.get("pull_request") == null)
          .collect(Collectors.toList());
    }
    GithubOperationResult githubOperationResult = (GithubOperationResult) result;
    githubOperationResult.response(results);
    for (ObjectNode node : results) {
      parseEntity(node, githubOperationResult, this.entity);
    }
  }

  protected void parseEntity(
      ObjectNode node,
      GithubOperationResult result,
      GithubEntity entity
  ) throws IOException, InterruptedException {
    // Make record
    GithubSourceRecord record = new GithubSourceRecord().id(getId(node)).type(entity).data(node);
    String date = getDate(node);
    record.createdAt(date != null ? DatatypeConverter.parseDateTime(date).getTime() : null);
    if (this.hasBeenSavedBefore(result, record.getCreatedAt(), record.getId(), record.getType())) {
      return;
    }
    // The wrapper is written to JSON and read back so that schema inference sees the wrapper's
    // fields, with the GitHub object nested under data.
    com.fasterxml.jackson.core.JsonParser parser =
        this.jsonFactory.createParser(this.mapper.writeValueAsString(record));
    this.parseObject(entity, parser, result);
  }

  protected String getDate(ObjectNode node) {
    return node.path("updated_at").textValue();
  }

  protected String getId(ObjectNode node) {
    return String.valueOf(node.path("id").longValue());
  }

  /**
   * A record counts as already saved if its date is before the stored since time, or equal to it
   * with the same id as the stored offset. For example, with since at 1000 ms: 999 is skipped,
   * 1000 is skipped only if the id matches, and 1001 is kept.
   */
  protected boolean hasBeenSavedBefore(
      GithubOperationResult result,
      Date updatedAt,
      String id,
      GithubEntity entityName
  ) {
    // Entities listed in NO_DATE_UPDATED are never filtered here.
    if (GithubEntity.NO_DATE_UPDATED.contains(entityName)) {
      return false;
    }
    String since = GithubOperation.since(result.offsetFromLastRecord());
    // With no offset since yet, the configured since value is the lower bound.
    if (since == null) {
      since = GithubParserUtil.getIsoString(
        result.context().config().since()
      );
    }
    long millis = DatatypeConverter.parseDateTime(since).getTimeInMillis();
    if (updatedAt.getTime() < millis) {
      return true;
    } else if (updatedAt.getTime() == millis) {
      return id.equals(GithubOperation.id(result.offsetFromLastRecord()));
    }
    return false;
  }

  public void parseObject(
      GithubEntity entityName,
      com.fasterxml.jackson.core.JsonParser parser,
      GithubOperationResult result
  )
      throws IOException, InterruptedException {
    final JsonNode node = mapper.readValue(parser, JsonNode.class);
    if (node != null) {
      parseJsonNode(entityName, node, result);
    }
  }

  private void parseJsonNode(
      GithubEntity entityName, JsonNode node, GithubOperationResult result
  ) throws IOException, InterruptedException {
    assert node != null;
    // The detector marks every field optional and formats names to be Avro-compatible. It runs
    // once per node, so each record gets its own inferred schema.
    final SchemaAndValue parsed = this.parser.parse(node, schemaDetector);
    final Object value = parsed.value();
    final Schema valueSchema = parsed.schema();
    recordNum++;
    final Map<String, ?> offset = offsetsForValue(node, parsed, result);
    final Schema keySchema = keySchema();
    final SourceRecord record = new SourceRecord(
        result.context().getPartitionByEntityName(partitionName(entityName)),
        offset,
        result.context().config().topicName(entityName.toString()),
        keySchema,
        key(value, keySchema),
        valueSchema,
        value
    );
    // When reviews are also configured, pull-request records are not enqueued here. They are held
    // in the context map keyed by pull number, and the review parser enqueues each one after that
    // pull request's last review page.
    if (
        (entityName.equals(GithubEntity.PULL_REQUESTS))
            && (result.context()
            .config()
            .entityNames()
            .contains(GithubEntity.REVIEWS.name().toLowerCase())
        )
    ) {
      result.context().pullRequests().put(node.path("data").path("number").intValue(), record);
    } else {
      result.enqueueRecord(record);
    }
  }

  protected Schema keySchema() {
    final SchemaBuilder builder = SchemaBuilder.struct();
    builder.field("id", Schema.OPTIONAL_STRING_SCHEMA);
    // field returns the builder, so this optional() makes the whole key struct optional, not just
    // sha.
    builder.field("sha", Schema.OPTIONAL_STRING_SCHEMA).optional();
    return builder.build();
  }

  /**
   * When data has an id field, the key's id is repository, type and GitHub id joined by
   * underscores: r, T and 42 give r_T_42. Otherwise only sha is set. The value must be a Struct
   * holding a data Struct.
   */
  protected Object key(Object value, Schema schema) {
    Struct struct = new Struct(schema);
    Struct valueStruct = (Struct) value;
    Struct data = (Struct) valueStruct.get("data");
    if (data.schema().field("id") != null) {
      struct.put(
          schema.field("id"),
          String.format(
              "%s_%s_%s",
              this.repository,
              valueStruct.get("type"),
              data.get("id")
          )
      );
    } else {
      struct.put(schema.field("sha"), data.get("sha"));
    }
    return struct;
  }

  /**
   * Folds the record's createdAt into the running maximum only when it is a Long. A null value, a
   * non-struct schema or any other type leaves the maximum unchanged.
   */
  protected void setMostRecentUpdateEpoch(Schema schema, Object value) {
    if (value == null) {
      return;
    }
    if (schema.type() == Schema.Type.STRUCT) {
      Field updatedAtField = schema.field("createdAt");
      if (updatedAtField != null) {
        Struct struct = (Struct) value;
        Object obj = struct.get(updatedAtField);
        if (obj instanceof Long) {
          setMostRecentUpdateEpoch((Long) obj);
        }
      }
    }
  }

  protected void setMostRecentUpdateEpoch(Long timestamp) {
    mostRecentUpdateMs = Math.max(mostRecentUpdateMs, timestamp);
  }

  protected Map<String, ?> offsetsForValue(
      JsonNode node,
      SchemaAndValue schemaAndValue,
      GithubOperationResult result
  ) {
    setMostRecentUpdateEpoch(schemaAndValue.schema(), schemaAndValue.value());
    // since is the newest createdAt this instance has seen so far, not necessarily this record's
    // own. After records at 5000 ms and then 3000 ms, both offsets carry 5000 ms.
    String updateAt = GithubParserUtil.getIsoString(mostRecentUpdateMs);
    return offsetMap(getId((ObjectNode) node.get("data")), result.etag(), updateAt);
  }

  /**
   * Guava's ImmutableMap.of rejects nulls, so id, etag and since must all be non-null.
   */
  protected Map<String, String> offsetMap(String id, String etag, String updatedAt) {
    return ImmutableMap.of("id", id, "since", updatedAt, "etag", etag);
  }

}
