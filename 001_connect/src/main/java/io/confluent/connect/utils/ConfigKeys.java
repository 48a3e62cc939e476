/*
 * Collects key definitions by name in insertion order so they can be copied, renamed or altered as
 * a group and turned into a ConfigDef only at the end. Key is an inner class: its setters return
 * the key and end() returns the owning set, so definitions chain. The private helpers copyOf and
 * toConfigKey are used only by defineAll and addKeysTo. addKeysTo is the one place where unset
 * properties get their final values and where dependsUpon links become the dependents lists that
 * ConfigDef expects.
 */
package io.confluent.connect.utils;

import io.confluent.connect.utils.config.ConfigUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigDef.Width;
import org.apache.kafka.common.config.ConfigException;

/**
 * A mutable, ordered set of configuration key definitions that can still be changed (altered,
 * renamed, removed) before they are written into a {@link ConfigDef}.
 *
 * <p>A key is registered as soon as it is defined; every setter of {@link Key} returns the key and
 * {@link Key#end()} returns this set. Defining a name that is already present returns the existing
 * key. Unset properties get these values when the keys are written: no default value (the key is
 * required), importance MEDIUM, width NONE, the name as display name, and, when no order is set,
 * the next position in the key's group of the target ConfigDef (so keys land in definition order).
 * {@link Key#internal(boolean) Internal} keys are parsed like any other but left out of generated
 * documentation. A key that {@link Key#dependsUpon(String...) depends upon} another key of this set
 * is added to that key's dependents.
 */
public class ConfigKeys {

  /**
   * Insertion order is the order addKeysTo writes keys in, and so the order in which keys without
   * a set order are numbered.
   */
  private final Map<String, Key> keys = new LinkedHashMap<>();

  public class Key {
    private String name;
    private Type type;
    /**
     * NO_DEFAULT_VALUE makes the key required when it is written.
     */
    private Object defaultValue = ConfigDef.NO_DEFAULT_VALUE;
    private String displayName;
    private String documentation = "";
    private String group;
    /**
     * Null means unset; addKeysTo then numbers the key after the keys already in its group.
     */
    private Integer orderInGroup;
    private Width width = Width.NONE;
    private Importance importance = Importance.MEDIUM;
    private ConfigDef.Validator validator;
    private ConfigDef.Recommender recommender;
    /**
     * Both dependency lists belong to the key: the setters and copyOf store new lists, so no
     * caller's list is shared.
     */
    private List<String> dependents = new ArrayList<>();
    private List<String> dependsUpon = new ArrayList<>();
    private boolean internal;

    private Key(String name) {
      this.name = name;
    }

    public String name() {
      return name;
    }

    public String displayName() {
      return displayName != null ? displayName : name;
    }

    public Key type(Type type) {
      this.type = type;
      return this;
    }

    public Key defaultValue(Object defaultValue) {
      this.defaultValue = defaultValue;
      return this;
    }

    public Key noDefaultValue() {
      return defaultValue(ConfigDef.NO_DEFAULT_VALUE);
    }

    public Key displayName(String displayName) {
      this.displayName = displayName;
      return this;
    }

    public Key documentation(String documentation) {
      this.documentation = documentation;
      return this;
    }

    public Key group(String group) {
      this.group = group;
      return this;
    }

    public Key orderInGroup(int orderInGroup) {
      this.orderInGroup = orderInGroup;
      return this;
    }

    public Key width(Width width) {
      this.width = width;
      return this;
    }

    public Key importance(Importance importance) {
      this.importance = importance;
      return this;
    }

    public Key validator(ConfigDef.Validator validator) {
      this.validator = validator;
      return this;
    }

    public Key recommender(ConfigDef.Recommender recommender) {
      this.recommender = recommender;
      return this;
    }

    public Key dependents(List<String> dependents) {
      this.dependents = new ArrayList<>(dependents);
      return this;
    }

    public Key dependsUpon(String... keyNames) {
      this.dependsUpon = new ArrayList<>(Arrays.asList(keyNames));
      return this;
    }

    public Key internal(boolean internal) {
      this.internal = internal;
      return this;
    }

    public ConfigKeys end() {
      return ConfigKeys.this;
    }

    /**
     * Copies every property but the name; validator and recommender objects are shared with the
     * other key, while the dependency lists are new.
     */
    private Key copyOf(Key other) {
      type = other.type;
      defaultValue = other.defaultValue;
      displayName = other.displayName;
      documentation = other.documentation;
      group = other.group;
      orderInGroup = other.orderInGroup;
      width = other.width;
      importance = other.importance;
      validator = other.validator;
      recommender = other.recommender;
      dependents = new ArrayList<>(other.dependents);
      dependsUpon = new ArrayList<>(other.dependsUpon);
      internal = other.internal;
      return this;
    }

    private ConfigDef.ConfigKey toConfigKey(
        Object defaultValue, int orderInGroup, List<String> dependents
    ) {
      // A key made by define(name) alone has no type, so writing it fails here with its name.
      if (type == null) {
        throw new ConfigException("Configuration key '" + name + "' has no type");
      }
      return new ConfigDef.ConfigKey(name, type, defaultValue, validator, importance,
          documentation, group, orderInGroup, width, displayName(), dependents, recommender,
          internal);
    }
  }

  /**
   * Define a key, or return the existing key of that name.
   */
  public Key define(String name) {
    // computeIfAbsent keeps an existing key and its position, so defining a name twice changes
    // that key rather than adding a second one.
    return keys.computeIfAbsent(name, Key::new);
  }

  public Key define(String name, Type type) {
    return define(name).type(type);
  }

  /**
   * Define a key with every property of the given ConfigDef key (an order below 0, ConfigDef's
   * "none", counts as unset), replacing the properties of an existing key of that name.
   */
  public Key define(ConfigDef.ConfigKey configKey) {
    // A null dependents list from ConfigDef becomes an empty one, because addKeysTo copies and
    // iterates it.
    Key key = define(configKey.name)
        .type(configKey.type)
        .defaultValue(configKey.defaultValue)
        .displayName(configKey.displayName)
        .documentation(configKey.documentation)
        .group(configKey.group)
        .width(configKey.width)
        .importance(configKey.importance)
        .validator(configKey.validator)
        .recommender(configKey.recommender)
        .dependents(configKey.dependents != null ? configKey.dependents
                                                 : Collections.emptyList())
        .internal(configKey.internalConfig);
    // Set on the field because the setter takes an int and cannot store null; for example, -1
    // becomes null and the key is numbered when it is written.
    key.orderInGroup = configKey.orderInGroup >= 0 ? configKey.orderInGroup : null;
    return key;
  }

  public Key get(String name) {
    Key key = keys.get(name);
    if (key == null) {
      throw new ConfigException("No configuration key named '" + name + "' is defined");
    }
    return key;
  }

  /**
   * Returns null when no key has that name.
   */
  public Key remove(String name) {
    return keys.remove(name);
  }

  public ConfigKeys defineAll(ConfigDef configDef) {
    configDef.configKeys().values().forEach(this::define);
    return this;
  }

  /**
   * Define copies of all keys of the other set; later changes to either set do not affect the
   * other.
   */
  public ConfigKeys defineAll(ConfigKeys other) {
    // define keeps an existing key of the same name, which then takes every property of the copied
    // key.
    other.keys.values().forEach(key -> define(key.name).copyOf(key));
    return this;
  }

  public ConfigKeys alter(Consumer<Key> alteration) {
    return alter(alteration, key -> true);
  }

  public ConfigKeys alter(Consumer<Key> alteration, Predicate<Key> keysToAlter) {
    // stream() works on a snapshot, so an alteration may define, rename or remove keys without
    // disturbing the iteration.
    stream().filter(keysToAlter).forEach(alteration);
    return this;
  }

  /**
   * Rename every key with the given function, keeping the order. References to renamed keys in
   * dependents and dependsUpon follow the rename.
   */
  public ConfigKeys renameAll(UnaryOperator<String> renamer) {
    // New names are worked out once, so the renamer runs once per key and the references use
    // exactly the same results.
    Map<String, String> newNames = new HashMap<>();
    keys.keySet().forEach(name -> newNames.put(name, renamer.apply(name)));
    List<Key> all = new ArrayList<>(keys.values());
    keys.clear();
    for (Key key : all) {
      // The Key objects are reused, so callers holding a Key see its new name.
      key.name = newNames.get(key.name);
      // Names that are not keys of this set are left as they are.
      key.dependents.replaceAll(name -> newNames.getOrDefault(name, name));
      key.dependsUpon.replaceAll(name -> newNames.getOrDefault(name, name));
      keys.put(key.name, key);
    }
    return this;
  }

  public ConfigKeys rename(String name, String newName) {
    // Example: rename(a, b) maps a to b and every other name to itself, and another key's
    // dependsUpon entry a becomes b.
    return renameAll(n -> n.equals(name) ? newName : n);
  }

  /**
   * Return a copy of these keys with the prefix in front of every name; this set is unchanged.
   */
  public ConfigKeys prefixKeyNames(String prefix) {
    // Example: prefix reporter. turns result.topic.name into reporter.result.topic.name; renameAll
    // changes keys in place, so copying first leaves this set's keys unchanged.
    return new ConfigKeys().defineAll(this).renameAll(name -> prefix + name);
  }

  public Set<String> keyNames() {
    return Collections.unmodifiableSet(new LinkedHashSet<>(keys.keySet()));
  }

  public Stream<Key> stream() {
    // A copy of the values, so callers may change the set while consuming the stream.
    return new ArrayList<>(keys.values()).stream();
  }

  public ConfigDef toConfigDef() {
    return addKeysTo(new ConfigDef(), null);
  }

  /**
   * Define all keys in the given ConfigDef, in order.
   *
   * @param configDef the definition to add to; it must not define any of these names yet
   * @param overrides default values that replace those of the keys of the same names; may be null
   * @return the given ConfigDef
   */
  public ConfigDef addKeysTo(ConfigDef configDef, Map<String, ?> overrides) {
    // Each key starts with its own declared dependents.
    Map<String, Set<String>> dependentsByName = new HashMap<>();
    for (Key key : keys.values()) {
      dependentsByName.put(key.name, new LinkedHashSet<>(key.dependents));
    }
    for (Key key : keys.values()) {
      for (String upon : key.dependsUpon) {
        // Each dependsUpon link then adds the depending key to the dependents of the key it names;
        // the LinkedHashSet drops a link declared on both sides.
        dependentsByName.computeIfAbsent(upon, n -> new LinkedHashSet<>()).add(key.name);
      }
    }
    for (Key key : keys.values()) {
      // An override applies even when its value is null, because containsKey decides rather than a
      // null check.
      Object defaultValue = overrides != null && overrides.containsKey(key.name)
                            ? overrides.get(key.name) : key.defaultValue;
      // Counted against the target after each earlier define, so unordered keys in a group get
      // successive numbers: in an empty group 1 then 2, in a group already holding three keys 4
      // then 5.
      int orderInGroup = key.orderInGroup != null
                         ? key.orderInGroup : ConfigUtils.keysInGroup(configDef, key.group) + 1;
      // Every key of this set was put in dependentsByName, so this lookup is never null; ConfigDef
      // gets a fresh list.
      configDef.define(key.toConfigKey(
          defaultValue, orderInGroup, new ArrayList<>(dependentsByName.get(key.name))));
    }
    return configDef;
  }
}
