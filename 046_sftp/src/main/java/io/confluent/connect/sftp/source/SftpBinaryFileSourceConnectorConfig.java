/*
 * Configuration for the binary-file source: the shared SFTP source definition plus
 * connector-specific options, which main prints as RST documentation.
 */
package io.confluent.connect.sftp.source;

import java.util.Map;

public class SftpBinaryFileSourceConnectorConfig extends AbstractSftpSourceConnectorConfig {
  public SftpBinaryFileSourceConnectorConfig(Map<String, ?> settings) {
    super(appendConnectorSpecificConfigDef(config()), settings);
  }

  public static void main(String[] args) {
    System.out.println(config().toEnrichedRst());
  }
}
