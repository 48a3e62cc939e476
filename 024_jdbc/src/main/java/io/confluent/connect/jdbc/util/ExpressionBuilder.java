/*
 * Accumulates SQL text in a StringBuilder through chained appends. Identifiers are written between
 * the quote strings of the dialect's rules unless the quote method is changed from ALWAYS. Each
 * method mutates the builder and returns it, so one instance builds one statement, and toString
 * yields the statement.
 */
package io.confluent.connect.jdbc.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.function.BiConsumer;

/**
 * Builds SQL text, quoting identifiers by the dialect's {@link IdentifierRules} unless quoting is
 * turned off.
 */
public class ExpressionBuilder {
  private final IdentifierRules rules;
  private final StringBuilder sb = new StringBuilder();
  private QuoteMethod quoteIdentifiers = QuoteMethod.ALWAYS;

  public ExpressionBuilder(IdentifierRules rules) {
    // Null rules fall back to IdentifierRules.DEFAULT, and a null quote method falls back to
    // ALWAYS, so neither field is ever null.
    this.rules = rules != null ? rules : IdentifierRules.DEFAULT;
  }

  public ExpressionBuilder setQuoteIdentifiers(QuoteMethod method) {
    this.quoteIdentifiers = method != null ? method : QuoteMethod.ALWAYS;
    return this;
  }

  public ExpressionBuilder append(Object obj) {
    sb.append(obj);
    return this;
  }

  public ExpressionBuilder appendIdentifier(String name) {
    // Any quote method other than ALWAYS writes the name bare.
    if (quoteIdentifiers == QuoteMethod.ALWAYS) {
      sb.append(rules.leadingQuoteString()).append(name).append(rules.trailingQuoteString());
    } else {
      sb.append(name);
    }
    return this;
  }

  public ExpressionBuilder appendTableName(TableId table) {
    // Null catalog and schema parts are skipped. For example, schema s and table t give s, then
    // the delimiter, then t, each quoted.
    if (table.catalogName() != null) {
      appendIdentifier(table.catalogName()).append(rules.identifierDelimiter());
    }
    if (table.schemaName() != null) {
      appendIdentifier(table.schemaName()).append(rules.identifierDelimiter());
    }
    return appendIdentifier(table.tableName());
  }

  public ExpressionBuilder appendColumnName(String name) {
    return appendIdentifier(name);
  }

  /**
   * Appends each item through the writer, with the delimiter between them.
   */
  public <T> ExpressionBuilder appendList(
      String delimiter, Collection<T> items, BiConsumer<ExpressionBuilder, T> writer) {
    Iterator<T> it = items.iterator();
    while (it.hasNext()) {
      writer.accept(this, it.next());
      // The delimiter goes only between items, so an empty collection adds nothing and a single
      // item adds no delimiter.
      if (it.hasNext()) {
        sb.append(delimiter);
      }
    }
    return this;
  }

  /**
   * A binary value as an SQL literal: {@code X'0A1B'}.
   */
  public ExpressionBuilder appendBinaryLiteral(byte[] value) {
    // Example: bytes 0x0A and 0x1B become X'0A1B'.
    return append("X'").append(BytesUtil.toHex(value)).append("'");
  }

  @Override
  public String toString() {
    return sb.toString();
  }
}
