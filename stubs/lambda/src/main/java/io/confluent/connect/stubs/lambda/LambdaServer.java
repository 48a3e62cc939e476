/*
 * Stand-in for the AWS Lambda service API (no Lambda emulator is served by a registry reachable
 * here), for the Lambda sink in 006_lambda. It runs functions registered in Java by name
 * (JSON text in, JSON text out), on the JDK's built-in server, speaking the REST-JSON protocol of
 * the AWS SDK:
 *   GET  /2015-03-31/functions/{name} -> {"Configuration": {"FunctionName", "FunctionArn", ...}}
 *   POST /2015-03-31/functions/{name}/invocations, header X-Amz-Invocation-Type:
 *        RequestResponse (default) runs the function -> 200 with its output; a function that
 *          throws -> 200 with header X-Amz-Function-Error: Unhandled and {"errorMessage","errorType"}
 *        Event queues the run -> 202;  DryRun checks the function only -> 204
 *        a payload that is not JSON -> 400 InvalidRequestContentException
 *   an unknown function -> 404 ResourceNotFoundException (header x-amzn-ErrorType).
 * Request signatures are not checked. Run: java LambdaServer [port [host]] (default 9001 on
 * 127.0.0.1), serving one function, "echo", that returns its payload. See README.md, "Stand-ins".
 */
package io.confluent.connect.stubs.lambda;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LambdaServer implements AutoCloseable {

  private static final Pattern PATH =
      Pattern.compile("^/2015-03-31/functions/([^/]+)(/invocations)?/?$");
  /** The region of the credential scope: Credential=KEY/DATE/REGION/lambda/aws4_request. */
  private static final Pattern REGION = Pattern.compile("Credential=[^/]*/[^/]*/([^/]+)/");

  private final ObjectMapper mapper = new ObjectMapper();
  private final HttpServer server;
  private final Map<String, UnaryOperator<String>> functions = new ConcurrentHashMap<>();
  private final ExecutorService events = Executors.newSingleThreadExecutor();

  public LambdaServer(String host, int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(host, port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /** Serves a function under a name; its exceptions are the function's errors. */
  public void register(String name, UnaryOperator<String> function) {
    functions.put(name, function);
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public String endpoint() {
    return "http://" + server.getAddress().getHostString() + ":" + port();
  }

  /** Stops taking requests after the queued Event runs are done (5 seconds at most). */
  @Override
  public void close() {
    server.stop(0);
    events.shutdown();
    try {
      events.awaitTermination(5, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
      String method = exchange.getRequestMethod();
      if (!path.matches()) {
        error(exchange, 404, "UnknownOperationException", "Unknown operation");
        return;
      }
      String name = URLDecoder.decode(path.group(1), StandardCharsets.UTF_8);
      UnaryOperator<String> function = functions.get(name);
      boolean invoke = path.group(2) != null;
      if (function == null) {
        error(exchange, 404, "ResourceNotFoundException", "Function not found: " + name);
      } else if (!invoke && "GET".equals(method)) {
        getFunction(exchange, name);
      } else if (invoke && "POST".equals(method)) {
        invoke(exchange, function);
      } else {
        error(exchange, 405, "MethodNotAllowedException", method + " is not allowed here");
      }
    }
  }

  private void getFunction(HttpExchange exchange, String name) throws IOException {
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    Matcher region = REGION.matcher(authorization == null ? "" : authorization);
    ObjectNode answer = mapper.createObjectNode();
    // The ARN's account is all zeros and Runtime and State are fixed, whatever the function;
    // Lambda reports the function's own values.
    answer.putObject("Configuration").put("FunctionName", name)
        .put("FunctionArn", "arn:aws:lambda:" + (region.find() ? region.group(1) : "us-east-1")
            + ":000000000000:function:" + name)
        .put("Runtime", "java17").put("State", "Active");
    send(exchange, 200, answer.toString());
  }

  private void invoke(HttpExchange exchange, UnaryOperator<String> function) throws IOException {
    String payload = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    if (payload.isEmpty()) {
      payload = "{}";
    }
    try {
      mapper.readTree(payload);
    } catch (IOException e) {
      error(exchange, 400, "InvalidRequestContentException",
          "Could not parse request body into json: " + e.getMessage());
      return;
    }
    String type = exchange.getRequestHeaders().getFirst("X-Amz-Invocation-Type");
    if ("DryRun".equals(type)) {
      exchange.sendResponseHeaders(204, -1);
    } else if ("Event".equals(type)) {
      String input = payload;
      // Event runs go one at a time, in order, and a failing one is not retried; Lambda retries
      // failed asynchronous runs twice by default.
      events.submit(() -> {
        try {
          function.apply(input);
        } catch (RuntimeException e) {
          // An asynchronous run's error is not returned to the caller.
        }
      });
      exchange.sendResponseHeaders(202, -1);
    } else {
      // Always $LATEST, since a Qualifier query parameter is ignored, where Lambda runs and
      // reports the version it names.
      exchange.getResponseHeaders().set("X-Amz-Executed-Version", "$LATEST");
      String output;
      try {
        output = function.apply(payload);
      } catch (RuntimeException e) {
        exchange.getResponseHeaders().set("X-Amz-Function-Error", "Unhandled");
        // errorType is the simple class name and no stackTrace is given; Lambda's Java runtime
        // gives the full class name and a stack trace.
        output = mapper.createObjectNode().put("errorMessage", String.valueOf(e.getMessage()))
            .put("errorType", e.getClass().getSimpleName()).toString();
      }
      send(exchange, 200, output == null ? "null" : output);
    }
  }

  private void error(HttpExchange exchange, int status, String type, String message)
      throws IOException {
    exchange.getResponseHeaders().set("x-amzn-ErrorType", type);
    send(exchange, status, mapper.createObjectNode().put("Type", "User")
        .put("message", message).toString());
  }

  private static void send(HttpExchange exchange, int status, String json) throws IOException {
    byte[] body = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 9001;
    String host = args.length > 1 ? args[1] : "127.0.0.1";
    LambdaServer server = new LambdaServer(host, port);
    server.register("echo", payload -> payload);
    System.out.println("Lambda stand-in listening on " + server.endpoint()
        + " with the function 'echo'");
  }
}
