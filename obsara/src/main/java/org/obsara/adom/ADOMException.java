package org.obsara.adom;

import org.obsara.exception.ObsaRaException;

/**
 * Thrown when an ADOM cannot be built. It may carry a page to redirect to, which ADOMBuilder
 * copies from the DataServiceException of a data service and PageGenerator then generates.
 */
public class ADOMException extends ObsaRaException {

  /**
   * Stays null unless setRedirectPage is called; no constructor sets it.
   */
  private String redirectPage = null;

  /**
   * The constructors pass straight to ObsaRaException; the redirect page is set separately.
   */
  public ADOMException(Exception rootCause) {
    super(rootCause);
  }

  public ADOMException(String messsage) {
    super(messsage);
  }

  public ADOMException(String messsage, String[] arguments, Exception rootCause) {
    super(messsage, arguments, rootCause);
  }

  /**
   * Returns the page to redirect to, or null if none is set.
   */
  public String getRedirectedPage() {
    return redirectPage;
  }

  public void setRedirectPage(String redirectPage) {
    this.redirectPage = redirectPage;
  }
}
