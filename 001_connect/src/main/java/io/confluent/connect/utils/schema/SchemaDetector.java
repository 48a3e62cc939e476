/*
 * Each detector describes one place in a value, with child detectors for struct fields and array
 * elements that point back to it through parent. The examine overloads route strings, booleans and
 * numbers into mergeScalar, and whole schemas into setType, examineFields, examineArrayElements or
 * setAsMap. Every accepted change marks this detector and its ancestors as changed. current()
 * rebuilds a schema lazily from that state, reusing the children's cached schemas, and schema()
 * publishes it after the evolution check, keeping a cloned snapshot to roll back to. save() and
 * restore() carry the published schema as a flat pre-order node list.
 */
package io.confluent.connect.utils.schema;

import io.confluent.connect.utils.schema.SchemaNameFormatters.SchemaNameFormatter;
import io.confluent.connect.utils.schema.SchemaValidators.SchemaValidator;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.apache.kafka.connect.data.Date;
import org.apache.kafka.connect.data.Decimal;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.data.Time;
import org.apache.kafka.connect.data.Timestamp;
import org.apache.kafka.connect.errors.DataException;

/**
 * Infers a Connect {@link Schema} from the values it examines, one sample after another. Struct
 * fields keep the order in which they were first seen; a field that is missing from a sample, or
 * that first appears after the first sample, is optional. Numbers widen (INT64, FLOAT64, Decimal)
 * and other differing primitives combine to STRING; anything else that cannot be combined throws
 * an {@link IllegalArgumentException}. Subclasses walk their own value types (e.g. JSON) with
 * {@link #setType}, {@link #examineFields} and {@link #examineArrayElements}.
 *
 * <p>The {@link #schema() schema} keeps its identity while it does not change. Each change is
 * checked by the evolution validator against the previously returned schema; a rejected change
 * throws a {@link DataException} and is undone.
 */
public abstract class SchemaDetector {

  /**
   * Gives the logical schema (e.g. {@link Timestamp#SCHEMA}) of a string value, or null if the
   * string is a plain string.
   */
  @FunctionalInterface
  public interface LogicalTypeMatcher {
    Schema match(String value);
  }

  /**
   * The date, a 'T', 't' or space, and the time are required; fractional seconds and a zone of
   * 'Z', '+hh:mm' or '+hhmm' are optional; matches() needs the whole string, so a trailing space
   * leaves it a plain string.
   */
  private static final Pattern ISO_DATE_TIME = Pattern.compile(
      "\\d{4}-\\d{2}-\\d{2}[Tt ]\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?(Z|[+-]\\d{2}:?\\d{2})?");

  /**
   * ISO-8601 date-times, e.g. "2020-01-02T03:04:05Z" or "2020-01-02 03:04:05", are timestamps.
   */
  private static final LogicalTypeMatcher TIMESTAMPS =
      value -> ISO_DATE_TIME.matcher(value).matches() ? Timestamp.SCHEMA : null;

  // Placeholder for a place where nothing but nulls was seen; equal to an optional string.
  private static final Schema UNKNOWN = SchemaBuilder.string().optional().build();

  /**
   * Each node records a field name (null for array elements and map keys and values), the Connect
   * type name, logical name, optionality, parameters such as a Decimal scale, and the number of
   * child nodes that follow; -1 marks the nulls-only placeholder.
   */
  private static final Schema NODE_SCHEMA = SchemaBuilder.struct()
      .name("io.confluent.connect.utils.schema.SchemaDetectorNode")
      .field("field", Schema.OPTIONAL_STRING_SCHEMA)
      .field("type", Schema.STRING_SCHEMA)
      .field("name", Schema.OPTIONAL_STRING_SCHEMA)
      .field("optional", Schema.BOOLEAN_SCHEMA)
      .field("parameters",
          SchemaBuilder.map(Schema.STRING_SCHEMA, Schema.STRING_SCHEMA).optional().build())
      .field("children", Schema.INT32_SCHEMA)
      .build();

  /**
   * The saved state: the schema as a flat list of nodes in pre-order, each followed by its
   * children (struct fields, array elements, map key and value).
   */
  private static final Schema STATE_SCHEMA = SchemaBuilder.struct()
      .name("io.confluent.connect.utils.schema.SchemaDetectorState")
      .field("nodes", SchemaBuilder.array(NODE_SCHEMA).build())
      .build();

  /**
   * Self-typed builder: B is the concrete builder, so chained calls keep its type, and D is the
   * detector build() creates; defaults are timestamp matching, no forced optional fields, no
   * validation, unchanged names and null fields examined.
   */
  public abstract static class GenericBuilder<B extends GenericBuilder<B, D>,
      D extends SchemaDetector> {
    private LogicalTypeMatcher logicalTypeMatcher = TIMESTAMPS;
    private String name;
    private PathMatcher optionalFields = path -> false;
    private FieldPath path;
    private SchemaValidator evolutionValidator = SchemaValidators.noValidation();
    private SchemaValidator commonTypeValidator = SchemaValidators.noValidation();
    private SchemaNameFormatter nameFormatter = SchemaNameFormatters.identity();
    private boolean examineNullFields = true;

    public B withLogicalTypeMatcher(LogicalTypeMatcher logicalTypeMatcher) {
      this.logicalTypeMatcher = logicalTypeMatcher;
      return self();
    }

    /**
     * The name of the top-level struct schema; nested structs add their path to it. Without a
     * name, struct schemas are unnamed.
     */
    public B withName(String name) {
      this.name = name;
      return self();
    }

    /**
     * Struct fields whose path matches are optional from the start.
     */
    public B withOptionalFields(PathMatcher optionalFields) {
      this.optionalFields = optionalFields;
      return self();
    }

    public B withPath(FieldPath path) {
      this.path = path;
      return self();
    }

    /**
     * Appends one level under the current path: from a null path, withChildPath("a") then
     * withChildPath("b") yields a.b.
     */
    public B withChildPath(String fieldName) {
      this.path = new FieldPath(fieldName, path);
      return self();
    }

    /**
     * Decides whether a newly detected schema may replace the one returned before.
     */
    public B withEvolutionValidator(SchemaValidator evolutionValidator) {
      this.evolutionValidator = evolutionValidator;
      return self();
    }

    /**
     * Decides whether the schema at one place may change to the type it has in common with a
     * newly examined value; if not, the values conflict.
     */
    public B withCommonTypeValidator(SchemaValidator commonTypeValidator) {
      this.commonTypeValidator = commonTypeValidator;
      return self();
    }

    /**
     * Formats field names and the parts of struct schema names.
     */
    public B withNameFormatter(SchemaNameFormatter nameFormatter) {
      this.nameFormatter = nameFormatter;
      return self();
    }

    /**
     * With false, a struct field whose value is null is treated as absent from that sample: it
     * becomes optional but gets no type from the null.
     */
    public B withExamineNullFields(boolean examineNullFields) {
      this.examineNullFields = examineNullFields;
      return self();
    }

    public abstract D build();

    protected abstract B self();
  }

  protected final LogicalTypeMatcher logicalTypeMatcher;
  protected final String name;
  protected final FieldPath path;
  protected final SchemaValidator commonTypeValidator;
  protected final SchemaNameFormatter nameFormatter;
  protected final boolean examineNullFields;
  private final PathMatcher optionalFields;
  private final SchemaValidator evolutionValidator;

  /**
   * Set by adopt on the owning detector; markChanged climbs through it, and it stays null at the
   * top level.
   */
  private SchemaDetector parent;
  /**
   * Null until a non-null value or schema is seen; together with logicalName and scale it fixes a
   * scalar type, e.g. BYTES with the Decimal logical name and scale 2.
   */
  private Schema.Type type;
  private String logicalName;
  private int scale;
  private boolean optional;
  /**
   * Counts the struct values passed to examineFields; new fields stay required only when they come
   * from the first one.
   */
  private int structSamples;
  private final Map<String, SchemaDetector> fields = new LinkedHashMap<>();
  private SchemaDetector elements;
  /**
   * Map key and value schemas are kept as setAsMap received them instead of being detected from
   * values.
   */
  private Schema keySchema;
  private Schema valueSchema;
  /**
   * nullProbe is raised by the parent struct around one field examination when null fields are not
   * examined, and sawNull then reports whether that value was null.
   */
  private boolean nullProbe;
  private boolean sawNull;
  // Schema of the current state; 'changed' is set on this detector and its ancestors on a change.
  private Schema built;
  private boolean changed = true;
  // Top-level bookkeeping: the schema last returned, the state that produced it, the saved state.
  private Schema published;
  private SchemaDetector lastValid;
  private Struct saved;
  private Schema savedFor;

  protected SchemaDetector(GenericBuilder<?, ?> builder) {
    this.logicalTypeMatcher = builder.logicalTypeMatcher;
    this.name = builder.name;
    this.path = builder.path;
    this.commonTypeValidator = builder.commonTypeValidator;
    this.nameFormatter = builder.nameFormatter;
    this.examineNullFields = builder.examineNullFields;
    this.optionalFields = builder.optionalFields;
    this.evolutionValidator = builder.evolutionValidator;
  }

  /**
   * Copy constructor for clone(): settings are shared, while copyState clones the child detectors,
   * so later examination of the copy leaves the original untouched.
   */
  protected SchemaDetector(SchemaDetector original) {
    this.logicalTypeMatcher = original.logicalTypeMatcher;
    this.name = original.name;
    this.path = original.path;
    this.commonTypeValidator = original.commonTypeValidator;
    this.nameFormatter = original.nameFormatter;
    this.examineNullFields = original.examineNullFields;
    this.optionalFields = original.optionalFields;
    this.evolutionValidator = original.evolutionValidator;
    copyState(original);
  }

  /**
   * A detector with the same settings for the value of the named field of this struct.
   */
  protected abstract SchemaDetector nestedDetector(String fieldName);

  /**
   * A detector with the same settings for the elements of this array.
   */
  protected abstract SchemaDetector nestedDetector();

  /**
   * A deep copy of this detector's settings and state.
   */
  @Override
  protected abstract SchemaDetector clone();

  protected PathMatcher optionalFields() {
    return optionalFields;
  }

  /**
   * Forget everything examined so far.
   */
  public SchemaDetector clear() {
    // Resets the detected state and the publication bookkeeping, so the next schema() call
    // publishes without evolution validation; markChanged forces the cached schema to be rebuilt.
    type = null;
    logicalName = null;
    scale = 0;
    optional = false;
    structSamples = 0;
    fields.clear();
    elements = null;
    keySchema = null;
    valueSchema = null;
    published = null;
    lastValid = null;
    saved = null;
    savedFor = null;
    markChanged();
    return this;
  }

  public void examine(Object value) {
    // A null makes this place optional, or counts as absent inside a field probe; any type other
    // than these four, such as a java.util.Map, throws.
    if (value == null) {
      setOptional(true);
    } else if (value instanceof Schema) {
      examine((Schema) value);
    } else if (value instanceof String) {
      examine((String) value);
    } else if (value instanceof Boolean) {
      examine((Boolean) value);
    } else if (value instanceof Number) {
      examine((Number) value);
    } else {
      throw new IllegalArgumentException("Unable to examine a " + value.getClass().getName());
    }
  }

  public void examine(String value) {
    if (value == null) {
      setOptional(true);
      return;
    }
    // A null matcher turns off logical detection, so every string is STRING; with the default,
    // "2020-01-02 03:04:05" becomes the Timestamp logical type (INT64) and "hello" stays STRING.
    Schema logical = logicalTypeMatcher == null ? null : logicalTypeMatcher.match(value);
    if (logical != null) {
      mergeScalar(logical.type(), logical.name(), 0);
    } else {
      mergeScalar(Schema.Type.STRING, null, 0);
    }
  }

  public void examine(Boolean value) {
    if (value == null) {
      setOptional(true);
    } else {
      mergeScalar(Schema.Type.BOOLEAN, null, 0);
    }
  }

  /**
   * Integers are INT64 (Decimal if beyond a long), floating point numbers FLOAT64 and BigDecimals
   * Decimal with their scale.
   */
  public void examine(Number value) {
    if (value == null) {
      setOptional(true);
    } else if (value instanceof BigDecimal) {
      // A negative BigDecimal scale is clamped to 0: new BigDecimal("1E+3") has scale -3 and
      // yields Decimal scale 0.
      mergeScalar(Schema.Type.BYTES, Decimal.LOGICAL_NAME, Math.max(0, ((BigDecimal) value).scale()));
    } else if (value instanceof Double || value instanceof Float) {
      mergeScalar(Schema.Type.FLOAT64, null, 0);
    } else if (value instanceof BigInteger && ((BigInteger) value).bitLength() > 63) {
      mergeScalar(Schema.Type.BYTES, Decimal.LOGICAL_NAME, 0);
    } else {
      mergeScalar(Schema.Type.INT64, null, 0);
    }
  }

  /**
   * Merge a schema as if a value of that schema had been examined; an optional schema makes this
   * one optional.
   */
  public void examine(Schema schema) {
    if (schema == null) {
      setOptional(true);
      return;
    }
    // Compared by identity because UNKNOWN equals a real optional string schema; the placeholder
    // just makes this place optional and leaves the type unset for later values to decide.
    if (schema == UNKNOWN) {
      makeOptional(true);
      return;
    }
    if (schema.isOptional()) {
      // before the type, so that a detector with nothing examined yet takes it without a change
      makeOptional(true);
    }
    switch (schema.type()) {
      case STRUCT:
        if (setType(Schema.Type.STRUCT)) {
          // Field schemas stand in for field values, so each field detector receives a Schema and
          // comes back through examine(Schema).
          examineFields(schema.fields().iterator(), Field::name, Field::schema);
        }
        break;
      case ARRAY:
        if (setType(Schema.Type.ARRAY)) {
          // The element schema is examined as the array's sole value.
          examineArrayElements(Collections.singletonList(schema.valueSchema()));
        }
        break;
      case MAP:
        // A map schema replaces whatever this place held, without the common-type check.
        setAsMap(schema.keySchema(), schema.valueSchema());
        break;
      default:
        // Decimal keeps its scale; other logical schemas such as Timestamp carry just their name.
        mergeScalar(schema.type(), schema.name(),
            SchemaValidators.isDecimal(schema) ? SchemaValidators.scale(schema) : 0);
    }
  }

  protected void setOptional(boolean optional) {
    if (optional && nullProbe) {
      // a null struct field while null fields are not examined: the field counts as absent
      sawNull = true;
      return;
    }
    makeOptional(optional);
  }

  /**
   * Set the type for a value about to be examined.
   *
   * @return true if the contents of the value (fields, elements) are to be examined; false if
   *     this detector is a map, which takes any object as it is
   * @throws IllegalArgumentException if the type cannot be combined with the type seen before
   */
  protected boolean setType(Schema.Type newType) {
    // Primitive types go straight to mergeScalar, which combines them or throws on its own.
    if (newType.isPrimitive()) {
      mergeScalar(newType, null, 0);
      return true;
    }
    if (type == newType) {
      return true;
    }
    // A struct value arriving at a map place is absorbed unchanged, and the caller skips its
    // fields.
    if (type == Schema.Type.MAP && newType == Schema.Type.STRUCT) {
      return false;
    }
    // Any other switch between struct, array and map, or between a scalar and a container, is a
    // conflict, e.g. ARRAY after STRUCT.
    if (type != null) {
      throw conflict(newType);
    }
    type = newType;
    markChanged();
    return true;
  }

  /**
   * Examine the fields of one struct value.
   *
   * @throws IllegalArgumentException if a field's value cannot be combined with what was seen
   *     before for that field
   */
  protected <T> void examineFields(
      Iterator<T> iter,
      Function<T, String> fieldName,
      Function<T, Object> fieldValue
  ) {
    // Post-increment: the first call sees 0 and sets firstSample, later calls see 1, 2 and on, so
    // a field first seen in the second struct is optional from the start.
    boolean firstSample = structSamples++ == 0;
    Set<String> present = new HashSet<>();
    while (iter.hasNext()) {
      T item = iter.next();
      String rawName = fieldName.apply(item);
      // Fields are merged under formatted names, so with the Avro formatter "a-b" and "a.b" share
      // the one detector "a_b" and their values are combined.
      String formatted = nameFormatter.format(rawName);
      SchemaDetector field = fields.get(formatted);
      boolean isNew = field == null;
      if (isNew) {
        // The nested detector is built from the raw name, while the map key is the formatted one.
        field = adopt(nestedDetector(rawName));
        // Set directly on the fresh detector, with no validation, since it has no type yet.
        field.optional = !firstSample || optionalFields.matches(field.path);
      }
      // The probe flags are reset for every field and cleared in finally, so an exception from
      // examine cannot leave the detector treating later nulls as absence.
      field.nullProbe = !examineNullFields;
      field.sawNull = false;
      try {
        field.examine(fieldValue.apply(item));
      } finally {
        field.nullProbe = false;
      }
      // A probed null is skipped: a new field is not registered, and an existing one is missing
      // from present and is made optional below.
      if (field.sawNull) {
        continue;
      }
      if (isNew) {
        fields.put(formatted, field);
        markChanged();
      }
      present.add(formatted);
    }
    // Every known field absent from this struct becomes optional, which runs the common-type check
    // and can throw.
    for (Map.Entry<String, SchemaDetector> field : fields.entrySet()) {
      if (!present.contains(field.getKey())) {
        field.getValue().makeOptional(true);
      }
    }
  }

  protected void examineArrayElements(Iterable<?> values) {
    // Created once, even for an empty array, so an array seen only empty has elements of the
    // placeholder schema.
    if (elements == null) {
      elements = adopt(nestedDetector());
      markChanged();
    }
    for (Object value : values) {
      // Every element is merged into the one shared element detector, so [1, 2.5] gives an array
      // of FLOAT64.
      elements.examine(value);
    }
  }

  /**
   * Make this a map with the given key and value schemas, whatever was examined before.
   */
  protected void setAsMap(Schema keySchema, Schema valueSchema) {
    // setContainer discards fields, elements and sample counts but keeps optionality; no
    // common-type check runs.
    setContainer(Schema.Type.MAP);
    this.keySchema = keySchema;
    this.valueSchema = valueSchema;
    markChanged();
  }

  /**
   * Make this an array with elements of the given schema, whatever was examined before.
   */
  protected void setAsArray(Schema elementSchema) {
    setContainer(Schema.Type.ARRAY);
    elements = adopt(nestedDetector());
    // A null element schema only marks the elements optional, leaving their type unset.
    elements.examine(elementSchema);
    markChanged();
  }

  /**
   * The schema of everything examined so far: the same instance as long as nothing changes.
   *
   * @throws DataException if the evolution validator rejects the change from the schema returned
   *     before; the change is then undone
   */
  public Schema schema() {
    Schema proposed = current();
    // Identity first, then equality: a rebuilt but equal schema is swapped back for the published
    // instance, so callers see a stable reference and save() keeps its cache.
    if (published != null && proposed != published) {
      if (proposed.equals(published)) {
        // Storing it as built makes later current() calls return the published instance until the
        // next change.
        built = published;
        return published;
      }
      if (!evolutionValidator.isValid(published, proposed)) {
        // Rollback restores the state behind the last published schema, including its cached
        // instance, before the exception leaves.
        copyState(lastValid);
        throw new DataException("The detected schema may not replace the previous one at "
            + difference(published, proposed, where()));
      }
    }
    if (proposed != published) {
      published = proposed;
      // A snapshot is taken only when a validator can reject; with noValidation every change
      // passes and lastValid stays null.
      if (evolutionValidator != SchemaValidators.noValidation()) {
        lastValid = clone();
      }
    }
    return published;
  }

  /**
   * The state as a struct that can be stored (e.g. with a JSON converter) and given to
   * {@link #restore(Struct)}. The same instance is returned while the schema does not change.
   */
  public Struct save() {
    Schema schema = schema();
    // Re-encoded only when the published schema instance has changed since the last save.
    if (saved == null || savedFor != schema) {
      List<Struct> nodes = new ArrayList<>();
      encode(schema, null, nodes);
      saved = new Struct(STATE_SCHEMA).put("nodes", nodes);
      savedFor = schema;
    }
    return saved;
  }

  /**
   * Replace the state with one {@link #save() saved} before; its schema becomes the schema that
   * later changes are validated against.
   */
  public void restore(Struct state) {
    // Clearing first drops the published schema, so the restored one is accepted without the
    // evolution check.
    clear();
    List<Struct> nodes = state.getArray("nodes");
    // The cursor array starts at index 0; the decoded schema is replayed through examine(Schema),
    // so optionality and logical types return, and the closing schema() call publishes it and
    // takes the snapshot.
    examine(decode(nodes, new int[1]));
    schema();
  }

  private void makeOptional(boolean value) {
    if (optional == value) {
      return;
    }
    // With no type yet there is nothing to validate: before stays null and validateChange skips
    // the common-type check.
    Schema before = type == null ? null : current();
    optional = value;
    validateChange(before, () -> optional = !value);
  }

  private void mergeScalar(Schema.Type newType, String newName, int newScale) {
    // The first non-null scalar is taken as it is.
    if (type == null) {
      type = newType;
      logicalName = newName;
      scale = newScale;
      markChanged();
      return;
    }
    // A scalar after a struct, array or map is a conflict.
    if (!type.isPrimitive()) {
      throw conflict(newType);
    }
    // STRING is the fallback for any pair not handled below, e.g. BOOLEAN with INT64, or the
    // Timestamp logical INT64 with a plain STRING.
    Schema.Type commonType = Schema.Type.STRING;
    String commonName = null;
    int commonScale = 0;
    boolean decimal = Decimal.LOGICAL_NAME.equals(logicalName);
    boolean newDecimal = Decimal.LOGICAL_NAME.equals(newName);
    // Same type and logical name: only the Decimal scale can grow, e.g. scales 2 and 4 give 4.
    if (type == newType && Objects.equals(logicalName, newName)) {
      commonType = type;
      commonName = logicalName;
      commonScale = Math.max(scale, newScale);
    } else if (isNumeric(type, logicalName) && isNumeric(newType, newName)) {
      if (decimal || newDecimal) {
        // A float on the non-decimal side forces FLOAT64: Decimal with FLOAT64 gives FLOAT64,
        // while Decimal scale 2 with INT64 gives Decimal scale 2.
        if ((!decimal && isFloat(type)) || (!newDecimal && isFloat(newType))) {
          commonType = Schema.Type.FLOAT64;
        } else {
          commonType = Schema.Type.BYTES;
          commonName = Decimal.LOGICAL_NAME;
          commonScale = Math.max(decimal ? scale : 0, newDecimal ? newScale : 0);
        }
      } else if (isFloat(type) != isFloat(newType)) {
        commonType = Schema.Type.FLOAT64;
      } else {
        List<Schema.Type> order = SchemaValidators.NUMERIC_TYPES;
        // Both integers or both floats: the later type in NUMERIC_TYPES wins, e.g. INT32 and INT64
        // give INT64.
        commonType = order.get(Math.max(order.indexOf(type), order.indexOf(newType)));
      }
    }
    // No change, so nothing is marked and the cached schema stays valid.
    if (commonType == type && Objects.equals(commonName, logicalName) && commonScale == scale) {
      return;
    }
    // The old values are kept so the undo lambda can restore them if the common-type validator
    // rejects the widened schema.
    Schema before = current();
    Schema.Type oldType = type;
    String oldName = logicalName;
    int oldScale = scale;
    type = commonType;
    logicalName = commonName;
    scale = commonScale;
    validateChange(before, () -> {
      type = oldType;
      logicalName = oldName;
      scale = oldScale;
    });
  }

  private static boolean isNumeric(Schema.Type type, String logicalName) {
    // A logical name counts as numeric only if it is Decimal, so Timestamp's INT64 never widens
    // with plain numbers.
    return logicalName == null
        ? SchemaValidators.NUMERIC_TYPES.contains(type)
        : Decimal.LOGICAL_NAME.equals(logicalName);
  }

  private static boolean isFloat(Schema.Type type) {
    return type == Schema.Type.FLOAT32 || type == Schema.Type.FLOAT64;
  }

  private void validateChange(Schema before, Runnable undo) {
    // Marking first makes current() rebuild the proposed schema; after undo, the second mark drops
    // that proposal from the cache.
    markChanged();
    if (before != null) {
      Schema proposed = current();
      if (!commonTypeValidator.isValid(before, proposed)) {
        undo.run();
        markChanged();
        throw new IllegalArgumentException("The schema may not change at "
            + difference(before, proposed, where()));
      }
    }
  }

  private void setContainer(Schema.Type containerType) {
    // Optionality and the publication bookkeeping are left as they are.
    type = containerType;
    logicalName = null;
    scale = 0;
    structSamples = 0;
    fields.clear();
    elements = null;
    keySchema = null;
    valueSchema = null;
  }

  /**
   * Reports the stored type against the incoming one, e.g. "Unable to combine STRUCT with ARRAY at
   * 'a.b'"; the path is empty at the top level.
   */
  private IllegalArgumentException conflict(Schema.Type newType) {
    return new IllegalArgumentException(String.format(
        "Unable to combine %s with %s at '%s'", type, newType, where()));
  }

  private String where() {
    return path == null ? "" : path.toString();
  }

  /**
   * Linking the child lets its markChanged calls reach this detector.
   */
  private SchemaDetector adopt(SchemaDetector child) {
    child.parent = this;
    return child;
  }

  private void markChanged() {
    // Stops at the first detector already marked, relying on its ancestors being marked as well,
    // which keeps repeated changes cheap.
    for (SchemaDetector d = this; d != null && !d.changed; d = d.parent) {
      d.changed = true;
    }
  }

  private void copyState(SchemaDetector from) {
    // Scalar state is copied; child detectors are cloned and re-adopted, so their parent links
    // point at this detector and not at the source.
    type = from.type;
    logicalName = from.logicalName;
    scale = from.scale;
    optional = from.optional;
    structSamples = from.structSamples;
    keySchema = from.keySchema;
    valueSchema = from.valueSchema;
    fields.clear();
    from.fields.forEach((fieldName, field) -> fields.put(fieldName, adopt(field.clone())));
    elements = from.elements == null ? null : adopt(from.elements.clone());
    // The cached schema and changed flag come along, so a restored snapshot returns its old schema
    // instance without rebuilding.
    built = from.built;
    changed = from.changed;
  }

  private Schema current() {
    // built == null covers the first call; otherwise the cached schema is returned until a change
    // is marked.
    if (changed || built == null) {
      built = build();
      changed = false;
    }
    return built;
  }

  private Schema build() {
    // Returning the shared placeholder instance lets encode and examine(Schema) recognise it by
    // identity.
    if (type == null) {
      // nothing but nulls seen
      return UNKNOWN;
    }
    SchemaBuilder builder;
    switch (type) {
      case STRUCT:
        builder = SchemaBuilder.struct();
        if (name != null) {
          builder.name(structName());
        }
        // Fields appear in first-seen order from the LinkedHashMap, under their formatted names.
        for (Map.Entry<String, SchemaDetector> field : fields.entrySet()) {
          builder.field(field.getKey(), field.getValue().current());
        }
        break;
      case ARRAY:
        // Without an element detector, elements default to optional string.
        builder = SchemaBuilder.array(
            elements == null ? Schema.OPTIONAL_STRING_SCHEMA : elements.current());
        break;
      case MAP:
        builder = SchemaBuilder.map(keySchema, valueSchema);
        break;
      default:
        builder = scalarBuilder();
    }
    if (optional) {
      builder.optional();
    }
    return builder.build();
  }

  private SchemaBuilder scalarBuilder() {
    // Logical names that Connect knows use its builders, so Decimal gets its scale parameter; any
    // other name is attached to a plain type builder.
    if (logicalName == null) {
      return SchemaBuilder.type(type);
    }
    switch (logicalName) {
      case Decimal.LOGICAL_NAME:
        return Decimal.builder(scale);
      case Timestamp.LOGICAL_NAME:
        return Timestamp.builder();
      case Date.LOGICAL_NAME:
        return Date.builder();
      case Time.LOGICAL_NAME:
        return Time.builder();
      default:
        return SchemaBuilder.type(type).name(logicalName);
    }
  }

  /**
   * The name, then the path of this struct, each part formatted: "name.field.nested".
   */
  private String structName() {
    List<String> parts = new ArrayList<>();
    // Example: the name "db.my-table" and the path a.b with the Avro formatter give
    // "db.my_table.a.b".
    for (String part : name.split("\\.")) {
      parts.add(nameFormatter.format(part));
    }
    if (path != null) {
      for (String part : path.names()) {
        parts.add(nameFormatter.format(part));
      }
    }
    return String.join(".", parts);
  }

  private static String difference(Schema previous, Schema proposed, String at) {
    // Descends into the first field present in both whose schema differs, but only while both
    // sides are structs of equal optionality; otherwise the difference is reported at this level.
    if (previous.type() == Schema.Type.STRUCT && proposed.type() == Schema.Type.STRUCT
        && previous.isOptional() == proposed.isOptional()) {
      for (Field field : previous.fields()) {
        Field other = proposed.field(field.name());
        if (other != null && !field.schema().equals(other.schema())) {
          return difference(field.schema(), other.schema(),
              at.isEmpty() ? field.name() : at + "." + field.name());
        }
      }
    }
    // E.g. previous {age: int64} and proposed {age: optional int64} at the top give "'age': int64
    // -> optional int64".
    return "'" + at + "': " + describe(previous) + " -> " + describe(proposed);
  }

  private static String describe(Schema schema) {
    return (schema.isOptional() ? "optional " : "")
        + (schema.name() != null ? schema.name() : schema.type().getName());
  }

  /**
   * Writes this node before its children, so a struct's fields follow it in order and each nested
   * subtree is contiguous.
   */
  private static void encode(Schema schema, String fieldName, List<Struct> nodes) {
    Struct node = new Struct(NODE_SCHEMA)
        .put("field", fieldName)
        .put("type", schema.type().name())
        .put("name", schema.name())
        .put("optional", schema.isOptional())
        .put("parameters", schema.parameters());
    nodes.add(node);
    switch (schema.type()) {
      case STRUCT:
        node.put("children", schema.fields().size());
        for (Field field : schema.fields()) {
          encode(field.schema(), field.name(), nodes);
        }
        break;
      case ARRAY:
        node.put("children", 1);
        encode(schema.valueSchema(), null, nodes);
        break;
      case MAP:
        node.put("children", 2);
        encode(schema.keySchema(), null, nodes);
        encode(schema.valueSchema(), null, nodes);
        break;
      default:
        // -1 marks the placeholder, which an equality check cannot tell from an optional string.
        node.put("children", schema == UNKNOWN ? -1 : 0);
    }
  }

  private static Schema decode(List<Struct> nodes, int[] next) {
    // next[0] is a cursor shared by all recursive calls; each call consumes its own node and then
    // exactly its children's subtrees.
    Struct node = nodes.get(next[0]++);
    Schema.Type type = Schema.Type.valueOf(node.getString("type"));
    int children = node.getInt32("children");
    if (children < 0) {
      return UNKNOWN;
    }
    SchemaBuilder builder;
    switch (type) {
      case STRUCT:
        builder = SchemaBuilder.struct();
        for (int i = 0; i != children; ++i) {
          // The field name is read from the child's node before decode advances past it.
          String fieldName = nodes.get(next[0]).getString("field");
          builder.field(fieldName, decode(nodes, next));
        }
        break;
      case ARRAY:
        builder = SchemaBuilder.array(decode(nodes, next));
        break;
      case MAP:
        Schema keySchema = decode(nodes, next);
        builder = SchemaBuilder.map(keySchema, decode(nodes, next));
        break;
      default:
        builder = SchemaBuilder.type(type);
    }
    // Names and parameters, such as the Decimal scale, are put back so logical types survive the
    // round trip.
    if (node.getString("name") != null) {
      builder.name(node.getString("name"));
    }
    Map<String, String> parameters = node.getMap("parameters");
    if (parameters != null) {
      builder.parameters(parameters);
    }
    if (node.getBoolean("optional")) {
      builder.optional();
    }
    return builder.build();
  }
}
