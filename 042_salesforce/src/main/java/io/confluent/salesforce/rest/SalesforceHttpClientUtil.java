/*
 * Builds the HTTP client and does the GET-and-parse calls for the Salesforce REST API.
 * httpClientBuilder applies the shared proxy settings, adding proxy credentials only when an auth
 * scheme other than NONE is chosen. getAndParse runs a GET through a given request factory and
 * turns an IOException into a ConnectException naming the URL.
 */
package io.confluent.salesforce.rest;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequestFactory;

import io.confluent.salesforce.common.SalesforceCommonConnectorConfig;
import io.confluent.salesforce.common.SalesforceCommonConnectorConfig.ProxyAuthScheme;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.kafka.connect.errors.ConnectException;

/**
 * HTTP client set-up for the REST calls to Salesforce, through the configured proxy.
 */
public class SalesforceHttpClientUtil {

  public static HttpClientBuilder httpClientBuilder(SalesforceCommonConnectorConfig config) {
    HttpClientBuilder builder = HttpClientBuilder.create();
    if (config.useHttpProxy()) {
      // httpProxyHostAndPort is non-null here because useHttpProxy was just checked.
      HttpHost proxy = new HttpHost(config.httpProxyHostAndPort().getHost(),
          config.httpProxyHostAndPort().getPort());
      builder.setProxy(proxy);
      ProxyAuthScheme scheme = config.httpProxyAuthScheme();
      if (scheme != ProxyAuthScheme.NONE) {
        BasicCredentialsProvider credentials = new BasicCredentialsProvider();
        // Credentials are scoped to the proxy host only; NTLM gets NTCredentials with no
        // workstation or domain, and BASIC gets plain user and password credentials.
        credentials.setCredentials(new AuthScope(proxy), scheme == ProxyAuthScheme.NTLM
            ? new NTCredentials(config.httpProxyUsername(), config.httpProxyPassword(), null, null)
            : new UsernamePasswordCredentials(config.httpProxyUsername(), config.httpProxyPassword()));
        builder.setDefaultCredentialsProvider(credentials);
      }
    }
    return builder;
  }

  public static <T> T getAndParse(HttpRequestFactory requestFactory, GenericUrl url, Class<T> type) {
    try {
      return requestFactory.buildGetRequest(url).execute().parseAs(type);
    } catch (IOException e) {
      throw new ConnectException("Failed to read " + url, e);
    }
  }
}
