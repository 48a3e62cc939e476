/*
 * Overrides the key and value rendering that is used when a field's deduced schema is the required
 * string schema. A value whose own schema is string passes through unchanged. Any other value,
 * such as a schemaless map, is written by Jackson as JSON text, so {a=1} becomes {"a":1} instead
 * of its toString form.
 */
package io.confluent.connect.aws.lambda.converters;

import com.fasterxml.jackson.core.JsonProcessingException;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;

public class EscapedJsonKeyValueConverter extends JsonKeyValueConverter {
  @Override
  protected String convertKeyToString(SinkRecord record) {
    if (Schema.STRING_SCHEMA.equals(record.keySchema())) {
      return record.key().toString();
    }
    try {
      return objectMapper.writeValueAsString(record.key());
    } catch (JsonProcessingException e) {
      throw new ConnectException("Error converting record key to payload string", e);
    }
  }

  @Override
  protected String convertValueToString(SinkRecord record) {
    if (Schema.STRING_SCHEMA.equals(record.valueSchema())) {
      return record.value().toString();
    }
    try {
      return objectMapper.writeValueAsString(record.value());
    } catch (JsonProcessingException e) {
      throw new ConnectException("Error converting record value to payload string", e);
    }
  }
}
