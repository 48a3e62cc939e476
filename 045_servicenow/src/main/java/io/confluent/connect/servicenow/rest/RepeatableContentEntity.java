/*
 * Exposes Google HTTP client StreamingContent as an Apache HttpClient entity that can be written
 * to a stream but never read as one, with its length fixed at construction.
 */
package io.confluent.connect.servicenow.rest;

import com.google.api.client.http.HttpContent;
import com.google.api.client.util.StreamingContent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

public class RepeatableContentEntity extends AbstractHttpEntity {

    private final long contentLength;
    private final StreamingContent streamingContent;

    RepeatableContentEntity(long contentLength, StreamingContent streamingContent) {
        this.contentLength = contentLength;
        this.streamingContent = streamingContent;
    }

    @Override
    public InputStream getContent() {
        // Content is produced only through writeTo; asking for an InputStream always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public long getContentLength() {
        return contentLength;
    }

    @Override
    public boolean isRepeatable() {
        // Repeatability comes from the wrapped content's retrySupported flag, and the cast
        // requires that content to also be an HttpContent.
        return ((HttpContent)streamingContent).retrySupported();
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // A declared length of zero writes nothing, even if content is present.
        if (contentLength != 0) {
            streamingContent.writeTo(out);
        }
    }

}
