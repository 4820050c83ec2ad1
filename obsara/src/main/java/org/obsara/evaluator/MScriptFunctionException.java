package org.obsara.evaluator;

/**
 * The exception used to communicate the occurrence of a problem
 * executing or initializing the MScript function.
 */
public class MScriptFunctionException extends EvaluationException {

  /**
   * Wraps another exception as the root cause, so an MScriptFunction can rethrow configuration or
   * evaluation failures under this type.
   */
  public MScriptFunctionException(Exception rootCause) {
    super(rootCause);
  }

  /**
   * Constructs a MScriptFunctionException with the specified error message.
   * The detail message is saved for later retrieval by the Throwable.getMessage() method.
   * @param message   The detail message.
   */
  public MScriptFunctionException(String message) {
    super(message);
  }

  /**
   * Constructs a new MScriptFunctionException with the specified message key,
   * message arguments and root cause. The root cause exception is saved for
   * later retrieval by the Throwable.getCause() method.
   * @param message   The message key to lookup for the exception message.
   * @param arguments The arguments to the message text.
   * @param rootCause The root cause exception.
   */
  public MScriptFunctionException(String message, String[] arguments, Exception rootCause) {
    super(message, arguments, rootCause);
  }
  
}
