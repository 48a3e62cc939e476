/*
 * Infers field names and Connect types from a JSON file by reading its top-level values in turn
 * and using only the first one that is a JSON object. Each field of that object is mapped through
 * getType, except JSON null, which becomes STRING. The insertion-ordered map keeps the fields in
 * document order. config builds the JSON connector configuration with isTask set to false.
 */
package io.confluent.connect.sftp.source;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.github.jcustenborder.kafka.connect.utils.jackson.ObjectMapperFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.kafka.connect.data.Schema;

public class SftpJsonSchemaGenerator extends SftpSchemaGenerator<SftpJsonSourceConnectorConfig> {

  public SftpJsonSchemaGenerator(Map<String, ?> settings) {
    super(settings);
  }

  @Override
  protected SftpJsonSourceConnectorConfig config(Map<String, ?> settings) {
    return new SftpJsonSourceConnectorConfig(false, settings);
  }

  @Override
  protected Map<String, Schema.Type> getFields(InputStream inputStream) throws IOException {
    Map<String, Schema.Type> typeMap = new LinkedHashMap<>();
    JsonFactory factory = new JsonFactory();
    try (JsonParser parser = factory.createParser(inputStream)) {
      // readValues walks a sequence of top-level values, so concatenated records are read one at a
      // time, and leading non-object values such as arrays are skipped.
      Iterator<JsonNode> i = ObjectMapperFactory.INSTANCE.readValues(parser, JsonNode.class);
      while (i.hasNext()) {
        JsonNode node = i.next();
        if (node.isObject()) {
          Iterator<String> fields = node.fieldNames();
          while (fields.hasNext()) {
            String k = fields.next();
            JsonNode value = node.get(k);
            if (value.isNull()) {
              typeMap.put(k, Schema.Type.STRING);
            } else {
              typeMap.put(k, getType(value));
            }
          }
          // Stops after the first object, so fields that appear only in later records are left out
          // of the result.
          break;
        }
      }
    }
    return typeMap;
  }

  private Schema.Type getType(JsonNode value) {
    // Order matters: floating-point checks run first, and isNumber then sends any remaining
    // numeric node to INT64. For example, 2.5 gives FLOAT64, 7 gives INT64, [1] gives ARRAY, true
    // gives BOOLEAN, and text or a nested object gives STRING.
    if (value.isFloat() || value.isFloatingPointNumber() || value.isBigDecimal() || value.isDouble()) {
      return Schema.Type.FLOAT64;
    } else if (value.isInt() || value.isBigInteger() || value.isIntegralNumber() || value.isLong() || value.isNumber()) {
      return Schema.Type.INT64;
    } else if (value.isArray()) {
      return Schema.Type.ARRAY;
    } else if (value.isBoolean()) {
      return Schema.Type.BOOLEAN;
    } else {
      return Schema.Type.STRING;
    }
  }

}
