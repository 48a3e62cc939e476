/*
 * ConnectException subtype that only carries a message; callers can catch it by type.
 */
package io.confluent.connect.oracle.cdc.mining;

import org.apache.kafka.connect.errors.ConnectException;

public class DictionaryMismatchException  extends ConnectException {
    public DictionaryMismatchException(String message) {
        super(message);
    }
}
