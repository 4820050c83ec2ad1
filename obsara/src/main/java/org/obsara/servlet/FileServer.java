/*
 * Serves files to a browser by short numeric ids kept in the HTTP session. getFileId registers a
 * file path and content type under the session attribute org.obsara.served.files and returns its
 * id. A later request to doService with that id as the id parameter looks up the entry and streams
 * the file through writeFileToResponse. Ids belong to one session, so another session sees none of
 * them.
 */
package org.obsara.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.obsara.action.ActionService;
import org.obsara.action.ActionServiceContext;

public class FileServer implements ActionService
{
   // doService method
   public void doService(ActionServiceContext asc) throws ServiceException, IOException
   {
      ObsaRaRequest request = asc.getRequest();

      String id = request.getPlainParameter("id");

      // A missing id, or one not registered in this session, writes nothing to the response.
      if(id != null)
      {
         HttpSession ses = request.getSession();
         HashMap files = (HashMap)ses.getAttribute("org.obsara.served.files");
         if(files == null)
         {
            files = new HashMap();
            ses.setAttribute("org.obsara.served.files", files);
         }

         ServedFileEntry sfe = (ServedFileEntry)files.get(id);

         if(sfe != null)
            writeFileToResponse(request, sfe.fileName, sfe.contentType, true);
      }
   }

   // utility methods
   public static void writeFileToResponse(ObsaRaRequest request, String fileName, String contentType, boolean nocache) throws IOException
   {
      HttpServletResponse response = request.getResponse();

      if(nocache)
         request.setNoCache();

      response.setContentType(contentType);

      File file = new File(fileName);

      response.setContentLength((int)file.length());

      FileInputStream in = new FileInputStream(file);
      try
      {
      OutputStream out = response.getOutputStream();

      // Copy the contents of the file to the output stream
      byte[] buf = new byte[1024];

      int count = 0;
      // read returns -1 at end of file, which ends the copy; each chunk is at most 1024 bytes.
      while ((count = in.read(buf)) >= 0)
      {
        out.write(buf, 0, count);
      }

      out.close();
      }
      finally
      {
         // The input stream is closed even when writing fails.
         in.close();
      }
   }


   public static String getFileId(ObsaRaRequest request, String fileName, String contentType)
   {
      synchronized(request)
      {
         HttpSession ses = request.getSession();
         HashMap files = (HashMap)ses.getAttribute("org.obsara.served.files");
         if(files == null)
         {
            files = new HashMap();
            ses.setAttribute("org.obsara.served.files", files);
         }

         Iterator itr = files.entrySet().iterator();
         
         while(itr.hasNext())
         {
            Map.Entry me = (Map.Entry)itr.next();
            ServedFileEntry sfe = (ServedFileEntry)me.getValue();

            // A file path that is already registered returns its existing id, so repeated calls
            // for one path share one id.
            if(sfe.fileName.equals(fileName))
               return (String)me.getKey();
         }

         // New ids count up from the map size: with two entries the next id is "3".
         String key = (files.size() + 1) + "";

         ServedFileEntry sfe = new ServedFileEntry();
         sfe.key = key;
         sfe.fileName = fileName;
         sfe.contentType = contentType;

         files.put(key, sfe);

         return key;
      }
   }

   static class ServedFileEntry
   {
     String key;
     String fileName;
     String contentType;
   }
}
