/*
 * Looks for a vendor error code by walking every cause of an exception and, for each SQLException
 * among them, its chain of next exceptions.
 */
package io.confluent.connect.oracle.cdc.util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Walks exception cause chains.
 */
public final class ExceptionUtils {

  private ExceptionUtils() {
  }

  /**
   * @return the throwable and its causes, outermost first, each once
   */
  public static List<Throwable> getThrowableList(Throwable throwable) {
    List<Throwable> list = new ArrayList<>();
    // contains uses equals, which Throwable leaves as identity, so a cause already seen ends the
    // walk and a cyclic chain cannot loop; null input gives an empty list.
    while (throwable != null && !list.contains(throwable)) {
      list.add(throwable);
      throwable = throwable.getCause();
    }
    return list;
  }

  /**
   * @return whether the exception, or a SQLException in its cause chain or its chain of next
   *     exceptions, has the given vendor error code (ORA-nnnnn)
   */
  public static boolean isErrorCode(SQLException exception, Integer errorCode) {
    for (Throwable t : getThrowableList(exception)) {
      SQLException sqlException = t instanceof SQLException ? (SQLException) t : null;
      while (sqlException != null) {
        // getErrorCode is boxed for the comparison, so a null errorCode never matches and the
        // method returns false.
        if (Objects.equals(sqlException.getErrorCode(), errorCode)) {
          return true;
        }
        sqlException = sqlException.getNextException();
      }
    }
    return false;
  }
}
