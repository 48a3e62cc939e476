package io.confluent.connect.oracle.cdc.util;

import io.confluent.connect.utils.validators.Validators;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Objects;
import java.util.Optional;

import org.apache.kafka.common.config.ConfigDef;

/**
 * A start-from value that identifies the point to start from.
 */
public final class StartFrom {

  /**
   * A literal representation of a start-from value
   */
  public enum StartFromLiteral {
    /**
     * Snapshot the data and then start with CDC
     */
    SNAPSHOT,

    /**
     * Don't snapshot, start with CDC at the most recent SCN
     */
    CURRENT,
    /**
     * Don't snapshot, start with CDC at the most recent SCN
     */
    FORCE_CURRENT,
  }

  /**
   * The time format for timestamps
   */
  protected static final DateTimeFormatter TIMESTAMP_FORMATTER =
      Constants.DATE_TIME_FORMATTER_TIMESTAMP;

  /**
   * A {@link StartFrom} whose specifies to snapshot the data and then start CDC at the most recent SCN
   */
  protected static final StartFrom SNAPSHOT = new StartFrom(
      Optional.of(StartFromLiteral.SNAPSHOT),
      Optional.empty(),
      Optional.empty(),
      false
  );

  /**
   * A {@link StartFrom} whose specifies to start CDC at the most recent SCN without snapshotting
   * the data.
   */
  protected static final StartFrom CURRENT = new StartFrom(
      Optional.of(StartFromLiteral.CURRENT),
      Optional.empty(),
      Optional.empty(),
      false
  );

  /**
   * A {@link StartFrom} whose specifies to forcibly start CDC at the most recent SCN without
   * snapshotting. This ignores any stored offsets for the table and starts directly at the
   * current SCN.
   */
  protected static final StartFrom FORCE_CURRENT = new StartFrom(
      Optional.of(StartFromLiteral.CURRENT),
      Optional.empty(),
      Optional.empty(),
      true
  );

  /**
   * A validator for configuration definitions.
   */
  public static final ConfigDef.Validator VALIDATOR =
      Validators.first()
          .trim()
          .then(Validators.parsedAs(ConfigDef.Type.LONG, Validators.atLeast(1))
              .or(Validators.dateTimeValidator("yyyy-MM-dd HH:mm:ss"))
              .or(Validators.oneOfAnyCase(
                  StartFromLiteral.SNAPSHOT.name(),
                  StartFromLiteral.CURRENT.name(),
                  StartFromLiteral.FORCE_CURRENT.name()
              )));

  /**
   * The literal form, if one was given
   */
  private final Optional<StartFromLiteral> literal;

  /**
   * The specific SCN to use, if specified
   */
  private final Optional<Scn> scn;

  /**
   * The specific timestamp to start from, if specified
   */
  private final Optional<LocalDateTime> timestamp;

  /**
   * Whether to ignore the stored offset and start at the current SCN
   */
  private final boolean ignoreStoredOffsets;

  /**
   * Parse from a value and identify its position.
   *
   * @param value the value; may not be null
   * @return the resulting {@link StartFrom}
   * @throws IllegalArgumentException if the position could not be parsed
   */
  public static StartFrom parse(String value) {
    // Order matters: literals are checked first, then an SCN, then a timestamp. A value that fits
    // none throws IllegalArgumentException carrying the timestamp parse error.
    Objects.requireNonNull(value);
    value = value.trim();
    if (StartFromLiteral.SNAPSHOT.name().equalsIgnoreCase(value)) {
      return SNAPSHOT;
    }
    if (StartFromLiteral.CURRENT.name().equalsIgnoreCase(value)) {
      return CURRENT;
    }
    if (StartFromLiteral.FORCE_CURRENT.name().equalsIgnoreCase(value)) {
      // FORCE_CURRENT carries the CURRENT literal, so isCurrent() is also true for it. Only
      // shouldIgnoreStoredOffsets() sets it apart.
      return FORCE_CURRENT;
    }
    try {
      // An IllegalArgumentException here means the value is not an SCN, and parsing falls through
      // to the timestamp form.
      Scn scn = Scn.parseScn(value);
      return new StartFrom(
        Optional.empty(),
        Optional.of(scn),
        Optional.empty(),
        false
      );
    } catch (IllegalArgumentException e) {
      try {
        // VALIDATOR checks timestamps against yyyy-MM-dd HH:mm:ss. This formatter must accept the
        // same text, or validated values fail here.
        LocalDateTime timestamp = TIMESTAMP_FORMATTER.parse(value, LocalDateTime::from);
        return new StartFrom(
          Optional.empty(),
          Optional.empty(),
          Optional.of(timestamp),
          false
        );
      } catch (DateTimeParseException dfe) {
        throw new IllegalArgumentException(
          String.format("Invalid start-from value %s. %s", value, dfe.getMessage()),
          dfe
        );
      }
    }
  }

  /**
   * Create a start-from from an SCN.
   * 
   * @param scn the SCN; may not be null
   * @return the resulting {@link StartFrom}
   */
  public static StartFrom parse(Scn scn) {
    // A null scn throws NullPointerException from Optional.of.
    return new StartFrom(
        Optional.empty(),
        Optional.of(scn),
        Optional.empty(),
        false
    );
  }

  /**
   * Creates a timestamp start-from. A null timestamp throws NullPointerException from Optional.of.
   */
  public static StartFrom parse(LocalDateTime timestamp) {
    return new StartFrom(
        Optional.empty(),
        Optional.empty(),
        Optional.of(timestamp),
        false
    );
  }

  /**
   * At most one of SCN and timestamp may be set. A literal given alongside either is kept, but
   * isLiteral() ignores it.
   */
  protected StartFrom(
      Optional<StartFromLiteral> literal,
      Optional<Scn> scn,
      Optional<LocalDateTime> timestamp,
      boolean ignoreStoredOffsets
  ) {
    this.literal = Objects.requireNonNull(literal);
    this.timestamp = Objects.requireNonNull(timestamp);
    this.scn = Objects.requireNonNull(scn);
    this.ignoreStoredOffsets = ignoreStoredOffsets;
    if (this.scn.isPresent() && this.timestamp.isPresent()) {
      throw new IllegalArgumentException("Cannot create with both SCN and timestamp");
    }
  }

  /**
   * Check whether this is a literal {@link StartFromLiteral start-from value}.
   *
   * @return {@code true} if this is a literal, or {@code false} if this was given explicitly
   */
  public boolean isLiteral() {
    // An explicit SCN or timestamp takes precedence over any literal.
    return !isScn() && !isTimestamp() && literal.isPresent();
  }

  /**
   * Check whether this {@link StartFrom} indicated that a snapshot should be performed prior to
   * reading the transaction logs.
   *
   * @return {@code true} if the {@link #isLiteral() literal value} is
   *         {@link StartFromLiteral#SNAPSHOT}, or {@code false} if there is no literal value or it
   *         has a different value
   */
  public boolean isSnapshot() {
    return isLiteral() && literal.get() == StartFromLiteral.SNAPSHOT;
  }

  /**
   * Check whether this {@link StartFrom} indicates starting at the current SCN.
   *
   * @return {@code true} if the {@link #isLiteral() literal value} is
   *         {@link StartFromLiteral#CURRENT}, or {@code false} if there is no literal value or it
   *         has a different value
   */
  public boolean isCurrent() {
    return isLiteral() && literal.get() == StartFromLiteral.CURRENT;
  }


  /**
   * Check whether a starting SCN was explicitly given.
   *
   * @return {@code true} if a {@link #scn() SCN is present}, or {@code false} otherwise
   */
  public boolean isScn() {
    return scn.isPresent();
  }

  /**
   * Check whether a starting timestamp was explicitly given.
   *
   * @return {@code true} if a {@link #timestamp() timestamp is present}, or {@code false} otherwise
   */
  public boolean isTimestamp() {
    return timestamp.isPresent();
  }

  /**
   * Get the SCN that was explicitly given.
   *
   * @return the SCN, which is present if an SCN was {@link #isScn() explicitly given}
   */
  public Optional<Scn> scn() {
    return scn;
  }

  public Optional<LocalDateTime> timestamp() {
    return timestamp;
  }

  /**
   * Among the instances created in this class, only FORCE_CURRENT sets this; the public parse
   * methods always pass false.
   */
  public boolean shouldIgnoreStoredOffsets() {
    return ignoreStoredOffsets;
  }

  @Override
  public String toString() {
    // Priority is SCN, then timestamp, then literal. When neither SCN nor timestamp is set, a
    // literal must be present or literal.get() throws NoSuchElementException.
    if (isScn()) {
      return scn.get().toString();
    }
    if (isTimestamp()) {
      return TIMESTAMP_FORMATTER.format(timestamp.get());
    }
    return literal.get().name();
  }

}
