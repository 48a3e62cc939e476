/*
 * Parses a comma-separated list of HTTP status codes and ranges, such as "429,500-503,520-", and
 * answers whether a code falls in one of them. fromString parses each piece, sorts the pieces by
 * start and merges them before storing. The result is non-overlapping segments in a TreeSet
 * ordered by start. That ordering is what lets shouldRetry look at a single floor segment.
 */
package io.confluent.connect.utils.retry;

import io.confluent.license.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class RetriableHttpStatusCodes {
  static final int MAX_STATUS_CODE = 599;

  /**
   * start and end are mutable because merging widens a segment in place. Only the constructor
   * checks their range.
   */
  private static class Segment implements Comparable<Segment> {
    int start;
    int end;

    Segment(int start, int end) {
      if (start > end) {
        throw new IllegalStateException("Segment start must be less than or equal to end");
      } else if (end > MAX_STATUS_CODE) {
        throw new IllegalStateException("Not a valid HTTP status code: " + end);
      }
      this.start = start;
      this.end = end;
    }

    public static Segment fromString(String segment) {
      // The piece is trimmed first, so " 500 " parses, but "500 - 503" does not. A leading minus,
      // as in "-5", splits into an empty start and fails.
      String[] parts = segment.trim().split("-", -1);
      try {
        if (parts.length == 1) {
          return new Segment(Integer.parseInt(parts[0]), Integer.parseInt(parts[0]));
        } else if (parts.length == 2) {
          // The split keeps a trailing empty string, so "400-" yields an empty end,
          // which means the range is open up to MAX_STATUS_CODE.
          String end = parts[1];
          return new Segment(
              Integer.parseInt(parts[0]),
              end.isEmpty() ? MAX_STATUS_CODE : Integer.parseInt(parts[1]));
        } else {
          throw new IllegalStateException("Invalid segment: " + segment);
        }
      } catch (Exception e) {
        // Constructor range errors also end up under this message.
        throw new IllegalStateException("Invalid segment: " + segment);
      }
    }

    public boolean contains(int query) {
      return query >= start && query <= end;
    }

    @Override
    public int compareTo(Segment that) {
      if (this == that) {
        return 0;
      }
      // Only start is compared, so the TreeSet drops segments sharing a start; merging first keeps
      // starts unique.
      return start - that.start;
    }
  }

  /**
   * Filled only through fromString, which passes already merged segments to the private
   * constructor.
   */
  TreeSet<Segment> segments = new TreeSet<>();

  private RetriableHttpStatusCodes(List<Segment> segments) {
    this.segments.addAll(segments);
  }

  /**
   * Example with sorted input 400-404, 403-410, 412: 403 is not above 405, so the first two merge
   * into 400-410. Then 412 is above 411 and starts a new segment. The result is 400-410 and 412.
   */
  private static List<Segment> mergeSortedSegments(List<Segment> segmentList) {
    Segment cur = null;
    List<Segment> ret = new ArrayList<>();

    for (Segment s : segmentList) {
      if (cur == null) {
        cur = s;
      } else {
        // Adjacent ranges merge too, so "400-404,405" becomes 400-405. Input must be sorted by
        // start, and cur is changed in place.
        if (s.start > cur.end + 1) {
          ret.add(cur);
          cur = s;
        } else {
          cur.start = Math.min(cur.start, s.start);
          cur.end = Math.max(cur.end, s.end);
        }
      }
    }
    if (cur != null) {
      ret.add(cur);
    }

    return ret;
  }

  public static RetriableHttpStatusCodes fromString(String value) {
    // A blank value means no code is retried.
    if (StringUtils.isBlank(value)) {
      return new RetriableHttpStatusCodes(Collections.emptyList());
    }
    // The -1 limit keeps empty pieces, so "500," fails in Segment.fromString instead of being
    // skipped.
    String[] rawSegments = value.split(",", -1);
    // sorted compares starts only. Equal starts, as in "500,500-503", both stay in the list and
    // are merged into 500-503 before the TreeSet sees them.
    List<Segment> segmentList =
        Arrays.stream(rawSegments)
            .map(s -> Segment.fromString(s))
            .sorted()
            .collect(Collectors.toList());
    segmentList = mergeSortedSegments(segmentList);
    return new RetriableHttpStatusCodes(segmentList);
  }

  public boolean shouldRetry(int code) {
    // Segments are merged and sorted by start, so floor returns the only one that could hold code.
    // A code above MAX_STATUS_CODE makes this probe throw IllegalStateException.
    Segment seg = segments.floor(new Segment(code, code));
    // Example with segments 429 and 500-503: code 502 floors to 500-503 and is retried. Code 504
    // floors to the same segment but is outside it. Code 404 has no floor, so the result is false.
    return seg != null && seg.contains(code);
  }
}
