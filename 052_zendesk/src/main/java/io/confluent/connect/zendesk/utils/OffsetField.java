/*
 * Defines the two kinds of offset field, incremental and string.
 */
package io.confluent.connect.zendesk.utils;

public enum OffsetField {
    INCREMENTAL,
    STRING
}
