/*
 * Keeps a moving average of rows per second by counting updates into fixed time buckets over a
 * sliding window. Each update adds to an open buffer for the bucket the clock is in. When the
 * clock enters a new bucket, the buffer is closed into the deque and added to the running sum, and
 * buckets older than the window are dropped and subtracted. Readers first advance the same logic
 * with a zero count, so a stale window expires even with no new rows.
 */
package io.confluent.connect.oracle.cdc.metrics;

import io.confluent.connect.oracle.cdc.database.TableId;

import java.time.Clock;
import java.util.Deque;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to calculate moving average of rows per second detected by the connector.
 */
public class Rps {

  private final TableId id;
  private final int windowWidth;
  private final int samplingGranularityMs;
  private final int dividend;
  private final Clock clock;

  private long globalSum;
  private long buffer;
  private long lastStartTick;
  private Deque<Bucket> buckets;

  private static final int DEFAULT_WINDOW_WIDTH = 10;
  private static final int DEFAULT_BUCKET_GRANULARITY = 1;

  private static Logger log = LoggerFactory.getLogger(Rps.class);

  public Rps(TableId id) {
    this(Clock.systemUTC(), id);
  }

  public Rps(int windowWidth, int samplingGranularity, TableId id) {
    this(Clock.systemUTC(), windowWidth, samplingGranularity, id);
  }

  Rps(Clock clock, TableId id) {
    this(clock, DEFAULT_WINDOW_WIDTH, DEFAULT_BUCKET_GRANULARITY, id);
  }

  Rps(Clock clock, int windowWidth, int samplingGranularity, TableId id) {
    this.id = id;
    this.windowWidth = windowWidth;
    this.samplingGranularityMs = samplingGranularity * 1000;
    // Window length in seconds used as the divisor; for example, 10 buckets of 1 s gives 10.
    this.dividend = windowWidth * samplingGranularity;
    this.clock = clock;

    globalSum = 0;
    buffer = 0;
    lastStartTick = this.clock.millis();
    buckets = new LinkedList<>();
  }

  class Bucket {
    long count;
    long startTick;

    Bucket(long count, long startTick) {
      this.count = count;
      this.startTick = startTick;
    }
  }

  public Rps update() {
    updateBy(1);
    return this;
  }

  private synchronized void updateBy(int n) {
    long now = clock.millis();
    // Floors the time to its bucket start; for example, 12345 ms with 1000 ms buckets gives 12000.
    long currentStartTick =
        (long) (now / samplingGranularityMs) * samplingGranularityMs;
    // Buckets starting before this are outside the window; for example, 12000 - 10 * 1000 = 2000.
    long expirationTick = currentStartTick - (windowWidth * samplingGranularityMs);

    // The open buffer is not in globalSum, so rows in the current bucket are not counted in the
    // rate until a later bucket starts.
    if (lastStartTick == currentStartTick) {
      buffer += n;
    } else {
      // Empty buffers are not stored, so idle periods leave no buckets in the deque.
      if (buffer != 0L) {
        buckets.offerLast(new Bucket(buffer, lastStartTick));
        globalSum += buffer;
      }

      // Starts the new bucket with this call's count, which is 0 when called from a reader.
      buffer = n;
      lastStartTick = currentStartTick;
    }


    while (!buckets.isEmpty() && buckets.peekFirst().startTick < expirationTick) {
      globalSum -= buckets.pollFirst().count;
    }
  }

  public long current() {
    updateBy(0);
    // For example, a sum of 25 over a divisor of 10 gives 2.5, which rounds to 3.
    return Math.round((double)globalSum / dividend);
  }

  public void logRps() {
    log.debug(
        "Current RPS of table {}.{}: {} row(s) / sec",
        id.schemaName(),
        id.tableName(),
        current()
    );
  }

  long globalSum() {
    updateBy(0);
    return globalSum;
  }

  long currentBucketTick() {
    updateBy(0);
    return lastStartTick;
  }
}
