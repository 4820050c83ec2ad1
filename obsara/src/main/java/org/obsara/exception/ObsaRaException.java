package org.obsara.exception;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.SQLException;

import org.obsara.resource.Resource;
import org.obsara.resource.ResourceException;
import org.obsara.servlet.SystemConfig;

/**
 * ObsaRaException is a class for handle ObsaRa application exceptions.
 * The messages are localized.
 *
 */
public class ObsaRaException extends Exception {

  private String message = null;
  private String[] arguments = null;
  private String resBundleName = null;
  private Exception rootCause = null;


  /**
   * Creates new exception.
   *
   * @param rootCause The original exception
   */
  public ObsaRaException(Exception rootCause) {
    super("Error!");
    message = "Error!";
    // When wrapping another ObsaRaException, its message and bundle name are kept (the bundle
    // "obsara" if it has none), and the wrapped exception is the root cause.
    if (rootCause instanceof ObsaRaException) {
      ObsaRaException e = (ObsaRaException) rootCause;
      message = e.getMessage();
      this.rootCause = rootCause;

      resBundleName = e.getResBundleName();
      if (resBundleName == null)
        resBundleName = "obsara";
    }
    else
      this.rootCause = rootCause;
  }


  /**
   * Creates new exception with the "obsara" resource bundle.
   */
  public ObsaRaException(String message) {
    super(message);
    this.message = message;
    resBundleName = "obsara";
  }


  /**
   * Creates new exception.
   *
   * @param message The name of the message resource
   * @param arguments The parameters for message placeholders
   * @param rootCause The original exception
   * @param resBundleName The resource bundle name
   */
  public ObsaRaException(String message, String[] arguments, Exception rootCause,
                             String resBundleName) {
    super(message);
    this.message = message;
    this.arguments = arguments;
    this.resBundleName = resBundleName;
    this.rootCause = rootCause;
  }


  /**
   * Creates new exception. The resource bundle is supposed to be "obsara"
   *
   * @param messsage The name of the message resource
   * @param arguments The parameters for message placeholders
   * @param rootCause The original exception
   */
  public ObsaRaException(String messsage, String[] arguments, Exception rootCause) {
    this(messsage, arguments, rootCause, "obsara");
  }


  /**
   * Returns localized message
   */
  public String getLocalizedMessage(String language) throws Exception {
    // The resource key is formatted through the bundle; if it is not found, the raw key is
    // returned instead.
    String message = this.message;
    try {
      if (resBundleName != null) {
        Resource r = new Resource(message, arguments);
        r.setBundleName(resBundleName);
        message = r.format(language);
      }
    }
    catch (ResourceException ex) {}
    return message;
  }

  /**
   * Returns localized message
   */
  public String getResourceMessage(boolean resolve) throws Exception {
    String message = this.message;
    try {
      if (resBundleName != null) {
        Resource r = new Resource(message, getArguments());
        r.setBundleName(resBundleName);
        if (resolve)
          message = r.format(SystemConfig.applicationLanguage());
        else
          message = r.toString();
      }
    }
    catch (Exception ex) {
    }
    return message;
  }


  /**
   * Override superclass method
   */
  public String getMessage() {
    return message;
  }

  /**
   * Return message parameters
   */
  public String[] getArguments() {
    // Arguments are inherited from a wrapped ObsaRaException, so a wrapper built from a root
    // cause alone still fills the placeholders.
    if (arguments == null && rootCause != null && rootCause instanceof ObsaRaException)
      return ((ObsaRaException) rootCause).getArguments();
    return arguments;
  }


  /**
   * Returns the root cause exception
   */
  public Exception getRootCause() {
    return rootCause;
  }

  /**
   * Sets the resource bundle for this exception
   */
  public void setResBundleName(String resBundleName) {
    this.resBundleName = resBundleName;
  }
  /**
   * Returns the resource bundle for this exception
   */
  public String getResBundleName() {
    return resBundleName;
  }


  /**
   * Override superclass method
   */
  public void printStackTrace() {
    super.printStackTrace();
    if (rootCause != null) {
      System.err.println("\nCaused by:");
      rootCause.printStackTrace();
    }
  }

  /**
   * Override superclass method
   */
  public void printStackTrace(PrintStream ps) {
    // "Error!" marks an exception that carries only a wrapped cause, so only the cause's trace is
    // printed and this exception's own trace is not.
    if (!message.equals("Error!")) {
      try {
        ps.println(getResourceMessage(true) + "\n");
        if (rootCause != null)
          ps.println("\nCaused by:");
      }
      catch (Exception ignored) {
      }
    }
    if (rootCause != null)
      rootCause.printStackTrace(ps);
  }

  /**
   * Override superclass method
   */
  public void printStackTrace(PrintWriter pw) {
    if (!message.equals("Error!")) {
      try {
        pw.println(getResourceMessage(true) + "\n");
        if (rootCause != null)
          pw.println("\nCaused by:");
      }
      catch (Exception ignored) {
      }
    }
    if (rootCause != null)
      rootCause.printStackTrace(pw);
  }


  /**
   * Get original SQLException, if any otherwise returns null
   */
  public SQLException getOriginalSQLException() {

    // Follows nested ObsaRaException causes until an SQLException or a non-ObsaRa cause is
    // found.
    if (rootCause == null)
      return null;

    if (rootCause instanceof SQLException)
      return (SQLException) rootCause;

    if (rootCause instanceof ObsaRaException)
      return ((ObsaRaException) rootCause).getOriginalSQLException();

    return null;
  }

}
