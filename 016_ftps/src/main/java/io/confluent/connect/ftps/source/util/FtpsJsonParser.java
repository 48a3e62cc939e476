package io.confluent.connect.ftps.source.util;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.github.jcustenborder.kafka.connect.utils.data.Parser;
import com.github.jcustenborder.kafka.connect.utils.jackson.ObjectMapperFactory;
import com.google.common.collect.ImmutableList;

import io.confluent.connect.ftps.FtpsSourceConnectorConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extension of {@link AbstractFtpsParser} that parses JSON files
 */
public class FtpsJsonParser extends AbstractFtpsParser {
  private static final Logger log = LoggerFactory.getLogger(FtpsJsonParser.class);
  private Parser parser;
  private Iterator<JsonNode> jsonNodeIterator;


  public FtpsJsonParser(FtpsSourceConnectorConfig config, String fileToParse) {
    super(config, fileToParse);
    // The node iterator must exist before configureSchema() runs, because that method reads from
    // it.
    configureParser();
    // Offsets count records from zero within this file.
    recordOffset = 0L;

    if (!config.getBoolean("ftps.schemaless.json.parsing")) {
      if (config.getBoolean("schema.generation.enabled")) {
        //Configure the schema to be used with the JSON file
        configureSchema();
      } else {
        try {
          // A schema string that cannot be parsed fails construction, so no records are produced
          // for this file.
          config.setKeySchema(ObjectMapperFactory.INSTANCE
                  .readValue(config.getString("key.schema"), Schema.class));
          config.setValueSchema(ObjectMapperFactory.INSTANCE
                  .readValue(config.getString("value.schema"), Schema.class));
        } catch (JsonProcessingException e) {
          String message = String.format(
                  "Error when trying to set the key and value schema for file %s", fileToParse);
          log.error("Error when trying to set the key and value schema for file {}", fileToParse, e);
          throw new ConnectException(message, e);
        }
      }
    }
  }


  /**
   * Prepares a Jackson JsonParser and an iterator over the JSON nodes of the file.
   */
  private void configureParser() {
    this.parser = new Parser();
    JsonFactory jsonFactory = new JsonFactory();
    try {
      JsonParser jsonParser = jsonFactory.createParser(inputStream);
      this.jsonNodeIterator = ObjectMapperFactory.INSTANCE.readValues(jsonParser, JsonNode.class);
    } catch (IOException e) {
      log.error("Error when configuring the JSON parser", e);
      throw new ConnectException("Error when configuring the JSON parser", e);
    }
  }


  /**
   * Reads all records into memory, uses the first record to infer the schema and
   * resets the iterator so that every record still gets processed in the `process` stage.
   */
  private void configureSchema() {
    if (jsonNodeIterator.hasNext()) {
      // copyOf() uses up the stream iterator, so it is replaced with one over the copy. The whole
      // file stays in memory from here on.
      List<JsonNode> list = ImmutableList.copyOf(jsonNodeIterator);
      jsonNodeIterator = list.iterator();

      // Only the first record shapes the schema. For an empty file the outer check fails, and the
      // key and value schemas already in config stay as they are.
      JsonNode jsonNode = list.get(0);
      if (config.getBoolean("schema.generation.enabled") && !config.getBoolean("ftps.schemaless.json.parsing")) {
        log.info("Updating to a new schema");
        updateJsonSchema(jsonNode);
      }
    }
  }

  /**
   * Updating the schema using a jsonNode
   *
   * @param jsonNode JsonNode to generate schema from
   */
  private void updateJsonSchema(JsonNode jsonNode) {
    Map.Entry<Schema, Schema> map = FtpsSchemaGenerator.generateSchemaForJson(jsonNode, config);
    config.setKeySchema(map.getKey());
    config.setValueSchema(map.getValue());
  }

  /**
   * Advance the json iterator to a line.
   *
   * @param numLinesToSkip The number of lines to advance the JSON reader.
   */
  @Override
  public void skipRecords(Long numLinesToSkip) {
    long skippedRecords = 0;
    // Stops early at the end of the file, so recordOffset can end up below the requested count.
    while (jsonNodeIterator.hasNext() && skippedRecords < numLinesToSkip) {
      recordOffset++;
      jsonNodeIterator.next();
      skippedRecords++;
    }
    log.info("Starting on offset {}", recordOffset);
  }

  @Override
  protected Logger getLogger() {
    return log;
  }

  @Override
  public List<SourceRecord> process() {
    int batchSize = config.getInt("batch.size");
    final List<SourceRecord> records = new ArrayList<>(batchSize);
    // The offset given to each record is its zero-based index in the file. It is advanced only
    // after the record is built.
    while (jsonNodeIterator.hasNext() && records.size() < batchSize) {
      // Read next record
      final JsonNode node = jsonNodeIterator.next();

      // Parse by encoding the full record as a string value
      if (config.getBoolean("ftps.schemaless.json.parsing")) {
        String value = node.toString();
        // In schemaless mode each record's key is the file path and its value is the raw JSON text
        // of the node.
        String key = fileToParse;
        records.add(createRecord(
                new SchemaAndValue(Schema.STRING_SCHEMA, key), new SchemaAndValue(Schema.STRING_SCHEMA, value), getTimestamp(), recordOffset));
      }
      // Parse by creating a typed record from individual fields
      else {
        final Struct valueStruct = new Struct(config.valueSchema());
        final Struct keyStruct = new Struct(config.keySchema());
        parseRecord(node, valueStruct, keyStruct);
        records.add(createRecord(
                new SchemaAndValue(keyStruct.schema(), keyStruct),
                new SchemaAndValue(valueStruct.schema(), valueStruct),
                getTimestamp(valueStruct), recordOffset));
      }
      recordOffset++;

      log.trace("Processed {} records of {}", recordOffset, fileToParse);
    }

    return records;
  }


  /**
   * Parses the individual fields of a JSON record.
   *
   * @param node        JSON Node containing field data
   * @param valueStruct Struct containing the parsed value for the JSON node
   * @param keyStruct   Struct containing the parsed key for the JSON node
   */
  private void parseRecord(JsonNode node, Struct valueStruct, Struct keyStruct) {
    final Schema valueSchema = config.valueSchema();
    final Schema keySchema = config.keySchema();
    log.trace("parseRecord() - input = {}", node);

    for (Field field : valueSchema.fields()) {
      // A field missing from the node gives null here, and that null is passed on to the parser.
      JsonNode fieldNode = node.get(field.name());
      log.trace("parseRecord() - field: {} input = '{}'", field.name(), fieldNode);
      try {
        Object obj = parser.parseJsonNode(field.schema(), fieldNode);
        log.trace("parseRecord() - field: {} output = '{}'", field.name(), obj);
        valueStruct.put(field, obj);

        // A key field gets the same parsed value as the value field of the same name. Key fields
        // with no matching value field stay unset, except filePath.
        Field keySchemaField = keySchema.field(field.name());
        if (keySchemaField != null) {
          log.trace(
                  "parseRecord() - Setting key field '{}' to '{}'",
                  keySchemaField.name(),
                  obj
          );
          keyStruct.put(keySchemaField, obj);
        }
      } catch (Exception ex) {
        // The "line number" reported is the zero-based record index, not a physical line in the
        // file.
        String message = String.format("Exception thrown while parsing data for '%s'. Line number=%s",
                field.name(),
                recordOffset);
        throw new ConnectException(message, ex);
      }
    }
    // filePath is filled from the file name, not from the record, whenever the key schema declares
    // it.
    Field field = keySchema.field("filePath");
    if (field != null) {
      log.trace("Setting key field 'filepath' to '{}'", fileToParse);
      keyStruct.put(field, fileToParse);
    }

  }
}
