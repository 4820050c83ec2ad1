/*
 * Handles a file upload action. On POST it builds an upload manager rooted at the web
 * application's real path, lets an Uploader read the request, and writes a one-line text reply. On
 * success the reply is the server file name; a non-empty uploader status or any exception gives
 * "ERROR:" followed by the message.
 */
package org.obsara.mmcomp.filer.upload;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obsara.action.ActionService;
import org.obsara.action.ActionServiceContext;
import org.obsara.servlet.ObsaRaServletRequest;
import org.obsara.servlet.ServiceException;

/**
 * Action service that handles file upload POST requests.<br>
 * The response is the server file name on success, or a text starting
 * with "ERROR:" followed by the error message.
 */
public class FileUploadService implements ActionService
              {
  public UploadManager fm = null;
  private Uploader uploader = null;

  public FileUploadService() {
  }

  public void doService(ActionServiceContext asc)
      throws ServiceException, IOException {
    ObsaRaServletRequest request = (ObsaRaServletRequest) asc.getRequest();

    try {
      // Requests other than POST return without writing any response.
      if ( ! request.getMethod().equalsIgnoreCase("POST")) { return; }

      fm = getUploadFileManager(request.getHttpServletRequest(), request.getContext());
      uploader = new Uploader(fm);
      uploader.upload(request);
      uploader.getCurrentPageName();
      setResponse(request, null);
      return;
    }
    catch (InvalidUploadRequestException iure) {
      setResponse(request, "ERROR:"+iure.getMessage());
      return;
    }
    catch (Exception ex) {
      setResponse(request, "ERROR:"+ ex.getMessage());
      return;
    }
  }


  /**
   * A null message means the reply comes from the uploader: an empty status counts as success and
   * the server file name is sent, while any other status is prefixed with "ERROR:". The charset is
   * taken from the uploaded "enc" field and falls back to iso-8859-1 when that field is absent or
   * cannot be read.
   */
  private void setResponse(ObsaRaServletRequest request, String message){
    PrintWriter out = null;
    try {
      request.setNoCache();
      HttpServletResponse response = request.getResponse();
      String enc="iso-8859-1";
      try {
        enc = ((UploadData)(uploader.getParamMap().get("enc"))).value;
      }
      catch (Exception ex) {}
      response.setContentType("text/html; charset="+enc);
      out = request.getResponse().getWriter();
      if ( message== null) {
        message = uploader.getStatus();
        if ( message.length() == 0 ) {
          message = uploader.getServerFileName();
        }
        else {
          message = "ERROR:"+message;
        }
      }
      out.write(message);
      out.flush();
      out.close();
    }
    catch (IOException ex) {
      ex.printStackTrace();
    }
    finally {
      out.close();
    }
  }

  private UploadManager getUploadFileManager(HttpServletRequest request, ServletContext context) {
    return new UploadManager(request, context.getRealPath("/"));
  }
}
