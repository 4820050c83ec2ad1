package org.obsara.resource;

import org.obsara.exception.ObsaRaException;

/**
 *  An exception that provides information on a resource error that was covered in ObsaRa system.
 *
 *  The content of the message parameter is a message with specific format defined in ObsaRa system.
 *
 */

public class ResourceException extends ObsaRaException {

  /**
  *  Constructor for rethrowing a causing exception.
  *
  *  @param rootCause        The causing exception
  */
  public ResourceException(Exception rootCause) {
    super(rootCause);
  }

  /**
  *  Constructor where message parameters are already localized.
  *
  *  @param messsage         A message
  */
  public ResourceException(String messsage) {
    // The message is used as given, with no localizable parameters.
    super(messsage);
  }


  /**
  *  Constructs a ResourceException with the specified detail message containing localizable parameters.
  *
  *  @param messsage         Error identifier
  *  @param arguments        Array of message parameters
  *  @param rootCause        The causing exception
  */
  public ResourceException(String messsage,String[] arguments,Exception rootCause) {
    // messsage is an identifier such as "PARSING_RES_FUNCTION_FAILED:NULL_VALUE" and arguments
    // fill its parameters. rootCause may be null.
    super(messsage,arguments,rootCause);
  }

}
