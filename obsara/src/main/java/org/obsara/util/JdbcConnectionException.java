package org.obsara.util;

import org.obsara.exception.ObsaRaException;

/**
 * Failure to find, configure or open a jdbc connection, reported through the localized
 * ObsaRaException messages.
 */
public class JdbcConnectionException extends ObsaRaException {

  public JdbcConnectionException(Exception rootCause) {
    super(rootCause);
  }

  /**
   * The message is a key into the localized messages, such as "DATASOURCE_HAS_INVALID_PARAMS",
   * with arguments such as the connection name.
   */
  public JdbcConnectionException(String messsage) {
    super(messsage);
  }

  public JdbcConnectionException(String messsage, String[] arguments, Exception rootCause) {
    super(messsage, arguments, rootCause);
  }
}
