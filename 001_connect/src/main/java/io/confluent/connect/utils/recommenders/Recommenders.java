/*
 * Builds ConfigDef.Recommender instances from two lambdas: a function giving the valid values and
 * a visibility predicate, both over the parsed config. The fixed lists from anyOf and enumValues
 * are always visible. visibleIf ties visibility to one other key's parsed value and takes its
 * values from another recommender. enumValues also returns a validator, so one object can fill
 * both roles in a define call.
 */
package io.confluent.connect.utils.recommenders;

import io.confluent.connect.utils.validators.Validators;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.kafka.common.config.ConfigDef;

/**
 * Factories of {@link ConfigDef.Recommender}s, which give the valid values of a config and whether
 * it is visible given the values of the configs it depends on.
 */
public final class Recommenders {

  private Recommenders() {
  }

  /**
   * The name that ConfigDef passes in is ignored, so one recommender can be shared by several
   * keys.
   */
  private static ConfigDef.Recommender recommender(
      Function<Map<String, Object>, List<Object>> validValues,
      Predicate<Map<String, Object>> visible
  ) {
    return new ConfigDef.Recommender() {
      @Override
      public List<Object> validValues(String name, Map<String, Object> parsedConfig) {
        // ConfigDef may remove entries from the returned list, so it is always a new list
        return new ArrayList<>(validValues.apply(parsedConfig));
      }

      @Override
      public boolean visible(String name, Map<String, Object> parsedConfig) {
        return visible.test(parsedConfig);
      }
    };
  }

  /**
   * @return a recommender of the given values; always visible
   */
  public static ConfigDef.Recommender anyOf(Object... values) {
    // anyOf() with no arguments gives the empty list that visibleIf uses as its default.
    return anyOf(Arrays.asList(values));
  }

  /**
   * @return a recommender of the given values; always visible
   */
  public static ConfigDef.Recommender anyOf(Collection<?> values) {
    // The ArrayList constructor copies the values once here, so later changes to the caller's
    // collection are not seen. validValues then copies again on each call.
    List<Object> valid = new ArrayList<>(values);
    return recommender(parsed -> valid, parsed -> true);
  }

  /**
   * @return a recommender of the values mapped from the given items; always visible
   */
  public static <T> ConfigDef.Recommender anyOf(Collection<T> items, Function<T, ?> toValue) {
    // toValue runs once per item at creation, not at each validValues call.
    return anyOf(items.stream().map(toValue).collect(Collectors.toList()));
  }

  /**
   * @return a recommender of the names of the enum's constants; always visible. It is also the
   *     validator of those names, in any case, for callers that use it as both.
   */
  public static ConfigDef.Recommender enumValues(Class<? extends Enum<?>> enumClass) {
    // Names come from Enum.name() in declaration order, so a constant Color.RED is offered as
    // "RED" whatever its toString returns.
    ConfigDef.Recommender recommender = anyOf(
        Arrays.stream(enumClass.getEnumConstants()).map(Enum::name).collect(Collectors.toList())
    );
    return new ValidatingRecommender(recommender, Validators.oneOf(enumClass));
  }

  /**
   * Forwards each Recommender call to one object and each Validator call to another. toString
   * comes from the validator, so ConfigDef's generated documentation shows the validator's
   * description.
   */
  private static final class ValidatingRecommender
      implements ConfigDef.Recommender, ConfigDef.Validator {
    private final ConfigDef.Recommender recommender;
    private final ConfigDef.Validator validator;

    ValidatingRecommender(ConfigDef.Recommender recommender, ConfigDef.Validator validator) {
      this.recommender = recommender;
      this.validator = validator;
    }

    @Override
    public List<Object> validValues(String name, Map<String, Object> parsedConfig) {
      return recommender.validValues(name, parsedConfig);
    }

    @Override
    public boolean visible(String name, Map<String, Object> parsedConfig) {
      return recommender.visible(name, parsedConfig);
    }

    @Override
    public void ensureValid(String name, Object value) {
      validator.ensureValid(name, value);
    }

    @Override
    public String toString() {
      return validator.toString();
    }
  }

  /**
   * @return a recommender of no values that is visible when the parsed value of the config
   *     {@code key} equals {@code value}
   */
  public static ConfigDef.Recommender visibleIf(String key, Object value) {
    // Objects.equals lets a null value match a key that is absent from the parsed config or parsed
    // as null.
    return visibleIf(key, v -> Objects.equals(v, value));
  }

  /**
   * @return a recommender of no values that is visible when the parsed value of the config
   *     {@code key} satisfies the condition
   */
  public static ConfigDef.Recommender visibleIf(String key, Predicate<Object> condition) {
    return visibleIf(key, condition, anyOf());
  }

  /**
   * @return a recommender of the values of {@code validValues} that is visible when the parsed
   *     value of the config {@code key} satisfies the condition
   */
  public static ConfigDef.Recommender visibleIf(
      String key,
      Predicate<Object> condition,
      ConfigDef.Recommender validValues
  ) {
    return new ConfigDef.Recommender() {
      @Override
      public List<Object> validValues(String name, Map<String, Object> parsedConfig) {
        // Passes the name and config unchanged to the wrapped recommender; the visibility
        // condition does not filter the values.
        return validValues.validValues(name, parsedConfig);
      }

      @Override
      public boolean visible(String name, Map<String, Object> parsedConfig) {
        // parsedConfig.get gives null for an absent key, so a condition that dereferences its
        // argument throws NullPointerException in that case.
        return condition.test(parsedConfig.get(key));
      }
    };
  }
}
