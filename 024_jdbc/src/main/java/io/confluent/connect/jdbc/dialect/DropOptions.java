/*
 * A chainable holder of two flags, both false until set, that buildDropTableStatement reads to add
 * IF EXISTS and CASCADE.
 */
package io.confluent.connect.jdbc.dialect;

/**
 * Options of a DROP TABLE statement.
 */
public class DropOptions {
  private boolean ifExists;
  private boolean cascade;

  public boolean ifExists() {
    return ifExists;
  }

  public boolean cascade() {
    return cascade;
  }

  /**
   * Returning this lets calls chain, as in new DropOptions().setIfExists(true).setCascade(true).
   */
  public DropOptions setIfExists(boolean ifExists) {
    this.ifExists = ifExists;
    return this;
  }

  public DropOptions setCascade(boolean cascade) {
    this.cascade = cascade;
    return this;
  }
}
