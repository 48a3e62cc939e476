package io.confluent.connect.operations.http.operation;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.connect.operations.OperationResult;
import io.confluent.connect.operations.http.json.JsonParser;
import io.confluent.connect.operations.http.json.JsonSchemaDetector;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.source.SourceRecord;

/**
 * A {@link HttpResponseParser response parser} that works with objects, arrays of objects, or multiple field values that may each
 * be objects or arrays of objects.
 *
 * <p>
 * The {@link #parseResponse(HttpRequestBase, HttpEntity, OperationResult) parseResponse} method reads the raw response and prepares the emitted source records. When the response
 * has a JSON object or an array of JSON objects, then each object is emitted as a single source record. However, when the response
 * is a JSON object that has multiple fields (each field name referring to either a JSON object or an array of JSON objects), each
 * field can be {@link #registerHandler(String, ValueParser) registered} with a specialized {@link ValueParser} that can handle the
 * contained value. When a field does not have a registered handler, this parser's default handling treats the field value as a
 * single JSON object or an array of JSON objects and emits each as a source record.
 * </p>
 * <p>
 * The {@link #parseJsonNode(JsonNode, OperationResult) parseJsonNode} method is responsible for taking a {@link JsonNode} of a JSON
 * object and generating one or more {@link SourceRecord}s that are added to the {@link OperationResult result}, although this class
 * provides default functionality that should work for most connectors.
 * </p>
 * <p>
 * Each source record's {@link SourceRecord#keySchema() key schema} and {@link SourceRecord#valueSchema() value schema} can be
 * specified via the respective {@link #keySchema() keySchema} and {@link #valueSchema() valueSchema}, or if the value schema is null
 * then a {@link JsonSchemaDetector schema detector} will determine the value schema automatically. The
 * {@link JsonParser#extractKey(Schema, Object) key} is read from within the parsed JSON object using the
 * {@link JsonParser key schema field} names.
 * </p>
 * <p>
 * Each source record's source {@link OperationContext#partition() partition} and {@link #offsetsForValue(JsonNode, SchemaAndValue, Map)
 * source offset} are added via the {@link OperationContext context}, but subclasses can appropriately override the
 * {@link #offsetsForValue(JsonNode, SchemaAndValue, Map) offsetsForValue} method to include the {@link JsonNode} and/or {@link SchemaAndValue}
 * parsed objects to help identify the location in the external system.
 * </p>
 *
 * @param <ContextT> the type of {@link HttpOperationContext} that is passed into the {@link #parseResponse(HttpRequestBase, HttpEntity, OperationResult) parseResponse} method
 */
public class JsonResponseParser<ContextT extends HttpOperationContext<?>> implements HttpResponseParser<ContextT> {
    /**
     * A method for handling the value of a single field in a parsed object where each value contains either another JSON object or an
     * array of JSON objects.
     */
    @FunctionalInterface
    public static interface ValueParser {
        void parse(String fieldName, com.fasterxml.jackson.core.JsonParser jsonParser, OperationResult result) throws IOException, InterruptedException;
    }

    /**
     * Shared by every instance that does not override createObjectMapper or createJsonFactory.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final JsonFactory JSON_FACTORY = new JsonFactory();
    
    private final Map<String, ValueParser> parsersByFieldName = new HashMap<>();
    private final JsonParser parser = new JsonParser();
    /**
     * Runs during construction, before any subclass field initializers, so an override must not
     * depend on subclass instance fields.
     */
    private final JsonSchemaDetector schemaDetector = createSchemaDetector();
    
    /**
     * Like the schema detector, these overridable factories run during construction.
     */
    protected final ObjectMapper mapper = createObjectMapper();
    protected final JsonFactory jsonFactory = createJsonFactory();

    public JsonResponseParser() {
        // Called from the constructor, so overrides run before subclass fields are initialized.
        // parsersByFieldName is already set, because field initializers precede the constructor
        // body.
        registerHandlers();
    }

    @Override
    public List<ContentType> supportedContentTypes() {
        // Only this one content type is declared.
        return Collections.singletonList(ContentType.APPLICATION_JSON);
    }

    /**
     * A hook for subclasses to {@link #registerHandler(String, ValueParser) register} handlers for fields that have to be handled
     * differently than other fields.
     */
    protected void registerHandlers() {
        // do nothing
    }

    /**
     * Register a {@link ValueParser} for a specific field that needs special handling.
     * 
     * @param fieldName the name of the field
     * @param parser the parser
     * @return this parser instance for chaining methods; never null
     */
    public JsonResponseParser registerHandler(String fieldName, ValueParser parser) {
        // A second registration for the same field name replaces the first.
        parsersByFieldName.put(fieldName, parser);
        return this;
    }
    
    /**
     * Get the registered {@link ValueParser} for the given field name.
     * 
     * @param fieldName the name of the field
     * @param defaultParser the parser that should be used if one has not been {@link #registerHandler(String, ValueParser) registered}
     * for the given field name; may be null
     * @return the registered parser, or the {@code defaultParser} if no parser has been {@link #registerHandler(String, ValueParser) registered}
     * for the given field name.
     */
    protected ValueParser valueParser(String fieldName, ValueParser defaultParser) {
        // Exact, case-sensitive lookup by field name.
        return parsersByFieldName.getOrDefault(fieldName, defaultParser);
    }

    /**
     * Create the JSON schema detector that is used when no {@link #valueSchema() value} schema is supplied.
     * This can be overridden by subclasses to specify a different detector. By default this builds a detector with the default settings.
     * @return the schema detector; may not be null
     */
    protected JsonSchemaDetector createSchemaDetector() {
        return JsonSchemaDetector.create().build();
    }

    /**
     * Create the Jackson {@link ObjectMapper} used to read the JSON payload. This can be overridden by subclasses to specify a different
     * mapper. By default this returns the static mapper used within the connector.
     * @return the custom {@link ObjectMapper} instance; may not be null
     */
    protected ObjectMapper createObjectMapper() {
        return MAPPER;
    }

    /**
     * Create the Jackson {@link JsonFactory} used to parse the JSON payload. This can be overridden by subclasses to specify a different
     * factory. By default this returns the static factory used within the connector.
     * @return the custom {@link JsonFactory} instance; may not be null
     */
    protected JsonFactory createJsonFactory() {
        return JSON_FACTORY;
    }

    @Override
    public void parseResponse(HttpRequestBase request, HttpEntity responseEntity, OperationResult<ContextT> result)
            throws IOException, InterruptedException {
        // Decided once per response: with no registered handlers, a root object is always emitted
        // whole as one record, even if its fields hold arrays.
        boolean parseFields = !parsersByFieldName.isEmpty();
        try (InputStream stream = responseEntity.getContent()) {
            try (com.fasterxml.jackson.core.JsonParser jsonParser = jsonFactory.createParser(stream)) {
                // Only the first token is inspected; anything other than an array, or an object
                // with handlers registered, goes to parseObject.
                JsonToken token = jsonParser.nextToken();
                // A root array is handled the same way whether or not handlers are registered.
                if (token == JsonToken.START_ARRAY) {
                    // Root is array
                    parseArray(null, jsonParser, result);
                } else if (parseFields && token == JsonToken.START_OBJECT) {
                    // Root is object so handle each field separately
                    while (jsonParser.nextToken() == JsonToken.FIELD_NAME) {
                        String fieldName = jsonParser.currentName();
                        // Fields without a registered handler fall back to parseObjectOrArray, so
                        // every field of the root object produces records.
                        ValueParser function = valueParser(fieldName, this::parseObjectOrArray);
                        function.parse(fieldName, jsonParser, result);
                    }
                } else {
                    // Root is object; no fields to parse specially
                    parseObject(null, jsonParser, result);
                }
            }
        }
    }

    /**
     * Emit the records of the data part of a parsed response, which is either an array of objects or
     * a single object. Subclasses that find the data within the response override this method.
     * @param root the root of the parsed response; never null
     * @param data the part of the response that holds the records; never null
     * @param result the operation result
     * @throws IOException if the data cannot be parsed
     * @throws InterruptedException if the thread is interrupted
     */
    protected void parseResponseData(JsonNode root, JsonNode data, OperationResult<ContextT> result)
            throws IOException, InterruptedException {
        try (com.fasterxml.jackson.core.JsonParser dataParser = jsonFactory.createParser(data.toString())) {
            parseObjectOrArray(null, dataParser, result);
        }
    }

    /**
     * Parse the given value from the parser, which is either an array or a single object. Subclasses can override this method,
     * although {@link #parseJsonNode(JsonNode, OperationResult)} is typically easier.
     * @param fieldName the name of the field whose value is to be parsed, or null if the value is from the object's root
     * @param parser the JSON parser; never null
     * @param result the operation result
     * @throws IOException if there is an error reading the JSON or the data cannot otherwise be parsed
     * @throws InterruptedException if the thread is interrupted
     */
    public void parseObjectOrArray(String fieldName, com.fasterxml.jackson.core.JsonParser parser, OperationResult<ContextT> result) throws IOException, InterruptedException {
        // Moves from the FIELD_NAME onto the value itself; anything that is not an array is handed
        // to parseObject.
        JsonToken token = parser.nextToken();
        if (token == JsonToken.START_ARRAY) {
            parseArray(fieldName, parser, result);
        } else {
            parseObject(fieldName, parser, result);
        }
    }

    /**
     * Parse the given value from the parser, which is assumed to be an array. Subclasses can override this method,
     * although {@link #parseJsonNode(JsonNode, OperationResult)} is typically easier.
     * @param fieldName the name of the field whose value is to be parsed, or null if the values are from the object's root
     * @param parser the JSON parser; never null
     * @param result the operation result
     * @throws IOException if there is an error reading the JSON or the data cannot otherwise be parsed
     * @throws InterruptedException if the thread is interrupted
     */
    public void parseArray(String fieldName, com.fasterxml.jackson.core.JsonParser parser, OperationResult<ContextT> result) throws IOException, InterruptedException {
        // Stops at END_ARRAY, and also at the first element that is not an object. Scalars, nulls
        // or nested arrays end the loop without emitting the elements after them.
        while (parser.nextToken() == JsonToken.START_OBJECT) {
            parseObject(null, parser, result);
        }
    }

    /**
     * Parse the given value from the parser, which is assumed to be a single object. Subclasses can override this method,
     * although {@link #parseJsonNode(JsonNode, OperationResult)} is typically easier.
     * @param fieldName the name of the field whose value is to be parsed, or null if the values are from the object's root
     * @param parser the JSON parser; never null
     * @param result the operation result
     * @throws IOException if there is an error reading the JSON or the data cannot otherwise be parsed
     * @throws InterruptedException if the thread is interrupted
     */
    public void parseObject(String fieldName, com.fasterxml.jackson.core.JsonParser parser, OperationResult<ContextT> result) throws IOException, InterruptedException {
        // readValue binds the whole value starting at the current token, so the caller's next
        // nextToken call lands after this object's END_OBJECT.
        JsonNode node = mapper.readValue(parser, JsonNode.class);
        // A null node emits no record and calls neither hook.
        if (node != null) {
            parseJsonNode(node, result);
        }
    }

    /**
     * Convert the parsed {@link JsonNode} for a single JSON object into a source record, and enqueue that record in the given {@link OperationResult result}.
     * This method handles general parsing (using the {@link JsonParser}) and then calls the {@link #afterEnqueueRecord(SourceRecord) afterEnqueueRecord} and
     * {@link #afterSkippingRecord(SourceRecord) afterSkippingRecord} hooks based upon whether the source record was actually enqueued.
     * @param node the node; never null
     * @param result the operation result
     * @throws IOException if there is an error reading the JSON or the data cannot otherwise be parsed
     * @throws InterruptedException if the thread is interrupted
     */
    protected void parseJsonNode(JsonNode node, OperationResult<ContextT> result) throws IOException, InterruptedException {
        assert node != null;
        Schema valueSchema = valueSchema();
        SchemaAndValue schemaAndValue;
        if (valueSchema != null) {
            schemaAndValue = parser.parse(node, valueSchema);
        } else {
            schemaAndValue = parser.parse(node, schemaDetector);
        }
        Object key = null;
        Object value = schemaAndValue.value();
        // Replaces the configured schema with the one from the parse result, so detected schemas
        // reach the record when valueSchema() returns null.
        valueSchema = schemaAndValue.schema();
        Schema keySchema = keySchema();
        // Without a key schema the record is keyless: both key and key schema stay null.
        if (keySchema != null) {
            key = parser.extractKey(keySchema, value);
        }

        // The offset of the last enqueued record is the default, so by default every record in
        // this response carries that same offset.
        Map<String, ?> offset = offsetsForValue(node, schemaAndValue, result.offsetFromLastRecord());
        SourceRecord record = new SourceRecord(
                result.context().partition(),
                offset,
                result.context().topicName(),
                keySchema,
                key,
                valueSchema,
                value);
        // The result decides whether the record is kept; exactly one of the two hooks runs for
        // each record built here.
        if (result.enqueueRecord(record)) {
            afterEnqueueRecord(record);
        } else {
            afterSkippingRecord(record);
        }
    }

    /**
     * Method called after a source record is enqueued in the result operation.
     * @param record the source record that was enqueued
     */
    protected void afterEnqueueRecord(SourceRecord record) {
    }

    /**
     * Method called after a source record is skipped (or ignored) in the result operation.
     * @param record the source record that was skipped
     */
    protected void afterSkippingRecord(SourceRecord record) {
    }

    /**
     * Return the {@link Schema} for the key. By default, this method returns {@code null}, although
     * subclasses can override this method to provide appropriate keys.
     * @return the schema for the key of each {@link SourceRecord} that is constructed by the response
     */
    protected Schema keySchema() {
        return null;
    }

    /**
     * Return the {@link Schema} for the value. By default, this method returns {@code null}, in which
     * case the schema is determined by a {@link JsonSchemaDetector}.
     * @return the schema for the value of each {@link SourceRecord} that is constructed by the response
     */
    protected Schema valueSchema() {
        return null;
    }

    /**
     * Return the source offset information that should be used. Subclasses should override this method if
     * they can or must include one or more fields from the {@link JsonNode} and/or {@link SchemaAndValue}
     * into the returned map. By default, this method simply returns the supplied {@code defaultOffsetInfo}.
     * @param node the parsed JSON object represented by the record; never null
     * @param schemaAndValue the parsed value and schema of that JSON object; never null
     * @param defaultOffsetInfo the default offset information; may be null
     * @return the offset information; may be null
     */
    protected Map<String, ?> offsetsForValue(JsonNode node, SchemaAndValue schemaAndValue, Map<String, ?> defaultOffsetInfo) {
        // By default, simply return what we're given
        return defaultOffsetInfo;
    }
}
