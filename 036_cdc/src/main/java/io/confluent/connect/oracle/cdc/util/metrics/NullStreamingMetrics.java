/*
 * Shared stateless StreamingMetrics that overrides nothing, so every call falls through to the
 * interface's default methods.
 */
package io.confluent.connect.oracle.cdc.util.metrics;

public class NullStreamingMetrics implements StreamingMetrics {
  private static final NullStreamingMetrics INSTANCE = new NullStreamingMetrics();

  private NullStreamingMetrics() {
  }

  public static NullStreamingMetrics getInstance() {
    return INSTANCE;
  }
}
