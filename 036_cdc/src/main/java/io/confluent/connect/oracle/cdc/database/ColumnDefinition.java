/*
 * An immutable record of one column's metadata: all fifteen values are supplied at construction,
 * and the accessors return them as given. Only isOptional derives a value, from the nullability,
 * and toString sums the column up by id, type name and type code.
 */
package io.confluent.connect.oracle.cdc.database;

/**
 * What the database's metadata tells of one column.
 */
public class ColumnDefinition {

  /**
   * isOptional treats UNKNOWN like NULL, so a column whose nullability could not be determined
   * still counts as optional.
   */
  public enum Nullability {
    NULL, NOT_NULL, UNKNOWN
  }

  /**
   * This value is stored and returned; nothing in this class acts on it.
   */
  public enum Mutability {
    READ_ONLY, MAYBE_WRITABLE, WRITABLE, UNKNOWN
  }

  private final ColumnId id;
  private final int jdbcType;
  private final String typeName;
  private final String classNameForType;
  private final Nullability nullability;
  private final Mutability mutability;
  private final int precision;
  private final int scale;
  private final boolean signedNumbers;
  private final int displaySize;
  private final boolean autoIncremented;
  private final boolean caseSensitive;
  private final boolean searchable;
  private final boolean currency;
  /**
   * Reported as given; nothing in this class checks it against the id or the nullability.
   */
  private final boolean isPrimaryKey;

  public ColumnDefinition(
      ColumnId id,
      int jdbcType,
      String typeName,
      String classNameForType,
      Nullability nullability,
      Mutability mutability,
      int precision,
      int scale,
      boolean signedNumbers,
      int displaySize,
      boolean autoIncremented,
      boolean caseSensitive,
      boolean searchable,
      boolean currency,
      boolean isPrimaryKey
  ) {
    this.id = id;
    this.jdbcType = jdbcType;
    this.typeName = typeName;
    this.classNameForType = classNameForType;
    this.nullability = nullability;
    this.mutability = mutability;
    this.precision = precision;
    this.scale = scale;
    this.signedNumbers = signedNumbers;
    this.displaySize = displaySize;
    this.autoIncremented = autoIncremented;
    this.caseSensitive = caseSensitive;
    this.searchable = searchable;
    this.currency = currency;
    this.isPrimaryKey = isPrimaryKey;
  }

  public ColumnId id() {
    return id;
  }

  /**
   * @return the java.sql.Types code
   */
  public int type() {
    return jdbcType;
  }

  public String typeName() {
    return typeName;
  }

  public String classNameForType() {
    return classNameForType;
  }

  public Nullability nullability() {
    return nullability;
  }

  public Mutability mutability() {
    return mutability;
  }

  /**
   * Only a column known to be NOT NULL is required.
   */
  public boolean isOptional() {
    // NULL, UNKNOWN and a null nullability all give true, since none of them equals NOT_NULL.
    return nullability != Nullability.NOT_NULL;
  }

  public int precision() {
    return precision;
  }

  public int scale() {
    return scale;
  }

  public boolean isSignedNumber() {
    return signedNumbers;
  }

  public int displaySize() {
    return displaySize;
  }

  public boolean isAutoIncrement() {
    return autoIncremented;
  }

  public boolean isCaseSensitive() {
    return caseSensitive;
  }

  public boolean isSearchable() {
    return searchable;
  }

  public boolean isCurrency() {
    return currency;
  }

  public boolean isPrimaryKey() {
    return isPrimaryKey;
  }

  @Override
  public String toString() {
    // Uses the id's own toString, so an id with a null table shows only the column name, followed
    // by the type name and the code in parentheses.
    return "Column{" + id + ", type=" + typeName + "(" + jdbcType + ")}";
  }
}
