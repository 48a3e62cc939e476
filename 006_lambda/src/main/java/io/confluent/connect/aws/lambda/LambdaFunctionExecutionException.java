/*
 * Carries a failed Lambda invocation's function name, record offsets and raw result. The sink task
 * can parse the failing responses through getResult, and toString can show the function error, the
 * returned payload and any decoded logs. Its message names only the function and the coordinates.
 */
package io.confluent.connect.aws.lambda;

import com.amazonaws.services.lambda.model.InvokeResult;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.kafka.connect.errors.ConnectException;

public class LambdaFunctionExecutionException extends ConnectException {

  private static final long serialVersionUID = 4341966717046562453L;
  private final String functionName;
  private final RecordCoordinates coordinates;
  private final InvokeResult result;

  public LambdaFunctionExecutionException(String functionName, RecordCoordinates coordinates, InvokeResult result) {
    super("Error executing lambda function " + functionName + " for records " + coordinates);
    this.functionName = functionName;
    this.coordinates = coordinates;
    this.result = result;
  }

  /**
   * Logs are appended only when the result carries a non-empty log result.
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("{ Error invoking lambda function : ").append(functionName).append(",");
    builder.append("Input Record Coordinates : ").append(coordinates).append(",");
    builder.append("Function Error : ").append(getFunctionalError()).append(",");
    builder.append("Error Message : ").append(getErrorMessage()).append(",");
    if (hasLogs()) {
      builder.append("Logs : ").append(getLogs()).append(" }");
    }
    return builder.toString();
  }

  private String getFunctionalError() {
    return result.getFunctionError();
  }

  private boolean hasLogs() {
    String log = result.getLogResult();
    return log != null && !log.isEmpty();
  }

  private String getLogs() {
    // The log result arrives Base64-encoded and is decoded here to UTF-8 text.
    String base64Log = result.getLogResult();
    byte[] rawBytes = Base64.getDecoder().decode(base64Log);
    return new String(rawBytes, StandardCharsets.UTF_8);
  }

  private String getErrorMessage() {
    // The function's error payload is read from the buffer's backing array as UTF-8 text.
    byte[] rawBytes = result.getPayload().array();
    return new String(rawBytes, StandardCharsets.UTF_8);
  }

  protected InvokeResult getResult() {
    return result;
  }
}
