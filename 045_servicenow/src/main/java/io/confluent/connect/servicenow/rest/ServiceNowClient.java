/*
 * Talks to the ServiceNow Table API for one configured table. The nested builder creates a client,
 * which derives the table URL and fixes per-request timeouts and JSON parsing. Unless a transport
 * is supplied, it builds an Apache-backed one with basic, proxy and optional mutual TLS
 * credentials. It then sends a one-row GET, so an unreachable endpoint fails at build time. Every
 * request goes through executeRequest, which retries IOExceptions with backoff and builds a fresh
 * request for each attempt; get throws on error statuses and hibernation pages, while put, post
 * and simplePut return any status.
 */
package io.confluent.connect.servicenow.rest;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.jackson2.JacksonFactory;

import io.confluent.connect.servicenow.ServiceNowConnectorConfig;
import io.confluent.connect.servicenow.rest.model.InstanceHibernatingException;
import io.confluent.connect.servicenow.rest.model.ServiceNowException;
import io.confluent.connect.servicenow.rest.model.ServiceNowResponse;
import io.confluent.connect.servicenow.rest.model.ServiceNowTableRequest;
import io.confluent.connect.servicenow.rest.model.ServiceNowTableResponse;
import io.confluent.connect.utils.retry.BackoffPolicies;
import io.confluent.connect.utils.retry.RetryCondition;
import io.confluent.connect.utils.retry.RetryPolicy;
import io.confluent.connect.utils.retry.RetryPolicyException;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceNowClient {
    private static final Logger log = LoggerFactory.getLogger(ServiceNowClient.class);
    private static final JsonFactory JSON_FACTORY = new JacksonFactory();
    /**
     * Either phrase appearing in a response body marks the instance as hibernating; get checks for
     * both.
     */
    private static final String YOUR_INSTANCE_IS_HIBERNATING = "Your instance is hibernating";
    private static final String INSTANCE_HIBERNATING_PAGE = "Instance Hibernating page";
    private final ServiceNowConnectorConfig config;
    private final HttpRequestFactory requestFactory;
    private final RetryPolicy requestRetryPolicy;
    private final GenericUrl baseUrl;
    private final Pattern responseheaderPattern;
    private final String timestampColumn;
    private final String idColumn;

    /**
     * Order matters here: baseUrl must be set before createHttpTransport scopes credentials to its
     * host and port. The request factory, retry policy and pattern must all exist before
     * checkConnectivity sends the first request.
     */
    private ServiceNowClient(
        ServiceNowConnectorConfig config,
        HttpTransport httpTransport,
        String timestampColumn,
        String idColumn
    ) {
        this.config = config;
        // The instance value is concatenated as given, so it needs a trailing slash: an instance
        // ending in '/' and table incident give <instance>api/now/table/incident.
        this.baseUrl = new GenericUrl(this.config.instance() + "api/now/table/" + this.config.tableName());

        if (httpTransport == null) {
            httpTransport = createHttpTransport();
        }

        // The initializer runs for every request this factory builds, so each retry attempt gets
        // the same parser, configured timeouts and JSON content type.
        this.requestFactory = httpTransport.createRequestFactory(request -> {
            request.setParser(new JsonObjectParser(JSON_FACTORY));
            request.setConnectTimeout(config.connectionTimeout());
            request.setReadTimeout(config.readTimeout());
            request.setWriteTimeout(config.writeTimeout());
            request.getHeaders().setContentType("application/json");
        });

        // Only IOExceptions match the retry condition; they are retried up to the configured count
        // with jittered exponential delays starting around one second and capped at one hour.
        this.requestRetryPolicy = RetryPolicy.builder()
            .maxRetries(config.requestRetry())
            .when(
                RetryCondition.retryOn(IOException.class)
            )
            .backoffPolicy(
                BackoffPolicies.exponentialJitter(
                    Duration.ofSeconds(1),
                    Duration.ofHours(1)
                )
            )
            .build();

        this.timestampColumn = timestampColumn;
        this.idColumn = idColumn;
        // Matches a Link header whose next URL orders by the timestamp column: group 1 captures
        // the query before ^ORDERBY, group 2 the offset. With sys_updated_on, a next link holding
        // sysparm_query=active=true^ORDERBYsys_updated_on&sysparm_limit=100&sysparm_offset=200
        // yields active=true and 200. The column name is inserted as regex text.
        this.responseheaderPattern = Pattern.compile(".*<.*sysparm_query=(.*)\\^ORDERBY" + timestampColumn + "&sysparm_limit=\\d+&sysparm_offset=(\\d+)>;rel=\\\"next\\\"");

        checkConnectivity();

    }

    private HttpTransport createHttpTransport() {
        HttpClientBuilder clientBuilder = HttpClients.custom();
        CredentialsProvider credentials = new BasicCredentialsProvider();

        // Instance credentials are scoped to the table URL's host and port, so they are offered
        // only to that server and not to the proxy.
        credentials.setCredentials(
                new AuthScope(
                        this.baseUrl.getHost(),
                        this.baseUrl.getPort()
                ),
                new UsernamePasswordCredentials(
                        this.config.username(),
                        this.config.password().value()
                )
        );

        if (this.config.useProxy()) {
            HttpHost proxy = new HttpHost(this.config.getProxy().getHost(), this.config.getProxy().getPort());
            log.debug("HttpTransport uses proxy with address {}", proxy);

            clientBuilder.setProxy(proxy);

            // Proxy credentials go into the same provider under the proxy's own scope, and only
            // when a proxy is in use.
            if (this.config.useProxyAuth()) {
                credentials.setCredentials(
                        new AuthScope(
                                proxy
                        ),
                        new UsernamePasswordCredentials(
                                this.config.proxyUser(),
                                this.config.proxyPassword().value()
                        )
                );
            }
        }

        if (this.config.useMtls()) {
            log.debug("Mutual TLS auth is enabled in config");
            clientBuilder.setSSLContext(sslContext());
        }

        clientBuilder.setDefaultCredentialsProvider(credentials);

        return new RepeatableApacheHttpTransport(
                clientBuilder.build()
        );
    }

    private SSLContext sslContext() {
        try {
            // The keystore password serves as both the store password and the private key
            // password, so the key must share it. Any failure loading either file or building the
            // context becomes a ConnectException.
            SSLContext sslContext = SSLContexts.custom()
                    .loadKeyMaterial(
                        new File(this.config.keystorePath()),
                            this.config.keystorePassword().value().toCharArray(),
                            this.config.keystorePassword().value().toCharArray()
                    )
                    .loadTrustMaterial(
                        new File(this.config.truststorePath()),
                            this.config.truststorePassword().value().toCharArray()
                    )
                    .build();

            return sslContext;
        } catch (Exception e) {
            throw new ConnectException("Error occurred in configuring mutual TLS.", e);
        }
    }

    /**
     * The query is appended directly to the table URL, so it must carry its own leading '?'. The
     * body and paging pattern go to ServiceNowTableResponse.
     */
    public ServiceNowTableResponse getObjects(String query, long batchSize) {
        GenericUrl url = new GenericUrl(
            baseUrl.toString() + query
        );
        log.debug("Launch HTTP request to following URL: {}", url.getRawPath());

        ServiceNowResponse response = get(url);
        Object links = response.response().getHeaders().get("link");

        String temp = response.body();
        ServiceNowTableResponse tableResponse = new ServiceNowTableResponse(
            temp,
            batchSize,
            this.responseheaderPattern,
            this.timestampColumn,
            this.idColumn
        );
        if (links != null) {
            // This is the case where we are paginating through the results
            tableResponse.parseLink(links.toString());
        }
        return tableResponse;
    }

    /**
     * A request with a sys ID targets <table URL>/<sys ID>; without one it targets the table URL
     * itself. The HTTP method name comes from the request's requestMethod enum.
     */
    public ServiceNowResponse put(ServiceNowTableRequest request) {
        GenericUrl url;
        if (request.sysID() != null) {
            url = new GenericUrl(
                    baseUrl.toString()
                            + "/"
                            + request.sysID()
            );
        } else{
            url = baseUrl;
        }
        log.debug("Launch HTTP request to following URL: {}", url.getRawPath());
        return doRequest(request.requestMethod().name(), url, request.body());
    }

    /**
     * Only a RetryPolicyException is rewrapped with a reachability message; ServiceNowException
     * and InstanceHibernatingException from get pass through unchanged.
     */
    public void checkConnectivity() {
        log.debug("Check connectivity of url: {}", baseUrl);
        GenericUrl url = new GenericUrl(
                baseUrl.toString() + "?sysparm_limit=1"
        );
        log.debug("Launch HTTP request to following URL: {}", url.getRawPath());

        try {
            get(url);
        } catch (RetryPolicyException e) {
            throw new ConnectException(url + " is not reachable. Please check the endpoint or network connection", e);
        }
    }

    /**
     * Unlike post, simplePut and doRequest, this keeps the Google client's default of throwing on
     * an error status. Such a status raises HttpResponseException, which is an IOException, and so
     * is retried.
     */
    public ServiceNowResponse get(GenericUrl url) {
        ServiceNowResponse response = executeRequest(requestBuilder("GET", url, null));
        if (!response.response().isSuccessStatusCode()) {
            throw new ServiceNowException(response.body());
        }
        // Hibernation is detected from body text, and only on responses that have already passed
        // the status check.
        if (response.body().contains(YOUR_INSTANCE_IS_HIBERNATING) || response.body().contains(INSTANCE_HIBERNATING_PAGE)) {
            throw new InstanceHibernatingException(response.body());
        }
        return response;
    }

    /**
     * Error statuses are returned instead of thrown, so they are not retried; simplePut below
     * works the same way.
     */
    public ServiceNowResponse post(GenericUrl url, HttpContent content) {
        Supplier<HttpRequest> builder = requestBuilder("POST", url, content);
        return executeRequest(() -> builder.get().setThrowExceptionOnExecuteError(false));
    }

    public ServiceNowResponse simplePut(GenericUrl url, HttpContent content) {
        Supplier<HttpRequest> builder = requestBuilder("PUT", url, content);
        return executeRequest(() -> builder.get().setThrowExceptionOnExecuteError(false));
    }

    /**
     * Returns a supplier rather than a request so executeRequest can build a new HttpRequest, with
     * the factory initializer applied, for each attempt. Method and URL are checked once, when the
     * supplier is made; content may be null.
     */
    private Supplier<HttpRequest> requestBuilder(
        String method,
        GenericUrl url,
        HttpContent content
    ) {
        Objects.requireNonNull(method, "method may not be null");
        Objects.requireNonNull(url, "URL may not be null");
        log.debug("Calling {} on {}", method, url);
        return () -> {
            try {
                return requestFactory.buildRequest(method, url, content);
            } catch (IOException e) {
                // ConnectException is not an IOException, so a failure to build a request does not
                // match the retry condition.
                throw new ConnectException("Exception encountered while calling ServiceNow", e);
            }
        };
    }

    private ServiceNowResponse doRequest(String method, GenericUrl url, String body) {
        // A null body sends no content. ByteArrayContent can be written again on retry. A
        // non-success status is returned to the caller, not thrown and retried.
        Supplier<HttpRequest> builder = requestBuilder(
            method,
            url,
            body != null ? ByteArrayContent.fromString("application/json", body) : null
        );
        return executeRequest(() -> builder.get().setThrowExceptionOnExecuteError(false));
    }

    /**
     * Each attempt calls the supplier, executes the request and logs its status at debug. A
     * non-success status is also logged at info before the response is wrapped.
     */
    private ServiceNowResponse executeRequest(Supplier<HttpRequest> request) {

        return requestRetryPolicy.call("send request to ServiceNow",
            () -> {
                HttpRequest httpRequest = request.get();
                HttpResponse response = httpRequest.execute();
                log.debug(
                    "Request {} {} returned {}",
                    httpRequest.getRequestMethod(),
                    httpRequest.getUrl(),
                    response.getStatusCode()
                );
                if (!response.isSuccessStatusCode()) {
                    log.info(
                        "Request {} {} returned {} {}",
                        httpRequest.getRequestMethod(),
                        httpRequest.getUrl(),
                        response.getStatusCode(),
                        response.getStatusMessage()
                    );
                }

                return ServiceNowResponse.of(response);
            }
        );
    }

    public static ServiceNowClientBuilder builder() {
        return new ServiceNowClientBuilder();
    }

    /**
     * httpTransport may be left unset, in which case the client builds its own transport from
     * config.
     */
    public static class ServiceNowClientBuilder {

        private ServiceNowConnectorConfig config;
        private HttpTransport httpTransport;
        private String timestampColumn;
        private String idColumn;

        public ServiceNowClientBuilder config(ServiceNowConnectorConfig config) {
            this.config = config;
            return this;
        }

        public ServiceNowClientBuilder timestampColumn(String timestampColumn) {
            this.timestampColumn = timestampColumn;
            return this;
        }

        public ServiceNowClientBuilder idColumn(String idColumn) {
            this.idColumn = idColumn;
            return this;
        }

        public ServiceNowClientBuilder httpTransport(HttpTransport httpTransport) {
            this.httpTransport = httpTransport;
            return this;
        }

        /**
         * config is required. Missing columns default to sys_updated_on and sys_id, which are
         * written back into the builder and also shape the paging pattern.
         */
        public ServiceNowClient build() {
            Objects.requireNonNull(config, "`ServiceNowConnectorConfig` cannot be `null`");
            if (timestampColumn == null) {
                this.timestampColumn = "sys_updated_on";
            }
            if (idColumn == null) {
                this.idColumn = "sys_id";
            }

            return new ServiceNowClient(config, httpTransport, timestampColumn, idColumn);
        }
    }
}
