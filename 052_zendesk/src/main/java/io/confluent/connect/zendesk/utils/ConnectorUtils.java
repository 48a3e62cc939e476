package io.confluent.connect.zendesk.utils;

import io.confluent.connect.utils.Strings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ConnectorUtils {

    /**
     * Given a list of elements and a target number of groups, generates list of groups of
     * elements to match the target number of groups, spreading them evenly among the groups.
     * Elements are assigned to the groups in round-robin order,
     * e.g. grouping A, B, C, D, E, F with 3 groups will result in [[A, D], [B, E], [C, F]].
     *
     * @param elements    list of elements to partition
     * @param numGroups   number of groups to generate
     * @param <T>         type of element
     * @return list of groups of elements
     */
    public static <T> List<List<T>> groupPartitionsRR(List<T> elements, int numGroups) {
        // Zero is rejected here because the division below would otherwise divide by zero.
        if (numGroups <= 0)
            throw new IllegalArgumentException("Number of groups must be positive.");

        List<List<T>> result = new ArrayList<>(numGroups);

        // Each group has either n+1 or n raw partitions
        int perGroup = elements.size() / numGroups;
        // For example, 7 elements in 3 groups gives perGroup 2 and leftover 1, so group 0 is
        // presized for 3 and the others for 2; the round-robin loop fills them to exactly those
        // sizes.
        int leftover = elements.size() - (numGroups * perGroup);

        for (int group = 0; group < numGroups; group++) {
            int numThisGroup = group < leftover ? perGroup + 1 : perGroup;
            List<T> groupList = new ArrayList<>(numThisGroup);
            result.add(groupList);
        }
        for (int i = 0; i < elements.size(); i++) {
            result.get(i % numGroups).add(elements.get(i));
        }
        return result;
    }

    public static Long iso2UnixTS(String val, List<DateTimeFormatter> formats) {
        if (Strings.isNullOrBlank(val)) {
            // Blank input yields now minus one minute, not null; null is returned only when no
            // formatter parses.
            return Instant.now().getEpochSecond() - 60; // fallback
        }

        final ZoneId zone = ZoneId.of("UTC");

        for (DateTimeFormatter fmt : formats) {
            try {
                LocalDateTime dateTime = LocalDateTime.parse(val, fmt);
                return dateTime.atZone(zone).toEpochSecond();
            } catch (DateTimeParseException eo) {
                // Each formatter is tried as a full date-time, then as a date at UTC midnight,
                // before moving on, so list order decides which format wins.
                try {
                    // try as a date without time
                    LocalDate date = LocalDate.parse(val, fmt);
                    return date.atStartOfDay(zone).toEpochSecond();
                } catch (DateTimeParseException e) {
                    // else continue
                }
            }
        }
        // nothing found
        return null;
    }

    public static String unixTS2ISO(Long ts) {
        // ts is in epoch seconds; a null ts throws on unboxing.
        Date date = new java.util.Date(ts * 1000L);
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        df.setTimeZone(tz);
        return df.format(date);
    }

    public static String topicPtrnReplace(String pattern, String entity) {
        // Brackets make $, { and } literal; a $ or backslash inside entity is read as a group
        // reference.
        return pattern.replaceAll("[$][{]entityName[}]", entity);
    }
}
