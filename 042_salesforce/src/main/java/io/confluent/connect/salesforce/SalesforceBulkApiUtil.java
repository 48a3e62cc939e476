package io.confluent.connect.salesforce;

import com.sforce.async.AsyncApiException;
import com.sforce.async.AsyncExceptionCode;
import com.sforce.async.Result;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.FieldType;

import io.confluent.connect.formatter.json.JsonFormatter;
import io.confluent.connect.formatter.json.JsonFormatterConfig;
import io.confluent.connect.utils.retry.RetryCounter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.connect.sink.SinkRecord;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns sink records into Bulk API JSON and decides which fields are sent for each operation. The
 * no-argument constructor leaves every field null, so it only suits the static helpers and the
 * message builders.
 */
public class SalesforceBulkApiUtil {

  private JsonFormatter formatter;
  private Map<String, Field> fieldsMap;
  private String id;
  private SalesforceBulkApiSinkConnectorConfig config;

  public SalesforceBulkApiUtil() {
  }

  public SalesforceBulkApiUtil(Map<String, Field> fieldsMap, String id, SalesforceBulkApiSinkConnectorConfig config) {
    this.formatter = getJsonFormatter();
    this.fieldsMap = fieldsMap;
    this.id = id;
    this.config = config;
  }

  /**
   * The retry delay grows exponentially with jitter, bounded by the given total time in
   * milliseconds.
   */
  public static RetryCounter createRetryCounter(Long requestMaxRetryTimeMs) {
    return RetryCounter.usingExponentialJitter(requestMaxRetryTimeMs, TimeUnit.MILLISECONDS);
  }

  /**
   * Convert a batch of sink records to json array string
   *
   * @param batch     Batch of sink records that need to be pushed to sf
   * @param operation The operation to be used for this batch. Could be INSERT, UPDATE, UPSERT or DELETE
   * @return A json array string
   */
  String getJsonArrayString(List<SinkRecord> batch, SalesforceBulkApiSinkConnectorConfig.SinkOperation operation) {
    // Records keep their batch order in the array, so result N lines up with record N of the
    // batch.
    JSONArray jsonArray = new JSONArray();
    batch.forEach(record -> jsonArray.put(buildRecordJson(record, operation)));
    return jsonArray.toString();
  }

  /**
   * Creates a JsonObject from the sink record
   *
   * @param record    Sink record to be processed
   * @param operation The operation this record should perform (INSERT, UPDATE, UPSERT or DELETE)
   * @return Json object
   */
  private JSONObject buildRecordJson(SinkRecord record,
                                     SalesforceBulkApiSinkConnectorConfig.SinkOperation operation) {
    // Formats the sink record to a string
    byte[] rawJson = this.formatter.formatValue(record.topic(), record.valueSchema(), record.value());
    // The value must format to a JSON object; an array or a bare primitive makes the JSONObject
    // constructor throw.
    String valueJson = new String(rawJson, StandardCharsets.UTF_8);
    // Converts the string to a JSONObject
    JSONObject object = new JSONObject(valueJson);
    // Removes unwanted fields from Json Object
    filterJsonObject(object, operation);
    return object;
  }

  /**
   * Removes fields from the json object.
   *
   * @param object    JSON Object to be cleaned
   * @param operation Operation should be performed on this record (INSERT, UPDATE, UPSERT or DELETE)
   */
  protected void filterJsonObject(JSONObject object, SalesforceBulkApiSinkConnectorConfig.SinkOperation operation) {
    // Keys are removed through the iterator so the key set can shrink while it is walked without a
    // ConcurrentModificationException.
    Iterator<String> iterator = object.keySet().iterator();
    while (iterator.hasNext()) {
      final String key = iterator.next();
      removeUnnecessaryFields(object, operation, iterator, key);
    }
  }

  /**
   * The checks run in order and the first six return after removing, so each later check can
   * assume the key is in fieldsMap. On INSERT a null value is dropped even when the field is
   * nillable.
   */
  private void removeUnnecessaryFields(
      JSONObject object,
      SalesforceBulkApiSinkConnectorConfig.SinkOperation operation,
      Iterator<String> iterator,
      String key
  ) {
    // Key not present in SF
    if (!fieldsMap.containsKey(key)) {
      iterator.remove();
      return;
    }

    // If field is present in ignoreList configuration
    if (config.ignoreList.contains(key)) {
      iterator.remove();
      return;
    }

    // If config to ignore reference fields is true and if current field is a reference field, don't send that key
    if (config.ignoreReferenceFields && fieldsMap.get(key).getType() == FieldType.reference) {
      iterator.remove();
      return;
    }

    // If a field is null and operation is insert, remove it
    if (operation == SalesforceBulkApiSinkConnectorConfig.SinkOperation.INSERT && object.isNull(key)) {
      iterator.remove();
      return;
    }

    // If a field is marked as non-createable and operation is insert, remove it
    if (operation == SalesforceBulkApiSinkConnectorConfig.SinkOperation.INSERT && !fieldsMap.get(key).isCreateable()) {
      iterator.remove();
      return;
    }

    // If a field is not nillable and its value is null, remove it
    if (object.isNull(key) && !fieldsMap.get(key).isNillable()) {
      iterator.remove();
      return;
    }

    // If operation is update, then the fields which are not updateable should be ignored
    if (operation == SalesforceBulkApiSinkConnectorConfig.SinkOperation.UPDATE
        && !fieldsMap.get(key).isUpdateable() && !id.equals(key)) {
      iterator.remove();
    }
    // If operation is upsert, then the fields which are not createable should be ignored
    if (operation == SalesforceBulkApiSinkConnectorConfig.SinkOperation.UPSERT
        && !fieldsMap.get(key).isCreateable()
        && !id.equals(key)) {
      iterator.remove();
    }
    // If operation is delete, then only id field should be sent
    if (operation == SalesforceBulkApiSinkConnectorConfig.SinkOperation.DELETE && !id.equals(key)) {
      iterator.remove();
    }
  }

  /**
   * Converts the results object to message
   *
   * @param result An instance of Result
   * @return String message
   */
  protected String getSuccessMessage(Result result) {
    StringBuilder builder = new StringBuilder();
    // Example output: "{Id: abc ,Success: true ,Created: false}".
    builder.append("{Id: " + result.getId());
    builder.append(" ,Success: " + result.getSuccess());
    builder.append(" ,Created: " + result.getCreated() + "}");

    return builder.toString();
  }

  /**
   * Returns an array of errors as string
   *
   * @param errors An array of errors to be converted to string
   * @return Error as string
   */
  protected String getErrorMessage(com.sforce.async.Error[] errors) {
    StringBuilder builder = new StringBuilder();
    builder.append("[");

    // Each error is followed by a comma, and the final comma is trimmed afterwards. Example: two
    // errors give "[{...},{...}]".
    for (com.sforce.async.Error error : errors) {
      builder.append("{message:" + error.getMessage());
      builder.append(", fields:" + Arrays.asList(error.getFields()));
      builder.append(", code:" + error.getStatusCode() + "}");
      builder.append(",");
    }
    builder.setLength(Math.max(builder.length() - 1, 0));
    builder.append("]");

    return builder.toString();
  }

  private JsonFormatter getJsonFormatter() {
    // Schemas are turned off, so the formatted bytes hold only the record value. Its top-level
    // keys are then matched against Salesforce field names.
    Map<String, String> formatterConfigs = new HashMap<>();
    formatterConfigs.put("schemas.cache.size", "100");
    formatterConfigs.put("schemas.enable", "false");
    JsonFormatterConfig formatterConfig = new JsonFormatterConfig(formatterConfigs);
    return new JsonFormatter(formatterConfig);
  }

  /**
   * Checks if an AsyncApiException is retriable. It checks if the exception is an InvalidSessionId exception
   * or if it is a 500 Internal Server Error exception.
   *
   * @param e AsyncApiException to be checked
   * @return true if the exception is retriable else false
   */
  public static boolean isRetriable(AsyncApiException e) {
    // Only these two codes count as retriable; any other exception code fails without a retry.
    return e.getExceptionCode() == AsyncExceptionCode.InvalidSessionId
        || e.getExceptionCode() == AsyncExceptionCode.InternalServerError;
  }
}
