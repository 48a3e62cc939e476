package io.confluent.connect.oracle.cdc.heartbeat;

import io.confluent.connect.oracle.cdc.record.OracleCdcSourceRecord;

import java.util.Map;
import java.util.Optional;

import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.Timer;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeartbeatManager {

  private static final Logger log = LoggerFactory.getLogger(HeartbeatManager.class);
  private final Timer timer;
  private final String heartbeatTopic;
  private final long heartbeatIntervalMs;
  // Fixed, non-null value sent in every heartbeat record.
  private final short heartbeatRecordValue = 100;
  private final String sidPdb;
  private static final String SID_PDB_FIELD = "sidPdb";
  private static final String VALUE = "value";

  static final Schema KEY_SCHEMA = SchemaBuilder.struct()
      .field(SID_PDB_FIELD, Schema.STRING_SCHEMA)
      .build();

  static final Schema VALUE_SCHEMA = SchemaBuilder.struct()
      .field(VALUE, Schema.INT16_SCHEMA)
      .build();

  /**
   * Create a new HeartbeatManager.
   *
   * @param heartbeatIntervalMs Interval between heartbeats.
   * @param heartbeatTopic The topic to send the heartbeat record. Can be null if the heartbeat
   *                       interval is 0 or negative.
   * @param sidPdb The SID/PDB of the database this connector is connected to.
   */
  public HeartbeatManager(long heartbeatIntervalMs, String heartbeatTopic, String sidPdb) {
    Time time = Time.SYSTEM;
    // The timer starts at construction, so the first heartbeat can only come after one full
    // interval.
    timer = time.timer(Math.max(0L, heartbeatIntervalMs));
    this.heartbeatTopic = heartbeatTopic;
    this.heartbeatIntervalMs = heartbeatIntervalMs;
    this.sidPdb = sidPdb;
  }

  Struct heartbeatRecordKey(String sidPdb) {
    Struct result = new Struct(KEY_SCHEMA);
    result.put(SID_PDB_FIELD, sidPdb);
    return result;
  }

  Struct heartbeatRecordValue() {
    Struct result = new Struct(VALUE_SCHEMA);
    result.put(VALUE, heartbeatRecordValue);
    return result;
  }

  public boolean isHeartbeatEnabled() {
    // Zero or a negative interval disables heartbeats. The topic may then be null, because no
    // record is ever built.
    return heartbeatIntervalMs > 0;
  }

  long getElapsedTime() {
    return timer.elapsedMs();
  }

  long getRemainingTime() {
    return timer.remainingMs();
  }

  /**
   * Return a heartbeat record if the heartbeat interval has elapsed.
   *
   * @return A heartbeat record if enough time has elapsed after
   *         the previous heartbeat. Otherwise returns Optional.empty().
   */
  public Optional<OracleCdcSourceRecord> getHeartBeatRecord(
      Map<String, ?> partition,
      Map<String, ?> offset) {
    if (!isHeartbeatEnabled()) {
      return Optional.empty();
    }

    // The timer only sees the current time after update(), so isExpired() must come after it.
    timer.update();
    if (timer.isExpired()) {
      log.trace("Producing heartbeat record for partition {}, offset {} at {}",
            partition, offset, timer.currentTimeMs());
      // The timer is reset before the offset check. An interval with no offset therefore still
      // waits a full interval before the next try, instead of trying on every call.
      timer.updateAndReset(heartbeatIntervalMs);
      // No heartbeat record without an offset.
      if (offset == null || offset.isEmpty()) {
        return Optional.empty();
      }
      return Optional.of(new OracleCdcSourceRecord(partition, offset,
          heartbeatTopic, 0,
          KEY_SCHEMA, heartbeatRecordKey(sidPdb),
          VALUE_SCHEMA, heartbeatRecordValue(), null, null));
    } else {
      return Optional.empty();
    }
  }

}
