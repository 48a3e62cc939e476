/*
 * Zero-argument source of a T value, obtained by calling get().
 */
package io.confluent.connect.utils.function;

public interface Supplier<T> {

  T get();
}
