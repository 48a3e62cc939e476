/*
 * Checks that a config value is a non-blank String whose variables all come from a fixed set, each
 * with its own argument parser. ensureValid hands the string to templateFor, which gives
 * Template.parse a callback that looks up the parser for each variable name and rejects unknown
 * names. ensureValid only cares whether parsing throws and drops the Template it returns. The
 * variable map is copied once in the constructor and never changed after that.
 */
package io.confluent.connect.utils.validators;

import io.confluent.connect.utils.validators.template.Template;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.common.config.ConfigException;

/**
 * Validates non-blank template strings that may use only known variables, such as
 * {@code ${connectorName}-${tableName}}. Built with {@link Validators#optionalVariables()}.
 */
public class InterpolatedStringValidator extends Validators.ComposeableValidator {

  /**
   * Parses the argument of one kind of variable.
   */
  @FunctionalInterface
  interface VariableParser {
    /**
     * @param argument the text after the first ':' in the variable, or null if there is none
     * @return the parsed form of the argument; may be null
     * @throws ConfigException if the argument is not valid for the variable
     */
    Object parse(String argument);
  }

  private final Map<String, VariableParser> variables;

  InterpolatedStringValidator(Map<String, VariableParser> variables) {
    // Copying into a new LinkedHashMap cuts the validator off from the builder's map, so later
    // builder calls cannot add variables to it. It also keeps insertion order for the variable
    // lists in messages and docs.
    this.variables = Collections.unmodifiableMap(new LinkedHashMap<>(variables));
  }

  @Override
  public void ensureValid(String name, Object value) {
    if (!(value instanceof String) || ((String) value).trim().isEmpty()) {
      throw new ConfigException(name, value, "Value must be a non-blank string");
    }
    try {
      templateFor((String) value);
    } catch (ConfigException e) {
      // The cause carries no config name, so rethrowing with the name and value ties the error to
      // the setting while keeping the cause's message as the reason.
      throw new ConfigException(name, value, e.getMessage());
    }
  }

  /**
   * Parse the template string with the variables of this validator.
   *
   * @param templateString the template string; may not be null
   * @return the template; never null
   * @throws ConfigException if the template uses an unknown variable or is malformed
   */
  public Template templateFor(String templateString) {
    return Template.parse(templateString, (variableName, argument) -> {
      VariableParser parser = variables.get(variableName);
      if (parser == null) {
        throw new ConfigException(
            "Unknown variable '${" + variableName + "}'; the allowed variables are: "
            + variableList());
      }
      return parser.parse(argument);
    });
  }

  private String variableList() {
    return variables.keySet().stream().map(v -> "${" + v + "}").collect(Collectors.joining(", "));
  }

  @Override
  public String toString() {
    return variables.isEmpty()
        ? "a non-blank string without variables"
        : "a non-blank string that may use the variables " + variableList();
  }
}
