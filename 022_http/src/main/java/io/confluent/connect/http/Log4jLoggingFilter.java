/*
 * Adds a log4j filter to each appender of the root logger and of every logger LogManager currently
 * knows. The filter drops events from the Apache HTTP client's wire and header loggers whose
 * rendered message contains "Authorization". Each appender's filter chain is searched first, so
 * calling the public entry point repeatedly, such as on every task start, leaves at most one copy
 * per appender.
 */
package io.confluent.connect.http;

import com.google.common.collect.ImmutableSet;

import java.util.Enumeration;
import java.util.Set;

import org.apache.log4j.Appender;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

public class Log4jLoggingFilter {
  /**
   * Matches only the two listed logger names. Events from other loggers, and events whose rendered
   * message is null, pass through unchanged.
   */
  private static class DenyAuthorizationLoggingFilter extends Filter {
    private static final Set<String> APPLICABLE_LOGGERS = ImmutableSet.of(
        "org.apache.http.wire",
        "org.apache.http.headers");

    @Override
    public int decide(LoggingEvent loggingEvent) {
      if (loggingEvent != null
          && APPLICABLE_LOGGERS.contains(loggingEvent.getLoggerName())
          && loggingEvent.getRenderedMessage() != null
          && loggingEvent.getRenderedMessage().contains("Authorization")) {
        // DENY drops the event for this appender. NEUTRAL hands the decision to the next filter in
        // the chain.
        return Filter.DENY;
      } else {
        return Filter.NEUTRAL;
      }
    }
  }

  /**
   * log4j keeps an appender's filters as a singly linked list, so this follows getNext until a
   * filter of this type is found or the list ends.
   */
  private static boolean filterAlreadyPresent(Appender appender) {
    Filter existingFilter = appender.getFilter();
    while (existingFilter != null) {
      if (existingFilter instanceof DenyAuthorizationLoggingFilter) {
        return true;
      }

      existingFilter = existingFilter.getNext();
    }
    return false;
  }

  private static void addLoggingFilter(Appender appender) {
    if (!filterAlreadyPresent(appender)) {
      appender.addFilter(new DenyAuthorizationLoggingFilter());
    }
  }

  @SuppressWarnings("unchecked")
  private static void addLoggingFilter(Logger logger) {
    Enumeration<Appender> appenderEnumeration = logger.getAllAppenders();
    while (appenderEnumeration.hasMoreElements()) {
      Appender appender = appenderEnumeration.nextElement();
      addLoggingFilter(appender);
    }
  }

  /**
   * The root logger is handled on its own because getCurrentLoggers enumerates the loggers that
   * exist at the time of the call and does not return the root.
   */
  public static void addLoggingFilter() {
    Logger rootLogger = Logger.getRootLogger();
    addLoggingFilter(rootLogger);

    @SuppressWarnings("unchecked")
    Enumeration<Logger> loggerEnumeration = LogManager.getCurrentLoggers();
    while (loggerEnumeration.hasMoreElements()) {
      Logger logger = loggerEnumeration.nextElement();
      addLoggingFilter(logger);
    }
  }
}
