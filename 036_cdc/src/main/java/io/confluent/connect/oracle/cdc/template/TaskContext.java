package io.confluent.connect.oracle.cdc.template;

import io.confluent.connect.utils.validators.Validators;
import io.confluent.connect.utils.validators.template.Resolution;
import io.confluent.connect.utils.validators.template.VariableResolver;

import java.time.Instant;
import java.util.Objects;

/**
 * Base context shared by connector, task, table and record contexts. Subinterfaces chain their
 * addVariables onto this one.
 */
public interface TaskContext {

  String CONNECTOR_NAME_VARIABLE = "connectorName";
  String TASK_NUMBER_VARIABLE = "taskNumber";
  String DATABASE_NAME_VARIABLE = "databaseName";
  String NULL_VARIABLE = "null";
  String EMPTY_STRING_VARIABLE = "emptyString";
  String CURRENT_TIMESTAMP_VARIABLE = "currentTimestamp";

  /**
   * Enrich the supplied builder with the well-known variables supported by TaskContext instances.
   *
   * @param builder the builder to add to; may not be null
   */
  static Validators.OptionalVariablesBuilder addVariables(
      Validators.OptionalVariablesBuilder builder) {
    builder.withVariableName(CONNECTOR_NAME_VARIABLE);
    builder.withVariableName(TASK_NUMBER_VARIABLE);
    builder.withVariableName(DATABASE_NAME_VARIABLE);
    builder.withVariableName(NULL_VARIABLE);
    builder.withVariableName(EMPTY_STRING_VARIABLE);
    // currentTimestamp is registered as a timestamp variable, unlike the plain names above.
    builder.withTimestampVariable(CURRENT_TIMESTAMP_VARIABLE);
    return builder;
  }

  /**
   * Return a string that can be found within another string to designate a variable.
   *
   * @param variableName the name of the variable; may not be null
   * @return the string representation; never null
   */
  static String variableWithName(String variableName) {
    // For example, "tableName" gives "${tableName}". A null name throws NullPointerException.
    return String.format("${%s}", Objects.requireNonNull(variableName));
  }

  /**
   * Get the name of the connector with this context.
   *
   * @return the connector name
   */
  String connectorName();

  /**
   * Get the ID of the task with this context.
   *
   * @return the task id
   */
  int taskId();

  /**
   * Get the combined connector name and task ID.
   *
   * @return a string that includes the connector name and task
   */
  String connectorNameAndTaskId();

  /**
   * Get the name of the database with this context.
   *
   * @return the database name
   */
  String databaseName();

  /**
   * Get the current timestamp
   *
   * @return the timestamp
   */
  Instant currentTimestamp();

  /**
   * Replace any variables in the supplied template with corresponding runtime values in this
   * context, and then return a new {@link Template} instance with the same name and validator
   * but with all template variables replaced.
   * <p>
   * If there are no variables in the supplied template, then the supplied template is returned.
   *
   * @param template the template with the variables; may not be null
   * @return either a replacement template with all the template variables replaced, or the
   *     supplied template object if there are no variables to be replaced
   */
  default Template replaceVariables(Template template) {
    // Returns the same instance when there is nothing to replace, so no new template is built or
    // validated.
    if (!template.hasVariables()) {
      return template;
    }
    String output = template.resolver().replaceVariables(this::resolveVariable);
    // The constructor validates the resolved text again. If every variable resolves to blank text,
    // it throws IllegalArgumentException.
    return new Template(template.name(), output, template.validator());
  }

  /**
   * Replace any variables in the supplied template and return the string representation.
   *
   * @param template the template containing the string that may include variables; may not be null
   * @return the string representation with all variables replaced
   */
  default String replaceVariablesToString(Template template) {
    if (!template.hasVariables()) {
      // Returns the raw template text unchanged.
      return template.toString();
    }
    return template.resolver().replaceVariables(this::resolveVariable);
  }

  /**
   * Resolve the first variable in the supplied template using this context.
   *
   * @param template the template with the variables; may not be null
   * @return the runtime value for the first variable
   */
  default <T> T resolveFirstVariable(Template template) {
    // Binds the resolver type to T, so the caller's expected type drives the unchecked result.
    VariableResolver<T> resolver = this::resolveVariable;
    return template.resolver().resolveFirstVariableValue(resolver).get();
  }

  /**
   * Resolve a template variable and return the appropriate runtime value.
   *
   * @param variableName the name of the variable to be resolved
   * @param variable the variable with any default value
   * @param parsed the structure of the variable after being parsed
   * @return the resolution of the variable to the appropriate substitution value
   */
  <T> Resolution<T> resolveVariable(String variableName, String variable, Object parsed);

}
