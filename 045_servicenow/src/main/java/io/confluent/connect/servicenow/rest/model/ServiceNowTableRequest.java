/*
 * Turns a sink record into a table write: the key chooses the target sysID, the value chooses the
 * body, and together they pick DELETE, POST or PUT.
 */
package io.confluent.connect.servicenow.rest.model;

import io.confluent.connect.formatter.json.JsonFormatter;
import io.confluent.connect.formatter.json.JsonFormatterProvider;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.errors.DataException;
import org.apache.kafka.connect.sink.SinkRecord;

public class ServiceNowTableRequest {

  private String sysID;
  private RequestMethod requestMethod;

  private final String body;

  public enum RequestMethod {
    DELETE,
    POST,
    PUT
  }

  public ServiceNowTableRequest(SinkRecord record) {
    JsonFormatterProvider formatterProvider = new JsonFormatterProvider();
    JsonFormatter formatter = (JsonFormatter) formatterProvider.create(Collections.emptyMap());

    Object key = record.key();
    Object value = record.value();

    // PUT is the default, and it stays only when a non-empty sysID is found and the value is
    // present.
    requestMethod = RequestMethod.PUT;
    if (key == null && value == null) {
      throw new ConnectException("Record key and value cannot both be empty.");
    }
    // With no key the record is a new row, so it is sent as a POST without an id.
    if (key == null) {
      this.sysID = null;
      requestMethod = RequestMethod.POST;
    } else if (key instanceof Struct) {
      try {
        // A struct with no "sysId" field throws DataException, which is handled below in the same
        // way as an empty id.
        this.sysID = (String) ((Struct) key).get("sysId");

        if (null == this.sysID || this.sysID.isEmpty()) {
          this.sysID = null;
          requestMethod = RequestMethod.POST;
        }
      } catch (DataException e) {
        this.sysID = null;
        requestMethod = RequestMethod.POST;
      }
    } else if (key instanceof String) {
      this.sysID = (String) key;

      if (null == this.sysID || this.sysID.isEmpty()) {
        this.sysID = null;
        requestMethod = RequestMethod.POST;
      }
    } else {
      throw new ConnectException("Record key is of unsupported type");
    }

    // A null value always becomes DELETE and overrides PUT or POST. For example, key "abc" with a
    // null value deletes row abc, while a struct key without sysId gives a DELETE with a null id.
    if (value == null) {
      this.body = null;
      requestMethod = RequestMethod.DELETE;
    } else if (value instanceof Struct) {
      // The formatter renders struct values to JSON bytes, which are decoded as UTF-8; string
      // values are used unchanged.
      byte[] valuePayload = formatter.formatValue(record);
      this.body =  new String(valuePayload, StandardCharsets.UTF_8);
    } else if (value instanceof String) {
      this.body = (String) value;
    } else {
      throw new ConnectException("Record value is of unsupported type");
    }
  }

  public String sysID() {
    return this.sysID;
  }

  public RequestMethod requestMethod() {
    return this.requestMethod;
  }

  public String body() {
    return this.body;
  }
}
