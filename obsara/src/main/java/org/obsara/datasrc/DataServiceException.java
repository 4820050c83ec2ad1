/*
 * Carries a data service failure and, optionally, the page to redirect to. When a data service
 * fails, ADOMBuilder copies that page into the ADOMException it throws.
 */
package org.obsara.datasrc;

import org.obsara.servlet.ServiceException;

public class DataServiceException extends ServiceException {

  private String redirectPage = null;

  public DataServiceException(Exception rootCause) {
    super(rootCause);
  }

  public DataServiceException(String message) {
    super(message);
  }

  public DataServiceException(String message, String[] arguments, Exception rootCause) {
    super(message, arguments, rootCause);
  }

  public DataServiceException(String message, String redirectPage) {
    super(message, null, null);
    this.redirectPage = redirectPage;
  }  

  public String getRedirectedPage() {
    return redirectPage;
  }

  private void setRedirectPage(String redirectPage) {
    this.redirectPage = redirectPage;
  }
  
  /**
   * True only when a non-null redirect page was set, either through the two-argument message
   * constructor or through redirect.
   */
  public boolean isRedirectionRequired() {
    return (this.redirectPage != null);
  }
  
  /**
   * Always throws, so a data service can stop and ask for redirection to the given page.
   */
  public static void redirect(String page) throws DataServiceException {
    DataServiceException ae = new DataServiceException("Page redirection required for " + page);
    ae.setRedirectPage(page);
    throw ae;
  }  
}
