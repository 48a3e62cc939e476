/*
 * Parses a template string once into an ordered list of literal text and variables, then renders
 * it on demand by asking a VariableResolver for each variable's value. Parsing scans for "${",
 * takes everything up to the next "}" as the variable text, splits off an argument at the first
 * colon, and hands name and argument to a caller-supplied parser whose result is stored with the
 * variable. The stored lists are unmodifiable, so rendering never changes the template and only
 * the resolver decides the values.
 */
package io.confluent.connect.utils.validators.template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import org.apache.kafka.common.config.ConfigException;

/**
 * A parsed template string: literal text with variables written as {@code ${name}} or
 * {@code ${name:argument}}. Each variable keeps the parsed form of its argument, which is handed
 * to the {@link VariableResolver}.
 */
public final class Template {

  private static final String START = "${";
  private static final String END = "}";

  /**
   * One occurrence of a variable: the name before the first colon, the full text between the
   * delimiters (used to write an unresolved variable back unchanged), and the parser's result for
   * the argument, which may be null.
   */
  private static final class Variable {
    final String name;
    final String text;
    final Object parsed;

    Variable(String name, String text, Object parsed) {
      this.name = name;
      this.text = text;
      this.parsed = parsed;
    }
  }

  /**
   * Kept only so that toString returns the string as written.
   */
  private final String template;
  /**
   * Literal strings and {@link Variable}s in template order.
   */
  private final List<Object> parts;
  /**
   * Holds the same Variable objects as parts, without the literals; a name repeated in the
   * template appears once per occurrence.
   */
  private final List<Variable> variables;

  private Template(String template, List<Object> parts, List<Variable> variables) {
    this.template = template;
    this.parts = parts;
    this.variables = variables;
  }

  /**
   * Parse a template string.
   *
   * @param template the template string; may not be null
   * @param argumentParser given the name and argument (null if none) of each variable, returns the
   *     parsed form of the argument, or throws a {@link ConfigException} if the variable is not
   *     allowed or its argument is invalid
   * @return the template; never null
   * @throws ConfigException if a variable is not closed or has no name, or as thrown by the parser
   */
  public static Template parse(
      String template,
      BiFunction<String, String, Object> argumentParser
  ) {
    List<Object> parts = new ArrayList<>();
    List<Variable> variables = new ArrayList<>();
    // Index of the first character not yet consumed; each pass either ends the loop or moves it
    // past a closing brace.
    int pos = 0;
    while (pos < template.length()) {
      int start = template.indexOf(START, pos);
      if (start < 0) {
        parts.add(template.substring(pos));
        break;
      }
      // Empty literals are never added, so "${a}${b}" gives exactly two parts and "${a}" gives
      // one, which isOneVariableOnly relies on.
      if (start > pos) {
        parts.add(template.substring(pos, start));
      }
      // The close is the first "}" after the opening, so braces cannot nest: "${a:{b}}" gives the
      // text "a:{b" followed by a literal "}".
      int end = template.indexOf(END, start + START.length());
      if (end < 0) {
        throw new ConfigException(
            "The variable starting at position " + start + " is not closed with '" + END + "'");
      }
      String text = template.substring(start + START.length(), end);
      // Only the first colon splits, so "${t:x:y}" has name "t" and argument "x:y", and "${t:}"
      // has an empty argument rather than null.
      int colon = text.indexOf(':');
      String name = colon < 0 ? text : text.substring(0, colon);
      String argument = colon < 0 ? null : text.substring(colon + 1);
      // Blank names such as "${}" or "${ :x}" fail, but a name with surrounding spaces is kept as
      // written, not trimmed.
      if (name.trim().isEmpty()) {
        throw new ConfigException("The variable at position " + start + " has no name");
      }
      // The parser runs once per occurrence during parsing, in template order, and any exception
      // it throws aborts the whole parse.
      Variable variable = new Variable(name, text, argumentParser.apply(name, argument));
      parts.add(variable);
      variables.add(variable);
      // Example: for "db.${table:upper}_x" the parts become "db.", the table variable with text
      // "table:upper", then "_x".
      pos = end + END.length();
    }
    return new Template(
        template,
        Collections.unmodifiableList(parts),
        Collections.unmodifiableList(variables)
    );
  }

  public boolean hasVariables() {
    return !variables.isEmpty();
  }

  public int variableCount() {
    return variables.size();
  }

  /**
   * @return true if the template is a single variable with no literal text around it
   */
  public boolean isOneVariableOnly() {
    // Because empty literals are never stored, this holds exactly when the whole string is one
    // "${...}".
    return parts.size() == 1 && variables.size() == 1;
  }

  /**
   * @return the distinct names of the variables, in template order
   */
  public Set<String> variableNames() {
    // The LinkedHashSet drops repeats but keeps first-seen order, so "${a}-${b}-${a}" gives [a, b]
    // while variableCount is 3.
    Set<String> names = new LinkedHashSet<>();
    variables.forEach(v -> names.add(v.name));
    return names;
  }

  /**
   * Replace each variable with the string form of its resolved value. A null value becomes the
   * empty string; an unresolved variable is left as written.
   *
   * @param resolver the resolver of the variables; may not be null
   * @return the resulting string
   */
  public String replaceVariables(VariableResolver<?> resolver) {
    StringBuilder sb = new StringBuilder();
    for (Object part : parts) {
      if (part instanceof Variable) {
        Variable variable = (Variable) part;
        Resolution<?> resolution = resolver.resolve(variable.name, variable.text, variable.parsed);
        if (!resolution.isResolved()) {
          // An unknown variable is rebuilt from its original text, so "${x:y}" survives rendering
          // unchanged.
          sb.append(START).append(variable.text).append(END);
        } else if (resolution.get() != null) {
          sb.append(resolution.get());
        }
      } else {
        sb.append(part);
      }
    }
    return sb.toString();
  }

  /**
   * @param resolver the resolver of the variables; may not be null
   * @return the resolution of the first variable, or unresolved if there are no variables
   */
  public <T> Resolution<T> resolveFirstVariableValue(VariableResolver<T> resolver) {
    // Literal text plays no part here: only the first variable occurrence is resolved, even in
    // "id-${a}-${b}".
    if (variables.isEmpty()) {
      return Resolution.unresolved();
    }
    Variable first = variables.get(0);
    return resolver.resolve(first.name, first.text, first.parsed);
  }

  @Override
  public String toString() {
    return template;
  }
}
