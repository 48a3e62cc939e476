/*
 * Helpers for HTTP responses: a 2xx status check, and a reader that joins a response body into one
 * string, with a fixed message when there is no body.
 */
package io.confluent.connect.http.writer;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;

class WriterUtil {
  static final String NO_CONTENT_MSG = "Response with no content";

  static boolean isSuccess(int status) {
    // Accepts 200 through 299 inclusive; 199 and 300 both fail.
    return status > 199 && status < 300;
  }

  static String getResponseContentAsString(CloseableHttpResponse httpResponse)
      throws IOException {
    final HttpEntity entity = httpResponse.getEntity();
    // A response without an entity yields the fixed no-content message, not an empty string.
    return entity == null
        ? NO_CONTENT_MSG
        : handleStream(entity.getContent());
  }

  private static String handleStream(final @Nullable InputStream stream) throws IOException {
    final StringBuilder stringBuilder = new StringBuilder();
    if (stream != null) {
      try (final BufferedReader in =
               new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
        String inputLine;
        // readLine drops line breaks, so a body of "a\nb" becomes "ab".
        while ((inputLine = in.readLine()) != null) {
          stringBuilder.append(inputLine);
        }
      } catch (final EOFException e) {
        stringBuilder.append(WriterUtil.NO_CONTENT_MSG);
      }
    }
    return stringBuilder.toString();
  }
}
