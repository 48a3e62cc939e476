/*
 * Stand-in for the schema library's AvroConverter (that library is not served by any registry
 * reachable here). A Connect converter for Avro with a schema registry: it registers (or, with
 * auto.register.schemas=false, looks up) the record's Avro schema under the subject
 * "<topic>-key" or "<topic>-value" and writes magic byte 0, the schema's 4-byte id and the Avro
 * binary value; reading fetches the writer schema by its id. The registry is reached with JSON
 * over HTTP at schema.registry.url (stubs/schema-registry serves it here). See README.md,
 * "Stand-ins".
 */
package io.confluent.connect.avro;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.confluent.kafka.serializers.NonRecordContainer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.errors.DataException;
import org.apache.kafka.connect.storage.Converter;

public class AvroConverter implements Converter {

  public static final String SCHEMA_REGISTRY_URL_CONFIG = "schema.registry.url";
  public static final String AUTO_REGISTER_SCHEMAS_CONFIG = "auto.register.schemas";

  private static final byte MAGIC_BYTE = 0x0;
  private static final String CONTENT_TYPE = "application/vnd.schemaregistry.v1+json";

  private final ObjectMapper mapper = new ObjectMapper();
  private final HttpClient http = HttpClient.newHttpClient();
  private final Map<String, Integer> ids = new ConcurrentHashMap<>();
  private final Map<Integer, org.apache.avro.Schema> schemas = new ConcurrentHashMap<>();
  private final List<String> urls = new ArrayList<>();
  private boolean isKey;
  private boolean autoRegister;
  private AvroData avroData;

  /**
   * Only the registry URLs and auto.register.schemas are read here, besides the data settings
   * handed to AvroDataConfig; settings the library's converter also honours, such as
   * basic.auth.credentials.source or the subject name strategies, have no effect.
   */
  @Override
  public void configure(Map<String, ?> configs, boolean isKey) {
    Object url = configs.get(SCHEMA_REGISTRY_URL_CONFIG);
    if (url == null || url.toString().trim().isEmpty()) {
      throw new ConfigException(SCHEMA_REGISTRY_URL_CONFIG, url, "A schema registry URL is required");
    }
    for (String u : url.toString().split(",")) {
      urls.add(u.trim().replaceAll("/+$", ""));
    }
    Object auto = configs.get(AUTO_REGISTER_SCHEMAS_CONFIG);
    this.autoRegister = auto == null || Boolean.parseBoolean(auto.toString());
    this.isKey = isKey;
    this.avroData = new AvroData(new AvroDataConfig(configs));
  }

  @Override
  public byte[] fromConnectData(String topic, Schema schema, Object value) {
    if (value == null) {
      return null;
    }
    org.apache.avro.Schema avroSchema = avroData.fromConnectSchema(schema);
    Object avroValue = avroData.fromConnectData(schema, value);
    if (avroValue instanceof NonRecordContainer) {
      avroValue = ((NonRecordContainer<?>) avroValue).getValue();
    }
    int id = schemaId(subject(topic), avroSchema);
    try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      out.write(MAGIC_BYTE);
      out.write(ByteBuffer.allocate(4).putInt(id).array());
      BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(out, null);
      new GenericDatumWriter<Object>(avroSchema).write(avroValue, encoder);
      encoder.flush();
      return out.toByteArray();
    } catch (IOException | RuntimeException e) {
      throw new DataException("Failed to serialize Avro data for topic " + topic, e);
    }
  }

  @Override
  public SchemaAndValue toConnectData(String topic, byte[] value) {
    if (value == null) {
      return SchemaAndValue.NULL;
    }
    ByteBuffer buffer = ByteBuffer.wrap(value);
    if (buffer.remaining() < 5 || buffer.get() != MAGIC_BYTE) {
      throw new DataException("Unknown magic byte in data of topic " + topic);
    }
    int id = buffer.getInt();
    org.apache.avro.Schema writerSchema = schemas.computeIfAbsent(id, this::fetchSchema);
    try {
      Object avroValue = new GenericDatumReader<Object>(writerSchema).read(null,
          DecoderFactory.get().binaryDecoder(value, 5, value.length - 5, null));
      return avroData.toConnectData(writerSchema, avroValue);
    } catch (IOException | RuntimeException e) {
      throw new DataException("Failed to deserialize Avro data of schema id " + id, e);
    }
  }

  /**
   * The subject is always the topic plus -key or -value, the library's default naming; its
   * converter can take another through key.subject.name.strategy or value.subject.name.strategy,
   * which this one ignores.
   */
  private String subject(String topic) {
    return topic + (isKey ? "-key" : "-value");
  }

  private int schemaId(String subject, org.apache.avro.Schema avroSchema) {
    String schemaString = avroSchema.toString();
    return ids.computeIfAbsent(subject + "\n" + schemaString, k -> {
      String body = mapper.createObjectNode().put("schema", schemaString).toString();
      // Registering answers the existing id for a schema the subject already holds.
      String path = "/subjects/" + subject + (autoRegister ? "/versions" : "");
      int id = request("POST", path, body).get("id").asInt();
      schemas.put(id, avroSchema);
      return id;
    });
  }

  private org.apache.avro.Schema fetchSchema(int id) {
    String schemaString = request("GET", "/schemas/ids/" + id, null).get("schema").asText();
    return new org.apache.avro.Schema.Parser().parse(schemaString);
  }

  /**
   * Sends the request to each registry URL in turn until one answers.
   */
  private JsonNode request(String method, String path, String body) {
    IOException failure = null;
    for (String url : urls) {
      HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url + path))
          .header("Accept", CONTENT_TYPE);
      if (body != null) {
        request.header("Content-Type", CONTENT_TYPE);
      }
      request.method(method, body == null
          ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
      try {
        HttpResponse<String> response =
            http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() / 100 != 2) {
          throw new DataException("Schema registry " + method + " " + path + " failed with "
              + response.statusCode() + ": " + response.body());
        }
        return mapper.readTree(response.body());
      } catch (IOException e) {
        failure = e;
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new DataException("Interrupted while calling the schema registry", e);
      }
    }
    throw new DataException("No schema registry at " + urls + " answered", failure);
  }
}
