/*
 * Stand-in for the clock type of the maker's common utilities library (not served by any
 * registry), for the storage sink tasks of 010_gen2: the wall clock a task rotates files by.
 * See README.md, "Stand-ins".
 */
package io.confluent.common.utils;

/**
 * A clock; {@link #SYSTEM} is the system's.
 */
public interface Time {

  Time SYSTEM = System::currentTimeMillis;

  long milliseconds();
}
