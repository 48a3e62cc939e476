/*
 * Declares the two request methods; getValidMethods returns their constant names in declaration
 * order, GET then POST.
 */
package io.confluent.connect.http.config;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum HttpRequestMethod {
    GET,
    POST;
    static List<String> getValidMethods() {
        return Arrays.stream(HttpRequestMethod.values())
            .map(HttpRequestMethod::name).collect(Collectors.toList());
    }
}
