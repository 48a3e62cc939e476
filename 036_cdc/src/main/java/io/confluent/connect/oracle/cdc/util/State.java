package io.confluent.connect.oracle.cdc.util;

import java.util.Objects;

/**
 * A value that represents any of the various states that a two-phase operation might exhibit.
 */
public enum State {
  /**
   * The unstarted state.
   */
  NOT_STARTED,
  /**
   * The starting state, where the unit of work has been started.
   */
  STARTING,
  /**
   * The started state.
   */
  STARTED,
  /**
   * The completed state
   */
  COMPLETED,
  /**
   * The canceled state.
   */
  CANCELLED,
  /**
   * The failed state.
   */
  FAILED;

  /**
   * Calculate the next state based upon the current state.
   *
   * @param current the current state; may not be null
   * @param next    the next state that we would like to transition to; may not be null
   * @return the resulting next state
   * @throws IllegalStateException if the next state is not valid given the current state
   */
  public static State transitionState(State current, State next) {
    // Moves go forward one step: NOT_STARTED to STARTING to STARTED to COMPLETED, with FAILED or
    // CANCELLED reachable from any of the first three. COMPLETED, CANCELLED and FAILED are
    // terminal, and repeating the current state also throws.
    Objects.requireNonNull(current);
    Objects.requireNonNull(next);
    switch (current) {
      case NOT_STARTED:
        if (next == STARTING || next == FAILED || next == CANCELLED) {
          return next;
        }
        break;
      case STARTING:
        if (next == STARTED || next == FAILED || next == CANCELLED) {
          return next;
        }
        break;
      case STARTED:
        if (next == COMPLETED || next == FAILED || next == CANCELLED) {
          return next;
        }
        break;
      default:
        break;
    }
    throw new IllegalStateException(String.format("Unable to transition from %s to %s", current, next));
  }
}
