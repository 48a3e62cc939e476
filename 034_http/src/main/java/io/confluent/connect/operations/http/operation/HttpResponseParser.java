/*
 * Defines how a successful response entity becomes records. HttpOperation registers each parser
 * under the content types it lists and calls parseResponse on the match, which writes into the
 * operation's result.
 */
package io.confluent.connect.operations.http.operation;

import io.confluent.connect.operations.OperationResult;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;

public interface HttpResponseParser<ContextT extends HttpOperationContext<?>> {

  List<ContentType> supportedContentTypes();

  void parseResponse(
      HttpRequestBase request,
      HttpEntity responseEntity,
      OperationResult<ContextT> result
  ) throws IOException, InterruptedException;
}
