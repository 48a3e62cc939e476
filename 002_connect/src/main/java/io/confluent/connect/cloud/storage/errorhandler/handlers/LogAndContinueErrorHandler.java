/*
 * Handles a read error by logging the record's coordinates and the stack trace at error level and
 * returning without throwing, so the failure is visible yet no exception reaches the caller.
 */
package io.confluent.connect.cloud.storage.errorhandler.handlers;

import io.confluent.connect.cloud.storage.errorhandler.RecordCoordinates;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogAndContinueErrorHandler implements ErrorHandler {

    private static final Logger log = LoggerFactory.getLogger(LogAndContinueErrorHandler.class);

    @Override
    public void handle(RecordCoordinates recordCoordinates, Exception exception) {
        log.error("Error while executing read with record co-ordinates : " + recordCoordinates.toString(), exception);
    }

}
