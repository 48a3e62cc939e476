/*
 * Sends each sink record to ServiceNow as one synchronous request and reports the outcome of each
 * through a Reporter. start must run before put: it parses the settings into the sink config,
 * configures the reporter from its "reporter." settings, builds the client from that config and
 * creates the JSON mapper. For every record, put sends the request, fills a report Struct with
 * method, body and status, takes the sys_id from the response body when one is present, and blocks
 * until the reporter has sent a success or error entry. stop closes the reporter.
 */
package io.confluent.connect.servicenow;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.http.HttpResponse;

import io.confluent.connect.reporter.Reporter;
import io.confluent.connect.servicenow.rest.ServiceNowClient;
import io.confluent.connect.servicenow.rest.model.ServiceNowResponse;
import io.confluent.connect.servicenow.rest.model.ServiceNowTableRequest;
import io.confluent.connect.utils.Version;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.sink.SinkTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceNowSinkTask extends SinkTask {
  private static final Logger log = LoggerFactory.getLogger(ServiceNowSinkTask.class);
  /**
   * responseString is optional so that a null body can be stored; method and status are always
   * set.
   */
  private static final Schema REPORT_SCHEMA = SchemaBuilder.struct()
      .field("requestMethod", Schema.STRING_SCHEMA)
      .field("responseString", Schema.OPTIONAL_STRING_SCHEMA)
      .field("statusCode", Schema.INT32_SCHEMA)
      .build();

  ObjectMapper mapper;
  ServiceNowSinkConnectorConfig config;
  ServiceNowClient client;
  Reporter reporter;

  @Override
  public void start(Map<String, String> settings) {
    log.debug("Starting ServiceNow Sink Task...");

    reporter = new Reporter();

    config = new ServiceNowSinkConnectorConfig(settings);

    reporter.configure(config.reporterConfig());

    // Must follow the config assignment because createServiceNowClient reads this.config.
    client = createServiceNowClient();

    // Create an ObjectMapper to parse the response string if there exists one
    mapper = new ObjectMapper();
  }

  @Override
  public void put(Collection<SinkRecord> records) {
    for (SinkRecord record : records) {
      ServiceNowTableRequest request = new ServiceNowTableRequest(record);
      // Records are sent one at a time in collection order, with no batching.
      ServiceNowResponse response = client.put(request);
      HttpResponse rawResponse = response.response();

      Struct reporterContent = new Struct(REPORT_SCHEMA);

      String sysId;
      try {
        String responseString = response.body();
        reporterContent.put("requestMethod", request.requestMethod().name());
        reporterContent.put("responseString", responseString);
        reporterContent.put("statusCode", rawResponse.getStatusCode());
        // The sys_id returned in the response body takes precedence. The request's own sys id is
        // kept when the body has no result, as an empty or an error body.
        sysId = request.sysID();
        JsonNode result = null;
        try {
          // A body that is not valid JSON is an error only for a success status; for an error
          // status the failure is ignored, result stays null and the request's sys id is kept.
          result = mapper.readTree(responseString);
        } catch (IOException e) {
          if (rawResponse.isSuccessStatusCode()) {
            throw e;
          }
        }
        if (result != null && result.hasNonNull("result")) {
          // For a body such as {"result":{"sys_id":"abc"}} this sets sysId to "abc".
          sysId = result.get("result").get("sys_id").textValue();
        }
      } catch (IOException e) {
        // Thrown out of put, so the records after this one in the same batch are not sent.
        throw new ConnectException("Error encountered either while parsing the HTTP response or "
            + "creating a JSON node from the parsed response", e);
      }

      try {
        if (rawResponse.isSuccessStatusCode()) {
          // get() blocks until the reporter finishes, so each record's report completes before the
          // next request is sent.
          reporter.reportResult(
              record,
              null,
              Schema.STRING_SCHEMA,
              sysId,
              REPORT_SCHEMA,
              reporterContent
          ).get();
        } else {
          reporter.reportError(
              record,
              null,
              Schema.OPTIONAL_STRING_SCHEMA,
              sysId,
              REPORT_SCHEMA,
              reporterContent
          ).get();
        }
      } catch (Exception e) {
        // Any reporting failure, including one raised by get(), is only logged, so the loop moves
        // on and the record still counts as handled.
        String reportMessage = String.format("Reporting result for record in topic %s "
                + "partition %d offset %d to topic %s failed: ", record.topic(),
            record.kafkaPartition(), record.kafkaOffset(), config.reporterConfig().resultTopic());
        log.error(reportMessage, e);
      }
    }
  }

  @Override
  public void stop() {
    log.debug("Stopping ServiceNow Sink Task...");
    // reporter is null only if start never ran.
    if (reporter != null) {
      reporter.close();
    }
  }

  @Override
  public String version() {
    return Version.forClass(this.getClass());
  }

  /**
   * Protected so a subclass can supply a different client; it reads this.config, which start sets
   * first.
   */
  protected ServiceNowClient createServiceNowClient() {
    return ServiceNowClient.builder().config(this.config).build();
  }
}
