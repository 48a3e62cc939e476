/*
 * Holds per-task facts shared by all template contexts: connector name, task number, database
 * name, a clock, and the database's character sets and version. It is the root of the variable
 * lookup chain: subclasses try their own variables and finally call resolveVariable here, which
 * handles currentTimestamp, then its own map, and reports any other name as unresolved. Character
 * sets start at fixed defaults and can be replaced by name.
 */
package io.confluent.connect.oracle.cdc.template;

import io.confluent.connect.utils.collect.ImmutableMap;
import io.confluent.connect.utils.validators.template.Resolution;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.IntSupplier;

import oracle.sql.CharacterSet;

import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CdcTaskContext implements TaskContext {

  private static final Logger log = LoggerFactory.getLogger(CdcTaskContext.class);
  private static final Map<String, Function<TaskContext, ?>> METHODS_BY_VARIABLE;

  static {
    ImmutableMap.Builder<String, Function<TaskContext, ?>> builder = ImmutableMap.builder();
    builder.put("connectorName",TaskContext::connectorName);
    builder.put("taskNumber",TaskContext::taskId);
    // The null variable resolves to a resolution holding null, and emptyString to an empty string.
    builder.put("null", context->null);
    builder.put("emptyString", context->"");
    builder.put("databaseName", TaskContext::databaseName);
    METHODS_BY_VARIABLE = builder.build();
  }

  private final String connectorName;
  private final int taskId;
  private final String connectorNameAndTaskId;
  private final String databaseName;
  private final Time clock;

  private CharacterSet nlsCharset;
  private CharacterSet nlsNcharCharset;
  private String databaseVersion;

  public CdcTaskContext(String connectorName, IntSupplier taskId, Time clock, String databaseName) {
    this.connectorName = Objects.requireNonNull(connectorName);
    // The supplier is read once here, so later changes to its value are not seen.
    this.taskId = taskId.getAsInt();
    this.databaseName = Objects.requireNonNull(databaseName);
    this.clock = Objects.requireNonNull(clock);
    // For example connector cdc and task 3 give cdc-3, which the table context uses as the prefix
    // of its consumer group.
    this.connectorNameAndTaskId = String.format("%s-%d", this.connectorName, this.taskId);
    // Set the default (AL32UTF8 and AL16UTF16)
    this.nlsCharset = CharacterSet.make(873);
    this.nlsNcharCharset = CharacterSet.make(2000);
  }

  @Override
  public String connectorName() {
    return connectorName;
  }

  @Override
  public int taskId() {
    return this.taskId;
  }

  @Override
  public String connectorNameAndTaskId() {
    return connectorNameAndTaskId;
  }

  @Override
  public String databaseName() {
    return databaseName;
  }

  @Override
  public Instant currentTimestamp() {
    // Taken from the injected clock rather than the system clock, so a substituted Time controls
    // the result.
    return Instant.ofEpochMilli(clock.milliseconds());
  }

  @Override
  public <T> Resolution<T> resolveVariable(String variableName, String variable,
      Object parsed) {
    if ( variableName.equals("currentTimestamp")) {
      Instant now = currentTimestamp();
      // The parsed form of currentTimestamp must be a DateTimeFormatter; it formats the current
      // time each time the variable is resolved.
      return unwrap(((DateTimeFormatter)parsed).format(now));
    }
    Function<TaskContext, ?> resolver = METHODS_BY_VARIABLE.get(variableName);
    if ( resolver == null ) {
      // Unknown variable name ...
      return Resolution.unresolved();
    }
    Object value = resolver.apply(this);
    return unwrap(value);
  }

  /**
   * Unwrap the supplied value into a {@link Resolution}. If the value is a {@link Optional}, then the value
   * wrapped within it is returned as part of the resulting {@link Resolution}.
   *
   * @param value the value to be unwrapped; may be null
   * @param <T> the type of value in the resolution
   * @return the resolution; never null
   */
  @SuppressWarnings("unchecked")
  protected <T> Resolution<T> unwrap(Object value) {
    // An empty Optional becomes a resolution holding null, not an unresolved one.
    if ( value instanceof Optional) {
      value = ((Optional<?>)value).orElse(null);
    }
    T resultingValue = (T) value;
    return Resolution.with(resultingValue);
  }

  public void setNlsCharset(String name) {
    this.nlsCharset = nameToCharset(name);
  }

  public void setNlsNcharCharset(String name) {
    this.nlsNcharCharset = nameToCharset(name);
  }

  public CharacterSet nlsCharset() {
    return nlsCharset;
  }

  public CharacterSet nlsNcharCharset() {
    return nlsNcharCharset;
  }

  public String databaseVersion() {
    return this.databaseVersion;
  }

  public void databaseVersion(String version) {
    this.databaseVersion = version;
  }

  public static CharacterSet nameToCharset(String name) {
    assert name != null;
    try {
      // Reads the static field named by the upper-cased name plus _CHARSET, so al32utf8 reads
      // AL32UTF8_CHARSET, and builds the character set from that code.
      short code = (short)
          CharacterSet.class
              .getField(name.toUpperCase() + "_CHARSET")
              .get(null);
      return CharacterSet.make(code);
    } catch ( NoSuchFieldException e ) {
      log.error("'{}' is not a valid charset name!", name);
      throw new ConnectException("Encountered invalid charset name: " + name);
    } catch ( IllegalAccessException e ) {
      throw new ConnectException("Encountered IllegalAccessException: " + e.toString());
    }
  }
}
