package io.confluent.connect.github.operations;

import io.confluent.connect.operations.Operation;
import io.confluent.connect.operations.OperationOrder;

import java.time.Duration;
import java.util.Comparator;
import java.util.Objects;

/**
 * Builds operation comparators that treat nearly equal start times as ties.
 */
public class GithubOperationOrder {

    /**
     * Create the {@link Comparator comparator} for the order of {@link Operation operations}
     * where operations whose start times differ by more than the given variance are ordered by
     * start time, and other operations are ordered by priority and then by the earliest
     * operation.
     *
     * @param maxStartTimeVariance the maximum variance when determining whether one
     *                             operation starts definitely earlier or later than another;
     *                             may not be negative
     * @return the reusable comparator instance; never null
     */
    public static Comparator<Operation<?>> lowestDelayHighestPriorityEarliestFirst(
            Duration maxStartTimeVariance
    ) {
        long maxTimeVarianceMillis = Objects.requireNonNull(maxStartTimeVariance)
                .toMillis();

        if (maxTimeVarianceMillis < 0) {
            throw new IllegalArgumentException(
                    "The maximum start time variance may not be negative"
            );
        }

        // Zero variance means start times are ignored and only priority decides.
        if (maxTimeVarianceMillis == 0) {
            return OperationOrder.highestPriority();
        }
        // With 100 ms variance, starts of 1000 and 1050 tie and fall to priority, then earliest
        // operation. Starts of 1000 and 1200 order the earlier start first.
        return (o1, o2) -> {
            long timeDelta = o1.startMillis() - o2.startMillis();
            if (Math.abs(timeDelta) > maxTimeVarianceMillis) {
                // The operations are not ready at about the same time, so use the one that is
                // (definitely) ready to run earliest.
                return (int) timeDelta;
            }

            // If we get here, then the operations were deemed to start (about) the same time.
            // Prioritize based upon priority, then the earliest operation.

            // Definitely use the one with the higher priority ...
            timeDelta = OperationOrder.highestPriority().compare(o1, o2);
            // Equal priority is resolved by the earliest operation.
            if (timeDelta == 0) {
                // same priority, so use the earliest operation ...
                timeDelta = OperationOrder.earliestOperation().compare(o1, o2);
            }
            return (int) timeDelta;
        };

    }
}
