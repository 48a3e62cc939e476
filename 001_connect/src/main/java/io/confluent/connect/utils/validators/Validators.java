/*
 * Builds ConfigDef.Validator instances that can be chained, each carrying a description that
 * becomes its toString for the config docs. Most factories go through matching, which turns a
 * predicate into a validator that throws "Value must be " plus the description, or through create,
 * which pairs any check with a description. anyOf and allOf join their parts' descriptions with "
 * or " and " and ", so a composed validator documents itself as one phrase. TransformBuilder
 * assembles a transform to run before validation, and OptionalVariablesBuilder collects the
 * variable parsers of an InterpolatedStringValidator.
 */
package io.confluent.connect.utils.validators;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.types.Password;
import org.apache.kafka.common.errors.InvalidTopicException;
import org.apache.kafka.common.internals.Topic;

/**
 * Factories of {@link ConfigDef.Validator}s that can be combined with {@link
 * ComposeableValidator#or}, {@link ComposeableValidator#and}, {@link #anyOf} and {@link #allOf}.
 * Each validator's {@code toString()} describes the valid values, as used in the config docs.
 * Password values are checked on their clear text.
 */
public final class Validators {

  /**
   * Used with matches(), so the whole name must fit: a letter or underscore, then letters, digits
   * or underscores. "_a1" passes, while "1a" and "a-b" fail.
   */
  private static final Pattern FIELD_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

  private Validators() {
  }

  /**
   * A validator that can be combined with other validators.
   */
  public abstract static class ComposeableValidator implements ConfigDef.Validator {

    /**
     * @return a validator that accepts a value that this or the other validator accepts
     */
    public ComposeableValidator or(ConfigDef.Validator other) {
      return anyOf(this, other);
    }

    /**
     * @return a validator that accepts only a value that both this and the other validator accept
     */
    public ComposeableValidator and(ConfigDef.Validator other) {
      return allOf(this, other);
    }

    /**
     * @return a validator that also accepts an empty or whitespace-only string
     */
    public ComposeableValidator orBlank() {
      // blank() rejects null, so a validator made with orBlank still rejects null; orNullOrBlank
      // is the form that accepts it.
      return or(blank());
    }

    /**
     * @return a validator that also accepts null and an empty or whitespace-only string
     */
    public ComposeableValidator orNullOrBlank() {
      return or(nullOrBlank());
    }
  }

  /**
   * Applies transformations to a value before it is validated. Start with {@link #first()}.
   */
  public static final class TransformBuilder {
    /**
     * Functions compose through andThen and each builder is immutable, so one builder can start
     * several chains without one affecting another.
     */
    private final Function<Object, Object> transform;

    private TransformBuilder(Function<Object, Object> transform) {
      this.transform = transform;
    }

    /**
     * Trim leading and trailing whitespace of a string value.
     */
    public TransformBuilder trim() {
      // Values that are not String pass through unchanged, and the trimmed string is only what the
      // wrapped validator sees.
      return new TransformBuilder(
          transform.andThen(v -> v instanceof String ? ((String) v).trim() : v)
      );
    }

    /**
     * @return a validator that applies the transformations and then the given validator
     */
    public ComposeableValidator then(ConfigDef.Validator validator) {
      // The description is the wrapped validator's own, so the transformation does not show in the
      // docs.
      return create(
          validator.toString(),
          (name, value) -> validator.ensureValid(name, transform.apply(value))
      );
    }
  }

  /**
   * Collects the variables that a template string may use; see {@link #optionalVariables()}.
   */
  public static final class OptionalVariablesBuilder {
    /**
     * Insertion order sets the order in which variables are listed in errors and toString. Adding
     * the same name again replaces its parser but keeps its first position.
     */
    private final Map<String, InterpolatedStringValidator.VariableParser> variables =
        new LinkedHashMap<>();

    private OptionalVariablesBuilder() {
    }

    /**
     * Allow the variable {@code ${name}}.
     */
    public OptionalVariablesBuilder withVariableName(String name) {
      // The parsed form of a plain variable is null, and "${name:x}" fails because an argument is
      // present.
      variables.put(name, arg -> {
        if (arg != null) {
          throw new ConfigException("Variable '" + name + "' does not take an argument");
        }
        return null;
      });
      return this;
    }

    /**
     * Allow the variable {@code ${name}} or {@code ${name:pattern}}, whose parsed form is a
     * {@link DateTimeFormatter} (ISO instant by default, else the pattern in UTC).
     */
    public OptionalVariablesBuilder withTimestampVariable(String name) {
      variables.put(name, arg -> {
        if (arg == null) {
          // Without an argument the ISO instant format is used, which formats in UTC by itself.
          return DateTimeFormatter.ISO_INSTANT;
        }
        try {
          // The UTC zone lets a pattern such as "yyyy-MM-dd" format an Instant, which has no zone
          // of its own. ofPattern rejects a malformed pattern with IllegalArgumentException, which
          // becomes a ConfigException naming the variable.
          return DateTimeFormatter.ofPattern(arg).withZone(ZoneOffset.UTC);
        } catch (IllegalArgumentException e) {
          throw new ConfigException(
              "Invalid timestamp pattern of variable '" + name + "': " + e.getMessage());
        }
      });
      return this;
    }

    /**
     * Allow the variable {@code ${name:k1=v1,k2=v2}}, whose parsed form is a map of the parsed
     * keys to the parsed values. Each key and value is trimmed and then validated.
     */
    public <K, V> OptionalVariablesBuilder withMapVariable(
        String name,
        ConfigDef.Validator keyValidator,
        ConfigDef.Validator valueValidator,
        Function<String, K> keyParser,
        Function<String, V> valueParser
    ) {
      variables.put(name, arg -> {
        // A missing argument, as in "${name}", or a whitespace-only one fails before any
        // splitting.
        if (arg == null || arg.trim().isEmpty()) {
          throw new ConfigException(
              "Variable '" + name + "' needs entries, as in ${" + name + ":key=value,...}");
        }
        Map<K, V> result = new LinkedHashMap<>();
        // String.split drops trailing empty strings, so "a=1," gives one entry. An inner empty
        // entry, as in "a=1,,b=2", has no '=' and fails below.
        for (String entry : arg.split(",")) {
          // Only the first '=' splits, so "k=v=w" gives key "k" and value "v=w". " a = 1 " gives
          // key "a" and value "1" after trimming.
          int eq = entry.indexOf('=');
          if (eq < 0) {
            throw new ConfigException(
                "Entry '" + entry + "' of variable '" + name + "' must have the form key=value");
          }
          String key = entry.substring(0, eq).trim();
          String value = entry.substring(eq + 1).trim();
          // The validators get the variable name as the config name, so their messages name the
          // variable. Their ConfigException is thrown as is, because it is raised outside the try
          // below.
          keyValidator.ensureValid(name, key);
          valueValidator.ensureValid(name, value);
          try {
            // A repeated key overwrites the earlier value but keeps its first position. Any
            // RuntimeException from a parser, such as NumberFormatException, is rethrown with the
            // entry text.
            result.put(keyParser.apply(key), valueParser.apply(value));
          } catch (RuntimeException e) {
            throw new ConfigException(
                "Entry '" + entry + "' of variable '" + name + "' is invalid: " + e.getMessage());
          }
        }
        return result;
      });
      return this;
    }

    /**
     * @return a validator for strings that may use only the variables added so far; the builder
     *     may be used further without changing the returned validator
     */
    public InterpolatedStringValidator build() {
      // The validator copies the map, so the builder can go on adding variables for another
      // validator.
      return new InterpolatedStringValidator(variables);
    }
  }

  /**
   * Every factory ends here, so the description given is exactly what toString returns, which
   * anyOf, allOf and describeAll rely on to build composed docs.
   */
  private static ComposeableValidator create(String description, ConfigDef.Validator check) {
    return new ComposeableValidator() {
      @Override
      public void ensureValid(String name, Object value) {
        check.ensureValid(name, value);
      }

      @Override
      public String toString() {
        return description;
      }
    };
  }

  private static ComposeableValidator matching(String description, Predicate<Object> valid) {
    return create(description, (name, value) -> {
      if (!valid.test(value)) {
        // For atLeast(5) and the value 3, the message reads "Value must be at least 5".
        throw new ConfigException(name, value, "Value must be " + description);
      }
    });
  }

  /**
   * @return the clear text of a password, else the value itself
   */
  private static Object unwrap(Object value) {
    // Lets string checks see the clear text of a PASSWORD config. Any other value, null included,
    // is returned unchanged.
    return value instanceof Password ? ((Password) value).value() : value;
  }

  private static boolean isBlank(Object value) {
    Object v = unwrap(value);
    // Null and non-string values count as not blank, so blank() rejects null.
    return v instanceof String && ((String) v).trim().isEmpty();
  }

  private static boolean isIntegral(Number n) {
    return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
  }

  /**
   * Two integral values compare as longs because doubles lose precision beyond 2^53.
   * Long.MAX_VALUE and Long.MAX_VALUE - 1 both become 9.223372036854776E18 as doubles and would
   * compare equal. If either value is a Float, Double or other Number, doubles are used, so 0.5
   * against atLeast(1) compares as -1 and fails.
   */
  private static int compare(Number a, Number b) {
    if (isIntegral(a) && isIntegral(b)) {
      return Long.compare(a.longValue(), b.longValue());
    }
    return Double.compare(a.doubleValue(), b.doubleValue());
  }

  private static String describeAll(ConfigDef.Validator[] validators, String delimiter) {
    // String.valueOf turns a null element into "null" instead of throwing.
    return Arrays.stream(validators).map(String::valueOf).collect(Collectors.joining(delimiter));
  }

  public static ComposeableValidator atLeast(Number min) {
    // Only Number values are compared, so a numeric string such as "5" fails.
    return matching("at least " + min, v -> v instanceof Number && compare((Number) v, min) >= 0);
  }

  public static ComposeableValidator between(Number min, Number max) {
    // Both ends are inclusive, so portNumber accepts 1 and 65535 and rejects 0 and 65536.
    return matching(
        "between " + min + " and " + max,
        v -> v instanceof Number && compare((Number) v, min) >= 0 && compare((Number) v, max) <= 0
    );
  }

  public static ComposeableValidator portNumber() {
    return between(1, 65535);
  }

  private static ComposeableValidator in(Collection<String> values, boolean caseSensitive) {
    // Works on a copy, so changes to the caller's collection after this call do not change what is
    // accepted.
    List<String> valid = new ArrayList<>(values);
    String description = "one of " + valid + (caseSensitive ? "" : " (case insensitive)");
    return matching(description, v -> {
      Object s = unwrap(v);
      // A LIST value is valid when each of its elements is.
      if (s instanceof List) {
        // A list passes only when every element is an allowed String. An empty list passes,
        // because allMatch over no elements is true.
        return ((List<?>) s).stream().allMatch(e -> e instanceof String && (caseSensitive
            ? valid.contains(e) : valid.stream().anyMatch(((String) e)::equalsIgnoreCase)));
      }
      if (!(s instanceof String)) {
        return false;
      }
      return caseSensitive
          ? valid.contains(s)
          : valid.stream().anyMatch(((String) s)::equalsIgnoreCase);
    });
  }

  /**
   * Uses Enum.name(), the declared constant name, not toString.
   */
  private static List<String> names(Class<? extends Enum<?>> enumClass) {
    return Arrays.stream(enumClass.getEnumConstants()).map(Enum::name).collect(Collectors.toList());
  }

  /**
   * @return a validator of strings that must equal one of the values, in the same case
   */
  public static ComposeableValidator oneOf(String... values) {
    return in(Arrays.asList(values), true);
  }

  /**
   * @return a validator of strings that must equal one of the values, in the same case
   */
  public static ComposeableValidator oneOf(Collection<String> values) {
    return in(values, true);
  }

  /**
   * @return a validator of strings that must name a constant of the enum, in any case
   */
  public static ComposeableValidator oneOf(Class<? extends Enum<?>> enumClass) {
    // Case is ignored, so for a constant DEBUG the values "debug" and "Debug" both pass.
    return in(names(enumClass), false);
  }

  /**
   * @return a validator of strings that must equal one of the values, in any case
   */
  public static ComposeableValidator oneOfAnyCase(String... values) {
    return in(Arrays.asList(values), false);
  }

  /**
   * @return a validator of strings whose upper-case form must name a constant of the enum
   */
  public static ComposeableValidator oneOfUppercase(Class<? extends Enum<?>> enumClass) {
    List<String> valid = names(enumClass);
    return matching("one of " + valid + " (case insensitive)", v -> {
      Object s = unwrap(v);
      // Locale.ROOT keeps upper-casing independent of the default locale; in a Turkish locale, for
      // example, "i" would become a dotted capital. Unlike in(), this does not accept list values.
      return s instanceof String && valid.contains(((String) s).toUpperCase(Locale.ROOT));
    });
  }

  public static ComposeableValidator oneStringOf(List<String> values, boolean caseSensitive) {
    return in(values, caseSensitive);
  }

  public static <T> ComposeableValidator oneStringOf(
      List<T> values,
      boolean caseSensitive,
      Function<T, String> toString
  ) {
    // Each element is mapped through toString, and the resulting strings become the allowed names.
    return in(values.stream().map(toString).collect(Collectors.toList()), caseSensitive);
  }

  /**
   * @return a validator that accepts null and any string but the empty string
   */
  public static ComposeableValidator nonEmptyString() {
    return matching("a non-empty string", v -> {
      Object s = unwrap(v);
      // Only the empty string fails. Null, whitespace-only text and any non-string with a
      // non-empty toString all pass.
      return s == null || !s.toString().isEmpty();
    });
  }

  public static ComposeableValidator notNull() {
    return matching("non-null", v -> v != null);
  }

  public static ComposeableValidator nonEmptyList() {
    // Null and values that are not a List fail.
    return matching("a non-empty list", v -> v instanceof List && !((List<?>) v).isEmpty());
  }

  /**
   * @return a validator that accepts only an empty or whitespace-only string (not null)
   */
  public static ComposeableValidator blank() {
    return matching("blank", Validators::isBlank);
  }

  /**
   * @return a validator that accepts only null or an empty or whitespace-only string
   */
  public static ComposeableValidator nullOrBlank() {
    return matching("null or blank", v -> v == null || isBlank(v));
  }

  /**
   * @return a validator that accepts a value that at least one of the validators accepts
   */
  public static ComposeableValidator anyOf(ConfigDef.Validator... validators) {
    // The description is joined once, when the validator is built, and reused in every failure.
    String description = describeAll(validators, " or ");
    return create(description, (name, value) -> {
      for (ConfigDef.Validator validator : validators) {
        try {
          // The first validator that does not throw wins, and the later ones are not run. Only
          // ConfigException is caught, so any other exception propagates at once.
          validator.ensureValid(name, value);
          return;
        } catch (ConfigException e) {
          // try the next one
        }
      }
      // The individual messages are dropped in favour of the joined description, so
      // portNumber().orBlank() given "abc" fails with "Value must be between 1 and 65535 or
      // blank". With no validators the loop is skipped and every value fails.
      throw new ConfigException(name, value, "Value must be " + description);
    });
  }

  /**
   * @return a validator that accepts a value only if all of the validators accept it; the first
   *     failure is reported
   */
  public static ComposeableValidator allOf(ConfigDef.Validator... validators) {
    // Runs the validators in order and stops at the first exception. With no validators, every
    // value passes.
    return create(describeAll(validators, " and "), (name, value) -> {
      for (ConfigDef.Validator validator : validators) {
        validator.ensureValid(name, value);
      }
    });
  }

  /**
   * @return the given validator as a {@link ComposeableValidator}
   */
  public static ComposeableValidator use(ConfigDef.Validator validator) {
    // The given validator doubles as the check, so its behaviour and its toString stay the same.
    return create(validator.toString(), validator);
  }

  public static ComposeableValidator pattern(String regex) {
    return pattern(Pattern.compile(regex));
  }

  /**
   * @return a validator of strings that the whole pattern must match
   */
  public static ComposeableValidator pattern(Pattern pattern) {
    return matching("a string matching the pattern '" + pattern.pattern() + "'", v -> {
      Object s = unwrap(v);
      // matches() needs the whole string to match, so the pattern "b" rejects "abc".
      return s instanceof String && pattern.matcher((String) s).matches();
    });
  }

  public static ComposeableValidator beginsWith(String prefix) {
    return matching("a string beginning with '" + prefix + "'", v -> {
      Object s = unwrap(v);
      // The comparison is case-sensitive, and an empty prefix accepts every string.
      return s instanceof String && ((String) s).startsWith(prefix);
    });
  }

  /**
   * @return a validator of names of fields: letters, digits and underscores, not starting with a
   *     digit
   */
  public static ComposeableValidator fieldNameValidator() {
    // The value is not unwrapped here, so only a plain String can pass.
    return matching(
        "a field name of letters, digits and underscores that does not start with a digit",
        v -> v instanceof String && FIELD_NAME.matcher((String) v).matches()
    );
  }

  /**
   * @return a validator of classes (or instances) that must be assignable to the given type
   */
  public static ComposeableValidator instanceOf(Class<?> type) {
    // A Class value must be the type itself or a subtype of it. Any other value must be an
    // instance, so null fails.
    return matching("a subclass or instance of " + type.getName(), v -> v instanceof Class
        ? type.isAssignableFrom((Class<?>) v)
        : type.isInstance(v));
  }

  /**
   * @param schemes the allowed schemes, compared in any case; none allows any scheme
   * @return a validator of strings that must be absolute URIs
   */
  public static ComposeableValidator validUri(String... schemes) {
    List<String> allowed = Arrays.asList(schemes);
    String description = allowed.isEmpty()
        ? "an absolute URI"
        : "a URI with a scheme in " + allowed;
    return create(description, (name, value) -> {
      Object s = unwrap(value);
      if (!(s instanceof String)) {
        throw new ConfigException(name, value, "Value must be " + description);
      }
      URI uri;
      try {
        uri = new URI((String) s);
      } catch (URISyntaxException e) {
        throw new ConfigException(name, value, "Value is not a valid URI: " + e.getMessage());
      }
      String scheme = uri.getScheme();
      if (scheme == null
          || !allowed.isEmpty() && allowed.stream().noneMatch(scheme::equalsIgnoreCase)) {
        throw new ConfigException(name, value, "Value must be " + description);
      }
    });
  }

  /**
   * @return a validator that accepts null and the IDs that {@link TimeZone#getTimeZone(String)}
   *     knows (it falls back to GMT for unknown IDs)
   */
  public static ComposeableValidator timeZoneValidator() {
    return matching("a time zone ID such as 'UTC' or 'America/New_York'", v -> {
      if (v == null) {
        return true;
      }
      String id = v.toString();
      // An unknown ID such as "Mars/Base" comes back as "GMT" and is rejected. "GMT" itself is
      // accepted first, because its lookup would look the same as that fallback.
      return "GMT".equals(id) || !"GMT".equals(TimeZone.getTimeZone(id).getID());
    });
  }

  /**
   * @return a validator of strings in ISO-8601 date, date-time or week-date form
   */
  public static ComposeableValidator dateTimeValidator() {
    // Formats are tried in this order, so "2020-01-31" fails ISO_DATE_TIME and then parses with
    // ISO_DATE.
    return dateTime(
        "an ISO-8601 date or date-time such as '2020-01-31' or '2020-01-31T10:15:30Z'",
        Arrays.asList(
            DateTimeFormatter.ISO_DATE_TIME,
            DateTimeFormatter.ISO_DATE,
            DateTimeFormatter.ISO_WEEK_DATE
        )
    );
  }

  /**
   * @param patterns the {@link DateTimeFormatter} patterns; a value must match one of them
   * @return a validator of strings that must parse with one of the patterns
   */
  public static ComposeableValidator dateTimeValidator(String... patterns) {
    // ofPattern throws IllegalArgumentException for a malformed pattern when this validator is
    // built, not when a value is checked.
    List<DateTimeFormatter> formatters = Arrays.stream(patterns)
        .map(DateTimeFormatter::ofPattern)
        .collect(Collectors.toList());
    return dateTime("a date/time in one of the formats " + Arrays.asList(patterns), formatters);
  }

  private static ComposeableValidator dateTime(
      String description,
      List<DateTimeFormatter> formatters
  ) {
    return matching(description, v -> {
      if (!(v instanceof String)) {
        return false;
      }
      // The value passes on the first formatter that parses it. Only DateTimeParseException is
      // caught, so each failed parse moves on to the next formatter.
      for (DateTimeFormatter formatter : formatters) {
        try {
          formatter.parse((String) v);
          return true;
        } catch (DateTimeParseException e) {
          // try the next one
        }
      }
      return false;
    });
  }

  /**
   * @return a validator of legal Kafka topic names
   */
  public static ComposeableValidator topicValidator() {
    return create("a valid Kafka topic name", (name, value) -> {
      // Password and other non-string values fail before Topic.validate is called.
      if (!(value instanceof String)) {
        throw new ConfigException(name, value, "Value must be a valid Kafka topic name");
      }
      try {
        Topic.validate((String) value);
      } catch (InvalidTopicException e) {
        // Kafka's message, which says why the name is illegal, takes the place of the generic one.
        throw new ConfigException(name, value, e.getMessage());
      }
    });
  }

  /**
   * @return a builder of a validator for strings that may contain variables such as
   *     {@code ${name}}
   */
  public static OptionalVariablesBuilder optionalVariables() {
    return new OptionalVariablesBuilder();
  }

  /**
   * @return a validator for strings that may contain only the named variables, as {@code ${name}}
   */
  public static InterpolatedStringValidator optionalVariables(String... variableNames) {
    OptionalVariablesBuilder builder = optionalVariables();
    for (String variableName : variableNames) {
      builder.withVariableName(variableName);
    }
    return builder.build();
  }

  /**
   * @param description what the transformation does, for the docs
   * @param transform turns the config name and value into the value to validate
   * @param validator validates the transformed value
   */
  public static ComposeableValidator transformThenValidate(
      String description,
      BiFunction<String, Object, Object> transform,
      ConfigDef.Validator validator
  ) {
    // For a validator described as "at least 1" and the description "trimming", the docs read "at
    // least 1 after trimming". The transform also gets the config name, so it can depend on which
    // setting is being checked.
    return create(
        validator + " after " + description,
        (name, value) -> validator.ensureValid(name, transform.apply(name, value))
    );
  }

  /**
   * @return a validator that parses the value as the given type and validates the parsed value
   */
  public static ComposeableValidator parsedAs(ConfigDef.Type type, ConfigDef.Validator validator) {
    return create(
        validator + " (as " + type.name().toLowerCase(Locale.ROOT) + ")",
        (name, value) -> validator.ensureValid(name, ConfigDef.parseType(name, value, type))
    );
  }

  /**
   * @return the start of a chain of transformations, ended by {@link TransformBuilder#then}
   */
  public static TransformBuilder first() {
    // Starts from the identity, so then() with no transformations validates the raw value.
    return new TransformBuilder(Function.identity());
  }
}
