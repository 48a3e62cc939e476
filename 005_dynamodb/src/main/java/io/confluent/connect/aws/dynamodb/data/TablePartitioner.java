/*
 * Builds the DynamoDB key attributes for each record from a hash key definition and an optional
 * sort key definition. The constructor parses each key string with the supplied regex, reading the
 * named groups reference and alias. KeySchema turns each definition into a KeySchemaStrategy that
 * reads the Kafka partition, the offset, or a dotted path into the record key or value.
 * partitionKeys applies the hash strategy, then the sort strategy, and merges their maps. The raw
 * key strings are kept for getHashKey and getSortKey.
 */
package io.confluent.connect.aws.dynamodb.data;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import io.confluent.connect.utils.Strings;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.kafka.common.KafkaException;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.DataException;
import org.apache.kafka.connect.sink.SinkRecord;

public class TablePartitioner {
  private final String hashKey;
  private final String sortKey;
  private final KeySchema keySchema;

  /**
   * Throws PatternSyntaxException for a bad pattern, and IllegalArgumentException when the hash
   * key, or a non-empty sort key, has no match.
   */
  public TablePartitioner(final String hashKey, final String sortKey, final String pkPattern) {
    this.hashKey = hashKey;
    this.sortKey = sortKey;
    this.keySchema = parseConfig(hashKey, sortKey, pkPattern);
  }

  public Map<String, AttributeValue> partitionKeys(
    final SinkRecord record
  ) {
    final HashMap<String, AttributeValue> attributeMap = new HashMap<>();
    // Sort entries are added last, so if both keys resolve to one attribute name, the sort value
    // replaces the hash value.
    attributeMap.putAll(keySchema.hashStrategy().extract(record));
    attributeMap.putAll(keySchema.sortStrategy().extract(record));
    return attributeMap;
  }

  private KeySchema parseConfig(String hashKey, String sortKey, String pattern) {
    Pattern pkPattern = Pattern.compile(pattern);
    KeySchema keySchema = new KeySchema();
    keySchema.hashKey(parseKeyDefinition(hashKey, pkPattern));
    // Without a sort key, the schema keeps its default empty definition, whose null reference
    // yields no attributes.
    if (Strings.isNotEmpty(sortKey)) {
      keySchema.sortKey(parseKeyDefinition(sortKey, pkPattern));
    }
    return keySchema;
  }

  private KeyDefinition parseKeyDefinition(String key, Pattern pkPattern) {
    Matcher hashMatcher = pkPattern.matcher(key);
    // find accepts a match anywhere in the key string, not only one covering the whole string.
    if (hashMatcher.find()) {
      String reference = getGroupOrNull(hashMatcher, "reference");
      String alias = getGroupOrNull(hashMatcher, "alias");
      return new KeyDefinition(reference, alias);
    } else {
      throw new IllegalArgumentException("Invalid key reference: " + key);
    }
  }

  /**
   * Matcher.group throws IllegalArgumentException when the pattern defines no group of that name,
   * so a pattern without an alias group leaves alias null. A group that did not take part in the
   * match also returns null.
   */
  private String getGroupOrNull(Matcher matcher, String name) {
    try {
      return matcher.group(name);
    } catch (IllegalArgumentException ignored) {
      return null;
    }
  }

  static class KeyDefinition {
    private String reference;
    private String alias;

    public KeyDefinition() {
    }

    public KeyDefinition(String reference, String alias) {
      this.reference = reference;
      this.alias = alias;
    }

    @Override
    public String toString() {
      return "KeyDefinition{"
          + "reference='" + reference + '\''
          + ", alias='" + alias
          + "}'";
    }
  }

  static class KeySchema {
    private KeyDefinition hashKey;
    private KeyDefinition sortKey = new KeyDefinition();

    public void hashKey(KeyDefinition hashKey) {
      this.hashKey = hashKey;
    }

    public void sortKey(KeyDefinition sortKey) {
      this.sortKey = sortKey;
    }

    public KeySchemaStrategy hashStrategy() {
      return getStrategy(hashKey.reference, hashKey.alias);
    }

    public KeySchemaStrategy sortStrategy() {
      return getStrategy(sortKey.reference, sortKey.alias);
    }

    private KeySchemaStrategy extractField(
      String columnName,
      String defaultName,
      Function<SinkRecord, AttributeValue> extractor
    ) {
      // The alias, when present, names the attribute; the extractor runs each time the strategy is
      // applied to a record.
      return record -> Collections.singletonMap(
        !Objects.isNull(columnName)
        ? columnName
        : defaultName, extractor.apply(record));
    }

    /**
     * Example: reference offset with alias seq gives {seq: offset as N}, while reference
     * value.user.id without an alias reads the nested field and names it id.
     */
    private KeySchemaStrategy getStrategy(String key, String columnName) {
      if (Objects.isNull(key)) {
        return sinkRecord -> Collections.emptyMap();
      }
      if (key.equals("partition")) {
        return extractField(columnName, key, record -> ItemConverter.toAttributeValue(record.kafkaPartition()));
      }
      if (key.equals("offset")) {
        return extractField(columnName, key, record -> ItemConverter.toAttributeValue(record.kafkaOffset()));
      }
      if (key.startsWith("key")) {
        return extractField(columnName, lastEntityName(key), record -> getInnerValue(key, record.keySchema(), record.key()));
      }
      if (key.startsWith("value")) {
        return extractField(columnName, lastEntityName(key), record -> getInnerValue(key, record.valueSchema(), record.value()));
      }

      throw new KafkaException(MessageFormat.format("Unable to determine the strategy for {0}", key));
    }

    private String lastEntityName(String key) {
      // Example: value.user.id gives id, and a reference without dots is returned whole.
      final String[] items = key.split("\\.");
      return Objects.isNull(items)
             ? key
             : items[items.length - 1];
    }

    /**
     * Walks the dotted path one segment per call: value.user.id looks up user, then id, and
     * converts the final value with its schema, or by runtime type when there is none. A Map
     * lookup applies only without a schema and a Struct lookup only when the field exists;
     * otherwise it throws DataException.
     */
    private AttributeValue getInnerValue(String ref, Schema schema, Object object) {
      List<String> innerBlocks = Arrays.asList(ref.split("\\."));
      // primitive types reference: primitive, key, value
      if (innerBlocks.size() == 1) {
        return Objects.isNull(schema)
               ? ItemConverter.toAttributeValue(object)
               : ItemConverter.toAttributeValue(schema, object);
      }
      List<String> tail = innerBlocks.subList(1, innerBlocks.size());
      if (Objects.isNull(schema) && object instanceof Map && ((Map<?, ?>) object).containsKey(tail.get(0))) {
        return getInnerValue(String.join(".", tail), null, ((Map<?, ?>) object).get(tail.get(0)));
      } else if (object instanceof Struct && !Objects.isNull(schema.field(tail.get(0)))) {
        return getInnerValue(String.join(".", tail), schema.field(tail.get(0)).schema(), ((Struct) object).get(tail.get(0)));
      }
      throw new DataException("The target record does not match KeySchema: " + this.toString());
    }

    @Override
    public String toString() {
      return "KeySchema{"
          + "hashKey=" + hashKey
          + ", sortKey=" + sortKey
          + '}';
    }
  }

  public String getHashKey() {
    return hashKey;
  }

  public String getSortKey() {
    return sortKey;
  }
}
