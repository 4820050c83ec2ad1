package org.obsara.security.broker;

import org.obsara.exception.ObsaRaException;

/**
 * Carries a message, a message key with arguments, or a wrapped cause, all handled by
 * ObsaRaException.
 */
public class SecurityBrokerException extends ObsaRaException
{
  /**
   * Makes a security broker exception based on a root cause exceptoin.
   * 
   * @param rootCause
   *          the actual exceptoin.
   */
  public SecurityBrokerException(Exception rootCause)
  {
    super(rootCause);
  }

  /**
   * Makes a security broker exception based on the message passed.
   * 
   * @param messsage
   *          the message or the key to a message.
   */
  public SecurityBrokerException(String messsage)
  {
    super(messsage);
  }

  /**
   * Makes a security broker exception based on the root cause and messages passed..
   * 
   * @param messsage
   *          the message or the key to a message.
   * @param arguments
   *          The arguments for the message.
   * @param rootCause
   *          The root cause (actual exception.)
   */
  public SecurityBrokerException(String messsage, String[] arguments, Exception rootCause)
  {
    // Use this form when the message is a key whose text needs the arguments filled in.
    super(messsage, arguments, rootCause);
  }
}
