/*
 * Static accessors that hand out the shared objects StartupServlet builds in init, so other code
 * can reach them without a servlet reference; each returns null until init has set it. realFile
 * resolves a configured path against the web application root unless the path is already absolute.
 */
package org.obsara.servlet;

import java.io.File;

import javax.naming.InitialContext;
import javax.servlet.ServletContext;

import org.obsara.cache.TempFileManager;
import org.obsara.cache.XslTransformerCache;
import org.obsara.config.ConfigManager;
import org.obsara.log.Logger;
import org.obsara.security.Encryptor;

/**
 * Provides access for system objects
 */
public class SystemContext 
{
      
      public static XslTransformerCache getXSLTransformerCache() 
      {
            return StartupServlet.transformerCache;
      }

      public static InitialContext getInitialContext() 
      {
            return StartupServlet.initialContext;
      }

      public static ConfigManager getConfigManager() 
      {
            return StartupServlet.configManager;
      }

      public static TempFileManager getTempFileManager() 
      {
            return StartupServlet.tempFileManager;
      }

      public static TempFileManager getWebTempFileManager() 
      {
            return StartupServlet.tempWebFileManager;
      }
      
      public static ServletContext servletContext() 
      {
            return StartupServlet.servletContext;
      } 

      public static Encryptor encryptor()
      {
            return StartupServlet.encryptor;      
      }

      public static Logger logger()
      {
            return StartupServlet.logger;      
      }
      
      /**
       * "logs/app.log" resolves under the web root, while "/var/app.log" or "\\share\\a.log" is
       * used as given.
       */
      public static File realFile(String fileName)
      {
        if( fileName.startsWith("/") || fileName.startsWith("\\") )
            return new File( fileName); //we can have absolute for linux
        // A drive path such as "C:\logs" or "C:/logs" counts as absolute; "C:" alone or "C:logs"
        // does not, and is resolved under the web root.
        if( fileName.length() > 2 && fileName.charAt(1) == ':' && "/\\".indexOf( fileName.charAt(2) ) > -1 )
              return new File( fileName); //absolute for windows
        
        return new File(servletContext().getRealPath("/"), fileName);
      }
}
