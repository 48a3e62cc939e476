/*
 * Holds a named template string together with the validator that checks it. Construction rejects a
 * null, blank or invalid string. A parsed resolver is built from the validator on first use, and
 * the query methods delegate to it. replaceAll and replaceAllToString hand the template to a
 * TaskContext, which either returns it unchanged or substitutes its variables.
 */
package io.confluent.connect.oracle.cdc.template;

import io.confluent.connect.utils.Strings;
import io.confluent.connect.utils.validators.InterpolatedStringValidator;

import java.util.Objects;
import java.util.Set;

public class Template {
  private final String name;
  private final String templateStr;
  private final InterpolatedStringValidator validator;
  /**
   * Not final; it is filled on the first call to resolver() and reused after that, and nothing
   * synchronizes that first assignment.
   */
  private io.confluent.connect.utils.validators.template.Template resolver;

  public Template(String name, String value, InterpolatedStringValidator validator) {
    this.name = Objects.requireNonNull(name);
    this.templateStr = Objects.requireNonNull(value);
    this.validator = Objects.requireNonNull(validator);
    // requireNonNull has already rejected null, so this check catches empty or whitespace-only
    // strings before the validator runs.
    if (Strings.isNullOrBlank(templateStr)) {
      throw new IllegalArgumentException("Template string must be non-null and non-blank");
    }
    validator.ensureValid(name, value);
  }

  public String name() {
    return name;
  }

  public InterpolatedStringValidator validator() {
    return validator;
  }

  public boolean hasVariables() {
    return resolver().hasVariables();
  }

  public int variableCount() {
    return resolver().variableCount();
  }

  /**
   * Whether the template string is only one variable
   * E.g subject = "${tableName}" return true
   * subject = "${tableName}_${primaryKey}" return false
   */
  public boolean isOneVariableOnly() {
    return resolver().isOneVariableOnly();
  }

  public Set<String> variables() {
    return resolver().variableNames();
  }

  public <ContextT extends TaskContext> Template replaceAll(ContextT context) {
    return context.replaceVariables(this);
  }

  public <ContextT extends TaskContext> String replaceAllToString(ContextT context) {
    return context.replaceVariablesToString(this);
  }

  @Override
  public String toString() {
    // Returns the raw string with any variables still unresolved, such as "${tableName}".
    return templateStr;
  }

  // Lazily creates the resolver for the template string
  protected io.confluent.connect.utils.validators.template.Template resolver() {
    // The resolver is cached, so parsing happens at most once per instance unless concurrent first
    // calls race.
    if (resolver == null) {
      resolver = validator.templateFor(templateStr);
    }
    return resolver;
  }

}
