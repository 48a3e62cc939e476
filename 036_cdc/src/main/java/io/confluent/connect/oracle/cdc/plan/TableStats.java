/*
 * Carries one table's row-change rate as load and its SCN as offset; TaskAssignment sums the loads
 * and takes the standard deviation of the offsets to score a task.
 */
package io.confluent.connect.oracle.cdc.plan;

import io.confluent.connect.oracle.cdc.database.TableId;

import java.util.StringJoiner;

/**
 * The load (row changes per second) and SCN offset of a single table.
 */
public class TableStats {
    final TableId id;
    /**
     * Read directly by loadsOf and TaskAssignment, which add it to a task's total.
     */
    final long load;
    final long offset;

    public TableStats(TableId id, long rowChangesPerSecond, long scn) {
        this.id = id;
        this.load = rowChangesPerSecond;
        this.offset = scn;
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", TableStats.class.getSimpleName() + "[", "]")
            .add("id=" + id)
            .add("load=" + load)
            .add("offset=" + offset)
            .toString();
    }
}
