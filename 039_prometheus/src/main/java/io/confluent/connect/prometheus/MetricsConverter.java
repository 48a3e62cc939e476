/*
 * Turns a Kafka Connect record value into a Metrics object that holds a name, a type, labels and
 * numeric values. createMetric picks a path by runtime type. A Struct is read through its schema
 * fields and a Map by key. A String is first parsed as JSON into a Map and then goes down the Map
 * path. Both paths require a non-blank name and a values entry, use gauge when the type is absent
 * or blank, and return no labels when dimensions is missing or null.
 */
package io.confluent.connect.prometheus;

import com.google.gson.Gson;

import io.confluent.connect.prometheus.metrics.Labels;
import io.confluent.connect.prometheus.metrics.Metrics;
import io.confluent.connect.prometheus.metrics.Value;
import io.confluent.connect.utils.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.errors.DataException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsConverter {

  private static final Logger log = LoggerFactory.getLogger(MetricsConverter.class);
  /**
   * The only instance state; it is used solely by the String path to turn JSON text into a Map.
   */
  private final Gson gson = new Gson();

  /**
   * <p>Create a {@link Metrics} class for a kafka record</p>
   *
   * <p>The {@code kafkaValue} should represent one of :</p>
   *
   * <ul>
   *   <li>A {@link Struct}</li>
   *   <li>Schemaless JSON object represented in Java as a {@link Map}</li>
   *   <li>A JSON formatted String</li>
   * </ul>
   *
   */
  public Metrics createMetric(Object kafkaValue) throws DataException {
    // The three types don't overlap, so the order of the checks is free; any other type, and also
    // null, ends in ConnectException rather than DataException.
    if (kafkaValue instanceof Struct) {
      return extractMetric((Struct) kafkaValue);
    } else if (kafkaValue instanceof Map) {
      return extractMetrics((Map<String, Object>) kafkaValue);
    } else if (kafkaValue instanceof String) {
      return extractMetrics((String) kafkaValue);
    } else {
      throw new ConnectException(
          "Kafka record value should be of type Struct, Schemaless JSON or String."
      );
    }
  }

  private Metrics extractMetric(Struct kafkaValue) {
    String name;
    // getString throws DataException when the schema has no name field or the field is not a
    // string, and that exception is rewrapped here. The NullPointerException for a null or blank
    // name is not caught by this block, so it propagates unchanged.
    try {
      name = kafkaValue.getString("name");
      if (Strings.isNullOrBlank(name)) {
        throw new NullPointerException("Required field 'name' cannot be null or empty.");
      }
    } catch (DataException de) {
      throw new DataException("Required field 'name' should be of type String.");
    }

    String type;
    try {
      // NullPointerException is caught here as well, so a type that is missing, mistyped, null or
      // blank becomes gauge.
      type = kafkaValue.getString("type");
      if (Strings.isNullOrBlank(type)) {
        // It's alright if the type is missing, default to a gauge.
        log.warn("The type field is missing, assuming the type as gauge.");
        type = "gauge";
      }
    } catch (DataException | NullPointerException e) {
      // It's alright if the type is missing, default to a gauge.
      log.warn("The type field is missing, assuming the type as gauge.");
      type = "gauge";
    }

    List<Labels> labels = getLabels(kafkaValue);
    List<Value> values = getMetricValues(kafkaValue);

    return new Metrics(name, type, labels, values);
  }

  public Metrics extractMetrics(Map<String, Object> recordMap) {
    // A name that is not a string fails at this cast with ClassCastException, not DataException.
    String name = (String) recordMap.get("name");
    if (Strings.isNullOrBlank(name)) {
      throw new NullPointerException("The name field cannot be null or empty");
    }

    String type = (String) recordMap.get("type");
    if (Strings.isNullOrBlank(type)) {
      // It's alright if the type is missing, default to a gauge.
      log.warn("The type field is missing, assuming the type as gauge.");
      type = "gauge";
    }

    List<Labels> labels = getLabels(recordMap);
    List<Value> values = getMetricValues(recordMap);

    return new Metrics(name, type, labels, values);
  }

  public Metrics extractMetrics(String value) {
    Map<String, Object> valueMap;
    try {
      // Any exception from Gson is replaced by a single DataException that carries no cause.
      valueMap = gson.fromJson(value, Map.class);
    } catch (Exception e) {
      throw new DataException("Exception while parsing kafka value. Kafka value should be a valid JSON string.");
    }
    return extractMetrics(valueMap);
  }


  private  List<Labels> getLabels(Struct kafkaValue) {

    List<Labels> labels = new ArrayList<>();
    try {
      // getStruct throws DataException when the schema has no dimensions field. A null dimensions
      // struct makes schema() throw NullPointerException. Both cases end in an empty, immutable
      // list.
      Struct dimensions = kafkaValue.getStruct("dimensions");
      List<Field> fields = dimensions.schema().fields();
      for (Field field: fields) {
        // The label key is the field name and the label value is the string field value. getString
        // throws DataException for a non-string field, which lands in the first catch.
        labels.add(new Labels(field.name(), dimensions.getString(field.name())));
      }
      return labels;
    } catch (DataException e) {
      log.warn("dimensions field is missing, returning empty list of labels");
      return Collections.emptyList();
    } catch (NullPointerException ne) {
      log.warn("dimensions field is null, returning empty list of labels");
      return Collections.emptyList();
    }
  }

  private List<Labels> getLabels(Map<String, Object> recordMap) {

    List<Labels> labels = new ArrayList<>();
    Map<String, Object> dimensions;
    try {
      // This cast is unchecked; a dimensions entry that is not a Map fails here with
      // ClassCastException.
      dimensions = (Map<String, Object>) recordMap.get("dimensions");
    } catch (DataException e) {
      log.warn("dimensions field is missing, returning empty list of labels");
      return Collections.emptyList();
    }

    if (dimensions != null) {
      Set<String> keys = dimensions.keySet();
      // Labels follow the key order of the map, and each value is cast to String.
      keys.forEach(key -> labels.add(new Labels(key, (String) dimensions.get(key))));
      return labels;
    } else {
      log.warn("dimensions field is null, returning empty list of labels");
      return Collections.emptyList();
    }
  }


  private List<Value> getMetricValues(Struct kafkaValue) {

    List<Value> childMetric = new ArrayList<>();
    Struct values;
    try {
      // A schema without a values field is rethrown as DataException with a new message.
      values = kafkaValue.getStruct("values");
    } catch (DataException de) {
      throw new DataException("Values key cannot be null");
    } catch (NullPointerException ne) {
      throw new NullPointerException("Values key cannot be null");
    }
    List<Field> fields = values.schema().fields();

    try {
      // Each field is read as a Number and widened to double, so an int field requests=5 becomes
      // Value("requests", 5.0). A non-numeric field goes to the ClassCastException branch.
      for (Field field: fields) {
        childMetric.add(
            new Value(
                field.name(),
                ((Number) values.get(field.name())).doubleValue()
            )
        );
      }
      return childMetric;
    } catch (ClassCastException e) {
      throw new DataException("Exception while parsing metric values. Metric values should be of Number type "
          + "(one of Integer, Long, Double, Float, Short or Byte)", e);
    }
  }

  private List<Value> getMetricValues(Map<String, Object> recordMap) {
    List<Value> childMetric = new ArrayList<>();
    Map<String, Object> values = (Map<String, Object>) recordMap.get("values");

    // A missing key and a JSON null both arrive here as null.
    if ( values == null) {
      throw new NullPointerException("Values key cannot be null");
    }

    Set<String> fields = values.keySet();
    try {
      // Same conversion as the Struct path: {"cpu": 3} yields Value("cpu", 3.0).
      fields.forEach(key ->
          childMetric.add(
              new Value(key, ((Number) values.get(key)).doubleValue())
          )
      );
      return childMetric;
    } catch (ClassCastException e) {
      throw new DataException("Exception while parsing metric values. Metric values should be of Number type "
          + "(one of Integer, Long, Double, Float, Short or Byte)", e);
    }
  }
}
