/*
 * Static helpers for GitHub REST paging and timestamps. They read or set query parameters on URLs,
 * pick the "next" or "last" URL out of a Link response header, and convert between Date values and
 * UTC strings. Malformed URLs and unparseable dates become ConnectException. Each call builds its
 * own URIBuilder or SimpleDateFormat, so calls share no state.
 */
package io.confluent.connect.github;

import io.confluent.connect.utils.Strings;

import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GithubParserUtil {

  private static final Logger log = LoggerFactory.getLogger(GithubParserUtil.class);
  public static final String GITHUB_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssX";
  public static final String TIMEZONE = "UTC";

  /**
   * Takes the first "page" parameter, matched case-insensitively, and falls back to 1 when it is
   * absent; a non-numeric value makes Integer.parseInt throw NumberFormatException.
   */
  public static int getPageNoFromUrl(String url) {
    String pageNo = getQueryParam(url, "page");
    return pageNo != null ? Integer.parseInt(pageNo) : 1;
  }

  public static URIBuilder getURI(String url) {
    try {
      return new URIBuilder(url);
    } catch (URISyntaxException e) {
      throw new ConnectException("Exception occurred while parsing url", e);
    }
  }

  public static String parseNextPageUrl(String linkHeader) {
    return parseUrl(linkHeader, "next");
  }

  public static String parseLastPageUrl(String linkHeader) {
    return parseUrl(linkHeader, "last");
  }

  /**
   * Returns null for a null or empty header or when no link carries the relation; only the first
   * matching link is used.
   */
  private static String parseUrl(String linkHeader, String relation) {
    String nextPage = null;
    if (!Strings.isNullOrEmpty(linkHeader)) {
      // split up the link header in its links
      String[] links = linkHeader.split(",");

      // and finally walk through all the links
      for (String link : links) {
        if (link.contains(String.format("rel=\"%s\"", relation))) {
          link = link.split(";")[0].trim();
          nextPage = link.split(";")[0].substring(1, link.split(";")[0].length() - 1);
          break;
        }
      }
    }
    return nextPage;
  }

  public static String getQueryParam(String url, String param) {
    return getURI(url).getQueryParams().stream()
        .filter(it -> it.getName().equalsIgnoreCase(param))
        .findFirst()
        .map(NameValuePair::getValue)
        .orElse(null);
  }

  public static String addQueryParam(String url, String param, String value) {
    URIBuilder uriBuilder = getURI(url);
    // setParameter replaces an existing parameter of the same name, so page=2 is overwritten
    // rather than duplicated.
    return uriBuilder.setParameter(param, value).toString();
  }

  public static String addQueryParams(String url, Map<String, String> params) {
    URIBuilder uri = getURI(url);
    params.forEach(uri::setParameter);
    try {
      // build() is called only to turn an invalid URI into ConnectException; its result is
      // discarded and the builder's string form is returned.
      uri.build();
    } catch (URISyntaxException uriException) {
      throw new ConnectException("Error while generating url ", uriException);
    }
    return uri.toString();
  }

  public static String getIsoString(Date date) {
    // A fresh formatter per call, since SimpleDateFormat is not thread-safe; in UTC, epoch 0
    // formats as 1970-01-01T00:00:00Z.
    SimpleDateFormat dateTimeFormatter = new SimpleDateFormat(GITHUB_DATE_TIME_FORMAT);
    dateTimeFormatter.setTimeZone(TimeZone.getTimeZone(TIMEZONE));
    return dateTimeFormatter.format(date);
  }

  public static String getIsoString(Long milliseconds) {
    return getIsoString(new Date(milliseconds));
  }

  public static Date getDate(String dateString) {
    SimpleDateFormat dateTimeFormatter = new SimpleDateFormat(GITHUB_DATE_TIME_FORMAT);
    dateTimeFormatter.setTimeZone(TimeZone.getTimeZone(TIMEZONE));
    try {
      return dateTimeFormatter.parse(dateString);
    } catch (ParseException e) {
      // Falls back to a plain date such as 2020-01-31; if both parses fail, the ConnectException
      // wraps the second error.
      try {
        dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd");
        return dateTimeFormatter.parse(dateString);
      } catch (ParseException retryException) {
        throw new ConnectException(
            "Date was not formatted in the expected format yyyy-MM-dd'T'HH:mm:ssX", retryException);
      }
    }
  }
}
