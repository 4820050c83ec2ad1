/*
 * A logger failure that carries a localized message key. The key-and-arguments form uses the
 * "obsara" resource bundle, and the wrapping form keeps the root cause.
 */
package org.obsara.log;

import org.obsara.exception.ObsaRaException;

/**
 * Logger failures reported through the localized ObsaRaException messages.
 */
public class LoggerException extends ObsaRaException {

  public LoggerException(Exception rootCause) {
    super(rootCause);
  }

  public LoggerException(String messsage) {
    super(messsage);
  }

  public LoggerException(String messsage, String[] arguments, Exception rootCause) {
    super(messsage, arguments, rootCause);
  }
}
