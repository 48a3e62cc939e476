/*
 * Exercises the configuration validators through two helpers. valid runs each value through
 * ensureValid and lets any ConfigException fail the test. invalid demands a ConfigException whose
 * message names the key. The tests cover numeric ranges, choice lists and their case rules, blank
 * and composed validators, validators that transform or parse before checking, names and time
 * zones, and templates with variables. They end with how a built Template counts, lists, replaces
 * and resolves its variables.
 */
package io.confluent.connect.utils.validators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.confluent.connect.utils.validators.template.Resolution;
import io.confluent.connect.utils.validators.template.Template;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.types.Password;
import org.junit.Test;

public class ValidatorsTest {

  /**
   * Two constants that give the enum-based choice validators a small set of names to match.
   */
  enum Mode { FAIL, IGNORE }

  /**
   * Every value is checked under the key "key"; a ConfigException thrown here fails the test
   * directly.
   */
  private static void valid(ConfigDef.Validator validator, Object... values) {
    for (Object value : values) {
      validator.ensureValid("key", value);
    }
  }

  /**
   * Each value must be rejected: reaching fail means the validator accepted it. The caught message
   * must also contain the key, so every validator reports which setting failed.
   */
  private static void invalid(ConfigDef.Validator validator, Object... values) {
    for (Object value : values) {
      try {
        validator.ensureValid("key", value);
        fail("accepted " + value + " with " + validator);
      } catch (ConfigException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("key"));
      }
    }
  }

  /**
   * Bounds are inclusive at both ends and accept Integer and Long alike. null and the numeric
   * string "5" fail atLeast, so no parsing happens at this level. Long.MAX_VALUE - 1 failing
   * atLeast(Long.MAX_VALUE) shows the comparison stays exact at the very top of the long range.
   */
  @Test
  public void numbersAreCheckedInclusivelyAndExactly() {
    valid(Validators.atLeast(1), 1, 2L, Long.MAX_VALUE);
    invalid(Validators.atLeast(1), 0, -1L, null, "5");
    valid(Validators.between(10_000L, Long.MAX_VALUE), 10_000, Long.MAX_VALUE);
    invalid(Validators.between(10_000L, Long.MAX_VALUE), 9_999L);
    invalid(Validators.atLeast(Long.MAX_VALUE), Long.MAX_VALUE - 1);
    valid(Validators.between(0, 2048), 0, 2048);
    // 2049 is one past the top, and the Double 1.5e10 lies far outside the range and is rejected
    // as well.
    invalid(Validators.between(0, 2048), 2049, 1.5e10);
    // Both 0 and 65536 fail, matching the range of 1 to 65535 that ConfigValidationTest finds in
    // the port error message.
    invalid(Validators.portNumber(), 0, 65536);
  }

  /**
   * Plain string choices are case sensitive, so "utf-8" fails against UTF-8/UTF-16, and null fails
   * too. oneOfAnyCase ignores case. oneStringOf ignores case when its flag is false and keeps case
   * when it is true.
   */
  @Test
  public void choicesFollowTheirCaseRules() {
    valid(Validators.oneOf("UTF-8", "UTF-16"), "UTF-8");
    invalid(Validators.oneOf(Arrays.asList("UTF-8", "UTF-16")), "utf-8", null);
    // enum names are matched in any case, e.g. a lower-case default
    valid(Validators.oneOf(Mode.class), "fail", "IGNORE");
    valid(Validators.oneOfUppercase(Mode.class), "Ignore");
    invalid(Validators.oneOf(Mode.class), "skip", null);
    valid(Validators.oneOfAnyCase("SNAPSHOT", "CURRENT"), "current");
    valid(Validators.oneStringOf(Arrays.asList("GET", "POST"), false), "get");
    invalid(Validators.oneStringOf(Arrays.asList("GET", "POST"), true), "get");
    // The third argument maps each enum constant to the string compared, here its name, so
    // "ignore" matches IGNORE with case ignored.
    valid(Validators.oneStringOf(Arrays.asList(Mode.values()), false, Enum::name), "ignore");
  }

  /**
   * blank accepts empty or whitespace-only strings and Passwords, but not null; nullOrBlank also
   * takes null. nonEmptyString lets null through yet rejects "" and an empty Password, so null
   * must be refused separately, as allOf with notNull does below.
   */
  @Test
  public void blankValuesAndComposition() {
    valid(Validators.blank(), "", "  ", new Password(" "));
    invalid(Validators.blank(), null, "x");
    valid(Validators.nullOrBlank(), null, "", new Password(""));
    valid(Validators.nonEmptyString(), null, " x");
    invalid(Validators.nonEmptyString(), "", new Password(""));

    // or accepts a value that either side accepts: null and "" pass through nullOrBlank. Anything
    // else must be a URI whose scheme is http or https in any case, and a space in the host makes
    // it invalid.
    ConfigDef.Validator url = Validators.nullOrBlank().or(Validators.validUri("http", "https"));
    valid(url, null, "", "HTTPS://example.com/path");
    invalid(url, "ftp://example.com", "not a uri", "http://bad host");
    valid(Validators.validUri("jdbc"), "jdbc:teradata://host/DATABASE=db");

    // allOf needs every validator to accept: null fails notNull, and "" fails nonEmptyString.
    ConfigDef.Validator both = Validators.allOf(Validators.notNull(), Validators.nonEmptyString());
    invalid(both, null, "");
    // orBlank lets "" through but not null, which still reaches the pattern and fails. "ab" is one
    // character short of {3,24}.
    valid(Validators.pattern("[a-z0-9]{3,24}").orBlank(), "abc", "");
    invalid(Validators.pattern("[a-z0-9]{3,24}").orBlank(), "ab", null);
    // Without a pattern, dateTimeValidator takes both a plain date and a full instant, but not a
    // day-first date with slashes.
    valid(Validators.anyOf(Validators.blank(), Validators.dateTimeValidator()),
        "", "2020-01-31", "2020-01-31T10:15:30Z");
    invalid(Validators.dateTimeValidator(), "31/01/2020");
  }

  /**
   * first().trim() strips whitespace before then() passes the value to the alternatives, so " 42 "
   * becomes the long 42 and "snapshot " matches SNAPSHOT. parsedAs turns the string into a LONG
   * before atLeast(1) sees it. So "0" fails there, falls through to the date pattern, and then to
   * the literals. "2021-13-03 04:05:06" fails on month 13.
   */
  @Test
  public void transformsAndParsesBeforeValidating() {
    // as the start of CDC: a positive number, a date-time or a literal, after trimming
    ConfigDef.Validator startFrom = Validators.first().trim().then(
        Validators.parsedAs(ConfigDef.Type.LONG, Validators.atLeast(1))
            .or(Validators.dateTimeValidator("yyyy-MM-dd HH:mm:ss"))
            .or(Validators.oneOfAnyCase("SNAPSHOT", "CURRENT")));
    valid(startFrom, " 42 ", "2021-02-03 04:05:06", "snapshot ");
    invalid(startFrom, "0", "2021-13-03 04:05:06", "later");

    // The template may use only the topic variable, and something must remain once ${topic} is
    // removed. "user_${topic}" leaves "user_", "${topic}" leaves nothing, and "${other}" names an
    // unknown variable.
    ConfigDef.Validator tableName = Validators.allOf(
        Validators.optionalVariables("topic"),
        Validators.transformThenValidate("replacing ${topic}",
            (k, v) -> ((String) v).replace("${topic}", ""), Validators.nonEmptyString()));
    valid(tableName, "user_${topic}");
    invalid(tableName, "${topic}", "${other}");
  }

  /**
   * topicValidator rejects empty names, spaces and "..". timeZoneValidator accepts null as well as
   * region IDs. fieldNameValidator rejects a leading digit and a dot.
   */
  @Test
  public void namesTopicsTimeZonesAndClasses() {
    valid(Validators.topicValidator(), "orders-1.v2");
    invalid(Validators.topicValidator(), "", "a b", "..");
    valid(Validators.timeZoneValidator(), null, "UTC", "GMT", "America/New_York");
    invalid(Validators.timeZoneValidator(), "Mars/Base");
    valid(Validators.fieldNameValidator(), "op_type", "R");
    invalid(Validators.fieldNameValidator(), "1st", "a.b");
    // instanceOf accepts either a Class assignable to the type or an instance of it, and rejects
    // an unrelated class and null.
    valid(Validators.instanceOf(Number.class), Integer.class, 5);
    invalid(Validators.instanceOf(Number.class), String.class, null);
    valid(Validators.beginsWith("."), ".bin");
    invalid(Validators.beginsWith("."), "bin");
    valid(Validators.nonEmptyList(), Collections.singletonList("a"));
    invalid(Validators.nonEmptyList(), Collections.emptyList());
  }

  /**
   * One builder yields a validator that both checks template strings and parses them into Template
   * objects whose variables a resolver fills in.
   */
  @Test
  public void templatesUseOnlyKnownVariables() {
    // Three variables are registered. The first is a plain name. The second is a timestamp whose
    // argument is a date-time pattern. The third is a map whose argument is comma-separated
    // key=value pairs: keys must hold exactly one dot between two parts, values must be non-empty,
    // and keys are upper-cased while values are kept as written.
    Validators.OptionalVariablesBuilder builder = Validators.optionalVariables()
        .withVariableName("connectorName")
        .withTimestampVariable("currentTimestamp")
        .withMapVariable("staticMap", Validators.pattern("[^.]+[.][^.]+"),
            Validators.nonEmptyString(), String::toUpperCase, s -> s);
    InterpolatedStringValidator validator = builder.build();
    valid(validator, "${connectorName}-topic", "plain", "${staticMap:a.b=x, c.d=y}");
    // Rejected in turn: an unknown variable, an unclosed brace, empty and null, an argument on a
    // plain variable, a map key with no dot, a map variable with no argument, and a timestamp with
    // an unusable pattern.
    invalid(validator, "${tableName}", "${connectorName", "", null, "${connectorName:x}",
        "${staticMap:ab=x}", "${staticMap}", "${currentTimestamp:bad pattern ''' }");
    valid(validator.orBlank(), "");

    Template template = validator.templateFor(
        "${connectorName}-${staticMap:a.b=x}-${currentTimestamp:yyyy}-${connectorName}");
    // variableCount counts occurrences, 4 here with connectorName used twice. variableNames lists
    // each name once, in first-seen order.
    assertEquals(4, template.variableCount());
    assertEquals(Arrays.asList("connectorName", "staticMap", "currentTimestamp"),
        Arrays.asList(template.variableNames().toArray()));
    assertFalse(template.isOneVariableOnly());
    // A variable with literal text around it does not count as one-variable-only.
    assertFalse(validator.templateFor("x-${connectorName}").isOneVariableOnly());
    Instant now = Instant.parse("2021-06-01T00:00:00Z");
    // The resolver gets the parsed argument as its third parameter. The map is looked up with the
    // upper-cased key "A.B" and gives "x". The timestamp's DateTimeFormatter formats the fixed
    // instant, so yyyy gives "2021".
    String result = template.replaceVariables((name, variable, parsed) -> {
      switch (name) {
        case "connectorName":
          return Resolution.with("conn");
        case "staticMap":
          return Resolution.with(((Map<?, ?>) parsed).get("A.B"));
        default:
          return Resolution.with(((DateTimeFormatter) parsed).format(now));
      }
    });
    assertEquals("conn-x-2021-conn", result);
    // null becomes empty, unresolved stays as written
    assertEquals("-${staticMap:a.b=x}--",
        template.replaceVariables((name, variable, parsed) -> name.equals("staticMap")
            ? Resolution.unresolved() : Resolution.with(null)));

    // A template that is one variable alone can resolve to a non-string value: the Optional holds
    // the Integer 7 itself.
    Template key = validator.templateFor("${connectorName}");
    assertTrue(key.isOneVariableOnly());
    assertEquals(Integer.valueOf(7),
        key.resolveFirstVariableValue((n, v, p) -> Resolution.with(7)).get());
    // With no variable in the template the Optional is empty, so orElse supplies the fallback.
    assertEquals("none", validator.templateFor("plain")
        .resolveFirstVariableValue((n, v, p) -> Resolution.with("x")).orElse("none"));
  }
}
