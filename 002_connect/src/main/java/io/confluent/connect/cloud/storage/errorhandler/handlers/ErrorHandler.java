package io.confluent.connect.cloud.storage.errorhandler.handlers;

import io.confluent.connect.cloud.storage.errorhandler.RecordCoordinates;

/**
 * Single-method interface, so a lambda can act as a handler. The implementations either swallow,
 * log or rethrow the error.
 */
@FunctionalInterface
public interface ErrorHandler {

    /**
     * Handle an error raised while reading a record.
     *
     * @param recordCoordinates coordinates of the record which caused the error.
     * @param exception         the exception being thrown.
     */
    void handle(RecordCoordinates recordCoordinates, Exception exception);

}
