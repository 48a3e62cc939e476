package io.confluent.connect.oracle.cdc.plan;

import io.confluent.connect.oracle.cdc.database.TableId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

/**
 * Records the table assignment, total assigned tables loads and
 * the deviation in the table scn offsets
 */
public class TaskAssignment {
    /**
     * Loads and offset statistics are computed once in the constructor and do not change
     * afterwards.
     */
    protected Set<TableId> tableIds;
    long loads;
    List<Long> offsets;
    long offsetsSum;
    double offsetStd;
    /**
     * Offset spread counts one hundredth as much as load. For example, a standard deviation of 1e6
     * SCN adds 1e4 to the cost.
     */
    static double COST_FUNCTION_WEIGHT = 1e-2;

    public TaskAssignment (
            TablePlacementPlan placementPlan,
            Map<TableId, TableStats> tableStatsMap) {
        tableIds = placementPlan.tables().asSet();
        loads = 0;
        offsets = new ArrayList<>();
        offsetsSum = 0;
        for (TableId table: tableIds) {
            // A table without stats counts as Integer.MAX_VALUE load with offset 0. Summing as
            // long avoids overflow.
            if (!tableStatsMap.containsKey(table)) { // tables without stats get the maximum load
                loads += Integer.MAX_VALUE;
                offsets.add(0L);
                continue;
            }

            loads += tableStatsMap.get(table).load;
            offsets.add(tableStatsMap.get(table).offset);
            offsetsSum += offsets.get(offsets.size()-1);
        }
        // This is the population standard deviation. For example, offsets 10, 20 and 30 give a
        // mean of 20 and a standard deviation of about 8.16.
        double mean = (double) offsetsSum / (double) offsets.size();
        double sum = offsets.stream()
                            .mapToDouble(offset -> Math.pow((offset - mean), 2.0d))
                            .reduce(0, Double::sum);
        offsetStd = Math.sqrt(sum / (double) offsets.size());
    }

    /**
     * cost function is just an arbitrary weighted sum of total current task loads
     * and it's deviation on table scn offsets.
     */
    public double cost() {
        // For example, a load of 1000 with an offset deviation of 8.16 costs 1000.08.
        return (double) loads + (COST_FUNCTION_WEIGHT * offsetStd);
    }

    /**
     * return an approximation of the new cost when toAssign table is assigned
     */
    public double costWith(TableStats toAssign) {
        // approximating the offset standard deviation with some
        // subtle tradeoff in precision
        double mean = (double) (offsetsSum + toAssign.offset) / (double) (offsets.size() + 1);
        double sum = offsets.stream()
                            .mapToDouble(offset -> Math.pow((offset - mean), 2.0d))
                            .reduce(0, Double::sum);
        return  loads + toAssign.load + COST_FUNCTION_WEIGHT * Math.sqrt(
                (sum + Math.pow((toAssign.offset - mean), 2.0d )) / (offsets.size() + 1));
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", TaskAssignment.class.getSimpleName() + "[", "]")
            .add("tableIds=" + tableIds)
            .add("loads=" + loads)
            .add("offsets=" + offsets)
            .add("offsetsSum=" + offsetsSum)
            .add("offsetStd=" + offsetStd)
            .toString();
    }
}
