/*
 * Builds a logged-in FTPClient from a named connection configuration, resolving each setting
 * against the current request. getFTPClient connects first and checks the greeting reply. It then
 * logs in and last picks the data connection mode, so the settings are read in that order. Any
 * exception on the way goes to a single handler that disconnects an open client and raises
 * FtpException, so callers get either a ready client or an exception.
 */
package com.dalneto.mmcomp.net.ftp;

import java.io.IOException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.obsara.config.Config;
import org.obsara.servlet.ObsaRaRequest;

public class FtpConnection
{

    /**
     * Opens, logs in and configures an FTP (or FTPS) connection described by the given configuration.
     */
    public static FTPClient getFTPClient(ObsaRaRequest request, Config       ftpconnConfig)
    throws FtpException
    {
        FTPClient ftpClient = null;
        
        try
        {

                    String host, user, pwd;
                    boolean pasv, secure;
                    int port;
                    
                    host    = ftpconnConfig.getParameter("host").resolve(request).stringValue();
                    // The second argument of each value call is the fallback, so the port becomes
                    // FTP.DEFAULT_PORT (21) and secure becomes false when unset.
                    port    = ftpconnConfig.getParameter("port").resolve(request).intValue(FTP.DEFAULT_PORT);
                    secure  = ftpconnConfig.getParameter("secure").resolve(request).booleanValue(false);

                    // secure only chooses the client class; FTPSClient is created with its default
                    // settings.
                    if(secure) 
                        ftpClient = new FTPSClient();
                    else       
                        ftpClient = new FTPClient();
                    
                    ftpClient.connect(host, port);
                        

                    // A socket-level connect can still be refused by the server's reply code. The
                    // FtpException thrown here is caught by the handler below and wrapped in a new
                    // FtpException.
                    if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode()))
                    {
                        ftpClient.disconnect();
                        throw new FtpException("FTP server refused connection.", null, null);
                    }

                    user = ftpconnConfig.getParameter("user").resolve(request).stringValue("");
                    pwd = ftpconnConfig.getParameter("password").resolve(request).passwordValue();

                    // login returns false on rejected credentials rather than throwing, hence the
                    // explicit check.
                    if (!ftpClient.login(user, pwd))
                    {
                        ftpClient.logout();
                        throw new FtpException("Login failed.", null, null);
                    }

                    // Passive mode is the default and is set only after connecting, since connect
                    // puts the client back into active mode.
                    pasv = ftpconnConfig.getParameter("pasv").resolve(request).booleanValue(true);
            
                    if(pasv)
                        ftpClient.enterLocalPassiveMode();

                    return ftpClient;

        }
        catch(Exception e)
        {
            // Disconnect errors are swallowed so that the original exception is the one reported.
            if(ftpClient != null && ftpClient.isConnected())
            {
                try
                {
                    ftpClient.disconnect();   
                }
                catch(IOException e2)
                {
                }
            }
            throw new FtpException(e);
        }

    }
        
}
