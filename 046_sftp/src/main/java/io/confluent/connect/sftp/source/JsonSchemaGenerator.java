/*
 * Derives a field map for JSON input by scanning the stream's top-level values until the first
 * JSON object, then taking its field names, each typed as STRING. getFields is the hook given the
 * file's stream, and config builds the JSON connector config. The parser is closed in every case,
 * and close failures are only logged.
 */
package io.confluent.connect.sftp.source;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingIterator;
import com.github.jcustenborder.kafka.connect.utils.jackson.ObjectMapperFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonSchemaGenerator extends SftpSchemaGenerator<SftpJsonSourceConnectorConfig> {

  private static final Logger log = LoggerFactory.getLogger(JsonSchemaGenerator.class);

  public JsonSchemaGenerator(Map<String, ?> settingsMap) {
    super(settingsMap);
  }

  @Override
  protected SftpJsonSourceConnectorConfig config(Map<String, ?> settings) {
    return new SftpJsonSourceConnectorConfig(false, settings);
  }

  /**
   * Extract fields from the Json Parser.
   *
   * @param inputStream The InputStream of the file.
   * @return A Map with Field names and Schema Types.
   * @throws IOException Exceptions, if input stream is broken.
   */
  @Override
  protected Map<String, Schema.Type> getFields(InputStream inputStream) throws IOException {
    log.trace("Getting fields from JsonParser.");
    Map<String, Schema.Type> typeMap = new LinkedHashMap<>();
    JsonFactory factory = new JsonFactory();
    JsonParser parser = factory.createParser(inputStream);
    try {
      // readValues iterates a sequence of root-level values, so concatenated or newline-separated
      // documents are read one by one, and values that are not objects, such as arrays or scalars,
      // are skipped.
      MappingIterator<JsonNode> iterator = ObjectMapperFactory.INSTANCE.readValues(parser, JsonNode.class);
      while (iterator.hasNext()) {
        JsonNode entity = iterator.next();
        if (entity.isObject()) {
          Iterator<String> fields = entity.fieldNames();
          while (fields.hasNext()) {
            String fieldName = fields.next();
            // Names keep their order of first appearance, and a stream with no object yields an
            // empty map.
            typeMap.put(fieldName, Schema.Type.STRING);
          }
          // Only the first object defines the fields; keys that appear only in later objects are
          // not added.
          break;
        }
      }
    } catch (Exception exception) {
      // Failures while reading values are rewrapped as ConnectException; the declared IOException
      // can still come from createParser.
      throw new ConnectException("Exception occurred while generating schema for a json file.", exception);
    } finally {
      closeParserSilently(parser);
    }

    return typeMap;
  }

  private void closeParserSilently(JsonParser parser) {
    if (parser != null) {
      try {
        parser.close();
      } catch (Exception e) {
        log.warn("Unable to close JsonParser");
      }
    }
  }
}
