/*
 * Starts node with an inline script that loads a globally installed npm module, builds a server
 * from the JSON options and listens on a free loopback port. before() reads the port the script
 * prints, endpoint() turns it into a URL and after() destroys the process. endpoint() gives a
 * usable address only after before() has returned; until then the port is 0.
 */
package io.confluent.connect.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;

/**
 * A server from a globally installed npm package (`npm install -g NAME`, e.g. dynalite or
 * kinesalite) whose module exports `options -> http.Server`, run by node on 127.0.0.1 at a free port
 * for tests, to use as a JUnit {@code @ClassRule}. The server ends with the test JVM: it exits when
 * its standard input closes.
 */
public class LocalNpmServer extends ExternalResource {

  /**
   * Listening on port 0 lets the operating system pick a free port, and the callback prints it as
   * the first and only line on standard output.
   */
  private static final String SCRIPT = "const root = require('child_process').execSync('npm root -g')"
      + ".toString().trim();"
      + "const server = require(root + '/' + process.argv[1])(JSON.parse(process.argv[2]));"
      + "server.listen(0, '127.0.0.1', () => console.log(server.address().port));"
      + "process.stdin.on('end', () => process.exit()); process.stdin.resume();";

  private final String module;
  private final String options;
  /**
   * Set by before(); after() and endpoint() rely on it having run.
   */
  private Process process;
  private int port;

  /** options: the module's options as JSON, e.g. {"createTableMs": 0}. */
  public LocalNpmServer(String module, String options) {
    this.module = module;
    this.options = options;
  }

  @Override
  protected void before() throws Throwable {
    // Standard error goes to the test's own output so node's failures stay visible, while standard
    // output is piped to read the port.
    process = new ProcessBuilder("node", "-e", SCRIPT, module, options)
        .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    BufferedReader out = new BufferedReader(
        new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    // Blocks until the script prints the port, or returns null when node exits without printing
    // anything.
    String line = out.readLine();
    if (line == null) {
      // Gives node up to ten seconds to exit before the failure is reported.
      process.waitFor(10, TimeUnit.SECONDS);
      throw new IllegalStateException("node could not start the npm package '" + module
          + "'; install it with: npm install -g " + module);
    }
    // Any other first line, such as a log message from the module, makes parseInt throw
    // NumberFormatException.
    port = Integer.parseInt(line.trim());
  }

  @Override
  protected void after() {
    // Requires before() to have started the process, since process is null until then.
    process.destroy();
  }

  public String endpoint() {
    return "http://127.0.0.1:" + port;
  }
}
