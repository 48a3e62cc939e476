/*
 * Converts a collection of table partitions to one string and back, joining each partition's
 * compact form with semicolons and splitting on them again.
 */
package io.confluent.connect.oracle.cdc.database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;
import java.util.stream.Collectors;

public class TablePartitions {

    private static final String DELIMITER = ";";

    public static String asString(Collection<TablePartition> partitions) {
        return partitions.stream().map(TablePartition::asCompactString).collect(Collectors.joining(DELIMITER));
    }

    public static Collection<TablePartition> parse(String str) {
        Collection<TablePartition> result = new ArrayList<>();
        for ( String part : str.split(DELIMITER) ) {
            // When TablePartition.parse returns an empty Optional, that segment is dropped without
            // error, so the result can have fewer entries than the string had segments.
            Optional<TablePartition> parsed = TablePartition.parse(part);
            if ( parsed.isPresent() ) {
                result.add(parsed.get());
            }
        }
        return result;
    }
}
