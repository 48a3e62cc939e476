/*
 * Nests a logging scope in the MDC entry and undoes it on close. Because close writes back the
 * value seen at construction, contexts must close in the reverse order of their creation, as
 * try-with-resources does.
 */
package io.confluent.connect.oracle.cdc.util;

import org.slf4j.MDC;

/**
 * Adds a scope to the MDC key {@code connector.context} (as Connect's worker sets it) for the
 * lifetime of this object, and gives the same scope as a prefix for log messages. Closing it
 * restores the previous context.
 */
public class ConnectLogContext implements AutoCloseable {

  public static final String CONNECTOR_CONTEXT = "connector.context";

  private final String previous;
  private final String prefix;

  public ConnectLogContext(String scope) {
    this.previous = MDC.get(CONNECTOR_CONTEXT);
    // Example: a previous value "[conn]|" loses its trailing bar, still ends with "]", and becomes
    // "[conn|reader] "; a null or bracketless previous value gives just "[reader] ".
    String base = previous != null ? previous.trim() : "";
    if (base.endsWith("|")) {
      base = base.substring(0, base.length() - 1);
    }
    if (base.endsWith("]")) {
      base = base.substring(0, base.length() - 1) + "|" + scope + "] ";
    } else {
      base = "[" + scope + "] ";
    }
    this.prefix = base;
    MDC.put(CONNECTOR_CONTEXT, base);
  }

  public String prefix() {
    return prefix;
  }

  @Override
  public void close() {
    if (previous != null) {
      MDC.put(CONNECTOR_CONTEXT, previous);
    } else {
      MDC.remove(CONNECTOR_CONTEXT);
    }
  }
}
