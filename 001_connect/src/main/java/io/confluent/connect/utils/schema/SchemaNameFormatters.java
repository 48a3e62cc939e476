/*
 * Supplies stateless name formatters as shared constants: one that returns names unchanged, which
 * is the detector default, and one that maps any name onto Avro's identifier rules.
 */
package io.confluent.connect.utils.schema;

/**
 * Formatters for the field names and schema names that a {@link SchemaDetector} produces.
 */
public final class SchemaNameFormatters {

  /**
   * Turns a single name (field name, or one part of a dotted schema name) into the name to use.
   */
  @FunctionalInterface
  public interface SchemaNameFormatter {
    String format(String name);
  }

  private static final SchemaNameFormatter IDENTITY = name -> name;

  private static final SchemaNameFormatter AVRO_COMPATIBLE = name -> {
    // Avro names: [A-Za-z_][A-Za-z0-9_]*
    StringBuilder sb = new StringBuilder(name.length() + 1);
    if (name.isEmpty() || Character.isDigit(name.charAt(0))) {
      sb.append('_');
    }
    for (int i = 0; i != name.length(); ++i) {
      char c = name.charAt(i);
      // Only ASCII letters, digits and '_' are kept, so "é" or a space becomes '_'; with the
      // prefix added first, an empty name becomes "_".
      boolean valid = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
          || c == '_';
      sb.append(valid ? c : '_');
    }
    return sb.toString();
  };

  private SchemaNameFormatters() {
  }

  static SchemaNameFormatter identity() {
    return IDENTITY;
  }

  /**
   * Replaces every character that Avro does not allow in a name with '_', and prefixes '_' to a
   * name that is empty or starts with a digit: "+1" becomes "_1", "2fa" becomes "_2fa".
   */
  public static SchemaNameFormatter avroCompatibleFormatter() {
    return AVRO_COMPATIBLE;
  }
}
