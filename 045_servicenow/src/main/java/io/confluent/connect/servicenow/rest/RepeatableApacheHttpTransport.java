/*
 * Adapts Apache HttpClient to the Google HTTP client's HttpTransport. Each buildRequest call turns
 * an HTTP method name into the matching Apache request object for the URL. It then wraps that
 * object, with the client held by an ApacheHttpTransport, in a RepeatableApacheHttpRequest.
 */
package io.confluent.connect.servicenow.rest;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.apache.v2.ApacheHttpTransport;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;

public class RepeatableApacheHttpTransport extends HttpTransport {
    /**
     * Holds the HttpClient passed to the constructor; buildRequest reads it back through
     * getHttpClient for every request it builds.
     */
    private final ApacheHttpTransport apacheHttpTransport;

    public RepeatableApacheHttpTransport(HttpClient httpClient) {
        apacheHttpTransport = new ApacheHttpTransport(httpClient);
    }

    @Override
    protected LowLevelHttpRequest buildRequest(String method, String url) {
        // Method names are compared case-sensitively against the eight upper-case names below, so
        // a name such as "get" matches none of them.
        HttpRequestBase httpRequest = null;
        if (method.equals("DELETE")) {
            httpRequest = new HttpDelete(url);
        } else if (method.equals("GET")) {
            httpRequest = new HttpGet(url);
        } else if (method.equals("HEAD")) {
            httpRequest = new HttpHead(url);
        } else if (method.equals("PATCH")) {
            httpRequest = new HttpPatch(url);
        } else if (method.equals("POST")) {
            httpRequest = new HttpPost(url);
        } else if (method.equals("PUT")) {
            httpRequest = new HttpPut(url);
        } else if (method.equals("TRACE")) {
            httpRequest = new HttpTrace(url);
        } else if (method.equals("OPTIONS")) {
            httpRequest = new HttpOptions(url);
        }

        return new RepeatableApacheHttpRequest(apacheHttpTransport.getHttpClient(), httpRequest);
    }
}
