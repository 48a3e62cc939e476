/*
 * Describes how one database spells a qualified name (the text between parts, and the strings that
 * open and close a quoted part) and splits such a name back into its parts.
 */
package io.confluent.connect.jdbc.util;

import java.util.ArrayList;
import java.util.List;

/**
 * How a database writes qualified identifiers: the delimiter between parts and the quotes.
 */
public class IdentifierRules {
  /**
   * Parts are separated by a dot and may be wrapped in double quotes; the same string both opens
   * and closes a quote.
   */
  public static final IdentifierRules DEFAULT = new IdentifierRules(".", "\"", "\"");

  private final String delimiter;
  private final String leadingQuote;
  private final String trailingQuote;

  public IdentifierRules(String delimiter, String leadingQuote, String trailingQuote) {
    this.delimiter = delimiter;
    this.leadingQuote = leadingQuote;
    this.trailingQuote = trailingQuote;
  }

  public String identifierDelimiter() {
    return delimiter;
  }

  public String leadingQuoteString() {
    return leadingQuote;
  }

  public String trailingQuoteString() {
    return trailingQuote;
  }

  /**
   * Splits {@code a.b.c} into its parts; a delimiter inside quotes belongs to the part, and the
   * quotes are removed.
   */
  public List<String> parseQualifiedIdentifier(String fqn) {
    List<String> parts = new ArrayList<>();
    StringBuilder part = new StringBuilder();
    boolean quoted = false;
    int i = 0;
    // Scans left to right. While quoted, only the trailing quote is recognised, so a delimiter
    // inside quotes stays in the part. With DEFAULT, "my.schema".orders yields my.schema and
    // orders.
    while (i < fqn.length()) {
      if (!quoted && fqn.startsWith(leadingQuote, i)) {
        quoted = true;
        i += leadingQuote.length();
      } else if (quoted && fqn.startsWith(trailingQuote, i)) {
        quoted = false;
        i += trailingQuote.length();
      } else if (!quoted && fqn.startsWith(delimiter, i)) {
        parts.add(part.toString());
        part.setLength(0);
        i += delimiter.length();
      } else {
        part.append(fqn.charAt(i++));
      }
    }
    // The last part is added even when it is empty, so a.b. gives a, b and an empty part, and an
    // empty name gives one empty part.
    parts.add(part.toString());
    return parts;
  }
}
