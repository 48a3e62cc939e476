/*
 * Each provider stands for one kind of database: it carries the dialect's name, scores how well a
 * JDBC URL fits it and builds the dialect from the configuration. DatabaseDialects uses the name
 * for an explicit choice and the score to choose by URL. The nested SubprotocolBasedProvider turns
 * the score into a check on the URL's subprotocol.
 */
package io.confluent.connect.jdbc.dialect;

import java.util.Arrays;
import java.util.List;
import org.apache.kafka.common.config.AbstractConfig;

/**
 * Makes the dialect of one kind of database. Providers are found with {@link java.util.ServiceLoader}
 * (META-INF/services/io.confluent.connect.jdbc.dialect.DatabaseDialectProvider) by
 * {@link DatabaseDialects}.
 */
public abstract class DatabaseDialectProvider {
  /**
   * Name that DatabaseDialects.create matches exactly against the configured dialect name.
   */
  private final String dialectName;

  protected DatabaseDialectProvider(String dialectName) {
    this.dialectName = dialectName;
  }

  public String dialectName() {
    return dialectName;
  }

  /**
   * How well this dialect fits the JDBC URL: 0 for not at all, higher is better.
   */
  public abstract int score(String jdbcUrl);

  public abstract DatabaseDialect create(AbstractConfig config);

  /**
   * A provider that fits the URLs whose subprotocol ({@code jdbc:<subprotocol>:...}) is one of
   * the given names.
   */
  public abstract static class SubprotocolBasedProvider extends DatabaseDialectProvider {
    private final List<String> subprotocols;

    protected SubprotocolBasedProvider(String dialectName, String... subprotocols) {
      super(dialectName);
      // A provider built with no subprotocols never matches any URL.
      this.subprotocols = Arrays.asList(subprotocols);
    }

    @Override
    public int score(String jdbcUrl) {
      String[] parts = jdbcUrl.split(":", 3);
      return parts.length > 2 && subprotocols.stream().anyMatch(parts[1]::equalsIgnoreCase)
          ? 100 : 0;
    }
  }
}
