/*
 * Drives ConfigValidation through a small subclass and a four-setting ConfigDef. validate() first
 * runs each key's validator and recommender, then the ConfigValidator callbacks in order, then
 * performValidation. It returns a Config whose ConfigValues hold the errors, visibility and
 * recommended values. The tests show that per-key errors stop the later stages and that callbacks
 * see parsed values and earlier errors. Errors recorded on an undefined key add a new ConfigValue
 * after the defined ones.
 */
package io.confluent.connect.utils.validators.all;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.confluent.connect.utils.recommenders.Recommenders;
import io.confluent.connect.utils.validators.Validators;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.kafka.common.config.Config;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigValue;
import org.junit.Test;

public class ConfigValidationTest {

  /**
   * host is required with no default, port defaults to 80, auth's recommender lists its two
   * values, and user is visible only while auth equals BASIC in any case.
   */
  private static final ConfigDef CONFIG_DEF = new ConfigDef()
      .define("host", ConfigDef.Type.STRING, ConfigDef.NO_DEFAULT_VALUE,
          Validators.nonEmptyString(), ConfigDef.Importance.HIGH, "host")
      .define("port", ConfigDef.Type.INT, 80, Validators.portNumber(),
          ConfigDef.Importance.HIGH, "port")
      .define("auth", ConfigDef.Type.STRING, "NONE", Validators.oneOfAnyCase("NONE", "BASIC"),
          ConfigDef.Importance.LOW, "auth", null, -1, ConfigDef.Width.NONE, "auth",
          Recommenders.anyOf("NONE", "BASIC"))
      .define("user", ConfigDef.Type.STRING, "", null, ConfigDef.Importance.LOW, "user",
          null, -1, ConfigDef.Width.NONE, "user",
          Recommenders.visibleIf("auth", v -> "BASIC".equalsIgnoreCase((String) v)));

  /**
   * Unless the user is invalid, records a connection error on host and port and one on a config
   * that the ConfigDef does not define.
   */
  static class Checks extends ConfigValidation {
    /**
     * Set once performValidation runs, so a test can tell whether validation got that far.
     */
    boolean performed;

    Checks(Map<String, String> settings, ConfigValidator... validators) {
      super(CONFIG_DEF, settings, validators);
    }

    @Override
    protected void performValidation() {
      performed = true;
      // Stops here when an earlier stage has already marked user invalid.
      if (!isValid("user")) {
        return;
      }
      // One message goes to two keys at once, and one to a key the ConfigDef does not define.
      recordErrors("unreachable", Arrays.asList("host", "port"));
      recordError("no such topic", "topics");
    }
  }

  private static Map<String, ConfigValue> byName(Config config) {
    return config.configValues().stream()
        .collect(Collectors.toMap(ConfigValue::name, Function.identity()));
  }

  /**
   * Arguments come in key, value pairs, read two at a time.
   */
  private static Map<String, String> settings(String... keyValues) {
    Map<String, String> result = new HashMap<>();
    for (int i = 0; i < keyValues.length; i += 2) {
      result.put(keyValues[i], keyValues[i + 1]);
    }
    return result;
  }

  /**
   * Port 70000 is out of range and host is missing, so the callback that would record "never" on
   * host does not run: host's only error is the missing value. "basic" passes oneOfAnyCase, and
   * the recommender's case-blind check makes user visible.
   */
  @Test
  public void individualErrorsStayOnTheirKeysAndStopFurtherChecks() {
    Checks checks = new Checks(settings("port", "70000", "auth", "basic"),
        (parsed, result) -> result.recordError("never", "host"));
    Map<String, ConfigValue> values = byName(checks.validate());

    assertEquals(1, values.get("host").errorMessages().size());
    assertTrue(values.get("port").errorMessages().get(0).contains("between 1 and 65535"));
    assertTrue(values.get("auth").errorMessages().isEmpty());
    assertTrue(values.get("user").visible());
    assertEquals(Arrays.asList("NONE", "BASIC"), values.get("auth").recommendedValues());
    assertFalse(checks.performed);
    // areAnyNotValid is true when any listed key holds an error; it takes either varargs or a
    // list.
    assertTrue(checks.areAnyNotValid("auth", "port"));
    assertFalse(checks.areAnyNotValid(Collections.singletonList("auth")));
  }

  /**
   * With every key valid, the callbacks run in order. The first sees port already parsed to the
   * Integer 5432 and user at its default "", so it records an error on user. The second sees that
   * error. performValidation then finds user invalid and returns early, so host gets no
   * "unreachable".
   */
  @Test
  public void checksAcrossSettingsRecordOnTheNamedKeys() {
    Checks checks = new Checks(settings("host", "db", "port", "5432"),
        (parsed, result) -> {
          assertEquals(5432, parsed.get("port"));
          if ("".equals(parsed.get("user"))) {
            result.recordErrors("user is required", "user");
          }
        },
        (parsed, result) -> assertFalse(result.isValid("user")));
    Map<String, ConfigValue> values = byName(checks.validate());

    assertTrue(checks.performed);
    // user stays hidden because auth took its default NONE.
    assertFalse(values.get("user").visible());
    assertEquals(Collections.singletonList("user is required"),
        values.get("user").errorMessages());
    assertTrue(values.get("host").errorMessages().isEmpty());
    // originals gives back the raw settings as passed in.
    assertEquals("db", checks.originals().get("host"));

    // once the user is set, performValidation records on several keys and on an undefined one
    List<ConfigValue> second = new Checks(settings("host", "db", "user", "me"))
        .validate().configValues();
    Map<String, ConfigValue> secondValues = second.stream()
        .collect(Collectors.toMap(ConfigValue::name, Function.identity()));
    assertEquals(Collections.singletonList("unreachable"),
        secondValues.get("host").errorMessages());
    assertEquals(Collections.singletonList("unreachable"),
        secondValues.get("port").errorMessages());
    assertEquals(Collections.singletonList("no such topic"),
        secondValues.get("topics").errorMessages());
    // Defined keys keep their definition order, and the undefined topics key comes last.
    assertEquals(Arrays.asList("host", "port", "auth", "user", "topics"),
        second.stream().map(ConfigValue::name).collect(Collectors.toList()));
  }
}
