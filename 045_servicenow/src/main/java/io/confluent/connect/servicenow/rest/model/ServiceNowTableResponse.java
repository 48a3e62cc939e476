/*
 * Parses one page of a ServiceNow table API reply, turning its "result" array into records and
 * reading the next-page query and offset from a link header. Callers build it from the body, then
 * call parseLink with the header text, then read the pagination getters. getResults can be called
 * at any time and rebuilds the list on each call.
 */
package io.confluent.connect.servicenow.rest.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceNowTableResponse {

  private static final Logger log = LoggerFactory.getLogger(ServiceNowTableResponse.class);

  private static final ObjectMapper mapper = new ObjectMapper();

  private JsonNode result;

  private String paginationQuery;

  private Long paginationOffset;

  private long batchSize;

  private Pattern headerPattern;

  private String timestampColumn;

  private String idColumn;


  public ServiceNowTableResponse(
      String response,
      long batchSize,
      Pattern headerPattern,
      String timestampColumn,
      String idColumn) {
    try {
      this.result = mapper.readTree(response);
      this.batchSize = batchSize;
      this.headerPattern = headerPattern;
      this.timestampColumn = timestampColumn;
      this.idColumn = idColumn;
    } catch (IOException ioe) {
      throw new ConnectException("Could not parse the ServiceNow response because of", ioe);
    } catch (IllegalArgumentException iea) {
      // The result is left null here, so getResults returns an empty list instead of failing.
      result = null;
    }
  }

  public String getPaginationQuery() {
    return paginationQuery;
  }

  public Long getPaginationOffset() {
    return paginationOffset;
  }

  /**
   * Decodes the link text; if the pattern matches, group 1 becomes the query and group 2 the
   * numeric offset, and if nothing matches both stay unset.
   */
  public void parseLink(String links) {
    try {
      String decodedLinks = URLDecoder.decode(links, StandardCharsets.UTF_8.name());

      Matcher m = headerPattern.matcher(decodedLinks);

      if (m.find()) {
        paginationQuery = m.group(1);
        paginationOffset = Long.parseLong(m.group(2));
        int resultSize = getResults().size();
        // A short page means fewer rows came back than were requested, so the offset is moved
        // back. For example, offset 200, batch 100 and 60 usable records give 200 - 100 + 60 =
        // 160. The count leaves out rows that getResults drops for being empty or having no
        // timestamp.
        if (resultSize < batchSize) {
          log.warn("Incomplete response received. Changing offset...");
          // Fix offset so that we don't miss records if we got an incomplete response
          paginationOffset = paginationOffset - batchSize + resultSize;
        }
      }

    } catch (UnsupportedEncodingException ex) {
      log.error("Could not decode the link URL {}", links, ex);
      throw new ConnectException(String.format("Could not decode the link URL %s", links), ex);
    }
  }

  public List<ServiceNowRecord> getResults() {
    List<ServiceNowRecord> res = new ArrayList<>();
    if (result == null) {
      log.warn(
          "There was no ServiceNow data found in the response because the parsed result was null;");
      return res;
    }
    JsonNode parent = result.get("result");
    if (parent == null) {
      log.warn("There was no ServiceNow data found in the response because the response was empty");
      return res;
    }


    // Rows that are empty or have no timestamp are skipped with a warning instead of failing the
    // whole page.
    for (JsonNode r : parent) {
      if (r == null || r.isEmpty()) {
        log.warn(
            "There was no ServiceNow data found in the response because the response result was null or empty");
        continue;
      }
      ServiceNowRecord serviceNowRecord = new ServiceNowRecord(r, this.timestampColumn, this.idColumn);
      if (serviceNowRecord.getTimestamp() == null) {
        log.warn(
            "There was no timestamp field found in the serviceNowRecord {}",
            serviceNowRecord.getID()
        );
        continue;
      }
      res.add(serviceNowRecord);
    }
    // An empty list here can also mean that every row was skipped.
    if (res.isEmpty()) {
      log.warn(
          "There was no ServiceNow data found in the response as the response contained an incorrect JSON structure");
    }
    return res;
  }
}
