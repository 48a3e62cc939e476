/*
 * Creates one FtpsOutputStream per file path, each with its own FtpsStorage built from the shared
 * connector config.
 */
package io.confluent.connect.ftps.sink.storage;

import io.confluent.connect.ftps.FtpsSinkConnectorConfig;
import io.confluent.connect.storage.common.util.StringUtils;

public class FtpsOutputStreamProvider {

  private final FtpsSinkConnectorConfig config;

  public FtpsOutputStreamProvider(FtpsSinkConnectorConfig config) {
    this.config = config;
  }

  public FtpsOutputStream createOutputStream(String filePath) {
    // Blank paths are rejected before any storage or stream is created.
    if (StringUtils.isBlank(filePath)) {
      throw new IllegalArgumentException("Path can not be empty!");
    }
    return new FtpsOutputStream(filePath, config);
  }

  public FtpsSinkConnectorConfig conf() {
    return config;
  }
}
