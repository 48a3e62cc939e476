/*
 * Converts Jackson JsonNode trees into Kafka Connect values that match a Connect Schema, and pulls
 * key values out of the results. The schema either comes from a JsonSchemaDetector that first
 * examines the node or is passed in directly. Parsing then recurses through arrays, maps and
 * structs, building a FieldPath for each element or field so includeFieldAt can filter it. Textual
 * dates, times and timestamps are normalized by fixDate, fixTime and fixTimestamp before xsd-style
 * parsing with DatatypeConverter. Null nodes fall back to the schema default. extractKey and
 * extractKeyFromField read the Struct or Map values that parse produces.
 */
package io.confluent.connect.operations.http.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.confluent.connect.utils.schema.FieldPath;
import io.confluent.connect.utils.schema.PathMatcher;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import org.apache.kafka.connect.data.Date;
import org.apache.kafka.connect.data.Decimal;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.data.Time;
import org.apache.kafka.connect.data.Timestamp;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonParser {

    private static final Logger log = LoggerFactory.getLogger(JsonParser.class);

    /**
     * Matches a dot followed by a non-digit, e.g. "10:15:30.+0100". When it matches, fixTime
     * removes every dot in the string.
     */
    private static final Pattern MALFORMED_DECIMAL_PATTERN = Pattern.compile("\\.[^\\d]");
    /**
     * Matches an offset written without a colon, e.g. "+0100", which fixTime rewrites to "+01:00".
     */
    private static final Pattern MALFORMED_TIMEZONE_PATTERN = Pattern.compile("([+-](\\d{4}))");
    /**
     * Matches "Z" or a colon offset; if neither is found, fixTime appends "Z" so the value is read
     * as UTC.
     */
    private static final Pattern TIMEZONE_PATTERN = Pattern.compile("(Z|([+-](\\d{2}):(\\d{2})))");

    /**
     * includeFieldAt returns whatever this matcher reports. Subclasses may override includeFieldAt
     * to prune array elements and object fields.
     */
    private final PathMatcher skipFields = PathMatcher.matchAll();


    /**
     * Parse the JSON node, producing a {@link SchemaAndValue} consistent with the schema of the given detector
     * after it has examined the node.
     *
     * @param node     the JSON node; may be null
     * @param detector the schema detector
     * @return the parsed record; never null
     * @throws IOException if there is an error reading the JSON data
     */
    public SchemaAndValue parse(JsonNode node, JsonSchemaDetector detector) throws IOException {
        // The detector must examine the node before schema() is read, because the schema is taken
        // from what it has examined.
        detector.examine(node);
        return parse(node, detector.schema());
    }

    /**
     * Parse the JSON node, producing a {@link SchemaAndValue} with the given schema.
     *
     * @param node   the JSON node; may be null
     * @param schema the schema to use
     * @return the parsed record; never null
     * @throws IOException if there is an error reading the JSON data
     */
    public SchemaAndValue parse(JsonNode node, Schema schema) throws IOException {
        // A null parent path makes the top-level fields root paths.
        return parse(node, schema, null);
    }

    /**
     * Parse the JSON node, producing a {@link SchemaAndValue} with the given schema.
     *
     * @param node       the JSON node; may be null
     * @param schema     the schema to use
     * @param parentPath the path of the node's parent; may be null
     * @return the parsed record; never null
     * @throws IOException if there is an error reading the JSON data
     */
    public SchemaAndValue parse(
            JsonNode node,
            Schema schema,
            FieldPath parentPath
    ) throws IOException {
        // Stays null for null nodes and for schema types with no case below, which lets the
        // default-value fallback at the end apply.
        Object value = null;
        if (node != null && !node.isNull()) {

            switch (schema.type()) {
                case INT8:
                    // Narrowing through shortValue wraps out-of-range numbers, e.g. 200 becomes
                    // -56.
                    value = (byte) node.shortValue();
                    break;
                case INT16:
                    value = (short) node.shortValue();
                    break;
                case INT32:
                    if (Time.LOGICAL_NAME.equals(schema.name())) {
                        if (node.isTextual()) {
                            // For example, "10:15:30" becomes "10:15:30Z" before parsing; the
                            // calendar is then set to UTC before the Date is taken.
                            Calendar calendar = DatatypeConverter.parseTime(fixTime(node.textValue()));
                            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                            value = calendar.getTime();
                        } else {
                            // Numeric times are passed to Time.toLogical as milliseconds since
                            // midnight.
                            value = Time.toLogical(schema, node.intValue());
                        }
                    } else if (Date.LOGICAL_NAME.equals(schema.name())) {
                        if (node.isTextual()) {
                            // For example, "99-01-02" is padded to "0099-01-02" before parsing;
                            // numeric dates go to Date.toLogical as days since the epoch.
                            Calendar calendar = DatatypeConverter.parseDate(fixDate(node.textValue()));
                            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                            value = calendar.getTime();
                        } else {
                            value = Date.toLogical(schema, node.intValue());
                        }
                    } else {
                        value = node.intValue();
                    }
                    break;
                case INT64:
                    if (Timestamp.LOGICAL_NAME.equals(schema.name())) {
                        if (node.isTextual()) {
                            // Timestamps keep the zone found in or appended to the string; numeric
                            // timestamps are epoch milliseconds.
                            Calendar calendar = DatatypeConverter.parseDateTime(fixTimestamp(node.textValue()));
                            value = calendar.getTime();
                        } else {
                            value = Timestamp.toLogical(schema, node.longValue());
                        }
                    } else {
                        value = node.longValue();
                    }
                    break;
                case FLOAT32:
                    value = node.floatValue();
                    break;
                case FLOAT64:
                    value = node.doubleValue();
                    break;
                case BOOLEAN:
                    value = node.booleanValue();
                    break;
                case STRING:
                    if (node.isTextual()) {
                        value = node.textValue();
                    } else {
                        // Non-text nodes are rendered with asText, e.g. the number 42 becomes
                        // "42".
                        value = node.asText();
                    }
                    break;
                case BYTES:
                    // Decimals are read only from numeric nodes whose value is a BigInteger or
                    // BigDecimal. Any other number class, e.g. Integer, raises ConnectException.
                    if (Decimal.LOGICAL_NAME.equals(schema.name()) && node.isNumber()) {
                        value = node.numberValue();
                        if (value instanceof BigInteger) {
                            value = new BigDecimal(node.bigIntegerValue());
                        } else if (value instanceof BigDecimal) {
                            value = node.decimalValue();
                        } else {
                            throw new ConnectException("Unexpected value type " + node.getClass());
                        }
                    } else {
                        // All other BYTES values use binaryValue, which Jackson decodes from
                        // base64 for text nodes.
                        value = node.binaryValue();
                    }
                    break;
                case ARRAY: {
                    // The cast requires an array node; a non-array node here fails with
                    // ClassCastException.
                    ArrayNode array = (ArrayNode) node;
                    int index = 0;
                    List<Object> values = new ArrayList<>();
                    for (JsonNode element : array) {
                        // Each element's path segment is its zero-based index, e.g. "1" for the
                        // second element. The index advances even for skipped elements, so
                        // positions stay stable.
                        FieldPath elementPath = new FieldPath(Integer.toString(index++), parentPath);
                        if (includeFieldAt(elementPath)) {
                            SchemaAndValue schemaAndValue = parse(element, schema.valueSchema(), elementPath);
                            if (schemaAndValue != null) {
                                values.add(schemaAndValue.value());
                            }
                        }
                    }
                    value = values;
                    break;
                }
                case MAP: {
                    ObjectNode object = (ObjectNode) node;
                    // Map values are always flattened to strings with asText, whatever the
                    // schema's value schema says, e.g. 5 becomes "5".
                    Map<String, String> mapValues = new HashMap<>();
                    Iterator<Map.Entry<String, JsonNode>> iter = object.fields();
                    while (iter.hasNext()) {
                        Map.Entry<String, JsonNode> field = iter.next();
                        if (field != null) {
                            String fieldName = field.getKey();
                            FieldPath path = new FieldPath(fieldName, parentPath);
                            if (includeFieldAt(path)) {
                                JsonNode fieldValue = field.getValue();
                                String fieldStrValue = fieldValue != null ? fieldValue.asText() : null;
                                mapValues.put(fieldName, fieldStrValue);
                            }
                        }
                    }
                    value = mapValues;
                    break;
                }
                case STRUCT: {
                    ObjectNode object = (ObjectNode) node;
                    Struct struct = new Struct(schema);
                    Iterator<Map.Entry<String, JsonNode>> iter = object.fields();
                    while (iter.hasNext()) {
                        Map.Entry<String, JsonNode> field = iter.next();
                        if (field != null) {
                            String fieldName = field.getKey();
                            FieldPath path = new FieldPath(fieldName, parentPath);
                            if (includeFieldAt(path)) {
                                JsonNode fieldValue = field.getValue();
                                // Only fields present in both the JSON and the schema are set;
                                // schema fields absent from the JSON stay unset. A null result for
                                // a required field with no default is rejected by Struct.put
                                // validation.
                                Field schemaField = schema.field(field.getKey());
                                if (fieldValue != null && schemaField != null) {
                                    Schema fieldSchema = schemaField.schema();
                                    SchemaAndValue schemaAndValue = parse(fieldValue, fieldSchema, path);
                                    struct.put(fieldName, schemaAndValue.value());
                                    // else: ignore field that is not in the schema
                                }
                            }
                        }
                    }
                    value = struct;
                    break;
                }
                default:
                    break;
            }
        }
        // Also covers nodes that exist but whose schema type left value null. For example, a null
        // INT32 node whose schema has default 0 yields 0.
        if (value == null && schema != null && schema.defaultValue() != null) {
            value = schema.defaultValue();
        }
        return new SchemaAndValue(schema, value);
    }

    /**
     * Left-pads the year to four digits, judged by the first dash. For example, " 7-03-04" trims
     * to "7-03-04"; the dash is at index 1, so three zeros give "0007-03-04". Strings with no
     * dash, or with four or more year digits, come back only trimmed.
     */
    private String fixDate(String date) {
        String fixed = date.trim();
        int yearDigits = fixed.indexOf('-');
        if (yearDigits >= 0 && yearDigits < 4) {
            int padChars = 4 - yearDigits;
            StringBuilder padded = new StringBuilder();
            for (int i = 0; i != padChars; ++i) {
                padded.append("0");
            }
            padded.append(fixed);
            fixed = padded.toString();
        }
        return fixed;
    }

    /**
     * Worked example: "10:15:30.+0100" loses its dot, giving "10:15:30+0100", and the offset then
     * becomes "10:15:30+01:00". String.replace rewrites every occurrence of the matched offset
     * text.
     */
    private String fixTime(String time) {
        String fixed = time.trim();
        if (MALFORMED_DECIMAL_PATTERN.matcher(fixed).find()) {
            fixed = fixed.replace(".", "");
        }
        Matcher matcher = MALFORMED_TIMEZONE_PATTERN.matcher(fixed);
        if (matcher.find()) {
            String timezone = matcher.group();
            fixed = fixed.replace(timezone, timezone.substring(0, 3) + ":" + timezone.substring(3));
        }
        Matcher timezoneMatcher = TIMEZONE_PATTERN.matcher(fixed);
        if (!timezoneMatcher.find()) {
            // No timezone found ...
            fixed = fixed + "Z";
        }
        return fixed;
    }

    private String fixTimestamp(String timestamp) {
        // Every lowercase "t" and every space becomes "T". The year is then padded and the zone
        // fixed, e.g. "2020-01-15 10:15:30" becomes "2020-01-15T10:15:30Z".
        String fixed = timestamp.trim().replace("t", "T").replace(" ", "T");
        fixed = fixTime(fixDate(fixed));
        return fixed;
    }

    /**
     * Hook consulted for every array element and object field during parse.
     */
    protected boolean includeFieldAt(FieldPath fieldPath) {
        return skipFields.matches(fieldPath);
    }

    /**
     * Extract from the value the key fields defined by the given key schema.
     *
     * @param keySchema   the schema for the key; may not be null
     * @param value       the value to be examined
     * @return the key, or null if the value is null
     */
    public Object extractKey(Schema keySchema, Object value) {
        // A null value returns null before the key schema is checked.
        if (value == null) {
            return null;
        }
        if (keySchema.type() != Schema.Type.STRUCT) {
            throw new IllegalArgumentException("Unable to find a non-struct key schema " + keySchema);
        }
        final Struct key = new Struct(keySchema);
        if (value instanceof Struct) {
            Struct valueStruct = (Struct) value;
            // Copies each key field by name from the value struct; Struct.get throws if the
            // value's schema has no such field.
            keySchema.fields().forEach(field -> key.put(field, valueStruct.get(field.name())));
            return key;
        }
        if (value instanceof Map) {
            Map<String, ?> valueMap = (Map<String, ?>) value;
            keySchema.fields().forEach(field -> {
                String fieldName = field.name();
                // Names missing from the map give null, which Struct.put rejects for a required
                // key field.
                key.put(fieldName, valueMap.get(fieldName));
            });
            return key;
        }
        throw new IllegalArgumentException("Unable to find a key with " + keySchema
                                               + " in instance of " + value.getClass());
    }

    /**
     * Extract from the value the content of the given key field.
     *
     * @param keyField   the field containing the key
     * @param value       the value to be examined
     * @return the key, or null if the value is null or has no such field
     */
    public Object extractKeyFromField(String keyField, Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Struct) {
            Struct valueStruct = (Struct) value;
            Field field = valueStruct.schema().field(keyField);
            // Unlike extractKey, a struct without the field yields null instead of an error.
            return field == null ? null : valueStruct.get(field);
        }
        if (value instanceof Map) {
            Map<String, ?> valueMap = (Map<String, ?>) value;
            return valueMap.get(keyField);
        }
        // Only Struct and Map values are supported; any other type is an error.
        throw new IllegalArgumentException("Unable to find a key field in instance of " + value.getClass());
    }

}
