/*
 * Scans a URL for ${...} tokens and keeps every one except key and topic, in first-seen order and
 * without duplicates; the boolean check only asks whether any remain.
 */
package io.confluent.connect.http;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the template tokens of a URL that name record fields, such as {@code a.b.c} in
 * {@code http://host/${a.b.c}}; {@code ${key}} and {@code ${topic}} are not among them.
 */
public class TemplateUrlUtils {

  /**
   * Captures the non-empty text up to the first closing brace, so ${} is not a token and ${a}b}
   * yields a.
   */
  private static final Pattern TOKEN = Pattern.compile("\\$\\{([^}]+)}");

  public static boolean doesUrlContainInterestingTemplateTokens(String url) {
    return !getInterestingTemplateTokensFromUrl(url).isEmpty();
  }

  public static Set<String> getInterestingTemplateTokensFromUrl(String url) {
    Set<String> tokens = new LinkedHashSet<>();
    Matcher matcher = TOKEN.matcher(url);
    while (matcher.find()) {
      String token = matcher.group(1);
      // The comparison is case-sensitive, so ${Key} counts as a field token.
      if (!"key".equals(token) && !"topic".equals(token)) {
        tokens.add(token);
      }
    }
    return tokens;
  }
}
