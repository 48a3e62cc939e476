/*
 * Stand-in for the schema library's AvroDataConfig (that library is not served by any registry
 * reachable here). Apicurio Registry's AvroDataConfig reads the same keys: schemas.cache.config,
 * connect.meta.data and enhanced.avro.schema.support. See README.md, "Stand-ins".
 */
package io.confluent.connect.avro;

import java.util.Map;

public class AvroDataConfig extends io.apicurio.registry.utils.converter.avro.AvroDataConfig {

  public AvroDataConfig(Map<?, ?> props) {
    super(props);
  }
}
