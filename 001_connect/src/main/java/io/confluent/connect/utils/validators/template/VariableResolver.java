package io.confluent.connect.utils.validators.template;

/**
 * Supplies the runtime value of a template variable.
 *
 * @param <T> the type of the values
 */
@FunctionalInterface
public interface VariableResolver<T> {

  /**
   * @param variableName the name of the variable, e.g. {@code tableName}
   * @param variable the text between {@code ${} and {@code }}, with any argument
   * @param parsed the parsed form of the argument, or null if the variable has none
   * @return the resolution; {@link Resolution#unresolved()} for an unknown variable
   */
  Resolution<T> resolve(String variableName, String variable, Object parsed);
}
