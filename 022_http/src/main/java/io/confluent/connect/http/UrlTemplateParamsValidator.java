/*
 * Rejects http.api.url when any template token that TemplateUrlUtils extracts from it contains ten
 * or more '.' characters. Only the first such token is reported.
 */
package io.confluent.connect.http;

import io.confluent.connect.utils.validators.all.ConfigValidation;
import io.confluent.connect.utils.validators.all.ConfigValidationResult;

import java.util.Map;
import java.util.Set;

public class UrlTemplateParamsValidator implements ConfigValidation.ConfigValidator {
  @Override
  public void ensureValid(Map<String, Object> parsedConfig, ConfigValidationResult result) {
    final String url = (String) parsedConfig.get("http.api.url");
    final Set<String> interestingTemplateTokensFromUrl =
        TemplateUrlUtils.getInterestingTemplateTokensFromUrl(url);

    for (String token : interestingTemplateTokensFromUrl) {
      // Counts the dots in the token. For example, "a.b.c" has 2 and passes, while a token with 10
      // dots reaches the limit and is rejected.
      long numLiterals = token.chars().filter((ch) -> ch == '.').count();
      if (numLiterals >= 10L) {
        String error = String.format(
            "Template token: %s specified in the url has more literals than the max depth: %d",
            token,
            10
        );
        result.recordError(error, "http.api.url");
        return;
      }
    }
  }
}
