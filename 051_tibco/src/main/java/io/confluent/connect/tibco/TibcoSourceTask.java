/*
 * Supplies the JMS connection factory for the generic JMS source task. It logs the broker URL and
 * each com.tibco.tibjms. property, masking the listed SSL secrets, then builds a
 * TibjmsConnectionFactory from them and wraps any failure in a ConnectException.
 */
package io.confluent.connect.tibco;

import com.tibco.tibjms.TibjmsConnectionFactory;

import io.confluent.connect.jms.core.source.BaseJmsSourceTask;
import io.confluent.connect.utils.Version;
import io.confluent.connect.utils.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

import javax.jms.ConnectionFactory;

import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TibcoSourceTask extends BaseJmsSourceTask<TibcoSourceConnectorConfig> {
  private static final Logger log = LoggerFactory.getLogger(TibcoSourceTask.class);
  /**
   * Matching is exact, so these entries use the full prefixed names that the config keeps.
   */
  protected static final Set<String> redactedTibcoPropertyKeys = ImmutableSet.of(
      "com.tibco.tibjms.ssl.password",
      "com.tibco.tibjms.ssl.identity",
      "com.tibco.tibjms.ssl.private_key"
  );

  @Override
  protected ConnectionFactory connectionFactory() {
    try {
      log.info("Creating TibjmsConnectionFactory with broker URL '{}'", config.brokerUrl);
      for (Map.Entry<String, Object> e : config.tibcoProperties.entrySet()) {
        String k = e.getKey();
        // The originals come from a Map<String, String>, so the cast holds for properties supplied
        // as strings.
        String v = (String) e.getValue();
        if (redactedTibcoPropertyKeys.contains(k)) {
          v = "********";
        }
        log.info("TibjmsConnectionFactory property '{}'='{}'", k, v);
      }
      // The middle argument is passed as null; the prefixed properties are handed over with their
      // full keys.
      return new TibjmsConnectionFactory(
          config.brokerUrl,
          null,
          config.tibcoProperties
      );
    } catch (Throwable t) {
      throw new ConnectException(
          "Exception while creating TibjmsConnectionFactory with broker URL '"
              + config.brokerUrl
              + "'.",
          t
      );
    }
  }

  @Override
  protected TibcoSourceConnectorConfig config(Map<String, String> props) {
    return new TibcoSourceConnectorConfig(props);
  }

  @Override
  public String version() {
    return Version.forClass(getClass());
  }
}
