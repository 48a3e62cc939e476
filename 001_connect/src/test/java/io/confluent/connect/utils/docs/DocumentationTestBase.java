/*
 * Writes generated reStructuredText documentation into files under a "docs" directory and adds a
 * reusable licensing section to a document being built. Subclasses build an RstDocument and pass
 * it, or its rendered string, to generate, which checks that the directory exists before writing
 * the text as UTF-8. addConnectorLicensingContent appends an anchor, a heading, paragraphs, a code
 * block and a note to the caller's document in a fixed order, and shows each property under a
 * prefix that ends with a dot.
 */
package io.confluent.connect.utils.docs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for generating documentation for a connector.
 */
public abstract class DocumentationTestBase {
  
  /**
   * The logger is named after the concrete subclass, because getClass() is resolved at runtime in
   * the constructor.
   */
  protected final Logger log;
  
  public DocumentationTestBase() {
    this.log = LoggerFactory.getLogger(getClass());
  }
  
  /**
   * Renders the builder with toString and delegates, so both overloads write files the same way.
   */
  protected void generate(String relativePath, RstDocument rst) throws IOException {
    generate(relativePath, rst.toString());
  }
  
  protected void generate(String relativePath, String content) throws IOException {
    Path docsPath = Paths.get("docs");
    
    // Fails before any file is opened; "docs" is resolved against the working directory and is
    // never created here.
    if (!Files.exists(docsPath) || !Files.isDirectory(docsPath)) {
      Path missing = docsPath.toAbsolutePath();
      throw new IOException("Unable to write to documentation file " + relativePath + " because the '"
          + missing + "' directory does not exist");
    }
    
    Path path = Paths.get("docs", relativePath).toAbsolutePath();
    File file = path.toAbsolutePath().toFile();
    
    log.info("Writing documentation at {}", path);
    // Truncates any existing file, and try-with-resources closes the writer even if append throws.
    try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
      // Write the content.
      writer.append(content);
    }
    
    log.info("Updated documentation at {}", path);
  }
  
  protected void addConnectorLicensingContent(RstDocument rst, String anchor, String configPrefix) {
    // Normalizes the prefix, so "license" becomes "license." and later concatenation gives
    // "license.bootstrap.servers"; a null prefix throws a NullPointerException here.
    if (!configPrefix.endsWith(".")) {
      configPrefix += ".";
    }
    
    // The anchor gives linkToAnchor(text, anchor) calls elsewhere a valid target for this section.
    rst.anchor(anchor);
    rst.heading3("Confluent Licensing");
    rst.newLine();
    
    rst.line("The connector requires a |cpe| license, which is stored inside Kafka in a topic. "
        + "The connector must be configured with Kafka client configuration properties so that it "
        + "can connect to Kafka and validate the license.");
    rst.line("To configure the clients used for the license topic add the standard producer, "
        + "consumer, and topic configuration properties to the connector properties, prefixed with ``"
        + configPrefix + "``.");
    rst.line("Do not specify the serializers and deserializers. If specified here, they will be "
        + "ignored.");
    rst.newLine();
    
    rst.line("If the connector does not exist, you might need to create the license topic.");
    rst.line("This allows you to override the replication factor and other topic configuration "
        + "properties using the same ``" + configPrefix + "`` prefix.");
    rst.line("You cannot override the cleanup policy of a topic because the topic always has a "
        + "single partition and is compacted.");
    rst.newLine();
    
    rst.line("For example, here's an example of the licensing-related properties that should be "
        + "included in the connector configuration:");
    // The first Block.line emits the blank line after the directive, each line is indented by
    // three spaces, and end() closes the block with a newline.
    rst.codeBlock("bash") .line("confluent.license=") .line(configPrefix + "bootstrap.servers"
        + "=localhost:9092") .end();
    rst.line("Set the ``confluent.license`` property with the license you get from Confluent "
        + "support, or leave it blank for a 30-day trial.");
    rst.newLine();
    
    // note() leaves ".. note::" unterminated; the first line call supplies that newline, so the
    // indented text follows the directive directly.
    rst.note() .line("When using a Kafka cluster as destination with fewer than three brokers (e.g., "
        + "when testing locally) you should set the ``" + configPrefix + "replication.factor`` "
        + "property to ``1``.") .end();
    rst.newLine();
    
    rst.line("Other properties have defaults but can be specified as needed.");
    // These lines end in single newlines, so reStructuredText joins them into one paragraph.
    rst.line("For example, the ``" + configPrefix + "client.id" + "`` property defaults to ");
    rst.line("the name of the connector with ``-licensing`` suffix. ");
    rst.line("Specify the configurations settings for brokers that require SSL or SASL for client "
        + "connections here.");
    rst.newLine();
    
    rst.line("If necessary, you can override producer-specific properties by using the ``"
        + configPrefix + "producer.`` and you can override consumer-specific properties with the ``"
        + configPrefix + "consumer.`` prefix.");
    rst.newLine();
  }
  
}
