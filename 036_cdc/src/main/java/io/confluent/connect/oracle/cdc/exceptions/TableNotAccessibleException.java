/*
 * Reports the tables the connector could not read, together with the underlying cause.
 * `getMessage` builds its text from a fixed template and the stored table list.
 */
package io.confluent.connect.oracle.cdc.exceptions;

import java.util.ArrayList;
import java.util.List;

public class TableNotAccessibleException extends RuntimeException {

  private final String messageFormat = "Connector is not able to access the tables %s. "
      + "Please ensure that the database user (oracle"
      + ".username) configured for the connector has access to read from these tables";

  private final List<String> inaccessibleTables;

  public TableNotAccessibleException(Throwable cause, List<String> inaccessibleTables) {
    super(cause);
    // The names are copied into a new list, so later changes to the caller's list do not alter the
    // message; a null list throws here.
    this.inaccessibleTables = new ArrayList<>();
    this.inaccessibleTables.addAll(inaccessibleTables);
  }

  @Override
  public String getMessage() {
    return String.format(messageFormat, inaccessibleTables, inaccessibleTables);
  }
}
