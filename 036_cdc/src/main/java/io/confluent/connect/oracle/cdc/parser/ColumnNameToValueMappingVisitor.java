package io.confluent.connect.oracle.cdc.parser;

import io.confluent.connect.oracle.cdc.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.util.TablesNamesFinder;

/**
 * A TablesNamesFinder that maps column names to their corresponding values in
 * "equals to" expressions.
 */
public class ColumnNameToValueMappingVisitor extends TablesNamesFinder {
  /**
   * Keyed by sanitized column name. A column that appears twice keeps the last value visited.
   */
  protected Map<String, String> columnNameToValue = new HashMap<>();

  /**
   * Mapping from column names to values.
   *
   * @return a mapping from each column name that occurs in an "equals to" statement
   *         to its correspoding value.
   */
  public Map<String, String> getMapping() {
    return columnNameToValue;
  }

  @Override
  public void visit(EqualsTo equalsTo) {
    // Assumes the left side is a column; any other expression throws ClassCastException. The value
    // is the right side's text form.
    Column column = (Column) equalsTo.getLeftExpression();
    String value = equalsTo.getRightExpression().toString();
    columnNameToValue.put(StringUtils.sanitizeColumnName(column.getColumnName()), value);
  }
}
