/*
 * Describes the settings for a JDBC DataSource as optional values, along with a builder that
 * collects them. Callers chain the Builder's setters, which fill its fields and merge entries into
 * one property map, and then call build(). The provider that build() returns is an anonymous inner
 * class that reads the builder's fields each time one of its methods is called.
 */
package io.confluent.connect.oracle.cdc.connection;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.kafka.common.config.types.Password;

/**
 * The interface that provides the configuration for a JDBC {@link DataSource}.
 *
 * @see Builder
 */
public interface DataSourceProvider {

  Class<? extends DataSource> connectionFactoryClass();

  Optional<String> driverType();

  Optional<String> url();

  Properties jdbcProperties();

  Optional<String> databaseName();

  Optional<String> server();

  OptionalInt port();

  Optional<String> username();

  Optional<Password> password();

  /**
   * Build() does not override this, so every provider it returns reports "tcp".
   */
  default Optional<String> networkProtocol() {
    return Optional.of("tcp");
  }

  Optional<String> kerberosInfo();

  static Builder builder() {
    return new Builder();
  }

  /**
   * A builder of {@link DataSourceProvider} instances.
   */
  class Builder {
    protected Class<? extends DataSource> connectionFactoryClass;
    protected String driverType;
    /**
     * Every properties and property call merges into this one map, so a later value for the same
     * key replaces the earlier one.
     */
    protected Map<String, String> jdbcProperties = new HashMap<>();
    protected String url;
    protected String databaseName;
    protected String server;
    protected Integer port;
    protected String username;
    protected Password password;
    protected String kerberosInfo;

    public Builder factoryClass(Class<? extends DataSource> factoryClass) {
      // Null is rejected here, but if this setter is never called the field stays null and
      // connectionFactoryClass() returns null.
      this.connectionFactoryClass = Objects.requireNonNull(factoryClass);
      return this;
    }

    public Builder driverType(String driverType) {
      this.driverType = driverType;
      return this;
    }

    public Builder url(String url) {
      this.url = url;
      return this;
    }

    public Builder databaseName(String databaseName) {
      // Unlike the other string setters, this one throws on null instead of clearing the value.
      this.databaseName = Objects.requireNonNull(databaseName);
      return this;
    }

    public Builder server(String server) {
      this.server = server;
      return this;
    }

    /**
     * The port is boxed so that "never set" stays null and can be told apart from any real port
     * number.
     */
    public Builder port(int port) {
      this.port = port;
      return this;
    }

    public Builder username(String username) {
      this.username = username;
      return this;
    }

    public Builder password(String password) {
      // The plain string is wrapped in a Password, and passing null clears any password set
      // earlier.
      this.password = password != null ? new Password(password) : null;
      return this;
    }

    public Builder kerberosInfo(String kerberosInfo) {
      this.kerberosInfo = kerberosInfo;
      return this;
    }

    public Builder properties(Properties properties) {
      if (properties != null) {
        // stringPropertyNames includes keys inherited from the defaults and skips any key or value
        // that is not a String.
        for (String property : properties.stringPropertyNames()) {
          jdbcProperties.put(property, properties.getProperty(property));
        }
      }
      return this;
    }

    public Builder properties(Map<String, String> properties) {
      if (properties != null) {
        jdbcProperties.putAll(properties);
      }
      return this;
    }

    public Builder property(String name, String value) {
      Objects.requireNonNull(name);
      // A null value deletes the key, so property("a", "1") followed by property("a", null) leaves
      // no "a" entry.
      if (value != null) {
        jdbcProperties.put(name, value);
      } else {
        jdbcProperties.remove(name);
      }
      return this;
    }

    /**
     * Create a new {@link DataSourceProvider} instance with the current state of this builder.
     *
     * @return the new {@link DataSourceProvider} instance; never null
     */
    public DataSourceProvider build() {
      // The anonymous class reads the Builder's fields through its enclosing instance, so builder
      // calls made after build() still change what this provider returns.
      return new DataSourceProvider() {
        @Override
        public Class<? extends DataSource> connectionFactoryClass() {
          return connectionFactoryClass;
        }

        @Override
        public Optional<String> driverType() {
          return Optional.ofNullable(driverType);
        }

        @Override
        public Optional<String> url() {
          return Optional.ofNullable(url);
        }

        @Override
        public Properties jdbcProperties() {
          // Each call returns a new copy, so changes a caller makes to it never reach the
          // builder's map.
          Properties props = new Properties();
          props.putAll(jdbcProperties);
          return props;
        }

        @Override
        public Optional<String> databaseName() {
          return Optional.ofNullable(databaseName);
        }

        @Override
        public Optional<String> server() {
          return Optional.ofNullable(server);
        }

        @Override
        public OptionalInt port() {
          // For example, after port(1521) this returns OptionalInt.of(1521); if port was never set
          // it returns OptionalInt.empty().
          return port != null ? OptionalInt.of(port) : OptionalInt.empty();
        }

        @Override
        public Optional<String> username() {
          return Optional.ofNullable(username);
        }

        @Override
        public Optional<Password> password() {
          return Optional.ofNullable(password);
        }

        @Override
        public Optional<String> kerberosInfo() {
          return Optional.ofNullable(kerberosInfo);
        }
      };
    }
  }
}
