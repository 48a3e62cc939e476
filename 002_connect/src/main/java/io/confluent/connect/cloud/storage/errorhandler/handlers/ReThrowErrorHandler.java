/*
 * Handles a read error by wrapping it in a Kafka Connect ConnectException whose message carries
 * the record's coordinates, keeping the original exception as cause.
 */
package io.confluent.connect.cloud.storage.errorhandler.handlers;

import io.confluent.connect.cloud.storage.errorhandler.RecordCoordinates;

import org.apache.kafka.connect.errors.ConnectException;

public class ReThrowErrorHandler implements ErrorHandler {

    @Override
    public void handle(RecordCoordinates recordCoordinates, Exception exception) {
        throw new ConnectException("Error while executing read with record co-ordinates : " + recordCoordinates.toString(), exception);
    }

}
