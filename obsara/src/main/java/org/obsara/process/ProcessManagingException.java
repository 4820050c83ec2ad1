/*
 * Reports failures in managing processes, built from a root cause, a message alone, or a message
 * with arguments and cause.
 */
package org.obsara.process;

import org.obsara.exception.ObsaRaException;

public class ProcessManagingException extends ObsaRaException {

  public ProcessManagingException(Exception rootCause) {
    super(rootCause);
  }

  public ProcessManagingException(String messsage) {
    super(messsage);
  }

  /**
   * Unlike ProcessException, no unit name is passed to the parent.
   */
  public ProcessManagingException(String messsage, String[] arguments, Exception rootCause) {
    super(messsage, arguments, rootCause);
  }

}
