/*
 * Checked exception for security-domain operations, wrapping either a root cause or a message.
 */
package org.obsara.security.domain;

public class SecurityDomainException extends Exception {

  public SecurityDomainException(Exception rootCause) {
    super(rootCause);
  }

  public SecurityDomainException(String messsage) {
    super(messsage);
  }
}
