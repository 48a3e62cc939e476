/*
 * Stand-in for a Salesforce instance, which can't run here: on 127.0.0.1, over SObjects held in
 * memory, it answers
 *  - GET / (the instance is reachable) and GET /services/data/ (the API versions list);
 *  - the SOAP Partner API at /services/Soap/u/<version>: login (user name and password followed by
 *    the security token; a wrong one gets the INVALID_LOGIN fault), describeSObject (the object's
 *    fields, with Id, CreatedDate and LastModifiedDate kept here) and logout;
 *  - the Bulk API 1.0 at /services/async/<version>/ with the X-SFDC-Session header: jobs (created
 *    and updated in JSON or XML, answered in the form they were sent), batches, batch lists and
 *    results (JSON). A query batch runs its SOQL ("SELECT f, ... FROM Obj where a > x and ...")
 *    over the object, split into chunk batches when the job was created with the
 *    Sforce-Enable-PKChunking header; an insert, update, upsert or delete batch (a JSON array of
 *    records) is applied record by record, each with its own success or errors.
 * Batches are processed as they are created. main(port, user, password) runs it alone.
 */
package io.confluent.connect.stubs.salesforce;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Every request goes through the one synchronized handle method, as do the setup methods, so test
 * code and requests never interleave. Sessions created by the SOAP login are the only key the Bulk
 * handlers accept. One counter numbers every row Id, job, batch and result, so no two ids repeat
 * within a run.
 */
public class SalesforceServer implements AutoCloseable {
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final String SOAP_PREFIX = "/services/Soap/u/";
  private static final String BULK_PREFIX = "/services/async/";
  private static final String ORG_ID = "00D000000000001";
  private static final String ASYNC_NS = "http://www.force.com/2009/06/asyncapi/dataload";
  /** The API versions this stand-in publishes; it answers every version path alike. */
  private static final String[] VERSIONS = {"9.0", "52.0", "58.0"};
  private static final Pattern QUERY = Pattern.compile(
      "SELECT (.+?) FROM (\\w+)(?: where (.+))?", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern CONDITION = Pattern.compile("(\\w+) (>=|<=|>|<|=) (\\S+)");
  private static final Pattern CHUNK_SIZE = Pattern.compile("chunkSize=(\\d+)");

  private final HttpServer server;
  private final String username;
  private final String password;
  private final Set<String> sessions = new HashSet<>();
  private final Map<String, SObject> objects = new LinkedHashMap<>();
  private final Map<String, Job> jobs = new LinkedHashMap<>();
  private int counter;

  /** One field of an SObject, as describeSObject gives it. */
  private static class FieldDef {
    final String type;
    final boolean createable;
    final boolean nillable;

    FieldDef(String type, boolean createable, boolean nillable) {
      this.type = type;
      this.createable = createable;
      this.nillable = nillable;
    }
  }

  private static class SObject {
    final Map<String, FieldDef> fields = new LinkedHashMap<>();
    final List<ObjectNode> rows = new ArrayList<>();
  }

  private static class Job {
    final ObjectNode info;
    final Integer chunkSize;
    final Map<String, Batch> batches = new LinkedHashMap<>();

    Job(ObjectNode info, Integer chunkSize) {
      this.info = info;
      this.chunkSize = chunkSize;
    }
  }

  private static class Batch {
    final ObjectNode info = MAPPER.createObjectNode();
    /** Query results by result id; for ingest batches, the one result row per record. */
    final Map<String, ArrayNode> queryResults = new LinkedHashMap<>();
    ArrayNode ingestResults;
  }

  public SalesforceServer(int port, String username, String passwordAndToken) throws IOException {
    this.username = username;
    this.password = passwordAndToken;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /** The instance URL, as the connectors' salesforce.instance takes it. */
  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /**
   * Defines an SObject with the given fields (name to describe type, e.g. string, double,
   * boolean, int, date, datetime, reference) besides Id, CreatedDate and LastModifiedDate. The
   * required fields must be given on insert; the others may be null.
   */
  public synchronized void defineObject(String name, Map<String, String> fieldTypes,
                                        String... requiredFields) {
    SObject object = new SObject();
    object.fields.put("Id", new FieldDef("id", false, false));
    fieldTypes.forEach((field, type) -> object.fields.put(field,
        new FieldDef(type, true, !List.of(requiredFields).contains(field))));
    object.fields.put("CreatedDate", new FieldDef("datetime", false, false));
    object.fields.put("LastModifiedDate", new FieldDef("datetime", false, false));
    objects.put(name, object);
  }

  /** Adds a row created and last modified at the given time; returns its Id. */
  public synchronized String insert(String object, Map<String, ?> fields, Instant modified) {
    ObjectNode row = MAPPER.valueToTree(fields);
    return addRow(objects.get(object), row, modified);
  }

  private String addRow(SObject object, ObjectNode row, Instant now) {
    String id = String.format("a00%015d", ++counter);
    row.put("Id", id);
    row.put("CreatedDate", now.toEpochMilli());
    row.put("LastModifiedDate", now.toEpochMilli());
    object.rows.add(row);
    return id;
  }

  /** A copy of the object's rows, in insertion order. */
  public synchronized List<JsonNode> records(String object) {
    return objects.get(object).rows.stream().map(ObjectNode::deepCopy).collect(Collectors.toList());
  }

  /** Ends every session, as an expiry does. */
  public synchronized void expireSessions() {
    // Sessions here end only through this method or a SOAP logout. Salesforce also ends them after
    // a period of inactivity.
    sessions.clear();
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      if (path.equals("/")) {
        send(exchange, 200, "text/plain", "Salesforce stand-in");
      } else if (path.equals("/services/data/") || path.equals("/services/data")) {
        ArrayNode versions = MAPPER.createArrayNode();
        for (String version : VERSIONS) {
          versions.addObject().put("label", "v" + version)
              .put("url", "/services/data/v" + version).put("version", version);
        }
        send(exchange, 200, "application/json", MAPPER.writeValueAsString(versions));
      } else if (path.startsWith(SOAP_PREFIX)) {
        soap(exchange);
      } else if (path.startsWith(BULK_PREFIX)) {
        bulk(exchange, path.substring(BULK_PREFIX.length()).split("/"));
      } else {
        send(exchange, 404, "text/plain", "Not found: " + path);
      }
    } catch (Exception e) {
      send(exchange, 500, "text/plain", String.valueOf(e));
    } finally {
      exchange.close();
    }
  }

  // ---- SOAP Partner API

  private void soap(HttpExchange exchange) throws Exception {
    Document request = parseXml(body(exchange));
    Element body = child(request.getDocumentElement(), "Body");
    Element call = firstChild(body);
    String operation = call.getLocalName();
    if (operation.equals("login")) {
      if (!username.equals(text(call, "username")) || !password.equals(text(call, "password"))) {
        soapFault(exchange, "INVALID_LOGIN",
            "INVALID_LOGIN: Invalid username, password, security token; or user locked out.");
        return;
      }
      String session = UUID.randomUUID().toString();
      sessions.add(session);
      String version = exchange.getRequestURI().getPath().substring(SOAP_PREFIX.length()).split("/")[0];
      String serverUrl = url() + SOAP_PREFIX + version + "/" + ORG_ID;
      soapResponse(exchange, "<loginResponse><result>"
          + "<metadataServerUrl>" + url() + "/services/Soap/m/" + version + "/" + ORG_ID + "</metadataServerUrl>"
          + "<passwordExpired>false</passwordExpired><sandbox>false</sandbox>"
          + "<serverUrl>" + serverUrl + "</serverUrl><sessionId>" + session + "</sessionId>"
          + "<userId>005000000000001</userId></result></loginResponse>");
      return;
    }
    Element header = child(request.getDocumentElement(), "Header");
    Element sessionHeader = header == null ? null : child(header, "SessionHeader");
    if (sessionHeader == null || !sessions.contains(text(sessionHeader, "sessionId"))) {
      soapFault(exchange, "INVALID_SESSION_ID", "INVALID_SESSION_ID: Invalid Session ID found in SessionHeader");
    } else if (operation.equals("logout")) {
      sessions.remove(text(sessionHeader, "sessionId"));
      soapResponse(exchange, "<logoutResponse/>");
    } else if (operation.equals("describeSObject")) {
      String name = text(call, "sObjectType");
      SObject object = objects.get(name);
      if (object == null) {
        soapFault(exchange, "INVALID_TYPE", "INVALID_TYPE: sObject type '" + name + "' is not supported.");
        return;
      }
      // Elements in the order of the WSDL's sequence (alphabetical).
      StringBuilder result = new StringBuilder("<describeSObjectResponse><result>"
          + "<createable>true</createable><custom>false</custom><deletable>true</deletable>");
      object.fields.forEach((field, def) -> result.append("<fields>")
          .append("<createable>").append(def.createable).append("</createable>")
          .append("<label>").append(escape(field)).append("</label>")
          .append("<name>").append(escape(field)).append("</name>")
          .append("<nillable>").append(def.nillable).append("</nillable>")
          .append("<type>").append(def.type).append("</type>")
          .append("<updateable>").append(def.createable).append("</updateable>")
          .append("</fields>"));
      result.append("<label>").append(escape(name)).append("</label><name>").append(escape(name))
          .append("</name><queryable>true</queryable><updateable>true</updateable>")
          .append("</result></describeSObjectResponse>");
      soapResponse(exchange, result.toString());
    } else {
      soapFault(exchange, "INVALID_OPERATION", "INVALID_OPERATION: " + operation);
    }
  }

  private void soapResponse(HttpExchange exchange, String body) throws IOException {
    send(exchange, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
        + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
        + "xmlns=\"urn:partner.soap.sforce.com\" "
        + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>" + body
        + "</soapenv:Body></soapenv:Envelope>");
  }

  private void soapFault(HttpExchange exchange, String code, String message) throws IOException {
    send(exchange, 500, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
        + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
        + "xmlns:sf=\"urn:fault.partner.soap.sforce.com\"><soapenv:Body><soapenv:Fault>"
        + "<faultcode>sf:" + code + "</faultcode><faultstring>" + escape(message)
        + "</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>");
  }

  // ---- Bulk API 1.0

  private void bulk(HttpExchange exchange, String[] parts) throws Exception {
    // parts: <version>, "job", [jobId, ["batch", [batchId, ["result", [resultId]]]]]
    String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
    boolean xml = contentType.contains("xml");
    if (!sessions.contains(exchange.getRequestHeaders().getFirst("X-SFDC-Session"))) {
      bulkError(exchange, xml, 400, "InvalidSessionId", "Invalid session id");
      return;
    }
    String method = exchange.getRequestMethod();
    if (parts.length < 2 || !parts[1].equals("job")) {
      bulkError(exchange, xml, 404, "InvalidUrl", "Unknown resource");
      return;
    }
    if (parts.length == 2 && method.equals("POST")) {
      ObjectNode info = readJobInfo(exchange, xml);
      String chunking = exchange.getRequestHeaders().getFirst("Sforce-Enable-PKChunking");
      Matcher chunkSize = chunking == null ? null : CHUNK_SIZE.matcher(chunking);
      Integer chunk = chunkSize != null && chunkSize.find() ? Integer.valueOf(chunkSize.group(1))
          : chunking != null && !chunking.equalsIgnoreCase("false") ? 100000 : null;
      String id = String.format("750%015d", ++counter);
      info.put("id", id);
      info.put("state", "Open");
      jobs.put(id, new Job(info, "query".equals(info.path("operation").asText()) ? chunk : null));
      sendJob(exchange, xml, info);
      return;
    }
    Job job = parts.length > 2 ? jobs.get(parts[2]) : null;
    if (job == null) {
      bulkError(exchange, xml, 400, "InvalidJob", "Unable to find job");
      return;
    }
    if (parts.length == 3) {
      if (method.equals("POST")) {
        String state = readJobInfo(exchange, xml).path("state").asText(null);
        if (state != null) {
          // The stub takes any state that is sent, with no check of the transition. Salesforce
          // rejects some changes, such as reopening a job that is already closed.
          job.info.put("state", state);
        }
      }
      sendJob(exchange, xml, job.info);
    } else if (parts.length == 4 && method.equals("POST")) {
      if (!"Open".equals(job.info.path("state").asText())) {
        bulkError(exchange, false, 400, "InvalidJobState", "Job is not open");
        return;
      }
      Batch batch = createBatch(job, body(exchange));
      sendJson(exchange, 201, batch.info);
    } else if (parts.length == 4) {
      ObjectNode list = MAPPER.createObjectNode();
      ArrayNode infos = list.putArray("batchInfo");
      job.batches.values().forEach(b -> infos.add(b.info));
      sendJson(exchange, 200, list);
    } else {
      Batch batch = job.batches.get(parts[4]);
      if (batch == null) {
        bulkError(exchange, false, 400, "InvalidBatch", "Unable to find batch");
      } else if (parts.length == 5) {
        sendJson(exchange, 200, batch.info);
      } else if (parts.length == 6 && batch.ingestResults != null) {
        sendJson(exchange, 200, batch.ingestResults);
      } else if (parts.length == 6) {
        ArrayNode ids = MAPPER.createArrayNode();
        batch.queryResults.keySet().forEach(ids::add);
        sendJson(exchange, 200, ids);
      } else if (batch.queryResults.containsKey(parts[6])) {
        sendJson(exchange, 200, batch.queryResults.get(parts[6]));
      } else {
        bulkError(exchange, false, 400, "InvalidBatch", "Unable to find result");
      }
    }
  }

  private Batch newBatch(Job job, String state) {
    Batch batch = new Batch();
    String id = String.format("751%015d", ++counter);
    batch.info.put("id", id).put("jobId", job.info.get("id").asText()).put("state", state);
    job.batches.put(id, batch);
    return batch;
  }

  private Batch createBatch(Job job, byte[] body) throws IOException {
    SObject object = objects.get(job.info.path("object").asText());
    String operation = job.info.path("operation").asText();
    if (operation.equals("query")) {
      List<ArrayNode> chunks = query(object, new String(body, StandardCharsets.UTF_8), job.chunkSize);
      if (job.chunkSize == null) {
        Batch batch = newBatch(job, "Completed");
        batch.queryResults.put(String.format("752%015d", ++counter), chunks.get(0));
        batch.info.put("numberRecordsProcessed", chunks.get(0).size());
        return batch;
      }
      // With PK chunking the batch that was sent is not processed itself; one batch a chunk is.
      Batch original = newBatch(job, "NotProcessed");
      for (ArrayNode chunk : chunks) {
        Batch batch = newBatch(job, "Completed");
        batch.queryResults.put(String.format("752%015d", ++counter), chunk);
        batch.info.put("numberRecordsProcessed", chunk.size());
      }
      return original;
    }
    Batch batch = newBatch(job, "Completed");
    batch.ingestResults = MAPPER.createArrayNode();
    int failed = 0;
    for (JsonNode record : MAPPER.readTree(body)) {
      ObjectNode result = write(object, operation, job.info.path("externalIdFieldName").asText("Id"),
          (ObjectNode) record);
      failed += result.get("success").asBoolean() ? 0 : 1;
      batch.ingestResults.add(result);
    }
    batch.info.put("numberRecordsProcessed", batch.ingestResults.size());
    batch.info.put("numberRecordsFailed", failed);
    return batch;
  }

  /** Runs a SOQL query of the form the connector sends; the rows come in chunks. */
  private List<ArrayNode> query(SObject object, String soql, Integer chunkSize) {
    Matcher query = QUERY.matcher(soql.trim());
    // A query this stub can't parse throws, so the batch POST fails with HTTP 500 and no batch is
    // recorded. Salesforce accepts such a batch and marks it Failed with a state message.
    if (!query.matches()) {
      throw new IllegalArgumentException("Unsupported query: " + soql);
    }
    List<String> fields = new ArrayList<>();
    for (String field : query.group(1).split(",")) {
      fields.add(field.trim());
    }
    // Rows come back in insertion order. Salesforce guarantees no order for a query without ORDER
    // BY.
    List<ObjectNode> rows = new ArrayList<>(object.rows);
    if (query.group(3) != null) {
      for (String condition : query.group(3).trim().split("(?i)\\s+and\\s+")) {
        Matcher c = CONDITION.matcher(condition.trim());
        if (!c.matches()) {
          throw new IllegalArgumentException("Unsupported condition: " + condition);
        }
        Comparable<Object> bound = literal(c.group(3));
        // String values here are compared case-sensitively through String.compareTo, while SOQL
        // compares text case-insensitively. A field whose type differs from the literal's simply
        // never matches, where Salesforce rejects the query.
        rows.removeIf(row -> !holds(compare(value(row.get(c.group(1))), bound), c.group(2)));
      }
    }
    List<ArrayNode> chunks = new ArrayList<>();
    // Chunks here are cut by position in the filtered row list. Salesforce splits PK-chunked
    // queries by ranges of record Id, so its chunk boundaries and sizes can differ.
    int size = chunkSize == null ? Math.max(rows.size(), 1) : chunkSize;
    for (int start = 0; start < rows.size() || chunks.isEmpty(); start += size) {
      ArrayNode chunk = MAPPER.createArrayNode();
      for (ObjectNode row : rows.subList(Math.min(start, rows.size()), Math.min(start + size, rows.size()))) {
        ObjectNode out = chunk.addObject();
        fields.forEach(field -> out.set(field, row.get(field)));
      }
      chunks.add(chunk);
    }
    return chunks;
  }

  @SuppressWarnings("unchecked")
  private static Comparable<Object> literal(String text) {
    if (text.startsWith("'")) {
      return (Comparable<Object>) (Comparable<?>) text.substring(1, text.length() - 1);
    }
    if (text.matches("\\d{4}-\\d{2}-\\d{2}T.*")) {
      return (Comparable<Object>) (Comparable<?>) (double) Instant.parse(text).toEpochMilli();
    }
    return (Comparable<Object>) (Comparable<?>) Double.valueOf(text);
  }

  private static Object value(JsonNode node) {
    return node == null || node.isNull() ? null : node.isNumber() ? (Object) node.asDouble() : node.asText();
  }

  private static Integer compare(Object value, Comparable<Object> bound) {
    return value == null || value.getClass() != bound.getClass() ? null : -bound.compareTo(value);
  }

  private static boolean holds(Integer comparison, String op) {
    if (comparison == null) {
      return false;
    }
    switch (op) {
      case ">": return comparison > 0;
      case ">=": return comparison >= 0;
      case "<": return comparison < 0;
      case "<=": return comparison <= 0;
      default: return comparison == 0;
    }
  }

  /** Applies one record of an ingest batch; returns its result row. */
  private ObjectNode write(SObject object, String operation, String idField, ObjectNode record) {
    ObjectNode result = MAPPER.createObjectNode();
    result.putNull("id");
    ArrayNode errors = MAPPER.createArrayNode();
    ObjectNode row = null;
    JsonNode key = record.get(idField);
    if (key != null && !key.isNull()) {
      row = object.rows.stream().filter(r -> key.equals(r.get(idField))).findFirst().orElse(null);
    }
    boolean create = operation.equals("insert") || operation.equals("upsert") && row == null;
    if (!create && row == null) {
      error(errors, operation.equals("delete") ? "ENTITY_IS_DELETED" : "INVALID_CROSS_REFERENCE_KEY",
          operation.equals("delete") ? "entity is deleted" : "invalid cross reference id", idField);
    } else if (operation.equals("delete")) {
      // The row is removed outright. Salesforce moves a deleted record to the Recycle Bin instead.
      object.rows.remove(row);
    } else {
      for (Map.Entry<String, JsonNode> field : record.properties()) {
        FieldDef def = object.fields.get(field.getKey());
        if (def == null) {
          error(errors, "INVALID_FIELD", "No such column '" + field.getKey() + "'", field.getKey());
        } else if (!def.createable && !field.getKey().equals(idField)) {
          error(errors, "INVALID_FIELD_FOR_INSERT_UPDATE", "Unable to create/update fields: "
              + field.getKey(), field.getKey());
        } else if (!def.nillable && field.getValue().isNull()) {
          error(errors, "REQUIRED_FIELD_MISSING", "Required fields are missing: [" + field.getKey() + "]",
              field.getKey());
        }
      }
      if (create) {
        object.fields.forEach((name, def) -> {
          if (def.createable && !def.nillable && !record.hasNonNull(name)) {
            error(errors, "REQUIRED_FIELD_MISSING", "Required fields are missing: [" + name + "]", name);
          }
        });
      }
      if (errors.isEmpty() && create) {
        ObjectNode added = record.deepCopy();
        added.remove("Id");
        addRow(object, added, Instant.now());
        row = added;
      } else if (errors.isEmpty()) {
        row.setAll(record);
        row.put("LastModifiedDate", Instant.now().toEpochMilli());
      }
    }
    if (errors.isEmpty()) {
      result.put("id", row.get("Id").asText());
    }
    result.put("success", errors.isEmpty());
    result.put("created", errors.isEmpty() && create);
    result.set("errors", errors);
    return result;
  }

  private static void error(ArrayNode errors, String code, String message, String field) {
    ObjectNode error = errors.addObject();
    error.put("statusCode", code);
    error.put("message", message);
    error.putArray("fields").add(field);
  }

  private ObjectNode readJobInfo(HttpExchange exchange, boolean xml) throws Exception {
    byte[] body = body(exchange);
    ObjectNode info = MAPPER.createObjectNode();
    if (xml) {
      for (Node n = parseXml(body).getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
        if (n instanceof Element) {
          info.put(n.getLocalName(), n.getTextContent());
        }
      }
    } else {
      MAPPER.readTree(body).properties().forEach(e -> {
        if (!e.getValue().isNull()) {
          info.set(e.getKey(), e.getValue());
        }
      });
    }
    return info;
  }

  private void sendJob(HttpExchange exchange, boolean xml, ObjectNode job) throws IOException {
    // Only the job's own attributes, in the order of the schema's sequence.
    List<String> keys = List.of("id", "operation", "object", "createdDate", "state",
        "externalIdFieldName", "concurrencyMode", "contentType");
    ObjectNode out = MAPPER.createObjectNode();
    keys.stream().filter(job::hasNonNull).forEach(k -> out.set(k, job.get(k)));
    if (!xml) {
      sendJson(exchange, 201, out);
      return;
    }
    StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><jobInfo xmlns=\""
        + ASYNC_NS + "\">");
    out.properties().forEach(e -> body.append('<').append(e.getKey()).append('>')
        .append(escape(e.getValue().asText())).append("</").append(e.getKey()).append('>'));
    send(exchange, 201, "application/xml", body.append("</jobInfo>").toString());
  }

  private void bulkError(HttpExchange exchange, boolean xml, int status, String code, String message)
      throws IOException {
    if (xml) {
      send(exchange, status, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><error xmlns=\""
          + ASYNC_NS + "\"><exceptionCode>" + code + "</exceptionCode><exceptionMessage>"
          + escape(message) + "</exceptionMessage></error>");
    } else {
      sendJson(exchange, status, MAPPER.createObjectNode().put("exceptionCode", code)
          .put("exceptionMessage", message));
    }
  }

  // ---- helpers

  /** The request body; the clients may send it gzip-compressed. */
  private static byte[] body(HttpExchange exchange) throws IOException {
    InputStream in = exchange.getRequestBody();
    if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
      in = new GZIPInputStream(in);
    }
    return in.readAllBytes();
  }

  private static Document parseXml(byte[] bytes) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
  }

  private static Element firstChild(Element parent) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        return (Element) n;
      }
    }
    return null;
  }

  private static Element child(Element parent, String localName) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && localName.equals(n.getLocalName())) {
        return (Element) n;
      }
    }
    return null;
  }

  private static String text(Element parent, String localName) {
    Element child = child(parent, localName);
    return child == null ? null : child.getTextContent();
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  private void sendJson(HttpExchange exchange, int status, JsonNode body) throws IOException {
    send(exchange, status, "application/json", MAPPER.writeValueAsString(body));
  }

  private void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", contentType);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }

  public static void main(String[] args) throws Exception {
    SalesforceServer server = new SalesforceServer(Integer.parseInt(args[0]), args[1], args[2]);
    server.defineObject("Lead", Collections.singletonMap("LastName", "string"), "LastName");
    System.out.println("Salesforce stand-in on " + server.url() + " with the object Lead");
    Thread.currentThread().join();
  }
}
