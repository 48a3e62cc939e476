/*
 * Configuration for the schemaless JSON source connector, parsed from the given originals against
 * the shared definition plus connector-specific entries.
 */
package io.confluent.connect.sftp.source;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;

public class SftpSchemaLessJsonSourceConnectorConfig extends AbstractSftpSourceConnectorConfig {
  public SftpSchemaLessJsonSourceConnectorConfig(Map<?, ?> originals) {

    super(conf(), originals);
  }

  public static final ConfigDef conf() {
    return appendConnectorSpecificConfigDef(config());
  }

  public static void main(String[] args) {
    System.out.println(config().toEnrichedRst());
  }
}
