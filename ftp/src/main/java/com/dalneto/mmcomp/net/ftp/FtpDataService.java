/*
 * Lists one remote FTP directory as a data service and writes each entry into the output ADOM as
 * an item node. doService checks the mor.Net licence and looks up the ftpConnection configuration
 * named by the data source's ftpconn parameter. It then gets a logged-in client from
 * FtpConnection, lists remotePath, and finally logs out and disconnects. IOException and
 * FtpException are both rethrown as ServiceException.
 */
package com.dalneto.mmcomp.net.ftp;

import com.dalneto.mmas.LicenceManager;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMNode;
import org.obsara.config.Config;
import org.obsara.config.ConfigManager;
import org.obsara.datasrc.DataService;
import org.obsara.datasrc.DataServiceContext;
import org.obsara.datasrc.DataSourceConfig;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ServiceException;

public class FtpDataService implements DataService
{

    public void doService(ADOM output, DataServiceContext context)
            throws ServiceException
    {

        try
        {
            
          LicenceManager lm = LicenceManager.getInstance();
          // The check runs before any configuration is read, so an unlicensed request never opens
          // a connection.
          if(lm.isLicenceValid("mor.Net", context.getRequest()) == false)
          {
                throw new FtpException("NO_LICENCE_AVAILABLE" , new String[]{"mor.Net"}, null);
          }

      
          if(context.logger.LEVEL1)
                context.logger.print("Ftp Data Service started...\n");
    
            
        DataSourceConfig dsconf = context.getDataSourceConfig();
        ObsaRaRequest request = context.getRequest();
        
        FTPClient ftpClient = null;
        String ftpconn, remotePath;
        Config ftpconnConfig = null;
        
        ftpconn = dsconf.getParameter("ftpconn").resolve(request).stringValue();
        // A missing configuration is reported with the ftpconn name as its message parameter.
        ftpconnConfig = ConfigManager.getConfig("ftpConnection", ftpconn);
        
        if(ftpconnConfig == null)
            throw new FtpException("FTP_CONNECTION_CONFIG_MISSING", new String[]{ftpconn}, null);
        
        // This call sits outside the inner try: if connecting fails, FtpConnection has already
        // disconnected and the finally block has no client to close.
        ftpClient = FtpConnection.getFTPClient(request, ftpconnConfig);
        try
        {
        
        // An unset remotePath becomes the empty string and is passed to listFiles as is.
        remotePath = dsconf.getParameter("remotePath").resolve(request).stringValue("");
        
        FTPFile[] fArr = ftpClient.listFiles(remotePath);
        
        ADOMNode rec;
        FTPFile f;
        
        // One item node is added per entry, in the order the server listed them; an empty listing
        // adds no nodes.
        for(int i = 0; i < fArr.length; i++)
        {
            f = fArr[i];

            
            rec = new ADOMNode("item");
            output.addNode(rec);
            
            rec.setNodeValue("NAME", f.getName());
            // Numbers and booleans are stored as strings, e.g. a size of 2048 becomes "2048" and a
            // directory flag becomes "true".
            rec.setNodeValue("SIZE", f.getSize() + "");
            rec.setNodeValue("TYPE", f.getType() + "");
            // LMDATE holds epoch milliseconds; it is left null when the parser could not date the entry.
            rec.setNodeValue("LMDATE", f.getTimestamp() == null ? null : f.getTimestamp().getTimeInMillis() + "");
            rec.setNodeValue("ISDIR", f.isDirectory() + "");
            rec.setNodeValue("ISFILE", f.isFile() + "");
            rec.setNodeValue("ISSYMLINK", f.isSymbolicLink() + "");
            rec.setNodeValue("GROUP", f.getGroup());    
            rec.setNodeValue("LINK", f.getLink());
            rec.setNodeValue("USER", f.getUser());
            
        }
        
        }
        finally
        {
            // Logout and disconnect each swallow their own IOException. Cleanup therefore never
            // hides an error from the listing, and disconnect still runs when logout fails.
            try { ftpClient.logout(); } catch(IOException e) { }
            try { ftpClient.disconnect(); } catch(IOException e) { }
        }
        
        }
        catch(IOException e)
        {
            throw new ServiceException(e);
        } catch (FtpException e)
        {
            throw new ServiceException(e);
        }

    }
    
}
