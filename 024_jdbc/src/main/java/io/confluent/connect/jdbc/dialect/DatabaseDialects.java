/*
 * Finds providers through ServiceLoader and either picks one by its exact dialect name or picks
 * the one whose score for the JDBC URL is highest. When no provider scores above zero, the generic
 * dialect is built directly, so a URL never goes without a dialect. Only a name that no provider
 * has leads to a ConfigException.
 */
package io.confluent.connect.jdbc.dialect;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ServiceLoader;
import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigException;

/**
 * Finds a dialect among the registered {@link DatabaseDialectProvider}s, by name or by URL.
 */
public class DatabaseDialects {

  /**
   * Providers are loaded afresh on every call with the class loader of the provider type, so each
   * lookup creates new provider instances.
   */
  private static List<DatabaseDialectProvider> providers() {
    List<DatabaseDialectProvider> result = new ArrayList<>();
    ServiceLoader.load(DatabaseDialectProvider.class, DatabaseDialectProvider.class.getClassLoader())
        .forEach(result::add);
    return result;
  }

  public static DatabaseDialect create(String dialectName, AbstractConfig config) {
    // Names match case-sensitively; when two providers share a name, the first one loaded wins.
    return providers().stream()
        .filter(p -> p.dialectName().equals(dialectName))
        .findFirst()
        .orElseThrow(() -> new ConfigException("No dialect named '" + dialectName + "'"))
        .create(config);
  }

  /**
   * The dialect whose provider fits the URL best, else the generic dialect.
   */
  public static DatabaseDialect findBestFor(String jdbcUrl, AbstractConfig config) {
    // Providers scoring 0 are left out before the maximum is taken, so a URL that fits nothing
    // yields the generic dialect and not a zero-score provider. Each remaining provider's score is
    // computed again inside the comparator.
    return providers().stream()
        .filter(p -> p.score(jdbcUrl) > 0)
        .max(Comparator.comparingInt(p -> p.score(jdbcUrl)))
        .map(p -> p.create(config))
        .orElseGet(() -> new GenericDatabaseDialect(config));
  }
}
