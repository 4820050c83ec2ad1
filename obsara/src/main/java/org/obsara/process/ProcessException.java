/*
 * Wraps failures raised while running a process, with an optional message, message arguments and
 * root cause.
 */
package org.obsara.process;

import org.obsara.exception.ObsaRaException;

public class ProcessException extends ObsaRaException {

  public ProcessException(Exception rootCause) {
    super(rootCause);
  }

  public ProcessException(Process process, String messsage, String[] arguments,
      Exception rootCause) {
    // Reads the unit name through the process's call definition, so a null process throws a
    // NullPointerException here.
    super(messsage, arguments, rootCause, process.callDef.getProcessConfig().getUnitName());
  }

}
