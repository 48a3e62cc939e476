/*
 * Handles a read error by logging the record's coordinates and stack trace at debug level only,
 * then returning normally instead of throwing.
 */
package io.confluent.connect.cloud.storage.errorhandler.handlers;

import io.confluent.connect.cloud.storage.errorhandler.RecordCoordinates;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IgnoreErrorHandler implements ErrorHandler {
    private static final Logger log = LoggerFactory.getLogger(IgnoreErrorHandler.class);

    @Override
    public void handle(RecordCoordinates recordCoordinates, Exception exception) {
        log.debug("Error while executing read with record co-ordinates : " + recordCoordinates.toString(), exception);
    }
}
