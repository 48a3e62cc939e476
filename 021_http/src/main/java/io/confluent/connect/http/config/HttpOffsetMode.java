/*
 * Declares the three offset strategies; getValidModes returns their constant names in declaration
 * order, starting with SIMPLE_INCREMENTING and ending with CURSOR_PAGINATION.
 */
package io.confluent.connect.http.config;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Strategies for determining the offset of subsequent requests.
 */
public enum HttpOffsetMode {
    SIMPLE_INCREMENTING,
    CHAINING,
    CURSOR_PAGINATION;
    static List<String> getValidModes() {
        return Arrays.stream(HttpOffsetMode.values())
            .map(HttpOffsetMode::name).collect(Collectors.toList());
    }
}
