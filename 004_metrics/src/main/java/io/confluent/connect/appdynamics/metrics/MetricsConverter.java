/*
 * Converts a Kafka Connect record value into a Metric that holds a name, an aggregator type and a
 * whole-number value. extractMetrics picks a path by the value's runtime type: a Struct is read
 * through typed field accessors, a Map through lookups, and a JSON string is parsed into a Map by
 * the shared ObjectMapper and then takes the Map path. Every path requires a name and
 * values.doubleValue, and rounds the double up to a long. The aggregator type falls back to
 * AVERAGE when dimensions or aggregatorType is absent or unusable, but a present string that is
 * not an enum constant name is rejected.
 */
package io.confluent.connect.appdynamics.metrics;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.connect.appdynamics.metrics.AppDynamicsMetricsSinkConnectorConfig.MetricAggregatorType;
import io.confluent.connect.appdynamics.metrics.pojos.Metric;
import io.confluent.connect.utils.Strings;

import java.util.Map;

import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.DataException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsConverter {

  private static final Logger log = LoggerFactory.getLogger(MetricsConverter.class);

  public static final String METRIC_NAME = "name";
  public static final String METRIC_AGGREGATOR_TYPE = "aggregatorType";
  public static final String METRIC_VALUE = "doubleValue";
  public static final String DIMENSIONS = "dimensions";
  public static final String VALUES = "values";


  /**
   * Created once per converter and reused for every JSON string that is parsed.
   */
  private final ObjectMapper objectMapper = new ObjectMapper ();

  /**
   * Checks run in the order Struct, Map, String, so a null or any other type falls through to the
   * DataException.
   */
  protected Metric extractMetrics(Object kafkaValue) {

    Metric metric;
    if (kafkaValue instanceof Struct) {
      metric = extractMetricsFromStruct ((Struct) kafkaValue);
    } else if (kafkaValue instanceof Map) {
      metric = extractMetricsFromMap ((Map) kafkaValue);
    } else if (kafkaValue instanceof String) {
      metric = extractMetricsFromString ((String) kafkaValue);
    } else {
      throw new DataException (
          "Exception occurred while processing metrics. "
          + "Kafka value should be either of type Struct, schemaless JSON, or a JSON string.");
    }
    return metric;
  }

  public Metric extractMetricsFromStruct(Struct valueStruct) {

    // Stays AVERAGE unless a usable aggregatorType is found in dimensions.
    MetricAggregatorType metricAggregatorType = MetricAggregatorType.AVERAGE;
    String metricName;
    try {
      // Struct.getString throws DataException when the field is not in the schema or has another
      // type, and both cases are rethrown with one message; the blank-name NullPointerException is
      // not caught here and propagates.
      metricName = valueStruct.getString (METRIC_NAME);
      if (Strings.isNullOrBlank (metricName)) {
        throw new NullPointerException ("Required field 'name' cannot be null or empty.");
      }
    } catch (DataException ex) {
      throw new DataException ("Required field 'name' should be of type String.");
    }

    long value;
    Struct values;
    try {
      values = valueStruct.getStruct (VALUES);
    } catch (DataException de) {
      throw new DataException ("Required field 'values' should be of type Struct.");
    } catch (NullPointerException ne) {
      throw new NullPointerException (
          "Required field 'values' cannot be null and should be of type Struct.");
    }

    try {
      // Math.ceil rounds toward positive infinity, so 2.1 becomes 3 and -2.9 becomes -2, and
      // longValue then drops the already-zero fraction. A null FLOAT64 fails on unboxing and is
      // reported as a NullPointerException below.
      double ceilValue = Math.ceil (values.getFloat64 (METRIC_VALUE));
      value = new Double (ceilValue).longValue ();
    } catch (DataException ex) {
      throw new DataException ("Required field 'doubleValue' should be of type FLOAT64.");
    } catch (NullPointerException npe) {
      throw new NullPointerException ("Required field 'doubleValue' cannot be null.");
    }

    try {

      // A null dimensions struct makes the next call throw a NullPointerException, which is caught
      // below and keeps AVERAGE.
      Struct dimensions = valueStruct.getStruct (DIMENSIONS);
      String aggregatorType = dimensions.getString (METRIC_AGGREGATOR_TYPE);
      // Only null or empty strings are defaulted here, so a whitespace-only string reaches valueOf
      // and is rejected.
      if (Strings.isNullOrEmpty (aggregatorType)) {
        log.warn ("AggregatorType field cannot be null, "
                  + "assuming aggregatorType as average");
      } else {
        // valueOf is case-sensitive: "SUM" is accepted, but "sum" throws IllegalArgumentException
        // and becomes a DataException.
        metricAggregatorType = MetricAggregatorType.valueOf (aggregatorType);
      }
    } catch (IllegalArgumentException e) {
      throw new DataException (
          "Invalid value for aggregatorType, should be either SUM, AVERAGE and OBSERVATION.");
    } catch (NullPointerException ne) {
      log.warn ("dimensions field cannot be null, " 
                    + "assuming aggregatorType as average");
    } catch (DataException de) {
      log.warn (
          "dimensions or aggregatorType field is missing or is of wrong type, assuming"
              + " aggregatorType as average");
    }

    return getMetricFromData (metricName, metricAggregatorType.toString (), value);

  }

  public Metric extractMetricsFromMap(Map map) {

    MetricAggregatorType metricAggregatorType = MetricAggregatorType.AVERAGE;

    // The type is checked before the cast, so the cast below cannot throw and only null or blank
    // names remain to reject.
    if (map.get (METRIC_NAME) != null && !(map.get (METRIC_NAME) instanceof String)) {
      throw new DataException ("Metric name should be of type String.");
    }
    String metricName = (String) map.get (METRIC_NAME);
    if (Strings.isNullOrBlank (metricName)) {
      throw new NullPointerException ("Metric name cannot be null or empty");
    }

    try {
      // A null dimensions value fails on the next get and leaves AVERAGE. A non-Map dimensions
      // value, or an aggregatorType that is not a String, raises ClassCastException, which also
      // leaves AVERAGE.
      Map<String, Object> dimensionsMap = (Map<String, Object>) map.get (DIMENSIONS);

      String aggregatorType = (String) dimensionsMap.get (METRIC_AGGREGATOR_TYPE);
      if (Strings.isNullOrBlank (aggregatorType)) {
        metricAggregatorType = MetricAggregatorType.AVERAGE;
        log.debug ("AggregatorType not found, assuming aggregatorType as average.");
      } else {
        metricAggregatorType = MetricAggregatorType.valueOf (aggregatorType);
      }

    } catch (NullPointerException npe) {
      log.error ("'dimensions' map should not be null, assuming aggregatorType as average ");
    } catch (ClassCastException cce) {
      log.warn ("dimensions or aggregatorType field is of wrong type, "
                + "assuming aggregatorType as average");
    } catch (IllegalArgumentException ex) {
      throw new DataException (
          "Invalid value for aggregatorType, should be either SUM, AVERAGE and OBSERVATION.");
    }

    // Same type check as for the name, so the cast below is only reached with a Map or null.
    if (map.get (VALUES) != null && !(map.get (VALUES) instanceof Map)) {
      throw new DataException ("'Values' should be of type map.");
    }
    Map<String, Object> valueMap = (Map<String, Object>) map.get (VALUES);
    if ( valueMap == null ) {
      throw new NullPointerException ("'Values' map cannot be null.");
    }

    long value;
    try {
      // Jackson parses JSON integers as Integer or Long, so {"doubleValue": 5} fails this cast
      // with a DataException while 5.0 is accepted. The null check's DataException is not caught
      // by the handler below.
      Double doubleValue = (Double) valueMap.get (METRIC_VALUE);
      if (doubleValue == null) {
        throw new DataException ("Field 'doubleValue' cannot be null.");
      }

      double ceilValue = Math.ceil (doubleValue);
      value = new Double (ceilValue).longValue ();

    } catch (ClassCastException cce) {
      throw new DataException (
          "Invalid metric value, should be of type FLOAT64 in case of AVRO \n"
          + "and JSON with schema and of type double in case of schemaless JSON.");
    }

    return getMetricFromData (metricName, metricAggregatorType.toString (), value);
  }

  public Metric extractMetricsFromString(String str) {
    Map<String, Object> valueMap;
    try {
      // Any parse failure, such as malformed JSON or a top-level array, is turned into a
      // DataException.
      valueMap = objectMapper.readValue (str, Map.class);
    } catch (Exception e) {
      throw new DataException (
          "Exception while parsing kafka value. Kafka value should be a valid JSON string.");
    }
    return extractMetricsFromMap (valueMap);
  }

  /**
   * aggregatorType arrives as the enum constant's name, such as "AVERAGE".
   */
  private Metric getMetricFromData(String metricName, String aggregatorType, long value) {

    Metric metric = new Metric ();
    metric.setMetricName (metricName);
    metric.setAggregatorType (aggregatorType);
    metric.setValue (value);
    return metric;
  }
}
