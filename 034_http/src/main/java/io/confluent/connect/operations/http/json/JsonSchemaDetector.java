/*
 * Adapts SchemaDetector to Jackson trees. examine dispatches each JsonNode by kind to the base
 * detector's typed examine methods, and objects and arrays are walked field by field or element by
 * element. Nested detectors for children copy this detector's settings but skip evolution
 * validation. When an object's fields or an array's elements raise IllegalArgumentException during
 * that walk, the detector falls back to a string-to-string map or an array of strings.
 */
package io.confluent.connect.operations.http.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BinaryNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.confluent.connect.utils.schema.SchemaDetector;
import io.confluent.connect.utils.schema.SchemaValidators;

import java.util.Map;

import org.apache.kafka.connect.data.Schema;

/**
 * Examine JSON-like documents to collect the structure and ordering of the fields and the types.
 */
public class JsonSchemaDetector extends SchemaDetector {

  /**
   * build returns a JsonSchemaDetector, and self returns this so the generic builder's fluent
   * calls keep the concrete type.
   */
  public static class Builder extends SchemaDetector.GenericBuilder<Builder, JsonSchemaDetector> {
    @Override
    public JsonSchemaDetector build() {
      return new JsonSchemaDetector(this);
    }

    @Override
    protected Builder self() {
      return this;
    }
  }

  public static Builder create() {
    return new Builder();
  }

  protected JsonSchemaDetector(Builder builder) {
    super(builder);
  }

  protected JsonSchemaDetector(JsonSchemaDetector original) {
    super(original);
  }

  @Override
  protected JsonSchemaDetector nestedDetector(String fieldName) {
    return create().withLogicalTypeMatcher(logicalTypeMatcher)
                   .withName(name)
                   .withOptionalFields(optionalFields())
                   .withPath(this.path)
                   .withChildPath(fieldName)
                   .withEvolutionValidator(SchemaValidators.noValidation())
                   .withCommonTypeValidator(commonTypeValidator)
                   .withNameFormatter(nameFormatter)
                   .withExamineNullFields(examineNullFields)
                   .build();
  }

  @Override
  protected JsonSchemaDetector nestedDetector() {
    return create().withLogicalTypeMatcher(logicalTypeMatcher)
                   .withName(name)
                   .withOptionalFields(optionalFields())
                   .withPath(this.path)
                   .withEvolutionValidator(SchemaValidators.noValidation())
                   .withCommonTypeValidator(commonTypeValidator)
                   .withNameFormatter(nameFormatter)
                   .withExamineNullFields(examineNullFields)
                   .build();
  }

  @Override
  protected JsonSchemaDetector clone() {
    return new JsonSchemaDetector(this);
  }

  @Override
  public JsonSchemaDetector clear() {
    super.clear();
    return this;
  }

  @Override
  public void examine(Object value) {
    // JsonNode values go to the node dispatcher; any other non-null value is left to the base
    // detector.
    if (value == null) {
      setOptional(true);
    } else if (value instanceof JsonNode) {
      examine((JsonNode) value);
    } else {
      super.examine(value);
    }
  }

  public void examine(JsonNode node) {
    // Node kinds are tested in this order, and a node of none of these kinds leaves the detector
    // unchanged.
    if (node == null || node.isNull()) {
      setOptional(true);
    } else if (node.isTextual()) {
      examine(node.textValue());
    } else if (node.isBoolean()) {
      examine(node.booleanValue());
    } else if (node.isObject()) {
      examine((ObjectNode) node);
    } else if (node.isBinary()) {
      examine((BinaryNode) node);
    } else if (node.isNumber()) {
      examine(node.numberValue());
    } else if (node.isArray()) {
      examine((ArrayNode) node);
    }
  }

  public void examine(BinaryNode object) {
    if (object == null) {
      setOptional(true);
    } else {
      setType(Schema.Type.BYTES);
    }
  }

  public void examine(ObjectNode object) {
    if (object == null) {
      setOptional(true);
    } else {
      // Set type to STRUCT or MAP ...
      if (setType(Schema.Type.STRUCT)) {
        try {
          examineFields(object.fields(), Map.Entry::getKey, Map.Entry::getValue);
        } catch (IllegalArgumentException e) {
          setAsMap(Schema.STRING_SCHEMA, Schema.STRING_SCHEMA);
        }
      }
    }
  }

  public void examine(ArrayNode array) {
    if ( array == null ) {
      setOptional(true);
    } else {
      // On IllegalArgumentException the array becomes an array of strings, so JsonParser then
      // renders each element with asText.
      if (setType(Schema.Type.ARRAY)) {
        try {
          examineArrayElements(array);
        } catch (IllegalArgumentException e) {
          // different or incompatible types examined ...
          setAsArray(Schema.STRING_SCHEMA);
        }
      }
    }
  }


}
