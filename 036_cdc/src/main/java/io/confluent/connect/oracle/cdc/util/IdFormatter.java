package io.confluent.connect.oracle.cdc.util;

import java.util.regex.Pattern;

/**
 * A function that formats an SQL identifier.
 */
@FunctionalInterface
public interface IdFormatter {

  /**
   * Matches every regex metacharacter that regexEscape prefixes with a backslash.
   */
  public static final Pattern SPECIAL_REGEX_CHARS = Pattern.compile("[{}()\\[\\].+*?^$\\\\|]");

  /**
   * Format the given identifier.
   *
   * @param identifier the identifier
   * @return the formatted identifier
   */
  String format(String identifier);

  /**
   * A formatter that simply returns the identifier supplied to it.
   */
  IdFormatter SIMPLE = IdFormatter::simple;

  /**
   * A formatter that quotes the identifier supplied to it.
   */
  IdFormatter QUOTED = IdFormatter::quoted;

  /**
   * A formatter that escapes any regular expression control characters in the supplied identifier.
   */
  IdFormatter REGEX_ESCAPED = IdFormatter::regexEscape;

  static String simple(String identifier) {
    return identifier;
  }

  static String quoted(String identifier) {
    // Wraps the identifier as is, so "Emp" becomes "\"Emp\"" and Oracle then matches its case
    // exactly.
    return String.format("\"%s\"", identifier);
  }

  static String regexEscape(String identifier) {
    // "$0" is the matched character and "\\\\" adds one literal backslash, so "A.B$" becomes
    // "A\.B\$".
    return SPECIAL_REGEX_CHARS.matcher(identifier).replaceAll("\\\\$0");
  }
}
