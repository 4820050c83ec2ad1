/*
 * Sends a file to the browser, choosing it through a dataset. The dataset named by the dsname
 * parameter is built into an ADOM, and its item nodes give the file name and, unless the mt
 * parameter sets one, the MIME type. The file is found through the request and copied to the
 * response stream. No-cache headers are added unless the cache parameter is set to something other
 * than false.
 */
package com.dalneto.mmcomp.filer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.servlet.http.HttpServletResponse;

import org.obsara.action.ActionService;
import org.obsara.action.ActionServiceContext;
import org.obsara.adom.ADOMException;
import org.obsara.adom.ADOMNode;
import org.obsara.datasrc.ADOMBuilder;
import org.obsara.log.Logger;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ServiceException;

public class FileService implements ActionService
{
  
  
  
  public void doService(ActionServiceContext actx) throws ServiceException
  {
    try 
    {
      ObsaRaRequest req = actx.getRequest();
      // first, make a licence check
      if (!Filer.checkLicence(req))
        throw new ServiceException("NO_LICENCE_AVAILABLE",new String[]{"mor.Filer.Extra"},null);
      String datasetName=req.getParameter("dsname",null); 
      // Without dsname no dataset can be built, so the request fails at once.
      if (datasetName==null)
        throw new ServiceException("dsname parameter is blank");
      
      Logger logger=actx.logger;
      // debug=true sets the logger to level 3 before the dataset is built, so the build is logged
      // too.
      if (req.getParameterAsBoolean("debug",false))
        logger.setLevel(3);
        
      // try to make the ADOMBuilder
      ADOMBuilder adomb;
      try {
        adomb=new ADOMBuilder(req,datasetName,logger);
      } catch (Exception err)
      {
        throw new FilerExtraException(err);
      }
      String fileName="";
      String mimetype=req.getParameter("mt","");
      
      Iterator nodes=adomb.build().getNodes();
      ADOMNode node;
      // Every item node is read, so FILENAME comes from the last item. MIMETYPE is taken from
      // items only while it is still empty, so the first non-empty one wins.
      while (nodes.hasNext())
      {
        node=(ADOMNode) nodes.next();
        if (node.getName().equals("item"))
        {
          fileName=node.getNodeValue("FILENAME");
          if (mimetype.length()==0) 
            mimetype=node.getNodeValue("MIMETYPE");         
        }
      }
      
      
      if (logger.LEVEL2)
      {
        logger.print("FILENAME : " + fileName);
        logger.print("MIMETYPE : " + mimetype);
      }
      
      // An empty fileName here means no item gave one.
      if (fileName.length()==0) 
        throw new ServiceException("No node with name 'FILENAME' exists in the result set!");
      File theFile=req.getRealFile(fileName);
    
      // Only the exact value false, which is the default, triggers the no-cache headers in
      // writeFile.
      String cacheResponse=req.getParameter("cache","false");
      
      if (logger.LEVEL2)
      {
        logger.print("Absolute File Name : " + theFile.getAbsolutePath());
        logger.print("Cache the Response : " + cacheResponse);
      }
      
      
      
      writeFile(req,theFile,mimetype,cacheResponse,logger);
      
      if (logger.LEVEL2)
        logger.print("Response is sent to browser.");
      
        }  catch (ADOMException err)
        {
          throw new ServiceException(err);
        } catch (ServiceException err)
        {
          throw new ServiceException(err);
        }
   
  }
  
  
  
  
  /**
   * Sets headers and content type, then copies theFile to the servlet response in 1 KB chunks. The
   * input stream is closed in finally even when the copy fails, and file or I/O errors are wrapped
   * in FilerExtraException.
   */
  private void writeFile(ObsaRaRequest req, 
                         File theFile, 
                         String mimeType,
                         String cacheResponse,
                         Logger logger) throws FilerExtraException
  {
    
    try 
    {
      HttpServletResponse res=req.getResponse();
      // cacheResponse = false ise cache özelliğini iptal et
      if (cacheResponse.equals("false"))
      {
        res.setHeader("Cache-Control", "max-age=3600, must-revalidate, post-check=0, pre-check=0"); 
        res.setHeader("Pragma", "no-cache"); 
        // An Expires value of 0 is a date in the past, so the response counts as already expired.
        res.setDateHeader ("Expires", 0L);
      }

      res.setContentType(mimeType);
      OutputStream output = res.getOutputStream();
      InputStream in = new FileInputStream(theFile);
      long totalBytes=0;
      try
      {
      byte[] buf=new byte[1024];
      int bytesRead;
      // read returns -1 at end of file, which ends the loop; totalBytes is kept only for the log.
      while ((bytesRead=in.read(buf))>0)
      {
        totalBytes+=bytesRead;
        output.write(buf,0,bytesRead);
      }
      output.flush();
      output.close();
      } finally
      {
        in.close();
      }
      
      if (logger.LEVEL2)
      {
        logger.print("Total number of bytes : " + totalBytes);
      }
    } catch (FileNotFoundException err)
    {
      throw new FilerExtraException(err);
    } catch (IOException err)
    {
      throw new FilerExtraException(err);
    } 
    
  }
  
  
  
  
  
  
  
  
}
