/*
 * Asks a Salesforce instance which REST API versions it offers and returns the greatest one,
 * falling back to DEFAULT_VERSION when the list is empty. The single static method builds a Google
 * HTTP client over an Apache HttpClient configured from the connector config. It gives every
 * request a JSON parser and an exponential back-off for I/O failures, then fetches the version
 * listing and parses it into ApiVersion objects.
 */
package io.confluent.connect.salesforce;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpBackOffIOExceptionHandler;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.apache.v2.ApacheHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;

import io.confluent.salesforce.common.SalesforceCommonConnectorConfig;
import io.confluent.salesforce.rest.SalesforceHttpClientUtil;
import io.confluent.salesforce.rest.model.ApiVersion;
import io.confluent.salesforce.rest.model.ApiVersions;

import java.util.Collections;
import java.util.List;

import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SalesforceApiVersionUtil {
    public static final String DEFAULT_VERSION = "52.0";

    private static final Logger log = LoggerFactory.getLogger(SalesforceApiVersionUtil.class);
    private static final JsonFactory JSON_FACTORY = new JacksonFactory();


    /**
     * url must be the instance base URL with no path, because "/services/data/" is appended to it
     * as is.
     */
    public static String currentApiVersion(SalesforceCommonConnectorConfig config, String url) {
        HttpClientBuilder clientBuilder = SalesforceHttpClientUtil.httpClientBuilder(config);
        HttpTransport httpTransport = new ApacheHttpTransport(clientBuilder.build());

        HttpRequestFactory requestFactory = httpTransport.createRequestFactory(
                request -> {
                    request.setParser(new JsonObjectParser(JSON_FACTORY));
                    // The back-off is bounded by the configured maximum retry time.
                    // HttpBackOffIOExceptionHandler retries only when an IOException is thrown, so
                    // HTTP error statuses are not retried here.
                    ExponentialBackOff backoff = new ExponentialBackOff.Builder()
                            .setMaxElapsedTimeMillis((int) config.maxRequestRetryTimeMs())
                            .build();
                    request.setIOExceptionHandler(new HttpBackOffIOExceptionHandler(backoff));
                }
        );

        GenericUrl versionsUrl = new GenericUrl(url + "/services/data/");
        List<ApiVersion> apiVersions = SalesforceHttpClientUtil.getAndParse(requestFactory, versionsUrl, ApiVersions.class);

        // The reverse of ApiVersion's natural ordering puts the greatest version at index 0.
        // Sorting an empty list does nothing, so the check below still sees it empty.
        Collections.sort(apiVersions, Collections.reverseOrder());

        if (apiVersions.isEmpty()) {
            log.warn("No API versions found. Defaulting to {}", DEFAULT_VERSION);
            return DEFAULT_VERSION;
        }
        // The log message and the return value both read index 0 of the sorted list.
        log.debug("Using the version {}", apiVersions.get(0).version());
        return apiVersions.get(0).version();
    }
}
